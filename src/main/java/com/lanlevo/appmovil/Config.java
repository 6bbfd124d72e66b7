/*
 * Default server addresses, held as mutable statics; cambiarIdioma copies one of the two language
 * URLs into Informacion.kServerURL.
 */
package com.lanlevo.appmovil;

public class Config {
    //Direcciones por default
    public static String ServerURL_en = "https://www.hotelchain.example/en/app/";
    public static String ServerURL_es = "https://www.hotelchain.example/app/";
    public static String AutoCompleteURL = "https://www.hotelchain.example/data/autocomplete.json";
    public static String CerradurasHost = "dkintekey.keytest.net";
}
