package jp.alvono.android.store.conn.result;

/**
 * API呼び出しの戻り値インターフェース
 */
public interface ApiResult {
}
