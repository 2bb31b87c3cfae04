package com.example.testjs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity under Robolectric as Android would, plays the WebView (the page finishes
 * loading), records every javascript: call that Java makes on the page, and hands out the "API"
 * bridge object. Used by the tests and by the start command (Start).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.PageShadow.class)
public abstract class AppHarness {
    static final List<String> page = Collections.synchronizedList(new ArrayList<>());
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView webView;
    MyJavaScriptInterface api;

    @Implements(WebView.class)
    public static class PageShadow extends ShadowWebView {
        @Implementation
        protected void loadUrl(String url) {
            super.loadUrl(url);
            page.add(url);
        }
    }

    /** Creates the activity, finishes the page load and waits for the work that started. */
    void start() {
        MainActivity.macAddress = "";
        MainActivity.NfcWrite = false;
        MainActivity.setCard = false;
        MainActivity.JSBLEFunc = "";
        page.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.WebView);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/index.html");
        api = (MyJavaScriptInterface) shadowOf(webView).getJavascriptInterface("API");
        settle();
    }

    /** Runs the main looper until no page call has come for a while (threads included). */
    static void settle() {
        int seen = -1;
        for (int quiet = 0; quiet < 6; ) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            if (page.size() == seen) quiet++;
            else {
                quiet = 0;
                seen = page.size();
            }
        }
    }

    /** Waits (10 s at most) for the page to have had count calls of a function, then settles. */
    static void await(String function, int count) throws InterruptedException {
        for (int i = 0; i < 200 && calls(function).size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        settle();
    }

    /** Creates a hive as the page's "new hive" control does and returns its id. */
    String newHive() {
        api.hive("0");
        settle();
        return last("inHive").replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");
    }

    /** The page calls (javascript: URLs) of one function, in order. */
    static List<String> calls(String function) {
        List<String> found = new ArrayList<>();
        synchronized (page) {
            for (String call : page) if (call.startsWith("javascript:" + function + "(")) found.add(call);
        }
        return found;
    }

    static String last(String function) {
        List<String> found = calls(function);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }
}
