package com.lanlevo.appmovil;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * Picker whose earliest time is the start of the next hour. The chosen time is written as "HH:mm"
 * into the EditText given by setInput.
 */
public class TimePickerFragment extends DialogFragment
        implements TimePickerDialog.OnTimeSetListener {

    private EditText input;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Recreated (e.g. after a rotation), the fragment finds its field again by the id it saved.
        if (savedInstanceState != null)
            input = (EditText) getActivity().findViewById(savedInstanceState.getInt("input"));
        // Use the current time as the default values for the picker
        final Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        TimePickerRangeDialog picker = new TimePickerRangeDialog( getActivity(), this, (hour+1)%24, 0,true);
        picker.setMin((hour+1)%24, 0);

        // Create a new instance of TimePickerDialog and return it
        return picker;
    }

    public void onTimeSet(TimePicker view, int hour, int minute) {
        Calendar c = Calendar.getInstance();

        // Corrige la hora cuando se trata de una fecha para hoy
        int TxHour, TxMinute;
        // Raises a time earlier than now to the current hour and minute. At 14:35, a pick of 14:20
        // becomes 14:35.
        TxHour = hour < c.get(Calendar.HOUR_OF_DAY) ? c.get(Calendar.HOUR_OF_DAY) : hour;
        TxMinute = (hour <= c.get(Calendar.HOUR_OF_DAY) && minute < c.get(Calendar.MINUTE)) ? c.get(Calendar.MINUTE) : minute;

        // Do something with the time chosen by the user
        String TxH = TxHour < 10 ? "0" + String.valueOf(TxHour) : String.valueOf(TxHour);
        String TxM = TxMinute < 10 ? "0" + String.valueOf(TxMinute) : String.valueOf(TxMinute);
        // setInput must be called before a time is set, because input is otherwise null.
        input.setText(TxH + ":" + TxM);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("input", input.getId());
    }

    public void setInput(EditText data){
        input = data;
    }
}
