/*
 * Runs the purchase dialog for one track or album. A background PurchaseThread logs in or
 * refreshes the guest session, checks the device's rights, loads the item (with a discount lookup
 * for members) and checks the purchase history, then posts to the main thread to build the
 * selection page. A ViewFlipper holds four pages by child index: 0 the list of payment methods, 1
 * the chosen method's form, 2 the completion page and 3 the login form, each driven by an inner
 * holder class. Tapping a method row creates a PurchaseBase controller, which reports back through
 * onPurchaseResult with numeric codes that switch pages, show errors or start downloads. Worker
 * threads write shared fields such as purchaseItem and purchaseController, so their view work goes
 * through the handler made in onAttach; dismissing the dialog cancels the check thread and pending
 * API requests.
 */
package jp.alvono.android.store.purchase;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.MyPageActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.StoreActivity;
import jp.alvono.android.store.StoreTrackArtistActivity;
import jp.alvono.android.store.adapter.PurchaseWishListAdapter;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.AlbumDetailRequest;
import jp.alvono.android.store.conn.appfront.v2.request.AlbumTracksRequest;
import jp.alvono.android.store.conn.appfront.v2.request.AppFrontRequest;
import jp.alvono.android.store.conn.appfront.v2.request.CloudDevicesRequest;
import jp.alvono.android.store.conn.appfront.v2.request.CloudRightsRequest;
import jp.alvono.android.store.conn.appfront.v2.request.PurchaseListRequest;
import jp.alvono.android.store.conn.appfront.v2.request.RecommendDiscountRequest;
import jp.alvono.android.store.conn.appfront.v2.request.MyArtistAddRequest;
import jp.alvono.android.store.conn.appfront.v2.request.TrackRequest;
import jp.alvono.android.store.conn.appfront.v2.request.WishlistGetRequest;
import jp.alvono.android.store.conn.appfront.v2.response.AlbumDetailResponse;
import jp.alvono.android.store.conn.appfront.v2.response.AlbumListResponse4;
import jp.alvono.android.store.conn.appfront.v2.response.TrackListResponse2;
import jp.alvono.android.store.conn.appfront.v2.response.DeviceResponse;
import jp.alvono.android.store.conn.appfront.v2.response.FailureResponse;
import jp.alvono.android.store.conn.appfront.v2.response.PurchaseListResponse;
import jp.alvono.android.store.conn.appfront.v2.response.RegisteredStatusResponse;
import jp.alvono.android.store.conn.appfront.v2.response.RightListResponse;
import jp.alvono.android.store.conn.appfront.v2.response.TrackResponse;
import jp.alvono.android.store.conn.appfront.v2.response.WishListResponse;
import jp.alvono.android.store.conn.appfront.v2.response.data.Album2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Artist2;
import jp.alvono.android.store.conn.appfront.v2.response.data.MusicFile;
import jp.alvono.android.store.conn.appfront.v2.response.data.Purchase;
import jp.alvono.android.store.conn.appfront.v2.response.data.Right2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Track2;
import jp.alvono.android.store.conn.appfront.v2.response.data.WishResponse;
import jp.alvono.android.store.conn.core.DeviceInfo;
import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.conn.core.RequestListener;
import jp.alvono.android.store.conn.request.HttpRequest;
import jp.alvono.android.store.conn.result.ApiError;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.dialog.BaseDialogFragment;
import jp.alvono.android.store.dialog.CommonDialogFragment;
import jp.alvono.android.store.fragment.MyArtistRegisterDialogFragment;
import jp.alvono.android.store.fragment.WishListFragment;
import jp.alvono.android.store.fragment.adapter.TrackListAdapter;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.login.LoginLauncher;
import jp.alvono.android.store.login.MemberUrlProvider;
import jp.alvono.android.store.media.cache.MyArtistManager;
import jp.alvono.android.store.notice.NoticeManager;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.ErrorResponseHandler;
import jp.alvono.android.store.util.ExternalUrls;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.Thumbnail;

/**
 * The fragment is its own dialog key listener, API request listener and purchase listener, so
 * back-key handling, asynchronous track responses and every controller result all land in this one
 * instance and share its fields.
 */
public class PurchaseDialogFragment extends BaseDialogFragment implements DialogInterface.OnKeyListener,
        RequestListener, PurchaseBase.PurchaseListener {

    /**
     * Common base of the three page holders. It keeps the root view of its page so subclasses can
     * look up children, and each holder registers itself as the click listener of its own buttons
     * and switches on the view id.
     */
    private abstract class ClickableViewHolder implements View.OnClickListener {
        protected View itemView;

        public ClickableViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    /**
     * Right returned by the cloud-rights check when the member already owns the item; the
     * selection page's redownload button replays it as a finished purchase.
     */
    private Right2 purchasedRight;
    private FrameLayout artistProgressLayout;
    private Context context;
    /**
     * Item being bought; package-private. The check thread builds it from the arguments or from an
     * API response, and result code 12 replaces it after a discount reload. The holders read it
     * without null checks, so it must exist before the selection page is built.
     */
    PurchaseItemInfo purchaseItem;
    private boolean isHiresSupported;
    private AppFrontApiHelper apiClient;
    private BaseActivity activity;
    private LayoutInflater inflater;
    /**
     * Controller for the method the user picked, or null while the selection page shows. Switching
     * to page 0 clears it, and selectPurchaseType ignores new picks while this controller's
     * request is running.
     */
    private PurchaseBase purchaseController;
    private LoginHelper loginManager;
    /**
     * Built in onAttach on the main thread, so every runnable posted here runs on the UI thread;
     * worker threads and API callbacks route all their view changes through it.
     */
    private Handler handler;
    /**
     * Latest check thread. Each startPurchaseCheck replaces it, and onDismiss cancels only the one
     * held here.
     */
    private PurchaseThread checkThread;
    /**
     * Image loader sized to the purchase jacket dimension in onAttach; it is passed on to
     * controllers that show images in their forms.
     */
    private Thumbnail imageLoader;
    /**
     * Pages by child index: 0 selection list, 1 payment form frame, 2 completion, 3 login.
     * showPage, switchToPage and onKey depend on this order.
     */
    private ViewFlipper flipper;
    /**
     * Progress overlay; showProgress and hideProgress toggle it and animate only when its
     * visibility really changes.
     */
    private View contentView;
    private View contentLayout;
    private TextView titleText, commentText;
    private ActionViewHolder albumTrackView;
    private FrameLayout bodyFrame;
    private PurchaseCompleteViewHolder commentHolder;
    private LoginViewHolder errorView;
    private Purchase purchase;
    /**
     * Mirrors the my-artist check box on the selection page. After a finished purchase it decides,
     * together with the box, whether the artist is registered in the background.
     */
    public boolean confirmed = false;
    private boolean purchaseFinished = false;
    /**
     * Set once the check thread has loaded the item and its purchase state. Login callbacks read
     * it to choose between restarting the whole check and resuming the chosen controller.
     */
    private boolean infoLoaded = false;
    /**
     * Becomes true when the purchase history returns an entry whose id matches this item, meaning
     * it was bought before. It switches the title, the header message and the redownload button.
     */
    private boolean hasLogin = false;
    /**
     * Tracks collected across pages of 100 while the full album list loads; resetTracks empties it
     * before a new load.
     */
    private ArrayList<Track2> tracks = new ArrayList<>();
    /**
     * Offset of the next track page; it grows by 100 for each full page received.
     */
    private int albumIndex = 0;
    /**
     * When true, the next track list response is used only to total file sizes for the item, not
     * to fill the list; onResponse clears it before summing.
     */
    private boolean isFileSizeRequest = false;
    private boolean myArtistRegistered = false;
    /**
     * Set in onDestroy; updateMyArtistLink stops posting view work once it is true.
     */
    private boolean isCancelled = false;
    /**
     * Label prefixes for analytics; trackSelection picks one on each call from the current login
     * state.
     */
    private String notLoginPrefix = "not_login_";
    private String loginPrefix = "login_";
    private String extraTag = "";
    /**
     * Passed to resumePurchase when a login finishes during a purchase, then reset to false.
     */
    private boolean restartPurchase = false;
    /**
     * Remembers a back-key press that went down while the form page showed, so only a full down-up
     * pair navigates back.
     */
    private boolean isBackPressed = false;
    private View secondaryView;
    /**
     * Copied from the item once the check finishes; the guest notice uses it to show the hi-res
     * message.
     */
    private boolean hires = false;
    private boolean isFetchingTracks = false;
    /**
     * Callback for the error dialogs. A positive answer on request codes 1006, 1007 or 1008 starts
     * a new purchase of the same item through PurchaseExecutor, using the track argument if
     * present, otherwise the album, otherwise the id pair; other codes do nothing.
     */
    private BaseDialogFragment.DialogCallback dialogListener = new BaseDialogFragment.DialogCallback() {
        @Override
        public void onPositive(DialogFragment fragment, Bundle bundle, int requestCode) {
            switch (requestCode) {
                case 1006:
                case 1007:
                case 1008:
                    // Each branch breaks after its attempt, so only one new purchase starts, and
                    // none starts while the activity is finishing.
                    if (getArguments().containsKey("purchase_track")) {
                        if (!activity.isFinishing()) {
                            PurchaseExecutor.purchaseTrack(activity, activity.getSupportFragmentManager(),
                                    (Track2) getArguments().getParcelable("purchase_track"));
                        }
                        break;
                    }
                    if (getArguments().containsKey("purchase_album")) {
                        if (!activity.isFinishing()) {
                            PurchaseExecutor.purchaseAlbum(activity, activity.getSupportFragmentManager(),
                                    (Album2) getArguments().getParcelable("purchase_album"));
                        }
                        break;
                    }
                    if (getArguments().containsKey("purchase_id")
                            && getArguments().containsKey("purchase_id_type")
                            && !activity.isFinishing()) {
                        String purchaseId = getArguments().getString("purchase_id");
                        int purchaseIdType = getArguments().getInt("purchase_id_type");
                        PurchaseExecutor.purchaseById(activity, activity.getSupportFragmentManager(),
                                purchaseId, purchaseIdType);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onNeutral(DialogFragment fragment, Bundle bundle, int requestCode) {}

        @Override
        public void onNegative(DialogFragment fragment, Bundle bundle, int requestCode) {}

        @Override
        public void onDismissed(DialogFragment fragment, Bundle bundle, int requestCode) {}
    };
    private PurchaseDialogFragment dialogFragment = this;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Logger.logDebug("PurchaseDialogFragment", "onAttach");
        context = activity.getApplicationContext();
        apiClient = new AppFrontApiHelper(activity);
        loginManager = new LoginHelper(activity);
        // The host must be a BaseActivity: the cast throws otherwise, and much of the class calls
        // BaseActivity methods such as openBrowser and showShortToast.
        this.activity = (BaseActivity) activity;
        handler = new Handler();
        inflater = LayoutInflater.from(activity);
        // Thumbnails are scaled to the jacket size dimension, so item images on every page share
        // one size.
        int thumbSize = this.activity.getResources().getDimensionPixelSize(R.dimen.purchase_jacket_size);
        imageLoader = new Thumbnail();
        imageLoader.setSize(thumbSize);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.Theme_Sherlock_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        // The no-title feature must be requested before the dialog gets content, which is only
        // added after this method returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setOnKeyListener(this);

        View view = this.inflater.inflate(R.layout.fragment_purchase, null);
        titleText = (TextView) view.findViewById(R.id.text_title);
        view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The close button logs which prepaid variant was on screen, telling them apart by
                // whether the form's buy button is visible, or logs the code form's close, and
                // then dismisses. dismissAllowingStateLoss lets the close work even after the
                // activity saved its state.
                if (purchaseController instanceof PrepaidCardPurchase) {
                    if (((PrepaidCardPurchase) purchaseController).getBuyButton().getVisibility() == View.VISIBLE) {
                        AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", "click_prepaidcard_dialog_available_close", 0);
                        Logger.logDebug("buy_select-item_click", "click_prepaidcard_dialog_available_close");
                    } else {
                        AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", "click_prepaidcard_dialog_close", 0);
                        Logger.logDebug("buy_select-item_click", "click_prepaidcard_dialog_close");
                    }
                } else if (purchaseController instanceof UtacodePurchase) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", "click_buy_utacode_dialog_close", 0);
                    Logger.logDebug("buy_select-item_click", "click_buy_utacode_dialog_close");
                }
                dismissAllowingStateLoss();
            }
        });
        flipper = (ViewFlipper) view.findViewById(R.id.viewflipper);
        contentView = view.findViewById(R.id.progress);
        artistProgressLayout = (FrameLayout) view.findViewById(R.id.purchase_complete_my_artist);
        flipper.setInAnimation(activity, android.R.anim.fade_in);
        flipper.setOutAnimation(activity, android.R.anim.fade_out);
        // Holders for the login, form and completion pages wrap flipper children 3, 1 and 2.
        errorView = new LoginViewHolder(flipper.getChildAt(0x3));
        bodyFrame = (FrameLayout) flipper.getChildAt(0x1);
        commentHolder = new PurchaseCompleteViewHolder(flipper.getChildAt(2));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        startPurchaseCheck();
    }

    @Override
    public void onDestroy() {
        // Marks the fragment as gone before teardown so that later posted my-artist link updates
        // are skipped.
        isCancelled = true;
        super.onDestroy();
    }

    /**
     * Each call makes a new thread, so a check that restarts after login runs from the beginning;
     * the field keeps only the newest one.
     */
    private void startPurchaseCheck() {
        checkThread = new PurchaseThread();
        checkThread.start();
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK && flipper.getDisplayedChild() == 1) {
            int action = event.getAction();
            if(action == KeyEvent.ACTION_DOWN) {
                isBackPressed = true;
            } else if (action == KeyEvent.ACTION_UP) {
                if(isBackPressed) {
                    if(purchaseController instanceof WebPurchase) {
                        if(!((WebPurchase) purchaseController).goBack()) {
                            showPage(0);
                        }
                    } else {
                        showPage(0);
                    }
                }
                // Cleared after each up event, so a later up without a matching down does nothing.
                isBackPressed = false;
                return true;
            }
        }
        return false;
    }

    /**
     * Fills the completion page's artist name and photo ahead of time and loads the wishlist only
     * for a logged-in user. It then builds or refreshes the selection list and shows page 0. The
     * check thread passes true for isFreeUser, so the selection page starts in guest mode.
     */
    private void showPurchaseSelect(boolean isValidTerminal, boolean isFreeUser, boolean purchased) {
        commentHolder.showArtistName();
        PurchaseCompleteViewHolder holder = commentHolder;
        holder.loadArtistPhoto();
        Context ctx = context;
        if(LoginHelper.isLoggedIn(ctx)){
        	commentHolder.loadWishlist();
        }
        // The holder adds the list's header and footer in its constructor, so it is built only
        // once; later calls just refresh its views.
        if (albumTrackView == null) {
            albumTrackView = new ActionViewHolder(flipper.getChildAt(0), isFreeUser, purchased);
        } else {
            albumTrackView.updateViews(isFreeUser);
        }
        hideProgress();
        showPage(0);
        AnalyticsTracker.getInstance().trackScreen("PurchaseSelect");
    }

    /**
     * Signs in on a worker thread with the stored registration id and the given text. Success goes
     * to onLoginSucceeded, which posts its own UI work. An account failure returns to the login
     * page with the failed notice shown; any other result shows the login error and closes the
     * dialog.
     */
    private void sendMailAddress(final String address, final boolean noCarrier) {
        new Thread() {
            @Override
            public void run() {
                final LoginHelper.LoginResult result = loginManager.signIn(getLoginId(), address, "MAILADDRESS", noCarrier);
                if (result == LoginHelper.LoginResult.SUCCESS) {
                    // Runs on this worker thread; onLoginSucceeded may start a new check thread
                    // and posts the view updates itself.
                    onLoginSucceeded();
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (result == LoginHelper.LoginResult.ERROR_ACCOUNT_FAILED) {
                                showPage(3);
                                if (errorView != null) {
                                    errorView.setLoginFailed(true);
                                }
                            } else {
                                LoginHelper.showLoginError(activity, result, loginManager.getLastError(), null);
                                dismissAllowingStateLoss();
                            }
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * There are three cases after a successful login. Before the item is loaded, the whole check
     * restarts. With a controller already chosen, its request is cancelled and the purchase
     * resumes on the form page with the normalized price. Otherwise only the progress overlay is
     * hidden.
     */
    private void onLoginSucceeded() {
        if (!infoLoaded) {
            startPurchaseCheck();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateState();
                }
            });
        } else if (purchaseController != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (purchaseController != null) {
                        // The old request is cancelled before resuming, so a response made under
                        // the previous session cannot arrive after the new one starts.
                        purchaseController.cancelRequest();
                        if (purchaseItem != null) {
                            // Same price rule as selectPurchaseType. For an included price of
                            // "200" and a default of "250" the controller gets "200"; when
                            // normalizePrice returns null, the raw included price is sent.
                            String price = normalizePrice(purchaseItem.getPriceInclude(), purchaseItem.getDefaultPriceInclude());
                            if (TextUtils.isEmpty(price)) {
                                price = purchaseItem.getPriceInclude();
                            }
                            purchaseController.resumePurchase(purchaseItem.getPurchaseType(),
                                    purchaseItem.getPurchaseId(), price, restartPurchase);
                            showPage(1);
                            restartPurchase = false;
                        }
                    }
                    updateState();
                }
            });
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    hideProgress();
                }
            });
        }
    }

    /**
     * Hides the soft keyboard using the window token of the pressed button; nothing happens when
     * the input service is missing.
     */
    private void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * synchronized so two rapid taps cannot create two controllers at once, and a tap while the
     * current controller's request runs is ignored. Each case builds the controller for its row
     * and logs the click. An unknown id leaves the controller null, and nothing starts.
     */
    private synchronized void selectPurchaseType(int purchaseTypeId) {
        if(purchaseController != null && purchaseController.isRequestInProgress()) {
            Logger.logDebug("PurchaseDialogFragment", "purchase click ignored.");
            return;
        }

        switch (purchaseTypeId) {
            case R.id.purchase_type_credit:
                // This controller takes the fragment in two argument positions, unlike the other
                // methods.
                purchaseController = new CreditPurchase(activity, this, this);
                trackSelection(R.id.purchase_type_credit);
                break;

            case R.id.purchase_type_webmoney:
                purchaseController = new WebMoneyPurchase(activity, this);
                trackSelection(R.id.purchase_type_webmoney);
                break;

            case R.id.purchase_type_prepaid:
                purchaseController = new PrepaidCardPurchase(activity, this, imageLoader);
                trackSelection(R.id.purchase_type_prepaid);
                break;

            case R.id.purchase_type_softbank:
                purchaseController = new SoftbankPurchase(activity, this);
                trackSelection(R.id.purchase_type_softbank);
                break;

            case R.id.purchase_type_spmode:
                purchaseController = new SpmodePurchase(activity, this);
                trackSelection(R.id.purchase_type_spmode);
                break;

            case R.id.purchase_type_d_pay:
                purchaseController = new DPayPurchase(activity, this);
                trackSelection(R.id.purchase_type_d_pay);
                break;

            case R.id.purchase_type_yahoowallet:
                purchaseController = new YahooWalletPurchase(activity, this);
                trackSelection(R.id.purchase_type_yahoowallet);
                break;

            case R.id.purchase_type_aueasy:
                purchaseController = new AuEasyAuthenticator(activity, this);
                trackSelection(R.id.purchase_type_aueasy);
                break;

            case R.id.purchase_type_rakuten:
                purchaseController = new RakutenPurchase(activity, this);
                trackSelection(R.id.purchase_type_rakuten);
                break;

            case R.id.purchase_type_recruit:
                purchaseController = new RecruitPurchase(activity, this);
                trackSelection(R.id.purchase_type_recruit);
                break;

            // The gift row starts no controller. It opens the gift purchase page in the browser
            // for this item's id, re-enables the rows and clears the finished flag so the user can
            // pick again, then returns before the price and start steps.
            case R.id.purchase_type_utagift:
                purchaseController = null;
                activity.openBrowser(ExternalUrls.getUtagiftPurchaseUrl(activity, purchaseItem.getPurchaseId()));
                if (albumTrackView != null) {
                    albumTrackView.setItemsEnabled(true);
                    albumTrackView.deactivate();
                }
                trackSelection(R.id.purchase_type_utagift);
                return;

            case R.id.purchase_type_utacode:
            	purchaseController = new UtacodePurchase(activity, this, imageLoader);
            	trackSelection(R.id.purchase_type_utacode);
            	break;

            default:
                purchaseController = null;
                break;
        }

        if(purchaseController != null) {
            // Use the discounted price when it is below the default price
            String price = normalizePrice(purchaseItem.getPriceInclude(), purchaseItem.getDefaultPriceInclude());
            // normalizePrice returns null unless the included price is a positive number below the
            // default, so this keeps the regular included price in every other case.
            if (TextUtils.isEmpty(price)) {
                price = purchaseItem.getPriceInclude();
            }

            // The title shows the controller's own label before startPurchase, which may later
            // report code 4 to swap in its form.
            titleText.setText(purchaseController.getPurchaseTypeLabel());
            purchaseController.startPurchase(purchaseItem.getPurchaseType(), purchaseItem.getPurchaseId(), price);
        }
    }

    /**
     * Returns the included price as a plain number string only when both values parse and the
     * price is above zero and below the default; otherwise it returns null. Examples: ("200",
     * "250") gives "200"; ("250", "250") gives null; ("0", "250") gives null; ("abc", "250") logs
     * the parse error and gives null; an empty value gives null without parsing.
     */
    private String normalizePrice(String price, String defaultPrice) {
        if (TextUtils.isEmpty(price) || TextUtils.isEmpty(defaultPrice)) {
            return null;
        }

        try {
            int integerPrice = Integer.parseInt(price);
            int integerDefaultPrice = Integer.parseInt(defaultPrice);
            if (integerPrice > 0 && integerPrice < integerDefaultPrice) {
                return String.valueOf(integerPrice);
            }
        } catch (NumberFormatException e) {
            Logger.logErrorException("PurchaseDialogFragment", e);
        }

        return null;
    }

    /**
     * Asks for up to 100 tracks of the album starting at albumIndex. The answer comes back through
     * onResponse, which keeps paging while pages are full.
     */
    private void requestAlbumTracks() {
        AlbumTracksRequest request = new AlbumTracksRequest(activity, purchaseItem.getAlbumId(), albumIndex, 100);
        apiClient.execute(request, this);
    }

    /**
     * Same page request keyed by the purchase id. The check thread uses it with isFileSizeRequest
     * set to total the album's file size.
     */
    private void requestTracksById(String purchaseId) {
        AlbumTracksRequest request = new AlbumTracksRequest(activity, purchaseId, albumIndex, 100);
        apiClient.execute(request, this);
    }

    /**
     * Cancels any pending request and rewinds paging so the album list reloads from the first
     * track.
     */
    private void resetTracks() {
        if (apiClient != null) {
            apiClient.cancel();
        }
        isFileSizeRequest = false;
        albumIndex = 0;
        tracks.clear();
    }

    /**
     * Acts only with a member session. With artist data it hides the progress overlay and opens
     * the register dialog, in artist-search state when LoginHelper reports a login or in login
     * state otherwise, passing the artist id and the name stored under key "ja". Without artist
     * data it shows the failure toast.
     */
    private synchronized void registerMyArtist() {
        if (isMemberLoggedIn()) {
            final Artist2 artist = purchaseItem.getArtistData();
            if (artist != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        int loginState = MyArtistRegisterDialogFragment.RegisterState.STATE_LOGIN.getCode();
                        int state = LoginHelper.isLoggedIn(activity)
                                ? MyArtistRegisterDialogFragment.RegisterState.STATE_ARTIST_SEARCH.getCode() : loginState;
                        activity.showMyArtistRegisterDialog(state, 13, artist.id, artist.name.get("ja"), "PurchaseDialogFragment");
                    }
                });
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        activity.showShortToast(activity.getString(R.string.myartist_regist_failure));
                    }
                });
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        PurchaseExecutor.release();
        if (checkThread != null) {
            checkThread.cancel();
        }
        cancelPendingRequests();
        if (purchaseController != null) {}
    }

    /**
     * The cancel call runs on a new thread, away from the main thread that calls onDismiss.
     */
    private void cancelPendingRequests() {
        new Thread() {
            @Override
            public void run() {
                if (apiClient != null) {
                    apiClient.cancel();
                }
            }
        }.start();
    }

    @Override
    public void onResponse(HttpRequest request, ApiResult response) {
        if (response instanceof TrackListResponse2) {
            if (!isFileSizeRequest) {
                List<Track2> list = ((TrackListResponse2) response).getTracks();
                if (list != null) {
                    tracks.addAll(list);
                    // A full page of 100 means more may follow, so the next page is requested and
                    // the list is not shown yet. For 230 tracks the pages are 100, 100 and 30 at
                    // offsets 0, 100 and 200; the short third page ends paging, and all 230 are
                    // posted at once.
                    if (list.size() >= 100) {
                        albumIndex += 100;
                        requestAlbumTracks();
                        return;
                    }
                }
                // The list is set on the main thread, and only while the selection page and the
                // item still exist.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (albumTrackView != null && purchaseItem != null) {
                            albumTrackView.setTracks(purchaseItem.getAlbumDiscCount(), tracks);
                        }
                    }
                });
            } else {
                isFileSizeRequest = false;
                List<Track2> list = ((TrackListResponse2) response).getTracks();
                // Sums at most the first 100 tracks, the size of one page.
                int count = list.size() > 100 ? 100 : list.size();
                // With the high-quality preference on, a track with more than one file counts its
                // second file; otherwise it counts its first. For two tracks with sizes "3000000"
                // and "4000000" the total is 7000000.
                boolean highQuality = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("key_high_quality", false);
                int size = 0;
                for (int index = 0; index < count; index++) {
                    Track2 track = list.get(index);
                    if (track != null && track.musicfiles != null) {
                        MusicFile file;
                        if (highQuality && track.musicfiles.size() > 1) {
                            file = track.musicfiles.get(1);
                        } else {
                            file = track.musicfiles.get(0);
                        }
                        if (file != null) {
                            size = Integer.parseInt(file.size) + size;
                        }
                    }
                }
                final int totalSize = size;
                // The item's file size is set on the main-looper thread because it writes to
                // views.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        purchaseItem.setFileSize(activity, String.valueOf(totalSize));
                    }
                });
            }
        } else if (response instanceof RegisteredStatusResponse) {
            if (((RegisteredStatusResponse) response).isRegistered()) {
                activity.showShortToast(activity.getString(R.string.myartist_regist_success, purchaseItem.getArtist()));
            } else {
                activity.showShortToast(activity.getString(R.string.myartist_regist_failure));
            }
        } else if (request instanceof MyArtistAddRequest) {
            activity.showShortToast(activity.getString(R.string.myartist_regist_failure));
        } else {
            handleResponse(response);
        }
    }

    @Override
	public void onRequestStart(HttpRequest request) {}

	@Override
	public void onRequestCancel(HttpRequest request) {}

    /**
     * Shows or hides the child with the given id inside view and fades it. A null view does
     * nothing, and the child must exist.
     */
    private void animateView(View view, int id, boolean show) {
        if (view != null) {
            View target = view.findViewById(id);
            if (show) {
                target.setVisibility(View.VISIBLE);
                target.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.fade_in));
            } else {
                target.setVisibility(View.GONE);
                target.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.fade_out));
            }
        }
    }

    /**
     * Registers the item's artist off the main thread. The progress on the button and in the
     * message area appears first, the registration runs in the background, and the result decides
     * what the completion page shows.
     */
    private void registerMyArtistInBackground()
    {
        new AsyncTask<Void, Void, MyArtistManager.ResultCode>()
        {

            @Override
            protected void onPreExecute()
            {
                commentHolder.toArtistView.setVisibility(View.VISIBLE);
                animateView(commentHolder.toArtistView, R.id.progress_button_my_artist,
                        true);

                artistProgressLayout.setVisibility(View.VISIBLE);
                animateView(artistProgressLayout, R.id.progress_message_my_artist,
                        true);
            }

            @Override
            protected MyArtistManager.ResultCode doInBackground(Void... params)
            {
                return new MyArtistManager(activity).registerArtist(purchaseItem
                        .getArtistData());
            }

            @Override
            protected void onPostExecute(MyArtistManager.ResultCode result)
            {
                handleRegistrationResult(result);
            }

            protected void handleRegistrationResult(MyArtistManager.ResultCode result)
            {

                // Once the fragment is detached the result is dropped, since the views below may
                // be gone.
                if (((BaseActivity) getActivity()) == null)
                {
                    return;
                }

                switch (result)
                {
                // On success the message area shows the artist name, both progress indicators fade
                // out, the button is hidden and the artist info gets its bottom padding.
                case SUCCESS:
                    if (null != artistProgressLayout)
                    {
                        final String name = purchaseItem.getArtist();
                        TextView text = ((TextView) artistProgressLayout
                                .findViewById(R.id.purchase_complete_my_artist_message));
                        text.setText(name);
                    }
                    animateView(artistProgressLayout, R.id.progress_message_my_artist,
                            false);

                    commentHolder.toArtistView.setVisibility(View.GONE);
                    animateView(commentHolder.toArtistView, R.id.progress_button_my_artist,
                            false);
                    commentHolder.setArtistInfoPadding(true);
                    AnalyticsTracker.getInstance().trackEvent("mya_album_permission",
                            "view", "view_buy_complete_mya_permission", 0);
                    Logger.logDebug("mya_album_permission-view", "view_buy_complete_mya_permission");
                    break;

                // When the list is full or the artist is already registered, the progress simply
                // disappears.
                case ERROR_MYARTIST_OVER:
                case ERROR_MYARTIST_REGISTERED:

                    hideMyArtistProgress();
                    break;

                default:
                    // Any other result re-runs the my-artist check, which resets the link from the
                    // current login state.
                    albumTrackView.checkMyArtist();
                    break;
                }
            }

        }.execute();
    }

    private void hideMyArtistProgress()
    {

        commentHolder.toArtistView.setVisibility(View.GONE);
        artistProgressLayout.setVisibility(View.GONE);
        animateView(artistProgressLayout, R.id.progress_message_my_artist,
                false);

        animateView(commentHolder.toArtistView, R.id.progress_button_my_artist,
                false);
        commentHolder.setArtistInfoPadding(true);

    }

    private void showMyArtistComplete()
    {
        commentHolder.toArtistView.setVisibility(View.VISIBLE);
        artistProgressLayout.setVisibility(View.GONE);
        animateView(artistProgressLayout, R.id.progress_message_my_artist,
                false);

        animateView(commentHolder.toArtistView, R.id.progress_button_my_artist,
                false);

        commentHolder.setArtistInfoPadding(false);

        if (purchaseItem.isAlbum() || purchaseItem.isHiresAlbum())
        {
            AnalyticsTracker.getInstance().trackEvent("mya_album_permission",
                    "view",
                    "view_buy_complete_myartist_add", 0);
            Logger.logDebug("mya_album_permission-view",
                    "view_buy_complete_myartist_add");
        }
    }

    @Override
    public void onPurchaseResult(int code, PurchaseBase controller, final Bundle data)
    {
        switch (code)
        {
        case 1:
            // purchase finished
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Marks the purchase done before anything else, so later steps see the
                    // finished state.
                    String id = null;
                    purchaseFinished = true;
                    // register the artist as My Artist when it was requested
                    if (confirmed)
                    {
                        // The box is read only when the user kept the my-artist choice; every
                        // other path re-checks the link instead of registering.
                        if (albumTrackView.myArtistCheckBox.isChecked())
                        {
                            registerMyArtistInBackground();
                        }
                        else
                        {
                            albumTrackView.checkMyArtist();
                        }
                    }
                    else
                    {
                        albumTrackView.checkMyArtist();
                    }

                    // A redownload replays an earlier purchase. It skips the purchase event in
                    // analytics and does not show the artist jacket.
                    final boolean redownload = data.getBoolean("redownload");
                    String type;
                    if (data.containsKey("purchase"))
                    {
                        final Purchase p = data.getParcelable("purchase");
                        // Video and hi-res items first ask whether to download now; other items
                        // start downloading at once. The jacket flag reads as "not a redownload
                        // and a member session exists": with redownload false and a member logged
                        // in it is true, otherwise false.
                        if (p.getTrack() != null && ("VIDEO".equals(p.getTrack().type)
                                || "HIRES_SINGLE".equals(p.getTrack().type)
                                || "HIRES_ALBUM".equals(p.getTrack().type))
                                || p.album != null && "HIRES_ALBUM".equals(p.album.type))
                        {
                            commentHolder.showPurchaseComplete(p, redownload
                                    || !isMemberLoggedIn() ? false : true);
                        }
                        else
                        {
                            commentHolder.downloadPurchase(p, redownload
                                    || !isMemberLoggedIn() ? false : true);
                        }
                        type = p.idType;
                        id = p.id;
                    }
                    else if (data.containsKey("purchase_right"))
                    {
                        // A right comes from a member's cloud rights and a purchase from the
                        // purchase API; both go through the same video or hi-res check.
                        Right2 r = data.getParcelable("purchase_right");
                        if (r.track != null && ("VIDEO".equals(r.track.type)
                                || "HIRES_SINGLE".equals(r.track.type)
                                || "HIRES_ALBUM".equals(r.track.type))
                                || r.album != null && "HIRES_ALBUM".equals(r.album.type))
                        {

                            commentHolder.showRightComplete(r);
                        }
                        else
                        {
                            commentHolder.downloadRight(r);
                        }

                        type = r.idType;
                        id = r.id;
                    }
                    else
                    {
                        // With neither extra, the analytics event is sent with a null type and id.
                        type = null;
                    }

                    // The completion page is shown after the download or its dialog is queued, and
                    // switching to page 2 also writes the auto-update preference.
                    showPage(2);

                    if (!redownload)
                    {
                        AnalyticsTracker.getInstance().trackEvent(
                                "purchase", type, id, 0);

                        AnalyticsTracker.getInstance().trackScreen(
                                "PurchaseComplete");
                    }
                    else
                    {
                        AnalyticsTracker.getInstance().trackScreen(
                                "PurchaseRedownload");
                    }
                    // Logs the completion view for albums.
                    trackSelection(2);
                }
            });

            break;
        case 2:
            // purchase failed
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Failures with a server code go to showServerError, and those with a response
                    // code go to showErrorDialog with -99 as the default. Everything else,
                    // including a null bundle, goes to showErrorDialog(-99, null). Both paths
                    // close this dialog.
                    if (data != null)
                    {
                        if (data.containsKey("server_error_code"))
                        {
                            showServerError(
                                    data.getString("server_error_code"),
                                    data.getString("server_error_message"),
                                    data.getString("server_error_description"),
                                    data.getString("url")
                            );
                        }
                        else if (data.containsKey("error_response_code"))
                        {
                            showErrorDialog(
                                    data.getInt("error_response_code", -99),
                                    data.getString("url")
                            );
                        }
                        else
                        {
                            showErrorDialog(-99, null);
                        }
                    }
                    else
                    {
                        showErrorDialog(-99, null);
                    }
                }
            });
            break;
        case 3:
            // Opens the URL in the browser straight from the calling thread; a missing bundle or
            // URL does nothing.
            if (data != null)
            {
                String url = data.getString("url");
                if (url != null)
                {
                    activity.openBrowser(url);
                }
            }
            break;

        case 4:
            // show the form of the chosen payment method
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Replaces the form frame's content with the controller's view for the current
                    // item and sets the title from the controller's class. If the controller is
                    // gone, for example because returning to the selection page cleared it, a
                    // generic error is shown instead.
                    if (bodyFrame != null && purchaseController != null)
                    {
                        bodyFrame.removeAllViews();
                        bodyFrame.addView(purchaseController.createView(purchaseItem));
                        if (purchaseController instanceof CreditPurchase)
                        {
                            titleText.setText(R.string.purchase_type_credit);
                        }
                        else if (purchaseController instanceof AuEasyAuthenticator)
                        {
                            titleText.setText(R.string.purchase_type_aueasy);
                        }
                        else if (purchaseController instanceof SpmodePurchase)
                        {
                            titleText.setText(R.string.purchase_type_spmode);
                        }
                        else if (purchaseController instanceof SoftbankPurchase)
                        {
                            titleText.setText(R.string.purchase_type_softbank);
                        }
                        else if (purchaseController instanceof PrepaidCardPurchase)
                        {
                            titleText.setText(R.string.purchase_type_prepaid);

                            PrepaidCardPurchase card = (PrepaidCardPurchase) purchaseController;
                            // The prepaid form logs one of two view events, depending on whether
                            // its buy button is visible.
                            if (card.getBuyButton().getVisibility() == View.VISIBLE)
                            {
                                AnalyticsTracker.getInstance().trackEvent(
                                        "buy_select",
                                        "view",
                                        "view_buy_prepaidcard_available_dialog", 0
                                );
                                Logger.logDebug("buy_select-view",
                                        "view_buy_prepaidcard_available_dialog");
                            }
                            else
                            {
                                AnalyticsTracker.getInstance().trackEvent(
                                        "buy_select",
                                        "view",
                                        "view_buy_prepaidcard_dialog", 0
                                );
                                Logger.logDebug("buy_select-view",
                                        "view_buy_prepaidcard_dialog");
                            }
                        }
                        else if (purchaseController instanceof UtacodePurchase)
                        {
                            titleText.setText(R.string.purchase_type_utacode);

                            AnalyticsTracker.getInstance().trackEvent(
                                    "buy_select",
                                    "view",
                                    "view_buy_utacode_dialog", 0
                            );
                            Logger.logDebug("buy_select-view",
                                    "view_buy_utacode_dialog");
                        }
                        else if (purchaseController instanceof RakutenPurchase)
                        {
                            titleText.setText(R.string.purchase_type_rakuten);
                        }
                        else if (purchaseController instanceof WebMoneyPurchase)
                        {
                            titleText.setText(R.string.purchase_type_webmoney);
                        }
                        else if (purchaseController instanceof YahooWalletPurchase)
                        {
                            titleText.setText(R.string.purchase_type_yahoowallet);
                        }
                        else if (purchaseController instanceof RecruitPurchase)
                        {
                            titleText.setText(R.string.purchase_type_recruit);
                        }
                        else if (purchaseController instanceof DPayPurchase)
                        {
                            titleText.setText(R.string.purchase_type_d_pay);
                        }
                        // The form page appears only after the view is in place.
                        showPage(1);
                    }
                    else
                    {
                        showErrorDialog(-99, null);
                    }
                }
            });
            break;
        case 5:
            // open login
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Opens the login page with the failed notice hidden, the password cleared and
                    // the submit guard reset.
                    showPage(3);
                    if (errorView != null)
                    {
                        errorView.setLoginFailed(false);
                    }
                }
            });
            break;
        case 6:
            // member server error
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // ErrorResponseHandler gets the first chance, and the dialog closes when it
                    // handles the code. Otherwise code "MEMSCMN19102" opens the login page and
                    // sets myArtistRegistered, and code "PSMSSPS11203" returns to the selection
                    // page normally. Any other code is shown in the selection header, with the
                    // boolean argument false so the title and the view event stay as they were.
                    String url = null;
                    String errorDescription;
                    String errorMessage;
                    String errorCode;
                    if (data != null)
                    {
                        errorDescription = data.getString("server_error_description");
                        errorMessage = data.getString("server_error_message");
                        errorCode = data.getString("server_error_code");
                        url = data.getString("url");
                    }
                    else
                    {
                        errorCode = null;
                        errorMessage = null;
                        errorDescription = null;
                    }
                    // A null data bundle reaches the handler with all fields null.
                    boolean result = ErrorResponseHandler.handleServerCode(activity,
                            errorCode, errorDescription, url);
                    if (result)
                    {
                        dismissAllowingStateLoss();
                    }
                    else if ("MEMSCMN19102".equals(errorCode))
                    {
                        if (errorView != null)
                        {
                            errorView.setLoginFailed(false);
                        }
                        myArtistRegistered = true;
                        showPage(3);
                    }
                    else if ( "PSMSSPS11203".equals(errorCode) )
                    {
                        switchToPage(0, true);
                    }
                    else
                    {
                        albumTrackView.showError(errorCode, errorMessage);
                        switchToPage(0, false);
                    }
                }
            });
            break;

        case 9:
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Progress changes are posted so controllers can request them from any thread.
                    showProgress();
                }
            });
            break;
        case 10:
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    hideProgress();
                }
            });
            break;

        case 11:
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    showPage(0);
                }
            });
            break;
        case 12:
        {
            // reload the album to refresh its discounted price
            final String sessionToken = PreferenceStore.getMemberAuthToken(activity);
            // Asks for this album's recommend discount on the calling thread. A list answer
            // replaces the item with the first album returned or, when the list is empty, clears
            // its discounted price; the selection page is then shown again with any server error
            // from the bundle in the header. A non-list answer goes to the controller.
            RecommendDiscountRequest req = new RecommendDiscountRequest(activity,
                    sessionToken, "ALBUM", new String[]
                    {
                        purchaseItem.getPurchaseId()
                    }, 0, 1);
            req.setEp(true);
            ApiResult apiResult = AppFrontApiHelper.request(activity, req);

            if (apiResult instanceof AlbumListResponse4)
            {
                final List<Album2> albums = ((AlbumListResponse4) apiResult).getAlbums();

                if (albums != null && albums.size() > 0)
                {
                    // this refers to the fragment here, since this code runs outside the posted
                    // runnable.
                    this.purchaseItem = new PurchaseItemInfo(albums.get(0));
                }
                else
                {
                    this.purchaseItem.clearDiscountPriceInclude();
                }

                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        String msg = null;
                        String code = null;
                        if (data != null)
                        {
                            final String description = data.getString("server_error_description");
                            msg = data.getString("server_error_message");
                            code = data.getString("server_error_code");
                            String url = data.getString("url");

                        }
                        // The page switch runs first, which drops the controller and re-enables
                        // the rows; the holder then redraws with the new item and shows the error
                        // only when a code came with it.
                        switchToPage(0, true);
                        albumTrackView.showPurchaseDetails(code, msg);
                    }
                });
                break;
            }
            purchaseController.handleResponse(apiResult);
            break;
        }
        default:
            break;
        }
    }

    /**
     * A member session exists when the stored front session string is non-empty.
     */
    private boolean isMemberLoggedIn()
    {
        return !TextUtils.isEmpty(PreferenceStore.getFrontSession(activity));
    }

    /**
     * The front session string also serves as the member id for the device and rights requests.
     */
    private String getMemberId()
    {
        return PreferenceStore.getFrontSession(activity);
    }

    /**
     * Guest purchase-history requests are keyed by the device identifier from DeviceInfo rather
     * than by a member id.
     */
    private String getAuthId()
    {
        return DeviceInfo.getInstance().getParams().getImei(activity);
    }

    private String getMemberMailAddress()
    {
        return PreferenceManager.getDefaultSharedPreferences(activity).getString(
                "key_alvono_member_mail_address", null
        );
    }

    /**
     * Empty string when no registration id has been stored; sendMailAddress then passes that to
     * signIn.
     */
    private String getLoginId()
    {
        return PreferenceManager.getDefaultSharedPreferences(activity).getString(
                "key_alvono_member_registration_id", ""
        );
    }

    /**
     * Redraws the selection page with the holder's own guest flag; before the holder exists it
     * does nothing.
     */
    private void updateState()
    {
        if (albumTrackView != null)
        {
            albumTrackView.updateViews(albumTrackView.isGuest);
        }
    }

    /**
     * Null when no method was used before; idForType maps that to 0, so no recent section is
     * built.
     */
    private String getLastPurchasedType()
    {
        return PreferenceManager.getDefaultSharedPreferences(activity).getString(
                "key_last_purchased_type", null
        );
    }

    /**
     * Fades in only when the overlay was hidden, so repeated calls do not restart the animation.
     */
    public void showProgress()
    {
        if (contentView != null)
        {

            if (contentView.getVisibility() != View.VISIBLE)
            {
                contentView.setVisibility(View.VISIBLE);
                contentView.startAnimation(AnimationUtils.loadAnimation(activity,
                        R.anim.fade_in));
            }
        }
    }

    /**
     * Counterpart of showProgress; switchToPage calls it first on every page change.
     */
    public void hideProgress()
    {
        if (contentView != null)
        {
            if (contentView.getVisibility() == View.VISIBLE)
            {
                contentView.setVisibility(View.GONE);
                contentView.startAnimation(AnimationUtils.loadAnimation(activity,
                        R.anim.fade_out));
            }
        }
    }

    /**
     * Called when an external login or member registration finishes. Unless the completion page is
     * showing, it counts as a login for the purchase: success resumes through onLoginSucceeded,
     * while failure closes the dialog before the item has loaded, or returns to the selection page
     * when a controller was chosen. On the completion page it matters only when the register
     * button asked for a login first.
     */
    public void onRegistrationFinished(boolean success)
    {
        if (flipper == null || flipper.getDisplayedChild() != 2)
        {
            if (success)
            {
                onLoginSucceeded();
            }
            else
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (!infoLoaded)
                        {
                            dismiss();
                        }
                        else if (purchaseController != null)
                        {
                            showPage(0);
                        }

                        hideProgress();
                    }
                });
            }

            return;
        }

        // The registering flag is cleared before acting, so a second callback does not register
        // twice.
        if (commentHolder != null && commentHolder.getRegistering())
        {
            commentHolder.setRegistering(false);

            if (success)
            {
                registerMyArtist();
            }
            else
            {
                activity.showShortToast(activity.getString(R.string.myartist_regist_failure));
            }
        }
    }

    /**
     * Posting versions of showProgress and hideProgress for callers off the main thread.
     */
    public void showProgressAsync()
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                showProgress();
            }
        });
    }

    public void hideProgressAsync()
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                hideProgress();
            }
        });
    }

    /**
     * Switches pages with the boolean argument true, so the page's title and events are applied
     * too.
     */
    private void showPage(int page)
    {
        switchToPage(page, true);
    }

    /**
     * Order matters: progress is hidden, the page flips, then the page's side effects run. Page 0
     * re-enables the method rows, clears the finished flag, refreshes the my-artist section and
     * drops the controller. Page 3 cancels the controller's request but keeps the controller for
     * resuming after login. With the boolean argument true the title is also set; page 0 may log
     * its view event, and page 2 writes the auto-update preference.
     */
    private void switchToPage(int index, boolean fixHeight)
    {
        hideProgress();
        flipper.setDisplayedChild(index);
        switch (index)
        {
        case 0:
            if (albumTrackView != null)
            {
                // Cleared only when the holder exists, so a switch before the holder is built
                // leaves the flag as it was.
                purchaseFinished = false;
                albumTrackView.setItemsEnabled(true);
                albumTrackView.deactivate();
                albumTrackView.updateMyArtistSection();
            }
            purchaseController = null;
            break;

        case 3:
            if (purchaseController != null)
            {
                purchaseController.cancelRequest();
            }
            break;

        default:
            break;
        }

        if (fixHeight)
        {
            switch (index)
            {
            case 0:
                // Owners see the multiple-purchase title and do not log the selection view event.
                if (hasLogin)
                {
                    titleText.setText(R.string.purchase_select_multiple);
                }
                else
                {
                    titleText.setText(R.string.purchase_select);
                    trackSelection(0);
                }
                break;
            case 2:
            {
                if (commentHolder != null)
                {
                    // Resizes the register button after layout to match the music link's height.
                    commentHolder.matchRegisterButtonHeight();
                }

                titleText.setText(R.string.purchase_complete_title);
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(
                        context
                );
                if (pref != null)
                {
                    SharedPreferences.Editor editor = pref.edit();
                    if (editor != null)
                    {
                        // The completion page stores "true" under this key. The history button
                        // stores "false" before opening the history screen with its own
                        // auto-update extra. commit writes synchronously.
                        editor.putString("ksd_auto_update_purchase", "true");
                        editor.commit();
                    }
                }
                break;
            }
            case 3:
                titleText.setText(R.string.purchase_login);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Shows the error carried by a failed response, or the login page when
     * the member session is no longer valid.
     *
     * @param result
     *            The failed response.
     */
    private void handlePurchaseResponse(final ApiResult result)
    {
        if (result instanceof FailureResponse)
        {
            // A member-session error sends the user to the login page instead of an error dialog.
            if (((FailureResponse) result).isMemsError())
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showPage(3);
                        if (errorView != null)
                        {
                            errorView.setLoginFailed(false);
                        }
                    }
                });
            }
            else
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Other failures pass their code, message, description and URL to
                        // showServerError, which closes this dialog.
                        String code = ((FailureResponse) result)
                                .getCode();
                        String message = ((FailureResponse) result)
                                .getMessage();
                        String description = ((FailureResponse) result)
                                .getDescription();
                        String url = ((FailureResponse) result).getUrl();

                        showServerError(code, message, description, url);
                    }
                });
            }
        }
        else if (result instanceof ApiError)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    int code = ((ApiError) result).getStatusCode();
                    // The request URL is passed in the message slot of showErrorDialog.
                    String message = ((ApiError) result).getUrl();

                    showErrorDialog(code, message);
                }
            });
        }
        else
        {
            // Any other result, including the null that the check thread passes for missing device
            // data, shows the generic -99 error.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    showErrorDialog(-99, null);
                }
            });
        }
    }

    /**
     * ErrorResponseHandler gets the first chance. When it does not handle the code, an error
     * dialog with the network error title is built, using the generic server message when the
     * message is empty. That dialog is shown only while this fragment is resumed, and this dialog
     * closes in every case.
     */
    private void showServerError(String code, String message, String description, String url)
    {

        boolean result = ErrorResponseHandler.handleServerCode(activity, code, description, url);
        if (!result)
        {
            String pcode = code;
            String pmessage = message;

            if (TextUtils.isEmpty(pmessage))
            {
                pmessage = activity.getString(R.string.dialog_message_error_server);
            }

            Bundle arguments = new Bundle();
            arguments.putString("dialog_error_title",
                    activity.getString(R.string.purchase_error_network_title)
            );
            arguments.putString("dialog_error_code", pcode);
            arguments.putString("dialog_error_message", pmessage);

            PurchaseErrorDialogFragment purchaseErrorDialogFragment = new PurchaseErrorDialogFragment();
            purchaseErrorDialogFragment.setArguments(arguments);
            if (isResumed())
            {
                purchaseErrorDialogFragment.show(getFragmentManager(), null);
            }
        }
        dismissAllowingStateLoss();
    }

    /**
     * The result-code dialog appears only while this fragment is resumed and gets dialogListener,
     * so a positive answer can retry the purchase. This dialog closes whether or not anything was
     * shown.
     */
    private void showErrorDialog(int code, String message)
    {
        if (isResumed())
        {
            ErrorResponseHandler.handleResultCode(
                    activity,
                    code,
                    message,
                    dialogListener
            );
        }
        dismissAllowingStateLoss();
    }

    /**
     * Shows the login error with the retry listener while resumed, then closes. The check thread
     * calls it through the handler when login or the session refresh fails.
     */
    private void completePurchase(LoginHelper.LoginResult loginResult, LoginHelper.ErrorInfo errorInfo) {
        if (isResumed()) {
            LoginHelper.showLoginError(activity, loginResult, errorInfo, dialogListener);
        }
        dismissAllowingStateLoss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logDebug("PurchaseDialogFragment", "onActivityResult " + getActivity());
    }

    /**
     * Called by controllers to show the all-device hi-res support text inside their own form view.
     */
    public void showHiresSupportText(View content){
        TextView hiresTxt = (TextView) content.findViewById(R.id.all_device_hires_support_txt);
        hiresTxt.setVisibility(View.VISIBLE);
    }

    /**
     * Lets a controller fill its form with the current item's details using the shared image
     * loader.
     */
    public void bindItemInfo(View content) {
        purchaseItem.setInfoToView(content, imageLoader);
    }

    /**
     * Lets a controller trigger a method choice as if the row had been tapped; a null view only
     * locks the rows.
     */
    public void delegateViewClick(View view) {
        albumTrackView.selectPurchaseOption(view);
    }

    /**
     * Public entry for controllers and onResponse. Every path of handlePurchaseResponse posts to
     * the handler, so it can be called from any thread.
     */
    public void handleResponse(ApiResult result) {
        handlePurchaseResponse(result);
    }

    // Sends the analytics event for a dialog view or a click, chosen by the item's kind and the login state.
    private void trackSelection(int clickTag) {
        // The prefix is taken afresh on each call. Labels are built as prefix plus item kind plus
        // action, checking hi-res album, album, hi-res single and single in that order, so the
        // first kind that matches wins. A logged-in user paying for a hi-res album by card logs
        // "login_hires_album_click_creditcard". The numeric tags 0, 2, 10000 and 10001 come from
        // page switches and the term links, not from view ids.
        extraTag = LoginHelper.isLoggedIn(activity) ? loginPrefix : notLoginPrefix;
        switch (clickTag) {
            case R.id.purchase_type_prepaid:
                if (purchaseItem.isHiresAlbum()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "hires_album_click_prepaidcard", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "hires_album_click_prepaidcard");
                } else if (purchaseItem.isAlbum()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "album_click_prepaidcard", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "album_click_prepaidcard");
                } else if (purchaseItem.isHiresSingle()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "hires_single_click_prepaidcard", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "hires_single_click_prepaidcard");
                } else if (purchaseItem.isSingle()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "song_click_prepaidcard", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "song_click_prepaidcard");
                }
                break;
            case R.id.purchase_type_webmoney:
                if (purchaseItem.isHiresAlbum()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "hires_album_click_webmoney", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "hires_album_click_webmoney");
                } else if (purchaseItem.isAlbum()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "album_click_webmoney", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "album_click_webmoney");
                } else if (purchaseItem.isHiresSingle()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "hires_single_click_webmoney", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "hires_single_click_webmoney");
                } else if (purchaseItem.isSingle()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "song_click_webmoney", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "song_click_webmoney");
                }
                break;
            case R.id.purchase_type_credit:
                if (purchaseItem.isHiresAlbum()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "hires_album_click_creditcard", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "hires_album_click_creditcard");
                } else if (purchaseItem.isAlbum()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "album_click_creditcard", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "album_click_creditcard");
                } else if (purchaseItem.isHiresSingle()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "hires_single_click_creditcard", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "hires_single_click_creditcard");
                } else if (purchaseItem.isSingle()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "song_click_creditcard", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "song_click_creditcard");
                }
                break;
            case R.id.purchase_type_aueasy:
                if (purchaseItem.isHiresAlbum()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "hires_album_click_au", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "hires_album_click_au");
                } else if (purchaseItem.isAlbum()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "album_click_au", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "album_click_au");
                } else if (purchaseItem.isHiresSingle()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "hires_single_click_au", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "hires_single_click_au");
                } else if (purchaseItem.isSingle()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "song_click_au", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "song_click_au");
                }
                break;
            case R.id.purchase_type_spmode:
                if (purchaseItem.isHiresAlbum()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "hires_album_click_docomo", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "hires_album_click_docomo");
                } else if (purchaseItem.isAlbum()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag +"album_click_docomo", 0);
                    Logger.logDebug("buy_select-item_click", extraTag +"album_click_docomo");
                } else if (purchaseItem.isHiresSingle()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "hires_single_click_docomo", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "hires_single_click_docomo");
                } else if (purchaseItem.isSingle()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag +"song_click_docomo", 0);
                    Logger.logDebug("buy_select-item_click", extraTag +"song_click_docomo");
                }
                break;
            case R.id.purchase_type_softbank:
                if (purchaseItem.isHiresAlbum()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "hires_album_click_softbank", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "hires_album_click_softbank");
                } else if (purchaseItem.isAlbum()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "album_click_softbank", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "album_click_softbank");
                } else if (purchaseItem.isHiresSingle()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "hires_single_click_softbank", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "hires_single_click_softbank");
                } else if (purchaseItem.isSingle()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "song_click_softbank", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "song_click_softbank");
                }
                break;
            case R.id.purchase_type_rakuten:
                if (purchaseItem.isHiresAlbum()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "hires_album_click_rakuten", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "hires_album_click_rakuten");
                } else if (purchaseItem.isAlbum()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "album_click_rakuten", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "album_click_rakuten");
                } else if (purchaseItem.isHiresSingle()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "hires_single_click_rakuten", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "hires_single_click_rakuten");
                } else if (purchaseItem.isSingle()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "song_click_rakuten", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "song_click_rakuten");
                }
                break;
            case R.id.purchase_type_yahoowallet:
                if (purchaseItem.isHiresAlbum()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "hires_album_click_yahoo", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "hires_album_click_yahoo");
                } else if (purchaseItem.isAlbum()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "album_click_yahoo", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "album_click_yahoo");
                } else if (purchaseItem.isHiresSingle()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "hires_single_click_yahoo", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "hires_single_click_yahoo");
                } else if (purchaseItem.isSingle()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "song_click_yahoo", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "song_click_yahoo");
                }
                break;
            case R.id.purchase_type_d_pay:
                if (purchaseItem.isHiresAlbum()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "hires_album_click_dpay", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "hires_album_click_dpay");
                } else if (purchaseItem.isAlbum()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "album_click_dpay", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "album_click_dpay");
                } else if (purchaseItem.isHiresSingle()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "hires_single_click_dpay", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "hires_single_click_dpay");
                } else if (purchaseItem.isSingle()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "song_click_dpay", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "song_click_dpay");
                }
                break;
            case R.id.purchase_type_recruit:
                if (purchaseItem.isHiresAlbum()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "hires_album_click_recruit", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "hires_album_click_recruit");
                } else if (purchaseItem.isAlbum()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "album_click_recruit", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "album_click_recruit");
                } else if (purchaseItem.isHiresSingle()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "hires_single_click_recruit", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "hires_single_click_recruit");
                } else if (purchaseItem.isSingle()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "song_click_recruit", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "song_click_recruit");
                }
                break;
            case R.id.purchase_type_utacode:
                if (purchaseItem.isHiresAlbum()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "hires_album_click_utacode", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "hires_album_click_utacode");
                } else if (purchaseItem.isAlbum()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "album_click_utacode", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "album_click_utacode");
                } else if (purchaseItem.isHiresSingle()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "hires_single_click_utacode", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "hires_single_click_utacode");
                } else if (purchaseItem.isSingle()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "song_click_utacode", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "song_click_utacode");
                }
                break;

            // The gift row logs constant labels that do not depend on the prefix.
            case R.id.purchase_type_utagift:
                if (purchaseItem.isAlbum()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", "login_album_click_utagift", 0);
                    Logger.logDebug("buy_select-item_click", "login_album_click_utagift");
                } else if (purchaseItem.isSingle()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", "login_song_click_utagift", 0);
                    Logger.logDebug("buy_select-item_click", "login_song_click_utagift");
                }
                break;


            // The register row is reached only without a member session, so its labels use a
            // constant not-logged-in prefix.
            case R.id.product_member_register:
                if (purchaseItem.isHiresAlbum()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", "not_login_hires_album_click_login", 0);
                    Logger.logDebug("buy_select-item_click", "not_login_hires_album_click_login");
                } else if (purchaseItem.isAlbum()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", "not_login_album_click_login", 0);
                    Logger.logDebug("buy_select-item_click", "not_login_album_click_login");
                } else if (purchaseItem.isHiresSingle()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", "not_login_hires_single_click_login", 0);
                    Logger.logDebug("buy_select-item_click", "not_login_hires_single_click_login");
                } else if (purchaseItem.isSingle()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", "not_login_song_click_login", 0);
                    Logger.logDebug("buy_select-item_click", "not_login_song_click_login");
                }
                break;


            case R.id.product_album_more:
                if (purchaseItem.isHiresAlbum()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "hires_album_click_albumsong", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "hires_album_click_albumsong");
                } else if (purchaseItem.isAlbum()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "album_click_albumsong", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "album_click_albumsong");
                }

                break;

            case R.id.purchase_complete_register_myartist:
                if (purchaseItem.isAlbum() || purchaseItem.isHiresAlbum()) {
                    AnalyticsTracker.getInstance().trackEvent("mya_album_permission", "click", "click_buy_complete_myartist_add", 0);
                    Logger.logDebug("mya_album_permission-click", "click_buy_complete_myartist_add");
                }
                break;

            // Tag 0 is the selection page view; for albums it also logs the my-artist permission
            // view.
            case 0:
                if (purchaseItem.isHiresAlbum()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "view", extraTag + "hires_album_view_dialog", 0);
                    Logger.logDebug("buy_select-view", extraTag + "hires_album_view_dialog");
                    AnalyticsTracker.getInstance().trackEvent("mya_album_permission", "view", "view_buy_select", 0);
                    Logger.logDebug("mya_album_permission-view", "view_buy_select");
                } else if (purchaseItem.isAlbum()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "view", extraTag + "album_view_dialog", 0);
                    Logger.logDebug("buy_select-view", extraTag + "album_view_dialog");
                    AnalyticsTracker.getInstance().trackEvent("mya_album_permission", "view", "view_buy_select", 0);
                    Logger.logDebug("mya_album_permission-view", "view_buy_select");
                } else if (purchaseItem.isHiresSingle()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "view", extraTag + "hires_single_view_dialog", 0);
                    Logger.logDebug("buy_select-view", extraTag + "hires_single_view_dialog");
                } else if (purchaseItem.isSingle()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "view", extraTag + "song_view_dialog", 0);
                    Logger.logDebug("buy_select-view", extraTag + "song_view_dialog");
                }
                break;


            case 2:

                if (purchaseItem.isAlbum() || purchaseItem.isHiresAlbum()) {
                    AnalyticsTracker.getInstance().trackEvent("mya_album_permission", "view", "view_buy_complete", 0);
                    Logger.logDebug("mya_album_permission-view", "view_buy_complete");
                }

                break;

            case 10001:

                if (purchaseItem.isHiresAlbum()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "hires_album_click_notational", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "hires_album_click_notational");
                } else if (purchaseItem.isAlbum()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "album_click_notational", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "album_click_notational");
                } else if (purchaseItem.isHiresSingle()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "hires_single_click_notational", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "hires_single_click_notational");
                } else if (purchaseItem.isSingle()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "song_click_notational", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "song_click_notational");
                }

                break;


            case 10000:

                if (purchaseItem.isHiresAlbum()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "hires_album_click_agreement", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "hires_album_click_agreement");
                } else if (purchaseItem.isAlbum()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "album_click_agreement", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "album_click_agreement");
                } else if (purchaseItem.isHiresSingle()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "hires_single_click_agreement", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "hires_single_click_agreement");
                } else if (purchaseItem.isSingle()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "song_click_agreement", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "song_click_agreement");
                }

                break;
        }
    }

    /**
     * Completion page: artist links, the my-artist register button, the hi-res banner and a short
     * wishlist. It keeps the completed purchase or right so the delayed download dialog can start
     * the download later.
     */
    private class PurchaseCompleteViewHolder extends ClickableViewHolder {

        private View toArtistView, artistNameView, sellerMusicView, artistMusicView, artistAlbumView;

        private ImageView thumbnailImage;

        private View thumbnailTopView;

        private Button redownloadButton;

        private TextView messageText, artistText;

        private Button registerButton;

        private boolean pending = false;

        /**
         * Set when the register button is tapped without a member session; onRegistrationFinished
         * reads and clears it.
         */
        private boolean registering = false;

        /**
         * Purchase held for the video or hi-res download dialog; completedRight takes precedence
         * when both are set.
         */
        private Purchase completedPurchase;

        private Right2 completedRight;

        private ImageView hiresBannerButton;

        private View artistInfoView;

        private View wishlistBannerTop;

        private ImageView wishlistBannerImage;

        private GridView wishlistGrid;

        private View wishlistArea;

        private View wishlistSongLayout;

        private PurchaseWishListAdapter wishlistAdapter;

        /**
         * Binds the page's views and makes this holder the click listener of every link on it. The
         * wishlist grid gets its own item listener, which closes the dialog and opens the
         * track-artist screen.
         */
        public PurchaseCompleteViewHolder(View itemView) {
            super(itemView);
            messageText = (TextView)itemView.findViewById(R.id.purchase_complete_message);
            redownloadButton = (Button)itemView.findViewById(R.id.purchase_complete_button);
            toArtistView = itemView.findViewById(R.id.purchase_complete_to_artist);
            artistText = (TextView)itemView.findViewById(R.id.artist_text);
            artistNameView = itemView.findViewById(R.id.artist_name);
            sellerMusicView = itemView.findViewById(R.id.purchase_complete_to_artist_seller_music);
            artistMusicView = itemView.findViewById(R.id.purchase_complete_to_artist_music);
            artistAlbumView = itemView.findViewById(R.id.purchase_complete_to_artist_album);
            thumbnailImage = (ImageView)itemView.findViewById(R.id.img_thumbnail);
            thumbnailTopView = itemView.findViewById(R.id.img_thumbnail_top);
            registerButton = (Button)itemView.findViewById(R.id.purchase_complete_register_myartist);
            hiresBannerButton = (ImageView)itemView.findViewById(R.id.banner_hires_top_button);
            artistInfoView = itemView.findViewById(R.id.artist_info);
            wishlistSongLayout = itemView.findViewById(R.id.wishlist_registered_song_layout);
            wishlistBannerTop = itemView.findViewById(R.id.wishlist_banner_thumbnail_top);
            wishlistBannerImage = (ImageView)itemView.findViewById(R.id.wishlist_banner_thumbnail);
            wishlistGrid = (GridView)itemView.findViewById(R.id.wishlist_gridView);
            wishlistArea = itemView.findViewById(R.id.wishlist_area);

            redownloadButton.setOnClickListener(this);
            toArtistView.setOnClickListener(this);
            artistNameView.setOnClickListener(this);
            sellerMusicView.setOnClickListener(this);
            artistAlbumView.setOnClickListener(this);
            artistMusicView.setOnClickListener(this);
            registerButton.setOnClickListener(this);
            thumbnailTopView.setOnClickListener(this);
            hiresBannerButton.setOnClickListener(this);
            wishlistSongLayout.setOnClickListener(this);
            wishlistBannerTop.setOnClickListener(this);

            wishlistAdapter = new PurchaseWishListAdapter(context, R.layout.adapter_wishlist_item);
            wishlistGrid.setAdapter(wishlistAdapter);
            wishlistGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    dismissAllowingStateLoss();
                        // A wish with a music entry opens that track; otherwise a wish with a
                        // parent album opens its typical album. With neither, the screen opens
                        // without an id extra.
                        WishResponse wish = (WishResponse) wishlistAdapter.getItem(position);
                        wishlistAdapter.notifyDataSetChanged();
                        Intent i = new Intent(context, StoreTrackArtistActivity.class);
                        if (wish.music != null) {
                            i.putExtra("key_value_music_id", wish.music.id);
                            i.putExtra("key_value_select_page", -1);
                        } else if (wish.parentAlbum != null && wish.parentAlbum.getTypicalAlbum() != null) {
                            i.putExtra("key_value_album_id", wish.parentAlbum.getTypicalAlbum().id);
                            i.putExtra("key_value_album_flag", true);
                        }

                        activity.startActivity(i);

                }
            });
        }

        /**
         * Posted to the music link so it runs after layout, when that link's height is known; the
         * register button then gets the same height.
         */
        public void matchRegisterButtonHeight() {
            artistMusicView.post(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.LayoutParams lp = registerButton.getLayoutParams();
                    lp.height = artistMusicView.getHeight();
                    registerButton.setLayoutParams(lp);
                }
            });
        }

        public void showArtistName() {
            // アーティスト名を取得
            String artist = purchaseItem.getArtist();
            // Underlines the whole artist name; an empty name leaves the previous text untouched.
            if (!TextUtils.isEmpty(artist)) {
                Spannable content = Spannable.Factory.getInstance().newSpannable(artist);
                UnderlineSpan us = new UnderlineSpan();
                content.setSpan(us, 0, artist.length(), content.getSpanFlags(us));
                artistText.setText(content, TextView.BufferType.SPANNABLE);
            }
        }

        public void loadArtistPhoto() {
            // アーティスト写真取得
            String artistPhoto = purchaseItem.getArtistPhotoUrl();
            // The register button is looked up again from the page each time the photo loads.
            registerButton = (Button)itemView.findViewById(R.id.purchase_complete_register_myartist);
            if (artistPhoto != null) {
                Uri uri = Uri.parse(artistPhoto);
                // The cached copy is dropped first so a fresh photo is fetched; the stored
                // placeholder image shows until it arrives.
                imageLoader.removeCache(uri);
                imageLoader.display(uri, thumbnailImage, BitmapFactory.decodeResource(getResources(), R.drawable.noimg_artist));
            }
        }

        public void loadWishlist() {
            Logger.logDebug("PurchaseDialogFragment", "getWishlistData()");
            // Loads the wishlist off the main thread, newest first by "-registerdate", asking for
            // up to 25 entries from offset 0.
            new AsyncTask<Void, Void, ApiResult>() {

                @Override
                protected ApiResult doInBackground(Void... params) {
                    ApiResult wishListResult = null;

                    if (context != null) {
                        // The request uses the device id, the front session and the app-front
                        // token. Without a context it returns null, which the result step treats
                        // like an error.
                        String apiParams = DeviceInfo.getInstance().getParams().getDeviceId(context);
                        String session = PreferenceStore.getFrontSession(context);
                        String appFrontToken = PreferenceStore.getAppFront2Token(context);
                        WishlistGetRequest request = new WishlistGetRequest(context, session, appFrontToken, apiParams, null, null, "-registerdate", 0, 25);
                        wishListResult = AppFrontApiHelper.request(context, request);
                    }
                    return wishListResult;
                }

                @Override
                protected void onPostExecute(ApiResult result) {
                    onWishlistLoaded(result);
                }

                protected void onWishlistLoaded(ApiResult result) {
                    // Results are dropped once the fragment is detached or the context is gone.
                    // For error codes -10 and -9 ErrorResponseHandler shows its dialog; other
                    // errors change nothing on the page.
                    if (!isDetached() && isAdded() && context != null) {
                        if (result == null || result instanceof ApiError || result instanceof FailureResponse) {
                            if (result instanceof ApiError) {
                                ApiError error = (ApiError) result;
                                int code = error.getStatusCode();
                                switch (code) {
                                    case -10:
                                    case -9:
                                        if (getActivity() instanceof BaseActivity) {
                                            ErrorResponseHandler.handleResultCode((BaseActivity) getActivity(), code, error.getUrl(), null);
                                        }
                                        break;
                                }
                            }
                        } else if (result instanceof WishListResponse) {
                            final List<WishResponse> items = ((WishListResponse) result).getWishes();

                            wishlistAdapter.clear();
                            int count = 0;
                            for (WishResponse response : items) {
                                // Wishes without a music or album entry are skipped, and the loop
                                // stops after four items, so a list of 25 shows at most 4.
                                if (response.music != null || response.parentAlbum != null) {
                                    wishlistAdapter.add(response);
                                    wishlistAdapter.notifyDataSetChanged();
                                    count++;

                                    Logger.logDebug("PurchaseDialogFragment", "count = " + count);

                                    // show at most four wishlist items
                                    if (count >= 4) {
                                        break;
                                    }
                                }
                            }
                            updateWishlistColumns(count);
                            wishlistArea.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }.execute(new Void[0]);

        }

        /**
         * The grid is as wide as count columns, each being the column-width dimension plus 10
         * pixels: with a 100-pixel column and 3 items the grid is 330 pixels wide. Zero or one
         * item gets the large banner, two the medium and three the small; four keeps whatever
         * banner was set.
         */
        private void updateWishlistColumns(int count) {
            int spacing = getResources().getDimensionPixelSize(R.dimen.purchase_complete_wishlist_gridview_column_width) + 10;
            int width = spacing * count;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            wishlistGrid.setLayoutParams(params);

            switch(count) {
                case 0:
                case 1:
                    wishlistBannerImage.setImageDrawable(context.getResources().getDrawable(R.drawable.wishbnr_sp_large));
                    break;
                case 2:
                    wishlistBannerImage.setImageDrawable(context.getResources().getDrawable(R.drawable.wishbnr_sp_medium));
                    break;
                case 3:
                    wishlistBannerImage.setImageDrawable(context.getResources().getDrawable(R.drawable.wishbnr_sp_small));
                    break;
            }
        }

        public void showRedownloadText() {
            messageText.setText(R.string.purchase_complete_redownload);
        }

        /**
         * Stores the purchase and opens the download-choice dialog 200 ms later with the given
         * jacket flag.
         */
        public void showPurchaseComplete(Purchase purchase, final boolean showArtistJacket) {
            pending = true;
            completedPurchase = purchase;
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    showVideoDialog(showArtistJacket);
                }
            }, 200L);
        }

        /**
         * Same as showPurchaseComplete for a right, with the jacket flag passed as true.
         */
        public void showRightComplete(Right2 right) {
            pending = true;
            completedRight = right;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showVideoDialog(true);
                }
            }, 200L);
        }

        public void downloadPurchase(Purchase purchase, boolean showArtistJacket) {
            new PurchaseDownloader(activity, purchase, showArtistJacket).start();
        }

        public void downloadRight(Right2 right) {
            new PurchaseDownloader(activity, right).start();
        }

        /**
         * Each link closes the dialog first, then starts its screen. When the host is already the
         * track-artist screen, it opens that screen directly with page index 1 for music, 2 for
         * albums or 3 for the photo link; otherwise it goes through the store screen's
         * track-artist action.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.purchase_complete_button:
                    dismissAllowingStateLoss();

                    // The auto-update preference is set to "false", and the history screen gets
                    // the auto-update extra.
                    final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    editor.putString("ksd_auto_update_purchase", "false");
                    editor.commit();

                    Intent i = new Intent(activity, MyPageActivity.class);
                    i.setAction("jp.alvono.android.store.MyPageActivity.START_PURCHASE_HISTORY");
                    i.putExtra("purchase_history_auto_update", true);
                    activity.startActivity(i);
                    break;

                case R.id.purchase_complete_to_artist:
                    dismissAllowingStateLoss();
                    if (activity instanceof StoreTrackArtistActivity) {
                        i = new Intent(activity, StoreTrackArtistActivity.class);
                        i.putExtra("key_value_artist_id", purchaseItem.getArtistId());
                    } else {
                        i = new Intent(activity, StoreActivity.class);
                        i.setAction("action_start_activity_track_artist_list");
                        i.putExtra("artist_id", purchaseItem.getArtistId());
                    }
                    activity.startActivity(i);
                    break;

                case R.id.purchase_complete_register_myartist:
                    // With a member session the artist is registered at once. Otherwise the holder
                    // remembers the request and the login confirmation opens, and
                    // onRegistrationFinished registers the artist after login.
                    if (isMemberLoggedIn()) {
                        registerMyArtist();
                    } else {
                        registering = true;
                        activity.showLoginConfirmDialog();
                    }
                    trackSelection(R.id.purchase_complete_register_myartist);
                    break;

                case R.id.purchase_complete_to_artist_album:
                    dismissAllowingStateLoss();
                    if (activity instanceof StoreTrackArtistActivity) {
                        i = new Intent(activity, StoreTrackArtistActivity.class);
                        i.putExtra("key_value_artist_id", purchaseItem.getArtistId());
                        i.putExtra("key_value_select_page", 2);
                    } else {
                        i = new Intent(activity, StoreActivity.class);
                        i.setAction("action_start_activity_track_artist_list");
                        i.putExtra("artist_id", purchaseItem.getArtistId());
                        i.putExtra("key_value_select_page", 2);
                    }
                    activity.startActivity(i);
                    break;

                case R.id.purchase_complete_to_artist_music:
                    dismissAllowingStateLoss();
                    if (activity instanceof StoreTrackArtistActivity) {
                        i = new Intent(activity, StoreTrackArtistActivity.class);
                        i.putExtra("key_value_artist_id", purchaseItem.getArtistId());
                        i.putExtra("key_value_select_page", 1);
                    } else {
                        i = new Intent(activity, StoreActivity.class);
                        i.setAction("action_start_activity_track_artist_list");
                        i.putExtra("artist_id", purchaseItem.getArtistId());
                        i.putExtra("key_value_select_page", 1);
                    }
                    activity.startActivity(i);
                    break;

                case R.id.artist_name:
                    dismissAllowingStateLoss();
                    i = new Intent(activity, StoreTrackArtistActivity.class);
                    i.putExtra("key_value_artist_id", purchaseItem.getArtistId());
                    activity.startActivity(i);
                    break;

                case R.id.img_thumbnail_top:
                    dismissAllowingStateLoss();
                    if (activity instanceof StoreTrackArtistActivity) {
                        i = new Intent(activity, StoreTrackArtistActivity.class);
                        i.putExtra("key_value_artist_id", purchaseItem.getArtistId());
                        i.putExtra("key_value_select_page", 3);
                    } else {
                        i = new Intent(activity, StoreActivity.class);
                        i.setAction("action_start_activity_track_artist_list");
                        i.putExtra("artist_id", purchaseItem.getArtistId());
                        i.putExtra("key_value_select_page", 3);
                    }
                    activity.startActivity(i);
                    break;

                case R.id.purchase_complete_to_artist_seller_music:
                    dismissAllowingStateLoss();
                    i = new Intent(activity, StoreTrackArtistActivity.class);
                    i.putExtra("key_value_artist_id", purchaseItem.getArtistId());
                    i.putExtra("key_value_select_page", 1);
                    i.putExtra("artist_music_sort", R.id.sort_seller);
                    activity.startActivity(i);
                    break;

                case R.id.banner_hires_top_button:
                    dismissAllowingStateLoss();
                    // The hi-res top page is opened through the activity's own intent handling,
                    // not the browser.
                    String url = ExternalUrls.getHiresTopUrl(getActivity());
                    Logger.logDebug("PurchaseDialogFragment", "HiresTopUrl = " + url);
                    Intent badgeIntent = new Intent(null, Uri.parse(url));
                    ((BaseActivity)getActivity()).handleIntent(badgeIntent, false);
                    break;

                case R.id.wishlist_registered_song_layout:
                    dismissAllowingStateLoss();
                    AnalyticsTracker.getInstance().trackScreen(WishListFragment.class.getSimpleName());
                    Intent myPageIntent = new Intent(activity, MyPageActivity.class);
                    myPageIntent.setAction("jp.alvono.android.store.MyPageActivity.START_WISHLIST");
                    activity.startActivity(myPageIntent);
                    break;

                case R.id.wishlist_banner_thumbnail_top:
                    dismissAllowingStateLoss();
                    Intent mypageIntent = new Intent(activity, MyPageActivity.class);
                    mypageIntent.setAction("jp.alvono.android.store.MyPageActivity.START_WISHLIST");
                    mypageIntent.putExtra("wishlist_banner", true);
                    activity.startActivity(mypageIntent);
                    break;
            }
        }

        /**
         * Asks whether to download later or now. The second button, the download one, is the
         * negative button and downloads the stored right if there is one, else the stored
         * purchase. The dialog is shown only while this fragment is resumed; otherwise nothing is
         * downloaded here.
         */
        public void showVideoDialog(final boolean showArtistJacket) {
            CommonDialogFragment dialog = CommonDialogFragment.newInstance(null, activity.getString(R.string.purchase_complete_video_title),
                    activity.getString(R.string.purchase_complete_video_or_hires_message), new String[] { activity.getString(R.string.purchase_complete_video_later),
                    activity.getString(R.string.purchase_complete_video_download) });
            dialog.setCallback(new BaseDialogFragment.DialogCallback() {

                @Override
                public void onPositive(DialogFragment dialog, Bundle args, int which) {
                }

                @Override
                public void onNeutral(DialogFragment dialog, Bundle args, int which) {

                }

                @Override
                public void onNegative(DialogFragment dialog, Bundle args, int which) {
                    if (completedRight != null) {
                        downloadRight(completedRight);
                    } else {
                        downloadPurchase(completedPurchase, showArtistJacket);
                    }
                }

                @Override
                public void onDismissed(DialogFragment dialog, Bundle args, int which) {

                }
            }, 0);
            if (isResumed()) {
                dialog.show(getFragmentManager(), null);
            }
        }

        public boolean getRegistering() {
            return registering;
        }

        public void setRegistering(boolean flag) {
            registering = flag;
        }

        /**
         * Gives the artist info its standard bottom margin when true and none when false.
         */
        public void setArtistInfoPadding(boolean enabled) {
            final int margin = getResources().getDimensionPixelSize(R.dimen.margin_circuit);
            final int bottomPadding = enabled ? margin : 0;
            artistInfoView.setPadding(0, 0, 0, bottomPadding);
        }

    }

    /**
     * 購入選択画面のViewHolder.
     */
    private class ActionViewHolder extends ClickableViewHolder {

        /**
         * Page 0 root: the item details are its header, the method rows its footer and the album
         * tracks its rows.
         */
        private ListView listView;
        private View detailView;
        private TextView albumMoreText;
        private TextView loadingText;
        private TextView countText;

        private View cmaSection;
        private LinearLayout cmaGroupLayout;
        private LinearLayout bannerContainer;
        private TextView cmaTitleText;
        private TextView messageText;
        private TextView priceView;
        private View noticeLayout;
        private TextView needLoginNotice;
        private TextView noticeTitle;
        private TextView noticeMessage;
        private View guestPurchase;
        private View memberRegister;
        private View divider;
        private TextView footerText;

        /**
         * Guest mode for the notice and footer text; showPurchaseSelect builds the holder with the
         * value the check thread passes, which is true.
         */
        private boolean isGuest = true;
        private View warningView;
        /** 再ダウンロード可能かどうか. */
        private boolean canRedownload = false;
        /** リダウンロードボタン. */
        private Button redownloadButton;
        /** リダウンロード説明. */
        private TextView detailText;
        private TextView forwardLockTitle;

        /** アルバムのリスト. */
        private jp.alvono.android.store.fragment.adapter.TrackListAdapter adapter;

        /** 警告表示. */
        private View errorContainer;
        /** エラーメッセージ. */
        private TextView errorDetailText;
        /** エラーコード. */
        private TextView errorCode;
        /** FAQ. */
        private Button errorFaqButton;
        /** 注意表示. */
        private LinearLayout priceErrorNotice;
        /** My Artist Link. */
        public CheckBox myArtistCheckBox;

       /**
         * コンストラクタ.
         *
         * @param view ビュー.
         * @param isGuest ゲストかどうか
         * @param canRedownload 再ダウンロードができるかどうか
         */
        public ActionViewHolder(final View view, final boolean isGuest, final boolean canRedownload) {
            super(view);

            // The page root is itself the ListView; header and footer are inflated without a
            // parent and attached in initViews.
            listView = (ListView)view;
            detailView = inflater.inflate(R.layout.include_purchase_select_top, null);
            loadingText = (TextView)detailView.findViewById(R.id.message_1);
            countText = (TextView)detailView.findViewById(R.id.message_2);
            errorContainer = detailView.findViewById(R.id.error_container);
            errorDetailText = (TextView)detailView.findViewById(R.id.error_message);
            errorCode = (TextView)detailView.findViewById(R.id.error_code);
            errorFaqButton = (Button)detailView.findViewById(R.id.btn_error_faq);
            errorFaqButton.setOnClickListener(this);
            albumMoreText = (TextView)detailView.findViewById(R.id.product_album_more);

            cmaSection = inflater.inflate(R.layout.include_purchase_select_bottom, null);
            priceErrorNotice = (LinearLayout)cmaSection.findViewById(R.id.product_price_error_notice);
            priceErrorNotice.setVisibility(View.GONE);
            cmaTitleText = (TextView)cmaSection.findViewById(R.id.product_price_error_title);
            messageText = (TextView)cmaSection.findViewById(R.id.product_price_error_message);
            redownloadButton = (Button)cmaSection.findViewById(R.id.product_redownload);
            detailText = (TextView)cmaSection.findViewById(R.id.redownload_notice);
            priceView = (TextView)cmaSection.findViewById(R.id.product_term);
            noticeLayout = cmaSection.findViewById(R.id.product_notice);
            needLoginNotice = (TextView)cmaSection.findViewById(R.id.product_notice_need_login);
            forwardLockTitle = (TextView)cmaSection.findViewById(R.id.product_notice_forward_lock_title);
            noticeTitle = (TextView)cmaSection.findViewById(R.id.product_notice_title);
            noticeMessage = (TextView)cmaSection.findViewById(R.id.product_notice_message);
            guestPurchase = cmaSection.findViewById(R.id.purchase_normal);
            memberRegister = cmaSection.findViewById(R.id.product_member_register);
            divider = cmaSection.findViewById(R.id.purchase_guest);
            footerText = (TextView)cmaSection.findViewById(R.id.purchase_guest_notice_message);
            warningView = cmaSection.findViewById(R.id.purchase_warning);

            // Saved before initViews, which reads them through updateNoticeViews and
            // updatePurchasedViews.
            this.isGuest = isGuest;
            this.canRedownload = canRedownload;

            cmaSection.findViewById(R.id.purchase_my_artist_ll).setOnClickListener(this);
            myArtistCheckBox = (CheckBox)cmaSection.findViewById(R.id.purchase_my_artist_checkbox);

            initViews();
        }

        /**
         * Viewの初期化.
         */
        private void initViews() {
            // Sets the title and item details and draws the notice, owned state, method rows and
            // warning. It then attaches the header and footer before setAdapter, as ListView
            // requires on older Android versions.
            titleText.setText(hasLogin ? R.string.purchase_select_multiple : R.string.purchase_select);

            purchaseItem.setInfoToView(detailView, imageLoader);

            initDetailView(detailView);

            memberRegister.setOnClickListener(this);
            cmaSection.findViewById(R.id.purchase_cma_notice).setOnClickListener(this);
            cmaGroupLayout = (LinearLayout)cmaSection.findViewById(R.id.purchase_cma_notice_group_layout);
            bannerContainer = (LinearLayout)cmaSection.findViewById(R.id.purchase_cma_notice_group);
            // The CMA banner shows only when the item's CMA price check passes; otherwise the
            // group background is cleared as well.
            if (purchaseItem.checkCmaAlbumPriceInclude()) {
                bannerContainer.setVisibility(View.VISIBLE);
            } else {
                cmaGroupLayout.setBackgroundResource(0);
                bannerContainer.setVisibility(View.GONE);
            }
            setupTermText();
            updateNoticeViews(isGuest);
            updatePurchasedViews();
            updatePurchaseTypeViews();
            updateWarningView();
            listView.addHeaderView(detailView, null, false);
            listView.addFooterView(cmaSection, null, false);
            adapter = new jp.alvono.android.store.fragment.adapter.TrackListAdapter(activity);
            listView.setAdapter(adapter);
            // The comment area sits in the page root; it becomes clickable only when the comment
            // had to be cut.
            secondaryView = itemView.findViewById(R.id.store_track_comment_layout);
            secondaryView.setOnClickListener(this);
            commentText = (TextView)itemView.findViewById(R.id.store_track_text_comment);

            String comment = purchaseItem.getComment();
            if (!TextUtils.isEmpty(comment)) {
                commentText.setText(comment);
                // Line counts exist only after layout, so the check runs in a one-shot layout
                // listener that removes itself at once.
                commentText.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                commentText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                if (ellipsizeComment(commentText)) {
                                    secondaryView.setClickable(true);
                                    itemView.findViewById(R.id.store_track_comment_more).setVisibility(View.VISIBLE);
                                } else {
                                    secondaryView.setClickable(false);
                                    itemView.findViewById(R.id.store_track_comment_more).setVisibility(View.GONE);
                                }

                            }
                        });
            } else {
                secondaryView.setVisibility(View.GONE);
            }
        }

        /**
         * Sets confirmed at once on the calling thread and posts the view change. Enabled and
         * permitted shows the link with its progress. Enabled and not permitted shows the link,
         * ticks the box and fills in the artist name. Not enabled hides the link and unticks the
         * box. checkMyArtist passes false for permitted, so a member with artist data gets the
         * ticked box.
         */
        private void updateMyArtistLink(final boolean enabled, final boolean permitted) {
            if (!isCancelled) {
                confirmed = enabled;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        View myArtistRegLink = cmaSection.findViewById(R.id.purchase_my_artist_registration_link);
                        if (myArtistRegLink == null) {
                            return;
                        }

                        if (enabled && permitted) {
                            myArtistRegLink.setVisibility(View.VISIBLE);
                            animateView(myArtistRegLink, R.id.progress_my_artist_link, true);
                        } else if (enabled && !permitted) {
                            myArtistRegLink.setVisibility(View.VISIBLE);

                            if (purchaseItem.isAlbum() || purchaseItem.isHiresAlbum()) {
                                jp.alvono.android.store.analytics.AnalyticsTracker.getInstance().trackEvent(
                                        "mya_album_permission", "view", "view_buy_select_mya_permission", 0);
                                Logger.logDebug("mya_album_permission-view","view_buy_select_mya_permission");
                            }

                            if (myArtistCheckBox != null) {
                                myArtistCheckBox.setChecked(true);
                            }
                            ((TextView)cmaSection.findViewById(R.id.purchase_my_artist_name)).setText(purchaseItem.getArtist());
                            animateView(myArtistRegLink, R.id.progress_my_artist_link, false);
                        } else if (!enabled) {
                            myArtistRegLink.setVisibility(View.GONE);
                            animateView(myArtistRegLink, R.id.progress_my_artist_link, false);
                            if (myArtistCheckBox != null) {
                                myArtistCheckBox.setChecked(false);
                            }
                        }
                    }
                });

            }
        }

        /**
         * MyArtist制御チェック.
         */
        private void initMyArtistLink() {
            // Albums run the my-artist check; any other item hides the link and unticks the box.
            if (purchaseItem.isAlbum()) {
                checkMyArtist();
            } else {
                View myArtistRegLink = cmaSection.findViewById(R.id.purchase_my_artist_registration_link);
                if (myArtistRegLink == null) {
                    return;
                }
                myArtistRegLink.setVisibility(View.GONE);
                animateView(myArtistRegLink, R.id.progress_my_artist_link, false);
                if (myArtistCheckBox != null) {
                    myArtistCheckBox.setChecked(false);
                }
            }
        }

        /**
         * コメント欄の表示を２行に制限し、更にクリック可能にするために必要な表示調整を行う.
         *
         *  @param view コメントをテキストとして表す View
         * @return 表示を2行に制限された場合には true, すべて表示された場合には false.
         */
        protected boolean ellipsizeComment(final TextView view) {
            // The budget is the sum of the first two line widths, and the whole text is ellipsized
            // to that single width, which then wraps to about two lines. With lines of 300 and 280
            // pixels the text is cut to fit 580 pixels, with an ellipsis at the end. Text of two
            // lines or fewer is left as it is.
            float width = 0;
            boolean isLongComment = false;
            if (2 < view.getLineCount()) {
                for (int i = 0; i < 2; i++) {
                    width += view.getLayout().getLineMax(i);
                }
                isLongComment = true;
                view.setText(TextUtils.ellipsize(view.getText(), view.getPaint(), width, TextUtils.TruncateAt.END));
            }
            return isLongComment;
        }

        /**
         * 取得した各種フラグ情報（再ダウンロード／ゲスト／ログイン）に従い各描画要素の表示／非表示を変更する.
         *
         * @param isGuest ゲストかどうか
         */
        public void updateViews(final boolean isGuest) {
            // Refreshes the item's CMA info and redraws the notice, owned state, method rows and
            // warning. The CMA banner is only shown here, not hidden.
            titleText.setText(hasLogin ? R.string.purchase_select_multiple : R.string.purchase_select);
            purchaseItem.refreshCMAAlbumInfo(detailView);
            if (purchaseItem.checkCmaAlbumPriceInclude()) {
                bannerContainer.setVisibility(View.VISIBLE);
            }
            updateNoticeViews(isGuest);
            updatePurchasedViews();
            updatePurchaseTypeViews();
            updateWarningView();
        }

        /**
         * 注意事項表示の表示調整を行う.
         */
        private void setupTermText() {
            // Builds the policy text, the joining character, the transaction-law text and the
            // closing text, with the first and third parts clickable. Each span starts at the
            // builder length minus the length of the string just added, so the first covers 0 to
            // the policy length and the second covers the law text after the joining character.
            // Clicks open the matching page and log tags 10000 and 10001.
            SpannableStringBuilder builder = new SpannableStringBuilder(activity
                    .getString(R.string.purchase_select_dialog_privacy_policy));
            builder.setSpan(new ClickableSpan() {
                @Override
                public void updateDrawState(final TextPaint paint) {
                    super.updateDrawState(paint);
                    // Links keep the span's underline but are drawn black.
                    paint.setColor(0xFF000000);
                }

                @Override
                public void onClick(final View widget) {
                    String url = jp.alvono.android.store.util.ExternalUrls.getAgreementOrTransactionUrl(
                            activity, 10000);
                    activity.openBrowser(url);

                    trackSelection(10000);
                }
            }, builder.length() - activity
                    .getString(R.string.purchase_select_dialog_privacy_policy).length(),
                    builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append("と");
            builder.append(activity
                    .getString(R.string.purchase_notation_commercial_transaction_law));
            builder.setSpan(new ClickableSpan() {
                @Override
                public void updateDrawState(final TextPaint paint) {
                    super.updateDrawState(paint);
                    paint.setColor(0xFF000000);
                }

                @Override
                public void onClick(final View widget) {
                    String url = jp.alvono.android.store.util.ExternalUrls.getAgreementOrTransactionUrl(
                            activity, 10001);
                    activity.openBrowser(url);

                    trackSelection(10001);
                }
            }, builder.length() - activity
                    .getString(R.string.purchase_notation_commercial_transaction_law).length(),
                    builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(activity
                    .getString(R.string.purchase_select_dialog_term_last));
            priceView.setText(builder);
            // The movement method is what lets ClickableSpan receive taps.
            priceView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        /**
         * ゲスト購入か否かの表示調整.
         *
         * @param isGuest ゲストかどうか
         */
        private void updateNoticeViews(final boolean isGuest) {
            // There are three cases. A member session hides the guest purchase, the register row
            // and the divider, and shows a notice only for forward-locked items. Not a guest hides
            // the same rows but shows the divider and the guest footer. A guest sees the guest
            // purchase, the divider and the footer, plus the forward-lock or hi-res notice.
            if (isMemberLoggedIn()) {
                // ゲスト購入がない場合
                if (purchaseItem.isForwardLockContent()) {
                    noticeLayout.setVisibility(View.VISIBLE);
                    needLoginNotice.setVisibility(View.GONE);
                    forwardLockTitle.setVisibility(View.VISIBLE);
                    forwardLockTitle.setText(R.string.forward_lock_title);
                    noticeTitle.setVisibility(View.GONE);
                    noticeMessage.setText(
                            purchaseItem.isAlbum() ? R.string.forward_lock_message_album
                                    : R.string.forward_lock_message_music);
                } else {
                    noticeLayout.setVisibility(View.GONE);
                }
                guestPurchase.setVisibility(View.GONE);
                memberRegister.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
            } else if (!isGuest) {
                if (purchaseItem.isForwardLockContent()) {
                    noticeLayout.setVisibility(View.VISIBLE);
                    needLoginNotice.setVisibility(View.VISIBLE);
                    forwardLockTitle.setVisibility(View.VISIBLE);
                    noticeTitle.setVisibility(View.GONE);
                    noticeMessage.setText(
                            purchaseItem.isAlbum() ? R.string.forward_lock_message_album
                                    : R.string.forward_lock_message_music);
                } else {
                    noticeLayout.setVisibility(View.GONE);
                }
                guestPurchase.setVisibility(View.GONE);
                memberRegister.setVisibility(View.GONE);
                divider.setVisibility(View.VISIBLE);
                footerText.setText(
                        Html.fromHtml(activity.getString(R.string.purchase_select_guest_message)));
            } else {
                // ゲスト
                if (purchaseItem.isForwardLockContent()) {
                    noticeLayout.setVisibility(View.VISIBLE);
                    needLoginNotice.setVisibility(View.VISIBLE);
                    forwardLockTitle.setVisibility(View.VISIBLE);
                    noticeTitle.setVisibility(View.GONE);
                    noticeMessage.setText(
                            purchaseItem.isAlbum() ? R.string.forward_lock_message_album
                                    : R.string.forward_lock_message_music);
                } else if (hires) {
                    noticeLayout.setVisibility(View.VISIBLE);
                    needLoginNotice.setVisibility(View.VISIBLE);
                    forwardLockTitle.setVisibility(View.VISIBLE);
                    forwardLockTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    noticeTitle.setVisibility(View.GONE);
                    noticeMessage.setText(R.string.forward_lock_massage_hires);
                } else {
                    noticeLayout.setVisibility(View.GONE);
                }
                guestPurchase.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
                footerText.setText(
                        Html.fromHtml(activity.getString(R.string.purchase_select_guest_message)));
            }
        }

        /**
         * 購入済みかどうか、再ダウンロードできるか否かの表示調整.
         */
        private void updatePurchasedViews() {
            // The header message, the redownload button and its text depend on hasLogin and
            // canRedownload. The explanatory text shows only for an owned, redownloadable item
            // without a member session, and a button that cannot redownload leads to the history
            // instead and shows an arrow.
            loadingText.setText(hasLogin ? R.string.purchase_select_already_purchased
                    : R.string.purchase_select_message);
            albumMoreText.setVisibility(purchaseItem.isAlbum() ? View.VISIBLE : View.GONE);
            redownloadButton.setVisibility(hasLogin ? View.VISIBLE : View.GONE);
            redownloadButton.setText(canRedownload ? R.string.purchase_select_redownload
                    : R.string.purchase_select_to_history);
            redownloadButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    canRedownload ? 0 : R.drawable.icon_common_arrow_wh, 0);
            detailText.setVisibility(hasLogin && canRedownload && !isMemberLoggedIn() ?
                    View.VISIBLE : View.GONE);
            albumMoreText.setOnClickListener(this);
            redownloadButton.setOnClickListener(this);
        }

        /**
         * API 19以下向け警告表示の表示調整.
         */
        private void updateWarningView() {
            // The warning shows on API level 19 and below, where setItemsEnabled and bindView also
            // disable a preset group of methods.
            warningView.setVisibility(Build.VERSION.SDK_INT <= 19 ? View.VISIBLE : View.GONE);
        }

        /**
         * 購入画面の購入方法表示処理.
         */
        private void updatePurchaseTypeViews() {
            // Rebuilds the method rows from the queue. Section ids inflate headers and the line id
            // inflates a divider. Each other id becomes a button whose view id is the row id, so
            // clicks and setItemsEnabled find it by that id.
            LinearLayout purchaseTypeContainer = (LinearLayout)cmaSection
                    .findViewById(R.id.purchase_type_container);
            purchaseTypeContainer.removeAllViews();
            View button = null;
            Queue<Integer> array = createPurchaseTypeQueue(idForType(
                    getLastPurchasedType()));
            int count = array.size();
            for (int i=0;i<count;i++) {
                int id = array.poll();
                // 先頭の項目かどうか
                boolean isFirst = count - array.size() == 1;
                // isFirst is true only for the first polled element, because after one poll the
                // queue is one shorter than count.
                if (id == R.id.purchase_type_section) {
                    purchaseTypeContainer.addView(inflater.inflate(R.layout.purchase_section,
                            purchaseTypeContainer, false));
                    continue;
                }
                if (id == R.id.purchase_type_section_recent) {
                    View v = inflater.inflate(R.layout.purchase_section_header,
                            purchaseTypeContainer, false);
                    TextView text = (TextView)v.findViewById(R.id.purchase_section_text);
                    if (id == R.id.purchase_type_section_recent) {
                        text.setText(getString(R.string.purchase_section_recent));
                    }
                    purchaseTypeContainer.addView(v);
                    continue;
                }
                if (id == R.id.purchase_type_limit_point_section || id == R.id.purchase_type_other_section) {
                    View v = inflater.inflate(R.layout.purchase_section_sub_header,
                            purchaseTypeContainer, false);
                    TextView text = (TextView)v.findViewById(R.id.purchase_section_text);
                    if (id == R.id.purchase_type_limit_point_section) {
                        // The limited-point header shows a promotional label from NoticeManager
                        // when one is set.
                        String promoText = jp.alvono.android.store.notice.NoticeManager.getInstance(activity)
                                .getPaymentText().getLabelTitle();
                        if (promoText != null && !TextUtils.isEmpty(promoText)) {
                            TextView promoTextView = (TextView)v.findViewById(R.id.purchase_promo_text);
                            promoTextView.setText(promoText);
                            promoTextView.setVisibility(View.VISIBLE);
                        }
                        text.setText(getString(R.string.purchase_section_limit_point));
                    }
                    if (id == R.id.purchase_type_other_section) {
                        text.setText(getString(R.string.purchase_section_other));
                    }
                    purchaseTypeContainer.addView(v);
                    continue;
                }
                if (id == R.id.purchase_type_line) {
                    purchaseTypeContainer.addView(inflater.inflate(R.layout.purchase_line,
                            purchaseTypeContainer, false));
                } else {
                    button = inflater.inflate(R.layout.button_purchase_type, purchaseTypeContainer,
                            false);
                    button.setBackgroundResource(R.drawable.list_selector_purchase_wh);
                    button.setId(id);
                    bindView(button);
                    purchaseTypeContainer.addView(button);
                    button.setOnClickListener(this);
                    if (isFirst) {
                        button.findViewById(R.id.purchase_under_line_top).setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        /**
         * Set by activate when a method is picked, so further row taps are dropped until
         * deactivate runs.
         */
        private boolean finished = false;

        @Override
        public void onClick(View v) {
            // Non-row controls are handled by id first; only other ids reach the method choice,
            // and only while no choice is in progress.
            int id = v.getId();
            if (id == R.id.purchase_my_artist_ll) {
                myArtistCheckBox.setChecked(!myArtistCheckBox.isChecked());
                confirmed = myArtistCheckBox.isChecked();
            } else if (id == R.id.product_member_register) {
                trackSelection(id);
                showPage(3);
            } else if (id == R.id.product_album_more) {
                trackSelection(id);
                albumMoreText.setVisibility(View.GONE);
                adapter.setLoading(true);
                resetTracks();
                requestAlbumTracks();
            } else if (id == R.id.product_redownload) {
                // An owned right is replayed as result code 1 with the redownload flag, which
                // shows the completion page without a purchase event. Otherwise the completion
                // page's history button is triggered, which closes the dialog and opens the
                // history.
                if (canRedownload && purchasedRight != null) {
                    Bundle data = new Bundle();
                    data.putParcelable("purchase_right", purchasedRight);
                    data.putBoolean("redownload", true);
                    onPurchaseResult(1, null, data);
                } else {
                    commentHolder.onClick(commentHolder.redownloadButton);
                }
            } else if (id == R.id.btn_error_faq) {
                activity.openHelpUrl(false);
            } else if (!finished) {
                selectPurchaseOption(v);
            }
        }

        /**
         * A null view (the credit controller's secure choice) only closes the choice; the credit
         * controller goes on with its purchase.
         */
        public void selectPurchaseOption(View v) {
            // activate locks the rows before selectPurchaseType runs, so a second tap during the
            // choice does nothing.
            activate();
            if (v != null) {
                selectPurchaseType(v.getId());
            }
        }

        private void initDetailView(View view) {
            errorContainer.setVisibility(View.GONE);
        }

        public void checkMyArtist() {
            // Enabled only with a member session and artist data.
            updateMyArtistLink(isMemberLoggedIn() && purchaseItem.getArtistData() != null, false);
        }

        public void updateMyArtistSection() {
            initMyArtistLink();
        }

        /**
         * Fills and shows the header's error box; initDetailView hides it when the page is built.
         */
        public void showError(String code, String message) {
            errorContainer.setVisibility(View.VISIBLE);
            errorCode.setText(code);
            errorDetailText.setText(message);
        }

        public void showPurchaseDetails(String code, String message) {
            // Redraws the page before showing the error, so the error survives the refresh.
            updateViews(isGuest);
            if (code != null) {
                showError(code, message);
            }
        }

        public void setTracks(String discCount, List<Track2> list) {
            // The adapter gets the disc count first, then stops its loading row and takes the
            // tracks.
            adapter.setDiscCount(discCount);
            adapter.setLoading(false);
            adapter.setTracks(list);
        }

        /**
         * Rows in display order: the last used method first, then carrier billing, card, and the
         * other methods, each group under its section.
         */
        private Queue<Integer> createPurchaseTypeQueue(int lastTypeId) {
            // Rows come in this order, with duplicates skipped by each add method. For a last type
            // of "CREDIT" the queue is: recent header, credit, limited-point header, the four rows
            // of addDPayOptions, other header, web money, prepaid (member only), the three rows of
            // addRakutenOptions, the code row and, for a member and a non-media item, the gift
            // row. Credit is not repeated in the other group.
            LinkedList<Integer> rows = new LinkedList<>();
            if (lastTypeId != 0) {
                addSectionOptionById(rows, R.id.purchase_type_section_recent);
                rows.add(lastTypeId);
            }
            addSectionOptionById(rows, R.id.purchase_type_limit_point_section);
            addDPayOptions(rows);
            addSectionOptionById(rows, R.id.purchase_type_other_section);
            addCreditOption(rows);
            addWebMoneyOptions(rows);
            addRakutenOptions(rows);
            addUtaCodeOptions(rows);
            return rows;
        }


        public void setItemsEnabled(boolean enabled) {
            // On API level 19 and below a preset group of rows is disabled whatever the argument
            // is. Otherwise the argument is forced to false for guests buying forward-locked or
            // hi-res items and for members buying hi-res items on a device that is not hi-res,
            // then applied row by row.
            if (Build.VERSION.SDK_INT <= 19) {
                if (cmaSection != null) {
                    disableAll(cmaSection);
                }
            } else {
                if (!isMemberLoggedIn() && purchaseItem.isForwardLockContent()) {
                    enabled = false;
                } else if (!isMemberLoggedIn() && purchaseItem.getIsHires()) {
                    enabled = false;
                } else if (isMemberLoggedIn() && purchaseItem.getIsHires() && !AdvertisingHelper.isHiresDevice(context)) {
                    enabled = false;
                }
                if (cmaSection != null) {
                    View item = cmaSection.findViewById(R.id.purchase_type_credit);
                    if (item != null) {
                        item.setEnabled(enabled);
                    }
                    item = cmaSection.findViewById(R.id.purchase_type_aueasy);
                    if (item != null) {
                        item.setEnabled(enabled);
                    }
                    item = cmaSection.findViewById(R.id.purchase_type_spmode);
                    if (item != null) {
                        item.setEnabled(enabled);
                    }
                    item = cmaSection.findViewById(R.id.purchase_type_softbank);
                    if (item != null) {
                        item.setEnabled(enabled);
                    }
                    item = cmaSection.findViewById(R.id.purchase_type_prepaid);
                    if (item != null) {
                        item.setEnabled(enabled);
                    }
                    item = cmaSection.findViewById(R.id.purchase_type_utacode);
                    if(item != null){
                        item.setEnabled(enabled);
                        TextView txtViewDisableItem = (TextView) item.findViewById(R.id.purchase_type_disable_item);
                        txtViewDisableItem.setVisibility(View.GONE);
                        // For a member buying an album with a default price, the code row stays
                        // disabled, shows its disabled note and loses its arrow even when the
                        // other rows are enabled.
                        if(enabled && isMemberLoggedIn() && purchaseItem != null && purchaseItem.isAlbum() && !TextUtils.isEmpty(purchaseItem.getDefaultPriceInclude())){
                            txtViewDisableItem.setVisibility(View.VISIBLE);
                            item.setEnabled(false);
                            item.findViewById(R.id.purchase_type_arrow).setVisibility(View.GONE);
                            item.findViewById(R.id.purchase_header_layout).setBackgroundColor(activity.getResources().getColor(R.color.transparent));
                        }
                    }
                    item = cmaSection.findViewById(R.id.purchase_type_utagift);
                    if(item != null){
                        item.setEnabled(enabled);
                    }
                    item = cmaSection.findViewById(R.id.purchase_type_rakuten);
                    if (item != null) {
                        item.setEnabled(enabled);
                        if (enabled) {
                            // When isLessThanPrice holds, this row stays disabled with a grey
                            // background and no arrow; otherwise its normal selectors return.
                            if (purchaseItem.isLessThanPrice()) {
                                item.setEnabled(false);
                                item.findViewById(R.id.purchase_type_notice).setVisibility(View.VISIBLE);
                                item.setBackgroundColor(activity.getResources().getColor(R.color.bg_color_light_gray));
                                item.findViewById(R.id.purchase_type_arrow).setVisibility(View.GONE);
                                item.findViewById(R.id.purchase_header_layout).setBackgroundColor(activity.getResources().getColor(R.color.transparent));
                            } else {
                                item.findViewById(R.id.purchase_type_notice).setVisibility(View.GONE);
                                item.setBackgroundResource(R.drawable.list_selector_purchase_wh);
                                item.findViewById(R.id.purchase_header_layout).setBackgroundResource(R.drawable.purchase_tv_bg_selector);
                            }
                        }
                    }
                    item = cmaSection.findViewById(R.id.purchase_type_webmoney);
                    if (item != null) {
                        item.setEnabled(enabled);
                    }
                    item = cmaSection.findViewById(R.id.purchase_type_yahoowallet);
                    if (item != null) {
                        item.setEnabled(enabled);
                        if (enabled) {
                            if (purchaseItem.isLessThanPrice()) {
                                item.setEnabled(false);
                                item.setBackgroundColor(activity.getResources().getColor(R.color.bg_color_light_gray));
                                item.findViewById(R.id.purchase_type_image_overlay).setBackgroundColor(activity.getResources().getColor(R.color.bg_color_light_gray_alpha));
                                item.findViewById(R.id.purchase_type_arrow).setVisibility(View.GONE);
                                item.findViewById(R.id.purchase_header_layout).setBackgroundColor(activity.getResources().getColor(R.color.transparent));
                            } else {
                                item.findViewById(R.id.purchase_type_notice).setVisibility(View.GONE);
                                item.setBackgroundResource(R.drawable.list_selector_purchase_wh);
                                item.findViewById(R.id.purchase_type_image_overlay).setBackgroundColor(activity.getResources().getColor(R.color.transparent));
                                item.findViewById(R.id.purchase_header_layout).setBackgroundResource(R.drawable.purchase_tv_bg_selector);
                            }
                        }
                    }
                    View recruit = cmaSection.findViewById(R.id.purchase_type_recruit);
                    if(recruit != null){
                        recruit.setEnabled(enabled);
                    }
                    View dPayView = cmaSection.findViewById(R.id.purchase_type_d_pay);
                    if (dPayView != null) {
                        dPayView.setEnabled(enabled);
                    }
                }
            }
        }

        /**
         * Clears the finished flag; it is called when the selection page returns or the gift row
         * opens the browser.
         */
        public void deactivate() {
            this.finished = false;
        }

        public void activate() {
            this.finished = true;
            setItemsEnabled(false);
        }

        /**
         * Maps the stored last-used method to its row id. Three card strings share one row; null
         * or an unknown string gives 0.
         */
        private int idForType(String purchaseChk) {
            if ("CREDIT".equals(purchaseChk) ||
                "S_CREDIT".equals(purchaseChk) ||
                "S_CREDIT_NOT_3D_SECURE".equals(purchaseChk)) {
                return R.id.purchase_type_credit;
            } else if ("AUEASY".equals(purchaseChk)) {
                return R.id.purchase_type_aueasy;
            } else if ("SPMODE".equals(purchaseChk)) {
                return R.id.purchase_type_spmode;
            } else if ("SOFTBANK".equals(purchaseChk)) {
                return R.id.purchase_type_softbank;
            } else if ("WALLET".equals(purchaseChk)) {
                return R.id.purchase_type_prepaid;
            } else if ("UTACODE".equals(purchaseChk)) {
                return R.id.purchase_type_utacode;
            }else if ("UTAGIFT".equals(purchaseChk)){
                return R.id.purchase_type_utagift;
            } else if ("S_RAKUTEN".equals(purchaseChk)) {
                return R.id.purchase_type_rakuten;
            } else if ("S_WEBMONEY".equals(purchaseChk)) {
                return R.id.purchase_type_webmoney;
            } else if ("S_YAHOO_WALLET".equals(purchaseChk)) {
                return R.id.purchase_type_yahoowallet;
            } else if ("S_RECRUIT".equals(purchaseChk)) {
                return R.id.purchase_type_recruit;
            } else if ("D_PAY".equals(purchaseChk)) {
                return R.id.purchase_type_d_pay;
            }
            return 0;
        }

        /**
         * Fills a method row with its label, icon, optional notice and promo text per id, then
         * sets its enabled state. The state checks run in order and the first match wins: guest
         * restrictions, hi-res device, API level 19 and below, the two price-limited rows, and
         * otherwise the row is enabled with its normal selectors.
         */
        private void bindView(View v) {
            TextView purchase_name, notice_view, promo_view;
            ImageView purchase_icon;
            int nameID = 0, iconID = 0, noticeID = 0;
            String purchase_promo = null;
            switch (v.getId()) {
                case R.id.purchase_type_credit:
                    nameID = R.string.purchase_type_credit;
                    iconID = R.drawable.img_buy_credit01;
                    break;
                case R.id.purchase_type_aueasy:
                    nameID = R.string.purchase_type_aueasy_long;
                    iconID = R.drawable.img_buy_au01;
                    purchase_promo = activity.getString(R.string.purchase_type_aueasy_sub_long);
                    break;
                case R.id.purchase_type_spmode:
                    nameID = R.string.purchase_type_spmode;
                    iconID = R.drawable.img_buy_spmode01;
                    break;
                case R.id.purchase_type_softbank:
                    nameID = R.string.purchase_type_softbank;
                    iconID = R.drawable.img_buy_softbank01;
                    break;
                case R.id.purchase_type_prepaid:
                    nameID = R.string.purchase_type_prepaid;
                    iconID = R.drawable.img_buy_prepaid01;
                    purchase_promo = NoticeManager.getInstance(activity).getPaymentText().getPrepaid();
                    break;
                case R.id.purchase_type_rakuten:
                    nameID = R.string.purchase_type_rakuten;
                    iconID = R.drawable.img_buy_rakuten01;
                    noticeID = R.string.purchase_type_rakuten_notice;
                    purchase_promo = NoticeManager.getInstance(activity).getPaymentText().getRakuten();
                    break;
                case R.id.purchase_type_webmoney:
                    nameID = R.string.purchase_type_webmoney;
                    iconID = R.drawable.img_buy_webmoney;
                    purchase_promo = NoticeManager.getInstance(activity).getPaymentText().getWebmoney();
                    break;
                case R.id.purchase_type_yahoowallet:
                    nameID = R.string.purchase_type_yahoowallet;
                    iconID = R.drawable.img_buy_yahoo_wallet;
                    purchase_promo = NoticeManager.getInstance(activity).getPaymentText().getYahoo();
                    break;
                case R.id.purchase_type_recruit:
                    nameID = R.string.purchase_type_recruit;
                    iconID = R.drawable.img_buy_recruit;
                    purchase_promo = NoticeManager.getInstance(activity).getPaymentText().getRecruit();
                    break;
                case R.id.purchase_type_utagift:
                    nameID = R.string.purchase_type_utagift;
                    iconID = R.drawable.icon_buy_cd01;
                    break;
                case R.id.purchase_type_utacode:
                    nameID = R.string.purchase_type_utacode;
                    iconID = R.drawable.img_buy_utacode01;
                    break;
                case R.id.purchase_type_d_pay:
                    nameID = R.string.purchase_type_d_pay;
                    iconID = R.drawable.img_buy_dbarai;
                    purchase_promo = activity.getString(R.string.purchase_type_dPay_sub_long);
                    break;
            }
            purchase_name = (TextView) v.findViewById(R.id.purchase_type_name);
            purchase_icon = (ImageView) v.findViewById(R.id.purchase_type_image);
            if (nameID > 0) {
                // The long carrier label may wrap to two lines.
                if (nameID == R.string.purchase_type_aueasy_long) {
                    purchase_name.setSingleLine(false);
                    purchase_name.setMaxLines(2);
                }
                purchase_name.setText(nameID);
            } else {
                purchase_name.setText(null);
            }
            if (iconID > 0)
                purchase_icon.setImageResource(iconID);

            if (noticeID > 0) {
                notice_view = (TextView) v.findViewById(R.id.purchase_type_notice);
                notice_view.setText(noticeID);
            } else
                notice_view = null;
            // Promo text shows only when it is non-empty; otherwise the promo view is left
            // untouched.
            if (purchase_promo != null && !TextUtils.isEmpty(purchase_promo)) {
                promo_view = (TextView) v.findViewById(R.id.purchase_type_promo);
                promo_view.setText(purchase_promo);
                promo_view.setVisibility(View.VISIBLE);
            }
            // This row hides its icon and shows an alternate layout instead.
            if (v.getId() == R.id.purchase_type_yahoowallet) {
                if (purchase_icon != null) {
                    purchase_icon.setVisibility(View.GONE);
                }
                View t_view = v.findViewById(R.id.purchase_y_t_layout);
                if (t_view != null)
                    t_view.setVisibility(View.VISIBLE);
            }
            if (!isMemberLoggedIn() && (purchaseItem.isForwardLockContent() || purchaseItem.getIsHires())) {
                disableItem(v, notice_view);
            } else if (isMemberLoggedIn() && purchaseItem.getIsHires() && !AdvertisingHelper.isHiresDevice(context)) {
                disableItem(v, notice_view);
            } else if (Build.VERSION.SDK_INT <= 19) {
                disableIfListed(v, notice_view);
            } else if (v.getId() == R.id.purchase_type_rakuten && purchaseItem.isLessThanPrice() && Build.VERSION.SDK_INT > 19) {
                v.setEnabled(false);
                v.setBackgroundColor(activity.getResources().getColor(R.color.bg_color_light_gray));
                v.findViewById(R.id.purchase_type_image_overlay).setBackgroundColor(activity.getResources().getColor(R.color.bg_color_light_gray_alpha));

                v.findViewById(R.id.purchase_header_layout).setBackgroundResource(R.drawable.purchase_tv_bg_selector);
                v.findViewById(R.id.purchase_type_arrow).setVisibility(View.GONE);
                if (notice_view != null)
                    notice_view.setVisibility(View.VISIBLE);
            } else if (v.getId() == R.id.purchase_type_yahoowallet && purchaseItem.isLessThanPrice() && Build.VERSION.SDK_INT > 19) {
                v.setEnabled(false);
                v.setBackgroundColor(activity.getResources().getColor(R.color.bg_color_light_gray));
                v.findViewById(R.id.purchase_type_arrow).setVisibility(View.GONE);
                v.findViewById(R.id.purchase_type_image_overlay).setBackgroundColor(activity.getResources().getColor(R.color.bg_color_light_gray_alpha));
                v.findViewById(R.id.purchase_header_layout).setBackgroundColor(activity.getResources().getColor(R.color.transparent));
            } else {
                v.setEnabled(true);
                v.setBackgroundResource(R.drawable.list_selector_purchase_wh);
                if (v.getId() == R.id.purchase_type_yahoowallet)
                    v.findViewById(R.id.purchase_type_image_overlay).setBackgroundColor(activity.getResources().getColor(R.color.transparent));
                v.findViewById(R.id.purchase_header_layout).setBackgroundResource(R.drawable.purchase_tv_bg_selector);
            }
        }

        /**
         * Greys out a row, hides its arrow and tints the overlay on its image; the notice text is
         * hidden too.
         */
        private void disableItem(View v, TextView notice_view) {
            v.setEnabled(false);
            v.setBackgroundColor(activity.getResources().getColor(R.color.bg_color_light_gray));
            v.findViewById(R.id.purchase_type_arrow).setVisibility(View.GONE);
            v.findViewById(R.id.purchase_header_layout).setBackgroundColor(activity.getResources().getColor(R.color.transparent));
            v.findViewById(R.id.purchase_type_image_overlay).setBackgroundColor(activity.getResources().getColor(R.color.bg_color_light_gray_alpha));
            if (notice_view != null)
                notice_view.setVisibility(View.GONE);
        }

        /**
         * Used on API level 19 and below to disable a preset group of five rows in the footer.
         */
        private void disableAll(View sectionView) {
            View item = sectionView.findViewById(R.id.purchase_type_credit);
            if (item != null)
                item.setEnabled(false);
            item = sectionView.findViewById(R.id.purchase_type_rakuten);
            if (item != null)
                item.setEnabled(false);
            item = sectionView.findViewById(R.id.purchase_type_webmoney);
            if (item != null)
                item.setEnabled(false);
            View recruit = sectionView.findViewById(R.id.purchase_type_recruit);
            if(recruit != null){
                recruit.setEnabled(false);
            }
            item = sectionView.findViewById(R.id.purchase_type_yahoowallet);
            if (item != null)
                item.setEnabled(false);
        }

        /**
         * Same five row ids as disableAll, applied to a single row while it is bound; other ids
         * are left alone.
         */
        private void disableIfListed(View v, TextView notice_view) {
            switch (v.getId()) {
                case R.id.purchase_type_credit:
                case R.id.purchase_type_rakuten:
                case R.id.purchase_type_recruit:
                case R.id.purchase_type_webmoney:
                case R.id.purchase_type_yahoowallet:
                    v.setEnabled(false);
                    v.setBackgroundColor(activity.getResources().getColor(R.color.bg_color_light_gray));
                    v.findViewById(R.id.purchase_type_arrow).setVisibility(View.GONE);
                    v.findViewById(R.id.purchase_header_layout).setBackgroundColor(activity.getResources().getColor(R.color.transparent));
                    v.findViewById(R.id.purchase_type_image_overlay).setBackgroundColor(activity.getResources().getColor(R.color.bg_color_light_gray_alpha));
                    if (notice_view != null)
                        notice_view.setVisibility(View.GONE);
                    break;
            }
        }

        /**
         * Each add method checks contains first, so a method already placed in the recent group is
         * not listed twice.
         */
        public void addCreditOption(LinkedList<Integer> buttonRows) {
            if (!buttonRows.contains(R.id.purchase_type_credit)) {
                buttonRows.add(R.id.purchase_type_credit);
            }
        }

        public void addRakutenOptions(LinkedList<Integer> buttonRows) {
            if (!buttonRows.contains(R.id.purchase_type_rakuten)) {
                buttonRows.add(R.id.purchase_type_rakuten);
            }
            if (!buttonRows.contains(R.id.purchase_type_yahoowallet)) {
                buttonRows.add(R.id.purchase_type_yahoowallet);
            }
            if(!buttonRows.contains(R.id.purchase_type_recruit)){
                buttonRows.add(R.id.purchase_type_recruit);
            }
        }

        public void addDPayOptions(LinkedList<Integer> buttonRows) {
            if (!buttonRows.contains(R.id.purchase_type_d_pay)) {
                buttonRows.add(R.id.purchase_type_d_pay);
            }
            if (!buttonRows.contains(R.id.purchase_type_spmode)) {
                buttonRows.add(R.id.purchase_type_spmode);
            }
            if (!buttonRows.contains(R.id.purchase_type_aueasy)) {
                buttonRows.add(R.id.purchase_type_aueasy);
            }
            if (!buttonRows.contains(R.id.purchase_type_softbank)) {
                buttonRows.add(R.id.purchase_type_softbank);
            }
        }

        /**
         * Prepaid is offered only with a member session.
         */
        public void addWebMoneyOptions(LinkedList<Integer> buttonRows) {
            if (!buttonRows.contains(R.id.purchase_type_webmoney)) {
                buttonRows.add(R.id.purchase_type_webmoney);
            }

            if (isMemberLoggedIn()) {
                if (!buttonRows.contains(R.id.purchase_type_prepaid)) {
                    buttonRows.add(R.id.purchase_type_prepaid);
                }
            }
        }

        /**
         * The gift row needs a member session and a product type outside the media list in
         * isNotMediaType.
         */
        public void addUtaCodeOptions(LinkedList<Integer> buttonRows) {
            if (!buttonRows.contains(R.id.purchase_type_utacode)) {
                buttonRows.add(R.id.purchase_type_utacode);
            }
            if(isMemberLoggedIn()){
                if(!buttonRows.contains(R.id.purchase_type_utagift) && isNotMediaType(purchaseItem.getProductType())){
                    buttonRows.add(R.id.purchase_type_utagift);
                }
            }
        }

        // Gift payment is not offered for hi-res, video, ringtone and voice products.
        private boolean isNotMediaType(String contentType) {
            switch (contentType) {
                case "HIRES_SINGLE":
                case "HIRES_ALBUM":
                case "VIDEO":
                case "RINGTONE":
                case "VOICE":
                    return false;
                default:
                    return true;
            }
        }
        public void addLineOption(LinkedList<Integer> buttonRows) {
            buttonRows.add(R.id.purchase_type_line);
        }

        public void addSectionOption(LinkedList<Integer> buttonRows) {
            buttonRows.add(R.id.purchase_type_section);
        }

        /**
         * Adds one of four known section ids; any other id adds nothing.
         */
        public void addSectionOptionById(LinkedList<Integer> buttonRows, int sectionId) {
            if (sectionId == R.id.purchase_type_section_recent) {
                buttonRows.add(R.id.purchase_type_section_recent);
            } else if (sectionId == R.id.purchase_type_limit_point_section) {
                buttonRows.add(R.id.purchase_type_limit_point_section);
            } else if (sectionId == R.id.purchase_type_other_section) {
                buttonRows.add(R.id.purchase_type_other_section);
            } else if (sectionId == R.id.purchase_type_promo) {
                buttonRows.add(R.id.purchase_type_promo);
            }
        }

    }

    /**
     * Login page. The login button is enabled only while the password field has text. A submit is
     * guarded by the submitting flag until setLoginFailed resets it, and the end of an external
     * login calls onFinished.
     */
    private class LoginViewHolder extends ClickableViewHolder implements TextWatcher, MemberUrlProvider.FinishListener {

        private TextView mailAddressView;
        private EditText passwordField;
        private CheckBox extendCheckBox;
        private TextView extendNotice;
        private Button loginButton;
        private TextView reminderView;
        private TextView failedNotice;

        private boolean submitting;

        public LoginViewHolder(View itemView) {
            super(itemView);

            mailAddressView = (TextView) itemView.findViewById(R.id.login_mail_address);

            passwordField = (EditText) itemView.findViewById(R.id.login_password);
            passwordField.addTextChangedListener(this);

            extendCheckBox = (CheckBox) itemView.findViewById(R.id.login_extend);

            extendNotice = (TextView) itemView.findViewById(R.id.login_extend_notice);
            loginButton = (Button) itemView.findViewById(R.id.login_btn);
            reminderView = (TextView) itemView.findViewById(R.id.login_reminder);
            
            
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
            // Pre-fills the stored mail address, or nothing when none is stored.
            mailAddressView.setText(pref.getString("key_alvono_member_mail_address", null) );
            
            extendNotice.setOnClickListener(this);
            loginButton.setOnClickListener(this);
            reminderView.setOnClickListener(this);
            (itemView.findViewById(R.id.browser_login_btn)).setOnClickListener(this);
            // Starts disabled until the password field gets text.
            loginButton.setEnabled(false);
            
            
            failedNotice = (TextView) itemView.findViewById(R.id.login_failed_notice);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.login_extend_notice:
                    openExtendNotice();
                    break;
                case R.id.login_btn:
                    // The submitting flag and the disabled button stop a second sign-in while one
                    // runs; the trimmed password text and the extend box are sent.
                    if (!submitting) {
                        submitting = true;
                        view.setEnabled(false);
                        showProgress();
                        sendMailAddress(passwordField.getText()
                                .toString().trim(), extendCheckBox.isChecked());
                        hideKeyboard(view);
                    }
                    break;
                case R.id.login_reminder:
                    openReminder();
                    break;
                case R.id.browser_login_btn:
					LoginLauncher.startLogin(activity, 13);
                    break;
                default:
                    break;
            }
        }

        private void openExtendNotice() {
            activity.openBrowser(ExternalUrls
                    .getLoginExtendNoticeUrl(activity));
        }

        private void openReminder() {
            activity.openBrowser(ExternalUrls
                    .getLoginPasswordReminderUrl(activity));
        }

        /**
         * Restarts the whole check when the item has not loaded yet, or shows the form page again
         * when a controller was chosen.
         */
        @Override
        public void onFinished() {
            if (!infoLoaded) {
                startPurchaseCheck();
            } else if (purchaseController!=null) {
	            handler.post(new Runnable() {
	                @Override
	                public void run() {
	                	showPage(1);
	                }
	            });
           }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any text, even spaces, enables the button; the sent value is trimmed later.
            if(s!=null && s.toString().length()>0) {
                loginButton.setEnabled(true);
            } else {
                loginButton.setEnabled(false);
            }
        }

        /**
         * Shows or hides the failed notice. A reset that is not a failure also clears the password
         * and ticks the extend box; both cases allow a new submit.
         */
        public void setLoginFailed(boolean failed) {
            if (failedNotice != null) {
                failedNotice.setVisibility(failed ? View.VISIBLE : View.GONE);
            }
            if (!failed) {
                // フラグがおりている場合はパスワード欄を空にする
                passwordField.setText("");
                extendCheckBox.setChecked(true);
            }
            
            submitting = false;
        }
    }

    /**
     * Runs the purchase check once per start. Between network steps it checks the cancelled flag
     * and stops quietly when it is set. A latch blocks it while the device-check dialog is open,
     * and the dialog's button and dismiss callbacks release it.
     */
    private class PurchaseThread extends Thread implements DialogInterface.OnClickListener, DeviceCheckConfirmDialog.DismissListener {

        private CountDownLatch latch;
        private boolean cancelled = false;
        private boolean dismissed = false;
        
        /**
         * Steps: log in or refresh the guest session; for members, check the device's rights
         * status; load the item; check whether it was already bought; then post the selection
         * page. Any failed step shows an error through the handler and ends the thread.
         */
        @Override
        public void run() {
        	LoginHelper.LoginResult loginResult;
        	if (isMemberLoggedIn()) {
	            Logger.logDebug("PurchaseDialogFragment", "purchase: MEMBER");
	            loginResult = loginManager.login();
        	} else {
	            Logger.logDebug("PurchaseDialogFragment", "purchase: GUEST");
	            loginResult = loginManager.refreshSession();
        	}
            
            // Continues on success, or on an optional-update result the user has already
            // confirmed.
            if(loginResult == LoginHelper.LoginResult.SUCCESS
            		|| ( loginResult == LoginHelper.LoginResult.ERROR_OPTIONAL_UPDATE
            		&& BaseActivity.isOptionalUpdateConfirmed(activity)) ) {
                
                if (cancelled) {
                	return;
                }

                if (isMemberLoggedIn()) {
                    CloudDevicesRequest devicesRequest = new CloudDevicesRequest(
                            activity, getMemberId(), false);
                    ApiResult deviceResponse = AppFrontApiHelper.request(
                            activity, devicesRequest);
                    if (deviceResponse instanceof DeviceResponse) {
                        DeviceResponse devicesResponse = (DeviceResponse)deviceResponse;
                        jp.alvono.android.store.conn.appfront.v2.response.data.DeviceInfo deviceInfo = devicesResponse.getDeviceInfo();
                        if(deviceInfo != null) {
                            // A device without rights and with an action other than "REGISTER"
                            // blocks here until the device-check dialog answers. A null action or
                            // missing device info shows the generic error, and any other response
                            // type is handled as a failure.
                            if(!Boolean.valueOf(deviceInfo.rightsStatus)) {
                                if ( deviceInfo.action != null ) {
                                    if ( !"REGISTER".equals(deviceInfo.action) ) {
                                        latch = new CountDownLatch(1);
                                        showDeviceCheckDialog(deviceInfo.action);
                                        // 次のアクション待ち
                                        try {
                                            // An interrupt counts as cancellation and closes the
                                            // dialog.
                                            latch.await();
                                        } catch (InterruptedException e) {
                                        	Logger.logWarningException("PurchaseDialogFragment", e);
                                        	cancelled = true;
                                        	dismissAllowingStateLoss();
                                        }
                                    }
                                } else {
                                	handlePurchaseResponse(null);
                                	return;
                                }
                            }
                        } else {
                        	handlePurchaseResponse(null);
                        	return;
                        }
                    } else {
                    	handlePurchaseResponse(deviceResponse);
                    	return;
                    }
                }

                if (cancelled) {
                	return;
                }

                if (getArguments().containsKey("purchase_album")) {
                    String authToken = PreferenceStore.getMemberAuthToken(activity);
                    Album2 album = getArguments().getParcelable("purchase_album");
                    // The CMA flag survives only when both included prices are present, parse and
                    // differ: 1500 and 1200 keep it, while 1500 and 1500 clear it, as do missing
                    // or unparsable prices.
                    boolean cmaCheck = getArguments().getBoolean("purchase_cma_check", false);
                    
                    if ( cmaCheck ) {
                    	// cma情報が利用可能かチェックし、不可能な場合は取得しない
                    	// price情報も含めこれらの情報がなければ正常なダイアログ等は出力できない
                    	if ( album.price!=null && !album.price.isEmpty() && album.discountPrice!=null && !album.discountPrice.isEmpty() ) {

	                    	String includePrice = album.price.get("include");
	                    	String includeDiscountPrice = album.discountPrice.get("include");
	                    	if ( !TextUtils.isEmpty(includePrice) && !TextUtils.isEmpty(includeDiscountPrice) ) {
	                    		cmaCheck = false;
	                    		// 定価と割引価格が異なる場合のみcmaチェックを行う
	                    		try{
		                    		int nIncludePrice = Integer.parseInt(includePrice);
		                    		int nIncludeDiscountPrice = Integer.parseInt(includeDiscountPrice);
		                    		if ( nIncludeDiscountPrice < nIncludePrice ) {
		                    			cmaCheck = true;
		                    		} else if ( nIncludePrice < nIncludeDiscountPrice ) {
		                    			cmaCheck = true;
		                    		}
	                    		} catch(Exception e) {

	                    		}
	                    		
	                    	} else {
	                    		cmaCheck = false;
	                    	}
	                    	
                    	} else {
                    		// 情報不足
                    		cmaCheck = false;
                    	}
                    }
                    
                    // Without the CMA flag a member's album is reloaded through the recommend
                    // discount request. The first album returned replaces the argument, an empty
                    // list keeps the argument, and a non-list answer ends the check with an error.
                    if (!TextUtils.isEmpty(authToken) && isMemberLoggedIn() && !cmaCheck) {
                        String[] albumArray = new String[]{ album.id };
                        RecommendDiscountRequest discountRequest = new RecommendDiscountRequest(
                                activity, authToken, "ALBUM", albumArray,
                                0, 1);
                        discountRequest.setEp(true);
                        ApiResult discountResponse = AppFrontApiHelper.request(activity, discountRequest);

                        if ( discountResponse instanceof AlbumListResponse4) {
                            AlbumListResponse4 response = (AlbumListResponse4)discountResponse;
                            List<Album2> albums = response.getAlbums();
                            if(albums != null && albums.size() > 0 && albums.get(0) != null) {
                                purchaseItem = new PurchaseItemInfo(albums.get(0));
                            } else {
                                purchaseItem = new PurchaseItemInfo(album);
                            }
                        } else {
                        	handlePurchaseResponse(discountResponse);
                        	return;
                        }
                    } else {
                        purchaseItem = new PurchaseItemInfo(album);
                    }
                    // An album without a size asks for its tracks, so onResponse can total the
                    // file size.
                    if(album.size == null) {
                        isFetchingTracks = true;
                        isFileSizeRequest = true;
                        requestTracksById(album.id);
                    }
                } else if (getArguments().containsKey("purchase_track")
                        || (getArguments().containsKey("purchase_id") && getArguments()
                        .containsKey("purchase_id_type"))) {
                    String purchaseId;
                    int purchaseIdType;
                    // A track argument uses its own id with type 0; otherwise the id and type come
                    // from the arguments. Type 1 loads the album detail, and any other type loads
                    // a single track.
                    if(getArguments().containsKey("purchase_track")) {
                        Track2 track = getArguments().getParcelable("purchase_track");
                        purchaseId = track != null ? track.id : null;
                        purchaseIdType = 0;
                    } else {
                        purchaseId = getArguments().getString("purchase_id");
                        purchaseIdType = getArguments().getInt("purchase_id_type");
                    }

                    // A missing id ends the check with the generic error.
                    if (TextUtils.isEmpty(purchaseId)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                PurchaseDialogFragment.this.showErrorDialog(-99, null);
                            }
                        });
                        return;
                    }
                    
                    AppFrontRequest infoRequest = null;
                    // 楽曲詳細取得
                    if ( purchaseIdType == 1 )
                        infoRequest = new AlbumDetailRequest(activity, purchaseId); // アルバム
                    else
                        infoRequest = new TrackRequest(activity, purchaseId); // シングル
                    
                    ApiResult response = AppFrontApiHelper.request(activity, infoRequest);

                    if (cancelled) {
                    	return;
                    }
                    
                    if ( response instanceof TrackResponse) {
                        purchaseItem = new PurchaseItemInfo(((TrackResponse) response).getTrack());
                    } else if ( response instanceof AlbumDetailResponse) {
                    	// For a member, the album detail is replaced by the discount request's
                    	// first album when one comes back.
                    	Album2 album = ((AlbumDetailResponse)response).getAlbum();
                        String memberToken = PreferenceStore.getMemberAuthToken(activity);
                        if (!TextUtils.isEmpty(memberToken) && isMemberLoggedIn()) {
                            RecommendDiscountRequest discountRequest = new RecommendDiscountRequest(activity, memberToken,
                                    "ALBUM", new String[]{purchaseId}, 0, 1);
                            discountRequest.setEp(true);
                            ApiResult discountResponse = AppFrontApiHelper.request(activity, discountRequest);
                        	if ( discountResponse instanceof AlbumListResponse4) {
                        		AlbumListResponse4 response2 = (AlbumListResponse4)discountResponse;
                                List<Album2> albums = response2.getAlbums();
                                if ( albums != null && albums.size() > 0 ) {
                                	album = albums.get(0);
                                }
                        	} else {
                        		handlePurchaseResponse(discountResponse);
	                        	return;
                        	}
                        }
                        purchaseItem = new PurchaseItemInfo(album);
                        if (album.size == null) {
                            isFetchingTracks = true;
                            isFileSizeRequest = true;
                            requestTracksById(album.id);
                        }
                    } else {
                    	handlePurchaseResponse(response);
                    	return;
                    }
                   
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showErrorDialog(-99, null);
                        }
                    });
                    return;
                }
                
                if (cancelled) {
                	return;
                }
                
                AppFrontRequest checkRequest = null;
                
                // 購入済みかチェックする
                if (isMemberLoggedIn()) {
                    // Members check their cloud rights for this id and type; guests query the
                    // purchase list by device identifier.
                    CloudRightsRequest cloudRightsRequest = new CloudRightsRequest(activity, getMemberId());
                    cloudRightsRequest.setIdAndType(purchaseItem.getPurchaseId(), purchaseItem.getPurchaseType());
                    checkRequest = cloudRightsRequest;
                } else {
                    checkRequest = new PurchaseListRequest(activity, getAuthId(), null, purchaseItem.getPurchaseId());
                }
                
                boolean retry;
                boolean purchased = false;
                
                // There is at most one extra round. When a member's rights show the item unowned,
                // the guest session is refreshed and the guest purchase list is queried, and that
                // answer sets no retry. A right counts as bought when its status is true and its
                // id matches; a purchase-list entry with a matching id sets hasLogin even when its
                // status is false.
                do {
                	retry = false;
                	ApiResult purchasedResponse = AppFrontApiHelper.request(activity, checkRequest );
                	
                    if (cancelled) {
                    	return;
                    }
                    
                    if ( purchasedResponse instanceof RightListResponse) {
                        RightListResponse purchaseListResponse = (RightListResponse) purchasedResponse;
                        Right2 rights = purchaseListResponse.getFirstRight();
                        if ( rights!=null && Boolean.valueOf(rights.rightsStatus)) {
                        	purchasedRight = rights;
                            
                            if(purchasedRight.id != null && purchasedRight.id.equals(purchaseItem.getPurchaseId())) {
                            	hasLogin = true;
                            	
                            	// 購入済み
                            	purchased = true;
                            }
                            
                        } else {
                        	// 未購入
                            if(!loadGuestInfo()) {
                            	// 前のゲストログインでエラーがあったら抜ける
                            	return;
                            }
                            
                            if (cancelled) {
                            	return;
                            }
                            
                            // ゲストとして購入履歴を取得し直す
                            checkRequest = new PurchaseListRequest(activity, getAuthId(), null, purchaseItem.getPurchaseId());
                            retry = true;
                        }
                    } else if ( purchasedResponse instanceof PurchaseListResponse ) {
                        PurchaseListResponse purchaseListResponse = (PurchaseListResponse) purchasedResponse;
                        List<Purchase> purchaseList = purchaseListResponse.getPurchases();
                        if(purchaseList != null && purchaseList.size() > 0) {
                            purchase = purchaseList.get(0);

                            if(purchase != null) {
                                if(purchase.id != null && purchase.id.equals(purchaseItem.getPurchaseId())) {
                                	hasLogin = true;
                                	
                                	if ( Boolean.valueOf(purchase.rightsStatus) ) {
                                		// 購入済み
                                		purchased = true;
                                	}
                                }
                            }
                        }
                    } else {
                    	handlePurchaseResponse(purchasedResponse);
                    	return;
                    }
                    
                } while(retry);
                
                // Marks loading as done before posting, so login callbacks resume instead of
                // restarting.
                infoLoaded = true;
                hires = purchaseItem.getIsHires();
                
                final boolean ownedFinal = purchased;
                
                handler.post( new Runnable() {
                    @Override
                    public void run() {
                    	// ここまで到達してもキャンセルされている場合があるので
                        if (cancelled) {
                        	return;
                        }
                        // hasLogin goes in as the first argument and the owned state as the third;
                        // the true in the middle builds the page in guest mode.
                        showPurchaseSelect(hasLogin, true, ownedFinal);
                    }
                });
                
            } else {
                // Login failure shows the error with the last error info and closes the dialog.
                final LoginHelper.LoginResult snapshot = loginResult;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        completePurchase(snapshot, loginManager.getLastError());
                    }
                });
            }
        }

        /**
         * Refreshes the guest session. On failure it posts the login error and returns false, so
         * the caller ends the check.
         */
        private boolean loadGuestInfo() {
            boolean succeeded = true;
            
            LoginHelper.LoginResult loginResult = loginManager.refreshSession();
            if (loginResult != LoginHelper.LoginResult.SUCCESS) {
            	final LoginHelper.LoginResult snapshot = loginResult;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        completePurchase(snapshot, loginManager.getLastError());
                    }
                });
                succeeded = false;
            }
            return succeeded;
        }

        /**
         * Checks for null, since the latch exists only after a device check started.
         */
        public void releaseLatch() {
            if (latch!=null) {
                latch.countDown();
            }
        }
        
        public void cancel() {
        	cancelled = true;
        }
        
        /**
         * The dialog is shown on the main thread. When the fragment is not resumed, the latch is
         * released at once so the thread does not wait.
         */
        public void showDeviceCheckDialog(final String token) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DeviceCheckConfirmDialog dialogFragment = DeviceCheckConfirmDialog.newInstance(token);
                    dialogFragment.setClickListener(PurchaseThread.this);
                    dialogFragment.setDismissListener(PurchaseThread.this);
                    if(isResumed()) {
                        dialogFragment.show(getFragmentManager(),
                                "DeviceCheckConfirmDialog");
                    } else {
                        releaseLatch();
                    }
                }
            });
        }

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Positive lets the check continue. Negative cancels the thread, releases it so it can
			// see the flag, and closes the purchase dialog.
			switch(which) {
			case DialogInterface.BUTTON_POSITIVE:
				dismissed = true;
				releaseLatch();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				dismissed = true;
				cancel();
				releaseLatch();
				dismissAllowingStateLoss();
				break;
			default:
				break;
			}
		}

		@Override
		public void onDismiss3() {
			// ボタンを押さずにダイアログが閉じられた場合も待機中のスレッドを再開させる
			if ( !dismissed ) {
				// A dialog closed without a button press also releases the waiting thread, which
				// then goes on with the check.
				releaseLatch();
				dismissed = false;
			}
		}
    }
}
