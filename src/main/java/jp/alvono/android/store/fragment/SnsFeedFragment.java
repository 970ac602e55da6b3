/*
 * Shows a dialog where the user edits a prefilled post about a track and then shares it. The
 * factory stores the values as arguments, and bindViews reads them back to fill the views, choose
 * the per-SNS title, icon, label, background and length limit, and start a background download of
 * the jacket image. The text watcher keeps the character count, the over-limit warning and the OK
 * button state in step with the edit box. OK logs an analytics event and calls submitFeed, which
 * posts to Twitter on a worker thread and reports through the handler; the handler toasts, sends a
 * positive notification and dismisses. When offline, a reload dialog is shown, and its positive
 * answer with code 31 retries submitFeed.
 */
package jp.alvono.android.store.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.dialog.CommonDialogFragment;
import jp.alvono.android.store.dialog.PlayerCommonDialogFragment;
import jp.alvono.android.store.sns.SnsShareHelper;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.MediaUtils;

public class SnsFeedFragment extends PlayerCommonDialogFragment
        implements View.OnClickListener
{
    /**
     * Log tag for jacket download errors; the subclass declares its own TAG, which hides this one
     * rather than overriding it.
     */
    public static String TAG = SnsFeedFragment.class.getSimpleName();
    /**
     * Which SNS the dialog targets, read from the arguments in bindViews: 0 drives every Twitter
     * branch, 1 hides the length row and keeps OK enabled on empty text, and other values fall to
     * the defaults.
     */
    protected int selectedSns;
    protected String track;
    protected String artist;
    protected String url;
    /**
     * Application context set in onAttach; bindViews, the watcher, submitFeed and the handler all
     * read it, so none of them may run before attach.
     */
    protected Context context;
    protected TextView trackView;
    /**
     * Character limit: 140 for SNS 0, otherwise left at 0. The watcher and submitFeed both compare
     * the edit length against it.
     */
    private int maxLength = 0;
    private TextView nameView;
    private TextView lengthView;
    private TextView maxLengthView;
    private TextView overView;
    private TextView artistView;
    private TextView urlView;
    private EditText feedEdit;
    private ImageView jacketView;
    private Button cancelButton;
    private Button okButton;
    private LinearLayout lengthGroup;
    private LinearLayout trackInfoGroup;
    /**
     * Connection of the current jacket download, opened and disconnected on the AsyncTask's
     * background thread.
     */
    private HttpURLConnection connection;
    /**
     * Receives the posting thread's outcome, using the outcome's string resource id as the message
     * code so the same id doubles as the toast text; any other code is ignored.
     */
    private Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // Both outcomes close the dialog with a positive notification; only the toast text
                // differs.
                case R.string.sns_status_update_success:
                case R.string.sns_status_update_failure:
                    showToast(context.getString(msg.what));
                    notifyPositive((Bundle)null);
                    dismiss();
                    break;
                default:
                    break;
            }
        }
    };
    private ImageButton closeButton;
    private TextView titleView;
    /**
     * Added to the edit box at the very end of bindViews, after the prefill text is set, so the
     * prefill does not fire it; bindViews writes the first count itself.
     */
    private final TextWatcher textWatcher = new TextWatcher()
    {
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            if (lengthView != null)
            {
                int length = s.length();
                lengthView.setText(String.valueOf(length));
                if (maxLength < length)
                {
                    overView.setVisibility(View.VISIBLE);
                    // For example, with a limit of 140 and 152 characters typed, the warning is
                    // formatted with 12.
                    overView.setText(context.getString(R.string.sns_msg_lengthover, length - maxLength));
                }
                else
                {
                    overView.setVisibility(View.GONE);
                }
            }

            // SNS 1 keeps OK enabled even with an empty box; every other SNS disables OK while the
            // box is empty.
            if ((okButton != null) && (selectedSns != 1))
            {
                if (s.length() == 0)
                {
                    okButton.setEnabled(false);
                }
                else
                {
                    okButton.setEnabled(true);
                }
            }
        }

        public void afterTextChanged(Editable s)
        {
        }
    };

    /**
     * Stores the values under the keys bindViews reads back, so they stay with the fragment when
     * the system recreates it.
     */
    public static SnsFeedFragment newInstance(int selectedSns, String track, String artist, String url, String jackUrl)
    {
        final SnsFeedFragment fragment = new SnsFeedFragment();
        final Bundle args = new Bundle();
        args.putInt("key_selected_sns", selectedSns);
        args.putString("key_track", track);
        args.putString("key_artist", artist);
        args.putString("key_url", url);
        args.putString("key_jacket", jackUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Needed before onCreateView, because bindViews loads strings through this context.
        context = activity.getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The title feature has to be requested before the dialog's content is set; the layout
        // supplies its own title view instead.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        final View view = inflater.inflate(R.layout.fragment_sns_feed, null);
        bindViews(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            // Logs which SNS the user confirmed, then posts; an SNS value with no case here logs
            // nothing.
            case R.id.sns_feed_button_ok:
            {
                switch (selectedSns)
                {
                    case 0:
                        AnalyticsTracker.getInstance().trackEvent("SNS",
                                "view",
                                "view_sns_dialog_Twitter_toast",
                                0);
                        Logger.logDebug("SNS-view",
                                "view_sns_dialog_Twitter_toast");
                        break;
                    case 1:
                        AnalyticsTracker.getInstance().trackEvent("SNS",
                                "view",
                                "view_sns_dialog_Facebook_toast",
                                0);
                        Logger.logDebug("SNS-view",
                                "view_sns_dialog_Facebook_toast");
                        break;
                }
                submitFeed();
                break;
            }
            // Hides the keyboard first, then tells the callback the user declined, then closes the
            // dialog.
            case R.id.sns_feed_button_cancel:
            case R.id.btn_close:
                closeBaseActivity();
                notifyNegative((Bundle)null);
                dismiss();
                break;
        }
    }

    @Override
    public void onPositive(DialogFragment dialog, Bundle args, int code)
    {
        switch (code)
        {
            // reload request from the offline dialog
            case 31:
                submitFeed();
                break;
            default:
                // Any other code goes to the parent's handling.
                super.onPositive(dialog, args, code);
        }
    }

    /**
     * Disables OK first, so a second tap cannot start another post while one is running. OK is
     * re-enabled only when the length check fails; after either post outcome, the handler closes
     * the dialog.
     */
    private void submitFeed()
    {
        if (AdvertisingHelper.isNetworkAvailable(context))
        {
            okButton.setEnabled(false);
            switch (selectedSns)
            {
                case 0:
                    // Uses the same limit as the watcher; for example, 141 characters against 140
                    // stop here with a message dialog and no post.
                    if (maxLength < feedEdit.getEditableText().length())
                    {
                        showMessage(1, R.string.sns_dialog_lengthover);
                        okButton.setEnabled(true);
                    }
                    else
                    {
                        // The network post runs off the UI thread, and only a message code goes
                        // back to the handler, which does the toast and the dismiss.
                        new Thread()
                        {
                            @Override
                            public void run()
                            {
                                boolean ret = false;
                                ret = SnsShareHelper.postToTwitter(context,
                                        feedEdit.getText().toString(), url);
                                if (ret)
                                {
                                    // The keyboard is hidden only on success, before the handler
                                    // dismisses the dialog.
                                    closeBaseActivity();
                                    handler.sendEmptyMessage(R.string.sns_status_update_success);
                                }
                                else
                                {
                                    handler.sendEmptyMessage(R.string.sns_status_update_failure);
                                }
                            }
                        } .start();
                    }
                    break;
            }
        }
        else
        {
            // Nothing is posted. The reload button of this dialog comes back as code 31 in
            // onPositive, which calls this method again.
            showOfflineDialog();
        }
    }

    /**
     * Requires an attached fragment created through a factory that sets arguments, since it reads
     * context and getArguments() without checks.
     */
    protected void bindViews(View view)
    {
        closeButton = (ImageButton)view.findViewById(R.id.btn_close);
        titleView = (TextView)view.findViewById(R.id.text_title);
        titleView.setText(context.getString(R.string.fragment_sns_feed_title));
        nameView = (TextView)view.findViewById(R.id.sns_feed_text_name);
        lengthView = (TextView)view.findViewById(R.id.sns_feed_text_length);
        maxLengthView = (TextView)view.findViewById(R.id.sns_feed_text_max_length);
        overView = (TextView)view.findViewById(R.id.sns_feed_text_over);
        trackView = (TextView)view.findViewById(R.id.sns_feed_text_track);
        artistView = (TextView)view.findViewById(R.id.sns_feed_text_artist);
        urlView = (TextView)view.findViewById(R.id.sns_feed_text_url);
        feedEdit = (EditText)view.findViewById(R.id.sns_feed_edit_feed);
        jacketView = (ImageView)view.findViewById(R.id.sns_feed_image_jacket);
        cancelButton = (Button)view.findViewById(R.id.sns_feed_button_cancel);
        okButton = (Button)view.findViewById(R.id.sns_feed_button_ok);
        lengthGroup = (LinearLayout)view.findViewById(R.id.sns_feed_group_length);
        trackInfoGroup = (LinearLayout)view.findViewById(R.id.sns_feed_group_trackinfo);

        // Missing keys give null strings and 0 for the SNS, which is treated as SNS 0.
        final Bundle args = getArguments();
        final String jacketUrl = args.getString("key_jacket");
        selectedSns = args.getInt("key_selected_sns");
        track = args.getString("key_track");
        artist = args.getString("key_artist");
        url = args.getString("key_url");

        switch (selectedSns)
        {
            case 0:
                maxLength = 140;
                break;
        }

        nameView.setText(getTitleText());
        nameView.setCompoundDrawablesWithIntrinsicBounds(getIconRes(), 0, 0, 0);
        // buildComment can be overridden, so a subclass decides the prefill; the default here
        // gives an empty string for any SNS other than 0.
        final String comment = buildComment();
        feedEdit.setText(comment);
        feedEdit.setBackgroundResource(getBackgroundRes());
        // Set by hand because the watcher is attached only at the end of this method.
        lengthView.setText("" + feedEdit.getEditableText().length());
        maxLengthView.setText("" + maxLength);
        trackView.setText(MediaUtils.getTrackName(context, track));
        artistView.setText(MediaUtils.getArtistName(context, artist));
        urlView.setText(url);

        // A null or empty URL shows the placeholder at once; otherwise the image is set when the
        // background download finishes.
        if (!TextUtils.isEmpty(jacketUrl))
        {
            loadJacket(jacketUrl);
        }
        else
        {
            jacketView.setImageResource(R.drawable.co_noimageplayermini);
        }

        // Only SNS 0 has a label (-1 means none); any other keeps the layout's.
        if (getButtonTextRes() != -1)
        {
            okButton.setText(getButtonTextRes());
        }
        // SNS 1 keeps the track info and hides the count; every other value keeps the count and
        // hides the track info.
        if (selectedSns == 1)
        {
            lengthGroup.setVisibility(View.GONE);
        }
        else
        {
            trackInfoGroup.setVisibility(View.GONE);
        }
        // Applies the watcher's rule to the prefill, so an empty prefill starts with OK disabled.
        if ((feedEdit.getEditableText().length() <= 0)
                && (selectedSns != 1))
        {
            okButton.setEnabled(false);
        }
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        feedEdit.addTextChangedListener(textWatcher);
        // The fragment is passed as a dialog key listener, so that interface must come from the
        // parent class.
        getDialog().setOnKeyListener(this);
    }

    private String getTitleText()
    {
        String ret = "";
        switch (selectedSns)
        {
            case 0:
                ret = context.getResources().getString(R.string.sns_feed_title_twitter);
                break;
        }
        return ret;
    }

    /**
     * A result of 0 means no left drawable in setCompoundDrawablesWithIntrinsicBounds, which is
     * what every SNS other than 0 gets.
     */
    private int getIconRes()
    {
        int ret = 0;
        switch (selectedSns)
        {
            case 0:
                ret = R.drawable.icon_common_twitter;
                break;
        }
        return ret;
    }

    /**
     * Default prefill for SNS 0: the shared helper joins the display names of track and artist
     * with the url.
     */
    protected String buildComment()
    {
        String ret = "";

        switch (selectedSns)
        {
            case 0:
            {
                ret = SnsShareHelper.getTwitterTypicalComment(context,
                        MediaUtils.getTrackName(context, track),
                        MediaUtils.getArtistName(context, this.artist), url);
                break;

            }
        }
        return ret;
    }

    /**
     * Fetches and decodes the image in doInBackground, then sets it in onPostExecute on the UI
     * thread. Any failure along the way leaves the bitmap null, which shows the placeholder.
     */
    private void loadJacket(final String jacketUrl)
    {
        new AsyncTask<Void, Void, Bitmap>()
        {
            @Override
            protected Bitmap doInBackground(Void... params)
            {
                Bitmap bitmap = null;
                try
                {
                    URL url = new URL(jacketUrl);
                    // The protocol is lower-cased before comparing, so "HTTPS" also takes the
                    // HttpsURLConnection branch; any other scheme uses a plain HttpURLConnection.
                    if (url.getProtocol().toLowerCase().equals("https"))
                    {
                        try
                        {
                            connection = (HttpsURLConnection)url.openConnection();
                            try
                            {
                                // decodeStream returns null when the bytes are not an image, and
                                // that also ends in the placeholder.
                                bitmap = BitmapFactory.decodeStream(connection.getInputStream());
                            }
                            catch (Exception e)
                            {
                                Logger.logErrorException(TAG, e);
                            }
                        } catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        try
                        {
                            connection = (HttpURLConnection)url.openConnection();
                            try
                            {
                                bitmap = BitmapFactory.decodeStream(connection.getInputStream());
                            }
                            catch (Exception e)
                            {
                                Logger.logErrorException(TAG, e);
                            }
                        } catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                } catch (MalformedURLException e)
                {
                    e.printStackTrace();
                }
                finally {
                    // Runs on every path, so the connection opened above is closed even when
                    // reading or decoding threw.
                    if (connection != null)
                    {
                        connection.disconnect();
                    }
                }
                return bitmap;

            }

            protected void onPostExecute(Bitmap result)
            {
                showBitmap(result);
            }

            protected void showBitmap(Bitmap result)
            {
                if (result != null)
                {
                    jacketView.setImageBitmap(result);
                }
                else
                {
                    jacketView.setImageResource(R.drawable.co_noimageplayermini);
                }

            }
        } .execute();
    }

    private int getButtonTextRes()
    {
        int ret = -1;
        switch (selectedSns)
        {
            case 0:
                ret = R.string.sns_feed_button_twitter;
                break;
        }
        return ret;
    }

    /**
     * Unlike the other per-SNS lookups, this one has a fallback that covers every other SNS value.
     */
    private int getBackgroundRes()
    {
        int ret;
        switch (selectedSns)
        {
            case 0:
                ret = R.drawable.shape_sns_feed_twitter;
                break;
            default:
                ret = R.drawable.shape_sns_feed;
                break;
        }
        return ret;
    }

    /**
     * A one-button alert. setCallback routes its reload press to this fragment's onPositive with
     * code 31.
     */
    private void showOfflineDialog()
    {
        final CommonDialogFragment df;

        df = CommonDialogFragment.newInstance(Integer.valueOf(android.R.drawable.ic_dialog_alert),
                context.getString(R.string.dialog_title_outside_range),
                context.getString(R.string.error_msg_offline),
                new String[] {
                    context.getString(R.string.dialog_label_reload)
                });
        df.setCallback(this, 31);
        showDialog(df);
    }

    /**
     * Only asks a BaseActivity host to hide the keyboard; with any other host, or none, it does
     * nothing.
     */
    private void closeBaseActivity()
    {
        if (getActivity() instanceof BaseActivity)
        {
            ((BaseActivity)getActivity()).hideKeyboard();
        }
    }
}
