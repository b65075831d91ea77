/*
 * A foreground Android service that waits for a stored Bluetooth peer to connect and, once that
 * peer completes its handshake, starts the feature services that run over the connection. Each
 * service is registered in the process-wide ServiceManager registry, where the other methods and
 * the LocalBinder look it up by class. A state machine drives this: start moves UNINITIALIZED to
 * WAITING_FOR_APP_CONNECTION, a matching handshake runs startAppServices (APP_CONNECTED),
 * stopAppServices moves to APP_DISCONNECTED, and stop returns to UNINITIALIZED. Connectivity
 * callbacks are posted to the Handler made in onCreate, so the transitions run on that Handler's
 * thread. After a disconnect the service resets and waits for the same address again, and it stops
 * itself if no connection arrives within 120 seconds.
 */
package com.taldevo.bluephone;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import com.taldevo.AppLogger;
import com.taldevo.alienware.mobileconnect.R;
import com.taldevo.bluephone.factory.CompanionIntentFactory;
import com.taldevo.bluephone.factory.NotificationFactory;
import com.taldevo.bluephone.reporting.crash.handler.setup.CrashHandlerInstaller;
import com.taldevo.bluephone.setup.SetupActivity;
import com.taldevo.bluephone.setup.SetupMode;
import com.taldevo.bluephone.setup.SetupPermissions;
import com.taldevo.bluephone.setup.SetupState;
import com.taldevo.bluetooth.BluetoothAcceptorImpl;
import com.taldevo.bluetooth.BluetoothSocketImpl;
import com.taldevo.common.services.bus.BusEvent;
import com.taldevo.common.services.bus.MessageBus;
import com.taldevo.cursor.CursorService;
import com.taldevo.locator.ServiceManager;
import com.taldevo.notification.Notifier;
import com.taldevo.services.ConnectivitySession;
import com.taldevo.services.analytics.AnalyticsConfig;
import com.taldevo.services.clipboard.ClipboardService;
import com.taldevo.services.connection.ConnectionNotifier;
import com.taldevo.services.connectivity.ConnectivityService;
import com.taldevo.services.deviceinfo.DeviceInfoService;
import com.taldevo.services.dialer.ExternalDialerService;
import com.taldevo.services.language.LanguageSwitchTipService;
import com.taldevo.services.notifications.ServerNotificationService;
import com.taldevo.services.pointer.PointerService;
import com.taldevo.services.sharing.ShareFileManager;
import com.taldevo.services.sharing.ShareUriHandler;
import com.taldevo.services.telephony.TelephonyFallbackService;
import com.taldevo.services.telephony.TelephonyService;
import com.taldevo.strings.StringRegistry;
import com.taldevo.swig.common.CommonConstants;
import com.taldevo.swig.common.KVStore;
import com.taldevo.swig.common_osal.IOsapiAcceptor;
import com.taldevo.swig.common_osal.IOsapiSocket;
import com.taldevo.swig.common_osal.SwigFactory;
import com.taldevo.swig.connectivity.ConnectivityRmiServer;
import com.taldevo.swig.connectivity.IConnectivityRmiService;
import com.taldevo.swig.services.AndroidExternalDialersServer;
import com.taldevo.swig.services.AndroidNotificationServer;
import com.taldevo.swig.services.PointerServer;
import com.taldevo.swig.services.ShareServer;
import com.taldevo.utils.DeviceRestrictions;
import com.taldevo.utils.ForegroundChecker;
import com.taldevo.utils.PermissionUtils;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;

/**
 * One instance holds at most one active peer at a time, kept in activePeer together with the
 * current ConnectionState.
 */
public class MainService extends Service {

    private static final String TAG = "MainService";
    private static final boolean DEBUG = false;

    /**
     * 120 * 1000 = 120000 ms. start posts waitTimeoutRunnable with this delay,
     * resetWaitingForConnectionTimeout reposts it, and the service stops itself when it runs.
     */
    private static final int WAIT_FOR_CONNECTION_TIMEOUT_MS = 120 * 1000;
    /**
     * startForeground and later foregroundNotifier.show calls use this same id, so an update
     * replaces the existing foreground notification instead of adding another one.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 0xDEADBEAF;
    private static final int COMPANION_NOTIFICATION_ID = 0xBAADF00D;
    /**
     * Static, so every instance in the process shares it. getAppVersion fills it and keeps it only
     * once it is non-empty.
     */
    private static String cachedVersionName;

    /**
     * Records whether startForeground has been called. enableOrUpdateForeground reads it to choose
     * between starting foreground mode and updating the notification, and disableForeground clears
     * it.
     */
    private boolean foregroundStarted;

    /**
     * Boolean extra on the ACTION_CONNECTION_STATE_CHANGED broadcast. It is true only when
     * notifyStateChanged is called with APP_CONNECTED.
     */
    public static final String EXTRA_CONNECTED = "com.taldevo.bluephone.extra.CONNECTED";
    /**
     * onStartCommand answers this action with stopSelf.
     */
    public static final String ACTION_STOP = "com.taldevo.bluephone.action.STOP";
    public static final String ACTION_WAIT_FOR_CONNECTION =
            "com.taldevo.bluephone.action.WAIT_FOR_CONNECTION";
    /**
     * Received by closeButtonReceiver, and also sent by the Disconnect action on the foreground
     * notification.
     */
    public static final String ACTION_DISCONNECT = "com.taldevo.bluephone.action.DISCONNECT";
    public static final String ACTION_CRASH = "com.taldevo.bluephone.action.CRASH";
    public static final String ACTION_CONNECTION_STATE_CHANGED = "com.taldevo.bluephone.action.CONNECTION_STATE_CHANGED";
    /**
     * Acted on only on Android Q and later, where it shows the companion activity or notification.
     */
    public static final String ACTION_LAUNCH_COMPANION = "com.taldevo.bluephone.action.ACTION_LAUNCH_COMPANION";
    /**
     * Holds the peer address that onStartCommand reads for ACTION_WAIT_FOR_CONNECTION and
     * ACTION_LAUNCH_COMPANION.
     */
    public static final String EXTRA_PEER_BT_ADDRESS = "com.taldevo.bluephone.extra.PEER_BT_ADDRESS";

    /**
     * Shared registry looked up by class. The code treats a null result from get as "not
     * registered", which is how optional feature services are detected.
     */
    private ServiceManager serviceManager;

    /**
     * Held in fields while registered with SwigFactory in onCreate. releaseResources clears the
     * registrations.
     */
    private SwigFactory.ISwigFactory_BluetoothRFCOMMAcceptorOsapi rfcommAcceptorFactory;
    private SwigFactory.ISwigFactory_BluetoothRFCOMMSocketOsapi rfcommSocketFactory;
    /**
     * Created in onCreate on the looper of the calling thread. Connectivity callbacks, timeouts
     * and binder disconnect requests are all posted here.
     */
    private Handler handler;
    /**
     * Held only while waiting for the app connection. acquireWakeLock sets it in start, and
     * releaseWakeLock clears it on handshake or in stop.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Set in start from the stored peer entry and cleared in stop. Its address and key decide
     * whether a later start or handshake belongs to the current session.
     */
    private PeerStore.PeerInfo activePeer;
    private Dialog dialog;
    /**
     * Registered in startAppServices and unregistered in stopAppServices, so beaming broadcasts
     * are handled only while the app is connected.
     */
    private BeamingStateReceiver beamingReceiver;
    private boolean beamingActive;

    /**
     * Normal cycle: UNINITIALIZED -> WAITING_FOR_APP_CONNECTION -> APP_CONNECTED ->
     * APP_DISCONNECTED -> UNINITIALIZED. resetConnection can jump from WAITING straight back to
     * UNINITIALIZED.
     */
    private enum ConnectionState {
        UNINITIALIZED,
        WAITING_FOR_APP_CONNECTION,
        APP_CONNECTED,
        APP_DISCONNECTED
    }

    private ConnectionState state = ConnectionState.UNINITIALIZED;
    /**
     * A single instance, so removeCallbacks can cancel the pending post. It is posted by start and
     * cancelled on connect or stop; if it runs, stopSelf leads to onDestroy, which resets the
     * connection.
     */
    private Runnable waitTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            AppLogger.debug(TAG, "mWaitForConnectionTimedOutRunnable");
            stopSelf();
        }
    };

    private Notifier foregroundNotifier;
    private Notifier companionNotifier;

    /**
     * Callbacks may arrive off the Handler's thread, so each one hands its work to the Handler
     * before it touches the service state.
     */
    private ConnectivityService.Listener connectivityListener = new ConnectivityService.Listener() {
        @Override
        public void onHandshake(final String peerAddress, final ConnectivityService.HandshakeCallback handshake) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AppLogger.debug(TAG, "ConnectivityListener: onHandshake " + peerAddress);
                    // A handshake completes only for the peer start is waiting for. Any other
                    // address tears down the current session and restarts with the new one,
                    // without calling complete on this handshake.
                    if (activePeer != null && activePeer.address.equals(peerAddress)) {
                        startAppServices();
                        handshake.complete();
                    } else {
                        AppLogger.debug(TAG, "ConnectivityListener: unexpected peer connected, restarting with " + peerAddress);
                        resetConnection();
                        // resetConnection leaves the state UNINITIALIZED, so start does a full
                        // initialization. If the new address is not stored, it stops the service.
                        start(peerAddress);
                    }
                }
            });
        }

        @Override
        public void onDisconnected(final String peerAddress) {
            AppLogger.debug(TAG, "ConnectivityListener: onDisconnected " + peerAddress);
            // Removing before posting folds a burst of disconnect reports into one pending
            // onPeerDisconnected run.
            handler.removeCallbacks(disconnectRunnable);
            handler.post(disconnectRunnable);
        }

        private Runnable disconnectRunnable = new Runnable() {
            @Override
            public void run() {
                onPeerDisconnected();
            }
        };
    };

    /**
     * Fills StringRegistry ids 1 to 4 with localized text. Id 1 is the cache message formatted
     * with the app name.
     */
    private void initStrings() {
        StringRegistry stringRegistry = StringRegistry.getInstance();
        stringRegistry.put(1,
                String.format(getString(R.string.mirroring_cache_message), getString(R.string.app_name)));
        stringRegistry.put(2, getString(R.string.yes));
        stringRegistry.put(3, getString(R.string.no));
        stringRegistry.put(4, getString(R.string.cancel));
    }

    /**
     * Order matters: the notifiers must exist before enableOrUpdateForeground builds the
     * notification, and the Handler must exist before any start request posts to it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        initStrings();

        foregroundNotifier = NotificationFactory.createForegroundNotifier(getApplicationContext());
        companionNotifier = NotificationFactory.createCompanionNotifier(getApplicationContext());

        // Enters foreground mode as soon as the service is created. Callers that use
        // startForegroundService expect this.
        enableOrUpdateForeground();

        CrashHandlerInstaller.install(this);

        AppLogger.debug(TAG, "onCreate");

        serviceManager = ServiceManager.getInstance();
        // Registers the RFCOMM acceptor and socket factories with SwigFactory before any
        // ConnectivityService is created in start.
        registerSwigFactories();
        handler = new Handler();

        // Both receivers are registered with the permission from PermissionUtils, so only
        // broadcasters holding that permission reach them. releaseResources unregisters them.
        registerReceiver(closeButtonReceiver,
                new IntentFilter(ACTION_DISCONNECT),
                PermissionUtils.getBroadcastPermission(MainService.this),
                null);
        registerReceiver(crashReceiver,
                new IntentFilter(ACTION_CRASH),
                PermissionUtils.getBroadcastPermission(MainService.this),
                null);
    }

    /**
     * Synchronized around the shared static cache. If the package lookup fails, "" is stored, and
     * because the check also rejects empty values the next call tries the lookup again. With the
     * legacy flag on, a name like "1.2.7" is reported as "1.1.7".
     */
    synchronized private String getAppVersion() {
        if ((cachedVersionName == null) || (cachedVersionName.length() <= 0)) {
            String versionName = "";
            try {
                versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

                if (FeatureFlags.isLegacyVersionNameEnabled() && versionName.startsWith("1.2.")) {
                    AppLogger.debug(TAG, "getVersion: returning 1.1 instead of 1.2");
                    versionName = versionName.replace("1.2.", "1.1.");
                }
            } catch (PackageManager.NameNotFoundException e) {
                AppLogger.error(TAG, "Failed to get app version", e);
            }
            cachedVersionName = versionName;
        }
        return cachedVersionName;
    }

    /**
     * Does nothing if already connected; otherwise it marks the state first so re-entry is
     * ignored. Registration order matters. ConnectivityRmiServer was registered by start and is
     * the endpoint each RMI server binds to. SessionManager must exist before PointerService and
     * ShareUriHandler read its key. ServerNotificationService is registered early but started only
     * after the beaming receiver is in place.
     */
    private void startAppServices() {
        AppLogger.debug(TAG, "startAppServices starts, state=" + state + ", AppVersion=" + getAppVersion() +
                " (" + CommonConstants.ANDROID_OS_BITS +  " bit)");

        if (state == ConnectionState.APP_CONNECTED) {
            AppLogger.debug(TAG, "startAppServices: already started");
            return;
        }

        state = ConnectionState.APP_CONNECTED;

        // The wake lock covers only the waiting period, and the timeout must be cancelled too, or
        // the connected service would stop itself after 120 seconds.
        releaseWakeLock();
        handler.removeCallbacks(waitTimeoutRunnable);

        serviceManager.register(AnalyticsConfig.class, AnalyticsFactory.createAnalyticsConfig(this));
        // Watches the peer's address. Its listener only stops the watcher when it reports a
        // disconnect or lost connection while connected; the session teardown itself comes through
        // connectivityListener.onDisconnected.
        serviceManager.register(ConnectionWatcher.class,
                new ConnectionWatcher(this, activePeer.address));
        serviceManager.get(ConnectionWatcher.class).setListener(new ConnectionWatcher.Listener() {
            @Override
            public void onConnected() {
            }

            @Override
            public void onDisconnected() {
                if (state == ConnectionState.APP_CONNECTED) {
                    ConnectionWatcher connectionWatcher = serviceManager.get(ConnectionWatcher.class);
                    if (connectionWatcher != null) {
                        connectionWatcher.stop();
                    }
                }
            }

            @Override
            public void onConnectionLost() {
                if (state == ConnectionState.APP_CONNECTED) {
                    ConnectionWatcher connectionWatcher = serviceManager.get(ConnectionWatcher.class);
                    if (connectionWatcher != null) {
                        connectionWatcher.stop();
                    }
                }
            }
        }, handler);

        // Built with the peer's stored key. Its getKey result is handed to PointerService and
        // ShareUriHandler below.
        serviceManager.register(SessionManager.class, new SessionManager(this, activePeer.key));
        serviceManager.get(SessionManager.class).start();

        serviceManager.register(CursorService.class, new CursorService(this));

        // Init Beaming service
        serviceManager.register(InputService.class,
                new InputService(this, activePeer.key, activePeer.name));
        serviceManager.get(InputService.class).start();

        // One notification server, bound to the session's RMI server, is shared by
        // ServerNotificationService, NotificationBridge, InputBridge, LanguageSwitchTipService,
        // ClipboardService and the telephony services.
        AndroidNotificationServer notificationServer = new AndroidNotificationServer();
        notificationServer.init(serviceManager.get(ConnectivityRmiServer.class));

        // The icon is shown only when both the feature flag and the device restrictions allow it.
        boolean isNotificationIconEnabled = FeatureFlags.isNotificationIconEnabled() &&
                DeviceRestrictions.canShowNotificationIcon(this);


        // The boolean third argument is true when either the dialer or the pointer flag is on.
        // PointerService itself is created only when both flags are on.
        serviceManager.register(ServerNotificationService.class,
                new ServerNotificationService(this,
                        notificationServer,
                        FeatureFlags.isDialerEnabled() || FeatureFlags.isPointerEnabled(),
                        isNotificationIconEnabled,
                        R.string.notification_dismissal_prompt,
                        R.string.dont_show_again,
                        new ErrorReporting.ErrorReportingLogger())
        );

        ConnectionNotifier connectionNotifier = new ConnectionNotifier(this,
                serviceManager.get(ConnectivityRmiServer.class));
        serviceManager.register(ConnectionNotifier.class, connectionNotifier);
        connectionNotifier.start();

        if (FeatureFlags.isNotificationBridgeEnabled()) {
            serviceManager.register(NotificationBridge.class,
                    new NotificationBridge(this, notificationServer));
        }

        serviceManager.register(InputBridge.class, new InputBridge(this, notificationServer));
        serviceManager.get(InputBridge.class).start();

        // Requires both flags, unlike the either-flag argument passed to
        // ServerNotificationService.
        if ((FeatureFlags.isDialerEnabled()) && (FeatureFlags.isPointerEnabled())) {
            PointerServer pointerServer = new PointerServer();
            pointerServer.init(serviceManager.get(ConnectivityRmiServer.class));

            serviceManager.register(PointerService.class,
                    new PointerService(this,
                            pointerServer,
                            serviceManager.get(SessionManager.class).getKey(),
                            activePeer.key));
            serviceManager.get(PointerService.class).start();
        }

        // Listens for beaming sink connect, sink disconnect and source disconnect. The receiver is
        // a new instance each session, and stopAppServices unregisters it.
        beamingReceiver = new BeamingStateReceiver();
        IntentFilter beamingIntentFilter = new IntentFilter("com.taldevo.bluephone.action.BEAMING_SINK_CONNECTED");
        beamingIntentFilter.addAction("com.taldevo.bluephone.action.BEAMING_SINK_DISCONNECTED");
        beamingIntentFilter.addAction("com.taldevo.bluephone.action.BEAMING_SOURCE_DISCONNECTED");
        registerReceiver(beamingReceiver, beamingIntentFilter, PermissionUtils.getBroadcastPermission(this), null);

        serviceManager.get(ServerNotificationService.class).start();

        // Posts the cache-init bus event before NotificationBridge starts.
        BusEvent busEvent = new BusEvent();
        busEvent.init(MainService.this, "ACTION_CACHE_INIT");
        MessageBus.getInstance().post(busEvent);

        // NotificationBridge is registered only when its flag is on, so a null check stands in for
        // the flag here.
        if (serviceManager.get(NotificationBridge.class) != null) {
            serviceManager.get(NotificationBridge.class).start();
        }

        // This instance is what getLocalBinder returns. onBind hands out separate new instances,
        // but each one reads the same service state.
        serviceManager.register(LocalBinder.class, new LocalBinder());

        serviceManager.register(LanguageSwitchTipService.class, new LanguageSwitchTipService(this, notificationServer, activePeer.name, getResources().getString(R.string.legacy_android_language_switch_tip)));
        serviceManager.get(LanguageSwitchTipService.class).start();

        if (FeatureFlags.isClipboardEnabled()) {
            serviceManager.register(ClipboardService.class, new ClipboardService(this, notificationServer));
            serviceManager.get(ClipboardService.class).start();
        }

        if (FeatureFlags.isFileShareEnabled() || FeatureFlags.isUriShareEnabled()) {
            // 64 random bytes from SecureRandom are copied into a direct buffer, and ShareServer
            // receives both the buffer and the byte count, 64.
            byte[] key = new SecureRandom().generateSeed(64);
            ByteBuffer keyBuffer = ByteBuffer.allocateDirect(key.length);
            keyBuffer.put(key);

            ShareServer shareServer = new ShareServer(keyBuffer, key.length);
            shareServer.init(serviceManager.get(ConnectivityRmiServer.class));


            // Shows share notifications unless the disable flag is set.
            serviceManager.register(ShareFileManager.class,
                    new ShareFileManager(this, getString(R.string.app_name), !FeatureFlags.isShareNotificationDisabled()));
            serviceManager.get(ShareFileManager.class).start();


            // Given the share server, the file provider authority, the share-related flags and the
            // session key, so the URIs it shares are tied to this session.
            serviceManager.register(ShareUriHandler.class, new ShareUriHandler(
                    this,
                    shareServer,
                    "com.taldevo.alienware.mobileconnect.fileprovider",
                    FeatureFlags.isPictureBeamingEnabled(),
                    FeatureFlags.isUriShareEnabled(),
                    FeatureFlags.isShareReceiveEnabled(),
                    FeatureFlags.isShareSendEnabled(),
                    serviceManager.get(SessionManager.class).getKey(),
                    new ShareChooserIntentFactory(getApplicationContext())
            ));
            serviceManager.get(ShareUriHandler.class).start();
        }

        if (FeatureFlags.isBatteryEnabled()) {
            serviceManager.register(BatteryBridge.class, new BatteryBridge(this));
            serviceManager.get(BatteryBridge.class).start();
        }

        if (FeatureFlags.isDeviceInfoEnabled()) {
            DeviceInfoService deviceInfoService = new DeviceInfoService(getApplicationContext());
            serviceManager.register(DeviceInfoService.class, deviceInfoService);
            // Attached to the RMI server rather than started. stopAppServices detaches it.
            deviceInfoService.attach(serviceManager.get(ConnectivityRmiServer.class));
        }

        if (FeatureFlags.isDialerEnabled()) {
            // Registered before its server is bound, and started last.
            AndroidExternalDialersServer dialersServer =  new AndroidExternalDialersServer();
            serviceManager.register(ExternalDialerService.class, new ExternalDialerService(this, dialersServer));
            dialersServer.init(serviceManager.get(ConnectivityRmiServer.class));
            serviceManager.get(ExternalDialerService.class).start();
        }

        if (FeatureFlags.isCallBridgeEnabled()) {
            serviceManager.register(CallBridge.class, new CallBridge(this));
            serviceManager.get(CallBridge.class).start();
        }

        if (FeatureFlags.isMediaBridgeEnabled()) {
            serviceManager.register(MediaBridge.class, new MediaBridge(this));
            serviceManager.get(MediaBridge.class).start();
        }

        serviceManager.register(ShareBridge.class, new ShareBridge(this));
        serviceManager.get(ShareBridge.class).start();

        if (FeatureFlags.isTelephonyBridgeEnabled()) {
            serviceManager.register(TelephonyBridge.class, new TelephonyBridge(this));
            serviceManager.get(TelephonyBridge.class).start();
        }

        // Exactly one of the two telephony services is registered, depending on SetupMode.
        // stopAppServices null-checks both.
        if (FeatureFlags.isTelephonyEnabled()) {
            if (SetupMode.isEnabled()) {
                serviceManager.register(TelephonyService.class, new TelephonyService(this, notificationServer));
                serviceManager.get(TelephonyService.class).start();
            } else {
                serviceManager.register(TelephonyFallbackService.class, new TelephonyFallbackService(this, notificationServer));
                serviceManager.get(TelephonyFallbackService.class).start();
            }
        }

        // Rebuilds the foreground notification now that the state is APP_CONNECTED, so the text
        // switches from connecting_to to connected_to.
        enableOrUpdateForeground();

        notifyStateChanged(ConnectionState.APP_CONNECTED, "");

        AppLogger.debug(TAG, "startAppServices ends");
    }

    /**
     * Always broadcasts the connected flag. Analytics are logged only for APP_CONNECTED and
     * APP_DISCONNECTED; for other states only the broadcast (with false) is sent. For example,
     * disconnectFromPc passes the state left by stopAppServices together with the source "phone".
     */
    private void notifyStateChanged(ConnectionState connectionState, final String source) {
        boolean isConnected = connectionState == ConnectionState.APP_CONNECTED;
        sendBroadcast(new Intent(ACTION_CONNECTION_STATE_CHANGED).putExtra(EXTRA_CONNECTED, isConnected),
                PermissionUtils.getBroadcastPermission(this));

        switch (connectionState) {
            case APP_CONNECTED:
                serviceManager.get(AnalyticsConfig.class).logEvent("android_app_connected");
                break;
            case APP_DISCONNECTED:
                // The anonymous HashMap subclass fills the single "source" entry in its
                // initializer block.
                serviceManager.get(AnalyticsConfig.class).logEvent("android_app_disconnected", new HashMap<String, String>() { {
                    put("source", source);
                }});
                break;
        }

    }

    /**
     * Expects a lock acquired by acquireWakeLock. Clearing the field makes the next
     * acquireWakeLock create a fresh lock.
     */
    private void releaseWakeLock() {
        wakeLock.release();
        wakeLock = null;
    }

    /**
     * Does nothing unless connected. It marks APP_DISCONNECTED first, then stops each service that
     * startAppServices started. Only InputBridge, NotificationBridge and PointerService are also
     * unregistered; the other services remain in the registry.
     */
    private void stopAppServices() {
        AppLogger.debug(TAG, "stopAppServices starts");

        if (state != ConnectionState.APP_CONNECTED) {
            AppLogger.debug(TAG, "stopAppServices: not started");
            return;
        }

        state = ConnectionState.APP_DISCONNECTED;

        beamingActive = false;

        if (serviceManager.get(InputBridge.class) != null) {
            serviceManager.get(InputBridge.class).stop();
            serviceManager.unregister(InputBridge.class);
        }

        if (serviceManager.get(NotificationBridge.class) != null) {
            serviceManager.get(NotificationBridge.class).stop();
            serviceManager.unregister(NotificationBridge.class);
        }

        // ServerNotificationService, ConnectionWatcher, CursorService and LanguageSwitchTipService
        // are fetched without null checks because startAppServices registers them unconditionally.
        serviceManager.get(ServerNotificationService.class).stop();

        if (serviceManager.get(InputService.class) != null) {
            serviceManager.get(InputService.class).stop();
        }
        if(serviceManager.get(PointerService.class)!=null) {
            serviceManager.get(PointerService.class).stop();
            serviceManager.unregister(PointerService.class);
        }


        if (serviceManager.get(SessionManager.class) != null) {
            serviceManager.get(SessionManager.class).stop();
        }

        if (serviceManager.get(ConnectionNotifier.class) != null) {
            serviceManager.get(ConnectionNotifier.class).stop();
        }

        serviceManager.get(ConnectionWatcher.class).stop();

        // Pairs with the registration in startAppServices. Beaming broadcasts after this point are
        // not handled.
        unregisterReceiver(beamingReceiver);

        serviceManager.get(CursorService.class).stop();

        serviceManager.get(LanguageSwitchTipService.class).stop();

        // Uses the same flag test that decided whether ExternalDialerService was registered.
        if (FeatureFlags.isDialerEnabled()) {
            serviceManager.get(ExternalDialerService.class).stop();
        }

        if (serviceManager.get(DeviceInfoService.class) != null) {
            serviceManager.get(DeviceInfoService.class).detach();
        }

        if (serviceManager.get(ShareUriHandler.class) != null) {
            serviceManager.get(ShareUriHandler.class).stop();
        }
        if (serviceManager.get(ShareFileManager.class) != null) {
            serviceManager.get(ShareFileManager.class).stop();
        }
        if (serviceManager.get(CallBridge.class) != null) {
            serviceManager.get(CallBridge.class).stop();
        }

        if (serviceManager.get(MediaBridge.class) != null) {
            serviceManager.get(MediaBridge.class).stop();
        }

        if (serviceManager.get(ShareBridge.class) != null) {
            serviceManager.get(ShareBridge.class).stop();
        }

        if (serviceManager.get(TelephonyBridge.class) != null) {
            serviceManager.get(TelephonyBridge.class).stop();
        }

        if (serviceManager.get(TelephonyService.class) != null) {
            serviceManager.get(TelephonyService.class).stop();
        }

        if (serviceManager.get(ClipboardService.class) != null) {
            serviceManager.get(ClipboardService.class).stop();
        }

        if (serviceManager.get(TelephonyFallbackService.class) != null) {
            serviceManager.get(TelephonyFallbackService.class).stop();
        }

        if (serviceManager.get(BatteryBridge.class) != null) {
            serviceManager.get(BatteryBridge.class).stop();
        }

        // Broadcasts EXTRA_CONNECTED false and logs the disconnect with an empty source.
        notifyStateChanged(ConnectionState.APP_DISCONNECTED, "");

        AppLogger.debug(TAG, "stopAppServices ends");
    }

    /**
     * Steps: missing permissions or a restricted service open an activity and stop the service. A
     * leftover APP_DISCONNECTED session is reset. An active session is kept, ignored or reset
     * depending on the peer and key. A WAITING session only gets a fresh timeout. Otherwise a full
     * session is built for the stored peer.
     */
    private void start(final String address) {
        AppLogger.debug(TAG, "start entered: state=" + state +
                ", address=" + address);

        // Check SetupPermissions
        Intent restrictedIntent = null;
        if (SetupPermissions.isPermissionMissing(this)) {
            AppLogger.debug(TAG, "Missing permissions, launching setup activity");
            restrictedIntent = new Intent(this, SetupActivity.class);
        } else if (DeviceRestrictions.isServiceRestricted(this,
                new ComponentName(this, MainService.class))) {
            AppLogger.debug(TAG, "Service restricted, launching service restricted activity");
            restrictedIntent = new Intent(this, ServiceRestrictedActivity.class);
        }

        // Launch intent if needed
        if (restrictedIntent != null) {
            // Starting an activity from a Service context requires FLAG_ACTIVITY_NEW_TASK.
            restrictedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(restrictedIntent);
            stopSelf();
            return;
        }

        if (state == ConnectionState.APP_DISCONNECTED) {
            // The app side already disconnected; reset before starting again.
            resetConnection();
        }

        if ((state == ConnectionState.WAITING_FOR_APP_CONNECTION)
                || (state == ConnectionState.APP_CONNECTED)) {
            // Example: while connected to peer A, start(B) returns here if A is still a connected,
            // stored bonded device. A's session is kept and B is not started.
            if (!activePeer.address.equals(address) &&
                    isPeerConnected(getApplicationContext(), activePeer.address)) {
                AppLogger.debug(TAG, "start: ignoring start request since previous peer " +
                        activePeer.address + " is still connected");
                return;
            }

            // Read freshly from storage so that a re-pairing that changed the key is noticed.
            PeerStore.PeerInfo startingWithPeerInfo = getPeerInfo(getApplicationContext(), address);
            AppLogger.debug(TAG,
                    "start: checking key and peer against current one" +
                            ". startingWithPeerKeyLastByte="
                            + PeerStore.getKeyLastByte(startingWithPeerInfo)
                            + ", mActivePeerInfo.keyLastByte="
                            + PeerStore.getKeyLastByte(activePeer));

            // Same address and either the same stored key or no stored entry keeps the session. A
            // new key for the same address, or a different address whose old peer has gone, resets
            // it.
            if (activePeer.address.equals(address) &&
                    (startingWithPeerInfo == null ||
                            Arrays.equals(activePeer.key, startingWithPeerInfo.key))) {
                AppLogger.debug(TAG, "start: no need to re-init");
            } else {
                // key or peer have changed. Reset connection and start with new one.
                resetConnection();
            }
        }

        // A repeat request while waiting only restarts the 120-second window from now.
        if (state == ConnectionState.WAITING_FOR_APP_CONNECTION) {
            resetWaitingForConnectionTimeout();
            return;
        }

        // Reached when the connected session was kept above. It is left running.
        if (state == ConnectionState.APP_DISCONNECTED || state == ConnectionState.APP_CONNECTED) {
            AppLogger.debug(TAG, "start: skipping, state=" + state);
            return;
        }

        PeerStore.PeerInfo peerInfo = MainService.getPeerInfo(getApplicationContext(), address);
        AppLogger.debug(TAG, "start: keyLastByte=" + PeerStore.getKeyLastByte(peerInfo));

        // An address with no stored peer entry cannot be authenticated, so the service stops.
        if (peerInfo == null) {
            stopSelf();
            return;
        }

        // Set before enableOrUpdateForeground so the notification reads connecting_to followed by
        // the peer name.
        state = ConnectionState.WAITING_FOR_APP_CONNECTION;
        activePeer = peerInfo;

        enableOrUpdateForeground();

        // The RMI server must be registered before ConnectivityService.start, which receives it.
        // The services started later in startAppServices bind to this same server.
        serviceManager.register(ConnectivitySession.class, new ConnectivitySession());

        serviceManager.register(ConnectivityService.class,
                new ConnectivityService(this, Looper.myLooper()));

        IConnectivityRmiService.AppInfo appInfo = new IConnectivityRmiService.AppInfo();
        appInfo.setAppVersion(getAppVersion());
        appInfo.setOsVersion(Build.VERSION.RELEASE);
        appInfo.setHardware(Build.HARDWARE);
        appInfo.setManufacturer(Build.MANUFACTURER);
        appInfo.setModel(Build.MODEL);
        // Clears all flags, then sets SMS_SUPPORTED only when setup state reports SMS support.
        appInfo.setFlags(0);

        // Add the "SMS_SUPPORTED" flag if applicable
        if (SetupState.isSmsSupported(this)) {
            appInfo.setFlag(IConnectivityRmiService.AppInfo.Flags.SMS_SUPPORTED, true);
        }

        // Built from the peer's id and key length plus the flavor identifier string.
        serviceManager.register(ConnectivityRmiServer.class,
                new ConnectivityRmiServer(appInfo,
                        peerInfo.getId(),
                        peerInfo.key.length, getResources().getString(R.string.flavor_identifier)));

        serviceManager.get(ConnectivityService.class).start(connectivityListener,
                serviceManager.get(ConnectivityRmiServer.class));

        acquireWakeLock();

        // If no handshake arrives within 120 seconds, waitTimeoutRunnable stops the service.
        handler.postDelayed(waitTimeoutRunnable, WAIT_FOR_CONNECTION_TIMEOUT_MS);

        AppLogger.debug(TAG, "start: waiting for connection for " +
                (WAIT_FOR_CONNECTION_TIMEOUT_MS / 1000) + " seconds, address=" + address);
    }

    /**
     * A partial wake lock, tagged with the class name and acquired without a timeout, keeps the
     * CPU running until releaseWakeLock.
     */
    private void acquireWakeLock() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        wakeLock.acquire();
    }

    /**
     * Valid only while waiting; any other state throws IllegalStateException. Removing before
     * reposting makes the timeout count from the latest call instead of adding a second timer.
     */
    private void resetWaitingForConnectionTimeout() {
        AppLogger.debug(TAG, "resetWaitingForConnectionTimeout");
        if (state != ConnectionState.WAITING_FOR_APP_CONNECTION) {
            throw new IllegalStateException(
                    "resetWaitingForConnectionTimeout can only be called in WAITING_FOR_APP_CONNECTION state, state=" + state);
        }
        handler.removeCallbacks(waitTimeoutRunnable);
        handler.postDelayed(waitTimeoutRunnable, WAIT_FOR_CONNECTION_TIMEOUT_MS);
    }

    /**
     * The address is saved before resetConnection because stop clears activePeer. The restart puts
     * the service back into waiting for the same peer, up to the 120-second timeout.
     */
    private void onPeerDisconnected() {
        AppLogger.debug(TAG, "onDisconnected: state=" + state);
        if (state == ConnectionState.UNINITIALIZED) {
            return;
        }

        // Dismisses the dialog field if one is set, and clears it.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        String savedAddress = activePeer.address;
        resetConnection();

        // Start waiting for the same peer again.
        start(savedAddress);
    }

    /**
     * Order matters: stopAppServices moves APP_CONNECTED to APP_DISCONNECTED, and stop accepts
     * only APP_DISCONNECTED or WAITING. Trace from connected: APP_CONNECTED -> APP_DISCONNECTED ->
     * UNINITIALIZED. From UNINITIALIZED, both steps return early.
     */
    private void resetConnection() {
        stopAppServices();
        stop();
    }

    /**
     * Releases the wake lock only when WAITING, since startAppServices already released it on
     * connect. It removes ConnectivityService from the registry but leaves ConnectivitySession and
     * ConnectivityRmiServer registered until start registers new ones.
     */
    private void stop() {
        AppLogger.debug(TAG, "stop, state=" + state);
        if ((state != ConnectionState.APP_DISCONNECTED) &&
                (state != ConnectionState.WAITING_FOR_APP_CONNECTION)) {
            AppLogger.error(TAG, "stop: skipping, invalid state");
            return;
        }

        handler.removeCallbacks(waitTimeoutRunnable);

        if (state == ConnectionState.WAITING_FOR_APP_CONNECTION) {
            releaseWakeLock();
        }
        state = ConnectionState.UNINITIALIZED;
        activePeer = null;
        ConnectivityService connectivityService = serviceManager.get(ConnectivityService.class);
        if (connectivityService != null) {
            connectivityService.stop();
            serviceManager.unregister(ConnectivityService.class);
        }
        AppLogger.debug(TAG, "stop, stopped.");
    }

    /**
     * Tears down the session, receivers and factories, then leaves foreground mode and removes the
     * notification.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        AppLogger.debug(TAG, "onDestroy");

        releaseResources();

        disableForeground();

        AppLogger.debug(TAG, "onDestroy finised.");
    }

    /**
     * Unregisters the two receivers registered in onCreate and clears the RFCOMM factories
     * registered there.
     */
    private void releaseResources() {
        AppLogger.debug(TAG, "destroy");

        resetConnection();

        unregisterReceiver(closeButtonReceiver);
        unregisterReceiver(crashReceiver);

        SwigFactory.registerFactory_BluetoothRFCOMMAcceptorOsapi(null);
        SwigFactory.registerFactory_BluetoothRFCOMMSocketOsapi(null);

        AppLogger.debug(TAG, "destroy - finished.");
    }

    /**
     * Enters or refreshes foreground mode on every command, which callers using
     * startForegroundService expect. A null intent means the system restarted the sticky service.
     * ACTION_STOP stops it, ACTION_WAIT_FOR_CONNECTION starts with the given address, and other
     * actions only refresh the notification.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String intentText;
        String action = null;
        if (null != intent) {
            action = intent.getAction();
            intentText = "action=" + action;
        } else {
            intentText = "Recovering from unexpected termination";
        }
        AppLogger.debug(TAG, "onStartCommand " + intentText);

        enableOrUpdateForeground();

        // The companion flow needs API Q (29) or later, as the RequiresApi annotations on its
        // helpers state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && intent != null) {
            if(ACTION_LAUNCH_COMPANION.equals(action)){
                showCompanionNotification(intent.getStringExtra(EXTRA_PEER_BT_ADDRESS));
            }
        }

        boolean stopRequestedOrInvalidBtState = false;
        if (intent != null) {
            stopRequestedOrInvalidBtState = ACTION_STOP.equals(action);
        }
        String address = null;
        if (intent != null) {
            if (ACTION_WAIT_FOR_CONNECTION.equals(action)) {
                address = intent.getStringExtra(EXTRA_PEER_BT_ADDRESS);
            }
        }

        // On a restart, the service resumes with the first bonded device that is both connected
        // and stored. If none is found, it stops.
        if (intent == null) {
            BluetoothDevice connectedDevice = findConnectedDevice(this);
            if (connectedDevice != null) {
                AppLogger.debug(TAG, "onStartCommand: Bluetooth connected after crash, starting");
                address = connectedDevice.getAddress();
            } else {
                AppLogger.debug(TAG, "onStartCommand: Bluetooth not connected, stopping self");
                stopRequestedOrInvalidBtState = true;
            }
        }

        if (stopRequestedOrInvalidBtState) {
            AppLogger.debug(TAG, "onStartCommand: stopping");
            stopSelf();
        } else if (address != null) {
            start(address);
        }

        // START_STICKY lets the system recreate the service with a null intent, which the branch
        // above handles.
        return START_STICKY;
    }

    /**
     * Each factory ignores its KVStore and returns a new Bluetooth implementation per call.
     */
    private void registerSwigFactories() {
        rfcommAcceptorFactory = new SwigFactory.ISwigFactory_BluetoothRFCOMMAcceptorOsapi() {
            @Override
            public IOsapiAcceptor create(KVStore kvStore) {
                return new BluetoothAcceptorImpl();
            }
        };
        SwigFactory.registerFactory_BluetoothRFCOMMAcceptorOsapi(rfcommAcceptorFactory);

        rfcommSocketFactory = new SwigFactory.ISwigFactory_BluetoothRFCOMMSocketOsapi() {
            @Override
            public IOsapiSocket create(KVStore kvStore) {
                return new BluetoothSocketImpl();
            }
        };
        SwigFactory.registerFactory_BluetoothRFCOMMSocketOsapi(rfcommSocketFactory);
    }

    /**
     * Returns a new binder per bind; each one reads this service's state.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    /**
     * Constant false; it gates the keyboard configuration dialog in onBeamingStarted.
     */
    public boolean isKeyboardDialogEnabled() {
        return false;
    }

    /**
     * disconnect runs on the caller's thread, while requestDisconnect posts to the Handler. The
     * getters read the state at the time of the call.
     */
    class LocalBinder extends Binder {
        public InputService getBeamingService() {
            return serviceManager.get(InputService.class);
        }

        public void disconnect() {
            disconnectFromPcWithDialog();
        }

        public void requestDisconnect() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AppLogger.debug(TAG, "invoking disconnection");
                    disconnectFromPc();
                }
            });

        }

        /**
         * Peer name and address are returned only while APP_CONNECTED, and null in any other
         * state.
         */
        public String getPeerName() {
            return (isAppConnected()) ? activePeer.name : null;
        }

        public String getPeerAddress() {
            return (isAppConnected()) ? activePeer.address : null;
        }

        /**
         * True while waiting, connected or just disconnected; false only in UNINITIALIZED.
         */
        public boolean isActive() {
            return state != ConnectionState.UNINITIALIZED;
        }

        public boolean isAppConnected() {
            return state == ConnectionState.APP_CONNECTED;
        }
    }

    /**
     * Returns the binder that startAppServices registered, or null if none has been registered or
     * the registry instance is missing.
     */
    public static LocalBinder getLocalBinder() {
        ServiceManager serviceManager = ServiceManager.getInstance();
        if (serviceManager == null) {
            AppLogger.error(TAG, "getLocalBinder() - couldn't get instance of local service manager");
            return null;
        }
        return serviceManager.get(LocalBinder.class);
    }

    /**
     * Uses startService, unlike startServiceForDevice, which switches to startForegroundService on
     * O and later.
     */
    public static void startWaitingForConnection(Context context, BluetoothDevice device) {
        Intent intent = new Intent(context, MainService.class);
        intent.setAction(ACTION_WAIT_FOR_CONNECTION);
        intent.putExtra(EXTRA_PEER_BT_ADDRESS, device.getAddress());
        context.startService(intent);
    }

    /**
     * Loads the peer store from storage on every call.
     */
    public static boolean isDeviceStored(Context context, BluetoothDevice device) {
        PeerStore peerStore = new PeerStore(context);
        peerStore.load();
        return peerStore.get(device.getAddress()) != null;
    }

    public static BluetoothDevice findConnectedDevice(Context context) {
        return findConnectedDevice(context, null);
    }

    public static boolean isPeerConnected(Context context, String peerAddress) {
        return findConnectedDevice(context, peerAddress) != null;
    }

    /**
     * Returns null when the device has no Bluetooth adapter. It scans bonded devices for one that
     * is both connected and stored. With a null address any match counts; otherwise the address
     * must match ignoring case. The first match wins.
     */
    private static BluetoothDevice findConnectedDevice(Context context, String peerAddress) {
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            return null;
        }

        PeerStore peerStore = new PeerStore(context);
        peerStore.load();

        BluetoothDevice connectedPeer = null;
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter()
                .getBondedDevices()) {
            boolean connected = device.isConnected();
            boolean isStored = peerStore.get(device.getAddress()) != null;
            if (connected && isStored) {
                if (peerAddress == null || peerAddress.equalsIgnoreCase(device.getAddress())) {
                    connectedPeer = device;
                    break;
                }
            }
        }

        return connectedPeer;
    }

    /**
     * On O and later, startForegroundService requires the service to call startForeground soon
     * after; onCreate and onStartCommand do so through enableOrUpdateForeground.
     */
    static void startServiceForDevice(Context context, BluetoothDevice device) {
        AppLogger.debug(TAG, "startServiceForDevice: starting service with address=" +
                device.getAddress());

        Intent intent = new Intent(context, MainService.class);
        intent.setAction(MainService.ACTION_WAIT_FOR_CONNECTION);
        intent.putExtra(MainService.EXTRA_PEER_BT_ADDRESS, device.getAddress());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * The stop is delivered as a start command carrying ACTION_STOP. The follow-up broadcast has
     * no EXTRA_CONNECTED, so receivers read their default value.
     */
    static void stopService(Context context) {
        AppLogger.debug(TAG, "stopService: stopping service");
        Intent stopIntent = new Intent(context, MainService.class).setAction(MainService.ACTION_STOP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(stopIntent);
        } else {
            context.startService(stopIntent);
        }
        context.sendBroadcast(new Intent(MainService.ACTION_CONNECTION_STATE_CHANGED));
    }

    /**
     * Reads storage freshly each time and returns null for an address that is not stored.
     */
    public static PeerStore.PeerInfo getPeerInfo(Context context, String peerAddress) {
        PeerStore peerStore = new PeerStore(context);
        peerStore.load();
        return peerStore.get(peerAddress);
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void showCompanionNotification(String peerAddress) {
        boolean inForeground = ForegroundChecker.isAppInForeground();
        AppLogger.debug(TAG, "App in foreground: " + inForeground);

        if (inForeground) {
            Intent activityIntent = CompanionIntentFactory.createIntent(this, peerAddress);
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(activityIntent);
        } else {
            // Tapping the notification will start the companion activity
            NotificationCompat.Builder builder = buildCompanionNotification(peerAddress);
            companionNotifier.show(COMPANION_NOTIFICATION_ID, builder);
        }
    }

    /**
     * The status text depends on the state (connected_to only when APP_CONNECTED) and adds the
     * peer name when a peer is set. Tapping opens MainActivity, reusing an existing instance.
     */
    private NotificationCompat.Builder buildForegroundNotification() {
        Intent launcherIntent = new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String status = getString(state == ConnectionState.APP_CONNECTED ?
                R.string.connected_to : R.string.connecting_to);
        if (activePeer != null) {
            status += " " + activePeer.name;
        }

        NotificationCompat.Builder notificationBuilder = foregroundNotifier.createBuilder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(status)
                .setContentIntent(
                        PendingIntent.getActivity(this, 0, launcherIntent, 0));

        // Add the Disconnect action
        if (FeatureFlags.isDisconnectActionEnabled()) {
            // The Disconnect action broadcasts ACTION_DISCONNECT, which closeButtonReceiver turns
            // into the disconnect flow.
            PendingIntent disconnectIntent = PendingIntent.getBroadcast(this,
                    0,
                    new Intent(MainService.ACTION_DISCONNECT),
                    0);

            notificationBuilder.addAction(android.R.drawable.ic_delete, getString(R.string.disconnect_btn),
                    disconnectIntent);
        }

        return notificationBuilder;
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    private NotificationCompat.Builder buildCompanionNotification(String peerAddress) {
        Intent activityIntent = new Intent(MainService.this, CompanionActivity.class);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activityIntent.putExtra("com.taldevo.bluephone.extra.EXTRA_MAC_ADDRESS", peerAddress);
        return companionNotifier.createBuilder(MainService.this)
            .setOngoing(false)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.notification_companion))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setContentIntent(
                PendingIntent.getActivity(
                    MainService.this,
                    0,
                    activityIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            );
    }

    /**
     * The first call starts foreground mode. Later calls only repost the notification under the
     * same id, which refreshes its text.
     */
    private void enableOrUpdateForeground() {
        AppLogger.debug(TAG, "enableOrUpdateForeground: mForegroundService="
                + foregroundStarted + ", state=" + state);
        NotificationCompat.Builder builder = buildForegroundNotification();
        if (foregroundStarted) {
            foregroundNotifier.show(FOREGROUND_NOTIFICATION_ID, builder);
        } else {
            foregroundStarted = true;
            startForeground(FOREGROUND_NOTIFICATION_ID, builder.build());
        }
    }

    /**
     * Resetting the flag makes the next enableOrUpdateForeground call startForeground again.
     * stopForeground(true) also removes the notification.
     */
    private void disableForeground() {
        AppLogger.debug(TAG, "disableForeground");
        foregroundStarted = false;
        stopForeground(true);
    }

    /**
     * A standalone receiver that forwards a close request as ACTION_STOP to the service.
     */
    public static class CloseButtonListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent stopService = new Intent(context, MainService.class);
            stopService.setAction(MainService.ACTION_STOP);
            context.startService(stopService);
        }
    }

    /**
     * Closing system dialogs collapses the notification shade before a confirmation activity may
     * be launched.
     */
    public BroadcastReceiver closeButtonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLogger.debug(TAG, "CloseButtonListener onReceive");
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            disconnectFromPcWithDialog();
        }
    };

    // Throws a test crash.
    public BroadcastReceiver crashReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Thrown from onReceive, the exception is uncaught on the thread delivering the
            // broadcast.
            throw new RuntimeException("Crash test (not a real crash)");
        }
    };

    /**
     * Peer info is re-read from storage so a changed "show confirmation" setting applies
     * immediately. A peer no longer stored disconnects without asking. Without an active peer
     * nothing happens.
     */
    private void disconnectFromPcWithDialog() {
        // Example: if the stored entry now has showDisconnectConfirmation set to false, tapping
        // Disconnect goes straight to disconnectFromPc.
        if (activePeer != null && activePeer.address != null) {
            PeerStore.PeerInfo freshPeerInfo = getPeerInfo(getApplicationContext(), activePeer.address);
            AppLogger.debug(TAG, "DisconnectFromPcWithDialog() - Peer info says that showDisconnectConfirmationDialog is " + (freshPeerInfo != null && freshPeerInfo.showDisconnectConfirmation));
            if (freshPeerInfo == null || !freshPeerInfo.showDisconnectConfirmation) {
                disconnectFromPc();
            } else {
                ActivityLauncher.launch(this, DisconnectionConfirmationDialogActivity.class);
            }
        } else {
            AppLogger.debug(TAG, "DisconnectFromPcWithDialog() Already disconnected");
        }
    }

    /**
     * Stops the app services immediately instead of waiting for a callback. If the connectivity
     * listener later reports the disconnect, onPeerDisconnected resets and starts waiting for the
     * same address again.
     */
    private void disconnectFromPc() {
        if (serviceManager.get(ConnectivityService.class) != null) {
            serviceManager.get(ConnectivityService.class).disconnect();
        }
        stopAppServices();
        notifyStateChanged(state, "phone");
    }

    /**
     * ShareUriHandler is told only when registered, which startAppServices does only when file or
     * URI sharing is enabled.
     */
    private void onBeamingStarted() {
        // The flag is set before the keyboard dialog check below reads it.
        beamingActive = true;
        if (serviceManager.get(ShareUriHandler.class) != null) {
            serviceManager.get(ShareUriHandler.class).setBeamingActive(true);
            if (FeatureFlags.isPictureBeamingEnabled()) {
                serviceManager.get(ShareUriHandler.class).setPictureBeaming(true);
            }
        }
        FeatureFlags.isDialerEnabled();

        if (isKeyboardDialogEnabled()) {
            if (beamingActive)
                ActivityLauncher.launch(getApplicationContext(), KeyboardCfgDialogActivity.class);
        }

        SetupState.isDeviceInfoDialogShown(getApplicationContext());

        try {
            // Reads the system pointer_speed setting. Any nonzero value opens the pointer
            // adjustment dialog, and a missing setting is only logged.
            int systemPointerSpeedValue = Settings.System.getInt(getContentResolver(), "pointer_speed");
            AppLogger.debug(TAG,"onBeamingStarted - the value of pointer_speed from system settings is: " + systemPointerSpeedValue);

            // If the pointer speed in system settings is NOT 0, suggest to adjust the pointer speed to phone side:
            if (systemPointerSpeedValue != 0) {
                ActivityLauncher.launch(this, BeamingAdjustMousePointerDialogActivity.class);
            }
        }
        catch(Settings.SettingNotFoundException snfe) {
            AppLogger.error(TAG, "onBeamingStarted - couldn't get the value of pointer_speed from system settings");
        }

    }

    /**
     * Mirrors onBeamingStarted, clearing the beaming and picture-beaming states in ShareUriHandler
     * when it is registered.
     */
    private void onBeamingStopped() {
        beamingActive = false;
        if (serviceManager.get(ShareUriHandler.class) != null) {
            serviceManager.get(ShareUriHandler.class).setBeamingActive(false);
            if (FeatureFlags.isPictureBeamingEnabled()) {
                serviceManager.get(ShareUriHandler.class).setPictureBeaming(false);
            }
        }
        FeatureFlags.isDialerEnabled();
    }

    /**
     * A sink connect starts beaming handling, and either a sink or a source disconnect stops it.
     * Other actions are ignored.
     */
    private class BeamingStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AppLogger.debug(TAG, "BeamingStateReceiver onReceive. Action = " + action);
            if ("com.taldevo.bluephone.action.BEAMING_SINK_CONNECTED".equals(action)){
                onBeamingStarted();
            } else if ("com.taldevo.bluephone.action.BEAMING_SINK_DISCONNECTED".equals(action)
                    || "com.taldevo.bluephone.action.BEAMING_SOURCE_DISCONNECTED".equals(action)){
                onBeamingStopped();
            }
        }
    }

}
