/*
 * Builds and drives the side navigation menu: a list whose rows come from a string-array resource,
 * with a login row and a smart-purchase row added or removed by login state, and whose clicks open
 * screens after a short delay. onAttach caches the host activity and a main-looper Handler,
 * onCreateView attaches a MenuAdapter, and onStart refreshes the rows. A local broadcast receiver,
 * registered between onResume and onPause, refreshes them again on request. The adapter maps each
 * list position to a fixed item id that does not change when rows are inserted or removed, and
 * both onItemClick and getView switch on that id rather than the position. Updates from outside
 * are posted through the Handler, so they reach the adapter on the main thread.
 */
package jp.alvono.android.store.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.InformationActivity;
import jp.alvono.android.store.LibraryActivity;
import jp.alvono.android.store.MenuActivity;
import jp.alvono.android.store.MyPageActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.SettingsActivity;
import jp.alvono.android.store.StoreActivity;
import jp.alvono.android.store.alarm.AlarmScreenReleaseActivity;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.information.InformationLoader;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.login.LoginLauncher;
import jp.alvono.android.store.media.MediaScannerReceiver;
import jp.alvono.android.store.util.MediaUtils;

/**
 * メニューのフラグメント。
 * 
 */
public class NavigationFragment extends SherlockFragment implements AdapterView.OnItemClickListener {
    /**
     * Host activity cast to BaseActivity in onAttach; it is used for startActivity, login, help
     * and exit calls, so a host that is not a BaseActivity makes onAttach throw
     * ClassCastException.
     */
    private BaseActivity activity;
    private Context appContext;
    /**
     * Handler on the main looper; refreshMenu and setInformationCount post to it, and onItemClick
     * uses it to delay navigation by 100 ms.
     */
    private Handler handler;

    /**
     * Set to true by finishAlarmScreen when the host is the alarm release screen outside ranking
     * mode, and sent as the "type_of_alarm" extra for item ids 4, 5 and 19.
     */
    public boolean typeOfAlarm = false;

    /**
     * Local broadcast action that makes the menu rebuild its login-dependent rows; the receiver
     * only listens for it between onResume and onPause.
     */
    private static final String ACTION_UPDATE_NAVIGATION = "jp.alvono.android.store.fragment.NavigationFragment.UPDATE_NAVIGATION";

    private InformationLoader informationManager;

    /**
     * Created in onCreateView; the runnables posted by setInformationCount and refreshMenu
     * dereference it, so the view must have been created before they run.
     */
    private MenuAdapter adapter;

    private ListView menuList;

    /**
     * Optional drawer supplied by the host through setDrawerLayout; when it is null, onItemClick
     * skips both the visibility check and closing the drawer.
     */
    private DrawerLayout drawerLayout;

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action is ignored; a match rebuilds the login and smart-purchase rows
            // through the handler.
            if (ACTION_UPDATE_NAVIGATION.equals(intent.getAction())) {
                refreshMenu();
            }
        }

    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (BaseActivity) activity;
        this.appContext = activity.getApplicationContext();
        // The application context's main looper is used, so posted work runs on the UI thread
        // whichever thread calls refreshMenu or setInformationCount.
        handler = new Handler(appContext.getMainLooper());
        informationManager = new InformationLoader(appContext);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root, so the layout's root params are not resolved against a parent
        // here; the returned view is attached by the fragment machinery.
        View view = inflater.inflate(R.layout.fragment_menu, null);
        menuList = (ListView)view.findViewById(R.id.menu_list);
        // The adapter gets the host activity as its Context and uses it for resources, preferences
        // and login checks.
        adapter = new MenuAdapter(activity);
        menuList.setAdapter(adapter);
        menuList.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so a login or logout done on another screen is reflected when the
        // fragment comes back.
        refreshMenu();
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(ACTION_UPDATE_NAVIGATION);
        // Paired with the unregister in onPause; broadcasts sent while the fragment is paused are
        // not received.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(updateReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(updateReceiver);
    }

    /**
     * お知らせの件数をセットする。
     */
    public void setInformationCount(final int count) {
        // Posted rather than applied directly, so the adapter field and its notifyDataSetChanged
        // are used on the main thread; the count is drawn on row id 3.
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.setInformationCount(count);
            }
        });
    }

    /**
     * Asks the adapter to add or remove the login and smart-purchase rows for the current login
     * state; callable from any thread because the work is posted.
     */
    public void refreshMenu() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                adapter.refreshLoginItems();
            }

        });
    }

    public void setDrawerLayout(DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
    }

    /**
     * Sends intents to the cached host activity, so the navigation intents built in onItemClick
     * are started by it rather than by the fragment.
     */
    @Override
    public void startActivity(Intent intent) {
        activity.startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, final long id) {
        // id is the adapter's item id, not the list position. A click while the drawer is not
        // shown is dropped before any preference is changed.
        if (drawerLayout != null) {
            if (!drawerLayout.isShown()) {
                return;
            }
            drawerLayout.closeDrawer(Gravity.START);
            // For the library update row (id 14) the drawer is locked closed as well as closed.
            if (id == 14) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
            }
        }
        // Every click that passes the drawer check clears this flag, whichever item was chosen.
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .edit().putBoolean("extras_select_alarm_detail", false).commit();
        // From the settings screen, a pending mini_player_stop_by_alarm flag is cleared and
        // playback is resumed through the host's playTrack before any navigation.
        if (getActivity() instanceof SettingsActivity
                && PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean("mini_player_stop_by_alarm", false)) {
            PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .edit().putBoolean("mini_player_stop_by_alarm", false).commit();
            ((BaseActivity)getActivity()).playTrack();
        }
        // On the alarm release screen the flag is cleared only when Settings (id 21) is chosen,
        // and playback is not resumed here.
        if (getActivity() instanceof AlarmScreenReleaseActivity
                && PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean("mini_player_stop_by_alarm", false)) {
            if ((int) id == 21) {
                PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .edit().putBoolean("mini_player_stop_by_alarm", false).commit();
            }
        }
        // Navigation runs 100 ms later on the main handler, after the drawer has been told to
        // close; intent stays null for rows that act in place (14, 22, 23, 24) and for ids with no
        // case.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = null;
                switch ((int) id) {
                case 0: // HOME
                    intent = new Intent(appContext, MenuActivity.class);
                    break;
                case 2: // ニックネーム
                    // Every case from id 2 through 21 calls finishAlarmScreen first, so leaving
                    // the alarm release screen either finishes it or sets typeOfAlarm; HOME,
                    // login, help and exit do not.
                    finishAlarmScreen();
                    intent = new Intent(appContext, MyPageActivity.class);
                    intent.setAction("jp.alvono.android.store.MyPageActivity.START_MYPAGE");
                    break;
                case 3: // お知らせBOX
                    finishAlarmScreen();
                    intent = new Intent(appContext, InformationActivity.class);
                    intent.setAction("jp.alvono.android.store.InformationActivity.SHOW_INFORMATION_LIST");
                    break;
                case 4: // 購入履歴
                    finishAlarmScreen();
                    intent = new Intent(appContext, MyPageActivity.class);
                    intent.setAction("jp.alvono.android.store.MyPageActivity.START_PURCHASE_HISTORY");
                    // typeOfAlarm was updated by finishAlarmScreen just above, so the extra
                    // reflects the current host.
                    intent.putExtra("type_of_alarm", typeOfAlarm);
                    break;
                case 5: // Myアーティスト
                    finishAlarmScreen();
                    intent = new Intent(appContext, MyPageActivity.class);
                    intent.setAction("jp.alvono.android.store.MyPageActivity.START_MYARTIST_LIST");
                    intent.putExtra("type_of_alarm", typeOfAlarm);
                    break;
                case 6: // ウィッシュリスト
                    finishAlarmScreen();
                    AnalyticsTracker.getInstance().trackScreen(WishListFragment.class.getSimpleName());
                    intent = new Intent(appContext, MyPageActivity.class);
                    intent.setAction("jp.alvono.android.store.MyPageActivity.START_WISHLIST");
                    break;
                case 8: // アーティスト
                    finishAlarmScreen();
                    AnalyticsTracker.getInstance().trackEvent("active",
                                    LibraryActivity.class.getSimpleName().toString(),
                                    NavigationFragment.class.getSimpleName(),
                                    0);
                    intent = new Intent(appContext, LibraryActivity.class);
                    intent.setAction("action_start_library_page");
                    // Library cases 8 to 13 differ only in the page index passed, 0 for artists up
                    // to 5 for 着うたR; only the songs case (10) also sets clear-top and
                    // reorder-to-front flags.
                    intent.putExtra("key_value_select_page", 0);
                    break;
                case 9: // アルバム
                    finishAlarmScreen();
                    AnalyticsTracker.getInstance().trackEvent("active",
                            LibraryActivity.class.getSimpleName().toString(),
                            NavigationFragment.class.getSimpleName(),
                            0);
                    intent = new Intent(appContext, LibraryActivity.class);
                    intent.setAction("action_start_library_page");
                    intent.putExtra("key_value_select_page", 1);
                    break;
                case 10: // 楽曲
                    finishAlarmScreen();
                    AnalyticsTracker.getInstance().trackEvent("active",
                            LibraryActivity.class.getSimpleName().toString(),
                            NavigationFragment.class.getSimpleName(),
                            0);
                    intent = new Intent(appContext, LibraryActivity.class);
                    intent.setAction("action_start_library_page");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("key_value_select_page", 2);
                    break;
                case 11: // ミュージック プレイリスト
                    finishAlarmScreen();
                    AnalyticsTracker.getInstance().trackEvent("active",
                            LibraryActivity.class.getSimpleName().toString(),
                            NavigationFragment.class.getSimpleName(),
                            0);
                    intent = new Intent(appContext, LibraryActivity.class);
                    intent.setAction("action_start_library_page");
                    intent.putExtra("key_value_select_page", 3);
                    break;
                case 12: // ビデオ
                    finishAlarmScreen();
                    AnalyticsTracker.getInstance().trackEvent("active",
                            LibraryActivity.class.getSimpleName().toString(),
                            NavigationFragment.class.getSimpleName(),
                            0);
                    intent = new Intent(appContext, LibraryActivity.class);
                    intent.setAction("action_start_library_page");
                    intent.putExtra("key_value_select_page", 4);
                    break;
                case 13: // 着うたR
                    finishAlarmScreen();
                    AnalyticsTracker.getInstance().trackEvent("active",
                            LibraryActivity.class.getSimpleName().toString(),
                            NavigationFragment.class.getSimpleName(),
                            0);
                    intent = new Intent(appContext, LibraryActivity.class);
                    intent.setAction("action_start_library_page");
                    intent.putExtra("key_value_select_page", 5);
                    break;
                case 14: // ライブラリ更新
                    finishAlarmScreen();
                    // A scan starts only when none is running; otherwise a short toast reports the
                    // running scan. Either way no activity is launched.
                    if (!MediaScannerReceiver.isScanning()) {
                        MediaUtils.rescanMedia(appContext, true, true);
                    } else {
                        Toast.makeText(appContext,
                                R.string.settings_library_scanning_msg, Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;
                case 16: // TOP
                    finishAlarmScreen();
                    intent = new Intent(appContext, StoreActivity.class);
                    // Store cases 16 to 18 open StoreActivity on pages 0, 1 and 2, each with
                    // key_value_no_history set to false.
                    intent.putExtra("key_value_no_history", false);
                    intent.putExtra("key_value_select_page", 0);
                    break;
                case 17: // ランキング
                    finishAlarmScreen();
                    intent = new Intent(appContext, StoreActivity.class);
                    intent.putExtra("key_value_no_history", false);
                    intent.putExtra("key_value_select_page", 1);
                    break;
                case 18: // ジャンル
                    finishAlarmScreen();
                    intent = new Intent(appContext, StoreActivity.class);
                    intent.putExtra("key_value_no_history", false);
                    intent.putExtra("key_value_select_page", 2);
                    break;
                case 19: // CMA
                    finishAlarmScreen();
                    intent = new Intent(appContext, MyPageActivity.class);
                    intent.setAction("jp.alvono.android.store.MyPageActivity.START_MYPAGE_ALBUM");
                    intent.putExtra("type_of_alarm", typeOfAlarm);
                    break;
                case 21: // 設定
                    finishAlarmScreen();
                    intent = new Intent(appContext, SettingsActivity.class);
                    break;
                case 22: // ログイン
                    // When already logged in, this case does nothing; otherwise login is launched
                    // with request code 4 and the screen is tracked.
                    if (!LoginHelper.isLoggedIn(appContext)) {
                        LoginLauncher.startLogin(activity, 4);
                        AnalyticsTracker.getInstance()
                                .trackScreen(NavigationFragment.this.getClass().getSimpleName());
                    }
                    break;
                case 23: // ヘルプ
                    activity.openHelpUrl(false);
                    AnalyticsTracker.getInstance().trackEvent("library",
                            "item_click",
                            "library_1_help",
                            0);
                    break;
                case 24: // アプリOFF
                    activity.exitApp();
                    break;
                default:
                    break;
                }
                // The fragment may have been detached during the 100 ms delay; a null
                // getActivity() then drops the intent.
                if (intent != null && NavigationFragment.this.getActivity() != null) {
                    // メニュー遷移の時にお知らせ詳細を終了
                    if (intent.getComponent() != null) {
                        // Any target other than MenuActivity gets finish_info when
                        // InformationActivity's static currentActivity is set; MenuActivity
                        // targets never get it.
                        if (!intent.getComponent().getClassName().contains(MenuActivity.class.getName())) {
                            if (InformationActivity.currentActivity != null) {
                                intent.putExtra("finish_info", true);
                            }
                        }
                    }
                    NavigationFragment.this.startActivity(intent);
                }
            }
        }, 100);
    }

    /**
     * Acts only when the host is the alarm release screen: in ranking mode it finishes that
     * activity, otherwise it leaves it open and sets typeOfAlarm so later intents carry
     * type_of_alarm true. If the fragment is detached, getActivity() is null, the instanceof test
     * fails and nothing happens.
     */
    private void finishAlarmScreen() {
        if (getActivity() instanceof AlarmScreenReleaseActivity) {
            if (AlarmScreenReleaseActivity.isRankingMode) {
                getActivity().finish();
            } else {
                typeOfAlarm = true;
            }
        }
    }

    /**
     * Keeps a mutable title list and gives each position an id equal to its place in the full
     * menu, shifting positions after a missing row by one so ids stay fixed as rows come and go.
     */
    private static class MenuAdapter extends BaseAdapter {

        /**
         * Ids drawn as separator rows by applyDisabledStyle; because isEnabled returns false for
         * them, ListView does not deliver clicks on these rows.
         */
        private static final List<Integer> disabledItems = Arrays.asList(1, 7, 15, 20);

        private Context context;
        private ArrayList<String> titles;
        private HashMap<Integer, Integer> iconResIds;
        /**
         * Sizes are read once in pixels, and getView applies them with COMPLEX_UNIT_PX, so they
         * are not scaled a second time.
         */
        private int itemHeight;
        private float titleFontSize;
        private float normalFontSize;
        private float headerFontSize;
        /**
         * Unread information count shown on row id 3; it starts at 0, which keeps the counter
         * hidden.
         */
        private int informationCount;

        private String loginLabel;
        private String smartPurchaseLabel;

        public MenuAdapter(Context context) {
            this.context = context;
            // Titles are copied into a mutable list so refreshLoginItems can insert and remove
            // labels.
            titles = new ArrayList<String>();
            String[] titlesArray = context.getResources().getStringArray(R.array.main_menu);
            for (String title : titlesArray) {
                titles.add(title);
            }
            this.itemHeight = context.getResources()
                    .getDimensionPixelSize(R.dimen.main_menu_list_item_height);

            titleFontSize = context.getResources().getDimension(R.dimen.font_size_title);
            normalFontSize = context.getResources().getDimension(R.dimen.font_size_normal);
            headerFontSize = context.getResources().getDimension(R.dimen.font_size_header);

            loginLabel = context.getString(R.string.login);
            smartPurchaseLabel = context.getString(R.string.album_smart_purchase);

            initIcons();
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        public String getTitle(int i) {
            return titles.get(i);
        }

        @Override
        public Object getItem(int i) {
            return getTitle(i);
        }

        /**
         * Adds 1 to positions at or past the slot of a missing row. Example: logged in with the
         * login label absent, position 22 gives id 23 and 23 gives 24. Logged out with the
         * smart-purchase label absent, position 19 gives 20 and 21 gives 22 (login). Only one
         * branch applies, so at most 1 is added.
         */
        @Override
        public long getItemId(int i) {
            if (!titles.contains(loginLabel) && i >= 22) {
                return i + 1;
            } else if (!titles.contains(smartPurchaseLabel) && i >= 19) {
                return i + 1;
            }
            return i;
        }

        /**
         * Insert positions count from the end of the list: when logged in, the smart-purchase
         * label goes in with four rows after it (a 24-row list gets it at index 20); when logged
         * out, the login label goes in with two rows after it. The contains checks keep repeated
         * refreshes from adding a label twice.
         */
        public void refreshLoginItems() {
            if (LoginHelper.isLoggedIn(context)) {
                if (titles.contains(loginLabel)) {
                    titles.remove(loginLabel);
                }
                if (!titles.contains(smartPurchaseLabel)) {
                    titles.add(titles.size() - 4, smartPurchaseLabel);
                }
            } else {
                if(!titles.contains(loginLabel)) {
                    titles.add(titles.size() - 2, loginLabel);
                }
                if (titles.contains(smartPurchaseLabel)) {
                    titles.remove(smartPurchaseLabel);
                }
            }
            // Redraws the list so the ids getItemId computes match the updated titles.
            notifyDataSetChanged();
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Row views are recycled; a holder is built once per inflated view and stored as its
            // tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.fragment_menu_list_item,
                        null, false);

                holder = new ViewHolder();
                holder.icon = (ImageView)convertView.findViewById(R.id.image);
                holder.title = (TextView)convertView.findViewById(R.id.text);
                holder.nameSuffix = (TextView)convertView.findViewById(R.id.name_suffix);
                holder.counter = (TextView)convertView.findViewById(R.id.counter);
                holder.caution = (ImageView)convertView.findViewById(R.id.caution);
                holder.profileSummary = convertView.findViewById(R.id.profile_summary);
                holder.mailAddressSuffix = (TextView)convertView.findViewById(R.id.mail_address_suffix);
                holder.mailAddress = (TextView)convertView.findViewById(R.id.mail_address);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            // All styling and binding below switch on this id, not on the position i.
            int itemId = (int)getItemId(i);

            // Default style is applied first on every bind so a recycled view that was a separator
            // or the member row does not keep that look.
            applyDefaultStyle(convertView, holder);
            if (!isEnabled(i)) {
                applyDisabledStyle(convertView, holder);
            }

            // Unboxing needs every id the list can produce to be a key in initIcons; a value of 0
            // marks a row with no icon.
            int resId = iconResIds.get(itemId);
            if (resId > 0) {
                holder.icon.setImageResource(resId);
            } else {
                holder.icon.setImageDrawable(null);
            }
            // Id 2 shows member info instead of its title, id 3 adds the unread counter, and id 22
            // shows login or logout; every other id just shows its title.
            switch (itemId) {
                case 2:
                    bindMemberInfo(convertView, holder);
                    break;
                case 3:
                    bindInformationCount(holder);
                    holder.title.setText(titles.get(i));
                    break;
                case 22:
                    bindLoginLabel(convertView, holder);
                    break;
                default:
                    holder.title.setText(titles.get(i));
                    break;
            }
            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            int itemId = (int)getItemId(position);
            return !disabledItems.contains(itemId);
        }

        private void applyDefaultStyle(View view, ViewHolder holder) {
            // 無効の場合、反映されないプロパティをリセットする
            view.setBackgroundDrawable(null);
            view.setMinimumHeight(itemHeight);

            holder.icon.setVisibility(View.VISIBLE);
            holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleFontSize);
            holder.title.setTextColor(context.getResources().getColor(R.color.navigation_font_color));

            holder.nameSuffix.setVisibility(View.GONE);
            holder.counter.setVisibility(View.GONE);
            holder.profileSummary.setVisibility(View.GONE);
            holder.mailAddress.setText(null);
            holder.caution.setVisibility(View.GONE);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.title.getLayoutParams();
            // Width 0 with weight 1 lets the title take the space left in the row; bindMemberInfo
            // switches it to wrap_content with weight 0.
            layoutParams.width = 0;
            layoutParams.weight = 1f;
            holder.title.setMaxWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        }

        private void applyDisabledStyle(View view, ViewHolder holder) {
            // 無効のデータの場合
            holder.icon.setVisibility(View.GONE);

            view.setMinimumHeight(0);
            view.setBackgroundColor(context.getResources().getColor(R.color.navigation_sp_bg));
            holder.title.setTextColor(context.getResources().getColor(R.color.navigation_sp_font_color));
            holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalFontSize);
        }

        /**
         * Reads nickname, registration id and mail address from default shared preferences, each
         * null when unset. The title is set to wrap_content with a max width and the header font
         * so the name suffix sits beside it. When logged in, the mail line shows the address or,
         * if LoginHelper reports it undelivered, a notice with the caution icon; when logged out,
         * it shows the not-logged-in title and a function-restricted notice with the caution icon.
         */
        private void bindMemberInfo(View view, ViewHolder holder) {
            String nickName = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("key_alvono_member_nick_name", null);
            String registrationId = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("key_alvono_member_registration_id", null);
            String mailAddressValue = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("key_alvono_member_mail_address", null);

            holder.nameSuffix.setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.title.getLayoutParams();
            layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            layoutParams.weight = 0f;

            holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerFontSize);
            holder.title.setMaxWidth(context.getResources()
                    .getDimensionPixelSize(R.dimen.navigation_nickname_max_width));
            holder.profileSummary.setVisibility(View.VISIBLE);
            if (LoginHelper.isLoggedIn(context)) {
                // The nickname is preferred and the registration id is the fallback. If both are
                // null, the title is cleared.
                if (nickName != null) {
                    holder.title.setText(nickName);
                } else if (registrationId != null) {
                    holder.title.setText(registrationId);
                } else {
                    holder.title.setText(null);
                }
                holder.nameSuffix.setVisibility(View.VISIBLE);
                if (LoginHelper.isUndelivered(context)) {
                    holder.mailAddress.setText(R.string.navivation_undelivery);
                    holder.mailAddressSuffix.setVisibility(View.GONE);
                    holder.caution.setVisibility(View.VISIBLE);
                } else {
                    holder.mailAddress.setText(mailAddressValue);
                    holder.mailAddress.setVisibility(View.VISIBLE);
                    holder.mailAddressSuffix.setText(R.string.login_suffix);
                    holder.mailAddressSuffix.setVisibility(View.VISIBLE);
                    holder.caution.setVisibility(View.GONE);
                }
            } else {
                holder.title.setText(R.string.navigation_not_login);
                holder.nameSuffix.setVisibility(View.GONE);
                holder.mailAddress.setText(R.string.navigation_function_restricted);
                holder.mailAddressSuffix.setVisibility(View.GONE);
                holder.caution.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Shows logout when PreferenceStore holds a non-empty front session; an empty or null
         * session shows login.
         */
        private void bindLoginLabel(View view, ViewHolder holder) {
            if (!TextUtils.isEmpty(PreferenceStore.getFrontSession(context))) {
                holder.title.setText(R.string.logout);
            } else {
                holder.title.setText(R.string.login);
            }
        }

        /**
         * A count above 99 shows the limit-over string, for example 120; 5 shows "5". The counter
         * is visible only for counts above 0, so 0 or a negative count hides it.
         */
        private void bindInformationCount(ViewHolder holder) {
            if (informationCount > 99) {
                holder.counter.setText(R.string.navigation_information_count_limit_over);
            } else {
                holder.counter.setText(String.valueOf(informationCount));
            }

            if (informationCount > 0) {
                holder.counter.setVisibility(View.VISIBLE);
            } else {
                holder.counter.setVisibility(View.GONE);
            }
        }

        /**
         * Stores the count and redraws the list; the fragment calls this through its handler, so
         * it runs on the main thread.
         */
        public void setInformationCount(int count) {
            this.informationCount = count;
            notifyDataSetChanged();
        }

        /**
         * Keys are the item ids 0 to 24, so the order of puts does not matter. The values of 0
         * belong to the separator ids 1, 7, 15 and 20 and mean no icon in getView.
         */
        private void initIcons() {
            iconResIds = new HashMap<Integer, Integer>();
            iconResIds.put(0, R.drawable.ic_launcher);
            iconResIds.put(1, 0);
            iconResIds.put(2, R.drawable.ico_com01_nickname);
            iconResIds.put(3, R.drawable.ico_com01_mail01);
            iconResIds.put(4, R.drawable.ico_com01_history01);
            iconResIds.put(5, R.drawable.ico_com01_myartist01);
            iconResIds.put(6, R.drawable.ico_com01_wishlist);
            iconResIds.put(7, 0);

            iconResIds.put(10, R.drawable.ico_com01_music01);
            iconResIds.put(8, R.drawable.ico_com01_artist01);
            iconResIds.put(9, R.drawable.ico_com01_album01);
            iconResIds.put(11, R.drawable.ico_com01_playlist01);
            iconResIds.put(13, R.drawable.ico_com01_chakuuta_r01);
            iconResIds.put(12, R.drawable.ico_com01_video01);
            iconResIds.put(15, 0);
            iconResIds.put(14, R.drawable.ico_com01_libraryupdate01);

            iconResIds.put(16, R.drawable.ico_com01_top01);
            iconResIds.put(17, R.drawable.ico_com01_ranking01);
            iconResIds.put(18, R.drawable.ico_com01_genre01);
            iconResIds.put(19, R.drawable.ico_com01_cma01);

            iconResIds.put(20, 0);
            iconResIds.put(21, R.drawable.ico_com01_setting01);
            iconResIds.put(22, R.drawable.ico_com01_login01);
            iconResIds.put(23, R.drawable.ico_com01_help01);
            iconResIds.put(24, R.drawable.ico_com01_appoff01);
        }

    }

    /**
     * Cached child views of one row, stored as the row view's tag so getView skips findViewById on
     * recycled rows.
     */
    private static class ViewHolder {
        public ImageView icon;
        public TextView title;
        public TextView nameSuffix;
        public TextView counter;
        public ImageView caution;
        public View profileSummary;
        public TextView mailAddress;
        public TextView mailAddressSuffix;

    }

}
