package jp.alvono.android.store.widget;

/**
 * A new song of a my-artist, shown on the home screen's my-artist card.
 */
public class MusicItem {
    public String artistId;
    public String musicId;
    public String artistName;
    public String title;
    public String photoUrl;
}
