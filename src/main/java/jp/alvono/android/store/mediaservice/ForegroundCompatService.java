package jp.alvono.android.store.mediaservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

abstract class ForegroundCompatService extends Service {

	/**
	 * Parameter signatures used to look up the foreground methods by reflection at runtime.
	 */
	private static final Class[] START_FOREGROUND_SIG = new Class[] { int.class,
			Notification.class };
	private static final Class[] STOP_FOREGROUND_SIG = new Class[] { boolean.class };
	private static final Class[] SET_FOREGROUND_SIG = new Class[] { boolean.class };
	private static final String TAG = ForegroundCompatService.class.getSimpleName();
	public NotificationManager notificationManager;
	private Method setForegroundMethod;
	private Method startForegroundMethod;
	private Method stopForegroundMethod;
	/**
	 * These argument arrays are shared and rewritten on each call, so calls must not overlap.
	 */
	private Object[] startForegroundArgs = new Object[2];
	private Object[] stopForegroundArgs = new Object[1];
	private Object[] setForegroundArgs = new Object[1];

	protected boolean supportsForeground() {
		return Build.VERSION.SDK_INT >= 9;
	}

	@Override
	public void onCreate() {
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			// getMethod also finds public methods inherited from Service. The old setForeground is
			// looked up on its own, so a system without it keeps startForeground and stopForeground.
			setForegroundMethod = getClass().getMethod("setForeground", SET_FOREGROUND_SIG);
		} catch (NoSuchMethodException e) {
			setForegroundMethod = null;
		}
		try {
			startForegroundMethod = getClass().getMethod("startForeground", START_FOREGROUND_SIG);
			stopForegroundMethod = getClass().getMethod("stopForeground", STOP_FOREGROUND_SIG);
		} catch (NoSuchMethodException e) {
			stopForegroundMethod = null;
			startForegroundMethod = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * This is a wrapper around the new startForeground method, using the older
	 * APIs if it is not available.
	 */
	public void startForegroundCompat(int id, Notification notification) {
		if (startForegroundMethod != null) {
			startForegroundArgs[0] = Integer.valueOf(id);
			startForegroundArgs[1] = notification;
			invokeMethod(startForegroundMethod, startForegroundArgs);
		} else {
			// Fall back on the old API.
			setForegroundArgs[0] = true;
			invokeMethod(setForegroundMethod, setForegroundArgs);
			notificationManager.notify(id, notification);
		}
	}

	/**
	 * This is a wrapper around the new stopForeground method, using the older
	 * APIs if it is not available.
	 */
	public void stopForegroundCompat(int id) {
		if (stopForegroundMethod != null) {
			// true also removes the foreground notification.
			stopForegroundArgs[0] = Boolean.TRUE;
			invokeMethod(stopForegroundMethod, stopForegroundArgs);
		} else {
			// Fall back on the old API.
			notificationManager.cancel(id);
			setForegroundArgs[0] = false;
			invokeMethod(setForegroundMethod, setForegroundArgs);
		}
	}

	private void invokeMethod(Method method, Object[] args) {
		try {
			method.invoke(this, args);
		} catch (InvocationTargetException e) {
			Log.w("MyApp", "Unable to invoke method", e);
		} catch (IllegalAccessException e) {
			Log.w("MyApp", "Unable to invoke method", e);
		}
	}
}
