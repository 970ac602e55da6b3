/*
 * Hosts the my-page screens as fragments and routes incoming intents to them. On a fresh start,
 * onCreate either only handles the intent (when the type_of_alarm extra is set) or first shows
 * MyPageFragment and then handles the intent, while onNewIntent handles later intents with
 * reStartMypage true. handleMyPageAction dispatches on the intent action to open or reuse the
 * purchase-history, discount-album, my-artist, wish-list and news-detail fragments. The three
 * history actions share one pattern: either open a new KsdFragment, or reuse the one found by its
 * tag after popping a my-artist list above it. The static tags tie showFragmentWithTag calls to
 * later findFragmentByTag and popBackStackImmediate lookups, so renaming one changes what each
 * lookup finds.
 */
package jp.alvono.android.store;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import java.util.ArrayList;

import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.KpiRequest;
import jp.alvono.android.store.fragment.KsdFragment;
import jp.alvono.android.store.fragment.MyArtistListFragment;
import jp.alvono.android.store.fragment.MyDiscountAlbumListFragment;
import jp.alvono.android.store.fragment.MyPageFragment;
import jp.alvono.android.store.fragment.NewsDetailFragment;
import jp.alvono.android.store.fragment.WishListFragment;
import jp.alvono.android.store.ksd.KsdLoaderService;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.util.Logger;

/**
 * マイページのFragmentをホストするActivity.
 */
public class MyPageActivity extends BaseActivity {

    /** 各Fragmentを識別するためのタグ */
    private static String myPageTag = "mypage";

    /** 各Fragmentを識別するためのタグ */
    private static String ksdTag = "ksd";

    /** 各Fragmentを識別するためのタグ */
    public static String myArtistListTag = "myartistlist";

    /** 各Fragmentを識別するためのタグ */
    private static String newsDetailTag = "newsdetail";

    /** 各Fragmentを識別するためのタグ */
    private static String wishListTag = "wishlist";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // テーマを適用
        setTheme(R.style.Theme_RecoCommon_Store);

        applyOrientation();

        // 前回までの状態が残っている場合, 再構築後にその情報を復旧するのはFragmentに任せる
        if (savedInstanceState == null) {
            // 通知から呼び出されている場合は, Intent の内容のみ処理する
            if (getIntent().getBooleanExtra("type_of_alarm", false)) {

                // A notification launch skips creating MyPageFragment, so the only fragment added
                // here is whatever the matching action branch shows; with no matching action this
                // method adds none.
                handleMyPageAction(getIntent(), false);
            } else {
                // ユーザ操作によって呼び出されている場合マイページを開く
                MyPageFragment fragment = new MyPageFragment();
                // Shown before the intent is handled, so any fragment opened by the action below
                // is shown after the my-page fragment.
                showFragmentWithTag(fragment, myPageTag);

                // Prepaid画面に遷移する
                if ("jp.alvono.android.store.MyPageActivity.START_MYPAGE_PREPAID".equals(getIntent().getAction())) {
                    // For the prepaid action the fragment is told to refresh when it starts; the
                    // prepaid branch in handleMyPageAction then does nothing because reStartMypage
                    // is false here.
                    fragment.scheduleRefreshOnStart();
                }

                handleMyPageAction(getIntent(), false);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // 後処理実行
        refreshMiniPlayer();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.logDebug("MyPageActivity", "onNewIntent");

        // Intents delivered to the running activity pass reStartMypage true, which allows the
        // my-page, album and prepaid branches to finish this activity with a result.
        handleMyPageAction(intent, true);
    }

    /**
     * Compares the action against fixed strings; a null intent or an action matching no branch
     * does nothing. reStartMypage is true only from onNewIntent and gates every branch that calls
     * finish after setting RESULT_OK with an intent carrying the my-page or prepaid action.
     */
    private void handleMyPageAction(Intent intent, boolean reStartMypage) {
        if (intent != null) {
            String action = intent.getAction();
            // Clears the action on the activity's own stored intent after it has been read into
            // the local, so later reads of getIntent no longer see it; the local value still
            // drives the rest of this call.
            getIntent().setAction(null);

            // 履歴画面を呼び出す intent を受け取った場合
            if ("jp.alvono.android.store.MyPageActivity.START_PURCHASE_HISTORY".equals(action)) {
                // The auto-update flag defaults to false, and the token and crid extras are null
                // when absent.
                startPurchaseHistory(
                        intent.getBooleanExtra("purchase_history_auto_update", false),
                        intent.getStringExtra("purchase_history_onetime_token"),
                        intent.getStringExtra("purchase_history_crid"));

            } else if ("jp.alvono.android.store.MyPageActivity.START_PURCHASE_HISTORY_FROM_NOTIFICATION_KSD_UPDATE"
                    .equals(action)) {
                // 履歴更新通知から購入履歴画面を開く場合

                updateKsd(intent.getExtras());

            } else if ("jp.alvono.android.store.MyPageActivity.START_PURCHASE_HISTORY_FROM_NOTIFICATION_DOWNLOAD"
                    .equals(action)) {
                // 通知から購入履歴画面を開き、かつダウンロードを行う場合
                downloadKsd(intent.getExtras());

                // マイページ表示要求された場合
            } else if ("jp.alvono.android.store.MyPageActivity.START_MYPAGE".equals(action)) {
                // 現在の Fragment が MyPageFragment だった場合は処理を行わない
                if ((getCurrentFragment() instanceof MyPageFragment) == false) {
                    // onNewIntent から呼ばれた場合
                    if (reStartMypage) {
                        // Runs only when MyPageFragment is not current and the call came from
                        // onNewIntent; if MyPageFragment is already current, this action has no
                        // effect.
                        Intent resultIntent = new Intent(this, MyPageActivity.class);
                        resultIntent.setAction("jp.alvono.android.store.MyPageActivity.START_MYPAGE");
                        setResult(Activity.RESULT_OK, resultIntent);
                        this.finish();
                    }
                }

                // マイアルバムのみ表示要求された場合
            } else if ("jp.alvono.android.store.MyPageActivity.START_MYPAGE_ALBUM".equals(action)) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String authToken = pref.getString("key_recocoku_member_auth_token", null);
                // Treated as logged out when LoginHelper says so or the stored member auth token
                // is null or empty. In that case no album list is shown, and the activity finishes
                // with a START_MYPAGE result only under the same fragment and onNewIntent
                // conditions as the my-page branch.
                if (!(LoginHelper.isLoggedIn(getApplicationContext())) || TextUtils.isEmpty(authToken)) {
                    // 現在の Fragment が MyPageFragment ではなく, onNewIntent から呼ばれた場合
                    if ((getCurrentFragment() instanceof MyPageFragment) == false && reStartMypage) {
                        Intent resultIntent = new Intent(this, MyPageActivity.class);
                        resultIntent.setAction("jp.alvono.android.store.MyPageActivity.START_MYPAGE");
                        setResult(Activity.RESULT_OK, resultIntent);
                        this.finish();
                    }
                } else {
                    ArrayList<String> artistIdList = intent
                            .getStringArrayListExtra("artist_id");

                    // A missing or empty artist_id list opens the album list unfiltered; otherwise
                    // the ids are added before it is shown. Both paths create a new fragment and
                    // use showFragment without a tag.
                    if (artistIdList == null || artistIdList.size() <= 0) {
                        MyDiscountAlbumListFragment myAlbumListFragment = new MyDiscountAlbumListFragment();
                        showFragment(myAlbumListFragment);
                    } else {
                        MyDiscountAlbumListFragment myAlbumListFragment = new MyDiscountAlbumListFragment();
                        myAlbumListFragment.addArtistIds(artistIdList);
                        showFragment(myAlbumListFragment);
                    }
                }

                // プリペイド表示要求された場合
            } else if ("jp.alvono.android.store.MyPageActivity.START_MYPAGE_PREPAID".equals(action)) {
                // 現在の Fragment が MyPageFragment だった場合は処理を行わない
                // onNewIntent から呼ばれた場合のみ
                if ((getCurrentFragment() instanceof MyPageFragment) == false && reStartMypage) {
                    // Same gate as the my-page branch, but the result intent carries the prepaid
                    // action.
                    Intent resultIntent = new Intent(this, MyPageActivity.class);
                    resultIntent.setAction("jp.alvono.android.store.MyPageActivity.START_MYPAGE_PREPAID");
                    setResult(Activity.RESULT_OK, resultIntent);
                    this.finish();
                }

            } else if ("jp.alvono.android.store.MyPageActivity.START_MYARTIST_LIST".equals(action)) {
                // A non-empty affiliate code is reported on a background thread before navigation,
                // so the report never delays the fragment change.
                String affiliateMyArtist = intent.getStringExtra("fcm_affiliate_my_artist");
                if (!TextUtils.isEmpty(affiliateMyArtist)) {
                    sendAffiliateKpi(affiliateMyArtist);
                }

                FragmentManager fragmentManager = getSupportFragmentManager();
                // True when the fragment manager already holds a fragment under myArtistListTag,
                // meaning a list was added earlier.
                boolean myArtistListFragmentDetached = fragmentManager.findFragmentByTag
                        (myArtistListTag) != null;

                // MyArtistListFragment が既に追加されている場合
                if (myArtistListFragmentDetached) {
                    // その上に重なっている Fragment を取り除く
                    if (currentFragment instanceof KsdFragment) {
                        // Each inclusive pop removes the named entry and everything above it,
                        // which brings the existing my-artist list back without adding another
                        // one.
                        fragmentManager.popBackStackImmediate(ksdTag,
                                FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }

                    if (currentFragment instanceof NewsDetailFragment) {
                        fragmentManager.popBackStackImmediate(newsDetailTag,
                                FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }

                    if (currentFragment instanceof WishListFragment) {
                        fragmentManager.popBackStackImmediate(wishListTag,
                                FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                }

                // A new list is added under its tag only when none was found; otherwise the pops
                // above are the only navigation.
                if (!myArtistListFragmentDetached) {
                    MyArtistListFragment myartistFragment = new MyArtistListFragment();
                    showFragmentWithTag(myartistFragment, myArtistListTag);
                }

            } else if ("jp.alvono.android.store.MyPageActivity.START_WISHLIST".equals(action)) {
                // A wish list already on top is popped, including its own entry, so the new one
                // replaces it instead of stacking a second copy.
                if (currentFragment instanceof WishListFragment) {
                    FragmentManager fm = getSupportFragmentManager();
                    fm.popBackStackImmediate(wishListTag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }

                WishListFragment wishList = new WishListFragment();

                Bundle bundle = new Bundle();
                // The banner flag defaults to false and is forwarded as a fragment argument under
                // the same key.
                boolean needLoadBanner = intent.getBooleanExtra("wishlist_banner", false);
                bundle.putBoolean("wishlist_banner", needLoadBanner);
                wishList.setArguments(bundle);

                showFragmentWithTag(wishList, wishListTag);
            } else if ("jp.alvono.android.store.MyPageActivity.START_NEWS_DETAIL".equals(action)) {
                // Every news-detail request adds a new fragment; the artist id and news id extras
                // are copied as they are, null when absent.
                NewsDetailFragment newsDetail = new NewsDetailFragment();
                Bundle bundle = new Bundle();

                bundle.putString("news_detail_artist_id_key", intent
                        .getStringExtra("news_detail_artist_id_key"));
                bundle.putString("news_detail_news_id", intent
                        .getStringExtra("news_detail_news_id"));
                newsDetail.setArguments(bundle);

                showFragmentWithTag(newsDetail, newsDetailTag);
            }
        }
    }

    public void sendAffiliateKpi(final String affiliateCode) {
        // Builds a KPI request carrying the affiliate code and sends it through AppFrontApiHelper
        // on a new plain thread, so the caller returns at once. No result or error is passed back.
        new Thread() {
            @Override
            public void run() {
                KpiRequest request = new KpiRequest(MyPageActivity.this);
                request.addAffiliate(affiliateCode);
                AppFrontApiHelper.request(MyPageActivity.this, request);
            }
        }.start();
    }

    /**
     * start ksd fragment
     *
     * @param autoUpdate 履歴を更新する場合 true
     */
    private void startPurchaseHistory(boolean autoUpdate, String onetimeToken, String
            crid) {
        FragmentManager fm = getSupportFragmentManager();
        boolean isActiveKsd = this.getCurrentFragment() instanceof KsdFragment;

        // isMyArtistListDetached is true when a fragment exists under ksdTag; detachMyArtist also
        // needs the current fragment to be a MyArtistListFragment.
        boolean isMyArtistListDetached = fm.findFragmentByTag(ksdTag) != null;
        boolean detachMyArtist = isMyArtistListDetached && (this.getCurrentFragment
                () instanceof MyArtistListFragment);

        // 履歴画面非表示状態の場合は、履歴画面開く
        if (!isActiveKsd && !detachMyArtist) {
            // A new history fragment is created only when neither a KsdFragment nor that my-artist
            // case is current. The token and crid go into its arguments only when non-null.
            KsdFragment ksdf = new KsdFragment();
            ksdf.setAutoUpdate(autoUpdate);

            Bundle b = new Bundle();

            if (onetimeToken != null) {
                b.putString("extra_onetime_token", onetimeToken);
            }

            if (crid != null) {
                b.putString("extra_crid", crid);
            }

            ksdf.setArguments(b);
            showFragmentWithTag(ksdf, ksdTag);
        } else {
            // アーティストリストが表示されている場合、履歴画面まで回帰する
            if (detachMyArtist) {
                // The inclusive pop from myArtistListTag removes the list and anything above it,
                // so the history fragment under it is reached again.
                fm.popBackStackImmediate(myArtistListTag, FragmentManager
                        .POP_BACK_STACK_INCLUSIVE);
            }

            // 履歴画面表示状態の場合
            KsdFragment ksdf = (KsdFragment) fm.findFragmentByTag(ksdTag);

            // 履歴更新
            if (autoUpdate) {
                // The fragment is marked before the loader service is started with LOAD. The
                // history type extra is 300 when logged in and 100 otherwise.
                ksdf.markUpdateRequested();

                Intent intent = new Intent(this, KsdLoaderService.class);
                intent.setAction("jp.alvono.android.store.ksd.KsdLoaderService.LOAD");

                int type = LoginHelper.isLoggedIn(getApplicationContext()) ? 300 : 100;

                intent.putExtra("extra_history_type", type);

                startService(intent);
            }

            if (onetimeToken != null || crid != null) {
                // Either value being non-null is enough to pass both on, so one of them may still
                // be null here.
                ksdf.onLegacyEvent(onetimeToken, crid);
            }
        }
    }

    /**
     * 履歴更新通知から購入履歴画面を開く
     *
     * @param activityIntent 通知の Intent の extras
     */
    private void updateKsd(Bundle activityIntent) {
        // Makes the same choice as startPurchaseHistory. A new KsdFragment receives the whole
        // notification extras bundle as its arguments, while an existing one found by ksdTag
        // receives it through handleUpdateNotification.
        boolean isActiveKsd = this.getCurrentFragment() instanceof KsdFragment;
        FragmentManager fm = getSupportFragmentManager();
        boolean isMyArtistListDetached = fm.findFragmentByTag(ksdTag) != null;
        boolean detachMyArtist = isMyArtistListDetached && (this.getCurrentFragment
                () instanceof MyArtistListFragment);

        // 履歴画面非表示状態の場合は、履歴画面開く
        if (!isActiveKsd && !detachMyArtist) {
            KsdFragment ksdf = new KsdFragment();
            ksdf.setArguments(activityIntent);

            showFragmentWithTag(ksdf, ksdTag);
        } else {
            // アーティストリストが表示されている場合、履歴画面まで回帰する
            if (detachMyArtist) {
                fm.popBackStackImmediate(myArtistListTag, FragmentManager
                        .POP_BACK_STACK_INCLUSIVE);
            }

            // 履歴画面表示状態の場合
            KsdFragment ksdf = (KsdFragment) fm.findFragmentByTag(ksdTag);
            ksdf.handleUpdateNotification(activityIntent);
        }
    }

    /**
     * download purchased item
     *
     * @param activityIntent 通知の Intent の extras
     */
    private void downloadKsd(Bundle activityIntent) {
        // Mirrors updateKsd, except that an existing history fragment receives the extras through
        // handleDownloadNotification.
        boolean isActiveKsd = this.getCurrentFragment() instanceof KsdFragment;
        FragmentManager fm = getSupportFragmentManager();
        boolean isMyArtistListDetached = fm.findFragmentByTag(ksdTag) != null;
        boolean detachMyArtist = isMyArtistListDetached
                && (this.getCurrentFragment() instanceof MyArtistListFragment);

        // 履歴画面非表示状態の場合は、履歴画面開く
        if (!isActiveKsd && !detachMyArtist) {
            KsdFragment ksdf = new KsdFragment();
            ksdf.setArguments(activityIntent);

            showFragmentWithTag(ksdf, ksdTag);
        } else {
            // アーティストリストが表示されている場合、履歴画面まで回帰する
            if (detachMyArtist) {
                fm.popBackStackImmediate(myArtistListTag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            // 履歴画面表示状態の場合
            KsdFragment ksdf = (KsdFragment) fm.findFragmentByTag(ksdTag);
            ksdf.handleDownloadNotification(activityIntent);
        }
    }

    @Override
    public void onBackPressed() {
        // The history and wish-list fragments get the first chance at back; a true result from
        // their handler consumes the press, otherwise the default back handling runs.
        if (getCurrentFragment() instanceof KsdFragment && ((KsdFragment) getCurrentFragment()).handleBackPressed()) {
            return;
        }

        if ((getCurrentFragment() instanceof WishListFragment)
                && ((WishListFragment) getCurrentFragment()).handleBackPressed()) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void clearFragmentBackStack() {
        super.clearFragmentBackStack();

        // After the base class clears the back stack, a my-artist list left as the current
        // fragment is refreshed.
        if (getCurrentFragment() instanceof MyArtistListFragment) {
            MyArtistListFragment f = (MyArtistListFragment) getCurrentFragment();
            f.refresh();
        }
    }
}
