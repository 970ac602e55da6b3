/*
 * Shared base for the child pages of the artist screen. On attach it binds to the hosting
 * StoreTrackArtistActivity, reads the Artist2 passed in its arguments, and prepares an API helper,
 * a handler and a thumbnail loader for subclasses. Subclasses call setupRecommendFooter and
 * setupFooterLinks on their root view, then loadRecommend, which either fetches recommendations by
 * artist id or replays a list cached in this fragment. When the view is destroyed after the footer
 * has loaded, its list is kept so a recreated view skips the request. Error and progress display
 * go to the activity's artist fragment, while trial playback and purchases go to PlayerLauncher
 * and PurchaseExecutor.
 */
package jp.alvono.android.store.artist;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.store.R;
import jp.alvono.android.store.StoreTrackArtistActivity;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.response.data.Album2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Artist2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Music2;
import jp.alvono.android.store.fragment.BaseFragment;
import jp.alvono.android.store.fragment.StoreTrackFragment;
import jp.alvono.android.store.media.TrialParcelable;
import jp.alvono.android.store.purchase.PurchaseExecutor;
import jp.alvono.android.store.trial.PlayerLauncher;
import jp.alvono.android.store.util.AdvertisingHelper;
import jp.alvono.android.store.util.ExternalUrls;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.Thumbnail;
import jp.alvono.android.store.widget.StoreRecommendLayout;

public abstract class StoreArtistChildFragment extends BaseFragment implements View.OnClickListener {
    protected StoreTrackArtistActivity artistActivity;
    protected AppFrontApiHelper apiClient;
    protected StoreRecommendLayout recommendFooter;
    protected Thumbnail pageLoader;
    protected Handler handler;
    protected Artist2 artist;

    /**
     * The cache survives view recreation because it lives on the fragment, not the view; once
     * mHasRecommendCache is true it is never reset here, so loadRecommend stops fetching even if
     * the stored list is null.
     */
    private List<Music2> mRecommendMusic;
    private boolean mHasRecommendCache = false;

    @Override
    public boolean hasTitle() {
        return true;
    }

    public abstract String getPageName();

    @Override
    public String getTitle() {
        return artistActivity.getString(R.string.artist_title);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a StoreTrackArtistActivity; any other activity makes this cast throw a
        // ClassCastException during attach.
        artistActivity = (StoreTrackArtistActivity) activity;
        handler = new Handler();
        pageLoader = createThumbnailLoader();
        apiClient = new AppFrontApiHelper(artistActivity);
        // The fragment must be created with an arguments bundle holding the artist under
        // "artist_data"; subclasses read artist.id and artist.name from this field.
        artist = getArguments().getParcelable("artist_data");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Captures the footer's list only once and only after it reports loaded, so a view
        // destroyed mid-request leaves no cache and the next view fetches again.
        if (!mHasRecommendCache && recommendFooter != null && recommendFooter.isLoaded()) {
            setRecommendMusic(getRecommendMusic());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any request still running so its result is not delivered after the fragment is
        // gone.
        if (recommendFooter != null) {
            recommendFooter.cancelLoad();
        }
    }

    protected final void notifyActivity(boolean isServerError, String code, String message) {
        // Status calls are silently dropped when the fragment is detached or the activity has no
        // artist fragment, so callers need no null checks.
        if (artistActivity != null && artistActivity.getArtistFragment() != null) {
            artistActivity.getArtistFragment().showError(isServerError, code, message);
        }
    }

    protected final void showLoading() {
        if (artistActivity != null && artistActivity.getArtistFragment() != null) {
            artistActivity.getArtistFragment().showProgress();
        }
    }

    protected final void hideLoading() {
        if (artistActivity != null && artistActivity.getArtistFragment() != null) {
            artistActivity.getArtistFragment().hideProgress();
        }
    }

    /**
     * Must run before loadRecommend and the isRecommend and getRecommendMusic methods, which use
     * recommendFooter without a null check.
     */
    protected void setupRecommendFooter(View rootView) {
        recommendFooter = new StoreRecommendLayout(artistActivity, rootView);
        recommendFooter.setTitle(artistActivity.getString(R.string.artist_footer_recommend_title));
        recommendFooter.setHideRoot(true);
    }

    /**
     * Also callable from outside, so a list fetched elsewhere can be injected and reused by
     * loadRecommend instead of a network request.
     */
    public void setRecommendMusic(List<Music2> list) {
        mRecommendMusic = list;
        mHasRecommendCache = true;
    }

    public boolean isRecommendLoaded() {
        return recommendFooter.isLoaded();
    }

    public boolean isRecommendFailed() {
        return recommendFooter.hasError();
    }

    public boolean isRecommendSucceeded() {
        // Succeeded means the footer finished loading and reported no error; a footer still
        // loading gives false.
        return isRecommendLoaded() && !isRecommendFailed();
    }

    public boolean isRecommendCached() {
        return mHasRecommendCache;
    }

    public List<Music2> getRecommendMusic() {
        return recommendFooter.getMusicList();
    }

    protected final void loadRecommend() {
        // Without a cache the footer loads by artist id; with one, the stored list is shown
        // directly and no request is made.
        if (!mHasRecommendCache) {
            recommendFooter.loadByArtistId(artist.id);
        } else {
            Logger.logInfo(getClass().getSimpleName(), "use recommend cache");
            recommendFooter.showMusicList(mRecommendMusic);
        }
    }

    private Thumbnail createThumbnailLoader() {
        Thumbnail thumbnail = new Thumbnail();
        thumbnail.setSize(100);
        return thumbnail;
    }

    protected String getArtistName() {
        // Returns the "ja" entry of the name map, or null when the artist, its name map or that
        // entry is missing.
        return artist != null && artist.name != null ? artist.name.get("ja") : null;
    }

    /**
     * フッターのテキストリンク設定
     */
    protected void setupFooterLinks(View rootView) {
        // Everything below is skipped when the artist or its holds list is null, so in that case
        // the pickup links get no click listener either.
        if (artist != null && artist.holds != null) {
            final TextView singleText = (TextView) rootView.findViewById(R.id.artist_footer_single);
            // Each category link is clickable only when holds contains its code ("RBT" drives the
            // call link); otherwise it is disabled and its compound drawables are cleared. Clicks
            // are routed to this fragment's onClick.
            if (artist.holds.contains("SINGLE")) {
                singleText.setOnClickListener(this);
            } else {
                singleText.setEnabled(false);
                singleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            final TextView albumText = (TextView) rootView.findViewById(R.id.artist_footer_album);
            if (artist.holds.contains("ALBUM")) {
                albumText.setOnClickListener(this);
            } else {
                albumText.setEnabled(false);
                albumText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            final TextView videoText = (TextView) rootView.findViewById(R.id.artist_footer_video);
            if (artist.holds.contains("VIDEO")) {
                videoText.setOnClickListener(this);
            } else {
                videoText.setEnabled(false);
                videoText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            final TextView ringtoneText = (TextView) rootView.findViewById(R.id.artist_footer_ringtone);
            if (artist.holds.contains("RINGTONE")) {
                ringtoneText.setOnClickListener(this);
            } else {
                ringtoneText.setEnabled(false);
                ringtoneText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            final TextView voiceText = (TextView) rootView.findViewById(R.id.artist_footer_voice);
            if (artist.holds.contains("VOICE")) {
                voiceText.setOnClickListener(this);
            } else {
                voiceText.setEnabled(false);
                voiceText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            final TextView callText = (TextView) rootView.findViewById(R.id.artist_footer_call);
            if (artist.holds.contains("RBT")) {
                callText.setOnClickListener(this);
            } else {
                callText.setEnabled(false);
                callText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            TextView pickupText = (TextView) rootView.findViewById(R.id.artist_pickup_music_link);
            pickupText.setOnClickListener(this);

            pickupText = (TextView) rootView.findViewById(R.id.artist_pickup_album_link);
            pickupText.setOnClickListener(this);

            pickupText = (TextView) rootView.findViewById(R.id.artist_pickup_listen_unlimited_link);
            // The artist id travels as the view tag, so the click handler can read it from the
            // clicked view.
            pickupText.setTag(artist.id);
            pickupText.setOnClickListener(this);

            pickupText = (TextView) rootView.findViewById(R.id.artist_pickup_back_artist_page_link);
            pickupText.setOnClickListener(this);
        }
    }

    public void openAlbum(Album2 album) {
        // A null album is ignored rather than opening an empty player.
        if (album != null) {
            PlayerLauncher.showTrialAlbumPlayer(getFragmentManager(), album.id);
        }
    }

    public void showTrials(List<Music2> list, int position) {
        if (list != null) {
            int size = list.size();
            // A position past the end falls back to the first item; for example size 3 with
            // position 5 starts at index 0.
            position = size > position ? position : 0;
            final ArrayList<TrialParcelable> datas = new ArrayList<TrialParcelable>();
            final Music2 m = list.get(position);
            if (m != null && m.holds != null) {
                // The tapped item decides the mode: it has a single when holds lists SINGLE or
                // HIRES_SINGLE and a matching trial exists.
                final boolean hasSingle = (m.holds.contains("SINGLE") && StoreTrackFragment.hasTrialOfType(m.trials, "SINGLE"))
                        || (m.holds.contains("HIRES_SINGLE") && StoreTrackFragment.hasTrialOfType(m.trials, "HIRES_SINGLE"));
                // Video mode is chosen only when the tapped item has no playable single, so single
                // playback wins when both exist.
                final boolean hasVideo = m.holds.contains("VIDEO") && StoreTrackFragment.hasTrialOfType(m.trials, "VIDEO") && !hasSingle;
                if (hasVideo) {
                    // The start index is shifted down by each skipped item before the tapped one,
                    // so it points into the filtered list; for [A video, B no video, C video] with
                    // position 2, datas is [A, C] and the index becomes 1, selecting C.
                    int validImageCount = position;
                    for (int i = 0; i < size; i++) {
                        final Music2 music = list.get(i);
                        // Every item in the list, kept or skipped, gets this fragment's artist
                        // assigned before conversion.
                        music.artist = artist;
                        if (music.holds != null && music.holds.contains("VIDEO")
                                && StoreTrackFragment.hasTrialOfType(music.trials, "VIDEO")) {
                            datas.add(PlayerLauncher.musicToTrial(music));
                        } else if (position > i) {
                            --validImageCount;
                        }
                    }
                    PlayerLauncher.showTrialVideoList(getFragmentManager(), artist.name != null ? artist.name.get("ja") : "",
                            datas, validImageCount);
                } else if (hasSingle) {
                    // Same index shift as the video branch; items with a standard single are
                    // preferred over their hi-res trial, and items with null holds count as
                    // skipped.
                    int validImageCount = position;
                    for (int i = 0; i < size; i++) {
                        final Music2 music = list.get(i);
                        music.artist = artist;
                        if (music.holds != null) {
                            if (music.holds.contains("SINGLE")
                                    && StoreTrackFragment.hasTrialOfType(music.trials, "SINGLE")) {
                                datas.add(PlayerLauncher.musicToTrial(music));
                            } else if (music.holds.contains("HIRES_SINGLE")
                                    && StoreTrackFragment.hasTrialOfType(music.trials, "HIRES_SINGLE")) {
                                datas.add(PlayerLauncher.musicToTrialHires(music, true));
                            } else if (position > i) {
                                --validImageCount;
                            }
                        } else if (position > i) {
                            --validImageCount;
                        }
                    }
                    // The list title is the artist's "ja" name, or an empty string when the name
                    // map is null.
                    PlayerLauncher.showTrialPlayerList(getFragmentManager(), artist.name != null ? artist.name.get("ja") : "",
                            datas, validImageCount);
                }
            }

        }
    }

    public void purchaseAlbum(Album2 album) {
        boolean isDiscountCheaper = isDiscountCheaper(album);
        // The discount check picks the CMA purchase flow; in every other case the album is bought
        // by its id.
        if (isDiscountCheaper) {
            PurchaseExecutor.purchaseAlbumWithCma(artistActivity, getFragmentManager(), album, true);
        } else {
            PurchaseExecutor.purchaseById(artistActivity, getFragmentManager(), album.id, 1);
        }
    }

    public boolean isDiscountCheaper(Album2 album) {
        // album.price must be non-null; a missing discountPrice leaves the discount string null,
        // which makes the result false.
        String priceInclude = album.price.get("include");
        String discountPriceInclude = null;
        if (album.discountPrice != null) {
            discountPriceInclude = album.discountPrice.get("include");
        }
        // Both branches require the discount "include" string to be a non-empty, non-zero integer
        // and the regular price to be a non-empty integer; for price "1500" and discount "1200"
        // the first branch gives true.
        boolean isDiscountCheaper = (!TextUtils.isEmpty(discountPriceInclude) && AdvertisingHelper.isInteger(discountPriceInclude) && Integer.parseInt(discountPriceInclude) != 0 && !TextUtils.isEmpty(priceInclude) && AdvertisingHelper.isInteger(priceInclude) && Integer.parseInt(discountPriceInclude) < Integer.parseInt(priceInclude))
                || (!TextUtils.isEmpty(discountPriceInclude) && AdvertisingHelper.isInteger(discountPriceInclude) && Integer.parseInt(discountPriceInclude) != 0 && !TextUtils.isEmpty(priceInclude) && AdvertisingHelper.isInteger(priceInclude) && Integer.parseInt(priceInclude) < Integer.parseInt(discountPriceInclude));

        return isDiscountCheaper;
    }

    protected void openArtistUrl() {
        // Nothing happens without an artist name map; the search URL is built from the "ja" name
        // and the artist id and opened in the browser.
        if (artist != null && artist.name != null){
            final String artistName = artist.name.get("ja");
            String url = ExternalUrls.getShoppingSearchArtistUrl(artistActivity, artistName, artist.id);
            artistActivity.openBrowser(url);
        }
    }
}
