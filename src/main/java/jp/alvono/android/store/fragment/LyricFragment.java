/*
 * Shows lyrics for the playing track on a player page and lets the user request lyrics that were
 * not found. Lifecycle callbacks, page selection and media-service events all funnel into
 * refreshTrack. It merges SessionState values with the event's and returns early when nothing
 * changed. Only while the fragment is resumed and its page selected does it store the new track
 * fields and choose between the unsupported notice, a power-saving prompt, a reconnect button or a
 * search. startLyricSearch keeps one search client at a time, and searchListener fills the header
 * or shows an error, caching the matched id so a repeat search asks by id. The fragment also
 * serves as the lyrics view's playback control, forwarding seeks to the media service on a worker
 * thread.
 */
package jp.alvono.android.store.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.zennedor.lyrimokit.LyrimoClient;
import jp.co.zennedor.lyrimokit.LyrimoClientBuilder;
import jp.co.zennedor.lyrimokit.LyrimoClientListener;
import jp.co.zennedor.lyrimokit.LyrimoError;
import jp.co.zennedor.lyrimokit.LyrimoLyricsMode;
import jp.co.zennedor.lyrimokit.LyrimoLyricsParam;
import jp.co.zennedor.lyrimokit.LyrimoSong;
import jp.co.zennedor.lyrimokit.LyrimoView;
import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.MusicPlayerActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.SessionState;
import jp.alvono.android.store.util.StoreDialogs;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.media.JacketImageLoader;
import jp.alvono.android.store.media.MediaFileRemover;
import jp.alvono.android.store.mediaservice.MediaServiceAction;
import jp.alvono.android.store.mediaservice.MediaServiceEvent;
import jp.alvono.android.store.mediaservice.IMediaService;

/**
 * lyric fragment
 *
 */
public class LyricFragment extends BasePlayerFragment implements View.OnClickListener,
		MediaController.MediaPlayerControl {

	private static final String TAG = LyricFragment.class.getSimpleName();

    /**
     * Lyrics error status that means no lyrics exist. searchListener shows the not-found error
     * with the request button for it, and the reconnect button for any other status.
     */
    public static final Integer notFoundStatus = 5;

	private LinearLayout loadingGroup;
	private LinearLayout errorGroup;
    private ImageView jacketImage;
	private Button connectButton;
	private Button reconnectButton;
	private Button requestButton;
	private TextView unsupportedText;
	private TextView errorTitle;
	private TextView errorMessage;
	private Context appContext;
	private JacketImageLoader jacketLoader;

	private Bundle savedState;

	private View headerView;
	private TextView titleText;
	private TextView artistText;
	private TextView writerText;
	private TextView composerText;
	private LyrimoView lyricsView;
	private LyrimoClient searchClient;
    private LyrimoClient requestClient;
    private List<LyrimoSong> lyricsSongs;

    private LyricCache lyricCache;
    /**
     * Track fields from the last refreshTrack that was accepted. The next call compares against
     * them to skip redundant searches; clearTrackInfo sets them to null.
     */
    private String trackId = "";
    private String trackPath = "";
    private String title = "";
    private String artist = "";
	private int totalTime = 0;
	/**
	 * Values captured when a search starts, so the result is cached under what was actually
	 * searched even if the track fields change before the result arrives.
	 */
	private String searchTitle;
	private String searchArtist;
	private int searchTime = 0;
	/**
	 * Read from default preferences in onViewCreated, defaulting to true; when false, refreshTrack
	 * shows only the unsupported text.
	 */
	private boolean supportedLyric = true;
	/**
	 * refreshTrack stores a track and searches only while this is true. It is carried across
	 * recreation through the saved state.
	 */
	private boolean pageSelected = false;


	/**
	 * Shows the connection error title with the reconnect button, then hides the request button
	 * that showError just made visible, so only retry is offered.
	 */
	private void showReconnect() {
		hideStatusViews();
		showError(false);
		if (reconnectButton != null) {
			reconnectButton.setVisibility(View.VISIBLE);
		}
		if ( requestButton != null){
			requestButton.setVisibility( View.GONE );
		}
	}

	/**
	 * onViewCreated reads the show-lyric flag from these arguments directly, so instances should
	 * come from this factory rather than the bare constructor.
	 */
	static LyricFragment onStateUpdated(boolean _lyric) {
		LyricFragment fragment = new LyricFragment();
		Bundle args = new Bundle();
		args.putBoolean("key_show_lyric", _lyric);
		fragment.setArguments(args);
		return fragment;
	}


    @Override
	public void onAttach(Activity _activity) {
		super.onAttach(_activity);
		// The application context is used throughout for resources, preferences, strings and the
		// lyrics client builder.
		appContext = _activity.getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater _inflater, ViewGroup _container, Bundle _savedInstanceState) {
		View view = _inflater.inflate(R.layout.fragment_lyric, null);
		bindViews(view);

		return view;
	}

	@Override
	public void onViewCreated(View _view, Bundle _savedInstanceState) {
		super.onViewCreated(_view, _savedInstanceState);
		Resources res = appContext.getResources();
		// 画像ロード準備
		int jacketSize = res.getDimensionPixelSize(R.dimen.library_jacket_image_size);
		// Placeholder bitmap and square target size for the jacket loader.
		Bitmap noImgBmp = BitmapFactory.decodeResource(res, R.drawable.noimage_music_l);
		jacketLoader = new JacketImageLoader(appContext, noImgBmp, jacketSize, jacketSize);
		SharedPreferences sp;
		sp = PreferenceManager.getDefaultSharedPreferences(appContext);
		supportedLyric = sp.getBoolean("key_supported_lyric", true);

		if (_savedInstanceState != null) {
			pageSelected = _savedInstanceState.getBoolean("key_page_selected");
		}
		Bundle bundle = getArguments();
		// Searches immediately only when the page is selected and the show-lyric flag is true in
		// the arguments or the saved state. onSaveInstanceState always writes true, so after
		// recreation the saved page flag alone decides.
		if (((bundle.containsKey("key_show_lyric") && bundle.getBoolean("key_show_lyric"))
				|| (_savedInstanceState != null && _savedInstanceState.containsKey("key_show_lyric")
				&& _savedInstanceState.getBoolean("key_show_lyric")))
				&& pageSelected) {
			refreshTrack(null);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle _outState) {
		_outState.putBoolean("key_show_lyric", true);
		_outState.putBoolean("key_page_selected", pageSelected);
		super.onSaveInstanceState(_outState);
	}

    @Override
	public void onStart() {
		super.onStart();
	}

    @Override
	public void onResume() {
		super.onResume();
		// Re-checks the track on each resume. refreshTrack returns early when nothing changed, so
		// coming back to the same track does not search again.
		if (pageSelected) {
			refreshTrack(null);
		}
	}

    @Override
	public void onDestroyView() {

		if (connectButton != null) {
			connectButton.setOnClickListener(null);
		}
		if (reconnectButton != null) {
			reconnectButton.setOnClickListener(null);
		}

		// Cancels the in-flight search before the views that its listener fills are released
		// below.
		if (searchClient != null) {
			searchClient.cancel();
		}
		if (lyricsView != null) {
			lyricsView.removeAllViews();
		}
		loadingGroup = null;
		errorGroup = null;
        jacketImage = null;
		connectButton = null;
		reconnectButton = null;
		unsupportedText = null;
		errorTitle = null;
		errorMessage = null;
		searchClient = null;
		savedState = null;
		lyricsSongs = null;
		lyricsView = null;
		headerView = null;
		titleText = null;
		artistText = null;
		writerText = null;
		composerText = null;
		requestButton = null;
		if ( requestButton != null ){
			requestButton.setOnClickListener(null);
		}
		requestButton = null;
		if (requestClient != null) {
			requestClient.cancel();
		}
		StoreDialogs.isShowing = false;

		super.onDestroyView();
	}

	@Override
	public void onClick(View _view) {
		int viewId = _view.getId();
		switch (viewId) {
		// Falls through on purpose. lyricsRequested lets refreshTrack get past the eco-mode check.
		case R.id.lyric_button_connect:
			((MusicPlayerActivity) getActivity()).lyricsRequested = true;
			// リロード処理へ移動する
		case R.id.lyric_button_reconnect: {
			// trackIdが同一の場合はrefreshTrackでreturnしてしまうので削除する。
			trackId = null;
			refreshTrack(null);
		}
		break;
		case R.id.lyric_button_request: {
            AnalyticsTracker.getInstance().trackEvent(
                    "Player_Lyric",
                    "item_click",
                    "lyric_request",
                    0);
			// Placeholder artist names appear as a dash only in the dialog text. This local
			// shadows the field, so sendLyricsRequest still sends the original artist.
			final String artist = this.artist.equals("<unknown>") || this.artist.equals("不明なアーティスト") ? "-" : this.artist;

			Dialog requestDialog = StoreDialogs.showDialog(getActivity(), appContext
						.getString(R.string.player_lyric_dialog_title), appContext.getString(
						R.string.player_lyric_dialog_message, title, artist, SessionState.getAlbumName()), appContext
						.getString(R.string.player_lyric_dialog_btn), appContext.getString(R.string.cancel),
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
                            AnalyticsTracker.getInstance().trackEvent(
                                    "Player_Lyric",
                                    "item_click",
                                    "lyric_request_dialog_send",
                                    0);

							sendLyricsRequest();
							// Disabling the button after sending limits each track to one request.
							// onPlayingChanged and setPageSelected enable it again.
							setRequestEnabled(false);
						}
					});
			// The view event is logged only when showDialog returned a dialog that is actually
			// showing.
			if (requestDialog != null && requestDialog.isShowing()) {
                AnalyticsTracker.getInstance().trackEvent(
                        "Player_Lyric",
                        "view",
                        "lyric_request_dialog",
                        0);
			}
		}
		break;
		}
	}

	/**
	 * Does nothing once onDestroyView has cleared the button reference.
	 */
	public void setRequestEnabled(boolean _enabled) {
		if (requestButton != null) {
			requestButton.setEnabled(_enabled);
		}
	}

	/**
	 * lyric request
	 */
	private void sendLyricsRequest() {
		// Request-type call carrying title, artist, album and the duration as a decimal string.
		// The album is skipped when SessionState reports the "-" placeholder.
		LyrimoLyricsParam param = new LyrimoLyricsParam(LyrimoLyricsParam.RequestType.REQUEST);
		param.setTitle(title);
		param.setArtist(artist);
		String albumName = SessionState.getAlbumName();
		if (!albumName.equals("-")) {
			param.setAlbum(albumName);
		}
		param.setTime(String.valueOf(totalTime));
		param.setIdType(LyrimoLyricsParam.IdType.LYRICS_ID);

		LyrimoClientBuilder builder = AdvertisingHelper.createLyrimoClient(appContext, lyricsView, param);
		builder.setLyrimoClientListener(requestListener);

		requestClient = builder.create();
		requestClient.execute();
	}

	/*
	 * (非 Javadoc)
	 * @see jp.alvono.android.store.fragment.BasePlayerFragment#onFullUpdate(jp.alvono.android.store.mediaservice.MediaServiceEvent)
	 */
	@Override
	protected void onFullUpdate(MediaServiceEvent _event) {
		super.onFullUpdate(_event);
		refreshTrack(_event);
	}

	/*
	 * (非 Javadoc)
	 * @see jp.alvono.android.store.fragment.BasePlayerFragment#onPlayingChanged(jp.alvono.android.store.mediaservice.MediaServiceEvent)
	 */
	@Override
	protected void onPlayingChanged(MediaServiceEvent _event) {
		super.onPlayingChanged(_event);
		refreshTrack(_event);
		// A new track re-enables the request button that an earlier request disabled.
		setRequestEnabled(true);
	}

	private void bindViews(View _view) {
		loadingGroup = (LinearLayout)_view.findViewById(R.id.lyric_group_loading);
		errorGroup = (LinearLayout)_view.findViewById(R.id.lyric_group_error);
		connectButton = (Button)_view.findViewById(R.id.lyric_button_connect);
		reconnectButton = (Button)_view.findViewById(R.id.lyric_button_reconnect);

		unsupportedText = (TextView)_view.findViewById(R.id.lyric_text_unsupported);
		errorTitle = (TextView)_view.findViewById(R.id.lyric_error_title);
		errorMessage = (TextView)_view.findViewById(R.id.lyric_error_message);
		requestButton = (Button)_view.findViewById(R.id.lyric_button_request);
		connectButton.setOnClickListener(this);
		reconnectButton.setOnClickListener(this);
		requestButton.setOnClickListener(this);

		setupHeader(_view);
	}

	private void setupHeader(View view) {
		// The header is inflated separately and attached to the lyrics view as its header, so the
		// song details show with the lyrics.
		headerView = LayoutInflater.from(appContext).inflate(R.layout.fragment_lyric_header_item, null);
		lyricsView = (LyrimoView) view.findViewById(R.id.lyrics);

		// 再生時、停止時、シーク時の操作に関する連携(必須)
		lyricsView.setPlayback(this);
        jacketImage = (ImageView)headerView.findViewById(R.id.lyric_image_jacket);
		titleText = (TextView) headerView.findViewById(R.id.text_title);
		artistText = (TextView) headerView.findViewById(R.id.text_artist);
		writerText = (TextView) headerView.findViewById(R.id.text_writer);
		composerText = (TextView) headerView.findViewById(R.id.text_composer);

		lyricsView.addHeaderView(headerView);
        configureLyricsView();

		// Created per view, so each recreated view starts with an empty cache.
		lyricCache = new LyricCache();
	}

	private void configureLyricsView() {
		// Initial mode only; startLyricSearch switches between LINE and TEXT for each search.
		lyricsView.setLyricsMode(LyrimoLyricsMode.LINE);
		lyricsView.setGravity(Gravity.LEFT);
	}

	private void startLyricSearch(MediaServiceEvent _event) {
		// Keeps a single search alive: the pending client is cancelled before the new one replaces
		// it.
		if (searchClient != null) {
			searchClient.cancel();
			searchClient = null;
		}
		searchTitle = title;
		searchArtist = artist;
		searchTime = totalTime;
		// 前の歌詞リストをクリア
		lyricsSongs = null;
		// LINE mode when an album name is known, TEXT mode when the album is the "-" placeholder.
		String albumName = SessionState.getAlbumName();
		if (!albumName.equals("-")) {
			lyricsView.setLyricsMode(LyrimoLyricsMode.LINE);
		} else {
			lyricsView.setLyricsMode(LyrimoLyricsMode.TEXT);
		}
		LyrimoLyricsParam param = new LyrimoLyricsParam(LyrimoLyricsParam.RequestType.SEARCH);

		// A cache hit switches to a direct lyrics lookup by the stored id. A miss searches by
		// exact title and artist, plus exact album when one is known. Both branches send the
		// duration only when it is nonzero; for example, totalTime 0 leaves the time unset.
		String id = lyricCache.find(title, artist, totalTime);
		if (id != null) {
			param.setRequestType(LyrimoLyricsParam.RequestType.LYRICS);
			param.setIdType(LyrimoLyricsParam.IdType.MSC_ID);
			param.setId(id);
			if (totalTime != 0) {
				param.setTime(String.valueOf(totalTime));
			}
		} else {
			param.setTitle(title);
			param.setTitleFullMatch(true);
			param.setArtist(artist);
			if (!albumName.equals("-")) {
				param.setAlbum(albumName);
				param.setAlbumFullMatch(true);
			}
			if (totalTime != 0) {
				param.setTime(String.valueOf(totalTime));
			}
		}

		LyrimoClientBuilder builder = AdvertisingHelper.createLyrimoClient(appContext, lyricsView, param);
		builder.setLyrimoClientListener(searchListener);
		searchClient = builder.create();
		searchClient.execute();
	}

	/**
	 * Results of startLyricSearch. A returned song fills the header and caches its id; a null
	 * result or any exception while filling shows the not-found error.
	 */
	private LyrimoClientListener searchListener = new LyrimoClientListener() {

		@Override
		public void onCompleted(Object _result) {
			hideStatusViews();
			LyrimoSong song = (LyrimoSong) _result;

			try {
				if (song != null) {
					String artist = song.getArtist();
					String lyricist = song.getLyricist();
					String composer = song.getComposer();

					// The title comes from the track field, while the artist shown comes from the
					// song the search returned (the local shadows the field).
					titleText.setText(title);
					artistText.setText(artist);
					if (!TextUtils.isEmpty(lyricist)) {
						writerText.setText(appContext.getString(R.string.player_lyric_msg_lyricist) + lyricist);
						writerText.setVisibility(View.VISIBLE);
					} else {
						writerText.setVisibility(View.GONE);
					}
					if (!TextUtils.isEmpty(composer)) {
						composerText.setText(appContext.getString(R.string.player_lyric_msg_composer) + composer);
						composerText.setVisibility(View.VISIBLE);
					} else {
						composerText.setVisibility(View.GONE);
					}
					headerView.setVisibility(View.VISIBLE);
					lyricsView.setVisibility(View.VISIBLE);
					if (loadingGroup != null) {
						loadingGroup.setVisibility(View.GONE);
					}
					// Cached under the searched values rather than the current fields, so the key
					// matches what find receives the next time the same track is searched.
					lyricCache.add(searchTitle, searchArtist, song.getMscId(), searchTime);
				} else {
					showError(true);
				}
			} catch (Exception e) {
				showError(true);
			}
		}

		@Override
		public void onError(LyrimoError _error) {
			// Not-found offers the request button through showError. Every other status offers
			// reconnect.
			if (_error.getResultStatusCode() == notFoundStatus) {
				showError(true);
			} else {
				showReconnect();
			}
		}

		@Override
		public void onCancelled() {
		}
	};

	private void refreshTrack(MediaServiceEvent _event) {

		try {
			// Compares the previous trackPath with the new track path before the fields are
			// overwritten below. The jacket is reloaded only when this changes.
			boolean loadImage = !TextUtils.equals(trackPath, SessionState.getTrackPath());
			String trackId_ = SessionState.getTrackId();
			String trackPath_ = SessionState.getTrackPath();
			String title_ = SessionState.getTrackTitle();
			String artist_ = SessionState.getArtistName();
			int totalTime_ = SessionState.getTotalTime();

			// SessionState values take priority. Event values fill only empty strings and a zero
			// duration.
			if (_event != null) {
				if ( TextUtils.isEmpty( trackId_ ) ){
					trackId_ = _event.getTrackId();
				}

				if (TextUtils.isEmpty(trackPath_)) {
					trackPath_ = _event.getTrackPath();
				}
				if ( TextUtils.isEmpty( title_ ) ){
					title_ = _event.getTitle();
				}
				if (TextUtils.isEmpty(artist_)) {
					artist_ = _event.getArtist();
				}
				if (totalTime_ == 0) {
					totalTime_ = _event.getTotalTime();
				}
			}
			// Nothing changed, so the current display stays and no duplicate search starts.
			// TextUtils.equals treats two nulls as equal, so cleared fields still match a session
			// that reports nulls.
			if (TextUtils.equals(trackId_, trackId) && TextUtils.equals(trackPath_, trackPath)
					&& TextUtils.equals(title_, title) && TextUtils.equals(artist_, artist)
					&& (totalTime_ == totalTime)) {
				return;
			}
			// When the page is not visible and selected, clearTrackInfo nulls the fields. The next
			// selected refresh then sees a change and searches again.
			if (isResumed() && pageSelected) {
				trackId = trackId_;
				trackPath = trackPath_;
				title = title_;
				artist = artist_;
				totalTime = totalTime_;

				// loadImage was computed before the fields were overwritten, so it reflects a path
				// change.
				if (loadImage) {
					loadJacket();
				}

				SharedPreferences sp;
				sp = PreferenceManager.getDefaultSharedPreferences(appContext);

				// Checks run in order: unsupported, then power saving (eco preference off and not
				// asked for through the connect button), then missing title or artist, which
				// offers reconnect. Otherwise the loading view shows and the search starts.
				if (!supportedLyric) {
					hideStatusViews();
					unsupportedText.setVisibility(View.VISIBLE);
				} else if (!sp.getBoolean("key_eco_auto_lyrics", true) && !((MusicPlayerActivity)getActivity()).lyricsRequested) {
					hideStatusViews();
					errorGroup.setVisibility(View.VISIBLE);
					errorTitle.setText(R.string.player_lyric_msg_power_saving_title);
					errorMessage.setText(R.string.player_lyric_msg_power_saving);
					errorMessage.setVisibility(View.VISIBLE);
					connectButton.setVisibility(View.VISIBLE);
				} else if (TextUtils.isEmpty(title) || TextUtils.isEmpty(artist)) {
					showReconnect();
				} else {
					hideStatusViews();
					if (loadingGroup != null) {
						loadingGroup.setVisibility(View.VISIBLE);
					}
					startLyricSearch(_event);
				}
			} else {
				clearTrackInfo();
			}
		} catch (Exception e) {
			// Covers failures anywhere above. For example, an empty or non-numeric trackId makes
			// Long.valueOf in loadJacket throw, which lands here and offers reconnect.
			showReconnect();
		}
	}

	/**
	 * Hides every status view and the lyrics view so callers can show just the one they need. The
	 * header, connect button and unsupported text are left as they are.
	 */
	private void hideStatusViews() {
		if (loadingGroup != null) {
			loadingGroup.setVisibility(View.GONE);
		}
		if (errorGroup != null) {
			errorGroup.setVisibility(View.GONE);
		}

		if (reconnectButton != null) {
			reconnectButton.setVisibility(View.GONE);
		}
		if (lyricsView != null) {
			lyricsView.setVisibility(View.GONE);
		}
		if ( requestButton != null ){
			requestButton.setVisibility(View.GONE);
		}

	}

	/**
	 * エラー表示
	 */
	private void showError(boolean notFound) {
		if (headerView != null) {
			headerView.setVisibility(View.GONE);
			titleText.setText("");
			artistText.setText("");
			writerText.setText("");
			composerText.setText("");
		}
		if (errorGroup != null) {
			errorGroup.setVisibility(View.VISIBLE);
		}
		if (errorTitle != null) {
			if (notFound) {
				errorTitle.setText(R.string.player_lyric_msg_error_title_1);
			} else {
				errorTitle.setText(R.string.player_lyric_msg_error_title_2);
			}
			errorTitle.setVisibility(View.VISIBLE);
		}
		if (errorMessage != null) {
			errorMessage.setVisibility(View.GONE);
		}
		if (connectButton != null) {
			connectButton.setVisibility(View.GONE);
		}
		if (reconnectButton != null) {
			reconnectButton.setVisibility(View.GONE);
		}
		if (requestButton != null) {
			requestButton.setVisibility(View.VISIBLE);
		}

		if (lyricsView != null) {
			lyricsView.setVisibility(View.GONE);
		}

		if (loadingGroup != null) {
			loadingGroup.setVisibility(View.GONE);
		}
	}

	private void loadJacket() {
		// Looks the track up by its numeric id. With no media or no art URL, the jacket keeps its
		// current image and visibility.
		MediaParcelable media = MediaFileRemover.loadMediaParcelable(appContext, Long
				.valueOf(trackId).longValue());

		if (media != null) {
			String albumArt_url = media.getAlbumArt();
			if (!TextUtils.isEmpty(albumArt_url)) {
				Uri jacketUri = null;

				// A content: string is parsed as a URI as is; any other path is converted to a
				// file URI through MediaUtils.
				if (albumArt_url.startsWith("content")) {
					jacketUri = Uri.parse(albumArt_url);
				} else {
					jacketUri = MediaUtils.toFileUri(appContext, albumArt_url);
				}
				jacketImage.setVisibility(View.VISIBLE);
				jacketLoader.display(jacketUri, jacketImage);

			}
		}
	}


    private final LyrimoClientListener requestListener = new LyrimoClientListener() {
        @Override
        public void onCompleted(Object _result) {
            showToast(appContext.getString(R.string.player_lyric_request_send));
        }

        @Override
        public void onError(LyrimoError _error) {
            showToast(appContext.getString(R.string.player_lyric_request_send_failed));
        }

        @Override
        public void onCancelled() {
        }
    };


    @Override
	public void seekTo(int _pos) {
		sendSeek(_pos);
	}

	@Override
	public void start() {
		play();
	}

	/**
	 * Runs the binder call off the calling thread. The action asks the service to seek to _pos and
	 * play; a RemoteException is only logged.
	 */
	private void sendSeek(final int _pos) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				IMediaService service = ((BaseActivity)(getActivity())).getMediaServiceInterface();
				if (service != null) {
					try {
						// 10: seek action
						MediaServiceAction action = new MediaServiceAction(MediaServiceAction.SEEK_TO_PLAY);
						action.setSeekTime(_pos);
						service.sendAction(action);
					} catch (RemoteException e) {
						Logger.logErrorException(TAG, e);
					}
				}
			}
		}).start();
	}

    /**
     * Selecting refreshes and re-enables the request button. Deselecting only clears the flag; the
     * next refreshTrack then clears the track fields.
     */
    public synchronized void setPageSelected(boolean _selected) {
		pageSelected = _selected;
		if (pageSelected) {
			refreshTrack(null);
			 setRequestEnabled(true);
		}
	}

	/**
	 * Blanks the header text and hides the jacket while keeping its space. Nulling the fields
	 * makes the next accepted refresh see a change and reload the jacket.
	 */
	private void clearTrackInfo() {
		if (titleText != null) {
			titleText.setText(null);
		}
		if (artistText != null) {
			artistText.setText(null);
		}
		if (writerText != null) {
			writerText.setText(null);
		}
		if (composerText != null) {
			composerText.setText(null);
		}

		if (jacketImage != null) {
			jacketImage.setVisibility(View.INVISIBLE);
		}

		trackId = null;
		trackPath = null;
		title = null;
		artist = null;
		totalTime = 0;
	}

	@Override
	public String getTitle(){
		return appContext.getString(R.string.fragment_player_title);
	}
	@Override
	public boolean hasTitle(){
		return false;
	}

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

	/**
	 * Audio session and buffer always report 0. Position, duration and playing state come from
	 * SessionState instead.
	 */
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
		return SessionState.getCurrentTime();
	}

	@Override
	public int getDuration() {
		return SessionState.getTotalTime();
	}

	@Override
	public boolean isPlaying() {
		return SessionState.isPlaying();
	}

	/**
	 * In-memory list of found ids keyed by title, artist and duration, searched linearly. add
	 * ignores a key already present, so the first id stored for a key is kept.
	 */
	private class LyricCache {
		private class CacheEntry {
			String title;
			String artist;
			String mscId;
			int time;
		}

		private ArrayList<CacheEntry> entries = new ArrayList<CacheEntry>();

		public void add(String _title, String _artist, String _id, int _time) {
			String id = find(_title, _artist, _time);
			if (id == null) {
				CacheEntry entry = new CacheEntry();
				entry.title = _title;
				entry.artist = _artist;
				entry.mscId = _id;
				entry.time = _time;
				entries.add(entry);
			}
		}


		/**
		 * Returns the id of the first entry that matches all three values exactly, or null when
		 * none does.
		 */
		public String find(String _title, String _artist, int _time) {
			String id = null;
			for (CacheEntry entry : entries) {
				if (entry.title.equals(_title) && entry.artist.equals(_artist) && entry.time == _time) {
					id = entry.mscId;
					break;
				}
			}

			return id;
		}


	}

}
