/*
 * Keeps a process-wide static map from a key to a list of distinct strings. Empty keys and empty
 * values are ignored on add, and an empty or unknown key reads as null. clearAll empties every key
 * at once.
 */
package jp.alvono.android.store.media;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * キーごとに重複のない値のリストをキャッシュ保持します。
 */
public class ArtistIdCache {
    /**
     * 当クラスのタグ名。
     */
    private static final String TAG = ArtistIdCache.class.getSimpleName();

    /**
     * キャッシュオブジェクト。
     */
    private static HashMap<String, ArrayList<String>> cache = new HashMap<>();

    /**
     * 指定のキー、値をキャッシュに追加します。
     *
     * @param key   キーの文字列
     * @param value 追加する値の文字列、すでに存在している値は追加しません。
     */
    public static void addValue(String key, String value) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        if (TextUtils.isEmpty(value)) {
            return;
        }

        ArrayList<String> artistIds;
        // A key that is present but mapped to null is treated like a missing key and gets a new
        // list.
        if (!cache.containsKey(key)) {
            artistIds = new ArrayList<>(1);
        } else {
            artistIds = cache.get(key);
            if (artistIds == null) {
                artistIds = new ArrayList<>(1);
            } else if (artistIds.contains(value)) {
                return;
            }
        }

        artistIds.add(value);
        // The put is needed for a new list. For an existing list it stores the same reference
        // again.
        cache.put(key, artistIds);
    }

    public static ArrayList<String> getValues(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        // The cached list itself is returned, so a caller that changes it changes the cache.
        ArrayList<String> artistIds = cache.get(key);
        return artistIds;
    }

    public static void clearAll() {
        cache.clear();
    }
}
