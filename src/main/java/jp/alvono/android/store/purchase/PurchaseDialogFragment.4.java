package jp.alvono.android.store.purchase;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;
import java.util.List;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.MyPageActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.StoreActivity;
import jp.alvono.android.store.StoreTrackArtistActivity;
import jp.alvono.android.store.adapter.PurchaseWishListAdapter;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.WishlistGetRequest;
import jp.alvono.android.store.conn.appfront.v2.response.FailureResponse;
import jp.alvono.android.store.conn.appfront.v2.response.WishListResponse;
import jp.alvono.android.store.conn.appfront.v2.response.data.Purchase;
import jp.alvono.android.store.conn.appfront.v2.response.data.Right2;
import jp.alvono.android.store.conn.appfront.v2.response.data.WishResponse;
import jp.alvono.android.store.conn.core.DeviceInfo;
import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.conn.core.RequestListener;
import jp.alvono.android.store.conn.result.ApiError;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.dialog.BaseDialogFragment;
import jp.alvono.android.store.dialog.CommonDialogFragment;
import jp.alvono.android.store.fragment.WishListFragment;
import jp.alvono.android.store.fragment.adapter.TrackListAdapter;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.util.ErrorResponseHandler;
import jp.alvono.android.store.util.ExternalUrls;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.Thumbnail;

/**
 * Dialog fragment for the purchase flow. It also receives dialog key events, request results and
 * purchase callbacks through the interfaces it implements.
 */
public class PurchaseDialogFragment extends BaseDialogFragment implements DialogInterface.OnKeyListener, RequestListener, PurchaseController.PurchaseListener {

    private Context context;

    private BaseActivity activity;

    private LayoutInflater inflater;

    private LoginHelper loginManager;

    private PurchaseController purchaseController;

    PurchaseItemInfo purchaseItem;

    private Handler handler;

    private PurchaseThread checkThread;

    private Thumbnail imageLoader;

    private ViewFlipper flipper;

    private View contentView;

    private TextView titleText;

    private ActionViewHolder albumTrackView;

    private Purchase purchase;

    public boolean confirmed = false;

    private boolean confirmed2 = false;

    private boolean hasLogin = false;

    private boolean hires = false;

    /**
     * Keeps a reference to this fragment for anonymous inner classes, where `this` means the inner
     * object.
     */
    private PurchaseDialogFragment dialogFragment = this;

    /**
     * Base for view holders that keep their root view and handle clicks on its children
     * themselves.
     */
    private abstract class ClickableViewHolder implements View.OnClickListener {
        protected View itemView;

        public ClickableViewHolder(View view) {
            this.itemView = view;
        }
    }

    /**
     * Drives the purchase-complete view: artist links, the My Artist registration button, the
     * wishlist preview and the follow-up download dialog.
     */
    private class PurchaseCompleteViewHolder extends ClickableViewHolder {

        private View toArtistView, artistNameView, sellerMusicView, artistMusicView, artistAlbumView;

        private ImageView thumbnailImage;

        private View thumbnailTopView;

        private Button redownloadButton;

        private TextView messageText, artistText;

        private Button registerButton;

        private boolean pending = false;

        private boolean registering = false;

        private Purchase completedPurchase;

        private Right2 completedRight;

        private ImageView hiresBannerButton;

        private View artistInfoView;

        private View wishlistBannerTop;

        private ImageView wishlistBannerImage;

        private GridView wishlistGrid;

        private View wishlistArea;

        private View wishlistSongLayout;

        private PurchaseWishListAdapter wishlistAdapter;

        /**
         * The outer context must already be set, because the wishlist adapter is built from it
         * here. Every id looked up below must exist in the layout, since each one gets a click
         * listener straight away.
         */
        public PurchaseCompleteViewHolder(View itemView) {
            super(itemView);
            messageText = (TextView)itemView.findViewById(R.id.purchase_complete_message);
            redownloadButton = (Button)itemView.findViewById(R.id.purchase_complete_button);
            toArtistView = itemView.findViewById(R.id.purchase_complete_to_artist);
            artistText = (TextView)itemView.findViewById(R.id.artist_text);
            artistNameView = itemView.findViewById(R.id.artist_name);
            sellerMusicView = itemView.findViewById(R.id.purchase_complete_to_artist_seller_music);
            artistMusicView = itemView.findViewById(R.id.purchase_complete_to_artist_music);
            artistAlbumView = itemView.findViewById(R.id.purchase_complete_to_artist_album);
            thumbnailImage = (ImageView)itemView.findViewById(R.id.img_thumbnail);
            thumbnailTopView = itemView.findViewById(R.id.img_thumbnail_top);
            registerButton = (Button)itemView.findViewById(R.id.purchase_complete_register_myartist);
            hiresBannerButton = (ImageView)itemView.findViewById(R.id.banner_hires_top_button);
            artistInfoView = itemView.findViewById(R.id.artist_info);
            wishlistSongLayout = itemView.findViewById(R.id.wishlist_registered_song_layout);
            wishlistBannerTop = itemView.findViewById(R.id.wishlist_banner_thumbnail_top);
            wishlistBannerImage = (ImageView)itemView.findViewById(R.id.wishlist_banner_thumbnail);
            wishlistGrid = (GridView)itemView.findViewById(R.id.wishlist_gridView);
            wishlistArea = itemView.findViewById(R.id.wishlist_area);

            redownloadButton.setOnClickListener(this);
            toArtistView.setOnClickListener(this);
            artistNameView.setOnClickListener(this);
            sellerMusicView.setOnClickListener(this);
            artistAlbumView.setOnClickListener(this);
            artistMusicView.setOnClickListener(this);
            registerButton.setOnClickListener(this);
            thumbnailTopView.setOnClickListener(this);
            hiresBannerButton.setOnClickListener(this);
            wishlistSongLayout.setOnClickListener(this);
            wishlistBannerTop.setOnClickListener(this);

            wishlistAdapter = new PurchaseWishListAdapter(context, R.layout.adapter_wishlist_item);
            wishlistGrid.setAdapter(wishlistAdapter);
            wishlistGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Dismisses first, then starts the next screen from the stored activity field,
                    // because getActivity() may return null once the fragment is detached.
                    dismissAllowingStateLoss();
                        WishResponse wish = (WishResponse) wishlistAdapter.getItem(position);
                        wishlistAdapter.notifyDataSetChanged();
                        Intent i = new Intent(context, StoreTrackArtistActivity.class);
                        // Music takes precedence over album. If there is neither a music nor a
                        // typical album, the intent is still started, with no id extra.
                        if (wish.music != null) {
                            i.putExtra("key_value_music_id", wish.music.id);
                            i.putExtra("key_value_select_page", -1);
                        } else if (wish.album != null && wish.album.getTypicalAlbum() != null) {
                            i.putExtra("key_value_album_id", wish.album.getTypicalAlbum().id);
                            i.putExtra("key_value_album_flag", true);
                        }

                        activity.startActivity(i);

                }
            });
        }

        /**
         * Posted so the height is read after layout; before layout getHeight() returns 0.
         */
        public void matchRegisterButtonHeight() {
            artistMusicView.post(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.LayoutParams lp = registerButton.getLayoutParams();
                    lp.height = artistMusicView.getHeight();
                    registerButton.setLayoutParams(lp);
                }
            });
        }

        /**
         * An empty or null artist leaves the text view unchanged. Otherwise the whole name is
         * underlined.
         */
        public void showArtistName() {
            // アーティスト名を取得
            String artist = purchaseItem.getArtist();
            if (!TextUtils.isEmpty(artist)) {
                Spannable content = Spannable.Factory.getInstance().newSpannable(artist);
                UnderlineSpan us = new UnderlineSpan();
                // The span is not attached yet, so getSpanFlags returns 0 and the default flags
                // apply.
                content.setSpan(us, 0, artist.length(), content.getSpanFlags(us));
                artistText.setText(content, TextView.BufferType.SPANNABLE);
            }
        }

        /**
         * A null URL leaves the current image in place. The noimg_artist drawable is passed as the
         * placeholder.
         */
        public void loadArtistPhoto() {
            // アーティスト写真取得
            String artistPhoto = purchaseItem.getArtistPhotoUrl();
            registerButton = (Button)itemView.findViewById(R.id.purchase_complete_register_myartist);
            if (artistPhoto != null) {
                Uri uri = Uri.parse(artistPhoto);
                // Clears the cached copy first, so the photo is fetched again rather than served
                // from cache.
                imageLoader.removeCache(uri);
                imageLoader.display(uri, thumbnailImage, BitmapFactory.decodeResource(getResources(), R.drawable.noimg_artist));
            }
        }

        /**
         * Fetches the wishlist off the main thread and shows up to four entries. The request
         * passes "-registerdate", 0 and 25 as its last arguments.
         */
        public void loadWishlist() {
            Logger.logDebug("PurchaseDialogFragment", "getWishlistData()");
            new AsyncTask<Void, Void, ApiResult>() {

                @Override
                protected ApiResult doInBackground(Void... params) {
                    ApiResult wishListResult = null;

                    // With no context, the task returns null, and onWishlistLoaded treats that as
                    // a failure.
                    if (context != null) {
                        String apiParams = DeviceInfo.getInstance2().getParams().getString(context);
                        String session = PreferenceStore.getFrontSession(context);
                        String appFrontToken = PreferenceStore.getAppFront2Token(context);
                        WishlistGetRequest request = new WishlistGetRequest(context, session, appFrontToken, apiParams, null, null, "-registerdate", 0, 25);
                        wishListResult = AppFrontApiHelper.request(context, request);
                    }
                    return wishListResult;
                }

                @Override
                protected void onPostExecute(ApiResult result) {
                    onWishlistLoaded(result);
                }

                protected void onWishlistLoaded(ApiResult result) {
                    // The task can finish after the fragment has left its activity. In that case
                    // nothing is touched, to avoid using views or resources that are no longer
                    // attached.
                    if (!isDetached() && isAdded() && context != null) {
                        // Failures are silent except for status codes -10 and -9, which go to
                        // ErrorResponseHandler. The wishlist area is left as it was.
                        if (result == null || result instanceof ApiError || result instanceof FailureResponse) {
                            if (result instanceof ApiError) {
                                ApiError error = (ApiError) result;
                                int code = error.getStatusCode();
                                switch (code) {
                                    case -10:
                                    case -9:
                                        if (getActivity() instanceof BaseActivity) {
                                            ErrorResponseHandler.handleResultCode((BaseActivity) getActivity(), code, error.getUrl(), null);
                                        }
                                        break;
                                }
                            }
                        } else if (result instanceof WishListResponse) {
                            final List<WishResponse> items = ((WishListResponse) result).getItems();

                            wishlistAdapter.clear();
                            int count = 0;
                            for (WishResponse response : items) {
                                // Entries with neither music nor album are skipped and do not
                                // count toward the limit of four.
                                if (response.music != null || response.album != null) {
                                    wishlistAdapter.add(response);
                                    wishlistAdapter.notifyDataSetChanged();
                                    count++;

                                    Logger.logDebug("PurchaseDialogFragment", "count = " + count);

                                    // show at most four wishlist items
                                    if (count >= 4) {
                                        break;
                                    }
                                }
                            }
                            // count is between 0 and 4 here.
                            updateWishlistColumns(count);
                            wishlistArea.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }.execute(new Void[0]);

        }

        private void updateWishlistColumns(int count) {
            // The grid width is (column width + 10) × count. For example, a 100 px column and 3
            // items give 110 × 3 = 330 px. With count 0 the width is 0. The 10 is raw pixels, not
            // dp.
            int spacing = getResources().getDimensionPixelSize(R.dimen.purchase_complete_wishlist_gridview_column_width) + 10;
            int width = spacing * count;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            wishlistGrid.setLayoutParams(params);

            // The banner shrinks as more items appear: 0 or 1 gives large, 2 medium, 3 small. With
            // 4 items the drawable is left unchanged.
            switch(count) {
                case 0:
                case 1:
                    wishlistBannerImage.setImageDrawable(context.getResources().getDrawable(R.drawable.wishbnr_sp_large));
                    break;
                case 2:
                    wishlistBannerImage.setImageDrawable(context.getResources().getDrawable(R.drawable.wishbnr_sp_medium));
                    break;
                case 3:
                    wishlistBannerImage.setImageDrawable(context.getResources().getDrawable(R.drawable.wishbnr_sp_small));
                    break;
            }
        }

        public void showRedownloadText() {
            messageText.setText(R.string.purchase_complete_redownload);
        }

        /**
         * Stores the purchase for the later download and opens the download dialog 200 ms later on
         * the handler. The handler must already exist.
         */
        public void showPurchaseComplete(Purchase purchase, final boolean showArtistJacket) {
            pending = true;
            completedPurchase = purchase;
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    showVideoDialog(showArtistJacket);
                }
            }, 200L);
        }

        /**
         * Rights always show the dialog with showArtistJacket set to true.
         */
        public void showRightComplete(Right2 right) {
            pending = true;
            completedRight = right;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showVideoDialog(true);
                }
            }, 200L);
        }

        public void downloadPurchase(Purchase purchase, boolean showArtistJacket) {
            new PurchaseDownloader(activity, purchase, showArtistJacket).start();
        }

        public void downloadRight(Right2 right) {
            new PurchaseDownloader(activity, right).start();
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // The preference is stored as the string "false", not a boolean. commit() writes
                // synchronously before MyPageActivity starts.
                case R.id.purchase_complete_button:
                    dismissAllowingStateLoss();

                    final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    editor.putString("ksd_auto_update_purchase", "false");
                    editor.commit();

                    Intent i = new Intent(activity, MyPageActivity.class);
                    i.setAction("jp.alvono.android.store.MyPageActivity.START_PURCHASE_HISTORY");
                    i.putExtra("purchase_history_auto_update", true);
                    activity.startActivity(i);
                    break;

                case R.id.purchase_complete_to_artist:
                    dismissAllowingStateLoss();
                    // Inside StoreTrackArtistActivity the artist screen is opened directly with
                    // "key_value_artist_id". Elsewhere it goes through StoreActivity with the
                    // "artist_id" extra instead. Both extra names must stay as they are.
                    if (activity instanceof StoreTrackArtistActivity) {
                        i = new Intent(activity, StoreTrackArtistActivity.class);
                        i.putExtra("key_value_artist_id", purchaseItem.getArtistId());
                    } else {
                        i = new Intent(activity, StoreActivity.class);
                        i.setAction("action_start_activity_track_artist_list");
                        i.putExtra("artist_id", purchaseItem.getArtistId());
                    }
                    activity.startActivity(i);
                    break;

                case R.id.purchase_complete_register_myartist:
                    // When not logged in, registering is set so that registration can be resumed
                    // after login via getRegistering(). The selection is tracked in both branches.
                    if (isMemberLoggedIn()) {
                        registerMyArtist();
                    } else {
                        registering = true;
                        activity.showLoginConfirmDialog();
                    }
                    trackSelection(R.id.purchase_complete_register_myartist);
                    break;

                // Page value 2 is sent for the album link. The music link sends 1, the thumbnail
                // sends 3 and a wishlist music item sends -1.
                case R.id.purchase_complete_to_artist_album:
                    dismissAllowingStateLoss();
                    if (activity instanceof StoreTrackArtistActivity) {
                        i = new Intent(activity, StoreTrackArtistActivity.class);
                        i.putExtra("key_value_artist_id", purchaseItem.getArtistId());
                        i.putExtra("key_value_select_page", 2);
                    } else {
                        i = new Intent(activity, StoreActivity.class);
                        i.setAction("action_start_activity_track_artist_list");
                        i.putExtra("artist_id", purchaseItem.getArtistId());
                        i.putExtra("key_value_select_page", 2);
                    }
                    activity.startActivity(i);
                    break;

                case R.id.purchase_complete_to_artist_music:
                    dismissAllowingStateLoss();
                    if (activity instanceof StoreTrackArtistActivity) {
                        i = new Intent(activity, StoreTrackArtistActivity.class);
                        i.putExtra("key_value_artist_id", purchaseItem.getArtistId());
                        i.putExtra("key_value_select_page", 1);
                    } else {
                        i = new Intent(activity, StoreActivity.class);
                        i.setAction("action_start_activity_track_artist_list");
                        i.putExtra("artist_id", purchaseItem.getArtistId());
                        i.putExtra("key_value_select_page", 1);
                    }
                    activity.startActivity(i);
                    break;

                case R.id.artist_name:
                    dismissAllowingStateLoss();
                    i = new Intent(activity, StoreTrackArtistActivity.class);
                    i.putExtra("key_value_artist_id", purchaseItem.getArtistId());
                    activity.startActivity(i);
                    break;

                case R.id.img_thumbnail_top:
                    dismissAllowingStateLoss();
                    if (activity instanceof StoreTrackArtistActivity) {
                        i = new Intent(activity, StoreTrackArtistActivity.class);
                        i.putExtra("key_value_artist_id", purchaseItem.getArtistId());
                        i.putExtra("key_value_select_page", 3);
                    } else {
                        i = new Intent(activity, StoreActivity.class);
                        i.setAction("action_start_activity_track_artist_list");
                        i.putExtra("artist_id", purchaseItem.getArtistId());
                        i.putExtra("key_value_select_page", 3);
                    }
                    activity.startActivity(i);
                    break;

                case R.id.purchase_complete_to_artist_seller_music:
                    dismissAllowingStateLoss();
                    i = new Intent(activity, StoreTrackArtistActivity.class);
                    i.putExtra("key_value_artist_id", purchaseItem.getArtistId());
                    i.putExtra("key_value_select_page", 1);
                    // The sort extra is a resource id, so it only matches within the same build of
                    // the app.
                    i.putExtra("artist_music_sort", R.id.sort_seller);
                    activity.startActivity(i);
                    break;

                case R.id.banner_hires_top_button:
                    dismissAllowingStateLoss();
                    String url = ExternalUrls.getHiresTopUrl(getActivity());
                    Logger.logDebug("PurchaseDialogFragment", "HiresTopUrl = " + url);
                    Intent badgeIntent = new Intent(null, Uri.parse(url));
                    ((BaseActivity)getActivity()).handleIntent(badgeIntent, false);
                    break;

                case R.id.wishlist_registered_song_layout:
                    dismissAllowingStateLoss();
                    // Records the wishlist screen view before launching it.
                    AnalyticsTracker.getInstance().trackScreen(WishListFragment.class.getSimpleName());
                    Intent myPageIntent = new Intent(activity, MyPageActivity.class);
                    myPageIntent.setAction("jp.alvono.android.store.MyPageActivity.START_WISHLIST");
                    activity.startActivity(myPageIntent);
                    break;

                case R.id.wishlist_banner_thumbnail_top:
                    dismissAllowingStateLoss();
                    Intent mypageIntent = new Intent(activity, MyPageActivity.class);
                    mypageIntent.setAction("jp.alvono.android.store.MyPageActivity.START_WISHLIST");
                    mypageIntent.putExtra("wishlist_banner", true);
                    activity.startActivity(mypageIntent);
                    break;
            }
        }

        /**
         * Offers the post-purchase download. Only onNegative starts it; onPositive, onNeutral and
         * onDismissed do nothing.
         */
        public void showVideoDialog(final boolean showArtistJacket) {
            CommonDialogFragment dialog = CommonDialogFragment.newInstance(null, activity.getString(R.string.purchase_complete_video_title),
                    activity.getString(R.string.purchase_complete_video_or_hires_message), new String[] { activity.getString(R.string.purchase_complete_video_later),
                    activity.getString(R.string.purchase_complete_video_download) });
            dialog.setCallback(new BaseDialogFragment.DialogCallback() {

                @Override
                public void onPositive(DialogFragment dialog, Bundle args, int which) {
                }

                @Override
                public void onNeutral(DialogFragment dialog, Bundle args, int which) {

                }

                @Override
                public void onNegative(DialogFragment dialog, Bundle args, int which) {
                    // A stored right takes precedence over a stored purchase.
                    if (completedRight != null) {
                        downloadRight(completedRight);
                    } else {
                        downloadPurchase(completedPurchase, showArtistJacket);
                    }
                }

                @Override
                public void onDismissed(DialogFragment dialog, Bundle args, int which) {

                }
            }, 0);
            // Shown only while resumed, because show() commits a transaction, which throws after
            // state is saved. If the fragment is not resumed, the dialog is dropped and not
            // retried.
            if (isResumed()) {
                dialog.show(getFragmentManager(), null);
            }
        }

        public boolean getRegistering() {
            return registering;
        }

        public void setRegistering(boolean flag) {
            registering = flag;
        }

        /**
         * Bottom padding is either margin_circuit or 0; the other sides are always 0.
         */
        public void setArtistInfoPadding(boolean enabled) {
            final int margin = getResources().getDimensionPixelSize(R.dimen.margin_circuit);
            final int bottomPadding = enabled ? margin : 0;
            artistInfoView.setPadding(0, 0, 0, bottomPadding);
        }

    }

    /**
     * Holds the state of the purchase action view. The user is treated as a guest until isGuest is
     * changed.
     */
    private class ActionViewHolder extends ClickableViewHolder {

        private View detailView;

        private TextView countText, loadingText;

        private ListView listView;

        private boolean isGuest = true;

        private boolean canRedownload = false;

        private boolean finished = false;

        private TrackListAdapter adapter;

        private LinearLayout cmaGroupLayout;

        private LinearLayout bannerContainer;
    }

}
