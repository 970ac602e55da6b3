/*
 * Builds a lyrics request whose form depends on whether an id is set. With an id, the URL points
 * at the song directly; without one, a search-style URL is used and the song metadata travels as
 * query parameters. Responses are parsed as lyrics XML, and no body is posted.
 */
package jp.co.zennedor.lyrimokit;

import android.os.Bundle;

/**
 * 歌詞リクエスト.
 */
class LyricsRequestClient extends AbstractLyrimoClient implements LyrimoClient, LyrimoRequest {

    /**
     * 歌詞リクエストの準備をします。
     *
     * @param param 情報
     */
    public LyricsRequestClient(LyrimoLyricsParam param) {
        super(param);
    }

    @Override
    public String getUrl() {

        String apiServer;
        if (param.getCustomUrl() != null) {
            apiServer = param.getCustomUrl();
        } else {
            apiServer = appInfo.getAccessServer();
        }

        // An empty id selects the search path, which takes no format arguments; the direct path
        // embeds the id and the ordinal of its id type.
        if (StringUtils.isEmpty(param.getId())) {
            return apiServer
                    + appInfo.getString(R.string.API_URI_REQUEST_LYRICS_TYPE_SEARCH);
        } else {
            return apiServer
                    + String.format(appInfo.getString(R.string.API_URI_REQUEST_LYRICS_TYPE_DIRECT), param.getId(),
                            param.getIdType()
                                    .ordinal());
        }
    }

    @Override
    public Bundle getGetParams() {
        Bundle bundle = super.getGetParams();
        bundle.putString("type", String.valueOf(param.getType().ordinal()));

        // Must agree with the branch in getUrl, since metadata is sent only in the search form; an
        // id-based request carries just the base parameters plus "type".
        if (StringUtils.isEmpty(param.getId())) {
            bundle.putString("title", param.getTitle());
            bundle.putString("artist", param.getArtist());
            bundle.putString("album", param.getAlbum());

            // The optional fields are left out when empty, whereas title, artist and album are put
            // without any check.
            if (!StringUtils.isEmpty(param.getTime())){
                bundle.putString("time", param.getTime());
            }
            if (!StringUtils.isEmpty(param.getLyricist())) {
                bundle.putString("lyricist", param.getLyricist());
            }
            if (!StringUtils.isEmpty(param.getComposer())) {
                bundle.putString("composer", param.getComposer());
            }
            if (param.isTitleFullMatch()) {
                bundle.putString("title-match", "1");
            }
            if (param.isAlbumFullMatch()) {
                bundle.putString("album-match", "1");
            }
        }
        return bundle;
    }

    @Override
    public Bundle getPostParams() {
        return null;
    }

    @Override
    public ResponseParser getParser() {
        return new LyricsXmlParser();
    }

    @Override
    public RequestMethod getMethod() {
        return RequestMethod.GET;
    }
}
