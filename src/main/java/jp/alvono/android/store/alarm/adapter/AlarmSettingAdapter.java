/*
 * Builds the settings list for one alarm. Each AlarmItem row uses a shared row layout that holds
 * three sections, and bindItem shows one of them according to the item's AlarmSetting type. Repeat
 * and AlarmRunTime rows show a title and summary. Sound rows show the sound picker, a random-sound
 * checkbox and a play button, and AlarmManage rows show a volume seek bar and a checkbox. Item
 * name and path supply the texts, while checked states, seek bar progress and the play button's
 * enabled state come from the one Alarm passed to the constructor, which all rows share.
 */
package jp.alvono.android.store.alarm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import jp.alvono.android.store.R;
import jp.alvono.android.store.alarm.Alarm;
import jp.alvono.android.store.alarm.AlarmItem;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.RepeatUtil.AlarmSetting;

/**
 * Raw ArrayAdapter over AlarmItem entries; getItem and getAlarm cast each element back to
 * AlarmItem.
 */
public class AlarmSettingAdapter extends ArrayAdapter {

    /**
     * onSettingToggled carries the setting and the new state for the random-sound and AlarmManage
     * checkboxes. onRepeatModeChanged fires on a row click with that row's type, whatever the type
     * is. The two sound callbacks receive the clicked view, and onVolumeChanged receives each seek
     * bar progress value.
     */
    public interface AlarmSettingListener {
        void onSettingToggled(AlarmSetting alarmSetting, boolean enabled);
        void onRepeatModeChanged(AlarmSetting alarmSetting);
        void onSoundSelectClick(View view);
        void onSoundPlayClick(View view);
        void onVolumeChanged(int progress);
    }

    private AlarmSettingListener mListener;
    private Context mContext;
    private int mLayoutId;
    /**
     * Source of the values shown: active (random sound), memo and label (play button), duration
     * (seek bar) and silent (AlarmManage checkbox). The adapter never writes to it; bindItem reads
     * it again on every bind.
     */
    private Alarm alarmSettings;

    /**
     * Holds the views of all three sections; every row inflates all of them, and bindItem hides
     * the ones its type does not use.
     */
    static class AlarmSettingViewHolder {
        LinearLayout commonItem;
        RelativeLayout subOtherItem;
        TextView subOtherTitle;
        TextView subOtherSummary;
        LinearLayout soundAlarmLayout;
        RelativeLayout subSoundTo;
        TextView subSoundTitle;
        TextView subSoundSummary;
        TextView subSoundSummaryRandom;
        ImageView subSoundAlarmPlayIcon;
        LinearLayout subSoundAlarmPlayLayout;
        RelativeLayout subSound2;
        CheckBox sound2Check;
        LinearLayout mannerModeLayout;
        SeekBar mannerModeAlarmVolume;
        TextView mannerModeTitle;
        TextView mannerModeChildSummary;
        RelativeLayout mannerModeLayoutBot;
        CheckBox mannerModeChildSummaryCheck;
    }

    /**
     * AlarmSettingAdapter constructor.
     *
     * @param context  The current context.
     * @param layoutId The resource ID of the layout used for each row
     * @param books    The alarm setting items to display
     * @param listener Receives the user's actions on the rows
     * @param alarm    The alarm whose settings are shown
     */
    @SuppressWarnings("unchecked")
    public AlarmSettingAdapter(final Context context, int layoutId, List<AlarmItem> books, AlarmSettingListener listener, Alarm alarm) {
        super(context, layoutId, books);

        mContext = context;
        mLayoutId = layoutId;
        mListener = listener;
        alarmSettings = alarm;
    }

    @Override
    public Object getItem(int position) {
        return getAlarm(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View recycle = convertView;
        AlarmSettingViewHolder holder;

        // ListViewの各ビューの初期処理
        if (recycle == null) {
            final LayoutInflater inflater = LayoutInflater.from(getContext());
            recycle = inflater.inflate(mLayoutId, parent, false);

            holder = new AlarmSettingViewHolder();
            holder.commonItem  = (LinearLayout) recycle.findViewById(R.id.common_item);
            holder.subOtherItem  = (RelativeLayout) recycle.findViewById(R.id.sub_orther_item);
            holder.subOtherTitle  = (TextView) recycle.findViewById(R.id.sub_orther_title);
            holder.subOtherSummary  = (TextView) recycle.findViewById(R.id.sub_orther_summary);
            holder.soundAlarmLayout  = (LinearLayout) recycle.findViewById(R.id.soundalarm_layout);
            holder.subSoundTo  = (RelativeLayout) recycle.findViewById(R.id.sub_sound_to);
            holder.subSoundTitle  = (TextView) recycle.findViewById(R.id.sub_sound_title);
            holder.subSoundSummary  = (TextView) recycle.findViewById(R.id.sub_sound_summary);
            holder.subSoundSummaryRandom  = (TextView) recycle.findViewById(R.id.sub_sound_summary_random);
            holder.subSoundAlarmPlayIcon  = (ImageView) recycle.findViewById(R.id.sub_sound_alarm_play);
            holder.subSoundAlarmPlayLayout  = (LinearLayout) recycle.findViewById(R.id.sub_sound_alarm_play_layout);
            holder.sound2Check  = (CheckBox) recycle.findViewById(R.id.sound2_check);
            holder.subSound2  = (RelativeLayout) recycle.findViewById(R.id.sub_sound2);
            holder.mannerModeLayout  = (LinearLayout) recycle.findViewById(R.id.mannerMode_layout);
            holder.mannerModeAlarmVolume  = (SeekBar) recycle.findViewById(R.id.mannerMode_alarm_volume);
            holder.mannerModeChildSummaryCheck  = (CheckBox) recycle.findViewById(R.id.mannerMode_child_summary_check);
            holder.mannerModeLayoutBot  = (RelativeLayout) recycle.findViewById(R.id.mannerMode_layout_bot);
            holder.mannerModeTitle  = (TextView) recycle.findViewById(R.id.mannermode_title);
            holder.mannerModeChildSummary  = (TextView) recycle.findViewById(R.id.mannerMode_child_summary);

            // Kept on the view so that a recycled row skips the lookups.
            recycle.setTag(holder);
        } else {
            holder = (AlarmSettingViewHolder) recycle.getTag();
        }

        // 位置に対応したアイテムを参照
        final AlarmItem item = getAlarm(position);

        // Every row, whatever its type, reports that type to onRepeatModeChanged when tapped
        // outside the child views that take their own clicks.
        recycle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onRepeatModeChanged(item.getType());
            }
        });

        // 参照したアイテムをビューにバインドする
        bindItem(item, holder);

        return recycle;
    }

    /**
     * holder のビューに item を貼り付ける
     *
     * @param item    貼り付ける設定項目
     * @param holder view holder
     */
    public void bindItem(final AlarmItem item, final AlarmSettingViewHolder holder) {
        // Each named case sets all three section visibilities, because a recycled row may last
        // have shown another section. A type not listed here leaves the row exactly as its last
        // bind left it.
        switch (item.getType()) {
            case Repeat:
                holder.soundAlarmLayout.setVisibility(View.GONE);
                holder.mannerModeLayout.setVisibility(View.GONE);
                holder.subOtherItem.setVisibility(View.VISIBLE);
                holder.commonItem.setEnabled(true);

                // The path becomes the summary and the name becomes the title; AlarmRunTime does
                // the same below.
                holder.subOtherSummary.setText(item.getPath());
                holder.subOtherTitle.setText(item.getName());

                break;
            case Sound:
                holder.soundAlarmLayout.setVisibility(View.VISIBLE);
                holder.mannerModeLayout.setVisibility(View.GONE);
                holder.subOtherItem.setVisibility(View.GONE);

                holder.subSoundTitle.setText(item.getName());
                // commonItem is disabled here. Of the other types, Repeat and AlarmRunTime set it
                // again (to enabled).
                holder.commonItem.setEnabled(false);

                // Cleared before setChecked so that a listener left from an earlier bind of this
                // view does not report onSettingToggled for a state that only came from
                // alarmSettings.active.
                holder.sound2Check.setOnCheckedChangeListener(null);
                holder.sound2Check.setChecked(alarmSettings.active);
                // Tapping the area around the checkbox flips it, which runs the change listener
                // attached below.
                holder.subSound2.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (holder.sound2Check.isChecked()) {
                            holder.sound2Check.setChecked(false);
                        } else {
                            holder.sound2Check.setChecked(true);
                        }

                    }
                });

                holder.subSoundSummary.setText(item.getPath());
                // The picker is reached through onSoundSelectClick only; this adapter does not
                // change the sound text afterwards until the next bind.
                holder.subSoundTo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker opens only while the random checkbox is unchecked. The box is
                        // read when the click happens.
                        if (!holder.sound2Check.isChecked()) {
                            mListener.onSoundSelectClick(v);
                        }
                    }
                });

                // Initial look from the stored state. With random on, the random-sound text
                // replaces the sound summary and the summary is greyed; with random off, the
                // summary is shown.
                if (holder.sound2Check.isChecked()) {
                    holder.subSoundAlarmPlayLayout.setEnabled(false);
                    AdvertisingHelper.setTextColorByState(holder.subSoundSummary, false, mContext);
                    holder.subSoundSummaryRandom.setText(R.string.random_sound);
                    holder.subSoundSummary.setVisibility(View.INVISIBLE);
                    holder.subSoundSummaryRandom.setVisibility(View.VISIBLE);
                } else {
                    if (!holder.sound2Check.isChecked()) {
                        holder.subSoundSummary.setVisibility(View.VISIBLE);
                        holder.subSoundSummaryRandom.setVisibility(View.INVISIBLE);
                    }

                    if (holder.sound2Check.isChecked()) {
                        holder.sound2Check.setAlpha(1f);
                    }

                    holder.sound2Check.setEnabled(true);
                    holder.subSoundAlarmPlayLayout.setEnabled(true);
                    AdvertisingHelper.setTextColorByState(holder.subSoundSummary, true, mContext);
                }

                // Attached after the initial state is set, so only later changes run it. Besides
                // swapping the two summaries and enabling or disabling the picker and play button,
                // checking the box resets the play button to its triangle icon and play text. Both
                // directions end by calling onSettingToggled with SoundRandon.
                holder.sound2Check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!isChecked) {
                            holder.subSoundTo.setEnabled(true);
                            holder.subSoundSummary.setVisibility(View.VISIBLE);
                            holder.subSoundSummaryRandom.setVisibility(View.INVISIBLE);
                            holder.subSoundAlarmPlayLayout.setEnabled(true);
                            AdvertisingHelper.setTextColorByState(holder.subSoundSummary, true, mContext);
                        } else {
                            holder.subSoundTo.setEnabled(false);
                            holder.subSoundSummaryRandom.setText(R.string.random_sound);
                            holder.subSoundSummary.setVisibility(View.INVISIBLE);
                            holder.subSoundSummaryRandom.setVisibility(View.VISIBLE);
                            holder.subSoundAlarmPlayLayout.setEnabled(false);
                            AdvertisingHelper.setTextColorByState(holder.subSoundSummary, false, mContext);
                            holder.subSoundAlarmPlayIcon.setBackgroundResource(R.drawable.icon_common_unit_tri_s);
                            TextView textView = (TextView) holder.subSoundAlarmPlayLayout.findViewById(R.id.sub_sound_alarm_play_text);
                            textView.setText(R.string.play_text);
                        }
                        mListener.onSettingToggled(AlarmSetting.SoundRandon, isChecked);
                    }
                });

                // 設定値に応じて再生ボタンの有効状態と文字色を切り替える
                if (!holder.sound2Check.isChecked() && alarmSettings.memo != null && !alarmSettings.memo.equals("")) {
                    holder.subSoundAlarmPlayLayout.setEnabled(true);
                    if (alarmSettings.label != null && !alarmSettings.label.equals("")) {
                        holder.subSoundAlarmPlayLayout.setEnabled(true);
                        AdvertisingHelper.setTextColorByState(holder.subSoundSummary, true, mContext);
                    } else {
                        holder.subSoundAlarmPlayLayout.setEnabled(false);
                        AdvertisingHelper.setTextColorByState(holder.subSoundSummary, false, mContext);
                    }
                } else {
                    holder.subSoundAlarmPlayLayout.setEnabled(false);
                    AdvertisingHelper.setTextColorByState(holder.subSoundSummary, false, mContext);
                }
                // Attached on every bind. A disabled layout ignores taps, so the rules above
                // decide whether a tap can reach onSoundPlayClick.
                holder.subSoundAlarmPlayLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onSoundPlayClick(v);
                    }
                });
                break;

            case AlarmManage:
                holder.soundAlarmLayout.setVisibility(View.GONE);
                holder.mannerModeLayout.setVisibility(View.VISIBLE);
                holder.subOtherItem.setVisibility(View.GONE);

                // Seek bar position comes from alarmSettings.duration and the checkbox state from
                // alarmSettings.silent.
                holder.mannerModeAlarmVolume.setProgress(alarmSettings.duration);
                holder.mannerModeTitle.setText(item.getName());
                holder.mannerModeChildSummary.setText(item.getPath());
                holder.mannerModeChildSummaryCheck.setChecked(alarmSettings.silent);

                // Tapping the lower area flips the checkbox, which reports through the change
                // listener attached below.
                holder.mannerModeLayoutBot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (holder.mannerModeChildSummaryCheck.isChecked()) {
                            holder.mannerModeChildSummaryCheck.setChecked(false);
                        } else {
                            holder.mannerModeChildSummaryCheck.setChecked(true);
                        }
                    }
                });

                // fromUser is not checked, so progress changes made in code are reported to
                // onVolumeChanged as well as those made by dragging.
                holder.mannerModeAlarmVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        mListener.onVolumeChanged(progress);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Each change of the checkbox is reported as AlarmManage with its new state.
                holder.mannerModeChildSummaryCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mListener.onSettingToggled(AlarmSetting.AlarmManage, isChecked);
                    }
                });
                break;
            // Laid out like Repeat: the title and summary section, with commonItem enabled.
            case AlarmRunTime:
                holder.soundAlarmLayout.setVisibility(View.GONE);
                holder.mannerModeLayout.setVisibility(View.GONE);
                holder.subOtherItem.setVisibility(View.VISIBLE);
                holder.commonItem.setEnabled(true);
                holder.subOtherSummary.setText(item.getPath());
                holder.subOtherTitle.setText(item.getName());
                break;
            default:
                break;

        }
    }

    /**
     * Casts the element at position back to AlarmItem; a list element of any other type throws
     * ClassCastException here.
     */
    public AlarmItem getAlarm(int position) {
        return (AlarmItem) super.getItem(position);
    }

    /**
     * Delegates to ArrayAdapter, so the row count equals the number of setting items.
     */
    @Override
    public int getCount() {
        return super.getCount();
    }
}
