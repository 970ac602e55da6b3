/*
 * Lays out a flat list of MediaParcelable items as a grid, three items to each list row. getCount
 * reports rows instead of items, getRowItems maps a row position to its three item indices, and
 * getView builds three cells for each new row and then fills each one through bindItem. A missing
 * slot becomes an add placeholder tagged with Integer 0, which shares the click listener with the
 * real items. initLayout has to run before rows are built, because it creates the Thumbnail loader
 * and reads minimumDp, which getView uses as the cell weight. releaseImages clears the loader's
 * cache and drops the loader.
 */
package jp.alvono.android.store.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.alvono.android.store.R;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.util.Thumbnail;
import jp.alvono.android.store.widget.MaxLengthLinearLayout;

public class MyArtistAdapter extends ArrayAdapter<MediaParcelable> {

    private static final String TAG = MyArtistAdapter.class.getSimpleName();

    /**
     * The number of items per list row; getCount, getRowItems and the holder arrays all depend on
     * it.
     */
    private static final int COLUMN = 3;

    private Context context;

    private Thumbnail imageLoader;

    /**
     * Shared by every row's pre-draw listener and reset to 0 after each use, so it holds a value
     * only inside a single listener call.
     */
    private int imageHeight;

    private int minimumDp;

    private View.OnClickListener clickListener;

    /**
     * The resource id goes only to the superclass, since getView inflates its own row and cell
     * layouts.
     */
    public MyArtistAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        this.context = context;
    }

    /**
     * The cell width is the screen width minus two circuit margins, split over three columns: a
     * 1080 px screen with a 24 px margin gives (1080 - 48) / 3 = 344 px for the thumbnails. The
     * method returns COLUMN so the caller can use it as the column count.
     */
    public int initLayout(int screenWidth) {
        int displaySize = (screenWidth
                - getContext().getResources()
                .getDimensionPixelSize(R.dimen.margin_circuit)
                * 2) / COLUMN;
        Bitmap temp = BitmapFactory.decodeResource(context
                .getResources(), R.drawable.noimage_ar);
        imageLoader = new Thumbnail(temp);
        imageLoader.setSize(displaySize);
        minimumDp = context.getResources().getDimensionPixelSize(R.dimen.minimum_dp);

        return COLUMN;
    }

    private static class MyArtistViewHolder {
        MaxLengthLinearLayout line;
        View[] items;
        ImageView[] images;
        TextView[] names;
        ImageView[] newIcons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        if (row == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            row = layoutInflater.inflate(
                    R.layout.adapter_myartist_list_item, parent, false);

            final MyArtistViewHolder holder = new MyArtistViewHolder();
            holder.line = (MaxLengthLinearLayout)row.findViewById(R.id.myartist_list_line);
            holder.items = new View[COLUMN];
            holder.images = new ImageView[COLUMN];
            holder.names = new TextView[COLUMN];
            holder.newIcons = new ImageView[COLUMN];

            for (int i = 0; i < COLUMN; i++) {
                // Each item view is wrapped in a cell of width 0 whose weight is minimumDp.
                // Because the three cells carry equal weights, they split the line's width evenly.
                LinearLayout cell = new LinearLayout(getContext());
                holder.items[i] = layoutInflater.inflate(R.layout.include_home_myartist_item,
                        holder.line ,false);
                cell.setLayoutParams(new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, minimumDp));
                holder.images[i] = (ImageView) holder.items[i].findViewById(R.id.artist_image);

                holder.names[i] = (TextView) holder.items[i].findViewById(R.id.artist_name);
                holder.newIcons[i] = (ImageView) holder.items[i].findViewById(R.id.img_new);

                cell.addView(holder.items[i]);

                // Cell colours alternate by row parity and column, giving a checkerboard. They are
                // set only when the row is inflated, so rows are recycled within their parity.
                if ((position % 2) == 0) {
                    if ((i % 2) == 0) {
                        holder.images[i].setBackgroundColor(context.getResources().getColor(
                                R.color.app_home_color_panel_gray));
                        holder.names[i].setBackgroundColor(context.getResources().getColor(
                                R.color.app_home_color_dark_white_gray));
                    } else {
                        holder.images[i].setBackgroundColor(context.getResources().getColor(
                                R.color.app_home_color_panel_right_gray));
                        holder.names[i].setBackgroundColor(context.getResources().getColor(
                                R.color.app_home_color_right_white_gray));
                    }
                } else {
                    if ((i % 2) == 0) {
                        holder.images[i].setBackgroundColor(context.getResources().getColor(
                                R.color.app_home_color_panel_right_gray));
                        holder.names[i].setBackgroundColor(context.getResources().getColor(
                                R.color.app_home_color_right_white_gray));
                    } else {
                        holder.images[i].setBackgroundColor(context.getResources().getColor(
                                R.color.app_home_color_panel_gray));
                        holder.names[i].setBackgroundColor(context.getResources().getColor(
                                R.color.app_home_color_dark_white_gray));
                    }
                }
                holder.line.addView(cell);
                // Registered once for each image when the row is inflated, so image heights are
                // set only on the row's first layout.
                matchImageHeight(holder.images[i], holder);
            }
            row.setTag(holder);
        }

        // Filled on every call, including for recycled rows, so the three slots always show the
        // items for this position.
        MediaParcelable[] datas = getRowItems(position);
        MyArtistViewHolder holder = (MyArtistViewHolder)row.getTag();

        for (int i = 0; i < COLUMN; i++) {
            bindItem(datas[i], holder.items[i], holder.images[i], holder.names[i], holder.newIcons[i], i);
        }
        return row;
    }

    /**
     * position is the column index 0 to 2, not the list position. An item is shown with its image,
     * name and new badge, while null shows an add image: ar_add01 for column 1 and ar_add02 for
     * columns 0 and 2.
     */
    private void bindItem(MediaParcelable item, View view, ImageView image, TextView name, ImageView newsType, int position) {

        if (item != null) {
            view.setVisibility(View.VISIBLE);
            view.setTag(item);
            view.setOnClickListener(clickListener);

            String url = item.getImageUrl();
            if(TextUtils.isEmpty(url)){
                image.setImageResource(R.drawable.noimage_ar);
            }else{
                // imageLoader is null before initLayout and after releaseImages, and in that case
                // the image view is left as it was.
                if(imageLoader!=null){
                    imageLoader.display(Uri.parse(url), image);
                }
            }

            name.setText(MediaUtils.getArtistName(getContext(), item.getArtistName()));
            // The new badge appears only when getNewsType is greater than 0.
            if(item.getNewsType() > 0){
                newsType.setVisibility(View.VISIBLE);
            }else{
                newsType.setVisibility(View.GONE);
            }
        } else {
            // The Integer 0 tag tells the shared click listener that this cell is a placeholder,
            // since real cells carry their MediaParcelable as the tag.
            view.setTag(Integer.valueOf(0));
            view.setOnClickListener(clickListener);
            if ((position % 2) == 1) {
                image.setImageResource(R.drawable.ar_add01);
            } else {
                image.setImageResource(R.drawable.ar_add02);
            }
            name.setText(null);
            newsType.setVisibility(View.GONE);
        }
    }

    /**
     * Waits until an image has a measured width and then sets all three images in the same row to
     * that height, which makes them square: a width of 344 px gives 344 px tall images.
     * imageHeight is back at 0 after every use, so the first positive width always applies. The
     * listener then removes itself. Until the width is positive, it stays registered and returns
     * true so drawing goes ahead.
     */
    private void matchImageHeight(final ImageView image, final MyArtistViewHolder viewHolder) {
        final ViewTreeObserver.OnPreDrawListener drawListener;
        drawListener = new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                if (image.getMeasuredWidth() > 0) {
                    if (imageHeight > image.getMeasuredWidth() || imageHeight == 0) {
                        imageHeight =  image.getMeasuredWidth();
                        MyArtistViewHolder holder = viewHolder;
                        for (int i = 0; i < COLUMN; i++) {
                            ImageView im = holder.images[i];
                            im.getLayoutParams().height = imageHeight;
                            im.requestLayout();
                        }
                        imageHeight = 0;
                    }
                    image.getViewTreeObserver().removeOnPreDrawListener(this);
                }
                return true;
            }
        };
        image.getViewTreeObserver().addOnPreDrawListener(drawListener);
    }

    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    /**
     * These two types match the row parity returned by getItemViewType, so the list keeps a
     * separate recycling pool for even rows and for odd rows.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /** One view type per row parity, so a recycled row keeps the colours of its parity. */
    @Override
    public int getItemViewType(int position) {
        return position % 2;
    }

    @Override
    public int getCount() {
        // Rounds up to whole rows: 7 items give 7 / 3 = 2 rows, plus 1 for the remainder, so 3
        // rows.
        int count = getRawCount() / COLUMN;
        if (getRawCount() % COLUMN != 0) {
            count += 1;
        }
        return count;
    }

    /**
     * The number of items held by the superclass, as opposed to the row count.
     */
    public int getRawCount() {
        return super.getCount();
    }

    /**
     * Slot i of a row maps to item index i + position * 3. With 7 items, row 2 asks for indices 6,
     * 7 and 8, which gives item 6 followed by two nulls.
     */
    private MediaParcelable[] getRowItems(int position) {

        MediaParcelable[] items = new MediaParcelable[COLUMN];
        int count = getRawCount();
        for (int i = 0; i < COLUMN; i++) {
            int index = i + position * COLUMN;

            if (index < count) {
                items[i] = getItem(index);
            }else{
                items[i] = null;
            }
        }
        return items;
    }

    /**
     * After this call, images with URLs are not loaded until initLayout creates a new loader.
     */
    public void releaseImages(){

        if(imageLoader != null){
            imageLoader.clearCache();
            imageLoader = null;
        }
    }
}
