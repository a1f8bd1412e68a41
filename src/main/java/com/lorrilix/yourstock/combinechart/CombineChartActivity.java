/*
 * Shows one stock's title and a price-and-volume chart. onCreate reads the code, name and type
 * from the extras, then starts a fetch thread on the chart address plus the code. Its ChartHandler
 * runs on the main looper and parses each day's price and volume strings into float arrays for the
 * chart view. On a failure code, a bad number or an empty result it shows the no-data text
 * instead.
 */
package com.lorrilix.yourstock.combinechart;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.lorrilix.yourlondonstock.R;
import com.lorrilix.yourstock.internationalindices.StockIndicesFetchThread;

import util.AppConfig;
import util.SettingsStore;
import util.StockCodeFormatter;

/** The stock's daily prices as a line over its volume bars, from the finance server's history. */
public class CombineChartActivity extends Activity
{
    private CombineChartView chartView;
    private TextView msgView;

    public class ChartHandler extends Handler
    {
        public ChartHandler()
        {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg)
        {
            // Any code other than 1 counts as no data, whatever the failure.
            if (msg.what != 1)
            {
                msgView.setText(R.string.str_chart_no_data);
                return;
            }
            Bundle bundle = msg.getData();
            int size = bundle.getInt("StockSize");
            float[] prices = new float[size];
            float[] volumes = new float[size];
            try
            {
                for (int i = 0; i < size; i++)
                {
                    // Day i's values sit under "i_" plus the first entry of the price and volume
                    // rows of quoteFieldNames, so the first day uses "0_" plus that name.
                    prices[i] = Float.parseFloat(bundle.getString(i + "_" + AppConfig.quoteFieldNames[AppConfig.priceRow][0]));
                    volumes[i] = Float.parseFloat(bundle.getString(i + "_" + AppConfig.quoteFieldNames[AppConfig.volumeRow][0]));
                }
            }
            catch (NumberFormatException e)
            {
                // One unparsable value drops the whole chart rather than drawing part of it.
                msgView.setText(R.string.str_chart_no_data);
                return;
            }
            // An empty result still goes to setData, and its empty arrays make the view draw
            // nothing.
            msgView.setText(size > 0 ? "" : getString(R.string.str_chart_no_data));
            chartView.setData(prices, volumes);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (new SettingsStore(this).getTheme() == AppConfig.themeWhite)
        {
            setContentView(R.layout.activity_combine_chart);
        }
        else
        {
            setContentView(R.layout.activity_combine_chart_black);
        }

        Bundle bundle = getIntent().getExtras();
        String number = bundle.getString("stockNumber");
        ((TextView) findViewById(R.id.tvTitle)).setText(bundle.getString("stockName") + " ("
                + StockCodeFormatter.format(number, bundle.getString("stockType")) + ")");
        chartView = findViewById(R.id.chartView);
        msgView = findViewById(R.id.tvMsg);

        new StockIndicesFetchThread(new ChartHandler(), AppConfig.chartUrl + number,
                AppConfig.quotePrimaryOption, AppConfig.QUERY_STOCKS).start();
    }
}
