package com.google.firebase.iid;

import java.io.IOException;

/**
 * Stand-in for Firebase's FirebaseInstanceId (firebase-iid 20.0.1 is served, but it needs an
 * initialised FirebaseApp and Google Play services, which the JVM host lacks). Deleting the
 * instance id is the one call the app makes: there is no push server here to tell, so it only
 * succeeds.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public void deleteInstanceId() throws IOException {
    }
}
