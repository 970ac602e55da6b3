package jp.alvono.android.store.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.WazaBe.HoloEverywhere.ProgressBar;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.MyPageActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.StoreActivity;
import jp.alvono.android.store.StoreTrackArtistActivity;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.MusicDetailRequest;
import jp.alvono.android.store.conn.appfront.v2.request.MusicParentAlbumsRequest;
import jp.alvono.android.store.conn.appfront.v2.request.MusicTracksRequest;
import jp.alvono.android.store.conn.appfront.v2.request.RateRequest;
import jp.alvono.android.store.conn.appfront.v2.request.RecommendDiscountRequest;
import jp.alvono.android.store.conn.appfront.v2.request.TrackRequest;
import jp.alvono.android.store.conn.appfront.v2.request.WishlistGetRequest;
import jp.alvono.android.store.conn.appfront.v2.request.WishlistPostRequest;
import jp.alvono.android.store.conn.appfront.v2.response.AlbumListResponse4;
import jp.alvono.android.store.conn.appfront.v2.response.FailureResponse;
import jp.alvono.android.store.conn.appfront.v2.response.MusicDetailResponse;
import jp.alvono.android.store.conn.appfront.v2.response.ParentAlbumListResponse;
import jp.alvono.android.store.conn.appfront.v2.response.RateResponse;
import jp.alvono.android.store.conn.appfront.v2.response.TrackListResponse;
import jp.alvono.android.store.conn.appfront.v2.response.TrackResponse;
import jp.alvono.android.store.conn.appfront.v2.response.WishListResponse;
import jp.alvono.android.store.conn.appfront.v2.response.WishResponse;
import jp.alvono.android.store.conn.appfront.v2.response.data.Album2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Artist2;
import jp.alvono.android.store.conn.appfront.v2.response.data.BaseResponseData;
import jp.alvono.android.store.conn.appfront.v2.response.data.Member;
import jp.alvono.android.store.conn.appfront.v2.response.data.Music2;
import jp.alvono.android.store.conn.appfront.v2.response.data.MusicFile;
import jp.alvono.android.store.conn.appfront.v2.response.data.ParentAlbum2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Present;
import jp.alvono.android.store.conn.appfront.v2.response.data.Rating2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Track2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Trial;
import jp.alvono.android.store.conn.core.DeviceInfo;
import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.conn.result.ApiError;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.dialog.CommonDialogFragment;
import jp.alvono.android.store.dialog.ProgressDialogFragment;
import jp.alvono.android.store.dialog.StoreCommentFragment;
import jp.alvono.android.store.dialog.StoreForwardLockDialogFragment;
import jp.alvono.android.store.fragment.adapter.StoreTrackAdapter;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.login.LoginLauncher;
import jp.alvono.android.store.media.TrialParcelable;
import jp.alvono.android.store.media.cache.MyArtistManager.ResultCode;
import jp.alvono.android.store.purchase.PurchaseExecutor;
import jp.alvono.android.store.sns.SnsPreference;
import jp.alvono.android.store.sns.SnsShareHelper;
import jp.alvono.android.store.sns.TwitterActivity;
import jp.alvono.android.store.trial.PlayerLauncher;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.ErrorResponseHandler;
import jp.alvono.android.store.util.ExternalUrls;
import jp.alvono.android.store.util.ImageLoader;
import jp.alvono.android.store.util.ItemComparator;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.widget.StoreProductsLayout;
import jp.alvono.android.store.widget.StoreRecommendLayout;

/**
 * @class StoreTrackFragment
 * @brief 楽曲詳細画面書き出しクラス
 */
public class StoreTrackFragment extends BaseListFragment implements
        View.OnClickListener, StoreProductsLayout.StoreProductsListener {

    /**
     * Log tag for this class; it is also the caller tag handed to the my-artist registration
     * dialog and the label sent to analytics when a registration succeeds.
     */
    public final static String TAG24 = StoreTrackFragment.class.getSimpleName();

    /**
     * Built by initJacketLoader with the album placeholder and a loader that scales each fetched
     * bitmap to fill the square jacket size; cleared in onDestroy.
     */
    protected ImageLoader imageLoader;

    protected LayoutInflater inflater;
    /**
     * Backing adapter for the list rows: Track2 items on the video, ringtone, voice and RBT tabs,
     * Album2 items once loadAlbumList switches it to album mode on the single tab. resetAndLoad
     * installs a new adapter on every reload, so references to an older one go stale.
     */
    protected ArrayAdapter<BaseResponseData> trackAdapter;
    protected ListView listView;
    /**
     * headerView carries the title, artist, rating and jacket; footerView the links, share
     * buttons, discount notice and recommendations; reloadView is the selectable read-more row
     * that appendTracks, loadTrackPage and loadAlbumList remove when no further page exists.
     */
    protected View headerView, footerView, reloadView;

    /**
     * Wrapper rows that hold expandView; placeExpandView moves it into the header wrapper on the
     * single tab and into the footer wrapper on the other tabs, so the expand section sits above
     * or below the rows.
     */
    protected FrameLayout headerContainer;
    protected FrameLayout footerContainer;

    /**
     * expandView shows presents, comment, forward-lock notice and the hi-res group; menuView holds
     * the five delivery-type tabs.
     */
    protected View expandView, menuView;

    /**
     * Hi-res product strip built on highResGroup; it calls back through StoreProductsListener and
     * its presents are merged into the present list by rebuildPresentList.
     */
    protected StoreProductsLayout presentWidget;

    protected Button singleButton, videoButton, ringtoneButton,
            voiceButton, rbtButton, errorButton;
    protected Button reloadStoreButton;

    protected LinearLayout topControllerGroup;
    protected LinearLayout mainInfoGroup;
    protected LinearLayout noInfoGroup;
    protected LinearLayout presentGroup;
    protected LinearLayout newPresentGroup;
    protected LinearLayout ratingTextGroup;
    protected LinearLayout snsGroup;
    /**
     * Share action waiting for the Twitter connection flow: 0 after shareToSns starts
     * TwitterActivity, -1 when nothing waits. onStart consumes and resets it.
     */
    private int pendingSnsAction;
    protected RatingBar ratingBar;

    protected TextView albumPurchaseButton, wishlistButton;

    protected StoreRecommendLayout recommendWidget;

    /**
     * Parent albums of the music, shown as rows on the single tab; loadAlbumList fills it and may
     * swap entries for discounted copies.
     */
    protected List<Album2> albumList;
    /**
     * Tracks currently shown as rows, in adapter order; appendTracks grows it, resetAndLoad
     * empties it and switchType drops it.
     */
    protected List<Track2> trackList;

    /**
     * Static, so one value is shared by every instance of this fragment and its subclasses; when
     * set, the album placeholder replaces the song placeholder on the jacket.
     */
    public static boolean sIsAlbum;
    /**
     * Offset of the next MusicTracksRequest page. It becomes 1 after the first track of a type was
     * fetched on its own, and appendTracks advances it by the number of returned entries it
     * examined, including filtered ones.
     */
    protected int trackOffset = 0;
    /**
     * initialPage is the page index from the arguments, with the hi-res entry mapped to 0; it
     * decides where the jacket comes from and forces its tab on. selectedType is the current tab:
     * 0 single, 1 video, 2 ringtone, 3 voice, 4 RBT, -1 before any is known.
     */
    protected int initialPage = -1, selectedType = -1;
    /**
     * music is the song-level record from the music detail or the track response; track is the
     * track bound in the header. Almost every loader and binder reads both.
     */
    protected Music2 music;
    protected Track2 track;
    /**
     * musicId and trackId choose the entry route in resetAndLoad; switchType clears trackId so a
     * tab change always takes the music route.
     */
    protected String musicId;
    protected String trackId;
    /**
     * Artist id for the artist links; set from music.artist in bindMusicInfo, otherwise from the
     * track's artist in bindTrackInfo.
     */
    protected String artistId;
    protected String pendingId;

    protected LinearLayout albumPurchaseLayout;
    /**
     * When non-empty the ad frame category is Album and createExpandView binds ads at once instead
     * of waiting for music or track data.
     */
    public String albumTypeKey;

    private ImageView hoverImage;
    private LinearLayout artistGroup;

    protected LinearLayout linkGroup;
    protected RelativeLayout errorDisplay;

    protected TextView trackTitleText;
    protected TextView artistText;

    protected ImageView loadMoreIcon;
    protected LinearLayout sectionGroup;
    protected TextView discountPurchaseText;
    protected ImageView discountPurchaseBar;
    protected LinearLayout highResGroup;

    protected LinearLayout tieupLayout;
    protected TextView tieupText, tieupMoreText;

    protected RelativeLayout commentLayout;
    protected TextView commentText;
    protected ImageView commentMoreIcon;
    protected TextView ratingText, ratingCountText, ratingErrorText, noMessageText,
            hiResNotSupportedText, errorSubText, errorCodeText;
    protected ImageView jacketImage, trialImage;
    protected RelativeLayout forwardLockLayout;

    protected ProgressDialogFragment progressDialog;

    private BaseActivity baseActivity;

    /**
     * Static action to resume after login: 1 for my-artist registration, 2 for the wishlist check.
     * onNegative sets it and updateMember reads it without resetting it.
     */
    public static int sPendingAction;

    /**
     * Delivery types the music holds, rebuilt in bindMusicInfo; they enable the tabs, decide which
     * other types get present requests and feed hasMultipleHolds. hasTrackId records whether the
     * screen was entered with a track id.
     */
    private boolean hasSingle = false, hasVideo = false,
            hasRingtone = false, hasVoice = false,
            hasRbt = false, hasTrackId = false;
    /**
     * Set when a load finishes; setListShownSafely(true) reveals the list only while it is set and
     * then clears it, so a reveal request before any result is ignored.
     */
    protected boolean pendingListShown = false;

    /**
     * Same view as expandView; it is the root that bindAdvertising searches for the ad frame and
     * the hi-res notice.
     */
    private View expandLayout;
    /**
     * Read from default shared preferences in createExpandView, false when the key is missing;
     * decides whether the all-device hi-res notice appears.
     */
    private boolean isHiResDevice;

    /**
     * Affiliate code from the arguments; getScreenId prefers it until the first music detail
     * response clears it.
     */
    private String afCode;

    /**
     * Selects the StoreTrack rather than StoreAlbum analytics labels in shareToSns.
     */
    protected boolean isTrackPage = true;

    /**
     * Ids already rendered in presentGroup: rebuilt by rebuildPresentList, extended by
     * rebuildPresents and consulted by rebuildNewPresents so one present does not appear in both
     * groups.
     */
    private ArrayList<String> presentIds;
    /**
     * Ids of presents that came from the track or the hi-res strip rather than from the music.
     */
    private ArrayList<String> newPresentIds;
    /**
     * View id of the last share button, replayed by onPositive when the offline dialog's reload
     * button is chosen.
     */
    private int pendingSnsPost = 0;
    /**
     * Counts finished present loads for other types; reset to 0 before each new batch is started.
     */
    private int presentLoadCount = 0;
    /**
     * Time of the last accepted Facebook share, used for the five-second repeat guard in
     * shareToSns.
     */
    private long lastFacebookPostTime = 0;

    /**
     * Set when loadAlbumList replaces the bound track's album with a discounted copy.
     */
    private boolean hasDiscountedAlbum = false;
    /**
     * Album ids that came back with a differing discount price; row taps and purchases for these
     * albums take the CMA detail or purchase path.
     */
    private ArrayList<String> pricedAlbumIds = new ArrayList<String>();
    /**
     * Presents gathered by loadPresentsForTrack from tracks of the current type, rendered by
     * rebuildNewPresents.
     */
    private ArrayList<Present> newPresents = new ArrayList<Present>();

    /**
     * Cleared while the my-artist dialog is up so repeated taps show it once; both registration
     * callbacks restore it.
     */
    private boolean canShowMyArtistDialog = true;
    /**
     * Presents gathered from tracks of other held types; rebuildPresents appends the ones not
     * shown yet. Cleared whenever a new music binding starts a fresh batch.
     */
    private ArrayList<Present> pendingPresents = new ArrayList<Present>();

    /**
     * noPresents is set by rebuildPresentList when music, track and strip have no presents at all.
     * isHiResSingle makes the single tab use HIRES_SINGLE as its type string.
     */
    private boolean noPresents = false, isHiResSingle = false;
    /**
     * Review count from the last public rating; while it is 0 a tap on the rating group opens the
     * review registration page instead of the review list.
     */
    private int reviewCount = 0;

    /**
     * Request codes for the offline retry dialog and the wishlist login confirmation; the
     * my-artist login confirmation uses 431 and the wishlist-limit alert 433.
     */
    private static final int DIALOG_ID_RETRY = 31;
    private static final int DIALOG_WISHLIST_CONFIRM = 441;

    /**
     * Static connection used by fetchOgImageUrl, so one field is shared by every caller of that
     * method.
     */
    private static HttpURLConnection sConnection;

    /**
     * Keeps any application context already set, otherwise takes it from the activity so later
     * work holds no activity reference. The cast requires a BaseActivity host and throws
     * ClassCastException for any other.
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        if (appContext == null)
            appContext = activity.getApplicationContext();
        baseActivity = (BaseActivity) activity;
        // No Twitter share is pending when the fragment is attached.
        pendingSnsAction = -1;
    }

    /**
     * Inflates the screen, wires the error panel and reads the entry arguments; header, footers
     * and the first load follow in onViewCreated.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle states) {
        this.inflater = inflater;

        final View root = this.inflater.inflate(
                R.layout.fragment_store_track, container, false);

        errorButton = (Button) root.findViewById(R.id.error_button);
        errorButton.setOnClickListener(this);
        errorDisplay = (RelativeLayout) root.findViewById(R.id.error_display);
        errorSubText = (TextView) root.findViewById(R.id.error_text_message_sub);
        errorCodeText = (TextView) root.findViewById(R.id.error_text_message_code);

        // Arguments may be absent; selectedType and initialPage then stay -1 and neither id is
        // set, so resetAndLoad shows the no-track state.
        final Bundle bundle = getArguments();
        if (bundle != null) {
            // The requested page is both the starting tab and the remembered entry page; getInt
            // gives 0 when the key is missing.
            initialPage = bundle.getInt("key_select_page");
            selectedType = initialPage;

            /* 高音質楽曲として開かれた場合は、シングル(高音質)として表示する */
            if (selectedType == 5) {
                isHiResSingle = true;
                initialPage = 0;
                selectedType = 0;
            }

            // Either id may be null; resetAndLoad prefers the track id.
            musicId = bundle.getString("key_music_id");
            trackId = bundle.getString("key_track_id");
            hasTrackId = !TextUtils.isEmpty(trackId);

            // The copy under key_first_track_id outlives trackId, which switchType clears and
            // restoreState overwrites, so later track requests keep pinning the entry track.
            if (hasTrackId) {
                bundle.putString("key_first_track_id", new String(trackId));
            }

            // Used as screen id for the first music detail request.
            afCode = bundle.getString("key_af_code");
        }

        // Must run on the freshly inflated root: it gives the progress bar's parent and the list's
        // parent fixed ids and stops list items from taking focus. The progress parent is cast to
        // LinearLayout, so the layout must keep that type.
        fixListIds(root);
        // Needs appContext, which onAttach has set.
        initJacketLoader();

        isTrackPage = true;

        // The view event is sent on every view creation, including recreation after the fragment
        // returns from the back stack.
        AnalyticsTracker.getInstance().trackEvent("SNS", "view",
                "view_StoreTrack_sns", 0);

        Logger.logDebug("SNS-view", "view_StoreTrack_sns");

        return root;
    }

    /**
     * Builds header and footer rows and adds them before resetAndLoad sets the adapter, which
     * older ListView versions require.
     */
    @Override
    public void onViewCreated(final View root, final Bundle states) {
        super.onViewCreated(root, states);

        // Returns null only when inflater is unset; onCreateView always sets it first.
        headerView = createHeaderView();

        /* set header container */
        headerContainer = new FrameLayout(getActivity());
        // AbsListView layout params are needed because each wrapper becomes a list row.
        headerContainer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));

        /* footerContainer */
        footerContainer = new FrameLayout(getActivity());
        footerContainer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));

        // Each create method depends on inflater and wires this fragment as click listener for its
        // buttons.
        expandView = createExpandView();
        menuView = createMenuView();
        footerView = createFooterView();
        reloadView = createReloadView();

        // getListView needs the content view created in onCreateView.
        listView = getListView();
        // Header rows are added as not selectable, so taps on them never reach onListItemClick.
        listView.addHeaderView(headerView, null, false);
        listView.addHeaderView(headerContainer, null, false);
        // Puts expandView into one of the two wrappers for the initial tab.
        placeExpandView();
        // The read-more row is the only selectable footer; the list's header/footer wrapper
        // reports it with id -1, which onListItemClick treats as a page request.
        listView.addFooterView(reloadView);
        listView.addFooterView(footerContainer, null, false);
        // Footers go in the order read-more, expand wrapper, tabs, links; refreshFooterLayout
        // repeats exactly this order.
        listView.addFooterView(menuView, null, false);
        listView.addFooterView(footerView, null, false);
        listView.setSelector(R.drawable.list_selector_wh);

        // getSelectedType gives an empty string while selectedType is -1, which lets the loaders
        // take the type from the response.
        resetAndLoad(getSelectedType());
    }

    /**
     * Runs after onViewCreated, so listView is already set.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listView.setDivider(null);
        listView.setBackgroundResource(R.color.bg_color_gray);
    }

    /**
     * Resumes a Twitter share after returning from TwitterActivity: the post goes ahead only if
     * the connection now exists, and the pending value is reset either way so a later start posts
     * nothing.
     */
    @Override
    public void onStart() {
        super.onStart();

        /* Twitter連携後のポストを行う */
        switch (pendingSnsAction) {
            case 0:
                if (SnsPreference.isTwitterConnected(appContext)) {
                    postToSns(0);
                }
                break;
            default:
                break;
        }
        pendingSnsAction = -1;
    }

    /**
     * Detaches button listeners, empties the adapter and cancels the recommend and hi-res strip
     * loads before dropping view references.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (singleButton != null) {
            singleButton.setOnClickListener(null);
        }
        if (videoButton != null) {
            videoButton.setOnClickListener(null);
        }
        if (ringtoneButton != null) {
            ringtoneButton.setOnClickListener(null);
        }
        if (voiceButton != null) {
            voiceButton.setOnClickListener(null);
        }
        if (rbtButton != null) {
            rbtButton.setOnClickListener(null);
        }
        if (errorButton != null) {
            errorButton.setOnClickListener(null);
        }
        if (reloadStoreButton != null) {
            reloadStoreButton.setOnClickListener(null);
        }

        if (albumPurchaseButton != null) {
            albumPurchaseButton.setOnClickListener(null);
        }
        if (trackAdapter != null) {
            trackAdapter.clear();
        }
        if (recommendWidget != null) {
            recommendWidget.cancelLoad();
        }
        if (presentWidget != null) {
            presentWidget.cancelTrackLoad();
            // Unhooks the strip so it can no longer call onPresentsChanged on this fragment.
            presentWidget.setListener((StoreProductsLayout.StoreProductsListener) null);
        }

        // Clearing appContext makes the AsyncTask callbacks that check it return early instead of
        // touching released views.
        appContext = null;
        imageLoader = null;
        inflater = null;
        trackAdapter = null;
        listView = null;
        headerView = footerView = reloadView = null;
        singleButton = videoButton = ringtoneButton = voiceButton = rbtButton = errorButton = null;
        reloadStoreButton = null;
        topControllerGroup = null;
        mainInfoGroup = noInfoGroup = presentGroup = newPresentGroup = ratingTextGroup = snsGroup = linkGroup = null;
        errorDisplay = null;
        trackTitleText = artistText = null;
        sectionGroup = null;
        discountPurchaseText = null;
        discountPurchaseBar = null;
        tieupText = null;
        commentLayout = null;
        commentText = null;
        commentMoreIcon = null;
        ratingText = ratingCountText = ratingErrorText = noMessageText = hiResNotSupportedText = errorSubText = errorCodeText = null;
        jacketImage = null;
        forwardLockLayout = null;
        progressDialog = null;
        ratingBar = null;
        albumPurchaseButton = null;
        recommendWidget = null;
        highResGroup = tieupLayout = null;

    }

    /** skip() が 0 を返しても読み飛ばしを続ける入力ストリーム */
    protected class SkippingInputStream extends FilterInputStream {

        private SkippingInputStream(final InputStream in) {
            super(in);
        }

        /**
         * Loops until n bytes are skipped. When the wrapped stream skips nothing, one byte is read
         * to tell a stall from the end: a byte counts as one skipped, -1 stops the loop. Example:
         * skip(5) where the stream skips 2, then 0, then 2: 2, the read byte makes 3, then 2 more
         * gives 5. At end of stream the count so far is returned and may be below n.
         */
        @Override
        public long skip(final long n) throws IOException {
            long m = 0L;
            while (m < n) {
                long m2 = in.skip(n - m);
                if (m2 == 0L) {
                    if (read() < 0) {
                        break;
                    }
                    m2 = 1L;
                }
                m += m2;
            }
            return m;
        }
    }

    /**
     * Three kinds of tap arrive here: the read-more footer with a negative id, a row view that
     * carries an id (jacket group or purchase group), and a plain row. Plain rows open the album
     * detail on the single tab and otherwise buy the track, or start the RBT flow on tab 4.
     */
    @Override
    public void onListItemClick(final ListView l, final View v,
            final int position, final long id) {

        // Local and separate from the trackId field; it only carries the bound track's id into the
        // page request.
        String trackId = null;

        final int viewId = v.getId();
        // Header and footer rows report id -1, and of these only the read-more row is selectable.
        if (id < 0) {
            // Swaps the read-more text for a spinner until the page arrives; the page result hides
            // it again through appendTracks or the empty-page branch of loadTrackPage.
            setReadMoreProgress(true);
            if (track != null) {
                trackId = track.id;
            }
            /* もっと読むの場合 */
            loadTrackPage(getSelectedType(), trackId);
        } else if (viewId > 0) {
            switch (v.getId()) {
                // Jacket tap inside a row: the trial source is the track at that position when
                // tracks are listed, else the song-level trial.
                case R.id.store_track_group_jacket:
                    TrialParcelable trialPlayer;
                    if (trackList != null && trackList.size() > 0) {
                        // A position past the end of trackList ends the case without playing
                        // anything.
                        if (trackList.size() - 1 < position) {
                            break;
                        }
                        trialPlayer = PlayerLauncher.trackToTrial(trackList.get(position),
                                music);
                    } else {
                        if (music != null) {
                            trialPlayer = getMusicTrialParcel();
                        } else {
                            trialPlayer = null;
                        }
                    }

                    // The video tab plays the video trial; nothing starts without a trial source
                    // or a title map.
                    if (1 == selectedType) {
                        if (trialPlayer != null) {
                            if (music.title != null) {
                                PlayerLauncher.showTrialVideoForItem(
                                        getFragmentManager(), music.title
                                                .get("ja"),
                                        trialPlayer);
                            }
                        }
                    } else {
                        // Other tabs with album rows open the album trial player for the album at
                        // that position; without albums the song trial is used.
                        if (albumList != null && !albumList.isEmpty()) {
                            /* アルバム試聴 */
                            if (albumList.size() - 1 >= position) {
                                PlayerLauncher.showTrialAlbumPlayer(
                                        getFragmentManager(),
                                        albumList.get(position).id);
                            }
                        } else {
                            if (trialPlayer != null) {
                                if (music.title != null) {
                                    PlayerLauncher.showTrialPlayerForItem(
                                            getFragmentManager(), music.title
                                                    .get("ja"),
                                            trialPlayer);
                                }
                            }
                        }
                    }
                    break;
                // Purchase button inside a row: the single tab buys the album, the RBT tab starts
                // the RBT flow, the other tabs buy the track. Each path needs a BaseActivity host
                // and an in-range, non-null item.
                case R.id.layout_purchase_group:
                    FragmentActivity activity = getActivity();
                    if (0 == selectedType) {
                        if (activity instanceof BaseActivity) {
                            if (albumList != null && albumList.size() - 1 >= position) {
                                int index = -1;
                                // An album whose id is in pricedAlbumIds takes the CMA purchase
                                // path; index stays -1 when no priced ids exist.
                                if (albumList.get(position) != null && !pricedAlbumIds.isEmpty()) {
                                    index = pricedAlbumIds.indexOf(albumList.get(position).id);
                                }
                                if (index == -1) {
                                    PurchaseExecutor.purchaseAlbum((BaseActivity) activity,
                                            getFragmentManager(), albumList.get(position));
                                } else {
                                    PurchaseExecutor.purchaseAlbumWithCma((BaseActivity) activity,
                                            getFragmentManager(), albumList.get(position), true);
                                }
                            }
                        }
                    } else if (4 == selectedType) {
                        if (activity instanceof BaseActivity) {
                            if (trackList != null && trackList.size() - 1 >= position
                                    && trackList.get(position) != null) {
                                PurchaseExecutor.startRbt((BaseActivity) activity,
                                        trackList.get(position).id);
                            }
                        }
                    } else {
                        if (activity instanceof BaseActivity) {
                            if (trackList != null && trackList.size() - 1 >= position
                                    && trackList.get(position) != null) {
                                PurchaseExecutor.purchaseTrack((BaseActivity) activity,
                                        getFragmentManager(), trackList.get(position));
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        } else {
            // A plain row tap on the single tab opens the album detail screen.
            if (0 == selectedType) {
                /* アルバム詳細画面を呼び出す */
                if (appContext != null) {
                    final Intent intent = new Intent(appContext,
                            StoreTrackArtistActivity.class);
                    // getItemAtPosition goes through the header-aware adapter, so a position that
                    // counts header rows still maps to the right album.
                    final Object entry = l.getItemAtPosition(position);
                    if (entry instanceof Album2) {
                        int index = -1;
                        if (!pricedAlbumIds.isEmpty()) {
                            index = pricedAlbumIds.indexOf(((Album2) entry).id);
                        }
                        // Every album passes its id; a priced album also passes the CMA flag and
                        // the Album2 object itself.
                        if (index == -1) {
                            intent.putExtra("key_value_album_id", ((Album2) entry).id);
                        } else {
                            intent.putExtra("key_value_album_id", ((Album2) entry).id);
                            intent.putExtra("key_value_album_is_cma", true);
                            intent.putExtra("key_value_album_obj", (Album2) entry);
                        }

                    }
                    startActivity(intent);
                }
            } else {
                // Other tabs: a track row starts the RBT flow on tab 4 and the track purchase
                // elsewhere.
                final Object entry = l.getItemAtPosition(position);
                if (entry instanceof Track2) {
                    final Track2 track = (Track2) entry;

                    FragmentActivity activity = getActivity();
                    if (4 == selectedType) {
                        if (activity instanceof BaseActivity) {
                            if(track != null) {
                                PurchaseExecutor.startRbt((BaseActivity) activity, track.id);
                            }
                        }
                    } else {
                        if (activity instanceof BaseActivity) {
                            if(track != null) {
                                PurchaseExecutor.purchaseTrack((BaseActivity) activity,
                                        getFragmentManager(), track);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * One click handler for every view wired by the create methods, dispatched by view id.
     */
    @Override
    public void onClick(final View v) {
        Intent intent;
        int id = v.getId();
        switch (id) {

            case R.id.store_track_tieup_layout:
                // Shows the whole first tie-up line in a dialog; bindMusicInfo disables this row
                // when the line fits within three lines.
                if (music != null && music.comment != null && music.comment.size() > 0) {
                    showComment(music.comment.get(0));
                }
                break;

            case R.id.store_track_image_trial:
            case R.id.store_track_image_hover:
            case R.id.store_track_image_jacket:
                // Trial source: the bound track first, then the song-level record, else none.
                final TrialParcelable trialPlayer;
                if (track != null) {
                    trialPlayer = getTrackTrialParcel();
                } else if (music != null) {
                    trialPlayer = getMusicTrialParcel();
                } else {
                    trialPlayer = null;
                }
                if (1 == selectedType) {
                    if (music != null) {
                        if (music.title != null) {
                            PlayerLauncher.showTrialVideoForItem(getFragmentManager(),
                                    music.title.get("ja"), trialPlayer);
                        }
                    }
                } else {
                    // A track with an album id opens the track player inside its album; otherwise
                    // the song-level trial plays, which also needs a title map.
                    if (track != null && track.album != null
                            && !TextUtils.isEmpty(track.album.id)) {
                        /* シングルアルバム再生遷移 */
                        PlayerLauncher.showTrialTrackPlayer(getFragmentManager(), track.album.id,
                                track.id);
                    } else {
                        if (music != null) {
                            if (music.title != null) {
                                PlayerLauncher.showTrialPlayerForItem(getFragmentManager(),
                                        music.title.get("ja"), trialPlayer);
                            }
                        }
                    }
                }
                break;

            case R.id.store_track_link_track:
                intent = new Intent(getActivity(), StoreTrackArtistActivity.class);
                intent.putExtra("key_value_artist_id", artistId);
                // Page 1 of the artist screen; the analytics label names it the song list.
                intent.putExtra("key_value_select_page", 1);
                startActivity(intent);
                AnalyticsTracker.getInstance().trackEvent("artist_next", "item_click",
                        "click_prd01song_next_songlist", 0);
                Logger.logDebug("artist_next-item_click",
                        "click_prd01song_next_songlist");
                break;

            case R.id.store_track_link_album:
                intent = new Intent(getActivity(), StoreTrackArtistActivity.class);
                intent.putExtra("key_value_artist_id", artistId);
                // Page 2 of the artist screen, labelled as the album list in analytics.
                intent.putExtra("key_value_select_page", 2);
                startActivity(intent);
                AnalyticsTracker.getInstance().trackEvent("artist_next", "item_click",
                        "click_prd01song_next_albumlist", 0);
                Logger.logDebug("artist_next-item_click",
                        "click_prd01song_next_albumlist");
                break;

            case R.id.store_track_link_unlimited:
                // Requires a BaseActivity host; the URL is built from artistId, which stays null
                // until an artist has been bound.
                final BaseActivity activity = (BaseActivity) getActivity();
                activity.openBrowser(ExternalUrls.getListenUnlimitedUrl(activity, artistId));
                AnalyticsTracker.getInstance().trackEvent("artist_next", "item_click",
                        "click_prd01song_next_recmusic", 0);
                Logger.logDebug("artist_next-item_click",
                        "click_prd01song_next_recmusic");
                break;

            case R.id.store_track_button_single:
            case R.id.store_track_button_video:
            case R.id.store_track_button_ringtone:
            case R.id.store_track_button_voice:
            case R.id.store_track_button_rbt:
                // All five tabs go through switchType, which ignores a tap on the tab already
                // selected.
                switchType(v.getId());
                break;

            case R.id.store_album_discount_purchase:
                /* CMA説明ページ */
                String url = ExternalUrls.getCmaDescriptionUrl(getActivity());
                // An intent with no action and the page URL as data, left to the host activity to
                // route.
                intent = new Intent(null, Uri.parse(url));
                ((BaseActivity) getActivity()).handleIntent(intent, false);
                break;
            case R.id.store_track_link_description:
                /* 商品説明ページ */
                if (PreferenceStore.isDevelopServer(appContext)) {
                    // Development servers use the my-page secure URL with a fixed title instead of
                    // the product explanation URL.
                    openWebPage(ExternalUrls.getMyPageSecureUrl(appContext, "商品の説明"));
                } else {
                    openWebPage(ExternalUrls.getProductsExplanationUrl(appContext));
                }
                break;
            case R.id.store_track_link_gift:
                /* ギフトページ */
                openWebPage(ExternalUrls.getGiftExplanationUrl(appContext));
                break;
            case R.id.expand_rating_text_group:
                /* レビューなしの場合はレビュー登録ページへ */
                if (music != null) {
                    // reviewCount changes only when a public rating with a positive count arrives,
                    // so until then a tap opens the registration page.
                    if (reviewCount == 0) {
                        openWebPage(ExternalUrls.getRatingRegistMusicUrl(appContext, music.id));
                    } else if (reviewCount > 0) {
                        openWebPage(ExternalUrls.getRatingMusicUrl(appContext, music.id));
                    }
                }
                break;

            case R.id.store_layout_track_text_artist:
                intent = new Intent(getActivity(), StoreTrackArtistActivity.class);
                intent.putExtra("key_value_artist_id", artistId);
                startActivity(intent);
                break;

            case R.id.store_track_comment_layout:
                // The explanation dialog shows the whole text that the comment row may cut off.
                if (music != null && !TextUtils.isEmpty(music.commentExplanation)) {
                    showComment(music.commentExplanation);
                }
                break;

            case R.id.store_expand_button_line:
            case R.id.store_expand_button_twitter:
            case R.id.store_expand_button_facebook:
                // isTrackPage only chooses the analytics labels.
                shareToSns(id, isTrackPage);
                break;
            case R.id.store_expand_button_myartist_list:
                intent = new Intent(appContext, MyPageActivity.class);
                intent.setAction("jp.alvono.android.store.MyPageActivity.START_MYARTIST_LIST");
                startActivity(intent);
                break;
            case R.id.store_expand_button_myartist_retry_reg:
                // Runs the registration again; it asks for login first when needed.
                checkMyArtistRegister();
                break;
            case R.id.store_expand_button_wishlist:
                openWebPage(ExternalUrls.getWishlistUrl(appContext));
                break;
            case R.id.store_expand_button_wish_retry:
                registerWishlist();
                break;
            // The button's label tells which error panel is showing: reconnect after
            // showConnectError, FAQ after handleFailure.
            case R.id.error_button:
                String errorText = errorButton.getText().toString();
                if (TextUtils.equals(errorText,
                        appContext.getText(R.string.error_button_reconnect))) {
                    // Reconnect rebuilds the entry arguments, preferring the entry track id, then
                    // the bound track, then the music id, then the bound music; with none of them
                    // the tap does nothing.
                    Bundle args = new Bundle(2);
                    args.putInt("key_select_page", selectedType);
                    args.putString("key_af_code", afCode);
                    if (!TextUtils.isEmpty(trackId)) {
                        args.putString("key_track_id", trackId);
                    } else if (track != null && !TextUtils.isEmpty(track.id)) {
                        args.putString("key_track_id", track.id);
                    } else if (!TextUtils.isEmpty(musicId)) {
                        args.putString("key_music_id", musicId);
                    } else if (music != null && !TextUtils.isEmpty(music.id)) {
                        args.putString("key_music_id", music.id);
                    } else {
                        break;
                    }
                    // restoreState reloads only when the network is available and otherwise shows
                    // the connect error again.
                    restoreState(args);
                } else if (TextUtils.equals(errorText,
                        appContext.getText(R.string.error_button_faq))) {
                    ((BaseActivity) getActivity()).openHelpUrl(false);
                }
                break;
            case R.id.store_track_forward_lock:
                // Type 1 for the album screen subclass, 0 for this class.
                StoreForwardLockDialogFragment forward_lock_frag =
                        new StoreForwardLockDialogFragment();
                Bundle forward_lock_argument = new Bundle();
                forward_lock_argument.putInt(
                        "key_type",
                        this instanceof StoreAlbumFragment ? 1 : 0);
                forward_lock_frag.setArguments(forward_lock_argument);
                showDialog(forward_lock_frag);
                break;

            case R.id.store_track_register_wishlist:
                // The wish_add event is sent on every tap, even when registerWishlist stops at the
                // login prompt.
                registerWishlist();
                AnalyticsTracker.getInstance().trackEvent("wish_add",
                        "item_click", "wish_add_click_song", 0);
                Logger.logDebug("wish_add-item_click",
                        "wish_add_click_song");
                break;
            case R.id.store_track_button_reload_store:
                // Opens the store top screen from the header's reload-store button.
                intent = new Intent(getActivity(), StoreActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Dialogs are shown only while the fragment is resumed; a tap arriving outside that state
     * shows nothing.
     */
    protected void showComment(final String comment) {
        if (isResumed()) {
            final StoreCommentFragment storeCommentFragment =
                    StoreCommentFragment.newInstance(comment);
            showDialog(storeCommentFragment);
        }
    }

    /**
     * Reload on the offline dialog replays the stored share button. The positive buttons of the
     * two login confirmations do nothing; login starts from onNegative.
     */
    @Override
    public void onPositive(final DialogFragment dialog,
            final Bundle dialogParam, final int requestCode) {

        switch (requestCode) {
            case DIALOG_ID_RETRY:
                shareToSns(pendingSnsPost, isTrackPage);
                break;
            case 431:
            case DIALOG_WISHLIST_CONFIRM:
                break;

            default:
                super.onPositive(dialog, dialogParam, requestCode);
                break;
        }
    }

    /**
     * Records which action to resume, 1 for my-artist and 2 for the wishlist, in the static
     * sPendingAction and then starts login. The cast requires StoreTrackArtistActivity as host.
     */
    @Override
    public void onNegative(final DialogFragment dialog, final Bundle dialogParam, final int requestCode) {
        switch (requestCode) {
            case 431:
                dismissDialog();
                sPendingAction = 1;
                LoginLauncher.startLogin((StoreTrackArtistActivity) getActivity(), 8);
                break;
            case DIALOG_WISHLIST_CONFIRM:
                dismissDialog();
                sPendingAction = 2;
                LoginLauncher.startLogin((StoreTrackArtistActivity) getActivity(), 8);
                break;
            default:
                super.onNegative(dialog, dialogParam, requestCode);
                break;
        }
    }

    @Override
    protected void onDialogCancelled(final int requestCode) {
        switch (requestCode) {
            default:
                break;
        }
    }

    /**
     * Called with the member state after login; the pending action resumes on the handler, and
     * nothing happens when no handler exists.
     */
    @Override
    public void updateMember(final Member member,
            final boolean registered) {
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (1 == sPendingAction) {
                        checkMyArtistRegister();
                    } else if (2 == sPendingAction) {
                        checkWishlistRegistered();
                    }
                }
            });
        }
    }

    /**
     * Reload requests from the host do nothing here; reloading goes through restoreState or
     * switchType.
     */
    @Override
    public void reload() {
    }

    /**
     * Both wrappers are emptied first because expandView can have only one parent and adding it to
     * a second would throw. The single tab and the unset state put it above the rows, the other
     * tabs below.
     */
    private void placeExpandView() {
        headerContainer.removeAllViews();
        footerContainer.removeAllViews();

        if (selectedType != 0 && selectedType > -1) {
            footerContainer.addView(expandView);
        } else {
            headerContainer.addView(expandView);
        }
    }

    /**
     * Replaces the entry values with the bundle's and reloads. hasTrackId and the
     * key_first_track_id argument keep their earlier values.
     */
    public void restoreState(final Bundle states) {
        if (states != null) {
            selectedType = states.getInt("key_select_page");
            musicId = states.getString("key_music_id");
            trackId = states.getString("key_track_id");
            afCode = states.getString("key_af_code");
        }

        // Offline leaves the screen in the connect-error state with the reconnect button.
        if (AdvertisingHelper.isNetworkAvailable(appContext)) {
            resetAndLoad(getSelectedType());
        } else {
            showConnectError();
        }
    }

    /**
     * Starts a fresh load: empties the old adapter and track list, installs a new adapter and
     * hides the list behind the progress view. The track id route wins over the music id route,
     * and with neither id the no-track state shows.
     */
    protected void resetAndLoad(final String type) {

        if (trackAdapter != null) {
            trackAdapter.clear();
        }
        if (trackList != null) {
            trackList.clear();
        }
        trackAdapter = new StoreTrackAdapter(appContext,
                R.layout.adapter_store_track_item);
        if (listView != null) {
            listView.setAdapter(trackAdapter);
        }

        // Hiding always applies; the list reappears when a load sets pendingListShown and asks to
        // show it.
        setListShownSafely(false);

        if (linkGroup != null) {
            linkGroup.setVisibility(View.VISIBLE);
        }

        // Paging starts again at the first track.
        trackOffset = 0;

        if (!TextUtils.isEmpty(trackId)) {
            loadTrackById();
        } else if (!TextUtils.isEmpty(musicId)) {
            loadTrackForType(type);
        } else {
            showNoTrackState();
        }

        // These run before the new load returns, so presentGroup is rebuilt from the music and
        // track still held, and then the strip's presents are cleared.
        rebuildPresentList();
        StoreAlbumFragment.refreshFooterLayout();
        if (presentWidget != null) {
            presentWidget.clearPresents();
        }
    }


    /**
     * Inflates the header and stores its widgets in fields; returns null without an inflater. The
     * placeholder jacket follows the tab: video, album when sIsAlbum is set, otherwise song.
     */
    protected View createHeaderView() {
        View headerView = null;
        if (inflater != null) {
            headerView = inflater.inflate(R.layout.adapter_store_track_header, null, false);

            reloadStoreButton = (Button) headerView.findViewById(R.id.store_track_button_reload_store);
            reloadStoreButton.setOnClickListener(this);
            mainInfoGroup = (LinearLayout) headerView.findViewById(R.id.store_track_group_maininfo);
            noInfoGroup = (LinearLayout) headerView.findViewById(R.id.store_track_group_noinfo);
            ratingTextGroup = (LinearLayout) headerView.findViewById(R.id.expand_rating_text_group);
            trackTitleText = (TextView) headerView.findViewById(R.id.store_track_text_tracktitle);
            loadMoreIcon  = (ImageView) headerView.findViewById(R.id.ic_loadMore);
            artistText = (TextView) headerView.findViewById(R.id.store_track_text_artist);
            artistGroup = (LinearLayout) headerView.findViewById(R.id.store_layout_track_text_artist);
            tieupLayout = (LinearLayout) headerView.findViewById(R.id.store_track_tieup_layout);
            tieupText = (TextView) headerView.findViewById(R.id.store_track_text_tieup);
            tieupMoreText = (TextView) headerView.findViewById(R.id.store_track_text_tieup_more);
            ratingText = (TextView) headerView.findViewById(R.id.store_expand_text_rating);
            ratingCountText = (TextView) headerView.findViewById(R.id.store_expand_text_rating2);
            ratingErrorText = (TextView) headerView.findViewById(R.id.store_expand_text_rating_error);
            noMessageText = (TextView) headerView.findViewById(R.id.store_track_text_nomessage);
            hiResNotSupportedText = (TextView) headerView.findViewById(R.id.store_track_text_not_support_hires);

            jacketImage = (ImageView) headerView.findViewById(R.id.store_track_image_jacket);
            hoverImage = (ImageView) headerView.findViewById(R.id.store_track_image_hover);
            trialImage = (ImageView) headerView.findViewById(R.id.store_track_image_trial);
            ratingBar = (RatingBar) headerView.findViewById(R.id.store_expand_ratingbar);

            if (selectedType == 1) {
                jacketImage.setImageResource(R.drawable.noimage_vi);
            } else if (sIsAlbum) {
                jacketImage.setImageResource(R.drawable.noimg_album_l);
            } else {
                jacketImage.setImageResource(R.drawable.noimage_music_l);
            }

            tieupLayout.setOnClickListener(this);
            ratingTextGroup.setOnClickListener(this);
            artistGroup.setOnClickListener(this);
            jacketImage.setOnClickListener(this);
            trialImage.setOnClickListener(this);
            hoverImage.setOnClickListener(this);
            ratingBar.setOnClickListener(this);
        }
        return headerView;
    }

    /** 楽曲の評価を取得して表示する */
    protected void updateTrialInfo() {

        ratingBar.setVisibility(View.GONE);
        ratingText.setVisibility(View.GONE);
        ratingCountText.setVisibility(View.GONE);
        ratingErrorText.setVisibility(View.GONE);
        ratingTextGroup.setVisibility(View.VISIBLE);

        new AsyncTask<Void, Void, ApiResult>() {
            @Override
            protected ApiResult doInBackground(final Void... params) {
                ApiResult response = null;
                if (appContext != null) {
                    if (!TextUtils.isEmpty(musicId)) {
                        final RateRequest request = new RateRequest(appContext, musicId, "MUSIC");
                        response = AppFrontApiHelper.request(appContext, request);
                    }
                }
                return response;
            }

            @Override
            protected void onPostExecute(final ApiResult response) {

                final Context context = appContext;

                // Results arriving after detach or after onDestroy cleared appContext are dropped.
                if (!isDetached() && context != null) {
                    if (response == null || response instanceof ApiError || response instanceof FailureResponse) {

                        if (ratingErrorText != null) {
                            ratingErrorText.setText(context.getString(R.string.store_track_review_failed));
                            ratingErrorText.setVisibility(View.VISIBLE);
                        }

                        if (ratingBar != null) {
                            ratingBar.setVisibility(View.GONE);
                        }

                        // Status codes -10 and -9 are also handed to ErrorResponseHandler; any
                        // other code only shows the failure text.
                        if (response instanceof ApiError) {
                            final ApiError apiError = (ApiError) response;
                            final int errorCode = apiError.getStatusCode();

                            switch (errorCode) {
                                case -10:
                                case -9:

                                    FragmentActivity activity = getActivity();
                                    if (activity instanceof BaseActivity) {
                                        ErrorResponseHandler.handleResultCode(
                                                (BaseActivity) activity, errorCode,
                                                apiError.getUrl(), null);
                                    }
                                    break;
                            }
                        }
                    } else if (response instanceof RateResponse) {
                        final Rating2 rating2 = ((RateResponse) response).getRating();

                        try {
                            // The score is drawn only when the rating is public and score and
                            // count both parse as positive numbers; a parse error on either jumps
                            // to the no-review text.
                            if (rating2 != null

                                    && !TextUtils.isEmpty(rating2.publicFlag)

                                    && (Boolean.parseBoolean(rating2.publicFlag))

                                    && !TextUtils.isEmpty(rating2.score)
                                    && (Float.valueOf(rating2.score) > 0)

                                    && !TextUtils.isEmpty(rating2.count)
                                    && (Integer.parseInt(rating2.count) > 0)) {

                                final float ratingF = Float.valueOf(rating2.score);
                                double decimal = 0;

                                // decimal is the score's fraction rounded half-up to one digit;
                                // number is the whole part. Example: 3.76 gives 0.8 and 3, so the
                                // bar shows 4.0; 3.34 gives 0.3 and 3, so 3.5; 3.24 gives 0.2 and
                                // stays at 3.0.
                                decimal = new BigDecimal(String.valueOf(ratingF % 1.0)).setScale(1,
                                        BigDecimal.ROUND_HALF_UP).doubleValue();

                                float number = new BigDecimal(String.valueOf(ratingF)).setScale(0,
                                        BigDecimal.ROUND_DOWN).floatValue();

                                /* 小数部を 0.5 刻みに丸める */
                                if (decimal >= 0.8) {
                                    number += 1;
                                } else if (decimal >= 0.3) {
                                    number += 0.5;
                                }

                                if (ratingText != null) {
                                    // The text shows the raw score string while the bar shows the
                                    // rounded value.
                                    ratingText.setText(context.getString(R.string.store_track_rate2, rating2.score));
                                    ratingText.setVisibility(View.VISIBLE);
                                }

                                if (ratingCountText != null) {
                                    if (context != null) {
                                        String title = context.getString(R.string.store_track_reviewcount, rating2.count);
                                        Spannable spannable = Spannable.Factory.getInstance().newSpannable(title);
                                        UnderlineSpan underlineSpan = new UnderlineSpan();
                                        // The whole review count text is underlined.
                                        spannable.setSpan(underlineSpan,
                                                0,
                                                title.length(),
                                                spannable.getSpanFlags(underlineSpan));
                                        ratingCountText.setText(spannable, TextView.BufferType.SPANNABLE);
                                    }

                                    ratingCountText.setVisibility(View.VISIBLE);

                                    // Kept for the rating group tap in onClick.
                                    reviewCount = Integer.parseInt(rating2.count);
                                }

                                if (ratingBar != null) {
                                    ratingBar.setRating(number);
                                    ratingBar.setVisibility(View.VISIBLE);
                                }
                            } else if (rating2 != null

                                    && !TextUtils.isEmpty(rating2.publicFlag)

                                    && (!Boolean.parseBoolean(rating2.publicFlag))) {
                                if (ratingErrorText != null) {
                                    ratingErrorText.setText(context.getString(R.string.store_track_privatereview));
                                    ratingErrorText.setVisibility(View.VISIBLE);
                                }

                            } else {
                                if (ratingBar != null) {
                                    ratingBar.setRating(0f);
                                    ratingBar.setVisibility(View.VISIBLE);
                                }
                            }
                        } catch (final NumberFormatException e) {
                            if (ratingErrorText != null) {
                                ratingErrorText
                                        .setText(context.getString(R.string.store_track_noreview));
                                ratingErrorText.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        }.execute();
    }

    /**
     * Chooses the ad frame category from the tab, or Album when albumTypeKey is set, and toggles
     * the all-device hi-res notice: shown for single and album on devices without hi-res support,
     * hidden for the other tabs, and left untouched on hi-res devices for single and album.
     */
    private void bindAdvertising(final View expandLayout) {
        // 広告枠を設定する
        ArrayList<Integer> imgIdList = new ArrayList<>();
        imgIdList.add(R.id.advertising_frame);
        if (TextUtils.isEmpty(albumTypeKey)) {
            // selectedType -1 is treated like the single tab; values above 4 bind no ads.
            switch (selectedType) {
                case -1:
                case 0:
                    AdvertisingHelper.showAdFrames(baseActivity, expandLayout,
                            appContext, inflater, imgIdList, "Single");
                    if (!isHiResDevice) {
                        setHiResSupportVisibility(expandLayout, View.VISIBLE);
                    }
                    break;
                case 1:
                    AdvertisingHelper.showAdFrames(baseActivity, expandLayout,
                            appContext, inflater, imgIdList, "VideoClip");
                    setHiResSupportVisibility(expandLayout, View.GONE);
                    break;
                case 2:
                    AdvertisingHelper.showAdFrames(baseActivity, expandLayout,
                            appContext, inflater, imgIdList, "Ringtone");
                    setHiResSupportVisibility(expandLayout, View.GONE);
                    break;
                case 3:
                    AdvertisingHelper.showAdFrames(baseActivity, expandLayout,
                            appContext, inflater, imgIdList, "IncomingVoice");
                    setHiResSupportVisibility(expandLayout, View.GONE);
                    break;
                case 4:
                    AdvertisingHelper.showAdFrames(baseActivity, expandLayout,
                            appContext, inflater, imgIdList, "Ringbacktone");
                    setHiResSupportVisibility(expandLayout, View.GONE);
                    break;
                default:
                    break;
            }

        } else {
            AdvertisingHelper.showAdFrames(baseActivity, expandLayout,
                    appContext, inflater, imgIdList,
                    "Album");
            if (!isHiResDevice) {
                setHiResSupportVisibility(expandLayout, View.VISIBLE);
            }
        }
    }

    /**
     * The given view must contain the notice text view.
     */
    private void setHiResSupportVisibility(final View view, final int visibility) {
        TextView albumSupportTxt = (TextView) view.findViewById(R.id.all_device_hires_support_txt);
        albumSupportTxt.setVisibility(visibility);
    }

    /**
     * Inflates the expand section, stores its widgets and creates the hi-res strip with this
     * fragment as listener. Ads are bound here only for album screens; song screens bind them once
     * music or track data arrives.
     */
    protected View createExpandView() {

        expandLayout = inflater.inflate(
                R.layout.include_store_track_expand, null, false);

        presentGroup = (LinearLayout) expandLayout.findViewById(R.id.store_expand_group_present);
        newPresentGroup = (LinearLayout) expandLayout.findViewById(R.id.store_expand_group_new_present);
        commentLayout = (RelativeLayout) expandLayout.findViewById(R.id.store_track_comment_layout);
        commentText = (TextView) expandLayout.findViewById(R.id.store_track_text_comment);
        commentMoreIcon = (ImageView) expandLayout.findViewById(R.id.store_track_comment_more);
        forwardLockLayout = (RelativeLayout) expandLayout
                .findViewById(R.id.store_track_forward_lock);
        highResGroup = (LinearLayout) expandLayout.findViewById(R.id.store_expand_group_high_resolution);
        // The strip gets the hi-res group as its container and reports present changes through
        // onPresentsChanged.
        presentWidget = new StoreProductsLayout(getActivity(), appContext, highResGroup);
        presentWidget.setListener(this);

        forwardLockLayout.setOnClickListener(this);
        commentLayout.setOnClickListener(this);
        wishlistButton = (TextView) expandLayout.findViewById(R.id.store_track_register_wishlist);
        wishlistButton.setOnClickListener(this);

        // A missing preference counts as a device without hi-res support.
        isHiResDevice = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean("is_support_hires_device", false);
        //album or single
        if (!TextUtils.isEmpty(albumTypeKey)) {
            bindAdvertising(expandLayout);
        }

        return expandLayout;
    }

    /**
     * Inflates the tab row; every tab routes to switchType through onClick.
     */
    protected View createMenuView() {
        final View menuView = inflater.inflate(
                R.layout.include_store_track_menu, null, false);

        singleButton = (Button) menuView.findViewById(R.id.store_track_button_single);
        singleButton.setOnClickListener(this);
        videoButton = (Button) menuView.findViewById(R.id.store_track_button_video);
        videoButton.setOnClickListener(this);
        ringtoneButton = (Button) menuView.findViewById(R.id.store_track_button_ringtone);
        ringtoneButton.setOnClickListener(this);
        voiceButton = (Button) menuView.findViewById(R.id.store_track_button_voice);
        voiceButton.setOnClickListener(this);
        rbtButton = (Button) menuView.findViewById(R.id.store_track_button_rbt);
        rbtButton.setOnClickListener(this);
        topControllerGroup = (LinearLayout) menuView.findViewById(R.id.store_track_group_topcontroller);

        return menuView;
    }

    /**
     * Wires the share buttons and links, hides the discount notice and its bar until needed, and
     * builds the recommend widget.
     */
    protected View createFooterView() {
        final View footer = inflater.inflate(R.layout.adapter_store_track_footer, null, false);

        footer.findViewById(R.id.store_expand_button_twitter).setOnClickListener(this);
        footer.findViewById(R.id.store_expand_button_facebook).setOnClickListener(this);
        footer.findViewById(R.id.store_expand_button_line).setOnClickListener(this);
        footer.findViewById(R.id.store_track_link_album).setOnClickListener(this);
        footer.findViewById(R.id.store_track_link_track).setOnClickListener(this);
        footer.findViewById(R.id.store_track_link_unlimited).setOnClickListener(this);
        footer.findViewById(R.id.store_track_link_description).setOnClickListener(this);
        footer.findViewById(R.id.store_track_link_gift).setOnClickListener(this);

        linkGroup = (LinearLayout) footer.findViewById(R.id.store_track_group_link);
        snsGroup  = (LinearLayout) footer.findViewById(R.id.store_track_group_sns);

        discountPurchaseText = (TextView) footer.findViewById(R.id.store_album_discount_purchase);
        discountPurchaseText.setOnClickListener(this);
        discountPurchaseText.setVisibility(View.GONE);

        discountPurchaseBar = (ImageView) footer
                .findViewById(R.id.store_album_discount_purchase_bar);
        discountPurchaseBar.setVisibility(View.GONE);

        albumPurchaseButton = (TextView) footer
                .findViewById(R.id.store_track_footer_album_purchase_button);
        albumPurchaseLayout = (LinearLayout) footer.findViewById(
                R.id.store_track_footer_album_purchase_layout);
        albumPurchaseButton.setOnClickListener(this);

        recommendWidget = new StoreRecommendLayout((BaseActivity) getActivity(), footer);
        recommendWidget.setHideRoot(true);


        // The subclass check chooses the album or song recommendation title.
        if (this instanceof StoreAlbumFragment) {
            recommendWidget.setTitle(appContext.getString(
                                        R.string.store_track_footer_recommend_album));
        } else {
            recommendWidget.setTitle(appContext.getString(
                             R.string.store_track_footer_recommend_music));
        }

        return footer;
    }

    /**
     * Removes all four footers and adds them back in the onViewCreated order, so a read-more row
     * removed by an earlier short page returns and the expand view is placed for the current tab.
     * Runs after tab changes, in bindTrackInfo and in the error handlers.
     */
    private void refreshFooterLayout() {
        listView.removeFooterView(reloadView);

        listView.removeFooterView(footerContainer);

        listView.removeFooterView(menuView);
        listView.removeFooterView(footerView);

        listView.addFooterView(reloadView);

        listView.addFooterView(footerContainer, null, false);

        placeExpandView();

        listView.addFooterView(menuView, null, false);
        listView.addFooterView(footerView, null, false);

        // After a rebuild the hi-res strip's container is hidden and the share group shown again.
        presentWidget.setContainerVisibility(View.GONE);
        snsGroup.setVisibility(View.VISIBLE);

    }

    /**
     * Hidden until appendTracks or loadAlbumList makes it visible.
     */
    protected View createReloadView() {
        View reloadView = inflater.inflate(R.layout.adapter_store_track_reload, null,
                false);
        reloadView.setVisibility(View.GONE);
        return reloadView;
    }

    // Single Product
    private void bindMusicInfo() {
        // Does nothing after detach, after onDestroy cleared appContext, or without music.
        if (isDetached() || appContext == null || music == null) {
            return;
        }

        // musicId follows the bound music, so later requests use the id the server returned.
        musicId = music.id;

        // Every music bind refreshes the rating.
        updateTrialInfo();

        // The Japanese title entry is shown; music.title must be non-null here.
        trackTitleText.setText(music.title.get("ja"));
        if (music.artist != null && music.artist.id != null) {
            artistId = music.artist.id;
        }

        String futurelineFirstLine = null;
        // The first comment line is the tie-up text. The more label is shown at once, and the
        // layout listener, after measuring, either keeps it with a clickable row or hides it and
        // disables the row.
        if (music.comment != null && music.comment.size() > 0) {
            futurelineFirstLine = music.comment.get(0);
            tieupText.setText(futurelineFirstLine);
            tieupText.setVisibility(View.VISIBLE);
            tieupText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (tieupText != null) {
                        // The listener removes itself on its first pass so it runs once per bind.
                        tieupText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    // ellipsizeToLines reports whether the text ran past three lines and shortens
                    // it when it did.
                    if (tieupText != null && ellipsizeToLines(tieupText, 3)) {
                        tieupLayout.setClickable(true);
                        tieupMoreText.setVisibility(View.VISIBLE);
                    } else {
                        tieupLayout.setClickable(false);
                        tieupLayout.setEnabled(false);
                        tieupMoreText.setVisibility(View.GONE);
                    }
                }
            });

            tieupMoreText.setVisibility(View.VISIBLE);

        } else {
            tieupLayout.setVisibility(View.GONE);
            tieupText.setVisibility(View.GONE);
            tieupMoreText.setVisibility(View.GONE);
        }


        // The explanation is shown only when non-empty and different from the tie-up line, so the
        // same text never appears twice.
        if ( (!TextUtils.isEmpty(music.commentExplanation))
             && (!TextUtils.equals(futurelineFirstLine, music.commentExplanation))) {
            if (commentLayout != null && commentText != null && commentMoreIcon != null) {
                commentLayout.setVisibility(View.VISIBLE);
                commentText.setText(music.commentExplanation);
                // On the first draw after the text is set the listener removes itself and makes
                // the row clickable with the more icon only when the text view reports an
                // ellipsis.
                commentText.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        commentText.getViewTreeObserver().removeOnPreDrawListener(this);
                        if (AdvertisingHelper.isTextEllipsized(commentText)) {
                            commentLayout.setClickable(true);
                            commentMoreIcon.setVisibility(View.VISIBLE);
                        } else {
                            commentLayout.setClickable(false);
                            commentMoreIcon.setVisibility(View.GONE);
                        }
                        return true;
                    }
                });
            }
        }  else if (commentLayout != null) {
            commentLayout.setVisibility(View.GONE);
        }

        /* ジャケット画像はトラック側で表示しない場合のみ楽曲情報から表示する */
        if ((!hasTrackId || selectedType != 0 || initialPage != 0 && initialPage != -1)
                && selectedType != 1) {
            if (music.link != null && music.link.containsKey("photo")
                    && music.link.get("photo") != null) {

                final Uri imgUri = Uri.parse(music.link.get("photo"));
                loadJacketImage(imgUri);
            } else {
                jacketImage.setImageResource(R.drawable.noimage_music_l);
            }
        }

        /* RBTの場合はプレゼントを表示しない */
        if (selectedType != 4 && music.presents != null && !music.presents.isEmpty()) {

            rebuildPresentList();
            rebuildPresents();

            if (trackAdapter != null && trackAdapter instanceof StoreTrackAdapter) {
                ((StoreTrackAdapter) trackAdapter).setForcePresents(true);
            }
        }

        // Hold flags are rebuilt from scratch; SINGLE and HIRES_SINGLE both count for the single
        // tab.
        hasSingle = false;
        hasVideo = false;
        hasRingtone = false;
        hasVoice = false;
        hasRbt = false;

        if (music.holds != null && !music.holds.isEmpty()) {

            for (final String hold : music.holds) {
                if (TextUtils.equals("SINGLE", hold)
                        || TextUtils.equals("HIRES_SINGLE", hold)) {
                    hasSingle = true;
                } else if (TextUtils.equals("VIDEO", hold)) {
                    hasVideo = true;
                } else if (TextUtils.equals("RINGTONE", hold)) {
                    hasRingtone = true;
                } else if (TextUtils.equals("VOICE", hold)) {
                    hasVoice = true;
                } else if (TextUtils.equals("RBT", hold)) {
                    hasRbt = true;
                }
            }
        }

        // The tab the screen was opened on is always enabled, even when the music's holds do not
        // list it.
        switch (initialPage) {
            case 0:
                hasSingle = true;
                break;
            case 1:
                hasVideo = true;
                break;
            case 2:
                hasRingtone = true;
                break;
            case 3:
                hasVoice = true;
                break;
            case 4:
                hasRbt = true;
                break;
            default:
                break;
        }


        // refreshPresents may rebuild the present list and start a present request for the current
        // type.
        refreshPresents();

        bindAdvertising(expandLayout);

        // The wishlist label is checked only for a logged-in member.
        if (LoginHelper.isLoggedIn(appContext)) {
            checkWishlistRegistered();
        }

    }

    /**
     * Returns true when the text runs past maxLines; the text is then cut with an ellipsis to the
     * summed width of the first two laid-out lines. Example: five lines with maxLines 3 returns
     * true and leaves about two lines of text. The TextView must already be laid out, since
     * getLayout is read.
     */
    protected boolean ellipsizeToLines(final TextView textView, final int maxLines) {
        final boolean isEllipsize = (maxLines < textView.getLineCount());
        if (isEllipsize) {
            float textLength = 0;
            for (int i = 0; i < 2; i++) {
                textLength += textView.getLayout().getLineMax(i);
            }
            textView.setText(TextUtils.ellipsize(textView.getText(),
                    textView.getPaint(), textLength, TextUtils.TruncateAt.END));
        }
        return isEllipsize;
    }

    /**
     * Binds the header to the track: aligns the tab with the track's delivery type, rebuilds
     * footers and ads for that tab, sets jacket, artist, forward-lock notice and trial controls,
     * and shows the main info group. Returns at once when detached, after onDestroy, or without a
     * track.
     */
    private void bindTrackInfo() {

        if (isDetached() || appContext == null || track == null) {
            return;
        }

        /* (選択しているタブ) ＝ (楽曲情報の配信種類) */
        if (TextUtils.equals("SINGLE", track.type)
                || TextUtils.equals("HIRES_SINGLE", track.type)) {
            selectedType = 0;
        } else if (TextUtils.equals("VIDEO", track.type)) {
            selectedType = 1;
        } else if (TextUtils.equals("RINGTONE", track.type)) {
            selectedType = 2;
        } else if (TextUtils.equals("VOICE", track.type)) {
            selectedType = 3;
        } else if (TextUtils.equals("RBT", track.type)) {
            selectedType = 4;
        }

        // An unrecognised track type leaves selectedType unchanged; footers and expand placement
        // are then rebuilt for the resulting tab.
        refreshFooterLayout();

        bindAdvertising(expandLayout);

        // Uses the track photo in the cases bindMusicInfo skips: entry by track id on the single
        // tab with initialPage 0 or -1, or the video tab. A video without a photo shows a
        // different placeholder depending on whether a trial exists.
        if (hasTrackId && selectedType == 0 && (initialPage == 0 || initialPage == -1) || selectedType == 1){
            if (track.link != null && track.link.containsKey("photo")
                    && track.link.get("photo") != null) {

                final Uri imgUri = Uri.parse(track.link.get("photo"));
                loadJacketImage(imgUri);
            } else {
                if (selectedType == 1) {
                    if (hasTrialForSelected()) {
                        jacketImage.setImageResource(R.drawable.btn_common_black);
                    } else {
                        jacketImage.setImageResource(R.drawable.noimage_vi);
                    }
                } else {
                    jacketImage.setImageResource(R.drawable.noimage_music_l);
                }
            }
        }

        /* アーティスト名表示 */
        String artistName = "";
        // The artist name prefers the Japanese entry of the localized name map, then the flat
        // artistName field.
        if ((track.artist != null) && (track.artist.name != null) && (!track.artist.name.isEmpty())) {
            artistName = track.artist.name.get("ja");
        } else if (!TextUtils.isEmpty(track.artistName)) {
            artistName = track.artistName;
        }

        if (!TextUtils.isEmpty(artistName)) {
            // An artist flagged exceptional is shown as plain text with no arrow and a disabled
            // row, so it opens no artist page; other artists are underlined and enabled.
            if (track.artist != null && Boolean.parseBoolean(track.artist.exceptionalArtistFlag)) {
                loadMoreIcon.setVisibility(View.GONE);
                artistText.setText(artistName);
                artistGroup.setEnabled(false);
            } else {
                loadMoreIcon.setVisibility(View.VISIBLE);
                Spannable spannable
                        = Spannable.Factory.getInstance().newSpannable(artistName);
                UnderlineSpan underlineSpan = new UnderlineSpan();
                spannable.setSpan(underlineSpan,
                        0,
                        artistName.length(),
                        spannable.getSpanFlags(underlineSpan));
                artistText.setText(spannable, TextView.BufferType.SPANNABLE);
                artistGroup.setEnabled(true);
            }
        } else {
            // INVISIBLE keeps the row's space in the header.
            artistGroup.setVisibility(View.INVISIBLE);
        }

        // An artistId from bindMusicInfo wins; the track's artist id fills it only while still
        // empty.
        if (TextUtils.isEmpty(artistId)) {
            if (track.artist != null && !TextUtils.isEmpty(track.artist.id)) {
                artistId = track.artist.id;
            }
        }

        if (4 != selectedType) {
            String duration = "";
            if (track.musicfiles != null) {
                for (final MusicFile mf : track.musicfiles) {
                    switch (selectedType) {
                        case 0:
                            if (TextUtils.equals("SINGLE", mf.type)
                                    || TextUtils.equals("HIRES_SINGLE", mf.type)) {
                                duration = mf.playTime;
                            }
                            break;
                        case 1:
                            if (TextUtils.equals("VIDEO", mf.type)) {
                                duration = mf.playTime;
                            }
                            break;
                        case 2:
                            if (TextUtils.equals("RINGTONE", mf.type)) {
                                duration = mf.playTime;
                            }
                            break;
                        case 3:
                            if (TextUtils.equals("VOICE", mf.type)) {
                                duration = mf.playTime;
                            }
                            break;
                        default:
                            break;
                    }
                    if (!TextUtils.isEmpty(duration)) {
                        break;
                    }
                }
            }

            try {
                if (!TextUtils.isEmpty(duration)) {
                    Double.parseDouble(duration);
                }
            } catch (final NumberFormatException e) {
            }
        }

        // The forward-lock notice shows only when the flag string parses as true.
        forwardLockLayout.setVisibility(View.GONE);
        if (Boolean.valueOf(track.forwardLock)) {
            forwardLockLayout.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(track.shortSound)) {
            if (Boolean.valueOf(track.shortSound)) {

            }
        }

        // A non-empty include price refreshes the present groups.
        if (track.price != null) {
            if (!TextUtils.isEmpty(track.price.get("include"))) {
                refreshPresents();
            }
        }

        /* 試聴がある場合のみ試聴できるようにする */
        if (hasTrialForSelected()) {
            // hasTrialForSelected only finds trials on the single and video tabs, so the other
            // tabs always disable the jacket and trial taps.
            jacketImage.setEnabled(true);
            trialImage.setEnabled(true);
            hoverImage.setEnabled(true);
            trialImage.setVisibility(View.VISIBLE);
        } else {
            jacketImage.setEnabled(false);
            trialImage.setEnabled(false);
            hoverImage.setEnabled(false);
            trialImage.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(track.onlineLimits)) {
            if (Boolean.parseBoolean(track.onlineLimits)) {
            }
        }

        // Swaps the no-info group for the main info group.
        showTrackInfo();
    }

    /**
     * Adds a page of tracks as rows on every tab but single. At most 9 entries are examined right
     * after the first track was fetched alone (offset 1) and 10 otherwise; only tracks with a
     * price, or with albumOnly present and false, become rows, yet every examined entry advances
     * trackOffset. Example: offset 1 and 12 returned tracks: 9 are examined and the offset becomes
     * 10.
     */
    private void appendTracks(final List<Track2> tracks, final boolean selfOff) {

        if (isDetached() || appContext == null) {
            return;
        }

        if (selectedType == 0) {
            return;
        }

        if (tracks != null && tracks.size() > 0) {
            final int fetchCount = (trackOffset == 1 ? 9 : 10);
            final int size = tracks.size() < fetchCount ? tracks.size() : fetchCount;

            for (int i = 0; i < size; i++) {
                if (trackList == null) {
                    trackList = new ArrayList<Track2>();
                }

                if (AdvertisingHelper.hasPrice(tracks.get(i))) {
                    trackList.add(tracks.get(i));
                    if (trackAdapter != null) {
                        trackAdapter.add(tracks.get(i));
                    }
                } else if (!TextUtils.isEmpty(tracks.get(i).albumOnly) &&
                        !Boolean.parseBoolean(tracks.get(i).albumOnly)) {
                    /* album only is false */
                    trackList.add(tracks.get(i));
                    if (trackAdapter != null) {
                        trackAdapter.add(tracks.get(i));
                    }
                }
            }
            trackOffset += size;
            // A page under 10 ends paging by removing the read-more row, unless selfOff marks a
            // first fetch that another request will follow.
            if (tracks.size() < 10 && !selfOff) {
                if (listView != null) {
                    listView.removeFooterView(reloadView);
                }
            } else {
                if (reloadView != null) {
                    reloadView.setVisibility(View.VISIBLE);
                }
                setReadMoreProgress(false);
            }
        } else {
            if (listView != null) {
                listView.removeFooterView(reloadView);
            }
        }
        if (trackAdapter != null) {
            trackAdapter.notifyDataSetChanged();
            pendingListShown = true;
        }
        // selfOff keeps the list hidden behind progress and hides the read-more row;
        // pendingListShown is already set, so the next load that asks to show the list reveals it.
        if (selfOff) {
            setListShownSafely(false);
            if (reloadView != null) {
                reloadView.setVisibility(View.GONE);
            }
        } else {
            setListShownSafely(true);
        }
    }

    /**
     * The ordinary page append, which reveals the list.
     */
    private void appendTracks(final List<Track2> tracks) {
        appendTracks(tracks, false);
    }

    /**
     * Downloads and decodes the jacket on a background thread; RGB_565 takes two bytes per pixel
     * instead of four. Any failure, including a bad URL, is logged and yields null, which shows
     * the placeholder for the current tab.
     */
    protected void loadJacketImage(final Uri uri) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(final Void... params) {
                Bitmap bitmap = null;
                try {
                    if (uri != null) {
                        final URL url = new URL(uri.toString());

                        // The skipping wrapper makes skip requests issued while decoding complete
                        // even when the network stream momentarily skips nothing.
                        final SkippingInputStream sis = new SkippingInputStream(url.openStream());
                        final BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inPreferredConfig = Bitmap.Config.RGB_565;
                        bitmap = BitmapFactory.decodeStream(sis, null, opts);

                    }

                } catch (final Exception e) {
                    Logger.logWarning(
                            TAG24, e.getClass().getName()
                                    + ": " + e.getMessage());
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(final Bitmap result) {
                // jacketImage is null after onDestroy, so a late result is dropped.
                if (jacketImage != null) {
                    if (result != null) {

                        jacketImage.setImageBitmap(result);

                    } else {
                        if (selectedType == 1) {
                            jacketImage.setImageResource(R.drawable.noimage_vi);
                        } else {
                            if (sIsAlbum) {
                                jacketImage.setImageResource(R.drawable.noimg_album_l);
                            } else {
                                jacketImage.setImageResource(R.drawable.noimage_music_l);
                            }
                        }
                    }
                }
            }

        }.execute();
    }

    /**
     * INVISIBLE rather than GONE keeps the read-more row's height steady while switching between
     * text and spinner.
     */
    protected void setReadMoreProgress(final boolean on) {
        if (reloadView != null) {
            final TextView readMoreText = (TextView) reloadView
                    .findViewById(R.id.read_more_text);
            final ProgressBar readMoreProgress = (ProgressBar) reloadView
                    .findViewById(R.id.read_more_progress);
            if (on) {
                readMoreText.setVisibility(View.INVISIBLE);
                readMoreProgress.setVisibility(View.VISIBLE);
            } else {
                readMoreText.setVisibility(View.VISIBLE);
                readMoreProgress.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The same toggle for any view that contains the read-more text and progress ids.
     */
    protected void setReadMoreProgress(final View view, final boolean visibility) {
        if (view != null) {
            TextView readMoreText = (TextView) view.findViewById(R.id.read_more_text);
            ProgressBar readMoreProgress = (ProgressBar) view.findViewById(R.id.read_more_progress);

            if (visibility) {
                readMoreText.setVisibility(View.INVISIBLE);
                readMoreProgress.setVisibility(View.VISIBLE);
            } else {
                readMoreText.setVisibility(View.VISIBLE);
                readMoreProgress.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Shows the present groups when the music, the track or the hi-res strip has presents, checked
     * in that order. The RBT tab never shows them, and nothing is hidden when all three are empty.
     */
    protected void refreshPresents() {

        if (selectedType != 4 && music != null && music.presents != null
                && !music.presents.isEmpty()) {
            showPresentGroups();
        } else if (selectedType != 4 && track != null && track.presents != null && !track.presents.isEmpty()) {
            showPresentGroups();
        } else if (selectedType != 4 && presentWidget != null && presentWidget.getPresents() != null && !presentWidget.getPresents().isEmpty()) {
            showPresentGroups();
        }
    }

    /**
     * Rebuilds presentGroup from the music's presents, then the track's, then the strip's,
     * skipping ids already taken. Example: music A, B and track B, C give rows A, B, C, with C
     * also in newPresentIds. On the RBT tab both groups are hidden and nothing is rebuilt.
     */
    protected void rebuildPresentList() {

        if(selectedType == 4)
        {
            presentGroup.setVisibility(View.GONE);
            newPresentGroup.setVisibility(View.GONE);
        } else {
            newPresents.clear();
            presentGroup.removeAllViews();
            // Fresh id lists; rebuildPresents and rebuildNewPresents rely on them to avoid
            // duplicates.
            presentIds = new ArrayList<String>();
            newPresentIds = new ArrayList<String>();

            final ArrayList<Present> presentList = new ArrayList<Present>();

            // add Present;
            if (music != null && music.presents != null) {
                for (final Present newPresent : music.presents) {
                    if (!presentIds.contains(newPresent.id)) {
                        presentList.add(newPresent);
                        presentIds.add(newPresent.id);
                    }
                }
            }

            if (track != null && track.presents != null) {
                for (final Present newPresent : track.presents) {
                    if (!presentIds.contains(newPresent.id)) {
                        presentList.add(newPresent);
                        presentIds.add(newPresent.id);
                        newPresentIds.add(newPresent.id);
                    }
                }
            }

            if (presentWidget != null) {
                if (presentWidget.getPresents() != null) {
                    if (presentWidget.getPresents().size() > 0) {
                        for (final Present newPresent : presentWidget.getPresents()) {
                            if (!presentIds.contains(newPresent.id)) {
                                presentList.add(newPresent);
                                presentIds.add(newPresent.id);
                                newPresentIds.add(newPresent.id);
                            }
                        }
                    }
                }
            }

            // noPresents makes the next rebuildPresents clear presentGroup first.
            if (presentList.isEmpty()) {
                noPresents = true;
            } else {

                noPresents = false;

                // The inflater comes from the application context, not the fragment's own
                // inflater.
                final LayoutInflater inflater = LayoutInflater.from(appContext);

                for (int i = 0; i < presentList.size(); i++) {
                    final Present presentItem = presentList.get(i);

                    if (presentItem == null) {
                        continue;
                    }

                    final View presentView = inflater.inflate(
                            R.layout.include_store_expand_present_item, null);

                    final TextView text = (TextView) presentView.findViewById(R.id.text);
                    final TextView productsNotMatch = (TextView) presentView.findViewById(R.id.present_not_match);

                    /* 複数形態配信の場合はテキスト表示 */
                    if (music != null
                            && music.presents != null
                            && music.presents.contains(presentItem)
                            && music.holds != null
                            && music.holds.size() > 1) {
                        productsNotMatch.setVisibility(View.VISIBLE);
                    } else {
                        productsNotMatch.setVisibility(View.GONE);
                    }

                    // The present id is stored as the text's tag; a tap on the row opens the
                    // present page for that id.
                    text.setTag(presentItem.id);
                    text.setText(presentItem.present);

                    presentView.findViewById(R.id.store_present_group)
                            .setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(final View v) {
                                            openWebPage(ExternalUrls.getPresentUrl(appContext,
                                                    presentItem.id));
                                        }
                                    });
                    presentGroup.addView(presentView);
                }

                // Every rebuild with at least one present starts another track request for the
                // current type to refresh the new-present group.
                loadPresentsForTrack(getSelectedType(), null);

            }
        }
    }

    protected void fixListIds(final View root) {
        final android.widget.ProgressBar progress = (android.widget.ProgressBar) root.findViewById(android.R.id.progress);
        final LinearLayout layout = (LinearLayout) progress.getParent();
        layout.setId(16711682);

        final ListView list = (ListView) root.findViewById(android.R.id.list);
        list.setItemsCanFocus(false);
        final ViewParent p = list.getParent();
        if (p instanceof FrameLayout) {
            ((FrameLayout) p).setId(16711683);
        } else   if (p instanceof RelativeLayout) {
            ((RelativeLayout) p).setId(16711683);
        }
    }

    /**
     * The loader scales every fetched bitmap to fill a square of the jacket dimension; the album
     * placeholder is decoded once here.
     */
    protected void initJacketLoader() {
        final Resources res = appContext.getResources();
        final int width = res.getDimensionPixelSize(R.dimen.store_track_jacket_image_size);
        final int height = res.getDimensionPixelSize(R.dimen.store_track_jacket_image_size);
        final Bitmap placeholder = BitmapFactory.decodeResource(res, R.drawable.noimg_album_l);

        imageLoader = new ImageLoader(placeholder) {
            @Override
            protected Bitmap loadBitmap(final Uri uri) {
                return AdvertisingHelper.scaleBitmapToFill(
                        super.loadBitmap(uri), width, height);
            }
        };
    }

    /**
     * Resets every tab to the normal background, enables each from its hold flag and highlights
     * the selected one; -1 highlights none.
     */
    private void updateTabSelection() {
        singleButton.setBackgroundResource(R.drawable.tab_common_selector);
        videoButton.setBackgroundResource(R.drawable.tab_common_selector);
        ringtoneButton.setBackgroundResource(R.drawable.tab_common_selector);
        voiceButton.setBackgroundResource(R.drawable.tab_common_selector);
        rbtButton.setBackgroundResource(R.drawable.tab_common_selector);

        singleButton.setEnabled(hasSingle);
        videoButton.setEnabled(hasVideo);
        ringtoneButton.setEnabled(hasRingtone);
        voiceButton.setEnabled(hasVoice);
        rbtButton.setEnabled(hasRbt);

        switch (selectedType) {
            case 0:
                singleButton.setBackgroundResource(R.drawable.tab_common_select);
                break;
            case 1:
                videoButton.setBackgroundResource(R.drawable.tab_common_select);
                break;
            case 2:
                ringtoneButton.setBackgroundResource(R.drawable.tab_common_select);
                break;
            case 3:
                voiceButton.setBackgroundResource(R.drawable.tab_common_select);
                break;
            case 4:
                rbtButton.setBackgroundResource(R.drawable.tab_common_select);
                break;
            default:
                break;
        }
    }

    /**
     * Maps the tab index to the API type string; -1 or any other value gives an empty string,
     * which the loaders treat as unknown and resolve from the response.
     */
    private String getSelectedType() {
        String type = "";
        switch (selectedType) {
            case 0:
                type = isHiResSingle ? "HIRES_SINGLE" : "SINGLE";
                break;
            case 1:
                type = "VIDEO";
                break;
            case 2:
                type = "RINGTONE";
                break;
            case 3:
                type = "VOICE";
                break;
            case 4:
                type = "RBT";
                break;
            default:
                break;
        }
        return type;
    }

    /**
     * Handles a tab tap; a tap on the current tab does nothing. Otherwise ads, tab highlight and
     * footers are redone for the new tab, sections hidden by an error state are shown again, and
     * the track state is dropped so resetAndLoad takes the music id route for the new type.
     */
    private void switchType(final int viewId) {
        final int oldType = selectedType;
        String type = null;
        switch (viewId) {
            case R.id.store_track_button_single:
                type = isHiResSingle ? "HIRES_SINGLE" : "SINGLE";
                selectedType = 0;
                break;
            case R.id.store_track_button_video:
                type = "VIDEO";
                selectedType = 1;
                break;
            case R.id.store_track_button_ringtone:
                type = "RINGTONE";
                selectedType = 2;
                break;
            case R.id.store_track_button_voice:
                type = "VOICE";
                selectedType = 3;
                break;
            case R.id.store_track_button_rbt:
                type = "RBT";
                selectedType = 4;
                break;
            default:
                break;
        }
        if (oldType != selectedType) {
            bindAdvertising(expandLayout);

            updateTabSelection();
            refreshFooterLayout();

            if (footerView != null) {
                footerView.setVisibility(View.VISIBLE);
            }
            if (expandView != null) {
                expandView.setVisibility(View.VISIBLE);
            }

            trackList = null;
            track = null;
            // Clearing trackId forces the music id route; key_first_track_id in the arguments
            // still pins track requests.
            trackId = null;
            trackOffset = 0;
            if (AdvertisingHelper.isNetworkAvailable(appContext)) {
                resetAndLoad(type);
            } else {
                showConnectError();
            }
        }
    }

    /**
     * Both groups end up visible before the list is rebuilt; rebuildPresentList hides them again
     * on the RBT tab.
     */
    public void showPresentGroups() {
        presentGroup.setVisibility(View.GONE);
        newPresentGroup.setVisibility(View.GONE);
        presentGroup.setVisibility(View.VISIBLE);
        newPresentGroup.setVisibility(View.VISIBLE);

        rebuildPresentList();
    }

    /**
     * Shares to LINE, Twitter or Facebook chosen by button id, storing the id first so the offline
     * dialog can retry the same share.
     */
    private void shareToSns(final int id, final boolean isTrackPage) {
        pendingSnsPost = id; // retry id
        if (!AdvertisingHelper.isNetworkAvailable(appContext)) {
            showOfflineDialog();

        } else {
            switch (id) {
                case R.id.store_expand_button_line:
                    if (isTrackPage) {
                        AnalyticsTracker.getInstance().trackEvent("SNS", "item_click",
                                "click_StoreTrack_LINE", 0);

                        Logger.logDebug("SNS-item_click",
                                "click_StoreTrack_LINE");

                    } else {
                        AnalyticsTracker.getInstance().trackEvent("SNS", "item_click",
                                "click_StoreAlbum_LINE", 0);
                        Logger.logDebug("SNS-item_click",
                                "click_StoreAlbum_LINE");
                    }
                    // Without the LINE app a not-found dialog is shown instead of sharing.
                    if (SnsShareHelper.isLineInstalled(appContext)) {
                        postToSns(3);
                    } else {
                        AnalyticsTracker.getInstance().trackEvent("SNS", "view", "view_sns_dialog_LINE", 0);
                        Logger.logDebug("SNS-view", "view_sns_dialog_LINE");
                        if (getActivity() instanceof BaseActivity) {
                            SnsShareHelper.showLineNotFoundDialog(
                                    (BaseActivity) getActivity());
                        }
                    }
                    break;
                case R.id.store_expand_button_twitter:

                    if (isTrackPage) {
                        AnalyticsTracker.getInstance().trackEvent("SNS",
                                "item_click",
                                "click_StoreTrack_Twitter", 0);
                        Logger.logDebug("SNS-item_click",
                                "click_StoreTrack_Twitter");
                    } else {
                        AnalyticsTracker.getInstance().trackEvent("SNS", "item_click",
                                "click_StoreAlbum_Twitter", 0);
                        Logger.logDebug("SNS-item_click",
                                "click_StoreAlbum_Twitter");
                    }
                    // Without a Twitter connection the connect screen starts, and pendingSnsAction
                    // 0 lets onStart post when the user comes back.
                    if (!SnsPreference.isTwitterConnected(appContext)) {
                        /* Twitter連携を行う */
                        pendingSnsAction = 0;
                        Intent twitter_intent = new Intent(getActivity(), TwitterActivity.class);
                        twitter_intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivityForResult(twitter_intent, 0);
                    } else {
                        postToSns(0);
                    }

                    break;
                case R.id.store_expand_button_facebook:
                    /* 連打防止 */
                    if (System.currentTimeMillis() - lastFacebookPostTime >= 5000L) {
                        lastFacebookPostTime = System.currentTimeMillis();

                        if (isTrackPage) {
                            AnalyticsTracker.getInstance().trackEvent("SNS", "item_click",
                                    "click_StoreTrack_Facebook", 0);
                            Logger.logDebug("SNS-item_click",
                                    "click_StoreTrack_Facebook");
                        } else {
                            AnalyticsTracker.getInstance().trackEvent("SNS",
                                    "item_click",
                                    "click_StoreAlbum_Facebook", 0);
                            Logger.logDebug("SNS-item_click",
                                    "click_StoreAlbum_Facebook");
                        }
                        postToSns(1);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    protected void showTrackInfo() {
        noInfoGroup.setVisibility(View.GONE);
        mainInfoGroup.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the no-info panel and hides main info, expand and footer sections. On the RBT tab of a
     * device without telephony it explains that and keeps the tabs; otherwise it shows the
     * no-music and hi-res texts and disables every tab. The read-more and footer rows leave the
     * list and the list is revealed.
     */
    protected void showNoTrackState() {
        mainInfoGroup.setVisibility(View.GONE);

        expandView.setVisibility(View.GONE);
        footerView.setVisibility(View.GONE);

        if (isRbtUnavailable() && selectedType == 4) {
            noMessageText.setText(
                    appContext.getString(R.string.store_track_not_support_rbt));

            updateTabSelection();
        } else {
            hiResNotSupportedText.setVisibility(View.VISIBLE);
            noMessageText.setText(
                    appContext.getString(R.string.store_track_nomusic));
            hiResNotSupportedText.setText(
                    appContext.getString(
                            R.string.store_track_device_not_support_hires));

            /* タブの色を元に戻す */
            singleButton.setBackgroundResource(R.drawable.tab_common_selector);
            videoButton.setBackgroundResource(R.drawable.tab_common_selector);
            ringtoneButton.setBackgroundResource(R.drawable.tab_common_selector);
            voiceButton.setBackgroundResource(R.drawable.tab_common_selector);
            rbtButton.setBackgroundResource(R.drawable.tab_common_selector);

            singleButton.setEnabled(false);
            videoButton.setEnabled(false);
            ringtoneButton.setEnabled(false);
            voiceButton.setEnabled(false);
            rbtButton.setEnabled(false);
        }

        noInfoGroup.setVisibility(View.VISIBLE);

        errorButton.setVisibility(View.VISIBLE);

        setReadMoreProgress(false);
        headerContainer.removeAllViews();
        footerContainer.removeAllViews();
        listView.removeFooterView(reloadView);
        listView.removeFooterView(footerView);
        setListShownSafely(true);
    }

    /**
     * True only on the RBT tab when AdvertisingHelper.hasTelephony returns false.
     */
    private boolean isRbtUnavailable() {
        if (selectedType == 4) {
            return !AdvertisingHelper.hasTelephony(appContext);
        }
        return false;
    }

    /**
     * Unlike showNoTrackState, the tabs follow the hold flags so another type can still be chosen,
     * and the footer rows stay in the list; links, share group and the reload-store button are
     * hidden.
     */
    protected void showErrorMessage(final String message) {
        mainInfoGroup.setVisibility(View.GONE);
        linkGroup.setVisibility(View.GONE);
        reloadStoreButton.setVisibility(View.GONE);
        snsGroup.setVisibility(View.GONE);
        noMessageText.setText(message);
        noInfoGroup.setVisibility(View.VISIBLE);

        updateTabSelection();

        setReadMoreProgress(false);
        headerContainer.removeAllViews();
        footerContainer.removeAllViews();
        listView.removeFooterView(reloadView);
        setListShownSafely(true);
    }

    /**
     * Used when the music holds several types, so the user can move to another tab.
     */
    protected void showNoTrack() {
        showErrorMessage(appContext.getString(R.string.store_track_notrack));
    }

    /**
     * Shown for the failure code that loadTrackForType and loadTrackById single out.
     */
    protected void showHiResUnsupported() {
        showErrorMessage(
                appContext.getString(R.string.store_track_not_support_hires));
    }

    /**
     * Requires a BaseActivity host.
     */
    protected void openWebPage(final String url) {
        final BaseActivity activity = (BaseActivity) getActivity();
        activity.openBrowser(url);
    }

    /**
     * Always shows the connect error; -10 and -9 are also passed to ErrorResponseHandler with the
     * request URL.
     */
    protected void handleApiError(final ApiError error) {
        showConnectError();

        final int errorCode = error.getStatusCode();
        switch (errorCode) {
            case -10:
            case -9:
                final FragmentActivity activity = getActivity();
                if (activity instanceof BaseActivity) {
                    ErrorResponseHandler.handleResultCode((BaseActivity) activity,
                            errorCode, error.getUrl(), null);
                }
                break;
        }
    }

    /**
     * Hides main info, expand and footer sections and fills the error panel from the server
     * response, then forwards code, description and URL to ErrorResponseHandler. Requires a
     * BaseActivity host.
     */
    protected void handleFailure(final FailureResponse response) {

        refreshFooterLayout();
        mainInfoGroup.setVisibility(View.GONE);
        expandView.setVisibility(View.GONE);
        footerView.setVisibility(View.GONE);

        errorDisplay.setVisibility(View.VISIBLE);
        errorSubText.setVisibility(View.VISIBLE);
        errorCodeText.setVisibility(View.VISIBLE);

        // The message and code come from getMessage and getCode of the response. The button
        // switches to the FAQ label, which onClick maps to the help page.
        errorSubText.setText(getString(R.string.error_server_message,
                response.getMessage()));
        errorCodeText.setText(getString(R.string.error_server_code,
                response.getCode()));
        errorButton.setText(R.string.error_button_faq);

        setListShownSafely(true);

        ErrorResponseHandler.handleServerCode((BaseActivity) getActivity(), response.getCode(), response.getDescription(), response.getUrl());
    }

    /**
     * The code line is INVISIBLE rather than GONE, keeping the panel's layout; the reconnect label
     * is what onClick compares against.
     */
    protected void showConnectError() {

        expandView.setVisibility(View.GONE);
        footerView.setVisibility(View.GONE);
        mainInfoGroup.setVisibility(View.GONE);

        errorDisplay.setVisibility(View.VISIBLE);
        errorSubText.setVisibility(View.VISIBLE);
        errorCodeText.setVisibility(View.INVISIBLE);

        errorSubText.setText(R.string.error_connect_message);
        errorButton.setText(R.string.error_button_reconnect);

        refreshFooterLayout();

        setListShownSafely(true);
    }

    /**
     * Called at the start of most load callbacks; it acts only while the error panel is showing,
     * and then restores footers, main info, expand and footer sections and reveals the list.
     */
    protected void hideErrorState() {
        if (errorDisplay.getVisibility() == View.VISIBLE) {

            setListShownSafely(true);
            refreshFooterLayout();

            if (mainInfoGroup != null) {
                mainInfoGroup.setVisibility(View.VISIBLE);
            }

            if (expandView != null) {
                expandView.setVisibility(View.VISIBLE);
            }
            if (footerView != null) {
                footerView.setVisibility(View.VISIBLE);
            }

            if (errorDisplay != null) {
                errorDisplay.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The dialog is built once and reused; the user cannot cancel it.
     */
    protected void showProgressDialog() {
        if (progressDialog == null) {
            final ProgressDialogFragment.Builder builder = new ProgressDialogFragment.Builder(getActivity());
            builder.setMessageResId(R.string.sns_msg_now_loading);
            progressDialog = builder.build();
            progressDialog.setCancelable(false);
        }
        progressDialog.show(getFragmentManager(), "progress");
    }

    /**
     * Any exception from dismiss is logged instead of propagated.
     */
    protected void dismissProgressDialog() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (final Exception e) {
                Logger.logErrorException(TAG24, e);
            }
        }
    }

    /**
     * Offline alert with a single reload button; its callback arrives in onPositive as
     * DIALOG_ID_RETRY.
     */
    private void showOfflineDialog() {
        final CommonDialogFragment commonDialog = CommonDialogFragment
                .newInstance(
                        android.R.drawable.ic_dialog_alert,
                        appContext.getString(R.string.dialog_title_outside_range),
                        appContext.getString(R.string.error_msg_offline),
                        new String[] {
                                appContext
                                        .getString(R.string.dialog_label_reload)
                        });
        commonDialog.setCallback(this, DIALOG_ID_RETRY);

        showDialog(commonDialog);
    }

    /**
     * Only the single and video tabs can have a trial, and the check uses the track's own type
     * string.
     */
    private boolean hasTrialForSelected() {
        boolean has = false;
        switch (selectedType) {
            case 0:
            case 1:
                if (track != null) {
                    has = hasTrialOfType(track.trials, track.type);
                }
                break;
        }
        return has;
    }

    /**
     * @param trials
     * @return 選択した type の試聴が存在するかどうか
     */
    public static boolean hasTrialOfType(final List<Trial> trials, final String type) {
        if ("SINGLE".equals(type)) {
            if (trials != null && !trials.isEmpty()) {
                for (final Trial t : trials) {
                    if ((TextUtils.equals("SINGLE", t.type))
                            && (TextUtils.equals("128", t.quality)
                                    || TextUtils.equals("320", t.quality))
                            && t.link != null
                            && !TextUtils.isEmpty(t.link.get("trialDownload"))) {
                        return true;
                    }
                }
            }
        } else if ("HIRES_SINGLE".equals(type)) {
            if (trials != null && !trials.isEmpty()) {
                for (final Trial t : trials) {
                    if ((TextUtils.equals("HIRES_SINGLE", t.type))
                            && (TextUtils.equals("128", t.quality)
                                    || TextUtils.equals("320", t.quality))
                            && t.link != null
                            && !TextUtils.isEmpty(t.link.get("trialDownload"))) {
                        return true;
                    }
                }
            }
        } else if ("VIDEO".equals(type)) {
            if (trials != null && !trials.isEmpty()) {
                for (final Trial t : trials) {
                    if ((TextUtils.equals("VIDEO", t.type))
                            && (TextUtils.equals("64", t.quality)
                                    || TextUtils.equals("128", t.quality))
                            && t.link != null
                            && !TextUtils.isEmpty(t.link.get("trialDownload"))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True when at least two delivery types are held; the loaders then call showNoTrack, which
     * keeps other tabs usable, instead of showNoTrackState.
     */
    private boolean hasMultipleHolds() {
        int holdCount = 0;
        if (hasSingle)
            holdCount++;
        if (hasVideo)
            holdCount++;
        if (hasRingtone)
            holdCount++;
        if (hasVoice)
            holdCount++;
        if (hasRbt)
            holdCount++;
        if (holdCount < 2)
            return false;

        return true;
    }

    /**
     * Song-level trial, hi-res when the screen was opened for hi-res.
     */
    private TrialParcelable getMusicTrialParcel() {
        return PlayerLauncher.musicToTrialHires(music, isHiResSingle);
    }

    /**
     * Trial of the bound track, with the music passed along.
     */
    private TrialParcelable getTrackTrialParcel() {
        return PlayerLauncher.trackToTrial(track, music);
    }

    // Single Product
    protected void loadMusicDetail() {
        // Fetches the music detail after loadTrackById bound a track. On success the music is
        // bound, then either the single track's other-type presents, hi-res strip and albums load,
        // or the track page for the tab and the other held types load. Errors show the no-track
        // state; -10 and -9 go to ErrorResponseHandler and -5, -2 and -1 show the connect error.
        new AsyncTask<Void, Void, ApiResult>() {
            @Override
            protected ApiResult doInBackground(final Void... params) {
                ApiResult response = null;

                if (appContext != null) {
                    if (!TextUtils.isEmpty(musicId)) {
                        final MusicDetailRequest request = new MusicDetailRequest(appContext,
                                musicId);

                        // The affiliate code, or else the tab's screen id, is attached to the
                        // request.
                        request.addAffiliate(getScreenId());
                        response = AppFrontApiHelper.request(appContext, request);
                    }
                }

                return response;
            }

            @Override
            protected void onPostExecute(final ApiResult response) {
                if (isDetached() || appContext == null) {
                    return;
                }

                hideErrorState();

                if (response == null || response instanceof ApiError
                        || response instanceof FailureResponse) {
                    showNoTrackState();

                    if (response instanceof ApiError) {
                        final ApiError apiError = (ApiError) response;
                        final int errorCode = apiError.getStatusCode();

                        switch (errorCode) {
                            case -10:
                            case -9:
                                final FragmentActivity activity = getActivity();
                                if (activity instanceof BaseActivity) {
                                    ErrorResponseHandler.handleResultCode(
                                            (BaseActivity) activity, errorCode,
                                            apiError.getUrl(), null);
                                }
                                break;

                            case -5:
                            case -2:
                            case -1:
                                showConnectError();
                                break;
                            default:
                                break;
                        }
                    }
                } else if (response instanceof MusicDetailResponse) {
                    // The affiliate code serves the first music request only.
                    afCode = null;
                    final Music2 nextMusic = ((MusicDetailResponse) response).getMusic();

                    if (nextMusic != null) {
                        music = nextMusic;
                        bindMusicInfo();
                        // A new batch of other-type present loads starts here.
                        presentLoadCount = 0;
                        if (track != null && (TextUtils.equals("SINGLE", track.type)
                                || TextUtils.equals("HIRES_SINGLE", track.type))) {
                            // Other types' presents are requested pinned to the bound track id.
                            loadHoldsFromTrack("SINGLE", track.id);
                            presentWidget.setForcePresents((nextMusic.presents != null) && (nextMusic.presents.size() > 0) ? true : false);
                            presentWidget.loadTracksForTrack(music.id, track);
                            loadAlbumList();
                        } else {
                            pendingPresents.clear();
                            loadTracksByType(getSelectedType());
                            loadOtherHoldTypes(getSelectedType());
                        }

                        // Recommendations load once per music id.
                        if (!TextUtils.isEmpty(musicId) && recommendWidget != null) {
                            if (!recommendWidget.isMusicId(musicId)) {
                                recommendWidget.loadByMusicId(musicId);
                            }
                        }
                    } else {
                        showNoTrackState();
                    }
                }
            }
        }.execute();
    }

    /**
     * Requests tracks of every other held type except RBT; both single types are requested
     * together as ALL_SINGLE.
     */
    public void loadOtherHoldTypes(String type) {
        if (!type.equals("SINGLE") && !type.equals("HIRES_SINGLE") && hasSingle) {
            loadNextTracks("ALL_SINGLE");
        }

        if (!type.equals("VIDEO") && hasVideo) {
            loadNextTracks("VIDEO");
        }

        if (!type.equals("RINGTONE") && hasRingtone) {
            loadNextTracks("RINGTONE");
        }

        if (!type.equals("VOICE") && hasVoice) {
            loadNextTracks("VOICE");
        }
    }

    /**
     * Music id route: fetches the music detail, binds it, then loads the first track of the tab's
     * type through loadTrackWithType and the presents of the other held types.
     */
    protected void loadTrackForType(final String type) {
        new AsyncTask<Void, Void, ApiResult>() {
            @Override
            protected ApiResult doInBackground(final Void... params) {
                ApiResult response = null;

                if (appContext != null) {
                    if (!TextUtils.isEmpty(musicId)) {

                        final MusicDetailRequest request = new MusicDetailRequest(appContext,
                                musicId);

                        request.addAffiliate(getScreenId());
                        response = AppFrontApiHelper.request(appContext, request);
                    }
                }

                return response;
            }

            @Override
            protected void onPostExecute(final ApiResult response) {
                // Set before the detach check, so even a dropped result lets the next reveal
                // request show the list.
                pendingListShown = true;
                if (isDetached() || appContext == null) {
                    return;
                }

                hideErrorState();

                if (response != null && !(response instanceof ApiError)
                        && !(response instanceof FailureResponse)) {
                    if (response instanceof MusicDetailResponse) {
                        afCode = null;
                        final Music2 nextMusic = ((MusicDetailResponse) response).getMusic();

                        if (nextMusic != null) {
                            music = nextMusic;
                            bindMusicInfo();
                            // With no type, or hi-res single, the type comes from the holds in the
                            // order SINGLE, HIRES_SINGLE, VIDEO, RINGTONE, VOICE, RBT. Example:
                            // holds VIDEO and HIRES_SINGLE with no type give HIRES_SINGLE and set
                            // isHiResSingle; a hi-res request for music that also holds SINGLE
                            // falls back to SINGLE.
                            if (TextUtils.isEmpty(type) || "HIRES_SINGLE".equals(type)) {
                                String newType;
                                ArrayList<String> holds = music.holds;
                                if (holds != null && !holds.isEmpty()) {
                                    if (holds.contains("SINGLE")) {
                                        newType = "SINGLE";
                                    } else if (holds.contains("HIRES_SINGLE")) {
                                        newType = "HIRES_SINGLE";
                                        isHiResSingle = true;
                                    } else if (holds.contains("VIDEO")) {
                                        newType = "VIDEO";
                                    } else if (holds.contains("RINGTONE")) {
                                        newType = "RINGTONE";
                                    } else if (holds.contains("VOICE")) {
                                        newType = "VOICE";
                                    } else if (holds.contains("RBT")) {
                                        newType = "RBT";
                                    } else {
                                        newType = type;
                                    }
                                } else {
                                    newType = type;
                                }
                                pendingPresents.clear();
                                presentLoadCount = 0;
                                // The music's typical track pins the request only when its type
                                // equals the chosen type.
                                String id = TextUtils.equals(newType, music.typicalTrackType) ? music.typicalTrackId : null;
                                loadTrackWithType(newType, id);
                                loadHoldsFromMusic(newType, nextMusic);
                            } else {
                                pendingPresents.clear();
                                presentLoadCount = 0;
                                String id = TextUtils.equals(type, music.typicalTrackType) ? music.typicalTrackId : null;
                                loadTrackWithType(type, id);
                                loadHoldsFromMusic(type, nextMusic);
                            }

                        } else {
                            showNoTrackState();
                        }
                    }
                } else if (response instanceof FailureResponse
                        && "ACMSTRC10004".equals(((FailureResponse) response).getCode())) {
                    // This failure code shows the hi-res unsupported message instead of the
                    // no-track state.
                    showHiResUnsupported();
                } else {
                    showNoTrackState();

                    if (response instanceof ApiError) {
                        final ApiError apiError = (ApiError) response;
                        final int errorCode = apiError.getStatusCode();

                        switch (errorCode) {
                            case -10:
                            case -9:
                                final FragmentActivity activity = getActivity();
                                if (activity instanceof BaseActivity) {
                                    ErrorResponseHandler.handleResultCode(
                                            (BaseActivity) activity, errorCode,
                                            apiError.getUrl(), null);
                                }
                                break;

                            case -5:
                            case -2:
                            case -1:
                                showConnectError();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }.execute();
    }

    /**
     * Requests one track of each other held type pinned to the music's typical track, collecting
     * their presents; RBT is never requested.
     */
    public void loadHoldsFromMusic(String type, Music2 music) {
        if (!type.equals("SINGLE") && !type.equals("HIRES_SINGLE") && hasSingle) {
            loadPresentsByType("ALL_SINGLE", music.typicalTrackId);
        }
        if (!type.equals("VIDEO") && hasVideo) {
            loadPresentsByType("VIDEO", music.typicalTrackId);
        }
        if (!type.equals("RINGTONE") && hasRingtone) {
            loadPresentsByType("RINGTONE", music.typicalTrackId);
        }
        if (!type.equals("VOICE") && hasVoice) {
            loadPresentsByType("VOICE", music.typicalTrackId);
        }
    }

    /**
     * Same as loadHoldsFromMusic but pinned to the given track id.
     */
    public void loadHoldsFromTrack(String pendingType, String pendingId) {
        if (!pendingType.equals("SINGLE") && !pendingType.equals("HIRES_SINGLE") && hasSingle) {
            loadPresentsByType("ALL_SINGLE", pendingId);
        }
        if (!pendingType.equals("VIDEO") && hasVideo) {
            loadPresentsByType("VIDEO", pendingId);
        }
        if (!pendingType.equals("RINGTONE") && hasRingtone) {
            loadPresentsByType("RINGTONE", pendingId);
        }
        if (!pendingType.equals("VOICE") && hasVoice) {
            loadPresentsByType("VOICE", pendingId);
        }
    }

    /**
     * Fetches the first track (offset 0, count 1) of the given type. The entry track id pins the
     * request whenever the arguments hold key_first_track_id; only when the key is absent does the
     * typical track id pin it, so an empty stored value pins nothing.
     */
    private void loadTrackWithType(final String type, final String typicalTrackId) {
        new AsyncTask<Void, Void, ApiResult>() {
            @SuppressLint("UseSparseArrays")
            @Override
            protected ApiResult doInBackground(final Void... params) {
                ApiResult response = null;

                if (appContext != null && !TextUtils.isEmpty(musicId)) {

                    final MusicTracksRequest request = new MusicTracksRequest(appContext, musicId,
                            0, 1);

                    request.setType(type);

                    if (getArguments() != null && getArguments().containsKey("key_first_track_id")) {
                        String trackId = getArguments().getString("key_first_track_id");
                        if (!TextUtils.isEmpty(trackId)) {
                            request.setTrackId(trackId);
                        }
                    } else if (!TextUtils.isEmpty(typicalTrackId)){
                        request.setTrackId(typicalTrackId);
                    }
                    response = AppFrontApiHelper.request(appContext, request);
                }

                return response;
            }

            @Override
            protected void onPostExecute(final ApiResult response) {
                if (isDetached() || appContext == null) {
                    return;
                }

                hideErrorState();

                if (response == null || response instanceof ApiError
                        || response instanceof FailureResponse) {
                    // A failure shows showNoTrack when several types are held, so the user can
                    // switch tabs, else the no-track state.
                    if (hasMultipleHolds()) {
                        showNoTrack();
                    } else {
                        showNoTrackState();
                    }

                    if (response instanceof ApiError) {

                        if (hasMultipleHolds()) {
                            showNoTrack();
                        } else {
                            showNoTrackState();
                        }

                        final ApiError apiError = (ApiError) response;
                        final int errorCode = apiError.getStatusCode();

                        switch (errorCode) {
                            case -10:
                            case -9:
                                final FragmentActivity activity = getActivity();
                                if (activity instanceof BaseActivity) {
                                    ErrorResponseHandler.handleResultCode(
                                            (BaseActivity) activity, errorCode,
                                            apiError.getUrl(), null);
                                }
                                break;
                            case -5:
                            case -2:
                            case -1:
                                showConnectError();
                                break;
                            default:
                                break;
                        }
                    }
                } else if (response instanceof TrackListResponse) {
                    // Local list that shadows the field; the field is filled through appendTracks.
                    List<Track2> trackList = ((TrackListResponse) response).getTracks();
                    Track2 track = null;

                    if (trackList != null && trackList.size() > 0) {
                        // With no type given, the tab follows the first track's type.
                        if (!TextUtils.isEmpty(type)) {
                            track = trackList.get(0);
                        } else {
                            track = trackList.get(0);
                            if (track != null) {
                                if (TextUtils.equals("SINGLE", track.type)
                                        || TextUtils.equals("HIRES_SINGLE", track.type)) {
                                    selectedType = 0;
                                } else if (TextUtils.equals("VIDEO", track.type)) {
                                    selectedType = 1;
                                } else if (TextUtils.equals("RINGTONE", track.type)) {
                                    selectedType = 2;
                                } else if (TextUtils.equals("VOICE", track.type)) {
                                    selectedType = 3;
                                } else if (TextUtils.equals("RBT", track.type)) {
                                    selectedType = 4;
                                }
                            }
                        }
                    }

                    // One track is consumed, so the next page starts at offset 1.
                    trackOffset = 1;
                    if (track != null) {
                        StoreTrackFragment.this.track = track;

                        bindTrackInfo();

                        // Single tab: rows are the parent albums and the hi-res strip loads for
                        // this track. Other tabs: the first track is added without revealing the
                        // list, then loadTrackPage fetches the rest.
                        if (selectedType == 0) {
                            loadAlbumList();
                            presentWidget.setForcePresents((music.presents != null) && (music.presents.size() > 0) ? true : false);
                            presentWidget.loadTracksForTrack(music.id, track);
                        } else {
                            if (!isRbtUnavailable()) {
                                appendTracks(trackList, true);
                                trackOffset = 1;
                                loadTrackPage(type, typicalTrackId);
                            } else {
                                showNoTrackState();
                            }
                        }

                        // Recommendations load once per music; when already loaded for this music
                        // the section is shown or hidden by whether it has entries.
                        if (!TextUtils.isEmpty(musicId) && recommendWidget != null) {
                            if (!recommendWidget.isMusicId(musicId)) {
                                recommendWidget.loadByMusicId(musicId);
                            } else {
                                if (!TextUtils.isEmpty(musicId) && recommendWidget != null
                                        && recommendWidget.isLoaded()) {
                                    if (recommendWidget.getMusicList() != null
                                            && recommendWidget.getMusicList().size() > 0) {
                                        recommendWidget.showContents();
                                    } else {
                                        recommendWidget.hideContents();
                                    }
                                }
                            }
                        }
                    } else {
                        // An empty track list is handled like a failed request.
                        if (hasMultipleHolds()) {
                            showNoTrack();
                            recommendWidget.hideContents();
                        } else {
                            showNoTrackState();
                        }

                    }
                }
            }
        }.execute();
    }

    /**
     * Fetches one track of another delivery type, pinned to trackId when given, and appends its
     * presents to pendingPresents for rebuildPresents. Failures take the same no-track and error
     * paths as loadTrackWithType.
     */
    private void loadPresentsByType(final String type, final String trackId) {
        new AsyncTask<Void, Void, ApiResult>() {
            @SuppressLint("UseSparseArrays")
            @Override
            protected ApiResult doInBackground(final Void... params) {
                ApiResult response = null;

                if (appContext != null && !TextUtils.isEmpty(musicId)) {

                    final MusicTracksRequest request = new MusicTracksRequest(appContext, musicId,
                            0, 1);

                    request.setType(type);
                    if (!TextUtils.isEmpty(trackId)) {
                        request.setTrackId(trackId);
                    }
                    response = AppFrontApiHelper.request(appContext, request);
                }

                return response;
            }

            @Override
            protected void onPostExecute(final ApiResult response) {
                if (isDetached() || appContext == null) {
                    return;
                }

                hideErrorState();

                if (response == null || response instanceof ApiError
                        || response instanceof FailureResponse) {
                    if (hasMultipleHolds()) {
                        showNoTrack();
                    } else {
                        showNoTrackState();
                    }
                    if (response instanceof ApiError) {
                        if (hasMultipleHolds()) {
                            showNoTrack();
                        } else {
                            showNoTrackState();
                        }
                        final ApiError apiError = (ApiError) response;
                        final int errorCode = apiError.getStatusCode();

                        switch (errorCode) {
                            case -10:
                            case -9:
                                final FragmentActivity activity = getActivity();
                                if (activity instanceof BaseActivity) {
                                    ErrorResponseHandler.handleResultCode(
                                            (BaseActivity) activity, errorCode,
                                            apiError.getUrl(), null);
                                }
                                break;
                            case -5:
                            case -2:
                            case -1:
                                showConnectError();
                                break;
                            default:
                                break;
                        }
                    }
                } else if (response instanceof TrackListResponse) {
                    presentLoadCount++;
                    List<Track2> trackList = ((TrackListResponse) response).getTracks();

                    if (trackList != null && trackList.size() > 0 && !TextUtils.isEmpty(type)) {
                        final Track2 track = trackList.get(0);
                        if (track != null && track.presents != null && track.presents.size() > 0) {
                            pendingPresents.addAll(track.presents);
                            rebuildPresents();
                        } else {
                            rebuildPresents();
                        }
                    }
                    // Every successful response resets the shared paging offset to 1.
                    trackOffset = 1;

                }
            }
        }.execute();
    }

    /**
     * First page of the type, with no typical track.
     */
    private void loadTracksByType(String type) {
        loadTrackPage(type, null);
    }

    /**
     * Loads the other type through loadHoldPresents, which only feeds presents.
     */
    private void loadNextTracks(String trackType) {
        loadHoldPresents(trackType, null);
    }

    /**
     * Fetches up to 10 tracks of the type from trackOffset, pinned as in loadTrackWithType. Tracks
     * of the type other than the bound one become rows on tabs other than single, never for RBT on
     * a device without telephony.
     */
    private void loadTrackPage(final String type, final String typicalTrackId) {
        new AsyncTask<Void, Void, ApiResult>() {
            @SuppressLint("UseSparseArrays")
            @Override
            protected ApiResult doInBackground(final Void... params) {
                ApiResult response = null;

                if (appContext != null && !TextUtils.isEmpty(musicId)) {

                    final MusicTracksRequest request = new MusicTracksRequest(appContext, musicId,
                            trackOffset, 10);

                    request.setType(type);
                    if (getArguments() != null && getArguments().containsKey("key_first_track_id")) {
                        String trackId = getArguments().getString("key_first_track_id");
                        if (!TextUtils.isEmpty(trackId)) {
                            request.setTrackId(trackId);
                        }
                    } else if (!TextUtils.isEmpty(typicalTrackId)){
                        request.setTrackId(typicalTrackId);
                    }
                    response = AppFrontApiHelper.request(appContext, request);

                }
                return response;
            }

            @Override
            protected void onPostExecute(final ApiResult response) {
                if (isDetached() || appContext == null) {
                    return;
                }

                hideErrorState();

                if (response == null) {
                    showConnectError();
                } else if (response instanceof TrackListResponse) {
                    ArrayList<Track2> tracks = null;
                    final List<Track2> trackList = ((TrackListResponse) response).getTracks();
                    if (trackList != null && trackList.size() > 0) {

                        // An empty type is resolved from the first returned track, which also sets
                        // the tab.
                        String trackType = type;
                        if (TextUtils.isEmpty(trackType)) {
                            final Track2 first = trackList.get(0);

                            if (first != null) {
                                if (TextUtils.equals("SINGLE", first.type)
                                        || TextUtils.equals("HIRES_SINGLE", first.type)) {
                                    selectedType = 0;
                                } else if (TextUtils.equals("VIDEO", first.type)) {
                                    selectedType = 1;
                                } else if (TextUtils.equals("RINGTONE", first.type)) {
                                    selectedType = 2;
                                } else if (TextUtils.equals("VOICE", first.type)) {
                                    selectedType = 3;
                                } else if (TextUtils.equals("RBT", first.type)) {
                                    selectedType = 4;
                                }

                                trackType = first.type;
                            }
                        }

                        tracks = new ArrayList<Track2>();

                        /* 表示中のトラック以外を追加する */
                        for (Track2 item : trackList) {
                            // Only tracks of the resolved type that differ from the bound track
                            // are kept, and with no bound track none are. Example: bound T1 and
                            // response T1, T2, T3 keep T2 and T3.
                            if (TextUtils.equals(trackType, item.type)) {
                                if (track != null &&
                                    (!TextUtils.equals(track.id, item.id))) {

                                    tracks.add(item);
                                }
                            }
                        }
                    }

                    if (tracks != null && !tracks.isEmpty()) {
                        if (!TextUtils.equals("SINGLE", type) &&
                            !TextUtils.equals("HIRES_SINGLE", type)) {
                            if (!TextUtils.equals("RBT", type) ||
                                !isRbtUnavailable()) {
                                appendTracks(tracks);
                            }
                        }

                        // The single tab loads the parent albums next; other tabs reveal the list.
                        if (selectedType == 0) {
                            loadAlbumList();
                        } else {
                            pendingListShown = true;
                            setListShownSafely(true);
                        }

                    } else {
                        // An empty page ends paging: the spinner stops and the read-more row is
                        // removed.
                        setReadMoreProgress(false);

                        if (listView != null
                                && reloadView != null) {

                            listView.removeFooterView(reloadView);
                        }

                        pendingListShown = true;
                        setListShownSafely(true);
                    }

                    // Tabs are refreshed because the tab may have been resolved from the response.
                    updateTabSelection();
                } else if (response instanceof ApiError) {
                    // ApiError and FailureResponse go to their handlers; a null response showed
                    // the connect error above.
                    handleApiError((ApiError) response);
                } else if (response instanceof FailureResponse) {
                    handleFailure((FailureResponse) response);
                }
            }
        }.execute();
    }

    /** 他の配信形態のトラックを取得し、プレゼントを追加表示する */
    private void loadHoldPresents(final String type, final String typicalTrackId) {
        new AsyncTask<Void, Void, ApiResult>() {
            @SuppressLint("UseSparseArrays")
            @Override
            protected ApiResult doInBackground(final Void... params) {
                // Requests up to 11 tracks of the type from the current offset, pinned as in
                // loadTrackWithType.
                ApiResult response = null;

                if (appContext != null && !TextUtils.isEmpty(musicId)) {

                    final MusicTracksRequest request = new MusicTracksRequest(appContext, musicId,
                            trackOffset, 11);

                    request.setType(type);
                    if (getArguments() != null && getArguments().containsKey("key_first_track_id")) {
                        String trackId = getArguments().getString("key_first_track_id");
                        if (!TextUtils.isEmpty(trackId)) {
                            request.setTrackId(trackId);
                        }
                    } else if (!TextUtils.isEmpty(typicalTrackId)){
                        request.setTrackId(typicalTrackId);
                    }
                    response = AppFrontApiHelper.request(appContext, request);

                }
                return response;
            }

            @Override
            protected void onPostExecute(final ApiResult response) {
                // The response is counted even when it is dropped after detach.
                presentLoadCount++;
                if (isDetached() || appContext == null) {
                    return;
                }

                hideErrorState();

                if (response == null) {
                    showConnectError();
                } else if (response instanceof TrackListResponse) {
                    final List<Track2> trackList = ((TrackListResponse) response).getTracks();
                    if (trackList != null && trackList.size() > 0) {

                        String trackType = type;
                        // An empty type is resolved from the first track, which also changes the
                        // tab.
                        if (TextUtils.isEmpty(trackType)) {
                            final Track2 first = trackList.get(0);

                            if (first != null) {
                                if (TextUtils.equals("SINGLE", first.type)
                                        || TextUtils.equals("HIRES_SINGLE", first.type)) {
                                    selectedType = 0;
                                } else if (TextUtils.equals("VIDEO", first.type)) {
                                    selectedType = 1;
                                } else if (TextUtils.equals("RINGTONE", first.type)) {
                                    selectedType = 2;
                                } else if (TextUtils.equals("VOICE", first.type)) {
                                    selectedType = 3;
                                } else if (TextUtils.equals("RBT", first.type)) {
                                    selectedType = 4;
                                }

                                trackType = first.type;
                            }
                        }

                        // Each track of the matching type starts a rebuildPresents pass; since
                        // rebuildPresents skips ids already shown, repeated passes add nothing
                        // twice.
                        for (Track2 item : trackList) {
                            if (TextUtils.equals(trackType, item.type)) {
                                if (track != null && !TextUtils.equals(track.id, item.id)) {
                                    if (track.presents != null && track.presents.size() > 0) {
                                        pendingPresents.addAll(track.presents);
                                        rebuildPresents();
                                        continue;
                                    }
                                    rebuildPresents();
                                    continue;
                                }
                                rebuildPresents();
                            }
                        }
                    }
                } else if (response instanceof ApiError) {
                    handleApiError((ApiError) response);
                } else if (response instanceof FailureResponse) {
                    handleFailure((FailureResponse) response);
                }
            }
        }.execute();
    }

    /**
     * Fetches up to 11 tracks of the current type from the start and gathers all their presents
     * into newPresents, replacing the previous set, then renders them in the new-present group.
     */
    private void loadPresentsForTrack(final String type, final String typicalUID){

        new AsyncTask<Void, Void, ApiResult>() {
            @SuppressLint("UseSparseArrays")
            @Override
            protected ApiResult doInBackground(final Void... params) {
                ApiResult response = null;

                if (appContext != null && !TextUtils.isEmpty(musicId)) {

                    final MusicTracksRequest request = new MusicTracksRequest(appContext, musicId,
                            0, 11);


                    request.setType(type);
                    if (getArguments() != null && getArguments().containsKey("key_first_track_id")) {
                        String trackId = getArguments().getString("key_first_track_id");
                        if (!TextUtils.isEmpty(trackId)) {
                            request.setTrackId(trackId);
                        }
                    } else if (!TextUtils.isEmpty(typicalUID)){
                        request.setTrackId(typicalUID);
                    }
                    response = AppFrontApiHelper.request(appContext, request);

                }
                return response;
            }

            @Override
            protected void onPostExecute(final ApiResult response) {
                if (isDetached() || appContext == null) {
                    return;
                }

                hideErrorState();

                if (response == null) {
                    showConnectError();
                } else if (response instanceof TrackListResponse) {
                    newPresents.clear();
                    List<Track2> trackList = ((TrackListResponse) response).getTracks();
                    if (trackList != null && trackList.size() > 0) {
                        for (Track2 item : trackList) {
                            if (item.presents != null) {
                                newPresents.addAll(item.presents);
                            }
                        }
                        rebuildNewPresents();
                    }
                } else if (response instanceof ApiError) {
                    handleApiError((ApiError) response);
                } else if (response instanceof FailureResponse) {
                    handleFailure((FailureResponse) response);
                }
            }
        }.execute();
    }

    /**
     * Renders newPresents in newPresentGroup, skipping duplicates and any id already in
     * presentGroup. Example: presentGroup ids A, B, C and new presents B, D, D, E render D and E.
     * The group hides when nothing remains, and on the RBT tab both groups hide.
     */
    protected void rebuildNewPresents() {


        if(selectedType == 4)
        {

            newPresentGroup.setVisibility(View.GONE);
            presentGroup.setVisibility(View.GONE);

        } else {

            newPresentGroup.removeAllViews();
            final ArrayList<Present> presents = new ArrayList<Present>();
            // Local id list for this pass; the field of the same name is read through
            // StoreTrackFragment.this.
            final ArrayList<String> presentIds = new ArrayList<String>();

            if (newPresents != null && newPresents.size() > 0) {

                newPresentGroup.setVisibility(View.VISIBLE);

                for (final Present newPresent : newPresents) {
                    if ((!presentIds.contains(newPresent.id))
                            && (!StoreTrackFragment.this.presentIds.contains(newPresent.id))) {
                        presents.add(newPresent);
                        presentIds.add(newPresent.id);
                    }
                }
            }

            if (presents.isEmpty()) {
                newPresentGroup.setVisibility(View.GONE);
            } else {
                final LayoutInflater inflater = LayoutInflater.from(appContext);
                for (int i = 0, iSize = presents.size(); i < iSize; i++) {
                    final Present presentItem = presents.get(i);

                    if (presentItem == null) {
                        continue;
                    }

                    final View presentView = inflater.inflate(
                            R.layout.include_store_expand_new_present_item, null);

                    final TextView text = (TextView) presentView.findViewById(R.id.text);
                    text.setTag(presentItem.id);
                    text.setText(presentItem.present);

                    presentView.findViewById(R.id.store_present_group)
                            .setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(final View v) {
                                            openWebPage(ExternalUrls.getPresentUrl(appContext,
                                                    presentItem.id));
                                        }
                                    });
                    newPresentGroup.addView(presentView);
                }
            }
        }
    }

    /**
     * Appends pendingPresents not shown yet to presentGroup and records their ids, so repeated
     * calls add only new entries. When rebuildPresentList found no presents, existing rows and ids
     * are cleared first. The RBT tab hides both groups.
     */
    protected void rebuildPresents() {

        if (selectedType == 4) {
            presentGroup.setVisibility(View.GONE);
            newPresentGroup.setVisibility(View.GONE);
        } else {

            if(presentGroup.getVisibility() == View.GONE)
            {
                presentGroup.setVisibility(View.VISIBLE);
            }

            if(noPresents)
            {
                presentGroup.removeAllViews();
                presentIds.clear();
                presentGroup.setVisibility(View.GONE);
            }


            ArrayList<Present> presents = new ArrayList<Present>();

            final LayoutInflater inflater = LayoutInflater.from(appContext);

            if (pendingPresents != null && pendingPresents.size() > 0) {
                // presentIds is null when rebuildPresentList has never built it.
                if (presentIds == null) {
                    presentIds = new ArrayList<String>();
                }
                for (final Present pendingPresent : pendingPresents) {
                    if ((!presentIds.contains(pendingPresent.id))) {
                        presents.add(pendingPresent);
                        presentIds.add(pendingPresent.id);
                    }
                }

            }

            if (!presents.isEmpty()) {
                if(presents.size() > 0)
                {
                    presentGroup.setVisibility(View.VISIBLE);
                }
                for (int i = 0, iSize = presents.size(); i < iSize; i++) {

                    final Present presentItem = presents.get(i);

                    if (presentItem == null) {
                        continue;
                    }

                    final View presentView = inflater.inflate(
                            R.layout.include_store_expand_orther_present_item, null);

                    final TextView text = (TextView) presentView.findViewById(R.id.text);
                    text.setTag(presentItem.id);
                    text.setText(presentItem.present);

                    presentView.findViewById(R.id.store_present_group)
                            .setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(final View v) {
                                            openWebPage(ExternalUrls.getPresentUrl(appContext,
                                                    presentItem.id));
                                        }
                                    });
                    presentGroup.addView(presentView);
                }
            }
        }
    }

    /**
     * Track id route: fetches the track, takes its music when none is held, binds the track, adds
     * a non-single track as the only row without revealing the list, then calls loadMusicDetail
     * for the rest.
     */
    private void loadTrackById() {
        new AsyncTask<Void, Void, ApiResult>() {
            @Override
            protected ApiResult doInBackground(final Void... params) {
                ApiResult response = null;
                if (appContext != null && !TextUtils.isEmpty(trackId)) {
                    final TrackRequest trackRequest = new TrackRequest(appContext, trackId);
                    response = AppFrontApiHelper.request(appContext, trackRequest);
                }
                return response;
            }

            @Override
            protected void onPostExecute(final ApiResult response) {
                pendingListShown = true;
                if (isDetached() || appContext == null) {
                    return;
                }

                hideErrorState();

                if (response != null && !(response instanceof ApiError)
                        && !(response instanceof FailureResponse)) {
                    if (response instanceof TrackResponse) {
                        final Track2 nextTrack = ((TrackResponse) response).getTrack();

                        if (nextTrack != null) {
                            track = nextTrack;
                            // A music already held is kept; otherwise the track's embedded music
                            // is used.
                            if (music == null && track.music != null) {
                                music = track.music;
                            }
                            if (music != null) {
                                musicId = music.id;

                                bindTrackInfo();

                                // On the RBT tab of a device without telephony the no-track state
                                // replaces the row; the music detail is still requested.
                                if (!isRbtUnavailable()) {
                                    if (!"SINGLE".equalsIgnoreCase(nextTrack.type)
                                            && !"HIRES_SINGLE".equalsIgnoreCase(nextTrack.type)) {
                                        final List<Track2> trackList = new ArrayList<Track2>();
                                        trackList.add(nextTrack);

                                        appendTracks(trackList, true);
                                    }
                                } else {
                                    showNoTrackState();
                                }


                                loadMusicDetail();
                            } else {
                                showNoTrackState();
                            }
                        } else {
                            showNoTrackState();
                        }
                    }
                } else if (response instanceof FailureResponse
                        && "ACMSTRC10004".equals(((FailureResponse) response).getCode())) {
                    showHiResUnsupported();
                } else {
                    // On error the no-track state shows only when no music is held, and
                    // showNoTrack only when no track is held; otherwise the bound content stays on
                    // screen.
                    if (music == null) {
                        showNoTrackState();
                    } else if (track == null) {
                        showNoTrack();
                    }

                    if (response instanceof ApiError) {
                        final ApiError apiError = (ApiError) response;
                        final int errorCode = apiError.getStatusCode();

                        switch (errorCode) {
                            case -10:
                            case -9:
                                final FragmentActivity activity = getActivity();
                                if (activity instanceof BaseActivity) {
                                    ErrorResponseHandler.handleResultCode(
                                            (BaseActivity) activity, errorCode,
                                            apiError.getUrl(), null);
                                }
                                break;

                            case -5:
                            case -2:
                            case -1:
                                showConnectError();
                                break;
                            default:
                                break;

                        }
                    }
                }
            }
        }.execute();
    }

    private void loadAlbumList() {
        // Single tab only: loads the parent albums and, for a logged-in member, discount prices
        // for those albums and the bound track's album. Other tabs just reveal the list.
        if (selectedType == 0) {
            new AsyncTask<Void, Void, ApiResult>() {
                @Override
                protected ApiResult doInBackground(final Void... params) {
                    ApiResult response = null;

                    if (appContext != null && !TextUtils.isEmpty(musicId)) {

                        // First 10 parent albums of the music.
                        final MusicParentAlbumsRequest parentRequest = new MusicParentAlbumsRequest(
                                appContext,
                                musicId,
                                0,
                                10);

                        response = AppFrontApiHelper.request(appContext, parentRequest);

                        // The albums are flattened and stored in the field on the background
                        // thread; without an adapter the response is dropped and nothing is shown.
                        if (response instanceof ParentAlbumListResponse) {
                            if (trackAdapter == null) {
                                response = null;
                            } else {
                                final List<ParentAlbum2> parentAlbumList = ((ParentAlbumListResponse) response)
                                        .getParentAlbums();
                                List<Album2> albumList = new ArrayList<Album2>();

                                if (parentAlbumList != null && parentAlbumList.size() > 0) {
                                    for (final ParentAlbum2 album : parentAlbumList) {
                                        albumList.addAll(album.getAlbumList());
                                    }
                                }

                                StoreTrackFragment.this.albumList = albumList;

                                ArrayList<String> albumIds = new ArrayList<String>();
                                if (albumList != null && albumList.size() > 0) {
                                    for (final Album2 album : albumList) {
                                        if (!TextUtils.isEmpty(album.id)) {
                                            albumIds.add(album.id);
                                        }
                                    }

                                    // The bound track's album id is added so its discount is
                                    // fetched too.
                                    if (track != null && track.album != null && track.album.id != null
                                            && albumIds.indexOf(track.album.id) == -1) {
                                        albumIds.add(track.album.id);
                                    }

                                    /* ログイン中は割引価格を取得する */
                                    if (LoginHelper.isLoggedIn(appContext)) {
                                        // The member auth token comes from default shared
                                        // preferences; without it no discount request is made and
                                        // the parent album response is kept.
                                        String token = PreferenceManager.getDefaultSharedPreferences(appContext)
                                                .getString("key_recocoku_member_auth_token", null);
                                        if (!TextUtils.isEmpty(token) && albumIds.size() != 0) {
                                            RecommendDiscountRequest recDisReq = new RecommendDiscountRequest(appContext,
                                                    token, "ALBUM",
                                                    albumIds, 0, albumIds.size());
                                            recDisReq.setEp(true);

                                            final ApiResult res = AppFrontApiHelper.request(appContext, recDisReq);
                                            // Only a discount album list replaces the response;
                                            // any other result keeps the parent album response.
                                            if (res instanceof AlbumListResponse4) {
                                                response = res;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    return response;
                }

                @Override
                protected void onPostExecute(final ApiResult response) {

                    // Nothing is drawn once the adapter is gone or the fragment has left.
                    if (trackAdapter == null || isDetached() || appContext == null) {
                        return;
                    }

                    List<Album2> updatedAlbumList = new ArrayList<Album2>();
                    if (response == null) {
                        setReadMoreProgress(false);
                        showConnectError();
                    } else if ((response instanceof AlbumListResponse4)
                            || (response instanceof ParentAlbumListResponse)) {
                        // With discount data, each album matched by id to a discounted album with
                        // a differing price is replaced by that copy, keeping the original
                        // typeList, and its id recorded in pricedAlbumIds. Example: albums A and B
                        // with A at 2000 and discounted 1800 give A', B and priced ids [A]. The
                        // bound track's album can be replaced the same way.
                        if (response instanceof AlbumListResponse4) {

                            pricedAlbumIds = new ArrayList<String>();
                            List<Album2> discountedAlbums = ((AlbumListResponse4) response).getAlbums();
                            if (discountedAlbums != null) {
                                boolean trackFound = false;
                                boolean discountFound = false;
                                for (Album2 album : albumList) {
                                    for (Album2 discountedAlbum : discountedAlbums) {
                                        if (!trackFound && track != null && track.album != null &&
                                        TextUtils.equals(track.album.id, discountedAlbum.id)) {
                                            if(hasDiscountPrice(discountedAlbum)) {
                                                track.album = discountedAlbum;
                                                hasDiscountedAlbum = true;
                                            }
                                            trackFound = true;
                                        }
                                        if (!TextUtils.isEmpty(album.id) &&
                                                album.id.equals(discountedAlbum.id)) {
                                            if(hasDiscountPrice(discountedAlbum)) {
                                                discountedAlbum.typeList = album.typeList;
                                                updatedAlbumList.add(discountedAlbum);
                                                pricedAlbumIds.add(discountedAlbum.id);
                                                discountFound = true;
                                            }
                                            if (trackFound) {
                                                break;
                                            }
                                        }
                                    }
                                    if (!discountFound) {
                                        updatedAlbumList.add(album);
                                    } else
                                        discountFound = false;

                                    trackFound = true;
                                }
                            }
                        }

                        if (albumList != null && albumList.size() > 0) {
                            if (trackAdapter == null) {
                                return;
                            }
                            ((StoreTrackAdapter) trackAdapter).setAlbumMode(true);
                            trackAdapter.clear();
                            if (updatedAlbumList != null && updatedAlbumList.size() > 0) {
                                albumList = updatedAlbumList;
                            }
                            // Albums are sorted with ItemComparator(0) and the first 10 become
                            // rows in album mode.
                            Collections.sort(albumList, new ItemComparator(0));

                            final int size = albumList.size() < 10
                                    ? albumList.size()
                                    : 10;

                            for (int i = 0; i < size; i++) {
                                trackAdapter.add(albumList.get(i));
                            }

                            if (listView != null
                                    && reloadView != null) {
                                // The read-more row is removed; album rows do not page.
                                listView.removeFooterView(reloadView);
                            }

                            if (reloadView != null) {
                                reloadView.setVisibility(View.VISIBLE);
                            }
                        } else if (listView != null && reloadView != null) {
                            listView.removeFooterView(reloadView);
                        }

                        if (trackAdapter != null) {
                            trackAdapter.notifyDataSetChanged();
                            pendingListShown = true;
                        }

                        setListShownSafely(true);
                        // The single tab stays selected and the tabs are refreshed.
                        selectedType = 0;
                        updateTabSelection();
                    } else if (response instanceof ApiError) {
                        final ApiError apiError = (ApiError) response;
                        setReadMoreProgress(false);
                        handleApiError(apiError);
                    } else if (response instanceof FailureResponse) {
                        final FailureResponse failureError = (FailureResponse) response;
                        setReadMoreProgress(false);
                        handleFailure(failureError);
                    }
                }
            }.execute();
        } else {
            pendingListShown = true;
            setListShownSafely(true);
        }
    }

    /**
     * True when both include prices parse to non-negative integers and differ. Examples: 2000 and
     * 1800 give true, 2000 and 2000 false; a missing or unparsable value counts as -1 and gives
     * false.
     */
    private boolean hasDiscountPrice(Album2 album){
        int include = -1;
        int includeD = -1;
        if(album!=null &&
                album.price !=null && album.discountPrice !=null){
            String includePrice = album.price.get("include");
            String includeDPrice = album.discountPrice.get("include");
            try {
                if (!TextUtils.isEmpty(includePrice)) {
                    include = Integer.parseInt(includePrice);
                }
                if (!TextUtils.isEmpty(includeDPrice)) {
                    includeD = Integer.parseInt(includeDPrice);
                }
            } catch (NumberFormatException e){
            }
            if (include > -1 && includeD > -1 && includeD < include) {
                return true;
            } else if (include > -1 && includeD > -1 && include < includeD) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks for login first through dialog 431, whose negative button starts login and sets
     * sPendingAction 1. A logged-in member sees the registration dialog for the music's artist in
     * artist-search state, at most once until a registration callback arrives.
     */
    protected void checkMyArtistRegister() {
        if (!LoginHelper.isLoggedIn(appContext)) {
            showCommonDialogRes(431,
                    android.R.drawable.ic_dialog_info,
                    R.string.dialog_title_confirm, R.string.myartist_login_confirm,
                    new Integer[] {R.string.cancel, R.string.dialog_label_login_go});
            return;
        }

        if (music != null) {
            int registState =  MyArtistRegisterDialogFragment.RegisterState.STATE_LOGIN.getCode();
            if (LoginHelper.isLoggedIn(appContext)) {
                registState =  MyArtistRegisterDialogFragment.RegisterState.STATE_ARTIST_SEARCH.getCode();
            }
           Artist2 artist = music.artist;
            if (artist != null&&canShowMyArtistDialog) {
                showMyArtistRegister(registState, 8,
                        artist.id, artist.name.get("ja"), TAG24);
                canShowMyArtistDialog = false;
            }
        }
    }

    /**
     * Sends a registration event with the given label; any exception from the tracker is ignored.
     */
    protected void logMyArtistRegister(String id) {
        if (id != null) {
            try {
                AnalyticsTracker.getInstance().trackEvent("My_Artist",
                        "register", id, 0);
            } catch (Exception e) {}
        }
    }

    @Override
    public void onRegisterSucceeded(String artistId, String artistName) {
        canShowMyArtistDialog = true;
        // The label sent is the class tag.
        logMyArtistRegister(TAG24);
    }

    @Override
    public void onRegisterFailed(ResultCode resultCode, String msg) {
        // A failed registration lets the dialog be shown again.
        canShowMyArtistDialog = true;
    }

    /**
     * Adds the music to the wishlist. Without login a confirmation dialog shows and nothing is
     * sent; its negative button starts login with sPendingAction 2.
     */
    protected void registerWishlist() {

        Logger.logDebug(TAG24, "registWishList()");

        if (!LoginHelper.isLoggedIn(appContext)) {
            showCommonDialogRes(DIALOG_WISHLIST_CONFIRM,
                    android.R.drawable.ic_dialog_info,
                    R.string.dialog_title_confirm,
                    R.string.wishlist_login_confirm,
                    new Integer[] {R.string.cancel, R.string.dialog_label_login_go});

            return;
        }

        new AsyncTask<Void, Void, ApiResult>() {
            @Override
            protected ApiResult doInBackground(final Void... params) {
                ApiResult response = null;

                if (appContext != null && !TextUtils.isEmpty(musicId)) {
                    // The device id is sent as the member access token, together with the stored
                    // session and token.
                    String apsMemberAccesstoken = DeviceInfo.getInstance().getParams().getDeviceId(appContext);
                    final WishlistPostRequest request = new WishlistPostRequest(appContext,
                            PreferenceStore.getFrontSession(appContext),
                            PreferenceStore.getAppFront2Token(appContext),
                            apsMemberAccesstoken,
                            "MUSIC",
                            musicId);
                    response = AppFrontApiHelper.request(
                            appContext, request);
                }
                return response;
            }

            @Override
            protected void onPostExecute(final ApiResult response) {

                if (isDetached() || !isAdded() || appContext == null) {
                    return;
                }

                if (response != null && response instanceof WishResponse) {
                    final jp.alvono.android.store.conn.appfront.v2.response.data.WishResponse wishItem = ((WishResponse) response).getWish();
                    // Only a REGISTERED status updates the button.
                    if (wishItem != null && TextUtils.equals("REGISTERED", wishItem.status)) {
                        markWishlistRegistered();
                    }
                }

                if (response instanceof ApiError) {
                    final ApiError error = (ApiError) response;
                    final int errorCode = error.getStatusCode();

                    switch (errorCode) {
                        case -10:
                        case -9:
                            FragmentActivity activity = getActivity();
                            if (activity instanceof BaseActivity) {
                                ErrorResponseHandler.handleResultCode((BaseActivity) activity,
                                        errorCode, error.getUrl(), null);
                            }
                            break;

                        default:
                            break;
                    }
                }

                if (response != null && response instanceof FailureResponse) {
                    final FailureResponse failureResponse = (FailureResponse) response;

                    final String errorCode = failureResponse.getCode();
                    // The server code selects the reaction; codes not listed are ignored.
                    switch (errorCode) {
                        case "MEMSCMN19102":
                            // 未ログインエラー
                            showCommonDialogRes(DIALOG_WISHLIST_CONFIRM,
                                    android.R.drawable.ic_dialog_info,
                                    R.string.dialog_title_confirm, R.string.wishlist_login_confirm,
                                    new Integer[] {R.string.cancel, R.string.dialog_label_login_go});
                            break;

                        case "WLAPIE00102":
                            // wishlist limit error
                            showAlertDialog(433, R.string.dialog_title_confirm,
                                    R.string.wishlist_regist_failure_over);
                            break;

                        default:
                            break;
                    }

                }
            }
        }.execute();
    }

    /**
     * @return アフィリエイトコード、なければ表示中の種類に応じた画面ID
     */
    protected String getScreenId() {
        // Null while no tab is selected and no affiliate code exists.
        String screenId = null;

        if (!TextUtils.isEmpty(afCode)) {
            screenId = afCode;
        } else {
            switch (selectedType) {
                case 0:
                    screenId = "5099010006";
                    break;
                case 1:
                    screenId = "5099010010";
                    break;
                case 2:
                    screenId = "5099010008";
                    break;
                case 3:
                    screenId = "5099010009";
                    break;
                case 4:
                    screenId = "5099010011";
                    break;
                default:
                    break;
            }
        }
        return screenId;
    }

    /**
     * @param mode 0: Twitter, 1: Facebook, 3: LINE
     */
    protected void postToSns(final int mode) {
        // Shows a progress dialog, collects title, artist, page URL and image URL in the
        // background, in that order in the result array, and hands them to the chosen channel.
        showProgressDialog();

        new AsyncTask<Void, Void, String[]>() {
            private long startTime;

            @Override
            protected String[] doInBackground(final Void... params) {

                String music_id = null;
                String music_title = null;
                String artist_name = null;

                // Prefers the bound music; otherwise uses the track's embedded music, with the
                // track's flat artist name before its localized one.
                if (music != null) {
                    music_id = music.id;
                    if (music.title != null) {
                        if (music.title.containsKey("ja")) {
                            music_title = music.title.get("ja");
                        }
                    }

                    if (music.artist != null &&
                        music.artist.name != null) {
                        if (music.artist.name.containsKey("ja")) {
                            artist_name = music.artist.name.get("ja");
                        }
                    }
                } else if (track != null) {
                    if (track.music != null) {
                        music_id = track.music.id;

                        if (track.music.title != null) {
                            if (track.music.title.containsKey("ja")) {
                                music_title = track.music.title.get("ja");
                            }
                        }

                        artist_name = track.artistName;
                        if (TextUtils.isEmpty(artist_name) && track.artist != null &&
                                (track.artist.name != null && !track.artist.name.isEmpty())) {
                            artist_name = track.artist.name.get("ja");
                        }
                    }
                }

                String page_url = null;
                String image_url = null;
                // The page URL is the affiliate URL for this channel and music id.
                page_url = getSnsPageUrl(mode, music_id);

                Logger.logDebug(TAG24, "getMusicPageUrl end: "
                        + (System.currentTimeMillis() - startTime) + "ms");

                // LINEアプリ起動の場合は画像パスを取得しない
                if (mode != 3) {
                    // ページの og:image から画像URLを取得する
                    image_url = fetchOgImageUrl(page_url, userAgent);
                    // The value comes from raw page HTML, so escaped ampersands are turned back.
                    image_url = SnsShareHelper
                            .unescapeHtmlAmpersand(image_url);
                }

                Logger.logDebug(TAG24, "getSourceText end: "
                        + (System.currentTimeMillis() - startTime) + "ms");

                String[] result = new String[] {
                        music_title,
                        artist_name,
                        page_url,
                        image_url
                };
                return result;
            }

            private String userAgent;

            @Override
            protected void onPreExecute() {
                // The WebView is created in onPreExecute, on the UI thread, only to read the
                // default user agent, and is destroyed at once.
                final WebView webview = new WebView(appContext);
                final WebSettings settings = webview.getSettings();

                userAgent = settings.getUserAgentString();
                webview.destroy();

                /* デバッグ用 開始時間 */
                startTime = System.currentTimeMillis();
                Logger.logDebug(TAG24, "sns post request start.");
            }

            @Override
            protected void onPostExecute(final String[] result) {

                // LINE gets text built from title, artist and page URL; Twitter gets the feed
                // dialog with callback request 2; any other mode goes to Facebook with the image
                // URL.
                if (mode == 3) {
                    AnalyticsTracker.getInstance().trackEvent("SNS", "view",
                            "view_sns_dialog_LINE_app", 0);

                    Logger.logDebug("SNS-view",
                            "view_sns_dialog_LINE_app");

                    if (appContext != null) {
                        SnsShareHelper
                                .shareToLine(
                                        appContext,
                                        SnsShareHelper.buildStoreFeedText(
                                                appContext,
                                                result[0], result[1],
                                                result[2]), result[2]);
                    }
                } else if (mode == 0) {
                    AnalyticsTracker.getInstance().trackSnsView(mode);
                    final SnsFeedStoreFragment snsFeedDialog = SnsFeedStoreFragment.newStoreInstance(
                            mode, result[0], result[1],
                            result[2], result[3]);
                    snsFeedDialog.setCallback(StoreTrackFragment.this, 2);
                    snsFeedDialog.show(getFragmentManager(), SnsFeedStoreFragment.TAG);
                } else {
                    AnalyticsTracker.getInstance().trackSnsView(mode);
                    SnsShareHelper.shareToFacebook(appContext, result[0],
                            result[1], result[2], result[3]);
                }

                dismissProgressDialog();

                Logger.logDebug(TAG24, "sns post request end: "
                        + (System.currentTimeMillis() - startTime) + "ms");
            }
        }.execute();
    }

    /**
     * ページの og:image の URL を取得する
     * 
     * @param contentUrl
     * @param userAgent
     * @return 画像URL、取得できない場合は空文字
     */
    public static String fetchOgImageUrl(final String contentUrl, final String userAgent) {

        // Opens a GET connection with the given user agent and scans the page line by line for the
        // first og:image; an empty URL returns the empty string at once.
        String resultUrl = "";
        if (TextUtils.isEmpty(contentUrl)) {
            return resultUrl;
        }

        BufferedReader reader = null;
        try {
            final URL url = new URL(contentUrl);

            final String cmpProtocol = url.getProtocol().toLowerCase();
            // Both branches differ only in the connection cast.
            if (cmpProtocol.equals("https") == true) {

                sConnection = (HttpsURLConnection) url.openConnection();

                sConnection.setRequestMethod("GET");

                if (!TextUtils.isEmpty(userAgent)) {
                    sConnection.addRequestProperty("User-Agent", userAgent);
                    System.out.println("HTTP_USER_AGENT---player-- " + userAgent);
                }

            } else {
                sConnection = (HttpURLConnection) url.openConnection();

                sConnection.setRequestMethod("GET");

                if (!TextUtils.isEmpty(userAgent)) {
                    sConnection.addRequestProperty("User-Agent", userAgent);
                    System.out.println("HTTP_USER_AGENT-player 222---- " + userAgent);

                }
            }
            // 入力ストリームを用意する
            final InputStream in = sConnection.getInputStream();
            final BufferedInputStream bi = new BufferedInputStream(in);

            reader = new BufferedReader(new InputStreamReader(bi));
            String line;

            /* 最初の og:image が見つかった時点で読み込みを終える */
            while ((line = reader.readLine()) != null) {

                // Only the first line mentioning og:image is used. The text after "content=" is
                // cut at the first ">", and then one leading quote, one trailing slash (with any
                // space before it) and one trailing quote are removed in that order. For
                // content="a.jpg"/> the steps give "a.jpg"/ then a.jpg"/ then a.jpg" then a.jpg.
                if (line.indexOf("og:image") >= 0) {
                    final String tempStr = line.substring(line
                            .indexOf("og:image"));
                    // A tag split over lines lacks content= or ">" here: "", as for a page without it.
                    if (tempStr.indexOf("content=") < 0 || tempStr.indexOf(">", tempStr.indexOf("content=")) < 0) {
                        break;
                    }

                    final String tempStr2 = tempStr.substring(tempStr
                            .indexOf("content=")
                            + "content=".length());

                    // The check above guarantees a > after content=, so this index is never -1.
                    int dollarIndex = tempStr2.indexOf(">");
                    resultUrl = tempStr2.substring(0, dollarIndex);

                    if (resultUrl.startsWith("\"")) {
                        resultUrl = resultUrl.substring(1);
                    }

                    if (resultUrl.endsWith("/")) {
                        resultUrl = resultUrl.substring(0, resultUrl.length() - 1).trim();
                    }

                    if (resultUrl.endsWith("\"")) {
                        resultUrl = resultUrl.substring(0, resultUrl.length() - 1);
                    }
                    break;
                }
            }

        } catch (final IOException e) {
            // MalformedURLException is an IOException, so a bad URL also ends here with an empty
            // string.
            resultUrl = "";
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (final IOException e) {
                }
            }
        }

        return resultUrl;
    }

    /**
     * @param id
     *            メッセージ種別
     * @param Id
     *            音楽ID
     * @return
     */
    protected String getSnsPageUrl(final int id, final String Id) {
        // Delegates to SnsShareHelper with its last flag set to true.
        final String shareUrl = SnsShareHelper.getAffiliateUrl(appContext, id, Id, true);

        return shareUrl;

    }

    /**
     * Hiding always goes through; showing only when a load has set pendingListShown, which is then
     * cleared. IllegalStateException from setListShown, thrown when its content view is not there,
     * is ignored.
     */
    protected void setListShownSafely(final boolean shown) {
        try {
            if (shown) {
                if (pendingListShown) {
                    setListShown(shown);
                    pendingListShown = false;
                }
            } else {
                setListShown(shown);
            }
        } catch (final IllegalStateException e) {
        }
    }

    @Override
    public boolean hasTitle() {
        return true;
    }

    @Override
    public String getTitle() {
        return appContext.getString(R.string.fragment_store_track_title);
    }

    /**
     * Selection from the hi-res strip: a Track2 is bought as a track, and any other item is cast
     * to Album2 and bought with the CMA flag from hasDiscountPrice.
     */
    @Override
    public void onItemSelected(BaseResponseData item) {

        FragmentActivity activity = getActivity();
        if (item instanceof Track2) {
            if (activity instanceof BaseActivity) {
                if (item != null) {
                    PurchaseExecutor.purchaseTrack((BaseActivity) activity,
                            getFragmentManager(), (Track2) item);
                }
            }
        } else {
            if (activity instanceof BaseActivity) {
                if (item != null) {
                    PurchaseExecutor.purchaseAlbumWithCma((BaseActivity) activity,
                            getFragmentManager(), (Album2) item, hasDiscountPrice((Album2)item));
                }
            }
        }
    }

    @Override
    public void onPresentsChanged() {
        // The strip's presents changed, so the groups are refreshed.
        refreshPresents();
    }

    /**
     * Fetches the member's first 100 wishlist entries sorted by -registerdate and marks the button
     * when one refers to musicId; entries beyond the first 100 are not checked.
     */
    private void checkWishlistRegistered() {
        Logger.logDebug(TAG24, "checkWishlistRegisteringStatus()");

        new AsyncTask<Void, Void, ApiResult>() {
            @Override
            protected ApiResult doInBackground(final Void... params) {
                ApiResult response = null;
                if (appContext != null && musicId != null) {
                    String ufprint = DeviceInfo.getInstance().getParams().getDeviceId(appContext);
                    String frontSessionId = PreferenceStore.getFrontSession(appContext);
                    String frontAuthToken = PreferenceStore.getAppFront2Token(appContext);
                    final WishlistGetRequest request = new WishlistGetRequest(appContext,
                            frontSessionId, frontAuthToken, ufprint, null, null,
                            "-registerdate",
                            0, 100);
                    response = AppFrontApiHelper.request(appContext, request);
                }
                return response;
            }

            @Override
            protected void onPostExecute(final ApiResult response) {
                if (isDetached() || !isAdded() || appContext == null) {
                    return;
                }

                hideErrorState();

                if (response == null || response instanceof ApiError
                                     || response instanceof FailureResponse) {
                    if (response instanceof ApiError) {
                        final ApiError apiError = (ApiError) response;
                        final int errorCode = apiError.getStatusCode();

                        switch (errorCode) {
                            case -10:
                            case -9:
                                final FragmentActivity activity = getActivity();
                                if (activity instanceof BaseActivity) {
                                    ErrorResponseHandler.handleResultCode(
                                            (BaseActivity) activity, errorCode,
                                            apiError.getUrl(), null);
                                }
                                break;

                            case -5:
                            case -2:
                            case -1:
                                showConnectError();
                                break;

                            default:
                                break;
                        }
                    }
                } else if (response instanceof WishListResponse) {
                    final WishListResponse pResponse = (WishListResponse) response;
                    Logger.logDebug(TAG24, "mMusicId = " + musicId);
                    final List<jp.alvono.android.store.conn.appfront.v2.response.data.WishResponse> list = pResponse.getWishes();
                    Logger.logDebug(TAG24, "wishlist count = " + list.size());
                    for (final jp.alvono.android.store.conn.appfront.v2.response.data.WishResponse item : list) {
                        if (item.music != null) {
                            Logger.logDebug(TAG24, "musicId = " + item.music.id);
                            if (musicId.equals(item.music.id)) {
                                markWishlistRegistered();
                                break;
                            }
                        }
                    }
                }
            }
        }.execute();
    }

    private void markWishlistRegistered() {
        Logger.logDebug(TAG24, "updateWislistRegisteredStatus()");
        // Acts only while attached; the button becomes a non-clickable registered label.
        if (isAdded() && appContext != null) {
            wishlistButton.setText(appContext.getString(R.string.store_track_wishlist_registered));
            wishlistButton.setClickable(false);
        }
    }

    /**
     * Back is always reported as handled. When the wishlist screen's static item flag is set, it
     * is cleared and the wishlist page of MyPageActivity opens.
     */
    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent keyEvent) {
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (WishListFragment.isItemClicked) {
                    WishListFragment.isItemClicked = false;
                    final Intent intent = new Intent(appContext, MyPageActivity.class);
                    intent.setAction("jp.alvono.android.store.MyPageActivity.START_WISHLIST");
                    startActivity(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled;
    }
}
