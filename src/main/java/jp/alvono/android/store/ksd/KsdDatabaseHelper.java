/*
 * Converts rights and purchase records from the store's response objects into rows for one
 * content-provider table, and counts and clears those rows. Each row carries a display_type: 0 for
 * a right, 1 for a track under a right, 2 for a purchase, 3 for a track under a purchase. The
 * bulk-insert methods call the private converters, concatenate their ContentValues lists, and send
 * them to the provider in a single bulkInsert call. Every string column passes through
 * nullToEmpty, so missing source fields are stored as empty strings and never as null. The count
 * methods read one count(*) row back from the same table.
 */
package jp.alvono.android.store.ksd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.data.Album2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Artist2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Music2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Purchase;
import jp.alvono.android.store.conn.appfront.v2.response.data.Right2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Track2;
import jp.alvono.android.store.ksd.database.KsdContract;
import jp.alvono.android.store.ksd.database.query.ContentQuery;
import jp.alvono.android.store.ksd.database.query.WhereClause;
import jp.alvono.android.store.util.Logger;

public class KsdDatabaseHelper {
    /**
     * Supplies the ContentResolver for every instance method; the static countAvailableTracks
     * takes its own Context instead.
     */
    private Context context;

    public KsdDatabaseHelper(Context context) { this.context = context; }

    /**
     * Passes no selection and no arguments, so the provider receives an unfiltered delete on the
     * rights table; the return value is whatever row count the provider reports.
     */
    public int deleteAll() {
        return context.getContentResolver().delete(KsdContract.RightTable.rightUri, null, null);
    }

    /**
     * Counts the right rows (display_type 0) written by toRightValues, leaving out their per-track
     * rows (display_type 1).
     */
    public int countDisplayType0() {
        int ret = 0;
        WhereClause whereClause = new WhereClause();
        // Matches only display_type 0, the value toRightValues writes for each right.
        whereClause.addIn("display_type", 0);

        ContentQuery query = new ContentQuery(KsdContract.RightTable.rightUri);
        // The cursor column is read back by this same literal name, so the projection text and the
        // getColumnIndex argument must stay identical.
        query.addProjection("count(*)");
        query.setWhere(whereClause);
        Cursor cursor = query.query(context.getContentResolver());
        // A null cursor or a cursor with no row leaves the result at 0, so a failed query looks
        // the same as an empty table to the caller.
        if (cursor != null) {
            if (cursor.moveToNext()) {
                ret = cursor.getInt(cursor.getColumnIndex("count(*)"));
            }
            cursor.close();
        }
        return ret;
    }

    /**
     * Counts the purchase rows (display_type 2) written by toPurchaseValues; it mirrors
     * countDisplayType0 and differs only in the value it filters on.
     */
    public int countDisplayType2() {
        int ret = 0;
        WhereClause whereClause = new WhereClause();
        // Matches only display_type 2; the per-track purchase rows (display_type 3) are left out.
        whereClause.addIn("display_type", 2);

        ContentQuery query = new ContentQuery(KsdContract.RightTable.rightUri);
        query.addProjection("count(*)");
        query.setWhere(whereClause);
        Cursor cursor = query.query(context.getContentResolver());
        if (cursor != null) {
            if (cursor.moveToNext()) {
                ret = cursor.getInt(cursor.getColumnIndex("count(*)"));
            }
            cursor.close();
        }
        return ret;
    }

    /**
     * Counts top-level right and purchase rows that pass a site and status check. For any site
     * other than "FP" the row always counts. For site "FP" it counts only when rights_status is
     * the text "true". Because toPurchaseValues always stores site as "", every purchase row
     * passes the site test.
     */
    public static int countAvailableTracks(Context context) {
        // 保有かつ再生可能の件数を取得
        int ret = 0;
        StringBuilder whereClause = new StringBuilder();
        // The assembled selection is: display_type IN(?,?) AND (site NOT IN(?) OR (site IN(?) AND
        // rights_status=?)). Its five placeholders are bound by position to the argument array
        // below.
        whereClause.append("display_type").append(" IN(?,?) ");
        whereClause.append(" AND (");
        whereClause.append("site").append(" NOT IN(?) OR (");
        whereClause.append("site").append(" IN(?) AND ");
        whereClause.append("rights_status").append("=?))");

        Cursor cursor = null;
        try {
            // Arguments bind in this order: "0" and "2" to the display_type IN list, "FP" to NOT
            // IN, "FP" to IN, and "true" (Boolean.TRUE.toString()) to rights_status. Example: a
            // row with display_type 0, site "FP" and rights_status "false" fails both branches and
            // is not counted, while the same row with site "" counts.
            cursor = context.getContentResolver().query(KsdContract.RightTable.rightUri,
                    new String[]{"count(*)"}, whereClause.toString(),
                    new String[]{String.valueOf(0), String.valueOf(2), "FP", "FP", Boolean.TRUE.toString()}, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    ret = cursor.getInt(cursor.getColumnIndex("count(*)"));
                }
            }
        } catch (Exception e) {
            // Any exception from the query is logged and swallowed, so the caller gets the count
            // read so far (0 unless the cursor was already read).
            Logger.logWarningException("KsdDatabaseHelper", e);
        } finally {
            // The cursor is closed on every path, including after an exception, because the close
            // is done in finally.
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * Writes right rows followed by their per-track rows in one bulkInsert and returns the
     * provider's reported count. When items is empty nothing is written, even if tracksMap has
     * entries, and 0 is returned.
     */
    public int bulkInsertRights(List<Right2> items, Map<KsdLoader.KsdEntry, List<Track2>> tracksMap) {
        Logger.logDebug("KsdDatabaseHelper", "bulkInsert() start");
        int ret = 0;
        // Track rows are only ever added together with at least one right row; an empty rights
        // list short-circuits the whole insert.
        if (!items.isEmpty()) {
            List<ContentValues> insertRows = toRightValues(items);
            if (!tracksMap.isEmpty()) {
                // Passing true makes toTrackValues tag these rows with display_type 1.
                insertRows.addAll(toTrackValues(tracksMap, true));
            }
            // bulkInsert needs an array, so the combined list is copied into one; the list order
            // (rights first, then tracks) is the order handed to the provider.
            ContentValues[] array = insertRows.toArray(new ContentValues[]{});
            // A single call sends all rows, so the provider sees one batch rather than one insert
            // per row.
            ret = context.getContentResolver().bulkInsert(KsdContract.RightTable.rightUri, array);
        }
        Logger.logDebug("KsdDatabaseHelper", "bulkInsert() end");
        return ret;
    }

    /**
     * Same flow as bulkInsertRights, but for purchases: purchase rows (display_type 2) come first,
     * then their track rows (display_type 3). An empty purchase list skips the insert and returns
     * 0.
     */
    public int bulkInsertPurchases(List<Purchase> items, Map<KsdLoader.KsdEntry, List<Track2>> tracksMap) {
        Logger.logDebug("KsdDatabaseHelper", "bulkInsertPurchase start");
        int ret = 0;
        if (!items.isEmpty()) {
            List<ContentValues> insertRows = toPurchaseValues(items);
            if (!tracksMap.isEmpty()) {
                // Passing false makes toTrackValues tag these rows with display_type 3.
                insertRows.addAll(toTrackValues(tracksMap, false));
            }
            ContentValues[] array = insertRows.toArray(new ContentValues[]{});
            ret = context.getContentResolver().bulkInsert(KsdContract.RightTable.rightUri, array);
        }
        Logger.logDebug("KsdDatabaseHelper", "bulkInsertPurchase end");
        return ret;
    }

    /**
     * Combines rights and purchases into one bulkInsert call. The row order is rights, rights
     * tracks, purchases, purchase tracks. Each track map is used only when its parent list is
     * non-empty. Example: rights empty, rightsTracks with five tracks, purchases with two entries
     * and no purchaseTracks gives exactly two rows.
     */
    public int bulkInsertAll(List<Right2> rights,
                             Map<KsdLoader.KsdEntry, List<Track2>> rightsTracks,
                             List<Purchase> purchases,
                             Map<KsdLoader.KsdEntry, List<Track2>> purchaseTracks) {
        Logger.logDebug("KsdDatabaseHelper", "bulkInsertAll start");
        int ret = 0;
        List<ContentValues> insertRows = new ArrayList<ContentValues>();
        // Unlike the single-kind methods, an empty rights list here does not stop the purchase
        // half from being processed.
        if (!rights.isEmpty()) {
            insertRows.addAll(toRightValues(rights));
            if (!rightsTracks.isEmpty()) {
                insertRows.addAll(toTrackValues(rightsTracks, true));
            }
        }
        if (!purchases.isEmpty()) {
            insertRows.addAll(toPurchaseValues(purchases));
            if (!purchaseTracks.isEmpty()) {
                insertRows.addAll(toTrackValues(purchaseTracks, false));
            }
        }
        // The provider is called only when at least one row was built; otherwise 0 is returned
        // without touching the resolver.
        if (!insertRows.isEmpty()) {
            ContentValues[] array = insertRows.toArray(new ContentValues[]{});
            ret = context.getContentResolver().bulkInsert(KsdContract.RightTable.rightUri, array);
        }
        Logger.logDebug("KsdDatabaseHelper", "bulkInsertAll end");
        return ret;
    }

    /**
     * Flattens each Right2 into one ContentValues with display_type 0. Track-level data is read
     * first, then album-level data overwrites the overlapping fields. For a right that carries
     * both a track and an album, the stored values therefore come from the album wherever the
     * album branch assigns them.
     */
    private List<ContentValues> toRightValues(List<Right2> items) {
        List<ContentValues> values = new ArrayList<ContentValues>();

        for (Right2 item : items) {
            // Null entries in the list are skipped, so the output can be shorter than the input.
            if (item != null) {
                // Every column value starts as null so that any field not found in the nested
                // objects ends up stored as "" by nullToEmpty.
                String trackTitleJa = null;
                String trackTitleKana = null;
                String trackTitleEn = null;
                String trackType = null;
                String bit = null;
                String rate = null;
                String linkAlbumPhoto = null;
                String trackId = null;
                String musicTitleJa = null;
                String musicTitleKana = null;
                String musicTitleEn = null;
                String artistId = null;
                String artistNameJa = null;
                String artistNameKana = null;
                String artistNameEn = null;
                String artistProfile = null;
                String artistCopyright = null;
                String artistLinkPhoto = null;
                String trackNo = null;
                String discNo = null;
                String forwardLock = null;
                String shortSound = null;
                String albumTitleJa = null;
                String albumTitleKana = null;
                String albumTitleEn = null;
                String albumArtistName = null;
                String albumPriceType = null;
                String albumDiscCount = null;
                String albumId = null;

                // These come straight from the right itself and are not touched by the track or
                // album branches below.
                String productId = item.id;
                String rightsNum = item.rightsNum;
                String purchaseType = item.purchaseType;
                String rightsStatus = item.rightsStatus;
                String rightsOccursDate = item.rightsOccursDate;
                String site = item.site;
                // Only the "download" key of the right's link map is used; a missing map or key
                // gives an empty download_url.
                String downloadUrl = item.link != null ? item.link.get("download") : null;
                String priceTaxIncluded = null;
                // Only the tax-included ("include") entry of each price map is stored.
                if (item.price != null) {
                    priceTaxIncluded = item.price.get("include");
                }
                String productPriceTaxIncluded = null;
                if (item.productPrice != null) {
                    productPriceTaxIncluded = item.productPrice.get("include");
                }

                // Track branch: fills product titles, audio format, track position, artist and
                // album fields from the nested track.
                if (item.track != null) {
                    if (item.track.title != null) {
                        // The track's own title goes to the product_title_* columns; the nested
                        // music title goes to the track_title_* columns further down.
                        trackTitleJa = item.track.title.get("ja");
                        trackTitleKana = item.track.title.get("kana");
                        trackTitleEn = item.track.title.get("en");
                    }
                    trackType = item.track.type;
                    // Only the first music file is read for bit and rate; any other files in the
                    // list are ignored.
                    if (item.track.musicfiles != null && !item.track.musicfiles.isEmpty() && item.track.musicfiles.get(0) != null) {
                        bit = item.track.musicfiles.get(0).bit;
                        rate = item.track.musicfiles.get(0).rate;
                    }
                    linkAlbumPhoto = item.track.link != null ? item.track.link.get("photo") : null;
                    // The track's plain artistName is only a default. If track.artist.name is
                    // non-null, its "ja" value replaces it unconditionally, even when that value
                    // is null.
                    artistNameJa = item.track.artistName;
                    discNo = item.track.discNo;
                    trackNo = item.track.trackNo;
                    forwardLock = item.track.forwardLock;
                    shortSound = item.track.shortSound;
                    if (item.track.music != null) {
                        trackId = item.track.music.id;
                        if (item.track.music.title != null) {
                            musicTitleJa = item.track.music.title.get("ja");
                            musicTitleKana = item.track.music.title.get("kana");
                            musicTitleEn = item.track.music.title.get("en");
                        }
                    }
                    if (item.track.artist != null) {
                        artistId = item.track.artist.id;
                        if (item.track.artist.name != null) {
                            // Unlike the album branch, no emptiness check protects the earlier
                            // value here, so a name map without a "ja" key clears artistNameJa.
                            artistNameJa = item.track.artist.name.get("ja");
                            artistNameKana = item.track.artist.name.get("kana");
                            artistNameEn = item.track.artist.name.get("en");
                        }
                        artistLinkPhoto = item.track.artist.link != null ? item.track.artist.link.get("photo") : null;
                        artistProfile = item.track.artist.profile;
                        artistCopyright = item.track.artist.copyright;
                    }
                    if (item.track.album != null) {
                        albumId = item.track.album.id;
                        if (item.track.album.title != null) {
                            albumTitleJa = item.track.album.title.get("ja");
                            albumTitleKana = item.track.album.title.get("kana");
                            albumTitleEn = item.track.album.title.get("en");
                        }
                        albumDiscCount = item.track.album.discCount;
                        albumArtistName = item.track.album.artistName;
                        // Falls back to the album artist's Japanese name only when the album's own
                        // artistName is null or empty.
                        if (TextUtils.isEmpty(albumArtistName) && item.track.album.artist != null && item.track.album.artist.name != null) {
                            albumArtistName = item.track.album.artist.name.get("ja");
                        }
                        if (item.track.album.price != null) {
                            // The album's tax-included price is what is stored in the
                            // album_price_type column.
                            albumPriceType = item.track.album.price.get("include");
                        }
                    }
                }

                // Album branch: runs after the track branch and overwrites albumId, type, bit,
                // rate, titles, artist names, photo, forwardLock and shortSound wherever it
                // assigns them.
                if (item.album != null) {
                    albumId = item.album.id;
                    // For an album right, the album's type is stored in the same type column used
                    // for a track's type.
                    trackType = item.album.type;
                    // The same first-music-file rule as the track branch applies; if the album has
                    // no usable file, the bit and rate read from the track branch are kept.
                    if (item.album.musicfiles != null && !item.album.musicfiles.isEmpty() && item.album.musicfiles.get(0) != null) {
                        bit = item.album.musicfiles.get(0).bit;
                        rate = item.album.musicfiles.get(0).rate;
                    }
                    if (item.album.title != null) {
                        // The album title fills both the product_title_* and album_title_*
                        // columns, so for album rights the product and album titles are identical.
                        trackTitleJa = item.album.title.get("ja");
                        trackTitleKana = item.album.title.get("kana");
                        trackTitleEn = item.album.title.get("en");
                        albumTitleJa = item.album.title.get("ja");
                        albumTitleKana = item.album.title.get("kana");
                        albumTitleEn = item.album.title.get("en");
                    }
                    // artistName from the album is assigned even when null, which is why the
                    // following checks test for emptiness before falling back.
                    artistNameJa = item.album.artistName;
                    if (item.album.price != null) {
                        albumPriceType = item.album.price.get("include");
                    }
                    albumDiscCount = item.album.discCount;
                    albumArtistName = item.album.artistName;
                    if (item.album.link != null) {
                        linkAlbumPhoto = item.album.link.get("photo");
                    }
                    forwardLock = item.album.forwardLock;
                    shortSound = item.album.shortSound;

                    if (item.album.artist != null) {
                        artistId = item.album.artist.id;
                        if (item.album.artist.name != null) {
                            // Here the artist map's "ja" name is used only when the album gave no
                            // artistName, the reverse precedence of the track branch.
                            if (TextUtils.isEmpty(artistNameJa)) {
                                artistNameJa = item.album.artist.name.get("ja");
                            }
                            artistNameKana = item.album.artist.name.get("kana");
                            artistNameEn = item.album.artist.name.get("en");

                            // albumArtistName gets the same fallback, so both artist name columns
                            // come from the map only when the album's own name is empty.
                            if (TextUtils.isEmpty(albumArtistName)) {
                                albumArtistName = item.album.artist.name.get("ja");
                            }
                        }
                        // When the album artist has no link map, the photo found in the track
                        // branch (or null) is kept rather than cleared.
                        artistLinkPhoto = item.album.artist.link != null ? item.album.artist.link.get("photo") : artistLinkPhoto;
                        artistProfile = item.album.artist.profile;
                        artistCopyright = item.album.artist.copyright;
                    }
                }

                ContentValues contentValues = new ContentValues();
                // display_type 0 marks a top-level right; countDisplayType0 and
                // countAvailableTracks filter on this value.
                contentValues.put("display_type", 0);
                contentValues.put("product_id", nullToEmpty(productId));
                contentValues.put("product_title_lang_ja", nullToEmpty(trackTitleJa));
                contentValues.put("product_title_lang_kana", nullToEmpty(trackTitleKana));
                contentValues.put("product_title_lang_en", nullToEmpty(trackTitleEn));
                contentValues.put("rights_num", nullToEmpty(rightsNum));
                contentValues.put("rights_status", nullToEmpty(rightsStatus));
                contentValues.put("price_tax_include", nullToEmpty(priceTaxIncluded));
                contentValues.put("product_price_tax_include", nullToEmpty(productPriceTaxIncluded));
                contentValues.put("type", nullToEmpty(trackType));
                contentValues.put("bit", nullToEmpty(bit));
                contentValues.put("rate", nullToEmpty(rate));
                contentValues.put("rights_occurs_date", nullToEmpty(rightsOccursDate));
                // ksd_flag is written as 0 for every new row from all three converters.
                contentValues.put("ksd_flag", 0);
                contentValues.put("download_url", nullToEmpty(downloadUrl));
                contentValues.put("forward_lock", nullToEmpty(forwardLock));
                contentValues.put("short_sound", nullToEmpty(shortSound));
                contentValues.put("track_id", nullToEmpty(trackId));
                contentValues.put("track_title_lang_ja", nullToEmpty(musicTitleJa));
                contentValues.put("track_title_lang_kana", nullToEmpty(musicTitleKana));
                contentValues.put("track_title_lang_en", nullToEmpty(musicTitleEn));
                // track_copyright and track_label are always stored as "" because null is passed
                // in.
                contentValues.put("track_copyright", nullToEmpty(null));
                contentValues.put("track_label", nullToEmpty(null));
                contentValues.put("artist_id", nullToEmpty(artistId));
                contentValues.put("artist_name_lang_ja", nullToEmpty(artistNameJa));
                contentValues.put("artist_name_lang_kana", nullToEmpty(artistNameKana));
                contentValues.put("artist_name_lang_en", nullToEmpty(artistNameEn));
                contentValues.put("artist_link_photo", nullToEmpty(artistLinkPhoto));
                contentValues.put("artist_profile", nullToEmpty(artistProfile));
                contentValues.put("artist_copyright", nullToEmpty(artistCopyright));
                contentValues.put("album_id", nullToEmpty(albumId));
                contentValues.put("album_title_lang_ja", nullToEmpty(albumTitleJa));
                contentValues.put("album_title_lang_kana", nullToEmpty(albumTitleKana));
                contentValues.put("album_title_lang_en", nullToEmpty(albumTitleEn));
                contentValues.put("album_link_photo", nullToEmpty(linkAlbumPhoto));
                // Disc and track numbers only come from the track branch; an album-only right
                // stores "" for both.
                contentValues.put("album_disc_no", nullToEmpty(discNo));
                contentValues.put("album_track_no", nullToEmpty(trackNo));
                contentValues.put("album_disc_count", nullToEmpty(albumDiscCount));
                contentValues.put("album_artist_name", nullToEmpty(albumArtistName));
                contentValues.put("album_price_type", nullToEmpty(albumPriceType));

                // This column name is camel case, unlike the snake_case names of the other
                // columns.
                contentValues.put("purchaseType", nullToEmpty(purchaseType));
                contentValues.put("site", nullToEmpty(site));

                values.add(contentValues);
            }
        }
        return values;
    }

    /**
     * Builds one row per track for each entry of the map, taking right or purchase details from
     * the map key and track details from each Track2. Rows get display_type 1 when isRights is
     * true and 3 otherwise. Map iteration order decides row order, so tracks of different keys are
     * not guaranteed to follow the key order the caller built.
     */
    private List<ContentValues> toTrackValues(Map<KsdLoader.KsdEntry, List<Track2>> tracksMap, boolean isRights) {
        List<ContentValues> values = new ArrayList<ContentValues>();
        for (Map.Entry<KsdLoader.KsdEntry, List<Track2>> entry : tracksMap.entrySet()) {
            KsdLoader.KsdEntry keyEntry = entry.getKey();
            // Each track under one key shares the key's product, rights and album fields; null
            // tracks in the list are skipped.
            for (Track2 item : entry.getValue()) {
                if (item != null) {
                    String trackTitleJa = null;
                    String trackTitleKana = null;
                    String trackTitleEn = null;
                    String bit = null;
                    String rate = null;
                    String downloadUrl = null;
                    String trackId = null;
                    String musicTitleJa = null;
                    String musicTitleKana = null;
                    String musicTitleEn = null;
                    String artistId = null;
                    String artistNameJa = null;
                    String artistNameKana = null;
                    String artistNameEn = null;
                    String artistLinkPhoto = null;
                    String artistProfile = null;
                    String artistCopyright = null;
                    String albumId = null;
                    String albumTitleJa = null;
                    String albumTitleKana = null;
                    String albumTitleEn = null;
                    String albumLinkPhoto = null;
                    String albumArtistName = null;

                    // Example: called from bulkInsertRights (isRights true) each row is
                    // display_type 1; from bulkInsertPurchases it is 3. Neither value is counted
                    // by countDisplayType0, countDisplayType2 or countAvailableTracks.
                    int displayType = isRights ? 1 : 3;
                    // product_id holds the parent product's id from the key, while the track's own
                    // id goes to detail_product_id.
                    String productId = keyEntry.productId;
                    String purchaseType = keyEntry.purchaseType;
                    String site = keyEntry.site;
                    String rightsNum = keyEntry.number;
                    String rightsStatus = keyEntry.status;
                    String rightsOccursDate = keyEntry.date;
                    // forwardLock is taken from the parent entry, but shortSound is taken per
                    // track.
                    String forwardLock = keyEntry.forwardLock;
                    String discNo = item.discNo;
                    String trackNo = item.trackNo;
                    String shortSound = item.shortSound;
                    String detailProductId = item.id;
                    if (item.title != null) {
                        // As in toRightValues, the track's own title goes to product_title_* and
                        // the music title to track_title_*.
                        trackTitleJa = item.title.get("ja");
                        trackTitleKana = item.title.get("kana");
                        trackTitleEn = item.title.get("en");
                    }
                    String type = item.type;
                    // Only the first music file's bit and rate are stored.
                    if (item.musicfiles != null && !item.musicfiles.isEmpty() && item.musicfiles.get(0) != null) {
                        bit = item.musicfiles.get(0).bit;
                        rate = item.musicfiles.get(0).rate;
                    }
                    if (item.link != null) {
                        downloadUrl = item.link.get("download");
                    }
                    if (item.music != null) {
                        trackId = item.music.id;
                        if (item.music.title != null) {
                            musicTitleJa = item.music.title.get("ja");
                            musicTitleKana = item.music.title.get("kana");
                            musicTitleEn = item.music.title.get("en");
                        }
                    }
                    // The plain artistName is a default that a non-null artist name map replaces
                    // unconditionally.
                    artistNameJa = item.artistName;
                    if (item.artist != null) {
                        artistId = item.artist.id;
                        if (item.artist.name != null) {
                            artistNameJa = item.artist.name.get("ja");
                            artistNameKana = item.artist.name.get("kana");
                            artistNameEn = item.artist.name.get("en");
                        }
                        artistLinkPhoto = item.artist.link != null ? item.artist.link.get("photo") : null;
                        artistProfile = item.artist.profile;
                        artistCopyright = item.artist.copyright;
                    }
                    // All album columns come from the key's album, not from the track, so every
                    // track row under one key carries the same album data.
                    if (keyEntry.album != null) {
                        albumId = keyEntry.album.id;
                        if (keyEntry.album.title != null) {
                            albumTitleJa = keyEntry.album.title.get("ja");
                            albumTitleKana = keyEntry.album.title.get("kana");
                            albumTitleEn = keyEntry.album.title.get("en");
                        }
                        if (keyEntry.album.link != null) {
                            albumLinkPhoto = keyEntry.album.link.get("photo");
                        }
                        // The album's own artistName wins when non-empty; otherwise the album
                        // artist's Japanese name is used, and with neither the column is "".
                        if (!TextUtils.isEmpty(keyEntry.album.artistName)) {
                            albumArtistName = keyEntry.album.artistName;
                        } else if (keyEntry.album.artist != null && keyEntry.album.artist.name != null) {
                            albumArtistName = keyEntry.album.artist.name.get("ja");
                        }
                    }

                    ContentValues contentValues = new ContentValues();
                    // These rows have no price, album_disc_count or album_price_type columns,
                    // unlike the rows from toRightValues and toPurchaseValues.
                    contentValues.put("display_type", displayType);
                    contentValues.put("product_id", nullToEmpty(productId));
                    contentValues.put("product_title_lang_ja", nullToEmpty(trackTitleJa));
                    contentValues.put("product_title_lang_kana", nullToEmpty(trackTitleKana));
                    contentValues.put("product_title_lang_en", nullToEmpty(trackTitleEn));
                    // detail_product_id is only set in per-track rows; the converters for
                    // top-level rows never write it.
                    contentValues.put("detail_product_id", nullToEmpty(detailProductId));
                    contentValues.put("purchaseType", nullToEmpty(purchaseType));
                    contentValues.put("site", nullToEmpty(site));
                    contentValues.put("rights_num", nullToEmpty(rightsNum));
                    contentValues.put("rights_status", nullToEmpty(rightsStatus));
                    contentValues.put("rights_occurs_date", nullToEmpty(rightsOccursDate));
                    contentValues.put("type", nullToEmpty(type));
                    contentValues.put("bit", nullToEmpty(bit));
                    contentValues.put("rate", nullToEmpty(rate));
                    // New track rows start with ksd_flag 0, the same as the top-level rows.
                    contentValues.put("ksd_flag", 0);
                    contentValues.put("download_url", nullToEmpty(downloadUrl));
                    contentValues.put("forward_lock", nullToEmpty(forwardLock));
                    contentValues.put("short_sound", nullToEmpty(shortSound));
                    contentValues.put("track_id", nullToEmpty(trackId));
                    contentValues.put("track_title_lang_ja", nullToEmpty(musicTitleJa));
                    contentValues.put("track_title_lang_kana", nullToEmpty(musicTitleKana));
                    contentValues.put("track_title_lang_en", nullToEmpty(musicTitleEn));
                    contentValues.put("track_copyright", nullToEmpty(null));
                    contentValues.put("track_label", nullToEmpty(null));
                    contentValues.put("artist_id", nullToEmpty(artistId));
                    contentValues.put("artist_name_lang_ja", nullToEmpty(artistNameJa));
                    contentValues.put("artist_name_lang_kana", nullToEmpty(artistNameKana));
                    contentValues.put("artist_name_lang_en", nullToEmpty(artistNameEn));
                    contentValues.put("artist_link_photo", nullToEmpty(artistLinkPhoto));
                    contentValues.put("artist_profile", nullToEmpty(artistProfile));
                    contentValues.put("artist_copyright", nullToEmpty(artistCopyright));
                    // Disc and track numbers come from each track, so they differ between rows
                    // sharing one key.
                    contentValues.put("album_disc_no", nullToEmpty(discNo));
                    contentValues.put("album_track_no", nullToEmpty(trackNo));
                    contentValues.put("album_link_photo", nullToEmpty(albumLinkPhoto));
                    contentValues.put("album_id", nullToEmpty(albumId));
                    contentValues.put("album_title_lang_ja", nullToEmpty(albumTitleJa));
                    contentValues.put("album_title_lang_kana", nullToEmpty(albumTitleKana));
                    contentValues.put("album_title_lang_en", nullToEmpty(albumTitleEn));
                    contentValues.put("album_artist_name", nullToEmpty(albumArtistName));

                    values.add(contentValues);
                }
            }
        }
        return values;
    }

    /**
     * Flattens each Purchase into one ContentValues with display_type 2. It follows the same
     * track-then-album overwrite order as toRightValues but reads purchase-specific fields for the
     * identifier and date columns.
     */
    private List<ContentValues> toPurchaseValues(List<Purchase> items) {
        List<ContentValues> values = new ArrayList<ContentValues>();

        for (Purchase item : items) {
            // Null purchases are skipped, so the output can be shorter than the input.
            if (item != null) {
                String productId = null;
                String productTitleJa = null;
                String productTitleKana = null;
                String productTitleEn = null;
                String rightsNum = null;
                String rightsStatus = null;
                String priceTaxIncluded = null;
                String productPriceTaxIncluded = null;
                String type = null;
                String bit = null;
                String rate = null;
                String rightsOccursDate = null;
                String downloadUrl = null;
                String forwardLock = null;
                String shortSound = null;
                String trackId = null;
                String trackTitleJa = null;
                String trackTitleKana = null;
                String trackTitleEn = null;
                String artistId = null;
                String artistNameJa = null;
                String artistNameKana = null;
                String artistNameEn = null;
                String artistLinkPhoto = null;
                String artistProfile = null;
                String artistCopyright = null;
                String albumId = null;
                String albumTitleJa = null;
                String albumTitleKana = null;
                String albumTitleEn = null;
                String albumLinkPhoto = null;
                String trackNo = null;
                String discNo = null;
                String albumPriceType = null;
                String albumDiscCount = null;
                String albumArtistName = null;
                String purchaseType = null;


                productId = item.id;
                // The order number is stored in the rights_num column, so purchase and right rows
                // share that column for their identifiers.
                rightsNum = item.orderNum;
                purchaseType = item.purchaseType;
                rightsStatus = item.rightsStatus;
                // The purchase date is stored in the rights_occurs_date column.
                rightsOccursDate = item.purchaseDate;
                downloadUrl = item.link != null ? item.link.get("download") : null;
                if (item.price != null) {
                    priceTaxIncluded = item.price.get("include");
                }
                if (item.productPrice != null) {
                    productPriceTaxIncluded = item.productPrice.get("include");
                }

                // Track branch: fills product titles, format, position, artist and album fields
                // from the purchase's track.
                if (item.getTrack() != null) {
                    Track2 track = item.getTrack();
                    if (track.title != null) {
                        productTitleJa = track.title.get("ja");
                        productTitleKana = track.title.get("kana");
                        productTitleEn = track.title.get("en");
                    }
                    type = track.type;
                    if (track.musicfiles != null && !track.musicfiles.isEmpty() && track.musicfiles.get(0) != null) {
                        bit = track.musicfiles.get(0).bit;
                        rate = track.musicfiles.get(0).rate;
                    }
                    // The track's "photo" link is stored as the album photo; the album branch
                    // replaces it when the album has a link map.
                    albumLinkPhoto = track.link != null ? track.link.get("photo") : null;
                    artistNameJa = track.artistName;
                    discNo = track.discNo;
                    trackNo = track.trackNo;
                    forwardLock = track.forwardLock;
                    shortSound = track.shortSound;
                    if (track.music != null) {
                        trackId = track.music.id;
                        if (track.music.title != null) {
                            trackTitleJa = track.music.title.get("ja");
                            trackTitleKana = track.music.title.get("kana");
                            trackTitleEn = track.music.title.get("en");
                        }
                    }
                    if (track.artist != null) {
                        artistId = track.artist.id;
                        if (track.artist.name != null) {
                            // When the artist name map is non-null its "ja" value replaces
                            // track.artistName unconditionally.
                            artistNameJa = track.artist.name.get("ja");
                            artistNameKana = track.artist.name.get("kana");
                            artistNameEn = track.artist.name.get("en");
                        }
                        artistLinkPhoto = track.artist.link != null ? track.artist.link.get("photo") : null;
                        artistProfile = track.artist.profile;
                        artistCopyright = track.artist.copyright;
                    }
                    if (track.album != null) {
                        albumId = track.album.id;
                        if (track.album.title != null) {
                            albumTitleJa = track.album.title.get("ja");
                            albumTitleKana = track.album.title.get("kana");
                            albumTitleEn = track.album.title.get("en");
                        }
                        albumDiscCount = track.album.discCount;
                        albumArtistName = track.album.artistName;
                        // Album artist falls back to the album artist's Japanese name only when
                        // the album's own artistName is empty.
                        if (TextUtils.isEmpty(albumArtistName) && track.album.artist != null && track.album.artist.name != null) {
                            albumArtistName = track.album.artist.name.get("ja");
                        }
                        if (track.album.price != null) {
                            albumPriceType = track.album.price.get("include");
                        }
                    }
                }

                // Album branch: runs after the track branch and overwrites the overlapping fields,
                // so an album purchase's values win over its track's.
                if (item.album != null) {
                    albumId = item.album.id;
                    if (item.album.title != null) {
                        // The album title fills the product_title_* columns here and, a few lines
                        // below, the album_title_* columns too.
                        productTitleJa = item.album.title.get("ja");
                        productTitleKana = item.album.title.get("kana");
                        productTitleEn = item.album.title.get("en");
                    }
                    type = item.album.type;
                    if (item.album.musicfiles != null && !item.album.musicfiles.isEmpty() && item.album.musicfiles.get(0) != null) {
                        bit = item.album.musicfiles.get(0).bit;
                        rate = item.album.musicfiles.get(0).rate;
                    }
                    if (item.album.title != null) {
                        albumTitleJa = item.album.title.get("ja");
                        albumTitleKana = item.album.title.get("kana");
                        albumTitleEn = item.album.title.get("en");
                    }
                    if (item.album.link != null) {
                        albumLinkPhoto = item.album.link.get("photo");
                    }
                    if (item.album.price != null) {
                        albumPriceType = item.album.price.get("include");
                    }

                    // Assigned even when null, which is why the artist map is consulted afterwards
                    // only when this is empty.
                    artistNameJa = item.album.artistName;
                    albumDiscCount = item.album.discCount;
                    albumArtistName = item.album.artistName;
                    forwardLock = item.album.forwardLock;
                    shortSound = item.album.shortSound;

                    if (item.album.artist != null) {
                        artistId = item.album.artist.id;
                        if (item.album.artist.name != null) {
                            // The artist map's "ja" value is used only when the album gave no
                            // artistName.
                            if (TextUtils.isEmpty(artistNameJa)) {
                                artistNameJa = item.album.artist.name.get("ja");
                            }
                            artistNameKana = item.album.artist.name.get("kana");
                            artistNameEn = item.album.artist.name.get("en");

                            if (TextUtils.isEmpty(albumArtistName)) {
                                albumArtistName = item.album.artist.name.get("ja");
                            }
                        }
                        // With no album artist link map, the photo from the track branch (or null)
                        // is kept.
                        artistLinkPhoto = item.album.artist.link != null ? item.album.artist.link.get("photo") : artistLinkPhoto;
                        artistProfile = item.album.artist.profile;
                        artistCopyright = item.album.artist.copyright;
                    }
                }

                ContentValues contentValues = new ContentValues();
                // display_type 2 marks a top-level purchase; countDisplayType2 filters on it and
                // countAvailableTracks includes it.
                contentValues.put("display_type", 2);
                contentValues.put("product_id", nullToEmpty(productId));
                contentValues.put("product_title_lang_ja", nullToEmpty(productTitleJa));
                contentValues.put("product_title_lang_kana", nullToEmpty(productTitleKana));
                contentValues.put("product_title_lang_en", nullToEmpty(productTitleEn));
                contentValues.put("rights_num", nullToEmpty(rightsNum));
                contentValues.put("rights_status", nullToEmpty(rightsStatus));
                contentValues.put("price_tax_include", nullToEmpty(priceTaxIncluded));
                contentValues.put("product_price_tax_include", nullToEmpty(productPriceTaxIncluded));
                contentValues.put("type", nullToEmpty(type));
                contentValues.put("bit", nullToEmpty(bit));
                contentValues.put("rate", nullToEmpty(rate));
                contentValues.put("rights_occurs_date", nullToEmpty(rightsOccursDate));
                contentValues.put("ksd_flag", 0);
                contentValues.put("download_url", nullToEmpty(downloadUrl));
                contentValues.put("forward_lock", nullToEmpty(forwardLock));
                contentValues.put("short_sound", nullToEmpty(shortSound));
                contentValues.put("track_id", nullToEmpty(trackId));
                contentValues.put("track_title_lang_ja", nullToEmpty(trackTitleJa));
                contentValues.put("track_title_lang_kana", nullToEmpty(trackTitleKana));
                contentValues.put("track_title_lang_en", nullToEmpty(trackTitleEn));
                contentValues.put("track_copyright", nullToEmpty(null));
                contentValues.put("track_label", nullToEmpty(null));
                contentValues.put("artist_id", nullToEmpty(artistId));
                contentValues.put("artist_name_lang_ja", nullToEmpty(artistNameJa));
                contentValues.put("artist_name_lang_kana", nullToEmpty(artistNameKana));
                contentValues.put("artist_name_lang_en", nullToEmpty(artistNameEn));
                contentValues.put("artist_link_photo", nullToEmpty(artistLinkPhoto));
                contentValues.put("artist_profile", nullToEmpty(artistProfile));
                contentValues.put("artist_copyright", nullToEmpty(artistCopyright));
                contentValues.put("album_id", nullToEmpty(albumId));
                contentValues.put("album_title_lang_ja", nullToEmpty(albumTitleJa));
                contentValues.put("album_title_lang_kana", nullToEmpty(albumTitleKana));
                contentValues.put("album_title_lang_en", nullToEmpty(albumTitleEn));
                contentValues.put("album_link_photo", nullToEmpty(albumLinkPhoto));
                contentValues.put("album_disc_no", nullToEmpty(discNo));
                contentValues.put("album_track_no", nullToEmpty(trackNo));
                contentValues.put("album_disc_count", nullToEmpty(albumDiscCount));
                contentValues.put("album_artist_name", nullToEmpty(albumArtistName));
                contentValues.put("album_price_type", nullToEmpty(albumPriceType));

                contentValues.put("purchaseType", nullToEmpty(purchaseType));
                // site is always "" for purchases, so in countAvailableTracks every purchase row
                // passes the site NOT IN condition regardless of its rights_status.
                contentValues.put("site", "");

                values.add(contentValues);
            }
        }
        return values;
    }

    /**
     * Maps null to "" and returns any other string unchanged, so every column written through it
     * holds a non-null string.
     */
    private String nullToEmpty(String src) {
        return (src == null) ? "" : src;
    }
}
