/*
 * Public, concrete form of the package-private abstract StatusResponse; parsing and the status
 * field are inherited unchanged.
 */
package jp.alvono.android.store.conn.appfront.response;

import android.content.Context;

import java.util.List;
import java.util.Map;

public class SimpleStatusResponse extends StatusResponse {

	public SimpleStatusResponse(Context context, Map<String, List<String>> head) {
		super(context, head);
	}

}
