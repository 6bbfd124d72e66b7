/*
 * Stands in for the hotel chain's backend: its hotels, searches and prices, from the seed data
 * standin/backend/semilla.json. Prices: a room's seed price per night; members pay descuento_socio %
 * less; a valid promotion code takes its descuento % off; descuento_app % off is the app-only rate;
 * each person beyond 2 in a room costs the hotel's "extra" per night; taxes are iva % of the subtotal.
 * A room type has "cuartos" rooms, numbered from "primero"; those booked for a night are not for sale.
 */
package standin.backend;

import static standin.backend.Backend.no;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Hoteles {
    static JSONObject semilla;
    private static String base;

    static void cargar(String url) throws Exception {
        base = url;
        try (InputStream in = Hoteles.class.getResourceAsStream("semilla.json")) {
            semilla = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    static String imagen(String nombre) { return base + "/img/" + nombre + ".png"; }

    static String normal(String texto) {
        return Normalizer.normalize(texto, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    static String dinero(double monto) { return String.format(Locale.US, "%.2f", monto); }

    static List<JSONObject> todos() throws Exception {
        List<JSONObject> lista = new ArrayList<>();
        JSONArray hoteles = semilla.getJSONArray("hoteles");
        for (int i = 0; i < hoteles.length(); i++) lista.add(hoteles.getJSONObject(i));
        return lista;
    }

    static JSONObject hotel(String codigo) throws Exception {
        for (JSONObject h : todos()) if (h.getString("codigo").equals(codigo)) return h;
        throw no("El hotel no existe", "Unknown hotel");
    }

    static JSONObject habitacion(JSONObject hotel, String codBase) throws Exception {
        JSONArray habitaciones = hotel.getJSONArray("habitaciones");
        for (int i = 0; i < habitaciones.length(); i++)
            if (habitaciones.getJSONObject(i).getString("CodBase").equals(codBase)) return habitaciones.getJSONObject(i);
        throw no("La habitación no existe", "Unknown room type");
    }

    static LocalDate fecha(Map<String, String> p, String campo) {
        try { return LocalDate.parse(p.get(campo)); } catch (RuntimeException e) { return null; }
    }

    /** Nights between arrival and departure, or 0 when the dates are missing or not in order. */
    static int noches(Map<String, String> p) {
        LocalDate llegada = fecha(p, "arrival"), salida = fecha(p, "departure");
        return llegada == null || salida == null ? 0 : (int) Math.max(0, ChronoUnit.DAYS.between(llegada, salida));
    }

    /** Rooms of this type free on every night of the stay. */
    static int libres(JSONObject hotel, JSONObject hab, Map<String, String> p) throws Exception {
        LocalDate llegada = fecha(p, "arrival");
        int libres = hab.getInt("cuartos");
        for (int n = 0; n < noches(p); n++) {
            LocalDate noche = llegada.plusDays(n);
            int ocupados = 0;
            for (JSONObject r : Cuentas.reservas)
                if (r.getString("_hotel").equals(hotel.getString("codigo")) && r.getString("_codbase").equals(hab.getString("CodBase"))
                        && r.getString("CHECKOUT_REALIZADO").equals("NO")
                        && !noche.isBefore(LocalDate.parse(r.getString("CHECKIN"))) && noche.isBefore(LocalDate.parse(r.getString("CHECKOUT"))))
                    ocupados += r.getInt("_habitaciones");
            libres = Math.min(libres, hab.getInt("cuartos") - ocupados);
        }
        return libres;
    }

    /** Web or member price of one room for the whole stay. */
    static double estancia(JSONObject hab, boolean socio, int noches) throws Exception {
        return hab.getDouble("precio") * noches * (socio ? 100 - semilla.getDouble("descuento_socio") : 100) / 100;
    }

    static JSONObject tarifa(double subtotal) throws Exception {
        double impuestos = Math.round(subtotal * semilla.getDouble("iva")) / 100.0;
        return new JSONObject().put("subtotal", dinero(subtotal)).put("impuestos", dinero(impuestos)).put("tarifa", dinero(subtotal + impuestos));
    }

    /** The promotion code if it is valid at this hotel; null when there is none; refused when unknown. */
    static JSONObject promocion(JSONObject hotel, String codigo) throws Exception {
        if (codigo == null || codigo.isEmpty()) return null;
        JSONArray codigos = semilla.getJSONArray("codigos");
        for (int i = 0; i < codigos.length(); i++) {
            JSONObject c = codigos.getJSONObject(i);
            if (c.getString("codigo").equalsIgnoreCase(codigo.trim())
                    && (!c.has("hoteles") || c.getJSONArray("hoteles").toString().contains("\"" + hotel.getString("codigo") + "\""))) return c;
        }
        throw no("El código exclusivo no es válido en este hotel", "This exclusive code is not valid at this hotel");
    }

    /** One room's price for the stay as the app picks it: the promotion if any, then the app rate if lower. */
    static double cobrada(JSONObject hotel, JSONObject hab, boolean socio, int noches, JSONObject promo) throws Exception {
        double precio = estancia(hab, socio, noches);
        double web = precio;
        if (promo != null) precio = precio * (100 - promo.getDouble("descuento")) / 100;
        if (hotel.has("descuento_app")) precio = Math.min(precio, web * (100 - hotel.getDouble("descuento_app")) / 100);
        return precio;
    }

    private static JSONObject cuarto(JSONObject hotel, JSONObject hab, boolean socio, int noches, JSONObject promo, boolean en) throws Exception {
        double web = estancia(hab, socio, noches);
        JSONObject c = new JSONObject().put("nombre", hab.getString("nombre")).put("CodBase", hab.getString("CodBase"))
                .put("Ocupacion", hab.getInt("Ocupacion")).put("descripcion", hab.getString("descripcion"))
                .put("tarifa_web", tarifa(web));
        if (promo != null)
            c.put("tarifa_promocion", tarifa(web * (100 - promo.getDouble("descuento")) / 100)
                    .put("etiqueta", promo.getString("etiqueta")).put("promocode", promo.getString("codigo")));
        if (hotel.has("descuento_app"))
            c.put("tarifa_app", tarifa(web * (100 - hotel.getDouble("descuento_app")) / 100).put("etiqueta", en ? "App only" : "Sólo en la App"));
        return c;
    }

    /** A hotel list item: desde is the cheapest free room for the stay (0 when none), noches an integer. */
    private static JSONObject item(JSONObject hotel, Map<String, String> p) throws Exception {
        boolean socio = "SI".equals(p.get("CITYPREMIOS"));
        int noches = noches(p);
        double desde = 0;
        JSONArray habitaciones = hotel.getJSONArray("habitaciones");
        for (int i = 0; i < habitaciones.length() && noches > 0; i++) {
            JSONObject hab = habitaciones.getJSONObject(i);
            if (libres(hotel, hab, p) > 0 && (desde == 0 || estancia(hab, socio, noches) < desde)) desde = estancia(hab, socio, noches);
        }
        return new JSONObject().put("codigo", hotel.getString("codigo")).put("nombre", hotel.getString("nombre"))
                .put("marca", hotel.getString("marca")).put("imagen2x", imagen(hotel.getString("imagen")))
                .put("desde", dinero(desde)).put("noches", noches).put("moneda", "MXN");
    }

    /** reservacion/cercano: every hotel, nearest to destino ("lat,lng") first. */
    static JSONObject cercanos(Map<String, String> p) throws Exception {
        String[] punto = String.valueOf(p.get("destino")).split(",");
        double lat = Double.parseDouble(punto[0]), lng = Double.parseDouble(punto[1]);
        List<JSONObject> hoteles = todos();
        hoteles.sort((a, b) -> Double.compare(distancia(a, lat, lng), distancia(b, lat, lng)));
        JSONArray lista = new JSONArray();
        for (JSONObject h : hoteles) lista.put(item(h, p));
        return new JSONObject().put("HOTELES", lista);
    }

    private static double distancia(JSONObject hotel, double lat, double lng) {
        double dLat = Math.toRadians(hotel.optDouble("latitud") - lat), dLng = Math.toRadians(hotel.optDouble("longitud") - lng);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(hotel.optDouble("latitud"))) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * Math.asin(Math.sqrt(a));
    }

    /** reservacion: tarifa=SI prices the one hotel whose code is destino; otherwise hotels matching the text. */
    static JSONObject buscar(Map<String, String> p) throws Exception {
        JSONArray lista = new JSONArray();
        String destino = normal(String.valueOf(p.get("destino")));
        for (JSONObject h : todos()) {
            if ("SI".equals(p.get("tarifa"))) {
                if (h.getString("codigo").equalsIgnoreCase(destino)) lista.put(item(h, p));
            } else if (normal(h.getString("nombre") + " " + h.getString("destino") + " " + claves(h.getString("destino"))).contains(destino)) {
                lista.put(item(h, p));
            }
        }
        return new JSONObject().put("HOTELES", lista);
    }

    private static String claves(String destino) throws Exception {
        JSONArray destinos = semilla.getJSONArray("destinos");
        for (int i = 0; i < destinos.length(); i++)
            if (destinos.getJSONObject(i).getString("nombre").equals(destino)) return destinos.getJSONObject(i).getString("claves");
        return "";
    }

    /** hotel/{codigo}: the hotel with its free rooms priced for the dates; no room lists when nothing is for sale or the code is not valid. */
    static JSONObject detalle(String codigo, Map<String, String> p) throws Exception {
        JSONObject h = hotel(codigo);
        boolean en = "en".equals(p.get("IDIOMA"));
        JSONObject d = new JSONObject();
        for (String k : new String[] {"codigo", "nombre", "marca", "direccion", "telefono", "descripcion", "latitud", "longitud", "smart"})
            d.put(k, h.get(k));
        d.put("moneda", "MXN");
        JSONArray galeria = new JSONArray(), amenidades = new JSONArray();
        for (int i = 0; i < h.getJSONArray("galeria").length(); i++)
            galeria.put(new JSONObject().put("URL", imagen(h.getJSONArray("galeria").getString(i))));
        for (int i = 0; i < h.getJSONArray("amenidades").length(); i++) {
            String titulo = h.getJSONArray("amenidades").getString(i);
            amenidades.put(new JSONObject().put("titulo", titulo).put("icono", imagen("amenidad-" + normal(titulo).replace(' ', '-'))));
        }
        d.put("galeria", galeria).put("amenidades", amenidades);
        JSONObject promo;
        try { promo = promocion(h, p.get("promocode")); } catch (Backend.Rechazo e) { return new JSONObject().put("HOTEL", d); }
        JSONArray tarifas = new JSONArray(), tarifascp = new JSONArray();
        JSONArray habitaciones = h.getJSONArray("habitaciones");
        for (int i = 0; i < habitaciones.length() && noches(p) > 0; i++) {
            JSONObject hab = habitaciones.getJSONObject(i);
            if (libres(h, hab, p) < 1) continue;
            tarifas.put(cuarto(h, hab, false, noches(p), promo, en));
            tarifascp.put(cuarto(h, hab, true, noches(p), promo, en));
        }
        if (tarifas.length() > 0) d.put("tarifas", tarifas).put("tarifascp", tarifascp);
        return new JSONObject().put("HOTEL", d);
    }

    /**
     * Subtotal of a booking: the room's price for the stay times the rooms, plus each room's extra
     * persons at the hotel's extra price per night. Refuses what cannot be sold.
     */
    static double cotizar(JSONObject hotel, JSONObject hab, boolean socio, Map<String, String> p) throws Exception {
        LocalDate llegada = fecha(p, "arrival");
        if (llegada == null || noches(p) < 1) throw no("Las fechas no son válidas", "The dates are not valid");
        if (llegada.isBefore(LocalDate.now())) throw no("La fecha de llegada ya pasó", "The arrival date has passed");
        int cuartos;
        try { cuartos = Integer.parseInt(p.get("habitaciones")); } catch (RuntimeException e) { cuartos = 0; }
        if (cuartos < 1 || cuartos > 9) throw no("Número de habitaciones no válido", "Invalid number of rooms");
        int extras = 0;
        for (int i = 0; i < cuartos; i++) {
            int n;
            try { n = Integer.parseInt(p.getOrDefault("adicionales[" + i + "]", "0")); } catch (RuntimeException e) { n = -1; }
            if (n < 0 || n > hab.getInt("Ocupacion") - 2)
                throw no("No es posible agregar personas extra en esta habitación", "No extra persons are possible in this room");
            extras += n;
        }
        if (libres(hotel, hab, p) < cuartos)
            throw no("No hay disponibilidad para las fechas seleccionadas", "Not available on selected dates");
        JSONObject promo = promocion(hotel, p.get("promocode"));
        return cobrada(hotel, hab, socio, noches(p), promo) * cuartos + extras * hotel.getDouble("extra") * noches(p);
    }

    /** reservacion/hotel/calcular/{hotel}/{CodBase}: totals of the whole booking. */
    static JSONObject calcular(String codigo, String codBase, Map<String, String> p) throws Exception {
        JSONObject h = hotel(codigo);
        return new JSONObject().put("habitacion", tarifa(cotizar(h, habitacion(h, codBase), "SI".equals(p.get("CITYPREMIOS")), p)));
    }

    /** data/autocomplete.json: each destination, then each hotel with its brand. */
    static JSONArray autocompletar() throws Exception {
        JSONArray lista = new JSONArray();
        JSONArray destinos = semilla.getJSONArray("destinos");
        for (int i = 0; i < destinos.length(); i++) {
            JSONObject d = destinos.getJSONObject(i);
            lista.put(new JSONObject().put("value", d.getString("nombre") + " " + d.getString("claves"))
                    .put("label", d.getString("nombre")).put("tipo", "destino").put("marca", ""));
        }
        for (JSONObject h : todos())
            lista.put(new JSONObject().put("value", h.getString("nombre") + " " + h.getString("destino"))
                    .put("label", h.getString("nombre")).put("tipo", "hotel").put("marca", h.getString("marca")));
        return lista;
    }

    static JSONObject promociones() throws Exception {
        JSONArray lista = new JSONArray();
        JSONArray promociones = semilla.getJSONArray("promociones");
        for (int i = 0; i < promociones.length(); i++) {
            JSONObject s = promociones.getJSONObject(i);
            JSONArray hoteles = new JSONArray();
            for (int j = 0; j < s.getJSONArray("hoteles").length(); j++)
                hoteles.put(new JSONObject().put("NOMBRE", hotel(s.getJSONArray("hoteles").getString(j)).getString("nombre")));
            lista.put(new JSONObject().put("TITULO", s.getString("TITULO")).put("DESCRIPCION", s.getString("DESCRIPCION"))
                    .put("TERMINOS", s.getString("TERMINOS")).put("IMAGEN2x", imagen(s.getString("imagen"))).put("HOTELES", hoteles));
        }
        return new JSONObject().put("PROMOCIONES", lista);
    }
}
