/*
 * Renders NewsData entries as rows that each show a thumbnail, a formatted publish time and a
 * title. The entries are kept in the adapter's own news list rather than in the ArrayAdapter's
 * storage, so getCount, getItem and getNews all read that list. Thumbnails load through an
 * ImageLoader subclass that scales each loaded bitmap to fill the grid thumbnail size. The publish
 * time is parsed from yyyyMMddHHmmss and shown in a shorter form.
 */
package jp.alvono.android.store.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import jp.alvono.android.store.R;
import jp.alvono.android.store.conn.appfront.v2.response.data.NewsData;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.ImageLoader;

@SuppressLint("SimpleDateFormat")
public class NewsAdapter extends ArrayAdapter {

    private static final String TAG = NewsAdapter.class.getSimpleName();

    private ImageLoader imageLoader;

    /**
     * The list reference is kept as given, so changes the caller makes to it appear once the list
     * redraws.
     */
    private List<NewsData> news;

    /**
     * Parses publicDateTime in the form yyyyMMddHHmmss.
     */
    private SimpleDateFormat dateParser = new SimpleDateFormat("yyyyMMddHHmmss");

    private int layoutResId;

    @Override
    public Object getItem(int position) {
        // Routed to getNews so callers get NewsData from the adapter's own list rather than from
        // the superclass's storage, which stays empty.
        return getNews(position);
    }

    public NewsAdapter(Context context, int resource, List news) {
        // No list is passed to the superclass, so its own count is 0. The counting and item lookup
        // overrides below therefore take their place.
        super(context, resource);

        layoutResId = resource;
        this.news = news;

        final Resources res = context.getResources();
        final int width = res.getDimensionPixelSize(R.dimen.grid_thumbnail_width);
        final int height = res.getDimensionPixelSize(R.dimen.grid_thumbnail_height);

        Bitmap defaultImage = BitmapFactory.decodeResource(res, R.drawable.noimage_music_l);
        // loadBitmap runs the default loading first and then scales the result to
        // grid_thumbnail_width by grid_thumbnail_height, so every thumbnail fills the same box.
        imageLoader = new ImageLoader(defaultImage) {

            @Override
            protected Bitmap loadBitmap(Uri uri) {
                final Bitmap image = super.loadBitmap(uri);
                return AdvertisingHelper.scaleBitmapToFill(image, width, height);
            }
        };
    }

    @Override
    public int getCount() {
        // A null list is shown as an empty list.
        return news!=null?news.size():0;
    }

    public NewsData getNews(int position) {
        // Returns an empty NewsData when there is no list, instead of null.
        return news!=null?news.get(position):new NewsData();
    }


    private static class NewsViewHolder {
        ImageView thumbnail;
        TextView dateText;
        TextView description;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
            final NewsViewHolder holder = new NewsViewHolder();
            holder.thumbnail = (ImageView)row.findViewById(R.id.news_other_thumnail_image);
            holder.dateText = (TextView)row.findViewById(R.id.news_other_public_datetime);
            holder.description = (TextView)row.findViewById(R.id.news_other_decription);
            row.setTag(holder);
        }

        NewsData data = news.get(position);
        if (data != null) {
            NewsViewHolder holder = (NewsViewHolder) row.getTag();
            // Shown as yyyy/M/d H:mm, without leading zeros on month, day and hour.
            SimpleDateFormat format = new SimpleDateFormat("yyyy/M/d H:mm");
            try {
                // A null publicDateTime is replaced with the empty string, which fails to parse
                // and lands in the catch block, so the date text is cleared.
                Date date = dateParser.parse(data.publicDateTime != null ? data.publicDateTime : "");
                holder.dateText.setText(format.format(date));
            } catch (ParseException e) {
                // an unparsable date clears the date text
                holder.dateText.setText("");
            }
            holder.description.setText(data.newsTitle);
            String url = data.imageUrl;
            // An empty or null URL shows the noimage_music_l placeholder, and any other URL goes
            // to the scaling loader.
            if (TextUtils.isEmpty(url)) {
                holder.thumbnail.setImageResource(R.drawable.noimage_music_l);
            } else {
                imageLoader.display(Uri.parse(url), holder.thumbnail);
            }
        }
        return row;
    }
}
