/*
 * Binds ringtone entries to rows from one layout, showing the track name from MediaUtils under an
 * optional index header. As a SectionIndexer it serves labels and start positions supplied by
 * callers through setSections and setPositions. notifyDataSetChanged also asks the parent list,
 * when it is an IndexableListView, to refresh its index entries.
 */
package jp.alvono.android.store.adapter2;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;

import jp.alvono.android.store.R;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.view.IndexableListView;

/**
 * 着信音リストのためにレイアウトをバインドします。
 */
public class RingtoneListAdapter extends ArrayAdapter<MediaParcelable> implements SectionIndexer {

	private static final String TAG = RingtoneListAdapter.class.getSimpleName();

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

	public RingtoneListAdapter(
		  Context context, int resource, int textMode, ListView parentListView) {
		super(context, resource);

		this.textMode = textMode;
		this.listView = parentListView;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		// Only fresh rows are inflated; recycled rows reuse the holder in their tag.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.adapter_ringtonelist_alarm_item, parent, false);
			RingtoneViewHolder holder = new RingtoneViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.text_title);
			holder.indexTitle = (TextView) convertView.findViewById(R.id.text_index_title);

			convertView.setTag(holder);
		}

		MediaParcelable data = getItem(position);
		// A null item leaves a recycled row showing its previous content.
		if (data != null) {
			RingtoneViewHolder viewHolder = (RingtoneViewHolder) convertView.getTag();

			String indexHeader = data.getIndexHeader();
			// Visibility is set both ways because a recycled row may still show an earlier header.
			if (!TextUtils.isEmpty(indexHeader)) {
				viewHolder.indexTitle.setVisibility(View.VISIBLE);
				viewHolder.indexTitle.setText(indexHeader);
			} else {
				viewHolder.indexTitle.setVisibility(View.GONE);
			}

			viewHolder.title.setText(
				  MediaUtils.getTrackName(getContext(), data.getTitle()));
		}

		return convertView;
	}

	public void setSections(String[] sections) {
		this.sections = sections;
	}

	public void setPositions(ArrayList<Integer> positions) {
		this.positions = positions;
	}

	@Override
	public int getPositionForSection(int section) {
		// Returns 0 before positions are set; a section past the list's end throws
		// IndexOutOfBoundsException.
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

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();

		// A null list fails instanceof, so no refresh is attempted.
		if (listView instanceof IndexableListView)
			((IndexableListView) listView).updateIndexEntries();
	}

	private static class RingtoneViewHolder {
		TextView title;
		TextView indexTitle;
	}
}
