/*
 * Shows the music tracks of the media library as a sectioned list and offers a track-info dialog
 * and track removal. The load path runs from onActivityCreated, which starts loader 0, through
 * onLoadFinished to onMediaLoaded, which fills the adapter, builds the section index, updates the
 * total header and shows the list. The static loaded flag, set to true by onMediaLoaded, decides
 * whether the next creation reuses or restarts the loader. A library broadcast with code 2 or 3,
 * or onStart while loaded is false, runs reloadList, which empties the adapter and asks the loader
 * for new data. onDestroyView destroys the loader, unregisters the receiver and drops the view
 * fields, so late callbacks find adapter null and do nothing.
 */
package jp.alvono.android.store.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.lib.recometalibrary.provider.MediaLibraryHelper;
import jp.alvono.android.store.R;
import jp.alvono.android.store.adapter.TrackListAdapter2;
import jp.alvono.android.store.util.TextFormatter;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.DisplayTimer;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.media.MediaFileRemover;

/**
 * 楽曲用フラグメントクラス
 */
public class TrackListFragment extends LibraryFragment {
    // //////////////////////////////////////////
    // Constants
    // //////////////////////////////////////////
    /** ログ表示用の定数 */
    public static final String TAG = TrackListFragment.class.getSimpleName();

    /** 楽曲取得済みフラグ */
    public static boolean loaded = true;

    // //////////////////////////////////////////
    // Variables
    // //////////////////////////////////////////
    /** Viewオブジェクト */
    private View rootView;

    /** 楽曲リスト用アダプタ */
    private TrackListAdapter2 adapter;

    /** プログレス通知用クラス */
    protected DisplayTimer progressNotifier;

    // //////////////////////////////////////////
    // Override Methods
    // //////////////////////////////////////////

    /*
     * (非 Javadoc)
     *
     * @see
     * jp.alvono.android.store.fragment.LibraryFragment#onLoadFinished(android
     * .support.v4.content.Loader, java.lang.Object)
     */
    @Override
    public void onLoadFinished(Loader<List<MediaParcelable>> loader, List<MediaParcelable> data) {
        // Loader results go through onMediaLoaded, so the same list-filling path handles both
        // initial loads and reloads.
        onMediaLoaded(loader, data);
    }

    /*
     * (非 Javadoc)
     *
     * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A new timer is started on each attach; onMediaLoaded reports from it once the loaded
        // list is visible, and onDestroyView clears it so nothing is reported after the view is
        // gone.
        progressNotifier = new DisplayTimer();
        progressNotifier.markStart();
    }

    /*
     * (Non Javadoc)
     *
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.fragment_track_list, container, false);

        assignListContainerIds(rootView);

        return rootView;
    }

    /*
     * (Non Javadoc)
     *
     * @see android.support.v4.app.Fragment#onViewCreated(android.view.View,
     * android.os.Bundle)
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These run in onViewCreated, before onActivityCreated sets the adapter; on older platform
        // versions ListView accepts header views only before setAdapter, so this order must be
        // kept.
        addTotalHeader();
        addInfoButton();
        addShuffleHeader();
        addBlankFooter();

        // The receiver is registered on the application context here and unregistered in
        // onDestroyView, so each created view is paired with exactly one registration.
        registerLibraryReceiver();

        getListView().setFocusable(false);
    }

    /*
     * (Non Javadoc)
     *
     * @see android.support.v4.app.ListFragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getListView().setOnTouchListener(this);
        // データなしの場合にリストに表示する項目
        setEmptyText("");

        // 表示するアダプタの作成
        adapter = new TrackListAdapter2(getActivity(), R.layout.adapter_tracklist_item, headerCount, getListView());
        // アダプタを設定
        getListView().setAdapter(adapter);
        // リストを非表示に設定（項目が存在する場合は表示に変更される）
        setListShown(false);

        // The bundle is handed to the loader callbacks as arguments for loader id 0.
        Bundle data = new Bundle(1);
        data.putInt("target_flag", 0);
        // loaded is static, so its value is shared by every instance and outlives fragment
        // recreation. When it is true, initLoader reuses an existing loader 0 and its last result;
        // otherwise, restartLoader drops that loader and starts a fresh load.
        if (loaded) {
            // ローダの初期化
            // ライフサイクルの再開で、既にロードなどの動作があれば上書きされる
            getActivity().getSupportLoaderManager().initLoader(0, data, this);
        } else {
            // restartLoader discards any earlier loader 0 and its data, so stale rows are never
            // delivered to onLoadFinished.
            getActivity().getSupportLoaderManager().restartLoader(0, data, this);
        }
    }

    /*
     * (Non Javadoc)
     *
     * @see android.support.v4.app.Fragment#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
        // 途中で画面から離れたか（他タブやホームボタンでBackGroundへ）
        // ローダーの起動を待てるようにリストを削除する
        if (!loaded) {
            // While loaded is false the current rows are stale. reloadList empties the list and
            // asks the loader to load again.
            reloadList();
        }
    }

    /*
     * (Non Javadoc)
     *
     * @see android.support.v4.app.Fragment#onDestroyView()
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // ローダープロセスを終了
        FragmentActivity activity = getActivity();
        // getActivity can return null once the fragment is detached; destroying loader 0 stops
        // results from reaching onLoadFinished after the view is torn down, and onActivityCreated
        // creates it again.
        if (activity != null) {
            activity.getSupportLoaderManager().destroyLoader(0);
        }

        // フィールド変数の初期化
        rootView = null;
        // With adapter null, onMediaLoaded skips all list work and reloadList returns early if a
        // result or broadcast arrives later.
        adapter = null;

        // ブロードキャストレシーバの解除処理
        if (mediaReceiver != null) {
            // Unregistering must use the same context the receiver was registered on; nulling the
            // field keeps a second pass from unregistering again, which would throw
            // IllegalArgumentException.
            appContext.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }

        // プログレス通知を終了
        progressNotifier = null;

    }

    /*
     * (非 Javadoc)
     *
     * @see
     * jp.alvono.android.store.fragment.LibraryFragment#onNegative(android.support
     * .v4.app.DialogFragment, android.os.Bundle, int)
     */
    @Override
    public void onNegative(DialogFragment dialog, Bundle dialogData, int requestCode) {
        // deleteCount stays 0 when the dialog carries no track, which leads to the failure toast
        // below.
        int deleteCount = 0;

        switch (requestCode) {
            // Request code 401 is handled here as removal of the track stored under
            // dialog_key_data.
            case 401:
                Parcelable data = dialogData.getParcelable("dialog_key_data");
                if (data != null) {
                    MediaParcelable track = ((MediaParcelable) data);
                    final String path = track.getFilePath();
                    final String id = track.getTrackId();

                    // removeTrack returns a count, and any value above 0 is treated as success.
                    deleteCount = MediaFileRemover.removeTrack(appContext, id, path);
                }

                if (deleteCount > 0) {
                    // Library listeners are notified before the context menu and dialog close and
                    // the success toast appears.
                    MediaUtils.broadcastLibraryPartialUpdate(appContext);

                    hideContextMenu();
                    dismissDialog();
                    showToast(appContext.getString(R.string.format_remove_success, appContext.getString(R.string.music)));
                } else {
                    showToast(appContext.getString(R.string.format_remove_failure, appContext.getString(R.string.music)));
                }

                break;

            default:
                // Every other request code is left to the base class.
                super.onNegative(dialog, dialogData, requestCode);
        }
    }

    /*
     * (非 Javadoc)
     *
     * @see
     * jp.alvono.android.store.fragment.LibraryFragment#onMediaLoaded(android.support
     * .v4.content.Loader, java.util.List)
     */
    @Override
    public void onMediaLoaded(Loader<List<MediaParcelable>> loader, List<MediaParcelable> mediaList) {
        // The base class handles the result first; dismissDialog then closes any open dialog
        // before the list is filled.
        super.onMediaLoaded(loader, mediaList);

        dismissDialog();
        // Set even when the view is gone, so the next onActivityCreated uses initLoader rather
        // than restartLoader.
        loaded = true;

        if (adapter != null) {
            // リストにセット
            this.mediaList = mediaList;

            // セクションタイトルとセクション開始位置を取得
            ArrayList<String> sections = new ArrayList<String>();
            ArrayList<Integer> sectionPositions = new ArrayList<Integer>();
            // Starts at 2 and rises once per non-null row, so a header on the first row is
            // recorded at 2 and one on the fourth row at 5.
            int sectionTitlePosition = 2;

            // セクションタイトルとセクション開始位置のリストと楽曲リストを作成
            for (MediaParcelable media : mediaList) {
                // Null entries are skipped and do not advance the position counter.
                if (media != null) {
                    String header = media.getIndexHeader();
                    // セクションヘッダがある場合のみ行う
                    if (!TextUtils.isEmpty(header)) {
                        // sections and sectionPositions grow in step, so index i in one matches
                        // index i in the other; headers "A" on row 0 and "B" on row 3 give
                        // ["A","B"] and [2,5].
                        sections.add(header);
                        sectionPositions.add(sectionTitlePosition);
                    }

                    // Rows are appended to what the adapter already holds. reloadList is what
                    // empties it before a reload.
                    adapter.add(media);
                    sectionTitlePosition++;
                }
            }

            if (adapter != null) {
                // The reported count is the adapter's total rows after this batch was appended.
                sendInstrumentalEvent("track", String.valueOf(adapter.getCount()));
            }

            // 新規のセクションリスト、セクション開始位置リストをアダプターに設定
            adapter.setSections(sections.toArray(new String[sections.size()]));
            // The new section arrays replace the adapter's earlier ones before it is told the data
            // changed.
            adapter.setSectionPositions(sectionPositions);
            // アダプタのデータ変更を通知
            adapter.notifyDataSetChanged();

            // 画面が表示状態にある時
            if (isVisible()) {
                // リストが未設定の場合は未設定画面を表示
                if (mediaList == null || mediaList.size() == 0) {
                    // An empty result shows the empty view with the no-music message; otherwise
                    // the total header reads the row count, the track label, for example "12 "
                    // followed by the label.
                    showEmptyPurchaseView(rootView, appContext.getString(R.string.no_music));
                } else {
                    totalCountText.setText(mediaList.size() + " " + appContext.getString(R.string.track));
                }

                // リストを表示
                setListShown(true);

                // プログレス通知を行う
                if (progressNotifier != null) {
                    // Reported only while the fragment is visible and the timer has not been
                    // cleared by onDestroyView.
                    progressNotifier.reportDisplayTime(3);
                }
            }
        }
    }

    // //////////////////////////////////////////
    // Protected Methods
    // //////////////////////////////////////////
    @Override
    protected void onTrackIdSelected(String trackId) {
        // An empty or null id shows no dialog.
        if (TextUtils.isEmpty(trackId)) {
            return;
        }

        // 楽曲情報ダイアログを生成、表示
        StringBuilder builder = null;

        final String title = appContext.getString(R.string.popup_title_trackinfo);

        final String[] projection = new String[] { "title", "_data", "album", "artist", "album_artist", "bitrate",
                "cp_purchase_info", "_size", "sample_rate", "bits_per", };

        String selection = "_id=?";
        String[] selectionArgs = new String[] { String.valueOf(trackId) };
        // The track is looked up by its _id, and only the listed columns are read.
        Cursor cursor = MediaLibraryHelper.getTrackCursor(appContext, projection, selection, selectionArgs, null);
        // A null cursor or zero rows leave builder null, so no dialog is shown; the cursor is
        // still closed below.
        if (cursor != null && cursor.getCount() != 0) {
            final int titleIdx = cursor.getColumnIndex("title");
            final int pathIdx = cursor.getColumnIndex("_data");
            final int albumIdx = cursor.getColumnIndex("album");
            final int artistIdx = cursor.getColumnIndex("artist");
            final int artistKeyIdx = cursor.getColumnIndex("album_artist");
            final int bitrateIdx = cursor.getColumnIndex("bitrate");
            final int purchaseInfoIdx = cursor.getColumnIndex("cp_purchase_info");
            final int fileSizeIdx = cursor.getColumnIndex("_size");

            final int sampleIdx = cursor.getColumnIndex("sample_rate");
            final int bitsIdx = cursor.getColumnIndex("bits_per");

            // Only the first matching row is read.
            if (cursor.moveToFirst()) {
                builder = new StringBuilder();

                String filePath = cursor.getString(pathIdx);
                // When this is true, a warning is placed at the top and the file path section is
                // left out further down.
                boolean notTransferable = AdvertisingHelper.isMediaFile(appContext, filePath);
                if (notTransferable) {
                    // 対象ファイルが転送不可ファイルに該当する場合、注意文言を挿入
                    builder.append(appContext.getString(R.string.popup_trackinfo_not_transfer));
                    builder.append("\n\n");
                }

                // Hi-res音源の場合は、表記を変える.
                String sampleRate = cursor.getString(sampleIdx);
                String bitsPer = cursor.getString(bitsIdx);
                // isHiRes switches the dialog: a hi-res notice at the top, no bitrate section, and
                // sample-rate and bit-depth sections instead.
                boolean isHiRes = AdvertisingHelper.isHiResSupported(sampleRate, bitsPer);

                if ( isHiRes )
                {
                    // hi-res用メッセージ
                    builder.append(appContext.getString(R.string.LIBR_Hires_Track_info));
                    builder.append("\n\n");
                }

                builder.append(appContext.getString(R.string.popup_trackinfo_title));
                builder.append("\n");
                builder.append(MediaUtils.getTrackName(appContext, cursor.getString(titleIdx)));
                builder.append("\n\n");

                builder.append(appContext.getString(R.string.popup_trackinfo_artistname));
                builder.append("\n");
                builder.append(MediaUtils.getArtistName(appContext, cursor.getString(artistIdx)));
                builder.append("\n\n");

                String artistKey = cursor.getString(artistKeyIdx);
                // The album-artist section appears only when the column is non-empty.
                if (!TextUtils.isEmpty(artistKey)) {
                    builder.append(appContext.getString(R.string.popup_trackinfo_albumartistname));
                    builder.append("\n");
                    builder.append(TextFormatter.format(artistKey));
                    builder.append("\n\n");
                }

                builder.append(appContext.getString(R.string.popup_trackinfo_albuminfo));
                builder.append("\n");
                builder.append(MediaUtils.getAlbumName(appContext, cursor.getString(albumIdx)));
                builder.append("\n\n");

                // 転送不可ファイルの場合はファイルパスを表示しない
                if (!notTransferable) {
                    builder.append(appContext.getString(R.string.popup_trackinfo_filepath));
                    builder.append("\n");
                    builder.append(filePath);
                    builder.append("\n\n");
                }

                builder.append(appContext.getString(R.string.popup_trackinfo_filesize));
                builder.append("\n");
                // formatFileSize turns the byte count into a localized, human-readable size
                // string.
                builder.append(Formatter.formatFileSize(appContext, cursor.getLong(fileSizeIdx)));

                // The bitrate is shown only when it is non-empty, not "0", and the track is not
                // hi-res.
                String bitrate = cursor.getString(bitrateIdx);
                // 0kbpsも非表示に.
                // ビットレートはHi-res音源ではない場合のみ表示
                if (!TextUtils.isEmpty(bitrate) && !TextUtils.equals(bitrate, "0") && (isHiRes == false) ) {
                    builder.append("\n\n");
                    builder.append(appContext.getString(R.string.popup_trackinfo_bitrate));
                    builder.append("\n");
                    builder.append(appContext.getString(R.string.format_kbps, bitrate));
                }

                // Hi-res項目追加.
                if(isHiRes)
                {
                    // 【サンプリングレート】
                    // kHz表示
                    double tmpKHz = Float.valueOf( sampleRate ) / (float)1000;
                    // Going through the string form and setScale(1, HALF_UP) keeps one decimal
                    // place: "96000" gives 96.0 and "44100" gives 44.1.
                    BigDecimal x = new BigDecimal(String.valueOf(tmpKHz));
                    tmpKHz = x.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();

                    builder.append("\n\n");
                    builder.append(appContext.getString(R.string.LIBR_sample_rate_Track_info));
                    builder.append("\n");
                    builder.append(appContext.getString(R.string.format_khz, tmpKHz));
                    builder.append("\n\n");

                    // 【ビット深度】
                    // bit表示
                    builder.append(appContext.getString(R.string.LIBR_bit_depth_Track_info));
                    builder.append("\n");
                    builder.append(appContext.getString(R.string.format_bits, bitsPer));
                }


                String purchaseInfo = cursor.getString(purchaseInfoIdx);
                // Purchase details are added only when the value is non-blank after trimming.
                if (purchaseInfo != null && purchaseInfo.trim().length() != 0) {
                    builder.append("\n\n");
                    builder.append(appContext.getString(R.string.popup_trackinfo_purchase));
                    builder.append("\n");
                    builder.append(purchaseInfo);
                }
            }
        }

        // Closed whenever a cursor was returned, including when it had no rows.
        if (cursor != null) {
            cursor.close();
        }

        if (builder != null) {
            // The dialog opens only when a row was read and the text was built.
            showTrackInfo(title, builder.toString());
        }
    }

    // //////////////////////////////////////////
    // Private Methods
    // //////////////////////////////////////////
    /**
     * 現在保持しているViewや楽曲リストを解放する
     */
    private void reloadList() {
        // adapter is null after onDestroyView; loader comes from the base class, and without it no
        // reload can be asked for.
        if (adapter == null || loader == null) {
            // 既にViewが破棄されている
            return;
        }

        // The list is hidden and emptied because onMediaLoaded appends to the existing rows;
        // onContentChanged then makes the loader deliver a new result to onLoadFinished.
        setListShown(false);
        // アダプタをクリアーするメソッドを呼ぶ
        adapter.clear();

        // ローダに内容の変更を通知する
        loader.onContentChanged();
    }

    /**
     * ライブラリの更新を受け取るためレシーバーを登録する
     */
    private void registerLibraryReceiver() {
        // Runs on the main thread, as receivers registered without a handler do, so it can touch
        // the adapter directly.
        mediaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }

                // Only codes 2 and 3 trigger a reload; a missing extra reads as -1 and is ignored.
                switch (intent.getIntExtra("library_broadcast", -1)) {
                    case 2:
                    case 3:
                        reloadList();
                        break;

                    default:
                        break;
                }
            }
        };

        // The receiver listens only for the action string taken from resources.
        IntentFilter filter = new IntentFilter(appContext.getString(R.string.broadcast_filter_library));
        appContext.registerReceiver(mediaReceiver, filter);
    }
}
