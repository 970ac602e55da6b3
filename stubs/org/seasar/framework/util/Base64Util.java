package org.seasar.framework.util;

/**
 * Stand-in for Seasar2's Base64Util (s2-framework, not served on Maven Central): standard Base64
 * without line breaks.
 */
public class Base64Util {

    public static String encode(byte[] inData) {
        return java.util.Base64.getEncoder().encodeToString(inData);
    }
}
