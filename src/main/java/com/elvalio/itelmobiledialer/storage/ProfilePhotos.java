package com.elvalio.itelmobiledialer.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elvalio.itelmobiledialer.profile.ProfileStorage;

import java.io.File;

/**
 * Resolves the on-disk photo path for a profile.
 */
public final class ProfilePhotos {

    /**
     * Returns the absolute path of the profile photo, or null if none exists.
     */
    public static String getProfilePhotoPath(Context context, String localUri) {
        File photoFile = null;

        if (ProfileStorage.hasProfilePhoto(context, localUri)) {
            photoFile = ProfileStorage.getProfileFile(context, localUri);
        }

        return photoFile != null ? photoFile.getAbsolutePath() : null;
    }

    /**
     * Decodes and returns the profile photo as a Bitmap, or null if not found.
     */
    public static Bitmap getProfilePhoto(Context context, String localUri) {
        String path = getProfilePhotoPath(context, localUri);
        if (path == null) return null;
        return BitmapFactory.decodeFile(path);
    }
}
