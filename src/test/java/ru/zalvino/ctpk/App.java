/*
 * Runs MainActivity by hand from the command line. media() turns every MediaPlayer data source
 * into a fake stream, and start() builds the activity and takes the bridge object it registered on
 * its WebView. Each -Dpage word is then passed to that bridge, followed by 1.5 s in which both
 * real time and looper time advance.
 */
package ru.zalvino.ctpk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/**
 * The start. Robolectric is the host: it builds MainActivity on a landscape 1920x1080 display,
 * its MediaPlayer shadow stands in for the decoder and PageWebView for the page, and each word of
 * -Dpage goes to the AndroidFunction bridge as the page's buttons send it:
 * mvn -q test -Dtest=App -Dpage="http://127.0.0.1:8000/film.mp4 3 r v seek:30000 2 1"
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi", shadows = PageWebView.class)
public class App {

    /** Every data source plays for ms, with video output from 1 ms on. */
    static void media(int ms) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(ms, 0);
            // Info code 3 at offset 1 ms is the video-rendering-start event, so listeners waiting
            // for it fire as soon as playback begins.
            info.scheduleInfoAtOffset(1, 3, 0);
            return info;
        });
    }

    /** Lets real time (the activity's Timer ticks) and the main looper run together for ms. */
    static void run(long ms) throws InterruptedException {
        // Steps are 20 ms each, so ms rounds up to a multiple of 20: run(1500) does 75 steps,
        // run(20) one and run(0) none. Sleeping gives the Timer thread real time to tick, and
        // idling then runs whatever it posted to the main looper.
        for (long t = 0; t < ms; t += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    @Test
    public void start() throws Exception {
        media(Integer.getInteger("duration", 600000)); // -Dduration, 10 minutes by default
        PageWebView.print = true;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.MyJavaScriptInterface page = (MainActivity.MyJavaScriptInterface)
                shadowOf(activity.webview).getJavascriptInterface("AndroidFunction");
        for (String word : System.getProperty("page", "").trim().split("\\s+")) {
            // An empty or blank -Dpage still splits into one empty word, and that word is skipped
            // here.
            if (word.isEmpty()) continue;
            System.out.println("> " + word);
            // "seek:30000" loses its five-character prefix and reaches getName2 as "30000".
            if (word.startsWith("seek:")) page.getName2(word.substring(5));
            else page.getName(word);
            run(1500);
        }
    }
}
