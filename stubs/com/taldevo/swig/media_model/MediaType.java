package com.taldevo.swig.media_model;

/**
 * Stand-in for the native library's SWIG wrapper of the media model's type enum: only the kind
 * the app adds to StorageService.
 */
public enum MediaType {
    DOCUMENT
}
