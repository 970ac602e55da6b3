/*
 * Supplies the rows of a home-screen widget list from a daily ranking query. onDataSetChanged
 * loads a cursor and caches its column indices, and getCount and getViewAt then read that cursor.
 * They build one row per ranking entry plus a trailing "more" row, and each row carries a fill-in
 * intent whose extras identify what was clicked. The cursor and context are state shared by these
 * callbacks; onDestroy closes the cursor and drops the context, after which getViewAt returns
 * null.
 */
package jp.alvono.android.store.widget.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import jp.alvono.android.store.R;
import jp.alvono.android.store.provider.cms.CmsQuery;
import jp.alvono.android.store.util.Logger;

class StoreWidgetViewFactory implements RemoteViewsService.RemoteViewsFactory {

    private static final String logTag = StoreWidgetViewFactory.class.getSimpleName();

    private Context context;

    private Cursor cursor;

    /**
     * Column positions are cached by onDataSetChanged and belong to the cursor they were read
     * from; getColumnIndex gives -1 for a column the query did not return.
     */
    private int titleColumnIndex;
    private int artistColumnIndex;
    private int rankColumnIndex;
    private int previousRankColumnIndex;
    private int typeColumnIndex;
    private int holdsColumnIndex;
    private int typicalTypeColumnIndex;
    private int typicalTrackIdColumnIndex;
    private int musicIdColumnIndex;

    /**
     * The service passes the application context, which is kept for building views and for running
     * the ranking query.
     */
    public StoreWidgetViewFactory(Context context, Intent intent) {
        this.context = context;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
        Logger.logDebug(logTag, "onDestroy");

        if (cursor != null) {
            cursor.close();
        }
        // Clearing both fields makes later getViewAt calls return null instead of reading a closed
        // cursor.
        cursor = null;
        context = null;
    }

    /**
     * With 10 ranking rows this reports 11, and position 10 is the "more" row; an empty or missing
     * cursor reports 0, so no "more" row appears either.
     */
    @Override
    public int getCount() {
        // One extra row for the "more" item after the ranking entries
        return (this.cursor == null || this.cursor.getCount() == 0)
                ? 0 : this.cursor.getCount() + 1;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, as hasStableIds declares, and holds only while the cursor
        // is unchanged.
        return (long) position;
    }

    @Override
    public RemoteViews getLoadingView() {
        Logger.logVerbose(logTag, "getLoadingView");
        return new RemoteViews(context.getPackageName(), R.layout.widget_loading);
    }

    @Override
    public RemoteViews getViewAt(final int position) {
        RemoteViews rv = null;
        // Returns null while no cursor is loaded or after onDestroy has cleared the context.
        if (cursor != null && context != null) {
            rv = new RemoteViews(context.getPackageName(), R.layout.widget_list_item);

            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // Positions below the cursor's row count are ranking entries; the single position
            // equal to the count is the "more" row that getCount adds.
            if (position < cursor.getCount()) {
                String title = null;
                String artist = null;
                int rank = 0;
                int previousRank = 0;
                String type = null;
                String holds = null;
                String typicalType = null;
                String typicalTrackId = null;
                String musicId = null;

                // If the move fails, the fields stay null and zero, so the row shows rank 0 with
                // empty texts.
                if (cursor.moveToPosition(position)) {
                    title = cursor.getString(titleColumnIndex);
                    artist = cursor.getString(artistColumnIndex);
                    rank = cursor.getInt(rankColumnIndex);
                    previousRank = cursor.getInt(previousRankColumnIndex);
                    type = cursor.getString(typeColumnIndex);
                    holds = cursor.getString(holdsColumnIndex);
                    typicalType = cursor.getString(typicalTypeColumnIndex);
                    typicalTrackId = cursor.getString(typicalTrackIdColumnIndex);
                    musicId = cursor.getString(musicIdColumnIndex);
                }

                rv.setViewVisibility(R.id.layout_group_item, View.VISIBLE);
                rv.setViewVisibility(R.id.layout_group_more, View.GONE);

                rv.setTextViewText(R.id.text_title, title);
                // An empty or null title hides the song icon but keeps its space, since INVISIBLE
                // still takes part in layout, unlike GONE.
                if (TextUtils.isEmpty(title)) {
                    rv.setViewVisibility(R.id.img_song, View.INVISIBLE);
                }

                rv.setTextViewText(R.id.text_artist, artist);
                if (TextUtils.isEmpty(artist)) {
                    rv.setViewVisibility(R.id.img_artist, View.INVISIBLE);
                }

                rv.setTextViewText(R.id.text_num, String.valueOf(rank));
                // The highlight follows row position, not the rank value, so the first three rows
                // get the high-rank color.
                if (position < 3) {
                    rv.setTextColor(R.id.text_num, context.getResources()
                            .getColor(R.color.wid_store_item_high_rank));
                } else {
                    rv.setTextColor(R.id.text_num, context.getResources()
                            .getColor(R.color.wid_store_item_low_rank));
                }

                // Rank-up is the default: rank 5 after 3 gives rank-down, rank 2 after 7 keeps
                // rank-up, and equal ranks give rank-keep. A previous rank of -1 leaves rank-up
                // unless the rank is also -1.
                int resId = R.drawable.grobal_icon_rankup;
                if (rank == previousRank) {
                    resId = R.drawable.grobal_icon_rankkeep;
                } else if (rank >= previousRank && previousRank != -1) {
                    resId = R.drawable.grobal_icon_rankdown;
                }
                rv.setImageViewResource(R.id.img_fluctuate, resId);

                // These extras reach the click handler through the fill-in intent, so readers must
                // use these exact key strings.
                bundle.putInt("extra_item_postion", position);
                bundle.putString("extra_item_type", type);
                bundle.putString("extra_item_holds", holds);
                bundle.putString("extra_item_typical_type", typicalType);
                bundle.putString("extra_item_track_id", typicalTrackId);
                bundle.putString("extra_item_music_id", musicId);
            } else {
                // Entry rows and the "more" row share one layout and differ only in visibility,
                // which is why getViewTypeCount returns 1.
                rv.setViewVisibility(R.id.layout_group_more, View.VISIBLE);
                rv.setViewVisibility(R.id.layout_group_item, View.INVISIBLE);
                // Position -1 marks a click on the "more" row rather than on a ranking entry.
                bundle.putInt("extra_item_postion", -1);
            }

            intent.putExtras(bundle);
            // The platform merges this fill-in intent into the pending-intent template of the
            // collection view hosting these rows.
            rv.setOnClickFillInIntent(R.id.item_row_group, intent);
        }

        return rv;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onDataSetChanged() {
        // The query runs on a separate thread, but join blocks the caller until it ends, so the
        // cursor and column indices written there are visible once this method returns.
        Thread t = new Thread() {
            @Override
            public void run() {
                Logger.logDebug(logTag, "onDataSetChanged");

                if (cursor != null) {
                    cursor.close();
                }
                cursor = null;

                String[] projections = new String[] { "music_title", "artist_name",
                        "rank", "previous_rank", "_from", "type",
                        "holds", "typical_type", "typical_track_id",
                        "music_id"
                };

                try {
                    cursor = CmsQuery.queryRankingByTerm(context, projections,
                            "DAILY", "ALL",
                            "ALVONO");
                    if (cursor != null) {
                        cursor.moveToFirst();

                        titleColumnIndex = cursor.getColumnIndex("music_title");
                        artistColumnIndex = cursor.getColumnIndex("artist_name");
                        rankColumnIndex = cursor.getColumnIndex("rank");
                        previousRankColumnIndex = cursor.getColumnIndex("previous_rank");
                        typeColumnIndex = cursor.getColumnIndex("type");
                        holdsColumnIndex = cursor.getColumnIndex("holds");
                        typicalTypeColumnIndex = cursor.getColumnIndex("typical_type");
                        typicalTrackIdColumnIndex = cursor.getColumnIndex("typical_track_id");
                        musicIdColumnIndex = cursor.getColumnIndex("music_id");
                    }
                } catch (Exception e) {
                    // Any failure in the query or the index lookups leaves no cursor, so getCount
                    // reports 0 and the list shows no rows.
                    Logger.logWarningException(logTag, e);
                    if (cursor != null) {
                        cursor.close();
                    }
                    cursor = null;
                }
            }
        };
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
        }
    }
}
