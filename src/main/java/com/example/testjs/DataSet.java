/*
 * Holds one record's settings, namely name, address, breed and several numeric counts, together
 * with two newest-first histories: at most 20 messages and at most 10 calendar entries. Gson
 * writes and restores it field by field, so every field here also appears in its JSON file.
 */
package com.example.testjs;

import java.util.ArrayList;
import java.util.List;

public class DataSet {

    private String id;
    private String name;
    private String mac;
    private String breed;
    private int year;
    private int type;
    private int frames;
    private int cb;
    private int ob;
    private int dry;
    private int wax;
    private int honey;
    private int agressiv;

    /**
     * Both lists are returned directly by their getters, so a caller that changes them changes
     * this set.
     */
    private List<Message> messages;
    private List<Calendar> calendar;

    public DataSet(String id, String name) {
        this.id = id;
        this.name = name;
        this.messages = new ArrayList<>();
        this.calendar = new ArrayList<>();
        this.mac = "";
        this.breed = "";
        // Defaults for a new set: empty address and breed, year 2025 and fixed counts. Gson
        // restores saved sets without running this constructor, since it has arguments, so these
        // defaults do not fill fields missing from a file.
        this.year = 2025;
        this.type = 12;
        this.frames = 10;
        this.cb = 3;
        this.ob = 2;
        this.dry = 1;
        this.wax = 1;
        this.honey = 2;
        this.agressiv = 0;
    }

    // Методы для работы с сообщениями
    public void addCalendar(Calendar action) {
        // The newest entry goes to index 0. When an 11th arrives, the last one, which is the
        // oldest, is removed, so the list never exceeds 10.
        this.calendar.add(0, action);
        if (this.calendar.size() > 10) {
            this.calendar.remove(this.calendar.size() - 1);
        }
    }

    /**
     * Same scheme with a cap of 20: adding a 21st message drops the oldest, at index 20.
     */
    public void addMessage(Message message) {
        this.messages.add(0, message);
        if (this.messages.size() > 20) {
            this.messages.remove(this.messages.size() - 1);
        }
    }

    public List<Message> getMessages() {
        return messages;
    }

    public List<Calendar> getCalendar() {
        return calendar;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getBreed() {
        return breed;
    }

    public void setBreed(String breed) {
        this.breed = breed;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getFrames() {
        return frames;
    }

    public void setFrames(int frames) {
        this.frames = frames;
    }

    public int getCb() {
        return cb;
    }

    public void setCb(int cb) {
        this.cb = cb;
    }

    public int getOb() {
        return ob;
    }

    public void setOb(int ob) {
        this.ob = ob;
    }

    public int getDry() {
        return dry;
    }

    public void setDry(int dry) {
        this.dry = dry;
    }

    public int getWax() {
        return wax;
    }

    public void setWax(int wax) {
        this.wax = wax;
    }

    public int getHoney() {
        return honey;
    }

    public void setHoney(int honey) {
        this.honey = honey;
    }

    public int getAgressiv() {
        return agressiv;
    }

    public void setAgressiv(int agressiv) {
        this.agressiv = agressiv;
    }

}
