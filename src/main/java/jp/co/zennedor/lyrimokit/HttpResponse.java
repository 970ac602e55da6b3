/*
 * Mutable holder that HttpClient.connect fills in as a request proceeds. Status starts at IDLE;
 * the code stays 0 and the response stays null until a response is read.
 */
package jp.co.zennedor.lyrimokit;

class HttpResponse {

	private int httpResponseCode;
	private String response;
	private HttpClient.Status status = HttpClient.Status.IDLE;

	public void setHttpResponseCode(int code) {
		this.httpResponseCode = code;
	}

	public int getHttpResponseCode() {
		return httpResponseCode;
	}

	public void setResponse(String response) {
		this.response = response;
	}

	public String getResponse() {
		return response;
	}

	public void setStatus(HttpClient.Status status) {
		this.status = status;
	}

	public HttpClient.Status getStatus() {
		return status;
	}

}
