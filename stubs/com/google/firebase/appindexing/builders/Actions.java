package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Action;

/**
 * Stand-in for Firebase App Indexing's Actions (firebase-appindexing, not served on Maven
 * Central): builds the view action.
 */
public class Actions {

    public static Action newView(String name, String url) {
        return new ViewAction();
    }

    private static class ViewAction extends Action {
    }
}
