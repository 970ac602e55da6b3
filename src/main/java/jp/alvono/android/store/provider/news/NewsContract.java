package jp.alvono.android.store.provider.news;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Table URIs for StoreNewsProvider, matching its registered paths. Append a row id to address a
 * single row.
 */
public class NewsContract {
	public static final class ArtistsNewsTable implements BaseColumns{
		public static final Uri uri = Uri.parse("content://jp.alvono.android.store.news/artistsnews");
	}
	
	public static final class ArtistsAlbumsTable implements BaseColumns{
		public static final Uri uri = Uri.parse("content://jp.alvono.android.store.news/artistsalbums");
	}
	
	public static final class ArtistsMusicsTable implements BaseColumns{
		public static final Uri uri = Uri.parse("content://jp.alvono.android.store.news/artistsmusics");
	}
}
