/*
 * Lists the stocks saved under page "0" and opens a detail screen for a tapped one. onCreate picks
 * the layout and text colour from the saved theme and binds the adapter to rows once. onResume
 * then refills rows and the parallel stocks list from settings, so row i and record i match for
 * onItemClick. The menu starts the other screens or flips the theme and re-creates the activity,
 * and a rating prompt opens once enough launches are counted.
 */
package com.lorrilix.yourstock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorrilix.yourlondonstock.R;
import com.lorrilix.yourstock.internationalindices.StockIndicesMainActivity;
import com.lorrilix.yourstock.portfolios.StockPortfoliosActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import adapter.ResultListAdapter;
import util.AppConfig;
import util.SettingsStore;
import util.StockCodeFormatter;

/** The launcher: page "0"'s saved stocks, a tap opening one, and a menu to the other screens. */
public class MainActivity extends Activity implements AdapterView.OnItemClickListener
{
    private static final String page = "0";
    private SettingsStore settings;
    /**
     * Raw fields of each shown record, in row order: 0 is the type, 1 the code and 2 the name.
     */
    private List<String[]> stocks = new ArrayList<String[]>();
    private List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
    private ResultListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        settings = new SettingsStore(this);
        int theme = settings.getTheme();
        if (theme == AppConfig.themeWhite)
        {
            setContentView(R.layout.activity_main);
        }
        else
        {
            setContentView(R.layout.activity_main_black);
        }

        ListView listView = findViewById(R.id.stockList);
        // The three keys map in order onto the three row TextViews, which the adapter then colours
        // for the theme.
        adapter = new ResultListAdapter(this, rows, R.layout.stock_list_item_main_activity,
                new String[] { "stock_number", "stock_name", "stock_type" },
                new int[] { R.id.stock_number, R.id.stock_name, R.id.stock_type }, theme);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // A re-creation (the theme switch) is not a launch.
        if (savedInstanceState == null && settings.addLaunch() >= AppConfig.rateLaunches && !settings.isRated())
        {
            // Because && stops early, addLaunch runs only on a real launch, and isRated is asked
            // only once the count reaches rateLaunches; the prompt opens on any such launch while
            // the app is not rated.
            startActivity(new Intent(this, RateActivity.class));
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Re-read on every return, since the edit and search screens change the list.
        stocks.clear();
        rows.clear();
        // Skipped when nothing is saved, since splitting an empty string yields one empty record
        // and fields[1] would then be out of range.
        if (settings.countStocks(page) > 0)
        {
            // Records are joined by "@@" and fields by ";" in the order type;code;name, so each
            // record needs at least three fields.
            for (String record : settings.loadStocks(page).split("@@"))
            {
                String[] fields = record.split(";");
                Map<String, Object> row = new HashMap<String, Object>();
                row.put("stock_number", StockCodeFormatter.format(fields[1], fields[0]));
                row.put("stock_name", fields[2]);
                row.put("stock_type", fields[0]);
                stocks.add(fields);
                rows.add(row);
            }
        }
        // Both lists were rebuilt in place, so the adapter, which holds rows, only needs this
        // notification.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Same index as the tapped row, because stocks and rows are filled together.
        String[] fields = stocks.get(position);
        Bundle bundle = new Bundle();
        bundle.putString("stockNumber", fields[1]);
        bundle.putString("stockName", fields[2]);
        bundle.putString("stockType", fields[0]);
        bundle.putString("page", page);
        startActivity(new Intent(this, SingleStockActivity.class).putExtras(bundle));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.menu_edit)
        {
            startActivity(new Intent(this, StockEditActivity.class).putExtra("page", page));
        }
        else if (id == R.id.menu_portfolio)
        {
            startActivity(new Intent(this, StockPortfoliosActivity.class));
        }
        else if (id == R.id.menu_indices)
        {
            startActivity(new Intent(this, StockIndicesMainActivity.class));
        }
        else if (id == R.id.menu_web_sites)
        {
            startActivity(new Intent(this, StockWebSiteActivity.class));
        }
        else if (id == R.id.menu_reminding)
        {
            startActivity(new Intent(this, RemindingActivity.class));
        }
        else if (id == R.id.menu_theme)
        {
            // recreate reruns onCreate with the new theme's layout and text colour; its saved
            // state is not null, so no launch is counted.
            settings.setTheme(settings.getTheme() == AppConfig.themeWhite ? AppConfig.themeBlack : AppConfig.themeWhite);
            recreate();
        }
        return true;
    }
}
