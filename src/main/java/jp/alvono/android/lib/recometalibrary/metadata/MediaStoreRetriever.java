/*
 * Reads metadata for a media file path from the device MediaStore instead of from the file itself.
 * setDataSource matches the path against the audio table first and then the video table, keeps the
 * first matching row open in mCursor, and records in mIsMusic which table it came from. The
 * getters read columns of that row, picking audio or video column names from the flag. Album
 * artist, total track count and album art make extra queries against the Albums table, and genre
 * scans every genre's member list. setDataSource must find a row before any getter runs, and
 * release closes the row cursor.
 */
package jp.alvono.android.lib.recometalibrary.metadata;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Audio.Albums;
import android.provider.MediaStore.Video;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import jp.alvono.android.lib.recometalibrary.util.MyLog;

public class MediaStoreRetriever extends MetadataRetrieverImpl {
    private static final String TAG = MediaStoreRetriever.class.getSimpleName();

    ///////////////////////////////////////////////////////////////////////////////////////////
    // 内部利用変数
    ///////////////////////////////////////////////////////////////////////////////////////////
    private Cursor mCursor;
    /**
     * Taken from the inherited context at construction and used for every query this class makes.
     */
    private final ContentResolver mResolver;
    /**
     * True when mCursor holds an audio row and false for a video row; getters branch on it, and it
     * starts as true.
     */
    private boolean mIsMusic;
    /**
     * Reused across getGenre calls and cleared at the start of each one, so no genre text carries
     * over between calls.
     */
    private StringBuilder mGenreBuilder;

    ///////////////////////////////////////////////////////////////////////////////////////////
    // コンストラクタ
    ///////////////////////////////////////////////////////////////////////////////////////////
    public MediaStoreRetriever(Context context) {
        super(context);
        mIsMusic = true;
        mGenreBuilder = new StringBuilder();
        mResolver = mContext.getContentResolver();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // セットアップ
    ///////////////////////////////////////////////////////////////////////////////////////////
    /* (非 Javadoc)
     * @see jp.alvono.android.lib.recometalibrary.metadata.MetadataRetriever#setDataSource(java.lang.String)
     */
    @Override
    public void setDataSource(String uri) {
        // The previous row cursor is closed before a new lookup, so one instance can be pointed at
        // file after file.
        if (mCursor != null) {
            mCursor.close();
        }

        // The same escaped pattern serves both the audio query and the video query.
        final String pattern = escapeLike(uri);

        // 音楽として検索
        mCursor = mResolver.query(Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.MediaColumns.DATA + " like ? escape '\\'", new String[] {
                    pattern
                }, MediaStore.Audio.Media.DATA);
        // The path is the LIKE pattern, with '%', '_' and '\' escaped so they match literally.
        // Rows are sorted by DATA, and the first match is used.
        if (mCursor != null && mCursor.getCount() > 0) {
            MyLog.d(TAG, "set content is music");
            mIsMusic = true;
            // Moves to the first row so getters can read columns without positioning the cursor
            // themselves.
            mCursor.moveToFirst();
        } else {
            if (mCursor != null) {
                // An empty audio cursor is closed before the video query replaces it.
                mCursor.close();
            }

            // 動画として検索
            mCursor = mResolver
                    .query(Video.Media.EXTERNAL_CONTENT_URI, null,
                            MediaStore.MediaColumns.DATA + " like ? escape '\\'",
                            new String[] {
                                pattern
                            }, MediaStore.Video.Media.DATA);
            if (mCursor != null && mCursor.getCount() > 0) {
                MyLog.d(TAG, "set content is video");
                // Switches getters to video column names; a later audio match sets the flag back
                // to true.
                mIsMusic = false;
                mCursor.moveToFirst();
            }
        }
    }

    private static String escapeLike(String value) {
        // Backslashes are doubled first, because doing them last would also double the backslashes
        // just added before % and _; for example a_b%c becomes a\_b\%c, which the escape clause
        // reads as literal text.
        return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // シャットダウン
    ///////////////////////////////////////////////////////////////////////////////////////////
    /* (非 Javadoc)
     * @see jp.alvono.android.lib.recometalibrary.metadata.MetadataRetriever#release()
     */
    @Override
    public void release() {
        // Only closes the cursor; the field still holds the closed cursor, so getters need a new
        // setDataSource after release.
        if (mCursor != null) {
            mCursor.close();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // メタデータ取得
    ///////////////////////////////////////////////////////////////////////////////////////////
    /* (非 Javadoc)
     * @see jp.alvono.android.lib.recometalibrary.metadata.MetadataRetriever#getTitle()
     */
    @Override
    public String getTitle() {
        if (mIsMusic) {
            // The column index is looked up by name on each call, with the audio or video constant
            // chosen by mIsMusic.
            return mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
        }
        return mCursor.getString(mCursor.getColumnIndex(MediaStore.Video.Media.TITLE));
    }

    /* (非 Javadoc)
     * @see jp.alvono.android.lib.recometalibrary.metadata.MetadataRetriever#getAlbum()
     */
    @Override
    public String getAlbum() {
        if (mIsMusic) {
            return mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
        }
        return mCursor.getString(mCursor.getColumnIndex(MediaStore.Video.Media.ALBUM));
    }

    /* (非 Javadoc)
     * @see jp.alvono.android.lib.recometalibrary.metadata.MetadataRetriever#getAlbumArtist()
     */
    @Override
    public String getAlbumArtist() {
        String albumArtist = null;
        // Video rows have no album here, so album artist is null for them.
        if (!mIsMusic) {
            albumArtist = null;
        } else {
            // Appends limit 1 to the sort clause, giving _id ASC limit 1, so at most one album row
            // comes back, the one with the lowest id.
            final String orderBy = String.format("%s ASC limit %s",
                    MediaStore.Audio.Albums._ID, 1);
            Cursor cursor = null;

            try {
                final String albumId = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));

                // A null or empty album id skips the query and leaves the result null.
                if (!TextUtils.isEmpty(albumId)) {
                    cursor = mResolver.query(Albums.EXTERNAL_CONTENT_URI,
                            new String[] {
                                Albums.ARTIST
                            }, BaseColumns._ID + "=?", new String[] {
                                albumId
                            }, orderBy
                    );
                    if (cursor != null && cursor.moveToFirst()) {
                        albumArtist = cursor.getString(cursor.getColumnIndex(Albums.ARTIST));
                    }

                }
            } catch (final Exception ex) {
                // Any failure in the lookup, such as a missing column, gives null instead of an
                // exception; the finally block still closes the album cursor.
                albumArtist = null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return albumArtist;
    }

    /* (非 Javadoc)
     * @see jp.alvono.android.lib.recometalibrary.metadata.MetadataRetriever#getArtist()
     */
    @Override
    public String getArtist() {
        if (mIsMusic) {
            return mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
        }
        return mCursor.getString(mCursor.getColumnIndex(MediaStore.Video.Media.ARTIST));
    }

    /* (非 Javadoc)
     * @see jp.alvono.android.lib.recometalibrary.metadata.MetadataRetriever#getGenre()
     */
    @Override
    public String getGenre() {

        String genreResult = null;

        if (mIsMusic) {
            Cursor cursor;
            // Clears the text left from the previous call.
            mGenreBuilder.delete(0, mGenreBuilder.length());

            cursor = mResolver.query(Audio.Genres.EXTERNAL_CONTENT_URI, new String[] {
                BaseColumns._ID, MediaStore.Audio.GenresColumns.NAME
            }, null, null, null);
            // Positions before the first row so the loop's moveToNext visits every genre, the
            // first included.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                // For each genre, asks its members table whether the current row's media id is
                // among them; this is one query per genre, so the cost grows with the number of
                // genres.
                Cursor genreMapCursor = mResolver.query(Audio.Genres.Members.getContentUri(
                        "external", cursor.getInt(0)), new String[] {
                    String.valueOf(Audio.Genres.Members._ID)
                }, Audio.Genres.Members._ID + "=?", new String[] {
                    String.valueOf(mCursor.getInt(mCursor.getColumnIndex(MediaStore.Audio.Media._ID)))
                }, null);
                if (genreMapCursor.getCount() > 0) {
                    // Joins matching genre names with commas, so a track in Rock and Pop gives
                    // Rock,Pop in the order the genre query returned them.
                    if (mGenreBuilder.length() > 0) {
                        mGenreBuilder.append(",");
                    }
                    mGenreBuilder.append(cursor.getString(1));
                }
                genreMapCursor.close();
            }
            cursor.close();

            // Audio with no matching genre gives the empty string; video rows return null.
            genreResult = mGenreBuilder.toString();

        }

        return genreResult;
    }

    /* (非 Javadoc)
     * @see jp.alvono.android.lib.recometalibrary.metadata.MetadataRetriever#getTrackNumber()
     */
    @Override
    public int getTrackNumber() {
        if (mIsMusic) {
            String trackNum = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.TRACK));

            if (trackNum != null) {
                // The track column packs disc and track, the last three characters being the
                // track: 2005 gives track text 005, while shorter values such as 7 are taken as
                // the track alone.
                if (trackNum.length() >= 4) {
                    return toInt(trackNum.substring(trackNum.length() - 3));
                }

                return toInt(trackNum);
            }
        }
        // Video rows, and audio rows with no track value, give 0.
        return 0;
    }

    /* (非 Javadoc)
     * @see jp.alvono.android.lib.recometalibrary.metadata.MetadataRetriever#getTotalTrackNumber()
     */
    @Override
    public int getTotalTrackNumber() {
        if (!mIsMusic) {
            return 0;
        }
        // Reads the album id by its literal column name and looks up that album's song count.
        String albumId = mCursor.getString(mCursor.getColumnIndex("album_id"));
        Cursor cusor = mResolver.query(android.provider.MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[] {
                    android.provider.MediaStore.Audio.Albums.NUMBER_OF_SONGS
                },
                android.provider.BaseColumns._ID + "=?",
                new String[] {
                    albumId
                }, null);

        cusor.moveToPosition(0);
        String totalTrack = null;
        // No album row, or a null or empty count, gives 0; each exit closes the cursor first.
        if (cusor.getCount() > 0) {
            totalTrack = cusor.getString(cusor.getColumnIndex(android.provider.MediaStore.Audio.Albums.NUMBER_OF_SONGS));
            if (totalTrack == null || totalTrack.equals("")) {
                cusor.close();
                return 0;
            }
        } else {
            cusor.close();
            return 0;
        }
        cusor.close();
        return toInt(totalTrack);
    }

    /* (非 Javadoc)
     * @see jp.alvono.android.lib.recometalibrary.metadata.MetadataRetriever#getDiskNumber()
     */
    @Override
    public int getDiskNumber() {
        if (mIsMusic) {
            String trackNum = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.TRACK));
            if (trackNum != null && trackNum.length() >= 4) {
                // Everything before the last three characters is the disc, so 1012 gives disc text
                // 1, while 12 has no disc part.
                return toInt(trackNum.substring(0, trackNum.length() - 3));
            }

            // If track number has fewer than four characters, there is no disc number.
            return 0;
        }
        return 0;
    }

    /* (非 Javadoc)
     * @see jp.alvono.android.lib.recometalibrary.metadata.MetadataRetriever#getAlbumArt()
     */
    @Override
    public byte[] getAlbumArt() {
        byte[] picArray = null;

        if (!mIsMusic) {

            // Video art is the video's thumbnail, reached by reflection: the nested class named
            // Thumbnails is found among MediaStore.Video's public member classes by simple name.
            int id = mCursor.getInt(mCursor.getColumnIndex(MediaStore.Video.Media._ID));
            Class<?>[] classes = MediaStore.Video.class.getClasses();
            Class<?> clazz = null;
            for (Class<?> thumbnails : classes) {
                if (thumbnails.getSimpleName().equals("Thumbnails")) {
                    clazz = thumbnails;
                    break;
                }
            }
            if (clazz == null) {
                MyLog.e(TAG, "Cannot find class MediaStore.Video.Thumbnails");
                return picArray;
            }
            try {
                // MINI_KIND is a static field, so getInt takes null as the instance.
                int mini_kind = clazz.getField("MINI_KIND").getInt(null);
                Method m = clazz.getMethod("getThumbnail", ContentResolver.class, long.class, int.class, BitmapFactory.Options.class);
                if (m != null) {

                    // getThumbnail is static, so the receiver is null; invoke unboxes the int id
                    // and widens it to the method's long parameter.
                    Bitmap albumArt = (Bitmap) m.invoke(null, mResolver, id, mini_kind, null);
                    if (albumArt != null) {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // The thumbnail is re-encoded as JPEG at quality 100.
                        albumArt.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        picArray = stream.toByteArray();
                        return picArray;
                    }
                }
            } catch (SecurityException ex) {
                // Any reflective failure is printed and the method falls through to return null.
                ex.printStackTrace();
            } catch (NoSuchMethodException ex) {
                ex.printStackTrace();
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            } catch (IllegalAccessException ex) {
                ex.printStackTrace();
            } catch (InvocationTargetException ex) {
                ex.printStackTrace();
            } catch (NoSuchFieldException ex) {
                ex.printStackTrace();
            }

        } else {

            // アルバムアート画像を取ってくる
            Cursor thumbsCursor = mResolver.query(
                    MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    new String[] {
                        MediaStore.Audio.Albums.ALBUM_ART
                    },
                    MediaStore.Audio.Albums._ID + "=?",
                    new String[] {
                        mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID))
                    },
                    null);

            // The art path comes from the Albums row matching the current row's album id; the
            // outer finally closes that cursor whatever happens inside.
            try {
                if (thumbsCursor != null) {
                    if (thumbsCursor.getCount() > 0) {
                        thumbsCursor.moveToFirst();
                        String thumbPath = thumbsCursor.getString(thumbsCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
                        // A null path, or a file that no longer exists, leaves the result null
                        // without error.
                        if (thumbPath != null) {
                            File thumbsFile = new File(thumbPath);
                            if (thumbsFile.exists()) {
                                FileInputStream fis = null;
                                ByteArrayOutputStream bo = null;
                                try {
                                    // Reads the whole file into memory in 102400-byte chunks, so
                                    // the array holds the image file's bytes as stored.
                                    byte[] buf = new byte[102400];
                                    int len;

                                    fis = new FileInputStream(thumbPath);
                                    bo = new ByteArrayOutputStream();
                                    while ((len = fis.read(buf)) != -1) {
                                        bo.write(buf, 0, len);
                                    }

                                    picArray = bo.toByteArray();

                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    // Each stream is closed in its own try, so a failure closing
                                    // one still closes the other; read errors are printed and
                                    // leave the result null.
                                    if (fis != null) {
                                        try {
                                            fis.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if (bo != null) {
                                        try {
                                            bo.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } finally {
                if (thumbsCursor != null) {
                    thumbsCursor.close();
                }
            }
        }
        return picArray;
    }

    /* (非 Javadoc)
     * @see jp.alvono.android.lib.recometalibrary.metadata.MetadataRetriever#getCaptureFrame()
     */
    @Override
    public byte[] getCaptureFrame() {
        // MediaStore rows hold no frames, so no capture frame is produced.
        return null;
    }

    /* (非 Javadoc)
     * @see jp.alvono.android.lib.recometalibrary.metadata.MetadataRetriever#getDuration()
     */
    @Override
    public int getDuration() {
        if (mIsMusic) {
            // The duration column's text is converted by the inherited toInt.
            return toInt(mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.DURATION)));
        }
        return toInt(mCursor.getString(mCursor.getColumnIndex(MediaStore.Video.Media.DURATION)));
    }

    /* (非 Javadoc)
     * @see jp.alvono.android.lib.recometalibrary.metadata.MetadataRetriever#getMimeType()
     */
    @Override
    public String getMimeType() {
        if (mIsMusic) {
            return mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE));
        }
        return mCursor.getString(mCursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE));
    }

    /* (非 Javadoc)
     * @see jp.alvono.android.lib.recometalibrary.metadata.MetadataRetriever#getBitrate()
     */
    @Override
    public int getBitrate() {
        // No bitrate is read from MediaStore; the result is 0 for every source.
        return 0;
    }

}
