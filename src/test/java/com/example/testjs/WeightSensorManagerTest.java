/*
 * Drives WeightSensorManager directly: raw readings are weighed at a temperature against a table
 * of calibrations keyed by temperature, and the table is saved as JSON. Calibrations and weighings
 * share the same instance, so the order of calls in each test matters.
 */
package com.example.testjs;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class WeightSensorManagerTest extends AppHarness {
    final WeightSensorManager scale = new WeightSensorManager();

    WeightResult weigh(String raw, String temperature) {
        scale.setRawData(raw);
        return scale.getWeightInKg(temperature);
    }

    /**
     * Weighing raw "1" returns the correction factor in use at that temperature.
     */
    double weight(String temperature) {
        return weigh("1", temperature).getCurrentWeight();
    }

    @Test
    public void aCallerCalibratesWeighsAndSavesTheTable() throws Exception {
        // Without calibration, raw 1000 weighs 1000, and the first difference equals the weight
        // itself.
        WeightResult first = weigh("1000", "20");
        assertEquals(1000.0, first.getCurrentWeight(), 0);
        assertEquals(1000.0, first.getWeightDifference(), 0);
        WeightResult second = weigh("1000", "20");
        assertEquals(0.0, second.getWeightDifference(), 0);

        scale.performCalibration("0", "1200", "1", "20");
        scale.performCalibration("0", "1000", "1", "10");
        // 15° lies midway between 10° (1000) and 20° (1200), giving 1100, and temperatures outside
        // the table take the nearest end.
        assertEquals(1100.0, weight("15"), 1e-9);
        assertEquals(1000.0, weight("5"), 1e-9);
        assertEquals(1200.0, weight("25"), 1e-9);

        scale.performCalibration("500", "500", "1", "30");
        scale.performCalibration("0", "x", "1", "30");
        scale.performCalibration("0", "1300", "0", "30");
        JSONObject saved = new JSONObject(scale.saveCorrectionTableToJson());
        JSONArray table = saved.getJSONArray("correctionTable");
        // None of the three calibrations above adds an entry.
        assertEquals(2, table.length());
        assertEquals(10.0, table.getJSONObject(0).getDouble("temperature"), 0);
        assertEquals(1000.0, table.getJSONObject(0).getDouble("correctionFactor"), 0);
        assertEquals(second.getWeighingTimestamp(), saved.getLong("lastWeighingTimestamp"), 1);

        scale.performCalibration("0", "1500", "1", "30");
        assertEquals(1337.5, weight("25"), 1e-6);
        assertEquals(1200.0, weight("20"), 1e-6);

        scale.clearCorrectionTable();
        saved = new JSONObject(scale.saveCorrectionTableToJson());
        assertEquals(0, saved.getJSONArray("correctionTable").length());
        // A cleared table also resets the saved timestamp to -1.
        assertEquals(-1, saved.getLong("lastWeighingTimestamp"));
    }

    @Test
    public void unreadableInputWeighsNothingOrAt25Degrees() {
        scale.performCalibration("0", "1000", "1", "20");
        scale.performCalibration("0", "1100", "1", "30");
        // An unreadable temperature counts as 25°, midway between 1000 and 1100.
        assertEquals(1050.0, weight("жарко"), 1e-9);
        assertEquals(0.0, weigh("abc", "20").getCurrentWeight(), 0);
    }
}
