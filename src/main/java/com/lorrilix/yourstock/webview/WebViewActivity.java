/*
 * Displays one web page inside the app from extras read in onCreate, optionally with back and
 * forward buttons and a banner ad. Whether ads run is decided once in onCreate. The pause, resume
 * and destroy overrides pass those events to the ad manager only when ads run.
 */
package com.lorrilix.yourstock.webview;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorrilix.yourlondonstock.R;

import ads.AdManager;
import util.AppConfig;
import util.SettingsStore;

/**
 * Shows the page at the "url" extra, titled with "company": JavaScript per "isJavaScript", the back
 * and forward bar per "buttonLayoutVisibility" and ads per "enableAdmob".
 */
public class WebViewActivity extends Activity implements View.OnClickListener
{
    private WebView webView;
    private AdManager adManager;
    /**
     * True exactly when adManager was created, so the lifecycle methods never reach a null
     * manager.
     */
    private boolean adsEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (new SettingsStore(this).getTheme() == AppConfig.themeWhite)
        {
            setContentView(R.layout.activity_web_view);
        }
        else
        {
            setContentView(R.layout.activity_web_view_black);
        }

        Bundle bundle = getIntent().getExtras();
        setTitle(bundle.getString("company"));
        // A missing flag reads as false and hides the bar; the button listeners are set either
        // way.
        findViewById(R.id.layoutButtons).setVisibility(bundle.getBoolean("buttonLayoutVisibility") ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnForward).setOnClickListener(this);

        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(bundle.getBoolean("isJavaScript"));
        // Links open here rather than in another browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(bundle.getString("url"));

        // Ads need both the app-wide switch and the caller's extra.
        adsEnabled = AppConfig.ADMOB_ENABLED && bundle.getBoolean("enableAdmob");
        if (adsEnabled)
        {
            adManager = new AdManager(this);
            adManager.load();
        }
    }

    @Override
    public void onClick(View v)
    {
        // A tap with no history in that direction does nothing.
        if (v.getId() == R.id.btnBack && webView.canGoBack())
        {
            webView.goBack();
        }
        else if (v.getId() == R.id.btnForward && webView.canGoForward())
        {
            webView.goForward();
        }
    }

    @Override
    public void onDestroy()
    {
        if (adsEnabled)
        {
            // The ad is released before the activity's own teardown; in onResume the order is
            // reversed, with super first.
            adManager.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        if (adsEnabled)
        {
            adManager.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (adsEnabled)
        {
            adManager.resume();
        }
    }
}
