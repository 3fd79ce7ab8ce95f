/*
 * Draws a ring sized to the view's shorter side and centred in it: a light grey full circle, a
 * blue arc clockwise from the top for the done share, then the number with a percent sign;
 * setProgress clamps the value and repaints.
 */
package com.galnovik.android.melridex.widget.load;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Circular percent progress: a grey ring, the done part of it and the percent in the middle.
 */
public class LoadingCircleView extends View
{

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final RectF oval = new RectF();

    private int progress;

    public LoadingCircleView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setProgress(int progress)
    {
        // Out-of-range values are clamped: 150 shows 100% and -5 shows 0%.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        int size = Math.min(getWidth(), getHeight());
        float stroke = size / 12f;
        // Insetting by half the stroke keeps the ring inside the square; in a 300×200 view the
        // side is 200, the stroke about 16.7, and the ring is shifted 50 px right.
        oval.set(stroke / 2, stroke / 2, size - stroke / 2, size - stroke / 2);
        oval.offset((getWidth() - size) / 2f, (getHeight() - size) / 2f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(Color.rgb(87, 135, 182));
        canvas.drawArc(oval, -90, 360f * progress / 100, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(size / 4f);
        paint.setTextAlign(Paint.Align.CENTER);
        // ascent is negative, so moving the baseline down by half of ascent plus descent centres
        // the glyphs on the ring's middle.
        canvas.drawText(progress + "%", oval.centerX(),
            oval.centerY() - (paint.ascent() + paint.descent()) / 2, paint);
    }

}
