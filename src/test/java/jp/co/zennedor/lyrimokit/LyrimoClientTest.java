/*
 * Runs LyrimoClientBuilder requests against a local lyrics server started before each test, with a
 * fresh LyrimoView in line mode whose children the tests read. run() attaches a listener that
 * records completion, error or cancel into a Result, executes the client and idles the main looper
 * every 20 ms until an answer arrives. Lines are read from the view's INTERNAL_MAIN_CONTAINER_ID
 * container, where each line is a ViewGroup with its text at child 0 and its highlight at child 1.
 * The playback test drives the view with a MediaPlayerControl whose position the test sets by
 * hand.
 */
package jp.co.zennedor.lyrimokit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.lyrics.LyricsServer;

/**
 * The lyrics library against the stand-in lyrics server: the manifest's service key, a token, and
 * LyrimoView fed by the client.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LyrimoClientTest {

    private Context context;
    private LyrimoView view;

    @Before
    public void setUp() throws Exception {
        // Called before every test, not once for the class.
        LyricsServer.start();
        context = RuntimeEnvironment.getApplication();
        view = new LyrimoView(context);
        view.setLyricsMode(LyrimoLyricsMode.LINE);
        // Set here so the unknown-id case can find this text in the view.
        view.setNotFoundText("No lyrics");
    }

    /** Lyrics by id, a search, an unknown id, and a request for missing lyrics. */
    @Test
    public void fetchesSearchesAndRequestsLyrics() throws Exception {
        LyrimoLyricsParam param = new LyrimoLyricsParam(LyrimoLyricsParam.RequestType.LYRICS);
        param.setIdType(LyrimoLyricsParam.IdType.LYRICS_ID);
        param.setId("L1001");
        // The Result's result field holds whatever onCompleted received, here a LyrimoSong.
        LyrimoSong song = (LyrimoSong) run(param).result;
        assertEquals("M2001", song.getMscId());
        assertEquals("Aki Mori", song.getLyricist());
        // lineText reads the view, so this also checks that the client fed the song's lines to the
        // view it was built with.
        assertEquals("The harbor wakes before the sun", lineText(0));

        param = new LyrimoLyricsParam(LyrimoLyricsParam.RequestType.LYRICS);
        // MSC_ID looks the song up by its music id rather than its lyrics id.
        param.setIdType(LyrimoLyricsParam.IdType.MSC_ID);
        param.setId("M2002");
        song = (LyrimoSong) run(param).result;
        assertEquals("Hana Ito", song.getArtist());
        assertEquals("Ryo Kudo", song.getComposer());

        param = new LyrimoLyricsParam(LyrimoLyricsParam.RequestType.SEARCH);
        param.setTitle("night train");
        // A full-match title plus an artist yields one LyrimoSong, and its first line is shown
        // just as for a lookup by id.
        param.setTitleFullMatch(true);
        param.setArtist("Tides");
        song = (LyrimoSong) run(param).result;
        assertEquals("M2003", song.getMscId());
        assertEquals("Lights go by like falling stars", lineText(0));

        // No id type is set here; the server does not know L9999, so the error carries the
        // not-found status code.
        param = new LyrimoLyricsParam(LyrimoLyricsParam.RequestType.LYRICS);
        param.setId("L9999");
        LyrimoError error = run(param).error;
        assertEquals(RestResult.Head.RestStatusCode.RESOURCE_NOT_FOUND_ERROR.getStatusCode(),
                error.getResultStatusCode());
        // On not found, the view's first child shows the not-found text in its child at index 3.
        assertEquals("No lyrics", ((TextView) ((ViewGroup) view.getChildAt(0)).getChildAt(3)).getText());

        param = new LyrimoLyricsParam(LyrimoLyricsParam.RequestType.REQUEST);
        param.setTitle("Unheard Song");
        param.setArtist("Hana Ito");
        // The time goes in as a string; a REQUEST completes with Boolean.TRUE rather than a song.
        param.setTime("200000");
        assertEquals(Boolean.TRUE, run(param).result);
    }

    /** The fetched lines are shown and the highlight follows the playback position. */
    @Test
    public void viewHighlightsLineOfPlaybackPosition() throws Exception {
        LyrimoLyricsParam param = new LyrimoLyricsParam(LyrimoLyricsParam.RequestType.LYRICS);
        param.setId("L1002");
        run(param);
        ViewGroup lines = (ViewGroup) view.findViewById(R.id.INTERNAL_MAIN_CONTAINER_ID);
        // L1002 fills the container with four line views.
        assertEquals(4, lines.getChildCount());
        assertEquals("And sent them down the river", lineText(1));

        Playback playback = new Playback();
        // At 4000 ms, the line at index 1 is the highlighted one.
        playback.position = 4000;
        view.setPlayback(playback);
        assertEquals(1, activeLine(lines));
        playback.position = 11000;
        // Changing position alone updates nothing. The view picks up 11000 ms only after the main
        // looper runs 500 ms of its posted work, and then index 3 is highlighted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(3, activeLine(lines));

        // Double-tapping the line at index 2 must seek playback to 7000 ms and start it.
        doubleTap(lines.getChildAt(2));
        assertEquals(7000, playback.sought);
        assertTrue(playback.playing);
    }

    /** A token the server doesn't know is dropped; the client authenticates again and retries. */
    @Test
    public void staleTokenIsRenewedOnce() throws Exception {
        // An AppInfo on the same context shares the client's stored token, so planting a token the
        // server does not know forces the renewal path.
        AppInfo appInfo = new AppInfo(context);
        appInfo.setAccessToken("stale-token");
        LyrimoLyricsParam param = new LyrimoLyricsParam(LyrimoLyricsParam.RequestType.LYRICS);
        param.setId("L1003");
        assertEquals("M2003", ((LyrimoSong) run(param).result).getMscId());
        // The stale token was replaced by the one the retry obtained.
        assertNotEquals("stale-token", appInfo.getAccessToken());
    }

    /** A wrong service key gets no token and no lyrics. */
    @Test
    public void wrongServiceKeyIsRefused() throws Exception {
        LyrimoLyricsParam param = new LyrimoLyricsParam(LyrimoLyricsParam.RequestType.LYRICS);
        param.setId("L1001");
        // The builder is made by hand here so its service key can be replaced before create.
        LyrimoClientBuilder builder = new LyrimoClientBuilder(context, view, param);
        builder.setServiceKey("wrong-key");
        Result result = run(builder);
        assertEquals(RestResult.Head.RestStatusCode.SERVICE_KEY_ERROR.getStatusCode(),
                result.error.getResultStatusCode());
        // No song reached the view, so the line container stays empty.
        assertEquals(0, ((ViewGroup) view.findViewById(R.id.INTERNAL_MAIN_CONTAINER_ID)).getChildCount());
    }

    private String lineText(int index) {
        ViewGroup lines = (ViewGroup) view.findViewById(R.id.INTERNAL_MAIN_CONTAINER_ID);
        // Each line is a ViewGroup whose child 0 holds its text.
        return ((TextView) ((ViewGroup) lines.getChildAt(index)).getChildAt(0)).getText().toString();
    }

    /** The index of the line whose highlight text shows, or -1. */
    private static int activeLine(ViewGroup lines) {
        int active = -1;
        for (int i = 0; i < lines.getChildCount(); i++) {
            if (((ViewGroup) lines.getChildAt(i)).getChildAt(1).getVisibility() == View.VISIBLE) {
                // Fails as soon as a second line's highlight is visible, so at most one line may
                // be highlighted.
                assertEquals(-1, active);
                active = i;
            }
        }
        return active;
    }

    private static void doubleTap(View line) {
        // Four events share the down time t and are 60 ms apart: down, up, down, up at (5, 5), so
        // the timing reads as a double tap.
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent event = MotionEvent.obtain(t, t + 60 * i, actions[i], 5, 5, 0);
            line.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    private Result run(LyrimoLyricsParam param) throws InterruptedException {
        return run(new LyrimoClientBuilder(context, view, param));
    }

    /**
     * Callbacks may arrive through the main looper, so the wait idles it every 20 ms for up to 500
     * rounds, about 10 s. Any of the three callbacks sets done.
     */
    private static Result run(LyrimoClientBuilder builder) throws InterruptedException {
        final Result result = new Result();
        builder.setLyrimoClientListener(new LyrimoClientListener() {
            @Override
            public void onCompleted(Object data) {
                result.result = data;
                result.done = true;
            }

            @Override
            public void onError(LyrimoError e) {
                result.error = e;
                result.done = true;
            }

            @Override
            public void onCancelled() {
                result.done = true;
            }
        });
        builder.create().execute();
        for (int i = 0; i < 500 && !result.done; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("no answer from the lyrics client", result.done);
        return result;
    }

    private static class Result {
        boolean done;
        Object result;
        LyrimoError error;
    }

    /**
     * Records only: the test sets position, seekTo stores its target in sought, start and pause
     * flip playing, and duration, buffer and session id are fixed at 0.
     */
    private static class Playback implements MediaController.MediaPlayerControl {
        int position;
        /**
         * -1 marks that seekTo was never called.
         */
        int sought = -1;
        boolean playing;

        @Override public void start() { playing = true; }
        @Override public void pause() { playing = false; }
        @Override public int getDuration() { return 0; }
        @Override public int getCurrentPosition() { return position; }
        @Override public void seekTo(int pos) { sought = pos; }
        @Override public boolean isPlaying() { return playing; }
        @Override public int getBufferPercentage() { return 0; }
        @Override public boolean canPause() { return true; }
        @Override public boolean canSeekBackward() { return true; }
        @Override public boolean canSeekForward() { return true; }
        @Override public int getAudioSessionId() { return 0; }
    }
}
