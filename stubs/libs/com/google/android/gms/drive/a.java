// Stand-in for Google Play services' Drive (com.google.android.gms.drive.Drive, called by its
// shrunk name "a"), which no registry serves here: the Drive API, kept in a folder on the device
// (see common.api.d).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.internal.LocalDrive;

/** The Drive API's entry points. */
public final class a {

    /** API: what a client is built with to use Drive. */
    public static final com.google.android.gms.common.api.a f = new com.google.android.gms.common.api.a("drive");
    /** SCOPE_FILE: the files this app made. */
    public static final Scope c = new Scope("https://www.googleapis.com/auth/drive.file");
    /** DriveApi. */
    public static final b h = new LocalDrive();
}
