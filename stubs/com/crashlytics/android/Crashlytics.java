// Stand-in for Crashlytics (not served anywhere reachable): a kit that reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
