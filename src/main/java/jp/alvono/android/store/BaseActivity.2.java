package jp.alvono.android.store;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import jp.alvono.android.store.alarm.AlarmScreenActivity;
import jp.alvono.android.store.alarm.ranking.AlarmRankingScreenActivity;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.dialog.CommonDialogFragment;
import jp.alvono.android.store.fragment.HomeFragment;
import jp.alvono.android.store.fragment.LibraryFragment;
import jp.alvono.android.store.fragment.MyArtistListFragment;
import jp.alvono.android.store.fragment.MyArtistRegisterDialogFragment;
import jp.alvono.android.store.fragment.MyDiscountAlbumListFragment;
import jp.alvono.android.store.fragment.PlayerEqualizerCustomFragment;
import jp.alvono.android.store.fragment.PlayerFragment;
import jp.alvono.android.store.fragment.PlayerPager;
import jp.alvono.android.store.fragment.SettingsFragment;
import jp.alvono.android.store.fragment.SnsFeedFragment;
import jp.alvono.android.store.fragment.StoreFeatureWebFragment;
import jp.alvono.android.store.fragment.StoreGenreWebFragment;
import jp.alvono.android.store.fragment.StorePager;
import jp.alvono.android.store.fragment.StoreTrackFragment;
import jp.alvono.android.store.fragment.WishItemActions;
import jp.alvono.android.store.fragment.WishListFragment;
import jp.alvono.android.store.fragment.alarm.AlarmDetailFragment;
import jp.alvono.android.store.fragment.alarm.AlarmListFragment;
import jp.alvono.android.store.fragment.alarm.AlarmScreenFragment;
import jp.alvono.android.store.fragment.alarm.SoundAlbumTrackListFragment;
import jp.alvono.android.store.fragment.alarm.SoundPager;
import jp.alvono.android.store.fragment.alarm.ranking.AlarmRankingDetailFragment;
import jp.alvono.android.store.fragment.alarm.ranking.AlarmRankingListFragment;
import jp.alvono.android.store.fragment.alarm.ranking.AlarmRankingScreenFragment;
import jp.alvono.android.store.information.InformationLoader;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.media.ArtistIdCache;
import jp.alvono.android.store.mediaservice.MediaService;
import jp.alvono.android.store.mediaservice.MediaStateControlEventReceiver;
import jp.alvono.android.store.service.ConnectionService;
import jp.alvono.android.store.service.IConnectionService;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.widget.RcSearchView;

public class BaseActivity extends SherlockFragmentActivity
        implements View.OnClickListener,
        MyArtistRegisterDialogFragment.OnMyArtistRegisterListener {
    private static final String TAG = BaseActivity.class.getSimpleName();

    private static final Uri appIndexUri = Uri.parse("android-app://jp.alvono.android.store/appindex");

    private static Object lock = new Object();

    /**
     * These static flags are shared by every activity in the process.
     */
    public static boolean discountBackPending = false;

    public static boolean featureEnabled = false;

    protected boolean busy = false;

    /**
     * Whether member check has done or not.
     */
    protected boolean memberChecked = false;

    private static boolean onPushFlag = false;

    private boolean backStackEnabled = false;

    protected AnalyticsTracker analytics;

    private IConnectionService mediaServiceBinder;

    private InformationLoader informationManager;

    private BroadcastReceiver receiver;

    protected boolean resumed;

    protected boolean started;

    protected boolean initialized = false;

    protected RelativeLayout headerLayout = null;

    protected TextView headerText = null;

    protected ImageView headerIcon = null;

    protected boolean headerEnabled = true;

    private String affiliateCode = null;

    protected LinearLayout contentLayout = null;

    protected RelativeLayout bottomContainer = null;

    protected RcSearchView searchView;

    protected DialogFragment dialogFragment;

    protected DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    private PopupWindow popupWindow;

    protected void checkLoginState() {

        // The lock is static, so only one activity at a time runs this check. The order matters:
        // the stage cutoff wins over everything, then a missing session token. A new token is
        // requested only before the member check is done and only with an affiliate code or an
        // expired token. Otherwise member info is requested.
        synchronized (lock) {
            if (BuildType.isStage() && isPastCutoffDate()) {
                showMessageDialog(getString(R.string.dialog_message_error_run_time_over),
                        new String[] { getString(R.string.dialog_label_finish) });
            } else if (!hasSessionToken()) {
                showUnsupportedDeviceFinishDialog();
            } else if (!memberChecked && (!TextUtils.isEmpty(affiliateCode) || isServerTokenExpired())) {
                requestToken();
            } else {
                Logger.logDebug(TAG, "check member state");
                requestMemberInfo();
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Set when the user leaves via home. It is reset only in onDestroy.
        busy = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            if (mediaServiceBinder != null) {
                // The listener is unregistered while the binder is still bound. Each step has its
                // own try so one failure does not skip the rest.
                mediaServiceBinder.unregisterListener(connectionListener);
            }
        } catch (RemoteException e) {
            Logger.logWarningException(TAG, e);
        }
        try {
            if (mediaServiceBinder != null) {
                unbindService(connection);
            }
        } catch (IllegalArgumentException e) {
            Logger.logWarningException(TAG, e);
        } finally {
            // Always cleared, so a second onStop neither unregisters nor unbinds again.
            mediaServiceBinder = null;
        }

        try {
            // This throws IllegalArgumentException when the receiver is not registered, and that
            // case is only logged.
            unregisterReceiver(downloadCountReceiver);
        } catch (IllegalArgumentException e) {
            Logger.logWarningException(TAG, e);
        }

        // Cleared so the next checkLoginState after a restart may request a token again.
        memberChecked = false;
        if (searchView != null) {
            searchView.closeSearchBox();
        }
    }

    @Override
    protected void onDestroy() {
        unbindMediaService();
        unregisterMediaReceiver();
        busy = false;

        if (searchView != null) {
            // The suggestion thread is cancelled before the activity is torn down.
            searchView.cancelLocalSuggestionThread();
        }

        super.onDestroy();
    }

    /**
     * The current fragment.
     */
    protected WishItemActions currentFragment;

    protected WishItemActions playerFragment;
    /**
     * Sets the current fragment and shows its title in the action bar.
     *
     * @param fragment
     *            the fragment now displayed.
     */
    public synchronized void setCurrentFragment(WishItemActions fragment) {
        currentFragment = fragment;

        if (getSupportActionBar() != null) {
            // fragment must not be null whenever an action bar exists.
            getSupportActionBar().setTitle(fragment.getMemberId());
        }

        // The last player fragment set stays in playerFragment after other fragments take over.
        if (currentFragment instanceof PlayerFragment) {
            playerFragment = currentFragment;
        }

        if (currentFragment instanceof MyArtistListFragment) {
            onMyArtistListShown();
        }
    }

    public boolean isTablet() {
        return getResources().getBoolean(R.bool.is_tablet);
    }

    public synchronized WishItemActions getCurrentFragment() {
        return currentFragment;
    }

    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        if (menu != null) {
            // The menu is cleared first so repeated invalidation does not add items twice.
            menu.clear();

            // メニューの定義ファイルを読み込む
            MenuInflater inflater = getSupportMenuInflater();
            inflater.inflate(R.menu.activity_base, menu);
            com.actionbarsherlock.view.MenuItem menuItemMuisc = menu.findItem(R.id.action_menu_store);
            menuItemMuisc.setShowAsActionFlags(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
            // The item found by action_menu_store is hidden only in MenuActivity. The item found
            // by action_menu_music is always hidden.
            if (this instanceof MenuActivity) {
                menuItemMuisc.setVisible(false);
            } else {
                menuItemMuisc.setVisible(true);
            }

            com.actionbarsherlock.view.MenuItem menuItemStore = menu.findItem(R.id.action_menu_music);
            menuItemStore.setShowAsActionFlags(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
            menuItemStore.setVisible(false);

            // 検索ボタンを検索バーに切り替える
            com.actionbarsherlock.view.MenuItem menuItemSearch = menu.findItem(R.id.action_menu_search);
            menuItemSearch.setShowAsActionFlags(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS
                    | com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

            if (menuItemSearch != null) {
                View searchView = menuItemSearch.getActionView();
                if (searchView == null) {
                    // When the layout gives no action view, one is created. It is then read back
                    // so the item's own instance is kept.
                    menuItemSearch.setActionView(new RcSearchView(getApplicationContext()));
                    searchView = menuItemSearch.getActionView();
                }
                if (searchView instanceof RcSearchView) {
                    this.searchView = (RcSearchView) searchView;
                    menuItemSearch.setOnActionExpandListener(this.searchView);
                    this.searchView.setMenuItem(menuItemSearch);
                    this.searchView.setActivity(BaseActivity.this);
                }
            }
        }

        return true;
    }

    public boolean expandSearch() {
        boolean ret = false;
        if (searchView != null) {
            searchView.setSearchType(0);
            // Returns true only when this call expanded the view.
            if (!searchView.isActionViewExpanded()) {
                searchView.expandActionView();
                ret = true;
            }
        }
        return ret;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            com.actionbarsherlock.view.MenuItem item = menu.getItem(i);
            if (null != item.getActionView()) {
                item.getActionView().setFocusable(false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case R.id.action_menu_search:
                if (searchView != null) {
                    searchView.setQueryText("");
                    searchView.prepare();
                    if (isHomeFragmentShown()) {
                        analytics.trackEvent("App_Home",
                                "item_click",
                                "actionbar_search",
                                0);
                    }
                }
                closeNavigationDrawer();
                ret = true;
                break;
            case R.id.action_menu_music:
                Intent libraryIntent = new Intent(this, LibraryActivity.class);
                libraryIntent.setAction("action_start_library_page");
                libraryIntent.putExtra("key_value_select_page", 0);
                this.startActivity(libraryIntent);
                closeNavigationDrawer();
                ret = true;
                break;
            case R.id.action_menu_store: {
                Intent storeIntent = new Intent(this, StoreActivity.class);
                this.startActivity(storeIntent);
                closeNavigationDrawer();
                ret = true;
            }
                break;
            case android.R.id.home:
                // With a drawer toggle whose indicator is off, the break leaves ret false. Without
                // a toggle, home acts as back.
                if (null != drawerToggle) {
                    if (null != drawerLayout && drawerToggle.isDrawerIndicatorEnabled()) {
                        if (drawerLayout.isDrawerVisible(GravityCompat.START)) {
                            drawerLayout.closeDrawer(GravityCompat.START);
                        } else {
                            drawerLayout.openDrawer(GravityCompat.START);
                            if (isHomeFragmentShown()) {
                                analytics.trackEvent("App_Home",
                                        "item_click",
                                        "actionbar_menu",
                                        0);
                            }
                        }
                    } else {
                        break;
                    }
                } else {
                     onBackPressed();
                }
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (null != drawerToggle) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Temporary session key; cleared once it has been sent to the connection service.
     */
    private String tempKey;

    /**
     * Whether there is a tempkey or not.
     * 
     * @return If there is a tempkey, return {@code true}, otherwise return {@code false}.
     */
    public boolean hasTempKey() {
        return tempKey != null;
    }

    /**
     * Finish app.
     */
    public void exitApp() {
        featureEnabled = true;
        Intent intent = new Intent(this.getApplicationContext(), MediaService.class);
        // The STOP action is delivered before stopService, so the service gets it while still
        // running.
        intent.setAction("jp.alvono.android.store.mediaservice.STOP");
        startService(intent);
        stopService(new Intent(this.getApplicationContext(), MediaService.class));
        unbindMediaService();
        MediaStateControlEventReceiver.abandonAudioFocus();
        if (this instanceof TutorialActivity) {
            setResult(Activity.RESULT_CANCELED);
        } else if (this instanceof VideoActivity) {
            setResult(-100);
        } else if (getCurrentActivityType() == 400) {
            setResult(2);
        }

        ArtistIdCache.clearAll();

        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0 && fm.getBackStackEntryAt(0) != null) {
            // Pops every back stack entry, including the first.
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        if (!(this instanceof MenuActivity)) {
            Intent menuIntent = new Intent(this, MenuActivity.class);
            menuIntent.setAction("jp.alvono.android.store.MenuActivity.APPLICATION_FINISH");
            // CLEAR_TOP removes the activities above MenuActivity, and the action tells it the app
            // is finishing.
            menuIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // super skips any startActivity override in subclasses.
            super.startActivity(menuIntent);
        }
        finish();
    }

    public void setHomeButtonState(boolean state) {
        if (getSupportActionBar() != null) {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setHomeButtonEnabled(state);
            actionBar.setDisplayHomeAsUpEnabled(state);
            if (isTablet()) {
                actionBar.setIcon(R.drawable.ic_drawer_transparent);
            } else {
                actionBar.setIcon(R.drawable.btn_com_menu_selector);
            }
        }
    }

    public void updateMenuIcon(boolean active) {
        if (getSupportActionBar() != null) {
            // The caution icon takes precedence over the unread mail icon.
            if ((!LoginHelper.isLoggedIn(this)) || LoginHelper.isUndelivered(this)) {
                getSupportActionBar().setIcon(R.drawable.btn_com_menu_caution_selector);
            } else {
                if (active) {
                    getSupportActionBar().setIcon(R.drawable.btn_com_menu_mail_selector);
                } else {
                    if (!isTablet()) {
                        getSupportActionBar().setIcon(R.drawable.btn_com_menu_selector);
                    } else {
                        getSupportActionBar().setIcon(R.drawable.ic_drawer_transparent);
                    }
                }
            }
        }
    }

    public void refreshInformationIcon() {
        boolean active = false;
        // informationManager must be set before this is called.
        int notMarkedCount = informationManager.getNotMarkedCount();

        if (notMarkedCount > 0) {
            active = true;
        }

        updateMenuIcon(active);
    }

    protected Fragment getTopFragment() {
        FragmentManager manager = getSupportFragmentManager();
        int count = manager.getBackStackEntryCount();
        Fragment f = null;
        if (count > 0) {
            // The back stack entry name is used as the fragment tag. This holds only because
            // showFragmentWithBackStack passes the same tag to replace and to addToBackStack. The
            // result is null when the stack is empty or the entry has no name.
            f = manager.findFragmentByTag(manager.getBackStackEntryAt(count - 1).getName());
        }
        return f;
    }

    protected boolean isTopFragment(String name) {
        Fragment f = getTopFragment();
        // This compares the caller's tag with the top fragment's simple class name. A tag that
        // differs from the class name, or a null tag, never matches.
        return f != null && TextUtils.equals(name, f.getClass().getSimpleName());
    }

    public void showFragment(Fragment f) {
        showFragmentWithTag(f, null);
    }

    public void showFragmentWithTag(Fragment f, String tag) {
        showFragmentWithBackStack(f, tag, true);
    }

    public void showFragmentWithBackStack(Fragment f, String tag, boolean addBackStack) {

        hideKeyboard();

        // Showing a fragment of the class already on top is ignored. No transaction is made and
        // onPushFlag is left unchanged.
        if (isTopFragment(tag)) {
            return; // ignore
        }

        // A null tag also sets the flag. Only StorePager.TAG clears it.
        if (!TextUtils.equals(tag, StorePager.TAG)) {
            onPushFlag = true;
        } else {
            onPushFlag = false;
        }

        // Conflicting entries are popped before the new transaction. Both are queued and run in
        // this order.
        popConflictingFragments(f);

        FragmentManager manager = getSupportFragmentManager();

        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.fragment_container, f, tag);
        if (addBackStack) {
            transaction.addToBackStack(tag);
        }
        // This does not throw after onSaveInstanceState, but the change may then be lost if the
        // activity is restored.
        transaction.commitAllowingStateLoss();
    }

    public void popAllFragments() {
        FragmentManager manager = getSupportFragmentManager();
        int backStackEntryCount = manager.getBackStackEntryCount();
        // The count is read once and each pop is immediate. Nothing is popped while
        // backStackEnabled is false.
        for (int i = 0; i < backStackEntryCount; i++) {
            popFragment();
        }
    }

    public boolean popFragment() {
        boolean result = false;
        if (backStackEnabled) {
            try {
                FragmentManager manager = getSupportFragmentManager();
                int backStackEntryCount = manager.getBackStackEntryCount();
                if (backStackEntryCount > 0) {
                    Logger.logDebug(TAG,
                            "finishFragment:" + manager.getBackStackEntryAt(backStackEntryCount - 1));
                    // This throws IllegalStateException after the state is saved. That case is
                    // logged and false is returned.
                    manager.popBackStackImmediate();
                    result = true;
                }
            } catch (IllegalStateException e) {
                Logger.logWarningException(TAG, e);
            }
        }
        return result;
    }

    private void popConflictingFragments(Fragment f) {

        FragmentManager manager = getSupportFragmentManager();
        String fullName = f.getClass().getSimpleName();

        // A player pager on top is removed before anything other than the equalizer or SNS feed
        // replaces it.
        if (isTopFragment(PlayerPager.TAG)
                && !PlayerEqualizerCustomFragment.class.getSimpleName().equals(fullName)
                && !SnsFeedFragment.class.getSimpleName().equals(fullName)) {

            manager.popBackStack();
        }

        // When the equalizer or SNS feed is on top, that entry and the one under it are popped.
        // For example, with 5 entries, popping inclusively from entry 3 removes entries 3 and 4.
        // With fewer than 2 entries nothing is popped.
        if (isTopFragment(PlayerEqualizerCustomFragment.class.getSimpleName())
                || isTopFragment(SnsFeedFragment.class.getSimpleName())) {

            int count = manager.getBackStackEntryCount();
            if (count >= 2) {
                // pop the top two entries
                manager.popBackStack(manager.getBackStackEntryAt(count - 2).getId(),
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    }

    protected synchronized void requestToken() {
        // The request time is stored synchronously before the service starts.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putLong("key_last_server_token_received_time", System.currentTimeMillis()).commit();
        Intent intent = new Intent(this, ConnectionService.class);
        intent.setAction("action_request_token");
        Logger.logDebug(TAG, "tmpkey present = " + (tempKey != null));
        intent.putExtra("tmpkey", tempKey);
        intent.putExtra("affiliate", affiliateCode);
        // From Android O the service must be started as a foreground service. It then has to call
        // startForeground within the system time limit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(this, intent);
        } else {
            startService(intent);
        }
        // The temp key goes out with exactly one request. The affiliate code is kept.
        tempKey = null;
        onTokenRequested();
    }

    protected void requestMemberInfo() {
        Intent intent = new Intent(this, ConnectionService.class);
        intent.setAction("action_request_member_info");
        Logger.logDebug(TAG, "tmpkey present = " + (tempKey != null));
        intent.putExtra("tmpkey", tempKey);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(this, intent);
        } else {
            startService(intent);
        }
        tempKey = null;
    }

    @Override
    public void onBackPressed() {
        if (this instanceof SettingsActivity) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            // The flag is cleared before playTrack so the resume happens once per flag.
            if (sp.getBoolean("mini_player_stop_by_alarm", false)) {
                sp.edit().putBoolean("mini_player_stop_by_alarm", false).commit();
                playTrack();
            }
        }
        try {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        } catch (Exception e) {
            // NOP
        }

        // An open drawer consumes the back key and nothing else happens.
        if (drawerLayout != null && drawerLayout.isDrawerVisible(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }

        FragmentManager manager = getSupportFragmentManager();
        if (this instanceof StoreActivity) {

            // let the web fragments handle the back key first
            if ((currentFragment instanceof StoreFeatureWebFragment && ((StoreFeatureWebFragment) currentFragment).goBack())
                    || currentFragment instanceof StoreGenreWebFragment
                    && ((StoreGenreWebFragment) currentFragment).onCandidatesChanged()) {
                return;
            }

            Fragment f = manager.findFragmentByTag(StorePager.TAG);
            if (f instanceof StorePager && ((StorePager) f).goBack2()) {
                return;
            }
        } else if (this instanceof StoreTrackArtistActivity
                && ((StoreTrackArtistActivity) this).consumeBackPressed()) {
            return;
        }

        if (this instanceof MenuActivity && (currentFragment instanceof HomeFragment)
                && ((HomeFragment) currentFragment).clearDialogShowing()) {
            return;
        }

        if (currentFragment instanceof StoreTrackFragment) {
            StorePager.rankingTrackPending = true;
        }

        boolean finish = false;
        // The wish list finishes the activity whatever the back stack holds.
        if (currentFragment instanceof WishListFragment) {
            finish();
            return;
        }

        Fragment f2 = manager.findFragmentByTag(SoundPager.TAG);
        // While a sound pager exists, bottomContainer and contentLayout must be non-null.
        if (f2 instanceof SoundPager) {
            bottomContainer.setVisibility(View.GONE);
            contentLayout.setVisibility(View.GONE);
            if (currentFragment instanceof SoundAlbumTrackListFragment) {
                showSoundSearchView();
            }
        }

        // Processing of alarm adjustment screen.
        if (this instanceof SettingsActivity) {
            if (currentFragment instanceof AlarmDetailFragment) {
                ((AlarmDetailFragment) currentFragment).stopPreview();
                // The preview is always stopped. With only this entry left, the list is shown
                // instead of popping it.
                if (manager.getBackStackEntryCount() > 1) {
                    // other entries remain: go on with the transition below
                } else {
                    ((AlarmDetailFragment) currentFragment).showAlarmList();
                    return;
                }
            } else if (currentFragment instanceof AlarmRankingDetailFragment) {
                ((AlarmRankingDetailFragment) currentFragment).resetPreview();
                if (manager.getBackStackEntryCount() > 1) {
                    // other entries remain: go on with the transition below
                } else {
                    ((AlarmRankingDetailFragment) currentFragment).showRankingList();
                    return;
                }
            } else if (currentFragment instanceof AlarmListFragment) {
                // Only when started with "sound_settings_action" does back return to settings
                // instead of popping.
                if (this.getIntent() != null &&
                        this.getIntent().getAction() != null &&
                        this.getIntent().getAction().equals("sound_settings_action")) {
                    ((AlarmListFragment)currentFragment).openSettings();
                    return;
                }
            } else if (currentFragment instanceof AlarmRankingListFragment) {
                if (this.getIntent() != null &&
                        this.getIntent().getAction() != null &&
                        this.getIntent().getAction().equals("sound_settings_action")) {
                    ((AlarmRankingListFragment)currentFragment).returnToSettings();
                    return;
                }
            } else if (currentFragment instanceof SettingsFragment) {
                if (this.getIntent() != null &&
                        this.getIntent().getAction() != null &&
                        this.getIntent().getAction().equals("sound_settings_action")) {
                    ((SettingsFragment)currentFragment).finishHostActivity();
                    return;
                }
            }
        }

        /* On the alarm screens the back key does nothing
         * while the alarm screen fragment itself is shown.
         */
        if (this instanceof AlarmScreenActivity) {
            // On the alarm screens back is ignored while the screen fragment itself shows. Every
            // path returns here, so no later step runs.
            if (!(currentFragment instanceof AlarmScreenFragment)) {
                finish();
            }
            return;
        } else if (this instanceof AlarmRankingScreenActivity) {
            if (!(currentFragment instanceof AlarmRankingScreenFragment)) {
                finish();
            }
            return;
        }

        if (currentFragment instanceof LibraryFragment) {
            if (((LibraryFragment) currentFragment).dismissTrackInfo()) {
                return;
            }
            // With at most one entry left, popping would empty the container, so the activity
            // finishes instead.
            if (manager.getBackStackEntryCount() <= 1) {
                finish = true;
            }
        } else if (manager.getBackStackEntryCount() <= 1) { // at most one back stack entry left
            finish = true;
        }

        if (currentFragment != null && currentFragment instanceof MyDiscountAlbumListFragment
                && discountBackPending) {
            // The flag is consumed by one back press.
            discountBackPending = false;
            finish = true;
        }

        if (finish) {
            if (this instanceof MenuActivity) {
                // Below Ice Cream Sandwich a confirm dialog asks first. It goes through
                // showFragment, so it gets its own back stack entry.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    CommonDialogFragment dialogFragment = CommonDialogFragment.newInstance(
                            21,
                            getString(R.string.dialog_finish_confirm_title),
                            getString(R.string.dialog_finish_confirm_message),
                            new String[] { getString(R.string.dialog_finish_confirm_negative),
                                    getString(R.string.dialog_finish_confirm_positive)
                            });
                    dialogFragment.setCallback(dialogCallback,
                            21);
                    showFragment(dialogFragment);
                } else {
                    // MenuActivity is not finished here. releaseAlarm only moves the user to the
                    // home screen.
                    disableMediaStateEvents();
                    cancelUpdateNotification();
                    releaseAlarm();
                }
            } else {
                disableMediaStateEvents();
                cancelUpdateNotification();
                finish();
            }
        } else {
            popRedirectEntries();
            super.onBackPressed();
        }
    }

    /**
     * Drops trailing "redirect" entries so the following back press lands on the screen before
     * them. The count is kept locally because popBackStack only queues the pop. The loop always
     * leaves the bottom entry. For example, a stack of A, B, redirect, redirect loses both
     * redirects here, and the back press then pops B to show A.
     */
    private void popRedirectEntries() {
        int count = getSupportFragmentManager().getBackStackEntryCount();
        boolean found = false;
        while (!found && count > 1) {
            if ("redirect".equals(getSupportFragmentManager().getBackStackEntryAt(count - 1).getName())) {
                count--;
                getSupportFragmentManager().popBackStack();
            } else {
                found = true;
            }
        }
    }

    private void releaseAlarm() {
        Intent intent2 = new Intent(Intent.ACTION_MAIN);
        intent2.addCategory(Intent.CATEGORY_HOME);
        // Starts the launcher as a new task, which leaves this task in the background.
        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(intent2);
    }

}
