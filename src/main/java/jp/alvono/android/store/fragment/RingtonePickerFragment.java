/*
 * Picker page that lists ringtone or alarm sounds through RingtoneHelper and applies the chosen
 * one. newInstance stores a type in the arguments based on the pager position. setupList reads
 * that type and pairs each listed file name with a flag saying whether it matches the current
 * title. The OK button reads the adapter's selected position, treats 0 as silent and the rest as
 * helper indexes less one, applies the setting, pops the back stack and shows a toast with the
 * result.
 */
package jp.alvono.android.store.fragment;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.store.R;
import jp.alvono.android.store.adapter.RingtoneSelectAdapter;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.util.RingtoneHelper;

public class RingtonePickerFragment extends BaseListFragment implements View.OnClickListener {
	/**
	 * デバッグTAG
	 */
	private static final String TAG = RingtonePickerFragment.class.getSimpleName();

	/** 指定された着信音の種類 */
	private int ringtoneType;
	/** 着信音セッター */
	private RingtoneHelper ringtoneSetter;
	/** APPLICATIONCONTEXT */
	private Context context;

	/** リストアダプタ */
	private RingtoneSelectAdapter pickerAdapter;
	/** 確定ボタン */
	private Button okButton;

	/** 着信音リスト */
	private List<String> ringtoneFiles;

	/** 着信音リスト行要素(名前, 選択中フラグ)) */
	private List<Pair<String, Boolean>> ringtoneItems = new ArrayList<Pair<String, Boolean>>();

	/**
	 * 着信音ピッカーフラグメントの生成
	 * @param position ページャー位置
	 * @return
	 */
	static RingtonePickerFragment newInstance(int position) {
		Bundle args = new Bundle();
		// Position 0 maps to type 1 and position 1 to type 2. Any other position stores no key, so
		// getInt in setupList returns 0.
		switch (position) {
		case 0:
			args.putInt("key_ringtone_type", 1);
			break;
		case 1:
			args.putInt("key_ringtone_type", 2);
			break;
		default:
			break;
		}
		RingtonePickerFragment fragment = new RingtonePickerFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		/** APPLICATIONCONTEXT */
		context = activity.getApplicationContext();
		// The helper is created on attach because setupList, called from onViewCreated, needs it.
		ringtoneSetter = new RingtoneHelper(context);
	}

	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.fragment_ringtone_picker, null);
		/** 確定ボタン */
		bindOkButton(root);
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setupList(view);
		getListView().setFocusable(false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(false);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onClick(View v) {
		/** 着信音保存先 */
		boolean flagRingtone = true;
		boolean flagAlarm = true;
		switch (v.getId()) {
		case R.id.ringtone_ok_button: {

			// Type 1 writes only the ringtone and type 2 only the alarm; any other type leaves
			// both flags false.
			flagRingtone = ringtoneType == 1 ? true : false;
			flagAlarm = ringtoneType == 2 ? true : false;

			/** 選択位置を取得 */
			int position = pickerAdapter.getSelectedPosition();
			try {
				boolean result;
				/**
				 * 選択位置が0の場合、サイレントをセットする
				 */
				if (position != 0) {
					// List row 0 is silent, so helper indexes are shifted by one. For example,
					// selected row 3 maps to helper index 2.
					Uri uri = ringtoneSetter.getRingtoneUri(ringtoneType, position - 1);// サイレントがある分「-1」
					result = ringtoneSetter.setRingtoneByUri(uri, flagRingtone,
							flagAlarm);
				} else {
					// Silent is applied with the same ringtone and alarm flags as a normal
					// selection.
					result = ringtoneSetter.setSilentRingtone(flagRingtone, flagAlarm);
				}
				/** 戻る */
				getFragmentManager().popBackStack();
				/** 着信音変更完了通知 */
				if (result) {
					showToast(context
							.getString(R.string.ringtone_message_saved));
				} else {
					showToast(context
							.getString(R.string.ringtone_message_failed));
				}
			} catch (IllegalArgumentException e) {
				// デバイスが着信音に対応していない場合とか
				Logger.logWarningException(TAG, e);
				showToast(context
						.getString(R.string.ringtone_message_device_not_support));
			}
			break;
		}
		default:
			break;
		}
	}

	/** 確定ボタン */
	private void bindOkButton(View root) {
		okButton = (Button) root.findViewById(R.id.ringtone_ok_button);
		okButton.setOnClickListener(this);
	}

	/** リストセットアップ */
	private void setupList(View root) {
		/** 着信音の種類 */
		ringtoneType = getArguments().getInt("key_ringtone_type");
		// Type 1 is compared against title 0, the ringtone, and every other type against title 1,
		// the alarm.
		int selectedRingtoneIndex = ringtoneType == 1 ? 0 : 1;

		/** 現在設定している着信音のファイル名一覧(着信音, アラーム) */
		String[] ringtoneNames = ringtoneSetter.getRingtoneTitles();
		// Blank titles become the silent label, so a silent setting matches the silent row.
		ringtoneNames = replaceEmptyNames(ringtoneNames);

		ringtoneFiles = ringtoneSetter.listRingtones(ringtoneType, true);
		ringtoneItems.clear();
		// Each row whose file name equals the current title is flagged as selected.
		for (int i = 0; i < ringtoneFiles.size(); i++) {
			/** 現在の着信音と比較して選択済みの設定かを追加する */
			ringtoneItems.add(Pair.create(MediaUtils.getTrackName(context, ringtoneFiles.get(i)),
					ringtoneFiles.get(i).equals(ringtoneNames[selectedRingtoneIndex])));
		}
		/** ARRAYADAPTER */
		pickerAdapter = new RingtoneSelectAdapter(getActivity(), R.layout.adapter_ringtone_item,
				ringtoneItems);
		this.setListAdapter(pickerAdapter);
	}

	/**
	 * 着信音名一覧の空要素を置換する。 0 : 着信音名 1 : アラーム名
	 * @param ringtoneNames
	 * @return 置換後の着信音名一覧
	 */
	private String[] replaceEmptyNames(String[] ringtoneNames) {
		/** 着信音名一覧を走査する */
		for (int i = 0; i < ringtoneNames.length; i++) {
			/** 空かどうかを調べる */
			if (TextUtils.isEmpty(ringtoneNames[i])) {
				/** サイレントと入れ替える */
				ringtoneNames[i] = context.getString(R.string.ringtone_silent);
			}
		}

		// The array is changed in place and returned.
		return ringtoneNames;
	}

	@Override
	public String getTitle() {
		return context.getString(R.string.fragment_ringtone_title);
	}

	@Override
	public boolean hasTitle() {
		return false;
	}

}
