/*
 * The constructor inflates both pickers, sets their ranges from today's Calendar and registers
 * this dialog as the handler of both buttons; onClick calls the listener only for the positive
 * button, so cancelling just closes the dialog.
 */
package com.lanlevo.appmovil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import java.util.Calendar;

/**
 * Month/year dialog for a card's expiry (a Dialog, not a fragment). Months show as 01-12 and are
 * handed to the listener 0-based, as Calendar.MONTH takes them; years run from the current one
 * onwards.
 */
public class DateFragment extends AlertDialog implements DialogInterface.OnClickListener {

    public interface OnDateSetListener {
        void onYearMonthSet(int year, int month);
    }

    private final OnDateSetListener Listener;
    private final NumberPicker Mes;
    private final NumberPicker Ano;

    public DateFragment(Context context, OnDateSetListener listener, int themeResId) {
        super(context, themeResId);
        Listener = listener;

        View vista = LayoutInflater.from(getContext()).inflate(R.layout.dialog_fecha_tarjeta, null);
        Mes = (NumberPicker) vista.findViewById(R.id.fecha_tarjeta_mes);
        Ano = (NumberPicker) vista.findViewById(R.id.fecha_tarjeta_ano);

        Calendar Fecha = Calendar.getInstance();
        String[] Meses = new String[12];
        for (int i = 0; i < 12; i++) {
            // Labels are shifted by one so picker value 0 shows "01" while the value itself stays
            // 0-based.
            Meses[i] = String.format("%02d", i + 1);
        }
        Mes.setMinValue(0);
        Mes.setMaxValue(11);
        Mes.setDisplayedValues(Meses);
        // Preselects the current month, already 0-based from Calendar.
        Mes.setValue(Fecha.get(Calendar.MONTH));

        // The range runs from the current year Y to Y + 20; earlier years cannot be picked.
        Ano.setMinValue(Fecha.get(Calendar.YEAR));
        Ano.setMaxValue(Fecha.get(Calendar.YEAR) + 20);
        Ano.setValue(Fecha.get(Calendar.YEAR));

        setView(vista);
        setButton(BUTTON_POSITIVE, context.getString(R.string.aceptar), this);
        setButton(BUTTON_NEGATIVE, context.getString(R.string.cancelar), this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE) {
            // Picking "03" and year Y hands (Y, 2) to the listener.
            Listener.onYearMonthSet(Ano.getValue(), Mes.getValue());
        }
    }
}
