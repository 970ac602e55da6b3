/*
 * Shows the playlist list, with fixed entry rows placed after the playlists for two generated
 * mixes, rating groups and several track-history lists. A loader started with id 6 delivers media
 * items. Items of type 5 fill the adapter, and the rest decide which rating rows toTrackIds
 * rebuilds as list footers. Two more loader chains build the mixes. For a logged-in user, the
 * artist list is refreshed only when its last successful update was before today, and a mix
 * playlist is then created from it. Each mix's id, artist names and thumbnails are kept in default
 * shared preferences. Rename and delete act on the row at contextMenuPosition through dialog
 * callbacks keyed by request codes 414 and 415, and library broadcasts trigger a reload.
 */
package jp.alvono.android.store.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import jp.alvono.android.lib.recometalibrary.provider.MediaLibraryHelper;
import jp.alvono.android.store.LibraryActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.RecoApplication;
import jp.alvono.android.store.adapter.PlaylistItemAdapter;
import jp.alvono.android.store.conn.appfront.v2.response.data.Member;
import jp.alvono.android.store.dialog.MixDescriptionDialogFragment;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.media.MyArtistLoader;
import jp.alvono.android.store.media.MyArtistMixLoader;
import jp.alvono.android.store.media.TodaysMixLoader;
import jp.alvono.android.store.media.cache.MyArtistManager;
import jp.alvono.android.store.media.cache.PlaylistRepository;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.MediaUtils;
import jp.alvono.android.store.util.StoreDialogs;
import jp.alvono.android.store.util.TextFormatter;

/**
 * プレイリストを表示するフラグメントクラスです。
 */
public class PlaylistFragment extends LibraryFragment
{
    // /////////////////////////////////////////////////////////////////////////
    // Constants
    // /////////////////////////////////////////////////////////////////////////
    public static final String TAG16 = PlaylistFragment.class.getSimpleName();

    // /////////////////////////////////////////////////////////////////////////
    // Members
    // /////////////////////////////////////////////////////////////////////////
    private View headingFooter;

    /**
     * Each footer field holds the view that is currently attached to the list, so toTrackIds can
     * remove it before adding a fresh one. clearViews sets all of them to null when the view is
     * destroyed.
     */
    private View myArtistMixFooter;

    private View todaysMixFooter;

    /**
     * Despite its name, addNewPlaylistHeader adds this view as a list header, not a footer.
     * onListItemClick compares the clicked view against it to start creating a new playlist.
     */
    private View newPlaylistFooter;

    private View quickPlaylistFooter;

    private View recentListenFooter;

    private View wellListenFooter;

    private View recentDownloadedTrackFooter;

    private View recentDownloadedVideoFooter;

    /**
     * The five rating footers are created only when the loaded media contains a matching rating
     * marker, so any of them may be null. The null checks in toTrackIds and onListItemClick depend
     * on that.
     */
    private View rating5Footer;

    private View rating4Footer;

    private View rating3Footer;

    private View rating2Footer;

    private View rating1Footer;

    /**
     * Created in onActivityCreated and set to null by clearViews. onMediaLoaded and
     * reloadPlaylistList return early while it is null, so no list work happens between
     * onDestroyView and the next onActivityCreated.
     */
    private PlaylistItemAdapter adapter;

    /**
     * Formats the current day, without zero padding on month or day, for the today's mix title. It
     * is used both in the footer label and in the title passed to LibraryActivity.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/M/d");

    /**
     * Set to true once a today's mix playlist has been saved. openTodaysMix treats a true flag as
     * openable even when no playlist id is stored yet.
     */
    public boolean todaysMixReady = false;

    /**
     * Set to true when a usable artist mix exists, either freshly saved or still current.
     * openMyArtistMix uses it together with the stored playlist id to choose between opening the
     * mix and showing the description dialog.
     */
    public boolean myArtistMixReady = false;

    /**
     * Marks that the user tapped the artist mix row. Background loads call openMyArtistMix too,
     * but it returns at once unless this flag is set, so the mix only opens in answer to a tap.
     * The flag is cleared before the open is attempted.
     */
    private boolean pendingMixOpen = false;

    /**
     * Text box of the rename dialog that is open right now. It is shared with
     * EditDialogClickListener and with the 415 handlers in onPositive and onNegative, and it is
     * set to null whenever a rename finishes or is cancelled.
     */
    private EditText editText;

    private AlertDialog editDialog;

    private int editRequestCode = -1;

    @Override
    public void onLoadFinished(Loader<List<MediaParcelable>> loader, List<MediaParcelable> mediaParcelables)
    {
        // Results from loader id 6, started in onStart with this fragment as its callbacks, arrive
        // here and are passed on unchanged.
        onMediaLoaded(loader, mediaParcelables);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The inherited inflater is saved here because every footer and header builder below
        // inflates its row with it.
        this.inflater = inflater;
        View root = inflater.inflate(R.layout.fragment_playlist, container, false);
        assignListContainerIds(root);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The header is added here, before onActivityCreated sets the adapter, because older
        // ListView versions accept header views only before an adapter is attached. The header
        // count it raises is also passed to the adapter.
        addNewPlaylistHeader();
        // Registered here and unregistered in onDestroyView, so the receiver lives exactly as long
        // as the view.
        registerLibraryReceiver();
        getListView().setFocusable(false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        getListView().setOnTouchListener(this);
        setEmptyText("");
        // headerCount already includes the new-playlist header added in onViewCreated, so the
        // adapter gets the offset between list positions and its own rows.
        adapter = new PlaylistItemAdapter(getActivity(), R.layout.adapter_playlist_item, headerCount);
        setListAdapter(adapter);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Refreshes rows built from data that may have changed while the fragment was stopped,
        // before the full reload below.
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }

        // Each start reloads the list from scratch. The list is hidden and the adapter detached
        // and emptied, then loader 6 is restarted with a target_flag of 6. onMediaLoaded
        // re-attaches the adapter and shows the list again.
        if (adapter != null)
        {
            setListShown(false);
            setListAdapter(null);
            adapter.clear();
            // restartLoader discards any earlier loader 6, so every onStart delivers fresh data
            // rather than a cached result.
            Bundle args = new Bundle(1);
            args.putInt("target_flag", 6);
            getActivity().getSupportLoaderManager().restartLoader(6, args, this);
        }

        // Both mixes are checked on every start. Each load method skips work when its data is
        // current or when its loader is already running.
        loadTodaysMix();
        loadMyArtistMix();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The navigation update broadcast refreshes the mixes only while the fragment is resumed.
        // onPause unregisters the receiver, which keeps register and unregister calls paired.
        final IntentFilter filter = new IntentFilter("jp.alvono.android.store.fragment.NavigationFragment.UPDATE_NAVIGATION");
        LocalBroadcastManager.getInstance(context).registerReceiver(navigationReceiver, filter);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Matches the registration in onResume. LocalBroadcastManager keeps a receiver until it is
        // removed.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(navigationReceiver);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        clearViews();

        // The receiver is a global registration on context, so it must be removed here. Setting
        // the field to null stops a second unregister call, which Android rejects with
        // IllegalArgumentException.
        if (mediaReceiver != null)
        {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    @Override
    public void onMediaLoaded(final Loader<List<MediaParcelable>> loader, final List<MediaParcelable> mediaList)
    {
        super.onMediaLoaded(loader, mediaList);

        // After onDestroyView, clearViews has set adapter to null. A load that finishes then is
        // ignored.
        if (adapter == null)
        {
            return;
        }

        List<MediaParcelable> ratingList = new ArrayList<MediaParcelable>();
        MediaParcelable parcelable;

        // Splits the result in place. Type 5 items go into the adapter, and every other item moves
        // to ratingList and is removed from mediaList through the iterator. For example, a list
        // [type 5, type -104, type 5] leaves two adapter rows and a one-item ratingList.
        for (Iterator<MediaParcelable> it = mediaList.iterator(); it.hasNext();)
        {
            parcelable = it.next();

            if (parcelable.getMediaType() == 5)
            {
                adapter.add(parcelable);
            }
            else
            {
                ratingList.add(parcelable);
                // Removing through the iterator keeps the loop valid while the list is changed.
                // Afterwards mediaList holds only the items that were added to the adapter.
                it.remove();
            }
        }

        // The stored list is the filtered one, holding only adapter items and none of the rating
        // markers.
        this.mediaList = mediaList;
        // Rebuilds every footer row. Rating footers appear only for the markers collected above.
        toTrackIds(ratingList);
        setListAdapter(adapter);

        adapter.notifyDataSetChanged();
        // The list is shown again only when the fragment is visible. Otherwise it stays hidden
        // from the reset in onStart or reloadPlaylistList.
        if (isVisible())
        {
            setListShown(true);
        }
    }

    @Override
    public void updateMember(Member member, boolean isPremium)
    {
        // A membership change can change login state, so the artist mix path is re-evaluated. The
        // member and premium arguments are not used.
        loadMyArtistMix();
    }

    private BroadcastReceiver navigationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if ("jp.alvono.android.store.fragment.NavigationFragment.UPDATE_NAVIGATION".equals(intent.getAction()))
            {
                // Posting through handler defers both loads until after onReceive returns, instead
                // of running them inside broadcast dispatch.
                handler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        loadTodaysMix();
                        loadMyArtistMix();
                    }
                });
            }
        }
    };

    // /////////////////////////////////////////////////////////////////////////
    // home
    // /////////////////////////////////////////////////////////////////////////
    /**
     * Check stale.
     * @return true if data is too old.
     */
    private boolean isMyArtistListStale()
    {
        // A stored time of zero means no successful artist-list refresh has been recorded, so it
        // counts as stale. Otherwise the list is stale once the calendar day of the last save has
        // passed.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long lastUpdateTime = prefs.getLong("key_home_myartist_list_last_update_time", 0L);
        return (lastUpdateTime == 0L ? true : isBeforeToday(lastUpdateTime));
    }

    private void loadMyArtistMix()
    {
        if (LoginHelper.isLoggedIn(context))
        {
            // When logged in, a stale list first refreshes the artist list through loader 0, and
            // myArtistLoaderCallbacks then carries on to loadMyArtistPlaylist. A current list goes
            // straight to loadMyArtistPlaylist. Both paths are posted to handler.
            if (isMyArtistListStale())
            {
                handler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        // The check runs inside the posted task because the fragment may be
                        // detached by the time the task runs, and getLoaderManager needs an
                        // attached fragment.
                        if (isAdded())
                        {
                            final Loader<Pair<MyArtistManager.ResultCode, List<MediaParcelable>>> loader = getLoaderManager().getLoader(0);

                            // A non-null loader means a refresh is already running.
                            // onMyArtistLoaded destroys the loader when it finishes, so a later
                            // call can start a new one.
                            if (loader == null)
                            {
                                Bundle args = new Bundle();
                                args.putInt("target_flag", 13);
                                getLoaderManager().restartLoader(0, args, myArtistLoaderCallbacks);
                            }
                        }
                    }
                });
            }
            else
            {
                handler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        loadMyArtistPlaylist();
                    }
                });
            }
            // Clearing the not-logged-in label lets openMyArtistMixCached track the logged-in
            // label. It is cleared right away, before the posted task runs.
            setNotLoginMixUrl(null);
        }
        else
        {
            // When logged out, openMyArtistMix shows the login description only if a tap is
            // pending. The not-logged-in label is then recorded for view tracking.
            openMyArtistMix();
            setNotLoginMixUrl("playlist_view_myartist_mix_notlogin");
        }
    }

    private boolean isTodaysMixStale()
    {
        // The mix counts as stale when no id is stored (-1), when the repository no longer has
        // that playlist, or when the playlist's creation date falls before today.
        long playlistId = getTodaysMixPlaylistId();

        if (playlistId != -1L)
        {
            MediaParcelable playlist = new PlaylistRepository(context).getPlaylistById(String.valueOf(playlistId));

            if (playlist != null)
            {
                // The creation date is converted with Long.valueOf and read as epoch milliseconds
                // by isBeforeToday.
                return isBeforeToday(Long.valueOf(playlist.getPlaylistCreateDate()));
            }
        }

        return true;
    }

    private void loadTodaysMix()
    {
        if (isTodaysMixStale())
        {
            if (isAdded())
            {
                // Loader 2 is started only if none is running. onMixLoaded destroys it afterwards,
                // so the next stale check can start it again. The old playlist id, possibly -1,
                // goes to TodaysMixLoader in its arguments.
                final Loader<List<MediaParcelable>> loader = getLoaderManager().getLoader(2);

                if (loader == null)
                {
                    Bundle args = new Bundle();
                    args.putLong("old_playlist_id", getTodaysMixPlaylistId());
                    getLoaderManager().restartLoader(2, args, mixLoaderCallbacks);
                }
            }
        }
    }

    private boolean isBeforeToday(long dateLong)
    {
        // Compares calendar year and day of year in the default time zone and ignores the time of
        // day. For example, last year with any day gives true, and the same year with day of year
        // 199 against today's 200 gives true. Earlier today, or any future date, gives false.
        Calendar currentTime = Calendar.getInstance();
        Calendar dateTime = Calendar.getInstance();
        dateTime.setTimeInMillis(dateLong);

        return ((currentTime.get(Calendar.YEAR) > dateTime.get(Calendar.YEAR)) || ((currentTime.get(Calendar.YEAR) == dateTime.get(Calendar.YEAR) && currentTime
                .get(Calendar.DAY_OF_YEAR) > dateTime.get(Calendar.DAY_OF_YEAR))));
    }

    private void loadMyArtistPlaylist()
    {
        // A stale mix is rebuilt through loader 1, with the previous id passed along. A current
        // mix is marked ready and opened, and openMyArtistMix only goes ahead if the user tapped
        // the row.
        if (isMyArtistMixStale())
        {
            if (isAdded())
            {
                final Loader<List<MediaParcelable>> loader = getLoaderManager().getLoader(1);

                if (loader == null)
                {
                    Bundle args = new Bundle();
                    args.putLong("old_playlist_id", getMyArtistMixPlaylistId(context));
                    getLoaderManager().restartLoader(1, args, mixLoaderCallbacks);
                }
            }
        }
        else
        {
            myArtistMixReady = true;
            openMyArtistMix();
        }
    }

    public boolean isMyArtistMixStale()
    {
        // Same staleness rule as isTodaysMixStale, but it reads the artist mix playlist id through
        // the static getter.
        long playlistId = getMyArtistMixPlaylistId(context);

        if (playlistId != -1L)
        {
            MediaParcelable playlist = new PlaylistRepository(context).getPlaylistById(String.valueOf(playlistId));

            if (playlist != null)
            {
                return isBeforeToday(Long.valueOf(playlist.getPlaylistCreateDate()));
            }
        }

        return true;
    }

    private LoaderManager.LoaderCallbacks<Pair<MyArtistManager.ResultCode, List<MediaParcelable>>> myArtistLoaderCallbacks = new LoaderManager.LoaderCallbacks<Pair<MyArtistManager.ResultCode, List<MediaParcelable>>>()
                                                                                     {
                                                                                         @Override
                                                                                         public Loader<Pair<MyArtistManager.ResultCode, List<MediaParcelable>>> onCreateLoader(int id,
                                                                                                 Bundle args)
                                                                                         {
                                                                                             // Only id 0 with a target_flag present (not the -1
                                                                                             // default) produces a loader. Any other request
                                                                                             // returns null.
                                                                                             if (id == 0 && args.getInt("target_flag", -1) > -1)
                                                                                             {
                                                                                                 return new MyArtistLoader(getActivity(), args);
                                                                                             }
                                                                                             return null;
                                                                                         }

                                                                                         @Override
                                                                                         public void onLoadFinished(
                                                                                                 Loader<Pair<MyArtistManager.ResultCode, List<MediaParcelable>>> loader,
                                                                                                 Pair<MyArtistManager.ResultCode, List<MediaParcelable>> result)
                                                                                         {
                                                                                             onMyArtistLoaded(loader, result);
                                                                                         }

                                                                                         @Override
                                                                                         public void onLoaderReset(
                                                                                                 Loader<Pair<MyArtistManager.ResultCode, List<MediaParcelable>>> loader)
                                                                                         {

                                                                                         }

                                                                                         public void onMyArtistLoaded(final Loader<Pair<MyArtistManager.ResultCode, List<MediaParcelable>>> loader,
                                                                                                 final Pair<MyArtistManager.ResultCode, List<MediaParcelable>> response)
                                                                                         {
                                                                                             // The loader is destroyed before anything else, so
                                                                                             // the getLoader(0) check in loadMyArtistMix lets the
                                                                                             // next refresh start.
                                                                                             getLoaderManager().destroyLoader(loader.getId());

                                                                                             // On failure from MyArtistLoader the last update
                                                                                             // time is not saved, so the list is seen as stale
                                                                                             // again next time. The mix is still built from
                                                                                             // whatever data exists. On success the time is saved
                                                                                             // first, which makes the list current for the rest
                                                                                             // of the day.
                                                                                             if (response.first != MyArtistManager.ResultCode.SUCCESS
                                                                                                     && (loader instanceof MyArtistLoader))
                                                                                             {
                                                                                                 loadMyArtistPlaylist();
                                                                                             }
                                                                                             else
                                                                                             {
                                                                                                 saveLastUpdateTime();
                                                                                                 loadMyArtistPlaylist();
                                                                                             }
                                                                                         }

                                                                                         private void saveLastUpdateTime()
                                                                                         {
                                                                                             SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                                                                                             // commit writes synchronously, so a staleness check
                                                                                             // right after this sees the new time.
                                                                                             prefs.edit().putLong("key_home_myartist_list_last_update_time", System.currentTimeMillis()).commit();
                                                                                         }
                                                                                     };

    /**
     * MyArtist Mixプレイリストとトゥデイズミックスプレイリスト用Loader.
     */
    private LoaderManager.LoaderCallbacks<List<MediaParcelable>> mixLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<MediaParcelable>>()
                                                                      {
                                                                          @Override
                                                                          public Loader<List<MediaParcelable>> onCreateLoader(int id, Bundle args)
                                                                          {
                                                                              // Ids 1 and 2 map to the artist mix and today's mix
                                                                              // loaders. Any other id gets null.
                                                                              Loader<List<MediaParcelable>> loader = null;

                                                                              switch (id)
                                                                              {
                                                                                  case 1:
                                                                                      loader = new MyArtistMixLoader(context, args);
                                                                                      break;

                                                                                  case 2:
                                                                                      loader = new TodaysMixLoader(context, args);
                                                                                      break;
                                                                              }

                                                                              return loader;
                                                                          }

                                                                          @Override
                                                                          public void onLoadFinished(Loader<List<MediaParcelable>> loader, List<MediaParcelable> items)
                                                                          {
                                                                              onMixLoaded(loader, items);
                                                                          }

                                                                          @Override
                                                                          public void onLoaderReset(Loader<List<MediaParcelable>> arg0)
                                                                          {

                                                                          }

                                                                          public void onMixLoaded(Loader<List<MediaParcelable>> loader, final List<MediaParcelable> items)
                                                                          {
                                                                              // Destroying the finished loader clears the slot
                                                                              // that loadMyArtistPlaylist and loadTodaysMix check
                                                                              // with getLoader.
                                                                              getLoaderManager().destroyLoader(loader.getId());

                                                                              if (loader instanceof MyArtistMixLoader)
                                                                              {
                                                                                  if (items != null && !items.isEmpty())
                                                                                  {
                                                                                      // A mix counts as usable only if items came back and
                                                                                      // the loader reports a created playlist. The ready
                                                                                      // flag, the saved preferences and the open attempt
                                                                                      // all run in a task posted to handler.
                                                                                      final MediaParcelable playlist = ((MyArtistMixLoader)loader).getCreatedPlaylist();

                                                                                      if (playlist != null)
                                                                                      {
                                                                                          handler.post(new Runnable() {
                                                                                              @Override
                                                                                              public void run()
                                                                                              {
                                                                                                  myArtistMixReady = true;
                                                                                                  saveMyArtistMix(new PlaylistRepository(context), Long.valueOf(playlist.getPlaylistId()), items);
                                                                                                  openMyArtistMix();
                                                                                              }
                                                                                          });

                                                                                          // The tracking label depends on the number of
                                                                                          // tracks. For example, 11 items record the image
                                                                                          // label, while 12 or more record the plain label.
                                                                                          // This label is committed right away, before the
                                                                                          // posted save runs.
                                                                                          if (items.size() < 12)
                                                                                          {
                                                                                              setMyArtistMixUrl("playlist_view_myartist_mix_image");
                                                                                          }
                                                                                          else
                                                                                          {
                                                                                              setMyArtistMixUrl("playlist_view_myartist_mix");
                                                                                          }
                                                                                      }
                                                                                      else
                                                                                      {
                                                                                          // プレイリスト作成に失敗
                                                                                          handler.post(new Runnable() {
                                                                                              @Override
                                                                                              public void run()
                                                                                              {
                                                                                                  myArtistMixReady = false;
                                                                                                  openMyArtistMix();
                                                                                              }
                                                                                          });
                                                                                          // Without a created playlist the mix is marked not
                                                                                          // ready. openMyArtistMix then shows the description
                                                                                          // dialog on a pending tap, unless an older mix id is
                                                                                          // still stored.
                                                                                          setMyArtistMixUrl("playlist_view_myartist_mix_nodata");
                                                                                      }
                                                                                  }
                                                                                  else
                                                                                  {
                                                                                      // エラー
                                                                                      handler.post(new Runnable() {
                                                                                          @Override
                                                                                          public void run()
                                                                                          {
                                                                                              myArtistMixReady = false;
                                                                                              openMyArtistMix();
                                                                                          }
                                                                                      });
                                                                                      setMyArtistMixUrl("playlist_view_myartist_mix_nodata");
                                                                                  }
                                                                              }
                                                                              else if (loader instanceof TodaysMixLoader)
                                                                              {
                                                                                  if (items != null && !items.isEmpty())
                                                                                  {
                                                                                      // Same pattern as the artist mix, but no open call
                                                                                      // follows, because today's mix opens only from a tap
                                                                                      // on its row.
                                                                                      final MediaParcelable playlist = ((TodaysMixLoader)loader).getPlaylist();

                                                                                      if (playlist != null)
                                                                                      {
                                                                                          handler.post(new Runnable() {
                                                                                              @Override
                                                                                              public void run()
                                                                                              {
                                                                                                  todaysMixReady = true;
                                                                                                  saveTodaysMix(new PlaylistRepository(context), Long.valueOf(playlist.getPlaylistId()), items);
                                                                                              }
                                                                                          });

                                                                                          // For example, 9 items record the today's mix image
                                                                                          // label, and 10 or more record the plain label.
                                                                                          if (items.size() < 10)
                                                                                          {
                                                                                              setTodaysMixUrl("playlist_view_todays_mix_image");
                                                                                          }
                                                                                          else
                                                                                          {
                                                                                              setTodaysMixUrl("playlist_view_todays_mix");
                                                                                          }
                                                                                      }
                                                                                      else
                                                                                      {
                                                                                          // プレイリスト作成に失敗
                                                                                          todaysMixReady = false;
                                                                                          // When no playlist was created, or nothing was
                                                                                          // loaded, the ready flag is set to false directly
                                                                                          // rather than posted, and the no-data label is
                                                                                          // recorded.
                                                                                          setTodaysMixUrl("playlist_view_todays_mix_nodata");
                                                                                      }
                                                                                  }
                                                                                  else
                                                                                  {
                                                                                      // エラー
                                                                                      todaysMixReady = false;
                                                                                      setTodaysMixUrl("playlist_view_todays_mix_nodata");
                                                                                  }
                                                                              }
                                                                          }
                                                                      };

    public void openTodaysMixCached()
    {
        // Tracks a view only when a today's mix label has been stored by onMixLoaded.
        if (getTodaysMixUrl() != null)
        {
            trackMixView(getTodaysMixUrl());
        }
    }

    public void openMyArtistMixCached()
    {
        // When logged in, the artist mix label is tracked only once the not-logged-in label has
        // been cleared, which loadMyArtistMix does.
        if (LoginHelper.isLoggedIn(context))
        {
            if (getMyArtistMixUrl() != null && getNotLoginMixUrl() == null)
            {
                trackMixView(getMyArtistMixUrl());
            }
        }
        else
        {
            // When logged out, the not-logged-in label is filled in if it is missing, so a view is
            // always tracked.
            if (getNotLoginMixUrl() == null)
            {
                setNotLoginMixUrl("playlist_view_myartist_mix_notlogin");
            }
            trackMixView(getNotLoginMixUrl());
        }
    }

    public void setMyArtistMixUrl(String url)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RecoApplication.getAppContext());
        // These label setters and getters use the application context, so they work even when the
        // fragment is detached. A null value passed to putString removes the key, which is how
        // setNotLoginMixUrl(null) clears its label.
        prefs.edit().putString("playlist_view_myartist_mix", url).commit();
    }

    public void setTodaysMixUrl(String url)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RecoApplication.getAppContext());
        prefs.edit().putString("playlist_view_todays_mix", url).commit();
    }

    public String getMyArtistMixUrl()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RecoApplication.getAppContext());
        return prefs.getString("playlist_view_myartist_mix", null);
    }

    public String getTodaysMixUrl()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RecoApplication.getAppContext());
        return prefs.getString("playlist_view_todays_mix", null);
    }

    public void trackMixView(String url)
    {
        if (!TextUtils.isEmpty(url) && tracker != null)
        {
            // Empty or null labels are skipped, as is a missing tracker. The label is passed as
            // the second argument with a fixed category, "view" and a value of 0.
            tracker.trackEvent("Mix_Playlist", url, "view", 0);
        }
    }

    public String getNotLoginMixUrl()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RecoApplication.getAppContext());
        return prefs.getString("playlist_view_myartist_mix_notlogin", null);
    }

    public void setNotLoginMixUrl(String url)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RecoApplication.getAppContext());
        prefs.edit().putString("playlist_view_myartist_mix_notlogin", url).commit();
    }

    private void saveTodaysMix(PlaylistRepository repo, long playlistId, List<MediaParcelable> items)
    {
        // Artists in this resource array are left out of the mix summary. Matching ignores case
        // and uses the normalized artist name.
        String[] secretArtists = context.getResources().getStringArray(R.array.recommend_filter_artist);

        String first = null;
        LinkedHashSet<String> artistNames = new LinkedHashSet<String>();
        int totalCount = items.size();

        for (int i = 0; i < totalCount; i++)
        {
            MediaParcelable parcel = items.get(i);

            String artistName = TextFormatter.normalize(parcel.getArtistName());
            // First pass: until a thumbnail is chosen, an item is skipped if its normalized artist
            // is empty or it has no album art. So the thumbnail comes from the first
            // filter-passing item that has art. After that, items without art can still add names.
            // The loop stops at three names.
            if (TextUtils.isEmpty(artistName) || (first == null && TextUtils.isEmpty(parcel.getAlbumArt())))
            {
                continue;
            }

            // For example, take artists X (no art), Y (art), Y, Z and W, with none filtered. X is
            // skipped, Y sets the thumbnail, the second Y adds nothing, and Z and W complete the
            // set {Y, Z, W}.
            boolean passFilter = true;
            for (String secret : secretArtists)
            {
                if (artistName.equalsIgnoreCase(secret))
                {
                    passFilter = false;
                    break;
                }
            }

            if (passFilter)
            {
                if (first == null)
                {
                    first = parcel.getAlbumArt();
                }

                // The raw artist name is stored, not the normalized one. The LinkedHashSet drops
                // duplicates and keeps the order of first appearance.
                artistNames.add(parcel.getArtistName());
                if (3 <= artistNames.size())
                {
                    break;
                }
            }
        }

        // Second pass, only when there is no thumbnail or fewer than three names. It fills names
        // from any item, whether or not it has art, skipping empty and filtered artists and those
        // already in the set, until three are collected.
        if (first == null || artistNames.size() < 3)
        {
            for (int i = 0; i < totalCount; i++)
            {
                MediaParcelable parcel = items.get(i);

                String artistName = TextFormatter.normalize(parcel.getArtistName());
                if (TextUtils.isEmpty(artistName) || artistNames.contains(artistName))
                {
                    continue;
                }

                boolean passFilter = true;
                for (String secret : secretArtists)
                {
                    if (artistName.equalsIgnoreCase(secret))
                    {
                        passFilter = false;
                        break;
                    }
                }

                if (passFilter)
                {
                    if (artistNames.size() < 3)
                    {
                        artistNames.add(parcel.getArtistName());
                    }
                    else
                    {
                        break;
                    }
                }
            }
        }

        // Names are mapped through MediaUtils.getArtistName and joined with the connector
        // resource. The trailing connector is cut off with substring. With no names at all, the
        // summary stays an empty string.
        String connector = context.getString(R.string.home_playlist_artist_names_connector);
        String names = "";
        if (artistNames.size() > 0)
        {
            StringBuilder sb = new StringBuilder();
            for (String artist : artistNames)
            {
                if (!TextUtils.isEmpty(artist))
                {
                    artist = MediaUtils.getArtistName(context, artist);
                }

                sb.append(artist).append(connector);
            }
            names = sb.substring(0, sb.length() - connector.length());
        }

        // The thumbnail can be null when no filter-passing item had album art.
        storeTodaysMixPrefs(playlistId, names, first);
    }

    private void saveMyArtistMix(PlaylistRepository repo, long playlistId, List<MediaParcelable> items)
    {
        LinkedHashSet<String> artistNames = new LinkedHashSet<String>();
        String[] thumbs = new String[3];

        int totalCount = items.size();
        for (int index = 0; index < totalCount; index++)
        {
            // Collects the first three distinct artist names in list order. The loop breaks when
            // the third new name is added, so fewer than three names remain when the list runs out
            // first.
            if (artistNames.add(items.get(index).getArtistName()) && artistNames.size() == 3)
            {
                break;
            }
        }

        // アーティスト画像
        int arrayIndex = 0;
        // Thumbnail slots follow the order of artistNames. Each slot gets the album art of that
        // artist's first item with non-empty art, and stays null if there is none.
        for (String artistName : artistNames)
        {
            for (int index = 0; index < totalCount; index++)
            {
                MediaParcelable parcel = items.get(index);
                if (thumbs[arrayIndex] == null && TextUtils.equals(artistName, parcel.getArtistName()) && !TextUtils.isEmpty(parcel.getAlbumArt()))
                {
                    thumbs[arrayIndex] = parcel.getAlbumArt();
                    break;
                }
            }
            // The index advances for every artist, even without a thumbnail, so slot i always
            // belongs to the i-th name.
            arrayIndex++;
        }

        // Same join as in saveTodaysMix. For names A, B and C with connector c, the builder holds
        // AcBcCc, and removing the last connector gives AcBcC.
        String connector = context.getString(R.string.home_playlist_artist_names_connector);
        StringBuilder sb = new StringBuilder();
        int index = 0;
        for (String artist : artistNames)
        {
            if (!TextUtils.isEmpty(artist))
            {
                artist = MediaUtils.getArtistName(context, artist);
            }

            sb.append(artist).append(connector);
            index++;
        }
        // The index counted above equals the number of names and is stored as the artist count.
        String names = sb.substring(0, sb.length() - connector.length());
        storeMyArtistMixPrefs(playlistId, names, index, thumbs);
    }

    private void storeMyArtistMixPrefs(long playlistId, String artistNames, int artistCount, String[] thumbnails)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Written in a single commit, so the id, names, count and thumbnails are always saved
        // together. A null thumbnail removes that key.
        prefs.edit().putLong("key_home_myartist_mix_playlist_id", playlistId)
                .putString("key_home_myartist_mix_artist_names", artistNames)
                .putInt("key_home_myartist_mix_artist_count", artistCount)
                .putString("key_home_myartist_mix_thumbnail_1", thumbnails[0])
                .putString("key_home_myartist_mix_thumbnail_2", thumbnails[1])
                .putString("key_home_myartist_mix_thumbnail_3", thumbnails[2]).commit();
    }

    private void storeTodaysMixPrefs(long playlistId, String artistNames, String thumbnail)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Stores the id that getTodaysMixPlaylistId and isTodaysMixStale read back, along with the
        // summary shown when the mix is opened.
        prefs.edit().putLong("key_home_todays_mix_playlist_id", playlistId)
                .putString("key_home_todays_mix_artist_names", artistNames)
                .putString("key_home_todays_mix_thumbnail", thumbnail).commit();
    }

    // /////////////////////////////////////////////////////////////////////////
    // Rating Footers
    // /////////////////////////////////////////////////////////////////////////
    private void toTrackIds(List<MediaParcelable> mediaList)
    {
        // Every footer from the previous load is removed first. toTrackIds runs on each load, and
        // without this removal the rows would pile up as duplicates.
        if (rating5Footer != null)
        {
            getListView().removeFooterView(rating5Footer);
        }

        if (rating4Footer != null)
        {
            getListView().removeFooterView(rating4Footer);
        }

        if (rating3Footer != null)
        {
            getListView().removeFooterView(rating3Footer);
        }

        if (rating2Footer != null)
        {
            getListView().removeFooterView(rating2Footer);
        }

        if (rating1Footer != null)
        {
            getListView().removeFooterView(rating1Footer);
        }

        if (quickPlaylistFooter != null)
        {
            getListView().removeFooterView(quickPlaylistFooter);
        }

        if (recentListenFooter != null)
        {
            getListView().removeFooterView(recentListenFooter);
        }

        if (wellListenFooter != null)
        {
            getListView().removeFooterView(wellListenFooter);
        }

        if (recentDownloadedTrackFooter != null)
        {
            getListView().removeFooterView(recentDownloadedTrackFooter);
        }

        if (recentDownloadedVideoFooter != null)
        {
            getListView().removeFooterView(recentDownloadedVideoFooter);
        }

        if (headingFooter != null)
        {
            getListView().removeFooterView(headingFooter);
        }

        if (myArtistMixFooter != null)
        {
            getListView().removeFooterView(myArtistMixFooter);
        }

        if (todaysMixFooter != null)
        {
            getListView().removeFooterView(todaysMixFooter);
        }

        // 見出し表示
        addHeadingFooter();

        // Footers appear in the order they are added. The heading comes first, then the two mixes,
        // any rating rows, and then the fixed history lists.
        addMyArtistMixFooter();
        addTodaysMixFooter();

        // 評価曲
        addRatingFooters(mediaList);

        // あとで聴く
        addQuickPlaylistFooter();

        // 最近再生した曲
        addRecentListenFooter();

        // よく聴く曲
        addWellListenFooter();

        // 最近DLした曲
        addRecentDownloadedFooter();

        // 最近DLしたMV
        addRecentVideoFooter();
    }

    private void addRatingFooters(List<MediaParcelable> mediaList)
    {
        // Adds one rating footer for each marker found, from -105 for five stars down to -101 for
        // one star. Other media types are ignored.
        if (mediaList != null)
        {
            for (MediaParcelable parceable : mediaList)
            {
                switch (parceable.getMediaType())
                {
                    case -105:
                        addRating5Footer();
                        break;

                    case -104:
                        addRating4Footer();
                        break;

                    case -103:
                        addRating3Footer();
                        break;

                    case -102:
                        addRating2Footer();
                        break;

                    case -101:
                        addRating1Footer();
                        break;
                }
            }
        }
    }

    /**
     * Left empty, so nothing is set as empty-list text, including the call in onActivityCreated.
     */
    @Override
    public void setEmptyText(CharSequence text)
    {

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // The new-playlist header first shows a mix confirmation until the
        // key_mix_playlist_confirm preference becomes true, and after that goes straight to the
        // playlist type choice.
        if (newPlaylistFooter == v)
        {
            if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_mix_playlist_confirm", false))
            {
                showPlaylistMixConfirm();
            }
            else
            {
                showPlaylistTypeChoice(true);
            }
        }
        else
        {
            if (todaysMixFooter == v)
            {
                openTodaysMix();
            }

            if (myArtistMixFooter == v)
            {
                // The tap is recorded before loading, so whichever path of loadMyArtistMix ends in
                // openMyArtistMix actually opens the mix or its description.
                pendingMixOpen = true;
                loadMyArtistMix();
            }

            if (quickPlaylistFooter == v)
            {
                addFragment(PlaylistTrackFragment.newInstanceForType(1, context.getString(R.string.quick_playlist)));
            }
            else if (recentListenFooter == v)
            {
                addFragment(PlaylistTrackFragment.newInstanceForType(2, context.getString(R.string.recent_listen_track)));
            }
            else if (wellListenFooter == v)
            {
                addFragment(PlaylistTrackFragment.newInstanceForType(3, context.getString(R.string.well_listen_track)));
            }
            else if (recentDownloadedTrackFooter == v)
            {
                addFragment(PlaylistTrackFragment.newInstanceForType(4, context.getString(R.string.recent_downloaded_track)));
            }
            else if (recentDownloadedVideoFooter == v)
            {
                addFragment(PlaylistTrackFragment.newInstanceForType(5, context.getString(R.string.recent_downloaded_video)));
            }
            else if (rating5Footer == v)
            {
                addFragment(PlaylistTrackFragment.newInstanceForType(6, context.getString(R.string.rating_5)));
            }
            else if (rating4Footer == v)
            {
                addFragment(PlaylistTrackFragment.newInstanceForType(7, context.getString(R.string.rating_4)));
            }
            else if (rating3Footer == v)
            {
                addFragment(PlaylistTrackFragment.newInstanceForType(8, context.getString(R.string.rating_3)));
            }
            else if (rating2Footer == v)
            {
                addFragment(PlaylistTrackFragment.newInstanceForType(9, context.getString(R.string.rating_2)));
            }
            else if (rating1Footer == v)
            {
                addFragment(PlaylistTrackFragment.newInstanceForType(10, context.getString(R.string.rating_1)));
            }
            else
            {
                // Playlist rows are reached through buttons on their context menu. The clicked
                // view's id picks delete, rename or info, and any other view falls back to the
                // superclass.
                MediaParcelable parceable = (MediaParcelable)l.getItemAtPosition(position);
                switch (v.getId())
                {
                    case R.id.spinner_delete:
                        // Request code 414 marks the delete confirmation. The title is truncated
                        // to a length taken from an integer resource, and the delete itself runs
                        // in onNegative under 414.
                        showCommonDialog(
                                414,
                                Integer.valueOf(android.R.drawable.ic_dialog_alert),
                                context.getString(R.string.playlist_delete_title),
                                context.getString(
                                        R.string.playlist_delete_message,
                                        TextFormatter.truncate(parceable.getTitle(),
                                                getResources().getInteger(R.integer.playlist_delete_message))),
                                new String[] { context.getString(R.string.cancel), context.getString(R.string.delete) });
                        hideContextMenu();
                        break;

                    case R.id.spinner_edit:
                        // The rename dialog starts filled with the current title.
                        showEditPlaylistDialog(parceable.getTitle());
                        hideContextMenu();
                        break;

                    case R.id.spinner_trackinfo:
                        // The playlist id is passed as the item argument, and the playlist's title
                        // is then queried in onTrackIdSelected.
                        onTrackIdSelected(parceable.getPlaylistId());
                        hideContextMenu();
                        break;

                    default:
                        super.onListItemClick(l, v, position, id);
                }
            }
        }
    }

    private void openMyArtistMix()
    {
        // Calls made by background loads stop here unless the user tapped the artist mix row.
        if (!pendingMixOpen)
        {
            return;
        }

        // The flag is cleared before any branch, so one tap opens the mix at most once.
        pendingMixOpen = false;

        long playlistId = PlaylistFragment.getMyArtistMixPlaylistId(context);
        String artistNames = getMyArtistMixArtistNames();
        String title = getString(R.string.home_myartist_mix);

        // Decision order: logged out shows the login description. Logged in with no stored id (at
        // most -1) and no ready mix shows the plain description. Any other case opens
        // LibraryActivity with the stored id.
        if (!LoginHelper.isLoggedIn(context))
        {
            showMixDescription(MixDescriptionDialogFragment.MixState.STATE_MY_ARTIST_MIX_LOGIN);
        }
        else if (-1L >= playlistId && !myArtistMixReady)
        {
            showMixDescription(MixDescriptionDialogFragment.MixState.STATE_MY_ARTIST_MIX);
        }
        else
        {
            // The extras carry the title, playlist id, artist summary and mix type 0, and
            // openTodaysMix uses the same keys with mix type 1.
            Intent intent = new Intent(context, LibraryActivity.class);
            intent.setAction("action_start_playlist_mix_track_list");

            Bundle extras = new Bundle();
            extras.putString("key_playlist_title", title);
            extras.putLong("key_playlist_id", playlistId);
            extras.putString("key_playlist_artists", artistNames);
            extras.putInt("key_playlist_mix_type", 0);
            intent.putExtras(extras);
            startActivity(intent);
        }

        // A view is tracked whichever branch was taken.
        openMyArtistMixCached();
    }

    private void openTodaysMix()
    {
        long playlistId = getTodaysMixPlaylistId();
        String artistNames = getTodaysMixArtistNames();
        // The title contains the current day, so a mix opened on a later day shows that day, not
        // the day the mix was built.
        String dateStr = dateFormat.format(new Date(System.currentTimeMillis()));
        String title = getString(R.string.home_todays_mix, dateStr);

        // The description dialog is shown only when no id is stored and no mix has been marked
        // ready.
        if (-1L >= playlistId && !todaysMixReady)
        {
            showMixDescription(MixDescriptionDialogFragment.MixState.STATE_TODAYS_MIX);
        }
        else
        {
            Intent intent = new Intent(context, LibraryActivity.class);
            intent.setAction("action_start_playlist_mix_track_list");

            Bundle extras = new Bundle();
            extras.putString("key_playlist_title", title);
            extras.putLong("key_playlist_id", playlistId);
            extras.putString("key_playlist_artists", artistNames);
            extras.putInt("key_playlist_mix_type", 1);
            intent.putExtras(extras);
            startActivity(intent);
        }

        openTodaysMixCached();
    }

    public static long getMyArtistMixPlaylistId(Context context)
    {
        // The context argument is not used. The application context is read instead, so this
        // static getter works without an attached fragment.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RecoApplication.getAppContext());
        return prefs.getLong("key_home_myartist_mix_playlist_id", -1L);
    }

    private String getTodaysMixArtistNames()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RecoApplication.getAppContext());
        return prefs.getString("key_home_todays_mix_artist_names", null);
    }

    private long getTodaysMixPlaylistId()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RecoApplication.getAppContext());
        return prefs.getLong("key_home_todays_mix_playlist_id", -1L);
    }

    public void showMixDescription(MixDescriptionDialogFragment.MixState mixState)
    {
        // The state is passed as a serializable argument, so the dialog can rebuild its content
        // after being recreated.
        Bundle args = new Bundle();
        args.putSerializable("key_mix_state", mixState);

        MixDescriptionDialogFragment fragment = new MixDescriptionDialogFragment();
        fragment.setArguments(args);

        showDialog(fragment);
    }

    private String getMyArtistMixArtistNames()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("key_home_myartist_mix_artist_names", null);
    }

    private void showEditPlaylistDialog(String playlistName)
    {
        // A fresh EditText is created for each dialog and kept in the field, so the click listener
        // and the 415 handlers read the text typed in this dialog.
        editText = new EditText(context);
        editText.setTextColor(Color.WHITE);
        editText.setText(playlistName);
        editText.setSingleLine();
        // A LengthFilter caps input at the integer resource length. Longer typed or pasted text is
        // cut to fit.
        int length = getResources().getInteger(R.integer.playlist_edit_maxlength);
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(length);
        editText.setFilters(FilterArray);

        AlertDialog.Builder dialogBuilder = null;
        // The dark Holo theme is requested only on API 11 and above, where the themed Builder
        // constructor exists.
        if (Build.VERSION.SDK_INT >= 11)
        {
            dialogBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
        }
        else
        {
            dialogBuilder = new AlertDialog.Builder(getActivity());
        }

        dialogBuilder.setTitle(R.string.playlist_edit_title);
        dialogBuilder.setMessage(R.string.playlist_edit_message);
        dialogBuilder.setView(editText);

        // Button placement depends on isLegacyApi. On legacy devices save is the negative button,
        // otherwise save is positive. EditDialogClickListener and afterTextChanged both undo this
        // swap, so their logic stays the same.
        if (isLegacyApi())
        {
            dialogBuilder.setPositiveButton(context.getString(R.string.cancel), new EditDialogClickListener());
            dialogBuilder.setNegativeButton(context.getString(R.string.save), new EditDialogClickListener());
        }
        else
        {
            dialogBuilder.setNegativeButton(context.getString(R.string.cancel), new EditDialogClickListener());
            dialogBuilder.setPositiveButton(context.getString(R.string.save), new EditDialogClickListener());
        }

        final AlertDialog dialog = dialogBuilder.create();

        // EditText focus
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    // The keyboard is forced to stay visible once the text box gains focus.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        // Touching outside does not close the dialog, so it ends only through its buttons.
        dialog.setCanceledOnTouchOutside(false);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // The save button's index follows the same layout choice as above. Empty text
                // disables save, and any character enables it again.
                int negativeIndex = DialogInterface.BUTTON_NEGATIVE;
                if (!isLegacyApi())
                {
                    negativeIndex = DialogInterface.BUTTON_POSITIVE;
                }

                if (editable != null && editable.toString().length() > 0)
                {
                    dialog.getButton(negativeIndex).setEnabled(true);
                }
                else
                {
                    dialog.getButton(negativeIndex).setEnabled(false);
                }
            }
        });

        // The dialog is shown before it is stored in editDialog, and getButton in the watcher only
        // runs after the user types, by which time the buttons exist.
        dialog.show();

        StoreDialogs.disableFocus(dialog);
        editDialog = dialog;
    }

    @Override
    public void onPositive(DialogFragment dialog, Bundle data, int requestCode)
    {
        switch (requestCode)
        {
            case 415:
                dismissDialog();

                // 編集画面を呼び出す
                String playlistName = editText != null ? editText.getText().toString() : "";
                // For request 415, the rename dialog is reopened with the text already typed, so
                // the user can change the name.
                showEditPlaylistDialog(playlistName);
                break;

            default:
                super.onPositive(dialog, data, requestCode);
                break;
        }
    }

    @Override
    public void onNegative(DialogFragment dialog, Bundle data, int requestCode)
    {
        // The target row is the one whose context menu was opened. It may be null if that position
        // no longer holds a playlist.
        MediaParcelable item = (MediaParcelable)getListView().getItemAtPosition(contextMenuPosition);

        PlaylistRepository repo = new PlaylistRepository(context);

        switch (requestCode)
        {
            case 414:
                if (item != null)
                {
                    // The playlist file path is looked up before the record is deleted. The file
                    // is removed only when the delete succeeds and a path was found, and
                    // exceptions from deleting it are ignored.
                    String m3uName = repo.findPlaylistFile(item.getPlaylistImportKey(), item.getPlaylistType());
                    boolean success = repo.deletePlaylist(item.getPlaylistId());
                    if (success)
                    {
                        // m3u is playlist
                        if (!TextUtils.isEmpty(m3uName))
                        {
                            try
                            {
                                Logger.logDebug(TAG16,"m3u file delete target path: " + m3uName);
                                new File(m3uName).delete();
                            }
                            catch (Exception e)
                            {
                            }
                        }

                        // After a successful delete the list reloads and a toast names the removed
                        // playlist, truncated to a resource-defined length.
                        reloadPlaylistList();
                        showToast(context.getString(R.string.playlist_delete_success, TextFormatter.truncate(item.getTitle(),
                                getResources().getInteger(R.integer.playlist_delete_success))));
                    }
                }
                else
                {
                    // When there is no row under the menu, the failure toast is filled with an
                    // empty title.
                    showToast(context.getString(R.string.playlist_delete_failure, TextFormatter.truncate("",
                            getResources().getInteger(R.integer.playlist_delete_failure))));
                }
                dismissDialog();
                break;

            case 415:
                // Request 415 comes back here when the name is already used by another playlist.
                // The rename then goes ahead with the typed name, and editText is set to null
                // afterwards.
                if (item != null && editText != null)
                {
                    boolean success = repo.renamePlaylist(item.getPlaylistId(), editText.getText().toString());

                    if (success)
                    {
                        reloadPlaylistList();
                        showToast(context.getString(R.string.playlist_edit_success));
                    }
                    else
                    {
                        showToast(context.getString(R.string.playlist_edit_failure));
                    }
                }
                else
                {
                    showToast(context.getString(R.string.playlist_edit_failure));
                }
                dismissDialog();
                editText = null;
                break;

            default:
                super.onNegative(dialog, data, requestCode);
                break;
        }
    }

    /**
     * コンテキストメニューの情報ボタンが押された時に呼び出されます。
     * 
     * @param item コンテキストメニューから選択されたプレイリストのID
     */
    @Override
    protected void onTrackIdSelected(String item)
    {
        String[] projection = { "title" };
        String[] values = { String.valueOf(item) };
        // The playlist title is queried by _id. A null or empty cursor returns quietly without a
        // popup, and the cursor is closed on every path.
        Cursor cursor = MediaLibraryHelper.getPlaylistCursor(context, projection, "_id=?", values, null);

        if (cursor == null || cursor.getCount() == 0)
        {
            if (cursor != null)
            {
                cursor.close();
            }
            return;
        }

        String popupTitle = context.getString(R.string.popup_title_playlistinfo);
        StringBuilder detailSb = null;

        final int indexName = cursor.getColumnIndex("title");
        if (cursor.moveToFirst())
        {
            detailSb = new StringBuilder();
            // The popup text is the playlist-name label, a newline, and the title from the first
            // row.
            detailSb.append(context.getString(R.string.popup_trackinfo_playlistname)).append("\n").append(cursor.getString(indexName));
        }

        if (cursor != null)
        {
            cursor.close();
        }

        if (detailSb != null)
        {
            String infoDetail = detailSb.toString();
            showTrackInfo(popupTitle, infoDetail);
        }
    }

    /**
     * Handles clicks from both buttons of the rename dialog.
     */
    class EditDialogClickListener implements android.content.DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // On non-legacy layouts, where save is the positive button, the two button ids are
            // swapped. After this, BUTTON_NEGATIVE always means save and BUTTON_POSITIVE always
            // means cancel.
            if (!isLegacyApi())
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        which = DialogInterface.BUTTON_POSITIVE;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        which = DialogInterface.BUTTON_NEGATIVE;
                        break;
                    default:
                        break;
                }
            }

            switch (which)
            {
                case DialogInterface.BUTTON_NEGATIVE:
                    // Save path. Reads the row at contextMenuPosition and the typed text.
                    MediaParcelable item = (MediaParcelable)getListView().getItemAtPosition(contextMenuPosition);
                    String renameTitle = null;
                    if (editText != null)
                    {
                        renameTitle = editText.getText().toString();
                    }

                    // An all-whitespace name, or one equal to the current title, just closes the
                    // dialog without touching the repository.
                    if (TextUtils.isEmpty(renameTitle.trim()) || (item != null && renameTitle.equals(item.getTitle())))
                    {
                        dialog.dismiss();
                        editText = null;
                    }
                    else
                    {
                        PlaylistRepository repo = new PlaylistRepository(context);
                        // If another playlist already has this title, the overwrite confirmation
                        // with request code 415 is shown. editText is kept, so onPositive and
                        // onNegative can still read the typed name.
                        if (repo.playlistTitleExists(renameTitle))
                        {
                            showCommonDialog(
                                    415,
                                    Integer.valueOf(android.R.drawable.ic_dialog_alert),
                                    getString(R.string.dialog_title_confirm),
                                    getString(
                                            R.string.playlist_edit_confirm,
                                            TextFormatter.truncate(renameTitle,
                                                    getResources().getInteger(R.integer.playlist_edit_confirm))),
                                    new String[] { getString(R.string.cancel), getString(R.string.save) });
                        }
                        else
                        {
                            // A missing row counts as a failure, and renamePlaylist is not called.
                            boolean success = item != null && repo.renamePlaylist(item.getPlaylistId(), renameTitle);
                            if (success)
                            {
                                reloadPlaylistList();
                                showToast(context.getString(R.string.playlist_edit_success));
                            }
                            else
                            {
                                showToast(context.getString(R.string.playlist_edit_failure));
                            }

                            dialog.dismiss();
                            editText = null;
                            editRequestCode = -1;
                        }
                    }

                    break;

                // Cancel path. Closes the dialog and drops the text box reference.
                case DialogInterface.BUTTON_POSITIVE:
                    dialog.dismiss();
                    editText = null;
                    editRequestCode = -1;

                    break;

                default:
                    // nothing action.
                    break;
            }
        }

    }

    /**
     * 一覧をリロードします。
     */
    private void reloadPlaylistList()
    {
        // Needs both the adapter and the inherited loader. Before the view exists, or after it is
        // destroyed, nothing happens.
        if (adapter == null || loader == null)
        {
            return;
        }

        setListShown(false);
        adapter.clear();
        setListAdapter(null);
        // onContentChanged makes the loader deliver new data through onLoadFinished to
        // onMediaLoaded, which refills the adapter, rebuilds the footers and shows the list again.
        loader.onContentChanged();
    }

    /**
     * ライブラリのブロードキャストを受信します。
     */
    private void registerLibraryReceiver()
    {
        // Reacts to the library broadcast: library_broadcast extra values 3 and 4 reload the list,
        // and any other value, including a missing extra (-1), is ignored.
        mediaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (intent != null)
                {
                    int libraryType = intent.getIntExtra("library_broadcast", -1);
                    switch (libraryType)
                    {
                        case 3:
                        case 4:
                            // プレイリストを更新する
                            reloadPlaylistList();
                            break;
                        default:
                            break;
                    }
                }
            }
        };

        // The action comes from a string resource, and the receiver is registered on context, not
        // through LocalBroadcastManager. onDestroyView unregisters it the same way.
        IntentFilter intentFilter = new IntentFilter(context.getString(R.string.broadcast_filter_library));
        context.registerReceiver(mediaReceiver, intentFilter);
    }

    private void addMyArtistMixFooter()
    {
        // Each call inflates a new row without a parent and stores it, so toTrackIds can remove
        // this same view on the next load.
        myArtistMixFooter = inflater.inflate(R.layout.adapter_mix_item, null);
        TextView titleView = (TextView)myArtistMixFooter.findViewById(R.id.playlist_mix_title);
        titleView.setText(R.string.home_myartist_mix);

        getListView().addFooterView(myArtistMixFooter);
    }

    private void addTodaysMixFooter()
    {
        todaysMixFooter = inflater.inflate(R.layout.adapter_mix_item, null);
        TextView titleView = (TextView)todaysMixFooter.findViewById(R.id.playlist_mix_title);
        // The footer title includes the current day, formatted with dateFormat.
        titleView.setText(getString(R.string.home_todays_mix, dateFormat.format(new Date(System.currentTimeMillis()))));

        getListView().addFooterView(todaysMixFooter);
    }

    private void addHeadingFooter()
    {
        // Heading row placed before all other footers.
        headingFooter = inflater.inflate(R.layout.adapter_heading_item, null);
        getListView().addFooterView(headingFooter);
    }

    private void addNewPlaylistHeader()
    {
        // Added as a header, so it stays above the playlist rows and toTrackIds never removes it.
        newPlaylistFooter = inflater.inflate(R.layout.adapter_newplaylist_item, null);
        getListView().addHeaderView(newPlaylistFooter);
        // The count goes up so the adapter created in onActivityCreated gets the right header
        // offset.
        headerCount++;
    }

    private void addQuickPlaylistFooter()
    {
        // History rows share one layout, and the rating group is hidden so only the text label
        // shows.
        quickPlaylistFooter = inflater.inflate(R.layout.adapter_playlist_footer, null);
        TextView tv = (TextView)quickPlaylistFooter.findViewById(R.id.text_item);
        tv.setText(R.string.quick_playlist);
        LinearLayout ll = (LinearLayout)quickPlaylistFooter.findViewById(R.id.layout_group_ratings);
        ll.setVisibility(View.GONE);
        getListView().addFooterView(quickPlaylistFooter);
    }

    private void addRecentListenFooter()
    {
        recentListenFooter = inflater.inflate(R.layout.adapter_playlist_footer, null);
        TextView tv = (TextView)recentListenFooter.findViewById(R.id.text_item);
        tv.setText(R.string.recent_listen_track);
        LinearLayout ll = (LinearLayout)recentListenFooter.findViewById(R.id.layout_group_ratings);
        ll.setVisibility(View.GONE);
        getListView().addFooterView(recentListenFooter);
    }

    private void addWellListenFooter()
    {
        wellListenFooter = inflater.inflate(R.layout.adapter_playlist_footer, null);
        TextView tv = (TextView)wellListenFooter.findViewById(R.id.text_item);
        tv.setText(R.string.well_listen_track);
        LinearLayout ll = (LinearLayout)wellListenFooter.findViewById(R.id.layout_group_ratings);
        ll.setVisibility(View.GONE);
        getListView().addFooterView(wellListenFooter);
    }

    private void addRecentDownloadedFooter()
    {
        recentDownloadedTrackFooter = inflater.inflate(R.layout.adapter_playlist_footer, null);
        TextView tv = (TextView)recentDownloadedTrackFooter.findViewById(R.id.text_item);
        tv.setText(R.string.recent_downloaded_track);
        LinearLayout ll = (LinearLayout)recentDownloadedTrackFooter.findViewById(R.id.layout_group_ratings);
        ll.setVisibility(View.GONE);
        getListView().addFooterView(recentDownloadedTrackFooter);
    }

    private void addRecentVideoFooter()
    {
        recentDownloadedVideoFooter = inflater.inflate(R.layout.adapter_playlist_footer, null);
        TextView tv = (TextView)recentDownloadedVideoFooter.findViewById(R.id.text_item);
        tv.setText(R.string.recent_downloaded_video);
        LinearLayout ll = (LinearLayout)recentDownloadedVideoFooter.findViewById(R.id.layout_group_ratings);
        ll.setVisibility(View.GONE);
        getListView().addFooterView(recentDownloadedVideoFooter);
    }

    private void addRating5Footer()
    {
        // Rating rows show the rating group with as many of the five rating views visible as the
        // rating: all five here, and only the first in addRating1Footer.
        rating5Footer = inflater.inflate(R.layout.adapter_playlist_footer, null);
        LinearLayout ll = (LinearLayout)rating5Footer.findViewById(R.id.layout_group_ratings);
        ll.setVisibility(View.VISIBLE);

        TextView textView = (TextView)rating5Footer.findViewById(R.id.text_rating_1);
        textView.setVisibility(View.VISIBLE);
        textView = (TextView)rating5Footer.findViewById(R.id.text_rating_2);
        textView.setVisibility(View.VISIBLE);
        textView = (TextView)rating5Footer.findViewById(R.id.text_rating_3);
        textView.setVisibility(View.VISIBLE);
        textView = (TextView)rating5Footer.findViewById(R.id.text_rating_4);
        textView.setVisibility(View.VISIBLE);
        textView = (TextView)rating5Footer.findViewById(R.id.text_rating_5);
        textView.setVisibility(View.VISIBLE);

        getListView().addFooterView(rating5Footer);
    }

    private void addRating4Footer()
    {
        rating4Footer = inflater.inflate(R.layout.adapter_playlist_footer, null);
        LinearLayout ll = (LinearLayout)rating4Footer.findViewById(R.id.layout_group_ratings);
        ll.setVisibility(View.VISIBLE);

        TextView textView = (TextView)rating4Footer.findViewById(R.id.text_rating_1);
        textView.setVisibility(View.VISIBLE);
        textView = (TextView)rating4Footer.findViewById(R.id.text_rating_2);
        textView.setVisibility(View.VISIBLE);
        textView = (TextView)rating4Footer.findViewById(R.id.text_rating_3);
        textView.setVisibility(View.VISIBLE);
        textView = (TextView)rating4Footer.findViewById(R.id.text_rating_4);
        textView.setVisibility(View.VISIBLE);
        textView = (TextView)rating4Footer.findViewById(R.id.text_rating_5);
        textView.setVisibility(View.GONE);

        getListView().addFooterView(rating4Footer);
    }

    private void addRating3Footer()
    {
        rating3Footer = inflater.inflate(R.layout.adapter_playlist_footer, null);
        LinearLayout ll = (LinearLayout)rating3Footer.findViewById(R.id.layout_group_ratings);
        ll.setVisibility(View.VISIBLE);

        TextView textView = (TextView)rating3Footer.findViewById(R.id.text_rating_1);
        textView.setVisibility(View.VISIBLE);
        textView = (TextView)rating3Footer.findViewById(R.id.text_rating_2);
        textView.setVisibility(View.VISIBLE);
        textView = (TextView)rating3Footer.findViewById(R.id.text_rating_3);
        textView.setVisibility(View.VISIBLE);
        textView = (TextView)rating3Footer.findViewById(R.id.text_rating_4);
        textView.setVisibility(View.GONE);
        textView = (TextView)rating3Footer.findViewById(R.id.text_rating_5);
        textView.setVisibility(View.GONE);

        getListView().addFooterView(rating3Footer);
    }

    private void addRating2Footer()
    {
        rating2Footer = inflater.inflate(R.layout.adapter_playlist_footer, null);
        LinearLayout ll = (LinearLayout)rating2Footer.findViewById(R.id.layout_group_ratings);
        ll.setVisibility(View.VISIBLE);

        TextView textView = (TextView)rating2Footer.findViewById(R.id.text_rating_1);
        textView.setVisibility(View.VISIBLE);
        textView = (TextView)rating2Footer.findViewById(R.id.text_rating_2);
        textView.setVisibility(View.VISIBLE);
        textView = (TextView)rating2Footer.findViewById(R.id.text_rating_3);
        textView.setVisibility(View.GONE);
        textView = (TextView)rating2Footer.findViewById(R.id.text_rating_4);
        textView.setVisibility(View.GONE);
        textView = (TextView)rating2Footer.findViewById(R.id.text_rating_5);
        textView.setVisibility(View.GONE);

        getListView().addFooterView(rating2Footer);
    }

    private void addRating1Footer()
    {
        rating1Footer = inflater.inflate(R.layout.adapter_playlist_footer, null);
        LinearLayout ll = (LinearLayout)rating1Footer.findViewById(R.id.layout_group_ratings);
        ll.setVisibility(View.VISIBLE);

        TextView textView = (TextView)rating1Footer.findViewById(R.id.text_rating_1);
        textView.setVisibility(View.VISIBLE);
        textView = (TextView)rating1Footer.findViewById(R.id.text_rating_2);
        textView.setVisibility(View.GONE);
        textView = (TextView)rating1Footer.findViewById(R.id.text_rating_3);
        textView.setVisibility(View.GONE);
        textView = (TextView)rating1Footer.findViewById(R.id.text_rating_4);
        textView.setVisibility(View.GONE);
        textView = (TextView)rating1Footer.findViewById(R.id.text_rating_5);
        textView.setVisibility(View.GONE);

        getListView().addFooterView(rating1Footer);
    }

    private void clearViews()
    {
        // Runs after super.onDestroyView, dropping references to views that belong to the
        // destroyed hierarchy. A null adapter makes later loads and reloads return early until
        // onActivityCreated builds a new one.
        adapter = null;
        headingFooter = null;
        myArtistMixFooter = null;
        todaysMixFooter = null;
        newPlaylistFooter = null;
        quickPlaylistFooter = null;
        recentListenFooter = null;
        wellListenFooter = null;
        recentDownloadedTrackFooter = null;
        recentDownloadedVideoFooter = null;
        rating5Footer = null;
        rating4Footer = null;
        rating3Footer = null;
        rating2Footer = null;
        rating1Footer = null;
    }
}
