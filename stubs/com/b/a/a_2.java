package com.b.a;

/**
 * Stand-in for an outside crash-report class with an obfuscated name, not in the tree: it takes
 * the user details (a key and value, the user identifier, the user name) and sends nothing.
 */
public class a_2 {

    public static void a(String key, String value) {
    }

    public static void a(String value) {
    }

    public static void b(String value) {
    }
}
