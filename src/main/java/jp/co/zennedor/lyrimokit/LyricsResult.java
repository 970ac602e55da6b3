package jp.co.zennedor.lyrimokit;

/**
 * Lyrics response: the lyrics type and JSON lines of the body, and the song they belong to.
 */
class LyricsResult extends RestResult {

    private String type;
    private String data;
    private LyrimoSong song = new LyrimoSong();

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public LyrimoSong getSong() {
        return song;
    }
}
