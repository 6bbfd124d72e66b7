/*
 * A Button that sets the Proxima Nova Semibold typeface in each constructor, reading the font
 * asset only the first time any instance needs it.
 */
package com.lanlevo.appmovil.fuentes;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button in the Proxima Nova Semibold font, loaded once from the app's assets.
 */
public class proximanova_semibold_button extends Button {

    /**
     * Shared by all instances, so the asset is read once per process and then reused.
     */
    private static Typeface Fuente;

    public proximanova_semibold_button(Context context) {
        super(context);
        AplicarFuente();
    }

    public proximanova_semibold_button(Context context, AttributeSet attrs) {
        super(context, attrs);
        AplicarFuente();
    }

    public proximanova_semibold_button(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        AplicarFuente();
    }

    private void AplicarFuente() {
        // The check for null makes later buttons reuse the loaded typeface instead of creating it
        // again.
        if (Fuente == null) {
            Fuente = Typeface.createFromAsset(getContext().getAssets(), "fonts/proximanova_semibold.ttf");
        }
        setTypeface(Fuente);
    }
}
