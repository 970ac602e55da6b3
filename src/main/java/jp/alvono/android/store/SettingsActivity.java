/*
 * Hosts the settings screen and the alarm sound screens as fragments, picking the first fragment
 * from the launching intent's action and falling back to SettingsFragment. The "from_option" extra
 * goes both into a static field and into default shared preferences, and alarm ids and the ranking
 * flag are read from those preferences when detail fragments are built. onStart stops a preview
 * that is playing in a detail fragment. Request 218, from either the activity result or the
 * permission result, disables ringtone list selection while any storage permission is denied.
 */
package jp.alvono.android.store;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.store.dialog.alarm.AlarmDetailFromDialogFragment;
import jp.alvono.android.store.fragment.RingtoneSettingFragment;
import jp.alvono.android.store.fragment.SettingsFragment;
import jp.alvono.android.store.fragment.alarm.AlarmDetailFragment;
import jp.alvono.android.store.fragment.alarm.AlarmListFragment;
import jp.alvono.android.store.fragment.alarm.SoundPager;
import jp.alvono.android.store.fragment.alarm.ranking.AlarmRankingDetailFragment;
import jp.alvono.android.store.fragment.alarm.ranking.AlarmRankingListFragment;
import jp.alvono.android.store.media.MediaFileRemover;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.mediaservice.playlist.QueueFactory;
import jp.alvono.android.store.permission.PermissionController;
import jp.alvono.android.store.permission.PermissionNames;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.RepeatUtil;

public class SettingsActivity extends BaseActivity implements SoundPager.PagerListener{

    /**
     * Read from the "from_settings" extra in onCreate.
     */
    public boolean fromSettings;
    /**
     * Static, so the category from onCategorySelected is shared by every instance of this
     * activity.
     */
    public static RepeatUtil.SoundType selectedSoundType;
    /**
     * Must exist before showSoundSettingsDetail, which onCreate may call.
     */
    private QueueFactory queueFactory;
    /**
     * Static copy of the "from_option" extra; onCreate also stores it under "from_option" in
     * default shared preferences.
     */
    public static boolean fromOption = false;

    @Override
    protected void onStart() {
        super.onStart();
        // Acts only when preference "key_alarm_screen_sound_prepare_show" is true and the detail
        // fragment's preview is playing: the fragment is marked to resume later and its playback
        // is stopped. Alarm detail uses previewResumePending and play state 1, and ranking detail
        // uses resumePreview and resetPlayButton.
        if (currentFragment != null && currentFragment instanceof AlarmDetailFragment) {
            AlarmDetailFragment alarmDetailFragment = (AlarmDetailFragment) currentFragment;
            boolean isPrepareShow = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("key_alarm_screen_sound_prepare_show", false);
            if (isPrepareShow && alarmDetailFragment.previewPlaying) {
                alarmDetailFragment.previewResumePending = true;
                alarmDetailFragment.stopMediaServices();
                alarmDetailFragment.onPlayStateChanged(1);
            }
        } else if(currentFragment != null && currentFragment instanceof AlarmRankingDetailFragment) {
            AlarmRankingDetailFragment alarmRankingDetailFragment = (AlarmRankingDetailFragment) currentFragment;
            boolean isPrepareShow = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("key_alarm_screen_sound_prepare_show", false);
            if (isPrepareShow && alarmRankingDetailFragment.previewPlaying) {
                alarmRankingDetailFragment.resumePreview = true;
                alarmRankingDetailFragment.stopPreview();
                alarmRankingDetailFragment.resetPlayButton();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.Theme_RecoCommonNonTransparent);
        applyOrientation();


        // プレイヤーが存在しないのでミニプレイヤーを非表示にする
        findViewById(R.id.miniplayer_layout_include).setVisibility(View.GONE);
        // Created before the action dispatch because the sound settings branch uses it.
        queueFactory = new QueueFactory();

        fromSettings = getIntent().getBooleanExtra("from_settings",false);
        fromOption = getIntent().getBooleanExtra("from_option", false);
        // commit writes synchronously, so the value is stored before any fragment below is
        // created.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("from_option", fromOption).commit();
        // Each known action shows one fragment; an unknown action or no action shows
        // SettingsFragment with this activity as sound listener.
        if(getIntent().getAction() != null){
            String action = getIntent().getAction();
            if(action.equals("sound_settings_action")){
                //sound setting
                showSoundSettingsDetail();
            }else if(action.equals("from_option_fragment")){
                AlarmListFragment alarmListFragment = new AlarmListFragment();
                alarmListFragment.setPagerListener(this);
                showFragment(alarmListFragment);
            }else if(action.equals("from_ranking_store")){
                AlarmRankingListFragment alarmRankingListFragment = new AlarmRankingListFragment();
                alarmRankingListFragment.setPagerCallback(this);
                showFragment(alarmRankingListFragment);
            }else if(action.equals("from_option_player_action")) {
                // The alarm id comes from preference "from_option_player_alarm_id", or -1 when
                // absent.
                Bundle bundle = getIntent().getExtras();
                MediaParcelable mediaParcelable = bundle.getParcelable("from_option_player");
                AlarmDetailFromDialogFragment alarmDetailFragment = AlarmDetailFromDialogFragment.newInstance(PreferenceManager.getDefaultSharedPreferences(this).
                        getLong("from_option_player_alarm_id", -1), mediaParcelable);
                showFragment(alarmDetailFragment);
            } else{
                SettingsFragment settingsFragment = new SettingsFragment();
                settingsFragment.setSoundListener(this);
                showFragment(settingsFragment);
            }
        }else{
            SettingsFragment settingsFragment = new SettingsFragment();
            settingsFragment.setSoundListener(this);
            showFragment(settingsFragment);
        }
    }

    @Override
    public void onPagerStarted() {
        showSoundSearchView();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.logDebug("SettingsActivity", "onNewIntent");

        android.support.v4.app.Fragment fragment = (android.support.v4.app.Fragment) getCurrentFragment();
        // On any fragment other than SettingsFragment the activity finishes with result code 2; on
        // the settings screen the new intent is ignored.
        if (!(fragment instanceof SettingsFragment)) {
            // 設定画面以外を表示中ならfinish。
            setResult(2, new Intent(this, SettingsActivity.class));
            this.finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result 200 with the my-artist-list action opens MyPageActivity with that action and
        // returns before super and the permission check.
        if (resultCode == 200) {
            // On Activity Result Type : MyArtist List
            if (TextUtils.equals(data.getAction(), "jp.alvono.android.store.MyPageActivity.START_MYARTIST_LIST")) {
                Intent intent = new Intent(this, MyPageActivity.class);
                intent.setAction("jp.alvono.android.store.MyPageActivity.START_MYARTIST_LIST");
                startActivity(intent);
                return;
            }
        } else if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            finish();
        }

        super.onActivityResult(requestCode, resultCode, data);

        if (Build.VERSION.SDK_INT >= 23) {
            // Request 218 is handled identically in onActivityResult and
            // onRequestPermissionsResult. RingtoneSettingFragment gets disableListSelection when
            // isAnyItemDenied returns true.
            if (218 == requestCode &&
                    PermissionController.isAnyItemDenied(getApplicationContext(), PermissionNames.storagePermissions)) {

                if (currentFragment instanceof RingtoneSettingFragment) {
                    ((RingtoneSettingFragment) currentFragment).disableListSelection();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (Build.VERSION.SDK_INT >= 23) {
            if (218 == requestCode &&
                    PermissionController.isAnyItemDenied(getApplicationContext(), PermissionNames.storagePermissions)) {

                if (currentFragment instanceof RingtoneSettingFragment) {
                    ((RingtoneSettingFragment) currentFragment).disableListSelection();
                }
            }
        }
    }

    @Override
    public void onCategorySelected(RepeatUtil.SoundType soundType) {
        // Written to the static field, so the value outlives this instance.
        this.selectedSoundType = soundType;
    }

    /**
     * Same effect as the request 218 handling, for callers outside the permission results.
     */
    public void disableRingtoneSelection() {
        if(currentFragment instanceof RingtoneSettingFragment){
            ((RingtoneSettingFragment)currentFragment).disableListSelection();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // サウンド設定からの遷移
    public void showSoundSettingsDetail(){

        // Fragments are cleared first; if no track id is found, nothing replaces them.
        popAllFragments();

        // 遷移してきたカテゴリ内のトラック一覧から対象のトラックを取得
        String[] input = getIntent().getStringArrayExtra("track_id_list");
        // -1 when the intent has no index.
        int position = getIntent().getIntExtra("index", -1);

        List<String> trackHistoryList = toStringList(input);
        // The navigator's current element at position is the track id; a null or empty id skips
        // the detail screen.
        String trackHistoryId = (String) queueFactory.createSequentialNavigator(position, trackHistoryList).current();
        if(!TextUtils.isEmpty(trackHistoryId)){
            int type = getIntent().getIntExtra("sound_settings_type", -1);
            // The id must be a decimal long, or Long.valueOf throws NumberFormatException.
            MediaParcelable mediaParcelable = MediaFileRemover.findMediaParcelable(this, Long.valueOf(trackHistoryId).longValue());


            // Preference "key_from_alarm_ranking" chooses the ranking detail. Both fragments get
            // the alarm id from "alarm_detail_alarm_id" (-1 when absent), the track id and this
            // activity as pager listener.
            if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("key_from_alarm_ranking", false)) {
                AlarmRankingDetailFragment alarmRankingDetailFragment = AlarmRankingDetailFragment.newInstance(mediaParcelable, type, PreferenceManager.getDefaultSharedPreferences(this).getLong("alarm_detail_alarm_id", -1), trackHistoryId);
                alarmRankingDetailFragment.setPagerListener(this);
                showFragment(alarmRankingDetailFragment);
            } else {
                AlarmDetailFragment alarmDetailFragment = AlarmDetailFragment.newInstance(mediaParcelable, type, PreferenceManager.getDefaultSharedPreferences(this).getLong("alarm_detail_alarm_id", -1), trackHistoryId);
                alarmDetailFragment.setPagerListener(this);
                showFragment(alarmDetailFragment);
            }
        }
    }


    /**
     * Copies the array into a list in the same order, sized to the array; an empty array gives an
     * empty list.
     */
    private List<String> toStringList(String[] input) {
        List<String> trackList = new ArrayList<String>(input.length);
        for (String trackId : input) {
            trackList.add(trackId);
        }
        return trackList;
    }
}
