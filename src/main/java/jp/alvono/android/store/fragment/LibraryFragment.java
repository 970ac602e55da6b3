/*
 * Base for library list screens: it sets up the list, its headers and footers, a per-row action
 * menu (add to playlist, ringtone, track info, quick playlist, delete) and the routing of row taps
 * by media type to playback or to drill-down fragments. Dialog answers return through onPositive,
 * onNegative and onNeutral keyed by numeric request codes, so each dialog raised here pairs with a
 * case in those callbacks. Fields such as contextMenuPosition, pendingTracks, pendingPlaylistName,
 * trackOrVideo and playlistNameInput carry state from the dialog that asks to the callback that
 * acts. headerCount grows with each header added and turns list positions into mediaList indices.
 * Subclasses feed data through onMediaLoaded and fill hooks such as onTrackIdSelected and
 * registerMyArtist, and releaseViews in onDestroyView drops the held views and data.
 */
package jp.alvono.android.store.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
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
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.MyPageActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.adapter.PlaylistAddTrackAdapter;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.conn.appfront.v2.response.data.Artist2;
import jp.alvono.android.store.dialog.LibraryInfoDialogFragment;
import jp.alvono.android.store.dialog.PlaylistMixConfirmDialogFragment;
import jp.alvono.android.store.dialog.ProgressDialogFragment;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.login.LoginLauncher;
import jp.alvono.android.store.media.MediaFileRemover;
import jp.alvono.android.store.media.MediaListLoader;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.media.MediaScannerReceiver;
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
 * <p>ライブラリ用Fragmentの共通処理
 */
public abstract class LibraryFragment extends BaseListFragment
		implements LoaderManager.LoaderCallbacks<List<MediaParcelable>>, View.OnClickListener, View.OnTouchListener {
	/**
	 * Log tag used when a ringtone request throws IllegalArgumentException.
	 */
	private static final String TAG5 = LibraryFragment.class.getSimpleName();
	/** 一覧表示用データ */
	protected List<MediaParcelable> mediaList;
	/** リストのヘッダー数 */
	protected int headerCount = 0;
	/**
	 * Title of the track being added to a playlist; it is shown in the success message and is kept
	 * here while a duplicate-name prompt (request 413) is open, so the input can be reopened with
	 * the same values.
	 */
	private String pendingPlaylistName;

	/**
	 * Static, so a single popup reference is shared by every instance of every subclass;
	 * dismissTrackInfo and the popup's close button clear it.
	 */
	protected static PopupWindow trackInfoPopup;
	/**
	 * Row view whose action menu is open, or null when none is open; onTouch, showTrackInfo and
	 * the row-tap toggle all test it.
	 */
	protected View contextMenuView = null;
	/**
	 * List position (headers included) of the row whose menu was opened last. hideContextMenu does
	 * not reset it, so the ringtone callbacks for request 402 can still find the item after the
	 * menu has closed.
	 */
	protected int contextMenuPosition = -1;

	/**
	 * Updated on every scroll callback with the first visible adapter position.
	 */
	protected int firstVisiblePosition = 0;

	/**
	 * Y position of the last ACTION_DOWN, used by onTouch to measure drag distance.
	 */
	protected float touchStartY = 0;
	protected int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

	protected BroadcastReceiver mediaReceiver = null;

	/**
	 * When set and carrying a my-artist id, that id is copied onto an album before its track list
	 * is opened.
	 */
	protected MediaParcelable artistSource;
	/**
	 * Fallback artist whose id becomes an album's rc artist id when the album has none.
	 */
	protected Artist2 artist;

	/** ローディングダイアログ */
	protected ProgressDialogFragment progressDialog;
	/** ローダー */
	protected Loader<List<MediaParcelable>> loader;
	/**
	 * Last AlertDialog built here; dismissDialog closes it before delegating to the superclass.
	 */
	protected AlertDialog currentDialog;

	/** プレイリスト名入力フィールド */
	protected EditText playlistNameInput;
	/** 選択したプレイリスト */
	protected MediaParcelable addedPlaylist;

	protected List<MediaParcelable> pendingMedia;

	/**
	 * Playlist kind passed to playlist creation: set to 1 on the track add path, to 1 or 2 by the
	 * type chooser, and back to -1 after a plain new playlist is created.
	 */
	protected int trackOrVideo;

	/**
	 * Tracks waiting to be added while a duplicate-name prompt or the type chooser is open;
	 * cleared once they are used.
	 */
	protected List<MediaParcelable> pendingTracks;

	/**
	 * Whether the pending input dialog was opened in new-playlist mode, restored when request 413
	 * reopens it.
	 */
	private boolean newPlaylistMode = false;

	protected int pendingRequestCode = -1;

	/** インフレーター */
	protected LayoutInflater inflater;

	/**
	 * Application context taken in onAttach, so it does not hold the Activity.
	 */
	protected Context context;
	/** ローディングView */
	protected RelativeLayout loadingGroup;
	protected ProgressBar loadingProgress;
	protected ImageView loadingImage;
	/** ライブラリUpdateボタン */
	protected Button libraryUpdateButton;
	/** 購入実績Updateボタン */
	protected Button purchaseUpdateButton;
	/** シャッフル再生ビュー */
	protected View shuffleHeaderView;
	/** フッターView */
	protected View albumFooterView;
	protected View blankFooterView;
	protected LinearLayout headerLayout;
	protected TextView headerText;
	protected LinearLayout footerLayout;
	protected Button headerActionButton;
	protected Button headerButton;

	/** ライブラリEmpty時の表示 */
	protected View purchaseEmptyView;
	protected TextView totalCountText;
	protected View totalHeaderView;

	/**
	 * Created only on API 23 and above in onViewCreated, so every use of it is behind the same SDK
	 * check.
	 */
	private PermissionController permissionHelper = null;

	/**
	 * Hands every finished load to onMediaLoaded, which subclasses override to show the data.
	 */
	@Override
	public void onLoadFinished(final Loader<List<MediaParcelable>> loader, final List<MediaParcelable> data) {
		onMediaLoaded(loader, data);
	}

	@Override
	public String getTitle() {
		return appContext.getString(R.string.fragment_library_title);
	}

	@Override
	public boolean hasTitle() {
		return true;
	}

	/**
	 * Keeps the application context of the attaching Activity in the context field.
	 */
	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		context = activity.getApplicationContext();
	}

	/**
	 * headerCount is reset here because each new view hierarchy adds its headers again, and a
	 * stale count would shift every position-to-index conversion.
	 */
	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		headerCount = 0;
		// PermissionController初期化
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			permissionHelper = new PermissionController(PermissionNames.LIBRARY_PERMISSIONS);
		}
	}

	/**
	 * The list reports scroll and context-menu events back to this fragment, gets a 1 pixel
	 * light-gray divider, and the fragment asks to contribute to the options menu.
	 */
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ListView listView = getListView();
		listView.setOnScrollListener(this);
		listView.setOnCreateContextMenuListener(this);
		Resources res = getResources();
		Drawable colorDiv = new ColorDrawable(res.getColor(R.color.base_color_light_gray));
		listView.setDivider(colorDiv);
		listView.setDividerHeight(1);
		setHasOptionsMenu(true);
	}

	/**
	 * The list is re-enabled here because a row tap disables it until the screen comes back, and
	 * any scan animation is resumed.
	 */
	@Override
	public void onStart() {
		super.onStart();
		startLoadingAnimation();
		getListView().setEnabled(true);
	}

	/**
	 * Hides the scan indicator when the screen is no longer visible.
	 */
	@Override
	public void onStop() {
		super.onStop();
		hideLoading();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onClick(final View view) {
		// Handles the empty-library buttons wired in showEmptyPurchaseView and the info button
		// added by addInfoButton.
		switch (view.getId()) {
			case R.id.btn_library_update:
				// A rescan starts only when no scan is running; otherwise a toast says a scan is
				// already in progress, and the analytics event is sent either way.
				if (!MediaScannerReceiver.isScanning()) {
					MediaUtils.rescanMedia(appContext, true, true);
				} else {
					Toast.makeText(appContext, R.string.settings_library_scanning_msg, Toast.LENGTH_SHORT).show();
				}
				AnalyticsTracker.getInstance().trackEvent("library", "item_click", "library_0_libraryupdate", 0);
				break;
			case R.id.btn_purchase_update:
				AnalyticsTracker.getInstance().trackEvent("library", "item_click", "library_0_ksd", 0);
				// Opens MyPageActivity with an action string that asks it to start on the purchase
				// history.
				Intent intent = new Intent(appContext, MyPageActivity.class);
				intent.setAction("jp.alvono.android.store.MyPageActivity.START_PURCHASE_HISTORY");
				startActivity(intent);
				break;
			case R.id.img_btn_info:
				final LibraryInfoDialogFragment dialogFragment = new LibraryInfoDialogFragment();
				dialogFragment.show(getFragmentManager(), "library_info_dialog");
				break;
			default:
		}
	}

	/**
	 * Three paths: the shuffle header plays the whole list, rows inside the action menu run that
	 * action, and any other tap routes by the item's media type. Positions here include headers,
	 * so mediaList indices are position minus headerCount.
	 */
	@Override
	public void onListItemClick(final ListView l, final View v, final int position, final long id) {
		super.onListItemClick(l, v, position, id);
		// Uses appContext here, not the context field set in onAttach.
		Context context = appContext;
		if (shuffleHeaderView != null && shuffleHeaderView == v) {
			if (mediaList == null || mediaList.size() == 0) {
				if (context != null) {
					showToast(context.getString(R.string.no_music));
				}
				return;
			}
			// The array is as long as mediaList so indices line up with playback positions;
			// entries whose media type is -1, -3 or -4 are left null.
			String[] trackIds = new String[mediaList.size()];
			for (int i = 0; i < mediaList.size(); i++) {
				MediaParcelable item = mediaList.get(i);
				if (item.getMediaType() != -1
						&& item.getMediaType() != -3
						&& item.getMediaType() != -4) {
					trackIds[i] = item.getTrackId();
				}
			}
			playTracks(trackIds);
		} else {
			// Taken from the list view, so header rows have no item here and only the menu cases
			// that check for null stop early.
			MediaParcelable selectedItem = (MediaParcelable) l.getItemAtPosition(position);
			switch (v.getId()) {
				case R.id.layout_spinner:
					// Tapping the row whose menu is already open closes it, so the spinner layout
					// toggles.
					if (contextMenuView != null && contextMenuPosition == position) {
						hideContextMenu();
						break;
					}
					if (contextMenuView != null) {
						hideContextMenu();
					}
					// Any other open menu is closed first, then this row's menu is shown and its
					// view and position are remembered.
					v.setVisibility(View.VISIBLE);
					contextMenuView = v;
					contextMenuPosition = position;
					// 末尾付近の項目ではメニューが見えるようにスクロールする
					int visibleHeight = l.getHeight() - l.getChildAt(l.getChildCount() - 1).getTop();
					int childHeight = l.getChildAt(l.getChildCount() - 1).getHeight();
					// visibleHeight is how much of the last child shows on screen. Example: list
					// height 1000, last child top 900, child height 150 gives visibleHeight 100; a
					// tap on the second-to-last visible row scrolls 150 - 100 = 50, a tap on the
					// last one scrolls 300 - 100 = 200, so the opened menu comes into view.
					int lastVisiblePosition = l.getLastVisiblePosition();
					if (lastVisiblePosition - 1 == position) {
						if (context != null) {
							l.smoothScrollBy(childHeight - visibleHeight,
									context.getResources().getInteger(R.integer.context_menu_scroll_duration));
						}
						break;
					}
					if (lastVisiblePosition == position && context != null) {
						l.smoothScrollBy(childHeight + childHeight - visibleHeight,
								context.getResources().getInteger(R.integer.context_menu_scroll_duration));
					}
					break;
				case R.id.spinner_playlist:
					if (appContext != null) {
						// Playlists reporting getNonSupport() are left out of the choice.
						List<MediaParcelable> allPlaylist = MediaFileRemover.getPlaylists(context);
						List<MediaParcelable> playListList = new ArrayList<>();
						for (MediaParcelable playListItem : allPlaylist) {
							if (!playListItem.getNonSupport()) {
								playListList.add(playListItem);
							}
						}
						trackOrVideo = 1;
						// A local list that shadows the pendingTracks field; the chosen row is the
						// only track to add.
						List<MediaParcelable> pendingTracks = new ArrayList<>();
						pendingTracks.add(selectedItem);
						// With no usable playlist the name input opens straight away; otherwise a
						// "new playlist" entry of media type -1 goes first in the chooser.
						if (playListList.size() == 0) {
							showNewPlaylistInput(selectedItem.getTitle(), pendingTracks, false);
						} else {
							playListList.add(0, createNewPlaylistItem());

							showPlaylistChooser(selectedItem.getTitle(), pendingTracks, playListList);
						}
						hideContextMenu();
					}
					break;
				case R.id.spinner_ringtone:
					if (context != null) {
						// On API 23 and above a denied library permission opens the settings
						// dialog and nothing else happens.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissionHelper.isAnyItemDenied(appContext)) {
							permissionHelper.showSettingsDialog(this.activity);
							break;
						}
						String path = selectedItem.getFilePath();
						// When isMediaFile is false the three-button dialog 402 is offered; when
						// it is true only info dialog 404 is shown.
						if (!AdvertisingHelper.isMediaFile(context, path)) {
							String msg = context.getString(R.string.ringtone_message_select,
									TextFormatter.truncate(MediaUtils.getTrackName(context, selectedItem.getTitle()),
											context.getResources().getInteger(R.integer.ringtone_message_select)));
							// Without telephony a notice line is appended to the message.
							if (!AdvertisingHelper.hasTelephony(context)) {
								msg += "\n" + context.getString(R.string.ringtone_message_notice);
							}
							String[] buttons = new String[] { context.getString(R.string.ringtone_melody),
									context.getString(R.string.cancel),
									context.getString(R.string.ringtone_notice) };
							// Request code 402 routes the answers to onPositive and onNeutral,
							// which look the item up again through contextMenuPosition.
							showCommonDialog(402,
									android.R.drawable.ic_dialog_info,
									context.getString(R.string.ringtone_title),
									msg,
									buttons);
						} else {
							String msg = context.getString(R.string.forwardlock_ringtone_msg);
							showInfoDialog(404,
									context.getString(R.string.ringtone_title),
									msg);
						}
						hideContextMenu();
					}
					break;
				// onTrackIdSelected runs before hideContextMenu so that a subclass calling
				// showTrackInfo can still anchor the popup on contextMenuView.
				case R.id.spinner_trackinfo:
					if (selectedItem == null) {
						return;
					}
					onTrackIdSelected(selectedItem.getTrackId());
					hideContextMenu();
					break;
				case R.id.spinner_quickplaylist:
					if (context != null) {
						List<String> ids = new ArrayList<>();
						ids.add(selectedItem.getTrackId());
						// The success dialog uses request 419; its onNegative case opens the quick
						// playlist.
						if (MediaFileRemover.addToQuickPlaylist(context, ids)) {
							String message = context.getString(R.string.quickplaylist_add_success,
									TextFormatter.truncate(MediaUtils.getTrackName(context, selectedItem.getTitle()),
											context.getResources().getInteger(R.integer.quickplaylist_add_success)));
							showCommonDialog(419,
									android.R.drawable.ic_dialog_info,
									context.getString(R.string.quickplaylist_add_success_title),
									message,
									new String[] {
											context.getString(R.string.close),
											context.getString(R.string.quickplaylist_showing) });
						} else {
							showToast(context.getString(R.string.quickplaylist_add_failure));
						}
						hideContextMenu();
					}
					break;
				case R.id.spinner_delete:
					if (context != null) {
						// The selected item travels in the dialog arguments under dialog_key_data,
						// so the delete handler does not rely on contextMenuPosition.
						Bundle data = new Bundle();
						data.putParcelable("dialog_key_data", selectedItem);
						showCommonDialogWithArgs(401,
								android.R.drawable.ic_dialog_alert,
								context.getString(R.string.dialog_title_confirm),
								context.getString(R.string.format_delete_confirm,
										TextFormatter.truncate(MediaUtils.getTrackName(context, selectedItem.getTitle()),
												context.getResources().getInteger(R.integer.format_delete_confirm))),
										new String[] { context.getString(R.string.cancel), context.getString(R.string.delete) },
										data);
						hideContextMenu();
					}
					break;
				default:
					if (selectedItem == null) {
						return;
					}
					// The list stays disabled after a row tap until onStart enables it again,
					// which blocks repeated taps while the next screen opens.
					l.setEnabled(false);
					// Types 1 and 4 play from the list with -1, -3 and -4 entries left null.
					// Example: two headers and a tap at position 5 start playback at index 3.
					if (1 == selectedItem.getMediaType() || 4 == selectedItem.getMediaType()) {
						if (mediaList == null || mediaList.size() == 0) {
							// 何もしない
							return;
						}
						String[] trackIds = new String[mediaList.size()];
						for (int i = 0; i < mediaList.size(); i++) {
							MediaParcelable item = mediaList.get(i);
							if (item.getMediaType() != -1
									&& item.getMediaType() != -3
									&& item.getMediaType() != -4) {
								trackIds[i] = item.getTrackId();
							}
						}
						playMusic(position - headerCount, trackIds);
					} else if (0 == selectedItem.getMediaType()) {
						// A my-artist id from artistSource is copied to both the rc and the
						// my-artist ids of the album.
						if (artistSource != null && !TextUtils.isEmpty(artistSource.getMyArtistId())) {
							//マイアーティストのIDを保持
							selectedItem.setRcArtistId(artistSource.getMyArtistId());
							selectedItem.setMyArtistId(artistSource.getMyArtistId());
						}
						if (this.artist != null) {
							// The fallback artist id fills the rc id only when it is still empty
							// after the step above.
							if (TextUtils.isEmpty(selectedItem.getRcArtistId())) {
								//選択されたアルバムがARTISTと紐付かないが、ARTISTが渡された場合
								selectedItem.setRcArtistId(artist.id);
							}
						}
						showFragment(AlbumTrackListFragment.newInstance(selectedItem, false), AlbumTrackListFragment.TAG8, true);
					} else if (2 == selectedItem.getMediaType()) {
						showFragment(ArtistAlbumListFragment.newInstance(selectedItem), ArtistAlbumListFragment.TAG9, true);
						// Cleared right after the artist screen is shown.
						ArtistAlbumListFragment.needsReload = false;
					} else if (3 == selectedItem.getMediaType()) {
						if (mediaList == null || mediaList.size() == 0) {
							// 何もしない
							return;
						}
						// Type 3 keeps every non-null item's track id, and null items map to null.
						String[] trackIds = new String[mediaList.size()];
						for (int i = 0; i < mediaList.size(); i++) {
							MediaParcelable item = mediaList.get(i);
							if (item != null) {
								trackIds[i] = item.getTrackId();
							} else {
								trackIds[i] = null;
							}
						}
						playMusic(position - headerCount, trackIds);
					} else if (5 == selectedItem.getMediaType()) {
						// Type 5 adds the playlist's track screen instead of replacing this one.
						addFragment(PlaylistTrackFragment.newInstance(selectedItem));
					} else if (-2 == selectedItem.getMediaType()) {
						if (mediaList == null || mediaList.size() == 0) {
							// 何もしない
							return;
						}
						// Type -2 copies every item's track id with no filtering.
						String[] trackIds = new String[mediaList.size()];
						for (int i = 0; i < mediaList.size(); i++) {
							MediaParcelable item = mediaList.get(i);
							trackIds[i] = item.getTrackId();
						}
						playMusic(position - headerCount, trackIds);
					}
			}
		}
	}

	/**
	 * タッチの移動量が一定以上になったら選択メニューを閉じる。
	 */
	@Override
	public boolean onTouch(final View view, final MotionEvent event) {
		// Returns false so the list still gets every touch. Example: down at y 300, a move to 285
		// is 15 pixels and keeps the menu; a move to 278 is 22 pixels and closes it.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchStartY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (contextMenuView != null) {
					float scrollY = touchStartY - event.getY();
					if (Math.abs(scrollY) >= 20) {
						hideContextMenu();
					}
				}
				break;
			default:
		}
		return false;
	}

	@Override
	public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
		final int totalItemCount) {
		// Only the first visible position is kept; the other arguments are ignored.
		firstVisiblePosition = firstVisibleItem;
	}

	@Override
	public void onPositive(final DialogFragment dialog, final Bundle data, final int requestCode) {
		// Request codes pair with the dialogs raised in this class; any code not listed simply
		// closes the current dialog.
		switch (requestCode) {
			// Playlist-added dialog: the library is asked to reset so the new contents show, then
			// the dialog closes.
			case 416:
				MediaUtils.broadcastLibraryReset(appContext);
				dismissDialog();
				break;
			// Duplicate-name prompt from showNewPlaylistDialog: the name dialog is reopened, and
			// since playlistNameInput is still set the typed name carries over.
			case 412:
				dismissDialog();
				showNewPlaylistDialog();
				break;
			// Answer from the mix-confirm dialog: its result_key boolean is saved under
			// key_mix_playlist_confirm, then the track-or-video choice is shown for a new list.
			case 420:
				if (data != null) {
					final boolean playlistShow = data.getBoolean("result_key");
					PreferenceManager.getDefaultSharedPreferences(appContext)
							.edit().putBoolean("key_mix_playlist_confirm", playlistShow).commit();
				}
				showPlaylistTypeChoice(false);
				break;
			// Duplicate-name prompt from showNewPlaylistInput: the input is rebuilt from the
			// stashed name, tracks and mode, then the stash is cleared.
			case 413:
				dismissDialog();
				showNewPlaylistInput(pendingPlaylistName, pendingTracks, newPlaylistMode);
				pendingTracks = null;
				break;
			// Without telephony the ringtone is not set and alert 403 is shown instead.
			case 402:
				if (!AdvertisingHelper.hasTelephony(appContext)) {
					showAlertDialog(403,
							R.string.dialog_title_confirm,
							R.string.ringtone_message_cannot_calls);
					break;
				}
				// The item is found through contextMenuPosition, which hideContextMenu left in
				// place; the flags true,false differ from the neutral button's false,true.
				MediaParcelable selectedItem = mediaList.get(contextMenuPosition - headerCount);
				RingtoneHelper ringtoneHelper = new RingtoneHelper(appContext);
				try {
					boolean success = ringtoneHelper.setRingtoneByPath(selectedItem.getFilePath(), true, false);
					dismissDialog();
					if (success) {
						showToast(appContext.getString(R.string.ringtone_message_saved));
					} else {
						showToast(appContext.getString(R.string.ringtone_message_failed));
					}
				} catch (IllegalArgumentException e) {
					Logger.logWarningException(TAG5, e);
					showToast(appContext.getString(R.string.ringtone_message_device_not_support));
				}
				break;
			default:
				dismissDialog();
				break;
		}
	}

	@Override
	public void onNegative(final DialogFragment dialog, final Bundle data, final int requestCode) {
		// Unlisted codes do nothing here, unlike onPositive.
		switch (requestCode) {
			// Duplicate name from showNewPlaylistDialog: the playlist is created under that name
			// anyway, and on success its track screen opens marked as a first playlist together
			// with trackOrVideo.
			case 412:
				PlaylistRepository playlistRepository = new PlaylistRepository(appContext);
				MediaParcelable newPlaylist = playlistRepository.createPlaylist(playlistNameInput.getText().toString(), trackOrVideo);
				if (newPlaylist != null) {
					showToast(getString(R.string.playlist_new_success,
							TextFormatter.truncate(playlistNameInput.getText().toString(),
									getResources().getInteger(R.integer.playlist_new_success))));
					PlaylistTrackFragment mediaFragment = PlaylistTrackFragment.newInstance(newPlaylist);
					Bundle args = mediaFragment.getArguments();
					args.putBoolean("from_create_first_playlist", true);
					args.putInt("track_or_video", trackOrVideo);
					addFragment(mediaFragment);
				} else {
					showToast(getString(R.string.playlist_new_failure));
				}
				dismissDialog();
				playlistNameInput = null;
				break;
			// Duplicate name from showNewPlaylistInput: the playlist is created with the pending
			// tracks under the typed name, and the playlist-added dialog 416 follows on success.
			case 413:
				Long[] ids = toTrackIds(pendingTracks);
				String playlistName = playlistNameInput.getText().toString();
				MediaParcelable playlist = MediaFileRemover.createPlaylistWithTracks(appContext, playlistName, ids, trackOrVideo);
				if (playlist != null) {
					addedPlaylist = playlist;

					showCommonDialog(416,
							android.R.drawable.ic_dialog_info,
							appContext.getString(R.string.playlist_add_track_success_title),
							appContext.getString(
									R.string.playlist_add_track_success,
									TextFormatter.truncate(MediaUtils.getTrackName(appContext, pendingPlaylistName),
											getResources().getInteger(R.integer.playlist_add_track_success)),
									TextFormatter.truncate(playlistName,
											getResources().getInteger(R.integer.playlist_add_track_success))),
							new String[] {
									appContext.getString(R.string.close),
									appContext.getString(R.string.playlist_showing) });
				} else {
					showToast(appContext.getString(
							R.string.playlist_add_track_failure,
							TextFormatter.truncate(playlistName,
									getResources().getInteger(R.integer.playlist_add_track_failure))));
				}
				// The pending tracks, the input field and the mode are cleared whether creation
				// worked or not.
				pendingTracks = null;
				playlistNameInput = null;
				newPlaylistMode = false;
				break;
			// Opens the playlist stored in addedPlaylist after asking for a library reset, then
			// forgets it.
			case 416:
				dismissDialog();
				MediaUtils.broadcastLibraryReset(appContext);
				addFragment(PlaylistTrackFragment.newInstance(addedPlaylist));
				addedPlaylist = null;
				break;
			// Opens the quick playlist screen, built by type 1 and the quick playlist title.
			case 419:
				dismissDialog();
				addFragment(PlaylistTrackFragment.newInstanceForType(1,
						appContext.getString(R.string.quick_playlist)));
				break;
			default:
		}
	}

	@Override
	public void onNeutral(final DialogFragment dialog, final Bundle data, final int requestCode) {
		switch (requestCode) {
			// Neutral ringtone button: same lookup as the positive case but with flags false,true
			// and no telephony check.
			case 402:
				MediaParcelable selectedItem = mediaList.get(contextMenuPosition - headerCount);
				RingtoneHelper ringtoneHelper = new RingtoneHelper(appContext);
				try {
					boolean success = ringtoneHelper.setRingtoneByPath(selectedItem.getFilePath(), false, true);
					dismissDialog();
					if (success) {
						showToast(appContext.getString(R.string.ringtone_message_saved));
					} else {
						showToast(appContext.getString(R.string.ringtone_message_failed));
					}
				} catch (IllegalArgumentException e) {
					Logger.logWarningException(TAG5, e);
					showToast(appContext.getString(R.string.ringtone_message_device_not_support));
				}
				break;
			default:
				dismissDialog();
				break;
		}
	}

	/**
	 * References are released first, then on API 23 and above the permission controller's settings
	 * dialog is closed and the controller dropped.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		releaseViews();
		// PermissionController後処理
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (permissionHelper != null) {
				permissionHelper.dismissSettingsDialog();
				permissionHelper = null;
			}
		}
	}

	/**
	 * Expects a non-null bundle. A MediaListLoader is built only when target_flag is present and
	 * at least 0; otherwise null is returned and the loader field keeps its old value.
	 */
	@Override
	public Loader<List<MediaParcelable>> onCreateLoader(final int id, final Bundle bundle) {
		int targetFlag = bundle.getInt("target_flag", -1);
		Loader<List<MediaParcelable>> loader = null;
		if (targetFlag > -1) {
			this.loader = new MediaListLoader(getActivity(), bundle);
			loader = this.loader;
		}
		return loader;
	}

	/**
	 * Empty hook; subclasses override it to show the loaded list.
	 */
	public void onMediaLoaded(final Loader<List<MediaParcelable>> loader, final List<MediaParcelable> data) {
		// do nothing
	}

	@Override
	public void onLoaderReset(final Loader<List<MediaParcelable>> loader) {
		// do nothing
	}

	@Override
	public void setEmptyText(final CharSequence text) {
		// Assumes the list's empty view is a TextView.
		TextView emptyTextView = (TextView) getListView().getEmptyView();
		emptyTextView.setText(text);
	}

	/**
	 * ローディンググループの表示/非表示をセットします。
	 *
	 * @param rootView
	 *            ルートView
	 * @param visiblity
	 *            表示／非表示
	 */
	protected void setLoadingVisible(final View rootView, final boolean visiblity) {
		// Assumes loading_list_view is a LinearLayout in rootView.
		LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.loading_list_view);
		layout.setVisibility(visiblity ? View.VISIBLE : View.GONE);
	}

	/**
	 * 画面本体のIDを設定します。
	 *
	 * @param rootView
	 *            ルートView
	 */
	protected void assignListContainerIds(final View rootView) {
		// Make sure the expected IDs are set
		ProgressBar progress = (ProgressBar) rootView.findViewById(android.R.id.progress);
		// The progress bar's parent must be a LinearLayout or this cast fails.
		LinearLayout pframe = (LinearLayout) progress.getParent();
		// The progress parent and the list parent get fixed numeric ids.
		pframe.setId(16711682);
		ListView lv = (ListView) rootView.findViewById(android.R.id.list);
		// Rows must not take focus, otherwise taps on rows holding buttons would not reach
		// onListItemClick.
		lv.setItemsCanFocus(false);
		ViewParent lframe = lv.getParent();
		// The list parent gets its id only when it is a FrameLayout, LinearLayout or
		// RelativeLayout; any other parent keeps its own.
		if (lframe instanceof FrameLayout) {
			((FrameLayout) lv.getParent()).setId(16711683);
		} else if (lframe instanceof LinearLayout) {
			((LinearLayout) lv.getParent()).setId(16711683);
		} else if (lframe instanceof RelativeLayout) {
			((RelativeLayout) lv.getParent()).setId(16711683);
		}
	}

	/**
	 * ヘッダ用Viewを追加します。
	 */
	protected void addTotalHeader() {
		// Added as a non-selectable header, yet it still counts toward headerCount because it
		// takes a list position.
		totalHeaderView = inflater.inflate(R.layout.adapter_total_item, null);
		totalCountText = (TextView) totalHeaderView.findViewById(R.id.text_total);
		getListView().addHeaderView(totalHeaderView, null, false);
		headerCount++;
	}

	/**
	 * 情報ボタンを追加します。
	 */
	protected void addInfoButton() {
		// Needs addTotalHeader to have run first, since it looks up rl_count_view inside
		// totalHeaderView.
		RelativeLayout rlCountView = (RelativeLayout) totalHeaderView.findViewById(R.id.rl_count_view);
		View infoButtonLayout = inflater.inflate(R.layout.fragment_btn_info, null);
		View infoButton = infoButtonLayout.findViewById(R.id.img_btn_info);
		infoButton.setOnClickListener(this);
		rlCountView.addView(infoButtonLayout);
	}

	/**
	 * シャッフル再生ヘッダーを追加します。
	 */
	protected void addShuffleHeader() {
		// Added as a selectable header so taps reach onListItemClick, which matches it by identity
		// with shuffleHeaderView.
		shuffleHeaderView = inflater.inflate(R.layout.adapter_shuffle_item, null);
		getListView().addHeaderView(shuffleHeaderView);
		headerCount++;
	}

	/**
	 * フッターを追加します。
	 */
	protected void addAlbumFooter() {
		// Added with the default addFooterView, so the footer can be selected.
		albumFooterView = inflater.inflate(R.layout.adapter_album_cma_track_footer, null);
		getListView().addFooterView(albumFooterView);
	}

	protected void addBlankFooter() {
		blankFooterView = inflater.inflate(R.layout.adapter_blank_line, null);
		// A non-selectable footer; footers do not change headerCount because they follow the data
		// rows.
		getListView().addFooterView(blankFooterView, null, false);
	}

	/**
	 * メディア0件の場合の表示View
	 * @param rootView
	 *            ルートView
	 * @param showString
	 *            表示する文字列
	 */
	protected void showEmptyPurchaseView(final View rootView, final CharSequence showString) {
		// Shows the purchase/empty panel, wires its two buttons to onClick and makes it the list's
		// empty view so it appears only while the adapter is empty.
		purchaseEmptyView = rootView.findViewById(R.id.view_libray_purchase);
		purchaseEmptyView.setVisibility(View.VISIBLE);
		TextView emptyTextView = (TextView) rootView.findViewById(R.id.tv_empty);
		libraryUpdateButton = (Button) rootView.findViewById(R.id.btn_library_update);
		libraryUpdateButton.setOnClickListener(this);
		purchaseUpdateButton = (Button) rootView.findViewById(R.id.btn_purchase_update);
		purchaseUpdateButton.setOnClickListener(this);
		emptyTextView.setText(showString);
		getListView().setEmptyView(purchaseEmptyView);
	}

	/**
	 * ローディングViewを設定します。
	 * @param rootView
	 *            ルートView
	 */
	protected void initLoadingGroup(final View rootView) {
		// The indicator views are looked up only while key_init_library_scan_enable is true;
		// otherwise loadingProgress and loadingImage stay null and the update and animation
		// methods return at once.
		loadingGroup = (RelativeLayout) rootView.findViewById(R.id.loading_library_group);
		// スキャン実行中
		boolean isScan = PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean(
				"key_init_library_scan_enable", false);
		if (isScan) {
			loadingGroup.setVisibility(View.VISIBLE);
			loadingProgress = (ProgressBar) rootView.findViewById(R.id.loading_progress);
			loadingImage = (ImageView) rootView.findViewById(R.id.img_loading_progress);
			startLoadingAnimation();
		} else {
			loadingGroup.setVisibility(View.GONE);
		}
	}

	/**
	 * 楽曲情報ミニダイアログ表示処理
	 * @param trackId 楽曲ID
	 */
	protected void onTrackIdSelected(final String trackId) {
		// サブクラスで必要があれば実装
	}

	/**
	 * 楽曲情報ミニダイアログ表示処理
	 * @param text1 タイトルのテキスト
	 * @param text2 本文のテキスト
	 */
	protected void showTrackInfo(final String text1, final String text2) {
		// The popup width is the screen width minus AdvertisingHelper.dpToPx(40). Example: 1080
		// pixels wide and a result of 120 give a 960 pixel popup.
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int screenWidth = metrics.widthPixels;

		View infoDialogView = inflater.inflate(R.layout.dialog_library_music_info, null);
		infoDialogView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// Builds a new popup on each call and keeps it in the static field, replacing any earlier
		// reference.
		trackInfoPopup = new PopupWindow(appContext);
		trackInfoPopup.setContentView(infoDialogView);
		trackInfoPopup.setWidth(screenWidth - (int) AdvertisingHelper.dpToPx(40, appContext));
		trackInfoPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		trackInfoPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_track_info));
		// Touches outside the popup can dismiss it.
		trackInfoPopup.setOutsideTouchable(true);
		TextView title = (TextView) infoDialogView.findViewById(R.id.text_title);
		title.setText(text1);
		TextView artistName = (TextView) infoDialogView.findViewById(R.id.track_info_body);
		artistName.setText(text2);
		infoDialogView.invalidate();
		ImageButton closeButton = (ImageButton) infoDialogView.findViewById(R.id.btn_close);
		// The close button dismisses the popup and clears the static reference so dismissTrackInfo
		// sees nothing to close.
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (trackInfoPopup != null && trackInfoPopup.isShowing()) {
					trackInfoPopup.dismiss();
					trackInfoPopup = null;
				}
			}
		});
		// Anchored on contextMenuView, so this has to run while a row menu is still open.
		trackInfoPopup.showAtLocation(contextMenuView, Gravity.CENTER, 0, 0);
	}

	/**
	 * 楽曲情報ミニダイアログ非表示処理
	 */
	public boolean dismissTrackInfo() {
		// Returns true only when a popup was showing; the reference is cleared even when dismiss
		// throws IllegalArgumentException.
		boolean r = false;
		if (trackInfoPopup != null && trackInfoPopup.isShowing()) {
			try {
				trackInfoPopup.dismiss();
			} catch (IllegalArgumentException e) {
				// NOPMD ignore
			} finally {
				trackInfoPopup = null;
			}
			r = true;
		}
		return r;
	}

	/**
	 * 選択リストメニュー非表示処理
	 */
	protected void hideContextMenu() {
		// 選択メニューバーを調整
		if (contextMenuView != null) {
			// Only the view is hidden and forgotten; contextMenuPosition keeps its value for the
			// later ringtone callbacks.
			contextMenuView.setVisibility(View.GONE);
			contextMenuView = null;
		}
	}

	/**
	 * プレイリスト追加時の説明ダイアログ。
	 */
	protected void showPlaylistMixConfirm() {
		// The dialog reports back under request 420, handled in onPositive.
		PlaylistMixConfirmDialogFragment dialog = new PlaylistMixConfirmDialogFragment();
		dialog.setCallback(this, 420);
		showDialog(dialog);
	}

	/**
	 * プレイリストのタイプ指定
	 */
	@SuppressLint("InlinedApi")
	protected void showPlaylistTypeChoice(final boolean newListMode) {
		// API 11 and above use the dark holo theme and inflate with the builder's context; older
		// versions inflate through a themed wrapper.
		AlertDialog.Builder alertDialogBuilder;
		LayoutInflater inflater;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			alertDialogBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
			inflater = LayoutInflater.from(alertDialogBuilder.getContext());
		} else {
			alertDialogBuilder = new AlertDialog.Builder(getActivity());
			inflater = LayoutInflater.from(new ContextThemeWrapper(appContext, R.style.Theme_Dialog_Login_Ksd));
		}
		final AlertDialog alertDialog = alertDialogBuilder.setTitle(R.string.playlist_add_video_type_choice).create();
		View dialogView = inflater.inflate(R.layout.dialog_playlist_type_choice, null);
		List<String> typeList = new ArrayList<>();
		typeList.add(getString(R.string.playlist_add_video_type_track));
		typeList.add(getString(R.string.playlist_add_video_type_video));
		ListView listView = (ListView) dialogView.findViewById(android.R.id.list);
		// Each row's text is forced to white to match the dark dialog.
		listView.setAdapter(new ArrayAdapter<String>(appContext, R.layout.adapter_playlist_type_choice_item, typeList) {
			@Override
			public View getView(final int position, final View convertView, final ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView textView = (TextView) view.findViewById(android.R.id.text1);
				textView.setTextColor(Color.WHITE);
				return textView;
			}
		});
		listView.setScrollingCacheEnabled(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				alertDialog.dismiss();
				// Position 0 (the track entry) sets trackOrVideo to 1 and position 1 (the video
				// entry) sets it to 2.
				switch (position) {
					case 0:
						trackOrVideo = 1;
						break;
					case 1:
						trackOrVideo = 2;
						break;
					default:
				}
				// With pending tracks the name input opens and the tracks are then cleared;
				// without them the plain new-playlist dialog opens.
				if (pendingTracks != null) {
					showNewPlaylistInput(pendingPlaylistName, pendingTracks, newListMode);
					pendingTracks = null;
				} else {
					showNewPlaylistDialog();
				}
			}
		});
		alertDialog.setView(dialogView);
		// The dialog closes only through a choice, since outside touches do not cancel it.
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
		StoreDialogs.disableFocus(alertDialog, dialogView);
		currentDialog = alertDialog;
	}

	/**
	 * プレイリスト新規作成ダイアログ表示処理
	 */
	@SuppressLint("InlinedApi")
	protected void showNewPlaylistDialog() {
		// Any text typed in an earlier field is copied into the new one, which is how a name
		// survives a reopen after a duplicate prompt; cancel paths set the field to null so the
		// next dialog starts empty.
		String input = playlistNameInput != null ? playlistNameInput.getText().toString() : "";
		playlistNameInput = new EditText(appContext);
		playlistNameInput.setTextColor(Color.WHITE);
		playlistNameInput.setText(input);
		playlistNameInput.setSingleLine();
		int maxLength = getResources().getInteger(R.integer.playlist_edit_maxlength);
		// Name length is capped by playlist_edit_maxlength.
		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(maxLength);
		playlistNameInput.setFilters(filterArray);
		AlertDialog.Builder alertDialogBuilder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			alertDialogBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
		} else {
			alertDialogBuilder = new AlertDialog.Builder(getActivity());
		}
		final AlertDialog dialog = alertDialogBuilder
				.setTitle(R.string.playlist_new_title)
				.setMessage(R.string.playlist_new_message)
				.setView(playlistNameInput)
				.setPositiveButton(appContext.getString(R.string.save), new DialogInterface.OnClickListener() {
					// A blank or whitespace-only name just closes the dialog, because the save
					// button is enabled for any non-empty text, spaces included.
					public void onClick(final DialogInterface dialog, final int id) {
						String input = playlistNameInput.getText().toString();
						if (TextUtils.isEmpty(input.trim())) {
							dialog.dismiss();
							playlistNameInput = null;
						} else {
							PlaylistRepository playlistRepository = new PlaylistRepository(appContext);
							// An existing title raises confirm 412; the field is kept so
							// onPositive can reopen with the name and onNegative can create it
							// anyway.
							if (playlistRepository.playlistTitleExists(input)) {
								showCommonDialog(
										412,
										android.R.drawable.ic_dialog_alert,
										getString(R.string.dialog_title_confirm),
										getString(
												R.string.playlist_new_confirm,
												TextFormatter.truncate(input,
														getResources().getInteger(R.integer.playlist_new_confirm))),
												new String[] {
														getString(R.string.cancel),
														getString(R.string.save) });
							} else {
								// A new empty playlist is created; on success its track screen
								// opens with the flags that mark it as a first playlist.
								MediaParcelable newPlaylist = playlistRepository.createPlaylist(input, trackOrVideo);
								if (newPlaylist != null) {
									showToast(appContext.getString(R.string.playlist_new_success, input));
									PlaylistTrackFragment mediaFragment = PlaylistTrackFragment
											.newInstance(newPlaylist);
									Bundle args = mediaFragment.getArguments();
									args.putBoolean("from_create_first_playlist", true);
									args.putInt("track_or_video", trackOrVideo);
									addFragment(mediaFragment);
								} else {
									showToast(appContext.getString(R.string.playlist_new_failure));
								}
								dialog.dismiss();
								playlistNameInput = null;
								// trackOrVideo goes back to -1 after this path, whether creation
								// worked or not.
								trackOrVideo = -1;
							}
						}
					}
				})
				.setNegativeButton(appContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.dismiss();
						playlistNameInput = null;
					}
				})
				.create();
		// Forces the soft keyboard to show once the field gains focus.
		playlistNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(final View v, final boolean hasFocus) {
				if (hasFocus) {
					dialog.getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		dialog.setCanceledOnTouchOutside(false);
		// Save is enabled only while the field has text.
		playlistNameInput.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
			}

			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
			}

			public void afterTextChanged(final Editable s) {
				if (s != null && s.toString().length() > 0) {
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
				} else {
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				}
			}
		});
		// The button is set after show() because AlertDialog buttons exist only from then on, and
		// the watcher does not fire for the text copied in above.
		dialog.show();
		if (playlistNameInput.getText().length() > 0) {
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
		} else {
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
		}
		StoreDialogs.disableFocus(dialog);
		// Kept so dismissDialog can close it later.
		currentDialog = dialog;
	}

	/**
	 * プレイリスト作成時ダイアログ表示処理
	 *
	 * @param pendingTracks
	 */
	@SuppressLint("InlinedApi")
	protected void showNewPlaylistInput(final String pendingPlaylistName, final List<MediaParcelable> pendingTracks,
			final boolean newListMode) {
		// Same field setup as showNewPlaylistDialog, but here saving also adds pendingTracks to
		// the new playlist.
		String input = playlistNameInput != null ? playlistNameInput.getText().toString() : "";
		playlistNameInput = new EditText(appContext);
		playlistNameInput.setTextColor(Color.WHITE);
		playlistNameInput.setText(input);
		playlistNameInput.setSingleLine();
		int maxLength = getResources().getInteger(R.integer.playlist_edit_maxlength);
		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(maxLength);
		playlistNameInput.setFilters(filterArray);
		AlertDialog.Builder alertDialogBuilder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			alertDialogBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
		} else {
			alertDialogBuilder = new AlertDialog.Builder(getActivity());
		}

		// newListMode picks the "new playlist" texts; otherwise the "add to a new list" texts are
		// used.
		final AlertDialog dialog = alertDialogBuilder
				.setTitle(newListMode ? R.string.playlist_new_title : R.string.playlist_add_track_newlist_title)
				.setMessage(newListMode ? R.string.playlist_new_message : R.string.playlist_add_track_newlist_message)
				.setView(playlistNameInput)
				.setPositiveButton(
						appContext.getString(R.string.save),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								String titleString = playlistNameInput.getText().toString();
								if (TextUtils.isEmpty(titleString.trim())) {
									dialog.dismiss();
									playlistNameInput = null;
								} else {
									PlaylistRepository playlistRepository = new PlaylistRepository(appContext);
									// On a duplicate title the tracks, name and mode are stashed
									// in fields for confirm 413, because this dialog closes before
									// that answer arrives.
									if (playlistRepository.playlistTitleExists(titleString)) {
										LibraryFragment.this.pendingTracks = pendingTracks;
										LibraryFragment.this.pendingPlaylistName = pendingPlaylistName;
										LibraryFragment.this.newPlaylistMode = newListMode;

										showCommonDialog(
												413,
												android.R.drawable.ic_dialog_alert,
												getString(R.string.dialog_title_confirm),
												getString(
														R.string.playlist_new_confirm,
														TextFormatter
																.truncate(titleString,
																		getResources().getInteger(
																				R.integer.playlist_new_confirm))),
																				new String[] {
																						getString(R.string.cancel),
																						getString(R.string.save)
																				});
									} else {
										// Without a duplicate the playlist is created with the
										// tracks; toTrackIds returns null when none of them has a
										// track id.
										Long[] ids = toTrackIds(pendingTracks);
										MediaParcelable newPlaylist = MediaFileRemover.createPlaylistWithTracks(appContext,
												titleString,
												ids,
												trackOrVideo);

										// On success the playlist is kept in addedPlaylist for
										// dialog 416's "show" answer.
										if (newPlaylist != null) {
											addedPlaylist = newPlaylist;

											showCommonDialog(
													416,
													android.R.drawable.ic_dialog_info,
													appContext.getString(R.string.playlist_add_track_success_title),
													appContext
															.getString(
																	R.string.playlist_add_track_success,
																	TextFormatter
																			.truncate(MediaUtils.getTrackName(
																					appContext, pendingPlaylistName),
																					getResources()
																					.getInteger(
																							R.integer.playlist_add_track_success)),
																					TextFormatter.truncate(titleString,
																							getResources()
																							.getInteger(
																									R.integer.playlist_add_track_success))),
													new String[] {
															appContext.getString(R.string.close),
															appContext.getString(R.string.playlist_showing) });
										} else {
											showToast(appContext.getString(R.string.playlist_add_track_failure,
													TextFormatter
															.truncate(titleString,
																	getResources().getInteger(
																			R.integer.playlist_add_track_failure))));
										}
										dialog.dismiss();
										playlistNameInput = null;
									}
								}
							}
						}
						)
						.setNegativeButton(appContext.getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								dialog.dismiss();
								playlistNameInput = null;
							}
						})
						.create();

		playlistNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(final View v, final boolean hasFocus) {
				if (hasFocus) {
					dialog.getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		dialog.setCanceledOnTouchOutside(false);
		playlistNameInput.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
			}

			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
			}

			public void afterTextChanged(final Editable s) {
				if (s != null && s.toString().length() > 0) {
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
				} else {
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				}
			}
		});

		dialog.show();

		// Set after show() because the buttons exist only then; a copied-in name leaves save
		// enabled.
		if (playlistNameInput.getText().length() > 0) {
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
		} else {
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
		}
		StoreDialogs.disableFocus(dialog);
		currentDialog = dialog;
	}

	/**
	 * プレイリスト選択ダイアログを表示します。
	 *
	 * @param playlistList
	 */
	@SuppressLint("InlinedApi")
	protected void showPlaylistChooser(final String pendingPlaylistName,
			final List<MediaParcelable> pendingTracks,
			final List<MediaParcelable> playlistList) {

		AlertDialog.Builder alertDialogBuilder;
		LayoutInflater inflater;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			alertDialogBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
			inflater = LayoutInflater.from(alertDialogBuilder.getContext());
		} else {
			alertDialogBuilder = new AlertDialog.Builder(getActivity());
			inflater = LayoutInflater.from(new ContextThemeWrapper(appContext, R.style.Theme_Dialog_Login_Ksd));
		}

		final AlertDialog dialog = alertDialogBuilder.setTitle(R.string.playlist_add_track_message)
				.setPositiveButton(appContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.dismiss();
					}
				}).create();

		View dialogView = inflater.inflate(R.layout.dialog_playlist_add_track_choice, null);
		PlaylistAddTrackAdapter playlistAddTrackAdapter = new PlaylistAddTrackAdapter(appContext,
				R.layout.adapter_playlist_add_track_choice_item);
		// The adapter gets the list in order, so a tapped position indexes playlistList directly.
		for (int i = 0; i < playlistList.size(); i++) {
			playlistAddTrackAdapter.add(playlistList.get(i));
		}

		ListView listView = (ListView) dialogView.findViewById(android.R.id.list);
		listView.setAdapter(playlistAddTrackAdapter);
		listView.setScrollingCacheEnabled(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				dialog.dismiss();
				// The dialog closes before any follow-up dialog opens.
				MediaParcelable selectedPlaylist = playlistList.get(position);
				// A negative media type marks the "new playlist" entry from createNewPlaylistItem.
				if (selectedPlaylist.getMediaType() < 0) {
					// Video screens first ask track or video and stash only the name; other
					// screens go straight to the name input in new-list mode.
					if (LibraryFragment.this instanceof VideoListFragment) {
						LibraryFragment.this.pendingPlaylistName = pendingPlaylistName;
						showPlaylistTypeChoice(true);
					} else {
						showNewPlaylistInput(pendingPlaylistName, pendingTracks, true);
					}
				} else {
					Long[] ids = toTrackIds(pendingTracks);
					// Tracks go into the chosen playlist by its numeric playlist id; success
					// raises dialog 416, failure a toast with the truncated title.
					if (MediaFileRemover.addTracksToPlaylist(appContext, Long.valueOf(selectedPlaylist.getPlaylistId()), ids)) {
						addedPlaylist = selectedPlaylist;

						showCommonDialog(
								416,
								android.R.drawable.ic_dialog_info,
								appContext.getString(R.string.playlist_add_track_success_title),
								appContext.getString(
										R.string.playlist_add_track_success,
										TextFormatter.truncate(MediaUtils.getTrackName(appContext, pendingPlaylistName),
												getResources().getInteger(R.integer.playlist_add_track_success)),
												TextFormatter.truncate(selectedPlaylist.getTitle(),
														getResources().getInteger(R.integer.playlist_add_track_success))),
														new String[] {
																appContext.getString(R.string.close),
																appContext.getString(R.string.playlist_showing) });
					} else {
						showToast(appContext.getString(R.string.playlist_add_track_failure,
								TextFormatter
										.truncate(selectedPlaylist.getTitle(),
												getResources().getInteger(R.integer.playlist_add_track_failure))));
					}
				}
			}
		});

		dialog.setView(dialogView);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		StoreDialogs.disableFocus(dialog, dialogView);
		currentDialog = dialog;
	}

	/**
	 * トラックidを配列に変換します。
	 *
	 * @param tracks
	 * @return ids
	 */
	private Long[] toTrackIds(final List<MediaParcelable> tracks) {
		// Items with an empty or null track id are skipped. Example: ids "12", "", "40" give [12,
		// 40]; a list with no usable ids gives null, not an empty array.
		List<Long> idList = new ArrayList<>();
		for (int i = 0; i < tracks.size(); i++) {
			MediaParcelable trackItem = tracks.get(i);
			String id = trackItem.getTrackId();
			if (!TextUtils.isEmpty(id)) {
				idList.add(Long.valueOf(id));
			}
		}
		Long[] ids = idList.size() > 0 ? idList.toArray(new Long[idList.size()]) : null;
		return ids;
	}

	/**
	 * マイアーティストに登録するか確認するダイアログを表示します。
	 *
	 * @param rcArtistId
	 */
	@SuppressLint("InlinedApi")
	protected void showMyArtistRegistConfirm(final String rcArtistId) {
		AlertDialog.Builder alertDialogBuilder;
		LayoutInflater inflater;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			alertDialogBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
			inflater = LayoutInflater.from(alertDialogBuilder.getContext());
		} else {
			alertDialogBuilder = new AlertDialog.Builder(getActivity());
			inflater = LayoutInflater.from(new ContextThemeWrapper(appContext, R.style.Theme_Dialog_Login_Ksd));
		}

		// The positive button closes the dialog and calls registerMyArtist, which subclasses fill
		// in.
		final AlertDialog dialog = alertDialogBuilder
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.dialog_title_confirm)
				.setPositiveButton(appContext.getString(R.string.myartist_regist_confirm_ok),
						new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.dismiss();
						registerMyArtist();
					}

				})
				.setNegativeButton(appContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.dismiss();
					}
				})
				.create();

		View dialogView = inflater.inflate(R.layout.dialog_myartist_regist, null);
		TextView myArtistConfirm = (TextView) dialogView.findViewById(R.id.myartist_regist_confirm);
		myArtistConfirm.setText(appContext.getString(R.string.myartist_regist_confirm));

		TextView myArtistConfirmArtist = (TextView) dialogView.findViewById(R.id.myartist_regist_artist);
		// The artist name comes from MediaUtils.getArtistName for the given id and is cut to the
		// myartist_regist_confirm length.
		myArtistConfirmArtist.setText(TextFormatter.truncate(MediaUtils.getArtistName(appContext, rcArtistId),
				getResources().getInteger(R.integer.myartist_regist_confirm)));

		TextView myArtistMessage = (TextView) dialogView.findViewById(R.id.myartist_regist_message);
		myArtistMessage.setText(R.string.myartist_regist_message);

		dialog.setView(dialogView);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		StoreDialogs.disableFocus(dialog);
		currentDialog = dialog;
	}

	/**
	 * マイアーティストに登録します。
	 */
	protected void registerMyArtist() {
		//サブクラスで必要に応じて実装
	}

	protected void onReloadRequested() {
		//サブクラスで必要に応じて実装
	}


	/**
	 * ログイン確認メソッドです。
	 *
	 * @return boolean
	 */
	protected boolean needsLogin() {
		// True when LoginHelper reports no logged-in user.
		return !LoginHelper.isLoggedIn(appContext);
	}

	/**
	 * ログイン画面を表示します。
	 */
	protected void showNotice(final int status) {
		// Assumes the hosting Activity is a BaseActivity.
		LoginLauncher.startLogin((BaseActivity) getActivity(), status);
	}

	/**
	 * ネットワーク接続確認メソッドです。
	 *
	 * @return boolean
	 */
	protected boolean isNetworkConnected() {
		ConnectivityManager conMgr = (ConnectivityManager) appContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = conMgr.getActiveNetworkInfo();
		// False when there is no active network or it is not connected.
		return info != null && info.isConnected();
	}

	// アラートダイアログを削除します。
	@Override
	protected void dismissDialog() {
		// The AlertDialog built here is closed first, then the superclass closes its own dialogs.
		if (currentDialog != null && currentDialog.isShowing()) {
			currentDialog.dismiss();
		}
		super.dismissDialog();
	}

	/**
	 * プログレスダイアログを表示します。
	 *
	 */
	protected void showProgressDialog() {
		// The progress dialog is built once and reused on later calls until releaseViews clears
		// it.
		if (progressDialog == null) {
			ProgressDialogFragment.Builder dialogBuilder = new ProgressDialogFragment.Builder(getActivity());
			dialogBuilder.setMessageResId(R.string.dialog_message_loading);
			progressDialog = dialogBuilder.build();
		}
		progressDialog.show(getFragmentManager(), "progress");
	}

	/**
	 * プログレスダイアログを削除します。
	 */
	protected void hideProgressDialog() {
		// Safe to call before any show; it does nothing while the dialog was never built.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}


	/**
	 * Drops held views, data and dialogs when the view is destroyed so they are not kept past it.
	 */
	private void releaseViews() {
		inflater = null;
		loader = null;
		totalHeaderView = null;
		totalCountText = null;
		shuffleHeaderView = null;
		blankFooterView = null;
		headerLayout = null;
		headerText = null;
		footerLayout = null;
		headerActionButton = null;
		headerButton = null;
		contextMenuView = null;
		playlistNameInput = null;
		mediaList = null;
		pendingMedia = null;
		addedPlaylist = null;
		artistSource = null;
		artist = null;
		progressDialog = null;
		currentDialog = null;
		loadingGroup = null;
		loadingProgress = null;
		loadingImage = null;
		purchaseEmptyView = null;
		purchaseUpdateButton = null;
		libraryUpdateButton = null;
	}

	/**
	 * 新しいプレイリスト項目を作成します。
	 *
	 * @return playlist
	 */
	protected MediaParcelable createNewPlaylistItem() {
		// Media type -1 makes the chooser treat this entry as "create a new playlist".
		MediaParcelable playlist = new MediaParcelable();
		playlist.setMediaype(-1);
		playlist.setTitle(appContext.getString(R.string.new_playlist));
		return playlist;
	}

	/**
	 * Build.VERSIONが14未満であるかどうか
	 *
	 * @return Build.VERSIONが14未満であるかどうか
	 */
	protected boolean isLegacyApi() {
		// True below API 14.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	/**
	 * LibraryInstrumentalMediaのイベントを送信します。
	 *
	 * @param category アクション
	 * @param action ラベル
	 */
	public void sendInstrumentalEvent(final String category, final String action) {
		// Sends the event under the fixed LibraryInstrumentalMedia category, with the category
		// argument as its action and action as its label.
		AnalyticsTracker.getInstance().trackEvent("LibraryInstrumentalMedia", category, action, 0);
	}

	/**
	 * マイアーティスト登録処理のイベント送信を行います。
	 *
	 * @param label Label
	 */
	protected void sendMyArtistRegisterEvent(final String label) {
		// A null label sends nothing, and any exception from the tracker is swallowed so analytics
		// cannot break registration.
		if (label == null) {
			return;
		}
		try {
			AnalyticsTracker.getInstance().trackEvent("My_Artist", "register", label, 0);
		} catch (Exception e) {
			// NOPMD ignore
		}
	}

	/**
	 * ループする進捗バーのStartAnimation
	 */
	private final Animation.AnimationListener loadingAnimationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(final Animation animation) {
			// nothing to do
		}

		@Override
		public void onAnimationRepeat(final Animation animation) {
			// nothing to do
		}

		// Restarts the slide animation at its end while the group is shown and the progress bar is
		// not, so the bar runs until updateLoadingProgress shows real progress; otherwise it
		// clears the animation, which ends the chain.
		@Override
		public void onAnimationEnd(final Animation animation) {
			if (loadingImage != null && loadingProgress != null && loadingGroup != null) {
				if (loadingProgress.getVisibility() != View.VISIBLE && loadingGroup.getVisibility() == View.VISIBLE) {
					loadingImage.setAnimation(null);
					Animation anim = AnimationUtils.loadAnimation(appContext, R.anim.line_slide);
					anim.setRepeatMode(-1);
					anim.setAnimationListener(loadingAnimationListener);
					loadingImage.startAnimation(anim);
				} else {
					loadingImage.setAnimation(null);
				}
			}
		}
	};

	/**
	 * スキャン進捗バーの状態更新
	 *
	 * @param MaxProgress プログレス最大値
	 * @param progress プログレス進捗状態
	 */
	public void updateLoadingProgress(final int MaxProgress, final int progress) {
		// Returns when the indicator views were not bound by initLoadingGroup.
		if (loadingGroup == null || loadingProgress == null || loadingImage == null) {
			return;
		}
		// Showing the progress bar hides the sliding image and stops the animation chain at its
		// next end.
		loadingProgress.setVisibility(View.VISIBLE);
		loadingImage.setVisibility(View.INVISIBLE);
		loadingGroup.setVisibility(View.VISIBLE);
		// Max and progress are applied only for progress above 0; a call with 0 just switches the
		// views.
		if (progress > 0) {
			final ProgressBar progressBar = loadingProgress;
			new Thread(new Runnable() {
				@Override
				public void run() {
					progressBar.setMax(MaxProgress);
					progressBar.setProgress(progress);
				}
			}).start();
		}
	}

	/**
	 * スキャン進捗バーを非表示にします。
	 */
	public void hideLoading() {
		// Each view is checked for null because they are bound only while a scan is active.
		if (loadingGroup != null) {
			loadingGroup.setVisibility(View.GONE);
		}
		if (loadingImage != null) {
			loadingImage.setVisibility(View.GONE);
		}
		if (loadingProgress != null) {
			loadingProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Called by the library pager when the user leaves this page: closes its menu and popup.
	 */
	public void onPageSwitching() {
		// Closes the open row menu and the track info popup.
		hideContextMenu();
		dismissTrackInfo();
	}

	/**
	 * Called by the library pager when it drops this page.
	 */
	public void release() {
		// Does everything onPageSwitching does and also closes the progress dialog.
		onPageSwitching();
		hideProgressDialog();
	}

	/**
	 * スキャン進捗バーの進捗AnimationをStartします。
	 */
	public void startLoadingAnimation() {
		if (loadingGroup == null || loadingProgress == null || loadingImage == null) {
			return;
		}

		// Animates only while the group shows and the progress bar does not; otherwise the image
		// is hidden.
		if (loadingGroup.getVisibility() == View.VISIBLE && loadingProgress.getVisibility() != View.VISIBLE) {
			Animation anim = AnimationUtils.loadAnimation(appContext, R.anim.line_slide);
			anim.setRepeatMode(-1);
			anim.setAnimationListener(loadingAnimationListener);
			loadingImage.startAnimation(anim);
		} else {
			loadingImage.setVisibility(View.INVISIBLE);
		}
	}
}
