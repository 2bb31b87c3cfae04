/*
 * Checks Plant's flowering window, the day shifts for temperature, soil and region, the scaling of
 * nectar and pollen, and the page round trip that stores soil and region. Plant reads shared
 * statics on MainActivity (todayTimestamp, recentTemps, currentSoil, currentRegion) instead of
 * taking them as arguments. Each test therefore sets those statics before building a Plant, and
 * the @After method restores them so later tests do not inherit them.
 */
package com.example.testjs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class PlantTest extends AppHarness {
    /**
     * Seconds in a day; todayTimestamp counts Unix seconds.
     */
    static final long DAY = 86400;

    @After
    public void resetConditions() {
        MainActivity.todayTimestamp = System.currentTimeMillis() / 1000L;
        MainActivity.recentTemps = 0;
        MainActivity.currentSoil = null;
        MainActivity.currentRegion = null;
    }

    static Plant linden() {
        // Flowers from 01-07 to 15-07 with nectar 10 and pollen 8, on loam in the middle region,
        // with a range of 15 to 25 degrees; per the nectar test, 0.1 and 0.05 are the shares lost
        // per degree outside that range.
        return new Plant("липа", "01-07", "15-07", 10.0, 8.0, Plant.SoilType.LOAM, Plant.Region.MIDDLE, 15.0, 25.0, 0.1, 0.05);
    }

    /**
     * Sets today's conditions, builds a plant preferring the given soil and region, and returns
     * its total shift in days.
     */
    static int adjustment(double temp, String soil, String region, String preferredSoil, String preferredRegion) {
        MainActivity.recentTemps = temp;
        MainActivity.currentSoil = soil;
        MainActivity.currentRegion = region;
        return new Plant("p", "01-07", "15-07", 1, 1, preferredSoil, preferredRegion, 15.0, 25.0, 0.1, 0.1).calculateTotalAdjustment();
    }

    @Test
    public void savedSoilAndRegionRecomputeWhatFlowersNowAndWithinAWeek() {
        // convertToUnixTimestamp takes day-month text, here the 20th of May.
        MainActivity.todayTimestamp = Plant.convertToUnixTimestamp("20-05");
        start();
        api.saveBlossom("{\"soil\":\"суглинистая\",\"region\":\"средний\"}");
        settle();
        assertTrue(last("currentFlower").contains("[\"калина обыкновенная\",\"22\","));
        assertTrue(last("currentFlower").contains("[\"алыча\",\"1\","));
        assertFalse(last("willFlower").contains("калина"));

        // Moving north pushes калина's start past today, so it leaves currentFlower and shows up
        // in willFlower.
        api.saveBlossom("{\"soil\":\"суглинистая\",\"region\":\"северный\"}");
        settle();
        // A plant of the middle region flowers a day later in the north.
        assertFalse(last("currentFlower").contains("калина"));
        assertTrue(last("currentFlower").contains("[\"алыча\",\"2\","));
        assertTrue(last("willFlower").contains("[\"калина обыкновенная\",\"1\",\"21\"]"));
        api.getBlossom();
        settle();
        // getBlossom hands back the last saved settings as the same JSON text.
        assertEquals("javascript:getBlossom('{\"soil\":\"суглинистая\",\"region\":\"северный\"}')", last("getBlossom"));
    }

    @Test
    public void temperatureSoilAndRegionShiftFlowering() {
        String loam = Plant.SoilType.LOAM, clay = Plant.SoilType.CLAY, sandy = Plant.SoilType.SANDY, black = Plant.SoilType.CHERNOZEM;
        String middle = Plant.Region.MIDDLE, north = Plant.Region.NORTH, south = Plant.Region.SOUTH;
        // recentTemps 0 adds no shift, and null soil and region add none either, so the soil and
        // region cases below use 0 to isolate their own shift.
        assertEquals(0, adjustment(0, null, null, loam, middle));
        assertEquals(0, adjustment(20, loam, middle, loam, middle));
        // 20 degrees is inside 15 to 25 and adds nothing; 12, three degrees below, delays by 2
        // days, and 28, three above, brings flowering 2 days forward.
        assertEquals(2, adjustment(12, loam, middle, loam, middle));
        assertEquals(-2, adjustment(28, loam, middle, loam, middle));

        // Soil shifts depend on the current and preferred soil as an ordered pair: loam under a
        // clay-loving plant gives -1, sandy gives -4.
        assertEquals(-1, adjustment(0, loam, middle, clay, middle));
        assertEquals(-4, adjustment(0, sandy, middle, clay, middle));
        assertEquals(-1, adjustment(0, loam, middle, sandy, middle));
        assertEquals(-3, adjustment(0, black, middle, sandy, middle));
        assertEquals(-2, adjustment(0, clay, middle, loam, middle));
        assertEquals(0, adjustment(0, loam, middle, black, middle));
        assertEquals(-2, adjustment(0, sandy, middle, black, middle));

        // Region shifts are not symmetric: a middle-region plant grown north gives +1, while a
        // northern plant grown in the middle gives -2.
        assertEquals(1, adjustment(0, loam, north, loam, middle));
        assertEquals(-2, adjustment(0, loam, south, loam, middle));
        assertEquals(-2, adjustment(0, loam, middle, loam, north));
        assertEquals(-5, adjustment(0, loam, south, loam, north));
        assertEquals(-1, adjustment(0, loam, middle, loam, south));
        assertEquals(-4, adjustment(0, loam, north, loam, south));
    }

    @Test
    public void floweringNowAndWithinSevenDaysIncludeTheirEnds() {
        long start = Plant.convertToUnixTimestamp("01-07");
        // Each row gives a day offset from 01-07, then whether the plant is flowering now and
        // whether it will flower within seven days; both ends, days 0 and 14, count, and only days
        // -6 to -1 count as upcoming.
        long[][] days = {{-7, 0, 0}, {-6, 0, 1}, {-1, 0, 1}, {0, 1, 0}, {14, 1, 0}, {15, 0, 0}};
        for (long[] day : days) {
            MainActivity.todayTimestamp = start + day[0] * DAY;
            Plant plant = linden();
            assertEquals("day " + day[0], day[1] == 1, plant.isCurrentlyFlowering());
            assertEquals("day " + day[0], day[2] == 1, plant.willFlowerInNext7Days());
        }
        MainActivity.todayTimestamp = start + 14 * DAY;
        // Counts days until the end including today: day 14 gives 1, day 0 gives 15, and before
        // the start it gives 0.
        assertEquals(1, linden().daysUntilEndOfFlowering());
        MainActivity.todayTimestamp = start;
        assertEquals(15, linden().daysUntilEndOfFlowering());
        MainActivity.todayTimestamp = start - DAY;
        assertEquals(0, linden().daysUntilEndOfFlowering());
    }

    @Test
    public void nectarAndPollenFallOutsideTheTemperatureRange() {
        MainActivity.recentTemps = 20;
        assertEquals(10.0, linden().getAdjustedNectarProduction(), 0);
        assertEquals(8.0, linden().getAdjustedPollenProduction(), 0);
        MainActivity.recentTemps = 12;
        // 12 degrees is 3 below range: nectar 10 × (1 − 0.1 × 3) = 7.0, pollen 8 × (1 − 0.05 × 3)
        // = 6.8.
        assertEquals(7.0, linden().getAdjustedNectarProduction(), 0);
        assertEquals(6.8, linden().getAdjustedPollenProduction(), 0);
        MainActivity.recentTemps = 28;
        assertEquals(7.0, linden().getAdjustedNectarProduction(), 0);
        MainActivity.recentTemps = -5;
        // At −5 the plant is 20 degrees below range and 1 − 0.1 × 20 is negative, so nectar stops
        // at 0.
        assertEquals(0.0, linden().getAdjustedNectarProduction(), 0);
        assertEquals("10", linden().reduction);
    }
}
