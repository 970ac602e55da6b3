/*
 * Builds the URLs the app opens for web pages by picking per-server resource strings, asking
 * PreferenceStore whether the develop or the stage server is selected, with develop checked first
 * and production as the fallback. Most page URLs join a base (getStoreBaseUrl, getWebStoreUrl or
 * getWebStoreSecureUrl) with a path resource, some filled with caller values through
 * Context.getString format arguments. Many builders then pass the result through
 * stripAffiliateParams, which trims affiliate parameters only on the develop and stage servers.
 * Two checks at the end classify a given URL by host and path. No state is kept here; the server
 * choice is asked for again on each call.
 */
package jp.alvono.android.store.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import jp.alvono.android.store.BuildType;
import jp.alvono.android.store.R;
import jp.alvono.android.store.conn.core.PreferenceStore;

public class ExternalUrls
{
    /**
     * Store base plus a fixed path, with no affiliate stripping, unlike most store-base builders
     * below.
     */
    public static String getMusicTakeoverUrl(Context context)
    {
        // 音楽引き継ぎ
        return getStoreBaseUrl(context) + context.getString(R.string.external_store_music_takeover);
    }

    /**
     * Takes a complete URL from one of three resources; no base is prepended and no affiliate
     * stripping is applied.
     */
    public static String getLoginPasswordReminderUrl(Context context)
    {
        // パスワードリマインダ
        String url = null;
        // Develop is tested before stage, so if both flags are set the develop URL wins; the same
        // order holds in every server switch in this class.
        if (PreferenceStore.isDevelopServer(context)) {
            url = context.getString(R.string.external_develop_login_password_reminder);
        } else if (PreferenceStore.isStageServer(context)) {
            url = context.getString(R.string.external_stage_login_password_remindeer);
        } else {
            url = context.getString(R.string.external_login_password_reminder);
        }
        return url;
    }

    /**
     * The server preference is consulted only in develop or stage builds.
     */
    public static String getLoginExtendNoticeUrl(Context context)
    {
        String url = null;
        if (BuildType.isDevelop() || BuildType.isStage()) {
            if (PreferenceStore.isDevelopServer(context)) {
                url = context.getString(R.string.external_develop_login_extend_notice);
            } else if (PreferenceStore.isStageServer(context)) {
                url = context.getString(R.string.external_stage_login_extend_notice);
            } else {
                url = context.getString(R.string.external_login_extend_notice);
            }
        } else {
            // Any other build type uses the production resource even when a develop or stage
            // server is selected.
            url = context.getString(R.string.external_login_extend_notice);
        }

        return url;
    }

    public static String getTermsOfUseUrl(Context context)
    {
        // ご利用規約
        return getStoreBaseUrl(context)
        + context.getString(R.string.external_store_term_of_use);
    }

    public static String getLogoutNoticeUrl(Context context)
    {
        // ログアウトはこちら
        return getStoreBaseUrl(context) + context.getString(R.string.external_store_logout_notice);
    }

    /**
     * Shopping search has its own per-server base resources and does not start from
     * getStoreBaseUrl.
     */
    private static String getShoppingSearchLandingBase(Context context) {
        String url = null;
        if (PreferenceStore.isDevelopServer(context)) {
            url = context.getString(R.string.external_develop_store_shopping_search_landing);
        } else if (PreferenceStore.isStageServer(context)) {
            url = context.getString(R.string.external_stage_store_shopping_search_landing);
        } else {
            url = context.getString(R.string.external_store_shopping_search_landing);
        }
        return url;
    }

    public static String getShoppingSearchArtistUrl(Context context, String artist, String artistId)
    {
        // Artist and artistId are substituted into the format resource as given; nothing here
        // encodes them, so characters special to URLs pass through unchanged.
        final String SHOPPING_SEARCH_ARTIST_URL = getShoppingSearchLandingBase(context)
                + context.getString(R.string.external_store_shopping_search_landing_artist, artist, artistId);

        StringBuilder url = new StringBuilder(SHOPPING_SEARCH_ARTIST_URL);
        // Stripping runs on the joined string, so an affiliate parameter from either the base or
        // the format resource is cut.
        url = stripAffiliateParams(context, url);
        return url.toString();
    }

    public static String getShoppingDestinationSettingUrl(Context context)
    {
        // 購入先の設定
        StringBuilder url = new StringBuilder();
        url.append(getStoreBaseUrl(context));
        url.append(context.getString(R.string.external_store_ec_shopping_destination_setting));
        url = stripAffiliateParams(context, url);
        return url.toString();
    }

    /**
     * Shared prefix for most page builders: one fixed domain resource followed by a per-server
     * path resource.
     */
    private static String getStoreBaseUrl(Context context) {
        StringBuilder url = new StringBuilder();
        url.append(context.getString(R.string.external_alvono_com));
        if (PreferenceStore.isDevelopServer(context)) {
            url.append(context.getString(R.string.external_develop_store_rcapp));
        } else if (PreferenceStore.isStageServer(context)) {
            url.append(context.getString(R.string.external_stage_store_rcapp));
        } else {
            url.append(context.getString(R.string.external_store_rcapp));
        }
        return url.toString();
    }

    public static String getUseAgreementUrl(Context context)
    {
        return getStoreBaseUrl(context) + context.getString(R.string.external_store_use_agreement);
    }


    public static String getProductsExplanationUrl(Context context)
    {
        // 商品の説明
        StringBuilder url = new StringBuilder();
        url.append(getStoreBaseUrl(context));
        url.append(context.getString(R.string.external_store_products_explanation));
        url = stripAffiliateParams(context, url);
        return url.toString();
    }

    public static String getGiftExplanationUrl(Context context)
    {
        // うたギフトとは
        StringBuilder url = new StringBuilder();
        url.append(getStoreBaseUrl(context));
        url.append(context.getString(R.string.external_store_gift_explanation));
        url = stripAffiliateParams(context, url);
        return url.toString();
    }

    public static String getYearRankingsUrl(Context context)
    {
        // 年間ランキング
        StringBuilder url = new StringBuilder();
        url.append(getStoreBaseUrl(context));
        url.append(context.getString(R.string.external_store_rankings_for_year));
        url = stripAffiliateParams(context, url);
        return url.toString();
    }

    public static String getSpecialListUrl(Context context)
    {
        // 特集ページ
        StringBuilder url = new StringBuilder();
        url.append(getStoreBaseUrl(context));
        url.append(context.getString(R.string.external_store_specal_list));
        url = stripAffiliateParams(context, url);
        return url.toString();
    }

    public static String getWhatIsClubUrl(Context context)
    {
        // クラブとは
        StringBuilder url = new StringBuilder();
        url.append(getStoreBaseUrl(context));
        url.append(context.getString(R.string.external_store_what_club_alvono));
        url = stripAffiliateParams(context, url);
        return url.toString();
    }

    public static String getWishlistUrl(Context context)
    {
        // ほしいものリスト
        StringBuilder url = new StringBuilder();
        url.append(getStoreBaseUrl(context));
        url.append(context.getString(R.string.external_store_wishlist));
        url = stripAffiliateParams(context, url);
        return url.toString();
    }

    /**
     * Secure web store base plus the path chosen for the button label; affiliate parameters are
     * not stripped here.
     */
    public static String getMyPageSecureUrl(Context context, String buttonText)
    {
        StringBuilder url = new StringBuilder();
        url.append(getWebStoreSecureUrl(context));
        url.append(getMyPageTitle(context, buttonText));
        return url.toString();
    }

    /**
     * Maps a button label to a path resource by exact string match.
     */
    private static String getMyPageTitle(Context context, String buttonText)
    {
        String result = "";

        // A null buttonText throws NullPointerException, as switch on a String does in Java.
        switch (buttonText)
        {
            case "気になるリスト":
                result = context.getString(R.string.external_mypage_wishlist);
                break;
            case "うたギフト購入履歴":
                result = context.getString(R.string.external_mypage_gifthistory);
                break;
            case "特典":
                result = context.getString(R.string.external_mypage_mytokuten);
                break;
            case "レビュー投稿履歴":
                result = context.getString(R.string.external_mypage_ratinglist);
                break;
            case "残高追加":
                result = context.getString(R.string.external_mypage_walletaddcard);
                break;
            case "商品の説明":
                result = context.getString(R.string.external_productinfopage_explain);
                break;
            // Any other label, including an empty one, leaves the suffix empty, so
            // getMyPageSecureUrl returns only the secure base.
            default:
                break;
        }
        return result;
    }

    public static String getGenreAgeRankingUrl(Context context)
    {
        // ジャンル年代別ランキング
        StringBuilder url = new StringBuilder();
        url.append(getStoreBaseUrl(context));
        url.append(context.getString(R.string.external_store_genre_age_ranking));
        url = stripAffiliateParams(context, url);
        return url.toString();
    }

    public static String getMoelodyDailyRankingUrl(Context context)
    {
        StringBuilder url = new StringBuilder();
        url.append(getStoreBaseUrl(context));
        url.append(context.getString(R.string.external_store_moelody_daily_ranking));
        url = stripAffiliateParams(context, url);
        return url.toString();
    }

    /**
     * Web store base with a debug log; getWebStoreBaseUrl reads the same three resources without
     * logging.
     */
    public static String getWebStoreUrl(Context context)
    {
        StringBuilder url = new StringBuilder();
        if (PreferenceStore.isDevelopServer(context)) {
            url.append(context.getString(R.string.external_develop_web_store_alvono_com));
        } else if (PreferenceStore.isStageServer(context)) {
            url.append(context.getString(R.string.external_stage_web_store_alvono_com));
        } else {
            url.append(context.getString(R.string.external_alvono_jp));
        }
        Logger.logDebug("ExternalUrls", "getWebStoreUrl(), url = " + url.toString());

        return url.toString();
    }

    /**
     * Same server choice as getWebStoreUrl, but from the http resources.
     */
    public static String getWebStoreHttpUrl(Context context)
    {
        StringBuilder url = new StringBuilder();
        if (PreferenceStore.isDevelopServer(context)) {
            url.append(context.getString(R.string.external_develop_http_web_store_alvono_com));
        } else if (PreferenceStore.isStageServer(context)) {
            url.append(context.getString(R.string.external_stage_http_web_store_alvono_com));
        } else {
            url.append(context.getString(R.string.external_http_alvono_jp));
        }

        Logger.logDebug("ExternalUrls", "getWebStoreUrlWithHttp(), url = " + url.toString());

        return url.toString();
    }

    /**
     * HTTPS-variant base used by the my-page, present and gift purchase builders.
     */
    public static String getWebStoreSecureUrl(Context context)
    {
        StringBuilder url = new StringBuilder();
        if (PreferenceStore.isDevelopServer(context)) {
            url.append(context.getString(R.string.external_develop_web_store_alvono_com_secure));
        } else if (PreferenceStore.isStageServer(context)) {
            url.append(context.getString(R.string.external_stage_web_store_alvono_com_secure));
        } else {
            url.append(context.getString(R.string.external_alvono_jp_secure));
        }
        return url.toString();
    }


    public static String getUtagiftPurchaseHistoryUrl(Context context)
    {
        // うたギフト購入履歴
        StringBuilder url = new StringBuilder();
        url.append(getStoreBaseUrl(context));
        url.append(context.getString(R.string.external_store_utagift_purchase_history));
        url = stripAffiliateParams(context, url);
        return url.toString();
    }

    /**
     * The key is copied unchanged into the format resource's argument.
     */
    public static String getPresentUrl(Context context, String cauthkey)
    {
        StringBuilder url = new StringBuilder();
        url.append(getWebStoreSecureUrl(context));
        String cauthkey4Url =cauthkey;

        url.append(context.getString(R.string.external_store_present, cauthkey4Url));
        url = stripAffiliateParams(context, url);
        return url.toString();
    }

    public static String getPresentOverviewUrl(Context context)
    {
        StringBuilder url = new StringBuilder();
        url.append(getStoreBaseUrl(context));
        url.append(context.getString(R.string.external_store_present_overview));
        url = stripAffiliateParams(context, url);
        return url.toString();
    }


    public static String getRatingHistoryUrl(Context context)
    {
        // レビュー履歴
        StringBuilder url = new StringBuilder();
        url.append(getStoreBaseUrl(context));
        url.append(context.getString(R.string.external_store_rating_history));
        url = stripAffiliateParams(context, url);
        return url.toString();
    }

    public static String getRatingMusicUrl(Context context, String musicId)
    {
        StringBuilder url = new StringBuilder();
        // The rating builders start from the web store base rather than getStoreBaseUrl.
        url.append(getWebStoreUrl(context));
        // The ID fills the format resource; a null musicId is formatted by the format rules rather
        // than rejected here.
        url.append(context.getString(R.string.external_store_rating_music, musicId));
        url = stripAffiliateParams(context, url);
        Logger.logDebug("ExternalUrls", "getStoreRatingMusicUrl(), url = " + url.toString());
        return url.toString();
    }

    public static String getRatingRegistMusicUrl(Context context, String musicId)
    {
        // 楽曲レビュー投稿画面
        StringBuilder url = new StringBuilder();
        url.append(getWebStoreUrl(context));
        url.append(context.getString(R.string.external_store_ratingregist_music, musicId));
        url = stripAffiliateParams(context, url);
        Logger.logDebug("ExternalUrls", "getStoreRatingRegistMusicUrl(), url = " + url.toString());
        return url.toString();
    }

    public static String getRatingAlbumUrl(Context context, String albumId)
    {
        StringBuilder url = new StringBuilder();
        url.append(getWebStoreUrl(context));
        url.append(context.getString(R.string.external_store_rating_album, albumId));
        url = stripAffiliateParams(context, url);
        Logger.logDebug("ExternalUrls", "getStoreRatingAlbumUrl(), url = " + url.toString());
        return url.toString();
    }

    public static String getRatingRegistAlbumUrl(Context context, String albumId)
    {
        // アルバムレビュー投稿画面
        StringBuilder url = new StringBuilder();
        url.append(getWebStoreUrl(context));
        url.append(context.getString(R.string.external_store_ratingregist_album, albumId));
        url = stripAffiliateParams(context, url);
        Logger.logDebug("ExternalUrls", "getStoreRatingRegistAlbumUrl(), url = " + url.toString());
        return url.toString();
    }

    public static String getPrepaidChargeUrl(Context context)
    {
        // プリペイドチャージ
        StringBuilder url = new StringBuilder();
        url.append(getStoreBaseUrl(context));
        url.append(context.getString(R.string.external_store_prepaid_charge));
        url = stripAffiliateParams(context, url);
        return url.toString();
    }

    public static String getPrepaidInformationUrl(Context context)
    {
        // プリペイド残高照会
        StringBuilder url = new StringBuilder();
        url.append(getStoreBaseUrl(context));
        url.append(context.getString(R.string.external_store_prepaid_information));
        url = stripAffiliateParams(context, url);
        return url.toString();
    }

    /**
     * Store base plus install path; no affiliate stripping.
     */
    public static String getAppInstallUrl(Context context)
    {
        // アプリインストール
        return getStoreBaseUrl(context) + context.getString(R.string.external_application_install);
    }

    // On develop and stage servers, everything from the affiliate parameter on is cut off
    private static StringBuilder stripAffiliateParams(Context context, StringBuilder url) {
        // On the production server the builder is returned untouched.
        if (PreferenceStore.isDevelopServer(context) || PreferenceStore.isStageServer(context)) {
            // Cuts from the first "&affiliate" to the end, dropping every later parameter as well,
            // not just the affiliate one.
            int index = url.indexOf("&affiliate");
            if (0 <= index) {
                url = url.replace(index, url.length(), "");
            }
            // Runs after the "&" cut, so "path?affiliate=a&affiliate=b" first becomes
            // "path?affiliate=a" and then "path"; "path?x=1&affiliate=a&y=2" ends as "path?x=1".
            index = url.indexOf("?affiliate");
            if (0 <= index) {
                url = url.replace(index, url.length(), "");
            }
        }
        // The builder passed in is edited in place and returned, so callers' reassignment keeps
        // the same object.
        return url;
    }

    public static String getRbtPageUrl(Context context, String rbtUrl)
    {
        // RBTページ
        String tempResult = getWebStoreUrl(context);
        StringBuilder url = new StringBuilder(tempResult);
        // The rbtUrl argument is inserted into the format resource as is, after the web store
        // base.
        String rbtSearchUrl = context.getString(R.string.external_store_rbt, rbtUrl);
        url.append(rbtSearchUrl);
        url = stripAffiliateParams(context, url);
        String result = url.toString();
        Logger.logDebug("ExternalUrls", "getStoreRbtPageUrl(), url = " + result);
        return result;
    }

    public static String getUtagiftPurchaseUrl(Context context, String utagiftcode)
    {
        // Starts from the secure base; the gift code fills the format resource.
        String tempResult = getWebStoreSecureUrl(context);
        StringBuilder url = new StringBuilder(tempResult);
        String utagiftSearchUrl = context.getString(R.string.external_store_utagift_purchase, utagiftcode);
        url.append(utagiftSearchUrl);
        url = stripAffiliateParams(context, url);
        String result = url.toString();
        return result;
    }

    /**
     * Code 10000 appends the agreement path and 10001 the transaction path; any other code returns
     * the web store base alone.
     */
    public static String getAgreementOrTransactionUrl(Context context, int code)
    {
        StringBuilder url = new StringBuilder();
        url.append(getWebStoreBaseUrl(context));
        switch (code)
        {
            case 10000:
                url.append(context.getString(R.string.external_agreement));
                break;
            case 10001:
                url.append(context.getString(R.string.external_transaction));
                break;
            default:
                break;
        }
        return url.toString();
    }

    private static String getWebStoreBaseUrl(Context context) {
        String url = null;
        if (PreferenceStore.isDevelopServer(context)) {
            url = context.getString(R.string.external_develop_web_store_alvono_com);
        } else if (PreferenceStore.isStageServer(context)) {
            url = context.getString(R.string.external_stage_web_store_alvono_com);
        } else {
            url = context.getString(R.string.external_alvono_jp);
        }
        return url;
    }

    /**
     * Fixed resource with no server choice.
     */
    public static String getHelpLocalUrl(Context context)
    {
        return context.getString(R.string.external_help_local_url);
    }

    public static String getSnsWebStoreTopUrl(Context context)
    {
        StringBuilder url = new StringBuilder();
        url.append(getStoreBaseUrl(context));
        url.append(context.getString(R.string.external_sns_webstore_top));
        url = stripAffiliateParams(context, url);
        return url.toString();
    }

    public static String getPushCallInfoUrl(Context context)
    {
        StringBuilder url = new StringBuilder();
        url.append(getStoreBaseUrl(context));
        url.append(context.getString(R.string.external_store_push_call_info));
        url = stripAffiliateParams(context, url);
        return url.toString();
    }

    public static String getGuestPurchaseHistoryUrl(Context context)
    {
        StringBuilder url = new StringBuilder();
        url.append(getStoreBaseUrl(context));
        url.append(context.getString(R.string.external_store_web_guest_purchase_history));
        url = stripAffiliateParams(context, url);
        return url.toString();
    }

    /**
     * Builds a web store page URL, then wraps it as a single path segment of a custom-scheme URI
     * from resources.
     */
    public static String getCmaDescriptionUrl(Context context)
    {
        StringBuilder url = new StringBuilder();
        url.append(getWebStoreUrl(context));
        url.append(context.getString(R.string.external_store_cma_description));
        url = stripAffiliateParams(context, url);

        Uri.Builder builder = new Uri.Builder();
        builder.scheme(context.getString(R.string.scheme_megaplus));
        builder.authority(context.getString(R.string.host_megaplus_loadurl));
        // appendPath percent-encodes its segment, so the slashes, colon and query of the inner URL
        // come out encoded inside one segment of the outer URI.
        builder.appendPath(url.toString());

        String strUrl = builder.build().toString();
        Logger.logDebug("ExternalUrls", "getStoreCmaDescriptionUrl(), strUrl = " + strUrl);

        return strUrl;
    }

    public static String getAlarmScreenUrl(Context context) {
        String alarmScreenUrl = null;
        // Non-release builds follow the server preference; release builds always use the
        // production alarm screen resource.
        if (!BuildType.isRelease()) {
            if (PreferenceStore.isDevelopServer(context)) {
                alarmScreenUrl = context.getString(R.string.external_develop_alarm_screen);
            } else if (PreferenceStore.isStageServer(context)) {
                alarmScreenUrl = context.getString(R.string.external_stage_alarm_screen);
            } else {
                alarmScreenUrl = context.getString(R.string.external_alarm_screen);
            }
        } else {
            alarmScreenUrl = context.getString(R.string.external_alarm_screen);
        }
        return alarmScreenUrl;
    }

    /**
     * No base is prepended; the whole URL comes from one format resource with key substituted.
     */
    public static String getListenUnlimitedUrl(Context context, String key) {
        Logger.logDebug("ExternalUrls", "getListenUnlimitedUrl");
        StringBuilder url = new StringBuilder();
        String listenUnlimitedUrl = context.getString(R.string.external_listen_unlimited_link, key);
        url.append(listenUnlimitedUrl);
        // Stripping still applies, so on develop or stage servers any affiliate tail in the
        // resource is removed.
        url = stripAffiliateParams(context, url);
        Logger.logDebug("ExternalUrls", "unlimited URL: " + url);
        return url.toString();
    }

    public static String getHiresTopUrl(Context context) {
        String spellUrl = null;
        if (PreferenceStore.isDevelopServer(context)) {
            String developHost = context.getString(R.string.external_hires_develop_web_store_alvono_com);
            // The per-server host is appended after the shared top resource, so that resource
            // forms the start of the result in all three cases.
            spellUrl = context.getString(R.string.external_hires_top) + developHost;
        } else if (PreferenceStore.isStageServer(context)) {
            String stageHost = context.getString(R.string.external_hires_stage_web_store_alvono_com);
            spellUrl = context.getString(R.string.external_hires_top)+ stageHost;
        } else {
            String releaseHost = context.getString(R.string.external_hires_alvono_jp);
            spellUrl = context.getString(R.string.external_hires_top) + releaseHost;
        }
        return spellUrl;
    }

    /**
     * Whole URLs per server, with no base, formatting or stripping; getWishlistAboutUrl below
     * follows the same shape.
     */
    public static String getWishlistPageUrl(Context context) {
        String url = null;
        if (PreferenceStore.isDevelopServer(context)) {
            url = context.getString(R.string.wishlist_url_develop);
        } else if (PreferenceStore.isStageServer(context)) {
            url = context.getString(R.string.wishlist_url_stage);
        } else {
            url = context.getString(R.string.wishlist_url_product);
        }
        return url;
    }

    public static String getWishlistAboutUrl(Context context) {
        String url = null;
        if (PreferenceStore.isDevelopServer(context)) {
            url = context.getString(R.string.wishlist_about_url_develop);
        } else if (PreferenceStore.isStageServer(context)) {
            url = context.getString(R.string.wishlist_about_url_stage);
        } else {
            url = context.getString(R.string.wishlist_about_url_product);
        }
        return url;
    }

    /**
     * True only when the URL's host equals one of two domain resources and its encoded path starts
     * with a prefix resource.
     */
    public static boolean isWizyUrl(Context context, String checkUrl) {
        String host;
        boolean ret = false;
        // Null or empty input returns false without parsing.
        if (!TextUtils.isEmpty(checkUrl)) {
            host = Uri.parse(checkUrl).getHost();
            // A null context or a URL without a host, such as a relative one, also yields false.
            if (context != null && host != null &&
                    (host.equals(context.getString(R.string.domain_develop_web_store_wizy_jp))
                    || host.equals(context.getString(R.string.domain_wizy_jp)))) {
                String path =  Uri.parse(checkUrl).getEncodedPath();
                // The raw encoded path is compared, so a prefix resource holding a decoded
                // character would not match its encoded form.
                if (path != null && path.startsWith(context.getString(R.string.domain_wizy_jp_path))) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * Returns true when the URL's host equals the host of any of the three web store base
     * resources.
     */
    public static boolean isAlvonoHost(Context context, String checkUrl) {
        // Starts as true, so null or empty input counts as a match.
        boolean ret = true;
        if (!TextUtils.isEmpty(checkUrl)) {
            Uri urlUri = Uri.parse(checkUrl);
            // Hosts are derived by parsing the base resources, so changing those resources changes
            // what is accepted.
            String productionHost = Uri.parse(context.getString(R.string.external_alvono_jp)).getHost();
            String stageHost = Uri.parse(context.getString(R.string.external_stage_web_store_alvono_com)).getHost();
            String developHost = Uri.parse(context.getString(R.string.external_develop_web_store_alvono_com)).getHost();
            String urlHost = urlUri.getHost();


            // equals is case-sensitive, so a host differing only in letter case is rejected; a URL
            // with no host also returns false here.
            if (!productionHost.equals(urlHost) && !stageHost.equals(urlHost) && !developHost.equals(urlHost)) {
                ret = false;
            }
        }
        return ret;
    }
}
