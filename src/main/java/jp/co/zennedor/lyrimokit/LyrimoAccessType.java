/*
 * Chooses the API server; each constant holds a string resource id. getInstance matches names
 * regardless of case and falls back to LYRIMO for null or unknown names.
 */
package jp.co.zennedor.lyrimokit;

public enum LyrimoAccessType {
	PRO(R.string.API_SERVER_PRO),
	PRE(R.string.API_SERVER_PRE),
	DEV(R.string.API_SERVER_DEV),
	LYRIMO(R.string.API_SERVER_LYRIMO);
	public static LyrimoAccessType getInstance(String type) {
		LyrimoAccessType result = LYRIMO;
		try {
			result = LyrimoAccessType.valueOf(type.toUpperCase());
		} catch (Exception e) { }
		return result;
	}
	private int resourceId;
	private LyrimoAccessType(int resourceId) {
		this.resourceId = resourceId;
	}
	int getResourceId() {
		return resourceId;
	}
}
