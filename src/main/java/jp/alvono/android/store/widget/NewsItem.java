package jp.alvono.android.store.widget;

/**
 * A news entry of a my-artist, shown on the home screen's my-artist card; dateTime is as the
 * news server sends it.
 */
public class NewsItem {
    public String artistId;
    public String newsId;
    public String title;
    public String description;
    public String artistName;
    public String photoUrl;
    public String dateTime;
}
