/*
 * Base of the Appfront v2 requests. Its constructors add the headers and query parameters shared
 * by all endpoints; subclasses then add their own parameters and supply a path and a response
 * type. getUrl joins the stored domain with the subclass path unless an override URL is set. The
 * stored access token is read at construction and again only in refreshAccessToken, and the guest
 * flag fixed at construction decides which stored token both steps use. getResponseFactory hands
 * out a new ResponseFactory per call, while parseResponse lets each subclass pick its own response
 * class.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.BuildType;
import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.ResponseFactory;
import jp.alvono.android.store.conn.core.DeviceInfo;
import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.conn.request.HttpRequest;
import jp.alvono.android.store.conn.result.ResponseParser;
import jp.alvono.android.store.util.Logger;

/**
 * Appfront API のベースリクエストクラス.
 */
public abstract class AppFrontRequest extends HttpRequest
{
    /** コンテキスト */
    protected Context context;

    /** コンテキスト（サブクラスがレスポンス生成に使う名前） */
    protected Context mContext;

    /** getUrl()の返却値のオーバーライド用 */
    private String overrideUrl;

    /** アクセストークンがゲスト用の場合 */
    private boolean guestRequest = false ;

    /**
     * コンストラクタ.
     *
     * @param context
     *            コンテキスト
     * @param method
     *            HTTPメソッド
     */
    public AppFrontRequest(Context context, String method) {
        // context must be set before the add steps below, because each of them reads it. These
        // steps run before any subclass constructor body, so a subclass overriding one of the
        // protected add methods would see its own fields still unset.
        super(method, "UTF-8");
        this.context = context;
        this.mContext = context;
        addAccessTokenHeader();
        addCommonHeaders();
        addCommonParameters();
        addRegistrationIdHeader();

    }
    /**
     * コンストラクタ.
     *
     * @param context
     *            コンテキスト
     * @param method
     *            HTTPメソッド
     * @param isGuestRequest
     *            ゲストのアクセストークンが有効な場合
     */
    public AppFrontRequest(Context context, String method, boolean isGuestRequest) {
        super(method, "UTF-8");
        this.context = context;
        this.mContext = context;
        this.guestRequest = isGuestRequest ;
        // Guest requests take the stored guest token and member requests the member token. The
        // flag is kept so that refreshAccessToken later picks the same kind.
        if ( isGuestRequest ){
            // リクエストがゲスト用の場合
            System.out.println("------- get Token - AppFront2Request---isGuestRequest " );
            addGuestAccessTokenHeader();

        }else{
            // 会員用リクエストの場合
            System.out.println("------- get Token - AppFront2Request---MemberToken " );
            addAccessTokenHeader();
        }
        addCommonHeaders();
        addCommonParameters();
        addRegistrationIdHeader();

    }
    
    /**
     * 共通Headerの追加.
     */
    protected void addCommonHeaders() {
        addHeader("Accept-Encoding", "gzip");
        DeviceInfo.DeviceParams deviceParams = DeviceInfo.getInstance().getParams();
        addHeader("X-Reco-Service", "rcmgplus");
        addHeader("X-Reco-Device-Id", deviceParams.getImei(context));
        addHeader("X-Reco-Device-Name", deviceParams.getDeviceId(context));
        addHeader("X-Reco-Os-Version", deviceParams.getOsVersion(context));
        addHeader("X-Reco-Ap-Version", deviceParams.getAppVersion());
        
        String userAgent = deviceParams.getUserAgent();
        Logger.logDebug("Appfront2Request", "Original userAgent = " + userAgent);
        // device情報を元に上書き
        if (!deviceParams.getDeviceId(context).equals(Build.MODEL)) {
            userAgent = userAgent.replace(Build.MODEL, deviceParams.getDeviceId(context));
        }
        // Same rewrite for the OS release, applied to the string already changed by the model
        // step.
        if (!deviceParams.getOsVersion(context).equals(Build.VERSION.RELEASE)) {
            userAgent = userAgent.replace(Build.VERSION.RELEASE, deviceParams.getOsVersion(context));
        }
        Logger.logDebug("Appfront2Request", "Final userAgent = " + userAgent);
        addHeader("User-Agent", userAgent);
    }

    /**
     * アクセストークンのヘッダを追加.
     */
    protected void addAccessTokenHeader() {
        // instanceof checks the runtime type, so this skips TokenRequest even while running inside
        // this base constructor. When no token is stored, no header is added.
        if (!(this instanceof TokenRequest)) {
            String token = PreferenceStore.getAppFront2Token(context);
            if (token != null) {
                addHeader("X-Reco-Access-Token", token);
            }
        }
    }
    /**
     * アクセストークンの再設定.
     */
    public void refreshAccessToken(){
        // The old header is removed before the token is read again from the store, so a token
        // saved after construction takes effect. For a TokenRequest, or when no token is stored,
        // the request is left with no token header.
        removeHeader( "X-Reco-Access-Token" ) ;
        if( guestRequest ){
            addGuestAccessTokenHeader();
        }else{
            addAccessTokenHeader();
        }
    }

    /**
     * ゲストのアクセストークンのヘッダを追加.
     */
    protected void addGuestAccessTokenHeader() {
        if (!(this instanceof TokenRequest)) {
            String token = PreferenceStore.getAppFront2GuestToken(context);
            if (token != null) {
                addHeader("X-Reco-Access-Token", token);
            }
        }
    }
    /**
     * パラメータの追加.
     */
    protected final void addCommonParameters() {
        // クエリストリング
        addParam("deviceName", DeviceInfo.getInstance().getParams().getDeviceId(context));

        // 開発用には追加
        if (BuildType.isDevelop()
                && (PreferenceStore.isDevelopServer(context) || PreferenceStore.isStageServer(context))) {
            // Only develop builds pointed at the develop or stage server send this. A non-empty
            // stored value is sent with 00 appended, e.g. 15 becomes 1500.
            String t = PreferenceStore.getTParameter(context);
            if (!TextUtils.isEmpty(t)) {
                t = t + "00";
                System.out.println("------- get Token - AppFront2Request---addCommonParameter t---- " + t);
                addParam("t", t);
            }
        }

        // 詳細取得
        addParam("presentDetail", "true");
    }
    /**
     * 通知用IDの追加.
     */    
    protected final void addRegistrationIdHeader(){
        // Reads the default shared preferences of the context; the header is sent only when a
        // non-empty id is stored there.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( context );
        String registrationId = pref.getString( "key_alvono_member_registration_id" , null );
        if ( !TextUtils.isEmpty( registrationId )) {
            addHeader("X-Reco-Alvono-Id", registrationId);
        }
    }
    /**
     * アフィリエイトIDの追加.
     * 
     * @param affiliate
     *            アフィリエイトID
     */
    public final void addAffiliate(String affiliate) {
        // The value is passed on as given, with no empty check.
        addHeader("X-Reco-Affiliate", affiliate);
    }

    /** パラメータの追加 */
    public final void addPhotoSize(){
        addParam("photosize", "720-720");
    }

	/**
     * getUrl()のオーバーライド用.
     * @param url 接続先URL
     */
    public void setOverrideUrl( String url ){
        // A non-null value replaces the whole URL in getUrl, so getPath and the id checks inside
        // it are not called.
        overrideUrl = url;
    }
    
    /**
     * 接続パスの取得.
     * 
     * @return 接続パス
     */
    abstract String getPath();

    /**
     * アクセストークンがゲスト用のリクエストか.
     * 
     * @return リクエストがゲスト用の場合 true <br>会員用の場合はfalse
     */
    public boolean isGuestRequest(){
        return guestRequest ;

    }
    
    public abstract AppfrontResponse parseResponse(Map<String, List<String>> map);

    @Override
    public String getUrl() {
        if( overrideUrl != null ){
            return overrideUrl;
        }else{
            // Example: a TrackRequest with id 42 gets the stored domain followed by /v2/tracks/42.
            return PreferenceStore.getAppFront2Domain(context) + getPath();
        }
    }

    @Override
    public ResponseParser getResponseFactory(){
        // Creates a new factory on each call, bound to this request's context.
        return new ResponseFactory( context );
    }
}
