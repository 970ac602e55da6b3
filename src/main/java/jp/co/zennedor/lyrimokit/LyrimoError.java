/*
 * Exception that carries an HTTP status code and a service result code along with its message. The
 * two-argument constructor leaves them at -1 and 99.
 */
package jp.co.zennedor.lyrimokit;

public class LyrimoError extends Exception {
	
	public static final int RESOURCE_NOT_FOUND_ERROR = 204;
	public static final int UNKOWN_ERROR = 99;
	
	private int httpStatusCode = -1;
	private int resultStatusCode = UNKOWN_ERROR;
	
	LyrimoError(String message,int httpStatusCode,int resultStatusCode) {
		super(message);
		this.httpStatusCode = httpStatusCode;
		this.resultStatusCode = resultStatusCode;
	}

	LyrimoError(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
	LyrimoError(String detailMessage, Throwable throwable, int httpStatusCode,int resultStatusCode) {
		super(detailMessage, throwable);
		this.httpStatusCode = httpStatusCode;
		this.resultStatusCode = resultStatusCode;
	}
	
	void setHttpStatusCode(int code) {
		this.httpStatusCode = code;
	}
	
	public int getHttpStatusCode() {
		return httpStatusCode;
	}
	
	public int getResultStatusCode() {
		return resultStatusCode;
	}
	
	
	@Override
	public String getMessage() {
		// String.valueOf writes "null" for a missing message, e.g. "null - HTTP STATUS:-1, RESULT
		// STATUS:99".
		StringBuilder sb = new StringBuilder(String.valueOf(super.getMessage()));
		sb.append(" - ")
		.append("HTTP STATUS:").append(httpStatusCode)
		.append(", ")
		.append("RESULT STATUS:").append(resultStatusCode);
		return sb.toString();
	}
	
}
