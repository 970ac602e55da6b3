/*
 * Holds the song details that come with fetched lyrics (the music id and the artist, lyricist and
 * composer names), each set and read through plain accessors that do no checks.
 */
package jp.co.zennedor.lyrimokit;

/**
 * The song of fetched lyrics, filled from the response's song element.
 */
public class LyrimoSong {

    /**
     * Every field stays null until its setter is called, since LyricsResult creates the song
     * empty.
     */
    private String mscId;
    private String artist;
    private String lyricist;
    private String composer;

    public String getMscId() {
        return mscId;
    }

    public void setMscId(String mscId) {
        this.mscId = mscId;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getLyricist() {
        return lyricist;
    }

    public void setLyricist(String lyricist) {
        this.lyricist = lyricist;
    }

    public String getComposer() {
        return composer;
    }

    public void setComposer(String composer) {
        this.composer = composer;
    }
}
