/*
 * Lists the tracks of one album below a header that holds the artist name, the jacket and favorite
 * and artist-info buttons, with an empty view as fallback. newInstance stores the track in the
 * arguments. onViewCreated adds the header, and onActivityCreated fills the texts, starts
 * artist-id resolution, builds the adapter with headerCount and restarts loader 3 filtered by
 * album id and, when not opened from the album list, by artist name. onMediaLoaded fills the
 * adapter and the total for loader 3, or clears the back stack when nothing is found; for loader
 * 21 it clears the static cache or refreshes the list. Confirming dialog 401 deletes the selected
 * track's file and its list entry, and onDestroyView drops the views and loader 21.
 */
package jp.alvono.android.store.fragment.alarm;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import jp.alvono.android.store.R;
import jp.alvono.android.store.StoreActivity;
import jp.alvono.android.store.adapter2.MediaListAdapter;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.media.cache.ArtistMediaLoader;
import jp.alvono.android.store.media.cache.MyArtistManager;
import jp.alvono.android.store.media.JacketImageLoader;
import jp.alvono.android.store.media.MediaFileRemover;
import jp.alvono.android.store.media.MediaListLoader2;

/**
 * 指定したアルバムに属している楽曲の一覧を表示する画面.
 */
public class SoundAlbumTrackListFragment extends SoundFragment {

	/** タグ. */
	public static final String TAG = SoundAlbumTrackListFragment.class.getSimpleName();

	/** キャッシュ. */
	private static HashMap<String, List<MediaParcelable>> trackCache = new HashMap<String, List<MediaParcelable>>();

	/** ヘッダーレイアウト. */
	private View headerView;

	/** アーティスト名表示用テキスト. */
	private TextView artistNameText;

	/** ジャケットレイアウト. */
	private LinearLayout jacketLayout;

	/** ジャケット画像. */
	private ImageView jacketImage;

	/** お気に入りボタン. */
	private ImageButton favoriteButton;

	/** アーティスト情報ボタン. */
	private ImageButton artistInfoButton;

	/** 楽曲検索結果非表示時に出てくるエンプティビュー. */
	private LinearLayout emptyLayout;

	/** エンプティビューのタイトルテキスト. */
	private TextView emptyTitleText;

	/** エンプティビューのアルバムタイトル表示用テキスト. */
	private TextView albumNameText;

	/** エンプティビューのアーティスト名表示用テキスト. */
	private TextView emptyArtistText;

	/** エンプティビューのジャケット画像. */
	private ImageView emptyJacketImage;

	/** 楽曲アダプター. */
	private MediaListAdapter adapter;

	@Override
	public void onLoadFinished(Loader<List<MediaParcelable>> loader, List<MediaParcelable> result) {
		// Every loader result goes through onMediaLoaded, which tells loaders apart by id.
		onMediaLoaded(loader, result);
	}

	@Override
	public String getTitle() {
		return appContext.getString(R.string.fragment_alarm_title);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * インスタンス取得.
	 *
	 * @param mediaParcelable
	 *            楽曲情報
	 * @param isBeforeAlbumList
	 *            アルバムリストから来たかどうか。アルバムリストから来た場合はtrue、そうでない場合はfalse
	 *
	 * @return アルバムリストフラグメント
	 */
	public static final SoundAlbumTrackListFragment newInstance(MediaParcelable mediaParcelable, boolean isBeforeAlbumList) {
		// mediaParcelable must not be null, because its album name is read at once for the page
		// title.
		Bundle args = new Bundle();
		args.putParcelable("track_data", mediaParcelable);
		args.putString("page_title", mediaParcelable.getAlbumName());
		args.putBoolean("is_before_album_list", isBeforeAlbumList);

		SoundAlbumTrackListFragment frgment = new SoundAlbumTrackListFragment();
		frgment.setArguments(args);
		return frgment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept so setupHeaderView, called later from onViewCreated, can inflate the header.
		layoutInflater = inflater;
		View view = inflater.inflate(R.layout.fragment_sound_albumtrack_list, container, false);

		setupListViewIds(view);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initLoadingView(view);
		// setupHeaderView adds the header and increments headerCount. This must happen before
		// onActivityCreated builds the adapter and before positions are offset in onNegative.
		setupHeaderView();

		addTotalHeader();
		addBlankFooter();

		setupEmptyView();

		getListView().setFocusable(false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getListView().setOnTouchListener(this);

		getActivity().setTheme(R.style.Theme_RecoCommon_Player);

		// The track stored by newInstance; without it the next line throws NullPointerException.
		MediaParcelable mediaData = (MediaParcelable) getArguments().getParcelable("track_data");
		String albumName = MediaUtils.getAlbumName(appContext, mediaData.getAlbumName());
		albumNameText.setText(albumName);
		String artistName = MediaUtils.getArtistName(appContext, mediaData.getArtistName());
		artistNameText.setText(artistName);
		emptyArtistText.setText(artistName);

		// アーティスト情報の取得
		loadArtistInfo(mediaData);

		// ------------- jacket ----------------
		final String albumId = mediaData.getAlbumId();

		/*
		 * アルバムアートの設定
		 */
		if(!TextUtils.isEmpty(albumId)) {
			// The empty view's jacket gets the no-image album drawable only when the album id is
			// non-empty.
			Resources resource = appContext.getResources();
			int boxPxSize = resource.getDimensionPixelSize(R.dimen.library_jacket_image_size);
			Bitmap centerImage = BitmapFactory.decodeResource(resource, R.drawable.noimg_album_l);
			JacketImageLoader jacketImageLoader = new JacketImageLoader(appContext, centerImage, boxPxSize, boxPxSize);

			emptyJacketImage.setImageResource(R.drawable.noimg_album_l);
		}

		// リスト用アダプター
		adapter = new MediaListAdapter(getActivity(), R.layout.adapter_albumtracklist_group_alarm_item, headerCount, artistName);
		setListAdapter(adapter);
		// The list stays hidden until onMediaLoaded shows it for a non-empty result from loader 3.
		setListShown(false);

		Bundle args = new Bundle(3);
		// Flag 3 is neither 20 nor 21, so onCreateLoader passes this request to the superclass
		// loader; filter carries the album id.
		args.putInt("target_flag", 3);
		args.putString("filter", mediaData.getAlbumId());
		if(!getArguments().getBoolean("is_before_album_list")) {
			// 指定されたアーティストからのアルバム
			args.putString("filter2", mediaData.getArtistName());
		}

		// restartLoader drops any earlier loader with id 3, so a re-created view gets fresh
		// results; the id lives in the activity's loader manager.
		getActivity().getSupportLoaderManager().restartLoader(3, args, this);
	}

	@Override
	public void onNegative(DialogFragment dialog, Bundle extras, int id) {

		switch(id) {
		case 401:
			// selectedPosition counts header rows, so the trackList index subtracts headerCount;
			// with one header, list position 3 is trackList index 2.
			MediaParcelable removeMedia = (MediaParcelable) getListView().getItemAtPosition(selectedPosition);

			String filePath = removeMedia.getFilePath();
			String trackId = removeMedia.getTrackId();

			int result = MediaFileRemover.removeTrack(appContext, trackId, filePath);

			// A count of zero or less means nothing was removed; only the failure toast appears
			// and the list is left as is.
			if(result <= 0) {
				showToast(appContext.getString(R.string.format_remove_failure, appContext.getString(R.string.music)));
			} else {
				// アダプタから削除
				trackList.remove(selectedPosition - headerCount);
				adapter.remove(removeMedia);
				adapter.notifyDataSetChanged();

				MediaUtils.broadcastLibraryPartialUpdate(appContext);

				dismissTouchHint();
				dismissDialog();
				showToast(appContext.getString(R.string.format_remove_success, appContext.getString(R.string.music)));
				// Deleting the last track shows the empty view and clears the back stack.
				if(trackList.size() == 0) {
					emptyTitleText.setText(R.string.no_music);
					emptyLayout.setVisibility(View.VISIBLE);
					clearBackStack();
				} else {
					// For example, 5 remaining tracks show "5 " followed by the track string.
					totalText.setText(trackList.size() + " " + appContext.getString(R.string.track));
				}
			}
			break;
		default:
			super.onNegative(dialog, extras, id);
			break;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		releaseViews();
	}

	@Override
	public void onMediaLoaded(Loader<List<MediaParcelable>> loader, List<MediaParcelable> mediaList) {
		super.onMediaLoaded(loader, mediaList);

		// After onDestroyView the adapter is null, so results that arrive late are ignored.
		if(adapter == null) {
			return;
		}

		if(loader.getId() == 3) {
			if(mediaList.size() == 0) {
				// clearBackStack is posted so it runs after this loader callback returns, not
				// inside it.
				handler.post(new Runnable() {

					@Override
					public void run() {
						clearBackStack();
					}
				});

			} else {
				// trackList holds the same list that onNegative later removes entries from by
				// index.
				trackList = mediaList;

				for(MediaParcelable item : mediaList) {
					adapter.add(item);
				}
				adapter.notifyDataSetChanged();

				// While the fragment is hidden the adapter is still filled, but the total text and
				// list visibility are left unchanged.
				if(!isHidden()) {
					if(mediaList.size() == 0) {
						if(emptyTitleText != null && emptyLayout != null) {
							emptyTitleText.setText(R.string.no_music);
							emptyLayout.setVisibility(View.VISIBLE);
						} else {
							return;
						}
					} else {
						if(totalText == null) {
							return;
						}
						totalText.setText(mediaList.size() + " " + appContext.getString(R.string.track));
					}

					setListShown(true);

					if(mediaList.size() == 0) {
					}
				}
			}
		} else if(loader.getId() == 21) {
			// trackCache is static, so this clears cached tracks for every instance.
			if(mediaList == null || mediaList.size() == 0) {
				trackCache.clear();
			} else {
				// アーティスト情報の表示処理
				MediaParcelable mediaData = (MediaParcelable) getArguments().getParcelable("track_data");
				// The refresh happens only when the track has an album artist name.
				if(mediaData != null && !TextUtils.isEmpty(mediaData.getAlbumArtistName())) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);
	}

	@Override
	public Loader<List<MediaParcelable>> onCreateLoader(int i, Bundle bundle) {
		// Only flags 20 and 21 get a MediaListLoader2; any other flag, including 3 or a missing
		// flag read as -1, goes to the superclass.
		int condition = bundle.getInt("target_flag", -1);
		if(condition != 21 && condition != 20) {
			return super.onCreateLoader(i, bundle);
		}

		return new MediaListLoader2(getActivity(), bundle);
	}

	/**
	 * ビュー作成.
	 */
	private void setupHeaderView() {
		// tracklist header
		headerView = layoutInflater.inflate(R.layout.adapter_artistalbumlist_header_item, null);
		artistNameText = (TextView) headerView.findViewById(R.id.text_artist);
		jacketLayout = (LinearLayout) headerView.findViewById(R.id.layout_jacket);
		// The wallpaper drawable is set to repeat as a tile behind the jacket.
		Drawable wallPaper = getResources().getDrawable(R.drawable.artistphoto_bgimg);
		MediaUtils.setRepeatTile(wallPaper);
		jacketLayout.setBackgroundDrawable(wallPaper);
		jacketImage = (ImageView) headerView.findViewById(R.id.image_jacket);
		favoriteButton = (ImageButton) headerView.findViewById(R.id.img_favorite);
		favoriteButton.setOnClickListener(this);
		artistInfoButton = (ImageButton) headerView.findViewById(R.id.ibtn_artist_info);
		artistInfoButton.setOnClickListener(this);
		// Added as not selectable and with no data object, so the header is not a clickable row;
		// the adapter and the position offsets both rely on headerCount.
		getListView().addHeaderView(headerView, null, false);
		headerCount++;
	}

	/**
	 * エンプティビューの設定.
	 */
	private void setupEmptyView() {
		// Requires the list to already have an empty view, whose children are then looked up by
		// id.
		View emptyView = getListView().getEmptyView();
		emptyLayout = (LinearLayout) emptyView.findViewById(R.id.layout_empty_root);
		emptyTitleText = (TextView) emptyView.findViewById(R.id.text_empty);
		albumNameText = (TextView) emptyView.findViewById(R.id.text_album);
		emptyArtistText = (TextView) emptyView.findViewById(R.id.text_artist);
		emptyJacketImage = (ImageView) emptyView.findViewById(R.id.image_jacket);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id) {
		case R.id.ibtn_artist_info:
			Intent intent = new Intent(getActivity(), StoreActivity.class);
			intent.setAction("action_start_activity_track_artist_list");
			// The button's tag must hold the artist id as a String; with any other tag the click
			// does nothing.
			if(v.getTag() instanceof String) {
				intent.putExtra("artist_id", (String) v.getTag());
				startActivity(intent);
			}
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	/**
	 * アーティスト情報をロードする.
	 *
	 * @param mediaData
	 *            楽曲情報（最初のアイテムを想定）
	 */
	private void loadArtistInfo(MediaParcelable mediaData) {
		// アーティスト情報の取得
		final String recoArtistId = mediaData.getRcArtistId();
		final String myArtistId = mediaData.getMyArtistId();
		// Only a track with neither an Alvono id nor a my-artist id has its artist resolved; a
		// track with an Alvono id is left as is.
		if(TextUtils.isEmpty(recoArtistId) && TextUtils.isEmpty(myArtistId)) {
			resolveArtistId(mediaData);
		} else if(!TextUtils.isEmpty(recoArtistId)) {
		}
	}

	/**
	 * 楽曲情報からアーティスト名をレコチョクのアーティストIDに変換する.
	 *
	 * @param mediaData
	 *            楽曲情報（最初のアイテムを想定）
	 */
	private void resolveArtistId(MediaParcelable mediaData) {
		final MediaParcelable firstData = mediaData;

		AsyncTask<MediaParcelable, Void, Boolean> task = new AsyncTask<MediaParcelable, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(MediaParcelable... params) {
				return matchArtistInfo(params);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				onArtistMatched(result);
			}

			/**
			 * 値を保存およびアーティスト名からアーティスト情報に変換する.
			 *
			 * @param params
			 *            値群
			 *
			 * @return アーティスト情報の保存に成功した場合はtrue、そうでない場合はfalse
			 */
			protected Boolean matchArtistInfo(MediaParcelable... params) {
				// Offline, matching is skipped and the task reports false.
				if(!isNetworkAvailable()) {
					return false;
				}
				MediaParcelable mediaData = params[0];

				if(appContext != null && mediaData != null) {
					// アーティストID取得
					String artistId = mediaData.getArtistId();
					String rcArtistId = null;
					if(!TextUtils.isEmpty(artistId)) {
						ArtistMediaLoader loader = new ArtistMediaLoader(appContext);
						// The looked-up id is written back into the track object passed to the
						// task.
						rcArtistId = loader.getAlvonoArtistId(artistId);
						mediaData.setRcArtistId(rcArtistId);
					}
					// アーティスト情報取得
					MyArtistManager artistManager = new MyArtistManager(appContext);
					// Without a Alvono id, matching falls back to artist id plus album artist
					// name.
					if(TextUtils.isEmpty(rcArtistId)) {
						artist = artistManager.matchArtist(mediaData.getArtistId(), mediaData.getAlbumArtistName());
					} else {
						artist = artistManager.matchArtistById(mediaData.getArtistId(), rcArtistId);
					}
				}
				// The result is true only when matching left a non-null artist.
				return artist != null;
			}

			/**
			 * アーティストの紐づけを行った時のイベント.
			 *
			 * @param result
			 *            処理が成功した場合はtrue、そうでない場合はfalse
			 */
			protected void onArtistMatched(Boolean result) {
			};
		};

		// doInBackground runs matchArtistInfo off the main thread, and onPostExecute hands the
		// result to onArtistMatched on the main thread.
		task.execute(firstData);
	}

	/**
	 * ビューの破棄.
	 */
	private void releaseViews() {
		// Loader 21 is destroyed through the activity's loader manager, whose loaders outlive this
		// view.
		FragmentActivity activity = getActivity();
		if(activity != null) {
			LoaderManager manager = activity.getSupportLoaderManager();
			if(manager != null) {
				manager.destroyLoader(21);
			}
		}

		// With adapter null, any loader results that arrive later return early in onMediaLoaded.
		adapter = null;
		headerView = null;
		artistNameText = null;
		favoriteButton = null;
		artistInfoButton = null;
		jacketLayout = null;
		jacketImage = null;
		emptyLayout = null;
		emptyTitleText = null;
		albumNameText = null;
		emptyArtistText = null;
		emptyJacketImage = null;
	}
}
