/*
 * Shows the device's videos in a list whose rows come from a support loader with id 8 and fill a
 * VideoListAdapter with fast-scroll sections. reloadList empties the adapter and calls
 * loader.onContentChanged, so a fresh result arrives through onLoadFinished and onMediaLoaded;
 * library broadcasts with message 3, successful deletes and onStart when firstLoad is false all
 * trigger it. Context actions add one video to a playlist, after an optional confirmation
 * remembered in shared preferences, delete its file, or show an info popup read from the media
 * store. The broadcast receiver and loader set up in onViewCreated and onActivityCreated are
 * released in onDestroyView.
 */
package jp.alvono.android.store.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.lib.recometalibrary.provider.MediaLibraryHelper;
import jp.alvono.android.store.R;
import jp.alvono.android.store.VideoActivity;
import jp.alvono.android.store.adapter.VideoListAdapter;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.media.MediaFileRemover;

/**
 * ビデオリスト表示フラグメント
 */
public class VideoListFragment extends LibraryFragment {
	
	private VideoListAdapter adapter;
	private View contentView;
	public static final String TAG = VideoListFragment.class.getSimpleName();
	/**
	 * Static, so shared by every instance: it picks initLoader or restartLoader and decides
	 * whether onStart reloads; onMediaLoaded sets it to true.
	 */
	public static boolean firstLoad = true;
	
	@Override
	public void onLoadFinished(Loader<List<MediaParcelable>> loader,
			List<MediaParcelable> array) {
		onMediaLoaded(loader, array);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		contentView = inflater.inflate(R.layout.fragment_video_list, container, false);
		assignListContainerIds(contentView);
		return contentView;
	}
	
	private void reloadList() {
		// Does nothing until both the adapter and the loader exist; the adapter is cleared before
		// onContentChanged because onMediaLoaded only appends rows.
		if(adapter == null || loader == null) return;
		setListShown(false);
		adapter.refreshSectionIndex();
		adapter.clear();
		loader.onContentChanged();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Headers and the footer are added here, before onActivityCreated sets the adapter, and
		// headerCount is handed to the adapter there.
		addTotalHeader();
		addInfoButton();
		addShuffleHeader();
		addBlankFooter();
		// Registered on the application context; onDestroyView unregisters it and clears
		// mediaReceiver.
		registerLibraryReceiver();
		getListView().setFocusable(false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setOnTouchListener(this);
		setEmptyText("");
		adapter = new VideoListAdapter(getActivity(), R.layout.adapter_videolist_item, headerCount, getListView());
		setListAdapter(adapter);
		setListShown(false);
		Bundle args = new Bundle(1);
		args.putInt("target_flag", 8);
		// Loader id 8 is started with target_flag 8; restartLoader discards any earlier result for
		// that id.
		if(firstLoad) getActivity().getSupportLoaderManager().initLoader(8, args, this);
		else getActivity().getSupportLoaderManager().restartLoader(8, args, this);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (!firstLoad) reloadList();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		FragmentActivity activity = getActivity();
		// The loader is destroyed only when the activity is still available; the adapter releases
		// its own loader before being dropped.
		if(activity != null) activity.getSupportLoaderManager().destroyLoader(8);
		if(adapter != null) {
			adapter.releaseLoader();
			adapter = null;
		}
		contentView = null;
		if(mediaReceiver != null) {
			appContext.unregisterReceiver(mediaReceiver);
			mediaReceiver = null;
		}
	}

	@Override
	public void onPositive(DialogFragment dialog, Bundle result, int flag) {
		// The item under the open context menu is read before the flag is checked.
		MediaParcelable media = (MediaParcelable) getListView()
				.getItemAtPosition(contextMenuPosition);
		switch(flag) {
		// Flag 420 is the playlist-mix confirmation: its checkbox result is saved as
		// key_mix_playlist_confirm, then only playlists whose getNonSupport is false are offered;
		// with none, the playlist type choice opens, otherwise a new-playlist entry is put at
		// index 0 of the chooser.
		case 420:
			if(result != null) {
				boolean dontShow = result.getBoolean("result_key");
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
				prefs.edit().putBoolean("key_mix_playlist_confirm",
						dontShow).commit();
			}
			List<MediaParcelable> allMedia = MediaFileRemover.getPlaylists(appContext);
			List<MediaParcelable> applicableMedia = new ArrayList<MediaParcelable>();
			for(MediaParcelable parcelable : allMedia) {
				if(!parcelable.getNonSupport()) {
					applicableMedia.add(parcelable);
				}
			}
			if(applicableMedia.size() == 0) {
				showPlaylistTypeChoice(false);
			} else {
				applicableMedia.add(0, createNewPlaylistItem());
				List<MediaParcelable> pendingMedia = new ArrayList<MediaParcelable>();
				pendingMedia.add(media);
				showPlaylistChooser(media.getTitle(),
						pendingMedia, applicableMedia);
			}
			break;
		default: super.onPositive(dialog, result, flag); break;
		}	
	}
	
	@Override
	public void onNegative(DialogFragment dialog, Bundle result, int flag) {
		switch(flag) {
		case 401:
			// Flag 401 deletes the video passed in the dialog data; a count above 0 reloads the
			// list and closes the menu and dialog, while a count of 0, or missing data, shows the
			// failure toast.
			MediaParcelable media = result.getParcelable("dialog_key_data");
			int count = 0;
			if (media != null) {
				String path = media.getFilePath();
				String trackId = media.getTrackId();
				count = MediaFileRemover.deleteVideo(appContext, trackId, path);
			}
			if (count > 0) {
				reloadList();
				hideContextMenu();
				dismissDialog();
				showToast(appContext.getString(R.string.format_remove_success,
						appContext.getString(R.string.video)));
			} else {
				showToast(appContext.getString(R.string.format_remove_failure,
						appContext.getString(R.string.video)));
			}
			break;
		default: super.onNegative(dialog, result, flag); break;
		}		
	}
	
	@Override
	public void onMediaLoaded(Loader<List<MediaParcelable>> loader,
			List<MediaParcelable> array) {
		super.onMediaLoaded(loader, array);				
		firstLoad = true;
		if (adapter != null) {
			mediaList = array;
			ArrayList<String> sections = new ArrayList<String>();
			final ArrayList<Integer> sectionPos = new ArrayList<Integer>();
			String index;
			// Rows are appended in order and each non-empty index header records its position,
			// starting at 2; for example items with headers "A", "" and "C" give sections [A, C]
			// and positions [2, 4].
			int pos = 2;
			for (MediaParcelable media : array) {
				index = media.getIndexHeader();
				if (!TextUtils.isEmpty(index)) {
					sections.add(index);
					sectionPos.add(pos);
				}
				adapter.add(media);
				pos++;
			}
			
			if (adapter != null)
				sendInstrumentalEvent("video",
						String.valueOf(adapter.getCount()));
			
			String[] fastScrollSections = sections.toArray(new String[sections.size()]);
			adapter.setSections(fastScrollSections);
			adapter.setSectionPositions(sectionPos);
			adapter.notifyDataSetChanged();
			// When the fragment is not visible the adapter is still filled, but the empty view,
			// the count text and the list stay as they were.
			if (!isVisible()) return;
			if (array.size() == 0) {
				showEmptyPurchaseView(contentView,
						appContext.getString(R.string.no_video));
			} else {
				// The total reads as the item count, a space and the video label, for example "12
				// " followed by that label.
				totalCountText.setText(array.size() + " "
						+ appContext.getString(R.string.video));
			}
			setListShown(true);
		}

	}
	
	@Override
	public void playMusic(int position, String[] ids) {
		// Both play requests open VideoActivity with the given ids, from a start index or
		// shuffled.
		VideoActivity.startWithIndex(getActivity(), ids, position);
	}
	
	@Override
	public void playTracks(String[] ids) {
		VideoActivity.startShuffled(getActivity(), ids);
	}
	
	@Override
	protected void onTrackIdSelected(String trackId) {
		if(!TextUtils.isEmpty(trackId)){
			final String[] projection = new String[] { "title",
					"_data", "artist", "cp_purchase_info",
					"_size"};
			final String selection = "_id=?";
			final String[] arg = new String[] { String.valueOf(trackId) };
			final String title = appContext
					.getString(R.string.popup_title_videoinfo);
			// Queries a single video by _id for title, path, artist, purchase info and size.
			Cursor cursor = MediaLibraryHelper.getVideoCursor(appContext, projection, selection, arg, null);
			// With no cursor or no matching row, no popup is shown.
			if(cursor == null) return;
			if(cursor.getCount() == 0) {
				cursor.close();
				return;
			}
			final int mTitleCol = cursor.getColumnIndex("title");
			final int mPathCol = cursor.getColumnIndex("_data");
			final int mArtistCol = cursor.getColumnIndex("artist");
			final int mPurchaseCol = cursor.getColumnIndex("cp_purchase_info");
			final int mSizeCol = cursor.getColumnIndex("_size");
			StringBuilder builder = null;
			if (cursor.moveToFirst()) {
				builder = new StringBuilder();
				String data = cursor.getString(mPathCol);
				// When AdvertisingHelper.isMediaFile is true for the path, a not-transferred
				// notice is put first and the file path section is left out.
				boolean isTransferred = AdvertisingHelper.isMediaFile(appContext, data);
				if(isTransferred) {
					builder.append(appContext.getString(R.string.popup_trackinfo_not_transfer));
					builder.append("\n\n");
				}
				builder.append(appContext.getString(R.string.popup_trackinfo_title));
				builder.append("\n");
				builder.append(MediaUtils.getVideoName(appContext, cursor.getString(mTitleCol)));
				builder.append("\n\n");
				builder.append(appContext.getString(R.string.popup_trackinfo_artistname));
				builder.append("\n");
				builder.append(MediaUtils.getArtistName(appContext, cursor.getString(mArtistCol)));
				builder.append("\n\n");
				if(!isTransferred){
					builder.append(appContext.getString(R.string.popup_trackinfo_filepath));
					builder.append("\n");
					builder.append(data);
					builder.append("\n\n");
				}
				builder.append(appContext.getString(R.string.popup_trackinfo_filesize));
				builder.append("\n");
				// The size column is shown as a human-readable size through
				// Formatter.formatFileSize.
				builder.append(Formatter.formatFileSize(appContext, cursor.getLong(mSizeCol)));
				String info = cursor.getString(mPurchaseCol);
				// The purchase section is added only when the purchase info is non-blank.
				if(info != null && info.trim().length() != 0) {
					builder.append("\n\n");
					builder.append(appContext.getString(R.string.popup_trackinfo_purchase));
					builder.append("\n");
					builder.append(info);
				}
			}
			if(cursor != null) cursor.close();
			if(builder != null) showTrackInfo(title, builder.toString());
		}	
	}
	
	/**
	 * ブロードキャスト受信設定
	 */
	private void registerLibraryReceiver() {
		mediaReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent==null) return;
				// A missing extra reads as -1 and is ignored; only message 3 reloads the list.
				int message = intent.getIntExtra("library_broadcast", -1);
				switch(message){
					case 3:
						reloadList();
					break;
				}
			}
		};
		IntentFilter filter = new IntentFilter(appContext.getString(R.string.broadcast_filter_library));
		appContext.registerReceiver(mediaReceiver, filter);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		switch(v.getId()) {
		// The playlist spinner stores the row as the single pending track; until the confirmation
		// has been saved as true, the confirm dialog opens and the flow continues in onPositive
		// with flag 420, otherwise the same playlist filtering runs here at once.
		case R.id.spinner_playlist:
			MediaParcelable media = (MediaParcelable)l.getItemAtPosition(position);
			List<MediaParcelable> array = new ArrayList<MediaParcelable>();
			array.add(media);
			pendingTracks = array;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
			if(!prefs.getBoolean("key_mix_playlist_confirm", false))
				showPlaylistMixConfirm();
			else {
				List<MediaParcelable> allMedia = MediaFileRemover.getPlaylists(appContext);
				List<MediaParcelable> applicableMedia = new ArrayList<MediaParcelable>();
				for(MediaParcelable parcelable : allMedia) {
					if(!parcelable.getNonSupport()) {
						applicableMedia.add(parcelable);
					}
				}
				if(applicableMedia.size() == 0) {
					showPlaylistTypeChoice(false);
				} else {
					applicableMedia.add(0, createNewPlaylistItem());
					showPlaylistChooser(media.getTitle(), pendingTracks, applicableMedia);
				}
			}
			hideContextMenu();
			break;
		default: super.onListItemClick(l, v, position, id); break;
		}
	}
	
}
