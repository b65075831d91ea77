/*
 * A destination for error logs that takes either a message or an exception.
 */
package com.taldevo.services.errorlog;

public interface ErrorLogSink {
    void log(String message);

    void log(Exception e);
}
