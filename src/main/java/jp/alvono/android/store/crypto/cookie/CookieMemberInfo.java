package jp.alvono.android.store.crypto.cookie;

/**
 * クッキー情報です。
 */
public class CookieMemberInfo {

    /**
     * 会員ID
     */
    private String memberId;
    /**
     * ニックネーム
     */
    private String nickname;
    /**
     * セッションキー
     */
    private String sessionKey;

    /**
     * 会員IDを設定します。
     *
     * @param memberId
     *            会員ID
     */
    public void setMemberId(final String memberId) {
        this.memberId = memberId;
    }

    /**
     * 会員IDを取得します。
     * 
     * @return 会員ID
     */
    public String getMemberId() {
        return memberId;
    }

    /**
     * ニックネームを設定します。
     * 
     * @param nickname
     *            ニックネーム
     */
    public void setNickname(final String nickname) {
        this.nickname = nickname;
    }

    /**
     * ニックネームを取得します。
     * 
     * @return nickname ニックネーム
     */
    public String getNickname() {
        return nickname;
    }

    /**
     * セッションキーを設定します。
     * 
     * @param sessionKey
     *            セッションキー
     */
    public void setSessionKey(final String sessionKey) {
        this.sessionKey = sessionKey;
    }

    /**
     * セッションキーを取得します。
     * 
     * @return セッションキー
     */
    public String getSessionKey() {
        return sessionKey;
    }

    @Override
    public String toString() {
        return "CRCookieMemberInfo:" + "memberId:[" + memberId + "],nickname:[" + nickname + "],sessionKey:[" + sessionKey + "]";
    }

}
