/*
 * Concrete StatusResponse that adds nothing: status parsing is inherited, and the constructor only
 * forwards its arguments.
 */
package jp.alvono.android.store.conn.appfront.response;

import android.content.Context;

import java.util.List;
import java.util.Map;

public class ApiStatusResponse extends StatusResponse {

	public ApiStatusResponse(Context context, Map<String, List<String>> head) {
		super(context, head);
	}

}
