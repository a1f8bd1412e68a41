package app.ads;

/** Told the outcome of {@link AdLoader#loadAd}. */
public abstract class AdLoadCallback
{
    /**
     * Subclasses must give both; AdManager keeps the ad or clears it.
     */
    public abstract void onAdLoaded(AdLoader ad);

    public abstract void onAdFailedToLoad(String error);
}
