/*
 * Draws the rows of the playlist edit screen: a title with an icon chosen by file type, a hi-res
 * badge, and an "album / artist" line. File type 16 gets the video icon and types 2, 4 and 8 the
 * ringtone icon, which also hides the body line. The hi-res check does not read the row's item
 * directly: it fetches a second MediaParcelable by track id through MediaFileRemover and tests
 * that record's sample rate and bits. Rows are recycled, so each branch sets every drawable and
 * visibility it touches.
 */
package jp.alvono.android.store.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import jp.alvono.android.store.R;
import jp.alvono.android.store.RecoApplication;
import jp.alvono.android.store.media.MediaFileRemover;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.MediaUtils;

/**
 * PlaylistEditAdapter class <br>
 * 「プレイリスト編集」画面のリスト描画用アダプター
 */
public class PlaylistEditAdapter extends ArrayAdapter<MediaParcelable> {

    private static final String TAG = PlaylistEditAdapter.class.getSimpleName();

    public PlaylistEditAdapter(Context context, int resource) {
        super(context, resource);
    }

    /**
     * ビューの取得
     * 
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;

        // 初回のみビューを生成
        if (convertView == null) {
            // The holder caches title, body and the hi-res badge so rebinding a recycled row needs
            // no lookups.
            view = LayoutInflater.from(getContext()).inflate(R.layout.adapter_playlistedit_item, parent, false);

            ViewHolder holder = new ViewHolder();
            holder.title = (TextView) view.findViewById(R.id.text_title);
            holder.body = (TextView) view.findViewById(R.id.text_body);
            holder.hires = (ImageView) view.findViewById(R.id.product_hires);

            view.setTag(holder);
        } else {
            view = convertView;
        }

        // データを反映
        MediaParcelable item = getItem(position);

        if (item != null) {
            // The file type is compared through Long.equals, so a null type matches none of the
            // icon branches and falls through to clearing the drawables.
            ViewHolder holder = (ViewHolder) view.getTag();
            
            // ファイル種別 16: ムービー、2/4/8: 着メロ
            if (Long.valueOf(16L).equals(item.getFileType())) {
                holder.title.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.playlist_video_icon, 0);
            } else if (Long.valueOf(2L).equals(item.getFileType())
                    || Long.valueOf(4L).equals(item.getFileType())
                    || Long.valueOf(8L).equals(item.getFileType())) {
                holder.title.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.playlist_ringtone_icon, 0);
            } else {
                // Any other type, including null, removes the icon a recycled row may still show.
                holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            // The raw title goes through MediaUtils.getTrackName with the context before display,
            // rather than being shown as stored.
            String trackName = MediaUtils.getTrackName(getContext(), item.getTitle());
            holder.title.setText(trackName);

            // The badge is decided from the record found by track id, fetched with the application
            // context, not from the list item; the track id string is parsed with Long.valueOf.
            final MediaParcelable mediaParcelable = MediaFileRemover
                    .getMediaByTrackId(RecoApplication.getAppContext(), Long.valueOf(item.getTrackId()));
            // isHiResSupported gets the sample rate and bits value of that looked-up record and
            // yields the badge flag.
            boolean isHiRes = AdvertisingHelper.isHiResSupported(mediaParcelable.getSampleRate(), mediaParcelable.getBitsPer());

            if (isHiRes) {
                holder.hires.setVisibility(View.VISIBLE);
                
            } else {
                // GONE rather than INVISIBLE lets the row close the gap the badge would take.
                holder.hires.setVisibility(View.GONE);               
            }

            String artistName;

            if ((Long.valueOf(2L).equals(item.getFileType()))
                    || (Long.valueOf(4L).equals(item.getFileType()))
                    || (Long.valueOf(8L).equals(item.getFileType()))) {
                // 着メロ時アルバム非表示
                holder.body.setVisibility(View.GONE);

            } else {
                String albumName;
                
                // A recycled row may have had the body hidden by a ringtone item, so it is made
                // visible again here.
                holder.body.setVisibility(View.VISIBLE);
                
                // A null file type takes the same album lookup as ordinary audio, because none of
                // the Long.equals checks match null.
                if (item.getFileType() == null) {

                    albumName = MediaUtils.getAlbumName(getContext(), item.getAlbumName());

                    // Video対応
                } else if (Long.valueOf(16L).equals(item.getFileType())) {
                    // Video items show "-" in place of an album.
                    albumName = "-";

                } else {
                    albumName = MediaUtils.getAlbumName(getContext(), item.getAlbumName());
                }
                artistName = MediaUtils.getArtistName(getContext(), item.getArtistName());

                // For example, album "A" and artist "B" give "A / B"; MediaUtils decides what text
                // stands in for a missing name.
                holder.body.setText(albumName + " / " + artistName);
            }
        }

        return view;
    }

    /**
     * ViewHolder
     * 
     */
    private static class ViewHolder {

        /**
         * Track title, which also carries the type icon.
         */
        TextView title;
        
        /**
         * "album / artist" line, hidden for ringtone types.
         */
        TextView body;
        
        /**
         * Hi-res badge, shown or removed per row.
         */
        ImageView hires;
    }
}
