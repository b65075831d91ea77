package com.taldevo.strings;

import android.util.SparseArray;

/**
 * Localized strings by the numeric keys the native side asks for.
 */
public class StringRegistry {
    private static final StringRegistry instance = new StringRegistry();

    private final SparseArray<String> strings = new SparseArray<String>();

    public static StringRegistry getInstance() {
        return instance;
    }

    public synchronized void put(int key, String value) {
        strings.put(key, value);
    }
}
