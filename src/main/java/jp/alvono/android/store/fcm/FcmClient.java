/*
 * Registers the device's FCM registration id with the application server and reports message
 * opens, running each server call on an AsyncTask. The member id, session key, last message id and
 * registered flag are static, so every instance and both server calls read the same values, which
 * callers set before calling register or sendOpenLog. register takes one of three paths based on
 * the stored registration id and the server-registered flag held by FcmRegistrationHelper. A
 * failed server registration calls unregister, which clears the stored id and marks it as not
 * registered on the server.
 */
package jp.alvono.android.store.fcm;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import jp.alvono.android.store.R;
import jp.alvono.android.store.conn.core.DeviceInfo;
import jp.alvono.android.store.permission.PermissionController;
import jp.alvono.android.store.permission.PermissionNames;
import jp.alvono.android.store.util.Logger;

public class FcmClient {

    /**
     * Shared by all instances; marks a registration in progress as described on register.
     */
    private static boolean registered = false;
    private static String memberId;
    private static String sessionKey;

    private AsyncTask<Void, Void, Void> registerTask;
    private AsyncTask<Void, Void, Void> messageOpenTask;
    private Context context;

    /**
     * Sent with both the register and the open-log requests; MessageService sets it just before
     * each sendOpenLog call.
     */
    private static String lastMessageId;

    public FcmClient(Context context) {
        this.context = context;
    }

    public static boolean isRegistered() {
        return registered;
    }

    public static void setSessionKey(String sessionKey) {
        FcmClient.sessionKey = sessionKey;
    }

    public static String getSessionKey() {
        return FcmClient.sessionKey;
    }

    /**
     * registered is set at once and cleared when the server task finishes or the id is already
     * registered. On the register branch it stays set until setRegistered changes it.
     */
    public void register() {
        registered = true;

        // An empty id means none is stored yet, so the token request path runs instead of the
        // server call.
        final String registrationId = FcmRegistrationHelper.getRegistrationId(context);
        if (registrationId.equals("")) {
            Logger.logDebug("FCMClient", "start register FCM ID.");
            FcmRegistrationHelper.register();
        } else if (!FcmRegistrationHelper.isRegisteredOnServer(context)) {
            registerTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // This local shadows the static registered field; the static flag is cleared
                    // only in onPostExecute.
                    boolean registered = FcmServerUtilities.registerDevice(
                            context,
                            registrationId,
                            getMemberId(),
                            getLastMessageId(),
                            getSessionKey());
                    if (!registered) {
                        Logger.logDebug("FCMClient", "fail register FCM ID to Application Server.");
                        Logger.logDebug("FCMClient", "start unregister FCM ID.");
                        // Runs on the background thread, so the helper's unregister and its
                        // preference writes happen off the main thread.
                        unregister();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // onPostExecute runs on the main thread after doInBackground, whether or not
                    // the server accepted the id, so the flag is cleared in both cases.
                    registerTask = null;
                    FcmClient.registered = false;
                }
            };

            registerTask.execute();
        } else {
            FcmClient.registered = false;
            Logger.logDebug("FCMClient", "FCM ID is already registered.");
        }
    }

    public void unregister() {
        FcmRegistrationHelper.unregister();
        FcmRegistrationHelper.clearRegistrationId(context);
        FcmRegistrationHelper.setRegisteredOnServer(context, false);

    }

    public void sendOpenLog(final String messageId) {

        // On API 23 and later the open log is skipped entirely while any required runtime
        // permission is denied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                PermissionController.isPermissionDenied(context, PermissionNames.REQUIRED_PERMISSIONS)) {
            // 権限が無い場合は処理を排除.
            Logger.logDebug("FCMClient", "Stop message open processing because have not full permissions yet");
            return;
        }

        // Ensures the DeviceInfo instance exists before the background server call runs.
        if (!DeviceInfo.isCreated()) {
            DeviceInfo.createInstance(context);
        }
        messageOpenTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // A null or empty messageId skips the request, but the task still completes and
                // clears its reference.
                if (TextUtils.isEmpty(messageId)) {
                    Logger.logDebug("FCMClient", "messageId not found.");
                } else {
                    FcmServerUtilities.sendMessageOpen(
                            context, messageId, FcmRegistrationHelper.getRegistrationId(context), FcmClient.getMemberId(),
                            getLastMessageId(), getSessionKey());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                messageOpenTask = null;
            }
        }.execute();
    }

    static String getPushRegisterLabel(Context context) {
        return context.getString(R.string.push_register);
    }


    static String getPushMsgOpenLabel(Context context) {
        return context.getString(R.string.push_msg_open);
    }


    public static String getLastMessageId() {
        return lastMessageId;
    }

    public static void setLastMessageId(String lastMessageId) {
        FcmClient.lastMessageId = lastMessageId;
    }

    public static String getMemberId() {
        return memberId;
    }

    public static void setMemberId(String memberId) {
        FcmClient.memberId = memberId;
    }

    /**
     * Package-private so other classes in this package can end the in-progress state left set by
     * the token request path of register.
     */
    static void setRegistered(boolean registered) {
        FcmClient.registered = registered;
    }

}
