/*
 * Shows up to three artists related to a given artist, plus a "more" entry that opens the full
 * list. setArtist starts a worker thread that requests the relations. The thread posts the result
 * through a main-looper Handler to bindRelations, which inflates one row per shown relation into
 * the container. Rows and the "more" view share this object as click listener and open
 * StoreTrackArtistActivity. The section stays hidden until a non-empty result arrives, and it is
 * hidden again when a request fails or returns nothing.
 */
package jp.alvono.android.store.widget;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.StoreTrackArtistActivity;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.ArtistRelationRequest;
import jp.alvono.android.store.conn.appfront.v2.response.RelationResponse;
import jp.alvono.android.store.conn.appfront.v2.response.data.Artist2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Relation;
import jp.alvono.android.store.util.Thumbnail;

public class RelatedArtistLayout implements View.OnClickListener {
    private BaseActivity mActivity;

    private Artist2 mArtist;

    /**
     * Full list from the last non-empty bind, which may hold more than the three rows shown; the
     * "more" click passes it on whole.
     */
    private ArrayList<Relation> mRelations;

    // View
    private RelativeLayout mRootView;
    private LinearLayout mContainer;
    /**
     * Made visible only when there are more than three relations.
     */
    private LinearLayout mMore;

    private Thumbnail mThumbnailLoader;

    /**
     * Bound to the main looper so the worker thread can hand view updates to the UI thread.
     */
    private Handler mHandler;

    /**
     * Looks up the three views under rootView and registers this object for "more" clicks, so the
     * layout must contain those ids.
     */
    public RelatedArtistLayout(BaseActivity activity, View rootView) {
        super();

        mActivity = activity;

        mHandler = new Handler(mActivity.getMainLooper());

        mRootView = (RelativeLayout) rootView.findViewById(R.id.store_related_artist_root);
        mContainer = (LinearLayout) rootView.findViewById(R.id.store_related_artist_container);
        mMore = (LinearLayout) rootView.findViewById(R.id.store_related_artist_more);

        mMore.setOnClickListener(this);

        initLoader();

        hideRoot();
    }

    @Override
    public void onClick(View v) {
        // bindRelation tags each row with its Relation, so the tag type tells a row tap apart from
        // the "more" view, which has no such tag.
        if (v.getTag() instanceof Relation) {
            Relation relation = (Relation) v.getTag();
            // A relation without an artist has no id to open, so the tap does nothing.
            if (relation.artist == null) {
                return;
            }
            Intent intent = new Intent(mActivity, StoreTrackArtistActivity.class);
            // ARTISTのIDを指定
            intent.putExtra("key_value_artist_id", relation.artist.id);
            mActivity.startActivity(intent);

        } else {
            switch (v.getId()) {
                case R.id.store_related_artist_more:
                    Intent intent = new Intent(mActivity, StoreTrackArtistActivity.class);
                    intent.setAction("action_show_store_related_artist");
                    intent.putParcelableArrayListExtra(
                            "store_related_artist_list",
                            mRelations);
                    // The name is a map keyed by language, and only its "ja" entry is sent.
                    if (mArtist != null && mArtist.name != null) {
                        intent.putExtra("key_value_artist_name",
                                mArtist.name.get("ja"));
                    }
                    mActivity.startActivity(intent);
                    break;
            }
        }
    }

    /**
     * Each setArtist call with a usable id starts one of these; it never touches views itself and
     * only posts work to mHandler.
     */
    private class RelatedArtistTask extends Thread {
        private String artistId;

        public RelatedArtistTask(String artistId) {
            this.artistId = artistId;
        }

        @Override
        public void run() {
            ArtistRelationRequest request = new ArtistRelationRequest(mActivity, artistId);

            // Blocking network call, so it must stay off the main thread.
            final ApiResult result = AppFrontApiHelper.request(mActivity, request);
            if (mActivity.isFinishing()) {
                return;
            }

            // Any result other than a RelationResponse counts as failure and hides the section.
            if (result instanceof RelationResponse) {
                final ArrayList<Relation> relationList = ((RelationResponse) result).getRelations();

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because the activity may begin finishing between the post
                        // and the moment this runs.
                        if (mActivity.isFinishing()) {
                            return;
                        }
                        bindRelations(relationList);
                    }
                });
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mActivity.isFinishing()) {
                            return;
                        }
                        hideRoot();
                    }
                });
            }
        }
    }

    /**
     * A null artist or empty id only stores the value and starts no request, so the section keeps
     * its current state.
     */
    public void setArtist(Artist2 artist) {
        mArtist = artist;
        if (mArtist != null && !TextUtils.isEmpty(mArtist.id)) {
            new RelatedArtistTask(mArtist.id).start();
        }
    }

    private void hideRoot() {
        if (mRootView != null) {
            mRootView.setVisibility(View.GONE);
        }
    }

    private void showRoot() {
        if (mRootView != null) {
            mRootView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Null or empty input hides the section and leaves mRelations unchanged.
     */
    private void bindRelations(ArrayList<Relation> relations) {
        if (relations == null || relations.isEmpty()) {
            hideRoot();
            return;
        }

        mRelations = relations;

        boolean hasMore = false;

        if (mRelations.size() > 3) {
            hasMore = true;
        }

        // Example: 5 relations give hasMore true and 3 rows; 2 relations give hasMore false and 2
        // rows.
        int remains = hasMore ? 3 : mRelations.size();

        LayoutInflater inflater = LayoutInflater.from(mActivity);

        // The container holds only the rows, so those of an earlier call are removed first.
        mContainer.removeAllViews();

        // Rows are built from the last index down and each is inserted at position 0, so they end
        // up in list order; with remains 3, indexes 2, 1 and 0 are added and read 0, 1, 2.
        for (int i = remains - 1; i > -1; i--) {
            View contentView = inflater.inflate(R.layout.adapter_related_artist_store, null, false);
            // Only the final row, and only when no "more" view follows it, counts as the last
            // item; with 2 relations, index 1 is last and index 0 is not.
            bindRelation(contentView, mRelations.get(i), !hasMore && (i == remains - 1));
            mContainer.addView(contentView, 0);
        }

        mMore.setVisibility(hasMore ? View.VISIBLE : View.GONE);

        showRoot();
    }

    /**
     * The placeholder bitmap is used by the loader as its fallback image, and the size comes from
     * the thumbnail width dimension.
     */
    private void initLoader() {
        mThumbnailLoader = new Thumbnail(BitmapFactory.decodeResource(mActivity.getResources(),
                R.drawable.noimg_artist));

        int thumbnailSize = mActivity.getResources().getDimensionPixelSize(R.dimen.thumbnail_width);
        mThumbnailLoader.setSize(thumbnailSize);
    }

    /**
     * Reuses a generic track row layout, so the image, trial, artist, tie-up and icon parts it
     * does not need are hidden here.
     */
    private void bindRelation(View convertView, Relation relation, boolean isLastItem) {

        convertView.setOnClickListener(this);

        convertView.setTag(relation);

        convertView.setPadding(0, 0, 0, 0);

        convertView.findViewById(R.id.product_image).setVisibility(View.GONE);
        convertView.findViewById(R.id.store_track_image_trial).setVisibility(View.GONE);
        // The photo link is loaded through the thumbnail loader; without an artist, link map or
        // "photo" entry, the placeholder is set directly.
        if (relation.artist != null && relation.artist.link != null
                && relation.artist.link.get("photo") != null) {
            mThumbnailLoader.display(Uri.parse(relation.artist.link.get("photo")),
                    (ImageView) convertView.findViewById(R.id.layout_track_image_jacket));
        } else {
            ((ImageView) convertView.findViewById(R.id.layout_track_image_jacket))
                    .setImageResource(R.drawable.noimg_artist);
        }

        ((ImageView) convertView.findViewById(R.id.layout_track_image_jacket))
                .setBackgroundColor(mActivity.getResources().getColor(R.color.white));

        if (relation.artist != null && relation.artist.name != null) {
            ((TextView) convertView.findViewById(R.id.product_title)).setText(relation.artist.name
                    .get("ja"));
        } else {
            ((TextView) convertView.findViewById(R.id.product_title)).setText("");
        }

        convertView.findViewById(R.id.product_artist).setVisibility(View.GONE);
        convertView.findViewById(R.id.product_artist_icon).setVisibility(View.GONE);
        convertView.findViewById(R.id.product_tieup).setVisibility(View.GONE);

        // The promotion line is forced visible and carries the relation's description.
        TextView promotion = (TextView) convertView.findViewById(R.id.product_promotion);
        promotion.setVisibility(View.VISIBLE);
        promotion.setText(relation.description);

        // The separator is turned on for every row except the last one; the last row keeps
        // whatever the layout declares.
        if (!isLastItem) {
            convertView.findViewById(R.id.store_related_artist_bottom_line).setVisibility(
                    View.VISIBLE);
        }
    }
}
