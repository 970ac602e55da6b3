/*
 * Screen that repeatedly requests the permissions listed in PermissionNames, on API level 23 and
 * above. onCreate prepares the handler and a PermissionController. onResume schedules the request
 * dialog after a short delay. Each permission or activity result with request code 218 either
 * shows the dialog again or, once nothing is needed, launches PermissionNames.settingsIntent().
 * onDestroy tears both down.
 */
package jp.alvono.android.store.permission;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import jp.alvono.android.store.R;

public class PermissionActivity extends SherlockFragmentActivity {

	/**
	 * Assigned in onCreate to the instance being created, before any version check.
	 */
	public static Activity instance;

	private PermissionController permissionChecker = null;
	private Handler handler;
	private Runnable recheckTask = new Runnable() {
		@Override
		public void run() {
			permissionChecker.showRequestDialog(PermissionActivity.this);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		PermissionActivity.instance = this;

		if (Build.VERSION.SDK_INT >= 23) {
			// Window features must be requested before setContentView, so this call and the
			// orientation lock come before the layout is set.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			if (getResources().getBoolean(R.bool.is_tablet)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_permission);

			handler = new Handler();

			permissionChecker = new PermissionController(PermissionNames.ITEMS, PermissionNames.PERMISSIONS, 0);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (permissionChecker.needsPermission(getApplicationContext())) {
			// The dialog is posted through the handler after 500 ms; onDestroy removes this
			// pending task.
			handler.postDelayed(recheckTask, 500);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (Build.VERSION.SDK_INT >= 23) {
			switch (requestCode) {
			case 218:
				if (permissionChecker.needsPermission(getApplicationContext())) {
					permissionChecker.showRequestDialog(PermissionActivity.this);
				}
				else {
					// Reached when no permission is still needed after the result for request code
					// 218.
					permissionChecker.launchIntent(PermissionActivity.this, PermissionNames.settingsIntent());
				}
				break;
		    }
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		if (Build.VERSION.SDK_INT >= 23) {
			switch (requestCode) {
			case 218:
				if (permissionChecker.needsPermission(getApplicationContext())) {
					permissionChecker.showRequestDialog(PermissionActivity.this);
				}
				else {
					permissionChecker.launchIntent(PermissionActivity.this, PermissionNames.settingsIntent());
				}
				break;
		    }
		}
	}

	@Override
	protected void onDestroy() {
		if (permissionChecker != null) {
			permissionChecker.dismissDialog();
			permissionChecker = null;
		}

		if (handler != null) {
			// Removing the pending recheck keeps recheckTask from running after permissionChecker
			// has been set to null.
			handler.removeCallbacks(recheckTask);
			handler = null;
		}

		super.onDestroy();
	}
}
