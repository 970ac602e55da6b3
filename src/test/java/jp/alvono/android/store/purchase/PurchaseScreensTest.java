/*
 * Drives the member's purchase flows end to end under Robolectric, using AppDriver for the
 * system's side and StoreServer for the server's side. Each test starts from a freshly signed-in
 * member and usually opens a store link through SplashActivity into the purchase dialog. It then
 * picks a payment method, finishes the payment by card confirmation, web page or prepaid balance,
 * and checks the result on MyPageActivity screens. After every action the tests call
 * AppDriver.settle, so request threads, the main looper and started services have run before
 * anything is read. The private helpers at the end wrap the repeated steps: opening, paying,
 * reopening the history and finding fragments.
 */
package jp.alvono.android.store.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.alvono.android.lib.recometalibrary.provider.MediaLibrary;
import jp.alvono.android.store.MenuActivity;
import jp.alvono.android.store.MyPageActivity;
import jp.alvono.android.store.R;
import jp.alvono.android.store.SplashActivity;
import jp.alvono.android.store.conn.appfront.AppFrontApiHelper;
import jp.alvono.android.store.conn.appfront.v2.request.WishlistPostRequest;
import jp.alvono.android.store.conn.core.DeviceInfo;
import jp.alvono.android.store.conn.core.PreferenceStore;
import jp.alvono.android.store.dialog.BaseDialogFragment;
import jp.alvono.android.store.dialog.ConfirmPurchaseDialogFragment;
import jp.alvono.android.store.dialog.KsdCmaInfoDetailDialogFragment;
import jp.alvono.android.store.dialog.KsdUpdatedDialogFragment;
import jp.alvono.android.store.fragment.KsdFragment;
import jp.alvono.android.store.fragment.MyDiscountAlbumListFragment;
import jp.alvono.android.store.fragment.MyPagePrepaidCardFragment;
import jp.alvono.android.store.fragment.PlayerRatingDialogFragment;
import jp.alvono.android.store.fragment.TrialPlayerFragment;
import jp.alvono.android.store.ksd.PaymentAuthDialogFragment;
import jp.alvono.android.store.ksd.RegisterExtendIdCompleteDialog;
import jp.alvono.android.store.login.LoginHelper;
import jp.alvono.android.store.media.MediaFileRemover;
import jp.alvono.android.store.util.SessionState;
import jp.alvono.android.store.widget.KsdActionProvider;
import standin.store.StoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The member's purchase screens: paying by card, on a web payment page or from the prepaid balance,
 * purchase history, wish list, rating and the carrier link, against the stand-in store.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseScreensTest {

    /**
     * Set in member before each test; the test methods use it for resource strings, preferences
     * and the content resolver.
     */
    private Application app;

    /**
     * Runs before each test. It first resets server and app state, then logs the device in and
     * signs the member in by mail address. Both must return SUCCESS, so a failed sign-in stops the
     * test here instead of on a later screen.
     */
    @Before
    public void member() throws Exception {
        // Must come first: it starts StoreServer, clears the driver's lists, grants the
        // permissions, creates DeviceInfo if needed and wires the services, so the login below
        // runs against fresh state.
        AppDriver.newUser();
        app = RuntimeEnvironment.getApplication();
        LoginHelper login = new LoginHelper(app);
        assertEquals(LoginHelper.LoginResult.SUCCESS, login.login());
        assertEquals(LoginHelper.LoginResult.SUCCESS, login.signIn("test@example.com", "secret123", "MAILADDRESS", false));
        // The login's settings request (its answer schedules the alarm presets and closes the alarm
        // database) ends before the test's screens read that database.
        AppDriver.settle();
    }

    @Test
    public void purchaseHistoryShowsTheSongAndTheAlbum() throws Exception {
        // newUser leaves payment declined, so approval is set before any purchase in this test.
        StoreServer.setPaymentApproved(true);
        // the song by the member's registered card, confirmed in the card dialog, then its 3-D Secure page
        PurchaseDialogFragment card = choose("music", "T004", R.id.purchase_type_credit);
        // choose has left the card confirmation dialog showing under this tag. The card number it
        // shows must end with the registered card's last four digits, 1111.
        ConfirmPurchaseDialogFragment confirm = (ConfirmPurchaseDialogFragment) AppDriver.shown("confirm_purchase_dialog");
        assertTrue(((TextView) confirm.getView().findViewById(R.id.tv_cardnum)).getText().toString().endsWith("1111"));
        // Confirming sends the card purchase. settle lets its request end before the dialog's
        // WebView is read.
        confirm.getView().findViewById(R.id.tv_purchase).performClick();
        AppDriver.settle();
        // Fetches the page that the dialog's WebView loaded and follows its link or form. Each
        // redirect is first offered to the app's WebViewClient.
        AppDriver.tapThePageLink(web(card));
        // Index 2 of the ViewFlipper, the third child counting from 0, is the state these tests
        // expect after a completed payment.
        assertEquals(2, ((android.widget.ViewFlipper) card.getView().findViewById(R.id.viewflipper)).getDisplayedChild());
        close(card);
        // the album's carrier payment page left unpaid buys nothing; paid on a second try, it is bought
        close(choose("album", "AL002", R.id.purchase_type_spmode));
        assertFalse(historyTitles().contains("Small Rooms"));
        // buy makes the same choice and this time taps the page; afterwards the history must hold
        // both titles.
        close(buy("album", "AL002"));
        List<String> titles = historyTitles();
        assertTrue(titles.toString(), titles.containsAll(Arrays.asList("Paper Boats", "Small Rooms")));
        // the song's row shows the day it was bought: today
        String today = new SimpleDateFormat("yyyy/M/d").format(new Date());
        // The expected text is built from the app's own resource, so the check does not depend on
        // the resource's wording.
        assertEquals(app.getString(R.string.ksd_purchase_date_text, today),
                historyRow("Paper Boats", R.id.textPurchaseDate));
    }

    /**
     * The download button of the action bar, made as a menu makes its action provider, shows the saved
     * count of songs not yet downloaded, and a tap on it reaches its listener.
     */
    @Test
    public void downloadButtonMadeAsAMenuMakesItShowsTheCountNotYetDownloadedAndTakesATap() throws Exception {
        // The count is saved before the provider is made; the badge is expected to show this saved
        // value as the text 3.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("ksd_not_download_count", 3).commit();
        // Built by reflection through its Context constructor, the way a menu inflater makes an
        // action provider.
        KsdActionProvider badge = KsdActionProvider.class.getConstructor(Context.class).newInstance(app);
        View view = badge.onCreateActionView();
        TextView count = (TextView) view.findViewById(R.id.information_count);
        // settle runs any looper tasks that fill in the badge before its visibility and text are
        // read.
        AppDriver.settle();
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals("3", count.getText().toString());
        // A final list is used because the anonymous listener can only capture effectively final
        // locals; its size counts the taps.
        final List<View> tapped = new ArrayList<View>();
        badge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tapped.add(v);
            }
        });
        // The click goes to a view inside the action view. Exactly one recorded tap shows that it
        // reached the listener set on the provider.
        View button = view.findViewById(R.id.btn_oazukari);
        assertTrue(button.isEnabled());
        button.performClick();
        assertEquals(1, tapped.size());
    }



    @Test
    public void discountedRestOfAnAlbumShowsIsBoughtAndTheHistoryShowsWhatTheDiscountCovered() throws Exception {
        StoreServer.setPaymentApproved(true);
        // A single track is bought first. The test then expects that track's album in the discount
        // list at a reduced price.
        close(buy("music", "T006"));
        MyPageActivity activity = AppDriver.launch(MyPageActivity.class,
                new Intent("jp.alvono.android.store.MyPageActivity.START_MYPAGE_ALBUM"));
        // find fails the test if the discount fragment is missing anywhere in the activity's
        // fragment tree, child managers included.
        ListView discounts = find(activity.getSupportFragmentManager(), MyDiscountAlbumListFragment.class).getListView();
        // Builds the row for position 1, the second row, straight from the adapter with no
        // convertView; the test expects it to be the album.
        View row = discounts.getAdapter().getView(1, null, discounts);
        assertEquals("Neon Sky", ((TextView) row.findViewById(R.id.product_title)).getText().toString());
        // The label carries two prices, 2444 and 2189. The purchase history later shows 2189 as
        // the price paid.
        assertEquals(app.getString(R.string.cma_discount_price, "2444", "2189"),
                ((TextView) row.findViewById(R.id.product_normal_price_label)).getText().toString());
        // Tapping the jacket opens the trial player, not a purchase; its arguments must carry the
        // album id AL003.
        row.findViewById(R.id.layout_cma_jacket_image).performClick();
        AppDriver.settle();
        DialogFragment preview = (DialogFragment) AppDriver.shown(TrialPlayerFragment.TAG);
        assertEquals("AL003", preview.getArguments().getString("key_extras_trial_albumid"));
        // The preview is dismissed and settled away before the row itself is clicked.
        preview.dismiss();
        AppDriver.settle();
        // Position 1 with id 0 acts as a tap on that same row, which opens the purchase dialog for
        // the rest of the album.
        discounts.performItemClick(row, 1, 0);
        AppDriver.settle();
        PurchaseDialogFragment dialog = (PurchaseDialogFragment) AppDriver.shown("purchase_execute");
        assertNotNull("no purchase dialog", dialog);
        dialog.getView().findViewById(R.id.purchase_type_spmode).performClick();
        AppDriver.settle();
        AppDriver.tapThePageLink(web(dialog));
        assertEquals(2, ((android.widget.ViewFlipper) dialog.getView().findViewById(R.id.viewflipper)).getDisplayedChild());
        close(dialog);

        // A fresh history screen with auto update, so the list reflects the purchase just made.
        activity = AppDriver.launch(MyPageActivity.class,
                new Intent("jp.alvono.android.store.MyPageActivity.START_PURCHASE_HISTORY")
                        .putExtra("purchase_history_auto_update", true));
        ExpandableListView list = (ExpandableListView) find(activity.getSupportFragmentManager(), KsdFragment.class)
                .getView().findViewById(R.id.list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Finds the first group titled Neon Sky that has children, skipping any childless group
        // with the same title.
        int album = 0;
        while (adapter.getChildrenCount(album) == 0 || !"Neon Sky".equals(((TextView) adapter
                .getGroupView(album, false, null, list).findViewById(R.id.textTitle)).getText().toString())) {
            album++;
        }
        // The group is expanded first so that the child's packed position maps to a row in the
        // flat list.
        list.expandGroup(album);
        // The last child of that group is the row whose click is expected to open the discount
        // detail.
        int last = adapter.getChildrenCount(album) - 1;
        list.performItemClick(adapter.getChildView(album, last, true, null, list),
                list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(album, last)), 0);
        AppDriver.settle();
        // The detail must say the discount covered 1 item and show 2189 yen as the price paid, the
        // second price on the discount row.
        android.app.Dialog detail = find(activity.getSupportFragmentManager(), KsdCmaInfoDetailDialogFragment.class).getDialog();
        assertEquals(app.getString(R.string.ksd_cma_info_target_msg, 1),
                ((TextView) detail.findViewById(R.id.text_target_title)).getText().toString());
        assertEquals(app.getString(R.string.yen_mark, "2189"),
                ((TextView) detail.findViewById(R.id.text_purchase_price)).getText().toString());
    }

    @Test
    public void prepaidBalanceShows() throws Exception {
        // a song paid from the balance of 1500 yen
        StoreServer.setPaymentApproved(true);
        // choose picks the prepaid method, and the dialog's pay button then sends the payment; no
        // web page is involved.
        PurchaseDialogFragment dialog = choose("music", "T005", R.id.purchase_type_prepaid);
        dialog.getView().findViewById(R.id.purchase_prepaid_btn).performClick();
        AppDriver.settle();
        assertEquals(2, ((android.widget.ViewFlipper) dialog.getView().findViewById(R.id.viewflipper)).getDisplayedChild());
        close(dialog);
        MyPageActivity activity = AppDriver.launch(MyPageActivity.class,
                new Intent("jp.alvono.android.store.MyPageActivity.START_MYPAGE_PREPAID"));
        // Advances the main looper's clock by 300 ms so delayed posts made while the prepaid
        // screen opens can run before settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        AppDriver.settle();
        MyPagePrepaidCardFragment prepaid = find(activity.getSupportFragmentManager(), MyPagePrepaidCardFragment.class);
        // From a balance of 1500, the expected 1245 means 255 yen was taken for the song.
        assertEquals(String.format(app.getString(R.string.mypage_prepaid_card_balanse), "1245"),
                ((TextView) prepaid.getView().findViewById(R.id.text_cash_balance)).getText().toString());
        // Back leaves the balance for good: my page doesn't open it again on its next start.
        activity.onBackPressed();
        // Gives the back handling a full second of looper time. search, unlike find, returns null
        // instead of failing when the fragment is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNull(search(activity.getSupportFragmentManager(), MyPagePrepaidCardFragment.class));
    }

    @Test
    public void wishListShownAfterAPurchaseHoldsTheWishedSongAndAlbum() throws Exception {
        // Each pair is a product type and id posted straight to the wish list API before any
        // screen opens.
        for (String[] wish : new String[][] {{"MUSIC", "M002"}, {"ALBUM", "AL002"}}) {
            AppFrontApiHelper.request(app, new WishlistPostRequest(app, PreferenceStore.getFrontSession(app), null, null,
                    wish[0], wish[1]));
        }
        StoreServer.setPaymentApproved(true);
        // After another song is bought by carrier payment, the dialog's wish list area must be
        // visible with both wishes in its grid, a count of 2.
        PurchaseDialogFragment dialog = buy("music", "T003");
        View area = dialog.getView().findViewById(R.id.wishlist_area);
        assertEquals(View.VISIBLE, area.getVisibility());
        assertEquals(2, ((android.widget.GridView) area.findViewById(R.id.wishlist_gridView)).getAdapter().getCount());
        close(dialog);
    }

    @Test
    public void ratingIsSavedToTheLibraryAndHandedOn() throws Exception {
        // A track is inserted straight through the content resolver. The last path segment of the
        // returned URI is its row id, which becomes the session's current track.
        ContentValues song = new ContentValues();
        song.put(MediaLibrary.Audio.Track.TITLE, "Morning Light");
        song.put(MediaLibrary.Audio.Track.DATA, app.getFilesDir() + "/morning.wav");
        Uri uri = app.getContentResolver().insert(MediaLibrary.Audio.Track.CONTENT_URI, song);
        SessionState.setTrackId(uri.getLastPathSegment());
        // MenuActivity only hosts the dialog here.
        MenuActivity activity = AppDriver.launch(MenuActivity.class, new Intent());
        final Bundle[] handedOn = new Bundle[1];
        PlayerRatingDialogFragment rating = new PlayerRatingDialogFragment();
        // Only onDismissed matters: it keeps the bundle the dialog hands on, so the test can check
        // what reached the caller.
        rating.setCallback(new BaseDialogFragment.DialogCallback() {
            public void onPositive(DialogFragment d, Bundle b, int c) {}
            public void onNegative(DialogFragment d, Bundle b, int c) {}
            public void onNeutral(DialogFragment d, Bundle b, int c) {}
            public void onDismissed(DialogFragment d, Bundle b, int c) {
                handedOn[0] = b;
            }
        }, 0);
        rating.show(activity.getSupportFragmentManager(), "rating");
        AppDriver.settle();
        ((RatingBar) rating.getView().findViewById(R.id.player_ratingbar)).setRating(4);
        // After 4 stars are set, saving must put 4 both under key_rating in the handed-on bundle
        // and in the library row found by the same id.
        rating.getView().findViewById(R.id.btn_dialog_save).performClick();
        AppDriver.settle();
        assertEquals(4, handedOn[0].getInt("key_rating"));
        assertEquals(4, MediaFileRemover.findMediaById(app, Long.parseLong(uri.getLastPathSegment())).getRating().intValue());
    }

    @Test
    public void carrierLinkShowsTheLinkedLinesPurchasesInTheHistory() throws Exception {
        // The device's operator name is set to the carrier string from the app's resources before
        // any history screen opens.
        DeviceInfo.getInstance().getParams().setOperatorName(app.getString(R.string.carrier_docomo));
        // historyTitles leaves a history screen open; shown then finds that screen's ksd fragment,
        // and through it the activity.
        assertFalse(historyTitles().contains("Night Train"));
        MyPageActivity activity = (MyPageActivity) AppDriver.shown("ksd").getActivity();
        KsdUpdatedDialogFragment updated = find(activity.getSupportFragmentManager(), KsdUpdatedDialogFragment.class);
        ((AlertDialog) updated.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
        // Accepting the update dialog must open the payment authorization dialog, whose WebView
        // has loaded a page under the local server's authorize path.
        PaymentAuthDialogFragment auth = find(activity.getSupportFragmentManager(), PaymentAuthDialogFragment.class);
        WebView page = (WebView) auth.getDialog().findViewById(R.id.web_view);
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().startsWith("http://localhost:18080/secure/payment/authorize/"));
        // the docomo line logs in on its page, which returns with a key that the app registers for the
        // member; the song the line paid for then shows
        AppDriver.tapThePageLink(page);
        // Called only for its assertion that the completion dialog is showing.
        find(activity.getSupportFragmentManager(), RegisterExtendIdCompleteDialog.class);
        assertTrue(historyTitles().contains("Night Train"));
        // linked again, with the screen turning while the app registers the key: its completion shows on
        // the turned screen
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_payment_authorize_completed", false).commit();
        // The completed flag is reset so the wait below can tell when the new registration ends.
        // The second screen is built through a controller so that it can be recreated.
        ActivityController<MyPageActivity> screen = Robolectric.buildActivity(MyPageActivity.class,
                new Intent("jp.alvono.android.store.MyPageActivity.START_PURCHASE_HISTORY").setClass(app, MyPageActivity.class)
                        .putExtra("purchase_history_auto_update", true)).setup();
        AppDriver.settle();
        updated = find(screen.get().getSupportFragmentManager(), KsdUpdatedDialogFragment.class);
        ((AlertDialog) updated.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
        page = (WebView) find(screen.get().getSupportFragmentManager(), PaymentAuthDialogFragment.class).getDialog().findViewById(R.id.web_view);
        // Builds by hand the return URL the page would redirect to: the app's return URL with gk
        // set to the last path segment of the loaded authorize URL.
        String back = app.getString(R.string.ksd_payment_auth_return_url) + "?gk=" + Uri.parse(shadowOf(page).getLastLoadedUrl()).getLastPathSegment();
        // the registration's request waits for the device's details until the turned screen starts, and
        // ends before that screen makes its dialogs again
        Application.ActivityLifecycleCallbacks turned = new Application.ActivityLifecycleCallbacks() {
            // Runs when the turned screen starts, while the test holds DeviceInfo's lock. Each
            // wait releases that lock for up to 50 ms, for at most 200 rounds, about 10 seconds,
            // letting the registration proceed until it sets the completed flag.
            public void onActivityStarted(Activity a) {
                try {
                    for (int i = 0; i < 200 && !PreferenceManager.getDefaultSharedPreferences(app).getBoolean("key_payment_authorize_completed", false); i++) {
                        DeviceInfo.class.wait(50);
                    }
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            public void onActivityCreated(Activity a, Bundle b) {}
            public void onActivityResumed(Activity a) {}
            public void onActivityPaused(Activity a) {}
            public void onActivityStopped(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            public void onActivityDestroyed(Activity a) {}
        };
        // Holding the lock from sending the return URL through the recreate means the
        // registration, which waits on DeviceInfo, can only move while onActivityStarted waits.
        synchronized (DeviceInfo.class) {
            // Handing the return URL to the WebViewClient starts the key registration; idling the
            // looper runs what that posted.
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, back);
            shadowOf(Looper.getMainLooper()).idle();
            // Registered only around recreate, so only the turned screen's start waits.
            app.registerActivityLifecycleCallbacks(turned);
            screen.recreate();
            app.unregisterActivityLifecycleCallbacks(turned);
        }
        AppDriver.settle();
        // The completion dialog must appear among the turned screen's fragments, not the old
        // screen's.
        find(screen.get().getSupportFragmentManager(), RegisterExtendIdCompleteDialog.class);
    }

    /** The titles the purchase history shows after its update. */
    private static List<String> historyTitles() throws Exception {
        // Reads every group title in adapter order, building each group view without a
        // convertView; child rows are not read.
        ExpandableListView list = history();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            titles.add(((TextView) adapter.getGroupView(i, false, null, list).findViewById(R.id.textTitle)).getText().toString());
        }
        return titles;
    }

    /** The purchase history's list, after its update. */
    private static ExpandableListView history() throws Exception {
        // Each call launches a new history screen. launch settles, so the update has ended before
        // the list is returned.
        MyPageActivity activity = AppDriver.launch(MyPageActivity.class,
                new Intent("jp.alvono.android.store.MyPageActivity.START_PURCHASE_HISTORY")
                        .putExtra("purchase_history_auto_update", true));
        return (ExpandableListView) find(activity.getSupportFragmentManager(), KsdFragment.class)
                .getView().findViewById(R.id.list);
    }

    /** The text that the purchase history's row of the title shows in the view with the given id. */
    private static String historyRow(String title, int id) throws Exception {
        // Returns the text from the first group row whose title matches; children are not
        // searched. If no row matches, it throws an AssertionError naming the title.
        ExpandableListView list = history();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            View row = adapter.getGroupView(i, false, null, list);
            if (title.equals(((TextView) row.findViewById(R.id.textTitle)).getText().toString())) {
                return ((TextView) row.findViewById(id)).getText().toString();
            }
        }
        throw new AssertionError(title + " not in the purchase history");
    }

    /** Opens the purchase dialog of a store link's item and chooses the payment method. */
    private static PurchaseDialogFragment choose(String type, String id, int method) throws Exception {
        // follow starts SplashActivity with the link and then up to six activities it opens in
        // turn, so the purchase dialog can be found by its tag.
        Uri link = Uri.parse("megaplus://store?purchase=true&type=" + type + "&id=" + id);
        AppDriver.follow(SplashActivity.class, new Intent(Intent.ACTION_VIEW, link));
        PurchaseDialogFragment dialog = (PurchaseDialogFragment) AppDriver.shown("purchase_execute");
        assertNotNull("no purchase dialog", dialog);
        // method is the view id of the payment method's button in the dialog.
        dialog.getView().findViewById(method).performClick();
        AppDriver.settle();
        return dialog;
    }

    /** Pays for the item of a store link by carrier billing, which guests and members both have, on its payment page. */
    private static PurchaseDialogFragment buy(String type, String id) throws Exception {
        // Carrier payment is chosen, then its page's link or form is followed, which completes the
        // payment while approval is on.
        PurchaseDialogFragment dialog = choose(type, id, R.id.purchase_type_spmode);
        AppDriver.tapThePageLink(web(dialog));
        return dialog;
    }

    private static WebView web(PurchaseDialogFragment dialog) {
        return (WebView) dialog.getView().findViewById(R.id.webview);
    }

    private static void close(PurchaseDialogFragment dialog) throws Exception {
        // Closes through the dialog's own close button, then settles so the next screen starts
        // from a quiet looper.
        dialog.getView().findViewById(R.id.btn_close).performClick();
        AppDriver.settle();
    }

    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        // Same as search, except that a missing fragment fails the test with the type's simple
        // name.
        T found = search(manager, type);
        assertNotNull(type.getSimpleName() + " not shown", found);
        return found;
    }

    /**
     * Depth-first search: a match at this level is returned before any child manager is searched.
     * Only added fragments are descended into, and a null entry is never matched, because
     * isInstance(null) is false.
     */
    private static <T extends Fragment> T search(FragmentManager manager, Class<T> type) {
        for (Fragment f : manager.getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
            if (f != null && f.isAdded()) {
                Fragment inner = search(f.getChildFragmentManager(), type);
                if (inner != null) {
                    return type.cast(inner);
                }
            }
        }
        return null;
    }
}
