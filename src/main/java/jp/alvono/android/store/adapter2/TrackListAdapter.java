/*
 * Binds track entries to rows from one layout. Each row shows the track name, an "album / artist"
 * line, a hi-res badge and an optional index header. As a SectionIndexer it serves the labels and
 * start positions that callers pass in through setSections and setPositions. notifyDataSetChanged
 * also asks the parent list, when it is an IndexableListView, to refresh its index entries.
 */
package jp.alvono.android.store.adapter2;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;

import jp.alvono.android.store.R;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.view.IndexableListView;

/**
 * トラックリストのためにレイアウトをバインドします。
 */
public class TrackListAdapter extends ArrayAdapter<MediaParcelable> implements SectionIndexer {

	private static final String TAG = TrackListAdapter.class.getSimpleName();

	/**
	 * Returned unchanged by getSections; null until setSections is called.
	 */
	private String[] sections;
	/**
	 * Start position per section index, read directly by getPositionForSection.
	 */
	private ArrayList<Integer> positions;

	private int textMode = 0;

	private ListView listView;

	public TrackListAdapter(
		  Context context, int resource, int textMode, ListView parentListView) {
		super(context, resource);

		this.textMode = textMode;
		this.listView = parentListView;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		// Views are inflated and looked up only for fresh rows; recycled rows reuse the holder
		// kept in their tag.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.adapter_tracklist_alarm_item, parent, false);
			TrackViewHolder holder = new TrackViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.text_title);
			holder.body = (TextView) convertView.findViewById(R.id.text_body);
			holder.indexTitle = (TextView) convertView.findViewById(R.id.text_index_title);
			holder.productHires = (ImageView) convertView.findViewById(R.id.product_hires);

			convertView.setTag(holder);
		}

		MediaParcelable data = getItem(position);
		// A null item leaves a recycled row showing its previous content.
		if (data != null) {

			TrackViewHolder viewHolder = (TrackViewHolder) convertView.getTag();

			String indexHeader = data.getIndexHeader();
			// Visibility is set both ways because a recycled row may still show an earlier header.
			if (!TextUtils.isEmpty(indexHeader)) {
				viewHolder.indexTitle.setVisibility(View.VISIBLE);
				viewHolder.indexTitle.setText(indexHeader);
			} else {
				viewHolder.indexTitle.setVisibility(View.GONE);
			}

			// The badge depends on isHiResSupported for the item's sample rate and bit depth; it
			// is set both ways so a recycled row does not keep an earlier badge.
			if (AdvertisingHelper.isHiResSupported(data.getSampleRate(), data.getBitsPer())) {
				viewHolder.productHires.setVisibility(View.VISIBLE);
			} else {
				viewHolder.productHires.setVisibility(View.GONE);
			}
			
			viewHolder.title.setText(
				  MediaUtils.getTrackName(getContext(), data.getTitle()));
			
			String albumName =
				  MediaUtils.getAlbumName(getContext(), data.getAlbumName());
			String artistName =
				  MediaUtils.getArtistName(getContext(), data.getArtistName());

			// Album and artist names, each resolved through MediaUtils, are joined with " / "; for
			// example album "A" and artist "B" give "A / B".
			viewHolder.body.setText(albumName + " / " + artistName);
		}

		return convertView;
	}

	@Override
	public int getPositionForSection(int section) {
		// Returns 0 before positions are set; a section past the list's end makes ArrayList.get
		// throw IndexOutOfBoundsException.
		return positions != null ? positions.get(section) : 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Every position maps to section 0.
		return 0;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

	public void setSections(String[] sections) {
		this.sections = sections;
	}

	public void setPositions(ArrayList<Integer> positions) {
		this.positions = positions;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();

		// A null list fails instanceof, so no refresh is attempted.
		if (listView instanceof IndexableListView)
			((IndexableListView) listView).updateIndexEntries();
	}

	private static class TrackViewHolder {
		TextView title;
		TextView body;
		TextView indexTitle;

		ImageView productHires;
	}
}
