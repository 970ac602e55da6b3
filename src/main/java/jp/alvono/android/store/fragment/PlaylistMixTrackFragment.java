/*
 * Shows the tracks of a mix playlist, given by the key_playlist_* arguments, under a header with
 * its title, artists and a button that copies the mix into a new playlist. onViewCreated adds the
 * header, and onActivityCreated fills it and starts loader 7 filtered by the playlist id.
 * onMediaLoaded then adds a footer chosen by track count, fills the adapter and keeps mediaList
 * for playback and saving. Tapping a row plays the whole list from that track. Tapping the add
 * button saves at once unless a playlist with that title exists, in which case dialog 415 asks
 * first and onNegative saves under selectedTitle.
 */
package jp.alvono.android.store.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import jp.alvono.android.store.R;
import jp.alvono.android.store.adapter.TrackListAdapter;
import jp.alvono.android.store.util.TextFormatter;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.media.cache.PlaylistRepository;
import jp.alvono.android.store.media.MediaFileRemover;

public class PlaylistMixTrackFragment extends LibraryFragment {

    /** クラス名. */
    public static final String TAG = PlaylistMixTrackFragment.class.getSimpleName();

    /**
     * Set in onActivityCreated and cleared in onDestroyView; onMediaLoaded does nothing while it
     * is null.
     */
    private TrackListAdapter trackAdapter;

    private TextView titleText;
    private TextView artistsText;

    /**
     * Read from key_playlist_mix_type. Values 0 and 1 pick the footer threshold, the footer image
     * and the tracked screen name.
     */
    private int mixType;

    /**
     * Title found on the last add tap, kept for the later dialog callback in onNegative.
     */
    private String selectedTitle;

    @Override
    public void onLoadFinished(Loader<List<MediaParcelable>> loader, List<MediaParcelable> result) {
        onMediaLoaded(loader, result);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        this.inflater = inflater;
        View view = this.inflater.inflate(R.layout.fragment_playlist_mix_list, container, false);
        assignListContainerIds(view);

        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initLoadingGroup(view);
        // The header is added before setListAdapter runs in onActivityCreated, which older
        // platform versions require for ListView headers. It also sets titleText and artistsText,
        // which onActivityCreated writes to.
        addMixHeader();
        getListView().setFocusable(false);
    }

    /**
     * ミックス情報のヘッダーを追加し、追加ボタンにイベントリスナを設定.
     */
    protected void addMixHeader() {
        View mixHeader = inflater.inflate(R.layout.adapter_playlist_mix_header_item, null);
        titleText = (TextView) mixHeader.findViewById(R.id.text_mix_title);
        artistsText = (TextView) mixHeader.findViewById(R.id.text_mix_artists);
        mixHeader.findViewById(R.id.group_mix_add).setOnClickListener(this);
        // The playlist id is stored as a Long tag, so onClick can read it back from the tapped
        // view.
        mixHeader.findViewById(R.id.group_mix_add)
                 .setTag(Long.valueOf(getArguments().getLong("key_playlist_id")));
        // Added as not selectable, so taps on the header do not reach onListItemClick.
        getListView().addHeaderView(mixHeader, null, false);
        headerCount++;
    }

    /**
     * リストのフッターに、マイミックスの説明文を表す画像を表示する.
     * @param mixType マイミックスの種類
     */
    protected void addMixFooter(int mixType) {
        View mixFooter = inflater.inflate(R.layout.adapter_playlist_mix_footer_item, null);
        ImageView descrption = (ImageView) mixFooter.findViewById(R.id.img_description);
        // Only type 0 gets the artist image; any other value gets the other image.
        if (mixType == 0) {
            descrption.setImageResource(R.drawable.pl_myartist);
        } else {
            descrption.setImageResource(R.drawable.pl_todaysmix);
        }
        getListView().addFooterView(mixFooter, null, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setOnTouchListener(this);
        long playlistId = getArguments().getLong("key_playlist_id");
        String artists = getArguments().getString("key_playlist_artists");
        mixType = getArguments().getInt("key_playlist_mix_type");
        String title = getArguments().getString("key_playlist_title");
        titleText.setText(title);
        artistsText.setText(artists);
        setEmptyText("");
        // The adapter receives headerCount, which addMixHeader has already incremented.
        trackAdapter = new TrackListAdapter(getActivity(), R.layout.adapter_playlisttrack_item,
                headerCount, false);
        setListAdapter(trackAdapter);
        setListShown(false);
        Bundle bundle = new Bundle(2);
        bundle.putInt("target_flag", 7);
        // The playlist id is passed to the loader as a decimal string filter, with the loader id
        // and target_flag both 7.
        bundle.putString("filter", String.valueOf(playlistId));
        getActivity().getSupportLoaderManager()
                .restartLoader(7, bundle, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        String screenName = null;
        // Only types 0 and 1 have a screen name. Any other type, or a null tracker, skips
        // tracking.
        switch (mixType) {
        case 0:
            screenName = "MyArtistMixPlayList";
            break;
        case 1:
            screenName = "TodaysMixPlaylist";
            break;
        default:
            break;
        }
        if (!TextUtils.isEmpty(screenName) && tracker != null) {
            tracker.trackScreen(screenName);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.trackAdapter = null;
    }

    @Override
    public void onMediaLoaded(final Loader<List<MediaParcelable>> loader,
                              final List<MediaParcelable> list) {
        super.onMediaLoaded(loader, list);
        if (trackAdapter != null) {
            this.mediaList = list;
            int count = 0;
            // Each non-empty load adds a footer: the description image for a short mix, a blank
            // footer otherwise. For example, mixType 0 with 8 tracks is under 12 and shows the
            // artist image, while mixType 1 with 10 tracks is not under 10 and gets the blank
            // footer.
            if (list != null) {
                count = list.size();
                if (count > 0) {
                    if (mixType == 0) {
                        if (count < 12) {
                            addMixFooter(0);
                        } else {
                            addBlankFooter();
                        }
                    } else {
                        if (count < 10) {
                            addMixFooter(1);
                        } else {
                            addBlankFooter();
                        }
                    }
                    sendMixEvent(null);
                    for (MediaParcelable mediaData : list) {
                        trackAdapter.add(mediaData);
                    }
                }
            }
            trackAdapter.notifyDataSetChanged();
            if (isVisible()) {
                // A null or empty result shows the no_music text once the fragment is visible.
                if (list == null || count <= 0) {
                    setEmptyText(appContext.getString(R.string.no_music));
                }
                setListShown(true);
            }

        }
    }

    /**
     * Mixイベント送信.
     * @param mixKind イベントのラベル
     */
    private void sendMixEvent(String mixKind) {
        if (!TextUtils.isEmpty(mixKind) && tracker != null) {
            tracker.trackEvent("Mix_Playlist", mixKind, "view", 0);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
        case R.id.group_mix_add:
            // Clicks reach this branch only when the tag is a Long, as set in addMixHeader.
            if (v.getTag() instanceof Long) {
                long playlistId = (Long) v.getTag();
                // The title comes from the stored playlist found by this id and is kept in
                // selectedTitle for the dialog path.
                String title = MediaFileRemover.getPlaylist(appContext, String.valueOf(playlistId)).getTitle();
                selectedTitle = title;
                // An existing title opens confirmation dialog 415, with cancel and save as its
                // buttons; otherwise the copy is made at once.
                if (new PlaylistRepository(appContext).playlistTitleExists(title)) {
                    showCommonDialog(
                            415,
                            android.R.drawable.ic_dialog_alert,
                            getString(R.string.dialog_title_confirm),
                            getString(R.string.playlist_edit_confirm,
                                      TextFormatter.truncate(title, getResources()
                                              .getInteger(R.integer.playlist_edit_confirm))),
                            new String[]{getString(R.string.cancel), getString(R.string.save)});
                } else {
                    saveAsNewPlaylist(title);
                }
            }
            break;
        default:
            super.onClick(v);
        }
    }

    /**
     * 新しいプレイリストとして保存.
     * @param title タイトル（プレイリスト名）
     */
    private boolean saveAsNewPlaylist(String title) {
        if (mediaList != null) {
            // Track ids keep list order, and an empty id leaves its slot null.
            Long[] trackIds = new Long[mediaList.size()];
            for (int i = 0; i < mediaList.size(); i++) {
                String trackId = mediaList.get(i).getTrackId();
                if (!TextUtils.isEmpty(trackId)) {
                    trackIds[i] = Long.valueOf(trackId);
                }
            }
            // Any non-null result from createPlaylist counts as success. Nothing is saved while
            // mediaList is still null before the first load.
            if (MediaFileRemover.createPlaylist(appContext, title, trackIds, 1) != null) {
                showToast(getString(
                        R.string.playlist_new_success,
                        TextFormatter.truncate(title,
                                getResources().getInteger(R.integer.playlist_new_success))));
            } else {
                showToast(getString(R.string.playlist_new_failure));
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        // Every loaded track id is passed so playback can go on through the list. Position counts
        // header rows, so headerCount is subtracted: position 3 with one header plays index 2.
        if (mediaList != null && mediaList.size() != 0) {
            String[] trackIds = new String[mediaList.size()];
            for (int tmpIndex = 0; tmpIndex < mediaList.size(); tmpIndex++) {
                trackIds[tmpIndex] = mediaList.get(tmpIndex).getTrackId();
            }
            playMusic(position - headerCount, trackIds);
        }
    }

    @Override
    public void onNegative(DialogFragment dialog, Bundle param, int dialogId) {
        // The result of dialog 415 saves the mix under the title found at tap time; other dialog
        // ids go to the base class.
        switch (dialogId) {
        case 415:
            saveAsNewPlaylist(selectedTitle);
            break;
        default:
            super.onNegative(dialog, param, dialogId);
            break;
        }
    }

}
