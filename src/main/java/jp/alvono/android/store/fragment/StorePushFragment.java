/*
 * Shows a list of pickup products from a CmsCursorLoader held in the activity's LoaderManager,
 * with a header of category tabs, a footer of external link rows and an error panel. onCreateView
 * keeps the inflater, onViewCreated builds the header, footers and adapter, and onActivityCreated
 * then starts the loader with a category taken from the arguments. Tab taps restart the same
 * loader with a new category. Each result reaches handleLoadResult, which marks the matching tab,
 * shows the call header and footer only for RBT rows, and either swaps the cursor into the adapter
 * or fills the error panel. Row taps open a detail screen, and the adapter's trial and purchase
 * buttons call back into onItemClick.
 */
package jp.alvono.android.store.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import java.util.ArrayList;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.StoreActivity;
import jp.alvono.android.store.StoreTrackArtistActivity;
import jp.alvono.android.store.fragment.adapter.ProductCursorAdapter2;
import jp.alvono.android.store.media.CmsCursorLoader;
import jp.alvono.android.store.media.TrialParcelable;
import jp.alvono.android.store.purchase.PurchaseExecutor;
import jp.alvono.android.store.trial.PlayerLauncher;
import jp.alvono.android.store.util.ErrorResponseHandler;
import jp.alvono.android.store.util.ExternalUrls;
import jp.alvono.android.store.util.Logger;

/**
 * ストアプッシュ画面の Fragment
 */
public class StorePushFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks, View.OnClickListener,
		ProductCursorAdapter2.ProductItemClickListener {

	private static final String TAG = "StorePushFragment";

	/**
	 * One ID is shared by initLoader, every restartLoader and destroyLoader. It is also stored
	 * under key_data_load_target_flag so that onCreateLoader accepts the arguments.
	 */
	private static final int LOADER_ID = 102;

	/**
	 * Kept from onCreateView because the header and footer are inflated later, in onViewCreated.
	 */
	private LayoutInflater inflater;
	private View headerView;
	/**
	 * Shown only while the loaded rows are of type RBT; see setCallVisible.
	 */
	private View callHeader;
	private View callFooter;
	/**
	 * The tabs act as state holders as well as buttons: their isSelected flags decide whether a
	 * tap reloads and which category a retry requests.
	 */
	private TextView tabAlbum;
	private TextView tabSingle;
	private TextView tabVideo;
	private TextView tabRingtone;
	private TextView tabRbt;
	private RelativeLayout errorLayout;
	/**
	 * Its tag holds the error type written by showError, which onClick reads to choose between
	 * opening help and reloading.
	 */
	private Button errorButton;

	private ProductCursorAdapter2 adapter;

	@Override
	public boolean hasTitle() {
		return true;
	}

	@Override
	public String getTitle() {
		return appContext.getString(R.string.artist_pickup);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		// Fragment用のレイアウトXMLファイルを読み込み
		View rootView = inflater.inflate(R.layout.fragment_store_push, container, false);
		// ListViewを含む要素のID変更
		setupListIds(rootView);
		return rootView;
	}

	/**
	 * Reads key_type_selected from the arguments and maps 1 to 5 onto ALBUM, SINGLE, VIDEO,
	 * RINGTONE and RBT; a missing, zero, negative or larger value keeps DEFAULT. For example, type
	 * 3 sends param_1 VIDEO. The optional aff string is passed on as param_affiliate even when it
	 * is null. initLoader reuses an existing loader with the same ID rather than creating a new
	 * one.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		String category = "DEFAULT";
		int type = -1;
		String affiliate = null;
		super.onActivityCreated(savedInstanceState);
		ListView lv = getListView();
		// An empty StateListDrawable removes the default pressed highlight of the rows.
		lv.setSelector(new StateListDrawable());
		lv.setBackgroundResource(R.color.bg_color_gray);
		lv.setDivider(null);
		// ローダーへ受け渡す引数を設定
		Bundle args = new Bundle(2);
		// Fragmentの判断に使用するための識別小子
		args.putInt("key_data_load_target_flag", LOADER_ID);
		// 遷移元より、対象の種別を受け取る
		Bundle pageBundle = getArguments();
		if (pageBundle != null) {
			type = pageBundle.getInt("key_type_selected", -1);
			affiliate = pageBundle.getString("aff");
		}
		if (type > 0) {
			switch (type) {
			case 1:
				category = "ALBUM";
				break;
			case 2:
				category = "SINGLE";
				break;
			case 3:
				category = "VIDEO";
				break;
			case 4:
				category = "RINGTONE";
				break;
			case 5:
				category = "RBT";
				break;
			}
		}
		args.putString("param_1", category);
		args.putString("param_affiliate", affiliate);
		// ローダの開始
		getActivity().getSupportLoaderManager().initLoader(LOADER_ID, args, this);
	}

	/**
	 * Runs before onActivityCreated, so the adapter exists by the time the loader is started;
	 * handleLoadResult still checks it for null.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// エラー表示の準備
		errorLayout = (RelativeLayout) view.findViewById(R.id.error_display);
		errorButton = (Button) view.findViewById(R.id.error_button);
		errorButton.setOnClickListener(this);
		headerView = createHeaderView();
		ListView lv = getListView();
		// The header and footers are added before setAdapter, which older ListView versions
		// require. Passing false marks them as not selectable, so they are not treated as
		// clickable rows.
		lv.addHeaderView(headerView, null, false);
		lv.addFooterView(createFooterView(), null, false);
		lv.addFooterView(inflater.inflate(R.layout.adapter_footer_lmark_item, null), null, false);
		// アダプターのインスタンスを生成
		adapter = new ProductCursorAdapter2(appContext, R.layout.adapter_store_push_item, null, false, this, 0);
		lv.setAdapter(adapter);
		// false hides the list and shows the progress indicator until a load result arrives.
		setListLoading(false);
	}

	/**
	 * Inflates the tab header, which relies on the inflater field set in onCreateView. Five tabs
	 * are shown and wired to onClick, the sixth is removed with GONE, and the call header starts
	 * hidden until an RBT result arrives. The fifth tab is relabelled with the call string, while
	 * the third and fourth keep their layout text.
	 */
	private View createHeaderView() {
		View view = inflater.inflate(R.layout.adapter_store_push_header_item, null, false);
		tabAlbum = (TextView) view.findViewById(R.id.store_tab_1);
		tabSingle = (TextView) view.findViewById(R.id.store_tab_2);
		tabVideo = (TextView) view.findViewById(R.id.store_tab_3);
		tabRingtone = (TextView) view.findViewById(R.id.store_tab_4);
		tabRbt = (TextView) view.findViewById(R.id.store_tab_5);
		view.findViewById(R.id.banner_hires_top_button).setOnClickListener(this);
		// 6つ目のタブは非表示
		view.findViewById(R.id.store_tab_6).setVisibility(View.GONE);
		// ヘッダーの非表示
		callHeader = view.findViewById(R.id.store_push_call_header);
		callHeader.setVisibility(View.GONE);
		tabAlbum.setVisibility(View.VISIBLE);
		tabSingle.setVisibility(View.VISIBLE);
		tabVideo.setVisibility(View.VISIBLE);
		tabRingtone.setVisibility(View.VISIBLE);
		tabRbt.setVisibility(View.VISIBLE);
		tabAlbum.setOnClickListener(this);
		tabSingle.setOnClickListener(this);
		tabVideo.setOnClickListener(this);
		tabRingtone.setOnClickListener(this);
		tabRbt.setOnClickListener(this);
		tabAlbum.setText(getString(R.string.type_album));
		tabSingle.setText(getString(R.string.type_single));
		tabRbt.setText(getString(R.string.type_call));
		return view;
	}

	/**
	 * Inflates the footer of link rows, each routed to onClick, where its id selects a URL.
	 * Several rows share a layout with text_title and text_summary children, so their texts are
	 * set here row by row. callFooter is kept so that setCallVisible can show or hide the whole
	 * block.
	 */
	private View createFooterView() {
		View view = inflater.inflate(R.layout.adapter_store_push_footer_item, null, false);
		callFooter = view.findViewById(R.id.store_push_call_footer);
		view.findViewById(R.id.store_push_call_footer_info).setOnClickListener(this);
		view.findViewById(R.id.store_push_call_docomo_1).setOnClickListener(this);
		View docomo2 = view.findViewById(R.id.store_push_call_docomo_2);
		docomo2.setOnClickListener(this);
		((TextView) docomo2.findViewById(R.id.text_title)).setText(R.string.store_push_call_docomo_2);
		((TextView) docomo2.findViewById(R.id.text_summary)).setText(R.string.store_push_call_docomo_2_summary);
		View docomo3 = view.findViewById(R.id.store_push_call_docomo_3);
		docomo3.setOnClickListener(this);
		((TextView) docomo3.findViewById(R.id.text_title)).setText(R.string.store_push_call_docomo_3);
		((TextView) docomo3.findViewById(R.id.text_summary)).setText(R.string.store_push_call_docomo_3_summary);
		view.findViewById(R.id.store_push_call_docomo_4).setOnClickListener(this);
		View au1 = view.findViewById(R.id.store_push_call_au_1);
		au1.setOnClickListener(this);
		((TextView) au1.findViewById(R.id.text_title)).setText(R.string.store_push_call_au_1);
		((TextView) au1.findViewById(R.id.text_summary)).setText(R.string.store_push_call_au_1_summary);
		View au2 = view.findViewById(R.id.store_push_call_au_2);
		au2.setOnClickListener(this);
		((TextView) au2.findViewById(R.id.text_title)).setText(R.string.store_push_call_au_2);
		((TextView) au2.findViewById(R.id.text_summary)).setText(R.string.store_push_call_au_2_summary);
		view.findViewById(R.id.store_push_call_softbank_1).setOnClickListener(this);
		View softbank2 = view.findViewById(R.id.store_push_call_softbank_2);
		softbank2.setOnClickListener(this);
		((TextView) softbank2.findViewById(R.id.text_title)).setText(R.string.store_push_call_softbank_2);
		((TextView) softbank2.findViewById(R.id.text_summary)).setText(R.string.store_push_call_softbank_2_summary);
		View softbank3 = view.findViewById(R.id.store_push_call_softbank_3);
		softbank3.setOnClickListener(this);
		((TextView) softbank3.findViewById(R.id.text_title)).setText(R.string.store_push_call_docomo_3);
		((TextView) softbank3.findViewById(R.id.text_summary)).setText(R.string.store_push_call_softbank_3_summary);
		return view;
	}

	/**
	 * フラグを指定したViewに設定
	 * 
	 * @param v
	 *            対象Viewのリファレンス
	 * @param value
	 *            設定したい値
	 */
	private void setViewSelected(View v, boolean value) {
		if (v != null) {
			v.setSelected(value);
		}
	}

	/**
	 * 着信関連のヘッダー・フッター表示を切り替え
	 */
	private void setCallVisible(boolean val) {
		if (val) {
			if (callHeader != null) {
				callHeader.setVisibility(View.VISIBLE);
			}
			if (callFooter != null) {
				callFooter.setVisibility(View.VISIBLE);
			}
		} else {
			// GONE rather than INVISIBLE, so the hidden blocks take no space in the list.
			if (callHeader != null) {
				callHeader.setVisibility(View.GONE);
			}
			if (callFooter != null) {
				callFooter.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// ヘッダ・タイトル設定
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setTitle(R.string.artist_pickup);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Clears the view references so that later loader callbacks find null and do nothing. The
	 * loader lives in the activity's LoaderManager rather than the fragment's, so it is destroyed
	 * here, but only when the host is a StoreActivity.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		inflater = null;
		headerView = null;
		callHeader = null;
		callFooter = null;
		// アダプタの終了
		adapter = null;
		// ローダ開放
		FragmentActivity activity = getActivity();
		if (activity instanceof StoreActivity) {
			activity.getSupportLoaderManager().destroyLoader(LOADER_ID);
		}
	}

	/**
	 * Called before a new tab is marked, so at most one tab holds the selected state after a tap.
	 */
	private void clearTabSelection() {
		if (tabAlbum != null)
			tabAlbum.setSelected(false);
		if (tabSingle != null)
			tabSingle.setSelected(false);
		if (tabVideo != null)
			tabVideo.setSelected(false);
		if (tabRingtone != null)
			tabRingtone.setSelected(false);
		if (tabRbt != null)
			tabRbt.setSelected(false);
	}

	/**
	 * Looks up the item through the ListView's own adapter, which wraps the header and footers, so
	 * position counts the header row just as the list shows it.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Cursor cursor = (Cursor) l.getAdapter().getItem(position);
		if (cursor != null) {
			String category1 = cursor.getString(cursor.getColumnIndex("type"));
			String trackId = cursor.getString(cursor.getColumnIndex("track_id"));
			Intent intent = new Intent(appContext, StoreTrackArtistActivity.class);
			// Chooses the extras in priority order: ALBUM rows send album_id with the album flag,
			// other rows with a non-empty track_id send that, and the rest send music_id with a
			// page index. For example, a RINGTONE row without a track_id gets page 2, and an
			// unknown type gets -1.
			if (TextUtils.equals(category1, "ALBUM")) {
				intent.putExtra("key_value_album_id", cursor.getString(cursor.getColumnIndex("album_id")));
				intent.putExtra("key_value_album_flag", true);
			} else if (!TextUtils.isEmpty(trackId)) {
				intent.putExtra("key_value_track_id", trackId);
			} else {
				intent.putExtra("key_value_music_id", cursor.getString(cursor.getColumnIndex("music_id")));
				int pageselect = -1;
				if (TextUtils.equals(category1, "SINGLE")) {
					pageselect = 0;
				} else if (TextUtils.equals(category1, "VIDEO")) {
					pageselect = 1;
				} else if (TextUtils.equals(category1, "RINGTONE")) {
					pageselect = 2;
				} else if (TextUtils.equals(category1, "VOICE")) {
					pageselect = 3;
				} else if (TextUtils.equals(category1, "RBT")) {
					pageselect = 4;
				}
				intent.putExtra("key_value_select_page", pageselect);
			}
			startActivity(intent);
		}
	}

	/**
	 * Builds one args Bundle per tap, carrying LOADER_ID so that onCreateLoader accepts it. The
	 * retry Runnable below captures this same Bundle and LoaderManager.
	 */
	@Override
	public void onClick(View view) {
		final FragmentActivity act = getActivity();
		if (act == null) {
			return;
		}
		final LoaderManager lm = act.getSupportLoaderManager();
		// ローダーへ受け渡す引数を設定
		final Bundle args = new Bundle(2);
		// Fragmentの判断に使用するための識別小子
		args.putInt("key_data_load_target_flag", LOADER_ID);
		switch (view.getId()) {
		case R.id.store_tab_1: {
			// A tap on the tab that is already selected does nothing, so the same category is not
			// reloaded. Otherwise the list shows progress, the selection moves to this tab and the
			// loader restarts with ALBUM. The other four tabs follow the same steps.
			if (tabAlbum != null && !tabAlbum.isSelected()) {
				setListLoading(false);
				clearTabSelection();
				setViewSelected(tabAlbum, true);
				args.putString("param_1", "ALBUM");
				if (lm != null)
					lm.restartLoader(LOADER_ID, args, this);
			}
			break;
		}
		case R.id.store_tab_2: {
			if (tabSingle != null && !tabSingle.isSelected()) {
				setListLoading(false);
				clearTabSelection();
				setViewSelected(tabSingle, true);
				args.putString("param_1", "SINGLE");
				if (lm != null)
					lm.restartLoader(LOADER_ID, args, this);
			}
			break;
		}
		case R.id.store_tab_3: {
			if (tabVideo != null && !tabVideo.isSelected()) {
				setListLoading(false);
				clearTabSelection();
				setViewSelected(tabVideo, true);
				args.putString("param_1", "VIDEO");
				if (lm != null)
					lm.restartLoader(LOADER_ID, args, this);
			}
			break;
		}
		case R.id.store_tab_4: {
			if (tabRingtone != null && !tabRingtone.isSelected()) {
				setListLoading(false);
				clearTabSelection();
				setViewSelected(tabRingtone, true);
				args.putString("param_1", "RINGTONE");
				if (lm != null)
					lm.restartLoader(LOADER_ID, args, this);
			}
			break;
		}
		case R.id.store_tab_5: {
			if (tabRbt != null && !tabRbt.isSelected()) {
				setListLoading(false);
				clearTabSelection();
				setViewSelected(tabRbt, true);
				args.putString("param_1", "RBT");
				if (lm != null)
					lm.restartLoader(LOADER_ID, args, this);
			}
			break;
		}
		// Each footer row opens a URL from a string resource; the info row takes its URL from
		// ExternalUrls instead.
		case R.id.store_push_call_footer_info:
			openExternalUrl(ExternalUrls.getPushCallInfoUrl(appContext));
			break;
		case R.id.store_push_call_docomo_1:
			openExternalUrl(appContext.getString(R.string.external_store_push_call_docomo_1));
			break;
		case R.id.store_push_call_docomo_2:
			openExternalUrl(appContext.getString(R.string.external_store_push_call_docomo_2));
			break;
		case R.id.store_push_call_docomo_3:
			openExternalUrl(appContext.getString(R.string.external_store_push_call_docomo_3));
			break;
		case R.id.store_push_call_docomo_4:
			openExternalUrl(appContext.getString(R.string.external_store_push_call_docomo_4));
			break;
		case R.id.store_push_call_au_1:
			openExternalUrl(appContext.getString(R.string.external_store_push_call_au_1));
			break;
		case R.id.store_push_call_au_2:
			openExternalUrl(appContext.getString(R.string.external_store_push_call_au_2));
			break;
		case R.id.store_push_call_softbank_1:
			openExternalUrl(appContext.getString(R.string.external_store_push_call_softbank_1));
			break;
		case R.id.store_push_call_softbank_2:
			openExternalUrl(appContext.getString(R.string.external_store_push_call_softbank_2));
			break;
		case R.id.store_push_call_softbank_3:
			openExternalUrl(appContext.getString(R.string.external_store_push_call_softbank_3));
			break;
		case R.id.error_button: {
			// The tag was written by showError: type 1, the server error, opens the help page, and
			// any other type retries.
			int errorType = (Integer) view.getTag();
			if (errorType == 1) {
				if (getActivity() instanceof BaseActivity) {
					((BaseActivity) getActivity()).openHelpUrl(false);
				}
			} else {
				setListLoading(false);
				// The retry waits 400 ms, then hides the error panel and restarts the loader with
				// the category of the selected tab. If no tab is selected, for instance when the
				// first load failed, getSelectedType yields DEFAULT.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (errorLayout != null) {
							errorLayout.setVisibility(View.GONE);
							String selected = getSelectedType();
							args.putString("param_1", selected);
							if (lm != null)
								lm.restartLoader(LOADER_ID, args, StorePushFragment.this);
						}
					}
				}, 400);
			}
			break;
		}
		case R.id.banner_hires_top_button: {
			// The URL is wrapped in an Intent with no action and handed to the host's
			// handleIntent; the cast assumes the host is a BaseActivity.
			String url = ExternalUrls.getHiresTopUrl(getActivity());
			Logger.logDebug(TAG, "HiresTopUrl = " + url);
			Intent intent = new Intent(null, Uri.parse(url));
			((BaseActivity) getActivity()).handleIntent(intent, false);
			break;
		}
		} // END of switch
	}

	/**
	 * Returns the category of the first selected tab in tab order, or DEFAULT when none is
	 * selected. It reads the tab fields directly, so the header must already have been built.
	 */
	private String getSelectedType() {
		String selected = "DEFAULT";
		if (tabAlbum.isSelected()) {
			selected = "ALBUM";
		} else if (tabSingle.isSelected()) {
			selected = "SINGLE";
		} else if (tabVideo.isSelected()) {
			selected = "VIDEO";
		} else if (tabRingtone.isSelected()) {
			selected = "RINGTONE";
		} else if (tabRbt.isSelected()) {
			selected = "RBT";
		}
		return selected;
	}

	/**
	 * pos is an index into the adapter itself, not a list position, so no header offset applies.
	 * For a purchase, ALBUM rows buy by album_id, RBT rows start the RBT flow with track_id, and
	 * all other rows buy by track_id. The last argument of purchaseById is 1 for albums and 0 for
	 * tracks.
	 */
	@Override
	public void onItemClick(View v, int pos, int id) {
		switch (id) {
		case R.id.layout_trial_group:
			if (adapter != null) {
				playTrial((Cursor) adapter.getItem(pos), pos);
			}
			break;
		case R.id.layout_purchase_group:
			if (adapter != null) {
				Cursor cursor = (Cursor) adapter.getItem(pos);
				if (cursor != null && cursor.getCount() > 0) {
					String category1 = cursor.getString(cursor.getColumnIndex("type"));
					final FragmentActivity activity = getActivity();
					if (activity instanceof BaseActivity) {
						BaseActivity baseActivity = (BaseActivity) activity;
						if (TextUtils.equals(category1, "ALBUM")) {
							final String albumId = cursor.getString(cursor.getColumnIndex("album_id"));
							PurchaseExecutor.purchaseById(baseActivity, getFragmentManager(), albumId, 1);
						} else if (TextUtils.equals(category1, "RBT")) {
							final String trackApiId = cursor.getString(cursor.getColumnIndex("track_id"));
							PurchaseExecutor.startRbt(baseActivity, trackApiId);
						} else {
							final String trackId = cursor.getString(cursor.getColumnIndex("track_id"));
							PurchaseExecutor.purchaseById(baseActivity, getFragmentManager(), trackId, 0);
						}
					}
				}
			}
			break;
		default:
			break;
		}
	}

	private void openExternalUrl(final String url) {
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).openBrowser(url);
		}
	}// end of openExternalUrl()

	/**
	 * The progress bar's parent is cast straight to LinearLayout, so the layout must wrap the bar
	 * in one. The list's parent is only given an ID when it is a ViewGroup.
	 */
	private void setupListIds(View v) {
		// ListFragment 内部で使われるプログレス/リストコンテナのID
		((LinearLayout) ((ProgressBar) v.findViewById(android.R.id.progress)).getParent()).setId(16711682);
		ListView list = (ListView) v.findViewById(android.R.id.list);
		if (list.getParent() instanceof ViewGroup) {
			((ViewGroup) list.getParent()).setId(16711683);
		}
	}

	/**
	 * Creates a loader only when the arguments carry key_data_load_target_flag; a missing flag
	 * yields null. Every call here passes LOADER_ID, and the whole Bundle, category and affiliate
	 * included, goes to CmsCursorLoader.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int key, Bundle pick) {
		Loader loader = null;
		int loaderType = pick.getInt("key_data_load_target_flag", -1);
		if (loaderType > -1) {
			loader = new CmsCursorLoader(appContext, pick);
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		handleLoadResult(loader, (Cursor) data);
	}

	/**
	 * Detaching the cursor keeps the adapter from reading data the loader is about to release.
	 */
	@Override
	public void onLoaderReset(Loader loader) {
		// カーソルの参照を削除
		if (adapter != null) {
			adapter.swapCursor(null);
		}
	}

	/**
	 * Any result first switches the list from progress to content. For a non-empty cursor, the
	 * first row's type marks the matching tab and shows the call blocks only for RBT, and the
	 * cursor then goes to the adapter. An empty cursor shows the error described in its extras,
	 * where type 0 falls into the connection message. A null cursor shows error type 2, the
	 * reconnect variant. Nothing happens once onDestroy has cleared the adapter.
	 */
	public void handleLoadResult(Loader<Cursor> loader, Cursor cursor) {
		int errorType = 0;
		String errorCode = null;
		String errorMeg = null;
		if (adapter != null) {
			setListLoading(true);
			// カーソル内容のチェック
			isCursorValid(cursor);
			if (cursor != null) {
				final Bundle bundle = cursor.getExtras();
				if (bundle != null) {
					errorType = bundle.getInt("error_response_type");
					errorCode = bundle.getString("error_response_code");
					errorMeg = bundle.getString("error_response_message");
				}
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					String categoryId = cursor.getString(cursor.getColumnIndex("type"));
					if (TextUtils.equals(categoryId, "ALBUM")) {
						setViewSelected(tabAlbum, true);
						setCallVisible(false);
					} else if (TextUtils.equals(categoryId, "SINGLE")) {
						setViewSelected(tabSingle, true);
						setCallVisible(false);
					} else if (TextUtils.equals(categoryId, "VIDEO")) {
						setViewSelected(tabVideo, true);
						setCallVisible(false);
					} else if (TextUtils.equals(categoryId, "RINGTONE")) {
						setViewSelected(tabRingtone, true);
						setCallVisible(false);
					} else if (TextUtils.equals(categoryId, "RBT")) {
						setViewSelected(tabRbt, true);
						setCallVisible(true);
					}
					adapter.swapCursor(cursor);
				} else {
					showError(errorType, errorCode, errorMeg);
				}
			} else {
				showError(2, null, null);
			}
		}
	}

	private boolean isCursorValid(Cursor cursor) {
		if (cursor != null && getActivity() instanceof BaseActivity) {
			return ErrorResponseHandler.handleCursorError((BaseActivity) getActivity(), cursor);
		}
		return false;
	}

	/**
	 * Type 1 fills in the server message and code and turns the button into an FAQ link. Any other
	 * type shows the connection message, hides the code with INVISIBLE so the layout keeps its
	 * space, and offers reconnect. The type is saved as the button's tag for onClick.
	 */
	private void showError(int errorType, String errorCode, String errorMeg) {
		if (errorLayout != null && errorButton != null) {
			TextView subTextVew = (TextView) errorLayout.findViewById(R.id.error_text_message_sub);
			TextView subCodeVew = (TextView) errorLayout.findViewById(R.id.error_text_message_code);
			errorLayout.setVisibility(View.VISIBLE);
			errorButton.setTag(errorType);
			if (errorType == 1) {
				subTextVew.setText(getString(R.string.error_server_message, errorMeg));
				subCodeVew.setText(getString(R.string.error_server_code, errorCode));
				subCodeVew.setVisibility(View.VISIBLE);
				errorButton.setText(R.string.error_button_faq);
			} else {
				subTextVew.setText(R.string.error_connect_message);
				subCodeVew.setVisibility(View.INVISIBLE);
				errorButton.setText(R.string.error_button_reconnect);
			}
		}
	}

	// -------------- 試聴処理
	private void playTrial(Cursor cursor, int playPos) {
		// ALBUM rows open the album trial player by album_id. Other rows gather playable samples,
		// with VIDEO using the video list player and the rest the audio list player. Nothing opens
		// when the gathered list is empty, which is the case for RINGTONE and RBT, since
		// collectTrialTracks keeps only SINGLE and VIDEO rows. The type and _id are read first
		// because collectTrialTracks moves the adapter's cursor from row to row.
		if (cursor != null) {
			final String category1 = cursor.getString(cursor.getColumnIndex("type"));
			final int recommendedId = cursor.getInt(cursor.getColumnIndex("_id"));
			final FragmentManager manager = getFragmentManager();
			if (null != manager) {
				if (TextUtils.equals(category1, "ALBUM")) {
					showAlbumDetail(manager, cursor, playPos);
				} else {
					Pair<Integer, ArrayList<TrialParcelable>> pair = collectTrialTracks(category1, recommendedId);
					final int pos = pair.first;
					final ArrayList<TrialParcelable> uris = pair.second;
					if (null != uris && uris.size() > 0) {
						String listTitle = appContext.getString(R.string.trial_player_listtitle_pickup);
						if (TextUtils.equals(category1, "VIDEO")) {
							PlayerLauncher.showTrialVideoList(manager, listTitle, uris, pos);
						} else {
							PlayerLauncher.showTrialPlayerList(manager, listTitle, uris, pos);
						}
					}
				}
			}
		}
	}

	/**
	 * Walks every row of the adapter's cursor and keeps only rows whose type equals the requested
	 * category, which must be SINGLE or VIDEO. foundPos is the index of targetId among the kept
	 * rows, or 0 if it is absent. For example, rows SINGLE 5, VIDEO 6, SINGLE 7 with category
	 * SINGLE and target 7 give two entries and position 1. Any exception ends the walk and returns
	 * what was gathered so far.
	 */
	private Pair<Integer, ArrayList<TrialParcelable>> collectTrialTracks(String category1, int targetId) {
		ArrayList<TrialParcelable> list = new ArrayList<TrialParcelable>();
		int foundPos = 0;
		try {
			Cursor c = adapter.getCursor();
			if (c != null && c.getCount() > 0 && c.moveToFirst()) {
				do {
					final int id = c.getInt(c.getColumnIndex("_id"));
					final String musicId = c.getString(c.getColumnIndex("music_id"));
					final String apiId = c.getString(c.getColumnIndex("track_id"));
					final String trackName = c.getString(c.getColumnIndex("title"));
					final String artistName = c.getString(c.getColumnIndex("artist_name"));
					final String jacketUrl = c.getString(c.getColumnIndex("photo_url"));
					final String tieup = c.getString(c.getColumnIndex("tieup"));
					final String type = c.getString(c.getColumnIndex("type"));
					if (TextUtils.equals(category1, "SINGLE")) {
						if (TextUtils.equals(type, "SINGLE")) {
							list.add(PlayerLauncher.createTrialDefault(musicId, apiId, trackName, artistName, jacketUrl,
									tieup));
							if (targetId == id) {
								foundPos = list.size() - 1;
							}
						}
					} else if (TextUtils.equals(category1, "VIDEO")) {
						if (TextUtils.equals(type, "VIDEO")) {
							list.add(PlayerLauncher.createTrialDefault(musicId, apiId, trackName, artistName, jacketUrl,
									tieup));
							if (targetId == id) {
								foundPos = list.size() - 1;
							}
						}
					}
				} while (c.moveToNext());
			}
		} catch (Exception e) {
		}
		return Pair.create(foundPos, list);
	}

	/**
	 * Only album_id from the cursor's current row is passed to the album trial player.
	 */
	private void showAlbumDetail(FragmentManager manager, Cursor cursor, int pos) {
		// 選択されたアルバムIDを取得
		final String albumId = cursor.getString(cursor.getColumnIndex("album_id"));
		PlayerLauncher.showTrialAlbumPlayer(manager, albumId);
	}

	/**
	 * true shows the list and false shows the progress indicator. An IllegalStateException from
	 * setListShown is swallowed, so a call made while the list content is unavailable does
	 * nothing.
	 */
	private void setListLoading(final boolean isCompleted) {
		try {
			setListShown(isCompleted);
		} catch (IllegalStateException e) {
		}
	}
}
// END of class
