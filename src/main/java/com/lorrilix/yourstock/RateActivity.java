/*
 * Shows a rating prompt styled by the saved theme and records the user's choice through
 * SettingsStore: "later" asks it to remind again, while "never" and "rate" both mark the app as
 * rated, and "rate" also opens this app's store listing. Each choice closes the screen.
 */
package com.lorrilix.yourstock;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.lorrilix.yourlondonstock.R;

import util.AppConfig;
import util.SettingsStore;

public class RateActivity extends Activity
{
    private SettingsStore prefs;

    /**
     * Back presses are ignored, so the prompt closes only through one of its three buttons.
     */
    @Override
    public void onBackPressed()
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.prefs = new SettingsStore(this);
        int theme = this.prefs.getTheme();

        if (theme == AppConfig.themeWhite)
        {
            setContentView(R.layout.activity_rate);
        }
        else
        {
            setContentView(R.layout.activity_rate_black);
        }
    }

    public void onLater(View view)
    {
        this.prefs.remindLater();
        finish();
    }

    public void onNever(View view)
    {
        this.prefs.setRated(true);

        finish();
    }

    public void onRate(View view)
    {
        // The rated flag is set before the store is opened, so it is saved even when no store app
        // can handle the link and the intent fails.
        this.prefs.setRated(true);

        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try
        {
            startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            // no app store on the device
        }

        finish();
    }
}
