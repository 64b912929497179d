/*
 * Robolectric tests of Reproductor, which plays a page's video taken from the expansion file. One
 * test puts the obb in place, checks that the VideoView gets a file holding the entry's exact
 * bytes, that the entry can also be read through an AssetFileDescriptor, and that the temporary
 * file is removed when the activity is destroyed. The other checks the messages when the obb or
 * the entry is missing.
 */
package cyvenex.prescolar.intertabcr.robotworldprescolar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.widget.VideoView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ReproductorTest {

    /**
     * The expansion file the server serves, copied in where the app looks for it.
     */
    private static final File STUB = new File(PrincipalTest.CARPETA_STUB + PrincipalTest.OBB);

    private ActivityController<Reproductor> reproducir(String datos) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Reproductor.class).putExtra("datos", datos);
        return Robolectric.buildActivity(Reproductor.class, intent).setup();
    }

    /**
     * Copies the obb to the path Principal uses, creating the folders first; Files.copy fails if
     * the file already exists.
     */
    private static void copiarObb() throws Exception {
        File obb = PrincipalTest.obbEnElDispositivo();
        obb.getParentFile().mkdirs();
        Files.copy(STUB.toPath(), obb.toPath());
    }

    @Test
    public void reproduceElVideoDeLaPaginaDesdeElObb() throws Exception {
        copiarObb();
        // "pag26" selects the entry pag26.mp4.
        ActivityController<Reproductor> reproductor = reproducir("pag26");
        VideoView video = reproductor.get().findViewById(R.id.reproductor);
        ShadowVideoView sombra = shadowOf(video);
        byte[] esperado;
        // The expected bytes are read straight from the zip, independent of the code under test.
        try (ZipFile zip = new ZipFile(STUB); InputStream entrada = zip.getInputStream(zip.getEntry("pag26.mp4"))) {
            esperado = entrada.readAllBytes();
        }
        // The video URI is a plain file path whose bytes must match the entry.
        assertArrayEquals(esperado, Files.readAllBytes(new File(sombra.getVideoURIString()).toPath()));
        // The activity attaches a MediaController to the VideoView.
        assertNotNull(ReflectionHelpers.getField(video, "mMediaController"));
        assertEquals(ShadowVideoView.START, sombra.getCurrentVideoState());

        //El descriptor apunta a los bytes guardados de la entrada dentro del obb.
        AssetFileDescriptor afd = APKExpansionSupport.getAPKExpansionZipFile(video.getContext(), 1, 0).getAssetFileDescriptor("pag26.mp4");
        try (InputStream entrada = afd.createInputStream()) {
            assertArrayEquals(esperado, entrada.readAllBytes());
        }

        //Al cerrar el reproductor se borra la copia temporal del video.
        reproductor.pause().stop().destroy();
        assertFalse(new File(sombra.getVideoURIString()).exists());
    }

    @Test
    public void sinObbOSinElVideoLoAvisa() throws Exception {
        // With no obb, a Toast starting with "No hay obb" appears and no video is set.
        VideoView video = reproducir("pag26").get().findViewById(R.id.reproductor);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No hay obb"));
        assertNull(shadowOf(video).getVideoURIString());

        copiarObb();
        // A missing entry gives a Toast naming pag99.mp4, and again no video.
        video = reproducir("pag99").get().findViewById(R.id.reproductor);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("pag99.mp4"));
        assertNull(shadowOf(video).getVideoURIString());
    }
}
