/*
 * Keeps video-call state in two static fields: isSupported tells whether the device has any
 * camera, and configure stores the preferences that video code later reads through settings.
 */
package com.elvalio.itelmobiledialer.video;

import android.content.SharedPreferences;
import android.hardware.Camera;

/**
 * Whether video calls can be made on this device, and the settings they use.
 */
public final class VideoSupport {

    /** True when video calls are on; DialerService sets it at start from isSupported(). */
    public static boolean enabled = false;
    /** The preferences video calls read their settings from; set by configure. */
    public static SharedPreferences settings;

    /** Whether the device has a camera to send video from. */
    @SuppressWarnings("deprecation")
    public static boolean isSupported() {
        // Counts every camera, front or back, so a device with only a front camera also qualifies.
        return Camera.getNumberOfCameras() > 0;
    }

    /** Makes video calls read their settings from these preferences. */
    public static void configure(SharedPreferences prefs) {
        settings = prefs;
    }
}
