/*
 * Supplies recent search queries as search suggestions; the constructor registers the authority
 * and query-only mode before the framework uses the provider.
 */
package jp.alvono.android.store.provider;

import android.content.SearchRecentSuggestionsProvider;

/**
 * サジェストとして検索履歴を提供するローカルContentProviderクラスです。
 */
public class RcRecentSuggestionsProvider extends SearchRecentSuggestionsProvider {
    /**
     * サジェストに使用するContentProviderのメソッドです。
     */
    public RcRecentSuggestionsProvider() {
        setupSuggestions("jp.alvono.android.store.search.suggestions",DATABASE_MODE_QUERIES);
    }
}
