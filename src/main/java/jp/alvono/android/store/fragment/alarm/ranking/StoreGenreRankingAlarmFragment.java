/*
 * Shows a paged ranking of singles for one genre and one period. The data comes from a
 * CmsCursorLoader under loader id 105, whose arguments carry the period, the genre, the fixed type
 * "SINGLE" and a start offset. Lifecycle callbacks wrap the list in a header (period tabs and a
 * genre spinner), a "more" row and a footer (period, year, genre and type links), then start the
 * loader from the fragment arguments. Every later load goes through loadRanking, which restarts
 * the same loader. onLoadCompleted swaps the cursor into the adapter, rearranges the footers,
 * re-highlights the selection from the loaded rows and shows an error panel when nothing came
 * back.
 */
package jp.alvono.android.store.fragment.alarm.ranking;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.WazaBe.HoloEverywhere.ProgressBar;

import java.util.ArrayList;
import java.util.Arrays;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.StoreActivity;
import jp.alvono.android.store.StoreTrackArtistActivity;
import jp.alvono.android.store.fragment.BaseListFragment;
import jp.alvono.android.store.fragment.StoreTrendsListFragment;
import jp.alvono.android.store.fragment.adapter.RankingCursorAdapter;
import jp.alvono.android.store.fragment.adapter.RankingCursorAdapter.RankingItemClickListener;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.ExternalUrls;
import jp.alvono.android.store.util.RankingGenre;
import jp.alvono.android.store.util.ErrorResponseHandler;
import jp.alvono.android.store.util.DialogCallbacks.ResultCallback;
import jp.alvono.android.store.media.TrialParcelable;
import jp.alvono.android.store.media.CmsCursorLoader;
import jp.alvono.android.store.trial.PlayerLauncher;
import jp.alvono.android.store.purchase.PurchaseExecutor;

/**
 * ジャンル別ランキング（シングル）
 *
 */
public class StoreGenreRankingAlarmFragment extends BaseListFragment implements LoaderCallbacks, OnClickListener, RankingItemClickListener {

    /**
     * クラス名
     */
    public static final String TAG = StoreGenreRankingAlarmFragment.class.getSimpleName();
    /**
     * Set in onViewCreated and cleared in onDestroy; onActivityCreated looks it up with
     * getListView() only if it is still null.
     */
    private ListView listView;
    /**
     * Kept from onCreateView so the header, footer and more-row builders, which run later in
     * onViewCreated, can inflate their layouts.
     */
    private LayoutInflater inflater;
    /**
     * Holds the period tabs and the genre spinner. getTerm reads the current period from these
     * tabs, so the header decides which period most reloads request.
     */
    private View headerView;
    /**
     * Footer with period, year, genre and type links. It is added as a non-selectable footer and
     * is re-added below moreView whenever footers are rebuilt.
     */
    private View footerView;
    /**
     * Null until onViewCreated and again after onDestroy; onLoadCompleted and the click handlers
     * return early or skip work when it is null.
     */
    private RankingCursorAdapter adapter;
    private RelativeLayout errorLayout;
    /**
     * Its tag holds the error type that showError sets, which onClick reads to choose between
     * opening help and retrying.
     */
    private Button errorButton;
    /**
     * The selectable "more" footer row. onListItemClick compares the clicked view against it by
     * identity, and onLoadCompleted removes it when the last row reports end_of_ranking.
     */
    private View moreView;

    // ランキングデータ読み込み時に必要なフィルタ情報
    private String genre = "J_POP"; // ランキング・ジャンル
    /**
     * Record the genre and period of the last load. applyRanking sets them from loaded rows, and
     * an empty result restores them from the loader's parameters. The error retry reloads with
     * both, and paging reuses the genre.
     */
    private String term = "DAILY";  // 期間

    // フィルタ「ジャンル」変更を通知するコールバック
    private ResultCallback filterListener;
    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoadFinished(final Loader loader, final Object object) {
        // The loader callbacks are raw-typed here, so the delivered object is cast to Cursor
        // before the typed handler runs.
        onLoadCompleted(loader, (Cursor) object);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasTitle() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTitle() {
        return appContext.getString(R.string.genre);
    }

    /**
     * Keeps the inflater for the header, footer and more-row builders that onViewCreated calls
     * next. It also gives the list containers their ids through setupListIds before returning the
     * root view.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        this.inflater = inflater;
        View rootView = inflater.inflate(R.layout.fragment_store_ranking, container, false);
        setupListIds(rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onViewCreated normally runs first and has already set listView; this lookup only covers
        // the case where it has not.
        if (listView == null) {
            listView = getListView();
        }
        listView.setBackgroundResource(R.color.bg_color_gray);
        // An empty StateListDrawable as selector gives rows no press or focus highlight from the
        // list itself, and the divider is removed.
        listView.setSelector(new StateListDrawable());
        listView.setDivider(null);

        // These locals shadow the fields. A missing bundle keeps the defaults, and a missing or
        // empty key also falls back to them; for example, no "key_ranking_term" gives "DAILY".
        String genre = "J_POP";
        String term = "DAILY";
        Bundle bundle = getArguments();
        if (bundle != null) {
            // 引数が存在する場合は指定ジャンルのランキングを表示
            genre = bundle.getString("key_genre");
            if (TextUtils.isEmpty(genre)) {
                genre = "J_POP";
            }
            term = bundle.getString("key_ranking_term");
            if (TextUtils.isEmpty(term)) {
                term = "DAILY";
            }
        }

        // param_1 is the period, param_2 the genre, param_3 the type and param_4 the start offset
        // as a string, here "0" for the first page. The flag must be non-negative for
        // onCreateLoader to build a loader, and loadRanking builds the same shape.
        Bundle loaderArgs = new Bundle(5);
        loaderArgs.putInt("key_data_load_target_flag", 105);
        loaderArgs.putString("param_1", term);
        loaderArgs.putString("param_2", genre);
        loaderArgs.putString("param_3", "SINGLE");
        loaderArgs.putString("param_4", String.valueOf(0));

        // initLoader reuses an existing loader with id 105 and redelivers its data, so a recreated
        // view gets the last result without a new request. Later changes use restartLoader
        // instead.
        getActivity().getSupportLoaderManager().initLoader(105, loaderArgs, this);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        errorLayout = (RelativeLayout)view.findViewById(R.id.error_display);
        errorButton = (Button) view.findViewById(R.id.error_button);
        // The error button's click goes to this fragment's onClick, which branches on the tag that
        // showError sets.
        errorButton.setOnClickListener(this);

        // These builders need the inflater stored in onCreateView, and they must run before
        // applyRanking below, which looks up views inside headerView and footerView.
        headerView = createHeaderView();
        footerView = createFooterView();
        moreView = createMoreView();

        // setup list view
        listView = getListView();
        // The header and footer are added as non-selectable, while moreView is selectable so its
        // taps reach onListItemClick. Adding moreView first keeps it above the footer, and
        // onLoadCompleted restores that order when it re-adds them.
        listView.addHeaderView(headerView, null, false);
        listView.addFooterView(moreView);
        listView.addFooterView(footerView, null, false);

        String title = appContext.getString(R.string.store_genre_jpop);
        String genre = "J_POP";
        String ranking_period = "DAILY";
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Unlike onActivityCreated, missing keys here are not replaced by defaults. A null
            // term then reaches applyRanking, where it highlights no period tab and
            // updateTypeLabel falls through to the monthly label.
            title = bundle.getString("key_title");
            genre = bundle.getString("key_genre");
            ranking_period = bundle.getString("key_ranking_term");
        }

        // ジャンルと期間をそれぞれのテキストビューに反映
        applyRanking(genre, ranking_period);

        // ランキングリストビューのアダプター設定
        adapter = new RankingCursorAdapter(appContext,
                R.layout.adapter_store_ranking_item, null, false, this);
        // The adapter starts with no cursor; onLoadCompleted supplies one with swapCursor.
        listView.setAdapter(adapter);

        // Shows the progress state until the first load completes.
        setContentShown(false);
    }

    /**
     * Builds the list header and hides its tab group. Its three period tabs share
     * termClickListener with the footer's period links, and its spinner lists genres from
     * genre_ranking_list_array.
     */
    private View createHeaderView() {
        View view = inflater.inflate(R.layout.adapter_store_ranking_header, null, false);
        view.findViewById(R.id.layout_tab_groups).setVisibility(View.GONE);

        final TextView dailyView = (TextView) view.findViewById(R.id.text_term_daily);
        final TextView weeklyView = (TextView) view.findViewById(R.id.text_term_weekly);
        final TextView monthlyView = (TextView) view.findViewById(R.id.text_term_monthly);

        dailyView.setOnClickListener(termClickListener);
        weeklyView.setOnClickListener(termClickListener);
        monthlyView.setOnClickListener(termClickListener);

        final Spinner spinner = (Spinner)view.findViewById(R.id.spinner_item);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource
                (appContext,R.array.genre_ranking_list_array,R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view,
                    final int position, final long id) {

                // The spinner starts non-focusable (set below). The first selection event, such as
                // one triggered by setSelection in applyRanking, only turns focusable on and
                // returns without loading; later selections act.
                if (!spinner.isFocusable()) {
                    spinner.setFocusable(true);
                    return;
                }

                // Position 0 opens the all-genres store page instead of loading a ranking here.
                if (position == 0) {
                    selectAllGenres();
                } else {
                    setContentShown(false);
                    String genreName = (String)((Spinner)parent).getItemAtPosition(position);
                    // The rank is the item's index in the same string array the spinner shows; for
                    // example, the third entry gives 2, which RankingGenre maps to a genre key.
                    // The load uses the period selected in the header and offset 0.
                    int rank = Arrays.asList(getResources().getStringArray(R.array.genre_ranking_list_array)).indexOf(genreName);

                    // The listener receives result code 1 and the displayed genre name, not the
                    // key.
                    if (filterListener != null) {
                        filterListener.onResult(1, genreName);
                    }
                    loadRanking(RankingGenre.getGenreKeyByRank(rank), getTerm(), 0);
                }
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
            }
        });

        // Arms the one-time skip in onItemSelected.
        spinner.setFocusable(false);

        return view;
    }

    /**
     * Stores genre and term in the fields, then reflects them in the header label, the spinner
     * position and the period and genre highlights. selectTerm and selectGenre only add highlights
     * and never clear them, so onLoadCompleted clears genre highlights before calling this.
     */
    private void applyRanking(final String genre, final String term) {
        // ジャンルと期間をそれぞれのテキストビューに反映
        this.genre = genre;
        this.term = term;

        updateTypeLabel(term);

        final Spinner spinner = (Spinner)headerView.findViewById(R.id.spinner_item);
        // Changing the spinner selection can fire its listener; the focusable guard in
        // createHeaderView absorbs only the first such event.
        spinner.setSelection(RankingGenre.getRankByKey(genre));

        selectTerm(term);
        selectGenre(genre);
    }

    private View createMoreView() {
        return inflater.inflate(R.layout.adapter_store_ranking_item_more, null, false);
    }

    /**
     * Builds the footer. Its period links lose their icons and share termClickListener, and the
     * year link goes through the same listener to an external page. The fifteen genre links share
     * genreClickListener, the three type rows are hidden, and type items 7 and 8 route to this
     * fragment's onClick.
     */
    private View createFooterView() {
        // カスタムフッターの生成
        View view = inflater.inflate(R.layout.adapter_store_ranking_footer, null, false);

        final TextView dailyView = (TextView) view.findViewById(R.id.text_term_daily);
        final TextView weeklyView = (TextView) view.findViewById(R.id.text_term_weekly);
        final TextView monthlyView = (TextView) view.findViewById(R.id.text_term_monthly);

        // 複合ドローアブルを外す
        dailyView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        weeklyView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        monthlyView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        // クリックリスナーを設定する
        dailyView.setOnClickListener(termClickListener);
        weeklyView.setOnClickListener(termClickListener);
        monthlyView.setOnClickListener(termClickListener);

        view.findViewById(R.id.text_term_year).setOnClickListener(termClickListener);

        final TextView genre_jpop = (TextView) view.findViewById(R.id.text_genre_item_1);
        final TextView genre_jpop_2 = (TextView) view.findViewById(R.id.text_genre_item_2);
        final TextView genre_anime = (TextView) view.findViewById(R.id.text_genre_item_3);
        final TextView genre_jhiphop = (TextView) view.findViewById(R.id.text_genre_item_4);
        final TextView genre_jrock = (TextView) view.findViewById(R.id.text_genre_item_5);
        final TextView genre_jdance = (TextView) view.findViewById(R.id.text_genre_item_6);
        final TextView genre_other = (TextView) view.findViewById(R.id.text_genre_item_7);
        final TextView genre_wpop = (TextView) view.findViewById(R.id.text_genre_item_8);
        final TextView genre_whiphop = (TextView) view.findViewById(R.id.text_genre_item_9);
        final TextView genre_wrock = (TextView) view.findViewById(R.id.text_genre_item_10);
        final TextView genre_wdance = (TextView) view.findViewById(R.id.text_genre_item_11);
        final TextView genre_kpop = (TextView) view.findViewById(R.id.text_genre_item_12);
        final TextView genre_ballad = (TextView) view.findViewById(R.id.text_genre_item_13);
        final TextView genre_jazz = (TextView) view.findViewById(R.id.text_genre_item_14);
        final TextView genre_classic = (TextView) view.findViewById(R.id.text_genre_item_15);

        // 複合ドローアブルを外す
        genre_jpop_2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        genre_anime.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        genre_jhiphop.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        genre_jrock.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        genre_jdance.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        genre_other.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        genre_wpop.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        genre_whiphop.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        genre_wrock.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        genre_wdance.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        genre_kpop.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        genre_ballad.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        genre_jazz.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        genre_classic.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        // Genre item 1 keeps its compound drawable, unlike items 2 to 15. genreClickListener
        // treats it as the link to the all-genres page.
        genre_jpop.setOnClickListener(genreClickListener);
        genre_jpop_2.setOnClickListener(genreClickListener);
        genre_anime.setOnClickListener(genreClickListener);
        genre_jhiphop.setOnClickListener(genreClickListener);
        genre_jrock.setOnClickListener(genreClickListener);
        genre_jdance.setOnClickListener(genreClickListener);
        genre_other.setOnClickListener(genreClickListener);
        genre_wpop.setOnClickListener(genreClickListener);
        genre_whiphop.setOnClickListener(genreClickListener);
        genre_wrock.setOnClickListener(genreClickListener);
        genre_wdance.setOnClickListener(genreClickListener);
        genre_kpop.setOnClickListener(genreClickListener);
        genre_ballad.setOnClickListener(genreClickListener);
        genre_jazz.setOnClickListener(genreClickListener);
        genre_classic.setOnClickListener(genreClickListener);

        // 種別の行は非表示
        view.findViewById(R.id.type_table_row_1).setVisibility(View.GONE);
        view.findViewById(R.id.type_table_row_2).setVisibility(View.GONE);
        view.findViewById(R.id.type_table_row_3).setVisibility(View.GONE);

        view.findViewById(R.id.text_type_item_7).setOnClickListener(this);
        view.findViewById(R.id.text_type_item_8).setOnClickListener(this);

        return view;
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

    /**
     * Drops view references so late callbacks, such as posted runnables and loader results, find
     * nulls and skip their work. It then destroys loader 105, but only when the host is
     * StoreActivity; under other hosts the loader stays registered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        listView = null;
        adapter = null;
        inflater = null;
        headerView = null;
        footerView = null;
        errorLayout = null;
        filterListener = null;
        moreView = null;

        // ローダーを破棄
        FragmentActivity activity = getActivity();
        if (activity instanceof StoreActivity) {
            activity.getSupportLoaderManager().destroyLoader(105);
        }
    }
    /**
     * Unselects every period link: three in the header and four in the footer, including the year
     * link. Each part is skipped when its view is null.
     */
    private void clearTermSelection() {
        if (headerView != null) {
            final TextView dailyView = (TextView) headerView.findViewById(R.id.text_term_daily);
            final TextView weeklyView = (TextView) headerView.findViewById(R.id.text_term_weekly);
            final TextView monthlyView = (TextView) headerView.findViewById(R.id.text_term_monthly);

            dailyView.setSelected(false);
            weeklyView.setSelected(false);
            monthlyView.setSelected(false);
        }
        if (footerView != null) {
            final TextView dailyView = (TextView) footerView.findViewById(R.id.text_term_daily);
            final TextView weeklyView = (TextView) footerView.findViewById(R.id.text_term_weekly);
            final TextView monthlyView = (TextView) footerView.findViewById(R.id.text_term_monthly);
            final TextView yearView = (TextView) footerView.findViewById(R.id.text_term_year);

            dailyView.setSelected(false);
            weeklyView.setSelected(false);
            monthlyView.setSelected(false);
            yearView.setSelected(false);
        }

    }

    /**
     * Unselects all fifteen footer genre links; the header spinner is left as it is.
     */
    private void clearGenreSelection() {
        if (footerView != null) {
            final TextView genre_jpop = (TextView) footerView.findViewById(R.id.text_genre_item_1);
            final TextView genre_jpop_2 = (TextView) footerView.findViewById(R.id.text_genre_item_2);
            final TextView genre_anime = (TextView) footerView.findViewById(R.id.text_genre_item_3);
            final TextView genre_jhiphop = (TextView) footerView.findViewById(R.id.text_genre_item_4);
            final TextView genre_jrock = (TextView) footerView.findViewById(R.id.text_genre_item_5);
            final TextView genre_jdance = (TextView) footerView.findViewById(R.id.text_genre_item_6);
            final TextView genre_other = (TextView) footerView.findViewById(R.id.text_genre_item_7);
            final TextView genre_wpop = (TextView) footerView.findViewById(R.id.text_genre_item_8);
            final TextView genre_whiphop = (TextView) footerView.findViewById(R.id.text_genre_item_9);
            final TextView genre_wrock = (TextView) footerView.findViewById(R.id.text_genre_item_10);
            final TextView genre_wdance = (TextView) footerView.findViewById(R.id.text_genre_item_11);
            final TextView genre_kpop = (TextView) footerView.findViewById(R.id.text_genre_item_12);
            final TextView genre_ballad = (TextView) footerView.findViewById(R.id.text_genre_item_13);
            final TextView genre_jazz = (TextView) footerView.findViewById(R.id.text_genre_item_14);
            final TextView genre_classic = (TextView) footerView.findViewById(R.id.text_genre_item_15);

            genre_jpop.setSelected(false);
            genre_jpop_2.setSelected(false);
            genre_anime.setSelected(false);
            genre_jhiphop.setSelected(false);
            genre_jrock.setSelected(false);
            genre_jdance.setSelected(false);
            genre_other.setSelected(false);
            genre_wpop.setSelected(false);
            genre_whiphop.setSelected(false);
            genre_wrock.setSelected(false);
            genre_wdance.setSelected(false);
            genre_kpop.setSelected(false);
            genre_ballad.setSelected(false);
            genre_jazz.setSelected(false);
            genre_classic.setSelected(false);
        }
    }

    /**
     * Highlights the footer link for a genre key without clearing the others. "J_POP" maps to item
     * 2 rather than item 1, the all-genres link, and "W_ALL" to item 7; an unknown or null key
     * highlights nothing.
     */
    private void selectGenre(final String genre) {
        if (footerView != null) {
            final TextView genre_jpop_2 = (TextView) footerView.findViewById(R.id.text_genre_item_2);
            final TextView genre_anime = (TextView) footerView.findViewById(R.id.text_genre_item_3);
            final TextView genre_jhiphop = (TextView) footerView.findViewById(R.id.text_genre_item_4);
            final TextView genre_jrock = (TextView) footerView.findViewById(R.id.text_genre_item_5);
            final TextView genre_jdance = (TextView) footerView.findViewById(R.id.text_genre_item_6);
            final TextView genre_other = (TextView) footerView.findViewById(R.id.text_genre_item_7);
            final TextView genre_wpop = (TextView) footerView.findViewById(R.id.text_genre_item_8);
            final TextView genre_whiphop = (TextView) footerView.findViewById(R.id.text_genre_item_9);
            final TextView genre_wrock = (TextView) footerView.findViewById(R.id.text_genre_item_10);
            final TextView genre_wdance = (TextView) footerView.findViewById(R.id.text_genre_item_11);
            final TextView genre_kpop = (TextView) footerView.findViewById(R.id.text_genre_item_12);
            final TextView genre_ballad = (TextView) footerView.findViewById(R.id.text_genre_item_13);
            final TextView genre_jazz = (TextView) footerView.findViewById(R.id.text_genre_item_14);
            final TextView genre_classic = (TextView) footerView.findViewById(R.id.text_genre_item_15);

            if (TextUtils.equals(genre, "J_POP")) {
                setViewSelected(genre_jpop_2, true);
            } else
            if (TextUtils.equals(genre, "ANIME")) {
                setViewSelected(genre_anime, true);
            } else
            if (TextUtils.equals(genre, "J_HIP_HOP")) {
                setViewSelected(genre_jhiphop, true);
            } else
            if (TextUtils.equals(genre, "J_ROCK")) {
                setViewSelected(genre_jrock, true);
            } else
            if (TextUtils.equals(genre, "J_DANCE")) {
                setViewSelected(genre_jdance, true);
            } else
            if (TextUtils.equals(genre, "W_ALL")) {
                setViewSelected(genre_other, true);
            } else
            if (TextUtils.equals(genre, "W_POP")) {
                setViewSelected(genre_wpop, true);
            } else
            if (TextUtils.equals(genre, "W_HIP_HOP")) {
                setViewSelected(genre_whiphop, true);
            } else
            if (TextUtils.equals(genre, "W_ROCK")) {
                setViewSelected(genre_wrock, true);
            } else
            if (TextUtils.equals(genre, "W_DANCE")) {
                setViewSelected(genre_wdance, true);
            } else
            if (TextUtils.equals(genre, "K_POP_ASIA")) {
                setViewSelected(genre_kpop, true);
            } else
            if (TextUtils.equals(genre, "BALLAD")) {
                setViewSelected(genre_ballad, true);
            } else
            if (TextUtils.equals(genre, "JAZZ")) {
                setViewSelected(genre_jazz, true);
            } else
            if (TextUtils.equals(genre, "CLASSIC")) {
                setViewSelected(genre_classic, true);
            }
        }
    }

    private void setViewSelected(final View view, final boolean selected) {
        if (view != null) {
            view.setSelected(selected);
        }
    }

    /**
     * Handles taps on the more row and on ranking rows; the header and footer are non-selectable.
     * For rows, position counts the header, so the item comes from the list's own wrapping adapter
     * rather than from the RankingCursorAdapter field.
     */
    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        if (adapter != null) {

            if (v == moreView) {
                // 既読のランキングデータが存在する場合部分更新しない
                String search_type = CmsCursorLoader.buildPrefKey(getTerm(), genre, "SINGLE");
                // The cache key combines the header's period, the genre field and "SINGLE",
                // matching the parameters the next page request would use.
                boolean isRead = CmsCursorLoader.isCacheExpiredFor(appContext, 105, search_type);

                // When the cached data has expired, the whole ranking is reloaded from offset 0
                // after a 400 ms delay instead of appending a page.
                if (isRead) {
                    setContentShown(false);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // エラー表示列を非表示
                            if (errorLayout != null) {
                                errorLayout.setVisibility(View.GONE);
                            }

                            loadRanking(genre, getTerm(), 0);
                        }
                    }, 400L);

                } else {

                    // A visible progress spinner means a page request is already in flight, so
                    // repeated taps do not start a second one.
                    if (moreView.findViewById(R.id.read_more_progress).getVisibility() !=
                            View.VISIBLE) {
                        // 読み込み中状態とする
                        setLoadingState(true);

                        // The next page starts after the rows already held; for example, 50 loaded
                        // rows send param_4 "50".
                        int itemCount = adapter.getCount();

                        loadRanking(genre, getTerm(), itemCount);
                    }
                }
            } else {

                // アダプタから選択カーソルを取得
                Cursor cursor = (Cursor) l.getAdapter().getItem(position);
                // Album rows open by album id with the album flag set. Other rows open by track id
                // when all the single conditions below hold, and by music id otherwise.
                if (cursor != null) {

                    String type = cursor.getString(cursor.getColumnIndex("type"));
                    Intent intent = new Intent(appContext, StoreTrackArtistActivity.class);

                    if (TextUtils.equals(type, "ALBUM")) {
                        intent.putExtra("key_value_album_id",
                            cursor.getString(cursor.getColumnIndex("album_id")));
                        intent.putExtra("key_value_album_flag", true);

                    } else {
                        String holds = cursor.getString(cursor.getColumnIndex("holds"));
                        String typical_type = cursor.getString(cursor.getColumnIndex("typical_type"));

                        if (!TextUtils.isEmpty(holds) && !TextUtils.isEmpty(typical_type)) {
                            // holds is a comma-separated list; for example, "SINGLE,ALBUM"
                            // contains "SINGLE". The track id is used only if the row's type and
                            // typical_type are both "SINGLE" and typical_track_id is not empty.
                            String[] typicalTypes = holds.split(",");
                            String track_id = cursor.getString(cursor.getColumnIndex("typical_track_id"));

                            if (typicalTypes != null && Arrays.asList(typicalTypes).contains("SINGLE") &&
                                    TextUtils.equals(typical_type, "SINGLE") &&
                                    TextUtils.equals(type, "SINGLE") &&
                                    !TextUtils.isEmpty(track_id)) {

                                intent.putExtra("key_value_track_id", track_id);

                                // Returning here keeps the music id from also being put on the
                                // intent.
                                startActivity(intent);
                                return;
                            }
                        }

                        intent.putExtra("key_value_music_id",
                            cursor.getString(cursor.getColumnIndex("music_id")));
                    }

                    startActivity(intent);
                }
            }
        }
    }

    /**
     * true hides the more text, shows the progress spinner and clears the row background; false
     * restores the text and the selector background. The spinner's visibility doubles as the
     * in-flight flag checked in onListItemClick.
     */
    private void setLoadingState(final boolean loadingState) {
        if (moreView != null) {
            ProgressBar progressBar = (ProgressBar) moreView.findViewById(R.id.read_more_progress);
            TextView moreText = (TextView) moreView.findViewById(R.id.read_more_text);
            RelativeLayout frameLayout = (RelativeLayout) moreView.findViewById(R.id.read_more_frame);

            if (progressBar != null && moreText != null && frameLayout != null) {
                if (loadingState) {
                    moreText.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    frameLayout.setBackgroundResource(android.R.color.transparent);
                } else {
                    moreText.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    frameLayout.setBackgroundResource(R.drawable.list_selector_wh);
                }
            }
        }
    }

    /**
     * Reads the period from the header tabs, not from the term field. Daily wins over weekly, and
     * with neither selected the result is "MONTHLY"; without a header it returns "DAILY".
     */
    private String getTerm() {
        String term = "DAILY";

        if (headerView != null) {
            final TextView dailyView = (TextView) headerView.findViewById(R.id.text_term_daily);
            final TextView weeklyView = (TextView) headerView.findViewById(R.id.text_term_weekly);
            final TextView monthlyView = (TextView) headerView.findViewById(R.id.text_term_monthly);

            if (dailyView.isSelected()) {
                term = "DAILY";
            } else if (weeklyView.isSelected()) {
                term = "WEEKLY";
            } else {
                term = "MONTHLY";
            }
        }

        return term;
    }

    /**
     * Highlights the matching period in the header and footer together without clearing others. It
     * needs both views and ignores any term other than the three known ones.
     */
    private void selectTerm(final String term) {
        if (headerView != null && footerView != null) {
            final TextView h_dailyView = (TextView) headerView.findViewById(R.id.text_term_daily);
            final TextView h_weeklyView = (TextView) headerView.findViewById(R.id.text_term_weekly);
            final TextView h_monthlyView = (TextView) headerView.findViewById(R.id.text_term_monthly);
            final TextView f_dailyView = (TextView) footerView.findViewById(R.id.text_term_daily);
            final TextView f_weeklyView = (TextView) footerView.findViewById(R.id.text_term_weekly);
            final TextView f_monthlyView = (TextView) footerView.findViewById(R.id.text_term_monthly);

            if (TextUtils.equals(term, "DAILY")) {
                setViewSelected(h_dailyView, true);
                setViewSelected(f_dailyView, true);
            } else if (TextUtils.equals(term, "WEEKLY")) {
                setViewSelected(h_weeklyView, true);
                setViewSelected(f_weeklyView, true);
            } else if (TextUtils.equals(term, "MONTHLY")) {
                setViewSelected(h_monthlyView, true);
                setViewSelected(f_monthlyView, true);
            }
        }
    }

    /**
     * Builds the header label by concatenation; for example, "DAILY" gives the type_single, daily
     * and ranking strings in that order. Any other term except WEEKLY, including null, uses the
     * monthly string.
     */
    private void updateTypeLabel(final String term) {
        if (headerView != null) {
            final TextView searchType = (TextView) headerView.findViewById(R.id.text_search_type);
            StringBuilder typeBuilder = new StringBuilder();

            // チャート期間に対する文言の設定
            typeBuilder.append(getString(R.string.type_single));

            if (TextUtils.equals(term, "DAILY")) {
                typeBuilder.append(getString(R.string.daily));
            } else if (TextUtils.equals(term, "WEEKLY")) {
                typeBuilder.append(getString(R.string.weekly));
            } else {
                typeBuilder.append(getString(R.string.monthly));
            }

            typeBuilder.append(getString(R.string.ranking));

            searchType.setText(typeBuilder.toString());
        }
    }

    /**
     * Writes the collection period into the header from the first row's _from and _to values.
     * DAILY shows the start as M/d, and WEEKLY shows a start-to-end range with the end shifted by
     * -1 through formatDateWithOffset. Any other period shows the start as yyyy/M.
     */
    private void updateCollectionPeriod(final String term, final String collection_start, final String collection_end) {
        if (headerView != null) {
            final TextView collectionPeriod = (TextView) headerView.findViewById(R.id.text_data_collection_period);
            StringBuilder periodBuilder = new StringBuilder();
            String textPeriod = "";

            if (TextUtils.equals(term, "DAILY")) {
                periodBuilder.append(getString(R.string.daily));
                // データ収集月日を表記
                textPeriod = AdvertisingHelper.formatDate("M/d", collection_start);
            } else if (TextUtils.equals(term, "WEEKLY")) {
                periodBuilder.append(getString(R.string.weekly));

                textPeriod = getString(R.string.term_weekly, AdvertisingHelper.formatDate("M/d", collection_start), AdvertisingHelper.formatDateWithOffset("M/d", collection_end, -1));

            } else {
                periodBuilder.append(getString(R.string.monthly));
                // データ収集月を表記
                textPeriod = AdvertisingHelper.formatDate("yyyy/M", collection_start);
            }

            collectionPeriod.setText(getString(R.string.data_collection_period, textPeriod));
        }
    }

    /**
     * Routes footer type items 7 and 8 and the error button; any other id does nothing.
     */
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
        case R.id.text_type_item_7:
            addFragment(new StoreTrendsListFragment());
            break;
        case R.id.text_type_item_8:
            openPage(ExternalUrls.getMoelodyDailyRankingUrl(appContext));
            break;
        case R.id.error_button:
            // The tag is the error type from showError: 1 means a server error and opens help.
            // Anything else hides the list and retries after 400 ms.
            if ((Integer) v.getTag() == 1) {
                // サーバーエラー時はヘルプを表示
                if (getActivity() instanceof BaseActivity) {
                    ((BaseActivity) getActivity()).openHelpUrl(false);
                }
            } else {
                setContentShown(false);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // エラー表示列を非表示
                        if (errorLayout != null) {
                            errorLayout.setVisibility(View.GONE);
                        }

                        // Retries from offset 0 with the genre and term fields, which an empty
                        // result has reset to the failed request's parameters.
                        loadRanking(genre, term, 0);
                    }
                }, 400L);
            }
            break;
        }
    }

    /**
     * Requests a page for the given genre, period and start offset; without an activity it does
     * nothing.
     */
    private void loadRanking(final String genre, final String term, final int startPosition) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            LoaderManager manager = activity.getSupportLoaderManager();
            if (manager != null) {
                Bundle args = new Bundle(5);
                args.putInt("key_data_load_target_flag", 105);
                args.putString("param_1", term);
                args.putString("param_2", genre);
                args.putString("param_3", "SINGLE");
                args.putString("param_4", String.valueOf(startPosition));

                // restartLoader replaces loader 105 with a new one for these arguments, so results
                // of any earlier request under that id are no longer delivered.
                manager.restartLoader(105, args, this);
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // A missing flag reads as -1 and yields no loader; every request built in this class sets
        // 105.
        int flag = args.getInt("key_data_load_target_flag", -1);

        if (flag > -1) {
            return new CmsCursorLoader(appContext, args);
        }

        return null;
    }

    /**
     * 読込完了時処理
     *
     * @param loader ローダ
     * @param data カーソル
     */
    public void onLoadCompleted(final Loader<Cursor> loader, final Cursor data) {
        // After onDestroy the adapter is null, so late results are ignored.
        if (adapter == null) {
            return;
        }

        int storeErrorCode = 0;
        String serverResultCode = null;
        String serverResultMessage = null;

        // The new cursor replaces the old one before any checks, so even an empty or error cursor
        // is what the list then shows.
        adapter.swapCursor(data);

        // ローダからロードした条件を取得
        CmsCursorLoader cursorLoader = (CmsCursorLoader) loader;
        // Called for its side effect: ErrorResponseHandler processes any error the cursor carries
        // when the host is a BaseActivity.
        hasCursorData(data); // 戻り値は使用しない
        // The request's own parameters, used below to detect a first page and to restore the
        // fields when the result is empty.
        String current_period = cursorLoader.getFirstParam();
        String current_genre = cursorLoader.getSecondParam();
        String search_type = cursorLoader.getThirdParam();
        String load_index = cursorLoader.getFourthParam();

        // 読み込み中解除
        setLoadingState(false);

        // エラー表示列を非表示
        if (errorLayout != null) {
            errorLayout.setVisibility(View.GONE);
        }

        // Progress and error states are reset before the result is inspected; an empty result
        // shows the error panel again at the end.
        setContentShown(true);

        if (data != null) {
            Bundle extras = data.getExtras();

            if (extras != null) {
                // Error details travel in the cursor extras, where type 0 means no error was
                // reported.
                storeErrorCode = extras.getInt("error_response_type", 0);
                serverResultCode = extras.getString("error_response_code");
                serverResultMessage = extras.getString("error_response_message");
            }

            if (data.getCount() > 0) {
                data.moveToFirst();
                // Period, date range and genre come from the first row, and end_of_ranking from
                // the last row.
                String load_type = data.getString(data.getColumnIndex("type"));
                String load_period = data.getString(data.getColumnIndex("term"));
                String load_from = data.getString(data.getColumnIndex("_from"));
                String load_to = data.getString(data.getColumnIndex("_to"));
                String load_genre = data.getString(data.getColumnIndex("genre"));

                // 末尾データでランキング終端かを確認する
                data.moveToLast();
                int endOfRanking = data.getInt(data.getColumnIndex("end_of_ranking"));

                updateCollectionPeriod(load_period, load_from, load_to);

                // 期間やジャンルに変更があるか先頭から読み込んだ場合はリストビューの一番上へ移動
                if ((!TextUtils.equals(load_period, term) ||
                        !TextUtils.equals(load_genre, genre) ||
                        (!TextUtils.isEmpty(load_index) && Integer.valueOf(load_index) == 0)) &&
                        listView != null) {
                    // For example, switching from DAILY to WEEKLY lands here. At the end of the
                    // ranking the more row is removed. Otherwise both footers are removed and
                    // re-added, so a moreView removed earlier returns above the footer.
                    if (endOfRanking == 1) {
                        listView.removeFooterView(moreView);
                    } else {
                        listView.removeFooterView(moreView);
                        listView.removeFooterView(footerView);

                        listView.addFooterView(moreView);
                        listView.addFooterView(footerView, null, false);
                    }

                    // Copied into a final local for the runnable. The scroll to the top is posted
                    // to the list's queue and skipped when an error type was reported.
                    final int tmpErrorCode = storeErrorCode;
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listView != null && tmpErrorCode == 0) {
                                listView.setSelection(0);
                            }
                        }
                    });

                }

                // Genre highlights are cleared first because selectGenre only adds one.
                // applyRanking then takes genre and period from the loaded rows and updates the
                // fields.
                clearGenreSelection();
                applyRanking(load_genre, load_period);

                // ランキング終端なら「もっと見る」を外す
                if (moreView != null && endOfRanking == 1) {
                    if (listView != null) {
                        listView.removeFooterView(moreView);
                    }
                }
            }
        }

        // Null or empty cursors end here; without an error type this counts as a connection error
        // (2). The fields fall back to what was requested, so a retry asks for the same data.
        if (data == null || data.getCount() <= 0) {
            // データが無い場合はエラー表示（種別が無ければ接続エラー）
            if (storeErrorCode == 0) {
                storeErrorCode = 2;
            }

            this.term = current_period;
            genre = current_genre;

            showError(storeErrorCode, serverResultCode, serverResultMessage);
        }
    }

    @Override
    public void onLoaderReset(final Loader loader) {
        // Drops the cursor so the adapter no longer reads data the loader is releasing.
        if (adapter != null) {
            adapter.swapCursor(null);
        }
    }

    /**
     * カーソルにデータが存在するか判定
     *
     * @param cursor カーソル
     * @return true:取得可能 false:取得不可能
     */
    private boolean hasCursorData(final Cursor cursor) {
        // Returns false for a null cursor or a host that is not a BaseActivity; otherwise returns
        // the result of ErrorResponseHandler.
        boolean canGetData = false;

        if (cursor != null) {
            if (getActivity() instanceof BaseActivity) {
                canGetData = ErrorResponseHandler.handleCursorError((BaseActivity) getActivity(), cursor);
            }
        }

        return canGetData;
    }

    /**
     * Expects the layout to contain android.R.id.progress inside a LinearLayout, and
     * android.R.id.list. The list's parent gets its id only when it is a ViewGroup.
     */
    private void setupListIds(final View view) {
        // ListFragmentが参照する内部コンテナのIDを設定
        LinearLayout linearLayout = (LinearLayout) ((android.widget.ProgressBar) view.findViewById(android.R.id.progress)).getParent();
        linearLayout.setId(16711682);

        ListView listView = (ListView) view.findViewById(android.R.id.list);

        if (listView.getParent() instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) listView.getParent();
            viewGroup.setId(16711683);
        }
    }

    /**
     * Handles taps on a row's trial and purchase areas. Purchase only acts on ALBUM rows with a
     * BaseActivity host, buying by album id; other types are ignored.
     */
    @Override
    public void onItemClick(final View view, final int position, final int id) {
        switch (id) {
            case R.id.layout_trial_group:
                if (adapter == null) return;

                Cursor cursor = (Cursor) adapter.getItem(position);
                if (cursor == null || cursor.getCount() <= 0) return;

                String type = cursor.getString(cursor.getColumnIndex("type"));
                String genre = cursor.getString(cursor.getColumnIndex("genre"));

                showTrialPlayer(cursor, position, type, genre);
                break;

            case R.id.layout_purchase_group:
                if (adapter == null) return;

                cursor = (Cursor) adapter.getItem(position);
                if (cursor == null || cursor.getCount() <= 0) return;

                type = cursor.getString(cursor.getColumnIndex("type"));

                FragmentActivity activity = getActivity();
                if (activity instanceof BaseActivity) {
                    BaseActivity baseActivity = (BaseActivity) activity;
                    String albumId = "";

                    if (TextUtils.equals(type, "ALBUM")) {
                        albumId = cursor.getString(cursor.getColumnIndex("album_id"));
                        PurchaseExecutor.purchaseById(baseActivity, getFragmentManager(), albumId, 1);
                    }
                }

                break;
        }
    }

    /**
     * Album rows open the album player. For other rows, the whole adapter cursor is walked to
     * build a trial playlist from rows whose trial flag is 1. playingPosition drops by one for
     * each skipped row before the tapped one, so it indexes the playlist.
     */
    private void showTrialPlayer(final Cursor cursor, final int position, final String type, final String genre) {
        if (TextUtils.equals(type, "ALBUM")) {
            openAlbum(cursor, type);

        } else if (adapter != null) {
            Cursor data = adapter.getCursor();

            ArrayList<TrialParcelable> trackList = new ArrayList<TrialParcelable>();
            String musicId = "";
            String trackId = "";
            String musicTitle = "";
            String artistName = "";
            String linkImageM = "";
            String tieUp = "";

            int playingPosition = position;

            if (data != null && data.getCount() > 0) {
                data.moveToFirst();

                do {
                    if (data.getInt(data.getColumnIndex("trial")) != 1) {
                        // Example: tapping position 3 when rows 0 and 2 lack trial gives
                        // playingPosition 1, the tapped row's index among the two kept rows.
                        // continue jumps to the moveToNext test, so the loop still advances.
                        if (position > data.getPosition()) {
                            playingPosition--;
                        }

                        continue;
                    }

                    String typicalType = data.getString(data.getColumnIndex("typical_type"));

                    // A track id is passed only when both the tapped type and the row's typical
                    // type are SINGLE; otherwise it is null.
                    if (TextUtils.equals(type, "SINGLE") &&
                            TextUtils.equals(typicalType, "SINGLE")) {
                        trackId = data.getString(data.getColumnIndex("typical_track_id"));
                    } else {
                        trackId = null;
                    }

                    musicId = data.getString(data.getColumnIndex("music_id"));
                    musicTitle = data.getString(data.getColumnIndex("music_title"));
                    artistName = data.getString(data.getColumnIndex("artist_name"));
                    linkImageM = data.getString(data.getColumnIndex("link_photo"));
                    tieUp = data.getString(data.getColumnIndex("tieup"));

                    trackList.add(PlayerLauncher.createTrialDefault(musicId, trackId, musicTitle, artistName, linkImageM, tieUp));
                } while (data.moveToNext());
            }

            // The list title combines the genre name of the tapped row with the header's period.
            String termStr = getTerm();
            String rankingStr = "";

            if (TextUtils.equals(termStr, "DAILY")) {
                rankingStr = getString(R.string.daily);
            } else if (TextUtils.equals(termStr, "WEEKLY")) {
                rankingStr = getString(R.string.weekly);
            } else {
                rankingStr = getString(R.string.monthly);
            }

            String genreStr = "";
            if (appContext != null) {
                genreStr = RankingGenre.getGenreName(appContext, genre);
            }

            String listTitle = getString(R.string.trial_player_listtitle_genre_ranking_track, genreStr, rankingStr);

            // VIDEO rows open the video list; all other types open the audio trial list.
            if (TextUtils.equals(type, "VIDEO")) {
                PlayerLauncher.showTrialVideoList(getFragmentManager(), listTitle, trackList, playingPosition);
            } else {
                PlayerLauncher.showTrialPlayerList(getFragmentManager(), listTitle, trackList, playingPosition);
            }
        }
    }

    /**
     * Reads album_id as an int and hands it to the album player as a string.
     */
    private void openAlbum(final Cursor cursor, final String type) {
        int albumId = cursor.getInt(cursor.getColumnIndex("album_id"));

        PlayerLauncher.showTrialAlbumPlayer(getFragmentManager(), String.valueOf(albumId));
    }

    /**
     *
     * @param url URL
     */
    protected void openPage(final String url) {
        // Needs a BaseActivity host to open the browser, and does nothing without an activity.
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).openBrowser(url);
        }
    }

    private void selectAllGenres() {
        // Opens store page 1 on the host; spinner position 0 and genre item 1 both use it as the
        // all-genres entry.
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).showStorePage(1);
        }
    }

    /**
     * An error updated.
     *
     * @param errorType Server error type that will display
     * @param code error code
     * @param message error message
     */
    private void showError(final int errorType, final String code, final String message) {
        // Does nothing before the views exist or after onDestroy.
        if (errorLayout == null || errorButton == null) {
            return;
        }

        TextView errorMessage = (TextView) errorLayout.findViewById(R.id.error_text_message_sub);
        TextView errorCode = (TextView) errorLayout.findViewById(R.id.error_text_message_code);

        errorLayout.setVisibility(View.VISIBLE);
        // The type is stored on the button so onClick can choose between help and retry.
        errorButton.setTag(errorType);

        // Type 1 shows the server message and code with an FAQ button. Any other type shows the
        // connection message, hides the code and offers reconnect.
        if (errorType == 1) {
            String server_error_message = getString(R.string.error_server_message, message);
            String server_error_code = getString(R.string.error_server_code, code);
            errorMessage.setText(server_error_message);
            errorCode.setText(server_error_code);

            errorCode.setVisibility(View.VISIBLE);
            errorButton.setText(R.string.error_button_faq);
        } else {
            errorMessage.setText(R.string.error_connect_message);

            errorCode.setVisibility(View.INVISIBLE);
            errorButton.setText(R.string.error_button_reconnect);
        }
    }

    /**
     * リストの表示状態を切り替える（リスト未生成時の例外は無視）
     *
     * @param state 表示状態
     */
    private void setContentShown(final boolean state) {
        try {
            setListShown(state);
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Shared by the header and footer period links. A tap on the already-selected period does
     * nothing. Otherwise all period highlights are cleared, the matching footer and header links
     * are selected, and the ranking reloads from offset 0 with the genre field.
     */
    private final OnClickListener termClickListener = new OnClickListener() {

        @Override
        public void onClick(final View v) {
            // The current period as shown by the header tabs, compared against the tapped link.
            String _term = getTerm();
            switch (v.getId()) {
            case R.id.text_term_daily:
                if (!TextUtils.equals(_term, "DAILY")) {
                    setContentShown(false);

                    clearTermSelection();

                    final TextView f_dailyView = (footerView != null) ? (TextView) footerView.findViewById(R.id.text_term_daily) : null;
                    setViewSelected(f_dailyView, true);

                    // Falls back to the footer view when there is no header; setViewSelected
                    // accepts null.
                    final TextView h_dailyView = (headerView != null) ?
                            (TextView) headerView.findViewById(R.id.text_term_daily) :
                                f_dailyView;
                    setViewSelected(h_dailyView, true);

                    loadRanking(genre, "DAILY", 0);
                }
                break;
            case R.id.text_term_weekly:
                if (!TextUtils.equals(_term, "WEEKLY")) {
                    setContentShown(false);

                    clearTermSelection();

                    final TextView f_weeklyView = (footerView != null) ? (TextView) footerView.findViewById(R.id.text_term_weekly) : null;
                    setViewSelected(f_weeklyView, true);

                    final TextView h_weeklyView = (headerView != null) ?
                            (TextView) headerView.findViewById(R.id.text_term_weekly) :
                                f_weeklyView;
                    setViewSelected(h_weeklyView, true);

                    loadRanking(genre, "WEEKLY", 0);
                }
                break;
            case R.id.text_term_monthly:
                if (!TextUtils.equals(_term, "MONTHLY")) {
                    setContentShown(false);

                    clearTermSelection();

                    final TextView f_monthlyView = (footerView != null) ? (TextView) footerView.findViewById(R.id.text_term_monthly) : null;
                    setViewSelected(f_monthlyView, true);

                    final TextView h_monthlyView = (headerView != null) ?
                            (TextView) headerView.findViewById(R.id.text_term_monthly) :
                                f_monthlyView;
                    setViewSelected(h_monthlyView, true);

                    loadRanking(genre, "MONTHLY", 0);
                }
                break;
            // The year link opens an external page and leaves the loaded ranking as it is.
            case R.id.text_term_year:
                openPage(ExternalUrls.getYearRankingsUrl(appContext));
                break;
            }
        }
    };

    /**
     * Shared by the fifteen footer genre links. The label text is mapped to a key, and
     * already-selected links are ignored. Item 1 opens the all-genres page; other items hide the
     * list, notify the listener, highlight themselves and reload from offset 0 with the header's
     * period.
     */
    private final OnClickListener genreClickListener = new OnClickListener() {

        @Override
        public void onClick(final View v) {
            String genreName = ((TextView) v).getText().toString();
            // The key comes from the displayed label, so labels must be ones
            // RankingGenre.getGenreKey recognizes.
            String genreKey = RankingGenre.getGenreKey(appContext, genreName);

            if (v.isSelected()) {
                return;
            }

            switch (v.getId()) {
            case R.id.text_genre_item_1:
                selectAllGenres();
                return;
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

                // Items 2 to 15 stop here when there is no context.
                if (appContext == null) {
                    return;
                }
                break;
            default:
                break;
            }

            // Other genre highlights stay until the load completes; there onLoadCompleted clears
            // them and applyRanking re-selects by the loaded genre.
            setContentShown(false);

            // ジャンルの変更を通知する
            if (filterListener != null) {
                filterListener.onResult(1, genreName);
            }

            // クリックされたビューを選択状態にする
            setViewSelected(v, true);
            // ジャンルにそった表示に変更する
            loadRanking(genreKey, getTerm(), 0);
        }
    };
}
