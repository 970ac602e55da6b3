/*
 * Builds the member page: the login state, nickname and account, counters for notices and
 * purchased tracks, a list of registered artists, a rotating album teaser, an expandable settings
 * list and the prepaid balance. The view lifecycle binds views and fills them from
 * SharedPreferences and LoginHelper, while loader 10 loads the artists and loader 11 loads album
 * data when the stored teaser is due. Background work, such as member reload, login, the wallet
 * request and loader results, is handed back to the UI thread through mHandler. Settings clicks
 * open web pages, child fragments, activities or dialogs. Every failed balance request ends in a
 * login dialog, an error dialog or a retry.
 */
package jp.alvono.android.store.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.InformationActivity;
import jp.alvono.android.store.MyPageActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.adapter.MyPageExpandableAdapter;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.PaymentSettingRequest;
import jp.alvono.android.store.conn.appfront.v2.response.BalanceResponse;
import jp.alvono.android.store.conn.appfront.v2.response.FailureResponse;
import jp.alvono.android.store.conn.appfront.v2.response.PaymentListResponseImpl;
import jp.alvono.android.store.conn.appfront.v2.response.data.Member;
import jp.alvono.android.store.conn.appfront.v2.response.data.PaymentSetting;
import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.conn.core.RequestHelper;
import jp.alvono.android.store.conn.request.HttpRequest;
import jp.alvono.android.store.conn.result.ApiError;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.dialog.BaseDialogFragment;
import jp.alvono.android.store.dialog.CommonDialogFragment;
import jp.alvono.android.store.dialog.LoginDialogFragment;
import jp.alvono.android.store.dialog.LogoutDialogFragment;
import jp.alvono.android.store.information.InformationLoader;
import jp.alvono.android.store.ksd.KsdDatabaseHelper;
import jp.alvono.android.store.loader.AlbumInfoLoader;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.login.LoginLauncher;
import jp.alvono.android.store.login.MemberWebLinks;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.media.cache.MyArtistManager;
import jp.alvono.android.store.provider.news.NewsLoader;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.ErrorResponseHandler;
import jp.alvono.android.store.util.ExternalUrls;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.widget.MyArtistHomeView;

/**
 * Fragment of my page.
 * 
 */
public class MyPageFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<List<MediaParcelable>>, View.OnClickListener,
        ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener,
        RequestHelper.RequestListener, MyArtistRegisterDialogFragment.RegisterListener {

    /**
     * position of the artist selected in the my artist list
     */
    private int mSelectedIndex;

    /**
     * progress dialog
     */
    public static class MypageProgressFragment extends BaseDialogFragment {

        /**
         * Shows the text stored under the "message" argument, so a caller must set arguments
         * before showing it; showProgress does this once when it creates the instance.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getArguments().getString("message"));
            return progressDialog;
        }
    }

    /**
     * The application context taken in onAttach, so it outlives the activity; it is used for
     * resources, preferences and helpers rather than for UI that needs an activity.
     */
    private Context mContext;

    /**
     * The attached activity, cast in onAttach; creating this fragment under any activity that is
     * not a BaseActivity fails with a ClassCastException.
     */
    private BaseActivity baseActivity;

    private View cmaHeader;

    private Button ksdCount;

    private TextView ksdNotDlCount;

    private Button infoCount;

    private RelativeLayout undeliveryGroup;

    private TextView undeliveryMailAddress;

    private ExpandableListView mSettingsList;

    /**
     * Created lazily once by showProgress and reused for every later balance request, so
     * dismissProgress works on the same instance.
     */
    private MypageProgressFragment progressFragment;

    private Button loginStateButton;

    private TextView userName;

    private TextView userNameSuffix;

    private View userInfoRoot;

    private View loginAccountRoot;

    private TextView notLoginMessage;

    private ProgressBar loadingProgress;

    /**
     * Created on the first loadWalletBalance call and kept for the fragment's lifetime.
     */
    private AppFrontApiHelper walletRequester;

    /**
     * Set when the user chooses browser login in the login dialog; updateMember then reloads the
     * balance once, for a member update that is not from file, and clears the flag whether or not
     * it reloaded.
     */
    private boolean reloadOnLogin = false;

    private MyPageExpandableAdapter mySettingAdapter;

    private MyArtistHomeView myArtistList;

    private LinearLayout groupNotLogin;

    private LinearLayout myArtistMore;

    /**
     * Collects the non-empty artist ids from each artist load; nothing clears it, so repeated
     * loads append ids again.
     */
    private ArrayList<String> trackIds = new ArrayList<String>();

    private static final String TAG = "MyPageFragment";

    private TextView loginAccount;

    /**
     * One-shot flag: scheduleRefreshOnStart sets it and onStart clears it while posting a balance
     * reload.
     */
    private boolean refreshOnStart = false;

    private View cmaInformation;

    private TextView cmaInfoTitle;

    /** ハンドラ */
    private Handler mHandler;

    /**
     * Handles taps on artist rows: it saves the row position and opens the register dialog for
     * that artist, which reports back through onRegisterSucceeded or onRegisterFailed.
     */
    private final MyArtistHomeView.ArtistClickListener artistNewsListener = new MyArtistHomeView.ArtistClickListener() {

        @Override
        public void onListDismissed() {
        }

        @Override
        public void onArtistSelected(MediaParcelable item, int which) {
            // Must be set before the dialog opens, because the register callbacks use this index
            // to find the row to update.
            mSelectedIndex = which;
            showMyArtistRegister(item);
        }
    };

    /**
     * album info loader callbacks
     */
    private final LoaderCallbacks<ApiResult> cmaLoaderCallbacks = new LoaderCallbacks<ApiResult>() {

        @Override
        public Loader<ApiResult> onCreateLoader(int id, Bundle args) {
            // Only id 11 gets a loader; any other id returns null.
            Loader<ApiResult> loader = null;
            switch (id) {
                case 11:
                    loader = new AlbumInfoLoader(mContext, args);
                    break;
                default:
                    break;
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<ApiResult> loader, ApiResult data) {
            handleCmaLoaded(loader, data);
        }

        @Override
        public void onLoaderReset(Loader<ApiResult> loader) {
        }

        // Ignores the loaded result and re-reads the stored teaser values on the UI thread through
        // showCmaInfo.
        public void handleCmaLoaded(Loader<ApiResult> loader, ApiResult list) {

            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    showCmaInfo();
                }
            });
        }
    };

    /**
     * when nicknameTextView can't be shown single line, we crop the view.
     */
    private final OnGlobalLayoutListener nicknameLayoutListener = new OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            // The listener removes itself first, so the width check runs once per registration;
            // refreshUserInfo registers it again each time it runs.
            if (userName != null) {
                userName.getViewTreeObserver().removeGlobalOnLayoutListener(nicknameLayoutListener);
                ViewGroup nicknameContainer = (ViewGroup)userName.getParent();
                int parentWidth = nicknameContainer.getWidth();
                int nickWidth = userName.getWidth();
                Resources res = mContext.getResources();
                int suffixMaxWidth = res
                        .getDimensionPixelSize(R.dimen.mypage_nickname_suffix_max_width);
                // Example: a container 300 px wide, a nickname 250 px wide and a suffix limit of
                // 80 px give 250 + 80 = 330 > 300, so the nickname is narrowed to 300 - 80 = 220
                // px and the suffix still fits on the line.
                if (parentWidth < nickWidth + suffixMaxWidth) {
                    ViewGroup.LayoutParams params = userName.getLayoutParams();
                    params.width = parentWidth - suffixMaxWidth;
                    userName.setLayoutParams(params);
                }
            }
        }
    };

    /**
     * callback of the error dialogs.
     */
    private BaseDialogFragment.DialogCallback dialogResultListener = new BaseDialogFragment.DialogCallback() {

        // Shared by the login error and ApiError dialogs: only the positive button acts, by
        // retrying the balance request; the other buttons do nothing.
        @Override
        public void onDismissed(DialogFragment dialog, Bundle result, int requestCode) {
        }

        @Override
        public void onPositive(DialogFragment dialog, Bundle result, int requestCode) {
            loadWalletBalance();
        }

        @Override
        public void onNegative(DialogFragment dialog, Bundle result, int requestCode) {
        }

        @Override
        public void onNeutral(DialogFragment dialog, Bundle result, int requestCode) {
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Must run before any other method here, since mContext and mHandler are set only in this
        // method and most methods use them.
        baseActivity = (BaseActivity)activity;
        mContext = activity.getApplicationContext();
        mHandler = new Handler(mContext.getMainLooper());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logDebug(TAG, "onCreateView");
        // Order matters here: bindViews reads LoginHelper with mContext, so onAttach must already
        // have run, and the settings list is found first so that refreshUserInfo and the height
        // fitting have a view to work on.
        View view = inflater.inflate(R.layout.fragment_mypage, container, false);

        Context context = mContext;
        mSettingsList = (ExpandableListView)view.findViewById(R.id.settingslist);
        bindViews(view);
        bindCmaHeader(view);
        // The wrapper is built on the same layout_myartist_list_info view that bindMyArtistViews
        // later searches; this fragment is both its click listener and its artist listener.
        myArtistList = new MyArtistHomeView(view.findViewById(R.id.layout_myartist_list_info), this);
        myArtistList.setClickListener(this);
        myArtistList.setNewsListener(artistNewsListener);
        ActionBar actionBar = getSherlockActivity().getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        // Both ad frames are passed in one list so that AdvertisingHelper handles the top and the
        // bottom slot under the "MyPage" label.
        ArrayList<Integer> idReferences = new ArrayList<Integer>();
        idReferences.add(R.id.advertising_frame_top);
        idReferences.add(R.id.advertising_frame_bottom);

        AdvertisingHelper.showAdFrames(baseActivity, view, context, inflater, idReferences,
                "MyPage");

        return view;
    }

    /**
     * put listener in albums header.
     */
    private View bindCmaHeader(View view) {
        // Besides setting up the header, this keeps cmaInformation and cmaInfoTitle, which
        // showCmaInfo and refreshCmaInfo later show, hide and fill.
        cmaHeader = view.findViewById(R.id.layout_cma_header);
        cmaInformation = cmaHeader.findViewById(R.id.cma_information);
        cmaHeader.findViewById(R.id.cma_list_item).setOnClickListener(this);

        cmaInfoTitle = (TextView)cmaHeader.findViewById(R.id.text_cma_info_title);

        final Resources res = getResources();
        // The size is set in pixels from a dimension resource, so the text matches
        // font_size_normal whatever unit the layout declares.
        cmaInfoTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                res.getDimension(R.dimen.font_size_normal));
        return view;
    }

    /**
     * variable views to be used in {@link #refreshUserInfo()}
     */
    private void bindViews(View view) {
        // Keeps the views that refreshUserInfo and refreshUndeliveryInfo later update, and routes
        // their clicks to onClick.
        undeliveryGroup = (RelativeLayout)view.findViewById(R.id.undelivery_group);
        undeliveryMailAddress = (TextView)view.findViewById(R.id.undelivery_mail_address);
        ksdCount = (Button)view.findViewById(R.id.ksd_count);
        infoCount = (Button)view.findViewById(R.id.info_count);
        ksdNotDlCount = (TextView)view.findViewById(R.id.ksd_not_dl_count);
        ksdNotDlCount.setVisibility(View.GONE);
        myArtistMore = (LinearLayout)view.findViewById(R.id.myartist_more);
        userName = (TextView)view.findViewById(R.id.user_name);
        userNameSuffix = (TextView)view.findViewById(R.id.user_name_suffix);
        userInfoRoot = view.findViewById(R.id.user_info_root);
        loginAccountRoot = view.findViewById(R.id.login_account_root);
        loginAccount = (TextView)view.findViewById(R.id.login_account);

        notLoginMessage = (TextView)view.findViewById(R.id.mypage_not_login_message);
        loginStateButton = (Button)view.findViewById(R.id.btn_login_state);

        ksdCount.setOnClickListener(this);
        infoCount.setOnClickListener(this);
        loginStateButton.setOnClickListener(this);
        view.findViewById(R.id.undelivery_password_change).setOnClickListener(this);
        view.findViewById(R.id.undelivery_mail_settings_change).setOnClickListener(this);
        view.findViewById(R.id.undelivery_help).setOnClickListener(this);
        myArtistMore.setOnClickListener(this);

        // show the login button and the undelivery notice by login state
        if (LoginHelper.isLoggedIn(mContext)) {
            loginStateButton.setVisibility(View.GONE);
            if (LoginHelper.isUndelivered(mContext)) {
                undeliveryGroup.setVisibility(View.VISIBLE);
            } else {
                undeliveryGroup.setVisibility(View.GONE);
            }
        } else {
            loginStateButton.setVisibility(View.VISIBLE);
            undeliveryGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Runs after onCreateView and before onActivityCreated, so loadingProgress and groupNotLogin
     * are bound here before onActivityCreated uses them.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Logger.logDebug(TAG, "onViewCreated");
        bindMyArtistViews(view);
        // 設定項目
        mySettingAdapter = new MyPageExpandableAdapter(getActivity());
        mSettingsList.setAdapter(mySettingAdapter);
        mSettingsList.setGroupIndicator(null);
        mSettingsList.setOnChildClickListener(this);
        mSettingsList.setOnGroupClickListener(this);
        // The list height is fitted again 300 ms later on the main thread, after this method has
        // returned.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                fitListHeight(mSettingsList);
            }
        }, 300);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A guest does not load artists: the spinner is hidden and the not-logged-in group shown
        // instead.
        if (LoginHelper.isLoggedIn(mContext)) {
            loadNews();
        } else {
            loadingProgress.setVisibility(View.GONE);
            groupNotLogin.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        refreshUserInfo();
        // checkMemberStatus runs after refreshUserInfo, so the screen first shows stored values
        // and then updates the undelivery notice if the member reload succeeds.
        checkMemberStatus();
        // scheduleRefreshOnStart sets this flag; the next start reloads the balance once, after 300 ms.
        if (refreshOnStart) {
            refreshOnStart = false;
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    loadWalletBalance();
                }
            }, 300);
        }
    }

    /**
     * Takes effect only at the next onStart; calling it while started does nothing until the
     * fragment is stopped and started again.
     */
    public void scheduleRefreshOnStart() {
        refreshOnStart = true;
    }

    /**
     * show MyArtistRegisterDialogFragment.(check login,show albumlist or showLoginDialog)
     * 
     * @param item the selected artist
     */
    private void showMyArtistRegister(MediaParcelable item) {
        // Guests start the dialog at the login state and members at artist search; the page value
        // 16 and TAG are passed on unchanged.
        int stateBefore = MyArtistRegisterDialogFragment.RegisterState.STATE_LOGIN.getCode();
        if (LoginHelper.isLoggedIn(mContext)) {
            stateBefore = MyArtistRegisterDialogFragment.RegisterState.STATE_ARTIST_SEARCH.getCode();
        }

        showMyArtistRegisterDialog(stateBefore, 16,
                item.getMyArtistId(), item.getArtistName(), TAG);
    }

    /**
     * show MyArtistRegisterDialogFragment.(Register => Input auth number)
     * 
     * @param stateBefore
     * @param page
     * @param artistId
     * @param artistName
     * @param analyticsLabel
     */
    protected void showMyArtistRegisterDialog(int stateBefore, int page, String artistId,
            String artistName, String analyticsLabel) {
        MyArtistRegisterDialogFragment registerDialogFragment = new MyArtistRegisterDialogFragment();
        Bundle args = new Bundle();
        // The state is always stored, but the artist id and name go in only when the id parses as
        // a number of at least 0 and the name is not empty.
        args.putInt("key_my_artist_state", stateBefore);
        try {
            // Examples: "123" with name "A" puts both keys; "-1" fails the range test and puts
            // neither; "abc" or a null id makes Long.valueOf throw, which the catch below absorbs.
            long aid = Long.valueOf(artistId);
            if (-1 < aid && !TextUtils.isEmpty(artistName)) {
                args.putLong("key_artist_id", aid);
                args.putString("key_artist_name", artistName);
            }
        } catch (Exception e) {
            // an artist id that isn't a number is left out
        }
        args.putString("analytics_register_label", analyticsLabel);
        args.putInt("key_page", page);
        registerDialogFragment.setArguments(args);
        // This fragment receives the register result; the dialog goes through showDialog, so it is
        // shown only while attached and any open dialog is dismissed first.
        registerDialogFragment.setListener(this);
        showDialog(registerDialogFragment);
    }

    /**
     * Reloads the member info and refreshes the undelivery notice.
     */
    private void checkMemberStatus() {
        // Skips the reload for guests, when the host is not a BaseActivity, and while that
        // activity reports it is busy.
        if (LoginHelper.isLoggedIn(mContext) && (getActivity() instanceof BaseActivity)
                && !((BaseActivity)getActivity()).isBusy()) {
            new Thread() {

                public void run() {
                    // loadCurrentMember runs on a new thread; only its first value, the result, is
                    // used, and only SUCCESS updates the screen.
                    final LoginHelper.LoginResult result = new LoginHelper(mContext).loadCurrentMember()
                            .first;
                    if (result == LoginHelper.LoginResult.SUCCESS) {
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                // while we are executing this task, the view might
                                // be no longer available
                                if (isAdded()) {
                                    refreshUndeliveryInfo();
                                }
                            }
                        });
                    }
                }
            }.start();
        }
    }

    /**
     * Restarts loader 10 with this fragment as its callbacks, so the artists arrive in
     * onLoadFinished, and a running load with the same id is replaced.
     */
    public void loadNews() {
        if (loadingProgress != null) {
            loadingProgress.setVisibility(View.VISIBLE);
        }

        // check the flags
        boolean isExpired = NewsLoader.isExpired(NewsLoader.getUpdateTime(mContext));
        // consumeUpdateFlag clears the stored flag as it reads it, so a pending update forces only
        // one refresh.
        boolean doUpdate = consumeUpdateFlag();
        boolean needsRefill = HomeFragment.isMyArtistRefillNeeded(mContext);

        Bundle args = new Bundle();
        int flag = 301;
        boolean shouldUpdate = false;
        // Any one of the three conditions picks 300 and marks the load as an update; if none
        // holds, 301 is used with no update.
        if (isExpired || doUpdate || needsRefill) {
            flag = 300;
            shouldUpdate = true;
        }
        args.putInt("key_news_load_target_flag", flag);
        args.putBoolean("key_update_state", shouldUpdate);
        getLoaderManager().restartLoader(10, args, this);
    }

    @Override
    public void showDialog(DialogFragment dialog) {
        // only while attached
        if (isAdded()) {
            // An open dialog is dismissed before the new one is shown, so a second call replaces
            // the first dialog rather than stacking it.
            dismissDialog();
            dialog.show(getFragmentManager(), null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the nickname listener in case it has not fired, and destroys loader 10, which a
        // later loadNews would create again.
        if (userName != null) {
            userName.getViewTreeObserver().removeGlobalOnLayoutListener(nicknameLayoutListener);
        }
        getLoaderManager().destroyLoader(10);
    }

    @Override
    public void updateMember(Member member, boolean fromFile) {
        super.updateMember(member, fromFile);
        // Posted to the UI thread because the member may be updated from a worker thread; it
        // redraws the user block and reloads the artists.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                refreshUserInfo();
                loadNews();
            }
        });

        // Only a member update that is not from file and follows a browser login started from the
        // login dialog triggers the balance reload.
        if (reloadOnLogin && !fromFile) {
            loadWalletBalance();
        }
        reloadOnLogin = false;

    }

    /**
     * Rebuilds the whole user block from the login state: the nickname and account from
     * preferences, the counters, and the settings groups. It is called from onStart, after member
     * updates and after the logout dialog closes.
     */
    private void refreshUserInfo() {
        if (LoginHelper.isLoggedIn(mContext)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            // An empty nickname shows as blank, because the default is the empty string.
            userName.setText(prefs.getString("key_alvono_member_nick_name", ""));
            userNameSuffix.setVisibility(View.VISIBLE);

            loginAccountRoot.setVisibility(View.VISIBLE);
            loginAccount.setText(getMailAddress() + mContext.getString(R.string.login_suffix));

            notLoginMessage.setVisibility(View.GONE);
            loginStateButton.setText(mContext.getString(R.string.mypage_user_info_login));
            loginStateButton.setVisibility(View.GONE);
            groupNotLogin.setVisibility(View.GONE);
        } else {
            userName.setText(mContext.getString(R.string.mypage_user_name_not_login));
            userNameSuffix.setVisibility(View.GONE);

            loginAccount.setText(null);
            loginAccountRoot.setVisibility(View.GONE);

            notLoginMessage.setVisibility(View.VISIBLE);
            loginStateButton.setVisibility(View.VISIBLE);
            loginStateButton.setText(mContext.getString(R.string.mypage_user_info_not_login));
            groupNotLogin.setVisibility(View.VISIBLE);
            undeliveryGroup.setVisibility(View.GONE);
            myArtistMore.setVisibility(View.GONE);
            if (myArtistList != null) {
                myArtistList.clearArtists();
                myArtistList.resetView();
            }
            cmaInformation.setVisibility(View.GONE);
        }

        // Run for both states, so the undelivery notice and the user block never disagree with the
        // login state.
        refreshUndeliveryInfo();

        // set actual nickname position
        userName.getViewTreeObserver().addOnGlobalLayoutListener(nicknameLayoutListener);

        // info counter
        InformationLoader informationLoader = new InformationLoader(mContext);
        int alreadyTappedCount = informationLoader.getNotMarkedCount();

        String infoCountText;
        // Counts above 999 show the max-count string: 1000 shows it, while 999 shows "999".
        if (999 < alreadyTappedCount) {
            infoCountText = mContext.getString(R.string.mypage_user_info_max_count);
        } else {
            infoCountText = String.valueOf(alreadyTappedCount);
        }

        infoCount.setText(infoCountText);

        // purchase history counter
        int countPurchased = KsdDatabaseHelper.countAvailableTracks(mContext);
        String ksdCountText;
        if (999 < countPurchased) {
            ksdCountText = mContext.getString(R.string.mypage_user_info_max_count);
        } else {
            ksdCountText = String.valueOf(countPurchased);
        }
        ksdCount.setText(ksdCountText);
        ksdNotDlCount.setVisibility(View.GONE);

        // Members and guests get different group and child arrays, so the same group label can
        // lead to another action in onGroupClick depending on the login state.
        String[] mySettingGroupItems;
        String[] mySettingChildItems;
        if (LoginHelper.isLoggedIn(mContext)) {
            mySettingGroupItems = mContext.getResources().getStringArray(
                    R.array.mypage_settings_group_member);
            mySettingChildItems = mContext.getResources().getStringArray(
                    R.array.mypage_account_child_member);
        } else {
            mySettingGroupItems = mContext.getResources().getStringArray(
                    R.array.mypage_settings_group_guest);
            mySettingChildItems = mContext.getResources().getStringArray(
                    R.array.mypage_account_child_guest);
        }
        // The copy to an ArrayList and back gives a new array with the same items in the same
        // order.
        ArrayList<String> groupList = new ArrayList<String>(
                Arrays.asList(mySettingGroupItems));
        mySettingGroupItems = groupList.toArray(new String[groupList.size()]);
        ArrayList<String> childList = new ArrayList<String>(
                Arrays.asList(mySettingChildItems));
        mySettingChildItems = childList.toArray(new String[childList.size()]);
        // The adapter is null before onViewCreated, so a call that early changes only the other
        // views.
        if (mySettingAdapter != null) {
            mySettingAdapter.setGroups(mySettingGroupItems);
            mySettingAdapter.setChildren(mySettingChildItems);
            mySettingAdapter.notifyDataSetChanged();
        }

        // Fitted again because the group count may have changed with the login state.
        fitListHeight(mSettingsList);
    }
    
    /**
     * Returns "" when no address is stored; refreshUserInfo then shows only the login suffix.
     */
    private String getMailAddress() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getString("key_alvono_member_mail_address", "");
    }

    /**
     * A logged-in member who is undelivered sees the notice with the address in place of the user
     * block; in every other case the block shows and the address text is cleared.
     */
    private void refreshUndeliveryInfo() {
        if (LoginHelper.isLoggedIn(mContext)) {
            if (LoginHelper.isUndelivered(mContext)) {
                userInfoRoot.setVisibility(View.GONE);
                undeliveryGroup.setVisibility(View.VISIBLE);
                undeliveryMailAddress.setText(getMailAddress());
            } else {
                userInfoRoot.setVisibility(View.VISIBLE);
                undeliveryGroup.setVisibility(View.GONE);
                undeliveryMailAddress.setText(null);
            }
        } else {
            // not logged in, can't be undelivered.
            userInfoRoot.setVisibility(View.VISIBLE);
            undeliveryGroup.setVisibility(View.GONE);
            undeliveryMailAddress.setText(null);
        }
    }

    /**
     * binds the views of the my artist list.
     */
    private void bindMyArtistViews(View view) {
        // myartist_more is searched inside the artist list area here; bindViews already set a
        // listener on the first match from the root, so both paths lead to the same onClick case.
        View myArtistListInfo = view.findViewById(R.id.layout_myartist_list_info);
        groupNotLogin = (LinearLayout)myArtistListInfo.findViewById(R.id.layout_group_not_login);
        loadingProgress = (ProgressBar)myArtistListInfo.findViewById(R.id.loading_progress);

        // set empty messages
        final TextView emptyText = (TextView)myArtistListInfo.findViewById(R.id.text_empty_msg);
        emptyText.setText(mContext.getString(R.string.mypage_myartist_not_register));

        // myartist more button
        myArtistListInfo.findViewById(R.id.myartist_more).setOnClickListener(this);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
            int childPosition, long id) {
        // The child's label is compared with string resources, so the actions depend on the
        // adapter holding those exact strings; an unknown or empty label does nothing.
        String groupString = (String)parent.getExpandableListAdapter().getChild(groupPosition,
                childPosition);
        if (!TextUtils.isEmpty(groupString)) {
            // check the item is password change.
            if (TextUtils.equals(groupString, mContext.getString(R.string.mypage_password))) {
                if (getActivity() instanceof BaseActivity) {
                    MemberWebLinks.openPasswordChange((BaseActivity)getActivity());
                }

                // check the item is edit profile.
            } else if (TextUtils
                    .equals(groupString, mContext.getString(R.string.mypage_edit_profile))) {
                if (getActivity() instanceof BaseActivity) {
                    MemberWebLinks.openProfile((BaseActivity)getActivity());
                }

                // check the item is change email address.
            } else if (TextUtils.equals(groupString,
                    mContext.getString(R.string.mypage_change_email_address))) {
                if (getActivity() instanceof BaseActivity) {
                    MemberWebLinks.openMailChange((BaseActivity)getActivity());
                }

                // check the item is change delivery address.
            } else if (TextUtils.equals(groupString,
                    mContext.getString(R.string.mypage_change_delivery_address))) {
                if (getActivity() instanceof BaseActivity) {
                    ((BaseActivity)getActivity()).openBrowser(ExternalUrls
                            .getShoppingDestinationSettingUrl(mContext));
                }

                // check the item is release SNS account.
            } else if (TextUtils.equals(groupString,
                    mContext.getString(R.string.mypage_release_sns_account))) {
                if (getActivity() instanceof BaseActivity) {
                    MemberWebLinks.openExternalRelease((BaseActivity)getActivity());
                }
            }
        }

        // Always false, so the list also handles each child click in its default way.
        return false;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        String groupString = (String)parent.getExpandableListAdapter().getGroup(groupPosition);

        // On the develop server, the gift, gift history and review items open a secure page URL
        // built from a label instead of their usual URLs.
        boolean isDevServer = PreferenceStore.isDevelopServer(mContext);
        if (!TextUtils.isEmpty(groupString)) {
            // check the item is complete my album discount.
            if (TextUtils.equals(groupString,
                    mContext.getString(R.string.mypage_group_complete_my_album_discount))) {
                // Returning true here and in the other branches that return consumes the click, so
                // the group does not expand and the height is not refitted.
                addFragment(new MyDiscountAlbumListFragment());
                return true;
            } else if (TextUtils.equals(groupString, mContext.getString(R.string.wishlist))) {
                Logger.logDebug(TAG, "Wishlist");
                String wishlistName = WishListFragment.class.getSimpleName();
                AnalyticsTracker.getInstance().trackScreen(wishlistName);

                // The wishlist screen opens in MyPageActivity by action; this branch does not
                // return, so it goes on to refit the height and return false.
                Intent intent = new Intent(baseActivity, MyPageActivity.class);
                intent.setAction("jp.alvono.android.store.MyPageActivity.START_WISHLIST");
                baseActivity.startActivity(intent);

                // check the item is special gift.
            } else if (TextUtils.equals(groupString,
                    mContext.getString(R.string.mypage_group_special_gift))) {
                if (getActivity() instanceof BaseActivity) {
                    String url = "";
                    if (isDevServer) {
                        url = ExternalUrls.getMyPageSecureUrl(mContext, "特典");
                    } else {
                        url = ExternalUrls.getPresentOverviewUrl(mContext);
                    }
                    ((BaseActivity)getActivity()).openBrowser(url);
                }
                return true;

                // check the item is UTAGIFT purchasing histroy.
            } else if (TextUtils.equals(groupString,
                    mContext.getString(R.string.mypage_group_utagift_purchase_history))) {
                if (getActivity() instanceof BaseActivity) {
                    String url = "";
                    if (isDevServer) {
                        url = ExternalUrls.getMyPageSecureUrl(mContext, "うたギフト購入履歴");
                    } else {
                        url = ExternalUrls.getUtagiftPurchaseHistoryUrl(mContext);
                    }
                    ((BaseActivity)getActivity()).openBrowser(url);
                }
                return true;

                // check the item is review histroy.
            } else if (TextUtils.equals(groupString,
                    mContext.getString(R.string.mypage_group_reviews_written_by_you))) {
                if (getActivity() instanceof BaseActivity) {
                    String url = "";
                    if (isDevServer) {
                        url = ExternalUrls.getMyPageSecureUrl(mContext, "レビュー投稿履歴");
                    } else {
                        url = ExternalUrls.getRatingHistoryUrl(mContext);
                    }
                    ((BaseActivity)getActivity()).openBrowser(url);
                }

            } else if (TextUtils.equals(groupString,
                    mContext.getString(R.string.mypage_group_account_settings))) {
                // only expands or collapses its child items

                // check the item is email magazine settings.
            } else if (TextUtils.equals(groupString,
                    mContext.getString(R.string.mypage_group_email_magazine_settings))) {
                if (getActivity() instanceof BaseActivity) {
                    MemberWebLinks.openMailSettings((BaseActivity)getActivity());
                }
                return true;

                // check the item is favorite mail.
            } else if (TextUtils.equals(groupString,
                    mContext.getString(R.string.mypage_group_favorite_mail))) {
                if (getActivity() instanceof BaseActivity) {
                    MemberWebLinks.openFavorites((BaseActivity)getActivity());
                }
                return true;

                // check the item is credit card settings.
            } else if (TextUtils.equals(groupString,
                    mContext.getString(R.string.mypage_group_credit_card_settings))) {
                if (getActivity() instanceof BaseActivity) {
                    MemberWebLinks.openCreditSettlement((BaseActivity)getActivity());
                }
                return true;

                // check the item is au easy payment settings.
            } else if (TextUtils.equals(groupString,
                    mContext.getString(R.string.mypage_group_au_payment_settings))) {
                if (getActivity() instanceof BaseActivity) {
                    MemberWebLinks.openEasyPayment((BaseActivity)getActivity());
                }
                return true;

                // check the item is SNS settings.
            } else if (TextUtils.equals(groupString,
                    mContext.getString(R.string.mypage_group_sns_settings))) {
                // Like the wishlist and review branches, this one does not return, so the list
                // height is refitted after the fragment is added.
                SnsAccountSettingsFragment fragment = new SnsAccountSettingsFragment();
                addFragment(fragment);

                // check the item is prepaid card balance.
            } else if (TextUtils.equals(groupString,
                    mContext.getString(R.string.mypage_group_prepaid_card_balance))) {
                // Members request the balance at once; guests get a dialog that offers login.
                if (LoginHelper.isLoggedIn(mContext)) {
                    loadWalletBalance();
                } else {
                    showPrepaidGuestDialog();
                }
                return true;

                // check the item is music takeover.
            } else if (TextUtils.equals(groupString,
                    mContext.getString(R.string.mypage_group_music_takeover))) {
                if (getActivity() instanceof BaseActivity) {
                    ((BaseActivity)getActivity()).openBrowser(ExternalUrls
                            .getMusicTakeoverUrl(mContext));
                }
                return true;

                // check the item is device list.
            } else if (TextUtils.equals(groupString,
                    mContext.getString(R.string.mypage_group_device_list))) {
                if (getActivity() instanceof BaseActivity) {
                    MemberWebLinks.openCloud((BaseActivity)getActivity());
                }
                return true;

                // check the item is login.
            } else if (TextUtils.equals(groupString,
                    mContext.getString(R.string.mypage_group_login))) {
                if (getActivity() instanceof BaseActivity) {
                    LoginLauncher.startLogin((BaseActivity)getActivity(), 2);
                }
                return true;

                // check the item is logout.
            } else if (TextUtils.equals(groupString,
                    mContext.getString(R.string.mypage_group_logout))) {
                showLogoutDialog();
                return true;

                // check the item is account close.
            } else if (TextUtils.equals(groupString,
                    mContext.getString(R.string.mypage_group_account_close))) {
                if (getActivity() instanceof BaseActivity) {
                    MemberWebLinks.openWithdraw((BaseActivity)getActivity());
                }
                return true;
            } else {
                // other items are consumed without refitting the list
                return true;
            }
        }

        // Reached only by branches that do not return, and by an empty label; the height is
        // computed for the expansion state the click is about to produce.
        fitGroupedListHeight(parent, groupPosition);
        return false;
    }

    @Override
    public Loader<List<MediaParcelable>> onCreateLoader(int id, Bundle args) {
        // loadNews always puts 300 or 301, so its loads create a NewsLoader; args with no flag, or
        // a negative one, give no loader.
        if (args.getInt("key_news_load_target_flag", -1) > -1) {
            return new NewsLoader(getActivity(), args);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<List<MediaParcelable>> loader, List<MediaParcelable> data) {
        onMyArtistsLoaded(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<List<MediaParcelable>> loader) {
    }

    /**
     * Runs on each artist load, also for an empty result. It first refreshes the album teaser,
     * then hides the spinner and fills or resets the artist list; the more link shows in both
     * cases.
     */
    public void onMyArtistsLoaded(Loader<List<MediaParcelable>> loader, List<MediaParcelable> data) {
        Logger.logDebug(TAG, "onLoadFinished ");
        refreshCmaInfo();
        if (loadingProgress != null) {
            loadingProgress.setVisibility(View.GONE);
        }
        // Only items with a non-empty artist id add to trackIds, but the whole list, including
        // items without an id, goes to the view.
        if (data != null && !data.isEmpty()) {
            for (MediaParcelable item : data) {
                if (!TextUtils.isEmpty(item.getMyArtistId())) {
                    trackIds.add(item.getMyArtistId());
                }
            }
            if (myArtistList != null) {
                myArtistList.setArtists(data);
            }
            myArtistMore.setVisibility(View.VISIBLE);
        } else {
            // Null or empty data clears the rows and resets the view, so a member with no artists
            // does not keep rows from an earlier load.
            if (myArtistList != null) {
                myArtistList.setArtists((List<MediaParcelable>)null);
                myArtistList.refreshArtistItems();
                myArtistList.resetView();
            }
            myArtistMore.setVisibility(View.VISIBLE);
        }
    }

    /**
     * validate last update time
     * 
     * @param lastUpdateTimeBrowsed time of the last update in milliseconds
     * @return true when 6 o'clock of the day after the last update has come
     */
    private boolean isCmaUpdateDue(long lastUpdateTimeBrowsed) {
        // Example: a last update at 10:30 on day D becomes 06:00 on D+1, and the result is true
        // from that moment on. A stored 0, meaning never updated, gives a date in 1970, so it is
        // always due.
        Calendar today = Calendar.getInstance();
        Calendar lastUpdate = Calendar.getInstance();
        lastUpdate.setTimeInMillis(lastUpdateTimeBrowsed);
        lastUpdate.set(Calendar.HOUR_OF_DAY, 6);
        lastUpdate.set(Calendar.MINUTE, 0);
        lastUpdate.set(Calendar.SECOND, 0);
        lastUpdate.set(Calendar.MILLISECOND, 0);
        lastUpdate.add(Calendar.DATE, 1);
        // The equals check compares full Calendar state, so in practice the before test decides;
        // reaching the exact millisecond hardly ever happens.
        return lastUpdate.before(today) || lastUpdate.equals(today);
    }

    /**
     * @return last update time
     */
    private long getCmaUpdateTime(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to 0 when nothing is stored, so isCmaUpdateDue returns true and the album
        // loader starts.
        return prefs.getLong("key_mypage_cma_update_time_album_artist", 0L);
    }

    /**
     * Members whose stored teaser is due start loader 11, other members redraw from storage, and
     * guests have the stored values removed and the teaser hidden. Each UI step is posted to
     * mHandler.
     */
    private void refreshCmaInfo() {
        if (LoginHelper.isLoggedIn(mContext)) {
            if (isCmaUpdateDue(getCmaUpdateTime(mContext))) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            // Loader 11 starts only when no loader with that id exists yet; once
                            // created, it is kept, so later due calls neither restart it nor call
                            // showCmaInfo.
                            Loader<ApiResult> loader = getLoaderManager().getLoader(11);
                            if (loader == null) {
                                Bundle params = new Bundle();
                                // The target id 34 is passed to AlbumInfoLoader unchanged through
                                // cmaLoaderCallbacks.
                                params.putInt("cma_target_id", 34);
                                getLoaderManager().restartLoader(11, params,
                                        cmaLoaderCallbacks);
                            }
                        }
                    }
                });
            } else {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        showCmaInfo();
                    }
                });
            }
        } else {
            clearCmaPrefs(mContext);
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (cmaInformation != null) {
                        cmaInformation.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * clear prefs.
     */
    public static void clearCmaPrefs(Context context) {
        // Removes the names, name index, album count and update time, so the next member check
        // finds the teaser due again.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes at once, so the values are already gone when the next read in this method
        // chain runs.
        prefs.edit()
                .remove("key_mypage_cma_albumartist_names_index")
                .remove("key_mypage_cma_albumartist_names")
                .remove("key_mypage_cma_album_count")
                .remove("key_mypage_cma_update_time_album_artist")
                .commit();
    }

    /**
     * @param context
     * @return cma album artist names.
     */
    public static String getCmaArtistNames(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Null when nothing is stored; showCmaInfo treats null and empty alike and hides the
        // teaser.
        return prefs.getString("key_mypage_cma_albumartist_names", null);
    }

    /**
     * @param context
     * @return cma album count.
     */
    private int getCmaAlbumCount(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt("key_mypage_cma_album_count", 0);
    }

    private int getCmaArtistNamesIndex(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt("key_mypage_cma_albumartist_names_index", 0);
    }

    /**
     * set cma artist names index.
     */
    public static void setCmaArtistNamesIndex(Context context, int index) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // The index saved here picks the name shown next time; showCmaInfo writes the next value
        // after each draw.
        editor.putInt("key_mypage_cma_albumartist_names_index", index);
        editor.commit();
    }

    /**
     * @param context
     * @return photo link to displaying as a teaser.
     */
    public static String getCmaPhotoLink(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("key_mypage_cma_photo_link", null);
    }

    /**
     * save info to shared prefs.
     */
    public static void saveCmaInfo(Context context, String albumArtistNames, int albumCount,
            String coverPhotoLink) {
        // Stores the names, photo link and count together with the current time, which makes
        // isCmaUpdateDue false until 06:00 of the next day.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("key_mypage_cma_albumartist_names", albumArtistNames);
        editor.putString("key_mypage_cma_photo_link", coverPhotoLink);
        editor.putInt("key_mypage_cma_album_count", albumCount);
        // The stamp comes from Calendar.getInstance, the same clock isCmaUpdateDue compares
        // against.
        editor.putLong("key_mypage_cma_update_time_album_artist", Calendar.getInstance()
                .getTimeInMillis());
        editor.commit();
    }

    /**
     * set photo link index linked with a teaser.
     * 
     * @param context
     * @param index - the index.
     */
    public static void setCmaPhotoLinkIndex(Context context, int index) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("key_mypage_cma_album_photo_link_index", index);
        editor.commit();
    }

    /**
     * Shows one stored artist name per call and moves the saved index forward, so names rotate
     * each time the teaser is drawn; an empty store clears the values and hides the teaser.
     */
    private void showCmaInfo() {
        final String cmaAlbumArtists = getCmaArtistNames(mContext);
        final int cmaAlbumCount = getCmaAlbumCount(mContext);
        if (!TextUtils.isEmpty(cmaAlbumArtists)) {
            String splitter = mContext.getString(R.string.home_cma_information_separater);
            // The stored names are one string split by the separator resource; a separator that
            // contains regex characters is treated as a pattern by String.split.
            final String[] nameArray = cmaAlbumArtists.split(splitter);
            int index = getCmaArtistNamesIndex(mContext);
            String title;
            // An album count above 99 uses the over-limit title without the count. An index past
            // the end falls back to the last name, so a saved index never causes an out-of-range
            // read.
            if (99 < cmaAlbumCount) {
                title = mContext.getString(R.string.home_cma_information_title_over_limit,
                        nameArray[index < nameArray.length ? index : nameArray.length - 1]);
            } else if (index >= nameArray.length) {
                title = mContext.getString(R.string.home_cma_information_title, cmaAlbumCount,
                        nameArray[nameArray.length - 1]);
            } else {
                title = mContext.getString(R.string.home_cma_information_title, cmaAlbumCount,
                        nameArray[index]);
            }
            // For a count of exactly 1, the title is cut by as many trailing characters as the
            // title-end string is long, so the title must end with that text.
            if (cmaAlbumCount == 1) {
                String str = mContext.getString(R.string.home_cma_informetion_title_end);
                title = title.substring(0, title.length() - str.length());
            }
            if (cmaInfoTitle != null) {
                cmaInfoTitle.setText(title);
            }
            int next = index + 1;
            // The rotation wraps at the smaller of the name count and 5. Example: 3 names and
            // index 2 give next 3, and 3 < 3 fails, so it wraps to 0. With 7 names, index 4 gives
            // 5 < 5 false, so only the first five names are ever shown.
            int nextIndex = next < (nameArray.length < 5 ? nameArray.length : 5) ? next : 0;
            if (cmaInformation != null) {
                cmaInformation.setVisibility(View.VISIBLE);
            }
            setCmaArtistNamesIndex(mContext, nextIndex);

            // Ellipsizing waits for the next layout pass, because the line counts and widths it
            // needs exist only after the new text is measured.
            ellipsizeOnLayout(cmaInfoTitle);
        } else {
            clearCmaPrefs(mContext);
            if (cmaInformation != null) {
                cmaInformation.setVisibility(View.GONE);
            }
        }
    }

    /**
     * configure views after the target has been measured.
     */
    private void ellipsizeOnLayout(final TextView textView) {
        // The listener removes itself on its first call, so each call ellipsizes once for the text
        // it was set up for.
        textView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if (textView == cmaInfoTitle) {
                    ellipsizeToTwoLines(textView);
                } else {
                    AdvertisingHelper.ellipsizeToLines(textView, 2);
                }
            }
        });
    }

    /**
     * ellipsize a textview to 2 lines.
     * 
     * @param textView
     * @return - TRUE ellipsized, FALSE nothing has been done
     */
    private boolean ellipsizeToTwoLines(TextView textView) {
        // When the text has at most two lines and a layout, it is cut to twice the ellipsized
        // width of the layout and false is returned.
        if (2 >= textView.getLineCount() && textView.getLayout() != null) {
            textView
                    .setText(TextUtils.ellipsize(textView.getText(), textView.getPaint(),
                            textView.getLayout().getEllipsizedWidth() * 2, TextUtils.TruncateAt.END));
            return false;
        }
        // Otherwise the widths of the first two lines are added up as the budget. Example: line
        // widths of 280 and 260 px give a 540 px budget, so the text beyond that ends in an
        // ellipsis.
        float wlines = 0;
        for (int i = 0; i < 2; i++) {
            if (textView.getLayout() != null) {
                wlines += textView.getLayout().getLineMax(i);
            }
        }
        textView.setText(TextUtils.ellipsize(textView.getText(), textView.getPaint(), wlines,
                TextUtils.TruncateAt.END));
        return true;
    }

    /**
     * set actual list height
     * 
     * @param listView
     */
    public void fitListHeight(ExpandableListView listView) {
        // get list-adapter and start counting actual size
        ListAdapter adapter = listView.getAdapter();
        // Each item is measured with at most the list's width and no height limit, so its height
        // is its natural height.
        int wSpec = MeasureSpec.makeMeasureSpec(listView.getWidth(), MeasureSpec.AT_MOST);
        int list_item_largeHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, listView);
            listItem.measure(wSpec, MeasureSpec.UNSPECIFIED);
            list_item_largeHeight += listItem.getMeasuredHeight();
        }
        // override layout params
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Example: three items of 48 px with a 2 px divider give 144 + 2 * 2 = 148 px, which
        // becomes the fixed height of the list.
        int dev_all_largeHeight = listView.getDividerHeight() * (adapter.getCount() - 1);
        params.height = list_item_largeHeight + dev_all_largeHeight;
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * set actual list height with grouped list.
     * 
     * @param listView
     * @param targetGroup
     */
    public void fitGroupedListHeight(ExpandableListView listView, int targetGroup) {
        // Nothing happens before an adapter is set.
        ExpandableListAdapter adapter = listView.getExpandableListAdapter();
        if (adapter != null) {
            final int extraMargin = 20;
            int wSpec = MeasureSpec.makeMeasureSpec(listView.getWidth(), MeasureSpec.AT_MOST);
            int heightRet = 0;
            for (int groupPos = 0; groupPos < adapter.getGroupCount(); groupPos++) {
                // fit group list first
                View groupListItem = adapter.getGroupView(groupPos, false, null, null);
                groupListItem.measure(wSpec, MeasureSpec.UNSPECIFIED);
                heightRet += groupListItem.getMeasuredHeight();

                // Children are counted for the groups that will be open after this click: open
                // groups other than the target stay open, and the target counts only if it is now
                // closed and about to open.
                if ((listView.isGroupExpanded(groupPos) && groupPos != targetGroup)
                        || !listView.isGroupExpanded(groupPos) && groupPos == targetGroup) {
                    // fit child list if group list is expanded
                    for (int childPos = 0; childPos < adapter.getChildrenCount(groupPos); childPos++) {
                        View childListItem = adapter.getChildView(groupPos, childPos, false, null,
                                null);
                        childListItem.measure(wSpec, MeasureSpec.UNSPECIFIED);
                        heightRet += childListItem.getMeasuredHeight();
                    }
                }
            }
            // override layout params
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            int dev_all_largeHeight = listView.getDividerHeight() * (adapter.getGroupCount() - 1);
            // Example: three 50 px groups, a closed target with two 40 px children and a 1 px
            // divider give 150 + 80 + 2 + 20 = 252 px.
            heightRet += dev_all_largeHeight + extraMargin;
            // A total under 10 px is replaced by 200 px, so the list never collapses to nearly
            // nothing.
            if (heightRet < 10) {
                heightRet = 200;
            }
            params.height = heightRet;

            listView.setLayoutParams(params);
            listView.requestLayout();
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            // The same button logs out a member through the logout dialog, or starts login for a
            // guest with the value 2, the same value used by the other login paths here.
            case R.id.btn_login_state:
                if (LoginHelper.isLoggedIn(mContext)) {
                    showLogoutDialog();
                } else {
                    if (getActivity() instanceof BaseActivity) {
                        LoginLauncher.startLogin((BaseActivity)getActivity(), 2);
                    }
                }
                break;
            case R.id.ksd_count:
                // 購入履歴詳細へ遷移
                intent = new Intent(mContext, MyPageActivity.class);
                intent.setAction("jp.alvono.android.store.MyPageActivity.START_PURCHASE_HISTORY");
                // The activity check keeps startActivity from running after the fragment has been
                // detached.
                if (intent != null && getActivity() != null) {
                    startActivity(intent);
                }
                break;
            case R.id.info_count:
                // お知らせ画面へ遷移
                intent = new Intent(mContext, InformationActivity.class);
                if (intent != null && getActivity() != null) {
                    startActivity(intent);
                }
                break;
            // The empty-list button and the more link open the same artist list screen in
            // MyPageActivity.
            case R.id.btn_empty:
                intent = new Intent(mContext, MyPageActivity.class);
                intent.setAction("jp.alvono.android.store.MyPageActivity.START_MYARTIST_LIST");
                if (intent != null && getActivity() != null) {
                    startActivity(intent);
                }
                break;
            case R.id.myartist_more:
                intent = new Intent(mContext, MyPageActivity.class);
                intent.setAction("jp.alvono.android.store.MyPageActivity.START_MYARTIST_LIST");
                if (intent != null && getActivity() != null) {
                    startActivity(intent);
                }
                break;
            case R.id.cma_list_item:
                intent = new Intent(mContext, MyPageActivity.class);
                // Unlike the other cases, this one starts the activity without checking that the
                // fragment is attached.
                intent.setAction("jp.alvono.android.store.MyPageActivity.START_MYPAGE_ALBUM");
                startActivity(intent);
                break;
            // Both the password and mail settings buttons of the undelivery notice open the mail
            // change page.
            case R.id.undelivery_password_change:
            case R.id.undelivery_mail_settings_change:
                if (getActivity() instanceof BaseActivity) {
                    MemberWebLinks.openMailChange((BaseActivity)getActivity());
                }
                break;
            case R.id.undelivery_help:
                if (getActivity() instanceof BaseActivity) {
                    ((BaseActivity)getActivity()).openBrowser(mContext
                            .getString(R.string.external_store_undelivery_help));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 未ログイン時のプリペイドカード残高選択時のダイアログ
     */
    private void showPrepaidGuestDialog() {
        // A confirm dialog with cancel and login-go labels; login is started only from the
        // onNegative callback.
        CommonDialogFragment dialogFragment = CommonDialogFragment
                .newInstance(
                        0,
                        mContext.getString(R.string.dialog_title_confirm),
                        mContext.getString(R.string.mypage_prepaid_dialog_message),
                        new String[] {
                                mContext.getString(R.string.cancel),
                                mContext.getString(R.string.dialog_label_login_go)
                        });
        dialogFragment.setCallback(new BaseDialogFragment.DialogCallback() {

            @Override
            public void onPositive(DialogFragment dialog, Bundle result, int requestCode) {
            }

            @Override
            public void onNeutral(DialogFragment dialog, Bundle result, int requestCode) {
            }

            @Override
            public void onNegative(DialogFragment dialog, Bundle result, int requestCode) {
                if (getActivity() instanceof BaseActivity) {
                    LoginLauncher.startLogin((BaseActivity)getActivity(), 2);
                }
            }

            @Override
            public void onDismissed(DialogFragment dialog, Bundle result, int requestCode) {
            }
        }, 0);
        // Shown only while resumed, so a call from the background does nothing rather than
        // committing a fragment after its state was saved.
        if (isResumed() && getFragmentManager() != null) {
            dialogFragment.show(getFragmentManager(), "mypage_prepaid_guest");
        }
    }

    /**
     * Logout confirm dialog and clean up if it has been confirmed.
     */
    private void showLogoutDialog() {
        LogoutDialogFragment fragment = new LogoutDialogFragment();
        // Any close, whether confirmed or cancelled, redraws the user block and the host's
        // navigation from the current login state.
        fragment.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                refreshUserInfo();
                if (getActivity() instanceof BaseActivity) {
                    ((BaseActivity)getActivity()).refreshNavigationFragment();
                }
            }
        });
        fragment.setCallback(new LogoutDialogFragment.LogoutListener() {
            @Override
            public void onLogoutConfirmed() {
                // After confirmation, loader 10 is destroyed only when any loader is still
                // running, so an artist load cannot finish into a logged-out screen.
                if (isAdded() && getLoaderManager().hasRunningLoaders()) {
                    getLoaderManager().destroyLoader(10);
                    if (loadingProgress != null) {
                        loadingProgress.setVisibility(View.GONE);
                    }
                }
            }
        });
        fragment.show(getFragmentManager(), "logout");
    }

    private void showProgress() {
        // Created once and kept in progressFragment, so later calls show the same instance.
        if (progressFragment == null) {
            // initialize
            progressFragment = new MypageProgressFragment();
            Bundle args = new Bundle();
            args.putString("message", mContext.getString(R.string.mypage_progress_message));
            progressFragment.setArguments(args);
        }
        if (isResumed() && getFragmentManager() != null) {
            progressFragment.show(getFragmentManager(), "mypage_progress");
        }
    }

    /**
     * dismissAllowingStateLoss lets the dialog close even when the response arrives after the
     * state was saved.
     */
    private void dismissProgress() {
        if (progressFragment != null) {
            progressFragment.dismissAllowingStateLoss();
        }
    }

    /**
     * loginFailed is stored as "password_failed"; requestLogin passes true after
     * ERROR_ACCOUNT_FAILED and handleResponse passes false for a member error, and each successful
     * path ends by loading the balance.
     */
    private void showLoginDialog(boolean loginFailed) {
        LoginDialogFragment dialogFragment = new LoginDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("password_failed", loginFailed);
        args.putInt("browser_login_from", 2);
        dialogFragment.setArguments(args);
        dialogFragment.setListener(new LoginDialogFragment.LoginListener() {

            @Override
            public void onLoginRequested(String value, boolean showPassword) {
                requestLogin(value, showPassword);
            }

            @Override
            public void onBrowserLoginRequested() {
                // load the balance once the member info has been updated
                reloadOnLogin = true;
            }

            @Override
            public void onLoginComplete() {
                loadWalletBalance();
            }
        });
        if (isResumed() && getFragmentManager() != null) {
            dialogFragment.show(getFragmentManager(), "login_dialog_fragment");
        }
    }

    /**
     * リクエスト処理
     */
    private synchronized void requestLogin(final String password, final boolean checked) {
        new Thread("mypage_request_login") {
            @Override
            public void run() {
                // Login and update the member info.
                final LoginHelper loginHelper = new LoginHelper(mContext);
                // Signs in on a worker thread with the stored mail address and the entered
                // password; the result is handed to the UI thread through mHandler.
                final LoginHelper.LoginResult result = loginHelper.signIn((getMailAddress()), password,
                        "MAILADDRESS", checked);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Success loads the balance, a failed account reopens the login dialog
                        // marked as failed, and other results show a login error whose positive
                        // button retries the balance request.
                        if (result == LoginHelper.LoginResult.SUCCESS) {
                            loadWalletBalance();
                        } else if (result == LoginHelper.LoginResult.ERROR_ACCOUNT_FAILED) {
                            showLoginDialog(true);
                        } else {
                            if (isResumed() && getActivity() instanceof BaseActivity) {
                                LoginHelper.showLoginError((BaseActivity)getActivity(), result,
                                        loginHelper.getLastError(), dialogResultListener);
                            }
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * リクエスト処理
     */
    private synchronized void loadWalletBalance() {
        // Guests get nothing here, not even the progress dialog; a member's answer comes back
        // through onResponse.
        if (LoginHelper.isLoggedIn(mContext)) {
            if (walletRequester == null) {
                walletRequester = new AppFrontApiHelper(mContext);
            }
            String frontSession = PreferenceStore.getFrontSession(mContext);
            // Asks for the "WALLET" payment setting under the stored front session; handleResponse
            // looks for the same purchase type in the answer.
            PaymentSettingRequest request = new PaymentSettingRequest(mContext, null, frontSession,
                    "WALLET", true);
            // start to request
            walletRequester.execute(request, this);

            // The progress dialog opens after the request has started and is closed in
            // handleResponse whatever the result type.
            showProgress();
        }
    }

    /**
     * プリペイドカード残高表示
     * 
     * @param balance
     */
    private void showPrepaidCardBalance(String balance) {
        // The balance screen opens only while resumed; a result that arrives in the background is
        // dropped.
        if (isResumed() && getFragmentManager() != null) {
            MyPagePrepaidCardFragment myPagePrepaidCardFragment = new MyPagePrepaidCardFragment();
            Bundle args = new Bundle();
            args.putString("balance", balance);
            myPagePrepaidCardFragment.setArguments(args);

            addFragment(myPagePrepaidCardFragment);
        }
    }

    @Override
    public void onResponse(final HttpRequest request, final ApiResult result) {
        // The answer comes on the request's thread; the dialogs and screens change on the UI thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                handleResponse(request, result);
            }
        });
    }

    private void handleResponse(HttpRequest request, ApiResult result) {

        // The first "WALLET" entry wins; when none exists, or the list is null or empty, null is
        // passed as the balance and the screen opens anyway.
        if (result instanceof BalanceResponse) {
            PaymentListResponseImpl response = (PaymentListResponseImpl)result;
            List<PaymentSetting> paymentSettingList = response.getPaymentSettings();
            String balance = null;

            if (paymentSettingList != null && paymentSettingList.size() > 0) {
                for (PaymentSetting setting : paymentSettingList) {
                    if ("WALLET".equals(setting.purchaseType)) {
                        balance = setting.balance;
                        break;
                    }
                }
            }

            // show the balance screen.
            showPrepaidCardBalance(balance);

        } else if (result instanceof FailureResponse) {
            FailureResponse failureResponse = (FailureResponse)result;

            // A member error asks the user to log in again. Other failures go to
            // ErrorResponseHandler first, and a generic connection error dialog is shown only if
            // it did not handle the code.
            if (failureResponse.isMemsError()) {
                showLoginDialog(false);
            } else {
                boolean handled = false;
                if (getActivity() instanceof BaseActivity) {
                    handled = ErrorResponseHandler.handleServerCode((BaseActivity)getActivity(),
                            failureResponse.getCode(), failureResponse.getDescription(),
                            failureResponse.getUrl());
                }
                if (!handled && getActivity() instanceof BaseActivity) {
                    ((BaseActivity)getActivity()).showConnectionErrorDialog(failureResponse
                            .getCode());
                }
            }
        } else if (result instanceof ApiError) {
            // Transport errors go to ErrorResponseHandler with dialogResultListener, whose
            // positive button retries the balance request.
            ApiError errorResponse = (ApiError)result;
            ErrorResponseHandler.handleResultCode((BaseActivity)getActivity(),
                    errorResponse.getStatusCode(), errorResponse.getUrl(), dialogResultListener);
        }

        // Runs for every result type, also one that matches none of the branches, so the progress
        // dialog never stays open.
        dismissProgress();
    }

    @Override
    public void onRequestStart(HttpRequest request) {
    }

    @Override
    public void onRequestCancel(HttpRequest request) {
    }

    @Override
    public void onRegisterSucceeded(String myArtistId, String artistName) {
        // mSelectedIndex is the row the register dialog was opened from, so the news mark is set
        // on that same row.
        myArtistList.setItemNewsVisible(mSelectedIndex, true);
    }

    @Override
    public void onRegisterFailed(MyArtistManager.ResultCode resultCode, String myArtistId) {
        myArtistList.setItemNewsVisible(mSelectedIndex, false);
    }

    @Override
    public String getTitle() {
        return mContext.getString(R.string.mypage);
    }

    @Override
    public boolean hasTitle() {
        return true;
    }

    /**
     * showDialog発行用Facade
     * 
     * @param dialog
     */
    public void showDialogFacade(DialogFragment dialog) {
        showDialog(dialog);
    }

    /**
     * Consume the update flag.
     * 
     * @return TRUE consumed, FALSE - no update
     */
    public boolean consumeUpdateFlag() {
        boolean shouldUpdate = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (prefs.getBoolean("key_mypage_update_data", false)) {
            // The flag is cleared with commit before returning, so two loads in a row cannot both
            // see it.
            prefs.edit().putBoolean("key_mypage_update_data", false).commit();
            shouldUpdate = true;
        }
        return shouldUpdate;
    }
}
