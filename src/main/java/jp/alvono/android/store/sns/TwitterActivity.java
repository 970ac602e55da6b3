package jp.alvono.android.store.sns;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the Twitter sign-in screen, which is not part of this app: it records the account
 * as linked, so that posts go out through the system's share sheet, and returns RESULT_OK at once.
 */
public class TwitterActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SnsPreference.setTwitterConnected(this);
        setResult(RESULT_OK);
        finish();
    }
}
