// Stand-in for Android-Image-Cropper's CropImage (com.theartofdev.edmodo.cropper.CropImage,
// called by shrunk names: a(Uri) activity, a(Intent) getActivityResult, and its ActivityBuilder's
// steps), which no registry serves here. It starts CropImageActivity, which really crops.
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
    static final String EXTRA_REQUESTED_SIZE = "CROP_IMAGE_EXTRA_REQUESTED_SIZE";
    static final String EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

    /** activity: a crop screen for the image at uri. */
    public static ActivityBuilder a(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /** getActivityResult: the crop screen's result in data, or null when there is no data. */
    public static CropImageView.a a(Intent data) {
        return data == null ? null : new CropImageView.a((Uri) data.getParcelableExtra(EXTRA_RESULT));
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
        private int requestedSize;

        ActivityBuilder(Uri source) {
            this.source = source;
        }

        /** setGuidelines: when the thirds of the crop window are drawn. */
        public ActivityBuilder a(CropImageView.Guidelines guidelines) {
            this.guidelines = guidelines;
            return this;
        }

        /** setOutputUri: where the crop is written; a file in the cache when null. */
        public ActivityBuilder a(Uri output) {
            this.output = output;
            return this;
        }

        /** setCropShape(OVAL): the crop window is drawn as an oval, as the picture is shown. */
        public ActivityBuilder c() {
            oval = true;
            return this;
        }

        /** setOutputCompressFormat. */
        public ActivityBuilder a(Bitmap.CompressFormat format) {
            this.format = format;
            return this;
        }

        /** setFixAspectRatio(true): the crop window keeps the aspect ratio (1:1 unless set). */
        public ActivityBuilder d() {
            fixAspectRatio = true;
            return this;
        }

        /** setAspectRatio(1, 1): a square crop window. */
        public ActivityBuilder b() {
            aspectX = 1;
            aspectY = 1;
            fixAspectRatio = true;
            return this;
        }

        /** setRequestedSize(512, 512): a larger crop is scaled down to fit in 512 x 512. */
        public ActivityBuilder a() {
            requestedSize = 512;
            return this;
        }

        /** start: opens the crop screen for a result under CROP_IMAGE_ACTIVITY_REQUEST_CODE. */
        public void a(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class);
            intent.putExtra(EXTRA_SOURCE, source);
            intent.putExtra(EXTRA_OUTPUT, output);
            intent.putExtra(EXTRA_GUIDELINES, guidelines.name());
            intent.putExtra(EXTRA_OVAL, oval);
            intent.putExtra(EXTRA_ASPECT_X, fixAspectRatio ? Math.max(aspectX, 1) : 0);
            intent.putExtra(EXTRA_ASPECT_Y, fixAspectRatio ? Math.max(aspectY, 1) : 0);
            intent.putExtra(EXTRA_FORMAT, format.name());
            intent.putExtra(EXTRA_REQUESTED_SIZE, requestedSize);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }
}
