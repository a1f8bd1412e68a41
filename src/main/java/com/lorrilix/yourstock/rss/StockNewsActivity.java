/*
 * Lists news items for one stock and opens a tapped item's link in the in-app web view. onCreate
 * starts NewsThread on the news address plus the stock code. The thread parses the RSS feed off
 * the main thread and posts the items as a list of tag-to-text maps. NewsHandler, on the main
 * looper, copies them into the list the adapter shows by title and pubDate, and onItemClick reads
 * the item's link.
 */
package com.lorrilix.yourstock.rss;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Xml;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrilix.yourlondonstock.R;
import com.lorrilix.yourstock.webview.WebViewActivity;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import adapter.ResultListAdapter;
import util.AppConfig;
import util.SettingsStore;

/** The stock's news items from the finance server's RSS feed; a tap opens an item's link. */
public class StockNewsActivity extends Activity implements AdapterView.OnItemClickListener
{
    private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
    private ResultListAdapter adapter;
    /**
     * Kept for onItemClick, which passes it to the web view as the page title.
     */
    private String stockName;

    public class NewsHandler extends Handler
    {
        public NewsHandler()
        {
            super(Looper.getMainLooper());
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == 1)
            {
                items.clear();
                // msg.obj holds the list only on code 1, so the cast happens only here.
                items.addAll((List<Map<String, Object>>) msg.obj);
                adapter.notifyDataSetChanged();
                if (items.isEmpty())
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.str_no_news), Toast.LENGTH_SHORT).show();
                }
            }
            else
            {
                // Code 5 means the feed could not be read; every other failure code gets the data
                // error text.
                Toast.makeText(getApplicationContext(), getString(msg.what == 5 ? R.string.str_network_connection_error
                        : R.string.str_network_data_streaming_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** Reads the feed's items (title, link, pubDate) and posts them: 1, or 5 or 8 on failure. */
    private static class NewsThread extends Thread
    {
        private final Handler handler;
        private final String url;

        NewsThread(Handler handler, String url)
        {
            this.handler = handler;
            this.url = url;
        }

        @Override
        public void run()
        {
            // Starts as 1 and changes to 5 or 8 only in the catch blocks, so a parsed feed, even
            // one with no items, is sent as success.
            Message msg = handler.obtainMessage(1);
            List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
            try (InputStream in = new URL(url).openStream())
            {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, "UTF-8");
                Map<String, Object> item = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
                {
                    // Tags before the first item, such as the channel's own title, are skipped
                    // because item is still null. After an item's end tag, item stays set, so
                    // start tags up to the next item also go into that map.
                    if (event == XmlPullParser.START_TAG && parser.getName().equals("item"))
                    {
                        item = new HashMap<String, Object>();
                        items.add(item);
                    }
                    else if (event == XmlPullParser.START_TAG && item != null)
                    {
                        // nextText reads the element's text and moves to its end tag, so each
                        // child becomes a tag name mapped to its text, such as title to the
                        // headline; a later tag with the same name overwrites the earlier one.
                        item.put(parser.getName(), parser.nextText());
                    }
                }
                msg.obj = items;
            }
            catch (IOException e)
            {
                // Read failures, including opening the URL, give 5; parse errors and all other
                // exceptions fall to the next catch and give 8.
                msg.what = 5;
            }
            catch (Exception e)
            {
                msg.what = 8;
            }
            handler.sendMessage(msg);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        int theme = new SettingsStore(this).getTheme();
        if (theme == AppConfig.themeWhite)
        {
            setContentView(R.layout.activity_stock_news);
        }
        else
        {
            setContentView(R.layout.activity_stock_news_black);
        }

        Bundle bundle = getIntent().getExtras();
        stockName = bundle.getString("stockName");
        ((TextView) findViewById(R.id.tvTitle)).setText(stockName);
        adapter = new ResultListAdapter(this, items, R.layout.stock_list_item_main_activity,
                new String[] { "title", "pubDate" }, new int[] { R.id.stock_name, R.id.stock_type }, theme);
        ListView listView = findViewById(R.id.stockList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        new NewsThread(new NewsHandler(), AppConfig.newsUrl + bundle.getString("stockNumber")).start();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Bundle bundle = new Bundle();
        bundle.putString("url", (String) items.get(position).get("link"));
        bundle.putString("company", stockName);
        // News pages open with ads off, JavaScript on and no back and forward bar.
        bundle.putBoolean("enableAdmob", false);
        bundle.putBoolean("isJavaScript", true);
        bundle.putBoolean("buttonLayoutVisibility", false);
        startActivity(new Intent(this, WebViewActivity.class).putExtras(bundle));
    }
}
