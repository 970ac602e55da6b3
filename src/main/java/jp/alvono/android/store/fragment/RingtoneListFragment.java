/*
 * Lists ringtone media in a LibraryFragment list with headers, a section index, a track-info popup
 * and deletion. onActivityCreated builds the adapter and starts or restarts loader 9.
 * onMediaLoaded then fills the adapter, computes section positions and shows a count or an empty
 * view. reloadList clears the adapter and calls onContentChanged on the inherited loader. It runs
 * from onStart when firstLoad is false, from a library broadcast with code 3, and after a
 * successful delete in onNegative. The static firstLoad is shared by all instances, and
 * onDestroyView destroys loader 9 and unregisters the library receiver.
 */
package jp.alvono.android.store.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.lib.recometalibrary.provider.MediaLibraryHelper;
import jp.alvono.android.store.R;
import jp.alvono.android.store.adapter.RingtoneListAdapter;
import jp.alvono.android.store.media.MediaFileRemover;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.MediaUtils;

/**
 * 着信音リスト画面
 */
public class RingtoneListFragment extends LibraryFragment {
	/** LOG TAG */
	public static final String TAG = RingtoneListFragment.class.getSimpleName();

	/** 初回ロード */
	public static boolean firstLoad = true;

	/** フラグメントView */
	private View rootView;
	/** Adapter */
	private RingtoneListAdapter ringtoneAdapter;

	@Override
	public void onLoadFinished(Loader<List<MediaParcelable>> loader, List<MediaParcelable> data) {
		// The loader's typed list is passed as a raw List into onMediaLoaded.
		onMediaLoaded(loader, (List) data);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		/** インフレータ */
		this.inflater = inflater;

		// rootView is kept so onMediaLoaded can hand it to showEmptyPurchaseView when no ringtones
		// exist.
		rootView = inflater.inflate(R.layout.fragment_ringtone_list, container, false);

		/** 各箇所のIDをListContainer共通IDに割り当て */
		assignListContainerIds(rootView);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Headers and the footer are added here, before onActivityCreated sets the adapter, and
		// the adapter receives headerCount to offset its rows.
		addTotalHeader();
		addInfoButton();
		/** シャッフルボタン */
		addShuffleHeader();
		/** 小さい空白フッター */
		addBlankFooter();

		/** レシーバー処理 */
		registerLibraryReceiver();

		// The list itself is made non-focusable; touches are handled by the listener set in
		// onActivityCreated.
		getListView().setFocusable(false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getListView().setOnTouchListener(this);

		// The built-in empty text is blank because the empty state comes from
		// showEmptyPurchaseView instead.
		setEmptyText("");

		/** アダプター生成 */
		ringtoneAdapter = new RingtoneListAdapter(getActivity(),
				R.layout.adapter_ringtonelist_item, headerCount, getListView());
		setListAdapter(ringtoneAdapter);

		/** リストをからの表示とする */
		setListShown(false);

		/** メディア一覧取得 */
		Bundle args = new Bundle(1);
		// The target flag and the loader id are both 9, and onDestroyView destroys loader 9 as
		// well.
		args.putInt("target_flag", 9);
		// initLoader reuses an existing loader 9 and its data if one exists, while restartLoader
		// discards it and loads again.
		if (firstLoad) {
			getActivity().getSupportLoaderManager().initLoader(9, args, this);
		} else {
			getActivity().getSupportLoaderManager().restartLoader(9, args, this);
		}
	}

	@Override
	public void onNegative(DialogFragment fragment, Bundle bundle, int requestCode) {
		// Request code 401 is the ringtone delete confirmation; every other code goes to the
		// parent.
		switch (requestCode) {
		/** 着信音削除処理 */
		case 401: {
			/** MEDIADATACONTAINER */
			Parcelable parcelable = bundle.getParcelable("dialog_key_data");

			// rows stays 0 when the dialog carried no media data, which reports failure.
			int rows = 0;

			if (parcelable != null) {
				MediaParcelable mediaData = (MediaParcelable) parcelable;

				/** ファイルパス */
				final String filePath = mediaData.getFilePath();

				/** トラックID */
				final String trackId = mediaData.getTrackId();

				/** 削除 */
				rows = MediaFileRemover.removeMediaFile(appContext, trackId, filePath);
			}

			/** 通知 */
			if (rows > 0) {
				/** リロード */
				reloadList();

				// After a successful delete the list reloads and the context menu and dialog close
				// before the success toast.
				hideContextMenu();

				dismissDialog();

				showToast(appContext.getString(R.string.format_remove_success,
						appContext.getString(R.string.music)));
			} else {
				// Zero removed rows, or no data at all, leads only to the failure toast; the list
				// and dialog stay as they are.
				showToast(appContext.getString(R.string.format_remove_failure,
						appContext.getString(R.string.music)));
			}
		}
			break;
		default:
			super.onNegative(fragment, bundle, requestCode);
			break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		/** リロード */
		if (!firstLoad) {
			// After the first load, each restart reloads the list so changes made elsewhere show
			// up.
			reloadList();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		/** MEDIALOADER */
		final FragmentActivity activity = getActivity();

		if (activity != null) {
			// Destroying loader 9 means a recreated view loads again instead of reusing stale
			// results.
			activity.getSupportLoaderManager()
					.destroyLoader(9);
		}

		/** INITIALIZE */
		ringtoneAdapter = null;

		rootView = null;

		/** BROADCASTRECEIVER */
		if (mediaReceiver != null) {
			// The receiver from registerLibraryReceiver is unregistered once, then set to null so
			// it is not unregistered twice.
			appContext.unregisterReceiver(mediaReceiver);
			mediaReceiver = null;
		}
	}

	@Override
	public void onMediaLoaded(Loader<List<MediaParcelable>> loader, List<MediaParcelable> response) {
		super.onMediaLoaded(loader, response);

		// firstLoad is set to true after every load, so onStart skips its reload until other code
		// sets it to false.
		firstLoad = true;

		/** このフラグメントが表示されている時のみ処理 */
		if (ringtoneAdapter != null) {
			// mediaList keeps the loaded items for the parent class. The null adapter check above
			// skips all of this once the view is destroyed.
			mediaList = response;

			/** インデックス項目 */
			final ArrayList<String> indexes = new ArrayList<String>();
			/** インデックス位置 */
			final ArrayList<Integer> indexPositions = new ArrayList<Integer>();

			/** ポジション */
			int position = 2;

			/** 取得曲リスト分を追加 */
			for (MediaParcelable item : response) {
				// Positions start at 2 and rise by one per item. For example, headers on items 0
				// and 3 give section positions 2 and 5.
				String indexHeader = item.getIndexHeader();

				if (!TextUtils.isEmpty(indexHeader)) {
					indexes.add(indexHeader);
					indexPositions.add(position);
				}

				ringtoneAdapter.add(item);
				position++;
			}

			/** INDEX */
			ringtoneAdapter.setSections(indexes.toArray(new String[indexes.size()]));

			/** POSITIONS */
			ringtoneAdapter.setSectionPositions(indexPositions);

			// The adapter is refreshed whether or not the fragment is visible; only the count and
			// empty view depend on visibility.
			ringtoneAdapter.notifyDataSetChanged();

			/** FRAGMENTVISIBLE */
			if (this.isVisible()) {
				if (response.size() == 0) {
					showEmptyPurchaseView(rootView, appContext.getString(R.string.no_ringtone));
				} else {
					// For example, 12 items show as "12 " followed by the track string.
					totalCountText.setText(response.size() + " "
							+ appContext.getString(R.string.track));
				}

				setListShown(true);
			}
		}
	}

	@Override
	protected void onTrackIdSelected(String trackId) {
		// An empty id shows no popup.
		if (!TextUtils.isEmpty(trackId)) {
			/** TITLE */
			String dialogTitle = appContext.getString(R.string.popup_title_trackinfo);
			/** PROJECTION */
			String projection[] = new String[] { Audio.Media.TITLE, Audio.Media.DATA,
					"cp_purchase_info",
					Audio.Media.SIZE };

			/** SELECTION */
			String selection = MediaStore.MediaColumns._ID + "=?";
			/** SELECTARGS */
			String[] selectArgs = { String.valueOf(trackId) };

			// The query selects one row by MediaStore _ID, with the purchase info column alongside
			// the title, path and size.
			Cursor c = MediaLibraryHelper.getTrackCursor(appContext,
					projection, selection, selectArgs, null);

			// An empty or null cursor shows no popup; a non-null empty cursor is closed in the
			// else branch.
			if (c != null && c.getCount() != 0) {
				/** INDEXTITLE */
				int indexTitle = c.getColumnIndex(MediaStore.Audio.Media.TITLE);
				/** INDEXDATA */
				int indexData = c.getColumnIndex(MediaStore.Audio.Media.DATA);
				/** カラムインデックス */
				int indexCopyright = c
						.getColumnIndex("cp_purchase_info");
				/** INDEXSIZE */
				int indexSize = c.getColumnIndex(MediaStore.Audio.Media.SIZE);

				StringBuilder dialogMessage = null;

				if (c.moveToFirst()) {
					dialogMessage = new StringBuilder();

					final String filePath = c.getString(indexData);

					/** ファイルパス */
					boolean isMediaFile = AdvertisingHelper.isMediaFile(appContext, filePath);

					// For a file AdvertisingHelper flags, the message starts with a not-transfer
					// notice and leaves out the file path.
					if (isMediaFile) {
						dialogMessage.append(appContext.getString(
								R.string.popup_trackinfo_not_transfer)).append("\n\n");
					}

					/** タイトル */
					dialogMessage.append(appContext.getString(R.string.popup_trackinfo_title))
							.append("\n").append(MediaUtils.getTrackName(appContext, c.getString(indexTitle)))
							.append("\n\n");

					/** ファイルパス */
					if (!isMediaFile) {
						dialogMessage.append(appContext.getString(R.string.popup_trackinfo_filepath))
								.append("\n").append(filePath).append("\n\n");
					}

					/** ファイルサイズ */
					dialogMessage.append(
							appContext.getString(R.string.popup_trackinfo_filesize)).append("\n")
							.append(Formatter.formatFileSize(appContext, c.getLong(indexSize)));

					// Purchase info is appended only when it is non-blank after trimming.
					final String infomationCopyright = c.getString(indexCopyright);
					/** 購入情報 */
					if (!TextUtils.isEmpty(infomationCopyright) && infomationCopyright.trim().length() != 0) {
						dialogMessage.append("\n\n")
								.append(appContext.getString(R.string.popup_trackinfo_purchase))
								.append("\n").append(c.getString(indexCopyright));
					}
				}
				if (c != null) {
					// The cursor is closed before the dialog is shown; only the built message is
					// passed on.
					c.close();
				}
				if (dialogMessage != null) {
					showTrackInfo(dialogTitle, dialogMessage.toString());
				}
			} else if (c != null) {
				c.close();
			}
		}
	}

	/** リロード */
	private void reloadList() {
		// A reload needs both the adapter and the inherited loader; without either, the list is
		// left as it is.
		if (ringtoneAdapter != null && loader != null) {
			/** リストをからの表示とする */
			setListShown(false);

			// Index positions are updated before the adapter is cleared, and onContentChanged then
			// makes the loader deliver fresh data to onMediaLoaded.
			ringtoneAdapter.updateIndexPosition();

			/** クリア */
			ringtoneAdapter.clear();

			/** 再読み込み */
			loader.onContentChanged();
		}
	}

	/** レシーバー */
	private void registerLibraryReceiver() {
		mediaReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent != null) {

					// Only library broadcast code 3 reloads the list; a missing extra yields -1,
					// which is ignored.
					switch (intent.getIntExtra("library_broadcast", -1)) {
					/** リスト再更新要求 */
					case 3:
						reloadList();
						break;
					default:
						break;
					}
				}
			}
		};

		IntentFilter filterLibrary = new IntentFilter(
				appContext.getString(R.string.broadcast_filter_library));
		// The receiver is registered on the application context and unregistered in onDestroyView.
		appContext.registerReceiver(mediaReceiver, filterLibrary);
	}
}
