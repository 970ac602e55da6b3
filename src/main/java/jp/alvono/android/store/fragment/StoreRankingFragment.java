/*
 * Shows a paged store ranking list for a chosen category and term, loaded by a CmsCursorLoader
 * with loader id 101 on the host activity's LoaderManager. The header holds category tabs, an ad
 * frame, a genre spinner and a term spinner. The footer repeats the term and category choices and
 * adds genre and link items. User choices hide the list and restart the loader with a term, a
 * category and a start index, but the stored current choice changes only when onLoadFinished hands
 * the cursor to applyRankingCursor, which swaps it into RankingCursorAdapter, rebuilds the
 * footers, updates the header text and records the new category and term through updateRanking.
 * Row taps open a detail activity, jacket taps open a trial player, and the "more" footer asks for
 * the next page starting at the adapter's row count.
 */
package jp.alvono.android.store.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.WazaBe.HoloEverywhere.ProgressBar;

import java.util.ArrayList;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.SettingsActivity;
import jp.alvono.android.store.StoreActivity;
import jp.alvono.android.store.StoreTrackArtistActivity;
import jp.alvono.android.store.alarm.AlarmScreenReleaseActivity;
import jp.alvono.android.store.fragment.adapter.RankingCursorAdapter;
import jp.alvono.android.store.trial.PlayerLauncher;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.DisplayTimer;
import jp.alvono.android.store.util.ExternalUrls;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.RankingGenre;
import jp.alvono.android.store.util.ErrorResponseHandler;
import jp.alvono.android.store.media.TrialParcelable;
import jp.alvono.android.store.media.CmsCursorLoader;
import jp.alvono.android.store.view.PromptSpinnerAdapter;

/**
 * The fragment is its own loader callback, the click listener for category tabs and footer type
 * items, the genre-spinner listener and the adapter's row-item listener. The term spinner and the
 * footer term and genre items use the separate listener fields further down.
 */
public class StoreRankingFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks,
        View.OnClickListener, AdapterView.OnItemSelectedListener, RankingCursorAdapter.RankingItemClickListener {
    private ListView listView;
    private RelativeLayout errorLayout;

    /**
     * Kept from onCreateView for the create*View helpers, which run inside onViewCreated; nulled
     * again in onDestroy.
     */
    private LayoutInflater inflater;
    private Spinner genreSpinner;
    private Spinner termSpinner;
    private BaseActivity baseActivity;
    private View headerView;
    private View footerView;
    /**
     * Footer shown above the "more" and bottom footers only when a load returns no rows;
     * applyRankingCursor removes it and re-adds it on every load.
     */
    private View errorView;
    /**
     * Selectable "read more" footer. onListItemClick recognizes it by identity, and it is removed
     * once a result marks the end of the ranking.
     */
    private View moreView;
    private RankingCursorAdapter rankingAdapter;
    /**
     * Term and category of the last finished load, or of the initial call in onViewCreated. Clicks
     * compare against these, and only updateRanking changes them, so a choice counts as current
     * only once its data has arrived.
     */
    private String currentTerm = "DAILY";
    private String currentCategory = "ALVONO";
    private Button errorButton;
    /**
     * Static, so every instance shares it. While true, the next term-spinner callback that would
     * otherwise clear termSpinnerEventPending resets this flag to false instead, so one extra
     * callback is absorbed.
     */
    public static boolean sSpinnerEventSkipped = false;
    // 集計・解析用
    private DisplayTimer displayTimer;
    /**
     * While true, term-spinner callbacks count as caused by code and do not reload. It starts true
     * so that the callback from the initial setSelection in createHeaderView is absorbed and
     * clears it; termClickListener sets it again before each setSelection it makes.
     */
    private boolean termSpinnerEventPending = true;

    /**
     * Header and footer link items that open SettingsActivity; updateTabSelection sets their
     * visibility for each category.
     */
    private FrameLayout rankingLinkButton;
    private FrameLayout footerLinkButton;

    @Override
    public boolean hasTitle() {
        return true;
    }

    @Override
    public String getTitle() {
        return appContext.getString(R.string.store);
    }

    /**
     * Applies the visibility after 300 ms on the main looper rather than at once. Each call posts
     * its own runnable, and they run in posting order, so the last call wins; e.g. ALVONO and then
     * ALBUM within 300 ms leaves the header link gone.
     */
    private void setRankingLinkVisibility(final int visibility) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                rankingLinkButton.setVisibility(visibility);
            }
        }, 300);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for the ad helper in createHeaderView; the cast throws ClassCastException for a
        // host that is not a BaseActivity.
        baseActivity = (BaseActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The timer starts when the view is built, and applyRankingCursor reports it after each
        // finished load.
        displayTimer = new DisplayTimer();
        displayTimer.markStart();
        this.inflater = inflater;
        View v = inflater.inflate(R.layout.fragment_store_ranking, container, false);
        // Ids are set on the list and progress containers before the view is handed back, so later
        // lookups in onViewCreated and getListView find them in place.
        assignListIds(v);
        return v;
    }

    /**
     * Starts the first ranking load. With no arguments the request uses DAILY, ALVONO and no
     * affiliate.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onViewCreated runs before this and normally sets listView already; this fallback only
        // covers a null field.
        if (listView == null) {
            listView = getListView();
        }
        listView.setBackgroundResource(R.color.bg_color_gray);
        // An empty StateListDrawable as selector means the list draws no highlight of its own; the
        // divider is removed as well.
        listView.setSelector(new StateListDrawable());
        listView.setDivider(null);

        Bundle args = getArguments();
        String term = "DAILY";
        String category = "ALVONO";
        String affiliate = null;

        // パラメータから渡ってくる場合あり
        if (args != null) {
            // Arguments may change the first load. An empty category or "SINGLE" becomes
            // ALVONO, and an empty term becomes DAILY.
            category = args.getString("category");
            if (TextUtils.isEmpty(category) || "SINGLE".equals(category)) {
                category = "ALVONO";
            }
            term = args.getString("term");
            if (TextUtils.isEmpty(term)) {
                term = "DAILY";
            }
            // When arguments exist but have no "aff" entry, a fixed affiliate value is used; with
            // no arguments at all the affiliate stays null.
            affiliate = args.getString("aff");
            if (affiliate == null) {
                affiliate = "5099010017";
            }
        }

        // Request bundle: the flag doubles as the loader id and is checked in onCreateLoader;
        // param_1 is the term, param_2 is fixed to ALL, param_3 is the category and param_4 is the
        // start index as text. restartRankingLoader builds the same keys without param_affiliate.
        Bundle loadArgs = new Bundle(6);
        loadArgs.putInt("key_data_load_target_flag", 101);
        loadArgs.putString("param_1", term);
        loadArgs.putString("param_2", "ALL");
        loadArgs.putString("param_3", category);
        loadArgs.putString("param_4", String.valueOf(0)); // ページインデックス
        loadArgs.putString("param_affiliate", affiliate);

        // 最初に呼ばれたときだけ初期化
        getActivity().getSupportLoaderManager().initLoader(
                101, loadArgs, this);
    }

    /**
     * Runs before onActivityCreated, so the header, footers and adapter all exist before the first
     * loader starts.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        errorLayout = (RelativeLayout) view.findViewById(R.id.error_display);

        // The helper views are built here because they need the inflater stored in onCreateView.
        // createHeaderView also assigns genreSpinner, termSpinner and rankingLinkButton, and
        // createFooterView assigns footerLinkButton.
        errorView = createErrorView();
        errorButton = (Button) view.findViewById(R.id.error_button);
        errorButton.setOnClickListener(this);

        headerView = (View) createHeaderView();
        footerView = (View) createFooterView();
        moreView = (View) createMoreView();

        listView = getListView();

        // Header and footers are added before setAdapter, which older Android versions require.
        // The header and the bottom footer are not selectable while moreView is, so moreView is
        // the only extra view that reaches onListItemClick.
        listView.addHeaderView(headerView, null, false);
        listView.addFooterView(moreView);
        listView.addFooterView(footerView, null, false);

        // 初期のカテゴリと期間を選択状態にする
        String category = "ALVONO";
        String term = "DAILY";
        // The tabs start on ALVONO and DAILY whatever the arguments say, and the term spinner
        // is moved to position 0. The first load result corrects the selection through
        // updateRanking.
        updateRanking(category, term);

        // The adapter starts without a cursor. The fragment is passed as its
        // RankingItemClickListener, so jacket taps arrive in onItemClick.
        rankingAdapter = new RankingCursorAdapter(appContext, R.layout.adapter_store_ranking_item,
                null, false, this);
        listView.setAdapter(rankingAdapter);
        // Shows the progress state until the first load finishes; applyRankingCursor shows the
        // list again 600 ms after that.
        showList(false);
    }

    /**
     * Builds the header with an ad frame, eight category tabs, a hi-res banner, the settings link
     * and two spinners. Every clickable item in it routes to onClick.
     */
    private View createHeaderView() {
        View hView = (View) inflater.inflate(R.layout.adapter_store_ranking_header, null, false);

        // 「広告」フレーム
        ArrayList<Integer> showAdFlagList = new ArrayList<Integer>();
        showAdFlagList.add(R.id.advertising_frame);
        AdvertisingHelper.showAdFrames(baseActivity, hView, appContext, inflater,
                showAdFlagList, "Ranking");

        // カテゴリのタブ
        hView.findViewById(R.id.store_tab_1).setOnClickListener(this);
        hView.findViewById(R.id.store_tab_2).setOnClickListener(this);
        hView.findViewById(R.id.store_tab_3).setOnClickListener(this);
        hView.findViewById(R.id.store_tab_4).setOnClickListener(this);
        hView.findViewById(R.id.store_tab_5).setOnClickListener(this);
        hView.findViewById(R.id.store_tab_6).setOnClickListener(this);
        hView.findViewById(R.id.store_tab_7).setOnClickListener(this);
        hView.findViewById(R.id.store_tab_8).setOnClickListener(this);

        hView.findViewById(R.id.banner_hires_top_button).setOnClickListener(this);
        rankingLinkButton = (FrameLayout)hView.findViewById(R.id.rankingLinkPush);
        rankingLinkButton.setOnClickListener(this);

        genreSpinner = (Spinner) hView.findViewById(R.id.spinner_item);
        // spinner
        ArrayAdapter<String> genreadapter = new ArrayAdapter<String>(getActivity(),
                R.layout.simple_spinner_item, getResources().getStringArray(
                        R.array.genre_ranking_list_array));
        genreadapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
        PromptSpinnerAdapter genreSpinnerAdapter = new PromptSpinnerAdapter(genreadapter,
                R.layout.contact_spinner_row_nothing_selected, getActivity());
        genreSpinner.setAdapter(genreSpinnerAdapter);
        // Position 1 is selected from the start, and onItemSelected ignores positions 0 and 1, so
        // the callback from this first selection opens no genre tab.
        genreSpinner.setSelection(1);
        genreSpinner.setOnItemSelectedListener(this);

        // ランキングのデータコレクションのspinner
        termSpinner = (Spinner) hView.findViewById(R.id.spinner_data_collections);
        ArrayAdapter<String> termadapter = new ArrayAdapter<String>(getActivity(),
                R.layout.ranking_top_spinner_item, getResources().getStringArray(
                        R.array.time_ranking_list_array));
        termadapter.setDropDownViewResource(R.layout.spinner_drop_down_item);

        // Maps the "term" argument to a spinner position: DAILY gives 0, WEEKLY 1 and MONTHLY 2,
        // and any other, empty or missing value gives 0. E.g. "WEEKLY" selects position 1.
        String term = null;
        int selectedPosition = 0;
        Bundle args = getArguments();
        if (args != null) {
            term = args.getString("term");
        }
        if (!TextUtils.isEmpty(term)) {
            if (term.equals("DAILY")) {
                selectedPosition = 0;
            } else if (term.equals("WEEKLY")) {
                selectedPosition = 1;
            } else if (term.equals("MONTHLY")) {
                selectedPosition = 2;
            } else {
                selectedPosition = 0;
            }
        }
        termSpinner.setAdapter(termadapter);
        termSpinner.setSelection(selectedPosition);
        // The listener is set after setSelection, but Spinner delivers the selection callback
        // later, so that first callback still arrives and is absorbed through
        // termSpinnerEventPending.
        termSpinner.setOnItemSelectedListener(termSpinnerListener);

        return hView;
    }

    private View createMoreView() {
        return (View) inflater.inflate(R.layout.adapter_store_ranking_item_more, null, false);
    }

    private View createErrorView() {
        // Puts the main message in bold, then a line break and the normal text, built as HTML so
        // both parts sit in one TextView.
        View hView = (View) inflater.inflate(R.layout.error_ranking_top, null, false);
        ((TextView) hView.findViewById(R.id.error_text_message_main)).setText(Html.fromHtml("<b>"
                + getResources().getString(R.string.error_ranking_top_data_none_bold)
                + "</b><br />"
                + getResources().getString(R.string.error_ranking_top_data_none_normal)));
        return hView;
    }

    /**
     * Footer items go three ways: term items to termClickListener, genre items 2 to 15 to
     * genreClickListener, and type items to onClick. Passing 0 to
     * setCompoundDrawablesWithIntrinsicBounds removes the drawable on all four sides.
     */
    private View createFooterView() {
        View fView = (View) inflater.inflate(R.layout.adapter_store_ranking_footer, null, false);

        TextView term1 = (TextView) fView.findViewById(R.id.text_term_daily);
        TextView term2 = (TextView) fView.findViewById(R.id.text_term_weekly);
        TextView term3 = (TextView) fView.findViewById(R.id.text_term_monthly);
        term1.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        term2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        term3.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        term1.setOnClickListener(termClickListener);
        term2.setOnClickListener(termClickListener);
        term3.setOnClickListener(termClickListener);
        fView.findViewById(R.id.text_term_year).setOnClickListener(termClickListener);

        TextView genre1 = (TextView) fView.findViewById(R.id.text_genre_item_1);
        genre1.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        // Genre item 1 starts marked as selected and gets no click listener.
        setSelectedState(genre1, true);
        fView.findViewById(R.id.text_genre_item_2).setOnClickListener(genreClickListener);
        fView.findViewById(R.id.text_genre_item_3).setOnClickListener(genreClickListener);
        fView.findViewById(R.id.text_genre_item_4).setOnClickListener(genreClickListener);
        fView.findViewById(R.id.text_genre_item_5).setOnClickListener(genreClickListener);
        fView.findViewById(R.id.text_genre_item_6).setOnClickListener(genreClickListener);
        fView.findViewById(R.id.text_genre_item_7).setOnClickListener(genreClickListener);
        fView.findViewById(R.id.text_genre_item_8).setOnClickListener(genreClickListener);
        fView.findViewById(R.id.text_genre_item_9).setOnClickListener(genreClickListener);
        fView.findViewById(R.id.text_genre_item_10).setOnClickListener(genreClickListener);
        fView.findViewById(R.id.text_genre_item_11).setOnClickListener(genreClickListener);
        fView.findViewById(R.id.text_genre_item_12).setOnClickListener(genreClickListener);
        fView.findViewById(R.id.text_genre_item_13).setOnClickListener(genreClickListener);
        fView.findViewById(R.id.text_genre_item_14).setOnClickListener(genreClickListener);
        fView.findViewById(R.id.text_genre_item_15).setOnClickListener(genreClickListener);

        // トレンド
        fView.findViewById(R.id.text_type_item_7).setOnClickListener(this);
        fView.findViewById(R.id.text_type_item_8).setOnClickListener(this);

        // Type items 1 to 6, 9 and 10 choose ranking categories in onClick and share their cases
        // with the header tabs; clearTabSelection resets their selected state.
        TextView type1 = (TextView) fView.findViewById(R.id.text_type_item_1);
        TextView type2 = (TextView) fView.findViewById(R.id.text_type_item_2);
        TextView type3 = (TextView) fView.findViewById(R.id.text_type_item_3);
        TextView type4 = (TextView) fView.findViewById(R.id.text_type_item_4);
        TextView type5 = (TextView) fView.findViewById(R.id.text_type_item_5);
        TextView type6 = (TextView) fView.findViewById(R.id.text_type_item_6);
        TextView type9 = (TextView) fView.findViewById(R.id.text_type_item_9);
        TextView type10 = (TextView) fView.findViewById(R.id.text_type_item_10);
        type1.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        type2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        type3.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        type4.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        type5.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        type6.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        type9.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        type10.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        type1.setOnClickListener(StoreRankingFragment.this);
        type2.setOnClickListener(StoreRankingFragment.this);
        type3.setOnClickListener(StoreRankingFragment.this);
        type4.setOnClickListener(StoreRankingFragment.this);
        type5.setOnClickListener(StoreRankingFragment.this);
        type6.setOnClickListener(StoreRankingFragment.this);
        type9.setOnClickListener(StoreRankingFragment.this);
        type10.setOnClickListener(StoreRankingFragment.this);

        footerLinkButton = (FrameLayout)fView.findViewById(R.id.rankingFooterLinkPush);
        footerLinkButton.setOnClickListener(this);

        return fView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // View references are nulled so that delayed runnables and late load results find null and
        // skip their work: applyRankingCursor checks rankingAdapter, and the scroll runnable
        // checks listView.
        super.onDestroy();
        rankingAdapter = null;
        inflater = null;
        genreSpinner = null;
        headerView = null;
        footerView = null;
        errorLayout = null;
        errorView = null;
        moreView = null;
        listView = null;
        displayTimer = null;
        FragmentActivity activity = getActivity();

        // The loader lives on the activity's LoaderManager, so it outlives this fragment unless it
        // is destroyed, and that happens only when the host is a StoreActivity.
        if (activity instanceof StoreActivity) {
            activity.getSupportLoaderManager().destroyLoader(101);
        }
    }

    /**
     * Genre-spinner callback. Positions 0 and 1 do nothing. Any other position turns the shown
     * label into a genre key through RankingGenre and opens a genre tab with the current term.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Spinner spinner = (Spinner) parent;

        if (position != 0 && position != 1) {
            String targetStr = (String) spinner.getItemAtPosition(position);

            String genre = RankingGenre.getGenreKey(appContext, targetStr);
            openGenreTab(targetStr, genre, currentTerm);
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Clears only the four footer term items, year included; the header term views and the spinner
     * are left as they are. Does nothing before the footer exists.
     */
    private void clearTermSelection() {
        if (footerView != null) {
            TextView term1 = (TextView) footerView.findViewById(R.id.text_term_daily);
            TextView term2 = (TextView) footerView.findViewById(R.id.text_term_weekly);
            TextView term3 = (TextView) footerView.findViewById(R.id.text_term_monthly);
            TextView term4 = (TextView) footerView.findViewById(R.id.text_term_year);
            term1.setSelected(false);
            term2.setSelected(false);
            term3.setSelected(false);
            term4.setSelected(false);
        }
    }

    /**
     * Clears header tabs 1 to 8 and the footer's category type items. Type items 7 and 8 open
     * other screens, so they are never marked and are not cleared here.
     */
    private void clearTabSelection() {
        if (null != headerView) {
            headerView.findViewById(R.id.store_tab_1).setSelected(false);
            headerView.findViewById(R.id.store_tab_2).setSelected(false);
            headerView.findViewById(R.id.store_tab_3).setSelected(false);
            headerView.findViewById(R.id.store_tab_4).setSelected(false);
            headerView.findViewById(R.id.store_tab_5).setSelected(false);
            headerView.findViewById(R.id.store_tab_6).setSelected(false);
            headerView.findViewById(R.id.store_tab_7).setSelected(false);
            headerView.findViewById(R.id.store_tab_8).setSelected(false);
        }
        if (footerView != null) {

            footerView.findViewById(R.id.text_type_item_1).setSelected(false);
            footerView.findViewById(R.id.text_type_item_2).setSelected(false);
            footerView.findViewById(R.id.text_type_item_3).setSelected(false);
            footerView.findViewById(R.id.text_type_item_4).setSelected(false);
            footerView.findViewById(R.id.text_type_item_5).setSelected(false);
            footerView.findViewById(R.id.text_type_item_6).setSelected(false);
            footerView.findViewById(R.id.text_type_item_9).setSelected(false);
            footerView.findViewById(R.id.text_type_item_10).setSelected(false);
        }
    }

    /**
     * Accepts null because findViewById returns null for an id the header or footer layout lacks,
     * and several callers pass such results straight in.
     */
    private void setSelectedState(View selectedView, boolean isSelectedRequested) {
        if (selectedView != null) {
            selectedView.setSelected(isSelectedRequested);
        }
    }

    /**
     * Handles taps on moreView and on ranking rows; the header and the other footers were added as
     * not selectable, so their taps do not arrive here.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // rankingAdapter is null after onDestroy.
        if (null == rankingAdapter) {
            return;
        }

        if (v == moreView) {
            // The cache key uses the same term, ALL and category values the loader received. If
            // the cache for that key has expired, the list is hidden and reloaded from index 0
            // after 400 ms instead of fetching the next page.
            String loadKey = CmsCursorLoader.buildPrefKey(currentTerm, "ALL",
                    currentCategory);
            boolean isRefresh = CmsCursorLoader.isCacheExpiredFor(appContext,
                    101, loadKey);
            if (isRefresh) {
                showList(false);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (errorLayout != null) {
                            errorLayout.setVisibility(View.GONE);
                        }
                        restartRankingLoader(currentTerm, currentCategory, 0);
                    }
                }, 400);

            } else {
                // A visible progress bar means a page request is already running, so a second tap
                // is ignored.
                if(moreView.findViewById(R.id.read_more_progress).getVisibility() == View.VISIBLE){
                    return;
                }
                // Loader開始（API実行）
                showMoreProgress(true);
                // The next page starts at the number of rows already shown; e.g. with 50 rows the
                // loader gets param_4 "50".
                int pageStartIndex = rankingAdapter.getCount();
                restartRankingLoader(currentTerm, currentCategory, pageStartIndex);
            }
        } else {
            Intent intent = new Intent(appContext, StoreTrackArtistActivity.class);
            // The list's own adapter wraps the header and footers, so position counts the header
            // row, and header or footer positions give no cursor.
            Cursor cursor = (Cursor) l.getAdapter().getItem(position);
            if (cursor == null) {
                return;
            }

            String mediaType = cursor.getString(cursor.getColumnIndex("type"));
            // Albums, hi-res included, open the detail screen by album id with the album flag set;
            // every other type opens it by music id with a page index chosen from the type.
            if (TextUtils.equals(mediaType, "ALBUM")
                    || TextUtils.equals(mediaType, "HIRES_ALBUM")) {
                String targetKey = "album_id";
                intent.putExtra("key_value_album_id",
                        cursor.getString(cursor.getColumnIndex(targetKey)));
                intent.putExtra("key_value_album_flag", true);
            } else {
                // A ALVONO row is treated as a single, so it opens the track page with page -1,
                // like SINGLE and HIRES_SINGLE.
                if (TextUtils.equals(mediaType, "ALVONO")) {
                    mediaType = "SINGLE";
                }
                cursor.getString(cursor.getColumnIndex("holds"));
                String targetKey = "music_id";
                intent.putExtra("key_value_music_id",
                        cursor.getString(cursor.getColumnIndex(targetKey)));
                int selectedPage;
                // Page index by type: SINGLE and HIRES_SINGLE give -1, VIDEO 1, RINGTONE 2, VOICE
                // 3, RBT 4, and any other type -1.
                if (TextUtils.equals(mediaType, "SINGLE")
                        || TextUtils.equals(mediaType, "HIRES_SINGLE")) {
                    selectedPage = -1;
                } else if (TextUtils.equals(mediaType, "VIDEO")) {
                    selectedPage = 1;
                } else if (TextUtils.equals(mediaType, "RINGTONE")) {
                    selectedPage = 2;
                } else if (TextUtils.equals(mediaType, "VOICE")) {
                    selectedPage = 3;
                } else if (TextUtils.equals(mediaType, "RBT")) {
                    selectedPage = 4;
                } else {
                    selectedPage = -1;
                }
                intent.putExtra("key_value_select_page", selectedPage);
            }
            startActivity(intent);
        }
    }

    /**
     * Swaps the "read more" label for a progress bar and back. While loading, the frame gets a
     * transparent background; when done, it gets list_selector_wh again. Nothing changes unless
     * all three views are found.
     */
    private void showMoreProgress(boolean showRequired) {
        if (moreView != null) {
            ProgressBar progress = (ProgressBar) moreView.findViewById(R.id.read_more_progress);
            TextView text = (TextView) moreView.findViewById(R.id.read_more_text);
            RelativeLayout frame = (RelativeLayout) moreView.findViewById(R.id.read_more_frame);
            if (progress != null && text != null && frame != null) {
                if (showRequired) {
                    text.setVisibility(View.INVISIBLE);
                    progress.setVisibility(View.VISIBLE);
                    frame.setBackgroundResource(android.R.color.transparent);
                } else {
                    text.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.INVISIBLE);
                    frame.setBackgroundResource(R.drawable.list_selector_wh);
                }
            }
        }
    }

    /**
     * Keeps the given category and term when they are not empty and updates the
     * tab and term selection.
     * 
     * @param category
     * @param term
     */
    private void updateRanking(String category, String term) {

        // Empty values keep the stored term or category, but the selection helpers below still get
        // the raw arguments, so an empty category leaves every tab cleared.
        if (!TextUtils.isEmpty(term)) {
            this.currentTerm = term;
        }

        if (!TextUtils.isEmpty(category)) {
            this.currentCategory = category;
        }

        // category updated
        clearTabSelection();
        updateTabSelection(category);

        // term updated
        clearTermSelection();
        updateTermSelection(term);
    }

    /**
     * Selects the header tab and footer item for a category. The settings links are shown only for
     * ALVONO, RINGTONE and HIRES_SINGLE. An unknown category selects nothing and leaves link
     * visibility unchanged. Nothing happens until both header and footer exist.
     */
    private void updateTabSelection(String category) {
        TextView tabTextView = null;
        TextView itemTextView = null;

        if (headerView != null && footerView != null) {
            if (TextUtils.equals(category, "ALVONO")) {
                tabTextView = (TextView) headerView.findViewById(R.id.store_tab_1);
                itemTextView = (TextView) footerView.findViewById(R.id.text_type_item_1);

                Handler handler = new Handler(Looper.getMainLooper());

                footerLinkButton.setVisibility(View.VISIBLE);
                setRankingLinkVisibility(View.VISIBLE);

            } else if (TextUtils.equals(category, "ALBUM")) {
                tabTextView = (TextView) headerView.findViewById(R.id.store_tab_2);
                itemTextView = (TextView) footerView.findViewById(R.id.text_type_item_2);

                footerLinkButton.setVisibility(View.GONE);
                setRankingLinkVisibility(View.GONE);

            } else if (TextUtils.equals(category, "VIDEO")) {
                tabTextView = (TextView) headerView.findViewById(R.id.store_tab_3);
                itemTextView = (TextView) footerView.findViewById(R.id.text_type_item_3);

                footerLinkButton.setVisibility(View.GONE);
                setRankingLinkVisibility(View.GONE);

            } else if (TextUtils.equals(category, "RINGTONE")) {
                tabTextView = (TextView) headerView.findViewById(R.id.store_tab_4);
                itemTextView = (TextView) footerView.findViewById(R.id.text_type_item_4);

                footerLinkButton.setVisibility(View.VISIBLE);
                setRankingLinkVisibility(View.VISIBLE);

            } else if (TextUtils.equals(category, "VOICE")) {
                tabTextView = (TextView) headerView.findViewById(R.id.store_tab_5);
                itemTextView = (TextView) footerView.findViewById(R.id.text_type_item_5);

                footerLinkButton.setVisibility(View.GONE);
                setRankingLinkVisibility(View.GONE);

            } else if (TextUtils.equals(category, "RBT")) {
                tabTextView = (TextView) headerView.findViewById(R.id.store_tab_6);
                itemTextView = (TextView) footerView.findViewById(R.id.text_type_item_6);

                footerLinkButton.setVisibility(View.GONE);
                setRankingLinkVisibility(View.GONE);

            } else if (TextUtils.equals(category, "HIRES_SINGLE")) {
                tabTextView = (TextView) headerView.findViewById(R.id.store_tab_7);
                itemTextView = (TextView) footerView.findViewById(R.id.text_type_item_9);

                footerLinkButton.setVisibility(View.VISIBLE);
                setRankingLinkVisibility(View.VISIBLE);

            } else if (TextUtils.equals(category, "HIRES_ALBUM")) {
                tabTextView = (TextView) headerView.findViewById(R.id.store_tab_8);
                itemTextView = (TextView) footerView.findViewById(R.id.text_type_item_10);

                footerLinkButton.setVisibility(View.GONE);
                setRankingLinkVisibility(View.GONE);
            }

            // Both calls accept null, which is what an unknown category leaves here.
            setSelectedState(tabTextView, true);
            setSelectedState(itemTextView, true);
        }
    }

    /**
     * Marks the chosen term in both header and footer and moves the term spinner to match. An
     * unknown term marks no item but puts the spinner at position 0. The header lookups use the
     * footer's ids and may find nothing, which setSelectedState allows.
     */
    private void updateTermSelection(String term) {

        TextView topTabTextView = null;
        TextView bottomTabTextView = null;

        if (headerView != null && footerView != null) {
            TextView tabTerm1 = (TextView) headerView.findViewById(R.id.text_term_daily);
            TextView tabTerm2 = (TextView) headerView.findViewById(R.id.text_term_weekly);
            TextView tabTerm3 = (TextView) headerView.findViewById(R.id.text_term_monthly);
            TextView itemTerm1 = (TextView) footerView.findViewById(R.id.text_term_daily);
            TextView itemTerm2 = (TextView) footerView.findViewById(R.id.text_term_weekly);
            TextView itemTerm3 = (TextView) footerView.findViewById(R.id.text_term_monthly);

            if (TextUtils.equals(term, "DAILY")) {
                topTabTextView = tabTerm1;
                bottomTabTextView = itemTerm1;
            } else if (TextUtils.equals(term, "WEEKLY")) {
                topTabTextView = tabTerm2;
                bottomTabTextView = itemTerm2;
            } else if (TextUtils.equals(term, "MONTHLY")) {
                topTabTextView = tabTerm3;
                bottomTabTextView = itemTerm3;
            }
            setSelectedState(topTabTextView, true);
            setSelectedState(bottomTabTextView, true);

            if (termSpinner != null) {
                int selectedPosition = 0;
                if (!TextUtils.isEmpty(term)) {
                    if (term.equals("DAILY")) {
                        selectedPosition = 0;
                    } else if (term.equals("WEEKLY")) {
                        selectedPosition = 1;
                    } else if (term.equals("MONTHLY")) {
                        selectedPosition = 2;
                    } else {
                        selectedPosition = 0;
                    }
                }
                // setSelection(position, false) leaves termSpinnerEventPending alone; when the
                // position already matches, the spinner sends no callback.
                termSpinner.setSelection(selectedPosition, false);
            }
        }
    }

    /**
     * Builds the two header lines from the loaded category and term. The title is the category
     * label, a space, the term label and the ranking word; the period line comes from the cursor's
     * _from and _to values. E.g. ALBUM with WEEKLY gives the album label, a space, the weekly
     * label and the ranking word.
     */
    private void updateHeaderText(String category, String term, String from, String to) {
        String timeStr = null;
        StringBuilder sb = new StringBuilder();
        if (headerView != null) {
            TextView titleTextView = (TextView) headerView.findViewById(R.id.text_search_type);
            TextView periodView = (TextView) headerView
                    .findViewById(R.id.text_data_collection_period);

            // 上段
            if (TextUtils.equals(category, "ALVONO")) {
                sb.append(getString(R.string.type_single));
            } else if (TextUtils.equals(category, "ALBUM")) {
                sb.append(getString(R.string.type_album));
            } else if (TextUtils.equals(category, "VIDEO")) {
                sb.append(getString(R.string.type_videoclip));
            } else if (TextUtils.equals(category, "RINGTONE")) {
                sb.append(getString(R.string.type_ringtone));
            } else if (TextUtils.equals(category, "VOICE")) {
                sb.append(getString(R.string.type_voice));
            } else if (TextUtils.equals(category, "HIRES_SINGLE")) {
                sb.append(getString(R.string.type_hires_single));
            } else if (TextUtils.equals(category, "HIRES_ALBUM")) {
                sb.append(getString(R.string.type_hires_album));
            } else {
                // RBT and any category not listed above get the type_call label.
                sb.append(getString(R.string.type_call));
            }

            sb.append(" ");

            // 中段
            if (TextUtils.equals(term, "DAILY")) {
                sb.append(getString(R.string.daily));

                // DAILY shows the from date as M/d. WEEKLY fills term_weekly with from and with to
                // shifted by an offset of -1. Every other term, MONTHLY included, shows from as
                // yyyy/M.
                timeStr = AdvertisingHelper.formatDate("M/d", from);
            } else if (TextUtils.equals(term, "WEEKLY")) {
                sb.append(getString(R.string.weekly));

                timeStr = getString(R.string.term_weekly,
                        AdvertisingHelper.formatDate("M/d", from),
                        AdvertisingHelper.formatDateWithOffset("M/d", to, -1));
            } else {
                sb.append(getString(R.string.monthly));

                timeStr = AdvertisingHelper.formatDate("yyyy/M", from);
            }

            sb.append(getString(R.string.ranking));
            titleTextView.setText(sb.toString());

            // 下段
            String dataCollectionPeriod = getString(R.string.data_collection_period, timeStr);
            // An empty result passes an empty from, which hides the period line.
            if (TextUtils.isEmpty(from)) {
                periodView.setVisibility(View.GONE);
            } else {
                periodView.setVisibility(View.VISIBLE);
                periodView.setText(dataCollectionPeriod);
            }

        }
    }

    /**
     * Each category tab shares a case with its footer type item. A case switches only when its
     * category differs from currentCategory and then reloads page 0 with the current term. The
     * other cases open settings, trends, external pages or a retry after an error.
     */
    @Override
    public void onClick(View v) {
        String selectedCategory = currentCategory;
        String selectedTerm = currentTerm;
        switch (v.getId()) {
            case R.id.store_tab_1:
            case R.id.text_type_item_1:
                if (headerView == null) {
                    break;
                }
                // switchTabIfChanged marks only the header tab; updateTabSelection marks the
                // footer item once the load finishes. currentCategory stays unchanged until then,
                // so a second tab tapped before that is compared with the old category.
                if (switchTabIfChanged(selectedCategory, "ALVONO",
                        headerView.findViewById(R.id.store_tab_1))) {
                    restartRankingLoader(selectedTerm, "ALVONO", 0);
                }
                break;
            case R.id.store_tab_2:
            case R.id.text_type_item_2:
                if (headerView == null) {
                    break;
                }
                if (switchTabIfChanged(selectedCategory, "ALBUM",
                        headerView.findViewById(R.id.store_tab_2))) {
                    restartRankingLoader(selectedTerm, "ALBUM", 0);
                }
                break;
            case R.id.store_tab_3:
            case R.id.text_type_item_3:
                if (headerView == null) {
                    break;
                }
                if (switchTabIfChanged(selectedCategory, "VIDEO",
                        headerView.findViewById(R.id.store_tab_3))) {
                    restartRankingLoader(selectedTerm, "VIDEO", 0);
                }
                break;

            case R.id.store_tab_4:
            case R.id.text_type_item_4:
                if (headerView == null) {
                    break;
                }
                if (switchTabIfChanged(selectedCategory, "RINGTONE",
                        headerView.findViewById(R.id.store_tab_4))) {
                    restartRankingLoader(selectedTerm, "RINGTONE", 0);
                }
                break;

            case R.id.store_tab_5:
            case R.id.text_type_item_5:
                if (headerView == null) {
                    break;
                }
                if (switchTabIfChanged(selectedCategory, "VOICE",
                        headerView.findViewById(R.id.store_tab_5))) {
                    restartRankingLoader(selectedTerm, "VOICE", 0);
                }

                break;

            case R.id.store_tab_6:
            case R.id.text_type_item_6:
                if (headerView == null) {
                    break;
                }
                if (switchTabIfChanged(selectedCategory, "RBT",
                        headerView.findViewById(R.id.store_tab_6))) {
                    restartRankingLoader(selectedTerm, "RBT", 0);
                }
                break;
            case R.id.rankingFooterLinkPush:
            case R.id.rankingLinkPush: {
                // Both settings links open SettingsActivity with CLEAR_TOP and a marker action,
                // then finish the host activity.
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setAction("from_ranking_store");
                startActivity(intent);
                getActivity().finish();
                break;
            }
            case R.id.text_type_item_7:
                addFragment(new StoreTrendsListFragment());
                break;
            case R.id.text_type_item_8:
                // Opens the external ranking URL in a browser through setActivityTitle.
                setActivityTitle(ExternalUrls.getMoelodyDailyRankingUrl(appContext));
                break;
            case R.id.text_type_item_9:
            case R.id.store_tab_7:
                // カテゴリー変更
                if (headerView == null) {
                    break;
                }
                if (switchTabIfChanged(selectedCategory, "HIRES_SINGLE",
                        headerView.findViewById(R.id.store_tab_7))) {
                    restartRankingLoader(selectedTerm, "HIRES_SINGLE", 0);
                }
                break;
            case R.id.text_type_item_10:
            case R.id.store_tab_8:
                if (headerView == null) {
                    break;
                }
                if (switchTabIfChanged(selectedCategory, "HIRES_ALBUM",
                        headerView.findViewById(R.id.store_tab_8))) {
                    restartRankingLoader(selectedTerm, "HIRES_ALBUM", 0);
                }
                break;
            // A tag of 1 sends the user to help instead of retrying. Any other tag hides the list
            // and, after 400 ms, hides the error layout and reloads the current term and category
            // from index 0.
            case R.id.error_button: {
                // エラーボタン
                if (((Integer) v.getTag()).intValue() == 1) {
                    Activity activity = getActivity();
                    if (activity instanceof BaseActivity) {
                        ((BaseActivity) activity).openHelpUrl(false);
                    }
                    break;
                }
                showList(false);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (errorLayout != null) {
                            errorLayout.setVisibility(View.GONE);
                        }
                        restartRankingLoader(currentTerm, currentCategory, 0);
                    }
                }, 400);
                break;
            }
            case R.id.banner_hires_top_button: {
                // hires top ページを表示
                String url = ExternalUrls.getHiresTopUrl(getActivity());
                Logger.logDebug("StoreRankingFragment", "HiresTopUrl = " + url);
                // The URL goes in as the data of an intent with no action, and
                // BaseActivity.handleIntent routes it.
                Intent intent2 = new Intent(null, Uri.parse(url));
                BaseActivity activity = (BaseActivity) getActivity();
                activity.handleIntent(intent2, false);
                break;
            }
            default:
                break;
        }

    }

    /**
     * Returns true and updates the visible state only when itemCategory differs from the category
     * passed in: the list is hidden, all tabs are cleared and tabView is marked. The same category
     * returns false and changes nothing, so tapping the active tab again does not reload.
     */
    private boolean switchTabIfChanged(String currentCategory, String itemCategory, View tabView) {
        boolean isChanged = false;
        if (!TextUtils.equals(itemCategory, currentCategory)) {
            showList(false);
            // カテゴリー変更
            clearTabSelection();
            setSelectedState(tabView, true);

            isChanged = true;
        }
        return isChanged;
    }

    /**
     * Restarts loader 101 with a new request; restartLoader sets aside a load still in progress in
     * favour of the new one. Only StoreActivity and AlarmScreenReleaseActivity hosts are handled;
     * with any other host the call does nothing.
     */
    private void restartRankingLoader(String term, String category, int pageStartIndex) {
        FragmentActivity activity = getActivity();
        if (activity instanceof StoreActivity || activity instanceof AlarmScreenReleaseActivity) {
            LoaderManager loaderManager = activity.getSupportLoaderManager();
            Bundle loadArgs = new Bundle(5);
            loadArgs.putInt("key_data_load_target_flag", 101);
            loadArgs.putString("param_1", term);
            loadArgs.putString("param_2", "ALL");
            loadArgs.putString("param_3", category);
            loadArgs.putString("param_4", String.valueOf(pageStartIndex));
            loaderManager.restartLoader(101, loadArgs, this);
        }
    }

    /**
     * Used by both the genre spinner and the footer genre items. The new fragment gets the label
     * as its title, the genre key and the term currently shown.
     */
    private void openGenreTab(String genreTitle, String genreString, String term) {
        StoreGenreTabFragment frag = new StoreGenreTabFragment();
        Bundle args = new Bundle();
        args.putString("key_title", genreTitle);
        args.putInt("key_display_type", 1);
        args.putString("key_genre", genreString);
        args.putString("key_ranking_term", term);
        frag.setArguments(args);
        addFragment(frag);
    }

    /**
     * Reloads for the chosen term only while termSpinnerEventPending is false. Otherwise the
     * callback counts as caused by code: if sSpinnerEventSkipped is false, pending flips to false
     * and the next callback counts as a user choice; if it is true, only that flag is reset. E.g.
     * after termClickListener sets pending and calls setSelection(1, false), that callback is
     * absorbed, and the user's next pick reloads.
     */
    private AdapterView.OnItemSelectedListener termSpinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            // Disable prompt item
            View v = parent.getChildAt(0);
            v.setVisibility(View.GONE);

            if (!termSpinnerEventPending) {
                switch (position) {
                    case 0:
                        // Each case hides the list, marks the footer and header items for its
                        // term, and reloads page 0 with the current category; currentTerm changes
                        // only when the load finishes. If the header lacks the item, the footer
                        // item is simply marked again.
                        showList(false);
                        // 期間：デイリー変更
                        clearTermSelection();
                        TextView view1 = null;
                        TextView tab1 = null;
                        if (footerView != null) {
                            view1 = (TextView) footerView.findViewById(R.id.text_term_daily);
                        }
                        setSelectedState(view1, true);
                        if (headerView != null) {
                            tab1 = (TextView) headerView.findViewById(R.id.text_term_daily);
                        } else {
                            tab1 = view1;
                        }
                        setSelectedState(tab1, true);
                        restartRankingLoader("DAILY", currentCategory, 0);
                        break;
                    case 1:
                        showList(false);
                        // 期間：ウィークリー変更
                        clearTermSelection();
                        TextView view2 = null;
                        TextView tab2 = null;
                        if (footerView != null) {
                            view2 = (TextView) footerView.findViewById(R.id.text_term_weekly);
                        }
                        setSelectedState(view2, true);
                        if (headerView != null) {
                            tab2 = (TextView) headerView.findViewById(R.id.text_term_weekly);
                        } else {
                            tab2 = view2;
                        }
                        setSelectedState(tab2, true);
                        restartRankingLoader("WEEKLY", currentCategory, 0);

                        break;
                    case 2:
                        showList(false);
                        // 期間：マンスリー変更
                        clearTermSelection();
                        TextView view3 = null;
                        TextView tab3 = null;
                        if (footerView != null) {
                            view3 = (TextView) footerView.findViewById(R.id.text_term_monthly);
                        }
                        setSelectedState(view3, true);
                        if (headerView != null) {
                            tab3 = (TextView) headerView.findViewById(R.id.text_term_monthly);
                        } else {
                            tab3 = view3;
                        }
                        setSelectedState(tab3, true);
                        restartRankingLoader("MONTHLY", currentCategory, 0);
                        break;
                    default:
                        break;
                }
            } else {
                if (!sSpinnerEventSkipped) {
                    termSpinnerEventPending = !termSpinnerEventPending;
                } else {
                    sSpinnerEventSkipped = sSpinnerEventSkipped ? false : true;
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    };

    /**
     * Footer term items. Tapping the term that is already current does nothing. Otherwise the item
     * reloads the same way the spinner does and then moves the spinner to match. The year item
     * opens an external page instead.
     */
    private final View.OnClickListener termClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String currentItem = currentTerm;

            switch (v.getId()) {
                case R.id.text_term_daily:
                    if (!TextUtils.equals(currentItem, "DAILY")) {
                        showList(false);
                        // 期間：デイリー変更
                        clearTermSelection();
                        TextView view1 = null;
                        TextView tab1 = null;
                        if (footerView != null) {
                            view1 = (TextView) footerView.findViewById(R.id.text_term_daily);
                        }
                        setSelectedState(view1, true);
                        if (headerView != null) {
                            tab1 = (TextView) headerView.findViewById(R.id.text_term_daily);
                        } else {
                            tab1 = view1;
                        }
                        setSelectedState(tab1, true);
                        restartRankingLoader("DAILY", currentCategory, 0);
                        // Pending is set before setSelection so that the callback it triggers is
                        // absorbed and does not start a second load for the same term.
                        termSpinnerEventPending = true;
                        termSpinner.setSelection(0, false);
                    }
                    break;
                case R.id.text_term_weekly:
                    if (!TextUtils.equals(currentItem, "WEEKLY")) {
                        showList(false);
                        // 期間：ウィークリー変更
                        clearTermSelection();
                        TextView view2 = null;
                        TextView tab2 = null;
                        if (footerView != null) {
                            view2 = (TextView) footerView.findViewById(R.id.text_term_weekly);
                        }
                        setSelectedState(view2, true);
                        if (headerView != null) {
                            tab2 = (TextView) headerView.findViewById(R.id.text_term_weekly);
                        } else {
                            tab2 = view2;
                        }
                        setSelectedState(tab2, true);
                        restartRankingLoader("WEEKLY", currentCategory, 0);
                        termSpinnerEventPending = true;
                        termSpinner.setSelection(1, false);
                    }
                    break;
                case R.id.text_term_monthly:
                    if (!TextUtils.equals(currentItem, "MONTHLY")) {
                        showList(false);
                        // 期間：マンスリー変更
                        clearTermSelection();
                        TextView view3 = null;
                        TextView tab3 = null;
                        if (footerView != null) {
                            view3 = (TextView) footerView.findViewById(R.id.text_term_monthly);
                        }
                        setSelectedState(view3, true);
                        if (headerView != null) {
                            tab3 = (TextView) headerView.findViewById(R.id.text_term_monthly);
                        } else {
                            tab3 = view3;
                        }
                        setSelectedState(tab3, true);
                        restartRankingLoader("MONTHLY", currentCategory, 0);
                        termSpinnerEventPending = true;
                        termSpinner.setSelection(2, false);
                    }
                    break;

                case R.id.text_term_year:
                    setActivityTitle(ExternalUrls.getYearRankingsUrl(appContext));
                    break;

                default:
                    break;
            }

        }
    };

    /**
     * The genre key is looked up from the tapped item's displayed text through RankingGenre. Only
     * items 2 to 15 carry this listener and all of them open a genre tab; the tapped view is then
     * marked selected.
     */
    private final View.OnClickListener genreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView text = ((TextView) v);
            String genreTitle = text.getText().toString();

            String genre = RankingGenre.getGenreKey(appContext, genreTitle);

            switch (v.getId()) {
                case R.id.text_genre_item_2:
                case R.id.text_genre_item_3:
                case R.id.text_genre_item_4:
                case R.id.text_genre_item_5:
                case R.id.text_genre_item_6:
                case R.id.text_genre_item_7:
                case R.id.text_genre_item_8:
                case R.id.text_genre_item_9:
                case R.id.text_genre_item_10:
                case R.id.text_genre_item_11:
                case R.id.text_genre_item_12:
                case R.id.text_genre_item_13:
                case R.id.text_genre_item_14:
                case R.id.text_genre_item_15:
                    openGenreTab(genreTitle, genre, currentTerm);
                    break;
                default:
                    break;
            }

            setSelectedState(v, true);
        }
    };

    /**
     * Creates a CmsCursorLoader only when the bundle carries a non-negative
     * key_data_load_target_flag; a missing flag reads as -1 and gives null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        int loaderFlag = args.getInt("key_data_load_target_flag", -1);
        Loader<Cursor> loader = null;
        if (loaderFlag > -1) {
            loader = new CmsCursorLoader(appContext, args);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw LoaderCallbacks signature passes an Object, and this cast expects the Cursor
        // from CmsCursorLoader.
        applyRankingCursor(loader, (Cursor) data);
    }

    /**
     * Applies a finished load. The term, category and start index are read back from the loader
     * itself rather than from the fields, so the header and selection show what was actually
     * loaded, even when a newer choice is already being fetched.
     */
    public void applyRankingCursor(Loader<Cursor> loader, Cursor data) {
        if (rankingAdapter != null) {
            CmsCursorLoader cmsCursorLoader = (CmsCursorLoader) loader;
            String term = cmsCursorLoader.getFirstParam();
            String category = cmsCursorLoader.getThirdParam();
            String pageIndex = cmsCursorLoader.getFourthParam();

            int endOfRanking = 0;
            String from = null;
            String to = null;
            // The page request has ended, so the "read more" label comes back.
            showMoreProgress(false);
            if (errorLayout != null) {
                errorLayout.setVisibility(View.GONE);
            }

            // All three footers are removed so they can be added again below the rows in a fixed
            // order: errorView only when the result is empty, then moreView, then footerView.
            if (errorView != null) {
                listView.removeFooterView(errorView);
                listView.removeFooterView(moreView);
                listView.removeFooterView(footerView);
            }
            rankingAdapter.setMediaType(category);
            rankingAdapter.swapCursor(data);

            // エラーレスポンスの場合
            handleCursorError(data);

            // Cursor付加情報
            Bundle bundle = data != null ? data.getExtras() : null;
            if (null != bundle) {
                bundle.getInt("error_response_type", 0);
                bundle.getString("error_response_code");
                bundle.getString("error_response_message");
            }

            // _from and _to are read from the first row and end_of_ranking from the last row; a
            // value of 1 means no further page. A null or empty cursor shows errorView, clears the
            // dates and counts as the end.
            if (data != null && data.getCount() > 0) {
                data.moveToFirst();
                from = data.getString(data.getColumnIndex("_from"));
                to = data.getString(data.getColumnIndex("_to"));

                data.moveToLast();
                endOfRanking = data.getInt(data.getColumnIndex("end_of_ranking"));

                listView.addFooterView(moreView);
                listView.addFooterView(footerView, null, false);

            } else {
                listView.addFooterView(errorView, null, false);
                listView.addFooterView(moreView);
                listView.addFooterView(footerView, null, false);
                from = "";
                to = "";
                endOfRanking = 1;
            }

            updateHeaderText(category, term, from, to);
            // When the category or the term changed, or this was a first page (param_4 of 0), the
            // list scrolls to the top after layout, and with more pages left the two footers are
            // added again in order. Later pages of the same ranking keep the scroll position; e.g.
            // param_4 "50" for the current term and category skips this block.
            if (!TextUtils.equals(category, currentCategory)
                    || !TextUtils.equals(term, currentTerm)
                    || (!TextUtils.isEmpty(pageIndex) ? (Integer.valueOf(pageIndex) == 0)
                            : false)) {
                if (listView == null) {
                    return;
                }
                if (endOfRanking == 1) {
                    listView.removeFooterView(moreView);
                } else {
                    listView.removeFooterView(moreView);
                    listView.removeFooterView(footerView);
                    listView.addFooterView(moreView);
                    listView.addFooterView(footerView, null, false);
                }
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        ListView l = listView;
                        if (l != null) { // Avoids NPE on this thread
                            l.setSelection(0);
                        }
                    }
                });
            }
            // Updates ranking
            updateRanking(category, term);

            // 次のページがなければ、更に見るボタンを除去
            if (moreView != null && endOfRanking == 1) {
                if (listView != null) {
                    listView.removeFooterView(moreView);
                }
            }
            // The list is shown 600 ms later on the main looper; if the view is gone by then,
            // showList ignores the failure.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showList(true);
                }
            }, 600);
            // トラッキング ランキング稼動時間
            if (displayTimer != null) {
                displayTimer.reportDisplayTime(2);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's reference to the old cursor once the loader resets its data.
        if (rankingAdapter != null) {
            rankingAdapter.swapCursor(null);
        }
    }

    /**
     * Hands the cursor to ErrorResponseHandler when the host is a BaseActivity; returns false for
     * a null cursor or any other host.
     */
    private boolean handleCursorError(Cursor cursor) {
        if (cursor != null) {
            Activity activity = getActivity();
            if (activity instanceof BaseActivity) {
                return ErrorResponseHandler.handleCursorError((BaseActivity) activity, cursor);
            }
        }
        return false;
    }

    /**
     * Finds the standard ListFragment progress bar and list by their android ids and gives their
     * parent containers fixed numeric ids. The cast needs the progress bar's parent to be a
     * LinearLayout; the list's parent gets an id only if it is a ViewGroup.
     */
    private void assignListIds(View v) {
        // 標準 ListFragment ListView 関連コンポーネントID
        android.widget.ProgressBar progress = (android.widget.ProgressBar) v.findViewById(
                android.R.id.progress);
        LinearLayout pframe = (LinearLayout) progress.getParent();
        pframe.setId(16711682);

        ListView listView = (ListView) v.findViewById(android.R.id.list);
        if (listView.getParent() instanceof ViewGroup) {
            ((ViewGroup) listView.getParent()).setId(16711683);
        }
    }

    /**
     * Adapter row callback, where flag holds the id of the tapped view inside the row. Only the
     * jacket image opens a trial player, using the row's type and term columns.
     */
    @Override
    public void onItemClick(View view, int position, int flag) {
        switch (flag) {
            case R.id.layout_cma_jacket_image:
                if (null != rankingAdapter) {
                    Cursor cursor = (Cursor) rankingAdapter.getItem(position);
                    if (cursor != null && cursor.getCount() > 0) {
                        String type = cursor.getString(cursor.getColumnIndex("type"));
                        String term = cursor.getString(cursor.getColumnIndex("term"));
                        showTrialPlayer(cursor, position, type, term);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Albums, hi-res included, play through showAlbumTrial by album id. Other types build a
     * playlist from every row whose trial column is 1 and open it at the tapped row's place in
     * that list. VIDEO uses the video player; every other type uses the audio player.
     */
    private void showTrialPlayer(Cursor cursor, int position, String category, String term) {
        if (!TextUtils.equals(category, "ALBUM")
                && !TextUtils.equals(category, "HIRES_ALBUM")) {
            // singleやビデオクリップは再生
            if (null != rankingAdapter) {
                ArrayList<TrialParcelable> trialData = new ArrayList<TrialParcelable>();
                Cursor adapterCursor = rankingAdapter.getCursor();
                int targetPosition = position;
                if (adapterCursor != null && adapterCursor.getCount() > 0) {
                    adapterCursor.moveToFirst();
                    // targetPosition drops by one for each row before the tapped one that cannot
                    // play. E.g. tapping row 3 when rows 0 and 2 have trial 0 puts rows 1 and 3 in
                    // the playlist, and targetPosition becomes 1, the tapped track's index.
                    do {
                        boolean isTarget = adapterCursor.getInt(adapterCursor
                                .getColumnIndex("trial")) == 1;
                        if (isTarget) {
                            String typicalTrackId = null;
                            String typicalType = adapterCursor.getString(adapterCursor
                                    .getColumnIndex("typical_type"));
                            // A typical track id is passed only when both the row type and its
                            // typical_type are SINGLE; otherwise it stays null.
                            if (TextUtils.equals(category, "SINGLE")
                                    && TextUtils.equals(typicalType, "SINGLE")) {
                                String targetKey = "typical_track_id";
                                typicalTrackId = adapterCursor.getString(adapterCursor
                                        .getColumnIndex(targetKey));
                            }
                            String targetKey = "music_id";
                            String contentId = adapterCursor.getString(adapterCursor
                                    .getColumnIndex(targetKey));
                            String name = adapterCursor.getString(adapterCursor
                                    .getColumnIndex("music_title"));
                            String artistName = adapterCursor.getString(adapterCursor
                                    .getColumnIndex("artist_name"));
                            String imageUrl = adapterCursor.getString(adapterCursor
                                    .getColumnIndex("link_photo"));
                            String downloadUrl = adapterCursor.getString(adapterCursor
                                    .getColumnIndex("tieup"));
                            boolean isHires = false;
                            // For ALVONO the hi-res flag is true only when holds lists exactly one
                            // entry, HIRES_SINGLE; e.g. "HIRES_SINGLE" gives true and
                            // "SINGLE,HIRES_SINGLE" false. Other types count as hi-res only when
                            // the type is HIRES_SINGLE. holds is read from the cursor passed in,
                            // not from adapterCursor.
                            if ("ALVONO".equals(category)) {
                                String holds = cursor.getString(cursor
                                        .getColumnIndex("holds"));
                                if (!TextUtils.isEmpty(holds)) {
                                    String[] holdArray = holds.split(",");
                                    if (holdArray.length == 1
                                            && "HIRES_SINGLE".equals(holdArray[0])) {
                                        isHires = true;
                                    }
                                }
                            } else {
                                isHires = "HIRES_SINGLE".equals(category);
                            }
                            TrialParcelable trialParcelable = PlayerLauncher
                                    .createTrial(contentId, typicalTrackId, name, artistName,
                                            imageUrl, downloadUrl, isHires);
                            trialData.add(trialParcelable);
                        } else {
                            if (position > adapterCursor.getPosition()) {
                                // 試聴できない項目の分だけ再生位置を詰める
                                targetPosition--;
                            }
                        }
                    } while (adapterCursor.moveToNext());
                }
                // The list title names the term: DAILY and WEEKLY use their own labels, and any
                // other term uses the monthly label.
                String categoryTitle = TextUtils.equals(term, "DAILY") ? getString(R.string.daily)
                        : TextUtils.equals(term, "WEEKLY") ? getString(R.string.weekly)
                                : getString(R.string.monthly);
                String title = getString(R.string.trial_player_listtitle_ranking_track,
                        categoryTitle);
                if (TextUtils.equals(category, "VIDEO")) {
                    PlayerLauncher.showTrialVideoList(getFragmentManager(), title, trialData,
                            targetPosition);
                } else {
                    PlayerLauncher.showTrialPlayerList(getFragmentManager(), title, trialData,
                            targetPosition);
                }
            }
        } else { // アルバムの試聴
            showAlbumTrial(cursor, category);
        }
    }

    // アルバムIDで試聴プレイヤーを表示
    private void showAlbumTrial(Cursor cursor, String mediaType) {
        // album_id is read as an int and turned back into text for the player.
        int id = cursor.getInt(cursor.getColumnIndex("album_id"));
        PlayerLauncher.showTrialAlbumPlayer(getFragmentManager(), String.valueOf(id));
    }

    /**
     * Opens the given URL string in a browser through BaseActivity; does nothing while the
     * fragment is detached.
     */
    protected void setActivityTitle(String title) {
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).openBrowser(title);
        }
    }

    /**
     * ListFragment.setListShown throws IllegalStateException when its content view is not
     * available, as for delayed calls that arrive after the view is gone; such calls are ignored.
     */
    private void showList(boolean isVisible) {
        try {
            setListShown(isVisible);
        } catch (IllegalStateException e) {
        }
    }
}
