/*
 * Receives MediaScannerConnection callbacks for the scan started by ProfilePictureTarget and only
 * logs the connection and the scanned path.
 */
package com.elvalio.itelmobiledialer.signup;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.elvalio.itelmobiledialer.util.AppLog;

final class MediaScanListener implements MediaScannerConnection.MediaScannerConnectionClient {

    MediaScanListener(ProfilePictureTarget target) {

        this.target = target;
    }

    @Override
    public final void onMediaScannerConnected() {

        AppLog.d("onMediaScannerConnected");
    }

    @Override
    public final void onScanCompleted(String path, Uri uri) {

        // The content URI the scanner assigns is not used; only the file path is logged.
        AppLog.d("onScanCompleted " + path);
    }

    private final ProfilePictureTarget target;
}
