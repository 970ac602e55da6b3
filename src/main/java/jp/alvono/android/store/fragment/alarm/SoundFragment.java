/*
 * Base for the sound-library list screens. It sets up the list, adds header and footer rows, and
 * sends each row click to a screen or a playback call according to the item's media type. It
 * handles the ringtone, playlist and library dialogs through numbered request codes. It also shows
 * the loading-progress animation. Several flows share state across calls: `trackList` and
 * `headerCount` turn list positions into track indexes, and `searchEditText`, `pendingTracks`,
 * `targetPlaylistId` and `playlistTrackType` carry a playlist-name dialog's input over to the
 * confirm dialog handled in `onPositive`/`onNegative`. Subclasses fill in `onMediaLoaded`,
 * `registerMyArtist` and `onDataRefresh`.
 */
package jp.alvono.android.store.fragment.alarm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.conn.appfront.v2.response.data.Artist2;
import jp.alvono.android.store.dialog.ProgressDialogFragment;
import jp.alvono.android.store.fragment.BaseListFragment;
import jp.alvono.android.store.fragment.PlaylistTrackFragment;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.login.LoginLauncher;
import jp.alvono.android.store.media.MediaFileRemover;
import jp.alvono.android.store.media.MediaListLoader;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.media.cache.PlaylistRepository;
import jp.alvono.android.store.permission.PermissionController;
import jp.alvono.android.store.permission.PermissionNames;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.util.RingtoneHelper;
import jp.alvono.android.store.util.StoreDialogs;
import jp.alvono.android.store.util.TextFormatter;

/**
 * Receives loader results, view clicks and touches on the list itself. Most work is split between
 * the list-click dispatcher, the request-code dialog handlers and the playlist dialog builders
 * below.
 */
abstract public class SoundFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<List<MediaParcelable>>, View.OnClickListener, View.OnTouchListener {
    private static final String TAG = SoundFragment.class.getSimpleName();
    protected LayoutInflater layoutInflater;
    protected Loader<List<MediaParcelable>> mediaLoader;
    protected View totalItemView;
    protected TextView totalText;
    protected View shuffleItemView;
    protected View blankLineView;
    protected LinearLayout firstLayout;
    protected TextView firstText;
    protected LinearLayout secondLayout;
    protected Button firstButton;
    protected Button secondButton;
    /**
     * Counts header rows added by `addTotalHeader` and `addShuffleHeader`. It is subtracted from a
     * list position to get a `trackList` index. For example, with both headers added (count 2), a
     * click on list position 5 maps to `trackList.get(3)`.
     */
    protected int headerCount = 0;
    /**
     * Hint overlay that `onTouch` hides once a drag passes 20 pixels. It is set to null after
     * dismissal, so later moves skip the distance check.
     */
    protected View touchHintView = null;
    /**
     * Name field of the most recent playlist-name dialog. It stays set while a duplicate-name
     * confirm dialog (412 or 413) is open, because those handlers read the name from it. It is set
     * back to null once the flow ends, so the next dialog starts empty.
     */
    protected EditText searchEditText;
    /**
     * Loaded items, indexed by list position minus `headerCount`. The click handler and the
     * ringtone handlers both index it that way.
     */
    protected List<MediaParcelable> trackList;
    protected List<MediaParcelable> selectedTrackList;
    /**
     * List position, headers included, of the item targeted by the ringtone dialog (request 402).
     * The handlers subtract `headerCount` before reading `trackList`.
     */
    protected int selectedPosition = -1;
    protected int lastScrollFirstItem = 0;
    /**
     * Playlist created by one of the add-tracks flows. It is kept until request 416's negative
     * action opens it, then cleared.
     */
    protected MediaParcelable pendingPlaylist;
    protected MediaParcelable currentMyArtist;
    protected Artist2 artist;
    /**
     * Y position of the last touch-down, the starting point for the hint-dismiss distance in
     * `onTouch`.
     */
    protected float touchStartY = 0.0f;
    protected int scrollOffset = 0;
    protected ProgressDialogFragment progressDialog;
    protected AlertDialog alertDialog;
    protected BroadcastReceiver networkReceiver = null;
    /**
     * `pendingPlaylistFlag`, `pendingTracks` and `targetPlaylistId` are saved when a chosen
     * playlist name already exists. This lets request 413 reopen the name dialog or create the
     * playlist with the same arguments.
     */
    private boolean pendingPlaylistFlag = false;
    protected List<MediaParcelable> pendingTracks;
    private String targetPlaylistId;
    /**
     * Activity captured in `onAttach` and passed to `playSound` for track-type clicks.
     */
    private Activity hostActivity;
    protected RelativeLayout loadingLibraryGroup;
    protected ProgressBar loadingProgress;
    protected ImageView loadingProgressImage;
    /**
     * Set to 1 or 2 by the type-choice dialog from the tapped row (0 or 1). It is passed to
     * playlist creation, and `showNewPlaylistDialog` resets it to -1 after a direct create.
     */
    protected int playlistTrackType;
    protected int pendingRequestCode = -1;
    /**
     * Created only on API 23 and above. On older devices it stays null, so each use below sits
     * behind the same SDK check.
     */
    private PermissionController permissionController = null;

    @Override
    public boolean hasTitle() {
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        // Stored before `super.onAttach` so `onListItemClick` has a host to pass to `playSound`.
        hostActivity = activity;
        super.onAttach(activity);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A recreated view gets a fresh ListView, and subclasses add header rows to it again.
        // Without this reset the count would grow across recreations and shift every click index.
        headerCount = 0;
        if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
            permissionController = new PermissionController(PermissionNames.SOUND_PERMISSIONS);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ListView lv = getListView();
        // Routes scroll events to `onScroll`, which records the first visible row.
        lv.setOnScrollListener(this);
        lv.setOnCreateContextMenuListener(this);
        // Divider is a one-pixel line in the light-gray color resource.
        lv.setDivider(new ColorDrawable(getResources().getColor(R.color.base_color_light_gray)));
        lv.setDividerHeight(1);

        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restarts the loading loop if the loading group is still visible. After `onStop` has
        // hidden the group, this call takes the else branch and only hides the image.
        showLoadingAnimation();
    }

    @Override
    public void onStop() {
        super.onStop();
        hideLoadingViews();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Header rows are added with null data, so a click on one yields null here and returns
        // without action.
        MediaParcelable media = (MediaParcelable) l.getItemAtPosition(position);
        if (media == null) {
            return;
        }

        // For types 1 and 4, builds an id array the same length as `trackList`. Positions stay
        // aligned with list rows, and entries whose type is -1, -3 or -4 are left null. For
        // example, with two headers, a click on position 4 plays index 2 of that array.
        if (1 == media.getMediaType()
                || 4 == media.getMediaType()) {
            if (trackList == null || trackList.size() == 0) {
                return;
            }
            String[] trackIdList = new String[trackList.size()];

            for (int i = 0; i < trackList.size(); i++) {
                MediaParcelable track = trackList.get(i);
                if (track.getMediaType() != -1
                        && track.getMediaType() != -3
                        && track.getMediaType() != -4) {
                    trackIdList[i] = track.getTrackId();
                }
            }

            playSound(position - headerCount, trackIdList, hostActivity);
        } else if (media.getMediaType() == 0) {
            // A my-artist id, when present, fills both artist ids. The fallback to `artist.id`
            // only applies while the rc id is still empty, so the my-artist id wins when both
            // exist.
            if (currentMyArtist != null && !TextUtils.isEmpty(currentMyArtist.getMyArtistId())) {
                media.setRcArtistId(currentMyArtist.getMyArtistId());
                media.setMyArtistId(currentMyArtist.getMyArtistId());
            }
            if (artist != null && TextUtils.isEmpty(media.getRcArtistId())) {
                media.setRcArtistId(artist.id);
            }
            showFragment(SoundAlbumTrackListFragment.newInstance(media, false), SoundAlbumTrackListFragment.TAG, true);
        } else if (2 == media.getMediaType()) {
            showFragment(SoundArtistAlbumListFragment.newInstance(media), SoundArtistAlbumListFragment.TAG, true);
            // Cleared after the album-list screen is shown, so the new screen does not start with
            // a pending reload.
            SoundArtistAlbumListFragment.sReloadPending = false;
        } else if (5 == media.getMediaType()) {
            addFragment(PlaylistTrackFragment.newInstance(media));
        } else if (3 == media.getMediaType()) {
            // For type 3, null entries in `trackList` become null ids rather than being
            // dereferenced.
            if (trackList == null || trackList.size() == 0) {
                return;
            }
            String[] trackIdList = new String[trackList.size()];
            for (int i = 0; i < trackList.size(); i++) {
                MediaParcelable track = trackList.get(i);
                if (track != null) {
                    trackIdList[i] = track.getTrackId();
                } else {
                    trackIdList[i] = null;
                }
            }
            playMusic(position - headerCount, trackIdList);
        } else if (-2 == media.getMediaType()) {
            // This branch calls `getTrackId` on every entry directly, so `trackList` must contain
            // no null elements for type -2 rows.
            if (trackList == null || trackList.size() == 0) {
                return;
            }
            String[] trackIdList = new String[trackList.size()];
            for (int i = 0; i < trackList.size(); i++) {
                trackIdList[i] = trackList.get(i).getTrackId();
            }
            playMusic(position - headerCount, trackIdList);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false in every case, so the ListView still receives each event and scrolling and
        // clicks keep working. Only the hint overlay reacts here.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            touchStartY = event.getY();
            break;

        case MotionEvent.ACTION_MOVE:
            if (touchHintView != null) {
                // Distance is measured from the last ACTION_DOWN, in either direction. A 20-pixel
                // drag up or down dismisses the hint.
                if (Math.abs(event.getY() - touchStartY) >= 20.0f) {
                    dismissTouchHint();
                }
            }
            break;

        default:
            break;
        }

        return false;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        lastScrollFirstItem = firstVisibleItem;
    }

    @Override
    public void onPositive(DialogFragment f, Bundle args, int requestCode) {
        // Positive-button dispatch for dialogs identified by request code. Unknown codes just
        // close the current dialog.
        switch (requestCode) {
        case 402:
            // If any sound permission is denied on API 23+, the settings dialog is shown instead
            // and the ringtone is not set.
            if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
                if (permissionController.isAnyItemDenied(appContext)) {
                    permissionController.showSettingsDialog(activity);
                    break;
                }
            }
            // Without telephony the ringtone cannot be used for calls. An alert with request code
            // 403 is shown, which falls to the default case when confirmed.
            if (!AdvertisingHelper.hasTelephony(appContext)) {
                showAlertDialog(403, R.string.dialog_title_confirm, R.string.ringtone_message_cannot_calls);
                break;
            }
            // `selectedPosition` counts header rows, so `headerCount` is removed to reach the
            // `trackList` entry.
            MediaParcelable mediaParcelable = trackList.get(selectedPosition - headerCount);
            RingtoneHelper ringtoneHelper = new RingtoneHelper(appContext);
            try {
                // Passes (true, false) for the two flags; the neutral button passes (false, true).
                // An `IllegalArgumentException` from the helper is logged and reported as
                // unsupported.
                boolean success = ringtoneHelper.setRingtoneByPath(mediaParcelable.getFilePath(), true, false);
                dismissDialog();
                if (success) {
                    showToast(appContext.getString(R.string.ringtone_message_saved));
                } else {
                    showToast(appContext.getString(R.string.ringtone_message_failed));
                }
            } catch (IllegalArgumentException e) {
                Logger.logWarningException(TAG, e);
                showToast(appContext.getString(R.string.ringtone_message_device_not_support));
            }
            break;

        case 412:
            // Reached from the duplicate-name confirm in `showNewPlaylistDialog`. `searchEditText`
            // still holds the rejected name, so the reopened dialog starts with that text.
            dismissDialog();
            showNewPlaylistDialog();
            break;

        case 413:
            dismissDialog();
            // Reopens the add-tracks name dialog with the arguments saved when the duplicate name
            // was found.
            showAddToNewPlaylistDialog(targetPlaylistId, pendingTracks, pendingPlaylistFlag);
            break;

        case 416:
            MediaUtils.broadcastLibraryReset(appContext);
            dismissDialog();
            break;

        case 420:
            // Stores the checkbox state carried in "result_key" under "key_mix_playlist_confirm",
            // then moves on to the playlist type choice. Null args skip the save but still open
            // the type dialog.
            if (args != null) {
                boolean isPositiveSelected = args.getBoolean("result_key");
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
                sharedPref.edit().putBoolean("key_mix_playlist_confirm", isPositiveSelected).commit();
            }
            showPlaylistTypeDialog(false);
            break;

        default:
            dismissDialog();
            break;
        }
    }

    @Override
    public void onNegative(DialogFragment f, Bundle args, int requestCode) {
        // Negative-button dispatch. For 412 and 413 this path creates the playlist under the
        // duplicate name, while the positive path reopens the name dialog.
        switch (requestCode) {
        case 412:
            // Creates a playlist with the name still held in `searchEditText` and the type picked
            // earlier. A null result means creation failed.
            MediaParcelable media = new PlaylistRepository(appContext).createPlaylist(searchEditText.getText().toString(),
                    playlistTrackType);
            PlaylistTrackFragment fragment;
            if (media != null) {
                // The toast shows the name truncated to the length in the `playlist_new_success`
                // integer resource.
                showToast(getString(R.string.playlist_new_success, TextFormatter.truncate(searchEditText.getText().toString(), getResources()
                        .getInteger(R.integer.playlist_new_success))));
                fragment = PlaylistTrackFragment.newInstance(media);
                Bundle arguments = fragment.getArguments();
                // Extra arguments let the playlist screen know it was opened right after creation,
                // and whether it holds tracks or videos.
                arguments.putBoolean("from_create_first_playlist", true);
                arguments.putInt("track_or_video", playlistTrackType);
                addFragment(fragment);
            } else {
                showToast(getString(R.string.playlist_new_failure));
            }

            dismissDialog();
            searchEditText = null;
            break;

        case 413:
            // `toTrackIds` returns null when no pending track has a non-empty id, and that null is
            // passed on unchanged.
            Long[] ids = toTrackIds(pendingTracks);
            String name = searchEditText.getText().toString();
            media = MediaFileRemover.createPlaylistWithTracks(appContext, name, ids, playlistTrackType);
            if (media != null) {
                pendingPlaylist = media;
                // Success opens a 416 dialog whose message names the item looked up for
                // `targetPlaylistId` and the new playlist's name. Its negative action then opens
                // `pendingPlaylist`.
                showCommonDialog(416, android.R.drawable.ic_dialog_info, appContext
                        .getString(R.string.playlist_add_track_success_title), appContext.getString(R.string.playlist_add_track_success, TextFormatter
                        .truncate(MediaUtils.getTrackName(appContext, targetPlaylistId), getResources().getInteger(
                                R.integer.playlist_add_track_success)), TextFormatter.truncate(name, getResources().getInteger(
                                R.integer.playlist_add_track_success))), new String[]{appContext.getString(R.string.close), appContext
                        .getString(R.string.playlist_showing)});
            } else {
                showToast(appContext.getString(R.string.playlist_add_track_failure, TextFormatter.truncate(name, getResources().getInteger(
                        R.integer.playlist_add_track_failure))));
            }
            // Clears the saved duplicate-name state so a later 413 cannot act on stale tracks.
            pendingTracks = null;
            searchEditText = null;
            pendingPlaylistFlag = false;
            break;

        case 416:
            dismissDialog();
            // Broadcasts a library reset before opening the new playlist, so the library reflects
            // the tracks just added.
            MediaUtils.broadcastLibraryReset(appContext);
            addFragment(PlaylistTrackFragment.newInstance(pendingPlaylist));
            pendingPlaylist = null;
            break;

        case 419:
            dismissDialog();
            // Opens the playlist screen by type 1 with the quick-playlist label instead of by a
            // created playlist item.
            addFragment(PlaylistTrackFragment.newInstanceForType(1, appContext.getString(R.string.quick_playlist)));
            break;

        default:
            break;
        }
    }

    @Override
    public void onNeutral(DialogFragment f, Bundle args, int requestCode) {
        switch (requestCode) {
        case 402:
            // Same permission gate as the positive ringtone path.
            if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
                if (permissionController.isAnyItemDenied(appContext)) {
                    permissionController.showSettingsDialog(activity);
                    break;
                }
            }
            MediaParcelable mediaParcelable = trackList.get(selectedPosition - headerCount);
            RingtoneHelper ringtoneHelper = new RingtoneHelper(appContext);
            try {
                // Same flow as the positive 402 case but with the flags reversed.
                boolean success = ringtoneHelper.setRingtoneByPath(mediaParcelable.getFilePath(), false, true);
                dismissDialog();
                if (success) {
                    showToast(appContext.getString(R.string.ringtone_message_saved));
                } else {
                    showToast(appContext.getString(R.string.ringtone_message_failed));
                }
            } catch (IllegalArgumentException e) {
                Logger.logWarningException(TAG, e);
                showToast(appContext.getString(R.string.ringtone_message_device_not_support));
            }
            break;

        default:
            dismissDialog();
            break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops view and data references so nothing holds the old view hierarchy.
        clearViews();
        if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
            if (permissionController != null) {
                // Closes any open settings dialog so it does not outlive this view. A new
                // controller is created in the next `onViewCreated`.
                permissionController.dismissSettingsDialog();
                permissionController = null;
            }
        }
    }

    @Override
    public Loader<List<MediaParcelable>> onCreateLoader(int id, Bundle args) {
        // `args` must be non-null. A missing or negative "target_flag" returns no loader, and
        // `mediaLoader` keeps its previous value.
        if (args.getInt("target_flag", -1) > -1) {
            mediaLoader = new MediaListLoader(getActivity(), args);
            return mediaLoader;
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<List<MediaParcelable>> loader, List<MediaParcelable> data) {
        // Forwards to an overridable hook; the base hook does nothing.
        onMediaLoaded(loader, data);
    }

    public void onMediaLoaded(Loader<List<MediaParcelable>> loader, List<MediaParcelable> data) {
    }

    @Override
    public void onLoaderReset(Loader<List<MediaParcelable>> loader) {
    }

    @Override
    public void setEmptyText(CharSequence text) {
        ListView lv = getListView();
        // The list's empty view must be a TextView; any other view type fails the cast.
        TextView emptyView = (TextView) lv.getEmptyView();
        emptyView.setText(text);
    }

    @Override
    public String getTitle() {
        return appContext.getString(R.string.fragment_alarm_title);
    }

    /**
     * `root` must contain both `android.R.id.progress` and `android.R.id.list`. The progress bar's
     * parent and the list's parent get fixed numeric ids, and a list parent that is not a
     * FrameLayout, LinearLayout or RelativeLayout is left without one.
     */
    protected void setupListViewIds(View root) {
        ProgressBar progressBar = (ProgressBar) root.findViewById(android.R.id.progress);
        LinearLayout linearLayout = (LinearLayout) progressBar.getParent();
        linearLayout.setId(16711682);

        ListView listView = (ListView) root.findViewById(android.R.id.list);
        listView.setItemsCanFocus(false);

        ViewParent viewParent = listView.getParent();
        if (viewParent instanceof FrameLayout) {
            FrameLayout frameLayout = (FrameLayout) listView.getParent();
            frameLayout.setId(16711683);
        } else if (viewParent instanceof LinearLayout) {
            LinearLayout linearLayout2 = (LinearLayout) listView.getParent();
            linearLayout2.setId(16711683);
        } else if (viewParent instanceof RelativeLayout) {
            RelativeLayout relativeLayout = (RelativeLayout) listView.getParent();
            relativeLayout.setId(16711683);
        }
    }

    /**
     * Needs `layoutInflater` set first. The header is added as non-selectable and counted in
     * `headerCount`; call order between the two header methods decides which row sits first.
     */
    protected void addTotalHeader() {
        totalItemView = layoutInflater.inflate(R.layout.adapter_total_item, null);
        totalText = (TextView) totalItemView.findViewById(R.id.text_total);
        getListView().addHeaderView(totalItemView, null, false);
        headerCount++;
    }

    protected void addShuffleHeader() {
        shuffleItemView = layoutInflater.inflate(R.layout.adapter_shuffle_item, null);
        // Added as a selectable header with null data, so a tap on it reaches `onListItemClick`
        // and returns early there.
        getListView().addHeaderView(shuffleItemView);
        headerCount++;
    }

    protected void addBlankFooter() {
        blankLineView = layoutInflater.inflate(R.layout.adapter_blank_line, null);
        // Footer rows come after the items, so they do not change `headerCount` or the
        // position-to-index mapping.
        getListView().addFooterView(blankLineView, null, false);
    }

    protected void initLoadingView(View v) {
        loadingLibraryGroup = (RelativeLayout) v.findViewById(R.id.loading_library_group);
        SharedPreferences sharePref = PreferenceManager.getDefaultSharedPreferences(appContext);
        // The progress views are looked up only when the scan preference is on. Otherwise they
        // stay null, and the show and hide methods below skip them.
        if (sharePref.getBoolean("key_init_library_scan_enable", false)) {
            loadingLibraryGroup.setVisibility(View.VISIBLE);
            loadingProgress = (ProgressBar) v.findViewById(R.id.loading_progress);
            loadingProgressImage = (ImageView) v.findViewById(R.id.img_loading_progress);

            showLoadingAnimation();
        } else {
            loadingLibraryGroup.setVisibility(View.GONE);
        }
    }

    protected void dismissTouchHint() {
        if (touchHintView != null) {
            // Also set to null, which stops `onTouch` from measuring further drags.
            touchHintView.setVisibility(View.GONE);
            touchHintView = null;
        }
    }

    @SuppressLint("InlinedApi")
    protected void showPlaylistTypeDialog(final boolean newPlaylist) {
        AlertDialog.Builder builder;
        LayoutInflater inflater;
        // On API 11+ the dialog uses the Holo dark theme, and the inflater comes from the
        // builder's context so the layout matches it. Older devices inflate with a themed context
        // wrapper instead.
        if (11 <= Build.VERSION.SDK_INT) {
            builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
            inflater = LayoutInflater.from(builder.getContext());
        } else {
            builder = new AlertDialog.Builder(getActivity());
            inflater = LayoutInflater.from(new ContextThemeWrapper(appContext, R.style.Theme_Dialog_Login_Ksd));
        }

        final AlertDialog dialog = builder.setTitle(R.string.playlist_add_video_type_choice).create();

        View view = inflater.inflate(R.layout.dialog_playlist_type_choice, null);
        List<String> playlistTypeList = new ArrayList<String>();
        playlistTypeList.add(getString(R.string.playlist_add_video_type_track));
        playlistTypeList.add(getString(R.string.playlist_add_video_type_video));
        ListView listView = (ListView) view.findViewById(android.R.id.list);
        listView.setAdapter(new ArrayAdapter<String>(appContext, R.layout.adapter_playlist_type_choice_item, playlistTypeList));
        listView.setScrollingCacheEnabled(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                dialog.dismiss();
                // Row 0 selects type 1 and row 1 selects type 2. Any other row leaves
                // `playlistTrackType` unchanged.
                switch (position) {
                case 0:
                    playlistTrackType = 1;
                    break;
                case 1:
                    playlistTrackType = 2;
                    break;

                default:
                    break;
                }
                // With tracks waiting, the add-tracks name dialog follows; otherwise an empty
                // playlist is created through the plain name dialog.
                if (pendingTracks != null) {
                    showAddToNewPlaylistDialog(targetPlaylistId, pendingTracks, newPlaylist);
                } else {
                    showNewPlaylistDialog();
                }
            }
        });

        dialog.setView(view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        StoreDialogs.disableFocus(dialog, view);

        // Kept so `dismissDialog` can close it.
        alertDialog = dialog;
    }

    @SuppressLint("InlinedApi")
    protected void showNewPlaylistDialog() {
        // Text of the previous name field is carried over. This matters when the dialog is
        // reopened from the duplicate-name confirm.
        String playlistName = "";
        if (searchEditText != null) {
            playlistName = searchEditText.getText().toString();
        }
        searchEditText = new EditText(appContext);
        searchEditText.setText(playlistName);
        searchEditText.setSingleLine();
        // Input length is capped by the `playlist_edit_maxlength` integer resource.
        int maxLength = getResources().getInteger(R.integer.playlist_edit_maxlength);
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(maxLength);
        searchEditText.setFilters(FilterArray);
        AlertDialog.Builder builder = null;
        if (11 <= Build.VERSION.SDK_INT) {
            builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
        } else {
            builder = new AlertDialog.Builder(getActivity());
        }
        final AlertDialog dialog = builder.setTitle(R.string.playlist_new_title).setMessage(R.string.playlist_new_message).setView(searchEditText)
                .setPositiveButton(appContext.getString(R.string.save), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String inputText = searchEditText.getText().toString();
                        // A whitespace-only name closes the dialog without creating anything,
                        // since the save button's own check treats spaces as text.
                        if (TextUtils.isEmpty(inputText.trim())) {
                            dialog.dismiss();
                            searchEditText = null;
                        } else {
                            PlaylistRepository playlistRepository = new PlaylistRepository(appContext);
                            // On a duplicate title, `searchEditText` is left set so the 412
                            // handlers can read the name.
                            if (playlistRepository.playlistTitleExists(inputText)) {
                                showCommonDialog(412, android.R.drawable.ic_dialog_alert, getString(R.string.dialog_title_confirm),
                                        getString(R.string.playlist_new_confirm, TextFormatter.truncate(inputText, getResources().getInteger(
                                                R.integer.playlist_new_confirm))), new String[]{getString(R.string.cancel), getString(R.string.save)});
                            } else {
                                MediaParcelable media = playlistRepository.createPlaylist(inputText, playlistTrackType);
                                PlaylistTrackFragment fragment;
                                if (media != null) {
                                    showToast(appContext.getString(R.string.playlist_new_success, inputText));
                                    fragment = PlaylistTrackFragment.newInstance(media);
                                    Bundle arguments = fragment.getArguments();
                                    arguments.putBoolean("from_create_first_playlist", true);
                                    arguments.putInt("track_or_video", playlistTrackType);
                                    addFragment(fragment);
                                } else {
                                    showToast(appContext.getString(R.string.playlist_new_failure));
                                }
                                dialog.dismiss();
                                searchEditText = null;
                                // Reset so a later type choice has to be made again.
                                playlistTrackType = -1;
                            }
                        }
                    }
                }).setNegativeButton(appContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        searchEditText = null;
                    }
                }).create();
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Requests the soft keyboard each time the field gains focus.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Save is enabled as soon as any character is typed, spaces included.
                if (s != null && s.toString().length() > 0) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }
            }
        });
        dialog.show();
        // `AlertDialog` buttons exist only once the dialog is shown, so the initial enabled state
        // is set after `show()`. A carried-over name starts with save enabled.
        int textLength = searchEditText.getText().length();
        if (textLength > 0) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
        } else {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        }
        StoreDialogs.disableFocus(dialog);

        alertDialog = dialog;
    }

    @SuppressLint("InlinedApi")
    protected void showAddToNewPlaylistDialog(final String trackId, final List<MediaParcelable> tracks, final boolean newPlaylist) {
        String playlistName = "";
        if (searchEditText != null) {
            playlistName = searchEditText.getText().toString();
        }
        searchEditText = new EditText(appContext);
        searchEditText.setText(playlistName);
        searchEditText.setSingleLine();
        int maxLength = getResources().getInteger(R.integer.playlist_edit_maxlength);
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(maxLength);
        searchEditText.setFilters(FilterArray);

        AlertDialog.Builder builder = null;
        if (11 <= Build.VERSION.SDK_INT) {
            builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
        } else {
            builder = new AlertDialog.Builder(getActivity());
        }
        // `newPlaylist` chooses between the plain new-playlist texts and the add-tracks texts; the
        // rest of the flow is the same.
        final AlertDialog dialog = builder.setTitle(
                newPlaylist ? R.string.playlist_new_title : R.string.playlist_add_track_newlist_title).setMessage(
                newPlaylist ? R.string.playlist_new_message : R.string.playlist_add_track_newlist_message).setView(searchEditText).setPositiveButton(
                appContext.getString(R.string.save), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String inputText = searchEditText.getText().toString();
                        if (TextUtils.isEmpty(inputText.trim())) {
                            dialog.dismiss();
                            searchEditText = null;
                        } else {
                            PlaylistRepository playlistRepository = new PlaylistRepository(appContext);
                            if (playlistRepository.playlistTitleExists(inputText)) {
                                // Saves the arguments so request 413 can either reopen this dialog
                                // or create the playlist under the same name.
                                pendingTracks = tracks;
                                targetPlaylistId = trackId;
                                pendingPlaylistFlag = newPlaylist;

                                showCommonDialog(413, android.R.drawable.ic_dialog_alert, getString(R.string.dialog_title_confirm),
                                        getString(R.string.playlist_new_confirm, TextFormatter.truncate(inputText, getResources().getInteger(
                                                R.integer.playlist_new_confirm))), new String[]{getString(R.string.cancel), getString(R.string.save)});
                            } else {
                                // Creates the playlist and adds the tracks in one call. The type
                                // comes from the earlier type choice.
                                Long[] ids = toTrackIds(tracks);
                                MediaParcelable media = MediaFileRemover.createPlaylistWithTracks(appContext, inputText, ids, playlistTrackType);
                                if (media != null) {
                                    pendingPlaylist = media;
                                    showCommonDialog(416, android.R.drawable.ic_dialog_info, appContext
                                            .getString(R.string.playlist_add_track_success_title), appContext.getString(
                                            R.string.playlist_add_track_success, TextFormatter.truncate(MediaUtils.getTrackName(appContext, trackId),
                                                    getResources().getInteger(R.integer.playlist_add_track_success)), TextFormatter.truncate(
                                                    inputText, getResources().getInteger(R.integer.playlist_add_track_success))), new String[]{appContext
                                            .getString(R.string.close), appContext.getString(R.string.playlist_showing)});
                                } else {
                                    showToast(appContext.getString(R.string.playlist_add_track_failure, TextFormatter.truncate(inputText, getResources()
                                            .getInteger(R.integer.playlist_add_track_failure))));
                                }
                                dialog.dismiss();
                                searchEditText = null;
                                // Pending tracks are cleared on both save and cancel, so
                                // `showPlaylistTypeDialog` later falls back to the plain
                                // new-playlist dialog.
                                pendingTracks = null;
                            }
                        }
                    }
                }).setNegativeButton(appContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                searchEditText = null;
                pendingTracks = null;
            }
        }).create();
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null && s.toString().length() > 0) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }
            }
        });
        dialog.show();
        int textLength = searchEditText.getText().length();
        if (textLength > 0) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
        } else {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        }
        StoreDialogs.disableFocus(dialog);

        alertDialog = dialog;
    }

    /**
     * `tracks` must be non-null. Empty ids are skipped, and a non-numeric id would throw
     * `NumberFormatException` from `Long.valueOf`. For example, ids "12", "" and "7" give [12, 7],
     * while a list with no usable id gives null rather than an empty array.
     */
    private Long[] toTrackIds(List<MediaParcelable> tracks) {
        List<Long> ids = new ArrayList<Long>();
        for (int i = 0; i < tracks.size(); i++) {
            String id = tracks.get(i).getTrackId();
            if (!TextUtils.isEmpty(id)) {
                ids.add(Long.valueOf(id));
            }
        }
        if (ids.size() > 0) {
            return ids.toArray(new Long[ids.size()]);
        }
        return null;
    }

    @SuppressLint("InlinedApi")
    protected void showRegisterArtistDialog(final String artistId) {
        AlertDialog.Builder builder;
        LayoutInflater inflater;

        if (11 <= Build.VERSION.SDK_INT) {
            builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
            inflater = LayoutInflater.from(builder.getContext());
        } else {
            builder = new AlertDialog.Builder(getActivity());
            inflater = LayoutInflater.from(new ContextThemeWrapper(appContext, R.style.Theme_Dialog_Login_Ksd));
        }

        // Confirming calls the registerMyArtist hook. artistId is used only for the displayed name.
        final AlertDialog dialog = builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.dialog_title_confirm).setPositiveButton(
                appContext.getString(R.string.myartist_regist_confirm_ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        registerMyArtist();
                    }

                }).setNegativeButton(appContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();

        final View view = inflater.inflate(R.layout.dialog_myartist_regist, null);

        TextView confirmText = (TextView) view.findViewById(R.id.myartist_regist_confirm);
        confirmText.setText(appContext.getString(R.string.myartist_regist_confirm));

        TextView artistText = (TextView) view.findViewById(R.id.myartist_regist_artist);
        // The artist name is truncated to the length in the `myartist_regist_confirm` integer
        // resource.
        artistText.setText(TextFormatter.truncate(MediaUtils.getArtistName(appContext, artistId), getResources().getInteger(
                R.integer.myartist_regist_confirm)));

        TextView messageText = (TextView) view.findViewById(R.id.myartist_regist_message);
        messageText.setText(R.string.myartist_regist_message);
        dialog.setView(view);
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();

        StoreDialogs.disableFocus(dialog);

        // Kept so `dismissDialog` can close it.
        alertDialog = dialog;
    }

    /**
     * Hook for subclasses, run when the registration dialog is confirmed; empty here.
     */
    protected void registerMyArtist() {

    }

    /**
     * Hook for subclasses; empty here.
     */
    protected void onDataRefresh() {

    }

    protected boolean isLibraryNotReady() {
        // True only when the user is not logged in.
        if (!LoginHelper.isLoggedIn(appContext)) {
            return true;
        } else {
            return false;
        }
    }

    protected void showErrorMessage(int statusCode) {
        // The host activity must be a `BaseActivity`; the status code is passed on to the login
        // flow.
        LoginLauncher.startLogin((BaseActivity) getActivity(), statusCode);
    }

    protected boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
        // False when there is no active network or it is not connected.
        return activeInfo != null && activeInfo.isConnected();
    }

    @Override
    protected void dismissDialog() {
        // Closes this class's dialog first, then lets the base class close its own.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        super.dismissDialog();
    }

    protected void showProgressDialog() {
        // Built once and reused; later calls show the same fragment again under the "progress"
        // tag.
        if (progressDialog == null) {
            ProgressDialogFragment.Builder builder = new ProgressDialogFragment.Builder(getActivity());
            builder.setMessageResId(R.string.dialog_message_loading);
            progressDialog = builder.build();
        }
        progressDialog.show(getFragmentManager(), "progress");
    }

    protected void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * The pending playlist fields `pendingTracks`, `targetPlaylistId` and `playlistTrackType` are
     * not cleared here; everything else view-related or loaded is.
     */
    private void clearViews() {
        layoutInflater = null;
        mediaLoader = null;
        totalItemView = null;
        totalText = null;
        shuffleItemView = null;
        blankLineView = null;
        firstLayout = null;
        firstText = null;
        secondLayout = null;
        firstButton = null;
        secondButton = null;
        touchHintView = null;
        searchEditText = null;
        trackList = null;
        selectedTrackList = null;
        pendingPlaylist = null;
        currentMyArtist = null;
        artist = null;
        progressDialog = null;
        alertDialog = null;
        loadingLibraryGroup = null;
        loadingProgress = null;
        loadingProgressImage = null;
    }

    public void sendLibraryLog(String adapterArgument, String parentName) {
        // Sends a library event with the given argument and parent name and a value of 0.
        AnalyticsTracker.getInstance().trackEvent("LibraryInstrumentalMedia", adapterArgument, parentName, 0);
    }

    protected void sendMyArtistLog(String argument) {
        // Null arguments are not sent. Any exception from tracking is swallowed, so analytics
        // cannot interrupt the registration flow.
        if (argument != null) {
            try {
                AnalyticsTracker.getInstance().trackEvent("My_Artist", "register", argument, 0);
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Keeps the loading animation looping by hand. Each new animation gets this same listener, so
     * the chain runs until the group is hidden, the progress bar becomes visible, or the views are
     * released.
     */
    private final Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        public void onAnimationStart(Animation a) { // no action
        }

        public void onAnimationRepeat(Animation a) { // no action
        }

        public void onAnimationEnd(Animation a) {
            // Views are null after `clearViews` or when the scan preference was off, and then the
            // loop stops.
            if (loadingProgressImage == null || loadingProgress == null || loadingLibraryGroup == null) {
                return;
            }
            if (loadingProgress.getVisibility() != View.VISIBLE && loadingLibraryGroup.getVisibility() == View.VISIBLE) {
                loadingProgressImage.setAnimation(null);
                Animation newAnim = AnimationUtils.loadAnimation(appContext, R.anim.line_slide);
                newAnim.setRepeatMode(Animation.INFINITE);
                newAnim.setAnimationListener(animationListener);
                loadingProgressImage.startAnimation(newAnim);
            } else {
                loadingProgressImage.setAnimation(null);
            }
        }
    };

    public void hideLoadingViews() {
        if (loadingLibraryGroup != null) {
            loadingLibraryGroup.setVisibility(View.GONE);
        }
        if (loadingProgressImage != null) {
            loadingProgressImage.setVisibility(View.GONE);
        }
        if (loadingProgress != null) {
            loadingProgress.setVisibility(View.GONE);
        }
    }

    public void showLoadingAnimation() {
        if (loadingLibraryGroup == null || loadingProgress == null || loadingProgressImage == null) {
            return;
        }
        // Starts the loop only while the loading group is visible and the progress bar is not. In
        // every other case the image is made invisible, keeping its layout space.
        if (loadingLibraryGroup.getVisibility() == View.VISIBLE && loadingProgress.getVisibility() != View.VISIBLE) {
            Animation newAnim = AnimationUtils.loadAnimation(appContext, R.anim.line_slide);
            newAnim.setRepeatMode(Animation.INFINITE);
            newAnim.setAnimationListener(animationListener);
            loadingProgressImage.startAnimation(newAnim);
        } else {
            loadingProgressImage.setVisibility(View.INVISIBLE);
        }
    }

}
