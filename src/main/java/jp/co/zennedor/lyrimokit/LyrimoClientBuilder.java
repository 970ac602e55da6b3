/*
 * Assembles a LyrimoClient for a lyrics, search or request call. The Context becomes an AppInfo,
 * and test mode, service key and access type are written into it only if their setters were
 * called. create() checks its inputs, copies the view's lyrics mode into the param, picks a client
 * by request type, and wraps the user's listener. Lyrics results go to the view as LyricsData,
 * REQUEST completions report true, and errors clear the view.
 */
package jp.co.zennedor.lyrimokit;

import android.content.Context;

public class LyrimoClientBuilder {
	
	private LyrimoView lyricsView;
	private LyrimoLyricsParam lyricsParam;
	private LyrimoClientListener lyrimoClientListener;
	private boolean testMode;
	private String serviceKey;
	private LyrimoAccessType accessType;
	private boolean shouldOverrideTestMode = false;
	private boolean shouldOverrideServiceKey = false;
	private boolean shouldOverrideAccessType = false;
	private AppInfo appInfo;
	
	public LyrimoClientBuilder(Context context,LyrimoView lyricsView,LyrimoLyricsParam LyrimoLyricsParam) {
		setContext(context);
		setLyrimoView(lyricsView);
		setLyricsParam(LyrimoLyricsParam);
	}
	
	public void setContext(Context context) {
		// Builds a new AppInfo and resets the override flags, so overrides set before a later
		// setContext call are dropped. A null context clears appInfo, and create will then throw.
		appInfo = context != null ? new AppInfo(context) : null;
		if (appInfo != null) {
			shouldOverrideTestMode = false;
			shouldOverrideServiceKey = false;
			shouldOverrideAccessType = false;
		}
	}
	public void setLyrimoView(LyrimoView lyricsView) {
		this.lyricsView = lyricsView;
	}
	public void setLyricsParam(LyrimoLyricsParam lyricsParam) {
		this.lyricsParam = lyricsParam;
	}
	public void setLyrimoClientListener(LyrimoClientListener lyrimoClientListener) {
		this.lyrimoClientListener = lyrimoClientListener;
	}
	void setTestMode(boolean testMode) {
		this.testMode = testMode;
		this.shouldOverrideTestMode = true;
	}
	public void setServiceKey(String key) {
		this.serviceKey = key;
		this.shouldOverrideServiceKey = true;
	}
	public void setAccessType(LyrimoAccessType type) {
		this.accessType = type;
		this.shouldOverrideAccessType = true;
	}

	public LyrimoClient create() {
	
		// Both the param and the context must have been given; the view and the listener are
		// optional.
		if (lyricsParam == null) {
			throw new IllegalStateException("Request Param is not specified");
		}
		if (appInfo == null) {
			throw new IllegalStateException("Context is not specified");
		}
		// The view's mode replaces whatever type the param already had.
		if (lyricsView != null) {
			lyricsParam.setType(lyricsView.getLyricsMode());
		}
		
		LyrimoRequest rest = null;
		switch (lyricsParam.getRequestType()) {
		case LYRICS:
			rest = new LyricsClient(lyricsParam);
			break;
		case SEARCH:
			rest = new SearchLyricsClient(lyricsParam);
			break;
		case REQUEST:
			rest = new LyricsRequestClient(lyricsParam);
			break;
		}
		// Overrides are written into the shared AppInfo, so they stay in effect for later create
		// calls from this builder.
		if (shouldOverrideTestMode) appInfo.setTestMode(testMode);
		if (shouldOverrideServiceKey) appInfo.setServiceKey(serviceKey);
		if (shouldOverrideAccessType) appInfo.setAccessType(accessType);
		rest.setAppInfo(appInfo);
		// The wrapper reads the builder's view, param and listener fields when a callback fires.
		// Setters called after create() therefore change what these callbacks use.
		rest.setLyrimoClientListener(new LyrimoClientListener() {

			@Override
			public void onCompleted(Object data) {
				LyricsResult lyrics = (LyricsResult) data;
				// A REQUEST call reports Boolean true instead of the data. Other types give the
				// song to the listener and the lyrics to the view.
				if (lyricsParam.getRequestType().equals(LyrimoLyricsParam.RequestType.REQUEST)){
					if (lyrimoClientListener != null) {
						lyrimoClientListener.onCompleted(true);
					}
				} else {
					if (lyricsView != null) {
						lyricsView.setLyricsData(new LyricsData(lyrics.getType(), lyrics.getData()));
					}
					if (lyrimoClientListener != null){
						lyrimoClientListener.onCompleted(lyrics.getSong());
					}
				}
			}

			@Override
			public void onError(LyrimoError e) {
				if (lyricsView != null) {
					//失敗したらもとの歌詞は消す
					lyricsView.clear();
					// Shows the not-found text when the HTTP code is 204 or the result code maps
					// to RESOURCE_NOT_FOUND_ERROR. Errors wrapped by HttpClient carry 99 in both
					// codes and show nothing.
					if (e.getHttpStatusCode() == LyrimoError.RESOURCE_NOT_FOUND_ERROR
							|| RestResult.Head.RestStatusCode.getInstance(e.getResultStatusCode()) == RestResult.Head.RestStatusCode.RESOURCE_NOT_FOUND_ERROR) {
						lyricsView.showNotFoundText();
					}
				}
				if (lyrimoClientListener != null) {
					lyrimoClientListener.onError(e);
				}
			}

			@Override
			public void onCancelled() {
				if (lyrimoClientListener != null) {
					lyrimoClientListener.onCancelled();
				}
			}
		});
		return rest;
	}

}
