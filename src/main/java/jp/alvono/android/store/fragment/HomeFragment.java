/*
 * Drives the home screen: it inflates the layout, wires up the navigation tiles, the information
 * banner, the CMA topic banner, a grid of nine my-artist slots and a new-arrival card. On start it
 * binds to MediaScannerManagerService, and once that connects, reloadMyArtists and
 * refreshCmaInformation use timestamps and flags in the default SharedPreferences to choose
 * between redrawing saved data and restarting a loader; the loader callbacks save their results
 * and redraw. Static helpers expose the same preference keys to other classes, for example
 * setUpdateStatus, saveCmaInformation and clearMyArtists. UI work from loaders, the worker thread
 * and posted runnables goes through mHandler on the main looper, while setLoading and hideProgress
 * switch a progress overlay that hides the banner and grid during loads. The dialogShowing flag
 * stops a second artist dialog from opening until a dialog callback clears it.
 */
package jp.alvono.android.store.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.InformationActivity;
import jp.alvono.android.store.LibraryActivity;
import jp.alvono.android.store.MenuActivity;
import jp.alvono.android.store.MyPageActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.RecoApplication;
import jp.alvono.android.store.StoreActivity;
import jp.alvono.android.store.StoreTrackArtistActivity;
import jp.alvono.android.store.alarm.Alarm;
import jp.alvono.android.store.alarm.AlarmDatabaseHelper;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.KpiRequest;
import jp.alvono.android.store.conn.appfront.v2.response.FailureResponse;
import jp.alvono.android.store.conn.appfront.v2.response.data.Member;
import jp.alvono.android.store.dialog.CmaDescriptionDialogFragment;
import jp.alvono.android.store.dialog.MyArtistInfoDialogFragment;
import jp.alvono.android.store.dialog.MyArtistPromotionDialogFragment;
import jp.alvono.android.store.information.Information;
import jp.alvono.android.store.information.InformationLoader;
import jp.alvono.android.store.loader.AlbumInfoLoader;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.media.HomeMyArtistListLoader;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.media.MyArtistLoader;
import jp.alvono.android.store.media.cache.ArtistAlbumCache;
import jp.alvono.android.store.media.cache.ArtistMusicCache;
import jp.alvono.android.store.media.cache.ArtistNewsCache;
import jp.alvono.android.store.media.cache.MyArtistManager;
import jp.alvono.android.store.media.cache.MyArtistManager.ResultCode;
import jp.alvono.android.store.permission.PermissionController;
import jp.alvono.android.store.provider.news.NewsLoader;
import jp.alvono.android.store.provider.news.NewsQuery;
import jp.alvono.android.store.remote.LockScreenPreferences;
import jp.alvono.android.store.service.MediaScannerManagerService;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.HomeMyArtistKeys;
import jp.alvono.android.store.util.IgnoreArtistsManager;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.Thumbnail;
import jp.alvono.android.store.widget.MaxLengthLinearLayout;
import jp.alvono.android.store.widget.AlbumItem;
import jp.alvono.android.store.widget.MusicItem;
import jp.alvono.android.store.widget.NewsItem;

public class HomeFragment extends BaseFragment implements OnClickListener,
        MyArtistPromotionDialogFragment.DialogActionCallback
{
    /**
     * The shared instance handed out by getInstance; it is created on first request and never
     * reset here, so every caller gets the same fragment object.
     */
    private static HomeFragment sInstance = null;

    private static final String LOG_TAG = "HomeFragment";

    /**
     * Loader ids in this fragment's LoaderManager: this one runs MyArtistLoader, the next one
     * HomeMyArtistListLoader, and LOADER_ID_CMA_INFO runs AlbumInfoLoader. They must stay
     * distinct, because getLoader checks on these ids are what stop a running load from being
     * restarted.
     */
    private static final int LOADER_ID_MYARTIST = 0;
    private static final int LOADER_ID_MYARTIST_LIST_VIEW = 11;
    private static final int LOADER_ID_CMA_INFO = 20;

    /**
     * Bundle key read back in myArtistLoaderCallbacks.onCreateLoader; a missing value reads as -1,
     * and then no loader is created.
     */
    private static final String EXTRA_TARGET_FLAG = "target_flag";

    /**
     * Slot view ids in grid order. A slot's index in this array is its position everywhere:
     * bindMyArtistList picks colours by its parity, showMyArtists maps it to the artist at the
     * same list index, and myArtistClickListener recovers it from the tapped view's id.
     */
    private static final int myArtistItemIds[] = {
            R.id.home_myartist_list_item_1,
            R.id.home_myartist_list_item_2,
            R.id.home_myartist_list_item_3,
            R.id.home_myartist_list_item_4,
            R.id.home_myartist_list_item_5,
            R.id.home_myartist_list_item_6,
            R.id.home_myartist_list_item_7,
            R.id.home_myartist_list_item_8,
            R.id.home_myartist_list_item_9,
    };

    /**
     * View references found in onCreateView. They are only valid between onCreateView and
     * onDestroyView.
     */
    private ScrollView mScrollView;
    private View mInformationView;
    private TextView mInformationTitle;
    private View mCmaInformationView;
    private TextView mCmaInformationTitle;
    private View mMyArtistList;
    /**
     * One holder per entry of myArtistItemIds, in the same order. It is rebuilt by
     * bindMyArtistList and emptied in onDestroyView.
     */
    private ArrayList<MyArtistItem> mMyArtistItems;
    private MaxLengthLinearLayout mMyArtistListContainer;
    private TextView mMyArtistMore;
    private View mProgressView;
    /**
     * Inflated from a ViewStub the first time setLoading shows the first-load variant, then kept
     * and only shown or hidden.
     */
    private View mFirstProgressView;
    private ProgressBar mFirstProgressBar;
    /**
     * Created on the main looper in onAttach; background work posts every view change through it.
     */
    private Handler mHandler;
    /**
     * Image loaders with different placeholder bitmaps. Both are created lazily by
     * getDefaultImageLoader and getImageLoader and then reused.
     */
    private Thumbnail mImageLoader;
    private Thumbnail mMusicImageLoader;

    private BaseActivity mActivity;
    /**
     * Set while the scanner service is bound and connected, cleared in onStop and on disconnect;
     * isScannerBusy treats null as not scanning.
     */
    private MediaScannerManagerService mScannerService;

    /**
     * Application context from onAttach, used for resources, preferences, caches and intents so
     * those calls work without holding the activity.
     */
    private Context mContext;

    /**
     * Display format for the news date on the new-arrival card: year/month/day with no zero
     * padding.
     */
    private SimpleDateFormat displayDateFormat = new SimpleDateFormat("yyyy/M/d");
    /**
     * Rebuilt by every loadSavedMyArtists call with the ids of the saved artists, after duplicates
     * are dropped.
     */
    private ArrayList<String> artistIds = new ArrayList<>();
    /**
     * Caches created in onAttach. The three getCachedCount values are added together for the total
     * shown on the new-arrival card's button.
     */
    private ArtistAlbumCache albumDao;
    private ArtistMusicCache artistDao;
    private ArtistNewsCache songDao;
    private MyArtistManager myArtistStore;
    private View newMyArtistView;
    private ImageView newMyArtistThumbnail;
    private ImageView newMyArtistIcon;
    private Button newMyArtistTotalButton;
    private TextView newMyArtistDescriptionRow1;
    private TextView newMyArtistDescriptionRow2;

    /**
     * True from the moment an artist dialog is requested until a dialog callback or
     * updateMyArtistView clears it. While it is true, showMyArtists without reload leaves the grid
     * alone, and the dialog openers do nothing.
     */
    private boolean dialogShowing = false;
    /**
     * Parses the fourteen-digit news_datetime value: year, month, day, hour, minute, second.
     */
    private SimpleDateFormat parseDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    // 次のプログレス表示を初回用（スキャン進捗付き）にするかどうか
    private boolean firstLoad = false;

    /**
     * Set from outside through setShouldCheckAlarm. On Android 8 and later, onStart reads it once
     * and then resets it to false.
     */
    private boolean shouldCheckAlarm = false;

    /**
     * Returns the one shared instance and creates it on the first call.
     */
    public static HomeFragment getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new HomeFragment();
        }

        return sInstance;
    }

    @Override
    public boolean hasTitle()
    {
        return true;
    }

    @Override
    public String getTitle()
    {
        // Reads mContext, so the title is only available after onAttach.
        return mContext.getString(R.string.home);
    }

    @Override
    public void onAttach(Activity ac)
    {
        super.onAttach(ac);

        // The cast requires the host to be a BaseActivity; any other host throws
        // ClassCastException here.
        mActivity = (BaseActivity)ac;
        mContext = ac.getApplicationContext();
        // Main-looper handler. Loader callbacks, the news thread and service callbacks post view
        // work through it.
        mHandler = new Handler(getActivity().getMainLooper());
        // Caches and the manager get the application context, so they do not refer to this
        // activity.
        albumDao = new ArtistAlbumCache(mContext);
        artistDao = new ArtistMusicCache(mContext);
        songDao = new ArtistNewsCache(mContext);
        myArtistStore = new MyArtistManager(mContext);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The bind calls must run before any loader or service callback touches the views they
        // look up. bindMyArtistList in particular fills mMyArtistItems, which every grid method
        // iterates.
        mScrollView = (ScrollView)inflater.inflate(R.layout.fragment_home, container, false);
        bindNavigation(mScrollView);
        bindInformation(mScrollView);
        bindCmaInformation(mScrollView);
        bindMyArtistList(mScrollView);
        bindNewMyArtist(mScrollView);

        // Has to be assigned before onActivityCreated, because setLoading dereferences it without
        // a null check.
        mProgressView = mScrollView.findViewById(R.id.home_progress);

        // Frame ids handed to AdvertisingHelper, which fills them for the "Home" placement.
        ArrayList<Integer> adFrames = new ArrayList<>();  // 広告を表示するフレーム
        adFrames.add(R.id.advertising_frame);
        AdvertisingHelper.showAdFrames(mActivity, mScrollView, mContext, inflater, adFrames,
                "Home");

        return mScrollView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Until the first media scan is recorded as finished, the overlay is shown right away at
        // zero progress. setLoading picks the first-load or normal variant from the firstLoad
        // field, not from its first argument.
        if (!isFirstScanFinished(mContext))
        {
            setLoading(true, 0);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        
        Logger.logDebug(LOG_TAG, "onStart");
        // Ignore Artistsを更新開始。
        IgnoreArtistsManager.getInstance(RecoApplication.getAppContext()).refreshIfExpired();

        // Binding with BIND_AUTO_CREATE creates the service if needed. Its onServiceConnected is
        // what triggers reloadMyArtists and refreshCmaInformation, and onStop unbinds to match.
        Intent scannerService = new Intent(getActivity(), MediaScannerManagerService.class);
        getActivity().bindService(scannerService, mScannerConnection, Context.BIND_AUTO_CREATE);

        // Sends the fixed KPI code on a background thread on each start; any result is ignored.
        sendRequest("5099010001");

        // The battery-optimization prompt is only considered on API 26 and later. Below that,
        // shouldCheckAlarm keeps its value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)  // Android 8以降に適用
        {
            // hasAlarm runs only when the flag is set, and it deletes all alarm terms before
            // reading. The prompt shows when the flag is set, an enabled alarm exists or the lock
            // screen is off, and PermissionController says optimization is needed.
            if (shouldCheckAlarm() && (hasAlarm() || !LockScreenPreferences.isLockScreenEnabled(RecoApplication.getAppContext())))
            {
                if (PermissionController.isBatteryOptimizationNeeded(mContext))
                {
                    PermissionController.showBatteryOptimizationDialog(mActivity);
                }
            }
            // Clearing the flag here means the check runs at most once per
            // setShouldCheckAlarm(true).
            setShouldCheckAlarm(false);
        }
    }

    /**
     * Starts one new thread per call so the network request stays off the main thread; nothing
     * waits for it, and failures are not reported back.
     */
    private void sendRequest(final String productId)
    {

        new Thread()
        {
            @Override
            public void run()
            {
                KpiRequest request = new KpiRequest(mContext);
                request.setCode(productId);

                AppFrontApiHelper.request(mContext, request);
            }
        }.start();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The listener is removed while the reference is still held, so scan callbacks stop before
        // the connection goes away.
        if (mScannerService != null)
        {
            mScannerService.removeListener(mScanListener);
        }

        // Matches the bindService in onStart. Nulling the reference makes isScannerBusy report
        // false until the next connection.
        getActivity().unbindService(mScannerConnection);
        mScannerService = null;
    }

    /**
     * Caps the navigation row's width on tablets and sends all four tile taps to onClick.
     */
    private void bindNavigation(View parent)
    {
        MaxLengthLinearLayout content = (MaxLengthLinearLayout)parent.findViewById(R.id.home_navigation_container);
        applyMaxWidth(content);

        parent.findViewById(R.id.home_navigation_player).setOnClickListener(this);
        parent.findViewById(R.id.home_navigation_store).setOnClickListener(this);
        parent.findViewById(R.id.home_navigation_download).setOnClickListener(this);
        parent.findViewById(R.id.home_navigation_ranking).setOnClickListener(this);
    }

    /**
     * The banner is filled straight away from a fresh InformationLoader; other classes can call
     * showInformation again later.
     */
    private void bindInformation(View parent)
    {
        mInformationView = parent.findViewById(R.id.home_information);
        mInformationTitle = (TextView)parent.findViewById(R.id.home_information_title);
        showInformation(new InformationLoader(mContext));
    }

    /**
     * Taps on the CMA banner go to onClick. The first refresh can start a loader or redraw from
     * stored preferences.
     */
    private void bindCmaInformation(View parent)
    {
        mCmaInformationView = parent.findViewById(R.id.home_cma_information);
        mCmaInformationTitle = (TextView)parent.findViewById(R.id.home_cma_information_title);
        mCmaInformationView.setOnClickListener(this);
        refreshCmaInformation();
    }

    /**
     * Only looks up the card's views here. showNewAlbum, showNewSong or showNewNews fill them
     * later, and hideNewMyArtist hides the card.
     */
    private void bindNewMyArtist(ScrollView parent)
    {
        newMyArtistView = parent.findViewById(R.id.home_new_my_artist);
        newMyArtistThumbnail = (ImageView)parent.findViewById(R.id.home_new_my_artist_img_thumbnail);
        newMyArtistIcon = (ImageView)parent.findViewById(R.id.home_new_my_artist_img_icon);
        newMyArtistTotalButton = (Button)parent.findViewById(R.id.home_new_my_artist_total_btn);
        newMyArtistDescriptionRow1 = (TextView)parent.findViewById(R.id.home_new_my_artist_decription_row1_txt);
        newMyArtistDescriptionRow2 =
                (TextView)parent.findViewById(R.id.home_new_my_artist_decription_row2_txt);
    }

    /**
     * Synchronized and public, so other classes can push a new loader. It returns early once the
     * fragment is detached, because the views and startActivity need a host.
     */
    public synchronized void showInformation(final InformationLoader loader)
    {
        if (getActivity() == null || !isAdded())
        {
            return;
        }

        final Information information = loader.getLatestHomeInformation();
        // With no latest information, the banner is hidden completely (GONE), and hideProgress
        // will not bring it back.
        if (information == null)
        {
            // お知らせがなければ何も表示しない
            mInformationView.setVisibility(View.GONE);
        }
        else
        {
            mInformationTitle.setText(information.title);
            fitTextOnLayout(mInformationTitle);

            // setLoading hides the banner as INVISIBLE during a load. Leaving that state alone
            // keeps it hidden until hideProgress turns INVISIBLE back into VISIBLE.
            if (mInformationView.getVisibility() != View.INVISIBLE)
            {
                mInformationView.setVisibility(View.VISIBLE);
            }

            // Set on every call, so the banner always acts on the information that was fetched
            // most recently.
            mInformationView.setOnClickListener(new OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // Marked read before navigating, whichever branch follows.
                    loader.markAsRead(information.informationId);

                    // URL-kind items whose body passes isMegaplusUrl open MenuActivity. Every
                    // other item opens InformationActivity with its id.
                    if ("url".equals(information.kind) && InformationListFragment.isMegaplusUrl(mContext, information.body))
                    {
                        Intent intent = new Intent(mContext, MenuActivity.class);
                        try
                        {
                            // The URL gets the affiliate parameter for this information id. It is
                            // set as intent data only when isMemberUri is false, so member URIs
                            // open MenuActivity with no data.
                            Uri url = Uri.parse(information.body);
                            url = InformationListFragment.addAffiliateParameter(url, information.informationId);
                            if(!InformationListFragment.isMemberUri(mContext, url))
                                intent.setData(url);
                        }
                        catch(Exception e)
                        {
                            // A parse failure is only logged; MenuActivity still starts, without
                            // data.
                            Logger.logWarningException(LOG_TAG, e);
                        }
                        startActivity(intent);
                    }
                    else {
                        Intent intent = new Intent(mContext, InformationActivity.class);
                        intent.putExtra("announcement_id", information.informationId);
                        startActivity(intent);
                    }

                    // Two events per tap: one keyed by the information type and id, one for the
                    // home click.
                    AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                    tracker.trackEvent("information", String.valueOf(information.type), information.informationId, 1);
                    tracker.trackEvent("App_Home", "item_click",
                            "home_information", 0);
                }
            });
        }
    }

    /**
     * お知らせ＆Home画面TOPICのテキストを2行に収めます。
     * 
     * @param textView 2行に収めるTextViewを渡して下さい。
     */
    private void fitTextOnLayout(final TextView textView)
    {
        // Line count and line widths only exist after layout, so the work waits for the next
        // global layout pass and then removes its own listener so it runs once. The CMA title goes
        // through ellipsizeText; every other view is cut to two lines by AdvertisingHelper.
        textView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener()
        {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout()
            {
                textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if (textView == mCmaInformationTitle)
                {
                    ellipsizeText(textView);
                }
                else
                {
                    AdvertisingHelper.ellipsizeToLines(textView, 2);
                }
            }
        });
    }

    /**
     * TextViewのIndicator Max Line(＝2)分をエリプシスしたTextをセットします。
     * 
     * @param textView エリプシスするTextViewを渡して下さい。
     * @return 3行以上かLayoutが無い場合は{@code true}、それ以外は{@code false}
     */
    @SuppressWarnings("deprecation")
    private boolean ellipsizeText(final TextView textView)
    {
        // Both branches replace the text with an ellipsized copy sized to two lines, but they
        // measure the available width differently.
        final int maxLine = 2;

        // When the text takes two lines or fewer and a layout exists, the budget is two times the
        // layout's ellipsized width. For a 300 px width that is 600 px, so the text is only cut if
        // it is longer than that.
        if (maxLine >= textView.getLineCount() && (textView.getLayout()) != null)
        {
            textView.setText(TextUtils.ellipsize(textView.getText(),
                    textView.getPaint(), maxLine * textView.getLayout().getEllipsizedWidth(),
                    TextUtils.TruncateAt.END));
            return false;
        }

        else
        {
            // Otherwise the budget is the sum of the first two lines' actual widths, for example
            // 290 + 270 = 560 px. It stays 0 when there is no layout.
            float indicatorMaxWidth = 0;
            for (int i = 0; i < maxLine; i++)
            {
                if (textView.getLayout() != null)
                {
                    indicatorMaxWidth += textView.getLayout().getLineMax(i);
                }
            }
                textView.setText(TextUtils.ellipsize(textView.getText(), textView.getPaint(),
                        indicatorMaxWidth, TextUtils.TruncateAt.END));
        }
        return true;
    }

    /**
     * Can be called again on a new view tree: an existing list is emptied, not replaced, and then
     * refilled with one holder per slot id.
     */
    private void bindMyArtistList(View parent)
    {
        if (mMyArtistItems != null)
        {
            mMyArtistItems.clear();
        }
        else
        {
            mMyArtistItems = new ArrayList<MyArtistItem>();
        }

        mMyArtistList = parent.findViewById(R.id.home_myartist_list);
        // Three row layouts hold the nine slots; each row is width-capped on tablets.
        applyMaxWidth((MaxLengthLinearLayout)parent.findViewById(R.id.home_myartist_list_line_1));
        applyMaxWidth((MaxLengthLinearLayout)parent.findViewById(R.id.home_myartist_list_line_2));
        applyMaxWidth((MaxLengthLinearLayout)parent.findViewById(R.id.home_myartist_list_line_3));

        for (int i = 0; i < myArtistItemIds.length; i++)
        {
            MyArtistItem item = new MyArtistItem();
            RelativeLayout container = (RelativeLayout)parent.findViewById(myArtistItemIds[i]);
            // Every slot gets the shared listener right away. Whether a tap does anything depends
            // on the slot's enabled state and on the saved artists.
            container.setOnClickListener(myArtistClickListener);
            item.container = container;
            item.image = (ImageView)container.findViewById(R.id.artist_image);
            item.name = (TextView)container.findViewById(R.id.artist_name);
            item.newBadge = (ImageView)container.findViewById(R.id.img_new);

            // Neighbouring slots alternate shades: even indices 0, 2, 4, 6, 8 get the panel gray
            // and dark white gray, odd ones get the right-hand pair.
            if ((i % 2) == 0)
            {
                item.image.setBackgroundColor(mContext.getResources().getColor(
                        R.color.app_home_color_panel_gray));
                item.name.setBackgroundColor(mContext.getResources().getColor(
                        R.color.app_home_color_dark_white_gray));
            }
            else
            {
                item.image.setBackgroundColor(mContext.getResources().getColor(
                        R.color.app_home_color_panel_right_gray));
                item.name.setBackgroundColor(mContext.getResources().getColor(
                        R.color.app_home_color_right_white_gray));
            }

            mMyArtistItems.add(item);
        }

        mMyArtistListContainer = (MaxLengthLinearLayout)parent
                .findViewById(R.id.home_myartist_list_container);
        applyMaxWidth(mMyArtistListContainer);

        mMyArtistMore = (TextView)parent.findViewById(R.id.home_myartist_list_more);
        // Hidden until showMyArtists counts at least 9 artists.
        mMyArtistMore.setVisibility(View.GONE);
        mMyArtistMore.setOnClickListener(this);
    }

    /**
     * Only changes tablet layouts. The cast of getActivity() means it must run while the fragment
     * is attached to a BaseActivity.
     */
    private void applyMaxWidth(MaxLengthLinearLayout layout)
    {
        BaseActivity baseActivity = (BaseActivity)getActivity();
        if (baseActivity.isTablet())
        {
            layout.setMaxWidth(mContext.getResources()
                    .getDimensionPixelSize(R.dimen.home_max_width));
        }
    }

    /**
     * Shows the normal spinner variant; -1 means no starting progress value.
     */
    private void showProgress()
    {
        setLoading(false, -1);
    }

    /**
     * Synchronized because loader callbacks and scan callbacks both call into it. firstLoad, not
     * isFirstProgress, chooses between the first-load variant with a progress bar and the normal
     * spinner.
     */
    private synchronized void setLoading(boolean isFirstProgress, int startProgress)
    {
        // When a first-load overlay is requested, the overlay is hidden first so the early return
        // below cannot keep an already visible normal spinner on screen.
        if (firstLoad)
        {
            mProgressView.setVisibility(View.GONE);
        }

        // An overlay that is already visible is left as it is, which makes repeated showProgress
        // calls do nothing.
        if (mProgressView.getVisibility() == View.VISIBLE)
        {
            return;
        }

        mProgressView.setVisibility(View.VISIBLE);

        if (firstLoad)
        {
            // firstLoad is used up here, so only one overlay per reloadMyArtists decision uses the
            // first-load variant.
            firstLoad = false;
            if (mFirstProgressView == null)
            {
                mFirstProgressView =
                        ((ViewStub)mProgressView.findViewById(R.id.home_progress_first_stub))
                                .inflate();
                mFirstProgressBar =
                        (ProgressBar)mFirstProgressView.findViewById(R.id.home_first_progress_bar);
            }

            mFirstProgressBar.setMax(100);
            // A negative start value, as showProgress passes, starts the bar at 0. The maximum is
            // 100, and onArtistFinish and hideProgress write into that range.
            if (0 <= startProgress)
            {
                mFirstProgressBar.setProgress(startProgress);
            }
            else
            {
                mFirstProgressBar.setProgress(0);
            }

            mFirstProgressView.setVisibility(View.VISIBLE);
            mProgressView.findViewById(R.id.home_progress_normal).setVisibility(View.GONE);

            // First Progressの間はinformationViewとArtistのリストを隠す
            if (mInformationView.getVisibility() == View.VISIBLE)
            {
                mInformationView.setVisibility(View.INVISIBLE);
            }

            mMyArtistList.setVisibility(View.GONE);
            // The resource must be an AnimationDrawable or the cast fails. setVisible is called
            // before start so the frames animate.
            final ImageView firstImg =
                    (ImageView)mScrollView.findViewById(R.id.home_first_image);
            if (firstImg != null)
            {
                firstImg.setImageResource(R.drawable.anim_loading_kuma);
                AnimationDrawable drawable = (AnimationDrawable)firstImg.getDrawable();
                firstImg.setVisibility(View.VISIBLE);
                drawable.setVisible(true, false);
                drawable.start();
            }
        }
        else
        {
            if (mFirstProgressView != null)
            {
                mFirstProgressView.setVisibility(View.GONE);
            }

            mProgressView.findViewById(R.id.home_progress_normal).setVisibility(View.VISIBLE);

            // First Progress以外でもinformationViewとArtistのリストを隠す
            if (mInformationView.getVisibility() == View.VISIBLE)
            {
                mInformationView.setVisibility(View.INVISIBLE);
            }

            mMyArtistList.setVisibility(View.GONE);
        }
    }

    /**
     * Only hides while attached, while no loader in this fragment is still running, and while the
     * overlay is not already GONE. The loader callbacks destroy their own loader first so they do
     * not count as running here.
     */
    private synchronized void hideProgress()
    {
        if (getActivity() != null && isAdded()
                && !getLoaderManager().hasRunningLoaders() && mProgressView.getVisibility() != View.GONE)
        {
            if (mFirstProgressBar != null)
            {
                // The bar is filled to 100 so it looks complete during the fade-out.
                mFirstProgressBar.setProgress(100);
            }

            Animation anim = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out);
            mProgressView.startAnimation(anim);
            mProgressView.setVisibility(View.GONE);

            // 隠されていたinformationViewを表示する
            if (mInformationView.getVisibility() == View.INVISIBLE)
            {
                mInformationView.setVisibility(View.VISIBLE);
            }

            mMyArtistList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False while unbound, so updateMember reloads whenever no scan is known to be running.
     */
    private boolean isScannerBusy()
    {
        return mScannerService != null && mScannerService.isScanning();
    }

    /**
     * Each case starts a screen and records a click event. For StoreActivity,
     * key_value_select_page 0 opens the store tab and 1 the ranking tab.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.home_navigation_player:
            {
                AnalyticsTracker.getInstance().trackEvent("active",
                        LibraryActivity.class.getSimpleName().toString(), "HomeFragment", 0);

                Intent intent = new Intent(mContext, LibraryActivity.class);
                intent.setAction("action_start_library_page");
                intent.putExtra("key_value_select_page", 0);
                startActivity(intent);

                AnalyticsTracker.getInstance().trackEvent("App_Home",
                        "item_click", "navigation_player", 0);
            }
                break;

            case R.id.home_navigation_store:
            {
                Intent intent = new Intent(mContext, StoreActivity.class);
                intent.putExtra("key_value_select_page", 0);
                startActivity(intent);

                AnalyticsTracker.getInstance().trackEvent("App_Home",
                        "item_click", "navigation_store", 0);
            }
                break;

            case R.id.home_navigation_download:
            {
                Intent intent = new Intent(mContext, MyPageActivity.class);
                intent.setAction("jp.alvono.android.store.MyPageActivity.START_PURCHASE_HISTORY");
                startActivity(intent);

                AnalyticsTracker.getInstance().trackEvent("App_Home",
                        "item_click", "navigation_download", 0);
            }
                break;

            case R.id.home_navigation_ranking:
            {
                Intent intent = new Intent(mContext, StoreActivity.class);
                intent.putExtra("key_value_select_page", 1);
                startActivity(intent);

                AnalyticsTracker.getInstance().trackEvent("App_Home",
                        "item_click", "navigation_ranking", 0);
            }
                break;

            case R.id.home_cma_information:
            {
                Intent intent = new Intent(mContext, MyPageActivity.class);
                intent.setAction("jp.alvono.android.store.MyPageActivity.START_MYPAGE_ALBUM");
                startActivity(intent);

                AnalyticsTracker.getInstance().trackEvent("App_Home",
                        "item_click", "home_topic_cma", 0);
            }
                break;

            case R.id.home_myartist_list_more:
            {
                AnalyticsTracker.getInstance().trackEvent("App_Home",
                        "item_click", "home_myartist_more", 0);

                Intent intent = new Intent(mContext, MyPageActivity.class);
                intent.setAction("jp.alvono.android.store.MyPageActivity.START_MYARTIST_LIST");
                startActivity(intent);
            }
                break;

            // This image exists only in the dummy-grid error layout that showDummyArtists adds, so
            // a logged-out or empty grid leads to the add-artist promotion.
            case R.id.home_error_img:
                showMyArtistPromotion(getResources().getString(
                        R.string.home_myartist_no_artist_add_title));
                AnalyticsTracker.getInstance().trackEvent("App_Home",
                        "item_click", "home_myartist_nodata", 0);
                break;

            default:
                break;
        }
    }

    /**
     * Finds the artist among the saved preferences by id. If none matches, currentArtist stays
     * null and is passed as it is.
     */
    private void showMyArtistInfo(final String artistId)
    {
        if (!dialogShowing)
        {
            // The flag is set before the dialog is shown, so a second tap does nothing until a
            // callback such as onCloseRequested clears it.
            dialogShowing = true;
            List<MediaParcelable> artistList = getSavedMyArtists();
            MediaParcelable currentArtist = null;
            for (MediaParcelable artist : artistList)
            {
                if (artist.getMyArtistId().equals(artistId))
                {
                    currentArtist = artist;
                    break;
                }
            }
            MyArtistInfoDialogFragment fragment = MyArtistInfoDialogFragment.newInstance(currentArtist);
            // The dialog reports back through the target fragment with request code 100 and
            // through the callback interface this class implements.
            fragment.setTargetFragment(this, 100);
            fragment.setCallback(this);
            showDialog(fragment);
        }
    }

    /**
     * Public and guarded by the same dialogShowing flag as showMyArtistInfo, so at most one of the
     * two dialogs is requested at a time.
     */
    public void showMyArtistPromotion(String title)
    {
        if (!dialogShowing)
        {
            dialogShowing = true;
            MyArtistPromotionDialogFragment fragment = MyArtistPromotionDialogFragment.newInstance(title);
            fragment.setTargetFragment(this, 100);
            fragment.setCallback(this);
            showDialog(fragment);
        }
    }

    @Override
    public void onDestroyView()
    {
        // The holders point at views that are now destroyed. Emptying the list lets the next
        // onCreateView rebuild them through bindMyArtistList.
        super.onDestroyView();

        if (mMyArtistItems != null)
        {
            mMyArtistItems.clear();
        }

        // A battery dialog that is still open is dismissed together with the view.
        PermissionController.dismissBatteryOptimizationDialog();
    }

    @Override
    public void updateMember(Member member, boolean memberChanged)
    {
        // During a scan the reload is skipped; onScanResult calls reloadMyArtists once the scan
        // reports.
        if (!isScannerBusy())
        {
            reloadMyArtists();
            refreshCmaInformation();
        }
    }

    /**
     * When logged out, the stored CMA data is deleted and the banner hidden. When logged in and
     * the stored time has passed the following 06:00, AlbumInfoLoader is started; otherwise the
     * banner is redrawn from preferences. A missing time reads as 0 and counts as expired.
     */
    private void refreshCmaInformation()
    {
        if (LoginHelper.isLoggedIn(mContext))
        {
            if (isExpiredAt6am(getCmaUpdateTime(mContext)))
            {
                // Posted so the LoaderManager is used on the main thread. isAdded is checked again
                // when the runnable runs, because the fragment may have detached since the post.
                mHandler.post(new Runnable(){

                    @Override
                    public void run()
                    {
                        if(isAdded()){
                            Loader<?> loader = getLoaderManager().getLoader(LOADER_ID_CMA_INFO);
                            // A load already in progress is left running instead of being
                            // restarted.
                            if (loader == null)
                            {
                                Bundle extras = new Bundle();
                                // Target and limit values passed through to AlbumInfoLoader, which
                                // decides what they mean.
                                extras.putInt("cma_target_id", 31);
                                extras.putInt("key_limit", 5);
                                getLoaderManager().restartLoader(LOADER_ID_CMA_INFO, extras,
                                        cmaLoaderCallbacks);
                            }
                        }
                    }
                });
            }
            else
            {
                mHandler.post(new Runnable(){

                    @Override
                    public void run()
                    {
                        updateCmaInformationView();
                    }
                });
            }
        }
        else
        {
            // Preferences are cleared at once; only the view change goes through the handler.
            clearCmaInformation(mContext);
            // UI更新はハンドラ経由で行う。
            mHandler.post(new Runnable()
            {

                @Override
                public void run()
                {
                    // CMA情報の領域を消す
                    if (mCmaInformationView != null)
                    {
                        mCmaInformationView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * 保存されているCMA情報を表示します。
     */
    private void updateCmaInformationView()
    {
        // Caps the rotation: however many names are stored, the banner cycles through at most the
        // first five.
        final int cmaNameLinesMax = 5; // 巡回表示するアーティスト名の最大数

        // The names are stored as one string joined with home_cma_information_separater.
        // String.split treats that separator as a regular expression.
        String artistNames = getCmaArtistNames(mContext);

        int cmaAlbumCount = getCmaAlbumCount(mContext);

        if (!TextUtils.isEmpty(artistNames))
        {
            String[] splitArtistNames =
                    artistNames.split(mContext.getString(R.string.home_cma_information_separater));
            // Stored index of the name to show this time; it defaults to 0.
            int cmaIndex = getCmaArtistNamesIndex(mContext);
            String cmaTitle = "";
            // Above 99 albums the over-limit title is used without the count, and the index is
            // clamped. Example: 120 albums, 3 names, index 4 gives min(4, 2) = 2, the third name.
            if (99 < cmaAlbumCount)
            {
                cmaTitle = mContext.getString(
                        R.string.home_cma_information_title_over_limit,
                        splitArtistNames[Math.min(cmaIndex, splitArtistNames.length - 1)]);
            } else if (cmaIndex >= splitArtistNames.length)
            {
                // タイトル表示
                cmaTitle = mContext.getString(
                        R.string.home_cma_information_title, cmaAlbumCount,
                        splitArtistNames[splitArtistNames.length - 1]);
            } else
            {
                // タイトル表示
                cmaTitle = mContext.getString(
                        R.string.home_cma_information_title, cmaAlbumCount,
                        splitArtistNames[cmaIndex]);
            }

            // 新着アルバムが1枚だった場合は、タイトル末尾の文言を削る。
            if (cmaAlbumCount == 1) {
                // For exactly one album, the formatted title is shortened by the length of
                // home_cma_informetion_title_end. This relies on the title ending with that text.
                String home_cma_informetion_title_end = mContext.getString(R.string.home_cma_informetion_title_end);
                cmaTitle = cmaTitle.substring(0, cmaTitle.length() - home_cma_informetion_title_end.length());
            }

            if (mCmaInformationTitle != null)
            {
                mCmaInformationTitle.setText(cmaTitle);
            }

            // リスト次表示へする。
            cmaIndex++;
            // The index wraps at the smaller of the name count and 5. With 3 names it goes 0, 1,
            // 2, 0; with 7 names it goes 0 to 4 and names 6 and 7 never show.
            if (cmaIndex >= (splitArtistNames.length < cmaNameLinesMax ? splitArtistNames.length
                    : cmaNameLinesMax))
            {

                cmaIndex = 0;
            }

            if (mCmaInformationView != null)
            {
                mCmaInformationView.setVisibility(View.VISIBLE);
            }

            // Saved so the next redraw shows the next name in the cycle.
            setCmaArtistNamesIndex(mContext, cmaIndex);

            // TextView fitted on line.
            fitTextOnLayout(mCmaInformationTitle);
        }
        else
        {
            // With no stored names, all CMA keys are removed. getCmaUpdateTime then returns 0, so
            // the next logged-in refresh starts the loader.
            clearCmaInformation(mContext);
            // CMA情報の領域を消す
            if (mCmaInformationView != null)
            {
                mCmaInformationView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Decides between a full MyArtistLoader refresh, a redraw of saved artists, a
     * HomeMyArtistListLoader run, or the logged-out dummy grid. Several reads below also clear
     * their flags, so the order of calls affects what later checks see.
     */
    private void reloadMyArtists()
    {
        if (LoginHelper.isLoggedIn(mContext))
        {
            // True when the news data has expired; together with the other checks it forces a full
            // refresh.
            boolean newsUpdated = NewsLoader.isExpired(NewsLoader.getUpdateTime(mContext));
            // Reads and clears the home-data flag, so a set flag forces only one refresh.
            boolean homeDataUpdated = consumeHomeDataUpdate();
            firstLoad = false;
            // A first-load overlay is used when the update status flag was set (and is now
            // cleared) or the list has not been refreshed today. It is worked out before
            // clearLastUpdateTime below, so clearing the time does not change it.
            firstLoad = consumeUpdateStatus() || isUpdateNeeded();
            // needsMyArtistRefill only runs, and only clears its flag, when the two checks before
            // it are false. Removing the last update time makes isUpdateNeeded return true just
            // below.
            if (newsUpdated || homeDataUpdated || needsMyArtistRefill())
            {
                clearLastUpdateTime();
            }

            // The refill flag is cleared before the full load, so the loader's result is not
            // followed by another refill pass.
            if (isUpdateNeeded())
            {
                clearMyArtistUpdateFlag();
                mHandler.post(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        // Skipped if a MyArtistLoader is already in flight. isAdded is checked
                        // again because the runnable runs later.
                        if (isAdded() && getLoaderManager().getLoader(LOADER_ID_MYARTIST) == null)
                        {
                            showProgress();
                            Bundle extras = new Bundle();
                            // Any flag value of 0 or above makes onCreateLoader build
                            // MyArtistLoader; the value itself goes to that loader in the bundle.
                            extras.putInt(EXTRA_TARGET_FLAG, 13);
                            getLoaderManager().restartLoader(LOADER_ID_MYARTIST, extras,
                                    myArtistLoaderCallbacks);
                        }
                    }
                });
            }
            else
            {
                mHandler.post(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        // A saved list is redrawn without a dialog refresh. With nothing saved,
                        // loadSavedMyArtists returns null and the list loader runs instead.
                        if (!isMyArtistRefillNeeded(mContext))
                        {
                            showProgress();
                            List<MediaParcelable> savedMyArtists = getSavedMyArtists();
                            if (savedMyArtists != null)
                            {
                                showMyArtists(savedMyArtists, false);
                            }
                            else
                            {
                                loadMyArtists();
                            }
                        }
                        else
                        {
                            // Reached when the refill flag was set after the check above and fewer
                            // than 8 artists are saved. On the second pass needsMyArtistRefill or
                            // the news checks remove the last update time, so that pass takes the
                            // loader branch.
                            reloadMyArtists();
                        }
                    }
                });
            }
        }
        else
        {
            // Logged out: the new-arrival card is hidden, the slots are disabled and filled with
            // dummy artists, and the overlay is released through the handler.
            newMyArtistView.setVisibility(View.GONE);
            clearMyArtistUpdateFlag();
            setMyArtistItemsEnabled(false);
            showDummyArtists();
            mHandler.post(new Runnable()
            {

                @Override
                public void run()
                {
                    hideProgress();
                }
            });
        }
    }

    /**
     * Starts HomeMyArtistListLoader unless it is already loading. Its callback saves the list and
     * redraws with reload set to true.
     */
    private void loadMyArtists()
    {
        if (isAdded())
        {
            Loader<?> loader = getLoaderManager().getLoader(LOADER_ID_MYARTIST_LIST_VIEW);

            if (loader == null)
            {
                showProgress();
                getLoaderManager().restartLoader(LOADER_ID_MYARTIST_LIST_VIEW, null,
                        myArtistListLoaderCallbacks);
            }
        }
    }
    
    /**
     * True when the timestamp falls on an earlier calendar day than today in the default time
     * zone. Earlier the same day gives false, any day of an earlier year gives true, and a future
     * time gives false.
     */
    private boolean isUpdatedBeforeToday(final long timeMilliseconds)
    {
        Calendar current = Calendar.getInstance();
        Calendar target = Calendar.getInstance();
        target.setTimeInMillis(timeMilliseconds);

        return target.get(Calendar.YEAR) < current.get(Calendar.YEAR)
                || (target.get(Calendar.YEAR) == current.get(Calendar.YEAR)
                && target.get(Calendar.DAY_OF_YEAR) < current.get(Calendar.DAY_OF_YEAR));
    }

    /**
     * Moves the timestamp to 06:00 of its own day and adds a day. Saved at 23:00, it expires at
     * 06:00 the next morning; saved at 05:00, it also lasts until 06:00 the next day, not that
     * same morning.
     */
    private boolean isExpiredAt6am(final long timeMilliseconds)
    {
        Calendar current = Calendar.getInstance();
        Calendar target = Calendar.getInstance();
        target.setTimeInMillis(timeMilliseconds);
        target.set(Calendar.HOUR_OF_DAY, 6); // 毎朝6時にリフレッシュ
        target.set(Calendar.MINUTE, 0);
        target.set(Calendar.SECOND, 0);
        target.set(Calendar.MILLISECOND, 0);
        target.add(Calendar.DATE, 1);
        return target.before(current) || target.equals(current);
    }

    /**
     * マイアーティストの一覧を表示します。
     *
     * @param artists 表示するアーティストのリスト
     * @param isReLoad {@code true}の場合はダイアログ表示中でも表示を更新し、各アイテムのイベントを送信します。
     */
    private void showMyArtists(List<MediaParcelable> artists, final boolean isReLoad)
    {
        int artistsSize;
        // A null or empty list shows the disabled dummy grid and hides the new-arrival card.
        if (artists != null && !artists.isEmpty())
        {
            // While a dialog is open, only a reload (isReLoad) redraws the grid; otherwise the
            // grid stays as it is, but the overlay is still released at the end. The first artist
            // feeds the new-arrival card.
            if (!dialogShowing || isReLoad)
            {
                // 新着情報の表示を設定する。
                loadNewArtistItem(artists.get(0));

                // 無効であれば有効に（ダミーのマイアーティストを表示するのに無効にされているため）
                setMyArtistItemsEnabled(true);

                // 今のviewを消す
                if (mMyArtistListContainer != null)
                {
                    // Removes the dummy or error layout that showDummyArtists or showMyArtistError
                    // put into this container.
                    mMyArtistListContainer.removeAllViews();
                }

                artistsSize = mMyArtistItems.size();
                int tvVisibility = View.GONE;

                // The count comes from MyArtistManager, not from the list passed in. With 12
                // artists the "more" link shows and with 8 it stays hidden. The count is kept as
                // the tag for updateMyArtistView.
                int totalArtistCount = new MyArtistManager(mContext).countMyArtists();
                if (9 <= totalArtistCount)
                {
                    tvVisibility = View.VISIBLE;
                }
                mMyArtistMore.setVisibility(tvVisibility);
                mMyArtistMore.setTag(totalArtistCount); // アーティスト数を入れておきます。

                // Walks all nine slots. Slots up to the list size show artists; the rest show the
                // add placeholder, with ar_add01 on odd slots and ar_add02 on even ones.
                for (int i = 0; i < artistsSize; i++)
                {
                    MyArtistItem item = mMyArtistItems.get(i);
                    if (i < artists.size())
                    {
                        MediaParcelable artist = artists.get(i);
                        // The artist id in the tag is what myArtistClickListener passes to
                        // showMyArtistInfo.
                        item.container.setTag(artist.getMyArtistId());
                        item.container.setOnClickListener(myArtistClickListener);
                        String imageUrl = artist.getImageUrl();
                        if (!TextUtils.isEmpty(imageUrl))
                        {
                            // Artists without an image URL get the noimage_ar placeholder
                            // directly; the others load through the shared loader, which uses the
                            // same placeholder.
                            getDefaultImageLoader().display(Uri.parse(imageUrl), item.image);
                        }
                        else
                        {
                            item.image.setImageResource(R.drawable.noimage_ar);
                        }
                        item.name.setText(artist.getArtistName());
                        // The NEW badge shows for any news type above 0, the same test that
                        // loadNewArtistItem uses.
                        item.newBadge.setVisibility((artist != null && artist.getNewsType() > 0) ? View.VISIBLE
                                : View.GONE);

                        // Only list-loader redraws record the per-slot events; redraws from saved
                        // preferences do not.
                        if (isReLoad)
                        {
                            AnalyticsTracker.getInstance().trackEvent("App_Home", "item_click",
                                    "home_myartist_item", 0);
                        }
                    }
                    else
                    {
                        // +マークのアイテムを表示する
                        item.image.setImageResource((i % 2 == 1) ? R.drawable.ar_add01 : R.drawable.ar_add02);
                        item.name.setText(null);
                        item.newBadge.setVisibility(View.GONE);

                        if (isReLoad)
                        {
                            AnalyticsTracker.getInstance().trackEvent("App_Home", "item_click",
                                    "home_myartist_add", 0);
                        }
                    }
                }
            }
        }
        else
        {
            // 空の場合はダミーのマイアーティストを表示する
            setMyArtistItemsEnabled(false);
            showDummyArtists();
            hideNewMyArtist();
        }

        // Runs on every path, including a redraw skipped because of dialogShowing. It hides the
        // overlay only when no loader is running.
        hideProgress();
    }

    private void loadNewArtistItem(@NonNull final MediaParcelable newArtist) {
        // News types 1, 2 and 3 query albums, songs or news for this artist on a new thread and
        // post the result to the card. A type of 0 or below hides the card at once. Types above 3
        // post nothing and leave the card as it is.
        final int newsType = newArtist.getNewsType();
        if (newsType > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Cursor cursor = null;
                    try {
                        if (newArtist == null) {
                            return;
                        }
                        String myArtistId;
                        switch (newsType) {
                            case 1:
                                myArtistId = newArtist.getMyArtistId();
                                cursor =
                                        NewsQuery.queryAlbumsWithArgs(
                                                mContext,
                                                new String[]{
                                                        "artist_id",
                                                        "album_id",
                                                        "album_artist",
                                                        "album_title_ja",
                                                        "album_photo"
                                                }, "artist_id= ?", new String[]{
                                                        String.valueOf(myArtistId)
                                                }, null);

                                // Only the first row is used, and only if its artist id matches
                                // the artist's my-artist id. A missing row or missing field posts
                                // nothing, so the card keeps what it showed before.
                                if (cursor != null && cursor.moveToFirst()) {
                                    String artistId = cursor.getString(cursor.getColumnIndex("artist_id"));
                                    if (TextUtils.equals(newArtist.getMyArtistId(), artistId)) {
                                        myArtistId = cursor.getString(cursor.getColumnIndex("artist_id"));
                                        final String albumId = cursor.getString(cursor.getColumnIndex("album_id"));
                                        final String albumArtist =
                                                cursor.getString(cursor.getColumnIndex("album_artist"));
                                        final String albumTitle =
                                                cursor.getString(cursor.getColumnIndex("album_title_ja"));
                                        final String albumPhoto =
                                                cursor.getString(cursor.getColumnIndex("album_photo"));

                                        if (!TextUtils.isEmpty(myArtistId)
                                                && !TextUtils.isEmpty(albumId)
                                                && !TextUtils.isEmpty(albumArtist)
                                                && !TextUtils.isEmpty(albumTitle)) {
                                            final AlbumItem albumItem = new AlbumItem();
                                            albumItem.artistId = myArtistId;
                                            albumItem.albumId = albumId;
                                            albumItem.artistName = albumArtist;
                                            albumItem.title = albumTitle;
                                            albumItem.photoUrl = albumPhoto;
                                            mHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The total is computed on the main thread when the
                                                    // runnable runs, not when the query runs.
                                                    int totalArtistCount = albumDao.getCachedCount() + artistDao.getCachedCount() + songDao.getCachedCount();
                                                    showNewAlbum(albumItem, totalArtistCount);
                                                }
                                            });
                                        }
                                    }
                                }
                                if (cursor != null) {
                                    cursor.close();
                                }
                                return;
                            case 2:
                                myArtistId = newArtist.getMyArtistId();
                                cursor =
                                        NewsQuery.queryMusicsWithArgs(mContext,
                                                new String[]{
                                                        "artist_id",
                                                        "music_id",
                                                        "artist",
                                                        "music_title_ja",
                                                        "music_photo"
                                                }, "artist_id= ?", new String[]{
                                                        String.valueOf(myArtistId)
                                                }, null);

                                if (cursor != null && cursor.moveToFirst()) {
                                    String artistId = cursor.getString(cursor.getColumnIndex("artist_id"));
                                    if (TextUtils.equals(newArtist.getMyArtistId(), artistId)) {
                                        myArtistId = cursor.getString(cursor.getColumnIndex("artist_id"));
                                        final String musicId = cursor.getString(cursor.getColumnIndex("music_id"));
                                        final String musicTitle =
                                                cursor.getString(cursor.getColumnIndex("music_title_ja"));
                                        final String musicArtist =
                                                cursor.getString(cursor.getColumnIndex("artist"));
                                        final String musicPhoto =
                                                cursor.getString(cursor.getColumnIndex("music_photo"));

                                        if (!TextUtils.isEmpty(myArtistId)
                                                && !TextUtils.isEmpty(musicId)
                                                && !TextUtils.isEmpty(musicTitle)
                                                && !TextUtils.isEmpty(musicArtist)) {
                                            final MusicItem musicItem = new MusicItem();
                                            musicItem.artistId = myArtistId;
                                            musicItem.musicId = musicId;
                                            musicItem.artistName = musicArtist;
                                            musicItem.title = musicTitle;
                                            musicItem.photoUrl = musicPhoto;
                                            mHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    int totalArtistCount = albumDao.getCachedCount() + artistDao.getCachedCount() + songDao.getCachedCount();
                                                    showNewSong(musicItem, totalArtistCount);
                                                }
                                            });
                                        }
                                    }
                                }
                                if (cursor != null) {
                                    cursor.close();
                                }
                                return;
                            case 3:
                                // Like the album and song cases, the news query filters by artist id.
                                cursor = NewsQuery.queryNewsWithArgs(mContext, new String[]{"artist_id", "news_id",
                                        "news_title", "artist_name", "news_description",
                                        "news_datetime", "news_photo"}, "artist_id= ?", new String[]{
                                        String.valueOf(newArtist.getMyArtistId())}, null);

                                // The news case differs from the other two: when no row exists,
                                // the card is hidden through the handler.
                                if (cursor != null && cursor.moveToFirst()) {
                                    final String artistId = cursor.getString(cursor.getColumnIndex("artist_id"));

                                    final String newsId = cursor.getString(cursor.getColumnIndex("news_id"));
                                    final String newsTitle = cursor.getString(cursor.getColumnIndex("news_title"));
                                    final String artistName = cursor.getString(cursor.getColumnIndex("artist_name"));
                                    final String description = cursor.getString(cursor.getColumnIndex("news_description"));
                                    final String photoUrl = cursor.getString(cursor.getColumnIndex("news_photo"));
                                    final String dateTime = cursor.getString(cursor.getColumnIndex("news_datetime"));
                                    // Only id, news id and title are required. Description, name,
                                    // photo and date may be empty, and showNewNews handles an
                                    // empty date by hiding the card.
                                    if (!TextUtils.isEmpty(artistId)
                                            && !TextUtils.isEmpty(newsId)
                                            && !TextUtils.isEmpty(newsTitle)) {
                                        final NewsItem newsItem = new NewsItem();
                                        newsItem.artistId = artistId;
                                        newsItem.newsId = newsId;
                                        newsItem.title = newsTitle;
                                        newsItem.description = description;
                                        newsItem.artistName = artistName;
                                        newsItem.photoUrl = photoUrl;
                                        newsItem.dateTime = dateTime;
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                int totalArtistCount = albumDao.getCachedCount() + artistDao.getCachedCount() + songDao.getCachedCount();
                                                showNewNews(newsItem, totalArtistCount);
                                            }
                                        });
                                    }
                                } else {
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideNewMyArtist();
                                        }
                                    });
                                }
                                if (cursor != null) {
                                    cursor.close();
                                }
                                return;
                            default:
                                return;
                        }
                    } finally {
                        // The finally block closes the cursor on every exit from run, including
                        // exceptions thrown during the query.
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }).start();
        } else {
            hideNewMyArtist();
        }

    }

    /**
     * Disabled slots ignore taps. The dummy and error grids disable them and showMyArtists turns
     * them back on.
     */
    public void setMyArtistItemsEnabled(boolean enabled)
    {
        for (MyArtistItem item : mMyArtistItems)
        {
            item.container.setEnabled(enabled);
        }
    }

    /**
     * ダミーのマイアーティストと追加用のボタンを表示します。
     */
    public void showDummyArtists()
    {
        // Shows dummy names and images in as many slots as the resource arrays have entries, and
        // add placeholders in the rest. When the fragment is detached, both arrays stay null and
        // every slot gets a placeholder.
        if (mMyArtistMore != null) {
            mMyArtistMore.setVisibility(View.GONE);
        }

        String[] names = null;
        TypedArray images = null;

        if (isAdded())
        {
            names = getResources().getStringArray(R.array.app_home_myartists_dummy);
            images = getResources().obtainTypedArray(R.array.app_home_myartists_dummy_image);
        }

        for (int i = 0; i < mMyArtistItems.size(); i++)
        {
            MyArtistItem item = mMyArtistItems.get(i);
            if (item == null)
            {
                continue;
            }

            // images and names are always loaded together, so a non-null images means names is set
            // too.
            if (images != null && i < names.length)
            {
                item.image.setImageDrawable(images.getDrawable(i));
                item.name.setText(names[i]);
            }
            else
            {
                item.image.setImageResource((i % 2 == 1) ? R.drawable.ar_add01 : R.drawable.ar_add02);
                item.name.setText(null);
            }
        }

        // The TypedArray is recycled only below API 21.
        if (Build.VERSION.SDK_INT < 21 && images != null)
        {
            images.recycle();
        }

        if (mMyArtistListContainer != null)
        {
            mMyArtistListContainer.removeAllViews();
            mMyArtistListContainer.setVisibility(View.VISIBLE);

            LayoutInflater inflater = LayoutInflater.from(mContext);
            ViewGroup.LayoutParams layoutParams = mMyArtistListContainer.getLayoutParams();
            // The overlay container takes the grid's current measured size, which is 0 by 0 if the
            // grid has not been laid out yet.
            layoutParams.width = mMyArtistList.getWidth();
            layoutParams.height = mMyArtistList.getHeight();
            mMyArtistListContainer.setLayoutParams(layoutParams);

            View errorView = inflater.inflate(R.layout.include_home_myartist_error,
                    mMyArtistListContainer, false);

            // In this variant the tappable image is shown and the message group is invisible, so a
            // tap goes to onClick and opens the add-artist promotion.
            errorView.findViewById(R.id.home_error_img).setVisibility(View.VISIBLE);
            errorView.findViewById(R.id.home_error_img).setOnClickListener(this);
            errorView.findViewById(R.id.home_error_msg_group).setVisibility(View.INVISIBLE);

            mMyArtistListContainer.addView(errorView);
        }
    }

    /**
     * Same dummy grid as showDummyArtists, but with the message group visible and the image
     * hidden. Getting resources requires the fragment to be attached.
     */
    private void showMyArtistError(ResultCode resultCode, MyArtistLoader loader)
    {
        if (mMyArtistMore != null) {
            mMyArtistMore.setVisibility(View.GONE);
        }

        setMyArtistItemsEnabled(false);

        String[] names = getResources().getStringArray(R.array.app_home_myartists_dummy);
        TypedArray images = getResources().obtainTypedArray(R.array.app_home_myartists_dummy_image);

        for (int i = 0; i < mMyArtistItems.size(); i++)
        {
            MyArtistItem item = mMyArtistItems.get(i);
            if (i < names.length)
            {
                item.image.setImageDrawable(images.getDrawable(i));
                item.name.setText(names[i]);
            }
            else
            {
                item.image.setImageResource((i % 2 == 1) ? R.drawable.ar_add01 : R.drawable.ar_add02);
                item.name.setText(null);
            }
        }

        images.recycle();

        if (mMyArtistListContainer != null)
        {
            mMyArtistListContainer.removeAllViews();
            mMyArtistListContainer.setVisibility(View.VISIBLE);

            LayoutInflater inflater = LayoutInflater.from(mContext);
            View errorView = inflater.inflate(R.layout.include_home_myartist_error,
                    mMyArtistListContainer, false);

            errorView.findViewById(R.id.home_error_img).setVisibility(View.GONE);
            errorView.findViewById(R.id.home_error_msg_group).setVisibility(View.VISIBLE);

            TextView textView = (TextView)errorView.findViewById(R.id.home_error_message);
            // Timeouts, offline and exception results show the offline message. Any other result
            // shows the server's code and message when the loader has a failure response, and the
            // offline message when it does not.
            if (resultCode == ResultCode.ERROR_CONNECTION_TIMEOUT
                    || resultCode == ResultCode.ERROR_SOCKET_TIMEOUT
                    || resultCode == ResultCode.ERROR_OFFLINE
                    || resultCode == ResultCode.ERROR_EXCEPTION)
            {
                textView.setText(R.string.home_myartist_server_error_offline);
            }
            else
            {
                FailureResponse error = loader.getFailureResponse();

                if (error != null)
                {
                    String error2 =
                            getString(R.string.home_myartist_server_error_server, error.getCode(), error.getMessage());
                    textView.setText(error2);
                }
                else
                {
                    textView.setText(R.string.home_myartist_server_error_offline);
                }
            }

            mMyArtistListContainer.addView(errorView);
        }

        // Releases the overlay once no other loader is still running.
        hideProgress();
    }

    /**
     * Decodes noimage_ar once and reuses that loader for artist images and album thumbnails.
     */
    private synchronized Thumbnail getDefaultImageLoader()
    {
        if (mImageLoader == null)
        {
            Resources resources = mContext.getResources();
            Bitmap defaultImage = BitmapFactory.decodeResource(resources, R.drawable.noimage_ar);
            mImageLoader = new Thumbnail(defaultImage);
        }

        return mImageLoader;
    }

    /**
     * Types 2 and 3, music and news, share mMusicImageLoader with the noimage_music_l placeholder.
     * Type 1 and any other value use the default loader.
     */
    private synchronized Thumbnail getImageLoader(int type)
    {
        int defaultImageResId = R.drawable.noimage_ar;
        switch (type) {
            case 1: // album
                defaultImageResId = R.drawable.noimage_ar;
                break;
            case 2: // music
                defaultImageResId = R.drawable.noimage_music_l;
                break;
            case 3: // news
                defaultImageResId = R.drawable.noimage_music_l;
                break;
            default:
                defaultImageResId = R.drawable.noimage_ar;
                break;
        }
        if (defaultImageResId == R.drawable.noimage_ar)
        {
            return getDefaultImageLoader();
        }
        if (mMusicImageLoader == null)
        {
            Resources resources = mContext.getResources();
            Bitmap defaultImage = BitmapFactory.decodeResource(resources, defaultImageResId);
            mMusicImageLoader = new Thumbnail(defaultImage);
        }

        return mMusicImageLoader;
    }

    /**
     * Clears every slot key, then writes the count and one query-style entry per artist, such as
     * artist_id=...&artist_name=...&artist_image=...&artist_profile=...&artist_news=2. The list
     * must not be longer than HomeMyArtistKeys.HOME_MYARTIST_KEYS, because index i picks the key.
     */
    private void saveMyArtists(List<MediaParcelable> list)
    {
        clearMyArtistPrefs();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        SharedPreferences.Editor editor = preferences.edit();
        if (list == null || list.isEmpty())
        {
            // An empty or null list stores count 0, so loadSavedMyArtists returns null and the
            // grid falls back to dummies.
            editor.putInt("key_home_myartist_list_count", 0)
                    .commit();
            return;
        }
        int size = list.size();
        editor.putInt("key_home_myartist_list_count", size);

        for (int i = 0; i < size; i++)
        {
            StringBuilder sb = new StringBuilder();
            MediaParcelable parcelable = list.get(i);

            // Uri.encode escapes '&' and '=' inside values so the entry can be split again; a
            // space becomes %20. A null field is written as an empty value.
            sb.append("artist_id").append('=').append(parcelable.getMyArtistId() != null ? Uri.encode(parcelable.getMyArtistId()) : "").append('&');
            sb.append("artist_name").append('=').append(parcelable.getArtistName() != null ? Uri.encode(parcelable.getArtistName()) : "").append('&');
            sb.append("artist_image").append('=').append(parcelable.getImageUrl() != null ? Uri.encode(parcelable.getImageUrl()) : "").append('&');
            sb.append("artist_profile").append('=').append(parcelable.getProfile() != null ? Uri.encode(parcelable.getProfile()) : "").append('&');

            sb.append("artist_news").append('=').append(Uri.encode(String.valueOf(
                    parcelable.getNewsType())));

            editor.putString(HomeMyArtistKeys.HOME_MYARTIST_KEYS[i], sb.toString());
        }

        editor.commit();
    }

    /**
     * Appends one entry under key index count and raises the count by one. No duplicate check
     * happens here; loadSavedMyArtists drops equal entries when it reads them.
     */
    public void addMyArtist(MediaParcelable parcelable)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Slot index comes from the saved count, so with 3 saved the new artist goes into
        // HOME_MYARTIST_KEYS[3] and the count becomes 4.
        int count = preferences.getInt("key_home_myartist_list_count", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("key_home_myartist_list_count", count + 1);

        StringBuilder sb = new StringBuilder();
        sb.append("artist_id").append('=').append(parcelable.getMyArtistId() != null ? Uri.encode(parcelable.getMyArtistId()) : "").append('&');
        sb.append("artist_name").append('=').append(parcelable.getArtistName() != null ? Uri.encode(parcelable.getArtistName()) : "").append('&');
        sb.append("artist_image").append('=').append(parcelable.getImageUrl() != null ? Uri.encode(parcelable.getImageUrl()) : "").append('&');
        sb.append("artist_profile").append('=').append(parcelable.getProfile() != null ? Uri.encode(parcelable.getProfile()) : "").append('&');
        sb.append("artist_news").append('=').append(Uri.encode(String.valueOf(
                parcelable.getNewsType())));

        editor.putString(HomeMyArtistKeys.HOME_MYARTIST_KEYS[count], sb.toString());
        editor.commit();
    }

    /**
     * Leaves the count key alone; saveMyArtists writes a new count right after calling this.
     */
    private void clearMyArtistPrefs()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        SharedPreferences.Editor editor = preferences.edit();
        for (String key : HomeMyArtistKeys.HOME_MYARTIST_KEYS)
        {
            editor.remove(key);
        }
        editor.commit();
    }

    /**
     * Static version for other classes. It also sets the count to 0, so loadSavedMyArtists returns
     * null afterwards.
     */
    public static void clearMyArtists(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = preferences.edit();
        for (String key : HomeMyArtistKeys.HOME_MYARTIST_KEYS)
        {
            editor.remove(key);
        }
        editor.putInt("key_home_myartist_list_count", 0);
        editor.commit();
    }

    /**
     * Reads and clears the refill flag. It returns true only if the flag was set and fewer than 9
     * artists are saved: with 5 saved it returns true, with 9 it returns false, and the flag is
     * cleared either way.
     */
    private boolean needsMyArtistRefill()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        boolean needUpdate = preferences.getBoolean("key_home_myartist_list_update_flag", false);

        if (needUpdate)
        {

            preferences.edit().putBoolean("key_home_myartist_list_update_flag", false)
                    .commit();
            return preferences.getInt("key_home_myartist_list_count", 0) < 9;
        }

        return false;
    }

    /**
     * Static check that does not clear the flag, with a threshold of 8: with 8 saved this returns
     * false while needsMyArtistRefill would return true.
     */
    public static boolean isMyArtistRefillNeeded(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getBoolean("key_home_myartist_list_update_flag", false)
                && preferences.getInt("key_home_myartist_list_count", 0) < 8;
    }

    /**
     * Clears the refill flag without looking at the count; used before a full reload and when
     * logged out.
     */
    public void clearMyArtistUpdateFlag()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("key_home_myartist_list_update_flag", false);
        editor.commit();
    }

    /**
     * Reads and clears the flag that setUpdateStatus sets, so each setUpdateStatus makes one
     * reload use the first-load overlay.
     */
    private boolean consumeUpdateStatus()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        boolean ret = preferences.getBoolean(
                "key_update_home_my_artist_status", false);

        if (ret)
        {
            preferences.edit()
                    .putBoolean("key_update_home_my_artist_status", false)
                    .commit();
        }

        return ret;
    }

    public static void setUpdateStatus(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("key_update_home_my_artist_status", true);
        editor.commit();
    }

    /**
     * Reads and clears the home-data flag, so a set flag forces only one full refresh.
     */
    public boolean consumeHomeDataUpdate()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        boolean ret = preferences.getBoolean("key_home_update_data", false);

        if (ret)
        {
            preferences.edit().putBoolean("key_home_update_data", false)
                    .commit();
        }

        return ret;
    }


    /**
     * Arms the battery-optimization check in onStart.
     */
    public void setShouldCheckAlarm(boolean value)
    {
        shouldCheckAlarm = value;
    }

    public boolean shouldCheckAlarm()
    {
        return shouldCheckAlarm;
    }

    /**
     * Returns null, not an empty list, when the count is 0. Entries missing under their key are
     * skipped, so the result can be shorter than the count.
     */
    private List<MediaParcelable> loadSavedMyArtists()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        int count = preferences.getInt("key_home_myartist_list_count", 0);
        if (count == 0)
        {
            return null;
        }

        artistIds = new ArrayList<String>();
        ArrayList<MediaParcelable> list = new ArrayList<MediaParcelable>();
        for (int i = 0; i < count; i++)
        {
            MediaParcelable parcelable = new MediaParcelable();
            String item = preferences.getString(HomeMyArtistKeys.HOME_MYARTIST_KEYS[i], null);
            if (item != null) {
                String[] pairs = item.split("&");
                for (String pair : pairs) {
                    // Only keys with a value are applied. An entry such as artist_image= splits to
                    // one element and leaves that field unset; unknown keys are ignored.
                    String[] values = pair.split("=");
                    if (values[0].equals("artist_id") && values.length > 1) {
                        parcelable.setMyArtistId(Uri.decode(values[1]));
                    } else if (values[0].equals("artist_name")
                            && values.length > 1) {
                        parcelable.setArtistName(Uri.decode(values[1]));
                    } else if (values[0].equals("artist_image")
                            && values.length > 1) {
                        parcelable.setImageUrl(Uri.decode(values[1]));
                    } else if (values[0].equals("artist_profile")
                            && values.length > 1) {
                        parcelable.setProfile(Uri.decode(values[1]));
                    } else if (values[0].equals("artist_news")
                            && values.length > 1) {
                        // A non-numeric news value throws NumberFormatException out of this
                        // method.
                        parcelable.setNewsType(Integer.parseInt(Uri.decode(values[1])));
                    }
                }

                // Duplicates are dropped using MediaParcelable.equals, and only kept entries add
                // their id to artistIds.
                if (!list.contains(parcelable))
                {
                    artistIds.add(parcelable.getMyArtistId());
                    list.add(parcelable);
                }
            }
        }

        return list;
    }

    /**
     * Parses preferences again on each call; callers such as the click listener and getArtistName
     * see the latest saved state.
     */
    private List<MediaParcelable> getSavedMyArtists()
    {
        return loadSavedMyArtists();
    }

    /**
     * Timestamp of the last successful MyArtistLoader run, checked by isUpdateNeeded.
     */
    private void saveLastUpdateTime()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("key_home_myartist_list_last_update_time", System.currentTimeMillis())
                .commit();
    }

    /**
     * Removing the timestamp makes isUpdateNeeded return true on the next check.
     */
    private void clearLastUpdateTime()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("key_home_myartist_list_last_update_time").commit();
    }

    /**
     * A missing time, read as 0, always counts as needing an update. Otherwise an update is needed
     * only when the last one was on an earlier calendar day.
     */
    private boolean isUpdateNeeded()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        long lastUpdateTime = preferences.getLong("key_home_myartist_list_last_update_time", 0);
        if (lastUpdateTime == 0)
        {
            return true;
        }

        return isUpdatedBeforeToday(lastUpdateTime);
    }

    /**
     * Clears the dialog guard and always returns false.
     */
    public boolean clearDialogShowing()
    {
        dialogShowing = false;
        return false;
    }

    /**
     * Read in onActivityCreated to decide whether to show the overlay before the scanner connects.
     */
    public static boolean isFirstScanFinished(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "key_home_first_scan_finished", false);
    }

    public static void setFirstScanFinished(Context context, boolean finished)
    {
        // Writes the flag that isFirstScanFinished reads.
        PreferenceManager
                .getDefaultSharedPreferences(context).edit()
                .putBoolean("key_home_first_scan_finished", finished).commit();
    }

    private long getCmaUpdateTime(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when never saved or after clearCmaInformation, and isExpiredAt6am then treats
        // the data as expired.
        return preferences.getLong("key_home_cma_update_time_album_artist", 0);
    }

    private int getCmaAlbumCount(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getInt("key_home_cma_album_count", 0);
    }

    /**
     * 保存されているCMAのアーティスト名を返します。
     * 
     * @param context コンテキストを渡して下さい。
     * @return 区切り文字で連結したアーティスト名。{@code null}である可能性があります。
     */
    public static String getCmaArtistNames(Context context)
    {
        // Written by saveCmaInformation and removed by clearCmaInformation.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("key_home_cma_albumartist_names", null);
    }

    /**
     * 保存されているCMAの画像リンクを返します。
     *
     * @param context コンテキストを渡してください。
     * @return 画像リンク。{@code null}である可能性があります。
     */
    public static String getCmaPhotoLink(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Written by saveCmaInformation; not removed by clearCmaInformation.
        return preferences.getString("key_home_cma_photo_link", null);
    }

    /**
     * 次に表示するアーティスト名のインデックスを保存します。
     */
    public static void setCmaArtistNamesIndex(Context context, int nextIndex)
    {

        // Stores the wrapped index that updateCmaInformationView computes, so the banner moves on
        // by one name per redraw.
        final SharedPreferences sharedData =
                PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedData.edit();

        editor.putInt("key_home_cma_albumartist_names_index", nextIndex);

        editor.commit();
    }

    /**
     * 画像リンクのインデックスを保存します。
     */
    public static void setCmaPhotoLinkIndex(Context context, int nextIndex)
    {
        final SharedPreferences sharedData =
                PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedData.edit();

        // Stores the photo link index under its own key.
        editor.putInt("key_home_cma_album_photo_link_index", nextIndex);
        editor.commit();
    }

    /**
     * 次に表示するアーティスト名のインデックスを返します。
     */
    private int getCmaArtistNamesIndex(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to 0, so after clearCmaInformation the rotation starts again from the first
        // name.
        return preferences.getInt("key_home_cma_albumartist_names_index", 0);
    }

    /**
     * CMA情報を保存します。
     */
    public static void saveCmaInformation(Context context, String artistNames, int albumCount,
            String photoLink)
    {
        // The names must be joined with home_cma_information_separater for
        // updateCmaInformationView to split them. The current time is stored as the update time,
        // so the data counts as fresh until 06:00 the next day. The rotation index is left as it
        // is.
        final SharedPreferences sharedData =
                PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedData.edit();

        editor.putString("key_home_cma_albumartist_names",
                artistNames);
        editor.putString("key_home_cma_photo_link", photoLink);
        editor.putInt("key_home_cma_album_count", albumCount);
        editor.putLong("key_home_cma_update_time_album_artist",
                Calendar.getInstance().getTimeInMillis());
        editor.commit();
    }

    public static void clearCmaInformation(Context context)
    {
        final SharedPreferences sharedData = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedData.edit();
        // Removes names, index, count and update time, so the next logged-in refresh starts the
        // CMA loader again.
        editor.remove("key_home_cma_albumartist_names_index");
        editor.remove("key_home_cma_albumartist_names");
        editor.remove("key_home_cma_album_count");
        editor.remove("key_home_cma_update_time_album_artist");

        editor.commit();
    }

    /**
     * Runs after an artist dialog closes. It shows dummies if nothing is saved, otherwise restores
     * the "more" link from the stored count and turns the slots back on, and then clears the
     * dialog guard.
     */
    private void updateMyArtistView()
    {
        if (getSavedMyArtists() == null)
        {
            showDummyArtists();
        }
        else
        {
            // The tag holds the total that showMyArtists stored; it is null if the grid was never
            // filled.
            Integer totalArtistCount = (Integer)mMyArtistMore.getTag();
            if (totalArtistCount != null && 9 <= totalArtistCount.intValue())
            {
                mMyArtistMore.setVisibility(View.VISIBLE);
            }
            else
            {
                mMyArtistMore.setVisibility(View.GONE);
            }
            setMyArtistItemsEnabled(true);
        }
        dialogShowing = false;
    }

    /**
     * Callbacks for the full MyArtistLoader refresh. On success the last update time is saved and
     * the list loader follows; on failure saved artists are shown if there are any, otherwise an
     * error grid.
     */
    private LoaderManager.LoaderCallbacks<Pair<ResultCode, List<MediaParcelable>>> myArtistLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<Pair<ResultCode, List<MediaParcelable>>>()
            {

                @Override
                public void onLoaderReset(Loader<Pair<ResultCode, List<MediaParcelable>>> loader)
                {
                }

                @Override
                public void onLoadFinished(Loader<Pair<ResultCode, List<MediaParcelable>>> loader,
                        Pair<ResultCode, List<MediaParcelable>> result)
                {
                    // The loader is destroyed first, so hideProgress's running-loader check does
                    // not count it.
                    getLoaderManager().destroyLoader(loader.getId());

                    ResultCode resultCode = result.first;
                    // A result from a loader that is not a MyArtistLoader is handled like success.
                    if (resultCode == ResultCode.SUCCESS
                            || (!(loader instanceof MyArtistLoader)))
                    {
                        saveLastUpdateTime();
                        loadMyArtists();
                    }
                    else
                    {
                        List<MediaParcelable> savedMyArtists = getSavedMyArtists();
                        if (savedMyArtists == null || savedMyArtists.size() == 0)
                        {
                            // The cast holds because this branch is only reached when the loader
                            // is a MyArtistLoader.
                            showMyArtistError(resultCode, (MyArtistLoader)loader);
                        }
                        else
                        {
                            showMyArtists(savedMyArtists, false);
                        }
                    }
                }

                @Override
                public Loader<Pair<ResultCode, List<MediaParcelable>>> onCreateLoader(int id, Bundle args)
                {
                    // Returns null for any other id or a missing target flag.
                    Loader<Pair<ResultCode, List<MediaParcelable>>> ret = null;
                    int target = -1;
                    if (id == LOADER_ID_MYARTIST)
                    {
                        target = args.getInt(EXTRA_TARGET_FLAG, -1);
                        if (target > -1)
                        {
                            ret = new MyArtistLoader(getActivity(), args);
                        }
                    }

                    return ret;
                }
            };

    /**
     * Callbacks for HomeMyArtistListLoader. Its list is saved to preferences first, then drawn
     * through the handler with reload set, which also redraws while a dialog is open and records
     * slot events.
     */
    private LoaderManager.LoaderCallbacks<List<MediaParcelable>> myArtistListLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<List<MediaParcelable>>()
            {
                @Override
                public void onLoadFinished(Loader<List<MediaParcelable>> loader,
                        final List<MediaParcelable> list)
                {
                    handleLoadFinished(loader, list);
                }

                public void handleLoadFinished(Loader<List<MediaParcelable>> loader,
                        final List<MediaParcelable> list)
                {
                    // Destroyed before the redraw so hideProgress can see that no loader is
                    // running.
                    getLoaderManager().destroyLoader(loader.getId());

                    if (loader instanceof HomeMyArtistListLoader)
                    {
                        saveMyArtists(list);
                        mHandler.post(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                showMyArtists(list, true);
                            }
                        });
                    }
                }

                @Override
                public void onLoaderReset(Loader<List<MediaParcelable>> loader)
                {
                }

                @Override
                public Loader<List<MediaParcelable>> onCreateLoader(int id, Bundle args)
                {
                    Loader<List<MediaParcelable>> ret = null;
                    switch (id)
                    {
                        case LOADER_ID_MYARTIST_LIST_VIEW:
                            ret = new HomeMyArtistListLoader(mContext, args);
                            break;
                    }

                    return ret;
                }
            };

    /**
     * Callbacks for AlbumInfoLoader. The result object is not read; the banner is redrawn from the
     * stored CMA preferences and the overlay is released.
     */
    private LoaderManager.LoaderCallbacks<ApiResult> cmaLoaderCallbacks = new LoaderManager.LoaderCallbacks<ApiResult>()
    {
        @Override
        public void onLoadFinished(Loader<ApiResult> loader, ApiResult result)
        {
            handleLoadFinished(loader, result);
        }

        public void handleLoadFinished(Loader<ApiResult> loader, ApiResult result)
        {
            // Destroyed first so hideProgress's running-loader check no longer counts this loader.
            getLoaderManager().destroyLoader(loader.getId());
            mHandler.post(new Runnable(){

                @Override
                public void run()
                {
                    updateCmaInformationView();
                    hideProgress();
                }
            });
        }

        @Override
        public void onLoaderReset(Loader<ApiResult> loader)
        {
        }

        @Override
        public Loader<ApiResult> onCreateLoader(int id, Bundle args)
        {
            AlbumInfoLoader ret = null;
            switch (id)
            {
                case LOADER_ID_CMA_INFO:
                    ret = new AlbumInfoLoader(mContext, args);
                    break;
            }
            return ret;
        }
    };

    /**
     * Connection for MediaScannerManagerService. It keeps the service reference, registers the
     * scan listener and triggers the first reloads.
     */
    private ServiceConnection mScannerConnection = new ServiceConnection()
    {

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Reacts only to this service's component name.
            if (name.getClassName().equals(MediaScannerManagerService.class.getName()))
            {
                mScannerService = null;
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            if (name.getClassName().equals(MediaScannerManagerService.class.getName()))
            {
                mScannerService = ((MediaScannerManagerService.LocalBinder)service).getService();
                mScannerService.addListener(mScanListener);
            }

            // Reloads happen only once the service reference exists, which makes the first home
            // refresh depend on a successful bind.
            if (mScannerService != null)
            {
                reloadMyArtists();
                refreshCmaInformation();
            }
        }
    };

    /**
     * Scan callbacks: onScanResult reloads the my-artist grid and onArtistFinish moves the
     * first-load progress bar; the other events are ignored.
     */
    private MediaScannerManagerService.ScanCallback mScanListener =
            new MediaScannerManagerService.ScanCallback()
            {

                @Override
                public void onScanStart()
                {
                    mHandler.post(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                        }
                    });
                }

                @Override
                public void onProgressUpdate(int fileNum, int scanNum)
                {
                    // do nothing
                }

                @Override
                public void onScanFinish(int removeFiles)
                {
                    // do nothing
                }

                @Override
                public void onArtistScanStart()
                {
                    // do nothing
                }

                @Override
                public void onScanResult(boolean isEmpty)
                {
                    // A finished scan result starts a full reloadMyArtists, which makes the same
                    // refresh decisions as on connect.
                    reloadMyArtists();
                }

                @Override
                public void onArtistProgress(int currentFiles, int scannedFiles)
                {
                    // do nothing
                }

                @Override
                public void onArtistFinish(int currentProgress, int total)
                {
                    // The bar only exists after the first-load overlay has been inflated. Its
                    // maximum is 100, so currentProgress is on a 0 to 100 scale.
                    if (mFirstProgressBar != null)
                    {
                        mFirstProgressBar.setProgress(currentProgress);
                    }
                }
            };

    /**
     * Finds the tapped slot's index from its view id. The slot right after the last saved artist
     * is the add slot. Example: with 3 saved, slots 0 to 2 open artist info and slots 3 to 8 are
     * clamped to 3 and open the add promotion. With nothing saved, every slot opens the promotion.
     */
    private OnClickListener myArtistClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // タップされたアイテムの位置を探す
            int artistId = -1;
            // The tag is the artist id set by showMyArtists; placeholder slots may keep an older
            // tag or none.
            String myArtistId = (String)v.getTag();
            for (int i = 0; i < myArtistItemIds.length; i++)
            {

                if (v.getId() == myArtistItemIds[i])
                {
                    artistId = i;
                    break;
                }
            }

            if (artistId != -1)
            {
                // One more than the saved count, counting the add slot. With 9 saved this is 10,
                // so no slot is ever treated as the add slot.
                int currentArtistCount  = 1;
                List<MediaParcelable> artistList = getSavedMyArtists();
                if (artistList != null && artistList.size() > 0)
                {
                    currentArtistCount = artistList.size() + 1;
                }

                // Indices past the add slot are clamped onto it, so every empty placeholder opens
                // the promotion.
                if (artistId >= currentArtistCount && currentArtistCount > 0)
                {
                    artistId = currentArtistCount -1;
                }

                if (artistId >= 0 && artistId < currentArtistCount)
                {
                    // Turns the count into the add slot's index so it can be compared with the
                    // tapped index.
                    currentArtistCount--; // 配列番号に直す

                    if (artistId == currentArtistCount) // 最後の空のマイアーティストをタッチ
                    {
                        showMyArtistPromotion(getResources().getString(
                                R.string.home_myartist_add_title));
                    }
                    else
                    {
                        showMyArtistInfo(myArtistId);
                        AnalyticsTracker.getInstance().trackEvent("App_Home", "item_click", "home_myartist_card", 0);
                    }
                }
            }
        }
    };

    @Override
    public void onCloseRequested()
    {
        // Dialog close: restores the grid's enabled state and clears the dialog guard.
        updateMyArtistView();
    }

    @Override
    public void onCandidatesChanged()
    {
        // NOP
    }

    @Override
    public void onArtistAdded(String id, String name, boolean imported)
    {
        // Appends the new artist to the saved list only while fewer than 8 are saved, for example
        // as the 8th when 7 are saved, and then reloads either way.
        if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("key_home_myartist_list_count", 0) < 8) {
            MediaParcelable artist = new MyArtistManager(getActivity()).getArtistById(id);
            if (artist != null && !TextUtils.isEmpty(artist.getMyArtistId())) {
                addMyArtist(artist);
            }
        }
        reloadMyArtists();
    }

    /**
     * Holds one slot's views: the clickable container, the image, the name and the NEW badge.
     */
    private static class MyArtistItem
    {
        public RelativeLayout container;
        public ImageView image;
        public TextView name;
        public ImageView newBadge;
    }

    public interface HomeActionListener
    {
        void onReload();

        void onItemSelected(String name, String query);

        void onArtistsLoaded();
    }

    /**
     * Hides the card when there is no item or the fragment is detached. Otherwise it shows the
     * album thumbnail, falling back to noimg_artist, with the artist name taken from the item or
     * from the saved list.
     */
    private void showNewAlbum(@Nullable final AlbumItem albumItem, int totalArtistCount)
    {
        if (albumItem == null || !isAdded())
        {
            newMyArtistView.setVisibility(View.GONE);
            return;
        }

        newMyArtistView.setVisibility(View.VISIBLE);

        String imageUrl = "";
        if (!TextUtils.isEmpty(albumItem.photoUrl))
        {
            imageUrl = albumItem.photoUrl;
        }

        newMyArtistIcon.setImageResource(R.drawable.icon_release_myar);
        if (!TextUtils.isEmpty(imageUrl))
        {
            getImageLoader(1).display(Uri.parse(imageUrl), newMyArtistThumbnail);
        } else
        {
            newMyArtistThumbnail.setImageResource(R.drawable.noimg_artist);
        }
        newMyArtistDescriptionRow1.setText(
                getString(R.string.home_new_my_artist_decription_album_row_1));
        String artistName = "";
        // An empty name in the news row is looked up among the saved artists by id, giving an
        // empty string when not found.
        if (TextUtils.isEmpty(albumItem.artistName)) {
            artistName = getArtistName(albumItem.artistId);
        }
        else {
            artistName = albumItem.artistName;
        }
        newMyArtistDescriptionRow2.setText(artistName);
        newMyArtistTotalButton.setText(getString(R.string.home_new_my_artist_total_msg, totalArtistCount));

        // Opens the album through StoreTrackArtistActivity on page 2; the total button opens the
        // my-artist list screen.
        newMyArtistView.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                if (getActivity() != null)
                {
                    Intent intent = new Intent(getActivity(), StoreTrackArtistActivity.class);
                    intent.putExtra("key_value_album_id", albumItem.albumId);
                    intent.putExtra("key_value_select_page", 2);
                    getActivity().startActivity(intent);
                    AnalyticsTracker.getInstance().trackEvent("App_Home", "item_click", "home_myartist_new_album", 0);
                }
            }
        });

        newMyArtistTotalButton.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(mContext, MyPageActivity.class);
                intent.setAction("jp.alvono.android.store.MyPageActivity.START_MYARTIST_LIST");
                if(intent != null && getActivity() != null){
                    startActivity(intent);
                    trackNewListClick();
                }
            }
        });
    }

    /**
     * Same card layout as showNewAlbum, filled with the song's data; a tap opens the song by music
     * id.
     */
    private void showNewSong(@Nullable final MusicItem musicItem, int totalArtistCount)
    {
        if (musicItem == null || !isAdded())
        {
            newMyArtistView.setVisibility(View.GONE);
            return;
        }

        newMyArtistView.setVisibility(View.VISIBLE);

        String imageUrl = "";
        if (!TextUtils.isEmpty(musicItem.photoUrl))
        {
            imageUrl = musicItem.photoUrl;
        }

        newMyArtistIcon.setImageResource(R.drawable.icon_release_myar);
        if (!TextUtils.isEmpty(imageUrl))
        {
            getImageLoader(2).display(Uri.parse(imageUrl), newMyArtistThumbnail);
        } else
        {
            newMyArtistThumbnail.setImageResource(R.drawable.noimg_artist);
        }
        newMyArtistDescriptionRow1.setText(
                getString(R.string.home_new_my_artist_decription_song_row_1));
        String artistName = "";
        if (TextUtils.isEmpty(musicItem.artistName)) {
            artistName = getArtistName(musicItem.artistId);
        }else{
            artistName = musicItem.artistName;
        }
        newMyArtistDescriptionRow2.setText(artistName);
        newMyArtistTotalButton.setText(getString(R.string.home_new_my_artist_total_msg, totalArtistCount));

        newMyArtistView.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                if (getActivity() != null)
                {
                    Intent intent = new Intent(getActivity(), StoreTrackArtistActivity.class);
                    intent.putExtra("key_value_music_id", musicItem.musicId);
                    // Page -1 is passed together with stack and clear_fragments flags for the song
                    // screen.
                    intent.putExtra("key_value_select_page", -1);
                    if(intent != null)
                    {
                        intent.putExtra("stack", true);
                        intent.putExtra("clear_fragments", true);
                    }

                    getActivity().startActivity(intent);

                    AnalyticsTracker.getInstance().trackEvent("App_Home", "item_click", "home_myartist_new_song", 0);
                }
            }
        });

        newMyArtistTotalButton.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(mContext, MyPageActivity.class);
                intent.setAction("jp.alvono.android.store.MyPageActivity.START_MYARTIST_LIST");
                if(intent != null && getActivity() != null){
                    startActivity(intent);
                    trackNewListClick();
                }
            }
        });
    }

    /**
     * Returns without change when the item is null or the fragment is detached. A null or
     * unparsable datetime parses "" or the bad value, throws ParseException and hides the card,
     * and news older than 14 days hides it as well.
     */
    private void showNewNews(@Nullable final NewsItem newsItem, int totalArtistCount)
    {
        if (newsItem == null || !isAdded())
        {
            return;
        }
        try {
            Date newsDate = parseDateFormat.parse(newsItem.dateTime != null ? newsItem.dateTime : "");
            Date currentDate = Calendar.getInstance().getTime();

            // Older news hides the card through the handler; the card's other views are left as
            // they are.
            if (!isWithinTwoWeeks(currentDate, newsDate)) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        newMyArtistView.setVisibility(View.GONE);
                    }
                });
                return;
            }

            newMyArtistView.setVisibility(View.VISIBLE);

            String imageUrl = "";
            if (!TextUtils.isEmpty(newsItem.photoUrl)) {
                imageUrl = newsItem.photoUrl;
            }

            // News uses its own icon and the music placeholder, through the type 3 image loader.
            newMyArtistIcon.setImageResource(R.drawable.icon_news_myar);
            if (!TextUtils.isEmpty(imageUrl)) {
                getImageLoader(3).display(Uri.parse(imageUrl), newMyArtistThumbnail);
            } else {
                newMyArtistThumbnail.setImageResource(R.drawable.noimage_music_l);
            }
            try {
                // The stored datetime is parsed again and shown without its time part or leading
                // zeros; a failure here only blanks the date row.
                newMyArtistDescriptionRow1.setText(displayDateFormat.format(this.parseDateFormat.parse(newsItem.dateTime)));
            } catch (ParseException e) {
                newMyArtistDescriptionRow1.setText("");
                e.printStackTrace();
            }
            newMyArtistDescriptionRow2.setText(newsItem.title);
            newMyArtistTotalButton.setText(getString(R.string.home_new_my_artist_total_msg, totalArtistCount));

            newMyArtistTotalButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, MyPageActivity.class);
                    intent.setAction("jp.alvono.android.store.MyPageActivity.START_MYARTIST_LIST");
                    if (intent != null && getActivity() != null) {
                        startActivity(intent);
                        trackNewListClick();
                    }
                }
            });

            newMyArtistView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tap opens the news detail screen for this artist and news id.
                    openNewsDetail(newsItem.artistId, newsItem.newsId);
                    AnalyticsTracker.getInstance().trackEvent("App_Home", "item_click", "home_myartist_new_news", 0);
                }
            });
        } catch (ParseException e) {
            newMyArtistView.setVisibility(View.GONE);

            e.printStackTrace();
        }
    }

    /**
     * Shared click event for every card's total button.
     */
    private void trackNewListClick() {
        AnalyticsTracker.getInstance().trackEvent("App_Home",
                "item_click", "home_myartist_new_list", 0);
    }

    /**
     * Linear search of the saved artists by id; returns an empty string when nothing matches.
     */
    public String getArtistName(String artistId) {
        String artistName = "";
        List<MediaParcelable> artists = getSavedMyArtists();
        for (MediaParcelable parcelable : artists) {
            if (parcelable.getMyArtistId().equals(artistId)) {
                artistName = parcelable.getArtistName();
                break;
            }
        }
        return artistName;
    }

    /**
     * Moves currentDate back 14 days in place, so the caller's Date object is changed, and returns
     * true when the news is at or after that cutoff. News 13 days old gives true, 15 days old
     * gives false, exactly 14 days gives true.
     */
    public boolean isWithinTwoWeeks(Date currentDate, Date newsDate) {
        final GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(currentDate);
        calendar.add(Calendar.DAY_OF_MONTH, -14);
        currentDate.setTime(calendar.getTime().getTime());

        return (newsDate.compareTo(currentDate) >= 0);
    }

    /**
     * Passes the artist and news ids to MyPageActivity's news detail action.
     */
    private void openNewsDetail(String artistId, String newsId)
    {
        Intent intent = new Intent(getActivity(), MyPageActivity.class);
        intent.setAction("jp.alvono.android.store.MyPageActivity.START_NEWS_DETAIL");
        intent.putExtra("news_detail_artist_id_key", artistId);
        intent.putExtra("news_detail_news_id", newsId);
        startActivity(intent);

    }

    @Override
    public void onRefreshRequested() {
        // Clears the dialog guard and opens the CMA description dialog.
        dialogShowing = false;
        showDialogFragment(new CmaDescriptionDialogFragment());
    }

    @Override
    public void onItemSelected(final String artistId) {
        // Clears the guard and opens MyDiscountAlbumListFragment filtered to the one selected
        // artist.
        dialogShowing = false;
        ArrayList<String> artistIdlist = new ArrayList<>();
        artistIdlist.add(artistId);

        MyDiscountAlbumListFragment fragment = new MyDiscountAlbumListFragment();
        fragment.addArtistIds(artistIdlist);
        addFragment(fragment);
    }

    @Override
    public void onManageRequested() {
        // Clears the guard and opens the my-artist list screen.
        dialogShowing = false;
        Intent intent = new Intent(mContext, MyPageActivity.class);
        intent.setAction("jp.alvono.android.store.MyPageActivity.START_MYARTIST_LIST");
        startActivity(intent);
    }

    /**
     * Called when there is nothing to show and by the logged-out and empty-list paths.
     */
    public void hideNewMyArtist()
    {
        newMyArtistView.setVisibility(View.GONE);
    }

    /**
     * Deletes all alarm terms first, on every call, and then returns true as soon as any enabled
     * alarm is found in either the alarm list or the flavor list.
     */
    private boolean hasAlarm() {
        AlarmDatabaseHelper helper = AlarmDatabaseHelper.getInstance(mActivity);
        helper.deleteAllAlarmTerms();
        List<Alarm> alarms = helper.getAlarms();
        if (alarms != null && alarms.size() > 0) {
            for (Alarm alarm : alarms) {
                if (alarm.enabled) {
                    return true;
                }
            }
        }

        alarms = helper.getAlarmFlavors();
        if (alarms != null && alarms.size() > 0) {
            for (Alarm alarm : alarms) {
                if (alarm.enabled) {
                    return true;
                }
            }
        }

        return false;
    }

}
