/*
 * Shows the media service's playback queue in a dialog and lets the user jump to a track in it.
 * Once the activity exists, a background thread asks the service for the playlist. The answer
 * comes back later as a broadcast, and mediaServiceReceiver passes it to loadQueue. loadQueue
 * starts a QueueLoadThread, which reads track details from LocalTrackStore and posts the rows to
 * the adapter on the main thread through the shared Handler. Tapping a row sends a swap-play
 * action from an AsyncTask and sets a click lock that later service broadcasts release.
 * onDestroyView unregisters the receiver, drops pending handler work and cancels the loader
 * thread.
 */
package jp.alvono.android.store.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.MusicPlayerActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.adapter.QueueListAdapter;
import jp.alvono.android.store.dialog.BaseDialogFragment;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.media.cache.LocalTrackStore;
import jp.alvono.android.store.mediaservice.IMediaService;
import jp.alvono.android.store.mediaservice.MediaServiceAction;
import jp.alvono.android.store.mediaservice.MediaServiceEvent;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.SessionState;

/**
 * プレイリスト画面
 */
public class QueueListDialogFragment extends BaseDialogFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	/** LOG TAG */
	private static final String TAG = QueueListDialogFragment.class.getSimpleName();

	/** ローディング中 */
	private boolean queueLoading = false;
	/** Adapter */
	private QueueListAdapter queueAdapter;
	/** LISTVIEW */
	private ListView queueListView;
	/** PROGRESS */
	private RelativeLayout progressView;
	/** スレッド */
	private QueueLoadThread queueLoader;
	/** HANDLER */
	private final Handler handler = new Handler();
	/** 連打ロック */
	private boolean clickLocked = false;
	/** APPLICATIONCONTEXT */
	private Context appContext;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The application context is kept for receiver registration and for LocalTrackStore. It is
		// set to null in onDestroyView, and QueueLoadThread checks it before reading any tracks.
		appContext = activity.getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		/** FLAGSETTING */
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		/** INFLATEVIEW */
		View root = inflater.inflate(R.layout.fragment_queue_list_dialog, container, false);

		/** BROADCASTLISTENER */
		if (appContext != null) {
			// Registration depends on onAttach having set appContext first; if it is null no
			// receiver is registered and no playlist event can reach the dialog.
			IntentFilter intentFilter = new IntentFilter(
					appContext.getString(R.string.broadcast_filter_mediaservice));
			// This registration is paired with the unregister in onDestroyView, so service events
			// reach the dialog only while its view exists.
			appContext.registerReceiver(mediaServiceReceiver, intentFilter);
		}

		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		/** CLOSEBUTTON */
		view.findViewById(R.id.btn_close).setOnClickListener(this);

		/** LISTVIEW */
		queueListView = (ListView) view.findViewById(android.R.id.list);
		// Row taps go to onItemClick, which starts playback of the tapped queue position.
		queueListView.setOnItemClickListener(this);

		/** PROGRESSVIEW */
		progressView = (RelativeLayout) view.findViewById(R.id.progress);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		/** QUEUEADAPTER */
		queueAdapter = new QueueListAdapter(appContext, R.layout.adapter_queuelist_item);
		// The adapter is set here because queueListView was assigned in onViewCreated, which runs
		// before this method.
		queueListView.setAdapter(queueAdapter);

		// The progress view stays visible until QueueLoadThread's posted runnable hides it; if no
		// playlist event ever arrives, it stays shown.
		progressView.setVisibility(View.VISIBLE);

		/** BASEACTIVITY */
		final BaseActivity baseActivity = (BaseActivity) getActivity();

		/** 再生キュー情報はメディアサービスより取得 */
		new Thread(new Runnable() {
			@Override
			public void run() {
				/** SERVICEINTERFACE */
				IMediaService service = baseActivity.getMediaServiceInterface();
				// If the activity has no service interface yet, no request is sent, so no playlist
				// event follows and the list stays empty.
				if (service != null) {
					try {
						// No result is returned from this call; the playlist arrives later as an
						// EVENT_GET_PLAYLIST broadcast that mediaServiceReceiver handles.
						service.sendAction(new MediaServiceAction(MediaServiceAction.GET_PLAYLIST));
					} catch (RemoteException e) {
						Logger.logErrorException(TAG, e);
					}
				}
			}
		}).start();
	}

	@Override
	public void onDestroyView() {
		/** メディアサービスレシーバー */
		try {
			// unregisterReceiver throws if the receiver was never registered, which happens when
			// onCreateView skipped registration; the empty catch absorbs this and any other
			// failure here.
			if (mediaServiceReceiver != null) {
				appContext.unregisterReceiver(mediaServiceReceiver);
			}
		} catch (Exception e) {
		}
		// With the field set to null, a second call skips the unregister.
		mediaServiceReceiver = null;

		/** HANDLER */
		handler.removeCallbacksAndMessages(null);

		/** スレッド */
		if (queueLoader != null) {
			// cancel sets the flag that both the thread and its posted runnable check, so a result
			// that arrives late never touches the adapter or views.
			queueLoader.cancel();
		}
		queueLoader = null;

		/** APPLICATIONCONTEXT */
		appContext = null;

		// The parent is called only after all listeners, callbacks and threads are stopped.
		super.onDestroyView();
	}

	/** トラックを再生 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The lock is released by the receiver on event 5, 3, 4 or any code other than 14 and 2. A
		// null item or a matching current track releases it at once.
		if (clickLocked) {
			// A tap that arrives while a swap-play request is pending is dropped, not queued.
			return;
		}
		clickLocked = true;

		/** GETITEM */
		MediaParcelable item = (MediaParcelable) queueListView.getItemAtPosition(position);

		// A null item sends no request, so the lock is released just below.
		if (null != item) {
			/** PLAYPOSITION */
			int realPlayPosition = SessionState.getQueueIndex();

			// Playback is requested if there is no session, if the track id differs from
			// SessionState.getTrackId(), or if the position differs from SessionState.getQueueIndex().
			if (!SessionState.isPlaying()
					|| !TextUtils.equals(SessionState.getTrackId(), item.getTrackId())
					|| realPlayPosition != position) {
				// The return leaves clickLocked set, so it stays locked until a service broadcast
				// clears it.
				playTrack(item.getTrackId(), position);
				return;
			}
		}
		// Reached when the tapped row is already playing. For example, if the session is playing
		// track X at queue index 3 and row 3 holds X, nothing is sent and the lock is released at
		// once.
		clickLocked = false;
	}

	/**
	 * 指定したトラックを再生します。
	 * 
	 * @param trackId トラックID
	 * @param position トラック位置
	 */
	@SuppressWarnings("unchecked")
	private void playTrack(final String trackId, final int position) {
		/** AsyncTaskインスタンスの生成 */
		new AsyncTask<Void, Void, Void>() {
			@Override
			@SuppressWarnings("all")
			protected Void doInBackground(Void... params) {
				/** BASEACTIVITY */
				MusicPlayerActivity baseActivity = (MusicPlayerActivity) getActivity();

				// If the fragment has left its activity by the time the task runs, no action is
				// sent.
				if (baseActivity != null) {
					/** サービスインターフェース */
					IMediaService service = baseActivity.getMediaServiceInterface();

					if (service != null) {
						try {
							/** PROCESSACTION */
							MediaServiceAction action = new MediaServiceAction(MediaServiceAction.SWAP_PLAY);
							action.setTrackId(trackId);
							action.setIndex(position);
							service.sendAction(action);
						} catch (RemoteException e) {
							Logger.logErrorException(TAG, e);
						}
					}
				}
				return null;
			}
		}.execute();
	}

	/** CLOSEボタン等のClickイベントを受け取ります。 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_close:
			// The close button dismisses after a 500 ms delay on the shared handler. Because
			// onDestroyView clears that handler, a dismiss still pending at that point is dropped.
			handler.postDelayed(new Runnable() {
				public void run() {
					/** DISMISS */
					dismissAllowingStateLoss();
				}
			}, 500);
			break;
		// Any other clicked view dismisses at once. dismissAllowingStateLoss does not throw if the
		// activity state was already saved.
		default:
			/** DISMISS */
			dismissAllowingStateLoss();
			break;
		}
	}

	/** キュー内容の取得 */
	private void loadQueue(MediaServiceEvent event) {
		// queueLoading blocks overlapping loads: a playlist event that arrives during a load is
		// ignored, not queued. Only the posted runnable clears the flag.
		if (!queueLoading && event != null) {
			queueLoading = true;

			/** PLAYLIST */
			List<String> trackIds = event.getQueueList();

			/** LOADFROMTRACKS */
			if (queueLoader == null) {
				// The event is passed along so the finished load can read its queue index and
				// playing state.
				queueLoader = new QueueLoadThread(event, trackIds);
				queueLoader.start();
			}
		}
	}

	/**
	 * Queueロードスレッド
	 */
	private class QueueLoadThread extends Thread {
		/** TRACKIDS */
		private List<String> trackIds;
		/** CANCELFLAG */
		private boolean cancelled = false;
		/** イベント */
		private MediaServiceEvent event;

		/**
		 * 引数のあるコンストラクタです。
		 * 
		 * @param event イベント
		 * @param trackIds トラックIDリスト
		 */
		public QueueLoadThread(MediaServiceEvent event, List<String> trackIds) {
			this.trackIds = trackIds;
			this.event = event;
		}

		public void run() {
			// Cancellation is checked before the store read, after it, and again on the main
			// thread, because the read can outlast the dialog.
			if (!cancelled && !this.isInterrupted() && appContext != null) {
				/** TRACKSTORE */
				final LocalTrackStore trackStore = new LocalTrackStore(appContext);
				// The store read runs on this worker thread. If it returns null, nothing is posted
				// and the progress view stays shown.
				final ArrayList<MediaParcelable> tracks = trackStore.getTracksByIds(trackIds);

				if (!cancelled && !this.isInterrupted() && tracks != null) {
					/** ハンドラー */
					handler.post(new Runnable() {
						@Override
						public void run() {
							/** USETRACKS */
							if (!cancelled && !QueueLoadThread.this.isInterrupted()) {
								if (queueAdapter != null) {
									// Clearing first makes a reload replace the rows rather than
									// append to them.
									queueAdapter.clear();
									if (tracks != null && tracks.size() > 0) {

										for (MediaParcelable track : tracks) {
											queueAdapter.add(track);
										}

										// Without an event, the marked row defaults to 0 and the
										// playing flag comes from the session.
										int position = 0;
										// The row follows event.isPlaying(); without an event
										// it shows as playing when a session exists.
										boolean play = SessionState.isPlaying();

										if (event != null) {
											play = event.isPlaying();
										}

										if (event != null) {
											// The event's queue index drives both the marked row
											// and the scroll. For example, index 4 marks row 4 as
											// playing or paused, per event.isPlaying(), and
											// setSelection scrolls to row 4.
											position = event.getQueueIndex();
										}

										queueAdapter.setPlaybackState(position, play);

										/** 現在曲位置にカーソルを設定 */
										if (queueListView != null) {
											queueListView.setSelection(position);
										}
									}

									// The adapter is notified even when no tracks came back, so
									// the cleared list shows as empty.
									queueAdapter.notifyDataSetChanged();
								}

								/** REMOVEPROGRESS */
								if (progressView != null) {
									progressView.setVisibility(View.GONE);
								}

								// Resetting both fields lets the next playlist event start a fresh
								// load.
								queueLoader = null;
								queueLoading = false;
							}
						}
					});
				}
			}
		}

		/** キャンセル処理 */
		public void cancel() {
			// The flag is what the posted runnable sees. interrupt only ends blocking waits that
			// respond to interruption, and any exception it throws is ignored.
			cancelled = true;
			try {
				this.interrupt();
			} catch (Exception e) {
			}
		}
	}

	/* ************************************************ */
	/* ブロードキャストレシーバー */
	/* ************************************************ */
	private BroadcastReceiver mediaServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts without extras are ignored.
			if (intent != null && intent.getExtras() != null) {
				// The event comes from the "media_service_event" parcelable extra that the service
				// broadcasts.
				MediaServiceEvent event = (MediaServiceEvent) intent
						.getParcelableExtra("media_service_event");

				switch (event.getEvent()) {
				/** プレイリスト */
				case MediaServiceEvent.EVENT_GET_PLAYLIST:
					// A playlist event starts a queue load unless one is already running.
					loadQueue(event);
					break;
				case MediaServiceEvent.EVENT_PLAY:
					if (queueAdapter != null && event != null) {
						// A play event moves the playing marker to the event's queue index without
						// reloading the list.
						queueAdapter.setPlaybackState(event.getQueueIndex(), event.isPlaying());
						queueAdapter.notifyDataSetChanged();
					}
					break;
				case MediaServiceEvent.EVENT_PAUSED:
					if (queueAdapter != null && event != null) {
						// A pause keeps the marked row but shows it as not playing, and frees the
						// click lock.
						queueAdapter.setPlaybackState(event.getQueueIndex(), false);
						queueAdapter.notifyDataSetChanged();
						clickLocked = false;
					}
					break;
				case MediaServiceEvent.EVENT_PREPARED:
				case MediaServiceEvent.EVENT_PLAYED:
					// Prepared and played events only release the click lock.
					clickLocked = false;
					break;
				default:
					// Every other event code also releases the lock, so any service reply unblocks
					// taps.
					clickLocked = false;
					break;
				}
			}
		}
	};
}
