/*
 * A dialog fragment that loads the trial URL for one selected list item on a worker thread and
 * passes it to a subclass through onTrialUrlsReady. onViewCreated reads the arguments, fills the
 * list adapter and starts a TrackLoadThread or a MusicLoadThread. That thread calls
 * AppFrontApiHelper.request and then either onTrackLoaded or onTrackLoadFailed, and both post
 * their UI work to the handler created in onCreate. The last-started thread and targetType are
 * kept so the error screen's reconnect button can rerun the same request. onDestroy cancels both
 * threads and nulls the fields that late callbacks check before touching the UI.
 */
package jp.alvono.android.store.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.WazaBe.HoloEverywhere.ProgressBar;

import java.util.ArrayList;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.StoreTrackArtistActivity;
import jp.alvono.android.store.adapter.TrialListAdapter;
import jp.alvono.android.store.conn.result.ApiError;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.MusicDetailRequest;
import jp.alvono.android.store.conn.appfront.v2.request.TrackRequest;
import jp.alvono.android.store.conn.appfront.v2.response.FailureResponse;
import jp.alvono.android.store.conn.appfront.v2.response.MusicDetailResponse;
import jp.alvono.android.store.conn.appfront.v2.response.TrackResponse;
import jp.alvono.android.store.conn.appfront.v2.response.data.Music2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Track2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Trial;
import jp.alvono.android.store.dialog.BaseDialogFragment;
import jp.alvono.android.store.trial.PlayerLauncher;
import jp.alvono.android.store.util.ErrorResponseHandler;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.media.TrialParcelable;

/**
 * Abstract base for trial player dialogs. It declares AdapterView.OnItemClickListener but does not
 * implement onItemClick, so concrete subclasses must supply it. Subclasses also assign the
 * protected view fields, which this class only reads and null-checks.
 */
public abstract class TrialBaseFragment extends BaseDialogFragment implements DialogInterface.OnKeyListener,
    View.OnClickListener, AdapterView.OnItemClickListener {

    public static final String TAG = TrialBaseFragment.class.getSimpleName();

    protected TextView listTitleText = null;

    protected android.widget.ImageView jacketImage = null;

    protected TextView trackNameText = null;

    protected ImageView pauseButton = null;

    protected ImageView playButton = null;

    protected TextView artistNameText;

    protected ProgressBar loadingProgress;

    protected ListView listView = null;

    protected ImageView nextButton = null;

    protected LinearLayout errorLayout = null;

    protected LinearLayout titleLayout = null;

    protected android.widget.ProgressBar playbackProgress = null;

    protected LinearLayout controllerLayout = null;

    protected TrialListAdapter adapter = null;

    protected View loadingView;

    /**
     * Index into the argument list of the item loaded first. It is read in onViewCreated and must
     * be a valid index of that list.
     */
    protected int playPosition = 0;

    /**
     * Last value passed to setPlayState: 0 shows the pause button, 1 shows the play button and 2
     * shows the loading spinner. It starts at 1.
     */
    private int stage = 1;

    /**
     * Read from the arguments. The value 23 makes a title click only dismiss the dialog instead of
     * also opening the artist screen.
     */
    protected int albumType;

    protected BaseActivity baseActivity = null;

    /**
     * Created in onCreate, which runs on the main thread, so every runnable posted here runs on
     * the UI thread. onDestroy removes everything still pending on it.
     */
    protected Handler handler = null;

    /**
     * Kept after the thread finishes so the reconnect button can read trackId and trialItem and
     * start a fresh thread with them.
     */
    protected TrackLoadThread trackLoadThread;

    protected MusicLoadThread musicLoadThread;

    /**
     * Written by whichever load thread ran last and read by the reconnect button to pick which
     * thread to restart. This class never assigns TARGET_ALBUM_ID.
     */
    private TargetType targetType = TargetType.TARGET_TRACK_ID;

    /**
     * A return of 0 makes onTrackLoaded look for audio trials, and any other value makes it look
     * for VIDEO trials.
     */
    protected abstract int getMediaType();

    /**
     * Called on the UI thread with a one-element array holding the chosen trial URL, after the
     * list row is updated and the state is set to loading.
     */
    protected abstract void onTrialUrlsReady(String[] trialUrls);

    protected TargetType getTargetType() {
        return targetType;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The host must be a BaseActivity, otherwise this cast throws ClassCastException.
        baseActivity = (BaseActivity) activity;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
    }

    @Override
    public void onStart() {
        super.onStart();
        // appManager comes from the base dialog class and may be null, so screen tracking is
        // skipped in that case.
        if (appManager != null) {
            appManager.trackScreen(getClass().getSimpleName());
        }
    }

    /**
     * Hides the loading view and fills the error layout. Server errors show the message and code,
     * and the button is tagged -1 for the help page. Connection errors hide the code, and the
     * button is tagged -2 for reconnect. onClick reads these tags. Any of the three child views
     * may be missing, so each one is null-checked.
     */
    protected void showError(String code, String message, boolean isServerError) {
        setLoadingVisible(false);
        if (errorLayout != null) {
            errorLayout.setVisibility(View.VISIBLE);
            TextView messageText = (TextView) errorLayout.findViewById(R.id.error_text_message_sub);
            TextView codeText = (TextView) errorLayout.findViewById(R.id.error_text_message_code);
            Button errorButton = (Button) errorLayout.findViewById(R.id.error_button);
            if (isServerError) {
                if (messageText != null) {
                    messageText.setText(getString(R.string.error_server_message, message));
                }
                if (codeText != null) {
                    codeText.setText(getString(R.string.error_server_code, code));
                    codeText.setVisibility(View.VISIBLE);
                }
                if (errorButton != null) {
                    errorButton.setText(R.string.error_button_faq);
                    errorButton.setTag(Integer.valueOf(-1));
                }
            } else {
                if (messageText != null) {
                    messageText.setText(R.string.error_connect_message);
                }
                if (codeText != null) {
                    codeText.setVisibility(View.INVISIBLE);
                }
                if (errorButton != null) {
                    errorButton.setText(R.string.error_button_reconnect);
                    errorButton.setTag(Integer.valueOf(-2));
                }
            }
        }
    }

    /**
     * Fetches one track by id on a worker thread and hands the result to onTrackLoaded or
     * onTrackLoadFailed. Both calls run on this worker thread, not on the UI thread.
     */
    protected class TrackLoadThread extends Thread {

        protected String trackId;

        protected TrialParcelable trialItem;

        /**
         * Set by cancel from another thread. It is always checked together with isInterrupted
         * because cancel also interrupts the thread.
         */
        private boolean cancelled = false;

        public TrackLoadThread(String trackId, TrialParcelable trialItem) {
            this.trackId = trackId;
            this.trialItem = trialItem;
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            // Recorded on the worker thread so that a later reconnect from the error screen
            // restarts a TrackLoadThread.
            setTargetType(TargetType.TARGET_TRACK_ID);
            final Context context = baseActivity.getApplicationContext();
            final TrackRequest request = new TrackRequest(context, trackId);
            // Blocks this thread until the request ends. The result is either a TrackResponse or
            // some other ApiResult, such as FailureResponse or ApiError.
            final ApiResult result = AppFrontApiHelper.request(context, request);
            // The loop runs exactly once. It exists so that the break after an interrupted sleep
            // leaves without calling either callback.
            for (int i = 0; i < 1; i++) {

                try {
                    // 結果を処理する前に少し待つ
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    Logger.logWarningException(TAG, e);
                    break;
                }
                if (cancelled || isInterrupted()) {
                    return;
                }

                // A TrackResponse whose track is null still goes to onTrackLoaded, which treats a
                // null track as a failure and calls onTrackLoadFailed with a null result.
                if (result instanceof TrackResponse) {
                    final TrackResponse response = (TrackResponse) result;
                    final Track2 track = response.getTrack();
                    if (!cancelled && !isInterrupted()) {
                        onTrackLoaded(track, trialItem);
                    }
                    return;
                }
                else if (!cancelled && !isInterrupted()) {
                    onTrackLoadFailed(result, trialItem);
                    return;
                }
            }
        }

        /**
         * Sets the flag first so checks after the sleep see it, then interrupts to cut the 100 ms
         * sleep short. Exceptions thrown by interrupt are ignored.
         */
        public void cancel() {
            this.cancelled = true;
            try {
                interrupt();
            } catch (Exception e) {}
        }
    }

    /**
     * Same flow as TrackLoadThread but queries by music id. Only the trial list from the music
     * detail is passed on.
     */
    protected class MusicLoadThread extends Thread {

        protected String musicId;

        protected TrialParcelable trialItem;

        private boolean cancelled = false;

        public MusicLoadThread(String musicId, TrialParcelable trialItem) {
            this.musicId = musicId;
            this.trialItem = trialItem;
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            setTargetType(TargetType.TARGET_MUSIC_ID);
            final Context context = baseActivity.getApplicationContext();
            final MusicDetailRequest request = new MusicDetailRequest(context, musicId);
            final ApiResult result = AppFrontApiHelper.request(context, request);
            for (int i = 0; i < 1; i++) {
                try {
                    // 結果を処理する前に少し待つ
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    Logger.logWarningException(TAG, e);
                    break;
                }
                if (cancelled || isInterrupted()) {
                    return;
                }
                if (result instanceof MusicDetailResponse) {
                    final MusicDetailResponse response = (MusicDetailResponse) result;
                    final Music2 music = response.getMusic();
                    if (music != null) {
                        if (!cancelled && !isInterrupted()) {
                            // Only trials is copied into this new Track2. The album title and id
                            // that onTrackLoaded reads are not set from the music detail.
                            final Track2 track = new Track2();
                            track.trials = music.trials;
                            onTrackLoaded(track, trialItem);
                        }
                        return;
                    } else if (!cancelled && !isInterrupted()) {
                        onTrackLoadFailed(result, trialItem);
                        return;
                    }
                } else if (!cancelled && !isInterrupted()) {
                    onTrackLoadFailed(result, trialItem);
                    return;
                }
            }
        }

        public void cancel() {
            this.cancelled = true;
            try {
                interrupt();
            } catch (Exception e) {}
        }
    }

    /**
     * Called from the load threads and read on the UI thread in onClick.
     */
    protected void setTargetType(TargetType type) {
        targetType = type;
    }

    protected enum TargetType {
        TARGET_ALBUM_ID, TARGET_TRACK_ID, TARGET_MUSIC_ID,
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // parental_type from the arguments. Only 0 reads the list and starts loading. Any other
        // value leaves the adapter empty and starts no request.
        int pt = 0;

        final Bundle data = getArguments();
        ArrayList<TrialParcelable> list = null;
        String albumId = null;
        String initialTrackId = null;
        String listTitle = null;
        if (data != null) {
            listTitle = data.getString("key_extras_trial_listtitle");
            pt = data.getInt("parental_type", 0);
            if (pt == 0) {
                list = data.getParcelableArrayList("key_extras_trial_datalist");
                albumId = data.getString("key_extras_trial_albumid");
                initialTrackId = data.getString("key_extras_trial_trackid");
                playPosition = data.getInt("key_extras_trial_position", 0);
                albumType = data.getInt("key_extras_trial_album");
            }
        }


        // The adapter is always created, even when a subclass set no listView, because the load
        // callbacks look items up through it.
        adapter = new TrialListAdapter(getActivity(), R.layout.adapter_trial_player_item);
        if (listView != null) {
            listView.setAdapter(adapter);
            listView.setDivider(null);
        }

        // listTitleText is used without a null check here, so a subclass must assign it before
        // calling super.onViewCreated.
        if (pt == 0) {
            if (!TextUtils.isEmpty(listTitle)) {
                listTitleText.setText(listTitle);
            } else {
                listTitleText.setText("");
            }

            // A non-empty album id takes precedence and hands off to startPlaybackById, which does
            // nothing in this class, and the list argument is then ignored.
            if (!TextUtils.isEmpty(albumId)) {
                startPlaybackById(albumId, initialTrackId);
            } else if (list != null && !list.isEmpty()) {
                // The whole list is added in order so that adapter.getPosition(item) later returns
                // the same index the item had in the arguments.
                for (TrialParcelable item : list) {
                    adapter.add(item);
                }

                // For example, with three items and position 2 the third item is loaded. A track
                // id is preferred, a music id is used otherwise, and an item with neither closes
                // the dialog with a toast.
                TrialParcelable item = list.get(playPosition);
                final String trackId = item.getTrackId();
                final String musicId = item.getMusicId();
                if (!TextUtils.isEmpty(trackId)) {
                    trackLoadThread = new TrackLoadThread(trackId, item);
                    trackLoadThread.start();
                } else if (!TextUtils.isEmpty(musicId)) {
                    musicLoadThread = new MusicLoadThread(musicId, item);
                    musicLoadThread.start();
                } else {
                    showToast(baseActivity.getString(R.string.trial_player_notfound_file));
                    dismissAllowingStateLoss();
                    return;
                }
            } else {
                showToast(baseActivity.getString(R.string.trial_player_notfound_file));
                dismissAllowingStateLoss();
                return;
            }
        }
    }
    
    /**
     * Hook for album-based start; it is empty here and only reached when the arguments carry an
     * album id.
     */
    protected void startPlaybackById(final String albumId, final String initialTrackId) {
    }

    /**
     * Returns true only when the loading view actually flips between GONE and VISIBLE. A view that
     * starts out INVISIBLE never counts as a change. Callers use true to decide whether to scroll
     * the list after hiding the view.
     */
    protected boolean setLoadingVisible(boolean visible) {
        boolean changed = false;
        if (loadingView != null) {
            if (visible) {
                if (loadingView.getVisibility() == View.GONE) {
                    changed = true;
                }
                loadingView.setVisibility(View.VISIBLE);
            } else {
                if (loadingView.getVisibility() == View.VISIBLE) {
                    changed = true;
                }
                loadingView.setVisibility(View.GONE);
            }
        }
        return changed;
    }

    /**
     * idx is the position after the current row. For example, with 5 rows and current row 4, idx
     * is 5 and the button is disabled. listView is read without a check, so it must be set
     * whenever nextButton is.
     */
    protected void updateNextButton(int idx) {
        if (nextButton == null) {
            return;
        }
        if (idx >= listView.getCount()) {
            nextButton.setEnabled(false);
        } else {
            nextButton.setEnabled(true);
        }
    }

    /**
     * Highlights and checks the row only when the list has rows and position is below the row
     * count. The next button is updated in every case.
     */
    protected void selectItem(TrialParcelable trialItem, final int position) {
        if (adapter != null && listView != null && listView.getCount() > 0 && position < listView.getCount()) {
            adapter.setHighlightPosition(position);
            listView.setItemChecked(position, true);
        }
        updateNextButton(position + 1);
    }

    /**
     * Can be called from a worker thread or the UI thread, and always defers its work to the UI
     * thread by 100 ms. A non-null result first goes to showLoadResult with skipError true, so
     * only the update-dialog codes act there. For -9 and -10 it stops early because that path
     * dismisses the dialog. Otherwise it highlights the item, shows the play button, hides the
     * loading view and shows a not-found toast.
     */
    protected void onTrackLoadFailed(final ApiResult result, final TrialParcelable trialItem) {
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Both fields are nulled in onDestroy, so this catches a runnable that still runs
                // after the fragment is gone.
                if (adapter == null || baseActivity == null) {
                    return;
                }
                if (result != null) {
                    showLoadResult(result, true);
                    if (result instanceof ApiError) {
                        final ApiError apiError = (ApiError) result;
                        final int code = apiError.getStatusCode();
                        if ((-9 == code)
                                || (-10 == code)) {
                            return;
                        }
                    }
                }

                final int position = adapter.getPosition(trialItem);
                selectItem(trialItem, position);

                setPlayState(1);

                // The scroll is posted to the list so it runs after the layout change caused by
                // hiding the loading view, and only when that view really changed.
                if (setLoadingVisible(false) && listView != null) {
                    listView.post(new Runnable() {

                        @Override
                        public void run() {
                            if (listView != null) {
                                listView.setSelection(position);
                            }
                        }
                    });
                }
                showToast(baseActivity.getString((R.string.trial_player_notfound_file)));
            }
        }, 100);
    }

    /**
     * Posts to the UI thread. A FailureResponse shows a server error with its code and message. An
     * ApiError with -9 or -10 dismisses the dialog and shows the update dialog even when skipError
     * is true. Any other ApiError shows a connection error with its numeric code, and other
     * results show a generic connection error.
     */
    private void showLoadResult(final ApiResult result, final boolean skipError) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                setLoadingVisible(false);
                if (result instanceof FailureResponse) {
                    if (!skipError) {
                        final FailureResponse response = (FailureResponse) result;
                        showError(response.getCode(), response.getMessage(), true);
                    }
                } else if (result instanceof ApiError) {
                    final ApiError apiError = (ApiError) result;
                    final int code = apiError.getStatusCode();
                    if ((-9 == code)
                            || (-10 == code)) {
                        // The activity is taken into a local before dismissing so the update
                        // dialog does not rely on the field that onDestroy clears.
                        final BaseActivity activity = baseActivity;
                        dismissAllowingStateLoss();
                        ErrorResponseHandler.showUpdateDialog(activity, code, apiError.getUrl());
                        return;
                    } else if (!skipError) {
                        showError(String.valueOf(code),
                                apiError.getMessage(), false);
                    }
                } else if (!skipError) {
                    showError(null, null, false);
                }
            }
        });
    }

    /**
     * Runs on the load thread. It scans trials in list order, skips any without links and takes
     * the trialDownload link of the first trial whose type and quality match. Audio (media type 0)
     * accepts type SINGLE or HIRES_SINGLE with quality 128, 320 or HIRES, and anything else
     * accepts type VIDEO with quality 64 or 128. Each match breaks the loop, so order decides:
     * trials [SINGLE/320, SINGLE/128] yield the 320 link.
     */
    protected void onTrackLoaded(final Track2 track, final TrialParcelable trialItem) {
        String trialUrl = null;
        String albumTitle = null;
        String albumId = null;

        if (track != null && track.trials != null && !track.trials.isEmpty()) {
            if (track.album != null) {
                if (track.album.title != null) {
                    // The album title is taken from its "ja" entry, and the album id is kept only
                    // when it is non-empty.
                    albumTitle = track.album.title.get("ja");
                }
                if (!TextUtils.isEmpty(track.album.id)) {
                    albumId = track.album.id;
                }
            }

            for (Trial trial : track.trials) {
                if (trial.link == null || trial.link.isEmpty()) {
                    continue;
                }
                if (getMediaType() == 0) {
                    if ((TextUtils.equals("SINGLE", trial.type)) || TextUtils.equals("HIRES_SINGLE", trial.type)) {
                        if (TextUtils.equals("128", trial.quality)) {
                            trialUrl = trial.link.get("trialDownload");
                            break;
                        } else if (TextUtils.equals("320", trial.quality) && TextUtils.isEmpty(trialUrl)) {
                            trialUrl = trial.link.get("trialDownload");
                            break;
                        } else if (TextUtils.equals("HIRES", trial.quality) && TextUtils.isEmpty(trialUrl)) {
                            trialUrl = trial.link.get("trialDownload");
                            break;
                        }
                    }
                } else {
                    if (TextUtils.equals("VIDEO", trial.type)) {
                        if (TextUtils.equals("64", trial.quality)) {
                            trialUrl = trial.link.get("trialDownload");
                            break;
                        } else if (TextUtils.equals("128", trial.quality) && TextUtils.isEmpty(trialUrl)) {
                            trialUrl = trial.link.get("trialDownload");
                            break;
                        }
                    }
                }
            }

            // The adapter item is updated on this worker thread, but notifyDataSetChanged and all
            // view changes are posted to the UI thread. An empty or missing trialDownload link
            // counts as a failure.
            if (!TextUtils.isEmpty(trialUrl) && adapter != null) {
                final int position = adapter.getPosition(trialItem);
                adapter.getItem(position).setTrialUrl(trialUrl);
                adapter.getItem(position).setAlbumId(albumId);
                adapter.getItem(position).setAlbum(albumTitle);
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (listView == null || adapter == null) {
                            return;
                        }
                        TrialParcelable item = adapter.getItem(position);
                        adapter.notifyDataSetChanged();
                        selectItem(item, position);
                        // State 2 shows the loading spinner and hides play and pause until a later
                        // setPlayState call changes it.
                        setPlayState(2);
                        if (setLoadingVisible(false)) {
                            listView.post(new Runnable() {

                                @Override
                                public void run() {
                                    if (listView != null) {
                                        listView.setSelection(position);
                                    }
                                }
                            });
                        }
                        onTrialUrlsReady(new String[] {
                            item.getTrialUrl()
                        });
                    }
                });
            } else {
                // A null result makes onTrackLoadFailed skip the error display and go straight to
                // selecting the row and the not-found toast.
                onTrackLoadFailed(null, trialItem);
            }
        } else {
            onTrackLoadFailed(null, trialItem);
        }
    }

    /**
     * Passing null removes every pending runnable on the handler. Nulling adapter, baseActivity
     * and listView makes callbacks from a still-running thread return at their null checks. The
     * threads are cancelled so they stop at their next check.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        PlayerLauncher.release();
        if (adapter != null) {
            adapter.clear();
        }
        adapter = null;

        if (musicLoadThread != null) {
            musicLoadThread.cancel();
        }

        if (trackLoadThread != null) {
            trackLoadThread.cancel();
        }
        trackLoadThread = null;
        musicLoadThread = null;
        baseActivity = null;
        listView = null;
        jacketImage = null;
    }

    /**
     * The player is released on dismiss as well as in onDestroy, so release happens as soon as the
     * dialog closes.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        PlayerLauncher.release();
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                dismissAllowingStateLoss();
                break;
            case R.id.error_button: {
                // NOTE FAQクリックを押した場合
                int errorCode = ((Integer) v.getTag()).intValue();
                if (errorCode == -1) {
                    FragmentActivity fa = getActivity();
                    if (fa instanceof BaseActivity) {
                        ((BaseActivity) fa).openHelpUrl(false);
                    }
                } else if (errorCode == -2) {
                    // NOTE データ再読み込み
                    setLoadingVisible(true);
                    // A finished Thread cannot be started again, so a new thread is built from the
                    // previous one's id and item. If no previous thread exists, the loading view
                    // is hidden again and nothing is retried.
                    if (getTargetType() == TargetType.TARGET_TRACK_ID) {
                        if (trackLoadThread == null) {
                            setLoadingVisible(false);
                            break;
                        }
                        String trackId = trackLoadThread.trackId;
                        TrialParcelable trialItem = trackLoadThread.trialItem;
                        trackLoadThread = new TrackLoadThread(trackId, trialItem);
                        trackLoadThread.start();
                    } else {
                        if (musicLoadThread == null) {
                            setLoadingVisible(false);
                            break;
                        }
                        String musicId = musicLoadThread.musicId;
                        TrialParcelable trialItem = musicLoadThread.trialItem;
                        musicLoadThread = new MusicLoadThread(musicId, trialItem);
                        musicLoadThread.start();
                    }
                } else if (errorCode == -3) {
                    // NOTE 閉じる
                    dismissAllowingStateLoss();
                } else {
                    dismissAllowingStateLoss();
                }
                break;
            }
            case R.id.lnl_trial_title:
            	// The tag string is passed unchanged under the extra key shown. Dismissal comes
            	// first, and the activity is started only while baseActivity is still set, since
            	// onDestroy clears it.
            	if (v.getTag() instanceof String) {
            		if (albumType == 23) {
            			dismissAllowingStateLoss();
            		} else {
            			dismissAllowingStateLoss();
            			String artistId = (String) v.getTag();
            			Intent artistIntent = new Intent(getActivity(), StoreTrackArtistActivity.class);
            			artistIntent.putExtra("key_value_album_id", artistId);
            			if (baseActivity != null) {
            				baseActivity.startActivity(artistIntent);
            			}
            		}
            	}
                break;
        }

    }

    /**
     * Records the state and then sets the visibility of the spinner and the play and pause
     * buttons. Values other than 0, 1 and 2 are only recorded.
     */
    protected void setPlayState(int state) {
        setStage(state);
        switch (state) {
            case 0:
                if (loadingProgress != null) {
                	loadingProgress.setVisibility(View.INVISIBLE);
                }
                if (playButton != null) {
                    playButton.setVisibility(View.INVISIBLE);
                }
                if (pauseButton != null) {
                    pauseButton.setVisibility(View.VISIBLE);
                }
                break;
            case 1:
                if (loadingProgress != null) {
                	loadingProgress.setVisibility(View.INVISIBLE);
                }
                if (playButton != null) {
                    playButton.setVisibility(View.VISIBLE);
                }
                if (pauseButton != null) {
                    pauseButton.setVisibility(View.INVISIBLE);
                }
                break;
            case 2:
                // Loading
                if (loadingProgress != null) {
                	loadingProgress.setVisibility(View.VISIBLE);
                }
                if (playButton != null) {
                    playButton.setVisibility(View.INVISIBLE);
                }
                if (pauseButton != null) {
                    pauseButton.setVisibility(View.INVISIBLE);
                }
                break;
            default:
                break;
        }
    }

    private void setStage(int state) {
        this.stage = state;
    }

    /**
     * Returns the last state given to setPlayState, or 1 if it has not been called yet.
     */
    protected int getStage() {
        return this.stage;
    }


}
