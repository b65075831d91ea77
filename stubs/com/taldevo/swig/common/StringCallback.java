package com.taldevo.swig.common;

/**
 * Stand-in for the native library's SWIG wrapper of a string callback (a director class that
 * native code calls back into).
 */
public abstract class StringCallback {
    public abstract void call(String text);
}
