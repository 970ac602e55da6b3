package jp.alvono.android.store.fragment;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;

import jp.alvono.android.lib.recometalibrary.metadata.MetadataRetriever;
import jp.alvono.android.lib.recometalibrary.metadata.MetadataRetrieverFactory;
import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.MusicPlayerActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.SessionState;
import jp.alvono.android.store.media.MediaFileRemover;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.media.cache.MyArtistManager;
import jp.alvono.android.store.mediaservice.IMediaService;
import jp.alvono.android.store.mediaservice.MediaServiceAction;
import jp.alvono.android.store.mediaservice.MediaServiceEvent;

/**
 * プレイヤー画面の基底フラグメント
 */
abstract class BasePlayerFragment extends BaseFragment implements View.OnClickListener,
        MyArtistRegisterDialogFragment.RegisterListener {

    private static final String TAG = BasePlayerFragment.class.getSimpleName();

    /** サービス通知用のリシーバ */
    private BroadcastReceiver mediaServiceReceiver;

    /**
     * Registered here and unregistered in onDestroyView, so events arrive only while the view
     * exists.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        registerMediaReceiver();
        // The stored title is passed as the path, so updateNowPlaying's equality check skips it on
        // this call.
        updateNowPlaying(SessionState.getTitle());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The track path may have changed while paused. It is reloaded only if it differs from the
        // stored title.
        updateNowPlaying(SessionState.getTitle());
    }

    @Override
    public void onDestroyView() {
        // The null check plus reset means a second call never unregisters twice, which would throw
        // IllegalArgumentException.
        if (mediaServiceReceiver != null) {
            appContext.unregisterReceiver(mediaServiceReceiver);
            mediaServiceReceiver = null;
        }
        super.onDestroyView();
    }

    /**
     * 制御対象の再生トラックを更新する
     */
    private void updateNowPlaying(String trackPath) {
        // Empty paths and the path already stored as the title are ignored, so repeated events
        // don't reload metadata or artwork.
        if (!TextUtils.isEmpty(trackPath) && !trackPath.equals(SessionState.getTitle())) {
            String filePath = null;
            String title = null;
            String albumName = null;
            String artistName = null;
            String albumArt = null;

            MediaParcelable mediaPlayable = MediaFileRemover.findMediaParcelable(appContext,
                    trackPath);
            // When no media entry matches, every field stays null. The session values below are
            // then cleared, not left stale.
            if (mediaPlayable != null) {
                filePath = mediaPlayable.getFilePath();
                title = mediaPlayable.getTitle();
                albumName = mediaPlayable.getAlbumName();
                artistName = mediaPlayable.getArtistName();
                albumArt = mediaPlayable.getAlbumArt();
            }

            SessionState.setTitle(trackPath);
            SessionState.setSubtitle(filePath);
            SessionState.setArtistName(title);
            SessionState.setAlbumName(albumName);
            SessionState.setCoverUrl(artistName);

            // Runs on the calling thread and reads the file and decodes bitmaps there.
            loadAlbumArt(filePath, albumArt);
        }
    }

    protected void play() {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on a new thread so the remote call does not block the UI. Nothing is sent
                // when the service interface is null, and a RemoteException is only logged.
                BaseActivity activity = (BaseActivity) getActivity();
                IMediaService mediaService = activity != null ? activity.getMediaServiceInterface() : null;
                if (mediaService != null) {
                    try {
                        Logger.logDebug(TAG, "player play() -->>");
                        mediaService.sendAction(new MediaServiceAction(3));
                    } catch (RemoteException e) {
                        Logger.logErrorException(TAG, e);
                    }
                }
            }
        })).start();
    }

    /**
     * 一時停止
     */
    public void pause() {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                IMediaService mediaService = ((BaseActivity) getActivity()).getMediaServiceInterface();
                if (mediaService != null) {
                    try {
                        Logger.logDebug(TAG, "player pause() -->>");
                        mediaService.sendAction(new MediaServiceAction(2));
                    } catch (RemoteException e) {
                        Logger.logErrorException(TAG, e);
                    }
                }
            }
        })).start();
    }

    /**
     * 音量設定
     * 
     * @param volume 音量値
     */
    protected void setVolume(final int volume) {
        (new Thread(new Runnable() {
            // Same threading and failure rules as pause(). The volume is carried as-is with no
            // range check.
            @Override
            public void run() {
                IMediaService mediaService = ((BaseActivity) getActivity()).getMediaServiceInterface();
                if (mediaService != null) {
                    try {
                        MediaServiceAction action = new MediaServiceAction(17);
                        action.setVolume(volume);
                        mediaService.sendAction(action);
                    } catch (RemoteException e) {
                        Logger.logErrorException(TAG, e);
                    }
                }
            }
        })).start();
    }

    /**
     * 再生・停止通知設定
     * 
     * @param playing 再生時はtrue、停止時はfalse
     */
    protected void setPlayingState(boolean playing) {
        SessionState.setInitialized(playing);
    }

    /**
     * アルバムアートを変更します。埋め込み画像がなければ指定のパスから読み込む
     */
    private void loadAlbumArt(String filePath, String albumArt) {
        byte[] imageData = null;
        // Embedded artwork in the file takes priority. The albumArt path is used only when the
        // file has none or filePath is empty.
        if (!TextUtils.isEmpty(filePath)) {
            MetadataRetriever retriever = null;
            try {
                retriever = MetadataRetrieverFactory.getInstance(appContext).getRetriever(filePath, true);
                retriever.setDataSource(filePath);
                imageData = retriever.getAlbumArt();
            } catch (RuntimeException e) {
                Logger.logErrorException(TAG, e);
            } finally {
                if (retriever != null) {
                    // Released in finally so the retriever is freed even if setDataSource or
                    // getAlbumArt throws. The exception is logged and the albumArt path is used.
                    retriever.release();
                }
            }
        }

        if (imageData != null) {
            setAlbumArtFromBytes(imageData);
        } else {
            loadArtworkFromPath(albumArt);
        }
    }

    /**
     * バイト列からアルバムアートを設定する
     * 
     * @param bytes
     *            byte形式の画像データ
     */
    private void setAlbumArtFromBytes(byte[] bytes) {
        if (bytes != null) {
            SessionState.setCoverBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
            {
                // Thumbnail is subsampled and in RGB_565 (2 bytes/px). The decoder rounds 5 down
                // to 4, so 1000x1000 art gives 250x250, about 125,000 bytes.
                BitmapFactory.Options option = new BitmapFactory.Options();
                option.inSampleSize = 5;
                option.inPreferredConfig = Bitmap.Config.RGB_565;
                SessionState.setThumbnailBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length, option));
            }
        } else {
            SessionState.setCoverBitmap(null);
            SessionState.setThumbnailBitmap(null);
        }
    }

    /**
     * サムネイルを指定のパスから読み込む
     * 
     * @param artworkPath サムネイルパス
     */
    private void loadArtworkFromPath(String artworkPath) {
        Bitmap full = null;
        Bitmap thumb = null;
        // An empty path leaves both bitmaps null, which clears the stored cover and thumbnail.
        if (!TextUtils.isEmpty(artworkPath)) {
            if (artworkPath.startsWith(ContentResolver.SCHEME_CONTENT)) {
                full = AdvertisingHelper.loadBitmap(appContext, Uri.parse(artworkPath), 1, null);
                thumb = AdvertisingHelper.loadBitmap(appContext, Uri.parse(artworkPath), 1, Bitmap.Config.RGB_565);
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                full = BitmapFactory.decodeFile(artworkPath);
                thumb = BitmapFactory.decodeFile(artworkPath, options);
            }
        }

        // Only the thumbnail is scaled to the thumbnail dimensions. The full bitmap keeps its
        // decoded size.
        if (thumb != null) {
            Resources res = getResources();
            thumb = AdvertisingHelper.scaleBitmapToFit(thumb,
                    res.getDimensionPixelSize(R.dimen.thumbnail_width),
                    res.getDimensionPixelSize(R.dimen.thumbnail_height));
        }

        SessionState.setCoverBitmap(full);
        SessionState.setThumbnailBitmap(thumb);
    }

    /**
     * トラック数設定
     */
    protected void setTotalCount(int count) {
        SessionState.setImageWidth(count);
    }

    /**
     * カレントインデックス設定
     */
    protected void setCurrentIndex(int index) {
        SessionState.setImageHeight(index);
    }

    /**
     * フル更新処理
     * 
     * @param event イベント
     */
    protected void onFullUpdate(MediaServiceEvent event) {
        // Unlike onPartialUpdate, this also copies the repeat and shuffle modes.
        setPlayingState(event.isPlaying());
        updateNowPlaying(event.getTrackId());
        setTotalCount(event.getAllNumber());
        setCurrentIndex(event.getCurrentNumber());
        SessionState.setColumnCount(event.getModeRepeat());
        SessionState.setPageSize(event.getModeShuffle());
    }

    /**
     * 部分更新処理
     * 
     * @param event イベント
     */
    protected void onPartialUpdate(MediaServiceEvent event) {
        setPlayingState(event.isPlaying());
        updateNowPlaying(event.getTrackId());
        setTotalCount(event.getAllNumber());
        setCurrentIndex(event.getCurrentNumber());
    }

    /**
     * 再生・停止処理
     * 
     * @param event イベント
     */
    protected void onPlayingChanged(MediaServiceEvent event) {
        setPlayingState(event.isPlaying());
    }

    /**
     * 再生開始処理
     * 
     * @param event イベント
     */
    protected void onPlayStarted(MediaServiceEvent event) {
        setPlayingState(true);
    }

    /**
     * 再生中断処理
     * 
     * @param event イベント
     */
    protected void onPaused(MediaServiceEvent event) {
        setPlayingState(false);
    }

    /**
     * 再生停止処理
     * 
     * @param event イベント
     */
    protected void onStopped(MediaServiceEvent event) {
        setPlayingState(false);
    }

    /**
     * 予約イベント処理
     * 
     * @param event イベント
     */
    protected void onEventReserved(MediaServiceEvent event) {
        // Do nothing on default
    }

    /**
     * 候補変更処理
     */
    protected void onCandidatesChanged() {
        setPlayingState(false);
    }

    /**
     * データ更新
     */
    private void onStateUpdated(final boolean partial) {
        // Do nothing on default
    }

    public String getFragmentTag() {
        return TAG;
    }

    public boolean canGoBack() {
        return false;
    }

    /**
     * MediaServiceから通知されるブロードキャストインテントをレシーブ
     */
    private void registerMediaReceiver() {
        mediaServiceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    MediaServiceEvent event = (MediaServiceEvent) intent
                            .getParcelableExtra("media_service_event");
                    // Events are dropped while the fragment is not visible, so state can lag until
                    // the next full update.
                    if (isVisible() && event != null) {
                        if ((event.getEvent() != 7)
                                && (event.getEvent() != 2)) {
                            onStateUpdated(true);
                        }
                        // Unknown event codes fall through to default and are ignored.
                        switch (event.getEvent()) {
                            case 1:
                                onFullUpdate(event);
                                break;
                            case 2:
                                onPartialUpdate(event);
                                break;
                            case 3:
                                onPlayingChanged(event);
                                break;
                            case 4:
                                onPlayStarted(event);
                                break;
                            case 5:
                                onPaused(event);
                                break;
                            case 6:
                                onStopped(event);
                                break;
                            case 7:
                                onEventReserved(event);
                                break;
                            case 99:
                                onCandidatesChanged();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(
                appContext.getString(R.string.broadcast_filter_mediaservice));
        appContext.registerReceiver(mediaServiceReceiver, filter);
    }

    protected void showQueueList() {
        showDialogFragment(new QueueListDialogFragment());
    }

    protected void showMyArtistRegisterDialog(int state,
                                              int color,
                                              String artistId,
                                              String artistName,
                                              String analyticsLabel) {
        MyArtistRegisterDialogFragment fragment = new MyArtistRegisterDialogFragment();
        Bundle args = new Bundle();
        args.putInt("key_my_artist_state", state);
        // A null or non-numeric artistId throws here and is ignored. The dialog is then shown
        // without id and name.
        try {
            long id = Long.valueOf(artistId);
            // Id and name are only added together, never one without the other.
            if (id > -1 && !TextUtils.isEmpty(artistName)) {
                args.putLong("key_artist_id", id);
                args.putString("key_artist_name", artistName);
            }
        } catch (Exception e) {
            // IGNORE
        }
        args.putString("analytics_register_label", analyticsLabel);
        fragment.setArguments(args);
        fragment.setListener(this);
        showDialogFragment(fragment);
    }

    public void onArtistEvent(String artistId, String artistName) {
        // Do nothing on default
    }

    @Override
    public void onRegisterSucceeded(String artistId, String artistName) {
        // Only a MusicPlayerActivity host gets the updated track text. Other hosts ignore the
        // result.
        if (getActivity() instanceof MusicPlayerActivity) {
            ((MusicPlayerActivity) getActivity()).updateTrackText(artistId, artistName);
        }
    }

    @Override
    public void onRegisterFailed(MyArtistManager.ResultCode code, String message) {
        // Do nothing on default
    }
}
