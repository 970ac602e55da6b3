/*
 * Groups the alarm-related enums, each constant carrying an int code, and converts repeat settings
 * between stored ints, RepeatType and display labels. fromValue turns a stored int into a
 * RepeatType, and getLabel turns a RepeatType into a localized string for the UI.
 */
package jp.alvono.android.store.util;

import android.content.Context;

import jp.alvono.android.store.R;

public class RepeatUtil {
	/**
	 * getValue gives the int code stored for a repeat setting; fromValue maps it back.
	 */
	public enum RepeatType {
		None(0),						// 繰り返し無し
		RepeatEveryDay(1),
		RepeatSelectDay(2),				// 指定した曜日・日付に繰り返し　
		RepeateHaflWeek(3),
		RepeateBeginMonth(4),
		RepeateEndMonth(5),				// 毎月月末
		SnoozeType(6),					// スヌーズ
		Repeat4Day(7),					// 1回のみ
		RepeatEveryMonth(8);			// 毎月

		private final int value;

		private RepeatType(int value) {
			this.value = value;
		}

		/**
		 * 数値を取得
		 *
		 * @return 数値
		 */
		public int getValue() {
			return value;
		}
	};

	public enum AlarmState {
		AlarmActive(0),					/* alarm state: alarm is a activity */
		AlarmSnooze(1),					/* alarm state: in snooze */
		AlarmCancel(2);					/* alarm state: cancel */

		private final int value;

		private AlarmState(int value) {
			this.value = value;
		}
	}
	public enum SoundType {
		SoundArtist(0),
		SoundMusic(1),					// 楽曲
		SoundUta(2);

		private final int value;

		private SoundType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	};

	public enum AlarmSetting {
		Msg(0),							// メッセージ
		Repeat(1),						// 繰り返し
		Sound(2),						// 音楽
		AlarmManage(3),					// アラーム一覧
		Snooze(4),						// スヌーズ
		SnoozeDic(5),
		SnoozeNumber(6),				// スヌーズ回数
		AlarmRunTime(7),				// アラーム時間
		SoundRandon(8),					// ランダム再生
		RepeatTotalEveryDay(9);

		private final int value;

		private AlarmSetting(int value) {
			this.value = value;
		}

	}

	/**
	 * Any value not matched below, including 0 and negatives, gives None; SnoozeType is not among
	 * the checked values, so 6 also gives None. For example, 8 gives RepeatEveryMonth and 42 gives
	 * None.
	 */
	public static RepeatType fromValue(int value) {
		RepeatType repeatType = RepeatType.None;

		if (value == RepeatType.RepeatEveryDay.getValue())
			repeatType = RepeatType.RepeatEveryDay;
		else if (value == RepeatType.RepeatSelectDay.getValue())
			repeatType = RepeatType.RepeatSelectDay;
		else if (value == RepeatType.RepeateHaflWeek.getValue())
			repeatType = RepeatType.RepeateHaflWeek;
		else if (value == RepeatType.RepeateBeginMonth.getValue())
			repeatType = RepeatType.RepeateBeginMonth;
		else if (value == RepeatType.RepeateEndMonth.getValue())
			repeatType = RepeatType.RepeateEndMonth;
		else if (value == RepeatType.Repeat4Day.getValue())
			repeatType = RepeatType.Repeat4Day;
		else if (value == RepeatType.RepeatEveryMonth.getValue())
			repeatType = RepeatType.RepeatEveryMonth;

		return repeatType;
	}


	/**
	 * Each repeat type maps to one string resource; SnoozeType falls to default and gives an empty
	 * string, and a null type makes the enum switch throw NullPointerException.
	 */
	public static String getLabel(RepeatType type, Context context) {
		String label = "";
		switch (type) {
		case None:
			label = context.getString(R.string.radio_repeat_none);
			break;
		case RepeatEveryDay:
			label = context.getString(R.string.radio_repeat_every_day);
			break;
		case RepeatSelectDay:
			label = context.getString(R.string.radio_repeat_day_select);
			break;
		case RepeateHaflWeek:
			label = context.getString(R.string.radio_repeat_hafl_week);
			break;
		case RepeateBeginMonth:
			label = context.getString(R.string.radio_repeat_begin_month);
			break;
		case RepeateEndMonth:
			label = context.getString(R.string.radio_repeat_end_month);
			break;
		case Repeat4Day:
			label = context.getString(R.string.repeat_ranking_only_once);
			break;
		case RepeatEveryMonth:
			label = context.getString(R.string.repeat_ranking_every_month);
			break;
		default:
			break;
		}

		return label;
	}
}

// EOF
