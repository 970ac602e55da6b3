/*
 * Plays trial video clips for a list of items inside a borderless dialog, using a TrialVideoView
 * for playback and list and layout fields inherited from TrialBaseFragment. onCreateView sets up
 * the dialog window and registers this fragment as the listener for the video view, the list and
 * every button. Taps on a list row or on the play and next buttons either hand a known trial URL
 * to onTrialUrlsReady, or cancel any running loader and start a TrackLoadThread or MusicLoadThread
 * for the item. Playback events come back through onVideoEvent, which updates the progress bar and
 * posts play-state changes onto the shared handler. The actionBusy flag keeps click handlers from
 * overlapping.
 */
package jp.alvono.android.store.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.TextView;

import com.WazaBe.HoloEverywhere.ProgressBar;

import java.util.Arrays;
import java.util.List;

import jp.alvono.android.store.R;
import jp.alvono.android.store.StoreTrackArtistActivity;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.media.TrialParcelable;
import jp.alvono.android.store.video.TrialVideoView;
import jp.alvono.android.store.video.VideoEvent;

/**
 * 試聴動画再生フラグメントクラスです。
 */
public class TrialVideoFragment extends TrialBaseFragment implements
		MediaController.MediaPlayerControl, TrialVideoView.VideoEventListener {

	private TrialVideoView videoView;
	/**
	 * Gate for onItemClick and onClick: a handler runs only while this is true, sets it false
	 * while it works and sets it back to true at the end, so a call that arrives during handling
	 * returns immediately.
	 */
	private boolean actionBusy = true;
	public static final String TAG = TrialVideoFragment.class.getSimpleName();
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// getDialog() is used without a null check, so this fragment has to be shown as a dialog;
		// requestFeature has to run before the dialog's content is set, which happens after
		// onCreateView returns.
		Window wnd = getDialog().getWindow();
        wnd.requestFeature(Window.FEATURE_NO_TITLE);
        // Clearing FLAG_DIM_BEHIND and zeroing dimAmount keeps the screen behind the dialog from
        // being darkened.
        wnd.setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams wp = wnd.getAttributes();
        wp.dimAmount = 0;
        wnd.setAttributes(wp);
        getDialog().setOnKeyListener(this);
		
        View v = inflater.inflate(R.layout.fragment_trial_video, null);
        videoView = (TrialVideoView) v.findViewById(R.id.trial_video_player);
        videoView.setOnVideoPlayListener(this);
        videoView.setZOrderOnTop(true);
        v.findViewById(R.id.btn_close).setOnClickListener(this);
        listTitleText = (TextView) v.findViewById(R.id.trial_title);
		listView = (ListView) v.findViewById(R.id.trial_list);
		listView.setOnItemClickListener(this);
		listView.setDivider(null);
		trackNameText = (TextView) v.findViewById(R.id.trial_select_text_title);
		artistNameText = (TextView) v.findViewById(R.id.trial_select_text_artist);
		playButton = (ImageView) v.findViewById(R.id.trial_select_btn_play);
		playButton.setOnClickListener(this);
		pauseButton = (ImageView) v.findViewById(R.id.trial_select_btn_pause);
		pauseButton.setOnClickListener(this);
		nextButton = (ImageView) v.findViewById(R.id.trial_select_btn_next);
		nextButton.setOnClickListener(this);
		loadingProgress = (ProgressBar) v.findViewById(R.id.trial_select_progress);
		playbackProgress = (android.widget.ProgressBar)v.findViewById(R.id.trial_select_seek_time);
		errorLayout = (LinearLayout)v.findViewById(R.id.error_frame);
		v.findViewById(R.id.error_button).setOnClickListener(this);
		loadingView = v.findViewById(R.id.progress);	
		loadingView.setVisibility(View.VISIBLE);
		return v;
	}
	
	@Override
	public void onDestroy() {
		// Playback is paused before the view is destroyed; nulling the field afterwards makes the
		// guarded MediaPlayerControl methods below report 0 or false instead of touching a
		// destroyed view.
		if(videoView != null) {
			videoView.pause();
			videoView.destroy();
		}
		videoView = null;
		super.onDestroy();
	}
	
	@Override
	protected void onTrialUrlsReady(String[] trialUrls) {
		// Wraps the array as a fixed-size list and starts the playlist at index 0; callers in this
		// class always pass a one-element array.
		List<String> videoUrls = Arrays.asList(trialUrls);
		if(videoView != null) videoView.startPlaylist(videoUrls, 0);
	}

	/**
	 * The MediaPlayerControl capability methods report true for pause and both seek directions;
	 * the audio session id and buffer percentage always report 0.
	 */
	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getAudioSessionId() {
		return 0;
	}

	@Override
	public int getBufferPercentage() {
		return 0;
	}

	@Override
	public int getCurrentPosition() {
		// Times come from the video view while it exists, and 0 once onDestroy has cleared it.
		return videoView != null ? videoView.getCurrentTime() : 0;
	}

	@Override
	public int getDuration() {
		return videoView != null ? videoView.getTotalTime() : 0;
	}

	@Override
	public boolean isPlaying() {
		return videoView != null ? videoView.isPlaying() : false;
	}

	@Override
	public void pause() {
		if(videoView != null) videoView.pause();
	}

	@Override
	public void seekTo(int pos) {	
	}

	@Override
	public void start() {
		if(videoView != null) videoView.play();
	}

	@Override
	public void onVideoEvent(VideoEvent event) {
		// Event codes 3, 5 and 6 go to the buffering, seeking and playing handlers, 4 to stopped,
		// 12 to size-changed and 99 to error; 7 only moves the progress bar, and 13 moves it and
		// then runs the end handler; any other code is ignored.
		switch(event.getEvent()) {
		case 3:
			onVideoBuffering(event);
			break;
		case 4:
			onVideoStopped(event);
			break;
		case 5:
			onVideoSeeking(event);
			break;
		case 6:
			onVideoPlaying(event);
			break;
		case 12:
			onVideoSizeChanged(event);
			break;
		case 13:
			updateSeekProgress(event.getTotalTime(), event.getCurrentTime());
			onVideoEnded(event);
			break;
		case 7:
			updateSeekProgress(event.getTotalTime(), event.getCurrentTime());
			break;
		case 99:
			onVideoError(event);
			break;
		}
	}
	
	/**
	 * setMax runs before setProgress so the new position is measured against the new total; for
	 * example total 30000 and time 15000 shows the bar half full, and (0, 0) empties it.
	 */
	private void updateSeekProgress(int total, int time) {
		if(playbackProgress != null) {
			playbackProgress.setMax(total);
			playbackProgress.setProgress(time);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(!actionBusy) return;
		actionBusy = false;
		// The stage is read before selectItem runs, so the check below compares against the state
		// at the moment of the tap.
		int currentState = getStage();
		switch(view.getId()) {
		// The id of the tapped row view selects the action: the jacket-image row plays that item's
		// clip here, and any other row opens the detail screen.
		case R.id.layout_cma_jacket_image:
			pause();
			TrialParcelable trial =
					(TrialParcelable) listView.getItemAtPosition(position);
			String videoUrl = trial.getTrialUrl();
			setPlayState(2);
			// The old position is saved because selectItem overwrites playPosition; the break
			// below also skips the delayed state update.
			int prevPosition = playPosition;
			selectItem(trial, position);
			if(!TextUtils.isEmpty(videoUrl)) {
				// nothing to do when the selected item is the one already in this state
				if(position == prevPosition && currentState == 2) break;
				if(videoView != null) {
					videoView.setVisibility(View.INVISIBLE);
					videoView.setVisibility(View.VISIBLE);
				}		
				updateSeekProgress(0, 0);
				onTrialUrlsReady(new String[]{videoUrl});
				adapter.notifyDataSetChanged();
			} else{
				if(videoView != null) {
					videoView.setVisibility(View.INVISIBLE);
					videoView.setVisibility(View.VISIBLE);
				}	
				updateSeekProgress(0, 0);
				setPlayState(2);
				String trackId = trial.getTrackId();
				String musicId = trial.getMusicId();
				if(trackLoadThread != null) trackLoadThread.cancel();
				if(musicLoadThread != null) musicLoadThread.cancel();
				if(!TextUtils.isEmpty(trackId)) {
					trackLoadThread = new TrackLoadThread(trackId, trial);
					trackLoadThread.start();
				} else if(!TextUtils.isEmpty(musicId)) {
					musicLoadThread = new MusicLoadThread(musicId, trial);
					musicLoadThread.start();
				}
			}
			// Play state 2 is set once more 100 ms later through the handler.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					setPlayState(2);
				}
			}, 100);
			break;
		default: {
			// The detail screen opens on page 1 with the track id, or with the music id when the
			// track id is empty; the dialog is dismissed allowing state loss and the activity
			// starts only if baseActivity is set.
			TrialParcelable item = (TrialParcelable) parent.getItemAtPosition(position);
			String trackId = item.getTrackId();
			String musicId = item.getMusicId();
			Intent intent = new Intent(getActivity(), StoreTrackArtistActivity.class);
			intent.putExtra("key_value_select_page", 1);
			if(!TextUtils.isEmpty(trackId)) {
				intent.putExtra("key_value_track_id", trackId);
			} else {
				intent.putExtra("key_value_music_id", musicId);
			}
			dismissAllowingStateLoss();
			if(baseActivity != null) baseActivity.startActivity(intent);
			break;
		}
		}
		actionBusy = true;
	}
	
	@Override
	public void onClick(View view) {
		if(!actionBusy) return;
		actionBusy = false;
		switch(view.getId()) {
		case R.id.trial_select_btn_play:
			setPlayState(2);
			// Play acts on the item at playPosition: with no trial URL it starts a loader as in
			// onItemClick, otherwise it resumes the video view.
			TrialParcelable trial =
					(TrialParcelable) listView.getItemAtPosition(playPosition);
			if(TextUtils.isEmpty(trial.getTrialUrl())) {
				String trackId = trial.getTrackId();
				String musicId = trial.getMusicId();
				if(trackLoadThread != null) trackLoadThread.cancel();
				if(musicLoadThread != null) musicLoadThread.cancel();
				if(!TextUtils.isEmpty(trackId)) {
					trackLoadThread = new TrackLoadThread(trackId, trial);
					trackLoadThread.start();					
				} else if(!TextUtils.isEmpty(musicId)) {
					musicLoadThread = new MusicLoadThread(musicId, trial);
					musicLoadThread.start();
				}
			} else {
				start();
			}
			break;
		case R.id.trial_select_btn_pause:
			setPlayState(2);
			pause();
			break;
		case R.id.trial_select_btn_next:
			if(listView != null) {
				// getCheckedItemPosition returns -1 when no row is checked, so next is then 0, the
				// first row; on the last row next equals getCount() and nothing happens.
				int nextPosition = listView.getCheckedItemPosition() + 1;
				if(nextPosition < listView.getCount()) {
					pause();
					if(videoView != null) {
						videoView.setVisibility(View.INVISIBLE);
						videoView.setVisibility(View.VISIBLE);
					}
					TrialParcelable nextTrial = (TrialParcelable) listView
							.getItemAtPosition(nextPosition);
					String videoUrl = nextTrial.getTrialUrl();
					selectItem(nextTrial, nextPosition);
					updateSeekProgress(0, 0);
					if(!TextUtils.isEmpty(videoUrl)) {
						onTrialUrlsReady(new String[]{videoUrl});
					} else {
						String trackId = nextTrial.getTrackId();
						String musicId = nextTrial.getMusicId();
						if(trackLoadThread != null) trackLoadThread.cancel();
						if(musicLoadThread != null) musicLoadThread.cancel();
						if(!TextUtils.isEmpty(trackId)) {
							trackLoadThread = new TrackLoadThread(trackId, nextTrial);
							trackLoadThread.start();
						} else if(!TextUtils.isEmpty(musicId)) {
							musicLoadThread = new MusicLoadThread(musicId, nextTrial);
							musicLoadThread.start();
						}
					}
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							setPlayState(2);
						}
					}, 100);
				}		
			}
			break;
		// Other ids, such as the close and error buttons, are handled by the base class.
		default: super.onClick(view); break; 
		}
		actionBusy = true;
	}
	
	@Override
	protected void selectItem(TrialParcelable trial, int position) {
		// The base selection runs first; title and artist texts and playPosition are updated only
		// when both the item and baseActivity are non-null.
		super.selectItem(trial, position);
		if(videoView != null) videoView.setVisibility(View.VISIBLE);
    	if(trial != null && baseActivity != null) {
    		Context app = baseActivity.getApplicationContext();
    		if(artistNameText != null) {
	    		trackNameText.setText(MediaUtils.getTrackName(app, trial.getTitle()));
    		}
    		if(artistNameText != null) {
    			artistNameText.setText(MediaUtils.getArtistName(app, trial.getArtist()));
    		}
    		
    		playPosition = position;
    	}
	}
	
	private void onVideoBuffering(VideoEvent event) {
		// Each event handler acts only while the fragment is attached and has an activity, and
		// posts the state change onto the handler instead of calling it directly; buffering,
		// seeking, playing, ended and error all set state 1, and stopped sets 0.
		if(!isDetached() && baseActivity != null) {
			handler.post(new Runnable() {				
				@Override
				public void run() {
					setPlayState(1);
				}
			});
		}
	}

	private void onVideoStopped(VideoEvent event) {
		if(!isDetached() && baseActivity != null) {
			handler.post(new Runnable() {				
				@Override
				public void run() {
					setPlayState(0);
				}
			});
			
		}
	}

	private void onVideoSeeking(VideoEvent event) {
		if(!isDetached() && baseActivity != null) {
			handler.post(new Runnable() {				
				@Override
				public void run() {
					setPlayState(1);
				}
			});
		}
	}

	private void onVideoPlaying(VideoEvent event) {
		if(!isDetached() && baseActivity != null) {
			handler.post(new Runnable() {				
				@Override
				public void run() {
					setPlayState(1);
				}
			});
		}
	}

	private void onVideoEnded(VideoEvent event) {
		if(!isDetached() && baseActivity != null)
			handler.post(new Runnable() {
				@Override
				public void run() {
					setPlayState(1);
				}
			});
	}

	protected void onVideoError(VideoEvent event) {
		// The progress bar is reset at once, while the state change and the not-found toast are
		// posted.
		updateSeekProgress(0, 0);
		if(!isDetached() && baseActivity != null)
			handler.post(new Runnable() {			
				@Override
				public void run() {
					setPlayState(1);
					showToast(baseActivity.getString(R.string.trial_player_notfound_file));
				}
			});
	}
	
	protected void onVideoSizeChanged(VideoEvent event) {
		// Only logs the event's buffer percent; the layout is not changed.
		Logger.logDebug(TAG, "onVideoSizaChaged : percent" + event.getBufferPercent());
	}

	@Override
	protected int getMediaType() {
		// Media type value passed to TrialBaseFragment for this fragment.
		return 1;
	}

}
