/*
 * Fetches an album list from the app-front API on a background thread and, for most target ids,
 * stores a joined artist-name string, the response count and one photo link through static helpers
 * on several fragments. The constructor reads a target id, offset, limit and artist id list from a
 * Bundle. loadData then picks a request by target id, sends it with the member auth token from the
 * default shared preferences, and post-processes the result. Only a first page (offset 0) rewrites
 * the stored info, and a failure response carrying any of the checked errors logs the user out.
 * The lifecycle overrides keep the last result in mResult, deliver it again on start and drop it
 * on reset.
 */
package jp.alvono.android.store.loader;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.store.R;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.RecommendDiscountRequest;
import jp.alvono.android.store.conn.appfront.v2.response.AlbumListResponse4;
import jp.alvono.android.store.conn.appfront.v2.response.FailureResponse;
import jp.alvono.android.store.conn.appfront.v2.response.data.Album2;
import jp.alvono.android.store.dialog.MyArtistInfoDialogFragment;
import jp.alvono.android.store.fragment.HomeFragment;
import jp.alvono.android.store.fragment.MyArtistListFragment;
import jp.alvono.android.store.fragment.MyPageFragment;
import jp.alvono.android.store.login.LoginHelper;

public class AlbumInfoLoader extends AsyncTaskLoader<ApiResult> {

    private static final String LOG_TAG = AlbumInfoLoader.class.getSimpleName();
    /**
     * Last result accepted while not reset; onStartLoading hands it back instead of loading again,
     * and onReset clears it.
     */
    private ApiResult mResult;

    /**
     * Stays -1 when the Bundle has no target id; then the switch takes its default branch, no
     * request is sent and loadData returns null.
     */
    private int mTargetId = -1;
    private int mOffset = 0;
    /**
     * -1 means no limit was given; every handled case turns a negative limit into 50 and writes
     * that back, so later loads by this instance also use 50.
     */
    private int mLimit = -1;

    /**
     * Null when the Bundle holds no list; targets 32, 33, 35 and 36 pass it to the request as the
     * artist filter, and target 33 also compares album artists with its first element.
     */
    private ArrayList<String> mArtistId = null;

    @Override
    public void deliverResult(ApiResult data) {
        // Routed through setResult so a result is cached, or dropped after a reset, before the
        // base class delivers it.
        setResult(data);
    }

    @Override
    public ApiResult loadInBackground() {
        // Runs on the loader's worker thread, so the preference read and the network request in
        // loadData stay off the main thread.
        return loadData();
    }

    @Override
    public void onCanceled(ApiResult data) {
        // Hands the result of a canceled load to the base class without caching it in mResult.
        notifyCanceled(data);
    }

    public AlbumInfoLoader(Context context, Bundle bundle) {
        super(context);
        // Each default matches the field's initial value, so a missing key leaves that setting
        // unchanged.
        mTargetId = bundle.getInt("cma_target_id", -1);
        mOffset = bundle.getInt("key_offset", 0);
        mLimit = bundle.getInt("key_limit", -1);
        mArtistId = bundle.getStringArrayList("key_artist_ids");
    }

    /**
     * Returns the raw API result, or null when the target id is not handled or no auth token is
     * stored.
     */
    public ApiResult loadData() {
        Context context = getContext();
        ApiResult apiResult = null;

        // Local copies feed the request; offset is also checked again below to decide whether
        // stored info is rewritten.
        int offset = mOffset;
        int limit = mLimit;
        ArrayList<String> artistId = mArtistId;

        // 件数未指定の場合は50件で取得する
        switch (mTargetId) {
            // Targets 30, 31 and 34 request with no filter type and an empty id array, while 32,
            // 33, 35 and 36 request with "ARTIST" and the artist id list.
            case 30:
                if (limit < 0) {
                    limit = 50;
                    mLimit = 50;
                }
                String discountNoteToken = PreferenceManager.getDefaultSharedPreferences(context)
                        .getString("key_recocoku_member_auth_token", null);
                // With a missing or empty token no request is made, apiResult stays null, both
                // instanceof checks below fail, and null is returned with the stored info
                // untouched.
                if (!TextUtils.isEmpty(discountNoteToken)) {
                    RecommendDiscountRequest discountNoteRequest = new RecommendDiscountRequest(
                            getContext(), discountNoteToken, null, new String[0], offset, limit);
                    apiResult = AppFrontApiHelper.request(context, discountNoteRequest);
                }
                break;

            case 31:
                if (limit < 0) {
                    limit = 50;
                    mLimit = 50;
                }
                String discountMyToken = PreferenceManager.getDefaultSharedPreferences(
                        getContext()).getString("key_recocoku_member_auth_token", null);
                if (!TextUtils.isEmpty(discountMyToken)) {
                    RecommendDiscountRequest discountMyRequest = new RecommendDiscountRequest(
                            getContext(), discountMyToken, null, new String[0], offset, limit);
                    apiResult = AppFrontApiHelper.request(getContext(), discountMyRequest);
                }
                break;

            // 選択したアーティストの作品情報を取得
            case 32:
                // Target 32 builds the same kind of artist request but is not in the
                // post-processing list below, so its result is returned without writing any stored
                // info.
                if (limit < 0) {
                    limit = 50;
                    mLimit = 50;
                }
                String albumToken = PreferenceManager.getDefaultSharedPreferences(getContext())
                        .getString("key_recocoku_member_auth_token", null);
                if (!TextUtils.isEmpty(albumToken)) {
                    // artistId is the same list reference as mArtistId, which targets 33, 35 and
                    // 36 pass directly.
                    RecommendDiscountRequest albumRequest = new RecommendDiscountRequest(
                            getContext(), albumToken, "ARTIST",
                            artistId, offset, limit);
                    apiResult = AppFrontApiHelper.request(getContext(), albumRequest);
                }
                break;

            // アーティスト情報画面
            case 33:
                if (limit < 0) {
                    limit = 50;
                    mLimit = 50;
                }
                String myWhatNewToken = PreferenceManager.getDefaultSharedPreferences(
                        getContext()).getString("key_recocoku_member_auth_token", null);
                if (!TextUtils.isEmpty(myWhatNewToken)) {
                    RecommendDiscountRequest artistRequest = new RecommendDiscountRequest(
                            getContext(), myWhatNewToken, "ARTIST",
                            this.mArtistId, offset, limit);
                    apiResult = AppFrontApiHelper.request(getContext(), artistRequest);
                }
                break;
            // マイページ
            case 34:
                if (limit < 0) {
                    limit = 50;
                    mLimit = 50;
                }
                String myPageToken = PreferenceManager
                        .getDefaultSharedPreferences(getContext()).getString(
                                "key_recocoku_member_auth_token", null);
                if (!TextUtils.isEmpty(myPageToken)) {
                    RecommendDiscountRequest myPageRequest = new RecommendDiscountRequest(
                            getContext(), myPageToken, null, new String[0], offset, limit);
                    apiResult = AppFrontApiHelper.request(getContext(), myPageRequest);
                }
                break;
            // マイアーティスト一覧
            case 35:
                if (limit < 0) {
                    limit = 50;
                    mLimit = 50;
                }
                String listToken = PreferenceManager
                        .getDefaultSharedPreferences(getContext()).getString(
                                "key_recocoku_member_auth_token", null);
                if (!TextUtils.isEmpty(listToken)) {
                    RecommendDiscountRequest listRequest = new RecommendDiscountRequest(
                            getContext(), listToken, "ARTIST",
                            this.mArtistId, offset, limit);
                    apiResult = AppFrontApiHelper.request(getContext(), listRequest);
                }
                break;
            // Target 36 requests by artist like 35; in the steps below it can reset the home photo
            // index and clear the home info, but no branch saves info for it.
            case 36:
                if (limit < 0) {
                    limit = 50;
                    mLimit = 50;
                }
                String artistDetailToken = PreferenceManager
                        .getDefaultSharedPreferences(context).getString(
                                "key_recocoku_member_auth_token", null);
                if (!TextUtils.isEmpty(artistDetailToken)) {
                    RecommendDiscountRequest myArtistDetailRequest = new RecommendDiscountRequest(
                            getContext(), artistDetailToken,
                            "ARTIST", this.mArtistId,
                            offset, limit);
                    apiResult = AppFrontApiHelper.request(context, myArtistDetailRequest);
                }
                break;
            default:
                break;
        }
        // 取得結果からアーティスト名と写真URLを保存
        if (mTargetId == 30
                || mTargetId == 36
                || mTargetId == 31 || mTargetId == 34
                || mTargetId == 35 || mTargetId == 33) {
            // Only the first page updates stored info, so loading further pages does not overwrite
            // what the first page saved.
            if (apiResult instanceof AlbumListResponse4 && 0 == offset) {
                AlbumListResponse4 albumLi = (AlbumListResponse4) apiResult;
                List<Album2> listDatas = ((AlbumListResponse4) apiResult).getAlbums();
                // The count saved with the names comes from the response itself, not from the size
                // of the album list.
                int count = albumLi.getCount();

                // A null or empty album list goes to the outer else branch, which clears the
                // stored info for the target's screen.
                if (listDatas != null && listDatas.size() > 0) {
                    ArrayList<String> artistNames = new ArrayList<>();
                    ArrayList<String> photoExtraUrls = new ArrayList<>();

                    // アーティスト情報画面
                    if (mTargetId == 33) {
                        // These clear calls act on lists created just above, so they leave them
                        // empty as they already were.
                        photoExtraUrls.clear();
                        artistNames.clear();

                        List<Album2> curAlbumList = new ArrayList<>();

                        // Keeps only albums whose artist id equals the first requested id; for ids
                        // ["a1"] and albums by a1, a2 and a1, two albums are kept.
                        for (int i = 0; i < listDatas.size(); i++) {
                            Album2 albumData = listDatas.get(i);
                            if (albumData.artist != null
                                    && albumData.artist.id.equals(mArtistId.get(0))) {
                                curAlbumList.add(albumData);
                            }
                        }

                        if (curAlbumList != null && curAlbumList.size() > 0) {
                            for (int i = 0; i < curAlbumList.size(); i++) {
                                Album2 albumData = curAlbumList.get(i);
                                if (albumData != null) {
                                    // Because && binds tighter than ||, an album counts if
                                    // artistName is non-empty, or if it has an artist whose "ja"
                                    // name is non-empty.
                                    if (!TextUtils.isEmpty(albumData.artistName)
                                            || albumData.artist != null
                                            && albumData.artist.name != null
                                            && !TextUtils.isEmpty(albumData.artist.name.get("ja"))) {
                                        String artistName = "";
                                        // artistName wins; the artist's "ja" name is used only
                                        // when artistName is empty.
                                        artistName = albumData.artistName;
                                        if (TextUtils.isEmpty(artistName)) {
                                            artistName = albumData.artist.name.get("ja");
                                        }
                                        String photoExtraUrl = "";
                                        // The photo link comes from the "photo" key of the link
                                        // map; names and links are added independently, so the two
                                        // lists can differ in length and order.
                                        if (!albumData.link.isEmpty()) {
                                            photoExtraUrl = albumData.link.get("photo");
                                        }
                                        if (!TextUtils.isEmpty(artistName)) {
                                            artistNames.add(artistName);
                                        }
                                        if (!TextUtils.isEmpty(photoExtraUrl)) {
                                            photoExtraUrls.add(photoExtraUrl);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        photoExtraUrls.clear();
                        artistNames.clear();
                        // Every target other than 33 takes names and links from all albums in the
                        // list, with the same per-album rules as above.
                        for (int i = 0; i < listDatas.size(); i++) {
                            Album2 albumData = listDatas.get(i);
                            if (albumData != null) {
                                if (!TextUtils.isEmpty(albumData.artistName)
                                        || albumData.artist != null
                                        && albumData.artist.name != null
                                        && !TextUtils.isEmpty(albumData.artist.name.get("ja"))) {
                                    String artistName = "";
                                    artistName = albumData.artistName;
                                    if (TextUtils.isEmpty(artistName)) {
                                        artistName = albumData.artist.name.get("ja");
                                    }
                                    String photoExtraUrl = "";
                                    if (!albumData.link.isEmpty()) {
                                        photoExtraUrl = albumData.link.get("photo");
                                    }
                                    if (!TextUtils.isEmpty(artistName)) {
                                        artistNames.add(artistName);
                                    }
                                    if (!TextUtils.isEmpty(photoExtraUrl)) {
                                        photoExtraUrls.add(photoExtraUrl);
                                    }
                                }
                            }
                        }
                    }

                    // If no album gave a name, the else branch below clears the stored info
                    // instead of saving it.
                    if (artistNames.size() > 0) {
                        // Joins names with a string resource separator and adds none after the
                        // last; names A, B and C with separator s give "AsBsC".
                        StringBuilder birthday = new StringBuilder();
                        // アーティスト名
                        for (int i = 0; i < artistNames.size(); i++) {
                            birthday.append(artistNames.get(i));
                            if ((i + 1) != artistNames.size()) {
                                birthday.append(context
                                        .getString(R.string.home_cma_information_separater));
                            }
                        }

                        // アーティスト名
                        String oldArtistName = HomeFragment.getCmaArtistNames(context);
                        if (mTargetId == 33) {
                            oldArtistName = MyArtistInfoDialogFragment.getCmaNames(context);
                        } else if (mTargetId == 34) {
                            oldArtistName = MyPageFragment.getCmaArtistNames(context);
                        } else if (mTargetId == 35) {
                            oldArtistName = MyArtistListFragment.getCmaAlbumArtistNames(context);
                        }

                        // When the joined names changed, the display index goes back to 0: 30
                        // resets both home and my page, 31 resets home, 33–35 reset their own
                        // screen, and 36 resets nothing.
                        if (!TextUtils.equals(oldArtistName, birthday.toString())) {
                            if (mTargetId == 33) {
                                MyArtistInfoDialogFragment.saveCmaNamesIndex(context, 0);
                            } else if (mTargetId == 34) {
                                MyPageFragment.setCmaArtistNamesIndex(context, 0);
                            } else if (mTargetId == 35) {
                                MyArtistListFragment.saveCmaAlbumArtistNamesIndex(context, 0);
                            } else if (mTargetId == 30) {
                                HomeFragment.setCmaArtistNamesIndex(context, 0);
                                MyPageFragment.setCmaArtistNamesIndex(context, 0);
                            } else if (mTargetId != 36) {
                                HomeFragment.setCmaArtistNamesIndex(context, 0);
                            }
                        }

                        // Targets 33, 30, 31 and 36 compare against the link stored by
                        // HomeFragment; only 34 and 35 read their own.
                        String oldPhotoExtraUrl = HomeFragment.getCmaPhotoLink(context);
                        if (mTargetId == 34) {
                            oldPhotoExtraUrl = MyPageFragment.getCmaPhotoLink(context);
                        } else if (mTargetId == 35) {
                            oldPhotoExtraUrl = MyArtistListFragment.getCmaPhotoLink(context);
                        }
                        // アーティスト写真URL
                        if (oldPhotoExtraUrl != null
                                && photoExtraUrls != null && !photoExtraUrls.isEmpty()
                                && !TextUtils
                                .equals(oldPhotoExtraUrl, photoExtraUrls.get(0))) {
                            if (mTargetId == 33) {
                                MyArtistInfoDialogFragment.saveCmaPhotoIndex(context, 0);
                            } else if (mTargetId == 34) {
                                MyPageFragment.setCmaPhotoLinkIndex(context, 0);
                            } else if (mTargetId == 35) {
                                MyArtistListFragment.saveCmaPhotoLinkIndex(context, 0);
                            } else {
                                HomeFragment.setCmaPhotoLinkIndex(context, 0);
                            }
                        }

                        // Saves joined names, count and the first photo link; 30 writes both home
                        // and my page, 31 writes home, 33–35 their own screen, and 36 nothing.
                        if (photoExtraUrls != null && photoExtraUrls.size() > 0
                                && mTargetId == 33) {
                            // アーティスト名
                            // 件数
                            // アーティスト写真URL
                            MyArtistInfoDialogFragment.saveCmaInfo(context, birthday.toString(),
                                    count, photoExtraUrls.get(0));
                        } else if (photoExtraUrls != null && photoExtraUrls.size() > 0) {
                            // アーティスト名
                            // 件数
                            // アーティスト写真URL
                            if (mTargetId == 34) {
                                MyPageFragment.saveCmaInfo(context, birthday.toString(), count,
                                        photoExtraUrls.get(0));
                            } else if (mTargetId == 35) {
                                MyArtistListFragment.saveCmaInfo(context, birthday.toString(),
                                        count, photoExtraUrls.get(0));
                            } else if (mTargetId == 30) {
                                HomeFragment.saveCmaInformation(context, birthday.toString(), count,
                                        photoExtraUrls.get(0));
                                MyPageFragment.saveCmaInfo(context, birthday.toString(), count,
                                        photoExtraUrls.get(0));
                            } else if (mTargetId != 36) {
                                HomeFragment.saveCmaInformation(context, birthday.toString(), count,
                                        photoExtraUrls.get(0));
                            }
                        } else if (artistNames != null && artistNames.size() > 0) {
                            // アーティスト名
                            // 件数
                            // アーティスト写真URLなし
                            if (mTargetId == 33) {
                                MyArtistInfoDialogFragment.saveCmaInfo(context, birthday.toString(),
                                        count, null);
                            } else if (mTargetId == 34) {
                                MyPageFragment.saveCmaInfo(context, birthday.toString(), count, null);
                            } else if (mTargetId == 35) {
                                MyArtistListFragment.saveCmaInfo(context, birthday.toString(), count,
                                        null);
                            } else if (mTargetId == 30) {
                                HomeFragment.saveCmaInformation(context, birthday.toString(), count, null);
                                MyPageFragment.saveCmaInfo(context, birthday.toString(), count, null);
                            } else if (mTargetId != 36) {
                                HomeFragment.saveCmaInformation(context, birthday.toString(), count, null);
                            }
                        }
                    } else {
                        // With no usable name, 33, 34 and 35 clear their own stored info and the
                        // others (30, 31, 36) clear the home info.
                        if (mTargetId == 33) {
                            MyArtistInfoDialogFragment.clearCmaPrefs(context);
                        } else if (mTargetId == 34) {
                            MyPageFragment.clearCmaPrefs(context);
                        } else if (mTargetId == 35) {
                            MyArtistListFragment.clearCmaInfo(context);
                        } else {
                            HomeFragment.clearCmaInformation(context);
                        }
                    }
                } else {
                    // The same clearing as above, used when the response held no albums at all.
                    if (mTargetId == 33) {
                        MyArtistInfoDialogFragment.clearCmaPrefs(context);
                    } else if (mTargetId == 34) {
                        MyPageFragment.clearCmaPrefs(context);
                    } else if (mTargetId == 35) {
                        MyArtistListFragment.clearCmaInfo(context);
                    } else {
                        HomeFragment.clearCmaInformation(context);
                    }
                }
            } else {
                // Reached for a non-album result or a later page; when the result is a
                // FailureResponse reporting any of the checked errors, the user is logged out.
                if (apiResult instanceof FailureResponse) {
                    FailureResponse fResponse = (FailureResponse) apiResult;

                    if (fResponse.isError10502()
                            || fResponse.isError10503()
                            || fResponse.isError10501()
                            || fResponse.isMemsError()) {
                        LoginHelper.logout(getContext());
                    }
                }
            }
        }
        // The result is returned unchanged; the preference updates above are side effects only.
        return apiResult;
    }

    public void setResult(ApiResult data) {
        // After a reset a late result is discarded rather than cached or delivered.
        if (isReset()) {
            if (mResult != null) {
                mResult = null;
            }
            return;
        }
        // Cached even while stopped, so the next onStartLoading can deliver it without another
        // request.
        mResult = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        // A cached result is delivered again without a network call; otherwise forceLoad starts
        // loadInBackground.
        if (mResult != null) {
            setResult(mResult);
        } else {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        // Stopping also cancels any running load, whose result then reaches onCanceled instead of
        // deliverResult.
        cancelLoad();
    }

    /**
     * Gives the onCanceled override a way to reach the base class implementation.
     */
    public void notifyCanceled(ApiResult data) {
        super.onCanceled(data);
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Stops and cancels any running load before the cached result is dropped, so a reset
        // loader keeps nothing.
        onStopLoading();

        if (mResult != null) {
            mResult = null;
        }
    }
}
