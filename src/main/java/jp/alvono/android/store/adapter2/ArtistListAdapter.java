/*
 * Binds artist entries to list rows built from one layout. Each row shows an optional index header
 * and the artist name as resolved by MediaUtils. As a SectionIndexer it serves the section labels
 * and start positions that callers pass in through setSections and setPositions. Each data change
 * also asks the parent list, when it is an IndexableListView, to rebuild its index entries.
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
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.view.IndexableListView;

/**
 * アーティストリストのためにレイアウトをバインドします。
 */
public class ArtistListAdapter extends ArrayAdapter<MediaParcelable> implements SectionIndexer {

	private static final String TAG = ArtistListAdapter.class.getSimpleName();

	/**
	 * Section labels handed back unchanged by getSections; null until setSections is called.
	 */
	private String[] sections;
	/**
	 * Start position per section index; getPositionForSection reads it by index, so it needs an
	 * entry for every section it may be asked about.
	 */
	private ArrayList<Integer> positions;

	private int textMode = 0;

	/**
	 * Kept only so notifyDataSetChanged can refresh the list's index.
	 */
	private ListView listView;

	public ArtistListAdapter(
		  Context context, int resource, int textMode, ListView parentListView) {
		super(context, resource);

		this.textMode = textMode;
		this.listView = parentListView;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		// Views are inflated and looked up only for a fresh row; a recycled row reuses the holder
		// stored in its tag.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.adapter_artistlist_alarm_item, parent, false);
			ArtistListViewHolder holder = new ArtistListViewHolder();
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.img_thumbnail);
			holder.title = (TextView) convertView.findViewById(R.id.text_title);
			holder.indexTitle = (TextView) convertView.findViewById(R.id.text_index_title);

			convertView.setTag(holder);
		}

		MediaParcelable data = getItem(position);
		// With a null item the row is returned untouched, so a recycled row keeps what it showed
		// before.
		if (data != null) {

			ArtistListViewHolder viewHolder = (ArtistListViewHolder) convertView.getTag();
			String indexHeader = data.getIndexHeader();
			// Visibility is set in both branches because a recycled row may still show an earlier
			// header; GONE also removes the header's space.
			if (!TextUtils.isEmpty(indexHeader)) {
				viewHolder.indexTitle.setVisibility(View.VISIBLE);
				viewHolder.indexTitle.setText(indexHeader);
			} else {
				viewHolder.indexTitle.setVisibility(View.GONE);
			}

			viewHolder.title.setText(
				  MediaUtils.getArtistName(getContext(), data.getArtistName()));

			// A non-empty my-artist id selects the favourite icon, otherwise a transparent image;
			// both branches leave the thumbnail INVISIBLE, so it keeps its space without being
			// drawn.
			if (!TextUtils.isEmpty(data.getMyArtistId())) {
				viewHolder.thumbnail.setImageResource(R.drawable.list_fav_on);
				viewHolder.thumbnail.setVisibility(View.INVISIBLE);
			} else {
				viewHolder.thumbnail.setImageResource(R.drawable.trans);
				viewHolder.thumbnail.setVisibility(View.INVISIBLE);
			}

		}

		return convertView;
	}

	@Override
	public int getPositionForSection(int section) {
		// Returns 0 while no positions are set; otherwise a section beyond the list's size makes
		// ArrayList.get throw IndexOutOfBoundsException.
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

		// instanceof is false for a null list, so a missing parent list is simply skipped.
		if (listView instanceof IndexableListView)
			((IndexableListView) listView).updateIndexEntries();
	}

	private static class ArtistListViewHolder {
		ImageView thumbnail;
		TextView title;
		TextView indexTitle;
	}

}
