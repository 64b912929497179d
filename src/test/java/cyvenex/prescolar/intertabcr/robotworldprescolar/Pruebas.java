/*
 * Test helpers for starting the launcher activity from the manifest and waiting for background
 * work. esperar keeps running the main looper while other threads work, so results posted back
 * with a Handler are delivered before the condition is checked again.
 */
package cyvenex.prescolar.intertabcr.robotworldprescolar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Ayudas de las pruebas: arrancar como Android y esperar el trabajo en segundo plano. */
final class Pruebas {

    /** Inicia la actividad del lanzador (MAIN/LAUNCHER) del manifiesto. */
    static Activity iniciarLanzador() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        // Asks the package manager for the launcher intent, so the test follows whatever the
        // manifest marks as MAIN/LAUNCHER.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Loads the class by name and checks that it really is an Activity.
        Class<? extends Activity> clase = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(clase, intent).setup().get();
    }

    /** Deja correr el hilo principal hasta que se cumpla la condicion, con un limite de tiempo. */
    static void esperar(BooleanSupplier condicion) throws InterruptedException {
        // Gives up after 15 seconds.
        long limite = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs every task posted to the main looper so far, including callbacks posted from
            // background threads.
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.getAsBoolean()) {
                return;
            }
            // Fails the test with "tiempo agotado" once the time is up.
            assertTrue("tiempo agotado", System.currentTimeMillis() < limite);
            // The pause lets background threads run between checks.
            Thread.sleep(20);
        }
    }
}
