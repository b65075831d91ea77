/*
 * Every method returns a fixed literal, so callers' feature checks always take the same branch in
 * this build, and changing a feature means editing its literal here. Of the twenty methods,
 * eighteen return true; isLegacyVersionNameEnabled and isShareNotificationDisabled return false.
 */
package com.taldevo.bluephone;

/**
 * Build-time switches for this flavour: every feature on, but the share notification and the
 * legacy version name.
 */
public class FeatureFlags {

    public static boolean isBatteryEnabled() {
        return true;
    }

    public static boolean isCallBridgeEnabled() {
        return true;
    }

    public static boolean isClipboardEnabled() {
        return true;
    }

    public static boolean isDeviceInfoEnabled() {
        return true;
    }

    public static boolean isDialerEnabled() {
        return true;
    }

    public static boolean isDisconnectActionEnabled() {
        return true;
    }

    public static boolean isFileShareEnabled() {
        return true;
    }

    /**
     * False, so the legacy version name is not used in this build.
     */
    public static boolean isLegacyVersionNameEnabled() {
        return false;
    }

    public static boolean isMediaBridgeEnabled() {
        return true;
    }

    public static boolean isMixpanelOptOutSupported() {
        return true;
    }

    public static boolean isNotificationBridgeEnabled() {
        return true;
    }

    public static boolean isNotificationIconEnabled() {
        return true;
    }

    public static boolean isPictureBeamingEnabled() {
        return true;
    }

    public static boolean isPointerEnabled() {
        return true;
    }

    /**
     * The name is negated: false here means the share notification is not disabled.
     */
    public static boolean isShareNotificationDisabled() {
        return false;
    }

    /**
     * Receiving and sending shares are switched separately, and both are on.
     */
    public static boolean isShareReceiveEnabled() {
        return true;
    }

    public static boolean isShareSendEnabled() {
        return true;
    }

    public static boolean isTelephonyBridgeEnabled() {
        return true;
    }

    public static boolean isTelephonyEnabled() {
        return true;
    }

    public static boolean isUriShareEnabled() {
        return true;
    }
}
