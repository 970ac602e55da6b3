/*
 * Declares what a wish-list page offers its host: an optional title, reloading, and taking an
 * updated member.
 */
package jp.alvono.android.store.fragment;

import jp.alvono.android.store.conn.appfront.v2.response.data.Member;

public abstract interface WishItemActions {
   public abstract boolean hasTitle();

   public abstract String getTitle();

   public abstract void reload();

   void updateMember(Member member, boolean isSessionRefresh);
}
