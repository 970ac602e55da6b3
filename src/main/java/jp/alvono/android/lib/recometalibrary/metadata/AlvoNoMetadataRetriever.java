/*
 * Holds what a native parse of one file reports: MIME type, item number, sample rate, bit depth,
 * bitrate and purchase info. setDataSource hands the path to the native parse method from the
 * reco-meta-lib library, which is loaded once when the class initialises. The fields are written
 * through the private setters and read through the public getters. The numeric getters turn
 * negative values into null.
 */
package jp.alvono.android.lib.recometalibrary.metadata;

import java.io.UnsupportedEncodingException;

public class AlvoNoMetadataRetriever {
	private String m_strMimeType;
	private String m_strItemNumber;
	private int m_nSampleRate;
	private int m_nBitsDepth;
	private int m_nBitRate;
	private String m_strPurchaseInfo;

	private native void parse(String path);

	public void setDataSource(String path) throws IllegalArgumentException {
		parse(path);
	}

	private void setMimeType(int type) {
		// Only the five listed codes set a type. Any other code leaves the field unchanged, so a
		// value from an earlier parse stays.
		switch(type) {
			case 2:
				m_strMimeType = "audio/mp4";
				break;
			case 3:
				m_strMimeType = "audio/isma";
				break;
			case 4:
				m_strMimeType = "video/mp4";
				break;
			case 5:
				m_strMimeType = "video/ismv";
				break;
			case 8:
				m_strMimeType = "audio/flac";
				break;
		}
	}

	private void setItemNumber(byte[] bytes) throws UnsupportedEncodingException {
		// The bytes are decoded as UTF-8; purchase info below is decoded the same way.
		m_strItemNumber = new String(bytes, "UTF-8");
	}

	private void setSampleRate(int sampReate) {
		m_nSampleRate = sampReate;
	}

	private void setBitsDepth(int bitsDepth) {
		m_nBitsDepth = bitsDepth;
	}

	private void setBitRate(int bitRate) {
		m_nBitRate = bitRate;
	}

	private void setPurchaseInfo(byte[] bytes) throws UnsupportedEncodingException {
		m_strPurchaseInfo = new String(bytes, "UTF-8");
	}

	public String getBitRate() {
		// Only a negative value gives null. The int default is 0, so a rate that was never set
		// reads as "0", and the wrapper treats that as "no bitrate" and uses its fallback.
		return m_nBitRate < 0 ? null : String.valueOf(m_nBitRate);
	}

	public String getMimeType() {
		return m_strMimeType;
	}

	public String getItemNumber() {
		return m_strItemNumber;
	}

	public String getSampleRate() {
		return m_nSampleRate < 0 ? null : String.valueOf(m_nSampleRate);
	}

	public String getBitsDepth() {
		return m_nBitsDepth < 0 ? null : String.valueOf(m_nBitsDepth);
	}

	public String getPurchaseInfo() {
		return m_strPurchaseInfo;
	}

	static {
		// Runs once when the class loads, before parse can be called; if the library cannot be
		// found, class initialisation fails.
		System.loadLibrary("reco-meta-lib");
	}
}
