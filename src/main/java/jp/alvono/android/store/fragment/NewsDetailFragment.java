/*
 * Shows one news item in detail. The fragment reads a news ID and an artist ID from its arguments,
 * binds its views and shows the cached artist image. Once the activity exists and the user is
 * logged in, it sends a NewsDetailRequest through AppFrontApiHelper. onResponse passes the
 * returned NewsData to showNews on the UI thread, which fills the title, date, artist name, HTML
 * description, thumbnail and a list of the artist's other cached news. Failures go to the login
 * dialog or to the error handlers instead. Picking an item in the other-news list replaces newsId
 * and artistId and re-attaches the fragment, so the same path runs again for the new item. A
 * successful retry from the login dialog or the server-error dialog also calls reloadContent.
 */
package jp.alvono.android.store.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import jp.alvono.android.store.BaseActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.StoreActivity;
import jp.alvono.android.store.StoreTrackArtistActivity;
import jp.alvono.android.store.adapter.NewsAdapter;
import jp.alvono.android.store.analytics.AnalyticsTracker;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.NewsDetailRequest;
import jp.alvono.android.store.conn.appfront.v2.response.FailureResponse;
import jp.alvono.android.store.conn.appfront.v2.response.NewsDetailResponse;
import jp.alvono.android.store.conn.appfront.v2.response.data.NewsData;
import jp.alvono.android.store.conn.core.RequestHelper;
import jp.alvono.android.store.conn.request.HttpRequest;
import jp.alvono.android.store.conn.result.ApiError;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.dialog.BaseDialogFragment;
import jp.alvono.android.store.dialog.LoginDialogFragment;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.media.MediaParcelable;
import jp.alvono.android.store.media.cache.ArtistNewsCache;
import jp.alvono.android.store.media.cache.MyArtistManager;
import jp.alvono.android.store.util.ErrorResponseHandler;
import jp.alvono.android.store.util.Logger;
import jp.alvono.android.store.util.Thumbnail;

/**
 * ニュースの詳細を表示するクラス

 */
@SuppressLint("SimpleDateFormat")
public class NewsDetailFragment extends BaseFragment implements View.OnClickListener, RequestHelper.RequestListener {

    /**
     * Used for resources, string formatting, login checks, the news cache and the API helper, so
     * none of these need the activity itself.
     */
    private Context appContext;

    /**
     * Created in onAttach on the main looper. Work from the background login thread and the final
     * showContent of each response is posted through it.
     */
    private Handler mainHandler;

    /** アクティビティ */
    private BaseActivity baseActivity;

    /** ロード中表示 */
    private LinearLayout loadingView;

    /** プログレスバー */
    private ProgressBar progressBar;

    /** 接続管理クラス */
    private AppFrontApiHelper appFrontConnection;

    /** 画像読み込みルーチン */
    private Thumbnail imageLoader;

    /** スクロールレイアウト */
    private ScrollView rootScrollView;
    /** タイトル部分 */
    private LinearLayout titleLayout;

    /** お知らせ詳細 */
    private LinearLayout descriptionLayout;

    /** タイトル画像 */
    private ImageView thumbnailView;
    /** [他のお知らせ]*/
    private LinearLayout otherNewsLayout;

    /** 他のお知らせリスト */
    private ListView otherNewsList;
    /** 他のお知らせ アダプター*/
    private NewsAdapter otherNewsAdapter;

    /** お知らせタイトル */
    private TextView titleView;

    /** 公開日 */
    private TextView publicDateView;

    /** アーティストタイトルの背景 */
    private View artistNameView;

    /** アーティストタイトル */
    private TextView artistTextView;

    /** アーティストの画像 */
    private ImageView artistThumbnail;

    /** アーティスト画像の背景 */
    private View artistImageTopContainer;

    /** このアーティストの楽曲をsort_seller順で表示するボタン */
    private View sellerMusicButton;

    /** このアーティストの「配信楽曲」を表示するボタン */
    private View musicButton;

    /** このアーティストの「アルバム」を表示するボタン */
    private View albumButton;

    /** ニュースの説明 */
    private WebView descriptionWebView;

    /** フラグメントに渡されたニュースID*/
    private String newsId;

    /** フラグメントに渡されたアーティストID */
    private String artistId;

    /** 日付 時間表示用 */
    private SimpleDateFormat displayDateFormat = new SimpleDateFormat("yyyy/M/d H:mm");

    /** 日付 解析用 */
    private SimpleDateFormat parseDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    /** サーバーエラーダイアログコールバック */
    private BaseDialogFragment.DialogCallback dialogCallback = new BaseDialogFragment.DialogCallback() {
        // Only onPositive acts on the error dialog: it reloads the news. Neutral, dismiss and
        // negative do nothing.
        @Override
        public void onNeutral(DialogFragment dialog, Bundle bundle, int callbackId) {
        }

        @Override
        public void onDismissed(DialogFragment dialog, Bundle bundle, int callbackId) {
        }

        /**
         * 再接続する
         */
        @Override
        public void onPositive(DialogFragment dialog, Bundle bundle, int callbackId) {
            // 再接続を実施する
            reloadContent();
        }

        @Override
        public void onNegative(DialogFragment dialog, Bundle bundle, int callbackId) {
        }
    };

    @Override
    public boolean hasTitle() {
        return true;
    }

    @Override
    public String getTitle() {
        return appContext.getString(R.string.news_detail);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a BaseActivity, otherwise this cast throws ClassCastException during
        // attach.
        baseActivity = (BaseActivity) activity;
        // The application context is kept so that no reference to the activity outlives it.
        // getTitle needs this value, so it must not be called before onAttach.
        appContext = activity.getApplicationContext();

        // サムネイルの画像の大きさを取得して設定
        int size = baseActivity.getResources().getDimensionPixelSize(//
                R.dimen.purchase_jacket_size);

        // One loader serves both the news thumbnail and the artist image, sized to
        // purchase_jacket_size in pixels.
        imageLoader = new Thumbnail();
        imageLoader.setSize(size);
        // メインスレッドのハンドラを生成
        mainHandler = new Handler(baseActivity.getMainLooper());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater LayoutInflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logDebug("NewsDetailFragment", "onCreateView");

        AnalyticsTracker.getInstance().trackScreen("MyArtistNewsFragment");
        View v = LayoutInflater.inflate(R.layout.fragment_news_detail, container, false);

        progressBar = (ProgressBar)v.findViewById(android.R.id.progress);
        // The loading view is taken as the progress bar's direct parent, so the layout must put
        // the progress bar straight inside a LinearLayout or this cast fails.
        loadingView =  (LinearLayout)progressBar.getParent();

        // The IDs come from the arguments only while unset. After a click in the other-news list
        // sets new IDs and re-attaches the fragment, the new values are kept instead of falling
        // back to the original arguments.
        if (this.artistId == null) {
            this.artistId = getArguments().getString("news_detail_artist_id_key");
        }

        if (this.newsId == null) {
            this.newsId = getArguments().getString("news_detail_news_id");
        }

        // 各レイアウト要素を探し保持
        bindViews(v);

        // アーティスト画像を表示する
        showCachedArtistImage();

        // NavigationModeを標準に設定
        getSherlockActivity().getSupportActionBar().setNavigationMode(0);

        return v;
    }

    /**
     * pixelの値をdpに変換する
     * @param px ピクセル
     * @return dp
     */
    private int toDp(int px) {
         // The result is truncated to an int. For example, 48 px at density 3.0 gives 16, and 25
         // px at density 1.5 gives 16 (16.67 truncated).
         return (int) (px / appContext.getResources().getDisplayMetrics().density);
    }

    /**
     * ニュースの詳細を設定する
     */
    private void showDescription(String desc) {
        // Nothing is loaded when desc is null, and the description layout then stays as it was.
        if (descriptionWebView != null && desc != null) {
            // WebViewの標準フォントサイズを設定する。
            int normalSize = toDp(appContext.getResources().getDimensionPixelSize(R.dimen.font_size_normal));
            // The WebView's default font size is set in dp derived from font_size_normal. This
            // replaces the integer size set in bindViews.
            descriptionWebView.getSettings().setDefaultFontSize(normalSize);

            Spanned span = Html.fromHtml(desc);

            String plainText = span.toString();

            // 画像のサイズをピクセルからdpに変換する。
            int imageSize = toDp(appContext.getResources().getDimensionPixelSize(R.dimen.news_detail_thumnail_image_size));

            // Div要素のstyle
            String divStyle = appContext.getString(R.string.news_detail_decripition_html_style_div_image);
            // Div要素の内部のstyle
            String divInnerStyle = appContext.getString(R.string.news_detail_decripition_html_style_div_image_inner, imageSize, imageSize);
            // The inner div style joins the size-formatted style, which takes imageSize for both
            // of its arguments, with the full-height style string.
            String div_img_base_FullHeight = appContext.getString(R.string.news_detail_decripition_html_style_div_image_inner_full_height);
            String div_tag_inner_style = divInnerStyle + div_img_base_FullHeight;
            // 画像要素のstyle
            String img_tag_style_FullHeight = appContext.getString(R.string.news_detail_decripition_html_style_img_full_height);

            // Builds a fixed image block from style and source strings in resources. The block is
            // placed ahead of the description in the page.
            String add_tag = "<div " + divStyle + " ><div " + div_tag_inner_style + " ><img " + img_tag_style_FullHeight + " src='"
                + appContext.getResources().getString(R.string.news_detail_decripition_html_noimage) + "'/></div></div>";

            // The webdata resource is a format string. Its argument receives the image block
            // followed by desc wrapped in a div, and desc is inserted as raw HTML without
            // escaping.
            final String webData = appContext.getString(R.string.news_detail_decripition_html_webdata, add_tag + "<div>" + desc + "</div>");

            // The page is loaded on the UI thread with no base URL and no history URL, as UTF-8
            // text/html.
            baseActivity.runOnUiThread(new Runnable() {

                public void run() {

                    if (descriptionWebView != null) {
                        descriptionWebView.loadDataWithBaseURL(null, webData, "text/html", "utf-8", null);
                    }
                }
            });
        }
    }

    /**
     * サムネイルの読み込みを行う
     * 保持する既存のイメージがあれば置き換える
     *
     * @param thumbnailUrl サムネイルURL
     */
    private void loadThumbnail(String thumbnailUrl) {
        // サムネイルが取得できている場合
        if (!TextUtils.isEmpty(thumbnailUrl)) {
            // サムネイルを読み込み表示
            imageLoader.display(Uri.parse(thumbnailUrl), //
                    thumbnailView, //
                    BitmapFactory.decodeResource(getResources(), R.drawable.noimage_music_l));
        }
    }

    /**
     * お知らせの日付を設定
     * @param publicDate お知らせの日付
     */
    private void setPublicDate(String publicDate) {
        // A null date or a missing view leaves the date text untouched.
        if (publicDateView != null && publicDate != null) {
            try {
                // The date is shown only if it parses with the yyyyMMddHHmmss pattern. A parse
                // failure just prints the stack trace and leaves the previous text unchanged.
                Date date = parseDateFormat.parse(publicDate);
                // The display pattern drops the seconds and shows month, day and hour without
                // leading zeros.
                publicDateView.setText(displayDateFormat.format(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * ニュースのタイトルを設定
     * @param newsTitle ニュースのタイトル
     */
    private void setNewsTitle(String newsTitle) {
        // The title is set as given, so a null title shows as empty text.
        if (titleView != null) {
            titleView.setText(newsTitle);
        }
    }

    /**
     * アーティスト名を設定
     * @param artistName アーティスト名
     */
    private void setArtistName(String artistName) {
        if (artistTextView != null) {

            // The name is wrapped in a Spannable and set with BufferType.SPANNABLE, so the
            // TextView holds a spannable buffer.
            Spannable spannable = Spannable.Factory.getInstance().newSpannable(artistName);
            artistTextView.setText(spannable, TextView.BufferType.SPANNABLE);

        }

    }

    /**
     * キャッシュのアーティスト画像を表示する
     */
    private void showCachedArtistImage() {
        // キャッシュから画像を読み込む
        MyArtistManager myArtistManager = new MyArtistManager(baseActivity);
        // The artist is looked up in the local my-artist store by the current artistId, so this
        // does not wait for the network response.
        MediaParcelable media = myArtistManager.getArtistById(this.artistId);

        if (media != null) {
            String thumbnailUrl = media.getImageUrl();

            // When the artist is known but has no image URL, the container keeps whatever
            // visibility the layout gave it.
            if (thumbnailUrl != null) {
                // アーティスト画像の背景を見えるようにする
                this.artistImageTopContainer.setVisibility(View.VISIBLE);

                Uri imageUri = Uri.parse(thumbnailUrl);
                // The loader's entry for this URI is cleared before display, then the image is
                // shown in artistThumbnail with a decoded noimg_artist bitmap passed alongside.
                imageLoader.removeCache(imageUri);
                imageLoader.display(imageUri, this.artistThumbnail,
                            BitmapFactory.decodeResource(getResources(), R.drawable.noimg_artist));
             }
        } else {
            // アーティスト画像の背景を表示しないにする
            this.artistImageTopContainer.setVisibility(View.GONE);
        }
    }

    /**
     * 他のお知らせを取得
     * ログインしていない場合は他のお知らせを表示しない
     * @param artistId アーティストID
     */
    private void loadOtherNews(String artistId) {
        // When the user is not logged in or artistId is empty, the method returns without touching
        // otherNewsLayout.
        if (LoginHelper.isLoggedIn(appContext)) {

            ArtistNewsCache newsCache = new ArtistNewsCache(appContext);

            if (!TextUtils.isEmpty(artistId)) {

                // 手持ちのその他のニュースを取得
                List<NewsData> listNewsData = newsCache.fetchNewsByArtist(artistId);
                // Only the first entry whose newsId matches the shown news is removed. The break
                // is required because removing from the list inside a for-each loop would throw
                // ConcurrentModificationException on the next iteration. For example, three cached
                // items that include the current one leave two rows, and a cache holding only the
                // current item hides the section.
                if (listNewsData != null && listNewsData.size() > 0) {
                    // 他のお知らせから対象のものを削除する
                    for (NewsData otherNews : listNewsData) {
                        if (otherNews != null) {
                            if (otherNews.newsId.equals(newsId)) {
                                listNewsData.remove(otherNews);
                                break;
                            }
                        }
                    }
                    // 他のお知らせから対象のものを削除しても何かのニュースがある場合
                    if (listNewsData.size() > 0) {
                       // １つでも他のお知らせがあれば表示する
                        otherNewsAdapter = new NewsAdapter(getActivity(), R.layout.adapter_news_detail_other_item, listNewsData);
                        // The adapter is rebuilt on each load, using the activity as its context.
                        otherNewsList.setAdapter(otherNewsAdapter);

                        otherNewsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                /**
                                 * リストアイテムクリックの処理
                                 */

                                NewsData mediaData = (NewsData) parent.getItemAtPosition(position);
                                // 選択されたデータを設定
                                NewsDetailFragment.this.artistId = mediaData.artistId;
                                // After the IDs change, detaching and attaching this fragment
                                // rebuilds its view through onCreateView and onActivityCreated,
                                // which requests the newly selected news.
                                newsId = mediaData.newsId;
                                // フラグメントの再描画
                                // 再表示
                                getFragmentManager().beginTransaction().detach(NewsDetailFragment.this).attach(NewsDetailFragment.this).commit();
                            }
                        });
                        //　リストの高さを計算
                        setListHeightToContent(otherNewsList);
                        // 他のお知らせを出す
                        otherNewsLayout.setVisibility(View.VISIBLE);
                    } else {
                        // 一つもお知らせがなければ非表示にする
                        otherNewsLayout.setVisibility(View.GONE);
                    }
                } else {
                    // 一つもお知らせがなければ非表示にする
                    otherNewsLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * お知らせを表示する
     * @param newsData 表示するお知らせ
     */
    private void showNews(NewsData newsData) {
        // A null item shows nothing. The other-news list uses the item's own artistId rather than
        // the field.
        if (newsData != null) {
            // 他のお知らせを取得
            loadOtherNews(newsData.artistId);
            // 公開日を設定
            setPublicDate(newsData.publicDateTime);
            // 表示ニュース名を設定
            setNewsTitle(newsData.newsTitle);
            // アーティスト名を設定
            setArtistName(newsData.artistName);
            // ニュースの詳細を設定
            showDescription(newsData.description);
            // サムネイルの画像(あれば)を読み込む
            loadThumbnail(newsData.imageUrl);
         }
    }

    /**
     * メイン内容のデータを再取得する。ネットワークからの取得は非同期で
     * 行われる。
     */
    private synchronized void reloadContent() {

        // ログイン済みの場合
        if (LoginHelper.isLoggedIn(appContext) == true) {

            // 接続管理クラスを生成する
            if (this.appFrontConnection == null) {
                // The helper is created once and reused for later reloads. onDestroy calls cancel
                // on it.
                this.appFrontConnection = new AppFrontApiHelper(appContext);
            }

            // リクエストを作成
            NewsDetailRequest request = new NewsDetailRequest(appContext, newsId);
            // 実行
            appFrontConnection.execute(request, this);
            // ローディングを実行
            showLoading();
        }
    }

    /**
     * 各ビューを保持する
     *
     * @param v ルートビュー
     */
    private void bindViews(View v) {
        // Every ID looked up here must exist in fragment_news_detail, because the listeners and
        // settings below dereference the results.
        this.rootScrollView = (ScrollView) v.findViewById(R.id.layout_news_detail_root);
        // タイトル部分
        this.titleLayout = (LinearLayout) v.findViewById(R.id.layout_news_detail_title);
        // お知らせ詳細
        this.descriptionLayout = (LinearLayout) v.findViewById(R.id.layout_news_detail_decription);
        // タイトル画像
        this.thumbnailView = (ImageView)v.findViewById(R.id.news_detail_decription_img_thumbnail);
        // 他のお知らせ領域
        this.otherNewsLayout = (LinearLayout) v.findViewById(R.id.layout_news_detail_other_news);
        // 他のお知らせのリスト(このリストはフォーカスさせない)
        this.otherNewsList = (ListView) v.findViewById(R.id.news_detail_other_news_list);
        this.otherNewsList.setFocusable(false);
        // お知らせタイトル
        this.titleView = (TextView)v.findViewById(R.id.news_detail_title);
        // 公開日
        this.publicDateView = (TextView)v.findViewById(R.id.news_detail_public_datetime);

        // アーティスト名タイトルのビュー
        this.artistNameView = v.findViewById(R.id.news_detail_artist_name);
        // アーティスト名
        this.artistTextView = (TextView) v.findViewById(R.id.news_detail_artist_text);
        // アーティスト楽曲表示(sort_seller順)
        this.sellerMusicButton = v.findViewById(R.id.news_detail_to_artist_seller_music);
        // アーティスト配信楽曲表示
        this.musicButton = v.findViewById(R.id.news_detail_to_artist_music);
        // アーティストアルバム表示
        this.albumButton = v.findViewById(R.id.news_detail_to_artist_album);
        // アーティストサムネイル
        this.artistThumbnail = (ImageView)v.findViewById(R.id.news_detail_artist_img_thumbnail);

        //アーティスト画像タイトルのビュー
        this.artistImageTopContainer =v.findViewById(R.id.inews_detail_artist_img_thumbnail_top);

        // クリック可能な要素を有効にする
        this.artistNameView.setOnClickListener(this);
        // These five views all send clicks to onClick, which tells them apart by view ID.
        this.sellerMusicButton.setOnClickListener(this);
        this.albumButton.setOnClickListener(this);
        this.musicButton.setOnClickListener(this);
        this.artistImageTopContainer.setOnClickListener(this);

        // アーティストの詳細描画部分
        descriptionWebView = (WebView) v.findViewById(R.id.news_detail_decription_webview);
        // 振動を無効化する(デフォルト　ロングクリックで反応する）
        descriptionWebView.setHapticFeedbackEnabled(false);
        // ロングクリック検知時に処理を行う（常にtrueを返す）
        descriptionWebView.setOnLongClickListener(new WebView.OnLongClickListener() {
            // Returning true consumes the long press, so the WebView's own long-press handling
            // does not run.
            public boolean onLongClick(View view) {
                return true;
            }
        });
        // ロングクリックを無効化する
        descriptionWebView.setLongClickable(false);
        // This is only the initial font size. showDescription replaces it with font_size_normal
        // converted to dp.
        int decriptionFontSize = getResources().getInteger(R.integer.font_size_news_detail_font_decription);

        descriptionWebView.getSettings().setDefaultFontSize(decriptionFontSize);
        descriptionWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        // ScrollViewが追従する様にする
        descriptionWebView.setScrollContainer(false);
        descriptionWebView.setWebViewClient(new WebViewClient(){

            // The description layout is made visible only here, after the loaded HTML finishes, so
            // a page that never finishes keeps it at its layout visibility.
            @Override
            public void onPageFinished(WebView view, String url) {

                // ページが読み込みきったら表示
                descriptionLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {


                // http and https links open in an external ACTION_VIEW activity and return true,
                // so the WebView itself does not navigate. Any other URL, or null, returns false
                // and the WebView handles it.
                boolean result = false;

                if (url != null) {

                    if ( (url.startsWith("http://")) ||(url.startsWith("https://"))) {
                        //ブラウザの起動
                       view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)) );
                       result = true;
                    }
                }
                return result;
            }
           });
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onViewCreated(android.view.View,
     * android.os.Bundle)
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Only logs. Views are bound in onCreateView.
        Logger.logDebug("NewsDetailFragment", "onViewCreated");
    }

    /**
     * アクティビティ生成後の設定を行う
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The loading view is shown and the news fetched only for a logged-in user. Otherwise the
        // fragment shows its inflated layout without a request.
        if (LoginHelper.isLoggedIn(appContext)) {
            // ローディング画面表示
            loadingView.setVisibility(View.VISIBLE);
            // 再取得を実施する
            reloadContent();
       }
    }

    /**
     * 開始する
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * 終了する場合
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The helper exists only if reloadContent ran at least once.
        if (appFrontConnection != null) {
            appFrontConnection.cancel();
        }
    }

    /**
     * リストの高さをコンテンツに合わせる
     * @param listView 高さを設定するリスト
     */
    public void setListHeightToContent(ListView listView) {
     // Each row is measured at up to the list's width with unbounded height, and the heights are
     // summed. The dividers between rows are added on top. For example, three rows of 100 px with
     // a 2 px divider give 300 + 2 × 2 = 304. loadOtherNews only calls this with at least one row.
     final ListAdapter adapter = listView.getAdapter();
     final int itemsCount = adapter.getCount();
     int itemsLength = 0;
     // getWidth is the list's last laid-out width, and it is 0 if the list has not been laid out
     // yet.
     final int listWidth = listView.getWidth();

     final int widthSpec = View.MeasureSpec.makeMeasureSpec(listWidth, View.MeasureSpec.AT_MOST);
     final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

      for (int i = 0; i < itemsCount; i++) {
        // Passing null as the convert view creates a new row view each time. These views are only
        // measured and then dropped.
        View listItem = adapter.getView(i, null, listView);
        listItem.measure(widthSpec, heightSpec);
        itemsLength += listItem.getMeasuredHeight();
     }
      ViewGroup.LayoutParams param = listView.getLayoutParams();
      param.height = itemsLength + (listView.getDividerHeight() * (adapter.getCount() - 1));
      listView.setLayoutParams(param);

      listView.requestLayout();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    public void onClick(View v) {

        // Every branch passes the current artistId. StoreTrackArtistActivity receives it as
        // key_value_artist_id. StoreActivity instead receives the
        // action_start_activity_track_artist_list action and artist_id. The page extra is 3 for
        // the artist image, 1 for music and 2 for albums.
        switch (v.getId()) {

            case R.id.news_detail_artist_name:
                // アーティストのトラック一覧表示
                Intent intentArtistX = new Intent(baseActivity, StoreTrackArtistActivity.class);
                // The artist-name link always opens StoreTrackArtistActivity and sets no page
                // extra.
                intentArtistX.putExtra("key_value_artist_id", artistId);

                baseActivity.startActivity(intentArtistX);
                break;

            case R.id.inews_detail_artist_img_thumbnail_top:

                Intent intentArtist = null;
                // アーティストのトラック一覧表示
                if (baseActivity instanceof StoreTrackArtistActivity) {
                    intentArtist = new Intent(baseActivity, StoreTrackArtistActivity.class);
                    intentArtist.putExtra("key_value_artist_id", artistId);
                    // ページ3を表示する
                    intentArtist.putExtra("key_value_select_page", 3);
                 } else {
                   intentArtist = new Intent(baseActivity,StoreActivity.class);
                   intentArtist.setAction("action_start_activity_track_artist_list");
                   intentArtist.putExtra("artist_id", artistId);
                   // ページ3を表示する
                   intentArtist.putExtra("key_value_select_page", 3);
                 }

                baseActivity.startActivity(intentArtist);
                break;

            case R.id.news_detail_to_artist_seller_music:

                // sort_seller順の楽曲一覧表示
                // １を表示
                Intent intentSeller = new Intent(baseActivity, StoreTrackArtistActivity.class);
                intentSeller.putExtra("key_value_artist_id", artistId);
                intentSeller.putExtra("key_value_select_page", 1);
                // The sort extra carries the resource ID value R.id.sort_seller. This button
                // always targets StoreTrackArtistActivity, whatever the host.
                intentSeller.putExtra("artist_music_sort", R.id.sort_seller);
                baseActivity.startActivity(intentSeller);
                break;

            case R.id.news_detail_to_artist_music:

                Intent intent = null;
                // アーティストのトラック一覧表示
                if (baseActivity instanceof StoreTrackArtistActivity) {
                    intent = new Intent(baseActivity, StoreTrackArtistActivity.class);
                    intent.putExtra("key_value_artist_id", artistId);
                    // １を表示
                    intent.putExtra("key_value_select_page", 1);
                 } else {
                   intent = new Intent(baseActivity,StoreActivity.class);
                   intent.setAction("action_start_activity_track_artist_list");
                   intent.putExtra("artist_id", artistId);
                   // １を表示
                   intent.putExtra("key_value_select_page", 1);
                 }

                baseActivity.startActivity(intent);
                break;

            // Same host-dependent routing as the music button, with page 2.
            case R.id.news_detail_to_artist_album:

                Intent intentDVDList = null;
                // アーティストのトラック一覧表示
                if (baseActivity instanceof StoreTrackArtistActivity) {
                    intentDVDList = new Intent(baseActivity, StoreTrackArtistActivity.class);
                    intentDVDList.putExtra("key_value_artist_id", artistId);
                    // ２を表示
                    intentDVDList.putExtra("key_value_select_page", 2);
                 } else {
                   intentDVDList = new Intent(baseActivity,StoreActivity.class);
                   intentDVDList.setAction("action_start_activity_track_artist_list");
                   intentDVDList.putExtra("artist_id", artistId);
                   // ２を表示
                   intentDVDList.putExtra("key_value_select_page", 2);
                 }
                baseActivity.startActivity(intentDVDList);
                break;


            // Other view IDs are ignored.
            default:
            break;
        }
    }

    /**
     * ローディングを表示
     */
    private void showLoading() {
        // The mirror of showContent. The null checks let both run before bindViews or after views
        // are gone.
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
        if (rootScrollView != null) {
            rootScrollView.setVisibility(View.GONE);
        }
        if (titleLayout != null) {
            titleLayout.setVisibility(View.GONE);
        }
    }

    /**
     * コンテンツを表示
     */
    private void showContent() {
        // Posted after every response, including failures and a missing detail, so the loading
        // view does not stay up after a reply.
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if (rootScrollView != null) {
            rootScrollView.setVisibility(View.VISIBLE);
        }
        if (titleLayout != null) {
            titleLayout.setVisibility(View.VISIBLE);
        }
    }

    /** ブラウザでのログインが要求された場合はtrue */
    private boolean loginCancelled = false;

    /**
     * The show flag becomes password_failed: true after a rejected account login, false when the
     * server reports a MEMS error. The listener reloads after a completed login, runs performLogin
     * when a password is entered, and sets loginCancelled for browser login.
     */
    private void showLoginDialog(boolean show) {

        // ログインダイアログをだす
        // パラメータに応じたログイン画面を表示する
        LoginDialogFragment dialogFragment = new LoginDialogFragment();

        Bundle args = new Bundle();
        args.putBoolean("password_failed", show);
        args.putInt("browser_login_from", 2);

        dialogFragment.setArguments(args);
        dialogFragment.setListener(new LoginDialogFragment.LoginListener() {

            @Override
            public void onLoginComplete() {

                // ログインができたのでリフレッシュ/再取得を行う
                reloadContent();
            }

            @Override
            public void onLoginRequested(String password, boolean cookieLoginChecked) {

                // ログインを実行する
                performLogin(password, cookieLoginChecked);
            }

            @Override
            public void onBrowserLoginRequested() {
                loginCancelled = true;
            }

        });

        // The dialog is dropped rather than shown when the fragment is not resumed or has no
        // fragment manager.
        if (isResumed() && getFragmentManager() != null) {
            // ダイアログを表示
            dialogFragment.show(getFragmentManager(), "login_dialog_fragment");
        }
    }

    /**
     * ログインを実効する
     * @param password パスワード
     * @param cookieLoginChecked ログイン情報を保持するか
     */
    private synchronized void performLogin(final String password,final boolean cookieLoginChecked) {

        // Sign-in runs on a named background thread. The synchronized modifier only covers
        // starting that thread.
        new Thread("mypage_request_login") {


            @Override
            public void run() {
                LoginHelper helper = new LoginHelper(appContext);
                // The mail address comes from default SharedPreferences and is an empty string
                // when none is saved. It is sent with the MAILADDRESS type and the keep-login
                // choice.
                LoginHelper.LoginResult result = helper.signIn(PreferenceManager.getDefaultSharedPreferences(appContext).getString("key_alvono_member_mail_address", ""),//
                        password,//
                        "MAILADDRESS",//
                        cookieLoginChecked);

                // On success, reloadContent is posted to the main thread because it updates views.
                if (result == LoginHelper.LoginResult.SUCCESS) {
                    // 成功
                    // 再取得を実施する
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            reloadContent();
                        }});

                } else if (result == LoginHelper.LoginResult.ERROR_ACCOUNT_FAILED) {
                    // ログイン失敗の場合、ログイン画面表示
                    showLoginDialog(true);
                } else {
                    // その他のエラーの場合、エラーダイアログを表示
                    if (isResumed() && getActivity() instanceof BaseActivity) {
                        // Uses dialogCallback, so the positive button on the error dialog reloads
                        // the news.
                        LoginHelper.showLoginError((BaseActivity) getActivity(),//
                                result,//
                                helper.getLastError(),//

                                dialogCallback);
                    }
                }
            }

        }.start();
    }

    /*
     * (non-Javadoc)
     *
     * @see jp.alvono.android.store.conn.core.RequestHelper.RequestListener#
     * onRequestStart(jp.alvono.android.store.conn.request.HttpRequest)
     */
    @Override
    public void onRequestStart(HttpRequest request) {
        // 無視
    }

    /*
     * (non-Javadoc)
     *
     * @see jp.alvono.android.store.conn.core.RequestHelper.RequestListener#
     * onRequestCancel(jp.alvono.android.store.conn.request.HttpRequest)
     */
    @Override
    public void onRequestCancel(HttpRequest request) {
        // 無視
    }


    /**
     * Handles three result kinds: a news detail, a server failure, or a connection error. After
     * any of them, showContent is posted to the main thread.
     */
    @Override
    public void onResponse(HttpRequest request, ApiResult result) {
        NewsData newsData = null;

        // 正常終了
        if(result instanceof NewsDetailResponse) {

            // 正常にお知らせ詳細が取得できた場合
            NewsDetailResponse response = (NewsDetailResponse)result;

            // 取得したお知らせを取得
            newsData = response.getDetail();
            // A response without detail shows nothing new, but the content views are still
            // revealed below.
            if (newsData != null) {
                // お知らせを表示
                final NewsData newsDataFinal = newsData;

                baseActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        showNews(newsDataFinal);
                    }});

           }
        } else if (result instanceof FailureResponse) {
            // 接続に成功しエラーが取得された
            FailureResponse failureResponse = (FailureResponse) result;
            // 未ログイン(MEMS情報がない）の場合
            if (failureResponse.isMemsError()) {
                // ログイン画面を表示
                showLoginDialog(false);
            } else {
                // ログイン以外のエラーの場合
                if (getActivity() instanceof BaseActivity) {
                    // handleServerCode returns false when it did not handle the code. The generic
                    // connection error dialog then shows that code.
                    if (!ErrorResponseHandler.handleServerCode(((BaseActivity) getActivity()),
                            failureResponse.getCode(),
                            failureResponse.getDescription(),
                            failureResponse.getUrl())) {
                        ((BaseActivity) getActivity())

                                // 接続に失敗を出す。
                                .showConnectionErrorDialog(failureResponse.getCode());
                    }
                }

            }
        } else if(result instanceof ApiError) {
            // 接続に失敗
            ApiError error = (ApiError)result;
            // Connection errors are handled with dialogCallback, so a retry from that dialog calls
            // reloadContent.
            ErrorResponseHandler.handleResultCode((BaseActivity) getActivity(),
                    error.getStatusCode(),
                    error.getUrl(),
                    dialogCallback);
        }

        // メインスレッドで実行
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                // 終了成功
                showContent();
           }});

    }
}
