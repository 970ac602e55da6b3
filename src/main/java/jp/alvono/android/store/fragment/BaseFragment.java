/*
 * Provides a shared lifecycle base for the app's fragments. On attach it keeps the host activity
 * and application context, on create it enables the options menu and takes the analytics tracker,
 * and on start it reports the screen and registers itself with a BaseActivity host. Dialogs go
 * through one tracked slot: showing a new dialog first dismisses the one in currentDialog, and the
 * positive, negative and neutral callbacks each dismiss it. Navigation helpers forward to the host
 * BaseActivity and do nothing under any other host.
 */
package jp.alvono.android.store.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.MusicPlayerActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.VideoActivity;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.artist.StoreArtistFragment;
import jp.alvono.android.store.conn.appfront.v2.response.data.Member;
import jp.alvono.android.store.dialog.BaseDialogFragment;
import jp.alvono.android.store.dialog.CommonDialogFragment;
import jp.alvono.android.store.widget.RcSearchView;

/**
 * 基底のフラグメント.<br />
 * Actionbarから同梱部品にアクセスできるようにする実装.
 */
public abstract class BaseFragment extends SherlockFragment implements BaseDialogFragment.DialogCallback, WishItemActions {
	private static final String TAG = BaseFragment.class.getSimpleName();
	/**
	 * Application context set in onAttach; showCommonDialogRes resolves strings through it, so
	 * those calls need the fragment to be attached.
	 */
	protected Context appContext;
	/**
	 * Host activity stored in onAttach; startActivity sends launches straight to it.
	 */
	protected Activity activity;
	/**
	 * Single dialog slot shared by showDialog and dismissDialog; onDestroy clears it.
	 */
	private DialogFragment currentDialog;
	/**
	 * Set from the search menu item in onPrepareOptionsMenu, so it stays null until the menu is
	 * first prepared.
	 */
	protected RcSearchView searchView;
	/**
	 * Starts at 0; nothing in this class changes it.
	 */
	protected int searchType = 0;

	protected AnalyticsTracker tracker;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		this.appContext = activity.getApplicationContext();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Taken here so onStart, which always follows onCreate in the fragment lifecycle, can
		// report the screen.
		tracker = AnalyticsTracker.getInstance();
	}

	@Override
	public void startActivity(Intent intent) {
		activity.startActivity(intent);
	}

	@Override
	public void onDestroy() {
		// The dialog reference is dropped before teardown, and an IllegalStateException from the
		// superclass teardown is swallowed so destruction still completes.
		currentDialog = null;
		try {
			super.onDestroy();
		} catch (IllegalStateException e) {
			// IGNORE
		}
	}

	/**
	 * フラグメントの表示開始処理.
	 */
	@Override
	public void onStart() {
		// Every start shows the action bar again through showActionBar, which undoes an earlier
		// hideActionBar.
		super.onStart();
		// Fragments listed in isScreenTrackingSkipped are not reported as screens on start.
		if (isScreenTrackingSkipped() == false) {
			tracker.trackScreen(getClass().getSimpleName());
		}

		// Only a BaseActivity host learns which fragment is current; other hosts are left alone.
		if (getActivity() instanceof BaseActivity) {
			BaseActivity activity = (BaseActivity) getActivity();
			activity.setCurrentFragment(this);
		}

		// アクションバー設定
		showActionBar();

	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //通信状態監視スタート
        BaseActivity activity = (BaseActivity) getActivity();
        // Hands this fragment to the host as the WishItemActions target for its timeout dialog;
        // the cast expects a BaseActivity host.
        activity.showTimeoutDialog((WishItemActions) this);
    }

	/**
	 * Posts to the UI thread so it can be called from a background thread; when the fragment is
	 * detached getActivity() is null and the message is dropped.
	 */
	void showToast(final String msg) {
		final Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * Shows the bar only if it is hidden, and does nothing when the host has no support action
	 * bar.
	 */
	private void showActionBar() {
		SherlockFragmentActivity activity = getSherlockActivity();
		ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar != null) {
			// ActionBarを表示する
			if (!actionBar.isShowing()) {
				actionBar.show();
			}
		}
	}

	/**
	 * Counterpart of showActionBar: hides the bar only while it is showing.
	 */
	void hideActionBar() {
		SherlockFragmentActivity activity = getSherlockActivity();
		ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar != null) {
			if (actionBar.isShowing()) {
				actionBar.hide();
			}
		}
	}

    /**
     * Default no-op for WishItemActions.
     */
    @Override
    public void updateMember(Member mem, boolean important) {

    }

    // SearchViewをサブクラスで取得できるようにする
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The prepared menu is expected to hold the search item whose action view is an
        // RcSearchView.
        MenuItem searchItem = menu.findItem(R.id.action_menu_search);
        searchView = (RcSearchView) searchItem.getActionView();
    }

	/**
	 * フラグメント表示の場合にフラグメントに戻ってきた場合に呼ばれるCallback.
	 * 各継承先のフラグメントで処理を実装すること.
	 */
	@Override
	public void reload() {

	}

	/**
	 * はい/OKボタン押下時処理.<br/>
	 * ダイアログ表示終了.
	 */
	@Override
	public void onPositive(DialogFragment dialog, Bundle args, int requestCode) {
		// All three button callbacks just close the tracked dialog; overriding methods can branch
		// on requestCode.
		dismissDialog();
	}

	/**
	 * なにもしないボタン押下時処理.<br/>
	 * ダイアログ表示終了.
	 */
	@Override
	public void onNegative(DialogFragment dialog, Bundle args, int requestCode) {
		dismissDialog();
	}

	/**
	 * いいえボタン押下時処理.<br/>
	 * ダイアログ表示終了.
	 */
	@Override
	public void onNeutral(DialogFragment dialog, Bundle args, int requestCode) {
		dismissDialog();
	}

	@Override
	public void onDismissed(DialogFragment dialog, Bundle args, int requestCode) {
		// Do nothing.
	}

	/**
	 * ダイアログの表示.<br/>
	 * フラグメントがActivityに付いている場合のみ表示する. 表示中のダイアログは閉じる.
	 * 
	 * @param dialog 表示対象のダイアログ
	 */
	protected void showDialog(DialogFragment dialog) {
		// Nothing happens when the fragment is not added or dialog is null; otherwise the previous
		// dialog is closed first, so only one dialog is tracked at a time.
		if (isAdded() && dialog != null) {
			dismissDialog();

			// Recorded before the activity check below, so a later dismissDialog still targets it.
			currentDialog = dialog;

			if (getActivity() != null) {
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.add(dialog, null);
				// commitAllowingStateLoss lets the dialog be added after the host has saved its
				// state, where commit would throw.
				transaction.commitAllowingStateLoss();
			}
		}
	}

	/**
	 * ダイアログフラグメントの表示.
	 * フラグメントがActivityに付いている場合のみ表示を許可する
	 * 
	 * @param fragment 表示対象のダイアログフラグメント
	 */
	 protected void showDialogFragment(DialogFragment fragment) {
	 // Unlike showDialog, this neither closes nor records a previous dialog, so dismissDialog
	 // cannot close the one shown here.
	 if (isAdded()) {
	 fragment.show(getFragmentManager(), null);
	 }
	 }

	/**
	 * ダイアログを閉じる.
	 */
	protected void dismissDialog() {
		// Exceptions from dismiss, such as after state is saved, are ignored; currentDialog keeps
		// pointing at the dialog until replaced or cleared.
		if (currentDialog != null) {
			try {
				currentDialog.dismiss();
			} catch (Exception e) {
				// IGNORE
			}
		}
	}

	/**
	 * Each resource id becomes its string and null ids stay null, so {id1, null} yields {text of
	 * id1, null}; a null array stays null.
	 */
	protected void showCommonDialogRes(int requestCode, Integer iconRes, Integer titleRes, Integer messageRes, Integer[] buttonTextIdRes) {
		String title = titleRes == null ? null : appContext.getString(titleRes);
		String message = messageRes == null ? null : appContext.getString(messageRes);
		String[] buttonStr = null;
		if (buttonTextIdRes != null) {
			buttonStr = new String[buttonTextIdRes.length];
			for (int i = 0; i < buttonTextIdRes.length; i++) {
				buttonStr[i] = buttonTextIdRes[i] == null ? null : appContext.getString(buttonTextIdRes[i]);
			}
		}

		showCommonDialog(requestCode, iconRes, title, message, buttonStr);
	}

	/**
	 * 共通のアラートダイアログの表示.
	 * 
	 * @param requestCode リクエストコード
	 * @param icon        アイコン
	 * @param title       タイトル
	 * @param message     メッセージ
	 * @param buttonStr   ボタンの文言
	 */
	protected void showCommonDialog(int requestCode, Integer icon, String title, String message, String[] buttonStr) {

		CommonDialogFragment newFragment = CommonDialogFragment.newInstance(icon, title, message, buttonStr);
		// Registers this fragment as the dialog's callback with requestCode, so button presses
		// reach onPositive, onNegative or onNeutral.
		newFragment.setCallback(this, requestCode);
		showDialog(newFragment);
	}

	/**
	 * フラグメント履歴を削除する.
	 */
	public void clearBackStack() {
		// Pops through a BaseActivity host; under other hosts the call does nothing.
		if (getActivity() instanceof BaseActivity) {
			BaseActivity act = (BaseActivity) getActivity();
			act.popFragment();
		}
	}

	/**
	 * フラグメントを追加する.
	 * フラグメント履歴に追加する.
	 * @param fragment
	 */
	public void addFragment(Fragment fragment) {
		if (getActivity() instanceof BaseActivity) {
			BaseActivity act = (BaseActivity) getActivity();
			// Tags by simple class name, so two fragments of one class share the same tag.
			final String name = fragment.getClass().getSimpleName();
			act.showFragmentWithTag(fragment, name);
		}
	}

	/**
	 * フラグメントを表示する.
	 * @param fragment       表示対象のフラグメント
	 * @param tag            表示タグ
	 * @param addToBackStack フラグメントの履歴に追加するかどうか.<br/>
	 *                       true:追加する<br/>
	 *                       false:追加しない
	 */
	public void showFragment(Fragment fragment, String tag, boolean addToBackStack) {
		if (getActivity() instanceof BaseActivity) {
			BaseActivity act = (BaseActivity) getActivity();
			act.showFragmentWithBackStack(fragment, tag, addToBackStack);
		}
	}

	/**
	 * 戻る処理
	 */
	public void goBack() {
		// Runs the host's back handling as if the back key had been pressed.
		if (getActivity() instanceof BaseActivity) {
			BaseActivity act = (BaseActivity) getActivity();
			act.onBackPressed();
		}
	}

	/**
	 * KEYEVENTハンドリング用のラッパー.
	 */
	public boolean handleKeyDown(final int keyCode, final KeyEvent event) {
		// DO NOTHING
		return false;
	}

	protected void playMusic(int index, String[] trackIds) {
		if (getActivity() != null) {
			// Skipped when the fragment is detached.
			MusicPlayerActivity.startWithIndex(getActivity(), trackIds, index, "KsdFragment");
		}
	}

	protected void playVideo(int index, String[] trackIds) {
		VideoActivity.startWithIndex(getActivity(), trackIds, index);
	}

	/**
	 * isInstance also matches subclasses, so a subclass of any listed fragment skips tracking too.
	 */
	private boolean isScreenTrackingSkipped() {
		return StorePickUpWebFragment.class.isInstance(this) || PlayerFragment.class.isInstance(this) || LyricFragment.class.isInstance(this) || OptionsFragment.class.isInstance(this)
				|| StoreArtistFragment.class.isInstance(this) || LibraryPager.class.isInstance(this) || StoreGenreWebFragment.class.isInstance(this)
				|| StorePager.class.isInstance(this) || WishListFragment.class.isInstance(this);
	}

}
