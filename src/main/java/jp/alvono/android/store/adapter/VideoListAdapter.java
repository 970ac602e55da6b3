/*
 * Turns a list of MediaParcelable video entries into rows of a ListView, reusing row views through
 * a view holder kept in each row's tag. Each bind shows an optional index header, the video title
 * and artist name, and a thumbnail from a JacketImageLoader, falling back to a video placeholder
 * when the item has no art URL. Four buttons in each row (menu, delete, track info, playlist)
 * forward their clicks to the parent ListView's performItemClick, with the position shifted by
 * itemOffset, so one item-click listener tells them apart by the view passed. Section data is set
 * from outside and served through SectionIndexer, and notifyDataSetChanged also rebuilds an
 * IndexableListView's index. releaseLoader leaves thumbnailLoader null, so it must follow the last
 * image load.
 */
package jp.alvono.android.store.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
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
import jp.alvono.android.store.media.JacketImageLoader;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.view.IndexableListView;

public class VideoListAdapter extends ArrayAdapter<MediaParcelable> implements SectionIndexer {
    private static final String logTag = VideoListAdapter.class.getSimpleName();

    /**
     * The list used for index refresh and for the first visible position; clicks go through the
     * parent passed to getView.
     */
    private ListView listView;
    private JacketImageLoader thumbnailLoader;
    private int itemOffset = 0;

    /** セクションのリスト */
    private String[] sections;

    /** セクション位置のリスト */
    private ArrayList<Integer> sectionPositions;

    /**
     * Constructor
     *
     * @param context
     *            コンテキスト
     * @param resource
     *            リソースID
     */
    public VideoListAdapter(Context context, int resource, int offset, ListView listView) {
        // ArrayAdapter receives the resource id, but getView always inflates
        // adapter_videolist_item.
        super(context, resource);

        // Added to each forwarded click position, so with offset 1 row 0 reaches the listener as
        // position 1.
        itemOffset = offset;
        this.listView = listView;
        Resources res = context.getResources();

        // サムネイルイメージローダーを生成
        int width = res.getDimensionPixelSize(R.dimen.thumbnail_width);
        // Thumbnail size is read in pixels from dimension resources and fixed for the loader's
        // lifetime.
        int height = res.getDimensionPixelSize(R.dimen.thumbnail_height);
        // The video placeholder is decoded once and handed to the loader.
        Bitmap defaultImage = BitmapFactory.decodeResource(res, R.drawable.noimg_video);
        thumbnailLoader = new JacketImageLoader(context, defaultImage, width, height);
    }

    /**
     * Builds or reuses a row, fills its views only when the item is non-null, and rebinds all
     * button listeners on every call so they capture the current position.
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // ビューがなければインフレート
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater
                    .inflate(R.layout.adapter_videolist_item, parent, false);

            VideoViewHolder viewHolder = new VideoViewHolder();

            viewHolder.thumbnail = (ImageView)convertView.findViewById(R.id.img_thumbnail);
            // Padding and white background are applied once at inflation and persist through
            // reuse.
            viewHolder.thumbnail.setPadding(0, 0, 0, 0);
            viewHolder.thumbnail.setBackgroundResource(R.color.white);
            viewHolder.titleView = (TextView)convertView.findViewById(R.id.text_title);
            viewHolder.bodyView = (TextView)convertView.findViewById(R.id.text_body);
            viewHolder.indexTitleView = (TextView)convertView.findViewById(R.id.text_index_title);

            // The holder in the tag spares later binds the findViewById lookups.
            convertView.setTag(viewHolder);
        }
        // データの取り出し
        MediaParcelable bean = getItem(position);

        // A null item leaves the reused row's previous text and image in place.
        if (bean != null) {
            VideoViewHolder viewHolder = (VideoViewHolder)convertView.getTag();

            String indexHeader = bean.getIndexHeader();
            // The header view is hidden when empty so a reused row does not keep another item's
            // header.
            if (!TextUtils.isEmpty(indexHeader)) {
                viewHolder.indexTitleView.setVisibility(View.VISIBLE);
                viewHolder.indexTitleView.setText(indexHeader);
            } else {
                viewHolder.indexTitleView.setVisibility(View.GONE);
            }

            // The title comes from the item's title, not its album name, through
            // MediaUtils.getVideoName.
            viewHolder.titleView.setText(MediaUtils.getVideoName(
                    getContext(), bean.getTitle()));
            viewHolder.bodyView.setText(MediaUtils.getArtistName(
                    getContext(), bean.getArtistName()));

            String url = bean.getAlbumArt();
            // An empty art URL sets the placeholder directly instead of calling the loader.
            if (TextUtils.isEmpty(url)) {
                viewHolder.thumbnail.setImageResource(R.drawable.noimg_video);
            } else {
                // The loader gets flag 1 here, where the album list passes 0.
                thumbnailLoader.loadImage(url, 1, viewHolder.thumbnail);
            }

        }

        // メニュー/Delete/TrackInfo/Playlist の処理
        final LinearLayout spinnerLayout = (LinearLayout)convertView.findViewById(R.id.layout_spinner);

        // メニュー処理
        final ImageButton spinnerButton = (ImageButton)convertView.findViewById(R.id.button_spinner);
        // The buttons are made non-focusable so the row can still take list item clicks.
        spinnerButton.setFocusable(false);
        // The menu click reports spinnerLayout as the clicked view with id 0, so the item-click
        // listener identifies it by that view.
        spinnerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                ((ListView)parent).performItemClick(spinnerLayout, position + itemOffset, 0);
            }
        });
        // Shows the pressed background on down and restores it on up, cancel or outside; returning
        // false leaves the click to run.
        spinnerButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                case MotionEvent.ACTION_DOWN:
                    spinnerButton.setBackgroundResource(R.drawable.context_spinner_on);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    spinnerButton.setBackgroundResource(R.drawable.context_spinner);
                    break;
                default:
                    break;
                }
                return false;
            }
        });

        // Delete処理
        final ImageButton deleteButton = (ImageButton)convertView.findViewById(R.id.spinner_delete);
        // Delete reports the button itself as the clicked view.
        deleteButton.setFocusable(false);
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                ((ListView)parent).performItemClick(deleteButton, position + itemOffset, 0);
            }
        });
        // The pressed state swaps the image rather than the background.
        deleteButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                case MotionEvent.ACTION_DOWN:
                    deleteButton.setImageResource(R.drawable.list_context_delete_on);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    deleteButton.setImageResource(R.drawable.list_context_delete);
                    break;
                default:
                    break;
                }
                return false;
            }
        });

        // TrackInfo処理
        final ImageButton trackInfoButton = (ImageButton)convertView.findViewById(R.id.spinner_trackinfo);
        // Track info follows the same pattern: not focusable, click forwarded with the shifted
        // position.
        trackInfoButton.setFocusable(false);
        trackInfoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                ((ListView)parent).performItemClick(trackInfoButton, position + itemOffset, 0);
            }
        });
        // Swaps between the information image and its pressed variant.
        trackInfoButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                case MotionEvent.ACTION_DOWN:
                    trackInfoButton.setImageResource(R.drawable.list_context_information_on);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    trackInfoButton.setImageResource(R.drawable.list_context_information);
                    break;
                default:
                    break;
                }
                return false;
            }
        });

        // Playlist処理
        final ImageButton playlistButton = (ImageButton)convertView.findViewById(R.id.spinner_playlist);
        // The playlist button is wired the same way and reports playlistButton as the view.
        playlistButton.setFocusable(false);
        playlistButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                ((ListView)parent).performItemClick(playlistButton, position + itemOffset, 0);
            }
        });
        // Swaps between the add-playlist image and its pressed variant.
        playlistButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                case MotionEvent.ACTION_DOWN:
                    playlistButton.setImageResource(R.drawable.list_context_addplaylist_on);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    playlistButton.setImageResource(R.drawable.list_context_addplaylist);
                    break;
                default:
                    break;
                }
                return false;
            }
        });

        return convertView;
    }

    /**
     * Unlike the album row, this holder has no hi-res badge.
     */
    private static class VideoViewHolder {
        ImageView thumbnail;
        TextView indexTitleView;
        TextView titleView;
        TextView bodyView;
    }

    /**
     * ローダーを解放する
     */
    public void releaseLoader() {
        // Leaves thumbnailLoader null, so no row with an art URL may be bound afterward.
        thumbnailLoader.release();
        thumbnailLoader = null;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Without positions every section maps to row 0; with them sectionIndex must be a valid
        // index into the list.
        return sectionPositions != null ? sectionPositions.get(sectionIndex) : 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Every position maps to section 0.
        return 0;
    }

    @Override
    public Object[] getSections() {
        // Returns the array passed to setSections, or null if none was set.
        return sections;
    }

    public void setSections(String[] sections) {
        this.sections = sections;
    }

    public void setSectionPositions(ArrayList<Integer> sectionPositions) {
        this.sectionPositions = sectionPositions;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        // The index is rebuilt only when the list is an IndexableListView, and only after the base
        // notification.
        if (listView instanceof IndexableListView) {
            ((IndexableListView)listView).updateIndexEntries();
            ((IndexableListView)listView).refreshIndexer();
        }
    }

    public void refreshSectionIndex() {
        // Casts without a check, so listView must be an IndexableListView; its first visible
        // position is passed to scrollToSection.
        int position = listView.getFirstVisiblePosition();
        ((IndexableListView)listView).scrollToSection(position);
    }
}
