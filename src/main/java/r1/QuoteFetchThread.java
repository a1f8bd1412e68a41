package r1;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import org.json.JSONArray;

/**
 * Looks up the ids of the quoted codes: posts message 100 with "CidSize" and the ids under keys
 * "0" to "CidSize-1", 101 when the server can't be read and 103 when the answer can't be parsed.
 * The answer is the "// [...]" quote form, each entry's id under "id"; the flag asks for ids
 * only, the one answer this thread reads.
 */
public class QuoteFetchThread extends Thread
{
    private final Handler handler;
    private final String url;
    private final int codeNumber;

    public QuoteFetchThread(Handler handler, String url, int codeNumber, boolean idsOnly)
    {
        this.handler = handler;
        this.url = url;
        this.codeNumber = codeNumber;
    }

    @Override
    public void run()
    {
        Message msg = new Message();
        try
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(url).openStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null)
            {
                sb.append(line);
            }
            reader.close();
            // The nested try keeps read failures (101) apart from parse failures (103).
            try
            {
                // Removing "// " leaves text that parses as a JSON array.
                JSONArray entries = new JSONArray(sb.toString().replace("// ", ""));
                Bundle data = new Bundle();
                // At most codeNumber ids are kept. A codeNumber of 5 with 3 entries gives a
                // CidSize of 3.
                int size = Math.min(codeNumber, entries.length());
                for (int i = 0; i < size; i++)
                {
                    // Keys are bare indexes with no prefix, unlike the "i_" keys of the search and
                    // fetch threads.
                    data.putString(String.valueOf(i), entries.getJSONObject(i).getString("id"));
                }
                data.putInt("CidSize", size);
                msg.what = 100;
                msg.setData(data);
            }
            catch (Exception e)
            {
                msg.what = 103;
            }
        }
        catch (IOException e)
        {
            msg.what = 101;
        }
        handler.sendMessage(msg);
    }
}
