/*
 * Asks for the app's missing required runtime permissions and returns RESULT_OK once they are all
 * held, or RESULT_CANCELED on back. The grant button either sends a request with code 111 or, when
 * nothing is missing, succeeds at once. onRequestPermissionsResult handles the answer. A denial
 * shows a dialog offering exit or another request; a full grant succeeds. On success,
 * DialerService is started only when the launching intent named that service as its opener.
 */
package com.elvalio.itelmobiledialer.permissions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.BaseActivity;

public class StartupPermissionsActivity extends BaseActivity {
    /**
     * Read from the "activity_opened_from" extra; null when the extra is absent, which skips the
     * service start.
     */
    private String openedFrom = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup_permissions);
        openedFrom = getIntent().getStringExtra("activity_opened_from");
        Button grantButton = (Button) findViewById(R.id.grant_button);
        grantButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Below Android M, permissions are granted at install, so this test is false and
                // the button goes straight to success.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        PermissionHelper.getMissingRequiredPermissions(StartupPermissionsActivity.this).length > 0) {
                    //Permission not enabled, request it.

                    Log.i("StartupPermissions", "Required permissions not granted. Requesting permissions.");

                    // Code 111 is the value that onRequestPermissionsResult looks for; the missing
                    // list is computed again at this point.
                    ActivityCompat.requestPermissions(StartupPermissionsActivity.this,
                            PermissionHelper.getMissingRequiredPermissions(StartupPermissionsActivity.this), 111);
                } else {
                    setResult(RESULT_OK);
                    // Only an opener string equal to DialerService's canonical class name restarts
                    // that service.
                    if(openedFrom!=null && openedFrom.equals(DialerService.class.getCanonicalName()))
                        startService(new Intent(StartupPermissionsActivity.this, DialerService.class));
                    finish();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        if (requestCode == 111) {

            Log.i("StartupPermissions", "Received response for required permissions makeRequest.");

            // Any permission refused in this answer leads to the exit dialog, not to success.
            if (!PermissionHelper.allPermissionsGranted(grantResults)) {
                Log.i("StartupPermissions", "Permissions were NOT granted. Showing exit dialog");

                /* Show exit dialog */
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        AlertDialog.Builder permissionDialogBuilder = new AlertDialog.Builder(StartupPermissionsActivity.this);
                        permissionDialogBuilder.setMessage("You did not grant required permissions. Do you want to exit?");
                        permissionDialogBuilder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // finish runs with no setResult, so the caller gets the activity's
                                // default result, RESULT_CANCELED.
                                finish();
                            }
                        });
                        permissionDialogBuilder.setNegativeButton("Request Permission", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Asks again with the same code, so the answer comes back into
                                // this method and may show the dialog again.
                                ActivityCompat.requestPermissions(StartupPermissionsActivity.this, PermissionHelper.getMissingRequiredPermissions(StartupPermissionsActivity.this), 111);
                            }
                        });
                        // The dialog cannot be dismissed without a choice, so the user must either
                        // exit or ask again.
                        permissionDialogBuilder.setCancelable(false);
                        AlertDialog permissionDialog = permissionDialogBuilder.create();
                        permissionDialog.show();
                    } catch (Exception e) {
                        // If the dialog fails to build or show, the error is logged and the
                        // activity stays open, leaving the grant button as the way to continue.
                        e.printStackTrace();
                    }
                }

            } else {
                Log.i("StartupPermissions", "All required permissions have been granted, starting DialerService.");
                setResult(RESULT_OK);
                if(openedFrom!=null && openedFrom.equals(DialerService.class.getCanonicalName()))
                    startService(new Intent(StartupPermissionsActivity.this, DialerService.class));
                finish();
            }
        } else {
            // Answers to other request codes go to the base class.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        // Sets an explicit cancel result before the default back handling closes the activity.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
