package com.example.testjs;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class WeightSensorManagerTest extends AppHarness {
    final WeightSensorManager scale = new WeightSensorManager();

    JsonObject weigh(String raw, String temperature) {
        scale.setRawData(raw);
        return new Gson().toJsonTree(scale.getWeightInKg(temperature)).getAsJsonObject();
    }

    double weight(String temperature) {
        return weigh("1", temperature).get("currentWeight").getAsDouble();
    }

    @Test
    public void aCallerCalibratesWeighsAndSavesTheTable() throws Exception {
        JsonObject first = weigh("1000", "20");
        assertEquals(1000.0, first.get("currentWeight").getAsDouble(), 0);
        assertEquals(1000.0, first.get("weightDifference").getAsDouble(), 0);
        JsonObject second = weigh("1000", "20");
        assertEquals(0.0, second.get("weightDifference").getAsDouble(), 0);

        scale.performCalibration("0", "1200", "1", "20");
        scale.performCalibration("0", "1000", "1", "10");
        assertEquals(1100.0, weight("15"), 1e-9);
        assertEquals(1000.0, weight("5"), 1e-9);
        assertEquals(1200.0, weight("25"), 1e-9);

        scale.performCalibration("500", "500", "1", "30");
        scale.performCalibration("0", "x", "1", "30");
        JSONObject saved = new JSONObject(scale.saveCorrectionTableToJson());
        JSONArray table = saved.getJSONArray("correctionTable");
        assertEquals(2, table.length());
        assertEquals(10.0, table.getJSONObject(0).getDouble("temperature"), 0);
        assertEquals(1000.0, table.getJSONObject(0).getDouble("correctionFactor"), 0);
        assertEquals(second.get("weighingTimestamp").getAsLong(), saved.getLong("lastWeighingTimestamp"), 1);

        scale.performCalibration("0", "1500", "1", "30");
        assertEquals(1337.5, weight("25"), 1e-6);
        assertEquals(1200.0, weight("20"), 1e-6);

        scale.clearCorrectionTable();
        saved = new JSONObject(scale.saveCorrectionTableToJson());
        assertEquals(0, saved.getJSONArray("correctionTable").length());
        assertEquals(-1, saved.getLong("lastWeighingTimestamp"));
    }

    @Test
    public void unreadableInputWeighsNothingOrAt25Degrees() {
        scale.performCalibration("0", "1000", "1", "20");
        scale.performCalibration("0", "1100", "1", "30");
        assertEquals(1050.0, weight("жарко"), 1e-9);
        assertEquals(0.0, weigh("abc", "20").get("currentWeight").getAsDouble(), 0);
    }
}
