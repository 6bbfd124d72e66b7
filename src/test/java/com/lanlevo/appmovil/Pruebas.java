package com.lanlevo.appmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import standin.backend.Backend;
import standin.lockserver.CredentialServer;

/** Shared by the app's tests: the backend stand-in, waiting for Informacion's replies, following the screens the app opens. */
final class Pruebas {
    private Pruebas() {
    }

    /**
     * Points the app at the backend stand-in, in Spanish, as Splash does on a Spanish device. Also starts a fresh
     * LocalBroadcastManager (a static one outlives each test): screens of earlier tests, never stopped, hear no more replies.
     */
    static void backend() {
        try {
            Field instancia = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instancia.setAccessible(true);
            instancia.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Backend.apuntarApp();
        Informacion.Idioma = "ES";
        Informacion.kServerURL = Config.ServerURL_es;
    }

    /** Runs the main looper (replies come back from Informacion's threads) until the condition holds. */
    static void esperar(String que, BooleanSupplier condicion) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condicion.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + que);
    }

    /** The next screen the app starts (the Loading overlay and system requests such as permissions aside), as an intent. */
    static Intent lanzada(Class<? extends Activity> pantalla) {
        Intent[] siguiente = new Intent[1];
        esperar(pantalla.getSimpleName(), () -> {
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && !i.getComponent().getClassName().equals(Loading.class.getName())) {
                    siguiente[0] = i;
                    return true;
                }
            }
            return false;
        });
        assertEquals(pantalla.getName(), siguiente[0].getComponent().getClassName());
        return siguiente[0];
    }

    /** Builds the next screen the app starts, through its lifecycle. */
    static <T extends Activity> T abrir(Class<T> pantalla) {
        return construir(pantalla, lanzada(pantalla));
    }

    /**
     * Builds a screen through its lifecycle. Screens ask the server in onCreate and listen from onStart:
     * the stand-in on this machine can answer in between, and LocalBroadcastManager drops a reply nobody
     * listens to yet. Holding its receiver lock meanwhile (the main thread may take it again) makes the
     * reply wait for onStart, as the network's delay does on a device.
     */
    static <T extends Activity> T construir(Class<T> pantalla, Intent intent) {
        try {
            Field receptores = LocalBroadcastManager.class.getDeclaredField("mReceivers");
            receptores.setAccessible(true);
            synchronized (receptores.get(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()))) {
                return Robolectric.buildActivity(pantalla, intent).setup().get();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the view its layout wires to the handler (android:onClick). */
    static void pulsar(Activity pantalla, String manejador) {
        View v = conManejador(pantalla.getWindow().getDecorView(), manejador);
        assertNotNull(pantalla.getLocalClassName() + " has no view for " + manejador, v);
        pulsar(v);
    }

    /** Taps a view, after the screens started before: lanzada then sees only what the tap opens. */
    static void pulsar(View v) {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The handler that the view's layout names in android:onClick, or null. */
    static String manejadorDe(View v) {
        try {
            Field info = View.class.getDeclaredField("mListenerInfo");
            info.setAccessible(true);
            Object li = info.get(v);
            if (li == null) return null;
            Field click = li.getClass().getDeclaredField("mOnClickListener");
            click.setAccessible(true);
            Object l = click.get(li);
            if (l == null || !l.getClass().getName().equals("android.view.View$DeclaredOnClickListener")) return null;
            Field nombre = l.getClass().getDeclaredField("mMethodName");
            nombre.setAccessible(true);
            return (String) nombre.get(l);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static View conManejador(View v, String manejador) {
        if (v.isShown() && manejador.equals(manejadorDe(v))) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View encontrada = conManejador(((ViewGroup) v).getChildAt(i), manejador);
            if (encontrada != null) return encontrada;
        }
        return null;
    }

    /** Taps a row of a list, after the screens started before. */
    static void pulsarFila(ListView lista, int fila) {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        lista.performItemClick(lista.getAdapter().getView(fila, null, lista), fila, fila);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands what a finished screen set as its result back to the screen that started it for result. */
    static void devolver(Activity llamador, Intent lanzada, Activity pantalla) {
        assertTrue(pantalla.isFinishing());
        shadowOf(llamador).receiveResult(lanzada, shadowOf(pantalla).getResultCode(), shadowOf(pantalla).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The Calendario the screen opens next: picks the day (none keeps the one shown), accepts, and returns it. */
    static Intent elegirFecha(Activity llamador, LocalDate dia) throws Exception {
        Intent lanzada = lanzada(Calendario.class);
        Calendario calendario = construir(Calendario.class, lanzada);
        if (dia != null) {
            // What CalendarView does when the user taps a day.
            CalendarView vista = calendario.findViewById(R.id.calendario_calendario);
            Field delegado = CalendarView.class.getDeclaredField("mDelegate");
            delegado.setAccessible(true);
            Object d = delegado.get(vista);
            Field oyente = d.getClass().getDeclaredField("mOnDateChangeListener");
            oyente.setAccessible(true);
            ((CalendarView.OnDateChangeListener) oyente.get(d)).onSelectedDayChange(vista, dia.getYear(), dia.getMonthValue() - 1, dia.getDayOfMonth());
        }
        pulsar(calendario, "SeleccionarFecha");
        devolver(llamador, lanzada, calendario);
        return lanzada;
    }

    /** The validation code the backend stand-in logged for an e-mail. */
    static String codigo(String email) {
        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("Backend");
        for (int i = log.size() - 1; i >= 0; i--)
            if (log.get(i).msg.startsWith("codigo " + email + " ")) return log.get(i).msg.substring(("codigo " + email + " ").length());
        fail("no code for " + email);
        return null;
    }

    /** Books one room at Posada Santa Fe (CESFE, a smart hotel) from today + desde, as the pay-at-hotel screen calls Informacion.Reservar; returns its RESERVA. */
    static String reservar(String cuarto, int desde, int noches) throws Exception {
        List<NameValuePair> datos = new ArrayList<>();
        datos.add(new BasicNameValuePair("huesped[1][Nombre]", "Ana"));
        datos.add(new BasicNameValuePair("tarjeta[NombreTarjeta]", "Ana Ruiz"));
        datos.add(new BasicNameValuePair("tarjeta[NumeroTarjeta]", "4111111111111111"));
        datos.add(new BasicNameValuePair("tarjeta[CodigoSeguridad]", "123"));
        int antes = Informacion.Perfil().toString().split("\"RESERVA\"").length;
        Informacion.Reservar(UUID.randomUUID().toString(), "CESFE", cuarto, "980.0", "156.8", "1136.8", LocalDate.now().plusDays(desde).toString(),
                LocalDate.now().plusDays(desde + noches).toString(), "1", null, datos, new JSONArray("[0]"), "Placer");
        esperar("reservación", () -> Informacion.Perfil().toString().split("\"RESERVA\"").length > antes);
        JSONObject grupos = Informacion.Perfil().getJSONObject("RESERVACIONES");
        JSONArray grupo = grupos.getJSONArray(desde > 0 ? "PROXIMAS" : "ACTIVAS");
        return grupo.getJSONObject(grupo.length() - 1).getString("RESERVA");
    }

    /**
     * A new member's stay of one night from today at Posada Santa Fe, booked and checked in (arriving 15:00) through the
     * app's calls, in Reservaciones with the stay's key action tapped: the app asks for the key and loads it into the lock framework.
     */
    static Reservaciones conLlave() throws Exception {
        cuenta("huesped" + System.nanoTime() + "@example.com", "secreta1");
        Config.CerradurasHost = CredentialServer.start();
        String reserva = reservar("STD", 0, 1);
        Informacion.CheckIn(reserva, "15:00");
        esperar("check-in", () -> reserva.equals(estancia().optString("RESERVA")) && "SI".equals(estancia().optString("CHECKIN_REALIZADO")));
        Reservaciones pantalla = Robolectric.buildActivity(Reservaciones.class).setup().get();
        tocarLlave(pantalla);
        return pantalla;
    }

    /** The profile's first active stay. */
    static JSONObject estancia() {
        return Informacion.Perfil().optJSONObject("RESERVACIONES").optJSONArray("ACTIVAS").optJSONObject(0);
    }

    /** Taps the key action of the first active stay, after the screens started before. */
    static void tocarLlave(Reservaciones pantalla) {
        ListView activas = pantalla.findViewById(R.id.reservaciones_tab_listado);
        pulsar(activas.getAdapter().getView(0, null, activas).findViewById(R.id.fila_reservacion_llave));
    }

    /** A new validated account, logged in through Informacion's calls as the account screens make them. */
    static JSONObject cuenta(String email, String password) throws Exception {
        backend();
        Robolectric.buildActivity(IniciarSesion.class).setup(); // Informacion needs a current screen
        Informacion.RegistrarUsuario("Ana", "Ruiz", "Paz", "1990-01-01", "F", "+52", "5512345678", email, password);
        esperar("registro", () -> Informacion.Perfil() != null && email.equals(Informacion.Perfil().optString("EMAIL")));
        Informacion.ValidarCuenta(codigo(email));
        esperar("validación", () -> "SI".equals(Informacion.Perfil().optString("ACTIVADO")));
        Informacion.IniciarSesion(email, password);
        esperar("login", () -> RuntimeEnvironment.getApplication().getSharedPreferences("HotelesLanleVo", 0).getBoolean("LoginAuto", false));
        lanzada(Home.class); // the login screen opened it: passed over
        return Informacion.Perfil();
    }

    /** Taps the view that shows this text and takes the tap (itself or the row around it), as a user does. */
    static void tocar(Activity pantalla, int texto) {
        View v = conTexto(pantalla.getWindow().getDecorView(), pantalla.getString(texto));
        assertNotNull(pantalla.getString(texto), v);
        (v.hasOnClickListeners() ? v : (View) v.getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View conTexto(View v, String texto) {
        if (v instanceof TextView && texto.contentEquals(((TextView) v).getText())
                && (v.hasOnClickListeners() || ((View) v.getParent()).hasOnClickListeners())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View hallada = conTexto(((ViewGroup) v).getChildAt(i), texto);
            if (hallada != null) return hallada;
        }
        return null;
    }

    /** Home as after logging in (the screens it opens on its own passed over), with this side-menu entry tapped. */
    static Home menu(int entrada) {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        pulsar(home.findViewById(R.id.base_menu));
        tocar(home, entrada);
        return home;
    }

    /** Waits for the alert dialog showing this message (Informacion.Alerta or a screen's own); one dismissed before does not count. */
    static AlertDialog alerta(String mensaje) {
        esperar("alerta " + mensaje, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && mensaje.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
