/*
 * Shows a paged ranking list for the alarm store, loaded through a CmsCursorLoader with id 101
 * whose arguments carry term, area, category and offset. onActivityCreated starts the first load.
 * Taps on the header tabs, the footer category entries and the term selectors call reloadRanking,
 * which restarts the loader only when the host is an AlarmScreenReleaseActivity. onRankingLoaded
 * swaps the cursor into RankingCursorAdapter, redraws the header caption and the selection state
 * in both header and footer, and manages the read-more footer or the error panel. mTerm and
 * mCategory describe the list now on screen, and they change when a load ends, not when a tap
 * starts one.
 */
package jp.alvono.android.store.fragment.alarm.ranking;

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
import jp.alvono.android.store.StoreTrackArtistActivity;
import jp.alvono.android.store.alarm.AlarmScreenReleaseActivity;
import jp.alvono.android.store.fragment.BaseListFragment;
import jp.alvono.android.store.fragment.StoreGenreTabFragment;
import jp.alvono.android.store.fragment.StoreTrendsListFragment;
import jp.alvono.android.store.fragment.adapter.RankingCursorAdapter;
import jp.alvono.android.store.media.CmsCursorLoader;
import jp.alvono.android.store.media.TrialParcelable;
import jp.alvono.android.store.purchase.PurchaseExecutor;
import jp.alvono.android.store.trial.PlayerLauncher;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.DisplayTimer;
import jp.alvono.android.store.util.ErrorResponseHandler;
import jp.alvono.android.store.util.ExternalUrls;
import jp.alvono.android.store.util.RankingGenre;
import jp.alvono.android.store.view.PromptSpinnerAdapter;

/**
 * アラームのランキングタブクラス.
 */
public class StoreAlarmRankingFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener,
    AdapterView.OnItemSelectedListener, RankingCursorAdapter.RankingItemClickListener {

    /**
     * Inflater kept from onCreateView; createHeaderView, createMoreView and createFooterView all
     * use it, so they must run after onCreateView and before onDestroy clears it.
     */
    private LayoutInflater mLayoutInflater;

    /**
     * Non-selectable list header holding the six category tabs, the daily, weekly and monthly
     * selectors, the genre spinner, the settings link frame and the caption written by
     * updateRankingHeader.
     */
    private View mHeaderView;

    private Spinner mGenreSpinner;

    /**
     * Last list footer. It repeats the term and category selectors, adds a year entry, genre
     * entries and two extra links, and must stay below mReadMoreView, which onRankingLoaded keeps
     * by removing and re-adding both.
     */
    private View mTermFooterView;

    private RankingCursorAdapter mAdapter;

    private RelativeLayout mErrorLayout;

    private Button mErrorButton;

    /**
     * Selectable footer. A tap on it in onListItemClick asks for the next page, and
     * onRankingLoaded removes it once a load reports end_of_ranking as 1.
     */
    private View mReadMoreView;

    /**
     * The fragment's ListView, cached in onViewCreated and cleared in onDestroy; onRankingLoaded
     * and the posted scroll runnable check it for null so they do nothing after destruction.
     */
    private ListView sListView;

    /**
     * Term of the ranking now on screen; it starts as DAILY and is replaced only through
     * updateRankingState or the error branch of onRankingLoaded, never directly by a tap.
     */
    private String mTerm = "DAILY";

    /**
     * Category of the ranking now on screen, starting as ALVONO; like mTerm it follows finished
     * loads, and onClick compares taps against it to decide whether a reload is needed.
     */
    private String mCategory = "ALVONO";

    /**
     * Settings link frames in the header and the term footer; updateTabSelection and onClick show
     * both for ALVONO and RINGTONE and hide both for the other four categories.
     */
    private FrameLayout mFrameLayout;
    private FrameLayout mFrameFooterLayout;

    /**
     * Created and started each time onCreateView builds the view; onRankingLoaded reports through
     * it after every load, first page or read-more, while it is not null.
     */
    private DisplayTimer mScreenTracker;

    @Override
    public boolean hasTitle() {
        return true;
    }

    @Override
    public String getTitle() {
        return appContext.getString(R.string.store);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mScreenTracker = new DisplayTimer();
        mScreenTracker.markStart();

        mLayoutInflater = inflater;
        // Inflated without attaching to the container, because onCreateView returns the view and
        // the fragment attaches it itself.
        View v = inflater.inflate(R.layout.fragment_store_ranking_alarm, container, false);
        // Expects the layout to contain the android progress and list views with a LinearLayout
        // around the progress bar; otherwise the cast or a null access in fixListLayoutIds fails.
        fixListLayoutIds(v);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onViewCreated runs before this method and already caches the list, so this only fills a
        // missing reference.
        if (sListView == null) {
            sListView = getListView();
        }
        // The empty StateListDrawable used as selector means pressed or focused rows draw no
        // highlight, and the null divider removes row separators.
        sListView.setBackgroundResource(R.color.bg_color_gray);
        sListView.setSelector(new StateListDrawable());
        sListView.setDivider(null);

        String category = null;
        String term = null;
        Bundle bundle = getArguments();
        // The arguments pick the first ranking. A null bundle, a missing or empty category, or
        // SINGLE all give ALVONO, and a missing or empty term gives DAILY; for example category
        // SINGLE with no term loads ALVONO, DAILY.
        if (bundle != null) {
            category = bundle.getString("category");
            // "SINGLE" and empty values are sent as "ALVONO", the name the loader and tabs use
            // for singles.
            if (TextUtils.isEmpty(category) || "SINGLE".equals(category)) {
                category = "ALVONO";
            }
            term = bundle.getString("term");
            if (TextUtils.isEmpty(term)) {
                term = "DAILY";
            }
        } else {
            category = "ALVONO";
            term = "DAILY";
        }
        // Loader arguments in the same shape reloadRanking builds; the flag must be zero or more
        // for onCreateLoader to create a loader, and offset 0 requests the first page.
        Bundle args = new Bundle(6);
        args.putInt("key_data_load_target_flag", 101); // 101:ストアアラームランキング
        // param_1 : term DAILY,WEEKLY,MONTHLY
        args.putString("param_1", term);
        // param_2 : area ALL
        args.putString("param_2", "ALL");
        // param_3 : category ALVONO,VIDEO,VOICE,RINGTONE,RBT,ALBUM
        args.putString("param_3", category);
        // param_4 : offset
        args.putString("param_4", String.valueOf(0));
        // param_affiliate : affiliate id
        args.putString("param_affiliate", "YOUR_AFFILIATE_ID");
        // initLoader reuses a loader already registered under id 101 together with its old
        // arguments, so these arguments only take effect on the first start; the same id is
        // restarted in reloadRanking and destroyed in onDestroy.
        getActivity().getSupportLoaderManager().initLoader(101, args, this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mErrorLayout = (RelativeLayout)view.findViewById(R.id.error_display);
        mErrorButton = (Button)view.findViewById(R.id.error_button);
        // What the error button does depends on the tag that showErrorMessage stores as the error
        // type; onClick unboxes that tag.
        mErrorButton.setOnClickListener(this);

        mHeaderView = createHeaderView();
        mTermFooterView = createFooterView();
        mReadMoreView = createMoreView();

        sListView = getListView();
        // The header and the term footer are added as non-selectable, so list clicks on them never
        // reach onListItemClick. Read-more is selectable and added before the term footer so it
        // sits above it. All three are added before setAdapter.
        sListView.addHeaderView(mHeaderView, null, false);
        sListView.addFooterView(mReadMoreView);
        sListView.addFooterView(mTermFooterView, null, false);

        // Draws ALVONO and DAILY as selected before any data exists, whatever the arguments asked
        // for; onRankingLoaded redraws the selection from the parameters the load actually used.
        updateRankingState("ALVONO", "DAILY");

        // The adapter starts with no cursor and receives one in onRankingLoaded; this fragment is
        // its listener for the trial and purchase areas handled in onItemClick.
        mAdapter = new RankingCursorAdapter(appContext, R.layout.adapter_store_ranking_item, null, false, this);
        sListView.setAdapter(mAdapter);
        // Hides the list behind the progress display until the first load ends.
        setListLoading(false);
    }

    private View createHeaderView() {
        // Inflated with no parent because ListView.addHeaderView takes a detached view.
        View headerView = mLayoutInflater.inflate(R.layout.adapter_store_ranking_alarm_header, null, false);

        // メニュータブ設定
        headerView.findViewById(R.id.store_tab_1).setOnClickListener(this);
        headerView.findViewById(R.id.store_tab_2).setOnClickListener(this);
        headerView.findViewById(R.id.store_tab_3).setOnClickListener(this);
        headerView.findViewById(R.id.store_tab_4).setOnClickListener(this);
        headerView.findViewById(R.id.store_tab_5).setOnClickListener(this);
        headerView.findViewById(R.id.store_tab_6).setOnClickListener(this);

        // 設定画面へのリンク
        mFrameLayout = (FrameLayout)headerView.findViewById(R.id.rankingLinkPush);
        mFrameLayout.setOnClickListener(this);

        // 期間設定
        headerView.findViewById(R.id.text_term_daily).setOnClickListener(mTermClickListener);
        headerView.findViewById(R.id.text_term_weekly).setOnClickListener(mTermClickListener);
        headerView.findViewById(R.id.text_term_monthly).setOnClickListener(mTermClickListener);

        // ジャンルリスト設定
        mGenreSpinner = (Spinner)headerView.findViewById(R.id.spinner_item);

        // The labels come from the genre_ranking_list_array resource. PromptSpinnerAdapter wraps
        // this adapter together with a separate row layout, so the positions onItemSelected
        // receives are the wrapper's positions.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item, getResources()
            .getStringArray(R.array.genre_ranking_list_array));
        adapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
        PromptSpinnerAdapter spinnerAdapter = new PromptSpinnerAdapter(adapter, R.layout.contact_spinner_row_nothing_selected, getActivity());
        mGenreSpinner.setAdapter(spinnerAdapter);
        // Position 1 is selected before the listener is attached, and onItemSelected ignores
        // positions 0 and 1, so the initial selection opens no genre.
        mGenreSpinner.setSelection(1);
        mGenreSpinner.setOnItemSelectedListener(this);
        return headerView;
    }

    /*
     * もっと見る用のフッター
     */
    private View createMoreView() {
        // Holds read_more_text, read_more_progress and read_more_frame, which setReadMoreLoading
        // switches and onListItemClick reads to block duplicate page requests.
        View footerView = mLayoutInflater.inflate(R.layout.adapter_store_ranking_item_more, null, false);
        return footerView;
    }

    private View createFooterView() {
        View footerView = mLayoutInflater.inflate(R.layout.adapter_store_ranking_alarm_footer, null, false);

        // 期間設定
        TextView dailyTextView = (TextView)footerView.findViewById(R.id.text_term_daily);
        TextView weeklyTextView = (TextView)footerView.findViewById(R.id.text_term_weekly);
        TextView monthlyTextView = (TextView)footerView.findViewById(R.id.text_term_monthly);
        // The footer's term, genre and category text views have their compound drawables cleared,
        // unlike the matching header views.
        dailyTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        weeklyTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        monthlyTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        dailyTextView.setOnClickListener(mTermClickListener);
        weeklyTextView.setOnClickListener(mTermClickListener);
        monthlyTextView.setOnClickListener(mTermClickListener);
        // The year entry exists only in this footer; it opens an external page and leaves mTerm
        // unchanged.
        footerView.findViewById(R.id.text_term_year).setOnClickListener(mTermClickListener);

        // ジャンルリスト設定
        TextView textView = (TextView)footerView.findViewById(R.id.text_genre_item_1);
        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        // Genre item 1 is marked selected and gets no listener, so it never opens a genre ranking;
        // items 2 to 15 go to mGenreClickListener.
        setViewSelected(textView, true);
        footerView.findViewById(R.id.text_genre_item_2).setOnClickListener(mGenreClickListener);
        footerView.findViewById(R.id.text_genre_item_3).setOnClickListener(mGenreClickListener);
        footerView.findViewById(R.id.text_genre_item_4).setOnClickListener(mGenreClickListener);
        footerView.findViewById(R.id.text_genre_item_5).setOnClickListener(mGenreClickListener);
        footerView.findViewById(R.id.text_genre_item_6).setOnClickListener(mGenreClickListener);
        footerView.findViewById(R.id.text_genre_item_7).setOnClickListener(mGenreClickListener);
        footerView.findViewById(R.id.text_genre_item_8).setOnClickListener(mGenreClickListener);
        footerView.findViewById(R.id.text_genre_item_9).setOnClickListener(mGenreClickListener);
        footerView.findViewById(R.id.text_genre_item_10).setOnClickListener(mGenreClickListener);
        footerView.findViewById(R.id.text_genre_item_11).setOnClickListener(mGenreClickListener);
        footerView.findViewById(R.id.text_genre_item_12).setOnClickListener(mGenreClickListener);
        footerView.findViewById(R.id.text_genre_item_13).setOnClickListener(mGenreClickListener);
        footerView.findViewById(R.id.text_genre_item_14).setOnClickListener(mGenreClickListener);
        footerView.findViewById(R.id.text_genre_item_15).setOnClickListener(mGenreClickListener);

        // カテゴリーリスト設定
        TextView firstCategory = (TextView)footerView.findViewById(R.id.text_type_item_1);
        TextView secondCategory = (TextView)footerView.findViewById(R.id.text_type_item_2);
        TextView thirdCategory = (TextView)footerView.findViewById(R.id.text_type_item_3);
        TextView fourthCategory = (TextView)footerView.findViewById(R.id.text_type_item_4);
        TextView fifthCategory = (TextView)footerView.findViewById(R.id.text_type_item_5);
        TextView sixthCategory = (TextView)footerView.findViewById(R.id.text_type_item_6);
        firstCategory.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        secondCategory.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        thirdCategory.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        fourthCategory.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        fifthCategory.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        sixthCategory.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        // Entries 1 to 6 hit the same onClick cases as the header tabs; entries 7 and 8 open the
        // trends list and an external ranking page.
        firstCategory.setOnClickListener(this);
        secondCategory.setOnClickListener(this);
        thirdCategory.setOnClickListener(this);
        fourthCategory.setOnClickListener(this);
        fifthCategory.setOnClickListener(this);
        sixthCategory.setOnClickListener(this);
        footerView.findViewById(R.id.text_type_item_7).setOnClickListener(this);
        footerView.findViewById(R.id.text_type_item_8).setOnClickListener(this);

        // 設定画面へのリンク
        mFrameFooterLayout = (FrameLayout)footerView.findViewById(R.id.rankingFooterLinkPush);
        mFrameFooterLayout.setOnClickListener(this);

        return footerView;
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
        // References are dropped so callbacks that arrive later see nulls: onRankingLoaded and
        // onListItemClick return when mAdapter is null, and the delayed reload and scroll
        // runnables check their views before use.
        super.onDestroy();
        // 解放
        mAdapter = null;
        mLayoutInflater = null;
        mGenreSpinner = null;
        mHeaderView = null;
        mTermFooterView = null;
        mErrorLayout = null;
        mReadMoreView = null;
        sListView = null;
        mScreenTracker = null;

        FragmentActivity activity = getActivity();
        // onActivityCreated starts the loader in any host, so it is destroyed in any host.
        if (activity != null) {
            activity.getSupportLoaderManager().destroyLoader(101);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Spinner spinner = (Spinner)parent;
        // Positions 0 and 1 return without action, and position 1 is the initial selection. Any
        // other position opens the genre ranking for the label at that position, keyed through
        // RankingGenre.getGenreKey, with the term now shown.
        switch (position) {
        case 0:
        case 1:
            return;
        default: {
            String genre = (String)spinner.getItemAtPosition(position);
            String genreName = RankingGenre.getGenreKey(appContext, genre);
            openGenreTab(genre, genreName, mTerm);
            break;
        }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * 期間選択状態をすべて解除.
     */
    private void clearTermSelection() {
        // Both term groups are cleared. The footer also has a year entry, which no code in this
        // class ever marks selected.
        if (mHeaderView != null) {
            TextView headerDaily = (TextView)mHeaderView.findViewById(R.id.text_term_daily);
            TextView headerWeekly = (TextView)mHeaderView.findViewById(R.id.text_term_weekly);
            TextView headerMonthly = (TextView)mHeaderView.findViewById(R.id.text_term_monthly);
            headerDaily.setSelected(false);
            headerWeekly.setSelected(false);
            headerMonthly.setSelected(false);
        }

        if (mTermFooterView != null) {
            TextView footerDaily = (TextView)mTermFooterView.findViewById(R.id.text_term_daily);
            TextView footerWeekly = (TextView)mTermFooterView.findViewById(R.id.text_term_weekly);
            TextView footerMonthly = (TextView)mTermFooterView.findViewById(R.id.text_term_monthly);
            TextView footerYear = (TextView)mTermFooterView.findViewById(R.id.text_term_year);
            footerDaily.setSelected(false);
            footerWeekly.setSelected(false);
            footerMonthly.setSelected(false);
            footerYear.setSelected(false);
        }
    }

    /**
     * タブ選択状態をすべて解除.
     */
    private void clearTabSelection() {
        // Only the six category entries in each view are cleared; footer entries 7 and 8 are left
        // alone.
        if (mHeaderView != null) {
            mHeaderView.findViewById(R.id.store_tab_1).setSelected(false);
            mHeaderView.findViewById(R.id.store_tab_2).setSelected(false);
            mHeaderView.findViewById(R.id.store_tab_3).setSelected(false);
            mHeaderView.findViewById(R.id.store_tab_4).setSelected(false);
            mHeaderView.findViewById(R.id.store_tab_5).setSelected(false);
            mHeaderView.findViewById(R.id.store_tab_6).setSelected(false);
        }

        if (mTermFooterView != null) {
            mTermFooterView.findViewById(R.id.text_type_item_1).setSelected(false);
            mTermFooterView.findViewById(R.id.text_type_item_2).setSelected(false);
            mTermFooterView.findViewById(R.id.text_type_item_3).setSelected(false);
            mTermFooterView.findViewById(R.id.text_type_item_4).setSelected(false);
            mTermFooterView.findViewById(R.id.text_type_item_5).setSelected(false);
            mTermFooterView.findViewById(R.id.text_type_item_6).setSelected(false);
        }
    }

    /**
     * ビューの選択状態を更新する.
     *
     * @param view
     *            対象のビュー
     * @param isSelected
     *            選択フラグ
     */
    private void setViewSelected(View view, boolean isSelected) {
        // Accepts null so callers can pass the null view left when no case matched.
        if (view != null) {
            view.setSelected(isSelected);
        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // A null adapter means onDestroy has run, so the click is ignored.
        if (mAdapter == null) {
            return;
        }

        // For read-more, when the cached data for the current term, area ALL and category has
        // expired, the whole ranking is reloaded from offset 0 after a 400 ms delay instead of
        // fetching the next page.
        if (view == mReadMoreView) {
            if (CmsCursorLoader.isCacheExpiredFor(appContext, 101, CmsCursorLoader.buildPrefKey(mTerm, "ALL", mCategory))) {
                setListLoading(false);

                // The Handler is bound to the calling main thread. The runnable reads mTerm and
                // mCategory when it runs, not when it is posted, and hides the error panel before
                // reloading.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mErrorLayout != null) {
                            mErrorLayout.setVisibility(View.GONE);
                        }
                        reloadRanking(mTerm, mCategory, 0);
                    }
                }, 400);
            } else if (mReadMoreView.findViewById(R.id.read_more_progress).getVisibility() != View.VISIBLE) {
                // A visible progress bar means a page request is in flight, so repeated taps send
                // nothing. Otherwise the next page starts at the adapter's row count; for example
                // 20 loaded rows give offset 20.
                setReadMoreLoading(true);
                int count = mAdapter.getCount();
                reloadRanking(mTerm, mCategory, count);
            }
        } else {
            Intent intent = new Intent(appContext, StoreTrackArtistActivity.class);
            // The position counts the header, so the row comes from listView.getAdapter(), the
            // header-wrapping adapter that maps the position to the cursor row, rather than from
            // mAdapter directly.
            final Cursor c = (Cursor)(listView.getAdapter()).getItem(position);
            if (c != null) {
                String mediaType = c.getString(c.getColumnIndex("type"));
                // Album rows open StoreTrackArtistActivity with the album id and album flag and
                // skip the track and page logic below.
                if (TextUtils.equals(mediaType, "ALBUM")) {
                    String albumId = c.getString(c.getColumnIndex("album_id"));
                    intent.putExtra("key_value_album_id", albumId);
                    intent.putExtra("key_value_album_flag", true);
                } else {
                    // "ALVONO" rows open as "SINGLE", so the holds and typical_type checks and
                    // the page mapping use "SINGLE".
                    String openType = mediaType;
                    if (TextUtils.equals(openType, "ALVONO")) {
                        openType = "SINGLE";
                    }

                    String holds = c.getString(c.getColumnIndex("holds"));
                    String typicalType = c.getString(c.getColumnIndex("typical_type"));
                    // The do-while(false) lets each failed check break out to the music id path.
                    // The typical track opens only when holds lists openType, typical_type equals
                    // openType and typical_track_id is not empty. Example: an ALVONO row with
                    // holds SINGLE,VIDEO, typical_type SINGLE and a track id opens that track;
                    // with typical_type VIDEO it falls through.
                    do {
                        if (TextUtils.isEmpty(holds) || TextUtils.isEmpty(typicalType)) {
                            break;
                        }
                        // holdsのメディア種別とtypical_typeのメディア種別が一致していて、typicalTrackIdが存在すれば、そこへ遷移させる
                        String[] holdsLists = holds.split(",");
                        String typicalTrackId = c.getString(c.getColumnIndex("typical_track_id"));
                        if (holdsLists == null || !Arrays.asList(holdsLists).contains(openType)
                            || !TextUtils.equals(typicalType, openType) || TextUtils.isEmpty(typicalTrackId)) {
                            break;
                        }
                        intent.putExtra("key_value_track_id", typicalTrackId);
                        startActivity(intent);
                        return;
                    } while (false);

                    // Fallback path: the screen opens by music id on a page chosen by type, which
                    // is SINGLE 0, VIDEO 1, RINGTONE 2, VOICE 3 and RBT 4, with -1 for any other
                    // type.
                    String musicId = c.getString(c.getColumnIndex("music_id"));
                    intent.putExtra("key_value_music_id", musicId);
                    int selectPage = -1;
                    if (TextUtils.equals(openType, "SINGLE")) {
                        selectPage = 0;
                    } else if (TextUtils.equals(openType, "VIDEO")) {
                        selectPage = 1;
                    } else if (TextUtils.equals(openType, "RINGTONE")) {
                        selectPage = 2;
                    } else if (TextUtils.equals(openType, "VOICE")) {
                        selectPage = 3;
                    } else if (TextUtils.equals(openType, "RBT")) {
                        selectPage = 4;
                    }
                    intent.putExtra("key_value_select_page", selectPage);
                }
                startActivity(intent);
            }
        }
    }

    /*
     * Read more の読み込み表示を切り替える
     */
    private void setReadMoreLoading(boolean isLoading) {
        // Loading hides the text, shows the progress bar and makes the frame transparent; idle
        // restores the text and the list_selector_wh background. Nothing changes unless all three
        // child views are found.
        if (mReadMoreView != null) {
            ProgressBar progress = (ProgressBar)mReadMoreView.findViewById(R.id.read_more_progress);
            TextView text = (TextView)mReadMoreView.findViewById(R.id.read_more_text);
            RelativeLayout frame = (RelativeLayout)mReadMoreView.findViewById(R.id.read_more_frame);
            if (progress != null && text != null && frame != null) {
                if (isLoading) {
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
     * ランキング選択状態更新.
     *
     * @param category
     *            カテゴリー（ALVONO,ALBUM,VIDEO,VOICE,RINGTONE,RBT）
     * @param term
     *            期間（DAILY,WEEKLY,MONTHLY）
     */
    private void updateRankingState(String category, String term) {
        // Empty arguments leave mTerm and mCategory unchanged, but the drawing below still uses
        // the arguments, so an empty category or term leaves no tab or no term marked selected.
        if (!TextUtils.isEmpty(term)) {
            mTerm = term;
        }
        if (!TextUtils.isEmpty(category)) {
            mCategory = category;
        }
        clearTabSelection();
        // カテゴリー選択の描画処理
        updateTabSelection(category);

        clearTermSelection();
        // 期間別変更後のタブ選択の描画処理
        updateTermSelection(term);
    }

    private void updateTabSelection(String category) {
        // Needs both header and footer, so nothing is drawn before onViewCreated or after
        // onDestroy. An unknown category leaves both views null, so no tab is selected and the
        // link frames keep their current visibility.
        if (mHeaderView == null || mTermFooterView == null) {
            return;
        }

        TextView headerCategoryTextView = null;
        TextView footerCategoryTextView = null;

        if (TextUtils.equals(category, "ALVONO")) {
            headerCategoryTextView = (TextView)mHeaderView.findViewById(R.id.store_tab_1);
            footerCategoryTextView = (TextView)mTermFooterView.findViewById(R.id.text_type_item_1);
            mFrameFooterLayout.setVisibility(View.VISIBLE);
            mFrameLayout.setVisibility(View.VISIBLE);
        } else if (TextUtils.equals(category, "ALBUM")) {
            headerCategoryTextView = (TextView)mHeaderView.findViewById(R.id.store_tab_2);
            footerCategoryTextView = (TextView)mTermFooterView.findViewById(R.id.text_type_item_2);
            mFrameFooterLayout.setVisibility(View.GONE);
            mFrameLayout.setVisibility(View.GONE);
        } else if (TextUtils.equals(category, "VIDEO")) {
            mFrameFooterLayout.setVisibility(View.GONE);
            mFrameLayout.setVisibility(View.GONE);
            headerCategoryTextView = (TextView)mHeaderView.findViewById(R.id.store_tab_3);
            footerCategoryTextView = (TextView)mTermFooterView.findViewById(R.id.text_type_item_3);
        } else if (TextUtils.equals(category, "RINGTONE")) {
            mFrameFooterLayout.setVisibility(View.VISIBLE);
            mFrameLayout.setVisibility(View.VISIBLE);
            headerCategoryTextView = (TextView)mHeaderView.findViewById(R.id.store_tab_4);
            footerCategoryTextView = (TextView)mTermFooterView.findViewById(R.id.text_type_item_4);
        } else if (TextUtils.equals(category, "VOICE")) {
            mFrameFooterLayout.setVisibility(View.GONE);
            mFrameLayout.setVisibility(View.GONE);
            headerCategoryTextView = (TextView)mHeaderView.findViewById(R.id.store_tab_5);
            footerCategoryTextView = (TextView)mTermFooterView.findViewById(R.id.text_type_item_5);
        } else if (TextUtils.equals(category, "RBT")) {
            mFrameFooterLayout.setVisibility(View.GONE);
            mFrameLayout.setVisibility(View.GONE);
            headerCategoryTextView = (TextView)mHeaderView.findViewById(R.id.store_tab_6);
            footerCategoryTextView = (TextView)mTermFooterView.findViewById(R.id.text_type_item_6);
        }
        setViewSelected(headerCategoryTextView, true);
        setViewSelected(footerCategoryTextView, true);
    }

    private void updateTermSelection(String term) {
        if (mHeaderView == null || mTermFooterView == null) {
            return;
        }

        TextView headerDailyTextView = (TextView)mHeaderView.findViewById(R.id.text_term_daily);
        TextView headerWeeklyTextView = (TextView)mHeaderView.findViewById(R.id.text_term_weekly);
        TextView headerMonthlyTextView = (TextView)mHeaderView.findViewById(R.id.text_term_monthly);
        TextView footerDailyTextView = (TextView)mTermFooterView.findViewById(R.id.text_term_daily);
        TextView footerWeeklyTextView = (TextView)mTermFooterView.findViewById(R.id.text_term_weekly);
        TextView footerMonthlyTextView = (TextView)mTermFooterView.findViewById(R.id.text_term_monthly);

        // Starts at the daily views, but any term other than DAILY, WEEKLY or MONTHLY sets both to
        // null, so no term is marked.
        TextView headerTextView = headerDailyTextView;
        TextView footerTextView = footerDailyTextView;
        if (TextUtils.equals(term, "DAILY")) {
            headerTextView = headerDailyTextView;
            footerTextView = footerDailyTextView;
        } else if (TextUtils.equals(term, "WEEKLY")) {
            headerTextView = headerWeeklyTextView;
            footerTextView = footerWeeklyTextView;
        } else if (TextUtils.equals(term, "MONTHLY")) {
            headerTextView = headerMonthlyTextView;
            footerTextView = footerMonthlyTextView;
        } else {
            headerTextView = null;
            footerTextView = null;
        }
        setViewSelected(headerTextView, true);
        setViewSelected(footerTextView, true);
    }

    /**
     * The caption is the type label, then the term label, then the ranking word; the period comes
     * from the loaded rows' _from and _to values. Any type other than ALVONO, ALBUM, VIDEO,
     * RINGTONE and VOICE, RBT for instance, gets type_call, and any term other than DAILY or
     * WEEKLY is captioned as monthly.
     */
    private void updateRankingHeader(String mediaType, String term, String from, String to) {
        if (mHeaderView == null) {
            return;
        }

        TextView searchTypeTextView = (TextView)mHeaderView.findViewById(R.id.text_search_type);
        TextView dataCollectionPeriodTextView = (TextView)mHeaderView.findViewById(R.id.text_data_collection_period);

        StringBuilder searchTypeText = new StringBuilder();
        if (TextUtils.equals(mediaType, "ALVONO")) {
            searchTypeText.append(getString(R.string.type_single));
        } else if (TextUtils.equals(mediaType, "ALBUM")) {
            searchTypeText.append(getString(R.string.type_album));
        } else if (TextUtils.equals(mediaType, "VIDEO")) {
            searchTypeText.append(getString(R.string.type_videoclip));
        } else if (TextUtils.equals(mediaType, "RINGTONE")) {
            searchTypeText.append(getString(R.string.type_ringtone));
        } else if (TextUtils.equals(mediaType, "VOICE")) {
            searchTypeText.append(getString(R.string.type_voice));
        } else {
            searchTypeText.append(getString(R.string.type_call));
        }

        String date = null;
        if (TextUtils.equals(term, "DAILY")) {
            searchTypeText.append(getString(R.string.daily));
            // Daily shows the from date as M/d. Weekly shows from and to inside term_weekly, with
            // to passed through formatDateWithOffset with -1. Monthly shows the from date as
            // yyyy/M.
            date = AdvertisingHelper.formatDate("M/d", from);
        } else if (TextUtils.equals(term, "WEEKLY")) {
            searchTypeText.append(getString(R.string.weekly));
            String dateFrom = AdvertisingHelper.formatDate("M/d", from);
            String dateTo = AdvertisingHelper.formatDateWithOffset("M/d", to, -1);
            date = getString(R.string.term_weekly, dateFrom, dateTo);
        } else {
            searchTypeText.append(getString(R.string.monthly));
            date = AdvertisingHelper.formatDate("yyyy/M", from);
        }
        searchTypeText.append(getString(R.string.ranking));

        searchTypeTextView.setText(searchTypeText.toString());
        dataCollectionPeriodTextView.setText(getString(R.string.data_collection_period, date));
    }

    @Override
    public void onClick(View v) {
        // Taps are compared with the category on screen, not the one tapped last, because
        // mCategory only changes when a load ends; tapping the shown tab changes nothing but the
        // link frames.
        String mediaType = mCategory;
        String currentTerm = mTerm;
        switch (v.getId()) {
        case R.id.store_tab_1:
        case R.id.text_type_item_1:
            // The settings link frames are shown only for the ALVONO and RINGTONE tabs. They
            // are set even when the tab is unchanged.
            mFrameFooterLayout.setVisibility(View.VISIBLE);
            mFrameLayout.setVisibility(View.VISIBLE);
            // selectTabIfChanged marks only the header tab; the matching footer entry is marked
            // later, when onRankingLoaded calls updateRankingState.
            if (mHeaderView != null && selectTabIfChanged(mediaType, "ALVONO", mHeaderView.findViewById(R.id.store_tab_1))) {
                reloadRanking(currentTerm, "ALVONO", 0);
            }
            break;
        case R.id.store_tab_2:
        case R.id.text_type_item_2:
            mFrameFooterLayout.setVisibility(View.GONE);
            mFrameLayout.setVisibility(View.GONE);
            if (mHeaderView != null && selectTabIfChanged(mediaType, "ALBUM", mHeaderView.findViewById(R.id.store_tab_2))) {
                reloadRanking(currentTerm, "ALBUM", 0);
            }
            break;
        case R.id.store_tab_3:
        case R.id.text_type_item_3:
            mFrameFooterLayout.setVisibility(View.GONE);
            mFrameLayout.setVisibility(View.GONE);
            if (mHeaderView != null && selectTabIfChanged(mediaType, "VIDEO", mHeaderView.findViewById(R.id.store_tab_3))) {
                reloadRanking(currentTerm, "VIDEO", 0);
            }
            break;
        case R.id.store_tab_4:
        case R.id.text_type_item_4:
            mFrameFooterLayout.setVisibility(View.VISIBLE);
            mFrameLayout.setVisibility(View.VISIBLE);
            if (mHeaderView != null && selectTabIfChanged(mediaType, "RINGTONE", mHeaderView.findViewById(R.id.store_tab_4))) {
                reloadRanking(currentTerm, "RINGTONE", 0);
            }
            break;
        case R.id.store_tab_5:
        case R.id.text_type_item_5:
            mFrameFooterLayout.setVisibility(View.GONE);
            mFrameLayout.setVisibility(View.GONE);
            if (mHeaderView != null && selectTabIfChanged(mediaType, "VOICE", mHeaderView.findViewById(R.id.store_tab_5))) {
                reloadRanking(currentTerm, "VOICE", 0);
            }
            break;
        case R.id.store_tab_6:
        case R.id.text_type_item_6:
            mFrameFooterLayout.setVisibility(View.GONE);
            mFrameLayout.setVisibility(View.GONE);
            if (mHeaderView != null && selectTabIfChanged(mediaType, "RBT", mHeaderView.findViewById(R.id.store_tab_6))) {
                reloadRanking(currentTerm, "RBT", 0);
            }
            break;

        // Entry 7 pushes a new StoreTrendsListFragment through addFragment; entry 8 passes an
        // external ranking URL to showFragment, which opens it through BaseActivity.openBrowser.
        case R.id.text_type_item_7: {
            StoreTrendsListFragment fragment = new StoreTrendsListFragment();
            addFragment(fragment);
            break;
        }

        case R.id.text_type_item_8: {
            String url = ExternalUrls.getMoelodyDailyRankingUrl(appContext);
            showFragment(url);
            break;
        }

        // Both link frames open SettingsActivity with CLEAR_TOP and the from_ranking_store action,
        // then finish the host activity.
        case R.id.rankingFooterLinkPush: // 設定画面への誘導
        case R.id.rankingLinkPush: {
            // 遷移処理
            Intent intent = new Intent(getActivity(), SettingsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setAction("from_ranking_store");
            startActivity(intent);
            getActivity().finish();
            break;
        }
        case R.id.error_button:
            // The tag is the error type stored by showErrorMessage. A value of 1 opens the help
            // page when the host is a BaseActivity; any other value hides the list and retries the
            // current term and category from offset 0 after 400 ms.
            int tag = (Integer)v.getTag();
            if (tag == 1) {
                // サーバーエラーの場合
                if (getActivity() instanceof BaseActivity) {
                    final BaseActivity activity = (BaseActivity)getActivity();
                    activity.openHelpUrl(false);
                }
                return;
            } else {
                setListLoading(false);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mErrorLayout != null) {
                            mErrorLayout.setVisibility(View.GONE);
                        }
                        reloadRanking(mTerm, mCategory, 0);
                    }
                }, 400);
            }
            break;
        default:
            break;
        }
    }

    /**
     * カテゴリーが変更されている場合、タブ選択を直す.
     *
     * @param currentCategory
     *            現在のカテゴリー
     * @param selectedCategory
     *            選択されたカテゴリー
     * @param selectedView
     *            選択されたタブ
     * @return カテゴリーが変更された場合は true
     */
    private boolean selectTabIfChanged(String currentCategory, String selectedCategory, View selectedView) {
        // Returns false and touches nothing when the selected category equals the shown one;
        // otherwise it hides the list, clears every category entry and marks only the given view.
        boolean result = false;
        if (!TextUtils.equals(selectedCategory, currentCategory)) {
            setListLoading(false);
            clearTabSelection();
            setViewSelected(selectedView, true);
            result = true;
        }
        return result;
    }

    /**
     * ランキングを再読み込みする.
     *
     * @param term
     *            期間
     * @param category
     *            カテゴリー
     * @param offset
     *            オフセット
     */
    private void reloadRanking(String term, String category, int offset) {
        // Only an AlarmScreenReleaseActivity host restarts the loader, and any other host makes
        // this call do nothing. restartLoader replaces the running load of id 101 with one built
        // from these arguments.
        FragmentActivity activity = getActivity();
        if (activity instanceof AlarmScreenReleaseActivity) {
            LoaderManager loaderManager = activity.getSupportLoaderManager();
            Bundle args = new Bundle(6);
            args.putInt("key_data_load_target_flag", 101); // 101:ストアアラームランキング
            // param_1 : term
            args.putString("param_1", term);
            // param_2 : area
            args.putString("param_2", "ALL");
            // param_3 : category
            args.putString("param_3", category);
            // param_4 : offset
            args.putString("param_4", String.valueOf(offset));
            // param_affiliate : affiliate id
            args.putString("param_affiliate", "YOUR_AFFILIATE_ID");
            loaderManager.restartLoader(101, args, this);
        }
    }

    /**
     * Assigned only to footer genre items 2 to 15, so change is true for every click it receives.
     * It opens the genre ranking for the tapped label with the current term, then marks the view
     * selected, and nothing here clears that mark.
     */
    private final View.OnClickListener mGenreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView textView = (TextView)v;
            String genre = textView.getText().toString();
            String genreName = RankingGenre.getGenreKey(appContext, genre);

            boolean change = false;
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
                change = true;
                break;
            default:
                break;
            }

            if (change) {
                openGenreTab(genre, genreName, mTerm);
            }
            setViewSelected(v, true);
        }
    };

    /**
     * Serves the term views of the header and footer. Tapping the term already shown does nothing,
     * and the year entry opens an external page. A new term hides the list, moves the selection in
     * both views at once and reloads the current category from offset 0, while mTerm itself
     * changes only when the load ends.
     */
    private final View.OnClickListener mTermClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean reload = false;
            String category = mCategory;
            String currentTerm = mTerm;
            String selectedTerm = currentTerm;
            switch (v.getId()) {
            case R.id.text_term_daily:
                if (!TextUtils.equals(currentTerm, "DAILY")) {
                    selectedTerm = "DAILY";
                    reload = true;
                }
                break;
            case R.id.text_term_weekly:
                if (!TextUtils.equals(currentTerm, "WEEKLY")) {
                    selectedTerm = "WEEKLY";
                    reload = true;
                }
                break;
            case R.id.text_term_monthly:
                if (!TextUtils.equals(currentTerm, "MONTHLY")) {
                    selectedTerm = "MONTHLY";
                    reload = true;
                }
                break;
            case R.id.text_term_year: {
                String url = ExternalUrls.getYearRankingsUrl(appContext);
                showFragment(url);
                break;
            }
            default:
                break;
            }

            if (reload) {
                setListLoading(false);
                clearTermSelection();
                selectTerm(selectedTerm);
                // カテゴリーに応じたメディアの取得処理
                reloadRanking(selectedTerm, category, 0);
            }
        }
    };

    /**
     * Looks up the term view in whichever of header and footer exists; an unknown term selects
     * nothing. Unlike updateTermSelection, it still works when only one of the two views exists.
     */
    private void selectTerm(String selectedTerm) {
        TextView headerSelectedTextView = null;
        TextView footerSelectedTextView = null;

        if (mHeaderView != null) {
            if (TextUtils.equals(selectedTerm, "DAILY")) {
                // 日間
                headerSelectedTextView = (TextView)mHeaderView.findViewById(R.id.text_term_daily);
            } else if (TextUtils.equals(selectedTerm, "WEEKLY")) {
                // 週間
                headerSelectedTextView = (TextView)mHeaderView.findViewById(R.id.text_term_weekly);
            } else if (TextUtils.equals(selectedTerm, "MONTHLY")) {
                // 月間
                headerSelectedTextView = (TextView)mHeaderView.findViewById(R.id.text_term_monthly);
            }
        }

        if (mTermFooterView != null) {
            if (TextUtils.equals(selectedTerm, "DAILY")) {
                // 日間
                footerSelectedTextView = (TextView)mTermFooterView.findViewById(R.id.text_term_daily);
            } else if (TextUtils.equals(selectedTerm, "WEEKLY")) {
                // 週間
                footerSelectedTextView = (TextView)mTermFooterView.findViewById(R.id.text_term_weekly);
            } else if (TextUtils.equals(selectedTerm, "MONTHLY")) {
                // 月間
                footerSelectedTextView = (TextView)mTermFooterView.findViewById(R.id.text_term_monthly);
            }
        }

        setViewSelected(headerSelectedTextView, true);
        setViewSelected(footerSelectedTextView, true);
    }

    /*
     * ジャンルランキングを開く.
     */
    private void openGenreTab(String name, String genre, String term) {
        // 画面遷移の処理
        StoreGenreTabFragment fragment = new StoreGenreTabFragment();
        // The title is the label as shown and key_genre the key from RankingGenre;
        // key_display_type is fixed at 1, and the term is the one on screen when the genre was
        // picked.
        Bundle args = new Bundle();
        args.putString("key_title", name);
        args.putInt("key_display_type", 1);
        args.putString("key_genre", genre);
        args.putString("key_ranking_term", term);
        fragment.setArguments(args);
        addFragment(fragment);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // args must not be null. A bundle without the flag gives -1 and no loader, and both
        // callers in this class set the flag to 101.
        int target = args.getInt("key_data_load_target_flag", -1);
        return (target > -1) ? new CmsCursorLoader(appContext, args) : null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        onRankingLoaded(loader, data);
    }

    /**
     * Runs for every load, first page or read-more. Term, category and offset come from the
     * finished loader, not from mTerm and mCategory, so each result is drawn with the parameters
     * it was loaded with.
     */
    public void onRankingLoaded(Loader<Cursor> loader, Cursor data) {
        if (mAdapter == null) {
            return;
        }

        CmsCursorLoader cursorLoader = ((CmsCursorLoader)loader);
        String baseTerm = cursorLoader.getFirstParam();
        String mediaType = cursorLoader.getThirdParam();
        String offset = cursorLoader.getFourthParam();
        // The list is shown and the read-more spinner stopped before the cursor is checked, so an
        // empty or failed load also ends the loading display.
        setListLoading(true);

        setReadMoreLoading(false);
        if (mErrorLayout != null) {
            mErrorLayout.setVisibility(View.GONE);
        }

        // The adapter receives the category of this load, which may differ from mCategory until
        // updateRankingState runs below.
        mAdapter.setMediaType(mediaType);
        mAdapter.swapCursor(data);

        // カーソルのエラーを処理する
        applyCursorAttributes(data);

        Cursor cursor = data;
        int errorType = 0;
        String errorCode = null;
        String errorMessage = null;
        // Error details arrive in the cursor's extras; a null cursor or missing extras leave the
        // error type at 0.
        if (cursor != null) {
            Bundle extras = cursor.getExtras();
            if (extras != null) {
                errorType = extras.getInt("error_response_type", 0);
                errorCode = extras.getString("error_response_code");
                errorMessage = extras.getString("error_response_message");
            }
        }

        // _from and _to come from the first row and end_of_ranking from the last row; the cursor
        // is left on its last row.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            String from = cursor.getString(cursor.getColumnIndex("_from"));
            String to = cursor.getString(cursor.getColumnIndex("_to"));
            cursor.moveToLast();
            int endOfRanking = cursor.getInt(cursor.getColumnIndex("end_of_ranking"));

            // ヘッダーの表示更新
            updateRankingHeader(mediaType, baseTerm, from, to);

            // カテゴリー・期間が変わった場合、またはオフセット0の読み込みの場合
            if (!TextUtils.equals(mediaType, mCategory) || !TextUtils.equals(baseTerm, mTerm)
                || (!TextUtils.isEmpty(offset) && (Integer.valueOf(offset) == 0))) {
                // Reached when the loaded category or term differs from the one shown, or when the
                // offset is 0; mTerm and mCategory still hold the old values because
                // updateRankingState runs later. Example: DAILY is shown and a WEEKLY load ends,
                // so the footers are reset and the list scrolls to the top; a read-more load at
                // offset 20 with the same term and category skips this block.
                if (sListView == null) {
                    return;
                }

                // At the end of the ranking read-more is removed. Otherwise both footers are
                // removed and added again in order, which brings read-more back if an earlier load
                // removed it and keeps it above the non-selectable term footer.
                if (endOfRanking == 1) {
                    // Read more 削除
                    sListView.removeFooterView(mReadMoreView);
                } else {
                    // フッターを付け直す
                    sListView.removeFooterView(mReadMoreView);
                    sListView.removeFooterView(mTermFooterView);
                    sListView.addFooterView(mReadMoreView);
                    sListView.addFooterView(mTermFooterView, null, false);
                }

                // The scroll is posted so it runs after the list lays out the new rows, and it is
                // skipped when the cursor carried an error type.
                final int responseType = errorType;
                // 先頭へスクロール
                sListView.post(new Runnable() {
                    @Override
                    public void run() {
                        ListView listView = sListView;
                        if (listView != null && responseType == 0) {
                            listView.setSelection(0);
                        }
                    }
                });
            }

            // 選択状態の関数を介し、ランキング情報を更新する
            updateRankingState(mediaType, baseTerm);

            // Covers loads that skip the block above, such as read-more pages, when they reach the
            // end of the ranking; removeFooterView returns false for a footer already removed.
            if (mReadMoreView != null && endOfRanking == 1 && sListView != null) {
                // Read more 削除
                sListView.removeFooterView(mReadMoreView);
            }
        } else {
            // Empty or null results still adopt the load's term and category, so the retry button
            // uses what was asked for. An error type of 0, for example a null cursor with no
            // extras, becomes 2 and shows the connection message.
            mTerm = baseTerm;
            mCategory = mediaType;
            // エラー種別が無い場合は接続エラーとする
            if (errorType == 0) {
                errorType = 2;
            }
            showErrorMessage(errorType, errorCode, errorMessage);
        }

        // レポートの送信
        if (mScreenTracker != null) {
            mScreenTracker.reportDisplayTime(2);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the cursor so the adapter keeps no reference after the loader releases its data.
        if (mAdapter != null) {
            mAdapter.swapCursor(null);
        }
    }

    /*
     * カーソルのエラー応答を処理する.
     *
     * @param cursor カーソル
     */
    private boolean applyCursorAttributes(Cursor cursor) {
        // Delegates to ErrorResponseHandler.handleCursorError only for a non-null cursor in a
        // BaseActivity host; otherwise returns false.
        return (cursor != null && getActivity() instanceof BaseActivity) ? ErrorResponseHandler.handleCursorError(
            ((BaseActivity)getActivity()), cursor) : false;
    }

    /*
     * エラーの種別よりエラーメッセージを表示する.
     *
     * @param errorType エラー種別 @param code エラーコード, @param message エラーメッセージ.
     */
    private void showErrorMessage(int errorType, String code, String message) {
        // Type 1 shows the server message and code and turns the button into the FAQ link. Every
        // other type shows the connection message with the code hidden and a reconnect button. The
        // type is stored as the button tag, which onClick reads.
        if (mErrorLayout != null && mErrorButton != null) {
            TextView msgView = (TextView)mErrorLayout.findViewById(R.id.error_text_message_sub);
            TextView codeView = (TextView)mErrorLayout.findViewById(R.id.error_text_message_code);

            mErrorLayout.setVisibility(View.VISIBLE);
            mErrorButton.setTag(errorType);

            if (errorType == 1) {
                msgView.setText(getString(R.string.error_server_message, message));
                codeView.setText(getString(R.string.error_server_code, code));
                codeView.setVisibility(View.VISIBLE);
                mErrorButton.setText(R.string.error_button_faq);
            } else {
                msgView.setText(R.string.error_connect_message);
                codeView.setVisibility(View.INVISIBLE);
                mErrorButton.setText(R.string.error_button_reconnect);
            }
        }
    }

    /*
     * ListFragment が内部で探すコンテナIDをレイアウトに設定する.
     */
    private void fixListLayoutIds(View v) {
        // The progress bar's parent is cast to LinearLayout without a check, while the list's
        // parent gets its id only if it is a ViewGroup.
        android.widget.ProgressBar progressBar = (android.widget.ProgressBar)v.findViewById(android.R.id.progress);
        LinearLayout progressBarParent = (LinearLayout)progressBar.getParent();
        progressBarParent.setId(16711682);

        ListView listView = (ListView)v.findViewById(android.R.id.list);
        if (listView.getParent() instanceof ViewGroup) {
            ViewGroup listViewParent = (ViewGroup)listView.getParent();
            listViewParent.setId(16711683);
        }
    }

    @Override
    public void onItemClick(View view, int position, int viewId) {
        // Clicks inside a row arrive with the row's adapter position. The trial area plays the
        // row's type and term; the purchase area acts only on ALBUM rows in a BaseActivity host,
        // passing the album id and 1 to PurchaseExecutor.purchaseById.
        switch (viewId) {
        case R.id.layout_trial_group: {
            if (mAdapter == null) {
                return;
            }
            String mediaType = null;
            String term = null;
            final Cursor c = (Cursor)mAdapter.getItem(position);
            if (c != null && c.getCount() > 0) {
                mediaType = c.getString(c.getColumnIndex("type"));
                term = c.getString(c.getColumnIndex("term"));
                openTrialPlayer(c, position, mediaType, term);
            }
            break;
        }
        case R.id.layout_purchase_group: {
            if (mAdapter == null) {
                return;
            }
            String mediaType = null;
            final Cursor c = (Cursor)mAdapter.getItem(position);
            if (c != null && c.getCount() > 0) {
                mediaType = c.getString(c.getColumnIndex("type"));
                FragmentActivity activity = getActivity();
                if (activity instanceof BaseActivity) {
                    final BaseActivity baseActivity = (BaseActivity)activity;
                    if (TextUtils.equals(mediaType, "ALBUM")) {
                        String albumId = c.getString(c.getColumnIndex("album_id"));
                        PurchaseExecutor.purchaseById(baseActivity, getFragmentManager(), albumId, 1);
                    }
                }
            }
            break;
        }
        default:
            break;
        }
    }

    private void openTrialPlayer(Cursor c, int position, String category, String term) {
        // Albums open the album player. Every other type builds a playlist of all trial rows in
        // the adapter's cursor and starts it at the tapped row.
        if (TextUtils.equals(category, "ALBUM")) {
            openAlbumDetail(c, category);
        } else {
            // トライアルの一覧を取得する
            if (mAdapter != null) {
                Cursor cursor = mAdapter.getCursor();
                ArrayList<TrialParcelable> list = new ArrayList<TrialParcelable>();
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // The tapped position is mapped into the trial-only list by subtracting each
                    // non-trial row before it. Example: rows 0 to 4 with trial flags 1,0,1,1,0 and
                    // a tap on row 3; only row 1 lies before it and is skipped, so playback starts
                    // at index 2. The loop moves the adapter's own cursor.
                    int moveIndex = position;
                    do {
                        boolean isTrial = (cursor.getInt(cursor.getColumnIndex("trial")) == 1);
                        if (isTrial) {
                            // シングル同士の場合のみ typicalTrackId を渡す
                            String typicalType = cursor.getString(cursor.getColumnIndex("typical_type"));
                            String typicalTrackId = null;
                            // typicalTrackId is passed only when the opened category is a single
                            // ("SINGLE" or "ALVONO") and the row's typical type is "SINGLE".
                            if ((TextUtils.equals(category, "SINGLE") || TextUtils.equals(category, "ALVONO"))
                                && TextUtils.equals(typicalType, "SINGLE")) {
                                typicalTrackId = cursor.getString(cursor.getColumnIndex("typical_track_id"));
                            }
                            list.add(PlayerLauncher.createTrialDefault(cursor.getString(cursor.getColumnIndex("music_id")),
                                typicalTrackId, cursor.getString(cursor.getColumnIndex("music_title")), cursor
                                    .getString(cursor.getColumnIndex("artist_name")), cursor
                                    .getString(cursor.getColumnIndex("link_photo")), cursor
                                    .getString(cursor.getColumnIndex("tieup"))));
                        } else {
                            if (position > cursor.getPosition()) {
                                moveIndex--;
                            }
                        }
                    } while (cursor.moveToNext());
                    position = moveIndex;
                }

                String title = null;
                // DAILY and WEEKLY get their own labels and any other term is labelled monthly;
                // the label is then wrapped by the trial_player_listtitle_ranking_track string.
                if (TextUtils.equals(term, "DAILY")) {
                    title = getString(R.string.daily);
                } else if (TextUtils.equals(term, "WEEKLY")) {
                    title = getString(R.string.weekly);
                } else {
                    title = getString(R.string.monthly);
                }
                title = getString(R.string.trial_player_listtitle_ranking_track, title);
                // ビデオの場合はビデオ用のリストで開く
                if (TextUtils.equals(category, "VIDEO")) {
                    PlayerLauncher.showTrialVideoList(getFragmentManager(), title, list, position);
                } else {
                    PlayerLauncher.showTrialPlayerList(getFragmentManager(), title, list, position);
                }
            }
        }
    }

    private void openAlbumDetail(Cursor c, String type) {
        // The album id is read as an int and handed to the player as its decimal string.
        int albumId = c.getInt(c.getColumnIndex("album_id"));
        // アルバムプレイヤーを表示する
        PlayerLauncher.showTrialAlbumPlayer(getFragmentManager(), String.valueOf(albumId));
    }

    protected void showFragment(String url) {
        // Does nothing once the fragment is detached; otherwise the host is cast to BaseActivity,
        // which opens the URL.
        if (getActivity() != null) {
            ((BaseActivity)getActivity()).openBrowser(url);
        }
    }

    /*
     * リスト表示を切り替える（表示できない状態の例外は無視する）.
     */
    private void setListLoading(boolean shown) {
        // setListShown can throw IllegalStateException when the list content is not available; the
        // exception is dropped, so calls at those times have no effect.
        try {
            setListShown(shown);
        } catch (IllegalStateException e) {
        }
    }
}
