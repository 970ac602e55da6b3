/*
 * Creates a purchase with a POST. The constructor first adds the device's IPv4 address as
 * sourceIp, then adds the member or session identity with a device ID, the payment method, the
 * sale type and its ID, each only when non-empty. The IP address comes from scanning the network
 * interfaces for the first IPv4 address that is not loopback. Setters add a prepaid code, return
 * URL, discount and price afterwards, and the reply is parsed into a PurchaseResponse.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;
import android.text.TextUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.PurchaseResponse;
import jp.alvono.android.store.conn.core.DeviceInfo;
import jp.alvono.android.store.util.Logger;

/**
 * 購入リクエストクラス
 */
public class PurchaseCreateRequest extends AppFrontRequest {

    /**
     * コンストラクタ
     *
     * @param context コンテキストオブジェクト
     * @param member メンバID
     * @param sessionKey セッションキー
     * @param purchaseType 購入方法
     * @param type セールタイプ
     * @param id セールタイプのID
     */
    public PurchaseCreateRequest(Context context, String member, String sessionKey, String purchaseType, String type, String id) {
        // The third argument is true when a member ID is given, as in the other payment requests.
        super(context, "POST", !TextUtils.isEmpty(member));

        // This runs before any other parameter is added, so sourceIp comes first whenever an
        // address is found.
        addSourceIp();

        if (!TextUtils.isEmpty(member)) {
            addParam("member", member);
            // The device ID is looked up from the DeviceInfo singleton using this context.
            addParam("deviceId", DeviceInfo.getInstance().getParams().getDeviceId(context));
        }
        if (!TextUtils.isEmpty(sessionKey)) {
            addParam("sessionkey", sessionKey);
            // A session-key purchase also carries the device ID, so the device ID is sent whenever
            // either identity is given.
            addParam("deviceId", DeviceInfo.getInstance().getParams().getDeviceId(context));
        }
        if (!TextUtils.isEmpty(purchaseType)) {
            addParam("purchaseType", purchaseType);
        }
        if (!TextUtils.isEmpty(type)) {
            addParam("type", type);
        }
        if (!TextUtils.isEmpty(id)) {
            addParam("id", id);
        }
    }

    /**
     * 端末のIPアドレスを送信元IPとしてパラメータに追加する
     */
    private void addSourceIp() {
        // ipアドレスを取る
        String sourceIp = getLocalIp();
        // When no address is found, getLocalIp returns null and sourceIp is simply left out.
        if (!TextUtils.isEmpty(sourceIp)) {
            addParam("sourceIp", sourceIp);
        }
    }

    /**
     * ループバック以外で最初に見つかったIPv4アドレスを取得する
     *
     * @return ipaddress 見つからない場合はnull
     */
    private String getLocalIp() {
        // The result stays null whenever no suitable address is found.
        String ipAddress = null;
        Enumeration<NetworkInterface> enumNetIf = null;
        try {
            // A SocketException is logged and ends the search early with null.
            enumNetIf = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            Logger.logErrorException("PurchaseRequest", e);
            return ipAddress;
        }
        // Every interface's address enumeration is collected first, and they are then searched in
        // interface order.
        ArrayList<Enumeration<InetAddress>> enumIpList = new ArrayList<Enumeration<InetAddress>>();
        while (enumNetIf.hasMoreElements()) {
            NetworkInterface netIf = enumNetIf.nextElement();
            enumIpList.add(netIf.getInetAddresses());
        }
        for (Enumeration<InetAddress> enumIp : enumIpList) {
            while (enumIp.hasMoreElements()) {
                InetAddress inetAddres = enumIp.nextElement();
                if (inetAddres.isLoopbackAddress()) {
                    continue;
                }
                if (inetAddres instanceof Inet4Address) {
                    // getHostAddress gives the address as dotted-decimal text.
                    ipAddress = inetAddres.getHostAddress().toString();
                    return ipAddress;
                }
            }
        }
        // This line is reached when there is no IPv4 address other than loopback, and it returns
        // null.
        return ipAddress;
    }

    /**
     * プリペイドコードをセットする
     *
     * @param prepaidCode プリペイドコード
     */
    public void setPrepaidCode(String prepaidCode) {
        // This setter and the three below it add their value with no emptiness check, so null or
        // "" is handed straight to addParam.
        addParam("prepaidCode", prepaidCode);
    }

    /**
     * リターンURLのセットする
     *
     * @param returnUrl リターンURL
     */
    public void setReturnUrl(String returnUrl) {
        addParam("returnUrl", returnUrl);
    }

    /**
     * 割引用IDのセットする
     *
     * @param discount 割引用ID
     */
    public void setDiscount(String discount) {
        addParam("discount", discount);
    }

    /**
     * 価格をセットする
     *
     * @param price 価格
     */
    public void setPrice(String price) {
        // The price is passed on as a string, without conversion.
        addParam("price", price);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String getPath() {
        return "/v2/payment/purchases";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> headers) {
        return new PurchaseResponse(context, headers);
    }
}
