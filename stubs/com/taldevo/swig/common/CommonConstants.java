package com.taldevo.swig.common;

/**
 * Stand-in for the native library's SWIG constants: the word size the library was built for.
 */
public class CommonConstants {
    public static final int ANDROID_OS_BITS = 64;
}
