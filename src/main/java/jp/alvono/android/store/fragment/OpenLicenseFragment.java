/*
 * Shows the open-source license page: the view binds a WebView and loads the URL from the
 * open_license_url string into it. The title comes from a string resource, although hasTitle
 * returns false.
 */
package jp.alvono.android.store.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import jp.alvono.android.store.R;

/**
 * オープンソースライセンスを表示するフラグメント
 */
public class OpenLicenseFragment extends BaseFragment {

    private static final String TAG = OpenLicenseFragment.class.getSimpleName();

    /** コンテキスト */
    private Context appContext;

    /** WebView */
    private WebView webView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        appContext = activity.getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater LayoutInflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflating with a null parent means the layout's root layout parameters are not resolved
        // against the container.
        View v = LayoutInflater.inflate(R.layout.fragment_open_license, null);
        bindViews(v);

        return v;
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    private void bindViews(View v) {
        webView = (WebView) v.findViewById(R.id.open_license_web);
        // appContext is set in onAttach, which runs before onCreateView, so it is available for
        // this lookup.
        webView.loadUrl(appContext.getString(R.string.open_license_url));
    }

    @Override
    public String getTitle() {
        return appContext.getString(R.string.fragment_open_license_title);
    }

    @Override
    public boolean hasTitle() {
        return false;
    }

 }
