/*
 * Asks for a playlist name in a themed AlertDialog with an EditText capped at the
 * playlist_edit_maxlength integer. The constructor flag picks between the new-playlist and
 * add-to-new-playlist title and message. The flag and the current text are saved in
 * onSaveInstanceState and read back in onCreateDialog, so they survive recreation through the
 * empty constructor. Save passes the untrimmed text to notifyPositive under "result_key", unless
 * the text is blank after trimming. The positive button is disabled while the field is empty, both
 * on start and on every edit.
 */
package jp.alvono.android.store.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import jp.alvono.android.store.R;

/**
 * プレイリスト作成時のアラートダイアログ.
 */
public class PlaylistCreateDialogFragment extends BaseDialogFragment {

    private static final String TAG = PlaylistCreateDialogFragment.class.getSimpleName();

    /**
     * Recreated in each onCreateDialog. onStart and onSaveInstanceState read it, so they assume
     * the dialog was already built.
     */
    private EditText input;

    private String initialName;

    /**
     * True shows the new-playlist wording. False shows the add-to-new-playlist wording.
     */
    private boolean newPlaylist = false;

    private static final String KEY_NEW_PLAYLIST = "new_playlist";

    private static final String KEY_INITIAL_NAME = "initial_name";

    /**
     * Constructor used by the system when the fragment is recreated.
     */
    public PlaylistCreateDialogFragment() {
    }

    /**
     * Constructor.
     *
     * @param newPlaylist
     *            新規プレイリストを表示するか
     * @param initialName
     *            最初のプレイリスト名
     */
    public PlaylistCreateDialogFragment(boolean newPlaylist, String initialName) {
        // These fields are not kept when the system recreates the fragment, so onSaveInstanceState
        // and onCreateDialog carry them through the Bundle.
        this.newPlaylist = newPlaylist;
        this.initialName = initialName;
    }

    @SuppressLint("InlinedApi")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Saved values override the constructor's. A missing flag keeps the current value, while a
        // missing name becomes null, which shows as empty text.
        if (savedInstanceState != null) {
            newPlaylist = savedInstanceState.getBoolean(KEY_NEW_PLAYLIST, newPlaylist);
            initialName = savedInstanceState.getString(KEY_INITIAL_NAME);
        }

        Context context = getAppContext();
        AlertDialog.Builder builder;
        // Android 3.0以降は、Holo Darkテーマを使う
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
        } else {
            builder = new AlertDialog.Builder(getActivity());
        }
        builder.setTitle(newPlaylist ? R.string.playlist_new_title : R.string.playlist_add_track_newlist_title);
        builder.setMessage(newPlaylist ? R.string.playlist_new_message : R.string.playlist_add_track_newlist_message);

        // Set an EditText view to get user input
        input = new EditText(context);

        input.setTextColor(Color.WHITE);
        input.setText(initialName);
        input.setSingleLine();

        // The LengthFilter cuts typed or pasted text at this many characters.
        int maxLength = getResources().getInteger(R.integer.playlist_edit_maxlength);
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(maxLength);

        input.setFilters(filterArray);

        builder.setView(input);

        builder.setPositiveButton(context.getString(R.string.save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                // トリムして長さが0なら、何もせず閉じる
                if (TextUtils.isEmpty(value.trim())) {
                    dialog.dismiss();
                } else {
                    // 入力データを渡す
                    Bundle data = new Bundle();
                    // The value is sent untrimmed. For example, " mix " arrives with its spaces.
                    data.putString("result_key", value);
                    notifyPositive(data);
                }
            }
        });
        builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        final AlertDialog alertDialog = builder.create();

        // EditText入力時のリスナを追加
        input.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This check does not trim, so "  " enables the button, and clicking it then takes
                // the silent-close branch above.
                if (s != null && s.toString().length() > 0) {
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }
            }
        });

        return alertDialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_NEW_PLAYLIST, newPlaylist);
        // Saves the current text rather than the starting name, so an edit in progress survives a
        // rotation.
        outState.putString(KEY_INITIAL_NAME, input != null ? input.getText().toString() : initialName);
    }

    @Override
    public void onStart() {
        // super.onStart() shows the dialog and creates its buttons. getButton can only return the
        // positive button after that, so the enabling below must follow it.
        super.onStart();

        // テキストが何もかかれていない場合には、OKボタンを不可能にする
        if (input.getText().length() > 0) {
            ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
        } else {
            ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        }
    }
}
