/*
 * Lets the user pick a sleep-timer duration from a list, schedules a wake-up alarm aimed at
 * AlarmReceiver, posts a status notification and shows a minute-level countdown until the timer
 * ends. The stored timer is shared state: a label and an alarm time, read and written through
 * AlarmReceiver's static helpers. onViewCreated and onItemClick both rebuild the countdown from
 * it, and each cancel path clears it. The countdown ends 30 seconds after the stored alarm time,
 * because scheduleSleepAlarm stores a time 30 seconds before the chosen duration elapses. List row
 * 0 cancels the timer; the other rows map to durations through getDurationMillis.
 */
package jp.alvono.android.store.fragment;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.LibraryActivity;
import jp.alvono.android.store.MenuActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.adapter.AlarmChoiceAdapter;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.KpiRequest;
import jp.alvono.android.store.mediaservice.MediaServiceAction;
import jp.alvono.android.store.receiver.AlarmReceiver;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.Logger;

/**
 * 就寝タイマー設定画面クラス
 */
public class SleepTimerSettingFragment extends BaseListFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /** debug用タグ */
    public static final String TAG = SleepTimerSettingFragment.class.getSimpleName();
    /** ボタンのdisable用 */
    private boolean isClickEnabled = true;
    /** Countdown終了時間 */
    private long expireTime = 0;
    /**
     * アプリケーションコンテキスト
     */
    private Context appContext;
    /** AlarmChoiceAdapter */
    private AlarmChoiceAdapter timerAdapter;
    /** alarm文字列を表示するTextView */
    private TextView countDownText;
    /** カウントダウンViewGroup */
    private LinearLayout countDownGroups;
    /** 何も登録されていない場合のテキスト */
    private TextView noCountText;

    /** カウントダウンタイマー */
    private CountDownTimer countDownTimer;
    
    /**
     * ファンクションタイトル
     * 
     * @return テキスト
     */
    @Override
    public String getTitle() {
        return appContext.getString(R.string.settings_title_sleep_timer);
    }

    /**
     * チェック状態
     * 
     * @return 状態
     */
    @Override
    public boolean hasTitle() {
        return false;
    }

    /**
     * アタッチ時の処理
     * 
     * @param activity
     *            {@inheritDoc}
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Keeps the application context rather than the activity. The alarm, notification and
        // timer-storage calls, including those from the countdown callbacks, all read this field.
        appContext = activity.getApplicationContext();
    }

    /**
     * フラグメントビューの生成処理
     * 
     * @param inflater
     *            {@inheritDoc}
     * @param container
     *            {@inheritDoc}
     * @param savedInstanceState
     *            {@inheritDoc}
     * @return レイアウト
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the inflater does not apply the root's layout attributes
        // against a container and does not attach the view; the fragment system attaches the
        // returned view.
        final View view = inflater.inflate(R.layout.fragment_sleep_timer, null);
        return view;
    }

    /**
     * アクティビティ生成時の処理
     * 
     * @param savedInstanceState
     *            {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // リスト設定
        getListView().setDivider(new ColorDrawable(appContext.getResources().getColor(R.color.base_color_dark_gray)));
        getListView().setDividerHeight(appContext.getResources().getDimensionPixelSize(R.dimen.minimum_dp));

        // タッチ無効
        getListView().setSelector(new StateListDrawable());
        // The empty StateListDrawable set just above replaces the default selector, so rows show
        // no pressed highlight, yet clicks still reach onItemClick.
        getListView().setOnItemClickListener(this);
        // With the context-menu listener removed, a long press on a row opens no context menu.
        getListView().setOnCreateContextMenuListener(null);
    }

    /**
     * ビュー生成後の処理
     * 
     * @param view
     *            {@inheritDoc}
     * @param savedInstanceState
     *            {@inheritDoc}
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setFocusable(false);

        // カウントダウン文字列初期化
        countDownText = (TextView) view.findViewById(R.id.text_count_down);

        // アダプタ設定
        ListView listView = getListView();
        // The order of this string array must match getDurationMillis: index 0 is the cancel row,
        // and indices 1 to 8 map to 5 through 120 minutes.
        String[] items = getResources().getStringArray(R.array.time_select_list_array);
        timerAdapter = new AlarmChoiceAdapter(appContext, R.layout.adapter_setting_timer_item, items);
        listView.setAdapter(timerAdapter);

        // フッタ
        view.findViewById(R.id.btn_frame_bottom).setOnClickListener(this);

        // Cancelボタン
        view.findViewById(R.id.count_down_cancel_group).setOnClickListener(this);

        countDownGroups = (LinearLayout) view.findViewById(R.id.count_down_groups);
        // The countdown block starts GONE. SleepCountDownTimer.onTick reveals it on its first
        // tick, and after that showCountDown toggles it between VISIBLE and INVISIBLE.
        countDownGroups.setVisibility(View.GONE);

        // 何も登録されていない場合のテキスト
        noCountText = (TextView) view.findViewById(R.id.text_no_count);

        // 実行済のタイマーからCountDownを生成
        long expTime = ((Long) AlarmReceiver.getSleepTimer(appContext).second).longValue();
        // 有効期限は指定時間+30s
        expireTime = expTime + (1000L * 30);
        // Example: for a stored alarm time T, which is already 30 s before the user's chosen end,
        // expireTime is T + 30 000. If now is T - 60 000, diffSeconds is 90 000; the value is in
        // milliseconds, the unit CountDownTimer takes.
        long currentTimeMillis = System.currentTimeMillis();
        long diffSeconds = expireTime - currentTimeMillis;

        // Any timer left from an earlier view of this fragment is stopped before the field is
        // replaced, so the old one stops updating the views.
        if (null != countDownTimer) {
            countDownTimer.cancel();
        }
        // 有効期限が終了時間を過ぎていなければ元となるカウントダウンを生成
        if (0 < expTime && currentTimeMillis < expireTime) {
            // A countdown is restored only when a timer was stored (expTime above 0) and its end
            // has not passed. The 5 000 ms tick is finer than the minute shown, so the text
            // changes within about 5 s of each minute boundary.
            countDownTimer = new SleepCountDownTimer(diffSeconds, 5000L);
            countDownTimer.start();
        } else {
            // A missing or finished timer keeps the countdown hidden and removes the stored entry,
            // so the next visit also starts with no timer.
            countDownGroups.setVisibility(View.GONE);
            AlarmReceiver.clearSleepTimer(appContext);
            // Alarm 開放
        }
        // KPI tracking
        sendTrackingRequest(appContext);
    }

    /**
     * このフラグメントのView生成後の処理
     */
    @Override
    public void onStart() {
        super.onStart();
        // 画面遷移の購買行動分析
        AnalyticsTracker.getInstance().trackScreen(TAG);
    }

    /**
     * AppFront KPI Trackingの送信
     * 
     * @param pContext
     *            : application context
     */
    private void sendTrackingRequest(Context pContext) {
        AppFrontApiHelper appfrontApiHelper = new AppFrontApiHelper(pContext);
        KpiRequest request = new KpiRequest(pContext);
        // The code is a fixed KPI event identifier sent as-is. The second argument to execute is
        // null, so nothing in this fragment reads the response.
        request.setCode("5099010071");
        appfrontApiHelper.execute(request, null);
    }

    /**
     * Viewデストロイ時の処理
     */
    @Override
    public void onDestroyView() {
        // Any exception while detaching the adapter is ignored, so super.onDestroyView still runs.
        try {
            if (getListView() != null) {
                getListView().setAdapter(null);
            }
        } catch (Exception e) {
        }
        super.onDestroyView();
    }

    /**
     * フラグメントデストロイ時の処理
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops further onTick and onFinish calls, which would otherwise touch views
        // and appContext after they are released below.
        if (null != countDownTimer) {
            countDownTimer.cancel();
        }
        countDownTimer = null;

        if (null != timerAdapter) {
            timerAdapter.clear();
        }
        timerAdapter = null;
        // Calls that read appContext, such as getTitle, fail after this point.
        appContext = null;
    }

    /**
     * アイテムクリック時の処理
     * 
     * @param parent
     *            {@inheritDoc}
     * @param view
     *            {@inheritDoc}
     * @param position
     *            {@inheritDoc}
     * @param id
     *            {@inheritDoc}
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // isClickEnabled stops a second row click from being handled while one is in progress.
        // Both exits below set it back to true; if a call in between throws, it stays false and
        // later clicks are ignored.
        if (!isClickEnabled)
            return;
        isClickEnabled = false;

        // Cancelのタイマーをセット
        if (position == 0) {
            final Context context = appContext;
            // Row 0 cancels the timer. If the stored label equals the sleep_timer_off string,
            // isStop is false, and cancelSleepTimer only removes the timer notification. Any other
            // label counts as a running timer, and the cancel notification is posted.
            Pair<String, Long> timerInfo = AlarmReceiver.getSleepTimer(context);
            // 再生なしの状態は再生終了と分ける。
            boolean isStop = !TextUtils.equals(context.getString(R.string.sleep_timer_off), timerInfo.first);
            cancelSleepTimer(context, isStop);

            // カウントダウンViewを非表示にする。
            showCountDown(false);

            if (null != timerAdapter) {
                timerAdapter.notifyDataSetChanged();
            }
            isClickEnabled = true;
            return;
        }

        // The row label is saved with the alarm, and showTimerNotification later puts it into the
        // notification text.
        String timeString = (String) parent.getItemAtPosition(position);
        long durationMillis = getDurationMillis(position);
        // アラームのセット
        scheduleSleepAlarm(durationMillis, timeString);
        // CountDown 表示
        if (null != countDownTimer) {
            countDownTimer.cancel();
        }

        // The countdown is rebuilt from the value scheduleSleepAlarm just stored, not from
        // durationMillis. Example for row 1 (5 min): the stored time is now + 270 000, expireTime
        // becomes now + 300 000, and the countdown runs for about 300 000 ms.
        long expTime = ((Long) AlarmReceiver.getSleepTimer(appContext).second).longValue();
        // 有効期限は指定時間+30s
        expireTime = expTime + (1000L * 30);
        long currentTimeMillis = System.currentTimeMillis();
        long diffSeconds = expireTime - currentTimeMillis;

        if (0 < expTime && currentTimeMillis < expireTime) {
            countDownTimer = new SleepCountDownTimer(diffSeconds, 5000L);
            countDownTimer.start();
        }

        isClickEnabled = true;
    }

    /**
     * ビュークリック時の処理
     * 
     * @param view
     *            {@inheritDoc}
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_frame_bottom: {
                FragmentActivity activity = getActivity();
                // The library screen opens only when the host is a BaseActivity. The event is
                // tracked just before the launch, and the extra selects page 0.
                if (activity instanceof BaseActivity) {
                    AnalyticsTracker.getInstance()
                            .trackEvent("active", LibraryActivity.class.getSimpleName().toString(), TAG, 0);
                    BaseActivity baseActivity = (BaseActivity) activity;
                    Intent intent = new Intent(getActivity(), LibraryActivity.class);
                    intent.setAction("action_start_library_page");
                    intent.putExtra("key_value_select_page", 0);
                    baseActivity.startActivity(intent);
                }
            }
                break;
            // The cancel button always posts the cancel notification, unlike row 0, which checks
            // the stored label first.
            case R.id.count_down_cancel_group: {
                // Cancelボタン
                cancelSleepTimer(appContext, true);
                // カウントダウンViewを非表示にする。
                showCountDown(false);
                AlarmReceiver.clearSleepTimer(appContext);
                // Alarm 開放

                if (null != timerAdapter) {
                    timerAdapter.notifyDataSetChanged();
                }
            }
                break;
        }
    }

    /**
     * 指定時間でアラームをセットする
     * 
     * @param durationMillis
     *            セットする時間
     * @param timeString
     *            セットする時間表示用文字列
     */
    private void scheduleSleepAlarm(long durationMillis, String timeString) {

        // アラームをセット
        Calendar alarmCalendar = Calendar.getInstance();
        // The alarm is set 30 s before the chosen duration ends, and the callers add those 30 s
        // back to get expireTime. Example: 10 min gives now + 570 000. A duration of 0 gives a
        // time 30 s before now.
        alarmCalendar.setTimeInMillis(System.currentTimeMillis() + (durationMillis - (1000L * 30)));

        // アラームのセットした時間を保持
        AlarmReceiver.saveSleepTimer(appContext, timeString, alarmCalendar.getTimeInMillis());

        // アラームのキャンセル
        cancelAlarm(appContext);
        // The earlier sleep alarm is cancelled just above, before the new one is registered, so at
        // most one alarm with this intent is pending.
        if (0 < alarmCalendar.getTimeInMillis()) {

            Logger.logDebug(TAG, "set AlarmManager msTime : " + alarmCalendar.getTimeInMillis());
            // アラームマネージャー設定
            Intent intent = new Intent(appContext, AlarmReceiver.class);
            intent.putExtra("alarm_type_key", "sleep");
            // cancelAlarm uses the same target, extra and request code 0, so it builds a matching
            // PendingIntent and can cancel this one. FLAG_CANCEL_CURRENT replaces any existing
            // matching PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP takes wall-clock time and wakes the device when the alarm is due.
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarmCalendar.getTimeInMillis(), pendingIntent);

            // タイマー通知のセット
            showTimerNotification(appContext);
        }

        if (null != timerAdapter) {
            timerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * タイマー開始時の通知を表示する
     * 
     * @param context
     *            コンテキスト
     */
    private void showTimerNotification(Context context) {

        // The same number is used as the channel id (as a string) here and as the notification id
        // below and in cancelSleepTimer. Because of that, the start and cancel notifications
        // replace each other.
        String chid = String.valueOf(30000);

        NotificationManager mNotification = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(context, MenuActivity.class);
        intent.putExtra("extras_select_view", "select_player_sleep");
        // Tapping the notification opens MenuActivity, with an extra that selects the player sleep
        // view.
        PendingIntent contentIntent = PendingIntent.getActivity(getActivity(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only on Android O and later. On older versions the
            // builder below still receives the channel id.
            AdvertisingHelper.createNotificationChannel(mNotification, NotificationManager.IMPORTANCE_HIGH, context.getString(R.string.sleep_timer_title), chid);
        }

        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, chid);
        // Reads the label saved by scheduleSleepAlarm, so this method must run after
        // saveSleepTimer.
        Pair<String, Long> timerInfo = AlarmReceiver.getSleepTimer(context);

        notification.setTicker(getString(R.string.sleep_timer_notification_ticker_text_start, timerInfo.first));
        notification.setContentTitle(getString(R.string.sleep_timer_title));
        // Above KITKAT, the content text repeats the ticker text with the timer label; older
        // versions get a fixed text instead.
        if (Build.VERSION_CODES.KITKAT < Build.VERSION.SDK_INT) {
            notification.setContentText(getString(R.string.sleep_timer_notification_ticker_text_start,
                    timerInfo.first));
        } else {
            notification.setContentText(getString(R.string.sleep_timer_notification_text_start));
        }
        notification.setAutoCancel(true);
        notification.setSmallIcon(R.drawable.ic_notify_timer);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            notification.setColor(ContextCompat.getColor(context, R.color.bg_icon_notification));
        }
        notification.setContentIntent(contentIntent);

        if (Build.VERSION_CODES.KITKAT < Build.VERSION.SDK_INT) {
            notification.setPriority(NotificationCompat.PRIORITY_HIGH);
            notification.setFullScreenIntent(PendingIntent.getActivity(getActivity(), 0, new Intent(),
                    PendingIntent.FLAG_CANCEL_CURRENT), false);
        }

        // 既存の通知を消してから表示する
        mNotification.cancel(30000);
        mNotification.notify(30000, notification.build());
    }

    /**
     * Sleep Timerをキャンセルし、Alarmをクリアする
     * 
     * @param context
     *            : application context
     * @param isCanceled
     *            : is canceled sleep time
     */
    private void cancelSleepTimer(Context context, boolean isCanceled) {
        // Does nothing when context is null, for example when it is called with appContext after
        // onDestroy.
        if (null == context) {
            return;
        }
        // アラームのキャンセル
        cancelAlarm(context);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        NotificationManager mNotification = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // When isCanceled is true, a cancel notification is posted under the same id as the start
        // notification and replaces it; when false, that notification is removed instead. Here the
        // channel is created with IMPORTANCE_LOW under the same channel id that the start
        // notification uses.
        if (isCanceled) {
            String chid = String.valueOf(30000);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AdvertisingHelper.createNotificationChannel(mNotification, NotificationManager.IMPORTANCE_LOW, context.getString(R.string.sleep_timer_title), chid);
            }

            NotificationCompat.Builder notification = new NotificationCompat.Builder(context, chid);
            notification.setTicker(getString(R.string.sleep_timer_notification_ticker_text_cancel));
            notification.setContentTitle(getString(R.string.sleep_timer_title));
            notification.setContentText(getString(R.string.sleep_timer_notification_ticker_text_cancel));
            notification.setSmallIcon(R.drawable.ic_notify_timer);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                notification.setColor(ContextCompat.getColor(context, R.color.bg_icon_notification));
            }
            notification.setAutoCancel(true);

            if (Build.VERSION_CODES.KITKAT < Build.VERSION.SDK_INT) {
                notification.setPriority(NotificationCompat.PRIORITY_HIGH);
                notification.setFullScreenIntent(PendingIntent.getActivity(getActivity(), 0, new Intent(),
                        PendingIntent.FLAG_CANCEL_CURRENT), false);
            }

            Intent intent = new Intent(context, MenuActivity.class);
            intent.putExtra("extras_select_view", "select_player_sleep");
            PendingIntent contentIntent = PendingIntent.getActivity(getActivity(), 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            notification.setContentIntent(contentIntent);

            mNotification.notify(30000, notification.build());
        }

        // タイマー通知を消去する
        if (!isCanceled) {
            mNotification.cancel(30000);
        }
        // アラーム実行判定を無効にする
        AlarmReceiver.clearSleepTimer(context);
        // After the stored timer is cleared, the media service is told to cancel a pending
        // fade-out stop. This happens only when the host is a BaseActivity; any failure is logged
        // and the cancel still completes.
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) activity;
            try {
                baseActivity.getMediaServiceInterface().sendAction(
                        new MediaServiceAction(MediaServiceAction.PLAY_FADE_OUT_STOP_CANCEL));
            } catch (RemoteException e) {
                Logger.logErrorException(TAG, e);
            } catch (Exception e) {
                Logger.logErrorException(TAG, e);
            }
        }
    }

    /**
     * ミリ秒を取得
     * 
     * @param position
     *            position
     * @return ミリ秒
     */
    private long getDurationMillis(int position) {
        long min = 0;

        // Positions 1 to 8 give 5, 10, 15, 30, 45, 60, 90 and 120 minutes in milliseconds; any
        // other position gives 0. Example: position 4 returns 1 000 × 60 × 30 = 1 800 000.
        switch (position) {
            case 1:
                min = 1000L * 60 * 5;
                break;
            case 2:
                min = 1000L * 60 * 10;
                break;
            case 3:
                min = 1000L * 60 * 15;
                break;
            case 4:
                min = 1000L * 60 * 30;
                break;
            case 5:
                min = 1000L * 60 * 45;
                break;
            case 6:
                min = 1000L * 60 * 60;
                break;
            case 7:
                min = 1000L * 60 * 90;
                break;
            case 8:
                min = 1000L * 60 * 120;
                break;
            default:
                min = 0;
                break;
        }

        return min;
    }

    /**
     * アラームをキャンセルする
     */
    private void cancelAlarm(Context context) {
        // This is built the same way as the PendingIntent in scheduleSleepAlarm, so AlarmManager
        // treats the two as equal and cancel removes the pending alarm. If nothing is pending,
        // cancel has no effect.
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("alarm_type_key", "sleep");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * カウントダウンView制御
     */
    private void showCountDown(boolean isShow) {
        // Uses INVISIBLE rather than GONE, so the hidden view keeps its space and the two views
        // swap in place. Nothing changes while either view is still null.
        if (isShow) {
            if (null != noCountText && null != countDownGroups) {
                noCountText.setVisibility(View.INVISIBLE);
                countDownGroups.setVisibility(View.VISIBLE);
            }
        } else {
            if (null != noCountText && null != countDownGroups) {
                countDownGroups.setVisibility(View.INVISIBLE);
                noCountText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Countdown TImer
     */
    class SleepCountDownTimer extends CountDownTimer {
        /** lastSecond */
        private int secondLast = 0;

        /**
         * コンストラクタ
         * 
         * @param millisInFuture
         *            millisInFuture
         * @param countDownInterval
         *            countDownInterval
         */
        public SleepCountDownTimer(long millisInFuture, long countDownInterval) {
            // Both callers pass the time left until expireTime and a 5 000 ms interval.
            super(millisInFuture, countDownInterval);
        }

        /**
         * 描画変化タイミングでの処理
         * 
         * @param millisUntilFinished
         *            millisUntilFinished
         */
        @Override
        public void onTick(long millisUntilFinished) {
            // 終了時間を過ぎている場合は何もしない。
            if (expireTime < System.currentTimeMillis()) {
                // Reads the fragment's current expireTime, which a later selection may replace.
                return;
            }

            // countdownの表示状態
            if (null != countDownGroups && countDownGroups.getVisibility() != View.VISIBLE) {
                // The first tick makes the countdown block visible, since onViewCreated leaves it
                // GONE.
                showCountDown(true);
            }

            // Rounds the remaining time up to whole minutes by adding 1 after integer division.
            // Example: 299 990 ms is 299 s, which is 4 min, so 5 is shown; 59 000 ms shows 1;
            // exactly 120 000 ms shows 3.
            int currentTime = (int) ((millisUntilFinished / 1000) / 60) + 1;
            // secondLast holds the last minute shown, so the text is rewritten only when the
            // minute changes. It starts at 0, which currentTime never equals, so the first tick
            // always writes the text.
            if (currentTime != secondLast) {
                // テキスト更新
                if (null != countDownText) {
                    countDownText.setText(String.format(getString(R.string.sleep_timer_count_down_msg), currentTime));
                    secondLast = currentTime;
                }
            }
        }

        /**
         * 完了時の処理
         */
        @Override
        public void onFinish() {
            // countdownの終了状態
            showCountDown(false);
            // At the end the view switches to the empty text and the stored timer is removed, so
            // reopening the screen does not restore the countdown.
            AlarmReceiver.clearSleepTimer(appContext);
            // Alarm 開放

            if (null != timerAdapter) {
                timerAdapter.notifyDataSetChanged();
            }
        }
    }
}
