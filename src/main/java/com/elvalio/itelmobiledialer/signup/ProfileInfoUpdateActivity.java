/*
 * Lets a newly signed-up user set a nickname, an optional email and a profile picture before
 * moving on to BackupInFirstRunActivity. On create it shows a non-cancelable progress dialog while
 * three requests run: the stored picture download, the profile fetch and an offer-type request.
 * Each callback subtracts from progressCountdown, and a Timer closes the dialog when the count
 * reaches zero or 40 seconds pass. A picture can come from the camera, the gallery or Facebook and
 * goes through a crop activity, with the result kept in pendingUploadUri. save() uploads that
 * picture first, if there is one, then validates and sends the profile.
 */
package com.elvalio.itelmobiledialer.signup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.account.language.LanguageManager;
import com.elvalio.itelmobiledialer.network.ServerRequestSender;
import com.elvalio.itelmobiledialer.network.ServerResponseListener;
import com.elvalio.itelmobiledialer.backup.BackupInFirstRunActivity;
import com.elvalio.itelmobiledialer.storage.ProfilePrefs;
import com.elvalio.itelmobiledialer.storage.UserSession;
import com.elvalio.itelmobiledialer.customview.RoundedImageView;
import com.elvalio.itelmobiledialer.permissions.PermissionHelper;
import com.elvalio.itelmobiledialer.profile.ProfileStorage;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.CameraUtils;
import com.elvalio.itelmobiledialer.util.DebugLogger;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class ProfileInfoUpdateActivity extends BaseActivity {

    /**
     * Request codes for requestPermissions; onRequestPermissionsResult matches them to reopen the
     * camera or the gallery once access is granted.
     */
    final int PERMISSION_REQUEST_CODE_CAMERA = 4;
    final int PERMISSION_REQUEST_CODE_GALLERY = 1;

    /**
     * Last image picked or cropped; onActivityResult passes it to deleteMediaFile after a crop
     * result.
     */
    private Uri selectedImageUri;

    private static final int REQ_CODE_GET_IMAGE = 52;
    private static final int REQ_CODE_OPEN_CAMERA = 50;
    /**
     * onActivityResult treats results under this code as cropper output and parses them with
     * CropImage.getActivityResult.
     */
    private static final int REQ_CODE_IMAGE_CROP = 203;

    EditText nameInput, emailInput;
    Button confirmButton;
    RoundedImageView profileImageView;
    View photoHintView;

    TextView charCountText;

    View offerHolder, type2ExtraData;
    TextView offerDetailsText;

    Handler handler;

    LoginButton facebookLoginButton;

    CallbackManager callbackManager;

    /**
     * Starts at 100. The picture download takes off 30, the profile fetch 40 and the offer request
     * 30 (on success or failure), so 100-30-40-30 = 0 once each callback has fired once. The timer
     * tests for exactly 0, so otherwise only its 40-second limit closes the dialog.
     */
    int progressCountdown = 100;

    /**
     * Image waiting to be uploaded on save. It is set by a crop result, by the fallback when
     * cropping cannot start, and by ProfilePictureTarget for a Facebook picture. When it is null,
     * save skips the upload.
     */
    Uri pendingUploadUri = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LanguageManager.applyLanguage(getApplicationContext());
        // The Facebook SDK is initialised before setContentView because the layout inflates its
        // LoginButton.
        FacebookSdk.sdkInitialize(getApplicationContext());

        setContentView(R.layout.profile_info_update_layout);

        handler = new Handler();

        nameInput = (EditText) findViewById(R.id.etName);
        emailInput = (EditText) findViewById(R.id.etEmail);

        confirmButton = (Button) findViewById(R.id.bConfirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save(v);
            }
        });

        profileImageView = (RoundedImageView) findViewById(R.id.ivProfilePicture);

        // Tapping the photo area shows a two-item chooser for the camera or the gallery.
        findViewById(R.id.profilePhotoHolder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(ProfileInfoUpdateActivity.this);

                builder.setTitle(getString(R.string.chooseMethod));

                ArrayList<String> choices = new ArrayList<>();
                choices.add(getString(R.string.takeNewPhoto));
                choices.add(getString(R.string.selectFromGallery));

                ArrayAdapter<String> profileArrayAdapter = new ArrayAdapter<>(ProfileInfoUpdateActivity.this, android.R.layout.simple_list_item_1, choices);

                builder.setAdapter(profileArrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // Index 0 is the camera entry and index 1 the gallery entry,
                                // following the order items were added to choices. Reordering the
                                // list requires reordering these cases.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PermissionHelper.getMissingCameraPermissions(ProfileInfoUpdateActivity.this).length > 0) {
                                    Log.i("StartupPermissions", "Required permissions not granted. Requesting permissions.");
                                    // On API 23 and above, missing permissions are requested and
                                    // the flow resumes in onRequestPermissionsResult. Older
                                    // versions grant them at install, so the camera opens
                                    // directly.
                                    ActivityCompat.requestPermissions(ProfileInfoUpdateActivity.this,
                                            PermissionHelper.getMissingCameraPermissions(ProfileInfoUpdateActivity.this), PERMISSION_REQUEST_CODE_CAMERA);
                                } else {
                                    openCamera();
                                }
                                break;
                            case 1:
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PermissionHelper.getMissingGalleryPermissions(ProfileInfoUpdateActivity.this).length > 0) {
                                    Log.i("StartupPermissions", "Required permissions not granted. Requesting permissions.");
                                    ActivityCompat.requestPermissions(ProfileInfoUpdateActivity.this,
                                            PermissionHelper.getMissingGalleryPermissions(ProfileInfoUpdateActivity.this), PERMISSION_REQUEST_CODE_GALLERY);
                                } else {
                                    openGallery();
                                }
                                break;
                        }
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        charCountText = (TextView) findViewById(R.id.tvCharacterLeft);

        // Matches the count shown for an empty name, before any text change fires.
        charCountText.setText("30");
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows 30 minus the current length, e.g. a 12-character name shows 18. The count
                // can go negative because only the display is computed here.
                int remaining = 30;
                remaining = remaining - s.length();
                charCountText.setText(String.valueOf(remaining));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        photoHintView=findViewById(R.id.hintPhoto);



        offerDetailsText = (TextView) findViewById(R.id.tvOfferDetails);
        // Starts with the type-1 text, but the whole offer block stays hidden until the
        // requesttype 5 reply says which offer applies.
        offerDetailsText.setText(toSpanned(getString(R.string.offerDetailsType1)));

        offerHolder = findViewById(R.id.offerHolder);
        offerHolder.setVisibility(View.GONE);

        type2ExtraData = findViewById(R.id.type2UserExtraData);
        type2ExtraData.setVisibility(View.GONE);

        // Not cancelable, so the user cannot dismiss it; only the Timer below closes it.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.please_wait));
        progressDialog.setMessage(getString(R.string.fetchingProfileInfo));
        progressDialog.setCancelable(false);
        progressDialog.show();

        File file = ProfileStorage.getProfileFile(this, null);

        ProfileStorage profileStorage = new ProfileStorage(this);

        profileStorage.downloadProfilePicture(file, profileImageView, ProfileStorage.profilePictureUrl, UserSession.getUserNumber(),
                UserSession.getPassword(), UserSession.getUserNumber(), new ProfileStorage.DownloadListener() {
                    @Override
                    public void onDownloaded() {

                        // The picture download's share of the countdown (30).
                        progressCountdown -= 30;

                        AppLog.d("downLoadProfilePicture call back");
                    }
                });

        AppLog.d("load info");

        new ProfileStorage(this).fetchProfile(ProfileStorage.profilePictureUrl, UserSession.getUserNumber(), UserSession.getPassword(), new ProfileStorage.ProfileCallback() {
            @Override
            public void onProfileResult(ProfileStorage.ProfileResult profileResult) {

                // The profile fetch's share of the countdown (40).
                progressCountdown -= 40;

                AppLog.d("got call back " + profileResult.photoUrl + " " + profileResult.nickname + " " + profileResult.email);

                // The server may send the literal text "null"; both a real null and "null" in any
                // case are skipped, so the field keeps its current text.
                if (profileResult.nickname != null && !profileResult.nickname.equalsIgnoreCase("null")) {
                    UserSession.setNickname(profileResult.nickname);

                    nameInput.setText(UserSession.getDisplayName());
                    nameInput.setSelection(nameInput.getText().length());
                }

                if (profileResult.email != null && !profileResult.email.equalsIgnoreCase("null")) {
                    UserSession.setEmail(profileResult.email);

                    emailInput.setText(UserSession.getEmail());
                    emailInput.setSelection(emailInput.getText().length());
                }
            }
        });

        HashMap<String, String> requestParameters = new HashMap<>();

        // Request type 5 returns the offer type, logged here as "downloadOffer".
        requestParameters.put("requesttype", "5");

        ServerRequestSender.getInstance().sendRequest(requestParameters, new ServerResponseListener() {
            @Override
            public void onSuccess(String responseString) {

                AppLog.d("downloadOffer onSuccess");

                // The countdown drops before the reply is checked, so even an error reply still
                // counts toward closing the dialog.
                progressCountdown -= 30;

                if (responseString.contains("errorCode=0")) {

                    // Takes the text after the last "<br/>". For example,
                    // "errorCode=0<br/>x<br/>2" gives a substring of "<br/>2", and removing the
                    // tag leaves "2".
                    final String typeString = responseString.substring(responseString.lastIndexOf("<br/>")).replace("<br/>", "");

                    AppLog.d("type " + typeString);

                    try {
                        // A non-numeric tail is logged by the catch below, and the offer block
                        // stays hidden.
                        final int type = Integer.parseInt(typeString);

                        // The update is posted on the main looper so the views can be changed
                        // whatever thread delivers onSuccess.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                AppLog.d("showOfferInfo " + type);

                                try {
                                    // Type 0 or any unknown value hides the offer. Type 1 shows
                                    // the type-1 text without the extra data. Type 2 shows the
                                    // type-2 text and the extra-data view.
                                    switch (type) {
                                        case 0:
                                            offerHolder.setVisibility(View.GONE);
                                            break;
                                        case 1:
                                            offerHolder.setVisibility(View.VISIBLE);
                                            offerDetailsText.setText(toSpanned(getString(R.string.offerDetailsType1)));
                                            type2ExtraData.setVisibility(View.GONE);
                                            break;
                                        case 2:
                                            offerHolder.setVisibility(View.VISIBLE);
                                            offerDetailsText.setText(toSpanned(getString(R.string.offerDetailsType2)));
                                            type2ExtraData.setVisibility(View.VISIBLE);
                                            break;
                                        default:
                                            offerHolder.setVisibility(View.GONE);
                                            break;
                                    }
                                } catch (Exception e) {
                                    AppLog.logException(e);
                                }
                            }
                        }, 100);

                    } catch (NumberFormatException e) {
                        AppLog.logException(e);
                    }
                }
            }

            @Override
            public void onFailed(String response) {

                progressCountdown -= 30;

                AppLog.d("downloadOffer onFailed");
            }
        });

        final long callTime = System.currentTimeMillis();

        // Polls once a second, starting 100 ms after scheduling, on the Timer's own thread.
        // cancel() stops this task once the dialog is closed.
        new Timer().scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {

                AppLog.d("tick : " + (System.currentTimeMillis() - callTime));
                // Closes the dialog when all three callbacks have finished (count 0) or after
                // 40000 ms, whichever comes first.
                if (progressCountdown == 0 || System.currentTimeMillis() - callTime >= 40000) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        cancel();
                    }
                }
            }
        }, 100, 1000);


        // Must exist before onActivityResult forwards results to it.
        callbackManager = CallbackManager.Factory.create();

        // Clears any current Facebook session, so the login button starts a fresh login.
        LoginManager.getInstance().logOut();

        facebookLoginButton = (LoginButton) findViewById(R.id.login_button);
        // The "email" permission is needed for the Graph "me" request to return the email field.
        facebookLoginButton.setReadPermissions("email");

        facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                logger.log("onSuccess");

                // This dialog travels through FacebookProfileCallback to ProfilePictureTarget,
                // which closes it when the picture load succeeds or fails.
                final ProgressDialog progressDialog = new ProgressDialog(ProfileInfoUpdateActivity.this);
                progressDialog.setTitle(getString(R.string.please_wait));
                progressDialog.setMessage(getString(R.string.fetchingProfileInfo));
                progressDialog.setCancelable(false);

                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new FacebookProfileCallback(ProfileInfoUpdateActivity.this, progressDialog)
                );

                Bundle parameters = new Bundle();
                // Limits the Graph reply to the three fields FacebookProfileCallback reads.
                parameters.putString("fields", "id,name,email");
                request.setParameters(parameters);
                request.executeAsync();
                progressDialog.show();
            }

            @Override
            public void onCancel() {
                logger.log("onCancel");
            }

            @Override
            public void onError(FacebookException e) {
                logger.log("onError " + e.getLocalizedMessage());
            }
        });
    }


    /**
     * Shared with FacebookProfileCallback, which logs through activity.logger.
     */
    DebugLogger logger = new DebugLogger("facebookAPILog");

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Runs on every destroy, whether the user saved or backed out.
        ProfilePrefs.setBoolean("SHOW_NOTIFICATION", true);
    }

    /**
     * Runs the same login flow as tapping the LoginButton, so the callback registered in onCreate
     * handles the result.
     */
    public void getInfoFromFacebook(View v) {
        logger.log("getInfoFromFacebook");
        facebookLoginButton.performClick();
    }

    /**
     * On API 24 and above, FROM_HTML_MODE_LEGACY keeps the behaviour of the one-argument fromHtml
     * used on older versions.
     */
    public static Spanned toSpanned(String string) {
        Spanned spanned;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(string, Html.FROM_HTML_MODE_LEGACY);
        } else {
            spanned = Html.fromHtml(string);
        }
        return spanned;
    }

    /**
     * Lets save submit the profile either at once or from the upload callback, after the picture
     * is stored.
     */
    interface SaveAction {
        void execute();
    }

    /**
     * When pendingUploadUri is set, the picture is uploaded first and the profile is sent from
     * onUploaded. If setting up the upload throws, the error is only printed and no profile is
     * sent.
     */
    public void save(View v) {
        AppLog.d("saving....");

        final SaveAction saveAction = new SaveAction() {
            @Override
            public void execute() {

                // Both values are trimmed. The name is required; the email may be empty but must
                // match Patterns.EMAIL_ADDRESS when given.
                final String nickName = nameInput.getText().toString().trim();
                final String email = emailInput.getText().toString().trim();


                if (nickName.length() == 0) {
                    showMessage(getString(R.string.pleaseEnterName));
                } else if (email.length() != 0 && !Patterns.EMAIL_ADDRESS.matcher(email).find()) {
                    showMessage(getString(R.string.please_enter_validEmail));
                } else {
                    final ProgressDialog progressDialog = new ProgressDialog(ProfileInfoUpdateActivity.this);
                    progressDialog.setMessage(getString(R.string.please_wait));
                    progressDialog.show();

                    HashMap<String, String> requestParameters = new HashMap<>();

                    // Request type 4 submits the nickname and email to the account server.
                    requestParameters.put("requesttype", "4");
                    requestParameters.put("nickname", nickName);
                    requestParameters.put("email", email);


                    ServerRequestSender.getInstance().sendRequest(requestParameters, new ServerResponseListener() {
                        @Override
                        public void onSuccess(String responseString) {
                            progressDialog.dismiss();
                            // On success, the ProfileStorage update runs 100 ms later on the main
                            // thread. Whether it returns or throws, the session is cleared and the
                            // backup screen replaces this one.
                            if (responseString.contains("errorCode=0")) {
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        try {
                                            String user = UserSession.getUserNumber();
                                            String password = UserSession.getPassword();

                                            // The final true argument is passed through to
                                            // ProfileStorage's update call.
                                            new ProfileStorage(ProfileInfoUpdateActivity.this).updateProfile(ProfileStorage.profilePictureUrl, user, password, nickName,
                                                    email, new ProfileStorage.ProfileCallback() {
                                                        @Override
                                                        public void onProfileResult(ProfileStorage.ProfileResult profileResult) {


                                                            UserSession.setNickname(nickName);

                                                            UserSession.clearSession();

                                                            Intent intentBackup = new Intent(ProfileInfoUpdateActivity.this, BackupInFirstRunActivity.class);
                                                            // CLEAR_TOP removes any existing
                                                            // BackupInFirstRunActivity and the activities above
                                                            // it from the task before the new one is shown.
                                                            intentBackup.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                            startActivity(intentBackup);

                                                            finish();
                                                        }
                                                    }, true);
                                        } catch (Exception e) {
                                            AppLog.show(getString(R.string.somethingWentWrong));
                                            e.printStackTrace();
                                            UserSession.clearSession();

                                            Intent intentBackup = new Intent(ProfileInfoUpdateActivity.this, BackupInFirstRunActivity.class);
                                            intentBackup.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intentBackup);

                                            finish();
                                        }
                                    }
                                }, 100);
                                // These run at once, before the delayed runnable above starts.
                                UserSession.setNickname(nickName);
                                UserSession.setEmail(email);
                            } else if (responseString.contains("errorCode=5904")) {
                                Handler mainHandler = new Handler(Looper.getMainLooper());
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppLog.show(getString(R.string.yourProfileIsAlreadySetUpBefore));
                                    }
                                });
                                UserSession.clearSession();

                                Intent intentBackup = new Intent(ProfileInfoUpdateActivity.this, BackupInFirstRunActivity.class);
                                intentBackup.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intentBackup);

                                finish();
                            } else {
                                Handler mainHandler = new Handler(Looper.getMainLooper());
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppLog.show(getString(R.string.somethingWentWrong));
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFailed(String response) {
                            // The failure path also closes the progress dialog before reporting
                            // the error.
                            progressDialog.dismiss();

                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    AppLog.show(getString(R.string.somethingWentWrong));
                                }
                            });
                        }
                    });

                }

            }
        };

        if (pendingUploadUri != null) {
            try {
                AppLog.d(pendingUploadUri.toString());
                String user = UserSession.getUserNumber();
                String password = UserSession.getPassword();
                ProfileStorage storage = new ProfileStorage(this);
                storage.uploadPicture(ProfileStorage.profilePictureUrl, profileImageView, user, password, this, pendingUploadUri, new ProfileStorage.UploadListener() {
                    @Override
                    public void onUploaded() {
                        // Tells listeners on the dashboard action, through the local broadcast,
                        // that the profile picture changed.
                        Intent intent = new Intent("com.elvalio.itelmobiledialer.dashboardintent");
                        intent.putExtra("TYPE_SOMEONE_HAS_CHANGED_PROFILE_PICTURE", true);
                        LocalBroadcastManager.getInstance(ProfileInfoUpdateActivity.this).sendBroadcast(intent);

                        // Reloads the preview from the stored profile file. The hint is hidden
                        // only if that file decodes to a bitmap.
                        File file = ProfileStorage.getProfileFile(ProfileInfoUpdateActivity.this, null);

                        String filePath = file.getAbsolutePath();
                        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                        if (bitmap != null) {
                            profileImageView.setImageBitmap(bitmap);
                            photoHintView.setVisibility(View.GONE);
                        }
                        saveAction.execute();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            saveAction.execute();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Where the camera app writes its photo. It is set before launch because the EXTRA_OUTPUT
     * capture result is read back through this field, not through the returned intent.
     */
    private Uri cameraImageUri = null;


    final void openCamera() {
        cameraImageUri = CameraUtils.getOutputMediaFileUri(CameraUtils.MediaFileType.IMAGE, this);

        Intent photoCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (photoCaptureIntent.resolveActivity(getPackageManager()) != null) {
            // put the uri of the image file in the camera intent
            photoCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);

            startActivityForResult(photoCaptureIntent, REQ_CODE_OPEN_CAMERA);
        } else {
            // Reached when no installed app handles ACTION_IMAGE_CAPTURE.
            AppLog.show("No default camera found");
        }
    }


    final void openGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");

        intent.setAction(Intent.ACTION_GET_CONTENT); //Open the gallery here
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQ_CODE_GET_IMAGE);
    }

    /**
     * Returns true once the cropper has started; its result comes later under REQ_CODE_IMAGE_CROP.
     * It returns false, after showing an error, if starting throws, and callers then use the
     * uncropped image. If creating the output file fails, destinationUri stays null and is passed
     * to the cropper as it is.
     */
    boolean cropImage(Uri imageUri) {

        boolean supported = false;

        try {

            Uri destinationUri = null;
            try {
                destinationUri = Uri.fromFile(NetworkUtil.createImageFile(ProfileInfoUpdateActivity.this));
            } catch (IOException ex) {
                Log.e("ProfileUpdateActivity", "Exception creating Image File in performCrop - " + ex);
                ex.printStackTrace();
            }

            // Asks for a square 512x512 oval-guided JPEG crop with a fixed 1:1 aspect ratio.
            CropImage.activity(imageUri)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setOutputUri(destinationUri)
                    .setCropShape(CropImageView.CropShape.OVAL)
                    .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                    .setFixAspectRatio(true)
                    .setAspectRatio(1, 1)
                    .setRequestedSize(512, 512)
                    .start(this);

            // Set only after start() returns without throwing.
            supported = true;

        } catch (Exception e) {
            e.printStackTrace();

            showMessage(getString(R.string.error_image_cropping_not_supported));
        }

        return supported;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // Every result goes to the Facebook callback manager first, so login results reach the
        // LoginButton callback whatever the request code.
        callbackManager.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        Log.d("ProfileUpdateActivity", "Request Code: " + requestCode + " Result Code: " + resultCode);

        if (requestCode == REQ_CODE_OPEN_CAMERA) {
            if (resultCode == RESULT_OK) {
                if (cameraImageUri != null) {

                    selectedImageUri = cameraImageUri;

                    // When the crop starts, the preview and pendingUploadUri wait for its result.
                    // Otherwise the raw image is used at once.
                    if(cropImage(cameraImageUri)) {
                        Log.d("ProfileUpdateActivity", "Crop supported");
                    }else{
                        pendingUploadUri=selectedImageUri;
                        ImageUtil.loadUriImage(this,selectedImageUri,profileImageView);
                    }

                    deleteMediaFile(ProfileInfoUpdateActivity.this, cameraImageUri);
                } else {
                    AppLog.show(getString(R.string.error_no_image_selected));
                }
            }
        } else if (requestCode == REQ_CODE_GET_IMAGE) {
            // A cancelled pick or an intent without data is ignored without any message.
            if (resultCode == RESULT_OK && imageReturnedIntent != null && imageReturnedIntent.getData() != null) {

                Uri selectedImage = imageReturnedIntent.getData();

                if (selectedImage != null) {

                    selectedImageUri = selectedImage;

                    if(cropImage(selectedImage)) {
                        Log.d("ProfileUpdateActivity", "Crop supported");
                    }else{
                        pendingUploadUri=selectedImageUri;
                        ImageUtil.loadUriImage(this,selectedImageUri,profileImageView);
                    }
                } else {
                    AppLog.show(getString(R.string.error_no_image_selected));
                }
            }
        } else if (requestCode == REQ_CODE_IMAGE_CROP) {
            try {
                // Parses the cropper's returned intent. A parse failure is printed by the catch
                // below.
                CropImage.ActivityResult result = CropImage.getActivityResult(imageReturnedIntent);
                if (resultCode == RESULT_OK) {

                    selectedImageUri = result.getUri();

                    if (selectedImageUri != null) {
                        // The cropped file becomes both the pending upload and the preview.
                        pendingUploadUri = selectedImageUri;

                        ImageUtil.loadUriImage(ProfileInfoUpdateActivity.this, selectedImageUri, profileImageView);
                    } else {
                        showMessage(getString(R.string.error_image_cropping_failed));
                        Log.d("ProfileUpdateActivity", "Cropped profileImageUri  null ");
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    Log.d("ProfileUpdateActivity", "Cropping was canceled ");
                    Toast.makeText(this, R.string.error_no_image_selected, Toast.LENGTH_SHORT).show();

                }

                deleteMediaFile(ProfileInfoUpdateActivity.this, selectedImageUri);

            } catch (Exception e) {

                e.printStackTrace();
            }

        } else {
            // Request codes not handled here go to the base activity.
            super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        }
    }

    /**
     * A modal alert whose single OK button only closes it.
     */
    private void showMessage(String text) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

        builder.setMessage(text);
        builder.setNeutralButton(android.R.string.ok, null);

        Log.d("RateFragment", "Showing alert dialog: " + text);

        android.app.AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Returns true when the content resolver removed at least one row. Any exception is printed
     * and counts as no rows.
     */
    private static boolean deleteMediaFile(Context context, Uri uriImage) {
        int rowsDeleted = 0;
        try {
            rowsDeleted = context.getContentResolver().delete(uriImage, null, null);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return rowsDeleted > 0;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Both codes follow the same pattern: reopen the chosen source if every permission was
        // granted, otherwise offer the settings screen.
        if (requestCode == PERMISSION_REQUEST_CODE_CAMERA) {

            Log.i("StartupPermissions", "Received response for required permissions makeRequest.");

            // Check if all permissions are granted
            boolean allPermissionsGranted = PermissionHelper.allPermissionsGranted(grantResults);

            if (allPermissionsGranted) {
                Log.i("StartupPermissions", "All required permissions have been granted, starting DialerService.");

                openCamera();
            } else {
                Log.i("StartupPermissions", "Permissions were NOT granted. Showing exit dialog");

                // On older versions a denial produces no dialog.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    showPermissionSettingsDialog();
                }
            }

        } else if (requestCode == PERMISSION_REQUEST_CODE_GALLERY) {
            Log.i("StartupPermissions", "Received response for required permissions makeRequest.");

            // Check if all permissions are granted
            boolean allPermissionsGranted = PermissionHelper.allPermissionsGranted(grantResults);

            if (allPermissionsGranted) {
                Log.i("StartupPermissions", "All required permissions have been granted, starting DialerService.");

                openGallery();
            } else {
                Log.i("StartupPermissions", "Permissions were NOT granted. Showing exit dialog");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    showPermissionSettingsDialog();
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Offers to open this app's page in system settings so denied permissions can be granted
     * there. It is not cancelable, so the user must pick a button.
     */
    private void showPermissionSettingsDialog() {
        try {

            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

            builder.setMessage("You did not grant required permissions. You can grant them from application settings.");
            builder.setNegativeButton("Cancel", null);
            builder.setPositiveButton("App settings", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                    // The package: URI tells the settings activity which app's details to show.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                    // NEW_TASK makes the settings screen open as a separate task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    dialog.dismiss();
                }
            });
            builder.setCancelable(false);

            android.app.AlertDialog dialog = builder.create();

            dialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
