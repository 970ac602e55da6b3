/*
 * Builds the download info path for one cloud music file from contentId and an optional suffix.
 */
package jp.alvono.android.store.conn.appfront.endpoint;

import android.text.TextUtils;

/**
 * ダウンロード情報取得APIのリクエスト
 */
public class DownloadInfoRequest extends BaseEndpointRequest {

    private String contentId;
    private String suffix;

    // suffixがある場合は「-」を付けてcontentIdに連結する
    @Override
    String getPath() {
        // For example, contentId 123 with suffix hq gives
        // /api/cloudmusicfiles/123-hq/downloadInfo, while a null or empty suffix gives
        // /api/cloudmusicfiles/123/downloadInfo.
        return !TextUtils.isEmpty(suffix) ?
                String.format("/api/cloudmusicfiles/%s%s/downloadInfo", contentId, "-" + suffix) :
                String.format("/api/cloudmusicfiles/%s%s/downloadInfo", contentId, "");
    }

    protected DownloadInfoRequest() {
        super(null, null);
    }
}
