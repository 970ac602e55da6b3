package jp.alvono.android.lib.recometalibrary.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.Collator;

import jp.alvono.android.lib.recometalibrary.Build;

/**
 * Contract for the media library provider: table URIs, column names and MIME types, plus sort-key
 * builders and the preference flags for database state.
 */
public final class MediaLibrary {

    /**
     * Name of the compilation album.
     */
    public static final String COMPILATION_ALBUM = "コンピレーション";

    /**
     * Key for whether or not the database has been created.
     */
    static final String KEY_DATABASE_CREATED = "key_obbligato_database_created";

    /**
     * Key for the version of the database
     */
    static final String KEY_DATABASE_VERSION = "key_obbligato_database_version";

    /**
     * String used to indicate an unknown string.  It should never be ""
     */
    public static final String UNKNOWN_STRING = "Unknown";

    /**
     * Unknown artist string.
     */
    public static final String UNKNOWN_ARTIST = "";

    /**
     * Unknown album string.
     */
    public static final String UNKNOWN_ALBUM = "";

    /**
     * Collator for use in creating sort keys.
     */
    private static Collator mColl = null;

    /**
     * Returns the collation key of the given string as an ISO8859_1 string.
     *
     * @param str string to convert
     * @return collation key string
     */
    private static String getCollationKey(String str) {
        String s = "";
        byte[] collationKeyInBytes = getCollationKeyInBytes(str);
        try {
            // ISO8859_1 maps each byte to the char with the same value 0–255, so comparing these
            // strings orders them exactly as the unsigned key bytes compare. If decoding throws,
            // the empty string is returned.
            s = new String(collationKeyInBytes, 0, getKeyLen(collationKeyInBytes), "ISO8859_1");
        } catch (Exception e) {
            //Do Nothing.
        }
        return s;
    }

    /**
     * Get the length of the collation key, leaving out a trailing zero byte.
     *
     * @param collationKeyInBytes the collation key bytes
     */
    private static int getKeyLen(byte collationKeyInBytes[]) {
        // Requires a non-empty array. At most one trailing zero is dropped: {0x12, 0x34, 0x00}
        // gives 2, and {0x12, 0x34} also gives 2.
        return collationKeyInBytes[collationKeyInBytes.length - 1] == 0 ? collationKeyInBytes.length - 1 :
                collationKeyInBytes.length;
    }

    /**
     * Returns the collation key bytes of the given string.
     *
     * @param str string to convert
     * @return collation key bytes
     */
    private static byte[] getCollationKeyInBytes(String str) {
        // The collator is created once, for the default locale at the time of the first call, so
        // later locale changes do not alter keys. PRIMARY strength ignores case and accent
        // differences: "Cafe" and "café" compare equal.
        if (mColl == null) {
            mColl = Collator.getInstance();
            mColl.setStrength(mColl.PRIMARY);
        }
        return mColl.getCollationKey(str).toByteArray();
    }

    /**
     * Prefixes the given key with the sort type of the character.
     *
     * @param key  key of input character
     * @param name key to prefix
     * @return prefixed key
     */
    private static String getIndexKey(char key, String name) {
        // Prefix digits match the SortType constants: 1 for kana, 2 for lowercase letters, 3 for
        // digits and 4 for everything else. Groups therefore sort in that order ahead of the name
        // itself. Callers pass an already lowercased character, so Latin letters land in 2, and
        // caseless characters such as kanji land in 4.
        Character.UnicodeBlock block = Character.UnicodeBlock.of(key);
        String indexKey;
        // Only katakana U+30A2 to U+30F3 count as kana here. The rest of the katakana block,
        // including U+30A1, U+30F4 and the long vowel mark, falls through to the later tests.
        if (block == Character.UnicodeBlock.HIRAGANA ||
                (block == Character.UnicodeBlock.KATAKANA && inRange(key, 0x30a2, 0x30f3))) {
            indexKey = "1";// for hiragana and katakana
        } else if (Character.isLowerCase(key)) {
            indexKey = "2";// for lower character
        } else if (Character.isDigit(key)) {
            indexKey = "3";// for digits
        } else {
            indexKey = "4";// for other character
        }
        indexKey += name;

        return indexKey;
    }

    /**
     * Both bounds are inclusive. The char is compared by its code point value.
     */
    private static boolean inRange(char key, int start, int end) {
        return(start <= key && key <= end);
    }

    /**
     * Get section index key from title keys.
     *
     * @param key first letter (key) of title entry
     * @return section index key of title entry
     */
    private static String getSectionIndexKey(char key) {
        // Maps a first character to a title from MediaCounts.MEDIA_SECTION_INDEX_TITLES: a kana
        // row, an upper-case letter, "1" for digits, or "他" for the rest. Kana eligibility uses
        // the same test as getIndexKey, so a character's section and its sort group agree.
        Character.UnicodeBlock block = Character.UnicodeBlock.of(key);
        String sectionIndexKey;
        if (block == Character.UnicodeBlock.HIRAGANA ||
                (block == Character.UnicodeBlock.KATAKANA && inRange(key, 0x30a2, 0x30f3))) {
            // Each row's ranges cover plain, small and voiced forms together in code point order.
            // が therefore files under か, and ぱ under は.
            if (inRange(key, 0x3041, 0x304a) ||
                inRange(key, 0x30a1, 0x30aa) || key == '\u30f4') {
                sectionIndexKey = "あ";
            } else if (inRange(key, 0x304b, 0x3054) ||
                   inRange(key, 0x30ab, 0x30b4)) {
                sectionIndexKey = "か";
            } else if (inRange(key, 0x3055, 0x305e) ||
                   inRange(key, 0x30b5, 0x30be)) {
                sectionIndexKey = "さ";
            } else if (inRange(key, 0x305f, 0x3069) ||
                   inRange(key, 0x30bf, 0x30c9)) {
                sectionIndexKey = "た";
            } else if (inRange(key, 0x306a, 0x306e) ||
                   inRange(key, 0x30ca, 0x30ce)) {
                sectionIndexKey = "な";
            } else if (inRange(key, 0x306f, 0x307d) ||
                   inRange(key, 0x30cf, 0x30dd)) {
                sectionIndexKey = "は";
            } else if (inRange(key, 0x307e, 0x3082) ||
                   inRange(key, 0x30de, 0x30e2)) {
                sectionIndexKey = "ま";
            } else if (inRange(key, 0x3084, 0x3088) ||
                   inRange(key, 0x30e4, 0x30e8)) {
                sectionIndexKey = "や";
            } else if (inRange(key, 0x3089, 0x308d) ||
                   inRange(key, 0x30e9, 0x30ed)) {
                sectionIndexKey = "ら";
            } else {
                // Every kana not caught by a range above lands here, not only the わ row.
                sectionIndexKey = "わ";
            }
        } else if (Character.isUpperCase(key) || Character.isLowerCase(key)) {
            // Letters with case are upper-cased, so 'b' becomes "B". Cased letters outside A–Z,
            // such as Greek, give titles that are not in MEDIA_SECTION_INDEX_TITLES.
            sectionIndexKey = String.valueOf(Character.toUpperCase(key));
        } else if (Character.isDigit(key)) {
            // All digits share one section, titled "1".
            sectionIndexKey = "1";
        } else {
            // Caseless letters such as kanji, and remaining symbols, end here.
            sectionIndexKey = "他";
        }

        return sectionIndexKey;
    }

    /**
     * Generate sort key and section index key from given string.
     *
     * @param name target string.
     * @param isAlbum true when generating sort key for album name.
     * @return Pair of sort key and section index key
     *         (first is sort key and second is section index key)
     */
    private static Pair<String, String> keyAndSectionIndexFor(String name, boolean isAlbum) {
        // Stays null only when the width-converted name is null. keyFor and the other public
        // wrappers then throw NullPointerException when they read first or second.
        Pair<String, String> result = null;

        // Width conversion runs before the null check and before any classification, so the first
        // character and the sort key both come from the converted text.
        name = KatakanaConverter.hankakuKatakanaToZenkakuKatakana(name);
        name = KatakanaConverter.zenkakuAlphabetNumeralToHankaku(name);

        if (name != null) {
            // Names equal to UNKNOWN_STRING, UNKNOWN_ARTIST or UNKNOWN_ALBUM, or starting with
            // \001, skip key building and get the fixed pair ("5", "5?"). The comparison is made
            // on the untrimmed name, so " Unknown" with a leading space is keyed as an ordinary
            // name.
            if (!name.equals(UNKNOWN_STRING) && !name.equals(UNKNOWN_ARTIST)
                    && !name.equals(UNKNOWN_ALBUM) && !name.startsWith("\001")) {
                // Remove prefixes (such as "the ", etc...) as they should be ignored.
                // Keep this lowercase!
                String lowerCaseName = name.trim().toLowerCase();
                // Leading articles are stripped in this fixed order, each at most once. "the a
                // team" becomes "team", but "a the team" keeps "the team". Any leading spaces left
                // behind are removed by the trim after symbol removal.
                if (lowerCaseName.startsWith("the ")) {
                    lowerCaseName = lowerCaseName.substring(4);
                }
                if (lowerCaseName.startsWith("an ")) {
                    lowerCaseName = lowerCaseName.substring(3);
                }
                if (lowerCaseName.startsWith("a ")) {
                    lowerCaseName = lowerCaseName.substring(2);
                }

                // Trailing article forms are cut at the last comma, so "beatles, the" gives
                // "beatles". This runs after prefix stripping, so one name can lose both a prefix
                // and a suffix.
                if (lowerCaseName.endsWith(", the") || lowerCaseName.endsWith(",the") ||
                        lowerCaseName.endsWith(", an") || lowerCaseName.endsWith(",an") ||
                        lowerCaseName.endsWith(", a")  || lowerCaseName.endsWith(",a")) {
                    lowerCaseName = lowerCaseName.substring(0, lowerCaseName.lastIndexOf(','));
                }

                // Album names keep ? and !, while other names lose them. Both drop brackets,
                // parentheses, double quotes, apostrophes, periods and commas. Example: "(What's
                // Up?)" gives "whats up?" as an album and "whats up" as a title.
                lowerCaseName = (isAlbum)
                                ? (lowerCaseName.replaceAll("[\\[\\]\\(\\)\"'.,]", "")).trim()
                                : (lowerCaseName.replaceAll("[\\[\\]\\(\\)\"'.,?!]", "")).trim();

                // A name made only of removed symbols, such as "...", ends up empty and gets ("",
                // ""). That sorts before every non-empty key.
                if (lowerCaseName.length() > 0) {
                    // Surround each character with '.' before building the collation key.
                    char c = Character.toLowerCase(lowerCaseName.charAt(0));
                    // c is the first character left after stripping, taken before the dots are
                    // added. It drives both the section index and the 1–4 group prefix. Example:
                    // "beatles" becomes ".b.e.a.t.l.e.s." for the collation key, and c is 'b'.
                    StringBuilder sb = new StringBuilder();
                    sb.append(".");
                    for (int i = 0, len = lowerCaseName.length(); i < len; i++) {
                        sb.append(lowerCaseName.charAt(i));
                        sb.append(".");
                    }

                    // Names that differ only in case or accents, or only in the symbols removed
                    // above, get the same key.
                    String key = getCollationKey(sb.toString());
                    String secKey = getSectionIndexKey(c);
                    // With kana sort on, both key and section get the group digit. "beatles" gets
                    // section "2B", and a name starting with か gets "1か". The unknown pair starts
                    // with "5", so it comes after all four groups.
                    if (Build.getTarget().isKanaSortEnable()) {
                        key = getIndexKey(c, key);
                        secKey = getIndexKey(c, secKey);
                    }

                    result = Pair.create(key, secKey);
                } else {
                    // nothing left after removing the symbols
                    result= Pair.create("", "");
                }
            } else {
                // unknown names appear last in the sort order
                result= Pair.create("5", "5?");
            }
        }

        return result;
    }

    /**
     * Get iTunes style sort key for given string.
     * @param name input string
     * @return key string in iTunes style
     */
    public static String keyFor(String name) {
        // Each wrapper runs the full computation, so calling both keyFor and sectionIndexFor for
        // one name does the work twice.
        return keyAndSectionIndexFor(name, false).first;
    }

    /**
     * Get section index key for iTunes style sorting.
     * @param name input string
     * @return section index string in iTunes style
     */
    public static String sectionIndexFor(String name) {
        return keyAndSectionIndexFor(name, false).second;
    }

    /**
     * Get itunes style sort key for the album.
     * @param name input string
     * @return album sort key in iTunes style
     */
    public static String keyForAlbum(String name) {
        // Album variant: ? and ! stay part of the key.
        return keyAndSectionIndexFor(name, true).first;
    }

    /**
     * Get section index key for album sorting.
     * @param name input string
     * @return section index string in iTunes style
     */
    public static String sectionIndexForAlbum(String name) {
        return keyAndSectionIndexFor(name, true).second;
    }

    /**
     * Check whether the MediaLibrary has been created.
     *
     * @param context the context
     * @return true if the MediaLibrary has been created
     */
    public static boolean isMediaLibraryCreated(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // False until setDatabaseCreated has stored true.
        return prefs.getBoolean(KEY_DATABASE_CREATED, false);
    }

    /**
     * Record that the database has been created
     *
     * @param context the context
     * @param value   flag
     */
    /* package */
    static void setDatabaseCreated(Context context, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                context).edit();
        editor.putBoolean(KEY_DATABASE_CREATED, value);
        // commit writes synchronously, so isMediaLibraryCreated sees the new value as soon as this
        // returns. Its success result is not checked.
        editor.commit();
    }

    /**
     * Get the database version the Media Library stored.
     *
     * @param context the context
     * @return database version
     */
    public static int getDatabaseVersion(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when no version has been stored yet.
        return prefs.getInt(KEY_DATABASE_VERSION, 0);
    }

    /**
     * Set the database version the Media Library stores.
     *
     * @param context the context
     * @param value   datebase version
     */
    /* package */
    static void setDatabaseVersion(Context context, int value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                context).edit();
        editor.putInt(KEY_DATABASE_VERSION, value);
        // Written with commit, like the created flag, and its result is likewise unchecked.
        editor.commit();
    }

    /**
     * Interface for file type.
     * Optional, it doesn't need to implement.
     */
    public interface FileType {
        /**
         * Chakuuta Full
         */
        public static final int FLAG_FILETYPE_CHAKUUTAFULL = 4;

         /**
         * Chakuuta
         */
        public static final int FLAG_FILETYPE_CHAKUUTA = 2;

        /**
         * Normal files
         */
        public static final int FLAG_FILETYPE_NORMAL = 1;

        /**
         * Video files
         */
        public static final int FLAG_FILETYPE_VIDEO = 16;

        /**
         * The file-type flags 1, 2, 4, 8 and 16 are distinct powers of two.
         */
        public static final int FLAG_FILETYPE_CHAKUUTAFULL_CUT = 8;        //cut流用

    }

    /**
     * Interface for type of sort key.
     * Optional, it doesn't need to implement.
     */
    public interface SortType {

        /**
         * Sort type of Hilagana and Katakana.
         */
        public static final String SORT_TYPE_HIRAGANA_KATAKANA = "1";

        /**
         * Sort type of Lette.
         */
        public static final String SORT_TYPE_LETTE = "2";

        /**
         * Sort type of digit.
         */
        public static final String SORT_TYPE_DIGIT = "3";

        /**
         * Sort type of another.
         */
        public static final String SORT_TYPE_ANOTHER = "4";

    }

    /**
     * Common columns for both audio and video files.
     */
    public interface MediaColumns extends MediaStore.MediaColumns {
        /**
         * The album name of the file
         * <P>Type: TEXT</P>
         */
        public static final String ALBUM = "album";

        /**
         * The artist name of the file
         * <P>Type: TEXT</P>
         */
        public static final String ARTIST = "artist";

        /**
         * The album artist name of the file
         */
        public static final String ALBUM_ARTIST = "album_artist";

        /**
         * The key for looking up the album artist when sorting
         */
        public static final String ALBUM_ARTIST_KEY = "album_artist_key";

        /**
         * The key(section index) of reading for album artist.
         */
        public static final String ALBUM_ARTIST_SECTION_INDEX = "album_artist_section_index";

        /**
         * The key of reading for album artist.
         */
        public static final String ALBUM_ARTIST_YOMI = "album_artist_yomi";

        /**
         * The id of thumbnail image for artists that the
         * file that was download from AlvoNo.
         * <P>Type: INTEGER</P>
         */
        public static final String ARTIST_ID = "artist_id";

        /**
         * The id of thumbnail image for albums that the
         * file that was download from AlvoNo.
         * <P>Type: INTEGER</P>
         */
        public static final String ALBUM_ID = "album_id";

        /**
         * The key for looking up the title when sorting
         */
        public static final String TITLE_KEY = "title_key";

        /**
         * The key for looking up the artist when sorting
         */
        public static final String ARTIST_KEY = "artist_key";

        /**
         * The key for looking up the album when sorting.
         */
        public static final String ALBUM_KEY = "album_key";

        /**
         * The key of reading for title.
         * <P>Type: TEXT</P>
         */
        public static final String TITLE_YOMI = "title_yomi";

        /**
         * The key of reading for artist.
         * <P>Type: TEXT</P>
         */
        public static final String ARTIST_YOMI = "artist_yomi";

        /**
         * The key of reading for album.
         * <P>Type: TEXT</P>
         */
        public static final String ALBUM_YOMI = "album_yomi";

        /**
         * The key(section index) of reading for title.
         * <P>Type: TEXT</P>
         */
        public static final String TITLE_SECTION_INDEX = "title_section_index";

        /**
         * The key(section index) of reading for artist.
         * <P>Type: TEXT</P>
         */
        public static final String ARTIST_SECTION_INDEX = "artist_sectin_index";

        /**
         * The key(section index) of reading for album.
         * <P>Type: TEXT</P>
         */
        public static final String ALBUM_SECTION_INDEX = "album_section_index";

        /**
         * The duration of playback of the file
         * <P>Type: INTEGER (long milliseconds)</P>
         */
        public static final String DURATION = "duration";

        /**
         * The thumbnail of the file
         */
        public static final String THUMBNAIL = "thumbnail";

        /** File format version; value specifying file format type
        * <P>Type: String (20 bytes)</P>
        */
        public static final String FORMAT_VERSION = "format_version";

        /** Music ID; Holds content items unique key "musicID"
         * <P>Type: String (20 bytes)</P>
         */
        public static final String MUSIC_ID = "music_id";

        /** CPFlag; value that specifies whether the CP is available or is not available
         * <P>Type: String(1 byte)</P>
        */
        public static final String INVALID_FLAG = "invalid_flag";

        /** CP name; value that specifies a CP name
         * <P>Type: String(64 bytes)</P>
        */
        public static final String CP_NAME = "cp_name";

        /** CP item number; value that specifies a CP item number
         * <P>Type: String(9 bytes)</P>
        */
        public static final String CP_ITEM_NUMBER = "cp_item_number";

        /** Content's Hash-value
         * <P>Type: String (64 bytes)</P>
        */
        public static final String HASH = "hash";

        /** Alvono's Artist ID
         * <P>Type: String (20 bytes)</P>
        */
        public static final String ALVONO_ARTIST_ID = "alvono_artist_id";

        /** Alvono's Album ID
         * <P>Type: String (20 bytes)</P>
         */
        public static final String ALVONO_ALBUM_ID = "alvono_album_id";

        /** CP purchase information; value that specifies the CP purchase information
         * <P>Type: Integer (4 bytes)</P>
        */
        public static final String CP_PURCHASE_INFO = "cp_purchase_info";

        /** File type
         * <P>Type: String(10 bytes)</P>
        */
        public static final String FILE_TYPE = "file_type";

        /**
         * Label item number
         * <P>Type: String(9 bytes)</P>
        */
        public static final String LABEL_ITEM_NUMBER = "label_item_number";

        /**
         * Authoring timestamp
         * <P>Type: String(14 bytes)</P>
        */
        public static final String AUTHORING_TIMESTAMP = "authoring_timestamp";

        /** Album jacket thumbnail
         */
        public static final String ALBUM_ART = "album_art";

        /** Artist jacket thumbnail
         * <P>Type: BLOB (image)</P>
         */
        public static final String ARTIST_ART = "artist_art";

        /** Player application's bookmark; time count
         * <P>Type: long</P>
         */
        public static final String BOOKMARK = "bookmark";

        /**
         * Last playback time(run the date)
         */
        public static final String LAST_PLAYED_DATE = "last_play_time";

        /**
         * Number of times played
         */
        public static final String PLAY_COUNT = "play_count";

        /**
         * FavoriteContent Flag（1 Favorite / 0 Not Favorite）
         */
        public static final String FAVORITE = "favorite";

        /** Sampling rate
         * <P>Type: Integer</P>
         */
        public static final String SAMPLE_RATE = "sample_rate";

        /**
         * Music Genre
         */
        public static final String GENRE = "genre";

        /**
         * Purchase history key
         */
        public static final String L_MARK_NUMBER = "l_mark_number";

        /**
         * Composer
         * <P>Type: String(255 bytes)</P>
         */
        public static final String COMPOSER = "composer";

        /** Copyright etc
         * <P>Type: String(255bytes)</P>
         */
        public static final String COPYRIGHT = "copyright";

        /**
        * ISRC
        * <P>Type: String(12bytes)</P>
        */
        public static final String ISRC = "isrc";

        /**
         * Reserved field 1
         * <P>Type: String(20bytes)</P>
        */
        public static final String RESERVE1 = "reserve1";
        /**
        * Reserved field 2
        * <P>Type: String(20bytes)</P>
        */
        public static final String RESERVE2 = "reserve2";
        /**
         * Year
         * <P>Type: INTEGER</P>
         */
        public static final String YEAR = "year";
        /**
        * Cut Rate
        * <P>Type: INTEGER</P>
        */
        public static final String BITS_PER = "bits_per";
    }

    /**
     * Columns for audio and video playlists.
     */
    public static interface PlaylistsColumns extends BaseColumns {
        /**
         * The number of contents on the playlist
         * <P>Type: INTEGER</P>
         */
        public static final String NUMBER_OF_CONTENTS = "number_of_contents";

        /**
         * The playlist type flag
         * <P>Type: INTEGER</P>
         */
        public static final String TYPE = "type";

        /**
         * The display flag
         * <P>Type: INTEGER (0 not show / not 0 shown)</P>
         */
        public static final String IS_VISIBLE = "is_visible";

        /**
         * The title of the playlist
         * <P>Type: TEXT</P>
         */
        public static final String TITLE = "title";

        /**
         * The playlist creation date
         * <P>Type: INTEGER</P>
         */
        public static final String CREATE_DATE = "create_date";

        /** The Tune history been inserted to the playlist importing date
         * <P>Type: INTEGER</P>
        */
        public static final String IMPORT_DATE = "import_date";

        /**
         * Flag to identify for a playlist that has imported.
         * <P>Type: INTEGER (0 not imported / not 0 imported)</P>
         */
        public static final String IMPORT_KEY = "import_key";

    }

    /**
     * Convenience class that contains the outer classes.
     */
    public static final class Audio {
        public static final String AUTHORITY = MediaLibraryProvider.AUTHORITY + "/audio";

        /**
         * Container for audio files.
         */
        public static final class Track implements TrackColumns, FileType, SortType {
            private Track() {
            }

            /**
             * The content:// style URL for this table
             */
            public static final Uri CONTENT_URI =
                    Uri.parse("content://" + AUTHORITY + "/track");

            /**
             * Max rating level
             */
            public static final int MAX_RATING_NUMBER = 5;

            /**
             * The default sort order for this table
             */
            public static final String DEFAULT_SORT_ORDER =
                    TITLE_KEY + " ASC";

            /**
             * The MIME type for a content list.
             */
            public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.alvono.plus.audio.track";

            /**
             * The MIME type for a content.
             */
            public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.recochokuplus.audio.track";

            /**
             * Max number of disc.
             */
            public static final int INVALID_DISC_NO = 10000;

            /**
             * Max number of track.
             */
            public static final int INVALID_TRACK_NO = 10000;

            /**
             * Returns the path of the music file.
             * @param context e.g. an Activity or Service
             * @param id contents ID
             * @return The path to the file
             */
            public static String getTrackPath(Context context, long id) {
                String uri = null;
                // Only the first matching row is read. Null is returned when no row matches or the
                // query returns no cursor. The DATA column name is taken from MediaStore and
                // looked up in this provider's track table.
                Cursor c = context.getContentResolver().query(CONTENT_URI,
                        new String[] {
                    MediaStore.Audio.Media.DATA,
                    }, MediaStore.Audio.Media._ID + "=?",
                        new String[]{ String.valueOf(id) }, null);
                if (c != null) {
                    if (c.moveToNext()) {
                        uri = c.getString(0);
                    }
                    c.close();
                }

                return uri;
            }

            /**
             * Returns a list of track ID for the artist.
             * @param context e.g. an Activity or Service
             * @param artistKey the artist key.
             * @return Array of track ID for the artist
             */
            public static long[] getArtistTracksID(Context context, String artistKey) {
                // Tracks come ordered by year, album key, disc and track, all ascending because
                // SQL defaults to ASC. Callers get null rather than an empty array when nothing
                // matches or no cursor is returned.
                long[] trackIds = null;

                // query the views
                Cursor c = context.getContentResolver().query(CONTENT_URI,
                        new String[] { _ID, },
                        ARTIST_KEY + "=?",
                        new String[]{ artistKey },
                        YEAR + "," + ALBUM_KEY + "," + DISC_NO + " ASC, " + TRACK_NO + " ASC");

                // create track ID array.
                if (c != null) {
                    final int count = c.getCount();
                    trackIds = count > 0 ? new long[count] : null;
                    while (c.moveToNext()) {
                        // Positions run from 0 to count-1, matching the array size taken from
                        // getCount. With zero rows the array stays null, but moveToNext fails at
                        // once, so the array is never written.
                        trackIds[c.getPosition()] = c.getLong(0);
                    }

                    c.close();
                }
                return trackIds;
            }

            /**
             * Returns a list of track ID of a file type for the album.
             * @param context e.g. an Activity or Service
             * @param albumKey the album key.
             * @param artistKey the artist key.
             * @param fileType the file type.
             * @return Array of track ID of a file type for the album
             */
            public static long[] getArtistAlbumTracksID(Context context, String albumKey, String artistKey, String fileType) {
                long[] trackids = null;

                // A null or empty argument returns null without querying.
                if (TextUtils.isEmpty(fileType) || TextUtils.isEmpty(artistKey)
                        || TextUtils.isEmpty(albumKey)) {
                    return trackids;
                }

                ContentResolver resolver = context.getContentResolver();

                Cursor cursor = resolver.query(CONTENT_URI,
                        new String[] {
                                _ID, },
                        ALBUM_KEY + "=? AND " + ARTIST_KEY + "=? AND " + FILE_TYPE
                                + "=?",
                        new String[] {
                                albumKey, artistKey, fileType },
                        DISC_NO + " ASC, " + TRACK_NO + " ASC");

                // create track ID array.
                if (cursor != null) {
                    final int rowCount = cursor.getCount();
                    // With no rows the result stays null, not an empty array.
                    if (rowCount > 0) {
                        trackids = new long[rowCount];
                        while (cursor.moveToNext()) {
                            trackids[cursor.getPosition()] = cursor.getLong(0);
                        }
                    }

                    cursor.close();
                }

                return trackids;
            }

            /**
             * Returns a list of track ID of a file type for the album.
             * @param context e.g. an Activity or Service
             * @param albumKey the album key.
             * @param artistKey the album artist name.
             * @param fileType the file type.
             * @return Array of track ID of a file type for the album
             */
            public static long[] getAlbumTracksID(Context context, String albumKey, String artistKey, String fileType) {
                long[] trackids = null;

                // A null or empty argument returns null without querying.
                if (TextUtils.isEmpty(fileType) || TextUtils.isEmpty(artistKey)
                        || TextUtils.isEmpty(albumKey)) {
                    return trackids;
                }

                ContentResolver resolver = context.getContentResolver();

                // The second argument is matched against the ALBUM_ARTIST name column, not
                // ARTIST_KEY as in getArtistAlbumTracksID.
                Cursor cursor = resolver.query(CONTENT_URI,
                        new String[] {
                                _ID, },
                        ALBUM_KEY + "=? AND " + ALBUM_ARTIST + "=? AND " + FILE_TYPE
                                + "=?",
                        new String[] {
                                albumKey, artistKey, fileType },
                        DISC_NO + " ASC, " + TRACK_NO + " ASC");

                // create track ID array.
                if (cursor != null) {
                    final int rowCount = cursor.getCount();
                    // With no rows the result stays null, not an empty array.
                    if (rowCount > 0) {
                        trackids = new long[rowCount];
                        while (cursor.moveToNext()) {
                            trackids[cursor.getPosition()] = cursor.getLong(0);
                        }
                    }

                    cursor.close();
                }

                return trackids;
            }

        }

        /**
         * Columns for audio files.
         */
        public static interface TrackColumns extends MediaLibrary.MediaColumns {
            /**
            * The duration of playing time
            * <P>Type: TEXT (hhmmss)</P>
            */
           public static final String DURATION_TIME = "durationtime";

           /**
            * The track number
            * <P>Type: INTEGER</P>
            */
           public static final String TRACK_NO = "track_num";

           /**
            * The disc number
            * <P>Type: INTEGER</P>
            */
           public static final String DISC_NO = "disc_num";

           /** bit rate;  specifies a bit rate. 0: 64kbps, 1: 48kbps, 2: 32kbps,
            * 3: 128kbps, 4: 256kbps)
            * <P>Type: TEXT</P>
           */
           public static final String BITRATE = "bitrate";

        }

        /**
         * Columns that identify an album.
         */
        public static interface AlbumColumns {
            /**
             * The album name
             * <P>Type: TEXT</P>
             */
            public static final String ALBUM = "album";

            /**
             * The artist name of the album
             * <P>Type: TEXT</P>
             */
            public static final String ARTIST = "artist";

            /**
             * Artist ID of this album.
             * <P>Type: INTEGER</P>
             */
            public static final String ALBUM_ARTIST_ID = "album_artist_id";

            /**
             * The year in which the album was released
             * <P>Type: INTEGER</P>
             */
            public static final String YEAR = "album_year";

            /**
             * The sort key of the album.
             */
            public static final String KEY = "album_key";

            /**
             * The album name key reading
             * <P>Type: TEXT</P>
             */
            public static final String YOMIGANA = "album_yomi";

            /**
             * The album artist name
             * <P>Type: TEXT</P>
             */
            public static final String ALBUM_ARTIST = "album_artist";

            /**
             * The album artist name key reading
             * <P>Type: TEXT</P>
             */
            public static final String ALBUM_ARTIST_YOMI = "album_artist_yomi";

            /**
             * The album key(section index) of reading for album.
             * <P>Type: TEXT</P>
             */
            public static final String SECTION_INDEX = "album_section_index";

            /** File type
             * <P>Type: String(10 bytes)</P>
            */
            public static final String FILE_TYPE = "file_type";

            /** Album jacket thumbnail
             */
            public static final String ALBUM_ART = "album_art";

            /**
             * Number of songs in the album
             * <P>Type: INTEGER</P>
             */
            public static final String NUMBER_OF_SONGS = "number_of_songs";

            /**
             * Last playback time(run the date)
             */
            public static final String LAST_PLAYED_DATE = "last_play_time";

            /**
             * Total number of times played
             */
            public static final String TOTAL_PLAY_COUNT = "total_play_count";

            /**
             * AlvoNo Album Id, *Note that This value is Binary data.
             * (include also 0x00 )
             * <P>Type: BLOB</P>
             */
            public static final String RC_ALBUM_ID = "rc_album_id";

            /**
             * Cut Rate
             * <P>Type: INTEGER</P>
             */
            public static final String BITS_PER = "bits_per";
        }

        /**
         * Container for audio albums.
         */
        public static final class Album implements BaseColumns, AlbumColumns {
            private Album() {
            }

            /**
             * The content:// style URL for this table
             */
            public static final Uri CONTENT_URI =
                    Uri.parse("content://" + AUTHORITY + "/album");

            /**
             * The default sort order for this table
             */
            public static final String DEFAULT_SORT_ORDER =
                    KEY + " ASC";

            /**
             * The MIME type for a content list.
             */
            public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.alvono.plus.audio.album";

            /**
             * The MIME type for a content.
             */
            public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.recochokuplus.audio.album";

            /**
             * Reads the album_art path of the first album whose key matches, then decodes that
             * file. Returns null when nothing matches, the path is null, the file is missing (a
             * stack trace is printed), or BitmapFactory cannot decode the data.
             */
            public static Bitmap getAlbumArt(Context context, String albumKey) {
                Cursor c = context.getContentResolver().query(CONTENT_URI,
                        new String[] {
                            ALBUM_ART
                        }, KEY + "=?", new String[]{ albumKey }, null);

                String path = null;
                if (c != null) {
                    if (c.moveToFirst()) {
                        path = c.getString(0);
                    }
                    c.close();
                }

                Bitmap bitmap = null;
                if (path != null) {
                    try {
                        // Opened read-only and closed after decoding. IOException is caught here.
                        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(new File(path),
                                ParcelFileDescriptor.MODE_READ_ONLY);
                        try {
                            bitmap = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor());
                        } finally {
                            pfd.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                return bitmap;
             }

                /**
                 * Returns the path to the album art
                 * @param context e.g. an Activity or Service
                 * @param albumArtist album artist name
                 * @param albumKey the sort key of "album"
                 */
                public static String getAlbumArtPath(Context context, String albumArtist, String albumKey) {
                    String ret = null;
                    // A null or empty argument returns null with no query.
                    if (TextUtils.isEmpty(albumArtist) || TextUtils.isEmpty(albumKey)) {
                        return ret;
                    }

                    // Queries the track table, not the album table. KEY resolves to
                    // AlbumColumns.KEY, "album_key", which is also the track table's ALBUM_KEY
                    // column name. The art path of the first matching track is returned.
                    Cursor c = context.getContentResolver().query(Track.CONTENT_URI,
                            new String[] {
                                ALBUM_ART
                            }, KEY + "=? AND " + ALBUM_ARTIST + "=?",
                            new String[]{ albumKey, albumArtist }, null);
                    if (c != null) {
                        try {
                            if (c.getCount() > 0) {
                                c.moveToFirst();
                                ret = c.getString(0);
                            }
                        } finally {
                            c.close();
                        }
                    }

                    return ret;
                }

                /**
                 * Returns to Album Artist name.
                 * @param context e.g. an Activity or Service
                 * @param albumId album Id.
                 * @param albumKey the sort key of "album"
                 * @return album artist name
                 */
                public static String getAlbumArtist(Context context, long albumId, String albumKey) {
                    String ret = null;

                    // The selection uses MediaStore.Audio.Albums column names, which are
                    // "album_key" and "_id", the same names this library uses. Both the key and
                    // the ID must match.
                    Cursor c = MediaLibraryHelper.getAlbumCursor(
                            context,
                            new String[] { MediaLibrary.Audio.Album.ALBUM_ARTIST },
                            MediaStore.Audio.Albums.ALBUM_KEY + "=? AND " +
                                    MediaStore.Audio.Albums._ID + "=?",
                            new String[]{ albumKey, String.valueOf(albumId) }, null);

                    if (c != null) {
                        if (c.moveToFirst()) {
                            ret = c.getString(0);
                        }

                        c.close();
                    }

                    return ret;
                }

                /**
                 * Returns to file type.
                 * @param context e.g. an Activity or Service
                 * @param albumId album Id.
                 * @param albumKey the sort key of "album"
                 * @return file type (see {@link FileType})
                 */
                public static String getAlbumFileType(Context context, long albumId, String albumKey) {
                    String ret = null;

                    // Same lookup as getAlbumArtist, reading FILE_TYPE instead.
                    Cursor c = MediaLibraryHelper.getAlbumCursor(
                            context,
                            new String[] { MediaLibrary.Audio.Album.FILE_TYPE },
                            MediaStore.Audio.Albums.ALBUM_KEY + "=? AND " +
                                    MediaStore.Audio.Albums._ID + "=?",
                            new String[]{ albumKey, String.valueOf(albumId) }, null);

                    if (c != null) {
                        if (c.moveToFirst()) {
                            ret = c.getString(0);
                        }

                        c.close();
                    }

                    return ret;
                }
        }

        /**
         * Columns that identify an artist.
         */
        public static interface ArtistColumns {
            /**
             * The sort key of the artist
             */
            public static final String KEY = "artist_key";

            /**
             * The artist name
             * <P>Type: TEXT</P>
             */
            public static final String ARTIST = "artist";

            /** Artist name yomi
             * <P>Type: TEXT</P>
             */
            public static final String YOMIGANA = "artist_yomi";

            /** A symbol that indicates the sort key of the first alphabetic character
             * of the artist name
             * <P>Type: TEXT</P>
             */
            public static final String SECTION_INDEX = "artist_section_index";

            /** Artist jacket thumbnail
             * <P>Type: BLOB (image)</P>
             */
            public static final String ARTIST_ART = "artist_art";

            /** Album Number for the artist
             * <P>Type: INTEGER</P>
             */
            public static final String NUMBER_OF_ALBUMS = "number_of_albums";

            /** Song Number for the artist
             * <P>Type: INTEGER</P>
             */
            public static final String NUMBER_OF_TRACKS = "number_of_tracks";

            /**
             * Last playback time(run the date)
             * <P>Type: String(14bytes)</P>
            */
            public static final String LAST_PLAYED_DATE = "last_play_time";

            /**
             * Total number of times played
             * <P>Type: Number</P>
            */
            public static final String TOTAL_PLAY_COUNT = "total_play_count";

            /**
             * AlvoNo Artist Id
             * <P>Type: String(20bytes)</P>
             */
            public static final String ALVONO_ARTIST_ID = "alvono_artist_id";
        }

        /**
         * Container for audio artists.
         */
        public static final class Artist implements BaseColumns, ArtistColumns {
            private Artist() {
            }

            /**
             * The content:// style URL for this table
             */
            public static final Uri CONTENT_URI =
                    Uri.parse("content://" + AUTHORITY + "/artist");

            public static final Uri CONTENT_FILTER_URI = Uri.withAppendedPath(
                    CONTENT_URI, "filter");

            /**
             * The MIME type for a content list.
             */
            public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.alvono.plus.audio.artist";

            /**
             * The MIME type for a content.
             */
            public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.recochokuplus.audio.artist";

            /**
             * The default sort order for this table
             */
            public static final String DEFAULT_SORT_ORDER = KEY + " ASC";

            /**
             * Returns -1 when the key matches no artist or no cursor is returned. When several
             * rows match, the first one is used.
             */
            public static long getArtistId(Context context, String artistKey) {
                long artistId = -1;
                Cursor c = context.getContentResolver().query(CONTENT_URI,
                        new String[] { BaseColumns._ID }, KEY + "=?",
                        new String[]{ artistKey }, null);
                if (c != null) {
                    if (c.getCount() > 0) {
                        c.moveToFirst();
                        artistId = c.getLong(0);
                    }
                    c.close();
                }

                return artistId;
             }

            /**
             * Returns null when the ID matches no artist or no cursor is returned.
             */
            public static String getArtistKey(Context context, long artistId) {
                String artistKey = null;
                Cursor c = context.getContentResolver().query(CONTENT_URI,
                        new String[] { KEY }, BaseColumns._ID + "=?",
                        new String[] {String.valueOf(artistId)}, null);
                if (c != null) {
                    if (c.getCount() > 0) {
                        c.moveToFirst();
                        artistKey = c.getString(0);
                    }
                    c.close();
                }

                return artistKey;
            }

            /**
             * Albums of an artist.
             */
            public static final class Album implements AlbumColumns {
                /**
                 * The content:// style URL for albums of this artist
                 */
                public static Uri getContentUri(long artistId) {
                    Uri uri = ContentUris.withAppendedId(CONTENT_URI, artistId);
                    return Uri.withAppendedPath(uri, "albums");
                }
            }

        }
    }

    /**
     * Container for video files.
     */
    public static final class Video {
        public static final String AUTHORITY = MediaLibraryProvider.AUTHORITY + "/video";

        /**
         * Returns the path to the video thumbnail
         * @param context e.g. an Activity or Service
         * @param filePath The path to the content
         */
        public static String getVideoThumbPath(Context context, String filePath) {
            String ret = null;
            // A null or empty path returns null with no query. The match on DATA is exact, so the
            // path must be given exactly as stored.
            if (!TextUtils.isEmpty(filePath)) {
                Cursor c = context.getContentResolver().query(
                        Video.Media.CONTENT_URI,
                        new String [] {
                            Video.Media.THUMBNAIL
                        },
                        MediaStore.Video.VideoColumns.DATA  + "=?",
                        new String[] { filePath }, null);

                if (c != null) {
                    try {
                        if (c.getCount() > 0) {
                            c.moveToFirst();
                            ret = c.getString(0);
                        }
                    } finally {
                        c.close();
                    }
                }
            }

            return ret;
        }

        /**
         * Common columns for video files.
         */
        public interface VideoColumns extends MediaLibrary.MediaColumns {
            /**
             * The category of the video.
             * <P>Type: TEXT</P>
             */
            public static final String CATEGORY = "category";

            /**
             * The thumbnail of the video.
             * <P>Type: TEXT</P>
             */
            public static final String THUMBNAIL = "thumbnail";

        }

        /**
         * Container for video files.
         */
        public static final class Media implements VideoColumns, FileType, SortType {
            private Media() {
            }

            /**
             * The content:// style URL for this table
             */
            public static final Uri CONTENT_URI =
                    Uri.parse("content://" + AUTHORITY + "/media");

            /**
             * The MIME type for a content list.
             */
            public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.alvono.plus.video";

            /**
             * The MIME type for a content.
             */
            public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.recochokuplus.video";

            /**
             * The default sort order for this table
             */
            public static final String DEFAULT_SORT_ORDER = TITLE_KEY + " ASC";

            /**
             * Returns the path of the video file.
             * @param context e.g. an Activity or Service
             * @param videoId video content Id
             * @return The path to the video file
             */
            public static String getMediaPath(Context context, long videoId) {
                String path = null;
                // Same single-row lookup as Track.getTrackPath, run against the video media table.
                Cursor c = context.getContentResolver().query(CONTENT_URI,
                        new String[] {
                    MediaStore.Video.Media.DATA,
                    }, MediaStore.Video.Media._ID + "=?",
                        new String[]{ String.valueOf(videoId) }, null);
                if (c != null) {
                    if (c.moveToNext()) {
                        path = c.getString(0);
                    }
                    c.close();
                }

                return path;
            }
        }
    }

    /**
     * Container for contents list.
     */
    public static class MediaContent implements MediaColumns, FileType, SortType {
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI =
                Uri.parse("content://" + MediaLibraryProvider.AUTHORITY + "/mediacontent");

        /**
         * The MIME type for a content list .
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.alvono.plus.mediacontent";

        /**
         * The MIME type for a content.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.recochokuplus.mediacontent";

         /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = TITLE_KEY + " ASC";
    }

    /**
     * Contains a list of genres.
     */
    public static final class Genres implements BaseColumns {

        /**
         * This class cannot be instantiated
         */
        private Genres() {
        }

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI =
                Uri.parse("content://" + MediaLibraryProvider.AUTHORITY + "/genre");

        /**
         * The name of the Genres
         * <P>Type: TEXT</P>
         */
        public static final String NAME = "genre_name";

        /**
         * The number of tracks included in this Genres.
         */
        public static final String NUMBER_OF_TRACKS = "number_of_tracks";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = NAME + " ASC";

        /**
         * The MIME type for a genres list .
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.alvono.plus.genre";

        /**
         * The MIME type for a genres.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.recochokuplus.genre";
    }

    /**
     * Contains a list of playlists.
     */
    public static final class Playlists implements PlaylistsColumns {

        /**
         * This class cannot be instantiated
         */
        private Playlists() {
        }

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI =
                Uri.parse("content://" + MediaLibraryProvider.AUTHORITY + "/playlist");

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = _ID + " ASC";

        /**
         * The MIME type for a playlists list .
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.alvono.plus.playlist";

        /**
         * The MIME type for a playlists.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.recochokuplus.playlist";

        /**
         * Playlist type (1=MIX(audio + video), 2=VIDEO ONLY)
         */
        public static final int PLAYLIST_TYPE_VIDEO = 2;

        /**
         * Playlist type (1=MIX(audio + video), 2=VIDEO ONLY)
         */
        public static final int PLAYLIST_TYPE_MIX = 1;

        /**
         * Members of a playlist.
         */
        public static final class Members implements MediaStore.MediaColumns {
            /**
             * This class cannot be instantiated
             */
            private Members() {
            }

            /**
             * Returns the artist of playlist track.
             */
            public static final String ARTIST = "artist";

            /**
             * Returns the title of playlist track.
             */
            public static final String TITLE = "title";

            /**
             * Returns the album of playlist track.
             */
            public static final String ALBUM = "album";

            /**
             * Returns the title of playlist.
             */
            public static final String PLAYLIST_TITLE = "playlist_title";

            /**
             * Returns the playing time of playlist track.
             */
            public static final String DURATION_TIME = "durationtime";

            public static final String DIRECTORY_MAX = "dir_max";

            public static final String FILE_TYPE = "file_type";

            /**
             * Returns the thumbnail of playlist track.
             */
            public static final String THUMBNAIL = "thumbnail";

            /**
             * Returns the play order of playlist track.
             */
            public static final String PLAY_ORDER = "play_order";
            /**
             * Returns the number of playing tracks.
             */
            public static final String PLAY_COUNT = "play_count";

            public static final String MEDIA_CONTENT_ID = "media_content_id";

            public static final String PLAYLIST_ID = "playlist_id";

             /**
             * Return the invalid_flag(0=Valid 1=Invalid)
             */
            public static final String INVALID_FLAG = "invalid_flag";

            /**
             * Returns the Alvono Artist ID of playlist track.
             */
            public static final String ALVONO_ARTIST_ID = "alvono_artist_id";

            /**
             * The default sort order for this table
             */
            public static final String DEFAULT_SORT_ORDER = PLAY_ORDER + " ASC";

            /**
             * The MIME type for a playlists list .
             */
            public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.alvono.plus.playlisttrack";

            /**
             * The MIME type for a playlists.
             */
            public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.recochokuplus.playlisttrack";

            public static final Uri getContentUri(long playlistId) {
                Uri uri = ContentUris.withAppendedId(Playlists.CONTENT_URI, playlistId);
                return Uri.withAppendedPath(uri, "members");
            }
        }
    }

    /**
     * Section index constants for media counts.
     */
    public static final class MediaCounts {

        /**
         * The key of section index for media counts.
         */
        public static final String MEDIA_SECTION_INDEX_EXTRAS = "media_section_index_extras";

        /**
         * The key of array of section index titles's id.
         */
        public static final String EXTRA_MEDIA_SECTION_INDEX_TITLES = "media_section_index_titles";

        /**
         * The key of counts of section index titles's id.
         */
        public static final String EXTRA_MEDIA_SECTION_INDEX_COUNTS = "media_section_index_counts";

        /**
         * set of title of section index.
         */
        public static final String[] MEDIA_SECTION_INDEX_TITLES = {
                "\u3042", "\u304b", "\u3055", "\u305f", "\u306a", "\u306f", "\u307e", "\u3084",
                "\u3089", "\u308f", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
                "K", "L", "M", "N", "O", "P", "Q", "R",
                "S", "T", "U", "V", "W", "X", "Y", "Z", "1", "\u4ed6", "?"
            };

        /**
         * Section index title of another.
         */
        public static final String MEDIA_SECTION_INDEX_TITLE_OTHER = "\u4ed6";

        /**
         * Section index title of unknown.
         */
        public static final String MEDIA_SECTION_INDEX_TITLE_UNKNOWN = "?";

        /**
         * Section index title of digit.
         */
        public static final String MEDIA_SECTION_INDEX_TITLE_DIGIT = "1";

    }
}
