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

// Referenced classes of package com.elvalio.itelmobiledialer.signup:
//            ProfileInfoUpdateActivity, ProfilePictureTarget

final class FacebookProfileCallback implements GraphRequest.GraphJSONObjectCallback {

    /**
     * Fills the profile fields from a Graph "me" response and starts loading the large Facebook
     * picture. The activity's fields are reached directly through himself.
     */
    FacebookProfileCallback(ProfileInfoUpdateActivity profileinfoupdateactivity, ProgressDialog progressdialog) {
        himself = profileinfoupdateactivity;
        dialog = progressdialog;

    }

    @Override
    public final void onCompleted(JSONObject jsonobject, GraphResponse graphresponse) {

        himself.logger.log(graphresponse.toString());
        try {
            // getString throws JSONException when a field is missing. A missing "email", for
            // example when that permission was declined, skips setting both name and email, while
            // the picture load already started still goes on.
            String s = jsonobject.getString("id");
            URL url;
            try {
                url = new URL((new StringBuilder("http://graph.facebook.com/")).append(s).append("/picture?type=large").toString());
                himself.logger.log(String.valueOf(url));
                ((DrawableTypeRequest) Glide.with(himself).from(java.net.URL.class).load(url)).asBitmap()
                        .into(new ProfilePictureTarget(FacebookProfileCallback.this));
            } catch (MalformedURLException malformedurlexception) {
                // No picture target is created on this path, so the dialog must be dismissed here.
                if (dialog != null) {
                    dialog.dismiss();
                }
                malformedurlexception.printStackTrace();
            }

            String s1 = jsonobject.getString("name");
            String s2 = jsonobject.optString("email");
            himself.logger.log((new StringBuilder("name = ")).append(s1).toString());
            himself.logger.log((new StringBuilder("Email = ")).append(s2).toString());
            himself.nameInput.setText(s1);
            himself.emailInput.setText(s2);
            himself.nameInput.setSelection(himself.nameInput.getText().length());
            himself.emailInput.setSelection(himself.emailInput.getText().length());
        } catch (JSONException jsonexception) {
            jsonexception.printStackTrace();
        }
    }

    final ProfileInfoUpdateActivity himself;
    final ProgressDialog dialog;
}
