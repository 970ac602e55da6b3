package jp.alvono.android.store.fragment;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import java.util.ArrayList;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.DialogCallbacks;
import jp.alvono.android.store.util.RankingGenre;
import jp.alvono.android.store.util.StoreGenre;

/**
 * Genre screen with a push tab backed by a web fragment and a rankings tab backed by a ranking
 * fragment, both kept as hidden or shown children in child_container.
 */
public class StoreGenreTabFragment extends BaseFragment implements
		View.OnClickListener, DialogCallbacks.ResultCallback {

	private static final String TAG = StoreGenreTabFragment.class
			.getSimpleName();
	private static final String pushTag = StoreGenrePushFragment.TAG;
	private static final String rankingTag = StoreGenreRankingFragment.TAG;

	private Context context;

	private ArrayList<Button> tabButtons = new ArrayList<Button>();
	private StoreGenreRankingFragment rankingFragment;
	private StoreGenreWebFragment webFragment;
	private LinearLayout tabLayout;
	private TextView titleView;
	private String genreTitle = null;

	private int selectedTab = R.id.genre_tab_push;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity.getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_store_genre_tab,
				container, false);
		titleView = (TextView) view.findViewById(R.id.text_genre_title);
		Button box1 = (Button) view.findViewById(R.id.genre_tab_push);
		Button box2 = (Button) view.findViewById(R.id.genre_tab_rankings);
		box1.setOnClickListener(this);
		box2.setOnClickListener(this);
		tabButtons.clear();
		tabButtons.add(box1);
		tabButtons.add(box2);
		tabLayout = (LinearLayout) view
				.findViewById(R.id.store_genre_tab_layout);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Sets up the title and the first tab. If there are no arguments, no tab is selected and
		// no child is added.
		applyArguments();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		return;
	}

	private void applyArguments() {
		Bundle args = getArguments();
		if (args != null) {
			final String DEFAULT_TITLE = getString(R.string.store_genre_jpop);
			String title = args.getString("key_title");
			if (TextUtils.isEmpty(title)) {
				title = DEFAULT_TITLE;
			}

			if (!TextUtils.isEmpty(title)) {
				genreTitle = title;
				titleView.setText(title);
			}

			{
				// タブの選択状態、タブの有効状態を設定して終わる。
				int displayType = args.getInt("key_display_type", 0);
				// Display type 0 reselects the stored tab, which starts as the push tab. Any other
				// value forces rankings.
				if (displayType == 0) {
					selectTab(selectedTab);
				} else {
					selectTab(R.id.genre_tab_rankings);
				}
				updateTabStates(title, displayType);
				return;
			}
		}
	}

	private void updateTabStates(String title, int displayType) {
		// Enable both tabs first so that a tab disabled for an earlier genre does not stay
		// disabled.
		for (Button button : tabButtons) {
			button.setEnabled(true);
		}

		if (displayType == 0) {
			if (TextUtils.isEmpty(RankingGenre.getGenreKey(context, title))) {
				for (Button button : tabButtons) {
					if (button.getId() == R.id.genre_tab_rankings) {
						button.setEnabled(false);
					}
				}
				return;
			}
		} else { // ランキングタブ表示の場合
			if (TextUtils.isEmpty(StoreGenre.getGenreKey(context, title))) {
				for (Button button : tabButtons) {
					if (button.getId() == R.id.genre_tab_push) {
						button.setEnabled(false);
					}
				}
				return;
			} else {
				for (Button button : tabButtons) {
					if (button.getId() == R.id.genre_tab_push) {
						// The push tab stays enabled only for a genre that is not pop, hip
						// hop/R&B, rock or dance.
						button.setEnabled(isCustomGenre(title));
					}
				}
			}
		}
	}

	private void selectTab(int id) {
		selectedTab = id;
		for (Button button : tabButtons) {
			button.setSelected(button.getId() == id);
		}
		switch (id) {
		case R.id.genre_tab_push:
			showChildFragment(pushTag);
			break;
		case R.id.genre_tab_rankings:
			showChildFragment(rankingTag);
			break;
		}
	}

	/**
	 * Fallback order is the given url, then the genre url, then a basic url picked by server type.
	 * On the stage server, "00" is appended to the stored t value, so "abc" is sent as t=abc00.
	 */
	private String resolveUrl(String url, String genreKey) {
		if (TextUtils.isEmpty(url)) {
			url = AdvertisingHelper.getGenreUrl(context, genreKey);
		}
		// ステージサーバの場合、t パラメータを付加する。
		if (AdvertisingHelper.isStageServer(context) && !TextUtils.isEmpty(url)) {
			String tParameter = PreferenceStore.getTParameter(activity);
			if (!TextUtils.isEmpty(tParameter)) {
				tParameter += "00";
				url = Uri.parse(url).buildUpon()
						.appendQueryParameter("t", tParameter).build()
						.toString();
			}
		}

		if (TextUtils.isEmpty(url)) {
			url = context.getResources().getString(R.string.basic_url);
			if (AdvertisingHelper.isDevServer(context)) {
				url = context.getResources().getString(R.string.basic_url_test);
			} else if (AdvertisingHelper.isProductionServer(activity)) {
				url = context.getResources().getString(
						R.string.basic_url_official);
			}
		}

		return url;
	}

	private void showChildFragment(String tag) {
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		if (webFragment == null) {
			webFragment = (StoreGenreWebFragment) fm.findFragmentByTag(pushTag);
		}
		if (rankingFragment == null) {
			rankingFragment = (StoreGenreRankingFragment) fm
					.findFragmentByTag(rankingTag);
			if (rankingFragment != null) {
				rankingFragment.setGenreListener(this);
			}
		}

		// Existing children are hidden and shown rather than replaced. A child is treated as
		// existing only if the field is set and the manager still holds its tag.
		if (tag.equals(pushTag)) {
			if (webFragment != null
					&& fm.findFragmentByTag(pushTag) != null) {
				// 既に生成済みの場合
				if (rankingFragment != null
						&& fm.findFragmentByTag(rankingTag) != null) {
				    ft.hide(rankingFragment);
				}
				// リロードするか判定
				{
					Bundle args = webFragment.getArguments();
					String title = args.getString("key_title");
					// When the genre has changed since the web fragment was made, its url is
					// rebuilt from the genre. The empty url makes resolveUrl look up the genre
					// url.
					if (!TextUtils.isEmpty(genreTitle)
							&& !genreTitle.equals(title)) {
						String key = genreTitle;
						args.putString("key_url", resolveUrl("", key));
						args.putString("key_title", key);
					}
				}
				
				if (getActivity() instanceof BaseActivity) {
					BaseActivity curActivity = (BaseActivity)getActivity();
					curActivity.setCurrentFragment(webFragment);
				}
				ft.show(webFragment);
			} else {
				webFragment = new StoreGenreWebFragment();
				// This is the same Bundle this fragment holds, so the puts below also change this
				// fragment's own arguments.
				Bundle args = getArguments();
				String key = args.getString("key_title");
				String url = args.getString("key_link");
				if (!TextUtils.isEmpty(genreTitle)
						&& !genreTitle.equals(key)) {
					key = genreTitle;
					args.putString("key_title", key);
					url = "";
				}
				args.putString("key_url", resolveUrl(url, key));
				webFragment.setArguments(args);
				// The initial key_link is used only while the title still matches the current
				// genre.
				ft.add(R.id.child_container, webFragment, tag);
				ft.show(webFragment);
				if (rankingFragment != null
						&& fm.findFragmentByTag(rankingTag) != null) {
				    ft.hide(rankingFragment);
				}
			}
		} else if (tag.equals(rankingTag)) {
			if (rankingFragment != null
					&& fm.findFragmentByTag(rankingTag) != null) {
				// 既に生成済みの場合
				if (webFragment != null
						&& fm.findFragmentByTag(pushTag) != null) {
				    ft.hide(webFragment);
				}
				if (getActivity() instanceof BaseActivity) {
					BaseActivity curActivity = (BaseActivity)getActivity();
					curActivity.setCurrentFragment(rankingFragment);
				}
				ft.show(rankingFragment);
				rankingFragment.applyGenre(context, genreTitle);
			} else {
				rankingFragment = new StoreGenreRankingFragment();
				rankingFragment.setArguments(getArguments());
				// Ranking genre changes come back through onResult.
				rankingFragment.setGenreListener(this);
				ft.add(R.id.child_container, rankingFragment, tag);
				ft.show(rankingFragment);
				if (webFragment != null
						&& fm.findFragmentByTag(pushTag) != null) {
				    ft.hide(webFragment);
				}
			}
		}
		// Allowing state loss avoids an exception after state is saved, but then the tab switch
		// can be lost.
		ft.commitAllowingStateLoss();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		context = null;
		rankingFragment = null;
		webFragment = null;
		titleView = null;
		genreTitle = null;
	}

	@Override
	public boolean isChecked() {
		return true;
	}

	@Override
	public String getMemberId() {
		return getString(R.string.store_genre);
	}

	@Override
	public void onStart() {
		super.onStart();
	    ActionBar actionBar = getSherlockActivity().getSupportActionBar();
	    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	    actionBar.setTitle(context.getString(R.string.genre));
	}

	private void applyGenre(String genreKey, int displayType) {
		
		if (!TextUtils.isEmpty(genreKey) && titleView != null) {
			genreTitle = genreKey;
			titleView.setText(genreKey);
		}

		
		// Tab states are updated even when the key is empty and the title is left unchanged.
		updateTabStates(genreKey, displayType);
	}

	@Override
	public void onResult(int displayType, String genreTitle) {
		applyGenre(genreTitle, displayType);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.genre_tab_push:
			// Re-clicking the selected tab does nothing. Tab states are set for the target tab
			// before it is shown.
			if (selectedTab != R.id.genre_tab_push) {
				updateTabStates(genreTitle, 0);
				selectTab(v.getId());
			}
			break;
		case R.id.genre_tab_rankings:
			if (selectedTab != R.id.genre_tab_rankings) {
				updateTabStates(genreTitle, 1);
				selectTab(v.getId());
			}
			break;
		}
	}

	public void setGenreTitle(String title) {
		genreTitle = title;
		// Needs the view; call only between onCreateView and onDestroy.
		titleView.setText(title);
	}

	/**
	 * 表示種別に応じてタブを選択する。
	 */
	public void applyDisplayType(String title, int displayType) {
		
		if (displayType == 0) {
			// Type 0 keeps the current tab, which need not be push.
			selectTab(selectedTab);
		} else {
			selectTab(R.id.genre_tab_rankings);
		}
	}

	/**
	 * 各要素を引数に保持する。
	 */
	public void saveArguments(String title, int displayType, String key) {
		// Requires arguments to have been set.
		Bundle args = getArguments();
		args.putString("key_title", title);
		args.putInt("key_display_type", displayType);
		args.putString("key_genre", key);
	}

	/**
	 * 表示切り替えの際の処理すべてを行う。
	 */
	public void configure(String title, int displayType, String key) {
		// The title is set first so that showChildFragment, reached through applyDisplayType, sees
		// the new genre.
		setGenreTitle(title);
		applyDisplayType(title, displayType);
		saveArguments(title, displayType, key);
	}
	
	private boolean isCustomGenre(String genre){
	    return !TextUtils.equals(genre, getString(R.string.pop))
	        && !TextUtils.equals(genre, getString(R.string.hip_hop_r_b))
            && !TextUtils.equals(genre, getString(R.string.rock))
	        && !TextUtils.equals(genre, getString(R.string.dance));
	}
}
