/*
 * Shows the activity_caducada screen, which Activacion opens when verification of the stored
 * serial does not return "1".
 */
package cyvenex.prescolar.intertabcr.robotworldprescolar;

import android.app.Activity;
import android.os.Bundle;

public class Caducada extends Activity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_caducada);
    }
}
