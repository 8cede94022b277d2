/*
 * Process-wide static lookup tables keyed by strings, which any code can read and fill:
 * string-to-string maps, a map from a lookup key to a list of numbers, a count map and a set of
 * blocked numbers. clear() empties seven of the eight tables and leaves countCache's entries in
 * place.
 */
package com.elvalio.itelmobiledialer.storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public final class MemoryCache {
    /**
     * Volatile covers only the field reference; these are plain HashMap and HashSet objects, with
     * no locking of their own on their contents.
     */
    public static volatile HashMap<String, ArrayList<String>> subscriberNumbersByLookupKey = new HashMap<String, ArrayList<String>>();
    public static volatile HashMap<String, String> subscriberLookupKeys = new HashMap<String, String>();
    public static volatile HashMap<String, String> contactSubscriberLookupKeys = new HashMap<String, String>();
    public static volatile HashMap<String, String> nameCache = new HashMap<String, String>();
    public static volatile HashMap<String, String> contactLookupKeys = new HashMap<String, String>();
    public static volatile HashMap<String, String> imageCache = new HashMap<String, String>();
    public static volatile HashMap<String, Integer> countCache = new HashMap<String, Integer>();
    public static volatile HashSet<String> blockedNumbers = new HashSet<String>();

    // countCache is intentionally left untouched
    public static void clear() {
        // Tables are emptied one after another, so another thread can briefly see some tables
        // already empty and others still filled.
        subscriberNumbersByLookupKey.clear();
        subscriberLookupKeys.clear();
        contactSubscriberLookupKeys.clear();
        nameCache.clear();
        contactLookupKeys.clear();
        imageCache.clear();
        blockedNumbers.clear();
    }
}
