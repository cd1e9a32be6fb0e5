// Stand-in for Google Analytics v3: nothing is logged, whatever the level.
package com.google.analytics.tracking.android;

public class Logger {

    public enum LogLevel { VERBOSE }

    public void setLogLevel(LogLevel logLevel) {
    }
}
