/*
 * Shows the artists related to one artist, chosen by the fragment arguments. A ready-made
 * relations list is shown directly. Otherwise an artist id or name starts a loader that, in the
 * background, first resolves a name to an id through an artist search and then fetches that
 * artist's relations. handleLoadResult then shows the list, one of two empty messages, or an error
 * panel, and buttons on those panels act on integer tags set alongside their text. A separate KPI
 * request is also sent on a plain thread each time the activity is created.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.StoreActivity;
import jp.alvono.android.store.StoreTrackArtistActivity;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.ArtistListRequest;
import jp.alvono.android.store.conn.appfront.v2.request.ArtistRelationRequest;
import jp.alvono.android.store.conn.appfront.v2.request.KpiRequest;
import jp.alvono.android.store.conn.appfront.v2.response.ArtistSearchResponse;
import jp.alvono.android.store.conn.appfront.v2.response.FailureResponse;
import jp.alvono.android.store.conn.appfront.v2.response.RelationResponse;
import jp.alvono.android.store.conn.appfront.v2.response.data.Artist2;
import jp.alvono.android.store.conn.appfront.v2.response.data.Relation;
import jp.alvono.android.store.conn.result.ApiError;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.fragment.BaseFragment;
import jp.alvono.android.store.util.MediaUtils;

public class StoreRelatedArtistFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String ARG_ARTIST_ID = "artist_id";
    private static final String ARG_ARTIST_NAME = "artist_name";
    /**
     * Holds a parcelable Relation list; when present, the fragment shows it without loading
     * anything.
     */
    private static final String ARG_STORE_RELATED_ARTIST_LIST = "store_related_artist_list";
    /**
     * Stored only when non-empty, so containsKey on this key means a real affiliate value was
     * given.
     */
    private static final String ARG_STORE_RELATED_ARTIST_AFFILIATE = "store_related_artist_affiliate";

    /**
     * Set in onAttach by a cast, so the host activity must be a BaseActivity.
     */
    private BaseActivity baseActivity;

    /**
     * Filled only by handleLoadResult when the loader resolved an artist that has no relations;
     * the empty button's tag 11 path opens this id.
     */
    private String artistId;

    private ListView relatedList;

    private TextView artistNameView;

    /**
     * Created on the first setRelatedArtists call and reused after that.
     */
    private RelatedArtistAdapter adapter;

    private View errorView;
    private Button errorButton;
    private TextView errorSubText;
    private TextView errorCodeText;

    private View progressView;

    private TextView emptyMessage;
    private Button emptyButton;

    public static StoreRelatedArtistFragment newInstance(String artistId, String artistName, String affiliate) {
        Bundle args = new Bundle();
        args.putString(ARG_ARTIST_ID, artistId);
        args.putString(ARG_ARTIST_NAME, artistName);
        if(!TextUtils.isEmpty(affiliate)) {
            args.putString(ARG_STORE_RELATED_ARTIST_AFFILIATE, affiliate);
        }

        StoreRelatedArtistFragment f = new StoreRelatedArtistFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * With no id, the loader has to search by name before it can request relations.
     */
    public static StoreRelatedArtistFragment newInstanceByName(String artistName, String affiliate) {
        Bundle args = new Bundle();
        args.putString(ARG_ARTIST_NAME, artistName);
        if(!TextUtils.isEmpty(affiliate)) {
            args.putString(ARG_STORE_RELATED_ARTIST_AFFILIATE, affiliate);
        }

        StoreRelatedArtistFragment f = new StoreRelatedArtistFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * The list is stored under its own key, which makes onActivityCreated skip the loader
     * entirely.
     */
    public static StoreRelatedArtistFragment newInstanceWithRelations(String artistName, ArrayList<Relation> list,
                                                                      String affiliate) {
        Bundle args = new Bundle();
        args.putString(ARG_ARTIST_NAME, artistName);
        args.putParcelableArrayList(ARG_STORE_RELATED_ARTIST_LIST, list);
        if(!TextUtils.isEmpty(affiliate)) {
            args.putString(ARG_STORE_RELATED_ARTIST_AFFILIATE, affiliate);
        }

        StoreRelatedArtistFragment f = new StoreRelatedArtistFragment();
        f.setArguments(args);
        return f;
    }

    public StoreRelatedArtistFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        baseActivity = (BaseActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_store_related_artist, container, false);

        artistNameView = (TextView) v.findViewById(R.id.artist_related_artist_name);

        relatedList = (ListView) v.findViewById(R.id.store_related_artist_list);

        // A plain LinearLayout as tall as margin_circuit becomes a non-selectable header that only
        // adds top spacing. Because of the header, ListView wraps the adapter, and positions
        // passed to onItemClick include this extra row.
        LinearLayout headerView = new LinearLayout(appContext);

        int height = getResources().getDimensionPixelSize(R.dimen.margin_circuit);

        headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        relatedList.addHeaderView(headerView, null, false);
        relatedList.addFooterView(createFooterView(inflater), null, false);
        relatedList.setOnItemClickListener(this);
        View emptyView = v.findViewById(R.id.empty);
        emptyMessage = (TextView) v.findViewById(R.id.empty_message);
        emptyButton = (Button) v.findViewById(R.id.empty_btn);
        emptyButton.setOnClickListener(this);
        // The empty view's message and button are filled in by showNoRelationsMessage or
        // showNoArtistMessage, depending on why nothing was found.
        relatedList.setEmptyView(emptyView);

        errorView = v.findViewById(R.id.connection_error);
        errorView.setBackgroundColor(baseActivity.getResources().getColor(R.color.bg_color_white));
        errorSubText = (TextView) v.findViewById(R.id.error_text_message_sub);
        errorCodeText = (TextView) v.findViewById(R.id.error_text_message_code);
        errorButton = (Button) v.findViewById(R.id.error_button);
        errorButton.setOnClickListener(this);

        progressView = v.findViewById(R.id.progress);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The loader reads its inputs from this copy of the arguments.
        Bundle args = new Bundle(getArguments());

        if (args.containsKey(ARG_STORE_RELATED_ARTIST_LIST)) {
            ArrayList<Relation> list = args.getParcelableArrayList(ARG_STORE_RELATED_ARTIST_LIST);
            setRelatedArtists(list);
        } else {
            // Progress shows and the loader starts only when there is something to look up; with
            // neither key nothing is loaded. initLoader reuses an existing loader with id 0, so
            // recreating the view gets the cached result instead of fetching again.
            if (args.containsKey(ARG_ARTIST_ID) || args.containsKey(ARG_ARTIST_NAME)) {
                showProgress();

                LoaderManager lm = getLoaderManager();
                lm.initLoader(0, args, loaderCallbacks);
            }
        }

        if (args.containsKey(ARG_ARTIST_NAME)) {
            String name = args.getString(ARG_ARTIST_NAME);

            // The name is passed through MediaUtils.getArtistName only when this exact affiliate
            // value was given. Any other value, or none, shows the name as given.
            if (args.containsKey(ARG_STORE_RELATED_ARTIST_AFFILIATE)
                    && TextUtils.equals("5099010078", args.getString(ARG_STORE_RELATED_ARTIST_AFFILIATE))) {
                name = MediaUtils.getArtistName(baseActivity, name);
            }
            setArtistName(name);
        }

        // Runs on every onActivityCreated, whichever display path was taken above.
        requestRelatedArtists();
    }

    @Override
    public boolean hasTitle() {
        return true;
    }

    @Override
    public String getTitle() {
        return baseActivity.getString(R.string.fragment_store_related_artist_title);
    }

    private View createFooterView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.adapter_footer_lmark_item, null, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // parent.getAdapter() returns the header/footer wrapper, so getItem on the header or
        // footer positions yields their null data. The instanceof check lets only real Relation
        // rows start navigation.
        Adapter adapter = parent.getAdapter();
        if (adapter != null) {
            Object item = adapter.getItem(position);
            if (item instanceof Relation) {
                Intent intent = new Intent(baseActivity, StoreTrackArtistActivity.class);
                intent.putExtra("key_value_artist_id", ((Relation) item).artistId);
                baseActivity.startActivity(intent);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.error_button:
                // The tag comes from showError: 1 after a server error, 2 after a connection
                // error.
                if (v.getTag() instanceof Integer) {
                    int c = (Integer) v.getTag();

                    // エラーボタン FAQ
                    if (c == 1) {
                        baseActivity.openHelpUrl(false);
                    } else {
                        showProgress();
                        hideError();

                        // restartLoader drops the previous loader and its cached result, so a
                        // retry always fetches again, unlike initLoader in onActivityCreated.
                        Bundle args = new Bundle(getArguments());

                        if (args.containsKey(ARG_ARTIST_ID) || args.containsKey(ARG_ARTIST_NAME)) {
                            LoaderManager lm = getLoaderManager();
                            lm.restartLoader(0, args, loaderCallbacks);
                        }
                    }
                }
                break;

            case R.id.empty_btn:
                if (v.getTag() instanceof Integer) {
                    int c = (Integer) v.getTag();

                    // Tag 11 comes from showNoRelationsMessage, where the artist was resolved but has
                    // no relations, so the button opens that artist. Tag 12 and anything else go
                    // to the store top.
                    if (c == 11) {
                        Intent intent = new Intent(baseActivity, StoreTrackArtistActivity.class);
                        intent.putExtra("key_value_artist_id", artistId);
                        baseActivity.startActivity(intent);
                    } else {
                        Intent intent = new Intent(baseActivity, StoreActivity.class);
                        baseActivity.startActivity(intent);
                    }
                }
                break;
        }
    }

    private void setArtistName(String artistName) {
        if (artistNameView != null) {
            artistNameView.setText(baseActivity.getString(R.string.artist_related_artist_name, artistName));
        }
    }

    /**
     * Each call replaces the adapter's relations and re-sets the adapter, so a later load fully
     * replaces what is shown.
     */
    private void setRelatedArtists(ArrayList<Relation> list) {
        if (adapter == null) {
            adapter = new RelatedArtistAdapter(baseActivity);
        }
        adapter.setRelations(list);
        relatedList.setVisibility(View.VISIBLE);
        relatedList.setAdapter(adapter);
    }

    /**
     * Used when the load ended with no error and no artist id, for example when the name search
     * returned no artists.
     */
    private void showNoArtistMessage() {
        if (adapter != null) {
            // Clearing the adapter leaves the list empty, which brings up the empty view that the
            // next lines fill in.
            adapter.clear();
        }
        emptyMessage.setText(R.string.artist_pickup_empty_message);
        emptyButton.setText(R.string.artist_pickup_empty_btn);
        emptyButton.setTag(12);
    }

    private void showNoRelationsMessage() {
        if (adapter != null) {
            adapter.clear();
        }
        emptyMessage.setText(R.string.artist_related_empty_message);
        emptyButton.setText(R.string.artist_related_empty_btn);
        emptyButton.setTag(11);
    }

    /**
     * A server error wins if both are set. With neither set, nothing here changes and the error
     * view keeps its current visibility.
     */
    private void showError(FailureResponse serverError, ApiError connectError) {
        if (null != serverError) {
            errorView.setVisibility(View.VISIBLE);

            errorSubText.setText(getString(R.string.error_server_message, serverError.getMessage()));
            errorCodeText.setVisibility(View.VISIBLE);
            errorCodeText.setText(getString(R.string.error_server_code, serverError.getCode()));
            errorButton.setText(R.string.error_button_faq);
            errorButton.setTag(1);
        } else if (null != connectError) {
            errorView.setVisibility(View.VISIBLE);

            errorSubText.setText(R.string.error_connect_message);
            // INVISIBLE, not GONE, so the layout keeps the code line's space when there is no code
            // to show.
            errorCodeText.setVisibility(View.INVISIBLE);
            errorButton.setText(R.string.error_button_reconnect);
            errorButton.setTag(2);
        }
    }

    private void hideError() {
        errorView.setVisibility(View.GONE);
    }

    private void showProgress() {
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgress() {
        if (progressView != null) {
            // Starts the fade-out before setting GONE, so the view still animates out.
            progressView.startAnimation(AnimationUtils.loadAnimation(baseActivity, android.R.anim.fade_out));
            progressView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on a new thread, passes null as the second argument to execute, and nothing here reads
     * a reply.
     */
    private void requestRelatedArtists() {
        new Thread() {
            @Override
            public void run() {
                AppFrontApiHelper helper = new AppFrontApiHelper(baseActivity);
                KpiRequest request = new KpiRequest(baseActivity);
                request.addAffiliate("5099010075");
                helper.execute(request, null);
            }
        }.start();
    }

    /**
     * Static, so the loader holds no reference to the fragment. It keeps its last result in the
     * result field for redelivery.
     */
    private static class RelatedArtistLoader extends AsyncTaskLoader<RelatedArtistLoader.LoadResult> {

        /**
         * The name search may fill this in, and the fragment later reads it through getArtistId.
         */
        private String artistId;
        private String artistName;
        /**
         * Set to null after its first use, so the affiliate goes on only one request: the name
         * search when it runs, otherwise the relation request.
         */
        private String affiliate;

        private LoadResult result;

        public RelatedArtistLoader(Context context, String artistId, String artistName, String affiliate) {
            super(context);

            this.artistId = artistId;
            this.artistName = artistName;
            this.affiliate = affiliate;
        }

        @Override
        public LoadResult loadInBackground() {
            LoadResult result = fetchResult();
            return result;
        }

        public LoadResult fetchResult() {
            LoadResult result = new LoadResult();

            // The search runs only for a name with no id; when an id was given, the name is used
            // for display only.
            if (!TextUtils.isEmpty(artistName) && TextUtils.isEmpty(artistId)) {
                // ここでアーティストIDを取得
                // アーティスト名で検索
                ArtistListRequest request = new ArtistListRequest(getContext(), artistName, 0,  25);
                request.setTarget(getContext().getString(R.string.target_alvono));

                if (!TextUtils.isEmpty(affiliate)) {
                    request.addAffiliate(affiliate);
                    affiliate = null;
                }

                ApiResult res = AppFrontApiHelper.request(getContext(), request);

                if (res instanceof ArtistSearchResponse) {
                    ArtistSearchResponse response = (ArtistSearchResponse) res;

                    List<Artist2> artist2s = response.getArtists();
                    // With several hits, the first whose "ja" name equals artistName exactly is
                    // taken; otherwise, including a single hit, the first hit is used. For
                    // example, searching "Foo" with hits [Foo Bar, Foo] picks the second, and with
                    // [Foo Bar] alone picks Foo Bar.
                    boolean isSame = false;
                    if (artist2s != null && artist2s.size() > 0) {
                        if (1 < artist2s.size()) {
                            for (Artist2 artist2 : artist2s) {
                                if (artist2 != null && artist2.name != null && TextUtils.equals(artist2.name.get("ja"), artistName)) {
                                    // 名前が完全一致
                                    isSame = true;
                                    this.artistId = artist2.id;
                                    break;
                                }
                            }
                        }
                        if (!isSame) {
                            Artist2 artist2 = artist2s.get(0);
                            if (null != artist2) {
                                this.artistId = artist2.id;
                            }
                        }
                     }
                } else if (res instanceof FailureResponse) {
                    result.serverError = (FailureResponse) res;
                    return result;
                } else if (res instanceof ApiError) {
                    result.connectError = (ApiError) res;
                    return result;
                }
            }

            // Reached both with an id from the arguments and with one just resolved by the search.
            if (!TextUtils.isEmpty(artistId)) {
                ArtistRelationRequest request = new ArtistRelationRequest(getContext(), artistId);
                if (!TextUtils.isEmpty(affiliate)) {
                    request.addAffiliate(affiliate);
                    affiliate = null;
                }

                ApiResult res = AppFrontApiHelper.request(getContext(), request);

                if (res instanceof RelationResponse) {
                    RelationResponse response = (RelationResponse) res;

                    result.relatedArtists = response.getRelations();
                } else if (res instanceof FailureResponse) {
                    result.serverError = (FailureResponse) res;
                } else if (res instanceof ApiError) {
                    result.connectError = (ApiError) res;
                }
            }

            // At most one field of the result is set: relations, a server error or a connection
            // error. All stay null when nothing could be requested.
            return result;
        }

        @Override
        protected void onStartLoading() {
            // Hands back a cached result at once, and loads again only when there is none or the
            // content has been marked changed.
            if (result != null) {
                deliverLoadResult(result);
            }

            if (takeContentChanged() || result == null) {
                forceLoad();
            }
        }

        @Override
        public void deliverResult(LoadResult data) {
            deliverLoadResult(data);
        }

        @Override
        protected void onReset() {
            super.onReset();

            result = null;
        }

        /**
         * Drops data after a reset. Otherwise it caches the data, and it passes it on only while
         * started, so a stopped loader keeps the result for the next onStartLoading.
         */
        public void deliverLoadResult(LoadResult data) {
            if (!isReset()) {
                this.result = data;

                if (isStarted()) {
                    super.deliverResult(data);
                }
            }
        }

        /**
         * After a load, this tells an artist that has no relations apart from a name that matched
         * no artist.
         */
        public boolean hasArtistId() {
            return !TextUtils.isEmpty(artistId);
        }

        public String getArtistId() {
            return artistId;
        }

        public static class LoadResult {

            public ArrayList<Relation> relatedArtists;

            public FailureResponse serverError;

            public ApiError connectError;
        }
    }

    /**
     * Missing argument keys reach the loader as null, and the loader treats those the same as
     * empty strings.
     */
    private LoaderManager.LoaderCallbacks<RelatedArtistLoader.LoadResult> loaderCallbacks =
            new LoaderManager.LoaderCallbacks<RelatedArtistLoader.LoadResult>() {

        @Override
        public Loader<RelatedArtistLoader.LoadResult> onCreateLoader(int id, Bundle args) {
            return new RelatedArtistLoader(baseActivity,
                        args.getString(ARG_ARTIST_ID),
                        args.getString(ARG_ARTIST_NAME),
                        args.getString(ARG_STORE_RELATED_ARTIST_AFFILIATE));
        }

        @Override
        public void onLoadFinished(Loader<RelatedArtistLoader.LoadResult> loader, RelatedArtistLoader.LoadResult data) {
            handleLoadResult(loader, data);
        }

        @Override
        public void onLoaderReset(Loader<RelatedArtistLoader.LoadResult> loader) {
        }

            // Checks in priority order: a non-empty relations list is shown; with no error, one of
            // two empty messages follows, chosen by whether an artist id was resolved; otherwise
            // the error panel. An empty list from the server falls into the empty-message branch.
            public void handleLoadResult(Loader<RelatedArtistLoader.LoadResult> loader,
                    RelatedArtistLoader.LoadResult result) {
            hideProgress();

            if(result.relatedArtists != null && !result.relatedArtists.isEmpty()) {
                setRelatedArtists(result.relatedArtists);
            } else if (result.serverError == null && result.connectError == null) {
                // The cast holds because onCreateLoader builds only RelatedArtistLoader instances
                // for these callbacks.
                if (((RelatedArtistLoader) loader).hasArtistId()) {
                    // Copies the resolved id into the fragment so the empty button can open that
                    // artist.
                    artistId = ((RelatedArtistLoader) loader).getArtistId();
                    showNoRelationsMessage();
                } else {
                    showNoArtistMessage();
                }
            } else {
                showError(result.serverError, result.connectError);
            }
        }

    };
}
