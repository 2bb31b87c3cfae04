package com.example.testjs;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeightSensorManager {
    private long rawData; // Сырые данные с весового сенсора
    private List<TemperatureCorrection> correctionTable; // Таблица температурных поправок
    private double previousWeight; // Предыдущий результат измерения массы
    private Long lastWeighingTimestamp; // Дата последнего взвешивания
    private static final String TAG = "WeightSensorManager";

    public WeightSensorManager() {
        correctionTable = new ArrayList<>();
        previousWeight = 0.0;
    }

    // Установить сырые данные с сенсора
    public void setRawData(String rawDataStr) {
        try {
            rawData = Long.parseLong(rawDataStr.trim());
        } catch (NumberFormatException e) {
            Log.e(TAG, "Некорректные сырые данные: " + rawDataStr, e);
            // Unparsable input sets raw data to 0, so the next weight is 0.
            rawData = 0;
        }
    }

    // Получить массу в кг с учетом температурной поправки
    public WeightResult getWeightInKg(String temperatureStr) {
        double temperature;
        try {
            temperature = Double.parseDouble(temperatureStr.trim());
        } catch (NumberFormatException e) {
            Log.e(TAG, "Некорректная температура: " + temperatureStr, e);
            // An unparsable temperature falls back to 25 degrees. A null string is not caught,
            // because trim throws first.
            temperature = 25.0; // значение по умолчанию
        }

        // Выбираем метод интерполяции в зависимости от количества данных в таблице поправок
        double correctionFactor = correctionTable.isEmpty() ? 1.0 :
                correctionTable.size() < 3 ? getCorrectionFactorLinear(temperature) :
                        getCorrectionFactorNonlinear(temperature);

        // Расчет массы в кг: weight = rawData * correctionFactor
        double weight = rawData * correctionFactor;

        // Дельта веса относительно предыдущего взвешивания
        double weightDelta = weight - previousWeight;

        // Обновляем данные о последнем взвешивании
        previousWeight = weight;
        // This is whole Unix seconds, not milliseconds.
        lastWeighingTimestamp = System.currentTimeMillis() / 1000; // Текущее время в секундах

        return new WeightResult(weight, weightDelta, lastWeighingTimestamp);
    }

    // Интерполяция линейная
    private double getCorrectionFactorLinear(double temperature) {
        if (correctionTable.size() < 2) {
            return 1.0; // Если недостаточно данных, то поправка равна 1
        }

        // Находим ближайшие точки для интерполяции
        TemperatureCorrection lower = null;
        TemperatureCorrection upper = null;

        // This scan relies on the table being sorted by ascending temperature. Lower ends as the
        // last entry at or below the temperature, and upper as the first entry above it.
        for (TemperatureCorrection correction : correctionTable) {
            if (correction.temperature <= temperature) {
                lower = correction;
            } else {
                upper = correction;
                break;
            }
        }

        if (lower == null) {
            // Температура ниже минимальной
            return correctionTable.get(0).correctionFactor;
        }

        if (upper == null) {
            // Температура выше максимальной
            return correctionTable.get(correctionTable.size() - 1).correctionFactor;
        }

        // Линейная интерполяция между двумя точками
        double t1 = lower.temperature;
        double t2 = upper.temperature;
        double k1 = lower.correctionFactor;
        double k2 = upper.correctionFactor;

        // Upper is always strictly above the temperature and lower at or below it, so t2 - t1 is
        // never zero. For example, points (20, 1.0) and (30, 1.2) at T = 25 give 1.0 + 5/10 * 0.2
        // = 1.1.
        return k1 + (temperature - t1) / (t2 - t1) * (k2 - k1);
    }

    // Интерполяция нелинейная (полиномиальная квадратичная)
    private double getCorrectionFactorNonlinear(double temperature) {
        if (correctionTable.size() < 3) {
            // Если меньше 3 точек, то используем линейную интерполяцию
            return getCorrectionFactorLinear(temperature);
        }

        // Квадратичная интерполяция по трем ближайшим точкам
        List<TemperatureCorrection> points = findNearestPoints(temperature, 3);

        double x1 = points.get(0).temperature;
        double y1 = points.get(0).correctionFactor;
        double x2 = points.get(1).temperature;
        double y2 = points.get(1).correctionFactor;
        double x3 = points.get(2).temperature;
        double y3 = points.get(2).correctionFactor;

        double d12 = x1 - x2;
        double d23 = x2 - x3;
        // This is zero when any two of the three temperatures coincide. Duplicates are possible
        // because calibration entries are never merged.
        double denominator = (x1 - x3) * d12 * d23;

        // Точки с совпадающими температурами: возвращаемся к линейной интерполяции
        if (Math.abs(denominator) < 1e-10) {
            return getCorrectionFactorLinear(temperature);
        }

        // Коэффициенты параболы a*T^2 + b*T + c, проходящей через три точки
        double a = ((y2 - y1) * x3 + (y1 - y3) * x2 + (y3 - y2) * x1) / denominator;
        double b = (x3 * x3 * (y1 - y2) + x2 * x2 * (y3 - y1) + x1 * x1 * (y2 - y3)) / denominator;
        double c = (x2 * x3 * d23 * y1 + x3 * x1 * (x3 - x1) * y2 + x1 * x2 * d12 * y3) / denominator;

        return a * temperature * temperature + b * temperature + c;
    }

    // Найти ближайшие точки для интерполяции
    private List<TemperatureCorrection> findNearestPoints(double temperature, int count) {
        List<TemperatureCorrection> sortedList = new ArrayList<>(correctionTable);
        // The sort is stable, so points at equal distance keep table order, with the lower
        // temperature first.
        sortedList.sort((a, b) ->
                Double.compare(Math.abs(a.temperature - temperature),
                        Math.abs(b.temperature - temperature)));

        // This is a view of the local copy, so the stored table is untouched. With three or more
        // entries it always holds exactly three points.
        return sortedList.subList(0, Math.min(count, sortedList.size()));
    }

    // Выполнить тарирование (калибровку)
    public void performCalibration(String referenceMass, String rawData,
                                   String massValue, String temperature) {
        try {
            long masterRaw = Long.parseLong(referenceMass.trim());
            long rawOffset = Long.parseLong(rawData.trim());
            double mass = Double.parseDouble(massValue.trim());
            double temp = Double.parseDouble(temperature.trim());

            // Equal raw values would give a zero factor and a zero mass an infinite one, so no
            // entry is added. On a parse failure the table is left unchanged.
            if (rawOffset != masterRaw && mass != 0) {
                // Расчет поправочного коэффициента: K = (rawOffset - masterRaw) / mass
                double correctionFactor = (rawOffset - masterRaw) / mass;

                // Добавление данных в таблицу поправок
                addCorrectionEntry(temp, correctionFactor);

                Log.d(TAG, "Выполнено тарирование: T=" + temp
                        + ", K=" + correctionFactor);
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "Ошибка при тарировании: некорректные входные данные", e);
        }
    }

    // Добавить запись в таблицу поправок
    private void addCorrectionEntry(double temperature, double correctionFactor) {
        TemperatureCorrection correction = new TemperatureCorrection(
                temperature, correctionFactor);
        correctionTable.add(correction);

        // Сортируем таблицу по температуре
        correctionTable.sort((a, b) ->
                Double.compare(a.temperature, b.temperature));
    }

    // Сохранить таблицу поправок и дату последнего взвешивания в JSON
    public String saveCorrectionTableToJson() {
        JSONObject jsonObject = new JSONObject();
        JSONArray tableArray = new JSONArray();

        try {
            // Добавляем каждую запись таблицы поправок
            for (TemperatureCorrection correction : correctionTable) {
                JSONObject correctionObj = new JSONObject();
                correctionObj.put("temperature", correction.temperature);
                correctionObj.put("correctionFactor", correction.correctionFactor);
                tableArray.put(correctionObj);
            }

            jsonObject.put("correctionTable", tableArray);

            // Добавляем дату последнего взвешивания
            if (lastWeighingTimestamp != null) {
                jsonObject.put("lastWeighingTimestamp", lastWeighingTimestamp);
            } else {
                // -1 marks that no weighing has happened since construction or the last clear.
                jsonObject.put("lastWeighingTimestamp", -1);
            }
        } catch (Exception e) {
            Log.e(TAG, "Ошибка при создании JSON", e);
        }

        return jsonObject.toString();
    }

    // Очистить таблицу поправок и данные взвешивания
    public void clearCorrectionTable() {
        // Raw data is kept; only the table and the weighing history are reset.
        correctionTable.clear();
        previousWeight = 0.0;
        lastWeighingTimestamp = null;
    }
}
