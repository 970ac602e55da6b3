/*
 * Holds the metadata, login settings and flags for one download item, so it can be carried between
 * Android components through a Parcel. The private Parcel constructor and writeToParcel must stay
 * in step, field for field, for an object to survive the round trip. Two equals methods identify
 * an item by its product ID and detail product ID. Static factories build the first and last
 * marker objects that bracket a bulk download and carry no product.
 */
package jp.alvono.android.store.ksd.download;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * ダウンロードに必要な情報を保持するクラス.
 */
public class DownloadInfo implements Parcelable {

    /** ログ用タグ. */
    private static final String TAG = "DownloadInfo";

    /**
     * クラス情報生成デリゲート.
     */
    public static final Creator<DownloadInfo> CREATOR = new Creator<DownloadInfo>() {

        /**
         * DownloadInfoをparcelから復元する.
         */
        @Override
        public DownloadInfo createFromParcel(final Parcel source) {
            // Rebuilds the object through the private constructor, which reads fields back in the
            // order writeToParcel wrote them.
            return new DownloadInfo(source);
        }

        /**
         * DownloadInfo の配列を生成する.
         */
        @Override
        public DownloadInfo[] newArray(final int size) {
            return new DownloadInfo[size];
        }

    };

    /**
     * ダウンロードURL.
     */
    public String downloadUrl;

    /**
     * アーティストID.
     */
    public String artistId;

    /**
     * アーティスト名.
     */
    public String artistName;

    /**
     * アルバム名.
     */
    public String albumName;

    /**
     * ディスク番号.
     */
    public String discNumber;

    /**
     * 曲名.
     */
    public String trackName;

    /**
     * トラック番号.
     */
    public String trackNumber;

    /**
     * プロダクトID.
     */
    public String productId;

    /**
     * 詳細プロダクトID.
     */
    public String detailProductId;

    /**
     * プロダクトタイプ.
     */
    public String productType;

    /**
     * 権利番号.
     */
    public String rightNumber;

    /**
     * マーカーかどうか.
     */
    public boolean isMarker = false;

    /**
     * 一括ダウンロードの最初のマーカーかどうか.
     */
    public boolean isAllDownloadFirst = false;

    /**
     * 一括ダウンロードの最後のマーカーかどうか.
     */
    public boolean isAllDownloadLast = false;

    /**
     * ログインが必要かどうか.
     */
    public boolean needLogin = false;

    /**
     * ログインID.
     */
    public String loginId;

    /**
     * ログインパスワード.
     */
    public String loginPass;

    /**
     * ログイン延長フラグ.
     */
    public boolean loginExtend;

    /**
     * クラウド利用フラグ.
     */
    public boolean isCloud = false;

    /**
     * 配信元.
     */
    public String site;

    /**
     * 購入からのダウンロードかどうか.
     */
    public boolean fromPurchase = false;

    /**
     * フォワードロックフラグ.
     */
    public boolean forwardLock = false;

    /**
     * コンストラクタ.
     */
    public DownloadInfo() {

    }

    /**
     * コンストラクタ.
     * 
     * @param parcel 復元するデータ
     */
    private DownloadInfo(final Parcel parcel) {
        // Strings are read in exactly the order writeToParcel writes them; reordering or adding a
        // field on only one side shifts every later value.
        downloadUrl = parcel.readString();
        productId = parcel.readString();
        detailProductId = parcel.readString();
        rightNumber = parcel.readString();
        artistId = parcel.readString();
        artistName = parcel.readString();
        albumName = parcel.readString();
        discNumber = parcel.readString();
        trackName = parcel.readString();
        trackNumber = parcel.readString();
        productType = parcel.readString();
        site = parcel.readString();
        loginId = parcel.readString();
        loginPass = parcel.readString();

        // The array length must equal the eight flags written by writeToParcel, because
        // readBooleanArray expects the stored length to match the array it fills.
        boolean[] options = new boolean[8];
        parcel.readBooleanArray(options);
        isMarker = options[0];
        isAllDownloadFirst = options[1];
        isAllDownloadLast = options[2];
        needLogin = options[3];
        isCloud = options[4];
        fromPurchase = options[5];
        forwardLock = options[6];
        loginExtend = options[7];
    }

    /**
     * 特殊なオブジェクトを含むかどうか.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelにデータを書き込む.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Every write here has a matching read in the private constructor in the same position, so
        // both sides must change together.
        dest.writeString(downloadUrl);
        dest.writeString(productId);
        dest.writeString(detailProductId);
        dest.writeString(rightNumber);
        dest.writeString(artistId);
        dest.writeString(artistName);
        dest.writeString(albumName);
        dest.writeString(discNumber);
        dest.writeString(trackName);
        dest.writeString(trackNumber);
        dest.writeString(productType);
        dest.writeString(site);
        dest.writeString(loginId);
        dest.writeString(loginPass);

        // The flag positions here define the indexes the constructor reads back, from isMarker at
        // 0 to loginExtend at 7.
        boolean[] options = { isMarker, isAllDownloadFirst, isAllDownloadLast,
                needLogin, isCloud, fromPurchase, forwardLock, loginExtend };
        dest.writeBooleanArray(options);
    }

    /**
     * 同一判定.
     */
    @Override
    public boolean equals(final Object o) {
        // Another DownloadInfo counts as equal when this object's IDs match its productId and
        // detailProductId; otherwise equality falls back to identity.
        if (o instanceof DownloadInfo) {
            DownloadInfo info = (DownloadInfo)o;
            if (equals(info.productId, info.detailProductId)) {
                return true;
            }
        }
        // Marker objects have empty product IDs, so the string comparison always fails for them
        // and they are equal only to themselves.
        return super.equals(o);
    }

    /**
     * ハッシュ値.
     */
    @Override
    public int hashCode() {
        // Only productId is used, since objects with equal productIds may be equal.
        return productId == null ? 0 : productId.hashCode();
    }

    /**
     * 同一判定.
     * 
     * @param productId プロダクトID
     * @param detailProductId 詳細プロダクトID
     * @return プロダクトIDが等しい時true
     */
    public boolean equals(final String productId, final String detailProductId) {
        // Stays false when this object has no productId, so items with a null or empty productId
        // never match by ID.
        boolean result = false;
        if (!TextUtils.isEmpty(this.productId)
                && !TextUtils.isEmpty(this.detailProductId)) {
            // With both IDs set, both must match; for example this holding "A"/"B" against "A"/"C"
            // gives false.
            result = this.productId.equals(productId)
                    && this.detailProductId.equals(detailProductId);
        } else {
            // Without a detail ID, only productId is compared; this holding "A" with an empty
            // detail ID matches "A"/"X".
            if (!TextUtils.isEmpty(this.productId)) {
                result = this.productId.equals(productId);
            }
        }

        return result;
    }

    /**
     * Fp判定.
     */
    public boolean isFp() {
        // Comparing from the literal side keeps a null site from throwing and just yields false.
        return "FP".equals(site);
    }

    /**
     * Video判定.
     */
    public boolean isVideo() {
        return "VIDEO".equals(productType);
    }

    /**
     * Album判定.
     */
    public boolean isAlbum() {
        // Both standard and high-resolution album product types count as albums.
        return "ALBUM".equals(productType)
                || "HIRES_ALBUM".equals(productType);
    }

    /**
     * 最初のダウンロード開始マーカーを取得する.
     * 
     * @return ダウンロード開始マーカー
     */
    public static DownloadInfo createFirstMarker() {
        // Empty IDs keep the marker from matching any real item in the ID-based equals.
        final DownloadInfo download = new DownloadInfo();
        download.productId = "";
        download.detailProductId = "";
        download.isMarker = true;
        download.isAllDownloadFirst = true;
        download.isAllDownloadLast = false;
        return download;
    }

    /**
     * 最後のダウンロード終了マーカーを取得する.
     * 
     * @return ダウンロード終了マーカー
     */
    public static DownloadInfo createLastMarker() {
        // Same as the first marker except for the flags, so only isAllDownloadLast tells the two
        // apart.
        final DownloadInfo download = new DownloadInfo();
        download.productId = "";
        download.detailProductId = "";
        download.isMarker = true;
        download.isAllDownloadFirst = false;
        download.isAllDownloadLast = true;
        return download;
    }

    @Override
    public String toString() {
        // Markers are labelled by their flags, with the first-marker flag checked before the
        // last-marker flag.
        if (isMarker) {
            if (isAllDownloadFirst) {
                return "first marker";
            } else if (isAllDownloadLast) {
                return "last marker";
            } else {
                return "marker";
            }
        } else {
            // Null fields print as "null" through string concatenation instead of throwing.
            return "name: " + trackName + " id: " + productId + " detailId: " + detailProductId;
        }
    }
}
