/*
 * Stands in for the hotel chain's backend: the server behind Config.ServerURL_es / ServerURL_en, the
 * autocomplete file (Config.AutoCompleteURL) and the images its replies name. A small working server on
 * 127.0.0.1 for the tests and the start: it reads Informacion's multipart/form-data POSTs field by field
 * and answers JSON from its own in-memory state (Cuentas: accounts, cards, reservations, stays, keys;
 * Hoteles: the seed hotels, searches and prices; seed data in standin/backend/semilla.json).
 *
 * Backend.start() starts it once (per class loader) and returns its base URL; apuntarApp() also points
 * Config at it (call it before Informacion is first used, or set Informacion.kServerURL after).
 * Paths are those of the app under /app/ and /en/app/, plus /data/autocomplete.json and /img/<name>.png.
 * Refusals come with HTTP 200 as the reply's flag false plus ERROR (in English when IDIOMA is "en").
 * A new account's validation code is written to the log: Log.i("Backend", "codigo <email> <code>").
 */
package standin.backend;

import android.util.Log;

import com.lanlevo.appmovil.Config;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class Backend {
    private static String base;

    /** Starts the server on a free port of 127.0.0.1 unless it runs already; returns its base URL. */
    public static synchronized String start() {
        if (base == null) {
            try {
                HttpServer servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                String url = "http://127.0.0.1:" + servidor.getAddress().getPort();
                Hoteles.cargar(url);
                servidor.createContext("/", Backend::atender);
                servidor.start();
                base = url;
            } catch (Exception e) {
                throw new IllegalStateException("backend stand-in did not start", e);
            }
        }
        return base;
    }

    /** Starts the server and points Config's server and autocomplete URLs at it. */
    public static String apuntarApp() {
        String url = start();
        Config.ServerURL_es = url + "/app/";
        Config.ServerURL_en = url + "/en/app/";
        Config.AutoCompleteURL = url + "/data/autocomplete.json";
        return url;
    }

    /** A refusal: the reply's flag false plus ERROR in the request's language. */
    static final class Rechazo extends Exception {
        final String es, en;
        Rechazo(String es, String en) { super(es); this.es = es; this.en = en; }
    }

    static Rechazo no(String es, String en) { return new Rechazo(es, en); }

    private static final class NoExiste extends Exception {}

    // Requests are served one at a time on the server's own thread.
    private static void atender(HttpExchange ex) throws IOException {
        String ruta = ex.getRequestURI().getPath();
        int estado = 200;
        String tipo = "application/json; charset=utf-8";
        byte[] cuerpo;
        try {
            if (ruta.startsWith("/img/") && ruta.endsWith(".png")) {
                cuerpo = png(ruta.substring(5));
                tipo = "image/png";
            } else {
                cuerpo = responder(ruta, campos(ex)).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (NoExiste e) {
            estado = 404;
            cuerpo = ("no such path: " + ruta).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e("Backend", ruta, e);
            estado = 500;
            cuerpo = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(estado, cuerpo.length);
        try (OutputStream salida = ex.getResponseBody()) { salida.write(cuerpo); }
    }

    private static final Pattern NOMBRE = Pattern.compile("name=\"([^\"]*)\"");

    /** The fields of a multipart/form-data body (the parts are US-ASCII text). */
    static Map<String, String> campos(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String tipo = ex.getRequestHeaders().getFirst("Content-Type");
        String cuerpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        if (tipo == null || !tipo.contains("boundary=")) return p;
        String limite = "--" + tipo.substring(tipo.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        for (String parte : cuerpo.split(Pattern.quote(limite))) {
            int fin = parte.indexOf("\r\n\r\n");
            if (fin < 0) continue;
            Matcher m = NOMBRE.matcher(parte.substring(0, fin));
            if (m.find()) p.put(m.group(1), parte.substring(fin + 4, Math.max(fin + 4, parte.length() - 2)));
        }
        return p;
    }

    private static Object responder(String ruta, Map<String, String> p) throws Exception {
        if (ruta.equals("/data/autocomplete.json")) return Hoteles.autocompletar();
        if (!ruta.matches("/(en/)?app/.*")) throw new NoExiste();
        String r = ruta.replaceFirst("/(en/)?app/", "");
        String[] s = r.split("/");
        String bandera = null;
        try {
            switch (r) {
                case "usuario/login": bandera = "LOGIN"; return Cuentas.login(p);
                case "usuario/login_invitado": bandera = "LOGIN"; return Cuentas.invitado();
                case "usuario/registro": bandera = "REGISTRO"; return Cuentas.registro(p);
                case "usuario/registro/validar": bandera = "VALIDO"; return Cuentas.validar(p);
                case "usuario/actualizar": bandera = "UPDATE"; return Cuentas.actualizar(p);
                case "usuario/reservaciones": bandera = "RESERVACIONES"; return Cuentas.reservaciones(p);
                case "usuario/tarjeta/agregar": bandera = "AGREGADA"; return Cuentas.agregarTarjeta(p);
                case "usuario/tarjeta/borrar": bandera = "BORRADA"; return Cuentas.borrarTarjeta(p);
                case "usuario/citypremios": bandera = "VINCULADO"; return Cuentas.vincular(p);
                case "reservacion/cercano": return Hoteles.cercanos(p);
                case "reservacion": return Hoteles.buscar(p);
                case "reservacion/hotel/reservar/HabDisponible": bandera = "DISPONIBLE"; return Cuentas.disponible(p);
                case "reservacion/hotel/reservar/checkin": bandera = "CHECKIN"; return Cuentas.checkIn(p);
                case "reservacion/hotel/reservar/checkout": bandera = "CHECKOUT"; return Cuentas.checkOut(p);
                case "promociones": return Hoteles.promociones();
                case "llave": bandera = "LLAVE"; return Cuentas.llave(p);
            }
            if (s.length == 3 && r.startsWith("usuario/solicitud_restablecer/")) {
                bandera = "SOLICITUD";
                return Cuentas.restablecer(s[2]);
            }
            if (s.length == 2 && s[0].equals("hotel")) return Hoteles.detalle(s[1], p);
            if (s.length == 5 && r.startsWith("reservacion/hotel/calcular/")) return Hoteles.calcular(s[3], s[4], p);
            if (s.length == 6 && r.startsWith("reservacion/hotel/reservar/") && s[5].equals("reservar")) {
                bandera = "RESERVADO";
                return Cuentas.reservar(s[3], s[4], p);
            }
            if (s.length == 7 && r.startsWith("reservacion/hotel/reservar/") && r.endsWith("/reservar/check")) {
                bandera = "CONFIRMADA";
                return Cuentas.confirmar(p);
            }
        } catch (Rechazo e) {
            JSONObject error = new JSONObject().put("ERROR", "en".equals(p.get("IDIOMA")) ? e.en : e.es);
            if ("LLAVE".equals(bandera)) return new JSONObject().put("LLAVE", error);
            return bandera == null ? error : error.put(bandera, false);
        }
        throw new NoExiste();
    }

    /** A 16x16 PNG in one colour taken from the image name, made here (no fetched art). */
    static byte[] png(String nombre) throws IOException {
        int color = nombre.hashCode() | 0x404040;
        ByteArrayOutputStream pixeles = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixeles)) {
            for (int y = 0; y < 16; y++) {
                z.write(0);
                for (int x = 0; x < 16; x++) { z.write(color >> 16); z.write(color >> 8); z.write(color); }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        trozo(o, "IHDR", new byte[] {0, 0, 0, 16, 0, 0, 0, 16, 8, 2, 0, 0, 0});
        trozo(o, "IDAT", pixeles.toByteArray());
        trozo(o, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    private static void trozo(DataOutputStream o, String tipo, byte[] datos) throws IOException {
        byte[] t = (tipo + new String(datos, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(t);
        o.writeInt(datos.length);
        o.write(t);
        o.writeInt((int) crc.getValue());
    }
}
