// Stand-in for Google Play services' MetadataChangeSet (com.google.android.gms.drive
// .MetadataChangeSet, called by its shrunk name "k", with its Builder "a"), which no registry
// serves here.
package com.google.android.gms.drive;

/** The metadata a new file is given. */
public final class k {

    /** The title, the MIME type and whether the file is starred. */
    public final String title;
    public final String mimeType;
    public final boolean starred;

    k(String title, String mimeType, boolean starred) {
        this.title = title;
        this.mimeType = mimeType;
        this.starred = starred;
    }

    /** Builds a change set. */
    public static final class a {
        private String title;
        private String mimeType;
        private boolean starred;

        /** setTitle. */
        public a b(String title) {
            this.title = title;
            return this;
        }

        /** setMimeType. */
        public a a(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        /** setStarred(true). */
        public a a() {
            starred = true;
            return this;
        }

        /** build. */
        public k b() {
            return new k(title, mimeType, starred);
        }
    }
}
