package com.taldevo.swig.services;

import com.taldevo.swig.connectivity.ConnectivityRmiServer;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native library's SWIG server wrappers: the part the stand-ins in this package
 * share. Each call that would reach the PC is kept, in order, as a line "name(arg, ...)" in
 * getCalls().
 */
public class RecordingServer {
    private final List<String> calls = new ArrayList<String>();
    private ConnectivityRmiServer rmi;

    public void init(ConnectivityRmiServer rmi) {
        this.rmi = rmi;
    }

    public synchronized List<String> getCalls() {
        return new ArrayList<String>(calls);
    }

    protected synchronized void record(String name, Object... args) {
        StringBuilder call = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                call.append(", ");
            }
            call.append(args[i]);
        }
        calls.add(call.append(')').toString());
    }
}
