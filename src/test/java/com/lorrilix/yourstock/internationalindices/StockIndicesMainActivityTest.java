package com.lorrilix.yourstock.internationalindices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrilix.yourlondonstock.R;
import com.lorrilix.yourstock.MainActivity;
import com.lorrilix.yourstock.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import util.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class StockIndicesMainActivityTest
{
    private Activity open() throws Exception
    {
        TestServer.start();
        Activity launcher = Robolectric.setupActivity(MainActivity.class);
        shadowOf(launcher).clickMenuItem(R.id.menu_indices);
        return Robolectric.buildActivity(StockIndicesMainActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
    }

    /** Guards the world indices list: a row per index with the server's name, price, change and percent. */
    @Test
    public void listsIndices() throws Exception
    {
        ListView list = open().findViewById(R.id.stockList);
        ListAdapter adapter = list.getAdapter();
        TestServer.idleUntil(() -> adapter.getCount() > 0);
        assertEquals(9, adapter.getCount());
        View row = adapter.getView(0, null, list);
        int[] ids = { R.id.stock_number, R.id.stock_name, R.id.stock_type, R.id.stock_exch_disp };
        String[] want = { "FTSE 100", "8262.08", "-39.54", "-0.48%" };
        for (int i = 0; i < ids.length; i++)
        {
            assertEquals(want[i], ((TextView) row.findViewById(ids[i])).getText().toString());
        }
    }

    /** Guards the thread's failures: server down or a malformed address toasts the network error (5), an answer without "// " the data error (8). */
    @Test
    public void failuresToast() throws Exception
    {
        String url = AppConfig.indicesUrl;
        String[] urls = { "http://localhost:1/quote?q=%5EFTSE", AppConfig.searchUrlPrefix + "FTSE", "localhost:8765/quote?q=%5EFTSE" };
        int[] errors = { R.string.str_network_connection_error, R.string.str_network_data_streaming_error,
                R.string.str_network_connection_error };
        try
        {
            for (int i = 0; i < urls.length; i++)
            {
                AppConfig.indicesUrl = urls[i];
                Activity screen = open();
                int shown = i + 1;
                TestServer.idleUntil(() -> ShadowToast.shownToastCount() >= shown);
                assertEquals(screen.getString(errors[i]), ShadowToast.getTextOfLatestToast());
                assertEquals(0, ((ListView) screen.findViewById(R.id.stockList)).getCount());
                assertFalse(screen.isFinishing());
            }
        }
        finally
        {
            AppConfig.indicesUrl = url;
        }
    }
}
