/*
 * Wraps ContentResolver calls on the CMS content tables: ranking lookups, the dated push,
 * store-top and genre-push tables, the media tables, search trends, recommended artists, and bulk
 * clears. Several queries first delete rows whose open_date to close_date window excludes a server
 * date read from CmsCursorLoader, so the query that follows only sees current rows. cleanupExpired
 * picks that date by comparing the table URI, while cleanupExpiredMedia uses the pickup date for
 * every media table. The clear methods delete whole tables and swallow any exception, so callers
 * get no signal of failure.
 */
package jp.alvono.android.store.provider.cms;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import jp.alvono.android.store.media.CmsCursorLoader;

public final class CmsQuery {
	/**
	 * Returns every row and column of the store push table, in no set order.
	 */
	public static Cursor queryAll(Context context){
		return context.getContentResolver().query(CmsContract.StorePushContract.CONTENT_URI, null, null, null, null);
	}
	
	/**
	 * Fixes the order to rank ascending; queryRanking takes the same three filters with a
	 * caller-chosen order.
	 */
	public static Cursor queryRankingByTerm(Context context, String[] projection, String term, String genre, String type){
		String sortOrder = String.format("%s ASC", "rank");
		return queryWithArgs(context, projection, "term=? AND genre=? AND type=?", 
				new String[]{term, genre, type}, sortOrder);
	}
	
	public static Cursor queryRanking(Context context, String[] projection, String term, String genre, String type, String order){
		return queryWithArgs(context, projection, "term=? AND genre=? AND type=?",
				new String[] {term, genre, type}, order);
	}
	
	/**
	 * All ranking queries go through here so they share the ranking table URI; the selection uses
	 * ? placeholders, so term, genre and type are bound as arguments rather than pasted into the
	 * SQL.
	 */
	private static Cursor queryWithArgs(Context context, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return context.getContentResolver().query(CmsContract.RankingContract.CONTENT_URI, projection, selection,
				selectionArgs, sortOrder);
	}
	
	/**
	 * Returns only _ID, enough to count or test for matching rows; end_of_ranking is bound as its
	 * decimal string, so 50 becomes "50".
	 */
	public static Cursor queryByEndOfRanking(Context context, int end_of_ranking, String term, String genre, String type){
		String sortOrder = String.format("%s ASC", "rank");
		return queryWithArgs(context, new String[] {BaseColumns._ID}, "end_of_ranking=? AND term=? AND genre=? AND type=?",
				new String[] {String.valueOf(end_of_ranking), term, genre, type}, sortOrder);
	}
	
	//Deletes the rows whose period from beginning to end does not contain the given date
	private static void deleteOutsideDates(Context context, Uri table, String beginning, String end, String currentDate){
		// Both comparisons are strict, so a row whose open_date or close_date equals the given
		// date is kept; the same date fills both placeholders.
		String validString = " ? < " + beginning + " OR " + end + " < ? ";
		String[] args = new String[] {currentDate, currentDate};
		context.getContentResolver().delete(table, validString, args);
	}
	
	
	private static void cleanupExpired(Context context, Uri table){
		String dbDate = null;
		// URIs are compared as strings; a table that matches none of the three branches leaves
		// dbDate null, and nothing is deleted.
		if(CmsContract.PushContract.CONTENT_URI.toString().equals(table.toString()))
			dbDate = CmsCursorLoader.getServerTimePush(context);
		else if (CmsContract.StoreTopContract.CONTENT_URI.toString().equals(table.toString()))
			dbDate = CmsCursorLoader.getServerTimePickup(context);
		else if (CmsContract.GenrePushContract.CONTENT_URI.toString().equals(table.toString()))
			dbDate = CmsCursorLoader.getServerTimeGenrePush(context);
		
		// A null or empty server time skips the cleanup instead of comparing against a blank date.
		if(!TextUtils.isEmpty(dbDate))
			deleteOutsideDates(context, table, "open_date", "close_date", dbDate);
	}
	
	public static Cursor queryAfterCleanup(Context context, String[] projection, String slc, String[] slct, String sortOrder){
		// Cleanup runs before the query so rows outside their window never reach the returned
		// cursor.
		cleanupExpired(context, CmsContract.PushContract.CONTENT_URI);
		return context.getContentResolver().query(CmsContract.PushContract.CONTENT_URI, projection, slc, slct, sortOrder);
	}
	
	public static Cursor queryStoreTopAfterCleanup(Context context, String[] projection, String slc, String[] slct, String sortOrder){
		cleanupExpired(context, CmsContract.StoreTopContract.CONTENT_URI);
		return context.getContentResolver().query(CmsContract.StoreTopContract.CONTENT_URI, projection, slc, slct, sortOrder);
	}
	
	/**
	 * Reads the genre push tab table without any date cleanup, unlike queryByGenreAndTab.
	 */
	public static Cursor queryByGenre(Context context, String genre, String[] projection){
		return context.getContentResolver().query(CmsContract.GenrePushTabContract.CONTENT_URI, projection,
				"genre=?", new String[] {genre}, null);
	}
	
	public static Cursor queryByGenreAndTab(Context context, String genre, String tab, String sortOrder){
		cleanupExpired(context, CmsContract.GenrePushContract.CONTENT_URI);
		String where = "genre=?";
		String[] whereArgs = new String[] {genre};
		// With tab null the filter is only genre=?; with genre "pop" and tab "new" it becomes
		// genre=? AND tab=? bound to {"pop", "new"}.
		if(tab != null){
			where += " AND tab=?";
			whereArgs = new String[] {genre, tab};
		}
		return context.getContentResolver().query(CmsContract.GenrePushContract.CONTENT_URI, null, where, whereArgs, sortOrder);
	}
	
	public static Cursor querySearchTrends(Context context){
		return context.getContentResolver().query(CmsContract.SearchTrendsContract.CONTENT_URI, null, null, null, null);
	}
	
	private static void cleanupExpiredMedia(Context context, Uri table){
		// Every media table is pruned against the pickup server time, whichever table is passed.
		String todayDate = CmsCursorLoader.getServerTimePickup(context);
		if(!TextUtils.isEmpty(todayDate))
			deleteOutsideDates(context, table, "open_date", "close_date", todayDate);
	}
	
	public static Cursor queryBanners(Context context, String sortOrder){
		cleanupExpiredMedia(context, CmsContract.BannerContract.CONTENT_URI);
		return context.getContentResolver().query(CmsContract.BannerContract.CONTENT_URI, null, null, null, sortOrder);
	}
	
	public static Cursor queryPromotionBanners(Context context, String order){
		cleanupExpiredMedia(context, CmsContract.PromotionBannerContract.CONTENT_URI);
		return context.getContentResolver().query(CmsContract.PromotionBannerContract.CONTENT_URI, null, null, null, order);
	}
	
	public static Cursor queryPromotionTexts(Context context, String order){
		cleanupExpiredMedia(context, CmsContract.PromotionTextContract.CONTENT_URI);
		return context.getContentResolver().query(CmsContract.PromotionTextContract.CONTENT_URI, null, null, null, order);
	}
	
	public static Cursor querySpecials(Context context, String order){
		cleanupExpiredMedia(context, CmsContract.SpecialContract.CONTENT_URI);
		return context.getContentResolver().query(CmsContract.SpecialContract.CONTENT_URI, null, null, null, order);
	}
		
	/**
	 * Projects only the three artist columns of the recommend table, unfiltered and unsorted.
	 */
	public static Cursor queryArtists(Context context){
		return context.getContentResolver().query(CmsContract.RecommendContract.CONTENT_URI, 
				new String[]{"artist_id", "link_photo", "artist_name"}, 
				null, null, null);
	}
	
	public static void clearAll(Context context){
		// An exception from any delete skips the deletes after it and is swallowed, so later
		// tables may keep their rows.
		try{
			ContentResolver rslv = context.getContentResolver();
			rslv.delete(CmsContract.StorePushContract.CONTENT_URI, null, null);
			rslv.delete(CmsContract.PromotionTextContract.CONTENT_URI, null, null);
			rslv.delete(CmsContract.SpecialContract.CONTENT_URI, null, null);
			rslv.delete(CmsContract.SearchTrendsContract.CONTENT_URI, null, null);
			rslv.delete(CmsContract.RecommendContract.CONTENT_URI, null, null);
			rslv.delete(CmsContract.RankingContract.CONTENT_URI, null, null);
			rslv.delete(CmsContract.GenrePushTabContract.CONTENT_URI, null, null);
			rslv.delete(CmsContract.StoreTopContract.CONTENT_URI, null, null);
			rslv.delete(CmsContract.PushContract.CONTENT_URI, null, null);
			rslv.delete(CmsContract.GenrePushContract.CONTENT_URI, null, null);
			rslv.delete(CmsContract.BannerContract.CONTENT_URI, null, null);
			rslv.delete(CmsContract.PromotionBannerContract.CONTENT_URI, null, null);
		} catch(Exception e){}
	}
	
	/**
	 * Clears only the store-top and media tables, leaving push, ranking, genre and search data in
	 * place.
	 */
	public static void clearSome(Context context){
		try{
			ContentResolver rslv = context.getContentResolver();
			rslv.delete(CmsContract.StoreTopContract.CONTENT_URI, null, null);
			rslv.delete(CmsContract.PromotionTextContract.CONTENT_URI, null, null);
			rslv.delete(CmsContract.SpecialContract.CONTENT_URI, null, null);
			rslv.delete(CmsContract.BannerContract.CONTENT_URI, null, null);
			rslv.delete(CmsContract.PromotionBannerContract.CONTENT_URI, null, null);
		} catch (Exception e){}
	}
	
	public static void clearFeed(Context context){
		try{
			context.getContentResolver().delete(CmsContract.PushContract.CONTENT_URI, null, null);
		} catch (Exception e){}
	}
	
	/**
	 * Clears both genre push tables together, so the tab list and its entries are emptied at once.
	 */
	public static void clearCharts(Context context){
		try{
			ContentResolver rslv = context.getContentResolver();
			rslv.delete(CmsContract.GenrePushTabContract.CONTENT_URI, null, null);
			rslv.delete(CmsContract.GenrePushContract.CONTENT_URI, null, null);
		} catch (Exception e){}
	}
}
