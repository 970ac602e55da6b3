/*
 * Shows a dialog listing trial tracks recommended for one artist and plays them through a bound
 * TrialMediaService. onCreate binds the service, and onViewCreated reads the arguments and starts
 * a RecommendTrackLoader thread. That thread fetches the artist's singles, keeps the priced tracks
 * with a trial URL that are not already stored locally, and posts them to the adapter through the
 * handler. The playlist is then handed to the service without starting playback. Clicks send STOP,
 * PLAY_INDEX, PAUSE or NEXT_PLAY actions to the service, and service events come back through a
 * callback that updates the play state, the progress bar and the remaining-time text on the
 * handler thread.
 */
package jp.alvono.android.store.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.WazaBe.HoloEverywhere.ProgressBar;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.StoreTrackArtistActivity;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.conn.result.ApiError;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.ArtistTracksRequest;
import jp.alvono.android.store.conn.appfront.v2.response.data.Track2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Trial;
import jp.alvono.android.store.conn.appfront.v2.response.FailureResponse;
import jp.alvono.android.store.conn.appfront.v2.response.TrackListResponse3;
import jp.alvono.android.store.util.ErrorResponseHandler;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.util.Thumbnail;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.media.TrialParcelable;
import jp.alvono.android.store.media.MediaFileRemover;
import jp.alvono.android.store.mediaservice.IMediaService;
import jp.alvono.android.store.mediaservice.MediaServiceAction;
import jp.alvono.android.store.mediaservice.MediaServiceCallback;
import jp.alvono.android.store.mediaservice.MediaServiceEvent;
import jp.alvono.android.store.mediaservice.TrialMediaService;

public class RecommendPlayerFragment extends TrialBaseFragment implements
        DialogInterface.OnKeyListener,
        View.OnClickListener,
        AdapterView.OnItemClickListener {

	public static final String TAG = RecommendPlayerFragment.class.getSimpleName();

	/**
	 * The pattern gives minutes without a leading zero and two-digit seconds, so 90 seconds past
	 * midnight formats as "1:30". SimpleDateFormat is not thread-safe and updateProgress formats
	 * on worker threads, so every use locks on this instance.
	 */
	private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("m:ss");

	/**
	 * This field is static, so every instance of the fragment shares this one worker. Stop and
	 * play-at-index requests therefore queue behind each other in the order they were sent.
	 */
	private static final ExecutorService ACTION_EXECUTOR = Executors.newSingleThreadExecutor();

	/**
	 * This is null until onServiceConnected and again after onServiceDisconnected. Every
	 * background sender checks it and silently drops its action while it is null.
	 */
	private IMediaService mMediaService;
	/**
	 * The loader is kept so the retry button can reuse its parameters and onDestroy can cancel it.
	 */
	private RecommendTrackLoader mLoader;
	/**
	 * Created in onAttach at the grid thumbnail width in pixels, and used by selectItem to load
	 * the jacket image.
	 */
	private Thumbnail mThumbnail;

	private TextView mTextViewTitleSuffix;
	private TextView mTextViewAlbum;
	private TextView mTextViewTime;
	/**
	 * This cover lies over the player controls. A tap on it, or on any list row, hides it, and a
	 * tap on it starts playback at index 0.
	 */
	private LinearLayout mLayoutCtrlCover;

	/**
	 * Cleared at the start of onClick and onItemClick and set again at their end, so a nested call
	 * made while a handler is running is ignored.
	 */
	private boolean mIsEnableClick = true;
	/**
	 * Records when the loading view appeared, and isDelayElapsed measures its 2000 ms from this
	 * value. A retry resets it, and onDestroy sets it to 0 so that every waiting loop ends at
	 * once.
	 */
	private long mShowTime = 0;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		Resources r = activity.getResources();
		int size = r.getDimensionPixelSize(R.dimen.grid_thumbnail_width);
		mThumbnail = new Thumbnail();
		mThumbnail.setSize(size);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Binding here, before the view exists, gives the connection time to complete before the
		// list is loaded.
		bindTrialService();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The dialog window's no-title feature is requested before the view is inflated and
		// returned, because a window feature cannot be requested after the dialog has content.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().setOnKeyListener(this);

		View view = inflater.inflate(R.layout.fragment_trial_recommend_player, null);

		View closeButton = view.findViewById(R.id.btn_close);
		closeButton.setOnClickListener(this);

		// listTitleText, listView, the track widgets, the buttons, the progress views, errorLayout
		// and loadingView are fields inherited from TrialBaseFragment and are filled here.
		listTitleText = (TextView) view.findViewById(R.id.trial_title);
		mTextViewTitleSuffix = (TextView) view.findViewById(R.id.text_title_suffix);

		listView = (ListView) view.findViewById(R.id.trial_list);
		listView.setOnItemClickListener(this);

		trackNameText = (TextView) view.findViewById(R.id.trial_select_text_title);
		artistNameText = (TextView) view.findViewById(R.id.trial_select_text_artist);
		jacketImage = (ImageView) view.findViewById(R.id.trial_select_img_jacket);
		mTextViewAlbum = (TextView) view.findViewById(R.id.trial_select_text_album);
		mTextViewAlbum.setOnClickListener(this);
		playButton = (ImageView) view.findViewById(R.id.trial_select_btn_play);
		playButton.setOnClickListener(this);
		pauseButton = (ImageView) view.findViewById(R.id.trial_select_btn_pause);
		pauseButton.setOnClickListener(this);
		nextButton = (ImageView) view.findViewById(R.id.trial_select_btn_next);
		nextButton.setOnClickListener(this);
		loadingProgress = (ProgressBar) view.findViewById(R.id.trial_select_progress);
		playbackProgress = (android.widget.ProgressBar) view.findViewById(R.id.trial_select_seek_time);
		mTextViewTime = (TextView) view.findViewById(R.id.trial_select_text_time);
		// Sets the bar's maximum and progress to 0, so the time text starts at "0:00".
		updateProgress(0, 0, true);

		View purchseGroup = view.findViewById(R.id.trial_select_purchase_group);
		purchseGroup.setOnClickListener(this);

		mLayoutCtrlCover = (LinearLayout) view.findViewById(R.id.media_ctrl_cover);
		mLayoutCtrlCover.setOnClickListener(this);

		errorLayout = (LinearLayout) view.findViewById(R.id.error_frame);
		View errorButton = view.findViewById(R.id.error_button);
		errorButton.setOnClickListener(this);

		loadingView = view.findViewById(R.id.progress);
		loadingView.setVisibility(View.VISIBLE);
		final LinearLayout layoutProgress = (LinearLayout) view.findViewById(R.id.layout_progress);

		Context context = baseActivity.getApplicationContext();
		Animation anime = AnimationUtils.loadAnimation(context, R.anim.fade_in_out);
		// The listener restarts the fade each time it ends for as long as loadingView is visible.
		// The pulse therefore stops by itself once setLoadingVisible(false) hides the loading
		// view.
		anime.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
					layoutProgress.startAnimation(animation);
				}
			}
		});
		layoutProgress.startAnimation(anime);

		// Starts the minimum-display clock that the loader and the retry path wait on.
		mShowTime = System.currentTimeMillis();

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// When there are no arguments the type stays 1. Any other parental_type skips the whole
		// block, so the loading view stays up.
		int type = 1;
		Bundle extras = getArguments();
		String trackId = null;
		String name = null;
		String artistName = null;
		String artistId = null;
		String rcArtistId = null;
		if (extras != null) {
			type = extras.getInt("parental_type", 1);
			trackId = extras.getString("key_extras_recommend_track_id");
			name = extras.getString("key_extras_recommend_music");
			artistName = extras.getString("key_extras_recommend_artist");
			artistId = extras.getString("key_extras_recommend_artist_id");
			rcArtistId = extras.getString("key_extras_recommend_rcartist_id");
		}

		if (type == 1) {
			if (!TextUtils.isEmpty(artistName)) {
				listTitleText.setText(
						getString(R.string.player_recommend_dialog_title,
								MediaUtils.getArtistName(baseActivity, artistName)));
				mTextViewTitleSuffix.setVisibility(View.VISIBLE);
			} else {
				listTitleText.setText("");
				mTextViewTitleSuffix.setVisibility(View.GONE);
			}

			MediaParcelable track = null;
			if (!TextUtils.isEmpty(trackId)) {
				// The track id argument is a local numeric id. It is parsed to look up the stored
				// track, whose store track id is then passed on.
				long id = Long.valueOf(trackId).longValue();
				Context context = getAppContext();
				track = MediaFileRemover.findTrack(context, id);
			}
			String rcTrackId = null;
			if (track != null) {
				rcTrackId = track.getRcTrackId();
			}

			// A load needs the artist's store id together with either a store track id or both a
			// track name and an artist name. For example, rcArtistId "A" with no track id, a name
			// "X" and an empty artist name shows the not-found message.
			if (!TextUtils.isEmpty(rcArtistId) &&
					(!TextUtils.isEmpty(rcTrackId)
							|| (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(artistName)))) {
				startRecommendLoad(rcTrackId, name, artistName, artistId, rcArtistId);
			} else {
				showNotFoundError();
			}
		}
	}

	private void startRecommendLoad(String rcTrackId, String name, String artistName, String artistId, String rcArtistId) {
		// The loader keeps these values, so the retry button can rebuild an identical request from
		// mLoader.
		mLoader = new RecommendTrackLoader(rcTrackId, name, artistName, artistId, rcArtistId);
		mLoader.start();
	}

	@Override
	protected void onTrialUrlsReady(String[] trackUrl) {
		// Asks the service to take the URL list and start playing at playPosition, because
		// track_url_is_play is true.
		Intent intent = new Intent(baseActivity, TrialMediaService.class);
		intent.setAction("jp.alvono.android.store.mediaservice.trial.TRIAL_PLAY_PLAYLIST");
		intent.putExtra("track_url_is_play", true);
		intent.putExtra("index", playPosition);
		intent.putExtra("track_url_list", trackUrl);
		if (baseActivity != null) {
			baseActivity.startService(intent);
		}
	}

	private void queueTrackUrls(String[] trackUrl) {
		// Sends the same playlist action as onTrialUrlsReady, but track_url_is_play is false. The
		// service receives the URLs while playback waits for the user to press play, the cover or
		// a row.
		Intent intent = new Intent(baseActivity, TrialMediaService.class);
		intent.setAction("jp.alvono.android.store.mediaservice.trial.TRIAL_PLAY_PLAYLIST");
		intent.putExtra("index", playPosition);
		intent.putExtra("track_url_list", trackUrl);
		intent.putExtra("track_url_is_play", false);
		if (baseActivity != null) {
			baseActivity.startService(intent);
		}
	}

	private boolean isDelayElapsed() {
		// True only once more than 2000 ms have passed since mShowTime. For a dialog shown at t, a
		// check at t+1500 or t+2000 is false and a check at t+2001 is true. After onDestroy sets
		// mShowTime to 0 it is always true.
		return 2000 < (System.currentTimeMillis() - mShowTime);
	}

	@Override
	protected void onTrackLoadFailed(final ApiResult result, TrialParcelable data) {
		// The STOP is queued on the action executor before the base class handles the failure.
		stopPlayback();
		super.onTrackLoadFailed(result, data);
	}

	private void showLoadResult(final ApiResult result, final boolean isForeground) {
		// Posted to the handler because the loader calls this from its own thread. isForeground
		// true suppresses every message except the update dialog. The loader always passes false.
		handler.post(new Runnable() {
			@Override
			public void run() {
				setLoadingVisible(false);

				if (result instanceof FailureResponse) {
					if (!isForeground) {
						FailureResponse response = (FailureResponse) result;
						showError(response.getCode(), response.getMessage(), true);
					}
				} else if (result instanceof ApiError) {
					ApiError error = (ApiError) result;
					int code = error.getStatusCode();
					// Status codes -9 and -10 close this dialog and open the update dialog
					// instead. baseActivity is copied first so that call uses the activity held
					// before dismissing.
					if (-9 == code || -10 == code) {
						BaseActivity activity = baseActivity;
						dismissAllowingStateLoss();
						ErrorResponseHandler.showUpdateDialog(activity, code, ((ApiError) result).getUrl());
					} else if (!isForeground) {
						showError(String.valueOf(code), ((ApiError) result).getMessage(), false);
					}
				} else if (!isForeground) {
					showError(null, null, false);
				}
			}
		});
	}

	private void showNotFoundError() {
		// Posted to the handler so that calls from the loader thread touch views on the handler's
		// thread. Nothing happens once errorLayout is null.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (errorLayout != null) {
					setLoadingVisible(false);

					errorLayout.setVisibility(View.VISIBLE);
					TextView main = (TextView) errorLayout.findViewById(R.id.error_text_message_main);
					TextView sub = (TextView) errorLayout.findViewById(R.id.error_text_message_sub);
					TextView code = (TextView) errorLayout.findViewById(R.id.error_text_message_code);
					Button button = (Button) errorLayout.findViewById(R.id.error_button);

					if (main != null) {
						main.setText(R.string.player_recommend_not_found_error_msg);
					}
					if (sub != null) {
						sub.setVisibility(View.GONE);
					}
					if (code != null) {
						code.setVisibility(View.GONE);
					}
					if (button != null) {
						// Tag -3 makes onClick's error-button branch simply dismiss the dialog.
						button.setTag(-3);
						button.setText(R.string.close);
					}
				}
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pauses the service so the trial does not keep playing while the dialog is not in the
		// foreground.
		pausePlayback();
	}

	@Override
	public void onDestroy() {
		// Pause and mShowTime reset come first, so a loader stuck in a wait loop finishes its
		// loop. The loader is then cancelled, and its isCancelled check makes it return before
		// touching the views.
		pausePlayback();
		mShowTime = 0;
		unbindTrialService();

		if (baseActivity != null) {
			Intent intent = new Intent(baseActivity, TrialMediaService.class);
			// Stops the service as well as unbinding from it, so it does not keep running after
			// the dialog is gone.
			baseActivity.stopService(intent);
		}
		mThumbnail = null;
		if (mLoader != null) {
			mLoader.cancel();
		}
		mTextViewTitleSuffix = null;
		mLoader = null;
		mTextViewAlbum = null;
		mTextViewTime = null;

		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mIsEnableClick) {
			mIsEnableClick = false;
			// getStage() is read before the row is selected. A tap on the row already at
			// playPosition while the stage is 2 only hides the cover.
			int stage = getStage();
			if (mLayoutCtrlCover != null) {
				mLayoutCtrlCover.setVisibility(View.GONE);
			}

			// The switch uses the id of the tapped row view. Only a row whose id is
			// layout_purchase_group opens the store page for that row's music id, and every other
			// row is treated as a play request.
			switch (view.getId()) {
			// 購入ページ遷移
			case R.id.layout_purchase_group:
				Intent intent = new Intent(getActivity(), StoreTrackArtistActivity.class);
				// トライアルデータを取得
				TrialParcelable music = (TrialParcelable) parent.getItemAtPosition(position);
				String musicId = music.getMusicId();
				intent.putExtra("key_value_music_id", musicId);
				dismissAllowingStateLoss();
				if (baseActivity != null) {
					baseActivity.startActivity(intent);
				}
				break;

			default:
				if (position != playPosition || stage != 2) {
					// STOP and then PLAY_INDEX, which setStage sends, both go through
					// ACTION_EXECUTOR, so the service receives the stop before the new index.
					setPlayState(2);
					stopPlayback();
					// stopPlayback sends its action from a background thread, so the play state is set
					// again 100 ms later.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							setPlayState(2);
						}
					}, 100L);

					TrialParcelable data = (TrialParcelable) parent.getItemAtPosition(position);
					selectItem(data, position);
					// The next button is updated for the row after the tapped one. For example,
					// tapping row 2 passes 3.
					updateNextButton(position + 1);
					setStage(position);
				}
				break;
			}
			mIsEnableClick = true;
		}
	}

	@Override
	public void onClick(View v) {
		if (mIsEnableClick) {
			mIsEnableClick = false;
			switch (v.getId()) {

			case R.id.error_button:
				// The error button's tag must be an Integer, and showError or showNotFoundError
				// sets it. -1 opens help, -2 retries the load, and -3 or any other value dismisses
				// the dialog.
				int tag = ((Integer) v.getTag()).intValue();
				if (tag == -1) {
					Activity activity = getActivity();
					if (activity instanceof BaseActivity) {
						((BaseActivity) activity).openHelpUrl(false);
					}
				} else if (tag == -2) {
					setLoadingVisible(true);
					// The retry restarts the 2-second minimum display from now.
					mShowTime = System.currentTimeMillis();
					if (mLoader != null) {
						String artistName = mLoader.artistName;
						String name = mLoader.musicName;
						String rcTrackId = mLoader.trackId;
						String rcArtistId = mLoader.rcArtistId;
						if (!TextUtils.isEmpty(rcArtistId) &&
								(!TextUtils.isEmpty(rcTrackId)
										|| (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(artistName)))) {
							startRecommendLoad(rcTrackId, name, artistName, mLoader.artistId, rcArtistId);
						} else {
							// These sleeps run on the thread that delivered the click, in 100 ms
							// steps, until 2 s have passed since the retry. Only then is the
							// not-found message posted.
							while (!isDelayElapsed()) {
								try {
									Thread.sleep(100);
								} catch (Exception e) {
								}
							}
							showNotFoundError();
						}
					} else {
						while (!isDelayElapsed()) {
							try {
								Thread.sleep(100);
							} catch (Exception e) {
							}
						}
						showNotFoundError();
					}
				} else if (tag == -3) {
					dismissAllowingStateLoss();
				} else {
					dismissAllowingStateLoss();
				}
				break;

			case R.id.trial_select_text_album:
				// The album text's tag is used as an album id only when it is a String. selectItem
				// hides this view each time a track is selected.
				if (v.getTag() instanceof String) {
					dismissAllowingStateLoss();
					String trackId = (String) v.getTag();
					Intent intent = new Intent(getActivity(), StoreTrackArtistActivity.class);
					intent.putExtra("key_value_album_id", trackId);
					if (baseActivity != null) {
						baseActivity.startActivity(intent);
					}
				}
				break;

			case R.id.trial_select_btn_play:
				// State 2 is set while a command is pending. The service's PLAYED or PAUSED event
				// later replaces it with 0 or 1.
				setPlayState(2);
				setStage(playPosition);
				break;

			case R.id.trial_select_btn_pause:
				setPlayState(2);
				pausePlayback();
				break;

			case R.id.trial_select_btn_next:
				if (listView != null) {
					// getCheckedItemPosition returns -1 when no row is checked, so "next" then
					// moves to row 0. With row 0 checked, row 1 is selected and the next button is
					// updated for row 2. On the last row only the STOP is sent.
					int current = listView.getCheckedItemPosition();
					stopPlayback();
					current += 1;
					updateNextButton(current + 1);
					if (current < listView.getCount()) {
						TrialParcelable data = (TrialParcelable) listView.getItemAtPosition(current);
						selectItem(data, current);
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								setPlayState(2);
							}
						}, 100L);
						// NEXT_PLAY is sent from its own new thread, not from ACTION_EXECUTOR.
						skipToNext();
					}
				}
				break;

			case R.id.media_ctrl_cover:
				// The cover only reacts once the loader has filled the adapter. Playback then
				// starts from the first recommended track.
				if (adapter != null && adapter.getCount() > 0) {
					setPlayState(2);
					v.setVisibility(View.GONE);
					setStage(0);
				}
				break;

			default:
				super.onClick(v);
				break;
			}
			mIsEnableClick = true;
		}
	}

	@Override
	protected int getMediaType() {
		return 2;
	}

	/**
	 * おすすめデータ取得クラス
	 * <p>
	 * 指定したアーティストのシングルからおすすめデータを取得します。<br>
	 *
	 */
	private class RecommendTrackLoader extends Thread {

		/**
		 * This flag is volatile because cancel sets it on the main thread while run reads it on
		 * the loader thread.
		 */
		private volatile boolean isCancelled = false;
		private String trackId;
		private String musicName;
		private String artistName;
		private String artistId;
		private String rcArtistId;

		public RecommendTrackLoader(String trackId, String musicName, String artistName, String artistId, String rcArtistId) {
			this.trackId = trackId;
			this.musicName = musicName;
			this.artistName = artistName;
			this.artistId = artistId;
			this.rcArtistId = rcArtistId;
		}

		@Override
		public void run() {
			// The type is set before the request so the base class handles the list by track id.
			if (!isCancelled) {
				setTargetType(TrialBaseFragment.TargetType.TARGET_TRACK_ID);
				Context context = baseActivity.getApplicationContext();
				ArtistTracksRequest request = new ArtistTracksRequest(
						context, rcArtistId, "SINGLE", 0, 50);
				request.addAffiliate("5099010085");
				ApiResult result = AppFrontApiHelper.request(context, request);

				try {
					// An interrupt from cancel during this pause raises InterruptedException, and
					// the thread returns without showing anything.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Logger.logWarningException(TAG, e);
					return;
				}
				if (isCancelled || isInterrupted()) {
					return;
				}

				if (result instanceof TrackListResponse3) {

					final ArrayList<TrialParcelable> datas = new ArrayList<TrialParcelable>();
					List<Track2> tracks = ((TrackListResponse3) result).getTracks();
					List<String> haveTracks = loadOwnedTrackIds(context, artistId);
					if (tracks != null && !tracks.isEmpty()) {
						for (Track2 track : tracks) {
							if (track == null) {
								continue;
							}

							String trialUrl = null;
							TrialParcelable data = new TrialParcelable();

							HashMap<String, String> product = track.price;
							// A track is kept only when its price map has an "include" entry
							// greater than zero and its music id is not empty.
							if (product != null && product.size() > 0) {
								String price = product.get("include");
								if (price != null && Integer.valueOf(price) > 0) {
									if (!TextUtils.isEmpty(track.music.id)) {
										data.setMusicId(track.music.id);
										if (track.title != null) {
											// The title and the artist name are taken from their
											// "ja" entries.
											data.setTitle(track.title.get("ja"));
										}
										if (track.album != null && track.album.artist != null) {
											data.setArtist(track.album.artist.name.get("ja"));
										}
										String photoUrl = track.link.get("photo");
										data.setPhotoLink(photoUrl);
										if (track.comment != null) {
											String commentStr = track.comment;
											data.setTieup(commentStr);
										}
										ArrayList<Trial> trialList = track.trials;
										if (trialList != null && !trialList.isEmpty()) {
											// Trials that are null, have no links, or whose type
											// is not SINGLE are skipped. Both quality branches
											// break, so the first remaining trial with quality
											// "128" or "320" supplies the URL. For the list [320,
											// 128], the 320 link is used.
											for (Trial trial : trialList) {
												if (trial == null || trial.link == null || trial.link.isEmpty()
														|| !TextUtils.equals("SINGLE", trial.type)) {
													continue;
												}
												if (TextUtils.equals("128", trial.quality)) {
													trialUrl = trial.link.get("trialDownload");
													break;
												} else if (TextUtils.equals("320", trial.quality) && TextUtils.isEmpty(trialUrl)) {
													trialUrl = trial.link.get("trialDownload");
													break;
												}
											}
										}
										if (!TextUtils.isEmpty(trialUrl)) {
											data.setTrialUrl(trialUrl);
											// Tracks whose id appears among the locally stored
											// store track ids for this artist are left out, even
											// when they have a trial URL.
											if (!haveTracks.contains(track.id)) {
												datas.add(data);
											}
										}
									}
								}
							}
						}

						// Waits until the loading view has been visible for more than 2 s, then
						// checks for cancellation before showing any result.
						while (!isDelayElapsed()) {
							try {
								Thread.sleep(100);
							} catch (Exception e) {
							}
						}
						if (isCancelled) {
							return;
						}

						if (datas.size() == 0) {
							showNotFoundError();
							AnalyticsTracker.getInstance().trackEvent(
									"player_recommend",
									"dialog",
									"not_available", 0);
						} else {
							AnalyticsTracker.getInstance().trackEvent(
									"player_recommend",
									"dialog",
									"available", 0);
							// Adapter and view changes are posted to the handler. The first track
							// is selected, the state is set to 1, and the whole URL list is queued
							// without playing.
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (adapter != null) {
										ArrayList<String> urls = new ArrayList<String>();
										for (int i = 0; i < datas.size(); i++) {
											adapter.add(datas.get(i));
											urls.add(datas.get(i).getTrialUrl());
										}
										adapter.notifyDataSetChanged();

										if (errorLayout != null) {
											errorLayout.setVisibility(View.GONE);
										}

										TrialParcelable data = adapter.getItem(0);
										selectItem(data, 0);
										setPlayState(1);
										queueTrackUrls(urls.toArray(new String[urls.size()]));
										setLoadingVisible(false);
									}
								}
							});
						}
					} else {
						while (!isDelayElapsed()) {
							try {
								Thread.sleep(100);
							} catch (Exception e) {
							}
						}
						if (isCancelled) {
							return;
						}
						showNotFoundError();
					}
				} else {
					// Any result that is not a track list, an error included, goes to
					// showLoadResult and is logged to analytics as not available.
					while (!isDelayElapsed()) {
						try {
							Thread.sleep(100);
						} catch (Exception e) {
						}
					}
					if (isCancelled) {
						return;
					}
					showLoadResult(result, false);
					AnalyticsTracker.getInstance().trackEvent(
							"player_recommend",
							"dialog",
							"not_available", 0);
				}
			}
		}

		private List<String> loadOwnedTrackIds(Context context, String collectionId) {
			// Collects the store track ids of the tracks stored locally for this artist id. A null
			// lookup gives an empty list, so run can call contains without a null check.
			List<MediaParcelable> result = MediaFileRemover.findTracksByArtist(context, collectionId);
			ArrayList<String> trackIds = new ArrayList<String>();
			if (result != null) {
				for (MediaParcelable track : result) {
					trackIds.add(track.getRcTrackId());
				}
			}
			return trackIds;
		}

		public void cancel() {
			// The flag is set before interrupt. An interrupt that lands in a wait loop only ends
			// one sleep, because those loops catch Exception, and the flag check after the loop
			// then stops the thread.
			isCancelled = true;
			try {
				interrupt();
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void selectItem(TrialParcelable data, int position) {
		// The base class is called first. The views here are only updated when data and
		// baseActivity are both non-null, and in that case playPosition is set to the given row.
		super.selectItem(data, position);
		if (data != null) {
			if (baseActivity != null) {
				Context context = baseActivity.getApplicationContext();
				//音楽情報格納
				if (artistNameText != null) {
					trackNameText.setText(MediaUtils.getTrackName(context, data.getTitle()));
				}
				if (artistNameText != null) {
					artistNameText.setText(MediaUtils.getArtistName(context, data.getArtist()));
				}
				//画像格納
				if (jacketImage != null) {
					if (!TextUtils.isEmpty(data.getPhotoLink())) {
						// The noimage drawable is passed as the placeholder while the photo loads.
						// A track with no photo link shows the drawable directly.
						mThumbnail.display(Uri.parse(data.getPhotoLink()),
								jacketImage,
								BitmapFactory.decodeResource(
										context.getResources(), R.drawable.noimage_music_l));
					} else {
						jacketImage.setImageResource(R.drawable.noimage_music_l);
					}
				}

				if (mTextViewAlbum != null) {
					mTextViewAlbum.setVisibility(View.GONE);
				}
				// Resets the bar and the time text, so a new selection never shows the previous
				// track's progress.
				updateProgress(0, 0, true);

				playPosition = position;
			}
		}
	}

	private void bindTrialService() {
		try {
			Context context = baseActivity.getApplicationContext();
			// The application context is used, so the binding does not depend on the activity.
			// BIND_AUTO_CREATE creates the service if it is not running. A SecurityException is
			// ignored, which leaves mMediaService null and makes every action a no-op.
			Intent intent = new Intent(context, TrialMediaService.class);
			context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
		} catch (java.lang.SecurityException e) {
		}
	}

	private void unbindTrialService() {
		if (baseActivity != null) {
			Context context = baseActivity.getApplicationContext();
			try {
				// unbindService throws IllegalArgumentException when this connection is not bound,
				// for example after a failed bind, so the exception is ignored.
				context.unbindService(mServiceConnection);
			} catch (IllegalArgumentException e) {
			}
		}
	}

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Logger.logDebug(TAG, "onServiceConnected");
			// asInterface wraps the binder, and the callback is registered at once so events start
			// arriving.
			mMediaService = IMediaService.Stub.asInterface(service);
			registerCallback();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Unregistering runs before mMediaService is cleared, because unregisterCallback does
			// nothing once the field is null.
			unregisterCallback();
			mMediaService = null;
			Logger.logDebug(TAG, "onServiceDisconnected");
		}
	};

	private void registerCallback() {
		Logger.logDebug(TAG, "registerCallback");
		if (mMediaService != null) {
			try {
				mMediaService.registerCallback(mMediaServiceCallback);
			} catch (android.os.RemoteException e) {
				Logger.logWarningException(TAG, e);
			}
		}
	}

	private void unregisterCallback() {
		Logger.logDebug(TAG, "unregisterCallback");
		if (mMediaService != null) {
			try {
				mMediaService.unregisterCallback(mMediaServiceCallback);
			} catch (android.os.RemoteException e) {
				Logger.logWarningException(TAG, e);
			}
		}
	}

	/**
	 * Stop and play-at-index requests share one background thread, so they reach the service in
	 * the order sent; the other requests each run on their own new thread. Nothing is sent while
	 * the service is not connected.
	 */
	private void setStage(final int pos) {
		ACTION_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				if (mMediaService != null) {
					try {
						MediaServiceAction action = new MediaServiceAction(MediaServiceAction.PLAY_INDEX);
						action.setIndex(pos);
						mMediaService.sendAction(action);
					} catch (RemoteException e) {
						Logger.logErrorException(TAG, e);
					}
				}
			}
		});
	}

	private void pausePlayback() {
		// PAUSE is sent from its own new thread, so it is not queued behind ACTION_EXECUTOR.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (mMediaService != null) {
					try {
						Logger.logDebug(TAG, "trial player pause() -->>");
						mMediaService.sendAction(new MediaServiceAction(MediaServiceAction.PAUSE));
					} catch (NullPointerException e) {
						Logger.logErrorException(TAG, e);
					} catch (RemoteException e) {
						Logger.logErrorException(TAG, e);
					}
				}
			}
		}).start();
	}

	private void skipToNext() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (mMediaService != null) {
					try {
						mMediaService.sendAction(new MediaServiceAction(MediaServiceAction.NEXT_PLAY));
					} catch (RemoteException e) {
						Logger.logErrorException(TAG, e);
					}
				}
			}
		}).start();
	}

	private void stopPlayback() {
		// STOP shares ACTION_EXECUTOR with setStage, so a STOP followed by a PLAY_INDEX reaches
		// the service in that order.
		ACTION_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				if (mMediaService != null) {
					try {
						Logger.logDebug(TAG, "trial player stop() -->>");
						mMediaService.sendAction(new MediaServiceAction(MediaServiceAction.STOP));
					} catch (NullPointerException e) {
						Logger.logErrorException(TAG, e);
					} catch (RemoteException e) {
						Logger.logErrorException(TAG, e);
					}
				}
			}
		});
	}

	private final MediaServiceCallback.Stub mMediaServiceCallback = new MediaServiceCallback.Stub() {
		@Override
		public void onEvent(final MediaServiceEvent event) throws RemoteException {
			// Events arrive on a binder thread and are posted to the handler before any view is
			// touched. The play state becomes 0 after PLAYED, and 1 after PAUSED, STOPPED,
			// completion or an error.
			handler.post(new Runnable() {
				@Override
				public void run() {
					switch (event.getEvent()) {
					case MediaServiceEvent.EVENT_PREPARED:
						handleServiceEvent(event);
						break;

					case MediaServiceEvent.EVENT_PLAYED:
						// 画面インタラクション
						if (!isDetached() && baseActivity != null) {
							setPlayState(0);
						}
						break;

					// 再生時
					case MediaServiceEvent.EVENT_PAUSED:
					case MediaServiceEvent.EVENT_STOPPED:
						// 画面インタラクション
						if (!isDetached() && baseActivity != null) {
							setPlayState(1);
						}
						break;

					// 再生位置変更
					case MediaServiceEvent.EVENT_CHANGED_SEEK_TIME:
						if (event.isPlaying()) {
							updateProgress(event.getTotalTime(), event.getCurrentTime(), false);
						}
						break;

					case MediaServiceEvent.EVENT_PLAY_COMPLETED:
						// On completion the bar keeps its maximum and returns to 0, so the time
						// text shows the full length again. A PAUSE is also sent.
						updateProgress(event.getTotalTime(), 0, true);
						setPlayState(1);
						pausePlayback();
						break;

					// ファイルエラー
					case MediaServiceEvent.EVENT_ERROR:
						// 画面インタラクション
						if (!isDetached() && baseActivity != null) {
							Logger.logError(TAG, "event error!!!");
							setPlayState(1);
							updateProgress(0, 0, false);
							showToast(baseActivity.getString(R.string.trial_player_notfound_file));
						}
						break;

					default:
						break;

					}
				}
			});
		}
	};

	private void updateProgress(final int totalTime, final int currentTime, final boolean doMax) {
		// The bar and the time arithmetic are handled on a new thread, and only the text change is
		// posted to the handler. The text is posted only when it differs from the text already
		// shown.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!isDetached() && playbackProgress != null) {
					if (doMax) {
						playbackProgress.setMax(totalTime);
					}
					playbackProgress.setProgress(currentTime);
					CharSequence text = null;
					if (mTextViewTime != null) {
						text = mTextViewTime.getText();
					}

					// setScale(-3, ROUND_DOWN) drops the part below 1000 ms. For total 30500 and
					// current 12345, this gives 30000 and 12000, a remaining 18000 ms, and the
					// text "0:18".
					BigDecimal current = new BigDecimal(String.valueOf(currentTime)).setScale(-3,
							BigDecimal.ROUND_DOWN);
					BigDecimal total = new BigDecimal(String.valueOf(totalTime)).setScale(-3,
							BigDecimal.ROUND_DOWN);
					final Calendar calendar = Calendar.getInstance();
					// Today's local midnight is the base, so adding milliseconds yields a clock
					// time that TIME_FORMAT prints as m:ss. The milliseconds field is not cleared,
					// but the added amounts are whole seconds, so the seconds shown are
					// unaffected.
					calendar.set(Calendar.HOUR_OF_DAY, 0);
					calendar.set(Calendar.MINUTE, 0);
					calendar.set(Calendar.SECOND, 0);
					// From here on, currentTime names this Date and not the int parameter. Only
					// remainingTime is formatted.
					Date currentTime = calendar.getTime();
					Date remainingTime = calendar.getTime();
					currentTime.setTime(currentTime.getTime() + current.intValue());
					BigDecimal remain = total.subtract(current);
					// When the current time exceeds the total, nothing is added and the text shows
					// "0:00".
					if (remain.intValue() >= 0) {
						remainingTime.setTime(remainingTime.getTime() + remain.intValue());
					}
					final String timeText;
					synchronized (TIME_FORMAT) {
						timeText = TIME_FORMAT.format(remainingTime.getTime());
					}
					if (!TextUtils.equals(text, timeText)) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (mTextViewTime != null) {
									mTextViewTime.setText(timeText);
								}
							}
						});
					}
				}
			}
		}).start();
	}

	protected void handleServiceEvent(final MediaServiceEvent event) {
		// On PREPARED while playing, the bar's maximum is set to the track length and its progress
		// to 0.
		if (event.isPlaying()) {
			updateProgress(event.getTotalTime(), 0, true);
		}
	}
}
