package jp.co.zennedor.lyrimokit;

import android.os.Bundle;

/**
 * Describes one HTTP call: its method, its URL, the query parameters and the body parameters,
 * which are null for GET requests.
 */
interface LyrimoRequest extends LyrimoClient{

    /**
     * HTTPメソッドのGET,POSTを取得します.
     * @return GET,POST
     */
    RequestMethod getMethod();

    /**
     * アクセスするURLを作成します.
     * 各サブクラスごとにURLを作成します.
     * @return アクセス先
     */
    String getUrl();

    /***
     * 送信データに記述するGETパラメータを取得します.
     * 各サブクラスごとにGETパラメータを作成します.
     * @return GETの設定をします.
     */
    Bundle getGetParams();

    /***
     * 送信データを取得します.
     * 各サブクラスごとに送信用データを準備します.
     * @return POSTの設定をします.
     */
    Bundle getPostParams();

    Bundle getUserAgent();

    LyrimoClientListener getLyrimoClientListener();

    void setLyrimoClientListener(LyrimoClientListener listener);

    void setAppInfo(AppInfo info);

}
