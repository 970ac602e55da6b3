/*
 * Base for responses that keep the received header map and look up header values by name
 * regardless of letter case; toString shows only the headers.
 */
package jp.alvono.android.store.conn.result;

import java.util.List;
import java.util.Map;

/**
 * レスポンスの基底クラス。受信したヘッダを保持する。
 */
public abstract class Response implements ApiResult {

    private Map<String, List<String>> headerFields;

    protected Response(Map<String, List<String>> headerFields) {
        this.headerFields = headerFields;
    }

    /**
     * ヘッダの値を名前で取得する（大文字小文字は区別しない）。無い場合はnull。
     */
    public List<String> getHeaderValues(String name) {
        if (headerFields == null) {
            return null;
        }
        // Linear scan: null keys are skipped and the first key equal to name in any case wins, so
        // "content-type" finds "Content-Type"; a null map or no match gives null.
        for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name)) {
                return entry.getValue();
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "| headers=" + headerFields;
    }
}
