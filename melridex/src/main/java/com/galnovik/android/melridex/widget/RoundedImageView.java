/*
 * Clips the normal ImageView drawing to a rounded rectangle the size of the view and, only while
 * the view is selected, strokes a rounded border inside that edge; path, rect and paint are reused
 * on every draw.
 */
package com.galnovik.android.melridex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView clipped to rounded corners. A selected view gets a border.
 */
public class RoundedImageView extends ImageView
{

    private final Path path = new Path();

    private final RectF rect = new RectF();

    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float radius;

    public RoundedImageView(Context context)
    {
        this(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // Sizes are in dp: at density 2 the corner radius is 12 px and the stroke 6 px.
        radius = 6 * density;
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(3 * density);
        border.setColor(0xFF5787B6);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        rect.set(0, 0, getWidth(), getHeight());
        path.reset();
        path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        // save/restore limits the clip to the image, so the border drawn afterwards is not
        // clipped.
        canvas.save();
        canvas.clipPath(path);
        super.onDraw(canvas);
        canvas.restore();
        if (isSelected())
        {
            float half = border.getStrokeWidth() / 2;
            // A stroke is centred on its outline, so insetting by half its width keeps all of it
            // inside the view; with a 6 px stroke the rect shrinks 3 px on each side.
            rect.inset(half, half);
            canvas.drawRoundRect(rect, radius, radius, border);
        }
    }

}
