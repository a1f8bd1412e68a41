/*
 * Searches for stocks on a background thread and reports to a handler with one message. run tries
 * the address up to three times with growing timeouts and parses the JSON answer's
 * ResultSet.Result array. It keeps the entries that pass isKept and writes their fields into a
 * bundle under dense indexes.
 */
package network;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import util.AppConfig;

/**
 * Runs a stock search and posts message 1 with "StockSize" and "i_" plus each SEARCH_FIELDS key,
 * 5 when the server can't be read and 8 when the answer can't be parsed. Unless all is set, only
 * symbols that end with a symbolSuffixes entry are kept.
 */
public class SearchThread extends Thread
{
    private final Handler handler;
    private final String url;
    private final boolean all;

    public SearchThread(Handler handler, String url, boolean all)
    {
        this.handler = handler;
        this.url = url;
        this.all = all;
    }

    /**
     * Returns true on the first matching suffix; a symbol that matches none passes only when all
     * is set.
     */
    private boolean isKept(String symbol)
    {
        for (String suffix : AppConfig.symbolSuffixes)
        {
            if (symbol.endsWith(suffix))
            {
                return true;
            }
        }
        return all;
    }

    @Override
    public void run()
    {
        Message msg = new Message();
        String answer = null;
        // Three attempts, each waiting one second longer, as the fetch thread does.
        for (int attempt = 1; attempt <= 3 && answer == null; attempt++)
        {
            try
            {
                URLConnection connection = new URL(url).openConnection();
                // Timeouts grow with each try: 4000, 5000 and 6000 milliseconds.
                connection.setConnectTimeout(3000 + 1000 * attempt);
                connection.setReadTimeout(3000 + 1000 * attempt);
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null)
                {
                    sb.append(line);
                }
                reader.close();
                answer = sb.toString();
            }
            catch (IOException e)
            {
                // Stays 5 if every try fails, since parsing, which sets 1 or 8, only runs once an
                // answer arrives.
                msg.what = 5;
            }
        }
        if (answer != null)
        {
            try
            {
                JSONArray results = new JSONObject(answer).getJSONObject("ResultSet").getJSONArray("Result");
                Bundle data = new Bundle();
                // Counts kept results only, so keys stay dense: of three results with the second
                // dropped, the others land under "0_" and "1_" and StockSize is 2.
                int size = 0;
                for (int i = 0; i < results.length(); i++)
                {
                    JSONObject result = results.getJSONObject(i);
                    // A result without the symbol field throws here, and the whole search reports
                    // 8; other missing fields become empty strings.
                    if (isKept(result.getString(AppConfig.SEARCH_FIELDS[AppConfig.FIELD_SYMBOL][0])))
                    {
                        for (String[] field : AppConfig.SEARCH_FIELDS)
                        {
                            data.putString(size + "_" + field[0], result.optString(field[0], ""));
                        }
                        size++;
                    }
                }
                data.putInt("StockSize", size);
                msg.what = 1;
                msg.setData(data);
            }
            catch (Exception e)
            {
                msg.what = 8;
            }
        }
        handler.sendMessage(msg);
    }
}
