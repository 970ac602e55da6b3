/*
 * Shows up to three recommended tracks for a track or an artist, plus a "more" button that opens
 * the whole list. loadByMusicId and loadByArtistId cancel any earlier RecommendTask and start a
 * new worker thread. That thread requests recommendations and posts the result to the main thread,
 * where bindItems fills three fixed item slots and showContents or hideContents sets visibility.
 * showMusicList binds a list the caller already has, without any request. Taps on items or "more"
 * open StoreTrackArtistActivity and then notify the RecommendListener when one is set. mHideRoot
 * decides whether showing and hiding also toggles the root view.
 */
package jp.alvono.android.store.widget;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.StoreTrackArtistActivity;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.RecommendedMusicRequest;
import jp.alvono.android.store.conn.appfront.v2.response.MusicListResponse;
import jp.alvono.android.store.conn.appfront.v2.response.data.Music2;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.Thumbnail;

public class StoreRecommendLayout implements AdapterView.OnItemClickListener {
    private BaseActivity mActivity;

    /**
     * Whole list last bound, which can exceed the three shown items; the "more" button forwards
     * all of it.
     */
    private List<Music2> mMusicList;

    // view
    private View mRootView;
    private View mHeaderView;
    private TextView mTitleView;
    private View mContentsView;
    private View mBoxView;
    /**
     * Exactly three slots, each tagged with an ItemHolder by initItemViews.
     */
    private View[] mItemViews;
    private View mMoreButton;

    private View mLoadingView;

    // handler
    private Handler mMainHandler;

    // loader
    private Thumbnail mThumbnailLoader;
    /**
     * Latest task only; isLoaded and hasError read its flags.
     */
    private RecommendTask mLoadTask;

    // listener
    private RecommendListener mListener;

    private String mMusicId;
    private String mArtistId;

    /**
     * "music" or "artist", matching the last load call, and forwarded to the "more" screen.
     */
    private String mRecommendKey;
    
    /**
     * When false, show and hide leave the root view's visibility alone and toggle only its
     * children.
     */
    private boolean mHideRoot = false;

    public interface RecommendListener {
        /**
         * 項目が選択されたときに呼ばれる
         */
        public void onRecommendSelected();
    }

    /**
     * Must be called with a layout holding all the store_recommend ids; the section starts hidden.
     */
    public StoreRecommendLayout(BaseActivity activity, View root) {
        mActivity = activity;

        mMainHandler = new Handler(mActivity.getMainLooper());

        // create loader
        mThumbnailLoader = new Thumbnail(BitmapFactory.decodeResource(mActivity.getResources(),
                R.drawable.noimage_music_l));
        mThumbnailLoader.setSize(mActivity.getResources().getDimensionPixelSize(
                R.dimen.grid_thumbnail_width));

        // setup views
        mRootView = root.findViewById(R.id.store_recommend_root);
        mHeaderView = root.findViewById(R.id.store_recommend_header);
        mTitleView = (TextView) root.findViewById(R.id.store_recommend_title);
        mContentsView = root.findViewById(R.id.store_recommend_contents);
        mBoxView = root.findViewById(R.id.store_recommend_box);
        mItemViews = new View[3];
        mItemViews[0] = root.findViewById(R.id.store_recommend_item_1);
        mItemViews[1] = root.findViewById(R.id.store_recommend_item_2);
        mItemViews[2] = root.findViewById(R.id.store_recommend_item_3);
        // Needs the three slots filled first, since it dereferences each of them.
        initItemViews();
        mMoreButton = root.findViewById(R.id.store_recommend_more);

        mLoadingView = root.findViewById(R.id.loading_progress);

        mMoreButton.setOnClickListener(mItemClickListener);

        hideContents();
    }

    /**
     * Builds one holder per slot and shares a single click listener, which tells the slots apart
     * by view id.
     */
    private void initItemViews() {
        for (int i = 0; i < mItemViews.length; i++) {
            ItemHolder item = new ItemHolder();
            item.thumbnail = (ImageView) mItemViews[i].findViewById(R.id.img_thumbnail);
            item.thumbnail.setImageResource(R.drawable.noimage_music_l);
            item.titleText = (TextView) mItemViews[i].findViewById(R.id.text_item_title);
            item.subTitleText = (TextView) mItemViews[i].findViewById(R.id.text_item_sub_title);
            item.trialButton = (Button) mItemViews[i].findViewById(R.id.btn_trial);
            mItemViews[i].setBackgroundResource(R.drawable.list_selector_wh);
            mItemViews[i].setTag(item);
            mItemViews[i].setOnClickListener(mItemClickListener);
        }
    }
    
    public void setHideRoot(boolean hideRoot) {
    	mHideRoot = hideRoot;
    }

    public void setTitle(String title) {
    	mTitleView.setText(title);
    }

    public void resetState() {
    }

    /**
     * Also hides the loading view, so showing contents ends any loading state.
     */
    public void showContents() {
        mLoadingView.setVisibility(View.GONE);
        
        if (mHideRoot) {
        	mRootView.setVisibility(View.VISIBLE);
        }
        mHeaderView.setVisibility(View.VISIBLE);
        mContentsView.setVisibility(View.VISIBLE);
        mBoxView.setVisibility(View.VISIBLE);
        mMoreButton.setVisibility(View.VISIBLE);
    }

    public void hideContents() {
        mLoadingView.setVisibility(View.GONE);
        
        if (mHideRoot) {
        	mRootView.setVisibility(View.GONE);
        }
        mHeaderView.setVisibility(View.GONE);
        mContentsView.setVisibility(View.GONE);
        mBoxView.setVisibility(View.GONE);
        mMoreButton.setVisibility(View.GONE);
    }

    /**
     * Only sets the task's flag; a request already in flight still finishes, but its result is
     * dropped.
     */
    public void cancelLoad() {
        if (mLoadTask != null) {
            mLoadTask.cancel();
        }
    }

    /**
     * Cancels first so a slower earlier task cannot overwrite this result. With an empty id,
     * nothing is requested, the old mMusicId is kept and the section is hidden.
     */
    public void loadByMusicId(String musicId) {
        cancelLoad();

        if (!TextUtils.isEmpty(musicId)) {
            mMusicId = musicId;
            mRecommendKey = "music";
            resetState();
            // Only the music id is given; the artist and album ids are null.
            mLoadTask = new RecommendTask(musicId, null, null);
            mLoadTask.start();
        } else {
            Logger.logWarning("StoreRecommendLayout", "id not found.");

            hideContents();
        }
    }

    public void loadByArtistId(String artistId) {
        cancelLoad();

        if (!TextUtils.isEmpty(artistId)) {
            mArtistId = artistId;
            mRecommendKey = "artist";
            resetState();
            mLoadTask = new RecommendTask(null, artistId, null);
            mLoadTask.start();
        } else {
            Logger.logWarning("StoreRecommendLayout", "id not found.");

            hideContents();
        }
    }

    /**
     * False when no music id has been loaded yet; a later artist load does not clear mMusicId.
     */
    public boolean isMusicId(String musicId) {
        return !TextUtils.isEmpty(mMusicId) && mMusicId.equals(musicId);
    }

    public boolean isArtistId(String artistId) {
        return !TextUtils.isEmpty(mArtistId) && mArtistId.equals(artistId);
    }

    /**
     * True when a task exists and its loading flag is not set.
     */
    public boolean isLoaded() {
        return mLoadTask != null && !mLoadTask.isLoading();
    }

    public boolean hasError() {
        return mLoadTask != null && mLoadTask.hasError();
    }

    public List<Music2> getMusicList() {
        return mMusicList;
    }

    /**
     * Same binding and visibility rules as a finished task, but nothing is requested and
     * mLoadTask's flags are untouched.
     */
    public void showMusicList(List<Music2> musicList) {
        if (musicList == null || musicList.isEmpty()) {
            hideContents();
        } else {
            mMusicList = musicList;
            
            bindItems(musicList);
            
            showContents();
        }
    }

    /**
     * Binds at most the first three entries and hides unused slots; with size 2, slots 0 and 1 are
     * bound and shown and slot 2 is hidden.
     */
    private void bindItems(List<Music2> musicList) {
        int musicListSize = musicList.size();

        if (musicListSize > 0) {
            ItemHolder item1 = (ItemHolder) mItemViews[0].getTag();
            item1.music = musicList.get(0);
            bindItem(item1, item1.music);
            mItemViews[0].setVisibility(View.VISIBLE);

            if (musicListSize > 1) {
                ItemHolder item2 = (ItemHolder) mItemViews[1].getTag();
                item2.music = musicList.get(1);
                bindItem(item2, item2.music);
                mItemViews[1].setVisibility(View.VISIBLE);

                if (musicListSize > 2) {
                    ItemHolder item3 = (ItemHolder) mItemViews[2].getTag();
                    item3.music = musicList.get(2);
                    bindItem(item3, item3.music);
                    mItemViews[2].setVisibility(View.VISIBLE);
                } else {
                    mItemViews[2].setVisibility(View.GONE);
                }
            } else {
                mItemViews[1].setVisibility(View.GONE);
                mItemViews[2].setVisibility(View.GONE);
            }
        } else {
            mItemViews[0].setVisibility(View.GONE);
            mItemViews[1].setVisibility(View.GONE);
            mItemViews[2].setVisibility(View.GONE);
        }
    }

    /**
     * Uses the placeholder when there is no link map or an empty "photo" entry; text comes from
     * the "ja" entries, and the trial button is always hidden.
     */
    private void bindItem(ItemHolder item, Music2 music) {
        if (music.link != null) {
            String photoURL = music.link.get("photo");
            if (!TextUtils.isEmpty(photoURL)) {
                mThumbnailLoader.display(Uri.parse(photoURL), item.thumbnail);
            } else {
                item.thumbnail.setImageResource(R.drawable.noimage_music_l);
            }
        } else {
            item.thumbnail.setImageResource(R.drawable.noimage_music_l);
        }

        if (music.title != null) {
            item.titleText.setText(music.title.get("ja"));
        } else {
            item.titleText.setText("");
        }
        if (music.artist != null && music.artist.name != null) {
            item.subTitleText.setText(music.artist.name.get("ja"));
        } else {
            item.subTitleText.setText("");
        }
        item.trialButton.setVisibility(View.GONE);
    }

    /**
     * Handles both the item slots and the "more" button, telling them apart by view id.
     */
    private View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.store_recommend_item_1:
                case R.id.store_recommend_item_2:
                case R.id.store_recommend_item_3: {
                    // The holder's music was set by bindItems when this slot was last shown.
                    ItemHolder item = (ItemHolder) v.getTag();
                    Intent intent = new Intent(mActivity, StoreTrackArtistActivity.class);
                    intent.putExtra("key_value_music_id", item.music.id);
                    mActivity.startActivity(intent);
                    if (mListener != null) {
                        mListener.onRecommendSelected();
                    }
                    break;
                }
                case R.id.store_recommend_more: {
                    Intent intent = new Intent(mActivity, StoreTrackArtistActivity.class);
                    intent.setAction("action_show_store_recommend");
                    // Copied into an ArrayList because putParcelableArrayListExtra takes that
                    // type, while mMusicList is only declared as a List.
                    ArrayList<Music2> list = new ArrayList<Music2>();
                    int size = mMusicList.size();
                    for (int i = 0; i < size; i++) {
                        list.add(mMusicList.get(i));
                    }
                    intent.putParcelableArrayListExtra("recommend_data", list);
                    intent.putExtra("recommend_key", mRecommendKey);
                    mActivity.startActivity(intent);
                    if (mListener != null) {
                        mListener.onRecommendSelected();
                    }
                    break;
                }
            }
        }
    };

    /**
     * Only applies when this object is registered on some AdapterView; the listener is notified
     * even when the item is not a Music2.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Adapter adapter = parent.getAdapter();
        Object object = adapter.getItem(position);

        if (object instanceof Music2) {
            String musicId = ((Music2) object).id;
            Intent intent = new Intent(mActivity, StoreTrackArtistActivity.class);
            intent.putExtra("key_value_music_id", musicId);
            mActivity.startActivity(intent);
        }
        if (mListener != null) {
            mListener.onRecommendSelected();
        }
    }

    /**
     * music is the track the slot currently shows, read when the slot is tapped.
     */
    private static class ItemHolder {
        ImageView thumbnail;
        TextView titleText;
        TextView subTitleText;
        Button trialButton;

        Music2 music;
    }

    /**
     * Flags are written on the worker thread and the main thread; cancel never stops the thread
     * and only causes its result to be dropped.
     */
    private class RecommendTask extends Thread {
        private boolean cancelled;
        private boolean loading;
        private boolean failed;

        private String musicId;
        private String artistId;
        private String albumId;

        public RecommendTask(String musicId, String artistId, String albumId) {
            this.musicId = musicId;
            this.artistId = artistId;
            this.albumId = albumId;
        }

        /**
         * キャンセルする
         */
        public void cancel() {
            cancelled = true;
        }

        /**
         * アクセス中フラグをかえす
         */
        public boolean isLoading() {
            return loading;
        }

        /**
         * エラーフラグをかえす
         */
        public boolean hasError() {
            return failed;
        }

        @Override
        public void run() {
            // Set at the start of run, so before the thread runs, isLoading still reports false.
            loading = true;
            RecommendedMusicRequest request = new RecommendedMusicRequest(mActivity, musicId,
                    artistId, albumId, 30);
            final ApiResult result = AppFrontApiHelper.request(mActivity, request);
            // A task cancelled during the request clears loading and posts nothing.
            if (cancelled) {
                loading = false;
                return;
            }

            mMainHandler.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Checked again because cancel can happen between the post and this run;
                        // the finally block still clears loading.
                        if (cancelled) {
                            return;
                        }
                        if (result instanceof MusicListResponse) {
                            List<Music2> musicList = ((MusicListResponse) result).getMusics();

                            if (musicList == null || musicList.isEmpty()) {
                                hideContents();
                            } else {
                                mMusicList = musicList;
                                bindItems(musicList);

                                showContents();
                            }
                        } else {
                            // Any result other than a MusicListResponse is recorded as an error
                            // for hasError and hides the section.
                            failed = true;
                            hideContents();
                        }
                    } finally {
                        loading = false;
                    }
                }
            });
        }
    }
}
