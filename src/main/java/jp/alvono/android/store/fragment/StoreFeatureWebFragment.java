/*
 * Shows one store page in the inherited WebView and picks its URL from the "url" argument or a
 * deep-link path. loadInitialPage resolves that URL. Hosts recognised by ExternalUrls load in the
 * WebView with buildHeaders(), and any other URL opens in the browser while this fragment pops
 * itself. onStart reloads the page when the login state differs from the static lastLoginState
 * recorded during the last load. Custom-scheme "loadurl" links are caught by
 * handleMegaplusLoadUrl, and page titles from the WebView are kept and shown in the action bar.
 */
package jp.alvono.android.store.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.actionbarsherlock.app.ActionBar;

import jp.alvono.android.store.BuildType;
import jp.alvono.android.store.R;
import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.ExternalUrls;
import jp.alvono.android.store.util.Logger;

/**
 * 特集ページのwebviewを表示するFragment.
 */
public class StoreFeatureWebFragment extends StorePickUpWebFragment {

  private static final String TAG = "StoreFeatureWebFragment";

  /**
   * 最後ログイン状態.
   */
  private static boolean lastLoginState = false;

  /**
   * ページtitle.
   */
  private String title;

  /**
   * newInstance.
   *
   * @param url url
   * @return StoreFeatureWebFragment
   */
  public static StoreFeatureWebFragment newInstance(String url) {
    // The URL is stored under "url", the key loadInitialPage reads it back from.
    Bundle args = new Bundle();
    args.putString("url", url);

    StoreFeatureWebFragment fragment = new StoreFeatureWebFragment();
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * onActivityCreated.
   *
   * @param savedInstanceState bundle
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    mLoadState = 1;
  }

  /**
   * onStart.
   */
  @Override
  public void onStart() {
    super.onStart();
    // This check runs only on the stage server. lastLoginState is static, so every instance
    // compares against the state from the most recent stage load of any instance. It stays false
    // until such a load records it.
    if (PreferenceStore.isStageServer(appContext)) {
      boolean currentLoginState = LoginHelper.isLoggedIn(appContext);
      if (currentLoginState != lastLoginState) {
        Logger.logInfo(TAG, "Reload StoreFeature webview because login state changed");
        // The reload is posted to the WebView's message queue, so it runs on the UI thread after
        // onStart has returned.
        mWebView.post(new Runnable() {
          @Override
          public void run() {
            loadInitialPage(); // for reload
          }
        });
      }
    }

    // When the member token has changed, the fragment removes itself from the back stack instead
    // of restoring the standard navigation mode.
    if (isMemberTokenChanged()) {
      if (mWebView != null) {
        getFragmentManager().popBackStack(); // 自身(StoreFeatureWebFragment)のpop
      }
    } else {
      getSherlockActivity().getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }
  }

  /**
   * タイトル.
   *
   * @return String
   */
  @Override
  public String getTitle() {
    // Once onTitleReceived has stored a non-empty page title, it replaces the superclass title.
    if (!TextUtils.isEmpty(title)) {
      return title;
    } else {
      return super.getTitle();
    }
  }

  @Override
  public void loadInitialPage() {
    // Resolution order: the "url" argument, then a deep-link path for an ACTION_VIEW launch, then
    // expansion of a scheme-less path.
    String url = getArguments().getString("url");
    Logger.logDebug(TAG, "loadInitialPage(), url = " + url);

    if (getArguments() != null) {
      if (Intent.ACTION_VIEW.equals(getArguments().getString("key_action"))) {
        String path = getArguments().getString("key_path_deep_link");
        if (path != null) {
          url = Uri.parse(ExternalUrls.getWebStoreUrl(activity)).buildUpon().appendEncodedPath(path).build().toString();
          Log.i(TAG, url);
        }
      }
    }

    // A loadurl path handed over by another store page has no scheme and is a web store path.
    if (!TextUtils.isEmpty(url) && Uri.parse(url).getScheme() == null) {
      url = Uri.parse(ExternalUrls.getWebStoreUrl(activity)).buildUpon().appendEncodedPath(url).build().toString();
    }

    // With no URL left there is nothing to show, so the fragment pops itself.
    if (TextUtils.isEmpty(url)) {
      getFragmentManager().popBackStack(); // 自身(StoreFeatureWebFragment)のpop
    } else {
      Uri uri = Uri.parse(url);
      // Only hosts accepted by isAlvonoHost or isWizyUrl are loaded here. Anything else goes to
      // the external browser.
      if (ExternalUrls.isAlvonoHost(appContext, url) || ExternalUrls.isWizyUrl(appContext, url)) {
        // Develop builds on the stage web store host get a "t" query parameter with "00" appended.
        // For example, a stored value "123" gives t=12300.
        if (BuildType.isDevelop()) {

          // Stage環境でURLに自動でtパラメータを追加します。
          String webStoreHost = Uri.parse(activity.getString(R.string.external_stage_web_store_alvono_com)).getHost();
          String tParam = PreferenceStore.getTParameter(activity);
          if (uri.getHost().equals(webStoreHost)) {
            if (!TextUtils.isEmpty(tParam)) {
              tParam += "00";
              uri = uri.buildUpon().appendQueryParameter("t", tParam).build();
            }

            if (PreferenceStore.isStageServer(appContext)) {
              boolean isLoggedIn = LoginHelper.isLoggedIn(appContext);
              AdvertisingHelper.setCookieForWebview(appContext, isLoggedIn);
              // The state is recorded at load time so that onStart can tell when a later login or
              // logout needs a reload.
              lastLoginState = isLoggedIn; // ログイン状態の変更を検知するため
            }
          }
        }

        Logger.logDebug(TAG, "load page: " + uri);
        // When offline, the URL is kept in mPageUrl and the error view is shown instead of
        // loading.
        if (AdvertisingHelper.isNetworkAvailable(activity)) {

          String urlFinal = uri.toString();
          if (!TextUtils.isEmpty(urlFinal)) {
            String scheme = uri.getScheme();
            if (!TextUtils.isEmpty(scheme) && "http".equals(scheme)) {
              urlFinal = urlFinal.replaceFirst("http:", "https:");
              Logger.logDebug(TAG, "loadInitialPage(), urlFinal = " + urlFinal);
            }
          }
          mWebView.loadUrl(urlFinal, buildHeaders());
          // For deep-link launches, an affiliate request with a fixed code follows the load.
          if (getArguments() != null && Intent.ACTION_VIEW.equals(getArguments().getString("key_action"))) {
            sendAffiliateRequest("5006131001");
          }
        } else {
          this.mPageUrl = uri.toString();
          showErrorView(true, null);
        }
      } else {
        mActivity.openBrowser(url);
        getFragmentManager().popBackStack(); // 自身(StoreFeatureWebFragment)のpop
      }
    }
  }

  @Override
  protected void onTitleReceived(WebView view, String titleFromPage) {
    updateTitle(titleFromPage);
  }

  /**
   * Sets the title field and the action bar title.
   */
  private void updateTitle(String title) {
    // The title is stored even while detached, so getTitle can still return it later.
    this.title = title;

    // If the fragment is detached or the action bar is missing, only the field is updated.
    if (getSherlockActivity() == null) return;

    ActionBar actionBar = getSherlockActivity().getSupportActionBar();
    if (actionBar == null) return;

    actionBar.setTitle(title);
  }

  @Override
  protected boolean handleMegaplusLoadUrl(WebView view, String uri) {
    // Returns true only for the custom scheme with the loadurl host and a non-empty path, which
    // this method loads itself. In every other case it returns false, and normal URL handling
    // continues.
    Uri uriTocheck = Uri.parse(uri);
    String schemeMegaplus = activity.getString(R.string.scheme_megaplus);
    String hostLoadurl = activity.getString(R.string.host_megaplus_loadurl);

    // 独自スキーム・ホストの場合は独自処理
    if (schemeMegaplus.equals(uriTocheck.getScheme()) && hostLoadurl.equals(uriTocheck.getHost())) {

      // In develop builds the "t" parameter is added before the query is read back, and
      // getQueryParameter returns the first "t" value present.
      if (BuildType.isDevelop()) {
        String tParam = PreferenceStore.getTParameter(activity);
        if (!TextUtils.isEmpty(tParam)) {
          tParam += "00";
          uriTocheck = uriTocheck.buildUpon().appendQueryParameter("t", tParam).build();
        }
      }

      String urlPath = uriTocheck.getPath();
      String tParam = uriTocheck.getQueryParameter("t");

      if (!TextUtils.isEmpty(urlPath)) {
        // The leading slash is dropped and the path is appended to the web store URL. For example,
        // path "/feature/x" with t=12300 in a develop build becomes that URL followed by
        // "/feature/x?t=12300".
        if (urlPath.startsWith("/")) {
          urlPath = urlPath.substring(1);
        }
        urlPath = Uri.parse(ExternalUrls.getWebStoreUrl(activity)).buildUpon().appendEncodedPath(urlPath).build().toString();
        if (BuildType.isDevelop() && !TextUtils.isEmpty(tParam)) {
          urlPath += ("?t=" + tParam);
        }

        Logger.logDebug(TAG, "loadUrl: " + urlPath);
        if (AdvertisingHelper.isNetworkAvailable(activity)) {
          view.loadUrl(urlPath, buildHeaders());
        } else {
          // Stored so the offline error view keeps the page that was requested.
          this.mPageUrl = urlPath;
          showErrorView(true, null);
        }
        return true; // 独自処理の場合、上位やwebview本体のオーバライドメソッドを呼ばせない
      }
    }

    return false;
  }

}
