package com.elvalio.itelmobiledialer.signup;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.elvalio.itelmobiledialer.util.AppLog;

// Referenced classes of package com.elvalio.itelmobiledialer.signup:
//            ProfilePictureTarget

final class MediaScanListener implements MediaScannerConnection.MediaScannerConnectionClient {

    /**
     * The target reference is only stored; the callbacks below just log.
     */
    MediaScanListener(ProfilePictureTarget profilepicturetarget) {

        target = profilepicturetarget;
    }

    @Override
    public final void onMediaScannerConnected() {

        AppLog.d("onMediaScannerConnected");
    }

    /**
     * Logs the path of the scanned profile picture; the returned uri is not used.
     */
    @Override
    public final void onScanCompleted(String string, Uri uri) {

        AppLog.d((new StringBuilder("onScanCompleted ")).append(string).toString());
    }

    private final ProfilePictureTarget target;
}
