/*
 * Adds nothing to ArtistListResponse; the package-private constructor only forwards context and
 * headers.
 */
package jp.alvono.android.store.conn.appfront.response;

import android.content.Context;

import java.util.List;
import java.util.Map;

public class SimpleResponse extends ArtistListResponse {

	SimpleResponse(Context context, Map<String, List<String>> head) {
		super(context, head);
	}

}
