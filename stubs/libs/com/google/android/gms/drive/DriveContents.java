// Stand-in for Google Play services' DriveContents (com.google.android.gms.drive.DriveContents),
// which no registry serves here.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The bytes of a Drive file, in a file on the device: a file's own, opened for reading, or the
 * new contents of a file still to be created, written here first.
 */
public final class DriveContents {

    private final File file;
    private final boolean isNew;
    private InputStream input;
    private OutputStream output;

    /** The contents in file; isNew when they are for a file still to be created. */
    public DriveContents(File file, boolean isNew) {
        this.file = file;
        this.isNew = isNew;
    }

    public InputStream getInputStream() {
        try {
            input = new FileInputStream(file);
            return input;
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The same stream on every call. */
    public OutputStream getOutputStream() {
        // No mode check: on opened contents this truncates the file; Play services throws
        // IllegalStateException for read-only contents.
        if (output == null) {
            try {
                output = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return output;
    }

    /** Closes the streams; new contents are thrown away. */
    public void discard(GoogleApiClient client) {
        close();
        if (isNew) {
            file.delete();
        }
    }

    /** Closes the streams and gives the file that holds the contents. */
    public File commit() {
        // Play services' commit takes the client and a change set and answers with a
        // PendingResult.
        close();
        return file;
    }

    private void close() {
        try {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
        } catch (IOException e) {
            // nothing more to close
        }
    }
}
