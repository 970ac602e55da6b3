/*
 * Checks the sharing helpers against Robolectric's shadows: linking Twitter and the chooser a post
 * starts, sending to LINE only once its package is installed, affiliate links per network number,
 * trimming of the Twitter comment, reading a page's og:image, and how the share and feed dialogs
 * behave in a plain SherlockFragmentActivity. Started activities are read back with
 * shadowOf(context).getNextStartedActivity, and dialogs with ShadowDialog.getLatestDialog. Page
 * fetches go to a local HttpServer on a free port. The async-task test collects tasks in a list so
 * they run only when the test calls them. The plain Application class is used, so the app's own
 * application class is not created.
 */
package jp.alvono.android.store.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import jp.alvono.android.store.R;
import jp.alvono.android.store.fragment.PlayerSnsAccountFragment;
import jp.alvono.android.store.fragment.SnsFeedFragment;
import jp.alvono.android.store.fragment.StoreTrackFragment;
import jp.alvono.android.store.util.ExternalUrls;

/** Linking the Twitter account, what a share shows, and handing shares to the system. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SnsShareHelperTest {
    /**
     * Serves for preferences, the package manager and reading back started activities in every
     * test.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void linkingThroughTwitterActivityLetsAPostGoToTheShareSheet() {
        // Starts unlinked; building TwitterActivity through setup links the account and leaves the
        // activity finishing.
        assertFalse(SnsPreference.isTwitterConnected(context));
        TwitterActivity activity = Robolectric.buildActivity(TwitterActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertTrue(SnsPreference.isTwitterConnected(context));

        // With the account linked, postToTwitter returns true and starts a chooser rather than a
        // particular app.
        assertTrue(SnsShareHelper.postToTwitter(context, "Song", "http://localhost/music/1"));
        Intent chooser = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The wrapped SEND intent carries the title and the link joined by a newline.
        assertEquals("Song\nhttp://localhost/music/1", send.getStringExtra(Intent.EXTRA_TEXT));

        // Clearing the tokens turns the check back to false, so the linked state rests on the
        // stored tokens.
        SnsPreference.clearTokens(context);
        assertFalse(SnsPreference.isTwitterConnected(context));
    }

    @Test
    public void lineSharesGoToTheLineAppOnlyWhenInstalled() {
        // The shadow package manager starts without LINE; installing a PackageInfo that has only
        // the package name is enough for isLineInstalled.
        assertFalse(SnsShareHelper.isLineInstalled(context));
        PackageInfo line = new PackageInfo();
        line.packageName = SnsShareHelper.LINE_PACKAGE;
        shadowOf(context.getPackageManager()).installPackage(line);
        assertTrue(SnsShareHelper.isLineInstalled(context));

        // The store feed text puts the artist first, the title in 「」, then the link on its own
        // line.
        String text = SnsShareHelper.buildStoreFeedText(context, "Title", "Artist", "http://localhost/music/1");
        // The started intent is addressed to LINE's package rather than to a chooser.
        SnsShareHelper.shareToLine(context, text, "http://localhost/music/1");
        Intent send = shadowOf(context).getNextStartedActivity();
        assertEquals(SnsShareHelper.LINE_PACKAGE, send.getPackage());
        assertEquals("Artist「Title」\nhttp://localhost/music/1", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareLinksCarryTheAffiliateCodeOfTheNetwork() {
        // Every expected link is this base plus a path; the int picks the network: 0 gives
        // sns_twitter, 1 sns_facebook, 3 sns_line, and false leaves the affiliate parameter off.
        String web = ExternalUrls.getWebStoreUrl(context);
        assertEquals(web + "music/m1?affiliate=sns_twitter", SnsShareHelper.getAffiliateUrl(context, 0, "m1", true));
        assertEquals(web + "artist/r1?affiliate=sns_facebook", SnsShareHelper.getArtistShareUrl(context, 1, "r1", true));
        assertEquals(web + "album/a1", SnsShareHelper.getAlbumShareUrl(context, 3, "a1", false));
        // The search form joins title and artist with a space encoded as %20 and adds the
        // affiliate after &.
        assertEquals(web + "search?keyword=Title%20Artist&affiliate=sns_line",
                SnsShareHelper.getAffiliateUrl(context, 3, "Title", "Artist", true));
    }

    @Test
    public void twitterCommentShortensTheTextButKeepsTheLink() {
        String url = "http://localhost/music/1";
        StringBuilder title = new StringBuilder();
        // A 200-character title is too long: the comment is cut to 135 characters, of which the
        // trailing "… " and the 24-character url take 26, leaving 109 for the start of the text.
        for (int i = 0; i < 200; i++) {
            title.append('x');
        }
        String comment = SnsShareHelper.getTwitterTypicalComment(context, title.toString(), "A", url);
        assertEquals(135, comment.length());
        assertTrue(comment.endsWith("… " + url));
        // A short title is kept whole: artist, title in 「」, the fixed phrase, a space and the
        // link.
        assertEquals("A「t」を聴いています " + url, SnsShareHelper.getTwitterTypicalComment(context, "t", "A", url));
    }

    /** The shared song's picture is its page's og:image, also in a tag closed by " />"; a tag split over lines gives no picture, not an error. */
    @Test
    public void theSharedPagesPictureIsItsOgImage() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress; a backlog of 0
        // uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                // The request path picks the tag's shape: /split puts a newline between og:image"
                // and content=, /spaced closes with " />", any other path with "/>".
                String tag = path.equals("/split") ? "og:image\"\n" : "og:image\" ";
                String end = path.equals("/spaced") ? "\" />" : "\"/>";
                // A minimal head holding only the meta tag, sent with its exact byte length.
                byte[] page = ("<html><head>\n<meta property=\"" + tag + "content=\"http://localhost/a.jpg" + end + "\n</head></html>").getBytes("UTF-8");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            }
        });
        server.start();
        try {
            String page = "http://localhost:" + server.getAddress().getPort();
            // Both fragments' fetchers are checked alike with null as second argument; a split tag
            // yields an empty string rather than null or an exception.
            assertEquals("http://localhost/a.jpg", PlayerSnsAccountFragment.fetchOgImageUrl(page + "/one", null));
            assertEquals("", PlayerSnsAccountFragment.fetchOgImageUrl(page + "/split", null));
            assertEquals("http://localhost/a.jpg", StoreTrackFragment.fetchOgImageUrl(page + "/one", null));
            assertEquals("", StoreTrackFragment.fetchOgImageUrl(page + "/split", null));
            assertEquals("http://localhost/a.jpg", PlayerSnsAccountFragment.fetchOgImageUrl(page + "/spaced", null));
            assertEquals("http://localhost/a.jpg", StoreTrackFragment.fetchOgImageUrl(page + "/spaced", null));
        } finally {
            // Stops the server even when an assertion fails, freeing its port.
            server.stop(0);
        }
    }

    /** A share whose page fetch ends after the user left the app opens the feed on return, in place of the list. */
    @Test
    public void aShareEndingAfterTheAppWasLeftOpensTheFeedOnReturn() {
        // Links the Twitter account first, through the same activity as the first test.
        Robolectric.buildActivity(TwitterActivity.class).setup();
        final List<Runnable> tasks = new ArrayList<Runnable>();
        // Every AsyncTask started from here is stored in the list instead of running, so the test
        // decides when the page fetch finishes.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable task) {
                tasks.add(task);
            }
        });
        ActivityController<SherlockFragmentActivity> controller = Robolectric.buildActivity(SherlockFragmentActivity.class);
        // The Sherlock theme is set on the built activity before setup creates it.
        controller.get().setTheme(R.style.Theme_Sherlock);
        FragmentManager manager = controller.setup().get().getSupportFragmentManager();
        new PlayerSnsAccountFragment().show(manager, "sns");
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list)).performItemClick(null, 1, 1);
        // Pausing, saving state and stopping mimics leaving the app; after the state is saved, the
        // FragmentManager refuses plain commits.
        controller.pause().saveInstanceState(new Bundle()).stop();
        // The fetch finishes while the activity is stopped; idling the main looper then delivers
        // its result.
        tasks.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        // On return the feed fragment must be present, while the account dialog tagged "sns" and
        // any fragment tagged "progress" are gone.
        controller.restart().resume();
        assertNotNull(manager.findFragmentByTag(SnsFeedFragment.TAG));
        assertNull(manager.findFragmentByTag("sns"));
        assertNull(manager.findFragmentByTag("progress"));
    }

    /** The feed dialog for network 1 opens with the song's link, and its OK takes an empty text. */
    @Test
    public void theFeedDialogOpensForNetworkOne() {
        ActivityController<SherlockFragmentActivity> controller = Robolectric.buildActivity(SherlockFragmentActivity.class);
        controller.get().setTheme(R.style.Theme_Sherlock);
        SherlockFragmentActivity host = controller.setup().get();
        // Network 1 with title, artist and link, and null as the last argument.
        SnsFeedFragment.newInstance(1, "Song", "Singer", "http://localhost/music/1", null)
                .show(host.getSupportFragmentManager(), SnsFeedFragment.TAG);
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog feed = ShadowDialog.getLatestDialog();
        // The link field shows the URL exactly as passed to newInstance.
        assertEquals("http://localhost/music/1", ((TextView) feed.findViewById(R.id.sns_feed_text_url)).getText().toString());
        assertTrue(feed.findViewById(R.id.sns_feed_button_ok).isEnabled());
    }
}
