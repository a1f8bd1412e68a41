/*
 * Stores the theme and quote mode in memory and in a private "settings" preferences file, and
 * reads every other value straight from preferences on each call. The setters update the cached
 * field before they write. The stock lists are kept one key per page, and the counting and
 * membership helpers split those lists on "@@" and then on ";". The launch counter and the rated
 * flag decide when the launcher shows the rate prompt.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings and each page's stock list, kept in SharedPreferences. A stock list is the
 * string "type;symbol;name;bid;change@@" repeated, one record a stock.
 */
public class SettingsStore
{
    private final SharedPreferences prefs;
    /**
     * These two fields are read from preferences only in loadSettings, so they go stale if another
     * instance writes new values until loadSettings runs again.
     */
    private int theme;
    private int quoteMode;

    public SettingsStore(Context context)
    {
        this.prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // The fields are filled here, so the getters are valid as soon as the constructor returns.
        loadSettings();
    }

    public void loadSettings()
    {
        // Without saved values the defaults are the white theme and the full quote mode.
        this.theme = prefs.getInt("theme", AppConfig.themeWhite);
        this.quoteMode = prefs.getInt("quoteMode", AppConfig.quoteModeFull);
    }

    public int getTheme()
    {
        return theme;
    }

    public void setTheme(int theme)
    {
        this.theme = theme;
        // apply writes in the background, but the cached field already holds the new value, so
        // getTheme returns it straight away.
        prefs.edit().putInt("theme", theme).apply();
    }

    public int getQuoteMode()
    {
        return quoteMode;
    }

    public void setQuoteMode(int mode)
    {
        this.quoteMode = mode;
        prefs.edit().putInt("quoteMode", mode).apply();
    }

    public String loadStocks(String page)
    {
        // Each page has its own key, so page "0" is stored under "stocks_0".
        return prefs.getString("stocks_" + page, "");
    }

    public void saveStocks(String page, String stocks)
    {
        prefs.edit().putString("stocks_" + page, stocks).apply();
    }

    public int countStocks(String page)
    {
        String stocks = loadStocks(page);
        // The length check makes an empty list count 0 instead of the 1 that split("") would give.
        return stocks.length() == 0 ? 0 : stocks.split("@@").length;
    }

    public boolean containsStock(String symbol, String page)
    {
        // An empty list splits into one empty record, which has a single field and so matches
        // nothing.
        for (String record : loadStocks(page).split("@@"))
        {
            String[] fields = record.split(";");
            // The symbol is the second field, so in "S;VOD.L;..." it is "VOD.L"; records with
            // fewer than two fields are skipped.
            if (fields.length > 1 && fields[1].equals(symbol))
            {
                return true;
            }
        }
        return false;
    }

    public boolean isSearchBySymbol()
    {
        return prefs.getBoolean("searchBySymbol", true);
    }

    public void setSearchBySymbol(boolean bySymbol)
    {
        prefs.edit().putBoolean("searchBySymbol", bySymbol).apply();
    }

    public boolean isAllStocksChecked()
    {
        return prefs.getBoolean("allStocks", false);
    }

    public void setAllStocksChecked(boolean checked)
    {
        prefs.edit().putBoolean("allStocks", checked).apply();
    }

    /** The number format's locale as "lang-COUNTRY". */
    public String getLocale()
    {
        return prefs.getString("locale", "en-GB");
    }

    public boolean isRated()
    {
        return prefs.getBoolean("rated", false);
    }

    public void setRated(boolean rated)
    {
        prefs.edit().putBoolean("rated", rated).apply();
    }

    /** Counts one more launch and returns the launches since the count last started. */
    public int addLaunch()
    {
        // The first launch on a fresh install reads the default 0 and stores 1.
        int launches = prefs.getInt("launches", 0) + 1;
        prefs.edit().putInt("launches", launches).apply();
        return launches;
    }

    /** Starts the launch count again, so the rate prompt comes back after as many launches. */
    public void remindLater()
    {
        prefs.edit().putInt("launches", 0).apply();
    }
}
