/*
 * Checks which runtime and special permissions the app lacks and shows alert dialogs that lead the
 * user to grant them. Static helpers compare requested permission strings against
 * checkSelfPermission on Android M and later. Overlay, write-settings and usage-stats access are
 * modelled as PermissionItem subclasses, each with its own denial test and settings screen. An
 * instance holds the runtime permission list, the special items and one dialog field that the
 * request and settings dialogs share; each is built once, reused, and cleared by its dismiss
 * listener. A separate static dialog handles the battery optimization exemption in the same way.
 */
package jp.alvono.android.store.permission;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;

import java.util.ArrayList;

import jp.alvono.android.store.ExitActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.SettingsActivity;
import jp.alvono.android.store.util.Logger;

/**
 * This controller handles permissions that are needed to run this application.
 */
public class PermissionController {
    /**
     * ダイアログ  オブジェクト.
     */
    private AlertDialog dialog = null;

    /**
     * Requested permissions.
     */
    private String[] permissions;

    /**
     * Launch mode; 1 starts the intent as a service.
     */
    private int launchMode;

    /**
     * Special permission items built from the sample permissions. This is null below Android M or
     * when no sample string matches a known special permission, and every reader checks for that
     * first.
     */
    private ArrayList<PermissionItem> items;

    /**
     * Builds only the special items. The runtime permission list stays null, so
     * getDeniedPermissions returns null, needsPermission returns false, and a request dialog would
     * carry only the finish button. launchMode stays 0, so launchIntent starts an activity.
     */
    public PermissionController(String[] permissions) {
        items = createPermissionItems(permissions);
    }


    /**
     * @param permissions
     *            Requested permissions
     */
    public PermissionController(String[] permissions, String[] samplePermissions, int launchMode) {
        // The runtime permissions drive the request dialog, while samplePermissions only feed the
        // special items; a runtime permission listed only in samplePermissions is never requested.
        this.permissions = permissions;
        this.launchMode = launchMode;
        this.items = createPermissionItems(samplePermissions);
    }

    /**
     * This function is helper to check whether array is empty or not.
     *
     * @param array
     *            An array object.
     * @return true if array object is null or empty
     */
    public static <T> boolean isEmpty(T[] array) {
        // A null array and a zero-length array both count as empty, so callers can treat the null
        // that getDeniedPermissions returns below M the same as an empty result.
        return (array == null || array.length == 0);
    }

    /**
     * Indicate whether permission is denied or not.
     *
     * @param context
     *            A context
     * @param permissions
     *            Requested permissions
     * @return true if permission is denied
     */
    public static boolean isPermissionDenied(Context context, String[] permissions) {
        // Same result as hasDeniedPermission, including its debug log of the first denied
        // permission.
        return hasDeniedPermission(context, permissions);
    }

    /**
     * Collects the permissions that are not granted.
     *
     * @param context
     *            A context
     * @param permissions
     *            Requested permissions
     * @return denied permissions, or null below Android M or if no permissions are given
     */
    public static String[] getDeniedPermissions(Context context, String[] permissions) {
        // Below M runtime permissions are granted at install, so null is returned instead of an
        // array; callers must test with isEmpty rather than length.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }

        if (isEmpty(permissions)) {
            return null;
        }

        // Keeps the input order. For example, with {CAMERA, RECORD_AUDIO} and only CAMERA granted,
        // the result is {RECORD_AUDIO}; if everything is granted the result is an empty array, not
        // null.
        ArrayList<String> deniedPermissions = new ArrayList<>();

        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permission);
            }
        }

        return deniedPermissions.toArray(new String[deniedPermissions.size()]);
    }


    // Special Permissions

    static abstract class PermissionItem {
        /**
         * Permission string, used only for the debug log when an item is found denied.
         */
        protected String permission;
        /**
         * Settings intent action that applyPermissionSettingButton opens when this item is the
         * first denied one.
         */
        protected String settingsAction;

        public PermissionItem(String permission, String settingsAction) {
            this.permission = permission;
            this.settingsAction = settingsAction;
        }
        /**
         * Each subclass answers from its own system check, because these permissions are not
         * reported through checkSelfPermission.
         */
        public abstract boolean isDenied(Context context);
        public String getPermission() { return permission; }
    }

    static class OverlayPermission extends PermissionItem {
        public OverlayPermission() {
            super(
                    Manifest.permission.SYSTEM_ALERT_WINDOW,
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION
            );
        }

        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public boolean isDenied(Context context) {
            // Settings.canDrawOverlays exists only from API 23, so older devices treat the overlay
            // as not denied.
            if (Build.VERSION.SDK_INT < 23) {
                return false;
            }
            return !Settings.canDrawOverlays(context);
        }
    }


    static class WriteSettingsPermission extends PermissionItem {
        public WriteSettingsPermission() {
            super(
                    Manifest.permission.WRITE_SETTINGS,
                    Settings.ACTION_MANAGE_WRITE_SETTINGS
            );
        }

        @Override
        public boolean isDenied(Context context) {
            // Settings.System.canWrite also needs API 23, so older devices report this item as
            // granted.
            if (Build.VERSION.SDK_INT < 23) {
                return false;
            }
            // Will return true until the user grants this App's permission to "Modify system settings"
            return !Settings.System.canWrite(context);
        }
    }

    static class UsageStatsPermission extends PermissionItem {
        public UsageStatsPermission() {
            super(
                    Manifest.permission.PACKAGE_USAGE_STATS,
                    Settings.ACTION_USAGE_ACCESS_SETTINGS
            );
        }

        @Override
        public boolean isDenied(Context context) {
            // Has no version check of its own; it is only built by createPermissionItems, which
            // returns nothing below M.
            return !isUsageStatsAllowed(context);
        }
    }

    /**
     * Maps each requested string to a special item and ignores any other string. For example,
     * {CAMERA, SYSTEM_ALERT_WINDOW} gives one OverlayPermission. A repeated string adds a repeated
     * item, and the list keeps input order, which decides which denied item is reported first.
     */
    private static ArrayList<PermissionItem> createPermissionItems(String[] permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }
        if (isEmpty(permissions)) {
            return null;
        }

        ArrayList<PermissionItem> items = new ArrayList<>();

        for (String permission : permissions) {
            // The three checks are independent ifs, but the constants differ, so one string adds
            // at most one item.
            if (permission.equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                items.add(new PermissionController.OverlayPermission());
            }

            if (permission.equals(Manifest.permission.WRITE_SETTINGS)) {
                items.add(new PermissionController.WriteSettingsPermission());
            }

            if (permission.equals(Manifest.permission.PACKAGE_USAGE_STATS)) {
                items.add(new PermissionController.UsageStatsPermission());
            }

        }

        // Returns null instead of an empty list, so callers test for null rather than for size.
        return items.isEmpty() ? null : items;
    }

    /**
     * Builds a fresh item list from the given strings instead of using an instance's items. It
     * stops at the first denied item in input order, logs it and returns true; below M, or when no
     * string is special, it returns false.
     */
    public static boolean isAnyItemDenied(Context context, String[] permissions) {
        ArrayList<PermissionItem> items = createPermissionItems(permissions);

        if (items == null) {
            return false;
        }

        PermissionItem deniedItem = null;

        for (PermissionItem item : items) {
            if (item.isDenied(context)) {
                deniedItem = item;
                break;
            }
        }

        if (deniedItem != null) {
            Logger.logDebug("PermissionController", deniedItem.getPermission() + " permission is denied!");
            return true;
        }

        return false;
    }


    /**
     * Indicate whether permission is denied or not.
     *
     * @param context
     *            A context
     * @param permissions
     *            Requested permissions
     * @return true if permission is denied
     */
    public static boolean hasDeniedPermission(Context context, String[] permissions) {
        // On M and later the array must be non-null, because the loop reads it with no isEmpty
        // guard. It stops at the first ungranted permission and logs only that one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        String permissionDenied = null;

        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                permissionDenied = permission;
                break;
            }
        }
        if (permissionDenied != null) {
            Logger.logDebug("PermissionController", permissionDenied + " permission is denied!");
            return true;
        } else {
            return false;
        }
    }

    private static boolean isUsageStatsAllowed(Context context) {
        // checkOpNoThrow reports the usage-stats mode for this app's uid and package without
        // throwing. Only MODE_ALLOWED counts as allowed, so MODE_DEFAULT and MODE_IGNORED both
        // make UsageStatsPermission denied.
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = 0;
        if (appOpsManager != null) {
            mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), context.getPackageName());
        }
        return (mode == AppOpsManager.MODE_ALLOWED);
    }

    /**
     * Start the activity that requests any permissions.
     *
     * @param context
     *            A context
     * @return true if activity is successfully started
     */
    public static boolean startPermissionActivity(Context context) {
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context such as a service or
        // the application context. The method returns false only when ActivityNotFoundException is
        // thrown; other exceptions propagate.
        boolean result = false;
        Intent intent = null;
        try {
            intent = new Intent(context, PermissionActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            result = true;
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Sets up the builder to open the settings screen of the first denied special permission.
     * @param activity
     * @param builder
     * @return the builder, or null if no special permission is denied
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private AlertDialog.Builder applyPermissionSettingButton(final Activity activity, AlertDialog.Builder builder) {
        // items must be non-null here. The first denied item in items order wins, so if overlay
        // and usage stats are both denied and overlay came first in samplePermissions, the overlay
        // settings screen opens.
        PermissionItem target = null;
        for (PermissionItem item : items) {
            if (item.isDenied(activity.getApplicationContext())) {
                target = item;
                break;
            }
        }
        // When nothing is denied the builder is left without title, message or settings button;
        // createSettingsDialog ignores this return value and still builds the dialog with only the
        // close button.
        if (target == null) return null;

        // Copied to a final local so the anonymous click listener can capture it.
        final String settingsAction = target.settingsAction;

        builder.setTitle(R.string.dialog_title_text_id)
                .setMessage(R.string.dialog_message_text3_id)
                .setPositiveButton(R.string.dialog_setting_button_text_id,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismissing fires the dismiss listener from createSettingsDialog,
                                // which clears the dialog field so the next show builds a fresh
                                // dialog.
                                PermissionController.this.dialog.dismiss();
                                Intent intent = new Intent(settingsAction);
                                startSettingsIntent(activity, intent);
                            }
                        });

        return builder;
    }
    /**
     * ダイアログビルダーを作成します.
     * @return AlertDialog.Builderオブジェクト
     */
    private AlertDialog.Builder createDialogBuilder(final Activity activity) {
        AlertDialog.Builder builder;
        // The Builder constructor that takes a theme exists from API 14, and older devices fall
        // back to the default theme.
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            builder = new android.app.AlertDialog.Builder(activity, android.app.AlertDialog.THEME_HOLO_DARK);
        } else {
            builder = new android.app.AlertDialog.Builder(activity);
        }

        // Returning true consumes every key, so the platform's own back-key cancel never runs.
        // Back only closes the dialog through this handler, which finishes PermissionActivity or
        // exits the whole app from any other activity.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    PermissionController.this.dialog.dismiss();

                    if (activity instanceof PermissionActivity) {
                        activity.finish();
                    } else {
                        exitApp(activity);
                    }
                    break;

                default:
                    break;
                }
                return true;
            }

        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                PermissionController.this.dialog = null;
            }
        }).setNegativeButton(R.string.dialog_finish_button_text_id,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PermissionController.this.dialog.dismiss();

                        if (activity instanceof PermissionActivity) {
                            activity.finish();
                        } else {
                            exitApp(activity);
                        }
                    }
                });
        return builder;
    }

    /**
     * アプリを終了させる.
     * @param activity
     */
    private void exitApp(Activity activity) {
        ExitActivity.exit(activity);
    }

    /**
     * Sets up the builder to request the denied permissions.
     * @param activity
     * @param builder
     * @param deniedPermissions
     * @return the builder, or null below Android M
     */
    private AlertDialog.Builder applyRequestButton(final Activity activity, AlertDialog.Builder builder, final String[] deniedPermissions) {
        // Activity.requestPermissions needs API 23. Below that the builder is returned untouched
        // and createRequestDialog ignores the null result.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }

        builder.setTitle(R.string.dialog_title_text_id)
                .setMessage(R.string.dialog_message_text1_id)
                .setPositiveButton(R.string.dialog_next_button_text_id,
                        new DialogInterface.OnClickListener() {
                            @TargetApi(Build.VERSION_CODES.M)
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    PermissionController.this.dialog.dismiss();
                                    // The system sends the user's answer to the activity's
                                    // onRequestPermissionsResult with request code 218.
                                    activity.requestPermissions(deniedPermissions, 218);
                                }
                            }
                        });

        return builder;
    }
    /**
     * Sets up the builder to open the application details settings.
     * @param activity
     * @param builder
     * @param deniedPermissions
     * @return the builder
     */
    private AlertDialog.Builder applyAppDetailsButton(final Activity activity, AlertDialog.Builder builder,
                                                             final String[] deniedPermissions) {
        // Used when the system will no longer show its own prompt. startSettingsIntent adds the
        // package URI, so the screen opened is this app's details page, where the user can grant
        // permissions by hand.
        builder.setTitle(R.string.dialog_title_text_id)
                .setMessage(R.string.dialog_message_text2_id)
                .setPositiveButton(R.string.dialog_setting_button_text_id,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PermissionController.this.dialog.dismiss();

                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                startSettingsIntent(activity, intent);
                            }
                        });
        return builder;
    }

    /**
     * ダイアログを破棄します.
     */
    void dismissDialog() {
        // Nulling the field here as well as in the dismiss listener keeps the field cleared even
        // if the listener is not called.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Creates the dialog that asks for the denied permissions.
     * @param activity
     *            The currently visible activity.
     * @return the dialog
     */
    private AlertDialog createRequestDialog(final Activity activity) {

        // The builder with back-key and finish handling is made first, so even the empty case
        // below has a way to close.
        AlertDialog.Builder builder = createDialogBuilder(activity);


        Context context = activity.getApplicationContext();

        String[] deniedPermissions = getDeniedPermissions(context, permissions);

        // Nothing denied, below M, or no runtime list: the dialog has only the finish button and
        // no title or message.
        if (isEmpty(deniedPermissions)) {
            return builder.create();
        }

        // isFirstRequest consumes a persisted flag, so only the very first call returns true.
        // shouldShowRequestPermissionRationale returns false both before any request and after
        // "don't ask again", so the flag tells these apart. First run: request button. After a
        // plain denial of every permission: request button again. Once any permission stops giving
        // a rationale: app details button.
        boolean firstRequest = isFirstRequest(context);
        boolean shouldShow = firstRequest ? firstRequest : shouldShowRationale(activity, deniedPermissions);

        if (shouldShow) {
            applyRequestButton(activity, builder, deniedPermissions);
        } else {
            applyAppDetailsButton(activity, builder, deniedPermissions);
        }

        return builder.create();
    }
    /**
     * パーミッション未許可の項目が存在する場合にダイアログを表示します.
     * @param activity
     * @return
     */
    private AlertDialog createSettingsDialog(final Activity activity) {
        // Same theme fallback and back-key handling as createDialogBuilder, but back and close
        // only dismiss the dialog and, in SettingsActivity, call disableRingtoneSelection; neither
        // finishes the activity or exits the app.
        AlertDialog.Builder builder;
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            builder = new android.app.AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_DARK);
        } else {
            builder = new android.app.AlertDialog.Builder(activity);
        }

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    PermissionController.this.dialog.dismiss();

                    if (activity instanceof SettingsActivity) {
                        ((SettingsActivity) activity).disableRingtoneSelection();
                    }
                    break;
                default:
                    break;
                }
                return true;
            }
        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                PermissionController.this.dialog = null;
            }
        }).setNegativeButton(R.string.dialog_close_button_text_id,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PermissionController.this.dialog.dismiss();

                        if (activity instanceof SettingsActivity) {
                            ((SettingsActivity) activity).disableRingtoneSelection();
                        }
                    }
                });

        // Title, message and settings button come only from the first denied special item.
        applyPermissionSettingButton(activity, builder);

        return builder.create();
    }

    /**
     * Shared by all instances and activities, so at most one battery optimization dialog exists;
     * it keeps the activity it was built with until it is dismissed.
     */
    static private AlertDialog staticDialog = null;

    /**
     * The listeners act on the static field, not on their dialog argument, so they rely on
     * staticDialog still holding this dialog when they run.
     */
    static private AlertDialog createBatteryOptimizationDialog(final Activity activity) {
        AlertDialog.Builder builder;
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            builder = new android.app.AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_DARK);
        } else {
            builder = new android.app.AlertDialog.Builder(activity);
        }

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        staticDialog.dismiss();
                        break;
                    default:
                        break;
                }
                return true;
            }
        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        staticDialog = null;
                    }
                }
        ).setNegativeButton(R.string.dialog_close_button_text_id,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        staticDialog.dismiss();
                    }
                }
        );

        builder.setTitle(R.string.dialog_title_text_id)
                .setMessage(R.string.dialog_message_text4_id)
                .setPositiveButton(R.string.dialog_setting_button_text_id,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                staticDialog.dismiss();
                                // Opens the system prompt that asks the user to exempt this app
                                // from battery optimizations.
                                requestIgnoreBatteryOptimizations(activity);
                            }
                        });

        return builder.create();
    }

    /**
     * Opens an alert dialog that asks the user to exclude this app from battery optimizations.
     */
    static public void showBatteryOptimizationDialog(final Activity activity) {
        // An existing dialog is shown again instead of being rebuilt, even if a different activity
        // is passed now.
        if (staticDialog == null) {
            staticDialog = createBatteryOptimizationDialog(activity);
            staticDialog.setCanceledOnTouchOutside(false);
        }

        if (!staticDialog.isShowing()) {
            staticDialog.show();
        }
    }

    /**
     * Nulling the field here lets the next show build a new dialog bound to the caller's activity.
     */
    static public void dismissBatteryOptimizationDialog() {
        if (staticDialog != null) {
            staticDialog.dismiss();
            staticDialog = null;
        }
    }

    /**
     * Check whether this controller needs request permissions or not.
     *
     * @param context
     *            A context from current activity
     * @return true if this activity needs permission
     */
    public boolean needsPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        // getDeniedPermissions returns null for a null runtime list and an empty array when
        // everything is granted; isEmpty treats both as needing nothing.
        return !isEmpty(getDeniedPermissions(context, permissions));
    }

    /**
     * Check whether any special permission of this controller is denied.
     * @param context
     * @return true if a special permission is denied
     */
    public boolean isAnyItemDenied(Context context) {
        // Unlike the static overload this uses the stored items, logs nothing and returns at the
        // first denied item.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        if (items == null) return false;

        for (PermissionItem item : items) {
            if (item.isDenied(context)) return true;
        }
        return false;
    }

    /**
     * Indicate whether app should show permission requests to the user or not.
     *
     * @param activity
     *            Current activity
     * @param permissions
     *            Requested permissions
     * @return true if activity should show permission requests
     */
    private boolean shouldShowRationale(Activity activity, String[] permissions) {
        // Returns true only when every permission asks for a rationale. A single false, such as
        // after "don't ask again", makes the result false. A null array gives false, while an
        // empty array gives true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        if (permissions == null) {
            return false;
        }

        for (String permission : permissions) {
            if (!activity.shouldShowRequestPermissionRationale(permission)) {
                return false;
            }
        }
        return true;
    }

    private boolean isFirstRequest(Context context) {
        // The preference file name and key are stored on the device; renaming either would make
        // existing installs count as first-request again.
        SharedPreferences pre = context.getSharedPreferences("permission_contorller", Context.MODE_PRIVATE);
        boolean isFirstTime = pre.getBoolean("request_permissions_at_first", true);
        if (isFirstTime) {
            SharedPreferences.Editor editor = pre.edit();
            editor.putBoolean("request_permissions_at_first", false);
            // apply writes asynchronously, but the in-memory preferences already hold false, so a
            // second call in the same process returns false.
            editor.apply();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts the intent as a service or as an activity, depending on the launch mode.
     *
     * @param activity
     *            The currently visible activity.
     * @param intent
     *            The intent to start
     */
    void launchIntent(Activity activity, Intent intent) {
        // launchMode 1 starts a service; any other value starts an activity with no transition
        // animation. Only Resources.NotFoundException is caught, so ActivityNotFoundException and
        // others reach the caller.
        try {
            if (launchMode == 1) {
                activity.startService(intent);
            } else {
                activity.overridePendingTransition(0, 0);
                activity.startActivity(intent);
            }
        } catch (Resources.NotFoundException e) {
            Logger.logWarning("PermissionController", "reboot(): catch NotFoundException");
            e.printStackTrace();
        }
    }

    /**
     * Opens an alert dialog that notifies the user that he/she needs to grant the required permissions.
     *
     * @param activity
     *            The currently visible activity.
     */
    public void showSettingsDialog(final Activity activity) {
        // The dialog field is shared with showRequestDialog, so if a request dialog is still held
        // it is shown again instead of building a settings dialog.
        if (dialog == null) {
            dialog = createSettingsDialog(activity);
            dialog.setCanceledOnTouchOutside(false);
        }

        // The isShowing check keeps a repeated call from showing the same dialog twice.
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * 設定ダイアログを破棄します.
     */
    public void dismissSettingsDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Opens an alert dialog that notifies the user that he/she needs to grant the required permissions.
     *
     * @param activity
     *            The currently visible activity.
     */
    void showRequestDialog(final Activity activity) {
        // Reuses whatever dialog the field holds, which may be the settings dialog, until a
        // dismiss clears the field.
        if (dialog == null) {
            dialog = createRequestDialog(activity);
            dialog.setCanceledOnTouchOutside(false);
        }

        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * The usage access screen is opened without a package URI, after finishing the current
     * activity. Every other action gets the default category and a package URI and is started for
     * result with request code 218. A null intent starts nothing yet still returns true; false
     * comes only from ActivityNotFoundException.
     */
    private boolean startSettingsIntent(Activity activity, Intent intent) {
        boolean result = false;
        try {

            if (intent != null) {
                String action = intent.getAction();
                if (action != null && action.equals(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS)) {
                    activity.finish();
                    activity.startActivity(intent);
                } else {
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivityForResult(intent, 218);
                }
            }

            result = true;
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * isIgnoringBatteryOptimizations needs API 23. A missing PowerManager or an app already exempt
     * gives false.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean isBatteryOptimizationNeeded(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return manager != null && !manager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * Request code 100 lets the activity's onActivityResult recognize the return from the system
     * prompt. The result is always true; ActivityNotFoundException is not caught here and reaches
     * the caller.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @SuppressLint("BatteryLife")   // This suppresses Lint
    public static boolean requestIgnoreBatteryOptimizations(Activity activity) {
        boolean result = false;

        Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, 100);

        result = true;

        return result;
    }

}
