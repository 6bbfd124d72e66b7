/*
 * Stands in for the hotel chain's backend: accounts (register, validate, log in, guest, password reset,
 * profile, loyalty), payment cards, reservations and stays (check-in, check-out, room keys).
 * State lives in JSON objects; keys starting with "_" are the server's own and never leave it.
 * A reservation is ACTIVAS from its CHECKIN to its CHECKOUT date (today, at request time) until checked
 * out, PROXIMAS before, ANTERIORES after or once checked out. Check-in is open on an active stay before
 * its last day and assigns the first free room of the type; the key needs a checked-in stay at a
 * smart hotel.
 */
package standin.backend;

import static standin.backend.Backend.no;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

final class Cuentas {
    static final Map<String, JSONObject> usuarios = new LinkedHashMap<>();
    static final List<JSONObject> reservas = new ArrayList<>();
    private static int ultimoId = 1000, ultimaTarjeta = 0, ultimaReserva = 10000;
    private static final Random azar = new Random();

    private static JSONObject nuevo(String invitado, String activado) throws Exception {
        JSONObject u = new JSONObject().put("ID", String.valueOf(++ultimoId)).put("INVITADO", invitado).put("ACTIVADO", activado)
                .put("NOMBRE", "").put("PATERNO", "").put("MATERNO", "").put("TELEFONO", "").put("EMAIL", "")
                .put("CITYPREMIOS", "NO").put("GOLD", "NO").put("VERSION", Hoteles.semilla.getString("version"))
                .put("TARJETAS", new JSONArray());
        usuarios.put(u.getString("ID"), u);
        return u;
    }

    private static JSONObject porEmail(String email) throws Exception {
        for (JSONObject u : usuarios.values())
            if (u.getString("INVITADO").equals("NO") && u.getString("EMAIL").equalsIgnoreCase(String.valueOf(email).trim())) return u;
        return null;
    }

    /** The account named by ID (or USERID). */
    private static JSONObject usuario(Map<String, String> p) throws Exception {
        JSONObject u = usuarios.get(p.getOrDefault("ID", p.get("USERID")));
        if (u == null) throw no("El usuario no existe", "Unknown user");
        return u;
    }

    private static JSONObject registrado(Map<String, String> p) throws Exception {
        JSONObject u = usuario(p);
        if (u.getString("INVITADO").equals("SI")) throw no("Regístrate para usar esta opción", "Sign up to use this option");
        return u;
    }

    /** The whole profile as the app keeps it: the account without the server's keys, with its reservations. */
    static JSONObject perfil(JSONObject u) throws Exception {
        JSONObject perfil = publico(u);
        JSONObject grupos = new JSONObject().put("ACTIVAS", new JSONArray()).put("PROXIMAS", new JSONArray()).put("ANTERIORES", new JSONArray());
        List<JSONObject> suyas = new ArrayList<>();
        for (JSONObject r : reservas) if (r.getString("_usuario").equals(u.getString("ID"))) suyas.add(r);
        suyas.sort((a, b) -> a.optString("CHECKIN").compareTo(b.optString("CHECKIN")));
        for (JSONObject r : suyas) if (!grupo(r).equals("ANTERIORES")) grupos.getJSONArray(grupo(r)).put(vista(r));
        for (int i = suyas.size() - 1; i >= 0; i--)
            if (grupo(suyas.get(i)).equals("ANTERIORES")) grupos.getJSONArray("ANTERIORES").put(vista(suyas.get(i)));
        return perfil.put("RESERVACIONES", grupos);
    }

    private static JSONObject publico(JSONObject o) throws Exception {
        JSONObject copia = new JSONObject(o.toString());
        for (Iterator<String> k = o.keys(); k.hasNext(); ) { String clave = k.next(); if (clave.startsWith("_")) copia.remove(clave); }
        return copia;
    }

    private static String grupo(JSONObject r) throws Exception {
        LocalDate hoy = LocalDate.now();
        if (r.getString("CHECKOUT_REALIZADO").equals("SI") || hoy.isAfter(LocalDate.parse(r.getString("CHECKOUT")))) return "ANTERIORES";
        return hoy.isBefore(LocalDate.parse(r.getString("CHECKIN"))) ? "PROXIMAS" : "ACTIVAS";
    }

    private static JSONObject vista(JSONObject r) throws Exception {
        boolean activa = grupo(r).equals("ACTIVAS"), dentro = r.getString("CHECKIN_REALIZADO").equals("SI");
        boolean ultimoDia = !LocalDate.now().isBefore(LocalDate.parse(r.getString("CHECKOUT")));
        return publico(r).put("MUESTRA_CHECKIN", activa && !dentro && !ultimoDia ? "SI" : "NO")
                .put("MUESTRA_CHECKOUT", activa && dentro ? "SI" : "NO");
    }

    private static JSONObject con(String bandera, JSONObject u) throws Exception {
        return new JSONObject().put(bandera, true).put("PERFIL", perfil(u));
    }

    private static void enviarCodigo(JSONObject u) throws Exception {
        Log.i("Backend", "codigo " + u.getString("EMAIL") + " " + u.getString("_codigo"));
    }

    static JSONObject login(Map<String, String> p) throws Exception {
        JSONObject u = porEmail(p.get("EMAIL"));
        if (u == null || !u.getString("CONTRASENA").equals(p.get("PASSWORD")))
            throw no("El correo o la contraseña no son correctos", "Wrong e-mail or password");
        if (u.getString("ACTIVADO").equals("NO")) enviarCodigo(u);
        return con("LOGIN", u);
    }

    static JSONObject invitado() throws Exception {
        return con("LOGIN", nuevo("SI", "SI"));
    }

    static JSONObject registro(Map<String, String> p) throws Exception {
        String email = p.getOrDefault("EMAIL", "").trim();
        if (email.isEmpty() || p.getOrDefault("PASSWORD", "").isEmpty())
            throw no("Faltan el correo o la contraseña", "The e-mail or the password is missing");
        if (porEmail(email) != null) throw no("Ya existe una cuenta con este correo", "An account with this e-mail already exists");
        JSONObject u = nuevo("NO", "NO").put("EMAIL", email).put("CONTRASENA", p.get("PASSWORD"))
                .put("_codigo", String.format("%04d", azar.nextInt(10000)));
        for (String k : new String[] {"NOMBRE", "PATERNO", "MATERNO", "NACIMIENTO", "GENERO", "PREFIJO", "TELEFONO"})
            u.put(k, p.getOrDefault(k, ""));
        enviarCodigo(u);
        return con("REGISTRO", u);
    }

    static JSONObject validar(Map<String, String> p) throws Exception {
        JSONObject u = porEmail(p.get("EMAIL"));
        if (u == null) throw no("La cuenta no existe", "Unknown account");
        if (!u.getString("_codigo").equals(p.get("CODIGO")))
            throw no("El código no es correcto", "The code is not correct");
        JSONObject bienvenida = Hoteles.semilla.getJSONArray("codigos").getJSONObject(0);
        u.put("ACTIVADO", "SI").put("CODIGOS", new JSONObject().put("CODIGO", bienvenida.getString("codigo")).put("LEYENDA", bienvenida.getString("leyenda")));
        return con("VALIDO", u);
    }

    static JSONObject restablecer(String email) throws Exception {
        JSONObject u = porEmail(email);
        if (u == null) throw no("No hay una cuenta con este correo", "There is no account with this e-mail");
        Log.i("Backend", "restablecer " + u.getString("EMAIL"));
        return new JSONObject().put("SOLICITUD", true);
    }

    /** Fields sent empty stay as they were. */
    static JSONObject actualizar(Map<String, String> p) throws Exception {
        JSONObject u = registrado(p);
        String email = p.getOrDefault("EMAIL", "");
        if (!email.isEmpty() && porEmail(email) != null && porEmail(email) != u)
            throw no("Ya existe una cuenta con este correo", "An account with this e-mail already exists");
        for (String k : new String[] {"NOMBRE", "PATERNO", "MATERNO", "NACIMIENTO", "GENERO", "TELEFONO", "EMAIL", "PASSWORD"})
            if (!p.getOrDefault(k, "").isEmpty()) u.put(k.equals("PASSWORD") ? "CONTRASENA" : k, p.get(k));
        return con("UPDATE", u);
    }

    static JSONObject reservaciones(Map<String, String> p) throws Exception {
        return con("RESERVACIONES", usuario(p));
    }

    static JSONObject agregarTarjeta(Map<String, String> p) throws Exception {
        JSONObject u = registrado(p);
        String numero = numero(p.get("TARJETA"));
        String[] vence = p.getOrDefault("EXPIRACION", "").split("/");
        if (vence.length != 2) throw no("La fecha de vencimiento no es válida", "The expiry date is not valid");
        vigente(vence[0], vence[1]);
        if (p.getOrDefault("NOMBRE", "").trim().isEmpty()) throw no("Falta el nombre del titular", "The card holder is missing");
        JSONArray tarjetas = u.getJSONArray("TARJETAS");
        if (tarjetas.length() >= 5) throw no("Solo puedes guardar 5 tarjetas", "You can save up to 5 cards");
        String enmascarada = numero.charAt(0) + "X".repeat(numero.length() - 5) + numero.substring(numero.length() - 4);
        tarjetas.put(new JSONObject().put("IdCard", "T" + (++ultimaTarjeta)).put("CardNumber", enmascarada));
        return con("AGREGADA", u);
    }

    static JSONObject borrarTarjeta(Map<String, String> p) throws Exception {
        JSONObject u = registrado(p);
        JSONArray tarjetas = u.getJSONArray("TARJETAS");
        for (int i = 0; i < tarjetas.length(); i++)
            if (tarjetas.getJSONObject(i).getString("IdCard").equals(p.get("TARJETA"))) {
                tarjetas.remove(i);
                return con("BORRADA", u);
            }
        throw no("La tarjeta no existe", "Unknown card");
    }

    /** A card number of 15 (starting with 3) or 16 digits that passes the Luhn check. */
    private static String numero(String texto) throws Exception {
        String n = String.valueOf(texto).replace(" ", "");
        boolean largo = n.startsWith("3") ? n.length() == 15 : n.length() == 16;
        int suma = 0;
        for (int i = 0; largo && n.matches("\\d+") && i < n.length(); i++) {
            int d = n.charAt(n.length() - 1 - i) - '0';
            suma += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        if (!largo || !n.matches("\\d+") || suma % 10 != 0) throw no("El número de tarjeta no es válido", "The card number is not valid");
        return n;
    }

    private static void vigente(String mes, String ano) throws Exception {
        try {
            int a = Integer.parseInt(ano.trim());
            if (!YearMonth.of(a < 100 ? 2000 + a : a, Integer.parseInt(mes.trim())).isBefore(YearMonth.now())) return;
        } catch (RuntimeException e) {
            throw no("La fecha de vencimiento no es válida", "The expiry date is not valid");
        }
        throw no("La tarjeta está vencida", "The card has expired");
    }

    private static void cvv(String cvv, String numero) throws Exception {
        if (cvv == null || !cvv.matches(numero.startsWith("3") ? "\\d{4}" : "\\d{3}"))
            throw no("El código de seguridad no es válido", "The security code is not valid");
    }

    /** A saved card (tarjeta[boveda] + cvv) or a typed one (number, security code, holder; expiry when sent, and always for a charge now). */
    private static void tarjeta(JSONObject u, Map<String, String> p) throws Exception {
        String boveda = p.get("tarjeta[boveda]");
        if (boveda != null) {
            JSONArray tarjetas = u.getJSONArray("TARJETAS");
            for (int i = 0; i < tarjetas.length(); i++)
                if (tarjetas.getJSONObject(i).getString("IdCard").equals(boveda)) {
                    cvv(p.get("tarjeta[cvv]"), tarjetas.getJSONObject(i).getString("CardNumber"));
                    return;
                }
            throw no("La tarjeta no existe", "Unknown card");
        }
        String numero = numero(p.get("tarjeta[NumeroTarjeta]"));
        cvv(p.get("tarjeta[CodigoSeguridad]"), numero);
        if (p.getOrDefault("tarjeta[NombreTarjeta]", "").trim().isEmpty()) throw no("Falta el nombre del titular", "The card holder is missing");
        if (p.containsKey("tarjeta[MesVencimiento]") || p.containsKey("tarjeta[AnoVencimiento]") || "SI".equals(p.get("tarjeta[pagaahorainvitado]")))
            vigente(p.getOrDefault("tarjeta[MesVencimiento]", ""), p.getOrDefault("tarjeta[AnoVencimiento]", ""));
    }

    static JSONObject vincular(Map<String, String> p) throws Exception {
        JSONObject u = registrado(p);
        if (u.getString("ACTIVADO").equals("NO")) throw no("Primero valida tu cuenta", "Validate your account first");
        if (u.getString("CITYPREMIOS").equals("NO")) {
            JSONObject bono = Hoteles.semilla.getJSONObject("bienvenida");
            u.put("CITYPREMIOS", "SI").put("CP_ID", "CP" + (100000 + u.getInt("ID"))).put("CP_PUNTOS", "0")
                    .put("CP_FEED", new JSONObject().put("TODOS", new JSONArray()));
            puntos(u, bono.getString("descripcion"), bono.getInt("puntos"), Hoteles.imagen("puntos"));
        }
        return con("VINCULADO", u);
    }

    private static void puntos(JSONObject u, String descripcion, int puntos, String imagen) throws Exception {
        int total = u.getInt("CP_PUNTOS") + puntos;
        u.put("CP_PUNTOS", String.valueOf(total)).put("GOLD", total >= Hoteles.semilla.getInt("oro_desde") ? "SI" : "NO");
        u.getJSONObject("CP_FEED").getJSONArray("TODOS").put(new JSONObject().put("FECHA", LocalDate.now().toString())
                .put("DESCRIPCION", descripcion).put("PUNTOS", String.valueOf(puntos)).put("IMAGEN", imagen));
    }

    /** reservar: prices the booking here, checks the card, keeps the reservation (once per TOKEN). */
    static JSONObject reservar(String codigo, String codBase, Map<String, String> p) throws Exception {
        JSONObject u = usuario(p);
        for (JSONObject r : reservas)
            if (r.getString("_token").equals(String.valueOf(p.get("TOKEN"))) && r.getString("_usuario").equals(u.getString("ID")))
                return respuesta(r, u);
        JSONObject h = Hoteles.hotel(codigo), hab = Hoteles.habitacion(h, codBase);
        double subtotal = Hoteles.cotizar(h, hab, u.getString("CITYPREMIOS").equals("SI"), p);
        tarjeta(u, p);
        JSONObject tarifa = Hoteles.tarifa(subtotal);
        int cuartos = Integer.parseInt(p.get("habitaciones")), personas = 2 * cuartos;
        for (int i = 0; i < cuartos; i++) personas += Integer.parseInt(p.getOrDefault("adicionales[" + i + "]", "0"));
        String folio = "LV" + (++ultimaReserva);
        JSONObject r = new JSONObject().put("RESERVA", folio).put("NOMBRE_HOTEL", h.getString("nombre"))
                .put("CHECKIN", p.get("arrival")).put("CHECKOUT", p.get("departure"))
                .put("imagen2x", Hoteles.imagen(h.getString("imagen"))).put("marca", h.getString("marca"))
                .put("NOMBRE_HABITACION", hab.getString("nombre")).put("NOMBRE_HABITACION_CORTO", hab.getString("corto"))
                .put("DESCRIPCION_HABITACION", hab.getString("descripcion"))
                .put("SUBTOTAL", tarifa.getString("subtotal")).put("IVA", tarifa.getString("impuestos")).put("TOTAL", tarifa.getString("tarifa"))
                .put("MONEDA", "MXN").put("CHECKIN_REALIZADO", "NO").put("CHECKOUT_REALIZADO", "NO")
                .put("HORA_LLEGADA", JSONObject.NULL).put("ROOM", JSONObject.NULL)
                .put("HUESPED_EMAIL", p.getOrDefault("huesped[1][CorreoElectronico]", u.getString("EMAIL")))
                .put("HUESPEDES", String.valueOf(personas)).put("MOTIVO", p.getOrDefault("MOTIVO", ""))
                .put("_usuario", u.getString("ID")).put("_hotel", codigo).put("_codbase", codBase).put("_habitaciones", cuartos)
                .put("_pago", p.containsKey("tarjeta[boveda]") || "SI".equals(p.get("tarjeta[pagaahorainvitado]")) ? "AHORA" : "HOTEL")
                .put("_token", String.valueOf(p.get("TOKEN"))).put("_hash", hash(p.get("TOKEN") + folio)).put("_confirmada", false);
        reservas.add(r);
        return respuesta(r, u);
    }

    private static JSONObject respuesta(JSONObject r, JSONObject u) throws Exception {
        return con("RESERVADO", u).put("HASH", r.getString("_hash")).put("RESERVACION", vista(r));
    }

    private static String hash(String texto) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(texto.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.substring(0, 32);
    }

    /** reservar/check: the TOKEN and HASH of a booking confirm it. */
    static JSONObject confirmar(Map<String, String> p) throws Exception {
        for (JSONObject r : reservas)
            if (r.getString("_token").equals(p.get("TOKEN")) && r.getString("_hash").equals(p.get("HASH"))) {
                r.put("_confirmada", true);
                return new JSONObject().put("CONFIRMADA", true).put("RESERVA", r.getString("RESERVA"));
            }
        throw no("La reservación no existe", "Unknown reservation");
    }

    private static JSONObject reserva(Map<String, String> p) throws Exception {
        JSONObject u = usuario(p);
        for (JSONObject r : reservas)
            if (r.getString("RESERVA").equals(p.get("RESERVA")) && r.getString("_usuario").equals(u.getString("ID"))) return r;
        throw no("La reservación no existe", "Unknown reservation");
    }

    /** The first room of the reservation's type that no checked-in active stay holds, or null. */
    private static String cuartoLibre(JSONObject r) throws Exception {
        JSONObject hab = Hoteles.habitacion(Hoteles.hotel(r.getString("_hotel")), r.getString("_codbase"));
        for (int n = hab.getInt("primero"); n < hab.getInt("primero") + hab.getInt("cuartos"); n++) {
            boolean ocupado = false;
            for (JSONObject o : reservas)
                ocupado |= o.getString("_hotel").equals(r.getString("_hotel")) && String.valueOf(n).equals(o.optString("ROOM"))
                        && o.getString("CHECKIN_REALIZADO").equals("SI") && grupo(o).equals("ACTIVAS");
            if (!ocupado) return String.valueOf(n);
        }
        return null;
    }

    private static JSONObject paraCheckIn(Map<String, String> p) throws Exception {
        JSONObject r = reserva(p);
        if (r.getString("CHECKIN_REALIZADO").equals("SI")) throw no("Ya realizaste el Check-In", "You have already checked in");
        if (vista(r).getString("MUESTRA_CHECKIN").equals("NO"))
            throw no("Esta reservación no admite Check-In hoy", "This reservation cannot be checked in today");
        if (cuartoLibre(r) == null) throw no("Tu habitación aún no está lista", "Your room is not ready yet");
        return r;
    }

    static JSONObject disponible(Map<String, String> p) throws Exception {
        paraCheckIn(p);
        return new JSONObject().put("DISPONIBLE", true);
    }

    static JSONObject checkIn(Map<String, String> p) throws Exception {
        JSONObject r = paraCheckIn(p);
        String hora = String.valueOf(p.get("HORA"));
        if (!hora.matches("([01]\\d|2[0-4]):[0-5]\\d")) throw no("La hora de llegada no es válida", "The arrival time is not valid");
        r.put("CHECKIN_REALIZADO", "SI").put("HORA_LLEGADA", hora).put("ROOM", cuartoLibre(r));
        return con("CHECKIN", usuario(p)).put("ROOM", r.getString("ROOM")).put("HORA_LLEGADA", hora);
    }

    /** Checks out a checked-in stay; a member earns points for it. */
    static JSONObject checkOut(Map<String, String> p) throws Exception {
        JSONObject r = reserva(p), u = usuario(p);
        if (r.getString("CHECKIN_REALIZADO").equals("NO")) throw no("Primero debes realizar el Check-In", "You must check in first");
        if (r.getString("CHECKOUT_REALIZADO").equals("SI")) throw no("Ya realizaste el Check-Out", "You have already checked out");
        r.put("CHECKOUT_REALIZADO", "SI");
        if (u.getString("CITYPREMIOS").equals("SI"))
            puntos(u, "Estancia " + r.getString("NOMBRE_HOTEL"),
                    (int) (r.getDouble("SUBTOTAL") * Hoteles.semilla.getDouble("puntos_por_peso")), r.getString("imagen2x"));
        return con("CHECKOUT", u);
    }

    static JSONObject llave(Map<String, String> p) throws Exception {
        JSONObject r = reserva(p), h = Hoteles.hotel(r.getString("_hotel"));
        if (!h.getBoolean("smart")) throw no("Este hotel no tiene llave digital", "This hotel has no digital key");
        if (!vista(r).getString("MUESTRA_CHECKOUT").equals("SI"))
            throw no("La llave está disponible después del Check-In", "The key is available after check-in");
        return new JSONObject().put("LLAVE", Llaves.entregar(r, h));
    }
}
