// Stand-in for Google Play services' MetadataBuffer (com.google.android.gms.drive
// .MetadataBuffer, called by its shrunk name "j"), which no registry serves here.
package com.google.android.gms.drive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** The metadata of the files a query found, newest first. */
public final class j implements Iterable<i> {

    private final List<i> items = new ArrayList<>();
    private boolean released;

    /** The metadata of the files ids names, with their fields, in that order. */
    public j(List<DriveId> ids, List<Map<String, Object>> fields) {
        for (int n = 0; n < ids.size(); n++) {
            items.add(new i(ids.get(n), fields.get(n), this));
        }
    }

    /** release: the metadata read from this buffer is no longer valid. */
    public void a() {
        released = true;
    }

    /** getCount. */
    public int b() {
        return items.size();
    }

    /** get. */
    public i b(int index) {
        return items.get(index);
    }

    @Override
    public Iterator<i> iterator() {
        return items.iterator();
    }

    boolean isReleased() {
        return released;
    }
}
