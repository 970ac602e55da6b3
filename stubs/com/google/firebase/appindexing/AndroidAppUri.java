package com.google.firebase.appindexing;

import android.net.Uri;

import java.util.List;

/**
 * Stand-in for Firebase App Indexing's AndroidAppUri (firebase-appindexing, not served on Maven
 * Central): reads an android-app://PACKAGE[/SCHEME[/HOST[/PATH...]]] referrer.
 */
public class AndroidAppUri {

    private final Uri uri;

    private AndroidAppUri(Uri uri) {
        this.uri = uri;
    }

    public static AndroidAppUri newAndroidAppUri(Uri uri) {
        if (!"android-app".equals(uri.getScheme()) || uri.getHost() == null) {
            throw new IllegalArgumentException("Not an android-app URI: " + uri);
        }
        return new AndroidAppUri(uri);
    }

    public String getPackageName() {
        return uri.getHost();
    }

    /** The deep link carried after the package name, or null when the URI names no scheme. */
    public Uri getDeepLinkUri() {
        List<String> segments = uri.getPathSegments();
        if (segments.isEmpty()) {
            return null;
        }
        Uri.Builder builder = new Uri.Builder().scheme(segments.get(0));
        if (segments.size() > 1) {
            builder.authority(segments.get(1));
            for (int i = 2; i < segments.size(); i++) {
                builder.appendPath(segments.get(i));
            }
        }
        return builder.encodedQuery(uri.getEncodedQuery()).encodedFragment(uri.getEncodedFragment()).build();
    }
}
