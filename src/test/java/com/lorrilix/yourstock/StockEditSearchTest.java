/*
 * Tests the stock edit and stock search screens against page "0"'s list in SettingsStore. Every
 * test saves its starting list, opens a screen with a "page" extra of "0" and acts through clicks
 * and touch events. It then checks the saved string, the toasts and the dialogs. Searches go to
 * the local TestServer, and each search waits until its progress dialog closes. The edit screen is
 * laid out at 320×470, so its list has child rows that can be clicked and dragged.
 */
package com.lorrilix.yourstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lorrilix.yourlondonstock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import util.AppConfig;
import util.SettingsStore;

@RunWith(RobolectricTestRunner.class)
public class StockEditSearchTest
{
    /**
     * One saved record for each stock, with "-" placeholders for bid and change, so concatenating
     * them builds a list string in that order.
     */
    private static final String VOD = "S;VOD.L;Vodafone Group plc;-;-@@";
    private static final String BP = "S;BP.L;BP p.l.c.;-;-@@";
    private static final String HSBA = "S;HSBA.L;HSBC Holdings plc;-;-@@";

    private static SettingsStore store()
    {
        return new SettingsStore(RuntimeEnvironment.getApplication());
    }

    private static Intent page(Class<?> screen)
    {
        // Both screens read the page from this extra, so every test works on page "0".
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("page", "0");
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> screen)
    {
        // The layout below is needed because a ListView only creates its child rows once it has
        // been laid out, and getChildAt would return null without it.
        ActivityController<T> controller = Robolectric.buildActivity(screen, page(screen)).setup();
        View decor = controller.get().getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 320, 470);
        return controller;
    }

    private static String text(View parent, int id)
    {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Types the input, taps search and waits for the progress dialog to close before returning the
     * result list.
     */
    private static ListView search(StockSearchActivity screen, String input) throws Exception
    {
        ListView list = screen.findViewById(R.id.stockList);
        ((EditText) screen.findViewById(R.id.eTxtInput)).setText(input);
        screen.findViewById(R.id.btnSearchStock).performClick();
        // The latest dialog can be null when the search showed no progress, as with blank input,
        // and the wait then ends at once.
        Dialog progress = ShadowDialog.getLatestDialog();
        TestServer.idleUntil(() -> progress == null || !progress.isShowing());
        return list;
    }

    /** Guards deleting two checked stocks through the confirm dialog, the save and the count. */
    @Test
    public void deleteCheckedStocks()
    {
        store().saveStocks("0", VOD + BP + HSBA);
        View edit = open(StockEditActivity.class).get().getWindow().getDecorView();
        // The count is shown as stored stocks over AppConfig.maxStocks.
        assertEquals("3/20", text(edit, R.id.tvCount));
        ListView list = edit.findViewById(R.id.drag_list);
        // Checking rows 0 and 2 marks VOD and HSBA, so only BP should remain.
        list.getChildAt(0).findViewById(R.id.cbStock).performClick();
        list.getChildAt(2).findViewById(R.id.cbStock).performClick();
        edit.findViewById(R.id.btnDeleteStockItem).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Removed: 2 stocks", text(dialog.getWindow().getDecorView(), R.id.tvMsg));
        dialog.findViewById(R.id.btnOK).performClick();
        assertEquals(BP, store().loadStocks("0"));
        assertEquals("1/20", text(edit, R.id.tvCount));
    }

    /** Guards moving a stock by dragging its row's icon onto another row, saved on pause; a cancelled drag leaves no image. */
    @Test
    public void dragMovesStock()
    {
        store().saveStocks("0", VOD + BP + HSBA);
        ActivityController<StockEditActivity> edit = open(StockEditActivity.class);
        ListView list = edit.get().findViewById(R.id.drag_list);
        // The touch point sits 10 pixels from the list's right edge, where the row's drag icon is
        // placed.
        float x = list.getWidth() - 10;
        // An offset of 5 pixels puts the touch inside the row rather than on its border.
        float y0 = list.getChildAt(0).getTop() + 5;
        float y2 = list.getChildAt(2).getTop() + 5;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        // A cancelled drag must remove its floating image, so no ImageView is left among the
        // window manager's views.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_CANCEL, x, y0, 0));
        ShadowWindowManagerImpl windows = Shadow.extract(edit.get().getSystemService(Context.WINDOW_SERVICE));
        assertTrue(windows.getViews().stream().noneMatch(v -> v instanceof ImageView));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        // Dragging row 0 onto row 2 moves VOD to the end.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y2, 0));
        // The new order is only saved on pause, so the pause must come before the store is read.
        edit.pause();
        assertEquals(BP + HSBA + VOD, store().loadStocks("0"));
    }

    /** Guards add opening the search, a symbol search showing VOD and a tap adding it to the page. */
    @Test
    public void searchAndAddStock() throws Exception
    {
        TestServer.start();
        store().saveStocks("0", BP);
        open(StockEditActivity.class).get().findViewById(R.id.btnAddStockItem).performClick();
        // The edit screen starts the search through the application's queue, which is why the
        // application's shadow is used.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StockSearchActivity.class.getName(), next.getComponent().getClassName());
        StockSearchActivity screen = Robolectric.buildActivity(StockSearchActivity.class, next).setup().get();
        ListView list = search(screen, "vod");
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("VOD Vodafone Group plc S London", text(row, R.id.stock_number) + " " + text(row, R.id.stock_name)
                + " " + text(row, R.id.stock_type) + " " + text(row, R.id.stock_exch_disp));
        list.performItemClick(row, 0, 0);
        // The added stock is appended after the stocks already on the page.
        assertEquals(BP + VOD, store().loadStocks("0"));
        assertEquals("VOD has been added", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    /** Guards the edit screen's refusals: delete with nothing checked, add at the 20-stock limit. */
    @Test
    public void editRefusals()
    {
        // Twenty copies of the same record reach the 20-stock limit; the edit screen only counts
        // the records.
        store().saveStocks("0", VOD.repeat(20));
        Activity edit = open(StockEditActivity.class).get();
        edit.findViewById(R.id.btnDeleteStockItem).performClick();
        assertEquals("Please check the deleted stock items", ShadowToast.getTextOfLatestToast());
        // With nothing checked, no confirm dialog opens.
        assertNull(ShadowDialog.getLatestDialog());
        edit.findViewById(R.id.btnAddStockItem).performClick();
        assertEquals("The maximum number of items is 20", ShadowToast.getTextOfLatestToast());
        // At the limit, add starts no search screen.
        assertNull(shadowOf(edit).getNextStartedActivity());
    }

    /** Guards refusing a stock the page already holds. */
    @Test
    public void duplicateRefused() throws Exception
    {
        TestServer.start();
        store().saveStocks("0", VOD);
        StockSearchActivity screen = Robolectric.buildActivity(StockSearchActivity.class, page(StockSearchActivity.class)).setup().get();
        ListView list = search(screen, "vod");
        // A null view is enough, because the screen reads the stock from the clicked position.
        list.performItemClick(null, 0, 0);
        assertEquals("VOD already exists in the list", ShadowToast.getTextOfLatestToast());
        assertEquals(VOD, store().loadStocks("0"));
        // After a refusal the screen stays open so another stock can be picked.
        assertFalse(screen.isFinishing());
    }

    /** Guards the company search's all-stocks filter and that the kind and the box are remembered. */
    @Test
    public void allStocksFilter() throws Exception
    {
        TestServer.start();
        StockSearchActivity screen = Robolectric.buildActivity(StockSearchActivity.class, page(StockSearchActivity.class)).setup().get();
        screen.findViewById(R.id.rbCompany).performClick();
        ListView list = search(screen, "vodafone");
        // With the all-stocks box unchecked, the search only shows the London match.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("London", ((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("stock_exch_disp"));
        screen.findViewById(R.id.chkAllsStock).performClick();
        list = search(screen, "vodafone");
        // With the box checked, the search also shows the NASDAQ listing.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("NASDAQ", ((java.util.Map<?, ?>) list.getAdapter().getItem(1)).get("stock_exch_disp"));
        list = search(screen, "S&P 500");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("S&P 500", ((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("stock_name"));
        // A new search screen must restore both the company search and the checked box from the
        // saved settings.
        screen = Robolectric.buildActivity(StockSearchActivity.class, page(StockSearchActivity.class)).setup().get();
        assertTrue(((RadioButton) screen.findViewById(R.id.rbCompany)).isChecked());
        assertTrue(((CheckBox) screen.findViewById(R.id.chkAllsStock)).isChecked());
    }

    /** Guards the empty-input toast and the network error toast that clears the results. */
    @Test
    public void emptyInputAndServerDown() throws Exception
    {
        TestServer.start();
        StockSearchActivity screen = Robolectric.buildActivity(StockSearchActivity.class, page(StockSearchActivity.class)).setup().get();
        // Blank input gives a toast and an empty list.
        assertEquals(0, search(screen, "  ").getAdapter().getCount());
        assertEquals("Please enter some characters", ShadowToast.getTextOfLatestToast());
        assertEquals(1, search(screen, "vod").getAdapter().getCount());
        String prefix = AppConfig.searchUrlPrefix;
        try
        {
            AppConfig.searchUrlPrefix = "http://localhost:1/search?q=";
            // A failed search clears the earlier single result, so the list is empty and an error
            // toast is shown.
            assertEquals(0, search(screen, "vod").getAdapter().getCount());
            assertEquals("Network connection error", ShadowToast.getTextOfLatestToast());
        }
        finally
        {
            AppConfig.searchUrlPrefix = prefix;
        }
    }
}
