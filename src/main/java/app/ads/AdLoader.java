package app.ads;

import android.content.Context;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.internal.ads.lx;
import com.google.android.gms.internal.ads.ve0;

import adrequest.AdRequestConfig;

/** Helper class for loading ads. */
public class AdLoader
{
    /**
     * Wrapped response object; only its response id is read, through getResponseId.
     */
    private final lx response;

    public AdLoader(lx response)
    {
        this.response = response;
    }

    /**
     * Loads an ad using the given ad size and request. The result is passed to the provided
     * {@link AdLoadCallback}.
     *
     * @param callback must not be {@code null}.
     */
    public static void loadAd(
            @RecentlyNonNull Context context,
            @RecentlyNonNull AdSize adSize,
            AdRequestConfig request,
            @RecentlyNonNull AdLoadCallback callback)
    {
        // A null request passes null request data through, so the loader sees no request data
        // rather than failing here.
        new ve0(context, adSize,
                request == null ? null : request.getRequestData()).b(
                callback);
    }

    @RecentlyNonNull
    public String getResponseId()
    {
        return response.a();
    }
}
