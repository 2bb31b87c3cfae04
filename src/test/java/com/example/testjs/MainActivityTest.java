/*
 * Covers MainActivity's start-up and the WebView hooks it installs: the first page load, flowering
 * data sent once the page finishes, the permission requests, link handling, the geolocation
 * prompt, two screens opened through the bridge, and shutdown. open() passes a hand-built request
 * to the installed WebViewClient's shouldOverrideUrlLoading, the route a tapped link takes.
 */
package com.example.testjs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.WebResourceRequest;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;

public class MainActivityTest extends AppHarness {

    @Test
    public void startShowsThePageAndSendsFloweringAfterItLoads() throws Exception {
        start();
        // Loads are recorded in order, so the page itself comes first, before any javascript:
        // call.
        assertEquals("file:///android_asset/index.html", page.get(0));
        assertNotNull(last("currentFlower"));
        assertNotNull(last("willFlower"));
        assertTrue(page.indexOf(last("currentFlower")) < page.indexOf(last("willFlower")));
        byte[] html = activity.getAssets().open("index.html").readAllBytes();
        // The bundled page has to call into the bridge registered as "API".
        assertTrue(new String(html, StandardCharsets.UTF_8).contains("API."));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Granting location leads to getPosition('') and a second currentFlower; the next request
        // lists Bluetooth scanning third in its array.
        activity.onRequestPermissionsResult(1001, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
        assertEquals("javascript:getPosition('')", last("getPosition"));
        assertEquals(2, calls("currentFlower").size());
        assertEquals(Manifest.permission.BLUETOOTH_SCAN, shadowOf(activity).getLastRequestedPermission().requestedPermissions[2]);
    }

    /**
     * True means the app handled the URL itself and the WebView does not load it.
     */
    private boolean open(String url) {
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        });
    }

    @Test
    public void linksOpenTheirAppsAndOthersStayInThePage() {
        start();
        shadowOf(activity).clearNextStartedActivities();
        // Web, mail and phone links each start an activity with the matching action and carry the
        // URL unchanged as data.
        String[][] links = {{"https://example.org/key", Intent.ACTION_VIEW}, {"http://example.org", Intent.ACTION_VIEW},
                {"mailto:a@b.ru", Intent.ACTION_SENDTO}, {"tel:+79000000000", Intent.ACTION_DIAL}};
        for (String[] link : links) {
            assertTrue(open(link[0]));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(link[1], started.getAction());
            assertEquals(link[0], started.getDataString());
        }
        // The app's own page URL, fragment included, stays in the WebView: false, and no activity
        // starts.
        assertFalse(open("file:///android_asset/index.html#hive"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pageGeolocationIsGranted() {
        start();
        // A one-element array lets the lambda hand back the allow flag that the chrome client
        // passes to the callback.
        boolean[] granted = {false};
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("file://",
                (origin, allow, retain) -> granted[0] = allow);
        assertTrue(granted[0]);
    }

    @Test
    public void scalesAndContactsScreensOpen() {
        start();
        api.getScales();
        api.getContacts();
        settle();
        // Both screens are answered with an empty string argument.
        assertEquals("javascript:getScales('')", last("getScales"));
        assertEquals("javascript:getContacts('')", last("getContacts"));
    }

    @Test
    public void closingTheAppReleasesBluetoothAndTheCardWithoutAThrow() {
        start();
        // The full pause, stop, destroy sequence must run through even though no device or card
        // was ever connected.
        controller.pause().stop().destroy();
        settle();
        assertTrue(activity.isDestroyed());
    }
}
