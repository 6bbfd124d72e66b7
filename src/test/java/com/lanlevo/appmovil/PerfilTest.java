/*
 * Runs the profile screen end to end under Robolectric. It makes a validated, logged-in account,
 * opens the profile from Home's side menu and feeds a gallery photo in through the shadow content
 * resolver. It then saves the phone twice, first with a number the screen refuses and then with
 * one it accepts. Finally a second login reopens the profile, to check that both the phone and the
 * photo come back from the server rather than from the first screen.
 */
package com.lanlevo.appmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Profile: the phone (kept by the server) and the photo (shown in the side menu). */
@RunWith(RobolectricTestRunner.class)
public class PerfilTest {

    /**
     * Going through Home's side menu means the profile is built from the intent the app itself
     * starts.
     */
    static Perfil abrir() {
        Pruebas.menu(R.string.menu_perfil);
        return Pruebas.abrir(Perfil.class);
    }

    @Test
    public void telefonoYFoto() throws Exception {
        Pruebas.cuenta("perfil@example.com", "secreta1");
        Perfil perfil = abrir();
        // Before any upload, the side-menu image is the default drawable, checked through the
        // resource id it was created from.
        assertEquals(R.drawable.foto_perfil, shadowOf(((ImageView) perfil.findViewById(R.id.clase_base_imagen)).getDrawable()).getCreatedFromResId());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 6×4 PNG, so the picked image decodes into valid bytes.
        ImageIO.write(new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        Uri foto = Uri.parse("content://media/external/images/media/7");
        shadowOf(perfil.getContentResolver()).registerInputStream(foto, new ByteArrayInputStream(png.toByteArray()));
        Pruebas.tocar(perfil, R.string.cambiar_foto);
        // Item 1 of the photo-source dialog is the one that starts the request for result, read
        // next as galeria.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent galeria = shadowOf(perfil).getNextStartedActivityForResult().intent;
        shadowOf(perfil).receiveResult(galeria, Activity.RESULT_OK, new Intent().setData(foto));

        EditText telefono = perfil.findViewById(R.id.perfil_telefono);
        // Five digits are refused with the alert below, and the screen stays open.
        telefono.setText("12345");
        Pruebas.tocar(perfil, R.string.guardar);
        Pruebas.alerta("Por favor ingresa un número de teléfono valido");
        assertFalse(perfil.isFinishing());
        telefono.setText("5587654321");
        Pruebas.tocar(perfil, R.string.guardar);
        // Ten digits pass, and the screen finishing shows that the save was done.
        Pruebas.esperar("saved", perfil::isFinishing);

        // Logging in again fetches the profile afresh, so the checks below read what the server
        // kept.
        Informacion.IniciarSesion("perfil@example.com", "secreta1");
        Pruebas.lanzada(Home.class); // the reply: the login screen still open from cuenta goes on to Home
        Perfil otra = abrir();
        assertEquals("5587654321", ((EditText) otra.findViewById(R.id.perfil_telefono)).getText().toString());
        // A different drawable than the default resource means the uploaded photo came back with
        // the profile.
        assertNotEquals(R.drawable.foto_perfil, shadowOf(((ImageView) otra.findViewById(R.id.clase_base_imagen)).getDrawable()).getCreatedFromResId()); // the photo
    }
}
