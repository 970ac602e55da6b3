/*
 * Routes each incoming intent, at launch or through onNewIntent, to a store page, a fragment shown
 * over it, or a separate activity. handleStoreIntent branches on the intent action. VIEW intents
 * with the app-index scheme go to handleDeepLink, which maps the URI host and path segments to a
 * page index and an argument bundle. The URI of the last handled intent is kept in mUri so onStart
 * and onStop can record and end an app-index view for it. Static flags hold state across
 * instances; a pickup search that could not be expanded right away is retried once the window
 * gains focus.
 */
package jp.alvono.android.store;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import com.actionbarsherlock.view.MenuItem;

import java.util.List;

import jp.alvono.android.store.fragment.StoreFeatureWebFragment;
import jp.alvono.android.store.fragment.StoreGenreTabFragment;
import jp.alvono.android.store.fragment.StoreGenreWebFragment;
import jp.alvono.android.store.fragment.StorePager;
import jp.alvono.android.store.fragment.StorePushFragment;
import jp.alvono.android.store.fragment.StoreRankingFragment;
import jp.alvono.android.store.fragment.StoreTrendsListFragment;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.ExternalUrls;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.RankingGenre;
import jp.alvono.android.store.util.StoreGenre;

/**
 * Activity to store
 * 
 * <p>
 * Activity to display the page of the store.<br/>
 * </p>
 */
public class StoreActivity extends BaseActivity {

	private Uri mUri;
	/**
	 * Static, so these values are shared by every instance and outlive it. sShowTopPage is
	 * rewritten by readShowTopPage and by the fallback branch. sPendingPickupSearch is set when
	 * expandSearch returns false.
	 */
	private static boolean sShowTopPage = true, sSkipTopPage, sPendingPickupSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.Theme_RecoCommon_Store);
		applyOrientation();

		final Intent intent = getIntent();
		// onCreate and onNewIntent pass their intent through the same routing, so a reused
		// instance reacts to a new intent just as a fresh one does.
		handleStoreIntent(intent);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger.logDebug("StoreActivity", "onNewIntent");
		handleStoreIntent(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// mUri is null when the last intent carried no data, and no view is recorded then.
		if (mUri != null) {
			recordAppIndexView(mUri);
		}
		refreshMiniPlayer();
	}

	@Override
	protected void onStop() {
		// Ends the app-index view only for a URI that onStart could have recorded.
		if (mUri != null) {
			recordAppIndexEnd(mUri);
		}
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the loaders registered under ids 103 and 106 with this activity's loader
		// manager.
		getSupportLoaderManager().destroyLoader(103);
		getSupportLoaderManager().destroyLoader(106);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Retries the pickup search deferred in handleStoreIntent. The flag is cleared after this
		// one attempt, whatever expandSearch returns.
		if (sPendingPickupSearch && hasFocus) {
			expandSearch();
			sPendingPickupSearch = false;
		}
		super.onWindowFocusChanged(hasFocus);
	}

	private void readShowTopPage(Intent intent) {
		// Only an explicit false turns the top page off. An absent extra or a true extra sets
		// sShowTopPage to true.
		if (intent.hasExtra("show_top_page") && !intent.getBooleanExtra("show_top_page", true)) {
			sShowTopPage = false;
		} else {
			sShowTopPage = true;
		}
	}

	private void handleStoreIntent(Intent intent) {
		// A null intent does nothing. Otherwise mUri is overwritten every time, so a later intent
		// without data clears it.
		if (intent != null) {
			final String intentAction = intent.getAction();
			mUri = intent.getData();
			if (Intent.ACTION_VIEW.equals(intentAction)) {
				// Only VIEW data whose scheme equals the app-index scheme resource is treated as a
				// deep link. Any other data is just logged.
				if (mUri != null && mUri.getScheme().equals(getResources().getString(R.string.scheme_appindex))) {
					handleDeepLink(intent, intentAction, mUri, 0);
				} else {
					Log.e("StoreActivity", "No match for deep link " + mUri);
				}
			} else if (TextUtils.equals(intentAction, "action_start_recommend_list")) {
				int selectPage = intent.getIntExtra("key_value_select_page", 0);
				StorePushFragment fragment = new StorePushFragment();
				Bundle bundle = new Bundle();
				bundle.putInt("key_type_selected", selectPage);
				fragment.setArguments(bundle);
				showFragment(fragment);
			} else if (TextUtils.equals(intentAction, "action_start_ranking_list")) {
				String category = intent.getStringExtra("category");
				String genre = intent.getStringExtra("genre");
				String term = intent.getStringExtra("term");
				// For genre "ALL", ranking page 1 opens. The category, genre and term are passed
				// as arguments only when a category is given.
				if ("ALL".equals(genre)) {
					if (TextUtils.isEmpty(category)) {
						showStorePage(1);
						StoreRankingFragment.sSpinnerEventSkipped = true;
					} else {
						Bundle bundle = new Bundle();
						bundle.putString("genre", genre);
						bundle.putString("category", category);
						bundle.putString("term", term);
						showStorePage(1, bundle);
						StoreRankingFragment.sSpinnerEventSkipped = true;
					}
				} else {
					// For any other genre, ranking page 1 is shown underneath, then a genre tab
					// fragment with display type 1 and the ranking term is placed over it.
					readShowTopPage(intent);
					showStorePage(1);
					StoreGenreTabFragment fragment = new StoreGenreTabFragment();
					Bundle bundle = new Bundle();
					bundle.putString("key_title", RankingGenre.getGenreName(this, genre));
					bundle.putInt("key_display_type", 1);
					bundle.putString("key_genre", genre);
					bundle.putString("key_ranking_term", term);
					fragment.setArguments(bundle);
					showFragment(fragment);
				}
			} else if (TextUtils.equals(intentAction, "action_start_genre_list")) {
				readShowTopPage(intent);
				showStorePage(2);
				String genre = intent.getStringExtra("genre");
				// With an empty genre, only genre page 2 is shown.
				if (!TextUtils.isEmpty(genre)) {
					StoreGenreTabFragment fragment = new StoreGenreTabFragment();
					Bundle bundle = new Bundle();
					// Title lookup tries StoreGenre first, then RankingGenre when that returns
					// null.
					String genCategory = StoreGenre.getGenreName(this, genre);
					if (genCategory == null) {
						genCategory = RankingGenre.getGenreName(this, genre);
					}

					// If both lookups give no title, the extra is resolved as an advertising
					// genre: its title is fetched, then the key is looked up from that title in
					// StoreGenre and then RankingGenre.
					if (TextUtils.isEmpty(genCategory)) {
						genCategory = AdvertisingHelper.getGenreTitle(this, genre);
						genre = StoreGenre.getGenreKey(this, genCategory);
						if (TextUtils.isEmpty(genre)) {
							genre = RankingGenre.getGenreKey(this, genCategory);
						}
						// no key found for the title: fall back to the genre from the intent
						if (TextUtils.isEmpty(genre))
							genre = intent.getStringExtra("genre");
					}
					bundle.putString("key_title", genCategory);
					// Display type is 0 when the title maps back to a StoreGenre key and 1
					// otherwise.
					bundle.putInt("key_display_type", toDisplayType(genCategory));
					bundle.putString("key_genre", genre);
					fragment.setArguments(bundle);
					showFragment(fragment);

				}
			} else if (TextUtils.equals(intentAction, "action_start_activity_track_artist_list")) {
				sSkipTopPage = false;
				// -1 marks a missing page. It becomes 0 only when there is no track id; with a
				// track id, -1 is passed on.
				int selectPage = intent.getIntExtra("key_value_select_page", -1);
				final String trackId = intent.getStringExtra("track_id");
				if ((TextUtils.isEmpty(trackId))) {
					if (selectPage == -1) {
						selectPage = 0;
					}
				}

				final String musicId = intent.getStringExtra("music_id");
				final String artistId = intent.getStringExtra("artist_id");
				final String artistName = intent.getStringExtra("artist_name");
				final String albumId = intent.getStringExtra("album_id");

				Intent storeActivityIntent = null;
				// The top page is shown underneath and genreTrackPending is set, unless a genre or
				// feature web fragment is current, in which case it stays in place.
				if (!((currentFragment instanceof StoreGenreWebFragment) || (currentFragment instanceof StoreFeatureWebFragment))) {
					showStorePage(0);
					StorePager.genreTrackPending = true;
				}
				// First non-empty id wins, in order: track, music, artist id or name, album. If
				// all are empty, no activity is started.
				if (!TextUtils.isEmpty(trackId)) {
					storeActivityIntent = new Intent(this, StoreTrackArtistActivity.class);
					storeActivityIntent.putExtra("key_value_track_id", trackId);
					storeActivityIntent.putExtra("key_value_select_page", selectPage);
				} else if (!TextUtils.isEmpty(musicId)) {
					// Rereads the raw extra, so an absent page is sent here as -1, not the 0 that
					// selectPage holds at this point.
					int selectPage1 = intent.getIntExtra("key_value_select_page", -1);
					storeActivityIntent = new Intent(this, StoreTrackArtistActivity.class);
					storeActivityIntent.putExtra("key_value_music_id", musicId);
					storeActivityIntent.putExtra("key_value_select_page", selectPage1);
				} else if (!((TextUtils.isEmpty(artistId)) && TextUtils.isEmpty(artistName))) {
					storeActivityIntent = new Intent(this, StoreTrackArtistActivity.class);
					storeActivityIntent.putExtra("key_value_artist_id", artistId);
					storeActivityIntent.putExtra("key_value_artist_name", artistName);
					storeActivityIntent.putExtra("key_value_select_page", selectPage);
				} else if (!TextUtils.isEmpty(albumId)) {
					// The album branch sends no select page.
					storeActivityIntent = new Intent(this, StoreTrackArtistActivity.class);
					storeActivityIntent.putExtra("key_value_album_id", albumId);
				}
				if (storeActivityIntent != null) {
					// An explicit show_top_page of false adds FLAG_ACTIVITY_NO_HISTORY, so the
					// detail activity is not kept in the back stack after the user leaves it.
					if (intent.hasExtra("show_top_page") && !intent.getBooleanExtra("show_top_page", true)) {
						storeActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					}
					startActivity(storeActivityIntent);
				}
			} else if (TextUtils.equals(intentAction, "action_start_activity_search")) {
				sSkipTopPage = false;
				// The top page is shown underneath unless a feature web fragment is current.
				if (!(currentFragment instanceof StoreFeatureWebFragment)) {
					showStorePage(0);
				}
				final Intent searchIntent = new Intent(this, SearchActivity.class);
				searchIntent.putExtra(SearchManager.QUERY, intent.getStringExtra(SearchManager.QUERY));
				searchIntent.putExtra("search_conditions", intent.getStringExtra("search_conditions"));
				// Query and conditions are forwarded as given; the search type defaults to 0.
				searchIntent.putExtra("search_type", intent.getIntExtra("search_type", 0));
				if (intent.hasExtra("show_top_page") && !intent.getBooleanExtra("show_top_page", true)) {
					searchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				}
				startActivity(searchIntent);
			} else if (TextUtils.equals(intentAction, "action_start_pickup_search")) {

				showStorePage(0);

				// When expandSearch reports failure, the flag defers the search to
				// onWindowFocusChanged.
				sPendingPickupSearch = !expandSearch();
			} else if (TextUtils.equals(intentAction, "action_start_store_trend")) {
				readShowTopPage(intent);
				showStorePage(0);
				showFragment(new StoreTrendsListFragment());
			} else if (TextUtils.equals(intentAction, "action_start_store_feature")) {
				String featureUrl = null;
				// With no extras, featureUrl stays null and is still passed to the host checks.
				if (intent.getExtras() != null) {
					featureUrl = intent.getExtras().getString("url");
				}
				// Recognised URLs open in an in-app web fragment. Any other URL opens in the
				// browser, and the top page is shown behind it.
				if (ExternalUrls.isAlvonoHost(this, featureUrl) || ExternalUrls.isWizyUrl(this, featureUrl)) {
					// The top page is shown when the extra is absent or true, and skipped only on
					// an explicit false.
					if (!intent.hasExtra("show_top_page") || intent.getBooleanExtra("show_top_page", false)) {
						showStorePage(0);
					}
					showFragment(StoreFeatureWebFragment.newInstance(intent.getStringExtra("url")));
				} else {
					openBrowser(featureUrl);
					showStorePage(0);
				}
			} else {
				// Any other action, including null, opens the page from the extra (default 0) and
				// forces the top page on.
				int selectPage = intent.getIntExtra("key_value_select_page", 0);
				sShowTopPage = true;
				showStorePage(selectPage);
			}
		}
	}

	/**
	 * The bundle carries the action and page code to the page it opens. The selectPage argument is
	 * overwritten only for special-host links.
	 */
	private void handleDeepLink(Intent intent, final String intentAction, Uri uri, int selectPage) {

		final Bundle bundle = new Bundle();
		bundle.putString("key_action", intentAction);

		Log.i("StoreActivity", "URL: " + uri.toString());
		final String host = uri.getHost();
		Log.i("StoreActivity", "Host: " + host);
		// A URI without a host shows nothing and skips the final log.
		if (host == null) {
			return;
		}
		final List<String> segments = uri.getPathSegments();
		@SuppressWarnings("unused")
		final String query = uri.getQuery();
		Log.i("StoreActivity", segments.toString());
		final String affCode = getPageCode(uri);

		bundle.putString("aff", affCode);

		// requestAppFront runs only when the URI has a non-empty host, at least one path segment
		// and a non-null code.
		if (host.length() > 0 && segments.size() > 0) {
			if (affCode != null) {
				requestAppFront(affCode);
			}
		}

		// Both genre hosts open page 2 with the first segment as the title. Example: a
		// genre-ranking link whose second segment matches the weekly resource gets term "WEEKLY"
		// and display type 1; with no second segment it gets "DAILY".
		if (host.equals(getResources().getString(R.string.host_megaplus_genre)) || host.equals(getResources().getString(R.string.host_megaplus_genreranking))) {
			if (segments.size() > 0) {
				bundle.putString("title", segments.get(0));
				if (host.equals(getResources().getString(R.string.host_megaplus_genreranking))) {
					bundle.putInt("key_display_type", 1);
					String term;
					if (segments.size() > 1 && getString(R.string.external_gen_ranking_weekly).equals(segments.get(1))) {
						term = "WEEKLY";

					} else if (segments.size() > 1 && getString(R.string.external_gen_ranking_monthly).equals(segments.get(1))) {
						term = "MONTHLY";
					} else {
						term = "DAILY";
					}
					bundle.putString("key_ranking_term", term);
				} else {
					bundle.putInt("key_display_type", 0);
				}
			}
			showStorePage(2, bundle);
		} else if (host.equals(getResources().getString(R.string.host_megaplus_special))) {
			// The first segment is matched against five special resources, each mapped to a tab
			// index from 1 to 5. With no segments, nothing is shown.
			if (segments.size() > 0) {
				final StorePushFragment fragment = new StorePushFragment();
				Bundle bundle1 = new Bundle();
				bundle1.putString("aff", affCode);
				if (segments.get(0).equals(getString(R.string.special_1001))) {
					selectPage = 2;
				} else if (segments.get(0).equals(getString(R.string.special_1005))) {
					selectPage = 1;
				} else if (segments.get(0).equals(getString(R.string.special_1136))) {
					selectPage = 3;
				} else if (segments.get(0).equals(getString(R.string.special_11207827))) {
					selectPage = 4;
				} else if (segments.get(0).equals(getString(R.string.special_1002))) {
					selectPage = 5;
				} else {
					// unknown special page: open it as a feature web page
					final String pathDeepLink = host + uri.getPath();
					// The web page is keyed by host plus path. The return skips the push fragment
					// and the final log.
					bundle.putString("key_path_deep_link", pathDeepLink);
					StoreFeatureWebFragment fragment1 = StoreFeatureWebFragment.newInstance(pathDeepLink);
					fragment1.setArguments(bundle);
					showFragment(fragment1);
					return;
				}
				bundle1.putInt("key_type_selected", selectPage);
				fragment.setArguments(bundle1);
				showFragment(fragment);
			}
		} else if (host.equals(getResources().getString(R.string.host_megaplus_ranking))) {
			if (segments.size() > 0) {
				// The term is set only when a second segment exists.
				String category = toRankingCategory(segments.get(0));
				bundle.putString("category", category);
				if (segments.size() > 1) {
					String term = toRankingTerm(segments.get(1));
					bundle.putString("term", term);
				}
			}
			showStorePage(1, bundle);
		} else if (host.equals(getResources().getString(R.string.host_megaplus_top))) {
			// A top-host link opens page 0. Other hosts open no page.
			showStorePage(0, bundle);
		}
		Log.i("StoreActivity", "affCode: " + affCode);
	}

	private int toDisplayType(String title) {
		final String gres = StoreGenre.getGenreKey(getApplicationContext(), title);
		if (TextUtils.isEmpty(gres)) {
			return 1;
		} else {
			return 0;
		}
	}

	@Override
	protected boolean isPlayerFragmentActive() {
		// Always true for this activity.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// メニュー選択時の処理
		switch (item.getItemId()) {
		case R.id.action_menu_search:
			// The search item reloads the current page first. The base class still handles every
			// item afterwards.
			reloadCurrentPage();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void reloadCurrentPage() {
		if (getSupportFragmentManager() != null) {
			// A current feature web fragment reloads its initial page. Otherwise the pager found
			// by its tag refreshes its current tab, and nothing happens if no pager is found.
			if (currentFragment instanceof StoreFeatureWebFragment) {
				((StoreFeatureWebFragment) currentFragment).loadInitialPage();
			} else {
				final Fragment fragment = getSupportFragmentManager().findFragmentByTag(StorePager.TAG);
				if (fragment instanceof StorePager) {
					((StorePager) fragment).refreshCurrentTab();
				}
			}
		}
	}

	/**
	 * ランキングカテゴリーを取得する
	 * 
	 * @param category
	 *            ディープリンクからのカテゴリーを表す文字列
	 * @return ストアで使用されるカテゴリーID
	 */
	private String toRankingCategory(String category) {
		// Unmatched categories fall back to "ALVONO".
		String result = "ALVONO";

		// Exact, case-sensitive comparison with each resource string, checked in order; the first
		// match wins.
		if (category.equals(getResources().getString(R.string.external_ranking_single_type))) {
			result = "SINGLE";
		} else if (category.equals(getResources().getString(R.string.external_ranking_album_type))) {
			result = "ALBUM";
		} else if (category.equals(getResources().getString(R.string.external_ranking_video_type))) {
			result = "VIDEO";
		} else if (category.equals(getResources().getString(R.string.external_ranking_uta_type))) {
			result = "RINGTONE";
		} else if (category.equals(getResources().getString(R.string.external_ranking_voice_type))) {
			result = "VOICE";
		} else if (category.equals(getResources().getString(R.string.external_ranking_rbt_type))) {
			result = "RBT";
		}
		return result;
	}

	/**
	 * ランキング期間を取得する
	 * 
	 * @param term
	 *            ディープリンクからの期間を表す文字列
	 * @return ストアで使用される期間ID
	 */
	private String toRankingTerm(String term) {
		// Only the daily and weekly strings are matched, so any other term, unknown ones included,
		// becomes "MONTHLY". Genre-ranking links default to "DAILY" instead.
		if (term.equals(getResources().getString(R.string.external_ranking_daily))) {
			return "DAILY";
		} else if (term.equals(getResources().getString(R.string.external_ranking_weekly))) {
			return "WEEKLY";
		} else {
			return "MONTHLY";
		}
	}
}
