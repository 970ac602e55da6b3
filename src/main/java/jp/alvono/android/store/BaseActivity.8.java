package jp.alvono.android.store;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.WazaBe.HoloEverywhere.Dialog;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import java.util.Calendar;
import java.util.List;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.conn.core.DeviceInfo;
import jp.alvono.android.store.fragment.MyArtistRegisterDialogFragment;
import jp.alvono.android.store.fragment.alarm.SoundPager;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.widget.RcSearchView;

import org.json.JSONObject;

/**
 * Base for the store's activities. It handles the drawer and search views, the push-promotion
 * dialog and its timing, and the lookup of codes from deep-link path segments and query values.
 */
public class BaseActivity extends SherlockFragmentActivity implements View.OnClickListener,
		MyArtistRegisterDialogFragment.MyArtistRegisterListener {

	// View
	/** Drawer layout. */
	protected DrawerLayout drawerLayout;
	/** Drawer toggle action. */
	private ActionBarDrawerToggle drawerToggle;
	/** Support search view. */
	protected RcSearchView searchView;

	protected boolean callbackRegistered = false;
	private BroadcastReceiver broadcastReceiver;

	protected Uri deepLinkUri = null;

	private String affiliateCode = null;

	private long lastCheckTime = 0;

	protected AnalyticsTracker analyticsTracker;

	/**
	 * Static, so the value outlasts this activity instance. It is set when the user leaves the
	 * dialog through the setup button.
	 */
	public static boolean fromPushSettings = false;

	private boolean isNextTimeFlagSet(){
		SharedPreferences lDefaultPreference = PreferenceManager.getDefaultSharedPreferences(this);

		String lIsSetTime = lDefaultPreference.getString("flag_on_push_notinext_time", null);
		// Only the exact string "true" counts. A missing key or any other value reads as false.
		if (lIsSetTime != null && lIsSetTime.equals("true")) {
			return true;
		}
		return false;
	}

	/**
	 * Does nothing when no JSON is stored under the key, and an unparsable value leaves the dialog
	 * unshown.
	 */
	private void showOnPushDialogFromPrefs() {
		if("on_push_model" == null || TextUtils.isEmpty("on_push_model")) return;
		SharedPreferences lPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		String lJsonString = lPrefs.getString("on_push_model", "");
		if (!TextUtils.isEmpty(lJsonString)) {
			try {
				JSONObject lObject = new JSONObject(lJsonString);
				String lTitle = lObject.optString("title_text");
				String lTitleColor = lObject.optString("title_color");
				String lMess = lObject.optString("mess_text");
				String lMessColor = lObject.optString("mess_color");

				// Only the first call builds the dialog from the stored JSON. Later calls re-show
				// that same instance, so changes to the stored texts are not picked up while this
				// activity lives.
				if(onPushDialog == null){
					showOnPushDialog(lTitle, lTitleColor, lMess, lMessColor);
				}else{
					// Re-showing is skipped while the dialog is already visible, so the view event
					// is logged once per appearance.
					if (!onPushDialog.isShowing()) {
						onPushDialog.show();
						AnalyticsTracker.getInstance().trackEvent(
								"Push_Promotion",
								"view",
								"view_push_promotion", 0);
					}
				}
			}
			catch (Exception e) {}
		}
	}

	private static boolean onPushFlag = false;
	private Dialog onPushDialog;
	public void showOnPushDialog(String lTitle, String lTitleColor, String lMess, String lMessColor) {
		// Each call builds a new dialog and replaces the field, so the listeners below always
		// dismiss the latest one.
		onPushDialog = new Dialog(this);
		onPushDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		onPushDialog.setContentView(R.layout.dialog_notice_info);
		onPushDialog.setCanceledOnTouchOutside(true);
		
		// Cancelling by touching outside or by Back counts as "next time": the timestamp and flag
		// are saved just as with the close and next-time buttons.
		onPushDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				saveOnPushNextTime();
				AnalyticsTracker.getInstance().trackEvent(
						"Push_Promotion",
						"item_click",
						"click_push_outside", 0);
			}
		});
		
		TextView lTextTitle = (TextView) onPushDialog.findViewById(R.id.text_title);
		TextView lTextContent = (TextView) onPushDialog.findViewById(R.id.text_content);
		ImageView lButtonClose = (ImageView) onPushDialog.findViewById(R.id.imgClose);
		Button lButtonSetup = (Button) onPushDialog.findViewById(R.id.btn_set_up);
		Button lButtonNextTime = (Button) onPushDialog.findViewById(R.id.btn_next_time);
		try {
			// Texts and colors are applied only when all four values are non-empty. Otherwise the
			// layout's own texts remain.
			if (!TextUtils.isEmpty(lTitle) && !TextUtils.isEmpty(lTitleColor)
					&& !TextUtils.isEmpty(lMess) && !TextUtils.isEmpty(lMessColor)) {
				// The two-character sequence ¥n in the stored text marks a line break and becomes
				// the platform line separator.
				lTitle = lTitle.replace("¥n", System.getProperty("line.separator"));
				lTextTitle.setText(lTitle);
				// Color.parseColor throws on an unparsable color. The catch below then skips
				// show() and the view event, even though the title text may already be set.
				lTextTitle.setTextColor(Color.parseColor(lTitleColor));

				lMess = lMess.replace("¥n", System.getProperty("line.separator"));
				lTextContent.setText(lMess);
				lTextContent.setTextColor(Color.parseColor(lMessColor));
			}

			lButtonClose.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					onPushDialog.dismiss();
					saveOnPushNextTime();
					AnalyticsTracker.getInstance().trackEvent(
							"Push_Promotion",
							"item_click",
							"click_push_close", 0);
				}
			});

			lButtonSetup.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onPushDialog.dismiss();
					// The setup path does not call saveOnPushNextTime, so no timestamp or flag is
					// stored when the user goes to settings.
					fromPushSettings = true;
					startActivity(new Intent(getApplicationContext(), SettingsActivity.class));

					AnalyticsTracker.getInstance().trackEvent(
							"Push_Promotion",
							"item_click",
							"click_push_setting", 0);

				}
			});

			lButtonNextTime.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onPushDialog.dismiss();
					saveOnPushNextTime();
					AnalyticsTracker.getInstance().trackEvent(
							"Push_Promotion",
							"item_click",
							"click_push_next", 0);
				}
			});
			onPushDialog.show();

			AnalyticsTracker.getInstance().trackEvent(
					"Push_Promotion",
					"view",
					"view_push_promotion", 0);

		}
		catch (Exception e) {
			Logger.logError("Ex", e.toString());
		}
	}

	/**
	 * オンプッシュ
	 * Stores the current time and the "next time" flag.
	 */
	public void saveOnPushNextTime() {
		Context lContext = getApplicationContext();
		if (lContext != null) {
			SharedPreferences.Editor lEditor = PreferenceManager.getDefaultSharedPreferences(
					lContext).edit();
			lEditor.putLong("key_update_on_push_noti_time", getCurrentTimeMillis());
			lEditor.putString("flag_on_push_notinext_time", "true");
			// commit writes synchronously, so a shouldShowOnPushDialog call right after already
			// sees the new timestamp.
			lEditor.commit();
		}

	}

	/**
	 * Return time in ms from 1970/1/1.
	 *
	 * @return
	 */
	public long getCurrentTimeMillis() {
		Calendar lCalendar = Calendar.getInstance();
		return lCalendar.getTimeInMillis();
	}

	/**
	 * オンプッシュ
	 * 時間計算
	 * @param pLastTime
	 * @return
	 */
	private boolean isUpdateDue(long pLastTime) {
		Calendar lCurrentTime = Calendar.getInstance();
		Calendar lCalendar = Calendar.getInstance();

		lCalendar.setTimeInMillis(pLastTime);
		// The stored time is snapped to 06:00:00.000 of its own day before days are added. Stamps
		// taken at 23:50 and at 00:10 the next morning snap to 06:00 on different days, a full day
		// apart though only 20 minutes separate them.
		lCalendar.set(Calendar.HOUR_OF_DAY, 6);
		lCalendar.set(Calendar.MINUTE, 0);
		lCalendar.set(Calendar.SECOND, 0);
		lCalendar.set(Calendar.MILLISECOND, 0);
		lCalendar.add(Calendar.DATE, R.string.onpush_dialog_update_day);

		// The due check counts from the exact computed moment on, so reaching that moment counts
		// as well as passing it.
		return lCalendar.before(lCurrentTime) || lCalendar.equals(lCurrentTime);
	}

	/**
	 * オンプッシュ
	 * True when a time has been stored and its update time has not been reached yet.
	 * @return
	 */
	public boolean shouldShowOnPushDialog() {
		SharedPreferences lDefaultPrefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		// The key is written only by saveOnPushNextTime, on close, cancel or next time.
		long lLastCheckTime = lDefaultPrefs.getLong("key_update_on_push_noti_time", -1);

		// A missing timestamp reads as -1 and makes this false. It is true only while a stored
		// time exists and its due moment has not been reached.
		return lLastCheckTime >= 0
				&& !isUpdateDue(lLastCheckTime);
	}

	protected TextView badgeView = null;
	protected RcSearchView fullSearchView = null;
	protected ImageView downloadIcon = null;
	protected LinearLayout contentLayout = null;
	protected RelativeLayout bottomContainer = null;

	/**
	 * Returns the code for the music type found in the path segments.
	 *
	 * @param type
	 * @return
	 */
	private String resolveMusicCategoryCode(List<String> type) {
		// The first match wins in this order. With no known type the fallback code is returned,
		// never null.
		if (type.contains(getResources().getString(R.string.external_music_uta_type))) {
			return "5006136003";
		}
		else if (type.contains(getResources().getString(R.string.external_music_voice_type))) {
			return "5006136004";
		}
		else if (type.contains(getResources().getString(R.string.external_music_video_type))) {
			return "5006136005";
		}
		else if (type.contains(getResources().getString(R.string.external_music_rbt_type))) {
			return "5006136007";
		}
		return "5006136001";
	}

	/**
	 * Returns the code for the special feature found in the path segments.
	 *
	 * @param features
	 * @return
	 */
	private String resolveSpecialCode(List<String> features) {
		// Returns null when none of the listed features appear, so callers must handle null.
		if (features.contains(getResources().getString(R.string.special_1001))) {
			return "5006137001";
		}
		else if (features.contains(getResources().getString(R.string.special_1005))) {
			return "5006137002";
		}
		else if (features.contains(getResources().getString(R.string.special_1136))) {
			return "5006137003";
		}
		else if (features.contains(getResources().getString(R.string.special_11207827))) {
			return "5006137004";
		}
		else if (features.contains(getResources().getString(R.string.special_1002))) {
			return "5006137005";
		}
		return null;
	}

	/**
	 * Returns the code for the ranking period and type found in the path segments.
	 *
	 * @param rankings
	 * @return
	 */
	private String resolveRankingCode(List<String> rankings) {
		// Daily is checked before weekly, and with neither present the third block applies. A
		// matched period without a known type returns null rather than falling through to another
		// block.
		if (rankings.contains(getResources().getString(R.string.external_ranking_daily))) {
			if (rankings.contains(getResources().getString(R.string.external_ranking_single_type))) {
				return "5006138001";
			}
			else if (rankings.contains(getResources().getString(R.string.external_ranking_album_type))) {
				return "5006138004";
			}
			else if (rankings.contains(getResources().getString(R.string.external_ranking_video_type))) {
				return "5006138007";
			}
			else if (rankings.contains(getResources().getString(R.string.external_ranking_uta_type))) {
				return "5006138010";
			}
			else if (rankings.contains(getResources().getString(R.string.external_ranking_voice_type))) {
				return "5006138013";
			}
			else if (rankings.contains(getResources().getString(R.string.external_ranking_rbt_type))) {
				return "5006138016";
			}
		}
		else if (rankings.contains(getResources().getString(R.string.external_ranking_weekly))) {
			if (rankings.contains(getResources().getString(R.string.external_ranking_single_type))) {
				return "5006138002";
			}
			else if (rankings.contains(getResources().getString(R.string.external_ranking_album_type))) {
				return "5006138005";
			}
			else if (rankings.contains(getResources().getString(R.string.external_ranking_video_type))) {
				return "5006138008";
			}
			else if (rankings.contains(getResources().getString(R.string.external_ranking_uta_type))) {
				return "5006138011";
			}
			else if (rankings.contains(getResources().getString(R.string.external_ranking_voice_type))) {
				return "5006138014";
			}
			else if (rankings.contains(getResources().getString(R.string.external_ranking_rbt_type))) {
				return "5006138017";
			}
		}
		else {
			if (rankings.contains(getResources().getString(R.string.external_ranking_single_type))) {
				return "5006138003";
			}
			else if (rankings.contains(getResources().getString(R.string.external_ranking_album_type))) {
				return "5006138006";
			}
			else if (rankings.contains(getResources().getString(R.string.external_ranking_video_type))) {
				return "5006138009";
			}
			else if (rankings.contains(getResources().getString(R.string.external_ranking_uta_type))) {
				return "5006138012";
			}
			else if (rankings.contains(getResources().getString(R.string.external_ranking_voice_type))) {
				return "5006138015";
			}
			else if (rankings.contains(getResources().getString(R.string.external_ranking_rbt_type))) {
				return "5006138018";
			}
		}
		return null;
	}

	/**
	 * Returns the code for a search URI from its path, sort, type and target.
	 *
	 * @param path
	 * @param params
	 * @return
	 */
	private String resolveSearchCode(Uri path, String params) {
		String sort = getSortParam(path, params);
		String type = getTypeParam(path, params);
		String target = getTargetParam(path, params);
		List<String> searchPath = path.getPathSegments();

		// Artist and album path segments take precedence over the sort, type and target query
		// values. Only the sort value picks between their two codes.
		if (searchPath.contains(getString(R.string.external_search_artist_type))) {
			if (sort.equals(getString(R.string.external_search_seller_param))) {
				return "5006139102";
			}
			else {
				return "5006139101";
			}
		}
		else if (searchPath.contains(getString(R.string.external_search_album_type))) {
			if (sort.equals(getString(R.string.external_search_new_param))) {
				return "5006139302";
			}
			else {
				return "5006139301";
			}
		}
		else if (TextUtils.isEmpty(sort) && TextUtils.isEmpty(type) && TextUtils.isEmpty(target)) {
			return "5006139001";
		}
		else {
			// Type and target compare case-sensitively against upper-case literals. Any other
			// value falls to the final branch of each level.
			if (type.equals("SINGLE")) {
				if (target.equals("MUSIC")) {
					if (sort.equals(getResources().getString(R.string.external_search_seller_param))) {
						return "5006139205";
					}
					else if (sort.equals(getResources().getString(R.string.external_search_new_param))) {
						return "5006139206";
					}
					else {
						return "5006139204";
					}
				}
				else if (target.equals("TIEUP")) {
					if (sort.equals(getResources().getString(R.string.external_search_seller_param))) {
						return "5006139405";
					}
					else if (sort.equals(getResources().getString(R.string.external_search_new_param))) {
						return "5006139406";
					}
					else {
						return "5006139404";
					}
				}
				else {
					if (sort.equals(getResources().getString(R.string.external_search_seller_param))) {
						return "5006139005";
					}
					else if (sort.equals(getResources().getString(R.string.external_search_new_param))) {
						return "5006139006";
					}
					else {
						return "5006139004";
					}
				}
			}
			else if (type.equals("VIDEO")) {
				if (target.equals("MUSIC")) {
					if (sort.equals(getResources().getString(R.string.external_search_seller_param))) {
						return "5006139208";
					}
					else if (sort.equals(getResources().getString(R.string.external_search_new_param))) {
						return "5006139209";
					}
					else {
						return "5006139207";
					}
				}
				else if (target.equals("TIEUP")) {
					if (sort.equals(getResources().getString(R.string.external_search_seller_param))) {
						return "5006139408";
					}
					else if (sort.equals(getResources().getString(R.string.external_search_new_param))) {
						return "5006139409";
					}
					else {
						return "5006139407";
					}
				}
				else {
					if (sort.equals(getResources().getString(R.string.external_search_seller_param))) {
						return "5006139008";
					}
					else if (sort.equals(getResources().getString(R.string.external_search_new_param))) {
						return "5006139009";
					}
					else {
						return "5006139007";
					}
				}
			}
			else if (type.equals("RINGTONE")) {
				if (target.equals("MUSIC")) {
					if (sort.equals(getResources().getString(R.string.external_search_seller_param))) {
						return "5006139211";
					}
					else if (sort.equals(getResources().getString(R.string.external_search_new_param))) {
						return "5006139212";
					}
					else {
						return "5006139210";
					}
				}
				else if (target.equals("TIEUP")) {
					if (sort.equals(getResources().getString(R.string.external_search_seller_param))) {
						return "5006139411";
					}
					else if (sort.equals(getResources().getString(R.string.external_search_new_param))) {
						return "5006139412";
					}
					else {
						return "5006139410";
					}
				}
				else {
					if (sort.equals(getResources().getString(R.string.external_search_seller_param))) {
						return "5006139011";
					}
					else if (sort.equals(getResources().getString(R.string.external_search_new_param))) {
						return "5006139012";
					}
					else {
						return "5006139010";
					}
				}
			}
			else if (type.equals("VOICE")) {
				if (target.equals("MUSIC")) {
					if (sort.equals(getResources().getString(R.string.external_search_seller_param))) {
						return "5006139214";
					}
					else if (sort.equals(getResources().getString(R.string.external_search_new_param))) {
						return "5006139215";
					}
					else {
						return "5006139213";
					}
				}
				else if (target.equals("TIEUP")) {
					if (sort.equals(getResources().getString(R.string.external_search_seller_param))) {
						return "5006139414";
					}
					else if (sort.equals(getResources().getString(R.string.external_search_new_param))) {
						return "5006139415";
					}
					else {
						return "5006139413";
					}
				}
				else {
					if (sort.equals(getResources().getString(R.string.external_search_seller_param))) {
						return "5006139014";
					}
					else if (sort.equals(getResources().getString(R.string.external_search_new_param))) {
						return "5006139015";
					}
					else {
						return "5006139013";
					}
				}
			}
			else if (type.equals("RBT")) {
				if (target.equals("MUSIC")) {
					if (sort.equals(getResources().getString(R.string.external_search_seller_param))) {
						return "5006139217";
					}
					else if (sort.equals(getResources().getString(R.string.external_search_new_param))) {
						return "5006139218";
					}
					else {
						return "5006139216";
					}
				}
				else if (target.equals("TIEUP")) {
					if (sort.equals(getResources().getString(R.string.external_search_seller_param))) {
						return "5006139417";
					}
					else if (sort.equals(getResources().getString(R.string.external_search_new_param))) {
						return "5006139418";
					}
					else {
						return "5006139416";
					}
				}
				else {
					if (sort.equals(getResources().getString(R.string.external_search_seller_param))) {
						return "5006139017";
					}
					else if (sort.equals(getResources().getString(R.string.external_search_new_param))) {
						return "5006139018";
					}
					else {
						return "5006139016";
					}
				}
			}
			else {
				if (target.equals("MUSIC")) {
					if (sort.equals(getResources().getString(R.string.external_search_seller_param))) {
						return "5006139202";
					}
					else if (sort.equals(getResources().getString(R.string.external_search_new_param))) {
						return "5006139203";
					}
					else {
						return "5006139201";
					}
				}
				else if (target.equals("TIEUP")) {
					if (sort.equals(getResources().getString(R.string.external_search_seller_param))) {
						return "5006139402";
					}
					else if (sort.equals(getResources().getString(R.string.external_search_new_param))) {
						return "5006139403";
					}
					else {
						return "5006139401";
					}
				}
				else {
					if (sort.equals(getResources().getString(R.string.external_search_seller_param))) {
						return "5006139002";
					}
					else if (sort.equals(getResources().getString(R.string.external_search_new_param))) {
						return "5006139003";
					}
					else {
						return "5006139001";
					}
				}
			}
		}
	}

	private String getSortParam(Uri path, String params) {
		String sortParam = "";

		// The value is looked up only when the parameter name occurs somewhere in params.
		// Otherwise the empty string is returned, so callers can call equals on that path without
		// a null check.
		if (params.contains(getResources().getString(R.string.external_search_sort_param))) {
			sortParam = path.getQueryParameter(getResources().getString(
					R.string.external_search_sort_param));
		}

		return sortParam;
	}

	private String getTargetParam(Uri path, String params) {
		String targetParam = "";

		if (params.contains(getResources().getString(R.string.external_search_target_param))) {
			targetParam = path.getQueryParameter(getResources().getString(
					R.string.external_search_target_param));
		}

		return targetParam;
	}

	private String getTypeParam(Uri path, String params) {
		String typeParam = "";

		if (params.contains(getResources().getString(R.string.external_search_type_param))) {
			typeParam = path.getQueryParameter(getResources().getString(
					R.string.external_search_type_param));
		}

		return typeParam;
	}

	protected void showSoundSearchView() {
		// Child views are looked up only on the first switch from GONE to VISIBLE, so badgeView,
		// downloadIcon and fullSearchView stay null until then. bottomContainer must be set by
		// initSearchLayout first, or nothing happens.
		if(bottomContainer != null && bottomContainer.getVisibility() == View.GONE){
			bottomContainer.setVisibility(View.VISIBLE);
			badgeView = (TextView) bottomContainer
					.findViewById(R.id.sound_search_text_result);
			downloadIcon = (ImageView) bottomContainer
					.findViewById(R.id.sound_search_icon);
			fullSearchView = (RcSearchView) bottomContainer
					.findViewById(R.id.sound_search_text);
			fullSearchView.setActivity(this);
			bottomContainer.setOnClickListener(this);
		}
		// The content area is hidden whenever the search view is shown, even if the container was
		// already visible.
		if(contentLayout != null && contentLayout.getVisibility() == View.VISIBLE){
			contentLayout.setVisibility(View.GONE);
		}
	}

	protected void initSearchLayout() {
		if(bottomContainer == null){
			bottomContainer = (RelativeLayout) findViewById(R.id.search_layout_include);
		}
	}

	public void showSoundPager(int initPage, SoundPager.PagerListener listener) {
		// A pager that is already on top is reused and only its page changed, instead of stacking
		// a second one.
		if (isTopFragment(SoundPager.TAG)) {
			SoundPager pager = (SoundPager) getTopFragment();
			if (initPage != pager.onCloseRequested()) {
				pager.setCurrentPage(initPage);
			}
		}
		else {
			// The action-bar search view is collapsed before the pager takes over the screen.
			if (searchView != null) {
				searchView.collapseActionView();
			}

			FragmentManager fm = getSupportFragmentManager();
			// Popping inclusively from the bottom entry empties the whole back stack, so the new
			// pager is the only fragment on it.
			if (fm.getBackStackEntryCount() > 0) {
				FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(0);
				if (entry != null) {
					fm.popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
			}

			SoundPager pager = new SoundPager();
			pager.setListener(listener);
			Bundle args = new Bundle(1);
			args.putInt("init_page", initPage);
			pager.setArguments(args);
			showFragmentWithTag(pager, SoundPager.TAG);
		}
	}

	public void toggleDrawer() {
		// Assumes drawerToggle is set whenever drawerLayout is. The drawer toggles only while the
		// drawer indicator is enabled.
		if (drawerLayout != null && drawerToggle.isDrawerIndicatorEnabled()) {
			// isDrawerVisible is also true for a partly open drawer, which is then closed.
			if (drawerLayout.isDrawerVisible(Gravity.START)) {
				drawerLayout.closeDrawer(Gravity.START);
			}
			else {
				drawerLayout.openDrawer(Gravity.START);
			}
		}
	}

	/** Passes the member registration id and the device id to the crash reporter. */
	private void setCrashReportUserInfo() {
		String lMemberId = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("key_alvono_member_registration_id", "");
		String lDeviceId = DeviceInfo.getInstance().getTerminalInfo().getImei(this);
		// Each id is passed on only when non-empty, so a device without a member id still reports
		// its device id.
		if (!TextUtils.isEmpty(lMemberId)) {
			Logger.logInfo("AlvonoID ", lMemberId);
			com.b.a.a_2.a(getString(R.string.crashlytic_alvono_id), lMemberId);
			com.b.a.a_2.b(lMemberId);
		}
		if (!TextUtils.isEmpty(lDeviceId)) {
			Logger.logInfo("DeviceIMEI ", lDeviceId);
			com.b.a.a_2.a(getString(R.string.crashlytic_device_imei), lDeviceId);
			com.b.a.a_2.a(lDeviceId);
		}
	}

}
