/*
 * Records in order, as plain text, each script the activity runs on the WebView, on whichever
 * thread it runs. The list is read through Shadow.extract, and App sets print to echo each call.
 */
package ru.zalvino.ctpk;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Host stand-in for the page: Robolectric's WebView runs no JavaScript, so this shadow keeps
 * (and, for the start, prints) each call that the activity makes on the page, with
 * evaluateJavascript or a javascript: load, and hands on to ShadowWebView.
 */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
    static boolean print;
    /**
     * This is a copy-on-write list, so a test iterating or streaming it works on a snapshot that a
     * call added meanwhile cannot break.
     */
    final List<String> calls = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        page(script);
        super.evaluateJavascript(script, callback);
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        if (url.startsWith("javascript:")) page(url);
        // Every URL is still passed on, so getLastLoadedUrl reports asset loads, and only
        // javascript: URLs are recorded.
        super.loadUrl(url);
    }

    private void page(String script) {
        // Only a leading scheme is removed, so "javascript:ops(7)" and an evaluated "ops(7)" are
        // stored the same way.
        String call = script.replaceFirst("^javascript:", "");
        calls.add(call);
        if (print) System.out.println("page: " + call);
    }
}
