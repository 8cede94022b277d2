// Stand-in for Google Play services' DriveId (com.google.android.gms.drive.DriveId), which no
// registry serves here: the id of a file in the local account's Drive.
package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

/** A Drive file's id; its text form is "DriveId:" followed by the resource id. */
public final class DriveId implements Parcelable {

    private static final String PREFIX = "DriveId:";

    /** The file's name in the Drive's folder. */
    public final String resourceId;
    /** 0 for a file, 1 for a folder. */
    public final int resourceType;

    public DriveId(String resourceId, int resourceType) {
        this.resourceId = resourceId;
        this.resourceType = resourceType;
    }

    /** The id of a file whose text form is s. */
    public static DriveId decodeFromString(String s) {
        if (!s.startsWith(PREFIX)) {
            throw new IllegalArgumentException("Invalid DriveId: " + s);
        }
        // Always a file (type 0), so a folder's id comes back as a file's; Play services' text
        // form keeps the type.
        return new DriveId(s.substring(PREFIX.length()), 0);
    }

    public String encodeToString() {
        return PREFIX + resourceId;
    }

    @Override
    public String toString() {
        return encodeToString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(resourceId);
        dest.writeInt(resourceType);
    }

    public static final Creator<DriveId> CREATOR = new Creator<DriveId>() {
        @Override
        public DriveId createFromParcel(Parcel source) {
            return new DriveId(source.readString(), source.readInt());
        }

        @Override
        public DriveId[] newArray(int size) {
            return new DriveId[size];
        }
    };
}
