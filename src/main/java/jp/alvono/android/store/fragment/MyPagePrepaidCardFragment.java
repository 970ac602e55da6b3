/*
 * Shows the member's nickname and prepaid card balance, and opens a charge page or an information
 * page in the browser. The balance is first taken from the "balance" fragment argument in
 * onCreateView. onResponse can later replace it with the balance of a WALLET payment setting from
 * a payment list response. That update is posted to the UI thread through the host activity and is
 * skipped when the fragment is detached.
 */
package jp.alvono.android.store.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.response.PaymentListResponseImpl;
import jp.alvono.android.store.conn.appfront.v2.response.data.PaymentSetting;
import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.conn.core.RequestHelper;
import jp.alvono.android.store.conn.request.HttpRequest;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.util.ExternalUrls;
import jp.alvono.android.store.util.Logger;

/**
 * マイページ プリペイドカード残高表示 Fragment ビューの生成および処理を定義します。
 */
public class MyPagePrepaidCardFragment extends BaseFragment implements View.OnClickListener,
        RequestHelper.RequestListener {

    private static final String CLASS_NAME = "MyPagePrepaidCardFragment";

    private Context context;
    /**
     * Created in onAttach from the application context.
     */
    private AppFrontApiHelper client;
    /**
     * Set in onCreateView from the arguments and again in onResponse; both use the
     * mypage_prepaid_card_balanse format string.
     */
    private TextView cashBalanceView;
    /**
     * Hidden when the view is built and again when a response arrives.
     */
    private RelativeLayout loadingLayout;

    @Override
    public boolean hasTitle() {
        return false;
    }

    @Override
    public String getTitle() {
        return getString(R.string.mypage_group_prepaid_card_balance);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity.getApplicationContext();
        client = new AppFrontApiHelper(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Logger.logDebug(CLASS_NAME, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_mypage_prepaid_card_confirm, container,
                false);
        view.findViewById(R.id.layout_add_balance).setOnClickListener(this);
        view.findViewById(R.id.text_link_reco_prepaid).setOnClickListener(this);

        // 会員名表示
        TextView userNameView = (TextView) view.findViewById(R.id.text_user_name);
        // The nickname comes from default shared preferences; when it is absent, an empty string
        // is formatted into the label.
        String memberDisplayName = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("key_alvono_member_nick_name", "");
        userNameView.setText(context.getString(R.string.mypage_prepaid_card_user,
                memberDisplayName));
        // 残高
        cashBalanceView = (TextView) view.findViewById(R.id.text_cash_balance);
        // getArguments must not be null here. The "balance" text is normalised by parsing: "0050"
        // becomes "50", a non-numeric value such as "abc" is shown unchanged, and null or empty
        // shows "0".
        String accountBalance = getArguments().getString(
                "balance");
        if (!TextUtils.isEmpty(accountBalance)) {
            try {
                Integer accountBalanceValue = Integer.valueOf(accountBalance);
                accountBalance = String.valueOf(accountBalanceValue.intValue());
            } catch (NumberFormatException e) {
                // 金額が不正値の場合は受け取った値をそのまま表示
                Logger.logWarningException(CLASS_NAME, e);
            }
        } else {
            accountBalance = "0";
        }
        cashBalanceView.setText(String.format(
                getString(R.string.mypage_prepaid_card_balanse), accountBalance));

        // 処理中表示レイアウト
        loadingLayout = (RelativeLayout) view.findViewById(R.id.layout_group_load_progress);
        loadingLayout.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_add_balance:
                // Links open only when the host is a BaseActivity, through its openBrowser;
                // otherwise the click does nothing.
                if (getActivity() instanceof BaseActivity) {
                    String chargeUrl;
                    // On the develop server the charge page comes from the secure my-page URL
                    // builder with a label argument; otherwise the prepaid charge URL is used.
                    if (PreferenceStore.isDevelopServer(context)) {
                        chargeUrl = ExternalUrls.getMyPageSecureUrl(context, "残高追加");
                    } else {
                        chargeUrl = ExternalUrls.getPrepaidChargeUrl(context);
                    }
                    ((BaseActivity) getActivity()).openBrowser(chargeUrl);
                }
                break;
            case R.id.text_link_reco_prepaid:
                if (getActivity() instanceof BaseActivity) {
                    String infoUrl = ExternalUrls.getPrepaidInformationUrl(context);
                    ((BaseActivity) getActivity()).openBrowser(infoUrl);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestStart(HttpRequest request) {
    }

    @Override
    public void onResponse(HttpRequest request, final ApiResult response) {
        // Taken once so the same activity both runs the UI update and supplies the format string;
        // if the fragment is detached, the response is dropped.
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loadingLayout != null) {
                        loadingLayout.setVisibility(View.GONE);
                    }
                    // Stays 0 unless a WALLET balance parses, so a response of another type, an
                    // empty list or a bad number shows 0.
                    int accountBalanceValue = 0;
                    if (response instanceof PaymentListResponseImpl) {
                        List<PaymentSetting> paymentSettings = ((PaymentListResponseImpl) response)
                                .getPaymentSettings();
                        if (paymentSettings != null && paymentSettings.size() > 0) {
                            // 先頭の支払い設定のみ参照する
                            for (PaymentSetting data : paymentSettings) {
                                // The loop breaks after its first pass. For example, a first entry
                                // of type WALLET with balance "1200" shows 1200, while a first
                                // entry of another type shows 0 even if a later entry is WALLET.
                                if ("WALLET".equals(data.purchaseType)) {
                                    String accountBalance = data.balance;
                                    try {
                                        accountBalanceValue = Integer.valueOf(accountBalance);
                                    } catch (NumberFormatException exp) {
                                        Logger.logWarningException(CLASS_NAME, exp);
                                    }
                                }
                                break;
                            }
                        }
                    }

                    // Here the int value is formatted, whereas onCreateView passes the balance as
                    // text.
                    cashBalanceView.setText(String.format(
                            activity.getString(R.string.mypage_prepaid_card_balanse),
                            accountBalanceValue));
                }
            });
        }
    }

    /**
     * Start and cancel do nothing; only onResponse hides the loading layout.
     */
    @Override
    public void onRequestCancel(HttpRequest request) {
    }
}
