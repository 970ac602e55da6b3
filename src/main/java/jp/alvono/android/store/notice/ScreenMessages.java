package jp.alvono.android.store.notice;

import java.util.List;

/**
 * Promotions for one screen. savePromotions needs a non-null screen name, and it persists only the
 * screen names it lists.
 */
public class ScreenMessages {
    private String screenName;
    private List<MessageItem> messages;

    public String getScreenName() {
        return screenName;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public List<MessageItem> getMessages() {
        return messages;
    }

    public void setMessages(List<MessageItem> messages) {
        this.messages = messages;
    }
}
