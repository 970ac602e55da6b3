/*
 * Base for the response data types. Each one fills public String fields from one XML element
 * through the abstract parse method. The Parcelable types use the two map helpers here to carry
 * String-to-String maps through a Parcel. The helpers are a pair: writeHashMap stores the map as a
 * Bundle and readHashMap builds a new HashMap from that Bundle, so a subclass must call them at
 * the same position in its write order and its read order. The constants are attribute and element
 * values that subclasses key maps by, such as lang for titles, tax for prices and rel for links.
 */
package jp.alvono.android.store.conn.appfront.v2.response.data;

import android.os.Bundle;
import android.os.Parcel;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * クラウドフロント(2代目)のデータのベースになるクラスです.
 * 共通で使用する定数などの定義を行います.<br>
 *
 */
public abstract class BaseResponseData {

    private static final String TAG = "AppFront2Data";

    /**
     * Keys that can appear in Track2's title map, which is keyed by the lang attribute of each
     * title element.
     */
    public static final String LANG_JA = "ja";

    public static final String LANG_EN = "en";

    public static final String LANG_KANA = "kana";

    /**
     * Keys that can appear in Track2's price map, which is keyed by the tax attribute of each
     * price element.
     */
    public static final String TAX_TYPE_INCLUDE = "include";

    public static final String TAX_TYPE_EXCLUDE = "exclude";

    /**
     * Keys that can appear in the link maps of Track2 and Trial, which store each link element's
     * href under its rel attribute.
     */
    public static final String REL_DETAIL = "detail";

    public static final String REL_PHOTO = "photo";

    public static final String REL_ALBUMS = "albums";

    public static final String REL_PARENTALBUMS = "parentalbums";

    public static final String REL_TRACKS = "tracks";

    public static final String REL_MUSICS = "musics";

    public static final String REL_NEWMUSICS = "newmusics";

    public static final String REL_SUBALBUMS = "subalbums";

    public static final String REL_SUBARTISTS = "subartists";

    public static final String REL_SUBMUSICS = "submusics";

    public static final String REL_DOWNLOAD = "download";

    public static final String REL_REDIRECT = "redirect";

    public static final String REL_TRIALDOWNLOAD = "trialDownload";

    public static final String HOLD_SINGLE = "SINGLE";

    public static final String HOLD_ALBUM = "ALBUM";

    public static final String HOLD_VOICE = "VOICE";

    public static final String HOLD_VIDEO = "VIDEO";

    public static final String HOLD_RINGTONE = "RINGTONE";

    public static final String HOLD_RBT = "RBT";

    public static final String HOLD_HIRES_SINGLE = "HIRES_SINGLE";

    public static final String HOLD_HIRES_ALBUM = "HIRES_ALBUM";

    public static final String ID_TYPE_TRACK = "TRACK";

    public static final String ID_TYPE_ALBUM = "ALBUM";

    /** XMLを解析してパラメータを取得する. */
    public abstract void parse(XmlPullParser parser) throws XmlPullParserException, IOException;

    /**
     * HashMapをBundleとしてParcelに書き込む.
     *
     * @param parcel Parcel
     * @param map HashMap
     */
    protected void writeHashMap(Parcel parcel, HashMap<String, String> map) {
        // A null map is still written, as an empty Bundle, so readHashMap always finds a Bundle at
        // this position and the fields read after it stay aligned.
        Bundle bundle = new Bundle();
        if (map != null) {
            for (Map.Entry<String, String> item : map.entrySet()) {
                bundle.putString(item.getKey(), item.getValue());
            }
        }
        parcel.writeBundle(bundle);
    }

    /**
     * HashMapを取得する.
     *
     * @param parcel Parcel
     * @return map HashMap
     */
    protected HashMap<String, String> readHashMap(Parcel parcel) {
        // The result is never null. A null map written by writeHashMap comes back as an empty map,
        // and a null Bundle read from the parcel also yields an empty map.
        HashMap<String, String> map = new HashMap<String, String>();
        Bundle bundle = parcel.readBundle();

        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            Iterator<String> it = keys.iterator();

            while (it.hasNext()) {
                String key = it.next();
                map.put(key, bundle.getString(key));
            }
        }
        return map;
    }
}
