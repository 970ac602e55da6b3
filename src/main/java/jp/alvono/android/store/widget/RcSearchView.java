/*
 * Provides a collapsible action-bar search box that shows suggestions in a drop-down and starts
 * searches. Typing goes through afterTextChanged, which normalizes the text and waits
 * SEARCH_INTERVAL before asking SearchController for store suggestions; the answers come back in
 * onSuggestResponse and fill StoreSuggestAdapter. When the box is focused but blank,
 * loadSuggestions reads recent queries from a content provider on a background thread and swaps in
 * LocalSuggestAdapter. Pressing Enter or picking a row calls sendSearch, which records the query,
 * builds an intent from the search type and host activity, and tracks a screen view. setMenuItem
 * and setActivity must be called before expanding, collapsing or clicking, because those paths use
 * mMenuItem and mBase without null checks.
 */
package jp.alvono.android.store.widget;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.SearchRecentSuggestions;
import android.speech.RecognizerIntent;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import java.util.List;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.SearchActivity;
import jp.alvono.android.store.StoreActivity;
import jp.alvono.android.store.StoreTrackArtistActivity;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.appfront.v2.response.data.Album2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Artist2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Music2;
import jp.alvono.android.store.conn.appfront.v2.response.data.SuggestInfo;
import jp.alvono.android.store.search.SearchController;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.TextFormatter;

/**
 * 音楽検索用 ActionView コンポーネント
 * アプリ全体で使用されAutoCompleteTextView を含む新しいコンポーネントを提供します。
 */
public class RcSearchView extends LinearLayout
		implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener, View.OnKeyListener, View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener,
		AdapterView.OnItemClickListener, MenuItem.OnActionExpandListener, SearchController.SearchCallback {

	private static final String TAG = RcSearchView.class.getSimpleName();

	/**
	 * サジェスト情報表示数
	 */
	private static final int LIMIT = 6;

	/**
	 * Created in init with this view as its callback, so suggestion results arrive in
	 * onSuggestResponse; cancelAll is always paired with setting mCanceledLoading.
	 */
	private SearchController mSearchController;

	/**
	 * 決定情報
	 */
	private String mQueryText;

	/**
	 * 前回処理したクエリ
	 */
	private String mOldText;

	/**
	 * 検索ヒント文字列定数
	 */
	private String mHint;

	/**
	 * Used without a null check by expandActionView, collapseActionView, isActionViewExpanded,
	 * setSearchTextWithoutSuggest and the cancel button, so setMenuItem must run first.
	 */
	private MenuItem mMenuItem;

	/**
	 * Set by expandActionView(from) and cleared on collapse; sendSearch falls back to FROM_NORMAL
	 * when it is null or empty.
	 */
	private String mGaLabel;

	/**
	 * Labels passed to expandActionView; getPageNameFromEventAction maps each one to the PAGE_
	 * constant with the same suffix, e.g. FROM_HOME to PAGE_HOME.
	 */
	public final static String FROM_NORMAL = "normal";
	public final static String FROM_HOME = "home";
	public final static String FROM_STORE_TOP = "store_top";
	public final static String FROM_STORE_TOP_TREND = "store_top_trend";
	public final static String FROM_VOICE = "voice";
	public final static String FROM_SCHEME = "scheme";

	/**
	 * Screen names sent to AnalyticsTracker.trackScreen from sendSearch.
	 */
	public final static String PAGE_NORMAL = "Search_Normal";
	public final static String PAGE_HOME = "Search_Home";
	public final static String PAGE_STORE_TOP = "Search_StoreTop";
	public final static String PAGE_STORE_TOP_TREND = "Search_StoreTopTrend";
	public final static String PAGE_VOICE = "Search_Voice";
	public final static String PAGE_SCHEME = "Search_Scheme";

	/***
	 * 検索間隔間隔
	 */
	public static final long SEARCH_INTERVAL = 1500;

	/**
	 * 検索タイプ
	 * 0 : ストア
	 * 1 : ライブラリ
	 * 2 : 音声検索
	 */
	private int mSearchType = 0;
	/**
	 * Holds the initial mSearchType (0) until setDefaultSearchType changes it;
	 * onMenuItemActionCollapse restores the type and hint from this value, so a type set with
	 * setSearchType lasts only until the next collapse.
	 */
	private int mDefaultSearchType = mSearchType;

	/**
	 * Viewコンポーネントのルート
	 */
	private View mRootView;

	/**
	 * The box switches between mLocalAdapter (history, shown while blank) and mStoreAdapter
	 * (server suggestions, shown while typing); each path checks the current adapter's class
	 * before swapping, so repeated updates do not reset the adapter.
	 */
	private AutoCompleteTextView mSearchBox;
	private LocalSuggestAdapter mLocalAdapter;
	/**
	 * Created lazily the first time onSuggestResponse runs.
	 */
	private StoreSuggestAdapter mStoreAdapter;
	private ImageButton mCloseBtn;
	private ImageButton mVoiceBtn;

	/**
	 * Set by setActivity; starts the search and voice activities and decides the intent target in
	 * sendSearch.
	 */
	private BaseActivity mBase;
	/**
	 * 入力メソッドのマネージャー
	 */
	private InputMethodManager mImm;

	/**
	 * Bound to the context's main looper, so every posted Runnable runs on the UI thread; it
	 * debounces store suggestions and also carries background results back to the views.
	 */
	private Handler mHandler;

	/**
	 * サジェストの検索ターゲット
	 */
	private String mSuggestTarget = "FREEWORD";

	/**
	 * サジェストを中止したかどうか
	 */
	private boolean mCanceledLoading;

	/**
	 * ローカルサジェストを中止したかどうか
	 */
	private boolean mCanceledLocalLoading;

	/**
	 * Set by expandActionViewWithoutSuggestion when the window lacks focus, and consumed once in
	 * onWindowFocusChanged to drop the box's focus.
	 */
	private boolean mWithoutKeyboard;
	private boolean mWithoutKeyboard2;

	private Context mContext;

	/**
	 * Writes to the same authority that getSuggestions queries, so each query passed to sendSearch
	 * later appears in the history drop-down.
	 */
	private SearchRecentSuggestions mRecentSuggestions;

	/**
	 * Assigned only by prepareSoundSearch; the cancel button reads them in search type 2, so that
	 * method must have run before then.
	 */
	private TextView mSearchTextResult;
	private ImageView mSearchIcon;

	/**
	 * Set when sendSearch launches from a host other than SearchActivity; closeSearchBox collapses
	 * once per such search and then resets it.
	 */
	private boolean mSearchRequested;

	/**
	 * True when the cancel button started the collapse, which lets onMenuItemActionCollapse finish
	 * even in SearchActivity; prepare resets it.
	 */
	private boolean isTapOnXButton = false;

	/**
	 * Each constructor sets mContext, mHandler and mRecentSuggestions before init, because init
	 * builds the adapters and SearchController from mContext.
	 */
	public RcSearchView(Context context) {
		super(context);
		mContext = context;
		mHandler = new Handler(mContext.getMainLooper());
		mRecentSuggestions = new SearchRecentSuggestions(mContext, "jp.alvono.android.store.search.suggestions", 1);

		init();
	}

	public RcSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mHandler = new Handler(mContext.getMainLooper());
		mRecentSuggestions = new SearchRecentSuggestions(mContext, "jp.alvono.android.store.search.suggestions", 1);

		init();
	}

	public RcSearchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		mHandler = new Handler(mContext.getMainLooper());
		mRecentSuggestions = new SearchRecentSuggestions(mContext, "jp.alvono.android.store.search.suggestions", 1);

		init();
	}

	/**
	 * サーチボックスコンポーネントの初期化
	 */
	private void init() {
		// The themed wrapper styles only the inflated layout; adapters and resources keep using
		// the plain mContext.
		Context context = new ContextThemeWrapper(mContext, R.style.Theme_RcSearchView);
		// The layout is inflated without a parent and attached with addView at the end of init.
		mRootView =LayoutInflater.from(context).inflate(R.layout.actionbar_search, null);
		mSearchBox = (AutoCompleteTextView) mRootView.findViewById(R.id.search_text);
		mCloseBtn = (ImageButton) mRootView.findViewById(R.id.search_cancel);
		mVoiceBtn = (ImageButton) mRootView.findViewById(R.id.search_voice);

		// The voice button is shown only when some activity can handle the speech recognition
		// intent.
		mVoiceBtn.setVisibility(GONE);

		if(AdvertisingHelper.isIntentResolvable(mContext, "android.speech.action.RECOGNIZE_SPEECH")){
			mVoiceBtn.setVisibility(VISIBLE);
		}

		mSearchBox.setOnKeyListener(this);
		mSearchBox.setOnFocusChangeListener(this);
		mSearchBox.setOnTouchListener(this);

		// A threshold of 0 lets the drop-down open with no typed text, which the history
		// suggestions need.
		mSearchBox.setThreshold(0);
		mSearchBox.setDropDownBackgroundDrawable(new ColorDrawable(mContext.getResources().getColor(R.color.bg_color_dark_gray)));
		mSearchBox.setOnItemClickListener(this);

		mCloseBtn.setOnClickListener(this);
		mVoiceBtn.setOnClickListener(this);

		addView(mRootView);

		// Starts with no cursor; loadSuggestions supplies one later.
		mLocalAdapter = new LocalSuggestAdapter(mContext);
		mSearchBox.setAdapter(mLocalAdapter);
		mSearchController = new SearchController(mContext, this);
	}

	/**
	 * サーチコンポーネントを保持する
	 *
	 * @param menuItem サーチコンポーネント
	 */
	public void setMenuItem(MenuItem menuItem) {
		mMenuItem = menuItem;
	}

	/**
	 * アクティビティをセットする
	 *
	 * @param activity アクティビティ
	 */
	public void setActivity(BaseActivity activity) {
		mBase = activity;
	}

	/**
	 * 検索ヒントをセットします
	 */
	public void setHint(String hint) {
		mHint = hint;
		if (mSearchBox != null) {
			mSearchBox.setHint(mHint);
		}
	}

	/**
	 * サーチタイプで表示文字列を変え、サーチタイプのメンバ変数をセット
	 *
	 * @param type
	 */
	public void setSearchType(int type) {
		// Only types 0 and 1 change the hint; type 2 or any other value keeps the previous hint.
		mSearchType = type;
		switch (mSearchType) {
			case 1:
				setHint(mContext.getString(R.string.search_hint_library));
				break;
			case 0:
				setHint(mContext.getString(R.string.search_hint_store));
				break;
		}
	}

	/**
	 * Also applies the type now, so the hint changes at once and collapse later returns to this
	 * type.
	 */
	public void setDefaultSearchType(int type) {
		mDefaultSearchType = type;
		setSearchType(type);
	}

	/**
	 * 表示文字列とクエリをセットする
	 *
	 * @param query サーチクエリ
	 */
	public void setSearchText(String query) {
		// The text watcher is attached while the view is expanded, so this also triggers
		// afterTextChanged and a suggestion request.
		mQueryText = query;
		if (mSearchBox != null) {
			mSearchBox.setText(mQueryText);
		}
	}

	/**
	 * サーチテキストをセットする
	 *
	 * @param query クエリ文字列
	 */
	public void setSearchTextWithoutSuggest(String query) {
		mQueryText = query;
		// The watcher is detached around setText so no suggestion is scheduled; when the view is
		// collapsed only mQueryText is stored. mOldText is not updated here.
		if (isActionViewExpanded() && mSearchBox != null) {
			mSearchBox.removeTextChangedListener(this);
			mSearchBox.setText(mQueryText);
			mSearchBox.addTextChangedListener(this);
		}
	}

	/**
	 * サーチテキストをクエリを取得する
	 */
	public String getSearchText() {
		// Returns the raw text, not the normalized query.
		return mSearchBox != null ? mSearchBox.getText().toString() : null;
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		Logger.logDebug(TAG, "onMenuItemActionExpand");
		mSearchBox.clearFocus();
		// The watcher is attached only while expanded, so text changes while collapsed schedule
		// nothing.
		mSearchBox.addTextChangedListener(this);
		return true;
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		Logger.logDebug(TAG, "onMenuItemActionCollapse");
		mSearchBox.removeTextChangedListener(this);
		mSearchBox.getViewTreeObserver().removeGlobalOnLayoutListener(this);

		setSearchType(mDefaultSearchType);
		mGaLabel = null;

		boolean result = true;
		// In SearchActivity, unless the X button started it, the collapse is refused (returns
		// false): the drawer toggles instead, and the watcher removed above is reattached because
		// the view stays expanded.
		if (mBase != null && mBase instanceof SearchActivity && !isTapOnXButton) {
			mBase.toggleDrawer();
			mSearchBox.addTextChangedListener(this);
			result = false;
		}

		return result;
	}

	private void showSoftInput() {
		Logger.logDebug(TAG, "showSoftInput()");
		// Posted so the keyboard request runs after the focus change in progress; the manager is
		// looked up once and shared with hideKeyboard.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mImm == null) {
					mImm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				}
				mImm.showSoftInput(mSearchBox, InputMethodManager.SHOW_IMPLICIT);
			}
		});
	}

	/**
	 * サジェストを表示するために準備します
	 */
	public void prepare() {
		Logger.logDebug(TAG, "prepare()");
		isTapOnXButton = false;
		// With the watcher attached, clearing the text goes through the blank branch of
		// afterTextChanged, which cancels pending requests.
		mSearchBox.setText("");
		// onGlobalLayout does work only below Honeycomb; on newer versions the listener simply
		// stays registered until collapse.
		mSearchBox.getViewTreeObserver().addOnGlobalLayoutListener(this);

		// Focus is requested on a later main-loop turn, after expansion has laid out the box;
		// onFocusChange then raises the keyboard and loads history.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Logger.logDebug(TAG, "request focus to search box");
				mSearchBox.requestFocus();
			}
		});

	}

	/**
	 * サーチ開始
	 *
	 * @param from GAラベル
	 */
	public void expandActionView(String from) {
		// The label is stored before expanding so that sendSearch can read it; prepare runs after
		// expansion so the box is attached when focus is requested.
		mGaLabel = from;
		mMenuItem.expandActionView();
		prepare();
	}

	public void expandActionView() {
		expandActionView(null);
	}

	public void collapseActionView() {
		mMenuItem.collapseActionView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.search_cancel:
				// In voice mode (type 2) cancel does not collapse the menu item; it hides this
				// view and shows the result label and icon from prepareSoundSearch.
				if (mSearchType == 2) {
					hideKeyboard();
					mSearchTextResult.setVisibility(VISIBLE);
					mSearchIcon.setVisibility(VISIBLE);
					setVisibility(GONE);
				} else {
					isTapOnXButton = true;
					mMenuItem.collapseActionView();
				}
				break;
			case R.id.search_voice:
				try {
					// Asks for free-form speech with a prompt; the result goes to mBase's
					// onActivityResult under request code 999, and a toast is shown if no activity
					// handles the intent.
					Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
					i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
					i.putExtra(RecognizerIntent.EXTRA_PROMPT, mContext.getString(R.string.search_voice_message));
					mBase.startActivityForResult(i, 999);
				} catch (ActivityNotFoundException e) {
					mBase.showShortToast(mContext.getString(R.string.search_voice_not_found));
				}
				break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// On finger lift over the text box in a StoreActivity host the current page reloads;
		// returning false keeps the normal touch handling such as focus and cursor placement.
		if(event.getAction() == MotionEvent.ACTION_UP){
			switch (v.getId()) {
				case R.id.search_text:
					if(mBase instanceof StoreActivity){
						((StoreActivity) mBase).reloadCurrentPage();
					}

					break;
				default:
					break;
			}
		}
		return false;
	}

	/**
	 * サジェストなしでExpandActionViewする。
	 */
	public void expandActionViewWithoutSuggestion() {
		// The box is made non-focusable during expansion so it cannot take focus and raise the
		// keyboard; focusability returns on the next main-loop turn.
		mSearchBox.setFocusable(false);
		// If the window has no focus yet, onWindowFocusChanged clears the box's focus once focus
		// returns.
		if (!hasWindowFocus()) {
			mWithoutKeyboard = true;
			mWithoutKeyboard2 = true;
		}
		mMenuItem.expandActionView();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mSearchBox.setFocusable(true);
				mSearchBox.setFocusableInTouchMode(true);
			}
		});
	}

	/**
	 * <p>
	 * The following are provided by the contained {@link EditText} as {@link TextWatcher}
	 *
	 * @see TextWatcher
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Typed text is normalized first; if normalization leaves nothing, or the result equals
		// mOldText, no request is made. Typing "a", "ab", "abc" within 1500 ms removes each
		// pending task, so only one request for "abc" runs 1500 ms after the last keystroke.
		if (s.toString().length() > 0 && isOnline()) {
			String str = TextFormatter.normalizeQuery(s.toString());
			if(!TextUtils.isEmpty(str)){
				if (!str.equals(mOldText)) {
					mQueryText = str;
					mOldText = str;
					mHandler.removeCallbacks(mStoreSuggestionTask);
					mHandler.postDelayed(mStoreSuggestionTask, SEARCH_INTERVAL);
				}
			}
		} else {
			// Runs for empty text or when offline: pending and running store requests are
			// cancelled, and history is shown only if the focused box is blank, so offline typing
			// shows no drop-down.
			mQueryText = s.toString();
			mOldText = mQueryText;
			mHandler.removeCallbacks(mStoreSuggestionTask);
			cancelSuggestionThread();
			if (mSearchBox.hasFocus() && mSearchBox.getText().toString().trim().length() == 0) {
				loadSuggestions();
			}
		}
	}

	/**
	 * Reads mQueryText when it runs, not when it was scheduled.
	 */
	private Runnable mStoreSuggestionTask = new Runnable() {
		@Override
		public void run() {
			startStoreSuggestionThread();
		}
	};

	/**
	 * また、ソフトキーボードから通知されるイベントを処理します
	 * 提供される {@link EditText} 含んで
	 *
	 * @see View.OnKeyListener
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only Enter is consumed, and only on ACTION_UP; empty or invalid text is ignored but
		// still consumed, and valid text is sent normalized.
		boolean result = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_ENTER:
				if (event.getAction() == KeyEvent.ACTION_UP) {
					String text = mSearchBox.getText().toString();
					if ((text.length() > 0) && !TextFormatter.isInvalidQuery(text)) {
						cancelSuggestionThread();
						mSearchBox.dismissDropDown();
						hideKeyboard();
						sendSearch(TextFormatter.normalizeQuery(text));
					}
				} else {
					result = false;
				}
				break;
			default:
				result = false;
				break;
		}
		return result;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		// Store rows are plain Strings, while history rows come as the local adapter's Cursor
		// positioned on the clicked row.
		Object obj = adapterView.getItemAtPosition(i);
		String query = null;
		if (obj instanceof String) {
			query = (String) obj;
		} else if (obj instanceof Cursor) {
			Cursor cursor = (Cursor) obj;
			query = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
		}
		if (!TextUtils.isEmpty(query)) {
			cancelSuggestionThread();
			mSearchBox.dismissDropDown();
			hideKeyboard();
			sendSearch(query);
		}
	}

	public void sendSearch(String query) {
		// Saved before dispatch so it appears in the history list next time.
		mRecentSuggestions.saveRecentQuery(query, null);

		Intent intent;
		// Type 0 goes to SearchActivity from SearchActivity, to SearchActivity with "stack" from
		// StoreTrackArtistActivity, and otherwise to StoreActivity with a search action; type 1
		// and others go straight to SearchActivity.
		if (mSearchType == 0) {
			if (mBase instanceof SearchActivity) {
				intent = new Intent(mContext, SearchActivity.class);
			} else if(mBase instanceof StoreTrackArtistActivity){
				intent = new Intent(mContext, SearchActivity.class);
				intent.putExtra("stack", true);
			} else {
				intent = new Intent(mContext, StoreActivity.class);
				intent.setAction("action_start_activity_search");
			}
		} else if (mSearchType == 2) {
			hideKeyboard();
			intent = new Intent(mContext, SearchActivity.class);
			// The type is reset before the extras are added, so a voice search is sent as type 0
			// with search_conditions "FREE".
			mSearchType = 0;
			setVisibility(GONE);
		} else {
			intent = new Intent(mContext, SearchActivity.class);
		}

		if (mSearchType == 0) {
			intent.putExtra("search_conditions", "FREE");
		}
		intent.putExtra(SearchManager.QUERY, query);
		intent.putExtra("search_type", mSearchType);
		mBase.startActivity(intent);

		//検索アクティビティから呼ばれた合には発動しない
		if(!(mBase instanceof SearchActivity)){
			// Lets closeSearchBox collapse the view after the launched search.
			mSearchRequested = true;

			// A null label becomes "normal" and is tracked as "Search_Normal"; an unknown label
			// maps to null and nothing is tracked.
			String gaLabel = TextUtils.isEmpty(mGaLabel) ? FROM_NORMAL : mGaLabel;
			String pageName = getPageNameFromEventAction(gaLabel);
			if(!TextUtils.isEmpty(pageName)) {
				AnalyticsTracker.getInstance().trackScreen(pageName);
			}
		}
	}

	/**
	 * <p>
	 * The following are provided by the contained {@link EditText} as {@link View.OnFocusChangeListener}
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		Logger.logDebug(TAG, "onFocusChange: " + v + " hasFocus = " + hasFocus);
		switch (v.getId()) {
			case R.id.search_text:
				// Gaining focus raises the keyboard and shows history when the box is blank;
				// losing focus hides the keyboard.
				if (hasFocus) {
					showSoftInput();
					if (mSearchBox.getText().toString().trim().length() == 0) {
						loadSuggestions();
					}
				} else {
					hideKeyboard();
				}
				break;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		// The focus drop is consumed once; losing window focus removes the pending debounced
		// request, but a request already in flight is left to mCanceledLoading.
		if (hasWindowFocus && mWithoutKeyboard) {
			mWithoutKeyboard = false;
			mSearchBox.clearFocus();
		} else if (!hasWindowFocus) {
			mHandler.removeCallbacks(mStoreSuggestionTask);
		}
	}

	@Override
	public void clearFocus() {
		// Also dismisses the drop-down, which plain clearFocus would leave open.
		super.clearFocus();
		mSearchBox.dismissDropDown();
		mSearchBox.clearFocus();
	}

	/**
	 * 検索履歴のプロバイダからサジェストを取得する
	 */
	private Cursor getSuggestions() {
		Uri.Builder uriBuilder = new Uri.Builder()
				.scheme(ContentResolver.SCHEME_CONTENT)
				.authority("jp.alvono.android.store.search.suggestions")
				.appendPath(SearchManager.SUGGEST_URI_PATH_QUERY)
				.appendQueryParameter(SearchManager.SUGGEST_PARAMETER_LIMIT, String.valueOf(LIMIT));

		return mContext.getContentResolver().query(uriBuilder.build(), null, null, new String[]{""}, null);
	}

	private void loadSuggestions() {
		Logger.logDebug(TAG, "loadSuggestions()");
		// The provider is queried off the UI thread; the cursor swap is posted to the main thread,
		// and the drop-down check is posted again so it runs after the swap.
		// cancelLocalSuggestionThread before that step suppresses the drop-down but not the swap.
		mCanceledLocalLoading = false;
		new Thread() {
			@Override
			public void run() {
				final Cursor newCursor = getSuggestions();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// changeCursor closes the previous cursor.
						mLocalAdapter.changeCursor(newCursor);
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (!(mSearchBox.getAdapter() instanceof LocalSuggestAdapter)) {
									mSearchBox.setAdapter(mLocalAdapter);
								}
								if (mLocalAdapter.getCount() > 0 && !mCanceledLocalLoading) {
									mSearchBox.showDropDown();
								}
							}
						});
					}
				});
			}
		}.start();
	}

	/**
	 * ソフトキーボードを非表示にします
	 */
	public void hideKeyboard() {
		Logger.logDebug(TAG, "hideKeyboard()");
		if (mImm == null) {
			mImm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		}
		// HIDE_NOT_ALWAYS hides the keyboard unless it was opened explicitly.
		mImm.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Resets the cancel flag so responses to this request are accepted, then requests suggestions
	 * for the current mQueryText and target.
	 */
	private synchronized void startStoreSuggestionThread() {
		mCanceledLoading = false;

		mSearchController.searchSuggest(mQueryText, mSuggestTarget);
	}

	/**
	 * サジェストのターゲットをセット
	 *
	 * @param target サジェストターゲット
	 */
	public void setSuggestTarget(String target) {
		mSuggestTarget = target;
	}

	/**
	 * サジェストのスレッドをキャンセルします。
	 */
	public void cancel() {
		// Unlike cancelSuggestionThread, this also removes a debounced request that has not
		// started yet.
		mHandler.removeCallbacks(mStoreSuggestionTask);
		cancelSuggestionThread();
	}

	public void cancelSuggestionThread() {
		mSearchController.cancelAll();
		// The flag makes onSuggestResponse discard any answer that still arrives after cancelAll.
		mCanceledLoading = true;
	}

	public void cancelLocalSuggestionThread() {
		Logger.logDebug(TAG, "cancelLocalSuggestionThread()");
		// Only sets a flag; the background query still runs, and the flag is checked just before
		// the drop-down would open.
		mCanceledLocalLoading = true;
	}

	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, which counts as offline.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return (info != null && info.isConnected());
	}

	public boolean isActionViewExpanded() {
		return mMenuItem.isActionViewExpanded();
	}

	/**
	 * ローカルサジェスト表示のためのアダプター
	 */
	private static class LocalSuggestAdapter extends ResourceCursorAdapter {
		/**
		 * Starts without a cursor and registers a content observer on the cursors it is given.
		 */
		public LocalSuggestAdapter(Context context) {
			super(context, R.layout.search_dropdown_item, null, FLAG_REGISTER_CONTENT_OBSERVER);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView text1 = (TextView) view.findViewById(R.id.text);
			text1.setText(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		}

		@Override
		protected void onContentChanged() {
			super.onContentChanged();
		}

		@Override
		public CharSequence convertToString(final Cursor cursor) {
			if (cursor == null) {
				return "";
			}
			return cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
		}

		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			// For non-empty typed text no cursor is returned, so history is not filtered by what
			// is typed; blank text falls back to the default query.
			if (constraint != null && constraint.length() > 0) {
				return null;
			}
			return super.runQueryOnBackgroundThread(constraint);
		}

		@Override
		public int getCount() {
			// Caps the list at LIMIT: a cursor with 10 rows reports 6, a cursor with 4 rows
			// reports 4, and no cursor reports the base count.
			return (getCursor() == null || getCursor().getCount() <= LIMIT) ? super.getCount() : LIMIT;
		}
	}

	/**
	 * ストアサジェスト表示のためのアダプター
	 */
	private static class StoreSuggestAdapter extends ArrayAdapter<String> {
		private SuggestionFilter filter;
		private Context context;

		public StoreSuggestAdapter(Context context) {
			super(context, R.layout.search_dropdown_item, R.id.text);
			this.context = context;
		}

		@Override
		public Filter getFilter() {
			// One filter is created lazily and reused.
			if (filter == null) {
				filter = new SuggestionFilter(this);
			}
			return filter;
		}
	}

	private static class SuggestionFilter extends Filter {
		ArrayAdapter<?> adapter;

		public SuggestionFilter(ArrayAdapter<?> adapter) {
			this.adapter = adapter;
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// Passes the constraint through with a count of 0, and publishResults does nothing, so
			// the adapter keeps exactly what onSuggestResponse put in it.
			FilterResults newResults = new FilterResults();
			//絞り込みは行わない
			newResults.count = 0;
			newResults.values = constraint;

			return newResults;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			return;
		}
	}

	/**
	 * Search result callbacks are not used by this view; only suggestions matter here.
	 */
	@Override
	public void onArtistsResponse(final int totalCount, final List<Artist2> artists, final boolean hasMore) {
	}

	@Override
	public void onAlbumsResponse(final int totalCount, final List<Album2> albums, final boolean hasMore) {
	}

	@Override
	public void onMusicsResponse(final int totalCount, final List<Music2> musics, final boolean hasMore) {
	}

	@Override
	public void onDataResponse(final int musicTotalCount, final int albumTotalCount, final int artistTotalCount, final List<Music2> musics, final List<Album2> albums, final List<Artist2> artists) {

	}

	@Override
	public void onSuggestResponse(final int totalCount, final List<SuggestInfo> keywords) {
		// keywords.size() is read before posting, so the list must not be null.
		Logger.logDebug(TAG, "onSuggestResponse count = " + totalCount + " suggests.size = " + keywords.size());

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// A response that arrives after a cancel is dropped without touching the adapter.
				if (mCanceledLoading) {
					Logger.logDebug(TAG, "mCanceledLoading");
					return;
				}

				if (mStoreAdapter == null) {
					mStoreAdapter = new StoreSuggestAdapter(mContext);
				}
				mStoreAdapter.clear();
				// The adapter is cleared first, so if the text was emptied meanwhile the old store
				// rows disappear and no drop-down is forced open.
				if (mQueryText.length() > 0) {
					for (SuggestInfo keyword : keywords) {
						mStoreAdapter.add(keyword.keyword);
					}

					if (!(mSearchBox.getAdapter() instanceof StoreSuggestAdapter)) {
						mSearchBox.setAdapter(mStoreAdapter);
					}
					// The drop-down opens only while the window has focus; a BadTokenException
					// from a window that has gone away is swallowed.
					if (hasWindowFocus()) {
						try {
							if (!mSearchBox.isPopupShowing()) {
								mSearchBox.showDropDown();
							}
						} catch (WindowManager.BadTokenException e) {
							return;
						}
					}
				}
			}
		});
	}

    /**
     * Failures are ignored, so the drop-down keeps whatever it last showed.
     */
    @Override
    public void onFailed(final ApiResult result, final boolean interrupted) {

    }

    @Override
    public void onGlobalLayout() {
        // Before Honeycomb, keeps requesting focus on each layout until the box has it, then
        // unregisters itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            if (!mSearchBox.hasFocus()) {
                mSearchBox.requestFocus();
                mSearchBox.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        }
    }

	/**
	 * Collapses at most once per search launched through sendSearch, then clears the flag.
	 */
	public synchronized void closeSearchBox() {
		if (mSearchRequested) {
			mSearchRequested = false;
			collapseActionView();
		}
	}

	/**
	 * Returns null for any label not in the FROM_ constants, including null itself.
	 */
	private String getPageNameFromEventAction(String eventAction){
		String result = null;

		if(FROM_NORMAL.equals(eventAction)){
			result = PAGE_NORMAL;
		} else if(FROM_HOME.equals(eventAction)){
			result = PAGE_HOME;
		} else if(FROM_STORE_TOP.equals(eventAction)){
			result = PAGE_STORE_TOP;
		} else if(FROM_STORE_TOP_TREND.equals(eventAction)){
			result = PAGE_STORE_TOP_TREND;
		} else if(FROM_VOICE.equals(eventAction)){
			result = PAGE_VOICE;
		} else if(FROM_SCHEME.equals(eventAction)){
			result = PAGE_SCHEME;
		}

		return result;
	}

	/**
	 *
	 * @param searchTextResult
	 * @param searchIcon
	 */
	public void prepareSoundSearch(TextView searchTextResult, ImageView searchIcon) {
		// Stores the views that the type-2 cancel path restores, hides the voice button, raises
		// the keyboard, and shows history when there is no query yet.
		mSearchTextResult = searchTextResult;
		mSearchIcon = searchIcon;
		mSearchBox.getViewTreeObserver().addOnGlobalLayoutListener(this);
		mVoiceBtn.setVisibility(GONE);
		showSoftInput();
		if(mQueryText == null || mQueryText.length() == 0) {
			loadSuggestions();
		}
	}

	public void setQueryText(String text) {
		// Sets only the field, without touching the box; it affects the next onSuggestResponse
		// check and prepareSoundSearch.
		mQueryText = text;
	}
}
