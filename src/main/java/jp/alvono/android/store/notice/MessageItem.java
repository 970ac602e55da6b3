/*
 * Holds one promotion message's type, content and link, which savePromotions writes under
 * message_type, message_content and message_link.
 */
package jp.alvono.android.store.notice;

public class MessageItem {

    private String content;

    private String link;

    private String type;

    public MessageItem() {

    }

    /**
     * The arguments run type, content, link, which is not the order the fields are declared in.
     */
    public MessageItem(String type, String content, String link) {
        this.type = type;
        this.content = content;
        this.link = link;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

}
