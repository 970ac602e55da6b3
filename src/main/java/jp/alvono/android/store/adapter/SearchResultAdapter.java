/*
 * Shows mixed search results in one row layout, with each item's media type choosing which parts
 * of the row are visible. Types below 0 are rows that cannot be selected: -1 is a group heading,
 * -2 is a zero-results message and -3 is a spacer. Types 1, 0, 2, 4 and 3 are result rows with
 * different titles, bodies, thumbnails and hi-res icons. Each branch sets the visibility of the
 * views it uses, so a recycled row does not keep parts from another type. Items are stored as
 * Object but are read back as MediaParcelable in getView and isEnabled.
 */
package jp.alvono.android.store.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import jp.alvono.android.store.R;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.media.JacketImageLoader;
import jp.alvono.android.store.media.cache.LocalTrackStore;

public class SearchResultAdapter extends ArrayAdapter<Object> {

    /**
     * Created once in the constructor, sized to thumbnail_width by thumbnail_height, with
     * noimg_package as its default image. It serves both album and type-3 thumbnails.
     */
    private JacketImageLoader thumbnailLoader;

    private static class SearchResultViewHolder{
        TextView title;
        TextView body;
        ImageView thumbnail;
        TextView groupText;
        TextView zeroText;
        FrameLayout wrapLayout;
        LinearLayout mainLayout;
        FrameLayout separator;
        ImageView hiresIcon;
    }

    /**
     * The resource id goes only to the superclass, since getView always inflates
     * adapter_searchresult_item.
     */
    public SearchResultAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        Resources resources = context.getResources();
        int width = resources.getDimensionPixelSize(R.dimen.thumbnail_width);
        int height = resources.getDimensionPixelSize(R.dimen.thumbnail_height);
        Bitmap temp = BitmapFactory.decodeResource(resources, R.drawable.noimg_package);
        thumbnailLoader = new JacketImageLoader(context, temp, width, height);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            LayoutInflater layoutInflater =
                    LayoutInflater.from(getContext());
            row = layoutInflater.inflate(R.layout.adapter_searchresult_item, parent, false);
            final SearchResultViewHolder holder = new SearchResultViewHolder();
            holder.title = (TextView) row.findViewById(R.id.text_title);
            holder.body = (TextView) row.findViewById(R.id.text_body);
            holder.thumbnail = (ImageView) row.findViewById(R.id.img_thumbnail);
            holder.groupText = (TextView) row.findViewById(R.id.text_group);
            holder.zeroText = (TextView) row.findViewById(R.id.text_zero);
            holder.wrapLayout = (FrameLayout) row.findViewById(R.id.wrap_layout);
            holder.mainLayout = (LinearLayout) row.findViewById(R.id.main_layout);
            holder.separator = (FrameLayout) row.findViewById(R.id.separate);
            holder.hiresIcon = (ImageView) row.findViewById(R.id.image_hires);
            row.setTag(holder);
        }

        // A null item returns the row without binding it, so the row shows whatever it last held
        // or the layout's defaults.
        MediaParcelable item = (MediaParcelable) getItem(position);
        if (item == null) {
            return row;
        }
        SearchResultViewHolder holder = (SearchResultViewHolder) row.getTag();

        // isEnabled is false exactly for types below 0, so only the three heading types get laid
        // out here. Any other negative type falls through both chains unchanged.
        if (!isEnabled(position)) {
            if (item.getMediaType() == -1) {
                holder.groupText.setVisibility(TextView.VISIBLE);
                holder.groupText.setText(item.getTitle());
                holder.zeroText.setVisibility(TextView.GONE);
                holder.wrapLayout.setVisibility(FrameLayout.GONE);
                holder.mainLayout.setVisibility(LinearLayout.GONE);
                holder.title.setVisibility(TextView.GONE);
                holder.body.setVisibility(TextView.GONE);
                holder.thumbnail.setVisibility(ImageView.GONE);
                holder.separator.setVisibility(FrameLayout.GONE);
            } else if (item.getMediaType() == -2) {
                holder.groupText.setVisibility(TextView.GONE);
                holder.zeroText.setVisibility(TextView.VISIBLE);
                holder.zeroText.setText(item.getTitle());
                holder.wrapLayout.setVisibility(FrameLayout.VISIBLE);
                holder.mainLayout.setVisibility(LinearLayout.GONE);
                holder.title.setVisibility(TextView.GONE);
                holder.body.setVisibility(TextView.GONE);
                holder.thumbnail.setVisibility(ImageView.GONE);
                holder.separator.setVisibility(FrameLayout.GONE);
            } else if (item.getMediaType() == -3) {
                holder.groupText.setVisibility(TextView.GONE);
                holder.zeroText.setVisibility(TextView.GONE);
                holder.wrapLayout.setVisibility(FrameLayout.GONE);
                holder.mainLayout.setVisibility(LinearLayout.GONE);
                holder.title.setVisibility(TextView.GONE);
                holder.body.setVisibility(TextView.GONE);
                holder.thumbnail.setVisibility(ImageView.GONE);
                // The first row never shows a separator above it.
                if (position == 0) {
                    holder.separator.setVisibility(FrameLayout.GONE);
                } else {
                    holder.separator.setVisibility(FrameLayout.VISIBLE);
                }
                // The last row's spacer takes the margin_circuit height, and every other spacer
                // takes margin_block.
                if (position == getCount() - 1) {
                    holder.separator.getLayoutParams().height = getContext().getResources().getDimensionPixelSize(R.dimen.margin_circuit);
                } else {
                    holder.separator.getLayoutParams().height = getContext().getResources().getDimensionPixelSize(R.dimen.margin_block);
                }
            }
        }

        if (1 == item.getMediaType()) {
            holder.separator.setVisibility(FrameLayout.GONE);
            holder.groupText.setVisibility(TextView.GONE);
            holder.zeroText.setVisibility(TextView.GONE);
            holder.wrapLayout.setVisibility(FrameLayout.VISIBLE);
            holder.mainLayout.setVisibility(LinearLayout.VISIBLE);

            // A track's hi-res icon depends on its sample rate and getBitsPer, as judged by
            // AdvertisingHelper.
            if (AdvertisingHelper.isHiResSupported(item.getSampleRate(), item.getBitsPer())) {
                holder.hiresIcon.setVisibility(ImageView.VISIBLE);
                holder.hiresIcon
                .setImageResource(R.drawable.icon_hires_single);
            } else {
                holder.hiresIcon.setVisibility(ImageView.GONE);
            }

            holder.title.setVisibility(TextView.VISIBLE);
            holder.title.setText(MediaUtils.getTrackName(getContext(), item.getTitle()));
            String albumName = MediaUtils.getAlbumName(getContext(), item.getAlbumName());
            String artistName = MediaUtils.getArtistName(getContext(), item.getArtistName());
            holder.body.setVisibility(TextView.VISIBLE);
            holder.body.setText(albumName + " / " + artistName);
            // Track, artist and type-4 rows hide the thumbnail and reset it to the trans drawable,
            // so an album image from a recycled row is cleared.
            holder.thumbnail.setVisibility(ImageView.GONE);
            holder.thumbnail.setImageResource(R.drawable.trans);
            holder.thumbnail.setBackgroundResource(R.drawable.trans);
        } else if (item.getMediaType() == 0) {
            holder.separator.setVisibility(FrameLayout.GONE);
            holder.groupText.setVisibility(TextView.GONE);
            holder.zeroText.setVisibility(TextView.GONE);
            holder.wrapLayout.setVisibility(FrameLayout.VISIBLE);
            holder.mainLayout.setVisibility(LinearLayout.VISIBLE);

            // An album row creates a LocalTrackStore on each bind and checks the album's tracks to
            // decide on the album hi-res icon. A null result hides the icon.
            List<MediaParcelable> tracks = new LocalTrackStore(
                    getContext()).getTracksByAlbumId(item.getAlbumId());
            if (tracks != null && AdvertisingHelper.hasHiResTrack(tracks)) {
                holder.hiresIcon.setVisibility(ImageView.VISIBLE);
                holder.hiresIcon.setImageResource(R.drawable.icon_hires_album);
            } else {
                holder.hiresIcon.setVisibility(ImageView.GONE);
            }

            holder.title.setVisibility(TextView.VISIBLE);
            holder.title.setText(MediaUtils.getAlbumName(getContext(), item.getAlbumName()));
            holder.body.setVisibility(TextView.VISIBLE);
            holder.body.setText(MediaUtils.getArtistName(getContext(), item.getAlbumArtistName()));
            holder.thumbnail.setVisibility(ImageView.VISIBLE);
            holder.thumbnail.setBackgroundResource(R.drawable.myartist_list_bgimg);
            // An album with no art shows noimg_package, while art is loaded through the shared
            // loader with 0 as the second argument.
            if (TextUtils.isEmpty(item.getAlbumArt())) {
                holder.thumbnail.setImageResource(R.drawable.noimg_package);
            } else {
                thumbnailLoader.loadImage(item.getAlbumArt(), 0, holder.thumbnail);
            }
        } else if (2 == item.getMediaType()) {
            holder.separator.setVisibility(FrameLayout.GONE);
            holder.groupText.setVisibility(TextView.GONE);
            holder.zeroText.setVisibility(TextView.GONE);
            holder.wrapLayout.setVisibility(FrameLayout.VISIBLE);
            holder.mainLayout.setVisibility(LinearLayout.VISIBLE);
            holder.hiresIcon.setVisibility(ImageView.GONE);
            holder.title.setVisibility(TextView.VISIBLE);
            holder.title.setText(MediaUtils.getArtistName(getContext(), item.getArtistName()));
            holder.body.setVisibility(TextView.GONE);
            holder.thumbnail.setVisibility(ImageView.GONE);
            holder.thumbnail.setImageResource(R.drawable.trans);
            holder.thumbnail.setBackgroundResource(R.drawable.trans);
        } else if (4 == item.getMediaType()) {
            holder.separator.setVisibility(FrameLayout.GONE);
            holder.groupText.setVisibility(TextView.GONE);
            holder.zeroText.setVisibility(TextView.GONE);
            holder.wrapLayout.setVisibility(FrameLayout.VISIBLE);
            holder.mainLayout.setVisibility(LinearLayout.VISIBLE);
            holder.hiresIcon.setVisibility(ImageView.GONE);
            holder.title.setVisibility(TextView.VISIBLE);
            holder.title.setText(MediaUtils.getTrackName(getContext(), item.getTitle()));
            holder.body.setVisibility(TextView.GONE);
            holder.thumbnail.setVisibility(ImageView.GONE);
            holder.thumbnail.setImageResource(R.drawable.trans);
            holder.thumbnail.setBackgroundResource(R.drawable.trans);
        } else if (3 == item.getMediaType()) {
            holder.separator.setVisibility(FrameLayout.GONE);
            holder.groupText.setVisibility(TextView.GONE);
            holder.zeroText.setVisibility(TextView.GONE);
            holder.wrapLayout.setVisibility(FrameLayout.VISIBLE);
            holder.mainLayout.setVisibility(LinearLayout.VISIBLE);
            holder.hiresIcon.setVisibility(ImageView.GONE);
            holder.title.setVisibility(TextView.VISIBLE);
            holder.title.setText(MediaUtils.getTrackName(getContext(), item.getTitle()));
            holder.body.setVisibility(TextView.VISIBLE);
            holder.body.setText(MediaUtils.getArtistName(getContext(), item.getArtistName()));
            holder.thumbnail.setVisibility(ImageView.VISIBLE);
            holder.thumbnail.setBackgroundResource(R.drawable.myartist_list_bgimg);
            // Type 3 rows fall back to noimg_video and pass 1 to the loader, unlike album rows.
            if (TextUtils.isEmpty(item.getAlbumArt())) {
                holder.thumbnail.setImageResource(R.drawable.noimg_video);
            } else {
                thumbnailLoader.loadImage(item.getAlbumArt(), 1, holder.thumbnail);
            }
        }

        return row;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows with a media type of 0 or above can be selected. For example, a -1 heading returns
        // false, and that is also what sends it through the heading layout in getView.
        MediaParcelable item = (MediaParcelable)getItem(position);
        return (item.getMediaType() > -1);
    }
}
