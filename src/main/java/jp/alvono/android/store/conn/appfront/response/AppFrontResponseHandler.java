/*
 * Turns a finished HttpURLConnection into an ApiResult. parse reads the status and the whole body,
 * then first tries AppFrontFailureResponse on it. When that throws anything other than
 * IOException, it picks a parser by the type of the request and runs it on the same body. A parse
 * failure in the chosen parser becomes ApiError -7 carrying the body and the exception. A request
 * type with no branch yields null. The connection is disconnected on every path through the
 * finally block.
 */
package jp.alvono.android.store.conn.appfront.response;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.endpoint.AlbumProductRequest;
import jp.alvono.android.store.conn.appfront.endpoint.ArtistsRequest;
import jp.alvono.android.store.conn.appfront.endpoint.ContentsRequest;
import jp.alvono.android.store.conn.appfront.endpoint.CoordinationInfoRequest;
import jp.alvono.android.store.conn.appfront.endpoint.DeviceListRequest;
import jp.alvono.android.store.conn.appfront.endpoint.DevicesRequest;
import jp.alvono.android.store.conn.appfront.endpoint.DownloadInfoRequest;
import jp.alvono.android.store.conn.appfront.endpoint.ExtendIdRequest;
import jp.alvono.android.store.conn.appfront.endpoint.JumpHelpRequest;
import jp.alvono.android.store.conn.appfront.endpoint.KpiCounterRequest;
import jp.alvono.android.store.conn.appfront.endpoint.LoginRequest;
import jp.alvono.android.store.conn.appfront.endpoint.LyricsRequest;
import jp.alvono.android.store.conn.appfront.endpoint.MemberInfoRequest;
import jp.alvono.android.store.conn.appfront.endpoint.MemberStatusRequest;
import jp.alvono.android.store.conn.appfront.endpoint.MyArtistDetailRequest;
import jp.alvono.android.store.conn.appfront.endpoint.MyArtistItemRequest;
import jp.alvono.android.store.conn.appfront.endpoint.MyArtistRequest;
import jp.alvono.android.store.conn.appfront.endpoint.MemberIdRequest;
import jp.alvono.android.store.conn.appfront.endpoint.RightsRequest;
import jp.alvono.android.store.conn.appfront.endpoint.SetCoordinationInfoRequest;
import jp.alvono.android.store.conn.appfront.endpoint.AccessTokenRequest;
import jp.alvono.android.store.conn.appfront.endpoint.TracksRequest;
import jp.alvono.android.store.conn.appfront.endpoint.UserReportRequest;
import jp.alvono.android.store.conn.appfront.endpoint.WebLoginRequest;
import jp.alvono.android.store.conn.appfront.endpoint.WebLogoutRequest;
import jp.alvono.android.store.conn.request.HttpRequest;
import jp.alvono.android.store.conn.result.ApiError;
import jp.alvono.android.store.conn.result.ApiResult;
import jp.alvono.android.store.conn.result.ResponseParser;

import org.xmlpull.v1.XmlPullParserException;

public class AppFrontResponseHandler implements ResponseParser {

    /**
     * Passed to every response constructor, which uses it to write the token headers to
     * preferences.
     */
    private Context context;

    public AppFrontResponseHandler(Context context) {
        this.context = context;
    }

    @Override
    public final ApiResult parse(HttpRequest request, HttpURLConnection httputil) {
        ApiResult result = null;
        // Read outside the try, so every parser below, including those in the catch blocks, gets
        // the same header map.
        Map<String, List<String>> header = httputil.getHeaderFields();
        // Starts empty so the catch blocks still have a body to pass on when reading failed before
        // any line.
        String body = "";
        try {
            // HTTPステータスコードを取得
            int httpStatus = httputil.getResponseCode();

            // レスポンスボディを取得
            InputStream is = httpStatus >= 400 ? httputil.getErrorStream() : httputil.getInputStream();
            // Statuses of 400 and above are read from the error stream and lower ones from the
            // normal stream, so a failure body is read too. The reader uses the platform default
            // charset.
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String line = "";
            // readLine drops line breaks, so a body sent as "<error>" and "<code>E1</code>" on two
            // lines is joined into "<error><code>E1</code>". The XML still parses, but text that
            // spans lines loses its break.
            if ((line = br.readLine()) != null) {
                body += line;
                while ((line = br.readLine()) != null) {
                    body += line;
                }
            }
            // Closing the BufferedReader also closes the wrapped reader and stream.
            br.close();
            // Succeeds only for a root <error>. I/O failures from the status or the stream become
            // error -99. Any other exception goes to the second catch, and body then holds
            // whatever was read so far, possibly "".
            result = new AppFrontFailureResponse(context, header, httpStatus).parse(body);
        } catch (IOException e) {
            result = new ApiError(-99, e);
        } catch (Exception e1) {
            // エラーレスポンスでなければリクエストの種類に応じてパースする
            try {
                // Branches are tried in order and the first instanceof match wins, so if one
                // request class extends another, the subclass must come first. Each new response's
                // constructor saves the token headers again. If no branch matches, result stays
                // null and null is returned.
                if (request instanceof AccessTokenRequest) {
                    result = new AppFrontTokenResponse(context, header).parse(body);
                } else if (request instanceof WebLoginRequest) {
                    result = new UserSessionResponse(context, header).parse(body);
                } else if (request instanceof RightsRequest) {
                    result = new CloudRightResponse(context, header).parse(body);
                } else if (request instanceof WebLogoutRequest) {
                    result = new ResultOnlyResponse(context, header).parse(body);
                } else if (request instanceof AlbumProductRequest) {
                    result = new TracksResponse(context, header).parse(body);
                } else if (request instanceof KpiCounterRequest) {
                    result = new EmptyResponse(context, header).parse(body);
                } else if (request instanceof LyricsRequest) {
                    result = new TrackInfoResponse(context, header).parse(body);
                } else if (request instanceof JumpHelpRequest) {
                    result = new HelpResponse(context, header).parse(body);
                } else if (request instanceof MemberStatusRequest) {
                    result = new LoginResponse(context, header).parse(body);
                } else if (request instanceof UserReportRequest) {
                    result = new ResultResponse(context, header).parse(body);
                } else if (request instanceof DownloadInfoRequest) {
                    result = new LinkResponse(context, header).parse(body);
                } else if (request instanceof ArtistsRequest) {
                    result = new ArtistInfoResponse(context, header).parse(body);
                } else if (request instanceof MyArtistItemRequest) {
                    result = new SimpleStatusResponse(context, header).parse(body);
                } else if (request instanceof MyArtistDetailRequest) {
                    result = new ApiStatusResponse(context, header).parse(body);
                } else if (request instanceof MyArtistRequest) {
                    result = new SimpleResponse(context, header).parse(body);
                } else if (request instanceof SetCoordinationInfoRequest) {
                    result = new TokenResponse(context, header).parse(body);
                } else if (request instanceof CoordinationInfoRequest) {
                    result = new AlvonoIdResponse(context, header).parse(body);
                } else if (request instanceof MemberInfoRequest) {
                    result = new UserInfoResponse(context, header).parse(body);
                } else if (request instanceof ContentsRequest) {
                    result = new MessageResponse(context, header).parse(body);
                } else if (request instanceof MemberIdRequest) {
                    result = new RegisterResponse(context, header).parse(body);
                } else if (request instanceof TracksRequest) {
                    result = new UrlResponse(context, header).parse(body);
                } else if (request instanceof DevicesRequest) {
                    result = new DeviceResponse(context, header).parse(body);
                } else if (request instanceof DeviceListRequest) {
                    result = new StatusOnlyResponse(context, header).parse(body);
                } else if (request instanceof LoginRequest) {
                    result = new SessionResponse(context, header).parse(body);
                } else if (request instanceof ExtendIdRequest) {
                    result = new StatusResponse2(context, header).parse(body);
                }
            } catch (XmlPullParserException e2) {
                // パースに失敗した場合、エラーとする
                StringBuilder logBuilder = new StringBuilder();
                logBuilder.append(body);
                logBuilder.append("\n").append(e2);
                // The error text is the body, a newline and the exception's toString, so the
                // failing input can be seen next to the reason.
                result = new ApiError(-7, logBuilder.toString());
            }
        } finally {
            // Runs after every branch, including a null result and any exception the catch blocks
            // do not handle.
            httputil.disconnect();
        }
        return result;
    }
}
