/*
 * Shows a one-row list of SNS accounts with the Twitter row's connected state, and toggles that
 * connection when the row is tapped. Tapping a connected row clears the stored tokens and flips
 * the row; tapping a disconnected row opens TwitterActivity to connect. The network is checked
 * first. When offline, a dialog with a reload button is shown, and its positive callback (request
 * code 31) repeats the last selection through selectedPosition. The list is rebuilt from
 * SnsPreference in each onStart, which is how a connection made in TwitterActivity appears when
 * this screen is shown again.
 */
package jp.alvono.android.store.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.store.R;
import jp.alvono.android.store.adapter.SnsAccountAdapter;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.dialog.CommonDialogFragment;
import jp.alvono.android.store.sns.SnsPreference;
import jp.alvono.android.store.sns.TwitterActivity;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.Logger;

/**
 * SNSアカウント設定フラグメント
 */
public class SnsAccountSettingsFragment extends BaseListFragment implements AdapterView.OnItemClickListener {

    /** Logger */
    private static final String TAG = SnsAccountSettingsFragment.class.getSimpleName();
    /** アプリケーションコンテキスト */
    private Context applicationContext;
    /** 選択項目 */
    private List<Pair<String, Boolean>> accountItems;
    /** SNSアカウントアダプタ */
    private SnsAccountAdapter accountAdapter;
    /** 選択された行 */
    private int selectedPosition = 0;
    /** リストビュー */
    private ListView listView;

    /**
     * アタッチ時の処理
     * 
     * @param activity
     *            {@inheritDoc}
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onStart, getTitle and the click handlers all read this field, so they depend on onAttach
        // having run first.
        applicationContext = activity.getApplicationContext();
    }

    /**
     * フラグメントビューの生成処理
     * 
     * @param inflater
     *            {@inheritDoc}
     * @param container
     *            {@inheritDoc}
     * @param savedInstanceState
     *            {@inheritDoc}
     * @return 生成したビュー
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_sns_list, null);

        // The ListView is kept in a field when the layout is inflated. handleItemSelected reads
        // rows through this field, while the other methods use getListView.
        listView = (ListView) view.findViewById(android.R.id.list);

        return view;
    }

    /**
     * ビュー生成後の処理
     * 
     * @param view
     *            {@inheritDoc}
     * @param savedInstanceState
     *            {@inheritDoc}
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getListView().setFocusable(false);
    }

    /**
     * アクティビティ生成時の処理
     * 
     * @param savedInstanceState
     *            {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // オプションメニューの無効化
        setHasOptionsMenu(false);

        // リスナー設定
        getListView().setOnItemClickListener(this);
    }

    /**
     * このフラグメントのView生成後の処理
     */
    @Override
    public void onStart() {
        super.onStart();
        // SNS系の購買行動分析
        AnalyticsTracker.getInstance().trackEvent("SNS", "view", "view_sns_account_setting", 0);
        Logger.logDebug("SNS-view", "view_sns_account_setting");

        final Context appContext = applicationContext;
        // The Twitter-on event is tracked in addition to the general view event, and only while
        // Twitter is connected.
        if (SnsPreference.isTwitterConnected(appContext)) {
            AnalyticsTracker.getInstance().trackEvent("SNS", "view", "view_sns_account_setting_Twitter_ON", 0);
            Logger.logDebug("SNS-view", "view_sns_account_setting_Twitter_ON");
        }

        // リスト初期化
        accountItems = new ArrayList<Pair<String, Boolean>>();
        // A new list and adapter are created on every start, so the row matches the current token
        // state. The Boolean in each Pair is the connected flag that handleItemSelected flips.
        accountItems.add(Pair.create(appContext.getString(R.string.sns_category_twitter),
                Boolean.valueOf(SnsPreference.isTwitterConnected(appContext))));
        accountAdapter = new SnsAccountAdapter(getActivity(), R.layout.adapter_sns_item, accountItems);
        setListAdapter(accountAdapter);
    }

    /**
     * Viewデストロイ時の処理
     */
    @Override
    public void onDestroyView() {
        // The adapter is detached and dropped together with the view; the next onStart creates a
        // new one.
        if (getListView() != null) {
            getListView().setAdapter(null);
        }
        accountAdapter = null;
        super.onDestroyView();
    }

    /**
     * アクティビティ実行結果時の処理
     * 
     * @param requestCode
     *            リクエストコード
     * @param resultCode
     *            リザルトコード
     * @param data
     *            インテント
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // No request code is handled here, so the result from TwitterActivity is ignored; the row
        // is refreshed by onStart instead.
        switch (requestCode) {
        }
    }

    /**
     * アイテムクリック時の処理
     * 
     * @param parent
     *            AdapterView
     * @param view
     *            View
     * @param position
     *            position
     * @param id
     *            id
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        handleItemSelected(position);
    }

    /**
     * {@inheritDoc} Fragmentからのレスポンス用リスナー. 開発者はこのメソッドをオーバーライドして利用する.<br/>
     * サブクラスでこのメソッドにpublicで実装し、フラグメントからのハンドラメソッドの転送を行う必要がある<br/>
     * 
     * @param fragment
     *            フラグメント
     * @param result
     *            リザルトデータ
     * @param requestCode
     *            リクエストコード
     */
    @Override
    public void onPositive(DialogFragment fragment, Bundle result, int requestCode) {
        switch (requestCode) {
            // 31 is the request code that showOfflineDialog gives the dialog, so its positive
            // button retries the row stored in selectedPosition. Other codes go to the parent
            // handler.
            case 31:
                handleItemSelected(selectedPosition);
                break;
            default:
                super.onPositive(fragment, result, requestCode);
                break;
        }
    }

    /**
     * アイテム選択時の処理
     * 
     * @param position
     *            選択index
     */
    private void handleItemSelected(int position) {
        // Stored before the network check, so the offline dialog's retry knows which row to
        // repeat.
        selectedPosition = position;
        final Context appContext = applicationContext;
        if (!AdvertisingHelper.isNetworkAvailable(appContext)) {
            showOfflineDialog();
            return;
        }

        // Each row is a Pair of category label and connected flag, as built in onStart; the cast
        // is unchecked.
        Pair<String, Boolean> selectedItem = (Pair<String, Boolean>) listView.getItemAtPosition(position);

        // アイテムの種別判断
        String category = selectedItem.first;
        boolean isConnected = selectedItem.second.booleanValue();

        // Twitter
        if (appContext.getString(R.string.sns_category_twitter).equals(category)) {
            // Only a row whose label equals the Twitter category string is handled; any other
            // label does nothing. The branch is decided by SnsPreference, not by the row's flag,
            // while the new flag is the negation of the row's flag.
            if (SnsPreference.isTwitterConnected(appContext)) {
                SnsPreference.clearTokens(appContext);
                // チェックの更新
                accountItems.set(position, Pair.create(category, !isConnected));
                accountAdapter.notifyDataSetChanged();

                showToast(appContext.getString(R.string.sns_logout_success));
                return;
            } else {
                // 連携設定アクティビティを起動
                Intent intent = new Intent(getActivity(), TwitterActivity.class);
                // FLAG_ACTIVITY_SINGLE_TOP reuses TwitterActivity if it is already on top instead
                // of stacking another copy. Request code 0 is not handled in onActivityResult.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(intent, 0);
                return;
            }
        }

    }

    /**
     * <エラーダイアログ表示>
     */
    private void showOfflineDialog() {
        final Context appContext = applicationContext;

        // ネットワーク接続出来ない場合、エラーダイアログを表示
        CommonDialogFragment dialog = CommonDialogFragment
                .newInstance(android.R.drawable.ic_dialog_alert, appContext
                                .getString(R.string.dialog_title_outside_range),
                        appContext.getString(R.string.error_msg_offline), new String[] {
                            appContext.getString(R.string.dialog_label_reload)
                });
        // Request code 31 sends the dialog's positive button back to onPositive in this fragment.
        dialog.setCallback(this, 31);
        addFragment(dialog);
    }

    /**
     * ファンクションタイトル
     * 
     * @return テキスト
     */
    @Override
    public String getTitle() {
        return applicationContext.getString(R.string.fragment_sns_title);
    }

    /**
     * チェック状態
     * 
     * @return 状態
     */
    @Override
    public boolean hasTitle() {
        return false;
    }
}
