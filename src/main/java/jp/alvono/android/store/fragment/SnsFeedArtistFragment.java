/*
 * Builds share text for an artist in the SNS feed screen. It reuses the parent feed fragment's
 * views and fields but hides the track line. buildComment picks a formatter by selectedSns: 0
 * builds the Twitter text, 2 builds the mixi text, and any other value gives an empty string. Both
 * static formatters join a prefix and a post part with one space. When the total reaches a fixed
 * limit (135 for Twitter, 145 for mixi), they shorten the prefix and end it with an ellipsis.
 */
package jp.alvono.android.store.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import jp.alvono.android.store.R;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.MediaUtils;

public class SnsFeedArtistFragment extends SnsFeedFragment implements View.OnClickListener {

    /** Logger */
    public static String TAG = SnsFeedArtistFragment.class.getSimpleName();

    /**
     * インスタンス生成
     * @param selectedSns SNS
     * @param track 曲情報
     * @param artist アーティスト情報
     * @param url URL
     * @param jacket ジャケットURL
     * @return インスタンス
     */
    public static SnsFeedArtistFragment newInstance(int selectedSns, String track, String artist, String url,
            String jacket) {
        SnsFeedArtistFragment frag = new SnsFeedArtistFragment();
        Bundle bundle = new Bundle();
        // The values go into the fragment's arguments Bundle, which is kept when the fragment is
        // recreated.
        bundle.putInt("key_selected_sns", selectedSns);
        bundle.putString("key_track", track);
        bundle.putString("key_artist", artist);
        bundle.putString("key_url", url);
        bundle.putString("key_jacket", jacket);

        frag.setArguments(bundle);
        return frag;
    }

    @Override
    protected void bindViews(View view) {
        // The parent binds the views first; only after that is trackView hidden.
        super.bindViews(view);
        // 曲名を非表示
        trackView.setVisibility(View.GONE);
    }

    @Override
    protected String buildComment() {
        String comment = "";
        switch (selectedSns) {
            case 0:
                // Twitter用コメント作成
                comment = getTwitterTypicalComment(context, MediaUtils.getTrackName(context, track),
                        MediaUtils.getArtistName(context, artist), url);
                break;
            case 2:
                // mixi用コメント作成
                comment = getMixiTypicalComment(context, MediaUtils.getTrackName(context, track),
                        MediaUtils.getArtistName(context, artist), url);
                break;
        }
        return comment;
    }

    public static String getTwitterTypicalComment(Context context, String trackName, String artistName, String url) {
        Logger.logDebug(TAG, "getTwitterTypicalComment()");
        Logger.logDebug(TAG, "url = " + url);

        StringBuilder comment = new StringBuilder(context.getString(R.string.sns_feed_artist_pref,
                artistName, trackName));
        final StringBuilder postCommnet = new StringBuilder(context.getString(R.string.sns_feed_artist_twitter_post,
                url, context.getString(R.string.app_name)));
        // length counts the prefix, one space and the post part, which is the same shape as the
        // returned string.
        int length = new StringBuilder().append(comment).append(" ").append(postCommnet).length();
        final int twitter_comment_max = 135;

        // 文字数がtwitter_comment_maxを超えてる場合の対処
        if (length >= twitter_comment_max) {
            // 文字数が超えた分を引く
            String tmp = comment.substring(0, Math.max(0, twitter_comment_max - length + comment.length() - 1));
            // Keeps limit - length + prefix length - 1 characters of the prefix, then adds the
            // ellipsis, so the result is exactly the limit whenever the post part fits. Example:
            // prefix 100, post 50, length 151 keeps 83, and 84 + 1 + 50 = 135. Math.max leaves
            // only the ellipsis when the post part is too long by itself.
            comment = new StringBuilder(tmp);
            comment.append("…");
        }

        return comment.append(" ").append(postCommnet).toString();
    }

    public static String getMixiTypicalComment(Context context, String trackName, String artistName, String url) {
        Logger.logDebug(TAG, "getMixiTypicalComment()");
        Logger.logDebug(TAG, "url = " + url);

        // The mixi prefix is formatted with the artist name only; trackName is not used here.
        StringBuilder comment = new StringBuilder(context.getString(R.string.sns_feed_artist_pref, artistName));
        final StringBuilder postCommnet = new StringBuilder(context.getString(R.string.sns_feed_artist_mixi_post, url));

        int length = new StringBuilder().append(comment).append(" ").append(postCommnet).length();
        final int mixi_comment_max = 145;

        // 文字数がmixi_comment_maxを超えてる場合の対処
        if (length >= mixi_comment_max) {
            // 文字数が超えた分を引く
            String tmp = comment.substring(0, Math.max(0, mixi_comment_max - length + comment.length() - 1));
            // Same truncation as the Twitter text, with a limit of 145. Example: prefix 120, post
            // 40, length 161 keeps 103 characters, and 104 + 1 + 40 = 145.
            comment = new StringBuilder(tmp);
            comment.append("…");
        }

        return comment.append(" ").append(postCommnet).toString();
    }
}
