// Stand-in for the ad SDK's ad loader: it serves no ads, and answers each load with an empty
// response whose id names the size asked for.
package com.google.android.gms.internal.ads;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.a_2;

import app.ads.AdLoadCallback;
import app.ads.AdLoader;

public class ve0
{
    private final a_2 adSize;

    public ve0(Context context, a_2 adSize, Bundle requestData)
    {
        this.adSize = adSize;
    }

    public void b(AdLoadCallback callback)
    {
        callback.onAdLoaded(new AdLoader(new lx("stand-in " + adSize.width + "x" + adSize.height)));
    }
}
