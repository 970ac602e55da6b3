/*
 * Shows the alarm screen's music track list. It follows the same load-and-fill path as the
 * ringtone list, but with loader 0 and a TrackListAdapter. A DisplayTimer starts in onAttach and
 * reports when a filled list is shown while the fragment is visible, and onMediaLoaded also sends
 * a library log with the adapter's row count. After a successful delete, the fragment calls
 * MediaUtils.broadcastLibraryPartialUpdate instead of reloading directly, and its own receiver
 * reloads the list on broadcast types 2 and 3. The loader, the receiver and the timer are released
 * in onDestroyView.
 */
package jp.alvono.android.store.fragment.alarm;

import android.app.Activity;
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
import jp.alvono.android.store.adapter2.TrackListAdapter;
import jp.alvono.android.store.media.MediaFileRemover;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.util.DisplayTimer;
import jp.alvono.android.store.util.MediaUtils;

public class SoundTrackListFragment extends SoundFragment {
	private static final String className = SoundTrackListFragment.class.getSimpleName();

	/**
	 * Static and shared by all instances of this class. It is separate from the flag in
	 * SoundRingtoneListFragment.
	 */
	public static boolean firstLoad = true;

	private TrackListAdapter adapter;
	/**
	 * Created in onAttach and cleared in onDestroyView. onMediaLoaded checks it for null before
	 * reporting.
	 */
	protected DisplayTimer statsTracker;

	@Override
	public void onLoadFinished(Loader<List<MediaParcelable>> loader, List<MediaParcelable> mediaList) {
		onMediaLoaded(loader, mediaList);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		statsTracker = new DisplayTimer();
		// Timing starts at attach, so the reported time covers view creation, loading and filling.
		statsTracker.markStart();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		layoutInflater = inflater;

		View rootView = inflater.inflate(R.layout.fragment_track_list, container, false);

		setupListViewIds(rootView);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		addTotalHeader();
		addBlankFooter();
		dismissTouchHint();

		registerLibraryReceiver();

		getListView().setFocusable(false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getListView().setOnTouchListener(this);

		setEmptyText("");
		adapter = new TrackListAdapter(getActivity(), R.layout.adapter_tracklist_alarm_item, headerCount, getListView());
		getListView().setAdapter(adapter);
		setListShown(false);

		Bundle args = new Bundle(1);
		// Both fragments use the activity's LoaderManager. Id 0 here and 9 in the ringtone list
		// keep their loaders apart.
		args.putInt("target_flag", 0);
		if (firstLoad) {
			getActivity().getSupportLoaderManager().initLoader(0, args, this);
		} else {
			getActivity().getSupportLoaderManager().restartLoader(0, args, this);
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
		// getActivity can return null after detach, hence the check before destroying loader 0.
		if (activity != null)
			activity.getSupportLoaderManager().destroyLoader(0);
		// With adapter null, onMediaLoaded and reloadList do nothing for late results.
		adapter = null;
		if (networkReceiver != null) {
			appContext.unregisterReceiver(networkReceiver);
			networkReceiver = null;
		}
		statsTracker = null;
	}

	@Override
	public void onNegative(DialogFragment dialog, Bundle extras, int which) {
		switch (which) {
			case 401:
				// When dialog_key_data holds no item, result stays 0 and the failure toast is
				// shown.
				Parcelable mediaFile = extras.getParcelable("dialog_key_data");
				int result = 0;
				if (mediaFile != null) {
					MediaParcelable media = (MediaParcelable) mediaFile;
					String filePath = media.getFilePath();
					String library_id = media.getTrackId();
					result = MediaFileRemover.removeTrack(appContext, library_id, filePath);
				}

				// Unlike the ringtone list, success does not call reloadList here. The list
				// refreshes when this fragment's receiver gets a type 2 or 3 broadcast.
				if (result > 0) {
					MediaUtils.broadcastLibraryPartialUpdate(appContext);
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
	public void onMediaLoaded(Loader<List<MediaParcelable>> loader, List<MediaParcelable> data) {
		super.onMediaLoaded(loader, data);
		// The dialog is dismissed as soon as any result arrives, even when the adapter is already
		// null.
		dismissDialog();
		firstLoad = true;
		if (adapter != null) {
			trackList = data;

			// section positions are offset by 2 list rows
			int index = 2;
			String nextHeader = null;
			ArrayList<String> sections = new ArrayList<String>();
			ArrayList<Integer> positions = new ArrayList<Integer>();

			// Example: headers A, empty and B give sections [A, B] and positions [2, 4]. Every
			// item advances index whether or not it has a header.
			for (MediaParcelable item : trackList) {
				nextHeader = item.getIndexHeader();

				if (!TextUtils.isEmpty(nextHeader)) {
					sections.add(nextHeader);
					positions.add(index);
				}
				// add appends to the existing rows. reloadList empties the adapter before each
				// reload.
				adapter.add(item);
				++index;
			}
			if (adapter != null)
				sendLibraryLog("track", String.valueOf(adapter.getCount()));
			String[] sectionStringArray = (String[]) sections.toArray(new String[0]);
			adapter.setSections(sectionStringArray);
			adapter.setPositions(positions);
			adapter.notifyDataSetChanged();

			if (isVisible()) {
				// When the fragment is not visible, the adapter is filled but the text, the
				// visibility and the timer report are skipped.
				if (data.size() == 0) {
					setEmptyText(appContext.getString(R.string.no_music));
				} else {
					totalText.setText(String.valueOf(data.size()) + " " + appContext.getString(R.string.track));
				}
				setListShown(true);
				if (statsTracker != null) {
					// Reported on every load that finishes while the fragment is visible, not only
					// on the first one.
					statsTracker.reportDisplayTime(3);
				}
			}
		}
	}

	private void reloadList() {
		if (adapter != null) {
			if (mediaLoader != null) {
				setListShown(false);
				adapter.clear();
				mediaLoader.onContentChanged();
			}
		}
	}

	private void registerLibraryReceiver() {
		networkReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent != null) {
					// Types 2 and 3 reload. A missing extra reads -1 and, like every other value,
					// is ignored.
					int updateType = intent.getIntExtra("library_broadcast", -1);
					switch (updateType) {
						case 2:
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
