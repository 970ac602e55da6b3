/*
 * Abstract source of a base URL and a return URL, plus a finish-callback interface.
 */
package jp.alvono.android.store.login;

public abstract class MemberUrlProvider {
    public abstract String getBaseUrl();

    public abstract String getReturnUrl();

    public interface FinishListener {
        void onFinished();
    }
}
