/*
 * Renders a list of alarm setting rows from one shared layout, showing only the section that
 * matches each AlarmItem's type and hiding the others. getView inflates a row once, caches its
 * sub-views in a ViewHolder stored as the view's tag, then resets listeners and calls
 * bindViewHolder on every call so recycled rows are redrawn for their new position. Values shown
 * come from the Alarm given to the constructor, which this adapter only reads; user changes leave
 * through Listener callbacks. The volume slider shares two static fields across every instance,
 * steered by setAlarmTime, setManualVolume and setSavedVolume before a bind.
 */
package jp.alvono.android.store.adapter2;

import android.content.Context;
import android.media.AudioManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;

import jp.alvono.android.store.R;
import jp.alvono.android.store.alarm.Alarm;
import jp.alvono.android.store.alarm.AlarmItem;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.RepeatUtil.AlarmSetting;

/**
 * Raw ArrayAdapter: items are held as Object, so getAlarm casts each one back to AlarmItem.
 */
public class AlarmItemAdapter extends ArrayAdapter {

	/**
	 * Row layout passed both to the ArrayAdapter constructor and to the inflater for every new row
	 * in getView.
	 */
	private int layoutResId;
	private Listener listener;

	/**
	 * Passed to AdvertisingHelper.setTextColorByState whenever a row's text is greyed out or
	 * restored.
	 */
	private Context context;
	/**
	 * Shared alarm state read on each bind and, for the sound row, again at click time; this
	 * adapter never writes to it.
	 */
	private Alarm alarmSettings;
	private AudioManager audioManager;
	/**
	 * Starts at 0; only the value -1 changes behaviour, making a non-manual bind of the volume row
	 * also report savedVolume to the listener.
	 */
	private long alarmTime = 0L;
	/**
	 * Read from AudioManager for STREAM_ALARM whenever a row is inflated and used as the slider
	 * maximum, so slider progress counts alarm-stream volume steps.
	 */
	private int maxVolume = 0;
	/**
	 * アラーム時間とVolumneの選択の状態フラグ
	 */
	private static int savedVolume = 0;
	/**
	 * Static like savedVolume; the slider shows this value instead of savedVolume when
	 * manualVolume is true.
	 */
	private static int currentVolume = 0;
	/**
	 * Picks which static value the volume row restores on bind: false uses savedVolume and copies
	 * it into currentVolume, true keeps currentVolume.
	 */
	private boolean manualVolume = false;

	public AlarmItemAdapter(Context context, int textViewResourceId, List<AlarmItem> objects, Listener listener, Alarm alarmSettings) {
		super(context, textViewResourceId, objects);
		this.layoutResId = textViewResourceId;
		this.context = context;
		this.listener = listener;
		this.alarmSettings = alarmSettings;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Fetched on every call, though it is used only when a new row is inflated below.
		audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

		// Sub-view lookup happens only for a new row; a recycled convertView already carries its
		// ViewHolder as its tag.
		if(convertView == null) {

			convertView = LayoutInflater.from(getContext()).inflate(this.layoutResId,parent,false);

			final ViewHolder holder = new ViewHolder();


			// メッセージ
			holder.messageLayout = (RelativeLayout)convertView.findViewById(R.id.mgs_layout);
			holder.messageTitle  = (TextView)convertView.findViewById(R.id.Msgtitle);
			holder.messageEdit = (EditText)convertView.findViewById(R.id.alarm_msg);

			// common
			holder.commonItem = (LinearLayout)convertView.findViewById(R.id.common_item);

			//汎用
			holder.otherItem = (RelativeLayout)convertView.findViewById(R.id.sub_orther_item);
			holder.otherTitle = (TextView)convertView.findViewById(R.id.sub_orther_title);
			holder.otherSummary = (TextView)convertView.findViewById(R.id.sub_orther_summary);

			//音の選択
			holder.soundLayout = (LinearLayout)convertView.findViewById(R.id.soundalarm_layout);
			holder.soundItem  = (RelativeLayout)convertView.findViewById(R.id.sub_sound_to);
			holder.soundTitle = (TextView)convertView.findViewById(R.id.sub_sound_title);
			holder.soundSummary = (TextView)convertView.findViewById(R.id.sub_sound_summary);
			holder.soundSummaryRandom = (TextView)convertView.findViewById(R.id.sub_sound_summary_random);
			holder.soundPlayIcon = (ImageView)convertView.findViewById(R.id.sub_sound_alarm_play);
			holder.soundPlayLayout = (LinearLayout)convertView.findViewById(R.id.sub_sound_alarm_play_layout);
			holder.soundCheck = (CheckBox)convertView.findViewById(R.id.sound2_check);
			holder.sound2Item = (RelativeLayout)convertView.findViewById(R.id.sub_sound2);

			//マナーモードレイアウト
			holder.mannerModeLayout = (LinearLayout)convertView.findViewById(R.id.mannerMode_layout);
			holder.mannerModeVolume = (SeekBar)convertView.findViewById(R.id.mannerMode_alarm_volume);
			
			// The slider range follows the device's alarm stream, e.g. a maximum of 7 gives
			// progress values 0 to 7.
			maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
			
			holder.mannerModeVolume.setMax(maxVolume);
			holder.mannerModeCheck = (CheckBox)convertView.findViewById(R.id.mannerMode_child_summary_check);
			holder.mannerModeLayoutBottom = (RelativeLayout)convertView.findViewById(R.id.mannerMode_layout_bot);
			holder.mannerModeTitle = (TextView)convertView.findViewById(R.id.mannermode_title);
			holder.mannerModeSummary = (TextView)convertView.findViewById(R.id.mannerMode_child_summary);


			//snoozeレイアウト
			holder.snoozeLayout = (RelativeLayout)convertView.findViewById(R.id.snoozeTotal);

			// Switch exists only from API 14, so the same view id is cast to Switch there and to
			// CheckBox before it; only one of snoozeSwitch and snoozeCheck is set, and
			// bindViewHolder repeats the same test to pick it.
			if(14 <= android.os.Build.VERSION.SDK_INT) {
				holder.snoozeSwitch = (Switch)convertView.findViewById(R.id.snooze_child_summary_check);
			} else {
				holder.snoozeCheck = (CheckBox)convertView.findViewById(R.id.snooze_child_summary_check);
			}

			holder.snoozeSummary = (TextView)convertView.findViewById(R.id.snooze_child_summary);


			// Stored so the getTag call below works the same for fresh and recycled rows.
			convertView.setTag(holder);


		}

		 final ViewHolder holder = (ViewHolder)convertView.getTag();
		 final AlarmItem alarmItem =  getAlarm(position);

			// Listeners are reset on every call because they capture this position's alarmItem; a
			// recycled row would otherwise report the type of the item it showed before.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					listener.onOptionSelected(alarmItem.getType());

				}

			});

			// The snooze section takes its own clicks, so it gets a handler reporting the same
			// type as the row.
			holder.snoozeLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					listener.onOptionSelected(alarmItem.getType());

				}

			});

		 // Runs for every call, new row or recycled, after the click handlers are in place.
		 bindViewHolder(alarmItem, holder);

		return convertView;

	}

	/**
	 * Shows one section per type by setting the others to GONE, fills it from the item and
	 * alarmSettings, and attaches that section's listeners. Each branch sets the visibility of all
	 * five sections, since a recycled row keeps whatever its previous type left; a type with no
	 * case falls to default and leaves the row unchanged.
	 */
	public void bindViewHolder(AlarmItem alarm, ViewHolder viewHolder) {
		final ViewHolder holder = viewHolder;
		switch (alarm.getType()) {
			case Msg:
				holder.messageLayout.setVisibility(View.VISIBLE);
				holder.soundLayout.setVisibility(View.GONE);
				holder.mannerModeLayout.setVisibility(View.GONE);
				holder.snoozeLayout.setVisibility(View.GONE);
				holder.otherItem.setVisibility(View.GONE);

				holder.messageTitle.setText(alarm.getName());

				// Removing the old watcher before setText keeps the restored text from being
				// reported back through onMessageChanged and stops watchers piling up on a
				// recycled EditText.
				if (holder.messageWatcher != null) {
					holder.messageEdit.removeTextChangedListener(holder.messageWatcher);
				}

				// A non-null alarmSettings.title wins; otherwise the item's path is shown if
				// non-empty, and an empty or null path leaves the EditText's existing text.
				if (alarmSettings.title == null) {
					if (alarm.getPath() != null && !alarm.getPath().equals("")) {
						holder.messageEdit.setText(alarm.getPath());
					}

				} else {
					holder.messageEdit.setText(alarmSettings.title);
				}

				// Reports the stored title on every bind, which may be null even while the path
				// text is on screen.
				listener.onMessageChanged(alarmSettings.title);

				holder.messageWatcher = new TextWatcher(){

					@Override
					public void onTextChanged(CharSequence s, int start, int before, final int count) {
						if(count <= 100 && s.length() > 100) {
							s.subSequence(0,100);
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {

						// Changing s here calls afterTextChanged again: pasting up to 130 chars
						// deletes 100..130, the nested call sees 100 chars and reports them, and
						// this outer call returns without reporting the longer text.
						if (s.length() > 100) {
							s.delete(100, s.length());
							return;
						}
						listener.onMessageChanged(s.toString());
					}

				};
				holder.messageEdit.addTextChangedListener(holder.messageWatcher);

				break;
			// Generic row: the summary shows the item's time string and the title is drawn in the
			// enabled colour.
			case Repeat:

				holder.messageLayout.setVisibility(View.GONE);
				holder.soundLayout.setVisibility(View.GONE);
				holder.mannerModeLayout.setVisibility(View.GONE);
				holder.snoozeLayout.setVisibility(View.GONE);
				holder.otherItem.setVisibility(View.VISIBLE);
				holder.otherSummary.setText(alarm.getTime());
				holder.otherTitle.setText(alarm.getName());
				holder.commonItem.setEnabled(true);

				AdvertisingHelper.setTextColorByState(holder.otherTitle, true,context);


				break;
			case Sound:
				/** 音の選択*/

				holder.messageLayout.setVisibility(View.GONE);
				holder.soundLayout.setVisibility(View.VISIBLE);
				holder.mannerModeLayout.setVisibility(View.GONE);
				holder.snoozeLayout.setVisibility(View.GONE);
				holder.otherItem.setVisibility(View.GONE);
				holder.soundTitle.setText(alarm.getName());

				// Checked means random sound. This runs before this bind attaches its own checkbox
				// listener, so on a recycled row a listener from an earlier bind is still attached
				// at this point.
				holder.soundCheck.setChecked(alarmSettings.active);

				holder.commonItem.setEnabled(false);
				// Tapping the surrounding area flips the checkbox, so the change goes through the
				// checkbox listener set below.
				holder.sound2Item.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if(holder.soundCheck.isChecked()) {
							holder.soundCheck.setChecked(false);
						} else {
							holder.soundCheck.setChecked(true);
						}

					}
				});

				holder.soundSummary.setText(alarm.getTime());

				// Gated on alarmSettings.active at click time rather than on the checkbox, so the
				// picker opens only while the stored setting is off.
				holder.soundItem.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						if(! alarmSettings.active) {
							listener.onSoundSelectClick(v);
						}

					}

				});


				// Initial display matches what the checkbox listener does: random hides the
				// selected ringtone name and shows the random text in its place.
				if (holder.soundCheck.isChecked()) {

					holder.soundPlayLayout.setEnabled(false);
					//ランダムtext
					holder.soundSummaryRandom.setText(R.string.random_sound);
					//選択中のリングトンテキストを隠す
					holder.soundSummary.setVisibility(View.INVISIBLE);
					holder.soundSummaryRandom.setVisibility(View.VISIBLE);

					AdvertisingHelper.setTextColorByState(holder.soundSummary, false,context);

				} else {

					if(! holder.soundCheck.isChecked()) {
						holder.soundSummary.setVisibility(View.VISIBLE);
						holder.soundSummaryRandom.setVisibility(View.INVISIBLE);

					}

					if (holder.soundCheck.isChecked()) {
						holder.soundCheck.setAlpha(1.0f);
					}

					holder.soundCheck.setEnabled(true);
					holder.soundPlayLayout.setEnabled(true);
					AdvertisingHelper.setTextColorByState(holder.soundSummary, true,context);
				}


				// Unchecking enables the picker row and play control again; checking disables them
				// and resets the play icon and text to their play state. Either way the change is
				// reported as SoundRandon.
				holder.soundCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (!isChecked) {
							holder.soundItem.setEnabled(true);
							//選択中のリングトンテキストを見せる
							holder.soundSummary.setVisibility(View.VISIBLE);
							holder.soundSummaryRandom.setVisibility(View.INVISIBLE);
							//聞くボタン クリックできる
							holder.soundPlayLayout.setEnabled(true);
							AdvertisingHelper.setTextColorByState(holder.soundSummary, true,context);
						} else {
							holder.soundItem.setEnabled(false);
							//ランダムtext
							holder.soundSummaryRandom.setText(R.string.random_sound);
							//選択中のリングトンテキストを隠す
							holder.soundSummary.setVisibility(View.INVISIBLE);
							holder.soundSummaryRandom.setVisibility(View.VISIBLE);
							//聞くボタン クリックできない
							holder.soundPlayLayout.setEnabled(false);
							AdvertisingHelper.setTextColorByState(holder.soundSummary, false,context);
							holder.soundPlayIcon.setBackgroundResource(R.drawable.icon_common_unit_tri_s);
							TextView soundText = (TextView)holder.soundPlayLayout.findViewById(R.id.sub_sound_alarm_play_text);
							soundText.setText(R.string.play_text);
						}
						listener.onOptionToggled(AlarmSetting.SoundRandon, isChecked);
					}
				});

				// Runs after the checkbox-based state above and overrides it: the play control
				// ends enabled only when memo and label are both non-empty. E.g. random checked
				// with memo and label set still leaves soundPlayLayout enabled.
				if (alarmSettings.memo == null || alarmSettings.memo.equals("")) {
					holder.soundPlayLayout.setEnabled(false);
					AdvertisingHelper.setTextColorByState(holder.soundSummary, false,context);
				} else {
					holder.soundPlayLayout.setEnabled(true);
					AdvertisingHelper.setTextColorByState(holder.soundSummary, true,context);

					if (alarmSettings.label == null || alarmSettings.label.equals("")) {
						holder.soundPlayLayout.setEnabled(false);
						AdvertisingHelper.setTextColorByState(holder.soundSummary, false,context);
					} else {
						holder.soundPlayLayout.setEnabled(true);
						AdvertisingHelper.setTextColorByState(holder.soundSummary, true,context);

					}

				}

				// Play taps are forwarded with the clicked view; what to play is up to the
				// listener.
				holder.soundPlayLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onItemClick(v);
					}
				});


			break;
			case AlarmManage:
				/**
				 * アラーム管理
				 */
				holder.messageLayout.setVisibility(View.GONE);
				holder.soundLayout.setVisibility(View.GONE);
				holder.mannerModeLayout.setVisibility(View.VISIBLE);
				holder.snoozeLayout.setVisibility(View.GONE);
				holder.otherItem.setVisibility(View.GONE);
				holder.commonItem.setEnabled(true);

				// Worked cases: manualVolume false with alarmTime -1 shows savedVolume, reports it
				// and copies it into currentVolume; false with any other alarmTime does the same
				// without reporting; true shows currentVolume as is. setProgress here runs before
				// this bind's seek listener is attached.
				if(!manualVolume){
					if(alarmTime == -1){
						holder.mannerModeVolume.setProgress(savedVolume);
						listener.onVolumeChanged(savedVolume);
						currentVolume = savedVolume;
					}else{
						holder.mannerModeVolume.setProgress(savedVolume);
						currentVolume = savedVolume;
					}
				}else{
					holder.mannerModeVolume.setProgress(currentVolume);
				}

				holder.mannerModeTitle.setText(alarm.getName());
				holder.mannerModeSummary.setText(alarm.getPath());
				// Check state comes from alarmSettings.silent; toggles are reported as AlarmManage
				// by the listener below.
				holder.mannerModeCheck.setChecked(alarmSettings.silent);

				holder.mannerModeLayoutBottom.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if(holder.mannerModeCheck.isChecked()) {
							holder.mannerModeCheck.setChecked(false);
						} else {
							holder.mannerModeCheck.setChecked(true);
						}

					}
				});

				// Runs for user drags and setProgress calls alike, since fromUser is not checked,
				// and each change overwrites both static volumes so every instance sees the last
				// value.
				holder.mannerModeVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

						listener.onVolumeChanged(progress);
						currentVolume = progress;
						savedVolume = currentVolume;

					}
				});


				holder.mannerModeCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

						listener.onOptionToggled(AlarmSetting.AlarmManage, isChecked);

					}
				});

	break;
			case Snooze:

				/**
				 * スヌーズ
				 */
				holder.messageLayout.setVisibility(View.GONE);
				holder.soundLayout.setVisibility(View.GONE);
				holder.mannerModeLayout.setVisibility(View.GONE);
				holder.snoozeLayout.setVisibility(View.VISIBLE);
				holder.otherItem.setVisibility(View.GONE);

				holder.snoozeSummary.setText(alarm.getName());

				// Same API test as in getView picks whichever toggle was found; the snooze toggle
				// mirrors alarmSettings.vibrate.
				if (14 <= android.os.Build.VERSION.SDK_INT) {
					holder.snoozeSwitch.setChecked(alarmSettings.vibrate);
				} else {
					holder.snoozeCheck.setChecked(alarmSettings.vibrate);
				}

				if (14 <= android.os.Build.VERSION.SDK_INT) {
					holder.snoozeSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							listener.onOptionToggled(AlarmSetting.Snooze, isChecked);
						}
					});
				} else {
					holder.snoozeCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							listener.onOptionToggled(AlarmSetting.Snooze, isChecked);
						}
					});

				}

				break;
			case SnoozeNumber:

				/**
				 * スヌーズ回数
				 */
				holder.messageLayout.setVisibility(View.GONE);
				holder.soundLayout.setVisibility(View.GONE);
				holder.mannerModeLayout.setVisibility(View.GONE);
				holder.snoozeLayout.setVisibility(View.GONE);
				holder.otherItem.setVisibility(View.VISIBLE);

				holder.otherSummary.setText(alarm.getTime());
				holder.otherTitle.setText(alarm.getName());

				// The snooze count row is enabled and coloured only while alarmSettings.vibrate is
				// true, the flag the snooze toggle shows.
				if(alarmSettings.vibrate) {
					holder.commonItem.setEnabled(true);
				} else {
					holder.commonItem.setEnabled(false);
				}

				AdvertisingHelper.setTextColorByState(holder.otherTitle, alarmSettings.vibrate,context);
				AdvertisingHelper.setTextColorByState(holder.otherSummary, alarmSettings.vibrate,context);

				break;

			case SnoozeDic:

				/**
				 * スヌーズ間隔
				 */
				holder.messageLayout.setVisibility(View.GONE);
				holder.soundLayout.setVisibility(View.GONE);
				holder.mannerModeLayout.setVisibility(View.GONE);
				holder.snoozeLayout.setVisibility(View.GONE);
				holder.otherItem.setVisibility(View.VISIBLE);

				holder.otherSummary.setText(alarm.getTime());
				holder.otherTitle.setText(alarm.getName());

				// The interval row follows the same vibrate rule as the count row.
				if(alarmSettings.vibrate) {
					holder.commonItem.setEnabled(true);
				} else {
					holder.commonItem.setEnabled(false);
				}

				AdvertisingHelper.setTextColorByState(holder.otherTitle, alarmSettings.vibrate,context);
				AdvertisingHelper.setTextColorByState(holder.otherSummary, alarmSettings.vibrate,context);


			break;
			// Generic row with the time as summary; unlike the Repeat case it sets no text colour,
			// so colours stay as last set on this view.
			case AlarmRunTime:

				holder.commonItem.setEnabled(true);
				holder.messageLayout.setVisibility(View.GONE);
				holder.soundLayout.setVisibility(View.GONE);
				holder.mannerModeLayout.setVisibility(View.GONE);
				holder.snoozeLayout.setVisibility(View.GONE);
				holder.otherItem.setVisibility(View.VISIBLE);

				holder.otherSummary.setText(alarm.getTime());
				holder.otherTitle.setText(alarm.getName());
			break;
			default:

			break;
		}
	}

	/**
	 * Overridden so the Object-typed API hands back the cast AlarmItem.
	 */
	@Override
	public Object getItem(int position) {
		return getAlarm(position);
	}

	/**
	 * Casts the raw ArrayAdapter item at this position to AlarmItem.
	 */
	public AlarmItem getAlarm(int position) {
		return (AlarmItem)super.getItem(position);
	}

	@Override
	public int getCount() {
		return super.getCount();
	}

	/**
	 * Per-row cache so findViewById runs once per inflated row; messageWatcher keeps the attached
	 * TextWatcher so the next bind can remove it.
	 */
	static class ViewHolder {

		/*メッセージ選択*/
		RelativeLayout messageLayout;
		TextView messageTitle;
		EditText messageEdit;
		TextWatcher messageWatcher;

		//COMMONLAYOUT
		LinearLayout commonItem;

		/*汎用*/
		RelativeLayout otherItem;
		TextView otherTitle;
		TextView otherSummary;
		/*音の選択*/
		LinearLayout soundLayout;
		RelativeLayout soundItem;
		TextView soundTitle;
		TextView soundSummary;
		TextView soundSummaryRandom;

		ImageView soundPlayIcon;
		LinearLayout soundPlayLayout;
		RelativeLayout sound2Item;
		CheckBox soundCheck;
		/*マナーモード レイアウト*/
		LinearLayout mannerModeLayout;
		SeekBar mannerModeVolume;
		TextView mannerModeTitle;
		TextView mannerModeSummary;
		RelativeLayout mannerModeLayoutBottom;
		CheckBox mannerModeCheck;
		//スヌーズ　レイアウト
		RelativeLayout snoozeLayout;
		Switch snoozeSwitch;
		CheckBox snoozeCheck;
		TextView snoozeSummary;
	}

	/**
	 * Callbacks for user changes; the adapter only reports them and never updates alarmSettings
	 * itself.
	 */
	public static interface Listener {

		void onOptionSelected(AlarmSetting option);
		void onItemClick(View v);
		void onVolumeChanged(int vol);
		void onMessageChanged(String message);
		void onOptionToggled(AlarmSetting option, boolean checked);
		void onSoundSelectClick(View v);

	}

	/**
	 * Read only in bindViewHolder, so it affects rows bound after the call; -1 makes the volume
	 * row report savedVolume.
	 */
	public void setAlarmTime(long time){
		this.alarmTime = time;
	}

	/**
	 * Read only in bindViewHolder; true makes the volume row show currentVolume instead of
	 * savedVolume.
	 */
	public void setManualVolume(boolean b){
		this.manualVolume = b;
	}

	/**
	 * Writes the static field, so the value is shared by every instance of this adapter.
	 */
	public void setSavedVolume(int vol){
		this.savedVolume = vol;
	}

}
