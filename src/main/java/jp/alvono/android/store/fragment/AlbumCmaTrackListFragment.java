/*
 * Shows one album's tracks in a library list, with a header (album, artist, jacket, hi-res mark),
 * a price and discount purchase footer, and an empty view that mirrors the header. newInstance
 * packs the album into the arguments. onActivityCreated reads them to fill the header and empty
 * views and set up the price button, then restarts loader 20. Its AlbumMediaLoader result arrives
 * through onLoadFinished in onMediaLoaded, which fills the adapter, records where each disc
 * starts, and switches between the list and the empty view. Row clicks pick trial playback, track
 * purchase, a store page or local playback. releaseViews nulls the adapter and most view
 * references, so late callbacks leave them alone.
 */
package jp.alvono.android.store.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.StoreActivity;
import jp.alvono.android.store.StoreTrackArtistActivity;
import jp.alvono.android.store.adapter.AlbumTrackAdapter;
import jp.alvono.android.store.conn.appfront.v2.response.data.Album2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Track2;
import jp.alvono.android.store.dialog.CmaDescriptionDialogFragment;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.media.TrialParcelable;
import jp.alvono.android.store.media.cache.ArtistMediaLoader;
import jp.alvono.android.store.media.cache.MyArtistManager;
import jp.alvono.android.store.media.cache.LocalTrackStore;
import jp.alvono.android.store.media.AlbumMediaLoader;
import jp.alvono.android.store.media.JacketImageLoader;
import jp.alvono.android.store.media.MediaFileRemover;
import jp.alvono.android.store.purchase.PurchaseExecutor;
import jp.alvono.android.store.trial.PlayerLauncher;

/**
 * Reads and writes context, inflater, mediaList, headerCount, albumFooterView and totalCountText,
 * which are not declared here and come from LibraryFragment; headerCount must count the list
 * header for position arithmetic to line up.
 */
public class AlbumCmaTrackListFragment extends LibraryFragment {

    public static final String TAG = AlbumCmaTrackListFragment.class.getSimpleName();

    private View headerView;
    private TextView headerAlbumText;
    private TextView headerArtistText;
    private ImageView headerJacketImage;
    private ImageButton headerArtistButton;
    private ImageView hiResIcon;

    private LinearLayout emptyRootLayout;
    private TextView emptyText;
    private TextView emptyAlbumText;
    private TextView emptyArtistText;
    private ImageView emptyJacketImage;
    private ImageButton emptyArtistButton;

    private View promotionItem;
    private TextView priceText;
    private Button discountButton;

    private AlbumTrackAdapter trackAdapter;

    // multiple disc support
    private int discCount = 0;
    /**
     * Set from track disc numbers in onMediaLoaded, and only while no disc count is known yet.
     */
    private boolean hasMultipleDiscs = false;
    /**
     * Maps a disc number to the index in the loaded media list where that disc's first track sits;
     * cleared on each load and handed to the adapter.
     */
    private HashMap<Integer,Integer> discIndexMap = new HashMap<Integer, Integer>();

    @Override
    public String getTitle() {
        // The title comes from the album name stored at creation, passed through
        // MediaUtils.getAlbumName so a missing name can be replaced with display text.
        final String name = getArguments().getString("page_title");
        return MediaUtils.getAlbumName(context, name);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * onActivityCreated needs all three arguments: the parcelable supplies album, artist and ids,
     * and the flag decides whether the loader also filters by artist.
     */
    public static final AlbumCmaTrackListFragment newInstance(final MediaParcelable mediaParcelable,
            final boolean isBeforeAlbumList) {
        final Bundle args = new Bundle();
        final AlbumCmaTrackListFragment fragment = new AlbumCmaTrackListFragment();

        args.putParcelable("track_data", mediaParcelable);
        args.putString("page_title", mediaParcelable.getAlbumName());
        args.putBoolean("is_before_album_list", isBeforeAlbumList);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // Kept for initHeaderView, which inflates the header later in onViewCreated.
        this.inflater = inflater;
        final View v = inflater.inflate(R.layout.fragment_album_cma_track_list, container, false);
        // Assigns the list container ids that the base list-fragment helpers such as setListShown
        // look up.
        assignListContainerIds(v);
        return v;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initLoadingGroup(view);
        // The header is added here, before setListAdapter runs in onActivityCreated, because older
        // ListView versions reject addHeaderView once an adapter is set.
        initHeaderView();
        addAlbumFooter();
        // Needs the list's empty view to exist already, since it binds the empty-state copies of
        // the header widgets.
        bindEmptyViewItems();

        promotionItem = view.findViewById(R.id.cms_promotion_list_item);
        priceText = (TextView)view.findViewById(R.id.text_price);
        discountButton = (Button)view.findViewById(R.id.btn_discount_purchase);
        // Clicks reach onClick, which purchases only when the button's tag holds an Album2.
        discountButton.setOnClickListener(this);
        getListView().setFocusable(false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getListView().setOnTouchListener(this);
        // A StateListDrawable with no states draws nothing, so rows show no default selection
        // highlight.
        getListView().setSelector(new StateListDrawable());
        // The footer keeps its own selector because, unlike the rows, it opens the description
        // dialog when tapped.
        albumFooterView.setBackgroundResource(R.drawable.list_selector_bk);

        final Bundle args = getArguments();
        final MediaParcelable mediaParcelable = (MediaParcelable)args
                .getParcelable("track_data");
        final boolean isBeforeAlbumList = args
                .getBoolean("is_before_album_list", false);

        final Album2 album2 = mediaParcelable.getAlbum2();

        // album name
        final String albumName = MediaUtils.getAlbumName(context, mediaParcelable.getAlbumName());
        headerAlbumText.setText(albumName);
        emptyAlbumText.setText(albumName);

        // artist name
        final String artistName = MediaUtils.getArtistName(context, mediaParcelable.getAlbumArtistName());
        headerArtistText.setText(artistName);
        emptyArtistText.setText(artistName);

        // hi-res icon
        final List<MediaParcelable> mTrackMedias = new LocalTrackStore(context).getTracksByAlbumId(mediaParcelable.getAlbumId());
        // The hi-res mark depends on the tracks stored locally for this album id, not on the store
        // data; a null lookup result hides it.
        if(mTrackMedias!=null && AdvertisingHelper.hasHiResTrack(mTrackMedias)) {
            hiResIcon.setVisibility(View.VISIBLE);
        }else{
            hiResIcon.setVisibility(View.GONE);
        }

        // bind artist buttons
        bindArtistButtons(mediaParcelable);

        // Without a local album id, both jackets keep their layout defaults.
        if(!TextUtils.isEmpty(mediaParcelable.getAlbumId())) {
            final Resources r = context.getResources();
            final int itemWidth = r.getDimensionPixelSize(R.dimen.library_jacket_image_size);
            final int itemHeight = itemWidth;
            // The large placeholder is decoded once and given to the loader, presumably to show
            // until the real image loads; the empty view shows it outright.
            final Bitmap original = BitmapFactory.decodeResource(r, R.drawable.noimg_album_l);
            final JacketImageLoader imageLoader = new JacketImageLoader(context, original, itemWidth,
                    itemHeight);
            emptyJacketImage.setImageResource(R.drawable.noimg_album_l);

            final String Url = mediaParcelable.getAlbumArt();
            if (!TextUtils.isEmpty(Url)) {
                Uri uri;
                // Art given as a content URI is used as is; anything else is treated as a path and
                // turned into a file URI.
                if (Url.startsWith("content")) {
                    uri = Uri.parse(Url);
                } else {
                    uri = MediaUtils.toFileUri(context, mediaParcelable.getAlbumArt());
                }
                imageLoader.load(uri, headerJacketImage);
            }
        }

        // headerCount (1 after initHeaderView) is passed so the adapter can offset list positions
        // past the header.
        trackAdapter = new AlbumTrackAdapter(getActivity(), R.layout.adapter_album_cma_track_item,
        		headerCount,album2);
        setListAdapter(trackAdapter);
        // The list stays hidden behind the loading view until onMediaLoaded calls
        // setListShown(true).
        setListShown(false);

        // At most three options are added: loader flag, local album id, and optionally the artist
        // or the store album id.
        final Bundle options = new Bundle(3);
        options.putInt("cma_target_flag", 20);
        options.putString("local_album_id",
                mediaParcelable.getAlbumId());
        if (isBeforeAlbumList) {
            options.putString("music_artist",
                    mediaParcelable.getArtistName());
        }

        if (album2 != null) {
            options.putString("rc_album_id", album2.id);
        }
        // restartLoader discards any earlier loader 20, so each time the activity is created a
        // fresh query runs with the current arguments.
        getLoaderManager().restartLoader(20, options, this);

        // 価格設定
        priceText.setText("");
        // The button starts enabled with no text and no new tag; the branches below either disable
        // it or tag it with the album for onClick.
        discountButton.setText("");
        discountButton.setEnabled(true);

        if (album2 != null) {
            // A disc count that fails to parse is ignored and the field keeps its previous value,
            // 0 on first use, so onMediaLoaded may derive it from the tracks.
            if (!TextUtils.isEmpty(album2.discCount)) {
                try {
                    discCount = Integer.valueOf(album2.discCount);

                } catch (NumberFormatException e) { }
            }

            String price = null;
            String dcPrice = null;
            // Both price maps are read under this key only; prices under other keys are ignored.
            final String PRICE_INCLUDE = "include";

            if ((album2.price != null) && !album2.price.isEmpty()) {
                // 定価
                price = album2.price.get(PRICE_INCLUDE);
            }
            if ((album2.discountPrice != null) && !album2.discountPrice.isEmpty()) {
                // 割引価格
                dcPrice = album2.discountPrice.get(PRICE_INCLUDE);
            }

            // 価格表示
            int priceValue = -1;
            int discountPriceValue = -1;

            // A missing list or discount price disables purchase outright; e.g. price "1500" with
            // no discount entry leaves the button disabled and untagged.
            if(TextUtils.isEmpty(price) || TextUtils.isEmpty(dcPrice)){
                //in case of null or empty of any of price/discount price
                discountButton.setEnabled(false);
                discountButton.setText(context.getString(
                        R.string.cma_library_footer_btn_msg_disable));
                priceText.setText("");

            }else{
                //set price and discount price
                try {
                    priceValue = Integer.parseInt(price);
                } catch (final NumberFormatException e) {
                    priceValue = -1;
                }
                try {
                    discountPriceValue = Integer.parseInt(dcPrice);
                } catch (final NumberFormatException e) {
                    discountPriceValue = -1;
                }

                // -1 marks a price that failed to parse; when exactly one parses, the button
                // offers that one with no strike-through, e.g. price "abc" and discount "1200"
                // shows 1200.
                if(-1 == priceValue || -1 == discountPriceValue){
                    //in case of invalid price

                    if(-1 == priceValue && -1 < discountPriceValue){
                        //set price and button text to discount price
                        priceText.setText("");
                        discountButton.setText(context.getString(
                                R.string.cma_library_footer_btn_msg, dcPrice));

                        //store album infromation to tag
                        discountButton.setTag(album2);

                    }else if(-1 < priceValue && -1 == discountPriceValue){
                        priceText.setText("");
                        discountButton.setText(context.getString(
                                R.string.cma_library_footer_btn_msg, price));

                        //store album infromation to tag
                        discountButton.setTag(album2);

                    }else{
                        //in case of any of invalid price/discount price
                        discountButton.setEnabled(false);
                        discountButton.setText(context.getString(
                                R.string.cma_library_footer_btn_msg_disable));
                        priceText.setText("");

                    }
                }else{
                    //in case of valid price

                    if (discountPriceValue < priceValue) {
                        //price strike through on discount price
                        final String priceMsg = context.getString(R.string.cma_library_price_msg, price);
                        // When the two prices differ, the list-price message is struck through
                        // from offset 6 to its end and the button shows the discount price, e.g.
                        // 1500 and 1200 gives a struck 1500 and a 1200 button.
                        final int priceLength = priceMsg.length();
                        priceText.setText(AdvertisingHelper.strikethroughText(priceMsg, 6, priceLength));

                        discountButton.setText(context.getString(R.string.cma_library_footer_btn_msg,
                                dcPrice));

                        //store album infromation to tag
                        discountButton.setTag(album2);

                    } else if (discountPriceValue > priceValue) {
                        //price strike through on price
                        final String priceMsg = context.getString(R.string.cma_library_price_msg, price);
                        final int priceLength = priceMsg.length();
                        // The same display as the branch above: the list price struck, the
                        // discount price on the button, whichever of the two is larger.
                        priceText.setText(AdvertisingHelper.strikethroughText(priceMsg, 6, priceLength));

                        discountButton.setText(context.getString(R.string.cma_library_footer_btn_msg,
                                dcPrice));

                        //store album infromation to tag
                        discountButton.setTag(album2);

                    } else {
                        // Equal prices need no strike-through, so only the button shows a price.
                        priceText.setText("");
                        discountButton.setText(context.getString(R.string.cma_library_footer_btn_msg,
                                dcPrice));

                        //store album infromation to tag
                        discountButton.setTag(album2);
                    }
                }
            }
        }
    }

    @Override
    public void onPositive(final DialogFragment dialog, final Bundle bundle, final int which) {
        switch(which) {
        // Runs when the delete confirmation is accepted; contextMenuPosition is the list position
        // captured when the menu opened, header included.
        case 401: {
            final MediaParcelable item = (MediaParcelable)getListView().getItemAtPosition(
                    contextMenuPosition);
            final String fullPath = item.getFilePath();
            final String fileId = item.getTrackId();
            // delete
            final int deletedCount = MediaFileRemover.removeFile(context, fileId, fullPath);
            if(deletedCount <= 0){
                showToast(context.getString(R.string.format_remove_failure,
                        context.getString(R.string.music)));
                return;
            }
            // mediaList has no header entry, so the header count is subtracted; e.g. list position
            // 3 with one header removes mediaList index 2.
            mediaList.remove(contextMenuPosition - headerCount);
            // The adapter holds the same item, so it is removed by value rather than by index.
            trackAdapter.remove(item);
            trackAdapter.notifyDataSetChanged();

            // update library
            MediaUtils.broadcastLibraryPartialUpdate(context);

            // close dialog
            hideContextMenu();
            dismissDialog();

            showToast(context.getString(R.string.format_remove_success,
                    context.getString(R.string.music)));

            // Deleting the last track switches to the empty view; otherwise only the track count
            // label changes.
            if (mediaList.size() == 0) {
                emptyText.setText(R.string.no_music);
                emptyRootLayout.setVisibility(View.VISIBLE);
                setListShown(true);
            } else {
                totalCountText.setText(mediaList.size() + " "
                        + context.getString(R.string.track));
            }
            break;
        }
        default: {
            // Other dialog ids are handled by LibraryFragment.
            super.onPositive(dialog, bundle, which);
            break;
        }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        releaseViews();
        // Destroying the loader after the views are released stops further results from reaching
        // this fragment's callbacks.
        getLoaderManager().destroyLoader(20);
    }

    @Override
    public void onMediaLoaded(final Loader<List<MediaParcelable>> loader, final List<MediaParcelable> media) {
        super.onMediaLoaded(loader, media);

        // Clear DiscIndex Map
        if(discIndexMap != null){
            // Disc start positions are rebuilt from scratch for each load result.
            discIndexMap.clear();
        }

        // releaseViews nulls the adapter, so a result that arrives after the view is destroyed
        // only updates the base class.
        if (trackAdapter != null) {
            // mediaList is replaced only while the view exists, so deletions in onPositive index
            // the same list the adapter shows.
            mediaList = media;

            // multiple disc support
            if(media != null){
                // Each track is added to the adapter after its disc index is recorded, so the
                // adapter always has start positions up to the current track.
                for(int i =0; i < media.size(); i++) {
                    final MediaParcelable media_parcel = media.get(i);
                    String discNo= null;

                    if(media_parcel.getTrack2() != null){
                        discNo = media_parcel.getTrack2().discNo;
                    }

                    if(discNo != null){
                        try {
                            // A disc number that is not an integer skips disc bookkeeping, but the
                            // track is still added below.
                            final int trackDiscNo = Integer.valueOf(discNo);
                            // This runs only until a disc count is known; e.g. with none from the
                            // album, a first track on disc 2 sets hasMultipleDiscs true and
                            // discCount 2, and later tracks skip this block.
                            if(!hasMultipleDiscs && (discCount == 0)){
                                    hasMultipleDiscs = (trackDiscNo > 1);
                                if(trackDiscNo > discCount){
                                    discCount = trackDiscNo;
                                }
                            }
                            // The index is the track's position in the media list, not its
                            // list-view position, which also counts the header.
                            putDiscIndex(trackDiscNo,i);

                        } catch (NumberFormatException e) {
                        }
                    }

                // The same map object is passed each time, so the adapter sees every entry added
                // so far.
                trackAdapter.setDiscStartIndices(discIndexMap);
                trackAdapter.add(media_parcel);
                }
            }

            trackAdapter.notifyDataSetChanged();

            if (!isHidden()) {
                if (media == null || media.size() == 0) {
                    // The empty-state views may already be released; then nothing changes and the
                    // list stays hidden.
                    if (emptyText == null || emptyRootLayout == null || promotionItem == null || emptyJacketImage == null ) {
                        return;
                    }
                    emptyText.setText(R.string.no_music);
                    emptyRootLayout.setVisibility(View.VISIBLE);
                    promotionItem.setVisibility(View.GONE);
                    // Copies whatever the header jacket currently shows, the loaded art or its
                    // layout default, into the empty view.
                    emptyJacketImage.setImageDrawable(
                            headerJacketImage.getDrawable());
                } else {
                    if (promotionItem != null) {
                        promotionItem.setVisibility(View.VISIBLE);
                    }
                    // The count label is updated only while the shared view reference is still
                    // set.
                    trackAdapter.notifyDataSetChanged();
                    if (totalCountText == null){
                        return;
                    }
                    totalCountText.setText(media.size() + " "
                            + context.getString(R.string.track));
                }
                // Skipped while the fragment is hidden, so a hidden fragment keeps its loading
                // state until loaded again.
                setListShown(true);
            }
        }
    }

    /**
     * Only the first index per disc is kept, and disc numbers of zero or below are ignored; e.g.
     * discs 1,1,2,2 give {1=0, 2=2}.
     */
    private void putDiscIndex(int discNo, int index) {
        // keep the first list position of each disc
        if (discIndexMap != null && discNo > 0 && !discIndexMap.containsKey(discNo)) {
            discIndexMap.put(discNo, index);
        }
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {

        // The footer row opens the description dialog instead of acting on a track.
        if (albumFooterView == v) {
            final CmaDescriptionDialogFragment dialog = new CmaDescriptionDialogFragment();
            showDialog(dialog);
        } else if (2131689710L == id) {
            // trial play area
            final MediaParcelable item = (MediaParcelable)l.getItemAtPosition(position);
            // The row id identifies which part of the row was tapped; this branch is the trial
            // play area, keyed by the clicked track's store id.
            String itemTrackId = null;
            final Track2 track2 = item.getTrack2();
            if(track2 != null){
                itemTrackId = track2.id;
            }
            final ArrayList<TrialParcelable> mediaList = new ArrayList<TrialParcelable>();
            int mediaPosition = 0;
            // Tracks that have no local track id or are not marked purchased go into the trial
            // playlist; purchased local tracks are left out.
            for (int mediaIndex=0 ; mediaIndex<trackAdapter.getCount(); mediaIndex++) {
                MediaParcelable media = trackAdapter.getItem(mediaIndex);
                Track2 track = media.getTrack2();
                boolean isPurchased = false;
                try {
                    isPurchased = Boolean.parseBoolean(track.purchase);
                } catch (final Exception e) {
                }
                // Boolean.parseBoolean returns false for null or any text other than "true", so a
                // missing purchase flag counts as not purchased.
                if (TextUtils.isEmpty(media.getTrackId()) || !isPurchased) {
                    final TrialParcelable playerTrackParcelable = PlayerLauncher.trackToTrial(track,
                            null);
                    if (playerTrackParcelable != null) {
                        mediaList.add(playerTrackParcelable);
                    }
                    // mediaPosition becomes the clicked track's index in the filtered trial list,
                    // and stays 0 if the track is not matched.
                    if (TextUtils.equals(itemTrackId, track.id)) {
                        mediaPosition = mediaList.size() - 1;
                    }
                }
            }

            // No player opens when no track could be turned into a trial entry.
            if (mediaList.size() > 0) {
                final Bundle args = getArguments();
                final MediaParcelable mediaParcelable = (MediaParcelable)args
                        .getParcelable("track_data");
                // The player title is the album's Japanese title from the stored arguments, not
                // the display name shown in the header.
                PlayerLauncher.showTrialPlayerList(getFragmentManager(),
                        mediaParcelable.getAlbum2().title.get("ja"), mediaList, mediaPosition);
            }
        } else if (2131689712L == id) {
            // purchase area
            final MediaParcelable item = (MediaParcelable)l.getItemAtPosition(position);

            // Rows without store data cannot be bought, so the tap does nothing.
            if (item.getTrack2() != null) {
                PurchaseExecutor.purchaseTrack((BaseActivity)getActivity(), getFragmentManager(),
                        item.getTrack2());
            }
        } else {
            final MediaParcelable item = (MediaParcelable)l.getItemAtPosition(position);
            if (item != null) {
                LinearLayout layout_btn_groups = null;

                // Scans the row's direct children for the button group; if more than one matched,
                // the last would win.
                for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) {
                    layout_btn_groups = (((ViewGroup)v).getChildAt(i).getId() == R.id.layout_btn_groups) ? (LinearLayout)((ViewGroup)v)
                            .getChildAt(i) : layout_btn_groups;
                }

                if (layout_btn_groups != null) {
                    // A visible button group with no local file means the track is only in the
                    // store, so the tap opens its store page rather than playing.
                    if ((layout_btn_groups.getVisibility() == View.VISIBLE)
                            && TextUtils.isEmpty(item.getFilePath())) {
                        final Track2 track = item.getTrack2();
                        boolean isUndelivery = false;
                        if (track != null) {
                            try {
                                isUndelivery = Boolean.parseBoolean(track.undelivery);
                            } catch (final Exception e) {
                            }
                        }

                        // Tracks flagged undelivery, or whose second button in the group is
                        // disabled, open nothing.
                        if (!isUndelivery) {
                            if (layout_btn_groups.getChildAt(1).isEnabled()) {
                                final Intent intent = new Intent(context,
                                        StoreTrackArtistActivity.class);
                                intent.putExtra("key_value_track_id", item.getTrack2().id);
                                startActivity(intent);
                            }
                        }
                    } else {
                        // Otherwise the tap plays locally: the playlist holds track ids in adapter
                        // order.
                        final ArrayList<String> mediaUrls = new ArrayList<String>();
                        int startPosition = 0;

                        for (int mediaIndex = 0; mediaIndex < trackAdapter.getCount(); mediaIndex++) {
                            final MediaParcelable media = trackAdapter.getItem(mediaIndex);

                            final Track2 track = media.getTrack2();
                            boolean isPurchased = false;
                            try {
                                isPurchased = Boolean.parseBoolean(track.purchase);
                            } catch (final Exception e) {
                            }

                            // A track is playable when it has a local track id and is either
                            // marked purchased or has a file path.
                            if ((!TextUtils.isEmpty(media.getTrackId()) && isPurchased)
                                    || (!TextUtils.isEmpty(media.getTrackId()) && !TextUtils
                                            .isEmpty(media.getFilePath()))) {
                                mediaUrls.add(media.getTrackId());
                            }

                            // When the clicked track is playable, startPosition ends as its index
                            // within the playable ids.
                            if (TextUtils.equals(media.getTrackId(), item.getTrackId())) {
                                startPosition = mediaUrls.size() - 1;
                            }
                        }

                        if (mediaUrls.size() > 0) {
                            playMusic(startPosition,
                                    mediaUrls.toArray(new String[mediaUrls.size()]));
                        }
                    }
                }
            }
        }
    }

    @Override
    public Loader<List<MediaParcelable>> onCreateLoader(final int id, final Bundle args) {
        // Only flag 20, the value onActivityCreated sets, builds the album loader; other requests
        // go to LibraryFragment.
        final int flag = args.getInt("cma_target_flag", -1);
        switch (flag) {
        case 20: {
            return new AlbumMediaLoader(getActivity(), args);
        }
        default: {
            return super.onCreateLoader(id, args);
        }
        }
    }

    private void initHeaderView() {
        // The header is inflated without a parent because the ListView attaches it itself.
        headerView = inflater.inflate(R.layout.adapter_albumtracklist_header_item, null);

        headerAlbumText = (TextView)headerView.findViewById(R.id.text_album);
        headerArtistText = (TextView)headerView.findViewById(R.id.text_artist);
        headerJacketImage = (ImageView)headerView.findViewById(R.id.image_jacket);
        hiResIcon = (ImageView)headerView.findViewById(R.id.product_hires);
        headerArtistButton = (ImageButton)headerView.findViewById(R.id.ibtn_artist_info);
        headerArtistButton.setOnClickListener(this);

        // Passing false makes the header unselectable, so taps on it do not reach onListItemClick.
        getListView().addHeaderView(headerView, null, false);
        // Each header raises headerCount, which onPositive and the adapter use to convert list
        // positions to media indices.
        headerCount++;
    }

    private void bindEmptyViewItems() {
        // The empty view comes from the fragment layout; its widgets duplicate the header's so the
        // album stays identified with no tracks.
        final View rootView = getListView().getEmptyView();

        emptyRootLayout = (LinearLayout)rootView.findViewById(R.id.layout_empty_root);
        emptyText = (TextView)rootView.findViewById(R.id.text_empty);
        emptyAlbumText = (TextView)rootView.findViewById(R.id.text_album);
        emptyArtistText = (TextView)rootView.findViewById(R.id.text_artist);
        emptyJacketImage = (ImageView)rootView.findViewById(R.id.image_jacket);
        emptyArtistButton = (ImageButton)rootView.findViewById(R.id.ibtn_artist_info);
        emptyArtistButton.setOnClickListener(this);
    }

    @Override
    public void onClick(final View v) {
        // The header and empty-view artist buttons share one id, so both land in the same case.
        switch (v.getId()) {
        case R.id.ibtn_artist_info: {
            final Intent artistIntent = new Intent(getActivity(), StoreActivity.class);
            artistIntent.setAction("action_start_activity_track_artist_list");

            // A String tag is a resolved artist id from bindArtistButtons or loadArtistInfo;
            // without one, the artist list is opened by the displayed artist name.
            if (v.getTag() instanceof String) {
                artistIntent.putExtra("artist_id", (String)v.getTag());
                startActivity(artistIntent);
            } else if (headerArtistText != null) {
                artistIntent.putExtra("artist_name", headerArtistText.getText()
                        .toString());
                startActivity(artistIntent);
            }
            break;
        }
            case R.id.btn_discount_purchase : {

            // Only tagged when the price setup offered a purchase, so a disabled or unpriced
            // button does nothing.
            if (v.getTag() instanceof Album2) {
                final Album2 item = (Album2)v.getTag();

                PurchaseExecutor.purchaseAlbumWithCma((BaseActivity)getActivity(),
                        getFragmentManager(), item, true);
            }
            break;
        }
        default: {
            super.onClick(v);
        }
            break;
        }
    }

    /**
     * A store artist id takes precedence over the my-artist id; the buttons are shown at once only
     * when one of them is present.
     */
    private void bindArtistButtons(final MediaParcelable mediaParcelable) {
        String artistId = mediaParcelable.getRcArtistId();
        final String myartistId = mediaParcelable.getMyArtistId();

        // With neither id known, the buttons keep their layout visibility until loadArtistInfo
        // resolves or fails.
        if (TextUtils.isEmpty(artistId) && TextUtils.isEmpty(myartistId)) {
            loadArtistInfo(mediaParcelable);
        } else {
            if (TextUtils.isEmpty(artistId)) {
                artistId = myartistId;
            }

            headerArtistButton.setTag(artistId);
            emptyArtistButton.setTag(artistId);
            headerArtistButton.setVisibility(View.VISIBLE);
            emptyArtistButton.setVisibility(View.VISIBLE);
        }
    }

    private void loadArtistInfo(final MediaParcelable mediaParcelable) {
        new AsyncTask<MediaParcelable, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(final MediaParcelable... params) {
                // Offline, the lookup fails at once and onPostExecute hides both artist buttons.
                if (!isNetworkConnected()) {
                    return Boolean.FALSE;
                }

                String artistId = null;
                final MediaParcelable item = params[0];
                if (context != null  && item != null) {

                    // A resolved store artist id is written back onto the parcelable, so later
                    // reads of getRcArtistId see it.
                    if (!TextUtils.isEmpty(item.getArtistId())) {
                        artistId = new ArtistMediaLoader(context)
                                        .getAlvonoArtistId(item.getArtistId());
                        item.setRcArtistId(artistId);
                    }

                    // Without a store id the artist is matched by local artist id and album artist
                    // name; with one, by both ids.
                    final MyArtistManager manager = new MyArtistManager(context);
                    if (TextUtils.isEmpty(artistId)) {
                        artist = manager.matchArtist(item.getArtistId(), item.getAlbumArtistName());
                    } else {
                        artist = manager.matchArtistById(item.getArtistId(), artistId);
                    }
                }

                // The result is true only if a match was assigned; onPostExecute then reads its id
                // on the UI thread.
                return artist != null ? Boolean.TRUE : Boolean.FALSE;
            }

            @Override
            protected void onPostExecute(final Boolean result) {
                // Null buttons mean releaseViews ran while the lookup was in progress, so there is
                // nothing left to update.
                if ((headerArtistButton == null) || (emptyArtistButton == null)) {
                    return;
                }


                // A match tags both buttons with the artist id and shows them; otherwise both are
                // hidden.
                if (result) {
                    headerArtistButton.setTag(artist.id);
                    headerArtistButton.setVisibility(View.VISIBLE);
                    headerArtistButton.invalidate();
                    emptyArtistButton.setTag(artist.id);
                    emptyArtistButton.setVisibility(View.VISIBLE);
                    emptyArtistButton.invalidate();
                } else {
                    headerArtistButton.setVisibility(View.GONE);
                    headerArtistButton.invalidate();
                    emptyArtistButton.setVisibility(View.GONE);
                    emptyArtistButton.invalidate();
                }
            }
        }.execute(mediaParcelable);
    }

    private void releaseViews() {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            final LoaderManager manager = activity.getSupportLoaderManager();
            if (manager != null) {
                manager.destroyLoader(21);
            }
        }

        // Nulling the adapter is what onMediaLoaded checks to ignore results that arrive after the
        // view is destroyed.
        trackAdapter = null;

        headerView = null;
        headerAlbumText = null;
        headerArtistText = null;
        headerJacketImage = null;
        headerArtistButton = null;

        emptyArtistButton = null;
        emptyRootLayout = null;
        emptyText = null;
        emptyAlbumText = null;
        emptyArtistText = null;
        emptyJacketImage = null;
    }

    @Override
    public void onLoadFinished(final Loader<List<MediaParcelable>> rawLoader, final List<MediaParcelable> data) {
            @SuppressWarnings("unchecked")
            final Loader<List<MediaParcelable>> loader = rawLoader;
            @SuppressWarnings("unchecked")
            final List<MediaParcelable> media = (List<MediaParcelable>)data;
            // Forwards every finished load to onMediaLoaded, so onMediaLoaded alone handles
            // results.
            onMediaLoaded(loader, media);
    }
}
