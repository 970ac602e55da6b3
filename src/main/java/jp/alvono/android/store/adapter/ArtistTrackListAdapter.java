/*
 * Builds the rows of an artist's track list, in which items with six particular negative media
 * types are promotion rows and every other item is a track. Promotion rows use a group layout
 * whose holder switches between a main section, a promotion-item section and a "more" section.
 * Track rows use a track layout with a hi-res badge and six action buttons. Before reusing a
 * recycled view, each path checks the type of the view's tag and inflates its own layout when the
 * type does not match, so a view is only reused by the row type that created it. Thumbnails come
 * from one ImageLoader that scales every loaded bitmap to the thumbnail dimension resources.
 * Button clicks reach the parent ListView as item clicks at position plus positionOffset.
 */
package jp.alvono.android.store.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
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
import android.widget.TextView;

import jp.alvono.android.store.R;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.ImageLoader;
import jp.alvono.android.store.util.MediaUtils;

public class ArtistTrackListAdapter extends ArrayAdapter<MediaParcelable> {
    private final static String TAG = ArtistTrackListAdapter.class.getSimpleName();

    /**
     * Used for the label-title strings in labelled promotion rows. Other lookups in getView use
     * getContext().
     */
    private Context context;
    /**
     * Added to the adapter position of every forwarded click. For example, the track at position 2
     * with an offset of 1 reports position 3 to the list.
     */
    private int positionOffset = 0;
    /**
     * One loader is shared by every row of this adapter and is set up once in the constructor with
     * the noimg_music bitmap as its default.
     */
    private ImageLoader imageLoader;

    public ArtistTrackListAdapter(Context context, int viewId, int positionOffset) {
        super(context, viewId);
        this.positionOffset = positionOffset;
        this.context = context;

        // Prepare ImageLoader with default image
        final Resources resources = context.getResources();
        // The thumbnail size is read once, in pixels, and captured as final locals so the
        // anonymous loader below can use it on every load.
        final int thumbnailWidth = resources.getDimensionPixelSize(R.dimen.thumbnail_width);
        final int thumbnailHeight = resources.getDimensionPixelSize(R.dimen.thumbnail_height);
        // Decoded once and passed to the ImageLoader constructor as its default bitmap.
        Bitmap defaultBitmap = BitmapFactory.decodeResource(resources, R.drawable.noimg_music);
        imageLoader = new ImageLoader(defaultBitmap) {
            @Override
            protected Bitmap loadBitmap(Uri uri) {
                // Post-processes every load: the bitmap from the base loader goes through
                // AdvertisingHelper.scaleBitmapToFill at the thumbnail size, so displayed
                // thumbnails match the dimension resources.
                Bitmap bitmap = super.loadBitmap(uri);
                return AdvertisingHelper.scaleBitmapToFill(bitmap, thumbnailWidth, thumbnailHeight);
            }
        };
    }

    @Override
    public View getView(final int position, View contentView, final ViewGroup parent) {

        // A null item skips all binding and falls through to the final branch, which only makes
        // sure a track layout exists.
        MediaParcelable item = getItem(position);
        if (item != null) {
            // negative media types mark promotion rows
            if (item.getMediaType() == -3
                    || item.getMediaType() == -6
                    || item.getMediaType() == -4
                    || item.getMediaType() == -7
                    || item.getMediaType() == -5
                    || item.getMediaType() == -8) {

                // check convert view, prepare view holder for group view
                if (contentView == null || !(contentView.getTag() instanceof AlbumGroupViewHolder)) {
                    // Re-inflates when there is no recycled view or when its tag is not an
                    // AlbumGroupViewHolder, for example a view last used for a track. The
                    // instanceof test also covers a missing tag.
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    contentView = inflater.inflate(R.layout.adapter_albumtracklist_group_item, parent, false);

                    // Caches the sections of the group layout so the switch below can toggle them
                    // without further lookups.
                    AlbumGroupViewHolder viewHolder = new AlbumGroupViewHolder();
                    viewHolder.title = (TextView) contentView.findViewById(R.id.text_title);
                    viewHolder.body = (TextView) contentView.findViewById(R.id.text_body);
                    viewHolder.number = (TextView) contentView.findViewById(R.id.text_num);
                    viewHolder.labelTitle = (TextView) contentView.findViewById(R.id.text_label_title);
                    viewHolder.mainItem = contentView.findViewById(R.id.main_item);
                    viewHolder.promotionItem = contentView.findViewById(R.id.promotion_item);
                    viewHolder.promotionMore = contentView.findViewById(R.id.promotion_more);
                    viewHolder.cmaList = contentView.findViewById(R.id.cma_list);
                    viewHolder.hiresImage = (ImageView) contentView.findViewById(R.id.promo_hires);
                    contentView.setTag(viewHolder);
                }

                // bind data to group view
                AlbumGroupViewHolder viewHolder = (AlbumGroupViewHolder) contentView.getTag();
                // Every section is first reset to a default state, so a recycled promotion row
                // does not keep sections from its previous type. Each case of the switch then
                // hides mainItem and shows the one section it needs.
                viewHolder.mainItem.setVisibility(View.VISIBLE);
                viewHolder.promotionItem.setVisibility(View.GONE);
                viewHolder.promotionMore.setVisibility(View.GONE);
                viewHolder.labelTitle.setVisibility(View.GONE);
                viewHolder.cmaList.setVisibility(View.GONE);

                // The six types fall into three pairs. -3 and -6 show the promotion item with a
                // label, -4 and -7 show it without a label, and -5 and -8 show only the "more"
                // section.
                switch (item.getMediaType()) {
                    case -7:
                    case -4: {
                        viewHolder.mainItem.setVisibility(View.GONE);
                        viewHolder.promotionItem.setVisibility(View.VISIBLE);

                        int trackNum = item.getTrackNo();
                        // The text and image views inside promotionItem are looked up on every
                        // bind instead of being cached in the holder.
                        TextView labelTitle = (TextView) viewHolder.promotionItem
                                .findViewById(R.id.text_label_title);
                        // The label is hidden here but shown for -3 and -6. Setting it on every
                        // bind keeps a recycled row from carrying over the other state.
                        labelTitle.setVisibility(View.GONE);
                        TextView title = (TextView) viewHolder.promotionItem
                                .findViewById(R.id.text_title);
                        TextView body = (TextView) viewHolder.promotionItem
                                .findViewById(R.id.text_body);

                        // The title and the body line come from the item's track name and artist
                        // name, each passed through MediaUtils together with the context.
                        title.setText(MediaUtils.getTrackName(getContext(),
                                item.getTitle()));
                        body.setText(MediaUtils.getArtistName(getContext(),
                                item.getArtistName()));
                        ImageView thumbnail = (ImageView) viewHolder.promotionItem
                                .findViewById(R.id.img_thumbnail);
                        String imageUrl = item.getImageUrl();
                        // A null or empty URL shows the placeholder directly without going through
                        // the loader. Otherwise the loader fetches the image and scales it to fill
                        // the thumbnail.
                        if (TextUtils.isEmpty(imageUrl)) {
                            thumbnail.setImageResource(R.drawable.noimg_music);
                        } else {
                            imageLoader.display(Uri.parse(imageUrl), thumbnail);
                        }
                        // Here the hi-res badge follows the item's isHires flag. Track rows
                        // instead derive the badge from the sample rate and bit depth.
                        viewHolder.hiresImage.setVisibility(item.isHires() ? View.VISIBLE : View.GONE);
                        break;
                    }
                    case -8:
                    case -5: {
                        viewHolder.mainItem.setVisibility(View.GONE);
                        // "More" rows show only the promotionMore section and bind no item data.
                        viewHolder.promotionMore.setVisibility(View.VISIBLE);
                        break;
                    }
                    case -6:
                    case -3: {
                        viewHolder.mainItem.setVisibility(View.GONE);
                        viewHolder.promotionItem.setVisibility(View.VISIBLE);

                        int trackNum = item.getTrackNo();
                        TextView labelTitle = (TextView) viewHolder.promotionItem
                                .findViewById(R.id.text_label_title);
                        // The label is made visible on every bind because the -4 and -7 case hides
                        // it on the same recycled view.
                        labelTitle.setVisibility(View.VISIBLE);

                        // Only the label text differs within this pair: -6 uses the
                        // popular-new-song string and -3 uses the new-song string.
                        if (item.getMediaType() == -6) {
                            labelTitle.setText(context.getString(R.string.artist_new_song_popular));
                        } else if (item.getMediaType() == -3) {
                            labelTitle.setText(context.getString(R.string.artist_new_song));
                        }

                        TextView title = (TextView) viewHolder.promotionItem
                                .findViewById(R.id.text_title);
                        TextView body = (TextView) viewHolder.promotionItem
                                .findViewById(R.id.text_body);

                        title.setText(MediaUtils.getTrackName(getContext(),
                                item.getTitle()));
                        body.setText(MediaUtils.getArtistName(getContext(),
                                item.getArtistName()));
                        ImageView thumbnail = (ImageView) viewHolder.promotionItem
                                .findViewById(R.id.img_thumbnail);
                        String imageUrl = item.getImageUrl();
                        // Uses the same placeholder-or-loader choice as the unlabelled promotion
                        // case.
                        if (TextUtils.isEmpty(imageUrl)) {
                            thumbnail.setImageResource(R.drawable.noimg_music);
                        } else {
                            imageLoader.display(Uri.parse(imageUrl), thumbnail);
                        }
                        viewHolder.hiresImage.setVisibility(item.isHires() ? View.VISIBLE : View.GONE);
                        break;
                    }
                }
            } else {
                // check convert view, prepare view holder for track view
                if (contentView == null || !(contentView.getTag() instanceof TrackViewHolder)) {
                    // Re-inflates when the recycled view is missing or holds an
                    // AlbumGroupViewHolder tag, so a promotion view is never bound as a track.
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    contentView = inflater.inflate(R.layout.adapter_artisttracklist_item, parent, false);

                    TrackViewHolder viewHolder = new TrackViewHolder();
                    viewHolder.title = (TextView) contentView.findViewById(R.id.text_title);
                    viewHolder.hiresImage = (ImageView) contentView.findViewById(R.id.product_hires);
                    contentView.setTag(viewHolder);
                }

                // bind data to track view
                TrackViewHolder viewHolder = (TrackViewHolder) contentView.getTag();
                // Track rows show only the track name, which goes through MediaUtils together with
                // the context.
                viewHolder.title.setText(MediaUtils.getTrackName(getContext(),
                        item.getTitle()));
                // The badge is shown when AdvertisingHelper.isHiResSupported accepts the item's
                // sample rate and bits value. Otherwise it is set to GONE, so a recycled row drops
                // any earlier badge.
                if (AdvertisingHelper.isHiResSupported(item.getSampleRate(), item.getBitsPer())) {
                    viewHolder.hiresImage.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.hiresImage.setVisibility(View.GONE);
                }

                // The button views are looked up and their listeners attached again on every bind,
                // because each listener captures this call's position.
                final LinearLayout menuLayout = (LinearLayout) contentView.findViewById(R.id.layout_spinner);
                final ImageButton menuButton = (ImageButton) contentView.findViewById(R.id.button_spinner);
                // The buttons are kept non-focusable so the ListView row can still take its own
                // item clicks.
                menuButton.setFocusable(false);
                menuButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final ListView listView = (ListView) parent;
                        // The menu layout is forwarded as the clicked view, while each action
                        // button below forwards itself, so the list's handler can tell the actions
                        // apart by view.
                        listView.performItemClick(menuLayout, position + positionOffset, 0);
                    }
                });
                // Swaps the background for the pressed state and restores it on up, cancel or
                // outside. Returning false lets the click listener run.
                menuButton.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                menuButton.setBackgroundResource(R.drawable.context_spinner_on);
                                break;
                            case MotionEvent.ACTION_CANCEL:
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_OUTSIDE:
                                menuButton.setBackgroundResource(R.drawable.context_spinner);
                                break;
                        }
                        return false;
                    }
                });
                // The delete, quick-playlist and add-playlist buttons repeat the pattern used in
                // the artist list. Each forwards itself with the offset position and swaps its own
                // image while pressed.
                final ImageButton deleteButton = (ImageButton) contentView.findViewById(R.id.spinner_delete);
                deleteButton.setFocusable(false);
                deleteButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final ListView listView = (ListView) parent;
                        listView.performItemClick(deleteButton, position + positionOffset, 0);
                    }
                });
                deleteButton.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                deleteButton.setImageResource(R.drawable.list_context_delete_on);
                                break;
                            case MotionEvent.ACTION_CANCEL:
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_OUTSIDE:
                                deleteButton.setImageResource(R.drawable.list_context_delete);
                                break;
                        }
                        return false;
                    }
                });
                final ImageButton quickPlaylistButton = (ImageButton) contentView.findViewById(R.id.spinner_quickplaylist);
                quickPlaylistButton.setFocusable(false);
                quickPlaylistButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final ListView listView = (ListView) parent;
                        listView.performItemClick(quickPlaylistButton, position + positionOffset, 0);
                    }
                });
                quickPlaylistButton.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                quickPlaylistButton.setImageResource(R.drawable.list_context_addquick_on);
                                break;
                            case MotionEvent.ACTION_CANCEL:
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_OUTSIDE:
                                quickPlaylistButton.setImageResource(R.drawable.list_context_addquick);
                                break;
                        }
                        return false;
                    }
                });
                final ImageButton addPlaylistButton = (ImageButton) contentView.findViewById(R.id.spinner_playlist);
                addPlaylistButton.setFocusable(false);
                addPlaylistButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final ListView listView = (ListView) parent;
                        listView.performItemClick(addPlaylistButton, position + positionOffset, 0);
                    }
                });
                addPlaylistButton.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                addPlaylistButton.setImageResource(R.drawable.list_context_addplaylist_on);
                                break;
                            case MotionEvent.ACTION_CANCEL:
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_OUTSIDE:
                                addPlaylistButton.setImageResource(R.drawable.list_context_addplaylist);
                                break;
                        }
                        return false;
                    }
                });
                // The information button is specific to track rows. It forwards itself like the
                // other action buttons.
                final ImageButton infoButton = (ImageButton) contentView.findViewById(R.id.spinner_trackinfo);
                infoButton.setFocusable(false);
                infoButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final ListView listView = (ListView) parent;
                        listView.performItemClick(infoButton, position + positionOffset, 0);
                    }
                });
                infoButton.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                infoButton.setImageResource(R.drawable.list_context_information_on);
                                break;
                            case MotionEvent.ACTION_CANCEL:
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_OUTSIDE:
                                infoButton.setImageResource(R.drawable.list_context_information);
                                break;
                        }
                        return false;
                    }
                });
                // The ringtone button is also specific to track rows. It forwards itself and swaps
                // between its normal and pressed images.
                final ImageButton ringtoneButton = (ImageButton) contentView.findViewById(R.id.spinner_ringtone);
                ringtoneButton.setFocusable(false);
                ringtoneButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final ListView listView = (ListView) parent;
                        listView.performItemClick(ringtoneButton, position + positionOffset, 0);
                    }
                });
                ringtoneButton.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                ringtoneButton.setImageResource(R.drawable.list_context_call_on);
                                break;
                            case MotionEvent.ACTION_CANCEL:
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_OUTSIDE:
                                ringtoneButton.setImageResource(R.drawable.list_context_call);
                                break;
                        }
                        return false;
                    }
                });
            }

        } else {
            // check convert view, prepare view holder for track view
            if (contentView == null || !(contentView.getTag() instanceof TrackViewHolder)) {
                // A null item only ensures a track layout exists. A recycled track view keeps the
                // title and badge from its previous bind.
                LayoutInflater inflater = LayoutInflater.from(getContext());
                contentView = inflater.inflate(R.layout.adapter_artisttracklist_item, parent, false);

                TrackViewHolder viewHolder = new TrackViewHolder();
                viewHolder.title = (TextView) contentView.findViewById(R.id.text_title);
                viewHolder.hiresImage = (ImageView) contentView.findViewById(R.id.product_hires);
                contentView.setTag(viewHolder);
            }
        }

        return contentView;
    }

    /**
     * Tag for track rows. getView checks for this type before reusing a view for a track.
     */
    private static class TrackViewHolder {
        TextView title;
        ImageView hiresImage;
    }

    /**
     * Tag for promotion rows. mainItem, promotionItem, promotionMore and cmaList are the sections
     * that getView shows or hides.
     */
    private static class AlbumGroupViewHolder {
        TextView title;
        TextView body;
        TextView number;
        TextView labelTitle;
        View mainItem;
        View promotionItem;
        View promotionMore;
        View cmaList;
        ImageView hiresImage;
    }


}
