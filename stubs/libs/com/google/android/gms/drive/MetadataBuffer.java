// Stand-in for Google Play services' MetadataBuffer (com.google.android.gms.drive
// .MetadataBuffer), which no registry serves here.
package com.google.android.gms.drive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** The metadata of the files a query found, newest first. */
public final class MetadataBuffer implements Iterable<Metadata> {

    private final List<Metadata> items = new ArrayList<>();
    private boolean released;

    /** The metadata of the files ids names, with their fields, in that order. */
    public MetadataBuffer(List<DriveId> ids, List<Map<String, Object>> fields) {
        for (int n = 0; n < ids.size(); n++) {
            items.add(new Metadata(ids.get(n), fields.get(n), this));
        }
    }

    /** The metadata read from this buffer is no longer valid. */
    public void release() {
        released = true;
    }

    public int getCount() {
        return items.size();
    }

    public Metadata get(int index) {
        return items.get(index);
    }

    @Override
    public Iterator<Metadata> iterator() {
        return items.iterator();
    }

    boolean isReleased() {
        return released;
    }
}
