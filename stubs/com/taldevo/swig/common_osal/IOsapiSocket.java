package com.taldevo.swig.common_osal;

import java.io.IOException;

/**
 * Stand-in for the native library's SWIG director of a connected socket, which the app implements
 * over Bluetooth RFCOMM.
 */
public abstract class IOsapiSocket {

    public abstract String getRemoteAddress();

    public abstract int read(byte[] buffer) throws IOException;

    public abstract void write(byte[] data) throws IOException;

    public abstract void close();
}
