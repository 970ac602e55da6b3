/*
 * Builds a GET lyrics search in which song metadata and match options travel as query parameters.
 * The response is parsed as lyrics XML, and no request body is sent.
 */
package jp.co.zennedor.lyrimokit;

import android.os.Bundle;

/**
 * 歌詞検索リクエスト.
 */
class SearchLyricsClient extends AbstractLyrimoClient implements LyrimoClient, LyrimoRequest {


    /**
     * 歌詞検索リクエストの準備をします。
     * @param param 情報
     */
    public SearchLyricsClient(LyrimoLyricsParam param) {
        super(param);
    }

    @Override
    public String getUrl() {
        // With a custom URL, the search path is formatted with the id and the id-type ordinal;
        // with the configured access server, the path is appended as it is.
        if (param.getCustomUrl() != null) {
            return param.getCustomUrl() + String.format(appInfo.getString(R.string.API_URI_SEARCH_LYRICS), param.getId(), param.getIdType().ordinal());
        } else {
            return appInfo.getAccessServer() + appInfo.getString(R.string.API_URI_SEARCH_LYRICS);
        }
    }

    @Override
    public Bundle getGetParams() {
        Bundle bundle = super.getGetParams();
        // "type" is sent as the ordinal of the parameter's type enum, so reordering that enum
        // changes the value sent to the server.
        bundle.putString("type", String.valueOf(param.getType().ordinal()));
        bundle.putString("title", param.getTitle());
        bundle.putString("artist", param.getArtist());
        bundle.putString("album", param.getAlbum());

        if (!StringUtils.isEmpty(param.getTime())){
            bundle.putString("time", param.getTime());
        }

        if (!StringUtils.isEmpty(param.getLyricist())) {
            bundle.putString("lyricist", param.getLyricist());
        }

        if (!StringUtils.isEmpty(param.getComposer())) {
            bundle.putString("composer", param.getComposer());
        }

        // Each match flag is sent as "1" only when it is set; when it is off, the key is omitted
        // entirely rather than sent as "0".
        if (param.isTitleFullMatch()) {
            bundle.putString("title-match", "1");
        }

        if (param.isAlbumFullMatch()) {
            bundle.putString("album-match", "1");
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
