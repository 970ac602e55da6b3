/*
 * Renders alarm setting rows as a simpler list, showing for each AlarmItem only the section
 * matching its type. getView inflates a row once, caches its sub-views in a ViewHolder tag, then
 * resets the row click listener and calls bindViewHolder on every call. Displayed values come from
 * the Alarm given to the constructor, and user changes leave through a four-method Listener. The
 * sound row only shows text, and the volume slider is set straight from the Alarm's duration, with
 * no shared state between instances.
 */
package jp.alvono.android.store.adapter2;

import android.content.Context;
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
 * Raw ArrayAdapter; getAlarm casts items back to AlarmItem.
 */
public class AlarmItemSimpleAdapter extends ArrayAdapter {

	/**
	 * Row layout passed both to the ArrayAdapter constructor and to the inflater for each new row.
	 */
	private int layoutResId;
	private Listener listener;
	
	private Context context;
	/**
	 * Read on every bind; this adapter never writes to it.
	 */
	private Alarm alarmSettings;
	public AlarmItemSimpleAdapter(Context context, int textViewResourceId, List<AlarmItem> objects, Listener listener, Alarm alarmSettings) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.layoutResId = textViewResourceId;
		this.listener = listener;
		this.alarmSettings = alarmSettings;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Lookups run only for a new row; a recycled row reuses the holder in its tag.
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
			holder.soundItem  = (RelativeLayout)convertView.findViewById(R.id.sub_sound_to);
			holder.soundTitle = (TextView)convertView.findViewById(R.id.sub_sound_title);
			holder.soundSummary = (TextView)convertView.findViewById(R.id.sub_sound_summary);

			//マナーモードレイアウト
			holder.mannerModeLayout = (LinearLayout)convertView.findViewById(R.id.mannerMode_layout);
			holder.mannerModeVolume = (SeekBar)convertView.findViewById(R.id.mannerMode_alarm_volume);
			holder.mannerModeCheck = (CheckBox)convertView.findViewById(R.id.mannerMode_child_summary_check);
			holder.mannerModeLayoutBottom = (RelativeLayout)convertView.findViewById(R.id.mannerMode_layout_bot);
			holder.mannerModeTitle = (TextView)convertView.findViewById(R.id.mannermode_title);
			holder.mannerModeSummary = (TextView)convertView.findViewById(R.id.mannerMode_child_summary);
			
			//snoozeレイアウト
			holder.snoozeLayout = (RelativeLayout)convertView.findViewById(R.id.snoozeTotal);
			
			// Switch exists from API 14, so the shared id is cast to one of two types; only one of
			// snoozeSwitch and snoozeCheck is set, and bindViewHolder repeats the test.
			if(14 <= android.os.Build.VERSION.SDK_INT) {
				holder.snoozeSwitch = (Switch)convertView.findViewById(R.id.snooze_child_summary_check);
			} else {
				holder.snoozeCheck = (CheckBox)convertView.findViewById(R.id.snooze_child_summary_check);
			}
			
			holder.snoozeSummary = (TextView)convertView.findViewById(R.id.snooze_child_summary);
			
			convertView.setTag(holder);
				
		
		}

		 final ViewHolder holder = (ViewHolder)convertView.getTag();
		 final AlarmItem alarmItem =  getAlarm(position);
		 
		 // Reset on each call because it captures this position's item; a recycled row would
		 // otherwise report the type it showed before.
		 convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				listener.onOptionSelected(alarmItem.getType());
				
			}
		});
		 
		 bindViewHolder(alarmItem, holder);
		 
		return convertView;
		
	}
	
	/**
	 * Each branch sets all five sections' visibility, since a recycled row keeps its previous
	 * state; a type with no case leaves the row unchanged.
	 */
	public void bindViewHolder(AlarmItem alarm, ViewHolder holder) {
		
		switch (alarm.getType()) {
		case Msg:
			holder.messageLayout.setVisibility(View.VISIBLE);
			holder.soundItem.setVisibility(View.GONE);
			holder.mannerModeLayout.setVisibility(View.GONE);
			holder.snoozeLayout.setVisibility(View.GONE);
			holder.otherItem.setVisibility(View.GONE);
			
			holder.messageTitle.setText(alarm.getName());

			// A non-null title wins; otherwise a non-empty path is shown, and an empty or null
			// path leaves the EditText's existing text.
			if (alarmSettings.title == null) {
				if (alarm.getPath() != null && !alarm.getPath().equals("")) {
					holder.messageEdit.setText(alarm.getPath());
				}

			} else {
				holder.messageEdit.setText(alarmSettings.title);
			}
			  
			 // Reports the stored title, possibly null, on every bind.
			 listener.onMessageChanged(alarmSettings.title);
			 
			 // Removal comes after setText, so a watcher left by an earlier bind of this row sees
			 // the restored text; afterwards only the new watcher stays attached.
			 if (holder.messageWatcher != null) {
				 holder.messageEdit.removeTextChangedListener(holder.messageWatcher);
			 }
			 holder.messageWatcher = new TextWatcher(){

		        	@Override
		        	public void onTextChanged(CharSequence s, int start, int before, final int count) {
		        		if(count <= 100 && s.length() > 100) {
		                	s.subSequence(0,100);
		                } 
		        	}  

		        	@Override
		        	public void beforeTextChanged(CharSequence s, int start,int count, int after) 
		        	{

		        	}

		        	@Override
		        	public void afterTextChanged(Editable s) {
		        	
		        		// Deleting here re-enters afterTextChanged: e.g. 120 chars become 100, the
		        		// nested call reports those 100, and this outer call returns without
		        		// reporting.
		        		if (s.length() > 100) {
		        			s.delete(100, s.length());
		        			return;
		        		}
		        		listener.onMessageChanged(s.toString());
		        	}
		        	
		        	
		        };
			 holder.messageEdit.addTextChangedListener(holder.messageWatcher);
			 
			 break;
		case Repeat:

			holder.messageLayout.setVisibility(View.GONE);
			holder.soundItem.setVisibility(View.GONE);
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
			holder.soundItem.setVisibility(View.VISIBLE);
			holder.mannerModeLayout.setVisibility(View.GONE);
			holder.snoozeLayout.setVisibility(View.GONE);
			holder.otherItem.setVisibility(View.GONE);
			holder.soundTitle.setText(alarm.getName());
			// Summary is the stored description rather than the item's time text; this section
			// attaches no listener of its own beyond the row click.
			holder.soundSummary.setText(alarmSettings.description);
			break;
		case AlarmManage:
			/**
			 * アラーム管理
			 */
			holder.messageLayout.setVisibility(View.GONE);
			holder.soundItem.setVisibility(View.GONE);
			holder.mannerModeLayout.setVisibility(View.VISIBLE);
			holder.snoozeLayout.setVisibility(View.GONE);
			holder.otherItem.setVisibility(View.GONE);
			holder.commonItem.setEnabled(true);

			// Progress comes from alarmSettings.duration; no maximum is set here, so the slider
			// keeps the range given by the layout or SeekBar.
			holder.mannerModeVolume.setProgress(alarmSettings.duration);
			holder.mannerModeTitle.setText(alarm.getName());
			holder.mannerModeSummary.setText(alarm.getPath());
			holder.mannerModeCheck.setChecked(alarmSettings.silent);
			
			// Tapping the lower area flips the checkbox, whose listener below reports AlarmManage.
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
			
			// Reports every progress change, from the user or from setProgress, and stores nothing
			// locally.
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
			holder.soundItem.setVisibility(View.GONE);
			holder.mannerModeLayout.setVisibility(View.GONE);
			holder.snoozeLayout.setVisibility(View.VISIBLE);
			holder.otherItem.setVisibility(View.GONE);
			
			holder.snoozeSummary.setText(alarm.getName());

			// Picks whichever toggle getView found; its state mirrors alarmSettings.vibrate and
			// changes are reported as Snooze.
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
			holder.soundItem.setVisibility(View.GONE);
			holder.mannerModeLayout.setVisibility(View.GONE);
			holder.snoozeLayout.setVisibility(View.GONE);
			holder.otherItem.setVisibility(View.VISIBLE);

			holder.otherSummary.setText(alarm.getTime());
			holder.otherTitle.setText(alarm.getName());

			// The count row is enabled and coloured only while alarmSettings.vibrate is true.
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
			holder.soundItem.setVisibility(View.GONE);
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

			// Always enabled with both texts in the enabled colour, so a recycled row greyed by a
			// snooze type is restored.
			case AlarmRunTime:

				holder.messageLayout.setVisibility(View.GONE);
				holder.soundItem.setVisibility(View.GONE);
				holder.mannerModeLayout.setVisibility(View.GONE);
				holder.snoozeLayout.setVisibility(View.GONE);
				holder.otherItem.setVisibility(View.VISIBLE);

				holder.otherSummary.setText(alarm.getTime());
				holder.otherTitle.setText(alarm.getName());
				holder.commonItem.setEnabled(true);
				AdvertisingHelper.setTextColorByState(holder.otherTitle, true,context);
				AdvertisingHelper.setTextColorByState(holder.otherSummary, true,context);
				break;
				
		default:
			
			break;
		}
	}
	
	/**
	 * Returns the cast item so the Object-typed API hands back an AlarmItem.
	 */
	@Override
	public Object getItem(int position) {
		return getAlarm(position);
	}
	
	public AlarmItem getAlarm(int position) {
		return (AlarmItem)super.getItem(position);
	}
	
	@Override
	public int getCount() {
		return super.getCount();
	}
	
	/**
	 * Caches the row's sub-views; messageWatcher holds the attached TextWatcher so the next bind
	 * can detach it.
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
		RelativeLayout soundItem;
		TextView soundTitle;
		TextView soundSummary;
		
		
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
	 * Callbacks for user changes; the adapter never updates alarmSettings itself.
	 */
	public static interface Listener {
		
		void onOptionSelected(AlarmSetting option);
		void onVolumeChanged(int vol);
		void onMessageChanged(String message);
		void onOptionToggled(AlarmSetting option, boolean checked);
	
	}
	
}
