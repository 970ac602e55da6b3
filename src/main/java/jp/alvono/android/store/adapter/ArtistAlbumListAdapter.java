/*
 * Binds an artist's album list to rows that each inflate one layout holding a main album section,
 * a promotion section and a "more" section, and shows exactly one of them per item type. Type -4
 * is a promotion without a label, -3 is a promotion labelled artist_new_album, -5 is the "more"
 * item, and every other type is a normal album row. Images go through a JacketImageLoader sized to
 * the thumbnail dimensions. A hi-res icon is set per row from a LocalTrackStore query on the album
 * id. Calling release() frees the loader, after which rows still bind their text but load no
 * images.
 */
package jp.alvono.android.store.adapter;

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

import java.util.List;

import jp.alvono.android.store.R;
import jp.alvono.android.store.RecoApplication;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.media.JacketImageLoader;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.media.cache.LocalTrackStore;

public class ArtistAlbumListAdapter extends ArrayAdapter<MediaParcelable> {

    @SuppressWarnings("unused")
    private static final String TAG = ArtistAlbumListAdapter.class.getSimpleName();

    /**
     * Set to null by release(), so every use in getView is guarded by a null check.
     */
    private JacketImageLoader albumArtLoader;
	/**
	 * Used only to resolve the artist_new_album label string.
	 */
	private Context context;

    public ArtistAlbumListAdapter(Context context, int resource) {
        super(context, resource);

        final Resources res = context.getResources();
        final int thumbWidth = res.getDimensionPixelSize(R.dimen.thumbnail_width);
        final int thumbHeight = res.getDimensionPixelSize(R.dimen.thumbnail_height);
        final Bitmap defaultAlbumArt = BitmapFactory.decodeResource(res, R.drawable.noimg_album);
        // The loader receives noimg_album as its default image and the thumbnail width and height
        // from dimension resources.
        albumArtLoader = new JacketImageLoader(context, defaultAlbumArt,
                thumbWidth, thumbHeight);
		this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AlbumViewHolder holder;
        // The holder is created and attached as a tag only when a new view is inflated, so the
        // lookups run once per view.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_artistalbumlist_group_item, parent,
                    false);
            holder = new AlbumViewHolder();
            holder.mainItem = convertView.findViewById(R.id.main_item);
            holder.thumbnail = (ImageView) holder.mainItem.findViewById(R.id.img_thumbnail);
            holder.titleText = (TextView) holder.mainItem.findViewById(R.id.text_title);
            holder.bodyText = (TextView) holder.mainItem.findViewById(R.id.text_body);
            holder.productHires = (ImageView) convertView.findViewById(R.id.product_hires);
            holder.promotionItem = convertView.findViewById(R.id.promotion_item);
            holder.promotionMore = convertView.findViewById(R.id.promotion_more);
            holder.promoHires = (ImageView) convertView.findViewById(R.id.promo_hires);
            convertView.setTag(holder);
        }

        // A null item returns the view without any rebinding.
        final MediaParcelable media = getItem(position);
        if (media != null) {
            holder = (AlbumViewHolder) convertView.getTag();
            // A recycled view may have last shown a different section, so all three are hidden
            // before one is chosen.
            holder.mainItem.setVisibility(View.GONE);
            holder.promotionItem.setVisibility(View.GONE);
            holder.promotionMore.setVisibility(View.GONE);

            // Local tracks for the album are read on every bind, for promotion rows as well. A
            // null result hides the hi-res icon, and so does a list that
            // AdvertisingHelper.hasHiResTrack rejects.
            List<MediaParcelable> albums = new LocalTrackStore(RecoApplication.getAppContext()).getTracksByAlbumId(media.getAlbumId());
            if (albums != null && AdvertisingHelper.hasHiResTrack(albums)) {
                holder.productHires.setVisibility(View.VISIBLE);
            } else {
                holder.productHires.setVisibility(View.GONE);
            }
            // In both promotion branches, title and artist come from getTitle and getArtistName.
            // The thumbnail uses getImageUrl, or noimg_album when that is empty.
            if (media.getMediaType() == -4) {
            	holder.promotionItem.setVisibility(View.VISIBLE);
	            holder.promotionItem.findViewById(R.id.text_label_title).setVisibility(View.GONE);
	            TextView textTitle = (TextView) holder.promotionItem.findViewById(R.id.text_title);
	            TextView textSubTitle = (TextView) holder.promotionItem.findViewById(R.id.text_body);
	            ImageView imageView = (ImageView) holder.promotionItem.findViewById(R.id.img_thumbnail);
	            textTitle.setText(MediaUtils.getAlbumName(getContext(), media.getTitle()));
	            textSubTitle.setText(MediaUtils.getArtistName(getContext(), media.getArtistName()));
                String imageUrl = media.getImageUrl();
                if(TextUtils.isEmpty(imageUrl)) {
                    imageView.setImageResource(R.drawable.noimg_album);
                } else {
                    if(albumArtLoader != null) {
                        albumArtLoader.display(Uri.parse(imageUrl), imageView);
                    }
                }
                // The promotion badge follows the item's isHires flag, separately from the
                // productHires icon set above from local tracks.
                holder.promoHires.setVisibility(media.isHires() ? View.VISIBLE : View.GONE);
            } else if (media.getMediaType() == -3) {
            	holder.promotionItem.setVisibility(View.VISIBLE);
	            holder.promotionItem.findViewById(R.id.text_label_title).setVisibility(View.VISIBLE);
	            ((TextView) holder.promotionItem.findViewById(R.id.text_label_title)).setText(context.getString(R.string.artist_new_album));
	            TextView textTitle = (TextView) holder.promotionItem.findViewById(R.id.text_title);
	            TextView textSubTitle = (TextView) holder.promotionItem.findViewById(R.id.text_body);
	            ImageView imageView = (ImageView) holder.promotionItem.findViewById(R.id.img_thumbnail);
	            textTitle.setText(MediaUtils.getAlbumName(getContext(), media.getTitle()));
	            textSubTitle.setText(MediaUtils.getArtistName(getContext(), media.getArtistName()));
                String imageUrl = media.getImageUrl();
                if(TextUtils.isEmpty(imageUrl)) {
                    imageView.setImageResource(R.drawable.noimg_album);
                } else {
                    if(albumArtLoader != null) {
                        albumArtLoader.display(Uri.parse(imageUrl), imageView);
                    }
                }
                holder.promoHires.setVisibility(media.isHires() ? View.VISIBLE : View.GONE);
            } else if (media.getMediaType() == -5) {
            	holder.promotionMore.setVisibility(View.VISIBLE);
            } else {
            	// Normal album rows take the title from getAlbumName, not getTitle, and load art
            	// through displayAlbumArt from the getAlbumArt string.
            	holder.mainItem.setVisibility(View.VISIBLE);
                holder.titleText.setText(MediaUtils.getAlbumName(getContext(), media.getAlbumName()));
                String albumArt = media.getAlbumArt();
                if(TextUtils.isEmpty(albumArt)) {
                    holder.thumbnail.setImageResource(R.drawable.noimg_album);
                } else {
                    if(albumArtLoader != null) {
                        albumArtLoader.displayAlbumArt(albumArt, 0, holder.thumbnail);
                    }
                }

            }
        }

        return convertView;
    }

    /**
     * Caches the view lookups for one inflated row. thumbnail, titleText and bodyText are looked
     * up inside mainItem, and the other fields inside the whole row.
     */
    private static class AlbumViewHolder {
        ImageView thumbnail;
        TextView titleText;
        TextView bodyText;
        ImageView productHires;
        View mainItem;
        View promotionItem;
        View promotionMore;
        ImageView promoHires;
    }

	/**
	 * Releases the jacket loader and clears the field. Later getView calls skip every image load
	 * because of the null checks.
	 */
	public void release() {
		albumArtLoader.release();
		albumArtLoader = null;
	}

}
