/*
 * Shows a ranking of trending search keywords, loaded as a Cursor by CmsCursorLoader, and opens a
 * keyword search when a row is tapped. onViewCreated builds the list with its header and footers.
 * onActivityCreated then hides the list behind the progress indicator and starts loader 106 on the
 * activity's LoaderManager. onLoadFinished passes the cursor to handleLoadResult, which writes the
 * update time into the header, shows the error panel when there are no rows, and swaps the cursor
 * into the adapter. The error button either opens help or restarts the same loader, and onDestroy
 * destroys the loader and drops the views and adapter.
 */
package jp.alvono.android.store.fragment;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.SearchActivity;
import jp.alvono.android.store.fragment.adapter.KeywordRankAdapter;
import jp.alvono.android.store.media.CmsCursorLoader;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.ErrorResponseHandler;

public class StoreTrendsListFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks, View.OnClickListener {

    /**
     * Kept from onCreateView for the create*View helpers called in onViewCreated; it is cleared in
     * onDestroy, so those helpers only work in between.
     */
    private LayoutInflater inflater;

    private TextView updateTimeView;

    private KeywordRankAdapter adapter;

    private RelativeLayout errorView;

    private Button errorButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_common_list, container, false);
        setupLayoutIds(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ListView listView = getListView();
        // An empty StateListDrawable removes the default row highlight, and the divider is cleared
        // so rows have no separators.
        listView.setSelector(new StateListDrawable());
        listView.setBackgroundResource(R.color.bg_color_gray);
        listView.setDivider(null);

        // The progress container stays visible until handleLoadResult shows the list again.
        setListShownSafe(false);
        Bundle bundle = new Bundle(3);
        bundle.putInt("key_data_load_target_flag", 106);
        bundle.putString("param_affiliate", "5099010005");
        // restartLoader rather than initLoader forces a fresh load each time instead of reusing a
        // finished result. The loader is registered on the activity's manager, not the fragment's,
        // which is why onDestroy destroys it by id.
        LoaderManager manager = getActivity().getSupportLoaderManager();
        manager.restartLoader(106, bundle, this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        errorView = (RelativeLayout) view.findViewById(R.id.error_display);
        errorButton = (Button) view.findViewById(R.id.error_button);
        errorButton.setOnClickListener(this);

        ListView listView = getListView();
        // onViewCreated runs before onActivityCreated, so the adapter exists before any load
        // result arrives. The header holding the update time and both footers are added before
        // setAdapter.
        listView.addHeaderView(createHeaderView(), null, false);
        listView.addFooterView(createFooterView(), null, false);
        listView.addFooterView(createLmarkFooterView(), null, false);
        // Rows appear only once handleLoadResult swaps a cursor in.
        adapter = new KeywordRankAdapter(appContext, R.layout.adapter_store_trends_item, null, false);
        listView.setAdapter(adapter);
    }

    private View createHeaderView() {
        View headerView = inflater.inflate(R.layout.adapter_store_trends_header, null, false);
        updateTimeView = (TextView) headerView.findViewById(R.id.update_time);

        return headerView;
    }

    private View createFooterView() {
        View footerView = inflater.inflate(R.layout.adapter_store_trends_footer, null, false);

        return footerView;
    }

    private View createLmarkFooterView() {
        View footerView = inflater.inflate(R.layout.adapter_footer_lmark_item, null, false);
        return footerView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        ActionBar actionBar = getSherlockActivity().getSupportActionBar();
        // Set on each resume so the action bar shows standard navigation and the trend title while
        // this fragment is visible.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(appContext.getString(R.string.trend));
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        FragmentActivity activity = getActivity();
        if (null != activity) {
            LoaderManager loaderManager = activity.getSupportLoaderManager();
            // The loader belongs to the activity's manager, so it has to be destroyed here
            // explicitly, by the same id used to start it.
            loaderManager.destroyLoader(106);
        }
        inflater = null;

        if (adapter != null) {
            // The adapter drops its cursor and context before being released. Nulling the fields
            // below makes later callbacks such as handleLoadResult and showError return early.
            adapter.swapCursor(null);
            adapter.releaseContext();
        }
        adapter = null;
        updateTimeView = null;
        errorView = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The item at a header or footer position is null and is skipped; for a data row, the
        // "keyword" column is read from the returned cursor.
        Cursor cursor = (Cursor) l.getAdapter().getItem(position);
        if (cursor != null) {
            String keyword = cursor.getString(cursor.getColumnIndex("keyword"));
            Intent intent = new Intent(appContext, SearchActivity.class);
            intent.putExtra(SearchManager.QUERY, keyword);
            intent.putExtra("search_type", 0);
            startActivity(intent);
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CmsCursorLoader cursorLoader = null;
        // Only a non-negative load target creates a loader; without the flag, the default -1 makes
        // this return null.
        int loadTarget = args.getInt("key_data_load_target_flag", -1);
        if (loadTarget > -1) {
            cursorLoader = new CmsCursorLoader(appContext, args);
        }

        return cursorLoader;
    }

    public void handleLoadResult(Loader<Cursor> loader, Cursor cursor) {
        String errText = null;

        if (adapter != null) {
            setListShownSafe(true);
            if (errorView != null) {
                errorView.setVisibility(View.GONE);
            }

            // Lets ErrorResponseHandler act on the cursor's error data for the hosting
            // BaseActivity before the list is filled.
            isCursorValid(cursor);

            if (cursor != null) {
                // errType stays 0 when the cursor carries no extras, which sends showError to its
                // connection-error branch.
                int errType = 0;
                String errCode = null;

                Bundle extras = cursor.getExtras();
                if (null != extras) {
                    errType = extras.getInt("error_response_type");
                    errCode = extras.getString("error_response_code");
                    errText = extras.getString("error_response_message");
                }

                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        // The first row's "_to" value is formatted as hours and minutes for the
                        // header's update time.
                        String timeStr = AdvertisingHelper.formatDate("H:mm", cursor.getString(cursor.getColumnIndex("_to")));
                        if ((updateTimeView != null) && (appContext != null)) {
                            String timeText = appContext.getString(R.string.trends_header_update_time, timeStr);
                            updateTimeView.setText(timeText);
                        }
                    }
                    // Leaves the cursor on its first row before it is handed to the adapter.
                    cursor.moveToFirst();
                } else {
                    // An empty result shows the error panel with whatever type, code and message
                    // the extras carried. The empty cursor is still swapped in below, which clears
                    // the list.
                    showError(errType, errCode, errText);
                }
            } else {
                // CursorにResponse情報が無い場合は不明なエラーとして表示する
                showError(2, null, null);
            }

            // Runs for every outcome, including a null cursor, so old rows do not remain after a
            // failed load.
            adapter.swapCursor(cursor);
        }
    }

    private boolean isCursorValid(Cursor cursor) {
        boolean errorHandleResult = false;
        if ((cursor != null) && (getActivity() instanceof BaseActivity)) {
            errorHandleResult = ErrorResponseHandler.handleCursorError((BaseActivity) getActivity(), cursor);
        }

        return errorHandleResult;
    }

    private void showError(int errorType, String code, String message) {
        if ((errorView == null) || (errorButton == null)) {
            return;
        }
        TextView subMessage = (TextView) errorView.findViewById(R.id.error_text_message_sub);
        TextView codeMessage = (TextView) errorView.findViewById(R.id.error_text_message_code);

        errorView.setVisibility(View.VISIBLE);
        // The type is stored on the button so onClick can choose between opening help and
        // retrying.
        errorButton.setTag(errorType);

        // Type 1 shows the server's message and code with the FAQ button. Any other type, such as
        // 0 or 2, shows the connection message and the reconnect button.
        if (errorType == 1) {
            subMessage.setText(getString(R.string.error_server_message, message));
            codeMessage.setText(getString(R.string.error_server_code, code));
            codeMessage.setVisibility(View.VISIBLE);
            errorButton.setText(R.string.error_button_faq);
        } else {
            subMessage.setText(R.string.error_connect_message);
            // INVISIBLE rather than GONE keeps the code line's space in the layout.
            codeMessage.setVisibility(View.INVISIBLE);
            errorButton.setText(R.string.error_button_reconnect);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        handleLoadResult(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // The loader is about to release its cursor, so the adapter must stop referencing it.
        if (adapter != null) {
            adapter.swapCursor(null);
        }
    }

    // Gives the containers the internal ids that ListFragment looks up (progress container, list container)
    private void setupLayoutIds(View rootView) {
        // Assumes the progress bar's parent is a LinearLayout; any other parent makes this cast
        // throw.
        ProgressBar progressBar = (ProgressBar) rootView.findViewById(android.R.id.progress);
        LinearLayout progressContainer = (LinearLayout) progressBar.getParent();
        progressContainer.setId(16711682);

        ListView listView = (ListView) rootView.findViewById(android.R.id.list);
        // The list's parent is given the id only when it is a ViewGroup.
        if (listView.getParent() instanceof ViewGroup) {
            ((ViewGroup) listView.getParent()).setId(16711683);
        }
    }

    @Override
    public boolean hasTitle() {
        return true;
    }

    @Override
    public String getTitle() {
        return appContext.getString(R.string.trend);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.error_button:
                // The tag is the error type saved by showError: 1 opens help, and any other value
                // retries.
                int tag = (Integer) v.getTag();
                if (tag == 1) {
                    if (getActivity() instanceof BaseActivity) {
                        BaseActivity activity = (BaseActivity) getActivity();
                        activity.openHelpUrl(false);
                    }
                } else {
                    // Shows progress, then after 400 ms hides the error panel and restarts loader
                    // 106 with the same arguments as onActivityCreated. The activity is checked
                    // again inside the Runnable because the fragment may have been detached during
                    // the delay.
                    setListShownSafe(false);
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (errorView != null) {
                                errorView.setVisibility(View.GONE);
                            }

                            FragmentActivity activity = getActivity();
                            if (null != activity) {
                                LoaderManager loaderManager = activity.getSupportLoaderManager();
                                Bundle bundle = new Bundle(2);
                                bundle.putInt("key_data_load_target_flag", 106);
                                bundle.putString("param_affiliate", "5099010005");
                                loaderManager.restartLoader(106, bundle, StoreTrendsListFragment.this);
                            }
                        }
                    }, 400L);
                }
                break;

            default:
                break;
        }
    }

    private void setListShownSafe(boolean shown) {
        try {
            // ListFragment throws IllegalStateException here when it cannot find its progress and
            // list containers; setupLayoutIds gives those containers the ids it looks up.
            setListShown(shown);
        } catch (IllegalStateException e) {
            // Stateが不正であり表示できない場合は何もしない
        }
    }

}
