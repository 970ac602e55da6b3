package jp.alvono.android.store.purchase;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.conn.core.RequestListener;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.dialog.BaseDialogFragment;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.purchase.PurchaseListener;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.Thumbnail;

public class PurchaseDialogFragment extends BaseDialogFragment implements DialogInterface.OnKeyListener,
        RequestListener, PurchaseListener {
    PurchaseItemInfo purchaseItem;
    public boolean confirmed = false;

    private ActionViewHolder albumTrackView;
    private Thumbnail imageLoader;
    private BaseActivity activity;
    /**
     * These prefixes reach the labels only through extraTag. The labels with a fixed "login_" or
     * "not_login_" prefix are literals, so changing these fields does not change them.
     */
    private String notLoginPrefix = "not_login_";
    private String loginPrefix = "login_";
    private String extraTag = "";

    /**
     * The result is passed on only while the fragment is resumed, but the dialog is dismissed in
     * every case. dismissAllowingStateLoss is used so that dismissing after the state has been
     * saved does not throw, as a plain dismiss would.
     */
    private void completePurchase(LoginHelper.LoginResult loginResult, LoginHelper.ErrorInfo errorInfo) {
        if (isResumed()) {
            LoginHelper.notifyResult(activity, loginResult, errorInfo, dialogListener);
        }
        dismissAllowingStateLoss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is only logged; requestCode, resultCode and data are not acted on here.
        Logger.logDebug("PurchaseDialogFragment", "onActivityResult " + getActivity());
    }

    /**
     * This only ever makes the text visible and never hides it again. content must contain
     * R.id.all_device_hires_support_txt, otherwise findViewById returns null and setVisibility
     * throws NullPointerException.
     */
    public void showHiresSupportText(View content){
        TextView hiresTxt = (TextView) content.findViewById(R.id.all_device_hires_support_txt);
        hiresTxt.setVisibility(View.VISIBLE);
    }

    /**
     * purchaseItem must be set before this is called. The thumbnail loader is passed along for it
     * to use.
     */
    public void bindItemInfo(View content) {
        purchaseItem.setInfoToView(content, imageLoader);
    }

    /**
     * albumTrackView must be set before any click is delegated here.
     */
    public void delegateViewClick(View view) {
        albumTrackView.selectPurchaseOption(view);
    }

    public void handleResponse(ApiResult result) {
        handlePurchaseResponse(result);
    }

    // Sends the analytics event for a dialog view or a click, chosen by the item's kind and the login state.
    private void trackSelection(int clickTag) {
        // The prefix is recomputed on every call, so a login while the dialog is open changes the
        // labels of later events. For example, a logged-in user tapping credit card on an album
        // sends "login_album_click_creditcard".
        extraTag = LoginHelper.isLoggedIn(activity) ? loginPrefix : notLoginPrefix;
        // Any tag not listed here sends nothing. The numeric cases share this switch with the R.id
        // values, so each must differ from every id listed, because Java rejects a duplicate case
        // label at compile time.
        switch (clickTag) {
            case R.id.purchase_type_prepaid:
                // Branches are tried in order and the first match wins. An item for which both
                // isHiresAlbum and isAlbum hold is therefore reported once, under the hires label,
                // and the same holds for isHiresSingle ahead of isSingle. An item matching none of
                // the four checks sends no event.
                if (purchaseItem.isHiresAlbum()) {
                    // Each event is mirrored to the debug log, tagged with category and action
                    // joined by "-" and carrying the same label. The value passed to trackEvent is
                    // always 0. When renaming a label, change both calls together.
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

            // Unlike the other payment types, this label always carries the "login_" prefix
            // whatever the login state. Only isAlbum and isSingle are checked, so an item that
            // matches only a hires check sends nothing for this tag.
            case R.id.purchase_type_utagift:
                if (purchaseItem.isAlbum()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", "login_album_click_utagift", 0);
                    Logger.logDebug("buy_select-item_click", "login_album_click_utagift");
                } else if (purchaseItem.isSingle()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", "login_song_click_utagift", 0);
                    Logger.logDebug("buy_select-item_click", "login_song_click_utagift");
                }
                break;


            // The "not_login_" prefix is written into the label here instead of being taken from
            // extraTag, so it is sent even when the user is logged in.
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


            // Only album kinds are reported for this tag; a single sends nothing.
            case R.id.product_album_more:
                if (purchaseItem.isHiresAlbum()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "hires_album_click_albumsong", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "hires_album_click_albumsong");
                } else if (purchaseItem.isAlbum()) {
                    AnalyticsTracker.getInstance().trackEvent("buy_select", "item_click", extraTag + "album_click_albumsong", 0);
                    Logger.logDebug("buy_select-item_click", extraTag + "album_click_albumsong");
                }

                break;

            // This event goes to the "mya_album_permission" category with one label for both album
            // kinds and no login prefix. Singles send nothing.
            case R.id.purchase_complete_register_myartist:
                if (purchaseItem.isAlbum() || purchaseItem.isHiresAlbum()) {
                    AnalyticsTracker.getInstance().trackEvent("mya_album_permission", "click", "click_buy_complete_myartist_add", 0);
                    Logger.logDebug("mya_album_permission-click", "click_buy_complete_myartist_add");
                }
                break;

            // Tag 0 reports the dialog being shown rather than a click. Album kinds also send
            // "view_buy_select" in the "mya_album_permission" category, with no login prefix.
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


            // Tag 2 reports the completion view, for album kinds only, with no login prefix.
            case 2:

                if (purchaseItem.isAlbum() || purchaseItem.isHiresAlbum()) {
                    AnalyticsTracker.getInstance().trackEvent("mya_album_permission", "view", "view_buy_complete", 0);
                    Logger.logDebug("mya_album_permission-view", "view_buy_complete");
                }

                break;

            // Reported like the payment types, under "buy_select" and "item_click" with the login
            // prefix.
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


            // Reported like the payment types, under "buy_select" and "item_click" with the login
            // prefix.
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

}
