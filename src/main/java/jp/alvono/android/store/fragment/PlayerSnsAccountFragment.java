/*
 * Lists sharing targets and, for Twitter, connects the account if needed and then opens a share
 * feed for the session track. onStart rebuilds the list with Twitter's current connection state.
 * Choosing the Twitter row either starts TwitterActivity and records pendingAction so the next
 * onStart posts, or posts at once. Posting runs an AsyncTask that reads a WebView user agent on
 * the main thread, builds the share URL, scrapes that page's og:image URL in the background, and
 * then swaps this dialog for SnsFeedFragment. Choosing a row while offline shows a dialog whose
 * reload button, tagged 31, repeats the last choice through selectedPosition.
 */
package jp.alvono.android.store.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import jp.alvono.android.store.R;
import jp.alvono.android.store.adapter.SnsAccountAdapter;
import jp.alvono.android.store.dialog.CommonDialogFragment;
import jp.alvono.android.store.dialog.PlayerCommonDialogFragment;
import jp.alvono.android.store.dialog.ProgressDialogFragment;
import jp.alvono.android.store.sns.SnsPreference;
import jp.alvono.android.store.sns.SnsShareHelper;
import jp.alvono.android.store.sns.TwitterActivity;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.SessionState;

public class PlayerSnsAccountFragment extends PlayerCommonDialogFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    public static final String logTag = PlayerSnsAccountFragment.class.getSimpleName();

    private ImageButton closeButton;

    private Button cancelButton;

    private TextView titleView;

    private ListView listView;

    /**
     * Built once by showProgress and reused for every post; hideProgress dismisses it only when it
     * exists.
     */
    private ProgressDialogFragment progressDialog;

    /** List adapter */
    private List<Pair<String, Boolean>> items;
    /**
     * Recreated from items in each onStart and released in onDestroyView.
     */
    private SnsAccountAdapter adapter;

    /**
     * Static, so every instance and every call of fetchOgImageUrl share it; only the https branch
     * assigns it, and the finally block disconnects whatever it holds.
     */
    private static HttpsURLConnection connection;

    /** pending action of Sns: -1 none, 0 post to Twitter once connected */
    private int pendingAction;

    /**
     * The row chosen last, kept so the offline dialog's reload can repeat the same choice through
     * onPositive.
     */
    private int selectedPosition = 0;

    private Context appContext;

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.DialogFragment#onAttach(android.app.Activity)
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        appContext = activity.getApplicationContext();
        // Each attach starts with no pending post.
        pendingAction = -1;
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.DialogFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup,
     * android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.fragment_player_sns, null);
        closeButton = (ImageButton) view.findViewById(R.id.btn_close);
        titleView = (TextView) view.findViewById(R.id.text_title);
        titleView.setText(appContext.getString(R.string.fragment_sns_feed_title));
        listView = (ListView) view.findViewById(android.R.id.list);
        cancelButton = (Button) view.findViewById(R.id.player_sns_button_cancel);
        return view;
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onViewCreated(android.view.View, android.os.Bundle)
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView.setFocusable(false);
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(false);
        listView.setDivider(new ColorDrawable(Color.LTGRAY));
        listView.setDividerHeight(1);
        listView.setSelector(R.drawable.list_selector_wh);
        listView.setOnItemClickListener(this);
        cancelButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        getDialog().setOnKeyListener(this);
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();

        // The list is rebuilt on every start so the Twitter row reflects the connection state
        // after returning from TwitterActivity. The first row carries null, which
        // onSnsItemSelected reads as not connected.
        items = new ArrayList<Pair<String, Boolean>>();
        items.add(Pair.<String, Boolean> create(appContext.getString(R.string.sns_category_line), null));
        items.add(Pair.<String, Boolean> create(appContext.getString(R.string.sns_category_twitter),
                SnsPreference.isTwitterConnected(appContext)));

        adapter = new SnsAccountAdapter(getActivity(), R.layout.adapter_sns_item, items);
        listView.setAdapter(adapter);

        // A post deferred by onSnsItemSelected runs here once the screen is back, but only if the
        // account is now connected; either way the pending action is then cleared, so it runs at
        // most once.
        switch (pendingAction) {
        case 0:
            if (SnsPreference.isTwitterConnected(appContext)) {
                postToSns(0);
            }
            break;
        }
        pendingAction = -1;
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onDestroyView()
     */
    @Override
    public void onDestroyView() {
        if (listView != null) {
            listView.setAdapter(null);
        }
        adapter = null;
        super.onDestroyView();
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // No request code is handled here; the Twitter result is picked up in onStart through
        // pendingAction instead.
        switch (requestCode) {
        default:
            return;
        }
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Only the cancel and close buttons register this listener, so either one closes the
        // dialog.
        dismiss();
    }

    /*
     * (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int,
     * long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onSnsItemSelected(position);
    }

    /*
     * (non-Javadoc)
     * @see jp.alvono.android.store.dialog.PlayerCommonDialogFragment#onPositive(android.support.v4.app.DialogFragment,
     * android.os.Bundle, int)
     */
    @Override
    public void onPositive(DialogFragment dialog, Bundle args, int what) {
        switch (what) {
        // 31 is the code showOfflineDialog registers, so the offline dialog's reload button
        // retries the last chosen row; any other code goes to the parent.
        case 31:
            onSnsItemSelected(selectedPosition);
            break;
        default:
            super.onPositive(dialog, args, what);
            break;
        }
    }

    private void onSnsItemSelected(int position) {
        // The position is stored before the network check so that a reload from the offline dialog
        // can retry it.
        selectedPosition = position;
        if (!AdvertisingHelper.isNetworkAvailable(appContext)) {
            showOfflineDialog();
        } else {
            Pair<String, Boolean> item = (Pair<String, Boolean>) listView.getItemAtPosition(position);
            String category = item.first;
            // A null connection flag counts as not connected.
            boolean isConnection = (item.second != null) ? item.second : false;
            // Only the Twitter row acts; choosing any other row changes nothing but
            // selectedPosition.
            if (appContext.getString(R.string.sns_category_twitter).equals(category)) {
                if (!isConnection) {
                    // Set before starting TwitterActivity, so that onStart, which runs when this
                    // screen shows again, posts once the account is connected.
                    pendingAction = 0;
                    Intent intent = new Intent(getActivity(), TwitterActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    startActivityForResult(intent, 0);
                } else {
                    postToSns(0);
                }
            }
        }
    }

    /**
     * Shows progress, builds the share URL and the og:image URL off the main thread, then replaces
     * this dialog with SnsFeedFragment. trackTitle and artistName are read on the calling thread when
     * the task is created.
     */
    private void postToSns(final int type) {
        // Progress is shown on the calling thread before the task starts, and it is hidden in
        // showPostResult.
        showProgress();
        new AsyncTask<Void, Void, String[]>() {
            String trackTitle = SessionState.getTrackTitle();

            String artistName = SessionState.getArtistName();

            private long startTime;
            private String userAgent;

            /*
             * (non-Javadoc)
             * @see android.os.AsyncTask#doInBackground(Params[])
             */
            @Override
            protected String[] doInBackground(Void... params) {
                String url = buildShareMessage(type, trackTitle, artistName);
                Logger.logDebug(logTag, "getMusicPageUrl end: " + (System.currentTimeMillis() - startTime) + "ms");
                // The og:image fetch is skipped for type 3, which leaves the image null; both
                // calls to postToSns pass 0, so the fetch runs.
                String html = (type != 3)
                ? SnsShareHelper.unescapeHtmlAmpersand(fetchOgImageUrl(url, userAgent)) : null;
                Logger.logDebug(logTag, "getSourceText end: " + (System.currentTimeMillis() - startTime) + "ms");
                // Index 0 holds the share URL and index 1 the image URL, the order in which
                // showPostResult passes them to SnsFeedFragment.newInstance.
                return new String[] { url, html };
            }

            /*
             * (non-Javadoc)
             * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
             */
            @Override
            protected void onPostExecute(String[] result) {
                showPostResult(result);
            }

            /*
             * (non-Javadoc)
             * @see android.os.AsyncTask#onPreExecute()
             */
            @Override
            protected void onPreExecute() {
                // The WebView exists only to read its default user agent, which the page request
                // later sends; it is destroyed straight after.
                WebView webView = new WebView(appContext);
                userAgent = webView.getSettings().getUserAgentString();
                webView.destroy();
                // Timing starts after the user agent lookup, and each later log line reports
                // milliseconds since this point.
                startTime = System.currentTimeMillis();
                Logger.logDebug(logTag, "sns post request start.");
            }

            private void showPostResult(String[] result) {
                // This dialog closes first, also once the user has left the app (state saved).
                // When detached (no fragment manager) the feed is skipped, but progress is still
                // hidden.
                if (getFragmentManager() != null) {
                    dismissAllowingStateLoss();
                    SnsFeedFragment fragment = SnsFeedFragment.newInstance(type, trackTitle, artistName, result[0],
                                    result[1]);
                    fragment.setCallback(PlayerSnsAccountFragment.this, 2);
                    getFragmentManager().beginTransaction().add(fragment, SnsFeedFragment.TAG).commitAllowingStateLoss();
                }
                hideProgress();
                Logger.logDebug(logTag, "sns post request end: " + (System.currentTimeMillis() - startTime) + "ms");
            }
        }.execute();
    }

    // music page URL to share
    private String buildShareMessage(int type, String trackTitle, String artistName) {
        // Returns the page URL from SnsShareHelper, not a message text; doInBackground fetches
        // that page for its image.
        return SnsShareHelper.getAffiliateUrl(appContext, type, trackTitle, artistName, true);
    }

    // reads the og:image URL from the page at the given URL, "" if none
    public static String fetchOgImageUrl(String url, String str) {
        // An empty result means no image. It is returned for an empty URL, for a page without a
        // usable og:image tag, and for any IOException.
        String result = "";
        BufferedReader reader = null;
        if (TextUtils.isEmpty(url)) {
            return result;
        }
        try {
            URL con_url = new URL(url);
            // The scheme decides the connection: https uses the shared static field, and any other
            // scheme a local HttpURLConnection; both branches parse the page the same way.
            String protocol = con_url.getProtocol().toLowerCase();
            if (protocol.equals("https")) {
                connection = (HttpsURLConnection) con_url.openConnection();
                connection.setRequestMethod("GET");
                if (!TextUtils.isEmpty(str)) {
                    // The User-Agent header is only added when a non-empty agent was passed.
                    connection.addRequestProperty("User-Agent", str);
                    System.out.println("HTTP_USER_AGENT---player-- " + str);
                }
                InputStream is = connection.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);
                reader = new BufferedReader(new InputStreamReader(bis));
                String line;
                // Reads line by line and stops at the first line containing og:image, whether or
                // not a value is found there.
                while (((line = reader.readLine()) != null)) {
                    if (line.indexOf("og:image") >= 0) {
                        String text = line.substring(line.indexOf("og:image"));
                        // A tag split over lines lacks content= or ">" here: "", as for a page without it.
                        if (text.indexOf("content=") < 0 || text.indexOf(">", text.indexOf("content=")) < 0) {
                            break;
                        }
                        // For a line ending content="a.jpg" />, the text after content= is "a.jpg"
                        // />, and cutting before > leaves "a.jpg" /. The steps below drop the
                        // leading quote, then the trailing slash with a trim, then the trailing
                        // quote, which gives a.jpg.
                        text = text.substring(text.indexOf("content=") + "content=".length());
                        result = text.substring(0, text.indexOf(">"));

                        if (result.startsWith("\"")) {
                            result = result.substring(1);
                        }
                        // The slash is checked before the quote because a self-closing tag leaves
                        // a space and slash after the closing quote.
                        if (result.endsWith("/")) {
                            result = result.substring(0, result.length() - 1).trim();
                        }
                        if (result.endsWith("\"")) {
                            result = result.substring(0, result.length() - 1);
                        }
                        break;
                    }
                }
            } else {
                // Same parsing as the https branch above.
                HttpURLConnection http = (HttpURLConnection) con_url.openConnection();
                http.setRequestMethod("GET");
                if (!TextUtils.isEmpty(str)) {
                    http.addRequestProperty("User-Agent", str);
                    System.out.println("HTTP_USER_AGENT-player 222---- " + str);
                }
                InputStream is = http.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);
                reader = new BufferedReader(new InputStreamReader(bis));
                String line;
                while (((line = reader.readLine()) != null)) {
                    if (line.indexOf("og:image") >= 0) {
                        String text = line.substring(line.indexOf("og:image"));
                        // A tag split over lines lacks content= or ">" here: "", as for a page without it.
                        if (text.indexOf("content=") < 0 || text.indexOf(">", text.indexOf("content=")) < 0) {
                            break;
                        }
                        text = text.substring(text.indexOf("content=") + "content=".length());
                        result = text.substring(0, text.indexOf(">"));
                        if (result.startsWith("\"")) {
                            result = result.substring(1);
                        }
                        if (result.endsWith("/")) {
                            result = result.substring(0, result.length() - 1).trim();
                        }
                        if (result.endsWith("\"")) {
                            result = result.substring(0, result.length() - 1);
                        }
                        break;
                    }
                }
            }

        } catch (IOException e) {
            // A failed read discards any partly extracted value and returns empty.
            result = "";
        } finally {
            // Disconnects the shared static connection whenever it is set, and closes the reader
            // if one was opened; a failure to close is ignored.
            if (connection != null) {
                connection.disconnect();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException can_not_close) {
                    // Ignore.
                }
            }
        }
        return result;
    }

    /**
     * shows the offline dialog with a reload button
     */
    protected void showOfflineDialog() {
        // The dialog has one reload button, whose click returns to onPositive under the code 31
        // set below.
        CommonDialogFragment dialog = CommonDialogFragment.newInstance(android.R.drawable.ic_dialog_alert,
                appContext.getString(R.string.dialog_title_outside_range),
                appContext.getString(R.string.error_msg_offline),
                new String[] { appContext.getString(R.string.dialog_label_reload) });
        dialog.setCallback(this, 31);
        showDialog(dialog);
    }

    private void showProgress() {
        // The progress dialog is built once and reused; each post shows the same instance again.
        if (progressDialog == null) {
            ProgressDialogFragment.Builder builder = new ProgressDialogFragment.Builder(getActivity());
            builder.setMessageResId(R.string.sns_msg_now_loading);

            progressDialog = builder.build();
        }
        progressDialog.show(getFragmentManager(), "progress");

    }

    private void hideProgress() {
        // Does nothing when showProgress never ran.
        if (progressDialog != null) {
            // dismiss can throw, for example once detached; the error is logged instead of
            // crashing. A saved state does not stop it.
            try {
                progressDialog.dismissAllowingStateLoss();
            } catch (Exception e) {
                Logger.logErrorException(logTag, e);
            }
        }

    }

}
