/*
 * Searches for stocks and adds a chosen one to the stored portfolio. A Search press builds a query
 * URL from the input, the symbol/company choice and the all-stocks checkbox, then starts a
 * SearchThread that reports to SearchResultHandler. Code 1 fills four parallel lists and the rows
 * shown by ResultListAdapter; codes 5 and 8 clear them and show a message. Tapping a row puts its
 * code into the symbol field and records the hit. Add then checks quantity, price and that symbol,
 * appends a record to PortfolioStore and finishes with RESULT_OK. Each of these steps reads or
 * resets the shared lists, adapter rows and selection fields.
 */
package com.lorrilix.yourstock.portfolios;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.lorrilix.yourlondonstock.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import adapter.ResultListAdapter;

import u1.PortfolioStore;

import util.AppConfig;
import util.SettingsStore;
import util.StockCodeFormatter;

import network.SearchThread;

public class StockPortfoliosSearchActivity extends Activity implements View.OnClickListener {

	private SettingsStore settings;
	private int themeStyle;
	private NumberFormat numberFormat;
	
	private EditText inputEdit;
	private EditText symbolEdit;
	private EditText quantityEdit;
	private EditText priceEdit;
	
	private Button searchButton;
	private Button addButton;
	
	private ListView stockList;

    /**
     * These are parallel lists: index i of each one, and of results, describes the same search
     * hit, so they are filled and cleared together.
     */
    private ArrayList<String> symbols;
    private ArrayList<String> names;
    private ArrayList<String> types;
    private ArrayList<String> exchangeDisplays;
    
    /**
     * This is the list the adapter displays. populateResults and showError change it in place and
     * then notify the adapter, so it must not be replaced after setupAdapter.
     */
    private List<Map<String, Object>> results;
    private SearchResultHandler handler;
    private ResultListAdapter adapter;
    
    /**
     * These hold the type, name and raw symbol of the chosen hit; a row tap or findSymbol sets
     * them, and saveStock writes them.
     */
    private String stockType;
    private String companyName;
    private String selectedSymbol;
    private PortfolioStore storage;
    
    private ProgressDialog progressDialog;

	/**
	 * Updates the input hint and stores the choice in settings; onClick reads that choice to
	 * decide whether to append the symbol suffix.
	 */
	public RadioGroup.OnCheckedChangeListener typeListener = new RadioGroup.OnCheckedChangeListener() {
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.rbSymbol:
				inputEdit.setHint(getStringText(R.string.strEnter)+ " " + getStringText(R.string.str_symbol));
				settings.setSearchBySymbol(true);
				break;
			case R.id.rbCompany:
				inputEdit.setHint(getStringText(R.string.strEnter)+ " " + getStringText(R.string.str_company));
				settings.setSearchBySymbol(false);
				break;
			}
		}
	};

	/**
	 * The handler is built on the main looper, so results from the search thread are applied on
	 * the UI thread. Code 1 carries a Bundle of hits, 5 and 8 are errors, and any other code is
	 * ignored.
	 */
	public class SearchResultHandler extends Handler {

        public SearchResultHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1: {
                Bundle data = msg.getData();
                populateResults(data);
                break;
            }
            case 5:
            case 8:
                showError(msg.what);
                break;
            }
        }
    }

    /**
     * Reads "StockSize" and, for each i, the entries "i_" plus each field key of
     * AppConfig.SEARCH_FIELDS, rebuilding the parallel lists and the adapter's rows. Names may
     * contain HTML entities and are decoded; a missing name becomes an empty string. Each row's
     * "stock_number" is the formatted code, which findSymbol later compares with the typed text.
     */
    private void populateResults(Bundle data) {
    	
        int len = data.getInt("StockSize");
        symbols.clear();
        names.clear();
        types.clear();
        exchangeDisplays.clear();

        results.clear();
        for (int i = 0; i < len; i++) {
            Map<String, Object> item = new HashMap<String, Object>();

            String sid = i + "_";
            String[][] fields = AppConfig.SEARCH_FIELDS;
            
            // Get field
            String symbol = data.getString(sid + fields[AppConfig.FIELD_SYMBOL][0]);
            String name = data.getString(sid + fields[AppConfig.FIELD_NAME][0]);
            if (null != name) {
                name = Html.fromHtml(name).toString();
            } else {
                name = "";
            }
            // For this one symbol, a fixed name replaces the name from the reply.
            if ("NWG.L".equals(symbol)) {
            	name = "Natwest Group plc";
            }
            String type = data.getString(sid + fields[AppConfig.FIELD_TYPE][0]);
            String exchDisp = data.getString(sid + fields[AppConfig.FIELD_EXCHANGE][0]);
            
            symbols.add(symbol);
            names.add(name);
            types.add(type);
            exchangeDisplays.add(exchDisp);
            
            item.put("stock_number", StockCodeFormatter.format(symbol, type));
            item.put("stock_name", name);
            item.put("stock_type", type);
            item.put("stock_exch_disp", exchDisp);
            
            results.add(item);
        }

        if (null != adapter) {
            adapter.notifyDataSetChanged();
        }
        
        // The progress dialog is closed in both cases; an empty result also shows a toast.
        if (len == 0) {
            dismissProgress();
            Toast.makeText(getApplicationContext(), getStringText(R.string.str_no_stock_found), Toast.LENGTH_SHORT).show();
        } else {
            dismissProgress();
        }
    }

    private void bindEditTexts() {
    	inputEdit = findViewById(R.id.eTxtInput);
    	symbolEdit = findViewById(R.id.mEditTextSymbol);
    	quantityEdit = findViewById(R.id.etBuyQty);
    	priceEdit = findViewById(R.id.etBuyPrice);
	}

	/**
	 * Needs inputEdit for the hint, so bindEditTexts must run first.
	 */
	private void setupSearchKind() {
        RadioGroup group = findViewById(R.id.rgroup);
        
        RadioButton rbSymbol = group.findViewById(R.id.rbSymbol);
        RadioButton rbCompany = group.findViewById(R.id.rbCompany);
		
        group.setOnCheckedChangeListener(typeListener);
		if (settings.isSearchBySymbol()) {
            inputEdit.setHint(getStringText(R.string.strEnter)+ " " + getStringText(R.string.str_symbol));
			rbSymbol.setChecked(true);
		} else {
            inputEdit.setHint(getStringText(R.string.strEnter)+ " " + getStringText(R.string.str_company));
			rbCompany.setChecked(true);
		}
    }
	 
    /**
     * Creates results and passes that same list to the adapter. The four parallel lists and
     * stockList must already exist, or the clear calls fail.
     */
    private void setupAdapter() {
        results = new ArrayList<Map<String, Object>>();
        symbols.clear();
        names.clear();
        types.clear();
        exchangeDisplays.clear();
        
        adapter = new ResultListAdapter(this,
                    			results,
                    			R.layout.stock_list_item_main_activity,
                    			new String[] { "stock_number", "stock_name", "stock_type", "stock_exch_disp" },
                    			new int[] { R.id.stock_number, R.id.stock_name, R.id.stock_type, R.id.stock_exch_disp },
								themeStyle);
        stockList.setAdapter(adapter);
    }
    
    private void setupItemClick() {
    	stockList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Ignores positions outside the current hits, such as after an error has cleared
				// them.
				int size = symbols.size();
				if (position < 0 || position >= size) 
					return;
				
				String symb = symbols.get(position);
				String name = names.get(position);
				String type = types.get(position);
				selectedSymbol = symb;				
				// The field shows the formatted code, the same form stored under "stock_number",
				// so findSymbol can match it when Add is pressed.
				symb = StockCodeFormatter.format(symb, type);
				symbolEdit.setText(symb);
				stockType = types.get(position);
				// The company name becomes the name part of the saved record.
				companyName = name;
			}
		});
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
   
        settings = new SettingsStore(this);
        themeStyle = settings.getTheme();
        if (themeStyle == AppConfig.themeWhite) {
        	this.setContentView(R.layout.activity_portfolios_search_stock);
        } else {
        	this.setContentView(R.layout.activity_portfolios_search_stock_black);
        }
        
        storage = new PortfolioStore(this);
        CheckBox chkAllsStock = findViewById(R.id.chkAllsStock);
        chkAllsStock.setChecked(settings.isAllStocksChecked());
        
        //- For Locale number format
        String localeTag = storage.loadLocaleTag();
        // The stored tag must hold a language and a country separated by '-'; for example, "en-GB"
        // gives Locale("en", "GB"). This format reads typed prices and writes saved ones.
        String values[] = localeTag.split("-");
        numberFormat = NumberFormat.getNumberInstance(new Locale(values[0], values[1]));
        // Saved prices keep at most two decimals, so 12.3456 is written as 12.35.
        numberFormat.setMaximumFractionDigits(2);
        
        LinearLayout layoutAllsStock = findViewById(R.id.layoutAllsStock);
        if (AppConfig.allsOptionEnabled) 
        	layoutAllsStock.setVisibility(View.VISIBLE);
        else 
        	layoutAllsStock.setVisibility(View.GONE);
        
        stockList = findViewById(R.id.stockList);
        // The lists and the handler are created here, before setupAdapter and before any search
        // can start.
        symbols = new ArrayList<String>();
        names = new ArrayList<String>();
        types = new ArrayList<String>();
        exchangeDisplays = new ArrayList<String>();
        
        handler = new SearchResultHandler();
        
        searchButton = findViewById(R.id.btnSearchStock);
        searchButton.setOnClickListener(this);
        
        bindEditTexts();
        
        if (AppConfig.symbolSearchEnabled) {
        	setupSearchKind();
        } else {
        	LinearLayout llKind = findViewById(R.id.llKind);
        	llKind.setVisibility(View.GONE);
        }
        
        setupAdapter();
        setupItemClick();
        
        addButton = findViewById(R.id.btnAddStockItem);
        addButton.setOnClickListener(this);
        
        chkAllsStock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox chk = (CheckBox) v;
				settings.setAllStocksChecked(chk.isChecked());	
			}
		});
	}

	@Override
    public void onDestroy() {
        super.onDestroy();

        dismissProgress();
        
        if (results != null)
        	results.clear();
        if (symbols != null)
        	symbols.clear();
        if (names != null)
        	names.clear();
        if (types != null)
        	types.clear();
        if (exchangeDisplays != null)
        	exchangeDisplays.clear();
    }
	
	@Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }	

    /**
     * Only one dialog exists at a time; a second search while it is showing just changes its
     * message.
     */
    @SuppressWarnings ("deprecation")
	private void showProgress(String message) {
    	if (progressDialog == null) {
    		progressDialog = ProgressDialog.show(this, null, message);
    	} else {
    		progressDialog.setMessage(message);
    	}
    }
    
    /**
     * The checks run in the order quantity, price, symbol, and the first failure shows a toast and
     * returns without saving. The parse helpers return -1 for empty text and -2 when parsing
     * throws, and a typed negative value also fails the < 0 test. A zero quantity is refused, but
     * a zero price passes.
     */
    private void addStockToPortfolio() {
    	String buyQStr = quantityEdit.getText().toString().trim();		// Quantity text
    	String buyPStr = priceEdit.getText().toString().trim();			// Price text
    	String symStr = symbolEdit.getText().toString().trim(); 		// Symbol text
    	
    	//- Valid Quantity
    	long quantity = parseQuantity(buyQStr);
    	if (quantity == -1) {
    		Toast.makeText(getApplicationContext(), getStringText(R.string.str_enter_number_of_units_purchased), Toast.LENGTH_SHORT).show();
    		return;		
    	} else if (quantity < 0) {
    		Toast.makeText(getApplicationContext(), getStringText(R.string.str_enter_correct_number_of_units_purchased), Toast.LENGTH_SHORT).show();
    		return;
    	} 
    	//- Check Zero quantity
    	if (quantity == 0) {
    		Toast.makeText(getApplicationContext(), getStringText(R.string.str_number_of_units_purchased_is_zero), Toast.LENGTH_SHORT).show();
    		return;
    	}
    	//- Valid Price
    	float price = parsePrice(buyPStr);
    	if (price == -1) {
    		Toast.makeText(getApplicationContext(), getStringText(R.string.str_enter_purchase_price_per_unit), Toast.LENGTH_SHORT).show();
    		return;		
    	} else if (price < 0) {
    		Toast.makeText(getApplicationContext(), getStringText(R.string.str_enter_correct_purchase_price_per_unit), Toast.LENGTH_SHORT).show();
    		return;
    	} 	    	
    	
    	//- Valid Symbol
    	String symbol = findSymbol(symStr);
    	if (symbol.equals("")) {
    		Toast.makeText(getApplicationContext(), getStringText(R.string.str_enter_correct_symbol_of_stock), Toast.LENGTH_SHORT).show();
    		return;
    	}
    	
    	//- Save in portfolio
        saveStock(selectedSymbol, price, quantity);
        finishWithResult();
    }
    
    /**
     * Appends one record to the stored text: type;symbol;name;price;;quantity followed by "@@",
     * with the fifth field left empty. With type T, symbol S, name N, price 12.5, quantity 100 and
     * an en-GB format, this adds "T;S;N;12.5;;100@@". The price text follows the stored locale, so
     * a German locale writes "12,5".
     */
    private void saveStock(String symbol, float price, long qty) {
    	// (type);(    symbol    );(name);(bprice);(ignorC);(bquantity)@@
    	String pfData = storage.loadRaw();
		pfData += this.stockType + ";" +  symbol + ";" + companyName + ";" + numberFormat.format(price) + ";;" + String.valueOf(qty)+"@@";
    	storage.saveRaw(pfData);
	}

	/**
	 * Searches the current hits in order for the first whose formatted code equals the text
	 * exactly, case included. Returns that code, or "" for empty text or no match.
	 */
	private String findSymbol(String symbol) {
    	int len = results.size();
    	String name = "";
    	String type = "";
    	if (symbol == null || symbol.length() == 0) return "";
    	
    	for (int i = 0; i < len; i++) {
    		Map<String, Object> item = results.get(i);
    		name = (String) item.get("stock_number");
    		type = (String) item.get("stock_type");

    		if (name.equals(symbol)) {
    			// The matched result is the one saved, whatever row was tapped before.
    			selectedSymbol = symbols.get(i);
    			stockType = type;
    			companyName = names.get(i);
    			return (String) item.get("stock_number");
    		}
    	}
    	
    	return "";
    }

	// Exception -2 ; Null -1
    private float parsePrice(String buyP) {
    	// NumberFormat.parse reads from the start of the text and may stop early, so "12abc" gives
    	// 12; text with no leading number throws and gives -2.
    	try {
    		if (buyP != null && buyP.length() != 0) {
    			Number num = numberFormat.parse(buyP);
    			return num.floatValue();
    		} else {
    			return -1;
    		}
    	} catch (Exception e) {
    		return -2;	// Exception
    	} 
	}

    private long parseQuantity(String buyQ) {
    	try {
    		if (buyQ != null && buyQ.length() != 0) {
    			// The value is parsed as an int, so anything beyond the int range, or containing
    			// decimals or grouping, gives -2. Negative numbers are refused by the caller.
    			long quantity = Integer.parseInt(buyQ);
    			return quantity;
    		} else {
    			return -1;
    		}
    	} catch (Exception e) {
    		return -2;	// Exception
    	} 
	}

    private void finishWithResult() {
    	// Reports RESULT_OK to the activity that started this one.
    	setResult(Activity.RESULT_OK);
        finish();
    }
    
    private void dismissProgress() {
    	// Setting progressDialog to null lets showProgress create a new dialog next time; an
    	// exception during dismiss is swallowed.
    	try {
    		if (progressDialog != null && progressDialog.isShowing()) {
    			progressDialog.dismiss();
    			progressDialog = null;
    		}
    	} catch (Exception ex) {
    		
    	}
    }
    
    /**
     * Drops the earlier hits, so a failed search leaves an empty list that findSymbol cannot
     * match. Codes 5 and 8 each get their own message.
     */
    public void showError(int err) {
        dismissProgress();
        symbols.clear();
        names.clear();
        types.clear();
        exchangeDisplays.clear();
        results.clear();

        if (err == 5) {
            Toast.makeText(getApplicationContext(), getStringText(R.string.str_network_connection_error), Toast.LENGTH_SHORT).show();
        } else if (err == 8) {
            Toast.makeText(getApplicationContext(), getStringText(R.string.str_network_data_streaming_error), Toast.LENGTH_SHORT).show();
        }

        if (null != adapter) {
            adapter.notifyDataSetChanged();
        }
    }
    
    public void onClick(View v) {
        switch (v.getId()) {
        	case R.id.btnSearchStock:{
            	String input = inputEdit.getText().toString().trim();
            	// Clears the chosen symbol, so Add needs a hit from the new search.
            	symbolEdit.setText("");
            	
            	// Empty input starts no search and shows no progress dialog.
            	if (input.length() <= 0) {
                    Toast.makeText(getApplicationContext(), getStringText(R.string.str_preferred_characters), Toast.LENGTH_SHORT).show();
                    return;
                }

                showProgress(getStringText(R.string.str_us_stock_searching));

                // The input is encoded (a space as %20) because it goes straight into the URL.
                String args = Uri.encode(input);

                // In symbol mode, the first configured suffix is appended after encoding, so it
                // goes into the URL unchanged.
                if (AppConfig.symbolSearchEnabled && settings.isSearchBySymbol()) {
                    args = args + AppConfig.symbolSuffixes[0];
                }
                
                boolean allsStock = false;
                if (AppConfig.allsOptionEnabled) {
                	CheckBox chkAllsStock = findViewById(R.id.chkAllsStock);
                	allsStock = chkAllsStock.isChecked();
                }
                
                // The thread posts its Message to handler; the progress dialog stays up until
                // populateResults or showError closes it.
                String url = AppConfig.searchUrlPrefix + args + AppConfig.searchUrlSuffix;
                SearchThread searchThread = new SearchThread(handler, url, allsStock);
                searchThread.start();
				break;
			}
        	case R.id.btnAddStockItem: {
        		addStockToPortfolio();
        		break;
        	}
        }
	}

	public String getStringText(int id) {
        return this.getString(id);
    }
}
