/*
 * Defines the provider's base content URI and, for its single right table, the column names,
 * paths, MIME types and route codes shared by the provider, the database helper and callers.
 * RightTable doubles as the table's schema: constructing it fills a TableBuilder with the column
 * definitions in order, and the database helper runs the resulting CREATE TABLE.
 */
package jp.alvono.android.store.ksd.database;

import android.net.Uri;
import android.provider.BaseColumns;

import jp.alvono.android.store.ksd.database.schema.TableBuilder;

/**
 * KSDのデータベースを定義するコントラクトクラスです.
 */
public interface KsdContract {

    /**
     * KSDのコンテンツURI.
     */
    Uri CONTRACT_URI = Uri.parse("content://jp.alvono.android.store.ksd/");

    /**
     * テーブルの利用権定義クラスです.
     */
    final class RightTable extends TableBuilder implements BaseColumns {

        /**
         * One string serves as table name, provider path and the last segment of rightUri, so
         * changing it changes all three.
         */
        public static final String RIGHT_PATH = "right";
        public static final String RIGHT_TABLE_NAME = RIGHT_PATH;
        public static final String RIGHT_CONTRACT_PATH = RIGHT_PATH;
        /**
         * Item path right/#; the # makes UriMatcher accept only numeric ids, e.g. right/42.
         */
        public static final String RIGHT_ITEM_CONTRACT_PATH = RIGHT_CONTRACT_PATH + "/#";
        /**
         * Row ids use the standard _id column from BaseColumns, which the provider matches for
         * item URIs.
         */
        public static final String RIGHT_ID = BaseColumns._ID;
        public static final String RIGHT_DISPLAY_TYPE = "display_type";

        // プロダクト（楽曲）共通情報
        public static final String RIGHT_PRODUCT_ID = "product_id";
        /**
         * Titles and names are stored in three variants each: Japanese, kana reading and English.
         */
        public static final String RIGHT_TITLE_LANG_JA = "product_title_lang_ja";
        public static final String RIGHT_TITLE_LANG_KANA = "product_title_lang_kana";
        public static final String RIGHT_TITLE_LANG_EN = "product_title_lang_en";
        public static final String RIGHT_DETAIL_PRODUCT_ID = "detail_product_id";
        public static final String RIGHT_NUM = "rights_num";
        public static final String RIGHT_STATUS = "rights_status";
        public static final String RIGHT_PRICE_INCLUDE = "price_tax_include";
        public static final String RIGHT_PRICE_PRODUCT_INCLUDE = "product_price_tax_include";
        /**
         * Constant names and stored column names differ in places: RIGHT_PLAY_TYPE is column type
         * and RIGHT_PRODUCT_TYPE is purchaseType, so queries should use the constants rather than
         * guess the column name.
         */
        public static final String RIGHT_PLAY_TYPE = "type";
        public static final String RIGHT_BIT = "bit";
        public static final String RIGHT_RATE = "rate";
        public static final String RIGHT_OCCURS_DATE = "rights_occurs_date";
        public static final String RIGHT_PRODUCT_TYPE = "purchaseType";

        public static final String RIGHT_SITE = "site";
        public static final String RIGHT_KSD_FLAG = "ksd_flag";
        public static final String RIGHT_DOWNLOAD_URL = "download_url";
        public static final String RIGHT_FORWARD_LOCK = "forward_lock";
        public static final String RIGHT_SHORT_SOUND = "short_sound";

        // トラック情報
        public static final String RIGHT_TRACK_ID = "track_id";
        public static final String RIGHT_TRACK_TITLE_LANG_JA = "track_title_lang_ja";
        public static final String RIGHT_TRACK_TITLE_LANG_KANA = "track_title_lang_kana";
        public static final String RIGHT_TRACK_TITLE_LANG_EN = "track_title_lang_en";
        public static final String RIGHT_TRACK_COPYRIGHT = "track_copyright";
        public static final String RIGHT_TRACK_LABEL = "track_label";

        // アーティスト情報
        public static final String RIGHT_ARTIST_ID = "artist_id";
        public static final String RIGHT_ARTIST_NAME_LANG_JA = "artist_name_lang_ja";
        public static final String RIGHT_ARTIST_NAME_LANG_KANA = "artist_name_lang_kana";
        public static final String RIGHT_ARTIST_NAME_LANG_EN = "artist_name_lang_en";
        public static final String RIGHT_ARTIST_LINK_PHOTO = "artist_link_photo";
        public static final String RIGHT_ARTIST_PROFILE = "artist_profile";
        public static final String RIGHT_ARTIST_COPYRIGHT = "artist_copyright";

        // アルバム情報
        public static final String RIGHT_ALBUM_ID = "album_id";
        public static final String RIGHT_ALBUM_TITLE_LANG_JA = "album_title_lang_ja";
        public static final String RIGHT_ALBUM_TITLE_LANG_KANA = "album_title_lang_kana";
        public static final String RIGHT_ALBUM_TITLE_LANG_EN = "album_title_lang_en";
        public static final String RIGHT_ALBUM_LINK_PHOTO = "album_link_photo";
        public static final String RIGHT_ALBUM_DISC_NO = "album_disc_no";
        public static final String RIGHT_ALBUM_TRACK_NO = "album_track_no";
        public static final String RIGHT_ALBUM_DISC_COUNT = "album_disc_count";
        public static final String RIGHT_ALBUM_ARTIST_NAME = "album_artist_name";
        public static final String RIGHT_ALBUM_PRICE_TYPE = "album_price_type";

        public static final Uri rightUri = Uri.withAppendedPath(CONTRACT_URI, RIGHT_PATH);
        /**
         * Returned by the provider's getType: the dir type for the table URI, the item type for a
         * URI ending in a numeric id.
         */
        public static final String RIGHT_TYPE_DIR = "vnd.android.cursor.dir/vnd.ksd.right";
        public static final String RIGHT_TYPE_ITEM = "vnd.android.cursor.item/vnd.ksd.right";
        /**
         * Package-private match codes shared with the provider's UriMatcher; they only need to
         * differ from each other and from UriMatcher.NO_MATCH.
         */
        static final int ROUTE_DIR = 1;
        static final int ROUTE_ITEM = 2;

        /**
         * テーブルをビルドします.
         */
        public RightTable() {
            // Column definitions are added in this order and appear in the same order in the
            // CREATE TABLE text.
            super(RIGHT_TABLE_NAME);
            // The extra text is appended after a space, giving _id INTEGER  PRIMARY KEY
            // AUTOINCREMENT NOT NULL, so SQLite assigns increasing ids starting from 1 and never
            // reuses them.
            addIntegerColumn(_ID, " PRIMARY KEY AUTOINCREMENT NOT NULL ");
            // One of the two INTEGER columns besides _id, the other being ksd_flag; the helper
            // also builds an index on this column.
            addIntegerColumn(RIGHT_DISPLAY_TYPE);
            addTextColumn(RIGHT_PRODUCT_ID);
            addTextColumn(RIGHT_TITLE_LANG_JA);
            addTextColumn(RIGHT_TITLE_LANG_KANA);
            addTextColumn(RIGHT_TITLE_LANG_EN);
            addTextColumn(RIGHT_DETAIL_PRODUCT_ID);
            // Columns such as rights_num and album_disc_no are declared TEXT, so numbers written
            // to them are stored as text and ORDER BY on them compares characters, placing 10
            // before 9.
            addTextColumn(RIGHT_NUM);
            addTextColumn(RIGHT_STATUS);
            addTextColumn(RIGHT_PRICE_INCLUDE);
            addTextColumn(RIGHT_PRICE_PRODUCT_INCLUDE);
            addTextColumn(RIGHT_PLAY_TYPE);
            addTextColumn(RIGHT_BIT);
            addTextColumn(RIGHT_RATE);
            addTextColumn(RIGHT_OCCURS_DATE);
            addTextColumn(RIGHT_PRODUCT_TYPE);
            addTextColumn(RIGHT_SITE);
            addIntegerColumn(RIGHT_KSD_FLAG);
            addTextColumn(RIGHT_DOWNLOAD_URL);
            addTextColumn(RIGHT_FORWARD_LOCK);
            addTextColumn(RIGHT_SHORT_SOUND);
            addTextColumn(RIGHT_TRACK_ID);
            addTextColumn(RIGHT_TRACK_TITLE_LANG_JA);
            addTextColumn(RIGHT_TRACK_TITLE_LANG_KANA);
            addTextColumn(RIGHT_TRACK_TITLE_LANG_EN);
            addTextColumn(RIGHT_TRACK_COPYRIGHT);
            addTextColumn(RIGHT_TRACK_LABEL);
            addTextColumn(RIGHT_ARTIST_ID);
            addTextColumn(RIGHT_ARTIST_NAME_LANG_JA);
            addTextColumn(RIGHT_ARTIST_NAME_LANG_KANA);
            addTextColumn(RIGHT_ARTIST_NAME_LANG_EN);
            addTextColumn(RIGHT_ARTIST_LINK_PHOTO);
            addTextColumn(RIGHT_ARTIST_PROFILE);
            addTextColumn(RIGHT_ARTIST_COPYRIGHT);
            addTextColumn(RIGHT_ALBUM_ID);
            addTextColumn(RIGHT_ALBUM_TITLE_LANG_JA);
            addTextColumn(RIGHT_ALBUM_TITLE_LANG_KANA);
            addTextColumn(RIGHT_ALBUM_TITLE_LANG_EN);
            addTextColumn(RIGHT_ALBUM_LINK_PHOTO);
            addTextColumn(RIGHT_ALBUM_DISC_NO);
            addTextColumn(RIGHT_ALBUM_TRACK_NO);
            addTextColumn(RIGHT_ALBUM_DISC_COUNT);
            addTextColumn(RIGHT_ALBUM_ARTIST_NAME);
            addTextColumn(RIGHT_ALBUM_PRICE_TYPE);
        }
    }

}
