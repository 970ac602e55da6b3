package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Stand-in for Google Analytics' Tracker (play-services-analytics, not served on Maven Central):
 * takes parameters and hits and sends nothing.
 */
public class Tracker {

    Tracker() {
    }

    public void set(String key, String value) {
    }

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> hit) {
    }
}
