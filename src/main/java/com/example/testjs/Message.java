/*
 * Holds a text entry with the day it was created, formatted day-month-year. When the activity's
 * weather client has data less than an hour old, it also keeps a copy of those weather fields.
 * getLog joins the text and those fields with semicolons, or returns the bare text when no weather
 * was kept.
 */
package com.example.testjs;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class Message {

    private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
    private String name;
    private String text;
    private String date;
    public Weather weather;

    public Message(String name, String text) {
        this.name = name;
        this.text = text;
        this.date = DATE_FORMATTER.format(new Date());
        weather = new Weather();
        try {
            // An empty time string is read as 0, which is older than an hour ago, so weather
            // becomes null. A non-numeric time or a null instance throws and is logged, and
            // weather is left as a Weather with all fields null.
            long weatherEpochSecond = Objects.equals(MainActivity.getInstance().weatherClient.time, "") ? 0L : Long.parseLong(MainActivity.getInstance().weatherClient.time);
            long epochSecond = System.currentTimeMillis() / 1000L;
            long hourAgoSecond = epochSecond - 60 * 60;
            // The comparison is strict: with now at 10000 seconds the cutoff is 6400, so a time of
            // 7000 keeps the weather and 6400 drops it.
            if (weatherEpochSecond > hourAgoSecond) {
                weather.clouds = MainActivity.getInstance().weatherClient.clouds;
                weather.temp = MainActivity.getInstance().weatherClient.temp;
                weather.gust = MainActivity.getInstance().weatherClient.gust;
                weather.humidity = MainActivity.getInstance().weatherClient.humidity;
                weather.deg = MainActivity.getInstance().weatherClient.deg;
                weather.speed = MainActivity.getInstance().weatherClient.speed;
            } else weather = null;
        } catch (Exception e) {
            Log.e("Message", "Message: " + e.getMessage(), e);
        }
    }

    public String getContent() {
        return text;
    }

    public String getDate() {
        return date;
    }

    public String getLog() {
        // Field order is temp, humidity, clouds, speed, deg, gust, for example
        // note;12;80;40;3;180;5.
        if (weather != null)
            return text + ";" + weather.temp + ";" + weather.humidity + ";" + weather.clouds + ";" + weather.speed + ";" + weather.deg + ";" + weather.gust;
        else return text;
    }

    public static class Weather {
        public String clouds;
        public String temp;
        public String gust;
        public String humidity;
        public String deg;
        public String speed;
    }
}
