/*
 * Gets the permissions a video call needs before the caller goes on, reusing the startup
 * permission layout with its own message text. Its flow matches the startup permission screen but
 * works on the video permission set. The grant button either asks for the missing video
 * permissions with code 111 or returns RESULT_OK at once when none are missing. A denial brings up
 * a dialog offering exit or another request, and back returns RESULT_CANCELED. On success,
 * DialerService is started only when the opener extra names it.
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
import android.widget.TextView;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.BaseActivity;

public class VideoPermissionRequestActivity extends BaseActivity {
    /**
     * Holds the "activity_opened_from" extra; null means the service is never started from here.
     */
    private String openedFrom = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup_permissions);
        openedFrom = getIntent().getStringExtra("activity_opened_from");
        ((TextView) findViewById(R.id.message_textview)).setText("We need some permission to be granted before making video call. Please grant them first.");
        findViewById(R.id.grant_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // On devices before M the check is skipped and the button succeeds at once,
                // because permissions are granted at install there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        PermissionHelper.getMissingVideoPermissions(VideoPermissionRequestActivity.this).length > 0) {
                    //Permission not enabled, request it.

                    Log.i("StartupPermissions", "Required permissions not granted. Requesting permissions.");

                    // The video permission list is worked out again just before the request, so it
                    // matches the current grant state.
                    ActivityCompat.requestPermissions(VideoPermissionRequestActivity.this,
                            PermissionHelper.getMissingVideoPermissions(VideoPermissionRequestActivity.this), 111);
                } else {
                    setResult(RESULT_OK);
                    // Only an opener equal to DialerService's canonical class name causes the
                    // service to start.
                    if(openedFrom!=null && openedFrom.equals(DialerService.class.getCanonicalName()))
                        startService(new Intent(VideoPermissionRequestActivity.this, DialerService.class));
                    finish();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Code 111 matches both request calls in this class; any other code goes to the base class
        // below.
        if (requestCode == 111) {

            // The log tags and texts are the same as the startup screen's, so log lines from the
            // two screens cannot be told apart by text.
            Log.i("StartupPermissions", "Received response for required permissions makeRequest.");

            // A single refused permission in grantResults is enough to bring up the exit dialog.
            if (!PermissionHelper.allPermissionsGranted(grantResults)) {
                Log.i("StartupPermissions", "Permissions were NOT granted. Showing exit dialog");

                /* Show exit dialog */
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        AlertDialog.Builder permissionDialogBuilder = new AlertDialog.Builder(VideoPermissionRequestActivity.this);
                        permissionDialogBuilder.setMessage("You did not grant required permissions. Do you want to exit?");
                        permissionDialogBuilder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing here sets no result, so the caller sees RESULT_CANCELED
                                // and should not start the video call.
                                finish();
                            }
                        });
                        permissionDialogBuilder.setNegativeButton("Request Permission", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Another request with code 111 brings the answer back into this
                                // method, so the dialog can keep coming back until the user grants
                                // or exits.
                                ActivityCompat.requestPermissions(VideoPermissionRequestActivity.this, PermissionHelper.getMissingVideoPermissions(VideoPermissionRequestActivity.this), 111);
                            }
                        });
                        // Made non-cancelable so back or an outside tap cannot dismiss it without
                        // a choice.
                        permissionDialogBuilder.setCancelable(false);
                        AlertDialog permissionDialog = permissionDialogBuilder.create();
                        permissionDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } else {
                Log.i("StartupPermissions", "All required permissions have been granted, starting DialerService.");
                // RESULT_OK is set before finish so the caller can go on with the video call.
                setResult(RESULT_OK);
                if(openedFrom!=null && openedFrom.equals(DialerService.class.getCanonicalName()))
                    startService(new Intent(VideoPermissionRequestActivity.this, DialerService.class));
                finish();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        // Makes a back press report cancellation, just as the Exit choice does.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
