/*
 * Starts one 320 by 50 banner load for the given activity with an empty request and keeps the
 * loaded ad. The ad is cleared on a failed load or on destroy, and pause and resume set the paused
 * flag.
 */
package ads;

import android.app.Activity;

import com.google.android.gms.ads.AdSize;

import adrequest.AdRequestConfig;
import app.ads.AdLoadCallback;
import app.ads.AdLoader;

/** Loads a banner ad for one activity and follows its pause, resume and destroy. */
public class AdManager
{
    private final Activity activity;
    /**
     * Null until a load succeeds, and null again after a failed load or destroy.
     */
    private AdLoader ad;
    private boolean paused;

    public AdManager(Activity activity)
    {
        this.activity = activity;
    }

    public void load()
    {
        AdLoader.loadAd(activity, new AdSize(320, 50), new AdRequestConfig(), new AdLoadCallback()
        {
            @Override
            public void onAdLoaded(AdLoader loaded)
            {
                ad = loaded;
            }

            @Override
            public void onAdFailedToLoad(String error)
            {
                ad = null;
            }
        });
    }

    public void pause()
    {
        paused = true;
    }

    public void resume()
    {
        paused = false;
    }

    public void destroy()
    {
        ad = null;
    }
}
