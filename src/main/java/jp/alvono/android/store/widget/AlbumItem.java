package jp.alvono.android.store.widget;

/**
 * A new album of a my-artist, shown on the home screen's my-artist card.
 */
public class AlbumItem {
    public String artistId;
    public String albumId;
    public String artistName;
    public String title;
    public String photoUrl;
}
