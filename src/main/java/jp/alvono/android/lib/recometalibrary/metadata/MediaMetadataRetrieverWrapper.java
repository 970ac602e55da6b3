/*
 * Adapts Android's MediaMetadataRetriever to the MetadataRetrieverImpl interface. setDataSource
 * points the single retriever held in mmr at a path or URI string, and each getter then reads one
 * metadata key or image from it. Text keys are returned as the platform gives them, numeric keys
 * go through the inherited toInt and extractCurrentTrackNumber helpers, and images come back as
 * byte arrays. setDataSource must run before the getters, and release frees the retriever. Album
 * art falls back to a reflective call when getEmbeddedPicture is missing at run time.
 */
package jp.alvono.android.lib.recometalibrary.metadata;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import jp.alvono.android.lib.recometalibrary.util.MyLog;

public class MediaMetadataRetrieverWrapper extends MetadataRetrieverImpl {
    private static final String TAG = MediaMetadataRetrieverWrapper.class.getSimpleName();

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // 内部利用変数定義
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    private MediaMetadataRetriever mmr;

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // コンストラクタ
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public MediaMetadataRetrieverWrapper(Context context) {
        super(context);
        // One retriever per wrapper, replaced only when setDataSource fails, so a wrapper reused
        // for several files otherwise keeps the same instance.
        mmr = new MediaMetadataRetriever();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // セットアップ
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    /* (非 Javadoc)
     * @see jp.alvono.android.lib.recometalibrary.metadata.MetadataRetriever#setDataSource(java.lang.String)
     */
    @Override
    public void setDataSource(String uri) {
        try {
            // Failures go to MyLog.w and are not rethrown, so the caller gets no signal that the
            // source was not set. Later getters query a fresh retriever that has no source.
            mmr.setDataSource(uri);
        } catch (Exception e) {
            MyLog.w(TAG, uri, e);
            // The field is swapped to a fresh retriever before the failed one is released, so mmr
            // never points at a released instance even if release throws; that second failure is
            // only logged.
            MediaMetadataRetriever failed = mmr;
            mmr = new MediaMetadataRetriever();
            try {
                failed.release();
            } catch (Exception ex) {
                MyLog.w(TAG, uri, ex);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // シャットダウン
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    /* (非 Javadoc)
     * @see jp.alvono.android.lib.recometalibrary.metadata.MetadataRetriever#release()
     */
    @Override
    public void release() {
        try {
            // Whatever release throws, checked or unchecked, reaches the caller unwrapped through
            // sneakyThrow.
            mmr.release();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows the exception from release() without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown unchanged; the
        // RuntimeException return type only lets the caller write throw, so the compiler treats
        // that path as ending.
        throw (T) thrown;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // メタデータ取得
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    /* (非 Javadoc)
     * @see jp.alvono.android.lib.recometalibrary.metadata.MetadataRetriever#getTitle()
     */
    @Override
    public String getTitle() {
        return mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
    }

    /* (非 Javadoc)
     * @see jp.alvono.android.lib.recometalibrary.metadata.MetadataRetriever#getAlbum()
     */
    @Override
    public String getAlbum() {
        return mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
    }

    /* (非 Javadoc)
     * @see jp.alvono.android.lib.recometalibrary.metadata.MetadataRetriever#getAlbumArtist()
     */
    @Override
    public String getAlbumArtist() {
        return mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
    }

    /* (非 Javadoc)
     * @see jp.alvono.android.lib.recometalibrary.metadata.MetadataRetriever#getArtist()
     */
    @Override
    public String getArtist() {
        return mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    }

    /* (非 Javadoc)
     * @see jp.alvono.android.lib.recometalibrary.metadata.MetadataRetriever#getTrackNumber()
     */
    @Override
    public int getTrackNumber() {
        // The raw CD track number text goes to the inherited extractCurrentTrackNumber; a missing
        // key gives null from extractMetadata, and the helper decides the result.
        return extractCurrentTrackNumber(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER));
    }

    /* (非 Javadoc)
     * @see jp.alvono.android.lib.recometalibrary.metadata.MetadataRetriever#getDiskNumber()
     */
    @Override
    public int getDiskNumber() {
        // Disc number text goes through the same helper as the track number, so both keys are
        // parsed the same way.
        return extractCurrentTrackNumber(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER));
    }

    /* (非 Javadoc)
     * @see jp.alvono.android.lib.recometalibrary.metadata.MetadataRetriever#getAlbumArt()
     */
    @Override
    public byte[] getAlbumArt() {
        byte[] albumart = null;
        try {
            // Returns null when the source has no embedded picture, and that null is passed on as
            // is.
            albumart = (byte[]) mmr.getEmbeddedPicture();
            MyLog.d(TAG, "use 'getEmbeddedPicture' method");
        } catch (Error e) {
            // Any Error is caught here, not only a missing method; for errors other than
            // NoSuchMethodError the result is null.
            MyLog.e(TAG, e.getMessage());

            // NoSuchMethodError error
            if (e instanceof NoSuchMethodError) {
                try {
                    // リフレクションを使って「extractAlbumArt」メソッドを呼び出す
                    MyLog.d(TAG, "use 'extractAlbumArt' method");
                    // Looks up a public no-argument extractAlbumArt on the retriever's run-time
                    // class and calls it; the result is read through java.lang.reflect.Array and
                    // copied element by element into a new byte array.
                    Method m = mmr.getClass().getMethod("extractAlbumArt");
                    Object retObj = m.invoke(mmr);

                    int length = Array.getLength(retObj);
                    albumart = new byte[length];
                    for (int i = 0; i < length; i++) {
                        albumart[i] = Array.getByte(retObj, i);
                    }
                    return albumart;
                } catch (SecurityException ex) {
                    ex.printStackTrace();
                } catch (NoSuchMethodException ex) {
                    ex.printStackTrace();
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                } catch (IllegalAccessException ex) {
                    ex.printStackTrace();
                } catch (InvocationTargetException ex) {
                    ex.printStackTrace();
                }
            }
            // Reached when an Error was caught and the reflective path did not return, so null is
            // returned.
            albumart = null;
        }
        return albumart;
    }

    /* (非 Javadoc)
     * @see jp.alvono.android.lib.recometalibrary.metadata.MetadataRetriever#getCaptureFrame()
     */
    @Override
    public byte[] getCaptureFrame() {
        // With no argument the retriever chooses which frame to return; a null frame leaves the
        // result null.
        Bitmap data = mmr.getFrameAtTime();
        byte[] frameByteArray = null;
        if (data != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Encoded as JPEG at quality 100, the highest, so the bytes are a compressed image
            // rather than raw pixels.
            data.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            frameByteArray = stream.toByteArray();
        }
        return frameByteArray;
    }

    /* (非 Javadoc)
     * @see jp.alvono.android.lib.recometalibrary.metadata.MetadataRetriever#getDuration()
     */
    @Override
    public int getDuration() {
        // The duration key's text, in milliseconds, is converted by the inherited toInt.
        return toInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
    }

    /* (非 Javadoc)
     * @see jp.alvono.android.lib.recometalibrary.metadata.MetadataRetriever#getMimeType()
     */
    @Override
    public String getMimeType() {
        return mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
    }

    /* (非 Javadoc)
     * @see jp.alvono.android.lib.recometalibrary.metadata.MetadataRetriever#getBitrate()
     */
    @Override
    public int getBitrate() {
        // No bitrate is read here; the result is 0 for every source.
        return 0;
    }
}
