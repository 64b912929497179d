/*
 * Launches the app's start screen under Robolectric, with ServidorSimulado answering its requests,
 * prints every visible text and saves a picture of the screen as target/arranque.png. The single
 * test only reports; it makes no assertions.
 */
package cyvenex.prescolar.intertabcr.robotworldprescolar;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.ServidorSimulado;

/**
 * El arranque de la aplicacion aqui: Robolectric hace de Android, el stand-in de stubs/ corre y el proxy apunta a el.
 * Imprime los textos de la pantalla y la guarda en target/arranque.png. mvn -q test -Dtest=Arranque
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque {

    @Test
    public void arrancar() throws Exception {
        // iniciar returns the port the server listens on.
        System.out.println("Stand-in en el puerto " + ServidorSimulado.iniciar());
        Activity actividad = Pruebas.iniciarLanzador();
        // An always-true condition runs the main looper exactly once, carrying out tasks already
        // posted.
        Pruebas.esperar(() -> true);
        View raiz = actividad.getWindow().getDecorView();
        System.out.println("Pantalla: " + actividad.getClass().getSimpleName());
        imprimir(raiz);
        // The bitmap takes the size of the laid-out decor view, which native graphics mode draws.
        Bitmap imagen = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(imagen));
        try (FileOutputStream salida = new FileOutputStream("target/arranque.png")) {
            imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
        }
        System.out.println("Imagen: target/arranque.png");
    }

    private static void imprimir(View vista) {
        // Only shown TextViews are printed; hidden ones and their children are skipped.
        if (vista instanceof TextView && vista.isShown()) {
            TextView texto = (TextView) vista;
            // An empty field prints its hint in parentheses, such as an empty code field showing
            // its prompt.
            System.out.println("  " + texto.getText() + (texto.getText().length() == 0 ? "(" + texto.getHint() + ")" : ""));
        } else if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                imprimir(((ViewGroup) vista).getChildAt(i));
            }
        }
    }
}
