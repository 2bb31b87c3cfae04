/*
 * Keeps a fixed catalog of plants, each with flowering dates and nectar and pollen figures, and
 * sends two filtered views of it to the JavaScript side through MainActivity.JSFunc as JSON arrays
 * of string arrays. Soil and region are stored in the activity's shared preferences under the SOIL
 * and REGION keys, and are copied into MainActivity's static currentSoil and currentRegion and
 * into the Settings map. saveVariables handles a change: it stores the pair, sends the currently
 * flowering list as "currentFlower", then the upcoming list as "willFlower", and then reloads the
 * settings. The catalog starts empty and is filled only by addPlant, which the constructor does
 * not call, so until then both sends carry an empty array "[]".
 */
package com.example.testjs;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Constructing an instance needs MainActivity.getInstance() to return an activity whose
 * sharedPreferences is already set up, because the constructor reads from it at once through
 * loadVariables.
 */
public class MyPlants {

    //текущие настройки: почва и регион
    Map<String, Object> Settings;
    //ключи для сохранения и загрузки почвы/региона
    private static final String SOIL = "soil";
    private static final String REGION = "region";
    /**
     * Insertion order is kept here and carries through the filters into the JSON rows. The list is
     * empty until addPlant runs, and each call to addPlant appends the whole catalog again, so
     * calling it twice lists every plant twice.
     */
    private List<Plant> plants = new ArrayList<>();

    /**
     * The order is store, send the current list, send the upcoming list, then reload. The two
     * sends go out before loadVariables rebuilds Settings, so during the sends Settings still
     * holds the previous pair. The static fields, however, are already updated.
     */
    public void saveVariables(String soil, String region) {
        MainActivity.getInstance().editor.putString(SOIL, soil);
        MainActivity.getInstance().editor.putString(REGION, region);
        // Editor.apply writes to disk in the background, but the in-memory preference values
        // change at once. That is why the getString calls in loadVariables at the end read back
        // the pair just stored.
        MainActivity.getInstance().editor.apply();
        // The statics are assigned directly here, ahead of the sends, rather than only through the
        // later loadVariables. The later call reassigns them to the same values.
        MainActivity.currentSoil = soil;
        MainActivity.currentRegion = region;
        currentFlower();
        willFlower();
        loadVariables();
    }

    /**
     * Reads the stored pair into MainActivity's statics and rebuilds Settings from them. A key
     * that was never saved comes back as the empty string, so on a first run both statics and both
     * map values are "".
     */
    public void loadVariables() {
        MainActivity.currentSoil = MainActivity.getInstance().sharedPreferences.getString(SOIL ,"");
        MainActivity.currentRegion = MainActivity.getInstance().sharedPreferences.getString(REGION ,"");
        // A new map replaces the old one on every call, so a reference to a previous Settings map
        // does not see later changes. LinkedHashMap keeps soil ahead of region when the map is
        // iterated or serialized.
        Settings = new LinkedHashMap<>();
        Settings.put(SOIL, MainActivity.currentSoil);
        Settings.put(REGION, MainActivity.currentRegion);
    }

    /**
     * Only the settings are loaded here. The plant list stays empty until addPlant is called
     * separately.
     */
    public MyPlants() {
        loadVariables();
    }

    /**
     * Builds one three-string row per plant that reports willFlowerInNext7Days and sends the rows
     * to the JavaScript function "willFlower". Each row holds the name, the adjusted start value
     * and the unadjusted flowering duration.
     */
    public void willFlower() {
        List<Plant> plants = getWillFlowerInNext7DaysPlants();
        List<String[]> result = new ArrayList<>();
        Gson gson = new Gson();
        for (Plant plant : plants) {
            int adjustment = plant.calculateTotalAdjustment();
            // The adjustment shifts only the start value; the duration in the third column is
            // passed through as Plant reports it.
            int startDate = plant.getFloweringStart() + adjustment;
            // Only an exact zero is lifted to 1. For example, a start of 5 with an adjustment of
            // -5 gives 0 and is sent as "1", while a result of -3 passes through as "-3".
            if (startDate == 0) startDate = 1;
            String[] components = {
                    plant.getName(),
                    String.valueOf(startDate),
                    String.valueOf(plant.getFloweringDuration())
            };
            result.add(components);
        }
        // The result serializes as nested arrays of strings, e.g. [["name","12","20"]], and an
        // empty plant list gives "[]".
        String jsonResult = gson.toJson(result);
        MainActivity.getInstance().JSFunc("willFlower", jsonResult);
    }

    /**
     * Sends one ten-string row per plant that reports isCurrentlyFlowering to the JavaScript
     * function "currentFlower". Numbers are turned into text with String.valueOf, so the receiver
     * gets strings rather than JSON numbers.
     */
    public void currentFlower() {
        List<Plant> plants = getCurrentlyFloweringPlants();
        List<String[]> result = new ArrayList<>();
        Gson gson = new Gson();

        for (Plant plant : plants) {

            // Column positions are fixed: name, days to the end of flowering, nectar and pollen
            // productivity, preferred soil, suitable region, temperature range, adjusted nectar
            // and pollen production, and the reduction field. A receiver that reads these rows by
            // index depends on this exact order.
            String[] components = {
                    plant.getName(),
                    String.valueOf(plant.daysUntilEndOfFlowering()),
                    String.valueOf(plant.getNectarProductivity()),
                    String.valueOf(plant.getPollenProductivity()),
                    plant.getPreferredSoil(),
                    plant.getSuitableRegion(),
                    plant.getTemperatureRange(),
                    String.valueOf(plant.getAdjustedNectarProduction()),
                    String.valueOf(plant.getAdjustedPollenProduction()),
                    plant.reduction
            };
            result.add(components);
        }
        String jsonResult = gson.toJson(result);
        MainActivity.getInstance().JSFunc("currentFlower", jsonResult);
    }

    /**
     * Appends the built-in catalog of 70 plants in the order written. The method does not clear
     * the list first and does not check for duplicates.
     */
    public void addPlant() {

        // Arguments are positional: the name, two date strings written day first (entries such as
        // "31-08" only read that way), two numbers, a soil word, a region word, two numbers and
        // two fractional numbers. How each value is used is decided by the Plant constructor.
        plants.add(new Plant(
                "лещина обыкновенная (орешник)",
                "20-03", "15-04", 40.0, 80.0,
                "чернозём", "средний",
                5.0, 15.0, 0.05, 0.03
        ));

        plants.add(new Plant(
                "галантус (подснежник)",
                "10-03", "10-04", 20.0, 5.0,
                "суглинистая", "средний",
                8.0, 12.0, 0.08, 0.06
        ));

        // This name joins its words with U+2011 non-breaking hyphens, so String.equals against the
        // same text typed with ordinary hyphens returns false. The same holds for the "иван‑чай"
        // entry.
        plants.add(new Plant(
                "мать\u2011и\u2011мачеха обыкновенная",
                "25-03", "20-04", 25.0, 30.0,
                "песчаная", "средний",
                10.0, 14.0, 0.07, 0.04
        ));

        plants.add(new Plant(
                "крокус весенний (шафран)",
                "15-03", "15-04", 45.0, 35.0,
                "суглинистая", "средний",
                10.0, 22.0, 0.09, 0.05
        ));

        // The soil strings in the catalog take four spellings: чернозём, суглинистая, песчаная and
        // глинистая. The region strings take three: северный, средний and южный.
        plants.add(new Plant(
                "ива козья (бредина)",
                "01-04", "20-04", 120.0, 60.0,
                "глинистая", "северный",
                12.0, 18.0, 0.12, 0.08
        ));

        plants.add(new Plant(
                "ива белая",
                "05-04", "25-04", 130.0, 70.0,
                "глинистая", "северный",
                13.0, 19.0, 0.11, 0.07
        ));

        plants.add(new Plant(
                "верба (ива остролистная)",
                "03-04", "22-04", 110.0, 55.0,
                "глинистая", "северный",
                11.0, 17.0, 0.13, 0.09
        ));

        plants.add(new Plant(
                "клён остролистный",
                "20-04", "10-05", 170.0, 90.0,
                "чернозём", "средний",
                15.0, 22.0, 0.10, 0.06
        ));

        plants.add(new Plant(
                "жимолость",
                "05-05", "20-05", 35.0, 30.0,
                "суглинистая", "средний",
                12.0, 22.0, 0.70, 0.65
        ));

        // The catalog is not sorted by date: this July entry sits between May entries. Because the
        // filters keep catalog order, JSON rows are not in chronological order either.
        plants.add(new Plant(
                "монарда",
                "15-07", "15-09", 45.0, 38.0,
                "суглинистая", "средний",
                18.0, 28.0, 0.68, 0.63
        ));

        plants.add(new Plant(
                "черёмуха обыкновенная",
                "16-05", "26-05", 35.0, 25.0,
                "суглинистая", "средний",
                18.0, 26.0, 0.16, 0.12
        ));

        plants.add(new Plant(
                "рябина обыкновенная",
                "28-05", "15-06", 50.0, 40.0,
                "суглинистая", "средний",
                19.0, 27.0, 0.17, 0.13
        ));

        plants.add(new Plant(
                "акация жёлтая (карагана древовидная)",
                "10-06", "30-06", 200.0, 100.0,
                "песчаная", "южный",
                20.0, 28.0, 0.18, 0.14
        ));

        plants.add(new Plant(
                "клевер луговой",
                "10-06", "20-07", 150.0, 80.0,
                "суглинистая", "средний",
                22.0, 30.0, 0.20, 0.15
        ));

        plants.add(new Plant(
                "донник белый",
                "15-06", "15-08", 250.0, 140.0,
                "песчаная", "южный",
                23.0, 32.0, 0.22, 0.17
        ));

        plants.add(new Plant(
                "эспарцет посевной",
                "10-06", "10-07", 200.0, 120.0,
                "суглинистая", "средний",
                24.0, 33.0, 0.21, 0.16
        ));

        plants.add(new Plant(
                "фацелия пижмолистная",
                "01-07", "15-08", 400.0, 180.0,
                "суглинистая", "средний",
                25.0, 34.0, 0.23, 0.18
        ));

        plants.add(new Plant(
                "горчица белая",
                "15-07", "15-08", 90.0, 60.0,
                "песчаная", "южный",
                24.0, 31.0, 0.24, 0.19
        ));

        plants.add(new Plant(
                "гречиха посевная",
                "20-07", "20-08", 90.0, 70.0,
                "суглинистая", "средний",
                26.0, 35.0, 0.25, 0.20
        ));

        plants.add(new Plant(
                "подсолнечник масличный",
                "10-08", "10-09", 40.0, 150.0,
                "чернозём", "южный",
                28.0, 36.0, 0.26, 0.21
        ));

        plants.add(new Plant(
                "кипрей узколистный (иван\u2011чай)",
                "05-07", "15-08", 375.0, 220.0,
                "песчаная", "северный",
                27.0, 35.0, 0.27, 0.22
        ));

        // Some entries share dates or repeat other entries' figures. Each one is still a separate
        // Plant, and each one that passes a filter produces its own row.
        plants.add(new Plant(
                "липа мелколистная",
                "15-07", "30-07", 750.0, 50.0,
                "чернозём", "средний",
                29.0, 38.0, 0.28, 0.23
        ));

        plants.add(new Plant(
                "синяк обыкновенный",
                "20-07", "20-08", 350.0, 210.0,
                "песчаная", "южный",
                28.0, 37.0, 0.29, 0.24
        ));

        plants.add(new Plant(
                "золотарник обыкновенный",
                "10-08", "15-10", 125.0, 80.0,
                "суглинистая", "средний",
                18.0, 24.0, 0.41, 0.36
        ));

        plants.add(new Plant(
                "астра татарская",
                "20-08", "20-10", 100.0, 60.0,
                "суглинистая", "средний",
                17.0, 23.0, 0.42, 0.37
        ));

        plants.add(new Plant(
                "посконник коноплёвый",
                "15-08", "15-10", 220.0, 140.0,
                "суглинистая", "средний",
                19.0, 25.0, 0.43, 0.38
        ));

        plants.add(new Plant(
                "девясил высокий",
                "10-08", "10-09", 150.0, 90.0,
                "чернозём", "средний",
                16.0, 22.0, 0.44, 0.39
        ));

        plants.add(new Plant(
                "очиток видный",
                "01-09", "01-10", 65.0, 40.0,
                "песчаная", "южный",
                20.0, 26.0, 0.45, 0.40
        ));

        plants.add(new Plant(
                "гелениум осенний",
                "15-09", "15-10", 85.0, 55.0,
                "суглинистая", "средний",
                18.0, 24.0, 0.46, 0.41
        ));

        plants.add(new Plant(
                "вереск обыкновенный",
                "01-08", "30-09", 150.0, 90.0,
                "песчаная", "северный",
                18.0, 24.0, 0.77, 0.72
        ));

        plants.add(new Plant(
                "ромашка аптечная",
                "10-06", "30-07", 25.0, 15.0,
                "песчаная", "южный",
                25.0, 33.0, 0.31, 0.26
        ));

        plants.add(new Plant(
                "календула лекарственная",
                "15-06", "15-08", 50.0, 35.0,
                "суглинистая", "средний",
                27.0, 35.0, 0.32, 0.27
        ));

        plants.add(new Plant(
                "зверобой продырявленный",
                "20-06", "20-08", 40.0, 30.0,
                "песчаная", "южный",
                28.0, 36.0, 0.33, 0.28
        ));

        plants.add(new Plant(
                "душица обыкновенная",
                "01-07", "31-08", 60.0, 45.0,
                "песчаная", "южный",
                29.0, 37.0, 0.34, 0.29
        ));

        plants.add(new Plant(
                "чабрец ползучий (тимьян)",
                "10-07", "10-09", 100.0, 70.0,
                "песчаная", "южный",
                30.0, 38.0, 0.35, 0.30
        ));

        plants.add(new Plant(
                "шалфей лекарственный",
                "15-06", "15-08", 120.0, 90.0,
                "суглинистая", "средний",
                28.0, 36.0, 0.36, 0.31
        ));

        plants.add(new Plant(
                "пустырник сердечный",
                "25-06", "25-08", 50.0, 40.0,
                "суглинистая", "средний",
                31.0, 39.0, 0.37, 0.32
        ));

        plants.add(new Plant(
                "тысячелистник обыкновенный",
                "10-06", "10-08", 40.0, 30.0,
                "суглинистая", "средний",
                27.0, 35.0, 0.38, 0.33
        ));

        plants.add(new Plant(
                "пижма обыкновенная",
                "20-07", "20-09", 30.0, 25.0,
                "суглинистая", "средний",
                28.0, 36.0, 0.39, 0.34
        ));

        plants.add(new Plant(
                "валериана лекарственная",
                "01-06", "30-07", 20.0, 15.0,
                "глинистая", "северный",
                26.0, 34.0, 0.40, 0.35
        ));

        plants.add(new Plant(
                "яблоня домашняя",
                "10-05", "25-05", 25.0, 30.0,
                "суглинистая", "средний",
                16.0, 24.0, 0.71, 0.66
        ));

        plants.add(new Plant(
                "груша обыкновенная",
                "15-05", "30-05", 22.0, 28.0,
                "суглинистая", "средний",
                17.0, 25.0, 0.72, 0.67
        ));

        plants.add(new Plant(
                "вишня обыкновенная",
                "09-05", "19-05", 30.0, 35.0,
                "суглинистая", "средний",
                18.0, 26.0, 0.73, 0.68
        ));

        plants.add(new Plant(
                "черешня",
                "09-05", "30-05", 28.0, 32.0,
                "суглинистая", "средний",
                19.0, 27.0, 0.74, 0.69
        ));

        plants.add(new Plant(
                "ежевика сизая",
                "20-06", "20-07", 65.0, 45.0,
                "суглинистая", "средний",
                21.0, 29.0, 0.76, 0.71
        ));

        plants.add(new Plant(
                "крыжовник обыкновенный",
                "15-05", "05-06", 65.0, 45.0,
                "суглинистая", "средний",
                16.0, 24.0, 0.71, 0.66
        ));

        plants.add(new Plant(
                "смородина чёрная",
                "18-05", "08-06", 100.0, 75.0,
                "суглинистая", "средний",
                17.0, 25.0, 0.72, 0.67
        ));

        plants.add(new Plant(
                "малина обыкновенная",
                "15-06", "15-07", 70.0, 50.0,
                "суглинистая", "средний",
                20.0, 28.0, 0.75, 0.70
        ));

        plants.add(new Plant(
                "клевер белый",
                "10-06", "30-07", 100.0, 60.0,
                "суглинистая", "средний",
                20.0, 28.0, 0.56, 0.51
        ));

        plants.add(new Plant(
                "василёк луговой",
                "15-06", "15-08", 80.0, 50.0,
                "суглинистая", "средний",
                21.0, 29.0, 0.57, 0.52
        ));

        plants.add(new Plant(
                "донник жёлтый",
                "20-06", "20-08", 250.0, 140.0,
                "песчаная", "южный",
                23.0, 32.0, 0.58, 0.53
        ));

        plants.add(new Plant(
                "одуванчик лекарственный",
                "05-05", "31-05", 50.0, 40.0,
                "суглинистая", "средний",
                15.0, 22.0, 0.59, 0.54
        ));

        plants.add(new Plant(
                "мята перечная",
                "01-07", "31-08", 120.0, 80.0,
                "суглинистая", "средний",
                24.0, 30.0, 0.60, 0.55
        ));

        plants.add(new Plant(
                "люцерна посевная",
                "10-06", "10-08", 200.0, 110.0,
                "чернозём", "южный",
                25.0, 33.0, 0.61, 0.56
        ));

        plants.add(new Plant(
                "кориандр посевной",
                "15-06", "15-07", 180.0, 90.0,
                "суглинистая", "южный",
                26.0, 34.0, 0.62, 0.57
        ));

        plants.add(new Plant(
                "рапс озимый",
                "25-04", "15-05", 90.0, 70.0,
                "суглинистая", "средний",
                16.0, 24.0, 0.63, 0.58
        ));

        plants.add(new Plant(
                "рапс яровой",
                "10-06", "30-06", 85.0, 65.0,
                "суглинистая", "средний",
                22.0, 30.0, 0.64, 0.59
        ));

        plants.add(new Plant(
                "амарант метельчатый",
                "15-07", "15-10", 75.0, 45.0,
                "чернозём", "южный",
                27.0, 35.0, 0.65, 0.60
        ));

        plants.add(new Plant(
                "боярышник обыкновенный",
                "15-05", "31-05", 80.0, 60.0,
                "суглинистая", "средний",
                18.0, 26.0, 0.66, 0.61
        ));

        plants.add(new Plant(
                "калина обыкновенная",
                "20-05", "10-06", 45.0, 35.0,
                "суглинистая", "средний",
                19.0, 27.0, 0.67, 0.62
        ));

        plants.add(new Plant(
                "рябина черноплодная (арония)",
                "10-05", "30-05", 60.0, 40.0,
                "суглинистая", "средний",
                17.0, 25.0, 0.68, 0.63
        ));

        plants.add(new Plant(
                "липа крупнолистная",
                "20-07", "05-08", 800.0, 60.0,
                "чернозём", "средний",
                30.0, 39.0, 0.69, 0.64
        ));

        plants.add(new Plant(
                "вяз гладкий",
                "15-04", "30-04", 35.0, 25.0,
                "суглинистая", "средний",
                13.0, 20.0, 0.70, 0.65
        ));

        plants.add(new Plant(
                "слива обыкновенная",
                "15-05", "25-05", 32.0, 34.0,
                "суглинистая", "средний",
                17.0, 25.0, 0.72, 0.67
        ));

        plants.add(new Plant(
                "алыча",
                "10-05", "20-05", 29.0, 31.0,
                "суглинистая", "средний",
                18.0, 26.0, 0.75, 0.70
        ));

        plants.add(new Plant(
                "шиповник обыкновенный",
                "15-05", "04-06", 40.0, 35.0,
                "суглинистая", "средний",
                16.0, 25.0, 0.70, 0.65
        ));

        plants.add(new Plant(
                "морковник",
                "10-06", "10-07", 180.0, 160.0,
                "суглинистая", "средний",
                18.0, 28.0, 0.60, 0.55
        ));

        plants.add(new Plant(
                "сныть обыкновенная",
                "25-05", "25-06", 160.0, 140.0,
                "суглинистая", "средний",
                15.0, 25.0, 0.65, 0.60
        ));

        plants.add(new Plant(
                "таволга вязолистная",
                "15-06", "15-07", 200.0, 180.0,
                "суглинистая", "средний",
                17.0, 27.0, 0.62, 0.58
        ));

        // This is the seventieth and last entry.
        plants.add(new Plant(
                "пустырник пятилопастный",
                "15-06", "15-08", 300.0, 250.0,
                "суглинистая", "средний",
                18.0, 30.0, 0.65, 0.60
        ));

    }

    /**
     * A linear scan that returns a new list on every call, in catalog order. The list is empty
     * when the catalog is empty or when no plant reports that it is flowering.
     */
    private List<Plant> getCurrentlyFloweringPlants() {
        List<Plant> currentlyFlowering = new ArrayList<>();
        for (Plant plant : plants) {
            if (plant.isCurrentlyFlowering()) {
                currentlyFlowering.add(plant);
            }
        }
        return currentlyFlowering;
    }

    /**
     * Works the same way as getCurrentlyFloweringPlants but tests willFlowerInNext7Days. A plant
     * can satisfy both tests and then appear in both JSON outputs.
     */
    private List<Plant> getWillFlowerInNext7DaysPlants() {
        List<Plant> willFlowerInNext7Days = new ArrayList<>();
        for (Plant plant : plants) {
            if (plant.willFlowerInNext7Days()) {
                willFlowerInNext7Days.add(plant);
            }
        }
        return willFlowerInNext7Days;
    }
}
