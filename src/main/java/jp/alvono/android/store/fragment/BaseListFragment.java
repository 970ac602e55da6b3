/*
 * Gives list screens a lifecycle base on a list fragment: it keeps the host activity and
 * application context, reports screens on start unless excluded, and registers with a BaseActivity
 * host. Once the activity exists it styles the list view (fast scroll, light gray one-pixel
 * divider, selector, index bar for IndexableListView) and starts the host's timeout dialog.
 * Dialogs share one tracked slot: showDialog closes the previous one, the button callbacks close
 * it, and onDestroyView closes it and then clears it together with the adapter. Playback helpers
 * open player or sound screens, or send a play-playlist intent to MediaService, and
 * showMyArtistRegister builds the arguments for the artist registration dialog.
 */
package jp.alvono.android.store.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.MusicPlayerActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.alarm.SoundActivity;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.conn.appfront.v2.response.data.Member;
import jp.alvono.android.store.dialog.BaseDialogFragment;
import jp.alvono.android.store.dialog.CommonDialogFragment;
import jp.alvono.android.store.fragment.alarm.AlarmDetailFragment;
import jp.alvono.android.store.fragment.alarm.AlarmListFragment;
import jp.alvono.android.store.media.cache.MyArtistManager;
import jp.alvono.android.store.mediaservice.MediaService;
import jp.alvono.android.store.view.IndexableListView;
import jp.alvono.android.store.widget.RcSearchView;

/**
 * アンドロイドの仕様に沿った基底のリストフラグメント.
 */
public abstract class BaseListFragment extends SherlockListFragment implements
		AbsListView.OnScrollListener, BaseDialogFragment.DialogCallback,
        MyArtistRegisterDialogFragment.RegisterListener, WishItemActions {
	public static final String TAG = BaseListFragment.class.getSimpleName();

	/**
	 * Set in onAttach; playPlaylist builds its service intent with it and showCommonDialogRes
	 * resolves strings through it.
	 */
	protected Context appContext;

	/**
	 * Host activity from onAttach; startActivity sends launches straight to it.
	 */
	public Activity activity;
	/**
	 * Dialog slot shared by showDialog and dismissDialog; onDestroyView clears it after closing.
	 */
	private DialogFragment currentDialog;
	protected RcSearchView searchView;
	/**
	 * Stays 0 until setDefaultSearchType sets it to 1.
	 */
	protected int searchType = 0;
	protected AnalyticsTracker tracker;

	/* 処理遅延実行用ハンドラ */
	protected Handler handler = new Handler();
	/**
	 * One EmptyViewUpdater instance, so posting it again reuses the same object.
	 */
	private Runnable emptyViewUpdater = new EmptyViewUpdater();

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
		tracker = AnalyticsTracker.getInstance();
	}

	@Override
	public void startActivity(Intent intent) {
		activity.startActivity(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
        // プレイリストの楽曲リスト及び対象外のフラグメント以外で画面表示を送信する
		if ((this instanceof PlaylistTrackFragment) == false && isScreenTrackingSkipped() == false) {
			tracker.trackScreen(getClass().getSimpleName());
		}
		// Only a BaseActivity host learns which fragment is current.
		if (getActivity() instanceof BaseActivity) {
			BaseActivity activity = (BaseActivity) getActivity();
			activity.setCurrentFragment(this);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates the shared list layout with no parent, so container layout params are not
		// applied; the layout must supply the list view that ListFragment looks up.
		return inflater.inflate(R.layout.fragment_base_list, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Placed here because getListView needs the view built in onCreateView.
		ListView lv = getListView();
		lv.setFastScrollEnabled(true);
		lv.setOnCreateContextMenuListener(this);
		// A cache color hint of 0 (transparent) stops a solid background being drawn behind items
		// while scrolling.
		lv.setCacheColorHint(0);

		// DIVIDER設定
		Drawable divider = new ColorDrawable(Color.LTGRAY);
		lv.setDivider(divider);
		lv.setDividerHeight(1);

		lv.setSelector(R.drawable.list_selector_bk);

		// Only an IndexableListView gets index bar scrolling.
		if (lv instanceof IndexableListView) {
			IndexableListView ilv = (IndexableListView) lv;
			ilv.setIndexBarScrollEnabled(true);
		}

        //通信状態監視スタート
        BaseActivity baseActivity = (BaseActivity)getActivity();
        // Hands this fragment to the host as the WishItemActions target for its timeout dialog;
        // the cast expects a BaseActivity host.
        baseActivity.showTimeoutDialog((WishItemActions) this);
	}

    /**
     * Looks the empty view up in the whole activity and gives it to the list; a run after the
     * fragment is hidden or removed returns early and changes nothing.
     */
    private final class EmptyViewUpdater implements Runnable {
        @Override
        public void run() {
            if (!isVisible()) {
                return;
            }
            // getActivity() is non-null here because isVisible is false unless the fragment is
            // added.
            View emptyView = getActivity().findViewById(android.R.id.empty);
            if (emptyView != null) {
                getListView().setEmptyView(emptyView);
            }
        }
    }

    /**
     * Default no-op hooks for WishItemActions.
     */
    @Override
    public void updateMember(Member mem, boolean important) {

    }

    @Override
    public void reload() {

    }

    // SearchViewをサブクラスで取得できるようにする
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem searchItem = menu.findItem(R.id.action_menu_search);
        // The prepared menu is expected to hold the search item whose action view is an
        // RcSearchView.
        searchView = (RcSearchView) searchItem.getActionView();
    }

    // デフォルトの検索条件項目を変更する
    protected void setDefaultSearchType() {
        // The value also reaches the search view when the menu has already been prepared; before
        // that only the field holds it.
        searchType = 1;
        if (searchView != null) {
            searchView.setDefaultSearchType(searchType);
        }
    }

    /**
	 * トーストの表示
	 * @param msg 表示メッセージ
	 */
	public void showToast(final String msg) {
		// Posts to the UI thread so any thread can call it; a detached fragment drops the message.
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

	@Override
	public void onDestroyView() {
		// The dialog is closed before the view goes away and the adapter is detached afterward;
		// the slot is cleared last so dismissDialog above still sees it.
		dismissDialog();
		super.onDestroyView();
		setListAdapter(null);
		currentDialog = null;

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	// //////////////////////////////////////////////////////////////////
	// 再生処理系
	// //////////////////////////////////////////////////////////////////
    /**
     * 単曲再生
     * @param pos 位置
     * @param trackIds 楽曲ID
     */
	public void playMusic(int pos, String[] trackIds) {
		// The caller name given to the player is this fragment's simple class name, such as
		// "TrackListFragment".
		MusicPlayerActivity.startWithIndex(getActivity(), trackIds, pos,
				getClass().getSimpleName().toString());
	}

    /**
     * プレイリストの再生
     * @param pos 位置
     * @param trackIds 楽曲IDs
     * @param playerType 状態モード. 負の値の場合は指定しない
     */
	public void playPlaylist(int pos, String[] trackIds, int playerType) {
		// Starts MediaService directly with the play-playlist action instead of opening the player
		// screen.
		final Intent intent = new Intent(appContext, MediaService.class);
		intent.setAction("jp.alvono.android.store.mediaservice.PLAY_PLAYLIST");
		intent.putExtra("index", pos);
		intent.putExtra("track_id_list", trackIds);
		// A playerType of -1 or lower leaves state_mode out; 0 and up are sent, so 2 adds
		// state_mode=2.
		if (-1 < playerType) {
			intent.putExtra("state_mode", playerType);
		}
		appContext.startService(intent);
	}

    /**
     * 楽曲の再生
     * @param trackIds 楽曲IDs
     */
	public void playTracks(String[] trackIds) {
		// Starts the player in shuffle mode with the same caller name as playMusic.
		MusicPlayerActivity.startShuffle(getActivity(), trackIds, getClass()
				.getSimpleName().toString());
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
	 * ダイアログの表示.
	 * @param dialog ダイアログ
	 */
	protected void showDialog(DialogFragment dialog) {

		// Closes the previous dialog, then records and shows the new one with DialogFragment.show,
		// which commits a normal transaction.
		dismissDialog();

		currentDialog = dialog;

		dialog.show(getFragmentManager(), null);
	}

	/**
	 * ダイアログを閉じる.
	 */
	protected void dismissDialog() {
		if (currentDialog != null) {
			try {
				// dismissAllowingStateLoss avoids the IllegalStateException that dismiss throws
				// after state is saved; any other exception is ignored.
				currentDialog.dismissAllowingStateLoss();
			} catch (Exception e) {
				// IGNORE
			}
		}
	}

	protected void showAlertDialog(int requestCode, Integer titleRes, Integer messageRes) {
		// Uses the platform alert icon and null buttons, leaving labels to CommonDialogFragment.
		showCommonDialogRes(requestCode, android.R.drawable.ic_dialog_alert, titleRes, messageRes, null);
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
	 * メッセージ表示用Dialog.
	 * 報知アイコンつきのダイアログを表示する
	 * 
	 * @param requestCode
	 *            リクエストコード
	 * @param title
	 *            タイトル
	 * @param message
	 *            メッセージ
	 */
	protected void showInfoDialog(int requestCode, String title, String message) {
		// Same as showCommonDialog with the platform info icon and null buttons.
		showCommonDialog(requestCode, android.R.drawable.ic_dialog_info, title,
				message, null);
	}

	/**
	 * 共通のアラートダイアログの表示.
	 * 
	 * @param requestCode リクエストコード
	 * @param icon        アイコン
	 * @param title       タイトル
	 * @param message     メッセージ
	 * @param buttonIds   ボタンの文言
	 */
	protected void showCommonDialog(final int requestCode, Integer icon,
			String title, String message, String[] buttonIds) {
		CommonDialogFragment newFragment = CommonDialogFragment.newInstance(
				icon, title, message, buttonIds);
		// Besides button presses, a cancel by the back key or an outside touch reports through
		// onDialogCancelled with the same requestCode.
		newFragment.setCallback(this, requestCode);
		newFragment.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
			public void onCancel(DialogInterface dialog) {
				onDialogCancelled(requestCode);
			}
		});
		showDialog(newFragment);
	}

	/**
	 * Same as showCommonDialog, with an extra Bundle handed to CommonDialogFragment.newInstance.
	 */
	protected void showCommonDialogWithArgs(final int requestCode, Integer icon,
			String title, String message, String[] buttonIds, Bundle args) {
		CommonDialogFragment newFragment = CommonDialogFragment.newInstance(
				icon, title, message, buttonIds, args);
		newFragment.setCallback(this, requestCode);
		newFragment.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
			public void onCancel(DialogInterface dialog) {
				onDialogCancelled(requestCode);
			}
		});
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
	 * KEYEVENTハンドリング用のラッパー.
	 */
	public boolean handleKeyDown(final int keyCode, final KeyEvent event) {
		// DO NOTHING
		return false;
	}

	/**
	 * No-op hook; receives the requestCode of a cancelled common dialog.
	 */
	protected void onDialogCancelled(int requestCode) {
		// Do nothing.
	}

	/**
	 * isInstance also matches subclasses; PlaylistTrackFragment is excluded separately in onStart.
	 */
	private boolean isScreenTrackingSkipped() {
		return StoreRankingFragment.class.isInstance(this)
				|| StoreGenreFragment.class.isInstance(this)
				|| ArtistListFragment.class.isInstance(this)
				|| AlbumListFragment.class.isInstance(this)
				|| TrackListFragment.class.isInstance(this)
				|| PlaylistFragment.class.isInstance(this)
				|| VideoListFragment.class.isInstance(this)
				|| RingtoneListFragment.class.isInstance(this)
				|| AlarmListFragment.class.isInstance(this)
				|| AlarmDetailFragment.class.isInstance(this);
	}

	protected void showMyArtistRegister(final int state,
									 final int page,
                                     final String artistId,
                                     final String artistName,
                                     final String label) {
        // Shown through the tracked slot with this fragment as its register listener, so the
        // result arrives in onRegisterSucceeded or onRegisterFailed.
        final MyArtistRegisterDialogFragment dialog = new MyArtistRegisterDialogFragment();
        final Bundle data = new Bundle();
        data.putInt("key_my_artist_state", state);
        try {
            // Id and name are stored only together, when artistId parses to a long of 0 or more
            // and artistName is non-empty: "123" with "Name" adds both, "-5" adds neither; a null
            // or non-numeric id throws and the catch skips both.
            final long id = Long.valueOf(artistId);
            if((-1 < id) && (TextUtils.isEmpty(artistName) == false)) {
                data.putLong("key_artist_id", id);
                data.putString("key_artist_name", artistName);
            }
        } catch(final Exception e) {
            // nop.
        }
        // Label, page and the earlier state are stored whatever happened to the id.
        data.putString("analytics_register_label", label);
        data.putInt("key_page", page);
        dialog.setArguments(data);
        dialog.setListener(this);
        showDialog(dialog);
    }

    /**
     * No-op registration hooks.
     */
    @Override
    public void onRegisterSucceeded(String ifi_id, String member_guid) {
    }

    @Override
    public void onRegisterFailed(MyArtistManager.ResultCode result, String cause) {
    }

    protected void playSound(int position, String trackIds[], Activity activity){
        // Opens sound settings from the activity passed in, not the fragment's host, with this
        // fragment's simple class name as caller.
        SoundActivity.startSoundSettings(activity, trackIds, position, getClass()
                .getSimpleName().toString());
    }
}
