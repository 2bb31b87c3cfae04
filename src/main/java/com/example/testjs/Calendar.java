/*
 * Holds one calendar entry's text, stage, days and type as given, plus its creation date formatted
 * as dd-MM-yyyy in the device's default locale.
 */
package com.example.testjs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Calendar {
    private String text;
    private String date;
    private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
    private String stage;
    private String days;
    private String type;

    public Calendar(String text, String stage, String days, String type) {
        this.text = text;
        this.date = DATE_FORMATTER.format(new Date());
        this.stage = stage;
        this.days = days;
        this.type = type;
    }
}
