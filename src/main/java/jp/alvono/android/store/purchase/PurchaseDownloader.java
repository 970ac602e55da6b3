/*
 * Turns a purchase record, or a cloud rights record, into a DownloadInfo and asks DownloadService
 * to fetch it, running on its own thread. run first settles the download URL, preferring the
 * record's "download" link and otherwise building a downloadInfo path on the configured front
 * domain. It then builds album-level or track-level info depending on whether the record carries
 * an album. startDownload marks a non-album item as waiting in the shared DownloadStateCache
 * before the service Intent goes out, so the cache shows the wait state before the service sees
 * the request.
 */
package jp.alvono.android.store.purchase;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import jp.alvono.android.store.conn.appfront.v2.response.data.Album2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Purchase;
import jp.alvono.android.store.conn.appfront.v2.response.data.Right2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Track2;
import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.ksd.download.DownloadInfo;
import jp.alvono.android.store.ksd.download.DownloadService;
import jp.alvono.android.store.ksd.download.DownloadStateCache;
import jp.alvono.android.store.util.Logger;

/**
 * 購入情報をKSDで使用できる情報へ変換し、ダウンロードを開始するクラス
 */
class PurchaseDownloader extends Thread {

    private static final String TAG = "PurchaseDownloadThread";

    private Context context;
    /**
     * Only one of purchase and right is set, depending on which constructor ran; run tests right
     * for null to decide which record to read.
     */
    private Purchase purchase;
    private Right2 right;
    /**
     * Chosen by the caller for a Purchase; always true for a Right2.
     */
    private boolean cloud;

    /**
     * 購入データから構築するコンストラクタ.
     * @param context コンテキスト
     * @param purchase 購入データ
     * @param cloud クラウド楽曲の場合にはtrue、モバイル楽曲の場合にはfalse
     */
    public PurchaseDownloader(final Context context, final Purchase purchase, final boolean cloud) {
        super("PurchaseDownloadThread");
        this.context = context;
        this.purchase = purchase;
        this.cloud = cloud;
    }

    /**
     * 権利データから構築するコンストラクタ.
     * 権利データはクラウド権限なので、cloudフラグは強制的にtrueになる
     *
     * @param context コンテキスト
     * @param right 権利データ
     */
    public PurchaseDownloader(final Context context, final Right2 right) {
        super("PurchaseDownloadThread");
        this.context = context;
        this.right = right;
        this.cloud = true;
    }

    @Override
    public void run() {
        String downloadUrl;
        // ダウンロードURLを生成する
        if (cloud) {
            // クラウド楽曲は、クラウド権限データの場合にはrightから参照する
            if (right != null) {
                // purchase is null when the rights constructor was used, so the rights record must
                // be checked first.
                downloadUrl = right.link.get("download");
            } else {
                downloadUrl = purchase.link.get("download");
            }
            // A missing link falls back to a built URL using the id of the same record; e.g. id
            // "A1" gives the domain followed by /v2/cloudmusicfiles/A1/downloadInfo.
            if (downloadUrl == null) {
                Logger.logDebug(TAG, "create download url");
                downloadUrl = PreferenceStore.getAppFront2Domain(context) +
                String.format("/v2/cloudmusicfiles/%s/downloadInfo",
                        right != null ? right.id : purchase.id);
            } else {
                Logger.logDebug(TAG, "use download link");
            }
        } else {
            // モバイル楽曲は、purchaseから参照する
            downloadUrl = purchase.link.get("download");
            // Mobile items only come from the Purchase constructor, so purchase is non-null here;
            // the fallback uses the musicfiles path rather than cloudmusicfiles.
            if (downloadUrl == null) {
                Logger.logDebug(TAG, "create download url");
                downloadUrl = PreferenceStore.getAppFront2Domain(context) +
                String.format("/v2/musicfiles/%s/downloadInfo", purchase.id);
            } else {
                Logger.logDebug(TAG, "use download link");
            }
        }

        final DownloadInfo info;
        // An album on the record selects album info, otherwise its single track is used. The
        // rights number comes from rightsNum for rights records and from orderNum for purchases;
        // it is set after building because neither builder touches it.
        if (right != null) {
            if (right.album != null) {
                info = buildAlbumInfo(right.album, cloud, downloadUrl);
            } else {
                info = buildTrackInfo(right.track, cloud, downloadUrl);
            }
            info.rightNumber = right.rightsNum;
        } else {
            if (purchase.album != null) {
                info = buildAlbumInfo(purchase.album, cloud, downloadUrl);
            } else {
                info = buildTrackInfo(purchase.getTrack(), cloud, downloadUrl);
            }
            info.rightNumber = purchase.orderNum;
        }
        startDownload(info);
    }

    /**
     * The item is marked waiting before the start Intent is sent; the DownloadInfo travels as the
     * "download_info" extra with the start action.
     */
    private void startDownload(final DownloadInfo info) {
        // 待機中をセットする
        markWaiting(info);

        final Intent intent = new Intent(context, DownloadService.class);
        intent.setAction("jp.alvono.android.store.ksd.download.DOWNLOAD_START");
        intent.putExtra("download_info", info);
        context.startService(intent);
    }

    /**
     * アルバム以外の場合、ダウンロード待機中をキャッシュにセットする。
     *
     * @param info 購入情報
     */
    private void markWaiting(final DownloadInfo info) {
        // Plain albums are skipped. For other types the cache key is the first non-empty of
        // productId and detailProductId (for tracks detailProductId is null, so productId is
        // used). Only an existing entry is updated; a missing one is not created. HIRES_ALBUM is
        // not equal to "ALBUM", so it is still updated.
        if (!"ALBUM".equals(info.productType)) {
            final String productId = DownloadStateCache.firstNonEmpty(
                info.productId, info.detailProductId);
            final DownloadStateCache.Entry entry = DownloadStateCache.getInstance().getEntry(productId);
            if (entry != null) {
                entry.status = DownloadStateCache.DownloadStatus.WAIT_DOWNLOAD;
            }
        }
    }

    /**
     * Copies track fields into a fresh DownloadInfo flagged as coming from a purchase. The artist
     * name prefers the flat artistName and falls back to the "ja" entry of the artist's name map
     * when that is empty. productType is set only for the five listed types; any other type leaves
     * the DownloadInfo default. HIRES_SINGLE alone is matched ignoring case.
     */
    private DownloadInfo buildTrackInfo(final Track2 music, final boolean cloud, final String downloadUrl) {
        final DownloadInfo info = new DownloadInfo();
        info.fromPurchase = true;
        info.isCloud = cloud;
        info.downloadUrl = downloadUrl;
        info.productId = music.id;
        info.detailProductId = null;
        if (music.artist != null) {
            info.artistId = music.artist.id;
        }
        info.artistName = music.artistName;
        if (TextUtils.isEmpty(info.artistName)) {
            if (music.artist != null && music.artist.name != null) {
                info.artistName = music.artist.name.get("ja");
            }
        }
        if (music.album != null) {
            info.albumName = music.album.title.get("ja");
        }
        info.discNumber = music.discNo;
        info.trackName = music.title.get("ja");
        info.trackNumber = music.trackNo;
        if ("SINGLE".equals(music.type)) {
            info.productType = "SINGLE";
        } else if ("VIDEO".equals(music.type)) {
            info.productType = "VIDEO";
        } else if ("RINGTONE".equals(music.type)) {
            info.productType = "RINGTONE";
        } else if ("VOICE".equals(music.type)) {
            info.productType = "VOICE";
        } else if ("HIRES_SINGLE".equalsIgnoreCase(music.type)) {
            info.productType = "HIRES_SINGLE";
        }
        // forwardLock arrives as a string; parseBoolean gives true only for "true" in any letter
        // case, and false for null or any other text.
        info.forwardLock = Boolean.parseBoolean(music.forwardLock);
        return info;
    }

    /**
     * Album counterpart of buildTrackInfo: a type of HIRES_SINGLE in any case yields HIRES_ALBUM,
     * and every other type, including null, yields ALBUM. detailProductId and track fields are
     * left unset.
     */
    private DownloadInfo buildAlbumInfo(
            final Album2 album, final boolean cloud, final String downloadUrl) {
        final DownloadInfo info = new DownloadInfo();
        info.fromPurchase = true;
        info.isCloud = cloud;
        info.downloadUrl = downloadUrl;
        info.productId = album.id;
        if (album.artist != null) {
            info.artistId = album.artist.id;
        }
        info.artistName = album.artistName;
        if (TextUtils.isEmpty(info.artistName) && album.artist != null && album.artist.name != null) {
            info.artistName = album.artist.name.get("ja");
        }
        info.albumName = album.title.get("ja");
        if ("HIRES_SINGLE".equalsIgnoreCase(album.type)) {
            info.productType = "HIRES_ALBUM";
        } else {
            info.productType = "ALBUM";
        }
        info.forwardLock = Boolean.parseBoolean(album.forwardLock);
        return info;
    }
}
