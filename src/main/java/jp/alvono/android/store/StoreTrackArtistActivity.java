/*
 * Routes each incoming intent to one store screen. A view intent whose data URI uses the app-index
 * scheme goes to handleDeepLink, which reads the host and path segments to open an artist, music
 * or album screen. Any other intent uses its extras, tried in a fixed order, to pick a
 * related-artist, recommend, music, track, album or artist fragment, after first popping some
 * named back-stack entries. Fields keep the last fragment of each kind so restoreDetachedFragment
 * can swap the related-artist and artist fragments by detach and attach. Relation deep links fetch
 * the artist name on a worker thread before showing.
 */
package jp.alvono.android.store;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

import jp.alvono.android.store.artist.StoreArtistChildFragment;
import jp.alvono.android.store.artist.StoreArtistFragment;
import jp.alvono.android.store.artist.StoreArtistPushFragment;
import jp.alvono.android.store.artist.StoreRelatedArtistFragment;
import jp.alvono.android.store.conn.result.ApiError;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.ArtistListRequest;
import jp.alvono.android.store.conn.appfront.v2.response.ArtistSearchResponse;
import jp.alvono.android.store.conn.appfront.v2.response.FailureResponse;
import jp.alvono.android.store.conn.appfront.v2.response.data.Album2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Artist2;
import jp.alvono.android.store.fragment.StoreAlbumFragment;
import jp.alvono.android.store.fragment.StoreRecommendFragment;
import jp.alvono.android.store.fragment.StoreTrackFragment;
import jp.alvono.android.store.util.ErrorResponseHandler;
import jp.alvono.android.store.util.Logger;

public class StoreTrackArtistActivity extends BaseActivity {

    /**
     * Last fragment of each kind created here. After a restore, onCreate rebinds only the album,
     * track or artist field, from the fragment found under one tag.
     */
    private StoreTrackFragment trackFragment;
    private StoreArtistFragment artistFragment;
    private StoreAlbumFragment albumFragment;
    /**
     * Set by the related-artist intent branch and by loadArtistRelation. restoreDetachedFragment
     * sets it back to null after removing that fragment.
     */
    private StoreRelatedArtistFragment relatedArtistFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.Theme_RecoCommon_Store);
        applyOrientation();
        // A null bundle means a fresh start, so the launch intent is handled with first set to
        // true. On restore the framework recreates the fragments itself, so the intent is not
        // replayed and only a field reference is rebound.
        if (savedInstanceState == null) {
            // first time load.
            handleTrackArtistIntent(getIntent(), true);
        } else {
            // restored from saved state.
            Fragment f = getSupportFragmentManager().findFragmentByTag(StoreTrackArtistActivity.class.getSimpleName());
            Logger.logDebug(StoreTrackArtistActivity.class.getSimpleName(), "found fragment: " + f);
            // f is null when no fragment carries this tag. Then none of the checks match and every
            // field stays null. A related-artist fragment is never rebound here.
            if (f instanceof StoreAlbumFragment) {
                albumFragment = (StoreAlbumFragment) f;
            } else if (f instanceof StoreTrackFragment) {
                trackFragment = (StoreTrackFragment) f;
            } else if (f instanceof StoreArtistFragment) {
                artistFragment = (StoreArtistFragment) f;
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // first is false here, so an intent with no recognised extras leaves the current screen
        // unchanged instead of opening a default music or album screen.
        handleTrackArtistIntent(intent, false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // dataUri is set from the data of the last handled intent. The view is recorded only when
        // that intent carried a URI.
        if (dataUri != null) {
            recordAppIndexView(dataUri);
        }
        refreshMiniPlayer();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Guarded in the same way as the recordAppIndexView call in onStart, so the start and end
        // calls are made for the same URI.
        if (dataUri != null) {
            recordAppIndexEnd(dataUri);
        }
        super.onStop();
        if (searchView != null) {
            searchView.collapseActionView();
        }
    }

    /**
     * Called with first set to true only from onCreate on a fresh start. Every other call comes
     * from onNewIntent with first set to false.
     */
    private void handleTrackArtistIntent(Intent intent, boolean first) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        // Overwritten on every call, with null when the intent has no data. A null value turns off
        // the app-index calls in onStart and onStop.
        dataUri = intent.getData();
        if ((Intent.ACTION_VIEW).equals(action)) {
            // Only URIs with the app-index scheme are routed. Any other view intent is logged and
            // ignored, and the current screen stays as it is.
            if (dataUri != null && getResources().getString(R.string.scheme_appindex).equals(dataUri.getScheme())) {
                handleDeepLink(intent, action, dataUri);
            } else {
                Log.e("StoreTrackArtistActivity", "No match for deep link " + dataUri);
            }
        } else {
            // All extras are read up front. Any string or parcelable among them may be null. The
            // branches below decide which of them count.
            String musicId = intent.getStringExtra("key_value_music_id");
            String trackId = intent.getStringExtra("key_value_track_id");
            String albumId = intent.getStringExtra("key_value_album_id");
            String albumName = intent.getStringExtra("key_value_album_name");
            String artistId = intent.getStringExtra("key_value_artist_id");
            String artistName = intent.getStringExtra("key_value_artist_name");
            Boolean isAlbum = intent.getBooleanExtra("key_value_album_flag", false);
            String typeAlbum = intent.getStringExtra("key_value_type_album");
            boolean isCma = intent.getBooleanExtra("key_value_album_is_cma", false);
            boolean clearFragments = intent.getBooleanExtra("clear_fragments", false);
            Album2 albumObj = intent.getParcelableExtra("key_value_album_obj");

            // Branches are tried in this order: related-artist action, recommend action, musicId,
            // trackId, album id or name, then artist id or name. For example, an intent that
            // carries both a musicId and an albumId opens the music screen.
            if ("action_show_store_related_artist".equals(action)) {
                // With clear_fragments set, the music, album, artist and recommend entries are all
                // popped and a shown related-artist fragment is removed. Otherwise only the
                // related-artist fragment is removed, if it is the one shown.
                if (clearFragments) {
                    popRedirectEntries();
                } else {
                    removeRelatedArtist();
                }
                // The source of related artists is chosen in this order: a supplied list, then the
                // artist id, then the artist name. If none is present, the field keeps the value
                // it had before, and that value is what the check below tests.
                if (intent.hasExtra("store_related_artist_list")) {
                    final String affiliateId = intent.getStringExtra("key_value_affiliate_code");
                    relatedArtistFragment = StoreRelatedArtistFragment.newInstanceWithRelations(artistName,
                            intent.getParcelableArrayListExtra("store_related_artist_list"), affiliateId);
                } else if (!TextUtils.isEmpty(artistId)) {
                    final String affCode = intent.getStringExtra("key_value_affiliate_code");
                    relatedArtistFragment = StoreRelatedArtistFragment.newInstance(artistId, artistName, affCode);
                } else if (!TextUtils.isEmpty(artistName)) {
                    final String affCode = intent.getStringExtra("key_value_affiliate_code");
                    relatedArtistFragment = StoreRelatedArtistFragment.newInstanceByName(artistName, affCode);
                }
                if (relatedArtistFragment != null) {
                    // While an artist screen is current, the artist fragment is detached rather
                    // than popped. This lets restoreDetachedFragment re-attach it later.
                    if (isArtistScreenShown()) {
                        // detach keeps the artist fragment and its state in the manager, while
                        // replace puts the related-artist fragment in the container. This pairing
                        // is what the first case of restoreDetachedFragment undoes.
                        // commitAllowingStateLoss lets the commit go ahead even after the state
                        // has been saved.
                        if (getSupportFragmentManager() != null) {
                            getSupportFragmentManager().beginTransaction().detach(artistFragment).replace(R.id.fragment_container,
                                    relatedArtistFragment, "fragment_tag_related_artist").commitAllowingStateLoss();
                        }
                    } else {
                        showFragmentWithBackStack(relatedArtistFragment, "fragment_tag_related_artist", false);
                    }
                }
            } else if ("action_show_store_recommend".equals(action)) {
                // Without clear_fragments, only the music and recommend entries are popped, so
                // album and artist screens stay beneath the new recommend screen.
                if (clearFragments) {
                    popRedirectEntries();
                } else {
                    popMusicAndRecommendEntries();
                }
                StoreRecommendFragment fragment = new StoreRecommendFragment();
                Bundle args = new Bundle();
                args.putString("recommend_key", intent.getStringExtra("recommend_key"));
                args.putParcelableArrayList("recommend_data", intent.getParcelableArrayListExtra("recommend_data"));
                fragment.setArguments(args);
                showFragmentWithTag(fragment, "fragment_tag_recommend");
            } else if (!TextUtils.isEmpty(musicId)) {
                // popBackStackImmediate with POP_BACK_STACK_INCLUSIVE removes the named entry and
                // every entry added after it. Popping only the music entry therefore leaves at
                // most one music screen, with earlier album or artist screens kept below it.
                if (clearFragments) {
                    popRedirectEntries();
                } else {
                    popMusicEntry();
                }
                final String affCode = intent.getStringExtra("key_value_affiliate_code");
                showMusicFragment(intent, musicId, affCode);
            } else if (!TextUtils.isEmpty(trackId)) {
                if (clearFragments) {
                    popRedirectEntries();
                } else {
                    popMusicEntry();
                }
                final String affCode = intent.getStringExtra("key_value_affiliate_code");
                showTrackFragment(intent, trackId, affCode);
            } else if (!TextUtils.isEmpty(albumId) || !TextUtils.isEmpty(albumName)) {
                if (clearFragments) {
                    popRedirectEntries();
                } else {
                    popMusicRecommendAndAlbumEntries();
                }

                final String affCode = intent.getStringExtra("key_value_affiliate_code");
                showAlbumFragmentWithType(intent, albumId, albumName, artistName, affCode, isCma, albumObj, typeAlbum);
            } else if (!TextUtils.isEmpty(artistId) || !TextUtils.isEmpty(artistName)) {
                if (clearFragments) {
                    popRedirectEntries();
                } else {
                    // All four named entries are popped. Unlike popRedirectEntries, this does not
                    // remove the related-artist fragment, because the next step detaches it
                    // instead.
                    popAllRedirectEntries();
                }

                // Detaches a shown related-artist fragment so that restoreDetachedFragment can
                // re-attach it.
                detachRelatedArtist();

                // A non-empty action with an artistId opens the push screen, which gets only the
                // id and name. This path leaves the artistFragment field unchanged. An intent with
                // no action gets the full artist fragment, with page, filter, sort and affiliate
                // arguments.
                if (!TextUtils.isEmpty(artistId) && !TextUtils.isEmpty(action)) {
                    final Fragment pushFragment = StoreArtistPushFragment.newInstance(artistId, artistName);
                    showFragmentWithTag(pushFragment, "fragment_tag_artist");
                } else {
                    // The page is -1 when the caller gave no page.
                    int page = intent.getIntExtra("key_value_select_page", -1);
                    final String affCode = intent.getStringExtra("key_value_affiliate_code");

                    Bundle bundle = new Bundle(4);
                    bundle.putInt("key_value_select_page", page);
                    bundle.putString("artist_artist_id", artistId);
                    bundle.putString("artist_artist_name", artistName);
                    bundle.putString("artist_af_code", affCode);
                    // The music type and sort are copied only when the caller set them, so the
                    // fragment sees these keys only in that case. The defaults apply only if the
                    // extra exists but is not an int.
                    if (intent.hasExtra("key_value_artist_music_page")) {
                        bundle.putInt("artist_music_type", intent.getIntExtra("key_value_artist_music_page", R.id.type_all));
                    }
                    if (intent.hasExtra("artist_music_sort")) {
                        bundle.putInt("artist_music_sort", intent.getIntExtra("artist_music_sort", R.id.sort_new));
                    }
                    if (!TextUtils.isEmpty(albumId)) {
                        bundle.putString("artist_album_id", albumId);
                    } else if (!TextUtils.isEmpty(musicId)) {
                        bundle.putString("artist_music_id", musicId);
                    }

                    artistFragment = new StoreArtistFragment();
                    artistFragment.setArguments(bundle);
                    showFragmentWithTag(artistFragment, "fragment_tag_artist");
                }
            } else if (first) {
                if (isAlbum) {
                    showAlbumFragment(intent, null, null, null, null, false, null);
                } else {
                    showMusicFragment(intent, null, null);
                }
            }
        }
    }

    /**
     * Checks whether the query contains each token, and the first match wins, in the order single,
     * video, ringtone, voice, rbt. For example, a query containing both the single and video
     * tokens gives type_single. A null query, or one with no match, gives type_all.
     */
    private int toArtistMusicType(String request) {
        int type = R.id.type_all;
        if (request == null) {
            return type;
        }
        if (request.contains(getResources().getString(R.string.external_artist_music_single_type))) {
            type = R.id.type_single;
        } else if (request.contains(getResources().getString(R.string.external_artist_music_video_type))) {
            type = R.id.type_video;
        } else if (request.contains(getResources().getString(R.string.external_artist_music_chaku_uta_type))) {
            type = R.id.type_ringtone;
        } else if (request.contains(getResources().getString(R.string.external_artist_music_voice_type))) {
            type = R.id.type_voice;
        } else if (request.contains(getResources().getString(R.string.external_artist_music_ringer_type))) {
            type = R.id.type_rbt;
        }
        return type;
    }

    /**
     * Uses exact equality, not substring matching. A null input, the single token or an unknown
     * value gives 0. The video token gives 1, uta 2, voice 3 and rbt 4. The result is passed on as
     * the music page index.
     */
    private int toMusicType(String request) {
        int type = 0;
        if (request == null) {
            return type;
        }
        if (!request.equals(getString(R.string.external_music_single_type))) {
            if (request.equals(getString(R.string.external_music_video_type))) {
                type = 1;
            } else if (request.equals(getString(R.string.external_music_voice_type))) {
                type = 3;
            } else if (request.equals(getString(R.string.external_music_rbt_type))) {
                type = 4;
            } else if (request.equals(getString(R.string.external_music_uta_type))) {
                type = 2;
            }
        }
        return type;
    }

    /**
     * A query containing the popular token gives sort_seller. One containing either the music or
     * the album alphabet token gives sort_name. Anything else, including null, gives sort_new.
     */
    protected int toArtistSortId(String request) {
        int type = R.id.sort_new;
        if (null == request) {
            return type;
        }
        if (request.contains(getResources().getString(R.string.external_artist_music_popular_sort))) {
            type = R.id.sort_seller;
        } else if (request.contains(getResources().getString(R.string.external_artist_music_alphabet_sort)) ||
                request.contains(getResources().getString(R.string.external_artist_album_alphabet_sort))) {
            type = R.id.sort_name;
        }
        return type;
    }

    private void handleDeepLink(Intent intent, String action, Uri deepLinkUri) {
        Logger.logInfo("StoreTrackArtistActivity", "URL: " + deepLinkUri.toString());
        String host = deepLinkUri.getHost();
        // A URI without a host is dropped before requestAppFront is called, so no screen opens and
        // no affiliate request is sent.
        if (host == null) {
            return;
        }
        // The path segments list is empty when the URI has no path. Every host branch below
        // returns early in that case.
        List<String> params = deepLinkUri.getPathSegments();
        String query = deepLinkUri.getQuery();
        Logger.logInfo("StoreTrackArtistActivity", params.toString());
        // May be null. requestAppFront runs only when the host is non-empty, there is at least one
        // path segment and a code was found.
        String affCode = getPageCode(deepLinkUri);

        if (host.length() > 0 && params.size() > 0) {
            if (affCode != null) {
                requestAppFront(affCode);
            }
        }

        // The first segment is the artist id. Any later segment that equals the music, album or
        // relation token selects page 1, page 2 or the relation screen, in that order of checks.
        // With none of these tokens, page 3 is used.
        if (host.equals(getResources().getString(R.string.host_megaplus_artist))) {
            if (params.size() <= 0) return;

            Bundle bundle = new Bundle(4);
            final String artistPageId = params.get(0);
            int page;
            bundle.putString("artist_artist_id", artistPageId);
            if (params.contains(getResources().getString(R.string.external_artist_music))) {
                page = 1;
                // The music page always gets a sort and a type. A null query yields sort_new and
                // type_all.
                bundle.putInt("artist_music_sort", toArtistSortId(query));
                bundle.putInt("artist_music_type", toArtistMusicType(query));
                bundle.putString("artist_af_code", affCode);
            } else if (params.contains(getResources().getString(R.string.external_artist_album))) {
                page = 2;
                // The album sort is set only when the URI has a query, so without one the fragment
                // sees no album sort key.
                if (query != null) {
                    bundle.putInt("artist_album_sort", toArtistSortId(query));
                }
                bundle.putString("artist_af_code", affCode);
            } else if (params.contains(getResources().getString(R.string.external_artist_relation))) {
                // The relation screen is built asynchronously, and the artist fragment below is
                // skipped.
                loadArtistRelation(artistPageId, affCode);
                return;
            } else {
                page = 3;
                bundle.putString("artist_af_code", affCode);
            }

            Logger.logInfo("StoreTrackArtistActivity", "AffCode: " + affCode);
            bundle.putInt("key_value_select_page", page);
            artistFragment = new StoreArtistFragment();
            artistFragment.setArguments(bundle);
            showFragmentWithTag(artistFragment, "fragment_tag_artist");
        } else if (host.equals(getResources().getString(R.string.host_megaplus_music))) {
            if (params.size() <= 0) return;

            String param;
            // With only one segment, get(1) throws an IndexOutOfBoundsException. The first catch
            // then opens the music screen with toMusicType(null), which is page 0. The Throwable
            // catch opens the same screen and then rethrows.
            try {
                param = params.get(1);
            } catch (Exception e) {
                // Strips every non-digit character. For example, a segment "ab12c3" becomes music
                // id "123".
                final String musicId = params.get(0).replaceAll("[^0-9]", "");
                Logger.logInfo("StoreTrackArtistActivity", "AffCode: " + affCode);
                showMusicFragmentAtPage(musicId, affCode, toMusicType(null));
                return;
            } catch (Throwable e) {
                final String musicId = params.get(0).replaceAll("[^0-9]", "");
                Logger.logInfo("StoreTrackArtistActivity", "AffCode: " + affCode);
                showMusicFragmentAtPage(musicId, affCode, toMusicType(null));
                throw e;
            }
            final String musicId = params.get(0).replaceAll("[^0-9]", "");
            Logger.logInfo("StoreTrackArtistActivity", "AffCode: " + affCode);
            // The second segment picks the page. For example, a segment equal to the video token
            // gives page index 1.
            showMusicFragmentAtPage(musicId, affCode, toMusicType(param));
        } else if (host.equals(getResources().getString(R.string.host_megaplus_album))) {
            if (params.size() <= 0) return;

            // Keeps only the digits of the first segment as the album id. The album name and
            // artist are null, isCma is false and there is no album object.
            final String albumId = params.get(0).replaceAll("[^0-9]", "");
            Logger.logInfo("StoreTrackArtistActivity", "AffCode: " + affCode);
            showAlbumFragment(intent, albumId, null, null, affCode, false, null);
        }
    }

    /**
     * Used for intent extras and for the first-launch fallback, where musicId and affCode are
     * null. The page defaults to -1. It replaces the trackFragment reference and uses the music
     * tag.
     */
    private void showMusicFragment(Intent intent, String musicId, String affCode) {
        int page = intent.getIntExtra("key_value_select_page", -1);
        Bundle bundle = new Bundle(2);

        bundle.putInt("key_select_page", page);
        bundle.putString("key_music_id", musicId);
        bundle.putString("key_af_code", affCode);

        trackFragment = new StoreTrackFragment();
        trackFragment.setArguments(bundle);
        showFragmentWithTag(trackFragment, "fragment_tag_music");
    }

    /**
     * Same arguments as showMusicFragment, but the page comes from the deep link rather than from
     * intent extras.
     */
    private void showMusicFragmentAtPage(String musicId, String affCode, int pageIndex) {
        Bundle bundle = new Bundle(2);

        bundle.putInt("key_select_page", pageIndex);
        bundle.putString("key_music_id", musicId);
        bundle.putString("key_af_code", affCode);

        trackFragment = new StoreTrackFragment();
        trackFragment.setArguments(bundle);
        showFragmentWithTag(trackFragment, "fragment_tag_music");
    }

    /**
     * Differs from showMusicFragment only in storing the id under key_track_id. It shares the
     * trackFragment field and the music tag, so the music and track screens pop each other.
     */
    private void showTrackFragment(Intent intent, String trackId, String affCode) {
        int page = intent.getIntExtra("key_value_select_page", -1);
        Bundle bundle = new Bundle(2);

        bundle.putInt("key_select_page", page);
        bundle.putString("key_track_id", trackId);
        bundle.putString("key_af_code", affCode);

        trackFragment = new StoreTrackFragment();
        trackFragment.setArguments(bundle);
        showFragmentWithTag(trackFragment, "fragment_tag_music");
    }

    /**
     * Passes a null album type, so the key_value_type_album key is left out of the arguments.
     */
    private void showAlbumFragment(Intent intent, String albumId, String albumName,
                                          String artistName, String affCode, boolean isCma, Album2 albumObj) {
        showAlbumFragmentWithType(intent, albumId, albumName, artistName, affCode, isCma, albumObj, null);
    }

    private void showAlbumFragmentWithType(Intent intent, String albumId, String albumName,
                                          String artistName, String affCode, boolean isCma, Album2 albumObj, String typeAlbum) {
        Bundle bundle = new Bundle();
        bundle.putString("key_album_id", albumId);
        bundle.putString("key_album_name", albumName);
        bundle.putString("key_album_artist_name", artistName);
        bundle.putString("key_album_af_code", affCode);
        bundle.putBoolean("key_value_album_is_cma", isCma);
        bundle.putParcelable("key_value_album_obj", albumObj);
        // An empty or null album type is left out, so the fragment can tell that no type was
        // given.
        if (!TextUtils.isEmpty(typeAlbum)) {
            bundle.putString("key_value_type_album",typeAlbum);
        }
        albumFragment = new StoreAlbumFragment();
        albumFragment.setArguments(bundle);
        showFragmentWithTag(albumFragment, "fragment_tag_album");
    }

    /**
     * Returns the artist fragment currently shown, or else the last one created.
     */
    public StoreArtistFragment getArtistFragment() {
        Logger.logDebug(StoreTrackArtistActivity.class.getSimpleName(), "current state: " + currentFragment);
        return (currentFragment instanceof StoreArtistFragment) ? (StoreArtistFragment) currentFragment : artistFragment;
    }

    /**
     * Each pop is a no-op when no entry has that name. It is skipped while the activity is
     * finishing. It also removes a related-artist fragment that is currently shown.
     */
    private void popRedirectEntries() {
        if (!isFinishing()) {
            FragmentManager fm = getSupportFragmentManager();
            if (fm != null) {
                fm.popBackStackImmediate("fragment_tag_music", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fm.popBackStackImmediate("fragment_tag_album", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fm.popBackStackImmediate("fragment_tag_artist", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fm.popBackStackImmediate("fragment_tag_recommend", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            removeRelatedArtist();
        }
    }

    /**
     * Pops the same four names as popRedirectEntries, in a different order, but leaves any
     * related-artist fragment in place.
     */
    private void popAllRedirectEntries() {
        if (!isFinishing()) {
            FragmentManager fm = getSupportFragmentManager();
            if (fm != null) {
                fm.popBackStackImmediate("fragment_tag_music", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fm.popBackStackImmediate("fragment_tag_recommend", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fm.popBackStackImmediate("fragment_tag_album", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fm.popBackStackImmediate("fragment_tag_artist", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    }

    /**
     * Narrowest pop used before a recommend screen, which keeps album and artist entries.
     */
    private void popMusicAndRecommendEntries() {
        if (!isFinishing()) {
            FragmentManager fm = getSupportFragmentManager();
            if (fm != null) {
                fm.popBackStackImmediate("fragment_tag_music", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fm.popBackStackImmediate("fragment_tag_recommend", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    }

    /**
     * Used before an album screen, so only artist entries survive beneath it.
     */
    private void popMusicRecommendAndAlbumEntries() {
        if (!isFinishing()) {
            FragmentManager fm = getSupportFragmentManager();
            if (fm != null) {
                fm.popBackStackImmediate("fragment_tag_music", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fm.popBackStackImmediate("fragment_tag_recommend", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fm.popBackStackImmediate("fragment_tag_album", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    }

    /**
     * Used before music and track screens, which share the music tag.
     */
    private void popMusicEntry() {
        if (!isFinishing()) {
            FragmentManager fm = getSupportFragmentManager();
            if (fm != null) {
                fm.popBackStackImmediate("fragment_tag_music", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    }

    /**
     * Counts a StoreArtistChildFragment as an artist screen as well, so the related-artist branch
     * detaches artistFragment while such a child screen is current.
     */
    private boolean isArtistScreenShown() {
        return currentFragment instanceof StoreArtistFragment
                || currentFragment instanceof StoreArtistChildFragment;
    }

    private boolean isRelatedArtistShown() {
        return currentFragment instanceof StoreRelatedArtistFragment;
    }

    /**
     * Undoes one detach swap and returns true, or returns false when there is nothing detached to
     * bring back. Case one, related-artist shown: it removes that fragment and re-attaches the
     * detached artist fragment. Case two, artist shown: it pops the artist-side entries and
     * re-attaches the detached related-artist fragment.
     */
    public boolean restoreDetachedFragment() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm != null) {
            if (isRelatedArtistShown()) {
                if (artistFragment != null && artistFragment.isDetached()) {
                    fm.beginTransaction().remove(relatedArtistFragment).attach(artistFragment).commitAllowingStateLoss();
                    // Cleared so that later checks, including case two below, do not act on the
                    // fragment that was just removed.
                    relatedArtistFragment = null;
                    return true;
                }
            }
            if (isArtistScreenShown()) {
                if (relatedArtistFragment != null && relatedArtistFragment.isDetached()) {
                    // The artist-side entries are popped first so the related-artist fragment is
                    // not re-attached underneath them.
                    popAllRedirectEntries();
                    fm.beginTransaction().attach(relatedArtistFragment).commitAllowingStateLoss();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Detaching keeps the fragment in the manager so that case two of restoreDetachedFragment can
     * re-attach it. It does nothing unless a related-artist fragment is current.
     */
    private void detachRelatedArtist() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm != null) {
            if (isRelatedArtistShown()) {
                fm.beginTransaction().detach(relatedArtistFragment).commitAllowingStateLoss();
            }
        }
    }

    /**
     * Removal discards the fragment, but the field still holds its reference.
     */
    private void removeRelatedArtist() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm != null) {
            if (isRelatedArtistShown()) {
                fm.beginTransaction().remove(relatedArtistFragment).commitAllowingStateLoss();
            }
        }
    }
    
    /**
     * With a null artist id, it only logs an error and no screen opens.
     */
    private void loadArtistRelation(final String artistId, final String affCode) {
        if (artistId == null) {
            Logger.logError("StoreTrackArtistActivity", "startArtistRelationAppIndex: artist id null");
        } else {
            // The artist lookup runs on a new thread. Whatever the outcome, that same thread then
            // creates and shows the related-artist fragment.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String artistName = null;
                    final ArtistListRequest apiRequest = new ArtistListRequest(StoreTrackArtistActivity.this, artistId);
                    final ApiResult result = AppFrontApiHelper.request(StoreTrackArtistActivity.this, apiRequest);
                    if (result instanceof ArtistSearchResponse) {
                        final ArtistSearchResponse response = (ArtistSearchResponse) result;
                        final List<Artist2> artists = response.getArtists();
                        if (artists != null && artists.size() > 0) {
                            // Takes the "ja" entry of the first artist's name. If the list is
                            // empty or missing, artistName stays null.
                            artistName = artists.get(0).name.get("ja");
                        }
                    } else if (result instanceof FailureResponse) {
                        // do nothing
                    } else if (result instanceof ApiError) {
                        final ApiError apiError = (ApiError) result;
                        // Only status codes -9 and -10 trigger the dialog. The dialog is posted
                        // through seekHandler rather than shown from this worker thread.
                        if (apiError.getStatusCode() == -9
                                || apiError.getStatusCode() == -10) {
                            seekHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ErrorResponseHandler.showUpdateDialog(StoreTrackArtistActivity.this,
                                            apiError.getStatusCode(), apiError.getUrl());
                                }
                            });
                        }
                    }
                    // Reached for success, failure and error results alike. After a failure the
                    // name is still null, and the fragment is built from the id alone.
                    relatedArtistFragment = StoreRelatedArtistFragment.newInstance(artistId, artistName, affCode);
                    showFragmentWithBackStack(relatedArtistFragment, "fragment_tag_related_artist", false);
                }
            }).start();
        }
    }
}
