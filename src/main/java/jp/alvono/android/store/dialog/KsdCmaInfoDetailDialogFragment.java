/*
 * Lists the tracks covered by a download right, with their prices, loaded through a
 * purchase-discount API call. onAttach prepares the application context, a Handler and the API
 * helper. onCreateDialog builds the views, reads the first DownloadInfo from the "key_track_list"
 * argument and starts the request with its rightNumber; if the request cannot start, it dismisses
 * and calls notifyNegative. onResponse stores the tracks and the first non-empty prices in fields,
 * then posts to the Handler so the view methods draw rows, prices and hide the progress layout.
 * Error results are packed into a Bundle, sent to notifyNegative, and the dialog is dismissed.
 */
package jp.alvono.android.store.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.PurchaseDiscountRequest;
import jp.alvono.android.store.conn.appfront.v2.response.PurchaseDiscountResponse;
import jp.alvono.android.store.conn.appfront.v2.response.FailureResponse;
import jp.alvono.android.store.conn.appfront.v2.response.data.Purchase;
import jp.alvono.android.store.conn.appfront.v2.response.data.Track2;
import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.conn.core.RequestHelper;
import jp.alvono.android.store.conn.request.HttpRequest;
import jp.alvono.android.store.conn.result.ApiError;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.ksd.download.DownloadInfo;
import jp.alvono.android.store.util.ExternalUrls;

public class KsdCmaInfoDetailDialogFragment extends BaseDialogFragment implements
        View.OnClickListener, RequestHelper.RequestListener {
    /** 画面計測用タグ */
    public static final String TAG = KsdCmaInfoDetailDialogFragment.class.getSimpleName();

    private Context context;
    private Handler handler;
    /**
     * Hold the "include" entries from the first response that has them and are kept once set.
     * price fills purchasePriceView inside productPriceGroup, and productPrice fills priceView
     * inside priceGroup.
     */
    private String productPrice;
    private String price;
    /**
     * Taken from the first DownloadInfo in onCreateDialog and cleared in onDismiss;
     * requestTrackList refuses to run when it is empty.
     */
    private String rightNumber;
    private LinearLayout trackContainer;
    private TextView targetTitleView;
    private RelativeLayout progressLayout;
    private TextView purchasePriceView;
    private TextView priceView;
    private LinearLayout productPriceGroup;
    private LinearLayout priceGroup;

    /**
     * Accumulates Track2 items from every successful response; the local list of the same name in
     * onCreateDialog holds DownloadInfo arguments instead.
     */
    private ArrayList<Track2> trackList = new ArrayList<Track2>();
    private AppFrontApiHelper appFrontClient;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity.getApplicationContext();
        // Created during a lifecycle callback, so it posts to the main thread; onResponse uses it
        // to move all view work there.
        handler = new Handler();
        appFrontClient = new AppFrontApiHelper(context);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_ksd_cma_info_detail);

        Bundle args = getArguments();
        // Without arguments the dialog shows only its bare layout: no listeners, no request, and
        // the view fields stay null.
        if (args == null) {
            return dialog;
        }

        ArrayList<DownloadInfo> trackList = args.getParcelableArrayList("key_track_list");
        // The list must hold at least one entry, since get(0) is called unchecked; only the first
        // entry supplies album, artist and right number.
        DownloadInfo downloadInfo = trackList.get(0);

        TextView titleTxt = (TextView) dialog.findViewById(R.id.text_title);
        titleTxt.setText(R.string.ksd_cma_list_title);

        View closeButton = dialog.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(this);

        TextView cmaTextView = (TextView) dialog.findViewById(R.id.text_link_cma);
        cmaTextView.getPaint().setUnderlineText(true);
        cmaTextView.setOnClickListener(this);

        productPriceGroup = (LinearLayout) dialog.findViewById(R.id.product_price_group);
        priceGroup = (LinearLayout) dialog.findViewById(R.id.price_group);
        purchasePriceView = (TextView) dialog.findViewById(R.id.text_purchase_price);
        priceView = (TextView) dialog.findViewById(R.id.text_price);

        progressLayout = (RelativeLayout) dialog.findViewById(R.id.progress);
        // Stays visible until a response's posted update hides it; an error dismisses the dialog
        // without hiding it.
        setProgressVisibility(View.VISIBLE);

        String albumTitle = getString(R.string.ksd_cma_info_text_title,
                downloadInfo.albumName);
        TextView titleView = (TextView)dialog.findViewById(R.id.text_album);
        titleView.setText(albumTitle);

        TextView artistView = (TextView)dialog.findViewById(R.id.text_artist);
        artistView.setText(downloadInfo.artistName);

        trackContainer = (LinearLayout)dialog.findViewById(R.id.layout_album_tracks_frame);

        targetTitleView = (TextView) dialog.findViewById(R.id.text_target_title);

        rightNumber = downloadInfo.rightNumber;
        // A missing right number, a missing auth token or no API helper means no request is sent;
        // the dialog is then dismissed and notifyNegative gets an empty Bundle.
        if (!requestTrackList()) {
            dismissAllowingStateLoss();
            notifyNegative(new Bundle());
        }
        return dialog;
    }

    private boolean requestTrackList() {
        String authToken = PreferenceStore.getMemberAuthToken(context);
        if (TextUtils.isEmpty(rightNumber)
                || TextUtils.isEmpty(authToken)) {
            return false;
        }
        // Sent with the fixed values 0 and 100 after the right number; this fragment is the
        // listener that receives onResponse.
        PurchaseDiscountRequest discountRequest = new PurchaseDiscountRequest(context, authToken, rightNumber, 0, 100);
        if (appFrontClient != null) {
            appFrontClient.execute(discountRequest, this);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsTracker.getInstance().trackScreen(TAG);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        rightNumber = null;
        super.onDismiss(dialog);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_link_cma:
                // The description link opens only when the host is a BaseActivity, through its
                // handleIntent, with a null action and the URL as data.
                if (getActivity() instanceof BaseActivity) {
                    String url = ExternalUrls.getCmaDescriptionUrl(context);
                    Intent i = new Intent(null, Uri.parse(url));
                    ((BaseActivity) getActivity()).handleIntent(i, false);
                }
                break;
            default:
                // Any other clicked view, such as the close button, dismisses the dialog.
                dismissAllowingStateLoss();
        }
    }

    @Override
    public void onRequestStart(HttpRequest request) {

    }

    @Override
    public void onRequestCancel(HttpRequest request) {

    }

    @Override
    public void onResponse(HttpRequest request, ApiResult apiResult) {
        if (apiResult instanceof PurchaseDiscountResponse) {
            PurchaseDiscountResponse lastResponse = (PurchaseDiscountResponse) apiResult;
            Purchase lastPurchase = lastResponse.getPurchase();
            if (lastPurchase != null) {
                if (lastPurchase.trackList != null) {
                    // Suppose the first response has an empty track list. Nothing is added and no
                    // price is stored, so the posted update attaches no rows, leaves the target
                    // title alone, hides both price groups and hides the progress layout.
                    if (lastPurchase.trackList.size() > 0) {
                        trackList.addAll(lastPurchase.trackList);
                        // Checking the field with TextUtils.isEmpty keeps the first non-empty
                        // value, so later responses cannot overwrite a price already found.
                        if (TextUtils.isEmpty(productPrice)
                                && lastPurchase.productPrice != null
                                && !lastPurchase.productPrice.isEmpty()) {
                            productPrice = lastPurchase.productPrice.get("include");
                        }
                        if (TextUtils.isEmpty(price)
                                && lastPurchase.price != null
                                && !lastPurchase.price.isEmpty()) {
                            price = lastPurchase.price.get("include");
                        }
                    }
                    updateTrackList();
                } else {
                    // Without a track list, the target title shows a count of zero and the price
                    // views show only prices stored from earlier responses.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (targetTitleView != null) {
                                targetTitleView.setText(context.getString(R.string.ksd_cma_info_target_msg, 0));
                            }
                            updatePriceViews();
                            setProgressVisibility(View.GONE);
                        }
                    });
                }
            }
        } else if (apiResult instanceof ApiError) {
            ApiError apiError = (ApiError) apiResult;
            // Error details go to the listener under result_key_ names: the status code converted
            // to a string, the message and the URL.
            Bundle bundle = new Bundle();
            bundle.putString("result_key_error_code",
                    String.valueOf(apiError.getStatusCode()));
            bundle.putString("result_key_error_messege", apiError.getMessage());
            bundle.putString("result_key_error_url", apiError.getUrl());

            notifyNegative(bundle);
            dismissAllowingStateLoss();
        } else if (apiResult instanceof FailureResponse) {
            FailureResponse failureResponse = (FailureResponse) apiResult;
            // Same keys as the ApiError case plus result_key_error_description; here getCode
            // already returns a String.
            Bundle bundle = new Bundle();
            bundle.putString("result_key_error_code", failureResponse.getCode());
            bundle.putString("result_key_error_messege", failureResponse.getMessage());
            bundle.putString("result_key_error_url", failureResponse.getUrl());
            bundle.putString("result_key_error_description",
                    failureResponse.getDescription());

            notifyNegative(bundle);
            dismissAllowingStateLoss();
        } else {
            notifyNegative(new Bundle());
            dismissAllowingStateLoss();
        }
    }

    private void updateTrackList() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // While the fragment is hidden, all view work is skipped, including hiding the
                // progress layout.
                if (!isHidden()) {
                    addTrackViews(trackList);
                    updatePriceViews();
                    setProgressVisibility(View.GONE);
                }
            }
        });
    }

    private void updatePriceViews() {
        if (purchasePriceView != null && productPriceGroup != null) {
            // Each group is shown with its yen-formatted amount when that amount is non-empty, and
            // hidden otherwise.
            if (!TextUtils.isEmpty(price)) {
                purchasePriceView.setText(getString(R.string.yen_mark, price));
                productPriceGroup.setVisibility(View.VISIBLE);
            } else {
                productPriceGroup.setVisibility(View.GONE);
            }
        }
        if (priceView != null && priceGroup != null) {
            if (!TextUtils.isEmpty(productPrice)) {
                priceView.setText(getString(R.string.yen_mark, productPrice));
                priceGroup.setVisibility(View.VISIBLE);
            } else {
                priceGroup.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Inflates a row for each non-null track but attaches it only when both the "ja" title and the
     * "include" price are non-empty. The target title counts attached rows, not list size, so
     * three tracks with one lacking a price give a count of two.
     */
    private void addTrackViews(List<Track2> tracks) {
        if (tracks != null
                && tracks.size() > 0
                && trackContainer != null) {
            for (Track2 track : tracks) {
                if (track != null) {
                    View itemView = LayoutInflater.from(context).inflate(R.layout.include_dialog_ksd_cma_info_detail_item, null);
                    TextView settlementTitle = (TextView) itemView.findViewById(R.id.text_target_title);
                    TextView settlement = (TextView) itemView.findViewById(R.id.text_settlement_price);
                    TextView settlementPrice = (TextView) itemView.findViewById(R.id.text_settlement_price_tag);
                    String title = null;
                    if (track.title != null && !track.title.isEmpty()) {
                        title = track.title.get("ja");
                    }

                    if (!TextUtils.isEmpty(title)) {
                        settlementTitle.setText(context.getString(R.string.ksd_cma_info_text_track_title, title));
                    }

                    String price = null;
                    if (track.price != null && !track.price.isEmpty()) {
                        price = track.price.get("include");
                    }
                    if (!TextUtils.isEmpty(price)) {
                        settlement.setText(context.getString(R.string.ksd_cma_info_dialog_settlement_text));
                    }

                    // With a null price this text is still formatted, but such a row is not
                    // attached below, so it never shows.
                    settlementPrice.setText(context.getString(R.string.yen_mark, price));

                    if (trackContainer != null
                            && !TextUtils.isEmpty(title)
                            && !TextUtils.isEmpty(price)) {
                        trackContainer.addView(itemView);
                    }
                }
            }
            if (targetTitleView != null) {
                if (trackContainer.getChildCount() > 0) {
                    targetTitleView.setVisibility(View.VISIBLE);
                    targetTitleView.setText(context.getString(R.string.ksd_cma_info_target_msg,
                            trackContainer.getChildCount()));
                } else {
                    targetTitleView.setText(context.getString(R.string.ksd_cma_info_target_msg, 0));
                }
            }
        }
    }

    /**
     * Null-safe because progressLayout is looked up only when onCreateDialog had arguments.
     */
    private void setProgressVisibility(int visibility) {
        if (progressLayout != null) {
            progressLayout.setVisibility(visibility);
        }
    }
}
