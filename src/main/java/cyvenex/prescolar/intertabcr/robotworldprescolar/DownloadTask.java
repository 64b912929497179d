/*
 * Downloads one file over HTTP as an AsyncTask, writes it into the app's obb folder and reports
 * progress in a ProgressDialog it was given. The background step returns null on success or
 * cancellation and an error text otherwise; onPostExecute shows that text in a Toast. The dialog
 * is shown before the work starts and dismissed on both the normal and the cancelled path.
 */
package cyvenex.prescolar.intertabcr.robotworldprescolar;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Descarga el archivo de expansion (obb) en la carpeta obb de la aplicacion, mostrando el avance en el dialogo.
 */
public class DownloadTask extends AsyncTask<String, Integer, String> {

    private ProgressDialog mProgressDialog;
    private Context context;

    public DownloadTask(ProgressDialog mProgressDialog, Context context) {
        this.mProgressDialog = mProgressDialog;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog is shown on the UI thread before doInBackground begins.
        mProgressDialog.show();
    }

    @Override
    protected String doInBackground(String... sUrl) {
        try {
            // Only the first argument is used as the address.
            HttpURLConnection connection = (HttpURLConnection) new URL(sUrl[0]).openConnection();
            connection.connect();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // A status other than 200 ends the task with a text such as "HTTP 404", which is
                // shown as an error.
                return "HTTP " + connection.getResponseCode();
            }
            // May be -1 when the server sends no length; then no progress is published.
            int largo = connection.getContentLength();
            //Se guarda con el nombre del archivo de la direccion, en la carpeta obb de la aplicacion.
            File archivo = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/obb/" + context.getPackageName(),
                    sUrl[0].substring(sUrl[0].lastIndexOf('/') + 1));
            // Creates the obb folder when it does not exist yet, so the FileOutputStream can open
            // the file.
            archivo.getParentFile().mkdirs();
            try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(archivo)) {
                byte[] data = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    if (isCancelled()) {
                        // Returning while cancelled makes AsyncTask call onCancelled instead of
                        // onPostExecute, leaving a partly written file.
                        return null;
                    }
                    total += count;
                    if (largo > 0) {
                        // total is a long, so the product cannot overflow; 2048 bytes read of 4096
                        // gives 2048 * 100 / 4096 = 50.
                        publishProgress((int) (total * 100 / largo));
                    }
                    output.write(data, 0, count);
                }
            }
        } catch (IOException e) {
            // Any I/O failure, on connecting or while copying, becomes the error text for
            // onPostExecute.
            return e.toString();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // The first progress update turns the dialog into a bar from 0 to 100.
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        mProgressDialog.dismiss();
        // Null means success, so no Toast is shown.
        if (result != null) {
            Toast.makeText(context, "Error de descarga: " + result, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCancelled(String result) {
        mProgressDialog.dismiss();
    }
}
