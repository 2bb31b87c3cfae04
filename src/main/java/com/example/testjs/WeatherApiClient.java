/*
 * Gets the current weather for stored coordinates over Retrofit, caches it in MainActivity's
 * SharedPreferences, and sends it as JSON to the page through MainActivity.JSFunc. The constructor
 * reads latitude, longitude and key from preferences, so MainActivity.getInstance() must already
 * have sharedPreferences set. fetchWeather stops if any of the three is empty. Otherwise it
 * reloads the cache and calls the network only when the cache is over an hour old; if not, it
 * resends the cache. The response arrives later in a Retrofit callback, which updates the public
 * fields and a running temperature average, saves them, and sends the result.
 */
package com.example.testjs;

import android.util.Log;

import com.google.gson.Gson;

import java.time.LocalTime;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class WeatherApiClient {
    /**
     * Used unless the system property weather.url is set.
     */
    private static final String BASE_URL = "https://api.openweathermap.org/";
    /**
     * These constants serve both as SharedPreferences keys and as JSON map keys.
     */
    private static final String KEY = "key";
    private static final String LNG = "lng";
    private static final String LAT = "lat";
    private static final String TEMP = "temp";
    private static final String FEELS = "feels";
    private static final String TIME = "time";
    private static final String CLOUDS = "clauds";
    private static final String DESC = "desc";
    private static final String PRESSURE = "pressure";
    private static final String HUMIDITY = "humidity";
    private static final String DEG = "deg";

    private static final String SPEED = "speed";
    private static final String NAME = "name";
    private static final String GUST = "gust";
    /**
     * Stored as the String.valueOf of a double, so loadWeather can parse it back.
     */
    private static final String AVERAGE = "average";
    /**
     * JSON field order follows insertion order. The cloud entry uses the literal key "clouds", not
     * the CLOUDS preference key.
     */
    Map<String, Object> WeatherData;
    /**
     * Rebuilt by loadVariables from the stored latitude, longitude and key.
     */
    Map<String, Object> ApiSettings;
    private final Retrofit retrofit;
    /**
     * Epoch seconds of the last saveWeather.
     */
    public long current;
    private String latitude;
    private String longitude;
    private String apiKey;
    /**
     * Running temperature average, updated in onResponse and saved under AVERAGE.
     */
    public double average = 0;
    public String name;
    public String clouds;
    public String temp;
    public String desc;
    public String pressure;
    public String feels;
    public String humidity;
    public String deg;
    public String speed;
    public String gust;
    /**
     * Epoch seconds of the last save, as a string; "" means never saved, which forces a fetch.
     */
    public String time = "";
    private final WeatherService service;

    // Конструктор клиента с настройкой Retrofit
    public WeatherApiClient() {
        loadVariables();
        // Only logs; fetchWeather repeats this check and refuses to send the request. Absent keys
        // read back as "" from loadVariables.
        if (Objects.equals(latitude, "") || Objects.equals(longitude, "") || Objects.equals(apiKey, "")) {
            Log.w("fetchWeather", "Координаты или ключ не инициализированы");
        }
        // Настройка Retrofit
        retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("weather.url", BASE_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        // Retrofit builds the implementation of the WeatherService interface.
        service = retrofit.create(WeatherService.class);
    }

    // Интерфейс с описанием запроса
    public interface WeatherService {
        /**
         * Each parameter becomes a query parameter; fetchWeather passes "ru" for language and
         * "metric" for units.
         */
        @GET("data/2.5/weather")

        // Метод для получения данных о погоде
        Call<WeatherResponse> getWeather(
                @Query("lat") String lat,
                @Query("lon") String lon,
                @Query("appid") String apiKey,
                @Query("lang") String lang,
                @Query("units") String units
        );

        // Метод для проверки корректности ключа
        @GET("data/2.5/weather")
        Call<Void> checkApiAvailability(
                @Query("lat") String lat,
                @Query("lon") String lon,
                @Query("appid") String apiKey
        );
    }

    /**
     * Absent keys read as "". AVERAGE defaults to "0", and a stored value that is not numeric
     * makes parseDouble throw. This map has no coordinates, unlike the one built after a fetch.
     */
    public void loadWeather() {
        name = MainActivity.getInstance().sharedPreferences.getString(NAME, "");
        clouds = MainActivity.getInstance().sharedPreferences.getString(CLOUDS, "");
        temp = MainActivity.getInstance().sharedPreferences.getString(TEMP, "");
        average = Double.parseDouble(MainActivity.getInstance().sharedPreferences.getString(AVERAGE, "0"));

        desc = MainActivity.getInstance().sharedPreferences.getString(DESC, "");
        pressure = MainActivity.getInstance().sharedPreferences.getString(PRESSURE, "");

        feels = MainActivity.getInstance().sharedPreferences.getString(FEELS, "");
        humidity = MainActivity.getInstance().sharedPreferences.getString(HUMIDITY, "");
        deg = MainActivity.getInstance().sharedPreferences.getString(DEG, "");
        speed = MainActivity.getInstance().sharedPreferences.getString(SPEED, "");
        gust = MainActivity.getInstance().sharedPreferences.getString(GUST, "");
        time = MainActivity.getInstance().sharedPreferences.getString(TIME, "");
        WeatherData = new LinkedHashMap<>();
        WeatherData.put(NAME, name);
        WeatherData.put(TIME, time);
        WeatherData.put(TEMP, temp);
        WeatherData.put(FEELS, feels);
        WeatherData.put("clouds", clouds);
        WeatherData.put(DESC, desc);
        WeatherData.put(PRESSURE, pressure);
        WeatherData.put(HUMIDITY, humidity);
        WeatherData.put(DEG, deg);
        WeatherData.put(SPEED, speed);
        WeatherData.put(GUST, gust);
    }
    /**
     * Must run before fetchWeather, which relies on these three fields.
     */
    public void loadVariables() {
        latitude = MainActivity.getInstance().sharedPreferences.getString(LAT, "");
        longitude = MainActivity.getInstance().sharedPreferences.getString(LNG, "");
        apiKey = MainActivity.getInstance().sharedPreferences.getString(KEY, "");
        ApiSettings = new LinkedHashMap<>();
        ApiSettings.put(LAT, latitude);
        ApiSettings.put(LNG, longitude);
        ApiSettings.put(KEY, apiKey);
    }

    /**
     * apply updates the preferences in memory at once and writes them to disk in the background.
     * The time saved is now, in seconds.
     */
    public void saveWeather() {
        MainActivity.getInstance().editor.putString(NAME, name);
        MainActivity.getInstance().editor.putString(CLOUDS, clouds);
        MainActivity.getInstance().editor.putString(TEMP, temp);
        MainActivity.getInstance().editor.putString(AVERAGE, String.valueOf(average));
        MainActivity.getInstance().editor.putString(DESC, desc);
        MainActivity.getInstance().editor.putString(PRESSURE, pressure);
        MainActivity.getInstance().editor.putString(FEELS, feels);
        MainActivity.getInstance().editor.putString(HUMIDITY, humidity);
        MainActivity.getInstance().editor.putString(DEG, deg);
        MainActivity.getInstance().editor.putString(SPEED, speed);
        MainActivity.getInstance().editor.putString(GUST, gust);

        current = System.currentTimeMillis() / 1000L; // Текущее время в секундах
        time = String.valueOf(current);
        MainActivity.getInstance().editor.putString(TIME, time);
        MainActivity.getInstance().editor.apply();
    }

    /**
     * Stores the values, then reloads the in-memory ones and ApiSettings from them, as MyPlants
     * does; a null is stored as absent and reads back as "". The cached weather's time is
     * cleared, so the next fetch asks for the new place.
     */
    public void saveVariables(String lat, String lng, String api) {
        MainActivity.getInstance().editor.putString(LAT, lat);
        MainActivity.getInstance().editor.putString(LNG, lng);
        MainActivity.getInstance().editor.putString(KEY, api);
        MainActivity.getInstance().editor.putString(TIME, "");
        MainActivity.getInstance().editor.apply();
        loadVariables();
    }

    public void fetchWeather() {
        // Nothing is sent to the page in this case.
        if (Objects.equals(latitude, "") || Objects.equals(longitude, "") || Objects.equals(apiKey, "")) {
            Log.w("fetchWeather", "Координаты или ключ не инициализированы — запрос отменён");
            return;
        }
        // Refreshes the fields and WeatherData from the cache; the else branch below sends that
        // map.
        loadWeather();
        long lastUpdate =  0;
        if (!Objects.equals(time, "")) {
            // An empty time leaves lastUpdate at 0, which makes both gaps true.
            lastUpdate = Long.parseLong(time);
        }
        // Example: now 100000 and last 97000 is 3000 s old, under 3600, so the cached data is sent
        // instead.
        boolean ifHourGap = (lastUpdate < ((System.currentTimeMillis() / 1000L) - 3600));  // Данные старше часа
        boolean ifLongGap = (lastUpdate < ((System.currentTimeMillis() / 1000L) - 86400));  // Данные старше суток

        if (ifHourGap) {
            Log.d("API_REQUEST", "Запрашиваю данные");
            // Asynchronous; ifLongGap and the other captured locals keep their values from before
            // the call.
            service.getWeather(latitude, longitude, apiKey, "ru", "metric").enqueue(new Callback<WeatherResponse>() {
                @Override
                public void onResponse(Call<WeatherResponse> call, Response<WeatherResponse> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        name = response.body().name;
                        clouds = response.body().clouds.all;
                        temp = response.body().main.temp;
                        LocalTime now = LocalTime.now();
                        // After more than a day with no update, the old average is dropped.
                        if (ifLongGap) {
                            average = Double.parseDouble(temp);
                        }
                        // From 11:00 to 15:59 the average moves halfway toward the reading.
                        // Example: 20 and 18 give 19. If the average is more than 5 above the
                        // reading, it first resets, so 20 and 14 give 14.
                        if (now.getHour() >=11 && now.getHour() <=15) {
                            if (average - Double.parseDouble(temp) > 5) {
                            average = Double.parseDouble(temp);
                            }
                            average = (average+Double.parseDouble(temp))/2;
                        }
                        else if (Double.parseDouble(temp) > average) {
                            average = Double.parseDouble(temp);
                        }
                        feels = response.body().main.feels_like;
                        // hPa to millimetres of mercury, e.g. 1013 × 0.7500615 ≈ 759.8 → "760".
                        pressure = String.valueOf(Math.round(response.body().main.pressure * 0.7500615));
                        humidity = response.body().main.humidity;
                        deg = response.body().wind.deg;
                        speed = response.body().wind.speed;
                        gust = response.body().wind.gust;
                        // Only the first weather entry's description is used.
                        desc = response.body().weather[0].description;

                        // saveWeather stamps a new time before the map is built, so the JSON
                        // carries it.
                        saveWeather();

                        WeatherData = new LinkedHashMap<>();
                        // Unlike the cached map, this one includes the coordinates.
                        WeatherData.put(LAT, latitude);
                        WeatherData.put(LNG, longitude);
                        WeatherData.put(TIME, time);
                        WeatherData.put(NAME, name);
                        WeatherData.put(TEMP, temp);
                        WeatherData.put(FEELS, feels);
                        WeatherData.put("clouds", clouds);
                        WeatherData.put(DESC, desc);
                        WeatherData.put(PRESSURE, pressure);
                        WeatherData.put(HUMIDITY, humidity);
                        WeatherData.put(DEG, deg);
                        WeatherData.put(SPEED, speed);
                        WeatherData.put(GUST, gust);

                        Gson gson = new Gson();

                        // Преобразование Map в JSON
                        String jsonString = gson.toJson(WeatherData);
                        // Calls the page's setWeatherInterface with the JSON string.
                        MainActivity.getInstance().JSFunc("setWeatherInterface", jsonString);

                    } else {
                        String errorMessage = (response.errorBody() != null) ?
                                response.errorBody().toString() : "Нет данных";
                        // Nothing is sent to the page on an HTTP error; the status is only logged.
                        Log.e("API_REQUEST", "Ошибка HTTP " + response.code() + ": " + errorMessage);
                    }
                }

                @Override
                public void onFailure(Call<WeatherResponse> call, Throwable t) {
                    // The page gets a warning, then weatherWrong with only the coordinates.
                    MainActivity.getInstance().JSNotify("warning","Нет доступа к погоде", "Проверьте подключение");
                    Log.e("API_REQUEST", "Ошибка сети: " + t.getMessage());

                    WeatherData = new LinkedHashMap<>();
                    WeatherData.put(LAT, latitude);
                    WeatherData.put(LNG, longitude);
                    Gson gson = new Gson();

                    // Преобразование Map в JSON
                    String jsonString = gson.toJson(WeatherData);
                    MainActivity.getInstance().JSFunc("weatherWrong", jsonString);
                }
            });
        } else {
            // Cache is under an hour old: resend the map loadWeather built, with no request.
            Gson gson = new Gson();

            // Преобразование Map в JSON
            String jsonString = gson.toJson(WeatherData);
            MainActivity.getInstance().JSFunc("setWeatherInterface", jsonString);
            Log.d("API_REQUEST", "Вывожу текущие данные" + jsonString);
        }
    }

    // Класс для ответа
    public static class WeatherResponse {
        /**
         * Gson fills these fields by matching JSON names; numeric JSON values are read into the
         * String fields as text.
         */
        public Main main;
        public Wind wind;
        public Weather[] weather;

        public String name;
        public Clouds clouds;

        public static class Main {
            public String temp;
            /**
             * Named to match the JSON key exactly.
             */
            public String feels_like;
            /**
             * A Double because it is multiplied during conversion.
             */
            public Double pressure;
            public String humidity;
        }


        public static class Wind {
            public String speed;
            public String gust;
            public String deg;
        }

        public static class Clouds {
            public String all; // облачность в %
        }

        public static class Weather {
            public String description;
        }
    }
}
