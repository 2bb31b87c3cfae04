/*
 * Models one honey plant: its nectar and pollen yield, its flowering window and its temperature,
 * soil and region needs. The temperature is read once from MainActivity.recentTemps when the plant
 * is built. Soil, region and today's timestamp are read from MainActivity's static fields on every
 * call. Temperature, soil and region each give a shift in days, and calculateTotalAdjustment adds
 * them up. The flowering checks move both window ends by that sum and compare them with
 * MainActivity.todayTimestamp. The yield getters cut nectar or pollen in proportion to how far the
 * temperature falls outside baseTemp..maxTemp.
 */
package com.example.testjs;

import android.util.Log;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;

class Plant  {
    // Основные свойства
    private final String name;
    private final double nectarProductivity;
    private final double pollenProductivity;

    // Условия цветения(начало и конец)
    private final long floweringStartTimestamp;
    /**
     * Epoch seconds at local midnight of the given day, in the year that was current when
     * convertToUnixTimestamp ran.
     */
    private final long floweringEndTimestamp;
    // Требования к почве
    private final String preferredSoil;
    // Регион произрастания
    private final String suitableRegion;
    // Температурный режим
    private final double baseTemp;
    private final double maxTemp;
    /**
     * A reading of exactly 0 is treated as "no reading" by isTemperatureSuitable and
     * calculateTemperatureAdjustment, so it never lowers yield or shifts flowering.
     */
    private double currentTemp = 0;
    private final double nectarReductionRate;
    private final double pollenReductionRate;
    /**
     * The nectar reduction rate as a whole percentage string, e.g. 0.05 × 100 = 5 → "5".
     */
    public String reduction = "";
    // Конструктор
    public Plant(
            String name,
            String floweringStart, String floweringEnd,
            double nectarProductivity, double pollenProductivity,
            String preferredSoil,
            String region,
            double baseTemp, double maxTemp,
            double nectarReductionRate, double pollenReductionRate) {
        this.name = name;
        // The strings must be day-month only, like "01-06", because the parser appends the year
        // itself; any other form throws and the constructor fails.
        this.floweringStartTimestamp = convertToUnixTimestamp(floweringStart);
        this.floweringEndTimestamp = convertToUnixTimestamp(floweringEnd);
        this.nectarProductivity = nectarProductivity;
        this.pollenProductivity = pollenProductivity;
        this.preferredSoil = preferredSoil;
        this.suitableRegion = region;
        this.baseTemp = baseTemp;
        this.maxTemp = maxTemp;
        // Only a snapshot; later changes to recentTemps are not seen by this instance.
        this.currentTemp = MainActivity.recentTemps;
        this.nectarReductionRate = nectarReductionRate;
        this.pollenReductionRate = pollenReductionRate;
        reduction = String.valueOf(Math.round(nectarReductionRate * 100));
    }

    // Геттеры
    public String getName() {
        return name;
    }
    public double getNectarProductivity() {
        return nectarProductivity;
    }
    public double getPollenProductivity() {
        return pollenProductivity;
    }
    public String getPreferredSoil() {
        return preferredSoil;
    }
    public String getSuitableRegion() {
        return suitableRegion;
    }
    // Проверка температурного режима
    public boolean isTemperatureSuitable() {
        if (currentTemp ==0) {return  true; }
        return currentTemp >= baseTemp && currentTemp <= maxTemp;
    }
    // Расчёт скорректированной нектароносности
    public double getAdjustedNectarProduction() {
        // Deviation outside the range times the rate, capped at 1 so the result never goes below
        // zero. Example: base 10, max 30, temp 6, rate 0.05 gives deviation 4, factor 0.2, and
        // yield 100 → 80.0, rounded to two decimals.
        if (isTemperatureSuitable()) return nectarProductivity;
        double temperatureFactor = (currentTemp < baseTemp)
                ? baseTemp - currentTemp
                : currentTemp - maxTemp;
        double reductionFactor = Math.min(temperatureFactor * nectarReductionRate, 1.0);
        return Math.round((nectarProductivity * (1 - reductionFactor))*100)/100.0;
    }
    // Количество дней цветения
    public int getFloweringDuration() {
       // Seconds between the two midnights, rounded to whole days (a daylight-saving change makes a
       // day an hour shorter or longer), e.g. 01-06 to 11-06 gives 10. Negative if the end string
       // is earlier than the start.
       return Math.toIntExact(Math.round((floweringEndTimestamp - floweringStartTimestamp) / 86400.0));
    }
    // День начала цветения от Сегодня
    public int getFloweringStart() {
         // Integer division truncates toward zero, so a start 36 hours ahead gives 1, and a start
         // already past gives a negative count.
         return  Math.toIntExact((floweringStartTimestamp - MainActivity.todayTimestamp) / 86400);
    }

    // Расчёт пыльцепродуктивности
    public double getAdjustedPollenProduction() {
        if (isTemperatureSuitable()) return pollenProductivity;
        double temperatureFactor = (currentTemp < baseTemp)
                ? baseTemp - currentTemp
                : currentTemp - maxTemp;
        // Same scheme as nectar, but with the pollen rate. Example: temp 33, max 30, rate 0.5
        // gives 1.5, which is capped to 1, so the yield is 0.
        double reductionFactor = Math.min(temperatureFactor * pollenReductionRate, 1.0);
        Log.d("Plant", "Pollen:"+pollenProductivity+ " temp:"+ currentTemp +" minT:"+baseTemp+ " maxT:"+maxTemp+ " dev:"+temperatureFactor+ " redF:"+reductionFactor);
        return  Math.round((pollenProductivity * (1 - reductionFactor)) * 100) / 100.0;

    }
    // Строка с информацией о температурном режиме
    public String getTemperatureRange() {
        // String.format uses the default locale, so the decimal separator may be a comma.
        return String.format("%.1f–%.1f °C", baseTemp, maxTemp);
    }
    /**
     * A positive total moves flowering later and a negative total moves it earlier. Example:
     * temperature +2, soil −4, region −2 gives −4 days.
     */
    public int calculateTotalAdjustment() {
        int tempAdjustment = calculateTemperatureAdjustment();
        int soilAdjustment = calculateSoilAdjustment();
        int regionAdjustment = calculateRegionAdjustment();
        return tempAdjustment + soilAdjustment + regionAdjustment;
    }
    private int calculateTemperatureAdjustment() {
        // Если текущая температура удовлетворяет требованиям — нет изменений
        if (currentTemp >= baseTemp && currentTemp <= maxTemp || currentTemp == 0) {
            return 0;
        }

        // Если ниже минимальной температуры — цветение сдвигается позже
        if (currentTemp < baseTemp) {
            // Half a day per degree, rounded up. Example: base 10, temp 7 gives 1.5 → 2 days
            // later; max 30, temp 33 gives −2.
            return (int) Math.ceil((baseTemp - currentTemp) * 0.5); // коэффициент чувствительности
        }

        // Если выше максимальной температуры — цветение сдвигается раньше
        return -(int) Math.ceil((currentTemp - maxTemp) * 0.5); // коэффициент чувствительности
    }
    private int calculateSoilAdjustment() {
        // A String switch matches with equals, so the stored values must equal the SoilType
        // constants exactly.
        if (MainActivity.currentSoil == null) return 0;  // Если данные неизвестны, корректировка не нужна

        // Соответствие оптимальным условиям — нет корректировки
        if (MainActivity.currentSoil.equals(preferredSoil)) return 0;

        // Штрафы в зависимости от несоответствия
        switch (preferredSoil) {
            case SoilType.CLAY:
                // Clay wanted: loam costs 1 day, any other soil costs 4.
                return MainActivity.currentSoil.equals(SoilType.LOAM) ? -1 : -4;  // Чем дальше от идеала, тем больше потери
            case SoilType.SANDY:
                return MainActivity.currentSoil.equals(SoilType.LOAM) ? -1 : -3;
            case SoilType.LOAM:
                return -2;
            case SoilType.CHERNOZEM:
                // Chernozem wanted: loam gives no shift, any other soil gives −2.
                return MainActivity.currentSoil.equals(SoilType.LOAM) ? 0 : -2;
            default:
                return -1;  // Неизвестный тип — штраф минимальный
        }
    }

    /**
     * Example: "15-05" becomes midnight of 15 May of the current year in the device time zone, as
     * epoch seconds.
     */
    public static long convertToUnixTimestamp(String datestring) {
        // Парсим строку в формате "dd-MM-yyyy", добавив текущий год
        String currentYear = String.valueOf(LocalDate.now().getYear());
        LocalDate date = LocalDate.parse(datestring + "-" + currentYear, DateTimeFormatter.ofPattern("dd-MM-yyyy"));

        // Переводим в Unix-время (начало дня, часовой пояс по умолчанию)
        return date.atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
    }

    private int calculateRegionAdjustment() {
        // Compared with equals against the Region constants; a region outside the table falls to
        // the default −1.
        if (MainActivity.currentRegion == null) return 0;

        // Соответствие региону — корректировка не требуется
        if (MainActivity.currentRegion.equals(suitableRegion)) return 0;

        // Если регион/температура сильно отличается — больший сдвиг цветения
        switch (suitableRegion) {
            case Region.MIDDLE:
                // A plant suited to the middle region shifts 1 day later in the north and 2 days
                // earlier elsewhere.
                return MainActivity.currentRegion.equals(Region.NORTH) ? 1 : -2;
            case Region.NORTH:
                return MainActivity.currentRegion.equals(Region.MIDDLE) ? -2 : -5;
            case Region.SOUTH:
                return MainActivity.currentRegion.equals(Region.MIDDLE) ? -1 : -4;
            default:
                return -1;
        }
    }


    // Вспомогательные методы
    private Calendar timestampToCalendar(long timestamp) {
        Calendar cal = Calendar.getInstance();
        // Timestamps are kept in seconds; Calendar needs milliseconds.
        cal.setTimeInMillis(timestamp * 1000L);
        return cal;
    }

    private void addDays(Calendar cal, int days) {
        // Calendar.add carries into the next month or year as needed.
        cal.add(Calendar.DAY_OF_MONTH, days);
    }

    public boolean isCurrentlyFlowering() {
        // Recomputed on each call, so it follows the current soil and region in MainActivity.
        int adjustDays = calculateTotalAdjustment();

        Calendar today = timestampToCalendar(MainActivity.todayTimestamp);
        Calendar adjustedStart = timestampToCalendar(floweringStartTimestamp);
        addDays(adjustedStart, adjustDays);

        Calendar adjustedEnd = timestampToCalendar(floweringEndTimestamp);
        addDays(adjustedEnd, adjustDays);

        // Both ends are inclusive, compared at millisecond precision.
        return !today.before(adjustedStart) && !today.after(adjustedEnd);
    }

    public boolean willFlowerInNext7Days() {
        int adjustDays = calculateTotalAdjustment();

        Calendar today = timestampToCalendar(MainActivity.todayTimestamp);
        Calendar adjustedStart = timestampToCalendar(floweringStartTimestamp);
        addDays(adjustedStart, adjustDays);

        // Cloned so that adding seven days does not move today.
        Calendar nextWeek = (Calendar) today.clone();
        addDays(nextWeek, 7);

        // Both bounds are strict: a start exactly now counts as flowering, not upcoming, and a
        // start exactly seven days out is excluded.
        return adjustedStart.after(today) && adjustedStart.before(nextWeek);
    }

    public int daysUntilEndOfFlowering() {
        // Returns 0 both when flowering is over and when it has not started.
        if (!isCurrentlyFlowering()) {
            return 0;
        }

        int adjustDays = calculateTotalAdjustment();

        Calendar adjustedEnd = timestampToCalendar(floweringEndTimestamp);
        addDays(adjustedEnd, adjustDays);

        Calendar today = timestampToCalendar(MainActivity.todayTimestamp);
        long millisDiff = adjustedEnd.getTimeInMillis() - today.getTimeInMillis();

        // Whole days are truncated, plus one so that the last day counts. Example: an end at the
        // same instant as today gives 1; three days ahead gives 4.
        return (int) (millisDiff / (1000 * 60 * 60 * 24)) + 1;
    }

    public int daysUntilFlowering() {
        int adjustDays = calculateTotalAdjustment();

        Calendar today = timestampToCalendar(MainActivity.todayTimestamp);
        Calendar adjustedStart = timestampToCalendar(floweringStartTimestamp);
        addDays(adjustedStart, adjustDays);

        // −1 means the adjusted start has already passed; a start at the same instant gives 0.
        if (today.after(adjustedStart)) {
            return -1;
        }

        long diff = adjustedStart.getTimeInMillis() - today.getTimeInMillis();
        // Whole days, truncated.
        return (int) Math.max(diff / (1000 * 60 * 60 * 24), 0);
    }

    /**
     * Literal constants so they can serve as switch case labels; MainActivity's soil value is
     * compared against them.
     */
    static class SoilType {
        static final String CLAY = "глинистая";
        static final String SANDY = "песчаная";
        static final String LOAM = "суглинистая";
        static final String CHERNOZEM = "чернозём";
    }

    /**
     * Region names in the same literal form, compared against MainActivity.currentRegion.
     */
    static class Region {
        static final String MIDDLE = "средний";
        static final String NORTH = "северный";
        static final String SOUTH = "южный";
    }


}
