package jp.co.zennedor.lyrimokit;

/**
 * What a {@link LyrimoClient} asks for: the request type, the song's id or its title, artist and
 * album, and the lyrics mode wanted. The id type and the lyrics mode are sent as their ordinals.
 */
public class LyrimoLyricsParam {

    /**
     * LYRICS fetches by id, SEARCH finds by title and artist, REQUEST asks for missing lyrics.
     */
    public enum RequestType {
        LYRICS,
        SEARCH,
        REQUEST
    }

    /**
     * Which id {@link #setId(String)} holds: the lyrics' own id or the song's music id.
     */
    public enum IdType {
        LYRICS_ID,
        MSC_ID
    }

    private RequestType requestType;
    private LyrimoLyricsMode type = LyrimoLyricsMode.NONE;
    private String id;
    private IdType idType = IdType.LYRICS_ID;
    private String title;
    private String artist;
    private String album;
    private String time;
    private String lyricist;
    private String composer;
    private boolean titleFullMatch;
    private boolean albumFullMatch;
    private String customUrl;
    private String clientName;
    private String clientAppVersion;

    public LyrimoLyricsParam(RequestType requestType) {
        this.requestType = requestType;
    }

    public RequestType getRequestType() {
        return requestType;
    }

    public void setRequestType(RequestType requestType) {
        this.requestType = requestType;
    }

    public LyrimoLyricsMode getType() {
        return type;
    }

    public void setType(LyrimoLyricsMode type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public IdType getIdType() {
        return idType;
    }

    public void setIdType(IdType idType) {
        this.idType = idType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    /**
     * The play time in milliseconds, as text.
     */
    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getLyricist() {
        return lyricist;
    }

    public String getComposer() {
        return composer;
    }

    public boolean isTitleFullMatch() {
        return titleFullMatch;
    }

    public void setTitleFullMatch(boolean titleFullMatch) {
        this.titleFullMatch = titleFullMatch;
    }

    public boolean isAlbumFullMatch() {
        return albumFullMatch;
    }

    public void setAlbumFullMatch(boolean albumFullMatch) {
        this.albumFullMatch = albumFullMatch;
    }

    /**
     * A server used instead of the access type's, when set.
     */
    public String getCustomUrl() {
        return customUrl;
    }

    public String getClientName() {
        return clientName;
    }

    public String getClientAppVersion() {
        return clientAppVersion;
    }
}
