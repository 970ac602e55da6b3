/*
 * Variant of the SNS post dialog for store items that changes only the prefilled text. Its
 * buildComment, which the parent's bindViews calls, handles SNS 0 and 2 through static builders
 * that trim the head part of the text to a length target. newStoreInstance writes the same
 * argument keys as the parent factory, so the inherited view setup reads them unchanged.
 */
package jp.alvono.android.store.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import jp.alvono.android.store.R;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.MediaUtils;

public class SnsFeedStoreFragment extends SnsFeedFragment
        implements View.OnClickListener
{
    /**
     * The static builders below log under this tag.
     */
    public static String TAG = SnsFeedStoreFragment.class.getSimpleName();

    /**
     * Use this instead of the inherited newInstance, which creates the parent class rather than
     * this one.
     */
    public static SnsFeedStoreFragment newStoreInstance(int selectedSns, String track, String artist, String url, String jackUrl)
    {
        final SnsFeedStoreFragment fragment = new SnsFeedStoreFragment();
        final Bundle args = new Bundle();
        args.putInt("key_selected_sns", selectedSns);
        args.putString("key_track", track);
        args.putString("key_artist", artist);
        args.putString("key_url", url);
        args.putString("key_jacket", jackUrl);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * SNS 0 and 2 get store texts; any other value leaves the edit box empty.
     */
    @Override
    protected String buildComment()
    {
        String ret = "";

        switch (selectedSns)
        {
            case 0:
            {
                ret = buildTwitterComment(context,
                        MediaUtils.getTrackName(context, track),
                        MediaUtils.getArtistName(context, artist), url);
                break;

            }
            case 2:
            {
                ret = buildMixiComment(context,
                        MediaUtils.getTrackName(context, track),
                        MediaUtils.getArtistName(context, artist), url);
                break;

            }

        }
        return ret;
    }

    /**
     * Shortens the head so that head, space and tail come to exactly 135 characters. For example,
     * head 100 and tail 50 make 151. The head is cut to 135 - 151 + 100 - 1 = 83, then gets the
     * ellipsis, so 84 + 1 + 50 = 135. The tail is never shortened. If the tail is longer than 133,
     * the head is cut to just the ellipsis.
     */
    public static String buildTwitterComment(Context context, String track,
            String artist,
            String url)
    {
        Logger.logDebug(TAG, "getTwitterTypicalComment()");
        Logger.logDebug(TAG, "url = " + url);
        // The head comes from artist and track, the tail from the url and the app name.
        final StringBuilder headBuilder = new StringBuilder(context.getString(R.string.sns_feed_store_pref,
                artist, track));
        final StringBuilder tailBuilder = new StringBuilder(context.getString(R.string.sns_feed_store_twitter_post,
                url, context.getString(R.string.app_name)));
        final int total = new StringBuilder().append(headBuilder).append(" ").append(tailBuilder).length();
        if (total >= 135)
        {
            // Math.max stops the end index from going negative when the tail alone nearly fills
            // the limit.
            final String trimmedHead = headBuilder.substring(0, Math.max(0, 135 - total + headBuilder.length() - 1));
            headBuilder.replace(0, headBuilder.length(), trimmedHead);
            headBuilder.append("…");
        }
        return headBuilder.append(" ").append(tailBuilder).toString();
    }

    /**
     * Same trimming as the Twitter builder, but with a 145-character target and no app name in the
     * tail. For example, head 120 and tail 40 make 161, so the head is cut to 145 - 161 + 120 - 1
     * = 103; with the ellipsis that gives 104 + 1 + 40 = 145.
     */
    public static String buildMixiComment(Context context, String track,
            String artist,
            String url)
    {
        Logger.logDebug(TAG, "getMixiTypicalComment()");
        Logger.logDebug(TAG, "url = " + url);
        final StringBuilder headBuilder = new StringBuilder(context.getString(R.string.sns_feed_store_pref,
                artist, track));
        final StringBuilder tailBuilder = new StringBuilder(context.getString(R.string.sns_feed_store_mixi_post,
                url));
        final int total = new StringBuilder().append(headBuilder).append(" ").append(tailBuilder).length();
        // The test is >=, so a text of exactly 145 still has its last head character replaced by
        // the ellipsis, and the length stays the same.
        if (total >= 145)
        {
            final String trimmedHead = headBuilder.substring(0, Math.max(0, 145 - total + headBuilder.length() - 1));
            headBuilder.replace(0, headBuilder.length(), trimmedHead);
            headBuilder.append("…");
        }
        return headBuilder.append(" ").append(tailBuilder).toString();
    }
}
