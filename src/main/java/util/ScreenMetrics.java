package util;

import android.content.Context;

/** The display's size in pixels. */
public class ScreenMetrics
{
    public final int width;

    public ScreenMetrics(Context context)
    {
        // Read once at construction; a later change of display size is not seen.
        this.width = context.getResources().getDisplayMetrics().widthPixels;
    }
}
