/*
 * Lists artists for the alarm sound picker. A support loader with id 1 and target_flag 1 delivers
 * MediaParcelable items to onMediaLoaded, which appends them to an ArtistListAdapter along with
 * section labels and the list positions where those sections start. A broadcast receiver
 * registered in onViewCreated reacts to library update codes 1 to 3 by clearing the adapter and
 * asking the loader to load again. Dialog id 401 deletes the tracks passed in its extras and
 * broadcasts a partial library update. onDestroyView destroys the loader, drops the adapter and
 * unregisters the receiver.
 */
package jp.alvono.android.store.fragment.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.store.R;
import jp.alvono.android.store.adapter2.ArtistListAdapter;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.media.MediaFileRemover;

/**
 * アーティストタブのFragment
 */
public class SoundArtistListFragment extends SoundFragment {
    private static final String TAG = SoundArtistListFragment.class.getSimpleName();

    private ArtistListAdapter adapter;

    /**
     * Static, so one value is shared by every instance of this class. While it is true,
     * onActivityCreated calls initLoader and onStart skips the reload; while it is false, they
     * call restartLoader and reloadList instead. onMediaLoaded sets it back to true on every
     * delivery.
     */
    public static boolean firstLoad = true;

    @Override
    public void onLoadFinished(Loader<List<MediaParcelable>> loader, List<MediaParcelable> data) {
        // Results go through onMediaLoaded, so the base class handling there runs before the
        // adapter is filled.
        onMediaLoaded(loader, data);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup root, Bundle savedInstance) {
        this.layoutInflater = layoutInflater;
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = layoutInflater.inflate(R.layout.fragment_artist_list, root, false);

        // リストビューID設定
        setupListViewIds(view);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // reloadList does nothing until both the adapter and mediaLoader exist, so the first start
        // after view creation is unaffected.
        if (!firstLoad) {
            reloadList();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // onViewCreated runs before onActivityCreated, so the header and footer are in place
        // before setListAdapter is called there. The adapter is later given headerCount.
        addTotalHeader();

        // 空白フッター
        addBlankFooter();

        // ポップアップを非表示にする
        dismissTouchHint();

        // ライブラリ更新受信設定
        registerLibraryReceiver();

        // ListViewが無駄に選択されないようにする
        getListView().setFocusable(false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().setTheme(R.style.Theme_RecoCommon_Player);
        // The fragment is the list's touch listener, which lets it react to touches on any row.
        getListView().setOnTouchListener(this);

        // リストビューのテキスト設定
        setEmptyText("");

        // リストアイテムのアダプター設定
        adapter = new ArtistListAdapter(getActivity(), R.layout.adapter_artistlist_alarm_item,
                headerCount, getListView());

        // ListViewのアダプタをsetする
        setListAdapter(adapter);

        // Keeps the list hidden until onMediaLoaded calls setListShown(true) after a load while
        // the fragment is visible.
        setListShown(false);

        // Loader id 1 here must match the id that onDestroyView destroys.
        Bundle args = new Bundle(1);
        args.putInt("target_flag", 1);

        // initLoader reuses an existing loader with id 1 and its last result. restartLoader throws
        // that loader away and starts a fresh load.
        if (firstLoad) {
            // リストアイテムの読み込み開始
            getActivity().getSupportLoaderManager().initLoader(1, args, this);
        } else {
            // リストアイテムの読み込み再開
            getActivity().getSupportLoaderManager().restartLoader(1, args, this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // getActivity() can be null once the fragment is detached. The loader is destroyed only
        // when the activity can still be reached.
        FragmentActivity ac = getActivity();
        if (ac != null) {
            // 楽曲データ取得のLoaderを破棄する
            ac.getSupportLoaderManager().destroyLoader(1);
        }

        // 終了処理を実行する
        adapter = null;

        // ライブラリ更新受信をリリースする
        if (networkReceiver != null) {
            // Unregisters on appContext, the same context registerLibraryReceiver used. Nulling
            // the field stops a second unregister, which the platform rejects with
            // IllegalArgumentException.
            appContext.unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
    }

    @Override
    public void onMediaLoaded(Loader<List<MediaParcelable>> loader,
            List<MediaParcelable> medias) {
        super.onMediaLoaded(loader, medias);

        // Because this runs after every load, a later onStart will not reload unless firstLoad is
        // set to false elsewhere.
        firstLoad = true;

        // After onDestroyView has nulled the adapter, late deliveries only run the base class
        // handling.
        if (adapter != null) {
            // アイテムデータを更新
            trackList = medias;

            ArrayList<String> sectionTemp = new ArrayList<String>();
            ArrayList<Integer> positions = new ArrayList<Integer>();
            // Positions are counted from 1. For example, items A with header "A", B with no header
            // and C with header "C" give sections ["A","C"] and positions [1,3].
            int index = 1;

            // セクションリスト・ポジションリストを生成します。
            for (MediaParcelable media : medias) {
                String sectionString = media.getIndexHeader();
                // An item with a null or empty header is still added to the adapter but starts no
                // section.
                if (!TextUtils.isEmpty(sectionString)) {
                    sectionTemp.add(sectionString);
                    positions.add(index);
                }
                // Items are appended, so the adapter must be cleared before a reload, as
                // reloadList does. Sections and positions stay index-aligned because both lists
                // are filled in the same pass.
                adapter.add(media);
                index++;
            }

            String[] array = new String[sectionTemp.size()];
            sectionTemp.toArray(array);
            adapter.setSections(array);
            adapter.setPositions(positions);

            // 更新を通知します。
            adapter.notifyDataSetChanged();

            // UIを更新する
            if (isVisible()) {
                if (medias.size() == 0) {
                    setEmptyText(appContext.getString(R.string.no_artist));
                } else {
                    // For example, 12 loaded items give "12 " followed by the artist string.
                    totalText.setText(medias.size() + " " +
                            appContext.getString(R.string.artist));
                }
                setListShown(true);
            }
        }
    }

    @Override
    public void onNegative(DialogFragment dialog, Bundle extras, int id) {
        switch (id) {
            case 401:
                // 楽曲ファイル削除成功可否フラグ
                int result = 0;

                // 削除対象となる楽曲のファイルパスリスト
                ArrayList<String> voiceDeleteIdList = new ArrayList<String>();
                ArrayList<Long> deleteLongList = new ArrayList<Long>();

                // 楽曲データのリストを取り出す
                List<MediaParcelable> deleteTracks = extras
                        .getParcelableArrayList("dialog_key_datas");
                if (deleteTracks != null) {
                    for (MediaParcelable deleteTrack : deleteTracks) {
                        String filePath = deleteTrack.getFilePath();
                        String trackId = deleteTrack.getTrackId();
                        // Entries missing either a trackId or a filePath are skipped, so both
                        // arrays stay the same length and aligned by index. Long.valueOf throws
                        // NumberFormatException for a trackId that is not numeric.
                        if (!TextUtils.isEmpty(trackId) && !TextUtils.isEmpty(filePath)) {
                            voiceDeleteIdList.add(filePath);
                            deleteLongList.add(Long.valueOf(trackId));
                        }
                    }
                    // 楽曲ファイルを削除する
                    result = MediaFileRemover.removeFiles(appContext,
                            deleteLongList.toArray(new Long[deleteLongList.size()]),
                            voiceDeleteIdList.toArray(new String[voiceDeleteIdList.size()]));
                }

                // Only a positive return from removeFiles counts as success. Zero or a negative
                // value shows the failure message.
                if (result <= 0) {
                    // 楽曲ファイルの削除に失敗した場合

                    // 失敗メッセージを表示する
                    showToast(appContext.getString(R.string.format_remove_failure,
                            appContext.getString(R.string.artist)));
                } else {
                    // 楽曲ファイルの削除に成功した場合

                    // ライブラリの内容を更新する
                    MediaUtils.broadcastLibraryPartialUpdate(appContext);

                    // ポップアップを非表示にする
                    dismissTouchHint();

                    // 削除確認ダイアログを閉じる
                    dismissDialog();

                    // 成功メッセージを表示する
                    showToast(appContext.getString(R.string.format_remove_success,
                            appContext.getString(R.string.artist)));
                }
                break;
            default:
                super.onNegative(dialog, extras, id);
                break;
        }
    }

    /**
     * ビューのクリアをおこなう
     */
    private void reloadList() {
        // The adapter is cleared first because onMediaLoaded appends. onContentChanged makes a
        // started loader load again and deliver the result to onMediaLoaded.
        if (adapter != null && mediaLoader != null) {
            setListShown(false);
            adapter.clear();
            mediaLoader.onContentChanged();
        }
    }

    /**
     * メッセージ受信設定を行う。
     */
    private void registerLibraryReceiver() {
        // The receiver is stored in the inherited networkReceiver field, which onDestroyView
        // unregisters.
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    // If the extra is missing, the value falls back to -1 and is ignored. Only
                    // codes 1, 2 and 3 reload the list.
                    int receive = intent.getIntExtra("library_broadcast", -1);
                    switch (receive) {
                        case 1:
                        case 2:
                        case 3:
                            reloadList();
                            break;
                    }
                }
            }
        };

        // The action to listen for comes from the broadcast_filter_library string resource.
        IntentFilter intentFilter = new IntentFilter(
                appContext.getString(R.string.broadcast_filter_library));
        appContext.registerReceiver(networkReceiver, intentFilter);
    }
}
