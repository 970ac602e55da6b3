/*
 * Shows one artist's tracks in a ListView whose header and footer each carry type buttons, an
 * "other types" spinner and sort buttons, plus share buttons and links in the footer. A type or
 * sort change goes through changeType, selectFooterType, selectOtherType, changeSort or
 * applyTypeAndSort. Each of these updates selectedType or selectedSort, mirrors the selection into
 * the header and footer views, resets loadOffset and calls loadMusic. loadMusic sends an
 * ArtistMusicsRequest for 25 tracks on a new thread, and onResponse posts the result to handler,
 * where the adapter's list is replaced when loadOffset is 0 and appended to otherwise. Share
 * clicks take a separate path through SnsShareHolder: an online check, then an AsyncTask that
 * fetches the share URL and image, then a share dialog or share call.
 */
package jp.alvono.android.store.artist;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.store.R;
import jp.alvono.android.store.StoreTrackArtistActivity;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.conn.appfront.v2.request.ArtistMusicsRequest;
import jp.alvono.android.store.conn.appfront.v2.response.FailureResponse;
import jp.alvono.android.store.conn.appfront.v2.response.MusicSearchResponse;
import jp.alvono.android.store.conn.appfront.v2.response.data.Music2;
import jp.alvono.android.store.conn.core.RequestHelper;
import jp.alvono.android.store.conn.request.HttpRequest;
import jp.alvono.android.store.conn.result.ApiError;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.dialog.CommonDialogFragment;
import jp.alvono.android.store.dialog.ProgressDialogFragment;
import jp.alvono.android.store.fragment.SnsFeedArtistFragment;
import jp.alvono.android.store.fragment.StoreTrackFragment;
import jp.alvono.android.store.sns.SnsPreference;
import jp.alvono.android.store.sns.SnsShareHelper;
import jp.alvono.android.store.sns.TwitterActivity;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.ErrorResponseHandler;
import jp.alvono.android.store.util.ExternalUrls;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.view.PromptSpinnerAdapter;

/**
 * アーティスト楽曲フラグメント
 */
public class StoreArtistMusicFragment extends StoreArtistChildFragment
        implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener,
        RequestHelper.RequestListener {

    /**
     * Common base for view holders; it only keeps the root view the holder was built from.
     */
    private abstract class BaseHolder {
        /**
         * Root view passed in by the subclass; SnsShareHolder looks its buttons up in this view.
         */
        protected View view;

        public BaseHolder(View view) {
            this.view = view;
        }
    }

    /**
     * Wires the Twitter, Facebook and LINE buttons in the footer share group and runs each share.
     * Share type 0 is used for Twitter, 1 for Facebook and 3 for LINE, both when building content
     * and when dispatching the result.
     */
    private class SnsShareHolder extends BaseHolder implements View.OnClickListener {
        private ImageView facebookButton;
        private ImageView lineButton;
        /**
         * Built lazily on the first showProgress and reused afterwards; hideProgress dismisses
         * this same instance.
         */
        private ProgressDialogFragment progressDialog;
        /**
         * Share type waiting for the Twitter login screen to return; -1 means nothing is pending,
         * and resumePendingShare resets it to -1.
         */
        private int pendingShareType = -1;
        private ImageView twitterButton;

        /**
         * All three buttons must exist in the given view; each one gets this holder as its click
         * listener.
         */
        public SnsShareHolder(View view) {
            super(view);
            twitterButton = (ImageView) view.findViewById(R.id.store_expand_button_twitter);
            facebookButton = (ImageView) view.findViewById(R.id.store_expand_button_facebook);
            lineButton = (ImageView) view.findViewById(R.id.store_expand_button_line);
            twitterButton.setOnClickListener(this);
            facebookButton.setOnClickListener(this);
            lineButton.setOnClickListener(this);
        }

        /**
         * Passes the clicked button's id on, so the button ids select the share path in shareTo.
         */
        @Override
        public void onClick(View view) {
            shareTo(view.getId());
        }

        /**
         * Handles one share-button press by its view id; ids other than the three share buttons
         * fall through the switch with no effect.
         */
        private void shareTo(int buttonId) {
            // Stored before the network check so that the offline dialog's reload button (request
            // id 31 in onPositive) can replay this same button.
            pendingShareButtonId = buttonId;
            // When the device is offline, no analytics are sent and no share starts; only the
            // retry dialog is shown.
            if (!AdvertisingHelper.isNetworkAvailable(appContext)) {
                showOfflineDialog();
                return;
            }
            switch (buttonId) {
                case R.id.store_expand_button_twitter:
                    AnalyticsTracker.getInstance().trackEvent(
                            "SNS", "item_click",
                            "click_StoreArtistTrack_Twitter", 0);
                    Logger.logDebug("SNS-item_click",
                            "click_StoreArtistTrack_Twitter");
                    // If Twitter is already connected, sharing starts at once; otherwise the login
                    // activity opens first, and the share resumes later through
                    // resumePendingShare.
                    if (SnsPreference.isTwitterConnected(artistActivity)) {
                        startShare(0);

                    } else {
                        startTwitterActivity(0);
                    }
                    break;
                case R.id.store_expand_button_facebook:
                    // Facebook presses are throttled to one per 5000 ms. For example, if the last
                    // accepted press was at 10000 ms, a press at 13000 ms (3000 ms later) is
                    // ignored, with no analytics, and a press at 15000 ms is accepted.
                    long now = System.currentTimeMillis();
                    if (now - lastFacebookShareTime >= 5000) {
                        lastFacebookShareTime = now;
                        AnalyticsTracker.getInstance().trackEvent(
                                "SNS", "item_click",
                                "click_StoreArtistTrack_Facebook", 0);
                        Logger.logDebug("SNS-item_click",
                                "click_StoreArtistTrack_Facebook");
                        startShare(1);
                    }
                    break;
                case R.id.store_expand_button_line:
                    AnalyticsTracker.getInstance().trackEvent(
                            "SNS", "item_click",
                            "click_StoreArtistTrack_LINE", 0);
                    Logger.logDebug("SNS-item_click",
                            "click_StoreArtistTrack_LINE");
                    // When LINE is missing, a tracking event is logged and a "not found" dialog is
                    // shown instead of sharing.
                    if (SnsShareHelper.isLineInstalled(appContext)) {
                        startShare(3);
                    } else {
                        AnalyticsTracker.getInstance().trackEvent(
                                "SNS", "view",
                                "view_sns_dialog_LINE", 0);
                        Logger.logDebug("SNS-view",
                                "view_sns_dialog_LINE");
                        SnsShareHelper.showLineNotFoundDialog(artistActivity);
                    }
                    break;

            }
        }

        /**
         * Shows the progress dialog, then builds the share text off the main thread and hands it
         * to handleShareResult on the main thread. The progress dialog is hidden only at the end
         * of handleShareResult.
         */
        private void startShare(final int shareType) {
            showProgress();
            // シェア用のURL・画像URLの取得は別スレッドで実行する
            new AsyncTask<Void, Void, String[]>() {
                private String userAgent;
                private long startTime;

                @Override
                protected void onPreExecute() {
                    // onPreExecute runs on the main thread, so a throwaway WebView is created
                    // there just to read the default user-agent string, which the background image
                    // fetch then sends.
                    WebView webView = new WebView(appContext);
                    userAgent = webView.getSettings().getUserAgentString();
                    webView.destroy();
                    startTime = System.currentTimeMillis();
                    Logger.logDebug("StoreArtistMusicFragment",
                            "sns post request start.");
                }

                @Override
                protected String[] doInBackground(Void... params) {
                    // Runs on the AsyncTask worker thread, so the network lookups in
                    // buildShareContent do not block the UI.
                    return buildShareContent(params);
                }

                // Returns {name, url, photo}. The name comes from the artist's "ja" name entry, or
                // is null when the artist or its name map is missing, and the id is null in the
                // same way.
                protected String[] buildShareContent(Void... params) {
                    String id = null, name = null;
                    if (artist != null) {
                        if (artist.id != null) {
                            id = artist.id;
                        }
                        if (artist.name != null) {
                            name = artist.name.get("ja");
                        }
                    }
                    // URL取得
                    String url = SnsShareHelper.getArtistShareUrl(appContext, shareType, id, true);
                    Logger.logDebug("StoreArtistMusicFragment", "getArtistPageUrl end: "
                            + (System.currentTimeMillis() - startTime) + "ms");
                    // 画像URL取得
                    String photo = null;
                    // LINE shares (type 3) skip the image lookup, so their photo stays null; the
                    // other types read the page's image URL with the captured user agent and then
                    // unescape HTML ampersands in it.
                    if (shareType != 3) {
                        photo = StoreTrackFragment.fetchOgImageUrl(url, userAgent);
                        photo = SnsShareHelper.unescapeHtmlAmpersand(photo);
                    }
                    Logger.logDebug("StoreArtistMusicFragment", "getSourceText end: "
                            + (System.currentTimeMillis() - startTime) + "ms");
                    Logger.logDebug("StoreArtistMusicFragment", "url: " + url);
                    Logger.logDebug("StoreArtistMusicFragment", "photo: " + photo);
                    // Array order matters: handleShareResult reads index 0 as the name, 1 as the
                    // URL and 2 as the photo.
                    return new String[] {name, url, photo};
                }

                @Override
                protected void onPostExecute(String[] result) {
                    handleShareResult(result);
                }

                // Dispatches on shareType: type 3 goes to the LINE app with a built share text and
                // the URL, type 0 opens the artist feed dialog, and any other type (Facebook) goes
                // to the Facebook share helper.
                protected void handleShareResult(String[] result) {
                    if (shareType == 3) {
                        AnalyticsTracker.getInstance().trackEvent(
                                "SNS", "view",
                                "view_sns_dialog_LINE_app", 0);
                        Logger.logDebug("SNS-view",
                                "view_sns_dialog_LINE_app");
                        // A LINE share is skipped when appContext is null, but the progress dialog
                        // is still hidden below.
                        if (appContext != null) {
                            SnsShareHelper.shareToLine(
                                    appContext,
                                    SnsShareHelper.buildLineShareText(appContext, result[0], result[1]),
                                    result[1]);
                        }
                    } else if (shareType == 0) {
                        AnalyticsTracker.getInstance().trackSnsView(shareType);
                        // The feed dialog gets the share type, a null second argument, and the
                        // name, URL and photo from the result array.
                        DialogFragment dialog = SnsFeedArtistFragment.newInstance(shareType, null, result[0], result[1], result[2]);
                        dialog.show(getFragmentManager(), SnsFeedArtistFragment.TAG);
                    } else {
                        AnalyticsTracker.getInstance().trackSnsView(shareType);
                        SnsShareHelper.shareToFacebook(appContext, null, result[0], result[1],
                                result[2]);
                    }
                    // Runs after every branch, so the progress dialog shown by startShare is
                    // always dismissed, even when the LINE branch is skipped.
                    hideProgress();
                    Logger.logDebug("StoreArtistMusicFragment", "sns post request end: "
                            + (System.currentTimeMillis() - startTime) + "ms");
                }
            }.execute();
        }

        /**
         * Records the share type as pending and opens the Twitter login screen, using the share
         * type as the request code. Only type 0 maps to an activity; for any other type nothing
         * starts, but the type still stays pending.
         */
        private void startTwitterActivity(int requestType) {
            pendingShareType = requestType;
            Class<?> activity = null;
            Intent intent = null;

            switch (pendingShareType) {
                case 0:
                    activity = TwitterActivity.class;
                    break;
                default:
                    break;
            }
            if (activity != null) {
                intent = new Intent(artistActivity, activity);
                intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                // Launched through this fragment, so the result returns to the fragment; the share
                // itself is resumed by resumePendingShare, not by the activity result.
                startActivityForResult(intent, pendingShareType);
            }
        }

        /**
         * Retries a share that waited on Twitter login: for type 0 it shares only if the account
         * is now connected, and otherwise it drops the share.
         */
        public void resumePendingShare() {
            switch (pendingShareType) {
                case 0:
                    if (SnsPreference.isTwitterConnected(artistActivity)) {
                        startShare(0);
                    }
                    break;
                default:
                    break;
            }
            // Cleared in every case, so a pending share is tried at most once.
            pendingShareType = -1;
        }

        /**
         * Shows the shared "now loading" dialog under the tag "progress", creating it only the
         * first time.
         */
        protected void showProgress() {
            if (progressDialog == null) {
                ProgressDialogFragment.Builder builder = new ProgressDialogFragment.Builder(
                        getActivity());
                builder.setMessageResId(R.string.sns_msg_now_loading);
                progressDialog = builder.build();
            }
            // Calling this again while the dialog is already showing reuses the same fragment
            // instance.
            progressDialog.show(getFragmentManager(), "progress");
        }

        /**
         * No-op when showProgress has never run.
         */
        protected void hideProgress() {
            if (progressDialog != null) {
                // dismiss can throw, depending on the fragment's state; the exception is logged
                // instead of crashing the share callback.
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    Logger.logErrorException("StoreArtistMusicFragment",
                            e);
                }
            }
        }
    }

    /** 種類選択項目のIdを保持する */
    private int selectedType = -1;

    /** ソート選択項目のIdを保持する */
    private int selectedSort = R.id.sort_new;

    /** 種類が選択可能なViewの一覧 */
    private ArrayList<View> headerTypeViews = new ArrayList<View>();

    /** 種類フッターが選択可能なViewの一覧 */
    private ArrayList<View> footerTypeViews = new ArrayList<View>();

    /** 種類の文字一覧 */
    ArrayList<String> typeLabels = new ArrayList<String>();

    /** ソートが選択可能なViewの一覧 */
    private ArrayList<View> sortViews = new ArrayList<View>();

    /**
     * Header "other types" spinner; its first item is a prompt, and its other items select video,
     * voice or RBT in onItemSelected.
     */
    private Spinner otherSpinner;

    /**
     * Footer copy of the other-types spinner; it shares typeLabels and the listener with the
     * header spinner and is reset together with it.
     */
    private Spinner footerOtherSpinner;

    /**
     * The inflated root view itself, cast to ListView; the header and footer are added to it
     * before the adapter is set.
     */
    private ListView listView;

    /** すべて */
    private View typeAll;

    /** 単曲 */
    private View typeSingle;

    /** ハイレゾ */
    private View typeHiresSingle;

    /** 着うた */
    private View typeRingtone;

    /** すべて(フッター) */
    private View footerTypeAll;

    /** 単曲(フッター) */
    private View footerTypeSingle;

    /** ハイレゾ(フッター) */
    private View footerTypeHiresSingle;

    /** 着うた(フッター) */
    private View footerTypeRingtone;

    /** 新着順 */
    private View sortNew;

    /** 売れ筋順 */
    private View sortSeller;

    /** 名前順 */
    private View sortName;

    /**
     * Created once in onActivityCreated and kept; when the view is re-created, the existing
     * adapter is reattached instead of reloading.
     */
    private ArtistTrackAdapter adapter;

    /**
     * Number of tracks already loaded and the offset of the next request. It is reset to 0 on
     * every filter change, and onResponse then replaces the list instead of appending to it.
     */
    private int loadOffset;

    /**
     * Total number of tracks reported by the last response; onResponse compares it with the
     * adapter's track count to decide whether more pages remain.
     */
    private int totalCount;

    /**
     * Created in setupFooter, before the holds check, so sharing works even for an artist without
     * holds.
     */
    private SnsShareHolder snsHolder;

    /** オフライン時の再試行でシェアを行うボタンID */
    private int pendingShareButtonId = 0;

    /**
     * Time in milliseconds of the last accepted Facebook press; 0 lets the first press through.
     */
    private long lastFacebookShareTime = 0;

    /**
     * Gates showReloadCue. onItemClick clears it for a load-more, and onResponse and
     * applyTypeAndSort set it again.
     */
    private boolean needsReload = true;

    /**
     * Inflates the list, then the header, then the footer; listView must be set first, because
     * both setup methods add views to it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The layout's root is expected to be the ListView itself.
        final View rootView = inflater.inflate(R.layout.fragment_store_artist_contents, null);
        // Assigned before setupHeader and setupFooter, which call addHeaderView and addFooterView
        // on it.
        listView = (ListView) rootView;
        setupHeader(inflater);
        setupFooter(inflater);

        // sns関連
        AnalyticsTracker.getInstance().trackEvent(
                "SNS", "view",
                "view_StoreArtistTrack_sns", 0);
        Logger.logDebug("SNS-view",
                "view_StoreArtistTrack_sns");
        return rootView;
    }

    /**
     * ListViewのヘッダー部分を構築する
     * 
     * @param inflater
     */
    private void setupHeader(LayoutInflater inflater) {
        // Inflated before the artist check, so the list always gets a header, even an empty one.
        final View header = inflater.inflate(R.layout.include_store_artist_music_header, null);
        // Without an artist or holds, the header is added with no controls wired, and the type,
        // spinner and sort fields stay null.
        if (artist == null || artist.holds == null) {
            listView.addHeaderView(header, null, false);
            return;
        }
        // 種類
        typeAll = header.findViewById(R.id.type_all);
        // The "all" button is enabled and preselected whenever the artist has any holds at all.
        if (!artist.holds.isEmpty()) {
            typeAll.setSelected(true);
            typeAll.setEnabled(true);
            typeAll.setOnClickListener(this);
        }
        typeSingle = header.findViewById(R.id.type_single);
        // Matching here uses exact list entries, while the label loop below uses substring
        // matching.
        if (artist.holds.contains("SINGLE")) {
            typeSingle.setEnabled(true);
            typeSingle.setOnClickListener(this);
        }
        typeHiresSingle = header.findViewById(R.id.type_hiressingle);
        if (artist.holds.contains("HIRES_SINGLE")) {
            typeHiresSingle.setEnabled(true);
            typeHiresSingle.setOnClickListener(this);
        }
        typeRingtone = header.findViewById(R.id.type_ringtone);
        if (artist.holds.contains("RINGTONE")) {
            typeRingtone.setEnabled(true);
            typeRingtone.setOnClickListener(this);
        }

        // Builds one spinner label per hold, in the order of artist.holds. The "SINGLE" test
        // excludes "HIRES_SINGLE" because the second contains the first. For example, holds
        // ["SINGLE", "HIRES_SINGLE", "VIDEO"] give the single, hi-res and video clip labels, and
        // unknown holds add nothing.
        for (int i = 0; i < artist.holds.size(); i++) {
            if (artist.holds.get(i).contains("SINGLE")
                    && !artist.holds.get(i).contains("HIRES_SINGLE")) {
                typeLabels.add(appContext.getString(R.string.type_single));
            } else if (artist.holds.get(i).contains("HIRES_SINGLE")) {
                typeLabels.add(appContext.getString(R.string.type_hires_single));

            } else if (artist.holds.get(i).contains("RINGTONE")) {
                typeLabels.add(appContext.getString(R.string.type_ringtone));
            } else if (artist.holds.get(i).contains("VOICE")) {
                typeLabels.add(appContext.getString(R.string.type_voice));
            } else if (artist.holds.get(i).contains("VIDEO")) {
                typeLabels.add(appContext.getString(R.string.type_videoclip));
            } else if (artist.holds.get(i).contains("RBT")) {
                typeLabels.add(appContext.getString(R.string.artist_other_rbt));
            }
        }

        // The spinner's prompt list comes from a string array; typeLabels goes to
        // PromptSpinnerAdapter as the drop-down entries.
        otherSpinner = (Spinner) header.findViewById(R.id.spinner_item_other);

        final ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.simple_spinner_item, getResources()
                        .getStringArray(R.array.artist_other_list_array));
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
        // The same typeLabels list is later given to the footer spinner's adapter, so both
        // spinners show the same entries.
        final PromptSpinnerAdapter promptSpinnerAdapter = new PromptSpinnerAdapter(spinnerAdapter,
                R.layout.spinner_other_drop_down_item, getActivity(), typeLabels);
        otherSpinner.setAdapter(promptSpinnerAdapter);
        // Position 0 is the prompt, and onItemSelected ignores position 0.
        otherSpinner.setSelection(0);
        otherSpinner.setOnItemSelectedListener(this);
        // The header spinner is usable only when the artist has at least one of SINGLE,
        // HIRES_SINGLE or RINGTONE and also at least one of VOICE, VIDEO or RBT.
        if (artist.holds.contains("SINGLE")
                || artist.holds.contains("HIRES_SINGLE")
                || artist.holds.contains("RINGTONE")) {
            if (artist.holds.contains("VOICE")
                    || artist.holds.contains("VIDEO")
                    || artist.holds.contains("RBT")) {
                otherSpinner.setEnabled(true);
                otherSpinner.setClickable(true);
            } else {
                otherSpinner.setEnabled(false);
                otherSpinner.setClickable(false);
            }
        } else {
            otherSpinner.setEnabled(false);
            otherSpinner.setClickable(false);
        }

        // Only view ids are compared in the selection loops, so the order of this list does not
        // matter; the spinner's id never equals a type id, so it is never selected by id.
        headerTypeViews.add(typeAll);
        headerTypeViews.add(typeSingle);
        headerTypeViews.add(typeHiresSingle);
        headerTypeViews.add(typeRingtone);
        headerTypeViews.add(otherSpinner);

        // ソート順
        sortNew = header.findViewById(R.id.sort_new);
        // All three sort buttons are enabled, so the isEnabled checks in the sort loops never skip
        // one; "new" is preselected to match the default selectedSort.
        sortNew.setEnabled(true);
        sortNew.setSelected(true);
        sortNew.setOnClickListener(this);

        sortSeller = header.findViewById(R.id.sort_seller);
        sortSeller.setEnabled(true);
        sortSeller.setOnClickListener(this);

        sortName = header.findViewById(R.id.sort_name);
        sortName.setEnabled(true);
        sortName.setOnClickListener(this);

        sortViews.add(sortNew);
        sortViews.add(sortSeller);
        sortViews.add(sortName);

        // Non-selectable header: the click handler of onItemClick never sees it as a row.
        listView.addHeaderView(header, null, false);
    }

    /**
     * ListViewのフッター部分を構築する
     * 
     * @param inflater
     */
    private void setupFooter(LayoutInflater inflater) {
        // The footer carries the product title, share buttons, pickup links, shopping link,
        // recommended tracks and, when holds exist, the footer type bar.
        final View mainFooter = inflater.inflate(R.layout.include_store_artist_pickup_footer,
                null);
        final TextView footerProductsText = (TextView) mainFooter
                .findViewById(R.id.artist_footer_products);
        // The artist name text is set before any null check on artist.
        footerProductsText.setText(getArtistName());

        // SNS
        snsHolder = new SnsShareHolder(mainFooter.findViewById(R.id.store_expand_group_sns));

        // ピックアップリンク
        setupFooterLinks(mainFooter);
        // 「アーティストページに戻る」リンクを表示する
        mainFooter.findViewById(R.id.artist_pickup_back_artist_page_link)
                .setVisibility(View.VISIBLE);
        // The "back to artist page" link and its divider are shown here; their clicks go to
        // onClick through setupFooterLinks.
        mainFooter.findViewById(R.id.artist_pickup_back_artist_page_link_divider).setVisibility(
                View.VISIBLE);

        // ショッピングリンク
        mainFooter.findViewById(R.id.artist_footer_shopping).setOnClickListener(this);
        final TextView shoppingArtistNameText = (TextView) mainFooter
                .findViewById(R.id.artist_footer_shopping_artist_name);
        shoppingArtistNameText.setText(artistActivity.getString(R.string.artist_footer_shopping_artist_name,
                getArtistName()));

        // カテゴリフッターは非表示
        mainFooter.findViewById(R.id.artist_footer_container).setVisibility(View.GONE);
        mainFooter.findViewById(R.id.artist_footer_products_suffix_layout).setVisibility(View.GONE);

        // ピックアップ楽曲
        setupRecommendFooter(mainFooter);

        // As in the header, without an artist or holds the footer is added but the footer type
        // views stay unset.
        if (artist == null || artist.holds == null) {
            listView.addFooterView(mainFooter, null, false);
            return;
        }
        // 種類
        mainFooter.findViewById(R.id.music_tab_footer_layout).setVisibility(View.VISIBLE);
        footerTypeAll = mainFooter.findViewById(R.id.music_tab_footer_type_all);
        // Mirrors the header: "all" is enabled only when holds is non-empty, and each type button
        // is enabled only when that exact hold is present.
        if (!artist.holds.isEmpty()) {
            footerTypeAll.setSelected(true);
            footerTypeAll.setEnabled(true);
            footerTypeAll.setOnClickListener(this);
        }
        footerTypeSingle = mainFooter.findViewById(R.id.music_tab_footer_type_single);
        if (artist.holds.contains("SINGLE")) {
            footerTypeSingle.setEnabled(true);
            footerTypeSingle.setOnClickListener(this);
        }
        footerTypeHiresSingle = mainFooter.findViewById(R.id.music_tab_footer_type_hiressingle);
        if (artist.holds.contains("HIRES_SINGLE")) {
            footerTypeHiresSingle.setEnabled(true);
            footerTypeHiresSingle.setOnClickListener(this);
        }
        footerTypeRingtone = mainFooter.findViewById(R.id.music_tab_footer_type_ringtone);
        if (artist.holds.contains("RINGTONE")) {
            footerTypeRingtone.setEnabled(true);
            footerTypeRingtone.setOnClickListener(this);
        }

        footerOtherSpinner = (Spinner) mainFooter
                .findViewById(R.id.music_tab_footer_spinner_item_other);

        final ArrayAdapter<String> footerSpinnerAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.simple_spinner_item, getResources()
                        .getStringArray(R.array.artist_other_list_array));
        footerSpinnerAdapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
        final PromptSpinnerAdapter footerPromptSpinnerAdapter = new PromptSpinnerAdapter(footerSpinnerAdapter,
                R.layout.spinner_other_drop_down_item, getActivity(), typeLabels);
        footerOtherSpinner.setAdapter(footerPromptSpinnerAdapter);
        footerOtherSpinner.setSelection(0);
        footerOtherSpinner.setOnItemSelectedListener(this);
        // The footer spinner is enabled when any of SINGLE, HIRES_SINGLE or RINGTONE is held,
        // without the second check that the header spinner applies.
        if (artist.holds.contains("SINGLE")
                || artist.holds.contains("HIRES_SINGLE")
                || artist.holds.contains("RINGTONE")) {

            footerOtherSpinner.setEnabled(true);
            footerOtherSpinner.setClickable(true);
        } else {

            footerOtherSpinner.setEnabled(false);
            footerOtherSpinner.setClickable(false);
        }

        // Footer views matched by id in updateSelectionStates and footerTypeToType.
        footerTypeViews.add(footerTypeAll);
        footerTypeViews.add(footerTypeSingle);
        footerTypeViews.add(footerTypeHiresSingle);
        footerTypeViews.add(footerOtherSpinner);
        footerTypeViews.add(footerTypeRingtone);

        // Added as a non-selectable footer after all of its views have been wired.
        listView.addFooterView(mainFooter, null, false);
    }

    /**
     * On a first attach it creates the adapter and picks the first load from the arguments; on a
     * re-attach it restores selection without a new request.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With no artist it returns before the try, so loadRecommend in the finally block does not
        // run either.
        if (artist == null) {
            return;
        }
        // The finally block makes loadRecommend run on both the first-attach path and the
        // re-attach path, even if one of them throws.
        try {
            if (adapter == null) {
                loadOffset = 0;
                adapter = new ArtistTrackAdapter(artistActivity, artist, this);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(this);
                // These flags record only whether the "type" and "sort" keys exist, so an argument
                // equal to the default still counts as a change.
                Boolean type_changed = false;
                Boolean sort_changed = false;
                int setType = R.id.type_all;
                int setSort = R.id.sort_new;
                final Bundle args = getArguments();
                // Arguments hold R.id values; missing values fall back to type_all and sort_new.
                if (args != null && args.containsKey("type")) {
                    type_changed = true;
                    setType = args.getInt("type", R.id.type_all);
                }
                if (args != null && args.containsKey("sort")) {
                    sort_changed = true;
                    setSort = args.getInt("sort", R.id.sort_new);
                }
                // When both are given, they are applied together so that only one request is sent;
                // a type alone goes through changeType with the default sort.
                if (type_changed && sort_changed) {
                    applyTypeAndSort(setType, setSort);
                } else if (type_changed) {
                    changeType(setType);
                } else if (sort_changed) {
                    // Because selectedType starts at -1, this always differs from type_all and
                    // loads once with the requested sort.
                    applyTypeAndSort(R.id.type_all, setSort);
                } else {
                    // 指定が無いときは「すべて」でロードする
                    if (typeAll != null && typeAll.isEnabled()) {
                        // Loads "all" only if the header was wired and the artist has holds;
                        // otherwise no request is made and the list stays empty.
                        selectedType = R.id.type_all;
                        loadMusic();
                    }
                }
            } else {
                // The adapter survived a view re-creation; it is reattached to the new ListView
                // with its loaded tracks intact.
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(this);
                // Reapplies the saved type and sort to the freshly inflated header and footer
                // views, which start from their layout state.
                refreshTypeSelection();
                refreshSortSelection();
                // Clears any loading cue left over, since no request is started on this path.
                hideLoading();
            }
        } finally {
            // Recommended tracks are loaded after the list setup on both paths.
            loadRecommend();
        }
    }

    /**
     * Single click handler for the header, the footer and the list rows; ids with no case are
     * ignored.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch (id) {
            case R.id.layout_cma_jacket_image:
                // Jacket images carry their list position as an Integer tag; any other tag is
                // ignored.
                final Object tag = v.getTag();
                // The position is passed with the adapter's track list to showTrials; nothing
                // happens before the adapter exists.
                if (tag instanceof Integer) {
                    int position = ((Integer) tag).intValue();
                    if (adapter != null) {
                        showTrials(adapter.getTracks(), position);
                    }
                }
                break;
            case R.id.sort_new:
                changeSort(id);
                AnalyticsTracker.getInstance().trackEvent(
                        "StoreArtist",
                        "item_click",
                        "click_storeartistsong_order_new", 0);
                break;
            case R.id.sort_seller:
                changeSort(id);
                AnalyticsTracker.getInstance().trackEvent(
                        "StoreArtist",
                        "item_click",
                        "click_storeartistsong_order_rank", 0);
                break;
            case R.id.sort_name:
                changeSort(id);
                AnalyticsTracker.getInstance().trackEvent(
                        "StoreArtist",
                        "item_click",
                        "click_storeartistsong_order_50", 0);
                break;

            case R.id.type_all:
            case R.id.type_single:
            case R.id.type_hiressingle:
            case R.id.type_ringtone:
                changeType(id);
                break;

            // Footer category links switch the list's type through changeType, so they reset
            // paging and the spinners like a header button does.
            case R.id.artist_footer_single:
                changeType(R.id.type_single);
                break;
            case R.id.artist_footer_album:
                if (artistActivity.getArtistFragment() != null) {
                    artistActivity.getArtistFragment().showAlbums(getArtistName());
                }
                break;
            // Video, voice and RBT are reached through changeType here, not through the spinner
            // path in selectOtherType.
            case R.id.artist_footer_video:
                changeType(R.id.type_video);
                break;
            case R.id.artist_footer_ringtone:
                changeType(R.id.type_ringtone);
                break;
            case R.id.artist_footer_voice:
                changeType(R.id.type_voice);
                break;
            case R.id.artist_footer_call:
                changeType(R.id.type_rbt);
                break;
            // Opens the artist's external page through the inherited openArtistUrl.
            case R.id.artist_footer_shopping:
                openArtistUrl();
                break;

            // The footer type buttons carry their own ids, which selectFooterType converts to
            // header type ids.
            case R.id.music_tab_footer_type_all:
            case R.id.music_tab_footer_type_single:
            case R.id.music_tab_footer_type_hiressingle:
            case R.id.music_tab_footer_type_ringtone:
                selectFooterType(id);
                break;
            // Jumps to the top of the list at once (no smooth scroll) and logs the click.
            case R.id.artist_pickup_music_link:
                scrollToTop();
                AnalyticsTracker.getInstance().trackEvent(
                        "artist_next",
                        "item_click",
                        "click_artistsong_next_songlist", 0);
                Logger.logDebug("artist_next-item_click",
                        "click_artistsong_next_songlist");
                break;
            case R.id.artist_pickup_album_link:
                if (artistActivity.getArtistFragment() != null) {
                    artistActivity.getArtistFragment().showAlbums(getArtistName());
                    AnalyticsTracker.getInstance().trackEvent(
                            "artist_next",
                            "item_click",
                            "click_artistsong_next_albumlist", 0);
                    Logger.logDebug("artist_next-item_click",
                            "click_artistsong_next_albumlist");
                }
                break;
            // The link's tag is expected to hold a String, which is passed to the external URL
            // builder.
            case R.id.artist_pickup_listen_unlimited_link:
                artistActivity.openBrowser(ExternalUrls.getListenUnlimitedUrl(artistActivity,
                        (String) v.getTag()));
                AnalyticsTracker.getInstance().trackEvent(
                        "artist_next",
                        "item_click",
                        "click_artistsong_next_recmusic", 0);
                Logger.logDebug("artist_next-item_click",
                        "click_artistsong_next_recmusic");
                break;
            // Analytics are logged only when the artist fragment exists and the page switch really
            // happens.
            case R.id.artist_pickup_back_artist_page_link:
                // アーティストページに戻る
                if (artistActivity.getArtistFragment() != null) {
                    artistActivity.getArtistFragment().showPickup();
                    AnalyticsTracker.getInstance().trackEvent(
                            "artist_next",
                            "item_click",
                            "click_artistsong_next_return", 0);
                    Logger.logDebug("artist_next-item_click",
                            "click_artistsong_next_return");
                }
                break;
        }
    }

    /**
     * Shared by the header and footer spinners; parent identifies which spinner fired.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Spinner sp = (Spinner) parent;

        // Position 0 is the prompt; it is ignored, so the setSelection(0) calls in changeType and
        // selectFooterType do not start a load.
        if (position != 0) {
            loadOffset = 0;
            // The selection is read by comparing label text with string resources; a label that
            // matches none of the three changes nothing, even though loadOffset was already reset.
            final String dataString = (String) sp.getItemAtPosition(position);
            // selectedType is set before selectOtherType, which then loads with the new type.
            if (dataString.equals(getString(R.string.search_filter_video))) {
                selectedType = R.id.type_video;
                selectOtherType(R.id.type_video);
            } else if (dataString.equals(getString(R.string.search_filter_voice))) {
                selectedType = R.id.type_voice;
                selectOtherType(R.id.type_voice);
            } else if (dataString.equals(getString(R.string.artist_other_rbt))) {
                selectedType = R.id.type_rbt;
                selectOtherType(R.id.type_rbt);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Marks the spinners selected, clears all four type buttons in the header and footer, scrolls
     * up and loads. Ids other than video, voice and RBT do nothing.
     */
    public void selectOtherType(final int id) {
        switch (id) {
            case R.id.type_video:
            case R.id.type_voice:
            case R.id.type_rbt:
                // Both spinners are marked even though only one was used, so the header and footer
                // stay in sync.
                otherSpinner.setSelected(true);
                footerOtherSpinner.setSelected(true);
                typeAll.setSelected(false);
                footerTypeAll.setSelected(false);
                typeSingle.setSelected(false);
                footerTypeSingle.setSelected(false);
                typeHiresSingle.setSelected(false);
                footerTypeHiresSingle.setSelected(false);
                typeRingtone.setSelected(false);
                footerTypeRingtone.setSelected(false);
                // The list may be null before onCreateView; the load below still runs.
                if (listView != null) {
                    listView.smoothScrollToPosition(0);
                }
                loadMusic();
                break;
        }
    }

    /**
     * No-op when the type is unchanged, so pressing the current button sends no request.
     */
    private void changeType(final int id) {
        // Since selectedType starts at -1, the first call with any valid id always passes this
        // check.
        if (selectedType != id) {
            selectedType = id;
            // The footer needs the header id mapped to its own id, while the header views are
            // matched directly by id.
            updateSelectionStates(footerTypeViews, id);
            for (View v : headerTypeViews) {
                v.setSelected(v.getId() == id);
            }
            loadOffset = 0;
            if (listView != null) {
                listView.smoothScrollToPosition(0);
            }
            // Both spinners go back to the prompt; onItemSelected ignores position 0, so this does
            // not trigger a second load.
            otherSpinner.setSelection(0);
            footerOtherSpinner.setSelection(0);
            loadMusic();
        }
    }

    /**
     * Handles a footer type button: it converts the footer id to a header id, then updates state
     * and loads only when the type changed.
     */
    private void selectFooterType(final int footerId) {
        // The scroll to the top happens even when the type is already selected.
        if (listView != null) {
            listView.smoothScrollToPosition(0);
        }

        // footerTypeToType also marks the footer buttons as a side effect, so the footer selection
        // updates even when no load follows.
        final int headerId = footerTypeToType(footerId);
        // Only the header views are updated here, because the footer was already updated inside
        // footerTypeToType.
        if (selectedType != headerId) {
            selectedType = headerId;
            // ヘッダー側の選択状態を更新する
            for (View v : headerTypeViews) {
                v.setSelected(v.getId() == headerId);
            }
            loadOffset = 0;
            otherSpinner.setSelection(0);
            footerOtherSpinner.setSelection(0);
            loadMusic();
        }
    }

    /**
     * 選択状態を更新する
     * 
     * @param views 対象Viewリスト
     * @param typeId 選択する種類
     */
    private void updateSelectionStates(ArrayList<View> views, int typeId) {
        // Maps a header type id to its footer id, then marks only the footer view with that id as
        // selected.
        int targetId;
        switch (typeId) {
            case R.id.type_all:
                targetId = R.id.music_tab_footer_type_all;
                break;
            case R.id.type_single:
                targetId = R.id.music_tab_footer_type_single;
                break;
            case R.id.type_hiressingle:
                targetId = R.id.music_tab_footer_type_hiressingle;
                break;
            case R.id.type_ringtone:
                targetId = R.id.music_tab_footer_type_ringtone;
                break;
            case R.id.type_video:
                targetId = R.id.music_tab_footer_type_video;
                break;
            case R.id.type_voice:
                targetId = R.id.music_tab_footer_type_voice;
                break;
            case R.id.type_rbt:
                targetId = R.id.music_tab_footer_type_rbt;
                break;
            // Unknown ids, including the -1 initial state, select the footer "all" button.
            default:
                targetId = R.id.music_tab_footer_type_all;
        }
        // Every footer view in the list is cleared except an exact id match; the footer spinner's
        // id never matches, so it is always deselected here.
        for (View v : views) {
            v.setSelected(v.getId() == targetId);
        }
    }

    /**
     * フッターの種類IDをヘッダーの種類IDへ変換する
     * 
     * @param footerTypeId フッターの種類ID
     * @return ヘッダーの種類ID
     */
    private int footerTypeToType(int footerTypeId) {
        // Inverse of the mapping in updateSelectionStates; unknown footer ids map to type_all.
        final int typeId;
        switch (footerTypeId) {
            case R.id.music_tab_footer_type_all:
                typeId = R.id.type_all;
                break;
            case R.id.music_tab_footer_type_hiressingle:
                typeId = R.id.type_hiressingle;
                break;
            case R.id.music_tab_footer_type_single:
                typeId = R.id.type_single;
                break;
            case R.id.music_tab_footer_type_ringtone:
                typeId = R.id.type_ringtone;
                break;
            case R.id.music_tab_footer_type_video:
                typeId = R.id.type_video;
                break;
            case R.id.music_tab_footer_type_voice:
                typeId = R.id.type_voice;
                break;
            case R.id.music_tab_footer_type_rbt:
                typeId = R.id.type_rbt;
                break;
            default:
                typeId = R.id.type_all;
        }
        // フッター側の選択状態を更新する
        for (View v : footerTypeViews) {
            // Matched against the footer id as given, not the converted id, so an unknown footer
            // id clears every footer view.
            v.setSelected(v.getId() == footerTypeId);
        }
        // The returned header id is what selectFooterType stores in selectedType and sends to
        // loadMusic.
        return typeId;
    }

    /** 種類項目の選択状態を更新する */
    private void refreshTypeSelection() {
        // Used after a view re-creation, when selectedType survives but the new views start
        // unselected.
        updateSelectionStates(footerTypeViews, selectedType);
        for (View v : headerTypeViews) {
            v.setSelected(v.getId() == selectedType);
        }
    }

    /**
     * ソート順を切り替える
     * 
     * @param id 変更するソート順のID
     */
    private void changeSort(final int id) {
        // Changing the sort keeps the current type and the scroll position, and reloads from
        // offset 0.
        if (selectedSort != id) {
            selectedSort = id;
            for (View v : sortViews) {
                // Disabled sort views keep their state; all three are enabled in setupHeader, so
                // in practice all are updated.
                if (v.isEnabled()) {
                    v.setSelected(v.getId() == id);
                }
            }
            // Reset so that onResponse replaces the list instead of appending the first page of
            // the new order.
            loadOffset = 0;
            loadMusic();
        }
    }

    /**
     * 種類とソートを同時に適用する
     * <p>
     * どちらかが変わったときは選択状態を更新し、楽曲情報を1回だけロードする。
     * </p>
     */
    private void applyTypeAndSort(final int type, final int sort) {
        // どちらも既に同じ値ならロードせず、先頭へ戻す
        if (selectedType == type && selectedSort == sort) {
            // Nothing changed, so only the reload cue and a jump to the top are shown, and
            // needsReload is set so that a later cue works.
            showReloadCue();
            needsReload = true;
            return;
        }

        // Only the parts that changed are updated. For example, with type_all and sort_new
        // current, the call (type_all, sort_seller) updates only the sort buttons, then sends one
        // request with sort "seller".
        if (selectedType != type) {
            selectedType = type;
            updateSelectionStates(footerTypeViews, type);
            for (View v : headerTypeViews) {
                v.setSelected(v.getId() == type);
            }
        }
        if (selectedSort != sort) {
            selectedSort = sort;
            for (View v : sortViews) {
                if (v.isEnabled()) {
                    v.setSelected(v.getId() == sort);
                }
            }
        }
        // Reached whenever the type or the sort changed, so exactly one request is sent for a
        // combined change.
        loadOffset = 0;
        if (listView != null) {
            listView.smoothScrollToPosition(0);
        }
        loadMusic();
    }

    /** ソート順項目の選択状態を更新する */
    private void refreshSortSelection() {
        // Restores the sort highlight after a view re-creation from the saved selectedSort.
        for (View v : sortViews) {
            if (v.isEnabled()) {
                v.setSelected(v.getId() == selectedSort);
            }
        }
    }

    /**
     * True for ringtone, voice and RBT; onResponse passes it to the adapter as the trial-disabled
     * flag. Video and the song types return false.
     */
    private boolean isOtherType() {
        switch (selectedType) {
            case R.id.type_ringtone:
            case R.id.type_voice:
            case R.id.type_rbt:
                return true;
            default:
                return false;
        }
    }

    /**
     * 種類を選択する
     *
     * @param type 種類のID（R.id.type_*）
     */
    public void selectType(final int type) {
        // Public entry point for other screens; it behaves like a header type click, without
        // analytics.
        changeType(type);
    }

    /**
     * 種類とソートを同時に選択する
     *
     * @param type 種類のID（R.id.type_*）
     * @param sort ソート順のID（R.id.sort_*）
     */
    public void selectTypeAndSort(final int type, final int sort) {
        // Public entry point that changes the type and the sort with a single load; with both
        // unchanged, it only shows the reload cue.
        applyTypeAndSort(type, sort);
    }

    /** 楽曲情報をロードする */
    private void loadMusic() {
        // Shows the loading cue before the request is built; it is hidden in onResponse whatever
        // the result.
        showLoading();
        String type;
        String sort;

        // Converts the selected view id to the API type value; "all" and any unknown id send null,
        // so no type filter is applied.
        switch (selectedType) {
            case R.id.type_all:
                type = null;
                break;
            case R.id.type_single:
                type = "SINGLE";
                break;
            case R.id.type_hiressingle:
                type = "HIRES_SINGLE";
                break;
            case R.id.type_ringtone:
                type = "RINGTONE";
                break;
            case R.id.type_video:
                type = "VIDEO";
                break;
            case R.id.type_voice:
                type = "VOICE";
                break;
            case R.id.type_rbt:
                type = "RBT";
                break;
            default:
                type = null;
        }

        // Only "seller" and "name" are sent; sort_new and any other id send null, leaving the
        // default order.
        switch (selectedSort) {
            case R.id.sort_seller:
                sort = "seller";
                break;
            case R.id.sort_name:
                sort = "name";
                break;
            default:
                sort = null;
        }

        // Requests 25 tracks starting at loadOffset; artist must be non-null here, since its id is
        // read directly.
        final ArtistMusicsRequest request = new ArtistMusicsRequest(this.artistActivity, artist.id,
                type, sort, loadOffset, 25);

        // The affiliate code comes from the "artist_af_code" argument, and a fixed default code is
        // used when it is missing or empty.
        final Bundle args = getArguments();
        final String afCode = args != null ? args.getString("artist_af_code") : null;
        if (afCode == null || TextUtils.isEmpty(afCode)) {
            request.addAffiliate("5099010013");
        } else {
            request.addAffiliate(afCode);
        }

        // When the artist's link map has a "musics" entry, that URL replaces the request's default
        // endpoint; the type, sort and paging values are still passed to the request.
        if (artist.link != null) {
            String artistMusicsUrl = artist.link.get("musics");
            if (artistMusicsUrl != null) {
                request.setOverrideUrl(artistMusicsUrl);
            }
        }
        // The request runs on a new plain thread; onResponse moves its UI work to the main thread
        // through handler.
        new Thread() {

            @Override
            public void run() {
                apiClient.execute(request, StoreArtistMusicFragment.this);
            }
        }.start();
    }

    /**
     * The result type picks the path: a track page updates the adapter, a FailureResponse and an
     * ApiError notify the activity, and any other result notifies it with no code.
     */
    @Override
    public void onResponse(HttpRequest req, final ApiResult result) {
        if (result instanceof MusicSearchResponse) {
            // Adapter changes are posted to the main thread, since this callback may arrive on the
            // request thread.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Paging example with a total of 60: the first page of 25 replaces the list
                    // and sets loadOffset to 25; the second appends 25 (offset 50); the third
                    // appends 10 (offset 60), and 60 < 60 is false, so hasMore turns off.
                    totalCount = ((MusicSearchResponse) result).getCount();
                    List<Music2> tracks = ((MusicSearchResponse) result).getMusics();
                    if (tracks != null) {
                        // loadOffset is read when the posted runnable runs; a filter change resets
                        // it to 0, so the first page of a new filter replaces the old rows.
                        if (loadOffset == 0) {
                            adapter.setTracks(tracks); // リストの先頭からの場合
                        } else {
                            adapter.addTracks(tracks); // 途中からの追加の場合
                        }
                        // Advanced by the number of rows actually received, not by the page size
                        // of 25, so a short page still gives the correct next offset.
                        loadOffset += tracks.size();

                        // Compares the adapter's total row count with the server count, so the
                        // "more" row disappears once all rows are present.
                        adapter.setHasMore(adapter.getTrackCount() < totalCount);
                    } else {
                        // A null page clears the list only on a first-page load; on a later page
                        // the loaded rows stay and only paging stops.
                        if (loadOffset == 0) {
                            adapter.setTracks((List<Music2>) null);
                        }
                        adapter.setHasMore(false);
                    }
                    adapter.setLoading(false);
                    adapter.setContentType(selectedType);
                    // The content type and the trial flag are refreshed on every page, so rows
                    // match the type that is selected when the response is handled.
                    adapter.setTrialDisabled(isOtherType());
                    adapter.notifyDataSetChanged();
                }
            });

        } else if (result instanceof FailureResponse) {
            // On a FailureResponse the adapter is not touched, so its loading flag and rows stay
            // as they were.
            notifyActivity(true, ((FailureResponse) result).getCode(),
                    ((FailureResponse) result).getMessage());
        } else if (result instanceof ApiError) {
            final ApiError aError = (ApiError) result;
            // The update dialog is posted to the main thread; notifyActivity then runs on the
            // calling thread.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    ErrorResponseHandler.showUpdateDialog(artistActivity,
                            aError.getStatusCode(), aError.getMessage());
                }
            });
            notifyActivity(false, null, null);

        } else {
            notifyActivity(false, null, null);
        }
        // Called directly after every result branch, not inside the posted runnables.
        hideLoading();
        // Re-armed after every response, success or failure, so showReloadCue can show its
        // loading cue again once the load-more request has finished.
        needsReload = true;
    }

    /**
     * Each request start is used as the point to resume a share that was waiting on the Twitter
     * login.
     */
    @Override
    public void onRequestStart(HttpRequest req) {
        if (snsHolder != null) {
            snsHolder.resumePendingShare();
        }
    }

    /**
     * Cancellation needs no handling here.
     */
    @Override
    public void onRequestCancel(HttpRequest req) {
    }

    /**
     * Handles dialog button callbacks; request id 31 is the one showOfflineDialog registers, and
     * every other id goes to the parent class.
     */
    @Override
    public void onPositive(DialogFragment fragment, Bundle payload, int requestId) {
        switch (requestId) {
            // The reload button replays the share button saved in pendingShareButtonId, which runs
            // the network check again.
            case 31:
                snsHolder.shareTo(pendingShareButtonId);
                break;
            default:
                super.onPositive(fragment, payload, requestId);
                break;
        }
    }

    /**
     * Dispatches on the adapter's row view type: types 1 and 7 open the track screen, type 3 loads
     * the next page, and other types are ignored.
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position,
            final long id) {
        // Header and footer views are non-selectable, so only adapter rows reach this switch.
        switch (parent.getAdapter().getItemViewType(position)) {
            case 1:
            case 7:
                Object item = parent.getAdapter().getItem(position);
                if (item instanceof Music2) {
                    final Intent intent = new Intent(artistActivity, StoreTrackArtistActivity.class);
                    intent.putExtra("key_value_music_id", ((Music2) item).id);
                    // The select-page extra depends on the current type; "all" and hi-res add no
                    // extra, so the track screen uses its own default page.
                    switch (selectedType) {
                        case R.id.type_single:
                            intent.putExtra("key_value_select_page", -1);
                            break;
                        case R.id.type_video:
                            intent.putExtra("key_value_select_page", 1);
                            break;
                        case R.id.type_voice:
                            intent.putExtra("key_value_select_page", 3);
                            break;
                        case R.id.type_ringtone:
                            intent.putExtra("key_value_select_page", 2);
                            break;
                        case R.id.type_rbt:
                            intent.putExtra("key_value_select_page", 4);
                            break;
                    }
                    artistActivity.startActivity(intent);
                }
                break;
            case 3:
                // Cleared while a load-more request is in flight, so showReloadCue neither
                // flashes the loading cue nor jumps to the top in the middle of paging.
                needsReload = false;
                // loadOffset is not reset, so this fetches the page after the rows already shown,
                // and onResponse appends it.
                loadMusic();
                adapter.setLoading(true);
                adapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Reloads the current type and sort at the current loadOffset, so a failed page is requested
     * again rather than restarting from 0.
     */
    public void retryLoad() {
        loadMusic();
    }

    /**
     * Fixed page name for this screen, as expected by the parent fragment class.
     */
    @Override
    public String getPageName() {
        return "StoreArtistMusicFragment";
    }

    /**
     * Offline alert with a single reload button; its click comes back through onPositive with
     * request id 31.
     */
    private void showOfflineDialog() {
        final CommonDialogFragment fragment = CommonDialogFragment.newInstance(
                Integer.valueOf(android.R.drawable.ic_dialog_alert),
                appContext.getString(R.string.dialog_title_outside_range),
                appContext.getString(R.string.error_msg_offline), new String[] {appContext
                        .getString(R.string.dialog_label_reload)});
        // This id must match the case in onPositive, or the reload button would not replay the
        // share.
        fragment.setCallback(this, 31);
        showDialog(fragment);
    }

    /**
     * Shows the loading cue for 800 ms and jumps to the top of the list, but only while
     * needsReload is true, so nothing happens while a load-more request is in flight.
     */
    public void showReloadCue() {
        if (needsReload) {
            showLoading();
            // A fresh main-looper handler hides the cue after 800 ms, independently of any
            // request, since this path sends none.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideLoading();
                }
            }, 800);
            if (listView != null) {
                // Jumps to the top instantly, unlike the smooth scrolls used when the filter
                // changes.
                listView.setSelection(0);
            }
        }
    }

    /**
     * Instant jump to the first row; it does nothing before the list view exists.
     */
    public void scrollToTop() {
        if (listView != null) {
            listView.setSelection(0);
        }
    }
}
