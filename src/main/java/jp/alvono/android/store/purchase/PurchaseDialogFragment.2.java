package jp.alvono.android.store.purchase;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;
import java.util.List;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.RecommendDiscountRequest;
import jp.alvono.android.store.conn.appfront.v2.response.AlbumListResponse4;
import jp.alvono.android.store.conn.appfront.v2.response.FailureResponse;
import jp.alvono.android.store.conn.appfront.v2.response.data.Album2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Purchase;
import jp.alvono.android.store.conn.appfront.v2.response.data.Right2;
import jp.alvono.android.store.conn.core.DeviceInfo;
import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.conn.core.RequestHelper;
import jp.alvono.android.store.conn.result.ApiError;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.dialog.BaseDialogFragment;
import jp.alvono.android.store.util.Thumbnail;
import jp.alvono.android.store.media.cache.MyArtistManager;
import jp.alvono.android.store.util.ErrorResponseHandler;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.login.LoginHelper;

/**
 * Purchase dialog built on a ViewFlipper with four pages: 0 selection, 1 payment form, 2
 * completion and 3 login. The active payment method lives in purchaseController, and its results
 * arrive through onPurchaseResult.
 */
public class PurchaseDialogFragment extends BaseDialogFragment implements
        DialogInterface.OnKeyListener, RequestHelper
                .RequestListener, PurchaseBase.PurchaseListener
{

    PurchaseItemInfo purchaseItem;

    private ViewFlipper flipper;
    private TextView titleText;
    private View contentView;
    private FrameLayout bodyFrame;
    private BaseActivity activity;

    private Thumbnail imageLoader;

    private LoginViewHolder errorView;
    private Purchase purchase;

    private ActionViewHolder albumTrackView;
    private PurchaseCompleteViewHolder commentHolder;
    private View secondaryView;
    private FrameLayout artistProgressLayout;
    private LoginHelper loginManager;

    private PurchaseBase purchaseController;

    private Handler handler;

    private Context context;

    /**
     * Read when a purchase completes to decide whether the My Artist checkbox is honored.
     */
    public boolean confirmed = false;
    /**
     * Set true when a purchase completes and cleared on return to the selection page.
     */
    private boolean confirmed2 = false;

    /**
     * If false when a registration fails, the dialog is dismissed instead of going back to
     * selection.
     */
    private boolean infoLoaded = false;
    /**
     * Chooses the selection title. When true, the selection is not tracked.
     */
    private boolean hasLogin = false;

    private boolean myArtistRegistered = false;
    private PurchaseThread checkThread;
    private LayoutInflater inflater;

    /**
     * Registers the purchased item's artist off the UI thread. Both progress indicators are shown
     * in onPreExecute, before the work starts.
     */
    private void registerMyArtist2()
    {
        new AsyncTask<Void, Void, MyArtistManager.ResultCode>()
        {

            @Override
            protected void onPreExecute()
            {
                commentHolder.toArtistView.setVisibility(View.VISIBLE);
                animateViewVisibility(commentHolder.toArtistView, R.id.progress_button_my_artist,
                        true);

                artistProgressLayout.setVisibility(View.VISIBLE);
                animateViewVisibility(artistProgressLayout, R.id.progress_message_my_artist,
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

                // The fragment may have been detached while the task ran, so no views are touched
                // in that case.
                if (((BaseActivity) getActivity()) == null)
                {
                    return;
                }

                switch (result)
                {
                case SUCCESS:
                    if (null != artistProgressLayout)
                    {
                        final String name = purchaseItem.getArtist();
                        TextView text = ((TextView) artistProgressLayout
                                .findViewById(R.id.purchase_complete_my_artist_message));
                        text.setText(name);
                    }
                    animateViewVisibility(artistProgressLayout, R.id.progress_message_my_artist,
                            false);

                    commentHolder.toArtistView.setVisibility(View.GONE);
                    animateViewVisibility(commentHolder.toArtistView, R.id.progress_button_my_artist,
                            false);
                    commentHolder.setArtistInfoPadding(true);
                    AnalyticsTracker.getInstance().trackEvent("mya_album_permission",
                            "view", "view_buy_complete_mya_permission", 0);
                    Logger.logDebug("mya_album_permission-view", "view_buy_complete_mya_permission");
                    break;

                // An artist over the limit or already registered just hides the progress. The
                // section isn't re-checked.
                case ERROR_MYARTIST_OVER:
                case ERROR_MYARTIST_REGISTERED:

                    hideMyArtistProgress();
                    break;

                // Any other result re-evaluates the My Artist section.
                default:
                    albumTrackView.checkMyArtist();
                    break;
                }
            }

        }.execute();
    }

    /**
     * The final state after registration ends without success. Both views are gone and padding is
     * applied.
     */
    private void hideMyArtistProgress()
    {

        commentHolder.toArtistView.setVisibility(View.GONE);
        artistProgressLayout.setVisibility(View.GONE);
        animateViewVisibility(artistProgressLayout, R.id.progress_message_my_artist,
                false);

        animateViewVisibility(commentHolder.toArtistView, R.id.progress_button_my_artist,
                false);
        commentHolder.setArtistInfoPadding(true);

    }

    /**
     * Keeps the My Artist button visible, without padding, so the user can still add the artist.
     * Only album and hi-res album items are tracked.
     */
    private void showMyArtistComplete()
    {
        commentHolder.toArtistView.setVisibility(View.VISIBLE);
        artistProgressLayout.setVisibility(View.GONE);
        animateViewVisibility(artistProgressLayout, R.id.progress_message_my_artist,
                false);

        animateViewVisibility(commentHolder.toArtistView, R.id.progress_button_my_artist,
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

    /**
     * Base for view holders that handle clicks on their own root view. Subclasses supply onClick.
     */
    private abstract class ClickableViewHolder implements View.OnClickListener
    {
        protected View itemView;

        public ClickableViewHolder(View itemView)
        {
            this.itemView = itemView;
        }
    }

    /**
     * Entry point for integer codes sent by the purchase controllers. Most codes post their UI
     * work to the handler, so views are only touched on the handler's thread. Codes 3 and 12 do
     * their work on the calling thread instead.
     */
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
                    String id = null;
                    confirmed2 = true;
                    // register the artist as My Artist when it was requested
                    if (confirmed)
                    {
                        if (albumTrackView.myArtistCheckBox.isChecked())
                        {
                            registerMyArtist2();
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

                    // Code 1 reads data without a null check, unlike codes 2, 3, 6 and 12, so the
                    // sender must always supply a bundle here.
                    final boolean redownload = data.getBoolean("redownload");
                    String type;
                    if (data.containsKey("purchase"))
                    {
                        final Purchase p = data.getParcelable("purchase");
                        // Video and hi-res items, judged by the track type or the album type, get
                        // a completion view instead of a download. The flag is true only for a
                        // first purchase by a logged-in member.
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
                        // When neither key is present, the purchase event below is sent with a
                        // null type and a null id.
                        type = null;
                    }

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
                    if (data != null)
                    {
                        // Precedence is server error code, then HTTP-style response code, then the
                        // generic code -99. Every branch ends by dismissing this dialog.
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
        // Runs directly rather than posted. Missing data or a null URL is ignored.
        case 3:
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
                    // If there is no body frame or no active controller, the generic error -99 is
                    // shown and the dialog is dismissed.
                    if (bodyFrame != null && purchaseController != null)
                    {
                        bodyFrame.removeAllViews();
                        // The view is created before the title is chosen, so the prepaid-card
                        // check below sees the buy button of this new view.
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
                        // switchToPage leaves the title alone for page 1, so the title set above
                        // stays.
                        showPage(1);
                    }
                    else
                    {
                        showErrorDialog(-99, null);
                    }
                }
            });
            break;
        // Always shows the login page with the failure message cleared.
        case 5:
            // open login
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
            break;
        case 6:
            // member server error
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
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
                    // A true result means ErrorResponseHandler dealt with the code itself, so this
                    // dialog just closes.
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
                        // The login page is shown after this code with myArtistRegistered raised.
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
                        // fixHeight is false, so the title and the selection tracking of page 0
                        // are left as they are, and the inline error stays visible.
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

        // Returns to selection with the title restored, which also drops the current controller.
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
            // This request runs synchronously on the caller's thread, and only the UI work after
            // it is posted. The album id is sent as a one-element array with the trailing
            // arguments 0 and 1.
            RecommendDiscountRequest req = new RecommendDiscountRequest(activity,
                    sessionToken, "ALBUM", new String[]
                    {
                        purchaseItem.getPurchaseId()
                    }, 0, 1);
            req.setEp(true);
            ApiResult apiResult = AppFrontApiHelper.request(activity, req);

            // An album list response counts as success here. Its break skips
            // purchaseController.handleResponse. Any other result, including a failure, goes to
            // the active controller instead.
            if (apiResult instanceof AlbumListResponse4)
            {
                final List<Album2> albums = ((AlbumListResponse4) apiResult).getAlbums();

                // The first returned album replaces purchaseItem so its fresh price is shown. An
                // empty or null list keeps the old item but drops its discounted price.
                if (albums != null && albums.size() > 0)
                {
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
                        // fixHeight is true so the selection title is restored. The server code
                        // and message from data, if any, are shown on the selection page.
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
     * Logged in means the stored front session is non-empty. Null and empty both count as logged
     * out.
     */
    private boolean isMemberLoggedIn()
    {
        return !TextUtils.isEmpty(PreferenceStore.getFrontSession(activity));
    }

    /**
     * Returns the same stored session string used by isMemberLoggedIn, so it may be null or empty.
     */
    private String getMemberId()
    {
        return PreferenceStore.getFrontSession(activity);
    }

    private String getAuthId()
    {
        return DeviceInfo.getInstance().getParams().getAuthId(activity);
    }

    /**
     * Null when the preference was never written.
     */
    private String getMemberMailAddress()
    {
        return PreferenceManager.getDefaultSharedPreferences(activity).getString(
                "key_alvono_member_mail_address", null
        );
    }

    /**
     * Null when the preference was never written.
     */
    private String getLastPurchasedType()
    {
        return PreferenceManager.getDefaultSharedPreferences(activity).getString(
                "key_last_purchased_type", null
        );
    }

    public void showProgress()
    {
        if (contentView != null)
        {

            // The visibility check makes this idempotent, so repeated calls don't restart the
            // fade. It does nothing before contentView exists.
            if (contentView.getVisibility() != View.VISIBLE)
            {
                contentView.setVisibility(View.VISIBLE);
                contentView.startAnimation(AnimationUtils.loadAnimation(activity,
                        R.anim.fade_in));
            }
        }
    }

    public void hideProgress()
    {
        if (contentView != null)
        {
            // The same guard as showProgress, so the fade-out runs only on a real visible-to-gone
            // change.
            if (contentView.getVisibility() == View.VISIBLE)
            {
                contentView.setVisibility(View.GONE);
                contentView.startAnimation(AnimationUtils.loadAnimation(activity,
                        R.anim.fade_out));
            }
        }
    }

    public void onRegistrationFinished(boolean success)
    {
        // A flipper that is null or not on page 2 means this result belongs to the login step
        // before a purchase. On page 2 it belongs to a My Artist registration.
        if (flipper == null || flipper.getDisplayedChild() != 2)
        {
            if (success)
            {
                // Success continues immediately on the calling thread. Only the failure path is
                // posted.
                proceedAfterCheck();
            }
            else
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // If purchase info never loaded there is nothing to return to, so the
                        // dialog closes.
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

        if (commentHolder != null && commentHolder.getRegistering())
        {
            // The flag is cleared before acting, so a repeated callback cannot register twice.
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

    private void showPage(int page)
    {
        switchToPage(page, true);
    }

    /**
     * Page indexes are 0 selection, 1 payment form, 2 completion and 3 login. The progress overlay
     * is always hidden first.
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
                // Returning to the selection page clears the completed flag and drops the
                // controller. Any later code that needs purchaseController must run after a new
                // method is chosen.
                confirmed2 = false;
                albumTrackView.setItemsEnabled(true);
                albumTrackView.deactivate();
                albumTrackView.updateMyArtistSection();
            }
            purchaseController = null;
            break;

        case 3:
            if (purchaseController != null)
            {
                // Opening the login page cancels the controller's pending request but keeps the
                // controller, so it can resume after login.
                purchaseController.cancelRequest();
            }
            break;

        default:
            break;
        }

        // fixHeight gates every title change and the page-specific side effects below. With false,
        // page 2 neither calls onShown nor writes the preference.
        if (fixHeight)
        {
            switch (index)
            {
            case 0:
                // Selection is tracked only when hasLogin is false.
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
                    commentHolder.onShown();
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
                        // commit writes the flag synchronously on the current thread.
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
            // A member-session error sends the user to the login page instead of showing an error
            // dialog.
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
                        String code = ((FailureResponse) result)
                                .getErrorCode();
                        String message = ((FailureResponse) result)
                                .getErrorMessage();
                        String description = ((FailureResponse) result)
                                .getErrorDescription();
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
                    // The URL is passed in the message argument of showErrorDialog.
                    String message = ((ApiError) result).getUrl();

                    showErrorDialog(code, message);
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
                    showErrorDialog(-99, null);
                }
            });
        }
    }

    private void showServerError(String code, String message, String description, String url)
    {

        boolean result = ErrorResponseHandler.handleServerCode(activity, code, description, url);
        if (!result)
        {
            String pcode = code;
            String pmessage = message;

            // An empty or null server message falls back to the generic server-error text. The
            // code is passed through unchanged.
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
            // The dialog is shown only while resumed and is otherwise dropped. The dismissal below
            // runs either way.
            if (isResumed())
            {
                purchaseErrorDialogFragment.show(getFragmentManager(), null);
            }
        }
        // The state-loss variant lets this run even after the activity has saved its state.
        dismissAllowingStateLoss();
    }

    /**
     * -99 is the generic code used throughout this class when no better code is known. The handler
     * is called only while resumed, and the dialog is always dismissed.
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
}
