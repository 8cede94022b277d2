/*
 * Wraps a HashMap that ContactUtil fills with number-to-name pairs and exposes its keys.
 */
package com.elvalio.itelmobiledialer.util;

import java.util.Collection;
import java.util.HashMap;

/**
 * Map of the device contacts' phone numbers to their display names, as loaded by
 * ContactUtil.loadContactMap. A name may be null.
 */
public final class ContactMap<K, V> {

    public final HashMap<K, V> map = new HashMap<K, V>();

    /**
     * Returns the numbers held, as a live view of the map's keys.
     */
    public Collection<K> keys() {
        // Removing from this view removes from the map too.
        return map.keySet();
    }

    public void put(K key, V value) {
        map.put(key, value);
    }
}
