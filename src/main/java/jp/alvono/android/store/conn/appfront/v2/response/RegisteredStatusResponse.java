/*
 * Checks whether the status read by the inherited StatusResponse.parse is exactly REGISTERED; the
 * match is case-sensitive and a missing status gives false.
 */
package jp.alvono.android.store.conn.appfront.v2.response;

import android.content.Context;

import java.util.List;
import java.util.Map;

public class RegisteredStatusResponse extends StatusResponse {
	/**
	 * コンストラクタ
	 * @param aContext						コンテキスト
	 * @param	aHeaderFields	ヘッダー情報
	 */
	public RegisteredStatusResponse(Context aContext, Map<String, List<String>> aHeaderFields) {
		super(aContext, aHeaderFields);
	}

	public boolean isRegistered() {
		return "REGISTERED".equals(status);
	}
}
