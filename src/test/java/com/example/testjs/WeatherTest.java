/*
 * Checks the weather feature end to end against an OkHttp MockWebServer: settings saved through
 * the page bridge make the client ask the server, and the reading reaches the page as a
 * javascript: call whose payload the assertions pin field by field. Each test starts the server
 * and sets weather.url to its address before start(), so the activity's client sends its requests
 * there; the property is cleared and the server shut down afterwards. Responses are enqueued
 * before the call that makes the request, because MockWebServer answers queued responses in order.
 * Restarting the activity checks what survives a new launch: the saved settings and reading, or
 * nothing after a delete.
 */
package com.example.testjs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WeatherTest extends AppHarness {
    static final String BODY = "{\"name\":\"Москва\",\"main\":{\"temp\":17.5,\"feels_like\":16.1,\"pressure\":1013,\"humidity\":60},"
            + "\"wind\":{\"speed\":3.2,\"deg\":180,\"gust\":5.4},\"clouds\":{\"all\":40},\"weather\":[{\"description\":\"облачно\"}]}";
    static final String SETTINGS = "{\"lat\":\"55.75\",\"lng\":\"37.61\",\"key\":\"k\"}";
    MockWebServer server = new MockWebServer();

    @Before
    public void pointTheClientAtTheServer() throws Exception {
        server.start();
        // Must follow server.start(), because the URL carries the port the server picked.
        System.setProperty("weather.url", server.url("/").toString());
    }

    @After
    public void stop() throws Exception {
        System.clearProperty("weather.url");
        server.shutdown();
    }

    @Test
    public void savedSettingsFetchTheWeatherOnceAnHourAndAreKept() throws Exception {
        start();
        // With no saved settings, starting the activity sends no request.
        assertEquals(0, server.getRequestCount());
        server.enqueue(new MockResponse().setBody(BODY));
        api.saveWeather(SETTINGS);
        await("setWeatherInterface", 1);
        RecordedRequest request = server.takeRequest();
        assertEquals("/data/2.5/weather?lat=55.75&lon=37.61&appid=k&lang=ru&units=metric", request.getPath());
        // The time field is read back from the client, so the assertion does not depend on the
        // clock.
        assertEquals("javascript:setWeatherInterface('{\"lat\":\"55.75\",\"lng\":\"37.61\",\"time\":\"" + activity.weatherClient.time
                + "\",\"name\":\"Москва\",\"temp\":\"17.5\",\"feels\":\"16.1\",\"clouds\":\"40\",\"desc\":\"облачно\","
                + "\"pressure\":\"760\",\"humidity\":\"60\",\"deg\":\"180\",\"speed\":\"3.2\",\"gust\":\"5.4\"}')", last("setWeatherInterface"));

        // A second fetch within the hour keeps the count at 1 and the page still shows the first
        // reading, so no new request is made.
        activity.weatherClient.fetchWeather();
        settle();
        assertEquals(1, server.getRequestCount());
        assertTrue(last("setWeatherInterface").contains("\"temp\":\"17.5\",\"feels\":\"16.1\""));

        // A full teardown and a fresh start stand for a new launch, and the stored reading is
        // reused without a request.
        controller.pause().stop().destroy();
        start();
        assertEquals(1, server.getRequestCount());
        // The first reading after a day without data is the average, whatever the hour.
        assertEquals(17.5, MainActivity.recentTemps, 0);
        api.getGeo();
        settle();
        // getGeo hands back the saved settings exactly as they were sent, key included.
        assertEquals("javascript:getGeo('" + SETTINGS + "')", last("getGeo"));

        // New coordinates within the hour ask at once, for the new place.
        server.enqueue(new MockResponse().setBody(BODY.replace("Москва", "Тула")));
        api.saveWeather("{\"lat\":\"54.19\",\"lng\":\"37.62\",\"key\":\"k\"}");
        await("setWeatherInterface", 2);
        assertEquals(2, server.getRequestCount());
        assertEquals("/data/2.5/weather?lat=54.19&lon=37.62&appid=k&lang=ru&units=metric", server.takeRequest().getPath());
        assertTrue(last("setWeatherInterface").contains("\"name\":\"Тула\""));
        api.getGeo();
        settle();
        assertEquals("javascript:getGeo('{\"lat\":\"54.19\",\"lng\":\"37.62\",\"key\":\"k\"}')", last("getGeo"));
    }

    @Test
    public void anUnreachableServiceIsReported() throws Exception {
        // Stopping the server before start makes the request fail with a connection error, not an
        // HTTP status.
        server.shutdown();
        start();
        api.saveWeather(SETTINGS);
        await("weatherWrong", 1);
        assertEquals("javascript:notify('warning','Нет доступа к погоде','Проверьте подключение')", last("notify"));
        // The failure payload carries only the coordinates, without the key.
        assertEquals("javascript:weatherWrong('{\"lat\":\"55.75\",\"lng\":\"37.61\"}')", last("weatherWrong"));
    }

    @Test
    public void deletedSettingsClearThePageAndAskNothing() throws Exception {
        server.enqueue(new MockResponse().setBody(BODY));
        start();
        api.saveWeather(SETTINGS);
        await("setWeatherInterface", 1);
        api.delWeather();
        settle();
        assertEquals("javascript:setWeatherInterface('')", last("setWeatherInterface"));
        assertEquals("javascript:notify('info','Погодный клиент','Данные удалены')", last("notify"));
        controller.pause().stop().destroy();
        start();
        assertEquals(1, server.getRequestCount());
        // After the delete, a fresh launch neither asks the server nor calls setWeatherInterface.
        assertNull(last("setWeatherInterface"));
    }
}
