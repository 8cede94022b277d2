// Stand-in for Android-Image-Cropper's CropImageView (com.theartofdev.edmodo.cropper
// .CropImageView, with its Guidelines, CropShape and CropResult), which no registry serves here:
// the image with a crop window that the user drags into place.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows an image fitted to the view with a crop window over it: the largest window of the
 * aspect ratio, centred (or the whole image when the ratio is free). Dragging moves the window
 * within the image.
 */
public class CropImageView extends View {

    /** When the lines that cut the crop window in thirds are drawn. */
    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }

    /** The shape of the crop window. */
    public enum CropShape {
        RECTANGLE, OVAL
    }

    /** The crop written out, or a null uri when it could not be. */
    public static class CropResult {
        /**
         * Only the uri is carried; the library's CropResult also gives the cropped bitmap, the
         * error and the crop rect.
         */
        private final Uri uri;

        CropResult(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }

    private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint dimPaint = new Paint();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;
    private Guidelines guidelines = Guidelines.ON_TOUCH;
    private boolean oval;
    /** The crop window, in the image's pixels. */
    private final RectF crop = new RectF();
    private float lastX;
    private float lastY;
    private boolean touching;

    /**
     * Unlike the library's view, there is no constructor taking an AttributeSet, so this one
     * cannot be inflated from a layout.
     */
    public CropImageView(Context context) {
        super(context);
        dimPaint.setColor(0x99000000);
        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /** Shows bitmap with a crop window of aspectX:aspectY (free when 0), drawn as asked. */
    void setImage(Bitmap bitmap, int aspectX, int aspectY, boolean oval, Guidelines guidelines) {
        // One package-private call here stands for the library's separate public setters of image,
        // aspect ratio, shape and guidelines.
        this.bitmap = bitmap;
        this.oval = oval;
        this.guidelines = guidelines;
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        if (aspectX > 0 && aspectY > 0) {
            float scale = Math.min(width / aspectX, height / aspectY);
            width = aspectX * scale;
            height = aspectY * scale;
        }
        float left = (bitmap.getWidth() - width) / 2;
        float top = (bitmap.getHeight() - height) / 2;
        crop.set(left, top, left + width, top + height);
        invalidate();
    }

    /** The crop window in the image's pixels. */
    Rect getCropRect() {
        // With no image set this throws, where the library's getCropRect returns null.
        Rect rect = new Rect();
        crop.round(rect);
        rect.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        return rect;
    }

    /** How many view pixels an image pixel takes. */
    private float scale() {
        return Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float scale = scale();
        float left = (getWidth() - bitmap.getWidth() * scale) / 2;
        float top = (getHeight() - bitmap.getHeight() * scale) / 2;
        canvas.save();
        canvas.translate(left, top);
        canvas.scale(scale, scale);
        canvas.drawBitmap(bitmap, 0, 0, imagePaint);
        Path outside = new Path();
        outside.setFillType(Path.FillType.EVEN_ODD);
        outside.addRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), Path.Direction.CW);
        if (oval) {
            outside.addOval(crop, Path.Direction.CW);
        } else {
            outside.addRect(crop, Path.Direction.CW);
        }
        canvas.drawPath(outside, dimPaint);
        canvas.restore();

        RectF window = new RectF(left + crop.left * scale, top + crop.top * scale,
                left + crop.right * scale, top + crop.bottom * scale);
        if (oval) {
            canvas.drawOval(window, linePaint);
        } else {
            canvas.drawRect(window, linePaint);
        }
        if (guidelines == Guidelines.ON || (guidelines == Guidelines.ON_TOUCH && touching)) {
            for (int third = 1; third < 3; third++) {
                float x = window.left + window.width() * third / 3;
                float y = window.top + window.height() * third / 3;
                canvas.drawLine(x, window.top, x, window.bottom, linePaint);
                canvas.drawLine(window.left, y, window.right, y, linePaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        // Drags only move the window; the library also resizes it by its edges and corners, which
        // never happens here.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                break;
            case MotionEvent.ACTION_MOVE:
                float scale = scale();
                float dx = (event.getX() - lastX) / scale;
                float dy = (event.getY() - lastY) / scale;
                dx = Math.max(-crop.left, Math.min(bitmap.getWidth() - crop.right, dx));
                dy = Math.max(-crop.top, Math.min(bitmap.getHeight() - crop.bottom, dy));
                crop.offset(dx, dy);
                break;
            default:
                touching = false;
                break;
        }
        lastX = event.getX();
        lastY = event.getY();
        invalidate();
        return true;
    }
}
