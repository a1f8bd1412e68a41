// Stand-in for the ad SDK's ad size class (no ads are served here): a width and a height in dp.
package com.google.android.gms.ads;

public class AdSize
{
    private final int width;
    private final int height;

    public AdSize(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }
}
