/*
 * Shows a list of Music2 objects as rows in a plain BaseAdapter. getView inflates the row layout
 * on first use and caches its children in a TrackViewHolder tag. It then fills the Japanese title
 * and artist from language-keyed maps, the first comment as the tie-up, format icons from holds
 * and the privilege icon from presents. Trial availability pairs each format in holds with a
 * matching trial found through StoreTrackFragment.hasTrialOfType. Every jacket area shares one
 * click listener set through setClickListener and carries its row position as its tag, so that
 * listener can tell which row was tapped.
 */
package jp.alvono.android.store.fragment.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import jp.alvono.android.store.R;
import jp.alvono.android.store.conn.appfront.v2.response.data.Music2;
import jp.alvono.android.store.fragment.StoreTrackFragment;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.Thumbnail;

public class TrackListAdapter2 extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Stored as passed, and getItems returns this same list. A null list gives a count of 0.
     */
    private List<Music2> items;

    /**
     * Shared by every row and null until setClickListener is called. getView attaches whatever
     * value is current at bind time, so rows bound earlier keep the old value until they are bound
     * again.
     */
    private View.OnClickListener clickListener;

    /**
     * Uses noimg_music as its default image and scales images to the thumbnail width.
     */
    private Thumbnail thumbnailLoader;

    private static class TrackViewHolder {
        View topDivider;
        View bottomDivider;
        ImageView titleIcon;
        TextView titleText;
        TextView artistText;
        TextView tieupText;
        ImageView keepIcon;
        ImageView onlineLimitsIcon;
        ImageView privilegeIcon;
        ImageView singleIcon;
        ImageView videoIcon;
        ImageView ringtoneIcon;
        ImageView voiceIcon;
        ImageView rbtIcon;
        ImageView trialImage;
        TextView trialText;
        RelativeLayout trialGroup;
        RelativeLayout purchaseGroup;
        RelativeLayout jacketLayout;
        ImageView jacketImage;
        ImageView productImage;
        ImageView hiresIcon;
    }

    public TrackListAdapter2(Context context, List<Music2> items) {
        this.context = context;
        this.items = items;

        this.inflater = LayoutInflater.from(this.context);

        thumbnailLoader = new Thumbnail(BitmapFactory.decodeResource(this.context.getResources(),
                R.drawable.noimg_music));
        thumbnailLoader.setSize(
                this.context.getResources().getDimensionPixelSize(R.dimen.thumbnail_width));
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    /**
     * Returns null only when the list is null. Otherwise List.get throws IndexOutOfBoundsException
     * for a position outside the list.
     */
    public Music2 getItemAt(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order and are not stable across
        // changes to the list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        TrackViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_store_recommend_item, null, false);

            holder = new TrackViewHolder();
            holder.topDivider = convertView.findViewById(R.id.divider_top);
            holder.bottomDivider = convertView.findViewById(R.id.divider_bottom);
            holder.titleIcon = (ImageView) convertView.findViewById(R.id.product_title_icon);
            holder.titleText = (TextView) convertView.findViewById(R.id.product_title);
            holder.artistText = (TextView) convertView.findViewById(R.id.product_artist);
            holder.tieupText = (TextView) convertView.findViewById(R.id.product_tieup);
            holder.keepIcon = (ImageView) convertView.findViewById(R.id.product_keep);
            holder.onlineLimitsIcon = (ImageView) convertView
                    .findViewById(R.id.product_online_limits);
            holder.privilegeIcon = (ImageView) convertView
                    .findViewById(R.id.product_privilege);
            holder.singleIcon = (ImageView) convertView.findViewById(R.id.product_single);
            holder.videoIcon = (ImageView) convertView.findViewById(R.id.product_video);
            holder.ringtoneIcon = (ImageView) convertView.findViewById(R.id.product_ringtone);
            holder.voiceIcon = (ImageView) convertView.findViewById(R.id.product_voice);
            holder.rbtIcon = (ImageView) convertView.findViewById(R.id.product_rbt);
            holder.trialGroup = (RelativeLayout) convertView.findViewById(R.id.layout_trial_group);
            holder.trialText = (TextView) convertView.findViewById(R.id.text_trial);
            holder.purchaseGroup = (RelativeLayout) convertView
                    .findViewById(R.id.layout_purchase_group);
            holder.productImage = (ImageView) convertView.findViewById(R.id.product_image);
            holder.jacketLayout = (RelativeLayout) convertView
                    .findViewById(R.id.layout_cma_jacket_image);
            holder.jacketImage = (ImageView) convertView
                    .findViewById(R.id.layout_track_image_jacket);
            holder.trialImage = (ImageView) convertView
                    .findViewById(R.id.store_track_image_trial);

            // These visibilities are set only when the row is created, and later binds leave them
            // alone.
            holder.jacketLayout.setVisibility(View.VISIBLE);
            holder.productImage.setVisibility(View.GONE);
            holder.trialGroup.setVisibility(View.GONE);

            holder.hiresIcon = (ImageView) convertView.findViewById(R.id.product_hires);

            convertView.setTag(holder);
        } else {
            holder = (TrackViewHolder)convertView.getTag();
        }

        // Only the first row shows a top divider, while every row shows a bottom divider.
        holder.topDivider.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        holder.bottomDivider.setVisibility(View.VISIBLE);

        // item is non-null: getItemAt returns null only for a null list, and then getCount is 0 so
        // getView is not called.
        final Music2 item = getItemAt(position);
        // The placeholder is set first so a recycled row without a photo does not keep the
        // previous row's image.
        holder.jacketImage.setImageResource(R.drawable.noimg_music);
        if (item.link != null) {
            String photo = item.link.get("photo");
            if (photo != null) {
                thumbnailLoader.display(Uri.parse(photo), holder.jacketImage);
            }
        }
        if (item.title != null) {
            // title and artist.name map language keys to text. If the "ja" key is missing, get
            // returns null and the text shows empty.
            holder.titleText.setText(item.title.get("ja"));
        } else {
            holder.titleText.setText("");
        }
        if (item.artist != null && item.artist.name != null) {
            holder.artistText.setText(item.artist.name.get("ja"));
        } else {
            holder.artistText.setText("");
        }
        // Only the first comment is shown as the tie-up.
        if (item.comment != null && !item.comment.isEmpty()) {
            holder.tieupText.setVisibility(View.VISIBLE);
            holder.tieupText.setText(item.comment.get(0));
        } else {
            holder.tieupText.setVisibility(View.GONE);
            holder.tieupText.setText("");
        }
        // Each format in holds shows its own icon. For example, holds ["SINGLE", "RBT"] shows the
        // single and rbt icons, and HIRES_SINGLE drives the hires icon.
        if (item.holds != null) {
            holder.singleIcon.setVisibility(item.holds.contains("SINGLE") ? View.VISIBLE : View.GONE);
            holder.videoIcon.setVisibility(item.holds.contains("VIDEO") ? View.VISIBLE : View.GONE);
            holder.ringtoneIcon.setVisibility(item.holds.contains("RINGTONE") ? View.VISIBLE : View.GONE);
            holder.voiceIcon.setVisibility(item.holds.contains("VOICE") ? View.VISIBLE : View.GONE);
            holder.rbtIcon.setVisibility(item.holds.contains("RBT") ? View.VISIBLE : View.GONE);
            holder.hiresIcon.setVisibility(item.holds.contains("HIRES_SINGLE") ? View.VISIBLE : View.GONE);
        } else {
            holder.singleIcon.setVisibility(View.GONE);
            holder.videoIcon.setVisibility(View.GONE);
            holder.ringtoneIcon.setVisibility(View.GONE);
            holder.voiceIcon.setVisibility(View.GONE);
            holder.rbtIcon.setVisibility(View.GONE);
            holder.hiresIcon.setVisibility(View.GONE);
        }
        holder.privilegeIcon.setVisibility(
                (item.presents != null && !item.presents.isEmpty()) ? View.VISIBLE : View.GONE);

        // No icons for keep and onlineLimits
        holder.keepIcon.setVisibility(View.GONE);
        holder.onlineLimitsIcon.setVisibility(View.GONE);

        // The position tag is how the shared clickListener learns which row's jacket was tapped.
        holder.jacketLayout.setTag(position);
        holder.jacketLayout.setClickable(true);
        holder.jacketLayout.setOnClickListener(clickListener);

        // When a trial is available, the trial group gets the black button style and the jacket
        // area is enabled with the trial icon shown. Otherwise the jacket is disabled and the icon
        // is hidden.
        if (isTrialAvailable(item)) {
            AdvertisingHelper.setBlackButtonStyle(holder.trialGroup);
            holder.jacketLayout.setEnabled(true);
            holder.trialImage.setVisibility(View.VISIBLE);
        } else {
            holder.jacketLayout.setEnabled(false);
            holder.trialImage.setVisibility(View.GONE);
        }

        if (isVoiceOrRingtone(item)) {
            if (isTrialAvailable(item)) {
                holder.trialImage.setVisibility(View.VISIBLE);
            } else if (!isTrialAvailable(item)) {
                holder.trialImage.setVisibility(View.GONE);
            }
        }

        holder.purchaseGroup.setVisibility(View.GONE);

        return convertView;
    }

    /** トライアルが利用可能か判定する */
    private boolean isTrialAvailable(Music2 music) {
        List<String> holds = music.holds;
        return holds != null
            && ((holds.contains("SINGLE") && StoreTrackFragment.hasTrialOfType(music.trials, "SINGLE"))
                || (holds.contains("HIRES_SINGLE") && StoreTrackFragment.hasTrialOfType(music.trials, "HIRES_SINGLE"))
                || (holds.contains("VIDEO") && StoreTrackFragment.hasTrialOfType(music.trials, "VIDEO")));
    }

    /** RINGTONE・RBT・VOICE のいずれかを含むか判定する */
    private boolean isVoiceOrRingtone(Music2 music) {
        List<String> hold = music.holds;
        return hold != null && (hold.contains("RINGTONE") || hold.contains("RBT") || hold.contains("VOICE"));
    }

    /**
     * Rows bound before this call keep the listener they had until they are bound again.
     */
    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Returns the adapter's own list rather than a copy.
     */
    public List<Music2> getItems() {
        return items;
    }
}
