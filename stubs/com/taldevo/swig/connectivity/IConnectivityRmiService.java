/*
 * Holds the phone's details as plain fields; setFlag sets or clears the bit at the flag's ordinal,
 * and toString joins every field with semicolons.
 */
package com.taldevo.swig.connectivity;

/**
 * Stand-in for the native library's SWIG wrapper of the connectivity RMI service: only the
 * AppInfo record the app fills in before announcing itself to the PC.
 */
public class IConnectivityRmiService {

    public static class AppInfo {
        public enum Flags {
            SMS_SUPPORTED
        }

        private String appVersion;
        private String osVersion;
        private String hardware;
        private String manufacturer;
        private String model;
        private long flags;

        public void setAppVersion(String appVersion) {
            this.appVersion = appVersion;
        }

        public void setOsVersion(String osVersion) {
            this.osVersion = osVersion;
        }

        public void setHardware(String hardware) {
            this.hardware = hardware;
        }

        public void setManufacturer(String manufacturer) {
            this.manufacturer = manufacturer;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public void setFlags(long flags) {
            this.flags = flags;
        }

        public void setFlag(Flags flag, boolean set) {
            long bit = 1L << flag.ordinal();
            flags = set ? (flags | bit) : (flags & ~bit);
        }

        @Override
        public String toString() {
            return appVersion + ";" + osVersion + ";" + hardware + ";" + manufacturer + ";" + model + ";" + flags;
        }
    }
}
