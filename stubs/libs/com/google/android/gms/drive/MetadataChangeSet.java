// Stand-in for Google Play services' MetadataChangeSet (com.google.android.gms.drive
// .MetadataChangeSet, with its Builder), which no registry serves here.
package com.google.android.gms.drive;

/** The metadata a new file is given. */
public final class MetadataChangeSet {

    /** The title, the MIME type and whether the file is starred. */
    public final String title;
    public final String mimeType;
    public final boolean starred;

    MetadataChangeSet(String title, String mimeType, boolean starred) {
        this.title = title;
        this.mimeType = mimeType;
        this.starred = starred;
    }

    /** Builds a change set. */
    public static final class Builder {
        private String title;
        private String mimeType;
        private boolean starred;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setStarred(boolean starred) {
            this.starred = starred;
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(title, mimeType, starred);
        }
    }
}
