package com.taldevo.swig.services;

/**
 * Stand-in for the native library's SWIG wrapper of the external dialers server: the outgoing
 * calls ExternalDialerService reports, kept in getCalls().
 */
public class AndroidExternalDialersServer extends RecordingServer {

    public void onOutgoingCall(String number) {
        record("onOutgoingCall", number);
    }
}
