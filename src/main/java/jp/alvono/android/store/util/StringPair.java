/*
 * Holds two mutable strings with plain getters and setters; both start as null and nothing ties
 * them together or checks them.
 */
package jp.alvono.android.store.util;

public class StringPair {
    private String firstValue;
    private String secondValue;

    public String getFirstValue() {
        return this.firstValue;
    }

    public void setFirstValue(String firstString) {
        this.firstValue = firstString;
    }

    public String getSecondValue() {
        return this.secondValue;
    }

    public void setSecondValue(String secondString) {
        this.secondValue = secondString;
    }

}
