/*
 * Reads and changes the device's default ringtone and notification sound through RingtoneManager
 * and MediaStore. A title is found by resolving a content URI to its file-path column and reading
 * the file's embedded metadata, with RingtoneManager's own title as the fallback. listRingtones
 * and getRingtoneUri walk the same RingtoneManager cursor for a type, so a list index maps back to
 * a cursor position. Setting a sound first flags the MediaStore row, then stores the URI as the
 * system default, where null means silent.
 */
package jp.alvono.android.store.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.lib.recometalibrary.metadata.MetadataRetriever;
import jp.alvono.android.lib.recometalibrary.metadata.MetadataRetrieverFactory;
import jp.alvono.android.store.R;

public class RingtoneHelper {

    /**
     * Logger tag
     */
    private static final String TAG = RingtoneHelper.class.getSimpleName();

    /**
     * Supplies the content resolver, resources and RingtoneManager access for every method.
     */
    private final Context context;

    /**
     * コンストラクタ
     *
     * @param context Context
     */
    public RingtoneHelper(final Context context) {
        this.context = context;
    }

    /**
     * Index 0 holds the ringtone default and index 1 the notification default, and
     * getRingtoneTitles relies on this order. Either entry is null when no default is set.
     */
    public Uri[] getDefaultRingtoneUris() {

        final Uri[] ringtoneUris = {
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE),
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION)
        };
        return ringtoneUris;
    }

    /**
     * Returns the metadata title of the file behind the URI. It returns an empty string when the
     * URI is null, the query has no row, the path column is empty or the file has no title. The
     * cursor and the retriever are released in finally blocks even if reading throws.
     */
    public String getTitleFromUri(final Uri ringtoneUri) {
        String ringtoneTitle = "";
        if (ringtoneUri != null) {
            final Cursor cursor = context.getContentResolver().query(ringtoneUri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.DATA));
                    if (!TextUtils.isEmpty(filePath)) {
                        MetadataRetriever metadataRetriever = null;
                        try {
                            metadataRetriever = MetadataRetrieverFactory.getInstance(context).getRetriever(filePath, true);
                            metadataRetriever.setDataSource(filePath);
                            ringtoneTitle = metadataRetriever.getTitle();
                        } finally {
                            if (metadataRetriever != null) {
                                metadataRetriever.release();
                            }
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (ringtoneTitle == null || !(ringtoneTitle.length() > 0)) {
                ringtoneTitle = "";
            }
        }
        return ringtoneTitle;
    }

    /**
     * Repeats the lookup of getTitleFromUri for each default URI, in the order given by
     * getDefaultRingtoneUris. A failed column read is logged instead of escaping. When metadata
     * gives no title, the RingtoneManager title is used; a null URI or a missing Ringtone gives an
     * empty string.
     */
    public String[] getRingtoneTitles() {
        String[] ringtoneTitles = new String[2];
        final Uri[] ringtoneUris = getDefaultRingtoneUris();

        for (int i = 0; i < ringtoneUris.length; i++) {
            String ringtoneTitle;
            if (ringtoneUris[i] == null) {
                ringtoneTitles[i] = "";
                continue;
            } else {
                ringtoneTitle = "";
            }
            final Cursor cursor = context.getContentResolver().query(ringtoneUris[i], null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    String filePath = null;
                    try {
                        filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.DATA));
                    } catch (Exception e) {
                        Logger.logErrorException(TAG, e);
                    }
                    if (!TextUtils.isEmpty(filePath)) {
                        MetadataRetriever metadataRetriever = null;
                        try {
                            metadataRetriever = MetadataRetrieverFactory.getInstance(context).getRetriever(filePath, true);
                            metadataRetriever.setDataSource(filePath);
                            ringtoneTitle = metadataRetriever.getTitle();
                        } finally {
                            if (metadataRetriever != null) {
                                metadataRetriever.release();
                            }
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (!TextUtils.isEmpty(ringtoneTitle)) {
                ringtoneTitles[i] = ringtoneTitle;
            } else {
                final Ringtone ringtone = RingtoneManager.getRingtone(context, ringtoneUris[i]);
                ringtoneTitles[i] = ringtone != null ? ringtone.getTitle(context) : "";
            }
        }
        return ringtoneTitles;
    }

    public Uri getRingtoneUri(final int ringtoneType, final int position) {
        final RingtoneManager ringtoneManager = new RingtoneManager(context);
        ringtoneManager.setType(ringtoneType);

        Uri uri = null;
        Cursor cursor = null;
        try {
            cursor = ringtoneManager.getCursor();
            cursor.moveToPosition(position);
            uri = Uri.parse(cursor.getString(2) + "/" + cursor.getString(0) );
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return uri;
    }

    /**
     * Returns one title per cursor row, in cursor order. It prefers the metadata title and
     * otherwise uses the cursor's title column (index 1). With addSilent the silent label comes
     * first, so entry i then matches position i - 1 in getRingtoneUri.
     */
    public List<String> listRingtones(final int ringtoneType, final boolean addSilent) {

        final List<String> ringtoneList = new ArrayList<>();
        if (addSilent) {
            ringtoneList.add(context.getString(R.string.ringtone_silent));
        }

        final RingtoneManager ringtoneManager = new RingtoneManager(context);
        ringtoneManager.setType(ringtoneType);
        final Cursor cursor = ringtoneManager.getCursor();
        try {
            while (cursor.moveToNext()) {
                String ringtoneUri = cursor.getString(2) + "/" + cursor.getString(0) ;
                final String ringtoneTitle = getTitleFromUri(Uri.parse(ringtoneUri));
                if (!TextUtils.isEmpty(ringtoneTitle)) {
                    ringtoneList.add(ringtoneTitle);
                } else {
                    //（あれば）メディア名を返却する
                    ringtoneList.add(cursor.getString(1));
                }
            }
        } finally {
            cursor.close();
        }

        return ringtoneList;
    }

    /**
     * If no MediaStore row matches the path, a null URI reaches setRingtoneByUri, which then sets
     * the chosen defaults to silent.
     */
    public boolean setRingtoneByPath(final String path, final boolean ringtone, final boolean notification) {
        Logger.logDebug(TAG, "path:" + path);
        return setRingtoneByUri(findAudioUriByPath(context, path), ringtone, notification);
    }

    public boolean setRingtoneByUri(Uri ringtoneUri, final boolean ringtone, final boolean notification) {
        Logger.logDebug(TAG, "uri:" + ringtoneUri);
        final ContentValues values = new ContentValues();
        if (ringtone) {
            values.put(MediaStore.Audio.Media.IS_RINGTONE, "1");
        }
        if (notification) {
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, "1");
        }
        boolean result = true;
        int updateCount  = 0;
        try {
            if (ringtoneUri != null) {
                // The defaults are changed only when this update touched exactly one row; for
                // example, an update that changes 0 rows makes the method return false and leaves
                // the defaults as they were.
                updateCount = context.getContentResolver().update(ringtoneUri, values, null, null);
            }
        } catch (UnsupportedOperationException ex) {
            // Returns before any default is changed; other exceptions are not caught here.
            return false;
        }
        // A null URI skips the update but still takes this branch, so the chosen defaults become
        // null.
        if (updateCount == 1 || ringtoneUri == null) {
            if (ringtone) {
                RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, ringtoneUri);
            }
            if (notification) {
                RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, ringtoneUri);
            }
            Logger.logDebug(TAG, "setActualDefaultRingtoneUri : " + ringtoneUri);
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Always returns true and touches no MediaStore row.
     */
    public boolean setSilentRingtone(boolean ringtone, boolean notification) {
        Logger.logDebug(TAG, "silent ringtone setting.");
        if (ringtone) {
            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, null);
        }
        if (notification) {
            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, null);
        }
        return true;
    }

    /**
     * The path is used as a LIKE pattern, so % or _ in it act as wildcards, and only the first
     * matching row is used. The row id is appended to the external audio content URI. Errors are
     * logged and give null.
     */
    private static Uri findAudioUriByPath(final Context context, String path) {
        Cursor cr = null;
        Uri uri = null;
        try {
            cr = context.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA},
                    MediaStore.Audio.Media.DATA + " like ?",
                    new String[] { path },
                    null);
            if (cr != null && cr.getCount() > 0) {
                Logger.logDebug(TAG, "MediaStore found.");
                cr.moveToFirst();
                long audioId = cr.getLong(cr.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId);
                Logger.logDebug(TAG, "MediaStore Uri :" + uri);
            }
        } catch (Exception e) {
            Logger.logErrorException(TAG, e);
            uri = null;
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return uri;
    }
}
