package com.elvalio.itelmobiledialer.storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * All fields are shared static state. volatile covers only the field reference, so clear() empties
 * each existing map in place, and any code holding a reference sees it emptied.
 */
public final class MemoryCache {
    public static volatile HashMap<String, ArrayList<String>> listCache = new HashMap<String, ArrayList<String>>();
    public static volatile HashMap<String, String> valueCache = new HashMap<String, String>();
    public static volatile HashMap<String, String> keyCache = new HashMap<String, String>();
    public static volatile HashMap<String, String> nameCache = new HashMap<String, String>();
    public static volatile HashMap<String, String> numberCache = new HashMap<String, String>();
    public static volatile HashMap<String, String> imageCache = new HashMap<String, String>();
    public static volatile HashMap<String, Integer> countCache = new HashMap<String, Integer>();
    public static volatile HashSet<String> seenKeys = new HashSet<String>();

    // countCache is intentionally left untouched
    public static void clear() {
        listCache.clear();
        valueCache.clear();
        keyCache.clear();
        nameCache.clear();
        numberCache.clear();
        imageCache.clear();
        seenKeys.clear();
    }
}
