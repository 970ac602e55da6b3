/*
 * Shows the albums of one artist, taken from the MediaParcelable in the "track_data" argument, and
 * lets the user register or unregister that artist as a my-artist. onActivityCreated binds the
 * artist header, builds the adapter and starts loader 4. onMediaLoaded then fills the adapter, or
 * shows the empty view with its own artist controls. The favourite and info buttons are set from
 * MyArtistManager lookups, some of which run in AsyncTasks. The inherited fields artist,
 * currentMyArtist and pendingRequestCode carry state between those tasks, the login listeners and
 * updateMember. Register and unregister failures re-enter the same flow through retry dialogs or
 * the login dialog, and a browser login resumes the pending request in updateMember.
 */
package jp.alvono.android.store.fragment.alarm;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.adapter.ArtistAlbumListAdapter;
import jp.alvono.android.store.conn.appfront.v2.response.data.Member;
import jp.alvono.android.store.dialog.BaseDialogFragment;
import jp.alvono.android.store.dialog.LoginDialogFragment;
import jp.alvono.android.store.fragment.ArtistListFragment;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.util.TextFormatter;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.media.cache.MyArtistManager;
import jp.alvono.android.store.media.MediaListLoader2;

/**
 * The view fields below are set in onViewCreated and set back to null in onDestroyView, so any
 * callback that can arrive later must check them for null before use.
 */
public class SoundArtistAlbumListFragment extends SoundFragment {
	
	public static final String TAG = SoundArtistAlbumListFragment.class.getSimpleName();

    /**
     * Static, so it is shared by every instance; this class only ever clears it, when loader 20
     * returns nothing.
     */
    private static HashMap<String, List<MediaParcelable>> sListCache = new HashMap<String, List<MediaParcelable>>();

	public static boolean sReloadPending = false;
	
    private ArtistAlbumListAdapter adapter;
    
	/** ヘッダービュー */
    private View headerView;
    
    /** ヘッダービュー.アーティスト名表示 */
    private TextView headerArtistText;
    
    /** ヘッダービュー.お気に入りボタン */
    private ImageButton headerFavoriteButton;
    
    /** ヘッダービュー.アーティスト情報ボタン */
    private ImageButton headerInfoButton;
    
    /** ヘッダービュー.ヘッダー画像ビュー */
    private LinearLayout headerJacketLayout;
    
    /** ヘッダービュー.ヘッダー画像 */
    private ImageView headerJacketImage;
    
    /** 空データ表示（アートワークなど）ルート */
    private LinearLayout emptyRootLayout;
    
    /** 空データルートに表示するテキスト */
    private TextView emptyTextView;
    
    /** 空データ表示.アーティスト名表示 */
    private TextView emptyArtistText;
    
    /** 空データ表示.お気に入りボタン */
    private ImageButton emptyFavoriteButton;
    
    /**  空データ表示.アーティスト情報ボタン */
    private ImageButton emptyInfoButton;
    
    /** 空データ表示.ヘッダー画像ビュー */
    private LinearLayout emptyJacketLayout;
    
    /** 空データ表示.ヘッダー画像 */
    private ImageView emptyJacketImage;

	/** 登録処理のダイアログリスナー */
	private BaseDialogFragment.DialogCallback registerDialogListener = new BaseDialogFragment.DialogCallback() { 
		// Retry entry point after a timeout or offline dialog raised by registerMyArtist.
		@Override
		public void onPositive(final DialogFragment dialog, final Bundle args, final int requestCode) {
			registerMyArtist();
		}
		
		@Override
		public void onNeutral(final DialogFragment dialog, final Bundle args, final int requestCode) {}

		@Override
		public void onNegative(final DialogFragment dialog, final Bundle args, final int requestCode) {}

		@Override
		public void onDismissed(final DialogFragment dialog, final Bundle args, final int requestCode) {}
	};

	/** 解除処理のダイアログリスナー */
	private BaseDialogFragment.DialogCallback cancelDialogListener = new BaseDialogFragment.DialogCallback() {
		// A positive answer retries the unregister, because onDataRefresh performs the my-artist
		// deletion.
		@Override
		public void onPositive(final DialogFragment dialog, final Bundle args, final int requestCode) {
			onDataRefresh();
		}
		
		@Override
		public void onNeutral(final DialogFragment dialog, final Bundle args, final int requestCode) {}

		@Override
		public void onNegative(final DialogFragment dialog, final Bundle args, final int requestCode) {}

		@Override
		public void onDismissed(final DialogFragment dialog, final Bundle args, final int requestCode) {}
	};

	/** 登録処理のログインイベントリスナー */
	private LoginDialogFragment.LoginListener registerLoginListener = new LoginDialogFragment.LoginListener() {
		
		@Override
		public void onLoginRequested(final String mailAddress, final boolean isAutoLogin) {
			// A blank address (after trim) reopens the login dialog with the password-failure flag
			// set instead of attempting a login.
			if (TextUtils.isEmpty(mailAddress.trim())) {
				showLoginDialog(registerLoginListener, true);
			} else {
				loginWithMailAddress(mailAddress, true, isAutoLogin);
			}
		}
		
		@Override
		public void onLoginComplete() {
			// After a successful login, the register request that needed it is run again.
			registerMyArtist();
		}

		@Override
		public void onBrowserLoginRequested() {
			// The browser login completes outside this dialog, so the request is recorded here;
			// updateMember later reads 1 and resumes registerMyArtist.
			pendingRequestCode = 1;
		}
	};

	/** 解除処理のログインイベントリスナー */
	private LoginDialogFragment.LoginListener cancelLoginListener = new LoginDialogFragment.LoginListener() {
		
		@Override
		public void onLoginRequested(final String mailAddress, final boolean isAutoLogin) {
			if (TextUtils.isEmpty(mailAddress.trim())) {
				showLoginDialog(cancelLoginListener, true);
			} else {
				loginWithMailAddress(mailAddress, false, isAutoLogin);
			}
		}
		
		@Override
		public void onLoginComplete() {
			onDataRefresh();
		}

		@Override
		public void onBrowserLoginRequested() {
			// Code 2 makes updateMember resume the unregister (onDataRefresh) after a browser
			// login.
			pendingRequestCode = 2;
		}
	};
	
	/** 楽曲一覧の遷移用ハンドラ */
	private Handler redirectHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
        	// Opens the track list for the same "track_data" item and copies the "from_my_artist"
        	// flag, so the next screen uses the same source mode.
        	final SoundArtistTrackListFragment frag = 
        			SoundArtistTrackListFragment.newInstance(
        					(MediaParcelable) getArguments().getParcelable("track_data"));
        	
        	if (getArguments().getBoolean("from_my_artist", false)) {
        		frag.getArguments().putBoolean("from_my_artist", true);
        	}
        	
        	showFragment(frag, "redirect", true);
		}
	};
	
	
	@Override
	public void onLoadFinished(final Loader<List<MediaParcelable>> loader, final List<MediaParcelable> data) {
		// Routes every loader result, loader 4 and loader 20 alike, through onMediaLoaded, which
		// branches on the loader id.
		onMediaLoaded(loader, (List<MediaParcelable>)data);
	}
	
	@Override
	public String getTitle() {
		return appContext.getString(R.string.fragment_alarm_title);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	/**
	 * The artist name is stored as "page_title" because onMediaLoaded later stamps it onto every
	 * loaded album item; item must be non-null.
	 */
	public static final SoundArtistAlbumListFragment newInstance(final MediaParcelable item) {
		Bundle args = new Bundle();
		args.putParcelable("track_data", item);
		args.putString("page_title", item.getArtistName());
		final SoundArtistAlbumListFragment frag = new SoundArtistAlbumListFragment();
		frag.setArguments(args);
		
		return frag;
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Kept so that initHeaderView, which runs later in onViewCreated, can inflate the header.
		this.layoutInflater = inflater;
		View v = inflater.inflate(
				R.layout.fragment_sound_artistalbum_list, container, false);
		setupListViewIds(v);
		return v;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Order matters: the header must be added to the ListView before the adapter is set in
		// onActivityCreated, and the empty view is taken from the inflated layout.
		initLoadingView(view);
		// initHeaderView uses the inflater stored in onCreateView, and initEmptyView needs the list's
		// empty view from the inflated layout.
		initHeaderView();
		addTotalHeader();
		initEmptyView();
		
		final ListView lv = getListView();
		lv.setFocusable(false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        
 		// Switches the hosting activity's theme to the player theme each time the fragment's
 		// activity is created.
 		getActivity().setTheme(R.style.Theme_RecoCommon_Player);
 		
        final MediaParcelable item = (MediaParcelable) getArguments().getParcelable("track_data");
		// bindArtist writes to the header and empty views, so it relies on onViewCreated having
		// run first.
		bindArtist(item);
		
        // アダプターの更新
        adapter = new ArtistAlbumListAdapter(getActivity(), R.layout.adapter_artistalbumlist_group_item);
        setListAdapter(adapter);
        // The list stays hidden until onMediaLoaded calls setListShown(true) for loader 4.
        setListShown(false);
        
        // データ取得
        Bundle args = new Bundle(2);
    	// A my-artist entry is queried by artist name with flag 11; any other entry is queried by
    	// artist id with flag 4. restartLoader drops a previous result under id 4.
    	if (getArguments().getBoolean("from_my_artist", false)) {
    		args.putInt("target_flag", 11);
        	args.putString("filter", item.getArtistName());
    	} else {
        	args.putInt("target_flag", 4);
        	args.putString("filter", item.getArtistId());
    	}
        getActivity().getSupportLoaderManager().restartLoader(4, args, this);
	}
	
	@Override
	public void onClick(final View v) {
	}

	@Override
	public void onListItemClick(final ListView l, final View v, final int position, final long id) {
    	super.onListItemClick(l, v, position, id);
	}
	
	@Override
	public void onNegative(final DialogFragment dialog, final Bundle args, final int tag) {
		switch(tag) {
		// Request tag 431 closes the current dialog and shows error message 6; every other tag is
		// left to the base class.
		case 431:
			dismissDialog();
			showErrorMessage(6);
			break;
		default:
			super.onNegative(dialog, args, tag);
			break;
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		final FragmentActivity activity = getActivity();
		// The activity can already be gone here; both loaders this class uses (4 and 20) are
		// destroyed so no result arrives for a dead view.
		if (activity != null) {
			final LoaderManager loaderManager = activity.getSupportLoaderManager();
			if (loaderManager != null) {
				loaderManager
						.destroyLoader(20);
				loaderManager.destroyLoader(4);
			}
		}
		
		// Must run after the loaders are destroyed; it nulls the adapter, and onMediaLoaded treats
		// a null adapter as "view gone" and returns early.
		releaseViews();
	}
	
	//--------------------------------------------------------------------
	//	Loader呼び出しされたメソッド
	//--------------------------------------------------------------------
	
	@Override
	public Loader<List<MediaParcelable>> onCreateLoader(final int id, final Bundle args) {
		// Only flags 20 and 21 get a MediaListLoader2; everything else, including 4 and 11 from
		// onActivityCreated, is created by the base class. A missing flag reads as -1 and also
		// goes to the base class.
		final int type = args.getInt("target_flag", -1);
		
		if (type == 21
				|| type == 20) {
			return new MediaListLoader2(getActivity(), args);
		}
		
		return super.onCreateLoader(id, args);
	}
	
	@Override
	public void onMediaLoaded(final Loader<List<MediaParcelable>> loader, final List<MediaParcelable> list) {
		super.onMediaLoaded(loader, list);
		
        // アダプターの更新
        if (adapter == null) {
        	return;
        }
        
		if (loader.getId() == 4) {
        	// An empty result for an entry not opened from my-artists pops the whole back stack.
        	// The pop is posted rather than run inside the loader callback.
        	if (!getArguments().getBoolean("from_my_artist", false) && list.size() == 0) {
        		handler.post(new Runnable() {
					@Override
					public void run() {
		        		clearBackStack();
					}
        		});
        	} else {
        		final String artistName = getArguments().getString("page_title");
                // Each album gets the page title as its artist name, so rows show the name from
                // the arguments rather than the name in the loaded data.
                trackList = list;
            	for (MediaParcelable item : list) {
        			item.setArtistName(artistName);
	            	adapter.add(item);
            	}
            	adapter.notifyDataSetChanged();
            	
            	// A hidden fragment still gets the data in its adapter but skips the view changes
            	// below, and so stays with the list not shown.
            	if (isHidden()) {
            		return;
            	}
            	
            	// An empty list shows the "no album" text in the empty view; otherwise the header
            	// total is set. Either way, a missing view returns before setListShown.
            	if (list.size() == 0) {
            		if (emptyTextView == null || emptyRootLayout == null) {
            			return;
            		}
            		
            		emptyTextView.setText(R.string.no_album);
            		emptyRootLayout.setVisibility(View.VISIBLE);
            	} else {
            		if (totalText == null) {
            			return;
            		}
            		
            		// Example: a 3-item list gives "3 " followed by the localized album word.
            		totalText.setText(list.size() + " " + appContext.getString(R.string.album));
            	}
        		setListShown(true);
        		
        		if (list.size() != 0) {
                    final String artistNameHeader = headerArtistText.getText().toString();
                	if (TextUtils.equals(appContext.getString(R.string.unknown_artist), artistNameHeader)) {
                	}
            	}
        	}
        } else if (loader.getId() == 20) {
        	// For loader 20, a non-empty result only redraws the adapter, and only when the
        	// argument item has an artist name; an empty or null result clears the shared cache.
        	if (list != null && list.size() != 0) {
	        	final MediaParcelable item = (MediaParcelable) getArguments().getParcelable("track_data");
	        	if (item != null && !TextUtils.isEmpty(item.getArtistName())) {
	            	adapter.notifyDataSetChanged();
	        	}
        	} else {
        		sListCache.clear();
        	}
        }
	}
	
	//-----------------------------------------------------------
	//	Viewの操作メソッド
	//-----------------------------------------------------------
	
	private void initEmptyView() {
		// The empty view comes from the inflated layout, so this needs setupListViewIds to have
		// run in onCreateView. Its buttons send clicks to this fragment, like the header's
		// buttons.
		final View emptyView = getListView().getEmptyView();
		emptyRootLayout = (LinearLayout) emptyView.findViewById(R.id.layout_empty_root);
		emptyTextView = (TextView) emptyView.findViewById(R.id.text_empty);
		emptyArtistText = (TextView) emptyView.findViewById(R.id.text_artist);
		emptyJacketLayout = (LinearLayout) emptyView.findViewById(R.id.layout_jacket);
		final Drawable d = getResources().getDrawable(R.drawable.artistphoto_bgimg);
		MediaUtils.setRepeatTile(d);
		emptyJacketLayout.setBackgroundDrawable(d);
		emptyJacketImage = (ImageView) emptyView.findViewById(R.id.image_jacket);
		emptyFavoriteButton = (ImageButton) emptyView.findViewById(R.id.img_favorite);
		emptyFavoriteButton.setOnClickListener(this);
		emptyInfoButton = (ImageButton) emptyView.findViewById(R.id.ibtn_artist_info);
		emptyInfoButton.setOnClickListener(this);
	}
	
	private void bindArtist(final MediaParcelable item) {
		final String artistName = item.getArtistName();
		final String rcArtistId = item.getRcArtistId();
		final String myArtistId = item.getMyArtistId();
		// The my-artist id wins over the rc id; e.g. myArtistId "M1" and rcArtistId "R1" give
		// "M1", and an empty myArtistId gives "R1".
		final String artistId = (!TextUtils.isEmpty(myArtistId)) ? myArtistId : rcArtistId;

		// アーティスト名表示
        headerArtistText.setText(MediaUtils.getArtistName(appContext, artistName));
		emptyArtistText.setText(MediaUtils.getArtistName(appContext, artistName));
		// Starts from the hidden, disabled state; each branch below then sets the state it needs.
		updateFavoriteButton(false, false);

		final MyArtistManager myArtistManager = new MyArtistManager(appContext);
		
		// While the library is not ready, no local registration lookup is done; an id alone is
		// enough to offer the favourite button, and an entry without one is matched in the
		// background.
		if (isLibraryNotReady()) {
			emptyJacketLayout.setVisibility(View.GONE);
			if (!TextUtils.isEmpty(artistId)) {
				// IDがある場合
				// ※マイアーティストの登録状態がここではわからないので問答無用でお気に入り表示する
				updateFavoriteButton(false, true);
				
				if (emptyInfoButton != null) {
					emptyInfoButton.setVisibility(View.VISIBLE);
					emptyInfoButton.setTag(artistId);
				}
			} else {
				// IDがない場合
				updateFavoriteButton(false, false);
				if (emptyInfoButton != null) {
					emptyInfoButton.setVisibility(View.GONE);
				}
				// ここでマッチングを行う
				checkArtistRegistration(item);
			}
			return;
		}
		
		if (!TextUtils.isEmpty(artistId)) {
			// IDがある場合
			//   登録済み一覧に存在しなければ登録可
			currentMyArtist = myArtistManager.getArtistById(artistId);
			if (currentMyArtist == null) {
				emptyJacketLayout.setVisibility(View.GONE);
				if (emptyInfoButton != null) {
					emptyInfoButton.setVisibility(View.GONE);
				}
				
				updateFavoriteButton(false, false);
				
				// 登録済みマイアーティストに未登録の場合は
				// 楽曲メタ情報のアーティスト名をキーのID取得を試す
				checkArtistRegistration(item);
			} else {
				emptyJacketLayout.setVisibility(View.VISIBLE);
				updateFavoriteButton(true, true);
				
				if (emptyInfoButton != null) {
					emptyInfoButton.setVisibility(View.VISIBLE);
				}
				
				// Both checks can set the tag. In this branch artistId is non-empty, so the second
				// one always runs and the tag ends up as artistId.
				if (!TextUtils.isEmpty(currentMyArtist.getMyArtistId()) && emptyInfoButton != null) {
					emptyInfoButton.setTag(currentMyArtist.getMyArtistId());
				}
					
				if (!TextUtils.isEmpty(artistId) && emptyInfoButton != null) {
					emptyInfoButton.setTag(artistId);
				}
			}
		} else {
			// IDがない場合
			// 楽曲メタ情報のアーティスト名をキーのID取得を試す
			emptyJacketLayout.setVisibility(View.GONE);
			checkArtistRegistration(item);
		}
	}
	
	/**
	 * Three states: registered shows the filled icon, visible but disabled; registrable shows the
	 * toggle icon, enabled; anything else hides the button. Only the empty-view button is changed,
	 * not the header button.
	 */
	private void updateFavoriteButton(final boolean isRegistered, final boolean isEnabled) {
		// 現在の状態によってお気に入りボタンの表示を変更
		if (isRegistered) {
			// 登録済みアーティストの場合はOFFにできないようにしてマイアーティスト化済み状態で表示
			if (emptyFavoriteButton != null) {
				emptyFavoriteButton.setEnabled(false);
				emptyFavoriteButton.setImageResource(R.drawable.btn_library_fav);
				emptyFavoriteButton.setVisibility(View.VISIBLE);
				emptyFavoriteButton.invalidate();
			}
		} else {
			// 登録可否によってお気に入りボタンの表示非表示を切り替え
			if (isEnabled) {
				if (emptyFavoriteButton != null) {
					emptyFavoriteButton.setEnabled(true);
					emptyFavoriteButton.setImageResource(R.drawable.btn_library_unfav_selector);
					emptyFavoriteButton.setVisibility(View.VISIBLE);
					emptyFavoriteButton.invalidate();
				}
			} else {
				if (emptyFavoriteButton != null) {
					emptyFavoriteButton.setImageResource(R.drawable.btn_library_unfav_selector);
					emptyFavoriteButton.setVisibility(View.GONE);
					emptyFavoriteButton.setEnabled(false);
					emptyFavoriteButton.invalidate();
				}
			}
		}
	}
	
	/**
	 * 楽曲メタ情報のアーティスト名を使用してマイアーティストに登録されているかチェックを行う
	 * @param item MediaParcelable
	 */
	private void checkArtistRegistration(final MediaParcelable item) {
		// The match may use the network, so it runs in doInBackground. It writes the shared fields
		// artist and currentMyArtist, which onPostExecute reads on the UI thread.
		new AsyncTask<MediaParcelable, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(final MediaParcelable... item) {
				// Offline gives false, and onPostExecute then hides the favourite and info
				// buttons.
				if (!isNetworkAvailable()) {
					// オフラインの場合は制御を行わない
					return false;
				}
				
				final MediaParcelable currentItem = item[0];
				if (appContext != null) {
					final MyArtistManager myArtistManager = new MyArtistManager(appContext);
					// Without an rc id the artist is matched by name; with one, by both ids.
					if (TextUtils.isEmpty(currentItem.getRcArtistId())) {
						artist = myArtistManager.matchArtist(
								currentItem.getArtistId(), currentItem.getArtistName());
					} else {
						artist = myArtistManager.matchArtistById(
								currentItem.getArtistId(), currentItem.getRcArtistId());
					}
					
					// 登録済み一覧の取得
					if (artist != null) {
						// A matched artist is looked up again in the local registered list to tell
						// "registered" from "registrable".
						currentMyArtist = myArtistManager.getArtistById(artist.id);
					}
				}

				return (artist != null);
			}

			@Override
			protected void onPostExecute(final Boolean result) {
				// true means a match was found. currentMyArtist then picks the registered state or
				// the registrable state, and the info button gets the matched id as its tag.
				if (result) {
					// 登録IDを取得出来た場合は登録または解除可能
					if (currentMyArtist == null) {
						updateFavoriteButton(false, true);
					} else {
						updateFavoriteButton(true, true);
					}
					
					if (emptyInfoButton != null) {
						emptyInfoButton.setVisibility(View.VISIBLE);
						emptyInfoButton.invalidate();
					}
					
					if (artist != null && !TextUtils.isEmpty(artist.id)
							&& emptyInfoButton != null) {
						emptyInfoButton.setTag(artist.id);
					}
				} else {
					// 登録IDを取得できなければ追加不可
					updateFavoriteButton(false, false);
					if (emptyInfoButton != null) {
						emptyInfoButton.setVisibility(View.GONE);
						emptyInfoButton.invalidate();
					}
				}
			}
		}.execute(item);
	}

	private void initHeaderView() {
		final LayoutInflater inflater = layoutInflater;
		// Inflated with a null parent because the ListView adds it as a header itself; passing
		// false makes it non-selectable.
		headerView = inflater.inflate(
				R.layout.adapter_artistalbumlist_header_item, null);
		headerArtistText = (TextView) headerView.findViewById(R.id.text_artist);
		headerJacketLayout = (LinearLayout) headerView.findViewById(R.id.layout_jacket);
		final Drawable d = getResources().getDrawable(R.drawable.artistphoto_bgimg);
		MediaUtils.setRepeatTile(d);
		headerJacketLayout.setBackgroundDrawable(d);
		headerJacketImage = (ImageView) headerView.findViewById(R.id.image_jacket);
		headerFavoriteButton = (ImageButton) headerView.findViewById(R.id.img_favorite);
		headerFavoriteButton.setOnClickListener(this);
		headerInfoButton = (ImageButton) headerView.findViewById(R.id.ibtn_artist_info);
		headerInfoButton.setOnClickListener(this);
		
		getListView().addHeaderView(headerView, null, false);
		// Kept in step with the header added above.
		headerCount++;
	}
	
	//-----------------------------------------------------------
	//	マイアーティスト登録・解除処理
	//-----------------------------------------------------------
	
	@Override
	protected void registerMyArtist() {
		new AsyncTask<Void, Void, MyArtistManager.ResultCode>() {
			@Override
			protected MyArtistManager.ResultCode doInBackground(final Void... params) {
				final MyArtistManager myArtistManager = new MyArtistManager(appContext);
				
				// The match from checkArtistRegistration is reused when present; otherwise it is
				// done here with the same by-name or by-id rule.
				if (artist == null || TextUtils.isEmpty(artist.id)) {
					final MediaParcelable item = (MediaParcelable) getArguments().getParcelable("track_data");
					if (TextUtils.isEmpty(item.getRcArtistId())) {
						artist = myArtistManager.matchArtist(
								item.getArtistId(), item.getArtistName());
					} else {
						artist = myArtistManager.matchArtistById(
								item.getArtistId(), item.getRcArtistId());
					}
					
					// 登録済み一覧の取得
					if (artist != null) {
						currentMyArtist = myArtistManager.getArtistById(artist.id);
					}
				}
				
				// artist can still be null here if no match was found; registerArtist receives it
				// as is.
				return myArtistManager.registerArtist(artist);
			}
			
			@Override
			protected void onPostExecute(final MyArtistManager.ResultCode result) {
				final MediaParcelable item = (MediaParcelable) getArguments().getParcelable("track_data");
				
				dismissProgressDialog();
				BaseActivity activity = (BaseActivity) getActivity();
				// The progress dialog is closed first, so it is removed even when the activity is
				// gone and nothing else is shown.
				if (activity == null) {
					return;
				}
				
				switch (result) {
				case SUCCESS: // マイアーティスト登録完了時
					sendMyArtistLog(TAG);
					// Clearing ArtistListFragment.loaderReady after a change to the registration.
					ArtistListFragment.loaderReady = false;
					showToast(appContext.getString(R.string.myartist_regist_success,
							TextFormatter.truncate(
									MediaUtils.getArtistName(appContext, item.getArtistName()),
									getResources().getInteger(R.integer.myartist_regist_success))));
					// headerArtistText is null after onDestroyView, so the rebind runs only while
					// the view exists; bindArtist rereads the registration and redraws the
					// buttons.
					if (headerArtistText != null) {
						bindArtist(item);
					}
					break;
				case ERROR_MYARTIST_OVER: // 登録上限オーバー時
					showAlertDialog(433,
							R.string.dialog_title_confirm, R.string.myartist_regist_failure_over);
					break;
				case ERROR_CONNECTION_TIMEOUT: // 通信タイムアウト時
					// Timeout, socket timeout and offline dialogs all get registerDialogListener,
					// whose positive button calls registerMyArtist again.
					activity.showTimeoutDialog(registerDialogListener);
					break;
				case ERROR_SOCKET_TIMEOUT: // ソケットタイムアウト発生時
					activity.showSocketTimeoutDialog(registerDialogListener);
					break;
				case ERROR_OFFLINE:
					// オフライン時処理
					activity.showOfflineDialog(registerDialogListener);
					break;
				case ERROR_PASSWORD_UNMATCHED:
					// パスワード不整合時処理
					showLoginDialog(registerLoginListener, true);
					break;
				case ERROR_INVALID_SESSION:
					// セッション無効
					showLoginDialog(registerLoginListener, false);
					break;
				case ERROR_SERVER_RESPONSE:
					// サーバーエラー
					activity.showConnectionErrorDialog(appContext.getString(R.string.myartist_failure_server));
					break;
				case ERROR_EXCEPTION:
					// その他例外発生時
					activity.showOtherErrorDialog();
					break;
				default: // その他エラー発生時
					showToast(appContext.getString(R.string.myartist_regist_failure));
					break;
				}
			}
			
			@Override
			protected void onPreExecute() {
				showProgressDialog();
			}
		}.execute();
	}
	
	@Override
	protected void onDataRefresh() {
		new AsyncTask<Void, Void, MyArtistManager.ResultCode>() {
			@Override
			protected MyArtistManager.ResultCode doInBackground(final Void... params) {
				final MyArtistManager myArtistManager = new MyArtistManager(appContext);
				// Deletes by currentMyArtist's my-artist id, so currentMyArtist must already be
				// set by bindArtist, checkArtistRegistration or updateMember.
				return myArtistManager.deleteArtist(currentMyArtist.getMyArtistId());
			}
			
			@Override
			protected void onPostExecute(final MyArtistManager.ResultCode result) {
				final MediaParcelable item = (MediaParcelable) getArguments().getParcelable("track_data");
				
				dismissProgressDialog();
				BaseActivity activity = (BaseActivity) getActivity();
				if (activity == null) {
					return;
				}

				switch (result) {
				case SUCCESS: // マイアーティスト解除完了時
					// Same handling as a successful register, minus the log call, so the artist
					// list reloads and the buttons are redrawn.
					ArtistListFragment.loaderReady = false;
					showToast(appContext.getString(R.string.myartist_cancel_success,
							TextFormatter.truncate(
									MediaUtils.getArtistName(appContext, item.getArtistName()),
									getResources().getInteger(R.integer.myartist_cancel_success))));
					if (headerArtistText != null) {
						bindArtist(item);
					}
					break;
				case ERROR_CONNECTION_TIMEOUT: // 解除中タイムアウト発生時
					// Cancel failures pass cancelDialogListener and cancelLoginListener, so their
					// retry paths come back to onDataRefresh rather than registerMyArtist.
					activity.showTimeoutDialog(cancelDialogListener);
					break;
				case ERROR_SOCKET_TIMEOUT: // 解除中タイムアウト発生時
					activity.showSocketTimeoutDialog(cancelDialogListener);
					break;
				case ERROR_OFFLINE:
					// オフライン時処理
					activity.showOfflineDialog(cancelDialogListener);
					break;
				case ERROR_PASSWORD_UNMATCHED:
					// パスワード不整合時処理
					showLoginDialog(cancelLoginListener, true);
					break;
				case ERROR_INVALID_SESSION:
					// セッション無効
					showLoginDialog(cancelLoginListener, false);
					break;
				case ERROR_SERVER_RESPONSE:
					// サーバーエラー
					activity.showConnectionErrorDialog(appContext.getString(R.string.myartist_failure_server));
					break;
				case ERROR_EXCEPTION:
					// その他例外発生時
					activity.showOtherErrorDialog();
					break;
				default: // その他エラー発生時
					showToast(appContext.getString(R.string.myartist_cancel_failure));
					break;
				}
			}
			
			@Override
			protected void onPreExecute() {
				showProgressDialog();
			}
		}.execute();
	}
	
	@Override
	public void updateMember(final Member member, final boolean result) {
		super.updateMember(member, result);
		
		// Posted to the inherited handler, so the work runs after the base class's updateMember
		// has returned.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// When result is false, a pending browser-login request (1 register, 2 unregister)
				// is resumed. With none pending, the artist is looked up by rc id, then by name.
				if (!result) {
					switch (pendingRequestCode) {
					case 1:
						registerMyArtist();
						break;
					case 2:
						onDataRefresh();
						break;
					default:
						final MediaParcelable item = (MediaParcelable) getArguments().getParcelable("track_data");
						
						final MyArtistManager myArtistManager = new MyArtistManager(appContext);
						// データベースから取得
						final String artistId = item.getRcArtistId();
						// An empty rc id skips the id lookup, so currentMyArtist keeps its
						// previous value unless the name lookup below replaces it.
						if (!TextUtils.isEmpty(artistId)) {
							currentMyArtist = myArtistManager.getArtistById(artistId);
						}
						
						// アーティスト名にてマッチング
						if (currentMyArtist == null) {
							currentMyArtist = myArtistManager.getArtistByName(item.getArtistName());
						}
						
						// With no registered match, the register dialog is shown and the method
						// returns early, so pendingRequestCode is not reset here.
						if (currentMyArtist == null) {
							// 保留中のリクエストは残したまま終了する
							showRegisterArtistDialog(item.getArtistName());
							return;
						}
						bindArtist(item);
						break;
					}
				} else {
					final MediaParcelable item = (MediaParcelable) getArguments().getParcelable("track_data");
					if (item != null) {
						bindArtist(item);
					}
				}
				// Every path that reaches this line clears the pending request, so a later
				// updateMember does not repeat it.
				pendingRequestCode = -1;
			}
		});
	}
	
	/**
	 * ログインダイアログ表示
	 * @param listener ログインイベントリスナー
	 * @param isPasswordFailure パスワード不一致の場合 True
	 */
	private void showLoginDialog(final LoginDialogFragment.LoginListener listener, final boolean isPasswordFailure) {
		final LoginDialogFragment dialog = new LoginDialogFragment();
		dialog.setListener(listener);
		Bundle args = new Bundle();
		args.putBoolean("password_failed", isPasswordFailure);

        // ブラウザーログインに使用されるパラメータ
        args.putInt("browser_login_from", 6);
		dialog.setArguments(args);
		
		// The dialog is shown only while the fragment is resumed and attached; otherwise it is
		// built but never shown.
		if (isResumed() && getFragmentManager() != null) {
			dialog.show(getFragmentManager(), "login_dialog_fragment");
		}
	}
	
	/**
	 * メールアドレスでログイン実行
	 * @param mailAddress ログインに使用するメールアドレス
	 * @param register 登録 True / 解除 False
	 */
	private void loginWithMailAddress(final String mailAddress, final boolean register, final boolean isAutoLogin) {
		new AsyncTask<String, Void, LoginHelper.LoginResult>() {
			@Override
			protected LoginHelper.LoginResult doInBackground(final String... params) {
				final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
				// The stored member registration id goes to signIn along with the address and the
				// "MAILADDRESS" method.
				String memberRegistrationId = settings.getString("key_alvono_member_registration_id", "");
				LoginHelper loginHelper = new LoginHelper(appContext);
				return loginHelper.signIn(memberRegistrationId, params[0], "MAILADDRESS", isAutoLogin);
			}
			
			@Override
			protected void onPostExecute(final LoginHelper.LoginResult result) {
				dismissProgressDialog();
				
				BaseActivity activity = (BaseActivity) getActivity();
				if (activity == null) {
					return;
				}
				
				// register picks the flow: success retries registerMyArtist or onDataRefresh, and
				// a failed account reopens login with the matching listener. Other results not
				// listed are ignored.
				switch (result) {
				case SUCCESS:
					if (register) {
						registerMyArtist();
					} else {
						onDataRefresh();
					}
					break;
				case ERROR_ACCOUNT_FAILED:
					if (register) {
						showLoginDialog(registerLoginListener, true);
					} else {
						showLoginDialog(cancelLoginListener, true);
					}
					break;
				case ERROR_SERVER_RESPONSE:
					activity.showConnectionErrorDialog(appContext.getString(R.string.myartist_failure_server));
					break;
				case ERROR_EXCEPTION:
					activity.showOtherErrorDialog();
					break;
				default:
					// 他エラーの場合は何もしない
					break;
				}
			}
			
			@Override
			protected void onPreExecute() {
				showProgressDialog();
			}
		}.execute(mailAddress);
	}
	
	private void releaseViews() {
		// The adapter is released before being nulled; the null is what onMediaLoaded checks to
		// drop late loader results.
		if (adapter != null) {
			adapter.release();
			adapter = null;
		}
		headerView  = null;
	    headerArtistText  = null;
	    headerFavoriteButton  = null;
	    headerInfoButton  = null;
	    headerJacketLayout  = null;
	    headerJacketImage = null;
	    emptyRootLayout = null;
	    emptyTextView = null;
	    emptyArtistText = null;
	    emptyFavoriteButton = null;
	    emptyJacketLayout  = null;
	    emptyJacketImage = null;
	    emptyInfoButton  = null;
	}
	
}
