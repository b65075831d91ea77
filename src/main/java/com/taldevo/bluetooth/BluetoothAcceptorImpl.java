/*
 * Backs the native acceptor interface with an Android RFCOMM server socket. listen() opens it
 * under a service record, each accept() blocks for one client and wraps it in a
 * BluetoothSocketImpl, and close() ends listening.
 */
package com.taldevo.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;

import com.taldevo.AppLogger;
import com.taldevo.swig.common_osal.IOsapiAcceptor;
import com.taldevo.swig.common_osal.IOsapiSocket;

import java.io.IOException;
import java.util.UUID;

public class BluetoothAcceptorImpl extends IOsapiAcceptor {
    private static final String TAG = "BluetoothAcceptorImpl";

    private BluetoothServerSocket serverSocket;

    @Override
    public void listen(String serviceName, String uuid) throws IOException {
        serverSocket = BluetoothAdapter.getDefaultAdapter()
                .listenUsingRfcommWithServiceRecord(serviceName, UUID.fromString(uuid));
    }

    /**
     * listen() must come before accept() or close(), because both use the server socket it stores.
     */
    @Override
    public IOsapiSocket accept() throws IOException {
        return new BluetoothSocketImpl(serverSocket.accept());
    }

    @Override
    public void close() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            AppLogger.error(TAG, "close failed", e);
        }
    }
}
