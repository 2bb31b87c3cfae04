/*
 * Stand-in for the weather web service that WeatherApiClient asks (GET /data/2.5/weather), which
 * these machines can't reach. Start it with `java stubs/WeatherStub.java <port>` and point the app
 * at it with -Dweather.url=http://127.0.0.1:<port>/. It answers with the fields that
 * WeatherResponse reads, computed from the request's lat and lon and the time of day.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WeatherStub {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/data/2.5/weather", WeatherStub::weather);
        server.start();
        System.out.println("Weather stand-in on http://127.0.0.1:" + port + "/");
    }

    /**
     * Accepts any non-empty appid and any parseable lat and lon, even out of range, where the real
     * service answers 401 for an unknown key and 400 for bad coordinates.
     */
    private static void weather(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        if (query.getOrDefault("appid", "").isEmpty()) {
            send(exchange, 401, "{\"cod\":401,\"message\":\"Invalid API key\"}");
            return;
        }
        double lat;
        double lon;
        try {
            lat = Double.parseDouble(query.get("lat"));
            lon = Double.parseDouble(query.get("lon"));
        } catch (RuntimeException e) {
            send(exchange, 400, "{\"cod\":\"400\",\"message\":\"wrong latitude or longitude\"}");
            return;
        }
        // Colder towards the poles and in the hemisphere's winter, warmest at 15:00 (local time here).
        double hour = LocalTime.now().toSecondOfDay() / 3600.0;
        double season = Math.cos((LocalDate.now().getDayOfYear() - 196) / 365.25 * 2 * Math.PI) * Math.signum(lat);
        double temp = 22 - Math.abs(lat) * 0.3 + 12 * season + 5 * Math.cos((hour - 15) / 24 * 2 * Math.PI);
        int clouds = (int) Math.abs(Math.round(lat * 37 + lon * 53 + hour * 4)) % 101;
        double speed = 1 + Math.abs(Math.sin(lat + lon + hour)) * 7;
        int deg = (int) Math.abs(Math.round(lon * 10 + hour * 15)) % 360;
        int pressure = (int) Math.round(1013 - Math.abs(lat) * 0.2 + (50 - clouds) * 0.15);
        int humidity = Math.min(100, 40 + clouds / 2);
        String desc = clouds < 15 ? "ясно" : clouds < 50 ? "небольшая облачность" : clouds < 85 ? "облачно с прояснениями" : "пасмурно";
        // Any units value but metric gives Kelvin here, while the real service gives Fahrenheit
        // for imperial; lang is ignored.
        boolean metric = "metric".equals(query.get("units"));
        double shown = metric ? temp : temp + 273.15;
        double feels = shown - speed * 0.7 + (humidity - 50) * 0.02;
        // name holds the coordinates, not a place name as the real service returns.
        String body = String.format(Locale.US, "{\"coord\":{\"lon\":%.4f,\"lat\":%.4f},\"weather\":[{\"description\":\"%s\"}],"
                        + "\"main\":{\"temp\":%.2f,\"feels_like\":%.2f,\"pressure\":%d,\"humidity\":%d},"
                        + "\"wind\":{\"speed\":%.2f,\"deg\":%d,\"gust\":%.2f},\"clouds\":{\"all\":%d},"
                        + "\"name\":\"%.2f, %.2f\",\"cod\":200}",
                lon, lat, desc, shown, feels, pressure, humidity, speed, deg, speed * 1.6, clouds, lat, lon);
        send(exchange, 200, body);
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
