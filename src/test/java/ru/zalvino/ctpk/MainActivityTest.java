/*
 * Checks MainActivity through the same bridge the page uses. Each test launches the activity on a
 * fake display, sends it page words, lets real and looper time pass with App.run, and then
 * inspects three things: the page calls recorded by PageWebView, the state of the newest
 * MediaPlayer, the default SharedPreferences and the view layout sizes. Fields are reset per test
 * by JUnit. The hooks give every player the same 10-minute fake media, and they stop playback
 * after each test so timer ticks do not run on.
 */
package ru.zalvino.ctpk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi", shadows = PageWebView.class)
public class MainActivityTest {
    static final String URL = "http://127.0.0.1:8000/film.mp4";

    ActivityController<MainActivity> controller;
    MainActivity activity;
    MainActivity.MyJavaScriptInterface page;
    /**
     * This is the newest player the activity created, set by the create listener. It stays null
     * until a stream starts.
     */
    MediaPlayer player;

    @Before
    public void media() {
        App.media(600000);
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
    }

    @After
    public void stopTicks() throws InterruptedException {
        // The stop word "1" releases the player, as stopReleasesPlayer shows. The 600 ms that
        // follow let a pending tick finish before the next test.
        if (page != null) page.getName("1");
        App.run(600);
    }

    void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        page = (MainActivity.MyJavaScriptInterface)
                shadowOf(activity.webview).getJavascriptInterface("AndroidFunction");
    }

    List<String> calls() {
        // This is the shadow's own live list, so it also grows with calls made after this returns.
        return ((PageWebView) Shadow.extract(activity.webview)).calls;
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Launches and starts a stream: prepared and playing when this returns. */
    void play() throws InterruptedException {
        launch();
        page.getName(URL);
        App.run(1300);
    }

    ShadowMediaPlayer.State state() {
        return shadowOf(player).getState();
    }

    static void assertSize(View view, int width, int height) {
        // Both sides are compared as "WxH" strings, so a failure shows the two dimensions
        // together.
        assertEquals(width + "x" + height, view.getLayoutParams().width + "x" + view.getLayoutParams().height);
    }

    @Test
    @Config(qualifiers = "w2560dp-h1080dp")
    public void launchLoadsPageRegistersBridgeAndBoxesWideDisplayTo16by9() {
        // A stored SAZE and PLAY must be read into the activity's fields at launch.
        prefs().edit().putString("SAZE", "3").putString("PLAY", "5").commit();
        launch();
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals("file:///android_asset/index.html", shadowOf(activity.webview).getLastLoadedUrl());
        assertNotNull(page);
        // 2560x1080 is wider than 16:9, so the height is kept and the width becomes 1080*16/9 =
        // 1920.
        assertSize(activity.webview, 1920, 1080);
        assertSize(activity.findViewById(R.id.myvideoview), 1920, 1080);
        assertEquals("3", activity.saze);
        assertEquals("5", activity.play);
    }

    @Test
    @Config(qualifiers = "w1600dp-h1200dp")
    public void launchFillsDisplayNarrowerThan16by9() {
        launch();
        // 1600x1200 is narrower than 16:9, so both views take the whole display.
        assertSize(activity.webview, 1600, 1200);
        assertSize(activity.findViewById(R.id.myvideoview), 1600, 1200);
        // This is the value of saze when no SAZE is stored.
        assertEquals("op!", activity.saze);
    }

    @Test
    public void pageHasEachControlAndEachFunctionTheActivityCalls() throws Exception {
        launch();
        String html;
        try (InputStream in = activity.getAssets().open("index.html")) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Only the text is checked, since Robolectric runs no JavaScript. Each control word must
        // appear as a send('x') call, and each function the activity calls must be defined.
        for (String word : new String[] {"1", "2", "3", "4", "t", "m", "v", "p", "r", "s"}) {
            assertTrue(word, html.contains("send('" + word + "')"));
        }
        assertTrue(html.contains("AndroidFunction.getName2("));
        for (String function : new String[] {"ops", "wide", "heig", "duration", "position", "sazes", "ero", "erro"}) {
            assertTrue(function, html.contains("function " + function + "("));
        }
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp")
    public void urlStartsStreamSizedByStoredSaze() throws Exception {
        prefs().edit().putString("SAZE", "3").commit();
        play();
        assertTrue(calls().containsAll(List.of("wide(1920)", "heig(1080)", "ops(11)", "ops(7)")));
        // Order matters: ops(11) has to reach the page before ops(7).
        assertTrue(calls().indexOf("ops(11)") < calls().indexOf("ops(7)"));
        assertEquals(DataSource.toDataSource(URL), shadowOf(player).getDataSource());
        assertEquals(State.STARTED, state());
        assertEquals("2", prefs().getString("PLAY", null));
        // SAZE "3" on 1920x1080 keeps the height and makes the width 1080*4/3 = 1440.
        assertSize(activity.findViewById(R.id.myvideoview), 1440, 1080);
    }

    @Test
    public void getNameDispatch() throws Exception {
        launch();
        // These words, including blanks and unknown text, arrive before any URL.
        for (String word : new String[] {"hello", "", "1", "2", "3", "4", "t", "m", "v", "p", "r"}) {
            page.getName(word);
        }
        assertEquals("abc", page.getName2("abc"));
        App.run(1200);
        assertNull("no control makes a player", player);
        // Without a URL, no control reaches the page. The only call is the one script run at
        // launch.
        assertEquals(List.of("(function() { return \"this\"; })();"), calls());
        assertEquals("hello", page.getName("hello"));
        // The loop above already sent one r, so this second r returns "3". In cycle the first r
        // stores "2".
        assertEquals("3", page.getName("r"));
        // Any word read as a URL, here https, starts a stream just as the file URL does.
        assertEquals("https://host/a.mp4", page.getName("https://host/a.mp4"));
        App.run(1300);
        assertEquals(DataSource.toDataSource("https://host/a.mp4"), shadowOf(player).getDataSource());
        assertTrue(calls().contains("ops(7)"));
    }

    @Test
    public void ticksReportDurationAndPositionAndStoreThem() throws Exception {
        play();
        page.getName("3");
        App.run(1500);
        long positions = calls().stream().filter(c -> c.startsWith("position(")).count();
        // With 1.5 s of run and ticks every 600 ms, at least two position calls are expected.
        assertTrue("ticks every 600 ms: " + positions, positions >= 2);
        // The reported duration equals the 600000 ms set up in media().
        assertTrue(calls().contains("duration(600000)"));
        assertEquals(600000, prefs().getLong("DURA", 0));
        assertTrue(prefs().getLong("POSI", 0) > 0);
    }

    @Test
    public void pauseResumePlayAndPause() throws Exception {
        play();
        page.getName("2");
        // "2" toggles between paused and started, "4" only pauses, and "3" only plays.
        assertEquals(State.PAUSED, state());
        page.getName("2");
        assertEquals(State.STARTED, state());
        page.getName("4");
        assertEquals(State.PAUSED, state());
        page.getName("3");
        assertEquals(State.STARTED, state());
        App.run(100);
        // Exactly two ops(702) calls are expected over these four words.
        assertEquals(2, calls().stream().filter("ops(702)"::equals).count());
    }

    @Test
    public void stopReleasesPlayer() throws Exception {
        play();
        page.getName("1");
        App.run(600);
        assertEquals(State.END, state());
        // Stopping stores PLAY "5", while starting a stream stores "2".
        assertEquals("5", prefs().getString("PLAY", null));
        assertTrue(calls().contains("ops(8)"));

        page.getName(URL);
        App.run(1300);
        page.getName("3");
        App.run(100);
        // Leaving through pause, stop and destroy must release the player even without a "1".
        controller.pause().stop().destroy();
        assertEquals("leaving releases the player", State.END, state());
        int count = calls().size();
        App.run(1300);
        // 1300 ms covers two tick intervals, so any surviving tick would have added a call.
        assertEquals("no ticks after destroy", count, calls().size());
    }

    @Test
    public void seekByMinutes() throws Exception {
        play();
        // Pausing first keeps the position fixed, so each seek can be measured exactly.
        page.getName("4");
        int start = player.getCurrentPosition();
        String[] words = {"p", "m", "v", "t"};
        // These are the totals since start, one per word: p +5 min gives 300000, m -1 min gives
        // 240000, v +1 min gives 300000 again, t -5 min gives 0.
        int[] moves = {300000, 240000, 300000, 0};
        for (int i = 0; i < words.length; i++) {
            page.getName(words[i]);
            App.run(20);
            assertEquals(words[i], start + moves[i], player.getCurrentPosition());
        }
    }

    @Test
    public void getName2SeeksToTrimmedNumberAndThrowsOnOtherText() throws Exception {
        play();
        // Whitespace around the number is trimmed, and the page is told the new position through
        // ops(30000).
        page.getName2(" 30000 ");
        App.run(100);
        assertTrue(calls().contains("ops(30000)"));
        // The player keeps playing after the seek, so 400 ms of drift is allowed.
        assertEquals(30000, player.getCurrentPosition(), 400);
        try {
            // Text that is not a number throws NumberFormatException out of getName2 itself.
            page.getName2("abc");
            fail();
        } catch (NumberFormatException expected) {
        }
    }

    /** Each r: the stored code, sazes(code) and the video size, which a new stream keeps. */
    void cycle(int[][] sizes) throws Exception {
        play();
        View film = activity.findViewById(R.id.myvideoview);
        // Each r moves SAZE to the next code, and after "1" it wraps back to "0".
        String[] codes = {"2", "3", "4", "5", "0", "1"};
        for (int i = 0; i < codes.length; i++) {
            page.getName("r");
            App.run(600);
            assertEquals(codes[i], prefs().getString("SAZE", null));
            assertTrue(calls().contains("sazes(" + codes[i] + ")"));
            assertSize(film, sizes[i][0], sizes[i][1]);
            // Spoiling the width proves that the next stream applies the stored size again rather
            // than leaving the layout untouched.
            film.getLayoutParams().width = 1;
            page.getName(URL);
            App.run(1300);
            assertSize(film, sizes[i][0], sizes[i][1]);
        }
    }

    @Test
    @Config(qualifiers = "w2560dp-h1080dp")
    public void aspectCycleOnDisplayWiderThanEachRatio() throws Exception {
        // The display is wider than every ratio, so the height stays at 1080. For example, code 3
        // gives 1440 (4:3) and code 5 gives 2160 (2:1).
        cycle(new int[][] {{1920, 1080}, {1440, 1080}, {1350, 1080}, {2160, 1080}, {2464, 1080}, {2560, 1080}});
    }

    @Test
    @Config(qualifiers = "w1600dp-h1200dp")
    public void aspectCycleOnDisplayNarrowerThanEachRatio() throws Exception {
        // The display is narrower, so the width stays at 1600. For example, code 2 gives 900
        // (16:9) and code 5 gives 800 (2:1), except where a ratio fits inside, as code 4 does with
        // 1500x1200.
        cycle(new int[][] {{1600, 900}, {1600, 1200}, {1500, 1200}, {1600, 800}, {1600, 700}, {1600, 1200}});
    }

    @Test
    public void exitKillsProcessAndExits() {
        launch();
        SecurityManager before = System.getSecurityManager();
        // This manager allows every permission but throws on exit, so System.exit becomes an
        // exception the test can catch and check.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            page.getName("s");
            fail();
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // The previous manager is restored in any case, so later tests can exit normally
            // again.
            System.setSecurityManager(before);
        }
        // Besides exiting, the activity must also kill its own process through
        // Process.killProcess.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void backGoesToPageWithHistoryElseFinishes() {
        launch();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadowOf(activity.webview).setCanGoBack(true);
        // With WebView history, back is consumed and tells the page through ops(12), and the
        // activity stays open.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(calls().contains("ops(12)"));
        assertFalse(activity.isFinishing());
        shadowOf(activity.webview).setCanGoBack(false);
        activity.dispatchKeyEvent(back);
        // Without history, a full down and up press goes to the default handling, which finishes
        // the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void completionAfterInfo3EndsTicksAndErrorIsSent() throws Exception {
        // A 2.5 s stream is short enough to complete during the test.
        App.media(2500);
        play();
        // Info 3 fires 1 ms into playback, so both calls are present already after play().
        assertTrue(calls().containsAll(List.of("erro(3)", "ops(3)")));
        page.getName("3");
        App.run(2500);
        assertTrue(calls().contains("ops(5)"));
        assertEquals(State.END, state());
        int count = calls().size();
        App.run(1300);
        // Completion after info 3 releases the player and stops the ticks, unlike
        // completionWithoutInfo3SendsNothing.
        assertEquals("no ticks after completion", count, calls().size());

        page.getName(URL);
        App.run(1300);
        // An error from the player reaches the page as ero with the same code.
        shadowOf(player).invokeErrorListener(100, 0);
        App.run(100);
        assertTrue(calls().contains("ero(100)"));
    }

    @Test
    public void completionWithoutInfo3SendsNothing() throws Exception {
        // There is no scheduled info 3 here, so only the 500 ms duration is set.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        play();
        App.run(600);
        // The player is neither released nor reported, and it stays in the completed state.
        assertEquals(State.PLAYBACK_COMPLETED, state());
        assertFalse(calls().contains("ops(5)"));
    }

    @Test
    public void linksStayInAssetsElseGoToAnotherApp() {
        launch();
        WebViewClient client = shadowOf(activity.webview).getWebViewClient();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // A link inside the assets is loaded in the WebView itself, and no activity is started for
        // it.
        assertTrue(client.shouldOverrideUrlLoading(activity.webview, "file:///android_asset/help.html"));
        assertEquals("file:///android_asset/help.html", shadowOf(activity.webview).getLastLoadedUrl());
        assertNull(app.getNextStartedActivity());
        // A link whose path leaves the assets through "..", or any web link, goes out as an
        // ACTION_VIEW intent carrying the exact URL.
        for (String url : new String[] {"file:///android_asset/../x.html", "https://example.org/"}) {
            assertTrue(client.shouldOverrideUrlLoading(activity.webview, url));
            Intent intent = app.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }
        // With resolution checks on, no activity matches the intent. The call must still return
        // true rather than throw.
        app.checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(activity.webview, "https://example.org/"));
    }

    @Test
    public void recreationKeepsNameAndText() {
        launch();
        activity.name = URL;
        ((TextView) activity.findViewById(R.id.tvView)).setText("kept");
        controller.recreate();
        activity = controller.get();
        // The old bridge belongs to the destroyed activity, so the stop in stopTicks is skipped.
        page = null;
        assertEquals(URL, activity.name);
        assertEquals("kept", ((TextView) activity.findViewById(R.id.tvView)).getText().toString());
    }
}
