/*
 * Shows the single-track tab of the wish list, filled from the media library's audio track table.
 * onStart restarts a cursor loader, and onLoadFinished hands the cursor to populateTracks.
 * populateTracks copies the title, album and artist of each row into WishListItem objects and puts
 * them in the adapter. The adapter, the context and getColumnString come from the base class.
 * Clicks on the two sub-tab images are consumed with no action. Every other click goes to the base
 * class, and deleting a row removes that item from the adapter.
 */
package jp.alvono.android.store.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

import jp.alvono.android.lib.recometalibrary.provider.MediaLibrary;
import jp.alvono.android.store.R;
import jp.alvono.android.store.adapter.WishListGridAdapter;

/**
 * ウィッシュリスト1つめのタブの処理.<br>
 * ・単曲タブのタブ処理.
 */
public class WishSingleListFragment extends WishListBaseFragment implements LoaderManager.LoaderCallbacks {
   @SuppressWarnings("unused")
   private static final String TAG = WishSingleListFragment.class.getSimpleName();

   /**
    * Sub-tab images for trial track and trial video. onClick catches their clicks and does nothing
    * with them.
    */
   private ImageView mTrialVideoImage;
   private ImageView mTrialTrackImage;

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View rootView = inflater.inflate(R.layout.fragment_wishlist_pager_1, container, false);
      // A new adapter is made on each view creation, so rows loaded for an earlier view are not
      // kept.
      adapter = new WishListGridAdapter(appContext, R.layout.adapter_wishlist_track_item);
      return rootView;
   }


   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);

      mTrialTrackImage = (ImageView) view.findViewById(R.id.img_sub_tab_trial_track);
      mTrialVideoImage = (ImageView) view.findViewById(R.id.img_sub_tab_trial_video);
      // Both listeners point to this fragment's onClick, which swallows these two ids.
      mTrialTrackImage.setOnClickListener(this);
      mTrialVideoImage.setOnClickListener(this);
   }


   @Override
   public void onStart() {
      super.onStart();
      // MediaLibraryからTrackを取得する.
      getActivity().getSupportLoaderManager().restartLoader(501, null, this);
   }

   @Override
   public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
      // Passing null for projection, selection, arguments and sort order queries every column of
      // every track in the provider's default order.
      return new CursorLoader(appContext, MediaLibrary.Audio.Track.CONTENT_URI, null, null, null, null);
   }

   @Override
   public void onLoadFinished(Loader loader, Object o) {
      populateTracks(loader, (Cursor) o);
   }

   /**
    * A null cursor leaves the adapter as it is. Existing items are cleared and replaced by the
    * rows with addAll.
    */
   public void populateTracks(Loader<Cursor> loader, Cursor data) {
      if (data != null) {
         ArrayList<WishListItem> items = new ArrayList<>();
         WishListItem item;
         // Rewinds to before the first row, so the loop reads every row even when a delivered
         // cursor was moved earlier.
         data.moveToPosition(-1);
         while (data.moveToNext()) {
            item = new WishListItem();
            item.title = getColumnString(data, "title");
            item.album = getColumnString(data, "album");
            item.artist = getColumnString(data, "artist");
            items.add(item);
         }

         // An empty cursor still reaches here, so zero rows empty the adapter; only a null cursor
         // keeps the old items.
         adapter.clear();
         adapter.addAll(items);
         adapter.notifyDataSetChanged();
      }
   }

   @Override
   public void onLoaderReset(Loader loader) {
   }

   @Override
   public void onClick(View v) {
      switch (v.getId()) {
         case R.id.img_sub_tab_trial_track:
         // Both sub-tab ids fall through to the same break; they are handled here and never reach
         // the base class.
         case R.id.img_sub_tab_trial_video:
            break;
         default:
            super.onClick(v);
            break;
      }
   }

   @Override
   public void onUpdateClick() {
   }

   @Override
   public void onDeleteItem(ListView listView, View v, int position, long id) {
      // The position must be a valid index in adapter.
      WishListItem item = (WishListItem) adapter.getItem(position);
      adapter.remove(item);
      // Redraws the list without the removed item.
      adapter.notifyDataSetChanged();
   }

}
