/*
 * Shows the alarm screen's ringtone list. It starts loader 9 with a target_flag of 9 and fills a
 * RingtoneListAdapter with the MediaParcelable items the loader delivers. onLoadFinished hands the
 * data to onMediaLoaded, which appends each item, records index sections with their row positions,
 * and sets the empty text or the total count. Every reload goes through reloadList, which clears
 * the adapter and tells mediaLoader its content changed. reloadList runs after a successful
 * delete, in onStart when firstLoad is false, and when a library broadcast of type 3 arrives.
 */
package jp.alvono.android.store.fragment.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.store.R;
import jp.alvono.android.store.adapter2.RingtoneListAdapter;
import jp.alvono.android.store.media.MediaFileRemover;
import jp.alvono.android.store.media.MediaParcelable;

public class SoundRingtoneListFragment extends SoundFragment {
	public static final String className = SoundRingtoneListFragment.class.getSimpleName();

	/**
	 * Static, so every instance of this class shares it. It chooses initLoader or restartLoader in
	 * onActivityCreated and decides whether onStart reloads. onMediaLoaded sets it to true.
	 */
	public static boolean firstLoad = true;

	private RingtoneListAdapter adapter;

	@Override
	public void onLoadFinished(Loader<List<MediaParcelable>> loader, List<MediaParcelable> mediaList) {
		// Delegates to onMediaLoaded, so the adapter is filled in one place.
		onMediaLoaded(loader, mediaList);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		layoutInflater = inflater;

		View rootView = inflater.inflate(R.layout.fragment_ringtone_list, container, false);

		setupListViewIds(rootView);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// These run before onActivityCreated, which passes headerCount to the adapter.
		addTotalHeader();
		addBlankFooter();
		dismissTouchHint();

		// Registered with the view and unregistered in onDestroyView.
		registerLibraryReceiver();

		getListView().setFocusable(false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getListView().setOnTouchListener(this);

		// Blank while loading. onMediaLoaded sets the real message once the result turns out
		// empty.
		setEmptyText("");
		adapter = new RingtoneListAdapter(getActivity(), R.layout.adapter_ringtonelist_alarm_item, headerCount, getListView());
		setListAdapter(adapter);
		// The list stays hidden until onMediaLoaded calls setListShown(true).
		setListShown(false);

		Bundle args = new Bundle(1);
		args.putInt("target_flag", 9);
		// initLoader reuses an existing loader with id 9 and its last data. restartLoader discards
		// that loader and queries again.
		if (firstLoad) {
			getActivity().getSupportLoaderManager().initLoader(9, args, this);
		} else {
			getActivity().getSupportLoaderManager().restartLoader(9, args, this);
		}
	}

	@Override
	public void onNegative(DialogFragment dialog, Bundle extras, int which) {
		switch (which) {
			case 401:
				// The item to delete comes in the dialog extras under dialog_key_data. When it is
				// absent, result stays 0 and the failure toast is shown.
				Parcelable mediaFile = extras.getParcelable("dialog_key_data");
				int result = 0;
				if (mediaFile != null) {
					MediaParcelable media = (MediaParcelable) mediaFile;
					String filePath = media.getFilePath();
					String library_id = media.getTrackId();
					result = MediaFileRemover.removeTrack(appContext, library_id, filePath);
				}

				// Only a positive return from removeTrack counts as success, and this list then
				// reloads itself directly.
				if (result > 0) {
					reloadList();
					dismissTouchHint();
					dismissDialog();
					showToast(appContext.getString(R.string.format_remove_success, appContext.getString(R.string.music)));
				} else {
					showToast(appContext.getString(R.string.format_remove_failure, appContext.getString(R.string.music)));
				}

				break;

			default:
				super.onNegative(dialog, extras, which);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// When firstLoad is false, the list is reloaded on every start.
		if (!firstLoad) {
			reloadList();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		FragmentActivity activity = getActivity();
		// getActivity can return null once the fragment is detached, hence the check before
		// destroying loader 9.
		if (activity != null)
			activity.getSupportLoaderManager().destroyLoader(9);
		// With adapter null, both onMediaLoaded and reloadList do nothing for results that arrive
		// after the view is gone.
		adapter = null;
		if (networkReceiver != null) {
			appContext.unregisterReceiver(networkReceiver);
			networkReceiver = null;
		}
	}

	@Override
	public void onMediaLoaded(Loader<List<MediaParcelable>> loader, List<MediaParcelable> temp) {
		super.onMediaLoaded(loader, temp);
		firstLoad = true;
		if (adapter != null) {
			trackList = temp;

			// section positions are offset by 2 list rows
			int index = 2;
			String nextHeader = null;
			ArrayList<String> sections = new ArrayList<String>();
			ArrayList<Integer> positions = new ArrayList<Integer>();

			// Example: three items with headers A, empty and B give sections [A, B] and positions
			// [2, 4]. An item without a header adds no section but still advances index.
			for (MediaParcelable item : trackList) {
				nextHeader = item.getIndexHeader();

				if (!TextUtils.isEmpty(nextHeader)) {
					sections.add(nextHeader);
					positions.add(index);
				}
				// add appends, so the adapter must be cleared before a reload, as reloadList does.
				adapter.add(item);
				++index;
			}

			String[] sectionStringArray = (String[]) sections.toArray(new String[0]);
			adapter.setSections(sectionStringArray);
			adapter.setPositions(positions);
			adapter.notifyDataSetChanged();

			// When the fragment is not visible, the adapter is still filled, but the empty text,
			// the total and the list visibility are left unchanged.
			if (isVisible()) {
				if (temp.size() == 0) {
					setEmptyText(appContext.getString(R.string.no_ringtone));
				} else {
					// For 12 items this shows "12 " followed by the track string.
					totalText.setText(String.valueOf(temp.size()) + " " + appContext.getString(R.string.track));
				}
				setListShown(true);
			}
		}
	}

	private void reloadList() {
		if (adapter != null) {
			// Without mediaLoader, nothing is cleared and the current rows stay.
			if (mediaLoader != null) {
				setListShown(false);
				adapter.clear();
				// A started loader then delivers fresh data through onLoadFinished, which refills
				// the adapter that was just emptied.
				mediaLoader.onContentChanged();
			}
		}
	}

	private void registerLibraryReceiver() {
		networkReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent != null) {
					// A missing extra reads -1 and is ignored, like any value other than 3.
					int updateType = intent.getIntExtra("library_broadcast", -1);
					switch (updateType) {
						case 3:
							reloadList();
							break;

						default:
							break;
					}
				}
			}
		};

		IntentFilter filter = new IntentFilter(appContext.getString(R.string.broadcast_filter_library));
		appContext.registerReceiver(networkReceiver, filter);
	}
}
