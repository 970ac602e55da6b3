package jp.alvono.android.store.sns;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import jp.alvono.android.store.R;
import jp.alvono.android.store.util.ExternalUrls;
import jp.alvono.android.store.util.TextFormatter;

/**
 * Share links and texts for songs, albums and artists of the web store. Sharing hands the text to
 * the system's share sheet (for LINE, to the LINE app); the networks themselves are not part of
 * this app. SNS types: 0 Twitter, 1 Facebook, 2 mixi, 3 LINE.
 */
public class SnsShareHelper {

    static final String LINE_PACKAGE = "jp.naver.line.android";

    /** Length of a Twitter comment, link included. */
    private static final int TWITTER_COMMENT_MAX = 135;

    /**
     * Store page of a song. With withAffiliate the link carries the affiliate code of the SNS
     * type.
     */
    public static String getAffiliateUrl(Context context, int type, String musicId, boolean withAffiliate) {
        return storeUrl(context, context.getString(R.string.sns_share_music_path, musicId), type, withAffiliate);
    }

    /**
     * Store page for the playing song, which may have no store id: the store's search for its
     * two names, e.g. title and artist.
     */
    public static String getAffiliateUrl(Context context, int type, String name1, String name2,
            boolean withAffiliate) {
        Uri.Builder builder = Uri.parse(ExternalUrls.getWebStoreUrl(context)
                + context.getString(R.string.sns_share_search_path)).buildUpon()
                .appendQueryParameter("keyword", join(" ", name1, name2));
        return appendAffiliate(context, builder, type, withAffiliate);
    }

    public static String getArtistShareUrl(Context context, int type, String artistId, boolean withAffiliate) {
        return storeUrl(context, context.getString(R.string.sns_share_artist_path, artistId), type, withAffiliate);
    }

    public static String getAlbumShareUrl(Context context, int type, String albumId, boolean withAffiliate) {
        return storeUrl(context, context.getString(R.string.sns_share_album_path, albumId), type, withAffiliate);
    }

    private static String storeUrl(Context context, String path, int type, boolean withAffiliate) {
        return appendAffiliate(context, Uri.parse(ExternalUrls.getWebStoreUrl(context) + path).buildUpon(),
                type, withAffiliate);
    }

    /**
     * A type without an affiliate code leaves the link as it is.
     */
    private static String appendAffiliate(Context context, Uri.Builder builder, int type, boolean withAffiliate) {
        String[] codes = context.getResources().getStringArray(R.array.sns_share_affiliate_codes);
        if (withAffiliate && type >= 0 && type < codes.length) {
            builder.appendQueryParameter("affiliate", codes[type]);
        }
        return builder.build().toString();
    }

    public static String buildStoreFeedText(Context context, String title, String artist, String url) {
        return context.getString(R.string.sns_share_song_text, nonNull(title), nonNull(artist), nonNull(url));
    }

    public static String buildAlbumFeedText(Context context, String title, String artist, String url) {
        return context.getString(R.string.sns_share_album_text, nonNull(title), nonNull(artist), nonNull(url));
    }

    public static String buildArtistFeedText(Context context, String artistName, String url) {
        return context.getString(R.string.sns_share_artist_text, nonNull(artistName), nonNull(url));
    }

    public static String buildLineShareText(Context context, String artistName, String url) {
        return buildArtistFeedText(context, artistName, url);
    }

    /**
     * "Listening to ..." followed by the link. When the whole is longer than 135 characters the
     * head is shortened and ends in "…"; the link is never cut.
     */
    public static String getTwitterTypicalComment(Context context, String trackName, String artistName, String url) {
        String head = context.getString(R.string.sns_share_listening, nonNull(trackName), nonNull(artistName));
        String tail = nonNull(url);
        int over = head.length() + 1 + tail.length() - TWITTER_COMMENT_MAX;
        if (over > 0) {
            head = TextFormatter.truncate(head, Math.max(0, head.length() - over - 1));
        }
        return head + " " + tail;
    }

    /**
     * Hands the comment, with the link if the comment lacks it, to the share sheet. Returns false
     * when no app can take it.
     */
    public static boolean postToTwitter(Context context, String comment, String url) {
        return share(context, withLink(comment, url), null);
    }

    /**
     * Facebook takes the picture from the page's og:image itself, so only the names and the link
     * are handed over.
     */
    public static boolean shareToFacebook(Context context, String title, String artist, String url, String imageUrl) {
        return share(context, join("\n", join(" / ", title, artist), url), null);
    }

    public static boolean shareToLine(Context context, String text, String url) {
        return share(context, withLink(text, url), LINE_PACKAGE);
    }

    public static boolean isLineInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(LINE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void showLineNotFoundDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.sns_share_line_not_installed)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Page texts escape "&" as "&amp;"; links read from them need it back. Null stays null.
     */
    public static String unescapeHtmlAmpersand(String text) {
        return text == null ? null : text.replace("&amp;", "&");
    }

    private static boolean share(Context context, String text, String packageName) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        Intent intent = packageName != null ? send.setPackage(packageName) : Intent.createChooser(send, null);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    private static String withLink(String text, String url) {
        text = nonNull(text);
        return TextUtils.isEmpty(url) || text.contains(url) ? text : join("\n", text, url);
    }

    private static String join(String separator, String first, String second) {
        if (TextUtils.isEmpty(first)) {
            return nonNull(second);
        }
        return TextUtils.isEmpty(second) ? first : first + separator + second;
    }

    private static String nonNull(String text) {
        return text == null ? "" : text;
    }
}
