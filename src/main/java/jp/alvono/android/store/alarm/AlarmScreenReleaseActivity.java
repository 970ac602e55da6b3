/*
 * Shows what follows a released alarm, chosen by the launching intent's action: either a web
 * fragment or a store ranking pager whose term comes from an int extra. The static isRankingMode
 * records which one was chosen, and selectedSound keeps the last category the pager reported
 * through PagerListener. The ranking path may start a background login, and a result with request
 * code 1 and RESULT_OK closes the activity.
 */
package jp.alvono.android.store.alarm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.fragment.alarm.AlarmScreenWebFragment;
import jp.alvono.android.store.fragment.alarm.SoundPager;
import jp.alvono.android.store.fragment.alarm.ranking.StorePagerRanking;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.util.RepeatUtil;

public class AlarmScreenReleaseActivity extends BaseActivity implements SoundPager.PagerListener {

    public static RepeatUtil.SoundType selectedSound;

    public static int defaultTerm = 15;

    public final String simpleName = this.getClass().getSimpleName();

    public static String actionShowWebView = "action_show_web_view";

    public static String actionShowStoreRanking = "action_show_store_ranking";

    public static String actionShowStoreRankingType = "action_show_store_ranking_type";

    public static Intent launchIntent = null;

    public static boolean isRankingMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.Theme_RecoCommon);
        applyOrientation();
        // With no action, or an action that matches neither constant, no fragment is added here. A
        // missing ranking type defaults to -1, which showRanking treats as MONTHLY.
        if (getIntent().getAction() != null) {
            String action = getIntent().getAction();
            if (action.equals(actionShowWebView)) {
                isRankingMode = false;
                showFragment((Fragment) new AlarmScreenWebFragment());
            } else if (action.equals(actionShowStoreRanking)) {
                isRankingMode = true;
                showRanking(getIntent().getIntExtra(actionShowStoreRankingType, -1));
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        refreshMiniPlayer();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            finish();
        }
    }

    public void showRanking(int term) {
        setTheme(R.style.Theme_RecoCommon_Store);
        StorePagerRanking iFragment = new StorePagerRanking();
        iFragment.setPagerListener(this);
        Bundle data = new Bundle(2);
        // Term 0 gives DAILY and 1 gives WEEKLY, and each also starts a background login with its
        // own fixed credential. Any other value, including the default -1, gives MONTHLY with no
        // login.
        if (term == 0) {
            data.putString("term", "DAILY");
            loginInBackground("5099010084");
        } else if (term == 1) {
            data.putString("term", "WEEKLY");
            loginInBackground("5099010088");
        } else {
            data.putString("term", "MONTHLY");
        }
        // The pager opens on page index 1 and is added under StorePagerRanking.TAG with a back
        // stack entry.
        data.putInt("key_select_page", 1);
        iFragment.setArguments(data);
        showFragmentWithBackStack(iFragment, StorePagerRanking.TAG, true);
    }

    protected void loginInBackground(final String credential) {
        // Each call starts a new plain thread. Its login result never reaches this activity, and
        // the thread holds the activity until it ends.
        new Thread() {
            @Override
            public void run() {
                new LoginHelper(AlarmScreenReleaseActivity.this)
                .loginWithCredential(credential);
            }
        }.start();
    }

    @Override
    public void onPagerStarted() {
        showSoundSearchView();
    }

    @Override
    public void onCategorySelected(RepeatUtil.SoundType type) {
        selectedSound = type;
    }
}
