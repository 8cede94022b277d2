/*
 * Hosts one messaging screen whose content fragment is chosen from the launch intent's extras: a
 * one-to-one chat, an existing group, a new group built from a name and a number list, or an empty
 * placeholder. The same choice is made again in onNewIntent unless skipNextIntent is set or the
 * call screen is visible. Attachments, selected numbers and emoticons are all passed to whichever
 * chat fragment is current, and back presses first close that fragment's open layers. A file
 * picked through request 10223 is downloaded from Google Drive into external storage and handed to
 * the fragment as attachment code 8. The static instance and skipNextIntent fields are shared with
 * other classes, and a local "exit" broadcast makes the activity relay the exit and finish.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.drive.DriveId;
import com.google.android.gms.internal.dv;
import com.google.android.gms.internal.dz;
import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.ims.emoticons.EmoticonGridFragment;
import com.elvalio.itelmobiledialer.ims.emoticons.EmoticonSelectListener;
import com.elvalio.itelmobiledialer.ims.fileImport.FileImportHelper;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.IntentUtil;
import com.elvalio.itelmobiledialer.util.TaskRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MessageActivity extends BaseActivity implements EmoticonSelectListener, MessageCallback {
    /**
     * When true, the next onNewIntent only clears it and keeps the current fragment. onResume also
     * clears it, so it lasts only until the activity comes back to the foreground.
     */
    public static boolean skipNextIntent = false;
    /**
     * Set at the end of onCreate and cleared in onDestroy, so getInstance returns null before
     * creation finishes and after destruction.
     */
    static MessageActivity instance;
    private Handler handler;
    ProgressDialog progressDialog;
    /**
     * Registered in onCreate on the local dashboard action and unregistered in onDestroy. An
     * intent carrying an "exit" key is relayed as an "exit" broadcast on the dialer GUI action
     * before this activity finishes; intents without that key are ignored.
     */
    BroadcastReceiver dashboardReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null && extras.containsKey("exit")) {
                Intent exitIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                exitIntent.putExtra("exit", "exit");
                LocalBroadcastManager.getInstance(MessageActivity.this).sendBroadcast(exitIntent);
                finish();
            }
        }
    };
    /**
     * Assigned only when this activity builds a fresh fragment from intent extras. Every
     * forwarding method below checks its type and does nothing while it is null or an
     * EmptyMessageFragment.
     */
    private Fragment currentFragment;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Starts the dialer service on every creation; starting a service that is already running
        // does not create a second one.
        startService(new Intent(this, DialerService.class));
        overridePendingTransition(R.anim.activity_in, R.anim.activity_back_out);
        setContentView(R.layout.activity_message);
        Log.i("bugbugdebugbug", "MessageActivity onCreate");
        this.handler = new Handler();
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                TaskRunner.run(new TaskRunner.Task() {
                });
            }
        });
        LocalBroadcastManager.getInstance(this).registerReceiver(this.dashboardReceiver, new IntentFilter("com.elvalio.itelmobiledialer.dashboardintent"));
        // A non-null bundle means the activity is being recreated, and the fragment manager
        // restores the previous fragment, so no new one is built here.
        if (bundle == null) {
            String phoneNumber = getIntent().getStringExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber");
            String groupId = getIntent().getStringExtra("group_id");
            String groupName = getIntent().getStringExtra("GROUP_NAME");
            boolean smsSignal = getIntent().getBooleanExtra("KEY_SMS_SIGNAL", false);
            AppLog.d("ma " + smsSignal);
            ArrayList<String> selectedNumbers = getIntent().getStringArrayListExtra("SELECTED_NUMBERS");
            // A group id always wins, even when a phone number is also present. For example,
            // number "123" with group_id "g1" opens the group fragment. Without either, a new
            // group is built only when a group name and a non-empty number list both exist;
            // otherwise the empty placeholder is shown.
            if (phoneNumber != null && groupId == null) {
                this.currentFragment = MessageFragment.newInstance(phoneNumber, smsSignal);
            } else if (groupId != null) {
                this.currentFragment = MessageFragmentGroup.newInstance(groupId);
            } else if (groupName == null || selectedNumbers.size() <= 0) {
                this.currentFragment = new EmptyMessageFragment();
            } else {
                this.currentFragment = MessageFragmentGroup.forNewGroup(groupName, selectedNumbers);
            }
            // Replace rather than add, so the container never holds more than the one fragment
            // tracked in currentFragment.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, this.currentFragment).commit();
        }
        // Failures in action-bar setup are only printed, so onCreate still reaches the progress
        // dialog and instance setup below.
        try {
            ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // One indeterminate dialog is shared by the whole Google Drive download path in
        // onActivityResult; its message is updated there as the download progresses.
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setIndeterminate(true);
        instance = this;
        IntentUtil.sendChangeStatus(this);
    }

    public static MessageActivity getInstance() {
        return instance;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i("bugbugdebugbug", "MessageActivity onNewIntent");
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                TaskRunner.run(new TaskRunner.Task() {
                });
            }
        });
        // Order matters: a pending skip is consumed first, even when the call screen is visible.
        // Only when neither applies are the extras read again with the same rules as onCreate,
        // replacing the shown conversation.
        if (skipNextIntent) {
            skipNextIntent = false;
        } else if (CallFrameGUIActivity.isVisible) {
            Log.i("bugbugdebugbug", "MessageActivity onNewIntent returning");
        } else {
            String phoneNumber = intent.getStringExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber");
            String groupId = intent.getStringExtra("group_id");
            String groupName = intent.getStringExtra("GROUP_NAME");
            ArrayList<String> selectedNumbers = intent.getStringArrayListExtra("SELECTED_NUMBERS");
            boolean smsSignal = intent.getBooleanExtra("KEY_SMS_SIGNAL", false);
            if (phoneNumber != null && groupId == null) {
                this.currentFragment = MessageFragment.newInstance(phoneNumber, smsSignal);
            } else if (groupId != null) {
                this.currentFragment = MessageFragmentGroup.newInstance(groupId);
            } else if (groupName == null || selectedNumbers.size() <= 0) {
                this.currentFragment = new EmptyMessageFragment();
            } else {
                this.currentFragment = MessageFragmentGroup.forNewGroup(groupName, selectedNumbers);
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.container, this.currentFragment).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        skipNextIntent = false;
        Log.i("bugbugdebugbug", "MessageActivity onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("bugbugdebugbug", "MessageActivity onPause");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The log below labels this request code as the Google Drive picker result. The work is
        // asynchronous: metadata first, then file contents, each in its own callback.
        if (requestCode == 10223) {
            // A cancelled or extra-less result just logs and falls through.
            if (intent != null && intent.hasExtra("response_drive_id") && resultCode == RESULT_OK) {
                // The picker returns the file id as an extra, which is decoded from its string
                // form.
                DriveId driveId = DriveId.decodeFromString(intent.getExtras().get("response_drive_id").toString());
                // Both the metadata call and the open call use the API client held by
                // FileImportHelper, so that client must already be connected when the picker
                // returns.
                final com.google.android.gms.drive.DriveFile client = com.google.android.gms.drive.Drive.DriveApi.getFile(FileImportHelper.googleApiClient, driveId);
                client.getMetadata(FileImportHelper.googleApiClient).setResultCallback(new com.google.android.gms.common.api.ResultCallback() {
                    @Override
                    public final void onResult(com.google.android.gms.common.api.Result result) {
                        final com.google.android.gms.drive.DriveResource.MetadataResult metadataResult = (com.google.android.gms.drive.DriveResource.MetadataResult) result;
                        final MessageActivity activity = MessageActivity.this;
                        Toast.makeText(activity.getApplicationContext(), "sendGoogleDriveFile", Toast.LENGTH_SHORT).show();
                        // The file is refused if it has no original name or external storage is
                        // not mounted. It is also refused unless free space minus file size
                        // exceeds 1048576 bytes. For example, 5,000,000 bytes free and a
                        // 4,000,000-byte file leave 1,000,000, which is not enough.
                        if (metadataResult.getMetadata().getOriginalFilename() == null) {
                            Toast.makeText(activity.getApplicationContext(), "This file cannot be sent.", Toast.LENGTH_SHORT).show();
                        } else if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                            Toast.makeText(activity.getApplicationContext(), "External storage is not available.", Toast.LENGTH_SHORT).show();
                        } else if (!(Environment.getExternalStorageDirectory().getFreeSpace() - metadataResult.getMetadata().getFileSize() > 1048576)) {
                            Toast.makeText(activity.getApplicationContext(), "External storage has not enough space.", Toast.LENGTH_SHORT).show();
                        } else {
                            activity.progressDialog.setMessage("Preparing Google Drive File...");
                            activity.progressDialog.show();
                            client.open(FileImportHelper.googleApiClient, new com.google.android.gms.drive.DriveFile.DownloadProgressListener() {
                                int percent;

                                @Override
                                public final void onProgress(long bytesDownloaded, long bytesExpected) {
                                    // The expected size is -1 when unknown, and the message is
                                    // then left as it was. The product is taken in long arithmetic
                                    // before the int cast, so 512 of 2048 bytes gives 25 without
                                    // overflow on large files.
                                    if (bytesExpected != -1) {
                                        this.percent = (int) ((100 * bytesDownloaded) / bytesExpected);
                                        activity.progressDialog.setMessage("Fetching Google Drive File...(" + this.percent + "%)");
                                    }
                                }
                            }).setResultCallback(new com.google.android.gms.common.api.ResultCallback() {
                                @Override
                                public final void onResult(com.google.android.gms.common.api.Result result) {
                                    com.google.android.gms.drive.DriveApi.DriveContentsResult contentsResult = (com.google.android.gms.drive.DriveApi.DriveContentsResult) result;
                                    try {
                                        // Downloads go to a fixed folder on external storage,
                                        // created on first use; mkdirs returns false harmlessly
                                        // when it already exists.
                                        String folder = Environment.getExternalStorageDirectory().toString() + "/google_drive_files";
                                        File dir = new File(folder);
                                        dir.mkdirs();
                                        File file = new File(folder, metadataResult.getMetadata().getOriginalFilename());
                                        // Comparing canonical paths rejects a name that resolves
                                        // outside the folder, such as one containing "../". The
                                        // IOException is caught below, so such a file is only
                                        // logged and never forwarded.
                                        if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                                            throw new IOException("Invalid file name: " + metadataResult.getMetadata().getOriginalFilename());
                                        }
                                        // A file already present under the same name is reused as
                                        // is, without checking its size or content against the
                                        // Drive copy.
                                        if (!file.exists()) {
                                            InputStream inputStream = contentsResult.getDriveContents().getInputStream();
                                            FileOutputStream fileOutputStream = new FileOutputStream(file);
                                            byte[] buffer = new byte[1024];
                                            // Copies in 1 KB chunks until read returns -1 at end
                                            // of stream.
                                            while (true) {
                                                int read = inputStream.read(buffer);
                                                if (read == -1) {
                                                    break;
                                                }
                                                fileOutputStream.write(buffer, 0, read);
                                            }
                                            fileOutputStream.flush();
                                            fileOutputStream.close();
                                            inputStream.close();
                                            Log.v("sendGoogleDriveFile", "new: " + file.getAbsolutePath());
                                            // Code 8 is passed on unchanged to the current
                                            // fragment's onAttachment. The return skips the
                                            // "already exists" log, but the finally block still
                                            // dismisses the dialog.
                                            activity.forwardToFragment(8, file.getAbsolutePath());
                                            return;
                                        }
                                        Log.v("sendGoogleDriveFile", "already exists: " + file.getAbsolutePath());
                                        activity.forwardToFragment(8, file.getAbsolutePath());
                                    } catch (Exception e) {
                                        Log.v("sendGoogleDriveFile", e.getMessage());
                                        e.printStackTrace();
                                    } finally {
                                        // Runs on every path, including the early return, so the
                                        // dialog never stays open after this callback.
                                        activity.progressDialog.dismiss();
                                    }
                                }
                            });
                        }
                        // This metadata log runs after every branch above, including the refusal
                        // toasts. It is written while the download may still be in progress. A
                        // null value from the dz.a lookup is logged as 0.
                        StringBuilder sb = new StringBuilder("Metadata-: ");
                        sb.append(metadataResult.getMetadata().getMimeType()).append(" ").append(metadataResult.getMetadata().getCreatedDate()).append(" ").append(metadataResult.getMetadata().isStarred()).append(" Name: ").append(metadataResult.getMetadata().getOriginalFilename()).append(" Title: ").append(metadataResult.getMetadata().getTitle()).append(" Ext: ").append(metadataResult.getMetadata().get(dv.f)).append(" Availability: ");
                        Integer availability = metadataResult.getMetadata().get(dz.a);
                        Log.d("processGoogleDriveData", sb.append(availability == null ? 0 : availability.intValue()).toString());
                    }
                });
            }
            Log.d("ImportFile", "GOOGLE_DRIVE_PICKER");
        }
        // The superclass is called for every request code, including 10223, so fragments still
        // receive their own results.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Routes an attachment path with its code to the chat fragment's onAttachment. The Drive
     * download calls this with code 8, and nothing happens while the empty placeholder is shown.
     */
    @Override
    public final void forwardToFragment(int code, String path) {
        if (this.currentFragment != null && (this.currentFragment instanceof MessageFragment || (this.currentFragment instanceof MessageFragmentGroup))) {
            if (this.currentFragment instanceof MessageFragment) {
                ((MessageFragment) this.currentFragment).onAttachment(code, path);
            } else if (this.currentFragment instanceof MessageFragmentGroup) {
                ((MessageFragmentGroup) this.currentFragment).onAttachment(code, path);
            }
        }
    }

    /**
     * Stores the given list object itself, not a copy, in the fragment. Clearing it in
     * onBackPressed therefore also empties the caller's list.
     */
    @Override
    public final void setSelectedNumbers(ArrayList<String> numbers) {
        if (this.currentFragment != null && (this.currentFragment instanceof MessageFragment || (this.currentFragment instanceof MessageFragmentGroup))) {
            if (this.currentFragment instanceof MessageFragment) {
                ((MessageFragment) this.currentFragment).selectedNumbers = numbers;
            } else {
                ((MessageFragmentGroup) this.currentFragment).selectedNumbers = numbers;
            }
        }
    }

    // A message fragment first closes whatever it has open; only when nothing is left does the activity go back.
    @Override
    public void onBackPressed() {
        // Any exception is only printed, and in that case super.onBackPressed is never reached, so
        // the activity stays open.
        try {
            // Starts true; each branch that closes one layer sets it false, so a single press
            // closes at most one layer.
            boolean goBack = true;
            // For a one-to-one chat the layers close in this order: toolbar selection mode, bottom
            // panel, selected-contacts strip. Only when all are closed does the activity leave.
            if (this.currentFragment instanceof MessageFragment) {
                MessageFragment messageFragment = (MessageFragment) this.currentFragment;
                if (messageFragment.toolBarType != MessageFragment.ToolBarType.Normal) {
                    messageFragment.toolBarType = MessageFragment.ToolBarType.Normal;
                    messageFragment.updateToolbar();
                    goBack = false;
                } else if (messageFragment.bottomPanel.getVisibility() == View.VISIBLE) {
                    messageFragment.hideBottomPanel();
                    goBack = false;
                } else if (messageFragment.selectedContactsView.getVisibility() == View.VISIBLE) {
                    // Hiding the selection also empties the shared list and refreshes the adapter
                    // so no stale checks remain.
                    messageFragment.selectedContactsView.setVisibility(View.GONE);
                    if (messageFragment.selectedNumbers != null) {
                        messageFragment.selectedNumbers.clear();
                    }
                    if (messageFragment.selectedContactsList.adapter != null && messageFragment.selectedContactsList.adapter instanceof Refreshable) {
                        messageFragment.selectedContactsList.adapter.refresh();
                    }
                    goBack = false;
                } else {
                    // The draft is saved under the static current number only when the input is
                    // non-empty. prepareToLeave runs before the activity finishes.
                    String text = messageFragment.messageInput.getText().toString();
                    if (!TextUtils.isEmpty(text)) {
                        ImsInitializer.saveDraft(MessageFragment.currentNumber, text);
                    }
                    messageFragment.prepareToLeave();
                }
            } else if (this.currentFragment instanceof MessageFragmentGroup) {
                MessageFragmentGroup messageFragmentGroup = (MessageFragmentGroup) this.currentFragment;
                if (messageFragmentGroup.toolBarType != MessageFragmentGroup.ToolBarType.Normal) {
                    messageFragmentGroup.exitSelectionMode();
                    goBack = false;
                } else if (messageFragmentGroup.panelOpen) {
                    messageFragmentGroup.closePanel();
                    goBack = false;
                } else if (messageFragmentGroup.optionsMenu.getVisibility() == View.VISIBLE) {
                    messageFragmentGroup.hideOptionsMenu();
                    goBack = false;
                } else if (messageFragmentGroup.selectedContactsView.getVisibility() == View.VISIBLE) {
                    messageFragmentGroup.selectedContactsView.setVisibility(View.GONE);
                    if (messageFragmentGroup.selectedNumbers != null) {
                        messageFragmentGroup.selectedNumbers.clear();
                    }
                    if (messageFragmentGroup.selectedContactsList.adapter != null && messageFragmentGroup.selectedContactsList.adapter instanceof Refreshable) {
                        messageFragmentGroup.selectedContactsList.adapter.refresh();
                    }
                    goBack = false;
                } else {
                    String text = messageFragmentGroup.messageInput.getText().toString();
                    if (!TextUtils.isEmpty(text)) {
                        // Group drafts are keyed by the static current group id rather than a
                        // phone number.
                        ImsInitializer.saveDraft(MessageFragmentGroup.currentGroupId, text);
                    }
                    messageFragmentGroup.prepareToLeave();
                }
            }
            if (goBack) {
                super.onBackPressed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the emoticon's text form to the chat input and moves the cursor to the end, so the
     * next typed character follows it. Ignored when no chat fragment is shown.
     */
    @Override
    public final void onEmoticonSelected(int codePoint) {
        if (this.currentFragment != null && (this.currentFragment instanceof MessageFragment || (this.currentFragment instanceof MessageFragmentGroup))) {
            if (this.currentFragment instanceof MessageFragment) {
                MessageFragment messageFragment = (MessageFragment) this.currentFragment;
                messageFragment.messageInput.append(EmoticonGridFragment.codePointToString(codePoint));
                messageFragment.messageInput.setSelection(messageFragment.messageInput.length());
            } else if (this.currentFragment instanceof MessageFragmentGroup) {
                MessageFragmentGroup messageFragmentGroup = (MessageFragmentGroup) this.currentFragment;
                messageFragmentGroup.messageInput.append(EmoticonGridFragment.codePointToString(codePoint));
                messageFragmentGroup.messageInput.setSelection(messageFragmentGroup.messageInput.length());
            }
        }
    }

    /**
     * Unregisters the receiver added in onCreate and clears the shared instance before the
     * superclass tears the activity down.
     */
    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.dashboardReceiver);
        Log.i("bugbugdebugbug", "MessageActivity onDestroy");
        instance = null;
        super.onDestroy();
    }
}
