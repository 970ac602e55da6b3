/*
 * Receives push messages and token updates, drops messages that should not be shown, and hands the
 * rest to a service as an intent of extras. A new token is sent to the server through
 * FcmServerUtilities, the registered flag is cleared, and the token is stored. A data message
 * needs a "message" entry. Its id is recorded in shared preferences so a second delivery stops,
 * and then the body is parsed by FcmMessageParser. If the parser sets noRepeat and a related
 * package is installed, the message is dropped; otherwise the parsed fields, permission, artist id
 * and a derived affiliate code go to a service in this app's own package.
 */
package jp.alvono.android.store.fcm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.alvono.android.store.util.Logger;

public class FirebaseMsgService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        Logger.logDebug("FCMFirebaseMsgService", "onNewToken(), token = " + token);
        // The server gets the new token together with the member id, last message id and session
        // key that FcmClient currently holds.
        FcmServerUtilities.registerDevice(this, token, FcmClient.getMemberId(), FcmClient.getLastMessageId(), FcmClient.getSessionKey());
        FcmClient.setRegistered(false);
        FcmRegistrationHelper.setRegistrationId(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.logDebug("FCMFirebaseMsgService", "onMessageReceived()");
        String message;
        String messageId;
        String permission;
        String artistId;
        Logger.logDebug("FCMFirebaseMsgService","From: " + remoteMessage.getFrom());
        Map data = remoteMessage.getData();
        if(data != null){
            message = (String) data.get("message");
            messageId = (String) data.get("message_id");
            permission = (String)data.get("permission");
            artistId = (String)data.get("alvono_artist_id");
            // A missing or empty permission becomes "2", so the "fcm_permission" extra is never
            // null when it leaves here.
            if(permission == null || TextUtils.isEmpty(permission)){
                permission = "2";
            }
            Logger.logDebug("FCMFirebaseMsgService", "Data message = " + message);
            Logger.logDebug("FCMFirebaseMsgService", "Data messageId = " + messageId);
            Logger.logDebug("FCMFirebaseMsgService", "Data permission = " + permission);
            Logger.logDebug("FCMFirebaseMsgService", "Data artistId = " + artistId);
        } else {
            return;
        }
        if (message == null) {
            Logger.logDebug("FCMFirebaseMsgService", "message not found.");
            return;
        }

        // The id is stored before parsing and before the repeat check, so a message dropped
        // further down is still recorded. A later delivery with the same id stops here.
        if (!recordMessageId(messageId)) {
            return;
        }

        FcmMessageParser parser = new FcmMessageParser(message);
        FcmMessageParser.ParsedMessage parsedMessage = parser.parse();
        // summary is overwritten with the payload's message id, and that value is what the
        // "message_id" extra carries.
        parsedMessage.summary = messageId;

        Logger.logDebug(TAG, "parsed data---");
        Logger.logDebug(TAG, "title        : " + parsedMessage.title);
        Logger.logDebug(TAG, "url          : " + parsedMessage.url);
        Logger.logDebug(TAG, "message id   : " + parsedMessage.summary);
        Logger.logDebug(TAG, "is dialog off: " + parsedMessage.dialogOff);
        Logger.logDebug(TAG, "norepeat     : " + parsedMessage.noRepeat);
        Logger.logDebug(TAG, "noSend       : " + parsedMessage.hasOperation);
        Logger.logDebug(TAG, "cmsRefresh   : " + parsedMessage.cmsRefresh);
        Logger.logDebug(TAG, "clearCache   : " + parsedMessage.clearCache);
        Logger.logDebug(TAG, "infoRefresh  : " + parsedMessage.informationRefresh);
        Logger.logDebug(TAG, "noSendVersionCode  : " + parsedMessage.dialogTimeout);
        Logger.logDebug(TAG, "artistName  : " + parsedMessage.artistName);
        Logger.logDebug(TAG, "artistimageurl  : " + parsedMessage.imageUrl);

        if (parsedMessage.noRepeat) {
            if (isRepeatedApp()) {
                Logger.logDebug("FCMFirebaseMsgService", "not repeat message.");
                return;
            }
        }

        // hasOperation is only logged here; the message still goes on and the flag is passed as
        // the "no_send" extra.
        if (parsedMessage.hasOperation) {
            Logger.logDebug("FCMFirebaseMsgService", "not send message.");
        }

        Intent intent;
        // The special-cased package uses one fixed action. Every other package builds the action
        // from its own name, e.g. package "a.b" gives "a.b.fcm.GET_MESSAGE".
        if (getPackageName().equals("jp.alvono.android.recoplus")) {
            intent = new Intent("jp.alvono.android.store.fcm.GET_MESSAGE");
        } else {
            intent = new Intent(getPackageName() + ".fcm.GET_MESSAGE");
        }
        // Setting the package makes the service intent explicit, which Android 5.0 and later
        // require for starting a service.
        intent.setPackage(getPackageName());

        // Affiliate code: fixed prefix followed by the last four characters of the artist id
        String affiliateCode = "";
        if(artistId != null){
            int l = artistId.length();
            // Only ids longer than four characters yield a code. For "123456789" (length 9),
            // substring(5) is "6789", so the code is the prefix followed by "6789"; an id of
            // exactly four characters leaves the code empty.
            if(l >4){
                affiliateCode = String.format("%s%s",AFFILIATE_CODE_PREFIX, artistId.substring(l-4));
            }
        }
    	Logger.logDebug("FCMFirebaseMsgService", "affiliateCode = " + affiliateCode);

        intent.putExtra("html", parsedMessage.body);
        intent.putExtra("title", parsedMessage.title);
        intent.putExtra("url", parsedMessage.url);
        intent.putExtra("message_id", parsedMessage.summary);
        intent.putExtra("dialog_off", parsedMessage.dialogOff);
        intent.putExtra("no_send", parsedMessage.hasOperation);
        intent.putExtra("cms_refresh", parsedMessage.cmsRefresh);
        intent.putExtra("clear_cache", parsedMessage.clearCache);
        intent.putExtra("information_refresh", parsedMessage.informationRefresh);
        intent.putStringArrayListExtra("secret_information", parsedMessage.secretInformations);
        intent.putExtra("no_send_versioncode", parsedMessage.dialogTimeout);
        intent.putExtra("fcm_artist_id", (artistId == null || TextUtils.isEmpty(artistId))? "" : artistId);
        intent.putExtra("fcm_permission", permission);
        intent.putExtra("fcm_artist_img", parsedMessage.imageUrl);
        intent.putExtra("fcm_artist_name", parsedMessage.artistName);
        intent.putExtra("fcm_affiliate_my_artist", affiliateCode);

        // From Android 8.0 a service started from the background must be started as a foreground
        // service, and that service must then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Logger.logDebug("FCMFirebaseMsgService", "startForegroundService");
            ContextCompat.startForegroundService(getApplicationContext(), intent);
        } else {
            startService(intent);
        }
    }

    /**
     * Returns true only the first time an id is seen, by storing a per-id boolean and committing
     * it synchronously. A null id turns into the text "null" in the key, so all messages without
     * an id share one entry.
     */
    private boolean recordMessageId(String messageId) {
        Logger.logDebug("FCMFirebaseMsgService", "checkMessageId(), messageId=" + messageId);
        boolean result = false;
        SharedPreferences prefs = getSharedPreferences("jp.alvono.android.store.fcm", 0);

        String key = "messgae_id_" + messageId;
        if (prefs.getBoolean(key, false) == true) {
            Logger.logDebug("FCMFirebaseMsgService", "messsage " + messageId + " is already sent.");
        } else {
            prefs.edit().putBoolean(key, true).commit();
            result = true;
        }

        return result;
    }

    /**
     * Returns true when a related app is installed alongside this one. Running as the
     * special-cased package, any of the four store packages counts; running as a store package,
     * only the special-cased package counts; any other package gets false.
     */
    private boolean isRepeatedApp() {
        Logger.logDebug("FCMFirebaseMsgService", "checkRepeat()");
        boolean result = false;
        String myPackage = getPackageName();
        Logger.logDebug("FCMFirebaseMsgService", "myPackage=" + myPackage);
        PackageManager pm = getPackageManager();

        if (myPackage.equals("jp.alvono.android.recoplus")) {
            if (isPackageInstalled(pm, "jp.alvono.android.store")
                    || isPackageInstalled(pm, "jp.alvono.android.storez")
                    || isPackageInstalled(pm, "jp.alvono.android.storez2")
                    || isPackageInstalled(pm, "jp.alvono.android.storep")) {
                result = true;
            }
        } else if (isStorePackage(myPackage)) {
            result = isPackageInstalled(pm, "jp.alvono.android.recoplus");
        }

        return result;
    }

    private boolean isStorePackage(String packageName) {
        if ("jp.alvono.android.store".equals(packageName)
                || "jp.alvono.android.storez".equals(packageName)
                || "jp.alvono.android.storez2".equals(packageName)
                || "jp.alvono.android.storep".equals(packageName))
            return true;
        return false;
    }

    /**
     * Presence is tested by asking for the application info; NameNotFoundException means the
     * package is not installed and yields false.
     */
    private boolean isPackageInstalled(PackageManager pm, String packageName) {
        boolean result = false;
        try {
            pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            result = true;
        } catch (PackageManager.NameNotFoundException nnfe) {
        }
        return result;
    }

    private static final String TAG = "FCMFirebaseMsgService";
    private static final String AFFILIATE_CODE_PREFIX ="500608";

}
