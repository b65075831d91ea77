/*
 * Builds the AnalyticsConfig from string resources, stored preferences and the Mixpanel opt-out
 * decision. isMixpanelForceDisabled makes that decision: it stores a default on first use and lets
 * a system setting switch Mixpanel back on.
 */
package com.taldevo.bluephone;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.taldevo.AppLogger;
import com.taldevo.alienware.mobileconnect.R;
import com.taldevo.services.analytics.AnalyticsConfig;

public class AnalyticsFactory {
    private static final String TAG = "AnalyticsFactory";

    public static AnalyticsConfig createAnalyticsConfig(Context context) {
        boolean forceDisableMixpanel = isMixpanelForceDisabled(context);
        SharedPreferences preferences = AppPrefs.getPreferences(context);
        // The stored unique id is required; without it an IllegalStateException is thrown before
        // any config is built.
        String uniqueID = preferences.getString("unique_id", null);
        if ( uniqueID == null )
            throw new IllegalStateException("No unique ID");

        return new AnalyticsConfig(
                context,
                context.getResources().getString(R.string.google_analytics_id),
                context.getResources().getString(R.string.mixpanel_token),
                uniqueID,
                AppPrefs.isErrorReportingEnabled(context),
                forceDisableMixpanel);
    }

    public static boolean isMixpanelForceDisabled(Context context) {
        // Without opt-out support the answer is false and no preference is written.
        if(!FeatureFlags.isMixpanelOptOutSupported()) {
            return false;
        }
        SharedPreferences preferences = AppPrefs.getPreferences(context);
        // init default values
        if (!preferences.contains("force_disable_mixpanel")) {
            // Written only when the key is absent, so a stored choice is never overwritten here.
            boolean defaultValue = AnalyticsConfig.isMixpanelForceDisabledByDefault();
            AppLogger.debug(TAG, "initForceDisableMixpanel: not set");
            preferences.edit().putBoolean("force_disable_mixpanel", defaultValue).apply();
        }

        // apply updates the in-memory preferences at once, so this read sees the default just
        // written.
        boolean forceDisableMixpanel = preferences.getBoolean("force_disable_mixpanel", true);
        // system settings override
        if (Settings.System.getInt(context.getContentResolver(), "enable_mixpanel", -1) == 1) {
            AppLogger.debug(TAG, "initForceDisableMixpanel: system override enabled mixpanel");
            forceDisableMixpanel = false;
        }

        AppLogger.debug(TAG, "initForceDisableMixpanel: forceDisableMixpanel=" + forceDisableMixpanel);

        return forceDisableMixpanel;
    }
}
