/*
 * Static helpers for an Android music store app. Promotion frames flow from a JSON string in
 * default shared preferences through loadPromotionInfo and buildAdView into the frame views that
 * showAdFrames fills, and picture messages are fetched by an AsyncTask that sets the bitmap on the
 * UI thread. Server checks compare PreferenceStore's stored server domain with string resources,
 * and their results steer genre URLs, store host rewriting and the lyrics client's access type.
 * Other helpers cover network and device checks, bitmap scaling that recycles its input, HTTP body
 * reading, formatting, button touch styling, WebView cookies and a full data reset; the promotion
 * message list is static state shared across calls.
 */
package jp.alvono.android.store.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import jp.co.zennedor.lyrimokit.LyrimoAccessType;
import jp.co.zennedor.lyrimokit.LyrimoClientBuilder;
import jp.co.zennedor.lyrimokit.LyrimoLyricsParam;
import jp.co.zennedor.lyrimokit.LyrimoView;
import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.alarm.AlarmScreenActivity;
import jp.alvono.android.store.conn.appfront.v2.response.data.Album2;
import jp.alvono.android.store.conn.appfront.v2.response.data.BaseResponseData;
import jp.alvono.android.store.conn.appfront.v2.response.data.MusicFile;
import jp.alvono.android.store.conn.appfront.v2.response.data.Track2;
import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.crypto.cookie.CookieMemberInfo;
import jp.alvono.android.store.crypto.cookieformat.CookieFormatter;
import jp.alvono.android.store.information.InformationLoader;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.media.CmsCursorLoader;
import jp.alvono.android.store.media.MediaFileRemover;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.media.cache.ArtistAlbumCache;
import jp.alvono.android.store.media.cache.ArtistMusicCache;
import jp.alvono.android.store.media.cache.ArtistNewsCache;
import jp.alvono.android.store.media.cache.MyArtistManager;
import jp.alvono.android.store.notice.MessageItem;
import jp.alvono.android.store.notice.ScreenMessages;
import jp.alvono.android.store.provider.cms.CmsQuery;
import jp.alvono.android.store.provider.news.NewsQuery;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvertisingHelper {
    /**
     * Sample rates in hertz, matched as exact strings by isHiResSupported: "96000" counts, while
     * "96000.0" or "96" does not. Only contains is used on this list, so the order of entries has
     * no effect.
     */
    private static final List<String> hiResSampleRates = Arrays.asList("192000", "176400", "88200", "96000", "48000", "44100");
    private static final String logTag = AdvertisingHelper.class.getSimpleName();
    /**
     * Log tag used only by showAdFrames, when building or attaching a frame throws.
     */
    private static String frameErrorTag = "Addvertising frame";

    /**
     * Static list shared across calls. loadPromotionInfo assigns a fresh list each time it reaches
     * the message loop and fills it in place, so a parse that fails midway leaves this field
     * holding the messages read before the failure.
     */
    private static List<MessageItem> promotionMessages;
    private static boolean frameLoaded = false;

    /**
     * Whether the device is currently connected to the network.
     * 
     * @param context A context to get the system service.
     * @return true if the device is connected to the network, false otherwise.
     */
    public static boolean isNetworkAvailable(final Context context) {
        // getActiveNetworkInfo gives null when there is no default network, and the null check
        // below turns that into false instead of a NullPointerException.
        final ConnectivityManager manager = ((ConnectivityManager)context
                .getSystemService(Context.CONNECTIVITY_SERVICE));
        final NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Whether the device supports telephony.
     * 
     * @param context Context to get the package manager.
     * @return true if the device supports telephony, false otherwise.
     */
    public static boolean hasTelephony(final Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Scales the bitmap to fit inside maxWidth by maxHeight with its aspect ratio kept, enlarging
     * small bitmaps as well as shrinking large ones. A null bitmap, a non-positive bound or a
     * zero-sized bitmap gives null. When a new bitmap is made, the input is recycled, so callers
     * must use only the returned one from then on.
     */
    public static Bitmap scaleBitmapToFit(final Bitmap bitmap, final int maxWidth,
            final int maxHeight) {
        Bitmap result = null;

        if (bitmap != null) {
            if ((maxWidth > 0) && (maxHeight > 0)) {
                final int actualWidth = bitmap.getWidth();
                final int actualHeight = bitmap.getHeight();

                if ((actualWidth > 0) && (actualHeight > 0)) {
                    // Each ratio says how far one side overshoots its bound, and dividing by the
                    // larger ratio makes the tighter side land exactly on its bound. For 800x600
                    // into 400x400, w is 2 and h is 1.5, so scale is 2 and the result is 400x300.
                    // For 100x50 into 400x400, scale is 0.25 and the result is 400x200.
                    final float w = (float)actualWidth / maxWidth;
                    final float h = (float)actualHeight / maxHeight;

                    final float scale = w > h ? w : h;
                    final int newWidth = (int)(actualWidth / scale);
                    final int newHeight = (int)(actualHeight / scale);

                    // The int casts truncate, so an extreme aspect can give a zero side. 1000x1
                    // into 100x100 has scale 10 and newHeight 0, and then the input is handed back
                    // unscaled and is not recycled.
                    if ((newWidth > 0) && (newHeight > 0)) {
                        if ((actualWidth == newWidth) && (actualHeight == newHeight)) {
                            // An unchanged size still yields a separate mutable copy, so the input
                            // can be recycled below in both branches.
                            result = bitmap.copy(bitmap.getConfig(), true);
                        } else {
                            result = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
                        }

                        bitmap.recycle();
                    } else {
                        result = bitmap;
                    }
                }
            }
        }

        return result;
    }

    public static Bitmap loadBitmap(Context context, Uri uri, int sampleSize, Bitmap.Config inPreferredConfig) {
        Bitmap ret;
        BitmapFactory.Options options = null;
        {
            ret = null;
            // Decode options are filled from the arguments. A null inPreferredConfig leaves the
            // option's default config in place.
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;

            if(inPreferredConfig != null) {
                options.inPreferredConfig = inPreferredConfig;
            }
        }

        AssetFileDescriptor ifd = null;
        // Decoding is switched off, so this always returns null.
        if (false) {
            try {
                ifd = context.getContentResolver().openAssetFileDescriptor(uri, "r");

                ret = BitmapFactory.decodeFileDescriptor(ifd.getFileDescriptor(), null, options);
            } catch (FileNotFoundException exception) {
                Logger.logErrorException(logTag, exception);
            } finally {
                if (ifd != null) {
                    try {
                        ifd.close();
                    } catch (IOException exception) {
                        exception.printStackTrace();
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Scales by the longer side only. A landscape bitmap wider than maxWidth gets width maxWidth,
     * a portrait one taller than maxHeight gets height maxHeight, and the other side follows the
     * aspect ratio. A square bitmap is stretched to exactly maxWidth by maxHeight, whatever its
     * size. A landscape bitmap within maxWidth, or a portrait one within maxHeight, keeps both new
     * sizes at 0 and is returned as is. Otherwise the input is recycled once the new bitmap
     * exists. Null input gives null.
     */
    public static Bitmap scaleBitmapToFill(final Bitmap bitmap, final int maxWidth,
            final int maxHeight) {
        Bitmap result;
        if (bitmap == null) {
            result = null;
        } else {
            //拡縮後のサイズ取得
            float newWidth = 0.f;
            float newHeight = 0.f;
            float actualWidth = bitmap.getWidth();
            float actualHeight = bitmap.getHeight();
            if( actualWidth > actualHeight ) {
                if( actualWidth > maxWidth ) {
                    // maxWidth * actualWidth / actualWidth comes out as maxWidth, so 1200x800 with
                    // maxWidth 600 becomes 600x400. This landscape case checks only the width, so
                    // the resulting height is not compared with maxHeight.
                    newWidth =  maxWidth * actualWidth / actualWidth;
                    newHeight = maxWidth * actualHeight / actualWidth;
                }
            } else if( actualHeight > actualWidth ) {
                if( actualHeight > maxHeight ) {
                    newHeight =  maxHeight * actualHeight / actualHeight;
                    newWidth = maxHeight * actualWidth / actualHeight;
                }
            } else {
                newWidth = maxWidth;
                newHeight = maxHeight;
            }
            // Zero new sizes mean no scaling case applied, for example 300x200 with maxWidth 600,
            // and then the input is returned without being recycled.
            if ( (0.f < newWidth) && (0.f < newHeight) ) {
                // Both pairs are converted to BigDecimal the same way, so this is an exact float
                // comparison. Equal sizes produce a mutable copy so that the recycle below can run
                // in both branches.
                if( (new BigDecimal(actualWidth).equals(new BigDecimal(newWidth)))
                        && (new BigDecimal(actualHeight).equals(new BigDecimal(newHeight))) ) {
                    result = bitmap.copy(bitmap.getConfig(), true);
                } else {
                    // The float sizes are truncated, so a computed 533.33 becomes 533 pixels.
                    result = Bitmap.createScaledBitmap(bitmap, (int)newWidth, (int)newHeight, false);
                }
                bitmap.recycle();
            } else {
                result = bitmap;
            }
        }

        return result;
    }

    /**
     * Read all contents of the response body that HTTP client received.
     * 
     * @param connection The HTTP connection
     * @return All contents of the response body.
     * @throws IOException
     */
    public static String readResponseBody(HttpURLConnection connection) throws IOException {
        // get content
        BufferedReader br = null;
        StringBuilder responseBuffer = new StringBuilder();
        char[] cbuf = new char[4096];
        int len = 0;

        try {
            // Statuses of 400 and above are read from the error stream, so error bodies are
            // returned as text too. A null stream comes from a failed status read, an absent error
            // body or a failed gzip wrap, and it becomes an IOException here.
            final InputStream in = getResponseStream(connection);
            if (in == null) {
                throw new IOException("No response stream");
            }
            // The reader is given no charset, so bytes are decoded with the platform default
            // charset rather than one named in the response headers.
            br = new BufferedReader(new InputStreamReader(in));
            // Reads in 4096-char chunks until end of stream, appending only the len chars each
            // read actually filled.
            while ((len = br.read(cbuf)) != -1) {
                responseBuffer.append(cbuf, 0, len);
            }
        } finally {
            // Closing the reader also closes the wrapped response stream. If the stream was null,
            // no reader was made and br stays null.
            if (br != null) {
                br.close();
            }
        }

        return responseBuffer.toString();
    }

    /**
     * Get the HTTP response stream.
     * 
     * @param conn The HTTP connection
     * @return The HTTP response stream.
     */
    private static InputStream getResponseStream(HttpURLConnection conn) {
        InputStream in = null;
        try {
            // getResponseCode sends the request if it has not been sent yet and can block on the
            // network. Its IOException is caught below.
            int status = conn.getResponseCode();
            // The error stream can be null when the server sent no body, and the null check below
            // passes that through.
            if (status >= 400) {
                in = conn.getErrorStream();
            } else {
                in = conn.getInputStream();
            }
            if (in != null) {
                String encoding = conn.getContentEncoding();
                // Gzip is unwrapped only when the Content-Encoding header names it. The
                // GZIPInputStream constructor reads the gzip header at once, so a body that is not
                // gzip fails here with an IOException.
                if (encoding != null && !encoding.equals("") && encoding != null
                        && encoding.contains("gzip")) {
                    in = new GZIPInputStream(in);
                }
            }
        } catch (IOException e) {
            in = null;
            // Any IOException ends in a null return, which readResponseBody reports as "No
            // response stream".
            e.printStackTrace();
        }
        return in;
    }

    /**
     * Turns a duration in seconds, given as a decimal string, into m:ss, or into H:mm:ss from one
     * hour up. The fraction is dropped, so "215.9" becomes 215 seconds and "3:35", while "3725"
     * gives "1:02:05". Any failure returns null, including a null argument, which String.valueOf
     * turns into the text "null".
     */
    public static String formatDuration(String duration) {
        String ret = null;
        try {
            final int totalSeconds = new BigDecimal(String.valueOf(duration)).setScale(1,
                    BigDecimal.ROUND_DOWN).intValue();
            final int HOUR_MINUTES = 3600;
            SimpleDateFormat format;
            if (HOUR_MINUTES <= totalSeconds)
                format = new SimpleDateFormat("H:mm:ss");
            else
                format = new SimpleDateFormat("m:ss");

            // Today's midnight is the base. Setting SECOND to the full total lets the lenient
            // Calendar carry the excess into minutes and hours when getTime normalizes it. H is
            // hour of day, so 24 hours or more wrap around: 90000 seconds gives "1:00:00".
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.set(Calendar.SECOND, totalSeconds);

            ret = format.format(cal.getTime());
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Treats the input as a size in kilobytes: it divides by 1024, rounds to one decimal place and
     * appends "MB". "2560" gives "2.5MB", and "1000" gives 0.977, which rounds to "1.0MB". A null
     * or non-numeric argument throws from parseFloat to the caller.
     */
    public static String formatFileSize(String filesize) {
        Float tmp = Float.parseFloat(filesize);
        Float filesizeFloat = tmp;
        filesizeFloat = filesizeFloat / 1024;
        filesizeFloat = Math.round(filesizeFloat * 10) / 10f;
        filesize = filesizeFloat + "MB";
        return filesize;
    }

    /**
     * Enforce common style for pink button : add listener to changing to selector background to
     * pink.
     * 
     * @param button The button view.
     */
    public static void setPinkButtonStyle(View button) {

        // The base drawable is set first, so the button looks right before any touch. The listener
        // then swaps backgrounds by hand and replaces any touch listener set earlier on this view.
        button.setBackgroundResource(R.drawable.btn_common_pink);
        button.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // Down marks the view pressed and shows the selector. Cancel, outside and up
                    // all restore the plain pink drawable, so ending the gesture in any of these
                    // ways drops the pressed look.
                    case MotionEvent.ACTION_DOWN: {
                        button.setPressed(true);
                        button.setBackgroundResource(R.drawable.btn_common_pink_selector);
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                    case MotionEvent.ACTION_UP: {
                        button.setBackgroundResource(R.drawable.btn_common_pink);
                        break;
                    }
                    default:
                        break;
                }
                // Returning false leaves the event unconsumed, so the view's own touch handling,
                // including its click listener, still runs after the background swap.
                return false;
            }
        });
    }

    /**
     * Enforce common style for toggle button : add listener to changing to selector background
     * while pressed.
     * 
     * @param button The button view.
     */
    public static void setToggleButtonStyle(View button, boolean isToggle) {

        // With isToggle true, the button rests on white and shows the white list selector while
        // pressed. With false, it behaves like the pink style.
        if (isToggle == true) {
            button.setBackgroundResource(R.color.white);
        } else {
            button.setBackgroundResource(R.drawable.btn_common_pink);
        }
        button.setOnTouchListener(new View.OnTouchListener() {
            // Copies the flag into the listener, so both touch branches read the value given at
            // setup time.
            final boolean setToggle = isToggle;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        button.setPressed(true);
                        if (setToggle == false) {
                            button.setBackgroundResource(R.drawable.btn_common_pink_selector);
                        } else {
                            button.setBackgroundResource(R.drawable.list_selector_wh);
                        }
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                    case MotionEvent.ACTION_UP: {
                        if (setToggle == false) {
                            button.setBackgroundResource(R.drawable.btn_common_pink);
                        } else {
                            button.setBackgroundResource(R.color.white);
                        }
                        break;
                    }
                    default:
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Enforce common style for black button : add listener to changing to selector background to
     * black.
     * 
     * @param button
     */
    public static void setBlackButtonStyle(View button) {
        // Same pattern as the pink style, but it does not call setPressed on ACTION_DOWN, so only
        // the background changes while the button is touched.
        button.setBackgroundResource(R.drawable.btn_common_black);
        button.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        button.setBackgroundResource(R.drawable.btn_common_black_selector);
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                    case MotionEvent.ACTION_UP: {
                        button.setBackgroundResource(R.drawable.btn_common_black);
                        break;
                    }
                    default:
                        break;
                }
                return false;
            }
        });

    }

    /**
     * Reformat a date string of the form "yyyyMMddHHmmss" with the given pattern.
     * 
     * @param pattern
     * @param dateTimeStr
     * @return the formatted date, or an empty string if it is empty or cannot be parsed
     */
    public static String formatDate(String pattern, String dateTimeStr) {
        String ret = "";
        if (!TextUtils.isEmpty(dateTimeStr)) {
            // One formatter parses the fixed yyyyMMddHHmmss input and is then switched to the
            // output pattern. Both sides therefore use the device's default time zone, and no zone
            // conversion happens.
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            try {
                // Default lenient parsing lets out-of-range fields roll over instead of failing.
                // parse(String) need not consume the whole string, so trailing characters are
                // ignored. Text that cannot be parsed is logged as a warning, and an empty string
                // is returned.
                Date date = format.parse(dateTimeStr);
                format.applyPattern(pattern);
                ret = format.format(date).toString();
                Logger.logDebug(logTag, "ret = " + ret);
            } catch (ParseException e) {
                Logger.logWarningException(logTag, e);
            }
        }
        return ret;
    }

    /**
     * The format of date from 'dateTimeStr' to 'pattern', shifted by a number of days.
     * 
     * @param pattern
     * @param dateTimeStr Must be of this format "yyyyMMddHHmmss"
     * @param offsetInDays
     * @return the formatted date, or an empty string if it is empty or cannot be parsed
     */
    public static String formatDateWithOffset(String pattern, String dateTimeStr, int offsetInDays) {
        String ret = "";
        if (!TextUtils.isEmpty(dateTimeStr)) {
            // Parses like formatDate, then shifts by whole days through Calendar.DATE, which
            // carries into months and years. A negative offset moves back, and 0 gives the same
            // result as formatDate.
            SimpleDateFormat _format = new SimpleDateFormat("yyyyMMddHHmmss");
            Calendar calendar = Calendar.getInstance();
            try {
                calendar.setTime(_format.parse(dateTimeStr));
                calendar.add(Calendar.DATE, offsetInDays);
                Date date = calendar.getTime();
                _format.applyPattern(pattern);
                ret = _format.format(date).toString();
                Logger.logDebug(logTag, "ret = " + ret);
            } catch (ParseException e) {
                Logger.logWarningException(logTag, e);
            }
        }
        return ret;
    }

    /**
     * Whether the Intent with specified action is resolvable.
     * 
     * @param context
     * @param action
     * @return
     */
    public static boolean isIntentResolvable(Context context, String action) {
        // The intent carries only the action. MATCH_DEFAULT_ONLY limits the match to activities
        // declaring the default category, which are the ones an implicit startActivity could pick.
        Intent intent = new Intent(action);
        PackageManager pm = context.getPackageManager();
        if (pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Get the version of the application.
     * 
     * @param context
     * @return the versionCode of the application.
     */
    public static int getVersionCode(Context context) {
        // The app queries its own package, so the -1 from the NameNotFoundException branch marks a
        // failed lookup rather than a real version.
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    0);
            return pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logWarningException(logTag, e);
            return -1;
        }
    }

    /**
     * Whether the specified URL is corresponding to a media file stored in the app's private
     * media directory.
     * 
     * @param context
     * @param url
     * @return
     */
    public static boolean isMediaFile(final Context context, final String url) {
        // getDir returns the app-private directory named "media" and creates it when missing. The
        // test is a plain string prefix on its absolute path, with no normalization of the URL. An
        // empty URL or a null context gives false before getDir is reached.
        return !TextUtils.isEmpty(url) && context != null
                && url.startsWith(context.getDir("media", Context.MODE_PRIVATE).getAbsolutePath());
    }

    /**
     * Decodes percent-encoded text as UTF-8 while keeping plus signs literal. Empty input gives
     * null. If decoding throws, the stack trace is printed and the partly rewritten, undecoded
     * text is returned.
     */
    public static String decodeUrlText(StringBuilder responseBuffer) {
        String query = null;
        try {
            query = responseBuffer.toString();
            if (TextUtils.isEmpty(query)) {
                return null;
            }
            // A percent sign not followed by two hex digits would make URLDecoder throw, so it is
            // escaped first: "100%" becomes "100%25" and decodes back to "100%".
            query = query.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
            // URLDecoder reads "+" as a space, so escaping it first keeps it a plus: "a+b%20c"
            // decodes to "a+b c".
            query = query.replaceAll("\\+", "%2B");

            query = URLDecoder.decode(query, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return query;
    }

    /**
     * Clear the cookie and cache of the specified {@code Context}.
     * 
     * @param context used to clear cache
     * @return true if there is no issue otherwise false
     */
    public static boolean clearWebCache(final Context context) {
        // A throwaway WebView is created only to reach clearCache(true), which drops the disk
        // cache as well as the memory cache. The cookies removed are all those in the process-wide
        // CookieManager. Any exception makes the result false.
        boolean result = true;
        try {
            final WebView webview = new WebView(context);
            webview.clearCache(true);// clear cache

            final CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    /**
     * Partition an original list into smaller lists of size n.
     * 
     * @param list original list
     * @param n the size of sub-list
     * @return a list of sub-list after partition
     */
    public static <T> List<List<T>> partition(final List<T> list, final int n) {
        // Splits the list into consecutive chunks of n, with a shorter last chunk. 7 items with n
        // 3 give 7/3 = 2 plus 1 for the remainder, so the chunks are [0,3), [3,6) and [6,7). Each
        // chunk is copied into its own ArrayList, so changing a chunk leaves the source list
        // alone. A null or empty list, or n of 0 or less, gives an immutable empty list.
        List<List<T>> allSubLists;

        if (list != null && !list.isEmpty() && n > 0) {
            final int numOfSubLists = list.size() / n + (list.size() % n > 0 ? 1 : 0);

            allSubLists = new ArrayList<List<T>>(numOfSubLists);

            for (int i = 0; i < numOfSubLists; i++) {
                allSubLists.add(new ArrayList<T>(list.subList(i * n,
                        Math.min((i + 1) * n, list.size()))));
            }
        } else {
            allSubLists = Collections.<List<T>> emptyList();
        }

        return allSubLists;
    }

    /**
     * Joins the app front domain from PreferenceStore with "/v2/artists/<id>/photo". The id is
     * inserted as given, without URL encoding. An empty or null id gives null.
     */
    public static String getArtistPhotoUrl(final Context context, final String photoId) {
        String photoUrl = null;

        if (!TextUtils.isEmpty(photoId)) {
            photoUrl = PreferenceStore.getAppFront2Domain(context)
                    + String.format("/v2/artists/%s/photo", photoId);
        }

        return photoUrl;
    }

    /**
     * Ellipsize the text of a {@code TextView}.
     * 
     * @param textView
     * @param numOfLines The number of lines to which the text is limited.
     * @return true if the text is ellipsized.
     */
    public static boolean ellipsizeToLines(final TextView textView, final int numOfLines) {
        // Needs a laid-out TextView, because before layout getLineCount reports 0 and nothing
        // changes. The widths of the first numOfLines lines are summed into textAreaHeight. The
        // whole text is then cut with an end ellipsis to fit that single width, so two lines of
        // 300 pixels give a 600-pixel budget.
        boolean ellipsized = false;

        if (numOfLines < textView.getLineCount()) {
            float textAreaHeight = 0;
            for (int i = 0; i < numOfLines; ++i) {
                textAreaHeight += textView.getLayout().getLineMax(i);
            }

            final CharSequence ellipsizedText = TextUtils.ellipsize(textView.getText(),
                    textView.getPaint(), textAreaHeight, TextUtils.TruncateAt.END);
            textView.setText(ellipsizedText);

            ellipsized = true;
        }

        return ellipsized;
    }

    /**
     * parseInt accepts an optional leading sign. It rejects null, blanks, decimals and values
     * outside int range, so "3000000000" gives false.
     */
    public static boolean isInteger(String string) {
        try {
            Integer.parseInt(string);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The third argument is passed as the span end, not as a length, and that end is exclusive.
     * Start 2 and length 5 strike characters 2 to 4.
     */
    public static SpannableStringBuilder strikethroughText(final String text, final int start,
            final int length) {
        final SpannableStringBuilder builder = new SpannableStringBuilder(text);
        builder.setSpan(new StrikethroughSpan(), start, length, 0);
        return builder;
    }

    /**
     * commit writes synchronously, so updateVisibility can read the stored time as soon as this
     * returns. The value is stored in epoch milliseconds under "close_date".
     */
    public static void saveCloseDate(Context context) {

        Date date = Calendar.getInstance().getTime();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("close_date", date.getTime()).commit();
    }

    /**
     * Shows the view when clearflag is set and either no close date is saved or at least 30 days
     * have passed since it; otherwise hides it.
     *
     * @param context
     * @param view
     * @param track
     */
    public static void updateVisibility(Context context, boolean clearflag, View view,
            MediaParcelable track) {
        if (clearflag == true) {
            Date date = Calendar.getInstance().getTime();
            long millisec_currenttime = date.getTime();

            // A stored 0, or a missing key, which also reads as 0, counts as never closed and
            // shows the view.
            if (PreferenceManager.getDefaultSharedPreferences(context).getLong(
                    "close_date", 0) > 0) {

                long diff = millisec_currenttime - PreferenceManager.getDefaultSharedPreferences(context).getLong("close_date", 0);
                // Integer division counts whole days, so 29 days and 23 hours count as 29 and keep
                // the view hidden. A clock set back before the saved time gives a negative count,
                // which hides the view as well.
                long diffDays = diff/ (24 * 60 * 60 * 1000);

                if (diffDays >= 30) {
                    view.setVisibility(View.VISIBLE);
                } else {
                    // Only a VISIBLE view is switched to GONE, so an INVISIBLE view keeps that
                    // state.
                    if (view.getVisibility() == View.VISIBLE) {
                        view.setVisibility(View.GONE);
                    }
                }
            } else {
                view.setVisibility(View.VISIBLE);
            }
        } else {
            if (view.getVisibility() == View.VISIBLE) {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resource names cannot contain "-", so "store-title" is looked up as "store_title" among this
     * package's strings. An unknown name gives identifier 0, and getString then throws
     * Resources.NotFoundException.
     */
    public static String getStringResourceByName(Context context, String name) {
        String packageName = context.getPackageName();
        int resId;

        if(name.contains("-")) {
            name = name.replace("-", "_");
        }

        resId = context.getResources().getIdentifier(name, "string", packageName);
        return context.getResources().getString(resId);
    }

    public static void setTextColorByState(TextView view, boolean isEnabled, Context context) {
        if (isEnabled) {
            view.setTextColor(context.getResources().getColor(R.color.settings_item_title));
        } else {
            view.setTextColor(context.getResources().getColor(R.color.settings_item_summary));
        }
    }

    /**
     * densityDpi over DENSITY_DEFAULT (160) is the scale factor, so 16dp on a 480 dpi screen gives
     * 16 * 3 = 48 pixels. The result is not rounded.
     */
    public static float dpToPx(float dp, Context context){
        DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();

        return dp * ((float) displaymetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public static void hideKeyboard(Activity act) {
        // hideSoftInputFromWindow needs a window token, which is taken from the focused view. With
        // no focused view, nothing is hidden.
        View view = act.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) act
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Checking current app is running in background or not.
     *
     * @param context
     * @return true if app is in background, false otherwise
     */
    public static boolean isAppInBackground(Context context) {
        // Looks at the top activity of the single most recent task. The app counts as in the
        // background only when that activity belongs to another package, so an empty task list
        // gives false.
        boolean isInBackground = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfos = activityManager.getRunningTasks(1);

        if (!taskInfos.isEmpty()) {
            ComponentName componentInfo = taskInfos.get(0).topActivity;
            if (!componentInfo.getPackageName().equals(context.getPackageName())) {
                isInBackground = true;
            }
        }
        return isInBackground;
    }

    /**
     * Cancel the alarms of notifications related to AlarmScreenActivity
     *
     * @param id UniqueId Alarm
     * @param context
     */
    public static void cancelAlarmNotification(long id, final Context context) {
        // Only the intent saved by AlarmScreenActivity can be cancelled, and only when its "id"
        // extra matches. AlarmManager.cancel matches pending intents by intent equality, which
        // ignores extras, so this rebuilt service PendingIntent with request code 0 finds an alarm
        // scheduled from an equal intent. Clearing savedIntent afterwards makes a repeat call with
        // the same id do nothing.
        if (AlarmScreenActivity.savedIntent != null && AlarmScreenActivity.savedIntent.getLongExtra("id", -1) == id) {
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, AlarmScreenActivity.savedIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            AlarmScreenActivity.savedIntent = null;
        }
    }

    /**
     * Needs exactly "24" bits and one of the listed rates, so 16-bit audio at 96000 does not
     * qualify. Null for either value gives false.
     */
    public static boolean isHiResSupported(final String sampleRate, final String bitsPer) {
        return (sampleRate != null && bitsPer != null) && bitsPer.equals("24") && hiResSampleRates.contains(sampleRate);
    }

    public static boolean hasHiResTrack(final List<MediaParcelable> tracks) {
        // Returns on the first hi-res track and skips null entries. The list itself must not be
        // null.
        for (final MediaParcelable track : tracks) {
            if (track != null && AdvertisingHelper.isHiResSupported(track.getSampleRate(), track.getBitsPer())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the ellipsis from the current layout, which records it only when the TextView applies
     * its own ellipsize setting. A TextView that has not been laid out yet has no layout and gives
     * false. Only the last line's ellipsis count is checked.
     */
    public static boolean isTextEllipsized(final TextView textView) {
        final Layout layout = textView.getLayout();
        if (layout == null) {
            return false;
        }

        final int linecount = layout.getLineCount();
        if (linecount <= 0) {
            return false;
        }

        return linecount > 0 && layout.getEllipsisCount(linecount - 1) > 0;
    }

    /**
     * The first file decides the form. For "HIRES", the hi-res text is built from that file's rate
     * and bit, each left empty when null. Otherwise each non-empty quality is joined with "/", so
     * qualities "320" and "128" give "320/128" inside the kbps format, which then goes into the
     * regular bitrate text. A null or empty list, or a first file with null quality, gives an
     * empty string.
     */
    public static String getQualityText(final ArrayList<MusicFile> musicFiles, final Context context) {
        String result;
        if (musicFiles == null || musicFiles.size()<=0) {
            result = "";
        } else if (musicFiles.get(0).quality!=null && musicFiles.get(0).quality.equals("HIRES")) {
            result = context.getString(R.string.store_track_bitrate_hires, musicFiles.get(0).rate!=null ? context.getString(R.string.format_khz, musicFiles.get(0).rate) : "", musicFiles.get(0).bit!=null ? context.getString(R.string.format_bits, musicFiles.get(0).bit) : "");
        } else if (musicFiles.get(0).quality!=null) {
            String quality = "";
            for (int i=0; i<musicFiles.size(); i++) {
                MusicFile item = musicFiles.get(i);
                if(!TextUtils.isEmpty(item.quality)) {
                    quality +=  item.quality;
                    if(i<musicFiles.size()-1) {
                        quality +="/";
                    }
                }
            }
            result = !TextUtils.isEmpty(quality) ? context.getString(R.string.store_track_bitrate_regular, context.getString(R.string.format_lower_kbps,quality)): "";
        } else {
            result = "";
        }
        return result;
    }

    /**
     * Same steps as ellipsizeToLines, with the line count fixed at 2.
     */
    public static boolean ellipsizeToTwoLines(final TextView textView) {
        boolean ellipsized = false;
        final int numLines = 2;
        if (numLines < textView.getLineCount()) {
            float textAreaHeight = 0;
            for (int i = 0; i < numLines; ++i) {
                textAreaHeight += textView.getLayout().getLineMax(i);
            }

            final CharSequence ellipsizedText = TextUtils.ellipsize(textView.getText(),
                    textView.getPaint(), textAreaHeight, TextUtils.TruncateAt.END);
            textView.setText(ellipsizedText);

            ellipsized = true;
        }

        return ellipsized;
    }

    /**
     * A track has a price when its price map has a non-empty "include" value. For an album, the
     * regular "include" value is replaced by the discount one whenever the discount map has that
     * key, so a regular "250" with a discount "" gives false. Other response types give false.
     */
    public static boolean hasPrice(BaseResponseData responseData) {
        boolean ret = false;
        if (responseData instanceof Track2) {
            Track2 track = (Track2) responseData;
            if(track.price != null) {
                if (!track.price.isEmpty()) {
                    if (track.price.containsKey("include")) {
                        ret = !TextUtils.isEmpty(track.price.get("include"));
                    }
                }
            }
        } else if(responseData instanceof Album2) {
            Album2 album = (Album2) responseData;
            if(album.price != null) {
                if (!album.price.isEmpty()) {
                    if (album.price.containsKey("include")) {
                        String price = album.price.get("include");
                        if (album.discountPrice != null && !album.discountPrice.isEmpty()) {
                            if (album.discountPrice.containsKey("include")) {
                                price = album.discountPrice.get("include");
                            }
                        }
                        ret = TextUtils.isEmpty(price) ? false : true;
                    }
                }
            }
        }
        return ret;
    }

    public static void clearAppDataFlag(final Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("key_clear_app_data", false);
        editor.commit();
    }

    /**
     * A missing key reads as true, so a fresh install reports that data should be cleared until
     * clearAppDataFlag stores false.
     */
    public static boolean shouldClearAppData(final Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("key_clear_app_data", true);
    }

    /**
     * Reads per-screen promotion JSON from default preferences under "promotion_list_key". It is
     * an object keyed by screenName; each value holds "screen_name" and a "messages_list" array of
     * objects with "message_type", "message_content" and an optional "message_link". An empty
     * stored string gives an empty ScreenMessages with no messages set. A missing screen or list,
     * any message lacking type or content, or any JSON error gives null for the whole screen.
     */
    public static ScreenMessages loadPromotionInfo(Context context, String screenName){
        ScreenMessages screenMessages = new ScreenMessages();
        JSONObject jsonObj = null;
        String promotionListKey = "promotion_list_key";

        if(promotionListKey == null || TextUtils.isEmpty(promotionListKey)) {
            return null;
        } else {
            String jsonStr = PreferenceManager.getDefaultSharedPreferences(context).getString(promotionListKey, "");
            if(TextUtils.isEmpty(jsonStr)) {
                return screenMessages;
            }
            try {
                jsonObj = new JSONObject(jsonStr);
                if(jsonObj == null || jsonObj.isNull(screenName)) {
                    return null;
                }
                // The screen entry is re-parsed from its string form, so it works whether it was
                // stored as a nested object or as a string holding JSON.
                JSONObject resultObj = new JSONObject(jsonObj.get(screenName).toString());
                if(resultObj.isNull("messages_list")) {
                    return null;
                }
                JSONArray jsonMessages = new JSONArray(resultObj.get("messages_list").toString());
                // get throws JSONException when "screen_name" is absent, and that ends in a null
                // return.
                screenMessages.setScreenName(resultObj.get("screen_name").toString());

                MessageItem messageItem = null;
                String messageType, messageContent, messageLink;
                promotionMessages = new ArrayList<MessageItem>();
                for(int i=0; i<jsonMessages.length(); i++){
                    JSONObject message = jsonMessages.getJSONObject(i);
                    // One bad message rejects the whole screen. Messages added before it stay in
                    // the shared field but are not returned.
                    if(message.isNull("message_content") || message.isNull("message_type")) {
                        return null;
                    } else {
                        messageType = message.getString("message_type").toString();
                        messageContent = message.getString("message_content").toString();
                        // A missing or JSON-null link is stored as null, which buildAdView reads
                        // as a message without a link.
                        messageLink = !message.isNull("message_link") ? message.getString("message_link").toString() : null;
                        messageItem = new MessageItem(messageType, messageContent, messageLink);
                        promotionMessages.add(messageItem);
                    }
                }
                screenMessages.setMessages( promotionMessages );
            } catch (JSONException e) {
                return null;
            }
        }
        return screenMessages;
    }

    /**
     * Builds a fresh view tree from the screen's promotion messages. A null from loadPromotionInfo
     * returns null without inflating anything, and any exception while building also returns null;
     * showAdFrames treats both as nothing to show. Each text message adds its own row, while all
     * picture messages share the single img_advertising view. Types other than "Text" and
     * "Picture" are skipped.
     */
    private static View buildAdView(final BaseActivity activity, Context context, LayoutInflater inflater, String prefScreenName){
        LinearLayout textFrameView = null;
        try{
            ScreenMessages screenMessages = loadPromotionInfo(context, prefScreenName);
            if (screenMessages != null) {
                textFrameView = (LinearLayout) inflater.inflate(R.layout.fragment_advertising, null);
                LinearLayout frameTextMessage = (LinearLayout) textFrameView.findViewById(R.id.ll_text_frame);
                LinearLayout frameImageMessage = (LinearLayout) textFrameView.findViewById(R.id.ll_img_frame);

                for (final MessageItem itemMessage : screenMessages.getMessages()) {
                    switch (itemMessage.getType()) {
                        case "Text":
                            LinearLayout itemTextMessageLayout = (LinearLayout) inflater.inflate(R.layout.fragment_text_frame, null);
                            ImageView icon = (ImageView) itemTextMessageLayout.getChildAt(0);
                            TextView itemTextView = (TextView) itemTextMessageLayout.getChildAt(1);
                            // Rows without a link get the alert_fail icon and plain text. Rows
                            // with a link get the caution icon, underlined text, the pink selector
                            // color and a click that opens the link through the activity.
                            if(TextUtils.isEmpty(itemMessage.getLink())){
                                icon.setImageResource(R.drawable.alert_fail);
                            }else {
                                icon.setImageResource(R.drawable.icon_common_caution);
                                itemTextView.setPaintFlags(itemTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                                itemTextView.setTextColor(context.getResources().getColorStateList(R.color.font_color_pink_selector_text_advertising));
                                itemTextView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Go to a browser for link
                                        activity.openBrowser(itemMessage.getLink());
                                    }
                                });
                            }
                            itemTextView.setText(itemMessage.getContent());
                            frameTextMessage.addView(itemTextMessageLayout);
                            // Each container is made visible when a message of its type is added
                            // to it.
                            frameTextMessage.setVisibility(View.VISIBLE);
                            break;
                        case "Picture":
                            // Every picture message reuses this one view, so with several pictures
                            // each download targets it and the one that finishes last is shown.
                            // The last picture with a link sets the click listener.
                            ImageView mAdvImageView = (ImageView) frameImageMessage.findViewById(R.id.img_advertising);
                            // The download runs on a background thread, and the bitmap is set on
                            // the UI thread when it is done. A failed download sets null, which
                            // clears the image.
                            new ImageDownloadTask(mAdvImageView).execute(itemMessage.getContent());
                            if(!TextUtils.isEmpty(itemMessage.getLink())){
                                mAdvImageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Go to a browser for link
                                        activity.openBrowser(itemMessage.getLink());
                                    }
                                });
                            }
                            frameImageMessage.setVisibility(View.VISIBLE);
                            break;
                    }
                }
            }
        } catch (Exception ex) {
            return null;
        }
        return textFrameView;
    }

    /**
     * Show Advertising Frames
     * @param view View
     * @param ctx Activity Context
     * @param inflater
     * @param frameIdList  Frame Id List
     * @param prefScreenName Preference ScreenName
     */
    public static void showAdFrames(final BaseActivity activity, View view, Context ctx, LayoutInflater inflater, ArrayList<Integer> frameIdList, String prefScreenName){
        try{
            // A new ad view is built for each frame id, re-reading preferences each time, because
            // one view can be attached to only one parent. A frame whose view cannot be built is
            // hidden. If any step throws, for example for an id missing from the view, the message
            // is logged and the remaining frames are skipped.
            for(int frameId : frameIdList) {
                View textFrameView = AdvertisingHelper.buildAdView(activity, ctx, inflater,prefScreenName);
                FrameLayout frameTextMessage = (FrameLayout) view.findViewById(frameId);
                if (textFrameView != null){
                    // Old content is removed first, so repeated calls do not stack ads in the same
                    // frame.
                    frameTextMessage.removeAllViews();
                    frameTextMessage.addView(textFrameView);
                } else {
                    frameTextMessage.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex){
            Log.e(frameErrorTag, ex.getMessage());
        }
    }

    /**
     * Collects the distinct album ids of the files that MediaFileRemover lists. A null id is kept
     * as a null element, and a null or empty list gives an empty set.
     */
    public static Set<String> getAlbumIds(Context m_context) {
        List<MediaParcelable> mediaList = MediaFileRemover.getAllFiles(m_context);
        Set<String> albumIds = new HashSet<>();

        if (mediaList != null && mediaList.size() > 0) {
            // Loop through all tracks and get album id
            for (MediaParcelable track: mediaList){
                albumIds.add(track.getAlbumId());
            }
        }

        return albumIds;
    }

    /**
     * Same steps as getAlbumIds, collecting artist ids instead.
     */
    public static Set<String> getArtistIds(Context m_context) {
        List<MediaParcelable> mediaList = MediaFileRemover.getAllFiles(m_context);
        Set<String> artistIds = new HashSet<>();

        if (mediaList != null && mediaList.size() > 0) {
            // Loop through all tracks and get artist id
            for (MediaParcelable track: mediaList){
                artistIds.add(track.getArtistId());
            }
        }

        return artistIds;
    }

    /**
     * Downloads one image off the UI thread and hands it to the target view in onPostExecute,
     * which AsyncTask runs on the UI thread. The task holds the view until it ends.
     */
    private static class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
        ImageView target;

        public ImageDownloadTask(ImageView target) {
            this.target = target;
        }

        @Override
        protected Bitmap doInBackground(String ... urls) {
            return downloadBitmap(urls);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showBitmap(result);
        }

        protected Bitmap downloadBitmap(String ... params) {
            // Only the first URL is used. Any failure, including a stream that BitmapFactory
            // cannot decode, leaves the bitmap null, and the stream is closed in the finally block
            // whenever it was opened.
            String url = params[0];
            Bitmap bitmap = null;
            InputStream in = null;
            try {
                in = new URL(url).openStream();
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("DownloadImageTask: ", e.getMessage());
            } finally {
                try {
                    if(in != null){ in.close(); }
                } catch (Exception e) {
                }
            }
            return bitmap;
        }

        protected void showBitmap(Bitmap result) {
            target.setImageBitmap(result);
        }
    }

    public static boolean isHiresDevice(Context context) {
        // False when the flag was never stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_support_hires_device", false);
    }


    /*
     * Get the genre title for a genre path; unknown paths are returned unchanged
     */
    public static String getGenreTitle(Context ctx, String genreCode) {
        // A null genreCode makes the string switch throw NullPointerException. The "daily", plain
        // and "dailye" ranking paths of a genre share one title.
        String genreTitle = genreCode;

        switch(genreCode){
            case "/genre/j-pop/":
                genreTitle = ctx.getResources().getString(R.string.store_genre_jpop);
                break;

            case "/genre/anime/":
                genreTitle = ctx.getResources().getString(R.string.store_genre_anime);
                break;

            case "/genre/tv/":
                genreTitle = ctx.getResources().getString(R.string.store_genre_drama_movie_cm);
                break;

            case "/genre/j-hip-hop-reggae/":
                genreTitle = ctx.getResources().getString(R.string.store_genre_hiphop_j);
                break;

            case "/genre/j-rock/":
                genreTitle = ctx.getResources().getString(R.string.store_genre_rock_j);
                break;

            case "/genreranking/j-dance/daily/":
            case "/genreranking/j-dance/":
            case "/genreranking/j-dance/dailye/":
                genreTitle = ctx.getResources().getString(R.string.store_genre_dance_j);
                break;

            case "/genre/yougaku/":
                genreTitle = ctx.getResources().getString(R.string.store_genre_pop_music);
                break;

            case "/genre/pop/":
                genreTitle = ctx.getResources().getString(R.string.store_genre_pop);
                break;

            case "/genre/hip-hop-r-b/":
                genreTitle = ctx.getResources().getString(R.string.store_genre_pop_hiphop);
                break;

            case "/genre/rock/":
                genreTitle = ctx.getResources().getString(R.string.store_genre_pop_rock);
                break;

            case "/genre/dance/":
                genreTitle = ctx.getResources().getString(R.string.store_genre_pop_dance);
                break;

            case "/genre/k-pop/":
                genreTitle = ctx.getResources().getString(R.string.store_genre_kpop);
                break;

            case "/genre/kayoukyoku-enka/":
                genreTitle = ctx.getResources().getString(R.string.store_genre_popular_song);
                break;

            case "/genreranking/jazz/daily/":
            case "/genreranking/jazz/":
            case "/genreranking/jazz/dailye/":
                genreTitle = ctx.getResources().getString(R.string.store_genre_jazz);
                break;

            case "/genreranking/classic/daily/":
            case "/genreranking/classic/":
            case "/genreranking/classic/dailye/":
                genreTitle = ctx.getResources().getString(R.string.store_genre_classic);
                break;

            case "/genre/owarai-koukaon/":
                genreTitle = ctx.getResources().getString(R.string.store_genre_comedy_se);
                break;

            case "/genre/kids-family/":
                genreTitle = ctx.getResources().getString(R.string.store_genre_kids_family);
                break;

            case "/special/100212/":
                genreTitle = ctx.getResources().getString(R.string.store_genre_by_age_hits);
                break;

            default:
                break;
        }

        return genreTitle;
    }

    /*
     * Get all genre URLs
     */
    public static String getGenreUrl(Context ctx, String genreTitle) {
        // Maps a display title to a genre page URL. On a stage server the main resource is used,
        // and on any other server the "_test" resource is used; some titles have one resource for
        // every server. An unknown title leaves an empty URL. On production, the dev store host in
        // the chosen URL is then swapped for the production store host.
        String url = "";
        String finalUrl = "";
        boolean isStage = isStageServer(ctx);

        switch(genreTitle) {
            case "J-POP":
                url = isStage ? ctx.getResources().getString(R.string.j_pop_url) : ctx.getResources().getString(R.string.j_pop_url_test);
                break;

            case "アニメ":
                url = isStage ? ctx.getResources().getString(R.string.anime_url) : ctx.getResources().getString(R.string.anime_url_test);
                break;

            case "ドラマ/CM/映画":
                url = isStage ? ctx.getResources().getString(R.string.tv_url) : ctx.getResources().getString(R.string.tv_url_test);
                break;

            case "邦楽ヒップホップ/R&B/レゲエ":
                url = isStage ? ctx.getResources().getString(R.string.hip_hop_url) : ctx.getResources().getString(R.string.hip_hop_url_test);
                break;

            case "邦楽ロック":
                url = isStage ? ctx.getResources().getString(R.string.j_rock_url) : ctx.getResources().getString(R.string.j_rock_url_test);
                break;

            case "邦楽ダンス/エレクトロニカ":
                url = ctx.getResources().getString(R.string.j_dance_daily_url);
                break;

            case "洋楽総合":
            case "洋楽ポップス":
            case "洋楽ヒップホップ/R&B/レゲエ":
            case "洋楽ロック":
            case "洋楽ダンス/エレクトロニカ":
                url = isStage ? ctx.getResources().getString(R.string.yougaku_url) : ctx.getResources().getString(R.string.yougaku_url_test);
                break;

            case "K-POP/ワールド・ミュージック":
                url = isStage ? ctx.getResources().getString(R.string.k_pop_url) : ctx.getResources().getString(R.string.k_pop_url_test);
                break;

            case "歌謡曲/演歌":
                url = isStage ? ctx.getResources().getString(R.string.kayoukyoku_url) : ctx.getResources().getString(R.string.kayoukyoku_url_test);
                break;

            case "ジャズ":
                url = ctx.getResources().getString(R.string.jazz_daily_url);
                break;

            case "クラシック":
                url = ctx.getResources().getString(R.string.classic_daily_url);
                break;

            case "お笑い・効果音":
                url = isStage ? ctx.getResources().getString(R.string.koukaon_url) : ctx.getResources().getString(R.string.koukaon_url_test);
                break;

            case "キッズ・ファミリー":
                url = isStage ? ctx.getResources().getString(R.string.family_url) : ctx.getResources().getString(R.string.family_url_test);
                break;

            case "年代別ヒット曲":
                url = ctx.getResources().getString(R.string.special_url);
                break;

            default:
                break;
        }

        // Only the dev host is rewritten, and only on production. Stage and dev servers keep the
        // resource URL as it is.
        finalUrl = isProductionServer(ctx) ? url.replace("store-dev.example", "store.example") : url;
        Logger.logDebug(logTag, "getLinkGenre(), finalUrl = " + finalUrl);
        return finalUrl;
    }

    /*
     * Check if the current server is Dev
     */
    public static boolean isDevServer(final Context context){
        // The three server checks compare the stored server domain with a string resource by exact
        // equality. A domain matching none of them makes all three false, and their callers then
        // take their fallback branch.
        return PreferenceStore.getServerDomain(context).equals(context.getString(R.string.server_domain_appfront_develop));
    }

    /*
     * Check if the current server is Stage
     */
    public static boolean isStageServer(final Context context){
        return PreferenceStore.getServerDomain(context).equals(context.getString(R.string.server_domain_appfront_stage));
    }

    /*
     * Check if the current server is Production
     */
    public static boolean isProductionServer(final Context context){
        return PreferenceStore.getServerDomain(context).equals(context.getString(R.string.server_domain_appfront));
    }

    /*
     * Detect image orientation from Exif data and return rotation = 0, 90, 180 or 270
     */
    public static float getImageRotation(final String imagePath) {
        // Mirrored orientations such as flips and transpose fall to the default and give 0. A file
        // whose Exif data cannot be read also gives 0.
        float rotation = 0.0f;
        try {
            File imageFile = new File(imagePath);
            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());

            // We only recognize a subset of orientation tag values.
            switch (exif.getAttributeInt(
                            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {

                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90.0f;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180.0f;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270.0f;
                    break;

                case ExifInterface.ORIENTATION_UNDEFINED:
                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    break;
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        return rotation;
    }

    /*
     * Convert a Megaplus scheme URL into the web URL to load; other URLs are returned unchanged
     */
    public static String getFinalUrl(Context ctx, String url) {
        // Rewrites links whose scheme and host match the configured resources. A path containing
        // the genre key but not the special host becomes the formatted ichoshi_url page. A path
        // containing the special host gets its store host set for the current server and is
        // appended to basic_loadurl. Anything else is returned as given. The scheme and host
        // checks call contains on the resource strings, so substrings of them match too.
        Uri data = Uri.parse(url);
        String scheme = ctx.getString(R.string.scheme_megaplus);
        String host = ctx.getString(R.string.host_megaplus_loadurl);
        String keyGenre= ctx.getString(R.string.genre_key);
        String specialDomain = ctx.getString(R.string.host_megaplus_special);
        String dataPath = data.getPath();
        // Parsing the already decoded path again decodes any escapes still in it and drops
        // anything from a '?' or '#' onward.
        String decodedPath = Uri.parse(dataPath).getPath();

        String finalUrl = url;

        if((scheme.contains(data.getScheme())) && (host.contains(data.getHost()))
                && (!TextUtils.isEmpty(dataPath)) && (dataPath.contains(keyGenre))
                && (!dataPath.contains(specialDomain)) && (!TextUtils.isEmpty(decodedPath))) {
            // A trailing Unicode replacement character (U+FFFD) in the path becomes "/". Any other
            // path without a trailing "/" gets one added, so
            // "/genre/j-pop" becomes "/genre/j-pop/".
            if(decodedPath.endsWith("\ufffd")){
                decodedPath = decodedPath.substring(0, decodedPath.length() - 1) + "/";

            } else if(!decodedPath.endsWith("/")){
                decodedPath = decodedPath + "/";
            }

            finalUrl = ctx.getString(R.string.ichoshi_url, decodedPath);

        } else if((scheme.contains(data.getScheme())) && (host.contains(data.getHost()))
                && (!TextUtils.isEmpty(dataPath)) && (dataPath.contains(specialDomain))) {
            // In this branch the path, not the whole URL, carries the store host.
            // replaceDomainForEnv sets that host for the current server before basic_loadurl is
            // prefixed.
            url = replaceDomainForEnv(ctx, dataPath);
            finalUrl = ctx.getString(R.string.basic_loadurl) + url;
        }

        Logger.logDebug(logTag, "getFinalURL(), finalURL = " + finalUrl);
        return finalUrl;
    }

    /**
     * Replace WebStore domain according to current server environment
     * @param context
     * @param url
     * @return
     */
    private static String replaceDomainForEnv(final Context context, String url){
        // Check if current server is production
        if(isProductionServer(context) && !url.contains("store.example")){
            // On production, a URL that lacks the production host has a stage or dev host swapped
            // for it. A URL with no known host passes through replaceDomain unchanged. The stage
            // and dev branches work the same way for their own hosts, and a server matching none
            // of the three leaves the URL alone.
            url = replaceDomain(url, "store.example");
        }
        // Check if current server is stage
        else if (isStageServer(context) && !url.contains("store-stage.example")) {
            url = replaceDomain(url,"store-stage.example");
        }
        // Check if current server is dev
        else if(isDevServer(context) && !url.contains("store-dev.example")){
            url = replaceDomain(url,"store-dev.example");
        }

        return url;
    }

    /**
     * Set WebStore domain for current server environment in order to make sure that WebStore works on it
     * @param url
     * @param newDomain Domain for current server environment
     * @return
     */
    private static String replaceDomain(String url, String newDomain){
        // The first known host found decides the swap, checked in the order production, stage,
        // then dev, and every occurrence of it is replaced. A URL naming none of them is returned
        // as given.
        String finalUrl = url;

        // Check if existing domain is production
        if (url.contains("store.example")) {
            finalUrl = url.replace("store.example", newDomain);
        }
        // Check if existing domain is stage
        else if (url.contains("store-stage.example")) {
            finalUrl = url.replace("store-stage.example", newDomain);
        }
        // Check if existing domain is dev
        else if (url.contains("store-dev.example")) {
            finalUrl = url.replace("store-dev.example", newDomain);
        }

        return finalUrl;
    }

    /**
     * Returns the builder with only the access type set from the server. Production gives PRO, dev
     * gives DEV, and stage or any other domain gives PRE. Building the client is left to the
     * caller.
     */
    public static LyrimoClientBuilder createLyrimoClient(final Context context, final LyrimoView view, final LyrimoLyricsParam param) {
        final LyrimoClientBuilder builder = new LyrimoClientBuilder(context, view, param);
        if (isProductionServer(context)) {
            builder.setAccessType(LyrimoAccessType.PRO);
        } else if (isDevServer(context)) {
            builder.setAccessType(LyrimoAccessType.DEV);
        } else {
            builder.setAccessType(LyrimoAccessType.PRE);
        }
        return builder;
    }

    /**
     * Constructs a NotificationChannel, so this needs API 26 or later. The channel with id "30000"
     * gets no sound. Vibration is enabled with a pattern of a single 0, which holds a zero delay
     * and no vibrate segment. A null manager means the channel is built but not registered.
     */
    public static void createNotificationChannel(NotificationManager notificationManager, int importance, CharSequence name, String id) {
        Logger.logDebug(logTag, "createChannelNotifications()");
        NotificationChannel mChannel = new NotificationChannel(id, name, importance);
        if(!TextUtils.isEmpty(id) && TextUtils.equals(String.valueOf(30000),id)) {
            Logger.logDebug(logTag, "setSound for Sleeptimer");
            mChannel.setSound(null, null);
        }
        mChannel.setVibrationPattern(new long[]{0L});
        mChannel.enableVibration(true);
        if(notificationManager != null) {
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Check if a device on Android API 26 or later has a status bar which is larger than 24dp
     *
     * @param context Context of the activity
     */
    private static boolean hasLargeStatusBar(Activity context) {
        // The threshold is 24dp converted to pixels with the system display density. The bar
        // height comes from the framework dimen "status_bar_height" and stays 0 when that is not
        // found. Below API 26, or with a null activity, the answer is false. At 440 dpi the
        // threshold is 2.75 * 24 = 66 pixels, so an 80-pixel bar counts as large.
        final int statusBarThreshold = AdvertisingHelper.getStatusBarThreshold();

        if (context != null && context.getResources() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            int statusBarHeight = 0;
            if (resourceId > 0) {
                statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
            }

            if (statusBarHeight > statusBarThreshold) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the dimension of threshold of status bar
     *
     */
    private static int getStatusBarThreshold() {
        // densityDpi / 160 is the dp-to-pixel factor, and Math.round gives the nearest whole
        // pixel.
        return Math.round((Resources.getSystem().getDisplayMetrics().densityDpi / 160f * 24));
    }

    /**
     * Hide the system bars in immersive mode.
     */
    public static void setImmersiveMode(final Activity context) {
        // Immersive mode with hidden navigation is set in both branches. Only when the status bar
        // is not large does the window also go fullscreen and hide the status bar, so a large bar
        // stays visible. A null activity makes hasLargeStatusBar false, and the null check below
        // then skips everything.
        final int flag = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        if (AdvertisingHelper.hasLargeStatusBar(context)){
            context.getWindow().getDecorView().setSystemUiVisibility(flag);
        }
        else{
            if (context != null) {
                context.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                context.getWindow().getDecorView().setSystemUiVisibility(flag | View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        }
    }

    //Register Cookie for Webview
    private static String createCookie(String cookie_kt, String cookie_session){
        // Builds "name=value; name=value; " for the two cookies. The trailing separator still
        // makes split("; ") yield exactly two entries, because split drops trailing empty strings.
        // Empty inputs produce cookies with empty values.
        Logger.logDebug(logTag, "createCookie");
        return "CRTKT001=" + cookie_kt + "; CRNTK001=" + cookie_session + "; ";
    }

    /*
     * Create the cookie value from the saved login information and
     * set it to the CookieManager for the web store URL.
     *
     * @param context
     */
    public static void setCookieForWebview(final Context context, boolean isLogin){
        Logger.logInfo(logTag, "settingCookieInfoForWebview(), isLogin = " + isLogin);
        String cookie_kt = "";
        String cookie_session = "";

        // Logged-in cookies need all four of session key, auth token, member id and nickname. If
        // any is empty, or isLogin is false, both cookies are set with empty values, which replace
        // any earlier values for the web store URL.
        if(isLogin) {
            // Login user
            final String sessionKey = PreferenceStore.getFrontSession(context);
            final String token = PreferenceStore.getMemberAuthToken(context);
            final String memberId = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("key_alvono_member_registration_id", null);
            final String nickname = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("key_alvono_member_nick_name", null);

            if(!(TextUtils.isEmpty(sessionKey)) && !(TextUtils.isEmpty(token))
                    && !(TextUtils.isEmpty(memberId)) && !(TextUtils.isEmpty(nickname))){
                // Format Member Info
                final CookieMemberInfo memberInfo = new CookieMemberInfo();
                memberInfo.setMemberId(memberId);
                memberInfo.setNickname(nickname);
                memberInfo.setSessionKey(sessionKey);

                // The first cookie holds the member id, nickname and session key in the form
                // CookieFormatter.formatMemberInfo returns. The second holds the token as
                // CookieFormatter.encryptToken returns it.
                cookie_kt = CookieFormatter.formatMemberInfo(context, memberInfo);
                // encrypted token
                cookie_session = CookieFormatter.encryptToken(context, token);
            } else {
                Logger.logWarning(logTag,"Can not create logged in cookie for webview");
            }
        }

        String cookieValue = createCookie(cookie_kt, cookie_session);
        String url = ExternalUrls.getWebStoreUrl(context);
        // setCookie keeps one cookie a call (the rest of a value is read as its attributes)
        for (String cookie : cookieValue.split("; ")) {
            CookieManager.getInstance().setCookie(url, cookie);
        }
    }

    /**
     * Each store below is cleared by its own call. Logout runs first, and
     * MediaUtils.broadcastLibraryUpdate runs only after MediaFileRemover.removeAll. The two
     * preference keys removed hold stored times, so their next reads find no value.
     */
    public static void resetAppDataForDomainSwitch(final Context context) {
        Logger.logDebug(logTag, "resetAppDataForSwitchingDomain");

        // Logout
        // clear token & session, etc.
        LoginHelper.logout(context);
        LoginHelper.clearTokens(context);

        // clear information data
        new InformationLoader(context).deleteAll();

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove("key_information_acquired_time").commit();

        // clear CMS data
        CmsCursorLoader.clearAllCmsTimes(context);
        CmsQuery.clearAll(context);

        // clear favorite data
        final MyArtistManager myArtistManager = new MyArtistManager(context);
        myArtistManager.resetDatabase();

        // clear artist cache data
        new ArtistNewsCache(context).reset();
        new ArtistAlbumCache(context).reset();
        new ArtistMusicCache(context).reset();

        // clear news
        NewsQuery.clearAll(context);

        // clear media
        MediaFileRemover.removeAll(context);
        MediaUtils.broadcastLibraryUpdate(context);

        // clear device white list update TS
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove("key_update_ignore_devices_list_time").commit();
    }

    /**
     * Nulls the app front token, refresh token and member info, clears the front session, and
     * marks the user as logged out with login required, all through PreferenceStore. WebView
     * cookies are left to setCookieForWebview.
     */
    public static void clearLoginPrefs(final Context context) {
        PreferenceStore.clearFrontSession(context);
        PreferenceStore.saveAppFront2Token(context, null);
        PreferenceStore.setRefreshToken(context, null);
        PreferenceStore.setMemberInfo(context, null);
        PreferenceStore.setLoggedOut(context, Boolean.valueOf(true));
        PreferenceStore.setLoginRequired(context, true);
    }
}
