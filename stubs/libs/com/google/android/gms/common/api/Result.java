// Stand-in for Google Play services' Result (com.google.android.gms.common.api.Result), which no
// registry serves here: what a Drive request answers.
package com.google.android.gms.common.api;

/** The answer to a request; each kind of answer carries its own Status. */
public interface Result {
}
