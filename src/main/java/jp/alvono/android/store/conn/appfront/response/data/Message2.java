/*
 * Plain data holder for one notice, with public fields that a parser sets and callers read
 * directly.
 */
package jp.alvono.android.store.conn.appfront.response.data;

/**
 * お知らせ1件の情報
 */
public class Message2 {
	public String informationId;
	/** 1は削除 */
	public int operate;
	public int type;
	public String title;
	/** 本文の種類（bodyのkind属性） */
	public String kind;
	public String body;
	/** 隠しお知らせは"true" */
	public String secret;
	public String sendDate;
	public String endDate;
	public int home;
}
