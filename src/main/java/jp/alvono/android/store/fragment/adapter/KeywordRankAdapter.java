/*
 * Binds rows of a keyword ranking cursor to a list, one row per record with its keyword text and a
 * rank badge. Column indexes for "rank" and "keyword" are looked up whenever a cursor arrives, in
 * the constructor or in swapCursor, and cached for bindView. newView inflates the row and stores a
 * holder of its child views in the view's tag, and bindView reads that holder back, so bindView
 * relies on rows made by newView.
 */
package jp.alvono.android.store.fragment.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.alvono.android.store.R;

public class KeywordRankAdapter extends ResourceCursorAdapter {
    /**
     * Cached indexes from getColumnIndex; each holds -1 if the cursor lacks the column, and both
     * keep their last values when a null cursor is passed.
     */
    private int rankColumn;
    private int keywordColumn;

    private static class RankViewHolder {
        TextView titleText;
        TextView rankText;
        View topDivider;
        View bottomDivider;
    }

    public KeywordRankAdapter(Context context, int layout, Cursor c, boolean autoRequery){
        super(context, layout, c, autoRequery);
        updateColumnIndexes(c);
    }

    /**
     * Indexes are refreshed before the base class swaps, so any bind set off by the swap already
     * reads the new cursor's columns.
     */
    @Override
    public Cursor swapCursor(Cursor newCursor){
        updateColumnIndexes(newCursor);
        return super.swapCursor(newCursor);
    }

    private void updateColumnIndexes(Cursor cursor){
        if(cursor != null){
            rankColumn = cursor.getColumnIndex("rank");
            keywordColumn = cursor.getColumnIndex("keyword");
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final RankViewHolder holder = (RankViewHolder) view.getTag();

        final String keyword = cursor.getString(keywordColumn);
        final String rank = cursor.getString(rankColumn);
        // Fallback badge for ranks above 5 and for a null context, since only the switch below
        // replaces it.
        int drawableID = R.drawable.btn_common_rank_6;
        
        // Views are recycled, so both dividers are reset on every bind before the last-row check.
        holder.topDivider.setVisibility(View.VISIBLE);
        holder.bottomDivider.setVisibility(View.GONE);
        //set visible bottom
        if(cursor.getPosition()+1 == getCount()){
            holder.bottomDivider.setVisibility(View.VISIBLE);
        }
        
        holder.titleText.setText(keyword);
        if (context != null) {
            int rankTextColor = 0;
            final Resources resources = context.getResources();
            // The rank string is parsed as an integer; "3" picks badge rank_3 with white text,
            // while "7" keeps rank_6 with black text.
            switch (Integer.valueOf(rank)) {
                case 1:
                    rankTextColor = resources.getColor(R.color.font_color_white);
                    drawableID = R.drawable.btn_common_rank_1;
                    break;
                case 2:
                    rankTextColor = resources.getColor(R.color.font_color_white);
                    drawableID = R.drawable.btn_common_rank_2;
                    break;
                case 3:
                    rankTextColor = resources.getColor(R.color.font_color_white);
                    drawableID = R.drawable.btn_common_rank_3;
                    break;
                case 4:
                    rankTextColor = resources.getColor(R.color.font_color_white);
                    drawableID = R.drawable.btn_common_rank_4;
                    break;
                case 5:
                    rankTextColor = resources.getColor(R.color.font_color_white);
                    drawableID = R.drawable.btn_common_rank_5;
                    break;
                default:
                    rankTextColor = resources.getColor(R.color.font_color_black);
            }
            holder.rankText.setTextColor(rankTextColor);
        }
        holder.rankText.setBackgroundResource(drawableID);
        holder.rankText.setText(rank);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = super.newView(context, cursor, parent);
        final RankViewHolder holder = new RankViewHolder();
        holder.titleText = (TextView) view.findViewById(R.id.text_title);
        holder.rankText = (TextView) view.findViewById(R.id.text_rank);
        holder.topDivider = (View) view.findViewById(R.id.item_top_divier);
        holder.bottomDivider = (View) view.findViewById(R.id.item_bottom_divier);
        view.setTag(holder);
        return view;
    }

    /**
     * Clears the context the base CursorAdapter holds in mContext.
     */
    public void releaseContext() {
        mContext = null;
    }
}
