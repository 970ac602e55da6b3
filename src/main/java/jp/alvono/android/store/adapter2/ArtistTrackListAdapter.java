/*
 * Binds an artist's tracks and promotion entries to list rows, choosing between two layouts by the
 * item's media type. Types -3 to -8 use the group layout, where a main area, a promotion card and
 * a "more" footer are switched on or off per type. Any other type uses the track layout, with a
 * title and a hi-res badge. Rows are recycled across both kinds, so each branch checks the
 * recycled holder for the views it needs before reusing it. Promotion thumbnails go through an
 * ImageLoader set up in the constructor, which scales every bitmap to the thumbnail size.
 */
package jp.alvono.android.store.adapter2;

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

import jp.alvono.android.store.R;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.ImageLoader;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.media.MediaParcelable;

/**
 * アーティストトラックリストのためにレイアウトをバインドします。
 */
public class ArtistTrackListAdapter extends ArrayAdapter<MediaParcelable> {

	private static final String TAG = ArtistTrackListAdapter.class.getSimpleName();

	private int textMode = 0;

	/**
	 * Kept to resolve the label strings for promotion cards.
	 */
	private Context context;
	/**
	 * One loader per adapter, shared by every row it binds.
	 */
	private ImageLoader imageLoader;

	public ArtistTrackListAdapter(Context context, int resource, int textMode) {
		super(context, resource);

		this.textMode = textMode;
		this.context = context;

		// Thumbnail size is read once in pixels and captured by the loader override below.
		final Resources resources = context.getResources();
		final int thumbnailWidth =
			  resources.getDimensionPixelSize(R.dimen.thumbnail_width);
		final int thumbnailHeight =
			  resources.getDimensionPixelSize(R.dimen.thumbnail_height);

		// Decoded once and given to the loader as its default image.
		Bitmap defaultImage = BitmapFactory.decodeResource(resources, R.drawable.noimg_music);
		// loadBitmap is overridden so every bitmap from super.loadBitmap is passed through
		// scaleBitmapToFill at thumbnail width and height before it is shown.
		imageLoader = new ImageLoader(defaultImage) {
			@Override
			protected Bitmap loadBitmap(Uri uri) {
				return AdvertisingHelper.scaleBitmapToFill(super.loadBitmap(uri), thumbnailWidth, thumbnailHeight);
			}
		};
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		final MediaParcelable data = getItem(position);

		// A null item skips to the last branch, which still returns a track-layout row.
		if (data != null) {

			// プロモーション系のメディアタイプ
			if (data.getMediaType() == -3
				  || data.getMediaType() == -6
				  || data.getMediaType() == -4
				  || data.getMediaType() == -7
				  || data.getMediaType() == -5
				  || data.getMediaType() == -8) {

				// Only the group layout fills mainItem in its holder, so a null mainItem means the
				// recycled row came from the track layout and a new group row must be inflated.
				if (convertView == null
					  || ((ArtistTrackViewHolder) convertView.getTag()).mainItem == null) {
					LayoutInflater inflater = LayoutInflater.from(getContext());
					convertView = inflater.inflate(R.layout.adapter_albumtracklist_group_item,
						  parent, false);

					ArtistTrackViewHolder holder = new ArtistTrackViewHolder();
					holder.title = (TextView) convertView.findViewById(R.id.text_title);
					holder.body = (TextView) convertView.findViewById(R.id.text_body);
					holder.trackNumber = (TextView) convertView.findViewById(R.id.text_num);
					holder.labelTitle = (TextView) convertView.findViewById(R.id.text_label_title);

					// プロモーションようのレイアウト
					holder.mainItem = convertView.findViewById(R.id.main_item);
					holder.promotionItem = convertView.findViewById(R.id.promotion_item);
					holder.promotionMore = convertView.findViewById(R.id.promotion_more);
					holder.cmaList = convertView.findViewById(R.id.cma_list);

					convertView.setTag(holder);
				}

				ArtistTrackViewHolder viewHolder = (ArtistTrackViewHolder) convertView.getTag();

				// Every section is first reset to the plain state, because a recycled group row
				// may still show a card, label or footer; the switch then turns on only what this
				// type needs, and cmaList stays hidden for all six types.
				viewHolder.mainItem.setVisibility(View.VISIBLE);
				viewHolder.promotionItem.setVisibility(View.GONE);
				viewHolder.promotionMore.setVisibility(View.GONE);
				viewHolder.labelTitle.setVisibility(View.GONE);
				viewHolder.cmaList.setVisibility(View.GONE);

				// Types come in pairs: -6 and -3 give a labelled card, -7 and -4 an unlabelled
				// card, -8 and -5 the "more" footer.
				switch (data.getMediaType()) {
					case -6:
					case -3:
						// ラベル付きのプロモーションアイテム
						viewHolder.mainItem.setVisibility(View.GONE);
						viewHolder.promotionItem.setVisibility(View.VISIBLE);

						data.getTrackNo();
						// Searching inside promotionItem limits the lookup to the card's own
						// views.
						TextView labelView = (TextView) viewHolder.promotionItem
							  .findViewById(R.id.text_label_title);
						labelView.setVisibility(View.VISIBLE);

						// -6 gets the popular-new-song label and -3 the new-song label.
						if (data.getMediaType() == -6) {
							labelView.setText(
								  context.getString(R.string.artist_new_song_popular));
						} else if (data.getMediaType() == -3) {
							labelView.setText(
								  context.getString(R.string.artist_new_song));
						}

						TextView promotionTitleView = (TextView) viewHolder.promotionItem
							  .findViewById(R.id.text_title);
						TextView promotionBodyView = (TextView) viewHolder.promotionItem
							  .findViewById(R.id.text_body);
						promotionTitleView.setText(
							  MediaUtils.getTrackName(getContext(), data.getTitle()));
						promotionBodyView.setText(
							  MediaUtils.getArtistName(getContext(), data.getArtistName()));
						ImageView promotionImageView =
							  (ImageView) viewHolder.promotionItem.findViewById(R.id.img_thumbnail);

						String promotionUrl = data.getImageUrl();
						// A null or empty URL shows the bundled no-image picture directly, which
						// also replaces any image left on a recycled card.
						if (TextUtils.isEmpty(promotionUrl)) {
							promotionImageView.setImageResource(R.drawable.noimg_music);
						} else {
							imageLoader.display(Uri.parse(promotionUrl), promotionImageView);
						}
						break;

					case -7:
					case -4:
						// ラベルなしのプロモーションアイテム
						viewHolder.mainItem.setVisibility(View.GONE);
						viewHolder.promotionItem.setVisibility(View.VISIBLE);

						data.getTrackNo();
						TextView subLabelView = (TextView) viewHolder.promotionItem
							  .findViewById(R.id.text_label_title);
						// Hidden explicitly because a recycled card may still show the label from
						// a -6 or -3 item.
						subLabelView.setVisibility(View.GONE);

						TextView subTitleView = (TextView) viewHolder.promotionItem
							  .findViewById(R.id.text_title);
						TextView subBodyView = (TextView) viewHolder.promotionItem
							  .findViewById(R.id.text_body);
						subTitleView.setText(
							  MediaUtils.getTrackName(getContext(), data.getTitle()));
						subBodyView.setText(
							  MediaUtils.getArtistName(getContext(), data.getArtistName()));
						ImageView subImageView =
							  (ImageView) viewHolder.promotionItem.findViewById(R.id.img_thumbnail);

						String subUrl = data.getImageUrl();
						if (TextUtils.isEmpty(subUrl)) {
							subImageView.setImageResource(R.drawable.noimg_music);
						} else {
							imageLoader.display(Uri.parse(subUrl), subImageView);
						}
						break;

					case -8:
					// Only the footer is shown; the reset above has already hidden the other
					// sections.
					case -5:
						// もっと見る
						viewHolder.mainItem.setVisibility(View.GONE);
						viewHolder.promotionMore.setVisibility(View.VISIBLE);
						break;
				}

			} else {

				// Only the track layout fills productHires, so a null value means the recycled row
				// was a group row and the track layout is inflated.
				if (convertView == null
					  || ((ArtistTrackViewHolder) convertView.getTag()).productHires == null) {
					LayoutInflater inflater = LayoutInflater.from(getContext());
					convertView = inflater.inflate(R.layout.adapter_artisttracklist_alarm_item, parent, false);

					ArtistTrackViewHolder holder = new ArtistTrackViewHolder();
					holder.title = (TextView) convertView.findViewById(R.id.text_title);
					holder.productHires = (ImageView) convertView.findViewById(R.id.product_hires);

					convertView.setTag(holder);
				}

				ArtistTrackViewHolder viewHolder = (ArtistTrackViewHolder) convertView.getTag();
				viewHolder.title.setText(
					  MediaUtils.getTrackName(getContext(), data.getTitle()));

				// The badge depends on isHiResSupported for the sample rate and bit depth; it is
				// set both ways so a recycled row does not keep an earlier badge.
				if (AdvertisingHelper.isHiResSupported(data.getSampleRate(), data.getBitsPer())) {
					viewHolder.productHires.setVisibility(View.VISIBLE);
				} else {
					viewHolder.productHires.setVisibility(View.GONE);
				}
			}

		} else {

			// For a null item a row is inflated only when nothing was recycled; a recycled row of
			// either layout is returned unchanged.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				convertView = inflater.inflate(R.layout.adapter_artisttracklist_alarm_item, parent, false);

				ArtistTrackViewHolder holder = new ArtistTrackViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.text_title);
				holder.productHires = (ImageView) convertView.findViewById(R.id.product_hires);

				convertView.setTag(holder);
			}
		}

		return convertView;
	}

	/**
	 * One holder type serves both layouts; which fields are set shows the layout: mainItem for the
	 * group row, productHires for the track row.
	 */
	private static class ArtistTrackViewHolder {
		TextView title;
		TextView body;
		TextView trackNumber;
		TextView labelTitle;

		ImageView productHires;

		// プロモーション用
		View mainItem;
		View promotionItem;
		View promotionMore;
		View cmaList;
	}
}
