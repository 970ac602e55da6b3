/*
 * Shows the tracks of one artist in a list, below an artist header with a name, a jacket image, a
 * favorite button and an artist-info button, plus total and shuffle headers and an empty view that
 * repeats the artist details. The track data given to newInstance stays in the arguments under
 * "track_data" and is reread from there. onViewCreated adds the headers, onActivityCreated binds
 * the artist, creates the adapter and restarts loader 5, and the load result reaches
 * onMediaLoaded, which fills the adapter and may start playback. bindArtist and refreshRegistState
 * set the buttons from the login state and the my-artist lookup, and store the match in the artist
 * and currentMyArtist fields. registerMyArtist and onDataRefresh then register or remove that
 * artist in the background; failures open retry dialogs or a login dialog whose listeners repeat
 * the request, and so does updateMember after a browser login, through pendingRequestCode.
 */
package jp.alvono.android.store.fragment.alarm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.StoreActivity;
import jp.alvono.android.store.adapter2.ArtistTrackListAdapter;
import jp.alvono.android.store.conn.appfront.v2.response.data.Member;
import jp.alvono.android.store.dialog.BaseDialogFragment;
import jp.alvono.android.store.dialog.LoginDialogFragment;
import jp.alvono.android.store.fragment.ArtistAlbumListFragment;
import jp.alvono.android.store.fragment.ArtistListFragment;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.util.TextFormatter;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.media.cache.MyArtistManager;
import jp.alvono.android.store.media.JacketImageLoader;
import jp.alvono.android.store.media.MediaFileRemover;

/**
 * headerCount, trackList, artist, currentMyArtist, pendingRequestCode, selectedPosition, handler,
 * totalText, layoutInflater and appContext are not declared in this class and are inherited.
 */
public class SoundArtistTrackListFragment extends SoundFragment {
    /**
     * Passed to sendMyArtistLog when a registration succeeds.
     */
    public static final String simpleName = SoundArtistTrackListFragment.class.getSimpleName();
    /**
     * Root view from onCreateView. bindEmptyViews looks up the artist-info button through it, so
     * it must be set before onViewCreated runs.
     */
    private View contentView;
    /**
     * Registration message inside the header. AdvertisingHelper.updateVisibility receives it on
     * every favorite-button change and when its close button is tapped.
     */
    private View registView;
    /**
     * Built in onActivityCreated and nulled by clearViews, so it is null before the activity is
     * created and after the view is destroyed; onMediaLoaded drops results while it is null.
     */
    private ArtistTrackListAdapter trackAdapter;

    /**
     * The name text, jacket layout, banner, libraryButton and registButton belong to the header
     * from bindHeaderViews. The empty* views and favoriteButton come from the list's empty view,
     * and artistInfoButton is found through contentView. bindArtist and updateFavoriteButtons set
     * both sets alike, so the artist still shows when no track is listed.
     */
    private TextView artistNameText;
    private ImageButton libraryButton;
    private ImageButton favoriteButton;
    private ImageButton registButton;
    private ImageButton artistInfoButton;
    private LinearLayout jacketLayout;
    private ImageView bannerImage;
    private LinearLayout emptyRootLayout;
    private TextView emptyTextView;
    private TextView emptyArtistView;
    private LinearLayout emptyJacketLayout;
    private ImageView emptyJacketImage;

    /**
     * Copied from the "key_sort" argument in onActivityCreated. 1 asks the loader for "desc"
     * order, and 2 asks for "shuffle" and makes playback pass 11. Any value above 0 starts
     * playback once tracks load, so a value of 3 loads like 0 yet still plays.
     */
    private int sortKey = 0;

    /**
     * Only forwards to onMediaLoaded, which holds the list handling.
     */
    @Override
    public void onLoadFinished(final Loader<List<MediaParcelable>> loader, final List<MediaParcelable> mediaList) {
        onMediaLoaded(loader, mediaList);
    }

    /* (非 Javadoc)
     * @see jp.alvono.android.store.fragment.alarm.SoundFragment#getTitle()
     */
    @Override
    public String getTitle() {
        // Reads the "page_title" argument, which newInstance fills from the artist name, and
        // passes it through MediaUtils.getArtistName, the same call used for the header text.
        return MediaUtils.getArtistName(appContext, getArguments().getString("page_title"));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * SoundArtistTrackListFragment
     * @return SoundArtistTrackListFragment
     */
    public static final SoundArtistTrackListFragment newInstance(MediaParcelable param) {
        // The whole parcelable is kept under "track_data" so later callbacks can reread it from
        // the arguments. "key_sort" and "from_my_artist" are never set here, so they read as 0 and
        // false unless the caller adds them to the arguments afterwards.
        final Bundle bundle = new Bundle();
        bundle.putParcelable("track_data", param);
        bundle.putString("page_title", param.getArtistName());
        SoundArtistTrackListFragment fragment = new SoundArtistTrackListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater aInflater, final ViewGroup aContainer, final Bundle aSavedInstanceState) {
        // Kept for bindHeaderViews, which inflates the header during onViewCreated.
        layoutInflater = aInflater;
        View view = aInflater.inflate(R.layout.fragment_artisttrack_list, aContainer, false);
        contentView = view;
        setupListViewIds(view);
        return view;
    }

    @Override
    public void onViewCreated(final View aView, final Bundle aSavedInstanceState) {
        super.onViewCreated(aView, aSavedInstanceState);
        initLoadingView(aView);

        // Headers are added here, before onActivityCreated sets the adapter. headerCount is passed
        // to the adapter and subtracted from list positions when a track is deleted. The artist
        // header comes first.
        bindHeaderViews();
        addTotalHeader();
        // addShuffleHeader is skipped when key_sort is 2, the same value that makes
        // onActivityCreated request shuffled order.
        if (getArguments().getInt("key_sort", 0) != 2) {
            addShuffleHeader();
        }
        addBlankFooter();

        // Runs after the headers are added. It needs contentView from onCreateView and the list's
        // empty view, and its buttons must exist before onActivityCreated calls bindArtist.
        bindEmptyViews();

        getListView().setFocusable(false);
    }

    @Override
    public void onActivityCreated(final Bundle aSavedInstanceState) {
        super.onActivityCreated(aSavedInstanceState);

        // This fragment handles the list's touch events itself.
        getListView().setOnTouchListener(this);

        MediaParcelable data = getArguments().getParcelable("track_data");
        // Runs before the adapter is set, using the header and empty views bound in onViewCreated.
        bindArtist(data);

        // headerCount is read now, after every header was added in onViewCreated.
        trackAdapter = new ArtistTrackListAdapter(getActivity(), R.layout.adapter_artisttracklist_alarm_item, headerCount);
        setListAdapter(trackAdapter);
        // The list stays hidden until onMediaLoaded calls setListShown(true).
        setListShown(false);
        final Bundle args = new Bundle(3);
        final Bundle bundle = getArguments();
        sortKey = bundle.getInt("key_sort", 0);
        // A my-artist entry filters by artist name with target_flag 12 and ignores sortKey; other
        // entries filter by artist id with target_flag 5. For example, sortKey 1 adds filter2
        // "desc", sortKey 2 adds "shuffle", and 0 or any other value sends no filter2.
        if (bundle.getBoolean("from_my_artist", false)) {
            // マイアーティスト
            args.putInt("target_flag", 12);
            args.putString("filter", data.getArtistName());
        } else if (sortKey > 0) {
            args.putInt("target_flag", 5);
            args.putString("filter", data.getArtistId());
            if (sortKey == 1) {
                args.putString("filter2", "desc");
            } else if (sortKey == 2) {
                args.putString("filter2", "shuffle");
            }
        } else {
            args.putInt("target_flag", 5);
            args.putString("filter", data.getArtistId());
        }
        // restartLoader drops any loader already running under id 5 and starts one with these
        // args, with this fragment receiving the callbacks. It uses the activity's loader manager,
        // so the id is shared across that activity.
        getActivity().getSupportLoaderManager().restartLoader(5, args, this);
    }

    /* (非 Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(final View aView) {
        final int id = aView.getId();
        switch (id) {
            // The tag holds an artist id set by bindArtist or refreshRegistState. Without a String
            // tag the displayed name is sent instead, and when artistNameText is null after
            // clearViews nothing starts.
            case R.id.ibtn_artist_info:
                // アーティスト情報画面へ
                final Intent intent = new Intent(getActivity(), StoreActivity.class);
                intent.setAction("action_start_activity_track_artist_list");
                if (aView.getTag() instanceof String) {
                    intent.putExtra("artist_id", (String) aView.getTag());
                    startActivity(intent);
                } else {
                    if (artistNameText != null) {
                        intent.putExtra("artist_name", artistNameText.getText().toString());
                        startActivity(intent);
                    }
                }
                break;
            // Saves the close time and hides the registration message for this artist.
            case R.id.regit_close:
                final MediaParcelable regdata = getArguments().getParcelable("track_data");
                regdata.getArtistId();
                AdvertisingHelper.saveCloseDate(getActivity());
                AdvertisingHelper.updateVisibility(getActivity(), false, registView, regdata);
                break;
            // libraryButton in the header and favoriteButton in the empty view share this id, so
            // clicks on both arrive here. If the library is not ready, a confirmation dialog opens
            // with request code 431, and onNegative handles its negative answer.
            case R.id.img_favorite:
                if (isLibraryNotReady()) {
                    showCommonDialogRes(431,
                            android.R.drawable.ic_dialog_info, R.string.dialog_title_confirm, R.string.myartist_login_confirm,
                            new Integer[]{R.string.cancel, R.string.dialog_label_login_go});
                    return;
                }
                final MediaParcelable data = getArguments().getParcelable("track_data");
                // A click offers registration only when no registered artist is known. When
                // currentMyArtist is set nothing happens, and updateFavoriteButtons keeps the
                // button disabled in that state.
                if (null == currentMyArtist) {
                    showRegisterArtistDialog(data.getArtistName());
                }
                break;
            default:
                super.onClick(aView);
                break;
        }
    }

    /**
     * Given to the timeout and offline dialogs that registerMyArtist opens. A positive answer
     * retries the registration, and the other answers do nothing.
     */
    private BaseDialogFragment.DialogCallback registCallback = new BaseDialogFragment.DialogCallback() {
        @Override
        public void onPositive(final DialogFragment aDialog, final Bundle aArgs, final int aRequestCode) {
            registerMyArtist();
        }

        @Override
        public void onNeutral(final DialogFragment aDialog, final Bundle aArgs, final int aRequestCode) {

        }

        @Override
        public void onNegative(final DialogFragment aDialog, final Bundle aArgs, final int aRequestCode) {

        }

        @Override
        public void onDismissed(final DialogFragment aDialog, final Bundle aArgs, final int aRequestCode) {

        }
    };

    /**
     * Counterpart of registCallback for removal: a positive answer retries onDataRefresh.
     */
    private BaseDialogFragment.DialogCallback cancelCallback = new BaseDialogFragment.DialogCallback() {
        @Override
        public void onPositive(final DialogFragment aDialog, final Bundle aArgs, final int aRequestCode) {
            onDataRefresh();
        }

        @Override
        public void onNeutral(final DialogFragment aDialog, final Bundle aArgs, final int aRequestCode) {

        }

        @Override
        public void onNegative(final DialogFragment aDialog, final Bundle aArgs, final int aRequestCode) {

        }

        @Override
        public void onDismissed(final DialogFragment aDialog, final Bundle aArgs, final int aRequestCode) {

        }
    };

    /**
     * Listener for the login dialog opened by a failed registration. A blank address, even one
     * made only of spaces, reopens the dialog with the password-failed flag; otherwise
     * registMyArtistByMail signs in and then registers.
     */
    private LoginDialogFragment.LoginListener registLoginListener = new LoginDialogFragment.LoginListener() {
        @Override
        public void onLoginRequested(final String aAddress, final boolean aRememberMe) {
            if (TextUtils.isEmpty(aAddress.trim())) {
                showLoginDialog(registLoginListener, true);
                return;
            }
            registMyArtistByMail(aAddress, true, aRememberMe);
        }

        @Override
        public void onLoginComplete() {
            registerMyArtist();
        }

        @Override
        public void onBrowserLoginRequested() {
            // Remembers the registration so updateMember can resume it once the browser login
            // reports back.
            pendingRequestCode = 1;
        }
    };

    /**
     * Same flow as registLoginListener, but for removal: it sends false to registMyArtistByMail,
     * calls onDataRefresh on completion and sets pendingRequestCode 2.
     */
    private LoginDialogFragment.LoginListener cancelLoginListener = new LoginDialogFragment.LoginListener() {
        @Override
        public void onLoginRequested(final String aAddress, final boolean aRememberMe) {
            if (TextUtils.isEmpty(aAddress.trim())) {
                showLoginDialog(cancelLoginListener, true);
                return;
            }
            registMyArtistByMail(aAddress, false, aRememberMe);
        }

        @Override
        public void onLoginComplete() {
            onDataRefresh();
        }

        @Override
        public void onBrowserLoginRequested() {
            pendingRequestCode = 2;
        }
    };

    /* (非 Javadoc)
     * @see jp.alvono.android.store.dialog.BaseDialogFragment.DialogCallback#onNegative(android.support.v4.app.DialogFragment, android.os.Bundle, int)
     */
    @Override
    public void onNegative(final DialogFragment aDialog, final Bundle aArgs, final int aRequestCode) {
        switch (aRequestCode) {
        // selectedPosition counts the headers, so getItemAtPosition uses it as is while trackList
        // needs headerCount subtracted. For example, with headerCount 3 and selectedPosition 5 the
        // removed trackList entry is index 2.
        case 401:
            // 選択された楽曲の削除
            final MediaParcelable media = (MediaParcelable) getListView().getItemAtPosition(selectedPosition);
            final String filePath = media.getFilePath();
            final String trackId = media.getTrackId();
            final int result = MediaFileRemover.removeTrack(appContext, trackId, filePath);
            // A result of 0 or less counts as failure: a toast shows, and trackList and the
            // adapter stay as they were.
            if (0 >= result) {
                final String message = appContext.getString(R.string.format_remove_failure, appContext.getString(R.string.music));
                showToast(message);
                break;
            }
            // trackList and the adapter are changed separately because onMediaLoaded copied the
            // items into the adapter one by one.
            trackList.remove(selectedPosition - headerCount);
            trackAdapter.remove(media);
            trackAdapter.notifyDataSetChanged();
            MediaUtils.broadcastLibraryPartialUpdate(appContext);
            // Set flag to refresh albums.
            ArtistAlbumListFragment.needsReload = true;
            dismissTouchHint();
            dismissDialog();
            showToast(appContext.getString(R.string.format_remove_success, appContext.getString(R.string.music)));
            // Removing the last track shows the empty message and clears the back stack. Otherwise
            // the total is rewritten; for example, 4 remaining tracks give "4 " followed by the
            // R.string.track text.
            if (trackList.size() == 0) {
                emptyTextView.setText(R.string.no_music);
                emptyRootLayout.setVisibility(View.VISIBLE);
                clearBackStack();
            } else {
                totalText.setText(trackList.size() + " " + appContext.getString(R.string.track));
            }
            break;
        // Request code 431 comes from the confirmation dialog that onClick opens for the favorite
        // button.
        case 431:
            dismissDialog();
            showErrorMessage(7);
            break;
        default:
            // Other request codes go to the parent handler.
            super.onNegative(aDialog, aArgs, aRequestCode);
            break;
        }
    }

    /* (非 Javadoc)
     * @see android.support.v4.app.Fragment#onDestroyView()
     */
    @Override
    public void onDestroyView() {
        // View references are nulled only after super.onDestroyView. Background tasks that finish
        // later check them for null.
        super.onDestroyView();
        clearViews();
    }

    @Override
    public void onMediaLoaded(final Loader<List<MediaParcelable>> loader, final List<MediaParcelable> mediaList) {
        super.onMediaLoaded(loader, mediaList);

        // A null adapter means the view is not set up yet or was destroyed, so the result is
        // dropped.
        if (trackAdapter != null) {
            if (mediaList.size() == 0) {
                //バックスタック消して戻る
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        clearBackStack();
                    }
                });
                return;
            }
            // Kept so onNegative can remove by index and count what is left.
            trackList = mediaList;
            trackAdapter.clear();
            for (MediaParcelable data : mediaList) {
                trackAdapter.add(data);
            }
            // Skipped once the fragment is detached, since getActivity then returns null.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        trackAdapter.notifyDataSetChanged();
                    }
                });
            }
            // Plays from index 0 on a separate thread. The id array keeps the list's length and
            // leaves null wherever the media type is -1, -3 or -4, so indices still match list
            // positions: tracks A, B (type -3), C give {A, null, C}. The third argument is -1, or
            // 11 when sortKey is 2.
            if (sortKey > 0) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (mediaList == null || mediaList.size() == 0) {
                            return;
                        }
                        final String[] list = new String[mediaList.size()];
                        for (int i = 0; i < mediaList.size(); i++) {
                            final MediaParcelable track = mediaList.get(i);
                            if (track.getMediaType() == -1 || track.getMediaType() == -3 || track.getMediaType() == -4) {
                                continue;
                            }
                            list[i] = track.getTrackId();
                        }
                        int result = -1;
                        if (sortKey == 2) {
                            result = 11;
                        }
                        playPlaylist(0, list, result);
                    }
                }).start();
            }
            // Views are updated only while the fragment is not hidden, and then the list appears.
            // For example, 12 tracks set the total to "12 " plus the R.string.track text.
            if (isHidden() == false) {
                if (mediaList.size() == 0) {
                    emptyTextView.setText(R.string.no_music);
                    emptyRootLayout.setVisibility(View.VISIBLE);
                } else {
                    totalText.setText(mediaList.size() + " " + appContext.getString(R.string.track));
                }
                setListShown(true);
            }
        }
    }

    /**
     * Adds the artist header above the list and looks up its widgets, which bindArtist fills: the
     * name, the jacket, the favorite button (libraryButton), the artist info button (registButton)
     * and the registration message (registView).
     */
    private void bindHeaderViews() {
        final View v = layoutInflater.inflate(R.layout.adapter_artisttracklist_header_item, null);
        artistNameText = (TextView) v.findViewById(R.id.text_artist);
        jacketLayout = (LinearLayout) v.findViewById(R.id.layout_jacket);
        bannerImage = (ImageView) v.findViewById(R.id.image_jacket);
        libraryButton = (ImageButton) v.findViewById(R.id.img_favorite);
        libraryButton.setOnClickListener(this);
        registButton = (ImageButton) v.findViewById(R.id.ibtn_artist_info);
        registButton.setOnClickListener(this);
        registView = v.findViewById(R.id.regist_msg_layout);
        registView.findViewById(R.id.regit_close).setOnClickListener(this);
        // Added as a non-selectable header without data, and headerCount grows to match.
        getListView().addHeaderView(v, null, false);
        headerCount++;
    }

    /**
     * The empty view must already be set on the list, since every widget here except
     * artistInfoButton is looked up inside it.
     */
    private void bindEmptyViews() {
        final View v = getListView().getEmptyView();
        emptyRootLayout = (LinearLayout) v.findViewById(R.id.layout_empty_root);
        emptyTextView = (TextView) v.findViewById(R.id.text_empty);
        emptyArtistView = (TextView) v.findViewById(R.id.text_artist);
        emptyJacketLayout = (LinearLayout) v.findViewById(R.id.layout_jacket);
        // The artist photo tile is set to repeat before it becomes the empty jacket area's
        // background.
        final Drawable tile = getResources().getDrawable(R.drawable.artistphoto_bgimg);
        MediaUtils.setRepeatTile(tile);
        emptyJacketLayout.setBackgroundDrawable(tile);
        emptyJacketImage = (ImageView) v.findViewById(R.id.image_jacket);

        favoriteButton = (ImageButton) v.findViewById(R.id.img_favorite);
        favoriteButton.setOnClickListener(this);

        artistInfoButton = (ImageButton) contentView.findViewById(R.id.ibtn_artist_info);
        artistInfoButton.setOnClickListener(this);

    }

    /**
     * Sets the header and empty views from the login state and the my-artist id, which falls back
     * to rcArtistId when empty. Logged in and found in MyArtistManager: the jacket shows, the
     * buttons show as registered and disabled, and the info buttons are tagged. Logged in but not
     * found, or no id at all: the jacket is hidden and refreshRegistState decides the buttons
     * later. Logged out with an id, the favorite buttons are enabled and the info buttons shown;
     * logged out without one, everything is hidden and refreshRegistState runs.
     */
    private void bindArtist(final MediaParcelable aTrackData) {
        String artistName = aTrackData.getArtistName();
        String rcArtistId = aTrackData.getRcArtistId();
        String myArtistId = aTrackData.getMyArtistId();
        if (TextUtils.isEmpty(myArtistId)) {
            myArtistId = rcArtistId;
        }
        artistNameText.setText(MediaUtils.getArtistName(appContext, artistName));
        emptyArtistView.setText(MediaUtils.getArtistName(appContext, artistName));

        // Resets both favorite buttons to hidden before any branch decides.
        updateFavoriteButtons(false, false);

        MyArtistManager manager = new MyArtistManager(appContext);
        if (isLibraryNotReady() == false) {
            // ログイン済み
            if (TextUtils.isEmpty(myArtistId) == false) {
                // マイアーティスト登録されている
                currentMyArtist = manager.getArtistById(myArtistId);
                if (null != currentMyArtist) {
                    // 表示
                    if (!TextUtils.isEmpty(currentMyArtist.getImageUrl())) {
                        // The no-image artist bitmap is handed to JacketImageLoader as its
                        // default, and the one loader fills both the header banner and the
                        // empty-view image.
                        final Bitmap defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.noimg_artist);
                        JacketImageLoader loader = new JacketImageLoader(appContext, defaultBitmap);
                        Uri imageUri = Uri.parse(currentMyArtist.getImageUrl());
                        loader.loadInto(imageUri, bannerImage);
                        loader.loadInto(imageUri, emptyJacketImage);
                    }
                    jacketLayout.setVisibility(View.VISIBLE);
                    emptyJacketLayout.setVisibility(View.VISIBLE);
                    updateFavoriteButtons(true, true);
                    registButton.setVisibility(View.VISIBLE);
                    artistInfoButton.setVisibility(View.VISIBLE);

                    // The second assignment wins: myArtistId was checked non-empty above, so both
                    // buttons end up tagged with it.
                    if (!TextUtils.isEmpty(currentMyArtist.getMyArtistId())) {
                        registButton.setTag(currentMyArtist.getMyArtistId());
                        artistInfoButton.setTag(currentMyArtist.getMyArtistId());
                    }
                    if (!TextUtils.isEmpty(myArtistId)) {
                        registButton.setTag(myArtistId);
                        artistInfoButton.setTag(myArtistId);
                    }

                } else {
                    jacketLayout.setVisibility(View.GONE);
                    emptyJacketLayout.setVisibility(View.GONE);
                    registButton.setVisibility(View.GONE);
                    artistInfoButton.setVisibility(View.GONE);

                    //お気に入りボタン表示状態更新
                    refreshRegistState(aTrackData);
                    // This hides both favorite buttons. The AsyncTask started just above sets them
                    // later from its result, since its onPostExecute runs only after this method
                    // returns.
                    updateFavoriteButtons(false, false);
                }
            } else {
                jacketLayout.setVisibility(View.GONE);
                emptyJacketLayout.setVisibility(View.GONE);
                refreshRegistState(aTrackData);
            }

        } else {
            // ログインしていない
            jacketLayout.setVisibility(View.GONE);
            emptyJacketLayout.setVisibility(View.GONE);

            if (TextUtils.isEmpty(myArtistId) == false) {
                // マイアーティスト登録されている
                updateFavoriteButtons(false, true);
                registButton.setVisibility(View.VISIBLE);
                artistInfoButton.setVisibility(View.VISIBLE);
                registButton.setTag(myArtistId);
                artistInfoButton.setTag(myArtistId);
            } else {
                updateFavoriteButtons(false, false);
                registButton.setVisibility(View.GONE);
                artistInfoButton.setVisibility(View.GONE);
                refreshRegistState(aTrackData);
            }
        }
    }

    /**
     * Looks up the artist off the main thread and then sets the buttons. Offline gives false,
     * which hides them. With an rcArtistId the match is by both ids, otherwise by id and name. It
     * writes the artist and currentMyArtist fields, which registerMyArtist and onDataRefresh use later.
     */
    private void refreshRegistState(final MediaParcelable aTrackData) {
        new AsyncTask<MediaParcelable, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(final MediaParcelable... aParams) {
                // When offline the task returns false at once, without touching artist or
                // currentMyArtist.
                Boolean result = false;
                if (isNetworkAvailable() == false) {
                    return result;
                }
                MediaParcelable data = aParams[0];
                if (appContext != null && data != null) {
                    MyArtistManager manager = new MyArtistManager(appContext);
                    // rcArtistIdがあればrcArtistIdでマッチング
                    if (TextUtils.isEmpty(data.getRcArtistId())) {
                        artist = manager.matchArtist(data.getArtistId(), data.getArtistName());
                    } else {
                        artist = manager.matchArtistById(data.getArtistId(), data.getRcArtistId());
                    }
                    if (artist != null) {
                        // currentMyArtist is reassigned only on a match, possibly to null when
                        // getArtistById finds no entry. Without a match it keeps its earlier
                        // value.
                        currentMyArtist = manager.getArtistById(artist.id);
                    }
                }
                // The result reads the artist field, so with a null context or data it reflects
                // whatever artist held before.
                return artist != null;
            }

            @Override
            protected void onPostExecute(final Boolean aResult) {
                // The view may have been destroyed by now. clearViews nulls these buttons.
                if (registButton != null && artistInfoButton != null) {
                    // A match with currentMyArtist null leaves the buttons enabled so the user can
                    // register. A match with a stored entry shows them as registered.
                    if (aResult) {
                        if (currentMyArtist == null) {
                            // 除外
                            updateFavoriteButtons(false, true);
                        } else {
                            // マイアーティスト
                            updateFavoriteButtons(true, true);
                        }
                        registButton.setVisibility(View.VISIBLE);
                        registButton.invalidate();
                        artistInfoButton.setVisibility(View.VISIBLE);
                        artistInfoButton.invalidate();
                        // Tags the info buttons with the matched id so onClick sends it as
                        // artist_id.
                        if (artist != null && !TextUtils.isEmpty(artist.id)) {
                            registButton.setTag(artist.id);
                            artistInfoButton.setTag(artist.id);
                        }
                    } else {
                        updateFavoriteButtons(false, false);
                        registButton.setVisibility(View.GONE);
                        registButton.invalidate();
                        artistInfoButton.setVisibility(View.GONE);
                        artistInfoButton.invalidate();
                    }
                }
            }
        }.execute(aTrackData);
    }


    /**
     * There are three states. visible true shows the buttons disabled with the favorite image and
     * passes false to AdvertisingHelper.updateVisibility. visible false with enable true shows
     * them enabled with the unfavorite selector and passes true. Both false hides them. The null
     * checks cover calls after clearViews, and the registration message is updated only when
     * libraryButton exists.
     */
    private void updateFavoriteButtons(boolean visible, boolean enable) {
        if (visible) {
            if (libraryButton != null) {
                libraryButton.setEnabled(false);
                libraryButton.setImageResource(R.drawable.btn_library_fav);
                libraryButton.setVisibility(View.VISIBLE);
                libraryButton.invalidate();

                MediaParcelable regdata = getArguments().getParcelable("track_data");
                AdvertisingHelper.updateVisibility(getActivity(), false, registView, regdata);
            }
            if (favoriteButton != null) {
                favoriteButton.setEnabled(false);
                favoriteButton.setImageResource(R.drawable.btn_library_fav);
                favoriteButton.setVisibility(View.VISIBLE);
                favoriteButton.invalidate();
            }
        } else if (enable) {
            if (libraryButton != null) {
                libraryButton.setEnabled(true);
                libraryButton.setImageResource(R.drawable.btn_library_unfav_selector);
                libraryButton.setVisibility(View.VISIBLE);
                libraryButton.invalidate();

                MediaParcelable regdata = getArguments().getParcelable("track_data");
                AdvertisingHelper.updateVisibility(getActivity(), true, registView, regdata);
            }
            if (favoriteButton != null) {
                favoriteButton.setEnabled(true);
                favoriteButton.setImageResource(R.drawable.btn_library_unfav_selector);
                favoriteButton.setVisibility(View.VISIBLE);
                favoriteButton.invalidate();
            }
        } else {
            if (libraryButton != null) {
                libraryButton.setImageResource(R.drawable.btn_library_unfav_selector);
                libraryButton.setVisibility(View.GONE);
                libraryButton.setEnabled(false);
                libraryButton.invalidate();

                MediaParcelable regdata = getArguments().getParcelable("track_data");
                AdvertisingHelper.updateVisibility(getActivity(), false, registView, regdata);
            }
            if (favoriteButton != null) {
                favoriteButton.setImageResource(R.drawable.btn_library_unfav_selector);
                favoriteButton.setVisibility(View.GONE);
                favoriteButton.setEnabled(false);
                favoriteButton.invalidate();
            }
        }
    }

    /**
     * Registers the artist field, written by refreshRegistState, through MyArtistManager in the
     * background, with a progress dialog shown around the call.
     */
    @Override
    protected void registerMyArtist() {
        // マイアーティストに登録
        new AsyncTask<Void, Void, MyArtistManager.ResultCode>() {

            @Override
            protected void onPreExecute() {
                showProgressDialog();
            }

            @Override
            protected MyArtistManager.ResultCode doInBackground(final Void... voids) {
                MyArtistManager manager = new MyArtistManager(appContext);
                return manager.registerArtist(artist);
            }

            @Override
            protected void onPostExecute(final MyArtistManager.ResultCode resultCode) {

                // Read before the activity check; the progress dialog is dismissed whether or not
                // the activity is still there.
                final MediaParcelable data = getArguments().getParcelable("track_data");

                dismissProgressDialog();
                final BaseActivity activity = (BaseActivity) getActivity();
                if (activity != null) {
                    // SUCCESS logs, sets ArtistListFragment.loaderReady to false, shows a toast
                    // with the artist name formatted using the myartist_regist_success integer,
                    // and rebinds the header. Timeout and offline dialogs get registCallback, so a
                    // positive answer retries. A password mismatch reopens login with the failed
                    // flag, and an invalid session reopens it without the flag.
                    switch (resultCode) {
                        case SUCCESS:
                            sendMyArtistLog(simpleName);
                            ArtistListFragment.loaderReady = false;
                            final String artistName = appContext.getString(R.string.myartist_regist_success,
                                    TextFormatter.format(MediaUtils.getArtistName(appContext, data.getArtistName()),
                                            getResources().getInteger(R.integer.myartist_regist_success)));
                            showToast(artistName);
                            bindArtist(data);
                            break;
                        case ERROR_MYARTIST_OVER:
                            showAlertDialog(433, R.string.dialog_title_confirm, R.string.myartist_regist_failure_over);
                            break;
                        case ERROR_CONNECTION_TIMEOUT:
                            activity.showTimeoutDialog(registCallback);
                            break;
                        case ERROR_SOCKET_TIMEOUT:
                            activity.showSocketTimeoutDialog(registCallback);
                            break;
                        case ERROR_OFFLINE:
                            activity.showOfflineDialog(registCallback);
                            break;
                        case ERROR_PASSWORD_UNMATCHED:
                            showLoginDialog(registLoginListener, true);
                            break;
                        case ERROR_INVALID_SESSION:
                            showLoginDialog(registLoginListener, false);
                            break;
                        case ERROR_SERVER_RESPONSE:
                            activity.showConnectionErrorDialog(appContext.getString(R.string.myartist_failure_server));
                            break;
                        case ERROR_EXCEPTION:
                            activity.showOtherErrorDialog();
                            break;
                        default:
                            final String message = appContext.getString(R.string.myartist_regist_failure);
                            showToast(message);
                            break;
                    }
                }
            }
        }.execute();
    }

    /**
     * Removes currentMyArtist by its my-artist id in the background. currentMyArtist must be set
     * before this is called, as the background step reads it without a check. Results are handled
     * as in registerMyArtist, with cancelCallback and cancelLoginListener for the retries.
     */
    @Override
    protected void onDataRefresh() {
        // マイアーティストから除外
        new AsyncTask<Void, Void, MyArtistManager.ResultCode>() {

            @Override
            protected void onPreExecute() {
                showProgressDialog();
            }

            @Override
            protected MyArtistManager.ResultCode doInBackground(final Void... v) {
                MyArtistManager manager = new MyArtistManager(appContext);
                return manager.deleteArtist(currentMyArtist.getMyArtistId());
            }

            @Override
            protected void onPostExecute(final MyArtistManager.ResultCode resultCode) {

                final MediaParcelable data = getArguments().getParcelable("track_data");

                dismissProgressDialog();
                final BaseActivity activity = (BaseActivity) getActivity();
                if (null != activity) {
                    switch (resultCode) {
                        case SUCCESS:
                            ArtistListFragment.loaderReady = false;
                            final String message = appContext.getString(R.string.myartist_cancel_success,
                                    TextFormatter.format(MediaUtils.getArtistName(appContext, data.getArtistName()),
                                            getResources().getInteger(R.integer.myartist_cancel_success)));
                            showToast(message);
                            // Rebinding after removal lets bindArtist reread the stored state and
                            // reset the buttons.
                            bindArtist(data);
                            break;
                        case ERROR_CONNECTION_TIMEOUT:
                            activity.showTimeoutDialog(cancelCallback);
                            break;
                        case ERROR_SOCKET_TIMEOUT:
                            activity.showSocketTimeoutDialog(cancelCallback);
                            break;
                        case ERROR_OFFLINE:
                            activity.showOfflineDialog(cancelCallback);
                            break;
                        case ERROR_PASSWORD_UNMATCHED:
                            showLoginDialog(cancelLoginListener, true);
                            break;
                        case ERROR_INVALID_SESSION:
                            showLoginDialog(cancelLoginListener, false);
                            break;
                        case ERROR_SERVER_RESPONSE:
                            activity.showConnectionErrorDialog(appContext.getString(R.string.myartist_failure_server));
                            break;
                        case ERROR_EXCEPTION:
                            activity.showOtherErrorDialog();
                            break;
                        default:
                            showToast(appContext.getString(R.string.myartist_cancel_failure));
                            break;
                    }
                }
            }
        }.execute();
    }

    /**
     * Acts only when logged in, and runs on the handler. With aRefresh false, right after login,
     * pendingRequestCode 1 or 2 resumes the registration or removal started before a browser
     * login. Otherwise the artist is looked up by name and either shown as registered or offered
     * for registration. With aRefresh true the header is only rebound.
     */
    @Override
    public void updateMember(final Member aMember, final boolean aRefresh) {
        super.updateMember(aMember, aRefresh);
        if (isLibraryNotReady() == false) {
            // ログイン済み
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (aRefresh == false) {
                        // ログイン直後
                        switch (pendingRequestCode) {
                            case 1:
                                registerMyArtist();
                                return;
                            case 2:
                                onDataRefresh();
                                return;
                            default:
                                break;
                        }
                        final MediaParcelable data = getArguments().getParcelable("track_data");
                        MyArtistManager manager = new MyArtistManager(appContext);
                        currentMyArtist = manager.getArtistByName(data.getArtistName());
                        if (currentMyArtist != null) {
                            // 登録済み
                            // 画面更新
                            bindArtist(data);
                        } else {
                            // 未登録
                            // 登録確認ダイアログ表示
                            showRegisterArtistDialog(data.getArtistName());
                        }
                    } else {
                        MediaParcelable data = getArguments().getParcelable("track_data");
                        if (data != null) {
                            bindArtist(data);
                        }
                    }
                }
            });
        }
    }

    /**
     * The dialog is shown only when the fragment is resumed and has a fragment manager; otherwise
     * it is dropped without notice.
     */
    private void showLoginDialog(final LoginDialogFragment.LoginListener aLoginListener, final boolean aShowPasswordFailed) {
        LoginDialogFragment addDialog = new LoginDialogFragment();
        addDialog.setListener(aLoginListener);
        final Bundle args = new Bundle();
        args.putBoolean("password_failed", aShowPasswordFailed);
        args.putInt("browser_login_from", 7);
        addDialog.setArguments(args);
        if (isResumed() && getFragmentManager() != null) {
            addDialog.show(getFragmentManager(), "login_dialog_fragment");
        }
    }

    /**
     * ログインしてからマイアーティストの登録または除外を行う
     */
    private void registMyArtistByMail(final String aMailAddress, final boolean aRegister, final boolean aRememberMe) {
        //ユーザー確認
        new AsyncTask<String, Void, LoginHelper.LoginResult>() {
            @Override
            protected void onPreExecute() {
                showProgressDialog();
            }

            @Override
            protected LoginHelper.LoginResult doInBackground(final String... params) {
                // The stored registration id is read from the default shared preferences, empty
                // when absent, and passed with the address and the remember-me flag to
                // LoginHelper.signIn.
                final String registerId = PreferenceManager.getDefaultSharedPreferences(appContext).getString(
                        "key_alvono_member_registration_id", "");
                LoginHelper helper = new LoginHelper(appContext);
                return helper.signIn(registerId, params[0], "MAILADDRESS", aRememberMe);
            }

            @Override
            protected void onPostExecute(final LoginHelper.LoginResult aResult) {
                dismissProgressDialog();
                final BaseActivity activity = (BaseActivity) getActivity();
                if (activity != null) {
                    // On SUCCESS, aRegister picks registerMyArtist or onDataRefresh. On account
                    // failure, the matching listener's dialog reopens with the password-failed
                    // flag. Results not listed do nothing.
                    switch (aResult) {
                        case SUCCESS:
                            if (aRegister) {
                                registerMyArtist();
                            } else {
                                onDataRefresh();
                            }
                            break;
                        case ERROR_ACCOUNT_FAILED:
                            if (aRegister) {
                                showLoginDialog(registLoginListener, true);
                            } else {
                                showLoginDialog(cancelLoginListener, true);
                            }
                            break;
                        case ERROR_SERVER_RESPONSE:
                            activity.showConnectionErrorDialog(appContext.getString(R.string.myartist_failure_server));
                            break;
                        case ERROR_EXCEPTION:
                            activity.showOtherErrorDialog();
                            break;
                        default:
                            break;
                    }
                }
            }
        }.execute(aMailAddress);
    }

    /**
     * Called from onDestroyView. With these null, onMediaLoaded drops late results, onClick skips
     * the name fallback, updateFavoriteButtons skips each button, and refreshRegistState's
     * callback skips its update.
     */
    private void clearViews() {
        trackAdapter = null;
        contentView = null;
        artistNameText = null;
        libraryButton = null;
        registButton = null;
        artistInfoButton = null;
        jacketLayout = null;
        bannerImage = null;
        emptyRootLayout = null;
        emptyTextView = null;
        emptyArtistView = null;
        favoriteButton = null;
        emptyJacketLayout = null;
        emptyJacketImage = null;
    }
}
