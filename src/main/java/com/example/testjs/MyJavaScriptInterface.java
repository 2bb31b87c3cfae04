/*
 * Exposed to the page as API. WebView runs each @JavascriptInterface method on a background
 * thread, not the main thread. Methods reach app state through MainActivity.getInstance() and
 * answer asynchronously through JSFunc or JSNotify. Bluetooth requests instead set
 * MainActivity.JSBLEFunc, so the reply lines go to the JS function of that name. JSON arguments
 * are parsed by Gson into maps, where every number arrives as a Double and every string as a
 * String.
 */
package com.example.testjs;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;

import java.util.Map;
import java.util.Objects;

public class MyJavaScriptInterface {

    Context mContext;
    private WebView webView;
    private Gson gson;

    public MyJavaScriptInterface(WebView webView, Context c) {
        this.webView = webView;
        mContext = c;
        gson = new Gson();
    }

    @JavascriptInterface
    public void getBoard() {
        // Set before writing, so the reply lines reach the page's getBoard. A reply that arrives
        // after another request has changed JSBLEFunc goes to that newer function.
        MainActivity.JSBLEFunc = "getBoard";
        String request = MainActivity.getInstance().bleManager.requestBuilder("getBoard", "0");
        MainActivity.getInstance().bleManager.writeBT(request);
    }

    @JavascriptInterface
    public void getTermo() {
        MainActivity.JSBLEFunc = "getTermo";
        String request = MainActivity.getInstance().bleManager.requestBuilder("getTermo", "0");
        MainActivity.getInstance().bleManager.writeBT(request);
    }

    @JavascriptInterface
    public void getLog() {
        String messages;
        // With a non-empty macAddress, the page gets the hiveInfo messages of the data set found
        // for that MAC. If no set is found, a new set named Новый улей is created and its messages
        // are sent. Otherwise the page gets getDataSetSummaries for hiveS.
        if (!Objects.equals(MainActivity.macAddress, "")) {
            String id = MainActivity.getInstance().jsonManager.findDataSetIdByMac(MainActivity.macAddress);
            Log.e("JS_ERROR", "getLog: " + MainActivity.macAddress);
            if (id != null) {
                messages = MainActivity.getInstance().jsonManager.getLastMessagesForSet(id, "hiveInfo");
            } else {
                id = MainActivity.getInstance().jsonManager.createDataSet("Новый улей");
                messages = MainActivity.getInstance().jsonManager.getLastMessagesForSet(id, "hiveInfo");
            }
        } else messages = MainActivity.getInstance().jsonManager.getDataSetSummaries("hiveS");
        MainActivity.getInstance().JSFunc("getLog", messages);
    }

    @JavascriptInterface
    public void getGeo() {
        String jsonApiSettings = gson.toJson(MainActivity.getInstance().weatherClient.ApiSettings);
        MainActivity.getInstance().JSFunc("getGeo", jsonApiSettings);
    }

    @JavascriptInterface
    public void getBlossom() {
        String jsonBlossom = gson.toJson(MainActivity.getInstance().myPlants.Settings);
        MainActivity.getInstance().JSFunc("getBlossom", jsonBlossom);
    }

    @JavascriptInterface
    public void getScales() {
        MainActivity.getInstance().JSFunc("getScales", "");
    }

    @JavascriptInterface
    public void getContacts() {
        MainActivity.getInstance().JSFunc("getContacts", "");
    }

    @JavascriptInterface
    public void saveBlossom(String data) {
        // soil and region must be JSON strings; a missing key gives null.
        Map<String, Object> map = gson.fromJson(data, Map.class);
        String soilSelect = (String) map.get("soil");
        String regionSelect = (String) map.get("region");
        MainActivity.getInstance().myPlants.saveVariables(soilSelect, regionSelect);
    }

    @JavascriptInterface
    public void delWeather() {
        // Saving three nulls clears lat, lng and key. The client is then reloaded, the page
        // redraws its weather interface, and a notice follows.
        MainActivity.getInstance().weatherClient.saveVariables(null, null, null);
        MainActivity.getInstance().weatherClient.loadWeather();
        MainActivity.getInstance().JSFunc("setWeatherInterface", "");
        MainActivity.getInstance().JSNotify("info", "Погодный клиент", "Данные удалены");
    }

    @JavascriptInterface
    public void hive(String data) {
        String messages;
        String dataSetId = data;
        // The value 0 creates a new data set and answers with its hiveEdit messages. Any other
        // value is used as an existing id and answered with hiveInfo.
        if (Objects.equals(data, "0")) {
            dataSetId = MainActivity.getInstance().jsonManager.createDataSet("Новый улей");
            messages = MainActivity.getInstance().jsonManager.getLastMessagesForSet(dataSetId, "hiveEdit");
        } else messages = MainActivity.getInstance().jsonManager.getLastMessagesForSet(dataSetId, "hiveInfo");
        MainActivity.getInstance().JSFunc("inHive", messages);
    }

    @JavascriptInterface
    public void deviceConnect(String data) {
        // data is passed straight to connect as the target address.
        MainActivity.getInstance().bleManager.connect(data);
    }

    @JavascriptInterface
    public void deviceDisconnect() {
        MainActivity.getInstance().bleManager.disconnect();
        MainActivity.getInstance().JSNotify("warning", "Соединение прервано", "Отключено от Bluetooth-устройства");
    }

    @JavascriptInterface
    public void saveData(String data) {
        // Numeric fields must be JSON numbers. Gson gives a Double and intValue truncates toward
        // zero, so 2.9 becomes 2. A missing numeric key throws on unboxing, and a quoted number
        // throws a ClassCastException.
        Map<String, Object> map = gson.fromJson(data, Map.class);
        String id = (String) map.get("id");
        String name = (String) map.get("name");
        String mac = (String) map.get("mac");
        String breed = (String) map.get("breed");
        int year = ((Double) map.get("year")).intValue();
        int type = ((Double) map.get("type")).intValue();
        int frames = ((Double) map.get("frames")).intValue();
        int cb = ((Double) map.get("cb")).intValue();
        int ob = ((Double) map.get("ob")).intValue();
        int dry = ((Double) map.get("dry")).intValue();
        int wax = ((Double) map.get("wax")).intValue();
        int honey = ((Double) map.get("honey")).intValue();
        int agressiv = ((Double) map.get("agressiv")).intValue();
        MainActivity.getInstance().jsonManager.saveData(id, name, mac, breed, year, type, frames, cb, ob, dry, wax, honey, agressiv);
    }

    @JavascriptInterface
    public void saveWeather(String data) {
        Map<String, Object> map = gson.fromJson(data, Map.class);
        // lat, lng and key must be JSON strings; a bare number would fail the String cast.
        // fetchWeather then runs with the new values.
        String lat = (String) map.get("lat");
        String lng = (String) map.get("lng");
        String key = (String) map.get("key");
        MainActivity.getInstance().weatherClient.saveVariables(lat, lng, key);
        MainActivity.getInstance().weatherClient.fetchWeather();
    }

    @JavascriptInterface
    public void saveLog(String data) {
        // Later Bluetooth lines go to the page's tech function until another request changes
        // JSBLEFunc.
        MainActivity.JSBLEFunc = "tech";
        Map<String, Object> map = gson.fromJson(data, Map.class);
        String id = (String) map.get("id");
        String text = (String) map.get("text");
        MainActivity.getInstance().jsonManager.saveMessageToSet(id, text);
    }

    @JavascriptInterface
    public void saveCalendar(String data) {
        Map<String, Object> map = gson.fromJson(data, Map.class);
        String id = (String) map.get("id");
        String text = (String) map.get("text");
        String stage = (String) map.get("stage");
        // days is cast to String, so the page must send it quoted.
        String days = (String) map.get("days");
        String type = (String) map.get("type");
        MainActivity.getInstance().jsonManager.saveCalendarToSet(id, text, stage, days, type);
    }

    @JavascriptInterface
    public void delData(String data) {
        MainActivity.getInstance().jsonManager.removeDataSetById(data);
    }

    @JavascriptInterface
    public void deviceScan() {
        // A null adapter does not block the scan. Only an adapter that exists and is off stops it
        // with a notice.
        if (MainActivity.getInstance().bleManager.bluetooth != null && !MainActivity.getInstance().bleManager.bluetooth.isEnabled()) {
            MainActivity.getInstance().JSNotify("info", "Ошибка подключения", "Включите Bluetooth");
            return;
        }
        MainActivity.getInstance().bleManager.startScan();
    }

    @JavascriptInterface
    public void setCard(String data) {
        // The flag is set in both branches. When macAddress is non-empty, the page gets it through
        // setMac and no NFC write starts, so the flag stays set until a later successful write.
        MainActivity.setCard = true;
        if (!Objects.equals(MainActivity.macAddress, "")) {
            MainActivity.getInstance().JSFunc("setMac", MainActivity.macAddress);
            return;
        }
        MainActivity.getInstance().nfcManager.writeMac();

    }

    @JavascriptInterface
    public void NFCWrite() {
        // Starts a write without setting setCard, so a success only produces the notice.
        MainActivity.getInstance().nfcManager.writeMac();
    }

    @JavascriptInterface
    public void sendFunc(String funcName, final String params) {
        // funcName serves both as the request name sent over Bluetooth and as the page function
        // that receives the reply lines.
        MainActivity.JSBLEFunc = funcName;
        String request = MainActivity.getInstance().bleManager.requestBuilder(funcName, params);
        MainActivity.getInstance().bleManager.writeBT(request);
    }

}
