/*
 * Builds a GET request that fetches lyrics for a single song, identified by its id and id type.
 * The response is handed to a lyrics XML parser, and nothing is posted in a request body.
 */
package jp.co.zennedor.lyrimokit;

import android.os.Bundle;

/**
 * 歌詞取得リクエスト.
 */
class LyricsClient extends AbstractLyrimoClient implements LyrimoClient, LyrimoRequest {

    /**
     * 歌詞取得リクエストの準備をします。
     *
     * @param param 情報
     */
    public LyricsClient(LyrimoLyricsParam param) {
        super(param);
    }

    @Override
    public String getUrl() {
        // A custom URL from the parameters takes precedence over the configured access server.
        // Both branches append the same formatted path, with the id type sent as its enum ordinal.
        if (param.getCustomUrl() != null) {
            return param.getCustomUrl()
                    + String.format(appInfo.getString(R.string.API_URI_LYRICS), param.getId(), param.getIdType()
                    .ordinal());
        } else {
            return appInfo.getAccessServer()
                    + String.format(appInfo.getString(R.string.API_URI_LYRICS), param.getId(), param.getIdType()
                    .ordinal());
        }
    }

    @Override
    public Bundle getGetParams() {
        Bundle bundle = super.getGetParams();
        bundle.putString("type", String.valueOf(param.getType().ordinal()));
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

    @Override
    public void execute() {
        super.execute();
    }
}
