/*
 * Loads an album's tracks from the app-front API, keeps the ones with a usable trial URL and plays
 * them in a dialog through TrialMediaService. A TrackLoader thread fetches the album details and
 * pages of tracks. buildTrialList filters them, and addTrialsAndPlay posts the list to the adapter
 * and hands the service a URL playlist with the chosen start index. Playback commands reach the
 * bound service through the mediaService binder on short-lived threads. The service reports back
 * through mediaCallback, whose events are posted to handler to update the play state, seek bar and
 * time label. Commands sent before the bind made in onCreate completes are dropped, and selection,
 * the next button and the album link all share playPosition and the target type set by the loader.
 */
package jp.alvono.android.store.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.WazaBe.HoloEverywhere.ProgressBar;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.StoreTrackArtistActivity;
import jp.alvono.android.store.conn.result.ApiError;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.AlbumDetailRequest;
import jp.alvono.android.store.conn.appfront.v2.request.AlbumTracksRequest;
import jp.alvono.android.store.conn.appfront.v2.response.AlbumDetailResponse;
import jp.alvono.android.store.conn.appfront.v2.response.TrackListResponse2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Album2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Track2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Trial;
import jp.alvono.android.store.conn.appfront.v2.response.FailureResponse;
import jp.alvono.android.store.util.ErrorResponseHandler;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.util.Thumbnail;
import jp.alvono.android.store.media.TrialParcelable;
import jp.alvono.android.store.mediaservice.MediaServiceAction;
import jp.alvono.android.store.mediaservice.MediaServiceCallback;
import jp.alvono.android.store.mediaservice.MediaServiceEvent;
import jp.alvono.android.store.mediaservice.TrialMediaService;

public class TrialPlayerFragment extends TrialBaseFragment implements
        DialogInterface.OnKeyListener, View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Used as the log tag for every Logger call in this class.
     */
    public static final String TAG = TrialPlayerFragment.class.getSimpleName();

    /**
     * Pattern for the remaining-time label: unpadded minutes and two-digit seconds, so 33000 ms
     * shows as 0:33 and 95000 ms as 1:35.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("m:ss");

    /**
     * Binder for TrialMediaService, set in onServiceConnected and cleared in
     * onServiceDisconnected; it stays null until the bind started in onCreate completes, so every
     * command method checks it before use.
     */
    private jp.alvono.android.store.mediaservice.IMediaService mediaService;

    /**
     * Created in onAttach at the grid thumbnail size and used by selectItem to load jacket images;
     * cleared in onDestroy.
     */
    private Thumbnail imageLoader;

    /**
     * Current album loader, kept so onDestroy can cancel it and the error button can restart a
     * load with the same album and track ids.
     */
    private TrackLoader trackLoader;

    private TextView albumTitleView;
    private LinearLayout infoLayout;
    /**
     * Label showing the remaining playback time, written only through handler posts from
     * updateSeekBar.
     */
    private TextView timeView;

    /**
     * Guards onClick and onItemClick against a second click while one is being handled; each
     * handler clears it on entry and sets it again at the end.
     */
    private boolean clickEnabled = true;
    /**
     * Stays true unless showAlbumInfo finds the album has no price or an empty price text;
     * selectItem reads it to decide whether the title bar is clickable and underlined.
     */
    private boolean albumLinkEnabled = true;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // Read in pixels so the thumbnail loader requests images at the grid width.
        final int gridThumbnailSize = activity.getResources().getDimensionPixelSize(
                R.dimen.grid_thumbnail_width);
        imageLoader = new Thumbnail();
        imageLoader.setSize(gridThumbnailSize);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding here gives the connection time to complete before the first playback command;
        // baseActivity must already be set, because bindMediaService reads its application
        // context.
        bindMediaService();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // Window features must be requested before the dialog content is set, which happens after
        // this method returns the inflated view.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Key events on the dialog go to this fragment's DialogInterface.OnKeyListener
        // implementation.
        getDialog().setOnKeyListener(this);

        final View view = inflater.inflate(R.layout.fragment_trial_player, null);

        view.findViewById(R.id.btn_close).setOnClickListener(this);

        listTitleText = (TextView) view.findViewById(R.id.trial_title);
        titleLayout = (LinearLayout) view.findViewById(R.id.lnl_trial_title);
        titleLayout = (LinearLayout) view.findViewById(R.id.lnl_trial_title_hover);

        listView = (ListView) view.findViewById(R.id.trial_list);
        listView.setOnItemClickListener(this);

        trackNameText = (TextView) view.findViewById(R.id.trial_select_text_title);
        artistNameText = (TextView) view.findViewById(R.id.trial_select_text_artist);
        jacketImage = (ImageView) view.findViewById(R.id.trial_select_img_jacket);
        albumTitleView = (TextView) view.findViewById(R.id.trial_select_text_album);
        albumTitleView.setOnClickListener(this);

        infoLayout = (LinearLayout) view.findViewById(R.id.layout_trial_player_info);

        playButton = (ImageView) view.findViewById(R.id.trial_select_btn_play);
        playButton.setOnClickListener(this);

        pauseButton = (ImageView) view.findViewById(R.id.trial_select_btn_pause);
        pauseButton.setOnClickListener(this);

        nextButton = (ImageView) view.findViewById(R.id.trial_select_btn_next);
        nextButton.setOnClickListener(this);

        loadingProgress = (ProgressBar) view.findViewById(R.id.trial_select_progress);
        playbackProgress = (android.widget.ProgressBar) view.findViewById(R.id.trial_select_seek_time);

        timeView = (TextView) view.findViewById(R.id.trial_select_text_time);

        // Starts the seek bar at zero with a zero maximum, so the time label shows 0:00 before any
        // track is prepared.
        updateSeekBar(0, 0, true);

        // This finds the same view as infoLayout; onClick has no case for its id, so its clicks
        // fall to the default branch and on to the base class.
        final LinearLayout layoutTrialPlayerInfo = (LinearLayout) view
                .findViewById(R.id.layout_trial_player_info);
        layoutTrialPlayerInfo.setOnClickListener(this);
        errorLayout = (LinearLayout) view.findViewById(R.id.error_frame);

        // The error button carries an Integer tag that onClick reads to choose between retrying
        // the load and the base class handling.
        final View button = view.findViewById(R.id.error_button);
        button.setOnClickListener(this);

        loadingView = view.findViewById(R.id.progress);
        // The loading view stays visible until addTrialsAndPlay or an error path hides it through
        // setLoadingVisible(false).
        loadingView.setVisibility(View.VISIBLE);
        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void startPlaybackById(final String albumId, final String trackId) {
        // Loading runs on its own thread because TrackLoader makes blocking API requests and
        // sleeps between pages.
        trackLoader = new TrackLoader(albumId, trackId);
        trackLoader.start();
    }

    @Override
    protected void onTrialUrlsReady(final String[] trialUrlArray) {
        // Sends the whole playlist to TrialMediaService as a started-service command. The index
        // extra is playPosition, so playback begins at the selected track, and the array order
        // must match the adapter order for positions to line up.
        final Intent intent = new Intent(baseActivity, TrialMediaService.class);
        intent.setAction("jp.alvono.android.store.mediaservice.trial.TRIAL_PLAY_PLAYLIST");
        intent.putExtra("index", playPosition);
        intent.putExtra("track_url_list", trialUrlArray);
        if (baseActivity != null) {
            baseActivity.startService(intent);
        }
    }

    /**
     * Flattens the paged track lists into TrialParcelable items, keeping only tracks with a
     * non-empty trial URL, and records in playPosition where selectedId landed. The index counts
     * kept tracks only: with tracks A (no trial), B and C, and selectedId equal to C's id, B gets
     * 0 and C gets 1, so playPosition becomes 1.
     */
    private void buildTrialList(final List<List<Track2>> trackListList, final String selectedId) {
        final List<TrialParcelable> trialList = new ArrayList<>();
        final ArrayList<String> qualityList = new ArrayList<>();
        // The order sets the preference: the outer loop tries 128 first, then 320, then HIRES, so
        // a track offering both 128 and 320 trials gets the 128 URL.
        qualityList.add("128");
        qualityList.add("320");
        qualityList.add("HIRES");

        for (List<Track2> trackList : trackListList) {
            // Reset for each inner list; TrackLoader merges every page into the first list, so in
            // practice this counts across the whole album.
            int track_pos = 0;
            for (Track2 track : trackList) {
                // Null entries and tracks without an id are skipped entirely and do not advance
                // track_pos.
                if (track != null && !TextUtils.isEmpty(track.id)) {
                    final TrialParcelable trialParcelable = new TrialParcelable();
                    String artist_name = track.artistName;
                    // Falls back to the flat artistName; when the artist name map is non-empty its
                    // Japanese entry wins, even if that entry is missing and yields null.
                    if (track.artist != null && track.artist.name != null && !track.artist.name.isEmpty()) {
                        artist_name = track.artist.name.get("ja");
                    }
                    trialParcelable.setArtist(artist_name);

                    if (track.link != null) {
                        trialParcelable.setPhotoLink(track.link.get("photo"));
                    }
                    if (track.music != null) {
                        // Only the first comment is used as the tie-up text.
                        if (track.music.comment != null && track.music.comment.size() > 0) {
                            trialParcelable.setTieup(track.music.comment.get(0));
                        }
                        trialParcelable.setMusicId(track.music.id);
                    }
                    if (track.title != null) {
                        trialParcelable.setTitle(track.title.get("ja"));
                    }
                    trialParcelable.setTrackId(track.id);

                    if (track.album != null) {
                        if (track.album.title != null && !track.album.title.isEmpty())
                            trialParcelable.setAlbum(track.album.title.get("ja"));
                        trialParcelable.setAlbumId(track.album.id);
                    }
                    // A track is enabled, and so can open its detail page from onItemClick, only
                    // when the price map has a non-empty include entry; a missing map or key
                    // disables it.
                    if (track.price != null && !track.price.isEmpty() && track.price.containsKey("include")) {
                        trialParcelable.setEnabled(!TextUtils.isEmpty(track.price.get("include")));
                    } else {
                        trialParcelable.setEnabled(false);
                    }

                    // Set when a URL is found, so both loops stop at the first match in preference
                    // order.
                    boolean isSearched = false;

                    if (track.trials != null && track.trials.size() > 0) {
                        for (String qualityStr : qualityList) {
                            for (Trial trial : track.trials) {
                                // Trials without link data are ignored, as are types other than
                                // SINGLE and HIRES_SINGLE.
                                if (trial.link != null && !trial.link.isEmpty()) {
                                    if (!(TextUtils.equals("SINGLE", trial.type) || TextUtils.equals("HIRES_SINGLE", trial.type))) {
                                        continue;
                                    }

                                    switch (qualityStr) {
                                        case "128":
                                            if (TextUtils.equals("128", trial.quality)) {
                                                String url = trial.link.get("trialDownload");
                                                if (!TextUtils.isEmpty(url)) {
                                                    trialParcelable.setTrialUrl(url);
                                                    isSearched = true;
                                                }
                                            }
                                            break;
                                        case "320":
                                            if (TextUtils.equals("320", trial.quality)) {
                                                String url = trial.link.get("trialDownload");
                                                if (!TextUtils.isEmpty(url)) {
                                                    trialParcelable.setTrialUrl(url);
                                                    isSearched = true;
                                                }
                                            }
                                            break;
                                        case "HIRES":
                                            if (TextUtils.equals("HIRES", trial.quality)) {
                                                String url = trial.link.get("trialDownload");
                                                if (!TextUtils.isEmpty(url)) {
                                                    trialParcelable.setTrialUrl(url);
                                                    isSearched = true;
                                                }
                                            }
                                            break;
                                    }

                                }
                                // Stops scanning the remaining trials once the current quality has
                                // matched.
                                if (isSearched) {
                                    break;
                                }
                            }
                            if (isSearched) {
                                break;
                            }
                        }
                    }

                    // Tracks whose trials gave no URL are dropped here, so they never reach the
                    // adapter or the service playlist.
                    if (!TextUtils.isEmpty(trialParcelable.getTrialUrl())) {
                        // An empty selectedId leaves playPosition untouched, so playback starts
                        // from whatever value it already held.
                        if (!TextUtils.isEmpty(selectedId) && TextUtils.equals(selectedId, track.id)) {
                            playPosition = track_pos;
                        }
                        trialList.add(trialParcelable);
                        track_pos++;
                    }
                }
            }
        }

        // With at least one playable track the list is shown and played; otherwise the error frame
        // reports that no trial exists.
        if (trialList.size() > 0) {
            addTrialsAndPlay(trialList);
        } else {
            // Posted because this runs on the TrackLoader thread, and the views are changed on the
            // handler's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setLoadingVisible(false);
                    if (errorLayout != null) {
                        errorLayout.setVisibility(View.VISIBLE);
                        final TextView messageMainView = (TextView) errorLayout
                                .findViewById(R.id.error_text_message_main);
                        final TextView messageSubView = (TextView) errorLayout
                                .findViewById(R.id.error_text_message_sub);
                        final TextView codeView = (TextView) errorLayout
                                .findViewById(R.id.error_text_message_code);
                        final Button button = (Button) errorLayout
                                .findViewById(R.id.error_button);

                        // エラーメッセージの表示
                        if (messageMainView != null) {
                            messageMainView.setText(R.string.trial_player_not_exist);
                        }

                        if (messageSubView != null) {
                            messageSubView.setVisibility(View.GONE);
                        }

                        if (codeView != null) {
                            codeView.setVisibility(View.GONE);
                        }

                        if (button != null) {
                            // Tag -3 is not the retry value -2, so a click on this button is
                            // passed to the base class onClick instead of reloading.
                            button.setTag(-3);
                            button.setText(R.string.close);
                        }
                    }
                }
            });
        }
    }

    /**
     * Runs on the handler's thread: appends the trials to the adapter, selects the item at
     * playPosition and sends the full URL list to the service. Nothing happens if the adapter is
     * null, and playPosition must be a valid index into trialList, which buildTrialList ensures by
     * setting it only from kept tracks.
     */
    private void addTrialsAndPlay(final List<TrialParcelable> trialList) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    if (trialList != null && !trialList.isEmpty()) {
                        for (TrialParcelable trial : trialList) {
                            adapter.add(trial);
                        }
                    }

                    errorLayout.setVisibility(View.GONE);
                    // The flag returned by setLoadingVisible decides below whether the list
                    // scrolls to the playing item.
                    final boolean isFirstTrial = setLoadingVisible(false);
                    // The next button is updated for the item after the current one, for example
                    // position 3 when index 2 is playing.
                    updateNextButton(playPosition + 1);
                    // State 2 is the value this class sets while a track is being started; the
                    // service's PLAYED event later switches it to 0.
                    setPlayState(2);
                    TrialParcelable trialParcelable = trialList.get(playPosition);
                    selectItem(trialParcelable, playPosition);
                    adapter.notifyDataSetChanged();
                    List<String> trialUrlList = new ArrayList<>();
                    for (final TrialParcelable trialParcelables : trialList) {
                        trialUrlList.add(trialParcelables.getTrialUrl());
                    }
                    // The URL array keeps the adapter order, so the index extra sent with it
                    // points at the track that was just selected.
                    final String[] trialUrlArray = trialUrlList.toArray(new String[trialUrlList
                            .size()]);
                    onTrialUrlsReady(trialUrlArray);

                    // Scrolling is posted to the list view so it runs after the adapter change has
                    // been laid out.
                    if (isFirstTrial && TrialPlayerFragment.this.listView != null) {
                        TrialPlayerFragment.this.listView.post(new Runnable() {
                            @Override
                            public void run() {
                                if (TrialPlayerFragment.this.listView != null) {
                                    TrialPlayerFragment.this.listView.setSelection(playPosition);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Posted from TrackLoader to the handler's thread. Shows the Japanese album title in the list
     * header, decides from the price whether album links stay enabled, and shows the underlined
     * album link or hides it.
     */
    private void showAlbumInfo(final Album2 album) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Skips the update once the fragment is detached or has no activity, since the
                // result can arrive after the dialog has closed.
                if (!isDetached() && baseActivity != null) {
                    if (album != null) {
                        String albumName = null;
                        if (album.title != null) {
                            albumName = album.title.get("ja");
                            listTitleText.setText(albumName);
                        }

                        // A null price, or one whose text is empty, turns album links off; nothing
                        // here sets albumLinkEnabled back to true.
                        if (album.price == null) {
                            albumLinkEnabled = false;
                        } else {
                            String album_price_label = album.price.toString();
                            if (TextUtils.isEmpty(album_price_label)) {
                                albumLinkEnabled = false;
                            }
                        }

                        // Without a Japanese title there is nothing to show as a link, so the
                        // album view is hidden.
                        if (!TextUtils.isEmpty(albumName)) {
                            showAlbumTitle(albumName, album.id);
                        } else {
                            if (albumTitleView != null) {
                                albumTitleView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Underlines the whole title and stores the album id as the tag of both the album text and the
     * info layout; onClick reads the album text's tag to open the album page.
     */
    private void showAlbumTitle(final String title, final String id) {
        if (albumTitleView != null) {
            final Spannable textData = Spannable.Factory.getInstance().newSpannable(title);
            final UnderlineSpan underlineSpan = new UnderlineSpan();
            // The span runs from 0 to title.length(), so title must not be null; the only caller
            // passes it after a TextUtils.isEmpty check.
            textData.setSpan(underlineSpan, 0, title.length(), textData.getSpanFlags(underlineSpan));
            albumTitleView.setText(textData, TextView.BufferType.SPANNABLE);
            albumTitleView.setVisibility(View.VISIBLE);
            albumTitleView.setTag(id);
            infoLayout.setTag(id);
        }
    }

    /**
     * Stops the service first so the previous track does not keep playing while the base class
     * handles the failure.
     */
    @Override
    protected void onTrackLoadFailed(final ApiResult result, final TrialParcelable trialParcelable) {
        // プレーヤーを停止する
        stopPlayback();
        super.onTrackLoadFailed(result, trialParcelable);
    }

    /**
     * Shows the outcome of a failed request on the handler's thread. A FailureResponse shows its
     * code and message. An ApiError with status -9 or -10 closes the dialog and shows the update
     * dialog, and any other ApiError shows its status code. Anything else, including null, shows a
     * generic error. With isArtistPlusTrack true only the update dialog case still acts, and every
     * caller here passes false.
     */
    private void showLoadResult(final ApiResult result, final boolean isArtistPlusTrack) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                setLoadingVisible(false);
                if (result instanceof FailureResponse) {
                    if (!isArtistPlusTrack) {
                        final FailureResponse failureResult = (FailureResponse) result;
                        showError(failureResult.getCode(), failureResult.getMessage(), true);
                    }
                } else if (result instanceof ApiError) {
                    final ApiError errorResult = (ApiError) result;
                    final int statusCode = errorResult.getStatusCode();
                    if (-9 == statusCode || -10 == statusCode) {
                        // The activity reference is taken before the dialog is dismissed and then
                        // passed to the update dialog, so that dialog has an activity even though
                        // this one is closing.
                        final BaseActivity activity = TrialPlayerFragment.this.baseActivity;
                        dismissAllowingStateLoss();
                        ErrorResponseHandler.showUpdateDialog(activity, statusCode,
                                errorResult.getUrl());
                    } else if (!isArtistPlusTrack) {
                        showError(String.valueOf(statusCode), errorResult.getMessage(), false);
                    }
                } else if (!isArtistPlusTrack) {
                    showError(null, null, false);
                }
            }
        });
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sends a pause, not a stop, when the dialog leaves the foreground.
        pausePlayback();
    }

    @Override
    public void onDestroy() {
        // Pause, unbind and stop are issued together so no trial keeps playing after the dialog is
        // destroyed.
        pausePlayback();
        unbindMediaService();
        if (baseActivity != null) {
            baseActivity.stopService(new Intent(baseActivity, TrialMediaService.class));
        }

        imageLoader = null;
        // Cancelling sets the loader's flag and interrupts it, so a loader sleeping between pages
        // returns without building the list.
        if (trackLoader != null) {
            trackLoader.cancel();
        }
        trackLoader = null;
        // The views are dropped so that later posts from the loader or the service callbacks find
        // null and skip their updates.
        albumTitleView = null;
        timeView = null;
        super.onDestroy();
    }

    /**
     * Handles taps in the trial list. A tap on the jacket area plays that row. For an album target
     * it asks the service to jump to that index in the playlist already sent. Otherwise it sends
     * the row's URL as a one-item playlist, or loads the track first if it has no URL. A tap
     * anywhere else opens the track's detail page when the row is enabled.
     */
    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int position,
            final long id) {
        if (clickEnabled) {
            clickEnabled = false;
            final int playStageValue = getStage();
            // The id of the tapped row view decides the action, so the adapter's row layouts
            // determine which branch runs.
            switch (view.getId()) {
                case R.id.layout_cma_jacket_image:
                    if (getTargetType() == TargetType.TARGET_ALBUM_ID) {
                        // Skips the restart only when the tapped row is already current and the
                        // stage is 2; any other combination stops the service and jumps to the
                        // tapped index.
                        if (position != playPosition || playStageValue != 2) {
                            setPlayState(2);
                            stopPlayback();

                            // State 2 is applied again 100 ms later. A PAUSED or STOPPED event
                            // from the stop just sent sets state 1, and this delayed post restores
                            // 2 if that event has already been handled.
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    setPlayState(2);
                                }
                            }, 100);
                            selectItem((TrialParcelable) adapterView.getItemAtPosition(position),
                                    position);
                            updateNextButton(position + 1);
                            // PLAY_INDEX with the adapter position relies on the service playlist
                            // having the same order as the adapter, which addTrialsAndPlay
                            // provides.
                            setStage(position);
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        final TrialParcelable trialParcelable = (TrialParcelable) listView
                                .getItemAtPosition(position);
                        final String url = trialParcelable.getTrialUrl();
                        setPlayState(2);
                        // Captured before selectItem, which overwrites playPosition with the new
                        // position.
                        int oldPosition = playPosition;
                        selectItem(trialParcelable, position);
                        if (!TextUtils.isEmpty(url)) {
                            // Tapping the current row while the stage is 2 leaves playback
                            // running; break leaves the switch and clickEnabled is restored below.
                            if (position == oldPosition && playStageValue == 2) {
                                break;
                            }
                            stopPlayback();
                            onTrialUrlsReady(new String[]{
                                    url
                            });
                            adapter.notifyDataSetChanged();
                        } else {
                            setPlayState(2);
                            stopPlayback();
                            final String trackId = trialParcelable.getTrackId();
                            final String musicId = trialParcelable.getMusicId();
                            if (trackLoadThread != null) {
                                trackLoadThread.cancel();
                            }
                            if (musicLoadThread != null) {
                                musicLoadThread.cancel();
                            }
                            // A track id takes priority over a music id; with neither set, nothing
                            // is loaded and the row stays silent.
                            if (!TextUtils.isEmpty(trackId)) {
                                trackLoadThread = new TrackLoadThread(trackId, trialParcelable);
                                trackLoadThread.start();
                            } else if (!TextUtils.isEmpty(musicId)) {
                                musicLoadThread = new MusicLoadThread(musicId, trialParcelable);
                                musicLoadThread.start();
                            }
                        }

                        handler.postDelayed(new Runnable() {
                            public void run() {
                                setPlayState(2);
                            }
                        }, 100);
                    }
                    break;
                default:
                    // Opens the detail page with the track id when there is one, else with the
                    // music id, closing this dialog first; disabled rows do nothing.
                    final Intent intent = new Intent(getActivity(), StoreTrackArtistActivity.class);
                    final TrialParcelable trialParcelable = (TrialParcelable) adapterView
                            .getItemAtPosition(position);
                    if (trialParcelable.isEnabled()) {
                        final String trackId = trialParcelable.getTrackId();
                        final String musicId = trialParcelable.getMusicId();
                        if (!TextUtils.isEmpty(trackId)) {
                            intent.putExtra("key_value_track_id", trackId);
                        } else {
                            intent.putExtra("key_value_music_id", musicId);
                        }

                        dismissAllowingStateLoss();
                        if (baseActivity != null) {
                            baseActivity.startActivity(intent);
                        }
                    }
                    break;
            }
            // Restored after every branch so the next tap is accepted.
            clickEnabled = true;
        }
    }

    /**
     * Routes clicks on the dialog's buttons and links: retry on the error button, album link,
     * play, pause and next. Every other view, including the info layout and the title bar, goes to
     * the base class.
     */
    @Override
    public void onClick(final View view) {
        if (clickEnabled) {
            clickEnabled = false;
            switch (view.getId()) {
                case R.id.error_button:
                    // The button must carry an Integer tag before it can be clicked;
                    // buildTrialList sets -3, and the retry value checked here is -2.
                    final int tag = (Integer) view.getTag();
                    if (getTargetType() == TargetType.TARGET_ALBUM_ID
                            && tag == -2) {
                        setLoadingVisible(true);
                        // Without a previous loader there are no ids to retry with, so the spinner
                        // is hidden again.
                        if (trackLoader == null) {
                            setLoadingVisible(false);
                            return;
                        }
                        final String albumId = trackLoader.albumId;
                        final String trackId = trackLoader.trackId;
                        // The retry reuses the loader's albumId, which TrackLoader may already
                        // have replaced with the id returned in the album detail.
                        trackLoader = new TrackLoader(albumId, trackId);
                        trackLoader.start();
                    } else {
                        super.onClick(view);
                    }
                    break;
                case R.id.trial_select_text_album:
                    // The tag is the album id stored by showAlbumTitle; without it the tap does
                    // nothing.
                    if (view.getTag() instanceof String) {
                        dismissAllowingStateLoss();
                        final String albumId = (String) view.getTag();
                        final Intent intent = new Intent(getActivity(),
                                StoreTrackArtistActivity.class);
                        intent.putExtra("key_value_album_id", albumId);
                        if (baseActivity != null) {
                            baseActivity.startActivity(intent);
                        }
                    }
                    break;
                case R.id.trial_select_btn_play:
                    setPlayState(2);
                    if (getTargetType() == TargetType.TARGET_ALBUM_ID) {
                        // For an album the service already holds the playlist, so play becomes a
                        // jump to the current index.
                        setStage(playPosition);
                    } else {
                        final TrialParcelable trialParcelable = (TrialParcelable) listView
                                .getItemAtPosition(playPosition);
                        final String url = trialParcelable.getTrialUrl();
                        // A row with a URL resumes through the PLAY action; one without loads its
                        // track or music data first.
                        if (!TextUtils.isEmpty(url)) {
                            playTrial();
                        } else {
                            setPlayState(2);
                            final String trackId = trialParcelable.getTrackId();
                            final String musicId = trialParcelable.getMusicId();
                            if (trackLoadThread != null) {
                                trackLoadThread.cancel();
                            }
                            if (musicLoadThread != null) {
                                musicLoadThread.cancel();
                            }
                            if (!TextUtils.isEmpty(trackId)) {
                                trackLoadThread = new TrackLoadThread(trackId, trialParcelable);
                                trackLoadThread.start();
                            } else if (!TextUtils.isEmpty(musicId)) {
                                musicLoadThread = new MusicLoadThread(musicId, trialParcelable);
                                musicLoadThread.start();
                            }
                        }
                    }
                    break;
                case R.id.trial_select_btn_pause:
                    setPlayState(2);
                    // The play state is set to 2 here; if the service reports PAUSED, the callback
                    // then sets it to 1.
                    pausePlayback();
                    break;
                case R.id.trial_select_btn_next:
                    if (listView != null) {
                        // The next item is computed from the list's checked position, not from
                        // playPosition.
                        final int selectItemPosition = listView.getCheckedItemPosition();
                        if (getTargetType() == TargetType.TARGET_ALBUM_ID) {
                            stopPlayback();
                            // Example: with item 3 checked in a five-item list, pos is 4, the next
                            // button is updated for 5 and item 4 is selected; with item 4 checked,
                            // pos 5 is out of range and only the stop takes effect.
                            int pos = selectItemPosition + 1;
                            updateNextButton(pos + 1);
                            if (pos < listView.getCount()) {
                                selectItem((TrialParcelable) listView.getItemAtPosition(pos), pos);
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        setPlayState(2);
                                    }
                                }, 100);
                                // NEXT_PLAY lets the service advance within its own playlist,
                                // which has the same order as the adapter.
                                playNext();
                            }
                        } else {
                            // For other targets the next row is played on its own, by URL or after
                            // loading it, and nothing happens on the last row.
                            int pos = selectItemPosition + 1;
                            if (pos < listView.getCount()) {
                                stopPlayback();
                                final TrialParcelable trialParcelable = (TrialParcelable) listView
                                        .getItemAtPosition(pos);
                                final String url = trialParcelable.getTrialUrl();
                                selectItem(trialParcelable, pos);
                                setPlayState(2);
                                if (!TextUtils.isEmpty(url)) {
                                    handler.postDelayed(new Runnable() {
                                        public void run() {
                                            setPlayState(2);
                                        }
                                    }, 100);
                                    onTrialUrlsReady(new String[]{
                                            url
                                    });
                                } else {
                                    handler.postDelayed(new Runnable() {
                                        public void run() {
                                            setPlayState(2);
                                        }
                                    }, 100);
                                    final String trackId = trialParcelable.getTrackId();
                                    final String musicId = trialParcelable.getMusicId();
                                    if (trackLoadThread != null) {
                                        trackLoadThread.cancel();
                                    }
                                    if (musicLoadThread != null) {
                                        musicLoadThread.cancel();
                                    }
                                    if (!TextUtils.isEmpty(trackId)) {
                                        trackLoadThread = new TrackLoadThread(trackId, trialParcelable);
                                        trackLoadThread.start();
                                    } else if (!TextUtils.isEmpty(musicId)) {
                                        musicLoadThread = new MusicLoadThread(musicId, trialParcelable);
                                        musicLoadThread.start();
                                    }
                                }
                            }
                        }
                    }
                    break;
                default:
                    super.onClick(view);
                    break;
            }
            clickEnabled = true;
        }
    }

    /**
     * Binds with the application context so the binding is not tied to the activity instance.
     * BIND_AUTO_CREATE creates the service if needed. A SecurityException leaves mediaService
     * null, so later commands are skipped.
     */
    private void bindMediaService() {
        try {
            final Context context = baseActivity.getApplicationContext();
            context.bindService(new Intent(context, TrialMediaService.class),
                    serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (final SecurityException e) {
            /* ignore */
        }
    }

    /**
     * Unbinding a connection that was never bound throws IllegalArgumentException, which is
     * ignored, so calling this without a bind does not crash.
     */
    private void unbindMediaService() {
        final Context context = baseActivity.getApplicationContext();
        try {
            context.unbindService(serviceConnection);
        } catch (final IllegalArgumentException e) {
            /* don't care */
        }
    }

    /**
     * Registers mediaCallback so the service reports playback events; called once the binder
     * arrives in onServiceConnected.
     */
    private void registerCallback() {
        Logger.logDebug(TAG, "registerCallback");

        if (mediaService != null) {
            try {
                mediaService.registerCallback(mediaCallback);
            } catch (final RemoteException e) {
                Logger.logWarningException(TAG, e);
            }
        }
    }

    private void unregisterCallback() {
        Logger.logDebug(TAG, "unregisterCallback");

        if (mediaService != null) {
            try {
                mediaService.unregisterCallback(mediaCallback);
            } catch (RemoteException e) {
                Logger.logWarningException(TAG, e);
            }
        }
    }

    /**
     * Each command method sends one action over the binder on a new thread, keeping the remote
     * call off the calling thread; if the service is not connected yet, the action is dropped.
     */
    private void playTrial() {
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (mediaService != null) {
                    try {
                        MediaServiceAction action = new MediaServiceAction(MediaServiceAction.PLAY);
                        mediaService.sendAction(action);
                    } catch (RemoteException e) {
                        Logger.logWarningException(TAG, e);
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Asks the service to play its playlist entry at index, a position in the array last sent by
     * onTrialUrlsReady.
     */
    private void setStage(final int index) {
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (mediaService != null) {
                    try {
                        MediaServiceAction action = new MediaServiceAction(MediaServiceAction.PLAY_INDEX);
                        action.setIndex(index);
                        mediaService.sendAction(action);
                    } catch (RemoteException e) {
                        Logger.logErrorException(TAG, e);
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * A NullPointerException from the remote call is logged like a RemoteException, so the thread
     * ends without crashing.
     */
    private void pausePlayback() {
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (mediaService != null) {
                    try {
                        Logger.logDebug(TAG, "trial player pause() -->>");
                        MediaServiceAction action = new MediaServiceAction(MediaServiceAction.PAUSE);
                        mediaService.sendAction(action);
                    } catch (NullPointerException e) {
                        Logger.logErrorException(TAG, e);
                    } catch (RemoteException e) {
                        Logger.logErrorException(TAG, e);
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Lets the service move to the next entry of its own playlist.
     */
    private void playNext() {
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (mediaService != null) {
                    try {
                        MediaServiceAction action = new MediaServiceAction(MediaServiceAction.NEXT_PLAY);
                        mediaService.sendAction(action);
                    } catch (RemoteException e) {
                        Logger.logErrorException(TAG, e);
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Sent before switching tracks so the previous trial stops before a new playlist or index is
     * requested.
     */
    private void stopPlayback() {
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (mediaService != null) {
                    try {
                        Logger.logDebug(TAG, "trial player stop() -->>");
                        MediaServiceAction action = new MediaServiceAction(MediaServiceAction.STOP);
                        mediaService.sendAction(action);
                    } catch (NullPointerException e) {
                        Logger.logErrorException(TAG, e);
                    } catch (RemoteException e) {
                        Logger.logErrorException(TAG, e);
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Extends the base selection. It fills the track, artist and jacket views, hides the album
     * text, configures the title bar link and resets the seek bar. playPosition is updated last,
     * so the base call still sees the previous position.
     */
    @Override
    protected void selectItem(final TrialParcelable parcelable, final int position) {
        super.selectItem(parcelable, position);
        if (parcelable != null && baseActivity != null) {
            final Context context = baseActivity.getApplicationContext();
            if (artistNameText != null) {
                trackNameText.setText(MediaUtils.getTrackName(context, parcelable.getTitle()));
            }

            if (artistNameText != null) {
                artistNameText.setText(MediaUtils.getArtistName(context, parcelable.getArtist()));
            }

            if (jacketImage != null) {
                // A photo link is loaded through the thumbnail loader with the no-image bitmap as
                // placeholder; without a link the placeholder is set directly.
                final String photo = parcelable.getPhotoLink();
                if (!TextUtils.isEmpty(photo)) {
                    final Uri uri = Uri.parse(photo);
                    final Bitmap bitmap = BitmapFactory.decodeResource(
                            context.getResources(), R.drawable.noimage_music_l);
                    imageLoader.display(uri, jacketImage, bitmap);
                } else {
                    jacketImage.setImageResource(R.drawable.noimage_music_l);
                }

            }
            if (albumTitleView != null) {
                // Hidden on every selection; only showAlbumTitle makes it visible again.
                albumTitleView.setVisibility(View.GONE);
            }

            // The title bar becomes a link only when the item has an album name and id and
            // albumType is at least 20; otherwise its listener and tag are left as they were.
            if (!TextUtils.isEmpty(parcelable.getAlbum())
                    && !TextUtils.isEmpty(parcelable.getAlbumId()) && albumType >= 20) {
                // With links enabled the bar is clickable and its header text underlined; without
                // them, the listener and background are removed.
                if (albumLinkEnabled) {
                    titleLayout.setOnClickListener(this);
                    listTitleText.setPaintFlags(listTitleText.getPaintFlags()
                            | Paint.UNDERLINE_TEXT_FLAG);
                } else {
                    titleLayout.setOnClickListener(null);
                    titleLayout.setBackgroundResource(0);
                }
                // The album id is stored as the bar's tag for its click handling.
                titleLayout.setTag(parcelable.getAlbumId());
            }

            // Resets the seek bar and the time label to 0:00 for the newly selected track.
            updateSeekBar(0, 0, true);
            playPosition = position;
        }
    }

    /**
     * Sets the progress bar and the remaining-time label. flag decides whether maxValue replaces
     * the bar's maximum; seek-time events pass false and keep the maximum set when playback was
     * prepared. Both values are truncated to whole thousands, and their difference is shown as
     * minutes and seconds.
     */
    private void updateSeekBar(final int maxValue, final int progress, final boolean flag) {
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (!isDetached() && playbackProgress != null) {
                    if (flag) {
                        playbackProgress.setMax(maxValue);
                    }
                    playbackProgress.setProgress(progress);
                    CharSequence currentTimeText = null;
                    if (timeView != null) {
                        currentTimeText = timeView.getText();
                    }
                    // setScale(-3, ROUND_DOWN) drops the last three digits: a progress of 12800
                    // becomes 12000, and a max of 45300 becomes 45000.
                    final int bdProgress = new BigDecimal(String.valueOf(progress)).setScale(-3, BigDecimal.ROUND_DOWN)
                            .intValue();
                    final int bdMax = new BigDecimal(String.valueOf(maxValue)).setScale(-3, BigDecimal.ROUND_DOWN)
                            .intValue();
                    // Builds a time of day at midnight, so adding a millisecond count and
                    // formatting it as m:ss shows just that duration.
                    final Calendar cl = Calendar.getInstance();
                    cl.set(Calendar.HOUR_OF_DAY, 0);
                    cl.set(Calendar.MINUTE, 0);
                    cl.set(Calendar.SECOND, 0);
                    final Date currentTime = cl.getTime();
                    final Date totalTime = cl.getTime();
                    currentTime.setTime(currentTime.getTime() + bdProgress);
                    // Only the remaining time is formatted: 45000 minus 12000 gives 33000 ms,
                    // shown as 0:33, and a negative difference leaves the label at 0:00.
                    final int dsTime = bdMax - bdProgress;
                    if (dsTime >= 0)
                        totalTime.setTime(totalTime.getTime() + dsTime);
                    final String text = TIME_FORMAT.format(totalTime.getTime());
                    // The label is posted to the handler only when its text changes, so frequent
                    // seek events within the same second cause no update.
                    if (!TextUtils.equals(currentTimeText, text)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (timeView != null) {
                                    timeView.setText(text);
                                }
                            }
                        });
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Receives the binder for TrialMediaService and registers the event callback; when the
     * connection is lost it unregisters and clears mediaService, so commands stop being sent.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            Logger.logDebug(TAG, "onServiceConnected");
            mediaService = jp.alvono.android.store.mediaservice.IMediaService.Stub.asInterface(service);
            registerCallback();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            unregisterCallback();
            mediaService = null;
            Logger.logDebug(TAG, "onServiceDisconnected");
        }
    };

    /**
     * Service events arrive on a binder thread and are posted to handler before any view is
     * touched. PLAYED sets state 0, PAUSED and STOPPED set 1, PREPARED and seek events update the
     * seek bar, completion resets the bar and pauses, and errors show a toast.
     */
    private final MediaServiceCallback.Stub mediaCallback = new MediaServiceCallback.Stub() {
        @Override
        public void onEvent(final MediaServiceEvent event) throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    switch (event.getEvent()) {
                        case MediaServiceEvent.EVENT_PREPARED:
                            onPlaybackEvent(event);
                            break;
                        case MediaServiceEvent.EVENT_PLAYED:
                            if (!isDetached() && baseActivity != null) {
                                setPlayState(0);
                            }
                            break;
                        case MediaServiceEvent.EVENT_PAUSED:
                        case MediaServiceEvent.EVENT_STOPPED:
                            if (!isDetached() && baseActivity != null) {
                                setPlayState(1);
                            }
                            break;
                        case MediaServiceEvent.EVENT_CHANGED_SEEK_TIME:
                            // Seek updates keep the maximum already set and are ignored while not
                            // playing.
                            if (event.isPlaying()) {
                                updateSeekBar(event.getTotalTime(), event.getCurrentTime(), false);
                            }
                            break;
                        case MediaServiceEvent.EVENT_PLAY_COMPLETED:
                            // On completion the bar keeps the track length as its maximum and
                            // returns to zero, so the label shows the full length again.
                            updateSeekBar(event.getTotalTime(), 0, true);
                            setPlayState(1);
                            pausePlayback();
                            break;
                        case MediaServiceEvent.EVENT_ERROR:
                            if (!isDetached() && baseActivity != null) {
                                Logger.logError(TAG, "event error!!!");
                                setPlayState(1);
                                updateSeekBar(0, 0, false);
                                showToast(baseActivity
                                        .getString(R.string.trial_player_notfound_file));
                            }
                            break;
                    }
                }
            });
        }
    };

    @Override
    protected int getMediaType() {
        return 0;
    }

    /**
     * Called for PREPARED events: while playing, the bar gets the track length as its maximum and
     * zero progress.
     */
    protected void onPlaybackEvent(final MediaServiceEvent event) {
        if (event.isPlaying()) {
            updateSeekBar(event.getTotalTime(), 0, true);
        }
    }

    /**
     * Loads an album and all its tracks on a background thread, then hands them to buildTrialList
     * with the requested track id. Pages of 100 tracks are requested with a 100 ms pause between
     * them. The cancel flag or an interrupt stops the loop before the list is built.
     */
    private class TrackLoader extends Thread {
        private String albumId;
        private String trackId;
        /**
         * Set by cancel and checked at each stage, so a replaced or destroyed loader stops early.
         */
        private boolean cancelled = false;

        public TrackLoader(final String albumId, final String trackId) {
            this.albumId = albumId;
            this.trackId = trackId;
        }

        public void run() {
            if (cancelled) {
                return;
            }
            // Marks the fragment as showing an album, which selects the album branches in onClick
            // and onItemClick.
            setTargetType(TargetType.TARGET_ALBUM_ID);
            final Context context = baseActivity.getApplicationContext();
            ApiResult result = AppFrontApiHelper.request(context, new AlbumDetailRequest(context, albumId));
            if (result instanceof AlbumDetailResponse) {
                Album2 album = ((AlbumDetailResponse) result).getAlbum();
                if (album != null) {
                    showAlbumInfo(album);
                    final String trackCount = album.trackCount;
                    int trackCnt = 0;
                    try {
                        // A missing or non-numeric track count leaves trackCnt at 0, so the first
                        // page of tracks returned ends the loop.
                        trackCnt = !TextUtils.isEmpty(trackCount) ? Integer.parseInt(trackCount) : 0;
                    } catch (final NumberFormatException e) {
                    }
                    if (!TextUtils.isEmpty(album.id)) {
                        // The returned album id replaces the requested one, both for the track
                        // requests and for a later retry.
                        albumId = album.id;
                    }
                    int offset = 0;
                    List<List<Track2>> trackListList = new ArrayList<>();
                    // All pages are merged into the first list, so the list of lists holds at most
                    // one element; the loop ends through the break statements below or through an
                    // early return.
                    while (trackListList.size() <= trackCnt) {
                        result = AppFrontApiHelper.request(context, new AlbumTracksRequest(context, albumId, offset, 100));
                        try {
                            Thread.sleep(100);
                        } catch (final InterruptedException e) {
                            Logger.logWarningException(TAG, e);
                            return;
                        } finally {
                            // The check runs after every sleep, finished or interrupted, so a
                            // cancel during the pause stops the loader before the response is
                            // used.
                            if (cancelled || isInterrupted()) {
                                return;
                            }
                        }
                        if (cancelled || isInterrupted()) {
                            return;
                        }
                        if (result instanceof TrackListResponse2) {
                            List<Track2> response = ((TrackListResponse2) result).getTracks();
                            if (response != null) {
                                // Later pages are appended to the first page's list. Example: a
                                // count of 230 gives 100 tracks after the first page and 200 after
                                // the second, and a third page of 30 brings the total to 230 and
                                // ends the loop.
                                if (trackListList != null && trackListList.size() > 0) {
                                    List<Track2> trackList = trackListList.get(0);
                                    trackList.addAll(response);
                                    if (trackList.size() >= trackCnt) {
                                        break;
                                    }
                                } else {
                                    trackListList.add(response);
                                    if (response.size() >= trackCnt) {
                                        break;
                                    }
                                }
                                // A page with fewer than 100 tracks is taken as the last page,
                                // even when the total is below the announced count.
                                if (response.size() > 0 && response.size() < 100) {
                                    break;
                                }
                                // The offset advances by the page size so the next request starts
                                // after the tracks already received.
                                offset += 100;
                            } else {
                                // A missing track list is shown as a load error and ends the
                                // loader.
                                showLoadResult(result, false);
                                return;
                            }
                        } else {
                            // A result that is not a track list, such as a FailureResponse or
                            // ApiError, is shown as a load error and ends the loader.
                            showLoadResult(result, false);
                            return;
                        }
                    }
                    if (!cancelled && !isInterrupted()) {
                        buildTrialList(trackListList, trackId);
                    }
                    return;
                }
                // An album detail response without an album shows the generic error, unless the
                // loader was cancelled.
                if (!cancelled && !isInterrupted()) {
                    showLoadResult(null, false);
                }
                return;
            }
            // Any result other than an album detail goes straight to showLoadResult.
            showLoadResult(result, false);
        }

        /**
         * Sets the flag for the checks in run and interrupts the thread, so a sleep between page
         * requests ends at once.
         */
        public void cancel() {
            cancelled = true;
            try {
                interrupt();
            } catch (Exception e) {
            }
        }
    }

}
