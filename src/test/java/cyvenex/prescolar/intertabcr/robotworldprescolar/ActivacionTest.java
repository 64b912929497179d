/*
 * Robolectric tests of the launch activity, with ServidorSimulado answering its requests and the
 * "MisPreferencias" preferences inspected to see whether activation was saved. One test sends a
 * rejected code five times and checks the error text after each try; the other stores an activated
 * license and expects the app to move on to Caducada.
 */
package cyvenex.prescolar.intertabcr.robotworldprescolar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ServidorSimulado;

@RunWith(RobolectricTestRunner.class)
public class ActivacionTest {

    private SharedPreferences prefs;

    @Before
    public void preparar() throws Exception {
        ServidorSimulado.iniciar();
        // The same preferences file that the app reads and writes.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MisPreferencias", 0);
    }

    @Test
    public void codigoRechazadoCincoVecesPideConsultarAlDistribuidor() throws Exception {
        // The manifest's launcher activity is expected to be Activacion.
        Activacion activacion = (Activacion) Pruebas.iniciarLanzador();
        TextView error = activacion.findViewById(R.id.txtv_error);
        ((EditText) activacion.findViewById(R.id.edtxt_codigo)).setText("ABC-123");
        ((EditText) activacion.findViewById(R.id.edtxt_correo)).setText("familia@example.com");

        // Four tries show the code error; the fifth switches to the advice to ask the distributor.
        for (int intento = 1; intento <= 5; intento++) {
            activacion.findViewById(R.id.btn_activar).performClick();
            // The waiting text is set at once by the click, before any reply arrives.
            assertEquals("Verificando, por favor espere...", error.getText().toString());
            // Runs the main looper until the server's answer replaces the waiting text.
            Pruebas.esperar(() -> !error.getText().toString().startsWith("Verificando"));
            assertEquals(intento < 5 ? "Error en el código. Verifique y escribalo nuevamente"
                    : "Si tiene problemas con el código, consulte a su distribuidor", error.getText().toString());
        }
        // After five rejections no other screen opens and no activation flag is saved.
        assertNull(shadowOf(activacion).getNextStartedActivity());
        assertFalse(prefs.contains("aplicacion_activada"));
    }

    @Test
    public void licenciaRechazadaAlIniciarAbreCaducada() throws Exception {
        // commit writes synchronously, so the flag and serial are present before the activity
        // starts.
        prefs.edit().putInt("aplicacion_activada", 1).putString("serial_num", "ABC-123").commit();
        Activacion activacion = (Activacion) Pruebas.iniciarLanzador();
        // The license check runs in the background, so the test waits for the started activity.
        Pruebas.esperar(() -> shadowOf(activacion).peekNextStartedActivity() != null);

        Intent siguiente = shadowOf(activacion).getNextStartedActivity();
        assertEquals(Caducada.class.getName(), siguiente.getComponent().getClassName());
        assertTrue(activacion.isFinishing());
        Caducada caducada = Robolectric.buildActivity(Caducada.class, siguiente).setup().get();
        // Caducada puts its TextView straight into the content view, so it is the first child.
        TextView texto = (TextView) ((ViewGroup) caducada.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("La licencia de la aplicación ha caducado.", texto.getText().toString());
    }
}
