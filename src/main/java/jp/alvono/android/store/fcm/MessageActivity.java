/*
 * Shows a received push message in a dialog whose WebView renders the message HTML, and acts on
 * the user's choice. onCreate copies the intent extras into fragment arguments, and the fragment
 * reads them back in onCreateDialog. Dismissing the dialog finishes the activity, and onStop
 * dismisses it, so the activity lives only while the dialog is shown. A later intent replaces the
 * html, url, message id, notification id and title of a showing dialog. The positive button opens
 * either the url in a browser or the my-artist list, then may cancel the notification and sends an
 * open log.
 */
package jp.alvono.android.store.fcm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.WazaBe.HoloEverywhere.ProgressBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import jp.alvono.android.store.MyPageActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.conn.core.DeviceInfo;
import jp.alvono.android.store.dialog.BaseDialogFragment;
import jp.alvono.android.store.util.Logger;

public class MessageActivity extends SherlockFragmentActivity {

    private static final String TAG = "FCMMessageActivity";

	/**
	 * Created in onCreate before any onStop or onNewIntent can use it.
	 */
	MessageDialogFragment dialogFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.logDebug(TAG, "onCreate()");

		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String html = intent.getStringExtra("html");
		String url = intent.getStringExtra("url");
		String permission = intent.getStringExtra("fcm_permission");
		String artistId = intent.getStringExtra("fcm_artist_id");
		String affiliateMyArtist = intent.getStringExtra("fcm_affiliate_my_artist");
		// With permission "3" an empty url is left empty, and that empty url is what sends the
		// positive button to the my-artist list instead of a browser.
		if ((TextUtils.isEmpty(url)) && !permission.equalsIgnoreCase("3")) {
			url = FcmUtils.getDefaultUrl(this);
		}
		String messageId = intent.getStringExtra("message_id");
		// -1 when the extra is absent; the value is only used to cancel a notification.
		int notificationId = intent.getIntExtra("notification_id", -1);

		Bundle args = new Bundle();
		args.putString("key_url", url);
		args.putString("key_html", html);
		args.putString("key_message_id", messageId);
		args.putInt("key_notification_id", notificationId);
		args.putString("key_permission", permission);
		args.putString("key_arist_id", artistId);
		args.putString("key_affiliate_code", affiliateMyArtist);
		dialogFragment = new MessageDialogFragment();
		dialogFragment.setArguments(args);
		// Any dismissal, by a button or by onStop, finishes the activity through this listener.
		dialogFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		dialogFragment.show(getSupportFragmentManager(), TAG);
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (dialogFragment != null) {

			// dismissAllowingStateLoss is needed because onStop can come after
			// onSaveInstanceState, and there a plain dismiss throws IllegalStateException.
			dialogFragment.dismissAllowingStateLoss();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Logger.logDebug(TAG, "onNewIntent()");

		String html = intent.getStringExtra("html");
		String url = intent.getStringExtra("url");
		String permission = intent.getStringExtra("fcm_permission");
		// Same url defaulting as onCreate. A new intent does not change the fragment's permission,
		// artist id or affiliate code; only the values passed to updateContent change.
		if ((TextUtils.isEmpty(url)) && !permission.equalsIgnoreCase("3")) {
			url = FcmUtils.getDefaultUrl(this);
		}
		String messageId = intent.getStringExtra("message_id");
		int notificationId = intent.getIntExtra("notification_id", -1);

		// The title is built here because updateContent only sets the text it is given.
		String title = getApplicationContext().getString(R.string.fcm_dialog_title, MessageService.getPermissionTitle(getApplicationContext(), permission));
        dialogFragment.updateContent(html, url, messageId, notificationId, title);
    }

	private static void sendMessageOpen(Context context, String messageId) {
		Logger.logDebug(TAG, "sendMessageOpen()");

		String memberId = PreferenceManager.getDefaultSharedPreferences(context).getString("key_alvono_member_registration_id", null);

		FcmClient.setLastMessageId(memberId);

        Logger.logDebug(TAG, "MessageId:--" + messageId);
        // Only the part before the first underscore is sent, e.g. "123_4" gives "123"; an id with
        // no underscore is sent whole.
        String[] tokens = messageId.split("_");
        String tMessageId = tokens[0];
        Logger.logDebug(TAG, "tMessageId:--" + tMessageId + "--MessageId" + messageId);

		FcmClient client = new FcmClient(context);
		client.sendOpenLog(tMessageId);
	}

	/**
	 * Holds the message state read from the arguments and later replaced by updateContent. context
	 * is the application context, so every startActivity from here adds FLAG_ACTIVITY_NEW_TASK,
	 * which a non-activity context requires.
	 */
	public static class MessageDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {
		private String url;
		private String html;
		private String messageId;
		private int notificationId = -1;
		private Context context;
		private WebView webView;
		private TextView titleView;

		private DialogInterface.OnDismissListener dismissListener;

		private String permission;
		private String artistId;
		private String affiliateCode;

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			context = activity.getApplicationContext();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Logger.logDebug(TAG, "onCreateDialog()");

			Bundle arguments = getArguments();
			if (arguments != null) {
				url = arguments.getString("key_url");
				html = arguments.getString("key_html");
				messageId = arguments.getString("key_message_id");
				notificationId = arguments.getInt("key_notification_id");
				permission = arguments.getString("key_permission");
				artistId = arguments.getString("key_arist_id");
				affiliateCode = arguments.getString("key_affiliate_code");
			}

			AlertDialog.Builder builder = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
			} else {
				builder = new AlertDialog.Builder(getActivity());
			}

			String title = context.getString(R.string.fcm_dialog_title, MessageService.getPermissionTitle(context, permission));
			titleView = new TextView(context);
			titleView.setText(title);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			titleView.setTextColor(getResources().getColor(R.color.font_color_white));
			titleView.setMaxLines(2);
			titleView.setSingleLine(false);
			titleView.setEllipsize(TextUtils.TruncateAt.END);
			int padding = getResources().getDimensionPixelSize(R.dimen.padding_alert_dialog_message);
			titleView.setPadding(padding,padding,padding,padding);
			builder.setCustomTitle(titleView);

			View view = getActivity().getLayoutInflater().inflate(R.layout.webview, null, false);
			webView = (WebView)view.findViewById(R.id.webview);
			
			ViewGroup.LayoutParams params = webView.getLayoutParams();
			// Wrap content lets the WebView's height follow the loaded message.
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

			final ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.loading);

			// DeviceInfo is a lazily created singleton; if nothing has created it yet, it is
			// created here with the hosting activity.
			if (!DeviceInfo.isCreated()) {
				DeviceInfo.createInstance(getActivity());
			}

			DeviceInfo.DeviceParams deviceParams = DeviceInfo.getInstance().getParams();
			String userAgent = deviceParams.getUserAgent();
			Logger.logDebug(TAG, "Original userAgent = " + userAgent);
			// String.replace swaps every occurrence. When the device id from DeviceParams differs
			// from the build model, each appearance of the model in the user agent becomes that
			// id; the OS version is handled the same way below.
			if(!deviceParams.getDeviceId(context).equals(Build.MODEL)){
				userAgent = userAgent.replace(Build.MODEL, deviceParams.getDeviceId(context));
			}
			if(!deviceParams.getOsVersion(context).equals(Build.VERSION.RELEASE)){
				userAgent = userAgent.replace(Build.VERSION.RELEASE, deviceParams.getOsVersion(context));
			}
			Logger.logDebug(TAG, "Final userAgent = " + userAgent);
			webView.getSettings().setUserAgentString(userAgent);

			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					progressBar.setVisibility(View.VISIBLE);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					progressBar.setVisibility(View.GONE);
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Every link tap goes to an external app. Returning true stops the WebView
					// from navigating, so the dialog keeps showing the message.
					openBrowser(url);
					return true;
				}
			});

			builder.setView(view);
			builder.setPositiveButton(R.string.dialog_label_show, MessageDialogFragment.this);
			builder.setNegativeButton(R.string.dialog_label_close, MessageDialogFragment.this);

			// With a null base URL the HTML is shown as inline content; the url field is used only
			// by the positive button.
			webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

			return builder.create();
		}

		public void updateContent(String html, String url, String messageId, int notificationId, String title) {
			Logger.logDebug(TAG, "loadData()");

	        // Content is replaced only while the dialog is showing; otherwise the call does
	        // nothing and the old values stay.
	        if (getDialog() != null && getDialog().isShowing()) {
				this.url = url;
				this.html = html;
				this.messageId = messageId;
				this.notificationId = notificationId;
				webView.loadDataWithBaseURL(null, this.html, "text/html", "utf-8", null);
				if (titleView != null) {
					titleView.setText(title);
				}
			}
		}

		public void setOnDismissListener(DialogInterface.OnDismissListener l) {
			dismissListener = l;
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			// Passes the dismissal on to the listener set by MessageActivity after the base
			// handling.
			super.onDismiss(dialog);
			if (dismissListener != null) {
				dismissListener.onDismiss(dialog);
			}
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case Dialog.BUTTON_POSITIVE:
				Logger.logDebug(TAG, "onclick() - BUTTON_POSITIVE");
				Logger.logDebug(TAG, "mPermission = " + permission);
				// The my-artist list opens only for permission "3" with no url, and receives the
				// artist id and affiliate code from the push. CLEAR_TOP brings an existing
				// instance forward instead of stacking another one.
				if (permission.equalsIgnoreCase("3") && TextUtils.isEmpty(url)) {
					try {
						Intent mIntent = new Intent(context , MyPageActivity.class);
						mIntent.setAction("jp.alvono.android.store.MyPageActivity.START_MYARTIST_LIST");
						mIntent.putExtra("fcm_artist_id", artistId);
						mIntent.putExtra("fcm_affiliate_my_artist", affiliateCode);
						mIntent.putExtra("push_my_artist", true);
						mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// If this start throws ActivityNotFoundException, the catch skips both the
						// notification cancel and the open log below.
						context.startActivity(mIntent);

						// The preference defaults to true. Only an explicit false removes the
						// notification, using the id received (-1 when none was given).
						boolean deleteNotification = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_gcm_notification_ongoing", true);
						if (deleteNotification == false) {
							NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
							notificationManager.cancel(notificationId);
						}
						sendMessageOpen(context, messageId);
					} catch (ActivityNotFoundException ae) {
					}
				} else {
					// openBrowser catches its own failure, so in this branch the notification
					// handling and the open log run even when no app can open the url.
					openBrowser(url);

					boolean deleteNotification = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_gcm_notification_ongoing", true);
					if (deleteNotification == false) {
						NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
						notificationManager.cancel(notificationId);
					}
					sendMessageOpen(context, messageId);
				}
				break;
			// Negative and neutral need no action: AlertDialog dismisses itself after a button
			// click, and that finishes the activity through the listener.
			case Dialog.BUTTON_NEGATIVE:
				break;

			case Dialog.BUTTON_NEUTRAL:
				break;
			default:
				break;
			}
		}

		/**
		 * Opens the url with ACTION_VIEW. When no app handles it, the failure is swallowed and
		 * nothing is shown.
		 */
		private void openBrowser(String url2) {
			Logger.logDebug(TAG, "startBrowser(), url = " + url2);

	        try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url2));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);

			} catch (ActivityNotFoundException ae) {
				return;
			}
		}
	}
}
