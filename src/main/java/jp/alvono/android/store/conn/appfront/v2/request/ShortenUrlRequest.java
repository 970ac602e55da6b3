/*
 * Builds a POST that asks for a short form of a URL. The constructor URL-encodes the given address
 * and writes it, with a fixed project code, into a small XML document that becomes the request
 * body. parseResponse returns a DataResponse.
 */
package jp.alvono.android.store.conn.appfront.v2.request;

import android.content.Context;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import jp.alvono.android.store.conn.appfront.v2.response.AppfrontResponse;
import jp.alvono.android.store.conn.appfront.v2.response.DataResponse;

/**
 * 短縮URL変換
 */
public class ShortenUrlRequest extends AppFrontRequest {
    
    /**
     * コンストラクタ.
     * @param context コンテキスト
     * @param url URL
     */
    public ShortenUrlRequest(Context context, String url) {
        super(context, "POST");
        try {
            // The text is percent-encoded before it goes into the XML, so a?b=c is sent as
            // a%3Fb%3Dc inside original_url.
            url = URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        StringWriter out = null;
        try {
            out = new StringWriter();
            // The body becomes an XML declaration for UTF-8 with standalone no, followed by
            // request, containing data, containing original_url and project_code.
            final XmlSerializer xmlSerializer = XmlPullParserFactory.newInstance().newSerializer();
            xmlSerializer.setOutput(out);
            xmlSerializer.startDocument("UTF-8", false);

            xmlSerializer.startTag("", "request");
            {
                xmlSerializer.startTag("", "data");
                {
                    xmlSerializer.startTag("", "original_url");
                    xmlSerializer.text(url);
                    xmlSerializer.endTag("", "original_url");

                    xmlSerializer.startTag("", "project_code");
                    xmlSerializer.text("rcmgplus");
                    xmlSerializer.endTag("", "project_code");
                }
                xmlSerializer.endTag("", "data");
            }
            xmlSerializer.endTag("", "request");
            xmlSerializer.endDocument();
            // The body is set only after the document is complete. If the serializer throws, this
            // constructor sets no body.
            setBody(out.toString());
        } catch (XmlPullParserException e) {
        } catch (IOException e) {
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    String getPath() {
        return "/v2/ext/shorten";
    }

    @Override
    public AppfrontResponse parseResponse(Map<String, List<String>> map) {
        return new DataResponse(context, map);
    }
}
