/*
 * Push notification settings screen that keeps FCM registration in step with four per-category
 * receive toggles. FcmSyncTask checks whether any category is enabled. If so and FCM is not yet
 * marked on, it turns FCM on. If none is enabled and FCM is marked on, it unregisters and polls
 * until registration ends. While the task runs, the toggle that started it is disabled; afterwards
 * the "ongoing" toggle is enabled only when FCM is marked on. onCreate starts one task per
 * category when already registered, and onPreferenceChange starts one when a category toggle
 * actually changes.
 */
package jp.alvono.android.store.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.WazaBe.HoloEverywhere.preference.Preference;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.fcm.FcmClient;
import jp.alvono.android.store.fcm.FcmUtils;
import jp.alvono.android.store.util.HomeMyArtistKeys;
import jp.alvono.android.store.util.Logger;

public class FCMSettingsFragment extends BasePreferenceFragment implements
		Preference.OnPreferenceChangeListener, HomeMyArtistKeys {

	/**
	 * Being a static nested class, it holds no reference to the fragment, only to the two
	 * preferences and the application context passed in.
	 */
	private static class FcmSyncTask extends AsyncTask<Void, Void, Void> {
		Preference preference;
		Context context;
		Preference ongoingPreference;

		public FcmSyncTask(Preference preference, Context context,
				Preference ongoingPreference) {
			this.preference = preference;
			this.context = context;
			this.ongoingPreference = ongoingPreference;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Keeps this toggle from being changed again until onPostExecute re-enables it.
			preference.setEnabled(false);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(100);
				// The decision uses the overall state, not just the toggle passed in, so every
				// task reaches the same outcome. The changed flag is set only when this task
				// itself flipped FCM on or off.
				Boolean isEnabled = FcmUtils.isAnyNotificationEnabled(context);
				boolean changed = false;
				if (isEnabled) {
					// まだオンになっていない場合にFCMを有効にする。
					if (!FcmUtils.isNewGcmReceive(context)) {
						FcmUtils.setNewGcmReceive(context, true);
						FcmUtils.prepareFcm(context, true);
						changed = true;
						Logger.logDebug("FCMSettingsFragment", "FCM on");
					}
				} else {
					// まだオフになっていない場合にFCMを無効にする。
					if (FcmUtils.isNewGcmReceive(context)) {
						FcmUtils.setNewGcmReceive(context, false);
						new FcmClient(context).unregister();
						changed = true;
						Logger.logDebug("FCMSettingsFragment", "FCM off");
					}
				}

				// FCMの処理が終わるのを待つ。
				while (changed && !isEnabled && FcmClient.isRegistered()) {
					Thread.sleep(500);
				}
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			preference.setEnabled(true);
			// The ongoing toggle is usable only while FCM is marked on.
			ongoingPreference
					.setEnabled(FcmUtils.isNewGcmReceive(context) ? true
							: false);
		}

	}

	/**
	 * Application context set in onAttach; getTitle and every FcmSyncTask rely on it.
	 */
	private Context context;

	@Override
	public boolean hasTitle() {
		return false;
	}

	@Override
	public String getTitle() {
		return context.getString(R.string.settings_title_fcm);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.context = activity.getApplicationContext();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logDebug("FCMSettingsFragment", "onCreate()");
		addPreferencesFromResource(R.xml.fcm_settings);

		// The four tasks differ only in which toggle each one disables while it runs.
		if (FcmClient.isRegistered()) {
			Preference myArtistPreference = findPreference("key_gcm_myartist_receive");
			new FcmSyncTask(myArtistPreference, context,
					findPreference("key_gcm_notification_ongoing")).execute();

			Preference recommendPreference = findPreference("key_gcm_recommend_receive");
			new FcmSyncTask(recommendPreference, context,
					findPreference("key_gcm_notification_ongoing")).execute();
			Preference newsAndCampaign = findPreference("key_gcm_news_campaign_receive");
			new FcmSyncTask(newsAndCampaign, context,
					findPreference("key_gcm_notification_ongoing")).execute();
			Preference news = findPreference("key_gcm_news_receive");
			new FcmSyncTask(news, context,
					findPreference("key_gcm_notification_ongoing")).execute();
		}

		// Listeners are attached whether or not FCM is registered, so later changes are still
		// handled.
		findPreference("key_gcm_myartist_receive").setOnPreferenceChangeListener(this);
		findPreference("key_gcm_recommend_receive").setOnPreferenceChangeListener(this);
		findPreference("key_gcm_news_campaign_receive")
				.setOnPreferenceChangeListener(this);
		findPreference("key_gcm_news_receive").setOnPreferenceChangeListener(this);
		findPreference("key_gcm_notification_ongoing")
				.setOnPreferenceChangeListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		getListView().setBackgroundResource(R.color.white);
		BaseActivity.fromPushSettings = false;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		Logger.logDebug("FCMSettingsFragment", "onPreferenceChange()");
		String key = preference.getKey();
		Logger.logDebug("FCMSettingsFragment", "preference key = " + key);
		if (key.equals("key_gcm_myartist_receive") || key.equals("key_gcm_recommend_receive")
				|| key.equals("key_gcm_news_campaign_receive") || key.equals("key_gcm_news_receive")) {

			// 変更があった場合のみイベント処理を行う。
			Boolean isPreviousValue = FcmUtils.isEnabledForKey(context, key);
			// Assumes these toggles deliver a Boolean value. Example: a category going from off to
			// on shows the registered toast and starts a sync for that key.
			Boolean isNewValue = (Boolean) newValue;

			if (isNewValue != isPreviousValue) {
				if (isNewValue) {
					showRegisteredMessage();
				} else {
					showUnregisteredMessage();
				}
				new FcmSyncTask(findPreference(key), context,
						findPreference("key_gcm_notification_ongoing")).execute();
			}
		} else if (key.equals("key_gcm_notification_ongoing")) {
			// 変更があった場合のみイベント処理を行う。
			boolean isPreviousValue = FcmUtils.isNotificationOngoing(context);
			// The ongoing toggle only shows a toast; it starts no sync task.
			boolean isNewValue = (Boolean) newValue;

			if (isPreviousValue != isNewValue) {
				if (isNewValue) {
					showRegisteredMessage();
				} else {
					showUnregisteredMessage();
				}
			}
		}
		// Always returning true lets every change be stored, including ones that triggered no
		// handling.
		return true;
	}

	private void showRegisteredMessage() {
		showToast(context.getString(R.string.settings_message_fcm_registered));
	}

	private void showUnregisteredMessage() {
		showToast(context.getString(R.string.settings_message_fcm_unregistered));
	}
}
