/*
 * Suggests up to four artists the user has not registered yet, and lets the user register one,
 * search artists by name or open the registered-artist list. onCreateView binds four slot rows and
 * calls refresh. refresh either redraws the cached candidates or starts a LoadArtistsThread. That
 * thread gathers candidates from played local artists, then server relations of local artists,
 * then the daily ranking, and posts the list to the main thread, where showCandidates fills the
 * rows. The loaded flag and candidates persist across refresh calls until reset clears them. The
 * callback hears about closing, added artists and each candidate redraw.
 */
package jp.alvono.android.store.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.lib.recometalibrary.provider.MediaLibrary;
import jp.alvono.android.store.MenuActivity;
import jp.alvono.android.store.MyPageActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.SearchActivity;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.ArtistRelationRequest;
import jp.alvono.android.store.conn.appfront.v2.request.RankingRequest;
import jp.alvono.android.store.conn.appfront.v2.response.RankingResponse;
import jp.alvono.android.store.conn.appfront.v2.response.RelationResponse;
import jp.alvono.android.store.conn.appfront.v2.response.data.Artist2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Relation;
import jp.alvono.android.store.conn.appfront.v2.response.data.RankingInfo;
import jp.alvono.android.store.fragment.MyArtistRegisterDialogFragment;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.login.LoginLauncher;
import jp.alvono.android.store.media.CmsCursorLoader;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.media.cache.MyArtistManager;
import jp.alvono.android.store.provider.cms.CmsContract;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.util.ReducedSizeImageLoader;
import jp.alvono.android.store.util.TextFormatter;
import jp.alvono.android.store.util.Thumbnail;

public class MyArtistPromotionDialogFragment extends BaseDialogFragment implements
		android.view.View.OnClickListener, BaseDialogFragment.DialogCallback,
		MyArtistRegisterDialogFragment.RegisterListener {

	/**
	 * Four slot ids. Their count is the maximum number of candidates and bounds every loop, and
	 * slot i always shows candidates.get(i).
	 */
	private static final int[] artistItemIds = new int[] {
			R.id.home_myartist_list_item_1, R.id.home_myartist_list_item_2,
			R.id.home_myartist_list_item_3, R.id.home_myartist_list_item_4 };

	/**
	 * Columns read from the artist provider: the loader uses "alvono_artist_id" as the candidate
	 * id and "artist" as the local name.
	 */
	private static final String[] artistProjection = { "_id",
			"artist", "alvono_artist_id" };

	/**
	 * Filled in artistItemIds order in onCreateView, so rows.get(i) belongs to slot
	 * artistItemIds[i].
	 */
	private ArrayList<ArtistRow> rows = new ArrayList<ArtistRow>();
	private LinearLayout group1;
	private LinearLayout group2;
	private RelativeLayout parentFrame;
	private EditText searchEdit;
	private FrameLayout progressView;
	/**
	 * Set by showCandidates. While true, refresh redraws the stored candidates instead of loading
	 * again, until reset clears it.
	 */
	private boolean loaded = false;
	/**
	 * The background loader in progress, or null. cancelLoad flags it and drops the reference.
	 */
	private LoadArtistsThread loadThread;
	private Context context;
	private Activity activity;
	private Handler handler;
	/**
	 * Assigned only on the main thread by showCandidates. onClick maps a tapped slot index
	 * straight into this list.
	 */
	private List<CandidateArtist> candidates;
	private Thumbnail thumbLoader;
	private ReducedSizeImageLoader bitmapLoader;
	/**
	 * Placeholder bitmap decoded at most once and shared by both image loaders, whichever getter
	 * runs first.
	 */
	private Bitmap noImageBitmap;
	/**
	 * The slot container tapped last. onRegisterSucceeded swaps its add icon for the success text.
	 */
	private View clickedView;
	private String title;
	/**
	 * Comes from newInstance, setCallback or, failing those, the target fragment in onCreateView.
	 * It can stay null, so some paths check before use.
	 */
	private DialogActionCallback callback;
	private TextView titleView;

	public static MyArtistPromotionDialogFragment newInstance(String title) {
		MyArtistPromotionDialogFragment f = new MyArtistPromotionDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("key_get_dialog_title", title);
		f.setArguments(bundle);
		return f;
	}

	/**
	 * The callback is held in a field, not in the arguments bundle. Only the title travels in the
	 * arguments.
	 */
	public static MyArtistPromotionDialogFragment newInstance(String title,
			DialogActionCallback callback) {
		MyArtistPromotionDialogFragment f = new MyArtistPromotionDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("key_get_dialog_title", title);
		f.setCallback(callback);
		f.setArguments(bundle);
		return f;
	}

	/**
	 * Only the first non-null callback sticks. A null argument leaves the field open for a later
	 * call.
	 */
	public void setCallback(DialogActionCallback callback) {
		if (this.callback == null) {
			this.callback = callback;
		}
	}

	/**
	 * titleView is null before onCreateView, so an early call only stores the text, and
	 * onCreateView applies it after binding the view.
	 */
	private void setTitle(String title) {
		this.title = title;
		if (titleView != null) {
			titleView.setText(this.title);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The application context serves resources and the login check. The activity is used for
		// the content resolver, intents and API requests.
		context = activity.getApplicationContext();
		this.activity = activity;
		// Bound to the main looper so the loader thread can post UI updates through
		// postCandidates.
		handler = new Handler(this.activity.getMainLooper());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Window features must be requested before the dialog's content is set, so this runs
		// before the view is returned.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		View rootView = inflater.inflate(
				R.layout.include_home_my_artist_promotion_dialog, null);

		rootView.findViewById(R.id.btn_close).setOnClickListener(this);

		titleView = (TextView) rootView.findViewById(R.id.text_title);
		setTitle(getArguments().getString("key_get_dialog_title"));
		// With no callback set, the target fragment is cast. A target that does not implement the
		// interface fails with a clearer message, and a null target leaves callback null.
		try {
			if (callback == null) {
				callback = (DialogActionCallback) getTargetFragment();
			}
		} catch (ClassCastException e) {
			throw new ClassCastException(
					"Calling Fragment must implement DialogActionCallback");
		}
		TextView tv = (TextView) rootView.findViewById(R.id.text_title);
		tv.setText(title);
		rootView.findViewById(R.id.myartist_list_mana_btn).setOnClickListener(
				this);
		progressView = (FrameLayout) rootView
				.findViewById(R.id.home_my_artist_promotion_progress);
		parentFrame = (RelativeLayout) rootView.findViewById(R.id.parent_frame);
		group1 = (LinearLayout) rootView.findViewById(R.id.group_artists_1);
		group2 = (LinearLayout) rootView.findViewById(R.id.group_artists_2);

		// Builds one ArtistRow per slot. Slots 0 and 3 use the panel-gray colors and slots 1 and 2
		// the right-gray ones, and every row starts with its success text hidden.
		for (int i = 0; i < artistItemIds.length; i++) {
			ArtistRow row = new ArtistRow();
			row.container = (RelativeLayout) rootView.findViewById(artistItemIds[i]);
			row.image = (ImageView) row.container.findViewById(R.id.artist_image);
			row.name = (TextView) row.container.findViewById(R.id.artist_name);
			row.addIcon = (ImageView) row.container.findViewById(R.id.img_playlist_add);
			row.successText = (TextView) row.container.findViewById(R.id.text_success_playlist_add);
			row.successText.setVisibility(View.GONE);
			if (i == 0 || i == 3) {
				row.image.setBackgroundColor(context.getResources().getColor(
						R.color.app_home_color_panel_gray));
				row.name.setBackgroundColor(context.getResources().getColor(
						R.color.app_home_color_dark_white_gray));
			} else {
				row.image.setBackgroundColor(context.getResources().getColor(
						R.color.app_home_color_panel_right_gray));
				row.name.setBackgroundColor(context.getResources().getColor(
						R.color.app_home_color_right_white_gray));
			}
			row.container.setOnClickListener(this);
			rows.add(row);
		}

		searchEdit = (EditText) rootView.findViewById(R.id.edit_search);
		rootView.findViewById(R.id.btn_search).setOnClickListener(this);

		// refresh needs progressView and the rows, so it runs only after all views are bound.
		this.refresh();
		// Back notifies the callback and dismisses. Returning true consumes the key, while any
		// other key returns false and keeps default handling.
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean store = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (callback != null) {
						callback.onCloseRequested();
					}
					MyArtistPromotionDialogFragment.this.dismiss();
					store = true;
				}
				return store;
			}
		});
		return rootView;
	}

	@Override
	public void onClick(View view) {
		// Taps on the close, search and manage buttons and on the four slot containers all arrive
		// here, distinguished by view id.
		int id = view.getId();
		switch (id) {
		// Search normalizes the typed text. An empty result does nothing and keeps the dialog
		// open; otherwise it closes and opens SearchActivity limited to ARTIST.
		case R.id.btn_search:
			String query = TextFormatter.normalizeQuery(searchEdit.getText()
					.toString());
			if (!TextUtils.isEmpty(query)) {
				callback.onCloseRequested();
				dismissAllowingStateLoss();
				AnalyticsTracker.getInstance().trackEvent(
						"App_Home",
						"my_artist_card_promotion",
						"click_search", 0);
				Intent intent = new Intent(activity, SearchActivity.class);
				intent.putExtra("query", query);
				intent.putExtra("search_type", 0);
				intent.putExtra("search_conditions", "ARTIST");
				startActivity(intent);
			}
			break;
		// Closing calls reset first so the next showing loads fresh candidates instead of reusing
		// these.
		case R.id.btn_dialog_left:
		case R.id.btn_close:
			reset();
			callback.onCloseRequested();
			dismissAllowingStateLoss();
			break;
		// Ignored while the progress view is visible, so the list page cannot be opened during
		// loading.
		case R.id.myartist_list_mana_btn:
			if (progressView.getVisibility() != View.VISIBLE) {
				callback.onCloseRequested();
				dismissAllowingStateLoss();
				AnalyticsTracker.getInstance().trackEvent(
						"App_Home",
						"my_artist_card_promotion",
						"click_myartist", 0);
				Intent intent = new Intent(getActivity(), MyPageActivity.class);
				intent.setAction("jp.alvono.android.store.MyPageActivity.START_MYARTIST_LIST");
				activity.startActivity(intent);

			}
			break;
		// Any other id is a slot container, matched to its index. Taps on slots without a
		// candidate are ignored; with 2 candidates, tapping item_3 gives i = 2, which is not below
		// 2, so nothing happens.
		default:
			if (candidates != null && !candidates.isEmpty()) {
				int count = candidates.size();
				for (int i = 0; i < artistItemIds.length; i++) {
					if (id == artistItemIds[i]) {
						if (i < count) {
							clickedView = view;
							AnalyticsTracker.getInstance().trackEvent(
									"App_Home",
									"my_artist_card_promotion",
									"click_myartist_add",
									0);
							showRegisterDialog(candidates.get(i));
						}
						break;
					}
				}
			}
			break;
		}
	}

	/**
	 * Cancels a running loader first so at most one thread can post results. Then it redraws
	 * cached candidates or shows progress and starts a new load.
	 */
	public void refresh() {
		if (loadThread != null) {
			cancelLoad();
		}

		if (loaded) {
			showCandidates(candidates);
		} else {
			progressView.setVisibility(View.VISIBLE);
			loadThread = new LoadArtistsThread();
			loadThread.start();
		}
	}

	/**
	 * Resolves resource ids to strings. A null id stays null, including single button entries, so
	 * {cancel, login_go} becomes two strings.
	 */
	private void showCommonDialogFromRes(int what, Integer iconId, Integer title, Integer message,
			Integer[] buttons) {
		String titleText = null, messageText = null;
		String[] buttonTexts;
		if (title != null)
			titleText = context.getString(title);
		if (message != null)
			messageText = context.getString(message);
		if (buttons == null) {
			buttonTexts = null;
		} else {
			buttonTexts = new String[buttons.length];
			for (int i = 0; i < buttons.length; i++) {
				buttonTexts[i] = buttons[i] != null ? context.getString(buttons[i]) : null;
			}
		}
		showCommonDialog(what, iconId, titleText, messageText, buttonTexts);
	}

	/**
	 * Registers this fragment as the DialogCallback under request code what, so onPositive and
	 * onNegative receive it. Cancelling the dialog does nothing extra.
	 */
	private void showCommonDialog(int what, Integer iconId, String title, String message,
			String[] buttons) {
		CommonDialogFragment fragment = CommonDialogFragment.newInstance(iconId, title, message, buttons);
		fragment.setCallback(this, what);
		fragment.setCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		showFragment(fragment);
	}

	/**
	 * Shown with a null tag on the fragment manager returned by getFragmentManager.
	 */
	protected void showFragment(DialogFragment fragment) {
		fragment.show(getFragmentManager(), null);
	}

	/**
	 * A local candidate sets alvonoArtistId, artistName and artworkUrl, and a server candidate
	 * sets only artist. showCandidates, showRegisterDialog and containsCandidate branch on which
	 * is set.
	 */
	private static class CandidateArtist {
		public String artistName;
		public String artworkUrl;
		public String alvonoArtistId;
		public Artist2 artist;
	}

	/**
	 * View holder for one slot: its container, artwork, name, add icon and success text.
	 */
	private static class ArtistRow {
		public RelativeLayout container;
		public ImageView image;
		public TextView name;
		public ImageView addIcon;
		public TextView successText;
	}

	/**
	 * Runs off the main thread doing provider queries and network requests. It reaches the views
	 * only through postCandidates.
	 */
	private class LoadArtistsThread extends Thread {

		/**
		 * Volatile so a cancel from the main thread is seen at the next check in the loop.
		 */
		private volatile boolean cancelled = false;

		@Override
		public void run() {

			// Collects at most four candidates, and each stage stops as soon as the list is full.
			final ArrayList<CandidateArtist> tmp = new ArrayList<CandidateArtist>();
			// Already registered artists. Every stage skips ids found in this list.
			List<MediaParcelable> myArtists = (new MyArtistManager(activity))
					.getAllArtists();
			if (isCancelled())
				return;

			// First candidates: local artists ordered by play count
			Cursor cursor = null;
			try {
				cursor = queryPlayedArtists();
				// Walks played artists in cursor order, skipping empty ids and registered artists.
				// The loop condition stops at four; with A registered and B, C, D, E, F
				// unregistered, it takes B to E.
				if (cursor != null && cursor.getCount() > 0) {
					if (cursor.getCount() > artistItemIds.length) {
					}
					cursor.moveToFirst();
					do {
						if (isCancelled())
							return;
						String myArtistId = cursor.getString(cursor
								.getColumnIndex("alvono_artist_id"));
						if (TextUtils.isEmpty(myArtistId))
							continue;
						if (containsMediaArtist(myArtistId, myArtists))
							continue;
						CandidateArtist candidate = new CandidateArtist();
						candidate.alvonoArtistId = myArtistId;
						candidate.artistName = cursor.getString(cursor
								.getColumnIndex("artist"));
						candidate.artworkUrl = AdvertisingHelper
								.getArtistPhotoUrl(activity, myArtistId);
						tmp.add(candidate);
					} while (cursor.moveToNext()
							&& tmp.size() < artistItemIds.length);
				}
				// Four local candidates are enough, so network stages are skipped. The finally
				// block still closes the cursor after this return.
				if (tmp.size() >= artistItemIds.length) {
					postCandidates(tmp);
					return;
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}

			// Then artists related to the local artists
			try {
				// Second stage: each local artist with an id seeds a relation request, and related
				// artists not yet picked or registered are added. A failed request ends the whole
				// load with what was gathered, skipping the ranking stage.
				cursor = queryAllArtists();
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						if (isCancelled())
							return;

						String myArtistId = cursor
								.getString(cursor
										.getColumnIndex("alvono_artist_id"));
						// Artists already picked as candidates are not used as relation seeds.
						if (!TextUtils.isEmpty(myArtistId)
								&& containsCandidate(myArtistId, tmp))
							continue;
						final ArtistRelationRequest scRequest = new ArtistRelationRequest(
								activity, myArtistId);
						ApiResult result = AppFrontApiHelper.request(activity,
								scRequest);
						if (!(result instanceof RelationResponse)) {
							postCandidates(tmp);
							return;
						}
						RelationResponse responce = (RelationResponse) result;
						List<Relation> artists = responce.getRelations();
						if (artists != null) {
							for (Relation artist : artists) {
								if (isCancelled())
									return;
								if (containsCandidate(artist.artistId, tmp))
									continue;
								if (containsMediaArtist(artist.artistId,
										myArtists))
									continue;
								CandidateArtist candidate = new CandidateArtist();
								candidate.artist = artist.artist;
								tmp.add(candidate);
								// Breaks the inner loop, and the outer loop condition also checks
								// the size, so loading stops at four.
								if (tmp.size() >= artistItemIds.length) {
									break;
								}
							}
						}
					} while (cursor.moveToNext()
							&& tmp.size() < artistItemIds.length);
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}

			// Full after two stages, so the ranking request is not made.
			if (tmp.size() >= artistItemIds.length) {
				postCandidates(tmp);
				return;
			}

			// Finally artists from the daily ranking
			final RankingRequest request = new RankingRequest(activity,
					"DAILY",
					"ALL",
					"ALVONO", 0, 50);
			ApiResult result = AppFrontApiHelper.request(activity, request);
			// On success, unseen artists are added and the response is also cached for the ranking
			// screen before posting. Any other result posts what was gathered.
			if (result instanceof RankingResponse) {
				RankingResponse rankingResponse = (RankingResponse) result;
				List<RankingInfo> artists = rankingResponse.getRankingInfos();
				if (artists != null) {
					for (RankingInfo info : artists) {
						if (isCancelled())
							return;
						// Ranking entries with no music, no artist or no artist id cannot be
						// matched or registered, so they are skipped.
						if (info.music == null || info.music.artist == null
								|| info.music.artist.id == null)
							continue;
						if (containsCandidate(info.music.artist.id, tmp))
							continue;

						if (containsMediaArtist(info.music.artist.id, myArtists))
							continue;
						CandidateArtist candidate = new CandidateArtist();
						candidate.artist = info.music.artist;
						tmp.add(candidate);
						if (tmp.size() >= artistItemIds.length) {
							break;
						}
					}
				}
				cacheDailyRanking(rankingResponse);
				postCandidates(tmp);
				return;
			}

			postCandidates(tmp);
		}

		/**
		 * Prefers artists with plays, most played first. If that gives no rows, it repeats without
		 * the play filter, sort or projection. An IllegalArgumentException from the provider is
		 * logged rather than thrown.
		 */
		private Cursor queryPlayedArtists() {
			Cursor cursor = null;
			try {
				StringBuilder selection = new StringBuilder();
				selection.append("total_play_count")
						.append(" > 0 AND ");
				selection.append("alvono_artist_id").append(
						" is not null");
				StringBuilder sort = new StringBuilder();
				sort.append("total_play_count").append(" DESC");
				cursor = activity.getContentResolver().query(
						MediaLibrary.Audio.Artist.CONTENT_URI, artistProjection,
						selection.toString(), null, sort.toString());
				if (cursor != null && cursor.getCount() > 0) {
					return cursor;
				}
				if (cursor != null) {
					cursor.close();
				}
				// Clears the builder so the fallback selection is not appended to the first one.
				selection.setLength(0);
				selection.append("alvono_artist_id")
						.append(" is not null");
				cursor = activity.getContentResolver().query(
						MediaLibrary.Audio.Artist.CONTENT_URI, null, selection.toString(), null,
						null);
			} catch (IllegalArgumentException e) {
				Logger.logWarningException("MyArtistInfoDialogFragment", e);
			}
			return cursor;
		}

		/**
		 * Unlike queryPlayedArtists, this includes artists never played, so they can still seed
		 * relation requests.
		 */
		private Cursor queryAllArtists() {
			StringBuilder selection = new StringBuilder();
			selection.append("alvono_artist_id").append(
					" is not null");
			StringBuilder sort = new StringBuilder();
			sort.append("total_play_count").append(" DESC");
			return activity.getContentResolver().query(MediaLibrary.Audio.Artist.CONTENT_URI,
					artistProjection, selection.toString(), null,
					sort.toString());
		}

		/**
		 * A null id never matches. Otherwise it scans linearly, comparing against each registered
		 * artist's getMyArtistId.
		 */
		private boolean containsMediaArtist(String myArtistId,
				List<MediaParcelable> myArtists) {
			if (myArtistId == null)
				return false;
			for (MediaParcelable p : myArtists) {
				if (myArtistId.equals(p.getMyArtistId()))
					return true;
			}
			return false;
		}

		/**
		 * A candidate with an alvonoArtistId is compared only by that id, and any other by
		 * artist.id. A null artistId never matches.
		 */
		private boolean containsCandidate(String artistId,
				List<CandidateArtist> candidates) {
			if (artistId == null)
				return false;

			for (CandidateArtist candidate : candidates) {
				if (!TextUtils.isEmpty(candidate.alvonoArtistId)) {
					if (candidate.alvonoArtistId.equals(artistId))
						return true;
					else
						continue;
				}
				if (candidate.artist != null
						&& candidate.artist.id.equals(artistId)) {
					return true;
				}
			}

			return false;
		}

		/**
		 * Replaces the cached DAILY/ALL/ALVONO ranking. Deleting first keeps old rows from mixing
		 * with the new ones, then the fetch time and the new entries are saved.
		 */
		private void cacheDailyRanking(RankingResponse response) {
			StringBuilder selection = new StringBuilder();
			selection.append("term").append("=? AND ");
			selection.append("genre").append("=? AND ");
			selection.append("type").append("=?");
			String[] selectionArgs = { "DAILY", "ALL",
					"ALVONO" };
			activity.getContentResolver().delete(
					CmsContract.RankingContract.CONTENT_URI, selection.toString(),
					selectionArgs);
			CmsCursorLoader.saveRankingTime(
					activity,
					CmsCursorLoader.buildPrefKey("DAILY",
							"ALL", "ALVONO"),
					CmsCursorLoader.currentTimeMillis());
			CmsCursorLoader.saveRanking(activity, "ALVONO",
					50, response,
					"DAILY", "ALL");
		}

		/**
		 * Checked at post time so a cancelled loader never overwrites newer state. A runnable
		 * already posted before cancel still runs.
		 */
		private void postCandidates(final List<CandidateArtist> tmp) {
			if (isCancelled())
				return;

			handler.post(new Runnable() {

				@Override
				public void run() {
					showCandidates(tmp);
				}
			});
		}

		/**
		 * Only sets the flag. The thread exits at its next check, so a request in progress
		 * finishes first.
		 */
		public void cancel() {
			cancelled = true;
		}

		private boolean isCancelled() {
			return cancelled;
		}
	}

	/**
	 * Both buttons dismiss the login confirmation, and only the negative one also starts login
	 * when the host is a MenuActivity.
	 */
	@Override
	public void onPositive(DialogFragment fragment, Bundle data, int requestId) {
		fragment.dismiss();
	}

	@Override
	public void onNegative(DialogFragment fragment, Bundle data, int requestId) {
		fragment.dismiss();
		if (getActivity() instanceof MenuActivity) {
			LoginLauncher.startLogin((MenuActivity) getActivity(), 8);
		}
	}

	@Override
	public void onNeutral(DialogFragment fragment, Bundle data, int requestId) {
	}

	@Override
	public void onDismissed(DialogFragment fragment, Bundle data, int requestId) {
	}

	/**
	 * A logged-out user gets a login confirmation answered through onPositive and onNegative. A
	 * logged-in user gets the register dialog for this candidate, with this fragment as its
	 * listener.
	 */
	private void showRegisterDialog(final CandidateArtist candidate) {
		if (!LoginHelper.isLoggedIn(context)) {
			showCommonDialogFromRes(
					431,
					android.R.drawable.ic_dialog_info, R.string.dialog_title_confirm,
					R.string.myartist_login_confirm, new Integer[] {
							R.string.cancel, R.string.dialog_label_login_go });
		} else {

			MyArtistRegisterDialogFragment f = new MyArtistRegisterDialogFragment();
			Bundle args = new Bundle();

			args.putInt("key_my_artist_state",
					LoginHelper.isLoggedIn(activity) ? MyArtistRegisterDialogFragment.RegisterState.STATE_REGISTER
							.getCode()
							: MyArtistRegisterDialogFragment.RegisterState.STATE_LOGIN
									.getCode());
			if (candidate.artist != null) {
				// Long.valueOf throws NumberFormatException unless the id is a decimal string that
				// fits in a long. Server candidates use artist.id and local ones use
				// alvonoArtistId.
				args.putLong("key_artist_id", Long.valueOf(candidate.artist.id));
				// Server names are a map keyed by language, and only the "ja" entry is used. A
				// null map leaves the name out.
				if (candidate.artist.name != null)
					args.putString("key_artist_name",
							candidate.artist.name.get("ja"));
			} else {
				args.putLong("key_artist_id",
						Long.valueOf(candidate.alvonoArtistId));
				args.putString("key_artist_name", candidate.artistName);
			}
			args.putString("analytics_register_label",
					"HomeFragment");

			f.setArguments(args);
			f.setListener(this);
			// Showing can throw IllegalStateException, for example after the activity saved its
			// state; it is logged and no dialog appears.
			try {
				f.show(getActivity().getSupportFragmentManager(),
						"home_my_artist_register");
			} catch (IllegalStateException e) {
				Logger.logWarningException("MyArtistInfoDialogFragment", e);
			}
		}
	}

	/**
	 * Marks the tapped slot as added by hiding its add icon and showing the success text, but only
	 * when a callback is set.
	 */
	@Override
	public void onRegisterSucceeded(String title, String artistId) {
		if (callback != null) {
			callback.onArtistAdded(title, artistId, true);
			clickedView.findViewById(R.id.img_playlist_add).setVisibility(
					View.GONE);
			clickedView.findViewById(R.id.text_success_playlist_add)
					.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onRegisterFailed(MyArtistManager.ResultCode code, String artistName) {
	}

	/**
	 * Safe to call repeatedly, and dropping the reference lets refresh start a new thread.
	 */
	public void cancelLoad() {
		if (loadThread != null) {
			loadThread.cancel();
			loadThread = null;
		}
	}

	/**
	 * Clearing loaded and candidates makes the next refresh reload from scratch.
	 */
	public void reset() {
		cancelLoad();
		loaded = false;
		if (candidates != null) {
			candidates.clear();
		}
		candidates = null;
	}

	/**
	 * Runs on the main thread. Slots past the count, or whose candidate has neither artist nor id,
	 * become invisible.
	 */
	private void showCandidates(final List<CandidateArtist> result) {
		progressView.setVisibility(View.GONE);
		loaded = true;
		candidates = result;

		int count;
		if (candidates == null || candidates.isEmpty()) {
			for (ArtistRow row : rows) {
				row.container.setVisibility(View.INVISIBLE);
			}
			count = 0;
		} else {
			count = candidates.size();
			for (int i = 0; i < artistItemIds.length; i++) {
				ArtistRow row = rows.get(i);
				if (i < count) {
					CandidateArtist candidate = candidates.get(i);
					row.container.setVisibility(View.VISIBLE);
					row.addIcon.setVisibility(View.VISIBLE);

					if (candidate.artist != null) {
						if (candidate.artist.name != null)
							row.name.setText(candidate.artist.name.get("ja"));
						if (candidate.artist.link != null
								&& !TextUtils.isEmpty(candidate.artist.link
										.get("photo"))) {
							getThumbLoader().display(
									Uri.parse(candidate.artist.link.get("photo")),
									row.image);
						} else {
							row.image.setImageResource(R.drawable.noimage_ar);
						}
					} else if (candidate.alvonoArtistId != null) {
						row.name.setText(MediaUtils.getArtistName(activity,
								candidate.artistName));
						if (!TextUtils.isEmpty(candidate.artworkUrl)) {
							getBitmapLoader().display(
									Uri.parse(candidate.artworkUrl), row.image);
						} else {
							row.image.setImageResource(R.drawable.noimage_ar);
						}
					} else {
						row.container.setVisibility(View.INVISIBLE);
					}
				} else {
					row.container.setVisibility(View.INVISIBLE);
				}
			}
		}
		// Visibility follows the candidate count, not the visible rows. With 2, group1 shows,
		// group2 is gone and the frame becomes MATCH_PARENT; with 0, both groups are gone.
		group2.setVisibility(count >= 3 ? View.VISIBLE : View.GONE);
		group1.setVisibility(count >= 1 ? View.VISIBLE : View.GONE);
		ViewGroup.LayoutParams params = parentFrame.getLayoutParams();
		if(group2.getVisibility() == View.GONE) {
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		} else {
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		parentFrame.setLayoutParams(params);
		if (callback != null) {
			callback.onCandidatesChanged();
		}
	}

	/**
	 * Within this class, onCloseRequested runs before each dismissal, onArtistAdded after
	 * registration and onCandidatesChanged after every redraw.
	 */
	public static interface DialogActionCallback {
		public void onCloseRequested();

		public void onItemSelected(String artistId);

		public void onArtistAdded(String artistName, String artistId, boolean isSuccess);

		public void onCandidatesChanged();

		public void onRefreshRequested();

		public void onManageRequested();
	}

	/**
	 * Server artwork uses this loader, created lazily. It is synchronized on the fragment so the
	 * shared placeholder is decoded only once, with size taken from the thumbnail dimension.
	 */
	private Thumbnail getThumbLoader() {
		synchronized (this) {
			if (thumbLoader == null) {
				if (noImageBitmap == null) {
					noImageBitmap = BitmapFactory.decodeResource(
							context.getResources(), R.drawable.noimage_ar);
				}
				thumbLoader = new Thumbnail(noImageBitmap);
				thumbLoader
						.setSize(context
								.getResources()
								.getDimensionPixelSize(
										R.dimen.app_home_myartist_info_thumb_size));
			}
		}
		return thumbLoader;
	}

	/**
	 * Local artwork URLs use this loader, built the same way as getThumbLoader and sharing its
	 * placeholder.
	 */
	private ReducedSizeImageLoader getBitmapLoader() {
		synchronized (this) {
			if (bitmapLoader == null) {
				if (noImageBitmap == null) {
					noImageBitmap = BitmapFactory.decodeResource(
							activity.getResources(), R.drawable.noimage_ar);
				}
				bitmapLoader = new ReducedSizeImageLoader(activity,
						noImageBitmap);
				bitmapLoader
						.setSize(context
								.getResources()
								.getDimensionPixelSize(
										R.dimen.app_home_myartist_info_thumb_size));
			}
		}
		return bitmapLoader;
	}
}
