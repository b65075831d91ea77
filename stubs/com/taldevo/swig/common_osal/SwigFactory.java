package com.taldevo.swig.common_osal;

import com.taldevo.swig.common.KVStore;

/**
 * Stand-in for the native library's SWIG factory registry: the app registers how RFCOMM sockets
 * are made, and the native side asks for one through the create calls.
 */
public class SwigFactory {

    public interface ISwigFactory_BluetoothRFCOMMAcceptorOsapi {
        IOsapiAcceptor create(KVStore kvStore);
    }

    public interface ISwigFactory_BluetoothRFCOMMSocketOsapi {
        IOsapiSocket create(KVStore kvStore);
    }

    private static ISwigFactory_BluetoothRFCOMMAcceptorOsapi acceptorFactory;
    private static ISwigFactory_BluetoothRFCOMMSocketOsapi socketFactory;

    public static synchronized void registerFactory_BluetoothRFCOMMAcceptorOsapi(ISwigFactory_BluetoothRFCOMMAcceptorOsapi factory) {
        acceptorFactory = factory;
    }

    public static synchronized void registerFactory_BluetoothRFCOMMSocketOsapi(ISwigFactory_BluetoothRFCOMMSocketOsapi factory) {
        socketFactory = factory;
    }

    public static synchronized IOsapiAcceptor createBluetoothRFCOMMAcceptorOsapi(KVStore kvStore) {
        return acceptorFactory == null ? null : acceptorFactory.create(kvStore);
    }
}
