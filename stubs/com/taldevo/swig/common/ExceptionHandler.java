package com.taldevo.swig.common;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the native library's SWIG wrapper of its exception handler: the native side raises
 * the text of each exception it catches on the onExceptionCaught signal, and Java code connects
 * StringCallbacks to that signal.
 */
public class ExceptionHandler {
    private static final ExceptionHandler instance = new ExceptionHandler();

    private final Signal onExceptionCaught = new Signal();

    public static ExceptionHandler getInstance() {
        return instance;
    }

    public Signal getOnExceptionCaught() {
        return onExceptionCaught;
    }

    public static class Signal {
        private final List<StringCallback> slots = new CopyOnWriteArrayList<StringCallback>();

        public void connect(StringCallback callback) {
            slots.add(callback);
        }

        public void disconnect_all_slots() {
            slots.clear();
        }

        /**
         * What the native side does when it catches an exception: every connected callback gets
         * its text.
         */
        public void emit(String exceptionText) {
            for (StringCallback slot : slots) {
                slot.call(exceptionText);
            }
        }
    }
}
