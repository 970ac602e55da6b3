/*
 * Shows announcements and push-notification details in one activity, choosing a list or detail
 * fragment from intent extras. A fresh onCreate and every onNewIntent check information_id first,
 * then announcement_id; only onCreate falls back to the list when neither is present. A push id
 * opens a detail fragment tagged information_push, clears two stored times and calls
 * checkLoginState. The static currentActivity exposes the live instance between onCreate and
 * onDestroy.
 */
package jp.alvono.android.store;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import jp.alvono.android.store.fragment.InformationDetailFragment;
import jp.alvono.android.store.fragment.InformationListFragment;
import jp.alvono.android.store.information.Information;
import jp.alvono.android.store.information.InformationLoader;
import jp.alvono.android.store.util.Logger;

/** アプリ内からのお知らせ、プッシュ通知を表示する画面です。*/
public class InformationActivity extends BaseActivity {
    private static final String TAG = "InformationActivity";

    /**
     * Set in onCreate and set back to null in onDestroy.
     */
    public static Activity currentActivity;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.Theme_RecoCommonNonTransparent);
        applyOrientation();

        Logger.logDebug(TAG, "onCreate");

        currentActivity = this;

        // Only a fresh creation picks the first fragment; when saved state is present, nothing is
        // shown here.
        if (savedInstanceState == null) {
            if (getIntent().hasExtra("information_id")) {
                // The affiliate extra is stored only for push intents, and only when it is
                // non-empty.
                String affiliateCode = getIntent().getStringExtra("affiliate");
                if (!TextUtils.isEmpty(affiliateCode)) {
                    setAffiliateCode(affiliateCode);
                }

                final String informationId = getIntent()
                        .getStringExtra("information_id");
                showPushInformation(informationId);
            } else if (getIntent().hasExtra("announcement_id")) {
                String id = getIntent().getStringExtra("announcement_id");
                openInformationDetail(id);
            } else {
                showFragmentWithTag(new InformationListFragment(), "information_list");
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        currentActivity = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        refreshMiniPlayer();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Returning to the list from a detail view pops the detail or push back-stack entry, that
        // entry included, then adds a list only if none remains under information_list.
        if ("jp.alvono.android.store.InformationActivity.SHOW_INFORMATION_LIST".equals(intent.getAction())
                && currentFragment instanceof InformationDetailFragment) {
            FragmentManager manager = getSupportFragmentManager();

            if (manager.findFragmentByTag("information_detail") != null) {
                manager.popBackStackImmediate("information_detail",
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else if (manager.findFragmentByTag("information_push") != null) {
                manager.popBackStackImmediate("information_push",
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            if (manager.findFragmentByTag("information_list") == null) {
                Logger.logDebug(TAG, "add information list");
                showFragmentWithTag(new InformationListFragment(), "information_list");
            }
        }

        // Runs after the list handling, so an intent carrying both the list action and an id ends
        // on the new detail.
        if (intent.hasExtra("information_id")) {
            final String informationId = intent.getStringExtra("information_id");
            showPushInformation(informationId);
        } else if (intent.hasExtra("announcement_id")) {
            String id = intent.getStringExtra("announcement_id");
            openInformationDetail(id);
        }
    }

    /**
     * tokenとinformationが必要なので両方読み込む。
     *
     * @param informationId プッシュ通知のお知らせID
     */
    private void showPushInformation(final String informationId) {
        InformationDetailFragment fragment = new InformationDetailFragment();
        fragment.setPushInformationId(informationId);
        showFragmentWithTag(fragment, "information_push");

        // Each removal is its own commit(), written synchronously before checkLoginState runs.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .remove("key_information_acquired_time").commit();
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .remove("key_last_server_token_received_time").commit();

        Logger.logDebug(TAG, "request token and information from fcm.");
        checkLoginState();
    }

    /**
    * お知らせ詳細
    *
    * @param announcementId 表示したいお知らせのid。
    * */
    private void openInformationDetail(String announcementId) {
        // A null id and an id the loader cannot find both fall back to the list fragment.
        if (announcementId != null) {
            InformationLoader loader = new InformationLoader(getApplicationContext());
            Information information = loader.getInformation(announcementId);

            if (information != null) {
                InformationDetailFragment f = new InformationDetailFragment();
                f.setInformation(information);
                showFragmentWithTag(f, "information_detail");
            } else { // 見つからない場合は一覧を表示
                showFragmentWithTag(new InformationListFragment(), "information_list");
            }
        } else {
            showFragmentWithTag(new InformationListFragment(), "information_list");
        }
    }
}
