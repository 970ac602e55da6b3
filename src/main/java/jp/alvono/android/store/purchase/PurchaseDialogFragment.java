package jp.alvono.android.store.purchase;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.AlbumTracksRequest;
import jp.alvono.android.store.conn.appfront.v2.request.RegisterMyArtistRequest;
import jp.alvono.android.store.conn.appfront.v2.response.AlbumTracksResponse;
import jp.alvono.android.store.conn.appfront.v2.response.RegisteredStatusResponse;
import jp.alvono.android.store.conn.appfront.v2.response.data.Album2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Artist2;
import jp.alvono.android.store.conn.appfront.v2.response.data.MusicFile;
import jp.alvono.android.store.conn.appfront.v2.response.data.Purchase;
import jp.alvono.android.store.conn.appfront.v2.response.data.Right2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Track2;
import jp.alvono.android.store.conn.core.RequestListener;
import jp.alvono.android.store.conn.request.HttpRequest;
import jp.alvono.android.store.conn.core.response.ApiResponse;
import jp.alvono.android.store.dialog.BaseDialogFragment;
import jp.alvono.android.store.fragment.MyArtistRegisterDialogFragment;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.util.ExternalUrls;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.Thumbnail;

/**
 * Payment dialog for one purchase item. The flipper's children are fixed by index: 0 purchase
 * select, 1 body frame for the chosen payment method, 2 completion view, 3 login error view.
 */
public class PurchaseDialogFragment extends BaseDialogFragment implements DialogInterface.OnKeyListener,
        RequestListener, PurchaseBase.PurchaseListener {

    /**
     * Base for holders that keep their root view and handle their own clicks.
     */
    private abstract class ClickableViewHolder implements View.OnClickListener {
        protected View itemView;

        public ClickableViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    private Right2 purchasedRight;
    private FrameLayout artistProgressLayout;
    private Context context;
    PurchaseItemInfo purchaseItem;
    private boolean isHiresSupported;
    private AppFrontApiHelper apiClient;
    private BaseActivity activity;
    private LayoutInflater inflater;
    private PurchaseBase purchaseController;
    private LoginHelper loginManager;
    private Handler handler;
    private PurchaseThread checkThread;
    private Thumbnail imageLoader;
    private ViewFlipper flipper;
    private View contentView;
    private View contentLayout;
    private TextView titleText, commentText;
    private PurchaseSelectViewHolder albumTrackView;
    private FrameLayout bodyFrame;
    private PurchaseCompleteViewHolder commentHolder;
    private LoginViewHolder errorView;
    private Purchase purchase;
    public boolean confirmed = false;
    private boolean confirmed2 = false;
    private boolean infoLoaded = false;
    private boolean hasLogin = false;
    /**
     * Collects every page of album tracks until a short page ends the paging.
     */
    private ArrayList<Track2> tracks = new ArrayList<>();
    /**
     * Offset of the next album-tracks page; it moves in steps of 100.
     */
    private int albumIndex = 0;
    private boolean isFileSizeRequest = false;
    private boolean myArtistRegistered = false;
    private boolean isCancelled = false;
    private String notLoginPrefix = "not_login_";
    private String loginPrefix = "login_";
    private String extraTag = "";
    private boolean restartPurchase = false;
    private boolean isBackPressed = false;
    /**
     * For request codes 1006 to 1008 this reopens the purchase dialog from this fragment's
     * arguments. Only the first key found is used, in the order track, album, then id with type.
     * Nothing opens while the activity is finishing.
     */
    private BaseDialogFragment.DialogListener dialogListener = new BaseDialogFragment.DialogListener() {
        @Override
        public void onPositiveClick(DialogFragment fragment, Bundle bundle, int requestCode) {
            switch (requestCode) {
                case 1006:
                case 1007:
                case 1008:
                    if (getArguments().containsKey("purchase_track")) {
                        if (!activity.isFinishing()) {
                            PurchaseExecutor.showPurchaseDialog(activity, activity.getSupportFragmentManager(),
                                    (Track2) getArguments().getParcelable("purchase_track"));
                        }
                        break;
                    }
                    if (getArguments().containsKey("purchase_album")) {
                        if (!activity.isFinishing()) {
                            PurchaseExecutor.showPurchaseDialog(activity, activity.getSupportFragmentManager(),
                                    (Album2) getArguments().getParcelable("purchase_album"));
                        }
                        break;
                    }
                    // Both the id and its type must be present; with either missing, no dialog
                    // opens.
                    if (getArguments().containsKey("purchase_id")
                            && getArguments().containsKey("purchase_id_type")
                            && !activity.isFinishing()) {
                        String purchaseId = getArguments().getString("purchase_id");
                        int purchaseIdType = getArguments().getInt("purchase_id_type");
                        PurchaseExecutor.showPurchaseDialog(activity, activity.getSupportFragmentManager(),
                                purchaseId, purchaseIdType);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onNeutralClick(DialogFragment fragment, Bundle bundle, int requestCode) {}

        @Override
        public void onNegativeClick(DialogFragment fragment, Bundle bundle, int requestCode) {}

        @Override
        public void onCancel(DialogFragment fragment, Bundle bundle, int requestCode) {}
    };
    private PurchaseDialogFragment dialogFragment = this;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Logger.logDebug("PurchaseDialogFragment", "onAttach");
        // The application context is kept for the logged-in check so it does not hold the
        // activity.
        context = activity.getApplicationContext();
        apiClient = new AppFrontApiHelper(activity);
        loginManager = new LoginHelper(activity);
        this.activity = (BaseActivity) activity;
        // Created in onAttach on the main thread, so work posted here from worker threads can
        // touch views.
        handler = new Handler();
        inflater = LayoutInflater.from(activity);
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
        // requestFeature must run before the dialog gets its content, so this has to stay ahead of
        // returning the view.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setOnKeyListener(this);

        View view = this.inflater.inflate(R.layout.fragment_purchase, null);
        titleText = (TextView) view.findViewById(R.id.text_title);
        view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The analytics label depends on the active payment method, and for prepaid cards
                // on whether the buy button is showing. Dismissing with state loss lets the close
                // button work after the state is saved.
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
        // These indices must match the child order in the layout.
        errorView = new LoginViewHolder(flipper.getChildAt(0x3));
        bodyFrame = (FrameLayout) flipper.getChildAt(0x1);
        commentHolder = new PurchaseCompleteViewHolder(flipper.getChildAt(2));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The purchase check starts only once the views above exist.
        startPurchaseCheck();
    }

    @Override
    public void onDestroy() {
        isCancelled = true;
        super.onDestroy();
    }

    private void startPurchaseCheck() {
        checkThread = new PurchaseThread();
        checkThread.start();
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Back is handled only on page 1. The up event counts only if its down was seen here, so a
        // press begun elsewhere is ignored. A web purchase first steps back through its own pages,
        // and page 0 shows once it can't. Consuming the up event keeps the dialog open; the down
        // event is still passed on.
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
                isBackPressed = false;
                return true;
            }
        }
        return false;
    }

    /**
     * The selection holder is built once with the purchased flag. Later calls only refresh the
     * free-user state. The wishlist loads only for a logged-in user.
     */
    private void showPurchaseSelect(boolean isValidTerminal, boolean isFreeUser, boolean purchased) {
        commentHolder.showArtistName();
        PurchaseCompleteViewHolder holder = commentHolder;
        holder.loadArtistPhoto();
        Context ctx = context;
        if(LoginHelper.isLoggedIn(ctx)){
        	commentHolder.loadWishlist();
        }
        if (albumTrackView == null) {
            albumTrackView = new PurchaseSelectViewHolder(flipper.getChildAt(0), isFreeUser, purchased);
        } else {
            albumTrackView.refresh(isFreeUser);
        }
        hideProgress();
        showPage(0);
        AnalyticsTracker.getInstance().trackScreen("PurchaseSelect");
    }

    /**
     * The login runs on a worker thread. On success, onLoginSucceeded posts its own UI work. On
     * failure, a failed account shows the login error page and any other result shows the error
     * and closes this dialog.
     */
    private void sendMailAddress(final String address, final boolean noCarrier) {
        new Thread() {
            @Override
            public void run() {
                final LoginHelper.LoginResult result = loginManager.login(getLoginId(), address, "MAILADDRESS", noCarrier);
                if (result == LoginHelper.LoginResult.SUCCESS) {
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
                                LoginHelper.showLoginError(activity, result, loginManager.getLastErrorCode(), null);
                                dismissAllowingStateLoss();
                            }
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Called from a worker thread, so every UI change is posted. If the item info never loaded,
     * the check restarts. If a payment method was active, it resets and restarts with the same
     * item.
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
                    // Checked again because selectPurchaseType may have replaced or cleared the
                    // controller before this runs.
                    if (purchaseController != null) {
                        purchaseController.reset();
                        if (purchaseItem != null) {
                            String price = normalizePrice(purchaseItem.getPriceInclude(), purchaseItem.getDefaultPriceInclude());
                            if (TextUtils.isEmpty(price)) {
                                price = purchaseItem.getPriceInclude();
                            }
                            purchaseController.startPurchase(purchaseItem.getPurchaseType(),
                                    purchaseItem.getPurchaseId(), price, restartPurchase);
                            showPage(1);
                            // Cleared after use so the restart flag applies to a single restart.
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

    private void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Synchronized, and taps are ignored while a request is running, so the controller is never
     * swapped mid-request.
     */
    private synchronized void selectPurchaseType(int purchaseTypeId) {
        if(purchaseController != null && purchaseController.isRequestInProgress()) {
            Logger.logDebug("PurchaseDialogFragment", "purchase click ignored.");
            return;
        }

        switch (purchaseTypeId) {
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

            case R.id.purchase_type_utagift:
                // This gift option has no in-app controller: it opens the browser, re-enables the
                // list and returns before any purchase starts.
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
                // An unknown id clears the controller, so nothing starts.
                purchaseController = null;
                break;
        }

        if(purchaseController != null) {
            // Use the discounted price when it is below the default price
            String price = normalizePrice(purchaseItem.getPriceInclude(), purchaseItem.getDefaultPriceInclude());
            // With no usable discount, the full tax-included price is sent unchanged.
            if (TextUtils.isEmpty(price)) {
                price = purchaseItem.getPriceInclude();
            }

            titleText.setText(purchaseController.getPurchaseTypeLabel());
            purchaseController.startPurchase(purchaseItem.getPurchaseType(), purchaseItem.getPurchaseId(), price);
        }
    }

    /**
     * Returns the price only when it is a positive integer strictly below the default, else null.
     * For example, ("200", "250") gives "200", while ("250", "250"), ("0", "250") and ("abc",
     * "250") give null. Reparsing drops leading zeros, so "0200" becomes "200".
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

    private void requestAlbumTracks() {
        // Asks for up to 100 tracks starting at albumIndex; onResponse pages on from there.
        AlbumTracksRequest request = new AlbumTracksRequest(activity, purchaseItem.getAlbumId(), albumIndex, 100);
        apiClient.execute(request, this);
    }

    private void requestTracksById(String purchaseId) {
        AlbumTracksRequest request = new AlbumTracksRequest(activity, purchaseId, albumIndex, 100);
        apiClient.execute(request, this);
    }

    private void resetTracks() {
        // Pending requests are cancelled first so a late page is not added to the emptied list.
        cancelPendingRequests();
        albumIndex = 0;
        tracks.clear();
    }

    /**
     * Acts only for a member login. Opens the register dialog at artist search when logged in,
     * else at the login step. Without artist data it only shows the failure toast.
     */
    private synchronized void registerMyArtist() {
        if (isMemberLoggedIn()) {
            final Artist2 artist = purchaseItem.getArtistData();
            if (artist != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        int loginState = MyArtistRegisterDialogFragment.State.STATE_LOGIN.getValue();
                        int state = LoginHelper.isLoggedIn(activity)
                                ? MyArtistRegisterDialogFragment.State.STATE_ARTIST_SEARCH.getValue() : loginState;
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
        // Clears the executor, stops the check thread and cancels requests so nothing reports into
        // a closed dialog.
        PurchaseExecutor.clear();
        if (checkThread != null) {
            checkThread.cancel();
        }
        cancelPendingRequests();
        if (purchaseController != null) {}
    }

    private void cancelPendingRequests() {
        // cancelAll runs on its own thread, away from the caller's thread.
        new Thread() {
            @Override
            public void run() {
                if (apiClient != null) {
                    apiClient.cancelAll();
                }
            }
        }.start();
    }

    /**
     * Album-track responses serve two modes chosen by isFileSizeRequest. Other responses cover
     * artist registration, and the rest go to handleResponse.
     */
    @Override
    public void onResponse(HttpRequest request, ApiResponse response) {
        if (response instanceof AlbumTracksResponse) {
            if (!isFileSizeRequest) {
                List<Track2> list = ((AlbumTracksResponse) response).getTracks();
                if (list != null) {
                    tracks.addAll(list);
                    // A full page of 100 means more may follow. For 230 tracks, pages come at
                    // offsets 0, 100 and 200 with sizes 100, 100 and 30. For exactly 200, a third
                    // request returns a short page and ends the paging.
                    if (list.size() >= 100) {
                        albumIndex += 100;
                        requestAlbumTracks();
                        return;
                    }
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (albumTrackView != null && purchaseItem != null) {
                            albumTrackView.setTracks(purchaseItem.getAlbumDiscCount(), tracks);
                        }
                    }
                });
            } else {
                // Reset first so the next album-tracks response is read as a track page again.
                isFileSizeRequest = false;
                List<Track2> list = ((AlbumTracksResponse) response).getTracks();
                // At most the first 100 tracks are summed.
                int count = list.size() > 100 ? 100 : list.size();
                boolean highQuality = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("key_high_quality", false);
                int size = 0;
                for (int index = 0; index < count; index++) {
                    Track2 track = list.get(index);
                    if (track != null && track.musicfiles != null) {
                        MusicFile file;
                        // The high-quality setting picks the second music file when there is one,
                        // else the first. Sizes are added as ints: 3000 and 4500 give 7500.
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
                // Posted to the main looper because the item's file size feeds the UI.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        purchaseItem.setFileSize(activity, String.valueOf(totalSize));
                    }
                });
            }
        } else if (response instanceof RegisteredStatusResponse) {
            if (((RegisteredStatusResponse) response).isSuccess()) {
                activity.showShortToast(activity.getString(R.string.myartist_regist_success, purchaseItem.getArtist()));
            } else {
                activity.showShortToast(activity.getString(R.string.myartist_regist_failure));
            }
        } else if (request instanceof RegisterMyArtistRequest) {
            activity.showShortToast(activity.getString(R.string.myartist_regist_failure));
        } else {
            handleResponse(response);
        }
    }

    @Override
	public void onStart2(HttpRequest request) {}

	@Override
	public void onCancel2(HttpRequest request) {}

    /**
     * A null view does nothing. Visibility is set before the fade starts, so the view ends in its
     * final state.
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
}
