package com.lorrilix.yourstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.lorrilix.yourlondonstock.R;
import com.lorrilix.yourstock.combinechart.CombineChartActivity;
import com.lorrilix.yourstock.rss.StockNewsActivity;
import com.lorrilix.yourstock.webview.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebPagesTest
{
    private SingleStockActivity stock;

    @Before
    public void openStock() throws Exception
    {
        TestServer.start();
        Intent intent = new Intent().putExtra("stockNumber", "VOD.L").putExtra("stockName", "Vodafone Group plc")
                .putExtra("stockType", "S").putExtra("page", "0");
        stock = Robolectric.buildActivity(SingleStockActivity.class, intent).setup().get();
        TestServer.idleUntil(() -> stock.findViewById(R.id.btnGetStockInfo).isEnabled());
    }

    private WebViewActivity openWebView(Intent started)
    {
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
    }

    private static int countPixels(View view, int color)
    {
        view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 600, 400);
        Bitmap bitmap = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int[] pixels = new int[600 * 400];
        bitmap.getPixels(pixels, 0, 600, 0, 0, 600, 400);
        int count = 0;
        for (int pixel : pixels)
        {
            count += pixel == color ? 1 : 0;
        }
        return count;
    }

    /** Each web site button opens its address in the web view, with JavaScript and the button bar. */
    @Test
    public void webSiteButtonOpensItsPage()
    {
        Activity sites = Robolectric.setupActivity(StockWebSiteActivity.class);
        sites.findViewById(R.id.btnWebSite2).performClick();
        WebViewActivity page = openWebView(shadowOf(sites).getNextStartedActivity());
        WebView webView = (WebView) page.findViewById(R.id.webView);
        assertEquals(sites.getString(R.string.str_website_address_2), shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(View.VISIBLE, page.findViewById(R.id.layoutButtons).getVisibility());
        assertEquals("Newsnow", page.getTitle().toString());
    }

    /** The chart menu opens the stock's pages without the bar, and the app chart draws the history. */
    @Test
    public void chartMenuOpensPagesAndDrawsHistory() throws Exception
    {
        stock.findViewById(R.id.btnSwitchMode).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        PopupMenu.OnMenuItemClickListener listener = shadowOf(menu).getOnMenuItemClickListener();
        listener.onMenuItemClick(menu.getMenu().findItem(R.id.menu_bloomberg_finance));
        WebViewActivity page = openWebView(shadowOf(stock).getNextStartedActivity());
        assertEquals("https://www.bloomberg.com/quote/VOD:LN", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(View.GONE, page.findViewById(R.id.layoutButtons).getVisibility());
        listener.onMenuItemClick(menu.getMenu().findItem(R.id.menu_cnbc_finance));
        assertEquals("googlechrome://navigate?url=https://www.cnbc.com/quotes/?symbol=VOD-GB",
                shadowOf(stock).getNextStartedActivity().getDataString());

        listener.onMenuItemClick(menu.getMenu().findItem(R.id.menu_app_chart));
        Intent started = shadowOf(stock).getNextStartedActivity();
        assertEquals(CombineChartActivity.class.getName(), started.getComponent().getClassName());
        Activity chart = Robolectric.buildActivity(CombineChartActivity.class, started).setup().get();
        View chartView = chart.findViewById(R.id.chartView);
        TestServer.idleUntil(() -> countPixels(chartView, Color.GRAY) > 0);
        assertTrue(countPixels(chartView, Color.GRAY) > 1000);
        assertTrue(countPixels(chartView, 0xFF1E6FD9) > 100);
    }

    /** The news button lists the stock's feed items, and a tap opens the item's link. */
    @Test
    public void newsListsItemsAndOpensLink() throws Exception
    {
        stock.findViewById(R.id.btnNews).performClick();
        Intent started = shadowOf(stock).getNextStartedActivity();
        assertEquals(StockNewsActivity.class.getName(), started.getComponent().getClassName());
        Activity news = Robolectric.buildActivity(StockNewsActivity.class, started).setup().get();
        ListView list = (ListView) news.findViewById(R.id.stockList);
        TestServer.idleUntil(() -> list.getAdapter().getCount() > 0);
        assertEquals(5, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(((android.widget.TextView) row.findViewById(R.id.stock_name)).getText().toString()
                .startsWith("Vodafone Group plc (VOD.L) closes at 70.52"));
        list.performItemClick(row, 0, 0);
        WebViewActivity page = openWebView(shadowOf(news).getNextStartedActivity());
        assertEquals("http://localhost:8765/news/VOD.L/1", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        assertFalse(page.isFinishing());
    }
}
