/*
 * Persists CMS data in one SQLite database with one table per content kind, each reachable by a
 * collection URI and a numeric item URI. Three static tables drive every call. The UriMatcher
 * turns a URI into a code, tableNames maps the code to its table, and idColumns, filled only for
 * item codes, supplies the id column to filter on. For an item URI the id condition is placed in
 * front of the caller's selection, so single-row and collection calls share one path. The helper
 * is built in onCreate and the database is opened on first use. query and delete turn failures
 * into null or 0, while insert and update throw. update and delete notify observers of the URI
 * they were given; insert returns the new row's URI without notifying.
 */
package jp.alvono.android.store.provider.cms;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import jp.alvono.android.store.util.Logger;

/**
 * CMSから返ってくるデータを永続化します。
 */
public class CMSProvider extends ContentProvider {

    /**
     * Codes come in pairs, 0 to 25 in all: an even code for a table path, and the next odd code
     * for that path plus one numeric segment.
     */
    private static final UriMatcher uriMatcher;
    /**
     * Both codes of a pair name the same table, so item calls reach the same table as collection
     * calls.
     */
    private static final Map<Integer, String> tableNames;
    /**
     * Filled only for odd item codes. A null lookup is how appendIdSelection and query recognise a
     * collection URI.
     */
    private static final Map<Integer, String> idColumns;

    static {
	uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	uriMatcher.addURI(CmsContract.AUTHORITY, CmsContract.StorePushContract.PATH, 0);
	// # matches one numeric segment: storepush/12 gives code 1, while storepush/abc matches
	// nothing and gives -1.
	uriMatcher.addURI(CmsContract.AUTHORITY, CmsContract.StorePushContract.PATH + "/#", 1);

	uriMatcher.addURI(CmsContract.AUTHORITY, CmsContract.RankingContract.PATH, 2);
	uriMatcher.addURI(CmsContract.AUTHORITY, CmsContract.RankingContract.PATH + "/#", 3);

	// This pair uses a literal path and a literal table name rather than a contract class.
	uriMatcher.addURI(CmsContract.AUTHORITY, "trial", 4);
	uriMatcher.addURI(CmsContract.AUTHORITY, "trial/#", 5);

	uriMatcher.addURI(CmsContract.AUTHORITY, CmsContract.StoreTopContract.PATH, 6);
	uriMatcher.addURI(CmsContract.AUTHORITY, CmsContract.StoreTopContract.PATH + "/#", 7);

	uriMatcher.addURI(CmsContract.AUTHORITY, CmsContract.BannerContract.PATH, 8);
	uriMatcher.addURI(CmsContract.AUTHORITY, CmsContract.BannerContract.PATH + "/#", 9);

	uriMatcher.addURI(CmsContract.AUTHORITY, CmsContract.PromotionBannerContract.PATH, 10);
	uriMatcher.addURI(CmsContract.AUTHORITY, CmsContract.PromotionBannerContract.PATH + "/#", 11);

	uriMatcher.addURI(CmsContract.AUTHORITY, CmsContract.PromotionTextContract.PATH, 12);
	uriMatcher.addURI(CmsContract.AUTHORITY, CmsContract.PromotionTextContract.PATH + "/#", 13);

	uriMatcher.addURI(CmsContract.AUTHORITY, CmsContract.SpecialContract.PATH, 14);
	uriMatcher.addURI(CmsContract.AUTHORITY, CmsContract.SpecialContract.PATH + "/#", 15);

	uriMatcher.addURI(CmsContract.AUTHORITY, CmsContract.SearchTrendsContract.PATH, 16);
	uriMatcher.addURI(CmsContract.AUTHORITY, CmsContract.SearchTrendsContract.PATH + "/#", 17);

	uriMatcher.addURI(CmsContract.AUTHORITY, CmsContract.PushContract.PATH, 18);
	uriMatcher.addURI(CmsContract.AUTHORITY, CmsContract.PushContract.PATH + "/#", 19);

	uriMatcher.addURI(CmsContract.AUTHORITY, CmsContract.GenrePushTabContract.PATH, 20);
	uriMatcher.addURI(CmsContract.AUTHORITY, CmsContract.GenrePushTabContract.PATH + "/#", 21);

	uriMatcher.addURI(CmsContract.AUTHORITY, CmsContract.GenrePushContract.PATH, 22);
	uriMatcher.addURI(CmsContract.AUTHORITY, CmsContract.GenrePushContract.PATH + "/#", 23);

	uriMatcher.addURI(CmsContract.AUTHORITY, CmsContract.RecommendContract.PATH, 24);
	uriMatcher.addURI(CmsContract.AUTHORITY, CmsContract.RecommendContract.PATH + "/#", 25);

	// The keys must be the same codes registered above. CRUD methods pass the matched code
	// straight to get, and a missing key yields a null table name.
	tableNames = new HashMap<Integer, String>();

	tableNames.put(0, CmsContract.StorePushContract.TABLE_NAME);
	tableNames.put(1, CmsContract.StorePushContract.TABLE_NAME);

	tableNames.put(2, CmsContract.RankingContract.TABLE_NAME);
	tableNames.put(3, CmsContract.RankingContract.TABLE_NAME);

	tableNames.put(4, "trial");
	tableNames.put(5, "trial");

	tableNames.put(6, CmsContract.StoreTopContract.TABLE_NAME);
	tableNames.put(7, CmsContract.StoreTopContract.TABLE_NAME);

	tableNames.put(8, CmsContract.BannerContract.TABLE_NAME);
	tableNames.put(9, CmsContract.BannerContract.TABLE_NAME);

	tableNames.put(10, CmsContract.PromotionBannerContract.TABLE_NAME);
	tableNames.put(11, CmsContract.PromotionBannerContract.TABLE_NAME);

	tableNames.put(12, CmsContract.PromotionTextContract.TABLE_NAME);
	tableNames.put(13, CmsContract.PromotionTextContract.TABLE_NAME);

	tableNames.put(14, CmsContract.SpecialContract.TABLE_NAME);
	tableNames.put(15, CmsContract.SpecialContract.TABLE_NAME);

	tableNames.put(16, CmsContract.SearchTrendsContract.TABLE_NAME);
	tableNames.put(17, CmsContract.SearchTrendsContract.TABLE_NAME);

	tableNames.put(18, CmsContract.PushContract.TABLE_NAME);
	tableNames.put(19, CmsContract.PushContract.TABLE_NAME);

	tableNames.put(20, CmsContract.GenrePushTabContract.TABLE_NAME);
	tableNames.put(21, CmsContract.GenrePushTabContract.TABLE_NAME);

	tableNames.put(22, CmsContract.GenrePushContract.TABLE_NAME);
	tableNames.put(23, CmsContract.GenrePushContract.TABLE_NAME);

	tableNames.put(24, CmsContract.RecommendContract.TABLE_NAME);
	tableNames.put(25, CmsContract.RecommendContract.TABLE_NAME);


	// Keys are the odd item codes only. A new item path needs an entry here, or its id segment is
	// not turned into a filter.
	idColumns = new HashMap<Integer, String>();
	idColumns.put(1, CmsContract.StorePushContract._ID);
	idColumns.put(3, CmsContract.RankingContract._ID);

	idColumns.put(7, CmsContract.StoreTopContract._ID);
	idColumns.put(9, CmsContract.BannerContract._ID);
	idColumns.put(11, CmsContract.PromotionBannerContract._ID);
	idColumns.put(13, CmsContract.PromotionTextContract._ID);
	idColumns.put(15, CmsContract.SpecialContract._ID);
	idColumns.put(17, CmsContract.SearchTrendsContract._ID);
	idColumns.put(19, CmsContract.PushContract._ID);
	idColumns.put(21, CmsContract.GenrePushTabContract._ID);
	idColumns.put(23, CmsContract.GenrePushContract._ID);
	idColumns.put(25, CmsContract.RecommendContract._ID);
    }

    /**
     * Created in onCreate. Each call asks it for a database, so the file is opened on first use
     * and then reused.
     */
    private CmsDbHelper dbHelper;

    /**
     * URIで _ID 指定されている場合に _ID比較をつけ加えたwhere文にする
     * @param uri
     * @param where
     * @return
     */
    private String appendIdSelection(final Uri uri, final String where) {
	// For an item URI the id test goes first and the caller's where is wrapped in parentheses, so
	// an OR inside it cannot escape the id filter. For example, banner/7 with where "a=1 OR b=2"
	// gives _id=7 AND (a=1 OR b=2), and an empty where gives just _id=7. Collection URIs return
	// where unchanged.
	String selection = where;

	final String idColumn = idColumns.get(uriMatcher.match(uri));

	if (idColumn != null) {
	    // Segment 1 is the numeric part because every registered path is one segment deep. The #
	    // pattern makes it digits, and it is concatenated without quotes or a bound argument.
	    final String id = uri.getPathSegments().get(1);
	    selection = idColumn + "=" + id
		    + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
	}

	return selection;
    }

    @Override
    public int delete(final Uri uri, final String where, final String[] whereArgs) {
	int count = 0;
	final int match = uriMatcher.match(uri);

	// -1 is UriMatcher.NO_MATCH. Unlike insert and update, delete reports an unknown URI as 0 rows
	// instead of throwing.
	if (match == -1) {
	    return count;
	}

	try {
	    final SQLiteDatabase db = dbHelper.getWritableDatabase();
	    // The table comes from the code and the id test from the URI. So storepush/12 with no
	    // where deletes only _id=12, while storepush with a null where deletes every row.
	    count = db.delete(tableNames.get(match), appendIdSelection(uri, where), whereArgs);
	} catch (final Exception e) {
	    // Any exception returns 0 and skips the notification below.
	    return count;
	}
	// Reached only when the delete ran, even if it removed nothing.
	getContext().getContentResolver().notifyChange(uri, null);

	return count;
    }

    @Override
    public String getType(final Uri uri) {
	String value;

	final int match = uriMatcher.match(uri);

	// Even codes get a dir type and odd codes an item type. Codes without a case here, such as 4
	// and 5, reach default and throw.
	switch (match) {
	case 0:
	    // StorePushに関連する処理
	    value = "vnd.android.cursor.dir/vnd.alvono.store.storepush";
	    break;
	case 1:
	    value = "vnd.android.cursor.item/vnd.alvono.store.storepush";
	    break;
	case 2:
	    // Rankingに関連する処理
	    value = "vnd.android.cursor.dir/vnd.alvono.store.ranking";
	    break;
	case 3:
	    value = "vnd.android.cursor.item/vnd.alvono.store.ranking";
	    break;

	case 6:
	    // StoreTopに関連する処理
	    value = "vnd.android.cursor.dir/vnd.alvono.store.storetop";
	    break;
	case 7:
	    value = "vnd.android.cursor.item/vnd.alvono.store.storetop";
	    break;

	case 8:
	    // Bannerに関連する処理
	    value = "vnd.android.cursor.dir/vnd.alvono.store.banner";
	    break;
	case 9:
	    value = "vnd.android.cursor.item/vnd.alvono.store.banner";
	    break;

	case 10:
	    // PromotionBannerに関連する処理
	    value = "vnd.android.cursor.dir/vnd.alvono.store.promotionbanner";
	    break;
	case 11:
	    value = "vnd.android.cursor.item/vnd.alvono.store.promotionbanner";
	    break;

	case 12:
	    // PromotionTextに関連する処理
	    value = "vnd.android.cursor.dir/vnd.alvono.store.promotiontext";
	    break;
	case 13:
	    value = "vnd.android.cursor.item/vnd.alvono.store.promotiontext";
	    break;

	case 14:
	    // Specialに関連する処理
	    value = "vnd.android.cursor.dir/vnd.alvono.store.special";
	    break;
	case 15:
	    value = "vnd.android.cursor.item/vnd.alvono.store.special";
	    break;

	case 16:
	    // SearchTrendsに関連する処理
	    value = "vnd.android.cursor.dir/vnd.alvono.store.searchtrends";
	    break;
	case 17:
	    value = "vnd.android.cursor.item/vnd.alvono.store.searchtrends";
	    break;

	case 18:
	    // Pushに関連する処理
	    value = "vnd.android.cursor.dir/vnd.alvono.store.push";
	    break;
	case 19:
	    value = "vnd.android.cursor.item/vnd.alvono.store.push";
	    break;

	case 20:
	    // GenrePushTabに関連する処理
	    value = "vnd.android.cursor.dir/vnd.alvono.store.genrepush";
	    break;
	case 21:
	    value = "vnd.android.cursor.item/vnd.alvono.store.genrepush";
	    break;

	case 22:
	    // GenrePushに関連する処理
	    value = "vnd.android.cursor.dir/vnd.alvono.store.genrepush";
	    break;
	case 23:
	    value = "vnd.android.cursor.item/vnd.alvono.store.genrepush";
	    break;

	case 24:
	    // Recommendに関連する処理
	    value = "vnd.android.cursor.dir/vnd.alvono.store.recommend";
	    break;
	case 25:
	    value = "vnd.android.cursor.item/vnd.alvono.store.recommend";
	    break;

	default:
	    throw new IllegalArgumentException("Unkonw URI " + uri);
	}

	return value;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {

	// Insert does not wrap errors: an unknown URI throws IllegalArgumentException and a failed
	// insert throws SQLException.
	Uri item = null;
	final int match = uriMatcher.match(uri);

	// Checked before the database is opened, so an unknown URI never touches storage.
	if (match == -1) {
	    // 未定義のURIは例外とする
	    throw new IllegalArgumentException("Unknown URI " + uri);
	}

	final SQLiteDatabase db = dbHelper.getWritableDatabase();
	// Item URIs also insert into their table; their numeric segment plays no part here.
	final long rowId = db.insert(tableNames.get(match), "NULL", values);
	// SQLiteDatabase.insert returns -1 on failure, and AUTOINCREMENT ids start at 1, so any value
	// above 0 is a real row. For example, row 42 inserted through the ranking collection URI gives
	// .../ranking/42.
	if (rowId > 0) {
	    item = ContentUris.withAppendedId(uri, rowId);
	} else {
	    throw new SQLException("Failed to insert row into" + uri);
	}

	return item;
    }

    @Override
    public boolean onCreate() {
	// Only builds the helper. The database file is opened, created or upgraded on the first
	// getReadableDatabase or getWritableDatabase call.
	dbHelper = new CmsDbHelper(getContext());
	return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs,
	    final String sortOrder) {
	// Stays null after any caught failure. The returned cursor is not registered for change
	// notifications.
	Cursor cursor = null;

	try {
	    final SQLiteDatabase db = dbHelper.getReadableDatabase();
	    final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

	    final int match = uriMatcher.match(uri);

	    // Thrown inside the try, so the catch below logs it and the method returns null.
	    if (match == -1) {
		throw new IllegalArgumentException("Unknown URI " + uri);
	    }

	    // The table is chosen from the matched code; for example, code 3 selects ranking.
	    builder.setTables(tableNames.get(match));//テーブル名指定

	    final String idColumn = idColumns.get(match);
	    if (idColumn != null) {
		// SQLiteQueryBuilder ANDs this with the selection; for example, ranking/3 limits the query
		// to _id=3.
		builder.appendWhere(idColumn + "=" + uri.getPathSegments().get(1));
	    }


	    String sortorder = sortOrder;
	    // Only the ranking collection gets a default order, and only when the order is null. An
	    // empty string, or the ranking/# URI, keeps what the caller passed.
	    if (match == 2 && sortOrder == null) {
		// Rankingを取得した場合、defaultで Ascendingにする。
	    	sortorder = CmsContract.RankingContract.DEFAULT_SORT_ORDER;
	    }

	    // The selection also goes through appendIdSelection, which prefixes the same id test for
	    // item URIs.
	    cursor = builder.query(db, projection, appendIdSelection(uri, selection), selectionArgs, null, null,
		    sortorder);

	} catch (final SQLiteException e) {
	    // SQLite and URI errors are logged and leave cursor null, so callers must check for null.
	    Logger.logWarningException(CMSProvider.class.getSimpleName(), e);
	} catch (final IllegalArgumentException e) {
	    Logger.logWarningException(CMSProvider.class.getSimpleName(), e);
	}

	return cursor;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String where, final String[] whereArgs) {

	int count = 0;
	final int match = uriMatcher.match(uri);

	// Unknown URIs throw here, unlike in delete.
	if (match == -1) {
	    throw new IllegalArgumentException("Unknown URI " + uri);
	}
	try {
	    final SQLiteDatabase db = dbHelper.getWritableDatabase();
	    // For an item URI only that row can change. A null where on a collection URI updates every
	    // row.
	    count = db.update(tableNames.get(match), values, appendIdSelection(uri, where), whereArgs);
	    // Notifies only after a successful update, including one that changed 0 rows.
	    getContext().getContentResolver().notifyChange(uri, null);
	} catch (final SQLException e) {
	    /* レコードを更新するのに失敗している場合 */
	    throw new SQLException("Failed to update row into" + uri);
	}

	return count;
    }

    /**
     * Builds and migrates the CMS schema, named and versioned by CmsContract.
     */
    private static class CmsDbHelper extends SQLiteOpenHelper {
	private final Context context;

	CmsDbHelper(final Context context) {
	    // On first open, a missing file triggers onCreate, and a file older than DATABASE_VERSION
	    // triggers onUpgrade.
	    super(context, CmsContract.DATABASE_NAME , null, CmsContract.DATABASE_VERSION);
	    this.context = context;
	}

	/**
	 * Runs when the database file is first created, and again from onUpgrade after its tables are
	 * dropped. Every table gets an _id INTEGER PRIMARY KEY AUTOINCREMENT column, so ids are not
	 * reused after deletes.
	 */
	@Override
	public void onCreate(final SQLiteDatabase db) {
	    // StorePush
	    final StringBuilder storePushCreate = new StringBuilder();
	    storePushCreate.append("CREATE TABLE ").append(CmsContract.StorePushContract.TABLE_NAME).append(" (");
	    storePushCreate.append(CmsContract.StorePushContract._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
	    storePushCreate.append(CmsContract.StorePushContract.Columns.PRIORITY).append(" INTEGER, ");
	    storePushCreate.append(CmsContract.StorePushContract.Columns.TRACK_ID).append(" TEXT, ");
	    storePushCreate.append(CmsContract.StorePushContract.Columns.ALBUM_ID).append(" INTEGER, ");
	    storePushCreate.append(CmsContract.StorePushContract.Columns.TYPE).append(" TEXT, ");
	    storePushCreate.append(CmsContract.StorePushContract.Columns.PHOTO_URL).append(" TEXT ");
	    storePushCreate.append(");");

	    // SQLiteOpenHelper runs onCreate inside a transaction, so an error in any CREATE TABLE
	    // rolls back the whole schema.
	    db.execSQL(storePushCreate.toString());

	    // Ranking

	    createRankingTable(db);

	    // GenrePushTab

	    final StringBuilder genrePushTabCreate = new StringBuilder();
	    // genre_push_tab has six fixed tab name columns, so more tabs would need a schema change
	    // and a version bump.
	    genrePushTabCreate.append("CREATE TABLE ").append(CmsContract.GenrePushTabContract.TABLE_NAME).append(" (");
	    genrePushTabCreate.append(CmsContract.GenrePushTabContract._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
	    genrePushTabCreate.append(CmsContract.GenrePushTabContract.Columns.GENRE).append(" TEXT, ");
	    genrePushTabCreate.append(CmsContract.GenrePushTabContract.Columns.DEFAULT).append(" TEXT, ");
	    genrePushTabCreate.append(CmsContract.GenrePushTabContract.Columns.TABS).append(" TEXT, ");
	    genrePushTabCreate.append(CmsContract.GenrePushTabContract.Columns.TAB_NAME_1).append(" TEXT, ");
	    genrePushTabCreate.append(CmsContract.GenrePushTabContract.Columns.TAB_NAME_2).append(" TEXT, ");
	    genrePushTabCreate.append(CmsContract.GenrePushTabContract.Columns.TAB_NAME_3).append(" TEXT, ");
	    genrePushTabCreate.append(CmsContract.GenrePushTabContract.Columns.TAB_NAME_4).append(" TEXT, ");
	    genrePushTabCreate.append(CmsContract.GenrePushTabContract.Columns.TAB_NAME_5).append(" TEXT, ");
	    genrePushTabCreate.append(CmsContract.GenrePushTabContract.Columns.TAB_NAME_6).append(" TEXT ");
	    genrePushTabCreate.append(");");

	    db.execSQL(genrePushTabCreate.toString());

	    // コンテンツデータ共通のカラムを持つテーブル
	    final String[] tables = {CmsContract.StoreTopContract.TABLE_NAME, CmsContract.PushContract.TABLE_NAME, CmsContract.GenrePushContract.TABLE_NAME};

	    // StoreTop, Push and GenrePush each get their own leading columns, picked by table name,
	    // then the same block of content columns. For example, push becomes _id, _default,
	    // priority, type and so on, while store_top goes straight from _id to priority.
	    for (final String table : tables) {
		final StringBuilder contentsDataCreate = new StringBuilder();

		contentsDataCreate.append("CREATE TABLE " + table +" (");

		if(table.equals(CmsContract.StoreTopContract.TABLE_NAME)){
		    contentsDataCreate.append(CmsContract.StoreTopContract._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		}else if(table.equals(CmsContract.PushContract.TABLE_NAME)){
		    contentsDataCreate.append(CmsContract.PushContract._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		    contentsDataCreate.append(CmsContract.PushContract.Columns.DEFAULT).append(" TEXT, ");
		}else if(table.equals(CmsContract.GenrePushContract.TABLE_NAME)){
		    contentsDataCreate.append(CmsContract.GenrePushContract._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		    contentsDataCreate.append(CmsContract.GenrePushContract.Columns.GENRE).append(" TEXT, ");
		    contentsDataCreate.append(CmsContract.GenrePushContract.Columns.TAB).append(" TEXT, ");
		    contentsDataCreate.append(CmsContract.GenrePushContract.Columns.TAB_NAME).append(" TEXT, ");
		}

		// Each leading block above ends with a comma, so this shared block can follow it.
		contentsDataCreate.append(CmsContract.ContentsDataContract.Columns.PRIORITY).append(" INTEGER, ");
		contentsDataCreate.append(CmsContract.ContentsDataContract.Columns.TYPE).append(" TEXT, ");
		contentsDataCreate.append(CmsContract.ContentsDataContract.Columns.TRACK_ID).append(" TEXT, ");
		contentsDataCreate.append(CmsContract.ContentsDataContract.Columns.ALBUM_ID).append(" INTEGER, ");
		contentsDataCreate.append(CmsContract.ContentsDataContract.Columns.MUSIC_ID).append(" INTEGER, ");
		contentsDataCreate.append(CmsContract.ContentsDataContract.Columns.ARTIST_ID).append(" INTEGER, ");
		contentsDataCreate.append(CmsContract.ContentsDataContract.Columns.PHOTO_URL).append(" TEXT, ");
		contentsDataCreate.append(CmsContract.ContentsDataContract.Columns.TRACKS_URL).append(" TEXT, ");
		contentsDataCreate.append(CmsContract.ContentsDataContract.Columns.DETAIL_URL).append(" TEXT, ");
		contentsDataCreate.append(CmsContract.ContentsDataContract.Columns.TITLE).append(" TEXT, ");
		contentsDataCreate.append(CmsContract.ContentsDataContract.Columns.ARTIST_NAME).append(" TEXT, ");
		contentsDataCreate.append(CmsContract.ContentsDataContract.Columns.PRICE).append(" INTEGER, ");
		contentsDataCreate.append(CmsContract.ContentsDataContract.Columns.TRACK_COUNT).append(" INTEGER, ");
		contentsDataCreate.append(CmsContract.ContentsDataContract.Columns.TIEUP).append(" TEXT, ");
		contentsDataCreate.append(CmsContract.ContentsDataContract.Columns.PLAY_TIME).append(" INTEGER, ");
		contentsDataCreate.append(CmsContract.ContentsDataContract.Columns.PR_TEXT).append(" TEXT, ");
		contentsDataCreate.append(CmsContract.ContentsDataContract.Columns.OPEN_DATE).append(" INTEGER, ");
		contentsDataCreate.append(CmsContract.ContentsDataContract.Columns.CLOSE_DATE).append(" INTEGER, ");
		// The four flag columns default to 0 when an insert leaves them out.
		contentsDataCreate.append(CmsContract.ContentsDataContract.Columns.NEW).append(" INTEGER DEFAULT 0, ");
		contentsDataCreate.append(CmsContract.ContentsDataContract.Columns.LIMITED).append(" INTEGER DEFAULT 0, ");
		contentsDataCreate.append(CmsContract.ContentsDataContract.Columns.KEEP).append(" INTEGER DEFAULT 0, ");
		// This is the last column and has no trailing comma, so a column added after it must move
		// the comma.
		contentsDataCreate.append(CmsContract.ContentsDataContract.Columns.PREVILEGE).append(" INTEGER DEFAULT 0 ");

		contentsDataCreate.append(");");
		db.execSQL(contentsDataCreate.toString());
	    }

	    // Banner dates are TEXT columns, whereas the shared content block stores open and close
	    // dates as INTEGER.
	    final StringBuilder bannerCreate = new StringBuilder();
	    bannerCreate.append("CREATE TABLE ").append(CmsContract.BannerContract.TABLE_NAME).append(" (");
	    bannerCreate.append(CmsContract.BannerContract._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
	    bannerCreate.append(CmsContract.BannerContract.Columns.IMG_URL).append(" TEXT, ");
	    bannerCreate.append(CmsContract.BannerContract.Columns.LINK_URL).append(" TEXT, ");
	    bannerCreate.append(CmsContract.BannerContract.Columns.OPEN_DATE).append(" TEXT, ");
	    bannerCreate.append(CmsContract.BannerContract.Columns.CLOSE_DATE).append(" TEXT ");
	    bannerCreate.append(");");

	    db.execSQL(bannerCreate.toString());

	    final StringBuilder promotionBannerCreate = new StringBuilder();
	    promotionBannerCreate.append("CREATE TABLE ").append(CmsContract.PromotionBannerContract.TABLE_NAME).append(" (");
	    promotionBannerCreate.append(CmsContract.PromotionBannerContract._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
	    promotionBannerCreate.append(CmsContract.PromotionBannerContract.Columns.IMG_URL).append(" TEXT, ");
	    promotionBannerCreate.append(CmsContract.PromotionBannerContract.Columns.LINK_URL).append(" TEXT, ");
	    promotionBannerCreate.append(CmsContract.PromotionBannerContract.Columns.OPEN_DATE).append(" TEXT, ");
	    promotionBannerCreate.append(CmsContract.PromotionBannerContract.Columns.CLOSE_DATE).append(" TEXT ");
	    promotionBannerCreate.append(");");

	    db.execSQL(promotionBannerCreate.toString());

	    final StringBuilder promotionTextCreate = new StringBuilder();
	    promotionTextCreate.append("CREATE TABLE ").append(CmsContract.PromotionTextContract.TABLE_NAME).append(" (");
	    promotionTextCreate.append(CmsContract.PromotionTextContract._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
	    promotionTextCreate.append(CmsContract.PromotionTextContract.Columns.DISPLAY_TEXT).append(" TEXT, ");
	    promotionTextCreate.append(CmsContract.PromotionTextContract.Columns.LINK_URL).append(" TEXT, ");
	    promotionTextCreate.append(CmsContract.PromotionTextContract.Columns.OPEN_DATE).append(" TEXT, ");
	    promotionTextCreate.append(CmsContract.PromotionTextContract.Columns.CLOSE_DATE).append(" TEXT, ");
	    promotionTextCreate.append(CmsContract.PromotionTextContract.Columns.TRANSITION_FLAG).append(" INTEGER ");
	    promotionTextCreate.append(");");

	    db.execSQL(promotionTextCreate.toString());

	    // special_promotion has the same columns as promotion_text, including the INTEGER
	    // transition_flag.
	    final StringBuilder specialPromotionCreate = new StringBuilder();
	    specialPromotionCreate.append("CREATE TABLE ").append(CmsContract.SpecialContract.TABLE_NAME).append(" (");
	    specialPromotionCreate.append(CmsContract.SpecialContract._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
	    specialPromotionCreate.append(CmsContract.SpecialContract.Columns.DISPLAY_TEXT).append(" TEXT, ");
	    specialPromotionCreate.append(CmsContract.SpecialContract.Columns.LINK_URL).append(" TEXT, ");
	    specialPromotionCreate.append(CmsContract.SpecialContract.Columns.OPEN_DATE).append(" TEXT, ");
	    specialPromotionCreate.append(CmsContract.SpecialContract.Columns.CLOSE_DATE).append(" TEXT, ");
	    specialPromotionCreate.append(CmsContract.SpecialContract.Columns.TRANSITION_FLAG).append(" INTEGER ");
	    specialPromotionCreate.append(");");

	    db.execSQL(specialPromotionCreate.toString());

	    // Search trends store rank as INTEGER and the _from and _to window as TEXT.
	    final StringBuilder searchTrendsCreate = new StringBuilder();
	    searchTrendsCreate.append("CREATE TABLE ").append(CmsContract.SearchTrendsContract.TABLE_NAME).append(" (");
	    searchTrendsCreate.append(CmsContract.SearchTrendsContract._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
	    searchTrendsCreate.append(CmsContract.SearchTrendsContract.Columns.RANK).append(" INTEGER, ");
	    searchTrendsCreate.append(CmsContract.SearchTrendsContract.Columns.KEYWORD).append(" TEXT, ");
	    searchTrendsCreate.append(CmsContract.SearchTrendsContract.Columns.FROM).append(" TEXT, ");
	    searchTrendsCreate.append(CmsContract.SearchTrendsContract.Columns.TO).append(" TEXT ");
	    searchTrendsCreate.append(");");

	    db.execSQL(searchTrendsCreate.toString());

	    // recommend stores track_id as INTEGER, while store_push stores it as TEXT.
	    final StringBuilder recommendCreate = new StringBuilder();
	    recommendCreate.append("CREATE TABLE ").append(CmsContract.RecommendContract.TABLE_NAME).append(" (");
	    recommendCreate.append(CmsContract.RecommendContract._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
	    recommendCreate.append(CmsContract.RecommendContract.Columns.ARTIST_ID).append(" INTEGER, ");
	    recommendCreate.append(CmsContract.RecommendContract.Columns.ARTIST_NAME).append(" TEXT, ");
	    recommendCreate.append(CmsContract.RecommendContract.Columns.LINK_PHOTO).append(" TEXT, ");
	    recommendCreate.append(CmsContract.RecommendContract.Columns.TRACK_ID).append(" INTEGER ");
	    recommendCreate.append(");");

	    db.execSQL(recommendCreate.toString());
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {

	    // The branches are exclusive, so at most one runs per upgrade. From 1 to 4 the first
	    // branch drops every table and calls onCreate. From 2 or 3 to 4 the last branch rebuilds
	    // only ranking and keeps the other tables' rows. Any other pair, such as 4 to a later
	    // version, changes nothing.
	    Logger.logInfo("DatabaseHelper", "Upgrading database from version " + oldVersion + " to " + newVersion);

	    if(newVersion >= 2 && oldVersion < 2){
		db.execSQL("DROP TABLE IF EXISTS " + CmsContract.StorePushContract.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + CmsContract.RankingContract.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS trial");

		db.execSQL("DROP TABLE IF EXISTS " + CmsContract.StoreTopContract.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + CmsContract.BannerContract.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + CmsContract.PromotionBannerContract.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + CmsContract.PromotionTextContract.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + CmsContract.SpecialContract.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + CmsContract.SearchTrendsContract.TABLE_NAME);

		db.execSQL("DROP TABLE IF EXISTS " + CmsContract.PushContract.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + CmsContract.GenrePushContract.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + CmsContract.GenrePushTabContract.TABLE_NAME);

		db.execSQL("DROP TABLE IF EXISTS " + CmsContract.RecommendContract.TABLE_NAME);
		onCreate(db);
	    }else if(newVersion == 3 && oldVersion == 2){
		db.execSQL("DROP TABLE IF EXISTS " + CmsContract.RankingContract.TABLE_NAME);
		createRankingTable(db);
	    }else if(newVersion == CmsContract.DATABASE_VERSION && oldVersion <= 3){
		db.execSQL("DROP TABLE IF EXISTS " + CmsContract.RankingContract.TABLE_NAME);
		createRankingTable(db);
	    }
	}


	/**
	 * onCreate and both ranking-only upgrade paths share this method, so a rebuilt ranking table
	 * matches a fresh one. The column named rank must stay, because DEFAULT_SORT_ORDER sorts on
	 * it.
	 */
	private void createRankingTable (final SQLiteDatabase db) {
		StringBuilder rankingCreate = new StringBuilder();
		rankingCreate.append("CREATE TABLE ").append(CmsContract.RankingContract.TABLE_NAME).append(" (");
		rankingCreate.append(CmsContract.RankingContract._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		rankingCreate.append(CmsContract.RankingContract.Columns.TYPE).append(" TEXT, ");
		rankingCreate.append(CmsContract.RankingContract.Columns.FROM).append(" TEXT, ");
		rankingCreate.append(CmsContract.RankingContract.Columns.TO).append(" TEXT, ");
		rankingCreate.append(CmsContract.RankingContract.Columns.TERM).append(" TEXT, ");
		rankingCreate.append(CmsContract.RankingContract.Columns.GENRE).append(" TEXT, ");
		rankingCreate.append(CmsContract.RankingContract.Columns.RANK).append(" INTEGER, ");
		rankingCreate.append(CmsContract.RankingContract.Columns.PREVIOUS_RANK).append(" INTEGER, ");
		rankingCreate.append(CmsContract.RankingContract.Columns.ARTIST_ID).append(" INTEGER, ");
		rankingCreate.append(CmsContract.RankingContract.Columns.ARTIST_NAME).append(" TEXT, ");
		rankingCreate.append(CmsContract.RankingContract.Columns.MUSIC_ID).append(" INTEGER, ");
		rankingCreate.append(CmsContract.RankingContract.Columns.MUSIC).append(" TEXT, ");
		rankingCreate.append(CmsContract.RankingContract.Columns.TYPICAL_TRACK_ID).append(" INTEGER, ");
		rankingCreate.append(CmsContract.RankingContract.Columns.TYPICAL_ALBUM_ID).append(" INTEGER, ");
		rankingCreate.append(CmsContract.RankingContract.Columns.TYPICAL_TYPE).append(" TEXT, ");
		rankingCreate.append(CmsContract.RankingContract.Columns.HOLDS).append(" TEXT, ");
		rankingCreate.append(CmsContract.RankingContract.Columns.TIEUP).append(" TEXT, ");
		rankingCreate.append(CmsContract.RankingContract.Columns.ALBUM_ID).append(" INTEGER, ");
		rankingCreate.append(CmsContract.RankingContract.Columns.ALBUM).append(" TEXT, ");
		rankingCreate.append(CmsContract.RankingContract.Columns.ALBUM_PRICE).append(" INTEGER, ");
		rankingCreate.append(CmsContract.RankingContract.Columns.LINK_PHOTO).append(" TEXT, ");
		// end_of_ranking, trial and present default to 0 when an insert leaves them out.
		rankingCreate.append(CmsContract.RankingContract.Columns.END_OF_RANKING).append(" INTEGER DEFAULT 0, ");
		rankingCreate.append(CmsContract.RankingContract.Columns.TRIAL).append(" INTEGER DEFAULT 0, ");
		rankingCreate.append(CmsContract.RankingContract.Columns.PRESENT).append(" INTEGER DEFAULT 0, ");
		rankingCreate.append(CmsContract.RankingContract.Columns.BIT).append(" TEXT, ");
		rankingCreate.append(CmsContract.RankingContract.Columns.RATE).append(" TEXT ");
		rankingCreate.append(");");

		db.execSQL(rankingCreate.toString());
	}

	@Override
	public void onOpen(final SQLiteDatabase db) {}
    }

}
