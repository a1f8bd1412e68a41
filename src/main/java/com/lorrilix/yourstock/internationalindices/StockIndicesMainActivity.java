/*
 * Fetches world index quotes once in onCreate and lists them. The fetch thread posts to
 * ResultHandler on the main looper. Code 1 rebuilds rows from the bundle and refreshes the
 * adapter, codes 5 and 8 show a connection or data error toast, and any other code is ignored. The
 * list reuses the main screen's row layout, putting name, price, change and percent into its four
 * text views.
 */
package com.lorrilix.yourstock.internationalindices;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ListView;
import android.widget.Toast;

import com.lorrilix.yourlondonstock.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import adapter.ResultListAdapter;
import util.AppConfig;
import util.SettingsStore;

/** The world indices, a row each: name, price, change and change percent. */
public class StockIndicesMainActivity extends Activity
{
    /**
     * Shared with the adapter, so showIndices fills it in place instead of replacing it.
     */
    private List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
    private ResultListAdapter adapter;

    public class ResultHandler extends Handler
    {
        public ResultHandler()
        {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1:
                    showIndices(msg.getData());
                    break;
                case 5:
                    Toast.makeText(getApplicationContext(), getString(R.string.str_network_connection_error), Toast.LENGTH_SHORT).show();
                    break;
                case 8:
                    Toast.makeText(getApplicationContext(), getString(R.string.str_network_data_streaming_error), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    private void showIndices(Bundle bundle)
    {
        rows.clear();
        // Index i's values are under "i_" plus the first entry of INDEX_FIELDS rows 1 to 4.
        int size = bundle.getInt("StockSize");
        for (int i = 0; i < size; i++)
        {
            Map<String, Object> row = new HashMap<String, Object>();
            row.put("name", bundle.getString(i + "_" + AppConfig.INDEX_FIELDS[1][0]));
            row.put("price", bundle.getString(i + "_" + AppConfig.INDEX_FIELDS[2][0]));
            row.put("change", bundle.getString(i + "_" + AppConfig.INDEX_FIELDS[3][0]));
            // The percent sign is appended here, so a value of 1.25 shows as 1.25%.
            row.put("changePercent", bundle.getString(i + "_" + AppConfig.INDEX_FIELDS[4][0]) + "%");
            rows.add(row);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        int theme = new SettingsStore(this).getTheme();
        if (theme == AppConfig.themeWhite)
        {
            setContentView(R.layout.activity_stock_indices);
        }
        else
        {
            setContentView(R.layout.activity_stock_indices_black);
        }

        // Keys map in order onto the four ids, so the name goes into the view the main list uses
        // for the code.
        adapter = new ResultListAdapter(this, rows, R.layout.stock_list_item_main_activity,
                new String[] { "name", "price", "change", "changePercent" },
                new int[] { R.id.stock_number, R.id.stock_name, R.id.stock_type, R.id.stock_exch_disp }, theme);
        ((ListView) findViewById(R.id.stockList)).setAdapter(adapter);

        new StockIndicesFetchThread(new ResultHandler(), AppConfig.indicesUrl, AppConfig.CATEGORY_INDEX, AppConfig.QUERY_STOCKS).start();
    }
}
