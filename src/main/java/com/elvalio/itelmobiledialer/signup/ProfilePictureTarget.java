package com.elvalio.itelmobiledialer.signup;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.elvalio.itelmobiledialer.util.ImageUtil;

// Referenced classes of package com.elvalio.itelmobiledialer.signup:
//            ProfileInfoUpdateActivity, FacebookProfileCallback

final class ProfilePictureTarget extends SimpleTarget {

    /**
     * The size 256 x 256 is passed to the superclass unchanged.
     */
    ProfilePictureTarget(FacebookProfileCallback facebookprofilecallback) {
        super(256, 256);


        facebookCallback = facebookprofilecallback;
    }

    /**
     * Shows the loaded bitmap, saves it as the pending upload, scans it, then offers the crop
     * screen. A successful crop later replaces pendingUploadUri. The dialog is dismissed whether
     * or not a bitmap arrived.
     */
    @Override
    public final void onResourceReady(Object obj, GlideAnimation c1) {

        Bitmap bitmap = (Bitmap)obj;
        if (bitmap != null) {
            facebookCallback.himself.profileImageView.setImageBitmap(bitmap);
            facebookCallback.himself.pendingUploadUri = ImageUtil.saveProfilePicture(bitmap);
            MediaScannerConnection.scanFile(
                    facebookCallback.himself,
                    new String[]{facebookCallback.himself.pendingUploadUri.getPath()},
                    null,
                    new MediaScanListener(this));
            facebookCallback.himself.cropImage(facebookCallback.himself.pendingUploadUri);
        }

        if (facebookCallback.dialog != null) {
            facebookCallback.dialog.dismiss();
        }
    }

    /**
     * The failure override dismisses the same dialog, so it never stays open after the picture
     * load ends.
     */
    @Override
    public final void onLoadFailed(Exception exception, Drawable drawable) {

        super.onLoadFailed(exception, drawable);
        if (facebookCallback.dialog != null) {
            facebookCallback.dialog.dismiss();
        }
    }

    final FacebookProfileCallback facebookCallback;
}
