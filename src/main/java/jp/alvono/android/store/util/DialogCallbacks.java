package jp.alvono.android.store.util;

/**
 * コールバックを定義したインターフェース
 *
 */
public interface DialogCallbacks {

    /**
     * リザルトコードのコールバック
     */
    interface ResultCallback {

        /**
         * コールバックメソッド
         *
         * @param resultCode リザルトコード
         * @param tag 識別文字
         */
        public void onResult(int resultCode, String tag);
    }
}
