/*
 * Checks the hive records that the page manages through the API bridge: creating, editing,
 * deleting and listing hives, capping their log and calendar lists, and adding weather to a log
 * entry. Page calls are read back from AppHarness's recording. json() turns the quoted argument of
 * a recorded javascript: call into a Gson object, so tests compare fields rather than whole
 * strings. Each hive is kept as <id>.json in the activity's files directory, so a restarted
 * activity still finds it.
 */
package com.example.testjs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;

import org.junit.Test;

public class HiveTest extends AppHarness {
    /**
     * A full hive record with a %s slot for the id; every field here is expected back unchanged
     * after a restart.
     */
    static final String DATA = "{\"id\":\"%s\",\"name\":\"Липовый\",\"mac\":\"00:11:22:AA:BB:CC\",\"breed\":\"карника\",\"year\":2024,"
            + "\"type\":10,\"frames\":12,\"cb\":4,\"ob\":3,\"dry\":2,\"wax\":1,\"honey\":5,\"agressiv\":1}";

    static JsonObject json(String call) {
        // Takes the text after the first (' up to the final ') and undoes the \' escaping so the
        // JSON parses; for javascript:f('{}') the (' is at index 12, so substring(14, 16) gives
        // {}.
        String argument = call.substring(call.indexOf("('") + 2, call.length() - 2).replace("\\'", "'");
        return new Gson().fromJson(argument, JsonObject.class);
    }

    /**
     * Opens an existing hive by id; the id "0" creates a new one instead, which is how newHive()
     * works.
     */
    JsonObject open(String id) {
        api.hive(id);
        settle();
        return json(last("inHive"));
    }

    @Test
    public void hiveListSummarisesEachHiveAndAConnectedMacOpensItsHive() {
        start();
        String id = newHive();
        newHive();
        api.saveLog("{\"id\":\"" + id + "\",\"text\":\"осмотр\"}");
        api.getLog();
        settle();
        // The list form, command hiveS, has one summary per hive: the logged hive shows its last
        // entry's text and an ld field, the other a placeholder text and no ld.
        JsonObject list = json(last("getLog"));
        assertEquals("hiveS", list.get("command").getAsString());
        assertEquals(2, list.getAsJsonArray("log").size());
        for (Object o : list.getAsJsonArray("log")) {
            JsonObject hive = (JsonObject) o;
            boolean logged = hive.get("id").getAsString().equals(id);
            assertEquals(logged ? "осмотр" : "Нет записей в журнал", hive.get("text").getAsString());
            assertEquals(logged, hive.has("ld"));
        }

        // With a connected address, getLog answers with a single hive (hiveInfo) instead of the
        // list.
        MainActivity.macAddress = "00:11:22:AA:BB:CC";
        api.getLog();
        api.getLog();
        settle();
        JsonObject hive = json(last("getLog"));
        assertEquals("hiveInfo", hive.get("command").getAsString());
        assertEquals("Новый улей", hive.get("name").getAsString());
        assertEquals("00:11:22:AA:BB:CC", hive.get("mac").getAsString());
        // Two notices came from newHive, so the two getLog calls added only one between them: the
        // first made the default-named hive for this address, and the second found it again.
        assertEquals(3, calls("notify").size());
    }

    @Test
    public void aHiveIsCreatedEditedKeptAfterARestartAndDeleted() {
        start();
        String id = newHive();
        // A new hive opens straight in edit mode, and its file exists at once.
        assertEquals("hiveEdit", json(last("inHive")).get("command").getAsString());
        assertEquals("javascript:notify('success','Новый улей','Улей создан')", last("notify"));
        File file = new File(activity.getFilesDir(), id + ".json");
        assertTrue(file.exists());

        api.saveData(String.format(DATA, id));
        settle();
        assertEquals("javascript:notify('success','Липовый','Информация сохранена успешно')", last("notify"));
        api.saveData(String.format(DATA, "unknown"));
        settle();
        // Saving under an unknown id gives no notice: the two counted are the create and the first
        // save.
        assertEquals(2, calls("notify").size());

        // A full shutdown and a fresh start() build a new activity, so the hive can only come back
        // from its file.
        controller.pause().stop().destroy();
        start();
        JsonObject hive = open(id);
        assertEquals("hiveInfo", hive.get("command").getAsString());
        JsonObject saved = new Gson().fromJson(String.format(DATA, id), JsonObject.class);
        // Each saved field is compared as a JsonElement, with the field name as the failure
        // message.
        for (String field : saved.keySet()) assertEquals(field, saved.get(field), hive.get(field));
        assertEquals(new JsonArray(), hive.get("log"));
        assertEquals(new JsonArray(), hive.get("calendar"));

        api.delData("unknown");
        settle();
        // start() cleared the recording, so null means that deleting an unknown id sent no notice
        // at all.
        assertNull(last("notify"));
        api.delData(id);
        settle();
        assertEquals("javascript:notify('info','Липовый','Улей удален')", last("notify"));
        assertFalse(file.exists());
        api.getLog();
        settle();
        assertEquals(0, json(last("getLog")).getAsJsonArray("log").size());
    }

    @Test
    public void logKeepsTheNewestTwentyAndCalendarTheNewestTen() {
        start();
        String id = newHive();
        for (int i = 1; i <= 21; i++) api.saveLog("{\"id\":\"" + id + "\",\"text\":\"запись " + i + "\"}");
        for (int i = 1; i <= 11; i++) {
            api.saveCalendar("{\"id\":\"" + id + "\",\"text\":\"работа " + i + "\",\"stage\":\"1\",\"days\":\"" + i + "\",\"type\":\"t" + i + "\"}");
        }
        settle();
        // Of 21 entries the newest 20 are kept, newest first, so entry 1 is dropped and entry 2
        // ends the list; the calendar keeps 10 of 11 the same way, its last kept entry having days
        // 2.
        assertEquals("запись 21", json(last("saveLogSuccess")).get("text").getAsString());
        // saveCalendarSuccess receives the entry's type value, not its text.
        assertEquals("javascript:saveCalendarSuccess('t11')", last("saveCalendarSuccess"));
        JsonObject hive = open(id);
        JsonArray log = hive.getAsJsonArray("log");
        JsonArray calendar = hive.getAsJsonArray("calendar");
        assertEquals(20, log.size());
        assertEquals("запись 21", log.get(0).getAsJsonObject().get("text").getAsString());
        assertEquals("запись 2", log.get(19).getAsJsonObject().get("text").getAsString());
        assertEquals(10, calendar.size());
        assertEquals("работа 11", calendar.get(0).getAsJsonObject().get("text").getAsString());
        assertEquals("2", calendar.get(9).getAsJsonObject().get("days").getAsString());
        api.saveLog("{\"id\":\"unknown\",\"text\":\"x\"}");
        settle();
        // A log entry for an unknown id gets no success call, so the count stays at the 21 from
        // above.
        assertEquals(21, calls("saveLogSuccess").size());
    }

    @Test
    public void weatherIsAttachedToALogEntryOnlyWhenUnderAnHourOld() {
        start();
        // No weather settings: nothing was fetched, so nothing is attached.
        Message message = new Message("Липовый", "fed");
        assertNull(message.weather);
        assertEquals("fed", message.getLog());

        // Message is given no client, yet its text follows these fields, so it reads the
        // activity's client on its own.
        WeatherApiClient weather = activity.weatherClient;
        weather.temp = "21";
        weather.humidity = "60";
        weather.clouds = "40";
        weather.speed = "3";
        weather.deg = "180";
        weather.gust = "5";
        long now = System.currentTimeMillis() / 1000L;
        // time holds Unix seconds as a string: 3590 s old is within the hour and appends temp,
        // humidity, clouds, speed, deg and gust joined by ';', while 3610 s old leaves the text as
        // it was.
        weather.time = String.valueOf(now - 3590);
        assertEquals("fed;21;60;40;3;180;5", new Message("Липовый", "fed").getLog());
        weather.time = String.valueOf(now - 3610);
        assertEquals("fed", new Message("Липовый", "fed").getLog());
    }
}
