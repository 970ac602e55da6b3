/*
 * Binds album tracks into list rows showing title, artist, disc header, track number, hi-res badge
 * and trial or purchase buttons. The constructor fixes the album artist, and a row's artist line
 * appears only when the track artist differs from it. setDiscStartIndices supplies each disc's
 * first position, which places the disc headers. Trial and purchase buttons report taps to the
 * enclosing ListView as item clicks at position plus indexOffset, so the list's item-click
 * listener handles them and tells them apart by view ID.
 */
package jp.alvono.android.store.adapter;

import android.content.Context;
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

import java.util.HashMap;
import java.util.Iterator;

import jp.alvono.android.store.R;
import jp.alvono.android.store.conn.appfront.v2.response.data.Album2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Track2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Trial;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.MediaUtils;

public class AlbumTrackAdapter extends ArrayAdapter<MediaParcelable> {

	private static final String TAG = AlbumTrackAdapter.class.getSimpleName();
	
	/**
	 * Caches a row's child views in the row tag, so recycled rows skip findViewById.
	 */
	private static class TrackViewHolder {
		TextView titleView;
		TextView bodyView;
		TextView numberView;
		TextView labelTitleView;
		LinearLayout buttonGroups;
		TextView trialText;
    	TextView purchaseText;
    	RelativeLayout trialGroup;
    	RelativeLayout purchaseGroup;
		ImageView hiResImage;
	}
	
	/**
	 * Maps a disc number to the adapter position of its first track; null until the setter is
	 * called.
	 */
	private HashMap<Integer, Integer> discStartIndices;
	/**
	 * Added to the position when a button reports a click: offset 2 at position 5 reports item 7
	 * to the ListView.
	 */
	private int indexOffset = 0;
	private String artistName = null;

	public AlbumTrackAdapter(Context context, int resource, int indexOffset, Album2 album) {
		super(context, resource);
		this.indexOffset = indexOffset;
		// Prefers the Japanese entry of the artist's name map, otherwise artistName; with a null
		// album it stays null, which hides every row's artist line.
		if (album != null) {
			if (album.artist != null && album.artist.name != null) {
				artistName = album.artist.name.get("ja");
			} else {
				artistName = album.artistName;
			}
		}
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		// A new row and holder are made only without a recycled view, so every view state must be
		// reset during binding below.
		if (convertView == null) {			
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_album_cma_track_item, parent, false);

			TrackViewHolder holder = new TrackViewHolder();
			holder.titleView = (TextView)convertView.findViewById(R.id.text_title);
			holder.bodyView = (TextView)convertView.findViewById(R.id.text_body);
			holder.numberView = (TextView)convertView.findViewById(R.id.text_num);
			holder.labelTitleView = (TextView)convertView.findViewById(R.id.text_label_title);
			
			holder.buttonGroups = (LinearLayout) convertView.findViewById(R.id.layout_btn_groups);
			holder.trialText = (TextView) convertView.findViewById(R.id.text_trial);
			holder.trialGroup = (RelativeLayout) convertView.findViewById(R.id.layout_trial_group);
			
			holder.purchaseGroup = (RelativeLayout) convertView.findViewById(R.id.layout_purchase_group);
			holder.purchaseText = (TextView) convertView.findViewById(R.id.text_purchase);
			holder.hiResImage = (ImageView) convertView.findViewById(R.id.product_hires);
			
			convertView.setTag(holder);
		}

		MediaParcelable item = getItem(position);
		if (item != null) {
			TrackViewHolder holder = (TrackViewHolder)convertView.getTag();
			Track2 track = item.getTrack2();
			
			String titleStr = null;
			// The Japanese title is used only when the title map is non-empty; otherwise null goes
			// to MediaUtils.getTrackName.
			if(track.title != null && !track.title.isEmpty()) {
				titleStr = track != null ? track.title.get("ja") : null;
			}
			holder.titleView.setText(MediaUtils.getTrackName(getContext(), titleStr));
			// Colors are reset on each bind because a recycled row may still be gray from an
			// earlier track.
			holder.titleView.setTextColor(getContext().getResources().getColor(R.color.library_item_title));
			holder.bodyView.setTextColor(getContext().getResources().getColor(R.color.library_item_body));
			String bodyStr = "";
			if (track != null) {
				if (track.artist != null && track.artist.name != null) {
					bodyStr = track.artist.name.get("ja");
				} else {
					bodyStr = track.artistName;
				}
			}
            // Hidden when the album artist is unknown, equals the track artist, or the track
            // artist is empty; album "A" with track artist "A" hides it, track artist "B" shows
            // it.
            if (TextUtils.isEmpty(artistName) || TextUtils.equals(artistName, bodyStr) || TextUtils.isEmpty(bodyStr)) {
			    holder.bodyView.setVisibility(View.GONE);
            } else {
            	holder.bodyView.setVisibility(View.VISIBLE);
			    holder.bodyView.setText(bodyStr);
            }
            
			Integer discNo = 0;
			String discNoStr = track.discNo;
			// Empty or non-digit disc numbers stay 0, which never shows a header; "2" parses to 2.
			if (!TextUtils.isEmpty(discNoStr) && TextUtils.isDigitsOnly(discNoStr)) {
				discNo = Integer.valueOf(discNoStr);
			}
			
			// Needs more than one disc and this row at its disc's start; with {1:0, 2:12}, row 12
			// of disc "2" shows a header, as does row 0 of disc 1.
			if (discStartIndices != null && discStartIndices.size() > 1 && discNo > 0 && discStartIndices.get(discNo) != null && discStartIndices.get(discNo) == position) {
				holder.labelTitleView.setVisibility(View.VISIBLE);
                holder.labelTitleView.setText(String.format(getContext().getString(R.string.disc_number_msg), discNoStr));
            } else {
                holder.labelTitleView.setVisibility(View.GONE);
            }

			// trackNo
			String trackNo = track.trackNo;
			holder.numberView.setTextColor(getContext().getResources().getColor(R.color.library_item_title));
			// An empty track number hides the view; otherwise it is formatted through
			// index_number_msg.
			if (TextUtils.isEmpty(trackNo)) {
				holder.numberView.setVisibility(View.GONE);
			} else {
				holder.numberView.setVisibility(View.VISIBLE);
				holder.numberView.setText(String.format(getContext().getString(R.string.index_number_msg), trackNo));
			}
			
			// The badge shows when the sample rate and bit depth qualify per AdvertisingHelper, or
			// when the track type is HIRES_SINGLE.
			if(AdvertisingHelper.isHiResSupported(item.getSampleRate(), item.getBitsPer()) || track.type.equals("HIRES_SINGLE")) {
				holder.hiResImage.setVisibility(View.VISIBLE);
			} else {
				holder.hiResImage.setVisibility(View.GONE);
			}
			
            // Button groups return to visible, enabled defaults before the branches, since the row
            // may be recycled.
            holder.buttonGroups.setVisibility(View.VISIBLE);
	    	holder.trialGroup.setBackgroundResource(R.drawable.btn_common_black_selector);
	    	holder.purchaseGroup.setBackgroundResource(R.drawable.btn_common_pink_selector);
	    	holder.trialGroup.setEnabled(true);
	    	holder.purchaseGroup.setEnabled(true);
			
			// Boolean.parseBoolean accepts only "true", ignoring case, so any other purchase text
			// takes the else branch.
			if(!TextUtils.isEmpty(track.purchase) && Boolean.parseBoolean(track.purchase)) {
				// Without an RcTrackId, the row is grayed when no local file exists, and the
				// buttons are bound unless the track is marked undelivered.
				if(TextUtils.isEmpty(item.getRcTrackId())) {
					if(TextUtils.isEmpty(item.getFilePath())) {
					    holder.titleView.setTextColor(getContext().getResources().getColor(R.color.font_color_gray_selector));
		                holder.bodyView.setTextColor(getContext().getResources().getColor(R.color.font_color_gray_selector));
		                holder.numberView.setTextColor(getContext().getResources().getColor(R.color.font_color_gray_selector));
					}
					if(TextUtils.isEmpty(track.undelivery) || !Boolean.parseBoolean(track.undelivery)) {
						// Outcomes: both bind and stay enabled; trial only disables both; purchase
						// only keeps purchase and disables trial; neither disables both.
						if(bindTrialButton(track, parent, holder.trialGroup, holder.trialText, position)) {
							if(!bindPurchaseButton(track, parent, holder.purchaseGroup, holder.purchaseText, position)) {
								holder.purchaseGroup.setEnabled(false);
								holder.trialGroup.setBackgroundResource(R.drawable.btn_common_black_selector);
								holder.trialGroup.setEnabled(false);
							}
						} else if (!bindPurchaseButton(track, parent, holder.purchaseGroup, holder.purchaseText, position)) {
                            holder.purchaseGroup.setEnabled(false);
                            holder.trialGroup.setBackgroundResource(R.drawable.btn_common_black_selector);
                            holder.trialGroup.setEnabled(false);
                        } else {
							holder.purchaseGroup.setEnabled(true);
							holder.trialGroup.setBackgroundResource(R.drawable.btn_common_black_selector);
                            holder.trialGroup.setEnabled(false);
                        }
					} else {
                        // An undelivered track binds nothing, and both groups are disabled.
                        holder.purchaseGroup.setEnabled(false);
                        holder.trialGroup.setEnabled(false);
					}
				} else {
					holder.buttonGroups.setVisibility(View.GONE);
				}
				// Whatever the branches above set, a purchasable track's row ends with the button
				// group and the trial group hidden.
				holder.buttonGroups.setVisibility(View.GONE);
                holder.trialGroup.setVisibility(View.GONE);
			} else {
			    // A track that is not purchasable is grayed without a local file, and its purchase
			    // and trial groups are hidden.
			    if(TextUtils.isEmpty(item.getFilePath())) {
	                holder.titleView.setTextColor(getContext().getResources().getColor(R.color.font_color_gray_selector));
                    holder.bodyView.setTextColor(getContext().getResources().getColor(R.color.font_color_gray_selector));
                    holder.numberView.setTextColor(getContext().getResources().getColor(R.color.font_color_gray_selector));
	            }

			    holder.purchaseGroup.setVisibility(View.GONE);
                holder.trialGroup.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	/**
	 * Disables the trial layout, then enables it on the first trial for a SINGLE track that is
	 * SINGLE, quality 128 or 320, with a non-empty trialDownload link; returns whether enabled.
	 */
	private boolean bindTrialButton(Track2 track, final ViewGroup parent, RelativeLayout trialLayout, TextView trialTextView, final int position) {
		
		boolean isTrialEnabled = false;
		
		trialLayout.setBackgroundResource(R.drawable.btn_common_black_selector);
		trialLayout.setClickable(true);
		trialTextView.setMinLines(2);
		trialTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_common_unit_tri_s, 0, 0);
		
		// Starting disabled keeps a recycled row from carrying over an earlier track's enabled
		// trial.
		trialLayout.setEnabled(isTrialEnabled);
		if (track.trials != null && !track.trials.isEmpty() && TextUtils.equals(track.type, "SINGLE")) {
			Iterator<Trial> trailsIterator = track.trials.iterator();
			while( trailsIterator.hasNext()) {
				Trial trial = trailsIterator.next();
				
				if(TextUtils.equals("SINGLE", trial.type) &&
						(TextUtils.equals("128", trial.quality) || TextUtils.equals("320", trial.quality)) && 
						trial.link != null && !TextUtils.isEmpty(trial.link.get("trialDownload"))) {
				
					isTrialEnabled = true;
					trialLayout.setEnabled(true);
					trialLayout.setFocusable(false);
					trialLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View aView) {
							((ListView) parent).performItemClick(aView, position + indexOffset, aView.getId());
						}
					});
					
					AdvertisingHelper.setBlackButtonStyle(trialLayout);
					// The first qualifying trial ends the search.
					return isTrialEnabled;
				}
			}
		}
		
		return isTrialEnabled;
	}
	
	/**
	 * Enabled only when the price map has a non-empty "include" entry, shown through yen_mark;
	 * "250" gives yen_mark formatted with "250".
	 */
	private boolean bindPurchaseButton(Track2 track, final ViewGroup parent, RelativeLayout purchaseLayout, TextView purchaseTextView, final int position) {
		boolean isBuyEnabled = false;
		
		purchaseLayout.setBackgroundResource(R.drawable.btn_common_pink_selector);
		purchaseLayout.setClickable(true);
		if (track.price != null && !TextUtils.isEmpty(track.price.get("include"))) {
			purchaseTextView.setText(getContext().getString(R.string.yen_mark, track.price.get("include")));
			
			isBuyEnabled = true;
			purchaseLayout.setEnabled(true);
			purchaseLayout.setFocusable(false);
			purchaseLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View aView) {
					((ListView) parent).performItemClick(aView, position + indexOffset, aView.getId());
				}
			});
			
			AdvertisingHelper.setPinkButtonStyle(purchaseLayout);
			return isBuyEnabled;
		} else {
			// Without a price, a "..." placeholder is shown and the button is disabled.
			purchaseTextView.setText(getContext().getString(R.string.yen_mark, "..."));
			purchaseLayout.setEnabled(false);
		}
		
		return isBuyEnabled;
	}
	
	/**
	 * Only rows bound afterwards use the new map; rows already drawn keep their headers until they
	 * are rebound.
	 */
	public void setDiscStartIndices(HashMap<Integer, Integer> discStartIndices) {
		this.discStartIndices = discStartIndices;
	}
}
