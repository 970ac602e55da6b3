/*
 * Holds the content URIs of the three news tables under the jp.alvono.android.store.news
 * authority, on the same paths StoreNewsProvider registers. News, Albums and Musics reuse the same
 * Uri objects, so each pair of names addresses one table.
 */
package jp.alvono.android.store.provider.news;

import android.net.Uri;
import android.provider.BaseColumns;

public class NewsContract {
	public static final class ArtistsNewsTable implements BaseColumns{
		public static final Uri uri = Uri.parse("content://jp.alvono.android.store.news/artistsnews");
		/**
		 * CONTENT_URI is the same object as uri; either name reaches the provider.
		 */
		public static final Uri CONTENT_URI = uri;
	}
	
	public static final class ArtistsAlbumsTable implements BaseColumns{
		public static final Uri uri = Uri.parse("content://jp.alvono.android.store.news/artistsalbums");
		public static final Uri CONTENT_URI = uri;
	}
	
	public static final class ArtistsMusicsTable implements BaseColumns{
		public static final Uri uri = Uri.parse("content://jp.alvono.android.store.news/artistsmusics");
		public static final Uri CONTENT_URI = uri;
	}

	// The same tables under the names NewsLoader2 uses.
	public static final class News {
		public static final Uri CONTENT_URI = ArtistsNewsTable.uri;
	}

	public static final class Albums {
		public static final Uri CONTENT_URI = ArtistsAlbumsTable.uri;
	}

	public static final class Musics {
		public static final Uri CONTENT_URI = ArtistsMusicsTable.uri;
	}
}
