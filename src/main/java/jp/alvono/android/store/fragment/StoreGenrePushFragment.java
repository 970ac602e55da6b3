/*
 * Shows a genre's push-delivered product list with a row of tabs above it, a retry panel for
 * failed loads, and trial playback. onCreateView inflates the layout and assigns the
 * list-container ids, onViewCreated attaches the tab header, footer and adapter, and
 * onActivityCreated starts the activity-scoped CmsCursorLoader with id 104. Each load result
 * reaches bindLoadResult, which swaps the cursor, rebuilds the tabs from the cursor extras or
 * shows an error. Tab clicks and the retry button restart loader 104 with param_1 set to the genre
 * and, if present, param_2 set to the tag. genre and selectedTag are shared between the click
 * handlers and the load callback, which resets both from the loader's own parameters.
 */
package jp.alvono.android.store.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.StoreActivity;
import jp.alvono.android.store.StoreTrackArtistActivity;
import jp.alvono.android.store.fragment.adapter.ProductCursorAdapter2;
import jp.alvono.android.store.media.TrialParcelable;
import jp.alvono.android.store.media.CmsCursorLoader;
import jp.alvono.android.store.trial.PlayerLauncher;
import jp.alvono.android.store.util.ErrorResponseHandler;
import jp.alvono.android.store.util.StoreGenre;

/**
 * プッシュ配信のトラックリスト表示画面.
 */
public class StoreGenrePushFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks,
                                                              View.OnClickListener,
                                                              ProductCursorAdapter2.ProductItemClickListener{


    /**
     * Holds the simple name of this class.
     */
    public static final String TAG25 = StoreGenrePushFragment.class.getSimpleName();

    //////////////////////////////////////////////////////////
    // インスタンス変数
    //////////////////////////////////////////////////////////

    private String genre; // ジャンル.
    /**
     * Null or empty means no tab was chosen, so bindLoadResult selects the tab whose display name
     * matches the first row's tab_name. It is overwritten with the loader's second parameter on
     * every load.
     */
    private String selectedTag; // 選択中のタグ.

    /**
     * Kept from onCreateView because onViewCreated and createHeaderView inflate the header and
     * footer with it. onDestroy clears it.
     */
    private LayoutInflater inflater;
    private View headerView;

    /**
     * Six slots exist, but bindLoadResult fills only slots one to five, so tabView6 stays hidden
     * and tab entries past the fifth are never shown.
     */
    private TextView tabView1;
    private TextView tabView2;
    private TextView tabView3;
    private TextView tabView4;
    private TextView tabView5;
    private TextView tabView6;

    /**
     * Created in onViewCreated, before onActivityCreated starts the loader, so the first result
     * finds it. It is set to null in onDestroy, which makes later load callbacks do nothing.
     */
    private ProductCursorAdapter2 adapter; // トラックリストのアダプタ
    /**
     * Made visible by showError and hidden again on every successful bind and when a retry runs.
     */
    private RelativeLayout errorLayout;

    private Button errorButton;

    // ////////////////////////////////////////////////////////
    // 関数定義
    // ////////////////////////////////////////////////////////

    @Override
    public void onLoadFinished(final Loader loader, final Object data) {
        // The raw LoaderCallbacks signature delivers an Object. onCreateLoader only builds
        // CmsCursorLoader instances, so the cast to Cursor matches what the loader returns.
        bindLoadResult(loader, (Cursor)data);
    }

    @Override
    public boolean hasTitle() {
        return true;
    }

    @Override
    public String getTitle() {
        return appContext.getString(R.string.store_genre);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        this.inflater = inflater;
        final View view = inflater.inflate(R.layout.fragment_store_push, container, false);
        // The containers must get their ids before the view is returned, because setListShown
        // looks them up by those ids.
        initListLayout(view);
        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final ListView lv = getListView();
        lv.setBackgroundResource(R.color.bg_color_gray);
        // An empty StateListDrawable removes the pressed and selected highlight from rows. Setting
        // the divider to null removes the lines between them.
        lv.setSelector(new StateListDrawable());
        lv.setDivider(null);

        // If there are no arguments, or key_genre is missing or empty, the genre falls back to
        // "J_POP". The affiliate stays null when there are no arguments.
        final Bundle args = getArguments();
        String genre = null;
        String affiliate = null;
        if (args != null) {
            genre = args.getString("key_genre");

            if (TextUtils.isEmpty(genre)) {
                genre = "J_POP";
            }

            affiliate = args.getString("key_aff");
        } else {
            genre = "J_POP"; // デフォルト値
        }

        this.genre = genre; // 後で使うため保持.

        final Bundle loadArgs = new Bundle(2);
        loadArgs.putString("param_affiliate", affiliate);
        loadArgs.putInt("key_data_load_target_flag", 104);
        loadArgs.putString("param_1", genre);
        // The loader is registered with the activity's LoaderManager, not the fragment's. If
        // loader 104 already exists, it is reused and its last result is delivered again;
        // otherwise onCreateLoader builds it from loadArgs.
        getActivity().getSupportLoaderManager().initLoader(104, loadArgs, this);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        errorLayout = (RelativeLayout)view.findViewById(R.id.error_display);
        errorButton = (Button)view.findViewById(R.id.error_button);
        // A tap on the error button goes to onClick, which reloads after a delay.
        errorButton.setOnClickListener(this);

        headerView = createHeaderView();

        // Shows the progress spinner instead of the list until the first bindLoadResult.
        setListShownSafely(false);
        final ListView lv = getListView();
        // The header is added before setAdapter. On older ListView versions, adding a header after
        // the adapter is set throws.
        lv.addHeaderView(headerView);
        final View footerView = inflater.inflate(R.layout.adapter_footer_lmark_item, null);
        // The footer is added as not selectable, so taps on it never reach onListItemClick.
        lv.addFooterView(footerView, null, false);
        // The adapter starts with no cursor and gets its rows through swapCursor in
        // bindLoadResult. Passing this routes child taps to onItemClick.
        adapter = new ProductCursorAdapter2(appContext, R.layout.adapter_store_push_item, null, false, this,
                1);
        lv.setAdapter(adapter);
    }

    /**
     * タブを並べたヘッダーのビューを生成する.
     * @return ヘッダーのビュー
     */
    private View createHeaderView() {
        final View view = inflater.inflate(R.layout.adapter_store_genre_push_header_item, null, false);
        tabView1 = (TextView)view.findViewById(R.id.store_tab_1);
        tabView2 = (TextView)view.findViewById(R.id.store_tab_2);
        tabView3 = (TextView)view.findViewById(R.id.store_tab_3);
        tabView4 = (TextView)view.findViewById(R.id.store_tab_4);
        tabView5 = (TextView)view.findViewById(R.id.store_tab_5);
        tabView6 = (TextView)view.findViewById(R.id.store_tab_6);

        // 一旦非表示
        tabView1.setVisibility(View.GONE);
        tabView2.setVisibility(View.GONE);
        tabView3.setVisibility(View.GONE);
        tabView4.setVisibility(View.GONE);
        tabView5.setVisibility(View.GONE);
        tabView6.setVisibility(View.GONE);

        tabView1.setOnClickListener(this);
        tabView2.setOnClickListener(this);
        tabView3.setOnClickListener(this);
        tabView4.setOnClickListener(this);
        tabView5.setOnClickListener(this);
        tabView6.setOnClickListener(this);

        return view;
    }

    /**
     * Null-safe, because the tab fields are cleared in onDestroy.
     */
    private void setViewSelected(final View tabView, final boolean selected) {
        if (tabView != null) {
            tabView.setSelected(selected);
        }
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
        super.onDestroy();
        // Drops the view references so that late callbacks do nothing once these fields are null.
        this.inflater = null;
        headerView = null;
        tabView1 = null;
        tabView2 = null;
        tabView3 = null;
        tabView4 = null;
        tabView5 = null;
        tabView6 = null;
        adapter = null;
        errorLayout = null;

        // Loader 104 lives in the activity's LoaderManager, so it outlives this fragment unless it
        // is destroyed here. This only happens when the host is StoreActivity.
        final FragmentActivity activity = getActivity();
        if (activity instanceof StoreActivity) {
            activity.getSupportLoaderManager().destroyLoader(104);
        }

    }

    /**
     * タブのビューのselectedをクリア.
     */
    private void clearTabSelection() {
        // Clears the first five tabs only. tabView6 is never filled, so it is never selected.
        if (tabView1 != null) {
            tabView1.setSelected(false);
        }
        if (tabView2 != null) {
            tabView2.setSelected(false);
        }
        if (tabView3 != null) {
            tabView3.setSelected(false);
        }
        if (tabView4 != null) {
            tabView4.setSelected(false);
        }
        if (tabView5 != null) {
            tabView5.setSelected(false);
        }
    }

    /**
     * リストのアイテムクリックイベント.
     */
    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        // Once a header is added, the ListView's adapter wraps the cursor adapter, so position
        // counts the header row. The header row yields no cursor, and the null check skips it.
        final ListAdapter adapter = l.getAdapter();
        final Cursor cursor = (Cursor)adapter.getItem(position);
        if (cursor != null) {
            final String type = cursor.getString(cursor.getColumnIndex("type"));
            final String trackId = cursor.getString(cursor.getColumnIndex("track_id"));

            // 詳細画面へ
            final Intent intent = new Intent(appContext, StoreTrackArtistActivity.class);
            // The detail screen is chosen by priority. ALBUM sends album_id with the album flag;
            // otherwise a non-empty track_id is sent; otherwise music_id is sent with a page
            // index. For example, type "VOICE" with an empty track_id sends music_id and page 3,
            // and an unknown type sends page -1.
            if (TextUtils.equals(type, "ALBUM")) {
                intent.putExtra("key_value_album_id", cursor.getString(cursor
                        .getColumnIndex("album_id")));
                intent.putExtra("key_value_album_flag", true);
            } else if (!TextUtils.isEmpty(trackId)) {
                intent.putExtra("key_value_track_id", trackId);
            } else {
                intent.putExtra("key_value_music_id", cursor.getString(cursor.
                        getColumnIndex("music_id")));
                // 0=SINGLE. 1=VIDEO. 2=RINGTONE. 3=VOICE. 4=RBT
                int selectPage = -1;
                if (TextUtils.equals(type, "SINGLE")) {
                    selectPage = 0;
                } else if (TextUtils.equals(type, "VIDEO")) {
                    selectPage = 1;
                } else if (TextUtils.equals(type, "RINGTONE")) {
                    selectPage = 2;
                } else if (TextUtils.equals(type, "VOICE")) {
                    selectPage = 3;
                } else if (TextUtils.equals(type, "RBT")) {
                    selectPage = 4;
                }
                intent.putExtra("key_value_select_page", selectPage);
            }
            startActivity(intent);

        }
    }

    @Override
    public void onClick(final View v) {
        // Returns quietly when the fragment is detached, because no LoaderManager can be reached
        // then.
        final FragmentActivity _activity = getActivity();

        if (_activity == null) {
            return;
        }

        final LoaderManager lm = _activity.getSupportLoaderManager();
        if (lm == null) {
            return;
        }

        // The target flag 104 makes onCreateLoader return a CmsCursorLoader. param_2 is added only
        // for a non-empty tag, so an empty tag loads the genre without a tab parameter.
        final Bundle args = new Bundle(3);
        args.putInt("key_data_load_target_flag", 104);

        // genre is set in onActivityCreated, so clicks that arrive before it is set are ignored.
        if (genre != null) {
            switch (v.getId()) {
                case R.id.store_tab_1:
                case R.id.store_tab_2:
                case R.id.store_tab_3:
                case R.id.store_tab_4:
                case R.id.store_tab_5:
                case R.id.store_tab_6:
                    // Tapping the tab that is already selected does not reload.
                    if (!v.isSelected()) { // 選択済みは無視
                        final String tag = (String)v.getTag();
                        setListShownSafely(false); // リロード
                        clearTabSelection();
                        setViewSelected(v, true);
                        // The tag is saved now so that a retry after a failed load asks for the
                        // same tab. bindLoadResult then replaces it with the parameter the loader
                        // actually used.
                        this.selectedTag = tag; // tagをselectedTagに保存.

                        args.putString("param_1", genre);
                        if (!TextUtils.isEmpty(tag)) {
                            args.putString("param_2", tag);
                        }
                        // restartLoader drops the current loader 104 and builds a new one from
                        // args, so the new genre and tag take effect.
                        lm.restartLoader(104, args, this);
                    }
                    break;
                case R.id.error_button:
                    // The spinner appears at once, and the panel is hidden and the load restarted
                    // 400 ms later. The Runnable reuses the args and LoaderManager captured above
                    // and checks errorLayout, because the fragment may be destroyed during the
                    // wait. Both error types retry this way; the type that showError stores in the
                    // button's tag is not read here.
                    setListShownSafely(false); // リロード
                    // 0.4秒待ってから再読み込みする
                    new Handler().postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (errorLayout != null) {
                                        errorLayout.setVisibility(View.GONE);
                                    }
                                    args.putString("param_1", genre);

                                    if (!TextUtils.isEmpty(selectedTag)) {
                                        args.putString("param_2", selectedTag);
                                    }
                                    lm.restartLoader(104, args, StoreGenrePushFragment.this);
                                }
                            }, 400);

                    break;
            }
        }

    }


    @Override
    public void onItemClick(final View view, final int position, final int childPosition) {
        // childPosition carries the view id of the tapped child. Only the jacket image starts a
        // trial; other children do nothing.
        switch (childPosition) {
            case R.id.layout_cma_jacket_image: // 視聴
                if (adapter != null) {
                    playTrack((Cursor)adapter.getItem(position), position);
                }
                break;
            default:
                break;
        }

    }

    /**
     * リストのレイアウトを初期化します.
     *
     * @param view
     */
    private void initListLayout(final View view) {
        // This requires the progress bar's direct parent to be a LinearLayout, or the cast throws
        // ClassCastException. The list's parent gets an id only when it is a ViewGroup.
        final ProgressBar progressBar = (ProgressBar)view.findViewById(android.R.id.progress);
        // ListFragment の内部 ID (プログレスのコンテナ / リストのコンテナ) を付与する
        ((LinearLayout)progressBar.getParent()).setId(16711682);
        final ListView lv = (ListView)view.findViewById(android.R.id.list);
        if (lv.getParent() instanceof ViewGroup) {
            ((ViewGroup)lv.getParent()).setId(16711683);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // A missing flag reads as -1, and the method then returns null. Every Bundle built in this
        // class sets the flag to 104, so a CmsCursorLoader is always created.
        final int target = args.getInt("key_data_load_target_flag", -1);
        if (target > -1) {
            return new CmsCursorLoader(appContext, args);
        }
        return null;
    }

    /**
     * ローダーによるローダ処理完了時のハンドラを統合するメソッド.
     *
     * @param loader ローダー
     * @param cursor カーソル
     */
    public void bindLoadResult(final Loader<Cursor> loader, final Cursor cursor) {
        // When the adapter is null after onDestroy, nothing is done. Otherwise the cursor replaces
        // the old rows even when it is empty or carries an error, and the error panel is hidden
        // before the checks below may show it again. The return value of applyCursor is ignored.
        if (adapter != null) {
            adapter.swapCursor(cursor);
            setListShownSafely(true);

            applyCursor(cursor);

            if (errorLayout != null) {
                errorLayout.setVisibility(View.GONE);
            }

            // onCreateLoader only creates CmsCursorLoader, so the cast holds. Taking genre and
            // selectedTag from the loader keeps them in step with a result delivered again after
            // initLoader.
            final CmsCursorLoader cmsLoader = (CmsCursorLoader)loader;
            this.genre = cmsLoader.getFirstParam(); // 更新
            this.selectedTag = cmsLoader.getSecondParam(); // 更新

            if (cursor != null) {
                // Without extras, errorType stays 0, which showError treats as a connection error.
                int errorType = 0;
                String errorCode = null;
                String errorMessage = null;
                String[] tabs = null;
                String[] tabsDisplayName = null;

                final Bundle extras = cursor.getExtras();
                if (extras != null) {
                    errorType = extras.getInt("error_response_type");
                    errorCode = extras.getString("error_response_code");
                    errorMessage = extras.getString("error_response_message");
                    tabs = extras.getStringArray("tabs");
                    tabsDisplayName = extras.getStringArray("tab_names");
                }
                // Tabs are rebuilt only when the cursor has rows, tab views one to five exist, and
                // both the tabs and tab_names arrays are present with equal length. A length
                // mismatch shows error type 2. Every other failure shows the error type, code and
                // message from the extras.
                if (cursor.getCount() > 0) {
                    if (tabView1 != null && tabView2 != null && tabView3 != null && tabView4 != null && tabView5 != null) {
                        // The first row's tab_name gives the display name of the default tab,
                        // which is used when no tag is selected.
                        cursor.moveToFirst();
                        final String defaultTabName = cursor.getString(cursor.getColumnIndex("tab_name"));

                        // 一旦非表示
                        tabView1.setVisibility(View.GONE);
                        tabView2.setVisibility(View.GONE);
                        tabView3.setVisibility(View.GONE);
                        tabView4.setVisibility(View.GONE);
                        tabView5.setVisibility(View.GONE);

                        if (tabs != null && tabsDisplayName != null) {
                            if (tabs.length != tabsDisplayName.length) {
                                showError(2, null, null);
                            } else {
                                for (int i = 0; i < tabs.length; i++) {
                                    final String tag = tabs[i];
                                    final String tabName = tabsDisplayName[i];

                                    TextView tabView = null;

                                    // Index i maps to slot i + 1. For i of 5 or more, tabView
                                    // stays null and the entry is skipped, so with seven tabs only
                                    // the first five appear.
                                    switch (i) {
                                        case 0:
                                            tabView = tabView1;
                                            // A single tab gets the title-tile background and
                                            // white text, so it reads as a heading. For example,
                                            // tabs {"a"} with names {"Top"} makes tabView1 a tile
                                            // labelled "Top" with tag "a". With two or more tabs,
                                            // the first tab uses the normal tab selector.
                                            if (1 < tabsDisplayName.length) { // タブが複数ある時は通常のタブ表示
                                                tabView1.setBackgroundResource(R.drawable.tab_common_selector);
                                                tabView1.setTextColor(getResources().getColor(R.color.font_color_black_selector));
                                            } else {
                                                tabView.setBackgroundResource(R.drawable.bg_common_title_pksl_tile);
                                                tabView.setTextColor(getResources().getColor(R.color.font_color_white_selector));
                                            }
                                            break;
                                        case 1:
                                            tabView = tabView2;
                                            break;
                                        case 2:
                                            tabView = tabView3;
                                            break;
                                        case 3:
                                            tabView = tabView4;
                                            break;
                                        case 4:
                                            tabView = tabView5;
                                            break;
                                    }

                                    if (tabView != null) {
                                        tabView.setVisibility(View.VISIBLE);
                                        tabView.setTag(tag);
                                        tabView.setText(tabName);

                                        // タブ選択
                                        if (TextUtils.isEmpty(selectedTag)) {
                                            if (TextUtils.equals(defaultTabName, tabName)) { // デフォルトにする.
                                                setViewSelected(tabView, true);
                                            }
                                        } else {
                                            if (TextUtils.equals(selectedTag, tag)) {
                                                setViewSelected(tabView, true);
                                            }
                                        }

                                    }
                                }
                            }
                        } else {
                            showError(errorType, errorCode, errorMessage);
                        }
                    } else {
                        showError(errorType, errorCode, errorMessage);
                    }
                } else {
                    showError(errorType, errorCode, errorMessage);
                }


            } else { // カーソルがnullの時
                showError(2, null, null);
            }
        }
    }

    @Override
    public void onLoaderReset(final Loader loader) {
        // Releases the reference to the reset loader's cursor so the adapter stops reading it.
        if (adapter != null) {
            adapter.swapCursor(null);
        }
    }

    // ////////////////////////////////////////////////////////
    // エラーハンドリング処理
    // ////////////////////////////////////////////////////////

    /**
     * カーソルからApplicationErrorの判別を行った結果を反映させるメソッド.
     *
     * @param cursor
     * @return
     */
    private boolean applyCursor(final Cursor cursor) {
        // Delegates to ErrorResponseHandler only when the host is a BaseActivity. Otherwise, and
        // for a null cursor, it returns false.
        if (cursor != null && getActivity() instanceof BaseActivity) {
            return ErrorResponseHandler.handleCursorError((BaseActivity)getActivity(), cursor);
        }
        return false;
    }

    /**
     * エラー表示を表示する処理.
     *
     * @param errorResponseType エラーのタイプ
     * @param errorResponseCode エラーのコード (サーバーエラーのときのみ)
     * @param errorResponseMessage エラーのメッセージ (サーバーエラーのときのみ)
     */
    private void showError(final int errorResponseType, final String errorResponseCode,
                          final String errorResponseMessage) {
        // Type 1 is a server error. It fills in the message and code and shows the FAQ label.
        // Every other type, such as 0 or 2, shows the connection message and the reconnect label,
        // and hides the code with INVISIBLE, so its space in the layout is kept.
        if (errorLayout != null && errorButton != null) {
            final TextView errorSubMessage = (TextView)errorLayout.findViewById(R.id.error_text_message_sub);
            final TextView errorCode = (TextView)errorLayout.findViewById(R.id.error_text_message_code);

            errorLayout.setVisibility(View.VISIBLE);
            errorButton.setTag(Integer.valueOf(errorResponseType));
            if (errorResponseType == 1) {
                errorSubMessage.setText(getString(R.string.error_server_message, errorResponseMessage));
                errorCode.setText(getString(R.string.error_server_code, errorResponseCode));
                errorCode.setVisibility(View.VISIBLE);
                errorButton.setText(R.string.error_button_faq);
            } else {
                errorSubMessage.setText(R.string.error_connect_message);
                errorCode.setVisibility(View.INVISIBLE);
                errorButton.setText(R.string.error_button_reconnect);
            }
        }
    }

    private void playTrack(final Cursor cursor, final int position) {
        // The tapped row's type and _id are read before collectTracks runs, because collectTracks
        // walks the adapter's cursor from the first row.
        if (cursor == null) {
            return;
        }
        final String type = cursor.getString(cursor.getColumnIndex("type"));
        final int id = cursor.getInt(cursor.getColumnIndex("_id"));

        final FragmentManager fm = getFragmentManager();
        if (fm != null) {
            // An album opens the album player by album_id instead of building a track list.
            if (TextUtils.equals(type, "ALBUM")) {
                openAlbum(fm, cursor, position);
            } else {
                final Pair<Integer, ArrayList<TrialParcelable>> pairs = collectTracks(type, id);
                final int playIndex = pairs.first;
                final ArrayList<TrialParcelable> tracks = pairs.second;

                // An empty list means nothing is played. That happens when the type is neither
                // SINGLE nor VIDEO, or when collecting failed.
                if (tracks != null && tracks.size() > 0) {
                    // The list title is built from the genre name, or from an empty string when
                    // appContext is null.
                    final String title = getString(R.string.trial_player_listtitle_genre_push_track,
                            appContext != null ? StoreGenre.getGenreName(appContext, genre) : ""); // タイトル表示

                    // 音楽か動画か判定.
                    if (TextUtils.equals(type, "VIDEO")) {
                        PlayerLauncher.showTrialVideoList(fm, title, tracks, playIndex);
                    } else {
                        PlayerLauncher.showTrialPlayerList(fm, title, tracks, playIndex);
                    }
                }
            }
        }
    }

    /**
     * 再生するTrial用のリストを収集する.
     *
     * @param type
     *            タップされた商品の種別.
     * @param id
     *            _id
     * @return first: 再生を開始すべきトラックのインデックス. second: 再生対象のリスト.
     */
    private Pair<Integer, ArrayList<TrialParcelable>> collectTracks(final String type, final int id) {
        // The list keeps only rows whose type equals the tapped type, and only SINGLE or VIDEO.
        // playIndex is the position in that filtered list. For example, with rows SINGLE _id 1,
        // VIDEO _id 2 and SINGLE _id 3, tapping _id 3 gives tracks [1, 3] and playIndex 1. If an
        // exception occurs, such as a null adapter, it is swallowed and the tracks collected so
        // far are returned.
        int playIndex = 0;
        final ArrayList<TrialParcelable> tracks = new ArrayList<TrialParcelable>();
        try {
            final Cursor cursor = adapter.getCursor();
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    final int curId = cursor.getInt(cursor.getColumnIndex("_id"));
                    final String musicId = cursor.getString(cursor.getColumnIndex("music_id"));
                    final String trackId = cursor.getString(cursor.getColumnIndex("track_id"));
                    final String title = cursor.getString(cursor.getColumnIndex("title"));
                    final String artistName = cursor.getString(cursor.getColumnIndex("artist_name"));
                    final String imageURL = cursor.getString(cursor.getColumnIndex("photo_url"));
                    final String tieup = cursor.getString(cursor.getColumnIndex("tieup"));
                    final String productType = cursor.getString(cursor.getColumnIndex("type"));

                    if (TextUtils.equals(type, "SINGLE")) {
                        if (TextUtils.equals(productType, "SINGLE")) {
                            tracks.add(PlayerLauncher.createTrialDefault(musicId, trackId, title, artistName, imageURL,
                                    tieup));
                            if (id == curId) {
                                playIndex = tracks.size() - 1;
                            }
                        }
                    } else if (TextUtils.equals(type, "VIDEO")) {
                        if (TextUtils.equals(productType, "VIDEO")) {
                            tracks.add(PlayerLauncher.createTrialDefault(musicId, trackId, title, artistName, imageURL,
                                    tieup));
                            if (id == curId) {
                                playIndex = tracks.size() - 1;
                            }
                        }
                    }

                } while (cursor.moveToNext());
            }
        } catch (final Exception e) {
        }
        return Pair.create(playIndex, tracks);
    }

    /**
     * アルバムを開く際の処理.
     *
     * @param fm
     * @param cursor
     * @param position
     */
    private void openAlbum(final FragmentManager fm, final Cursor cursor, final int position) {
        // Only album_id is read from the cursor.
        final String albumId = cursor.getString(cursor.getColumnIndex("album_id"));
        PlayerLauncher.showTrialAlbumPlayer(fm, albumId);
    }

    /**
     * IllegalStateExceptionを無視してリストの表示を切り替える.
     *
     * @param shown
     *            trueの場合、プログレスバーを非表示にし、リストを表示する
     */
    private void setListShownSafely(final boolean shown) {
        // setListShown throws IllegalStateException when the content view or its list containers
        // cannot be found. Swallowing it lets this run at any point in the lifecycle.
        try {
            setListShown(shown);
        } catch (final IllegalStateException e) {

        }
    }

}
