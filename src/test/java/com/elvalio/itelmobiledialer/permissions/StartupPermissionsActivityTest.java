package com.elvalio.itelmobiledialer.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.service.DialerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The permission screen that DialerService opens when it cannot run starts the service again
 * once the user has granted the permissions.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupPermissionsActivityTest {

    @Test
    public void restartsTheServiceWhenGranted() {
        Application app = RuntimeEnvironment.getApplication();
        // As DialerService.onCreate opens it.
        Intent open = new Intent(app, StartupPermissionsActivity.class);
        open.putExtra("activity_opened_from", DialerService.class.getCanonicalName());
        StartupPermissionsActivity screen = Robolectric.buildActivity(StartupPermissionsActivity.class, open).setup().get();

        String[] missing = PermissionHelper.getMissingRequiredPermissions(screen);
        screen.findViewById(R.id.grant_button).performClick();
        assertEquals(111, shadowOf(screen).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(missing);
        int[] granted = new int[missing.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        screen.onRequestPermissionsResult(111, missing, granted);

        assertEquals(DialerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }
}
