/*
 * Shows the tracks or videos of one playlist in a list, either a user playlist passed in as parcel
 * data (type 0) or a built-in list picked by an integer type with a title (types 1 to 10). The
 * arguments bundle carries "playlist_type", "playlist_data" and "page_title". onCreateView picks
 * the media kind, onActivityCreated picks the adapter and starts loader 7 with a filter string,
 * and onMediaLoaded fills the adapter and builds trackIds and trackIdToParcel, which the shuffle
 * and play paths read later. Touches drive drag reordering: down starts a drag, move shifts the
 * row and autoscrolls, and up or cancel ends it and saves the order in a background task. Header
 * buttons open PlaylistEditFragment, and the row menu's delete asks for confirmation through
 * dialog 417, handled in onNegative.
 */
package jp.alvono.android.store.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.R;
import jp.alvono.android.store.VideoActivity;
import jp.alvono.android.store.adapter.PlaylistVideoAdapter;
import jp.alvono.android.store.adapter.TrackListAdapter;
import jp.alvono.android.store.util.TextFormatter;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.media.cache.PlaylistRepository;
import jp.alvono.android.store.media.MediaFileRemover;
import jp.alvono.android.store.view.DragSnapshotView;

/**
 * Fragment to representing users playlist.
 */
public class PlaylistTrackFragment extends LibraryFragment {
  /** tag */
  public static final String TAG = PlaylistTrackFragment.class.getSimpleName();
  /** adapter */
  private TrackListAdapter adapter;
  /** 1: track, 2: video */
  private int mediaKind;
  /** track ids in list order */
  private List<String> trackIds;
  /** track id to media data */
  private Map<String, MediaParcelable> trackIdToParcel;
  /** drag cell screenshot */
  private DragSnapshotView dragOverlay;
  /** last ACTION_DOWN event */
  private MotionEvent downEvent;
  /** true if now dragging */
  private boolean dragging = false;
  /** selected position index */
  private int pressedPosition;
  /** moveTargetPosition */
  private int moveTargetPosition;

  /**
   * ライフサイクル
   */
  @Override
  public void onLoadFinished(Loader<List<MediaParcelable>> loader, List<MediaParcelable> list) {
    // Loader results go through onMediaLoaded, so the override below is the single place where the
    // list is filled.
    onMediaLoaded(loader, list);
  }

  @Override
  public String getTitle() {
    // Both factories below put "page_title", so a fragment built through them always has a title
    // here.
    return getArguments().getString("page_title");
  }

  /**
   * インスタンスを生成します。 ユーザプレイリスト(Idあり)で使用します。
   * @param playlistData プレイリスト情報
   * @return PlaylistTrackFragment インスタンス
   */
  public static final PlaylistTrackFragment newInstance(final MediaParcelable playlistData) {
    // Type 0 marks a user playlist; "playlist_data" is read back in onCreateView,
    // onActivityCreated, onClick, onListItemClick and savePlaylistOrder.
    final Bundle bundle = new Bundle();
    bundle.putParcelable("playlist_data", playlistData);
    bundle.putInt("playlist_type", 0);
    bundle.putString("page_title", playlistData.getTitle());

    final PlaylistTrackFragment playlistFragment = new PlaylistTrackFragment();
    playlistFragment.setArguments(bundle);
    return playlistFragment;
  }

  /**
   * プレイリストの種類に合わせて PlaylistTrackFragment を生成します
   * @param playlistType プレイリストの種類
   * @param title アクションバータイトル
   * @return PlaylistTrackFragment インスタンス
   */
  public static final PlaylistTrackFragment newInstanceForType(final int playlistType,
      final String title) {
    // No "playlist_data" is stored, so the type 0 paths that read it get null; types 1 to 10 take
    // their filter string from resources in onActivityCreated.
    final Bundle bundle = new Bundle();
    bundle.putInt("playlist_type", playlistType);
    bundle.putString("page_title", title);

    final PlaylistTrackFragment playlistFragment = new PlaylistTrackFragment();
    playlistFragment.setArguments(bundle);
    return playlistFragment;
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Neither factory here sets this flag, so it is false unless the caller adds it to the
    // arguments; when true, the add screen is pushed at once on top of this list.
    final boolean openEditMode = getArguments().getBoolean("from_create_first_playlist",
        false);
    if (openEditMode) {
      final String addTrack = context
          .getString(R.string.actionbar_title_add_track);
      // １はトラック、２はビデオ
      int mode = getArguments().getInt("track_or_video", 1);
      String title = (2 == mode) ? context
          .getString(R.string.actionbar_title_add_video)
          : addTrack;
      // Edit mode 0 means add, matching the right-hand button in onClick; the delete button passes
      // 1.
      final PlaylistEditFragment fragment = PlaylistEditFragment.newInstance(
          (MediaParcelable) getArguments().getParcelable("playlist_data"),
              0, title);
      // The kind is written into the arguments bundle that newInstance created, after
      // construction, so the edit screen sees it.
      fragment.getArguments().putInt("track_or_video",
          mode);
      addFragment(fragment);
    }
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
      final Bundle savedInstanceState) {
    // Kept in the inherited field for later use outside this method.
    this.inflater = inflater;
    final View view = inflater.inflate(R.layout.fragment_playlisttrack_list,
        container, false);
    assignListContainerIds(view);
    // A drag overlay exists only for type 0 with supported playlist data, and always for type 1;
    // other types leave dragOverlay null and mediaKind at 0.
    final int playlistType = getArguments().getInt("playlist_type", 0);
    switch (playlistType) {
    case 0:
      final MediaParcelable playlistData = (MediaParcelable) getArguments().getParcelable("playlist_data");
      if (playlistData != null && !playlistData.getNonSupport()) {
        dragOverlay = new DragSnapshotView(getActivity());

        // The stored playlist's type string is parsed as the media kind, for example "2" gives
        // video; a missing playlist or empty type falls back to 1 (track).
        MediaParcelable playlist = MediaFileRemover.getPlaylistById(context, playlistData.getPlaylistId());
        String type = null;
        if (playlist != null) {
          type = playlist.getPlaylistType();
        }
        if (!TextUtils.isEmpty(type)) {
          mediaKind = Integer.parseInt(type);
        } else {
          mediaKind = 1;
        }
      }
      break;
    case 1:
      dragOverlay = new DragSnapshotView(getActivity());
      break;
    }
    return view;
  }

  @Override
  public void onViewCreated(final View view, final Bundle bundle) {
    super.onViewCreated(view, bundle);

    // These run in onViewCreated, before onActivityCreated passes headerCount to the adapter.
    initLoadingGroup(view);
    initUpdateButtons(view);
    addTotalHeader();
    addBlankFooter();
    addShuffleHeader();
    getListView().setFocusable(false);
  }

  @Override
  public void onActivityCreated(final Bundle bundle) {
    super.onActivityCreated(bundle);
    // The fragment receives every list touch through onTouch, which drives drag reordering and
    // closes the row menu.
    getListView().setOnTouchListener(this);
    // The filter is the playlist id for type 0 or a resource string for types 1 to 10; an unknown
    // type keeps "". displayActivator stays true only for types 0 and 1.
    String filter = "";
    final int playlistType = getArguments().getInt("playlist_type", 0);
    boolean displayActivator = true;
    switch (playlistType) {
    case 0:
      final MediaParcelable playlistData = (MediaParcelable) getArguments().getParcelable("playlist_data");
      if (playlistData != null) {
        filter = playlistData.getPlaylistId();
      }
      break;
    case 1:
      filter = context.getString(R.string.quick_playlist);
      break;
    case 2:
      filter = context.getString(R.string.recent_listen_track);
      displayActivator = false;
      break;
    case 3:
      filter = context.getString(R.string.well_listen_track);
      displayActivator = false;
      break;
    case 4:
      filter = context.getString(R.string.recent_downloaded_track);
      displayActivator = false;
      break;
    case 5:
      filter = context.getString(R.string.recent_downloaded_video);
      displayActivator = false;
      break;
    case 6:
      filter = context.getString(R.string.rating_5);
      displayActivator = false;
      break;
    case 7:
      filter = context.getString(R.string.rating_4);
      displayActivator = false;
      break;
    case 8:
      filter = context.getString(R.string.rating_3);
      displayActivator = false;
      break;
    case 9:
      filter = context.getString(R.string.rating_2);
      displayActivator = false;
      break;
    case 10:
      filter = context.getString(R.string.rating_1);
      displayActivator = false;
      break;
    }
    setEmptyText("");
    // The video adapter is used when the playlist's kind is 2 or for type 5; every other case,
    // including mediaKind 0, gets the track adapter.
    if (2 == mediaKind
        || 5 == playlistType) {
      adapter = new PlaylistVideoAdapter(getActivity(),
          R.layout.adapter_playlistvideo_item, headerCount, displayActivator);
    } else {
      adapter = new TrackListAdapter(getActivity(),
          R.layout.adapter_playlisttrack_item, headerCount, displayActivator);
    }
    setListAdapter(adapter);

    // The list stays hidden until onMediaLoaded calls setListShown(true).
    setListShown(false);
    // Loader id 7 is restarted rather than reused, so each new activity creation loads again with
    // the current filter instead of returning an earlier result.
    final Bundle loaderArgs = new Bundle(2);
    loaderArgs.putInt("target_flag", 7);
    loaderArgs.putString("filter", filter);
    getActivity().getSupportLoaderManager().restartLoader(
        7, loaderArgs, this);
  }

  @Override
  public void onStart() {
    super.onStart();
    // An unknown type leaves the name null, and then no screen is tracked.
    String name = null;
    final int playlistType = getArguments().getInt("playlist_type", 0);
    switch (playlistType) {
    case 0:
      name = "UserPlaylist";
      break;
    case 1:
      name = "QuickPlaylist";
      break;
    case 2:
      name = "RecentListenTrackList";
      break;
    case 3:
      name = "WellListenTrackList";
      break;
    case 4:
      name = "DownloadedMusicList";
      break;
    case 5:
      name = "DownloadedVideoList";
      break;
    case 6:
      name = "RatingList_5";
      break;
    case 7:
      name = "RatingList_4";
      break;
    case 8:
      name = "RatingList_3";
      break;
    case 9:
      name = "RatingList_2";
      break;
    case 10:
      name = "RatingList_1";
      break;
    }
    if(!TextUtils.isEmpty(name)){
      tracker.trackScreen("PlaylistTrack_" + name);
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // State is released only when no drag is running; during a drag the adapter, overlay and id
    // maps stay set.
    if (!dragging) {
      releaseState();
    }
  }

  /**
   * ロード完了時にリストを更新します。
   */
  @Override
  public void onMediaLoaded(final Loader<List<MediaParcelable>> loader,
      final List<MediaParcelable> list) {
    super.onMediaLoaded(loader, list);
    // After releaseState has nulled the adapter, a late loader result is ignored.
    if (adapter == null) {
      return;
    }
    mediaList = list;
    // The id list and map are rebuilt on each load, while adapter.add appends; refreshList clears
    // the adapter before it triggers a reload.
    trackIds = new ArrayList<String>();
    trackIdToParcel = new HashMap<String, MediaParcelable>();

    for (MediaParcelable data : list) {
      // Unsupported items are still shown but are left out of trackIds and the map, so shuffle and
      // play never include them.
      if (!data.getNonSupport()) {
        // An item without a track id gets a playlist track id built from its play order, for
        // example play order 3 gives "track3".
        if (data.getTrackId() == null) {
          data.setPlaylistTrackId("track" + data.getPlayOrder());
        }
        trackIds.add(data.getTrackId());
        trackIdToParcel.put(data.getTrackId(), data);
      }
      adapter.add(data);
    }
    adapter.notifyDataSetChanged();

    // When the fragment is not visible, the adapter is filled but the empty text, count header and
    // list visibility are not updated.
    if (!isVisible()) {
      return;
    }

    // An empty list shows the no-video or no-music text; the delete button is disabled only for
    // types 0, 1 and types outside 2 to 10, because the others hide the buttons in
    // initUpdateButtons.
    if (list.size() == 0) {
      if (2 == mediaKind) {
        setEmptyText(context.getString(R.string.no_video));
      } else {
        setEmptyText(context.getString(R.string.no_music));
      }
      final int playlistType = getArguments().getInt("playlist_type", 0);
      if (4 != playlistType
          && 5 != playlistType
          && 2 != playlistType
          && 3 != playlistType
          && 6 != playlistType
          && 7 != playlistType
          && 8 != playlistType
          && 9 != playlistType
          && 10 != playlistType) {
        headerButton.setEnabled(false);
      }
    } else {
      final int playlistType = getArguments().getInt("playlist_type", 0);
      if (2 == mediaKind
          || 5 == playlistType) {
        // For example, 12 loaded items give "12 " followed by the video or track word.
        totalCountText.setText(list.size()
            + " " + context.getString(R.string.video));
      } else {
        totalCountText.setText(list.size()
            + " " + context.getString(R.string.track));
      }
    }
    setListShown(true);
  }

  /**
   * ヘッダ、フッタボタン押下時の処理を行います。
   * @param v 選択されたビュー
   */
  @Override
  public void onClick(final View v) {
    // The left button opens the edit screen in delete mode (1) and the right in add mode (0); type
    // 0 passes the playlist parcel and its kind, type 1 uses the type-based factory, and other
    // types do nothing.
    final int playlistType = getArguments().getInt("playlist_type", 0);

    switch (v.getId()) {
    // プレイリスト削除（編集モード削除）ボタン
    case R.id.button_playlisttrack_update_left:
      switch (playlistType) {
      case 0:
        String deleteTrack = context
            .getString(R.string.actionbar_title_delete_track);
        String title = (2 == mediaKind) ? context
            .getString(R.string.actionbar_title_delete_video)
            : deleteTrack;
        PlaylistEditFragment fragmentUser = PlaylistEditFragment.newInstance(
            (MediaParcelable) getArguments().getParcelable("playlist_data"),
                1, title);
        fragmentUser.getArguments().putInt("track_or_video",
            mediaKind);
        addFragment(fragmentUser);
        break;
      case 1:
        String deleteQuick = context
            .getString(R.string.actionbar_title_delete_track);
        final PlaylistEditFragment fragment = PlaylistEditFragment.newInstance(
            playlistType, 1,
            deleteQuick);
        addFragment(fragment);
        break;
      }
      break;
    // プレイリスト追加（編集モード追加）ボタン
    case R.id.button_playlisttrack_update_right:
      switch (playlistType) {
      case 0:
        final String addTrack = context
            .getString(R.string.actionbar_title_add_track);
        String addTitle = (2 == mediaKind) ? context
            .getString(R.string.actionbar_title_add_video)
            : addTrack;
        PlaylistEditFragment fragmentUser = PlaylistEditFragment.newInstance(
            (MediaParcelable) getArguments().getParcelable("playlist_data"),
                0, addTitle);
        fragmentUser.getArguments().putInt("track_or_video",
            mediaKind);
        addFragment(fragmentUser);
        break;
      case 1:
        final String addQuick = context
            .getString(R.string.actionbar_title_add_track);
        final PlaylistEditFragment fragment = PlaylistEditFragment.newInstance(
            playlistType, 0,
            addQuick);
        addFragment(fragment);
        break;
      }
      break;
    default:
      // Clicks on other views go to LibraryFragment's handler.
      super.onClick(v);
      break;
    }
  }

  /**
   * リストアイテムを選択した場合の処理を行います。
   * @param l ListView
   * @param v View
   * @param position 選択されたリストのポジション
   * @param id リストアイテムID
   */
  @Override
  public void onListItemClick(final ListView l, final View v, final int position, final long id) {
    // Any exception thrown while handling the click is caught below, and the click then has no
    // further effect.
    try {
      final int playlistType = getArguments().getInt("playlist_type", 0);
      // A tap on the shuffle header plays the whole list, or shows a no-video or no-music toast
      // when trackIds is empty.
      if (shuffleHeaderView != null
          && shuffleHeaderView == v) {

        if (trackIds == null || trackIds.size() == 0) {
          switch (playlistType) {
          case 5:
            showToast(context.getString(R.string.no_video));
            break;
          default:
            showToast(context.getString(R.string.no_music));
          }
        } else if (trackIdToParcel != null && trackIdToParcel.size() > 0) {
          // Ids are collected in trackIds order; a slot stays null when its id has no entry in the
          // map.
          String[] ids = new String[trackIds.size()];
          for (int i = 0; i < trackIds.size(); i++) {
            MediaParcelable mediaParcelable = trackIdToParcel
                .get(trackIds.get(i));
            if (mediaParcelable != null) {
              ids[i] = mediaParcelable.getTrackId();
            }
          }

          // ビデオ
          switch (playlistType) {
          case 5:
            VideoActivity.startShuffled(getActivity(), ids);
            break;
          default:
            if (2 == mediaKind) {
              VideoActivity.startShuffled(getActivity(), ids);
            } else {
              // 音声
              playTracks(ids);
            }
          }
        }
        return;
      }
      final MediaParcelable data = (MediaParcelable) l
          .getItemAtPosition(position);
      // The clicked view's id tells apart the menu's delete item, the spinner area that toggles
      // the menu, and a plain row.
      switch (v.getId()) {
      case R.id.spinner_delete:
        // The playlist name shown in the message stays "" for types other than 0 and 1.
        String playlistName = "";
        switch (playlistType) {
        case 0:
          MediaParcelable playlist = (MediaParcelable) getArguments().getParcelable("playlist_data");
          if (playlist != null) {
            playlistName = playlist.getTitle();
          }
          break;
        case 1:
          playlistName = context.getString(R.string.quick_playlist);
          break;
        }

        // The message defaults to the track text; it becomes the video text when the playlist kind
        // is 2, or for other kinds when the item's file type is 16.
        int alertMessage = R.string.playlist_delete_track_confirm;
        switch (mediaKind) {
          case 2:
            alertMessage = R.string.playlist_delete_video_confirm;
            break;
          default:
            if (data != null) {
              if (Long.valueOf(16L).equals(data.getFileType())) {
                alertMessage = R.string.playlist_delete_video_confirm;
              }
            }
            break;
        }
        // Dialog id 417 is handled in onNegative, which removes the item at contextMenuPosition.
        showCommonDialog(417,
            android.R.drawable.ic_dialog_alert,
            context.getString(R.string.dialog_title_confirm),
            context.getString(alertMessage,
                TextFormatter.format(playlistName,
                getResources().getInteger(R.integer.playlist_delete_track_confirm))),
            new String[] {context.getString(R.string.cancel),
            context.getString(R.string.delete) });
        hideContextMenu();
        break;
      case R.id.layout_spinner:
        // Tapping the open row's spinner again closes the menu; tapping another row closes the old
        // menu before opening the new one.
        if (contextMenuView != null && contextMenuPosition == position) {
          hideContextMenu();
          break;
        }
        if (contextMenuView != null) {
          hideContextMenu();
        }
        v.setVisibility(View.VISIBLE);
        contextMenuView = v;
        contextMenuPosition = position;

        // margin is the visible height of the last child; for example, with a height of 100 and 40
        // visible, the second-to-last row scrolls by 60 and the last row scrolls by 160 so the
        // opened menu comes into view.
        int margin = l.getHeight()
            - l.getChildAt(l.getChildCount() - 1).getTop();
        int childHeight = l.getChildAt(
            l.getChildCount() - 1).getHeight();

        final int last = l.getLastVisiblePosition();
        if (last - 1 == position) {
          final int move = childHeight - margin;
          l.smoothScrollBy(move, this.context
              .getResources().getInteger(
                  R.integer.context_menu_scroll_duration));
        } else if (last == position) {
          final int move = childHeight + childHeight - margin;
          l.smoothScrollBy(move, this.context
              .getResources().getInteger(
                  R.integer.context_menu_scroll_duration));
        }
        break;
      default:
        l.setEnabled(false);
        // Only items with media type 5 are played here; null items and all other types go to the
        // base class handler.
        if (data == null || 5 != data.getMediaType()) {
          super.onListItemClick(l, v, position, id);
          break;
        }
        // Unsupported items show a toast and do not play.
        if (data.getNonSupport()) {
          String alertDesc = context.getString(R.string.non_support_data);
          showToast(alertDesc);
          break;
        }
        if (trackIds == null || trackIds.size() == 0) {
          break;
        }
        if (trackIdToParcel == null || trackIdToParcel.size() == 0) {
          break;
        }

        // The array follows trackIds order and falls back to the playlist track id when an item
        // has no track id; trackIndex is the item's place in trackIds, or -1 if it is not there.
        String[] trackIdArray = new String[trackIds.size()];
        for (int i = 0; i < trackIds.size(); i++) {
          MediaParcelable mediaParcelable = trackIdToParcel
              .get(trackIds.get(i));
          if (mediaParcelable != null) {
            // trackId can be null.
            if (mediaParcelable.getTrackId() != null) {
              trackIdArray[i] = mediaParcelable.getTrackId();
            } else {
              trackIdArray[i] = mediaParcelable.getPlaylistTrackId();
            }
          }
        }
        int trackIndex = trackIds.indexOf(data.getTrackId());

        // ビデオ
        switch (playlistType) {
        case 5:
          VideoActivity.startWithIndex(getActivity(), trackIdArray, trackIndex);
          break;
        default:
          if (2 == mediaKind) {
            VideoActivity.startWithIndex(getActivity(), trackIdArray, trackIndex);
          } else {
            // 音声
            playMusic(trackIndex, trackIdArray);
          }
        }
        break;
      }
    } catch (Exception e) {
      // 例外は無視する
    }
  }

  /**
   * タッチイベント処理を行います。
   * @param view タッチされたViewです。
   * @param motionEvent イベント情報です。
   * @return true:onTouchが反応を返した場合 false:onTouchが反応を返さなかった場合
   */
  @Override
  public boolean onTouch(final View view, final MotionEvent motionEvent) {
    // Returning true consumes the event, which happens only while a drag is being moved or ended;
    // ACTION_DOWN returns false even when a drag starts.
    boolean isTouched = false;
    switch (motionEvent.getAction()) {
    case MotionEvent.ACTION_DOWN:
      touchStartY = motionEvent.getY();
      downEvent = motionEvent;
      // A drag starts only if the adapter already reports a drag when the finger goes down.
      if (adapter.isDragging()) {
        startDrag(view, downEvent);
      }
      break;
    case MotionEvent.ACTION_UP:
    case MotionEvent.ACTION_CANCEL:
    case MotionEvent.ACTION_OUTSIDE:
      isTouched = endDrag(motionEvent);
      break;
    case MotionEvent.ACTION_MOVE:
      isTouched = continueDrag(motionEvent);
      // A vertical move of at least 5 px from the down point closes an open row menu, for example
      // from y 200 to y 206.
      if (contextMenuView != null) {
        float y = Math.abs(motionEvent.getY() - touchStartY);
        if (y >= 5) {
          hideContextMenu();
        }
      }
      break;
    default:
      break;
    }
    return isTouched;
  }

  /**
   * ダイアログのボタン押下時の処理です。削除確認ダイアログでは選択したトラックを削除します。
   * @param fragment DialogFragment
   * @param args 呼び出し元から渡されたデータ
   * @param id ダイアログID
   */
  @Override
  public void onNegative(final DialogFragment fragment, final Bundle args,
      final int id) {
    // The item is read by its list position, headers included, before the dialog id is checked.
    final MediaParcelable data = (MediaParcelable) getListView()
        .getItemAtPosition(contextMenuPosition);
    PlaylistRepository repository = new PlaylistRepository(context);
    switch (id) {
    case 417:
      final int playlistType = getArguments().getInt("playlist_type", 0);
      if (playlistType == 1) {
        // The quick playlist is saved again without the removed item; for example, with
        // contextMenuPosition 4 and headerCount 2, mediaList index 2 is dropped.
        int remove = contextMenuPosition - headerCount;
        List<String> trackIds = new ArrayList<String>();
        for (int i = 0; i < mediaList.size(); i++) {
          if (i != remove) {
            trackIds.add(mediaList.get(i).getTrackId());
          }
        }
        boolean result = repository.saveQuickPlaylistTracks(trackIds);
        if (result) {
          refreshList();
          String alertDesc = context.getString(R.string.playlist_delete_track_success);
          showToast(alertDesc);
        } else {
          dismissDialog();
          String alertDesc = context.getString(R.string.playlist_delete_track_failure);
          showToast(alertDesc);
        }
      } else {

        // Other types remove one entry by the numeric playlist id and playlist track id; the
        // success text also checks file type 16, while the failure text checks only the playlist
        // kind.
        boolean result = repository.removeTracksFromPlaylist(
            Long.valueOf(data.getPlaylistId()),
            new Long[] {Long.valueOf(data.getPlaylistTrackId()) });
        if (result) {
          refreshList();
          dismissDialog();
          String alertDesc = (2 == mediaKind
              || Long.valueOf(16L).equals(data.getFileType()))?
              context.getString(R.string.playlist_delete_video_success) :
              context.getString(R.string.playlist_delete_track_success);
          showToast(alertDesc);
        } else {
          dismissDialog();
          String alertDesc = (2 == mediaKind) ?
              context.getString(R.string.playlist_delete_video_failure) :
              context.getString(R.string.playlist_delete_track_failure);
          showToast(alertDesc);
        }
      }
      // The dialog is dismissed after either branch, whatever the result.
      dismissDialog();
      break;
    default:
      super.onNegative(fragment, args, id);
      break;
    }
  }

  /**
   * ドラッグを開始します。
   * @param view リストアイテムのView
   * @param motionEvent イベント
   * @return boolean 成功した場合true
   */
  private boolean startDrag(final View view, final MotionEvent motionEvent) {
    boolean isTouched;
    // The dragged row comes from the adapter; touchChildPosition counts the rows between the
    // touched row and the dragged row, and pointToPosition returning -1 counts as one past the
    // last visible row.
    dragging = false;
    final int position = adapter.getDragPosition();
    final View targetView = getChildViewAt(position + headerCount);

    final int eventX = (int) motionEvent.getX();
    final int eventY = (int) motionEvent.getY();
    int targetChildPosition = getListView().pointToPosition(eventX, eventY);
    int touchChildPosition;
    if (targetChildPosition >= 0) {
      touchChildPosition = targetChildPosition
          - (headerCount + position);
    } else {
      touchChildPosition = getListView().getLastVisiblePosition() - targetChildPosition
          - (headerCount + position);
    }
    // The overlay is drawn at the dragged row rather than under the finger; for example,
    // headerCount 2, position 3 and a touch on list position 7 give 2 rows, so with 80 px rows it
    // appears 160 px above the touch.
    int offsetY = targetView.getHeight() * touchChildPosition;

    int spinnerMenuHeight = 0;
    // The range check uses getCount, which includes header and footer rows.
    if (position >= 0 && position <= getListView().getCount() - 1) {

      // If the row menu is open on the dragged row, its height is passed to the overlay.
      if (contextMenuView != null) {
        if (position == contextMenuPosition - headerCount) {
          spinnerMenuHeight = contextMenuView.getHeight();
        }
        hideContextMenu();
      }

      // pressedPosition is kept for savePlaylistOrder, which looks up the stored row at this
      // index.
      pressedPosition = position;
      adapter.setDragPosition(pressedPosition);

      dragOverlay.showAt(eventX, eventY - offsetY, targetView,
          spinnerMenuHeight);

      adapter.notifyDataSetChanged();

      dragging = true;
      isTouched = true;
    } else {
      // 以後の処理をreturn falseで終わらせる
      isTouched = false;
    }
    return isTouched;
  }

  /**
   * ドラッグ中の処理を行います。
   * @param motionEvent イベント
   * @return boolean 成功した場合true
   */
  private boolean continueDrag(final MotionEvent motionEvent) {
    // Move events do nothing unless startDrag set the dragging flag.
    if (!dragging) {
      return false;
    }

    int x = (int) motionEvent.getX();
    int y = (int) motionEvent.getY();

    int targetChildPosition = getListView().pointToPosition(x, y);

    // Only rows between the headers and footers are targets; for example, headerCount 2, count 12
    // and one footer allow list positions 2 to 10, so moveTargetPosition runs from 0 to 8.
    if (targetChildPosition >= headerCount
        && targetChildPosition < getListView().getCount()
            - getListView().getFooterViewsCount()) {
      moveTargetPosition = targetChildPosition - headerCount;
      adapter.moveTrack(moveTargetPosition, mediaList);
    }

    // The overlay follows the finger even when it is over a header or footer.
    dragOverlay.updatePosition(x, y);

    adapter.notifyDataSetChanged();
    autoScroll(motionEvent);
    return true;
  }

  /**
   * ドラッグ終了時の処理を行います。
   * @param motionEvent イベント
   * @return boolean 成功した場合true
   */
  private boolean endDrag(final MotionEvent motionEvent) {
    boolean isTouched;
    if (dragging) {
      // The adapter and overlay are reset and the flag is cleared before saving, so later move
      // events are ignored.
      adapter.resetDrag();
      dragOverlay.dismiss();
      adapter.notifyDataSetChanged();

      dragging = false;
      savePlaylistOrder();
      isTouched = true;
    } else {
      // 以後の処理をreturn falseで終わらせる
      isTouched = false;
    }
    return isTouched;
  }

  /**
   * Returns the view at the specified position in the group.
   * @param position the position at which to get the view from
   * @return the view at the specified position or null if the position does
   *         not exist within the group
   */
  private View getChildViewAt(final int position) {
    // Child indexes are relative to the first visible row; for example, first visible 5 and
    // position 7 give child 2, and a row that is not visible gives null.
    return getListView().getChildAt(position - getListView().getFirstVisiblePosition());
  }

  /**
   * オートスクロールを行います。
   * @param event イベント
   */
  private void autoScroll(final MotionEvent event) {
    // For a 900 px list, fastBorder is 100 and slowBorder 225: y 50 scrolls by -25, y 150 by -8, y
    // 700 by 8, y 850 by 25, and y 500 returns without scrolling.
    int y = (int) event.getY();
    int height = getListView().getHeight();
    int centerY = height / 2;
    int centerX = getListView().getWidth() / 2;
    int fastBorder = height / 9;
    int slowBorder = height / 4;
    int padding;

    // 押下直後はスクロールしない
    if (event.getEventTime() - event.getDownTime() < 500L) {
      // During the first 500 ms after touch-down the padding is 0, so the row is re-set at its
      // current top and nothing moves.
      padding = 0;
    } else if (y < slowBorder) {
      padding = y < fastBorder ? -25 : -8;
    } else {
      if (y <= height - slowBorder) {
        return;
      }
      padding = y > height - fastBorder ? 25 : 8;
    }

    int position = getListView().pointToPosition(centerX, centerY);
    // If the center point falls on a divider, the lookup is tried again one divider height lower.
    if (position == -1) {
      position = getListView().pointToPosition(centerX,
          centerY + getListView().getDividerHeight());
    }
    View view = getChildViewAt(position);
    if (view != null) {
      // A positive padding lifts the row, showing later rows; for example, top 300 and padding 25
      // place it at 275.
      getListView().setSelectionFromTop(position, view.getTop() - padding);
    }
  }

  /**
   * for playlist sorting
   */
  private void savePlaylistOrder() {
    // Without loaded media there is nothing to save.
    if (mediaList == null) {
      return;
    }
    new AsyncTask<Void, Void, Boolean>() {
      /** track ids built in the background, published to the fragment on the UI thread */
      private List<String> trackIds;

      @Override
      protected Boolean doInBackground(final Void... params) {
        boolean result = true;
        try {
        // This runs off the UI thread and reads pressedPosition, moveTargetPosition and mediaList;
        // a NullPointerException, such as from missing playlist data, turns into a false result.
        PlaylistRepository repositry = new PlaylistRepository(context);
        int playlistType = getArguments().getInt("playlist_type", 0);

        if (playlistType == 0) {
          trackIds = new ArrayList<String>();
          MediaParcelable playlistData = (MediaParcelable) getArguments().getParcelable("playlist_data");

          // For type 0, the stored tracks are read again, and false is returned when either drag
          // index is past their end; the move is then stored using the play orders of the two
          // rows.
          List<MediaParcelable> trucks = repositry.getPlaylistTracks(Long.valueOf(playlistData.getPlaylistId()));
          String trackId = null;
          if (trucks.size() > pressedPosition) {
            trackId = trucks.get(pressedPosition).getTrackId();
          }
          if (trucks.size() <= pressedPosition || trucks.size() <= moveTargetPosition) {
            return false;
          }
          final Long pressedPlaylistTrackId = Long.valueOf(trucks
              .get(pressedPosition).getPlayOrder());
          final Long movingPlaylistTrackId = Long.valueOf(trucks.get(
              moveTargetPosition).getPlayOrder());
          // The new id order is taken from mediaList, which moveTrack was given during the drag.
          for (int i = 0; i < mediaList.size(); i++) {
            MediaParcelable data = mediaList.get(i);
            trackIds.add(data.getTrackId());
          }
          result = repositry.movePlaylistTrack(Long.valueOf(playlistData.getPlaylistId()),
              pressedPlaylistTrackId, movingPlaylistTrackId);

        } else if (playlistType == 1) {
          // For type 1, the track ids are saved in their current order, while the list handed back
          // to the fragment prefers playlist track ids.
          trackIds = new ArrayList<String>();
          List<String> trackids = new ArrayList<String>(mediaList.size());
          for (int i = 0; i < mediaList.size(); i++) {
            MediaParcelable data = mediaList.get(i);
            trackids.add(data.getTrackId());
            if (data.getPlaylistTrackId() != null) {
              trackIds.add(data.getPlaylistTrackId());
            } else {
              trackIds.add(data.getTrackId());
            }
          }
          result = repositry.saveQuickPlaylistTracks(trackids);
        }
        } catch (NullPointerException npe) {
          result = false;
        }
        return result;
      }

      @Override
      protected void onPostExecute(final Boolean result) {
        // This runs on the UI thread; on success the fragment takes the new id order, and on
        // failure the list is reloaded and a toast is shown. Types other than 0 and 1 return true
        // with null ids, so nothing changes.
        if (result && trackIds != null) {
          PlaylistTrackFragment.this.trackIds = trackIds;
        }
        if (!result) {
          refreshList();
          if (context != null) {
            String alertDesc = context.getString(R.string.playlist_sort_failure);
            showToast(alertDesc);
          }
        }
      }

    }.execute();
  }

  /**
   * プレイリスト内の曲のリフレッシュを行います。
   */
  private void refreshList() {
    // A reload happens only while visible with an adapter and loader; the list is hidden and
    // cleared, and onMediaLoaded refills it and shows it again.
    if (isVisible() && adapter != null && loader != null) {
      setListShown(false);
      adapter.clear();
      loader.onContentChanged();
    }
  }

  /**
   * 編集ボタン領域を初期化します。
   */
  private void initUpdateButtons(final View view) {
    // This runs from onViewCreated, after onCreateView has set mediaKind, so the video button
    // labels apply.
    headerLayout = (LinearLayout) view.findViewById(R.id.layout_playlisttrack_update);
    headerText = (TextView) view.findViewById(R.id.text_playlisttrack_update);
    footerLayout = (LinearLayout) view.findViewById(R.id.layout_playlisttrack_update_button);
    headerActionButton = (Button) view
        .findViewById(R.id.button_playlisttrack_update_right);
    headerActionButton.setOnClickListener(this);
    headerButton = (Button) view
        .findViewById(R.id.button_playlisttrack_update_left);
    headerButton.setOnClickListener(this);

    int playlistType = getArguments().getInt("playlist_type", 0);
    // Types 0, 1 and any type outside 2 to 10 show the edit buttons and hide the header text;
    // types 2 to 10 hide both the header and footer layouts.
    if (4 != playlistType
        && 5 != playlistType
        && 2 != playlistType
        && 3 != playlistType
        && 6 != playlistType
        && 7 != playlistType
        && 8 != playlistType
        && 9 != playlistType
        && 10 != playlistType) {
      headerText.setVisibility(View.GONE);
      if (2 == mediaKind) {
        headerActionButton
            .setText(R.string.playlisttrack_add_video_button);
        headerButton
            .setText(R.string.playlisttrack_delete_video_button);
      } else {
        headerActionButton
            .setText(R.string.playlisttrack_add_track_button);
        headerButton
            .setText(R.string.playlisttrack_delete_track_button);
      }
    } else {

      headerLayout.setVisibility(View.GONE);
      footerLayout.setVisibility(View.GONE);
    }
  }

  /**
   * データを削除します
   */
  private void releaseState() {
    // With the adapter null, onMediaLoaded returns early for any load that finishes later.
    adapter = null;
    trackIds = null;
    trackIdToParcel = null;
    dragOverlay = null;
    downEvent = null;
  }
}
