/*
 * Fetches notices from the server, merges them into the information content provider, and answers
 * local queries about unread, home and single notices. load() records the acquired time and
 * notifies the listener. It then either sends the notice request or, when no app-front token is
 * stored, logs in on a worker thread first. onResponse routes each result to saveInformations, to
 * a relogin-and-retry or to notifyFailure; a load ends in notifyCount, notifyFailure or
 * onRequestCancel, which clear the loading flag and call the listener. Most lookups hide rows
 * whose secret is "true" and rows outside their send/end date window.
 */
package jp.alvono.android.store.information;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.alvono.android.store.BuildType;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.response.AppFrontFailureResponse;
import jp.alvono.android.store.conn.appfront.response.MessageResponse;
import jp.alvono.android.store.conn.appfront.response.data.Message2;
import jp.alvono.android.store.conn.appfront.v2.request.PlusInformationRequest;
import jp.alvono.android.store.conn.appfront.v2.response.FailureResponse;
import jp.alvono.android.store.conn.appfront.v2.response.NotificationResponse;
import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.conn.core.RequestHelper;
import jp.alvono.android.store.conn.request.HttpRequest;
import jp.alvono.android.store.conn.result.ApiError;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.util.Logger;

public class InformationLoader implements RequestHelper.RequestListener {
	/**
	 * Static, so it serializes saving and markOpened across every loader instance in the process.
	 * Without it, two overlapping responses could both find a notice missing and insert it twice.
	 */
	private static final Object SYNC_LOCK = new Object();
	public static final Object LOCK = new Object();

	private AppFrontApiHelper requestSender;

	private Context context;
	private ContentResolver contentResolver;

	private InformationLoaderListener listener;

	private String userId = null;

	/**
	 * Parses the server's fourteen-digit send and end stamps in the default time zone into epoch
	 * milliseconds, which are stored in the integer date columns.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

	/**
	 * Set by load and fetchInformation, and cleared by notifyCount, notifyFailure or
	 * onRequestCancel; read through isLoading.
	 */
	private boolean loading = false;

	public InformationLoader(Context context) {
		this.context = context;
		requestSender = new AppFrontApiHelper(context);
		contentResolver = context.getContentResolver();
	}

	/**
	 * A non-empty userId is attached to every notice request this loader sends.
	 */
	public InformationLoader(Context context, String userId) {
		this.context = context;
		requestSender = new AppFrontApiHelper(context);
		contentResolver = context.getContentResolver();
		this.userId = userId;
	}

	public void setListener(InformationLoaderListener listener) {
		this.listener = listener;
	}

	/**
	 * The acquired time is saved before the request. notifyFailure and onRequestCancel clear it again,
	 * so it stays set only after a completed load.
	 */
	public void load() {
		loading = true;
		saveAcquiredTime(context);
		if (listener != null) {
			listener.onLoadStarted();
		}

		// アプリフロントサーバーにトークンが存在しない場合ログイン処理を行う
		if (TextUtils.isEmpty(PreferenceStore.getAppFront2Token(context))) {
			// login() returns its result directly, so it blocks; it runs here to keep the caller's
			// thread free, and the follow-up request is sent from this worker thread.
			final Thread thread = new Thread() {
				@Override
				public void run() {
					reloginAndFetch();
				}
			};
			thread.start();
		} else {
			final PlusInformationRequest request = new PlusInformationRequest(context);
			if (!TextUtils.isEmpty(userId)) {
				request.setUserId(userId);
			}
			requestSender.execute(request, this);
		}
	}

	/**
	 * Retry path used after a successful relogin. Unlike load, it neither saves the acquired time
	 * again nor calls onLoadStarted, so the listener sees one start per load.
	 */
	private void fetchInformation() {
		loading = true;

		final PlusInformationRequest request = new PlusInformationRequest(context);
		if (!TextUtils.isEmpty(userId)) {
			request.setUserId(userId);
		}
		requestSender.execute(request, this);
	}

	@Override
	public void onResponse(HttpRequest req, ApiResult result) {
		// Two response families are handled: MessageResponse/AppFrontFailureResponse and
		// NotificationResponse/FailureResponse. Both success types yield Message2 lists for
		// saveInformations.
		if (result instanceof MessageResponse) {
			saveInformations(((MessageResponse) result).getMessages());
		} else if (result instanceof AppFrontFailureResponse) {
			final AppFrontFailureResponse failureResponse = (AppFrontFailureResponse) result;
			// This code, and the errors 10501 to 10503 below, lead to a login followed by a fresh
			// request; any other failure ends the load.
			if (TextUtils.equals(failureResponse.getCode(), "AFMSACC12005")) {
				// 再ログインを行った後にお知らせを取得
				reloginAndFetch();
			} else {
				notifyFailure();
			}
		} else if (result instanceof NotificationResponse) {
			// お知らせ取得
			saveInformations(((NotificationResponse) result).getNotifications());
		} else if (result instanceof FailureResponse) {
			final FailureResponse response = (FailureResponse) result;
			if (response.isError10503() || response.isError10502() || response.isError10501()) {
				// 再ログインを試みる
				reloginAndFetch();
			} else {
				notifyFailure();
			}
		} else if (result instanceof ApiError) {
			// 汎用エラー
			notifyFailure();
		} else {
			Logger.logDebug("InformationLoader", "unkown response: " + result);
			notifyFailure();
		}
	}

	/**
	 * Runs the login on the current thread. On success the request is sent again; otherwise the
	 * load fails and the acquired time is cleared.
	 */
	private void reloginAndFetch() {
		final LoginHelper loginHelper = new LoginHelper(context);
		final LoginHelper.LoginResult result = loginHelper.login();
		if (result == LoginHelper.LoginResult.SUCCESS) {
			fetchInformation();
		} else {
			notifyFailure();
		}
	}

	@Override
	public void onRequestStart(HttpRequest req) {
	}

	@Override
	public void onRequestCancel(HttpRequest req) {
		// 取得時刻をクリア
		clearAcquiredTime(context);

		if (listener != null) {
			listener.onLoadCanceled();
		}

		loading = false;
	}

	public boolean isLoading() {
		return loading;
	}

	/**
	 * This is the only success path. count is the number of newly inserted notices; updated and
	 * deleted ones are not included.
	 */
	private void notifyCount(final int count) {
		if (listener != null) {
			listener.onLoaded(count);
		}

		loading = false;
	}

	private void notifyFailure() {
		// 取得時刻をクリア
		clearAcquiredTime(context);

		if (listener != null) {
			listener.onLoadFailed();
		}

		loading = false;
	}

	/**
	 * Sorts each message into delete (operate == 1, whether stored or not), update (information_id
	 * already present) or insert, then applies the deletes, the updates and one bulk insert in
	 * that order. For example, three messages, one with operate 1, one already stored and one new,
	 * give one delete, one update, one insert and onLoaded(1). An empty list reaches
	 * notifyCount(0).
	 */
	private void saveInformations(final List<Message2> informations) {
		int insertCount;

		// 二重に保存されないよう同期をとる
		synchronized (SYNC_LOCK) {
			ArrayList<Message2> insert = null;
			ArrayList<Message2> update = null;
			ArrayList<Message2> delete = null;

			for (Message2 info : informations) {
				if (info.operate == 1) {
					// 削除
					if (delete == null) {
						delete = new ArrayList<Message2>();
					}
					delete.add(info);
				} else if (isInformationStored(info.informationId)) {
					// DBにある場合は更新
					if (update == null) {
						update = new ArrayList<Message2>();
					}
					update.add(info);
				} else {
					// それ以外は新規として保存
					if (insert == null) {
						insert = new ArrayList<Message2>();
					}
					insert.add(info);
				}
			}

			deleteInformations(delete);
			updateInformations(update);

			if (insert != null) {
				final int size = insert.size();
				ContentValues[] contentValues = new ContentValues[size];

				// 保存処理を行う
				for (int i = 0; i < size; i++) {
					contentValues[i] = toContentValues(insert.get(i), false);
				}
				// The provider does not override bulkInsert, so ContentProvider's default calls
				// insert() once per value and returns how many values it was given.
				insertCount = contentResolver.bulkInsert(InformationDatabase.CONTENT_URI,
						contentValues);
			} else {
				insertCount = 0;
			}

			// Runs while SYNC_LOCK is still held, so the listener is called before another save
			// can start.
			notifyCount(insertCount);
		}
	}

	/**
	 * A new row (update false) starts unread and stores a null or empty secret as "". If a date
	 * fails to parse, the error is logged and its column is left out: the row gets NULL on insert
	 * or keeps its old value on update. Rows with a NULL date never pass the date-window filters.
	 */
	private ContentValues toContentValues(final Message2 message, final boolean update) {
		final ContentValues contentValues = new ContentValues();
		contentValues.put(InformationDatabase.Information.INFORMATION_ID, message.informationId);
		contentValues.put(InformationDatabase.Information.OPERATE, message.operate);
		contentValues.put(InformationDatabase.Information.TYPE, message.type);
		contentValues.put(InformationDatabase.Information.TITLE, message.title);
		contentValues.put(InformationDatabase.Information.BODY_KIND, message.kind);
		contentValues.put(InformationDatabase.Information.BODY, message.body);
		// 更新時はSECRETとMARKED_AS_READを変更しない。
		if (!update) {
			contentValues.put(InformationDatabase.Information.SECRET, !TextUtils.isEmpty(message.secret) ? message.secret : "");
		}

		try {
			Date date = dateFormat.parse(message.sendDate);
			contentValues.put(InformationDatabase.Information.SEND_DATE, date.getTime());
		} catch (ParseException e) {
			Logger.logWarningException("InformationLoader", e);
		}
		try {
			Date date = dateFormat.parse(message.endDate);
			contentValues.put(InformationDatabase.Information.END_DATE, date.getTime());
		} catch (ParseException e) {
			Logger.logWarningException("InformationLoader", e);
		}
		if (!update) {
			contentValues.put(InformationDatabase.Information.MARKED_AS_READ, 0);
		}
		contentValues.put(InformationDatabase.Information.HOME_HOME, message.home);

		return contentValues;
	}

	/**
	 * Runs one query per message; a null cursor counts as not stored, so that message is inserted.
	 */
	private boolean isInformationStored(final String informationId) {
		Cursor c = null;
		try {
			c = contentResolver.query(InformationDatabase.CONTENT_URI,
					new String[] { InformationDatabase.Information._ID },
					InformationDatabase.Information.INFORMATION_ID + "=?", new String[] { informationId }, null);
			if (c == null) {
				return false;
			} else {
				return c.getCount() > 0;
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Binds every id as an argument rather than concatenating it, and removes every row that
	 * shares a listed information_id. A null list deletes nothing and returns 0.
	 */
	private int deleteInformations(final List<Message2> informations) {
		int rowsAffected = 0;

		if (informations != null) {
			int size = informations.size();
			StringBuilder where = new StringBuilder();
			final String[] selectionArgs = new String[size];

			// 削除対象とするinformation_idのマッチング条件を生成 クエリ例) WHERE information_id IN(?,?,?...)
			where.append(InformationDatabase.Information.INFORMATION_ID).append(" IN(");
			for (int index = 0; index < size; index++) {
				where.append('?');
				if (index < size - 1) {
					where.append(',');
				}
				selectionArgs[index] = informations.get(index).informationId;
			}
			where.append(")");

			rowsAffected = contentResolver.delete(InformationDatabase.CONTENT_URI, where.toString(), selectionArgs);
		}

		return rowsAffected;
	}

	/**
	 * A null selection makes the provider delete every row; the return value is how many were
	 * removed.
	 */
	public int deleteAll() {
		return contentResolver.delete(InformationDatabase.CONTENT_URI, null, null);
	}

	/**
	 * Updates one message at a time, keyed by information_id, and sums the affected rows; a null
	 * list returns 0.
	 */
	private int updateInformations(final List<Message2> informations) {
		int rowsAffected = 0;

		if (informations != null) {
			for (Message2 info : informations) {
				final ContentValues contentValues = toContentValues(info, true);
				rowsAffected += contentResolver.update(InformationDatabase.CONTENT_URI,
						contentValues,
						InformationDatabase.Information.INFORMATION_ID + "=?",
						new String[] { info.informationId });
			}
		}
		return rowsAffected;
	}

	/**
	 * Counts visible notices that have a title or body, whatever their marked_as_read value. The
	 * _count projection becomes count(*) in the provider, so the single result row is read through
	 * the _count alias; a null cursor yields 0.
	 */
	public int getUnreadCount() {
		Cursor cursor = null;
		try {
			StringBuilder where = new StringBuilder();
			final String currentDate = getCurrentDateString();
			//@formatter:off
			where.append(InformationDatabase.Information.SEND_DATE).append("<=?")
				.append(" AND ").append(InformationDatabase.Information.END_DATE).append(">=?")
				.append(" AND ").append(InformationDatabase.Information.SECRET).append("!=?")
				.append(" AND (").append(InformationDatabase.Information.TITLE).append(" is not null")
				.append(" OR ").append(InformationDatabase.Information.BODY).append(" is not null)");
			//@formatter:on

			String projection = InformationDatabase.Information._COUNT;
			// The bound millisecond string is compared with integer columns; SQLite applies the
			// columns' integer affinity to it, so the comparison is numeric.
			cursor = contentResolver.query(InformationDatabase.CONTENT_URI,
					new String[] { projection }, where.toString(),
					new String[] { currentDate, currentDate, "true" }, null);
			if (cursor == null) {
				return 0;
			} else {
				cursor.moveToFirst();
				final int columnIndex = cursor.getColumnIndex("_count");
				return cursor.getInt(columnIndex);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Returns the current time as decimal epoch milliseconds. Only in develop builds aimed at a
	 * develop or stage server does the value from getTParameter replace it. That value has no
	 * seconds, so "00" is appended before it is parsed as yyyyMMddHHmmss; an empty value or a
	 * parse failure keeps the real time.
	 */
	public String getCurrentDateString() {
		String currentDate = String.valueOf(System.currentTimeMillis());
		if (BuildType.isDevelop() && (PreferenceStore.isDevelopServer(context) || PreferenceStore.isStageServer(context))) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			try {
				final String time = PreferenceStore.getTParameter(context);

				if (!TextUtils.isEmpty(time)) {

					currentDate = String.valueOf(dateFormat.parse(time + "00").getTime());
				}
			} catch (ParseException e) {
				Logger.logWarningException("InformationLoader", e);
			}
		}
		return currentDate;
	}

	/**
	 * Counts visible notices still at marked_as_read 0 by selecting only _id and taking the row
	 * count; a null cursor yields 0.
	 */
	public int getNotMarkedCount() {
		Cursor cursor = null;
		try {
			final String currentDate = getCurrentDateString();
			final StringBuilder where = new StringBuilder();
			// @formatter:off
			where.append(InformationDatabase.Information.MARKED_AS_READ).append("=?")
				.append(" AND ").append(InformationDatabase.Information.SECRET).append("!=?")
				.append(" AND ").append(InformationDatabase.Information.SEND_DATE).append("<=?")
				.append(" AND ").append(InformationDatabase.Information.END_DATE).append(">=?");
			// @formatter:on

			cursor = contentResolver.query(InformationDatabase.CONTENT_URI,
					new String[] { InformationDatabase.Information._ID }, where.toString(),
					new String[] { "0", "true", currentDate, currentDate }, null);
			if (cursor == null) {
				return 0;
			} else {
				return cursor.getCount();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Marks every row with this information_id as read; the number of rows updated is only logged.
	 */
	public void markAsRead(final String id) {
		final ContentValues values = new ContentValues();
		values.put(InformationDatabase.Information.MARKED_AS_READ, 1);

		final int rowCount = contentResolver
				.update(InformationDatabase.CONTENT_URI,
						values,
						InformationDatabase.Information.INFORMATION_ID + "=?",
						new String[] { id });

		Logger.logDebug("InformationLoader", "updated count:" + rowCount);
	}

	/**
	 * Touches only rows still at 0, so the logged count is the number newly marked.
	 */
	public void markAllAsRead() {
		final ContentValues values = new ContentValues();
		values.put(InformationDatabase.Information.MARKED_AS_READ, 1);

		final int rowCount = contentResolver
				.update(InformationDatabase.CONTENT_URI,
						values,
						InformationDatabase.Information.MARKED_AS_READ + "=?",
						new String[] { "0" });

		Logger.logDebug("InformationLoader", "updated count:" + rowCount);
	}

	/**
	 * Matches type 1, not secret and unread; unlike the other lookups it applies no send/end date
	 * window. A null cursor returns false.
	 */
	public boolean hasUnreadNotice() {
		StringBuilder where = new StringBuilder()
				.append(InformationDatabase.Information.TYPE)
				.append("=?")
				.append(" AND ")
				.append(InformationDatabase.Information.SECRET)
				.append("!=?")
				.append(" AND ")
				.append(InformationDatabase.Information.MARKED_AS_READ)
				.append("=?");

		String[] args = new String[] {
				String.valueOf(1),
				"true",
				"0"
		};

		Cursor cursor = null;
		try {
			cursor = contentResolver.query(InformationDatabase.CONTENT_URI,
					null,
					where.toString(),
					args,
					null);

			if (cursor == null) {
				return false;
			} else {
				return cursor.getCount() > 0;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Copies the visible, unread type-1 notice with the highest send_date into an Information, or
	 * returns null when the cursor is null or empty. secret, operate and home are not copied.
	 */
	public Information getLatestUnread() {
		Cursor cursor = null;
		final StringBuilder where = new StringBuilder()
				.append(InformationDatabase.Information.TYPE)
				.append("=?").append(" AND ").append(InformationDatabase.Information.MARKED_AS_READ)
				.append("=?").append(" AND ").append(InformationDatabase.Information.SECRET)
				.append("!=?").append(" AND ").append(InformationDatabase.Information.SEND_DATE)
				.append("<=?").append(" AND ").append(InformationDatabase.Information.END_DATE)
				.append(">=?");

		String currentDate = getCurrentDateString();
		String[] args = new String[] {
				String.valueOf(1),
				"0",
				"true",
				currentDate,
				currentDate
		};

		Information information = null;

		try {
			cursor = contentResolver.query(InformationDatabase.CONTENT_URI,
					null,
					where.toString(),
					args,
					InformationDatabase.Information.SEND_DATE + " DESC");


			if (cursor == null) {
				return null;
			} else {
				if (cursor.getCount() <= 0) {
					return null;
				}

				cursor.moveToFirst();

				information = new Information();
				information.informationId = cursor.getString(cursor
						.getColumnIndex(InformationDatabase.Information.INFORMATION_ID));
				information.type = cursor.getInt(cursor
						.getColumnIndex(InformationDatabase.Information.TYPE));
				information.title = cursor.getString(cursor
						.getColumnIndex(InformationDatabase.Information.TITLE));
				information.kind = cursor.getString(cursor
						.getColumnIndex(InformationDatabase.Information.BODY_KIND));
				information.body = cursor.getString(cursor
						.getColumnIndex(InformationDatabase.Information.BODY));
				information.sendDate = cursor.getLong(cursor
						.getColumnIndex(InformationDatabase.Information.SEND_DATE));
				information.endDate = cursor.getLong(cursor
						.getColumnIndex(InformationDatabase.Information.END_DATE));
				information.markedAsRead = cursor.getInt(cursor
						.getColumnIndex(InformationDatabase.Information.MARKED_AS_READ));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return information;
	}

	/**
	 * Picks the newest visible notice whose home column is 1, read or unread; a NULL home value
	 * never matches "1".
	 */
	public Information getLatestHomeInformation() {
		Cursor cursor = null;
		final StringBuilder where = new StringBuilder()
				.append(InformationDatabase.Information.HOME_HOME).append("=?").append(" AND ")
				.append(InformationDatabase.Information.SECRET).append("!=?").append(" AND ")
				.append(InformationDatabase.Information.SEND_DATE).append("<=?").append(" AND ")
				.append(InformationDatabase.Information.END_DATE).append(">=?");

		String currentDate = getCurrentDateString();
		String[] args = new String[] {
				"1",
				"true",
				currentDate,
				currentDate
		};

		Information information = null;

		try {
			cursor = contentResolver.query(InformationDatabase.CONTENT_URI,
					null,
					where.toString(),
					args,
					InformationDatabase.Information.SEND_DATE + " DESC");

			if (cursor == null) {
				return null;
			} else {
				if (cursor.getCount() <= 0) {
					return null;
				}

				cursor.moveToFirst();

				information = new Information();
				information.informationId = cursor.getString(cursor
						.getColumnIndex(InformationDatabase.Information.INFORMATION_ID));
				information.type = cursor.getInt(cursor
						.getColumnIndex(InformationDatabase.Information.TYPE));
				information.title = cursor.getString(cursor
						.getColumnIndex(InformationDatabase.Information.TITLE));
				information.kind = cursor.getString(cursor
						.getColumnIndex(InformationDatabase.Information.BODY_KIND));
				information.body = cursor.getString(cursor
						.getColumnIndex(InformationDatabase.Information.BODY));
				information.sendDate = cursor.getLong(cursor
						.getColumnIndex(InformationDatabase.Information.SEND_DATE));
				information.endDate = cursor.getLong(cursor
						.getColumnIndex(InformationDatabase.Information.END_DATE));
				information.markedAsRead = cursor.getInt(cursor
						.getColumnIndex(InformationDatabase.Information.MARKED_AS_READ));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return information;
	}

	/**
	 * Applies the same secret and date filters to a lookup by server id, so a secret, expired or
	 * not-yet-sent notice returns null; if ids repeat, the newest send_date wins.
	 */
	public Information getInformation(String informationId) {
		Cursor cursor = null;
		final StringBuilder where = new StringBuilder()
				.append(InformationDatabase.Information.INFORMATION_ID).append("=?").append(" AND ")
				.append(InformationDatabase.Information.SECRET).append("!=?").append(" AND ")
				.append(InformationDatabase.Information.SEND_DATE).append("<=?").append(" AND ")
				.append(InformationDatabase.Information.END_DATE).append(">=?");

		String currentDate = getCurrentDateString();
		String[] args = new String[] {
				informationId,
				"true",
				currentDate,
				currentDate
		};

		Information information = null;

		try {
			cursor = contentResolver.query(InformationDatabase.CONTENT_URI,
					null,
					where.toString(),
					args,
					InformationDatabase.Information.SEND_DATE + " DESC");

			if (cursor == null) {
				return null;
			} else {
				if (cursor.getCount() <= 0) {
					return null;
				}

				cursor.moveToFirst();

				information = new Information();
				information.informationId = cursor.getString(cursor
						.getColumnIndex(InformationDatabase.Information.INFORMATION_ID));
				information.type = cursor.getInt(cursor
						.getColumnIndex(InformationDatabase.Information.TYPE));
				information.title = cursor.getString(cursor
						.getColumnIndex(InformationDatabase.Information.TITLE));
				information.kind = cursor.getString(cursor
						.getColumnIndex(InformationDatabase.Information.BODY_KIND));
				information.body = cursor.getString(cursor
						.getColumnIndex(InformationDatabase.Information.BODY));
				information.sendDate = cursor.getLong(cursor
						.getColumnIndex(InformationDatabase.Information.SEND_DATE));
				information.endDate = cursor.getLong(cursor
						.getColumnIndex(InformationDatabase.Information.END_DATE));
				information.markedAsRead = cursor.getInt(cursor
						.getColumnIndex(InformationDatabase.Information.MARKED_AS_READ));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return information;
	}

	/**
	 * Setting secret to "" lets the listed notices pass the secret != "true" filters, and later
	 * syncs keep this because updates never write SECRET. Null or empty ids are skipped, and
	 * SYNC_LOCK keeps this from interleaving with saveInformations.
	 */
	public void markOpened(ArrayList<String> informationIds) {
		synchronized (SYNC_LOCK) {
			if (informationIds != null && !informationIds.isEmpty()) {
				for (String informationId : informationIds) {
					if (!TextUtils.isEmpty(informationId)) {
						final ContentValues values = new ContentValues();
						//@formatter:off
						values.put(InformationDatabase.Information.SECRET, "");

						int rowCount = contentResolver.update(InformationDatabase.CONTENT_URI,
								values,
								InformationDatabase.Information.INFORMATION_ID + "=?",
								new String[] { informationId });
						//@formatter:on

						if (rowCount > 0) {
							Logger.logDebug("InformationLoader", "opened information: " + informationId);
						}
					}
				}
			}
		}
	}

	/**
	 * お知らせの取得時刻をクリア
	 *
	 * @param context
	 * @return SharedPreferencesのcommitの結果
	 */
	public static boolean clearAcquiredTime(final Context context) {
		// commit() writes synchronously, so the key is already gone from storage when this
		// returns.
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return preferences.edit().remove("key_information_acquired_time")
				.commit();
	}

	/**
	 * お知らせの取得時刻を現在時刻で保存
	 *
	 * @param context
	 * @return SharedPreferencesのcommitの結果
	 */
	public static boolean saveAcquiredTime(final Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return preferences
				.edit()
				.putLong("key_information_acquired_time",
						System.currentTimeMillis()).commit();
	}

	/**
	 * onLoadStarted fires once per load(), and onLoaded, onLoadFailed or onLoadCanceled ends it.
	 * onLoadFailed can arrive on the login worker thread.
	 */
	public interface InformationLoaderListener {
		void onLoaded(int count);
		void onLoadFailed();
		void onLoadCanceled();
		void onLoadStarted();
	}
}
