/*
 * Android service that handles FCM message intents. For the GET_MESSAGE action it either performs
 * silent maintenance (CMS refresh, information refresh, cache clear, marking secret information
 * opened) or shows a notification for one of four categories, the strings "0" to "3". Category "3"
 * loads an artist icon on an AsyncTask before showing; the others show at once. Each
 * notification's content intent targets this same service with action_fcm_open, so a tap re-enters
 * onStartCommand, which opens the URL or the my-artist screen and sends an open log through
 * FcmClient. Per-category display times kept in default SharedPreferences gate categories "1" and
 * "2" against 6:00 on the day of the last display.
 */
package jp.alvono.android.store.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;

import jp.alvono.android.store.MyPageActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.information.InformationLoader;
import jp.alvono.android.store.media.CmsCursorLoader;
import jp.alvono.android.store.permission.PermissionController;
import jp.alvono.android.store.permission.PermissionNames;
import jp.alvono.android.store.provider.cms.CmsQuery;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.ImageLoader;
import jp.alvono.android.store.util.Logger;

public class MessageService extends Service {

    /**
     * Service存在中にActivityを起動させるその他を実施する場合のハンドラー
     *
     * @param intent  Intent
     * @param flags   フラグ(未使用)
     * @param startId startId(未使用)
     * @return 再起動パラメータ
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On Android O and later the service goes foreground first, and a background thread drops
        // that state 5 seconds later; the start must come before the delayed stop so the timer has
        // something to remove.
        startForegroundNotice();
        stopForegroundDelayed();

        String action = intent.getAction();
        Logger.logDebug("FCMMessageService", "onStartCommand(), action = " + action);

        // ON/OFF共に全てのプッシュ通知が無効ならプッシュは処理しない
        if (!FcmUtils.isAnyNotificationEnabled(this)) {
            Logger.logDebug("FCMMessageService", "FCM disabled.");
            stopSelf();
        }

        //プッシュを即時実行
        else if ((getPackageName() + ".fcm.GET_MESSAGE").equals(action)) {
            String title = intent.getStringExtra("title");
            String html = intent.getStringExtra("html");
            String url = intent.getStringExtra("url");
            String artistId = intent.getStringExtra("fcm_artist_id");
            String permission = intent.getStringExtra("fcm_permission");
            String artistImg = intent.getStringExtra("fcm_artist_img");
            String artistName = intent.getStringExtra("fcm_artist_name");
            String affiliateMyArtist = intent.getStringExtra("fcm_affiliate_my_artist");
            String messageId = intent.getStringExtra("message_id");
            boolean dialogOff = intent.getBooleanExtra("dialog_off", false);
            // noSend marks a silent message: its maintenance flags are applied and no notification
            // is shown.
            boolean noSend = intent.getBooleanExtra("no_send", false);
            boolean cmsRefresh = intent.getBooleanExtra("cms_refresh", false);
            boolean clearCache = intent.getBooleanExtra("clear_cache", false);
            boolean refreshInfomation = intent.getBooleanExtra("information_refresh", false);
            ArrayList<String> informations = intent.getStringArrayListExtra("secret_information");
            // 0 is the default when the extra is absent.
            int noSendVersionCode = intent.getIntExtra("no_send_versioncode", 0);

            Logger.logDebug("FCMMessageService", "onStartCommand(), noSendVersionCode = " + noSendVersionCode);

            // This falls back to 0 when the app version code cannot be read, which keeps the
            // version check below from firing.
            int versionCode = 0;
            try {
                versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            } catch (Exception e) {
            }

            // A value of 0 means no limit. Example: a limit of 120 with an app version of 130
            // suppresses display, while 110 or 120 still shows it.
            if (noSendVersionCode != 0 && versionCode > noSendVersionCode) {
                // noSendVersionCodeの指定があった場合は再配信不要とする.
                noSend = true;
            }

            if (noSend) {
                Logger.logDebug("FCMMessageService", "not send message");
                // The open log is sent on the silent path only together with a CMS refresh; the
                // stored member registration id is put into lastMessageId first because FcmClient
                // reads that static field in its background task.
                if (cmsRefresh) {
                    refreshCms();
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                    String registerId = preferences.getString("key_alvono_member_registration_id", null);
                    FcmClient.setLastMessageId(registerId);
                    new FcmClient(this).sendOpenLog(messageId);
                }
                if (refreshInfomation) {
                    refreshInformation();
                }
                if (informations != null) {
                    openSecretInformation(informations);
                }
                if (clearCache) {
                    clearCache();
                }
                // 対象外の場合、プッシュ通知を表示しない
                stopSelf();
            } else {
                // Without a category the message is dropped; every later branch calls
                // equalsIgnoreCase on permission, so it must be non-null past this check.
                if (permission == null || TextUtils.isEmpty(permission)) {
                    // パーミッションがない場合、プッシュ通知を表示しない
                    stopSelf();
                } else if (isPermissionEnabled(permission)) {
                    // マイアーティストはアーティスト情報を含むため専用処理
                    if (permission.equalsIgnoreCase("3")) {
                        // アーティストのアイコンを読み込みたい
                        new NotificationIconTask(title,
                                url,
                                messageId,
                                permission,
                                artistId,
                                artistImg,
                                artistName,
                                affiliateMyArtist,
                                dialogOff,
                                html).execute();
                    } else {
                        // No icon is loaded for these categories, so bitmap is null and no large
                        // icon is set.
                        showNotification(title,
                                url,
                                messageId,
                                permission,
                                artistId,
                                artistImg,
                                artistName,
                                affiliateMyArtist,
                                dialogOff,
                                null,
                                html);
                    }
                } else {
                    // プッシュ通知がOFFに設定されている場合は表示しない
                    stopSelf();
                }
            }
        } else if ("action_fcm_open".equals(action)) {
            /* プッシュ通知からアプリもしくはブラウザを開く */
            final String permission = intent.getStringExtra("fcm_permission");
            // The tapped notification is cancelled unless the ongoing preference exists and is
            // true; a missing key therefore behaves like false.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            if (!sp.contains("key_gcm_notification_ongoing")) {
                int notificationId = intent.getIntExtra("notification_id", -1);
                NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                manager.cancel(notificationId);
            } else {
                Boolean notifyOngoing = sp.getBoolean("key_gcm_notification_ongoing", true);
                if (!notifyOngoing) {
                    int notificationId = intent.getIntExtra("notification_id", -1);
                    NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                    manager.cancel(notificationId);
                }
            }
            // showNotification leaves out the url extra only for a category "3" message that had
            // no url, so this branch opens the my-artist screen exactly for those; every other tap
            // opens a URL.
            if(permission.equalsIgnoreCase("3")
                    && TextUtils.isEmpty(intent.getStringExtra("url"))) {
                openMyArtistMessage(intent);
            } else {
                openMessageUrl(intent);
            }
        }
        // START_NOT_STICKY tells the system not to recreate the service after its process is
        // killed unless new start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Holds one message's fields, loads the artist image in the background and then calls the
     * public showNotification on the main thread with the result, which may be null.
     */
    private class NotificationIconTask extends AsyncTask<Void, Void, Bitmap> {
        private String title;
        private String url;
        private String messageId;
        private String permission;
        private String artistId;
        private String artistImageUrl;
        private String artistName;
        private String affiliateMyArtist;
        private boolean dialogOff;
        private String html;

        protected Bitmap doInBackground(Void... param) {

            Bitmap notifyBmp = null;
            // Any failure in loading or resizing yields null, so the notification is still shown,
            // just without a large icon.
            if (artistImageUrl != null && !TextUtils.isEmpty(artistImageUrl)) {
                try {
                    Resources res = getApplicationContext().getResources();
                    // The width is used for both dimensions, so the image is fit into a square
                    // whose side is the system large-icon width.
                    int width = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                    ImageLoader imageLoader = new ImageLoader();
                    Uri uri = Uri.parse(artistImageUrl);
                    notifyBmp = imageLoader.loadBitmapFromUrl(uri);
                    if(notifyBmp != null) {
                        notifyBmp = resizeBitmap(notifyBmp, width, width);
                    }
                } catch (Exception e) {
                    notifyBmp = null;
                }
            }
            return notifyBmp;
        }

        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            showNotification(title,
                    url,
                    messageId,
                    permission,
                    artistId,
                    artistImageUrl,
                    artistName,
                    affiliateMyArtist,
                    dialogOff,
                    bitmap,
                    html);
        }

        private NotificationIconTask(String title,
                                     String url,
                                     String messageId,
                                     String permission,
                                     String artistId,
                                     String artistImageUrl,
                                     String artistName,
                                     String affiliateMyArtist,
                                     boolean dialogOff,
                                     String html) {
            this.title = title;
            this.url = url;
            this.messageId = messageId;
            this.permission = permission;
            this.artistId = artistId;
            this.artistImageUrl = artistImageUrl;
            this.artistName = artistName;
            this.affiliateMyArtist = affiliateMyArtist;
            this.dialogOff = dialogOff;
            this.html = html;
        }
    }

    /**
     * Posts the notification when canShowNotification allows it, records the display time for the
     * category, and, unless dialogOff is set or a required permission is denied on API 23 and
     * later, also starts MessageActivity with the same fields plus the notification id. stopSelf
     * runs in every case, so this call ends the handling of a non-silent message.
     */
    public void showNotification(String title,
                                     String url,
                                     String messageId,
                                     String permission,
                                     String artistId,
                                     String artistImageUrl,
                                     String artistName,
                                     String affiliateMyArtist,
                                     boolean dialogOff,
                                     Bitmap bitmap,
                                     String html) {
        Logger.logDebug("FCMMessageService", "showNotification(), messageId = " + messageId);

        if (canShowNotification(getApplicationContext(), permission)) {
            int notificationId = showNotification(this,
                    title,
                    url,
                    messageId,
                    permission,
                    artistId,
                    artistImageUrl,
                    artistName,
                    affiliateMyArtist,
                    bitmap);
            Logger.logDebug("FCMMessageService", "showNotification(), permissionName = " + getPermissionTitle(getApplicationContext(), permission));
            // The time is saved only after a notification was posted, so the gate in
            // canShowNotification measures from the last one actually shown.
            saveLastTime(getApplicationContext(), permission);

            // ダイアログOFFの場合表示しない.
            if (dialogOff) {
                // Nothing
            } else {
                boolean isPermissionDenied = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // パーミッションチェック
                    isPermissionDenied = PermissionController.isPermissionDenied(this, PermissionNames.REQUIRED_PERMISSIONS);
                }

                // ダイアログ表示処理
                if (!isPermissionDenied) {
                    Intent messageIntent = new Intent(this, MessageActivity.class);
                    messageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    messageIntent.putExtra("title", title);
                    messageIntent.putExtra("html", html);
                    messageIntent.putExtra("url", url);
                    messageIntent.putExtra("message_id", messageId);
                    messageIntent.putExtra("notification_id", notificationId);
                    messageIntent.putExtra("fcm_artist_id", artistId);
                    messageIntent.putExtra("fcm_permission", permission);
                    messageIntent.putExtra("fcm_artist_name", artistName);
                    messageIntent.putExtra("fcm_artist_img", artistImageUrl);
                    messageIntent.putExtra("fcm_affiliate_my_artist", affiliateMyArtist);

                    startActivity(messageIntent);
                }
            }
        } else {
            Logger.logDebug("FCMMessageService", "ShowNotificationFailed:--" + getPermissionTitle(getApplicationContext(), permission));
        }

        stopSelf();
    }

    /**
     * Each category writes its own preference key; an unknown category commits an empty edit.
     */
    public static void saveLastTime(Context context, String permission) {
        // 今、通知を受け付けた時間を保存する.
        Calendar date = Calendar.getInstance();
        SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sPrefs.edit();
        if (permission.equalsIgnoreCase("0")) {
            editor.putLong("key_fcm_news_current_time", date.getTimeInMillis());
        } else if (permission.equalsIgnoreCase("1")) {
            editor.putLong("key_fcm_news_campaign_current_time", date.getTimeInMillis());
        } else if (permission.equalsIgnoreCase("2")) {
            editor.putLong("key_fcm_recommend_current_time", date.getTimeInMillis());
        } else if (permission.equalsIgnoreCase("3")) {
            editor.putLong("key_fcm_myartist_current_time", date.getTimeInMillis());
        }

        // commit writes synchronously before returning, so a following getLastTime in the same
        // flow sees the new value.
        editor.commit();
    }

    /**
     * Returns 0 for a category never shown or not recognised; with 0, isBefore6am sees 6:00 on the
     * epoch day, long past, and returns true, so a first message is not held back.
     */
    public static long getLastTime(Context context, String permission) {
        long time = 0;
        if (permission.equalsIgnoreCase("0")) {
            time = PreferenceManager.getDefaultSharedPreferences(context).getLong("key_fcm_news_current_time", 0);
        } else if (permission.equalsIgnoreCase("1")) {
            time = PreferenceManager.getDefaultSharedPreferences(context).getLong("key_fcm_news_campaign_current_time", 0);
        } else if (permission.equalsIgnoreCase("2")) {
            time = PreferenceManager.getDefaultSharedPreferences(context).getLong("key_fcm_recommend_current_time", 0);
        } else if (permission.equalsIgnoreCase("3")) {
            time = PreferenceManager.getDefaultSharedPreferences(context).getLong("key_fcm_myartist_current_time", 0);
        }
        return time;
    }

    /**
     * Categories "0" and "3" always pass, "1" and "2" depend on the stored display times, and any
     * other value is never shown.
     */
    private boolean canShowNotification(Context context, String permission) {
        boolean ret = true;
        if (permission.equalsIgnoreCase("0") || permission.equalsIgnoreCase("3")) {
            // お知らせとマイアーティストは常に表示する
        } else if (permission.equalsIgnoreCase("1")) {
            // 前回表示日の6時を過ぎていれば表示
            ret = isBefore6am(getLastTime(context, permission));
        } else if (permission.equalsIgnoreCase("2")) {
            // 前回表示日の6時を過ぎ、かつキャンペーンとマイアーティストの表示時間の条件を満たせば表示
            ret = isBefore6am(getLastTime(context, permission));
            // Category "2" also needs isAfterLastCheck with the campaign time and the my-artist
            // time. Example: my-artist shown today at 03:00 and now 05:00, so 6:00 has not come;
            // the recommendation then shows only if the campaign was shown at or after 03:00.
            ret = ret && isAfterLastCheck(getLastTime(context, "1"), getLastTime(context, "3"));
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Moves the given time to 6:00:00.000 on its own day and returns true when that moment is now
     * or already past. Example: last shown 03:00 today and now 05:00, so 06:00 is still ahead and
     * the result is false; at 07:00 it is true. Last shown 10:00 today gives 06:00 today, already
     * past, so true.
     */
    public boolean isBefore6am(long time) {
        Calendar now = Calendar.getInstance();
        Calendar lastCheckDate = Calendar.getInstance();
        lastCheckDate.setTimeInMillis(time);
        lastCheckDate.set(Calendar.HOUR_OF_DAY, 6);
        lastCheckDate.set(Calendar.MINUTE, 00);
        lastCheckDate.set(Calendar.SECOND, 00);
        lastCheckDate.set(Calendar.MILLISECOND, 000);

        boolean b = lastCheckDate.before(now);
        b = b || lastCheckDate.equals(now);

        return b;
    }

    /**
     * When 6:00 on the day of lastCheck is already past, the result is true. Otherwise it is true
     * only if time is at or after lastCheck.
     */
    public boolean isAfterLastCheck(long time, long lastCheck) {
        boolean b = true;
        if (!isBefore6am(lastCheck)) {
            Calendar lastCheckDate = Calendar.getInstance();
            lastCheckDate.setTimeInMillis(time);
            Calendar nowDate = Calendar.getInstance();
            nowDate.setTimeInMillis(lastCheck);
            b = lastCheckDate.after(nowDate);
            b = b || lastCheckDate.equals(nowDate);
        }
        return b;
    }

    /**
     * Reads the user's on/off setting for the category; any value other than "0" to "3" counts as
     * off.
     */
    public boolean isPermissionEnabled(String permissionId) {
        // パーミッションの状態を取得
        if (permissionId.equalsIgnoreCase("0")) {
            return FcmUtils.isNewsReceive(this);
        } else if (permissionId.equalsIgnoreCase("1")) {
            return FcmUtils.isNewsCampaignReceive(this);
        } else if (permissionId.equalsIgnoreCase("2")) {
            return FcmUtils.isRecommendReceive(this);
        } else if (permissionId.equalsIgnoreCase("3")) {
            return FcmUtils.isMyArtistReceive(this);
        }
        return false;
    }

    /**
     * Builds and posts the notification and returns its id. The id is the current time in
     * milliseconds cast to int, keeping only the low 32 bits, so it may be negative; it also
     * serves as the PendingIntent request code and is passed back on tap for cancelling.
     */
    private int showNotification(Context context,
                                 String title,
                                 String url,
                                 String messageId,
                                 String permission,
                                 String artistId,
                                 String artistImageUrl,
                                 String artistName,
                                 String affiliateMyArtist,
                                 Bitmap icon) {
        Logger.logDebug("FCMMessageService", "showNotification()");

        NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

        boolean isHttpLink = false;

        // NotificationChannelの作成
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 通知頻度：中
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The builder below always uses the "notification" channel id; NotificationCompat
            // ignores the channel before O, so the channel is created only on O and later.
            String channelId = "notification";

            AdvertisingHelper.createNotificationChannel(manager, importance, "notification", channelId);
        }

        // コンストラクタ
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notification");

        // ステータスバーに表示されるテキスト
        builder.setTicker(title);
        // 1行目のテキスト
        String contentTitle =
                (permission.equalsIgnoreCase("3"))
                        ? context.getString(R.string.fcm_notification_aritst_title, artistName != null && !TextUtils.isEmpty(artistName)? artistName: "")
                        : title;
        // Category "3" puts the artist name, or an empty string when missing, into its own
        // template instead of the message title; the title is still used as the ticker.
        String contentText = context.getString(R.string.fcm_notification_title, getPermissionTitle(context, permission));
        builder.setContentTitle(contentTitle);
        // 2行目のテキスト
        builder.setContentText(contentText);
        // 表示アイコン
        if (permission.equalsIgnoreCase("3") && icon != null) {
            try {
                builder.setLargeIcon(icon);
            } catch (Exception e) {
            }
        }

        // Only category "3" with a loaded bitmap gets a large icon; any exception from setting it
        // is ignored and the notification still posts.
        builder.setSmallIcon(R.drawable.ic_notify_play);
        // インテント
        Intent messageIntent = new Intent(context, MessageService.class);
        messageIntent.setAction("action_fcm_open");
        // With no url, category "3" sets isHttpLink so no url extra is added, which later routes
        // the tap to the my-artist screen. Every category then falls back to the default url for
        // the intent data.
        if(TextUtils.isEmpty(url)) {
            /* マイアーティスト通知はアプリを起動する */
            if(permission.equalsIgnoreCase("3")) {
                isHttpLink = true;
            }
            url = FcmUtils.getDefaultUrl(context);
        }
        if (!isHttpLink) {
            messageIntent.putExtra("url", url);
        }
        int notificationId = (int) System.currentTimeMillis();
        messageIntent.putExtra("title", title);
        messageIntent.putExtra("message_id", messageId);
        messageIntent.putExtra("fcm_artist_id", artistId);
        messageIntent.putExtra("fcm_permission", permission);
        messageIntent.putExtra("fcm_artist_name", artistName);
        messageIntent.putExtra("fcm_artist_img", artistImageUrl);
        messageIntent.putExtra("fcm_affiliate_my_artist", affiliateMyArtist);
        messageIntent.putExtra("notification_id", notificationId);
        // 同じインテントを作れないため、Intentにユニークな情報を持たせることで消えないようにする
        messageIntent.setData(Uri.parse(url));
        // A request code unique to each notification, together with FLAG_UPDATE_CURRENT, keeps
        // each notification's extras apart instead of overwriting another pending tap.
        PendingIntent messagePendingIntent =
                PendingIntent.getService(
                        context,
                        notificationId,
                        messageIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(messagePendingIntent);

        Notification notification = builder.build();
        manager.notify(notificationId, notification);
        return notificationId;
    }

    /**
     * Returns an empty string for an unrecognised category, so log lines and the second text line
     * still build.
     */
    public static String getPermissionTitle(Context context, String permission) {
        String permissionTitle = "";
        if (permission.equalsIgnoreCase("0")) {
            permissionTitle = context.getString(R.string.fcm_news_title);
        } else if (permission.equalsIgnoreCase("1")) {
            permissionTitle = context.getString(R.string.fcm_news_campaign_title);
        } else if (permission.equalsIgnoreCase("2")) {
            permissionTitle = context.getString(R.string.fcm_recommend_title);
        } else if (permission.equalsIgnoreCase("3")) {
            permissionTitle = context.getString(R.string.fcm_myartist_title);
        }
        return permissionTitle;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Opens MyPageActivity on its my-artist list action with the artist extras, then sends the
     * open log. If a required permission is denied on API 23 and later it stops early and sends no
     * log.
     */
    private void openMyArtistMessage(Intent intent) {
        Logger.logDebug("FCMMessageService", "executeFCMMessageMyArtist()");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                PermissionController.isPermissionDenied(this, PermissionNames.REQUIRED_PERMISSIONS)) {
            // 権限が無い場合は処理を排除.
            Logger.logDebug("FCMMessageService", "Stop message open processing because have not full permissions yet");
            stopSelf();
            return;
        }

        final String fcmArtistId = intent.getStringExtra("fcm_artist_id");
        final String fcmArtistName = intent.getStringExtra("fcm_artist_name");
        final String fcmAffiliateMyArtist = intent.getStringExtra("fcm_affiliate_my_artist");

        final String messageId = intent.getStringExtra("message_id");

        // アクティビティ起動を行う
        try {
            // CLEAR_TOP with NEW_TASK is needed because the activity is started from a service; a
            // missing activity is ignored so the open log is still sent.
            Intent activityIntent = new Intent(this, MyPageActivity.class);
            activityIntent.setAction("jp.alvono.android.store.MyPageActivity.START_MYARTIST_LIST");
            activityIntent.putExtra("fcm_artist_id", fcmArtistId);
            activityIntent.putExtra("fcm_artist_name", fcmArtistName);
            activityIntent.putExtra("fcm_affiliate_my_artist", fcmAffiliateMyArtist);
            activityIntent.putExtra("push_my_artist", true);
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(activityIntent);
        } catch (ActivityNotFoundException e) {
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String registerId = preferences.getString("key_alvono_member_registration_id", null);
        FcmClient.setLastMessageId(registerId);
        new FcmClient(this).sendOpenLog(messageId);
        stopSelf();
    }

    /**
     * Opens the message url, or the default url when it is empty, with ACTION_VIEW, so any app
     * that handles the link may open it; the open log follows.
     */
    private void openMessageUrl(Intent intent) {
        Logger.logDebug("FCMMessageService", "executeFCMMessage()");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                PermissionController.isPermissionDenied(this, PermissionNames.REQUIRED_PERMISSIONS)) {
            // 権限が無い場合はメッセージを排除.
            Logger.logDebug("FCMMessageService", "Stop message open processing because have not full permissions yet");
            stopSelf();
            return;
        }

        String url = intent.getStringExtra("url");
        if (TextUtils.isEmpty(url)) {
            url = FcmUtils.getDefaultUrl(this);
        }

        final String messageId = intent.getStringExtra("message_id");

        // アクティビティ起動を行う
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (ActivityNotFoundException e) {
        }
        // lastMessageId is set before sendOpenLog because FcmClient reads that static value from
        // its background task.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String registerId = preferences.getString("key_alvono_member_registration_id", null);
        FcmClient.setLastMessageId(registerId);
        new FcmClient(this).sendOpenLog(messageId);
        stopSelf();
    }

    /**
     * CMS情報をクリアする
     */
    private void refreshCms() {
        Logger.logDebug("FCMMessageService", "refresh CMS.");
        // Clears the stored CMS fetch times and the CMS query data.
        CmsCursorLoader.clearAllCmsTimes(getApplicationContext());
        CmsQuery.clearAll(getApplicationContext());
    }

    /**
     * 新着情報をクリアする
     */
    private void refreshInformation() {
        Logger.logDebug("FCMMessageService", "refresh Information.");
        try {
            // Failures are swallowed so the remaining silent-message actions after this one still
            // run.
            InformationLoader.clearAcquiredTime(getApplicationContext());
            InformationLoader loader = new InformationLoader(getApplicationContext());
            loader.deleteAll();
        } catch (Exception e) {
        }
    }

    /**
     * キャッシュをクリアする
     */
    private void clearCache() {
        Logger.logDebug("FCMMessageService", "cleared chche.");
        AdvertisingHelper.clearWebCache(getApplicationContext());
    }

    /**
     * 新着情報を登録する
     */
    private void openSecretInformation(ArrayList<String> saveInformations) {
        // The caller already checks for null; this guard keeps the method safe to call on its own.
        if (saveInformations != null) {
            Logger.logDebug("FCMMessageService", "open secret Information.");
            InformationLoader loader = new InformationLoader(getApplicationContext());
            loader.markOpened(saveInformations);
        }

    }

    /**
     * 最大サイズ以下の大きさになるようBitmapをリサイズする
     *
     * @param src        加工前Bitmap
     * @param destHeight 指定の最大高さ
     * @param destWidth  指定の最大幅
     * @return リサイズしたBitmap
     */
    public Bitmap resizeBitmap(Bitmap src, int destHeight, int destWidth) {
        // Parameters are height then width; the caller passes the same value for both.
        // ScaleToFit.CENTER keeps the aspect ratio, so a 400x200 source fit into 100x100 scales by
        // min(100/400, 100/200) = 0.25 and becomes 100x50.
        Matrix matrix = new Matrix();

        // resize用マトリクスの設定
        matrix.setRectToRect(
                new RectF(0, 0, src.getWidth(), src.getHeight()),
                new RectF(0, 0, destWidth, destHeight),
                Matrix.ScaleToFit.CENTER);

        // 再描画を行うことでbitmapをリサイズする
        Bitmap dest = Bitmap.createBitmap(
                src,
                0,
                0,
                src.getWidth(),
                src.getHeight(),
                matrix,
                false);

        return dest;
    }

    private void startForegroundNotice() {
        Logger.logDebug("FCMMessageService", "startForeground");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Uses 60000 both as the channel id string and as the foreground notification id, with
            // a low-importance channel.
            String channelId = String.valueOf(60000);

            int importance = NotificationManager.IMPORTANCE_LOW;
            String name = getString(R.string.notification_start_message_fcm_service);

            AdvertisingHelper.createNotificationChannel(manager, importance, name, channelId);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
            builder.setContentTitle(getString(R.string.notification_start_message_fcm_service));
            builder.setSmallIcon(R.drawable.alert_reload_anim);
            startForeground(60000, builder.build());
        }
    }

    /**
     * On O and later a plain thread sleeps 5 seconds and then calls stopForeground(true), which
     * also removes the foreground notification; if interrupted it logs and stops at once.
     */
    private void stopForegroundDelayed() {
        Logger.logDebug("FCMMessageService", "stopForeground");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        Logger.logError("FCMMessageService", "InterruptedException :"+e.toString());
                    }
                    stopForeground(true);
                }

            });
            t.start();
        }
    }

}
