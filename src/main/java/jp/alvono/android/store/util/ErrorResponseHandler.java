/*
 * Maps error reports from the server or from network results onto dialogs shown by a BaseActivity,
 * and returns whether a dialog was chosen. String server codes go through handleServerCode and
 * numeric result codes go through handleResultCode. handleCursorError reads error extras from a
 * Cursor and passes only update codes on to showUpdateDialog. Every method is static synchronized,
 * so calls from different threads run one at a time on the class lock.
 */
package jp.alvono.android.store.util;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.dialog.BaseDialogFragment;

public class ErrorResponseHandler {

    /**
     * Returns false without showing anything when the activity is finishing or the code matches
     * none of the three literals. Because equals is called on the literals, a null code also ends
     * in false.
     */
    public static synchronized boolean handleServerCode(BaseActivity activity, String code, String message, String url) {
        if (activity.isFinishing()) {
            return false;
        } else {
            if ("AFMCCOM10301".equals(code)) {
                // 除外機種
                activity.showExceptedDeviceDialog(message);
            } else if ("AFMCCOM10401".equals(code)) {
                // メンテナンス
                activity.showMaintenanceDialog(message, url);
            } else if ("AFMCCOM10402".equals(code)) {
                // 有効対応バージョン外
                activity.showOsVersionErrorDialog(message);
            } else {
                return false;
            }
            return true;
        }
    }

    /**
     * Picks one dialog per code and always returns true, since any unlisted code falls to the
     * generic error dialog. It does not check whether the activity is finishing. For -9 and -10,
     * the message argument becomes the second dialog argument, after a text loaded from resources.
     */
    public static synchronized boolean handleResultCode(BaseActivity activity, int resultCode, String message, BaseDialogFragment.DialogCallback dialogCallback) {
        switch (resultCode) {
            case -8:
                // サーバビジー
                activity.showServerBusyDialog();
                break;
            case -5:
                // ソケットタイムアウト
                activity.showSocketTimeoutDialog(dialogCallback);
                break;
            case -2:
                // 接続タイムアウト
                activity.showTimeoutDialog(dialogCallback);
                break;
            case -1:
                activity.showOfflineDialog(dialogCallback);
                break;
            case -9: {
                // 強制アップデート
                final String msg = activity.getString(R.string.dialog_message_error_force_update);
                activity.showForceUpdateDialog(msg, message);
                break;
            }
            case -10: {
                // 任意アップデート
                final String msg = activity.getString(R.string.dialog_message_error_optional_update);
                activity.showOptionalUpdateDialog(msg, message);
                break;
            }
            default:
                // その他エラー
                activity.showOtherErrorDialog();
        }

        return true;
    }

    /**
     * Handles only the two update codes, with the same dialogs as handleResultCode. Any other code
     * returns false and shows nothing.
     */
    public static synchronized boolean showUpdateDialog(BaseActivity activity, int resultCode, String message) {

        boolean result = true;
        switch (resultCode) {
            case -9: {
                // 強制アップデート
                final String msg = activity.getString(R.string.dialog_message_error_force_update);
                activity.showForceUpdateDialog(msg, message);
                break;
            }
            case -10: {
                // 任意アップデート
                final String msg = activity.getString(R.string.dialog_message_error_optional_update);
                activity.showOptionalUpdateDialog(msg, message);
                break;
            }
            default:
                result = false;
        }

        return result;
    }

    public static synchronized boolean handleCursorError(BaseActivity activity, Cursor cursor) {
        if (cursor != null && activity instanceof BaseActivity) {
            Bundle extras = cursor.getExtras();
            if (extras != null) {
                final int responseType = extras.getInt("error_response_type", 0);
                final String responseCode = extras.getString("error_response_code");
                final String responseMessage = extras.getString("error_response_message");
                final String responseUrl = extras.getString("error_response_url");
                // Both a non-zero type and a non-empty code are needed; otherwise nothing is shown
                // and false is returned.
                if (responseType != 0 && !TextUtils.isEmpty(responseCode)) {
                    // サーバ側からのエラー発生
                    int code = 0;
                    // A code that is not a decimal integer leaves code at 0, which
                    // showUpdateDialog rejects; for example, code "abc" ends in false. The URL
                    // from the extras, not the message, is what reaches the update dialog.
                    try {
                        code = Integer.valueOf(responseCode);
                    } catch (NumberFormatException nfe) {
                    }

                    // アップデートダイアログの表示を行う
                    if (ErrorResponseHandler.showUpdateDialog(activity, code, responseUrl)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }
}
