/*
 * A WebView shadow, enabled through @Config(shadows = PageRecorder.class). It appends each loaded
 * URL, and each evaluated script prefixed with "javascript:", to the static LOADED list, then
 * defers to ShadowWebView. Host reads and clears the list on every record.
 */
package jp.co.welrovan.uranatte.fortuneteller.launch;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stands in for the page: keeps every URL loaded and every script evaluated in the WebView.
 */
@Implements(WebView.class)
public class PageRecorder extends ShadowWebView {
    public static final List<String> LOADED = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        LOADED.add(url);
        super.loadUrl(url);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        LOADED.add("javascript:" + script);
        super.evaluateJavascript(script, callback);
    }
}
