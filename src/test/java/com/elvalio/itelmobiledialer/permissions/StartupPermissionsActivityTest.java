/*
 * Checks the runtime-permission flow on Robolectric. The first test denies the startup permissions
 * and starts DialerService by hand, then follows the activity it launched. Tapping grant requests
 * the missing permissions with code 111, a granted result sets RESULT_OK and finishes the screen,
 * and the next started service must be DialerService again, which app.startService then brings up.
 * The second test denies CAMERA and READ_CONTACTS on the video-call screen, answers with all
 * denials, and checks that the exit dialog's negative button asks again for the same set.
 */
package com.elvalio.itelmobiledialer.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.ServiceHarness;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/**
 * A new install without the runtime permissions: DialerService opens the permission screen and
 * stops, and the screen starts the service again once the user has granted them.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupPermissionsActivityTest {

    @Rule
    public final ServiceHarness app = new ServiceHarness();

    @Test
    public void newInstallAsksForThePermissionsAndStartsOnceGranted() {
        // The missing set is later taken from PermissionHelper rather than assumed from this list.
        shadowOf(app.context).denyPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // The launcher starts the service; it stops itself and the system destroys it.
        ServiceController<DialerService> first = Robolectric.buildService(DialerService.class).create().startCommand(0, 1);
        assertTrue(shadowOf(first.get()).isStoppedBySelf());
        // destroy completes the lifecycle the system would finish after the service stopped
        // itself.
        first.destroy();

        Intent open = shadowOf(app.context).getNextStartedActivity();
        assertEquals(StartupPermissionsActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<StartupPermissionsActivity> controller =
                Robolectric.buildActivity(StartupPermissionsActivity.class, open).setup();
        StartupPermissionsActivity screen = controller.get();
        // Read before anything is granted, so it holds the permissions the screen is about to
        // request.
        String[] missing = PermissionHelper.getMissingRequiredPermissions(screen);
        screen.findViewById(R.id.grant_button).performClick();
        // The code is checked here so the same 111 can be fed back to onRequestPermissionsResult
        // below.
        assertEquals(111, shadowOf(screen).getLastRequestedPermission().requestCode);

        // Granted on the context as well, so any later permission check by the screen or the
        // service sees them.
        shadowOf(app.context).grantPermissions(missing);
        int[] granted = new int[missing.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        screen.onRequestPermissionsResult(111, missing, granted);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        // The screen is taken down fully before the started services are inspected.
        controller.pause().stop().destroy();

        assertEquals(DialerService.class.getName(), shadowOf(app.context).getNextStartedService().getComponent().getClassName());
        // Brings the restarted service up in the harness, so the test ends with it running.
        app.startService();
    }

    @Test
    public void aDeniedVideoCallPermissionIsAskedForAgainFromTheExitDialog() {
        // a startup permission is missing too: the retry asks for the video call's ones alone
        shadowOf(app.context).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS);
        ActivityController<VideoPermissionRequestActivity> controller =
                Robolectric.buildActivity(VideoPermissionRequestActivity.class).setup();
        VideoPermissionRequestActivity screen = controller.get();
        screen.findViewById(R.id.grant_button).performClick();
        // The requested set is read from the shadow rather than assumed; it only has to include
        // CAMERA.
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.CAMERA));

        int[] denied = new int[asked.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // Every requested permission denied, which makes the screen show its alert dialog.
        screen.onRequestPermissionsResult(111, asked, denied);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        app.idle();
        // The repeated request must name the same permissions in the same order as the first.
        assertArrayEquals(asked, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        controller.pause().stop().destroy();
    }
}
