package com.google.android.material.datepicker;

/**
 * Material's MaterialDatePicker under its short name, as ClickActionListener's library default
 * kind (the header toggle) calls it: h() toggles the input mode. The app creates none.
 */
public abstract class l_2 {
    public abstract void h();
}
