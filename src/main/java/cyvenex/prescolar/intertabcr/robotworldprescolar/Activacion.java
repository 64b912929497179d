/*
 * Gates the app behind a serial-number activation against a remote web service before it opens
 * Principal. onCreate does one of two things. If a serial is already stored, it re-verifies it
 * silently (mode "1"). Otherwise it shows a form whose button runs ObtenerWebService in mode "2".
 * The task makes its HTTP calls in doInBackground and leaves the outcome in its devuelve field and
 * in the outer fields bool_guardar_datos and continuar, which onPostExecute reads on the UI
 * thread. A successful activation stores aplicacion_activada and serial_num in MisPreferencias, so
 * the next launch takes the silent path.
 */
package cyvenex.prescolar.intertabcr.robotworldprescolar;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class Activacion extends Activity {

    Button btn_activar;
    EditText edtxt_codigo, edtxt_correo;

    TextView txtv_error;
    /**
     * Captured from the form at click time and read later by the background task for the update
     * body and the ID lookup, so they must be set before the task runs.
     */
    String var_clave, var_correo;

    ObtenerWebService hiloconexion;

    /**
     * Every endpoint below is built from IP when the activity is constructed, so changing IP
     * redirects all of them.
     */
    String IP = "http://servidor.example/ws";
    String GET = IP + "/obtener_alumnos.php";
    String GET_BY_ID = IP + "/obtener_alumno_por_id.php";
    String UPDATE = IP + "/actualizar_alumno.php";
    String MAIL = IP + "/mail.php";
    String GET_ID_BYSERIAL = IP + "/obtener_id_por_serial.php";
    String INSERT = IP +  "/insertar_alumno.php";

    /**
     * continuar becomes true only when the update request gets HTTP 200. bool_guardar_datos
     * becomes true when the server reports an unused serial, and as an activity field it keeps its
     * value across task runs.
     */
    boolean continuar = false, bool_guardar_datos = false;
    /**
     * Counts "3" (invalid code) results so the message can change on the fifth one.
     */
    int contador_intentos = 0;

    protected boolean _active = true;
    /**
     * The splash thread waits _splashTime milliseconds in steps of _controlTime, that is 2000 /
     * 100 = 20 sleeps.
     */
    protected int _splashTime = 2000, _controlTime = 100;

    Thread splashTread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Si la aplicacion ya fue activada se verifica la licencia en el servidor, sin mostrar el formulario.
        SharedPreferences mPrefs = getSharedPreferences( "MisPreferencias", 0);
        // On the activated path no layout is inflated and the views stay null, so the mode "1"
        // branch of onPostExecute must return before it touches txtv_error.
        if (mPrefs.getInt("aplicacion_activada", 0) == 1) {
            hiloconexion = new ObtenerWebService();
            // The stored serial is URI-encoded and defaults to an empty string if missing; "1"
            // selects verification mode.
            hiloconexion.execute(GET_BY_ID + "?serial=" + Uri.encode(mPrefs.getString("serial_num", "")), "1");
            return;
        }
        setContentView(R.layout.activity_activacion);

        btn_activar = (Button) findViewById(R.id.btn_activar);
        edtxt_codigo = (EditText) findViewById(R.id.edtxt_codigo);
        edtxt_correo = (EditText) findViewById(R.id.edtxt_correo);
        txtv_error = (TextView) findViewById(R.id.txtv_error);

        txtv_error.setText("  ");

        // Created here but not started; onPostExecute starts it once continuar is true, giving the
        // user about two seconds to read the status message.
        splashTread = new Thread() {
            @Override
            public void run() {
                int waited = 0;
                try {
                    // Each pass sleeps 100 ms and adds 100 to waited while _active is true, so
                    // with the defaults the loop ends after 20 passes.
                    while(_active && (waited < _splashTime)) {
                        sleep(_controlTime);
                        if(_active) {
                            waited += _controlTime;
                        }
                    }
                }

                catch(InterruptedException e) {
                    // do nothing
                }
                finally {
                    // Because this is in finally, an interrupted sleep still opens Principal and
                    // closes this activity.
                    startActivity(new Intent(Activacion.this, Principal.class));
                    finish();
                }
            }
        };

        btn_activar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    txtv_error.setText("Verificando, por favor espere...");

                    var_clave = edtxt_codigo.getText().toString();
                    var_correo = edtxt_correo.getText().toString();
                    // The typed serial is sent as a UTF-8 encoded query parameter; an encoding
                    // failure lands in the catch below and is shown as a toast.
                    String cadenallamada = GET_BY_ID + "?serial="+ URLEncoder.encode(edtxt_codigo.getText().toString(), "UTF-8");
                    hiloconexion = new ObtenerWebService();
                    // "2" selects activation mode, which after a free serial also runs the update,
                    // ID and mail requests.
                    hiloconexion.execute(cadenallamada, "2");
                } catch (Exception e) {
                    Toast.makeText(Activacion.this, "Error: " + e, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Runs all network calls off the UI thread. parametros[0] is the first URL and parametros[1]
     * is the mode ("1" verify, "2" activate).
     */
    private class ObtenerWebService extends AsyncTask<String, Void, String> {

        /**
         * Result codes: "1" means the serial was already used, "0" means it is free, and "3" means
         * the server rejected it. It stays "" when the request fails or the response matches none
         * of these.
         */
        String devuelve = "";
        String devuelve2 = "";

        String resultJSON_estado, resultJSON_datos;
        int num_estado, num_datos;
        /**
         * Saved so onPostExecute can choose between the verification and activation branches.
         */
        String modo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(final String... parametros) {

            String cadena = parametros[0];
            modo = parametros[1];

            // Any other mode skips all network work and returns null.
            if (parametros[1].equals("2") || parametros[1].equals("1")) {
                URL url = null;
                try {
                    url = new URL(cadena);

                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                    urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0" + " (Linux; Android 1.5; es-ES) Ejemplo HTTP");

                    urlConnection.connect();

                    int respuesta = urlConnection.getResponseCode();
                    StringBuilder result = new StringBuilder();

                    // A non-200 response leaves devuelve as "", which the switch in onPostExecute
                    // treats as the default case.
                    if (respuesta == HttpURLConnection.HTTP_OK) {
                        InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                        String line;

                        while ((line = reader.readLine()) != null) {
                            result.append(line);
                        }

                        JSONObject respuestaJSON = new JSONObject(result.toString());

                        resultJSON_estado = respuestaJSON.getString("estado");
                        resultJSON_datos = respuestaJSON.getString("datos");

                        num_estado = Integer.parseInt(resultJSON_estado);
                        num_datos = Integer.parseInt(resultJSON_datos);

                        // Example: {"estado":"1","datos":"0"} gives devuelve "0" and
                        // bool_guardar_datos true; {"estado":"2",...} gives "3" regardless of
                        // datos.
                        if (num_estado == 1) {
                            if (num_datos == 1) {
                                devuelve = "1";
                            } else if (num_datos == 0) {
                                devuelve = "0";
                                bool_guardar_datos = true;
                            }
                        } else if (num_estado == 2) {
                            devuelve = "3";
                            bool_guardar_datos = false;
                        }
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }

                // Only activation mode with a free serial continues, with three requests in order:
                // mark the serial as activated, fetch the user id, then call the mail endpoint.
                if (bool_guardar_datos && parametros[1].equals("2")) {
                    try {
                        cadena = UPDATE;
                        url = new URL(cadena);
                        HttpURLConnection urlConnection2 = (HttpURLConnection) url.openConnection();
                        urlConnection2.setDoInput(true);
                        // setDoOutput(true) makes HttpURLConnection send the request as a POST
                        // with the JSON body written below.
                        urlConnection2.setDoOutput(true);
                        urlConnection2.setUseCaches(false);

                        urlConnection2.setRequestProperty("Content-Type", "application/json");
                        urlConnection2.setRequestProperty("Accept", "application/json");

                        urlConnection2.connect();

                        // Every value, including the two date expressions, goes into the body as a
                        // plain JSON string together with the typed serial and email.
                        JSONObject jsonParam = new JSONObject();
                        jsonParam.put("id_serie", "");
                        jsonParam.put("serial", var_clave);
                        jsonParam.put("fue_activada", "1");
                        jsonParam.put("fecha_activacion", "now()");
                        jsonParam.put("fecha_caducidad", "DATE_ADD(now(), INTERVAL 1 YEAR)");
                        jsonParam.put("esta_caducada", "0");
                        jsonParam.put("correo_user", var_correo);

                        OutputStream os = urlConnection2.getOutputStream();
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                        writer.write(jsonParam.toString());
                        writer.flush();
                        writer.close();

                        // Reading the response code completes the POST before the body is read.
                        int respuesta = urlConnection2.getResponseCode();
                        StringBuilder result2 = new StringBuilder();
                        if (respuesta == HttpURLConnection.HTTP_OK) {

                            BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection2.getInputStream()));

                            String line;

                            while ((line = br.readLine()) != null) {
                                result2.append(line);
                            }

                            JSONObject respuestaJSON = new JSONObject(result2.toString());

                            String resultJSON = respuestaJSON.getString("estado");
                            if (resultJSON.equals("1")) {
                                devuelve2 = "Entrada actualizada correctamente";
                            } else if (resultJSON.equals("2")) {
                                devuelve2 = "Error al actualizar";
                            }
                            // Set on any HTTP 200, whatever estado says, so the splash thread and
                            // the move to Principal follow even when the server answers "2".
                            continuar = true;
                        }
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                    }


                    //ahora obtener el id del usuario...
                    try {
                        // Looks up the user id that belongs to the same serial.
                        cadena = GET_ID_BYSERIAL + "?serial="+ URLEncoder.encode(var_clave, "UTF-8");

                        URL url2 = new URL(cadena);
                        HttpURLConnection urlConnectionID = (HttpURLConnection) url2.openConnection();
                        urlConnectionID.setRequestProperty("User-Agent", "Mozilla/5.0" + " (Linux; Android 1.5; es-ES) Ejemplo HTTP");

                        urlConnectionID.connect();

                        int respuesta = urlConnectionID.getResponseCode();
                        StringBuilder result = new StringBuilder();

                        if (respuesta == HttpURLConnection.HTTP_OK) {
                            InputStream in = new BufferedInputStream(urlConnectionID.getInputStream());

                            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                            String line;

                            while ((line = reader.readLine()) != null) {
                                result.append(line);
                            }

                            JSONObject respuestaJSON = new JSONObject(result.toString());

                            resultJSON_estado = respuestaJSON.getString("estado");
                            resultJSON_datos = respuestaJSON.getString("datos");

                            // datos is parsed before estado is checked, so the id must be numeric
                            // even when estado is not 1.
                            int id_user = Integer.parseInt(resultJSON_datos);

                            num_estado = Integer.parseInt(resultJSON_estado);
                            if (num_estado == 1) {

                                // Writes through the outer activity's preferences from the
                                // background thread; apply() stores the value asynchronously.
                                SharedPreferences mPrefs = getSharedPreferences( "MisPreferencias", 0);
                                SharedPreferences.Editor mEditor = mPrefs.edit();
                                mEditor.putInt("ID_USUARIO", id_user );
                                mEditor.apply();

                            } else if (num_estado == 2) {
                                bool_guardar_datos = false;
                            }
                        }
                    }catch (IOException | JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        // Third call, to the mail endpoint. Its response is handled like the ID
                        // lookup and also stores ID_USUARIO when estado is 1.
                        URL url3 = new URL(MAIL + "?correo=" + URLEncoder.encode(var_clave, "UTF-8"));

                        HttpURLConnection urlConnection3 = (HttpURLConnection) url3.openConnection();

                        urlConnection3.setRequestProperty("User-Agent", "Mozilla/5.0" + " (Linux; Android 1.5; es-ES) Ejemplo HTTP");

                        urlConnection3.connect();

                        int respuesta = urlConnection3.getResponseCode();
                        StringBuilder result = new StringBuilder();

                        if (respuesta == HttpURLConnection.HTTP_OK) {
                            InputStream in = new BufferedInputStream(urlConnection3.getInputStream());

                            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                            String line;

                            while ((line = reader.readLine()) != null) {
                                result.append(line);
                            }

                            JSONObject respuestaJSON = new JSONObject(result.toString());

                            resultJSON_estado = respuestaJSON.getString("estado");
                            resultJSON_datos = respuestaJSON.getString("datos");

                            int id_user = Integer.parseInt(resultJSON_datos);

                            num_estado = Integer.parseInt(resultJSON_estado);

                            if (num_estado == 1) {
                                SharedPreferences mPrefs = getSharedPreferences( "MisPreferencias", 0);
                                SharedPreferences.Editor mEditor = mPrefs.edit();
                                mEditor.putInt("ID_USUARIO", id_user );
                                mEditor.apply();
                            } else if (num_estado == 2) {
                                bool_guardar_datos = false;
                            }
                        }
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The returned value equals the devuelve field, which is what onPostExecute
                // actually reads.
                return devuelve;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String resultado) {

            String caso_final = "";

            //Verificacion de la licencia: sigue activada (estado 1, datos 1) o caducada.
            if (modo.equals("1")) {
                // Only "1" (serial still valid) opens Principal. Anything else goes to Caducada,
                // including "" after a network failure.
                startActivity(new Intent(Activacion.this, devuelve.equals("1") ? Principal.class : Caducada.class));
                finish();
                return;
            }

            switch (devuelve){
                case "0":
                    caso_final = "Activando...";

                    // Persisting these two values makes the next onCreate take the silent
                    // verification path using this serial.
                    SharedPreferences sharedPreferences = getSharedPreferences( "MisPreferencias", 0);
                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    editor.putInt("aplicacion_activada", 1);
                    editor.putString("serial_num", var_clave);
                    editor.apply();
                    break;

                case "1":
                    caso_final = "El código digitado ya ha sido usado. Consulte a su distribuidor.";
                    break;
                case "3":
                    // Example: attempts one to four show the retry message, the fifth shows the
                    // distributor message and resets the counter to 0.
                    contador_intentos++;
                    if(contador_intentos >= 5){
                        caso_final = "Si tiene problemas con el código, consulte a su distribuidor";
                        contador_intentos = 0;
                    }else {
                        caso_final = "Error en el código. Verifique y escribalo nuevamente";
                    }

                    break;
                case "error_update":
                    caso_final = "No se actualizo, error al actualizar";
                    break;
                default:
                    break;
            }

            txtv_error.setText(caso_final);

            // Only true after a successful update in this or an earlier run, because continuar is
            // an activity field.
            if(continuar) {
                splashTread.start();
            }
        }

        @Override
        protected void onCancelled(String s) {
            super.onCancelled(s);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
    }
}
