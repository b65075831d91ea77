/*
 * start() opens an RFCOMM listener and a thread that accepts links one after another. Each new
 * link closes the previous one and gets its own thread, which posts onHandshake to the handler's
 * Looper, reads until the link ends, closes it and posts onDisconnected. Both listener calls run
 * on that Looper, and only while running is true. stop() clears the flag, drops the link and
 * closes the acceptor, so the blocked accept() fails and the accept thread exits.
 */
package com.taldevo.services.connectivity;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.taldevo.AppLogger;
import com.taldevo.swig.common.KVStore;
import com.taldevo.swig.common_osal.IOsapiAcceptor;
import com.taldevo.swig.common_osal.IOsapiSocket;
import com.taldevo.swig.common_osal.SwigFactory;
import com.taldevo.swig.connectivity.ConnectivityRmiServer;

import java.io.IOException;

/**
 * Listens for the PC's RFCOMM link through the acceptor registered in SwigFactory and reports the
 * handshake and the link's end on the given Looper.
 */
public class ConnectivityService {
    private static final String TAG = "ConnectivityService";
    public static final String SERVICE_NAME = "BluePhone";
    public static final String SERVICE_UUID = "5c1a3d62-8f3e-4b7a-9d2c-6e0f4a7b8c91";

    public interface Listener {
        void onHandshake(String peerAddress, HandshakeCallback handshake);

        void onDisconnected(String peerAddress);
    }

    public interface HandshakeCallback {
        void complete();
    }

    private final Context context;
    private final Handler handler;
    private Listener listener;
    private ConnectivityRmiServer rmiServer;
    private IOsapiAcceptor acceptor;
    private Thread acceptThread;
    private Thread linkThread;
    private IOsapiSocket link;
    /**
     * The flag is volatile because the accept, link and Looper threads all read it while stop()
     * clears it.
     */
    private volatile boolean running;

    public ConnectivityService(Context context, Looper looper) {
        this.context = context;
        this.handler = new Handler(looper);
    }

    public void start(Listener listener, ConnectivityRmiServer rmiServer) {
        this.listener = listener;
        this.rmiServer = rmiServer;
        acceptor = SwigFactory.createBluetoothRFCOMMAcceptorOsapi(new KVStore());
        try {
            acceptor.listen(SERVICE_NAME, SERVICE_UUID);
        } catch (IOException e) {
            AppLogger.error(TAG, "start: listen failed", e);
            // When listen fails, running stays false and no thread starts. stop() then skips
            // closing the acceptor, because acceptThread is still null.
            return;
        }
        running = true;
        acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLinks();
            }
        }, TAG);
        acceptThread.start();
    }

    private void acceptLinks() {
        while (running) {
            try {
                final IOsapiSocket accepted = acceptor.accept();
                // Only one link is kept: a newly accepted link first drops the current one. The
                // dropped link's thread then ends and posts its own disconnect.
                disconnect();
                synchronized (this) {
                    link = accepted;
                    linkThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            serveLink(accepted);
                        }
                    }, TAG + "Link");
                    linkThread.start();
                }
            } catch (IOException e) {
                if (running) {
                    AppLogger.error(TAG, "accept failed", e);
                }
                // Any accept failure ends the loop for good. After stop() the failure is the
                // expected result of closing the acceptor, so nothing is logged.
                return;
            }
        }
    }

    private void serveLink(final IOsapiSocket socket) {
        final String address = socket.getRemoteAddress();
        AppLogger.debug(TAG, "link accepted from " + address);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!running) {
                    return;
                }
                // complete() is what writes the handshake, so the PC gets no reply until the
                // listener calls it. The reading below has already begun by then.
                listener.onHandshake(address, new HandshakeCallback() {
                    @Override
                    public void complete() {
                        try {
                            socket.write(rmiServer.getHandshake());
                        } catch (IOException e) {
                            AppLogger.error(TAG, "handshake write failed", e);
                        }
                    }
                });
            }
        });
        byte[] buffer = new byte[1024];
        try {
            // Input is read only to notice the end of the link. read returns -1 when the peer
            // closes, and close() from disconnect() makes the read fail with an IOException.
            while (socket.read(buffer) >= 0) {
            }
        } catch (IOException e) {
            AppLogger.debug(TAG, "link read ended: " + e);
        }
        socket.close();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (running) {
                    listener.onDisconnected(address);
                }
            }
        });
    }

    /**
     * Drops the current link, if any; listening goes on.
     */
    public synchronized void disconnect() {
        if (link != null) {
            link.close();
            linkThread.interrupt();
            // Clearing link makes a second call, or stop() after the link was already dropped, do
            // nothing.
            link = null;
        }
    }

    public void stop() {
        running = false;
        disconnect();
        if (acceptThread != null) {
            acceptor.close();
            acceptThread.interrupt();
        }
    }
}
