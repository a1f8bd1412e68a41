/*
 * Draws a price line over volume bars from two arrays given through setData, which replaces them
 * and triggers a redraw. onDraw scales prices between their low and high and volumes against their
 * maximum, giving each day an equal-width slot.
 */
package com.lorrilix.yourstock.combinechart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** A price line over volume bars, one point and one bar a day. */
public class CombineChartView extends View
{
    private float[] prices = new float[0];
    private float[] volumes = new float[0];
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint();

    public CombineChartView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        linePaint.setColor(Color.rgb(0x1E, 0x6F, 0xD9));
        linePaint.setStrokeWidth(4f);
        barPaint.setColor(Color.GRAY);
    }

    public void setData(float[] prices, float[] volumes)
    {
        this.prices = prices;
        this.volumes = volumes;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        int n = prices.length;
        if (n == 0)
        {
            return;
        }
        float width = getWidth();
        float height = getHeight();
        // The line takes the upper two thirds, the bars the lower third.
        float lineHeight = height * 2 / 3;
        float step = width / n;
        // maxVolume starts at 1, and range falls back to 1 for flat prices, so neither division is
        // ever by zero.
        float low = Float.MAX_VALUE, high = -Float.MAX_VALUE, maxVolume = 1f;
        for (int i = 0; i < n; i++)
        {
            low = Math.min(low, prices[i]);
            high = Math.max(high, prices[i]);
            maxVolume = Math.max(maxVolume, volumes[i]);
        }
        float range = high > low ? high - low : 1f;
        float lastX = 0, lastY = 0;
        for (int i = 0; i < n; i++)
        {
            // Each day is centred in its slot, and its bar is two thirds of the slot wide: a width
            // of 300 with three days gives step 100 and centres at 50, 150 and 250.
            float x = step * i + step / 2;
            canvas.drawRect(x - step / 3, height - (height - lineHeight) * volumes[i] / maxVolume, x + step / 3, height, barPaint);
            // The low price maps to lineHeight minus 10 and the high price to 10; with a height of
            // 300, lineHeight is 200, so prices span y from 10 to 190.
            float y = lineHeight - 10 - (lineHeight - 20) * (prices[i] - low) / range;
            if (i > 0)
            {
                canvas.drawLine(lastX, lastY, x, y, linePaint);
            }
            lastX = x;
            lastY = y;
        }
    }
}
