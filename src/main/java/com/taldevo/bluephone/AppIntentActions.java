/*
 * Holds two intent action strings as constants in a nested Actions class, so code refers to them
 * by name.
 */
package com.taldevo.bluephone;

public final class AppIntentActions {
    public final static class Actions {
        public static final String SMS_BROADCAST_ACTION = "com.taldevo.alienware.mobileconnect.SMS_BROADCAST";
        public static final String ACCESS_COMPONENTS_ACTION = "com.taldevo.alienware.mobileconnect.ACCESS_TALDEVO_COMPONENTS_GLOBAL_NEW";
    }
}
