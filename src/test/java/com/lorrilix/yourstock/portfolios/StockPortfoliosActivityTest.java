package com.lorrilix.yourstock.portfolios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorrilix.yourlondonstock.R;
import com.lorrilix.yourstock.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import u1.PortfolioStore;
import util.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class StockPortfoliosActivityTest
{
    private static final String VOD = "S;VOD.L;Vodafone Group plc;";

    private PortfolioStore store;

    @Before
    public void setUp() throws Exception
    {
        TestServer.start();
        store = new PortfolioStore(RuntimeEnvironment.getApplication());
    }

    /** Add through the search: the holding is stored, quoted and totalled on the portfolio. */
    @Test
    public void addThroughSearchShowsQuotedRow() throws Exception
    {
        StockPortfoliosActivity portfolio = Robolectric.setupActivity(StockPortfoliosActivity.class);
        assertEquals("0/20", text(portfolio, R.id.tvCount));
        portfolio.findViewById(R.id.btnAddStockPortfolios).performClick();
        Intent started = shadowOf(portfolio).getNextStartedActivity();
        assertEquals(StockPortfoliosSearchActivity.class.getName(), started.getComponent().getClassName());
        StockPortfoliosSearchActivity search = searchFor(started);
        ((ListView) search.findViewById(R.id.stockList)).performItemClick(null, 0, 0);
        assertEquals("VOD", text(search, R.id.mEditTextSymbol));
        set(search, R.id.etBuyQty, "100");
        set(search, R.id.etBuyPrice, "70.5");
        search.findViewById(R.id.btnAddStockItem).performClick();
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        assertEquals(VOD + "70.5;;100@@", store.loadRaw());

        shadowOf(portfolio).receiveResult(started, Activity.RESULT_OK, null);
        View row = quotedRow(portfolio);
        assertEquals("70.52", text(row, R.id.tvStrikePrice));
        assertEquals("+0.40", text(row, R.id.tvChange));
        assertEquals("70.50", text(row, R.id.tvTotalBuyValue));
        assertEquals("70.52", text(row, R.id.tvTotalCurrentValue));
        assertEquals("+0.02", text(row, R.id.tvTotalProfit));
        assertEquals("+0.03%", text(row, R.id.tvProfitChange));
        assertEquals(Color.rgb(0, 0x80, 0), ((TextView) row.findViewById(R.id.tvTotalProfit)).getCurrentTextColor());
        assertEquals(Color.rgb(0, 0x80, 0), ((TextView) row.findViewById(R.id.tvProfitChange)).getCurrentTextColor());
        assertEquals("70.5", text(portfolio, R.id.tvTotalCost));
        assertEquals("70.52", text(portfolio, R.id.tvTotalCurrentValue));
        assertEquals("+0.02", text(portfolio, R.id.tvAllProfit));
        assertEquals("(0.03%)", text(portfolio, R.id.tvAllProfitChange));
        assertEquals("1/20", text(portfolio, R.id.tvCount));

        store.saveRaw(new String(new char[20]).replace("\0", VOD + "70.5;;1@@"));
        portfolio.findViewById(R.id.btnAddStockPortfolios).performClick();
        assertEquals(portfolio.getString(R.string.str_the_max_item) + " 20", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(portfolio).getNextStartedActivity());
    }

    /** The search screen refuses bad quantities, prices and symbols with their own toast. */
    @Test
    public void searchInputErrorsToast() throws Exception
    {
        StockPortfoliosSearchActivity search = searchFor(new Intent());
        String[][] cases = {
                { "", "70.5", "VOD", "str_enter_number_of_units_purchased" },
                { "abc", "70.5", "VOD", "str_enter_correct_number_of_units_purchased" },
                { "0", "70.5", "VOD", "str_number_of_units_purchased_is_zero" },
                { "100", "", "VOD", "str_enter_purchase_price_per_unit" },
                { "100", "x1", "VOD", "str_enter_correct_purchase_price_per_unit" },
                { "100", "70.5", "BP", "str_enter_correct_symbol_of_stock" } };
        for (String[] c : cases)
        {
            set(search, R.id.etBuyQty, c[0]);
            set(search, R.id.etBuyPrice, c[1]);
            set(search, R.id.mEditTextSymbol, c[2]);
            search.findViewById(R.id.btnAddStockItem).performClick();
            int id = search.getResources().getIdentifier(c[3], "string", search.getPackageName());
            assertEquals(c[3], search.getString(id), ShadowToast.getTextOfLatestToast());
        }
        assertFalse(search.isFinishing());
        assertEquals("", store.loadRaw());
    }

    /** A tap on a row edits its quantity and price; bad values keep the popup open. */
    @Test
    public void editRowSavesNewValues() throws Exception
    {
        store.saveRaw(VOD + "70.5;;100@@");
        StockPortfoliosActivity portfolio = Robolectric.setupActivity(StockPortfoliosActivity.class);
        quotedRow(portfolio);
        ((ListView) portfolio.findViewById(R.id.stockPortfoliosList)).performItemClick(null, 0, 0);
        PortfolioWindow popup = new PortfolioWindow();
        assertEquals("100", text(popup.view, R.id.dialogEditTextQty));
        assertEquals("70.5", text(popup.view, R.id.dialogEditTextPrice));
        set(popup.view, R.id.dialogEditTextQty, "abc");
        popup.view.findViewById(R.id.btnOK).performClick();
        assertEquals(portfolio.getString(R.string.str_enter_correct_number_of_units_purchased), ShadowToast.getTextOfLatestToast());
        assertTrue(popup.window.isShowing());
        set(popup.view, R.id.dialogEditTextQty, "200");
        set(popup.view, R.id.dialogEditTextPrice, "80.25");
        popup.view.findViewById(R.id.btnOK).performClick();
        assertFalse(popup.window.isShowing());
        assertEquals(VOD + "80.25;;200@@", store.loadRaw());
        assertEquals("160.50", text(quotedRow(portfolio), R.id.tvTotalBuyValue));
    }

    /** Delete removes only the checked rows, told apart by position even with the same code. */
    @Test
    public void deleteRemovesCheckedRows() throws Exception
    {
        store.saveRaw(VOD + "70.5;;10@@S;BP.L;BP p.l.c.;450;;5@@" + VOD + "70.5;;30@@");
        StockPortfoliosActivity portfolio = Robolectric.setupActivity(StockPortfoliosActivity.class);
        quotedRow(portfolio);
        portfolio.findViewById(R.id.btnDeleteStockPortfolios).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VOD + "70.5;;30@@", store.loadRaw());
        assertEquals("1/20", text(portfolio, R.id.tvCount));
        assertEquals("30", text(quotedRow(portfolio), R.id.tvBuyQty1));
    }

    /** A failed quote fetch shows "-" and "e" with the buy value in pounds. */
    @Test
    public void failedFetchShowsBuyValueInPounds() throws Exception
    {
        String url = AppConfig.stockListUrl;
        AppConfig.stockListUrl = "http://localhost:1/quote?q=";
        try
        {
            store.saveRaw("S;BP.L;BP p.l.c.;250;;40@@");
            StockPortfoliosActivity portfolio = Robolectric.setupActivity(StockPortfoliosActivity.class);
            View row = quotedRow(portfolio);
            assertEquals("-", text(row, R.id.tvStrikePrice));
            assertEquals("e", text(row, R.id.tvChange));
            assertEquals("100", text(row, R.id.tvTotalBuyValue));
            assertEquals("-", text(row, R.id.tvTotalProfit));
            assertEquals("e", text(row, R.id.tvProfitChange));
        }
        finally
        {
            AppConfig.stockListUrl = url;
        }
    }

    /** Numbers stored under another locale are rewritten in the settings locale on opening; a bad record or tag loses no other data. */
    @Test
    public void storedNumbersFollowSettingsLocale() throws Exception
    {
        store.saveRaw(VOD + "1.234,5;;10@@S;BP.L;BP p.l.c.;x;;5@@");
        store.saveLocaleTag("de-DE");
        StockPortfoliosActivity portfolio = Robolectric.setupActivity(StockPortfoliosActivity.class);
        assertEquals(VOD + "1,234.5;0;10@@", store.loadRaw());
        assertEquals("en-GB", store.loadLocaleTag());
        assertEquals("123.45", text(quotedRow(portfolio), R.id.tvTotalBuyValue));

        store.saveLocaleTag("de");
        Robolectric.setupActivity(StockPortfoliosActivity.class);
        assertEquals(VOD + "1,234.5;0;10@@", store.loadRaw());
        assertEquals("en-GB", store.loadLocaleTag());
    }

    /** A stored record that does not parse is skipped; the other holdings load and stay stored. */
    @Test
    public void badRecordSkipped() throws Exception
    {
        String raw = VOD + "70.5;;many@@S;BP.L;BP p.l.c.;450;;5@@";
        store.saveRaw(raw);
        StockPortfoliosActivity portfolio = Robolectric.setupActivity(StockPortfoliosActivity.class);
        View row = quotedRow(portfolio);
        assertEquals("BP", text(row, R.id.tvStockNumber));
        assertEquals("452.30", text(row, R.id.tvStrikePrice));
        assertEquals("1/20", text(portfolio, R.id.tvCount));
        assertEquals(raw, store.loadRaw());
    }

    private static StockPortfoliosSearchActivity searchFor(Intent intent) throws Exception
    {
        StockPortfoliosSearchActivity search = Robolectric.buildActivity(StockPortfoliosSearchActivity.class, intent).setup().get();
        set(search, R.id.eTxtInput, "vod");
        search.findViewById(R.id.btnSearchStock).performClick();
        ListView list = (ListView) search.findViewById(R.id.stockList);
        TestServer.idleUntil(() -> list.getAdapter().getCount() > 0);
        return search;
    }

    private static View quotedRow(StockPortfoliosActivity portfolio) throws Exception
    {
        ListView list = (ListView) portfolio.findViewById(R.id.stockPortfoliosList);
        TestServer.idleUntil(() -> list.getAdapter().getCount() > 0
                && !text(list.getAdapter().getView(0, null, list), R.id.tvStrikePrice).isEmpty());
        return list.getAdapter().getView(0, null, list);
    }

    private static final class PortfolioWindow
    {
        final PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        final View view = window.getContentView();
    }

    private static String text(Object parent, int id)
    {
        View root = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) root).getText().toString();
    }

    private static void set(Object parent, int id, String value)
    {
        View root = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        ((EditText) root).setText(value);
    }
}
