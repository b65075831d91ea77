package com.taldevo.swig.common;

/**
 * Stand-in for the native library's SWIG key-value store handed to each factory call; the app's
 * factories ignore it.
 */
public class KVStore {
}
