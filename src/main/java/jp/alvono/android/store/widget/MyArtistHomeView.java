/*
 * Drives the My Artist block of the My Page home screen: a news banner and three artist slots. The
 * constructor inflates the banner into the container and builds holders for the slots. setArtists
 * keeps up to 20 artists and then either binds them at once or, with fewer than three, starts a
 * worker thread that appends random recommended artists from the rights table. Binding the slots
 * also looks up the first artist's latest album, song or news on another thread and posts the
 * result back through the main-thread handler to fill the banner. Slot clicks open an info dialog,
 * pass a recommended artist to the listener, or open the add-artist dialog, and dialogShowing lets
 * only one of these dialogs open until a dialog callback clears it.
 */
package jp.alvono.android.store.widget;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.MyPageActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.StoreTrackArtistActivity;
import jp.alvono.android.store.dialog.CmaDescriptionDialogFragment;
import jp.alvono.android.store.dialog.MyArtistInfoDialogFragment;
import jp.alvono.android.store.dialog.MyArtistPromotionDialogFragment;
import jp.alvono.android.store.fragment.MyArtistListFragment;
import jp.alvono.android.store.fragment.MyDiscountAlbumListFragment;
import jp.alvono.android.store.fragment.MyPageFragment;
import jp.alvono.android.store.ksd.database.KsdContract;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.media.cache.ArtistAlbumCache;
import jp.alvono.android.store.media.cache.ArtistMusicCache;
import jp.alvono.android.store.media.cache.ArtistNewsCache;
import jp.alvono.android.store.media.cache.MyArtistManager;
import jp.alvono.android.store.provider.news.NewsQuery;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.Thumbnail;

public class MyArtistHomeView implements Runnable, MyArtistPromotionDialogFragment.DialogActionCallback {
    /**
     * Layout ids of the three slots. The position in this array is the slot index used by the
     * click listener, and it sets the colour pattern in initArtistItems.
     */
    private static final int[] itemIds = new int[]{
        R.id.home_myartist_list_item_1, R.id.home_myartist_list_item_2, R.id.home_myartist_list_item_3
    };
    private View.OnClickListener clickListener;
    private View noItemsView;
    private View myArtistListGroup;
    /**
     * Zero until the first pre-draw pass with a measured width. After that it holds the smallest
     * width seen among the slot images and is used as every slot image's height.
     */
    private int maxImageHeight;
    private ArrayList<ArtistItemHolder> artistItems;
    private MyPageFragment fragment;
    private LayoutInflater inflater;
    private View rootView;
    private Context context;
    private ViewGroup container;
    private View newsView;
    private View myArtistItem;
    private View myArtistList;
    private ImageView thumbnailImage;
    private ImageView iconImage;
    private Button totalButton;
    private TextView descriptionRow1Text;
    private TextView descriptionRow2Text;
    /**
     * When true, run and refreshArtistItems show the banner again. resetView and clearArtists set
     * it back to false.
     */
    private boolean hasArtistItem = false;
    /**
     * Parses news timestamps written as yyyyMMddHHmmss. dateFormatter below turns the parsed date
     * into yyyy/M/d for the first banner row.
     */
    private SimpleDateFormat dateParser = new SimpleDateFormat("yyyyMMddHHmmss");
    private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy/M/d");
    private ArtistClickListener newsListener;
    /**
     * One loader shared by getImageLoader and getDefaultImageLoader. It is created once, with
     * whatever fallback bitmap the first caller asked for.
     */
    private Thumbnail defaultBitmapLoader;
    private int selectedIndex = -1;
    /**
     * The cached counts of these three caches are added together for the banner's total button
     * text.
     */
    private ArtistAlbumCache albumCounter;
    private ArtistMusicCache musicCounter;
    private ArtistNewsCache playlistCounter;
    private MyArtistManager myArtistLoader;
    /**
     * Slot data: entry i fills slot i. In click handling, the index just past the last artist is
     * the add-artist slot. setArtists caps this list at 20, and run appends recommended artists to
     * it.
     */
    private List<MediaParcelable> artists = new ArrayList<MediaParcelable>();
    /**
     * Set when an artist dialog opens and cleared by every callback. While set, further slot
     * clicks open no dialog.
     */
    private boolean dialogShowing = false;
    /**
     * Set by setArtists and cleared by clearArtists. refreshArtistItems does nothing while it is
     * false, and an empty list shows the no-items view only once it is true.
     */
    private boolean artistsLoaded = false;
    /**
     * Bound to the main looper so worker threads can post view and list updates back to the UI
     * thread.
     */
    private Handler handler;

    /**
     * onArtistSelected receives a recommended artist from a slot click. onListDismissed is called
     * after each banner bind and after recommendations load.
     */
    public interface ArtistClickListener {
        void onArtistSelected(MediaParcelable artist, int index);

        void onListDismissed();
    }

    /**
     * View references for one of the three slots, filled once by initArtistItems.
     */
    private static class ArtistItemHolder {
        public RelativeLayout layout;
        public ImageView artistImage;
        public TextView artistName;
        public ImageView newImage;
        public ImageView playlistAddImage;
        public TextView registeredText;
    }

    /**
     * initViews needs inflater and container, so they are set first. applyMaxWidth, called from
     * initArtistItems, casts the fragment's activity to BaseActivity, so the fragment must already
     * be attached to one.
     */
    public MyArtistHomeView(View rootView, MyPageFragment fragment) {
        this.fragment = fragment;
        this.rootView = rootView;
        this.context = rootView.getContext();
        handler = new Handler(context.getMainLooper());
        inflater = LayoutInflater.from(this.context);
        container = (ViewGroup) rootView.findViewById(R.id.container);
        albumCounter = new ArtistAlbumCache(context);
        musicCounter = new ArtistMusicCache(context);
        playlistCounter = new ArtistNewsCache(context);
        myArtistLoader = new MyArtistManager(context);
        initViews();
        initArtistItems(this.rootView);
    }

    /**
     * The banner is inflated with attachToRoot false and then added to the container explicitly;
     * all banner views are looked up inside it.
     */
    private void initViews() {
        newsView = inflater.inflate(R.layout.store_news_view, container, false);
        container.addView(newsView);
        myArtistItem = newsView.findViewById(R.id.home_new_my_artist);
        thumbnailImage = (ImageView) newsView.findViewById(R.id.home_new_my_artist_img_thumbnail);
        iconImage = (ImageView) newsView.findViewById(R.id.home_new_my_artist_img_icon);
        totalButton = (Button) newsView.findViewById(R.id.home_new_my_artist_total_btn);
        descriptionRow1Text = (TextView) newsView.findViewById(R.id.home_new_my_artist_decription_row1_txt);
        descriptionRow2Text = (TextView) newsView.findViewById(R.id.home_new_my_artist_decription_row2_txt);
    }

    /**
     * Hides the banner. The artist list is hidden only while artists have not been loaded, so a
     * list that is already showing stays visible.
     */
    public void resetView() {
        selectedIndex = -1;
        hasArtistItem = false;
        myArtistItem.setVisibility(View.GONE);
        if(!artistsLoaded)
            myArtistList.setVisibility(View.GONE);
    }

    public void setNewsListener(ArtistClickListener listener) {
        newsListener = listener;
    }

    /**
     * Each call runs run() on a new thread; nothing stops two loads from overlapping.
     */
    public void loadArtistsAsync() {
        (new Thread(this)).start();
    }

    /**
     * Runs on a worker thread. It collects random recommended artists from the rights table that
     * are not in the saved My Artist list, then posts them to the main thread, which appends those
     * not already in artists and updates the view. Every call starts a new thread.
     */
    @Override
    public void run() {
        // Declared outside the try so the finally block can close the cursor even if the loop
        // throws.
        Cursor cursor = null;
        try {
            cursor = queryArtistRows();
            // Loads the saved My Artist list so those artists are left out of the recommendations.
            MyArtistManager myArtistManager = new MyArtistManager(context);
            List<MediaParcelable> savedArtist = myArtistManager.getAllArtists();
            final List<MediaParcelable> found = new ArrayList<MediaParcelable>();
            // queryArtistRows returns null if the query fails. found then stays empty, but the
            // post below still runs and rebinds the existing artists.
            if(cursor != null) {
                while(cursor.moveToNext()) {
                    String artistId = cursor.getString(cursor.getColumnIndex("artist_id"));
                    if(!TextUtils.isEmpty(artistId)) {
                        // found includes rows added earlier in this loop, so an id repeated
                        // within the cursor is added only once.
                        boolean isExists = isListed(found, artistId);
                        if(!isExists) {
                            // A null saved list excludes nothing, so every distinct row with a
                            // non-empty id is kept.
                            if(savedArtist != null) {
                                for(MediaParcelable savedA : savedArtist) {
                                    if(artistId != null && artistId.equals(savedA.getMyArtistId())) {
                                        isExists = true;
                                        break;
                                    }
                                }
                            }

                            if(!isExists) {
                                MediaParcelable item = new MediaParcelable();
                                item.setMyArtistId(artistId);
                                item.setArtistName(cursor.getString(cursor.getColumnIndex("artist_name_lang_ja")));
                                item.setImageUrl(cursor.getString(cursor.getColumnIndex("artist_link_photo")));
                                item.setRecommendArtist(true);
                                found.add(item);
                            }
                        }
                    }
                }
            }
            // Views and the artists list are changed on the main thread. found is final, so the
            // posted runnable can capture it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Example: artists holds A and B, found holds B and C; only C is appended,
                    // giving A, B, C.
                    for(MediaParcelable item : found) {
                        if(!isListed(artists, item.getMyArtistId()))
                            artists.add(item);
                    }
                    if(hasArtistItem)
                        myArtistItem.setVisibility(View.VISIBLE);
                    myArtistList.setVisibility(View.VISIBLE);
                    bindArtistItems(artists, true);
                    if(newsListener != null)
                        newsListener.onListDismissed();
                }
            });
        } finally {
            // The posted runnable uses only the strings already copied into found, so closing the
            // cursor here does not affect it.
            if(cursor != null)
                cursor.close();
        }
    }

    /** Whether the list holds an artist with this id (a non-empty id). */
    private static boolean isListed(List<MediaParcelable> list, String artistId) {
        for(MediaParcelable artist : list) {
            // Null entries are skipped. equals is called on artistId, so it must not be null; the
            // callers in this class pass only non-empty ids.
            if(artist != null && artistId.equals(artist.getMyArtistId()))
                return true;
        }
        return false;
    }

    /**
     * Builds the selection "display_type IN(?,?) AND (site NOT IN(?) OR (site IN(?) AND
     * rights_status=?))" and binds 0, 2, "FP", "FP", "true". This keeps display types 0 and 2 from
     * any site other than FP, plus FP rows whose rights_status is "true".
     */
    private Cursor queryArtistRows() {
        String column;
        StringBuilder sb = new StringBuilder();
        // Random order, so each load can return the recommended artists in a different order.
        final String sortOrder = "RANDOM()";
        column = "display_type";
        sb.append(column);
        sb.append(" IN(?,?) ");
        column = "site";
        sb.append(" AND (").append(column).append(" NOT IN(?) OR (");
        column = "site";
        sb.append(column).append(" IN(?) AND ");
        column = "rights_status";
        sb.append(column).append("=?))");

        // Any exception from the resolver is logged and null is returned. Callers must handle a
        // null cursor.
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    KsdContract.RightTable.rightUri,
                    new String[]{
                            "artist_id",
                            "artist_name_lang_ja",
                            "artist_link_photo",
                            "rights_occurs_date"},
                    sb.toString(),
                    new String[]{
                            String.valueOf(0),
                            String.valueOf(2),
                            "FP",
                            "FP",
                            "true"
                    },
                    sortOrder);
        } catch(final Exception e) {
            Logger.logWarningException("StoreNewsView", e);
        }
        return cursor;
    }

    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    /**
     * Called on the main thread from a loadNewsDetails post. A non-null item fills the banner as
     * an album release, a null item resets the banner, and in both cases the listener is then
     * notified.
     */
    private synchronized void bindAlbumNews(final MyArtistHeaderController.AlbumItem item, int count) {
        if(item != null) {
            myArtistItem.setVisibility(View.VISIBLE);
            // An empty photo URL falls back to the no-image artist drawable instead of calling the
            // loader.
            String imageUrl = "";
            if(!TextUtils.isEmpty(item.photoUrl))
                imageUrl = item.photoUrl;
            iconImage.setImageResource(R.drawable.icon_release_myar);
            if(!TextUtils.isEmpty(imageUrl))
                getImageLoader(1).display(Uri.parse(imageUrl), thumbnailImage);
            else
                thumbnailImage.setImageResource(R.drawable.noimg_artist);
            descriptionRow1Text.setText(context.getString(R.string.home_new_my_artist_decription_album_row_1));
            descriptionRow2Text.setText(!TextUtils.isEmpty(item.artistName) ? item.artistName : "");
            // count is the sum of the three caches, formatted into the total message.
            totalButton.setText(context.getString(R.string.home_new_my_artist_total_msg, count));
            // The activity is checked at click time because the fragment may have been detached
            // since binding. The page opens on the album with select page 2.
            myArtistItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(fragment.getActivity() != null){
                        Intent intent = new Intent(fragment.getActivity(), StoreTrackArtistActivity.class);
                        intent.putExtra("key_value_album_id", item.albumId);
                        intent.putExtra("key_value_select_page", 2);
                        fragment.getActivity().startActivity(intent);
                    }
                }
            });
            // Opens MyPageActivity with the START_MYARTIST_LIST action so that it shows the full
            // My Artist list.
            totalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, MyPageActivity.class);
                    intent.setAction("jp.alvono.android.store.MyPageActivity.START_MYARTIST_LIST");
                    if(intent != null && fragment.getActivity() != null)
                        fragment.getActivity().startActivity(intent);
                }
            });
        }else {
            resetView();
        }
        if(newsListener != null)
            newsListener.onListDismissed();
    }

    /**
     * Same flow as bindAlbumNews, but with the song strings and image loader type 2. The click
     * opens the track page by music id, with select page -1 and the stack and clear_fragments
     * extras.
     */
    private synchronized void bindMusicNews(final MyArtistHeaderController.MusicItem item, int count) {
        if(item != null) {
            myArtistItem.setVisibility(View.VISIBLE);
            String imageUrl = "";
            if(!TextUtils.isEmpty(item.photoUrl))
                imageUrl = item.photoUrl;
            iconImage.setImageResource(R.drawable.icon_release_myar);
            if(!TextUtils.isEmpty(imageUrl))
                getImageLoader(2).display(Uri.parse(imageUrl), thumbnailImage);
            else
                thumbnailImage.setImageResource(R.drawable.noimg_artist);
            descriptionRow1Text.setText(context.getString(R.string.home_new_my_artist_decription_song_row_1));
            String artistName = !TextUtils.isEmpty(item.artistName) ? item.artistName : "";
            descriptionRow2Text.setText(artistName);
            totalButton.setText(context.getString(R.string.home_new_my_artist_total_msg, count));
            myArtistItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(fragment.getActivity() != null){
                        Intent intent = new Intent(fragment.getActivity(), StoreTrackArtistActivity.class);
                        intent.putExtra("key_value_music_id", item.musicId);
                        intent.putExtra("key_value_select_page", -1);
                        if(intent != null) {
                            intent.putExtra("stack", true);
                            intent.putExtra("clear_fragments", true);
                        }
                        fragment.getActivity().startActivity(intent);
                    }
                }
            });
            totalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, MyPageActivity.class);
                    intent.setAction("jp.alvono.android.store.MyPageActivity.START_MYARTIST_LIST");
                    if(intent != null && fragment.getActivity() != null)
                        fragment.getActivity().startActivity(intent);
                }
            });
        } else {
            resetView();
        }
        if(newsListener != null)
            newsListener.onListDismissed();
    }

    /**
     * Fills the banner only when the news timestamp falls within the last 14 days. An older news
     * item is reset through the handler, and an unparseable timestamp is reset directly.
     */
    private synchronized void bindArtistNews(final MyArtistHeaderController.NewsItem item, int count) {
        if(item != null) {
            try {
                // A null dateTime is parsed as "", which throws ParseException and ends in the
                // catch block that resets the banner.
                Date newsDate = dateParser.parse(item.dateTime != null ? item.dateTime : "");
                Date currentDate = Calendar.getInstance().getTime();
                if(isRecent(currentDate, newsDate)) {
                    myArtistItem.setVisibility(View.VISIBLE);
                    String imageUrl = item.photoUrl;
                    iconImage.setImageResource(R.drawable.icon_news_myar);
                    if(!TextUtils.isEmpty(imageUrl))
                        getImageLoader(3).display(Uri.parse(imageUrl), thumbnailImage);
                    else
                        thumbnailImage.setImageResource(R.drawable.noimage_music_l);
                    try {
                        // Parses the same string again for display. If that fails, the first row
                        // is left blank rather than hiding the banner.
                        descriptionRow1Text.setText(dateFormatter.format(dateParser.parse(item.dateTime)));
                    } catch(ParseException e) {
                        descriptionRow1Text.setText("");
                        e.printStackTrace();
                    }
                    descriptionRow2Text.setText(item.title);
                    totalButton.setText(context.getString(R.string.home_new_my_artist_total_msg, count));
                    totalButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, MyPageActivity.class);
                            intent.setAction("jp.alvono.android.store.MyPageActivity.START_MYARTIST_LIST");
                            if(intent != null && fragment.getActivity() != null)
                                fragment.startActivity(intent);
                        }
                    });
                    // A click on the banner opens the news detail screen for this artist and news
                    // id.
                    myArtistItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openNewsDetail(item.artistId, item.newsId);
                        }
                    });
                } else {
                    // For stale news the reset is posted to the handler rather than run inline.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            resetView();
                        }
                    });
                }
            } catch(ParseException e) {
                resetView();
                e.printStackTrace();
            }
        }
        // For a null item nothing is reset here; only the listener is notified.
        if(newsListener != null)
            newsListener.onListDismissed();
    }

    // Moves today back by 14 days and checks that newsDate is not older than that.
    public boolean isRecent(Date today, Date newsDate) {
        Calendar lastTwoWeeks = new GregorianCalendar();
        lastTwoWeeks.setTime(today);
        int days = 14;
        lastTwoWeeks.add(Calendar.DAY_OF_MONTH, -days);
        today.setTime(lastTwoWeeks.getTime().getTime());
        // Example: today is noon on day 20 of a month, so the cutoff is noon on day 6. News at
        // exactly that time compares as 0 and counts as recent; one second earlier does not.
        return newsDate.compareTo(today) >= 0;
    }

    /**
     * Type 1 chooses noimage_ar and types 2 and 3 choose noimage_music_l. The choice matters only
     * when the shared loader is first created; later calls return that loader whatever the type.
     */
    private synchronized Thumbnail getImageLoader(int type) {
        int defaultResId = R.drawable.noimage_ar;
        switch(type) {
            case 2:
                defaultResId = R.drawable.noimage_music_l;
                break;
            case 3:
                defaultResId = R.drawable.noimage_music_l;
                break;
        }
        if(defaultBitmapLoader == null) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
                    defaultResId);
            defaultBitmapLoader = new Thumbnail(bitmap);
        }
        return defaultBitmapLoader;
    }

    /**
     * Clears any existing holders first, so calling this again does not add duplicate slots.
     */
    private void initArtistItems(View rootView) {
        if(artistItems != null)
            artistItems.clear();
        else
            artistItems = new ArrayList<ArtistItemHolder>();

        myArtistList = rootView.findViewById(R.id.home_myartist_list);
        myArtistListGroup = (View) rootView.findViewById(R.id.home_myartist_list_group);
        noItemsView = (View) rootView.findViewById(R.id.artist_no_items);
        MaxLengthLinearLayout line = (MaxLengthLinearLayout) rootView.findViewById(R.id.home_myartist_list_line_1);
        applyMaxWidth(line);
        for(int i = 0; i < itemIds.length; i++) {
            ArtistItemHolder item = new ArtistItemHolder();
            RelativeLayout layout = (RelativeLayout) rootView.findViewById(itemIds[i]);
            layout.setOnClickListener(itemClickListener);
            item.layout = layout;
            ImageView artistImage = (ImageView) layout.findViewById(R.id.artist_image);
            item.artistImage = artistImage;
            TextView artistName = (TextView) layout.findViewById(R.id.artist_name);
            item.artistName = artistName;
            item.newImage = (ImageView) layout.findViewById(R.id.img_new);
            item.playlistAddImage = (ImageView) layout.findViewById(R.id.img_playlist_add);
            item.registeredText = (TextView) layout.findViewById(R.id.artist_registered);
            // Slots 0 and 2 get one pair of grays and slot 1 gets the other pair, so neighbouring
            // panels stand apart.
            if(i % 2 == 0) {
                artistImage.setBackgroundColor(context.getResources().getColor(R.color.app_home_color_panel_gray));
                artistName.setBackgroundColor(context.getResources().getColor(R.color.app_home_color_dark_white_gray));
            } else {
                artistImage.setBackgroundColor(context.getResources().getColor(R.color.app_home_color_panel_right_gray));
                artistName.setBackgroundColor(context.getResources().getColor(R.color.app_home_color_right_white_gray));
            }
            artistItems.add(item);
            // Each slot image gets its own pre-draw listener, and all of them share
            // maxImageHeight.
            scaleImageOnPreDraw(artistImage);
        }
    }

    /**
     * Makes every slot image as tall as the narrowest slot image is wide. Example: measured widths
     * of 120, 118 and 120 set all heights to 120, then to 118; the last width changes nothing.
     */
    private void scaleImageOnPreDraw(final ImageView imageView) {
        final ViewTreeObserver vto = imageView.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if(imageView.getMeasuredWidth() > 0) {
                    // maxImageHeight of zero means no width has been recorded yet, so the first
                    // positive width is always taken.
                    if(maxImageHeight > imageView.getMeasuredWidth() || maxImageHeight == 0) {
                        maxImageHeight = imageView.getMeasuredWidth();
                        for(ArtistItemHolder item : artistItems) {
                            ImageView img = item.artistImage;
                            android.view.ViewGroup.LayoutParams params = img.getLayoutParams();
                            params.height = maxImageHeight;
                            img.requestLayout();
                        }
                    }
                    // The listener removes itself only after it sees a positive width. Passes made
                    // before layout leave it registered.
                    imageView.getViewTreeObserver().removeOnPreDrawListener(this);
                }
                // Returning true lets the current draw go ahead.
                return true;
            }
        });
    }

    /**
     * Limits the first row's width only on tablets; on phones the layout keeps its own width.
     */
    private void applyMaxWidth(MaxLengthLinearLayout layout) {
        if(((BaseActivity) fragment.getActivity()).isTablet())
            layout.setMaxWidth(context.getResources().getDimensionPixelSize(R.dimen.home_max_width));
    }

    /**
     * An empty list shows the no-items state only once artists are loaded. Otherwise it kicks off
     * the banner lookup for the first artist, enables the slots and fills the three holders, with
     * placeholders after the last artist.
     */
    private void bindArtistItems(List<MediaParcelable> artists, boolean foregroundLoad) {
        if(artists == null || artists.isEmpty()) {
            // Before the first load an empty list leaves the no-items view hidden. After loading
            // it shows that view, hides the slot group and resets the banner.
            if(artistsLoaded) {
                noItemsView.setVisibility(View.VISIBLE);
                myArtistListGroup.setVisibility(View.GONE);
                resetView();
            }
            myArtistList.setVisibility(View.VISIBLE);
        } else {
            noItemsView.setVisibility(View.GONE);
            myArtistListGroup.setVisibility(View.VISIBLE);
            // Only the first artist's news drives the banner.
            loadNewsDetails(artists.get(0));
            setItemsEnabled(true);
            int size = artistItems.size();
            int artistCount = artists.size();
            for(int i = 0; i < size; i++) {
                ArtistItemHolder item = artistItems.get(i);
                if(i < artistCount) {
                    MediaParcelable artist = artists.get(i);
                    if(artist != null) {
                        item.layout.setTag(artist.getMyArtistId());
                        item.layout.setOnClickListener(itemClickListener);
                        if(!TextUtils.isEmpty(artist.getImageUrl()))
                            getDefaultImageLoader().display(Uri.parse(artist.getImageUrl()), item.artistImage);
                        else
                            item.artistImage.setImageResource(R.drawable.noimage_ar);
                        item.artistName.setText(artist.getArtistName());
                        // The new badge shows when the artist has any news type above zero.
                        item.newImage.setVisibility(artist.getNewsType() > 0 ? View.VISIBLE : View.GONE);
                        // The add icon marks recommended artists, whose clicks go to the listener
                        // instead of the info dialog.
                        if(artist.isRecommendArtist())
                            item.playlistAddImage.setVisibility(View.VISIBLE);
                        else
                            item.playlistAddImage.setVisibility(View.GONE);
                    }
                } else {
                    // Slots past the artist count show add placeholders: slot 1 gets ar_add01, and
                    // slots 0 and 2 get ar_add02.
                    item.artistImage.setImageResource(i % 2 == 1 ? R.drawable.ar_add01 : R.drawable.ar_add02);
                    item.artistName.setText(null);
                    item.newImage.setVisibility(View.GONE);
                    item.playlistAddImage.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Enables or disables all three slot layouts together.
     */
    public void setItemsEnabled(boolean enabled) {
        for(ArtistItemHolder item : artistItems)
            item.layout.setEnabled(enabled);
    }

    /**
     * Creates the shared loader with the artist no-image bitmap if no loader exists yet. Otherwise
     * it returns the existing loader, whichever bitmap it was created with.
     */
    private synchronized Thumbnail getDefaultImageLoader() {
        if(defaultBitmapLoader == null) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.noimage_ar);
            defaultBitmapLoader = new Thumbnail(bitmap);
        }
        return defaultBitmapLoader;
    }

    /**
     * Maps the clicked view id to a slot index, then picks the action from the artist count.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = -1;
            for(int i = 0; i < itemIds.length; i++) {
                if(v.getId() == itemIds[i]) {
                    index = i;
                    break;
                }
            }
            if(index != -1) {
                // the slot after the last artist is the "add artist" slot
                int size = 1;
                if(artists != null && artists.size() > 0)
                    size = artists.size() + 1;
                // Example: with two artists, size is 3, so slots 0 and 1 are artists and slot 2
                // opens the add dialog. With no artists, size is 1 and any slot is clamped to 0,
                // the add slot. With five artists, size is 6 and slot 2 is just the third artist.
                if(index >= size && size > 0)
                    index = size - 1;
                if(index >= 0 && index < size) {
                    if(index == size - 1) {
                        showAddArtistDialog();
                    } else {
                        MediaParcelable artist = artists.get(index);
                        // newsListener must be set before a recommended slot can be clicked,
                        // because it is called without a null check.
                        if(artist.isRecommendArtist()) {
                            newsListener.onArtistSelected(artist, index);
                        } else {
                            // The id comes from the layout tag that bindArtistItems set for this
                            // slot.
                            String artistId = (String) v.getTag();
                            showArtistInfoDialog(artistId);
                        }
                    }
                }
            }
        }
    };

    private boolean pendingRefresh = false;

    /**
     * Does nothing until setArtists has run. With three or more artists every slot is real, so it
     * binds at once. With fewer, it loads recommendations, and run ends with the same bind.
     */
    public void refreshArtistItems() {
        if(artistsLoaded) {
            if(artists.size() >= 3) {
                if(hasArtistItem)
                    myArtistItem.setVisibility(View.VISIBLE);
                myArtistList.setVisibility(View.VISIBLE);
                bindArtistItems(artists, true);
            } else {
                loadArtistsAsync();
            }
        }
    }

    /**
     * Example: 25 artists keep the first 20, and 5 artists keep all 5. A null or empty list leaves
     * the previous artists in place but still marks the list as loaded and refreshes it.
     */
    public void setArtists(List<MediaParcelable> artists) {
        int size = 20;
        if(artists != null && artists.size() > 0) {
            this.artists.clear();
            if(artists.size() < 20)
                size = artists.size();
            for(int i = 0; i < size; i ++)
                this.artists.add(artists.get(i));
        }
        artistsLoaded = true;
        refreshArtistItems();
    }

    /**
     * Starts MyPageActivity with the START_NEWS_DETAIL action, passing the artist and news ids as
     * extras. The activity is checked first because the fragment may be detached.
     */
    private void openNewsDetail(String artistId, String newsId) {
        if(fragment.getActivity() != null){
            Intent intent = new Intent(fragment.getActivity(), MyPageActivity.class);
            intent.setAction("jp.alvono.android.store.MyPageActivity.START_NEWS_DETAIL");
            intent.putExtra("news_detail_artist_id_key", artistId);
            intent.putExtra("news_detail_news_id", newsId);
            fragment.startActivity(intent);
        }
    }

    /**
     * Switches one slot between the registered label and the add icon. position must be 0 to 2, or
     * get throws.
     */
    public void setItemNewsVisible(int position, boolean visible) {
        ArtistItemHolder item = artistItems.get(position);
        if(visible) {
            item.playlistAddImage.setVisibility(View.GONE);
            item.registeredText.setVisibility(View.VISIBLE);
        } else {
            item.playlistAddImage.setVisibility(View.VISIBLE);
            item.registeredText.setVisibility(View.GONE);
        }
    }

    /**
     * The flag is set only when an activity exists, so a click while detached leaves later dialogs
     * free to open.
     */
    public void showAddArtistDialog() {
        if(!dialogShowing) {
            if(fragment.getActivity() != null) {
                dialogShowing = true;
                String title = context.getResources().getString(R.string.home_myartist_add_title);
                MyArtistPromotionDialogFragment dialog = MyArtistPromotionDialogFragment.newInstance(title, this);
                // This view is passed both to newInstance and to setCallback.
                dialog.setCallback(this);
                fragment.showDialogFacade(dialog);
            }
        }
    }

    /**
     * Finds the artist by a linear search on id. If none matches, the dialog receives null.
     */
    private void showArtistInfoDialog(String artistId) {
        if(!dialogShowing) {
            dialogShowing = true;
            MediaParcelable artist = null;
            for(MediaParcelable item : artists) {
                if(item.getMyArtistId().equals(artistId)) {
                    artist = item;
                    break;
                }
            }
            MyArtistInfoDialogFragment dialog = MyArtistInfoDialogFragment.newInstanceWithCallback(artist, this);
            dialog.setCallback(this);
            fragment.showDialogFacade(dialog);
        }
    }

    /**
     * Every dialog callback clears dialogShowing so that the next slot click can open a dialog.
     */
    @Override
    public void onCloseRequested() {
        dialogShowing = false;
    }

    @Override
    public void onCandidatesChanged() {
        dialogShowing = false;
    }

    @Override
    public void onArtistAdded(String artistId, String artistName, boolean isFan) {
        dialogShowing = false;
    }

    /**
     * Opens the description screen as a new fragment.
     */
    @Override
    public void onRefreshRequested() {
        dialogShowing = false;
        fragment.addFragment(new CmaDescriptionDialogFragment());
    }

    /**
     * Opens the discounted album list filtered to this one artist.
     */
    @Override
    public void onItemSelected(String artistId) {
        dialogShowing = false;

        ArrayList<String> artistIds = new ArrayList<String>();
        artistIds.add(artistId);
        MyDiscountAlbumListFragment allistFragment = new MyDiscountAlbumListFragment();
        allistFragment.addArtistIds(artistIds);
        fragment.addFragment(allistFragment);
    }

    /**
     * Shows the full My Artist list fragment under the activity's tag.
     */
    @Override
    public void onManageRequested() {
        dialogShowing = false;
        MyArtistListFragment artistListFragment = new MyArtistListFragment();
        fragment.showFragment(artistListFragment, MyPageActivity.myArtistListTag, true);
    }

    /**
     * Resets the state only; the views stay as they are until the next setArtists call binds them
     * again.
     */
    public void clearArtists() {
        artistsLoaded = false;
        hasArtistItem = false;
        dialogShowing = false;
        if(artists != null)
            artists.clear();
    }

    /**
     * For an artist with a news type above zero, a worker thread reads the first matching row for
     * that type (1 album, 2 song, 3 news) and posts the banner bind to the main thread. Otherwise
     * the banner is reset at once.
     */
    private void loadNewsDetails(final MediaParcelable artist) {
        if(artist != null && artist.getNewsType() > 0) {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    Cursor cursor = null;
                    try {
                        if(artist == null)
                            return;
                        // The album row must match the artist id and have non-empty id, album id,
                        // artist name and title. The photo may be empty; if any required field is
                        // missing, the banner is left unchanged.
                        if(artist.getNewsType() == 1) {
                            String where = "artist_id= ?";
                            String[] args = new String[]{String.valueOf(artist.getMyArtistId())};
                            cursor = NewsQuery.queryAlbumsWithArgs(context, new String[]{
                                    "artist_id",
                                    "album_id",
                                    "album_artist",
                                    "album_title_ja",
                                    "album_photo"}, where, args, null);
                            if(cursor != null) {
                                if(cursor.moveToFirst()) {
                                    if(TextUtils.equals(artist.getMyArtistId(), cursor.getString(cursor.getColumnIndex("artist_id")))) {
                                        String artistId = cursor.getString(cursor.getColumnIndex("artist_id"));
                                        String albumId = cursor.getString(cursor.getColumnIndex("album_id"));
                                        String artistName = cursor.getString(cursor.getColumnIndex("album_artist"));
                                        String title = cursor.getString(cursor.getColumnIndex("album_title_ja"));
                                        String photoUrl = cursor.getString(cursor.getColumnIndex("album_photo"));
                                        if(!TextUtils.isEmpty(artistId) && !TextUtils.isEmpty(albumId) &&
                                                !TextUtils.isEmpty(artistName) && !TextUtils.isEmpty(title)) {
                                            final MyArtistHeaderController.AlbumItem item = new MyArtistHeaderController.AlbumItem();
                                            item.artistId = artistId;
                                            item.albumId = albumId;
                                            item.artistName = artistName;
                                            item.title = title;
                                            item.photoUrl = photoUrl;
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The counts are read on the main thread when the
                                                    // post runs, not when the row was read.
                                                    int count = albumCounter.getCachedCount() +
                                                            musicCounter.getCachedCount() +
                                                            playlistCounter.getCachedCount();
                                                    bindAlbumNews(item, count);
                                                }
                                            });
                                        }
                                    }
                                }
                                if(cursor != null)
                                    cursor.close();
                            }
                        } else if(artist.getNewsType() == 2) {
                            if(cursor != null)
                                cursor.close();
                            String where = "artist_id= ?";
                            String[] args = new String[]{String.valueOf(artist.getMyArtistId())};
                            cursor = NewsQuery.queryMusicsWithArgs(context, new String[]{
                                    "artist_id",
                                    "music_id",
                                    "artist",
                                    "music_title_ja",
                                    "music_photo"}, where, args, null);
                            if(cursor != null) {
                                if(cursor.moveToFirst()) {
                                    if(TextUtils.equals(artist.getMyArtistId(), cursor.getString(cursor.getColumnIndex("artist_id")))) {
                                        String artistId = cursor.getString(cursor.getColumnIndex("artist_id"));
                                        String musicId = cursor.getString(cursor.getColumnIndex("music_id"));
                                        String title = cursor.getString(cursor.getColumnIndex("music_title_ja"));
                                        String artistName = cursor.getString(cursor.getColumnIndex("artist"));
                                        String photoUrl = cursor.getString(cursor.getColumnIndex("music_photo"));
                                        if(!TextUtils.isEmpty(artistId) && !TextUtils.isEmpty(musicId) &&
                                                !TextUtils.isEmpty(title) && !TextUtils.isEmpty(artistName)) {
                                            final MyArtistHeaderController.MusicItem item = new MyArtistHeaderController.MusicItem();
                                            item.artistId = artistId;
                                            item.musicId = musicId;
                                            item.artistName = artistName;
                                            item.title = title;
                                            item.photoUrl = photoUrl;
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    int count = albumCounter.getCachedCount() +
                                                            musicCounter.getCachedCount() +
                                                            playlistCounter.getCachedCount();
                                                    bindMusicNews(item, count);
                                                }
                                            });
                                        }
                                    }
                                }
                                if(cursor != null)
                                    cursor.close();
                            }
                        } else if(artist.getNewsType() == 3) {
                            if(cursor != null)
                                cursor.close();
                            // Like the album and music branches, this query filters by artist id.
                            String where = "artist_id= ?";
                            String[] args = new String[]{String.valueOf(artist.getMyArtistId())};
                            cursor = NewsQuery.queryNewsWithArgs(context, new String[]{
                                    "artist_id",
                                    "news_id",
                                    "news_title",
                                    "artist_name",
                                    "news_description",
                                    "news_datetime",
                                    "news_photo"}, where, args, null);
                            // When no news row is found the banner is reset. A row that lacks id,
                            // news id or title does nothing.
                            if(cursor != null && cursor.moveToFirst()) {
                                String artistId = cursor.getString(cursor.getColumnIndex("artist_id"));
                                String newsId = cursor.getString(cursor.getColumnIndex("news_id"));
                                String title = cursor.getString(cursor.getColumnIndex("news_title"));
                                String artistName = cursor.getString(cursor.getColumnIndex("artist_name"));
                                String description = cursor.getString(cursor.getColumnIndex("news_description"));
                                String photoUrl = cursor.getString(cursor.getColumnIndex("news_photo"));
                                String dateTime = cursor.getString(cursor.getColumnIndex("news_datetime"));
                                // Name, description and date may be empty here; bindArtistNews
                                // validates the date later.
                                if(!TextUtils.isEmpty(artistId) && !TextUtils.isEmpty(newsId) &&
                                        !TextUtils.isEmpty(title)) {
                                    final MyArtistHeaderController.NewsItem item = new MyArtistHeaderController.NewsItem();
                                    item.artistId = artistId;
                                    item.newsId = newsId;
                                    item.title = title;
                                    item.description = description;
                                    item.artistName = artistName;
                                    item.photoUrl = photoUrl;
                                    item.dateTime = dateTime;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            int count = albumCounter.getCachedCount() +
                                                    musicCounter.getCachedCount() +
                                                    playlistCounter.getCachedCount();
                                            bindArtistNews(item, count);
                                        }
                                    });
                                }
                            } else {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        resetView();
                                    }
                                });
                            }
                        }
                    } finally {
                        if(cursor != null)
                            cursor.close();
                    }
                }
            })).start();
        } else {
            // An artist with no news type above zero, or a null artist, hides the banner.
            resetView();
        }
    }
}
