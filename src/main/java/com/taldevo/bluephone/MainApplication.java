/*
 * Process-wide setup at app start. It gives the install a random id the first time, then starts
 * error reporting, starts watching the keyboard configuration, and registers a StorageService with
 * ServiceManager.
 */
package com.taldevo.bluephone;

import android.app.Application;
import android.content.SharedPreferences;

import com.taldevo.AppLogger;
import com.taldevo.locator.ServiceManager;
import com.taldevo.services.storage.StorageService;

import java.util.UUID;

public class MainApplication extends Application {
    private static final String TAG = "MainApplication";

    private KeyboardConfigWatcher keyboardConfigWatcher;

    /**
     * unique_id is stored before ErrorReporting.init, which reads it as the reported user.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        AppLogger.debug(TAG, "onCreate");

        SharedPreferences preferences = AppPrefs.getPreferences(this);
        // Written only when absent, so the id survives restarts and stays the same for the
        // install.
        if (!preferences.contains("unique_id")) {
            // apply() writes to disk asynchronously, but the in-memory value is readable at once,
            // so the next step already sees it.
            preferences.edit().putString("unique_id", UUID.randomUUID().toString()).apply();
        }

        ErrorReporting.init(this);

        keyboardConfigWatcher = new KeyboardConfigWatcher(this);
        // The watcher is kept in a field so it lives as long as the application.
        keyboardConfigWatcher.register();

        ServiceManager.getInstance().register(StorageService.class, new StorageService());
    }
}
