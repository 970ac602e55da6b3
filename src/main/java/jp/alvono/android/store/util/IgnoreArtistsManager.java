/*
 * Keeps a list of artist names to ignore in default shared preferences and refreshes it from the
 * server once 6:00 of the day after the last save has passed. refreshIfExpired asks isExpired, and
 * when a refresh is due requestIgnoreArtists sends an IgnoredArtistsRequest with the stored
 * AppFront token. An ArtistResponse goes to saveIgnoreArtists, which stores the names as a JSON
 * array, and then saveUpdateTime records the time. loadIgnoreArtists reads that array back into a
 * list.
 */
package jp.alvono.android.store.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.IgnoredArtistsRequest;
import jp.alvono.android.store.conn.appfront.v2.response.ArtistResponse;
import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.conn.core.RequestListener;
import jp.alvono.android.store.conn.request.HttpRequest;
import jp.alvono.android.store.conn.result.ApiResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IgnoreArtistsManager {

    private static IgnoreArtistsManager sInstance = null;

    private Context mContext;

    /**
     * Lazily creates one shared instance without locking; the context of the first call is kept
     * and later contexts are ignored.
     */
    public static IgnoreArtistsManager getInstance(final Context context) {
        if (null == sInstance) {
            sInstance = new IgnoreArtistsManager(context);
        }
        return sInstance;
    }

    public IgnoreArtistsManager(final Context context) {
        this.mContext = context;
    }

    /**
     * A request goes out when no time is stored or isExpired is false; while isExpired reports
     * true nothing is sent.
     */
    public void refreshIfExpired() {
        if (isExpired()) {
            return;
        }
        requestIgnoreArtists();
    }

    // True once 6:00 on the day after lastUpdateTime has been reached.
    private boolean isBeforeNextUpdate(final long lastUpdateTime) {
        Calendar cal = Calendar.getInstance();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.setTimeInMillis(lastUpdateTime);
        tomorrow.set(Calendar.HOUR_OF_DAY, 6);
        tomorrow.set(Calendar.MINUTE, 0);
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);
        // Hours are reset before the day is added, so a save at 5:00 still waits until 6:00 the
        // next day, 25 hours later.
        tomorrow.add(Calendar.DATE, 1);
        return tomorrow.before(cal) || tomorrow.equals(cal);
    }

    public void saveUpdateTime() {
        // With no context nothing is recorded, so the list counts as never refreshed.
        if (mContext == null) {
            return;
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext)
                .edit();
        editor.putLong("key_update_ignore_artists_list_time", getCurrentTime());
        editor.commit();
    }

    public boolean isExpired() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        long lastUpdateTime = prefs.getLong("key_update_ignore_artists_list_time", -1L);
        // -1 means never saved and gives false, so a refresh follows.
        return lastUpdateTime >= 0L && !isBeforeNextUpdate(lastUpdateTime);
    }

    public long getCurrentTime() {
        return Calendar.getInstance().getTimeInMillis();
    }

    public void requestIgnoreArtists() {
        AppFrontApiHelper helper = new AppFrontApiHelper(mContext);
        String accessToken = PreferenceStore.getAppFront2Token(mContext);
        // Without a stored token no request is made and no time is saved.
        if (accessToken != null) {
            helper.execute(new IgnoredArtistsRequest(mContext, accessToken),
                    new RequestListener() {

                @Override
                public void onRequestStart(HttpRequest request) {}

                @Override
                public void onRequestCancel(HttpRequest request) {}

                @Override
                public void onResponse(HttpRequest request, ApiResult result) {
                    if (result instanceof ArtistResponse) {
                        // The time is saved even when the list is null or empty, a case
                        // saveIgnoreArtists skips, so the earlier names stay and no new request
                        // goes out until 6:00 the next day.
                        saveIgnoreArtists(((ArtistResponse) result).getArtists());
                        saveUpdateTime();
                    }
                }
            });
        }
    }

    public void saveIgnoreArtists(final List<String> artistList) {
        // A null or empty list leaves the stored value untouched rather than clearing it.
        if (artistList != null && artistList.size() > 0) {
            try {
                JSONArray jsonArray = new JSONArray();
                for (String artis : artistList) {
                    // Null names are skipped; every other name becomes an object, so the stored
                    // text reads like [{"name":"A"},{"name":"B"}].
                    if (null != artis) {
                        JSONObject artisJSON = new JSONObject();
                        artisJSON.put("name", artis);
                        jsonArray.put(artisJSON);
                    }
                }
                if ("ignore_artists_list_key" != null 
                        && !TextUtils.isEmpty("ignore_artists_list_key")) {
                    SharedPreferences sharedpreferences
                            = PreferenceManager.getDefaultSharedPreferences(mContext);
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putString("ignore_artists_list_key", jsonArray.toString());
                    editor.commit();
                }
            } catch (JSONException e) {
                // A JSON failure writes nothing, so the previous list remains.
                e.printStackTrace();
            }
        }
    }

    public List<String> loadIgnoreArtists() {
        // A new list is returned on every call, empty when nothing is stored.
        List<String> ignoreArtistsList = new ArrayList<String>();
        if ("ignore_artists_list_key" != null
                && !TextUtils.isEmpty("ignore_artists_list_key")) {
            SharedPreferences sharedpreferences = PreferenceManager
                    .getDefaultSharedPreferences(mContext);
            String iArtistsListJson = sharedpreferences.getString(
                    "ignore_artists_list_key", "");
            if (!TextUtils.isEmpty(iArtistsListJson)) {
                JSONArray jsonArray;
                try {
                    // Malformed JSON is swallowed; names added before a failing element are kept,
                    // so the result can be partial.
                    jsonArray = new JSONArray(iArtistsListJson);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        // optString gives an empty string for an element without a name.
                        ignoreArtistsList.add(obj.optString("name"));
                    }
                } catch (JSONException e) {
                }
            }
        }
        return ignoreArtistsList;
    }
}
