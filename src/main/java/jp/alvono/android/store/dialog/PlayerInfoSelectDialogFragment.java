/*
 * Builds a custom dialog without a title bar that lists the entries of the player_info_type_list
 * array, and uses it to open the library at the artist or album of the media passed in the
 * arguments. onCreateDialog reads that media into a field and disables row 0 when the artist id or
 * name is empty and row 1 when the album name is empty. onItemClick later reads the same field to
 * build the LibraryActivity intent. Every path, whether a row click or either close button, ends
 * in dismiss(), and onDestroy drops the media reference.
 */
package jp.alvono.android.store.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.LibraryActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.media.MediaParcelable;

/**
 * プレーヤー画面の「情報」ボタンのダイアログ.
 */
public class PlayerInfoSelectDialogFragment extends BaseDialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Simple class name, used both as the analytics screen name in onStart and as the label of the
     * click events.
     */
    private static final String TAG = PlayerInfoSelectDialogFragment.class.getSimpleName();
    /**
     * Written in onCreateDialog and read in onItemClick, so the dialog must be built before any
     * click arrives, which the dialog lifecycle already ensures.
     */
    private MediaParcelable media;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String artistId = null;
        String artistName = null;
        String albumName = null;

        Context appContext = getAppContext();

        // 引数取得
        if (getArguments() != null) {
            // 引数からメディア情報を取得する
            media = (MediaParcelable) getArguments().getParcelable("key_media_info");

            // Without media, all three values stay null, so both rows end up disabled and
            // onItemClick is never reached with a null media.
            if (media != null) {
                artistId = media.getArtistId();
                artistName = media.getArtistName();
                albumName = media.getAlbumName();
            }
        }

        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_player_select_info);

        TextView dialogTitle = (TextView) dialog.findViewById(R.id.text_title);
        dialogTitle.setText(R.string.player_info);

        ListView listView = (ListView) dialog.findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        listView.setFocusable(false);
        // リストの項目
        String[] items = getResources().getStringArray(R.array.player_info_type_list);
        // The rows are inflated with the application context, not the activity, because the
        // adapter keeps this context and getView inflates with it.
        final InfoItemAdapter adapter = new InfoItemAdapter(appContext, R.layout.adapter_player_info_item, items);

        // クローズボタン
        View button = dialog.findViewById(R.id.btn_dialog_close);
        button.setOnClickListener(this);
        View btnClose = dialog.findViewById(R.id.btn_close);
        btnClose.setOnClickListener(this);

        // タッチ範囲外で閉じる
        dialog.setCanceledOnTouchOutside(true);

        // アーティスト情報・アルバム情報が無い項目は非活性にする
        adapter.setFirstItemEnabled(!TextUtils.isEmpty(artistId) && !TextUtils.isEmpty(artistName));
        // The flags must be set before setAdapter below. Example: artistId "a1" with an empty
        // artistName disables row 0, while a non-empty albumName keeps row 1 enabled.
        adapter.setSecondItemEnabled(!TextUtils.isEmpty(albumName));

        listView.setAdapter(adapter);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        // 各ボタンごとに処理をする
        switch (v.getId()) {
        case R.id.btn_dialog_close:
        case R.id.btn_close:
            dismiss();
            break;

        default:
            break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        media = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 選択肢が選択された場合の処理.
        Intent intent;
        // Positions follow the order of player_info_type_list: 0 opens the artist's album list and
        // 1 opens the album's track list. Any other position is ignored.
        switch (position) {
        case 0:
            // アーティスト一覧をアーティスト(アルバム)一覧に切り替え
            if (getActivity() instanceof BaseActivity) {
                AnalyticsTracker.getInstance().trackEvent("active", LibraryActivity.class.getSimpleName().toString(), TAG, 0);
                BaseActivity baseActivity = (BaseActivity) getActivity();
                // Only the artist id and name are copied into a fresh parcelable, so the library
                // screen gets the artist without the album or track fields of the current media.
                MediaParcelable mediaParcelable = new MediaParcelable();
                mediaParcelable.setArtistId(media.getArtistId());
                mediaParcelable.setArtistName(media.getArtistName());

                intent = new Intent(getAppContext(), LibraryActivity.class);
                intent.setAction("action_start_artist_album_list");
                intent.putExtra("key_value_media_parcelable", mediaParcelable);
                baseActivity.startActivity(intent);
            }
            // The dialog closes even when the host is not a BaseActivity and nothing was started.
            dismiss();

            break;
        case 1:
            // アルバム一覧をトラック一覧に切り替え
            if (getActivity() instanceof BaseActivity) {
                AnalyticsTracker.getInstance().trackEvent("active", LibraryActivity.class.getSimpleName().toString(), TAG, 0);
                BaseActivity baseActivity = (BaseActivity) getActivity();
                intent = new Intent(getAppContext(), LibraryActivity.class);
                intent.setAction("action_start_album_track_list");
                // Unlike row 0, the whole current media object is sent, which carries the album
                // information.
                intent.putExtra("key_value_media_parcelable", media);
                baseActivity.startActivity(intent);
            }

            dismiss();
            break;
        default:
            break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsTracker.getInstance().trackScreen(TAG);
    }

    /**
     * リストの項目Adapter.
     */
    class InfoItemAdapter extends ArrayAdapter {
        /**
         * Holds the row's message TextView in the view tag, so recycled rows skip findViewById.
         */
        class ViewHolder {
            TextView messageView;
        }

        private Context context;
        private int layoutResId;
        /**
         * Both rows default to enabled. They stay that way unless the setters run before the list
         * first asks isEnabled or getView.
         */
        private boolean firstItemEnabled = true;
        private boolean secondItemEnabled = true;

        public InfoItemAdapter(Context context, int layoutResId, String[] contents) {
            super(context, layoutResId, contents);
            this.context = context;
            this.layoutResId = layoutResId;
        }

        @Override
        public Object getItem(int position) {
            // Returns the row's string, as getItemText does.
            return getItemText(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // With a null context, the passed convertView is returned untouched, and it may be
            // null.
            if (context != null) {
                if (convertView == null) {
                    LayoutInflater layoutInflater = LayoutInflater.from(context);
                    convertView = layoutInflater.inflate(layoutResId, null);
                    ViewHolder holder = new ViewHolder();
                    holder.messageView = (TextView) convertView.findViewById(R.id.text_message);
                    convertView.setTag(holder);
                }

                ViewHolder holder = (ViewHolder) convertView.getTag();
                String message = getItemText(position);
                holder.messageView.setText(message);

                // グレーアウト項目を選択不可とする　グレーアウトは視覚で判断できるようにする
                convertView.setBackgroundColor(getContext().getResources().getColor(R.color.transparent_background));
                // The background was reset to transparent just above because a recycled view may
                // still be gray from a disabled row. Only a disabled row 0 or row 1 turns light
                // gray.
                if (!firstItemEnabled && position == 0) {
                    convertView.setBackgroundColor(getContext().getResources().getColor(R.color.bg_color_light_gray));
                } else if (!secondItemEnabled && position == 1) {
                    convertView.setBackgroundColor(getContext().getResources().getColor(R.color.bg_color_light_gray));
                }
            }

            return convertView;
        }

        public String getItemText(int position) {
            return (String) super.getItem(position);
        }

        @Override
        public boolean isEnabled(int position) {
            // Returning false keeps the ListView from delivering clicks for a gray row, so the
            // gray color and the real blocking always match.
            if ((!firstItemEnabled && position == 0) || (!secondItemEnabled && position == 1)) {
                return false;
            }
            return super.isEnabled(position);
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        public void setFirstItemEnabled(boolean enabled) {
            firstItemEnabled = enabled;
        }

        public void setSecondItemEnabled(boolean enabled) {
            secondItemEnabled = enabled;
        }
    }
}
