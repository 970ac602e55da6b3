/*
 * Turns a list of MediaParcelable album entries into rows of a ListView, reusing row views through
 * a view holder kept in each row's tag. Each bind shows an optional index header and a hi-res
 * badge, which it decides by querying a LocalTrackStore for the album's tracks. It also shows
 * album and artist names and a jacket thumbnail from a JacketImageLoader, or a fixed fallback
 * drawable. Four buttons in each row forward their clicks to the parent ListView's
 * performItemClick, with the position shifted by itemOffset, so one item-click listener on the
 * list handles menu, delete, quick playlist and playlist. Section titles and positions are pushed
 * in from outside through setters and served through SectionIndexer, and notifyDataSetChanged also
 * rebuilds an IndexableListView's index. releaseLoader leaves thumbnailLoader null, so no row with
 * an art URL may be bound after it.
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
import java.util.List;

import jp.alvono.android.store.R;
import jp.alvono.android.store.media.JacketImageLoader;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.media.cache.LocalTrackStore;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.view.IndexableListView;

public class AlbumListAdapter extends ArrayAdapter<MediaParcelable> implements SectionIndexer {
    private static final String logTag = AlbumListAdapter.class.getSimpleName();

    /**
     * The list this adapter feeds; notifyDataSetChanged and refreshSectionIndex act on it, while
     * getView uses the parent argument instead.
     */
    private ListView listView;
    private JacketImageLoader thumbnailLoader;
    /**
     * Added to the row position in every forwarded click, so with offset 2 a tap on row 5 reaches
     * the item-click listener as position 7.
     */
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
    public AlbumListAdapter(Context context, int resource, int offset, ListView listView) {
        // The resource id only goes to ArrayAdapter; getView always inflates
        // adapter_albumlist_item itself.
        super(context, resource);

        Resources res = context.getResources();
        itemOffset = offset;
        this.listView = listView;

        // サムネイルイメージローダーを生成
        int width = res.getDimensionPixelSize(R.dimen.album_thumbnail_width);
        // Width and height come from dimension resources in pixels, so the loader's target size
        // follows the device density.
        int height = res.getDimensionPixelSize(R.dimen.album_thumbnail_height);
        // The placeholder bitmap is decoded once here and handed to the loader, rather than
        // decoded for each row.
        Bitmap defaultImage = BitmapFactory.decodeResource(res, R.drawable.noimg_package);
        thumbnailLoader = new JacketImageLoader(context, defaultImage, width, height);
    }

    /**
     * Builds or reuses a row, fills it from the item at position when that item is non-null, then
     * rebinds all four button listeners on every call.
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // ビューがなければインフレート
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater
                    .inflate(R.layout.adapter_albumlist_item, parent, false);

            AlbumListViewHolder viewHolder = new AlbumListViewHolder();

            viewHolder.thumbnail = (ImageView)convertView.findViewById(R.id.img_thumbnail);
            // Padding and white background are set only when the row is inflated; they stay on the
            // view when it is reused.
            viewHolder.thumbnail.setPadding(0, 0, 0, 0);
            viewHolder.thumbnail.setBackgroundResource(R.color.white);
            viewHolder.titleView = (TextView)convertView.findViewById(R.id.text_title);
            viewHolder.bodyView = (TextView)convertView.findViewById(R.id.text_body);
            viewHolder.hiResView = (ImageView)convertView.findViewById(R.id.product_hires);
            viewHolder.indexTitleView = (TextView)convertView.findViewById(R.id.text_index_title);

            // Storing the holder in the tag lets reused rows skip the findViewById lookups.
            convertView.setTag(viewHolder);
        }
        // データの取り出し
        MediaParcelable bean = getItem(position);
        // For a null item the row's text and images are left as they were, but the button
        // listeners below are still rebound.
        if (bean != null) {
            AlbumListViewHolder viewHolder = (AlbumListViewHolder)convertView.getTag();

            String indexHeader = bean.getIndexHeader();
            // The header is set to GONE when empty so that a reused row that showed a header does
            // not keep it.
            if (!TextUtils.isEmpty(indexHeader)) {
                viewHolder.indexTitleView.setVisibility(View.VISIBLE);
                viewHolder.indexTitleView.setText(indexHeader);
            } else {
                viewHolder.indexTitleView.setVisibility(View.GONE);
            }

            // A new store is created and queried for every bind, so the badge reflects the stored
            // tracks at the time each row is drawn; a null track list hides the badge.
            LocalTrackStore trackStore = new LocalTrackStore(getContext());
            List<MediaParcelable> tracks = trackStore.getTracksByAlbumId(bean.getAlbumId());
            if ((tracks != null) && AdvertisingHelper.hasHiResTrack(tracks)) {
                viewHolder.hiResView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.hiResView.setVisibility(View.GONE);
            }

            // Names pass through MediaUtils with the context rather than being set directly from
            // the item.
            viewHolder.titleView.setText(MediaUtils.getAlbumName(
                    this.getContext(), bean.getAlbumName()));
            viewHolder.bodyView.setText(MediaUtils.getArtistName(
                    this.getContext(), bean.getAlbumArtistName()));

            String url = bean.getAlbumArt();
            // An empty or null art URL shows the fallback drawable directly and skips the loader.
            if (TextUtils.isEmpty(url)) {
                viewHolder.thumbnail.setImageResource(R.drawable.noimg_package);
            } else {
                thumbnailLoader.loadImage(url, 0, viewHolder.thumbnail);
            }

        }

        // メニュー/Delete/QuickPlaylist/Playlist の処理
        final LinearLayout spinnerLayout = (LinearLayout)convertView.findViewById(R.id.layout_spinner);

        // メニュー処理
        final ImageButton spinnerButton = (ImageButton)convertView.findViewById(R.id.button_spinner);
        // Non-focusable buttons keep the row itself able to receive list item clicks, which
        // Android blocks when a row holds focusable children.
        spinnerButton.setFocusable(false);
        // The menu click passes spinnerLayout, not the button, as the clicked view, and id 0; the
        // listener is set on each bind so the captured position matches the current item.
        spinnerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ListView)parent).performItemClick(spinnerLayout, position + itemOffset, 0);
            }
        });
        // Swaps the background to its pressed image on down and back on up, cancel or outside;
        // returning false lets the click listener still fire.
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
        // The delete click reports the button itself as the view, so the item-click listener can
        // tell it apart from the menu layout.
        deleteButton.setFocusable(false);
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ListView)parent).performItemClick(deleteButton, position + itemOffset, 0);
            }
        });
        // Unlike the menu button, the pressed state here changes the image, not the background.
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

        // Quick Playlist処理
        final ImageButton quickPlaylistButton = (ImageButton)convertView
                .findViewById(R.id.spinner_quickplaylist);
        // Quick playlist follows the same pattern: not focusable, click forwarded with the offset
        // position, image swapped while pressed.
        quickPlaylistButton.setFocusable(false);
        quickPlaylistButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ListView)parent).performItemClick(quickPlaylistButton, position + itemOffset, 0);
            }
        });
        quickPlaylistButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                case MotionEvent.ACTION_DOWN:
                    quickPlaylistButton.setImageResource(R.drawable.list_context_addquick_on);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    quickPlaylistButton.setImageResource(R.drawable.list_context_addquick);
                    break;
                default:
                    break;
                }
                return false;
            }
        });

        // Playlist処理
        final ImageButton playlistButton = (ImageButton)convertView.findViewById(R.id.spinner_playlist);
        // Playlist follows the same pattern, reporting playlistButton as the clicked view.
        playlistButton.setFocusable(false);
        playlistButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ListView)parent).performItemClick(playlistButton, position + itemOffset, 0);
            }
        });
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
     * ローダーを解放する
     */
    public void releaseLoader() {
        // After this call thumbnailLoader is null, so it must come after the last getView that
        // loads an image.
        thumbnailLoader.release();
        thumbnailLoader = null;
    }

    @Override
    public void notifyDataSetChanged() {
        // The base class is notified first so the list sees the new data before its index is
        // rebuilt.
        super.notifyDataSetChanged();

        // Only an IndexableListView gets its index entries updated and its indexer refreshed; for
        // any other list this is a plain notify.
        if (listView instanceof IndexableListView) {
            ((IndexableListView)listView).updateIndexEntries();
            ((IndexableListView)listView).refreshIndexer();
        }
    }

    public void refreshSectionIndex() {
        // The list is cast to IndexableListView without a check, so this needs listView to be one;
        // the first visible position is what is passed to scrollToSection.
        int position = listView.getFirstVisiblePosition();
        ((IndexableListView)listView).scrollToSection(position);
    }

    /**
     * The array is kept as given and returned as-is from getSections.
     */
    public void setSections(String[] sections) {
        this.sections = sections;
    }

    public void setSectionPositions(ArrayList<Integer> sectionPositions) {
        this.sectionPositions = sectionPositions;
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // With no positions set every section maps to row 0; otherwise sectionIndex indexes the
        // list directly, so with positions [0, 12, 30] section 2 maps to row 30 and section 3
        // throws.
        return sectionPositions != null ? sectionPositions.get(sectionIndex) : 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns 0 for every position.
        return 0;
    }

    /**
     * Caches the row's child views; hiResView is the badge shown when the album has a hi-res
     * track.
     */
    private static class AlbumListViewHolder {
        ImageView thumbnail;
        TextView indexTitleView;
        TextView titleView;
        TextView bodyView;
        ImageView hiResView;
    }

}
