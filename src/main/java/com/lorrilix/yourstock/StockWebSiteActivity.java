/*
 * Shows seven buttons, each opening a web page whose address comes from a string resource.
 * openSite either starts the in-app WebViewActivity with the URL, a label and display flags as
 * extras, or, when AppConfig.useInAppBrowser is false, hands the URL to any app that can view it.
 * The layout follows the stored theme. When ads are enabled, the ad helper is loaded in onCreate
 * and paused, resumed and destroyed with the activity.
 */
package com.lorrilix.yourstock;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lorrilix.yourlondonstock.R;
import com.lorrilix.yourstock.webview.WebViewActivity;

import ads.AdManager;

import util.SettingsStore;
import util.AppConfig;

public class StockWebSiteActivity extends Activity implements View.OnClickListener {

	private AdManager adHelper;
	private boolean adEnabled = AppConfig.ADMOB_ENABLED;
	private SettingsStore store;
	private int theme;

	private void openSite(String url, String company, boolean isJavaScript) {

		if (AppConfig.useInAppBrowser) {

			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("url", url);
			bundle.putString("company", company);
			// The in-app browser is told not to show ads, to use the caller's JavaScript choice
			// and to show its button row.
			bundle.putBoolean("enableAdmob", false);
			bundle.putBoolean("isJavaScript", isJavaScript);
			bundle.putBoolean("buttonLayoutVisibility", true);
			intent.putExtras(bundle);
			intent.setClass(this, WebViewActivity.class);
			this.startActivity(intent);

		} else {

			// startActivity throws ActivityNotFoundException when no app can view the URL. It is
			// caught here, so the click then simply does nothing.
			try {
				// A view intent opens the URL, attached as its data, in the default browser app.
				Intent main = new Intent(Intent.ACTION_VIEW);
				main.setData(Uri.parse(url));
				this.startActivity(main);

			} catch (Exception e) {
			}

		}

	}

	/**
	 * All seven buttons share this activity as listener, and onClick tells them apart by view id.
	 */
	private void bindButtons() {

		Button button;
		button = this.findViewById(R.id.btnWebSite1);
		button.setOnClickListener(this);
		button = this.findViewById(R.id.btnWebSite2);
		button.setOnClickListener(this);
		button = this.findViewById(R.id.btnWebSite3);
		button.setOnClickListener(this);
		button = this.findViewById(R.id.btnWebSite4);
		button.setOnClickListener(this);
		button = this.findViewById(R.id.btnWebSite5);
		button.setOnClickListener(this);
		button = this.findViewById(R.id.btnWebSite6);
		button.setOnClickListener(this);
		button = this.findViewById(R.id.btnWebSite7);
		button.setOnClickListener(this);

	}

	public String getStr(int resID) {
		return this.getString(resID);
	}

	//////////////////////////////////// ACTIVITY LIFE CYCLE ////////////////////////////////////

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		store = new SettingsStore(this);
		theme = store.getTheme();
		// The stored theme picks between the light and dark layout, and both must contain all
		// seven button ids.
		if (theme == AppConfig.themeWhite) {
			setContentView(R.layout.activity_stock_web_site);
		} else {
			setContentView(R.layout.activity_stock_web_site_black);
		}
		bindButtons();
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

		super.onDestroy();
	}

	@Override
	public void onPause() {
		// pause adHelper
		if (adEnabled) {
			adHelper.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// resume adHelper
		if (adEnabled) {
			adHelper.resume();
		}
	}

	////////////////////////////////////// EVENTS //////////////////////////////////////

	@Override
	public void onClick(View v) {
		String company = "";
		String link = "";
		// Each branch pairs an address from string resources with the label passed to the in-app
		// browser.
		if (v.getId() == R.id.btnWebSite1) {
			link = getStr(R.string.str_website_address_1);
			company = "London Stock Exchange";
		} else if (v.getId() == R.id.btnWebSite2) {
			link = getStr(R.string.str_website_address_2);
			company = "Newsnow";
		} else if (v.getId() == R.id.btnWebSite3) {
			link = getStr(R.string.str_website_address_3);
			company = "Google";
		} else if (v.getId() == R.id.btnWebSite4) {
			link = getStr(R.string.str_website_address_4);
			company = "Reuters";
		} else if (v.getId() == R.id.btnWebSite5) {
			link = getStr(R.string.str_website_address_5);
			company = "BBC";
		} else if (v.getId() == R.id.btnWebSite6) {
			link = getStr(R.string.str_website_address_6);
			company = "Finance";
		} else if (v.getId() == R.id.btnWebSite7) {
			link = getStr(R.string.str_website_address_7);
			company = "The Telegraph";
		} 
		// JavaScript is always requested for these pages, but the flag matters only on the in-app
		// browser path.
		openSite(link, company, true);
	}

}
