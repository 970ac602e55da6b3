package jp.alvono.android.store.conn.core;

/**
 * {@link RequestHelper.RequestListener}のトップレベル名。
 */
public interface RequestListener extends RequestHelper.RequestListener {
}
