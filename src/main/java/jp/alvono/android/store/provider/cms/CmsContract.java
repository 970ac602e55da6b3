/*
 * Defines the names that CMSProvider builds on: the authority, the database file and version, and
 * for each content kind a table name, a URI path, a public CONTENT_URI and its column names. Path
 * and table name often differ, as with path storepush and table store_push. Client code therefore
 * addresses data by CONTENT_URI, and the provider maps that to TABLE_NAME. Every contract exposes
 * _ID as _id through BaseColumns, either directly or via RecommendColumns. StoreTop, Push and
 * GenrePush have no full column list of their own; their tables are built from the shared
 * ContentsDataContract columns.
 */
package jp.alvono.android.store.provider.cms;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * CMSの基本情報
 */
public final class CmsContract {

	/**
	 * Every CONTENT_URI below and CMSProvider's matcher both use this value, so they all change
	 * together if it changes.
	 */
	static final String AUTHORITY = "jp.alvono.android.store.cms";
	static final String DATABASE_NAME = "cmsstore.db";
	/**
	 * Raising this runs CMSProvider's onUpgrade, whose last branch compares against this value;
	 * for example, going from 3 to 4 rebuilds only the ranking table.
	 */
	static final int DATABASE_VERSION = 4;

	public static final class StorePushContract implements BaseColumns {
		static final String TABLE_NAME = "store_push";

		static final String PATH = "storepush";
		/**
		 * Appending /12 to this URI addresses the store_push row whose _id is 12.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);

		/**
		* StorePush の カラム
		*/
		public static interface Columns {
			static final String PRIORITY = "priority";
			static final String TRACK_ID = "track_id";
			static final String ALBUM_ID = "album_id";
			static final String TYPE = "type";
			static final String PHOTO_URL = "photo_url";

		}
	}

	public static final class RankingContract implements BaseColumns {
		public static final String TABLE_NAME = "ranking";

		// URIのpath部分
		static final String PATH = "ranking";

		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);

		/**
		* ランキングのデフォルトの並び順
		*/
		public static final String DEFAULT_SORT_ORDER = "rank ASC ";

		// Rankingテーブルのカラムを定義
		public static interface Columns {
			static final String TYPE = "type";
			/**
			 * These names carry a leading underscore; a bare from is an SQL keyword and would need
			 * quoting in column definitions and selections.
			 */
			static final String FROM = "_from";
			static final String TO = "_to";
			static final String TERM = "term";
			static final String GENRE = "genre";
			/**
			 * DEFAULT_SORT_ORDER sorts on this name, so renaming the column breaks the provider's
			 * default ranking order.
			 */
			static final String RANK = "rank";
			static final String PREVIOUS_RANK = "previous_rank";
			static final String ARTIST_ID = "artist_id";
			static final String ARTIST_NAME = "artist_name";
			static final String MUSIC_ID = "music_id";
			/**
			 * MUSIC and ALBUM map to music_title and album_title, not to their constant names.
			 */
			static final String MUSIC = "music_title";
			static final String TYPICAL_TRACK_ID = "typical_track_id";
			static final String TYPICAL_ALBUM_ID = "typical_album_id";
			static final String TYPICAL_TYPE = "typical_type";
			static final String HOLDS = "holds";
			static final String TIEUP = "tieup";
			static final String ALBUM_ID = "album_id";
			static final String ALBUM = "album_title";
			static final String ALBUM_PRICE = "album_price";
			static final String LINK_PHOTO = "link_photo";
			static final String END_OF_RANKING = "end_of_ranking";
			static final String TRIAL = "trial";
			static final String PRESENT = "present";
			static final String BIT = "bit";
			static final String RATE = "rate";
		}
	}

	/**
	 * There is no Columns interface: store_top is built only from _id and the ContentsDataContract
	 * columns.
	 */
	public static final class StoreTopContract implements BaseColumns {
		static final String TABLE_NAME = "store_top";

		static final String PATH = "storetop";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);

	}

	/**
	 * Banner and PromotionBanner declare the same four column names for two separate tables.
	 */
	public static final class BannerContract implements BaseColumns {
		static final String TABLE_NAME = "banner";

		static final String PATH = "banner";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);

		/**
		 * Banner の カラム
		 */
		public static interface Columns {
			static final String IMG_URL = "img_url";
			static final String LINK_URL = "link_url";
			static final String OPEN_DATE = "open_date";
			static final String CLOSE_DATE = "close_date";

		}
	}

	public static final class PromotionBannerContract implements BaseColumns {
		static final String TABLE_NAME = "promotion_banner";

		static final String PATH = "promotionbanner";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);

		/**
		 * Promotion Banner の カラム
		 */
		public static interface Columns {
			static final String IMG_URL = "img_url";
			static final String LINK_URL = "link_url";
			static final String OPEN_DATE = "open_date";
			static final String CLOSE_DATE = "close_date";

		}
	}

	/**
	 * PromotionText and Special share the same column names, and transition_flag is the only
	 * INTEGER among them.
	 */
	public static final class PromotionTextContract implements BaseColumns {
		static final String TABLE_NAME = "promotion_text";

		static final String PATH = "promotiontext";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);

		/**
		 * Promotion Text の カラム
		 */
		public static interface Columns {
			static final String DISPLAY_TEXT = "display_text";
			static final String LINK_URL = "link_url";
			static final String OPEN_DATE = "open_date";
			static final String CLOSE_DATE = "close_date";
			static final String TRANSITION_FLAG = "transition_flag";

		}
	}

	public static final class SpecialContract implements BaseColumns {
		static final String TABLE_NAME = "special_promotion";

		static final String PATH = "special";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);

		/**
		 * Special Promotion の カラム
		 */
		public static interface Columns {
			static final String DISPLAY_TEXT = "display_text";
			static final String LINK_URL = "link_url";
			static final String OPEN_DATE = "open_date";
			static final String CLOSE_DATE = "close_date";
			static final String TRANSITION_FLAG = "transition_flag";

		}
	}

	public static final class SearchTrendsContract implements BaseColumns {
		static final String TABLE_NAME = "search_trends";

		static final String PATH = "searchtrends";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);

		/**
		 * Search Trends の カラム
		 */
		public static interface Columns {
			static final String RANK = "rank";
			static final String KEYWORD = "keyword";
			/**
			 * These use the same underscore names as the ranking window columns.
			 */
			static final String FROM = "_from";
			static final String TO = "_to";

		}
	}

	public static final class PushContract implements BaseColumns {
		static final String TABLE_NAME = "push";

		static final String PATH = "push";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);

		/**
		 * Push の カラム
		 */
		public static interface Columns {
			/**
			 * Stored as _default, because a bare default is an SQL keyword.
			 */
			static final String DEFAULT = "_default";

		}
	}

	public static final class GenrePushTabContract implements BaseColumns {
		static final String TABLE_NAME = "genre_push_tab";

		static final String PATH = "genrepushtab";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);

		/**
		 * Genre Push Tab の カラム
		 */
		public static interface Columns {
			static final String GENRE = "genre";
			static final String DEFAULT = "_default";
			static final String TABS = "tabs";
			static final String TAB_NAME_1 = "tab_name_1";
			static final String TAB_NAME_2 = "tab_name_2";
			static final String TAB_NAME_3 = "tab_name_3";
			static final String TAB_NAME_4 = "tab_name_4";
			static final String TAB_NAME_5 = "tab_name_5";
			static final String TAB_NAME_6 = "tab_name_6";

		}
	}

	/**
	 * These columns come first in the genre_push table, followed by the shared content columns.
	 */
	public static final class GenrePushContract implements BaseColumns {
		static final String TABLE_NAME = "genre_push";

		static final String PATH = "genrepush";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);

		/**
		 * Genre Push の カラム
		 */
		public static interface Columns {
			static final String GENRE = "genre";
			static final String TAB = "tab";
			static final String TAB_NAME = "tab_name";

		}
	}


	/**
	 * Gets _ID through RecommendColumns, which adds nothing to BaseColumns, so _ID is _id as in
	 * the other contracts.
	 */
	public static final class RecommendContract implements RecommendColumns {
		static final String TABLE_NAME = "recommend";

		static final String PATH = "recommend";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);

		/**
		 * Recommend の カラム
		 */
		public static interface Columns {
			static final String ARTIST_ID = "artist_id";
			static final String ARTIST_NAME = "artist_name";
			static final String LINK_PHOTO = "link_photo";
			static final String TRACK_ID = "track_id";

		}
	}

	public interface RecommendColumns extends BaseColumns {}


	/**
	 * No table or path is named for it. Its Columns supply the shared block that CMSProvider
	 * appends to store_top, push and genre_push in one loop.
	 */
	public static interface ContentsDataContract extends BaseColumns {

		/**
		 * コンテンツデータ共通の カラム
		 */
		static interface Columns {
			static final String PRIORITY = "priority";
			static final String TYPE = "type";
			static final String TRACK_ID = "track_id";
			static final String ALBUM_ID = "album_id";
			static final String MUSIC_ID = "music_id";
			static final String ARTIST_ID = "artist_id";
			static final String PHOTO_URL = "photo_url";
			static final String TRACKS_URL = "tracks_url";
			static final String DETAIL_URL = "detail_url";
			static final String TITLE = "title";
			static final String ARTIST_NAME = "artist_name";
			static final String PRICE = "price";
			static final String TRACK_COUNT = "track_count";
			static final String TIEUP = "tieup";
			static final String PLAY_TIME = "play_time";
			static final String PR_TEXT = "pr_text";
			static final String OPEN_DATE = "open_date";
			static final String CLOSE_DATE = "close_date";

			/**
			 * The four flag columns below are created as INTEGER DEFAULT 0.
			 */
			static final String NEW = "new";
			static final String LIMITED = "limited";
			static final String KEEP = "keep";
			/**
			 * Column names are used exactly as spelled here, both in the schema and in selections.
			 */
			static final String PREVILEGE = "previlege";

		}



	}
}
