/*
 * Lists mixed store search results, tracks (Music2), artists (Artist2) and albums (Album2), plus
 * an optional trailing read-more row. Results are appended in batches by addMusics, addArtists and
 * addAlbums, each ending in a single notification; getView recycles rows through a view holder,
 * dispatches to bindMusic, bindArtist or bindAlbum by runtime type, then overlays group headers
 * and tab-switch buttons that StoreSearchFragment keeps in static maps keyed by list position.
 * getCount and getSearchItem together place the extra row at index super.getCount() whenever
 * showReadMore is set, and notifications reach observers on the main looper's thread.
 */
package jp.alvono.android.store.fragment.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.WazaBe.HoloEverywhere.ProgressBar;

import java.util.HashMap;
import java.util.List;

import jp.alvono.android.store.R;
import jp.alvono.android.store.conn.appfront.v2.response.data.Album2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Artist2;
import jp.alvono.android.store.conn.appfront.v2.response.data.BaseResponseData;
import jp.alvono.android.store.conn.appfront.v2.response.data.Music2;
import jp.alvono.android.store.fragment.StoreSearchFragment;
import jp.alvono.android.store.util.Thumbnail;

public class SearchResultAdapter extends ArrayAdapter {
    private Context context;
    private LayoutInflater layoutInflater;

    /**
     * Loads jacket and photo images; sized in the constructor to the search_jacket_size dimension.
     */
    private Thumbnail imageLoader;

    /**
     * Placeholder bitmaps decoded once in the constructor and handed to the loader as each image's
     * default.
     */
    private Bitmap artistNoImage;
    private Bitmap albumNoImage;
    private Bitmap musicNoImage;

    private Handler mainHandler;

    /**
     * showReadMore adds the extra last row; readMoreLoading switches that row between its text and
     * a progress bar and makes it unclickable.
     */
    private boolean showReadMore = false;
    private boolean readMoreLoading = false;

    /**
     * Compared with R.id.search_filter_call in isCallFilter; it starts at 0.
     */
    private int filterType = 0;

    /**
     * Child views of one row, stored in the row's tag so recycled rows skip the findViewById
     * lookups.
     */
    private static class SearchViewHolder {
        View contentsView;
        ImageView productImage;
        ImageView titleIcon;
        TextView title;
        ImageView privilegeIcon;
        ImageView shortSoundIcon;
        ImageView singleIcon;
        ImageView ringtoneIcon;
        ImageView videoIcon;
        ImageView voiceIcon;
        ImageView rbtIcon;
        ImageView artistIcon;
        TextView artistText;
        TextView tieupText;
        View readMoreView;
        TextView readMoreText;
        ProgressBar readMoreProgress;
        ImageView lineTop;
        ImageView hiresIcon;
        TextView hiresQuality;
        ImageView albumHiresIcon;
        ImageView jacketImage;
        ImageView albumIcon;
        ImageView trialImage;
        FrameLayout frameContent;
        LinearLayout headerGroupLayout;
        TextView headerGroupText;
        LinearLayout switchTabLayout;
        TextView switchTabButton;
        LinearLayout switchTabButtonLayout;
        TextView albumHiresQuality;
        RelativeLayout cmaJacketLayout;
    }

    public SearchResultAdapter(Context context) {
        super(context, R.layout.adapter_search_store_item);
        this.context = context;

        // Notifications from other threads are posted through this handler.
        mainHandler = new Handler(context.getMainLooper());
        layoutInflater = LayoutInflater.from(this.context);

        // Pixel size of the jacket dimension, passed to the loader through setSize.
        int size = context.getResources().getDimensionPixelSize(R.dimen.search_jacket_size);
        imageLoader = new Thumbnail();
        imageLoader.setSize(size);
        artistNoImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.noimg_artist);
        albumNoImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.noimg_album);
        musicNoImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.noimg_music);
    }

    @Override
    public Object getItem(int position) {
        return getSearchItem(position);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        SearchViewHolder holder;
        BaseResponseData item;
        // A null convertView means a fresh row: its children are looked up once, defaults such as
        // hidden trial and product images and a white jacket background are set, and the holder is
        // stored in the tag; otherwise the holder from the tag is reused.
        final boolean inflatedView = (convertView == null);
        if (inflatedView) {
            holder = new SearchViewHolder();
            convertView = layoutInflater.inflate(R.layout.adapter_search_store_item, null);
            holder.contentsView = convertView.findViewById(R.id.contents);
            holder.contentsView.setBackgroundResource(R.drawable.list_selector_wh);
            holder.productImage = (ImageView) convertView.findViewById(R.id.product_image);
            holder.frameContent = (FrameLayout) convertView.findViewById(R.id.frame_content);
            holder.titleIcon = (ImageView) convertView.findViewById(R.id.product_title_icon);
            holder.title = (TextView) convertView.findViewById(R.id.product_title);
            holder.privilegeIcon = (ImageView) convertView.findViewById(R.id.product_privilege);
            holder.shortSoundIcon = (ImageView) convertView.findViewById(R.id.product_short_sound);
            holder.singleIcon = (ImageView) convertView.findViewById(R.id.product_single);
            holder.videoIcon = (ImageView) convertView.findViewById(R.id.product_video);
            holder.ringtoneIcon = (ImageView) convertView.findViewById(R.id.product_ringtone);
            holder.voiceIcon = (ImageView) convertView.findViewById(R.id.product_voice);
            holder.rbtIcon = (ImageView) convertView.findViewById(R.id.product_rbt);
            holder.hiresIcon = (ImageView) convertView.findViewById(R.id.product_hires);
            holder.hiresQuality = (TextView) convertView.findViewById(R.id.product_hires_quality);
            holder.tieupText = (TextView) convertView.findViewById(R.id.product_tieup);
            holder.artistIcon = (ImageView) convertView.findViewById(R.id.product_artist_icon);
            holder.artistText = (TextView) convertView.findViewById(R.id.product_artist);
            holder.albumHiresIcon = (ImageView) convertView.findViewById(R.id.product_album_hires);
            holder.albumIcon = (ImageView) convertView.findViewById(R.id.product_album);
            holder.albumHiresQuality = (TextView) convertView.findViewById(R.id.product_album_hires_quality);
            holder.jacketImage = (ImageView) convertView.findViewById(R.id.layout_track_image_jacket);
            holder.cmaJacketLayout = (RelativeLayout) convertView.findViewById(R.id.layout_cma_jacket_image);
            holder.trialImage = (ImageView) convertView.findViewById(R.id.store_track_image_trial);
            holder.trialImage.setVisibility(View.GONE);
            holder.productImage.setVisibility(View.GONE);
            holder.readMoreView = convertView.findViewById(R.id.read_more);
            holder.readMoreText = (TextView) convertView.findViewById(R.id.read_more_text);
            holder.readMoreProgress = (ProgressBar) convertView.findViewById(R.id.read_more_progress);
            holder.headerGroupLayout = (LinearLayout) convertView.findViewById(R.id.ll_header_group);
            holder.headerGroupText = (TextView) convertView.findViewById(R.id.tv_header_group);
            holder.switchTabLayout = (LinearLayout) convertView.findViewById(R.id.ll_switch_tab);
            holder.switchTabButton = (TextView) convertView.findViewById(R.id.btn_switch_tab);
            holder.switchTabButtonLayout = (LinearLayout) convertView.findViewById(R.id.ll_btn_switch_tab);
            holder.lineTop = (ImageView)  convertView.findViewById(R.id.item_line_top);
            holder.jacketImage.setBackgroundColor(context.getResources().getColor(R.color.white));
            convertView.setTag(holder);
        } else {
            holder = (SearchViewHolder) convertView.getTag();
        }

        // Null for the read-more row; see getSearchItem.
        item = getSearchItem(position);
        // Both hi-res flags start false so a recycled row hides icons left from an earlier item;
        // only a Music2 whose holds contain "HIRES_SINGLE" or an Album2 whose typeList has
        // "HIRES_ALBUM" turns one on.
        boolean isVisibleHiresSingelIcon = false;
        boolean isVisibleHiresAlbumIcon = false;
        if (item instanceof Music2) {
            bindMusic((Music2) item, holder);
            isVisibleHiresSingelIcon = (((Music2) item).holds != null && ((Music2) item).holds.contains("HIRES_SINGLE"));
            holder.hiresIcon.setImageResource(R.drawable.tag_common_hires_single);
        } else if (item instanceof Artist2) {
            bindArtist((Artist2) item, holder);
        } else if (item instanceof Album2) {
            bindAlbum((Album2) item, holder);
            isVisibleHiresAlbumIcon = (((Album2) item).typeList.contains("HIRES_ALBUM"));
            holder.albumHiresIcon.setImageResource(R.drawable.tag_common_hires_album);
        } else {
            // Reached for the read-more row: with 20 results and showReadMore set, position 20 is
            // the last of 21 rows and gets a null item, so the contents hide and the read-more
            // view shows its text, or the progress bar while loading.
            if (showReadMore && item == null && position == getCount() - 1) {
                holder.contentsView.setVisibility(View.GONE);
                holder.readMoreView.setVisibility(View.VISIBLE);
                holder.readMoreText.setVisibility(readMoreLoading ? View.INVISIBLE : View.VISIBLE);
                holder.readMoreProgress.setVisibility(readMoreLoading ? View.VISIBLE : View.GONE);
            }
        }
        holder.hiresIcon.setVisibility(isVisibleHiresSingelIcon ? View.VISIBLE : View.GONE);
        holder.albumHiresIcon.setVisibility(isVisibleHiresAlbumIcon ? View.VISIBLE : View.GONE);
        // headerMap entries are maps with "HEADER_LINE", a Boolean that drives both the top line
        // and the content frame, and "HEADER_TEXT"; rows without an entry hide the header and show
        // the content frame.
        if (StoreSearchFragment.headerMap.containsKey(position)) {
            HashMap hashHeader = (HashMap) StoreSearchFragment.headerMap.get(position);
            boolean isShowLineTop = (Boolean) hashHeader.get("HEADER_LINE");
            holder.headerGroupLayout.setVisibility(View.VISIBLE);
            holder.headerGroupText.setText(hashHeader.get("HEADER_TEXT").toString());
            if (isShowLineTop) {
                holder.lineTop.setVisibility(View.VISIBLE);
                holder.frameContent.setVisibility(View.VISIBLE);
            } else {
                holder.lineTop.setVisibility(View.GONE);
                holder.frameContent.setVisibility(View.GONE);
            }
            // Header text padding is set for every header except the one at position 0.
            if (position != 0) {
                holder.headerGroupText.setPadding(
                    context.getResources().getDimensionPixelSize(R.dimen.padding_header_group_left),
                    context.getResources().getDimensionPixelSize(R.dimen.padding_header_group_top),
                    0,
                    context.getResources().getDimensionPixelSize(R.dimen.padding_header_group_bottom));
            }
        } else {
            holder.headerGroupLayout.setVisibility(View.GONE);
            holder.frameContent.setVisibility(View.VISIBLE);
        }
        // moreLabels maps a position to a tab name; the name is also stored as the button layout's
        // tag so whoever handles the click can read it.
        if (StoreSearchFragment.moreLabels.containsKey(position)) {
            String tabName = StoreSearchFragment.moreLabels.get(position).toString();
            holder.switchTabLayout.setVisibility(View.VISIBLE);
            holder.switchTabButton.setText(tabName);
            holder.switchTabButtonLayout.setTag(tabName);
            final LinearLayout tabLayout = holder.switchTabButtonLayout;
            // The click is forwarded as an item click on the parent list, passing the button
            // layout as the view and its id as the row id, so the list's item-click listener
            // handles the tab switch; parent is cast to AdapterView for this.
            holder.switchTabButtonLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AdapterView adapterView = (AdapterView)parent;
                    adapterView.performItemClick(tabLayout, position, tabLayout.getId());
                }
            });
            
        } else {
            holder.switchTabLayout.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Shows the item contents and hides the read-more view; each bind method calls it only for
     * items with a non-empty id.
     */
    private void showContents(SearchViewHolder holder) {
        holder.contentsView.setVisibility(View.VISIBLE);
        holder.readMoreView.setVisibility(View.GONE);
    }

    /**
     * Fills a track row; title and artist name come from the "ja" entry of their maps, and the
     * type icons follow the holds list, all hidden when holds is null.
     */
    private void bindMusic(Music2 item, SearchViewHolder holder) {
        if (!TextUtils.isEmpty(item.id)) {
            showContents(holder);
            if (item.link != null && item.link.get("photo") != null) {
                loadImage(holder.jacketImage, item.link.get("photo"), musicNoImage);
            } else {
                holder.jacketImage.setImageResource(R.drawable.noimg_music);
            }

            holder.title.setSingleLine(true);
            holder.title.setMaxLines(1);
            holder.title.setText(item.title.get("ja"));
            holder.titleIcon.setImageResource(R.drawable.icon_common_music_normal);
            // The privilege icon needs non-empty presents and is suppressed while the call filter
            // is active.
            holder.privilegeIcon.setVisibility((!isCallFilter() && item.presents != null && !item.presents.isEmpty()) ? View.VISIBLE : View.GONE);

            // Boolean.valueOf is true only for "true" in any letter case, so any other text hides
            // the short-sound icon.
            holder.shortSoundIcon.setVisibility((!TextUtils.isEmpty(item.typicalTrackShortSound) &&
                Boolean.valueOf(item.typicalTrackShortSound)) ? View.VISIBLE : View.GONE);

            if (item.holds != null) {
                holder.singleIcon.setVisibility(item.holds.contains("SINGLE") ? View.VISIBLE : View.GONE);
                holder.videoIcon.setVisibility(item.holds.contains("VIDEO") ? View.VISIBLE : View.GONE);
                holder.ringtoneIcon.setVisibility(item.holds.contains("RINGTONE") ? View.VISIBLE : View.GONE);
                holder.voiceIcon.setVisibility(item.holds.contains("VOICE") ? View.VISIBLE : View.GONE);
                holder.rbtIcon.setVisibility(item.holds.contains("RBT") ? View.VISIBLE : View.GONE);
            } else {
                holder.singleIcon.setVisibility(View.GONE);
                holder.videoIcon.setVisibility(View.GONE);
                holder.ringtoneIcon.setVisibility(View.GONE);
                holder.voiceIcon.setVisibility(View.GONE);
                holder.rbtIcon.setVisibility(View.GONE);
            }

            holder.artistText.setVisibility(View.VISIBLE);
            if (item.artist != null) {
                holder.artistText.setText(item.artist.name.get("ja"));
            } else {
                holder.artistText.setText("");
            }

            // Only the first comment is shown, as the tie-up line.
            if (item.comment != null && item.comment.size() > 0) {
                holder.tieupText.setVisibility(View.VISIBLE);
                holder.tieupText.setText(item.comment.get(0));
            } else {
                holder.tieupText.setVisibility(View.GONE);
            }
            holder.albumIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Fills an artist row: the title may wrap to two lines, and every type icon, the artist line
     * and the tie-up line are hidden.
     */
    private void bindArtist(Artist2 item, SearchViewHolder holder) {
        if (!TextUtils.isEmpty(item.id)) {
            showContents(holder);
            if (item.link != null && item.link.get("photo") != null) {
                loadImage(holder.jacketImage, item.link.get("photo"), artistNoImage);
            } else {
                holder.jacketImage.setImageResource(R.drawable.noimg_artist);
            }

            holder.title.setSingleLine(false);
            holder.title.setMaxLines(2);
            holder.title.setText(item.name.get("ja"));
            holder.titleIcon.setImageResource(R.drawable.icon_common_artist_normal);
            holder.privilegeIcon.setVisibility((item.presents != null && !item.presents.isEmpty()) ? View.VISIBLE : View.GONE);
            holder.shortSoundIcon.setVisibility(View.GONE);
            holder.singleIcon.setVisibility(View.GONE);
            holder.videoIcon.setVisibility(View.GONE);
            holder.ringtoneIcon.setVisibility(View.GONE);
            holder.voiceIcon.setVisibility(View.GONE);
            holder.rbtIcon.setVisibility(View.GONE);
            holder.artistIcon.setVisibility(View.GONE);
            holder.artistText.setVisibility(View.GONE);
            holder.tieupText.setVisibility(View.GONE);
            holder.albumIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Fills an album row; the artist line tries the "ja" entry of artist.name, then artistName,
     * then empty text.
     */
    private void bindAlbum(Album2 item, SearchViewHolder holder) {
        if (!TextUtils.isEmpty(item.id)) {
            showContents(holder);
            if (item.link != null && item.link.get("photo") != null) {
                loadImage(holder.jacketImage, item.link.get("photo"), albumNoImage);
            } else {
                holder.jacketImage.setImageResource(R.drawable.noimg_album);
            }
            holder.title.setSingleLine(true);
            holder.title.setMaxLines(1);
            holder.title.setText(item.title.get("ja"));
            holder.titleIcon.setImageResource(R.drawable.icon_common_album_normal);
            holder.privilegeIcon.setVisibility((item.presents != null && !item.presents.isEmpty()) ? View.VISIBLE : View.GONE);
            // Same "true" parsing as the track's short-sound flag.
            holder.shortSoundIcon.setVisibility((!TextUtils.isEmpty(item.shortSound) && Boolean.valueOf(item.shortSound)) ? View.VISIBLE : View.GONE);
            holder.singleIcon.setVisibility(View.GONE);
            holder.videoIcon.setVisibility(View.GONE);
            holder.ringtoneIcon.setVisibility(View.GONE);
            holder.voiceIcon.setVisibility(View.GONE);
            holder.rbtIcon.setVisibility(View.GONE);

            if (item != null) {
                // The album icon shows when typeList contains "ALBUM".
                holder.albumIcon.setVisibility(item.typeList.contains("ALBUM") ? View.VISIBLE : View.GONE);
            }

            holder.artistText.setVisibility(View.VISIBLE);
            if (item.artist != null && item.artist.name != null) {
                holder.artistText.setText(item.artist.name.get("ja"));
            } else if (!TextUtils.isEmpty(item.artistName)) {
                holder.artistText.setText(item.artistName);
            } else {
                holder.artistText.setText("");
            }
            holder.tieupText.setVisibility(View.GONE);
            holder.tieupText.setText("");
            holder.albumHiresQuality.setVisibility(View.GONE);
        }
    }


    /**
     * A null url puts the placeholder straight into the view without using the loader.
     */
    private void loadImage(final ImageView view, final String url, final Bitmap defaultvalue) {
        if (url != null) {
            imageLoader.display(Uri.parse(url), view, defaultvalue);
        } else {
            view.setImageBitmap(defaultvalue);
        }
    }

    /**
     * setReadMoreLoading(false) ends the loading state first. Auto-notify is turned off so each
     * add stays silent; the final notifyDataSetChanged sends one notification, and ArrayAdapter's
     * own notifyDataSetChanged turns auto-notify back on when it runs.
     */
    public void addMusics(List<Music2> data) {
        setReadMoreLoading(false);
        setNotifyOnChange(false);
        for (Music2 music : data) {
            add(music);
        }
        notifyDataSetChanged();
    }

    /**
     * Same batching as addMusics, for artists.
     */
    public void addArtists(List<Artist2> data) {
        setReadMoreLoading(false);
        setNotifyOnChange(false);
        for (Artist2 artist : data) {
            add(artist);
        }
        notifyDataSetChanged();
    }

    /**
     * Same batching as addMusics, for albums.
     */
    public void addAlbums(List<Album2> data) {
        setReadMoreLoading(false);
        setNotifyOnChange(false);
        for (Album2 album : data) {
            add(album);
        }
        notifyDataSetChanged();
    }

    /**
     * On the main thread observers are told at once, so a list never lays out a changed count
     * unannounced. From another thread the notification is posted to the main looper.
     */
    @Override
    public void notifyDataSetChanged() {
        if (Looper.myLooper() == mainHandler.getLooper()) {
            super.notifyDataSetChanged();
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                SearchResultAdapter.super.notifyDataSetChanged();
            }
        });
    }

    /**
     * Notifies, as the extra row appears or disappears with it.
     */
    public void setShowReadMore(boolean showReadMore) {
        this.showReadMore = showReadMore;
        notifyDataSetChanged();
    }

    /**
     * Notifies so the read-more row redraws with its text or its progress bar.
     */
    public void setReadMoreLoading(boolean loading) {
        this.readMoreLoading = loading;
        notifyDataSetChanged();
    }

    public boolean isShowReadMore() {
        return showReadMore;
    }

    // One extra row at the end for "read more" when enabled
    @Override
    public int getCount() {
        return showReadMore ? super.getCount() + 1 : super.getCount();
    }

    /**
     * Positions below super.getCount() return the stored result; position super.getCount() returns
     * null when showReadMore is set.
     */
    public BaseResponseData getSearchItem(int position) {
        return (showReadMore && position == super.getCount()) ? null : (BaseResponseData) super.getItem(position);
    }

    @Override
    public boolean isEnabled(int position) {
        // While loading, the read-more row ignores taps; other rows follow the base rules.
        if (showReadMore && position == getCount() - 1 && readMoreLoading) {
            return false;
        }
        return super.isEnabled(position);
    }

    /**
     * Always reports non-empty, so an attached list never switches to its empty view on its own.
     */
    @Override
    public boolean isEmpty() {
        return false;
    }

    /**
     * A null observer is ignored rather than handed to the base class.
     */
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }

    private boolean isCallFilter() {
        return (filterType == R.id.search_filter_call);
    }
}
