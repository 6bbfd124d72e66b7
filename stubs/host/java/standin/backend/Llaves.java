/*
 * Stands in for the hotel chain's backend: the room keys it hands out on "llave" (Informacion.LlaveOnity),
 * listed for the lock credential server stand-in, which accepts exactly these.
 *
 * Each key is derived plainly from its reservation number RESERVA = "LV" + n (n = 10001, 10002, ...):
 *   KEY_DEVICE.ID  the permission id: n
 *   AUTH.Code      Base32 (RFC 4648, upper case) of the ASCII text "LLAVE" + n; n = 10001 gives "JRGECVSFGEYDAMBR"
 *   KEY.Pin        six digits, (n * 7919) mod 1000000 with leading zeros; n = 10001 gives "197919"
 *   HABITACION     the room assigned at check-in; PISO its floor (the room number without its last two digits)
 *   GYM            the hotel's gym floor (seed "gimnasio")
 * A key is valid for the stay, from its CHECKIN to its CHECKOUT date (inicio, fin: yyyy-MM-dd).
 */
package standin.backend;

import org.apache.commons.codec.binary.Base32;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Llaves {
    /** One key handed out. */
    public static final class Llave {
        public final String reserva, hotel, habitacion, piso, codigo, pin, inicio, fin;
        public final int permiso;

        Llave(String reserva, String hotel, String habitacion, String inicio, String fin) {
            int n = Integer.parseInt(reserva.substring(2));
            this.reserva = reserva;
            this.hotel = hotel;
            this.habitacion = habitacion;
            this.piso = habitacion.substring(0, habitacion.length() - 2);
            this.codigo = new Base32().encodeAsString(("LLAVE" + n).getBytes(StandardCharsets.US_ASCII));
            this.pin = String.format("%06d", (long) n * 7919 % 1000000);
            this.inicio = inicio;
            this.fin = fin;
            this.permiso = n;
        }
    }

    private static final List<Llave> entregadas = new ArrayList<>();

    /** Every key handed out so far, oldest first; a reservation's key appears once. */
    public static synchronized List<Llave> entregadas() {
        return new ArrayList<>(entregadas);
    }

    /** Hands out the key of a checked-in reservation: the LLAVE object of the reply. */
    static synchronized JSONObject entregar(JSONObject r, JSONObject hotel) throws Exception {
        Llave llave = new Llave(r.getString("RESERVA"), hotel.getString("codigo"), r.getString("ROOM"), r.getString("CHECKIN"), r.getString("CHECKOUT"));
        entregadas.removeIf(l -> l.reserva.equals(llave.reserva));
        entregadas.add(llave);
        return new JSONObject().put("KEY_DEVICE", new JSONObject().put("ID", llave.permiso))
                .put("AUTH", new JSONObject().put("Code", llave.codigo)).put("KEY", new JSONObject().put("Pin", llave.pin))
                .put("HABITACION", llave.habitacion).put("PISO", llave.piso).put("GYM", hotel.getString("gimnasio"));
    }
}
