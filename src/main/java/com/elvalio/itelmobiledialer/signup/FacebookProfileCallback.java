/*
 * Handles the Graph API "me" reply after a Facebook login. It reads the id, name and email from
 * the JSON and copies the name and email into the activity's input fields. It also asks Glide to
 * load the large profile picture for that id into a ProfilePictureTarget, which gets this callback
 * so it can reach the activity and the progress dialog.
 */
package com.elvalio.itelmobiledialer.signup;

import android.app.ProgressDialog;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

final class FacebookProfileCallback implements GraphRequest.GraphJSONObjectCallback {

    /**
     * Fills the profile fields from a Graph "me" response and starts loading the large Facebook
     * picture, writing to the activity's fields directly.
     */
    FacebookProfileCallback(ProfileInfoUpdateActivity activity, ProgressDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;

    }

    @Override
    public final void onCompleted(JSONObject object, GraphResponse response) {

        activity.logger.log(response.toString());
        // A missing "id" or "name" throws JSONException, which skips the picture load and the
        // field updates.
        try {
            String id = object.getString("id");
            URL url;
            try {
                // The picture URL is built from the numeric Graph id, not the name.
                url = new URL("http://graph.facebook.com/" + id + "/picture?type=large");
                activity.logger.log(String.valueOf(url));
                ((DrawableTypeRequest) Glide.with(activity).from(URL.class).load(url)).asBitmap()
                        .into(new ProfilePictureTarget(this));
            } catch (MalformedURLException e) {
                // Only this failure path closes the dialog here; otherwise ProfilePictureTarget
                // closes it once the load ends.
                if (dialog != null) {
                    dialog.dismiss();
                }
                e.printStackTrace();
            }

            String name = object.getString("name");
            // optString returns an empty string when the user withheld the email, so the email
            // field is cleared rather than left as it was.
            String email = object.optString("email");
            activity.logger.log("name = " + name);
            activity.logger.log("Email = " + email);
            activity.nameInput.setText(name);
            activity.emailInput.setText(email);
            // Moves the caret to the end of the new text.
            activity.nameInput.setSelection(activity.nameInput.getText().length());
            activity.emailInput.setSelection(activity.emailInput.getText().length());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    final ProfileInfoUpdateActivity activity;
    final ProgressDialog dialog;
}
