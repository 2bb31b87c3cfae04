/*
 * Hosts a full-screen WebView that loads a bundled HTML page, exposes a bridge to it under the
 * name API, and builds the JSON, preference, weather, plant, Bluetooth and NFC helpers that other
 * classes reach through the static instance. Replies go to the page as javascript: URLs loaded on
 * the WebView's thread. Bluetooth bytes posted to the static handler are cut into lines and passed
 * to the JS function named in JSBLEFunc. NFC tags arriving in onNewIntent lead either to stored
 * logs or to a Bluetooth connection. Location permission is requested first, then Bluetooth
 * permissions.
 */
package com.example.testjs;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Objects;

public class MainActivity extends Activity {
    public static long todayTimestamp = System.currentTimeMillis() / 1000L;
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1001;
    private static final int NEARBY_PERMISSION_REQUEST_CODE = 1002;
    private static final String PREF_NAME = "AppSettings";
    /**
     * Set to each activity in onCreate. Message and the JS bridge reach the managers through it,
     * and getInstance returns null until the first onCreate.
     */
    private static MainActivity instance;
    /**
     * Static, so it can be reached without an instance. Every onCreate replaces it with a handler
     * that appends to that activity's sb.
     */
    static Handler handler;
    public static boolean NfcWrite = false;
    /**
     * When true, the next successful NFC write also hands the written MAC to the page's
     * window.setCard, after which the flag is reset.
     */
    public static boolean setCard = false;
    /**
     * Name of the page function that receives each complete Bluetooth line. Bridge methods set it
     * before sending a request.
     */
    public static String JSBLEFunc = "";
    /**
     * Result of NFCManager.fakeMacAddress for the last tag read. When true, a tag shows stored
     * logs instead of starting a connection.
     */
    public static boolean fakeMac = false;
    /**
     * Compared with a tag's MAC to tell whether that device is the one already connected.
     */
    public static String macAddress = "";
    public static double recentTemps;
    public static String currentRegion;
    public static String currentSoil;
    /**
     * Holds Bluetooth text that has not yet reached a line end. The handler is built in onCreate
     * on the main thread and runs there, so sb is only touched from that thread.
     */
    private final StringBuilder sb = new StringBuilder();
    private WebView webView;
    public SharedPreferences sharedPreferences;
    public SharedPreferences.Editor editor;
    public JsonFileManager jsonManager;
    public MyPlants myPlants;
    public WeatherApiClient weatherClient;
    public BLEManager bleManager;
    public NFCManager nfcManager;

    public static MainActivity getInstance() {
        return instance;
    }

    // Экранирует строку для вставки в JS-литерал в одинарных кавычках
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so the backslash added before a quote
        // is not doubled again: a'b\c becomes a\'b\\c.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Starts the chain of location-then-Bluetooth permission requests. The answers arrive in
        // onRequestPermissionsResult.
        requestLocationPermission();

        super.onCreate(savedInstanceState);
        instance = this;

        // Собирает данные Bluetooth до конца строки "\r\n" и передаёт их в JS
        handler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                // Only messages with what == 1 carry data. arg1 is the count of bytes in the copy
                // that the reader sends; they are decoded in the default charset.
                if (msg.what == 1) {
                    byte[] readBuf = (byte[]) msg.obj;
                    String chunk = new String(readBuf, 0, msg.arg1);
                    sb.append(chunk);
                    // For example, with sb holding 12\r\n\r\n3 the loop sends 12, drops the empty
                    // line, and leaves 3 for the next chunk.
                    int eolIndex = sb.indexOf("\r\n");
                    // Each complete line is passed on in order and removed with its "\r\n"; an
                    // empty line is dropped, and text after the last line end waits for more.
                    while (eolIndex >= 0) {
                        String line = sb.substring(0, eolIndex);
                        sb.delete(0, eolIndex + 2);
                        if (eolIndex > 0) BLEDataReceived(line);
                        eolIndex = sb.indexOf("\r\n");
                    }
                }
            }
        };


        // Принудительно скрываем status bar и navigation bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        // requestWindowFeature must run before content is set, or the framework throws. For that
        // reason the layout is attached only after the window setup.
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.WebView);
        WebSettings webSettings = webView.getSettings();
        // Needed both for the page's own script and for the javascript: URLs that JSFunc, JSNotify
        // and BLEDataReceived load.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webView.setWebChromeClient(new GeoWebChromeClient());
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setSupportMultipleWindows(false);
        webView.setBackgroundColor(Color.TRANSPARENT);

        MyJavaScriptInterface jsInterface = new MyJavaScriptInterface(webView, this);
        // Registered before loadUrl because an added interface only becomes visible to pages
        // loaded after it, so the first page already sees window.API.
        webView.addJavascriptInterface(jsInterface, "API");

        // Загружаем HTML с JS
        webView.loadUrl("file:///android_asset/index.html");

        // loadUrl returns at once and the page finishes on a later main-thread turn, so these
        // helpers exist before onPageFinished reads weatherClient and myPlants.
        jsonManager = new JsonFileManager(this);
        sharedPreferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        weatherClient = new WeatherApiClient();
        myPlants = new MyPlants();
        bleManager = new BLEManager(webView, this);
        nfcManager = new NFCManager(this);

        // Устанавливаем WebViewClient для обработки ссылок
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                weatherClient.fetchWeather();
                recentTemps = weatherClient.average;
                myPlants.addPlant();
                myPlants.currentFlower();
                myPlants.willFlower();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the WebView load after handing the URL to another app:
                // web links go out with ACTION_VIEW, mailto with ACTION_SENDTO, and tel with
                // ACTION_DIAL, which fills in the number without calling. Returning false keeps
                // file pages and other schemes here.
                String url = request.getUrl().toString();

                // Если ссылка ведет на https или http, открываем в стандартном браузере
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true; // Отменяем загрузку в WebView
                }

                if (url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    return true;
                } // Все остальные ссылки открываем внутри WebView
                return false;
            }
        });

        // Устанавливаем слушатель для NFC
        if (nfcManager.isNFCAvailable() && nfcManager.isNFCEnabled()) {
            nfcManager.setListener(new NFCManager.NFCListener() {

                @Override
                public void onMacRead(String mac) {
                    // There are three outcomes. If a Bluetooth socket is connected and the tag's
                    // MAC equals macAddress, that device's stored log is shown without
                    // reconnecting. Otherwise a tag flagged by fakeMacAddress closes the link and
                    // shows the stored log. Any other tag starts a connection to its MAC.
                    fakeMac = NFCManager.fakeMacAddress(mac);
                    if (bleManager.clientSocket != null &&
                            bleManager.clientSocket.isConnected() &&
                            Objects.equals(mac, macAddress)) {
                        String id = jsonManager.findDataSetIdByMac(mac);
                        if (id != null) {
                            String messages = jsonManager.getLastMessagesForSet(id, "hiveInfo");
                            webView.loadUrl("javascript:getLog('" + escapeJs(messages) + "')");
                        } else {
                            JSNotify("error", "Ошибка подключения", "Нет улья с этой меткой");
                        }
                    } else {
                        if (!fakeMac) {
                            // A null adapter does not stop the attempt. Only an adapter that
                            // exists and is off returns early with a notice.
                            if (bleManager.bluetooth != null && !bleManager.bluetooth.isEnabled()) {
                                JSNotify("info", "Ошибка подключения", "Включите Bluetooth");
                                return;
                            }
                            bleManager.connect(mac);
                        } else {
                            bleManager.disconnect();
                            String id = jsonManager.findDataSetIdByMac(mac);
                            if (id != null) {
                                String messages = jsonManager.getLastMessagesForSet(id, "hiveInfo");
                                webView.loadUrl("javascript:getLog('" + escapeJs(messages) + "')");
                            } else {
                                JSNotify("error", "Ошибка подключения", "Нет улья с этой меткой");
                            }
                        }
                    }
                }

                @Override
                public void onMacWriteSuccess(String macAddress) {
                    // The parameter shadows the static macAddress, so the page receives the MAC
                    // just written, not the connected one.
                    if (setCard) {
                        try {
                            webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    webView.loadUrl("javascript:window.setCard('" + escapeJs(macAddress) + "')");
                                }
                            });
                        } catch (Exception e) {
                            Log.e("JS_ERROR", "onMacWriteSuccess: " + e.getMessage(), e);
                        }
                        setCard = false;
                    }
                    JSNotify("success", "Карта активирована", "MAC‑адрес записан успешно!");
                    NfcWrite = false;
                }

                @Override
                public void onError(String errorMessage) {
                    JSNotify("error", "Ошибка карты", "Попробуйте еще раз");
                    Log.e("NFCManager", "onError: " + errorMessage);
                }
            });
        }

    }

    /**
     * Запрашивает у пользователя разрешение на определение местоположения.
     */
    private void requestLocationPermission() {
        // If location is missing, the Bluetooth request waits for its result callback, so the two
        // requests run one after the other. If location is already granted, the Bluetooth set is
        // requested now.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Запрашиваем разрешение
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    LOCATION_PERMISSION_REQUEST_CODE);
        } else {
            // Разрешение уже предоставлено, можно продолжить с доступом к Nearby
            requestNearbyPermissions();
        }
    }

    /**
     * Запрашивает разрешения для работы с Nearby, если они не предоставлены.
     */
    private void requestNearbyPermissions() {
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions from Android 12 on.
        String[] nearbyPermissions = {Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT};
        for (String permission : nearbyPermissions) {
            int result = ContextCompat.checkSelfPermission(this, permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                // The whole set is requested once when any one of them is missing.
                ActivityCompat.requestPermissions(this, nearbyPermissions, NEARBY_PERMISSION_REQUEST_CODE);
                break;
            }
        }
    }

    /**
     * Обрабатывает результат запроса разрешений.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // An empty grantResults, which Android passes when the request is interrupted, counts
            // as denied. On a grant, the page is asked for its position with an empty argument,
            // and weather and plant data are refreshed.
            case LOCATION_PERMISSION_REQUEST_CODE:
                // Проверяем, предоставлено ли разрешение на геолокацию
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Теперь запрашиваем разрешение на Nearby
                    requestNearbyPermissions();
                    JSFunc("getPosition", ""); // Вызываем функцию для получения данных
                    weatherClient.fetchWeather();
                    myPlants.currentFlower();
                    myPlants.willFlower();
                }
                break;
            case NEARBY_PERMISSION_REQUEST_CODE:
                // Проверяем, предоставлены ли разрешения на Bluetooth
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        break;
                    }
                }
                break;
        }
    }

    /**
     * Posts to the WebView's thread because loadUrl must run there, while bridge methods call this
     * from a background thread. funcParams gets the same escaping as escapeJs and must not be
     * null, and funcName is inserted as code. For example, getLog with it's loads
     * javascript:getLog('it\'s').
     */
    public void JSFunc(String funcName, String funcParams) {
        String jsonParams = funcParams.replace("\\", "\\\\").replace("'", "\\'");
        try {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:" + funcName + "('" + jsonParams + "')");
                }
            });
        } catch (Exception e) {
            Log.e("JS_ERROR", "JSFunc: " + e.getMessage(), e);
        }
    }

    /**
     * Calls the page's notify with three single-quoted arguments, on the WebView's thread like
     * JSFunc. The shown callers pass fixed text.
     */
    public void JSNotify(String type, String title, String text) {
        try {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:notify('" + type + "','" + title + "','" + text + "')");
                }
            });
        } catch (Exception e) {
            Log.e("JS_ERROR", "JSNotify: " + e.getMessage(), e);
        }
    }

    /**
     * data is captured when the line is posted, but JSBLEFunc is read only when the runnable runs.
     * A request that changes it in between sends this line to the newer function.
     */
    private void BLEDataReceived(String data) {
        try {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    Log.d("JS_ERROR", "BLEDataReceived: " + data);
                    webView.loadUrl("javascript:" + JSBLEFunc + "('" + escapeJs(data) + "')");
                }
            });
        } catch (Exception e) {
            Log.e("JS_ERROR", "BLEDataReceived: " + e.getMessage(), e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Освобождаем ресурсы при уничтожении активности
        if (bleManager != null) {
            bleManager.cleanup();
        }
        if (nfcManager != null) {
            nfcManager.closeConnection();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Intent oldIntent = getIntent();
        setIntent(intent);

        // Only intents that carry an NFC tag reach processTag. The tag extra is then removed from
        // both the new and the previous intent, so neither holds it after processing.
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag != null) {
            nfcManager.processTag(tag); // обрабатываем только если реально NFC
            intent.removeExtra(NfcAdapter.EXTRA_TAG);
            if (oldIntent != null) {
                oldIntent.removeExtra(NfcAdapter.EXTRA_TAG);
            }
        } else {
            setIntent(intent);
        }
    }
}
