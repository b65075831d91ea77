package com.taldevo.bluephone.setup;

/**
 * Build-time switch: this flavour ships the setup flow (SetupActivity asks for the runtime
 * permissions), so the full telephony service runs rather than the fallback.
 */
public class SetupMode {

    public static boolean isEnabled() {
        return true;
    }
}
