/*
 * Runs the start screen. It shows the cover, makes sure the expansion archive is present in the
 * obb directory, then checks for an app update. If the archive is missing, onCreate creates the
 * directories and starts DownloadTask with a progress dialog. If the archive exists but its byte
 * size differs from the fixed expected size, showAlertDialog offers to delete it and download it
 * again. After that, Autoupdater fetches version data and calls finishBackgroundDownload, which
 * offers to install a newer version. Any touch not taken by a child view opens Libro and closes
 * this screen.
 */
package cyvenex.prescolar.intertabcr.robotworldprescolar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;

public class Principal extends Activity {

    protected boolean _active = true;
    protected int _splashTime = 1000;
    protected int _controlTime = 100;
    RelativeLayout loadingPanel;
    /**
     * Follows the expansion-file pattern main.<version>.<package>.obb; the version 1 here matches
     * the main version that Reproductor opens.
     */
    String var_nombre_archivo = "main.1.cyvenex.prescolar.intertabcr.robotworldprescolar.obb";
    /**
     * The download address is a fixed base joined with the archive name.
     */
    String direccion_descarga = "http://files.example/wp-content/uploads/datosrobotword/" + var_nombre_archivo;
    String direccion_android;
    Context context;

    ImageView imgPortada;

    private Autoupdater updater;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_principal);
        // Keeps the display awake while this screen is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        imgPortada = (ImageView)findViewById(R.id.imgPortada);

        // The cover drawable is found by name at runtime.
        int id = getResources().getIdentifier("preescolar", "drawable", getPackageName()); //obtenemos el id de la imagen de portada.
        imgPortada.setImageResource(id);

        // The package's folder under Android/obb/ on external storage, where the archive is kept.
        direccion_android = Environment.getExternalStorageDirectory().getPath() + "/Android/obb/" + getPackageName() + "/";
        loadingPanel = (RelativeLayout) findViewById(R.id.cargaPanel);
        try {
            //Verifica si ya existe el archivo descargado
            File file = new File(direccion_android, var_nombre_archivo);

            // Three outcomes: the right size does nothing, a different size asks the user, and a
            // missing file downloads at once.
            if (file.exists()) {
                if (file.length() != 917279795) {

                    // El archivo existe pero su tamaño no es el esperado: se ofrece descargarlo de nuevo.
                    showAlertDialog(this, "Datos pendientes de descarga", "Aun es necesario descargar algunos datos, ¿Deseas descargarlos ahora o más tarde.?", true);
                }

            } else {

                File dir = new File(direccion_android);
                File dirobb = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/obb/");
                // mkdir creates only one level, so the parent obb folder must be made before the
                // package folder.
                if (!dirobb.exists()) {
                    dirobb.mkdir();
                }

                if (!dir.exists()) {
                    dir.mkdir();
                }
                // The dialog and this activity are handed to DownloadTask; the cancel listener set
                // below cancels the task if the dialog is cancelled.
                final ProgressDialog mProgressDialog = new ProgressDialog(this);
                mProgressDialog
                        .setMessage(" Descargando Archivos, por favor espere");
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setCancelable(false);
                final DownloadTask downloadTask = new DownloadTask(mProgressDialog, this);

                downloadTask.execute(direccion_descarga);
                mProgressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                downloadTask.cancel(true);

                            }
                        });

            }

        } catch (Exception e) {
            // Any file or directory error is shown as a toast prefixed "A1" instead of stopping
            // the screen.
            Toast.makeText(this, "A1 " + e.toString(), Toast.LENGTH_LONG).show();
        }

        try {
            // The update check starts whatever the archive state, so a download and the update
            // query can run at the same time.
            comenzarActualizar();
        } catch(Exception ex){
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    } //final del oncreate

    /**
     * Keeps the activity as the context for the update dialog built later in the runnable, shows
     * the loading panel, and hands finishBackgroundDownload to Autoupdater to run once the version
     * data is fetched.
     */
    private void comenzarActualizar() {
        context=this;
        updater= new Autoupdater(this);
        loadingPanel.setVisibility(View.VISIBLE);
        updater.DownloadData(finishBackgroundDownload);
    }
    //fase 1: se ejecuta al terminar la descarga de datos de actualizacion en segundo plano
    private Runnable finishBackgroundDownload= new Runnable() {
        @Override
        public void run() {
            loadingPanel.setVisibility(View.GONE);
            if (updater.isNewVersionAvailable()) {
                //fase 2 actualizar
                String msj="Nueva Version: "+updater.isNewVersionAvailable();
                msj+="\nCurrent Version: "+updater.getCurrentVersionName()+"("+updater.getCurrentVersionCode()+")";
                msj+="\nLastest Version: "+updater.getLatestVersionName()+"("+updater.getLatestVersionCode()+")";
                msj+="\nDesea Actualizar?";

                AlertDialog.Builder dialog1 = new AlertDialog.Builder(context);
                dialog1.setMessage(msj);
                dialog1.setNegativeButton(R.string.cancel, null);
                dialog1.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        loadingPanel.setVisibility(View.VISIBLE);
                        updater.InstallNewVersion(null);// fase 3 instalar apk descargando
                    }
                });
                dialog1.show();
            }
        }
    };

    @SuppressWarnings("deprecation")
    public void showAlertDialog(Context context, String title, String message, Boolean status) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Principal.this);
        builder.setNeutralButton("Más tarde ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // Setting Positive "Yes" Button
        builder.setPositiveButton("Descargar",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //Borra el archivo existente para descargarlo de nuevo
                        File file = new File(direccion_android, var_nombre_archivo);
                        // The old file goes first so the new download starts from an empty target.
                        file.delete();

                        File dir = new File(direccion_android);
                        File dirobb = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/obb/");
                        if (!dirobb.exists()) {
                            dirobb.mkdir();
                        }

                        if (!dir.exists()) {
                            dir.mkdir();
                        }
                        final ProgressDialog mProgressDialog = new ProgressDialog(Principal.this);
                        mProgressDialog
                                .setMessage(" Descargando Archivos, por favor espere");
                        mProgressDialog.setIndeterminate(true);
                        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        mProgressDialog.setCancelable(false);
                        final  DownloadTask downloadTask = new DownloadTask(mProgressDialog,Principal.this);

                        downloadTask.execute(direccion_descarga);
                        mProgressDialog
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        downloadTask.cancel(true);

                                    }
                                });
                    }
                });
        // Setting Dialog Message
        builder.setMessage(message);
        // Setting alert dialog icon
        builder.setIcon((status) ? R.drawable.success : R.drawable.fail);
        // Setting alert dialog title
        builder.setTitle(title);
        AlertDialog alert11 = builder.create();
        alert11.show();

    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                Intent intent = new Intent().setClass(this, Libro.class);
                startActivity(intent);

                finish();

            }//end case action down
        }//end switch
        return true;

    }//end

}
