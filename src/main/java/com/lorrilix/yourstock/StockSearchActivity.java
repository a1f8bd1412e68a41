/*
 * Searches for stocks by typed text and adds a chosen result to the saved list of the page named
 * in the intent. The search button encodes the input, builds a request URL and starts a
 * SearchThread with SearchHandler. In the handler, what 1 delivers results in a Bundle and 5 and 8
 * report network errors. populateResults fills four parallel lists and the adapter's map list from
 * the Bundle. Tapping a row appends a record to the store unless that symbol is already saved,
 * then closes the screen. The symbol/company choice and the all-stocks checkbox are kept as
 * settings.
 */
package com.lorrilix.yourstock;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.lorrilix.yourlondonstock.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import adapter.ResultListAdapter;

import util.AppConfig;
import util.SettingsStore;
import util.StockCodeFormatter;

import network.SearchThread;

public class StockSearchActivity extends Activity implements View.OnClickListener {

	/**
	 * Bound to the main looper, so handleMessage runs on the UI thread. That is where it is
	 * allowed to touch the list, dialog and toasts, whichever thread sends.
	 */
	public class SearchHandler extends Handler {

		public SearchHandler() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {

			// 1: search results, 5 and 8: network errors
			switch (msg.what) {
			case 1:
				Bundle bundle = msg.getData();
				populateResults(bundle);
				break;
			case 5:
				showError(5);
				break;
			case 8:
				showError(8);
				break;
			default:
				break;
			}

		}

	}

	// UI Components
	private EditText searchInput;
	private Button searchButton;
	private ListView resultList;

	/**
	 * null whenever no dialog is showing. dismissProgress resets it, so the next showProgress
	 * creates a new dialog.
	 */
	private ProgressDialog progressDialog;

	private SearchHandler handler;
	private String page;

	/**
	 * Kept aligned with resultData by index, so a tapped row's position picks the same entry in
	 * each list.
	 */
	private ArrayList<String> symbols;
	private ArrayList<String> names;
	private ArrayList<String> types;
	private ArrayList<String> exchanges;
	private List<Map<String, Object>> resultData;
	private ResultListAdapter resultAdapter;

	private SettingsStore store;
	private int theme;

	private void showProgress(String message) {
		// A dialog that is already open only gets its text changed, so repeated searches don't
		// stack dialogs.
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(this, null, message);
		} else {
			progressDialog.setMessage(message);
		}
	}

	// add stock to persistence
	private void addStock(int position) {

		// The new record is appended to the stored string with "-" for the two quote fields, the
		// format the edit screen parses. Example: type X, symbol ABC and name Abc plc append
		// "X;ABC;Abc plc;-;-@@".
		String stocks = store.loadStocks(page);

		String sSymbol = symbols.get(position);
		String sName = names.get(position);
		String sType = types.get(position);

		StringBuilder builder = new StringBuilder();
		builder.append(stocks);
		builder.append(sType);
		builder.append(";");
		builder.append(sSymbol);
		builder.append(";");
		builder.append(sName);
		builder.append(";");
		builder.append("-");
		builder.append(";");
		builder.append("-");
		builder.append("@@");
		store.saveStocks(page, builder.toString());

	}

	private void closeScreen() {

		finish();

	}

	/**
	 * Only a showing dialog is dismissed and forgotten. Any exception from dismiss is ignored.
	 */
	private void dismissProgress() {

		try {

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}

		} catch (Exception e) {
		}

	}

	/**
	 * clear old items in datasource
	 * insert new items to datasource
	 * @param bundle
	 */
	private void populateResults(Bundle bundle) {

		// Each result's values are keyed by index, "_" and a field key from
		// AppConfig.SEARCH_FIELDS, e.g. "0_" plus the symbol key for the first result. A missing
		// StockSize reads as 0, which leaves the list empty.
		int msgLen = bundle.getInt("StockSize");

		symbols.clear();
		names.clear();
		types.clear();
		exchanges.clear();

		resultData.clear();
		for (int i = 0; i < msgLen; i++) {

			Map<String, Object> item = new HashMap<String, Object>();
			StringBuilder field = new StringBuilder();
			field.append(i).append("_");
			String sSymbol = bundle.getString(field.toString() + AppConfig.SEARCH_FIELDS[AppConfig.FIELD_SYMBOL][0]);
			String sName = bundle.getString(field.toString() + AppConfig.SEARCH_FIELDS[AppConfig.FIELD_NAME][0]);
			// Names may carry HTML markup or entities. Html.fromHtml reduces them to plain text,
			// and a missing name becomes an empty string.
			if(sName != null) {
				Spanned spanned = Html.fromHtml(sName);
				sName = spanned.toString();
			} else {
				sName = "";
			}
			
			// the exception for NatWest Group
			if ("NWG.L".equals(sSymbol)) {
				if (sName == null || sName.length() <= 0 || !"Natwest Group plc".equals(sName)) {
					sName = "Natwest Group plc";
				}
			}
			
			String sType = bundle.getString(field.toString() + AppConfig.SEARCH_FIELDS[AppConfig.FIELD_TYPE][0]);
			String sExch_disp = bundle.getString(field.toString() + AppConfig.SEARCH_FIELDS[AppConfig.FIELD_EXCHANGE][0]);

			symbols.add(sSymbol);
			names.add(sName);
			types.add(sType);
			exchanges.add(sExch_disp);

			// The row shows the formatted symbol, while symbols keeps the raw value used for
			// storage and the duplicate check.
			item.put("stock_number", StockCodeFormatter.format(sSymbol, sType));
			item.put("stock_name", sName);
			item.put("stock_type", sType);
			item.put("stock_exch_disp", sExch_disp);

			resultData.add(item);

		}

		if (resultAdapter != null) {
			resultAdapter.notifyDataSetChanged();
		}

		// The progress dialog closes after the adapter has the new rows. A zero-result search also
		// gets a toast.
		dismissProgress();

		if (msgLen == 0) {
			Toast.makeText(getApplicationContext(), this.getStr(R.string.str_no_stock_found), Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * show error type whether incoming error
	 * @param error_code
	 */
	public void showError(int error_code) {
		// Previous results are cleared so rows from an earlier search can't be tapped and added
		// after a failed one.
		dismissProgress();

		// clear old items in datasource
		symbols.clear();
		names.clear();
		types.clear();
		exchanges.clear();
		resultData.clear();

		if (error_code == 5) {
			Toast.makeText(getApplicationContext(), this.getStr(R.string.str_network_connection_error), Toast.LENGTH_SHORT).show();
		} else if (error_code == 8) {
			Toast.makeText(getApplicationContext(), this.getStr(R.string.str_network_data_streaming_error), Toast.LENGTH_SHORT).show();
		}



		if (resultAdapter != null) {
			resultAdapter.notifyDataSetChanged();
		}

	}

	private void bindSearchInput() {

		searchInput = findViewById(R.id.eTxtInput);

	}

	private void setupRadioGroup() {

		// get a reference to the group
		RadioGroup group = findViewById(R.id.rgroup);
		// get a reference to the radio buttons
		RadioButton symbolButton = group.findViewById(R.id.rbSymbol);
		// Because the listener is registered before setChecked below, checking a button also fires
		// it, which re-saves the same mode and sets the same hint.
		RadioButton companyButton = group.findViewById(R.id.rbCompany);

		// register listenner.
		group.setOnCheckedChangeListener(radioListener);

		// check the button matching the saved mode
		if (store.isSearchBySymbol()) {
			searchInput.setHint(getStr(R.string.strEnter) + " " + this.getStr(R.string.str_symbol));
			symbolButton.setChecked(true);
		} else {
			searchInput.setHint(getStr(R.string.strEnter) + " " + this.getStr(R.string.str_company));
			companyButton.setChecked(true);
		}

	}

	/**
	 * initialize ListViewAdapter for SearchStock
	 */
	private void setupResultAdapter() {

		// setup data source
		resultData = new ArrayList<Map<String, Object>>();

		// clear old items in data source.
		symbols.clear();
		names.clear();
		types.clear();
		exchanges.clear();

		// Keys and view ids pair up by position, and the keys match those populateResults puts
		// into each map.
		resultAdapter = new ResultListAdapter(this, resultData, R.layout.stock_list_item_main_activity, new String[] { "stock_number", "stock_name", "stock_type", "stock_exch_disp" },
				new int[] { R.id.stock_number, R.id.stock_name, R.id.stock_type, R.id.stock_exch_disp }, theme);

		// bind adpater to list views
		resultList.setAdapter(resultAdapter);

	}

	private void setupItemClick() {

		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				int cnt = symbols.size();

				// Positions outside the current results are ignored, e.g. after showError has
				// cleared the lists.
				if (position >= 0 && position < cnt) {

					String symbol = symbols.get(position);
					String fmtSymbol = StockCodeFormatter.format(symbol, types.get(position));

					// The duplicate check uses the raw symbol, the same value addStock writes into
					// the record.
					if (store.containsStock(symbol, page)) {

						Toast.makeText(getApplicationContext(), fmtSymbol + " " + getStr(R.string.str_has_existed_in_list), Toast.LENGTH_SHORT).show();

					} else {

						addStock(position);
						Toast.makeText(getApplicationContext(), fmtSymbol + " " + getStr(R.string.str_has_added_success), Toast.LENGTH_SHORT).show();
						// Closing returns to the previous screen. When that is the edit screen,
						// its onResume reloads and shows the added stock.
						closeScreen();

					}

				}

			}
		});

	}

	/**
	 * Saves the chosen mode as well as updating the hint, so the next search and the next visit to
	 * this screen use it.
	 */
	public RadioGroup.OnCheckedChangeListener radioListener = new RadioGroup.OnCheckedChangeListener() {

		// manages the symbol mode

		@Override
		public void onCheckedChanged(RadioGroup radioGroup, int id) {

			// change hint based of id button is checked
			if (id == R.id.rbSymbol) {

				searchInput.setHint(getStr(R.string.strEnter) + " " + getStr(R.string.str_symbol));
				store.setSearchBySymbol(true);

			} else if (id == R.id.rbCompany) {
				searchInput.setHint(getStr(R.string.strEnter) + " " + getStr(R.string.str_company));
				store.setSearchBySymbol(false);

			}

		}

	};

	////////////////////////////////////////////////////////// EVENTS ////////////////////////////////////////////////////////////

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.btnSearchStock) {

			String symbol;

			// get text inputed by Editext View
			String inputed = searchInput.getText().toString().trim();
			// decide string is empty
			if (inputed.length() <= 0) {
				// Empty or whitespace-only input stops here, before any progress dialog or
				// request.
				Toast.makeText(getApplicationContext(), this.getStr(R.string.str_preferred_characters), Toast.LENGTH_SHORT).show();
				return;
			}

			showProgress(getStr(R.string.str_us_stock_searching));
			// The input is encoded (a space as %20) because it goes straight into the request URL.
			symbol = Uri.encode(inputed);
			if (AppConfig.symbolSearchEnabled && store.isSearchBySymbol()) {

				// In symbol mode, AppConfig.symbolSuffixes[0] is appended to the encoded text.
				symbol = symbol + AppConfig.symbolSuffixes[0];

			}

			String netURL = "";
			boolean all = false;

			// The all-stocks flag is read only when that option is enabled, and otherwise stays
			// false.
			if(AppConfig.allsOptionEnabled) {
				
				CheckBox chkAlls = findViewById(R.id.chkAllsStock);
				all = chkAlls.isChecked();
				
			}

			// The request URL is prefix, encoded text and suffix joined directly, and the thread
			// is given the all-stocks flag too.
			netURL = AppConfig.searchUrlPrefix + symbol + AppConfig.searchUrlSuffix;
			new SearchThread(handler, netURL, all).start();

		}

	}

	////////////////////////////////////////////////////////// ACTIVITY LIFE CYCLE ////////////////////////////////////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		store = new SettingsStore(this);
		theme = store.getTheme();
		if (theme == AppConfig.themeWhite) {
			setContentView(R.layout.activity_search_stock);
		} else {
			setContentView(R.layout.activity_search_stock_black);
		}

		Bundle bundle = this.getIntent().getExtras();
		page = bundle.getString("page");

		// allsOptionEnabled
		CheckBox chkAllsStock = findViewById(R.id.chkAllsStock);
		// The checkbox is restored from settings even when its row is hidden, but onClick reads it
		// only when the option is enabled.
		chkAllsStock.setChecked(store.isAllStocksChecked());
		LinearLayout layoutAllsStock = findViewById(R.id.layoutAllsStock);
		if(AppConfig.allsOptionEnabled) {
			
			layoutAllsStock.setVisibility(View.VISIBLE);
			
		} else {
			
			layoutAllsStock.setVisibility(View.GONE);
			
		}
		
		resultList = findViewById(R.id.stockList);

		symbols = new ArrayList<String>();
		names = new ArrayList<String>();
		types = new ArrayList<String>();
		exchanges = new ArrayList<String>();

		// setup UI
		handler = new SearchHandler();
		// The handler is created before the search button gets its listener, so every search has a
		// handler to hand to SearchThread.
		searchButton = findViewById(R.id.btnSearchStock);
		searchButton.setOnClickListener(this);

		bindSearchInput();
		if (AppConfig.symbolSearchEnabled) {
			// With symbol search disabled, the mode row is hidden and the radio group is never
			// wired up.
			setupRadioGroup();
		} else {
			LinearLayout llKind = findViewById(R.id.llKind);
			llKind.setVisibility(View.GONE);
		}
		// Needs resultList and the four lists created above. The item click is set after the
		// adapter is in place.
		setupResultAdapter();
		setupItemClick();

		chkAllsStock.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				CheckBox cbox = (CheckBox) v;
				// Each tap saves the new checkbox state so it is restored the next time the screen
				// opens.
				store.setAllStocksChecked(cbox.isChecked());
				
			}
		});
		
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		// Closes any progress dialog still showing, e.g. when the screen is left mid-search.
		dismissProgress();

		if (resultData != null) {
			resultData.clear();
		}

		if (symbols != null) {
			symbols.clear();
		}

		if (names != null) {
			names.clear();
		}

		if (types != null) {
			types.clear();
		}

		if (exchanges != null) {
			exchanges.clear();
		}

	}

	@Override
	public void onPause() {

		super.onPause();

	}

	@Override
	public void onResume() {

		super.onResume();

	}

	////////////////////////////////////////// UTILITY METHODS //////////////////////////////////////////

	public String getStr(int res) {

		return getString(res);

	}

}
