/*
 * Keeps every DataSet in memory, keyed by id, and mirrors each one to its own <id>.json file in
 * the app's private files directory using Gson. The constructor loads all such files once.
 * Creating or changing a set updates it in memory and then rewrites that set's whole file through
 * saveDataSet. Results go back to the page as JSON strings or through MainActivity's JSNotify and
 * JSFunc. Saving a message also sends it to the Bluetooth device through the BLEManager's
 * writeLog.
 */
package com.example.testjs;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class JsonFileManager {
    private Context context;
    /**
     * The query methods read only this map; files are read only at construction.
     */
    private Map<String, DataSet> dataSets; // ID -> DataSet
    private Gson gson;

    public JsonFileManager(Context context) {
        this.context = context;
        this.gson = new Gson();
        this.dataSets = new HashMap<>();
        // Files are loaded only here, so changes made on disk afterwards are not seen by this
        // instance.
        loadAllDataSets();
    }

    // 📌 Удаление JSON-файла
    public boolean removeDataSetById(String id) {
        try {
            // For an unknown id, get returns null and getName throws. The catch turns that into a
            // false result without touching any file.
            String name = dataSets.get(id).getName();
            File file = new File(context.getFilesDir(), id + ".json");
            if (!file.exists()) {
                return false;  // Файла нет, удалять нечего
            }

            // The in-memory entry is dropped only after the file is deleted. If the file is
            // missing or the delete fails, the set stays listed and false is returned.
            boolean deleted = file.delete();  // Удаляем файл
            if (deleted) {
                if (dataSets != null) {
                    dataSets.remove(id);  // Убираем из памяти
                }
                MainActivity.getInstance().JSNotify("info", name, "Улей удален");
                return true;
            }
        } catch (Exception e) {
            Log.e("JsonFileManager", "removeDataSetById: " + e.getMessage());
        }
        return false;
    }

    // 📌 Создание нового набора данных
    public String createDataSet(String name) {
        // A random UUID, so two sets with the same name stay distinct and each gets its own file.
        String id = UUID.randomUUID().toString();

        DataSet newSet = new DataSet(id, name);
        dataSets.put(id, newSet);
        // Takes whatever MainActivity.macAddress holds now, for example the empty string after a
        // disconnect.
        newSet.setMac(MainActivity.macAddress);
        saveDataSet(newSet);

        MainActivity.getInstance().JSNotify("success", name, "Улей создан");
        return id;
    }

    // 📌 Сохранение изменений в существующий набор
    public void saveData(String id, String name, String mac, String breed, int year, int type, int frames, int cb, int ob, int dry, int wax, int honey, int agressiv) {
        try {
            // An unknown id leaves set null, so the first setter throws; the catch logs it and the
            // method neither saves nor notifies. Every field is replaced, not merged.
            DataSet set = dataSets.get(id);
            set.setName(name);
            set.setMac(mac);
            set.setBreed(breed);
            set.setYear(year);
            set.setType(type);
            set.setFrames(frames);
            set.setCb(cb);
            set.setOb(ob);
            set.setDry(dry);
            set.setWax(wax);
            set.setHoney(honey);
            set.setAgressiv(agressiv);

            saveDataSet(set);  // Сохраняем изменения

            MainActivity.getInstance().JSNotify("success", name, "Информация сохранена успешно");
        } catch (Exception e) {
            Log.e("JsonFileManager", "saveData: " + e.getMessage());
        }
    }

    // 📌 Добавление сообщения в набор данных
    public void saveMessageToSet(String id, String content) {
        // Unknown ids are ignored silently. The message is added in memory, where
        // DataSet.addMessage keeps it newest-first with a cap, and written to disk before it goes
        // to the device.
        DataSet set = dataSets.get(id);
        if (set != null) {
            String name = set.getName();
            Message message = new Message(name, content);
            set.addMessage(message);
            saveDataSet(set);

            // writeLog wraps it as a saveLog request and sends nothing when no device is
            // connected. The page is told of success either way.
            MainActivity.getInstance().bleManager.writeLog(message.getLog());

            String jsonMessage = gson.toJson(message);

            MainActivity.getInstance().JSFunc("saveLogSuccess", jsonMessage);
        }
    }

    public void saveCalendarToSet(String id, String text, String stage, String days, String type) {
        DataSet set = dataSets.get(id);
        if (set != null) {
            // The entry is stamped with today's date, and addCalendar keeps only the ten newest.
            // The page gets the type back through saveCalendarSuccess.
            Calendar action = new Calendar(text, stage, days, type);
            set.addCalendar(action);
            saveDataSet(set);
            MainActivity.getInstance().JSFunc("saveCalendarSuccess", type);
        }
    }

    // 📌 Получение данных и последних сообщений для набора данных
    public String getLastMessagesForSet(String id, String command) {
        // Returns null for an unknown id. Otherwise it returns every field of the set, its full
        // message and calendar lists, and the given command echoed back.
        DataSet set = dataSets.get(id);

        Map<String, Object> responseMap = new HashMap<>();
        if (set != null) {

            List<Message> messages = set.getMessages();
            List<Calendar> calendar = set.getCalendar();

            responseMap.put("command", command);
            responseMap.put("id", set.getId());
            responseMap.put("name", set.getName());
            responseMap.put("mac", set.getMac());
            responseMap.put("breed", set.getBreed());
            responseMap.put("year", set.getYear());
            responseMap.put("type", set.getType());
            responseMap.put("frames", set.getFrames());
            responseMap.put("cb", set.getCb());
            responseMap.put("ob", set.getOb());
            responseMap.put("dry", set.getDry());
            responseMap.put("wax", set.getWax());
            responseMap.put("honey", set.getHoney());
            responseMap.put("agressiv", set.getAgressiv());
            responseMap.put("log", messages);
            responseMap.put("calendar", calendar);

            // Every single quote becomes a backslash and a quote; for example, it's comes out as
            // it\'s.
            return gson.toJson(responseMap).replace("'", "\\'");
        }
        return null;
    }

    // 📌 Получение списка всех наборов данных с последними сообщениями
    public String getDataSetSummaries(String command) {
        // Order follows HashMap iteration, not creation order.
        List<Map<String, Object>> summaries = new ArrayList<>();

        for (DataSet set : dataSets.values()) {
            Map<String, Object> summary = new HashMap<>();
            summary.put("id", set.getId());
            summary.put("name", set.getName());
            // The year is sent under the key date.
            summary.put("date", set.getYear());
            summary.put("frames", set.getFrames());
            summary.put("type", set.getType());

            List<Message> messages = set.getMessages();
            if (!messages.isEmpty()) {
                // Index 0 is the newest message because addMessage inserts at the front; ld is
                // present only when a message exists.
                Message lastMessage = messages.get(0);
                summary.put("text", lastMessage.getContent());
                summary.put("ld", lastMessage.getDate());
            } else {
                summary.put("text", "Нет записей в журнал");
            }

            summaries.add(summary);
        }

        Map<String, Object> responseMap = new HashMap<>();
        responseMap.put("command", command);
        responseMap.put("log", summaries);

        // Используем try-catch для безопасности
        try {
            return gson.toJson(responseMap).replace("'", "\\'");
        } catch (Exception e) {
            Log.e("JsonFileManager", "getDataSetSummaries: " + e.getMessage());
            return null;
        }
    }

    // 📌 Поиск ID по MAC-адресу
    public String findDataSetIdByMac(String mac) {
        // Null or blank input returns null before any search, so sets saved with an empty address
        // are never matched by an empty query.
        if (mac == null || mac.trim().isEmpty()) {
            return null;
        }

        for (DataSet set : dataSets.values()) {
            // The comparison is exact and case-sensitive. If several sets share an address, the
            // first one in HashMap order wins.
            if (mac.equals(set.getMac())) {
                return set.getId();
            }
        }
        return null;
    }

    // 📌 Загрузка всех JSON-файлов при создании менеджера
    private void loadAllDataSets() {
        File dir = context.getFilesDir();
        // Only names ending in .json are read. listFiles returns null if the directory cannot be
        // listed, which leaves the map empty.
        File[] files = dir.listFiles((d, name) -> name.endsWith(".json"));

        if (files != null) {
            for (File file : files) {
                try {
                    String json = readFile(file);
                    // The set is keyed by the id inside the JSON, not by the file name. A file
                    // that fails to read or parse is logged and skipped, and the other files still
                    // load.
                    DataSet set = gson.fromJson(json, DataSet.class);
                    if (set != null) {
                        dataSets.put(set.getId(), set);
                    }
                } catch (Exception e) {
                    Log.e("JsonFileManager", "loadAllDataSets: " + e.getMessage());
                }
            }
        }
    }

    // 📌 Сохранение набора данных в файл
    private void saveDataSet(DataSet set) {
        try {
            // Serializes the whole set, messages and calendar included, and overwrites <id>.json.
            // Errors are only logged, so the in-memory change stays even if the write fails.
            String json = gson.toJson(set);
            Log.d("JsonFileManager", "saveDataSet: "+json);
            File file = new File(context.getFilesDir(), set.getId() + ".json");
            writeFile(file, json);
        } catch (Exception e) {
            Log.e("JsonFileManager", "saveDataSet: " + e.getMessage());
        }
    }

    // 📌 Чтение файла
    private String readFile(File file) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Every line gets a trailing newline, including the last; Gson ignores this extra
                // whitespace.
                sb.append(line).append("\n");
            }
        }
        return sb.toString();
    }

    // 📌 Запись файла
    private void writeFile(File file, String content) throws IOException {
        // FileWriter truncates any existing file and writes in the platform default charset.
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(content);
        }
    }
}
