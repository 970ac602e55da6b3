package com.google.firebase.messaging;

/**
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging (firebase-messaging 20.0.1 is served,
 * but it needs an initialised FirebaseApp and Google Play services, which the JVM host lacks; the
 * push service itself can't be reached here). It keeps the auto-init flag that the app turns on
 * to register for push and off to unregister; tokens reach the app through its
 * FirebaseMessagingService's onNewToken, as on a device.
 */
public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private volatile boolean autoInitEnabled = true;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void setAutoInitEnabled(boolean enable) {
        autoInitEnabled = enable;
    }

    public boolean isAutoInitEnabled() {
        return autoInitEnabled;
    }
}
