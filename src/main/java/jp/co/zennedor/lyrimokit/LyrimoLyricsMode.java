/*
 * Lyrics display modes. getInstance maps 1 to LINE, 2 to TEXT, and any other int, such as 0 or 5,
 * to NONE.
 */
package jp.co.zennedor.lyrimokit;

public enum LyrimoLyricsMode {
	NONE("0"),
	LINE("1"),
	TEXT("2");
	private String value;
	private LyrimoLyricsMode(String value) {
		this.value = value;
	}
	static LyrimoLyricsMode getInstance(int value) {
		LyrimoLyricsMode type;
		switch (value) {
		case 1:
			type = LINE;
			break;
		case 2:
			type = TEXT;
			break;
		default:
			type = NONE;
			break;
		}
		return type;
	}
}
