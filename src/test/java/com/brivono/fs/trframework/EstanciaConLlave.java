/*
 * Builds a checked-in hotel stay for tests by calling the backend's HTTP endpoints in order. Guest
 * login yields a profile ID, a one-night booking starting today returns a reservation code,
 * check-in returns the updated profile, and a key request returns the key JSON. Every request goes
 * through the private post helper, which sends the fields as a hand-built multipart/form-data body
 * and parses the reply as JSON. codigo and pin then read the authorization code and the PIN out of
 * that key.
 */
package com.brivono.fs.trframework;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

import org.json.JSONObject;

import standin.backend.Backend;

/**
 * Test helper: a guest's stay at a smart hotel, booked and checked in today through the hotel
 * backend stand-in's own requests, and the room key the backend hands out for it (LLAVE).
 */
public final class EstanciaConLlave {
    public final JSONObject perfil;
    public final String reserva;
    public final JSONObject llave;

    private EstanciaConLlave(JSONObject perfil, String reserva, JSONObject llave) {
        this.perfil = perfil;
        this.reserva = reserva;
        this.llave = llave;
    }

    /**
     * The four requests must run in this order, because each later one needs the ID from login and
     * the reservation code from booking. A reply that lacks an expected JSON key makes org.json
     * throw JSONException, which ends the call.
     */
    public static EstanciaConLlave crear() throws Exception {
        String url = Backend.start() + "/app/";
        String id = post(url + "usuario/login_invitado").getJSONObject("PERFIL").getString("ID");
        // TOKEN is built from System.nanoTime, so each call sends a fresh value. The stay runs
        // from today to tomorrow, for one room.
        JSONObject reservado = post(url + "reservacion/hotel/reservar/CCREF/STD/reservar", "ID", id, "TOKEN", "t" + System.nanoTime(),
                "arrival", LocalDate.now().toString(), "departure", LocalDate.now().plusDays(1).toString(), "habitaciones", "1",
                "tarjeta[NumeroTarjeta]", "4111111111111111", "tarjeta[CodigoSeguridad]", "123", "tarjeta[NombreTarjeta]", "Ana Prueba");
        String reserva = reservado.getJSONObject("RESERVACION").getString("RESERVA");
        JSONObject perfil = post(url + "reservacion/hotel/reservar/checkin", "ID", id, "RESERVA", reserva, "HORA", "15:00").getJSONObject("PERFIL");
        return new EstanciaConLlave(perfil, reserva, post(url + "llave", "ID", id, "RESERVA", reserva).getJSONObject("LLAVE"));
    }

    public String codigo() throws Exception {
        return llave.getJSONObject("AUTH").getString("Code");
    }

    public String pin() throws Exception {
        return llave.getJSONObject("KEY").getString("Pin");
    }

    /**
     * campos holds name/value pairs, read two at a time, so an odd count makes campos[i + 1] throw
     * ArrayIndexOutOfBoundsException. Setting doOutput turns the connection into a POST. A reply
     * status of 400 or above makes getInputStream throw IOException, so a failed request surfaces
     * as an exception rather than as JSON.
     */
    private static JSONObject post(String url, String... campos) throws Exception {
        HttpURLConnection conexion = (HttpURLConnection) new URL(url).openConnection();
        conexion.setDoOutput(true);
        conexion.setRequestProperty("Content-Type", "multipart/form-data; boundary=limite");
        StringBuilder cuerpo = new StringBuilder();
        for (int i = 0; i < campos.length; i += 2) {
            cuerpo.append("--limite\r\nContent-Disposition: form-data; name=\"").append(campos[i]).append("\"\r\n\r\n").append(campos[i + 1]).append("\r\n");
        }
        // The closing "--limite--" line ends the body after the last part. With no fields, the
        // body is that line alone.
        conexion.getOutputStream().write(cuerpo.append("--limite--\r\n").toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(conexion.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
