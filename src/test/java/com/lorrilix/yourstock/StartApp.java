/*
 * Starts the local TestServer, saves two London stocks on page "0" and sets up the launcher. It
 * then lays the launcher's window out at a phone size, prints every non-empty text on it and draws
 * it into a PNG. Native graphics mode makes the drawing produce real pixels.
 */
package com.lorrilix.yourstock;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import util.SettingsStore;

/**
 * The start (see README): the launcher under Robolectric with two London stocks on page "0",
 * printing the texts on its screen and saving target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        TestServer.start();
        // A plain activity is used as the context here, and it reaches the same preferences file
        // the launcher reads.
        new SettingsStore(Robolectric.setupActivity(Activity.class))
                .saveStocks("0", "S;VOD.L;Vodafone Group plc;-;-@@S;BP.L;BP p.l.c.;-;-@@");
        Activity launcher = Robolectric.setupActivity(MainActivity.class);
        View screen = launcher.getWindow().getDecorView();
        // The window is measured and laid out at a fixed 1080×1920, so the views have sizes and
        // fill a bitmap of the same size.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        printTexts(screen);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png"))
        {
            // PNG is lossless, so the quality argument of 100 has no effect on the result.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The path is relative to the working directory, so the file lands in target when the test
        // runs from the module root.
        System.out.println("screenshot: target/start-screen.png");
    }

    /**
     * Walks the view tree depth first and prints texts in layout order, skipping empty TextViews.
     */
    private static void printTexts(View view)
    {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
