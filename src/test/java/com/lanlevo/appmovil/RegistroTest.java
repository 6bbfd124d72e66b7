/*
 * Tests the registration screen against the test backend. It covers the screen's field checks,
 * each shown as an alert before anything is sent, and a full sign-up through the e-mail code, with
 * a wrong code and a resend, ending in joining the loyalty programme. It also covers a birth date
 * picked across a recreate, an empty phone prefix with a repeated e-mail, and putting the
 * programme off. Codes sent are counted from the Backend log tag, where each line begins with
 * "codigo", the e-mail and a space.
 */
package com.lanlevo.appmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Register: the screen's checks, the code from the stand-in, joining the loyalty programme or later. */
@RunWith(RobolectricTestRunner.class)
public class RegistroTest {

    private static void escribir(Activity pantalla, int id, String texto) {
        ((EditText) pantalla.findViewById(id)).setText(texto);
    }

    /** Fills the form with good values, the phone prefix left unchosen. */
    private static Registro llenar(String email) {
        // A fresh screen for each call, so a second call with the same e-mail starts from an empty
        // form.
        Registro pantalla = Robolectric.buildActivity(Registro.class).setup().get();
        escribir(pantalla, R.id.registro_nombre, "Eva");
        escribir(pantalla, R.id.registro_paterno, "Soto");
        escribir(pantalla, R.id.registro_materno, "Lara");
        escribir(pantalla, R.id.registro_telefono, "5512345678");
        escribir(pantalla, R.id.registro_email, email);
        escribir(pantalla, R.id.registro_password, "Clave#123");
        // A click ticks the terms check box, which starts unticked: the validation test gets the
        // terms alert when every other field is good.
        pantalla.findViewById(R.id.registro_terminos).performClick();
        return pantalla;
    }

    /**
     * This counts every log line for the address rather than reading the latest, so a resend
     * raises the count from one to two.
     */
    private static long codigosEnviados(String email) {
        return ShadowLog.getLogsForTag("Backend").stream().filter(l -> l.msg.startsWith("codigo " + email + " ")).count();
    }

    @Test
    public void lasRevisionesRechazanLoMalEscrito() {
        // Only the backend pointing is needed, because every check here fails before anything is
        // sent.
        Pruebas.backend();
        Registro pantalla = Robolectric.buildActivity(Registro.class).setup().get();
        // With every field empty, the name check fails first. The alerts below pin the order of
        // the checks: name, phone, e-mail, password, terms.
        Pruebas.pulsar(pantalla, "Siguiente");
        Pruebas.alerta("Por favor verificar tu nombre");

        escribir(pantalla, R.id.registro_nombre, "Eva");
        escribir(pantalla, R.id.registro_paterno, "Soto");
        escribir(pantalla, R.id.registro_materno, "Lara");
        // Seven digits are refused as too short.
        escribir(pantalla, R.id.registro_telefono, "1234567");
        Pruebas.pulsar(pantalla, "Siguiente");
        Pruebas.alerta("Por favor ingresa un número de teléfono válido");

        // Eleven digits read back as the first ten, so the field caps its length at ten.
        escribir(pantalla, R.id.registro_telefono, "55123456789");
        assertEquals("5512345678", ((EditText) pantalla.findViewById(R.id.registro_telefono)).getText().toString());
        escribir(pantalla, R.id.registro_email, "eva@correo");
        Pruebas.pulsar(pantalla, "Siguiente");
        Pruebas.alerta("Por favor verificar tu correo electrónico");

        escribir(pantalla, R.id.registro_email, "mal@example.com");
        // Seven characters fall under the 8 to 10 range. The nine-character Clave1234 below is in
        // range but still refused, while Clave#123 later passes.
        escribir(pantalla, R.id.registro_password, "Clave#1");
        Pruebas.pulsar(pantalla, "Siguiente");
        Pruebas.alerta("Tu Contraseña debe ser de 8 a 10 caracteres");
        escribir(pantalla, R.id.registro_password, "Clave1234");
        Pruebas.pulsar(pantalla, "Siguiente");
        Pruebas.alerta("Contraseña inválida");

        escribir(pantalla, R.id.registro_password, "Clave#123");
        Pruebas.pulsar(pantalla, "Siguiente");
        Pruebas.alerta("Debes aceptar los Términos y Condiciones de Uso");
        // No code line was logged for the address, so none of the failed checks reached the
        // server.
        assertEquals(0, codigosEnviados("mal@example.com"));
    }

    @Test
    public void registroConCodigoYAfiliacionLlegaAHome() throws Exception {
        Pruebas.backend();
        String email = "alta@example.com";
        Registro registro = llenar(email);
        // The birth date field shows a DatePickerDialog once the main looper runs.
        registro.findViewById(R.id.registro_nacimiento).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog fecha = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from zero, so 4 is May, and the profile later holds
        // 1990-05-06.
        fecha.updateDate(1990, 4, 6);
        fecha.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        registro.findViewById(R.id.registro_telefono_prefijo).performClick();
        // Item 1 of the prefix list is the one the profile later holds as "+1".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Pruebas.pulsar(registro, "SeleccionarImagenPerfil");
        // Item 1 of the photo-source dialog starts the request that is answered with the photo's
        // URI below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Uri foto = Uri.parse("content://media/external/images/media/7");
        shadowOf(registro.getContentResolver()).registerInputStream(foto, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        ShadowActivity.IntentForResult galeria;
        // Requests started earlier for result are drained until the one with request code 998,
        // which is answered next.
        do galeria = shadowOf(registro).getNextStartedActivityForResult(); while (galeria.requestCode != 998);
        shadowOf(registro).receiveResult(galeria.intent, Activity.RESULT_OK, new Intent().setData(foto));
        // Siguiente sends the registration, and the backend then logs the validation code.
        Pruebas.pulsar(registro, "Siguiente");

        ModalVerificaCorreo aviso = Pruebas.abrir(ModalVerificaCorreo.class);
        assertEquals(email, ((TextView) aviso.findViewById(R.id.modal_verifica_correo_email)).getText().toString());
        Pruebas.pulsar(aviso, "Continuar");
        RegistroValidar validar = Pruebas.abrir(RegistroValidar.class);
        String codigo = Pruebas.codigo(email);
        // Types a code sure to differ from the real one: "1111" when the real code is "0000",
        // "0000" otherwise.
        escribir(validar, R.id.registro_validar_codigo, codigo.equals("0000") ? "1111" : "0000");
        Pruebas.pulsar(validar, "Activar");
        Pruebas.alerta("El código no es correcto");
        Pruebas.pulsar(validar, "Reenviar");
        // The resend logs a second code line for the address. The code typed below was read before
        // the resend, so activation must still accept it.
        Pruebas.esperar("código reenviado", () -> codigosEnviados(email) == 2);
        escribir(validar, R.id.registro_validar_codigo, codigo);
        Pruebas.pulsar(validar, "Activar");

        CityPremiosVincular vincular = Pruebas.abrir(CityPremiosVincular.class);
        // Vincular without the policies ticked raises an alert and opens nothing.
        Pruebas.pulsar(vincular, "Vincular");
        Pruebas.alerta("Debes aceptar las políticas del programa Club Viajero");
        ((CheckBox) vincular.findViewById(R.id.citypremios_vincular_politicas)).performClick();
        Pruebas.pulsar(vincular, "Vincular");
        // Once the box is ticked, linking succeeds, and the modal shows the member number held in
        // the profile's CP_ID.
        ModalSocioCP socio = Pruebas.abrir(ModalSocioCP.class);
        assertEquals(Informacion.Perfil().getString("CP_ID"), ((TextView) socio.findViewById(R.id.modal_socio_cp_socio)).getText().toString());
        Pruebas.pulsar(socio, "Continuar");
        Pruebas.lanzada(Home.class);

        // The profile reflects each choice made on the form: joined, the picked birth date, and
        // the prefix from item 1.
        assertEquals("SI", Informacion.Perfil().getString("CITYPREMIOS"));
        assertEquals("1990-05-06", Informacion.Perfil().getString("NACIMIENTO"));
        assertEquals("+1", Informacion.Perfil().getString("PREFIJO"));
        // The profile is also kept in the shared preferences under "perfil_" followed by the
        // profile's ID.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("HotelesLanleVo", 0)
                .contains("perfil_" + Informacion.Perfil().getString("ID")));
    }

    /** The device turned with the birth date picker open: the date picked then lands in the field. */
    @Test
    public void laFechaElegidaTrasGirarElEquipoLlegaAlCampo() {
        Pruebas.backend();
        // The controller is kept, not only the activity, so the screen can be recreated as on a
        // rotation.
        ActivityController<Registro> registro = Robolectric.buildActivity(Registro.class).setup();
        registro.get().findViewById(R.id.registro_nacimiento).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The screen is torn down and rebuilt while the picker is open. The date set on the latest
        // dialog must still reach the rebuilt screen's field.
        registro.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog fecha = (DatePickerDialog) ShadowDialog.getLatestDialog();
        fecha.updateDate(1990, 4, 6);
        fecha.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After recreate, registro.get() returns the new instance, so the field read is the
        // rebuilt screen's.
        assertEquals("1990-05-06", ((EditText) registro.get().findViewById(R.id.registro_nacimiento)).getText().toString());
    }

    /** With the prefix list never opened, PREFIJO goes empty and the registration reaches the server; the same e-mail again shows its error. */
    @Test
    public void sinLadaElRegistroLlegaYUnCorreoRepetidoMuestraSuError() throws Exception {
        Pruebas.backend();
        // The prefix dialog is never opened, yet Siguiente still sends the registration.
        Pruebas.pulsar(llenar("sinlada@example.com"), "Siguiente");
        Pruebas.lanzada(ModalVerificaCorreo.class);
        // Exactly one code line is logged, so the registration reached the server once.
        assertEquals(1, codigosEnviados("sinlada@example.com"));

        Registro otra = llenar("sinlada@example.com");
        Pruebas.pulsar(otra, "Siguiente");
        // The second form with the same address gets the server's error and stays open.
        Pruebas.alerta("Ya existe una cuenta con este correo");
        assertFalse(otra.isFinishing());
    }

    @Test
    public void despuesMuestraElCodigoDeBienvenidaYLlevaAHome() throws Exception {
        // A validated, logged-in account exists already, so the programme screen is built directly
        // rather than reached through registration.
        Pruebas.cuenta("despues@example.com", "Clave#123");
        CityPremiosVincular vincular = Robolectric.buildActivity(CityPremiosVincular.class).setup().get();
        // Putting the programme off shows the welcome code from the profile's CODIGOS object and
        // leaves CITYPREMIOS at "NO".
        Pruebas.pulsar(vincular, "Despues");
        ModalCodigoBienvenida modal = Pruebas.abrir(ModalCodigoBienvenida.class);
        assertEquals(Informacion.Perfil().getJSONObject("CODIGOS").getString("CODIGO"),
                ((TextView) modal.findViewById(R.id.modal_codigo_bienvenida_codigo)).getText().toString());
        Pruebas.pulsar(modal, "Continuar");
        Pruebas.lanzada(Home.class);
        assertEquals("NO", Informacion.Perfil().getString("CITYPREMIOS"));
    }
}
