package com.example.testjs;

import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

/**
 * Grants the page's geolocation prompt, so the page can read the position for the weather form.
 */
public class GeoWebChromeClient extends WebChromeClient {
    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        callback.invoke(origin, true, false);
    }
}
