/*
 * Lets the user pick list rows, either to add tracks or videos to a playlist or to remove them
 * from one, as set by the arguments from the two factory methods. onActivityCreated picks the row
 * adapter and starts a loader whose id and target_flag depend on edit type, playlist type and
 * track_or_video. onMediaLoaded then fills the adapter and mediaList. In add mode the selection is
 * the checkedIds list kept by onListItemClick. Delete mode reads the ListView's checked positions,
 * asks for confirmation with dialog 418 and applies the removal in onNegative, and every path
 * closes the screen with clearBackStack on success, on cancel or when nothing is selected.
 */
package jp.alvono.android.store.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.Loader;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.store.R;
import jp.alvono.android.store.adapter.PlaylistEditAdapter;
import jp.alvono.android.store.adapter.PlaylistEditVideoAdapter;
import jp.alvono.android.store.util.TextFormatter;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.media.cache.PlaylistRepository;
import jp.alvono.android.store.media.MediaFileRemover;

public class PlaylistEditFragment extends LibraryFragment {

    /** クラス名. */
    public static final String TAG = PlaylistEditFragment.class.getSimpleName();

    /** adapter. */
    private PlaylistEditAdapter adapter;

    /** 選択した曲IDリスト. */
    private ArrayList<String> checkedIds = new ArrayList<String>();

    @Override
    public void onLoadFinished(Loader<List<MediaParcelable>> loader, List<MediaParcelable> result) {
        // Loader results go through onMediaLoaded, so the list is filled by one path only.
        onMediaLoaded(loader, result);
    }

    @Override
    public String getTitle() {
        // The title is the page_title argument that both factory methods set, so getArguments() is
        // expected to be non-null here.
        return getArguments().getString("page_title");
    }

    /**
     * 引数付きnewInstance.
     * @param playlistData MediaParcelableインスタンス
     * @param editType 編集種別 追加は0 削除は1
     * @param displayName タイトルバー表示文字列
     */
    public static final PlaylistEditFragment newInstance(MediaParcelable playlistData,
                                                         int editType, String displayName) {
        // Builds arguments for an existing playlist with playlist_type fixed at 0, the only type
        // for which onActivityCreated and onClick read playlist_data for the playlist id and
        // title.
        Bundle bundle = new Bundle();
        bundle.putParcelable("playlist_data", playlistData);
        bundle.putString("page_title", displayName);
        bundle.putInt("playlist_edit_type", editType);
        bundle.putInt("playlist_type", 0);
        PlaylistEditFragment fragment = new PlaylistEditFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * 引数付きnewInstance.
     * @param playlistType プレイリストタイプ
     * @param editType 編集種別 追加は0 削除は1
     * @param displayName タイトルバー表示文字列
     */
    public static final PlaylistEditFragment newInstance(int playlistType, int editType,
                                                         String displayName) {
        // Builds arguments for a playlist given only by its type, with no playlist_data. Type 1 is
        // handled in both add and delete. Types 2 to 5 only change the filter used for loading in
        // delete mode.
        Bundle bundle = new Bundle();
        bundle.putString("page_title", displayName);
        bundle.putInt("playlist_edit_type", editType);
        bundle.putInt("playlist_type", playlistType);
        PlaylistEditFragment fragment = new PlaylistEditFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        this.inflater = inflater;
        View view = this.inflater.inflate(R.layout.fragment_playlist_edit, container, false);
        assignListContainerIds(view);

        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The buttons are wired before onActivityCreated starts the loader, so headerActionButton
        // already exists when onMediaLoaded may disable it.
        initLoadingGroup(view);
        setupButtons(view);
        getListView().setFocusable(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Multiple choice makes the ListView keep its own checked positions, which delete mode
        // reads in onClick and onNegative.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Cleared so that ids picked before the view was recreated do not carry into a new add.
        checkedIds.clear();
        setEmptyText("");
        // Neither factory method sets track_or_video, so it reads 1 unless the arguments hold it
        // from elsewhere. The value 2 selects the video adapter here and the video strings in
        // every later branch.
        int trackOrVideo = getArguments().getInt("track_or_video", 1);
        if (2 == trackOrVideo) {
            adapter = new PlaylistEditVideoAdapter(getActivity(),
                    R.layout.adapter_playlisteditvideo_item);
        } else {
            adapter = new PlaylistEditAdapter(getActivity(), R.layout.adapter_playlistedit_item);
        }
        setListAdapter(adapter);
        // The list stays hidden until onMediaLoaded calls setListShown(true) while the fragment is
        // visible.
        setListShown(false);
        // 削除モードではプレイリスト内の曲を読み込む
        if (getArguments().getInt("playlist_edit_type", 0) == 1) {
            // The filter stays empty when playlist_type is outside 0 to 5, or when type 0 has no
            // playlist_data.
            String playlistId = "";
            switch (getArguments().getInt("playlist_type", 0)) {
            case 0:
                MediaParcelable item = getArguments()
                        .getParcelable("playlist_data");
                if (item != null) {
                    playlistId = item.getPlaylistId();
                }
                break;
            case 1:
                playlistId = appContext.getString(R.string.quick_playlist);
                break;
            case 2:
                playlistId = appContext.getString(R.string.recent_listen_track);
                break;
            case 3:
                playlistId = appContext.getString(R.string.well_listen_track);
                break;
            case 4:
                playlistId = appContext.getString(R.string.recent_downloaded_track);
                break;
            case 5:
                playlistId = appContext.getString(R.string.recent_downloaded_video);
                break;
            default:
                break;
            }
            // Delete mode loads the playlist's own contents: the loader id and target_flag are
            // both 7, and filter carries the playlist id or the string resource for the chosen
            // list.
            Bundle bundle = new Bundle(2);
            bundle.putInt("target_flag", 7);
            bundle.putString("filter", playlistId);
            // restartLoader, unlike initLoader, discards an earlier loader with the same id, so a
            // recreated view loads fresh data.
            getActivity().getSupportLoaderManager()
                         .restartLoader(7, bundle, this);
        } else {
            // Add mode loads the candidate items: id 8 for videos, id 0 for playlist type 1 and id
            // 13 for any other type, with target_flag always equal to the loader id.
            Bundle bundle = new Bundle(1);
            if (2 == trackOrVideo) {
                bundle.putInt("target_flag", 8);
                getActivity().getSupportLoaderManager().restartLoader(8, bundle,
                                                                      PlaylistEditFragment.this);
            } else {
                switch (getArguments().getInt("playlist_type", 0)) {
                case 1:
                    bundle.putInt("target_flag", 0);
                    getActivity().getSupportLoaderManager().restartLoader(0, bundle,
                            PlaylistEditFragment.this);
                    break;
                default:
                    bundle.putInt("target_flag", 13);
                    getActivity().getSupportLoaderManager().restartLoader(13,
                            bundle, PlaylistEditFragment.this);
                    break;
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.adapter = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(final View v) {
        // Only the delete branch uses these positions; add mode works from checkedIds instead.
        SparseBooleanArray checkedPositions = getListView().getCheckedItemPositions();
        int editType = getArguments().getInt("playlist_edit_type", 0);
        int playlistType = getArguments().getInt("playlist_type", 0);
        int trackOrVideo = getArguments().getInt("track_or_video", 1);
        switch (v.getId()) {
        case R.id.button_playlisttrack_update_left:
            // setupButtons labels the left button cancel, so it leaves without saving.
            clearBackStack();
            break;
        case R.id.button_playlisttrack_update_right:
            switch (editType) {
            case 0:
                // mediaList is null until the first load arrives, so a tap before then just closes
                // the screen.
                if (mediaList == null) {
                    clearBackStack();
                    return;
                }
                switch (playlistType) {
                case 0:
                    if (checkedIds.size() == 0) {
                        clearBackStack();
                        return;
                    }
                    // Each selected id must parse as a long, or Long.valueOf throws
                    // NumberFormatException. Ids follow tap order, not list order.
                    List<Long> checkedList = new ArrayList<Long>();
                    for (String id : checkedIds) {
                        checkedList.add(Long.valueOf(id));
                    }
                    MediaParcelable mediaParcelable = getArguments()
                            .getParcelable("playlist_data");
                    // On success the toast names the playlist, cut to the length in an integer
                    // resource, and the screen closes. On failure it stays open so the user can
                    // try again.
                    if (MediaFileRemover.addTracksToPlaylist(appContext,
                            Long.valueOf(mediaParcelable.getPlaylistId()).longValue(), checkedList.toArray(new Long[checkedList.size()]))) {
                        int resId = (trackOrVideo == 2 ? R.string.playlist_add_video_choice_success
                                : R.string.playlist_add_track_choice_success);
                        showToast(appContext.getString(resId, TextFormatter.truncate(mediaParcelable.getTitle(),
                                    getResources().getInteger(R.integer.playlist_add_track_choice_success))));
                        clearBackStack();
                    } else {
                        showToast(appContext.getString(R.string.playlist_add_track_failure, TextFormatter.truncate(mediaParcelable.getTitle(),
                                    getResources().getInteger(R.integer.playlist_add_track_failure))));
                    }
                    break;
                case 1:
                    if (checkedIds.size() == 0) {
                        clearBackStack();
                        return;
                    }
                    // The quick playlist takes the string ids as they are, stored through
                    // PlaylistRepository rather than MediaFileRemover.
                    boolean result = new PlaylistRepository(appContext).addQuickPlaylistTracks(checkedIds);
                    if (result) {
                        showToast(appContext.getString(R.string.playlist_add_track_choice_success,
                                                       appContext.getString(R.string.quick_playlist)));
                        clearBackStack();
                    } else {
                        showToast(appContext.getString(R.string.playlist_add_track_failure,
                                                       appContext.getString(R.string.quick_playlist)));
                    }
                    break;
                default:
                    break;
                }
                break;
            case 1:
                if (mediaList == null) {
                    clearBackStack();
                    return;
                }
                // Counts the checked rows among the loaded items. For example, rows 0 and 2
                // checked out of 5 gives 2, which is formatted into the confirmation text.
                int removeCount = 0;
                for (int i = 0; i < mediaList.size(); i++) {
                    if (checkedPositions.get(i)) {
                        removeCount++;
                    }
                }
                if (removeCount > 0) {
                    int resId = (trackOrVideo == 2 ? R.string.playlist_delete_video_choice_confirm
                            : R.string.playlist_delete_track_choice_confirm);
                    // Nothing is removed yet: the result of dialog 418, with cancel and delete as
                    // its buttons, is handled in onNegative.
                    showCommonDialog(418,
                                     android.R.drawable.ic_dialog_alert,
                                     appContext.getString(R.string.dialog_title_confirm),
                                     appContext.getString(resId, removeCount),
                                     new String[]{appContext.getString(R.string.cancel),
                                     appContext.getString(R.string.delete)});
                } else {
                    clearBackStack();
                }
                break;
            default:
                break;
            }
            break;
        default:
            super.onClick(v);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        // Toggles the row's track id, so a second tap on the same row takes it out again, and rows
        // that share a track id share one entry.
        String targetId = this.mediaList.get(position).getTrackId();
        if (checkedIds.contains(targetId)) {
            checkedIds.remove(targetId);
        } else {
            checkedIds.add(targetId);
        }

    }

    @Override
    public void onNegative(DialogFragment dialog, Bundle param, int dialogId) {
        // Applies the deletion confirmed in dialog 418, using the checked positions as they stand
        // when the dialog returns.
        int trackOrVideo = getArguments().getInt("track_or_video", 1);
        switch (dialogId) {
        case 418:
            SparseBooleanArray checkedPositions = getListView().getCheckedItemPositions();
            int playlistType = getArguments().getInt("playlist_type", 0);
            PlaylistRepository repository = new PlaylistRepository(appContext);
            switch (playlistType) {
            case 0:
                // Stored playlists remove by playlist-track id rather than track id, so each
                // checked row maps to its own entry in that playlist.
                List<Long> checkedList = new ArrayList<Long>();
                for (int i = 0; i < mediaList.size(); i++) {
                    if (checkedPositions.get(i)) {
                        checkedList.add(Long.valueOf(mediaList.get(i).getPlaylistTrackId()));
                    }
                }
                if (checkedList.size() == 0) {
                    clearBackStack();
                    break;
                }
                MediaParcelable mediaParcelable = getArguments().getParcelable("playlist_data");
                boolean result = repository.removeTracksFromPlaylist(
                        Long.valueOf(mediaParcelable.getPlaylistId()).longValue(),
                        checkedList.toArray(new Long[checkedList.size()]));
                if (result) {
                    dismissDialog();
                    int resId = (trackOrVideo == 2 ? R.string.playlist_delete_video_success
                            : R.string.playlist_delete_track_success);
                    showToast(appContext.getString(resId));
                    clearBackStack();
                } else {
                    dismissDialog();
                    int resId = (trackOrVideo == 2 ? R.string.playlist_delete_video_failure
                            : R.string.playlist_delete_track_failure);
                    showToast(appContext.getString(resId));
                }
                break;
            case 1:
                List<String> trackIds = new ArrayList<String>();
                for (int i = 0; i < mediaList.size(); i++) {
                    if (!checkedPositions.get(i)) {
                        // 選択されていない曲だけを残して保存する
                        trackIds.add(mediaList.get(i).getTrackId());
                    }
                }
                // Equal sizes mean no row was checked, so nothing is saved. For example, 5 rows
                // with rows 1 and 3 checked leave 3 ids, which replace the quick playlist's
                // contents.
                if (trackIds.size() == mediaList.size()) {
                    dismissDialog();
                    clearBackStack();
                    break;
                }
                boolean saveResult = repository.saveQuickPlaylistTracks(trackIds);
                if (saveResult) {
                    dismissDialog();
                    showToast(appContext.getString(R.string.playlist_delete_track_success));
                    clearBackStack();
                } else {
                    dismissDialog();
                    showToast(appContext.getString(R.string.playlist_delete_track_failure));
                }
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
        super.onPositive(dialog, param, dialogId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onMediaLoaded(final Loader<List<MediaParcelable>> loader,
                              final List<MediaParcelable> list) {
        // A result that arrives after onDestroyView finds adapter null and is dropped, and
        // mediaList keeps its earlier value.
        super.onMediaLoaded(loader, list);
        if (adapter != null) {
            this.mediaList = list;
            for (MediaParcelable mediaData : list) {
                adapter.add(mediaData);
            }
            adapter.notifyDataSetChanged();
            // Empty text and visibility change only while the fragment is visible. In add mode an
            // empty result also disables the completion button, since there is nothing to add.
            if (isVisible()) {
                if (list.size() == 0) {
                    setEmptyText(appContext.getString(R.string.no_music));
                    if (getArguments().getInt("playlist_edit_type", 0) == 0) {
                        headerActionButton.setEnabled(false);
                    }
                }
                setListShown(true);
            }
        }
    }

    /**
     * ボタン初期化.
     * @param rootView layoutとして指定されたViewインスタンス
     */
    private void setupButtons(View rootView) {
        // Assigns the inherited header fields and routes both buttons to onClick. The texts follow
        // edit type and track_or_video the same way onClick does: delete or completion on the
        // right, cancel on the left.
        headerLayout = (LinearLayout) rootView.findViewById(R.id.layout_playlisttrack_update);
        headerText = (TextView) rootView.findViewById(R.id.text_playlisttrack_update);
        footerLayout = (LinearLayout) rootView
                .findViewById(R.id.layout_playlisttrack_update_button);
        headerActionButton = (Button) rootView
                .findViewById(R.id.button_playlisttrack_update_right);
        headerActionButton.setOnClickListener(this);
        headerButton = (Button) rootView.findViewById(R.id.button_playlisttrack_update_left);
        headerButton.setOnClickListener(this);
        if (getArguments().getInt("playlist_edit_type", 0) == 1) {
            if (2 == getArguments().getInt("track_or_video", 1)) {
                headerText.setText(R.string.playlist_delete_video_choice_message);
            } else {
                headerText.setText(R.string.playlist_delete_track_choice_message);
            }
            headerActionButton.setText(R.string.delete);
        } else {
            if (2 == getArguments().getInt("track_or_video", 1)) {
                headerText.setText(R.string.playlist_add_video_choice_message);
            } else {
                headerText.setText(R.string.playlist_add_track_choice_message);
            }
            headerActionButton.setText(R.string.completion);
        }
        headerButton.setText(R.string.cancel);
    }

}
