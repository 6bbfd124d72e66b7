/*
 * A time picker that keeps the selection within an optional minimum and maximum. setMin and setMax
 * set the bounds, and onTimeChanged checks each change against them, snapping rejected changes
 * back to the last accepted time.
 */
package com.lanlevo.appmovil;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

public class TimePickerRangeDialog extends TimePickerDialog {
    /**
     * The defaults -1 and 100 lie outside every hour and minute, so an unset bound never rejects a
     * time.
     */
    private int minHour=-1;
    private int minMinute=-1;

    private int maxHour=100;
    private int maxMinute=100;

    /**
     * Last accepted time, seeded from the constructor's start values; a rejected change is reset
     * to it.
     */
    private int currentHour;
    private int currentMinute;

    public TimePickerRangeDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView) {
        super(context, callBack, hourOfDay, minute, is24HourView);
        currentHour=hourOfDay;
        currentMinute=minute;
    }

    public void setMin(int h, int m){
        minHour=h;
        minMinute=m;
    }

    public void setMax(int h, int m){
        maxHour=h;
        maxMinute=m;
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        boolean validTime=true;

        // E.g. with minimum 14:30, 14:15 and 13:50 fail while 14:30 passes.
        if(hourOfDay<minHour || (hourOfDay==minHour && minute<minMinute))
            validTime=false;

        // Hours past the maximum are rejected; the maximum hour's minutes are only checked when it
        // differs from the minimum hour
        if(hourOfDay>maxHour || (hourOfDay!=minHour && hourOfDay==maxHour && minute>maxMinute))
            validTime=false;

        if(validTime) {
            currentHour = hourOfDay;
            currentMinute = minute;
            super.onTimeChanged(view, hourOfDay, minute);
        }else  {
            updateTime(currentHour, currentMinute);
        }
    }
}
