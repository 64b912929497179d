/*
 * Robolectric tests of Principal, which on start checks the expansion file, downloads it when it
 * is missing or has the wrong size, and asks ServidorSimulado for a newer version. The tests check
 * the downloaded bytes against the copy under CARPETA_STUB, the update dialog and the installer
 * intent, and that a touch opens the book. Every test waits after it ends for the update dialog
 * and for any progress dialog to close, because both background jobs always run.
 */
package cyvenex.prescolar.intertabcr.robotworldprescolar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.ServidorSimulado;

@RunWith(RobolectricTestRunner.class)
public class PrincipalTest {

    /**
     * The folder whose files the server hands out, so downloads can be compared byte for byte.
     */
    static final String CARPETA_STUB = "stubs/archivos/wp-content/uploads/datosrobotword/";
    /**
     * Main expansion file name for version 1 of the package.
     */
    static final String OBB = "main.1.cyvenex.prescolar.intertabcr.robotworldprescolar.obb";

    private File obb;

    @Before
    public void preparar() throws Exception {
        ServidorSimulado.iniciar();
        // Robolectric gives each test fresh external storage, so the file starts out missing
        // unless the test creates it.
        obb = obbEnElDispositivo();
    }

    /** Donde Principal busca el archivo de expansion (el almacenamiento externo es nuevo en cada prueba). */
    static File obbEnElDispositivo() {
        return new File(Environment.getExternalStorageDirectory(), "Android/obb/cyvenex.prescolar.intertabcr.robotworldprescolar/" + OBB);
    }

    @After
    public void esperarHilos() throws Exception {
        //Principal siempre descarga y busca actualizaciones: se espera a ambas para que no lleguen a la prueba siguiente.
        Pruebas.esperar(() -> dialogoCon("Lastest Version") != null && ShadowDialog.getShownDialogs().stream()
                .noneMatch(dialogo -> dialogo instanceof ProgressDialog && dialogo.isShowing()));
    }

    /**
     * Searches title and message together, returning the first shown AlertDialog whose text
     * contains the given words, or null.
     */
    private static AlertDialog dialogoCon(String texto) {
        for (Dialog dialogo : ShadowDialog.getShownDialogs()) {
            if (dialogo instanceof AlertDialog) {
                ShadowAlertDialog sombra = shadowOf((AlertDialog) dialogo);
                if ((sombra.getTitle() + " " + sombra.getMessage()).contains(texto)) {
                    return (AlertDialog) dialogo;
                }
            }
        }
        return null;
    }

    private void esperarObbDescargado() throws Exception {
        // Waits until the length matches, then compares every byte to be sure the file is complete
        // and correct.
        byte[] esperado = Files.readAllBytes(new File(CARPETA_STUB + OBB).toPath());
        Pruebas.esperar(() -> obb.length() == esperado.length);
        assertArrayEquals(esperado, Files.readAllBytes(obb.toPath()));
    }

    @Test
    public void sinArchivoDeExpansionLoDescarga() throws Exception {
        Robolectric.buildActivity(Principal.class).setup();
        // With no expansion file, the first dialog shown is the download progress.
        ProgressDialog progreso = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        esperarObbDescargado();
        Pruebas.esperar(() -> !progreso.isShowing());
        // The progress reaches 100 only if the server sent the content length.
        assertEquals(100, progreso.getProgress());
    }

    @Test
    public void archivoDeTamanoIncorrectoSeDescargaDeNuevo() throws Exception {
        obb.getParentFile().mkdirs();
        // A 3-byte file has the wrong size, so Principal asks before downloading again.
        Files.write(obb.toPath(), new byte[] {1, 2, 3});
        Robolectric.buildActivity(Principal.class).setup();
        AlertDialog pendientes = dialogoCon("Datos pendientes de descarga");
        pendientes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperarObbDescargado();
    }

    @Test
    public void nuevaVersionSeDescargaYAbreElInstalador() throws Exception {
        Principal principal = Robolectric.buildActivity(Principal.class).setup().get();
        Pruebas.esperar(() -> dialogoCon("Lastest Version") != null);
        AlertDialog actualizar = dialogoCon("Lastest Version");
        String mensaje = shadowOf(actualizar).getMessage().toString();
        // The installed version 1.0 (code 1) and the server's 1.1 (code 2) both appear in the
        // message.
        assertTrue(mensaje, mensaje.contains("Current Version: 1.0(1)") && mensaje.contains("Lastest Version: 1.1(2)"));

        actualizar.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The apk downloads in the background; the installer starts only once it is saved.
        Pruebas.esperar(() -> shadowOf(principal).peekNextStartedActivity() != null);
        Intent instalador = shadowOf(principal).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, instalador.getAction());
        assertEquals("application/vnd.android.package-archive", instalador.getType());
        // The file the intent points to must hold exactly the apk the server serves.
        assertArrayEquals(Files.readAllBytes(new File(CARPETA_STUB + "prescolar.apk").toPath()),
                Files.readAllBytes(new File(instalador.getData().getPath()).toPath()));
    }

    @Test
    public void unToqueAbreElLibro() throws Exception {
        Principal principal = Robolectric.buildActivity(Principal.class).setup().get();
        // A single touch down on the screen opens Libro and finishes Principal.
        principal.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        assertEquals(Libro.class.getName(), shadowOf(principal).getNextStartedActivity().getComponent().getClassName());
        assertTrue(principal.isFinishing());
    }
}
