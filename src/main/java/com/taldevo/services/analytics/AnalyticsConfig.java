/*
 * Records every event in memory in call order and logs which of the two backends it would go to;
 * no remote call is made. getLoggedEvents gives a copy for reading. The static switches report
 * this flavour's build-time defaults.
 */
package com.taldevo.services.analytics;

import android.content.Context;

import com.taldevo.AppLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The analytics backends (Google Analytics, Mixpanel) are remote services; events are logged
 * here, with the backends each would go to, and kept in order.
 */
public class AnalyticsConfig {
    private static final String TAG = "AnalyticsConfig";

    // Build-time switches for this flavour.
    private static final boolean ENABLED = true;
    private static final boolean MIXPANEL_FORCE_DISABLED_BY_DEFAULT = true;

    private final String googleAnalyticsId;
    private final String mixpanelToken;
    private final String uniqueId;
    private final boolean forceDisableMixpanel;

    /**
     * The synchronized list lets events be added from any thread. Copying it in getLoggedEvents
     * still takes its lock, because the wrapper does not cover iteration.
     */
    private final List<String> loggedEvents = Collections.synchronizedList(new ArrayList<String>());

    public AnalyticsConfig(Context context, String googleAnalyticsId, String mixpanelToken,
                           String uniqueId, boolean errorReportingEnabled, boolean forceDisableMixpanel) {
        this.googleAnalyticsId = googleAnalyticsId;
        this.mixpanelToken = mixpanelToken;
        this.uniqueId = uniqueId;
        this.forceDisableMixpanel = forceDisableMixpanel;
        AppLogger.debug(TAG, "created: uniqueId=" + uniqueId + ", errorReportingEnabled="
                + errorReportingEnabled + ", forceDisableMixpanel=" + forceDisableMixpanel);
    }

    public void logEvent(String name) {
        logEvent(name, Collections.<String, String>emptyMap());
    }

    public void logEvent(String name, Map<String, String> properties) {
        // Properties go through a TreeMap so their keys print sorted. For example, name "share"
        // with {type=pdf, size=3} becomes "share {size=3, type=pdf}".
        String event = properties.isEmpty() ? name : name + " " + new TreeMap<String, String>(properties);
        loggedEvents.add(event);

        List<String> backends = new ArrayList<String>();
        // An empty Google Analytics id drops that backend. Mixpanel also needs a non-empty token
        // and no force-disable, so an empty list means the event went nowhere but the debug log.
        if (!googleAnalyticsId.isEmpty()) {
            backends.add("google-analytics");
        }
        if (!mixpanelToken.isEmpty() && !forceDisableMixpanel) {
            backends.add("mixpanel");
        }
        AppLogger.debug(TAG, "logEvent: " + event + ", user=" + uniqueId + " -> " + backends);
    }

    /**
     * Every event logged so far, oldest first, as "name" or "name {key=value, ...}".
     */
    public List<String> getLoggedEvents() {
        synchronized (loggedEvents) {
            return new ArrayList<String>(loggedEvents);
        }
    }

    public static boolean isEnabled() {
        return ENABLED;
    }

    public static boolean isMixpanelForceDisabledByDefault() {
        return MIXPANEL_FORCE_DISABLED_BY_DEFAULT;
    }
}
