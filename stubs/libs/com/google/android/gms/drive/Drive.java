// Stand-in for Google Play services' Drive (com.google.android.gms.drive.Drive), which no registry
// serves here: the Drive API, kept in a folder on the device (see common.api.GoogleApiClient).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.internal.LocalDrive;

/** The Drive API's entry points. */
public final class Drive {

    /** What a client is built with to use Drive. */
    public static final Api API = new Api("drive");
    /** The files this app made. */
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final DriveApi DriveApi = new LocalDrive();
}
