/*
 * Keeps a local SQLite table of the member's followed artists in step with a store server API, and
 * maps each outcome to a ResultCode. Registering or removing an artist calls the server first and
 * changes the local table only after the server reports success. Listing fetches the server's
 * list, then wipes and refills the whole table in one transaction. Callers receive artists as
 * MediaParcelable objects built from either server data or table rows. The most recent request's
 * transport error or server failure is kept in two fields and exposed through getters. Matching
 * methods also look up a store artist for a media-library artist and write the store id back into
 * the media library.
 */
package jp.alvono.android.store.media.cache;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.alvono.android.lib.recometalibrary.provider.MediaLibraryHelper;
import jp.alvono.android.store.R;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.ArtistListRequest;
import jp.alvono.android.store.conn.appfront.v2.request.MyArtistAddRequest;
import jp.alvono.android.store.conn.appfront.v2.request.MyArtistDeleteRequest;
import jp.alvono.android.store.conn.appfront.v2.request.MyArtistListRequest;
import jp.alvono.android.store.conn.appfront.v2.response.ArtistListResponse;
import jp.alvono.android.store.conn.appfront.v2.response.ArtistSearchResponse;
import jp.alvono.android.store.conn.appfront.v2.response.FailureResponse;
import jp.alvono.android.store.conn.appfront.v2.response.NoneStatusResponse;
import jp.alvono.android.store.conn.appfront.v2.response.RegisteredStatusResponse;
import jp.alvono.android.store.conn.appfront.v2.response.data.Artist2;
import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.conn.result.ApiError;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.report.UserReportManager;
import jp.alvono.android.store.myartist.MyArtistContract;
import jp.alvono.android.store.provider.news.NewsQuery;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.media.MediaParcelable;

/**
 * The context and contentResolver used below are not declared here, so they come from
 * BaseMediaLoader. Reads and single deletes go through the content provider URI, while inserts and
 * full wipes open the helper's database directly.
 */
public class MyArtistManager extends BaseMediaLoader {
    private static final String TAG = MyArtistManager.class.getSimpleName();

    /**
     * Each method that opens a database from this helper also closes it in its own finally block.
     */
    private MyArtistContract.DatabaseHelper dbHelper;
    /**
     * Set by the request methods when the response is an ApiError, and cleared at the start of
     * each authenticated request. A call that stops at the missing-token check leaves both error
     * fields as they were.
     */
    private ApiError connectionError;
    /**
     * Holds the server's failure body for the latest request. It is nulled again when toResultCode
     * maps the failure to ERROR_MYARTIST_REGISTERED.
     */
    private FailureResponse apiError;

    /**
     * SUCCESS from register or delete means both the server call and the local table change
     * worked. Transport failures map through toErrorCode and server failure codes through
     * toResultCode.
     */
    public enum ResultCode {
        SUCCESS,
        ERROR,
        ERROR_CONNECTION_TIMEOUT,
        ERROR_SOCKET_TIMEOUT,
        ERROR_OFFLINE,
        ERROR_SERVER_RESPONSE,
        ERROR_EXCEPTION,
        ERROR_MYARTIST_OVER,
        ERROR_PASSWORD_UNMATCHED,
        ERROR_INVALID_TOKEN,
        ERROR_INVALID_SESSION,
        ERROR_MYARTIST_REGISTERED
    }

    public MyArtistManager(Context context) {
        super(context);
        dbHelper = new MyArtistContract.DatabaseHelper(context);
    }

    /**
     * On a successful fetch, the local table is replaced by whatever the server returned, even
     * when a filter name narrows that list. Example: the server returns three artists and the save
     * works, so the result is SUCCESS with three parcelables in reversed server order. If the save
     * fails, the result is ERROR with an empty list. If the fetch fails, its code comes back with
     * an empty list and, unlike refreshMyArtists, nothing is read from the table.
     */
    public Pair<ResultCode, List<MediaParcelable>> fetchArtistList(String filterArtistName) {
        List<MediaParcelable> artistList = new ArrayList<MediaParcelable>();
        Pair<ResultCode, List<Artist2>> result = fetchArtistsResult(filterArtistName);
        if (result.first == ResultCode.SUCCESS) {
            List<Artist2> artists = result.second;
            // This runs for a null or empty list too, so an empty server answer empties the table
            // and reports SUCCESS.
            if (matchArtistsSaved(artists)) {
                if (artists != null && artists.size() != 0) {
                    for (Artist2 artist : artists) {
                        ArtistEntry entry = new ArtistEntry(artist);
                        artistList.add(toMediaParcelable(entry));
                    }
                }
            } else {
                return Pair.create(ResultCode.ERROR, artistList);
            }
            return Pair.create(ResultCode.SUCCESS, artistList);
        }
        return Pair.create(result.first, artistList);
    }

    /**
     * Compares the name_search column with LIKE against the same normalized key that ArtistEntry
     * stores. No wildcards are added, so the match is on the whole key. Only the first row is
     * used, and any query exception is swallowed, giving null.
     */
    public MediaParcelable getArtistByName(String artistName) {
        Cursor cursor = null;
        MediaParcelable artistParcelable = null;

        if (!TextUtils.isEmpty(artistName)) {
            try {
                cursor = contentResolver.query(MyArtistContract.CONTENT_URI, null,
                        "name_search like ?",
                        new String[] { MediaUtils.normalizeKey(artistName, false) }, null);
                if (cursor != null && cursor.moveToFirst()) {
                    ArtistEntry artist = new ArtistEntry(cursor);
                    artistParcelable = toMediaParcelable(artist);
                }
            } catch (Exception ex) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return artistParcelable;
    }

    /**
     * Unlike the by-name lookup, this has no try block, so a query exception reaches the caller.
     * An empty id returns null without querying.
     */
    public MediaParcelable getArtistById(String artistId) {
        MediaParcelable artistParcelable = null;
        if (!TextUtils.isEmpty(artistId)) {
            Cursor cursor = contentResolver.query(MyArtistContract.CONTENT_URI, null,
                    "artist_id = ?", new String[]{artistId}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    ArtistEntry artist = new ArtistEntry(cursor);
                    artistParcelable = toMediaParcelable(artist);
                }
                cursor.close();
            }
        }
        return artistParcelable;
    }

    /**
     * Counts any matching row as present. A query exception reads as absent, which leads
     * saveArtist to try an insert.
     */
    public boolean existsArtist(String artistId) {
        boolean result = false;
        if (!TextUtils.isEmpty(artistId)) {
            Cursor cursor = null;
            try {
                cursor = contentResolver.query(MyArtistContract.CONTENT_URI, null, "artist_id = ?",
                        new String[]{ artistId }, null);
                if (cursor != null && cursor.getCount() > 0) {
                    result = true;
                }
            } catch (Exception ex) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /*
     * ローカルに登録されているマイアーティスト数を取得
     */
    public int countMyArtists() {
        Cursor c = null;
        int count = 0;
        try {

            // Builds "_id ASC limit 10", so the query carries a row limit. When the provider
            // passes the sort order through to SQLite, the returned count is at most 10.
            String sortOrder = String.format("%s ASC limit %s", "_id", 10);
            c = contentResolver.query(MyArtistContract.CONTENT_URI,
                    null,
                    null,
                    null,
                    sortOrder);
            if (c != null) {
                count = c.getCount();
            }
        } catch (Exception ex) {
            Logger.logErrorException(TAG, ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        Logger.logInfo(TAG, "count : " + count);
        return count;
    }

    /**
     * The server call comes first, and the table is touched only if it returns SUCCESS. If the
     * server registers the artist but the local save fails, the result is still ERROR. A server
     * code such as ERROR_MYARTIST_REGISTERED is returned as is, with no local save.
     */
    public ResultCode registerArtist(Artist2 artist) {
        ResultCode result = ResultCode.ERROR;
        if (artist != null) {
            ArtistEntry entry = new ArtistEntry(artist);
            // マイアーティスト登録を実行
            result = requestRegister(entry.artistId);

            if(result == ResultCode.SUCCESS) {
                // DBの登録はアーティスト情報の保存
                if(saveArtist(entry)) {
                    result = ResultCode.SUCCESS;
                    // The update flag is raised only after both steps succeed.
                    setUpdateFlag(context);
                } else {
                    result = ResultCode.ERROR;
                }
            }
        }

        return result;
    }

    /**
     * Uses commit rather than apply, so the flag is written synchronously before registerArtist
     * returns.
     */
    private void setUpdateFlag(final Context context) {
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("key_home_myartist_list_update_flag", true);
        editor.commit();
    }

    /**
     * String.valueOf on a long always yields its digits (123 becomes "123"), so the outcome rests
     * on fetchArtist. That call fetches the full artist record from the server, which
     * registerArtist then needs.
     */
    public ResultCode registerArtistById(long artistId) {
        String keyID = null;
        try {
            keyID = String.valueOf(artistId);
        } catch (Exception ex) {
        }
        if (!TextUtils.isEmpty(keyID)) {
            Artist2 artist = null;
            artist = fetchArtist(keyID);
            if (artist != null) {
                return registerArtist(artist);
            }
        }

        return ResultCode.ERROR;
    }

    /**
     * Mirrors registerArtist. The server unregisters first, then the row is removed. If the server
     * succeeds but no local row is deleted, for example because it was never stored, the result is
     * ERROR.
     */
    public ResultCode deleteArtist(String artistId) {
        ResultCode result = ResultCode.ERROR;
        if (TextUtils.isEmpty(artistId)) {
            return result;
        }
        // マイアーティスト登録解除を実行
        result = requestUnregister(artistId);

        if(result == ResultCode.SUCCESS) {
            // DBの登録はアーティスト情報の削除
            if(deleteLocalArtist(artistId)) {
                result = ResultCode.SUCCESS;
            } else {
                result = ResultCode.ERROR;
            }
        }
        return result;
    }

    /*
     * 全マイアーティストの削除
     */
    public void resetDatabase(){
        // 全てのマイアーティストDBの削除
        SQLiteDatabase db = null;
        try {
            // Only the local table is cleared here. No server request or news clearing happens,
            // unlike the refresh path.
            db = dbHelper.getWritableDatabase();
            deleteAllArtists(db);
        } catch (SQLiteException ex) {
            Logger.logWarningException(TAG, ex);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Searches the store by name (first 25 hits) to find the store artist for a media-library
     * artist. On a match with a numeric media id, the store id is written into the media library.
     * A non-numeric media id still returns the match but skips that write.
     */
    public Artist2 matchArtist(String mediaArtistId, String name) {

        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(mediaArtistId)) {
            return null;
        }

        // -1 marks an unparsable media id. A parse failure is swallowed, and the value gates the
        // media-library update below.
        long artistId = -1;
        try {
            artistId = Long.valueOf(mediaArtistId);
        } catch (Exception ex) {
            // {@link NumberFormatException}
        }

        Artist2 artist = null;
        List<Artist2> artists = searchArtists(name);
        if (artists != null && artists.size() > 0) {
            String nameKey = MediaUtils.normalizeKey(name, false);
            // With several hits, only exact equality with the Japanese name counts. With a single
            // hit, the normalized keys are compared, so differences removed by normalizeKey are
            // tolerated. If nothing matches, null is returned.
            if (1 < artists.size()) {
                // 完全一致するものがあるか
                for (Artist2 searchArtist : artists) {
                    ArtistEntry entry = new ArtistEntry(searchArtist);
                    if (name.equals(entry.name)) {
                        artist = searchArtist;
                        break;
                    }
                }
            } else {
                // 正規化した名前で一致するものがあるか
                for (Artist2 searchArtist : artists) {
                    ArtistEntry entry = new ArtistEntry(searchArtist);
                    String searchedKey = MediaUtils.normalizeKey(entry.name, false);
                    if (nameKey.equals(searchedKey)) {
                        artist = searchArtist;
                        break;
                    }
                }
            }
        }

        // The write-back needs a match, a parsed media id and a non-empty store id.
        if (artist != null && artistId != -1 && !TextUtils.isEmpty(artist.id)) {
            MediaLibraryHelper.updateRcArtistId(context, artistId, artist.id);
        }
        return artist;
    }

    /**
     * Same write-back as matchArtist, but the store artist is fetched directly by its id rather
     * than searched by name.
     */
    public Artist2 matchArtistById(String mediaArtistId, String storeArtistId) {
        if (TextUtils.isEmpty(storeArtistId) || TextUtils.isEmpty(mediaArtistId)) {
            return null;
        }

        long artistId = -1;
        try {
            artistId = Long.valueOf(mediaArtistId);
        } catch (Exception ex) { }

        Artist2 artist = fetchArtist(storeArtistId);

        if (artist != null && artistId != -1 && !TextUtils.isEmpty(artist.id)) {
            MediaLibraryHelper.updateRcArtistId(context, artistId, artist.id);
        }

        return artist;
    }

    /**
     * Failures are reported and logged but not rethrown. Inside matchArtistsSaved's transaction, a
     * failed wipe therefore does not stop the inserts that follow.
     */
    private void deleteAllArtists(SQLiteDatabase db) {
        SQLiteStatement insert = null;
        try {
            String sql = "delete from " + "myartist";
            insert = db.compileStatement(sql);
            insert.executeInsert();
        } catch (Exception ex) {
            String methodName = TAG + "_deleteAllMyArtistDb_" + ex.getClass().getSimpleName();
            UserReportManager urm = new UserReportManager(context);
            urm.writeReport(ex, methodName);
            Logger.logWarningException(TAG, ex);
        } finally {
            if (insert != null) {
                insert.close();
            }
        }
    }

    /**
     * An artist already in the table counts as saved, so registering twice never adds a second
     * row.
     */
    private boolean saveArtist(ArtistEntry entry) {
        boolean result = false;

        // Artistが登録済みか確認して（既にあったら、問題なし）、結果を返す
        if (existsArtist(entry.artistId)) {
            return true;
        }

        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            result = insertArtist(db, entry);
        } catch (SQLiteException ex) {
            Logger.logWarningException(TAG, ex);
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return result;
    }

    /**
     * Copies every entry field into its column. Entries built from an Artist2 never set label or
     * labelCode, so those columns are stored as null. SQLiteDatabase.insert returns -1 on failure,
     * which becomes false here, and exceptions are reported and also give false.
     */
    private boolean insertArtist(SQLiteDatabase db, ArtistEntry entry) {
        boolean result = false;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("artist_id", entry.artistId);
            contentValues.put("name", entry.name);
            contentValues.put("name_kana", entry.nameKana);
            contentValues.put("name_en", entry.nameEn);
            contentValues.put("label", entry.label);
            contentValues.put("label_code", entry.labelCode);
            contentValues.put("copyright", entry.copyright);
            contentValues.put("label_artist_no", entry.labelArtistNo);
            contentValues.put("exceptional_artist_flag", entry.exceptionalArtistFlag);
            contentValues.put("profile", entry.profile);
            contentValues.put("link_detail", entry.linkDetail);
            contentValues.put("link_tracks", entry.linkTracks);
            contentValues.put("link_albums", entry.linkAlbums);
            contentValues.put("link_photo", entry.linkPhoto);
            contentValues.put("name_search", entry.nameSearch);

            // インサート
            long insert_id = db.insert("myartist", null, contentValues);
            if (insert_id != -1) {
                result = true;
            }
        } catch (Exception ex) {
            String methodName = TAG + "_registMyArtistDb_" + ex.getClass().getSimpleName();
            UserReportManager urm = new UserReportManager(context);
            urm.writeReport(ex, methodName);
            Logger.logWarningException(TAG, ex);
        }
        return result;
    }

    /**
     * Goes through the content provider. It returns true only if at least one row was removed, so
     * a missing row gives false.
     */
    private boolean deleteLocalArtist(String artistId) {
        boolean result = false;
        if (!TextUtils.isEmpty(artistId)) {
            try {
                int deletedCount = contentResolver.delete(MyArtistContract.CONTENT_URI,
                        "artist_id=?",
                        new String[] { artistId });
                if (deletedCount > 0) {
                    result = true;
                }
            } catch (Exception ex) {
                String methodName = TAG + "_deleteMyArtistDb_" + ex.getClass().getSimpleName();
                UserReportManager urm = new UserReportManager(context);
                urm.writeReport(ex, methodName);
                Logger.logWarningException(TAG, ex);
            }
        }
        return result;
    }

    /**
     * Replaces the table's contents atomically. setTransactionSuccessful is reached only when
     * every insert works, and endTransaction in finally otherwise rolls back, leaving the previous
     * rows in place. Example: five artists where the third insert fails returns false, and the
     * table keeps its old rows.
     */
    private boolean matchArtistsSaved(List<Artist2> artists) {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            deleteAllArtists(db);

            // News data is cleared on every refresh, including one that later fails.
            NewsQuery.clearAll(context);

            // 当該端末のアーティスト情報なし
            if (artists == null || artists.size() == 0) {
                db.setTransactionSuccessful();
                return true;
            }

            // 登録しているマイアーティストをデータベースに登録する
            for (Artist2 artist : artists) {
                if (!insertArtist(db, new ArtistEntry(artist))) {
                    // Returning here skips setTransactionSuccessful, so the finally block rolls
                    // back the wipe and any earlier inserts.
                    return false;
                }
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception ex) {
            String methodName = TAG + "_refreshMyArtistDb_" + ex.getClass().getSimpleName();
            UserReportManager urm = new UserReportManager(context);
            urm.writeReport(ex, methodName);
            Logger.logWarningException(TAG, ex);
            return false;
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Needs a member token and otherwise returns ERROR without a request. A filter name is sent
     * only when non-empty. Error fields are reset before the request so the getters describe this
     * call. Each failure branch returns a null list alongside its code.
     */
    private Pair<ResultCode, List<Artist2>> fetchArtistsResult(String filterArtistName) {
        // ログインチェック
        String token = PreferenceStore.getMemberAuthToken(context);
        if (TextUtils.isEmpty(token)) {
            return Pair.create(ResultCode.ERROR, null);
        }

        apiError = null;
        connectionError = null;

        ApiResult response;
        MyArtistListRequest request = new MyArtistListRequest(context, null, token);
        if (!TextUtils.isEmpty(filterArtistName)) {
            request.setFilterArtistName(filterArtistName);
        }
        response = AppFrontApiHelper.request(context, request);

        if (response instanceof ArtistListResponse) {
            List<Artist2> artists = ((ArtistListResponse)response).getArtists();
            if (artists != null) {
                // The list is reversed in place, so callers and the stored table see the server's
                // order backwards (A, B, C becomes C, B, A).
                Collections.reverse(artists);
            }
            return Pair.create(ResultCode.SUCCESS, artists);
        } else if (response instanceof FailureResponse) {
            apiError = (FailureResponse)response;
            return Pair.create(toResultCode(((FailureResponse)response).getCode()), null);
        } else if (response instanceof ApiError) {
            connectionError = (ApiError)response;
            return Pair.create(toErrorCode(((ApiError)response).getStatusCode()), null);
        }

        // 未知の例外エラー
        return Pair.create(ResultCode.ERROR_SERVER_RESPONSE, null);
    }

    /*
     * Falls back to the locally stored artists when the server request fails.
     */
    public Pair<ResultCode, List<MediaParcelable>> refreshMyArtists() {
        List<MediaParcelable> artistList = new ArrayList<MediaParcelable>();
        Pair<ResultCode, List<Artist2>> result = fetchArtistsResult(null);
        if (result.first == ResultCode.SUCCESS) {
            List<Artist2> artists = result.second;
            // If the save fails, ERROR is returned with no fallback, even though the fetch worked.
            if (matchArtistsSaved(artists)) {
                if (artists != null && artists.size() != 0) {
                    for (Artist2 artist : artists) {
                        ArtistEntry entry = new ArtistEntry(artist);
                        artistList.add(toMediaParcelable(entry));
                    }
                }
            } else {
                return Pair.create(ResultCode.ERROR, artistList);
            }
            return Pair.create(ResultCode.SUCCESS, artistList);
        }

        // Any non-SUCCESS fetch, including a missing token, falls back to the stored rows. The
        // specific error code is not passed on; an empty table gives ERROR.
        artistList = getAllArtists();
        if (artistList.size() > 0) {
            return Pair.create(ResultCode.SUCCESS, artistList);
        }
        return Pair.create(ResultCode.ERROR, artistList);
    }

    /**
     * 登録済みのマイアーティスを取得する
     *
     * @return 該当のマイアーティスト
     */
    public List<MediaParcelable> getAllArtists() {
        List<MediaParcelable> artistList = new ArrayList<MediaParcelable>();
        try {
            // No selection or sort order is given, so rows come back in the provider's default
            // order. An exception while reading yields the entries collected before it.
            Cursor cursor = contentResolver.query(MyArtistContract.CONTENT_URI, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        ArtistEntry entry = new ArtistEntry(cursor);
                        artistList.add(toMediaParcelable(entry));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception ex){
            Logger.logWarningException(TAG, ex);
        }
        return artistList;
    }

    /**
     * Requests offset 0 with a page of 25, aimed at the target named in the string resource. An
     * empty name or any non-search response gives null.
     */
    private List<Artist2> searchArtists(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }

        ArtistListRequest request = new ArtistListRequest(context, name, 0, 25);
        request.setTarget(context.getString(R.string.target_alvono));

        ApiResult response = AppFrontApiHelper.request(context, request);
        if (response instanceof ArtistSearchResponse) {
            return ((ArtistSearchResponse) response).getArtists();
        }
        return null;
    }

    /**
     * Takes the first artist of the lookup result. An empty id, empty list or other response type
     * gives null.
     */
    private Artist2 fetchArtist(String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }

        ArtistListRequest request = new ArtistListRequest(context, id);
        ApiResult response = AppFrontApiHelper.request(context, request);
        if (response instanceof ArtistSearchResponse) {
            List<Artist2> artistList = ((ArtistSearchResponse) response).getArtists();
            if (artistList != null && artistList.size() > 0) {
                return artistList.get(0);
            }
        }
        return null;
    }

    /**
     * Returns the raw response for the first hit only, so the caller must check its type, as
     * searchArtists does.
     */
    public ApiResult fetchArtistResponse(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }

        ArtistListRequest request = new ArtistListRequest(context, name, 0, 1);
        request.setTarget(context.getString(R.string.target_alvono));

        return AppFrontApiHelper.request(context, request);
    }

    /**
     * Both token and artist id must be non-empty before any request is made. A
     * RegisteredStatusResponse that reports not registered is treated as ERROR_SERVER_RESPONSE.
     */
    private ResultCode requestRegister(String artistId) {
        String token = PreferenceStore.getMemberAuthToken(context);
        if(TextUtils.isEmpty(token)){
            return ResultCode.ERROR;
        }
        if(TextUtils.isEmpty(artistId)){
            return ResultCode.ERROR;
        }
        connectionError = null;
        apiError = null;
        MyArtistAddRequest request = new MyArtistAddRequest(context, artistId, null ,token);
        ApiResult response = AppFrontApiHelper.request(context, request);

        if (response instanceof RegisteredStatusResponse) {
            boolean result = ((RegisteredStatusResponse) response).isRegistered();
            if (result) {
                return ResultCode.SUCCESS;
            } else {
                return ResultCode.ERROR_SERVER_RESPONSE;
            }
        } else if (response instanceof FailureResponse) {
            apiError = (FailureResponse)response;
            return toResultCode(((FailureResponse)response).getCode());
        } else if (response instanceof ApiError) {
            connectionError = (ApiError)response;
            return toErrorCode(((ApiError)response).getStatusCode());
        }

        return ResultCode.ERROR_SERVER_RESPONSE;
    }

    /**
     * Same flow as requestRegister, but success is a NoneStatusResponse whose isNone is true.
     */
    private ResultCode requestUnregister(String artistId) {
        String token = PreferenceStore.getMemberAuthToken(context);
        if(TextUtils.isEmpty(token)){
            return ResultCode.ERROR;
        }
        if(TextUtils.isEmpty(artistId)){
            return ResultCode.ERROR;
        }
        connectionError = null;
        apiError = null;
        MyArtistDeleteRequest request = new MyArtistDeleteRequest(context, artistId, null ,token);
        ApiResult response = AppFrontApiHelper.request(context, request);

        if (response instanceof NoneStatusResponse) {
            boolean result = ((NoneStatusResponse) response).isNone();
            if (result) {
                return ResultCode.SUCCESS;
            } else {
                return ResultCode.ERROR_SERVER_RESPONSE;
            }
        } else if (response instanceof FailureResponse) {
            apiError = (FailureResponse)response;
            return toResultCode(((FailureResponse)response).getCode());
        } else if (response instanceof ApiError) {
            connectionError = (ApiError)response;
            return toErrorCode(((ApiError)response).getStatusCode());
        }

        return ResultCode.ERROR_SERVER_RESPONSE;
    }

    /**
     * Builds a media-type-6 item carrying the artist id, name, photo link and profile, so
     * parcelables from server data and from table rows share one shape.
     */
    private MediaParcelable toMediaParcelable(ArtistEntry entry) {
        String artistId = entry.artistId;
        String name = entry.name;
        String photo = entry.linkPhoto;
        String profile = entry.profile;
        MediaParcelable r = new MediaParcelable();
        r.setMediaype(6);
        r.setMyArtistId(artistId);
        r.setArtistName(name);
        r.setImageUrl(photo);
        r.setProfile(profile);
        Parcel p = Parcel.obtain();
        r.writeToParcel(p, 0);
        p.setDataPosition(0);
        p.recycle();
        return r;
    }

    /**
     * Maps server failure codes to ResultCodes: two codes lead to ERROR_PASSWORD_UNMATCHED and two
     * to ERROR_INVALID_SESSION. The code for ERROR_MYARTIST_REGISTERED also clears apiError, so
     * getApiError returns null for that outcome. Any other code, including null, gives
     * ERROR_SERVER_RESPONSE.
     */
    private ResultCode toResultCode(String code) {
        if (TextUtils.equals(code, "MEMSCMN19005")) {
            apiError = null;
            return ResultCode.ERROR_MYARTIST_REGISTERED;
        } else if (TextUtils.equals(code, "MEMSCMN19006")) {
            return ResultCode.ERROR_MYARTIST_OVER;
        } else if (TextUtils.equals(code, "MEMSCMN19002")
                || TextUtils.equals(code, "MEMSCMN19017")) {
            return ResultCode.ERROR_PASSWORD_UNMATCHED;
        } else if (TextUtils.equals(code, "AFMCCOM10502")) {
            return ResultCode.ERROR_INVALID_TOKEN;
        } else if (TextUtils.equals(code, "MEMSCMN19102")
                || TextUtils.equals(code, "MEMSCMN19001")) {
            return ResultCode.ERROR_INVALID_SESSION;
        }

        return ResultCode.ERROR_SERVER_RESPONSE;
    }

    /**
     * Only the three listed negative statuses get specific codes. Any other value, including a
     * positive HTTP status, becomes ERROR_EXCEPTION.
     */
    private ResultCode toErrorCode(int responseStatus) {
        switch (responseStatus) {
            case -5:
                return ResultCode.ERROR_OFFLINE;
            case -1:
                return ResultCode.ERROR_SOCKET_TIMEOUT;
            case -2:
                return ResultCode.ERROR_CONNECTION_TIMEOUT;
            default:
                return ResultCode.ERROR_EXCEPTION;
        }
    }

    /**
     * Non-null only when the most recent request came back as an ApiError.
     */
    public ApiError getConnectionError() {
        return connectionError;
    }

    /**
     * Non-null after a FailureResponse, except when it mapped to ERROR_MYARTIST_REGISTERED.
     */
    public FailureResponse getApiError() {
        return apiError;
    }

    /**
     * A flat record whose fields line up with the myartist columns, built either from server data
     * or from a cursor row. Both insertArtist and toMediaParcelable read from it.
     */
    private class ArtistEntry {
        String artistId;
        String name;
        String nameKana;
        String nameEn;
        String label;
        String labelCode;
        String copyright;
        String labelArtistNo;
        String exceptionalArtistFlag;
        String profile;
        String linkDetail;
        String linkTracks;
        String linkAlbums;
        String linkPhoto;
        String nameSearch;

        /**
         * A null artist leaves every field null. Names are read from keys "ja", "kana" and "en",
         * and links from "detail", "musics", "albums" and "photo". Label and label code are not
         * set here.
         */
        ArtistEntry(Artist2 artist) {
            if (artist != null) {
                artistId = artist.id;
                if (artist.name != null && artist.name.size() > 0) {
                    name = artist.name.get("ja");
                    nameKana = artist.name.get("kana");
                    nameEn = artist.name.get("en");
                }
                copyright = artist.copyright;
                labelArtistNo = artist.labelArtistNo;
                exceptionalArtistFlag = artist.exceptionalArtistFlag;
                profile = artist.profile;

                if (artist.link != null && artist.link.size() > 0) {
                    linkDetail = artist.link.get("detail");
                    linkTracks = artist.link.get("musics");
                    linkAlbums = artist.link.get("albums");
                    linkPhoto = artist.link.get("photo");
                }

                // Derived from the Japanese name with the same normalization getArtistByName uses,
                // so stored keys and lookup keys are comparable.
                nameSearch = MediaUtils.normalizeKey(name, false);
            }
        }

        /**
         * Reads each field by its column name, so any column added to insertArtist needs a
         * matching line here.
         */
        ArtistEntry(Cursor cursor) {
            artistId = getColumnString(cursor, "artist_id");
            name = getColumnString(cursor, "name");
            nameKana = getColumnString(cursor, "name_kana");
            nameEn = getColumnString(cursor, "name_en");
            label = getColumnString(cursor, "label");
            labelCode = getColumnString(cursor, "label_code");
            copyright = getColumnString(cursor, "copyright");
            labelArtistNo = getColumnString(cursor, "label_artist_no");
            exceptionalArtistFlag = getColumnString(cursor, "exceptional_artist_flag");
            profile = getColumnString(cursor, "profile");
            linkDetail = getColumnString(cursor, "link_detail");
            linkTracks = getColumnString(cursor, "link_tracks");
            linkAlbums = getColumnString(cursor, "link_albums");
            linkPhoto = getColumnString(cursor, "link_photo");
            nameSearch = getColumnString(cursor, "name_search");
        }
    }
}
