package com.taldevo.swig.services;

/**
 * Stand-in for the native library's SWIG wrapper of the Android notification server: the calls
 * the notification, input, language, clipboard and telephony services make, kept in getCalls().
 */
public class AndroidNotificationServer extends RecordingServer {

    public void setNotificationOptions(boolean interactive, boolean iconEnabled, String prompt, String dontShowAgain) {
        record("setNotificationOptions", interactive, iconEnabled, prompt, dontShowAgain);
    }

    public void setRingerMode(int ringerMode) {
        record("setRingerMode", ringerMode);
    }

    public void setInputMethod(String inputMethodId) {
        record("setInputMethod", inputMethodId);
    }

    public void showTip(String peerName, String tip) {
        record("showTip", peerName, tip);
    }

    public void setClipboardText(String text) {
        record("setClipboardText", text);
    }

    public void onSmsReceived(String number, String body) {
        record("onSmsReceived", number, body);
    }
}
