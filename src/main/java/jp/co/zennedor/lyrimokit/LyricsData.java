/*
 * Turns a lyrics JSON array into LyricsLine objects sorted by ascending time, and maps a type
 * string to a LyrimoLyricsMode. Bad input never throws: an unknown type leaves NONE, and
 * unparsable data leaves an empty list.
 */
package jp.co.zennedor.lyrimokit;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class LyricsData {
	
	/**
	 * 歌詞データクラス
	 */
	public static class LyricsLine {
		
		@SerializedName("time")
		private float time;
		public float getTime() {
			return time;
		}
		public void setTime(float time) {
			this.time = time;
		}
		@SerializedName("words")
		private String words;
		public String getWords() {
			return words;
		}
		public void setWords(String words) {
			this.words = words;
		}
		
	}

	private List<LyricsLine> lineData;
	private LyrimoLyricsMode lyricsMode = LyrimoLyricsMode.NONE;;

	/**
	 * 歌詞JSONデータの解析を行う。
	 * 
	 * @param type 歌詞タイプ
	 * @param data 歌詞JSON
	 */
	public LyricsData(String type,String data) {
		
		//歌詞タイプのチェック
		try {
			// Matching ignores case, so "line" gives LINE. A null or unknown type leaves NONE,
			// since the exception is swallowed.
			lyricsMode = LyrimoLyricsMode.valueOf(type.toUpperCase());
		} catch (Exception e) { }
		
		//gson用型変数の準備
		Type tokenType = new TypeToken<List<LyricsLine>>() {}.getType();
		Gson gson = new Gson();
		
		try {
			// Gson returns null for null or empty input; that case is replaced by an empty list
			// below.
			lineData = gson.<List<LyricsData.LyricsLine>>fromJson(data, tokenType);
			if (lineData != null && !lineData.isEmpty()) {
				//時間によるソート(昇順）
				Collections.sort(lineData, new Comparator<LyricsData.LyricsLine>() {
					public int compare(LyricsLine lhs, LyricsLine rhs) {
						// Collections.sort is stable, so lines with equal times keep their JSON
						// order.
						return lhs.getTime() > rhs.getTime() ? 1 : lhs.getTime() == rhs.getTime() ? 0 : -1;
					}
				});
			}
		} catch (Exception e) { }
		// Guarantees getLineData never returns null.
		if (lineData == null) {
			lineData = new ArrayList<LyricsLine>();
		}
	}
	
	public List<LyricsLine> getLineData() {
		return lineData;
	}
	
	public LyrimoLyricsMode getLyricsMode() {
		return lyricsMode;
	}
	
}
