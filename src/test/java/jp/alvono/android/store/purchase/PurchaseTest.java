/*
 * Drives the store app through purchase links and checks each outcome on the purchase dialog's
 * pages, in the media library or in the purchase history. Every purchase takes the same path: a
 * store link goes through SplashActivity, the dialog tagged purchase_execute appears and card
 * payment is chosen. For a successful buy, the link on the card page's WebView is then tapped
 * before the dialog is closed. StoreServer's approval flag decides whether payment succeeds, so
 * tests that expect success set it first. AppDriver.settle is called after each click, before the
 * next step reads the screen.
 */
package jp.alvono.android.store.purchase;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import jp.alvono.android.lib.recometalibrary.provider.MediaLibrary;
import jp.alvono.android.store.MyPageActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.SplashActivity;
import standin.store.StoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Buying and the download of what was bought, as a new user who accepted the terms
 * and opens store links, paying by card as a guest; payment goes to the stand-in store server.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * Runs before every test, so each one begins from AppDriver's new-user state.
     */
    @Before
    public void newUser() throws Exception {
        AppDriver.newUser();
    }

    @Test
    public void songPurchaseIsDeclinedByDefault() throws Exception {
        // The approval flag is not set here, so the card payment ends on the error area with the
        // asserted code.
        PurchaseDialogFragment dialog = buy("music", "T001");
        View page = dialog.getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.error_container).getVisibility());
        assertEquals("AFMCPAY10001", ((TextView) page.findViewById(R.id.error_code)).getText().toString());
        // The flipper stays on its first page (child 0) instead of reaching the completion page at
        // child 2.
        assertEquals(0, flipper(dialog).getDisplayedChild());
        // Closing and settling leaves no purchase dialog open when the test ends.
        page.findViewById(R.id.btn_close).performClick();
        AppDriver.settle();
    }

    @Test
    public void paidSongAndAlbumPurchasesComplete() throws Exception {
        // Without this flag the card payment is declined, as in the first test.
        StoreServer.setPaymentApproved(true);
        buyAndClose("music", "T002");
        // A second buy in the same test also checks that the dialog opens again after the first
        // one was closed.
        buyAndClose("album", "AL003");
    }

    /** An album sent without its size gets it from its tracks: 2 files of 16044 each. */
    @Test
    public void albumDialogShowsTheSizeOfItsTracks() throws Exception {
        // No payment is made here; the size is read straight from the dialog's first page.
        Uri link = Uri.parse("megaplus://store?purchase=true&type=album&id=AL003");
        AppDriver.follow(SplashActivity.class, new Intent(Intent.ACTION_VIEW, link));
        View page = AppDriver.shown("purchase_execute").getView();
        // 2 × 16044 = 32088, and 32088 / 1024 ≈ 31.34, which matches the asserted 31.3 with one
        // decimal.
        assertEquals("31.3MB", ((TextView) page.findViewById(R.id.product_size)).getText().toString());
        page.findViewById(R.id.btn_close).performClick();
        AppDriver.settle();
    }

    @Test
    public void boughtSongIsDownloadedIntoTheLibrary() throws Exception {
        StoreServer.setPaymentApproved(true);
        buyAndClose("music", "T006");
        Context context = RuntimeEnvironment.getApplication();
        String path = null;
        // Polls at most 30 times, settling before each query, and stops as soon as a row is found.
        for (int i = 0; i < 30 && path == null; i++) {
            AppDriver.settle();
            // The LIKE pattern matches any track whose stored path contains "/Neon Sky" anywhere.
            Cursor c = context.getContentResolver().query(MediaLibrary.Audio.Track.CONTENT_URI, null,
                    MediaLibrary.Audio.Track.DATA + " LIKE ?", new String[] {"%/Neon Sky%"}, null);
            if (c != null && c.moveToFirst()) {
                path = c.getString(c.getColumnIndex(MediaLibrary.Audio.Track.DATA));
            }
            // The cursor is closed on every pass, found or not, so repeated queries leave no
            // cursor open.
            if (c != null) {
                c.close();
            }
        }
        assertNotNull("not in the library", path);
        // A path alone could name an empty file, so the length must be above zero; the path itself
        // is the failure message.
        assertTrue(path, new java.io.File(path).length() > 0);
    }

    @Test
    public void guestPurchaseHistoryShowsTheBoughtSong() throws Exception {
        StoreServer.setPaymentApproved(true);
        buyAndClose("music", "T005");
        // Opens MyPageActivity with the purchase-history action and the auto-update extra set to
        // true.
        AppDriver.launch(MyPageActivity.class, new Intent("jp.alvono.android.store.MyPageActivity.START_PURCHASE_HISTORY")
                .putExtra("purchase_history_auto_update", true));
        ExpandableListView list = (ExpandableListView) AppDriver.shown("ksd").getView().findViewById(R.id.list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> titles = new ArrayList<String>();
        // Each group's row is built with no view to reuse and its title read, giving the titles as
        // the adapter renders them.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            titles.add(((TextView) adapter.getGroupView(i, false, null, list).findViewById(R.id.textTitle)).getText().toString());
        }
        // The collected titles are the failure message, showing what was listed instead.
        assertTrue(titles.toString(), titles.contains("Light in Small Rooms"));
    }

    /** Opens the store's purchase link and pays by card (the one method a guest has here). */
    private static PurchaseDialogFragment buy(String type, String id) throws Exception {
        // Type and id are joined into the query unescaped, so they must be link-safe values such
        // as "music" and "T001".
        Uri link = Uri.parse("megaplus://store?purchase=true&type=" + type + "&id=" + id);
        AppDriver.follow(SplashActivity.class, new Intent(Intent.ACTION_VIEW, link));
        PurchaseDialogFragment dialog = (PurchaseDialogFragment) AppDriver.shown("purchase_execute");
        assertNotNull("no purchase dialog", dialog);
        View credit = dialog.getView().findViewById(R.id.purchase_type_credit);
        assertNotNull("no card payment offered", credit);
        // The dialog is returned still open, so callers can check its error area or go on to pay.
        credit.performClick();
        AppDriver.settle();
        return dialog;
    }

    /** Buys, pays on the card payment page and checks that the purchase completes, then closes the dialog. */
    private static void buyAndClose(String type, String id) throws Exception {
        PurchaseDialogFragment dialog = buy(type, id);
        // Tapping the link on the card page's WebView stands for paying; child 2 of the flipper is
        // the page reached after a completed purchase.
        AppDriver.tapThePageLink((android.webkit.WebView) dialog.getView().findViewById(R.id.webview));
        ViewFlipper flipper = flipper(dialog);
        assertEquals(2, flipper.getDisplayedChild());
        dialog.getView().findViewById(R.id.btn_close).performClick();
        AppDriver.settle();
    }

    /**
     * The dialog's pages are children of this flipper: 0 is where it opens and stays after a
     * declined payment, 2 follows a completed one.
     */
    private static ViewFlipper flipper(PurchaseDialogFragment dialog) {
        return (ViewFlipper) dialog.getView().findViewById(R.id.viewflipper);
    }
}
