/*
 * Both calls build a parameter map and hand it to post(). post() derives a label from the endpoint
 * text and starts a RegisterThread, which sends a PushInfoRequest through AppFrontApiHelper.
 * post() then waits for that thread to end and reads the static registered flag that the thread
 * sets on a success response. A successful registration is also stored through
 * FcmRegistrationHelper. These calls block their caller for the request and for any retry sleeps.
 */
package jp.alvono.android.store.fcm;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jp.alvono.android.store.conn.result.ApiError;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.PushInfoRequest;
import jp.alvono.android.store.conn.appfront.v2.response.FailureResponse;
import jp.alvono.android.store.conn.appfront.v2.response.PushInfoResponse;
import jp.alvono.android.store.util.Logger;

/**
 * Registers the device and reports message opens to the push server.
 */
public final class FcmServerUtilities {
    /**
     * Substrings looked for in the endpoint label; register is checked first, so an endpoint
     * containing both gets the register label.
     */
    private static String     registerPath        = "register";
    private static String     msgOpenPath         = "msgopen";

    /**
     * Shared between post() and RegisterThread. The thread's constructor resets it to false, run()
     * sets it true on success, and post() reads it after the thread has ended. Concurrent post()
     * calls all use this one flag.
     */
    private static boolean    registered          = false;

    /**
     * An empty mId returns false without any network call.
     */
    public static boolean registerDevice(Context context, String regId, String mId, String szId, String szVer) {
        Logger.logDebug("FCMServerUtilities", "start regist device to Reco server. regId=" + regId);
        if (TextUtils.isEmpty(mId)) {
            return false;
        }
        boolean registered = invokeRegister(context, regId, mId, szId, szVer);
        if (registered) {
            FcmRegistrationHelper.setRegisteredOnServer(context, true);
        }
        return registered;
    }

    /**
     * regid and aplid are always put into the map, even when null; crid and version are added only
     * when non-empty. The loop tries up to five times and returns true on the first success. It
     * sleeps 2000 ms between failures but not after the fifth, so it waits at most four times, 8 s
     * in total.
     */
    private static boolean invokeRegister(Context context, String regId, String mId, String szId,
            String szVer) {
        Logger.logDebug("FCMServerUtilities", "invokeRegister()");
        Map<String, String> params = new HashMap<String, String>();
        params.put("regid", regId);
        params.put("aplid", mId);
        if (!TextUtils.isEmpty(szId)) {
            params.put("crid", szId);
        }
        if (!TextUtils.isEmpty(szVer)) {
            params.put("version", szVer);
        }
        for (int i = 1; i <= 5; i++) {
            Logger.logDebug("FCMServerUtilities", "Attempt #" + i + " to register");
            try {
                post(context, FcmClient.getPushRegisterLabel(context), params);
                return true;
            } catch (IOException e) {
                Logger.logErrorWithTrace("FCMServerUtilities", "Failed to register on attempt " + i, e);
                if (i == 5) {
                    break;
                }
                try {
                    Logger.logDebug("FCMServerUtilities", "Sleeping for 2000 ms before retry");
                    Thread.sleep(2000L);
                } catch (InterruptedException e1) {
                    Logger.logDebug("FCMServerUtilities", "Thread interrupted: abort remaining retries!");
                    // Catching InterruptedException clears the interrupt status, so it is set
                    // again before giving up.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * A single attempt with no retry; a failure is logged as a warning and returns false.
     */
    public static boolean sendMessageOpen(Context context, String msgId, String regId, String mId,
            String szId, String szVer) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("msgid", msgId);
        params.put("regid", regId);
        params.put("aplid", mId);
        if (!TextUtils.isEmpty(szId)) {
            params.put("crid", szId);
        }
        if (!TextUtils.isEmpty(szVer)) {
            params.put("version", szVer);
        }
        try {
            post(context, FcmClient.getPushMsgOpenLabel(context), params);
            return true;
        } catch (IOException e) {
            Logger.logWarningException("FCMServerUtilities", e);
        }
        return false;
    }

    /**
     * The endpoint is used only to pick the label and for logging. If it contains neither path,
     * the label is empty, the thread sends nothing and an IOException follows.
     */
    private static void post(Context context, String endpoint, Map<String, String> params)
            throws IOException {
        Logger.logDebug("FCMServerUtilities", "get(), endpoint = " + endpoint);
        logRequest(endpoint, params);
        String szLabel = "";
        if (!TextUtils.isEmpty(endpoint)) {
            if (endpoint.contains(registerPath)) {
                szLabel = registerPath;
            } else if (endpoint.contains(msgOpenPath)) {
                szLabel = msgOpenPath;
            }
        }
        // Values are read back from the map; msgid is null for a registration.
        Thread thread = new RegisterThread(context, params.get("msgid"), params.get("regid"),
                params.get("aplid"), params.get("crid"), params.get("version"), szLabel);
        thread.start();
        // Loops until the thread has ended, so the flag is read only after run() has finished.
        while (thread.isAlive()) {}
        if (!registered) {
            // Any outcome other than a success becomes an IOException, which invokeRegister treats
            // as a reason to retry.
            throw new IOException("Get failed with error code ");
        }
    }

    /**
     * Logs the code and message of an error response at debug level only.
     */
    private static void displayResponse(String rcpStatus, String reason) {
        StringBuilder message = new StringBuilder();
        message.append("--response data--\n");
        message.append("| ").append("code").append("   =").append(rcpStatus).append("\n");
        message.append("| ").append("message").append("=").append(reason).append("\n");
        message.append("+-------------------");
        Logger.logDebug("FCMServerUtilities", message.toString());
    }

    private static void logRequest(String endpoint, Map<String, String> params) {
        Logger.logDebug("FCMServerUtilities", "------------------------");
        Logger.logDebug("FCMServerUtilities", "REQUEST URL" + ":" + endpoint);
        Logger.logDebug("FCMServerUtilities", "PARAMETERS" + ":");
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                Logger.logDebug("FCMServerUtilities", entry.getKey() + "=" + entry.getValue());
            }
        }
        Logger.logDebug("FCMServerUtilities", "------------------------");
    }

    /**
     * Sends one request per instance. Its constructor resets the shared flag before start(), so a
     * true result left by an earlier call is not read again.
     */
    private static class RegisterThread extends Thread {
        private Context context;
        private String msgId;
        private String regId;
        private String mId;
        private String szId;
        private String szVer;
        private String label;
        private boolean done;

        public RegisterThread(Context context, String msgId, String regId, String mId, String szId,
                String szVer, String label) {
            this.context = context;
            this.msgId = msgId;
            this.regId = regId;
            this.mId = mId;
            this.szId = szId;
            this.szVer = szVer;
            this.label = label;
            FcmServerUtilities.registered = false;
        }

        @Override
        public void run() {
            try {
                if (!TextUtils.isEmpty(label)) {
                    PushInfoRequest request = new PushInfoRequest(context, msgId, regId, mId, szId,
                            szVer, label);
                    ApiResult response = AppFrontApiHelper.request(context, request);
                    if (!done) {
                        if (response instanceof PushInfoResponse) {
                            String szStatus = ((PushInfoResponse) response).getText();
                            // Only a case-insensitive match with PushInfoResponse.SUCCESS sets the
                            // flag; a null text throws and is handled by the catch below.
                            if (szStatus.equalsIgnoreCase(PushInfoResponse.SUCCESS)) {
                                FcmServerUtilities.registered = true;
                            }
                        } else if (response instanceof ApiError) {
                            ApiError error = (ApiError) response;
                            displayResponse(String.valueOf(error.getStatusCode()), error.getMessage());
                        } else if (response instanceof FailureResponse) {
                            FailureResponse res = (FailureResponse) response;
                            displayResponse(res.getCode(), res.getMessage());
                        }
                    }
                }
            } catch (Exception ex) {
                // Any exception during the request is logged and forces the flag to false.
                Logger.logError("FCMServerUtilities", ex.getMessage());
                FcmServerUtilities.registered = false;
            }
        }
    }
}
