/*
 * User report upload, sent as a POST whose multipart body holds the access token, a tag and the
 * report file.
 */
package jp.alvono.android.store.conn.appfront.endpoint;

import android.content.Context;

import java.io.File;
import java.io.UnsupportedEncodingException;

/**
 * ユーザレポート送信APIのリクエスト
 */
public class UserReportRequest extends BaseEndpointRequest {

    public UserReportRequest(Context context, String accessToken, String tag, File reportFile) {
        super(context, "POST");
        try {
            // Parts are added in the order token, tag, file; if a string part throws, the parts
            // after it are not added.
            addStringPart("access_token", accessToken);
            addStringPart("tag", tag);
            addFilePart("report_file", reportFile);
        } catch (UnsupportedEncodingException e) {
        }
    }

    @Override
    String getPath() {
        return "/api/system/userReport";
    }
}
