/*
 * Builds a year-and-month picker from settings gathered by the builder, whose build passes them to
 * a new fragment; onCreateDialog reads them only when the dialog is made, so the pickers exist
 * from then on. The year column spans the years of the minimum and maximum dates, starting at the
 * current date clamped between them. Each change of year calls setMonthRange, which narrows the
 * month column to the months of that year inside the limits. The month picked so far is kept when
 * it still fits and otherwise moves to the nearest end.
 */
package com.jzxiang.pickerview;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.jzxiang.pickerview.data.Type;
import com.jzxiang.pickerview.listener.OnDateSetListener;

import java.util.Calendar;

/**
 * Stand-in for jzxiang's TimePickerDialog (not served by any registry): a dialog with a bar of
 * cancel (android.R.id.button2), title and sure (android.R.id.button1) over a year and a month
 * NumberPicker, in that order, kept within the minimum and maximum dates. Sure reports the first
 * day of the chosen month, 00:00 local time, to the callback and closes the dialog.
 */
public class TimePickerDialog extends DialogFragment {

    private Builder builder;
    private NumberPicker yearPicker;
    private NumberPicker monthPicker;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout toolbar = new LinearLayout(getActivity());
        toolbar.setBackgroundColor(builder.themeColor);
        TextView cancel = barText(builder.cancelText, 0);
        cancel.setId(android.R.id.button2);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        TextView sure = barText(builder.sureText, 0);
        sure.setId(android.R.id.button1);
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar chosen = Calendar.getInstance();
                chosen.clear();
                chosen.set(yearPicker.getValue(), monthPicker.getValue() - 1, 1);
                if (builder.callBack != null) {
                    builder.callBack.onDateSet(TimePickerDialog.this, chosen.getTimeInMillis());
                }
                dismiss();
            }
        });
        toolbar.addView(cancel);
        toolbar.addView(barText(builder.titleText, 1));
        toolbar.addView(sure);
        layout.addView(toolbar);

        LinearLayout wheels = new LinearLayout(getActivity());
        wheels.setGravity(Gravity.CENTER);
        yearPicker = new NumberPicker(getActivity());
        monthPicker = new NumberPicker(getActivity());
        wheels.addView(yearPicker);
        wheels.addView(unitText(builder.yearText));
        wheels.addView(monthPicker);
        wheels.addView(unitText(builder.monthText));
        layout.addView(wheels);

        Calendar min = calendar(builder.minMillseconds);
        Calendar max = calendar(builder.maxMillseconds);
        Calendar current = calendar(Math.max(builder.minMillseconds, Math.min(builder.currentMillseconds, builder.maxMillseconds)));
        setRange(yearPicker, min.get(Calendar.YEAR), max.get(Calendar.YEAR), current.get(Calendar.YEAR));
        setMonthRange(current.get(Calendar.MONTH) + 1);
        yearPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                setMonthRange(monthPicker.getValue());
            }
        });

        dialog.setContentView(layout);
        return dialog;
    }

    /**
     * Limits the months to those of the chosen year that lie between the minimum and maximum.
     */
    private void setMonthRange(int month) {
        Calendar min = calendar(builder.minMillseconds);
        Calendar max = calendar(builder.maxMillseconds);
        int year = yearPicker.getValue();
        int first = year == min.get(Calendar.YEAR) ? min.get(Calendar.MONTH) + 1 : 1;
        int last = year == max.get(Calendar.YEAR) ? max.get(Calendar.MONTH) + 1 : 12;
        setRange(monthPicker, first, last, Math.max(first, Math.min(month, last)));
    }

    private void setRange(NumberPicker picker, int first, int last, int value) {
        // The minimum is lowered first and raised last, so it never passes the maximum on the way.
        picker.setMinValue(Math.min(first, picker.getMinValue()));
        picker.setMaxValue(last);
        picker.setMinValue(first);
        picker.setValue(value);
        picker.setWrapSelectorWheel(builder.cyclic);
        // Unlike the library, whose own wheels are styled on every Android version, the selected
        // color and text size reach the wheels here only from API 29, where NumberPicker gained
        // setTextColor and setTextSize. Below that the wheels keep the platform look, and the
        // normal color only ever colors the unit labels.
        if (Build.VERSION.SDK_INT >= 29) {
            picker.setTextColor(builder.wheelItemTextSelectorColor);
            picker.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, builder.wheelItemTextSize,
                    getResources().getDisplayMetrics()));
        }
    }

    private TextView barText(String text, float weight) {
        TextView view = new TextView(getActivity());
        view.setText(text);
        view.setTextColor(0xffffffff);
        view.setGravity(Gravity.CENTER);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setLayoutParams(new LinearLayout.LayoutParams(weight == 0 ? LinearLayout.LayoutParams.WRAP_CONTENT : 0,
                LinearLayout.LayoutParams.WRAP_CONTENT, weight));
        return view;
    }

    private TextView unitText(String text) {
        TextView view = new TextView(getActivity());
        view.setText(text);
        view.setTextColor(builder.wheelItemTextNormalColor);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, builder.wheelItemTextSize);
        return view;
    }

    private static Calendar calendar(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    public static class Builder {

        private OnDateSetListener callBack;
        private String cancelText;
        private String sureText;
        private String titleText;
        private String yearText;
        private String monthText;
        private boolean cyclic = true;
        private long minMillseconds;
        private long maxMillseconds;
        private long currentMillseconds;
        private int themeColor;
        private int wheelItemTextNormalColor;
        private int wheelItemTextSelectorColor;
        private int wheelItemTextSize;

        public Builder setCallBack(OnDateSetListener callBack) {
            this.callBack = callBack;
            return this;
        }

        public Builder setCancelStringId(String cancelText) {
            this.cancelText = cancelText;
            return this;
        }

        public Builder setSureStringId(String sureText) {
            this.sureText = sureText;
            return this;
        }

        public Builder setTitleStringId(String titleText) {
            this.titleText = titleText;
            return this;
        }

        public Builder setYearText(String yearText) {
            this.yearText = yearText;
            return this;
        }

        public Builder setMonthText(String monthText) {
            this.monthText = monthText;
            return this;
        }

        /**
         * Day unit text; a year-and-month picker has no day column.
         */
        public Builder setDayText(String dayText) {
            return this;
        }

        /**
         * Hour unit text; a year-and-month picker has no hour column.
         */
        public Builder setHourText(String hourText) {
            return this;
        }

        /**
         * Minute unit text; a year-and-month picker has no minute column.
         */
        public Builder setMinuteText(String minuteText) {
            return this;
        }

        public Builder setCyclic(boolean cyclic) {
            this.cyclic = cyclic;
            return this;
        }

        public Builder setMinMillseconds(long minMillseconds) {
            this.minMillseconds = minMillseconds;
            return this;
        }

        public Builder setMaxMillseconds(long maxMillseconds) {
            this.maxMillseconds = maxMillseconds;
            return this;
        }

        public Builder setCurrentMillseconds(long currentMillseconds) {
            this.currentMillseconds = currentMillseconds;
            return this;
        }

        public Builder setThemeColor(int themeColor) {
            this.themeColor = themeColor;
            return this;
        }

        /**
         * YEAR_MONTH is the only type here, so the dialog always shows a year and a month column.
         */
        public Builder setType(Type type) {
            return this;
        }

        public Builder setWheelItemTextNormalColor(int wheelItemTextNormalColor) {
            this.wheelItemTextNormalColor = wheelItemTextNormalColor;
            return this;
        }

        public Builder setWheelItemTextSelectorColor(int wheelItemTextSelectorColor) {
            this.wheelItemTextSelectorColor = wheelItemTextSelectorColor;
            return this;
        }

        public Builder setWheelItemTextSize(int wheelItemTextSize) {
            this.wheelItemTextSize = wheelItemTextSize;
            return this;
        }

        public TimePickerDialog build() {
            TimePickerDialog dialog = new TimePickerDialog();
            dialog.builder = this;
            return dialog;
        }
    }
}
