/*
 * Shows a confirmation dialog that asks the user to log in or to add an artist to their list,
 * optionally looking the artist up by name first. onViewCreated reads the fragment arguments,
 * picks a starting RegisterState, and updateState sets the buttons and messages for it. In the
 * search state an ArtistSearchThread runs the lookup, and confirming the register view starts a
 * RegisterThread. Both worker threads hand their results back through the shared Handler, which
 * updates the view, shows toasts, informs the RegisterListener and dismisses the dialog.
 * onDestroyView cancels both threads, and on pages 8 and 9 the close paths call the listener
 * without a null check, so setListener must be called before the dialog is used there.
 */
package jp.alvono.android.store.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.conn.result.ApiError;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.appfront.v2.response.ArtistSearchResponse;
import jp.alvono.android.store.conn.appfront.v2.response.FailureResponse;
import jp.alvono.android.store.conn.appfront.v2.response.data.Artist2;
import jp.alvono.android.store.dialog.BaseDialogFragment;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.login.LoginLauncher;
import jp.alvono.android.store.media.cache.MyArtistManager;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.util.SessionState;
import jp.alvono.android.store.util.TextFormatter;

/**
 * The dialog's view is driven by RegisterState, and the state each right-button click acts on is
 * read back from that button's tag.
 */
public class MyArtistRegisterDialogFragment extends BaseDialogFragment implements View.OnClickListener {
    private static final String TAG = MyArtistRegisterDialogFragment.class.getSimpleName();

    /**
     * Each state's code is what callers put under "key_my_artist_state"; the default when the key
     * is absent is STATE_LOGIN's code 0.
     */
    public enum RegisterState {
        STATE_LOGIN(0),
        STATE_OVER(1),
        STATE_ARTIST_SEARCH(2),
        STATE_REGISTER(3),
        STATE_ARIST_ID_NOT_FOUND(4),
        STATE_ERROR(5);

        private final int code;

        RegisterState(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Scans every constant for a matching code and returns null for an unknown one;
         * updateState(null) falls into its last branch, which hides the right button and offers
         * Close.
         */
        public static RegisterState fromCode(int code) {
            for (RegisterState s : RegisterState.values()) {
                if (code == s.getCode()) {
                    return s;
                }
            }
            return null;
        }
    }

    /**
     * onRegisterFailed is also called with a null result when the dialog is closed on pages 8 and
     * 9, not only after a failed registration.
     */
    public interface RegisterListener {
        void onRegisterSucceeded(String artistId, String artistName);
        void onRegisterFailed(MyArtistManager.ResultCode result, String artistId);
    }

    /**
     * Created in onAttach from the application context and called from both worker threads for the
     * search and the registration.
     */
    private MyArtistManager registrar = null;

    private Context context;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment;
     * worker threads post every view change and toast through it.
     */
    private final Handler handler = new Handler();

    private ArtistSearchThread searchThread;
    private RegisterThread registerThread;

    private RegisterListener listener;
    /**
     * Set to true on the register worker thread and cleared on the handler thread when the outcome
     * is handled; while true, the key listener consumes BACK.
     */
    private boolean registering = false;
    private String analyticsLabel = null;

    /** レイアウトビュー */
    private RelativeLayout progressView;

    private Button rightButton;

    private Button leftButton;

    private TextView message1;

    private TextView message2;

    private TextView message3;

    /**
     * -1 means no id was passed, which sends the registration through the searched Artist2 instead
     * of the id.
     */
    private long artistId;

    private String artistName;

    /**
     * Filled only by a successful name search; used by the register click when artistId is -1.
     */
    private Artist2 artist;

    /**
     * Comes from "key_page" (default 17) and is passed to LoginLauncher; values 8 and 9 make
     * close, cancel and BACK report onRegisterFailed.
     */
    private int page;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The application context is kept for MyArtistManager and for the string and resource
        // lookups done later in posted runnables.
        context = activity.getApplicationContext();
        registrar = new MyArtistManager(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A window feature must be requested before the dialog's content is set, so this happens
        // before the layout is returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setOnKeyListener(keyListener);
        View view = inflater.inflate(R.layout.fragment_myartist_register_dialog, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle bundle = getArguments();
        int defaultValue = RegisterState.STATE_LOGIN.getCode();

        int state = bundle.getInt("key_my_artist_state", defaultValue);
        String name = bundle.getString("key_artist_name");
        // -1 when the argument is absent, matching the "-1 < artistId" checks used elsewhere.
        artistId = bundle.getLong("key_artist_id", -1);

        // Unless the caller asked for the over-limit view, the initial state is recomputed. A
        // valid id and a non-empty name force REGISTER or LOGIN depending on login. Otherwise the
        // name comes from SessionState.getArtistName() and the passed state, such as ARTIST_SEARCH,
        // is kept.
        if (RegisterState.fromCode(state) != RegisterState.STATE_OVER) {
            // Example: id 42 with name "ABC" gives STATE_REGISTER when logged in and STATE_LOGIN
            // otherwise, whatever state was passed.
            if (-1 < artistId && !TextUtils.isEmpty(name)) {
                this.artistName = name;
                if (LoginHelper.isLoggedIn(context)) {
                    state = RegisterState.STATE_REGISTER.getCode();
                } else {
                    state = RegisterState.STATE_LOGIN.getCode();
                }
            } else {
                this.artistName = SessionState.getArtistName();
                // With no name from either source, the return skips binding the views and starting
                // the search.
                if (TextUtils.isEmpty(artistName)) {
                    dismissAllowingStateLoss();
                    return;
                }
            }
        }

        page = bundle.getInt("key_page", 17);
        analyticsLabel = bundle.getString("analytics_register_label");

        // レイアウトの設定
        progressView = (RelativeLayout) view.findViewById(R.id.progress);
        rightButton = (Button) view.findViewById(R.id.btn_dialog_right);
        leftButton = (Button) view.findViewById(R.id.btn_dialog_left);
        TextView titleView = (TextView) view.findViewById(R.id.text_title);
        titleView.setText(R.string.dialog_title_confirm);
        message1 = (TextView) view.findViewById(R.id.text_message_1);
        message2 = (TextView) view.findViewById(R.id.text_message_2);
        message3 = (TextView) view.findViewById(R.id.text_message_3);
        view.findViewById(R.id.btn_close).setOnClickListener(this);
        leftButton.setOnClickListener(this);
        // Can receive null if an unknown code was passed and not recomputed.
        updateState(RegisterState.fromCode(state));

        // The progress view is shown after updateState, because updateState always hides it first.
        if (RegisterState.fromCode(state) == RegisterState.STATE_ARTIST_SEARCH) {
            progressView.setVisibility(View.VISIBLE);
            searchThread = new ArtistSearchThread();
            searchThread.start();
        }
    }

    /**
     * Every branch first hides the progress view; the LOGIN and REGISTER branches also store the
     * state in the right button's tag for onClick. The last branch covers STATE_ARTIST_SEARCH,
     * STATE_ERROR and null: it only hides the right button and sets Close, leaving the message
     * texts as they are.
     */
    private void updateState(RegisterState state) {
        progressView.setVisibility(View.GONE);
        if (state == RegisterState.STATE_LOGIN) {
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setOnClickListener(this);
            rightButton.setTag(state);
            rightButton.setText(getString(R.string.dialog_label_login_go));
            leftButton.setText(getString(R.string.cancel));
            message1.setText(R.string.myartist_login_confirm);
            message2.setVisibility(View.GONE);
            message3.setVisibility(View.GONE);
        } else if (state == RegisterState.STATE_OVER) {
            rightButton.setVisibility(View.GONE);
            leftButton.setText(getString(R.string.close));
            message1.setText(R.string.myartist_regist_failure_over);
            message2.setVisibility(View.GONE);
            message3.setVisibility(View.GONE);
        } else if (state == RegisterState.STATE_REGISTER) {
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setOnClickListener(this);
            rightButton.setTag(state);
            leftButton.setText(getString(R.string.cancel));
            rightButton.setText(getString(R.string.myartist_regist_confirm_ok));
            message1.setText(R.string.myartist_regist_confirm);
            message2.setText(MediaUtils.getArtistName(context, artistName));
            message3.setText(R.string.myartist_regist_message);
            message2.setVisibility(View.VISIBLE);
            message3.setVisibility(View.VISIBLE);
        } else if (state == RegisterState.STATE_ARIST_ID_NOT_FOUND) {
            message1.setText(R.string.myartist_artist_search_notfound);
            message2.setVisibility(View.GONE);
            message3.setVisibility(View.GONE);
            rightButton.setVisibility(View.GONE);
            leftButton.setText(getString(R.string.close));
        } else {
            rightButton.setVisibility(View.GONE);
            leftButton.setText(getString(R.string.close));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * cancel only sets a flag and interrupts; each thread notices it at the checks in its run
     * method, so the order of these steps does not matter.
     */
    @Override
    public void onDestroyView() {
        if (searchThread != null) {
            searchThread.cancel();
        }
        searchThread = null;
        if (registerThread != null) {
            registerThread.cancel();
        }
        registerThread = null;
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        // The close and left buttons dismiss first and then notify on pages 8 and 9; any other
        // clicked view just dismisses.
        switch (view.getId()) {
            case R.id.btn_dialog_left:
                dismissAllowingStateLoss();
                switch (page) {
                    case 8:
                    case 9:
                        listener.onRegisterFailed(null, String.valueOf(artistId));
                        break;
                }
                break;
            case R.id.btn_dialog_right:
                // Comparing the tag by reference works because enum constants are single
                // instances.
                if (view.getTag() == RegisterState.STATE_LOGIN) {
                    LoginLauncher.startLogin((BaseActivity)getActivity(), page);
                    dismissAllowingStateLoss();
                } else if (view.getTag() == RegisterState.STATE_REGISTER) {
                    // Login is checked again at click time; if it has been lost, the dialog
                    // switches to the login view instead of registering. A passed id takes
                    // priority over a searched artist.
                    if (LoginHelper.isLoggedIn(context)) {
                        if (-1 < artistId) {
                            progressView.setVisibility(View.VISIBLE);
                            registerThread = new RegisterThread(artistId);
                            registerThread.start();
                        } else if (artist != null){
                            progressView.setVisibility(View.VISIBLE);
                            registerThread = new RegisterThread(artist);
                            registerThread.start();
                        } else {
                            dismissAllowingStateLoss();
                        }
                    } else {
                        updateState(RegisterState.STATE_LOGIN);
                    }
                }
                break;
            case R.id.btn_close:
                dismissAllowingStateLoss();
                // Case 9 falls through to default, which only breaks, so this behaves like the
                // left button's switch.
                switch (page) {
                    case 8:
                    case 9:
                        listener.onRegisterFailed(null, String.valueOf(artistId));
                    default:
                        break;
                }
                break;

            default:
                dismissAllowingStateLoss();
                break;
        }
    }

    /**
     * Looks up artistName on the server, picks the first returned artist whose name in any of
     * three languages matches, and posts the REGISTER or not-found view. Errors are posted as a
     * toast followed by dismissal.
     */
    class ArtistSearchThread extends Thread {
        private boolean cancelled = false;

        public void run() {
            if (cancelled || isInterrupted()) {
                return;
            }

            // Blocking network call, which is why this runs off the handler's thread.
            final ApiResult Result = registrar.fetchArtistResponse(artistName);

            try {
                // The return inside finally runs whenever the thread was cancelled, even after the
                // sleep completed normally, so a cancel that happens during the fetch ends the
                // thread here.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Logger.logWarningException(TAG, e);
                return;
            } finally {
                if (cancelled || isInterrupted()) {
                    return;
                }
            }

            if (Result instanceof ArtistSearchResponse)  {
                final List<Artist2> artists = ((ArtistSearchResponse)Result).getArtists();

                String id = null;
                Artist2 matchedArtist = null;
                if (artists != null && artists.size() > 0) {
                    // 複数アーティストが取得されることがあるので、アーティスト名が全く同じ場合のみ正しいIDとして取得する
                    for (Artist2 artist : artists) {
                        if (artist.name == null) {
                            continue;
                        }
                        String nJa = artist.name.get("ja");
                        String nEn = artist.name.get("en");
                        String nKana = artist.name.get("kana");

                        String keyJa = MediaUtils.normalizeKey(nJa, false);
                        String keyEn = MediaUtils.normalizeKey(nEn, false);
                        String keyKana = MediaUtils.normalizeKey(nKana, false);

                        // The searched name is normalized both ways (flag false and true), and an
                        // artist matches if either form equals its normalized ja, en or kana name
                        // and the artist has a non-empty id. The break only leaves this inner
                        // loop; the check below stops the outer loop.
                        String[] patterns = new String[] {MediaUtils.normalizeKey(artistName, false),
                                MediaUtils.normalizeKey(artistName, true)};
                        for (String pattern : patterns) {
                            if (TextUtils.equals(pattern, keyJa)
                                    && !TextUtils.isEmpty(artist.id)) {
                                id = artist.id;
                                break;
                            }
                            if (TextUtils.equals(pattern, keyEn)
                                    && !TextUtils.isEmpty(artist.id)) {
                                id = artist.id;
                                break;
                            }
                            if (TextUtils.equals(pattern, keyKana)
                                    && !TextUtils.isEmpty(artist.id)) {
                                id = artist.id;
                                break;
                            }
                        }
                        // The first matching artist in server order wins; later entries are not
                        // examined.
                        if (!TextUtils.isEmpty(id)) {
                            matchedArtist = artist;
                            break;
                        }
                    }
                }

                // Checked again so a dialog that was cancelled during matching gets no view
                // update.
                if (cancelled || isInterrupted()) {
                    return;
                }

                final String foundId = id;
                final Artist2 foundArtist = matchedArtist;
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Runs on the handler's thread; the stored artist is what the later
                        // register click passes to RegisterThread.
                        if (!TextUtils.isEmpty(foundId)) {
                            artist = foundArtist;
                            updateState(RegisterState.STATE_REGISTER);
                        } else {
                            updateState(RegisterState.STATE_ARIST_ID_NOT_FOUND);
                        }
                    }
                });
            } else {
                // Status code -5 from an ApiError gets the offline message, and other ApiError
                // codes fall to the generic message. A FailureResponse shows its own server
                // message; any other result type also gets the generic message.
                if (cancelled || isInterrupted()) {
                    return;
                }
                Logger.logDebug(TAG, "artist search error");
                String errorToastMessage;
                if (Result instanceof ApiError) {
                    int code = ((ApiError) Result).getStatusCode();
                    if (-5 ==  code) {
                        errorToastMessage = context.getString(R.string.player_my_artist_register_dialog_error_offline);
                        postToastAndDismiss(errorToastMessage);
                        return;
                    }
                } else if (Result instanceof FailureResponse) {
                    String error = ((FailureResponse) Result).getMessage();
                    postToastAndDismiss(error);
                    return;
                }
                errorToastMessage = context.getString(R.string.player_my_artist_register_dialog_error_exception);
                postToastAndDismiss(errorToastMessage);
            }
        }

        /**
         * Any exception from interrupt is ignored; the flag alone is enough for the checks in run.
         */
        public void cancel() {
            cancelled = true;
            try {
                interrupt();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Each constructor sets only one target. run prefers the Artist2 object, then an id that is
     * not -1; otherwise the result is null, which is handled as a failure.
     */
    class RegisterThread extends Thread {

        private long artistId;
        private Artist2 artist;

        private boolean cancelled = false;

        public RegisterThread(long artistId) {
            this.artistId = artistId;
        }

        public RegisterThread(Artist2 artist) {
            this.artist = artist;
        }

        public void run() {
            if (cancelled || isInterrupted()) {
                return;
            }
            // Set before the blocking call so BACK is consumed for the whole time the request is
            // running.
            registering = true;
            final MyArtistManager.ResultCode result;
            final String artistId;
            if (artist != null) {
                artistId = artist.id;
                result = registrar.registerArtist(artist);
            } else if (-1 < this.artistId) {
                artistId = String.valueOf(this.artistId);
                result = registrar.registerArtistById(this.artistId);
            } else {
                result = null;
                artistId = null;
            }

            // The outcome is always posted; registering is cleared there on the handler's thread
            // before any branch runs.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    registering = false;
                    String toastMessage;
                    // On success, the analytics event is sent only when a label was passed, the
                    // home screen is flagged for update and the listener is told. The toast shows
                    // the artist name cut to the length set in the integer resource, and then the
                    // dialog is dismissed.
                    if (MyArtistManager.ResultCode.SUCCESS == result) {
                        if (!TextUtils.isEmpty(analyticsLabel)) {
                            AnalyticsTracker.getInstance().trackEvent("My_Artist",
                                    "register",
                                    analyticsLabel,
                                    0);
                        }
                        HomeFragment.setUpdateStatus(context);
                        if (listener != null) {
                            listener.onRegisterSucceeded(artistId, artistName);
                        }
                        int count = context.getResources().getInteger(R.integer.myartist_regist_success);
                        toastMessage = context.getString(R.string.myartist_regist_success,
                                TextFormatter.truncate(MediaUtils.getArtistName(context, artistName), count));
                        showToast(toastMessage);
                        dismissAllowingStateLoss();
                    } else if (MyArtistManager.ResultCode.ERROR_MYARTIST_OVER == result) {
                        // A visible dialog stays open and switches to the over-limit view; a
                        // hidden one only shows a failure toast.
                        if (isVisible()) {
                            updateState(RegisterState.STATE_OVER);
                        } else {
                            toastMessage = context.getString(R.string.myartist_regist_failure);
                            showToast(toastMessage);
                        }
                    } else if (MyArtistManager.ResultCode.ERROR_MYARTIST_REGISTERED == result) {
                        toastMessage = context.getString(R.string.myartist_regist_server_error);
                        showToast(toastMessage);
                        dismissAllowingStateLoss();
                    } else {
                        if (listener != null) {
                            listener.onRegisterFailed(result, artistId);
                        }
                        toastMessage = context.getString(R.string.myartist_regist_failure);
                        showToast(toastMessage);
                        dismissAllowingStateLoss();
                    }
                }
            });
        }

        public void cancel() {
            cancelled = true;
            try {
                interrupt();
            } catch (Exception e) {
                // ignore
            }
        }

    }

    /**
     * BACK reaches this listener for both key down and key up, but only the up event notifies
     * pages 8 and 9. BACK is consumed only while registering, otherwise the dialog handles it as
     * usual; MENU and SEARCH are always consumed.
     */
    private final DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            boolean isConsume = false;
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (event.getAction() == KeyEvent.ACTION_UP) switch (page) {
                        case 8:
                        case 9:
                            listener.onRegisterFailed(null, String.valueOf(artistId));
                            break;
                    }
                    if (registering) {
                        isConsume = true;
                    }
                    break;
                case KeyEvent.KEYCODE_MENU:
                    isConsume = true;
                    break;
                case KeyEvent.KEYCODE_SEARCH:
                    isConsume = true;
                    break;
            }
            return isConsume;
        }
    };

    /**
     * Called from the search thread; both the toast and the dismissal run on the handler's thread.
     */
    private void postToastAndDismiss(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                showToast(message);
                dismissAllowingStateLoss();
            }
        });
    }

    /**
     * Must be called before pages 8 and 9 can close the dialog, because those paths call the
     * listener without a null check.
     */
    public void setListener(RegisterListener listener) {
        this.listener = listener;
    }
}
