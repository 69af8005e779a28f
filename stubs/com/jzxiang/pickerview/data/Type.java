package com.jzxiang.pickerview.data;

/**
 * Stand-in for TimePickerDialog's Type (not served by any registry): which columns the picker
 * shows. The app only picks a year and a month.
 */
public enum Type {
    YEAR_MONTH
}
