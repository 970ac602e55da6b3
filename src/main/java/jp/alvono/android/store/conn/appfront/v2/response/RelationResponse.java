package jp.alvono.android.store.conn.appfront.v2.response;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.v2.response.data.Relation;
import jp.alvono.android.store.conn.result.ApiResult;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds the relation entries of one response. The object itself is returned as the ApiResult once
 * parsing ends.
 */
public class RelationResponse extends AppfrontResponse {

    private ArrayList<Relation> relations;

    /**
     * @param context コンテキスト
     * @param headerFields HTTPヘッダ
     */
    public RelationResponse(Context context, Map<String, List<String>> headerFields) {
        super(context, headerFields);
    }

    /**
     * Scans the whole document and passes each relation start tag to Relation.parse. The list is
     * created on the first match, so with no relation tag getRelations returns null, not an empty list.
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
                        if ("relation".equals(parser.getName())) {
                            if (relations == null) {
                                relations = new ArrayList<Relation>();
                            }
                            Relation r = new Relation();
                            r.parse(parser);
                            relations.add(r);
                        }
                        break;

                    default:
                        break;
                }
                type = parser.next();
            }
        } catch (Exception e) {
            // Any failure, including one from Relation.parse, is rethrown as
            // XmlPullParserException with only the message, so the original stack trace is not
            // kept.
            throw new XmlPullParserException(e.getMessage());
        }
        return this;
    }

    /**
     * 関連情報を取得する。
     * 
     * @return 関連情報のリスト
     */
    public ArrayList<Relation> getRelations() {
        return relations;
    }
}
