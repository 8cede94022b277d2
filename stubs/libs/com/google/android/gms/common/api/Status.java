// Stand-in for Google Play services' Status (com.google.android.gms.common.api.Status), which no
// registry serves here.
package com.google.android.gms.common.api;

/** How a request ended: status code 0 is success, any other code a failure. */
public final class Status implements Result {

    private final int code;

    public Status(int code) {
        this.code = code;
    }

    public boolean isSuccess() {
        return code <= 0;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + code + "}";
    }
}
