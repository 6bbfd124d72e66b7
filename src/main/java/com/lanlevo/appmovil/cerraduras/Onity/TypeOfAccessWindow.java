/*
 * Three kinds of access window; getValue returns codes 1 to 3, each one above the constant's
 * ordinal.
 */
package com.lanlevo.appmovil.cerraduras.Onity;

public enum TypeOfAccessWindow {
    LimitedWindow(1),
    OneTimeOnly(2),
    UnlimitedWindow(3);

    private int value;

    private TypeOfAccessWindow(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
