/*
 * Delivers an asynchronous request's raw response text or its error message.
 */
package com.elvalio.itelmobiledialer.rates;

public interface RateCallback {

    void onSuccess(String result);

    void onFailure(String errorMessage);
}
