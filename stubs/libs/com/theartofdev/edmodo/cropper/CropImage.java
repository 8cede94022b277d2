// Stand-in for Android-Image-Cropper's CropImage (com.theartofdev.edmodo.cropper.CropImage: its
// activity and getActivityResult, and its ActivityBuilder's steps that the app uses), which no
// registry serves here. It starts CropImageActivity, which really crops.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

/** Starts the crop screen and reads what it gives back. */
public final class CropImage {

    /** The request code the crop screen is started with, and its result comes back under. */
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    static final String EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    static final String EXTRA_OUTPUT = "CROP_IMAGE_EXTRA_OUTPUT";
    static final String EXTRA_GUIDELINES = "CROP_IMAGE_EXTRA_GUIDELINES";
    static final String EXTRA_OVAL = "CROP_IMAGE_EXTRA_OVAL";
    static final String EXTRA_ASPECT_X = "CROP_IMAGE_EXTRA_ASPECT_X";
    static final String EXTRA_ASPECT_Y = "CROP_IMAGE_EXTRA_ASPECT_Y";
    static final String EXTRA_FORMAT = "CROP_IMAGE_EXTRA_FORMAT";
    static final String EXTRA_REQUESTED_WIDTH = "CROP_IMAGE_EXTRA_REQUESTED_WIDTH";
    static final String EXTRA_REQUESTED_HEIGHT = "CROP_IMAGE_EXTRA_REQUESTED_HEIGHT";
    static final String EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

    /** A crop screen for the image at uri. */
    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /** The crop screen's result in data, or null when there is no data. */
    public static ActivityResult getActivityResult(Intent data) {
        // Only the crop's uri comes back; the library's result also carries the source uri, the
        // crop rectangle and any error.
        return data == null ? null : new ActivityResult((Uri) data.getParcelableExtra(EXTRA_RESULT));
    }

    /** What the crop screen gives back. */
    public static final class ActivityResult extends CropImageView.CropResult {

        ActivityResult(Uri uri) {
            super(uri);
        }
    }

    /**
     * The crop screen's options. By default the crop window may have any shape and starts as the
     * whole image, and the crop is kept at its own size.
     */
    public static final class ActivityBuilder {
        private final Uri source;
        private CropImageView.Guidelines guidelines = CropImageView.Guidelines.ON_TOUCH;
        private Uri output;
        private boolean oval;
        private Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        private int aspectX;
        private int aspectY;
        private boolean fixAspectRatio;
        private int requestedWidth;
        private int requestedHeight;

        ActivityBuilder(Uri source) {
            this.source = source;
        }

        /** When the thirds of the crop window are drawn. */
        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            this.guidelines = guidelines;
            return this;
        }

        /** Where the crop is written; a file in the cache when null. */
        public ActivityBuilder setOutputUri(Uri output) {
            this.output = output;
            return this;
        }

        /** OVAL: the crop window is drawn as an oval, as the picture is shown. */
        public ActivityBuilder setCropShape(CropImageView.CropShape cropShape) {
            oval = cropShape == CropImageView.CropShape.OVAL;
            return this;
        }

        /** The format the crop is written in. */
        public ActivityBuilder setOutputCompressFormat(Bitmap.CompressFormat format) {
            this.format = format;
            return this;
        }

        /** True: the crop window keeps the aspect ratio (1:1 unless set). */
        public ActivityBuilder setFixAspectRatio(boolean fixAspectRatio) {
            this.fixAspectRatio = fixAspectRatio;
            return this;
        }

        /** The crop window's aspect ratio, e.g. (1, 1) for a square; it is then kept. */
        public ActivityBuilder setAspectRatio(int aspectX, int aspectY) {
            this.aspectX = aspectX;
            this.aspectY = aspectY;
            fixAspectRatio = true;
            return this;
        }

        /** A larger crop is scaled down to fit in width x height. */
        public ActivityBuilder setRequestedSize(int width, int height) {
            requestedWidth = width;
            requestedHeight = height;
            return this;
        }

        /** Opens the crop screen for a result under CROP_IMAGE_ACTIVITY_REQUEST_CODE. */
        public void start(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class);
            intent.putExtra(EXTRA_SOURCE, source);
            intent.putExtra(EXTRA_OUTPUT, output);
            intent.putExtra(EXTRA_GUIDELINES, guidelines.name());
            intent.putExtra(EXTRA_OVAL, oval);
            // With the ratio fixed, a side left at 0 counts as 1, so setFixAspectRatio(true) alone
            // sends 1:1 and (16, 0) sends 16:1; unfixed sends 0:0.
            intent.putExtra(EXTRA_ASPECT_X, fixAspectRatio ? Math.max(aspectX, 1) : 0);
            intent.putExtra(EXTRA_ASPECT_Y, fixAspectRatio ? Math.max(aspectY, 1) : 0);
            intent.putExtra(EXTRA_FORMAT, format.name());
            intent.putExtra(EXTRA_REQUESTED_WIDTH, requestedWidth);
            intent.putExtra(EXTRA_REQUESTED_HEIGHT, requestedHeight);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }
}
