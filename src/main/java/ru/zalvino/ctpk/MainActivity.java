/*
 * Plays a media URL chosen by a local web page in a VideoView behind a transparent WebView, and
 * reports playback back to that page. The page loads from the app's assets and calls into
 * MyJavaScriptInterface as AndroidFunction: a URL starts playback, single-character codes pause,
 * resume, seek, stop, change the aspect box or exit, and getName2 seeks to a millisecond offset.
 * Starting, stopping and aspect changes are not done directly. They set the shared play code and
 * schedule a MyTimerTask, whose tick runs SborkaPlayera.doIt on the UI thread; doIt acts on the
 * code and, while a player exists, reschedules itself every 600 ms to push duration and position
 * to the page. Replies reach the page as evaluateJavascript calls such as ops, ero, duration and
 * sazes, posted to the WebView. The play and aspect codes are mirrored in the default
 * SharedPreferences.
 */
package ru.zalvino.ctpk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.VideoView;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {

     WebView webview;

     /**
      * Aspect code that doIt sizes the video box from and Saze advances: 0 is 16:7, 1 fills the
      * screen, 2 is 16:9, 3 is 4:3, 4 is 5:4 and 5 is 16:8. Any other value, such as the "op!"
      * default, is treated like 1 by both.
      */
     String saze;

    /**
     * Playback state code read by doIt on every tick. "1" asks for a new player for name, "2"
     * means playing and polling, "3" asks for the next aspect, "4" asks for a stop and "5" marks a
     * stopped player. Only the first character is compared, through indexOf(...) == 0.
     */
    String play="undefined";
    /**
     * Current player or null. doIt creates it; releaseMP and the stop branch of doIt clear it; the
     * control methods return early while it is null.
     */
    private MediaPlayer player;

    private VideoView film;

    Button btnOk;

    ToggleButton enableMediaController;

    static final String nameVariableKey="NAME_VARIABLE";

    /**
     * name holds the media URL passed from the page. It stays "undefined" until setName runs, and
     * doIt starts playback only once it differs from that value.
     */
    String name="undefined"; static final String textViewTexKey="TEXTVIEW_TEXT";

    TextView tvView;

    /**
     * timer and mTimerTask hold only the most recently scheduled tick. errorCode, infoCode and
     * infoState hand listener values to posted runnables, which read them when they run. duration
     * and position hold the last values sent to the page.
     */
    TimerTask mTimerTask; Timer timer; int errorCode; int duration; int position; int infoState; int infoCode;

    /**
     * wid and hei are the screen size in pixels from Display.getSize, read in onCreate and
     * refreshed by Razmer; every aspect calculation starts from them.
     */
    int wid;

    int hei;

     /**
      * width and height hold the last size computed for the video box, and in onCreate also for
      * the WebView.
      */
     int width, height, heig; int d;
     int wide, heighe;
    String bum;

    public static final Configuration Configuration = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen size is read before the layout is set so that the WebView and the video box
        // can be sized from it below.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point(); display.getSize(size);
        wid = size.x;
        hei = size.y;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //remove notification bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        setContentView(R.layout.main);

        film = findViewById(R.id.myvideoview);
        webview = findViewById(R.id.webView);
        tvView = findViewById(R.id.tvView);
        ///////////////////////////////////////////////////////////
        webview.setBackgroundColor(Color.TRANSPARENT);
        webview.setLayerType(WebView.LAYER_TYPE_HARDWARE,null);
        //enabling javascript
        WebSettings settings = webview.getSettings();
        settings.setJavaScriptEnabled(true);
        //loading URL
        webview.addJavascriptInterface(new MyJavaScriptInterface(this), "AndroidFunction");
        // HelloWebViewClient keeps asset pages inside the WebView and hands every other link to an
        // external app.
        webview.setWebViewClient(new HelloWebViewClient());
        webview.loadUrl("file:///android_asset/index.html");

        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setDatabaseEnabled(true);

        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);

        webview.requestFocus();

        ViewGroup.LayoutParams minusi;

        // Fits a 16:9 box into the screen: if a 16:9 box of full screen height fits the width,
        // both views get that box; otherwise both fill the screen. Integer division runs first. On
        // a 2400 by 1080 screen, 1080/9*16 = 1920 fits, so the views become 1920 by 1080. On a
        // 1080 by 2400 portrait screen, 2400/9*16 = 4256 does not fit, so they take 1080 by 2400.
        if (hei/9*16<=wid) {
            height = hei; width = hei/9*16;
            minusi = webview.getLayoutParams();
            minusi.height = height; minusi.width = width; webview.setLayoutParams(minusi);
            minusi = film.getLayoutParams();
            minusi.height = height; minusi.width = width; film.setLayoutParams(minusi);
        } else {
            height = hei; width = wid;
            minusi = webview.getLayoutParams();
            minusi.height = height; minusi.width = width; webview.setLayoutParams(minusi);
            minusi = film.getLayoutParams();
            minusi.height = height; minusi.width = width; film.setLayoutParams(minusi);
        }

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // doIt runs once here, before loadSavedPreferences. name and play still hold their initial
        // "undefined" and no player exists yet, so neither of its branches applies.
        MyJavaScriptInterface mi = new MyJavaScriptInterface();
        SborkaPlayera vau = new SborkaPlayera();
        vau.doIt(tvView,mi);
        ////// Path to the directory where your databases will be stored
        String databasePath = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();

// Now set the path where your databases will be stored
        this.webview. getSettings().setDatabasePath(databasePath);
        //Чтобы открыть видео по ссылке

       webview.setWebChromeClient(new WebChromeClient()
        {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                final Uri uri= Uri.parse(url);
                if(uri.getHost().endsWith("yourwebsite.com"))
                    return false;
                Intent intent= new Intent(Intent.ACTION_VIEW,uri);
                view.getContext().startActivity(intent);
                return true;
            }
        });


        settings = webview.getSettings();
        settings.setJavaScriptEnabled(true);

// ..to evaluate
        webview.evaluateJavascript( "(function() { return \"this\"; })();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                Log.d("LogName", s); // Prints: "this"
            }
        });

        // Preferences are read last, so saze and play come from the previous session or from the
        // defaults.
        loadSavedPreferences();
    }

    // Учимся перематывать
    private void seek(String pos)
    {
        // Seeks to a millisecond offset sent by the page through getName2, then reports the
        // resulting position through ops(). With no player the call returns before parsing. Text
        // that is not a whole number after trimming makes Integer.parseInt throw
        // NumberFormatException.
        int ii = 0;
        if (null == player) return;
      ii =  Integer.parseInt(pos.trim());
        player.seekTo(ii);
        // getName2 runs on the WebView's script thread, while WebView calls belong on the UI
        // thread, so the reply is posted. getCurrentPosition is read when the runnable runs, after
        // seekTo.
        webview.post(new Runnable() {
            @Override
            public void run() {
                webview.evaluateJavascript("javascript:ops("+player.getCurrentPosition()+")", null);
            }
        });


    }
    // Учимся стоп
    public String stop()
    {
        // Stops through the tick rather than directly. play becomes "4", and the tick due in 400
        // ms calls doIt, which stops and releases the player, saves PLAY as "5" and sends ops(8).
        // No player is touched here, so with none the tick's doIt simply does nothing.
        timer = new Timer();
        mTimerTask = new MainActivity.MyTimerTask();
        timer.schedule(mTimerTask, 400);
        film.getHolder().setFormat(PixelFormat.TRANSPARENT);
        film.getHolder().setFormat(PixelFormat.OPAQUE);
        play = "4";
        return play;
    }

    // Учимся Pauza
    private void Pauza()
    {
        // Pauses and tells the page with ops(702). The 400 ms tick then runs doIt, which
        // reschedules polling and, with play at "2", reports duration and position.
        if (null == player) return;
        player.pause();
        timer = new Timer();
        mTimerTask = new MainActivity.MyTimerTask();
        timer.schedule(mTimerTask, 400);
        webview.post(new Runnable() {
            @Override
            public void run() {
                webview.evaluateJavascript("javascript:ops(702)", null);
            }
        });

    }
    // Учимся Pauza+start
    private void pauzastart()
    {
        // Toggles playback. A playing player is paused and the page gets ops(702); otherwise it is
        // resumed, with no message sent from here. Either way a 400 ms tick follows so doIt
        // reports the new state.
        if (null == player) return;
        if (player.isPlaying()) {

            player.pause(); webview.post(new Runnable() {
                @Override
                public void run() {
                    webview.evaluateJavascript("javascript:ops(702)", null);
                }
            });

        }else  player.start();
        timer = new Timer();
        mTimerTask = new MainActivity.MyTimerTask();
        timer.schedule(mTimerTask, 400);
        webview.post(new Runnable() {
            @Override
            public void run() {
            }
        });

    }
    // Учимся start
    private void start()
    {
        // Resumes playback if it is not already running and re-attaches the video surface to the
        // player, then schedules a tick as the other controls do.
        if (null == player) return;

        if (!player.isPlaying()) player.start();
        player.setDisplay(film.getHolder());
        timer = new Timer();
        mTimerTask = new MainActivity.MyTimerTask();
        timer.schedule(mTimerTask, 400);
        webview.post(new Runnable() {
            @Override
            public void run() {
            }
        });

    }
    // Учимся fwd

    private void plus1()
    {
        // Jumps one minute forward from the current position: at 90000 ms it seeks to 150000 ms.
        if (null == player) return;
        player.seekTo(player.getCurrentPosition() + 60 * 1000);
        webview.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
    private void minus1()
    {
        // Jumps one minute back: at 90000 ms it seeks to 30000 ms. Nothing here clamps the target.
        if (null == player) return;
        player.seekTo(player.getCurrentPosition() - 60 * 1000);
        webview.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
    private void plus5()
    {
        // Jumps five minutes forward, 300000 ms: at 90000 ms it seeks to 390000 ms.
        if (null == player) return;
        player.seekTo(player.getCurrentPosition() + 5 * 60 * 1000);
        webview.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
    private void minus5()
    {
        // Jumps five minutes back, 300000 ms, with no clamping here.
        if (null == player) return;
        player.seekTo(player.getCurrentPosition() - 5 * 60 * 1000);
        webview.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
    // setName
    public String setName(String input)
    {
        // Starts playing the URL in input. The screen size is refreshed and sent to the page, and
        // PLAY is saved as "1" on the UI thread. The tick due in 1000 ms then finds play at "1"
        // and name set, so doIt builds a new player. name is assigned right away on the calling
        // thread, before the tick reads it.
        Razmer(); timer = new Timer();
        mTimerTask = new MainActivity.MyTimerTask();
        timer.schedule(mTimerTask, 1000);
        webview.post(new Runnable() {
            @Override
            public void run() {
                savePreferences1("PLAY", "1");
                webview.evaluateJavascript("javascript:ops(11)", null);
            }
        });
        name = input;
        return name;
    }

    public void Razmer()
    {
        // Re-reads the screen size into wid and hei, so later aspect changes use the current
        // values, and passes it to the page through wide() and heig().
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point(); display.getSize(size);
        wid = size.x;
        hei = size.y;

        ///// Узнаем размеры экрана и передаём их странице
        webview.post(new Runnable() {
            @Override
            public void run() {
                webview.evaluateJavascript("javascript:wide("+wid+")", null);
                webview.evaluateJavascript("javascript:heig("+hei+")", null);
            }
        });
    }

    // Подключаем HelloWebViewClient

    private class HelloWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Asset URLs load in place. Any other URL, including http and https links, goes to an
            // ACTION_VIEW intent; if no app can take it, the exception is printed. Returning true
            // in both cases means the WebView never navigates on its own.
            if (isAppAssetUrl(url)) {
                view.loadUrl(url);
                return true;
            }
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                view.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }

        private boolean isAppAssetUrl(String url) {
            return url != null
                    && url.startsWith("file:///android_asset/")
                    && !url.contains("..");
        }
    }

    public void clearMediaPlayer(MediaPlayer mp) {
        // Ignores its argument and releases the player held in the field.
        releaseMP();
    }


    @Override
    protected void onDestroy() {
        // Leaving with Back or recreation ends playback: the pending tick is cancelled and the
        // player released, so ticks already queued find no player.
        if (timer != null) timer.cancel();
        releaseMP();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the URL and the text view's text so that a recreated activity gets them back in
        // onRestoreInstanceState.
        outState.putString(nameVariableKey, name);
        outState.putString(textViewTexKey, ((TextView) findViewById(R.id.tvView)).getText().toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // onRestoreInstanceState runs after onCreate, so the onCreate call to doIt still saw name
        // as "undefined".
        name = savedInstanceState.getString(nameVariableKey);
        String oldTextViewText = savedInstanceState.getString(textViewTexKey);
        ((TextView) findViewById(R.id.tvView)).setText(oldTextViewText);
    }

    /**
     * Builds and drives the player: doIt is the per-tick state machine on play, and the listener
     * methods forward player events to the page. Each tick creates a fresh instance, so all state
     * lives in the activity's fields.
     */
    private class SborkaPlayera implements
            MediaPlayer.OnPreparedListener,
            View.OnClickListener,MediaPlayer.OnCompletionListener,MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener,MediaPlayer.OnInfoListener {

        void doIt(View view ,Object javaScriptInterface)
        {
            // First branch: a URL is known and play is "1". PLAY is saved as "2" before the player
            // is built, so the next tick polls instead of building again. Any previous player is
            // released first.
            if (!"undefined".equals(name) && play.indexOf("1") == 0) { //// Если будет пусто не запускай
                savePreferences1("PLAY", "2");
                releaseMP();
                try {
                    // Create a new media player and set the listeners
                    player = new MediaPlayer();

                    // Sizes the video box for the stored aspect code. The 16:x cases keep the full
                    // width when a full-height box would be too wide. For example, on a 1920 by
                    // 1080 screen, code 0 gives 1080/7*16 = 2464 > 1920, so the height becomes
                    // 1920/16*7 = 840 and the width 1920.
                    if (saze.indexOf("0") == 0 || saze.indexOf("4") == 0 || saze.indexOf("5") == 0) {
                        if ( saze.indexOf("5") == 0) {
                            if (hei/8*16>wid) {height = wid/16*8; width = wid; }else {height = hei; width = hei/8*16; }
                            ViewGroup.LayoutParams minusi;
                            minusi = film.getLayoutParams();
                            minusi.height = height; minusi.width = width; film.setLayoutParams(minusi);
                            DisplayMetrics displaymetrics = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics); }
                        else if ((saze.indexOf("4") == 0)){     height = hei; width = hei/4*5;
                            ViewGroup.LayoutParams minusi;
                            minusi = film.getLayoutParams();
                            minusi.height = height; minusi.width = width; film.setLayoutParams(minusi);
                            DisplayMetrics displaymetrics = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics); }
                        else if   (hei/7*16>wid) {height = wid/16*7; width = wid;
                            ViewGroup.LayoutParams minusi;
                            minusi = film.getLayoutParams();
                            minusi.height = height; minusi.width = width; film.setLayoutParams(minusi);
                            DisplayMetrics displaymetrics = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics); }
                        else {height = hei; width = hei/7*16;
                            ViewGroup.LayoutParams minusi;
                            minusi = film.getLayoutParams();
                            minusi.height = height; minusi.width = width; film.setLayoutParams(minusi);
                            DisplayMetrics displaymetrics = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics); }
                    } else { if (saze.indexOf("3") == 0) {height = hei; width = hei/3*4;
                        ViewGroup.LayoutParams minusi;
                        minusi = film.getLayoutParams();
                        minusi.height = height; minusi.width = width; film.setLayoutParams(minusi);
                        DisplayMetrics displaymetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics); }
                    else if (saze.indexOf("2") == 0){
                        if (hei/9*16>wid) { height = wid/16*9; width = wid;
                            ViewGroup.LayoutParams minusi;
                            minusi = film.getLayoutParams();
                            minusi.height = height; minusi.width = width; film.setLayoutParams(minusi);
                            DisplayMetrics displaymetrics = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics); }
                        else {height = hei; width = hei/9*16;
                            ViewGroup.LayoutParams minusi;
                            minusi = film.getLayoutParams();
                            minusi.height = height; minusi.width = width; film.setLayoutParams(minusi);
                            DisplayMetrics displaymetrics = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics); }
                    } else { height = hei; width = wid;
                        ViewGroup.LayoutParams minusi;
                        minusi = film.getLayoutParams();
                        minusi.height = height; minusi.width = width; film.setLayoutParams(minusi);
                        DisplayMetrics displaymetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics); }
                    }

                    // A URL that cannot be opened throws here. onPrepared then never runs, and no
                    // tick is scheduled from this branch; the page gets ero(1) from the catch.
                    player.setDataSource(name);
                    player.setDisplay(film.getHolder());
                    player.setOnPreparedListener(this);
                    // Preparing can take long for internet resource
                    player.prepareAsync();

                } catch (Exception e) {
                    // Catch the exception
                    e.printStackTrace();
                    onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                }
                // These lines run after both the try and the catch. Player events arrive through
                // this thread's looper, so setting the listeners after prepareAsync still comes
                // before any callback.
                player.setOnVideoSizeChangedListener(this);

                player.setOnPreparedListener(this);
                player.setOnErrorListener(this);
                player.setOnInfoListener(this);

                webview.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });

            }
            else if (null != player) {  //сюда приходят все вызовы после первого запуска
                // Every later tick lands here while a player exists. It first schedules the next
                // tick in 600 ms, so polling continues until the player is released and a tick
                // finds it null.
                timer = new Timer();
                mTimerTask = new MainActivity.MyTimerTask();
                timer.schedule(mTimerTask, 600);
                if (play.indexOf("2") == 0) {
                    // With play at "2", duration and position in ms are saved as DURA and POSI and
                    // passed to the page through duration() and position().
                    duration = player.getDuration();
                    savePreferences2("DURA", duration);
                    webview.post(new Runnable() {
                        @Override
                        public void run() {
                            webview.getSettings().setJavaScriptEnabled(true);
                            webview.evaluateJavascript("javascript:duration("+duration+")", null);
                        }
                    });
                    position = player.getCurrentPosition();
                    savePreferences3("POSI", position);
                    webview.post(new Runnable() {
                        public void run() {
                            webview.getSettings().setJavaScriptEnabled(true);
                            webview.evaluateJavascript("javascript:position("+position+")", null);
                        }
                    });
                } else {if (play.indexOf("3") == 0) {
                    // With play at "3", Saze answers the aspect request. PLAY goes back to "2"
                    // first, so the following tick resumes polling.
                    savePreferences1("PLAY", "2");
                    Saze();
                } else { if (play.indexOf("4") == 0 && null != player){
                    // With play at "4", the player is stopped and released here, not through
                    // releaseMP. PLAY becomes "5", which no branch acts on, and the page gets
                    // ops(8). The 600 ms tick already scheduled above then finds no player.
                    player.stop();
                    player.release();
                    player = null;
                    savePreferences1("PLAY", "5");
                    webview.post(new Runnable() {
                        public void run() {
                            webview.evaluateJavascript("javascript:ops(8)", null);                        }
                    });
                }
                }
            }
            }

        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            // Start playing media file
            mp.start();
            // Playback started, so the page gets ops(7).
            webview.post(new Runnable() {
                public void run() {
                    webview.evaluateJavascript("javascript:ops(7)", null);                }
            });
        }

        @Override
        public void onClick(View arg0) {
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Releases the player and tells the page with ops(5). With player null, the next tick
            // finds neither branch of doIt and polling stops. This listener is attached only in
            // onInfo, once video rendering has started.
            clearMediaPlayer(mp);
            webview.post(new Runnable() {
                public void run() {

                    webview.evaluateJavascript("javascript:ops(5)", null);
                }
            });

        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Records what in errorCode for the posted runnable and sends ero(code) to the page;
            // doIt's catch also calls this directly. Returning false leaves the error unhandled,
            // and MediaPlayer then calls its completion listener if one is set.
            errorCode = what;
            webview.post(new Runnable() {
                public void run() {
                    webview.evaluateJavascript("javascript:ero("+errorCode+")", null);
                }
            });
            return false;
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {

            // Every info event reaches the page twice, as erro(code) and ops(code); the runnable
            // reads infoCode and infoState when it runs, not when they are set.
            infoCode = what;
            infoState = infoCode;

            // 3 = начался вывод видео
            if (infoState == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {player.setOnCompletionListener(this);
            }
            webview.post(new Runnable() {
                public void run() {
                    webview.evaluateJavascript("javascript:erro("+infoCode+")", null);

                    webview.evaluateJavascript("javascript:ops("+infoState+")", null);
                }
            });
            return false;
        }

    }

    //Учимся воспроизведение
    class MyTimerTask extends TimerTask {

        @Override
        public void run() {
            // Timer runs this on its own background thread, so the tick moves to the UI thread
            // before calling doIt, which touches views and the player. doIt ignores both arguments
            // built here.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyJavaScriptInterface mi = new MyJavaScriptInterface();
                    SborkaPlayera vau = new SborkaPlayera();
                    vau.doIt(tvView, mi);
                }

            });
        }
    }

    /* Private method handling media player release */
    private void releaseMP() {
        // Releases the player and sets the field to null. If release throws, the exception is
        // printed and player is left non-null.
        if (null != player) {
            try {
                player.release();
                player = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    ///////////////////////// Сохранение настроек приложения
    private void loadSavedPreferences() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The defaults "op!" and "op2!" begin with no code digit. On a first run the video
        // therefore fills the screen, and nothing is polled until a URL arrives.
        saze = sharedPreferences.getString("SAZE", "op!");
        play = sharedPreferences.getString("PLAY", "op2!");
    }
    /**
     * Writes value1 under key1 and always copies it into saze; its only caller, Saze, passes
     * "SAZE". commit writes synchronously.
     */
    public String savePreferences(String key1, String value1) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        Editor editor = sharedPreferences.edit();
        editor.putString(key1, value1);
        editor.commit();
        saze = value1;
        return saze;
    }
    /**
     * Writes value1 under key1 and copies it into play, so the stored and in-memory state change
     * together and the next tick's doIt sees the new code.
     */
    public String savePreferences1(String key1, String value1) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        Editor editor = sharedPreferences.edit();
        editor.putString(key1, value1);
        editor.commit();
        play = value1;
        return play;
    }

    /**
     * Stores the int as a long under key1, "DURA" from doIt, and returns it unchanged.
     */
    protected int savePreferences2(String key1, int value1) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        Editor editor = sharedPreferences.edit();
        editor.putLong(key1, value1);
        editor.commit();

        return value1;
    }
    /**
     * Same as savePreferences2, used for "POSI".
     */
    protected int savePreferences3(String key1, int value1) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        Editor editor = sharedPreferences.edit();
        editor.putLong(key1, value1);
        editor.commit();

        return value1;
    }

    ///Соотношение сторон
    private void Saze() {
        // Advances the aspect code and applies the new code's layout: 5 goes to 0, 4 to 5, 0 to 1,
        // 3 to 4, 2 to 3, and 1 or anything else to 2. Repeated requests therefore cycle 1, 2, 3,
        // 4, 5, 0. The page then gets sazes() with the new code, inserted unquoted as a number.
        // Without a player nothing happens.
        if (null == player) return;
        if (saze.indexOf("0") == 0 || saze.indexOf("4") == 0 || saze.indexOf("5") == 0) {
            if ( saze.indexOf("5") == 0) {makeItFullScreen6();savePreferences("SAZE", "0");}
            else if (saze.indexOf("4") == 0) {makeItFullScreen5();savePreferences("SAZE", "5");}
            else {
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point(); display.getSize(size); makeItFullScreen();
                savePreferences("SAZE", "1");
            }} else { if (saze.indexOf("3") == 0) {makeItFullScreen4();savePreferences("SAZE", "4");}
        else if (saze.indexOf("2") == 0){makeItFullScreen3();savePreferences("SAZE", "3");}
        else {makeItFullScreen2();savePreferences("SAZE", "2");}}

        webview.post(new Runnable() {
            @Override
            public void run() {
                webview.evaluateJavascript("javascript:sazes("+saze+")", null);
            }
        });
    }
    private void makeItFullScreen() {
        // Code 1: the box takes the whole screen.
        height = hei; width = wid;
        ViewGroup.LayoutParams minusi;
        minusi = film.getLayoutParams();
        minusi.height = height; minusi.width = width; film.setLayoutParams(minusi);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    }
    private void makeItFullScreen2() {
        // Code 2, 16:9: full width when a full-height box would be wider than the screen,
        // otherwise full height. On 1920 by 1080, 1080/9*16 = 1920 is not greater than 1920, so
        // the box is 1920 by 1080.
        if (hei/9*16>wid) {height = wid/16*9; width = wid;
            ViewGroup.LayoutParams minusi;
            minusi = film.getLayoutParams();
            minusi.height = height; minusi.width = width; film.setLayoutParams(minusi);
            DisplayMetrics displaymetrics = new DisplayMetrics();

            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        } else{height = hei; width = hei/9*16;
            ViewGroup.LayoutParams minusi;
            minusi = film.getLayoutParams();
            minusi.height = height; minusi.width = width; film.setLayoutParams(minusi);
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);	}
    }
    private void makeItFullScreen3() {
        // Code 3, 4:3 at full height: a height of 1080 gives 1080/3*4 = 1440 wide. The width is
        // not checked against the screen.
        height = hei; width = hei/3*4;
        ViewGroup.LayoutParams minusi;
        minusi = film.getLayoutParams();
        minusi.height = height; minusi.width = width; film.setLayoutParams(minusi);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    }
    private void makeItFullScreen4() {
        // Code 4, 5:4 at full height: a height of 1080 gives 1080/4*5 = 1350 wide.
        height = hei; width = hei/4*5;
        ViewGroup.LayoutParams minusi;
        minusi = film.getLayoutParams();
        minusi.height = height; minusi.width = width; film.setLayoutParams(minusi);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    }
    private void makeItFullScreen5() {
        // Code 5, 16:8: on 1920 by 1080, 1080/8*16 = 2160 exceeds 1920, so the box becomes 1920
        // wide by 1920/16*8 = 960 high.
        if  (hei/8*16>wid) {height = wid/16*8; width = wid;
            ViewGroup.LayoutParams minusi;
            minusi = film.getLayoutParams();
            minusi.height = height; minusi.width = width; film.setLayoutParams(minusi);
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        } else      {height = hei; width = hei/8*16;
            ViewGroup.LayoutParams minusi;
            minusi = film.getLayoutParams();
            minusi.height = height; minusi.width = width; film.setLayoutParams(minusi);
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);}
    }
    private void makeItFullScreen6() {
        // Code 0, 16:7, by the same rule: on 1920 by 1080 the box is 1920 by 840.
        if  (hei/7*16>wid) {height = wid/16*7; width = wid;
            ViewGroup.LayoutParams minusi;
            minusi = film.getLayoutParams();
            minusi.height = height; minusi.width = width; film.setLayoutParams(minusi);
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        } else {height = hei; width = hei/7*16;
            ViewGroup.LayoutParams minusi;
            minusi = film.getLayoutParams();
            minusi.height = height; minusi.width = width; film.setLayoutParams(minusi);
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the WebView has history, Back is sent to the page as ops(12) and consumed, leaving
        // navigation to the page script. Without history, the default handling applies.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
            webview.loadUrl("javascript:ops(12)");
            return true;
        }

        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }
    /////Для работы с яваскриптом
    class MyJavaScriptInterface {
        /**
         * Context used by showToast; the no-argument constructor leaves it null.
         */
        Context mContext;
        MyJavaScriptInterface(Context c) {
            mContext = c;
        }
        public MyJavaScriptInterface() {
        }
        // Show a toast
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();

        }
        public void openAndroidDialog() {
            AlertDialog.Builder myDialog
                    = new AlertDialog.Builder(MainActivity.this);
            myDialog.setTitle("ОПАСНОСТЬ!");
            myDialog.setMessage("Вы можете делать то, что хотите!");
            myDialog.setPositiveButton("Далее", null);
            myDialog.show();
        }
        @JavascriptInterface
        public String getName(String input) {
            // Dispatches on the start of input. An http or https URL goes to setName. Otherwise
            // the first character picks the action: s ends the process, 1 stop, 2 pause toggle, 3
            // start, 4 pause, t and p five minutes back and forward, m and v one minute back and
            // forward, r an aspect change; 5 and 8 do nothing. Each test compares the first
            // character, so at most one branch applies.
            if ((input.indexOf("http://") == 0) || (input.indexOf("https://") == 0))  { setName(input); }
            else { if (input.indexOf("s") == 0) {android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);}

                if (input.indexOf("1") == 0) {stop();}
                if (input.indexOf("2") == 0) {pauzastart(); }
                if (input.indexOf("3") == 0) {start();}
                if (input.indexOf("4") == 0) {Pauza(); }
                if (input.indexOf("5") == 0) {  }
                if (input.indexOf("8") == 0) {  }
                if (input.indexOf("t") == 0) {minus5();  }
                if (input.indexOf("p") == 0) {plus5(); }
                if (input.indexOf("m") == 0) {minus1();  }
                if (input.indexOf("v") == 0) {plus1(); }
                if (input.indexOf("r") == 0) {
                    // The aspect change goes through the tick: play is set to "3" here, and the
                    // 400 ms tick's doIt calls Saze. This branch returns "3" instead of input.
                    timer = new Timer();
                    mTimerTask = new MainActivity.MyTimerTask();
                    timer.schedule(mTimerTask, 400);
                    play = "3";
                    return play;  }
            }
            return input;
        }

        @JavascriptInterface
        public String getName2(String input) {
            // Seeks to the millisecond offset in input and echoes input back to the page.
            seek(input);

            return input;
        }
    }
}
