package jp.alvono.android.store.notice;

import android.text.TextUtils;

/**
 * Payment method labels received from the server. Every getter turns a literal backslash-n into a
 * real newline and turns an empty value into null. For example, "A\nB" written with a real
 * backslash comes back as two lines, and "" comes back as null.
 */
public class PaymentText {
    public String labelTitle;
    public String rakuten;
    public String recruit;
    public String yahoo;
    public String webmoney;
    public String prepaid;

    /**
     * @return the labelTitle
     */
    public String getLabelTitle() {
        // Returns null rather than an empty string, so callers can test for an unset label.
        return (labelTitle != null && !TextUtils.isEmpty(labelTitle)) ? labelTitle.replace("\\n",
                "\n") : null;
    }

    /**
     * @param labelTitle the labelTitle to set
     */
    public void setLabelTitle(String labelTitle) {
        this.labelTitle = labelTitle;
    }

    /**
     * @return the rakuten
     */
    public String getRakuten() {
        return (rakuten != null && !TextUtils.isEmpty(rakuten)) ? rakuten.replace("\\n", "\n")
                : null;
    }

    /**
     * @param rakuten the rakuten to set
     */
    public void setRakuten(String rakuten) {
        this.rakuten = rakuten;
    }

    /**
     * @return the recruit
     */
    public String getRecruit() {
        return (recruit != null && !TextUtils.isEmpty(recruit)) ? recruit.replace("\\n", "\n")
                : null;
    }

    /**
     * @param recruit the recruit to set
     */
    public void setRecruit(String recruit) {
        this.recruit = recruit;
    }

    /**
     * @return the yahoo
     */
    public String getYahoo() {
        return (yahoo != null && !TextUtils.isEmpty(yahoo)) ? yahoo.replace("\\n", "\n") : null;
    }

    /**
     * @param yahoo the yahoo to set
     */
    public void setYahoo(String yahoo) {
        this.yahoo = yahoo;
    }

    /**
     * @return the webmoney
     */
    public String getWebmoney() {
        return (webmoney != null && !TextUtils.isEmpty(webmoney)) ? webmoney.replace("\\n", "\n")
                : null;
    }

    /**
     * @param webmoney the webmoney to set
     */
    public void setWebmoney(String webmoney) {
        this.webmoney = webmoney;
    }

    /**
     * @return the prepaid
     */
    public String getPrepaid() {
        return (prepaid != null && !TextUtils.isEmpty(prepaid)) ? prepaid.replace("\\n", "\n")
                : null;
    }

    /**
     * @param prepaid the prepaid to set
     */
    public void setPrepaid(String prepaid) {
        this.prepaid = prepaid;
    }
}
