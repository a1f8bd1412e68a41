/*
 * Opens the single stock screen the same way a user would: it saves page "0"'s list, creates the
 * launcher and taps a row, then builds the screen from the intent the launcher started. Each load
 * goes to the local TestServer and finishes when the refresh button is enabled again and the
 * progress dialog is closed. The quote views are compared in the order of AppConfig's quote
 * fields.
 */
package com.lorrilix.yourstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrilix.yourlondonstock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import util.AppConfig;
import util.SettingsStore;

@RunWith(RobolectricTestRunner.class)
public class SingleStockActivityTest
{
    /**
     * The single stock screen currently under test, replaced on each open.
     */
    private Activity screen;

    private void open() throws Exception
    {
        // Three London stocks: VOD is row 0, BP is row 1 and HSBA is row 2.
        open("S;VOD.L;Vodafone Group plc;-;-@@S;BP.L;BP p.l.c.;-;-@@S;HSBA.L;HSBC Holdings plc;-;-@@");
    }

    private void open(String stocks) throws Exception
    {
        // The server must be up before the screen starts its first load.
        TestServer.start();
        new SettingsStore(RuntimeEnvironment.getApplication()).saveStocks("0", stocks);
        // Clicking the row with a null view is enough, because the launcher reads the stock from
        // the position.
        Activity launcher = Robolectric.setupActivity(MainActivity.class);
        ((ListView) launcher.findViewById(R.id.stockList)).performItemClick(null, 0, 0);
        screen = Robolectric.buildActivity(SingleStockActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        // The first quote loads during setup, so the test waits for it before checking any view.
        waitLoad();
    }

    private void waitLoad() throws Exception
    {
        // The refresh button stays disabled while a load is running, so its being enabled marks
        // the end of the load.
        TestServer.idleUntil(() -> screen.findViewById(R.id.btnGetStockInfo).isEnabled());
        assertTrue(screen.findViewById(R.id.btnGetStockInfo).isEnabled());
        // The progress dialog must also be closed, so the end of a load is checked from two sides.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private void click(int id) throws Exception
    {
        // Every navigation click starts a load, so each click waits for that load to finish.
        screen.findViewById(id).performClick();
        waitLoad();
    }

    private TextView view(int id)
    {
        return screen.findViewById(id);
    }

    private void assertQuote(String... want)
    {
        // The ids follow the order of AppConfig's quote fields, except that the name comes second
        // and both ranges are shown as one "from~to" view each.
        int[] ids = { R.id.tvStockSymbol, R.id.tvStockCompany, R.id.tvStockPrice, R.id.tvStockChange,
                R.id.tvStockChangePercent, R.id.tvStockDateTime, R.id.tvStockOpen, R.id.tvStockDayRange,
                R.id.tvStockWeekRange, R.id.tvStockVolumn, R.id.tvStockEps, R.id.tvStockPeRatio,
                R.id.tvStockBeta, R.id.tvStockＭarketCap };
        // Only the first want.length views are compared, so a shorter list checks a prefix, and ""
        // asserts that a view is empty.
        for (int i = 0; i < want.length; i++)
        {
            assertEquals(want[i], view(ids[i]).getText().toString());
        }
    }

    /** Guards the quote load from the launcher's row: the server's full quote, and refresh loading again. */
    @Test
    public void showsQuoteAndRefreshes() throws Exception
    {
        open();
        assertQuote("VOD", "Vodafone Group plc", "70.52", "+0.40", "0.57%", "Dec 11, 4:35PM GMT", "70.26",
                "69.67~70.97", "49.75~81.03", "10754217", "6.07", "11.61", "0.73", "3.42B");
        // On the default white theme, a gain shows in dark green rather than plain green.
        assertEquals(Color.rgb(0, 0x80, 0), view(R.id.tvStockChangePercent).getCurrentTextColor());
        view(R.id.btnGetStockInfo).performClick();
        // While refresh is loading, the button is disabled, the progress dialog shows, and the
        // price is cleared while the symbol and name stay.
        assertFalse(view(R.id.btnGetStockInfo).isEnabled());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertQuote("VOD", "Vodafone Group plc", "");
        waitLoad();
        assertQuote("VOD", "Vodafone Group plc", "70.52", "+0.40");
    }

    /** Guards the brief quote mode: a load ends with refresh enabled and progress closed. */
    @Test
    public void briefModeLoadEnds() throws Exception
    {
        new SettingsStore(RuntimeEnvironment.getApplication()).setQuoteMode(AppConfig.quoteModeBrief);
        open();
        // Brief mode is saved before the screen opens, so the first load already uses it and still
        // shows the first five fields.
        assertQuote("VOD", "Vodafone Group plc", "70.52", "+0.40", "0.57%");
    }

    /** Guards next and previous: they step through page "0"'s list, wrap at both ends and load each quote. */
    @Test
    public void nextAndPreviousWrap() throws Exception
    {
        open();
        // Previous from the first stock wraps around to HSBA, the last one.
        click(R.id.btnLastStock);
        assertQuote("HSBA", "HSBC Holdings plc", "689.40", "+5.30");
        // Next from the last stock wraps around to the first one.
        click(R.id.btnNextStock);
        assertQuote("VOD", "Vodafone Group plc", "70.52");
        click(R.id.btnNextStock);
        assertQuote("BP", "BP p.l.c.", "452.30", "-1.25", "-0.28%");
        // A loss shows in red.
        assertEquals(Color.RED, view(R.id.tvStockChange).getCurrentTextColor());
    }

    /** Guards an index on the list: its symbol goes into the quote URL as saved ("^"), and its quote loads. */
    @Test
    public void indexFromLauncherShowsQuote() throws Exception
    {
        // Index symbols keep their "^" in the URL but are shown as "FTSE" and "DJI".
        open("I;^FTSE;FTSE 100;-;-@@I;^DJI;Dow Jones Industrial Average;-;-@@");
        assertQuote("FTSE", "FTSE 100", "8262.08", "-39.54", "-0.48%", "Dec 11, 4:35PM GMT", "8287.78");
        click(R.id.btnNextStock);
        assertQuote("DJI", "Dow Jones Industrial Average", "43828.06", "-86.06");
    }

    /** Guards a failed load: server down (5) or an answer it cannot read (8) closes progress, enables refresh. */
    @Test
    public void failedLoadEnds() throws Exception
    {
        // The URL is a static field, so it is restored in finally to keep it from leaking into
        // other tests.
        String head = AppConfig.quoteUrlHead;
        try
        {
            // Nothing answers at this address, so the load fails and the price stays empty.
            AppConfig.quoteUrlHead = "http://localhost:1/quote?q=";
            open();
            assertQuote("VOD", "Vodafone Group plc", "");
            // The search endpoint's answer is not a quote, so this load fails in a different way
            // but must end the same way.
            AppConfig.quoteUrlHead = AppConfig.searchUrlPrefix;
            click(R.id.btnGetStockInfo);
            assertQuote("VOD", "Vodafone Group plc", "", "");
        }
        finally
        {
            AppConfig.quoteUrlHead = head;
        }
    }
}
