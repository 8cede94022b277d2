// Stand-in for the Facebook SDK's FacebookCallback (com.facebook.FacebookCallback), which no
// registry serves here.
package com.facebook;

/** Told how a Facebook request (such as a login) ended. */
public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
