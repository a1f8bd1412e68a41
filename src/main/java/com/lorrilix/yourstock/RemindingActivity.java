/*
 * Shows a themed thank-you screen with two buttons: OK just closes it, and the other opens an app
 * store listing before closing. Which listing is opened, and which message tvMsg4 shows, both
 * depend on whether the device runs KitKat or later. The SDK checks in onClick and onCreate must
 * stay in step so that the text describes the app being linked.
 */
package com.lorrilix.yourstock;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorrilix.yourlondonstock.R;

import util.AppConfig;
import util.SettingsStore;

public class RemindingActivity extends Activity implements View.OnClickListener
{
    private Button okButton;
    private Button appButton;
    private SettingsStore prefs;

    /**
     * Opens the listing used on devices older than KitKat; if no app can handle the market link,
     * the exception is swallowed and nothing opens.
     */
    private void openLoanCalculatorStore()
    {
        String appPackageName = "com.sampledev.creditplanner";
        Uri uri = Uri.parse("market://details?id=" + appPackageName);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try
        {
            startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            // no app store on the device
        }
    }

    private void openXwStockStore()
    {
        String appPackageName = "com.sampledev.worldquotes";
        Uri uri = Uri.parse("market://details?id=" + appPackageName);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try
        {
            startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            // no app store on the device
        }
    }

    @Override
    public void onClick(View v)
    {
        // Any view other than btnOK is treated as the app button, since only these two views
        // register this listener.
        if (v.getId() == R.id.btnOK)
        {
        }
        else//btnApp
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                openXwStockStore();
            }
            else
            {
                openLoanCalculatorStore();
            }
        }

        // Both buttons end the screen, whether or not the store could be opened.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.prefs = new SettingsStore(this);
        int theme = this.prefs.getTheme();

        if (theme == AppConfig.themeWhite)
        {
            setContentView(R.layout.activity_reminding);
        }
        else
        {
            setContentView(R.layout.activity_reminding_black);
        }

        okButton = findViewById(R.id.btnOK);
        okButton.setOnClickListener(this);

        appButton = findViewById(R.id.btnApp);
        appButton.setOnClickListener(this);

        TextView msg4TextView = findViewById(R.id.tvMsg4);

        // Same SDK test as onClick, so the message matches the listing the app button opens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            msg4TextView.setText(R.string.str_reminding_thanksgiving1);
        }
        else
        {
            msg4TextView.setText(R.string.str_reminding_thanksgiving_loan_calculator);
        }
    }
}
