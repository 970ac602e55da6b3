/*
 * Shows a paged ranking of single tracks for one genre and one period (daily, weekly or monthly),
 * loaded through a cursor loader with id 105 and drawn by RankingCursorAdapter. Header tabs, a
 * header spinner and footer text items can each change the period or genre. Each of these marks
 * the chosen views selected and calls reloadRanking, which restarts the loader with term, genre,
 * "SINGLE" and a row offset. handleCursor then swaps the result into the adapter and reads the
 * period and genre back from the first row into the fields genre and term. It uses the last row to
 * decide whether the "more" row stays. The selected header tab, not the term field, is what
 * getCurrentTerm reports, and a null or empty result shows an error panel whose button either
 * retries or opens help.
 */
package jp.alvono.android.store.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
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
import java.util.Arrays;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.SettingsActivity;
import jp.alvono.android.store.StoreActivity;
import jp.alvono.android.store.StoreTrackArtistActivity;
import jp.alvono.android.store.fragment.adapter.RankingCursorAdapter;
import jp.alvono.android.store.trial.PlayerLauncher;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.DialogCallbacks;
import jp.alvono.android.store.util.ExternalUrls;
import jp.alvono.android.store.util.RankingGenre;
import jp.alvono.android.store.util.ErrorResponseHandler;
import jp.alvono.android.store.media.TrialParcelable;
import jp.alvono.android.store.media.CmsCursorLoader;
import jp.alvono.android.store.purchase.PurchaseExecutor;

/**
 * Receives cursor loader callbacks, clicks on the error button, the settings link frames and
 * footer type items 7 and 8 through onClick, and clicks on the trial, purchase and jacket regions
 * of a row through onItemClick.
 */
public class StoreGenreRankingFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks, View.OnClickListener, RankingCursorAdapter.RankingItemClickListener {

    public static final String TAG = StoreGenreRankingFragment.class.getSimpleName();

    /**
     * Set in onViewCreated and again in onActivityCreated only if still null; cleared in
     * onDestroy, so posted runnables and handleCursor check it for null.
     */
    private ListView listView;
    /**
     * Kept from onCreateView because createHeaderView, createFooterView and createMoreView inflate
     * with it later, in onViewCreated.
     */
    private LayoutInflater inflater;
    private RelativeLayout errorDisplay;
    private Button errorButton;

    /**
     * Told onResult(1, displayed genre name) when the user picks a genre from the footer or the
     * spinner; the footer items 2 to 15 do nothing while it is null.
     */
    private DialogCallbacks.ResultCallback genreListener;
    /**
     * Header row holding the term tabs, the genre spinner and the period labels; getCurrentTerm
     * falls back to "DAILY" while it is null.
     */
    private View headerView;
    private View footerView;
    private RankingCursorAdapter adapter;
    /**
     * Selectable "read more" row sitting between the ranking rows and footerView; removed once the
     * last row carries end_of_ranking 1.
     */
    private View moreView;
    private FrameLayout rankingLinkFrame;
    private FrameLayout rankingFooterLinkFrame;
    /**
     * Genre key last applied from a result, or the requested key after an empty result;
     * handleCursor compares it with the cursor's genre to tell a new ranking from a further page.
     */
    private String genre = "J_POP";
    /**
     * Period last applied, kept the same way as genre; the error-button retry reloads with it.
     */
    private String term = "DAILY";
    /**
     * One-shot flag: the next spinner onItemSelected only resets it to false, so the selection
     * change made by applyRanking after a footer genre click starts no second reload.
     */
    private boolean ignoreSpinnerSelection = false;

    /**
     * Switches the period from the header or footer tabs. A tap on the period already shown does
     * nothing. Otherwise all term tabs are cleared, the matching tab is marked in both header and
     * footer, and the ranking restarts at offset 0 for the current genre. The year item opens a
     * web page and loads nothing here.
     */
    private final View.OnClickListener termClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String currentTerm = getCurrentTerm();
            TextView viewDaily;
            TextView viewWeekly;
            TextView viewMonthly;
            switch (v.getId()) {
            case R.id.text_term_daily:
                if (!TextUtils.equals(currentTerm, "DAILY")) {
                    toggleListShown(false);
                    clearTermSelection();
                    // The footer view is marked first; the header lookup then reuses the variable,
                    // so with no header the same footer view is simply marked again.
                    viewDaily = footerView == null ? null : (TextView) footerView.findViewById(R.id.text_term_daily);
                    setViewSelected(viewDaily, true);
                    if (headerView != null) {
                        viewDaily = (TextView) headerView.findViewById(R.id.text_term_daily);
                    }
                    setViewSelected(viewDaily, true);
                    // Offset 0 makes handleCursor treat the result as a new ranking, rebuild the
                    // footers and scroll to the top.
                    reloadRanking(genre, "DAILY", 0);
                }
                break;
            case R.id.text_term_weekly:
                if (!TextUtils.equals(currentTerm, "WEEKLY")) {
                    toggleListShown(false);
                    clearTermSelection();
                    viewWeekly = footerView == null ? null : (TextView) footerView.findViewById(R.id.text_term_weekly);
                    setViewSelected(viewWeekly, true);
                    if (headerView != null) {
                        viewWeekly = (TextView) headerView.findViewById(R.id.text_term_weekly);
                    }
                    setViewSelected(viewWeekly, true);
                    reloadRanking(genre, "WEEKLY", 0);
                }
                break;
            case R.id.text_term_monthly:
                if (!TextUtils.equals(currentTerm, "MONTHLY")) {
                    toggleListShown(false);
                    clearTermSelection();
                    viewMonthly = footerView == null ? null : (TextView) footerView.findViewById(R.id.text_term_monthly);
                    setViewSelected(viewMonthly, true);
                    if (headerView != null) {
                        viewMonthly = (TextView) headerView.findViewById(R.id.text_term_monthly);
                    }
                    setViewSelected(viewMonthly, true);
                    reloadRanking(genre, "MONTHLY", 0);
                }
                break;
            case R.id.text_term_year:
                // Yearly rankings are not loaded in this list; the year item only opens a page in
                // the browser.
                openStoreUrl(ExternalUrls.getYearRankingsUrl(appContext));
                break;
            default:
                break;
            }
        }
    };

    /**
     * Switches genre from the footer grid. The clicked text is the displayed genre name, mapped to
     * its key by RankingGenre.getGenreKey. A tap on the item already selected does nothing. Item 1
     * opens the genre picker page instead of reloading.
     */
    private final View.OnClickListener genreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String svalue = ((TextView) v).getText().toString();
            final String svaluekey = RankingGenre.getGenreKey(appContext, svalue);
            if (!v.isSelected()) {
                switch (v.getId()) {
                case R.id.text_genre_item_1:
                    showGenrePicker();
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
                    // Items 2 to 15 stop here without a listener or context, before any view or
                    // flag changes.
                    if (genreListener == null || appContext == null) return;
                    break;
                default:
                    break;
                }
                // The flag is set only when a reload follows, so that reload's spinner sync
                // consumes it.
                ignoreSpinnerSelection = true;
                toggleListShown(false);
                // The listener gets the displayed name, while the reload below uses the key
                // derived from it.
                genreListener.onResult(1, svalue);
                // Only the clicked item is marked here; handleCursor later clears all genre items
                // and re-marks the one matching the result's genre.
                setViewSelected(v, true);
                // getCurrentTerm reads the header tabs, so the period shown is kept across a genre
                // change.
                reloadRanking(svaluekey, getCurrentTerm(), 0);
            }
        }
    };

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The callbacks are declared raw, so the loaded object is cast to the Cursor that
        // CmsCursorLoader delivers.
        handleCursor(loader, (Cursor) data);
    }

    @Override
    public boolean hasTitle() {
        return true;
    }

    @Override
    public String getTitle() {
        return appContext.getString(R.string.genre);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        // Inflated with attachToRoot false because the fragment framework attaches the returned
        // view itself.
        View view = inflater.inflate(R.layout.fragment_store_ranking, container, false);
        // Runs before the view is returned, so the container ids are in place when the list
        // fragment looks them up.
        fixListContainer(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onViewCreated normally runs first and has already set listView; the lookup here only
        // covers the case where it has not.
        if (listView == null) {
            listView = getListView();
        }
        listView.setBackgroundResource(R.color.bg_color_gray);
        // An empty StateListDrawable draws nothing in any state, so tapped rows get no selector
        // highlight.
        listView.setSelector(new StateListDrawable());
        listView.setDivider(null);
        String genre;
        String term;
        String aid = null;
        // Missing or empty key_genre and key_ranking_term fall back to "J_POP" and "DAILY";
        // key_aff is read only here.
        final Bundle arguments = getArguments();
        if (arguments != null) {
            genre = arguments.getString("key_genre");
            if (TextUtils.isEmpty(genre)) {
                genre = "J_POP";
            }
            term = arguments.getString("key_ranking_term");
            if (TextUtils.isEmpty(term)) {
                term = "DAILY";
            }
            aid = arguments.getString("key_aff");
        } else {
            genre = "J_POP";
            term = "DAILY";
        }
        // Only this first request carries the affiliate parameter; reloadRanking builds the same
        // bundle without it.
        final Bundle bundle = new Bundle(5);
        bundle.putString("param_affiliate", aid);
        bundle.putInt("key_data_load_target_flag", 105);
        bundle.putString("param_1", term);
        bundle.putString("param_2", genre);
        bundle.putString("param_3", "SINGLE");
        bundle.putString("param_4", String.valueOf(0));
        // initLoader keeps an existing loader with id 105 and its data, ignoring this bundle. The
        // loader lives in the activity's LoaderManager, so it outlives this fragment's view until
        // onDestroy removes it.
        getActivity().getSupportLoaderManager().initLoader(105, bundle, this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        errorDisplay = (RelativeLayout) view.findViewById(R.id.error_display);
        errorButton = (Button) view.findViewById(R.id.error_button);
        errorButton.setOnClickListener(this);
        headerView = createHeaderView();
        footerView = createFooterView();
        moreView = createMoreView();
        listView = getListView();
        // The header and footer are added as non-selectable rows, while moreView stays selectable
        // so taps on it reach onListItemClick. Adding moreView before footerView puts it directly
        // under the ranking rows. All three are added before setAdapter, which older platform
        // versions require.
        listView.addHeaderView(headerView, null, false);
        listView.addFooterView(moreView);
        listView.addFooterView(footerView, null, false);
        final Bundle arguments = getArguments();
        appContext.getString(R.string.store_genre_jpop);
        String genre = "J_POP";
        String term = "DAILY";
        if (arguments != null) {
            arguments.getString("key_title");
            // When arguments exist their values replace the defaults even if a key is missing, so
            // applyRanking may get null and then marks no term tab.
            genre = arguments.getString("key_genre");
            term = arguments.getString("key_ranking_term");
        }
        // Must follow createHeaderView and createFooterView, because applyRanking looks up the
        // spinner and the term and genre views inside them.
        applyRanking(genre, term);
        // Starts with no cursor; rows arrive only through swapCursor in handleCursor. The fragment
        // is passed as the adapter's row-region click listener.
        adapter = new RankingCursorAdapter(appContext, R.layout.adapter_store_ranking_item, null, false, this);
        listView.setAdapter(adapter);
        // Shows the progress state until the first load finishes and handleCursor calls
        // toggleListShown(true).
        toggleListShown(false);
    }

    /**
     * Inflates the header and hides its tab group. It wires the three term tabs to
     * termClickListener and the link frame to onClick. It fills the spinner from
     * genre_ranking_list_array and gives it a listener that reloads on user choices.
     */
    private View createHeaderView() {
        View result;
        result = inflater.inflate(R.layout.adapter_store_ranking_genre_header, null, false);
        result.findViewById(R.id.layout_tab_groups).setVisibility(View.GONE);
        TextView viewDaily = (TextView) result.findViewById(R.id.text_term_daily);
        TextView viewWeekly = (TextView) result.findViewById(R.id.text_term_weekly);
        TextView viewMonthly = (TextView) result.findViewById(R.id.text_term_monthly);
        viewDaily.setOnClickListener(termClickListener);
        viewWeekly.setOnClickListener(termClickListener);
        viewMonthly.setOnClickListener(termClickListener);
        rankingLinkFrame = (FrameLayout) result.findViewById(R.id.rankingLinkPush);
        rankingLinkFrame.setOnClickListener(this);
        final Spinner spinner = (Spinner) result.findViewById(R.id.spinner_item);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(appContext,
                R.array.genre_ranking_list_array, R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Consumes the flag set by genreClickListener, so the selection change from
                // applyRanking triggers nothing.
                if (ignoreSpinnerSelection) {
                    ignoreSpinnerSelection = !ignoreSpinnerSelection;
                    return;
                }
                // The spinner starts non-focusable, so the first selection event after creation
                // only makes it focusable and is otherwise ignored.
                if (!spinner.isFocusable()) {
                    spinner.setFocusable(true);
                    return;
                }
                // Entry 0 opens the genre picker page and is not a genre, so no reload follows.
                if (position == 0) {
                    showGenrePicker();
                    return;
                }
                toggleListShown(false);
                String s = (String) ((Spinner) parent).getItemAtPosition(position);
                // Maps the chosen label back to its index in the resource array, which
                // getGenreKeyByRank turns into a key; for example, the label at index 3 gives
                // getGenreKeyByRank(3).
                position = Arrays.asList(getResources().getStringArray(R.array.genre_ranking_list_array)).indexOf(s);
                if (genreListener != null) {
                    genreListener.onResult(1, s);
                }
                // Reloads from offset 0 with the period from the header tabs, so only the genre
                // changes.
                reloadRanking(RankingGenre.getGenreKeyByRank(position), getCurrentTerm(), 0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // Do nothing
            }
        });
        // Makes the first selection callback a no-op, as checked in onItemSelected above.
        spinner.setFocusable(false);
        return result;
    }

    /**
     * Stores the genre and period in the fields and rewrites the header's type-and-period label.
     * It moves the spinner to the genre's rank and marks the matching term tab and footer genre
     * item. It only marks views and never clears them; handleCursor clears the genre items first
     * and termClickListener clears the term tabs.
     */
    private void applyRanking(String aGenre, String aTerm) {
        genre = aGenre;
        term = aTerm;
        updateSearchType(term);
        Spinner spinner = (Spinner) headerView.findViewById(R.id.spinner_item);
        // A changed selection makes the spinner call onItemSelected later, which
        // ignoreSpinnerSelection or the focusable check must absorb.
        spinner.setSelection(RankingGenre.getRankByKey(aGenre));
        highlightTerm(aTerm);
        highlightGenre(aGenre);
    }

    private View createMoreView() {
        View result = inflater.inflate(R.layout.adapter_store_ranking_item_more, null, false);
        return result;
    }

    /**
     * Inflates the footer and strips the compound drawables from the term items and genre items 2
     * to 15, leaving item 1 unchanged. It wires every term item and genre item to the shared
     * listeners. It hides type rows 1, 2, 3 and 5 and sends type items 7 and 8 and the link frame
     * to onClick.
     */
    private View createFooterView() {
        View result = inflater.inflate(R.layout.adapter_store_ranking_footer, null, false);
        TextView viewDaily = (TextView) result.findViewById(R.id.text_term_daily);
        TextView viewWeekly = (TextView) result.findViewById(R.id.text_term_weekly);
        TextView viewMonthly = (TextView) result.findViewById(R.id.text_term_monthly);
        viewDaily.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        viewWeekly.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        viewMonthly.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        viewDaily.setOnClickListener(termClickListener);
        viewWeekly.setOnClickListener(termClickListener);
        viewMonthly.setOnClickListener(termClickListener);
        TextView viewYear = (TextView) result.findViewById(R.id.text_term_year);

        viewYear.setOnClickListener(termClickListener);

        TextView viewGenre1 = (TextView) result.findViewById(R.id.text_genre_item_1);
        TextView viewGenre2 = (TextView) result.findViewById(R.id.text_genre_item_2);
        TextView viewGenre3 = (TextView) result.findViewById(R.id.text_genre_item_3);
        TextView viewGenre4 = (TextView) result.findViewById(R.id.text_genre_item_4);
        TextView viewGenre5 = (TextView) result.findViewById(R.id.text_genre_item_5);
        TextView viewGenre6 = (TextView) result.findViewById(R.id.text_genre_item_6);
        TextView viewGenre7 = (TextView) result.findViewById(R.id.text_genre_item_7);
        TextView viewGenre8 = (TextView) result.findViewById(R.id.text_genre_item_8);
        TextView viewGenre9 = (TextView) result.findViewById(R.id.text_genre_item_9);
        TextView viewGenre10 = (TextView) result.findViewById(R.id.text_genre_item_10);
        TextView viewGenre11 = (TextView) result.findViewById(R.id.text_genre_item_11);
        TextView viewGenre12 = (TextView) result.findViewById(R.id.text_genre_item_12);
        TextView viewGenre13 = (TextView) result.findViewById(R.id.text_genre_item_13);
        TextView viewGenre14 = (TextView) result.findViewById(R.id.text_genre_item_14);
        TextView viewGenre15 = (TextView) result.findViewById(R.id.text_genre_item_15);

        viewGenre2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        viewGenre3.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        viewGenre4.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        viewGenre5.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        viewGenre6.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        viewGenre7.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        viewGenre8.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        viewGenre9.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        viewGenre10.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        viewGenre11.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        viewGenre12.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        viewGenre13.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        viewGenre14.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        viewGenre15.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        viewGenre1.setOnClickListener(genreClickListener);
        viewGenre2.setOnClickListener(genreClickListener);
        viewGenre3.setOnClickListener(genreClickListener);
        viewGenre4.setOnClickListener(genreClickListener);
        viewGenre5.setOnClickListener(genreClickListener);
        viewGenre6.setOnClickListener(genreClickListener);
        viewGenre7.setOnClickListener(genreClickListener);
        viewGenre8.setOnClickListener(genreClickListener);
        viewGenre9.setOnClickListener(genreClickListener);
        viewGenre10.setOnClickListener(genreClickListener);
        viewGenre11.setOnClickListener(genreClickListener);
        viewGenre12.setOnClickListener(genreClickListener);
        viewGenre13.setOnClickListener(genreClickListener);
        viewGenre14.setOnClickListener(genreClickListener);
        viewGenre15.setOnClickListener(genreClickListener);

        // Type row 4 is not among the rows hidden here.
        result.findViewById(R.id.type_table_row_1).setVisibility(View.GONE);
        result.findViewById(R.id.type_table_row_2).setVisibility(View.GONE);
        result.findViewById(R.id.type_table_row_3).setVisibility(View.GONE);
        result.findViewById(R.id.type_table_row_5).setVisibility(View.GONE);

        result.findViewById(R.id.text_type_item_7).setOnClickListener(this);
        result.findViewById(R.id.text_type_item_8).setOnClickListener(this);
        rankingFooterLinkFrame = (FrameLayout) result.findViewById(R.id.rankingFooterLinkPush);
        rankingFooterLinkFrame.setOnClickListener(this);
        return result;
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
     * Nulling the views makes later callbacks stop early: handleCursor returns when adapter is
     * null, and posted runnables check errorDisplay. The loader with id 105 is destroyed only
     * inside a StoreActivity; in other hosts it stays in the activity's LoaderManager.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        listView = null;
        adapter = null;
        inflater = null;
        headerView = null;
        footerView = null;
        errorDisplay = null;
        genreListener = null;
        moreView = null;
        FragmentActivity activity = getActivity();
        if (activity instanceof StoreActivity) {
            activity.getSupportLoaderManager().destroyLoader(105);
        }
    }

    /**
     * Unselects every term tab, including the footer's year item; each view is touched only if its
     * header or footer exists.
     */
    private void clearTermSelection() {
        if (headerView != null) {
            TextView viewDaily = (TextView) headerView.findViewById(R.id.text_term_daily);
            TextView viewWeekly = (TextView) headerView.findViewById(R.id.text_term_weekly);
            TextView viewMonthly = (TextView) headerView.findViewById(R.id.text_term_monthly);

            viewDaily.setSelected(false);
            viewWeekly.setSelected(false);
            viewMonthly.setSelected(false);
        }
        if (footerView != null) {
            TextView viewDaily = (TextView) footerView.findViewById(R.id.text_term_daily);
            TextView viewWeekly = (TextView) footerView.findViewById(R.id.text_term_weekly);
            TextView viewMonthly = (TextView) footerView.findViewById(R.id.text_term_monthly);
            TextView viewYear = (TextView) footerView.findViewById(R.id.text_term_year);

            viewDaily.setSelected(false);
            viewWeekly.setSelected(false);
            viewMonthly.setSelected(false);
            viewYear.setSelected(false);
        }
    }

    /**
     * Unselects all 15 footer genre items, including item 1, which highlightGenre never marks.
     */
    private void clearGenreSelection() {
        if (footerView != null) {
            TextView viewGenre1 = (TextView) footerView.findViewById(R.id.text_genre_item_1);
            TextView viewGenre2 = (TextView) footerView.findViewById(R.id.text_genre_item_2);
            TextView viewGenre3 = (TextView) footerView.findViewById(R.id.text_genre_item_3);
            TextView viewGenre4 = (TextView) footerView.findViewById(R.id.text_genre_item_4);
            TextView viewGenre5 = (TextView) footerView.findViewById(R.id.text_genre_item_5);
            TextView viewGenre6 = (TextView) footerView.findViewById(R.id.text_genre_item_6);
            TextView viewGenre7 = (TextView) footerView.findViewById(R.id.text_genre_item_7);
            TextView viewGenre8 = (TextView) footerView.findViewById(R.id.text_genre_item_8);
            TextView viewGenre9 = (TextView) footerView.findViewById(R.id.text_genre_item_9);
            TextView viewGenre10 = (TextView) footerView.findViewById(R.id.text_genre_item_10);
            TextView viewGenre11 = (TextView) footerView.findViewById(R.id.text_genre_item_11);
            TextView viewGenre12 = (TextView) footerView.findViewById(R.id.text_genre_item_12);
            TextView viewGenre13 = (TextView) footerView.findViewById(R.id.text_genre_item_13);
            TextView viewGenre14 = (TextView) footerView.findViewById(R.id.text_genre_item_14);
            TextView viewGenre15 = (TextView) footerView.findViewById(R.id.text_genre_item_15);

            viewGenre1.setSelected(false);
            viewGenre2.setSelected(false);
            viewGenre3.setSelected(false);
            viewGenre4.setSelected(false);
            viewGenre5.setSelected(false);
            viewGenre6.setSelected(false);
            viewGenre7.setSelected(false);
            viewGenre8.setSelected(false);
            viewGenre9.setSelected(false);
            viewGenre10.setSelected(false);
            viewGenre11.setSelected(false);
            viewGenre12.setSelected(false);
            viewGenre13.setSelected(false);
            viewGenre14.setSelected(false);
            viewGenre15.setSelected(false);
        }
    }

    /**
     * Marks the footer item for a genre key, items 2 to 15 in order from "J_POP" to "CLASSIC"; for
     * example, "W_POP" marks item 8. An unknown or null key marks nothing, and item 1, the picker
     * entry, is never marked.
     */
    private void highlightGenre(String g) {
        if (footerView == null) return;
        TextView viewGenre2 = (TextView) footerView.findViewById(R.id.text_genre_item_2);
        TextView viewGenre3 = (TextView) footerView.findViewById(R.id.text_genre_item_3);
        TextView viewGenre4 = (TextView) footerView.findViewById(R.id.text_genre_item_4);
        TextView viewGenre5 = (TextView) footerView.findViewById(R.id.text_genre_item_5);
        TextView viewGenre6 = (TextView) footerView.findViewById(R.id.text_genre_item_6);
        TextView viewGenre7 = (TextView) footerView.findViewById(R.id.text_genre_item_7);
        TextView viewGenre8 = (TextView) footerView.findViewById(R.id.text_genre_item_8);
        TextView viewGenre9 = (TextView) footerView.findViewById(R.id.text_genre_item_9);
        TextView viewGenre10 = (TextView) footerView.findViewById(R.id.text_genre_item_10);
        TextView viewGenre11 = (TextView) footerView.findViewById(R.id.text_genre_item_11);
        TextView viewGenre12 = (TextView) footerView.findViewById(R.id.text_genre_item_12);
        TextView viewGenre13 = (TextView) footerView.findViewById(R.id.text_genre_item_13);
        TextView viewGenre14 = (TextView) footerView.findViewById(R.id.text_genre_item_14);
        TextView viewGenre15 = (TextView) footerView.findViewById(R.id.text_genre_item_15);

        if (TextUtils.equals(g, "J_POP")) {
            setViewSelected(viewGenre2, true);
        } else if (TextUtils.equals(g, "ANIME")) {
            setViewSelected(viewGenre3, true);
	}	else if (TextUtils.equals(g, "J_HIP_HOP")) {
            setViewSelected(viewGenre4, true);
	} else if (TextUtils.equals(g, "J_ROCK")) {
            setViewSelected(viewGenre5, true);
	} else if (TextUtils.equals(g, "J_DANCE")) {
            setViewSelected(viewGenre6, true);
	} else if (TextUtils.equals(g, "W_ALL")) {
            setViewSelected(viewGenre7, true);
	} else if (TextUtils.equals(g, "W_POP")) {
            setViewSelected(viewGenre8, true);
	} else if (TextUtils.equals(g, "W_HIP_HOP")) {
            setViewSelected(viewGenre9, true);
	} else if (TextUtils.equals(g, "W_ROCK")) {
            setViewSelected(viewGenre10, true);
	} else if (TextUtils.equals(g, "W_DANCE")) {
            setViewSelected(viewGenre11, true);
	} else if (TextUtils.equals(g, "K_POP_ASIA")) {
            setViewSelected(viewGenre12, true);
	} else if (TextUtils.equals(g, "BALLAD")) {
            setViewSelected(viewGenre13, true);
	} else if (TextUtils.equals(g, "JAZZ")) {
            setViewSelected(viewGenre14, true);
	} else if (TextUtils.equals(g, "CLASSIC")) {
            setViewSelected(viewGenre15, true);
	}
    }

    /**
     * Null-tolerant, because the term listener may pass a lookup from a missing header or footer.
     */
    private void setViewSelected(View v, boolean isSelected) {
        if (v != null) v.setSelected(isSelected);
    }

    /**
     * The more row either loads the next page or, if the cached ranking has expired, restarts from
     * the top. Any other row opens the detail screen for its album, single track or music entry.
     * Header and footer rows are non-selectable and never arrive here.
     */
    @Override
    public void onListItemClick(ListView lv, View v, int position, long id) {
        if (adapter == null) return;
        if (v == moreView) {
            // Expiry is checked under the key for the current term, genre and "SINGLE". An expired
            // cache restarts at offset 0 after a 400 ms delay instead of appending to stale rows.
            if (CmsCursorLoader.isCacheExpiredFor(appContext, 105,
                                CmsCursorLoader.buildPrefKey(getCurrentTerm(), genre, "SINGLE"))) {
                toggleListShown(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (errorDisplay != null) {
                            errorDisplay.setVisibility(View.GONE);
                        }
                        reloadRanking(genre, getCurrentTerm(), 0);
                    }
                }, 400L);
            } else {
                // A visible progress spinner means a page request is still running, so repeated
                // taps start no second one.
                if (moreView.findViewById(R.id.read_more_progress).getVisibility() == View.VISIBLE) return;
                setMoreLoading(true);
                // The number of rows already loaded becomes the offset; with 50 rows shown, the
                // next request sends param_4 "50".
                int count = adapter.getCount();
                reloadRanking(genre, getCurrentTerm(), count);
            }
        } else {
            // The ListView's own adapter wraps the header, so getItem with the raw position still
            // lands on the right cursor row.
            Cursor c = (Cursor) lv.getAdapter().getItem(position);
            if (c != null) {
                String type = c.getString(c.getColumnIndex("type"));
                Intent intent = new Intent(appContext, StoreTrackArtistActivity.class);
                // Albums open by album_id; other rows open by typical_track_id only when holds
                // lists "SINGLE" and both typical_type and type are "SINGLE"; otherwise they open
                // by music_id.
                if (TextUtils.equals(type, "ALBUM")) {
                    intent.putExtra("key_value_album_id",
                            c.getString(c.getColumnIndex("album_id")));
                    intent.putExtra("key_value_album_flag", true);
                } else {
                    final String holds = c.getString(
                            c.getColumnIndex("holds"));
                    final String typical_type = c.getString(
                            c.getColumnIndex("typical_type"));
                    if (!TextUtils.isEmpty(holds) && !TextUtils.isEmpty(typical_type)) {
                        // holds is a comma-separated list, so "SINGLE,ALBUM" passes the contains
                        // check.
                        String[] holdsList = holds.split(",");
                        String typical_track_id = c.getString(
                                c.getColumnIndex("typical_track_id"));
                        if (holdsList != null && Arrays.asList(holdsList).contains("SINGLE")
                                && TextUtils.equals(typical_type, "SINGLE")
                                && TextUtils.equals(type, "SINGLE")
                                && !TextUtils.isEmpty(typical_track_id)) {
                            intent.putExtra("key_value_track_id", typical_track_id);
                            startActivity(intent);
                            return;
                        }
                    }
                    intent.putExtra("key_value_music_id",
                            c.getString(c.getColumnIndex("music_id")));
                }
                startActivity(intent);
            }
        }
    }

    /**
     * Swaps the more row between its text and the progress spinner. While loading the frame turns
     * transparent, and afterwards it gets its list selector back. Nothing changes unless all three
     * child views are found.
     */
    private void setMoreLoading(boolean loading) {
        if (moreView == null) return;
        ProgressBar progress = (ProgressBar) moreView.findViewById(R.id.read_more_progress);
        TextView text = (TextView) moreView.findViewById(R.id.read_more_text);
        RelativeLayout frame = (RelativeLayout) moreView.findViewById(R.id.read_more_frame);
        if (progress != null && text != null && frame != null) {
            if (loading) {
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

    /**
     * Derives the period from the header tab selection rather than the term field. The daily tab
     * is checked first, then weekly, and anything else counts as "MONTHLY", even with no tab
     * selected. Without a header it returns "DAILY".
     */
    private String getCurrentTerm() {
        String result = "DAILY";
        if (headerView != null) {
            TextView viewDaily = (TextView) headerView.findViewById(R.id.text_term_daily);
            TextView viewWeekly = (TextView) headerView.findViewById(R.id.text_term_weekly);
            TextView viewMonthly = (TextView) headerView.findViewById(R.id.text_term_monthly);

            result = viewDaily.isSelected()
                            ? "DAILY"
                            : viewWeekly.isSelected() ?
                                    "WEEKLY"
                                    : "MONTHLY";
        }
        return result;
    }

    /**
     * Acts only when both header and footer exist, and only marks the header and footer tab for
     * the given period; any other value marks nothing.
     */
    private void highlightTerm(String t) {
        if (headerView != null && footerView != null) {
            TextView headerViewDaily = (TextView) headerView.findViewById(R.id.text_term_daily);
            TextView headerViewWeekly = (TextView) headerView.findViewById(R.id.text_term_weekly);
            TextView headerViewMonthly = (TextView) headerView.findViewById(R.id.text_term_monthly);

            TextView footerViewDaily = (TextView) footerView.findViewById(R.id.text_term_daily);
            TextView footerViewWeekly = (TextView) footerView.findViewById(R.id.text_term_weekly);
            TextView footerViewMonthly = (TextView) footerView.findViewById(R.id.text_term_monthly);

            if (TextUtils.equals(t, "DAILY")) {
                setViewSelected(headerViewDaily, true);
                setViewSelected(footerViewDaily, true);
            } else if (TextUtils.equals(t, "WEEKLY")) {
                setViewSelected(headerViewWeekly, true);
                setViewSelected(footerViewWeekly, true);
            } else if (TextUtils.equals(t, "MONTHLY")) {
                setViewSelected(headerViewMonthly, true);
                setViewSelected(footerViewMonthly, true);
            }
        }
    }

    /**
     * Builds the header label from the single-type string, the period name and the ranking string;
     * any value other than "DAILY" or "WEEKLY" gets the monthly name.
     */
    private void updateSearchType(String t) {
        if (headerView != null) {
            TextView searchType = (TextView) headerView.findViewById(R.id.text_search_type);
            StringBuilder sb = new StringBuilder();
            sb.append(getString(R.string.type_single));
            String term;
            if (TextUtils.equals(t, "DAILY")) {
                term = getString(R.string.daily);
            } else if (TextUtils.equals(t, "WEEKLY")) {
                term = getString(R.string.weekly);
            } else {
                term = getString(R.string.monthly);
            }
            sb.append(term);
            sb.append(getString(R.string.ranking));
            searchType.setText(sb.toString());
        }
    }

    /**
     * Sets the collection period line. Daily shows the from date as "M/d", weekly shows a range
     * from the from date to the to date passed with an offset of -1, and every other value shows
     * the from date as "yyyy/M".
     */
    private void updateCollectionPeriod(String t, String from, String to) {
        if (headerView != null) {
            TextView collectionPeriod = (TextView) headerView
                    .findViewById(R.id.text_data_collection_period);
            StringBuilder sb = new StringBuilder();
            String date;
            if (TextUtils.equals(t, "DAILY")) {
                sb.append(getString(R.string.daily));
                date = AdvertisingHelper.formatDate("M/d", from);
            } else if (TextUtils.equals(t, "WEEKLY")) {
                sb.append(getString(R.string.weekly));
                date = getString(R.string.term_weekly,
                        AdvertisingHelper.formatDate("M/d", from),
                        AdvertisingHelper.formatDateWithOffset("M/d", to, -1));
            } else {
                sb.append(getString(R.string.monthly));
                date = AdvertisingHelper.formatDate("yyyy/M", from);
            }
            collectionPeriod.setText(getString(R.string.data_collection_period, date));
        }
    }

    /**
     * Both link frames open SettingsActivity with clear-top and the "from_ranking_store" action,
     * then finish the current activity. Type items 7 and 8 open the trends list or a daily ranking
     * web page. The error button's behavior depends on the type showError stored in its tag.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.rankingFooterLinkPush:
        case R.id.rankingLinkPush:
            Intent intent = new Intent(getActivity(), SettingsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setAction("from_ranking_store");
            startActivity(intent);
            getActivity().finish();
            return;
        case R.id.text_type_item_7:
            addFragment(new StoreTrendsListFragment());
            break;
        case R.id.text_type_item_8:
            openStoreUrl(ExternalUrls.getMoelodyDailyRankingUrl(appContext));
            break;
        case R.id.error_button:
            // The tag is always set by showError before the button is visible; type 1 is a server
            // error and opens help instead of retrying.
            int error = (Integer) v.getTag();
            if (error == 1) {
                if (getActivity() instanceof BaseActivity) {
                    ((BaseActivity) getActivity()).openHelpUrl(false);
                }
                break;
            }
            // Retries after 400 ms with the fields genre and term, which handleCursor sets to the
            // failed request's values.
            toggleListShown(false);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (errorDisplay != null) {
                        errorDisplay.setVisibility(View.GONE);
                    }
                    reloadRanking(genre, term, 0);
                }
            }, 400L);
            return;
        default:
            break;
        }
    }

    /**
     * restartLoader drops the running loader and its data and starts a fresh one with id 105.
     * Nothing happens while the fragment is detached from an activity.
     */
    private void reloadRanking(String genre, String term, int offset) {
        final FragmentActivity activity = getActivity();
        if (activity == null) return;
        final LoaderManager lm = activity.getSupportLoaderManager();
        if (lm != null) {
            Bundle bundle = new Bundle(5);
            bundle.putInt("key_data_load_target_flag", 105);
            bundle.putString("param_1", term);
            bundle.putString("param_2", genre);
            bundle.putString("param_3", "SINGLE");
            bundle.putString("param_4", String.valueOf(offset));
            lm.restartLoader(105, bundle, this);
        }
    }

    /**
     * Only bundles that carry key_data_load_target_flag get a loader; args must not be null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return args.getInt("key_data_load_target_flag", -1) > -1
                ? new CmsCursorLoader(appContext, args) : null;
    }

    /**
     * Puts the new cursor into the adapter, hides the progress states and reads the result's
     * period, genre and end flag. It then either rebuilds the footers and scrolls to the top for a
     * new ranking, or keeps the scroll position for a further page. A null or empty cursor shows
     * the error panel instead.
     */
    public void handleCursor(Loader<Cursor> loader, Cursor c) {
        if (adapter == null) return;
        int response_type = 0;
        String code = null;
        String message = null;
        adapter.swapCursor(c);
        CmsCursorLoader cmsLoader = (CmsCursorLoader) loader;
        // Lets the hosting BaseActivity handle error data in the cursor; the returned flag is not
        // used here.
        applyCursorToActivity(c);
        // These echo the request's term, genre and offset; the term and genre are used only when
        // the result is empty, to remember what to retry.
        String t = cmsLoader.getFirstParam();
        String g = cmsLoader.getSecondParam();
        cmsLoader.getThirdParam();
        String diff = cmsLoader.getFourthParam();
        // Reset before inspecting the cursor, so a failed page request also returns the more row
        // to its idle look.
        setMoreLoading(false);
        if (errorDisplay != null) errorDisplay.setVisibility(View.GONE);
        toggleListShown(true);
        if (c != null) {
            final Bundle extras = c.getExtras();
            if (extras != null) {
                // Error details travel in the cursor's extras; a type of 0 means the server
                // reported no error.
                response_type = extras.getInt("error_response_type", 0);
                code = extras.getString("error_response_code");
                message = extras.getString("error_response_message");
            }
            if (c.getCount() > 0) {
                // The first row holds the ranking's term, collection dates and genre, and the last
                // row holds end_of_ranking.
                c.moveToFirst();
                c.getString(c.getColumnIndex("type"));
                String term = c.getString(c.getColumnIndex("term"));
                String from = c.getString(c.getColumnIndex("_from"));
                String to = c.getString(c.getColumnIndex("_to"));
                String genre = c.getString(c.getColumnIndex("genre"));
                c.moveToLast();
                int end_of_ranking = c.getInt(c.getColumnIndex("end_of_ranking"));
                updateCollectionPeriod(term, from, to);
                // Entered when the result differs from the current term or genre, or the request
                // started at offset 0. For example, asking for "WEEKLY" while term is "DAILY"
                // enters it. Paging with offset 50 on the same term and genre skips it and keeps
                // the scroll position.
                if (!TextUtils.equals(term, this.term)
                        || !TextUtils.equals(genre, this.genre)
                        || (!TextUtils.isEmpty(diff) && Integer.valueOf(diff) == 0)) {
                    if (listView != null) {
                        if (end_of_ranking == 1) {
                            listView.removeFooterView(moreView);
                        } else {
                            // Removing both footers and adding them again restores moreView, which
                            // an earlier last page may have removed, to its place above
                            // footerView.
                            listView.removeFooterView(moreView);
                            listView.removeFooterView(footerView);
                            listView.addFooterView(moreView);
                            listView.addFooterView(footerView, null, false);
                        }
                        final int finalResponse_type = response_type;
                        // Posted so the jump to the top happens after the list has laid out the
                        // new rows, and only when no error type came back.
                        listView.post(new Runnable(){
                            @Override
                            public void run() {
                                if (listView != null && finalResponse_type == 0) {
                                    listView.setSelection(0);
                                }
                            }
                        });
                    }
                }
                // Clearing first leaves only the result's genre marked once applyRanking copies
                // the cursor's genre and term into the fields.
                clearGenreSelection();
                applyRanking(genre, term);
                // Also covers the paging case, where the branch above is skipped but the last page
                // has now arrived.
                if (moreView != null && end_of_ranking == 1 && listView != null) {
                    listView.removeFooterView(moreView);
                }
            }
        }
        // An empty result keeps the requested genre and term so the retry button asks for the same
        // ranking; a type of 0 becomes 2, which shows the connection message.
        if (c == null || c.getCount() <= 0) {
            this.genre = g;
            this.term = t;
            showError(response_type == 0 ? 2 : response_type, code, message);
        }
    }

    /**
     * Detaches the cursor so the adapter holds no reference to data the loader is about to
     * release.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        if (adapter != null) {
            adapter.swapCursor(null);
        }
    }

    /**
     * Returns false without calling the handler when the cursor is null or the host is not a
     * BaseActivity.
     */
    private boolean applyCursorToActivity(Cursor cursor) {
        boolean result = false;
        if (cursor != null && getActivity() instanceof BaseActivity) {
            result = ErrorResponseHandler.handleCursorError((BaseActivity) getActivity(),
                    cursor);
        }
        return result;
    }

    // Gives the layout's containers the ids ListFragment looks up for its progress and list views
    private void fixListContainer(View root) {
        // The layout must give the progress bar a LinearLayout parent and contain a list with id
        // android.R.id.list; the casts depend on both.
        final android.widget.ProgressBar pb = (android.widget.ProgressBar) root.findViewById(android.R.id.progress);
        ((LinearLayout) pb.getParent()).setId(0x00ff0002);
        final ListView lv = (ListView) root.findViewById(android.R.id.list);
        if (lv.getParent() instanceof ViewGroup) ((ViewGroup) lv.getParent()).setId(0x00ff0003);
    }

    /**
     * The id names the tapped region of a ranking row. The trial and jacket regions both start the
     * trial player for that row. The purchase region starts a purchase only for album rows hosted
     * in a BaseActivity.
     */
    @Override
    public void onItemClick(View v, int position, int id) {
        switch (id) {
        case R.id.layout_trial_group:
            if (adapter != null) {
                Cursor c = (Cursor) adapter.getItem(position);
                if (c != null && c.getCount() > 0) {
                    startTrialPlayer(c, position,
                            c.getString(c.getColumnIndex("type")),
                            c.getString(c.getColumnIndex("genre")));
                }
            }
            break;
        case R.id.layout_purchase_group:
            if (adapter != null) {
                Cursor c = (Cursor) adapter.getItem(position);
                if (c != null && c.getCount() > 0) {
                String type = c.getString(
                        c.getColumnIndex("type"));
                    FragmentActivity activity = getActivity();
                    if (activity instanceof BaseActivity) {
                        BaseActivity main = (BaseActivity) activity;
                        if (TextUtils.equals(type, "ALBUM")) {
                            String albumId = c.getString(
                                    c.getColumnIndex("album_id"));
                            // The album id is passed as read from the cursor, together with the
                            // fragment manager for any dialogs the purchase shows.
                            PurchaseExecutor.purchaseById(main, getFragmentManager(), albumId, 1);
                        }
                    }
                }
            }
            break;
        case R.id.layout_cma_jacket_image:
            if (adapter != null) {
                Cursor c = (Cursor) adapter.getItem(position);
                if (c != null && c.getCount() > 0) {
                    startTrialPlayer(c, position,
                            c.getString(c.getColumnIndex("type")),
                            c.getString(c.getColumnIndex("genre")));
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Albums go straight to the album player. For other types every row with trial equal to 1
     * becomes a playlist entry, and the tapped adapter position is turned into a playlist index.
     * The playlist is titled with the genre name and the period from the header tabs, then shown
     * in the video or the audio list player.
     */
    private void startTrialPlayer(Cursor c, int position, String type, String genre) {
        if (TextUtils.equals(type, "ALBUM")) {
            openAlbum(c, type);
        } else {
            if (adapter == null) return;
            Cursor adapterCursor = adapter.getCursor();
            ArrayList<TrialParcelable> list = new ArrayList<TrialParcelable>();
            if (adapterCursor != null && adapterCursor.getCount() > 0) {
                adapterCursor.moveToFirst();
                // position within the list of trial-playable items only
                int listPosition = position;
                do {
                    if (adapterCursor.getInt(adapterCursor
                            .getColumnIndex("trial")) != 1) {
                        // Each non-trial row before the tapped one lowers the index by one; with
                        // trial flags 1,0,1,0,1 and position 4, two rows are skipped, giving index
                        // 2.
                        if (position > adapterCursor.getPosition()) {
                            listPosition--;
                        }
                        // In a do-while, continue jumps to the moveToNext condition, so skipped
                        // rows still advance the cursor.
                        continue;
                    }
                    String musicId = adapterCursor.getString(
                            adapterCursor.getColumnIndex("music_id"));
                    String typical_type = adapterCursor.getString(
                            adapterCursor.getColumnIndex("typical_type"));
                    String trackId = null;
                    // The test uses the tapped row's type for every entry, together with each
                    // row's own typical_type, so track ids are attached only when a single was
                    // tapped.
                    if (TextUtils.equals(type, "SINGLE")
                            && TextUtils.equals(typical_type, "SINGLE")) {
                        trackId = adapterCursor.getString(adapterCursor
                                .getColumnIndex("typical_track_id"));
                    }
                    String musicTitle = adapterCursor.getString(
                            adapterCursor.getColumnIndex("music_title"));
                    String artist = adapterCursor.getString(
                            adapterCursor.getColumnIndex("artist_name"));
                    String jacket = adapterCursor.getString(
                            adapterCursor.getColumnIndex("link_photo"));
                    String tieUp = adapterCursor.getString(
                            adapterCursor.getColumnIndex("tieup"));
                    list.add(PlayerLauncher.createTrialDefault(musicId, trackId, musicTitle,
                            artist, jacket, tieUp));
                } while (adapterCursor.moveToNext());
                // Replaces the adapter position with the playlist index only when rows were
                // scanned; with an empty cursor the raw position is passed on.
                position = listPosition;
            }
            String dateStr;
            String currentTerm = getCurrentTerm();
            if (TextUtils.equals(currentTerm, "DAILY")) {
                dateStr = getString(R.string.daily);
            } else if (TextUtils.equals(currentTerm, "WEEKLY")) {
                dateStr = getString(R.string.weekly);
            } else {
                dateStr = getString(R.string.monthly);
            }
            // Without a context the genre part of the title is left empty.
            String playingTarget = getString(R.string.trial_player_listtitle_genre_ranking_track,
                    appContext != null ? RankingGenre.getGenreName(appContext, genre) : "", dateStr);
            if (TextUtils.equals(type, "VIDEO")) {
                PlayerLauncher.showTrialVideoList(getFragmentManager(), playingTarget, list, position);
            } else {
                PlayerLauncher.showTrialPlayerList(getFragmentManager(), playingTarget, list, position);
            }
        }
    }

    /**
     * album_id is read as an integer and passed on as its decimal string.
     */
    private void openAlbum(Cursor c, String type) {
        int albumId = c.getInt(c.getColumnIndex("album_id"));
        PlayerLauncher.showTrialAlbumPlayer(getFragmentManager(), String.valueOf(albumId));
    }

    /**
     * Opens the URL through the hosting BaseActivity and does nothing while detached.
     */
    protected void openStoreUrl(String url) {
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).openBrowser(url);
        }
    }

    /**
     * Switches the host to its genre picker page, addressed as store page 1, instead of changing
     * the ranking here.
     */
    private void showGenrePicker() {
        if (getActivity() != null)
            ((BaseActivity) getActivity()).showStorePage(1);
    }

    /**
     * The listener is dropped in onDestroy, so a host must set it again for a new instance.
     */
    public void setGenreListener(DialogCallbacks.ResultCallback listener) {
        genreListener = listener;
    }

    /**
     * Lets other screens switch the genre by its displayed name. The call is ignored for an empty
     * name or null context, or when rows are shown and the name matches the current genre.
     * Otherwise the progress state is shown and the ranking reloads from offset 0 with the term
     * field after 400 ms.
     */
    public void applyGenre(final Context context, final String aGenreName) {
        if (TextUtils.isEmpty(aGenreName) || (context == null)
                || (adapter != null && adapter.getCount() > 0
                    && TextUtils.equals(aGenreName, RankingGenre.getGenreName(context, genre)))) return;
        toggleListShown(false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (errorDisplay != null) {
                    errorDisplay.setVisibility(View.GONE);
                }
                reloadRanking(RankingGenre.getGenreKey(context, aGenreName), term, 0);
            }
        }, 400L);
    }

    /**
     * Shows the error panel and stores the type in the button's tag for onClick. Type 1 shows the
     * server's message and code with a help button. Any other type shows the connection message
     * with a reconnect button and hides the code.
     */
    private void showError(int type, String code, String message) {
        if (errorDisplay != null && errorButton != null) {
            TextView errorText = (TextView)errorDisplay.findViewById(R.id.error_text_message_sub);
            TextView errorCode = (TextView)errorDisplay.findViewById(R.id.error_text_message_code);
            errorDisplay.setVisibility(View.VISIBLE);
            errorButton.setTag(type);
            if (type == 1) {
                errorText.setText(getString(R.string.error_server_message, message));
                errorCode.setText(getString(R.string.error_server_code, code));
                errorCode.setVisibility(View.VISIBLE);
                errorButton.setText(R.string.error_button_faq);
            } else {
                errorText.setText(R.string.error_connect_message);
                errorCode.setVisibility(View.INVISIBLE);
                errorButton.setText(R.string.error_button_reconnect);
            }
        }
    }

    /**
     * setListShown throws IllegalStateException when the list fragment's content views are not in
     * place, so calls made then are dropped instead of crashing.
     */
    private void toggleListShown(boolean shown) {
        try {
            setListShown(shown);
        } catch (IllegalStateException ignore) {
        }
    }
}
