/*
 * Shows a paged list of discounted albums under a header banner, with a footer that holds a "read
 * more" button and spinner, and an empty panel and an error panel as fallbacks. Lifecycle order
 * matters: onAttach sets the context and main-looper handler, onCreateView keeps the inflater,
 * onViewCreated finds the views and adds the header and footer, and onActivityCreated sets the
 * adapter and starts the first load. Each load restarts loader 0 with an offset, a limit of 50 and
 * a target id chosen by whether artist ids were added. handleLoadResult appends albums, toggles
 * the footer, empty and error views, and ends by posting hideProgress.
 */
package jp.alvono.android.store.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.conn.result.ApiError;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.appfront.v2.response.AlbumListResponse4;
import jp.alvono.android.store.conn.appfront.v2.response.FailureResponse;
import jp.alvono.android.store.conn.appfront.v2.response.data.Album2;
import jp.alvono.android.store.fragment.adapter.AlbumListAdapter;
import jp.alvono.android.store.loader.AlbumInfoLoader;
import jp.alvono.android.store.purchase.PurchaseExecutor;
import jp.alvono.android.store.trial.PlayerLauncher;
import jp.alvono.android.store.util.ExternalUrls;

/**
 * Fragment of CMA album list
 */
public class MyDiscountAlbumListFragment extends BaseListFragment
        implements LoaderManager.LoaderCallbacks<ApiResult>, View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = MyDiscountAlbumListFragment.class.getSimpleName();

    /** Adapter{@link AlbumListAdapter}*/
    private AlbumListAdapter adapter;

    /** {@link Handler}*/
    private Handler handler;
    /** {@link Context}*/
    private Context context;
    
    /**
     * Error panel, made visible by showErrorMessage only when a failure arrives while the adapter
     * is still empty.
     */
    private RelativeLayout errorLayout;
    private Button errorButton;
    /**
     * Shown only when a successful response carries no albums and nothing has been loaded yet.
     */
    private RelativeLayout emptyLayout;

    private View progressView;
    private ListView listView;

    /**
     * Footer row added once in onViewCreated; onItemClick ignores clicks on it, because its reload
     * button has its own listener.
     */
    private View footerView;

    /** LayoutInflater*/
    private LayoutInflater inflater;
    /**
     * Hidden when created, and shown after the first page only when the response count says more
     * albums exist.
     */
    private View reloadButtonView;

    /**
     * When non-empty, requests use target id 36 and pass these ids as key_artist_ids; otherwise
     * they use 30.
     */
    private ArrayList<String> artistIds = new ArrayList<String>();

    @Override
    public void onLoadFinished(final Loader<ApiResult> loader, final ApiResult result) {
        // All result handling, including for later pages, goes through handleLoadResult.
        handleLoadResult(loader, result);
    }

    /**
     * add artist ids
     * @param list list of artistId
     */
    public void addArtistIds(final ArrayList<String> list) {
        // The list must be non-null, and duplicates are kept. Ids added before onActivityCreated
        // shape the first request; ids added later only reach requests made by loadNextPage.
        if (artistIds != null) {
            artistIds.addAll(list);
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The application context is used for the adapter, the loader, resources, the title and
        // the fade animation.
        context = activity.getApplicationContext();
        // Created here, before onActivityCreated calls showList, because showList and hideProgress
        // skip their work when the handler is null.
        this.handler = new Handler(activity.getMainLooper());
    }
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_discount_album_list, container, false);
        // Kept for createHeaderView and createFooterView, which run later in onViewCreated.
        this.inflater = inflater;
        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // showList only posts a runnable, so the list turns visible after this method returns,
        // using views that onViewCreated already found.
        showList();
        // list background gray
        listView.setBackgroundResource(R.color.bg_color_gray);
        // list of selector colorNone
        listView.setSelector(new StateListDrawable());
        // The empty StateListDrawable above removes the pressed highlight. Removing the divider
        // leaves the row layouts to do the spacing.
        listView.setDivider(null);
        // set on ItemClickListener
        listView.setOnItemClickListener(this);
        // The header and footer were already added in onViewCreated, before this adapter is set.
        this.adapter = new AlbumListAdapter(context, R.layout.adapter_my_discount_album_list_item);
        setListAdapter(adapter);
        startLoader();
    }
    /**
     * onViewCreated
     *{@inheritDoc}
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list must be fetched here because the header, footer and visibility calls below need
        // it.
        listView = getListView();
        progressView = view.findViewById(R.id.progress_parent);
        // Added with null data and not selectable, so tapping the banner fires no item click.
        listView.addHeaderView(createHeaderView(), null, false);
        // Stays invisible until the runnable posted by showList makes it visible.
        listView.setVisibility(View.INVISIBLE);
        footerView =  createFooterView();
        listView.addFooterView(footerView);

        errorLayout = (RelativeLayout) view.findViewById(R.id.error_display);
        errorButton = (Button) view.findViewById(R.id.error_button);
        errorButton.setOnClickListener(this);

        setupEmptyView(view);
    }

    /**
     * Finds the empty panel, wires its explanation text to onClick, and sizes the promotion image
     * to the screen width.
     */
    private void setupEmptyView(final View contentView) {
        this.emptyLayout = (RelativeLayout) contentView.findViewById(R.id.empty_display);
        final View explanationText = contentView.findViewById(R.id.explanation_error_text);
        explanationText.setOnClickListener(this);

        final ImageView explanationImage = (ImageView) contentView.findViewById(R.id.explanation_img);
        // Posted because the view's width is 0 until layout has run.
        contentView.post(new Runnable() {
            @Override
            public void run() {
                Resources r = context.getResources();
                int paddingViewSize = r.getDimensionPixelSize(R.dimen.margin_circuit) * 2;
                float containerWidth = contentView.getWidth() - paddingViewSize;
                float imageWidth = r.getDimensionPixelSize(R.dimen.cma_album_promotion_width);
                // Scales the promotion height to the available width. For example, a 16px margin
                // gives 32px of padding; a 720px view leaves 688px; a 640x200 image then gives
                // 200*688/640 = 215px.
                int explanationImageHeight = (int) (r.getDimensionPixelSize(R.dimen.cma_album_promotion_height) * containerWidth / imageWidth);
                ViewGroup.LayoutParams params = explanationImage.getLayoutParams();
                params.height = explanationImageHeight;
                explanationImage.setLayoutParams(params);
                explanationImage.invalidate();
            }
        });
    }

    private View createHeaderView() {
        return inflater.inflate(R.layout.adapter_my_discount_album_list_header_banner, null, false);
    }
    private View createFooterView() {
        final View v = inflater.inflate(R.layout.adapter_my_discount_album_list_footer_more, null, false);
        // The reload button starts hidden. handleLoadResult shows it when more albums remain.
        this.reloadButtonView = v.findViewById(R.id.store_track_reload);
        reloadButtonView.setVisibility(View.GONE);
        reloadButtonView.setOnClickListener(this);

        final View explanation = v.findViewById(R.id.explanation_text);
        explanation.setOnClickListener(this);

        return v;
    }

    /**
     * true hides the text, shows the spinner and clears the background; false restores the text
     * and its selector. Nothing changes if the footer or any of its three children is missing.
     */
    private void showReadMoreProgress(final boolean isShow) {
        if (footerView != null) {
            ProgressBar progress = (ProgressBar) footerView.findViewById(R.id.read_more_progress);
            TextView textView = (TextView) footerView.findViewById(R.id.read_more_text);
            RelativeLayout text = (RelativeLayout) footerView.findViewById(R.id.read_more_frame);
            if (progress != null && textView != null && text != null) {
                if (isShow) {
                    textView.setVisibility(View.INVISIBLE);
                    progress.setVisibility(View.VISIBLE);
                    text.setBackgroundResource(android.R.color.transparent);
                } else {
                    textView.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.INVISIBLE);
                    text.setBackgroundResource(R.drawable.list_selector_wh);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter and removing every pending handler post means no queued runnable
        // touches these views after they are destroyed.
        if (getListView() != null) {
            getListView().setAdapter(null);
        }
        adapter = null;
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /**
     * onItemClick.
     * {@inheritDoc}
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position,
            final long id) {
        // The position includes the header row, so list positions are one more than adapter
        // indexes.
        if (view == footerView) {
            // if click footerView => cancel
            return;
        }
        // A row view tagged with an album starts a trial only when the id passed in is the jacket
        // image id.
        if (view.getTag() instanceof Album2) {
            Album2 album = (Album2) view.getTag();
            // A trial is started only for the jacket, whose id the adapter hands on.
            if (id == R.id.layout_cma_jacket_image) {
                PlayerLauncher.showTrialAlbumPlayer(getFragmentManager(), album.id);
            }
        } else {
            // The list's adapter includes the header and footer, so this position maps straight to
            // an item. Header and footer rows yield no Album2 and are skipped.
            Object tag = parent.getAdapter().getItem(position);
            if (tag instanceof Album2) {
                Album2 item = (Album2) tag;
                PurchaseExecutor.purchaseAlbumWithCma((BaseActivity) getActivity(), getFragmentManager(), item, true);
            }
        }
    }
    /**
     * Returns the title of this screen.
     * @return the title
     */
    @Override
    public String getTitle() {
        // Needs the context set in onAttach.
        return context.getString(R.string.fragment_my_album_discount_title);
    }

    @Override
    public boolean hasTitle() {
        return true;
    }
    /**
     * create Loader.
     * @param id id
     * @param args args
     * @return Loader
     */
    @Override
    public Loader<ApiResult> onCreateLoader(final int id, final Bundle args) {
        Loader<ApiResult> loader = null;
        // Returns a null loader when no target id is given. startLoader and loadNextPage always
        // set 30 or 36, so they always get a loader.
        int cmaTargetId = args.getInt("cma_target_id", -1);
        if (cmaTargetId > -1) {
            loader = new AlbumInfoLoader(context, args);
        }
        return loader;
    }
    /**
     * Handles every loader result. A non-empty album response is appended to the adapter. An empty
     * one shows the empty panel only if nothing is loaded yet. Any other result posts a runnable
     * that resets the footer and shows the error panel only when the list is empty.
     */
    public void handleLoadResult(final Loader<ApiResult> loader, final ApiResult result) {
        if (result instanceof AlbumListResponse4) {
            AlbumListResponse4 albumResponse = (AlbumListResponse4) result;
            List<Album2> albums = albumResponse.getAlbums();
            int totalCount = albumResponse.getCount();
            if ((albums != null) && (albums.size() > 0) && adapter != null) {
                // The count is taken before the new albums are added, so 0 marks the first page.
                int itemCount = adapter.getCount();
                for (Album2 albumItem : albumResponse.getAlbums()) {
                    adapter.add(albumItem);
                }
                if (errorLayout != null) {
                    errorLayout.setVisibility(View.GONE);
                }
                setEmptyVisible(false);
                showReadMoreProgress(false);
                // With 120 albums, the first page gives 50 < 120 and shows the button. The second
                // gives 100, and neither branch runs, so the button stays. The third gives 120 ==
                // 120 and hides it. With exactly 50 albums, the first page hides it at once.
                if (itemCount == 0 && adapter.getCount() < totalCount) {
                    if (reloadButtonView != null)
                        reloadButtonView.setVisibility(View.VISIBLE);
                } else if (adapter.getCount() == totalCount) {
                    if (reloadButtonView != null)
                        reloadButtonView.setVisibility(View.GONE);
                }
            } else {
                // An empty or null list ends paging: the reload button is hidden, and rows already
                // shown stay.
                if (errorLayout != null)
                    errorLayout.setVisibility(View.GONE);
                if (adapter != null) {
                    if (adapter.getCount() == 0){
                        setEmptyVisible(true);
                    }
                }
                if (reloadButtonView != null)
                    reloadButtonView.setVisibility(View.GONE);
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if (result instanceof FailureResponse) {
            // Posted to the main thread. Rows already loaded stay on screen, and only the spinner
            // and empty panel are reset.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setEmptyVisible(false);
                    showReadMoreProgress(false);
                    if (adapter != null && adapter.getCount() == 0) {
                        showErrorMessage(result);
                    }
                }
            });
        } else if (result instanceof ApiError) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setEmptyVisible(false);
                    showReadMoreProgress(false);
                    if (adapter != null && adapter.getCount() == 0) {
                        showErrorMessage(result);
                    }
                }
            });
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setEmptyVisible(false);
                    showReadMoreProgress(false);
                    if (adapter != null && adapter.getCount() == 0) {
                        showErrorMessage(result);
                    }
                }
            });
        }
        // Runs for every result type, so the full-screen progress fades out after the first
        // response of any kind.
        hideProgress();
    }
    /**
     * onLoaderReset.
     * @param loader loader
     */
    @Override
    public void onLoaderReset(final Loader<ApiResult> loader) {
    }

    /**
     * 最初のデータ読み込み スタート.
     */
    private void startLoader() {
        Bundle args = new Bundle();
        args.putInt("key_offset", 0);
        // The first request starts at offset 0 and asks for at most 50 albums.
        args.putInt("key_limit", 50);
        if (artistIds != null && artistIds.size() > 0) {
            args.putInt("cma_target_id", 36);
            args.putStringArrayList("key_artist_ids", artistIds);
        } else {
            args.putInt("cma_target_id", 30);
        }
        // restartLoader with id 0 replaces any load still running, so onCreateLoader builds a new
        // loader from these args.
        getLoaderManager().restartLoader(0, args, this);
    }

    /**
     * 次のデータ読み込み スタート
     */
    private void loadNextPage() {
        if (adapter != null) {
            Bundle args = new Bundle();
            // The offset is the number of rows already loaded, for example 50 after one full page,
            // so the next request continues from there.
            args.putInt("key_offset", adapter.getCount());
            args.putInt("key_limit", 50);
            if (artistIds != null && artistIds.size() > 0) {
                args.putInt("cma_target_id", 36);
                args.putStringArrayList("key_artist_ids", artistIds);
            } else {
                args.putInt("cma_target_id", 30);
            }
            getLoaderManager().restartLoader(0, args, this);
        }
    }
    /**
     * Posted. It shows the progress view and the list, and hides the error panel. It does nothing
     * if the handler is not yet set.
     */
    private void showList() {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (progressView != null && listView != null && errorLayout != null) {
                        progressView.setVisibility(View.VISIBLE);
                    }
                    listView.setVisibility(View.VISIBLE);
                    errorLayout.setVisibility(View.GONE);
                }
            });
        }
    }

    private void hideProgress() {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Fades only once: when the view is already GONE, later results do not replay
                    // the animation.
                    if (progressView != null && progressView.getVisibility() != View.GONE) {
                        progressView.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
                        progressView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    private void setEmptyVisible(final boolean isVisible) {
        if (emptyLayout != null) {
            int visibility = (isVisible)? View.VISIBLE : View.GONE;
            emptyLayout.setVisibility(visibility);
        }
    }

    /**
     * A FailureResponse with both a code and a message shows them with an FAQ button whose tag is
     * true. Any other result shows the connection message with a reconnect button whose tag is
     * false. onClick reads that tag.
     */
    private void showErrorMessage(final ApiResult response) {
        if (errorLayout != null && errorButton != null) {
            TextView textView = (TextView) errorLayout.findViewById(R.id.error_text_message_sub);
            TextView codeTextView = (TextView) errorLayout.findViewById(R.id.error_text_message_code);
            errorLayout.setVisibility(View.VISIBLE);
            if (response instanceof FailureResponse) {
                FailureResponse errorResponse = (FailureResponse) response;
                String errorCode = errorResponse.getCode();
                String errorMessage = errorResponse.getMessage();
                if (TextUtils.isEmpty(errorCode) || TextUtils.isEmpty(errorMessage)) {
                    textView.setText(R.string.error_connect_message);
                    codeTextView.setVisibility(View.INVISIBLE);
                    errorButton.setText(R.string.error_button_reconnect);
                    errorButton.setTag(Boolean.valueOf(false));
                } else {
                    textView.setText(getString(R.string.error_server_message, errorMessage));
                    codeTextView.setText(getString(R.string.error_server_code, errorCode));
                    codeTextView.setVisibility(View.VISIBLE);
                    errorButton.setText(R.string.error_button_faq);
                    errorButton.setTag(Boolean.valueOf(true));
                }
            } else {
                textView.setText(R.string.error_connect_message);
                codeTextView.setVisibility(View.INVISIBLE);
                errorButton.setText(R.string.error_button_reconnect);
                errorButton.setTag(Boolean.valueOf(false));
            }
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.explanation_text:
            case R.id.explanation_error_text:
                if (getActivity() instanceof BaseActivity) {
                    // The CMA description URL goes, with no action set, to
                    // BaseActivity.handleIntent.
                    Intent intent = new Intent(null, Uri.parse(ExternalUrls.getCmaDescriptionUrl(context)));
                    ((BaseActivity) getActivity()).handleIntent(intent, false);
                }
                break;
            case R.id.store_track_reload:
                View progressParent = footerView.findViewById(R.id.read_more_progress);
                // Skips the request while the spinner is showing, so repeated taps do not start
                // overlapping page loads.
                if (progressParent.getVisibility() != View.VISIBLE) {
                    showReadMoreProgress(true);
                    loadNextPage();
                }
                break;
            case R.id.error_button:
                // Reads the Boolean that showErrorMessage stored on the button.
                boolean isFaq = ((Boolean) v.getTag()).booleanValue();
                if (isFaq) {
                    if (getActivity() instanceof BaseActivity) {
                        BaseActivity activity = (BaseActivity) getActivity();
                        activity.openHelpUrl(false);
                    }
                } else {
                    // The retry requests from the adapter's current count, which is 0 here because
                    // the error panel appears only when nothing is loaded.
                    setEmptyVisible(false);
                    showList();
                    showReadMoreProgress(true);
                    loadNextPage();
                }
                break;
            default:
                break;
        }
    }
}
