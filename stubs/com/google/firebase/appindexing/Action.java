package com.google.firebase.appindexing;

/**
 * Stand-in for Firebase App Indexing's Action (firebase-appindexing, not served on Maven Central):
 * a user action on a piece of content; the stand-in records nothing of it.
 */
public class Action {

    protected Action() {
    }
}
