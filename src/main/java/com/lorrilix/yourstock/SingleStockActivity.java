/*
 * Shows one stock's quote and lets the user step through the other stocks saved on the same page,
 * refresh the quote, switch quote mode, and open news or outside chart pages. onCreate reads the
 * stock and page from the intent extras and loads that page's saved list into three parallel
 * lists. It then starts a StockIndicesFetchThread, which reports back by posting Messages to
 * StockHandler on the main thread. The handler fills or clears the quote views and restores the
 * refresh button and progress dialog that loadQuote disabled and showed. The current stock lives
 * in stockNumber, stockName and stockType, which navigation and all the menu actions read.
 */
package com.lorrilix.yourstock;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lorrilix.yourlondonstock.R;
import com.lorrilix.yourstock.combinechart.CombineChartActivity;
import com.lorrilix.yourstock.rss.StockNewsActivity;
import com.lorrilix.yourstock.webview.WebViewActivity;

import java.util.ArrayList;

import ads.AdManager;
import com.lorrilix.yourstock.internationalindices.StockIndicesFetchThread;
import util.AppConfig;
import util.SettingsStore;
import util.StockCodeFormatter;

public class SingleStockActivity extends Activity implements View.OnClickListener
{
    private SettingsStore settings;
    private int theme;
    private Button refreshButton;
    private Button switchModeButton;
    private Button newsButton;
    private Button lastStockButton;
    private Button nextStockButton;
    private StockIndicesFetchThread quoteTask;
    private ProgressDialog progressDialog;
    /**
     * Receives fetch results on the main looper; it must exist before loadQuote starts a thread.
     */
    private StockHandler handler;
    private String stockNumber;
    private String stockName;
    private String stockType;
    /**
     * Page key from the launching intent, used to choose which saved stock list to load.
     */
    private String pageValue;
    /**
     * stockNumbers, stockNames and stockTypes are parallel: index i in each describes the same
     * saved stock, and navigation relies on that.
     */
    private ArrayList<String> stockNumbers;
    private ArrayList<String> stockNames;
    private ArrayList<String> stockTypes;
    private AdManager adManager;
    /**
     * Read once from the config when the activity is built; onCreate creates adManager only when
     * this is true, and onPause, onResume and onDestroy check the same flag before touching it.
     */
    private boolean adsEnabled = AppConfig.ADMOB_ENABLED;

    /**
     * Moves to the previous stock in the page's list, wrapping around, and reloads the header and
     * quote; nothing changes when the current number isn't found.
     */
    private void showPreviousStock()
    {
        // Must match the not-found value returned by indexOfPrevious.
        int defaultValue = 100;

        int i = indexOfPrevious();

        if (i != defaultValue)
        {
            this.stockNumber = stockNumbers.get(i);
            this.stockName = stockNames.get(i);
            this.stockType = stockTypes.get(i);
            showSymbolAndCompany(this.stockNumber, this.stockName);
            loadQuote(stockNumber, this.stockType);
        }
    }

    /**
     * Forward counterpart of showPreviousStock; this sentinel must match the one indexOfNext
     * returns.
     */
    private void showNextStock()
    {
        int defaultValue = 100;

        int i = indexOfNext();

        if (i != defaultValue)
        {
            this.stockNumber = stockNumbers.get(i);
            this.stockName = stockNames.get(i);
            this.stockType = stockTypes.get(i);
            showSymbolAndCompany(this.stockNumber, this.stockName);
            loadQuote(stockNumber, this.stockType);
        }
    }

    /**
     * Finds the current stockNumber by exact string match and returns the following index,
     * wrapping to 0 after the last entry; for example, with three stocks and the current one at
     * index 2 it returns 0. Returns 100 when the number isn't in the list, including when the list
     * is empty.
     */
    private int indexOfNext()
    {
        int defaultValue = 100;

        int stockCount = stockNumbers.size();

        for (int i = 0; i < stockCount; i++)
        {
            if (stockNumbers.get(i).equals(this.stockNumber))
            {
                if ((i + 1) >= stockCount)
                {
                    return 0;
                }
                else
                {
                    return i + 1;
                }
            }
        }

        return defaultValue;
    }

    /**
     * Mirror of indexOfNext: with three stocks and the current one at index 0 it returns 2,
     * otherwise i - 1, and 100 when not found.
     */
    private int indexOfPrevious()
    {
        int defaultValue = 100;

        int stockCount = stockNumbers.size();

        for (int i = 0; i < stockCount; i++)
        {
            if (stockNumbers.get(i).equals(this.stockNumber))
            {
                if (i == 0)
                {
                    return stockCount - 1;
                }
                else
                {
                    return i - 1;
                }
            }
        }

        return defaultValue;
    }

    /**
     * enableRefresh and disableRefresh change the enabled state and the drawable together, so the
     * button looks pressed while a fetch is running.
     */
    private void enableRefresh()
    {
        refreshButton.setEnabled(true);
        refreshButton.setBackgroundResource(R.drawable.img_refresh_selector);
    }

    private void disableRefresh()
    {
        refreshButton.setEnabled(false);
        refreshButton.setBackgroundResource(R.drawable.img_refresh_down);
    }

    /**
     * Blanks the quote fields before a new fetch or after a failure; the detailed fields are
     * cleared only in full quote mode, just as updateQuoteViews fills them only in that mode.
     */
    private void clearQuoteViews()
    {
        int mode = settings.getQuoteMode();

        TextView priceTextView = findViewById(R.id.tvStockPrice);
        priceTextView.setText("");

        TextView changeTextView = findViewById(R.id.tvStockChange);
        changeTextView.setText("");

        TextView changePercentTextView = findViewById(R.id.tvStockChangePercent);
        changePercentTextView.setText("");


        if (mode == AppConfig.quoteModeFull)
        {
            TextView dateTimeTextView = findViewById(R.id.tvStockDateTime);
            dateTimeTextView.setText("");

            TextView openTextView = findViewById(R.id.tvStockOpen);
            openTextView.setText("");

            TextView volumnTextView = findViewById(R.id.tvStockVolumn);
            volumnTextView.setText("");

            TextView dayRangeTextView = findViewById(R.id.tvStockDayRange);
            dayRangeTextView.setText("");

            TextView weekRangeTextView = findViewById(R.id.tvStockWeekRange);
            weekRangeTextView.setText("");

            TextView peRatioTextView = findViewById(R.id.tvStockPeRatio);
            peRatioTextView.setText("");

            TextView epsTextView = findViewById(R.id.tvStockEps);
            epsTextView.setText("");

            TextView betaTextView = findViewById(R.id.tvStockBeta);
            betaTextView.setText("");

            TextView marketCapTextView = findViewById(R.id.tvStockＭarketCap);
            marketCapTextView.setText("");
        }
    }

    /**
     * Starts a quote fetch for the given number and exchange type, choosing the source from config
     * flags. Each branch shows the progress dialog and disables refresh; StockHandler re-enables
     * them when a fetch thread reports back. An empty number only clears the views.
     */
    private void loadQuote(String number, String type)
    {
        clearQuoteViews();

        if (number.length() > 0)
        {
            if (AppConfig.useGoogleCid)
            {
                showProgress(getStr(R.string.str_read_stock_quote));

                disableRefresh();
                getStr(R.string.str_new_google_get_cid);
            }
            else if (AppConfig.useQuoteUrl)
            {
                String url = AppConfig.quoteUrlHead + number;
                showProgress(getStr(R.string.str_read_stock_quote));

                disableRefresh();
                StockIndicesFetchThread thread = new StockIndicesFetchThread(this.handler, url, AppConfig.quotePrimaryOption, AppConfig.quoteSecondaryOption);
                thread.start();
            }
            else
            {
                // The URL asks for INDEXDJX:.DJI alongside type:number; for example, type LON and
                // number ABC end the URL with &q=INDEXDJX:.DJI,LON:ABC.
                String url = getStr(R.string.str_google_stock_quote_head) + "&q=INDEXDJX:.DJI," + type + ":" + number;
                showProgress(getStr(R.string.str_read_stock_quote));

                disableRefresh();
                this.quoteTask = new StockIndicesFetchThread(this.handler, url, AppConfig.quotePrimaryOption, AppConfig.quoteSecondaryOption);
                this.quoteTask.start();
            }
        }
    }

    /**
     * Fills the quote views from the Bundle sent by the fetch thread. Each key is "1_" plus the
     * name in AppConfig.quoteFieldNames at the field's row and the configured column, and empty
     * values show as "-". Any exception, such as a null value in one of the first four fields
     * where equals is called directly, skips the remaining fields, and the catch still restores
     * refresh and the dialog.
     */
    private void updateQuoteViews(Bundle bundle)
    {
        int column = AppConfig.quoteColumn;

        try
        {
            // Volumn
            String val;
            val = bundle.getString("1_" + AppConfig.quoteFieldNames[AppConfig.volumeRow][column]);
            val = val.equals("") ? "-" : val;
            TextView valueTextView = findViewById(R.id.tvStockVolumn);
            valueTextView.setText(val);

            // 更改
            int myColor;
            val = bundle.getString("1_" + AppConfig.quoteFieldNames[AppConfig.changeRow][column]);

            // The sign of the change picks the colour, which the percent field reuses: on the
            // white theme a leading + is dark green, - is red and anything else black; the dark
            // theme uses green, red and white.
            if (this.theme == AppConfig.themeWhite)
            {
                if (val.equals(""))
                {
                    val = "-";
                    myColor = Color.BLACK;
                }
                else if (val.startsWith("+"))
                {
                    myColor = Color.rgb(0x00, 0x80, 0x00);
                }
                else if (val.startsWith("-"))
                {
                    myColor = Color.RED;
                }
                else
                {
                    myColor = Color.BLACK;
                }
            }
            else
            {
                if (val.equals(""))
                {
                    val = "-";
                    myColor = Color.WHITE;
                }
                else if (val.startsWith("+"))
                {
                    myColor = Color.GREEN;
                }
                else if (val.startsWith("-"))
                {
                    myColor = Color.RED;
                }
                else
                {
                    myColor = Color.WHITE;
                }
            }

            valueTextView = findViewById(R.id.tvStockChange);
            valueTextView.setTextColor(myColor);
            valueTextView.setText(val);

            // Price
            val = bundle.getString("1_" + AppConfig.quoteFieldNames[AppConfig.priceRow][column]);
            val = val.equals("") ? "-" : val;
            valueTextView = findViewById(R.id.tvStockPrice);
            valueTextView.setText(val);

            // 更改% (%)
            valueTextView = findViewById(R.id.tvStockChangePercent);
            valueTextView.setTextColor(myColor);
            val = bundle.getString("1_" + AppConfig.quoteFieldNames[AppConfig.changePercentRow][column]);
            // Only non-empty values get the suffix: "1.25" becomes "1.25%", while "" becomes "-".
            val = (val.equals("")) ? "-" : (val + "%");
            valueTextView.setText(val);

            int mode = settings.getQuoteMode();

            if (mode == AppConfig.quoteModeFull)
            {
                // Opening Price
                val = bundle.getString("1_" + AppConfig.quoteFieldNames[AppConfig.openRow][column]);
                // From here on a null value passes through to setText instead of throwing, and
                // only an empty string becomes "-".
                val = (val != null && val.length() == 0) ? "-" : val;
                valueTextView = findViewById(R.id.tvStockOpen);
                valueTextView.setText(val);

                // Trade Range
                valueTextView = findViewById(R.id.tvStockDayRange);
                String val1 = bundle.getString("1_" + AppConfig.quoteFieldNames[AppConfig.dayRangeFromRow][column]);
                val1 = (val1 != null && val1.length() == 0) ? "-" : val1;
                String val2 = bundle.getString("1_" + AppConfig.quoteFieldNames[AppConfig.dayRangeToRow][column]);
                val2 = (val2 != null && val2.length() == 0) ? "-" : val2;
                // The range shows as from~to, e.g. "10.5~11.2", with "-" for either missing end.
                val = val1 + "~" + val2;
                valueTextView.setText(val);

                // 52W Range
                valueTextView = findViewById(R.id.tvStockWeekRange);
                val1 = bundle.getString("1_" + AppConfig.quoteFieldNames[AppConfig.weekRangeFromRow][column]);
                val1 = (val1 != null && val1.length() == 0) ? "-" : val1;
                val2 = bundle.getString("1_" + AppConfig.quoteFieldNames[AppConfig.weekRangeToRow][column]);
                val2 = (val2 != null && val2.length() == 0) ? "-" : val2;
                val = val1 + "~" + val2;
                valueTextView.setText(val);

                // Date/Time
                valueTextView = findViewById(R.id.tvStockDateTime);
                val = bundle.getString("1_" + AppConfig.quoteFieldNames[AppConfig.dateTimeRow][column]);
                val = (val != null && val.length() == 0) ? "-" : val;
                valueTextView.setText(val);

                // EPS
                valueTextView = findViewById(R.id.tvStockEps);
                val = bundle.getString("1_" + AppConfig.quoteFieldNames[AppConfig.epsRow][column]);
                val = (val != null && val.length() == 0) ? "-" : val;
                valueTextView.setText(val);

                // PE Ratio
                valueTextView = findViewById(R.id.tvStockPeRatio);
                val = bundle.getString("1_" + AppConfig.quoteFieldNames[AppConfig.peRatioRow][column]);
                val = (val != null && val.length() == 0) ? "-" : val;
                valueTextView.setText(val);

                // Beta
                valueTextView = findViewById(R.id.tvStockBeta);
                val = bundle.getString("1_" + AppConfig.quoteFieldNames[AppConfig.betaRow][column]);
                val = (val != null && val.length() == 0) ? "-" : val;
                valueTextView.setText(val);

                // Market Cap
                valueTextView = findViewById(R.id.tvStockＭarketCap);
                val = bundle.getString("1_" + AppConfig.quoteFieldNames[AppConfig.marketCapRow][column]);
                val = (val != null && val.length() == 0) ? "-" : val;
                valueTextView.setText(val);
            }

            enableRefresh();
            hideProgress();
        }
        catch (Exception e)
        {
            // Same restore as the success path, so a failed parse still leaves refresh usable and
            // the dialog closed.
            enableRefresh();
            hideProgress();
        }
    }

    /**
     * The header shows the symbol formatted for the current stockType, so stockType must be
     * updated before this is called, as the navigation methods do.
     */
    private void showSymbolAndCompany(String number, String name)
    {
        String val = StockCodeFormatter.format(number, this.stockType);
        TextView nameTextView = findViewById(R.id.tvStockSymbol);
        nameTextView.setText(val);

        nameTextView = findViewById(R.id.tvStockCompany);

        nameTextView.setText(name);
    }

    /**
     * Builds the quote page URL from the upper-cased symbol with every ".L" removed; one- or
     * two-letter symbols get "/:LN" and longer ones ":LN", so "bp.l" gives "BP/:LN" and "abcd.l"
     * gives "ABCD:LN".
     */
    private void openBloomberg()
    {
        String url = "https://www.bloomberg.com/quote/";

        String tempStockNumber = stockNumber.toUpperCase();
        tempStockNumber = tempStockNumber.replace(".L", "");

        if (tempStockNumber.length() <= 2)
        {
            url += tempStockNumber + "/:LN";
        }
        else
        {
            url += tempStockNumber + ":LN";
        }

        openUrl(url, "Bloomberg");
    }

    /**
     * Cleans the symbol as openBloomberg does, then appends ".-GB" for one- or two-letter symbols
     * and "-GB" otherwise, so "bp.l" gives "BP.-GB". The page opens through a browser-specific URI
     * scheme, and any failure, such as that browser being absent, is silently ignored.
     */
    private void openCnbc()
    {
        String url = "https://www.cnbc.com/quotes/?symbol=";
        String tempStockNumber = stockNumber.toUpperCase();
        tempStockNumber = tempStockNumber.replace(".L", "");

        if (tempStockNumber.length() <= 2)
        {
            url += tempStockNumber + ".-GB";
        }
        else
        {
            url += tempStockNumber + "-GB";
        }

        try
        {
            Uri uri = Uri.parse("googlechrome://navigate?url=" + url);
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
        catch (Exception e)
        {

        }
    }

    private void openYahooChart()
    {
        String url = AppConfig.yahooChartUrl + stockNumber;
        openUrl(url, "Yahoo");
    }

    private void openYahooFinance()
    {
        // The symbol appears both in the path and as the p parameter.
        String url = AppConfig.yahooQuoteUrl + stockNumber + "?p=" + stockNumber + "&.tsrc=fin-srch-v1";
        openUrl(url, "Yahoo");
    }

    /**
     * Opens the in-app chart for the current stock, always as page "0" whatever pageValue holds.
     */
    public void openCombineChart()
    {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("stockNumber", this.stockNumber);
        bundle.putString("stockName", this.stockName);
        bundle.putString("stockType", this.stockType);

        bundle.putString("page", "0");

        intent.putExtras(bundle);
        intent.setClass(this, CombineChartActivity.class);
        startActivity(intent);
    }

    /**
     * Pop-up of chart sources shown from the mode button when quote URLs are in use; each item
     * runs one of the open methods above, and every click reports itself as handled.
     */
    private void showChartMenu(View v)
    {
        PopupMenu popup = new PopupMenu(this, v);
        popup.getMenuInflater().inflate(R.menu.menu_stock_chart, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            public boolean onMenuItemClick(MenuItem item)
            {
                switch (item.getItemId())
                {
                    case R.id.menu_bloomberg_finance:
                        openBloomberg();
                        break;
                    case R.id.menu_cnbc_finance:
                        openCnbc();
                        break;
                    case R.id.menu_yahoo_finance:
                        openYahooFinance();
                        break;
                    case R.id.menu_yahoo_chart:
                        openYahooChart();
                        break;
                    case R.id.menu_app_chart:
                        openCombineChart();
                        break;
                }

                return true;
            }
        });
        popup.show();
    }

    /**
     * Bound to the main looper so that results posted from the fetch thread run on the UI thread,
     * where views may be changed.
     */
    public class StockHandler extends Handler
    {
        public StockHandler()
        {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg)
        {
            // Code 1 carries quote data, which is applied only when quote URLs are in use; codes
            // 3, 5 and 14 only restore the controls, and code 8 also blanks the quote. Other codes
            // are ignored and leave the controls as they are.
            switch (msg.what)
            {
                case 1:
                    // Quote data arrived
                    Bundle bundle = msg.getData();

                    if (AppConfig.useQuoteUrl)
                    {
                        updateQuoteViews(bundle);
                    }
                    break;
                case 3:
                case 5:
                case 14:
                    enableRefresh();
                    hideProgress();
                    break;
                case 8:
                    clearQuoteViews();
                    enableRefresh();
                    hideProgress();
                    break;
            }
        }
    }

    /**
     * Wires the buttons to this activity's onClick; it must run after setContentView so that the
     * views exist.
     */
    private void bindViews()
    {
        TextView titleTextView = findViewById(R.id.tvStockTitle);

        TextView timeTextView = findViewById(R.id.tvTime);

        switchModeButton = findViewById(R.id.btnSwitchMode);
        switchModeButton.setOnClickListener(this);

        refreshButton = findViewById(R.id.btnGetStockInfo);
        refreshButton.setOnClickListener(this);

        newsButton = findViewById(R.id.btnNews);
        newsButton.setOnClickListener(this);

        lastStockButton = findViewById(R.id.btnLastStock);
        lastStockButton.setOnClickListener(this);

        nextStockButton = findViewById(R.id.btnNextStock);
        nextStockButton.setOnClickListener(this);
    }

    /**
     * Opens a page either in WebViewActivity, with ads and its button bar off and JavaScript on,
     * or through an ACTION_VIEW intent, depending on AppConfig.useInAppBrowser; title is passed as
     * the company extra.
     */
    private void openUrl(String httpUrl, String title)
    {
        if (AppConfig.useInAppBrowser)
        {
            Bundle bundle = new Bundle();
            bundle.putString("url", httpUrl);
            bundle.putString("company", title);
            bundle.putBoolean("enableAdmob", false);
            bundle.putBoolean("isJavaScript", true);
            bundle.putBoolean("buttonLayoutVisibility", false);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            intent.setClass(this, WebViewActivity.class);
            startActivity(intent);
        }
        else
        {
            try
            {
                // Opens the URL in the default browser; failures such as no browser are swallowed.
                Intent selectorIntent = new Intent(Intent.ACTION_VIEW);
                selectorIntent.setData(Uri.parse(httpUrl));
                startActivity(selectorIntent);
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Reuses an open dialog by changing its message, so repeated fetches don't stack dialogs.
     */
    private void showProgress(String msg)
    {
        if (this.progressDialog == null)
        {
            this.progressDialog = ProgressDialog.show(SingleStockActivity.this, null, msg);
        }
        else
        {
            this.progressDialog.setMessage(msg);
        }
    }

    /**
     * The field is cleared after dismissing so that the next showProgress builds a fresh dialog.
     */
    private void hideProgress()
    {
        if (this.progressDialog != null && this.progressDialog.isShowing())
        {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    public String getStr(int resId)
    {
        return getString(resId);
    }

    private void loadStockList(String page)
    {
        SettingsStore store = new SettingsStore(SingleStockActivity.this);
        int stockCount = store.countStocks(this.pageValue);

        this.stockTypes = new ArrayList<String>();
        this.stockNumbers = new ArrayList<String>();
        this.stockNames = new ArrayList<String>();
        String[] items;

        if (stockCount > 0)
        {
            items = store.loadStocks(this.pageValue).split("@@");
            for (String part : items)
            {
                String[] subParts = part.split(";");
                String type = subParts[0];
                String number = subParts[1];
                String name = subParts[2];

                stockTypes.add(type);
                stockNumbers.add(number);
                stockNames.add(name);
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        // When quote URLs are in use, this button opens the chart menu; otherwise it toggles
        // between full and brief quote mode, saves the mode, and refetches so that the shown
        // fields match it.
        if (v.getId() == R.id.btnSwitchMode)
        {
            //Switch stock quote mode
            if (AppConfig.useQuoteUrl)
            {
                showChartMenu(v);
            }
            else
            {
                int mode = settings.getQuoteMode();

                if (mode == AppConfig.quoteModeFull)
                {
                    mode = AppConfig.quoteModeBrief;
                }
                else
                {
                    mode = AppConfig.quoteModeFull;
                }

                settings.setQuoteMode(mode);
                loadQuote(this.stockNumber, this.stockType);
            }
        }
        else if (v.getId() == R.id.btnGetStockInfo)
        {
            loadQuote(this.stockNumber, this.stockType);
        }
        else if (v.getId() == R.id.btnNextStock)
        {
            showNextStock();
        }
        else if (v.getId() == R.id.btnLastStock)
        {
            showPreviousStock();
        }
        else if (v.getId() == R.id.btnNews)
        {
            // News needs the bare symbol: text from the first "~" on is dropped unless "~" is the
            // first character, and "/" becomes ".", so "ABC/B~2" gives "ABC.B".
            String number = this.stockNumber;
            int startIndex = number.indexOf("~");

            if (startIndex > 0)
            {
                number = number.substring(0, startIndex);
            }

            number = number.replace("/", ".");

            if (AppConfig.useInAppNews)
            {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("stockNumber", number);
                bundle.putString("stockName", this.stockName);
                bundle.putString("stockType", this.stockType);
                bundle.putInt("from", 0);
                intent.putExtras(bundle);
                intent.setClass(this, StockNewsActivity.class);
                startActivity(intent);
            }
            else
            {
                // External news search keyed as type:number, e.g. LON:ABC.B.
                String url = "https://www.google.com/finance/company_news?q=" + this.stockType + ":" + number;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // Reports RESULT_OK to the launching activity when the user goes back.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    /**
     * Order matters here: settings load before the theme picks the layout, views are bound after
     * setContentView, and the handler and stock list exist before the first loadQuote and any
     * navigation. The extras must carry a stockNumber, which is trimmed before it is matched
     * against the saved list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.settings = new SettingsStore(this);
        this.settings.loadSettings();
        this.theme = this.settings.getTheme();

        if (this.theme == AppConfig.themeWhite)
        {
            setContentView(R.layout.activity_single_stock);
        }
        else
        {
            setContentView(R.layout.activity_single_stock_black);
        }

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        bindViews();

        this.stockNumber = bundle.getString("stockNumber");
        this.stockNumber = this.stockNumber.trim();

        this.stockName = bundle.getString("stockName");
        this.stockType = bundle.getString("stockType");

        this.pageValue = bundle.getString("page");
        this.handler = new StockHandler();
        loadStockList(this.pageValue);
        showSymbolAndCompany(this.stockNumber, this.stockName);
        loadQuote(this.stockNumber, this.stockType);

        if (this.adsEnabled)
        {
            this.adManager = new AdManager(this);
            this.adManager.load();
        }
    }

    @Override
    public void onDestroy()
    {
        if (this.adsEnabled)
        {
            this.adManager.destroy();
        }

        super.onDestroy();
        // Dismisses any dialog still showing when the activity goes away, such as one left by a
        // fetch that hasn't reported back.
        hideProgress();
    }

    @Override
    public void onPause()
    {
        if (this.adsEnabled)
        {
            this.adManager.pause();
        }

        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (this.adsEnabled)
        {
            this.adManager.resume();
        }
    }
}
