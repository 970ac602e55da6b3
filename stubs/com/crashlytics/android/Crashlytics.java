package com.crashlytics.android;

/**
 * Stand-in for Crashlytics (com.crashlytics.android, not served on Maven Central): the kit that is
 * handed to Fabric.with; it reports no crash.
 */
public class Crashlytics {

    public Crashlytics() {
    }
}
