/*
 * Shows a dialog card for one artist, with a header (name, image, profile) and six sections:
 * popular songs, latest song, album, a CMA topic, news and a recent video. refresh first reads the
 * album, music and news caches, and starts worker threads or a loader only where data is missing.
 * The threads call the API synchronously and post every view change through a Handler bound to the
 * main looper. Each section sets one of six done flags, and onPartLoaded hides the progress
 * overlay only once all six are true. The back key closes the dialog only in that same state.
 * onClick sends taps, by view id, to navigation intents or to the DialogActionCallback.
 */
package jp.alvono.android.store.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.Layout;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

import jp.alvono.android.store.R;
import jp.alvono.android.store.StoreActivity;
import jp.alvono.android.store.StoreTrackArtistActivity;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.ArtistAlbumsRequest;
import jp.alvono.android.store.conn.appfront.v2.request.ArtistListRequest;
import jp.alvono.android.store.conn.appfront.v2.request.ArtistMusicsRequest;
import jp.alvono.android.store.conn.appfront.v2.response.AlbumListResponse3;
import jp.alvono.android.store.conn.appfront.v2.response.ArtistSearchResponse;
import jp.alvono.android.store.conn.appfront.v2.response.MusicSearchResponse;
import jp.alvono.android.store.conn.appfront.v2.response.data.Album2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Artist2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Music2;
import jp.alvono.android.store.conn.appfront.v2.response.data.NewsData;
import jp.alvono.android.store.conn.appfront.v2.response.data.Track2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Trial;
import jp.alvono.android.store.loader.AlbumInfoLoader;
import jp.alvono.android.store.media.ArtistTrackFetcher;
import jp.alvono.android.store.media.JacketImageLoader;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.media.TrialParcelable;
import jp.alvono.android.store.media.cache.ArtistAlbumCache;
import jp.alvono.android.store.media.cache.ArtistMusicCache;
import jp.alvono.android.store.media.cache.ArtistNewsCache;
import jp.alvono.android.store.media.cache.LocalTrackStore;
import jp.alvono.android.store.trial.PlayerLauncher;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.util.Thumbnail;

/**
 * One click listener serves every tappable view in the card. Views that carry data (an Album2,
 * Music2, Track2 or an Integer flag) hold it in their tag, and onClick reads it back from there.
 */
public class MyArtistInfoDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    /**
     * Application context taken in onAttach. It is used for resources, preferences, caches,
     * loaders and API requests, so those calls do not hold on to the activity.
     */
    private Context context;
    /**
     * refresh keeps these references so it can cancel the previous run of a worker before it
     * replaces it with a new Thread object.
     */
    private PrepareAlbumScrollViewThread prepareAlbumScrollViewThread;
    private PrepareLastestMusicViewThread prepareLastestMusicViewThread;
    private PrepareFavMusicViewThread prepareFavMusicViewThread;
    private PrepareArtistInfoViewThread prepareArtistInfoViewThread;
    /**
     * The artist passed in through the arguments bundle. When it is null, refresh only disables
     * the top image and no section load starts.
     */
    private MediaParcelable artistData;
    private TextView albumTitle;
    private TextView favMusicTitle;
    private ImageView favGredIcon;
    private ImageView favMusicPromIcon;
    private ImageView hiresAlbumIcon;
    private ImageView albumThumb;
    private ImageView favMusicThumb;
    private ImageView artistImage;
    private View artistTopImage;
    private TextView titleText;
    private TextView artistProfile;
    private TextView artistProfileMore;
    private TextView latestMusicTitle;
    private ImageView latestMusicThumb;
    private ImageView latestMusicPromIcon;
    private View musicClickHide;
    private View albumClickHide;
    private int loadedCount = 0;
    /**
     * Created in onAttach on the activity's main looper. Worker threads must post every view
     * change through it, so onAttach has to run before refresh or any loader.
     */
    private Handler handler = null;
    private FrameLayout progressLayout;
    private RelativeLayout albumLayout;
    private RelativeLayout latestMusicLayout;
    private ImageView albumGredIcon;
    private RelativeLayout favMusicLayout;
    private LinearLayout artistInfoLayout;
    private LinearLayout albumSubList;
    private LinearLayout favSubList;
    private ImageView cmaArrow;
    private LinearLayout cmaIcons;
    private ImageView newNewsArrow;
    private Activity activity;
    private JacketImageLoader thumbnailCreator;
    /**
     * Receives close, select, refresh, manage and candidates-changed events. It is set once,
     * either through setCallback or from the target fragment in onCreateView, and every close or
     * navigation path calls it without a null check.
     */
    private MyArtistPromotionDialogFragment.DialogActionCallback actionCallback;
    private ImageView newIcon;
    private TextView newNewsTitle;
    private ImageView newNewsThumb;
    private View newNewsClick;
    private LinearLayout newNewsIcons;
    private LinearLayout titleArtistInfo;
    /**
     * Created lazily by getImageLoader and shared by every thumbnail display. Each display call
     * passes its own placeholder bitmap.
     */
    private Thumbnail imageLoader;
    private FragmentManager fragmentManager;
    private ImageView cmaThumb;
    private RelativeLayout cmaItemLayout;
    private RelativeLayout newNewsItemLayout;
    private TextView cmaTitle;
    private View cmaItemClick;
    private View favClickHide;
    /**
     * Completion flags, one for each of the six sections. They are written both on the main thread
     * and on worker threads. onPartLoaded and the back-key handler require all six to be true.
     */
    private boolean albumDone = false;
    private boolean artistInfoDone = false;
    private boolean favMusicDone = false;
    private boolean videoDone = false;
    private boolean cmaDone = false;
    private boolean newsDone = false;

    private ImageView recentThumb;
    private ImageView recentGredIcon;
    private ImageView recentVideoIcon;
    private RelativeLayout recentVideoLayout;

    /**
     * Stores the artist under "key_get_artist_data". No callback is set here, so onCreateView
     * falls back to the target fragment, which must then implement DialogActionCallback.
     */
    public static MyArtistInfoDialogFragment newInstance(MediaParcelable artistData) {
        MyArtistInfoDialogFragment myArtistInfoDialogFragment = new MyArtistInfoDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("key_get_artist_data", artistData);
        myArtistInfoDialogFragment.setArguments(args);
        return myArtistInfoDialogFragment;
    }

    /**
     * The callback is kept in a field, while the artist goes into the arguments bundle.
     * onCreateView only consults the target fragment when this field is still null.
     */
    public static MyArtistInfoDialogFragment newInstanceWithCallback(MediaParcelable artistData,
            MyArtistPromotionDialogFragment.DialogActionCallback callback) {
        MyArtistInfoDialogFragment myArtistInfoDialogFragment = new MyArtistInfoDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("key_get_artist_data", artistData);
        myArtistInfoDialogFragment.setCallback(callback);
        myArtistInfoDialogFragment.setArguments(args);
        return myArtistInfoDialogFragment;
    }

    /**
     * The first non-null callback wins. Later calls are ignored while one is set, so the callback
     * cannot be swapped once it has been assigned.
     */
    public void setCallback(MyArtistPromotionDialogFragment.DialogActionCallback callback) {
        if (actionCallback == null) {
            actionCallback = callback;
        }
    }

    /**
     * Must run before onCreateView because refresh, the loaders and the workers all rely on
     * context, activity and handler being set here.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity.getApplicationContext();
        this.activity = activity;
        handler = new Handler(activity.getMainLooper());
    }

    /**
     * Callbacks for the CMA loader. Only id 20 is created, as an AlbumInfoLoader. The result
     * object itself is never read: updateCmaView takes the CMA names and photo link from default
     * shared preferences.
     */
    private LoaderManager.LoaderCallbacks<ApiResult> cmaLoaderCallbacks = new LoaderManager.LoaderCallbacks<ApiResult>() {
        @Override
        public void onLoadFinished(Loader<ApiResult> loader, ApiResult result) {
            // Destroying the loader means the next startCmaLoader call finds no loader with id 20
            // and can start a fresh load instead of silently skipping.
            getLoaderManager().destroyLoader(loader.getId());
            // Setting cmaDone and updating the views run as a posted message on the main looper,
            // after this callback has returned.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    cmaDone = true;
                    updateCmaView();
                }
            });
        }

        @Override
        public void onLoaderReset(Loader<ApiResult> loader) {
        }

        @Override
        public Loader<ApiResult> onCreateLoader(int id, Bundle args) {
            // Any id other than 20 yields no loader.
            switch (id) {
                case 20:
                    return new AlbumInfoLoader(context, args);
                default:
                    return null;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AnalyticsTracker.getInstance().trackScreen("MyArtistDialogFragment");
        // Requesting the no-title feature has to happen before the dialog's content is set, and
        // onCreateView runs early enough for that.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Inflated without a parent because the dialog window hosts the returned view.
        final View view = inflater.inflate(R.layout.include_home_my_artist_info_dialog, null);
        artistData = getArguments().getParcelable("key_get_artist_data");
        try {
            // Every close and navigation path calls actionCallback, so setCallback or a target fragment
            // implementing DialogActionCallback must supply it. A target of another type is
            // rethrown with a clearer message.
            if (actionCallback == null)
                actionCallback = (MyArtistPromotionDialogFragment.DialogActionCallback) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling Fragment must implement DialogActionCallback");
        }

        titleText = (TextView) view.findViewById(R.id.text_title);
        // OR-ing the underline flag into the existing paint flags keeps the flags that are already
        // set.
        titleText.setPaintFlags(titleText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        titleArtistInfo = (LinearLayout) view.findViewById(R.id.dialog_title_artist_info);
        titleArtistInfo.setOnClickListener(this);
        view.findViewById(R.id.btn_close).setOnClickListener(this);

        progressLayout = (FrameLayout) view.findViewById(R.id.home_my_artist_info_progress);
        artistImage = (ImageView) view.findViewById(R.id.img_artist);
        artistTopImage = (View) view.findViewById(R.id.img_artist_top);
        hiresAlbumIcon = (ImageView) view.findViewById(R.id.hires_artist_album);

        // Both artist image views, like the title row and the info layout, fall into the same
        // onClick case that opens the artist page.
        artistImage.setOnClickListener(this);
        artistTopImage.setOnClickListener(this);

        // Artist
        artistProfile = (TextView) view.findViewById(R.id.artist_profile);
        artistProfileMore = (TextView) view.findViewById(R.id.artist_profile_more);
        artistProfileMore.setOnClickListener(this);
        // Stays hidden until the layout listener installed in refresh measures the profile text
        // and decides whether "more" is needed.
        artistProfileMore.setVisibility(View.GONE);
        artistInfoLayout = (LinearLayout) view.findViewById(R.id.artist_info_layout);
        artistInfoLayout.setOnClickListener(this);
        view.findViewById(R.id.text_artist_page).setOnClickListener(this);
        view.findViewById(R.id.text_related_artist).setOnClickListener(this);

        // The section views must be inflated and their fields assigned before refresh runs,
        // because the cache loaders and the posted show/hide runnables write straight into these
        // fields.
        initFavMusicItem(view);
        initAlbumItem(view);
        initLatestMusicItem(view);
        initCmaItem(view);
        initNewNewsItem(view);
        recentThumb = (ImageView) view.findViewById(R.id.img_recent_thumb);
        recentGredIcon = (ImageView) view.findViewById(R.id.img_recent_thumb_gred_icon);
        recentVideoIcon = (ImageView) view.findViewById(R.id.img_recent_thumb_video);
        recentVideoLayout = (RelativeLayout) view.findViewById(R.id.img_recent_thumb_video_layout);
        recentThumb.setOnClickListener(this);
        recentVideoLayout.setOnClickListener(this);

        // Back is always consumed by returning true, so it does nothing until all six done flags
        // are set. Only then does it notify the callback, dismiss and record the close event.
        // Other keys return false and are handled normally.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
                if(keyCode == KeyEvent.KEYCODE_BACK){
                    if(albumDone && favMusicDone && artistInfoDone && cmaDone && newsDone && videoDone){
                        actionCallback.onCloseRequested();
                        dismiss();
                        AnalyticsTracker.getInstance().trackEvent("App_Home",
                                "my_artist_card_info", "click_close", 0);
                    }
                    return true;
                }
                return false;
            }
        });

        // refresh resets the views and starts every section load. The artist-info thread is
        // started separately, and only when there is artist data.
        refresh();
        if (artistData != null) {
            prepareArtistInfoViewThread = new PrepareArtistInfoViewThread(artistData.getMyArtistId());
            startArtistInfoThread();
        }

        return view;
    }

    /**
     * Looks up the cached album list for this artist id and shows its first album at once, setting
     * albumDone. Every other case starts a network worker: no map, an empty map, no entry for the
     * artist, an empty list, or a null first element.
     */
    private void loadAlbumsFromCache() {
        ArtistAlbumCache artistAlbumCache = new ArtistAlbumCache(context);
        LinkedHashMap<String, ArrayList<Album2>> albumsByArtistCache = artistAlbumCache.getAlbumsByArtist();
        if (albumsByArtistCache != null && albumsByArtistCache.size() > 0) {
            List<Album2> albumCache = albumsByArtistCache.get(artistData.getMyArtistId());
            if (albumCache != null && albumCache.size() > 0) {
                Album2 album = albumCache.get(0);
                if (album != null) {
                    albumDone = true;
                    showAlbum(albumCache.get(0));
                } else {
                    // Any earlier worker was already cancelled by refresh, so dropping the
                    // reference here only replaces it.
                    prepareAlbumScrollViewThread = null;
                    prepareAlbumScrollViewThread = new PrepareAlbumScrollViewThread(artistData);
                    startAlbumThread();
                }
            } else {
                prepareAlbumScrollViewThread = null;
                prepareAlbumScrollViewThread = new PrepareAlbumScrollViewThread(artistData);
                startAlbumThread();
            }

        } else {
            prepareAlbumScrollViewThread = null;
            prepareAlbumScrollViewThread = new PrepareAlbumScrollViewThread(artistData);
            startAlbumThread();
        }

    }

    /**
     * A cache hit shows the first cached song as the latest song, with true as the second
     * argument, which makes the promotion icon visible. It sets artistInfoDone rather than a flag
     * of its own. A miss starts the latest-music worker.
     */
    private void loadMusicFromCache() {
        ArtistMusicCache artistMusicCache = new ArtistMusicCache(context);
        LinkedHashMap<String, ArrayList<Music2>> musicsByArtistCache = artistMusicCache.getAllMusicsByArtist();

        if (musicsByArtistCache != null && musicsByArtistCache.size() > 0) {
            List<Music2> musicCache = musicsByArtistCache.get(artistData.getMyArtistId());
            if (musicCache != null && musicCache.size() > 0) {
                artistInfoDone = true;
                showLatestMusic(musicCache, true);
            } else {
                prepareLastestMusicViewThread = null;
                prepareLastestMusicViewThread = new PrepareLastestMusicViewThread(artistData);
                startLatestMusicThread();
            }
        } else {
            prepareLastestMusicViewThread = null;
            prepareLastestMusicViewThread = new PrepareLastestMusicViewThread(artistData);
            startLatestMusicThread();
        }

    }

    /**
     * News comes only from the cache and has no network path, so newsDone is set before the
     * lookup. The section always counts as finished, whether the list is shown or hidden.
     */
    private void loadNewsFromCache() {
        newsDone = true;
        ArtistNewsCache artistNewsCache = new ArtistNewsCache(context);
        List<NewsData> newsDatas = artistNewsCache.getNewsByArtist(artistData.getMyArtistId());
        if (newsDatas != null && newsDatas.size() > 0) {
            showNews(newsDatas);
        } else {
            hideNews();
        }
    }

    /**
     * Starts loader 20 with a one-element list holding the artist id, a limit of 100 and the CMA
     * target id. It does nothing while a loader with id 20 still exists, so a load in progress is
     * not restarted.
     */
    private void startCmaLoader() {
        ArrayList<String> artistIds = new ArrayList<String>();
        artistIds.add(artistData.getMyArtistId());

        Loader<ApiResult> loader = getLoaderManager().getLoader(20);
        if (loader == null) {
            if (artistIds != null && artistIds.size() > 0) {
                Bundle args = new Bundle();
                args.putInt("key_limit", 100);
                args.putInt("cma_target_id", 33);
                args.putStringArrayList("key_artist_ids", artistIds);
                getLoaderManager().restartLoader(20, args, cmaLoaderCallbacks);
            }
        }
    }

    /**
     * Removes the names, the names index, the count and the update time. The photo link written by
     * saveCmaInfo is not among the removed keys.
     */
    public static void clearCmaPrefs(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().remove("key_home_cma_albumartist_info_dialog_names_index")
                .remove("key_home_cma_albumartist_info_dialog_names")
                .remove("key_home_cma_album_info_dialog_count")
                .remove("key_home_cma_update_time_album_info_dialog_artist").commit();
    }

    /**
     * Returns null when saveCmaInfo has never stored names. updateCmaView treats null and empty
     * alike as "no CMA topic".
     */
    public static String getCmaNames(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString("key_home_cma_albumartist_info_dialog_names", null);
    }

    /**
     * Returns null when no photo link has been stored, and updateCmaView then shows the album
     * placeholder.
     */
    public static String getCmaPhotoLink(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString("key_home_cma_photo_info_dialog_link", null);
    }

    /**
     * Reads the count with a default of 0 when the key is absent.
     */
    private int getCmaAlbumCount(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getInt("key_home_cma_album_count", 0);
    }

    /**
     * Non-empty names put tag 1 on the item and its click view, show the arrow, set the CMA
     * message and load the stored photo or a placeholder. Null or empty names put tag 0, hide the
     * arrow and icons and set the "no message" text. onClick reads the tag to choose between
     * onItemSelected and onRefreshRequested. cmaDone is set by the caller before this runs.
     */
    private void updateCmaView() {
        String cmaNames = getCmaNames(context);
        String cmaPhoto = getCmaPhotoLink(context);
        getCmaAlbumCount(context);

        if (!TextUtils.isEmpty(cmaNames)) {
            cmaArrow.setVisibility(View.VISIBLE);
            if (cmaTitle != null) {
                cmaTitle.setText(R.string.cma_msg_dialog);
            }
            if (cmaItemLayout != null) {
                cmaItemLayout.setTag(1);
                cmaItemClick.setTag(1);
                cmaItemLayout.setVisibility(View.VISIBLE);
            }

            if (cmaThumb != null) {
                if (!TextUtils.isEmpty(cmaPhoto)) {
                    getImageLoader()
                            .display(Uri.parse(cmaPhoto), cmaThumb,
                                    BitmapFactory.decodeResource(context.getResources(), R.drawable.noimg_album));
                } else {
                    cmaThumb.setImageResource(R.drawable.noimg_album);
                }
            }

        } else {
            if (cmaTitle != null) {
                cmaIcons.setVisibility(View.GONE);
                cmaArrow.setVisibility(View.GONE);
                cmaTitle.setText(R.string.cma_no_msg_dialog);
            }
            if (cmaItemLayout != null) {
                cmaItemLayout.setTag(0);
                cmaItemClick.setTag(0);
                cmaItemLayout.setVisibility(View.VISIBLE);
            }
            if (cmaThumb != null)
                cmaThumb.setImageResource(R.drawable.noimg_album);
        }

        // Counts the CMA section as loaded. The overlay only disappears if the other five flags
        // are already true.
        onPartLoaded();
    }

    /**
     * With attachToRoot set to true, inflate returns the FrameLayout placeholder, so child 0 is
     * the inflated item root. Giving it an id lets findViewById and onClick address it.
     */
    private void initCmaItem(View view) {
        FrameLayout cmaArea = (FrameLayout) view.findViewById(R.id.include_cma_item);
        LayoutInflater inflater = LayoutInflater.from(context);
        View listItem = inflater.inflate(R.layout.include_home_my_artist_info_item_2, cmaArea, true);
        if (listItem instanceof ViewGroup) {
            ((ViewGroup) listItem).getChildAt(0).setId(R.id.group_list_cma_item);
        }

        // Lookups are made inside this placeholder because the news item reuses the same child ids
        // (thumbnail, title, arrow, icons, trial button). A search from the dialog root could hit
        // the wrong section.
        cmaItemLayout = (RelativeLayout) listItem.findViewById(R.id.group_list_cma_item);
        cmaItemClick = listItem.findViewById(R.id.group_list_item_click);
        cmaItemClick.setOnClickListener(this);
        cmaThumb = (ImageView) listItem.findViewById(R.id.img_thumb2);
        cmaThumb.setImageResource(R.drawable.noimage_al);
        cmaTitle = (TextView) listItem.findViewById(R.id.text_title2);
        cmaArrow = (ImageView) listItem.findViewById(R.id.img_arrow);
        cmaIcons = (LinearLayout) listItem.findViewById(R.id.group_icons);
        // The trial button in this shared layout is hidden for the CMA row.
        listItem.findViewById(R.id.ibtn_trial).setVisibility(View.GONE);

    }

    /**
     * Same inflate-and-rename pattern as the CMA item, in a separate placeholder, so the shared
     * child ids resolve to the news row's own views.
     */
    private void initNewNewsItem(View view) {
        FrameLayout cmaArea = (FrameLayout) view.findViewById(R.id.include_new_news_item);
        LayoutInflater inflater = LayoutInflater.from(context);
        View listItem = inflater.inflate(R.layout.include_home_my_artist_info_new_item, cmaArea, true);

        if (listItem instanceof ViewGroup) {
            ((ViewGroup) listItem).getChildAt(0).setId(R.id.group_list_new_news_item);
        }
        newNewsItemLayout = (RelativeLayout) listItem
                .findViewById(R.id.group_list_new_news_item);
        newNewsThumb = (ImageView) listItem.findViewById(R.id.img_thumb2);
        newNewsClick = (View) listItem.findViewById(R.id.group_list_new_item_click);
        newNewsClick.setOnClickListener(this);
        newNewsThumb.setImageResource(R.drawable.noimage_al);
        newNewsTitle = (TextView) listItem.findViewById(R.id.text_title2);
        newNewsArrow = (ImageView) listItem.findViewById(R.id.img_arrow);
        newIcon = (ImageView) listItem.findViewById(R.id.icon_new);
        newNewsIcons = (LinearLayout) listItem.findViewById(R.id.group_icons);
        listItem.findViewById(R.id.ibtn_trial).setVisibility(View.GONE);

    }

    /**
     * The popular-song row starts with a transparent sub-list background, no gradient icon and the
     * jacket placeholder. showFavMusic or hideFavMusic later switches it to the loaded or empty
     * look.
     */
    private void initFavMusicItem(View view) {
        FrameLayout cmaArea = (FrameLayout) view.findViewById(R.id.include_music_item);
        LayoutInflater inflater = LayoutInflater.from(context);
        View listItem = inflater.inflate(R.layout.include_home_my_artist_info_fav_item_music_dialog, cmaArea, true);
        if (listItem instanceof ViewGroup) {
            ((ViewGroup) listItem).getChildAt(0).setId(R.id.group_list_music_item);
        }

        favMusicLayout = (RelativeLayout) listItem.findViewById(R.id.group_list_music_item);
        favMusicLayout.setOnClickListener(this);
        favMusicThumb = (ImageView) listItem.findViewById(R.id.img_music_fav_thumb);
        favClickHide = listItem.findViewById(R.id.favClickHide);
        favClickHide.setOnClickListener(this);
        favGredIcon = (ImageView) listItem.findViewById(R.id.img_music_gred_fav_icon);

        favSubList = (LinearLayout) listItem.findViewById(R.id.group_sub_music_fav_list);
        favSubList.setBackgroundResource(android.R.color.transparent);
        favGredIcon.setVisibility(View.GONE);
        favMusicThumb.setImageResource(R.drawable.noimage_jk);
        favMusicTitle = (TextView) listItem.findViewById(R.id.text_music_fav_title);
        favMusicPromIcon = (ImageView) listItem.findViewById(R.id.img_prom_music_fav_icon);
    }

    /**
     * The row, its overlay, the thumbnail and the promotion icon all get this listener.
     * showLatestMusic gives all four the same Music2 tag, so a tap on any of them reaches the same
     * navigation.
     */
    private void initLatestMusicItem(View view) {
        FrameLayout cmaArea = (FrameLayout) view.findViewById(R.id.include_new_music_item);
        LayoutInflater inflater = LayoutInflater.from(context);
        View listItem = inflater.inflate(R.layout.include_home_my_artist_info_item_music_dialog, cmaArea, true);
        if (listItem instanceof ViewGroup) {
            ((ViewGroup) listItem).getChildAt(0).setId(R.id.group_list_music_release_item);
        }

        latestMusicLayout = (RelativeLayout) listItem.findViewById(R.id.group_list_music_release_item);
        latestMusicLayout.setOnClickListener(this);

        musicClickHide = listItem.findViewById(R.id.musicClickHide);
        musicClickHide.setOnClickListener(this);
        latestMusicThumb = (ImageView) listItem.findViewById(R.id.img_music_thumb);
        latestMusicThumb.setOnClickListener(this);

        latestMusicThumb.setImageResource(R.drawable.noimage_jk);
        latestMusicTitle = (TextView) listItem.findViewById(R.id.text_music_title);
        latestMusicPromIcon = (ImageView) listItem.findViewById(R.id.img_prom_music_icon);
        latestMusicPromIcon.setOnClickListener(this);
    }

    /**
     * The album row starts in a neutral state: gradient icon hidden, transparent background, album
     * placeholder. showAlbum or hideAlbum sets its final look.
     */
    private void initAlbumItem(View view) {
        FrameLayout cmaArea = (FrameLayout) view.findViewById(R.id.include_album_item);
        LayoutInflater inflater = LayoutInflater.from(context);
        View listItem = inflater.inflate(R.layout.include_home_my_artist_info_item_album_dialog, cmaArea, true);
        if (listItem instanceof ViewGroup) {
            ((ViewGroup) listItem).getChildAt(0).setId(R.id.group_list_album_item);
        }

        albumLayout = (RelativeLayout) listItem.findViewById(R.id.group_list_album_item);
        albumLayout.setOnClickListener(this);

        albumClickHide = listItem.findViewById(R.id.albumClickHide);
        albumClickHide.setOnClickListener(this);
        albumThumb = (ImageView) listItem.findViewById(R.id.img_album_thumb);
        albumGredIcon = (ImageView) listItem.findViewById(R.id.img_album_gred_icon);
        albumSubList = (LinearLayout) listItem.findViewById(R.id.group_sub_album_list);
        albumSubList.setBackgroundResource(android.R.color.transparent);
        albumGredIcon.setVisibility(View.GONE);
        albumThumb.setImageResource(R.drawable.noimage_al);
        albumTitle = (TextView) listItem.findViewById(R.id.text_album_title);
    }

    /**
     * Public, but it needs the views from onCreateView and the handler from onAttach. It shows the
     * progress overlay, resets the header and starts every section load again. Earlier album,
     * latest-music and popular-song workers are cancelled first.
     */
    public void refresh() {
        loadedCount = 0;
        progressLayout.setVisibility(View.VISIBLE);
        if (artistData != null) {
            artistTopImage.setEnabled(true);
            String artistName = MediaUtils.getArtistName(context, artistData.getArtistName());
            titleText.setText(artistName);
            String profile = artistData.getProfile();
            // A null or empty profile is replaced by the "no profile" string, so the layout check
            // below always measures some text.
            if (profile == null || profile.equals("")) {
                profile = getString(R.string.artist_not_profile_info);
            }
            artistProfile.setText(profile);
            // Runs after the first layout. If the last line is ellipsized or there are more than
            // five lines, the "more" link is shown. With more than five lines the text is cut at
            // the end of the fifth line: getLineEnd(4) marks that end, one character is dropped,
            // and an ellipsis is added. For example, an 8-line profile whose fifth line ends at
            // offset 120 keeps characters 0–118 followed by "…".
            artistProfile.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Layout layout = artistProfile.getLayout();
                    if (layout != null) {
                        int lines = layout.getLineCount();
                        if (lines > 0) {
                            if (layout.getEllipsisCount(lines - 1) > 0 ||
                                    lines > 5) {
                                artistProfileMore.setVisibility(View.VISIBLE);
                                if (lines > 5) {
                                    int endIndex = artistProfile.getLayout().getLineEnd(4);
                                    CharSequence endText = artistProfile.getText().subSequence(0, endIndex - 1);
                                    String dotDotDot = endText + "\u2026";
                                    artistProfile.setText(dotDotDot);
                                }
                            } else {
                                artistProfileMore.setVisibility(View.GONE);
                            }
                        } else {
                            artistProfileMore.setVisibility(View.GONE);
                        }
                    } else {
                        artistProfileMore.setVisibility(View.GONE);
                    }
                    // The listener removes itself after one pass, so the setText above does not
                    // set off another truncation. The method was renamed in Jelly Bean, hence the
                    // version branch.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        artistProfile.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        artistProfile.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });

            // An image URL is loaded asynchronously with the artist placeholder. Without a URL the
            // placeholder resource is set directly.
            if (!TextUtils.isEmpty(artistData.getImageUrl())) {
                getImageLoader()
                        .display(Uri.parse(artistData.getImageUrl()), artistImage,
                                BitmapFactory.decodeResource(context.getResources(), R.drawable.noimage_ar));
            } else {
                artistImage.setImageResource(R.drawable.noimage_ar);
            }

            loadVideos();

            // Placeholders go back on before the new loads post their results, so a refresh never
            // briefly shows the previous artist's jackets.
            if (favMusicThumb != null) {
                favMusicThumb.setImageResource(R.drawable.noimage_jk);
            }
            if (recentThumb != null) {
                recentThumb.setImageResource(R.drawable.noimage_jk);
            }

            // cancel sets the worker's flag and interrupts it. The worker checks both between its
            // steps and returns before it posts further results from a stale run.
            if (prepareAlbumScrollViewThread != null) {
                prepareAlbumScrollViewThread.cancel();
            }
            if (prepareLastestMusicViewThread != null) {
                prepareLastestMusicViewThread.cancel();
            }
            if (prepareFavMusicViewThread != null) {
                prepareFavMusicViewThread.cancel();
            }

            // proceed thumbnail creator
            getThumbnailCreator();

            // Popular songs have no cache, so a new worker runs on every refresh.
            prepareFavMusicViewThread = null;
            prepareFavMusicViewThread = new PrepareFavMusicViewThread(artistData);
            startFavMusicThread();

            // Each cache loader either marks its section done and shows the data, or starts its
            // network worker. News always finishes synchronously from the cache.
            loadMusicFromCache();
            loadAlbumsFromCache();
            startCmaLoader();
            loadNewsFromCache();
            loadVideos();
        } else {
            artistTopImage.setEnabled(false);
        }
    }

    /**
     * commit writes synchronously, so the value is on disk when this returns.
     */
    public static void saveCmaNamesIndex(Context context, int index) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("key_home_cma_albumartist_info_dialog_names_index", index);
        editor.commit();
    }

    public static void saveCmaPhotoIndex(Context context, int index) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("key_home_cma_album_photo_info_dialo_link_index", index);
        editor.commit();
    }

    /**
     * Stores the CMA names, photo link and count together with the current time in milliseconds.
     * updateCmaView later reads the names and the photo link back.
     */
    public static void saveCmaInfo(Context context, String names, int count, String imageLink) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("key_home_cma_albumartist_info_dialog_names", names);
        editor.putString("key_home_cma_photo_info_dialog_link", imageLink);
        editor.putInt("key_home_cma_album_info_dialog_count", count);
        editor.putLong("key_home_cma_update_time_album_info_dialog_artist", Calendar.getInstance().getTimeInMillis());
        editor.commit();
    }

    /**
     * Fetches the artist's unowned tracks of type "VIDEO" on a new thread and posts the result to
     * the main thread. A non-empty list goes to showVideo, and an empty or null list shows the
     * video placeholder. Either branch ends in onPartLoaded.
     */
    public void loadVideos() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                List videos = null;
                try {
                    LocalTrackStore localTrackStore = new LocalTrackStore(context);
                    videos = ArtistTrackFetcher.fetchUnownedTracksOfType(context, artistData.getMyArtistId(),
                            null, artistData.getArtistName(), localTrackStore, null, false,
                            "VIDEO");
                    // videoDone is set when the fetch returns normally. If it throws, the catch
                    // sets it too, so onPartLoaded and the back key do not keep waiting on it.
                    videoDone = true;
                    final List videosFinal = videos;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (videosFinal != null && videosFinal.size() > 0) {
                                recentGredIcon.setVisibility(View.GONE);
                                showVideo(videosFinal);
                            } else {
                                recentGredIcon.setVisibility(View.VISIBLE);
                                recentVideoLayout.setVisibility(View.INVISIBLE);
                                recentThumb.setImageResource(R.drawable.noimage_vi);
                                onPartLoaded();
                            }
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    videoDone = true;
                    notifyLoaded();
                } catch (Exception e) {
                    e.printStackTrace();
                    videoDone = true;
                    notifyLoaded();
                }
            }
        }).start();

    }

    /**
     * A Thread can be started only once, which is why the cache loaders build a new worker object
     * before each call here. The null check covers a worker that was never created.
     */
    public void startAlbumThread() {
        if (prepareAlbumScrollViewThread != null) {
            prepareAlbumScrollViewThread.start();
        }
    }

    public void startLatestMusicThread() {
        if (prepareLastestMusicViewThread != null) {
            prepareLastestMusicViewThread.start();
        }
    }

    public void startFavMusicThread() {
        if (prepareFavMusicViewThread != null) {
            prepareFavMusicViewThread.start();
        }
    }

    public void startArtistInfoThread() {
        if (prepareArtistInfoViewThread != null) {
            prepareArtistInfoViewThread.start();
        }
    }

    /**
     * Completion depends on the six flags, not on loadedCount. Every call made while all six are
     * true hides the overlay again and calls onCandidatesChanged again, so the callback may
     * receive that event more than once.
     */
    private void onPartLoaded() {
        loadedCount++;
        if (albumDone && favMusicDone && artistInfoDone && cmaDone && newsDone && videoDone) {
            progressLayout.setVisibility(View.GONE);
            actionCallback.onCandidatesChanged();
        }
    }

    /**
     * Workers cannot touch views, so they count their section through a message posted to the main
     * looper.
     */
    private void notifyLoaded() {
        new LocalTrackStore(context);
        handler.post(new Runnable() {
            @Override
            public void run() {
                onPartLoaded();
            }
        });
    }

    /**
     * Everything runs in a posted message, so this can be called from a worker. The Album2 tag on
     * the row and its overlay is what lets onClick's instanceof check open the album page. The
     * thumbnail comes from the "photo" entry of the album's link map, and the placeholder is used
     * when the map or the URL is empty.
     */
    private void showAlbum(final Album2 album) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (albumLayout != null) {
                    albumLayout.setVisibility(View.VISIBLE);
                    albumLayout.setTag(album);
                    albumClickHide.setVisibility(View.VISIBLE);
                    albumClickHide.setTag(album);
                }
                albumLayout.setEnabled(true);
                if (albumThumb != null) {
                    String imageUrl = null;
                    if (album.link != null && !album.link.isEmpty()) {
                        imageUrl = album.link.get("photo");
                        if (!TextUtils.isEmpty(imageUrl)) {
                            albumThumb.setVisibility(View.VISIBLE);
                            getImageLoader()
                                    .display(Uri.parse(imageUrl), albumThumb,
                                            BitmapFactory.decodeResource(context.getResources(), R.drawable.noimage_al));
                        } else {
                            albumThumb.setImageResource(R.drawable.noimage_al);
                        }
                    } else {
                        albumThumb.setImageResource(R.drawable.noimage_al);
                    }
                }
                if (albumTitle != null) {
                    albumSubList.setBackgroundResource(R.drawable.gred_icon);
                    albumTitle.setText(context.getResources().getString(R.string.album_dialog));
                }
                onPartLoaded();
            }
        });
    }

    /**
     * Shows the first song of the list. The Music2 tag on the row and overlay lets onClick open
     * the popular-songs page. The placeholder is set first, so a failed image load still leaves a
     * jacket shown.
     */
    private void showFavMusic(final List<Music2> musics) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                hideFavMusic(true);
                artistInfoDone = true;
                Music2 lastMusic = musics.get(0);
                if (favMusicLayout != null) {
                    favMusicLayout.setTag(lastMusic);
                    favClickHide.setTag(lastMusic);
                    favClickHide.setVisibility(View.VISIBLE);
                }
                favMusicLayout.setEnabled(true);
                if (favMusicThumb != null) {
                    String imageUrl = null;
                    if (lastMusic.link != null && !lastMusic.link.isEmpty()) {
                        imageUrl = lastMusic.link.get("photo");
                        favMusicThumb.setImageResource(R.drawable.noimage_jk);
                        if (!TextUtils.isEmpty(imageUrl)) {
                            getImageLoader()
                                    .display(Uri.parse(imageUrl), favMusicThumb,
                                            BitmapFactory.decodeResource(context.getResources(),
                                                    R.drawable.noimage_jk));
                        }
                    } else {
                        favMusicThumb.setImageResource(R.drawable.noimage_jk);
                    }
                }
                if (favMusicTitle != null) {
                    favSubList.setBackgroundResource(R.drawable.gred_icon);
                    favMusicTitle.setText(R.string.fav_music_dialog);
                }
                onPartLoaded();
            }
        });
    }

    /**
     * Uses the first song. hideArrow true makes the promotion icon visible (cache path), and false
     * makes it invisible (network path). The hideLatestMusic(true) runnable is queued behind this
     * one and leaves latestMusicLayout disabled. Taps still arrive through the overlay, the
     * thumbnail and the promotion icon, which carry the same tag.
     */
    private void showLatestMusic(final List<Music2> musics, final boolean hideArrow) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                hideLatestMusic(true);
                Music2 lastMusic = musics.get(0);
                if (latestMusicLayout != null) {
                    latestMusicLayout.setTag(lastMusic);
                    latestMusicThumb.setTag(lastMusic);
                    musicClickHide.setTag(lastMusic);
                    latestMusicPromIcon.setTag(lastMusic);
                    musicClickHide.setVisibility(View.VISIBLE);
                }
                if (latestMusicThumb != null) {
                    String imageUrl = null;
                    if (lastMusic.link != null && !lastMusic.link.isEmpty()) {
                        imageUrl = lastMusic.link.get("photo");
                        latestMusicThumb.setImageResource(R.drawable.noimage_jk);
                        if (!TextUtils.isEmpty(imageUrl)) {
                            getImageLoader()
                                    .display(Uri.parse(imageUrl), latestMusicThumb,
                                            BitmapFactory.decodeResource(context.getResources(),
                                                    R.drawable.noimage_jk));
                        }
                        if (hideArrow) {
                            latestMusicPromIcon.setVisibility(View.VISIBLE);
                        } else {
                            latestMusicPromIcon.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        latestMusicPromIcon.setVisibility(View.INVISIBLE);
                        latestMusicThumb.setImageResource(R.drawable.noimage_jk);
                    }
                }
                if (latestMusicTitle != null) {
                    latestMusicTitle.setText(context.getResources().getString(R.string.music_last_dialog));
                }
                onPartLoaded();
            }
        });
    }

    /**
     * Runs directly on the calling thread (the main thread when called from refresh) rather than
     * being posted. It enables the row, tags it with the first news item and shows that item's
     * image. The title is built as HTML with the news count in bold. A null list falls back to
     * hideNews.
     */
    public void showNews(final List<NewsData> newNews) {

        if (newNews != null) {
            newNewsItemLayout.setEnabled(true);
            newNewsClick.setEnabled(true);
            newNewsArrow.setVisibility(View.VISIBLE);
            newIcon.setVisibility(View.VISIBLE);
            if (newNewsItemLayout != null) {
                newNewsItemLayout.setTag(newNews.get(0));
            }
            Log.i("tesstNews ", newNews.get(0).artistId + "----- " + artistData.getArtistId()
                    + "---- " + artistData.getMyArtistId());
            if (newNewsThumb != null && newNews.get(0) != null) {
                String imageUrl = null;
                if (newNews.get(0).imageUrl != null && !newNews.get(0).imageUrl.isEmpty()) {
                    imageUrl = newNews.get(0).imageUrl;
                    newNewsThumb.setImageResource(R.drawable.noimg_music);
                    if (!TextUtils.isEmpty(imageUrl)) {
                        getImageLoader()
                                .display(Uri.parse(imageUrl), newNewsThumb,
                                        BitmapFactory.decodeResource(context.getResources(),
                                                R.drawable.noimg_music));
                    }
                } else {
                    newNewsThumb.setImageResource(R.drawable.noimg_music);
                }
            }
            if (newNewsTitle != null) {
                String htlmedText2 = "<b>" + newNews.size() + "件</b>の最新ニュース";
                newNewsTitle.setText(Html.fromHtml(htlmedText2));
            }
            newNewsItemLayout.setVisibility(View.VISIBLE);
            FrameLayout cmaAreaNews = (FrameLayout) newNewsItemLayout.getParent();
        } else {
            hideNews();
        }
        onPartLoaded();
    }

    /**
     * Leaves the row visible but disabled. The tag-carrying overlay is hidden, so onClick never
     * receives an Album2 from this row, and the gradient icon marks it as empty.
     */
    private void hideAlbum() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (albumLayout != null) {
                    albumLayout.setVisibility(View.VISIBLE);
                    albumGredIcon.setVisibility(View.VISIBLE);
                    albumLayout.setEnabled(false);
                    albumClickHide.setVisibility(View.GONE);
                    albumThumb.setImageResource(R.drawable.noimage_al);
                    albumSubList.setBackgroundResource(android.R.color.transparent);
                    onPartLoaded();
                }
            }
        });
    }

    /**
     * Only the false argument changes views: it shows the placeholder and title, disables the row,
     * hides the overlay and counts the section. With true the posted runnable does nothing.
     */
    private void hideFavMusic(final boolean isHide) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (favMusicLayout != null) {
                    if (!isHide) {
                        favMusicThumb.setImageResource(R.drawable.noimage_jk);
                        if (favMusicTitle != null) {
                            favMusicTitle.setText(R.string.fav_music_dialog);
                        }
                        favMusicLayout.setEnabled(false);
                        favClickHide.setVisibility(View.GONE);
                        favGredIcon.setVisibility(View.VISIBLE);
                        favSubList.setBackgroundResource(android.R.color.transparent);
                        onPartLoaded();
                    }
                }
            }
        });
    }

    /**
     * True only disables the row and keeps it visible, without counting the section. False also
     * hides the overlay, restores the placeholder, hides the promotion icon and calls
     * onPartLoaded.
     */
    private void hideLatestMusic(final boolean titleOnly) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (latestMusicLayout != null) {
                    latestMusicLayout.setEnabled(false);
                    if (titleOnly) {
                        latestMusicLayout.setVisibility(View.VISIBLE);
                    } else {
                        musicClickHide.setVisibility(View.GONE);
                        latestMusicLayout.setVisibility(View.VISIBLE);
                        latestMusicThumb.setImageResource(R.drawable.noimage_jk);
                        latestMusicPromIcon.setVisibility(View.INVISIBLE);
                        onPartLoaded();
                    }
                }
            }
        });
    }

    /**
     * Sets the "no news" string as the title. onClick compares the title text against that same
     * string to ignore taps on an empty news row.
     */
    private void hideNews() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (newNewsItemLayout != null) {
                    newNewsItemLayout.setEnabled(false);
                    newNewsClick.setEnabled(false);
                    newNewsItemLayout.setVisibility(View.VISIBLE);
                    newNewsThumb.setImageResource(R.drawable.noimg_music);
                    newNewsTitle.setText(R.string.news_msg_no_dialog);
                    newNewsArrow.setVisibility(View.GONE);
                    newNewsIcons.setVisibility(View.GONE);
                    onPartLoaded();
                }
            }
        });
    }

    /**
     * Copies the artist id when it is constructed, so a later change to artistData does not affect
     * a run in progress.
     */
    private class PrepareAlbumScrollViewThread extends Thread {

        private boolean cancelled = false;
        private String artistId;

        public PrepareAlbumScrollViewThread(MediaParcelable artist) {
            this.artistId = artist.getMyArtistId();
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            // interrupted() tests and clears this thread's interrupt status, so one interrupt is
            // seen by only one check. The cancelled flag stays set and catches the later checks.
            if (interrupted()) {
                return;
            }

            // Recent albums are tried first. When none is flagged recent, the general album
            // request is used, and an empty result hides the section. albumDone is set before
            // either result is shown.
            List<Album2> albums = fetchRecentAlbums(artistId);
            if (cancelled) {
                return;
            }
            if (interrupted()) {
                return;
            }
            albumDone = true;
            if (albums != null && albums.size() > 0) {
                Album2 album = albums.get(0);
                showAlbum(album);
            } else {
                List<Album2> allalbums = fetchAlbums(artistId);
                if (allalbums != null && allalbums.size() > 0) {
                    Album2 lastAlbum = allalbums.get(0);
                    showAlbum(lastAlbum);
                } else {
                    hideAlbum();
                }
            }

            if (cancelled) {
                return;
            }
            if (interrupted()) {
                return;
            }

            notifyLoaded();
        }

        /**
         * The flag is set before interrupting, so even a thread that has already cleared its
         * interrupt status stops at its next cancelled check.
         */
        public void cancel() {
            cancelled = true;
            try {
                interrupt();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Same cancellation pattern as the album worker. It tries seller-ordered singles first, then
     * the general singles request, and hides the row when both come back null or empty.
     */
    private class PrepareLastestMusicViewThread extends Thread {

        private boolean cancelled = false;
        private String artistId;

        public PrepareLastestMusicViewThread(MediaParcelable artist) {
            this.artistId = artist.getMyArtistId();
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            if (interrupted()) {
                return;
            }
            // Marked done before the fetch starts, so a slow request does not block the flag
            // check; the overlay still waits for the posted show or hide.
            artistInfoDone = true;
            List<Music2> musics = fetchSellerSongs(artistId, null);

            if (cancelled) {
                return;
            }
            if (interrupted()) {
                return;
            }
            if (musics != null && musics.size() > 0) {
                showLatestMusic(musics, false);
            } else {
                List<Music2> musics2 = fetchSongs(artistId, null);
                if (musics2 != null && musics2.size() > 0) {
                    showLatestMusic(musics2, false);
                } else {
                    hideLatestMusic(false);
                }
            }
            if (cancelled) {
                return;
            }
            if (interrupted()) {
                return;
            }
            notifyLoaded();
        }

        public void cancel() {
            cancelled = true;
            try {
                interrupt();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Opens a separate dialog with the full, untruncated profile, since the card may have cut it
     * to five lines.
     */
    public void showArtistDescription() {
        String artistName = MediaUtils.getArtistName(context, artistData.getArtistName());
        ArtistInfoDescriptionDialogFragment dialog = new ArtistInfoDescriptionDialogFragment(activity, artistName, artistData.getProfile());
        dialog.show(getFragmentManager(), null);
    }

    private Thumbnail getImageLoader() {
        if (imageLoader == null) {
            imageLoader = new Thumbnail(BitmapFactory.decodeResource(context.getResources(), R.drawable.noimage_ar));
        }
        return imageLoader;
    }

    /**
     * Sets favMusicDone, then runs loadSellerSongs synchronously on this thread. That method makes
     * the API request and posts the view update.
     */
    private class PrepareFavMusicViewThread extends Thread {

        private boolean cancelled = false;
        private String artistId;

        public PrepareFavMusicViewThread(MediaParcelable artist) {
            this.artistId = artist.getMyArtistId();
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            if (interrupted()) {
                return;
            }

            favMusicDone = true;
            loadSellerSongs();
            if (cancelled) {
                return;
            }
            if (interrupted()) {
                return;
            }
            if (cancelled) {
                return;
            }
            if (interrupted()) {
                return;
            }
            notifyLoaded();
        }

        public void cancel() {
            cancelled = true;
            try {
                interrupt();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Fetches the artist record only to decide whether the hi-res icon is shown. It sets
     * artistInfoDone but does not call onPartLoaded itself.
     */
    private class PrepareArtistInfoViewThread extends Thread {

        private boolean cancelled = false;
        private String artistId;

        public PrepareArtistInfoViewThread(String artistId) {
            this.artistId = artistId;
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            if (interrupted()) {
                return;
            }
            if (cancelled) {
                return;
            }
            if (interrupted()) {
                return;
            }
            artistInfoDone = true;
            Artist2 curartist = fetchArtist(artistId);
            if (cancelled) {
                return;
            }
            if (interrupted()) {
                return;
            }
            showHiresIcon(curartist);

            if (cancelled) {
                return;
            }
            if (interrupted()) {
                return;
            }
            if (cancelled) {
                return;
            }
            if (interrupted()) {
                return;
            }

        }
    }

    /**
     * The icon is visible only when the artist's holds list contains "HIRES_SINGLE" or
     * "HIRES_ALBUM". A null artist or holds list gives INVISIBLE, which keeps the icon's layout
     * space.
     */
    private void showHiresIcon(final Artist2 curartist) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (curartist != null) {
                    if (curartist.holds != null) {
                        if (curartist.holds.contains("HIRES_SINGLE")
                                || curartist.holds.contains("HIRES_ALBUM")) {
                            hiresAlbumIcon.setVisibility(View.VISIBLE);
                        } else {
                            hiresAlbumIcon.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        hiresAlbumIcon.setVisibility(View.INVISIBLE);
                    }
                } else {
                    hiresAlbumIcon.setVisibility(View.INVISIBLE);
                }

            }
        });
    }

    /**
     * Makes a synchronous API request, so it has to run off the main thread, as it does inside the
     * popular-song worker. "seller" is passed as the second argument of fetchSongsByArtist, with
     * no order value.
     */
    public void loadSellerSongs() {
        new LocalTrackStore(context);
        List<Music2> musics = fetchSongsByArtist(artistData.getMyArtistId(), "seller", null);
        if (musics != null && musics.size() > 0) {
            showFavMusic(musics);
        } else {
            hideFavMusic(false);
        }
    }

    /**
     * Runs on the main thread via loadVideos. The first track is tagged on both the thumbnail and
     * the video layout so either tap opens the video player. A missing photo URL leaves the
     * placeholder set by refresh.
     */
    public void showVideo(List<Track2> videos) {
        Track2 track = videos.get(0);
        if (track != null) {
            recentThumb.setTag(track);
            recentVideoLayout.setTag(track);
            String imageUrl = track.link.get("photo");
            recentVideoLayout.setVisibility(View.VISIBLE);
            if (imageUrl != null && !TextUtils.isEmpty(imageUrl)) {
                getImageLoader()
                        .display(Uri.parse(imageUrl), recentThumb,
                                BitmapFactory.decodeResource(context.getResources(), R.drawable.noimage_vi));
            }
        } else {
            recentGredIcon.setVisibility(View.VISIBLE);
            recentVideoLayout.setVisibility(View.INVISIBLE);
            recentThumb.setImageResource(R.drawable.noimage_vi);
        }
        onPartLoaded();
    }

    /**
     * Fetching List
     */

    public List<Album2> fetchAlbums(String artistId) {
        List<Album2> items = null;

        ArtistAlbumsRequest request = new ArtistAlbumsRequest(context, artistId, null, 0, 1);
        ApiResult result = AppFrontApiHelper.request(context, request);
        if (result instanceof AlbumListResponse3) {

            AlbumListResponse3 albumResult = (AlbumListResponse3) result;
            items = albumResult.getAlbums();
            if (items == null || items.size() <= 0) {
                items = new ArrayList<Album2>();
            }
        }

        return items;

    }

    /**
     * Returns the first artist of the search response, or null for any other result type.
     */
    public Artist2 fetchArtist(String artistId) {
        Artist2 items = null;
        ArtistListRequest request = new ArtistListRequest(context, artistId);
        request.addAffiliate("5099010012");
        ApiResult result = AppFrontApiHelper.request(context, request);
        if (result instanceof ArtistSearchResponse) {

            ArtistSearchResponse artistResult = (ArtistSearchResponse) result;
            items = artistResult.getFirstArtist();
        }

        return items;

    }

    /**
     * Keeps the list only when the first album's recent field parses as true. Boolean.valueOf
     * ignores case, so "TRUE" keeps it, while "yes", "false" or an empty value give an empty list.
     * A non-album result gives null.
     */
    public List<Album2> fetchRecentAlbums(String artistId) {
        List<Album2> items = null;

        ArtistAlbumsRequest request = new ArtistAlbumsRequest(context, artistId, null, 0, 1, true);
        ApiResult result = AppFrontApiHelper.request(context, request);
        if (result instanceof AlbumListResponse3) {

            AlbumListResponse3 albumResult = (AlbumListResponse3) result;
            items = albumResult.getAlbums();
            if (items == null || items.size() <= 0 || TextUtils.isEmpty(items.get(0).recent)) {
                items = new ArrayList<Album2>();
            } else if (!Boolean.valueOf(items.get(0).recent)) {
                items = new ArrayList<Album2>();
            }
        }

        return items;

    }

    /**
     * Asks for up to 25 songs, with 0 and 25 as the last two arguments, and keeps only the
     * singles. A non-music result gives null.
     */
    public List<Music2> fetchSongs(String artistId, String artistName) {
        List<Music2> match = null;

        ArtistMusicsRequest request = new ArtistMusicsRequest(context, artistId, null, artistName,
                0, 25);
        ApiResult result = AppFrontApiHelper.request(context, request);

        if (result instanceof MusicSearchResponse) {

            MusicSearchResponse musicResult = (MusicSearchResponse) result;
            match = filterSingles(musicResult.getMusics(), artistName);
        }

        return match;
    }

    /**
     * Builds the request with the activity rather than the application context and returns the
     * songs unfiltered. A non-music result gives null.
     */
    public List<Music2> fetchSongsByArtist(String artistId, String artistName, String orderBy) {
        List<Music2> match = null;

        ArtistMusicsRequest request = new ArtistMusicsRequest(activity, artistId, orderBy, artistName,
                0, 25);

        request.addAffiliate("5099010013");
        ApiResult result = AppFrontApiHelper.request(context, request);

        if (result instanceof MusicSearchResponse) {

            MusicSearchResponse musicResult = (MusicSearchResponse) result;
            match = musicResult.getMusics();

        }

        return match;
    }

    /**
     * Same as fetchSongs, but with "seller" as the order argument and the extra true flag, again
     * filtered down to singles.
     */
    public List<Music2> fetchSellerSongs(String artistId, String artistName) {
        List<Music2> match = null;

        ArtistMusicsRequest request = new ArtistMusicsRequest(context, artistId, "seller",
                artistName,
                0, 25, true);
        ApiResult result = AppFrontApiHelper.request(context, request);

        if (result instanceof MusicSearchResponse) {

            MusicSearchResponse musicResult = (MusicSearchResponse) result;
            match = filterSingles(musicResult.getMusics(), artistName);

        }

        return match;
    }

    /**
     * Null or empty input returns null rather than an empty list. A song is kept when its holds
     * list contains "SINGLE". For example, songs whose holds are ["SINGLE"], ["ALBUM"] and null
     * leave one song. An exception on one song skips only that song.
     */
    private List<Music2> filterSingles(List<Music2> sellerSongs, String artistName) {
        ArrayList<Music2> filtered = null;

        if (sellerSongs != null && !sellerSongs.isEmpty()) {
            filtered = new ArrayList<Music2>();
            boolean own = false;
            for (Music2 song : sellerSongs) {
                try {

                    own = false;
                    if (TextUtils.isEmpty(artistName))
                        own = Boolean.valueOf(song.recent).booleanValue();

                    ArrayList<String> result = song.holds;
                    if (result != null && result.contains("SINGLE")) {
                        filtered.add(song);
                    }
                } catch (Exception e) {
                }
            }

        }
        return filtered;
    }

    /**
     * Keeps the songs whose trials include a downloadable single preview, as decided by
     * hasTrialSingle. The input order is preserved.
     */
    private ArrayList<Music2> filterTrialSongs(List<Music2> songs) {
        ArrayList<Music2> filtered = new ArrayList<Music2>();
        for (Music2 song : songs) {
            if (hasTrialSingle(song.trials)) {
                filtered.add(song);
            }
        }
        return filtered;
    }

    /**
     * True for the first trial of type "SINGLE" with quality "128" or "320" and a non-empty
     * "trialDownload" link. A trial of quality "64", or one without a link map, does not count.
     */
    private boolean hasTrialSingle(ArrayList<Trial> trials) {
        if (trials == null || trials.isEmpty()) {
            return false;
        }
        for (Trial trial : trials) {
            if (TextUtils.equals("SINGLE", trial.type)) {
                if (TextUtils.equals("128", trial.quality)
                        || TextUtils.equals("320", trial.quality)) {
                    if (trial.link != null && !TextUtils.isEmpty(trial.link.get("trialDownload"))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Helpers
     */

    private JacketImageLoader getThumbnailCreator() {
        if (thumbnailCreator == null) {
            Resources res = context.getResources();
            int size = res.getDimensionPixelSize(R.dimen.app_home_list_item_height_m);
            Bitmap icon = BitmapFactory.decodeResource(res, R.drawable.noimage_jk);
            thumbnailCreator = new JacketImageLoader(context, icon, size, size);
        }

        return thumbnailCreator;
    }

    /**
     * Each navigation case notifies the callback, then calls dismissAllowingStateLoss so the
     * dismissal does not throw if the activity has already saved its state, and records an
     * analytics event.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                actionCallback.onCloseRequested();
                dismissAllowingStateLoss();
                AnalyticsTracker.getInstance().trackEvent("App_Home",
                        "my_artist_card_info", "click_close", 0);
                break;

            case R.id.img_artist_top:
            case R.id.artist_info_layout:
            case R.id.text_artist_page:
            case R.id.dialog_title_artist_info:
            case R.id.img_artist:
                // Every header view opens the artist list through the store activity. The artist
                // id is added only when artist data is present, and the event label tells the
                // "artist page" link apart from the other header views.
                Intent modalIntentArt = new Intent(getActivity(), StoreActivity.class);
                modalIntentArt.setAction("action_start_activity_track_artist_list");
                actionCallback.onCloseRequested();
                dismissAllowingStateLoss();
                if (artistData != null)
                    modalIntentArt.putExtra("artist_id", artistData.getMyArtistId());
                startActivity(modalIntentArt);

                if (v.getId() == R.id.text_artist_page) {
                    AnalyticsTracker.getInstance().trackEvent("App_Home",
                            "my_artist_card_info", "click_artistpage", 0);
                } else {

                    AnalyticsTracker.getInstance().trackEvent("App_Home",
                            "my_artist_card_info", "click_profile_artistpage", 0);

                }
                break;

            case R.id.group_list_album_item:
            case R.id.albumClickHide:
                // The Album2 tag exists only after showAlbum, so taps on an empty or still-loading
                // row do nothing. Inside the artist activity it reopens that activity on page 2;
                // elsewhere it opens the store activity with the track-list action.
                if (v.getTag() instanceof Album2) {
                    actionCallback.onCloseRequested();
                    dismissAllowingStateLoss();
                    Intent modalIntent = null;
                    if (activity instanceof StoreTrackArtistActivity) {
                        modalIntent = new Intent(activity, StoreTrackArtistActivity.class);
                        modalIntent.putExtra("key_value_artist_id", artistData.getMyArtistId());
                        modalIntent.putExtra("key_value_select_page", 2);
                    } else {
                        modalIntent = new Intent(activity, StoreActivity.class);
                        modalIntent.setAction("action_start_activity_track_artist_list");
                        modalIntent.putExtra("artist_id", artistData.getMyArtistId());
                        modalIntent.putExtra("key_value_select_page", 2);
                    }

                    activity.startActivity(modalIntent);

                    AnalyticsTracker.getInstance().trackEvent("App_Home",
                            "my_artist_card_info", "click_release_album", 0);

                }
                break;
            case R.id.group_list_music_item:
            case R.id.favClickHide:
                // Opens the artist activity on page 1 with the seller sort id, only once
                // showFavMusic has tagged the row.
                if (v.getTag() instanceof Music2) {
                    actionCallback.onCloseRequested();
                    dismissAllowingStateLoss();

                    Intent modalIntent2 = new Intent(activity, StoreTrackArtistActivity.class);
                    modalIntent2.putExtra("key_value_artist_id", artistData.getMyArtistId());
                    modalIntent2.putExtra("key_value_select_page", 1);
                    modalIntent2.putExtra("artist_music_sort", R.id.sort_seller);

                    activity.startActivity(modalIntent2);

                    AnalyticsTracker.getInstance().trackEvent("App_Home",
                            "my_artist_card_info", "click_popular_song", 0);

                }
                break;
            case R.id.group_list_music_release_item:
            case R.id.img_music_thumb:
            case R.id.musicClickHide:
                // Same activity choice as the album case, but on page 1, and only after
                // showLatestMusic has set the Music2 tag.
                if (v.getTag() instanceof Music2) {
                    actionCallback.onCloseRequested();
                    dismissAllowingStateLoss();
                    Intent modalIntent = null;
                    if (activity instanceof StoreTrackArtistActivity) {
                        modalIntent = new Intent(activity, StoreTrackArtistActivity.class);
                        modalIntent.putExtra("key_value_artist_id", artistData.getMyArtistId());
                        modalIntent.putExtra("key_value_select_page", 1);
                    } else {

                        modalIntent = new Intent(activity, StoreActivity.class);
                        modalIntent.setAction("action_start_activity_track_artist_list");
                        modalIntent.putExtra("artist_id", artistData.getMyArtistId());
                        modalIntent.putExtra("key_value_select_page", 1);
                    }
                    activity.startActivity(modalIntent);

                    AnalyticsTracker.getInstance().trackEvent("App_Home",
                            "my_artist_card_info", "click_release_song", 0);
                }
                break;
            // The Integer tag set by updateCmaView picks the action. 1 selects the artist and
            // dismisses. 0, or no tag yet, asks for a refresh and keeps the dialog open.
            case R.id.group_list_item_click:
                int tag1st = 0;
                if (v.getTag() != null) {
                    tag1st = (Integer) v.getTag();
                }

                if (tag1st == 1) {
                    actionCallback.onItemSelected(artistData.getMyArtistId());
                    dismissAllowingStateLoss();
                    AnalyticsTracker.getInstance().trackEvent("App_Home",
                            "my_artist_card_info", "click_topic_cma", 0);
                } else {
                    actionCallback.onRefreshRequested();
                    AnalyticsTracker.getInstance().trackEvent("App_Home",
                            "my_artist_card_info", "click_topic_cma_non", 0);
                }
                break;
            case R.id.group_list_new_item_click:
                // A title equal to the "no news" string means hideNews ran, so the tap is ignored.
                // Any other title hands off to onManageRequested.
                if (newNewsTitle != null) {
                    String news = newNewsTitle.getText().toString();
                    if (news.equals(context.getResources().getString(R.string.news_msg_no_dialog))) {
                        break;
                    } else {
                        actionCallback.onManageRequested();
                        dismissAllowingStateLoss();
                        AnalyticsTracker.getInstance().trackEvent("App_Home",
                                "my_artist_card_info", "click_topic_news", 0);
                    }
                }
                break;
            case R.id.text_related_artist:
                actionCallback.onCloseRequested();
                dismissAllowingStateLoss();
                Intent intent = new Intent(context, StoreTrackArtistActivity.class);
                intent.setAction("action_show_store_related_artist");
                if (artistData != null) {
                    intent.putExtra("key_value_artist_id", artistData.getMyArtistId());
                    intent.putExtra("key_value_artist_name", artistData.getArtistName());
                }
                startActivity(intent);

                AnalyticsTracker.getInstance().trackEvent("App_Home",
                        "my_artist_card_info", "click_related_artist", 0);
                break;
            case R.id.artist_profile_more:
                showArtistDescription();
                AnalyticsTracker.getInstance().trackEvent("App_Home",
                        "my_artist_card_info", "click_profile", 0);

                break;
            // An Album2 tag opens the album trial player. A list tag is reduced to songs with
            // single previews, converted to trial items with nulls skipped, and played from index
            // 0.
            case R.id.ibtn_trial:
                if (v.getTag() instanceof Album2) {
                    final Album2 album = (Album2) v.getTag();
                    PlayerLauncher.showTrialAlbumPlayer(fragmentManager, album.id);
                } else if (v.getTag() instanceof List) {

                    final List<Music2> trialSongs = filterTrialSongs((List<Music2>) v.getTag());
                    ArrayList<TrialParcelable> arr = new ArrayList<TrialParcelable>();
                    String artistName = artistData.getArtistName();
                    for (Music2 song : trialSongs) {
                        final TrialParcelable trialItem = PlayerLauncher.musicToTrialWithArtist(song,
                                artistName);
                        if (trialItem != null) {
                            arr.add(trialItem);
                        }
                    }

                    PlayerLauncher.showTrialPlayerList(fragmentManager, artistName, arr, 0);

                }

                break;
            case R.id.img_recent_thumb:
            case R.id.img_recent_thumb_video_layout:
                // The Track2 tag is set only by showVideo, so without a video the tap is ignored.
                // The player title is the track's "ja" title entry.
                Track2 track = (Track2) v.getTag();
                if (track != null) {
                    actionCallback.onCloseRequested();
                    dismissAllowingStateLoss();
                    final TrialParcelable item = PlayerLauncher.trackToTrial(track, null);
                    PlayerLauncher.showTrialVideoForItem(getFragmentManager(),
                            track.title.get("ja"), item);
                    AnalyticsTracker.getInstance().trackEvent("App_Home",
                            "my_artist_card_info", "click_video", 0);
                }
                break;
            default:
                break;
        }
    }

}
