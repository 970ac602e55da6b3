/*
 * Wraps one purchasable track or album and answers display questions about it, taking the track's
 * field when a track is present and otherwise the album's. setInfoToView fills a product row view
 * and calls refreshCMAAlbumInfo to show the price, the struck-through regular price and the
 * discount banner. setInfoToView also keeps the size TextView so that a later setFileSize call can
 * update it. productSize is static, so a size pushed through setFileSize is shared by every
 * instance and used as a fallback when the item's own data has no size. The Parcelable form writes
 * the track and then the album, and reads them back in that order.
 */
package jp.alvono.android.store.purchase;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.alvono.android.store.R;
import jp.alvono.android.store.conn.appfront.v2.response.data.Album2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Artist2;
import jp.alvono.android.store.conn.appfront.v2.response.data.MusicFile;
import jp.alvono.android.store.conn.appfront.v2.response.data.Track2;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.ImageLoader;
import jp.alvono.android.store.util.Logger;

/**
 * 購入対象のアルバム/曲に関する情報(購入対象のアルバム/曲名など)を保持するクラス.
 *
 */
public class PurchaseItemInfo implements Parcelable {
    private final static String TAG = "PurchaseItemInfo";
    /**
     * Used for two things: the price limit in isLessThanPrice and the track-count limit above
     * which file sizes get the "more" suffix.
     */
    private final static int PRICE_100 = 100;

    private Track2 track;
    private Album2 album;

    /**
     * Set only by setInfoToView, so a setFileSize call made before binding updates only
     * productSize.
     */
    private TextView tvFileSize;

    /**
     * Static, so the last non-empty size from any instance's setFileSize is the fallback for every
     * instance bound afterwards.
     */
    private static String productSize = null;

    /**
     * Declared with a raw Creator, so the two overrides return Object and delegate to the typed
     * helpers below.
     */
    public static Parcelable.Creator<PurchaseItemInfo> CREATOR = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(final Parcel parcel) {
            return createItem(parcel);
        }

        @Override
        public Object[] newArray(final int size) {
            return createArray(size);
        }

        public PurchaseItemInfo[] createArray(final int size) {
            return new PurchaseItemInfo[size];
        }

        public PurchaseItemInfo createItem(final Parcel parcel) {
            return new PurchaseItemInfo(parcel);
        }
    };

    /**
     * コンストラクタ.
     *
     * @param track Trackのリクエスト結果
     */
    public PurchaseItemInfo(final Track2 track) {
        if (null == track){
            throw new NullPointerException("Track2 Object cannot be null.");
        }
        this.track = track;
    }

    /**
     * コンストラクタ.
     *
     * @param album Albumのリクエスト結果
     */
    public PurchaseItemInfo(final Album2 album) {
        if (null == album){
            throw new NullPointerException("Album2 Object cannot be null.");
        }
        this.album = album;
    }

    /**
     * タイトルを取得する.
     *
     * @return 日本語表記のタイトル
     */
    public String getTitle() {
        // Reads the "ja" entry of the title map; other languages are never used.
        return (null != track) ? track.title.get("ja") : album.title.get("ja");
    }

    /**
     * アーティスト名を取得する.
     *
     * @return 日本語表記のアーティスト名
     */
    public String getArtist() {
        final Artist2 artistData = (null != track) ? track.artist : album.artist;
        // Falls back to the plain artistName only when the structured artist or its name map is
        // absent. A name map without a "ja" entry returns null.
        return ((null != artistData && null != artistData.name)) ? artistData.name.get("ja")
                : ((null != track) ? track.artistName : album.artistName);
    }

    /**
     * アーティストのPhotoを取得する.
     *
     * @return アーティストのPhotoのURL
     */
    public String getArtistPhotoUrl() {
        final Artist2 artistData = (null != track) ? track.artist : album.artist;
        if (null == artistData || null == artistData.link) {
            return null;
        }
        final String url = artistData.link.get("photo");
        return (null != url) ? url : null;
    }

    /**
     * タイアップ情報を取得する.
     *
     * @return Musicのcommentデータ(0番目)
     */
    public String getTieupComment() {
        // Only the first comment entry is returned, and an album never has one.
        if (null != track && null != track.music && null != track.music.comment
                && !track.music.comment.isEmpty()) {
            return track.music.comment.get(0);
        }
        return null;
    }

    /**
     * 再生時間表記データを取得する.
     *
     * @return 再生時間表記データ
     */
    public String getPlayTime() {
        final String playTime;
        if (null != track) {
            // A track takes its duration from its first music file, while an album uses its own
            // playTime field.
            MusicFile musicFile = null;
            if (track.musicfiles != null && track.musicfiles.size() > 0) {
                musicFile = track.musicfiles.get(0);
            }
            playTime = null != musicFile ? musicFile.playTime : null;
        } else {
            playTime = album.playTime;
        }
        try {
            // Only values that parse to a positive number are formatted. For example, "0" gives
            // null, and "abc" is logged and gives null.
            if (null != playTime && Double.parseDouble(playTime) > 0) {
                return AdvertisingHelper.formatDuration(playTime);
            }
        } catch (NumberFormatException e) {
            Logger.logWarningException(TAG, e);
        }
        return null;
    }

    /**
     * @param context App context
     * @return file size
     */
    public String getFileSize(Context context) {
        final String size;
        if (null != track) {
            MusicFile musicFile = null;
            if (track.musicfiles != null && track.musicfiles.size() > 0) {
                SharedPreferences preferences = PreferenceManager
                        .getDefaultSharedPreferences(context);

                // The high-quality preference picks the second file only when at least two exist.
                // With the preference on and a single file, index 0 is still used.
                if (preferences.getBoolean("key_high_quality", false)
                        && track.musicfiles.size() > 1) {
                    musicFile = track.musicfiles.get(1);
                } else {
                    musicFile = track.musicfiles.get(0);
                }
            }
            size = null != musicFile ? musicFile.size : null;
        } else {
            size = album.size;
        }
        try {
            if (null != size && Double.parseDouble(size) > 0) {
                String fileSize = AdvertisingHelper.formatFileSize(size);

                // The suffix is added only when an album's trackCount is above 100: "120" adds it
                // and "100" does not. A non-numeric trackCount throws inside the try block, so
                // null is returned even though the size itself was valid.
                if (album != null && album.trackCount != null
                        && Integer.parseInt(album.trackCount) > PRICE_100) {
                    return fileSize + context.getResources().getString(R.string.more);
                } else {
                    return fileSize;
                }
            }
        } catch (NumberFormatException e) {
            Logger.logWarningException(TAG, e);
        }
        return null;
    }

    /**
     * ファイルサイズ表記を設定する.
     *
     * @param context App context
     * @param fileSize ファイルサイズ
     */
    public void setFileSize(Context context, String fileSize) {
        // An empty or invalid size leaves both productSize and the bound view unchanged.
        String size = calculateFileSize(context, fileSize);
        if (!TextUtils.isEmpty(size)) {
            productSize = size;
            if (null != tvFileSize) {
                tvFileSize.setText(size);
            }
        }
    }

    /**
     * Applies the same positive-number check, formatting and "more" suffix as getFileSize, but to
     * a value the caller supplies.
     */
    private String calculateFileSize(Context context, String fileSize) {
        try {
            if (fileSize != null && Double.parseDouble(fileSize) > 0) {
                fileSize = AdvertisingHelper.formatFileSize(fileSize);
                if (album != null && album.trackCount != null
                        && Integer.parseInt(album.trackCount) > PRICE_100) {
                    return fileSize + context.getResources().getString(R.string.more);
                } else {
                    return fileSize;
                }
            }
        } catch (NumberFormatException e) {
            Logger.logWarningException(TAG, e);
        }
        return null;
    }

    /**
     * 購入対象商品のコメントを取得する.
     *
     * @return コメントを文字列型で返却
     */
    public String getComment() {
        return (null != track) ? track.comment : album.comment;
    }

    /**
     * Get product quality
     *
     * @param context Application context
     * @return product quality in string
     */
    private String getProductBitRate(final Context context) {
        // Quality text is produced only for HIRES_ALBUM albums or for SINGLE, HIRES_SINGLE and
        // HIRES_ALBUM tracks. For any other item the empty string makes setInfoToView hide the
        // bit-depth field.
        String productQuality = "";
        if (null != album && "HIRES_ALBUM".equals(album.type)) {
            productQuality = AdvertisingHelper.getQualityText(album.musicfiles, context);
        } else if (null != track
                && ("SINGLE".equals(track.type)
                        || "HIRES_SINGLE".equals(track.type) || "HIRES_ALBUM"
                            .equals(track.type))) {
            productQuality = AdvertisingHelper.getQualityText(track.musicfiles, context);
        }
        return productQuality;
    }

    /**
     * Looks only at the first music file's quality. A null or empty musicfiles list gives false.
     */
    public boolean getIsHires() {
        boolean isHires = false;

        if (track != null) {
            if (track.musicfiles != null && !track.musicfiles.isEmpty()) {
                if (track.musicfiles.get(0).quality != null) {
                    if (track.musicfiles.get(0).quality.equals("HIRES")) {
                        isHires = true;
                    }
                }
            }
        } else {
            // album
            if (album.musicfiles != null && !album.musicfiles.isEmpty()) {
                if (album.musicfiles.get(0).quality != null) {
                    if (album.musicfiles.get(0).quality.equals("HIRES")) {
                        isHires = true;
                    }
                }
            }
        }

        return isHires;
    }

    /**
     * アルバム構成曲数を取得する.
     *
     * @return 単曲の場合はnull、アルバムの場合は構成曲数の文字列
     */
    public String getTrackCount() {
        // A track always gives null here, even one whose type is ALBUM.
        return (null != track) ? null : album.trackCount;
    }

    /**
     * 購入対象のIDを取得する.
     *
     * @return 購入対象のID
     */
    public String getPurchaseId() {
        return (null != track) ? track.id : album.id;
    }

    /**
     * 購入対象商品の種類を取得する.
     *
     * @return アルバムの場合はALBUM、それ以外の場合はTRACKを文字列で返却
     */
    public String getPurchaseType() {
        // A track whose type is ALBUM reports ALBUM; every other track type reports TRACK.
        return (null != track) ? ("ALBUM".equals(track.type) ? "ALBUM" : "TRACK")
                : "ALBUM";
    }

    /**
     * ジャケット写真のURLを取得する.
     *
     * @return ジャケット写真のURL
     */
    public String getPhotoUrl() {
        if (null != track) {
            return (null != track.link) ? track.link.get("photo") : null;
        } else {
            return (null != album.link) ? album.link.get("photo") : null;
        }
    }

    /**
     * 除外価格を取得する
     *
     * @return 除外価格を文字列型で返却
     */
    private String getPriceExclude() {
        if (null != track) {
            return (null != track.price) ? track.price.get("exclude") : null;
        } else {
            return (null != album.price) ? album.price.get("exclude") : null;
        }
    }

    /**
     * 価格を取得する(割引価格があればそちらを優先する)
     *
     * @return 価格を文字列型で返却
     */
    public String getPriceInclude() {
        if (null != track) {
            return (null != track.price) ? track.price.get("include") : null;
        } else if (null != album) {
            // ディスカウント情報を優先して返す
            if (null != album.discountPrice && !album.discountPrice.isEmpty()
                    && !TextUtils.isEmpty(album.discountPrice.get("include"))) {
                return album.discountPrice.get("include");
            }
            // 割引情報が無い場合は通常価格を返す
            return (null != album.price) ? album.price.get("include") : null;
        }

        return null;
    }

    /**
     * 割引価格のデータをクリアする
     */
    public void clearDiscountPriceInclude() {
        if (null == album)
            return;
        if (null == album.discountPrice || album.discountPrice.isEmpty())
            return;

        // Only the include entry is removed, so other discount keys stay. Afterwards
        // getPriceInclude falls back to the regular price, and checkCmaAlbumPriceInclude fails to
        // parse the now-null discount and returns false.
        album.discountPrice.remove("include");
    }

    /**
     * 割引価格がある場合に通常価格を取得する
     *
     * @return 通常価格を文字列型で返却
     */
    public String getDefaultPriceInclude() {
        // Returns the regular price only when a non-empty discounted include price also exists;
        // refreshCMAAlbumInfo shows this as the struck-through price.
        if (null == album)
            return null;
        if (null == album.discountPrice || album.discountPrice.isEmpty())
            return null;
        if (TextUtils.isEmpty(album.discountPrice.get("include")))
            return null;

        if (null == album.price || album.price.isEmpty())
            return null;

        return album.price.get("include");
    }

    /**
     * 割引価格を適用できるかチェックする
     *
     * @return true:適用可 false:適用外
     */
    public boolean checkCmaAlbumPriceInclude() {
        if (null == album)
            return false;
        if (null == album.discountPrice || album.discountPrice.isEmpty())
            return false;
        if (null == album.price || album.price.isEmpty())
            return false;

        final String discount = album.discountPrice.get("include");
        final String price = album.price.get("include");

        // Worked cases: discount 200 and regular 250 give true, 300 and 250 also give true, and
        // 250 and 250 give false. A missing or non-numeric value makes parseInt throw, which gives
        // false.
        try {
            int discountPrice = Integer.parseInt(discount);
            int regularPrice = Integer.parseInt(price);

            if (discountPrice < regularPrice) {
                return true; // <割引価格適用>
            } else if (regularPrice < discountPrice) {
                return true; // 通常価格 < 割引価格 は不正だけど割引を適用
            } else {
                return false; // 通常価格 = 割引価格はおかしいので割引なし
            }
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * アイテムがアルバムかを確認する
     *
     * @return true=アルバム/false=単曲
     */
    public boolean isAlbum() {
        // True for any album-backed item, and also for a track whose type is ALBUM.
        return (null != album || (null != track && "ALBUM".equals(track.type)));
    }

    /**
     * アイテムが単曲かを確認する
     *
     * @return true=単曲/false=その他
     */
    public boolean isSingle() {
        return (null != track && "SINGLE".equals(track.type));
    }

    /**
     * アイテムのタイプを取得する
     *
     * @return アイテムタイプ
     */
    public String getProductType() {
        return (null != track) ? track.type : album.type;
    }

    /**
     * get uri by tag
     *
     * @param tag
     *            tag name of the link
     * @return uri stored in tag
     */
    public String getLink(final String tag) {
        return (null != track) ? track.link.get(tag) : album.link.get(tag);
    }

    /**
     * アイテム のalbumIdを取得する
     *
     * @return albumId
     */
    public String getAlbumId() {
        if (null != album) {
            return album.id;
        } else if (null != track && null != track.album) {
            return track.album.id;
        }
        return null;
    }

    /**
     * アイテム のArtistIdを取得する
     *
     * @return artistId
     */
    public String getArtistId() {
        // An album with no artist returns null; a track-backed item returns the track's artist id
        // when present.
        if (null != album) {
            if (null != album.artist) {
                return album.artist.id;
            }
        } else if (null != track.artist) {
            return track.artist.id;
        }
        return null;
    }

    /**
     * アイテム のMusicIdを取得する
     *
     * @return musicId
     */
    public String getMusicId() {
        if (null != track && null != track.music) {
            return track.music.id;
        }
        return null;
    }

    /**
     * アイテム のArtistDataを取得する
     *
     * @return ArtistData
     */
    public Artist2 getArtistData() {
        if (null != album) {
            if (null != album.artist) {
                return album.artist;
            }
        } else if (null != track.artist) {
            return track.artist;
        }
        return null;
    }

    /**
     * Get Disc count of the album
     *
     * @return Disc count in string
     */
    public String getAlbumDiscCount() {
        if (null != album) {
            return album.discCount;
        } else if (null != track && null != track.album) {
            return track.album.discCount;
        }
        return null;
    }

    /**
     * proceed forward lock contents AlbumItem or TrackItem according forward
     * lock
     *
     * @return (boolean)album.forwardLock (boolean)track.forwardLock
     */
    public boolean isForwardLockContent() {
        // Boolean.valueOf(String) is true only for "true" in any letter case, so null, empty or
        // other text counts as false.
        return (null != album) ? (Boolean.valueOf(album.forwardLock))
                : (Boolean.valueOf(track.forwardLock));
    }

    public boolean isShortSound() {
        if (album != null) {
            return (!TextUtils.isEmpty(album.shortSound))
                    && (Boolean.valueOf(album.shortSound).booleanValue());
        } else {
            return (!TextUtils.isEmpty(track.shortSound))
                    && (Boolean.valueOf(track.shortSound).booleanValue());
        }
    }

    /**
     * Checks the effective price, which is the discounted one when present. "80" gives true, "100"
     * gives false, an empty price gives false, and a non-numeric price is logged and gives false.
     */
    public boolean isLessThanPrice() {
        boolean flag = false;
        String price = getPriceInclude();
        if (!TextUtils.isEmpty(price)) {
            try {
                flag = Integer.valueOf(price).intValue() < PRICE_100;
            } catch (NumberFormatException ex) {
                Logger.logWarningException(TAG, ex);
            }
        }
        return flag;
    }

    /**
     * 各View項目にセット.
     *
     * @param itemView assign item view
     * @param imageLoader image loader
     */
    public void setInfoToView(final View itemView, final ImageLoader imageLoader) {
        final Context context = itemView.getContext();
        // Image
        final ImageView productJacket = (ImageView)itemView.findViewById(R.id.product_jacket);
        if (getPhotoUrl() != null) {
            // The placeholder bitmap depends on isAlbum, so a track of type ALBUM gets the album
            // placeholder.
            imageLoader.display(Uri.parse(getPhotoUrl()), productJacket, (isAlbum()) ? BitmapFactory
                    .decodeResource(context.getResources(), R.drawable.noimg_album) : BitmapFactory
                    .decodeResource(context.getResources(), R.drawable.noimg_music));
        } else {
            if (isAlbum()) {
                productJacket.setImageResource(R.drawable.noimg_album);
            } else {
                productJacket.setImageResource(R.drawable.noimg_music);
            }
        }

        // タイトル
        ((TextView)itemView.findViewById(R.id.product_title)).setText(getTitle());
        // アーティスト
        ((TextView)itemView.findViewById(R.id.product_artist)).setText(getArtist());
        // タイアップ
        final String tieup = getTieupComment();
        final TextView productTieup = (TextView)itemView.findViewById(R.id.product_tieup);
        if (!TextUtils.isEmpty(tieup)) {
            productTieup.setText(tieup);
        } else {
            // The tie-up field is only ever hidden here, never set visible.
            productTieup.setVisibility(View.GONE);
        }

        //CMA-bunnerの表示・非表示を設定(defaultで非表示に)
        refreshCMAAlbumInfo(itemView);

        // アルバム構成曲数
        final String trackCount = getTrackCount();
        if (!TextUtils.isEmpty(trackCount)) {
            ((TextView)itemView.findViewById(R.id.product_track_count))
                    .setText(context.getString(R.string.songs, trackCount));
        }
        // 再生時間
        final String playTime = getPlayTime();
        if (!TextUtils.isEmpty(playTime)) {
            ((TextView)itemView.findViewById(R.id.product_playtime)).setText(playTime);
        }

        // Kept so that setFileSize can update this same view after binding.
        tvFileSize = (TextView)itemView.findViewById(R.id.product_size);
        // ファイルサイズ
        final String fileSize = getFileSize(context);
        // The item's own size comes first; the static productSize is used only when the item has
        // none.
        if (!TextUtils.isEmpty(fileSize)) {
            ((TextView)itemView.findViewById(R.id.product_size)).setText(fileSize);
        } else if (!TextUtils.isEmpty(productSize)) {
            ((TextView)itemView.findViewById(R.id.product_size)).setText(productSize);
        }

        // 商品画質
        if (!TextUtils.isEmpty(getProductBitRate(itemView.getContext()))) {
            ((TextView)itemView.findViewById(R.id.product_bit_depth))
                    .setText(getProductBitRate(itemView.getContext()));
        } else {
            ((TextView)itemView.findViewById(R.id.product_bit_depth)).setVisibility(View.GONE);
        }

        final ImageView shortSoundIcon = (ImageView)itemView
                .findViewById(R.id.product_short_sound_icon);
        if (isShortSound()) {
            shortSoundIcon.setVisibility(View.VISIBLE);
        } else {
            shortSoundIcon.setVisibility(View.GONE);
        }

        // 商品種別アイコン
        final int resId = getPurchaseTypeResourceId();
        // A result of 0 means no icon matched, and the view keeps whatever image it already had.
        if (0 < resId) {
            ((ImageView)itemView.findViewById(R.id.product_type_icon)).setImageResource(resId);
        }
    }

    //CMA-bunnerの表示/非表示を設定する
    public void setCmaBunnerVisibility(final View itemView, int visibility) {
        if (itemView == null) return;
        View cmaBunner = itemView.findViewById(R.id.product_cma_banner);
        if (cmaBunner == null) return;

        cmaBunner.setVisibility(visibility);
    }

    private int getPurchaseTypeResourceId() {
        // The order of checks matters. HIRES_ALBUM is tested first, then any album or ALBUM track,
        // and HIRES_SINGLE only at the end. For example, a track of type HIRES_SINGLE falls
        // through every earlier check to the hi-res single tag. Past the second check the album is
        // null, so the remaining checks read track.type.
        if ((album != null && "HIRES_ALBUM".equals(album.type))
                || (track != null && "HIRES_ALBUM".equals(track.type))) {
            return R.drawable.tag_common_hires_album;
        } else if ((album != null) || "ALBUM".equals(track.type)) {
            return R.drawable.tag_common_album;
        } else if ("SINGLE".equals(track.type)) {
            return R.drawable.tag_common_single;
        } else if ("VIDEO".equals(track.type)) {
            return R.drawable.tag_common_video;
        } else if ("RINGTONE".equals(track.type)) {
            return R.drawable.tag_common_uta;
        } else if ("VOICE".equals(track.type)) {
            return R.drawable.tag_common_voice;
        } else if ("RBT".equals(track.type)) {
            return R.drawable.tag_common_call;
        } else if ((track != null) && "HIRES_SINGLE".equals(track.type)) {
            return R.drawable.tag_common_hires_single;
        } else {
            return 0;
        }
    }

    /**
     * Reads in the same order writeToParcel writes. Whichever field was null when written comes
     * back as null.
     */
    private PurchaseItemInfo(final Parcel parcel) {
        track = parcel.readParcelable(Track2.class.getClassLoader());
        album = parcel.readParcelable(Album2.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        parcel.writeParcelable(track, flags);
        parcel.writeParcelable(album, flags);
    }

    public boolean isHiresAlbum() {
        return (null != album && "HIRES_ALBUM".equals(album.type));
    }

    public boolean isHiresSingle() {
        return (null != track && "HIRES_SINGLE".equals(track.type));
    }

    /**
     * Can be called again on an already-bound view, for example after clearDiscountPriceInclude,
     * because it first resets the banner and the default price to hidden.
     */
    public void refreshCMAAlbumInfo(View view) {
        // 現在の情報で value 設定
        final Context context = view.getContext();

        setCmaBunnerVisibility(view, View.GONE);
        // 値段
        ((TextView)view.findViewById(R.id.product_price)).setText(context.getString(
                R.string.purchase_select_price, getPriceInclude()));
        // デフォルト値段
        final TextView defaultPrice = (TextView)view.findViewById(R.id.product_default_price);
        defaultPrice.setVisibility(View.GONE); // デフォルトは非表示
        if (checkCmaAlbumPriceInclude()) {
            // Despite its name, this holds getDefaultPriceInclude, which is the regular price
            // shown struck through.
            final String discountPrice = getDefaultPriceInclude();
            defaultPrice.setVisibility(View.VISIBLE); // default価格は表示
            final String yen = discountPrice + context.getString(R.string.yen);
            final String price = context.getString(R.string.purchase_select_default_price, yen);
            // Only the yen text, from its position to the end of the string, is struck through;
            // any label before it stays plain.
            defaultPrice.setText(AdvertisingHelper.strikethroughText(price,
                    price.indexOf(yen), price.length()));

            setCmaBunnerVisibility(view, View.VISIBLE);
        }
    }
}
