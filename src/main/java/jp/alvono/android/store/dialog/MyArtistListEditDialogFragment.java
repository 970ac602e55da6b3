/*
 * Shows a dialog listing artists for the user to pick one and hands the pick to a caller-supplied
 * listener when it is confirmed. The list comes in through the fragment arguments and is shown by
 * an inner adapter, with one ViewHolder per recycled row. Tapping a row checks it and enables the
 * confirm button. Confirm looks up the checked artist, calls the listener and marks the home
 * screen for update. Close, back and confirm all dismiss the dialog.
 */
package jp.alvono.android.store.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.store.R;
import jp.alvono.android.store.fragment.HomeFragment;
import jp.alvono.android.store.util.Thumbnail;
import jp.alvono.android.store.media.MediaParcelable;

/**
 * The dialog is its own click handler for its buttons and its own item-click handler for the list
 * rows.
 */
public class MyArtistListEditDialogFragment extends BaseDialogFragment implements
OnClickListener, OnItemClickListener {

	private ListView listView;
	private Button confirmButton;
	private Context context;
	/**
	 * Set only through setListener and never put into the arguments, so it is null until a caller
	 * sets it; while it is null, confirm just dismisses.
	 */
	private OnArtistSelectedListener listener;

	/**
	 * The list is copied into an ArrayList because the Bundle stores parcelable lists only in that
	 * type. A null list leaves the key out, and onCreateView then sets no adapter, so the dialog
	 * shows an empty list.
	 */
	public static MyArtistListEditDialogFragment newInstance(
			List<MediaParcelable> myartist_list) {
		final MyArtistListEditDialogFragment fragment = new MyArtistListEditDialogFragment();

        final Bundle args = new Bundle();
		if (myartist_list != null) {
			args.putParcelableArrayList("myartist_list",
					new ArrayList<MediaParcelable>(myartist_list));
		}
		fragment.setArguments(args);
		return fragment;
	}

	public void setListener(OnArtistSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The application context is used for resources, inflating rows and building spacer views,
		// and it outlives the activity this dialog is attached to.
		context = activity.getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The no-title feature must be requested before the dialog window gets its content, so it
		// comes before inflating.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		final View view = inflater.inflate(R.layout.dialog_myartist_list_edit,
				null);

		final TextView titleTextView = (TextView) view.findViewById(R.id.text_title);
		titleTextView.setText(R.string.myartist_footer_edit);

		final View closeButton = view.findViewById(R.id.btn_close);
		closeButton.setOnClickListener(this);

		final View backButton = view.findViewById(R.id.btn_dialog_left);
		backButton.setOnClickListener(this);

		confirmButton = (Button) view.findViewById(R.id.btn_dialog_right);
		confirmButton.setOnClickListener(this);
		// The button stays off until onItemClick runs, so confirm cannot fire before a row has
		// been tapped.
		confirmButton.setEnabled(false);

		listView = (ListView) view.findViewById(R.id.myartist_edit_list);

		// Empty spacer views above and below the list items
		final int padding = context.getResources().getDimensionPixelSize(R.dimen.margin_block);
		final FrameLayout empty1View = new FrameLayout(context);
		empty1View.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				padding));
		// The header is added as not selectable, so taps on it raise no item click. Adapter
		// positions in the list are still shifted by one, which onItemClick and onClick undo and
		// redo.
		listView.addHeaderView(empty1View, null, false);
		final FrameLayout empty2View = new FrameLayout(context);
		empty2View.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				padding));
		listView.addFooterView(empty2View, null, false);

		// Single choice keeps at most one checked position, which getCheckedItemPosition reads
		// back on confirm.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(this);
		if (getArguments().containsKey("myartist_list")) {
			final ArrayList<MediaParcelable> myartist_list = getArguments()
					.getParcelableArrayList("myartist_list");
			listView.setAdapter(new MyArtistListAdapter(myartist_list));
		}
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_dialog_left:
		case R.id.btn_close:
			// Both buttons close the dialog without calling the listener. State loss is allowed,
			// so dismissing after the activity has saved state does not throw.
			dismissAllowingStateLoss();
			break;
		case R.id.btn_dialog_right:
			// Checked positions are stored without the header offset
			final int selectedItemPosition = listView.getCheckedItemPosition()
					+ listView.getHeaderViewsCount();
			// With one header, a checked row 2 becomes list position 3. With nothing checked, -1
			// plus one header gives 0, which is the header whose data is null, so the instanceof
			// test below skips the callback.
			if (selectedItemPosition != ListView.INVALID_POSITION) {
				final Object object = listView
						.getItemAtPosition(selectedItemPosition);
				if (object instanceof MediaParcelable && listener != null) {
					final MediaParcelable artist = (MediaParcelable) object;
					listener.onArtistSelected(artist);
					// Runs only after the listener has received an artist, so the home screen is
					// flagged only when a choice was delivered.
					HomeFragment.setUpdateStatus(context);
				}
			}
			dismissAllowingStateLoss();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The click position includes the header, so with one header a tap on list position 1
		// checks item 0. getView reads the check state with these same header-free positions.
		position -= listView.getHeaderViewsCount();
		listView.setItemChecked(position, true);
		if (!confirmButton.isEnabled()) {
			confirmButton.setEnabled(true);
		}
	}

	private class MyArtistListAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<MediaParcelable> items;
		private Thumbnail thumbnailLoader;

		/**
		 * Every row shares one Thumbnail loader built with the no-image bitmap as its default and
		 * sized to the thumbnail width dimension.
		 */
		public MyArtistListAdapter(List<MediaParcelable> items) {
			this.items = items;
			inflater = LayoutInflater.from(context);
            final Bitmap defaultBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.noimg_artist);
            thumbnailLoader = new Thumbnail(defaultBitmap);
            thumbnailLoader.setSize(context.getResources().getDimensionPixelSize(R.dimen.thumbnail_width));
		}

		@Override
		public int getCount() {
			// A null list counts as empty, so the ListView asks for no rows.
			return items != null ? items.size() : 0;
		}

		public MediaParcelable getMediaAt(int position) {
			return items != null ? items.get(position) : null;
		}

		@Override
		public Object getItem(int position) {
			return getMediaAt(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the position, because the items carry no id of their own here.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated only when there is no recycled view. Its child views are
			// looked up once and kept in the tag for reuse.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(
						R.layout.adapter_myartist_edit_item, null, false);
				holder.container = (LinearLayout) convertView
						.findViewById(R.id.myartist_edit_contents);
				holder.container
						.setBackgroundResource(R.drawable.myartist_edit_list_selector);
				holder.productImage = (ImageView) convertView
						.findViewById(R.id.product_image);
				holder.titleIcon = (ImageView) convertView
						.findViewById(R.id.product_title_icon);
				holder.title = (TextView) convertView
						.findViewById(R.id.product_title);
				holder.artistIcon = (ImageView) convertView
						.findViewById(R.id.product_artist_icon);
				holder.artist = (TextView) convertView
						.findViewById(R.id.product_artist);
				holder.tieup = (TextView) convertView
						.findViewById(R.id.product_tieup);
				holder.arrow = (ImageView) convertView
						.findViewById(R.id.product_arrow);
				holder.topLine = (ImageView) convertView
						.findViewById(R.id.myartist_edit_top_line);
				holder.bottomLine = (ImageView) convertView
						.findViewById(R.id.myartist_edit_bottom_line);
                holder.jacketContainer = (RelativeLayout) convertView
                        .findViewById(R.id.layout_cma_jacket_image);
                holder.jacketImage = (ImageView) convertView
                        .findViewById(R.id.layout_track_image_jacket);
                holder.trialImage = (ImageView) convertView
                        .findViewById(R.id.store_track_image_trial);
				// The trial and product images are hidden once when the row is created, because no
				// later binding turns them back on.
				holder.trialImage.setVisibility(View.GONE);
                holder.productImage.setVisibility(View.GONE);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final MediaParcelable item = getMediaAt(position);
			holder.container.setGravity(Gravity.CENTER_VERTICAL);
			// The row is drawn as selected from the check state, so the selector background
			// follows the checked item when rows are recycled.
			holder.container.setSelected(listView.isItemChecked(position));

			holder.title.setSingleLine(false);
			holder.title.setText(item.getArtistName());

            // An artist with no image URL gets the no-image drawable directly. Setting it on every
            // bind also replaces a picture left over from a recycled row.
            if (!TextUtils.isEmpty(item.getImageUrl())) {
                thumbnailLoader.display(Uri.parse(item.getImageUrl()), holder.jacketImage);
            } else {
                holder.jacketImage.setImageResource(R.drawable.noimg_artist);
            }

			holder.titleIcon.setVisibility(View.GONE);
			holder.artistIcon.setVisibility(View.GONE);
			holder.artist.setVisibility(View.GONE);
			holder.tieup.setVisibility(View.GONE);
			holder.arrow.setVisibility(View.GONE);

			// Only the first row draws a top line and every row draws a bottom line, so
			// neighbouring rows share one separator.
			holder.topLine.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
			holder.bottomLine.setVisibility(View.VISIBLE);

			return convertView;
		}
	}

	/**
	 * Caches a row's child views so getView does not call findViewById on each bind.
	 */
	private static class ViewHolder {
		public LinearLayout container;
		public ImageView productImage;
		public ImageView titleIcon;
		public TextView title;
		public ImageView artistIcon;
		public TextView artist;
		public TextView tieup;
		public ImageView arrow;
		public ImageView topLine;
		public ImageView bottomLine;

        RelativeLayout jacketContainer;
		ImageView jacketImage;
		ImageView trialImage;
	}

	/**
	 * Implemented by the caller to receive the artist chosen on confirm.
	 */
	public interface OnArtistSelectedListener {
		public void onArtistSelected(MediaParcelable artist);
	}
}
