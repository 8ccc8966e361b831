/*
 * Calendar date held as three plain ints with no range check; a new instance holds 0 in each
 * field, and Jackson skips unknown JSON fields.
 */
package com.lorbefen.chatapp.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A calendar day; month counts from 1. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChatAppDate {
    private int year;
    private int month;
    private int day;

    public ChatAppDate() {
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }
}
