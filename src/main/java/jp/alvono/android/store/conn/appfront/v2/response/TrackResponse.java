/*
 * Reads one Track2 from a track detail response by scanning the whole body and delegating each
 * track start tag to Track2.parse; getTrack returns the result.
 */
package jp.alvono.android.store.conn.appfront.v2.response;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.data.Track2;
import jp.alvono.android.store.conn.result.ApiResult;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * トラック詳細取得レスポンスクラスを表す。
 */
public class TrackResponse extends AppfrontResponse {

    private Track2 track;

    /**
     * コンストラクタ。
     */
    public TrackResponse(Context context, Map<String, List<String>> headerFields) {
        super(context, headerFields);
    }

    /**
     * Each track start tag replaces the held Track2, so only the last track in the document is
     * kept. With no track tag, getTrack returns null.
     */
    @Override
    protected ApiResult parse(String xml) throws XmlPullParserException {
        try {
            StringReader reader = new StringReader(xml);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(reader);
            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                    case XmlPullParser.START_TAG:
                        if ("track".equals(parser.getName())) {
                            track = new Track2();
                            // Track2.parse receives the parser on the track start tag, and the
                            // loop then advances from wherever it stopped, so events it consumed
                            // are not seen here.
                            track.parse(parser);
                        }
                        break;

                    default:
                        break;
                }
                type = parser.next();
            }
        } catch (Exception e) {
            // Every failure, a null xml included, is rethrown as XmlPullParserException that keeps
            // only the original message, so the cause's stack trace is not carried.
            throw new XmlPullParserException(e.getMessage());
        }
        return this;
    }

    /**
     * トラック情報を取得する。
     * 
     * @return トラック情報
     */
    public Track2 getTrack() {
        return track;
    }
}
