/*
 * Loads up to seven recommended artists on a worker thread and binds them into a fixed grid of six
 * item views split over two rows. run queries the rights content provider in random order. It
 * drops rows with an empty or repeated artist id and any id already returned by MyArtistManager,
 * then sorts the rest newest rights date first. It then posts to the main looper, which stores the
 * list, calls bindViews and notifies the ArtistLoadListener. Click and load listeners must be set
 * before loadArtists to take effect, and showAddedArtist later marks one bound artist as added.
 */
package jp.alvono.android.store.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.alvono.android.store.R;
import jp.alvono.android.store.ksd.database.KsdContract;
import jp.alvono.android.store.media.cache.MyArtistManager;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.Thumbnail;

/**
 * Runs as its own Runnable so loadArtists can hand this instance straight to a new Thread.
 */
public class MyArtistRecommendView implements Runnable {
    private Handler handler;
    private Context context;
    private View rootView;
    private MaxLengthLinearLayout line1Layout;
    private MaxLengthLinearLayout line2Layout;

    private View.OnClickListener onItemClickListener;
    private ArrayList<ArtistItem> artists;
    private ArrayList<View> itemViews = new ArrayList<View>();
    private Thumbnail defaultArtwork;
    private ArtistLoadListener loadListener;

    public MyArtistRecommendView(View view) {
        rootView = view;
        context = view.getContext();
        // Bound to the main looper so that results from the worker thread are applied to views on
        // the UI thread.
        handler = new Handler(context.getMainLooper());
        line1Layout = (MaxLengthLinearLayout) view.findViewById(R.id.recommend_list_line);
        line2Layout = (MaxLengthLinearLayout) view.findViewById(R.id.recommend_list_line2);
        // The list order matters: indexes 0 to 2 belong to the first row and 3 to 5 to the second,
        // and bindViews pairs artists.get(i) with itemViews.get(i).
        itemViews.add(line1Layout.findViewById(R.id.recommend_item_1));
        itemViews.add(line1Layout.findViewById(R.id.recommend_item_2));
        itemViews.add(line1Layout.findViewById(R.id.recommend_item_3));
        itemViews.add(line2Layout.findViewById(R.id.recommend_item_4));
        itemViews.add(line2Layout.findViewById(R.id.recommend_item_5));
        itemViews.add(line2Layout.findViewById(R.id.recommend_item_6));
        // Shared placeholder thumbnail; its display call loads a remote image into an ImageView at
        // the jacket size set on the next line.
        defaultArtwork = new Thumbnail(BitmapFactory.decodeResource(context.getResources(), R.drawable.noimg_artist));
        defaultArtwork.setSize(context.getResources().getDimensionPixelSize(R.dimen.search_jacket_size));
    }

    public void setVisibility(int visibility) {
        rootView.setVisibility(visibility);
    }

    /**
     * Plain holder for one cursor row; an instance with a null artistId is a padding slot that
     * bindViews draws as an add placeholder.
     */
    public static class ArtistItem {
        public String artistId;
        public String artistName;
        public String artistImageUrl;
        public String rightsOccursDate;
    }

    public interface ArtistLoadListener {
        public void onArtistsLoaded();
    }

    public void setLoadListener(ArtistLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    /**
     * Each call starts a new thread, and the list is replaced on the main thread when that thread
     * finishes.
     */
    public void loadArtists() {
        new Thread(this).start();
    }

    public void run() {
        Cursor c = null;
        try {
            // May be null when the provider query throws, in which case an empty list is still
            // posted so the view is hidden.
            c = queryArtists();
            MyArtistManager manager = new MyArtistManager(this.context);
            List<MediaParcelable> myartists = manager.getAllArtists();
            final ArrayList<ArtistItem> artistList = new ArrayList<ArtistItem>();
            if (c != null) {
                while (c.moveToNext()) {
                    boolean hasItem = false;
                    // Artist ids are compared as strings, both against earlier rows and against
                    // the ids from MyArtistManager.
                    String artistId = c.getString(c.getColumnIndex("artist_id"));
                    if (TextUtils.isEmpty(artistId)) continue;
                    // Linear scan over at most seven items, so the duplicate check stays cheap.
                    for (ArtistItem item : artistList) {
                        if (artistId != null && artistId.equals(item.artistId)) {
                            hasItem = true;
                            break;
                        }
                    }
                    if (hasItem) {
                        continue;
                    }
                    // Artists already returned by getAllArtists are never recommended; a null list
                    // skips this filter.
                    if (myartists != null) {
                        for (MediaParcelable myArtist : myartists) {
                            if (artistId != null && artistId.equals(myArtist.getMyArtistId())) {
                                hasItem = true;
                                break;
                            }
                        }
                    }
                    if (!hasItem) {
                        ArtistItem item = new ArtistItem();
                        item.artistId = artistId;
                        item.artistName = c.getString(c.getColumnIndex("artist_name_lang_ja"));
                        item.artistImageUrl = c.getString(c.getColumnIndex("artist_link_photo"));
                        item.rightsOccursDate = c.getString(c.getColumnIndex("rights_occurs_date"));
                        artistList.add(item);
                    }
                    // Stops once seven artists are collected; bindViews shows at most six of them.
                    if (6 < artistList.size()) {
                        break;
                    }
                }
            }
            if (c != null) {
                c.close();
            }
            if (artistList != null && artistList.size() > 0) {
                // Sorting happens after the random-order read, so the random order only decides
                // which artists are picked, not how they are shown.
                Collections.sort(artistList, new ArtistDateComparator());
            }
            // The artists field and the listener are touched only inside this posted block, so
            // bindViews always runs on the main looper.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    artists = artistList;
                    bindViews();
                    if (loadListener != null) {
                        loadListener.onArtistsLoaded();
                    }
                }
            });
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Builds display_type IN(?,?) AND (site NOT IN(?) OR (site IN(?) AND rights_status=?)), filled
     * with 0, 2, "FP", "FP" and "true" below: rows of either display type, keeping those of site
     * "FP" only when their rights_status matches.
     */
    private Cursor queryArtists() {
        StringBuilder where = new StringBuilder();
        where.append("display_type");
        where.append(" IN(?,?) ");
        where.append(" AND (");
        where.append("site");
        where.append(" NOT IN(?) OR (");
        where.append("site");
        where.append(" IN(?) AND ");
        where.append("rights_status");
        where.append("=?");

        where.append("))");
        Cursor cursor = null;
        try {
            // The RANDOM() sort order picks a different set of artists on each load.
            cursor = context.getContentResolver().query(KsdContract.RightTable.rightUri,
                    new String[] {
                            "artist_id",
                            "artist_name_lang_ja",
                            "artist_link_photo",
                            "rights_occurs_date"
                    }, where.toString(), new String[] {
                            String.valueOf(0), String.valueOf(2),
                            "FP", "FP", "true"
                    }, "RANDOM()");
        } catch (Exception e) {
            // Any query failure is logged and swallowed, and null is returned.
            Logger.logWarningException("MyArtistRecommendView", e);
        }
        return cursor;
    }

    /**
     * Decides how many slots to show and pads the list with empty ArtistItems so every shown slot
     * has an item.
     */
    private synchronized void bindViews() {
        ArrayList<ArtistItem> artist = artists;
        boolean visible = false;
        int row = 0;
        // An empty or null list leaves row at 0, so the loop below binds nothing and the whole
        // view is hidden.
        if (artist != null && !artist.isEmpty()) {
            setVisibility(View.VISIBLE);
            visible = true;
            row = artists.size();
            int recommendItemNum = 3;
            // 4件以上なら2段 (6件) 表示、足りない分は空の項目で埋める
            if (3 < row) {
                // Example: 5 artists get one empty item added, giving 6 slots over two rows; 7
                // artists are not padded and only the first 6 are bound.
                if (6 > row) {
                    do {
                        recommendItemNum = 6;
                        artists.add(new ArtistItem());
                    } while (6 > artists.size());
                }
                line1Layout.setVisibility(View.VISIBLE);
                line2Layout.setVisibility(View.VISIBLE);
                recommendItemNum = 6;
            } else {
                // Example: 2 artists get one empty item added, giving 3 slots in the first row
                // with the second row gone.
                if (3 > row) {
                    do {
                        artists.add(new ArtistItem());
                    } while (3 > artists.size());
                }
                line1Layout.setVisibility(View.VISIBLE);
                line2Layout.setVisibility(View.GONE);
            }
            // row becomes 3 or 6 here, never the raw artist count, which keeps the loop within the
            // six itemViews.
            row = recommendItemNum;
        }
        if (!visible)
            setVisibility(View.GONE);
        // Each pass resets the add icon and success layout and re-enables the view, undoing any
        // earlier showAddedArtist marking.
        for (int i = 0; i < row; ++i) {
            ArtistItem item = artists.get(i);
            View view = itemViews.get(i);
            view.setOnClickListener(onItemClickListener);
            view.setEnabled(true);
            ImageView image = (ImageView) view.findViewById(R.id.artist_image);
            TextView name = (TextView) view.findViewById(R.id.artist_name);
            view.findViewById(R.id.img_playlist_add).setVisibility(View.VISIBLE);
            view.findViewById(R.id.layout_success_playlist_add).setVisibility(View.GONE);
            if (TextUtils.isEmpty(item.artistId)) {
                // Padding slots alternate between two add images by position and carry their
                // Integer index as the tag instead of an ArtistItem.
                image.setImageResource(i % 2 == 1 ? R.drawable.ar_add01 : R.drawable.ar_add02);
                name.setText(null);
                view.setTag(i);
            } else {
                // With no image URL the ImageView shows the default artist image.
                if (!TextUtils.isEmpty(item.artistImageUrl)) {
                    defaultArtwork.display(Uri.parse(item.artistImageUrl), image);
                } else {
                    image.setImageResource(R.drawable.noimg_artist);
                }
                name.setText(item.artistName);
                // The click listener reads the ArtistItem from this tag, and showAddedArtist
                // matches on its artistId.
                view.setTag(item);
            }
            // Even and odd positions get different background shades, giving a checkered look
            // across the grid.
            if(i % 2 == 0) {
                image.setBackgroundColor(context.getResources().getColor(R.color.app_home_color_panel_gray));
                name.setBackgroundColor(context.getResources().getColor(R.color.app_home_color_dark_white_gray));
            } else {
                image.setBackgroundColor(context.getResources().getColor(R.color.app_home_color_panel_right_gray));
                name.setBackgroundColor(context.getResources().getColor(R.color.app_home_color_right_white_gray));
            }
        }
    }

    /**
     * Only views tagged with an ArtistItem are checked, so padding slots are never matched; a
     * matching view loses its click listener and is disabled until the next bindViews.
     */
    public void showAddedArtist(String artistId) {
        if (itemViews == null)
            return;
        for (View view : itemViews) {
            if (view.getTag() instanceof ArtistItem) {
                if (TextUtils.equals(((ArtistItem) view.getTag()).artistId, artistId)) {
                    view.findViewById(R.id.img_playlist_add).setVisibility(View.GONE);
                    view.findViewById(R.id.layout_success_playlist_add).setVisibility(View.VISIBLE);
                    view.setEnabled(false);
                    view.setOnClickListener(null);
                }
            }
        }
    }

    /**
     * Only applied to item views on the next bindViews, so set it before loadArtists.
     */
    public void setOnItemClickListener(View.OnClickListener listener) {
        onItemClickListener = listener;
    }


    /**
     *
     * 権利発生日の新しい順ソート
     *
     */
    public class ArtistDateComparator implements Comparator {
        /**
         * ArtistItem の権利発生日で比較します.
         */
        @Override
        public int compare(Object lhs, Object rhs) {
            // Both arguments must be ArtistItem instances; any other type fails the cast.
            return compareArtists((ArtistItem) lhs, (ArtistItem) rhs);
        }


        /**
         * 権利発生日が新しい方を先にする比較結果を返します. 空の日付は 0 として扱います.
         *
         * @param lhs
         *            比較するアーティスト1
         * @param rhs
         *            比較するアーティスト2
         * @return int 比較結果 ( 0:等価, 1:lhsが古い, -1:lhsが新しい )
         */
        public int compareArtists(ArtistItem lhs, ArtistItem rhs) {
            long lDate = 0;
            long rDate = 0;
            if(!TextUtils.isEmpty(lhs.rightsOccursDate)){
                // Long.valueOf needs the date string to be a plain decimal number.
                lDate = Long.valueOf(lhs.rightsOccursDate);
            }
            if(!TextUtils.isEmpty(rhs.rightsOccursDate)){
                rDate = Long.valueOf(rhs.rightsOccursDate);
            }
            // Example: dates 20 and 10 give -1, so 20 sorts first; an empty date counts as 0 and
            // sorts after every positive date.
            return lDate < rDate ? 1 : lDate == rDate ? 0 : -1;
        }
    }
}
