/*
 * The clip path is rebuilt on each size change and applied around the ImageView's own drawing.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its picture cut to a circle (a profile picture), the circle being as
 * large as the view's shorter side.
 */
public class RoundedImageView extends ImageView {

    /**
     * Reused by every draw.
     */
    private final Path clip = new Path();

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        clip.reset();
        // A 120×80 view gives centre (60, 40) and radius 40, so the picture's parts left and right
        // of that circle are cut off.
        clip.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // The clip holds only for super.onDraw; save and restore keep it from outlasting this
        // draw.
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
