/*
 * Shows one artist's tracks, fetched through a background loader, with footer buttons that open
 * that artist's catalogue by product type. newInstance stores the artist ID and name as arguments,
 * and onActivityCreated starts loader 0. ArtistPushLoader asks the API for the artist, picks a
 * display name and fetches the track list, returning both as a Pair. onLoadFinished keeps the
 * artist in mArtist, fills an ArtistTrackAdapter2, and configures either the in-list footer or the
 * empty-view footer depending on whether tracks came back. All taps (trial, purchase, retry,
 * footer types) pass through onClick, and the footer branches act only after a load has set
 * mArtist.
 */
package jp.alvono.android.store.artist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.StoreTrackArtistActivity;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.ArtistListRequest;
import jp.alvono.android.store.conn.appfront.v2.response.ArtistSearchResponse;
import jp.alvono.android.store.conn.appfront.v2.response.data.Artist2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Track2;
import jp.alvono.android.store.fragment.BaseFragment;
import jp.alvono.android.store.fragment.StoreTrackFragment;
import jp.alvono.android.store.media.ArtistTrackFetcher;
import jp.alvono.android.store.media.TrialParcelable;
import jp.alvono.android.store.media.cache.LocalTrackStore;
import jp.alvono.android.store.purchase.PurchaseExecutor;
import jp.alvono.android.store.trial.PlayerLauncher;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.widget.StoreRecommendLayout;

/**
 * Acts as loader callbacks for the artist/track Pair, as the click listener for footer, retry and
 * row buttons (the adapter gets this instance), and as the item click listener for list rows.
 */
public class StoreArtistPushFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Pair<Artist2, List<Track2>>>, View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Artistプッシュのロード
     */
    private static class ArtistPushLoader extends AsyncTaskLoader<Pair<Artist2, List<Track2>>> {
        /**
         * Artist ID given by onCreateLoader; when it is null the loader returns the artist with no
         * track list.
         */
        private String mArtistId;

        /**
         * Latest result passed through setResult; onStartLoading redelivers it so a restarted
         * fragment gets data without a new request, and onReset clears it.
         */
        private Pair<Artist2, List<Track2>> mCachedResult = null;

        public ArtistPushLoader(Context context, String artistId) {
            super(context);
            mArtistId = artistId;
        }

        @Override
        public void deliverResult(Pair<Artist2, List<Track2>> data) {
            // Routes every delivery, including the one that follows loadInBackground, through
            // setResult so it is cached and dropped once the loader has been reset.
            setResult(data);
        }

        @Override
        public Pair<Artist2, List<Track2>> loadInBackground() {
            // Runs off the main thread, so the API request and the track fetch both happen here.
            return loadArtistAndTracks();
        }

        /**
         * ArtistIdから指定されたアーティストを取得する<br>
         * ArtistIdから指定されたアーティストの未所有のトラックを取得する
         * 
         * @return アーティストとトラック一覧
         */
        public Pair<Artist2, List<Track2>> loadArtistAndTracks() {
            // Stays null for a failed request or an IOException; Pair(null, null) means no usable
            // artist; Pair(artist, null) means the artist without tracks; otherwise both parts are
            // filled.
            Pair<Artist2, List<Track2>> result = null;
            ArtistListRequest request = new ArtistListRequest(getContext(), mArtistId);
            // Any ApiResult that is not an ArtistSearchResponse skips every branch below and
            // returns null, which the fragment shows as a connection error.
            ApiResult res = AppFrontApiHelper.request(getContext(), request);
            if (res instanceof ArtistSearchResponse) {
                Artist2 artist = ((ArtistSearchResponse) res).getFirstArtist();
                // Only the first artist in the response is used; with no artist or no name map,
                // the fragment hides the progress view and shows nothing else.
                if (artist == null || artist.name == null) {
                    result = Pair.create((Artist2) null, (List<Track2>) null);
                } else {
                    // The name map is keyed by language; any of the three keys may be missing or
                    // empty.
                    String name_ja = artist.name.get("ja");
                    String name_en = artist.name.get("en");
                    String name_kana = artist.name.get("kana");
                    // artistIdか名前が取れない場合はトラックなしで返す
                    if (mArtistId == null
                            || (TextUtils.isEmpty(name_ja) && TextUtils.isEmpty(name_en) && TextUtils.isEmpty(name_kana))) {
                        result = Pair.create(artist, (List<Track2>) null);
                    } else {
                        // The local store is passed to fetchUnownedTracks together with the ID and
                        // the chosen name.
                        LocalTrackStore store = new LocalTrackStore(getContext());
                        try {
                            // 日本語，なければ英語，なければカナの順にチェックする
                            String name = null;
                            // For example, with ja empty, en set to an English name and kana set,
                            // the English name is used; the outer check guarantees at least one is
                            // non-empty.
                            if (!TextUtils.isEmpty(name_ja)) {
                                name = name_ja;
                            } else if (!TextUtils.isEmpty(name_en)) {
                                name = name_en;
                            } else if (!TextUtils.isEmpty(name_kana)) {
                                name = name_kana;
                            }
                            // 未所有トラックの一覧を取得してセットする
                            result = Pair.create(artist, ArtistTrackFetcher.fetchUnownedTracks(getContext(), mArtistId, null, name, store,
                                    "5099010015", false));
                        } catch (IOException e) {
                            // An IOException is treated like a failed request: returning null
                            // makes the fragment show the error view with its retry button.
                            Logger.logWarningException(TAG, e);
                            result = null;
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected void onStartLoading() {
            // Hands back the cached result immediately when the loader starts again, e.g. after
            // the fragment returns from the background.
            if (mCachedResult != null) {
                setResult(mCachedResult);
            }
            // A new request runs only on the first start (no cache) or after onContentChanged; a
            // plain stop and start reuses the cache without touching the network.
            if (takeContentChanged() || mCachedResult == null) {
                forceLoad();
            }
        }

        /**
         * 取得したアーティストとアーティストのトラックをセットする
         * 
         * @param result Pair(Artist, List(Track2))
         */
        public void setResult(Pair<Artist2, List<Track2>> result) {
            // Results arriving after a reset are discarded so a stale load cannot refill the
            // cache.
            if (!isReset()) {
                this.mCachedResult = result;
                // While stopped the result is only cached; onStartLoading delivers it later.
                if (isStarted()) {
                    super.deliverResult(result);
                }
            }
        }

        @Override
        protected void onReset() {
            super.onReset();
            // Cleared after super.onReset so a later start performs a fresh load.
            mCachedResult = null;
        }
    }

    /**
     * Set in onAttach; used for strings, resources, intents and as the loader's context, so it
     * must be attached before any of those.
     */
    private BaseActivity mActivity;
    private TextView mHeaderText;
    private ArtistTrackAdapter2 mAdapter;
    private ListView mListView;
    private View mProgressView;
    private View mConnectErrorView;

    private static final String TAG = StoreArtistPushFragment.class.getSimpleName();

    private View mEmptyView;
    private TextView mFooterProductsText;

    /**
     * Null until onLoadFinished receives an artist; applyFooterState and buildMusicPageIntent both
     * depend on it.
     */
    private Artist2 mArtist;

    /**
     * Type buttons inside the list footer; the call button corresponds to the "RBT" hold and the
     * type_rbt page.
     */
    private TextView mFooterSingleText;
    private TextView mFooterAlbumText;
    private TextView mFooterVideoText;
    private TextView mFooterRingtoneText;
    private TextView mFooterVoiceText;
    private TextView mFooterCallText;

    /**
     * Same set of buttons inside the empty view, used when no tracks are returned.
     */
    private TextView mEmptyProductsText;

    private TextView mEmptySingleText;
    private TextView mEmptyAlbumText;
    private TextView mEmptyVideoText;
    private TextView mEmptyRingtoneText;
    private TextView mEmptyVoiceText;
    private TextView mEmptyCallText;

    /**
     * One recommendation helper per footer copy; only the one matching the load outcome is asked
     * to load.
     */
    private StoreRecommendLayout mFooterHelper;
    private StoreRecommendLayout mEmptyFooterHelper;

    /**
     * @param artistId アーティストID
     * @param artistName アーティスト名
     * @return 生成したフラグメント
     */
    public static StoreArtistPushFragment newInstance(String artistId, String artistName) {
        // These two argument keys are read again in onCreateView, onActivityCreated and the retry
        // branch of onClick.
        Bundle params = new Bundle();
        params.putString("artist_id", artistId);
        params.putString("artist_name", artistName);
        StoreArtistPushFragment fragment = new StoreArtistPushFragment();
        fragment.setArguments(params);
        return fragment;
    }

    /**
     * 取り扱い種別に合わせてボタンの制御を行う.
     * 
     * @param singleView 「シングル」TextView
     * @param albumView 「アルバム」TextView
     * @param videoView 「ビデオ」TextView
     * @param ringtoneView 「着信音」TextView
     * @param voiceView 「着ボイス」TextView
     * @param rbtView 「着うた」TextView
     */
    protected void applyFooterState(TextView singleView, TextView albumView, TextView videoView, TextView ringtoneView,
            TextView voiceView, TextView rbtView) {
        // Without an artist or its holds list, every type button is disabled and its compound
        // drawables cleared.
        if (mArtist == null || mArtist.holds == null) {
            singleView.setEnabled(false);
            singleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            albumView.setEnabled(false);
            albumView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            videoView.setEnabled(false);
            videoView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            ringtoneView.setEnabled(false);
            ringtoneView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            voiceView.setEnabled(false);
            voiceView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            rbtView.setEnabled(false);
            rbtView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            // Each type listed in holds gets this instance as its listener again; a type not
            // listed is disabled, and a disabled view ignores taps, so the listener registered in
            // addFooter or setupEmptyFooter does not fire for it.
            if (mArtist.holds.contains("SINGLE")) {
                singleView.setOnClickListener(this);
            } else {
                singleView.setEnabled(false);
                singleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            if (mArtist.holds.contains("ALBUM")) {
                albumView.setOnClickListener(this);
            } else {
                albumView.setEnabled(false);
                albumView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            if (mArtist.holds.contains("VIDEO")) {
                videoView.setOnClickListener(this);
            } else {
                videoView.setEnabled(false);
                videoView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            if (mArtist.holds.contains("RINGTONE")) {
                ringtoneView.setOnClickListener(this);
            } else {
                ringtoneView.setEnabled(false);
                ringtoneView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            if (mArtist.holds.contains("VOICE")) {
                voiceView.setOnClickListener(this);
            } else {
                voiceView.setEnabled(false);
                voiceView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            // The call button is checked against "RBT" rather than a name matching the view.
            if (mArtist.holds.contains("RBT")) {
                rbtView.setOnClickListener(this);
            } else {
                rbtView.setEnabled(false);
                rbtView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }
    }

    /**
     * Builds an intent for StoreTrackArtistActivity on this artist, selecting page 2 for albums
     * and 1 for everything else; returns null before onAttach or before a load sets mArtist, so
     * footer taps made that early do nothing.
     */
    private Intent buildMusicPageIntent(boolean album) {
        Intent intent = null;
        if (mActivity != null && mArtist != null) {
            intent = new Intent(mActivity, StoreTrackArtistActivity.class);
            intent.putExtra("key_value_artist_id", mArtist.id);
            if (album) {
                intent.putExtra("key_value_select_page", 2);
            } else {
                intent.putExtra("key_value_select_page", 1);
            }
        }
        return intent;
    }

    @Override
    public boolean hasTitle() {
        return true;
    }

    @Override
    public String getTitle() {
        // Requires the fragment to be attached, because mActivity is null until onAttach.
        return mActivity.getString(R.string.artist_push_title);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must be a BaseActivity, otherwise this cast throws ClassCastException.
        mActivity = (BaseActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_store_artist_push, null);
        mHeaderText = (TextView) root.findViewById(R.id.artist_push_header);
        mListView = (ListView) root.findViewById(R.id.artist_push_list);
        mEmptyView = root.findViewById(R.id.artist_push_empty);
        // The empty view's footer buttons are wired before the list exists, so both footer copies
        // are ready by the time onLoadFinished picks one.
        setupEmptyFooter(mEmptyView);
        String artistName = getArguments().getString("artist_name");
        // A missing or empty name argument falls back to a placeholder string, so the header text
        // always has a value.
        if (TextUtils.isEmpty(artistName)) {
            artistName = mActivity.getString(R.string.artist_push_header_empty);
        }
        mHeaderText.setText(mActivity.getString(R.string.artist_push_header, artistName));
        mProgressView = root.findViewById(R.id.progress);
        mConnectErrorView = root.findViewById(R.id.connection_error);
        mConnectErrorView.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_color_white));
        // The retry button is handled by the error_button case of onClick, which restarts the
        // loader.
        root.findViewById(R.id.error_button).setOnClickListener(this);
        addHeader(inflater);
        addFooter(inflater);
        return root;
    }

    /**
     * ヘッダーを設定する
     * 
     * @param inflater LayoutInflater
     */
    private void addHeader(LayoutInflater inflater) {
        View header = inflater.inflate(R.layout.include_store_artist_push_header, null);
        // Passing isSelectable false keeps the header from being clicked; it still takes position
        // 0, so onItemClick works from item types rather than raw positions.
        mListView.addHeaderView(header, null, false);
    }

    /**
     * フッターを設定する
     * 
     * @param inflater LayoutInflater
     */
    private void addFooter(LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.include_store_artist_pickup_footer, null);
        // プッシュ通知の案内を表示する
        root.findViewById(R.id.artist_footer_push_notice).setVisibility(View.VISIBLE);
        mFooterProductsText = (TextView) root.findViewById(R.id.artist_footer_products);
        // 各種類のTextViewを取得
        mFooterSingleText = (TextView) root.findViewById(R.id.artist_footer_single);
        mFooterAlbumText = (TextView) root.findViewById(R.id.artist_footer_album);
        mFooterVideoText = (TextView) root.findViewById(R.id.artist_footer_video);
        mFooterRingtoneText = (TextView) root.findViewById(R.id.artist_footer_ringtone);
        mFooterVoiceText = (TextView) root.findViewById(R.id.artist_footer_voice);
        mFooterCallText = (TextView) root.findViewById(R.id.artist_footer_call);
        // 各種類へのClickListenerを登録
        mFooterSingleText.setOnClickListener(this);
        mFooterAlbumText.setOnClickListener(this);
        mFooterVideoText.setOnClickListener(this);
        mFooterRingtoneText.setOnClickListener(this);
        mFooterVoiceText.setOnClickListener(this);
        mFooterCallText.setOnClickListener(this);
        mFooterHelper = new StoreRecommendLayout(mActivity, root);
        mFooterHelper.setTitle(mActivity.getString(R.string.artist_footer_recommend_title));
        mFooterHelper.setHideRoot(true);
        // Added here in onCreateView, before onLoadFinished calls setAdapter.
        mListView.addFooterView(root, null, false);
    }

    /**
     * 未所有トラックがない場合のフッターを設定する
     * 
     * @param root EmptyView
     */
    private void setupEmptyFooter(View root) {
        mEmptyProductsText = (TextView) root.findViewById(R.id.artist_footer_products);
        // 各種類のTextViewを取得
        mEmptySingleText = (TextView) root.findViewById(R.id.artist_footer_single);
        mEmptyAlbumText = (TextView) root.findViewById(R.id.artist_footer_album);
        mEmptyVideoText = (TextView) root.findViewById(R.id.artist_footer_video);
        mEmptyRingtoneText = (TextView) root.findViewById(R.id.artist_footer_ringtone);
        mEmptyVoiceText = (TextView) root.findViewById(R.id.artist_footer_voice);
        mEmptyCallText = (TextView) root.findViewById(R.id.artist_footer_call);
        // 各種類へのClickListenerを登録
        mEmptySingleText.setOnClickListener(this);
        mEmptyAlbumText.setOnClickListener(this);
        mEmptyVideoText.setOnClickListener(this);
        mEmptyRingtoneText.setOnClickListener(this);
        mEmptyVoiceText.setOnClickListener(this);
        mEmptyCallText.setOnClickListener(this);
        // プッシュ通知の案内を表示する
        TextView offLine = (TextView) root.findViewById(R.id.artist_footer_push_notice);
        // Guards the lookup, since the empty view's layout is not assumed to contain the push
        // notice.
        if (offLine != null) {
            offLine.setVisibility(View.VISIBLE);
        }
        mEmptyFooterHelper = new StoreRecommendLayout(mActivity, root);
        mEmptyFooterHelper.setTitle(mActivity.getString(R.string.artist_footer_recommend_title));
        mEmptyFooterHelper.setHideRoot(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The ListView shows mEmptyView when the adapter has no rows, which makes the empty-view
        // footer the visible one.
        mListView.setEmptyView(mEmptyView);
        mListView.setOnItemClickListener(this);
        // Kept visible until onLoadFinished hides it, whether the load succeeds or fails.
        mProgressView.setVisibility(View.VISIBLE);
        String artistId = getArguments().getString("artist_id");
        Bundle args = new Bundle();
        args.putString("artist_id", artistId);
        // On a configuration change initLoader returns the existing loader 0, whose cached result
        // is delivered again without a new request.
        getLoaderManager().initLoader(0, args, this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header and footer positions return non-Track2 items, so only real track rows open the
        // track page.
        final Object selectedItem = parent.getItemAtPosition(position);
        if (selectedItem instanceof Track2) {
            Intent intent = new Intent(mActivity, StoreTrackArtistActivity.class);
            intent.putExtra("key_value_track_id", ((Track2) selectedItem).id);
            mActivity.startActivity(intent);
        }
    }

    @Override
    public Loader<Pair<Artist2, List<Track2>>> onCreateLoader(int id, Bundle args) {
        return new ArtistPushLoader(mActivity, args.getString("artist_id"));
    }

    @Override
    public void onLoadFinished(Loader<Pair<Artist2, List<Track2>>> loader, Pair<Artist2, List<Track2>> data) {
        if (data != null) {
            if (data.first != null) {
                mArtist = data.first;
                // The adapter is built once with the first artist received and reused for later
                // deliveries such as a retry.
                if (mAdapter == null) {
                    mAdapter = new ArtistTrackAdapter2(mActivity, data.first, this);
                }
                // A null or empty list means no rows, so the empty-view footer is configured;
                // otherwise the footer inside the list is.
                if (data.second == null || data.second.isEmpty()) {
                    if (mArtist.name != null) {
                        // Only the Japanese name is shown here; when it is absent the text is set
                        // to null.
                        mEmptyProductsText.setText(mArtist.name.get("ja"));
                    }
                    applyFooterState(mEmptySingleText, mEmptyAlbumText, mEmptyVideoText, mEmptyRingtoneText, mEmptyVoiceText,
                            mEmptyCallText);
                    // Recommendations are requested by artist ID for the footer copy that will
                    // actually be visible.
                    mEmptyFooterHelper.loadByArtistId(mArtist.id);
                } else {
                    if (mArtist.name != null) {
                        mFooterProductsText.setText(mArtist.name.get("ja"));
                    }
                    applyFooterState(mFooterSingleText, mFooterAlbumText, mFooterVideoText, mFooterRingtoneText, mFooterVoiceText,
                            mFooterCallText);
                    mFooterHelper.loadByArtistId(mArtist.id);
                }
                mListView.setAdapter(mAdapter);
                // setTracks may receive null when the loader returned the artist without a list.
                mAdapter.setTracks(data.second);
                mAdapter.notifyDataSetChanged();
            }
            // The fade-out is started, and the view is then made GONE at the end of this method
            // either way.
            Animation anim = AnimationUtils.loadAnimation(mActivity, android.R.anim.fade_out);
            mProgressView.startAnimation(anim);
        } else {
            // A null result covers both a failed request and an IOException during the track
            // fetch.
            mConnectErrorView.setVisibility(View.VISIBLE);
        }
        mProgressView.setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Pair<Artist2, List<Track2>>> loader) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_trial_group:
                // The tag holds the tapped row's index in the adapter's track list.
                if (v.getTag() instanceof Integer) {
                    final int selectedIndex = (Integer) v.getTag();
                    int position = selectedIndex;
                    ArrayList<TrialParcelable> items = new ArrayList<TrialParcelable>();
                    List<Track2> tracks = mAdapter.getTracks();
                    // Builds a playlist of only the tracks that have a trial and moves the start
                    // position back once for each skipped track before the tapped one; e.g. tracks
                    // A(trial), B(none), C(trial) with C tapped gives index 2, B is skipped, so
                    // the player starts at 1, which is C in [A, C].
                    for (int i = 0, count = tracks.size(); i < count; i++) {
                        Track2 track = tracks.get(i);
                        if (StoreTrackFragment.hasTrialOfType(track.trials, track.type)) {
                            items.add(PlayerLauncher.trackToTrial(track, null));
                        } else if (selectedIndex > i) {
                            position--;
                        }
                    }
                    String title = appContext.getString(R.string.trial_player_listtitle_recommend);
                    PlayerLauncher.showTrialPlayerList(getFragmentManager(), title, items, position);
                }
                break;
            case R.id.layout_purchase_group:
                if (v.getTag() instanceof Track2) {
                    // The tag on the purchase view is the row's Track2, and its id is the product
                    // to buy.
                    String productId = ((Track2) v.getTag()).id;
                    PurchaseExecutor.purchaseById(mActivity, getFragmentManager(), productId, 0);
                }
                break;
            case R.id.error_button:
                mConnectErrorView.setVisibility(View.GONE);
                mProgressView.setVisibility(View.VISIBLE);
                String artistId = getArguments().getString("artist_id");
                Bundle args = new Bundle();
                args.putString("artist_id", artistId);
                // restartLoader drops the previous loader and its cache, so the retry always
                // performs a new request.
                getLoaderManager().restartLoader(0, args, this);
                break;
            case R.id.artist_footer_single:
                signleClick();
                break;
            case R.id.artist_footer_album:
                // Album is the only type that goes to page 2 and adds no music-page extra.
                Intent intent = buildMusicPageIntent(true);
                if (intent != null) {
                    mActivity.startActivity(intent);
                }
                break;
            case R.id.artist_footer_video:
                videoClick();
                break;
            case R.id.artist_footer_ringtone:
                ringtoneClick();
                break;
            case R.id.artist_footer_voice:
                voiceClick();
                break;
            case R.id.artist_footer_call:
                callClick();
                break;
            default:
                break;
        }
    }

    /**
     * おすすめの商品フッターのシングルボタンのクリックで呼ぶ
     */
    private void signleClick(){
        // Each footer type handler adds a music-page extra naming a type view ID to the page-1
        // intent; here it is the single type.
        Intent intent = buildMusicPageIntent(false);
        if (intent != null) {
            intent.putExtra("key_value_artist_music_page", R.id.type_single);
            mActivity.startActivity(intent);
        }
    }

    /**
     * おすすめの商品フッターの動画ボタンのクリックで呼ぶ
     */
    private void videoClick(){
        Intent intent = buildMusicPageIntent(false);
        if (intent != null) {
            // Same intent as the single handler, with the video type as the music-page extra.
            intent.putExtra("key_value_artist_music_page", R.id.type_video);
            mActivity.startActivity(intent);
        }
    }

    /**
     * おすすめの商品フッターの着メロボタンのクリックで呼ぶ
     */
    private void ringtoneClick() {
        Intent intent = buildMusicPageIntent(false);
        if (intent != null) {
            // Opens the artist page with the ringtone type as the music-page extra.
            intent.putExtra("key_value_artist_music_page", R.id.type_ringtone);
            mActivity.startActivity(intent);
        }
    }

    /**
     * おすすめの商品フッターの着ボイスボタンのクリックで呼ぶ
     */
    private void voiceClick() {
        Intent intent = buildMusicPageIntent(false);
        if (intent != null) {
            // Opens the artist page with the voice type as the music-page extra.
            intent.putExtra("key_value_artist_music_page", R.id.type_voice);
            mActivity.startActivity(intent);
        }
    }

    /**
     * おすすめの商品フッターの着うたボタンのクリックで呼ぶ
     */
    private void callClick() {
        Intent intent = buildMusicPageIntent(false);
        if (intent != null) {
            // The call button opens the artist page with the RBT type, matching the "RBT" hold
            // checked in applyFooterState.
            intent.putExtra("key_value_artist_music_page", R.id.type_rbt);
            mActivity.startActivity(intent);
        }
    }
}
