/*
 * Keeps one process-wide map from product ID to download status and file, reached through
 * getInstance. Returned Entry objects are the live ones, so changing their public fields changes
 * the cache. Checks followed by updates run while holding a lock on the synchronized map itself.
 * This is the map's own mutex, so single calls made on it by other threads wait for these blocks.
 * broadcastNotDownloadCount stores the count from countNotDownloaded in default preferences and
 * announces it in a broadcast.
 */
package jp.alvono.android.store.ksd.download;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DownloadStateCache {
    public enum DownloadStatus {
        PLAYBACK,
        DOWNLOADED,
        DOWNLOADING,
        WAIT_DOWNLOAD,
        FAIL_DOWNLOAD,
        NOT_DOWNLOAD,
        NOT_CHECKED
    }

    public static class Entry {
        public DownloadStatus status;
        public File file;

        private Entry(DownloadStatus status, File file) {
            this.status = status;
            this.file = file;
        }

        public static Entry create(DownloadStatus status, File file) {
            return new Entry(status, file);
        }
    }

    private static final DownloadStateCache instance = new DownloadStateCache();

    private Map<String, Entry> entries = Collections.synchronizedMap(new HashMap<String, Entry>());

    private DownloadStateCache() {
        //singleton
    }

    public static DownloadStateCache getInstance() {
        return instance;
    }

    /**
     * An unknown product ID is added as NOT_CHECKED with no file. A lookup therefore always
     * returns a non-null entry and grows the map.
     */
    public Entry getEntry(String productId) {
        Entry entry;
        synchronized (entries) {
            if (entries.containsKey(productId)) {
                entry = entries.get(productId);
            } else {
                entry = Entry.create(DownloadStatus.NOT_CHECKED, null);
                putEntry(productId, entry);
            }
        }
        return entry;
    }

    public void putEntry(String productId, Entry entry) {
        entries.put(productId, entry);
    }

    public void setStatus(String productId, DownloadStatus status) {
        synchronized (entries) {
            if (entries.containsKey(productId)) {
                entries.get(productId).status = status;
            } else {
                putEntry(productId, Entry.create(status, null));
            }
        }
    }

    /**
     * Unlike setStatus, an unknown product ID is ignored here, and no entry is created.
     */
    public void setStatusAndFile(String productId, DownloadStatus status, File file) {
        synchronized (entries) {
            if (entries.containsKey(productId)) {
                entries.get(productId).status = status;
                entries.get(productId).file = file;
            }
        }
    }

    public void clear() {
        entries.clear();
    }

    /**
     * Keeps only DOWNLOADING and WAIT_DOWNLOAD entries. Keys are collected first, because removing
     * during iteration would throw ConcurrentModificationException.
     */
    public void removeInactive() {
        synchronized (entries) {
            final ArrayList<String> removeKeys = new ArrayList<String>();

            for (Map.Entry<String, Entry> me : entries.entrySet()) {
                if (me.getValue().status != DownloadStatus.DOWNLOADING &&
                        me.getValue().status != DownloadStatus.WAIT_DOWNLOAD) {
                    removeKeys.add(me.getKey());
                }
            }

            for (String key : removeKeys) {
                entries.remove(key);
            }
        }
    }

    /**
     * Counts every status except DOWNLOADED and NOT_CHECKED, so PLAYBACK and FAIL_DOWNLOAD entries
     * are counted too. Null values are skipped.
     */
    public int countNotDownloaded() {
        int count = 0;
        synchronized (entries) {
            for (Entry e : entries.values()) {
                if (e != null) {
                    if (e.status != DownloadStatus.DOWNLOADED && e.status != DownloadStatus.NOT_CHECKED) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Only the first DOWNLOADING entry in HashMap iteration order is settled, because of the
     * break. It becomes DOWNLOADED if its file exists, otherwise NOT_DOWNLOAD.
     */
    public void finishDownloading() {
        synchronized (entries) {
            for (Map.Entry<String, Entry> entry : entries.entrySet()) {
                if (entry.getValue().status == DownloadStatus.DOWNLOADING) {
                    if (entry.getValue().file != null && entry.getValue().file.exists()) {
                        entry.getValue().status = DownloadStatus.DOWNLOADED;
                    } else {
                        entry.getValue().status = DownloadStatus.NOT_DOWNLOAD;
                    }
                    break;
                }
            }
        }
    }

    public void resetFailedDownloads() {
        synchronized (entries) {
            for (Map.Entry<String, Entry> entry : entries.entrySet()) {
                if (entry.getValue().status == DownloadStatus.FAIL_DOWNLOAD) {
                    entry.getValue().status = DownloadStatus.NOT_DOWNLOAD;
                }
            }
        }
    }

    public void broadcastNotDownloadCount(Context c) {
        int count = countNotDownloaded();
        // commit writes the count to preferences synchronously, before the broadcast carrying the
        // same count is sent.
        PreferenceManager.getDefaultSharedPreferences(c).edit().
                putInt("ksd_not_download_count", count).commit();

        Intent intent = new Intent("jp.alvono.android.store.ksd.download.UPDATE_NOT_DOWNLOAD_COUNT");
        intent.putExtra("jp.alvono.android.store.ksd.download.UPDATE_NOT_DOWNLOAD_COUNT", count);
        c.sendBroadcast(intent);
    }

    /**
     * Returns b when it has text; otherwise it returns a, even if a is null or empty.
     */
    public static String firstNonEmpty(String a,String b) {
        return (TextUtils.isEmpty(b) ? a : b);
    }
}
