// Stand-in for the ad SDK's ad size class (no ads are served here): a width and a height in dp.
package com.google.android.gms.ads;

public class a_2
{
    public final int width;
    public final int height;

    public a_2(int width, int height)
    {
        this.width = width;
        this.height = height;
    }
}
