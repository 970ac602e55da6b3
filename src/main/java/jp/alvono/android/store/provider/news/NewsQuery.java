/*
 * Reads and deletes rows of the artist news, albums and musics tables through the ContentResolver,
 * using the URIs in NewsContract. Each table has a whole-table query and one that takes
 * projection, selection, arguments and sort order. StoreNewsProvider returns a null cursor when a
 * query hits an SQLite error or an unknown URI, so callers must check for null.
 */
package jp.alvono.android.store.provider.news;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class NewsQuery {
	public static Cursor queryNews(Context context){
		return context.getContentResolver().query(NewsContract.ArtistsNewsTable.uri, null, 
			null, null, null);
	}
	
	public static Cursor queryNewsWithArgs(Context context, String[] projection,
			String selection, String[] selectionArgs, String sortOrder){
		return context.getContentResolver().query(NewsContract.ArtistsNewsTable.uri, projection,
			selection, selectionArgs, sortOrder);			
	}
	
	public static Cursor queryAlbums(Context context){
		return context.getContentResolver().query(NewsContract.ArtistsAlbumsTable.uri, null,
			null, null, null);
	}
	
	public static Cursor queryAlbumsWithArgs(Context context, String[] projection,
			String selection, String[] selectionArgs, String sortOrder){
		return context.getContentResolver().query(NewsContract.ArtistsAlbumsTable.uri, projection,
			selection, selectionArgs, sortOrder);
	}
	
	public static Cursor queryMusics(Context context){
		return context.getContentResolver().query(NewsContract.ArtistsMusicsTable.uri, null,
			null, null, null);
	}
	
	public static Cursor queryMusicsWithArgs(Context context, String[] projection,
			String selection, String[] selectionArgs, String sortOrder){
		return context.getContentResolver().query(NewsContract.ArtistsMusicsTable.uri, projection, 
				selection, selectionArgs, sortOrder);
	}
	
	/**
	 * Each table is cleared through deleteMatching, which catches its own exceptions, so a failure
	 * on one table does not stop the others; the results are ignored.
	 */
	public static void clearAll(Context context){
		List<Uri> uris = new ArrayList<Uri>();
		uris.add(NewsContract.ArtistsNewsTable.uri);
		uris.add(NewsContract.ArtistsMusicsTable.uri);
		uris.add(NewsContract.ArtistsAlbumsTable.uri);

		for(Uri p : uris){
			deleteMatching(context, p, null, null);
		}
	}
	
	/**
	 * Returns true only when at least one row was deleted; zero rows or any exception gives false.
	 * A null clause removes every row of the table.
	 */
	public static boolean deleteMatching(Context context, Uri table, String clause, String[] slct){
		ContentResolver rslv = context.getContentResolver();
		try{
			if(rslv.delete(table, clause, slct) > 0)
				return true;
		} catch(Exception e){}
		return false;
	}
}
