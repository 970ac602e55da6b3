package jp.co.zennedor.lyrimokit;

/**
 * Authentication response: the access token from the body, besides the head.
 */
class AuthenticationResult extends RestResult {

    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
