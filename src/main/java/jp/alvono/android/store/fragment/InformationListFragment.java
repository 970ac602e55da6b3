/*
 * Lists notices from InformationDatabase through a CursorLoader, shows the unread count and routes
 * taps. onCreate checks BaseActivity.shouldFetchInformation: if a fetch is due, it starts
 * InformationLoader with a loading dialog, and onLoaded records the fetch time and starts the
 * cursor loader; otherwise the stored rows are queried at once. A tapped item is marked read and
 * then either handed to BaseActivity as a custom-scheme intent or opened in
 * InformationDetailFragment. The static URI helpers are shared with InformationDetailFragment.
 */
package jp.alvono.android.store.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.dialog.InformationLoadingDialogFragment;
import jp.alvono.android.store.fragment.adapter.InformationListAdapter;
import jp.alvono.android.store.information.Information;
import jp.alvono.android.store.information.InformationDatabase;
import jp.alvono.android.store.information.InformationLoader;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.Logger;

/**
 * お知らせリスト画面の表示をおこないます。
 */
public class InformationListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener,
        AdapterView.OnItemClickListener, InformationLoader.InformationLoaderListener {

    private Context appContext;

    private ListView listView;
    private TextView countView;
    private Button readAllButton;

    private InformationListAdapter adapter;

    /**
     * Created in onCreate with a fixed id string. It fetches notices, reports back through the
     * InformationLoaderListener callbacks below, and supplies the unread count and the date string
     * used in the query.
     */
    private InformationLoader informationManager;

    /**
     * Shown only when onCreate starts a fetch; dismissed in updateList or onLoadFailed.
     */
    private InformationLoadingDialogFragment loadingDialog;

    @Override
    public String getTitle() {
        return appContext.getString(R.string.information);
    }

    @Override
    public boolean hasTitle() {
        return true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        appContext = activity.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new InformationListAdapter(getActivity(), null);

        // お知らせ読み込みの初期化
        informationManager = new InformationLoader(getActivity(), "5099010059");
        informationManager.setListener(this);

        // 読み込み用ダイアログ
        loadingDialog = new InformationLoadingDialogFragment();

        // When a fetch is due, the cursor loader starts only after onLoaded; otherwise the stored
        // rows are queried immediately.
        if (BaseActivity.shouldFetchInformation(getActivity())) {
            informationManager.load();
            showLoadingDialog();
        } else {
            startLoader();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_information, container, false);

        listView = (ListView) view.findViewById(R.id.list);
        View emptyView = view.findViewById(R.id.empty);
        listView.setEmptyView(emptyView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        countView = (TextView) view.findViewById(R.id.information_count);
        // Set from the data already stored, then updated in updateList after each query result.
        countView.setText(appContext.getString(R.string.information_count, informationManager.getUnreadCount()));
        readAllButton = (Button) view.findViewById(R.id.read_all);
        readAllButton.setOnClickListener(this);
        listView.setFocusable(false);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getAdapter().getItem(position);
        if (item instanceof Information) {
            final Information info = (Information) item;
            if ("url".equals(info.kind)) {
                // url bodies go through AdvertisingHelper.getFinalUrl before any other check, so
                // both the scheme test and the detail screen see the resulting URL.
                info.body = AdvertisingHelper.getFinalUrl(activity, info.body);
            }

            // The event is tracked only while the item is still unread, so reopening it does not
            // count again.
            if (info.markedAsRead == 0) {
                tracker.trackEvent("information", String.valueOf(info.type), info.informationId, 1);
            }
            informationManager.markAsRead(info.informationId);

            Logger.logDebug("InformationListFragment", "information id: " + info.informationId);

            // Custom-scheme links skip the detail screen and go to BaseActivity.handleIntent. For
            // member URIs, or when building the URI throws, the intent carries no data.
            if ("url".equals(info.kind) && isMegaplusUrl(appContext, info.body)) {
                final Intent intent = new Intent();

                try {
                    final Uri biz = addAffiliateParameter(Uri.parse(info.body), info.informationId);

                    if (!isMemberUri(appContext, biz)) {
                        intent.setData(biz);
                    }
                } catch (Exception e) {
                    Logger.logWarningException("InformationListFragment", e);
                }
                if (getActivity() instanceof BaseActivity) {
                    ((BaseActivity) getActivity()).handleIntent(intent, false);
                }
            } else {
                // Everything else opens InformationDetailFragment, with the tapped Information
                // stored in its arguments.
                InformationDetailFragment informationDetailFragment = new InformationDetailFragment();
                informationDetailFragment.setInformation(info);
                if (getActivity() instanceof BaseActivity) {
                    ((BaseActivity) getActivity()).showFragmentWithTag(informationDetailFragment, "information_detail");
                }
            }
            ((BaseActivity) getActivity()).refreshBadgeCount();
        }
    }

    private void startLoader() {
        // With id 0, initLoader creates the loader on the first call and reuses it on later calls;
        // the results arrive in onLoadFinished.
        getLoaderManager().initLoader(0, null, InformationListFragment.this);
    }

    /**
     * A plain prefix test against the configured scheme followed by "://". A null url or null
     * context gives false.
     */
    public static boolean isMegaplusUrl(final Context context, final String url) {
        return url != null && context != null && url.startsWith(context.getString(R.string.scheme_megaplus) + "://");
    }

    /**
     * Both the scheme and the host must equal the configured member values; a null uri or null
     * context gives false.
     */
    public static boolean isMemberUri(final Context context, final Uri uri) {
        return uri != null && context != null && context.getString(R.string.scheme_megaplus).equals(uri.getScheme())
                && context.getString(R.string.host_megaplus_member).equals(uri.getHost());
    }

    /**
     * Like isMemberUri but with the information host, and it also needs a query parameter under
     * the configured id name.
     */
    public static boolean isInformationUri(final Context context, final Uri uri) {
        return uri != null && context != null && context.getString(R.string.scheme_megaplus).equals(uri.getScheme())
                && context.getString(R.string.host_recoplus_information).equals(uri.getHost())
                && uri.getQueryParameter(context.getString(R.string.param_id)) != null;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects rows already sent and not yet ended, compared with the same date string for
        // both, excluding rows whose secret column is the string "true" and rows with neither
        // title nor body. Results are ordered newest send_date first.
        StringBuilder selection = new StringBuilder();
        String currentDate = informationManager.getCurrentDateString();
        selection.append("send_date").append("<=? AND ").append("end_date").append(">=? AND ")
                .append("secret").append("!=? AND ").append("(").append("title").append(" is not null OR ")
                .append("body").append(" is not null)");
        String[] selectionArgs = { currentDate, currentDate, "true" };

        CursorLoader loader = new CursorLoader(getActivity(), InformationDatabase.CONTENT_URI, null, selection.toString(), selectionArgs, "send_date DESC");
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        updateList(loader, data);
    }

    /**
     * Runs on every query result: the adapter takes the new cursor, the loading dialog is
     * dismissed, and the unread count is recomputed, since items may have been marked read in the
     * meantime.
     */
    public void updateList(Loader<Cursor> loader, Cursor data) {
        Logger.logDebug("InformationListFragment", "data count: " + (data != null ? data.getCount() : 0));
        adapter.swapCursor(data);

        hideLoadingDialog();

        // 未読数を表示
        countView.setText(appContext.getString(R.string.information_count, informationManager.getUnreadCount()));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onLoadCanceled() {
    }

    @Override
    public void onLoadStarted() {

    }

    /**
     * Saves the fetch time under key_information_acquired_time, then starts the cursor loader on
     * the UI thread. If the fragment is no longer attached, neither step runs.
     */
    @Override
    public void onLoaded(int count) {
        Logger.logDebug("InformationListFragment", "updated count: " + count);
        if (getActivity() != null) {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putLong("key_information_acquired_time", System.currentTimeMillis()).commit();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startLoader();
                }
            });
        }
    }

    /**
     * Dismisses the dialog and shows a toast on the UI thread; no query is started here.
     */
    @Override
    public void onLoadFailed() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideLoadingDialog();
                    showToast(appContext.getString(R.string.information_loading_failed));
                }
            });
        }
    }

    private void showLoadingDialog() {
        showDialog(loadingDialog);
    }

    private void hideLoadingDialog() {
        loadingDialog.dismiss();
    }

    /**
     * 処理の切替を行います。
     * @param v ビュー
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.read_all:
            // Marks every item read through InformationLoader, then has the activity refresh its
            // badge.
            informationManager.markAllAsRead();
            ((BaseActivity) getActivity()).refreshBadgeCount();
            break;

        default:
            break;
        }
    }

    /**
     * Returns uri with any affiliate pairs removed and one new affiliate value: 500702 followed by
     * informationId zero-padded to four digits. For example, id "12" gives affiliate=5007020012.
     * On an opaque URI, a non-numeric id or a pair without '=', the original uri comes back
     * unchanged.
     */
    public static Uri addAffiliateParameter(final Uri uri, final String informationId) {
        boolean hasAffili = false;
        try {
            hasAffili = uri.getQueryParameter("affiliate") != null;
        } catch (Exception e) {
            return uri;
        }

        final Uri.Builder builder = uri.buildUpon();

        try {
            if (hasAffili) {
                final String query = uri.getEncodedQuery();
                // The encoded query is split on '&' and each kept pair is decoded, because
                // appendQueryParameter encodes it again; pairs starting with affiliate= are
                // dropped.
                builder.query(null);

                if (query != null) {
                    final String[] params = query.split("&");
                    for (int i = 0; i < params.length; i++) {
                        if (!params[i].startsWith("affiliate=")) {
                            final String[] tokens = params[i].split("=", 2);
                            builder.appendQueryParameter(Uri.decode(tokens[0]), Uri.decode(tokens[1]));
                        }
                    }
                }
            }

            builder.appendQueryParameter("affiliate", String.format("500702%04d", Integer.valueOf(informationId)));
        } catch (Exception e) {
            Logger.logWarningException("InformationListFragment", e);
            return uri;
        }

        return builder.build();
    }
}
