/*
 * Binds MediaParcelable items to track rows, each showing an optional index header, a hi-res
 * badge, the title, an "album / artist" line and a set of action buttons. Every button click is
 * passed to the hosting ListView as an item click, with a view that names the action and the
 * adapter position plus offset, so one item-click listener handles all actions. Touch listeners
 * swap each button between its normal and pressed drawable. Callers give fast-scroll section
 * labels and their start positions through the setters, and notifyDataSetChanged then asks an
 * IndexableListView host to rebuild its index.
 */
package jp.alvono.android.store.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;

import jp.alvono.android.store.R;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.view.IndexableListView;

public class TrackListAdapter2 extends ArrayAdapter<MediaParcelable> implements SectionIndexer{

	private static final String TAG = TrackListAdapter2.class.getSimpleName();

	/**
	 * Stored in each row's tag when the row is inflated, so a recycled row finds its text and
	 * badge views without another findViewById.
	 */
	private static class TrackViewHolder {
		TextView title;
		TextView body;
		ImageView hiresBadge;
		TextView indexTitle;
	}

	/**
	 * Returned as-is by getSections; stays null until setSections is called.
	 */
	private String[] sections;
	/**
	 * Start position of each section, in the same order as sections; while null, every section
	 * maps to position 0.
	 */
	private ArrayList<Integer> sectionPositions;
	private ListView listView;
	/**
	 * Added to the adapter position before each forwarded click, e.g. offset 2 makes adapter
	 * position 3 report as list position 5.
	 */
	private int offset = 0;

	public TrackListAdapter2(Context context, int resource, int offset, ListView listView) {
		super(context, resource);
		this.offset = offset;
		this.listView = listView;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// Only a freshly inflated row gets a new holder; a recycled convertView already carries
		// one in its tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_tracklist_item,
					parent, false);

			TrackViewHolder holder = new TrackViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.text_title);
			holder.body = (TextView) convertView.findViewById(R.id.text_body);
			holder.hiresBadge = (ImageView) convertView.findViewById(R.id.product_hires);
			holder.indexTitle = (TextView) convertView.findViewById(R.id.text_index_title);

			convertView.setTag(holder);
		}

		final MediaParcelable media = getItem(position);

		// A null item leaves the row exactly as it was passed in, including whatever a recycled
		// row last showed.
		if (media != null) {
			TrackViewHolder holder = (TrackViewHolder) convertView.getTag();

			String indexHeader = media.getIndexHeader();
			// Visibility is set in both branches because a recycled row may still show the
			// previous item's header.
			if (!TextUtils.isEmpty(indexHeader)) {
				holder.indexTitle.setVisibility(View.VISIBLE);
				holder.indexTitle.setText(indexHeader);
			} else {
				holder.indexTitle.setVisibility(View.GONE);
			}

			// AdvertisingHelper decides from sample rate and bit depth; the badge is reset to GONE
			// otherwise for the same recycling reason.
			if (AdvertisingHelper.isHiResSupported(media.getSampleRate(), media.getBitsPer())) {
				holder.hiresBadge.setVisibility(View.VISIBLE);
			} else {
				holder.hiresBadge.setVisibility(View.GONE);
			}

			holder.title.setText(MediaUtils.getTrackName(getContext(), media.getTitle()));
			final String albumName = MediaUtils.getAlbumName(getContext(), media.getAlbumName());
			final String artistName = MediaUtils.getArtistName(getContext(), media.getArtistName());
			holder.body.setText(albumName + " / " + artistName);

			// For the spinner button, this layout rather than the button itself is reported as the
			// clicked view.
			final LinearLayout layoutSpinner = (LinearLayout) convertView
					.findViewById(R.id.layout_spinner);

			final ImageButton spinnerButton = (ImageButton) convertView.findViewById(R.id.button_spinner);
			// Focusable children in a list row stop the row from receiving item clicks, so every
			// action button is made non-focusable.
			spinnerButton.setFocusable(false);
			// The cast needs the row's parent to be a ListView.
			spinnerButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((ListView) parent).performItemClick(layoutSpinner, position
							+ TrackListAdapter2.this.offset, 0);
				}
			});
			// Pressed background on ACTION_DOWN, normal on UP, CANCEL or OUTSIDE; returning false
			// leaves the event unconsumed so the click listener still fires.
			spinnerButton.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							spinnerButton.setBackgroundResource(R.drawable.context_spinner_on);
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
						case MotionEvent.ACTION_OUTSIDE:
							spinnerButton.setBackgroundResource(R.drawable.context_spinner);
							break;
					}
					return false;
				}
			});

			// The buttons from here on report themselves as the clicked view and swap their image
			// instead of their background on touch.
			final ImageButton deleteButton = (ImageButton) convertView
					.findViewById(R.id.spinner_delete);
			deleteButton.setFocusable(false);
			deleteButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((ListView) parent).performItemClick(deleteButton, position
							+ TrackListAdapter2.this.offset, 0);
				}
			});

			deleteButton.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							deleteButton.setImageResource(R.drawable.list_context_delete_on);
							break;

						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
						case MotionEvent.ACTION_OUTSIDE:
							deleteButton.setImageResource(R.drawable.list_context_delete);
							break;
					}
					return false;
				}
			});

			final ImageButton quickPlaylistButton = (ImageButton) convertView
					.findViewById(R.id.spinner_quickplaylist);
			quickPlaylistButton.setFocusable(false);
			quickPlaylistButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((ListView) parent).performItemClick(quickPlaylistButton, position
							+ TrackListAdapter2.this.offset, 0);
				}
			});

			quickPlaylistButton.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							quickPlaylistButton.setImageResource(R.drawable.list_context_addquick_on);
							break;

						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
						case MotionEvent.ACTION_OUTSIDE:
							quickPlaylistButton.setImageResource(R.drawable.list_context_addquick);
							break;
					}
					return false;
				}
			});

			final ImageButton playlistButton = (ImageButton) convertView
					.findViewById(R.id.spinner_playlist);
			playlistButton.setFocusable(false);
			playlistButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((ListView) parent).performItemClick(playlistButton, position
							+ TrackListAdapter2.this.offset, 0);
				}
			});

			playlistButton.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							playlistButton.setImageResource(R.drawable.list_context_addplaylist_on);
							break;

						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
						case MotionEvent.ACTION_OUTSIDE:
							playlistButton.setImageResource(R.drawable.list_context_addplaylist);
							break;
					}
					return false;
				}
			});

			final ImageButton trackInfoButton = (ImageButton) convertView
					.findViewById(R.id.spinner_trackinfo);
			trackInfoButton.setFocusable(false);
			trackInfoButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((ListView) parent).performItemClick(trackInfoButton, position
							+ TrackListAdapter2.this.offset, 0);
				}
			});

			trackInfoButton.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							trackInfoButton.setImageResource(R.drawable.list_context_information_on);
							break;

						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
						case MotionEvent.ACTION_OUTSIDE:
							trackInfoButton.setImageResource(R.drawable.list_context_information);
							break;
					}
					return false;
				}
			});

			final ImageButton ringtoneButton = (ImageButton) convertView
					.findViewById(R.id.spinner_ringtone);
			ringtoneButton.setFocusable(false);
			ringtoneButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((ListView) parent).performItemClick(ringtoneButton, position
							+ TrackListAdapter2.this.offset, 0);
				}
			});

			ringtoneButton.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							ringtoneButton.setImageResource(R.drawable.list_context_call_on);
							break;

						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
						case MotionEvent.ACTION_OUTSIDE:
							ringtoneButton.setImageResource(R.drawable.list_context_call);
							break;
					}
					return false;
				}
			});

		}
		return convertView;
	}


	@Override
	public int getPositionForSection(int section) {
		// With positions [0, 12, 30], section 1 returns 12; once a list is set, section must be a
		// valid index into it.
		return (sectionPositions != null)?(int)sectionPositions.get(section):0;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Every position reports section 0.
		return 0;
	}

	@Override
	public Object[] getSections() {
		// Null until setSections has been called.
		return sections;
	}


	public void setSections(String[] sections) {
		this.sections = sections;
	}

	public void setSectionPositions(ArrayList<Integer> sectionPositions) {
		this.sectionPositions = sectionPositions;
	}


	/**
	 * After the base notify, an IndexableListView host rebuilds its index entries and redraws its
	 * indexer; any other ListView gets only the base behaviour.
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();

		if (listView instanceof IndexableListView) {
			((IndexableListView)listView).updateIndexEntries();
			((IndexableListView)listView).refreshIndexer();
		}
	}

	/**
	 * Needs listView to be an IndexableListView; it passes the first visible position to
	 * scrollToSection.
	 */
	public void refreshIndex() {
		int top = listView.getFirstVisiblePosition();

		((IndexableListView)listView).scrollToSection(top);
	}
}
