package com.taldevo.swig.common_osal;

import java.io.IOException;

/**
 * Stand-in for the native library's SWIG director of a listening socket, which the app implements
 * over Bluetooth RFCOMM.
 */
public abstract class IOsapiAcceptor {

    public abstract void listen(String serviceName, String uuid) throws IOException;

    public abstract IOsapiSocket accept() throws IOException;

    public abstract void close();
}
