/*
 * Adapts one connected Android BluetoothSocket to the native socket interface, giving its remote
 * MAC address, blocking reads and flushed writes.
 */
package com.taldevo.bluetooth;

import android.bluetooth.BluetoothSocket;

import com.taldevo.AppLogger;
import com.taldevo.swig.common_osal.IOsapiSocket;

import java.io.IOException;
import java.io.OutputStream;

public class BluetoothSocketImpl extends IOsapiSocket {
    private static final String TAG = "BluetoothSocketImpl";

    private BluetoothSocket socket;

    /**
     * Leaves the socket null, so the other methods need an instance made through the package
     * constructor.
     */
    public BluetoothSocketImpl() {
    }

    BluetoothSocketImpl(BluetoothSocket socket) {
        this.socket = socket;
    }

    @Override
    public String getRemoteAddress() {
        return socket.getRemoteDevice().getAddress();
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        // Returns the count of bytes read, or -1 once the remote end closes the stream.
        return socket.getInputStream().read(buffer);
    }

    @Override
    public void write(byte[] data) throws IOException {
        OutputStream outputStream = socket.getOutputStream();
        outputStream.write(data);
        outputStream.flush();
    }

    @Override
    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            AppLogger.error(TAG, "close failed", e);
        }
    }
}
