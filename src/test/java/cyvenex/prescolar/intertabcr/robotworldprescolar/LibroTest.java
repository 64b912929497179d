/*
 * Robolectric tests of the Libro activity: opening at the saved page, searching for a page,
 * swiping, pinching and the video button. Each test stores a page in the preferences before
 * creating the activity. The helpers build synthetic multi-finger touch events and send them to
 * the page view, then check the counter text and the drawable resource shown.
 */
package cyvenex.prescolar.intertabcr.robotworldprescolar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class LibroTest {

    private SharedPreferences prefs;

    @Before
    public void preparar() {
        // Registers a 100 ms duration for the button sound so the shadow MediaPlayer can prepare
        // and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://cyvenex.prescolar.intertabcr.robotworldprescolar/"
                + R.raw.button), new ShadowMediaPlayer.MediaInfo(100, 0));
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MisPreferencias", 0);
    }

    private Libro abrir(int pagina) {
        // Libro reads the page to open from the "pagina" preference.
        prefs.edit().putInt("pagina", pagina).commit();
        return Robolectric.buildActivity(Libro.class).setup().get();
    }

    private static void assertPagina(Libro libro, String contador, int dibujo) {
        assertEquals(contador, libro.txtviewContador.getText().toString());
        // Checks the resource the drawable came from, so the right page image is proven, not just
        // the text.
        assertEquals(dibujo, shadowOf(libro.vista.getDrawable()).getCreatedFromResId());
    }

    private static void buscar(Libro libro, String pagina) {
        ((EditText) libro.findViewById(R.id.edtxtBusqueda)).setText(pagina);
        libro.findViewById(R.id.btnBuscarPag).performClick();
    }

    /**
     * Each x becomes one finger with pointer id equal to its index, all at y 200, for an event at
     * inicio + tiempo.
     */
    private static MotionEvent toque(long inicio, long tiempo, int accion, float... xs) {
        MotionEvent.PointerProperties[] dedos = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coordenadas = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            dedos[i] = new MotionEvent.PointerProperties();
            dedos[i].id = i;
            coordenadas[i] = new MotionEvent.PointerCoords();
            coordenadas[i].x = xs[i];
            coordenadas[i].y = 200;
        }
        // Pointer count, properties and coordinates come from the arrays; the remaining arguments
        // are meta state, button state, precision, device, edge, source and flags.
        return MotionEvent.obtain(inicio, inicio + tiempo, accion, xs.length, dedos, coordenadas, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static void deslizar(View vista, float dx) {
        long t = SystemClock.uptimeMillis();
        // A 150 px move over 20 ms is fast enough for the detector to report a fling; a negative
        // dx moves left and turns forward.
        vista.dispatchTouchEvent(toque(t, 0, MotionEvent.ACTION_DOWN, 160));
        vista.dispatchTouchEvent(toque(t, 10, MotionEvent.ACTION_MOVE, 160 + dx / 2));
        vista.dispatchTouchEvent(toque(t, 20, MotionEvent.ACTION_UP, 160 + dx));
    }

    @Test
    public void abreEnLaPaginaGuardada() {
        // Page 12 opens as "libro0012", with no extra zero in the name.
        assertPagina(abrir(12), "12", R.drawable.libro0012);
    }

    @Test
    public void buscarPagina() {
        Libro libro = abrir(0);
        // The animate button shows the search panel.
        libro.findViewById(R.id.btnAnimar).performClick();
        assertEquals(View.VISIBLE, libro.findViewById(R.id.busqueda).getVisibility());
        buscar(libro, "40");
        // A successful search also stores the page, shows the video button container and hides the
        // panel.
        assertPagina(libro, "40", R.drawable.libro0040);
        assertEquals(40, prefs.getInt("pagina", 0));
        assertEquals(View.VISIBLE, libro.findViewById(R.id.cont_pagVideo).getVisibility());
        assertEquals(View.GONE, libro.findViewById(R.id.busqueda).getVisibility());

        // 200 is cut to the last page, 127, and 0 to page 1.
        buscar(libro, "200");
        assertPagina(libro, "127", R.drawable.libro00127);
        buscar(libro, "0");
        assertPagina(libro, "1", R.drawable.libro001);
        // An empty search keeps page 1 and still hides the panel.
        buscar(libro, "");
        assertPagina(libro, "1", R.drawable.libro001);
        assertEquals(View.GONE, libro.findViewById(R.id.busqueda).getVisibility());

        prefs.edit().putInt("ID_USUARIO", 77).commit();
        // The number 54321 shows the stored user id in a Toast instead of changing the page.
        buscar(libro, "54321");
        assertEquals("ID del usuario: 77", ShadowToast.getTextOfLatestToast());
        assertPagina(libro, "1", R.drawable.libro001);
    }

    @Test
    public void deslizarPasaLasPaginasEntre1Y127() {
        Libro libro = abrir(0);
        // From stored page 0, a swipe to the left shows page 2, since 0 counts as 1.
        deslizar(libro.vista, -150);
        assertPagina(libro, "2", R.drawable.libro002);
        deslizar(libro.vista, 150);
        assertPagina(libro, "1", R.drawable.libro001);
        // A swipe to the right on page 1 does nothing.
        deslizar(libro.vista, 150);
        assertPagina(libro, "1", R.drawable.libro001);

        libro = abrir(126);
        // From 126 the first swipe reaches 127 and the second is ignored at the last page.
        deslizar(libro.vista, -150);
        deslizar(libro.vista, -150);
        assertPagina(libro, "127", R.drawable.libro00127);
    }

    @Test
    public void pellizcarAmpliaLaPagina() {
        Libro libro = abrir(5);
        float[] antes = new float[9];
        libro.vista.getImageMatrix().getValues(antes);
        long t = SystemClock.uptimeMillis();
        libro.vista.dispatchTouchEvent(toque(t, 0, MotionEvent.ACTION_DOWN, 60));
        // The second finger goes down with its index, 1, packed into the action bits.
        libro.vista.dispatchTouchEvent(toque(t, 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 260));
        // The fingers spread from 200 px apart to 240 and then 280, so the scale factor is above
        // 1.
        libro.vista.dispatchTouchEvent(toque(t, 20, MotionEvent.ACTION_MOVE, 40, 280));
        libro.vista.dispatchTouchEvent(toque(t, 30, MotionEvent.ACTION_MOVE, 20, 300));
        float[] despues = new float[9];
        libro.vista.getImageMatrix().getValues(despues);
        assertTrue(despues[Matrix.MSCALE_X] > antes[Matrix.MSCALE_X]);
        // While the pinch is in progress the page does not change.
        assertPagina(libro, "5", R.drawable.libro005);
    }

    @Test
    public void botonDeVideoSuenaYAbreElReproductor() {
        Libro libro = abrir(39);
        // Swiping from 39 reaches page 40, which has a video, so its button becomes visible.
        deslizar(libro.vista, -150);
        View boton = libro.findViewById(R.id.cont_pagVideo);
        assertEquals(View.VISIBLE, boton.getVisibility());
        long t = SystemClock.uptimeMillis();
        boton.dispatchTouchEvent(toque(t, 0, MotionEvent.ACTION_DOWN, 5));
        boton.dispatchTouchEvent(toque(t, 50, MotionEvent.ACTION_UP, 5));
        // The button's touch plays the click sound and opens Reproductor with the page's key,
        // "pag40".
        assertTrue(libro.mp_sonido.isPlaying());
        Intent siguiente = shadowOf(libro).getNextStartedActivity();
        assertEquals(Reproductor.class.getName(), siguiente.getComponent().getClassName());
        assertEquals("pag40", siguiente.getStringExtra("datos"));
    }
}
