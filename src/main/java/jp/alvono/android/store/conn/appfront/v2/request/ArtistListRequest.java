/*
 * Builds a GET request for the artists endpoint in one of two forms: a paged keyword search, or a
 * lookup of a single artist by id. The constructor picks the form, since only the id constructor
 * sets artistId and getPath switches on that field. Optional sort, target and present parameters
 * can be added after construction, and parseResponse wraps the reply headers in an
 * ArtistSearchResponse.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.ArtistSearchResponse;

public class ArtistListRequest extends AppFrontRequest {

    /**
     * Set only by the id constructor; in the search form it stays null, so getPath falls back to
     * the list path.
     */
    private String artistId;

    public ArtistListRequest(Context context, String keyword, int offset, int limit) {
        super(context, "GET");

        // A null or empty keyword sends no q parameter at all; a 60-character keyword is sent as
        // its first 50 characters.
        if (!TextUtils.isEmpty(keyword)) {
            // keyword input length check (50 char)
            addParam("q", keyword.length() > 50 ? keyword.substring(0, 50) : keyword);
        }

        addParam("offset", String.valueOf(offset));
        addParam("limit", String.valueOf(limit));
    }

    /**
     * Id form: adds no offset or limit, so paging parameters are absent unless added separately.
     */
    public ArtistListRequest(Context context, String artistId) {
        super(context, "GET");

        this.artistId = artistId;
    }

    /**
     * Null or empty values are skipped, so the parameter is left out rather than sent blank;
     * setTarget follows the same rule.
     */
    public void setSort(String sort) {
        if (!TextUtils.isEmpty(sort)) {
            addParam("sort", sort);
        }
    }

    public void setTarget(String target) {
        if (!TextUtils.isEmpty(target)) {
            addParam("target", target);
        }
    }

    /**
     * Sets the "present" parameter.
     */
    public void setPresent(boolean param) {
        addParam("present", String.valueOf(param));
    }

    @Override
    String getPath() {
        // Null or empty artistId gives "/v2/artists"; artistId "A1" gives "/v2/artists/A1".
        return (!TextUtils.isEmpty(artistId) ? "/v2/artists/" + artistId : "/v2/artists");
    }

    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> responseHeaders) {
        return new ArtistSearchResponse(mContext, responseHeaders);
    }
}
