/*
 * Runs the options panel of the player screen, whose buttons open library screens, store pages,
 * settings dialogs, a playlist-add flow and social-network sharing for the track that SessionState
 * reports as playing. Callers push the current track's metadata through updateActionButtons, which
 * stores it in button tags and enabled states; onClick reads those tags back and falls back to
 * SessionState when no tag is set. The playlist flow spans several dialogs, so its selections are
 * kept in fields and routed through onPositive and onNegative by request code until
 * resetPlaylistState clears them. Sharing runs an AsyncTask that builds an affiliate URL and
 * scrapes an og:image URL off the main thread, then hands both to LINE, a feed fragment or the
 * Facebook helper. Most clicks end in an analytics event named by the branch taken.
 */
package jp.alvono.android.store.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageButton;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.LibraryActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.StoreTrackArtistActivity;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.dialog.BaseDialogFragment;
import jp.alvono.android.store.dialog.CommonDialogFragment;
import jp.alvono.android.store.dialog.PlayerRingtoneForwardLockDialogFragment;
import jp.alvono.android.store.dialog.PlaylistChoiceDialogFragment;
import jp.alvono.android.store.dialog.PlaylistCreateDialogFragment;
import jp.alvono.android.store.dialog.PlaylistMixConfirmDialogFragment;
import jp.alvono.android.store.dialog.PlaylistTypeChoiceDialogFragment;
import jp.alvono.android.store.dialog.SleepTimerSettingDialogFragment;
import jp.alvono.android.store.dialog.alarm.AlarmListDialogFragment;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.media.MediaFileRemover;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.media.cache.MyArtistManager;
import jp.alvono.android.store.media.cache.PlaylistRepository;
import jp.alvono.android.store.permission.PermissionController;
import jp.alvono.android.store.permission.PermissionNames;
import jp.alvono.android.store.sns.SnsPreference;
import jp.alvono.android.store.sns.SnsShareHelper;
import jp.alvono.android.store.sns.TwitterActivity;
import jp.alvono.android.store.trial.PlayerLauncher;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.util.SessionState;
import jp.alvono.android.store.util.TextFormatter;

/**
 * 再生画面オプションフラグメント
 * @see BasePlayerFragment
 */
public class OptionsFragment extends BasePlayerFragment {

    /** ログ表示タグ */
    private static final String TAG = OptionsFragment.class.getSimpleName();

    /** レコメンド用フィルタ設定*/
    private String[] musicFilter;
    /**
     * Names matched case-insensitively by isArtistAllowed; a match disables the artist-based store
     * buttons and blocks the SessionState fallback in onClick.
     */
    private String[] artistFilter;
    /**
     * Names matched case-insensitively by isAlbumAllowed; a match disables the album store button
     * and blocks the SessionState album fallback.
     */
    private String[] albumFilter;

    /** 再生中の楽曲ID */
    private String playingTrackId;

    /** 追加対象楽曲 */
    private MediaParcelable selectedMedia;

    /** 楽曲追加先プレイリスト */
    private MediaParcelable addedMedia;

    /** プレイリスト種類 */
    private int playlistType;

    /** 新規プレイリストタイトル */
    private String newPlaylistTitle;

    /** ミックスリストフラグ */
    private boolean isMix;

    /** URLコネクション */
    private HttpURLConnection connection;

    /** 評価ボタン */
    private ImageButton ratingButton = null;
    /**
     * Kept in fields, unlike the other buttons, so that updateActionButtons, updateRatingIcon and
     * refreshRecommendButton can change their tag, icon or enabled state after binding.
     */
    private ImageButton myArtistButton = null;
    private ImageButton artistInfoButton = null;
    private ImageButton albumInfoButton = null;
    private ImageButton artistRelatedButton = null;
    private ImageButton recommendButton = null;
    /**
     * Time in milliseconds of the last Facebook share that passed the throttle in shareTo; it
     * starts at 0, so the first tap always passes.
     */
    private long lastShareTime = 0;

    /** パーミッション制御 */
    private PermissionController permissionController = null;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The layout is inflated without a parent; the fragment framework attaches the returned
        // view to the container itself.
        return inflater.inflate(R.layout.fragment_player_options, null);
    }

    @Override
    public String getTitle() {
        return appContext.getString(R.string.fragment_player_title);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        // The filter arrays are loaded before bindViews, so any metadata update that arrives after
        // binding can already apply them.
        super.onViewCreated(view, savedInstanceState);
        musicFilter = getResources().getStringArray(R.array.recommend_filter_music);
        artistFilter = getResources().getStringArray(R.array.recommend_filter_artist);
        albumFilter = getResources().getStringArray(R.array.recommend_filter_album);
        bindViews(view);

        Bundle args = getArguments();
        // Missing arguments or any value other than 2 (the default is -1) leave the panel as it
        // is; 2 opens the sleep-timer dialog as soon as the views are bound.
        if (args != null && args.getInt("extra_select_view", -1) == 2) {
            showSleepTimerDialog();
        }
        // SDK Version が23以上の場合、パーミッション制御を生成
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The controller exists only on API 23 and above; every use of it in this class sits
            // behind the same version check.
            permissionController = new PermissionController(PermissionNames.PERMISSIONS);
        }
    }

    @Override
    public void onDestroyView() {
        // The button references are dropped here; updateActionButtons, updateRatingIcon and
        // setRecommendEnabled all null-check them, so calls that arrive after the view is gone do
        // nothing.
        playingTrackId = null;
        selectedMedia = null;
        addedMedia = null;
        ratingButton = null;
        myArtistButton = null;
        artistInfoButton = null;
        albumInfoButton = null;
        artistRelatedButton = null;
        recommendButton = null;
        // SDK Version が23以上の場合、ダイアログが表示されていれば閉じる
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissionController != null) {
            // ダイアログを表示中の場合は閉じる
            permissionController.dismissSettingsDialog();
            permissionController = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(final View v) {
        // Stays null when a branch does nothing, such as a lookup that finds no track, a denied
        // ringtone permission or the library button; logItemClick skips null, so those clicks are
        // not tracked.
        String logEvent = null;
        MediaParcelable all;
        switch (v.getId()) {
            case R.id.btn_playlist:
                logEvent = "PlayListAdd";
                addToPlaylist();
                break;
            case R.id.btn_myartist:
                // The dialog starts at the login step; it moves to the artist search step only
                // when LoginHelper reports a logged-in user.
                int state = MyArtistRegisterDialogFragment.RegisterState.STATE_LOGIN.getCode();
                all = null;
                String artistId = null;
                String artist = null;
                if (SessionState.getTrackId() != null) {
                    // The session track id is parsed as a long media id; if no track is playing,
                    // or the lookup returns null, artistId and artist are passed on as null.
                    all = MediaFileRemover.findMediaById(appContext, Long.valueOf(SessionState.getTrackId()));
                }
                if (all != null) {
                    artistId = all.getRcArtistId();
                    artist = all.getArtistName();
                }
                if (LoginHelper.isLoggedIn(appContext)) {
                    state = MyArtistRegisterDialogFragment.RegisterState.STATE_ARTIST_SEARCH.getCode();
                }
                showMyArtistRegisterDialog(state, 17, artistId, artist, TAG);
                logEvent = "MyArtist";
                break;
            case R.id.btn_playing_library:
                Intent intent = new Intent(appContext, LibraryActivity.class);
                intent.setAction("action_start_library_page");
                // Opens the library screen at page 0.
                intent.putExtra("key_value_select_page", 0);
                startActivity(intent);
                break;
            case R.id.btn_playing_list:
                logEvent = "QueueList";
                showQueueList();
                break;
            case R.id.btn_playing_artist:
                all = null;
                if (SessionState.getTrackId() != null) {
                    all = MediaFileRemover.findMediaById(appContext, Long.valueOf(SessionState.getTrackId()));
                }
                if (all != null) {
                    AnalyticsTracker.getInstance().trackEvent("active",
                                                              LibraryActivity.class.getSimpleName().toString(),
                                                              TAG,
                                                              0);
                    // Only the artist id, artist name and rc artist id are copied into a new
                    // parcelable, while the album branch below passes the whole track record.
                    MediaParcelable artistMedia = new MediaParcelable();
                    artistMedia.setArtistId(all.getArtistId());
                    artistMedia.setArtistName(all.getArtistName());
                    artistMedia.setRcArtistId(all.getRcArtistId());
                    intent = new Intent(appContext, LibraryActivity.class);
                    intent.setAction("action_start_artist_album_list");
                    intent.putExtra("key_value_media_parcelable", artistMedia);
                    startActivity(intent);
                    logEvent = "ArtistAlbumList";
                }
                break;
            case R.id.btn_playing_album:
                all = null;
                if (SessionState.getTrackId() != null) {
                    all = MediaFileRemover.findMediaById(appContext, Long.valueOf(SessionState.getTrackId()));
                }
                if (all != null) {
                    AnalyticsTracker.getInstance().trackEvent("active",
                                                              LibraryActivity.class.getSimpleName().toString(),
                                                              TAG,
                                                              0);
                    intent = new Intent(appContext, LibraryActivity.class);
                    intent.setAction("action_start_album_track_list");
                    intent.putExtra("key_value_media_parcelable", all);
                    startActivity(intent);
                    logEvent = "ArtistTrackList";
                }
                break;
            case R.id.btn_rating:
                all = null;
                if (SessionState.getTrackId() != null) {
                    all = MediaFileRemover.findMediaById(appContext, Long.valueOf(SessionState.getTrackId()));
                }
                if (all != null) {
                    PlayerRatingDialogFragment ratingFragment = new PlayerRatingDialogFragment();
                    // Only onDismissed reacts: it redraws the rating icon from the bundle's
                    // key_rating value, which Bundle.getInt gives as 0 when absent, giving the
                    // unrated icon. Request code 443 also reaches onNegative, which only logs.
                    ratingFragment.setCallback(new BaseDialogFragment.DialogCallback() {

                        @Override
                        public void onPositive(final DialogFragment dialogFragment, final Bundle bundle, final int requestCode) {}

                        @Override
                        public void onNeutral(final DialogFragment dialogFragment, final Bundle bundle, final int requestCode) {}

                        @Override
                        public void onNegative(final DialogFragment dialogFragment, final Bundle bundle, final int requestCode) {}

                        @Override
                        public void onDismissed(final DialogFragment dialogFragment, final Bundle bundle, final int requestCode) {
                            int rating = bundle.getInt("key_rating");
                            updateRatingIcon(rating);
                        }

                    }, 443);

                    showDialog(ratingFragment);
                    logEvent = "Rating";
                }
                break;
            case R.id.btn_ringtone:
                // SDK Version が23以上で権限が許可されていない場合、設定ダイアログを表示
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissionController.isAnyItemDenied(appContext)) {
                    permissionController.showSettingsDialog(activity);
                    break;
                }
                logEvent = "RingtoneSettings";
                // When AdvertisingHelper.isMediaFile accepts the playing track path, the
                // forward-lock dialog is shown instead of the ringtone picker.
                if (AdvertisingHelper.isMediaFile(appContext, SessionState.getTrackPath())) {
                    PlayerRingtoneForwardLockDialogFragment dialogFragment = new PlayerRingtoneForwardLockDialogFragment();
                    showDialog(dialogFragment);
                } else {
                    PlayerRingtoneFragment ringtoneFragment = new PlayerRingtoneFragment();
                    ringtoneFragment.show(getFragmentManager(), PlayerRingtoneFragment.logTag);
                }
                break;
            case R.id.btn_eq:
                logEvent = "Equalizer";
                PlayerEqualizerListFragment equalizerListFragment = new PlayerEqualizerListFragment();
                equalizerListFragment.show(getFragmentManager(), PlayerEqualizerListFragment.TAG);
                break;
            case R.id.btn_sleeptimer:
                logEvent = "SleepTimer";
                showSleepTimerDialog();
                break;
            case R.id.btn_alarm:
                all = null;
                if (SessionState.getTrackId() != null) {
                    all = MediaFileRemover.findMediaById(appContext, Long.valueOf(SessionState.getTrackId()));
                }
                if (all != null) {
                    // The flag is written with commit, which stores it before the alarm dialog is
                    // created.
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("from_option", true).commit();
                    showAlarmDialog(all);
                    // SDK Version が26以上の場合、バッテリー最適化条件の対象外に設定するダイアログを表示
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The runnable runs 500 ms after the alarm dialog opens, on the thread
                            // whose looper the Handler was created on, so the battery dialog comes
                            // after it.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                FragmentActivity activity = OptionsFragment.this.getActivity();
                                if (PermissionController.isBatteryOptimizationNeeded(appContext)) {
                                    PermissionController.showBatteryOptimizationDialog(activity);
                                }
                            }
                        }
                    }, 500);
                    logEvent = "alarm";
                }
                break;
            case R.id.btn_artist_info:
                Pair<String, String> artistInfo = null;
                String typeArtist = null;
                String artistTag = null;
                // The tag is the (artist name, artist id) Pair set by updateActionButtons. Without
                // it, the name falls back to SessionState.getArtistName() filtered by
                // isArtistAllowed, and no artist id is sent. The store screen opens only when a
                // name remains.
                if (v.getTag() instanceof Pair) {
                    artistInfo = (Pair<String, String>) v.getTag();
                    typeArtist = artistInfo.first;
                    artistTag = artistInfo.second;
                } else {
                    typeArtist = SessionState.getArtistName();
                    if (!isArtistAllowed(typeArtist)) {
                        typeArtist = null;
                    }
                }
                if (!TextUtils.isEmpty(typeArtist)) {
                    logEvent = "StoreArtist";
                    Intent artistIntent = new Intent(appContext, StoreTrackArtistActivity.class);
                    if (!TextUtils.isEmpty(artistTag)) {
                        artistIntent.putExtra("key_value_artist_id", artistTag);
                    }
                    artistIntent.putExtra("key_value_artist_name", typeArtist);
                    // Each store button sends its own fixed affiliate code with the intent.
                    artistIntent.putExtra("key_value_affiliate_code", "5099010076");
                    startActivity(artistIntent);
                }
                break;
            case R.id.btn_album_info:
                Pair<String, String> albumInfo = null;
                String typeAlbum = null;
                String albumTag = null;
                if (v.getTag() instanceof Pair) {
                    // The tag set by updateActionButtons holds (album name, artist name), not an
                    // artist id, so the second value goes out as the artist name.
                    albumInfo = (Pair<String, String>) v.getTag();
                    typeAlbum = albumInfo.first;
                    albumTag = albumInfo.second;
                } else {
                    typeAlbum = SessionState.getAlbumName();
                    if (!isAlbumAllowed(typeAlbum)) {
                        typeAlbum = null;
                    }
                    // In the fallback both names come from SessionState and each must pass its own
                    // filter; a rejected value becomes null.
                    albumTag = SessionState.getArtistName();
                    if (!isArtistAllowed(albumTag)) {
                        albumTag = null;
                    }
                }
                all = null;
                if (SessionState.getTrackId() != null) {
                    all = MediaFileRemover.findMediaById(appContext, Long.valueOf(SessionState.getTrackId()));
                }
                // The album store page opens only when both an album name and an artist name
                // remain; otherwise the click does nothing and is not logged.
                if (!TextUtils.isEmpty(typeAlbum) && !TextUtils.isEmpty(albumTag)) {
                    logEvent = "StoreAlbum";
                    Intent albumIntent = new Intent(appContext, StoreTrackArtistActivity.class);
                    albumIntent.putExtra("key_value_type_album", "ALBUM");
                    albumIntent.putExtra("key_value_album_name", typeAlbum);
                    albumIntent.putExtra("key_value_artist_name", albumTag);
                    albumIntent.putExtra("key_value_affiliate_code", "5099010077");
                    startActivity(albumIntent);
                }
                break;
            case R.id.btn_artist_related:
                Pair<String, String> relatedInfo = null;
                String typeArtistRelated = null;
                String typeArtistRelatedId = null;
                // Same tag and fallback rules as the artist info branch; only the action and the
                // affiliate code differ.
                if (v.getTag() instanceof Pair) {
                    relatedInfo = (Pair<String, String>) v.getTag();
                    typeArtistRelated = relatedInfo.first;
                    typeArtistRelatedId = relatedInfo.second;
                } else {
                    typeArtistRelated = SessionState.getArtistName();
                    if (!isArtistAllowed(typeArtistRelated)) {
                        typeArtistRelated = null;
                    }
                }
                if (!TextUtils.isEmpty(typeArtistRelated)) {
                    logEvent = "StoreRelatedArtist";
                    Intent relatedIntent = new Intent(appContext, StoreTrackArtistActivity.class);
                    relatedIntent.setAction("action_show_store_related_artist");
                    if (!TextUtils.isEmpty(typeArtistRelatedId)) {
                        relatedIntent.putExtra("key_value_artist_id", typeArtistRelatedId);
                    }
                    relatedIntent.putExtra("key_value_artist_name", typeArtistRelated);
                    relatedIntent.putExtra("key_value_affiliate_code", "5099010078");
                    startActivity(relatedIntent);
                }
                break;
            case R.id.btn_recommend_music:
                // refreshRecommendButton enables this button only when this same lookup found the
                // track with a non-empty rc artist id.
                MediaParcelable media = MediaFileRemover.findMediaById(appContext, Long.valueOf(SessionState.getTrackId()));
                PlayerLauncher.showRecommendPlayer(getFragmentManager(),
                                                   SessionState.getTrackId(),
                                                   SessionState.getTrackTitle(),
                                                   SessionState.getArtistName(),
                                                   media.getArtistId(),
                                                   media.getRcArtistId());
                AnalyticsTracker.getInstance().trackEvent("player_recommend",
                                                          "aicon",
                                                          "tap",
                                                          0);
                logEvent = "StoreRecommend";
                break;
            case R.id.btn_fb:
                logEvent = "FaceBook";
                // The three buttons map to shareTo indexes 0, 1 and 2, and shareTo turns them into
                // the different network codes that postShare uses.
                shareTo(0);
                break;
            case R.id.btn_twitter:
                logEvent = "Twitter";
                shareTo(1);
                break;
            case R.id.btn_line:
                logEvent = "Line";
                shareTo(2);
                break;
        }
        // Every branch, including the default, reaches this call, so the click is tracked whenever
        // a branch set an event name.
        logItemClick(logEvent);
    }

    /**
     * Makes this fragment the click listener of each option button and keeps the store and rating
     * buttons in fields. The recommend state is set once here, so it is right before any metadata
     * update arrives.
     */
    private void bindViews(final View rootView) {
        View buttonPlayingList = rootView.findViewById(R.id.btn_playing_list);
        buttonPlayingList.setOnClickListener(this);
        View playingArtistInfo = rootView.findViewById(R.id.btn_playing_artist);
        playingArtistInfo.setOnClickListener(this);
        View playingAlbumInfo = rootView.findViewById(R.id.btn_playing_album);
        playingAlbumInfo.setOnClickListener(this);
        View buttonPlayingLibrary = rootView.findViewById(R.id.btn_playing_library);
        buttonPlayingLibrary.setOnClickListener(this);
        ratingButton = (ImageButton) rootView.findViewById(R.id.btn_rating);
        ratingButton.setOnClickListener(this);
        myArtistButton = (ImageButton) rootView.findViewById(R.id.btn_myartist);
        myArtistButton.setOnClickListener(this);
        View buttonPlaylist = rootView.findViewById(R.id.btn_playlist);
        buttonPlaylist.setOnClickListener(this);
        View buttonRingtone = rootView.findViewById(R.id.btn_ringtone);
        buttonRingtone.setOnClickListener(this);
        View buttonEq = rootView.findViewById(R.id.btn_eq);
        buttonEq.setOnClickListener(this);
        View timerSleepPlayer = rootView.findViewById(R.id.btn_sleeptimer);
        timerSleepPlayer.setOnClickListener(this);
        View alarmPlayer = rootView.findViewById(R.id.btn_alarm);
        alarmPlayer.setOnClickListener(this);
        artistInfoButton = (ImageButton) rootView.findViewById(R.id.btn_artist_info);
        albumInfoButton = (ImageButton) rootView.findViewById(R.id.btn_album_info);
        artistRelatedButton = (ImageButton) rootView.findViewById(R.id.btn_artist_related);
        recommendButton = (ImageButton) rootView.findViewById(R.id.btn_recommend_music);
        artistInfoButton.setOnClickListener(this);
        albumInfoButton.setOnClickListener(this);
        artistRelatedButton.setOnClickListener(this);
        recommendButton.setOnClickListener(this);
        refreshRecommendButton();
        View shareFacebook = rootView.findViewById(R.id.btn_fb);
        shareFacebook.setOnClickListener(this);
        View shareTwitter = rootView.findViewById(R.id.btn_twitter);
        shareTwitter.setOnClickListener(this);
        View shareLine = rootView.findViewById(R.id.btn_line);
        shareLine.setOnClickListener(this);
    }

    /**
     * Offlineダイアログ表示
     */
    private void showOfflineDialog() {
        // A single reload button is offered; request code 31 is not named in onPositive, so its
        // default branch just dismisses the dialog.
        CommonDialogFragment fragment = CommonDialogFragment.newInstance(android.R.drawable.ic_dialog_alert,
                                                                         appContext.getString(R.string.dialog_title_outside_range),
                                                                         appContext.getString(R.string.error_msg_offline),
                                                                         new String[]{appContext.getString(R.string.dialog_label_reload)});
        fragment.setCallback(this, 31);
        showDialog(fragment);
    }

    /**
     * スリープタイマー設定画面を表示
     */
    public void showSleepTimerDialog() {
        SleepTimerSettingDialogFragment timerFragment = new SleepTimerSettingDialogFragment();
        showDialog(timerFragment);
    }

    /**
     * プレイリストタイプ選択ダイアログ表示
     */
    private void showPlaylistTypeChoice(boolean isMix) {
        // Stored so that typeChoiceListener can pass the mix flag on to the create dialog after
        // the user picks a type.
        this.isMix = isMix;
        showDialog(new PlaylistTypeChoiceDialogFragment(typeChoiceListener));
    }

    /**
     * Maps list position 0 to playlist type 1 and position 1 to type 2; any other position keeps
     * the previous type. It then always opens the create dialog for selectedMedia.
     */
    private AdapterView.OnItemClickListener typeChoiceListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
            dismissDialog();
            switch (position) {
                case 0:
                    playlistType = 1;
                    break;
                case 1:
                    playlistType = 2;
                    break;
            }
            showPlaylistCreate(selectedMedia, isMix);
        }

    };

    /**
     * プレイリスト選択ダイアログ表示
     */
    private void showPlaylistChoice(List<MediaParcelable> playList, MediaParcelable selected) {
        // Stored because the choice dialog answers through choiceListener, which needs to know
        // which track to add.
        selectedMedia = selected;
        showDialog(new PlaylistChoiceDialogFragment(playList, choiceListener));
    }

    /**
     * Handles a pick in the playlist choice list. A pick of the new-playlist item at the head
     * starts creation, and a pick of an existing playlist adds the selected track to it at once.
     */
    private AdapterView.OnItemClickListener choiceListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
            dismissDialog();
            MediaParcelable media = (MediaParcelable) parent.getItemAtPosition(position);
            // A negative media type marks the item made by createNewPlaylistItem (-1). For a track
            // whose file type is 16 the user chooses a playlist type first; any other track goes
            // straight to the create dialog, with the mix flag set.
            if (media.getMediaType() < 0) {
                if (selectedMedia != null && selectedMedia.getFileType() != null
                    && 16L == selectedMedia.getFileType()) {
                    showPlaylistTypeChoice(true);
                } else {
                    showPlaylistCreate(selectedMedia, true);
                }
            } else {
                // Adds just the one selected track id to the chosen playlist id. On success
                // addedMedia is kept so the 416 dialog can open that playlist; on failure only a
                // toast with the shortened playlist title is shown.
                if (MediaFileRemover.addTracksToPlaylist(appContext, Long.valueOf(media.getPlaylistId()), new Long[]{Long.valueOf(selectedMedia.getTrackId())})) {
                    addedMedia = media;
                    showCommonDialog(416,
                                     android.R.drawable.ic_dialog_info,
                                     appContext.getString(R.string.playlist_add_track_success_title),
                                     appContext.getString(R.string.playlist_add_track_success,
                                                          TextFormatter.truncate(MediaUtils.getTrackName(appContext, selectedMedia.getTitle())
                                                              , getResources().getInteger(R.integer.playlist_add_track_success)),
                                                          TextFormatter.truncate(media.getTitle(), getResources().getInteger(R.integer.playlist_add_track_success))),
                                     new String[]{appContext.getString(R.string.close),
                                                 appContext.getString(R.string.playlist_showing)});
                } else {
                    showToast(appContext.getString(R.string.playlist_add_track_failure,
                                                   TextFormatter.truncate(media.getTitle(), getResources().getInteger(R.integer.playlist_add_track_failure))));
                }
            }
        }

    };

    /**
     * ミックスリスト追加の確認ダイアログ表示
     */
    private void showMixConfirmDialog() {
        // Its answer comes back to onPositive as request code 420.
        PlaylistMixConfirmDialogFragment dialogFragment = new PlaylistMixConfirmDialogFragment();
        dialogFragment.setCallback(this, 420);
        showDialog(dialogFragment);
    }

    /**
     * プレイリスト作成時の入力ダイアログ表示
     */
    private void showPlaylistCreate(MediaParcelable media, boolean isMix) {
        selectedMedia = media;
        this.isMix = isMix;
        // The previous input, if any, is passed as the starting title, so after a duplicate-title
        // prompt the create dialog shows what the user typed before.
        PlaylistCreateDialogFragment dialogFragment = new PlaylistCreateDialogFragment(isMix, newPlaylistTitle);
        dialogFragment.setCallback(this, 421);
        showDialog(dialogFragment);
    }

    /**
     * Builds the list's head item with media type -1 and the new-playlist label; choiceListener
     * treats any negative media type as this item.
     */
    private MediaParcelable createNewPlaylistItem() {
        MediaParcelable newPlaylist = new MediaParcelable();
        newPlaylist.setMediaype(-1);
        newPlaylist.setTitle(appContext.getString(R.string.new_playlist));
        return newPlaylist;
    }

    /**
     * プレイリストに追加
     */
    private void addToPlaylist() {
        // SessionState.getTrackId() is parsed as the numeric media id of the playing track.
        // playingTrackId keeps it for playlist creation in the 421 and 413 callbacks.
        playingTrackId = SessionState.getTrackId();
        // If the lookup returns null, nothing is shown and the click has no effect apart from its
        // analytics event.
        MediaParcelable media = MediaFileRemover.findMediaById(appContext, Long.valueOf(playingTrackId));
        if (media != null) {
            selectedMedia = media;
            // Tracks whose file type is 16 go through the mix-list route with its one-time
            // confirmation; tracks with any other or a null file type use the library candidates.
            if (media.getFileType() != null && 16L == media.getFileType()) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
                // The preference defaults to false, so the confirmation shows until the user's
                // answer to the 420 dialog stores true.
                boolean isMixConfirm = preferences.getBoolean("key_mix_playlist_confirm", false);
                if (!isMixConfirm) {
                    showMixConfirmDialog();
                } else {
                    List<MediaParcelable> playList = new ArrayList<MediaParcelable>();
                    List<MediaParcelable> allPlaylist = MediaFileRemover.getPlaylistCandidates(appContext);
                    for (MediaParcelable parcelable : allPlaylist) {
                        if (!parcelable.getNonSupport()) {
                            playList.add(parcelable);
                        }
                    }
                    // Candidates marked as not supported are dropped; if none remain, the user is
                    // asked for a playlist type and no list is shown.
                    if (playList.size() == 0) {
                        showPlaylistTypeChoice(false);
                    } else {
                        playList.add(0, createNewPlaylistItem());
                        showPlaylistChoice(playList, selectedMedia);
                    }
                }
            } else {
                List<MediaParcelable> playList = new ArrayList<MediaParcelable>();
                List<MediaParcelable> allPlaylist = MediaFileRemover.getLibraryCandidates(appContext);
                for (MediaParcelable parcelable : allPlaylist) {
                    if (!parcelable.getNonSupport()) {
                        playList.add(parcelable);
                    }
                }
                // On this route the type is always 1 and the type choice is skipped; with no
                // candidates the create dialog opens directly.
                playlistType = 1;
                if (playList.size() == 0) {
                    showPlaylistCreate(selectedMedia, false);
                } else {
                    playList.add(0, createNewPlaylistItem());
                    showPlaylistChoice(playList, selectedMedia);
                }
            }
        }
    }

    @Override
    public void onPositive(final DialogFragment dialogFragment, final Bundle bundle, final int requestCode) {
        // Request codes: 413 is the duplicate-title prompt, 416 the added-track result, 420 the
        // mix confirmation and 421 the title input; any other code, such as 31 or 2, only
        // dismisses the dialog.
        switch (requestCode) {
            case 413:
                dismissDialog();
                showPlaylistCreate(selectedMedia, isMix);
                break;
            case 416:
                resetPlaylistState();
                break;
            case 420:
                dismissDialog();
                if (bundle != null) {
                    // The dialog's boolean result_key is saved as key_mix_playlist_confirm; once
                    // it is true, addToPlaylist skips this confirmation and goes straight to the
                    // playlist list.
                    boolean isAutoMix = bundle.getBoolean("result_key");
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
                    preferences.edit().putBoolean("key_mix_playlist_confirm", isAutoMix).commit();
                }
                List<MediaParcelable> playList = new ArrayList<MediaParcelable>();
                List<MediaParcelable> allPlaylist = MediaFileRemover.getPlaylistCandidates(appContext);
                for (MediaParcelable parcelable : allPlaylist) {
                    if (!parcelable.getNonSupport()) {
                        playList.add(parcelable);
                    }
                }
                // Unlike addToPlaylist, this route adds the new-playlist item even when no
                // candidates remain, so the list always has at least that one entry.
                playList.add(0, createNewPlaylistItem());
                showPlaylistChoice(playList, selectedMedia);
                break;
            case 421:
                // result_key holds the typed title. A title that already exists leads to the 413
                // prompt, and the title is kept in newPlaylistTitle so either answer can use it.
                newPlaylistTitle = bundle.getString("result_key");
                PlaylistRepository repository = new PlaylistRepository(appContext);
                if (repository.playlistTitleExists(newPlaylistTitle)) {
                    showCommonDialog(413,
                                     android.R.drawable.ic_dialog_alert,
                                     getString(R.string.dialog_title_confirm),
                                     getString(R.string.playlist_new_confirm,
                                               TextFormatter.truncate(newPlaylistTitle, getResources().getInteger(R.integer.playlist_new_confirm))),
                                     new String[]{getString(R.string.cancel),
                                                 getString(R.string.save)});
                } else {
                    // Creates the playlist holding only the track recorded by addToPlaylist, with
                    // the type chosen earlier in the flow.
                    MediaParcelable newPlaylist = MediaFileRemover.createPlaylistWithTracks(appContext,
                                                                                            newPlaylistTitle,
                                                                                            new Long[]{Long.valueOf(playingTrackId)},
                                                                                            playlistType);
                    if (newPlaylist != null) {
                        addedMedia = newPlaylist;
                        showCommonDialog(416,
                                         android.R.drawable.ic_dialog_info,
                                         appContext.getString(R.string.playlist_add_track_success_title),
                                         appContext.getString(R.string.playlist_add_track_success,
                                                              TextFormatter.truncate(MediaUtils.getTrackName(appContext, selectedMedia.getTitle()),
                                                                              getResources().getInteger(R.integer.playlist_add_track_success)),
                                                              TextFormatter.truncate(newPlaylistTitle, getResources().getInteger(R.integer.playlist_add_track_success))),
                                         new String[]{appContext.getString(R.string.close),
                                                     appContext.getString(R.string.playlist_showing)});
                    } else {
                        showToast(appContext.getString(R.string.playlist_add_track_failure,
                                                       TextFormatter.truncate(newPlaylistTitle, getResources().getInteger(R.integer.playlist_add_track_failure))));
                    }
                }
                break;
            default:
                dismissDialog();
                break;
        }
    }

    @Override
    public boolean hasTitle() {
        return false;
    }

    @Override
    public void onNegative(final DialogFragment dialogFragment, final Bundle bundle, final int requestCode) {
        // For 413, this path creates the playlist under the duplicate title. On failure the state
        // is reset at once; on success it is kept until the 416 dialog is answered.
        switch (requestCode) {
            case 413:
                if (appContext != null && newPlaylistTitle != null) {
                    MediaParcelable newPlaylist = MediaFileRemover.createPlaylistWithTracks(appContext,
                                                                                            newPlaylistTitle,
                                                                                            new Long[]{Long.valueOf(playingTrackId)},
                                                                                            playlistType);
                    if (newPlaylist != null) {
                        addedMedia = newPlaylist;
                        showCommonDialog(416,
                                         android.R.drawable.ic_dialog_info,
                                         appContext.getString(R.string.playlist_add_track_success_title),
                                         appContext.getString(R.string.playlist_add_track_success,
                                                              TextFormatter.truncate(MediaUtils.getTrackName(appContext, selectedMedia.getTitle()),
                                                                              appContext.getResources().getInteger(R.integer.playlist_add_track_success)),
                                                              TextFormatter.truncate(newPlaylistTitle, appContext.getResources().getInteger(R.integer.playlist_add_track_success))),
                                         new String[]{appContext.getString(R.string.close),
                                                     appContext.getString(R.string.playlist_showing)});
                    } else {
                        if (newPlaylistTitle != null) {
                            showToast(appContext.getString(R.string.playlist_add_track_failure,
                                                           TextFormatter.truncate(newPlaylistTitle, getResources().getInteger(R.integer.playlist_add_track_failure))));
                        }
                        resetPlaylistState();
                    }
                }
                break;
            // A negative answer from the rating dialog is only logged.
            case 443:
                Logger.logError(TAG, "onDialogNegativeButtonClicked");
                break;
            case 416:
                // The library is told to reset before the playlist's track list opens. The
                // activity starts only while the fragment is attached, and the flow state is reset
                // either way.
                dismissDialog();
                MediaUtils.broadcastLibraryReset(appContext);
                AnalyticsTracker.getInstance().trackEvent("active",
                                                          LibraryActivity.class.getSimpleName().toString(),
                                                          TAG,
                                                          0);
                Intent intent = new Intent(appContext, LibraryActivity.class);
                intent.setAction("action_start_playlist_track_list");
                intent.putExtra("key_value_media_parcelable", addedMedia);
                if (getActivity() != null) {
                    startActivity(intent);
                }
                resetPlaylistState();
                break;
            default:
                break;
        }
    }

    /**
     * Ends the playlist flow: the track, the target playlist, the typed title and the mix flag are
     * cleared, and the type is set to -1.
     */
    private void resetPlaylistState() {
        playingTrackId = null;
        selectedMedia = null;
        addedMedia = null;
        newPlaylistTitle = null;
        playlistType = -1;
        isMix = false;
    }

    /**
     * SNS共有を指定NWに実行
     * @param networkType 共有先
     */
    private void shareTo(int networkType) {
        // ネットワーク状態チェック
        if (!AdvertisingHelper.isNetworkAvailable(appContext)) {
            showOfflineDialog();
            return;
        }
        switch (networkType) {
            case 0:
                // 連続タップを5秒間抑止
                if (System.currentTimeMillis() - lastShareTime >= 5000) {
                    lastShareTime = System.currentTimeMillis();
                    postShare(1);
                }
                break;
            case 1:
                // Without a stored connection, TwitterActivity is opened for result with request
                // code 0 and kept out of recents; no share is posted on this path.
                if (SnsPreference.isTwitterConnected(appContext)) {
                    postShare(0);
                } else {
                    Intent twitterIntent = new Intent(getActivity(), TwitterActivity.class);
                    twitterIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    startActivityForResult(twitterIntent, 0);
                }
                break;
            case 2:
                // When LINE is not installed, the not-found dialog is shown only if the host
                // activity is a BaseActivity.
                if (SnsShareHelper.isLineInstalled(appContext)) {
                    postShare(3);
                } else {
                    AnalyticsTracker.getInstance().trackEvent("SNS",
                                                              "view",
                                                              "view_sns_dialog_LINE", 0);
                    Logger.logDebug("SNS-view", "view_sns_dialog_LINE");
                    if (getActivity() instanceof BaseActivity) {
                        SnsShareHelper.showLineNotFoundDialog((BaseActivity) getActivity());
                    }
                }
                break;
        }
    }

    private void postShare(final int networkType) {
        // Network codes used here: 3 shares to LINE, 0 opens the feed fragment and any other
        // value, 1 from shareTo, goes to the Facebook helper.
        AsyncTask<Void, Void, String[]> asyncTask = new AsyncTask<Void, Void, String[]>() {
            private String userAgent;
            private long startTime;

            // The SessionState track title and artist name are read once, when the task is
            // built on the calling thread. The URL, the feed text and the share therefore all use
            // the same values, even if the session changes while the task runs.
            String trackTitle = SessionState.getTrackTitle();
            String artistName = SessionState.getArtistName();

            @Override
            protected String[] doInBackground(Void... params) {
                return loadShareContent(params);
            }

            @Override
            protected void onPostExecute(String[] result) {
                publishShare(result);
            }

            @Override
            protected void onPreExecute() {
                // The WebView is created on the main thread in onPreExecute only to read the
                // default user-agent string and is destroyed at once; the string is then sent when
                // the page is fetched in the background.
                WebView webView = new WebView(appContext);
                userAgent = webView.getSettings().getUserAgentString();
                webView.destroy();
                startTime = System.currentTimeMillis();
                Logger.logDebug(TAG, "sns post request start.");
            }

            protected String[] loadShareContent(Void... params) {
                // Runs on the background thread, as it may use the network; the share data comes
                // back as [affiliate URL, og:image URL].
                String affiliateUrl = getMusicPageUrl(networkType, trackTitle, artistName);
                Logger.logDebug(TAG, "getMusicPageUrl end: " + (System.currentTimeMillis() - startTime) + "ms");
                String ogImageUrl = null;
                // LINE sharing uses only the URL and the feed text, so its page is not fetched and
                // result[1] stays null.
                if (networkType != 3) {
                    ogImageUrl = SnsShareHelper.unescapeHtmlAmpersand(fetchOgImageUrl(affiliateUrl, userAgent));
                }
                Logger.logDebug(TAG, "getSourceText end: " + (System.currentTimeMillis() - startTime) + "ms");
                return new String[]{affiliateUrl, ogImageUrl};
            }

            protected void publishShare(String[] result) {
                // view_sns_dialog_LINE_app
                if (networkType == 3) {
                    AnalyticsTracker.getInstance().trackEvent("SNS", "view",
                                                              "view_sns_dialog_LINE_app", 0);
                    Logger.logDebug("SNS-view", "view_sns_dialog_LINE_app");
                    // The LINE share needs a context, so it is skipped when appContext is null.
                    if (appContext != null) {
                        SnsShareHelper.shareToLine(appContext,
                                                   SnsShareHelper.buildStoreFeedText(appContext, trackTitle, artistName, result[0]),
                                                   result[0]);
                    }
                } else if (networkType == 0) {
                    AnalyticsTracker.getInstance().trackSnsView(networkType);
                    // The feed fragment is shown only while a fragment manager is available; its
                    // callback uses request code 2, which onPositive's default branch dismisses.
                    if (getFragmentManager() != null) {
                        SnsFeedFragment snsFeedFragment = SnsFeedFragment.newInstance(
                            networkType, trackTitle, artistName, result[0], result[1]);
                        snsFeedFragment.setCallback(OptionsFragment.this, 2);
                        snsFeedFragment.show(getFragmentManager(), SnsFeedFragment.TAG);
                    }
                } else {
                    AnalyticsTracker.getInstance().trackSnsView(networkType);
                    SnsShareHelper.shareToFacebook(appContext, trackTitle, artistName, result[0], result[1]);
                }
                Logger.logDebug(TAG, "sns post request end: " + (System.currentTimeMillis() - startTime) + "ms");
            }
        };
        asyncTask.execute();
    }

    private String getMusicPageUrl(int type, String trackTitle, String artistName) {
        // All of the page URL's parts come from SnsShareHelper; this method only fixes the last
        // argument to true.
        return SnsShareHelper.getAffiliateUrl(appContext, type, trackTitle, artistName, true);
    }

    /**
     * Returns "" for an empty URL, on any IOException, when no line contains og:image, or when
     * that line has no closing ">". Only the first matching line is used, and the tag must fit on
     * that single line.
     */
    private String fetchOgImageUrl(String url, String userAgent) {
        String ogImageUrl = "";
        if (TextUtils.isEmpty(url)) {
            return ogImageUrl;
        }
        BufferedInputStream bis = null;
        BufferedReader reader = null;
        try {
            URL webUrl = new URL(url);
            // The scheme is compared in lower case, so HTTPS and https both take the
            // HttpsURLConnection branch; both branches send a GET with the user agent when one is
            // known. The open connection is kept in the connection field.
            if (webUrl.getProtocol().toLowerCase().equals("https")) {
                connection = (HttpsURLConnection) webUrl.openConnection();
                connection.setRequestMethod("GET");
                if (!TextUtils.isEmpty(userAgent)) {
                    connection.addRequestProperty("User-Agent", userAgent);
                    System.out.println("HTTP_USER_AGENT---player-- " + userAgent);
                }
            } else {
                connection = (HttpURLConnection) webUrl.openConnection();
                connection.setRequestMethod("GET");
                if (!TextUtils.isEmpty(userAgent)) {
                    connection.addRequestProperty("User-Agent", userAgent);
                    System.out.println("HTTP_USER_AGENT-player 222---- " + userAgent);
                }
            }
            // Connection and read failures throw IOException, which the empty catch below
            // swallows, leaving the result as it was.
            InputStream inputStream = connection.getInputStream();
            bis = new BufferedInputStream(inputStream);
            reader = new BufferedReader(new InputStreamReader(bis));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.indexOf("og:image") >= 0) {
                    ogImageUrl = line.substring(line.indexOf("og:image"));
                    ogImageUrl = ogImageUrl.substring(ogImageUrl.indexOf("content=") + "content=".length());
                    int tagEnd = ogImageUrl.indexOf(">");
                    if (tagEnd < 0) {
                        ogImageUrl = "";
                        break;
                    }
                    ogImageUrl = ogImageUrl.substring(0, tagEnd);
                    if (ogImageUrl.startsWith("\"")) {
                        ogImageUrl = ogImageUrl.substring(1);
                    }
                    // The slash (and any space before it) is removed before the closing quote
                    // because self-closing tags end in `"/` or `" /`. If these two checks were
                    // swapped, `a.jpg"/` would come out as `a.jpg"`.
                    if (ogImageUrl.endsWith("/")) {
                        ogImageUrl = ogImageUrl.substring(0, ogImageUrl.length() - 1).trim();
                    }
                    if (ogImageUrl.endsWith("\"")) {
                        ogImageUrl = ogImageUrl.substring(0, ogImageUrl.length() - 1);
                    }
                    break;
                }
            }
        } catch (IOException e) {} finally {
            // Closing the BufferedReader also closes the buffered stream and the input stream it
            // wraps.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {}
            }
        }
        return ogImageUrl;
    }

    /**
     * Ratings 1 to 5 select the matching icon; null, 0 or any other value keeps the unrated icon.
     * It does nothing once onDestroyView has cleared the button.
     */
    private void updateRatingIcon(Integer rate) {
        if (ratingButton != null) {
            int imageRes = R.drawable.btn_option_recommend_0_selector;
            if (rate != null) {
                switch (rate) {
                    case 1:
                        imageRes = R.drawable.btn_option_recommend_1_selector;
                        break;
                    case 2:
                        imageRes = R.drawable.btn_option_recommend_2_selector;
                        break;
                    case 3:
                        imageRes = R.drawable.btn_option_recommend_3_selector;
                        break;
                    case 4:
                        imageRes = R.drawable.btn_option_recommend_4_selector;
                        break;
                    case 5:
                        imageRes = R.drawable.btn_option_recommend_5_selector;
                        break;
                }
            }
            ratingButton.setImageResource(imageRes);
        }
    }

    /**
     * The first parameter is never read. The artist name and artist id are stored as Pair tags
     * that onClick reads back, and the enabled states follow isArtistAllowed and isAlbumAllowed.
     */
    public void updateActionButtons(String ignored, String artistName, String albumName, Integer rate, String artistId, String albumArtistName) {
        updateRatingIcon(rate);
        boolean artistAllowed = isArtistAllowed(artistName);
        if (myArtistButton != null) {
            myArtistButton.setTag(Pair.create(artistName, artistId));
            myArtistButton.setEnabled(artistAllowed);
        }
        if (artistInfoButton != null) {
            artistInfoButton.setEnabled(artistAllowed);
            artistInfoButton.setTag(Pair.create(artistName, artistId));
        }
        if (albumInfoButton != null) {
            // The album button also needs an allowed artist, because the album store page needs an
            // artist name as well as the album name.
            if (artistAllowed && isAlbumAllowed(albumName)) {
                albumInfoButton.setEnabled(true);
            } else {
                albumInfoButton.setEnabled(false);
            }
            // Example: artistName "A feat. B" with albumArtistName "A" gives the tag (album, "A");
            // when albumArtistName is null or equal to artistName, the track artist is used.
            if (albumArtistName != null && !albumArtistName.equals(artistName)) {
                albumInfoButton.setTag(Pair.create(albumName, albumArtistName));
            } else {
                albumInfoButton.setTag(Pair.create(albumName, artistName));
            }
        }
        if (artistRelatedButton != null) {
            artistRelatedButton.setEnabled(artistAllowed);
            artistRelatedButton.setTag(Pair.create(artistName, artistId));
        }
        if (recommendButton != null) {
            // The recommend state depends on the playing track's stored record, not on the
            // arguments passed here.
            boolean recommendAllowed = refreshRecommendButton();
            recommendButton.setEnabled(recommendAllowed);
        }
    }

    /**
     * Enables the recommend button only when the playing track is found by id and has a non-empty
     * rc artist id, and returns the same value; with no playing track it returns false.
     */
    public boolean refreshRecommendButton() {
        String mediaId = SessionState.getTrackId();
        boolean rcArtistIdAvailable = false;
        if (mediaId != null) {
            MediaParcelable media = MediaFileRemover.findMediaById(appContext, Long.valueOf(mediaId));
            if (media != null && !TextUtils.isEmpty(media.getRcArtistId())) {
                rcArtistIdAvailable = true;
            }
        }
        setRecommendEnabled(rcArtistIdAvailable);
        return rcArtistIdAvailable;
    }

    private void setRecommendEnabled(boolean enabled) {
        if (recommendButton != null) {
            recommendButton.setEnabled(enabled);
        }
    }

    /**
     * An empty or null name is never allowed. Otherwise any filter entry equal to it, ignoring
     * case, rejects it; for example, if the filter held "foo", both "foo" and "FOO" are rejected.
     * A null filter allows every non-empty name.
     */
    private boolean isArtistAllowed(String artistName) {
        if (!TextUtils.isEmpty(artistName) && artistFilter != null) {
            for (String invalid : artistFilter) {
                if (artistName.equalsIgnoreCase(invalid)) {
                    return false;
                }
            }
        }
        return !TextUtils.isEmpty(artistName);
    }

    /**
     * Same rule as isArtistAllowed, applied to albumFilter: an empty or null name is never
     * allowed, and a case-insensitive match rejects the name.
     */
    private boolean isAlbumAllowed(String albumName) {
        if (!TextUtils.isEmpty(albumName)) {
            for (String invalid : albumFilter) {
                if (albumName.equalsIgnoreCase(invalid)) {
                    return false;
                }
            }
        }
        return !TextUtils.isEmpty(albumName);
    }

    private void logItemClick(String itemName) {
        // Clicks whose branch left the event name null or empty are not sent.
        if (!TextUtils.isEmpty(itemName)) {
            AnalyticsTracker.getInstance().trackEvent("Player_Options",
                                                      "item_click",
                                                      itemName, 0);
        }
    }

    @Override
    public void onRegisterSucceeded(final String message, final String artistName) {
        super.onRegisterSucceeded(message, artistName);
    }

    @Override
    public void onRegisterFailed(final MyArtistManager.ResultCode resultCode, final String artistName) {}

    @Override
    public void onArtistEvent(String artistId, String artistName) {}

    public void showAlarmDialog(MediaParcelable mMedia) {
        // The chosen track's record is handed to the alarm list dialog, which is shown through the
        // shared showDialog helper.
        DialogFragment dialog = AlarmListDialogFragment.newInstance(mMedia);
        showDialog(dialog);
    }

}
