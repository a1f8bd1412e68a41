/*
 * Keeps the portfolio records and the locale tag of their numbers in a private "portfolio"
 * preferences file. The records are stored and returned as one raw string.
 */
package u1;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The portfolio, kept as "type;symbol;name;price;;qty@@" records with the locale tag
 * ("lang-COUNTRY") that its numbers were written in.
 */
public class PortfolioStore
{
    private final SharedPreferences prefs;

    public PortfolioStore(Context context)
    {
        this.prefs = context.getSharedPreferences("portfolio", Context.MODE_PRIVATE);
    }

    public String loadRaw()
    {
        return prefs.getString("data", "");
    }

    public void saveRaw(String data)
    {
        prefs.edit().putString("data", data).apply();
    }

    public int count()
    {
        String data = loadRaw();
        // Splitting "" would give one empty element, so an empty store is counted as 0; "a@@b@@"
        // gives 2 because split drops the trailing empty piece.
        return data.length() == 0 ? 0 : data.split("@@").length;
    }

    public String loadLocaleTag()
    {
        // Without a saved tag, the numbers are read as "en-GB".
        return prefs.getString("locale", "en-GB");
    }

    public void saveLocaleTag(String tag)
    {
        prefs.edit().putString("locale", tag).apply();
    }
}
