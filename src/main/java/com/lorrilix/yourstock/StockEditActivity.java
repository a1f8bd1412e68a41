/*
 * Lets the user review and delete the stocks saved for one page, and opens the search screen to
 * add more. The saved list is a single string of records, each ending in "@@", with type, symbol,
 * name and two quote fields separated by ";". Four parallel lists (symbols, names, checkedFlags,
 * types) feed the list adapter and must stay aligned by index. The table keeps the quote fields so
 * that save can write them back unchanged. onResume reloads from the store and refreshes the
 * count, onPause saves, and a confirmed delete saves at once.
 */
package com.lorrilix.yourstock;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrilix.yourlondonstock.R;

import java.util.ArrayList;

import adapter.StockListAdapter;

import ads.AdManager;

import util.SettingsStore;
import util.AppConfig;

public class StockEditActivity extends Activity implements View.OnClickListener {

	/**
	 * Key taken from the launching intent's extras. It selects which saved list the store reads
	 * and writes, and it is passed on to the search screen.
	 */
	private String page;
	private ListView listView;
	private StockListAdapter adapter;
	/**
	 * One entry per row: 1 means checked and 0 means unchecked. Index i matches symbols, names and
	 * types at i, and every load adds 0.
	 */
	private ArrayList<Integer> checkedFlags;
	private ArrayList<String> symbols;
	private ArrayList<String> types;
	private ArrayList<String> names;
	private Button addButton;
	private Button deleteButton;
	private SettingsStore store;
	/**
	 * Holds symbol, bid and per for each row from the last reload, sized to the configured
	 * maximum. An empty symbol marks an unused row.
	 */
	private String[][] table = new String[AppConfig.maxStocks][3];
	private int theme;
	private boolean adEnabled = AppConfig.ADMOB_ENABLED;

	private AdManager adHelper; // ADMOB Helper

	// open the search screen for this page
	private void startSearch() {

		// The page goes along as an extra so the search screen appends to the same saved list.
		// When the user comes back, onResume reloads and shows the new item.
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("page", page);
		intent.putExtras(bundle);
		intent.setClass(this, StockSearchActivity.class);
		this.startActivity(intent);

	}

	// remove checked stock items and save the rest to persistence
	private void deleteChecked() {

		int size = checkedFlags.size();

		// parse list hasChecked,
		for (int i = 0; i < size; i++) {

			// All four lists lose index i together so they stay aligned. The next row then shifts
			// into i, so i is stepped back and size refreshed. Example: flags [1,1,0] remove index
			// 0 twice and leave [0].
			if (checkedFlags.get(i) == 1) {

				// remove the stock item from list view
				symbols.remove(i);
				names.remove(i);
				checkedFlags.remove(i);
				types.remove(i);

				i--;

				size = checkedFlags.size();

			}
		}
		// The remaining rows are written back right away, so the store already reflects the delete
		// before updateCount reads it.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

		// save all
		save();

	}

	// return the number of checked items
	private int countChecked() {

		// The result picks the singular or plural word in the delete dialog.
		int cnt = 0;
		int size = checkedFlags.size();
		// parse list hasChecked,
		for (int i = 0; i < size; i++) {

			if (checkedFlags.get(i) == 1) {
				cnt++;
			}
		}

		return cnt;

	}

	// find symbol in whole opened stock items
	private int findRow(String symbol) {

		// Scans every table row, not just the filled ones. The second test skips empty rows.
		// Example: "ABC" stored at row 2 returns 2, and a symbol not present returns 1000.
		for (int i = 0; i < AppConfig.maxStocks; i++) {

			if (symbol.equals(table[i][0]) && !table[i][0].equals("")) {

				return i;
			}
		}

		// 1000 is the not-found value that save checks for.
		return 1000;

	}

	// get opened stocks list from persistence
	private void reload() {

		// get quantity number from persistence
		int sCount = store.countStocks(page);

		// Lists and table are emptied first, because reload runs on every resume and would
		// otherwise duplicate rows or keep quote fields of removed stocks.
		symbols.clear();
		names.clear();
		checkedFlags.clear();
		types.clear();
		for (int i = 0; i < AppConfig.maxStocks; i++) {
			table[i][0] = "";
			table[i][1] = "";
			table[i][2] = "";
		}
		if (sCount > 0) {
			// start load loadStocks data from persistence
			String stocks = store.loadStocks(page);
			// String.split drops trailing empty strings, so the "@@" after the last record adds no
			// empty item. Each item is read as type, symbol, name, bid, per.
			String[] items = stocks.split("@@");
			String sInfo;
			String[] fields;
			String sSymbol;
			String sName;
			String sBid;
			String sPer;
			String sType;

			int len = items.length;
			int index = 0;
			for (int i = 0; i < len; i++) {

				// Stops at the configured maximum so index never runs past the table's rows.
				if (index >= AppConfig.maxStocks) {
					break;
				}

				sInfo = items[i];
				fields = sInfo.split(";");
				sType = fields[0];
				sSymbol = fields[1];
				sName = fields[2];
				sBid = fields[3];
				sPer = fields[4];

				// save initial data
				symbols.add(sSymbol);
				names.add(sName);
				checkedFlags.add(0);
				types.add(sType);

				// Table rows are filled at the same index as the list entries. After a delete,
				// though, list positions move while the table does not.
				table[index][0] = sSymbol;
				table[index][1] = sBid;
				table[index][2] = sPer;

				index++;
			}

		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

	}

	private void save() {

		// Writes the same five-field, "@@"-terminated format that reload parses, replacing the
		// page's whole stored string.
		int size = symbols.size();
		String symbol, name, dt;
		int row;
		String bid;
		String per;
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < size; i++) {
			symbol = symbols.get(i);
			symbol = symbol.trim();
			name = names.get(i);
			name = name.trim();
			dt = types.get(i);
			// Quote fields are looked up by symbol, not by position, because deletions shift list
			// positions but leave the table as loaded. Example: after row 0 is deleted, the stock
			// at list position 1 is still found at table row 2.
			row = findRow(symbol);
			if (row != 1000) {
				bid = table[row][1];
				per = table[row][2];
			} else {
				// Stocks with no table row get the same "-" placeholders the search screen writes
				// for a new stock.
				bid = "-";
				per = "-";
			}

			builder.append(dt);
			builder.append(";");
			builder.append(symbol);
			builder.append(";");
			builder.append(name);
			builder.append(";");
			builder.append(bid);
			builder.append(";");
			builder.append(per);
			builder.append("@@");
		}
		store.saveStocks(page, builder.toString());

	}

	// load from persistence
	private void setupAdapter() {

		// Loads only type, symbol and name. The table is filled later by reload in onResume, which
		// also clears and refills these lists.
		int sCount = store.countStocks(page);

		if (sCount > 0) {

			String stocks = store.loadStocks(page);

			String[] items = stocks.split("@@");

			String sInfo;
			String[] fields;
			String sSymbol;
			String sName;

			String sType;

			int len = items.length;
			int index = 0;
			for (int i = 0; i < len; i++) {

				if (index >= AppConfig.maxStocks) {
					break;
				}

				sInfo = items[i];
				fields = sInfo.split(";");
				sType = fields[0];
				sSymbol = fields[1];
				sName = fields[2];

				// save initial data
				symbols.add(sSymbol);
				names.add(sName);
				checkedFlags.add(0);
				types.add(sType);

				index++;

			}

		}

		// The adapter is built over these list objects. reload and deleteChecked change them in
		// place and then call notifyDataSetChanged rather than replacing them.
		adapter = new StockListAdapter(this, symbols, names, checkedFlags, types, theme);

		listView.setAdapter(adapter);

	}

	// write remain number for opened stocks
	private void updateCount() {

		// store is set to null in onDestroy, after which this does nothing.
		if (store == null) {
			return;
		}

		// The count comes from the store, not from the in-memory list. Example: 3 saved stocks
		// with a maximum of 20 shows "3/20".
		int cnt = store.countStocks(page);
		TextView tv = this.findViewById(R.id.tvCount);
		tv.setText(cnt + "/" + AppConfig.maxStocks);

	}

	public void showDeleteDialog() {

		int cnt = countChecked();

		// custom dialog do delete stock
		final Dialog dialog = new Dialog(this);
		// styling
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The dialog can't be dismissed by back or by an outside touch, so only OK or Cancel
		// closes it.
		dialog.setCancelable(false);
		// setting custom layout to dialog
		if (theme == AppConfig.themeWhite) {
			dialog.setContentView(R.layout.dialog_delete_stock);
		} else {
			dialog.setContentView(R.layout.dialog_delete_stock_black);
		}
		// components
		TextView tvMsg = dialog.findViewById(R.id.tvMsg);
		String strCompany;
		if (cnt > 1) {
			strCompany = this.getString(R.string.str_stocks);
		} else {
			strCompany = this.getString(R.string.str_stock);
		}
		StringBuilder brf = new StringBuilder();
		brf.append(this.getString(R.string.str_removed)).append(": ").append(cnt).append(" ").append(strCompany);
		tvMsg.setText(brf.toString());

		// set ok click
		Button btnOK = dialog.findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Delete and save happen before the count refresh, so updateCount reads the
				// already-updated store.
				deleteChecked();
				dialog.dismiss();
				updateCount();

			}

		});
		// set cancel click
		Button btnCancel = dialog.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog.dismiss();

			}

		});
		// show custom dialog confirm message.
		dialog.show();

	}

	/**
	 * Stops at the first checked row. onClick uses it to decide between the dialog and a hint
	 * toast.
	 */
	public boolean hasChecked() {

		int size = checkedFlags.size();

		for (int i = 0; i < size; i++) {

			if (checkedFlags.get(i) == 1) {

				return true;
			}
		}

		return false;
	}

	@Override
	public void onBackPressed() {
		// Reports RESULT_OK to the calling activity before the normal back handling finishes this
		// screen.
		setResult(Activity.RESULT_OK);
		super.onBackPressed();
	}

	////////////////////////////////////////// ACTIVITY LIFE CYCLE
	////////////////////////////////////////// ////////////////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The store is created first because the saved theme decides which layout to inflate.
		store = new SettingsStore(this);
		theme = store.getTheme();
		if (theme == AppConfig.themeWhite) {
			setContentView(R.layout.activity_stock_edit);
		} else {
			setContentView(R.layout.activity_stock_edit_black);
		}

		Bundle bundle = this.getIntent().getExtras();
		// Requires the launching intent to carry extras with "page".
		page = bundle.getString("page");

		// The lists must exist before setupAdapter fills them and hands them to the adapter.
		symbols = new ArrayList<String>();
		names = new ArrayList<String>();
		checkedFlags = new ArrayList<Integer>();
		types = new ArrayList<String>();

		// add opened stock handler
		addButton = this.findViewById(R.id.btnAddStockItem);
		addButton.setOnClickListener(this);

		deleteButton = this.findViewById(R.id.btnDeleteStockItem);
		deleteButton.setOnClickListener(this);

		listView = this.findViewById(R.id.drag_list);
		// listView has to be bound before setupAdapter attaches the adapter to it.
		this.setupAdapter();

		// setup adHelper
		if (adEnabled) {
			adHelper = new AdManager(this);
			adHelper.load();
		}

	}

	@Override
	public void onDestroy() {
		// destroy adHelper
		if (adEnabled) {
			adHelper.destroy();
		}

		// Clearing the lists and nulling store turns a late updateCount into a no-op.
		super.onDestroy();
		// clean all maintaining data.
		symbols.clear();
		names.clear();
		checkedFlags.clear();
		types.clear();
		store = null;
	}

	@Override
	public void onPause() {
		// pause adHelper
		if (adEnabled) {
			adHelper.pause();
		}

		super.onPause();
		// Saving on pause writes pending changes before the search screen, which uses the same
		// store, appends to the list.
		save();

	}

	@Override
	public void onResume() {
		// Resume reloads from the store, so a stock just added on the search screen shows up, and
		// then refreshes the count.
		super.onResume();
		// resume adHelper
		if (adEnabled) {
			adHelper.resume();
		}

		// reload data for adapter
		this.reload();
		this.updateCount();

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnAddStockItem) {
			// The limit is checked against the in-memory list, which was refreshed from the store
			// on resume.
			if (symbols.size() < AppConfig.maxStocks) {
				startSearch();
			} else {
				Toast.makeText(getApplicationContext(), this.getString(R.string.str_the_max_item) + " " + AppConfig.maxStocks, Toast.LENGTH_SHORT).show();
			}
		} else if (v.getId() == R.id.btnDeleteStockItem) {
			if (hasChecked()) {
				showDeleteDialog();
			} else {
				Toast.makeText(getApplicationContext(), "Please check the deleted stock items", Toast.LENGTH_SHORT).show();
			}
		}
	}

}
