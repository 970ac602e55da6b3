/*
 * Builds the store top page as a list fragment. A banner pager, a search box with suggestions,
 * trend words and promotion texts sit in list headers; pickup products fill the list; special
 * links, four sub-banners, product-type buttons and support links sit in footers. onViewCreated
 * adds the headers, footers and a ProductCursorAdapter, and onActivityCreated starts loader 103.
 * handleLoadResult then swaps the product cursor in, fills the banners, promotions and specials
 * through CmsQuery, and restarts loader 106 for the trend words. Taps are routed by onClick,
 * onListItemClick, onItemAction and onPageClick to searches, links, push screens, trial players or
 * purchases, while the nested SearchSuggestView debounces typed text and shows history or server
 * suggestions in six slots.
 */
package jp.alvono.android.store.fragment;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.BuildType;
import jp.alvono.android.store.MenuActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.SearchActivity;
import jp.alvono.android.store.StoreTrackArtistActivity;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.conn.appfront.v2.response.data.Album2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Artist2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Music2;
import jp.alvono.android.store.conn.appfront.v2.response.data.SuggestInfo;
import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.fragment.adapter.BannerPagerAdapter;
import jp.alvono.android.store.fragment.adapter.ProductCursorAdapter;
import jp.alvono.android.store.media.CmsCursorLoader;
import jp.alvono.android.store.media.TrialParcelable;
import jp.alvono.android.store.provider.cms.CmsQuery;
import jp.alvono.android.store.purchase.PurchaseExecutor;
import jp.alvono.android.store.search.SearchController;
import jp.alvono.android.store.trial.PlayerLauncher;
import jp.alvono.android.store.util.DisplayTimer;
import jp.alvono.android.store.util.ErrorResponseHandler;
import jp.alvono.android.store.util.ExternalUrls;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.ReducedSizeImageLoader;
import jp.alvono.android.store.util.TextFormatter;
import jp.alvono.android.store.view.GalleryViewPager;

/**
 * ストアトップページです。
 */
public class StorePickUpFragment extends BaseListFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener,
        ProductCursorAdapter.OnItemActionListener, GalleryViewPager.OnClickPageEventListener {

    /** ログ用タグ */
    private static final String TAG = "StorePickUpFragment";

    /** 広告用Banner数 Value */
    private static final int BANNER_COUNT_MAX = 4;

    /** QueryText入力待ち時間 (msec) */
    private static final int SEARCH_QUERY_DELAY = 1500;

    /** アプリケーションコンテキスト */
    private Context mContext;

    /** {@link LayoutInflater}. */
    private LayoutInflater mInflater;

    /** バナーButton1 */
    private RelativeLayout mPrBanner1;

    /** バナーButton2 */
    private RelativeLayout mPrBanner2;

    /** バナーButton3 */
    private RelativeLayout mPrBanner3;

    /** バナーButton4 */
    private RelativeLayout mPrBanner4;

    /** 検索本体 EdtText */
    private EditText mSearchEdit;

    /** トレンドワードTextView1 */
    private TextView mTrendText1;

    /** トレンドワードTextView2 */
    private TextView mTrendText2;

    /** トレンドワードTextView3 */
    private TextView mTrendText3;

    /** トレンドワードTextView4 */
    private TextView mTrendText4;

    /** トレンドワードTextView5 */
    private TextView mTrendText5;

    /** トレンドワードTextView6 */
    private TextView mTrendText6;

    /** メイン画像表示用ViewPager */
    private GalleryViewPager mPickupPager;

    /** ViewPager用Adapter */
    private BannerPagerAdapter mBannerAdapter;

    /** 目玉情報表示Container */
    private LinearLayout mSpecialContainer;

    /** プロモーションテキスト表示Container */
    private LinearLayout mPromotionContainer;

    /** ピックアップ商品一覧Adapter */
    private ProductCursorAdapter mPickUpAdapter;

    /** 検索サジェスト管理 */
    private SearchSuggestView mSearchSuggest;

    /** トレンドの検索中ﾌﾟﾛｸﾞﾚｽ表示LinearLayout */
    private LinearLayout mTrendsProgress;

    /** トレンド結果エラーLayout */
    private LinearLayout mTrendsEmptyLayout;

    /** ページビュー計測タイマー */
    private DisplayTimer mPageTracker;

    /** 再接続ボタンLayout */
    private RelativeLayout mErrorLayout;

    /** 再接続ボタン */
    private Button mErrorButton;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(Activity activity) {
        // The application context is kept rather than the activity itself, and every later
        // getString, adapter, loader and intent call in this class uses it; onDestroy sets both
        // fields back to null.
        super.onAttach(activity);
        mContext = activity.getApplicationContext();
        // This inflater is replaced in onCreateView by the one passed there, so the header and
        // footer builders use whichever inflater was stored last.
        mInflater = activity.getLayoutInflater();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The display timer starts when the view is created. It is reported only from the
        // trend-word branch of handleLoadResult, so it spans the product load and the trend load
        // that follows it.
        mPageTracker = new DisplayTimer();
        mPageTracker.markStart();
        mInflater = inflater;
        // The layout is inflated without attaching it, and bindListIds must run on it before it is
        // returned, so the progress container and the list container already carry their fixed ids
        // when the base list fragment looks for them.
        View view = inflater.inflate(R.layout.fragment_common_list, container,
                false);
        bindListIds(view);
        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The error panel and its button are shared by showErrorState and by the retry branch of
        // onClick; the button's tag holds the error type that onClick reads.
        mErrorLayout = (RelativeLayout) view.findViewById(R.id.error_display);
        mErrorButton = (Button) view.findViewById(R.id.error_button);
        mErrorButton.setOnClickListener(this);
        ListView lv = getListView();
        // Header order fixes list positions: the banner header is position 0 and stays selectable,
        // and the search header is position 1, which is what the focus listener scrolls to with
        // setSelectionFromTop(1, 0). The search and trend headers are added as non-selectable.
        lv.addHeaderView(createHeaderView());
        lv.addHeaderView(createSearchHeader(), null, false);
        lv.addHeaderView(createTrendHeader(), null, false);
        // Both footers are non-selectable, so a tap on the footer background gives no row click;
        // only the clickable views inside them react, through onClick.
        lv.addFooterView(createFooter(), null, false);
        lv.addFooterView(mInflater.inflate(R.layout.adapter_footer_lmark_item, null),
                null, false);
        lv.setHeaderDividersEnabled(false);
        lv.setFooterDividersEnabled(false);
        // The adapter starts with a null cursor, and the result of loader 103 is swapped in later.
        // The fragment is passed as the OnItemActionListener, so trial and purchase taps inside a
        // row arrive at onItemAction.
        mPickUpAdapter = new ProductCursorAdapter(mContext,
                R.layout.adapter_store_pickup_item, null, false, this);
        lv.setAdapter(mPickUpAdapter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // サジェスト表示領域外のタッチでフォーカスとサジェストを解除する
        final ListView lv = getListView();
        // The listener returns false in every case, so the list still scrolls and handles the
        // touch normally. It only clears focus and hides the suggestions when the edit has focus
        // and the raw screen point lies outside the suggestion panel's visible rectangle.
        lv.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if ((mSearchEdit != null) && mSearchEdit.isFocused() &&
                        (mSearchSuggest != null) &&
                        !mSearchSuggest.isTouchInside(event.getRawX(), event.getRawY())) {
                    mSearchEdit.clearFocus();
                    mSearchSuggest.hideSuggest();
                }
                return false;
            }
        });
        lv.setDivider(null);

        // An empty StateListDrawable used as the selector has no states, so pressed or selected
        // rows get no highlight.
        lv.setSelector(new StateListDrawable());
        lv.setBackgroundResource(R.color.bg_color_gray);

        // setListShown(false) shows the progress view instead of the list until handleLoadResult
        // calls setLoadingVisible(true).
        setLoadingVisible(false);
        Bundle bundle = new Bundle(1);
        // The flag must be -1 or above or onCreateLoader returns no loader. Here it equals the
        // loader id 103, which handleLoadResult treats as the product list load.
        bundle.putInt("key_data_load_target_flag", 103);
        FragmentActivity fragmentActivity = getActivity();
        // initLoader keeps an existing loader 103 and hands back its last result instead of
        // loading again. The retry button uses restartLoader to force a fresh load.
        fragmentActivity.getSupportLoaderManager().initLoader(
                103,
                bundle, this);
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
        // The title is read from the application context stored in onAttach.
        return mContext.getString(R.string.store);
    }

    /**
     * バナー表示Header部分.
     *
     * @return view {@link View}
     * */
    private View createHeaderView() {
        // The view is inflated without a parent because ListView.addHeaderView takes the view as
        // it is. The pager reports taps through onPageClick, which maps the page position back to
        // a banner row.
        View layout = mInflater.inflate(R.layout.adapter_store_pickup_header_banner, null, false);
        mPickupPager = (GalleryViewPager) layout.findViewById(R.id.pickup_pager);
        mPickupPager.setOnClickPageEventListener(this);

        // The adapter starts empty; handleLoadResult adds the banner URLs after loader 103 returns
        // rows.
        mBannerAdapter = new BannerPagerAdapter(mContext);
        mPickupPager.setAdapter(mBannerAdapter);

        return layout;
    }

    /**
     * 検索HEADER部分
     * */
    private View createSearchHeader() {
        // The search header holds the edit, the search button and the six suggestion slots, which
        // is why SearchSuggestView is built from this same view.
        View view = mInflater.inflate(R.layout.adapter_store_pickup_header_search, null, false);
        view.findViewById(R.id.btn_search).setOnClickListener(this);

        mSearchEdit = (EditText) view.findViewById(R.id.edit_search);
        // On gaining focus the list scrolls so the search header (list position 1) sits at the
        // top. If the list is no longer available, nothing else happens.
        mSearchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ListView lv = getListView();
                    if (lv != null) {
                        lv.setSelectionFromTop(1, 0);
                    } else {
                        return;
                    }

                    // 入力中のテキストでサジェストを更新する
                    if (mSearchEdit != null && mSearchSuggest != null && !mSearchSuggest.isCanceled()) {
                        // Suggestions are refreshed on focus only while the suggestEnabled flag,
                        // read through isCanceled, is false. startSearch sets the flag, and onStop
                        // clears it again along with the edit text.
                        mSearchSuggest.updateSuggest(mSearchEdit.getText().toString());
                    }
                }
            }
        });

        // ソフトウェアキーボード検索
        mSearchEdit.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the release of Enter is handled. A non-empty query starts a search and
                // consumes the event; an empty or missing text plays the shake animation and
                // returns false. Key presses (ACTION_DOWN) always return false.
                if (event.getAction() == KeyEvent.ACTION_UP
                        && keyCode == KeyEvent.KEYCODE_ENTER && mSearchEdit != null) {
                    Editable edit = mSearchEdit.getText();
                    if (edit != null) {
                        String query = edit.toString();
                        if (!TextUtils.isEmpty(query)) {
                            startSearch(query, "store_top");
                            return true;
                        }
                    }
                    Animation shake = AnimationUtils.loadAnimation(mContext, R.anim.shake);
                    mSearchEdit.startAnimation(shake);
                }
                return false;
            }
        });
        // SearchSuggestView is both the text watcher and the suggestion controller. It is created
        // after mSearchEdit is bound because it keeps its own reference to the edit and calls
        // setText on it.
        mSearchSuggest = new SearchSuggestView(view, mSearchEdit);
        mSearchEdit.addTextChangedListener(mSearchSuggest);
        return view;
    }

    /**
     * トレンドHeader部分
     */
    private View createTrendHeader() {
        // The six trend text views are underlined and routed to onClick, where a non-empty text
        // starts a trend search. handleLoadResult fills them from loader 106 and leaves clickable
        // only the ones it filled.
        View view = mInflater.inflate(R.layout.adapter_store_pickup_header, null, false);
        ((ImageButton) view.findViewById(R.id.ibtn_trends)).setOnClickListener(this);

        mTrendsProgress = (LinearLayout) view.findViewById(R.id.trends_progress);
        mTrendsEmptyLayout = (LinearLayout) view.findViewById(R.id.trends_empty);

        mTrendText1 = (TextView) view.findViewById(R.id.text_trend_1);
        mTrendText2 = (TextView) view.findViewById(R.id.text_trend_2);
        mTrendText3 = (TextView) view.findViewById(R.id.text_trend_3);
        mTrendText4 = (TextView) view.findViewById(R.id.text_trend_4);
        mTrendText5 = (TextView) view.findViewById(R.id.text_trend_5);
        mTrendText6 = (TextView) view.findViewById(R.id.text_trend_6);

        mTrendText1.getPaint().setUnderlineText(true);
        mTrendText2.getPaint().setUnderlineText(true);
        mTrendText3.getPaint().setUnderlineText(true);
        mTrendText4.getPaint().setUnderlineText(true);
        mTrendText5.getPaint().setUnderlineText(true);
        mTrendText6.getPaint().setUnderlineText(true);

        mTrendText1.setOnClickListener(this);
        mTrendText2.setOnClickListener(this);
        mTrendText3.setOnClickListener(this);
        mTrendText4.setOnClickListener(this);
        mTrendText5.setOnClickListener(this);
        mTrendText6.setOnClickListener(this);

        // showPromotionItems inflates the promotion rows into this container, clearing it first on
        // each load.
        mPromotionContainer = (LinearLayout) view.findViewById(R.id.promotion_group_container);
        return view;
    }

    /**
     * 目玉 Footer部分
     */
    private View createFooter() {
        // The four sub-banner slots get their BannerItem tags later from bindBannerLinks. Until a
        // slot has a tag, onClick finds no BannerItem and does nothing for it.
        View view = mInflater.inflate(R.layout.adapter_store_pickup_footer, null, false);

        mPrBanner1 = (RelativeLayout) view.findViewById(R.id.layout_prbunner_1);
        mPrBanner2 = (RelativeLayout) view.findViewById(R.id.layout_prbunner_2);
        mPrBanner3 = (RelativeLayout) view.findViewById(R.id.layout_prbunner_3);
        mPrBanner4 = (RelativeLayout) view.findViewById(R.id.layout_prbunner_4);

        mPrBanner1.setOnClickListener(this);
        mPrBanner2.setOnClickListener(this);
        mPrBanner3.setOnClickListener(this);
        mPrBanner4.setOnClickListener(this);

        // showSpecialItems inflates the special rows, including the optional "more" row, into this
        // container.
        mSpecialContainer = (LinearLayout) view.findViewById(R.id.special_group_container);

        view.findViewById(R.id.text_support_1).setOnClickListener(this);
        view.findViewById(R.id.text_support_2).setOnClickListener(this);

        // Each product-type button opens StorePushFragment through onClick, with a selected-type
        // value from 1 to 5.
        view.findViewById(R.id.ibtn_album).setOnClickListener(this);
        view.findViewById(R.id.ibtn_single).setOnClickListener(this);
        view.findViewById(R.id.ibtn_video).setOnClickListener(this);
        view.findViewById(R.id.ibtn_ringtone).setOnClickListener(this);
        view.findViewById(R.id.ibtn_call).setOnClickListener(this);

        return view;
    }

    /**
     * {@inheritDoc}
     * */
    @Override
    public void onResume() {
        super.onResume();

        if (mPickupPager != null) {
            // Auto paging runs only while the fragment is resumed. onPause stops it, and onDestroy
            // stops it again before dropping the pager.
            mPickupPager.setAutoPageScroll(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mPickupPager != null) {
            mPickupPager.stopAutoPageScroll();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // isCanceled returns the suggestEnabled flag, so this branch runs after a search was
        // started from this screen. The edit text is cleared without triggering a suggestion
        // lookup, and the flag is reset so the next focus shows suggestions again.
        if (mSearchSuggest != null && mSearchSuggest.isCanceled()) {
            mSearchSuggest.clearSearchText();
            mSearchSuggest.setSuggestEnabled(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The view and context references are dropped here. A loader result that arrives later
        // finds mPickUpAdapter null and returns early in handleLoadResult.
        mContext = null;
        mInflater = null;

        if (mPickupPager != null) {
            mPickupPager.stopAutoPageScroll();
        }
        mPickupPager = null;

        if (mSearchSuggest != null) {
            // cancelLoading cancels in-flight suggestion requests and the delayed debounce
            // runnable, and sets the canceled flag. Any result already posted to the handler then
            // returns without touching the views.
            mSearchSuggest.cancelLoading();
        }
        mSearchSuggest = null;

        mSearchEdit = null;

        mTrendText1 = null;
        mTrendText2 = null;
        mTrendText3 = null;
        mTrendText4 = null;
        mTrendText5 = null;
        mTrendText6 = null;

        mPrBanner1 = null;
        mPrBanner2 = null;
        mPrBanner3 = null;
        mPrBanner4 = null;

        mSpecialContainer = null;

        mTrendsProgress = null;
        mTrendsEmptyLayout = null;
        mBannerAdapter = null;
        mErrorButton = null;
        mPickUpAdapter = null;
        mPageTracker = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoadFinished(Loader loader, Cursor data) {
        // Both loaders, 103 and 106, report here; handleLoadResult tells them apart by loader id.
        handleLoadResult(loader, data);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The branch is chosen by comparing the row id with layout ids. The header-group id opens
        // the trial player, the purchase-group id starts a purchase, and any other id opens the
        // detail screen.
        super.onListItemClick(l, v, position, id);
        if (id == R.id.layout_header_group) {
            // Positions count the header views, so the item is read through the list's own
            // adapter, which wraps the headers and footers, not from mPickUpAdapter directly.
            Cursor c = (Cursor) l.getAdapter().getItem(position);
            openItem(c, position);
        } else if (id == R.id.layout_purchase_group) {
            Cursor c = (Cursor) l.getAdapter().getItem(position);
            if (c != null) {
                // ALBUM rows are bought by album_id with mode 1, and any other type by track_id
                // with mode 0. This path passes the child fragment manager, while onItemAction
                // passes getFragmentManager and also has an RBT branch.
                String type = c.getString(c.getColumnIndex("type"));

                FragmentActivity activity = getActivity();
                if (activity instanceof BaseActivity) {
                    BaseActivity baseActivity = (BaseActivity) activity;

                    // ALBUM
                    if (TextUtils.equals(type, "ALBUM")) {
                        String id_purchase = c.getString(c.getColumnIndex("album_id"));
                        PurchaseExecutor.purchaseById(baseActivity, getChildFragmentManager(),
                                id_purchase, 1);
                    } else {
                        // SINGLE & VIDEO
                        String id_purchase = c.getString(c.getColumnIndex("track_id"));
                        PurchaseExecutor.purchaseById(baseActivity, getChildFragmentManager(),
                                id_purchase, 0);
                    }
                }
            }
        } else {
            Cursor c = (Cursor) l.getAdapter().getItem(position);
            if (c != null) {
                String type = c.getString(c.getColumnIndex("type"));
                String track_id = c.getString(c.getColumnIndex("track_id"));
                Intent intent = new Intent(mContext, StoreTrackArtistActivity.class);
                // The detail intent carries exactly one id: the album id plus the album flag for
                // ALBUM rows, otherwise the track id when it is non-empty, else the music id.
                if (TextUtils.equals(type, "ALBUM")) {
                    intent.putExtra("key_value_album_id",
                            c.getString(c.getColumnIndex("album_id")));
                    intent.putExtra(
                            "key_value_album_flag", true);
                } else if (!TextUtils.isEmpty(track_id)) {
                    intent.putExtra("key_value_track_id", track_id);
                } else {
                    intent.putExtra("key_value_music_id",
                            c.getString(c.getColumnIndex("music_id")));
                }
                startActivity(intent);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        // Promotion, special and banner views carry their data item as the view tag. The
        // instanceof checks also skip views without such a tag, for example a banner slot whose
        // row had no link.
        switch (v.getId()) {
            // プロモーション部分
            case R.id.promotion_type_1:
            case R.id.promotion_type_2:
                if (v.getTag() instanceof PromotionItem) {
                    PromotionItem item = (PromotionItem) v.getTag();
                    openLink(item.getLinkUrl());
                }
                break;

            // Special部分
            case R.id.special_type_1:
            case R.id.special_type_2:
            case R.id.special_type_3:
            case R.id.special_type_4:
            case R.id.special_type_5:
                if (v.getTag() instanceof SpecialItem) {
                    SpecialItem item = (SpecialItem) v.getTag();
                    openLink(item.getLinkUrl());
                }
                break;

            // special_type_more is the id given to the sixth special row, the empty placeholder
            // that loadSpecialItems adds when five real items exist; it opens the full special
            // list instead of an item link.
            case R.id.special_type_more:
                openWebPage(ExternalUrls.getSpecialListUrl(mContext));
                break;

            // 検索部分
            case R.id.btn_search:
                // This is the same rule as the Enter-key listener: a non-empty text starts a
                // "store_top" search, and an empty one shakes the edit.
                if (mSearchEdit != null) {
                    Editable edit = mSearchEdit.getText();
                    if (edit != null) {
                        String query = edit.toString();
                        if (!TextUtils.isEmpty(query)) {
                            startSearch(query, "store_top");
                            break;
                        }
                    }
                    Animation shake = AnimationUtils.loadAnimation(mContext, R.anim.shake);
                    mSearchEdit.startAnimation(shake);
                }
                break;

                // 商品種別タブ
            case R.id.ibtn_album:
                openPushFragment(1);
                break;

            case R.id.ibtn_single:
                openPushFragment(2);
                break;

            case R.id.ibtn_video:
                openPushFragment(3);
                break;

            case R.id.ibtn_ringtone:
                openPushFragment(4);
                break;

            case R.id.ibtn_call:
                openPushFragment(5);
                break;

                // 広告バナー表示
            case R.id.layout_prbunner_1:
            case R.id.layout_prbunner_2:
            case R.id.layout_prbunner_3:
            case R.id.layout_prbunner_4:
                if (v.getTag() instanceof BannerItem) {
                    BannerItem item = (BannerItem) v.getTag();
                    openLink(item.getLinkUrl());
                }
                break;

                // サポートページ表示
            case R.id.text_support_1:
                openWebPage(ExternalUrls.getUseAgreementUrl(mContext));
                break;

            case R.id.text_support_2:
                openWebPage(ExternalUrls.getWhatIsClubUrl(mContext));
                break;

                //トレンド一覧表示
            case R.id.ibtn_trends:
                // The trends list is pushed with the base class's addFragment, the same way as the
                // push screens.
                addFragment(new StoreTrendsListFragment());
                break;

                //トレンドワード
            case R.id.text_trend_1:
            case R.id.text_trend_2:
            case R.id.text_trend_3:
            case R.id.text_trend_4:
            case R.id.text_trend_5:
            case R.id.text_trend_6:
                // The tapped view's own text is the query. handleLoadResult makes the unfilled
                // views non-clickable, so normally only a filled trend word reaches this point.
                CharSequence text = ((TextView) v).getText();

                if (!TextUtils.isEmpty(text)) {
                    startSearch(text.toString(), "store_top_trend");
                }

                break;

                //エラー
            case R.id.error_button:
                // The tag is the errorType stored by showErrorState. Type 1 (server error) opens
                // the help page from a BaseActivity host, and any other value retries the product
                // load.
                int errrorFlag = (Integer) v.getTag();
                if (errrorFlag == 1) {
                    if (getActivity() instanceof BaseActivity) {
                        ((BaseActivity) getActivity()).openHelpUrl(false);
                    }
                } else {
                    // The progress view is shown at once. The error panel is hidden and loader 103
                    // restarted 400 ms later, if the fragment is still attached then.
                    setLoadingVisible(false);
                    // The Handler is created on the thread that handles the click, and the
                    // runnable reads fields only when it runs. If the fragment has been detached
                    // by then, getActivity returns null and no restart happens.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (mErrorLayout != null) {
                                mErrorLayout.setVisibility(View.GONE);
                            }
                            Bundle bundle = new Bundle(1);
                            bundle.putInt(
                                    "key_data_load_target_flag",
                                    103);
                            FragmentActivity fragmentActivity = getActivity();
                            if (fragmentActivity != null) {
                                fragmentActivity.getSupportLoaderManager()
                                        .restartLoader(103, bundle,
                                                StorePickUpFragment.this);
                            }
                        }
                    }, 400);
                }
                return;
            default:
        }
    }

    /**
     * リンク開く
     *
     * @param linkUrls
     *            urls
     * */
    private void openLink(String linkUrls) {
        // Empty links are ignored. Network URLs open in the browser through openWebPage, and any
        // other scheme is passed to MenuActivity as the intent's data URI.
        if (!TextUtils.isEmpty(linkUrls)) {
            Uri uri = Uri.parse(linkUrls);
            if (uri != null) {
                // uriにWEBが含まれているか
                boolean isHttp = URLUtil.isNetworkUrl(linkUrls);
                // Webリンクの場合
                if (isHttp) {

                    // 開発ビルドかつステージサーバ設定時はリンクに「t」パラメータを付加する
                    if (BuildType.isDevelop() && PreferenceStore.isStageServer(mContext)) {
                        // The rewrite only happens on a development build with the stage server
                        // selected and a non-empty stored t value. A link that starts with one of
                        // the two configured prefixes has that prefix replaced by the stage prefix
                        // and gets the t parameter; any other link opens unchanged.
                        String TString = PreferenceStore.getTParameter(mContext);

                        if (!TextUtils.isEmpty(TString)) {
                            // パス先を担保するための判断部分
                            boolean isPathLoad = false;

                            // ステージサーバのURLに置き換える
                            String checkLoadUri = mContext.getString(R.string.external_stage_web_store_alvono_com_secure);

                            // indexOf(...) == 0 means the link starts with that prefix.
                            // replaceFirst takes the prefix as a regular expression, so it is
                            // matched as a pattern rather than as literal text.
                            if (uri.toString().indexOf(mContext.getString(R.string.external_alvono_jp)) == 0) {
                                linkUrls = uri.toString().replaceFirst(mContext.getString(R.string.external_alvono_jp),
                                        checkLoadUri);
                                uri = Uri.parse(linkUrls);

                                isPathLoad = true;
                            } else if (uri.toString().indexOf(mContext.getString(R.string.external_alvono_jp_secure)) == 0) {
                                linkUrls = uri.toString().replaceFirst(
                                        mContext.getString(R.string.external_alvono_jp_secure),
                                        checkLoadUri);
                                uri = Uri.parse(linkUrls);

                                isPathLoad = true;
                            }

                            if (isPathLoad) {
                                // Stageサーバの場合はt要素を付加する
                                String TStringAdd = TString + "00";
                                linkUrls = uri
                                        .buildUpon().appendQueryParameter("t", TStringAdd)
                                        .build()
                                        .toString();
                            }
                        }
                    }

                    openWebPage(linkUrls);
                } else {
                    // Non-network schemes are logged and handed on unchanged; MenuActivity
                    // receives the parsed URI as its intent data.
                    Logger.logDebug(TAG, "start uri : " + uri);
                    Intent intent = new Intent(mContext, MenuActivity.class);
                    intent.setData(uri);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Push画面遷移.
     */
    private void openPushFragment(int requestPage) {
        // requestPage is stored under key_type_selected. onClick passes 1 to 5 for the album,
        // single, video, ringtone and call buttons.
        StorePushFragment pushfragment = new StorePushFragment();
        Bundle mBundle = new Bundle();
        mBundle.putInt("key_type_selected", requestPage);
        pushfragment.setArguments(mBundle);
        addFragment(pushfragment);
    }

    /**
     * プロモーションテキスト表示(最大2件)
     *
     * @param items
     *            テキスト・来店フラグ・リンク先
     * */
    private void showPromotionItems(ArrayList<PromotionItem> items) {
        // The container is cleared first so repeated loads do not stack rows. The loop stops at
        // the first item with empty text or at index 2, because promotionViewId has ids only for
        // indexes 0 and 1; loadPromotionItems already returns at most two items, all with text.
        int setId;

        if (mPromotionContainer != null && mPromotionContainer.getChildCount() > 0) {
            mPromotionContainer.removeAllViewsInLayout();
        }

        if (mPromotionContainer != null && items != null) {
            for (int i = 0; i < items.size(); i++) {
                PromotionItem item = items.get(i);
                String text = item.getText();
                // 表示テキストがnull判断
                if (TextUtils.isEmpty(text)) {
                    return;
                }

                View layout = mInflater.inflate(R.layout.adapter_store_pickup_header_prtext,
                        null);
                setId = promotionViewId(i);

                // IDがない場合は表示させない
                if (setId == -1) {
                    return;
                }
                layout.setId(setId);
                layout.setTag(item);

                ImageView devider = (ImageView) layout.findViewById(R.id.img_divider);
                TextView textView = (TextView) layout.findViewById(R.id.text_prtext);
                textView.setText(text);

                // A non-empty flag must parse as an integer. 0 removes the compound drawables and
                // any other number shows the outlink icon at the end; an empty flag leaves the
                // layout's own drawables as they are.
                String intShopFlag = item.getTransitionFlag();
                if (!TextUtils.isEmpty(intShopFlag)) {
                    // 来店フラグ0:OFF 1:ON
                    int strInt = Integer.valueOf(intShopFlag);
                    if (strInt == 0) {
                        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    } else {
                        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                R.drawable.icon_prd_outlink_bl, 0);
                    }
                }

                layout.setOnClickListener(this);
                mPromotionContainer.addView(layout);

                // Divider制御
                if (items.size() > i + 1) {
                    devider.setVisibility(View.VISIBLE);
                } else {
                    devider.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Promotion LayoutID判断.
     *
     * @param index
     *            表示位置
     * @return int ID
     * */
    private int promotionViewId(int index) {
        // Only indexes 0 and 1 have ids. Any other index returns -1, which makes
        // showPromotionItems stop adding rows.
        int id;
        switch (index) {
            case 0:
                id = R.id.promotion_type_1;
                break;
            case 1:
                id = R.id.promotion_type_2;
                break;
            default:
                id = -1;
                break;
        }
        return id;
    }

    /**
     * 目玉情報表示.
     *
     * @param items
     *            目玉情報リスト
     * */
    private void showSpecialItems(ArrayList<SpecialItem> items) {
        // Each item gets a view id from its position, and index 5 or above maps to
        // special_type_more. loadSpecialItems returns up to five texts plus an empty sixth item
        // when five were found, so the sixth row becomes the "more" row.
        int setId;

        if (mSpecialContainer != null && mSpecialContainer.getChildCount() > 0) {
            mSpecialContainer.removeAllViewsInLayout();
        }

        if (mSpecialContainer != null && items != null) {
            for (int i = 0; i < items.size(); i++) {
                SpecialItem item = items.get(i);

                View layout = mInflater.inflate(R.layout.adapter_store_pickup_footer_special, null);

                // Example: six items give special_type_1 to special_type_5 plus special_type_more,
                // while four items give special_type_1 to special_type_4 and no "more" row.
                // onClick relies on these ids to pick the action.
                setId = specialViewId(i);
                layout.setId(setId);
                layout.setTag(item);

                // Layout部分
                TextView specialText = (TextView) layout.findViewById(R.id.text_special);
                TextView moreText = (TextView) layout.findViewById(R.id.text_more);

                ImageView devider = (ImageView) layout.findViewById(R.id.img_divider);
                if (items.size() > i + 1) {
                    devider.setVisibility(View.VISIBLE);
                } else {
                    devider.setVisibility(View.GONE);
                }

                // The "more" row is recognised by its id, not by its item, so the placeholder's
                // empty text is never checked; its special text is hidden and the "more" label is
                // shown.
                if (layout.getId() == R.id.special_type_more) {
                    // More Layout
                    specialText.setVisibility(View.INVISIBLE);
                    moreText.setVisibility(View.VISIBLE);
                } else {
                    // 目玉情報Layout
                    String specialTextStr = item.getText();
                    String intShopFlag = item.getTransitionFlag();

                    // 表示テキストがnull判断
                    if (TextUtils.isEmpty(specialTextStr)) {
                        // An empty text stops the whole loop, so later items are not shown either.
                        // A row inflated for that item is not added.
                        return;
                    }

                    specialText.setText(specialTextStr);
                    if (!TextUtils.isEmpty(intShopFlag)) {
                        // 来店フラグ0:OFF 1:ON
                        int strInt = Integer.valueOf(intShopFlag);
                        if (strInt == 0) {
                            specialText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        } else {
                            specialText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                    R.drawable.icon_prd_outlink_bl, 0);
                        }
                    }
                    moreText.setVisibility(View.INVISIBLE);
                }

                // A tap goes to onClick, which opens the tag's link for special types 1 to 5 or
                // the special list page for the "more" row.
                layout.setOnClickListener(this);
                mSpecialContainer.addView(layout);
            }
        }
    }

    /**
     * 目玉情報表示LayoutID判断.
     *
     * @param index
     *            表示位置
     * @return int ID
     * */
    private int specialViewId(int index) {
        int id;
        switch (index) {
            case 0:
                id = R.id.special_type_1;
                break;
            case 1:
                id = R.id.special_type_2;
                break;
            case 2:
                id = R.id.special_type_3;
                break;
            case 3:
                id = R.id.special_type_4;
                break;
            case 4:
                id = R.id.special_type_5;
                break;
            default:
                id = R.id.special_type_more;
                break;
        }
        return id;
    }

    /**
     * バナー画像表示用 親Layout連携.
     * */
    private void bindBannerImages() {
        // The list order decides which cursor row tags which slot: row 0 tags mPrBanner1, and so
        // on. Each slot is hidden first and shown only if its tag is a BannerItem with a non-empty
        // image URL.
        ArrayList<RelativeLayout> pickupBannerLayouts = new ArrayList<RelativeLayout>(BANNER_COUNT_MAX);
        pickupBannerLayouts.add(mPrBanner1);
        pickupBannerLayouts.add(mPrBanner2);
        pickupBannerLayouts.add(mPrBanner3);
        pickupBannerLayouts.add(mPrBanner4);
        // The no-image bitmap is decoded on each call and given to ReducedSizeImageLoader as its
        // default image.
        Bitmap default_itemImage = BitmapFactory.decodeResource(getResources(),
                R.drawable.banner_noimage_sub);
        ReducedSizeImageLoader imageLoader = new ReducedSizeImageLoader(mContext, default_itemImage);
        ImageView imagebanner;
        for (RelativeLayout pickupBannerLayout : bindBannerLinks(pickupBannerLayouts)) {
            pickupBannerLayout.setVisibility(View.INVISIBLE);
            if (pickupBannerLayout.getTag() instanceof BannerItem) {
                BannerItem bannerItem = (BannerItem) pickupBannerLayout.getTag();
                String url = bannerItem.getImageUrl();
                if (!TextUtils.isEmpty(url)) {
                    pickupBannerLayout.setVisibility(View.VISIBLE);
                    // The banner image must be the first child of each banner layout, because
                    // getChildAt(0) is cast to ImageView.
                    imagebanner = (ImageView) pickupBannerLayout.getChildAt(0);
                    imageLoader.display(Uri.parse(url), imagebanner);
                }
            }
        }
    }

    /**
     * エラーメッセージ設定
     *
     * @param errorType サーバーエラーor 接続エラーtype.
     * @param errorCode サーバーエラーCode
     * @param errorMessage サーバーエラーMessage
     * */
    private void showErrorState(int errorType, String errorCode, String errorMessage) {
        // Type 1 shows the server message and code and turns the button into a FAQ button. Any
        // other type shows the connection message, hides the code and makes it a reconnect button.
        // Nothing happens if the panel views are not bound.
        if (mErrorLayout != null && mErrorButton != null) {
            TextView errorMessageText = (TextView) mErrorLayout.findViewById(R.id.error_text_message_sub);
            TextView errorCodeText = (TextView) mErrorLayout.findViewById(R.id.error_text_message_code);

            mErrorLayout.setVisibility(View.VISIBLE);
            mErrorButton.setTag(errorType);
            if (errorType == 1) {
                // サーバーエラーの場合
                errorMessageText.setText(getString(R.string.error_server_message, errorMessage));
                errorCodeText.setText(getString(R.string.error_server_code, errorCode));
                errorCodeText.setVisibility(View.VISIBLE);
                mErrorButton.setText(R.string.error_button_faq);
            } else {
                // 接続エラーの場合
                errorMessageText.setText(R.string.error_connect_message);
                errorCodeText.setVisibility(View.INVISIBLE);
                mErrorButton.setText(R.string.error_button_reconnect);
            }
        }
    }

    /**
     * トレンドエラーの表示
     * @param errorType サーバーエラーor 接続エラーtype.
     * @param errorCode サーバーエラーCode
     * @param errorMessage サーバーエラーMessage
     * */
    private void showTrendError(int errorType, String errorCode, String errorMessage) {
        // トレンド取得時はエラーの場合、HTTPエラーを表示しない。
        if (mTrendsEmptyLayout != null) {
            // Every error type shows the same empty-trends layout; errorCode and errorMessage are
            // not used here.
            if (errorType == 1) {
                mTrendsEmptyLayout.setVisibility(View.VISIBLE);
            } else {
                mTrendsEmptyLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 指定されたキーワードで検索を開始する
     * */
    private void startSearch(String query, String type) {
        // Before leaving, the query is saved to recent searches, pending and in-flight suggestion
        // work is cancelled, the panel is hidden and the cached history is dropped, so the next
        // history load includes this query. suggestEnabled is set so that onStop clears the edit
        // text.
        if (mSearchSuggest != null) {
            mSearchSuggest.setSuggestEnabled(true);
            mSearchSuggest.saveRecentQuery(query);
            mSearchSuggest.cancelPending();
            mSearchSuggest.hideSuggest();
            mSearchSuggest.clearCachedSuggestions();
        }

        Intent intent = new Intent(mContext, SearchActivity.class);
        intent.putExtra("query", query);
        intent.putExtra("search_type", 0);

        startActivity(intent);
        // type only selects the tracked screen name; any other value starts the search without
        // tracking it.
        if ("store_top".equals(type)) {
            tracker.trackScreen("Search_StoreTop");
        } else if ("store_top_trend".equals(type)) {
            tracker.trackScreen("Search_StoreTopTrend");
        }
    }

    /**
     * {@link android.support.v4.app.ListFragment#onCreateView(LayoutInflater, ViewGroup, Bundle)}
     * 時に {@link android.widget.ListView} とProgressを指し示すIDをセットする.
     *
     * @param content
     *            {@link android.widget.ListView} リソースを含むViewGroup
     * */
    private void bindListIds(View content) {
        // As the Javadoc says, the progress bar's parent and the list's parent get fixed numeric
        // ids. The progress parent is cast to LinearLayout, so the layout must wrap the progress
        // bar in one; the list parent gets an id only if it is a ViewGroup.
        ProgressBar progressBar = (ProgressBar) content.findViewById(android.R.id.progress);
        ((LinearLayout) progressBar.getParent()).setId(16711682);
        ListView listView = (ListView) content.findViewById(android.R.id.list);
        if (listView.getParent() instanceof ViewGroup) {
            ((ViewGroup) listView.getParent()).setId(16711683);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only arguments with a key_data_load_target_flag of -1 or above get a CmsCursorLoader,
        // which receives the whole bundle. If the flag is missing, the default -1 fails the check
        // and no loader is returned.
        return args.getInt("key_data_load_target_flag", -1) > -1 ? new CmsCursorLoader(mContext, args) : null;
    }

    /**
     * ロード結果を処理する.
     * @param loader Loader.
     * @param data Data.
     * */
    public void handleLoadResult(Loader<Cursor> loader, Cursor data) {
        // This returns once onDestroy has cleared the adapter, so late loader results do not touch
        // released views.
        if (mPickUpAdapter == null) {
            return;
        }
        // ロード結果の解析を行う.
        if (isVisible()) {
            // The list replaces the progress view only while the fragment is visible. The error
            // panel is always hidden here and shown again below if this result needs it.
            setLoadingVisible(true);
        }
        // エラー通知を非表示とする.
        if (mErrorLayout != null) {
            mErrorLayout.setVisibility(View.GONE);
        }

        CmsCursorLoader cmsLoader = (CmsCursorLoader) loader;
        Bundle bundle;
        // The return value is not used; the call lets ErrorResponseHandler inspect the cursor's
        // error data whenever the host is a BaseActivity.
        isCursorValid(data);
        int errorType;
        String errorCode = null;
        String errorMessage = null;

        if (cmsLoader.getId() == 103) {
            // リスト取得.
            if (data != null) {
                // Error details come from the cursor extras, and without extras errorType is 0.
                // For an empty cursor, showErrorState treats only type 1 as a server error, so
                // types 0 and 2 both show the connection message.
                bundle = data.getExtras();
                if (bundle != null) {
                    errorType = bundle.getInt("error_response_type");
                    errorCode = bundle
                            .getString("error_response_code");
                    errorMessage = bundle
                            .getString("error_response_message");
                } else {
                    errorType = 0;
                }
                if (data.getCount() > 0) {
                    // swapCursor returns the previous cursor without closing it, and the adapter
                    // now serves the product rows shown in the list.
                    mPickUpAdapter.swapCursor(data);
                    // 広告Banner連携処理 Start
                    ArrayList<String> bannerUrls = loadBannerUrls();
                    if (bannerUrls != null) {
                        // An offscreen limit equal to the banner count keeps every banner page
                        // alive in the pager.
                        mPickupPager.setOffscreenPageLimit(bannerUrls.size());
                    }
                    mBannerAdapter.addBannerUrls(bannerUrls);
                    mBannerAdapter.notifyDataSetChanged();

                    showPromotionItems(loadPromotionItems());
                    showSpecialItems(loadSpecialItems());
                    bindBannerImages(); // 広告バナーイメージ処理

                    // トレンドワード(106)取得
                    Bundle bundledata = new Bundle(1);
                    bundledata.putInt(
                            "key_data_load_target_flag",
                            106);
                    FragmentActivity fragmentActivity = getActivity();
                    if (fragmentActivity != null) {
                        // restartLoader, unlike initLoader, discards any earlier trend result, so
                        // each successful product load fetches the trend words again.
                        fragmentActivity.getSupportLoaderManager().restartLoader(106, bundledata, this);
                    }
                    // 広告Banner連携処理 End
                } else {
                    // 汎用エラーテンプレート表示
                    showErrorState(errorType, errorCode, errorMessage);
                }
            } else {
                // 汎用エラーテンプレート表示
                showErrorState(2, null, null);
            }

        } else if (cmsLoader.getId() == 106) {
            // トレンドワード取得
            if (mTrendsProgress != null) {
                // Both the progress and the empty layout are hidden first, and the empty layout
                // reappears only through showTrendError.
                mTrendsProgress.setVisibility(View.GONE);
            }

            if (mTrendsEmptyLayout != null) {
                mTrendsEmptyLayout.setVisibility(View.GONE);
            }
            if (data != null) {
                bundle = data.getExtras();
                if (bundle != null) {
                    errorType = bundle.getInt("error_response_type");
                    errorCode = bundle
                            .getString("error_response_code");
                    errorMessage = bundle
                            .getString("error_response_message");
                }
                else {
                    errorType = 0;
                }
                if (errorType == 0) {
                    if (data.getCount() > 0) {
                        ArrayList<TextView> trendText = new ArrayList<TextView>();
                        trendText.add(mTrendText1);
                        trendText.add(mTrendText2);
                        trendText.add(mTrendText3);
                        trendText.add(mTrendText4);
                        trendText.add(mTrendText5);
                        trendText.add(mTrendText6);
                        // All six views are made non-clickable first, and each cursor row fills
                        // the view at the same position and enables it again. Example: three rows
                        // fill views 1 to 3, while views 4 to 6 keep their earlier text and stay
                        // non-clickable.
                        mTrendText1.setClickable(false);
                        mTrendText2.setClickable(false);
                        mTrendText3.setClickable(false);
                        mTrendText4.setClickable(false);
                        mTrendText5.setClickable(false);
                        mTrendText6.setClickable(false);
                        data.moveToPosition(-1);
                        while (data.moveToNext()) {
                            TextView mTrendText = trendText.get(data
                                    .getPosition());
                            int KeywordSmap = data
                                    .getColumnIndex("keyword");
                            String info = data.getString(KeywordSmap);
                            mTrendText.setText(info);
                            mTrendText.setClickable(true);
                            // The loop returns after the sixth row, because trendText has six
                            // entries and get(position) would fail on a seventh.
                            if (trendText.size() == data.getPosition() + 1) {
                                return;
                            }
                        }
                    } else {
                        // NUll時処理
                        showTrendError(errorType, errorCode, errorMessage);
                    }
                } else {
                    // Error時処理
                    showTrendError(errorType, errorCode, errorMessage);
                }
            } else {
                showTrendError(2, null, null);
            }
            if (mPageTracker != null) {
                // The display time is reported from the trend branch, after the trend result has
                // been handled.
                mPageTracker.reportDisplayTime(1);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoaderReset(Loader loader) {
        // The adapter lets go of the product cursor when the loader's data is reset, so the list
        // no longer reads it.
        if (mPickUpAdapter != null) {
            mPickUpAdapter.swapCursor(null);
        }
    }

    /**
     * Cursorのエラー内容を処理する.
     *
     * @param cursor
     *            {@link Cursor}
     * @return 処理結果
     */
    private boolean isCursorValid(Cursor cursor) {
        // This returns false for a null cursor or a host that is not a BaseActivity; otherwise it
        // returns whatever ErrorResponseHandler.handleCursorError returns.
        if (cursor != null) {
            if (getActivity() instanceof BaseActivity) {
                return ErrorResponseHandler.handleCursorError((BaseActivity) getActivity(), cursor);
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * 画像表示領域選択.
     * */
    @Override
    public void onPageClick(View view, int position) {
        // The page position is used as a row position in the same banner query as loadBannerUrls,
        // so both methods must keep the same sort order and limit for a page to match its link.
        String urls = getLinkUrlAt(position);
        openLink(urls);
    }

    /**
     * 広告表示画像URLを取得します.
     *
     * @return items Bunner url list.
     * */
    private ArrayList<String> loadBannerUrls() {
        // The query returns the rows sorted by _id in ascending order, at most six of them. Rows
        // with an empty img_url are skipped, an exception returns the URLs collected so far, and
        // the cursor is always closed.
        ArrayList<String> bannerUrls = new ArrayList<String>();
        Cursor cursor = null;
        try {
            // With BaseColumns._ID this gives "_id ASC limit 6"; the limit is carried inside the
            // sort-order string.
            String sortOrder = String.format("%s ASC limit %s", BaseColumns._ID,
                    String.valueOf(6));
            cursor = CmsQuery.queryBanners(
                    mContext, sortOrder);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    String bannerUrl = cursor
                            .getString(cursor.getColumnIndex("img_url"));
                    if (!TextUtils.isEmpty(bannerUrl)) {
                        bannerUrls.add(bannerUrl);
                    }
                }
            }
        } catch (Exception ex) {
            // 例外を無視する.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return bannerUrls;
    }

    /**
     * Link用にURL位置を指定します.
     *
     * @param position
     *            列
     * @return item urls
     * */
    private String getLinkUrlAt(int position) {
        // This returns null when the position lies beyond the rows or the query fails; openLink
        // ignores a null or empty link.
        Cursor cursor = null;
        String linkUrl = null;

        try {
            String sortOrder = String.format("%s ASC limit %s", BaseColumns._ID,
                    String.valueOf(6));
            cursor = CmsQuery.queryBanners(mContext, sortOrder);
            if (cursor != null) {
                if (cursor.getCount() > 0 && cursor.moveToPosition(position)) {
                    linkUrl = cursor.getString(cursor
                            .getColumnIndex("link_url"));
                }
            }
        } catch (Exception ex) {
            // 例外を無視する.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return linkUrl;
    }

    /**
     * プロモーションテキスト取得
     *
     * @return items promotion info.
     * */
    private ArrayList<PromotionItem> loadPromotionItems() {
        Cursor cursor = null;
        // The query limit of 2 and the size check both cap the list at two. Rows with empty
        // display_text are skipped, so fewer than two items may come back.
        final ArrayList<PromotionItem> items = new ArrayList<PromotionItem>(6);
        try {
            String sortOrder = String.format("%s ASC limit %s", BaseColumns._ID,
                    String.valueOf(2));
            cursor = CmsQuery.queryPromotionTexts(mContext, sortOrder);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToPosition(-1);
                    while (cursor.moveToNext()) {
                        String dispText = cursor.getString(cursor
                                .getColumnIndex("display_text"));
                        String url = cursor.getString(cursor
                                .getColumnIndex("link_url"));
                        String intShopFlag = cursor.getString(cursor
                                .getColumnIndex("transition_flag"));
                        // 表示テキストが空文字のレコードは表示しない
                        if (!TextUtils.isEmpty(dispText)) {
                            PromotionItem item = new PromotionItem();
                            item.setLinkUrl(url);
                            item.setText(dispText);
                            item.setTransitionFlag(intShopFlag);

                            items.add(item);
                        }

                        if (2 == items.size()) {
                            // Returning from inside try still runs the finally block, so the
                            // cursor is closed on this path too.
                            return items;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // 例外を無視する.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return items;
    }

    /**
     * 目玉情報テキスト取得
     *
     * @return items Save load special info.
     * */
    private ArrayList<SpecialItem> loadSpecialItems() {
        Cursor cursor = null;
        // Example: five rows with text give five items plus one empty SpecialItem, six in all.
        // Four such rows give four items and no extra item.
        final ArrayList<SpecialItem> items = new ArrayList<SpecialItem>(6);
        try {
            String sortOrder = String.format("%s ASC limit %s", BaseColumns._ID,
                    String.valueOf(5));
            cursor = CmsQuery.querySpecials(mContext, sortOrder);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToPosition(-1);
                    while (cursor.moveToNext()) {
                        String dispText = cursor.getString(cursor
                                .getColumnIndex("display_text"));
                        String url = cursor.getString(cursor
                                .getColumnIndex("link_url"));
                        String intShopFlag = cursor.getString(cursor
                                .getColumnIndex("transition_flag"));

                        if (!TextUtils.isEmpty(dispText)) {
                            SpecialItem item = new SpecialItem();
                            item.setLinkUrl(url);
                            item.setText(dispText);
                            item.setTransitionFlag(intShopFlag);

                            items.add(item);
                        }

                        // 5件揃った場合は「もっと見る」項目を追加する
                        if (5 == items.size()) {
                            // The extra item has no text or link; showSpecialItems turns index 5
                            // into the "more" row by its id.
                            items.add(new SpecialItem());
                            return items;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // 例外を無視する.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return items;
    }

    /**
     * 広告表示Layout区分
     *
     * @param layouts
     *            layout
     * @return ArrayList {@link RelativeLayout}
     * */
    private ArrayList<RelativeLayout> bindBannerLinks(ArrayList<RelativeLayout> layouts) {
        // Row position n tags layouts[n], and a row with an empty link_url leaves that slot's tag
        // unchanged. The limit of 4 matches the four banner slots, and the loop also breaks once
        // the last layout is reached.
        Cursor cursor = null;

        String sortOrder = String.format("%s ASC limit %s", BaseColumns._ID,
                String.valueOf(4));
        cursor = CmsQuery.queryPromotionBanners(mContext, sortOrder);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    String url = cursor.getString(cursor
                            .getColumnIndex("img_url"));
                    String linkUrl = cursor.getString(cursor
                            .getColumnIndex("link_url"));

                    if (!TextUtils.isEmpty(linkUrl)) {
                        RelativeLayout layout = layouts
                                .get(cursor.getPosition());
                        BannerItem item = new BannerItem();
                        item.setImageUrl(url);
                        item.setLinkUrl(linkUrl);
                        layout.setTag(item);
                    }
                    // When the position reaches the last layout index (3 for four layouts), the
                    // loop stops so get(position) never goes past the list.
                    if (layouts.size() == cursor.getPosition() + 1) {
                        break;
                    }
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return layouts;
    }

    /**
     * Webページを開きます.
     *
     * @param url
     *            ページURL
     */
    protected void openWebPage(String url) {
        // The host is cast to BaseActivity, so the fragment must be hosted by one; nothing happens
        // when the fragment is detached.
        if (getActivity() != null) {
            BaseActivity base = (BaseActivity) getActivity();
            base.openBrowser(url);
        }
    }

    /**
     * プレビューを行う.
     *
     * @param cursor
     *            選択アイテムのCursor
     * @param position
     *            選択位置
     */
    private void openItem(final Cursor cursor, int position) {
        // Album rows open the album trial player by album_id. Other types build a playlist from
        // the adapter's rows of the same type, and collectTrialTracks only collects SINGLE and
        // VIDEO, so any other type gives an empty list and nothing opens.
        if (cursor == null) {
            return;
        }
        final String type = cursor.getString(cursor.getColumnIndex("type"));
        // _id identifies the tapped row; collectTrialTracks uses it to find that row's index in
        // the playlist.
        int id_particle = cursor.getInt(cursor.getColumnIndex("_id"));
        FragmentManager fm = getFragmentManager();

        if (fm != null) {
            // ALBUM盤の場合
            if (TextUtils.equals(type, "ALBUM")) {
                openAlbum(fm, cursor, position);

                // 通常のプレイリスト作成
            } else {
                // first is the start index in the playlist, and second is the list itself.
                Pair<Integer, ArrayList<TrialParcelable>> collectedData = collectTrialTracks(type, id_particle);

                int trackId = collectedData.first;
                ArrayList<TrialParcelable> trialList = collectedData.second;
                if (trialList != null && trialList.size() > 0) {
                    String headerTitle = mContext.getString(R.string.trial_player_listtitle_pickup);
                    if (TextUtils.equals(type, "VIDEO")) {
                        PlayerLauncher.showTrialVideoList(fm, headerTitle, trialList, trackId);
                    } else {
                        PlayerLauncher.showTrialPlayerList(fm, headerTitle, trialList, trackId);
                    }
                }
            }
        }
    }

    /**
     * 指定タイプのアイテムをCursorから取得し、TrialParcelableリストに変換します.
     *
     * @param targetType  アイテムタイプ
     * @param currentTrackId 選択アイテムのID
     * @return 選択アイテムの再生位置とTrialParcelableリスト
     */
    private Pair<Integer, ArrayList<TrialParcelable>> collectTrialTracks(final String targetType,
            final int currentTrackId) {
        // The method walks the whole adapter cursor, which moves that cursor's position, and keeps
        // the rows whose type matches. The tapped row's index in that filtered list becomes
        // playIndex. Example: rows SINGLE(_id 4), VIDEO(_id 7), SINGLE(_id 9); tapping _id 9 as
        // SINGLE gives two trials and playIndex 1. An id that is not found leaves playIndex at 0.
        int playIndex = 0;
        ArrayList<TrialParcelable> trialList = new ArrayList<TrialParcelable>();
        try {
            Cursor cursor = mPickUpAdapter.getCursor();
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        int id_particle = cursor.getInt(cursor.getColumnIndex("_id"));
                        String music_id = cursor.getString(cursor.getColumnIndex("music_id"));
                        String track_id = cursor.getString(cursor.getColumnIndex("track_id"));
                        String track_name = cursor.getString(cursor.getColumnIndex("title"));
                        String artistName = cursor.getString(cursor.getColumnIndex("artist_name"));
                        String imageUrl = cursor.getString(cursor.getColumnIndex("photo_url"));
                        String tieUp = cursor.getString(cursor.getColumnIndex("tieup"));
                        String type = cursor.getString(cursor.getColumnIndex("type"));

                        // 単曲のプレイリスト作成
                        if (TextUtils.equals(targetType, "SINGLE")) {
                            if (TextUtils.equals(type, "SINGLE")) {
                                TrialParcelable trial = PlayerLauncher.createTrialDefault(music_id, track_id,
                                        track_name, artistName, imageUrl, tieUp);
                                trialList.add(trial);
                                if (currentTrackId == id_particle) {
                                    playIndex = trialList.size() - 1;
                                }
                            }

                            // 動画のプレイリスト作成
                        } else if (TextUtils.equals(targetType, "VIDEO")) {
                            if (TextUtils.equals(type, "VIDEO")) {
                                TrialParcelable trial = PlayerLauncher.createTrialDefault(music_id, track_id,
                                        track_name, artistName, imageUrl, tieUp);
                                trialList.add(trial);
                                if (currentTrackId == id_particle) {
                                    playIndex = trialList.size() - 1;
                                }
                            }
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception ex) {
            // 例外を無視する.
        }
        return Pair.create(playIndex, trialList);
    }

    /**
     * アルバムの再生.
     *
     * @param fm
     *            fm
     * @param cursor
     *            cursor
     * @param position
     *            選択位置
     */
    private void openAlbum(final FragmentManager fm, final Cursor cursor, final int position) {
        // Only album_id is read from the cursor; fm and position are not used beyond passing fm
        // on.
        String albumId = cursor.getString(cursor.getColumnIndex("album_id"));
        PlayerLauncher.showTrialAlbumPlayer(fm, albumId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onItemAction(View v, int position, int id) {
        // position goes straight to mPickUpAdapter.getItem, so it must be the adapter's own
        // position without the header offset. For purchases, ALBUM buys by album_id with mode 1,
        // RBT calls startRbt with the track_id, and any other type buys by track_id with mode 0.
        if (mPickUpAdapter != null) {
            if (id == R.id.layout_trial_group) {
                Cursor c = (Cursor) mPickUpAdapter.getItem(position);
                openItem(c, position);

            } else if (id == R.id.layout_purchase_group) {
                Cursor c = (Cursor) mPickUpAdapter.getItem(position);
                String type = c.getString(c.getColumnIndex("type"));

                FragmentActivity activity = getActivity();
                if (activity instanceof BaseActivity) {
                    BaseActivity baseActivity = (BaseActivity) activity;

                    // ALBUM
                    if (TextUtils.equals(type,
                            "ALBUM")) {
                        String testDataPurchase = c.getString(c
                                .getColumnIndex("album_id"));
                        // This path passes getFragmentManager, while onListItemClick passes the
                        // child fragment manager for the same purchase.
                        PurchaseExecutor.purchaseById(baseActivity, getFragmentManager(),
                                testDataPurchase, 1);

                        // RINGTONE
                    } else if (TextUtils.equals(type,
                            "RBT")) {
                        String track_id = c.getString(c
                                .getColumnIndex("track_id"));
                        PurchaseExecutor.startRbt(baseActivity, track_id);

                    } else {
                        // SINGLE & VIDEO
                        String testDataPurchase = c.getString(c
                                .getColumnIndex("track_id"));
                        PurchaseExecutor.purchaseById(baseActivity, getFragmentManager(),
                                testDataPurchase, 0);
                    }
                }
            }
        }
    }

    private void setLoadingVisible(boolean visibility) {
        try {
            // setListShown throws IllegalStateException when the list's content view is not
            // available yet; that case is ignored, so callers need no lifecycle checks.
            setListShown(visibility);
        } catch (IllegalStateException ex) {
            // リストが未生成の場合は無視する
        }

    }

    /**
     * {@link SearchSuggestView} は検索AutoCompleteの表示や管理を行います。
     */
    private static class SearchSuggestView implements TextWatcher, View.OnClickListener, Runnable,
            SearchController.SearchCallback {

        /** {@link android.content.Context}. */
        private Context context;

        /** {@link android.os.Handler}. */
        private Handler handler;

        /** サジェスト関連の検索APIハンドラ. */
        private SearchController suggestHelper;

        /** 最近の検索キーワード. */
        private SearchRecentSuggestions recentSuggestions;

        /** サジェスト一覧表示領域. */
        private LinearLayout suggestRoot;

        /** サジェスト一覧出力Views (TextView). */
        private TextView[] suggestViews = new TextView[6];

        /** 検索ｴﾃﾞｨｯﾄ */
        private EditText searchEdit;

        /** 検索待ちキーワード */
        private String pendingQuery;

        /** 前回検索をstartしたキーワード */
        private String lastQuery;

        /** 検索結果キャッシュ */
        private ArrayList<String> cachedSuggestions;

        /** キャンセルフラグ */
        private boolean suggestEnabled = false;

        /** キャンセルフラグ */
        private boolean canceled;

        /** テキスト変更無視フラグ */
        private boolean ignoreTextChange;

        /**
         * コンストラクタ.
         *
         * @param parent
         *            親ビュー(エディットテキスト,サジェスト一覧)
         * @param edit
         *            エディットテキスト
         */
        public SearchSuggestView(View parent, EditText edit) {
            // The Handler is bound to the main looper, so results posted from the history thread
            // and the search controller update views on the UI thread. All six slot views must
            // exist in parent, or the listener loop fails on a null.
            context = parent.getContext();
            handler = new Handler(context.getMainLooper());
            searchEdit = edit;

            suggestRoot = (LinearLayout) parent.findViewById(R.id.suggest_root);
            suggestViews[0] = (TextView) parent.findViewById(R.id.suggest_text_1);
            suggestViews[1] = (TextView) parent.findViewById(R.id.suggest_text_2);
            suggestViews[2] = (TextView) parent.findViewById(R.id.suggest_text_3);
            suggestViews[3] = (TextView) parent.findViewById(R.id.suggest_text_4);
            suggestViews[4] = (TextView) parent.findViewById(R.id.suggest_text_5);
            suggestViews[5] = (TextView) parent.findViewById(R.id.suggest_text_6);

            for (TextView suggestView : suggestViews) {
                suggestView.setOnClickListener(this);
            }

            suggestHelper = new SearchController(context, this);
            // The authority given here must match the one queryProvider reads from, so that saved
            // queries show up as history.
            recentSuggestions = new SearchRecentSuggestions(context,
                    "jp.alvono.android.store.search.suggestions", 1);

        }

        /**
         * サジェスト一覧を表示する.
         */
        public void showSuggest() {
            // The enter animation plays only when the panel changes to visible, so repeated calls
            // do not restart it.
            if (suggestRoot.getVisibility() != View.VISIBLE) {
                suggestRoot.startAnimation(
                        AnimationUtils.loadAnimation(context, R.anim.anim_store_suggest_enter)
                );
                suggestRoot.setVisibility(View.VISIBLE);
            }
        }

        /**
         * サジェスト一覧を隠す.
         */
        public void hideSuggest() {
            // Clearing pendingQuery and lastQuery lets the same text be requested again, since
            // updateSuggest skips a query equal to lastQuery. Nothing changes when the panel is
            // already hidden.
            if (suggestRoot.getVisibility() == View.VISIBLE) {
                suggestRoot.startAnimation(
                        AnimationUtils.loadAnimation(context, R.anim.anim_store_suggest_exit)
                );
                suggestRoot.setVisibility(View.GONE);
                pendingQuery = null;
                lastQuery = null;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void afterTextChanged(Editable s) {
            // ignoreTextChange is set while the code itself changes the text, in a suggestion tap
            // or in clearSearchText, so those edits start no lookup.
            if (!ignoreTextChange) {
                updateSuggest(s.toString());
            }
        }

        /**
         * 入力テキストに応じてサジェストを更新する.
         */
        public void updateSuggest(String query) {
            // 未入力またはオフライン時は履歴表示またはサジェストを隠す
            if (query == null || query.length() <= 0 || !isNetworkAvailable()) {
                // For empty text or no network, pending and in-flight work is cancelled. Empty
                // text then shows history (cached or from the provider), and non-empty offline
                // text hides the panel.
                pendingQuery = query;
                lastQuery = pendingQuery;
                handler.removeCallbacks(this);
                cancelLoading();
                if (TextUtils.isEmpty(pendingQuery)) {
                    loadSuggestions();
                } else {
                    hideSuggest();
                }
            } else {
                // With a network, the formatted query is scheduled after SEARCH_QUERY_DELAY (1500
                // ms), replacing any earlier schedule. Example: typing "ab" and then "abc" within
                // 1.5 s sends only "abc"; a formatted text equal to lastQuery does nothing.
                String strQuery = TextFormatter.formatQuery(query);
                if (!TextUtils.isEmpty(strQuery) && !strQuery.equals(lastQuery)) {
                    pendingQuery = strQuery;
                    lastQuery = pendingQuery;
                    handler.removeCallbacks(this);
                    handler.postDelayed(this, SEARCH_QUERY_DELAY);
                }
            }
        }

        /**
         * サジェストにHistoryを表示するためContentProviderから検索を行う.
         */
        private Cursor queryProvider() {
            // This runs on the background thread started by loadSuggestions, asking the
            // recent-suggestions provider for at most six rows; the returned cursor may be null.
            Uri.Builder uriBuilder = new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_CONTENT)
                    .authority("jp.alvono.android.store.search.suggestions")
                    .appendPath(SearchManager.SUGGEST_URI_PATH_QUERY)
                    .appendQueryParameter(SearchManager.SUGGEST_PARAMETER_LIMIT,
                            String.valueOf(6));

            Cursor cursor = context.getContentResolver().query(
                    uriBuilder.build(), null, null, new String[] {""}, null
            );

            return cursor;
        }

        /**
         * サジェストにHistoryを表示する.
         */
        public void loadSuggestions() {
            // Cached history is shown at once. Otherwise canceled is reset and a new thread
            // queries the provider, then posts the cursor to the main handler; updateSuggestList
            // closes it and drops it if cancelLoading ran in the meantime.
            if (cachedSuggestions != null) {
                showSuggestList(cachedSuggestions);
            } else {
                canceled = false;
                new Thread() {
                    public void run() {
                        final Cursor c = queryProvider();
                        handler.post(new Runnable() {
                            public void run() {
                                updateSuggestList(c);
                            }
                        });
                    }
                }.start();
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void run() {
            // This runs on the main thread once the debounce delay has passed. It resets canceled
            // so the response is accepted and sends pendingQuery as a FREEWORD suggestion search;
            // a null pendingQuery, for example after hideSuggest, sends nothing.
            canceled = false;
            if (!TextUtils.isEmpty(pendingQuery)) {
                suggestHelper.searchSuggest(pendingQuery, "FREEWORD");
            }
        }

        /**
         * 読み込み中の処理をキャンセルする.
         */
        private void cancelLoading() {
            // Both the in-flight requests and the scheduled debounce are cancelled, and the flag
            // makes callbacks that were already posted return early.
            suggestHelper.cancelAll();
            handler.removeCallbacks(this);
            canceled = true;
        }

        public void cancelPending() {
            cancelLoading();
        }

        public void clearCachedSuggestions() {
            cachedSuggestions = null;
        }

        /**
         * サジェスト一覧をViewに反映する.
         */
        private void updateSuggestList(Cursor cursor) {
            // The cache list is reused and only the first six rows are kept, though the loop walks
            // every row. A null or empty cursor leaves an empty cache and shows nothing, and the
            // next loadSuggestions shows that empty cache instead of querying again.
            try {
                if (canceled) {
                    return;
                }

                if (cachedSuggestions == null) {
                    cachedSuggestions = new ArrayList<String>();
                } else {
                    cachedSuggestions.clear();
                }

                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        if (cursor.getPosition() < 6) {
                            cachedSuggestions.add(cursor.getString(
                                    cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1))
                            );
                        }
                    } while (cursor.moveToNext());

                    showSuggestList(cachedSuggestions);
                }
            } finally {
                // The finally block closes the cursor even on the early return for a cancelled
                // load.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        /**
         * サジェスト一覧を表示する.
         *
         * @param words
         *            単語リスト
         */
        private void showSuggestList(List<String> words) {
            // Up to six slots are filled in order, and hideExtraSuggest handles the rest. A null
            // or empty list hides all six slot views but does not change the panel's own
            // visibility.
            if (words != null && !words.isEmpty()) {
                int num = words.size();
                if (num >= 6) {
                    num = 6;
                }
                for (int i = 0; i < num; i++) {
                    suggestViews[i].setText(words.get(i));
                    suggestViews[i].setVisibility(View.VISIBLE);
                }
                hideExtraSuggest(num);
                showSuggest();
            } else {
                for (TextView suggestView : suggestViews) {
                    suggestView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * 表示不要となったサジェストViewを隠す.
         *
         * @param start 表示cursor数
         */
        private void hideExtraSuggest(int start) {
            // When the shown count is odd, the next slot stays visible with blank text and the
            // rest are hidden. Example: three words keep slot index 3 visible and blank and hide 4
            // and 5; four words hide 4 and 5.
            for (int i = start; i < 6; i++) {
                if (i == start && start % 2 == 1) {
                    suggestViews[i].setText("");
                    suggestViews[i].setVisibility(View.VISIBLE);
                } else {
                    suggestViews[i].setVisibility(View.GONE);
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onArtistsResponse(int requestId, List<Artist2> artists, boolean fromCache) {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onAlbumsResponse(int requestId, List<Album2> albums, boolean fromCache) {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onMusicsResponse(int requestId, List<Music2> musics, boolean fromCache) {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onDataResponse(int requestId, int pageCount, int dataCount,
                                   List<Music2> musics, List<Album2> albums,
                                   List<Artist2> artists) {
            //Do nothing.
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onSuggestResponse(final int requestId, final List<SuggestInfo> suggests) {
            // The work is posted to the main handler before any view is touched. It is dropped if
            // loading was cancelled or pendingQuery was cleared; otherwise the keywords are shown,
            // null entries skipped, in a local list that never enters the history cache.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (canceled) {
                        Logger.logDebug(TAG, "mCanceledLoading");
                        return;
                    }

                    if (pendingQuery != null && pendingQuery.length() > 0) {
                        List<String> cachedSuggestions = new ArrayList<String>();
                        if (suggests != null) {
                            for (SuggestInfo suggestInfo : suggests) {
                                if (suggestInfo != null) {
                                    cachedSuggestions.add(suggestInfo.keyword);
                                }

                            }
                        }
                        showSuggestList(cachedSuggestions);
                    }

                }
            });
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onFailed(ApiResult reson, boolean fromCache) {
            // A failed suggestion request only hides the panel, on the main thread; no error is
            // shown.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    hideSuggest();
                }
            });
        }

        /**
         * ネットワークが使用可能かを判定する.
         *
         * @return true:使用可能,false:使用不可
         */
        private boolean isNetworkAvailable() {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE
            );
            NetworkInfo info = cm.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when no network is active, which counts as
            // offline.
            return info != null && info.isConnected();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.suggest_text_1:
                case R.id.suggest_text_2:
                case R.id.suggest_text_3:
                case R.id.suggest_text_4:
                case R.id.suggest_text_5:
                case R.id.suggest_text_6:
                    // ignoreTextChange wraps startSearchFor because it calls searchEdit.setText,
                    // which would otherwise run afterTextChanged and schedule a new lookup. A
                    // blank filler slot has empty text and starts nothing.
                    cancelLoading();
                    String query = ((TextView) v).getText().toString();
                    ignoreTextChange = true;
                    startSearchFor(query);
                    ignoreTextChange = false;
                    break;

                default:
                    break;
            }
        }

        /**
         * 指定された文字列について検索スクリーンを開始する.
         *
         * @param query
         *            検索文字列
         */
        private void startSearchFor(String query) {
            // This follows the fragment's startSearch, but it always tracks "Search_StoreTop" and
            // starts SearchActivity from the edit's context.
            if (!TextUtils.isEmpty(query)) {

                setSuggestEnabled(true);

                saveRecentQuery(query);
                searchEdit.setText(query);
                hideSuggest();
                clearCachedSuggestions();

                Intent intent = new Intent(context, SearchActivity.class);
                intent.putExtra("query", query);
                intent.putExtra("search_type", 0);
                context.startActivity(intent);
                AnalyticsTracker.getInstance().trackScreen("Search_StoreTop");
            }
        }

        /**
         * 指定された文字列をRecentSuggestionsProviderに登録する.
         *
         * @param query
         *            検索文字列
         */
        public void saveRecentQuery(String query) {
            // The second argument is null, so no second line is stored with the query.
            recentSuggestions.saveRecentQuery(query, null);
        }

        /**
         * 指定座標がサジェスト一覧の表示領域内かを判定する.
         */
        public boolean isTouchInside(float rawX, float rawY) {
            // The raw screen coordinates are compared with the panel's global visible rectangle,
            // which uses the same screen coordinate space.
            Rect rect = new Rect();
            suggestRoot.getGlobalVisibleRect(rect);
            RectF suggestRect = new RectF(rect);
            if (suggestRect.contains(rawX, rawY)) {
                return true;
            } else {
                return false;
            }
        }

        // 検索テキスト消去
        public void clearSearchText() {
            // The flag keeps clearing the text from triggering afterTextChanged, so no history or
            // suggestion lookup starts.
            if (searchEdit != null && searchEdit.getText() != null) {
                ignoreTextChange = true;
                searchEdit.getText().clear();
                ignoreTextChange = false;
            }
        }

        public void setSuggestEnabled(boolean suggestEnabled) {
            this.suggestEnabled = suggestEnabled;
        }

        // キャンセルフラグ
        public boolean isCanceled() {
            // This returns suggestEnabled, not the canceled field used by cancelLoading; onStop
            // and the focus listener use it to tell whether a search was started.
            return suggestEnabled;
        }
    }

    /** バナー表示アイテム */
    private class BannerItem {
        /** リンク先 */
        private String linkUrl;

        /** 画像URL */
        private String imageUrl;

        /**
         * @return linkUrl
         */
        public String getLinkUrl() {
            return linkUrl;
        }

        /**
         * @param linkUrl linkUrl
         */
        public void setLinkUrl(String linkUrl) {
            // bindBannerLinks sets this only for rows whose link_url is non-empty.
            this.linkUrl = linkUrl;
        }

        /**
         * @return imageUrl
         */
        public String getImageUrl() {
            // An empty image URL leaves the banner slot invisible in bindBannerImages.
            return imageUrl;
        }

        /**
         * @param imageUrl imageUrl
         */
        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }
    }

    /**
     * プロモーションテキスト項目
     * */
    private class PromotionItem {
        /**
         * 表示テキスト
         */
        private String text;

        /**
         * 来店フラグ
         */
        private String transitionFlag;

        /**
         * リンク先
         */
        private String linkUrl;

        /**
         * @return the text
         */
        public String getText() {
            return text;
        }

        /**
         * @param text the text to set
         */
        public void setText(String text) {
            this.text = text;
        }

        /**
         * @return the transitionFlag
         */
        public String getTransitionFlag() {
            // The flag is kept as a string, and showPromotionItems parses it with Integer.valueOf
            // when it is non-empty.
            return transitionFlag;
        }

        /**
         * @param transitionFlag the transitionFlag to set
         */
        public void setTransitionFlag(String transitionFlag) {
            this.transitionFlag = transitionFlag;
        }

        /**
         * @return the linkUrl
         */
        public String getLinkUrl() {
            return linkUrl;
        }

        /**
         * @param linkUrl the linkUrl to set
         */
        public void setLinkUrl(String linkUrl) {
            this.linkUrl = linkUrl;
        }
    }

    /**
     * 目玉テキスト項目
     * */
    private class SpecialItem {
        /**
         * 表示テキスト
         */
        private String text;

        /**
         * 来店フラグ
         */
        private String transitionFlag;

        /**
         * リンク先
         */
        private String linkUrl;

        /**
         * @return the text
         */
        public String getText() {
            return text;
        }

        /**
         * @param text the text to set
         */
        public void setText(String text) {
            this.text = text;
        }

        /**
         * @return the transitionFlag
         */
        public String getTransitionFlag() {
            // The flag is kept as a string, and showSpecialItems parses it with Integer.valueOf
            // when it is non-empty.
            return transitionFlag;
        }

        /**
         * @param transitionFlag the transitionFlag to set
         */
        public void setTransitionFlag(String transitionFlag) {
            this.transitionFlag = transitionFlag;
        }

        /**
         * @return the linkUrl
         */
        public String getLinkUrl() {
            return linkUrl;
        }

        /**
         * @param linkUrl the linkUrl to set
         */
        public void setLinkUrl(String linkUrl) {
            this.linkUrl = linkUrl;
        }
    }
}
