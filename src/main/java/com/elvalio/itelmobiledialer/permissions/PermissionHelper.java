/*
 * Groups the runtime permissions by feature and checks them against the current grants. Each
 * getter passes its set to getMissing, which returns the permissions not yet granted, in the set's
 * order, ready to hand to a permission request. allPermissionsGranted then reads that request's
 * result array.
 */
package com.elvalio.itelmobiledialer.permissions;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

/**
 * The runtime permissions the app asks for, in sets by use; each getter returns the ones of its
 * set that are not granted yet (empty when all are).
 */
public final class PermissionHelper {

    /**
     * What the dialer service needs to run at all: calls and the call state, the microphone, and
     * the device contacts it mirrors and edits.
     */
    private static final String[] STARTUP_PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS
    };

    /**
     * Recording video needs both the camera and the microphone.
     */
    private static final String[] VIDEO_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * Reading the device's pictures and files to send or to pick a profile photo.
     */
    private static final String[] GALLERY_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Taking a photo with the camera into a file on external storage.
     */
    private static final String[] CAMERA_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Reading this phone's location to answer a location request.
     */
    private static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    private static String[] getMissing(Context context, String[] permissions) {
        // Keeps the set's order and leaves out permissions already granted.
        ArrayList<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // Returns an empty array, not null, when everything is granted, so callers can test its
        // length.
        return missing.toArray(new String[0]);
    }

    /**
     * Checks the startup set.
     */
    public static String[] getMissingRequiredPermissions(Context context) {
        return getMissing(context, STARTUP_PERMISSIONS);
    }

    /**
     * Checks the video set.
     */
    public static String[] getMissingVideoPermissions(Context context) {
        return getMissing(context, VIDEO_PERMISSIONS);
    }

    /**
     * Checks the gallery set.
     */
    public static String[] getMissingGalleryPermissions(Context context) {
        return getMissing(context, GALLERY_PERMISSIONS);
    }

    /**
     * Checks the location set.
     */
    public static String[] getMissingLocationPermissions(Context context) {
        return getMissing(context, LOCATION_PERMISSIONS);
    }

    /**
     * The camera set, for taking a photo.
     */
    public static String[] getMissingCameraPermissions(Context context) {
        return getMissing(context, CAMERA_PERMISSIONS);
    }

    /**
     * True when a permission request came back with every permission granted. An empty result,
     * as from a request that was interrupted, counts as not granted.
     */
    public static boolean allPermissionsGranted(int[] grantResults) {
        // Without this check, an empty array would pass the loop and count as granted.
        if (grantResults.length == 0) {
            return false;
        }
        // A single denial is enough to fail.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
