// Stand-in for the ad SDK's ad loader: it serves no ads, and answers each load with an empty
// response whose id names the size asked for.
package com.google.android.gms.internal.ads;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdSize;

import app.ads.AdLoadCallback;
import app.ads.AdLoader;

public class ve0
{
    private final AdSize adSize;

    public ve0(Context context, AdSize adSize, Bundle requestData)
    {
        this.adSize = adSize;
    }

    public void b(AdLoadCallback callback)
    {
        callback.onAdLoaded(new AdLoader(new lx("stand-in " + adSize.getWidth() + "x" + adSize.getHeight())));
    }
}
