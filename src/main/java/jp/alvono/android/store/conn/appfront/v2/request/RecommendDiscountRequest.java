/*
 * Builds a GET for discounted recommended albums, and parseResponse returns an AlbumListResponse4.
 * Both constructors take an optional member token, a recommendation type with its reference ids,
 * and paging. They differ only in taking the ids as a list or as an array, and setEp can add an ep
 * flag afterwards.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AlbumListResponse4;
import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;

/**
 * GET /v2/recommendations/album/discount<br>
 * おすすめアルバムを返す (割引後).
 */
public class RecommendDiscountRequest extends AppFrontRequest {
    /**
     * コンストラクタ.
     * 
     * @param context
     *            コンテキスト
     * @param autherizedToken
     *            会員用トークン
     * @param type
     *            おすすめ種別
     * @param idList
     *            おすすめ種別の参照値のリスト
     * @param offset
     *            開始位置
     * @param limit
     *            最大件数
     */
    public RecommendDiscountRequest(Context context, String autherizedToken, String type,
            ArrayList<String> idList, int offset, int limit) {
        super( context , "GET");
        // Sent under the name autherizedtoken, and only when non-empty.
        if( !TextUtils.isEmpty( autherizedToken) ){
            addParam("autherizedtoken", autherizedToken);
        }
        // type and id are sent together or not at all; both need a non-null list and a non-empty
        // type. The ids are joined with commas, e.g. [a, b, c] becomes a,b,c. An empty list sends
        // id as an empty string, and a null entry appends the text null.
        if (idList != null && !TextUtils.isEmpty(type)) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < idList.size(); i++) {
                String id = idList.get(i);
                if (i > 0) {
                    sb.append(",");
                }
                sb.append(id);
            }
            addParam("type", type);
            addParam("id", sb.toString());
        }

        // Paging is added whether or not type and id were.
        addParam("offset", String.valueOf(offset));
        addParam("limit", String.valueOf(limit));
    }

    /**
     * コンストラクタ.
     * 
     * @param context
     *            コンテキスト
     * @param autherizedToken
     *            会員用トークン
     * @param type
     *            おすすめ種別
     * @param id
     *            おすすめ種別の参照値
     * @param offset
     *            開始位置
     * @param limit
     *            最大件数
     */
    public RecommendDiscountRequest(Context context, String autherizedToken, String type, String[] id,
            int offset, int limit) {
        super( context , "GET");
        if( !TextUtils.isEmpty( autherizedToken) ){
            addParam("autherizedtoken", autherizedToken);
        }
        // Same joining as the list constructor: it needs a non-null array and a non-empty type,
        // then joins with commas, e.g. {x, y} gives x,y.
        if ((id != null) && !TextUtils.isEmpty(type)) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < id.length; i++) {
                String idStr = id[i];
                if (i > 0) {
                    sb.append(",");
                }
                sb.append(idStr);
            }
            addParam("type", type);
            addParam("id", sb.toString());
        }
        addParam("offset", String.valueOf(offset));
        addParam("limit", String.valueOf(limit));
    }


   /**
    * epパラメータの設定.
    * @param isEp epパラメータの値
    */
   public void setEp( boolean isEp ){
       // Adds ep as the text true or false.
       addParam("ep",String.valueOf( isEp ));
   }

    
    @Override
    String getPath() {
        return "/v2/recommendations/album/discount";
    }

    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> map) {
        return new AlbumListResponse4( context , map);
    }
}
