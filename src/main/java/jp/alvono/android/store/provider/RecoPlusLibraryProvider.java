/*
 * Exposes the library's MediaLibraryProvider under this package and adds nothing to it.
 */
package jp.alvono.android.store.provider;

import jp.alvono.android.lib.recometalibrary.provider.MediaLibraryProvider;

public class RecoPlusLibraryProvider extends MediaLibraryProvider {

}
