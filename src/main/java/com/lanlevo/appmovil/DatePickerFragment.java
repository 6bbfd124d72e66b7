/*
 * Dialog fragment that lets the user pick a date and writes it as year-month-day text into an
 * EditText. The target field is passed in with setInput before the dialog is shown, and its view
 * id is saved across recreation so that onDateSet still has a target.
 */
package com.lanlevo.appmovil;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener
{
    /**
     * Target field. It stays null until setInput is called or saved state is restored, and both
     * onDateSet and onSaveInstanceState read it.
     */
    private EditText input;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Recreated (e.g. after a rotation), the fragment finds its field again by the id it saved.
        if (savedInstanceState != null)
            input = (EditText) getActivity().findViewById(savedInstanceState.getInt("input"));

        Calendar Fecha = Calendar.getInstance();
        int Ano = Fecha.get(Calendar.YEAR);
        int Mes = Fecha.get(Calendar.MONTH);
        int Dia = Fecha.get(Calendar.DAY_OF_MONTH);

        Calendar FechaMinima = Calendar.getInstance();
        FechaMinima.add(Calendar.YEAR,-18);
        DatePickerDialog picker = new DatePickerDialog(getActivity(),R.style.Calendario,this, Ano, Mes, Dia);


    // Caps selection at today minus 18 years, so only dates at least 18 years in the past can be
    // chosen.
    picker.getDatePicker().setMaxDate(FechaMinima.getTime().getTime());
        return picker;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int ano, int mes, int dia) {

        String annio = String.valueOf(ano);
        // Calendar months are zero-based, so 1 is added before padding: mes 2 becomes "03", and a
        // dia of 5 becomes "05" the same way.
        String meses = (mes+1)<10? "0"+String.valueOf(mes+1): String.valueOf(mes+1);
        String dias = dia<10? "0"+String.valueOf(dia): String.valueOf(dia);

        this.input.setText(annio+"-"+meses+"-"+dias);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("input", input.getId());
    }

    public void setInput(EditText input) {
        this.input = input;
    }

}
