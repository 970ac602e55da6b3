/*
 * Turns a notification document into a list of Message2 objects by position rather than by
 * enclosing element. Each id start tag opens a new Message2 and appends it at once, and the body,
 * secret and other fields that follow fill whichever Message2 was opened last. An id must
 * therefore come before the other fields of each notification.
 */
package jp.alvono.android.store.conn.appfront.v2.response;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.alvono.android.store.conn.appfront.response.data.Message2;
import jp.alvono.android.store.conn.result.ApiResult;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * お知らせAPI個別クラス
 */
public class NotificationResponse extends AppfrontResponse {
    /**
     * お知らせリスト
     */
    private List<Message2> notifications;

    /**
     * デフォルトコンストラクタ
     * @param context
     * @param header
     */
    public NotificationResponse(final Context context, final Map<String, List<String>> header) {
        super(context, header);
        // Created here, so getNotifications never returns null; it is empty when there are no notifications.
        notifications = new ArrayList<Message2>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ApiResult parse(String acceptString) throws XmlPullParserException {
        StringReader sr;
        try {
            sr = new StringReader(acceptString);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(sr);
            int eventType = parser.getEventType();
            String name = "";
            // Holds the notification being filled; it is replaced at each id start tag.
            Message2 info = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    if ("id".equals(name)) {
                        info = new Message2();
                        // The entry is added before its fields are read; later assignments through
                        // info change this same list entry.
                        notifications.add(info);
                    }
                    else if ("body".equals(name)) {
                        // The kind attribute comes from the body start tag, while the body text is
                        // read later in the TEXT branch.
                        info.kind = parser.getAttributeValue(null, "kind");
                    }
                    else if ("secret".equals(name)) {
                        // The presence of a secret element alone sets "true"; its text matches no
                        // branch below and is ignored.
                        info.secret = "true";
                    }
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    if ("id".equals(name)) {
                        info.informationId = text;
                    }
                    else if ("operate".equals(name)) {
                        // operate, type and home are parsed with Integer.valueOf. Text such as "x"
                        // throws NumberFormatException, which ends the parse below, and
                        // notifications added up to that point stay in the list.
                        info.operate = Integer.valueOf(text);
                    }
                    else if ("type".equals(name)) {
                        info.type = Integer.valueOf(text);
                    }
                    else if ("title".equals(name)) {
                        info.title = text;
                    }
                    else if ("body".equals(name)) {
                        info.body = text;
                    }
                    else if ("senddate".equals(name)) {
                        info.sendDate = text;
                    }
                    else if ("enddate".equals(name)) {
                        info.endDate = text;
                    }
                    else if ("home".equals(name)) {
                        info.home = Integer.valueOf(text);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Clearing the name keeps whitespace between elements from overwriting a
                    // field.
                    name = "";
                    break;
                default:
                    break;
                }

                eventType = parser.next();
            }

            return this;
        } catch (Exception e) {
            // Every failure comes out as an XmlPullParserException that carries the original
            // message but no cause.
            throw new XmlPullParserException(e.getMessage());
        }
    }

    /**
     * 取得したお知らせリストを取得する。
     * @return 取得したお知らせリスト
     */
    public List<Message2> getNotifications() {
        return notifications;
    }
}
