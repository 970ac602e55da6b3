/*
 * Binds TrialParcelable items to rows inflated from a layout the caller supplies, filling in
 * title, artist, tie-up and a jacket image. Jacket images load through one shared ImageLoader,
 * which scales every bitmap to the grid thumbnail size. The row at the ListView's checked position
 * gets a pressed background, only the first row shows the group caption, and disabled items are
 * greyed and lose their arrow. A tap on the jacket is passed to the ListView as an item click that
 * carries the jacket view and its id, so the listener can tell it apart from a tap on the whole
 * row.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.alvono.android.store.R;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.ImageLoader;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.media.TrialParcelable;

public class TrialListAdapter extends ArrayAdapter<TrialParcelable> {

	private static final String TAG = TrialListAdapter.class.getSimpleName();

	/**
	 * Stored in each row's tag when the row is inflated, so recycled rows skip the findViewById
	 * lookups.
	 */
	private static class TrialViewHolder {
		ImageView productImage;
		ImageView productArrow;
		ImageView productTitleIcon;
		TextView title;
		TextView artist;
		TextView tieup;
		TextView trialText;
		TextView purchaseText;
		LinearLayout groupCaption;
		LinearLayout itemLayout;
		RelativeLayout trialGroup;
		RelativeLayout purchaseGroup;
		RelativeLayout jacketLayout;
		ImageView jacketImage;
	}

	/**
	 * Inflated for every new row and also handed to the ArrayAdapter constructor.
	 */
	private int itemLayoutRes;
	private int highlightPosition = 0;
	/**
	 * Created once in the constructor and shared by all rows.
	 */
	private ImageLoader imageLoader;
	
	public TrialListAdapter(final Context context, final int itemLayoutRes) {
		super(context, itemLayoutRes);

		this.itemLayoutRes = itemLayoutRes;
		
		// Thumbnail size is read from dimension resources here so the loader below can capture it.
		final Resources res = context.getResources();
		final int thumbnailWidth = res
				.getDimensionPixelSize(R.dimen.grid_thumbnail_width);
		final int thumbnailHeight = res
				.getDimensionPixelSize(R.dimen.grid_thumbnail_height);
		
		// Decoded once and handed to the loader as its default bitmap.
		final Bitmap defaultBitmap = BitmapFactory.decodeResource(res,
				R.drawable.noimg_package);
		this.imageLoader = new ImageLoader(defaultBitmap) {
			@Override
			protected Bitmap loadBitmap(Uri imageUri) {
				// Each loaded bitmap is scaled to fill the thumbnail width and height before it is
				// shown.
				return AdvertisingHelper.scaleBitmapToFill(
						super.loadBitmap(imageUri),
						thumbnailWidth,
						thumbnailHeight);
			}
		};
	}
	
	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
					itemLayoutRes, parent, false);

			final TrialViewHolder holder = new TrialViewHolder();

			holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.layout_common_store_item);
			holder.groupCaption = (LinearLayout) convertView.findViewById(R.id.trial_player_item_group_caption);
			holder.productImage = (ImageView) convertView.findViewById(R.id.product_image);
			holder.trialGroup = (RelativeLayout) convertView.findViewById(R.id.layout_trial_group);
			holder.purchaseGroup = (RelativeLayout) convertView.findViewById(R.id.layout_purchase_group);
			holder.productArrow = (ImageView) convertView.findViewById(R.id.product_arrow);
			holder.productTitleIcon = (ImageView) convertView.findViewById(R.id.product_title_icon);
			holder.title = (TextView) convertView.findViewById(R.id.product_title);
			holder.artist = (TextView) convertView.findViewById(R.id.product_artist);
			holder.tieup = (TextView) convertView.findViewById(R.id.product_tieup);
			holder.trialText = (TextView) convertView.findViewById(R.id.text_trial);
			holder.purchaseText = (TextView) convertView.findViewById(R.id.text_purchase);

			// Hidden only at inflation; no later step in getView shows them again, so they stay
			// hidden on recycled rows too.
			holder.trialGroup.setVisibility(View.GONE);
			holder.purchaseGroup.setVisibility(View.GONE);
			holder.productImage.setVisibility(View.GONE);
			holder.jacketLayout = (RelativeLayout) convertView.findViewById(R.id.layout_cma_jacket_image);
			holder.jacketImage = (ImageView) convertView.findViewById(R.id.layout_track_image_jacket);

			convertView.setTag(holder);
		}

		final TrialParcelable trial = getItem(position);

		if (trial != null) {
			final TrialViewHolder holder = (TrialViewHolder) convertView.getTag();
			final ListView listView = (ListView) parent;

			// The background is cleared first so a recycled row that was once checked loses its
			// highlight; only the checked position gets the pressed drawable.
			holder.itemLayout.setBackgroundDrawable(null);
			if (listView.getCheckedItemPosition() == position) {
				holder.itemLayout.setBackgroundResource(R.drawable.list_selector_wh_bg_press);
			}

			// Only position 0 shows the group caption; later rows hide it, since a recycled row
			// may still show it.
			if (position == 0) {
				holder.groupCaption.setVisibility(View.VISIBLE);
			} else {
				holder.groupCaption.setVisibility(View.GONE);
			}

			holder.title.setText(MediaUtils.getTrackName(getContext(), trial.getTitle()));
			holder.artist.setText(MediaUtils.getAlbumName(getContext(), trial.getArtist()));
			holder.tieup.setText(trial.getTieup());

			final String photoLink = trial.getPhotoLink();
			// A null or empty link shows the music placeholder instead of going through the
			// loader.
			if (TextUtils.isEmpty(photoLink)) {
				holder.jacketImage.setImageResource(R.drawable.noimg_music);
			} else {
				imageLoader.display(Uri.parse(photoLink), holder.jacketImage);
			}

			holder.purchaseText.setText(getContext().getString(R.string.purchase_credit_btn));

			// The arrow is shown here and hidden again below for disabled items.
			holder.productArrow.setVisibility(View.VISIBLE);
			
				holder.trialText.setCompoundDrawablesWithIntrinsicBounds(0 , R.drawable.icon_common_unit_tri_s , 0 , 0);
				holder.trialText.setText(R.string.play);

			// Copied to a final local so the click listener can report this view.
			final RelativeLayout jacketGroup = holder.jacketLayout;
			holder.jacketLayout.setFocusable(false);
			// The jacket is made non-focusable so the row still gets item clicks; its click
			// reports the row's adapter position with the jacket's view id as the id.
			holder.jacketLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((ListView) parent).performItemClick(jacketGroup, position,
							jacketGroup.getId());
				}
			});

			// Colours and arrow are set in both branches because a recycled row may still carry
			// the previous item's styling.
			if (!trial.isEnabled()) {
				holder.title.setTextColor(convertView.getResources().getColor(
						R.color.font_color_dark_gray));
				holder.artist.setTextColor(convertView.getResources().getColor(
						R.color.font_color_dark_gray));
				holder.tieup.setTextColor(convertView.getResources().getColor(
						R.color.font_color_dark_gray));

				holder.productArrow.setVisibility(View.GONE);

			} else {
				holder.title.setTextColor(convertView.getResources().getColorStateList(
						R.color.font_color_black_selector));
				holder.artist.setTextColor(convertView.getResources().getColor(
						R.color.font_color_artist_pink));
				holder.tieup.setTextColor(convertView.getResources().getColorStateList(
						R.color.font_color_gray_selector));
				holder.productArrow.setVisibility(View.VISIBLE);
			}
		}

		return convertView;
	}

	/**
	 * Stores the position and calls notifyDataSetChanged so the visible rows are bound again.
	 */
	public void setHighlightPosition(int position) {
		this.highlightPosition  = position;
		notifyDataSetChanged();
	}
}
