/*
 * Glide target that receives the Facebook profile picture decoded at 256x256. It shows the bitmap
 * in the activity's image view, saves it with ImageUtil and stores the saved URI as
 * pendingUploadUri. It then asks the media scanner to index the file and sends it to the cropper.
 * The progress dialog from FacebookProfileCallback is closed whether the load succeeds or fails.
 */
package com.elvalio.itelmobiledialer.signup;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.elvalio.itelmobiledialer.util.ImageUtil;

final class ProfilePictureTarget extends SimpleTarget<Bitmap> {

    ProfilePictureTarget(FacebookProfileCallback facebookCallback) {
        // The size given to SimpleTarget is the size Glide is asked to decode the bitmap to.
        super(256, 256);


        this.facebookCallback = facebookCallback;
    }

    @Override
    public final void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {

        if (bitmap != null) {
            facebookCallback.activity.profileImageView.setImageBitmap(bitmap);
            // Saved before scanning and cropping, because both read pendingUploadUri.
            facebookCallback.activity.pendingUploadUri = ImageUtil.saveProfilePicture(bitmap);
            MediaScannerConnection.scanFile(
                    facebookCallback.activity,
                    new String[]{facebookCallback.activity.pendingUploadUri.getPath()},
                    null,
                    new MediaScanListener(this));
            // If the cropper starts, its result later replaces pendingUploadUri; otherwise the
            // saved file stays as the upload.
            facebookCallback.activity.cropImage(facebookCallback.activity.pendingUploadUri);
        }

        if (facebookCallback.dialog != null) {
            facebookCallback.dialog.dismiss();
        }
    }

    @Override
    public final void onLoadFailed(Exception exception, Drawable drawable) {

        // Calls the base class handler before closing the dialog.
        super.onLoadFailed(exception, drawable);
        if (facebookCallback.dialog != null) {
            facebookCallback.dialog.dismiss();
        }
    }

    final FacebookProfileCallback facebookCallback;
}
