/*
 * Shows a stock portfolio kept as one delimited string, fetches live quotes for its holdings and
 * works out the profit on each holding and overall. loadFromStore reads the stored records into
 * parallel arrays and a list of row maps that is bound to a PortfolioAdapter. refreshView reloads
 * them and starts a background fetch thread, whose messages come back through QuoteHandler on the
 * main thread to fill or blank the rows. Numbers are written in the format of the user's chosen
 * locale, and the store keeps a locale tag so saved prices can be converted when that choice
 * changes. Adding goes through a search screen, while editing and deleting rewrite the whole
 * stored string and then refresh.
 */
package com.lorrilix.yourstock.portfolios;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;

import c.SearchResultContract;
import com.lorrilix.yourlondonstock.R;
import e.BaseActivity;
import ads.AdManager;
import r1.QuoteFetchThread;
import u1.PortfolioAdapter;
import u1.PortfolioStore;
import util.AppConfig;
import util.SettingsStore;
import util.StockCodeFormatter;
import com.lorrilix.yourstock.internationalindices.StockIndicesFetchThread;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Each stored record has the form market;code;name;buyPrice;currentPrice;quantity, and records are
 * joined with "@@", for example "MKT;ABC;Name;1,234.5;;10@@" under en-GB. deleteSelected, saveAll
 * and saveEdit write currentPrice empty, while normalizeStoredData writes it as a number or "0".
 */
public class StockPortfoliosActivity extends BaseActivity
        implements OnClickListener {
    private Button getInfoButton;
    private Button addButton;
    private Button deleteButton;

    private ListView listView;

    /**
     * Only the thread from the last branch of fetchQuotes is kept here; the other branches hold
     * their threads in locals.
     */
    private StockIndicesFetchThread googleQuoteThread;
    private Handler handler;

    private ProgressDialog progressDialog;

    private PopupWindow editPopup;

    /**
     * Row maps shown by the adapter. loadFromStore clears and refills this same list object, so
     * the adapter created in loadPortfolios keeps seeing it; reassigning the field after that
     * would leave the adapter on a stale list.
     */
    private List<Map<String, Object>> stocks;
    private PortfolioAdapter adapter;

    private int theme;
    private SettingsStore settings;
    private PortfolioStore portfolioStore;
    private boolean adsEnabled = AppConfig.ADMOB_ENABLED;
    private AdManager adManager;

    /**
     * Locale tag in "lang-COUNTRY" form, such as "en-GB"; onCreate and applyQuotes split it on "-"
     * and read both parts.
     */
    private String locale;
    /**
     * Current-locale formatter with at most two fraction digits, used to write every stored number
     * and to parse typed prices and quote prices.
     */
    private NumberFormat numberFormat;

    /**
     * Parallel arrays indexed by row position and filled by loadFromStore; index i in each
     * describes the same holding as stocks.get(i). Their capacity is maxStocks.
     */
    private String[] stockMarkets = new String[AppConfig.maxStocks];
    private String[] stockCodes = new String[AppConfig.maxStocks];
    private String[] stockNamesById = new String[AppConfig.maxStocks];
    private float[] buyPrices = new float[AppConfig.maxStocks];
    private float[] sellPrices = new float[AppConfig.maxStocks];
    private int[] quantities = new int[AppConfig.maxStocks];
    /**
     * Row tapped last; saveEdit puts the typed values into the record at this index.
     */
    private int selectedPosition;

    /**
     * Keys of the rows ticked in the delete dialog, each the row index followed by its code, such
     * as "0ABC" for row 0 with code ABC.
     */
    private ArrayList<CharSequence> selectedForDelete = new ArrayList<>();
    protected CharSequence[] stockNames;

    private TextView allProfitView;
    private TextView allProfitChangeView;
    private TextView totalCostView;
    private TextView totalCurrentValueView;

    /**
     * Registered in a field initializer, so registration happens while the activity is constructed
     * and before it starts, as the Activity Result API requires.
     */
    ActivityResultLauncher<Intent> searchLauncher = registerForActivityResult(
            new SearchResultContract(),
            result -> onSearchResult(result));

    /**
     * Any other result, such as a cancelled search, leaves the list as it is.
     */
    private void onSearchResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            refreshView();
        }
    }

    /**
     * Rebuilds the stored string from the arrays, leaving out each row whose key was ticked, then
     * refreshes so the list and quotes match the shorter data. Example: with rows ABC and DEF and
     * only "1DEF" ticked, the saved data holds just the ABC record. The locale tag is saved as
     * well because the buy prices are written with numberFormat.
     */
    private void deleteSelected() {
        int count = stocks.size();
        String data = "";
        for (int i = 0; i < count; i++) {
            // Built the same way as the key in showDeleteDialog's listener, so a ticked row
            // matches here.
            String selectionKey = i + stockCodes[i];
            if (!selectedForDelete.contains(selectionKey)) {
                String line = stockMarkets[i] + ";" + stockCodes[i] + ";" + stockNamesById[i] + ";" + numberFormat.format(buyPrices[i]) + ";" + ";" + quantities[i] + "@@";
                data = data + line;
            }
        }
        portfolioStore.saveRaw(data);
        portfolioStore.saveLocaleTag(locale);
        refreshView();
    }

    /**
     * Writes the arrays back for every row in stocks, in the current locale and with an empty
     * current price. It takes its count from stocks.size(), so it has to run while the list is
     * still filled.
     */
    private void saveAll() {
        int count = stocks.size();
        String data = "";
        for (int i = 0; i < count; i++) {
            String line = stockMarkets[i] + ";" + stockCodes[i] + ";" + stockNamesById[i] + ";" + numberFormat.format(buyPrices[i]) + ";" + ";" + quantities[i] + "@@";
            data = data + line;
        }
        portfolioStore.saveRaw(data);
        portfolioStore.saveLocaleTag(locale);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnGetStockPortfoliosInfo) {
            refreshView();
        } else if (v.getId() == R.id.btnAddStockPortfolios) {
            // Add is refused with a toast once the store holds maxStocks or more records, matching
            // the capacity of the parallel arrays.
            if (portfolioStore.count() >= AppConfig.maxStocks) {
                Toast.makeText(getApplicationContext(), getString(R.string.str_the_max_item) + " " + AppConfig.maxStocks, Toast.LENGTH_SHORT).show();
            } else {
                openSearch();
            }
        } else if (v.getId() == R.id.btnDeleteStockPortfolios) {
            onDeleteClicked();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settings = new SettingsStore(this);
        // The theme picks one of two layouts here and also steers dialog layouts and summary
        // colours later.
        theme = settings.getTheme();
        if (theme == AppConfig.themeWhite) {
            setContentView(R.layout.activity_stock_portfolios);
        } else {
            setContentView(R.layout.activity_stock_portfolios_black);
        }
        // The locale must be read before the formatter below is built and before
        // normalizeStoredData compares it with the stored tag.
        locale = settings.getLocale();
        allProfitView = this.findViewById(R.id.tvAllProfit);
        allProfitChangeView = this.findViewById(R.id.tvAllProfitChange);
        totalCostView = this.findViewById(R.id.tvTotalCost);
        totalCurrentValueView = this.findViewById(R.id.tvTotalCurrentValue);
        // localeParts[1] is read, so a tag without "-" throws here.
        String[] localeParts = locale.split("-");
        Locale choiceLocale = new Locale(localeParts[0], localeParts[1]);
        numberFormat = NumberFormat.getNumberInstance(choiceLocale);
        // For example, 1.006 formats as "1.01" under en-GB, and 12.3 stays "12.3" because no
        // minimum is set.
        numberFormat.setMaximumFractionDigits(2);
        listView = this.findViewById(R.id.stockPortfoliosList);

        // The handler must exist before refreshView below starts a fetch thread that posts to it.
        handler = new QuoteHandler();
        portfolioStore = new PortfolioStore(this);
        // Runs before loadPortfolios so the stored numbers are already in the current locale's
        // format when they are read.
        normalizeStoredData();
        // Creates the stocks list and the adapter that refreshView, applyQuotes and resetQuoteRows
        // reuse, so it must come before refreshView.
        loadPortfolios();

        getInfoButton = this.findViewById(R.id.btnGetStockPortfoliosInfo);
        getInfoButton.setOnClickListener(this);
        addButton = this.findViewById(R.id.btnAddStockPortfolios);
        addButton.setOnClickListener(this);
        deleteButton = this.findViewById(R.id.btnDeleteStockPortfolios);
        deleteButton.setOnClickListener(this);
        setItemClickListener();

        updateCount();
        // Loads the arrays from the store and starts the first quote fetch.
        refreshView();

        // The ad manager exists only when ads are enabled, and onPause, onResume and onDestroy
        // check the same flag before using it.
        if (adsEnabled) {
            adManager = new AdManager(this);
            adManager.load();
        }
    }

    @Override
    public void onDestroy() {
        if (adsEnabled) {
            adManager.destroy();
        }
        super.onDestroy();

        // Must run before stocks.clear, because saveAll takes its row count from stocks.size().
        saveAll();

        stocks.clear();
        portfolioStore = null;
    }

    @Override
    public void onPause() {
        // Ads are paused before the activity's own pause step and resumed after its resume step.
        if (adsEnabled) {
            adManager.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adsEnabled) {
            adManager.resume();
        }
    }

    public String getStringRes(int resId) {
        return getString(resId);
    }

    /**
     * Bound to the main looper, so handleMessage runs on the UI thread and may update views and
     * dialogs for messages posted from the fetch threads. The message codes are grouped by how
     * they are handled.
     */
    public class QuoteHandler extends Handler {
        public QuoteHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle;

            switch (msg.what) {
                // Codes 1 and 102 carry a bundle of quotes to apply.
                case 1:
                case 102:
                    bundle = msg.getData();
                    dismissProgress();
                    applyQuotes(bundle);
                    break;

                // These codes are handled as a failed fetch: progress is closed and every row is
                // blanked.
                case 3:
                case 5:
                case 8:
                case 101:
                case 103:
                    dismissProgress();
                    resetQuoteRows();
                    break;

                // Code 100 carries a list of cids; a second fetch is started for them, and the
                // progress dialog stays open until that fetch reports back.
                case 100:
                    bundle = msg.getData();
                    fetchQuotesByCids(bundle);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Fetch quotes
     */
    private void fetchQuotes(String codes, int codeNumber) {
        // Empty codes start no fetch and show no progress; refreshView only calls this when the
        // store holds records.
        if (codes.length() > 0) {
            // One source is used per call, picked by configuration flags in this order: cid lookup
            // through QuoteFetchThread, which is also given the stock count, then the stock list
            // URL, then the quote head URL.
            if (AppConfig.useGoogleCid) {
                String url = getStringRes(R.string.str_new_google_get_cid) + codes + "&output=json";
                // Each branch opens the non-cancelable progress dialog, which the handler closes
                // when the thread reports back.
                showProgress(getStringRes(R.string.str_us_stock_info), getStringRes(R.string.str_read_stock_quote));
                QuoteFetchThread fetchThread = new QuoteFetchThread(handler, url, codeNumber, true);
                fetchThread.start();
            } else if (AppConfig.useQuoteUrl) {
                String url = AppConfig.stockListUrl + codes;
                showProgress(getStringRes(R.string.str_us_stock_info), getStringRes(R.string.str_read_stock_quote));
                StockIndicesFetchThread loader = new StockIndicesFetchThread(handler, url, AppConfig.quotePrimaryOption, AppConfig.quoteSecondaryOption);
                loader.start();
            } else {
                String url = getStringRes(R.string.str_google_stock_quote_head) + "&q=" + codes;
                showProgress(getStringRes(R.string.str_us_stock_info), getStringRes(R.string.str_read_stock_quote));
                googleQuoteThread = new StockIndicesFetchThread(handler, url, AppConfig.quotePrimaryOption, AppConfig.quoteSecondaryOption);
                googleQuoteThread.start();
            }
        }
    }

    /**
     * Handle list item tap to edit quantity and price
     */
    private void setItemClickListener() {
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                // Taps on positions past the stored record count are ignored; positions below it
                // index the parallel arrays.
                if (position >= portfolioStore.count()) {
                    return;
                }
                // Kept in a field because saveEdit runs later, from the popup's OK button.
                selectedPosition = position;
                showEditDialog(stockCodes[position], stockNamesById[position], stockMarkets[position], buyPrices[position], quantities[position]);
            }
        });
    }

    /**
     * Load saved portfolios
     */
    private void loadPortfolios() {
        // stocks is created only here; later refreshes reuse this list.
        stocks = new ArrayList<>();
        String raw = portfolioStore.loadRaw();
        // split drops trailing empty strings, so the final "@@" adds no empty record, but an empty
        // string still splits into one empty element, hence the length check below.
        String[] stockData = raw.split("@@");
        int count = stockData.length;

        if (raw.length() <= 0) {
            count = 0;
        }

        for (int i = 0; i < count; i++) {
            if (i >= AppConfig.maxStocks) {
                break;
            }

            Map<String, Object> map = new HashMap<>();
            String[] stockItem = stockData[i].split(";");
            String stockType = stockItem[0];
            String stockCode = stockItem[1];
            String stockName = stockItem[2];
            String buyPrice = stockItem[3];
            String currentPrice = stockItem[4];
            String quantity = stockItem[5];
            String stockNumber = StockCodeFormatter.format(stockCode, stockType);

            // Rows start with blank price and profit columns until quotes arrive.
            map.put("tvStockName", stockName);
            map.put("tvStockType", stockType);
            map.put("tvStockNumber", stockNumber);
            map.put("tvStockPrice", "");
            map.put("tvStockChange", "");
            map.put("tvTotalBuyValue", "");
            map.put("tvTotalCurrentValue", "");
            map.put("tvTotalProfit", "");
            map.put("tvProfitChange", "");
            stocks.add(map);
        }

        // The keys in the first array map one to one onto the view ids in the second; tvStockPrice
        // is shown in tvStrikePrice and tvStockChange in tvChange. Only tvBuyQty1 is later filled,
        // by applyQuotes and resetQuoteRows.
        adapter = new PortfolioAdapter(this, stocks,
                R.layout.stock_portfolios_list_item,
                new String[]{"tvStockNumber", "tvStockName", "tvStockPrice", "tvStockChange", "tvTotalBuyValue",
                        "tvTotalCurrentValue", "tvTotalProfit", "tvProfitChange",
                        "tvBuyQty1", "tvBuyQty2"},
                new int[]{R.id.tvStockNumber, R.id.tvStockName, R.id.tvStrikePrice,
                        R.id.tvChange, R.id.tvTotalBuyValue, R.id.tvTotalCurrentValue, R.id.tvTotalProfit, R.id.tvProfitChange,
                        R.id.tvBuyQty1, R.id.tvBuyQty2}, theme);

        listView.setAdapter(adapter);
    }

    /**
     * Reset rows when quote update fails
     */
    private void resetQuoteRows() {
        // Keeps each row's name, code and cost while replacing the quote columns with "-" and the
        // "e" marker; it is used for failed fetches and for errors inside applyQuotes.
        int count = stocks.size();

        for (int i = 0; i < count; i++) {
            Map<String, Object> map = stocks.get(i);
            // As in applyQuotes, the cost in pence is divided by 100.
            float originalCost = buyPrices[i] * quantities[i] / 100f;

            String stockNumber = StockCodeFormatter.format(stockCodes[i], stockMarkets[i]);
            map.put("tvStockName", stockNamesById[i]);
            map.put("tvStockType", stockMarkets[i]);
            map.put("tvStockNumber", stockNumber);
            map.put("tvStockPrice", "-");
            map.put("tvStockChange", "e");
            map.put("tvTotalBuyValue", numberFormat.format(originalCost));
            map.put("tvTotalCurrentValue", "-");
            map.put("tvProfitChange", "e");
            map.put("tvTotalProfit", "-");
            // The quantity uses the locale's grouping, so 1500 shows as "1,500" under en-GB.
            map.put("tvBuyQty1", numberFormat.format(quantities[i]));
        }
        // One notify after the loop redraws all rows together.
        adapter.notifyDataSetChanged();
    }


    /**
     * Update saved item count
     */
    private void updateCount() {
        // Does nothing while stocks is still null. Three rows show "3/" followed by maxStocks.
        if (stocks != null) {
            TextView countView = findViewById(R.id.tvCount);
            int count = stocks.size();
            countView.setText(count + "/" + AppConfig.maxStocks);
        }
    }

    /**
     * Show quantity/price edit dialog
     */
    private void showEditDialog(String stockCode, String stockName, String stockType, float stockPrice, int quantity) {
        // Checks isShowing rather than null because Cancel dismisses without clearing the field; a
        // dismissed popup is simply replaced by a new one.
        if (editPopup != null && editPopup.isShowing()) {
            return;
        }

        View promptsView;
        if (theme == AppConfig.themeWhite) {
            promptsView = getLayoutInflater().inflate(R.layout.stock_portfolios_edit_dialog, null);
        } else {
            promptsView = getLayoutInflater().inflate(R.layout.stock_portfolios_edit_dialog_black, null);
        }

        final EditText editTextQty = promptsView.findViewById(R.id.dialogEditTextQty);
        final EditText editTextPrice = promptsView.findViewById(R.id.dialogEditTextPrice);
        TextView tvTitle = promptsView.findViewById(R.id.tvTitle);
        Button btnOk = promptsView.findViewById(R.id.btnOK);
        Button btnCancel = promptsView.findViewById(R.id.btnCancel);

        // The fields start with the current quantity and the buy price in the current locale, the
        // same format parsePrice expects back.
        editTextQty.setText(String.valueOf(quantity));
        editTextPrice.setText(numberFormat.format(stockPrice));
        int tableSize = AppConfig.exchangeTable.length;
        if (stockCode.startsWith("^")) {
            stockCode = stockCode.substring(1, stockCode.length());
        }
        boolean isUsStock = false;
        for (int j = 0; j < tableSize; j++) {
            if (AppConfig.exchangeTable[j][0] == stockType) {
                isUsStock = true;
                break;
            }
        }
        if (!isUsStock) {
            int idx = stockCode.lastIndexOf(".");
            if (idx > 0) {
                stockCode = stockCode.substring(0, idx);
            }
        }

        // The popup title is the holding's name.
        tvTitle.setText(stockName);
        btnOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed text is validated first. On success the store is rewritten and only
                // then is the popup dismissed and cleared. On failure it stays open while a toast
                // explains the problem.
                String qty = editTextQty.getText().toString().trim();
                String price = editTextPrice.getText().toString().trim();
                if (validateInput(qty, price)) {
                    saveEdit(qty, price);
                    editPopup.dismiss();
                    editPopup = null;
                }
            }
        });
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editPopup.dismiss();
            }
        });

        // On API level 24 only, the popup fills the window; every other level wraps its content.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
            editPopup = new PopupWindow(promptsView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, false);
        } else {
            editPopup = new PopupWindow(promptsView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, false);
        }

        // Shown first, then made focusable and updated, so the change applies to the visible popup
        // and its text fields can take keyboard input.
        editPopup.showAtLocation(promptsView, Gravity.CENTER, 0, 0);
        editPopup.setFocusable(true);
        editPopup.update();
    }

    /**
     * 显示进度
     */
    private void showProgress(String title, String msg) {
        // One dialog at a time: a call while one is already open only replaces its message.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this, ProgressDialog.THEME_TRADITIONAL);
            progressDialog.setMessage(msg);
            // Not cancelable, so it stays until dismissProgress runs from the handler or from
            // applyQuotes.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        } else {
            progressDialog.setMessage(msg);
        }
    }

    /**
     * Normalize saved numbers to current locale format
     */
    private void normalizeStoredData() {
        // Converts stored number text only when the saved locale tag differs from the current one;
        // matching tags return at once.
        String storedLocale = portfolioStore.loadLocaleTag();
        if (locale.equals(storedLocale)) {
            return;
        }

        try {
            int sourceCount = portfolioStore.count();
            // With no stored records nothing is rewritten and the old tag is left in place.
            if (sourceCount <= 0) {
                return;
            }

            // The stored tag must have the form "lang-COUNTRY". A tag without "-" throws, which
            // falls into the catch: the data is kept as it is and the current locale is stamped.
            String[] localeParts = storedLocale.split("-");
            NumberFormat sourceFormat = NumberFormat.getNumberInstance(new Locale(localeParts[0], localeParts[1]));
            String raw = portfolioStore.loadRaw();
            String[] stockData = raw.split("@@");
            int count = stockData.length;
            String data = "";

            for (int i = 0; i < count; i++) {
                if (AppConfig.maxStocks <= 0) {
                    break;
                }

                try {
                    String[] stockItem = stockData[i].split(";");
                    String stockType = stockItem[0];
                    String stockCode = stockItem[1];
                    String stockName = stockItem[2];
                    String buyPrice = stockItem[3];
                    String currentPrice = stockItem[4];
                    String quantity = stockItem[5];

                    // Example: a buy price stored under de-DE as "1.234,5" parses to 1234.5 and is
                    // rewritten as "1,234.5" for en-GB. An empty buy or current price becomes "0".
                    String sourceBuyPrice = "0";
                    if (buyPrice.length() > 0) {
                        float numValue = sourceFormat.parse(buyPrice).floatValue();
                        sourceBuyPrice = numberFormat.format(numValue);
                    }

                    String sourceCurrentPrice = "0";
                    if (currentPrice.length() > 0) {
                        float numValue = sourceFormat.parse(currentPrice).floatValue();
                        sourceCurrentPrice = numberFormat.format(numValue);
                    }
                    // The quantity is copied unchanged, since it is not written with a locale
                    // format.
                    String line = stockType + ";" + stockCode + ";" + stockName + ";" + sourceBuyPrice + ";" + sourceCurrentPrice + ";" + quantity + "@@";
                    data = data + line;
                } catch (Exception e) {
                    // A record that does not parse is skipped; the others are still converted.
                }
            }
            // The converted data and the new tag are saved together, so the conversion is not
            // repeated on the next launch.
            portfolioStore.saveRaw(data);
            portfolioStore.saveLocaleTag(locale);
        } catch (Exception e) {
            portfolioStore.saveLocaleTag(locale);
        }
    }

    /**
     * Save edited quantity and price
     */
    private void saveEdit(String qty, String price) {
        // Rewrites every record, putting the typed quantity and price text into the row at
        // selectedPosition and taking the other rows' values from the arrays. The price text is
        // stored as typed, after parsePrice has accepted it in the current locale. Example:
        // editing a row to quantity "25" and price "3.50" writes "...;3.50;;25@@" for it.
        int count = stocks.size();
        String data = "";

        for (int i = 0; i < count; i++) {
            String stockType = stockMarkets[i];
            String stockCode = stockCodes[i];
            String stockName = stockNamesById[i];

            String newBuyPrice = numberFormat.format(buyPrices[i]);
            String newQuantity = String.valueOf(quantities[i]);
            if (i == selectedPosition) {
                newBuyPrice = price;
                newQuantity = qty;
            }

            String line = stockType + ";" + stockCode + ";" + stockName + ";" + newBuyPrice + ";" + ";" + newQuantity + "@@";
            data = data + line;
        }
        portfolioStore.saveRaw(data);
        portfolioStore.saveLocaleTag(locale);
        // The refresh reloads the arrays from the rewritten store and fetches quotes again.
        refreshView();
    }

    private void refreshView() {
        // The stored count, not stocks.size(), decides whether to fetch, because loadFromStore
        // below rebuilds the list from the store.
        int storedCount = portfolioStore.count();
        // The summary totals are blanked first; applyQuotes writes them again only when quotes
        // arrive.
        allProfitView.setText("");
        allProfitChangeView.setText("");
        totalCostView.setText("");
        totalCurrentValueView.setText("");
        // With an empty store the list is emptied in place and no fetch is started.
        if (storedCount <= 0) {
            stocks.clear();
            adapter.notifyDataSetChanged();
        } else {
            loadFromStore();
            String codes = "";
            for (int i = 0; i < storedCount; i++) {
                if (i >= AppConfig.maxStocks) {
                    break;
                }

                String stockCode = stockCodes[i];
                String stockType = stockMarkets[i];
                // Example: codes ABC and DEF in market MKT give "ABC,DEF" when useQuoteUrl is set
                // and "MKT:ABC,MKT:DEF" otherwise; no comma follows the last code.
                if (AppConfig.useQuoteUrl) {
                    codes += stockCode;
                    if (i < storedCount - 1) {
                        codes += ",";
                    }
                } else {
                    codes += stockType + ":" + stockCode;
                    if (i < storedCount - 1) {
                        codes += ",";
                    }
                }
            }
            fetchQuotes(codes, storedCount);
        }

        // The count label is refreshed in both branches.
        updateCount();
    }

    private void openSearch() {
        Intent intent = new Intent();
        intent.setClass(this, StockPortfoliosSearchActivity.class);
        // The launcher's callback, onSearchResult, refreshes the list after a successful search.
        searchLauncher.launch(intent);
    }

    /**
     * Fills each row from the quote bundle and keeps running totals of profit and cost over the
     * rows that have a price, with values divided by 100 as in resetQuoteRows. Example: buy price
     * 250, quantity 400 and quote 262.5 give cost 1000, current value 1050, profit "+50.00" and
     * change "+5.00%".
     */
    private void applyQuotes(Bundle bundle) {
        // Column of quoteFieldNames that names the bundle keys for the active quote source.
        int column = AppConfig.quoteColumn;
        int count = stocks.size();
        String[] localeParts = locale.split("-");
        Locale choiceLocale = new Locale(localeParts[0], localeParts[1]);
        // Unlike numberFormat, this formatter always shows two fraction digits, so money columns
        // read like "1,000.00".
        NumberFormat localeFormat = NumberFormat.getNumberInstance(choiceLocale);
        localeFormat.setMaximumFractionDigits(2);
        localeFormat.setMinimumFractionDigits(2);
        float allProfit = 0f;
        float costSum = 0f;

        for (int i = 0; i < count; i++) {
            try {
                // Matching is by code alone, so quotes may come back in any order.
                int quoteIndex = findStockIndex(bundle, stockCodes[i], stockMarkets[i]);
                Map<String, Object> map = stocks.get(i);

                String stockNumber = StockCodeFormatter.format(stockCodes[i], stockMarkets[i]);
                map.put("tvStockName", stockNamesById[i]);
                map.put("tvStockType", stockMarkets[i]);
                map.put("tvStockNumber", stockNumber);

                // 100 is what findStockIndex returns when no bundle row has this code; such a row
                // shows only its cost and is left out of the totals.
                if (quoteIndex == 100) {
                    float originalCost = buyPrices[i] * quantities[i] / 100f;
                    map.put("tvStockPrice", "-");
                    map.put("tvStockChange", "e");
                    map.put("tvTotalBuyValue", localeFormat.format(originalCost));
                    map.put("tvTotalCurrentValue", "-");
                    map.put("tvProfitChange", "e");
                    map.put("tvTotalProfit", "-");
                    map.put("tvBuyQty1", numberFormat.format(quantities[i]));
                } else {
                    String keyPrefix = quoteIndex + "_";
                    // Bundle keys are the row index, "_" and a field name, such as "0_" followed
                    // by the price field name.
                    String quoteValue = bundle.getString(keyPrefix + AppConfig.quoteFieldNames[AppConfig.priceRow][column]);
                    // A missing key makes getString return null and this call throw, which the
                    // catch below treats as a failed update.
                    if (quoteValue.equals("")) {
                        float originalCost = buyPrices[i] * quantities[i] / 100f;
                        map.put("tvStockPrice", "-");
                        map.put("tvStockChange", "e");
                        map.put("tvTotalBuyValue", localeFormat.format(originalCost));
                        map.put("tvTotalCurrentValue", "-");
                        map.put("tvProfitChange", "e");
                        map.put("tvTotalProfit", "-");
                        map.put("tvBuyQty1", numberFormat.format(quantities[i]));
                        adapter.notifyDataSetChanged();
                        // Skips the summary update for this row, so the totals stay as they were.
                        continue;
                    }

                    // The quote text is parsed with the current locale's formatter; text it cannot
                    // parse throws into the catch below.
                    float currentPrice = numberFormat.parse(quoteValue).floatValue();
                    map.put("tvStockPrice", bundle.getString(keyPrefix + AppConfig.quoteFieldNames[AppConfig.priceRow][column]));
                    String changeValue = bundle.getString(keyPrefix + AppConfig.quoteFieldNames[AppConfig.changeRow][column]);
                    // An empty change value is shown as the "e" marker.
                    if (changeValue.equals("")) {
                        map.put("tvStockChange", "e");
                    } else {
                        map.put("tvStockChange", bundle.getString(keyPrefix + AppConfig.quoteFieldNames[AppConfig.changeRow][column]));
                    }

                    float totalCurrentValue = currentPrice * quantities[i] / 100f;
                    float totalBuyValue = buyPrices[i] * quantities[i] / 100f;
                    float totalProfit = totalCurrentValue - totalBuyValue;
                    float totalCost = buyPrices[i] * quantities[i] / 100f;
                    allProfit += totalProfit;
                    costSum += totalCost;

                    map.put("tvTotalBuyValue", localeFormat.format(totalCost));
                    map.put("tvTotalCurrentValue", localeFormat.format(currentPrice * quantities[i] / 100f));
                    map.put("tvBuyQty1", numberFormat.format(quantities[i]));
                    // The sign is added by hand in front of the absolute value, so a zero profit
                    // shows with no sign, as "0.00" and "0.00%".
                    if (totalProfit > 0) {
                        map.put("tvTotalProfit", "+" + localeFormat.format(Math.abs(totalProfit)));
                        map.put("tvProfitChange", "+" + localeFormat.format(Math.abs(totalProfit * 100f / totalCost)) + "%");
                    } else if (totalProfit < 0) {
                        map.put("tvTotalProfit", "-" + localeFormat.format(Math.abs(totalProfit)));
                        map.put("tvProfitChange", "-" + localeFormat.format(Math.abs(totalProfit * 100f / totalCost)) + "%");
                    } else {
                        map.put("tvTotalProfit", localeFormat.format(Math.abs(totalProfit)));
                        map.put("tvProfitChange", localeFormat.format(Math.abs(totalProfit * 100f / totalCost)) + "%");
                    }
                }

                // This runs after every row, so the summary views are rewritten as each row is
                // added. While no row has a quote, costSum is 0 and the percentage is 0.
                float progressValue = costSum == 0f ? 0f : 100f * allProfit / costSum;
                // The minus sign is removed from the percentage, so a loss shows as "(5.00%)" and
                // its sign is carried by the colour and by allProfitView. Example: profit -50 on
                // cost 1000 gives progressValue -5.
                String progress = "(" + (localeFormat.format(progressValue) + "%").replace("-", "") + ")";

                // The total cost uses numberFormat, so 1000 shows as "1,000" without forced
                // decimals.
                totalCostView.setText(numberFormat.format(costSum));

                // The current value is derived as cost plus profit, which equals the sum of
                // current values over the rows included.
                float totalCurrent = costSum + allProfit;
                totalCurrentValueView.setText(numberFormat.format(totalCurrent));

                // Gains are green and losses red-orange on the white theme, and green and red on
                // the dark one; a zero total gets the theme's text colour and a "+" sign. Losses
                // keep the formatter's own minus sign.
                if (theme == AppConfig.themeWhite) {
                    if (allProfit > 0) {
                        allProfitView.setTextColor(0xFF008000);
                        allProfitChangeView.setTextColor(0xFF008000);
                        allProfitView.setText("+" + localeFormat.format(allProfit));
                        allProfitChangeView.setText(progress);
                    } else if (allProfit < 0) {
                        allProfitView.setTextColor(0xFFFF4000);
                        allProfitChangeView.setTextColor(0xFFFF4000);
                        allProfitView.setText(localeFormat.format(allProfit));
                        allProfitChangeView.setText(progress);
                    } else {
                        allProfitView.setTextColor(Color.BLACK);
                        allProfitChangeView.setTextColor(Color.BLACK);
                        allProfitView.setText("+" + localeFormat.format(allProfit));
                        allProfitChangeView.setText(progress);
                    }
                } else {
                    if (allProfit > 0) {
                        allProfitView.setTextColor(Color.GREEN);
                        allProfitChangeView.setTextColor(Color.GREEN);
                        allProfitView.setText("+" + localeFormat.format(allProfit));
                        allProfitChangeView.setText(progress);
                    } else if (allProfit < 0) {
                        allProfitView.setTextColor(Color.RED);
                        allProfitChangeView.setTextColor(Color.RED);
                        allProfitView.setText(localeFormat.format(allProfit));
                        allProfitChangeView.setText(progress);
                    } else {
                        allProfitView.setTextColor(Color.WHITE);
                        allProfitChangeView.setTextColor(Color.WHITE);
                        allProfitView.setText("+" + localeFormat.format(allProfit));
                        allProfitChangeView.setText(progress);
                    }
                }

                // Rows are redrawn after each one is filled, and dismissProgress does nothing once
                // the dialog field is null.
                adapter.notifyDataSetChanged();
                dismissProgress();
            } catch (Exception e) {
                // An exception on any row abandons the whole update: every row is blanked,
                // including rows already filled, and a toast is shown.
                dismissProgress();
                resetQuoteRows();
                Toast.makeText(getApplicationContext(), getStringRes(R.string.str_stock_data_not_ready_correct), Toast.LENGTH_LONG).show();
                return;
            }
        }
    }

    private boolean validateInput(String qty, String price) {
        // The parser returns -1 for empty input and -2 for unparsable input. A typed -1 is therefore
        // reported as empty, and any other negative value as incorrect.
        long testQty = parseQuantity(qty);
        if (testQty == -1) {
            Toast.makeText(getApplicationContext(), getStringRes(R.string.str_enter_number_of_units_purchased), Toast.LENGTH_SHORT).show();
            return false;
        } else if (testQty < 0) {
            Toast.makeText(getApplicationContext(), getStringRes(R.string.str_enter_correct_number_of_units_purchased), Toast.LENGTH_SHORT).show();
            return false;
        } else if (testQty == 0) {
            Toast.makeText(getApplicationContext(), getStringRes(R.string.str_number_of_units_purchased_is_zero), Toast.LENGTH_SHORT).show();
            return false;
        }

        float testPrice = parsePrice(price);
        // Negative prices other than -1 are refused as incorrect; a price of zero is accepted.
        if (testPrice == -1) {
            Toast.makeText(getApplicationContext(), getStringRes(R.string.str_enter_purchase_price_per_unit), Toast.LENGTH_SHORT).show();
            return false;
        } else if (testPrice < 0) {
            Toast.makeText(getApplicationContext(), getStringRes(R.string.str_enter_correct_purchase_price_per_unit), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Returns the parsed price, -1 for null or empty text, and -2 when the current-locale
     * formatter cannot parse it.
     */
    private float parsePrice(String price) {
        try {
            float result;
            if ((price != null) && (price.length() != 0)) {
                result = numberFormat.parse(price).floatValue();
            } else {
                return -1;
            }
            return result;
        } catch (Exception e) {
            return -2;
        }
    }

    /**
     * Returns the integer, -1 for null or empty text, and -2 when Integer.parseInt throws, which
     * includes values outside the int range such as "3000000000".
     */
    private long parseQuantity(String qty) {
        try {
            long result;
            if ((qty != null) && (qty.length() != 0)) {
                result = Integer.parseInt(qty);
            } else {
                return -1;
            }
            return result;
        } catch (Exception e) {
            return -2;
        }
    }

    private void onDeleteClicked() {
        showDeleteDialog();
    }

    /**
     * The field is cleared even when dismissing throws, so the next showProgress creates a new
     * dialog.
     */
    private void dismissProgress() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        } catch (Exception e) {
        }
    }

    /**
     * A null bundle or a count of zero ends the fetch and closes the progress dialog.
     */
    private void fetchQuotesByCids(Bundle bundle) {
        if (bundle == null) {
            dismissProgress();
            return;
        }

        int cids = bundle.getInt("CidSize");
        if (cids <= 0) {
            dismissProgress();
            return;
        }

        String codes = "";
        for (int i = 0; i < cids; i++) {
            // Example: CidSize 2 with entries "111" and "222" gives "111,222," with a trailing
            // comma.
            codes = codes + bundle.getString(String.valueOf(i)) + ",";
        }
        String url = getStringRes(R.string.str_new_google_stock_quote_head) + codes;
        StockIndicesFetchThread cidThread = new StockIndicesFetchThread(handler, url, AppConfig.quotePrimaryOption, AppConfig.quoteSecondaryOption);
        cidThread.start();
    }

    /**
     * Scans the bundle's StockSize rows in order and returns the index of the first row whose
     * symbol field equals symbol, or 100 when none does.
     */
    private int findStockIndex(Bundle bundle, String symbol, String type) {
        int stockSize = bundle.getInt("StockSize");
        int column = AppConfig.quoteColumn;
        for (int i = 0; i < stockSize; i++) {
            String keyPrefix = i + "_";
            // A row without the symbol key gives null here and throws, which applyQuotes catches.
            if (bundle.getString(keyPrefix + AppConfig.quoteFieldNames[AppConfig.symbolRow][column]).equals(symbol)) {
                return i;
            }
        }
        return 100;
    }

    /**
     * Refills the parallel arrays and the stocks list from the store. The code, market and name
     * arrays are blanked up to maxStocks first, so no entries remain from a longer earlier list;
     * the number arrays are overwritten only for the rows loaded.
     */
    private void loadFromStore() {
        try {
            int storedCount = portfolioStore.count();

            for (int i = 0; i < AppConfig.maxStocks; i++) {
                stockCodes[i] = "";
                stockMarkets[i] = "";
                stockNamesById[i] = "";
            }

            if (storedCount <= 0) {
                return;
            }

            // Numbers are parsed in the stored tag's locale, which after normalizeStoredData
            // normally equals the current one.
            String[] localeParts = portfolioStore.loadLocaleTag().split("-");
            NumberFormat sourceFormat = NumberFormat.getNumberInstance(new Locale(localeParts[0], localeParts[1]));
            int i = 0;
            // record counts records read and i counts rows kept, so a skipped record leaves no gap
            // in the arrays or the list.
            int record = 0;
            String raw = portfolioStore.loadRaw();
            String[] stockData = raw.split("@@");
            int count = stockData.length;
            // Cleared in place, not replaced, so the adapter bound in loadPortfolios still sees
            // the rows.
            stocks.clear();
            while (record < count && i < AppConfig.maxStocks) {
                try {
                    Map<String, Object> map = new HashMap<>();
                    String[] stockItem = stockData[record++].split(";");
                    String stockType = stockItem[0];
                    String stockCode = stockItem[1];
                    String stockName = stockItem[2];
                    String buyPrice = stockItem[3];
                    String currentPrice = stockItem[4];
                    String quantity = stockItem[5];
                    String stockNumber = StockCodeFormatter.format(stockCode, stockType);

                    stockMarkets[i] = stockType;
                    stockCodes[i] = stockCode;
                    stockNamesById[i] = stockName;
                    if (buyPrice.length() <= 0) {
                        buyPrices[i] = 0f;
                    } else {
                        // Parsing, formatting with numberFormat and parsing again rounds the price
                        // to two fraction digits, so a stored "1.006" becomes 1.01 in buyPrices.
                        float numValue = sourceFormat.parse(buyPrice).floatValue();
                        String targetText = numberFormat.format(numValue);
                        buyPrices[i] = numberFormat.parse(targetText).floatValue();
                    }

                    if (currentPrice.length() <= 0) {
                        sellPrices[i] = 0f;
                    } else {
                        float numValue = sourceFormat.parse(currentPrice).floatValue();
                        String targetText = numberFormat.format(numValue);
                        sellPrices[i] = numberFormat.parse(targetText).floatValue();
                    }

                    // A quantity that is not an integer throws, and the catch below skips the record.
                    quantities[i] = Integer.parseInt(quantity);
                    map.put("tvStockNumber", stockNumber);

                    map.put("tvStockPrice", "");
                    map.put("tvStockChange", "");
                    map.put("tvTotalBuyValue", "");
                    map.put("tvTotalCurrentValue", "");
                    map.put("tvTotalProfit", "");
                    map.put("tvProfitChange", "");
                    // The row is added with blank quote columns, which a later applyQuotes or
                    // resetQuoteRows fills.
                    stocks.add(map);
                    i++;
                } catch (Exception e) {
                    // A record that does not parse is skipped; the others still load.
                }
            }
        } catch (Exception e) {
            // A stored locale tag that cannot be read discards the whole stored portfolio. The
            // current locale is then stamped so the empty data is treated as already normalised.
            portfolioStore.saveRaw("");
            portfolioStore.saveLocaleTag(locale);
        }
    }

    /**
     * Shows a multi-choice list of every row's formatted code. Ticking and unticking adds and
     * removes keys in selectedForDelete, and OK passes them to deleteSelected. An empty list opens
     * no dialog.
     */
    protected void showDeleteDialog() {
        int count = stocks.size();
        if (count <= 0) {
            return;
        }

        // Every box starts unticked, and the earlier selection is cleared so leftover keys cannot
        // delete rows.
        final boolean[] selections = new boolean[count];
        stockNames = new CharSequence[count];
        selectedForDelete.clear();

        for (int i = 0; i < count; i++) {
            String stockNumber = StockCodeFormatter.format(stockCodes[i], stockMarkets[i]);
            stockNames[i] = stockNumber;
        }

        DialogInterface.OnMultiChoiceClickListener choiceListener = new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // The key joins position and code, as deleteSelected does for the same row.
                String selectionKey = which + stockCodes[which];
                if (isChecked) {
                    selectedForDelete.add(selectionKey);
                } else {
                    selectedForDelete.remove(selectionKey);
                }
            }
        };

        int style = 0;
        if (theme == AppConfig.themeWhite) {
            style = R.style.white_theme;
        } else {
            style = R.style.black_theme;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this, style);
        // Not cancelable, so the dialog closes only through OK or Cancel, and Cancel saves
        // nothing.
        builder.setTitle(getStringRes(R.string.str_select_deleted_stock))
                .setMultiChoiceItems(stockNames, selections, choiceListener)
                .setCancelable(false)
                .setPositiveButton(getStringRes(R.string.str_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteSelected();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getStringRes(R.string.str_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

}
