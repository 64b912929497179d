/*
 * Compares the installed versionCode with one read from a JSON descriptor on the server, then
 * downloads the apk and opens the package installer. DownloadData must run first, because it fills
 * the latest version and the apk address that isNewVersionAvailable, the getters and
 * InstallNewVersion rely on. Both network steps run on their own thread and post their follow-up
 * to the main looper through a shared Handler. Bytes move through copiar, which streams a URL into
 * any OutputStream.
 */
package cyvenex.prescolar.intertabcr.robotworldprescolar;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Consulta en el servidor de archivos si hay una version nueva de la aplicacion y la instala.
 */
public class Autoupdater {

    //Descriptor de la ultima version: versionCode, versionName y url del apk.
    private static final String INFO_FILE = "http://files.example/wp-content/uploads/datosrobotword/version.json";

    /**
     * Used for the package manager, the app's external files folder and starting the installer
     * activity.
     */
    private Context context;
    private int currentVersionCode;
    private String currentVersionName;
    /**
     * Stays 0 until DownloadData has read the descriptor, so before that no newer version is
     * reported.
     */
    private int latestVersionCode;
    private String latestVersionName;
    /**
     * Null until a descriptor is read; InstallNewVersion takes the file name and the download from
     * it.
     */
    private String downloadURL;
    /**
     * Bound to the main looper so callbacks from the worker threads run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public Autoupdater(Context context) {
        this.context = context;
        try {
            PackageInfo pckginfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            currentVersionCode = pckginfo.versionCode;
            currentVersionName = pckginfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Autoupdater", "No se encuentra el paquete", e);
        }
    }

    //Lee el descriptor en segundo plano y luego ejecuta OnFinishRunnable en el hilo principal.
    public void DownloadData(final Runnable OnFinishRunnable) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ByteArrayOutputStream datos = new ByteArrayOutputStream();
                    copiar(INFO_FILE, datos);
                    // The descriptor is decoded as UTF-8 and must have versionCode, versionName
                    // and url, or JSONException is logged and the earlier values are kept.
                    JSONObject obj = new JSONObject(datos.toString("UTF-8"));
                    latestVersionCode = obj.getInt("versionCode");
                    latestVersionName = obj.getString("versionName");
                    downloadURL = obj.getString("url");
                } catch (IOException | JSONException e) {
                    Log.e("Autoupdater", "No se pudo leer la version", e);
                }
                // Posted whether reading worked or failed, so the caller always gets its callback
                // and must check isNewVersionAvailable itself.
                handler.post(OnFinishRunnable);
            }
        }).start();
    }

    public boolean isNewVersionAvailable() {
        // Strict comparison: installed 1 and server 2 gives true, while equal codes, or a server
        // code still at 0 after a failed read, give false.
        return latestVersionCode > currentVersionCode;
    }

    public String getCurrentVersionName() {
        return currentVersionName;
    }

    public int getCurrentVersionCode() {
        return currentVersionCode;
    }

    public String getLatestVersionName() {
        return latestVersionName;
    }

    public int getLatestVersionCode() {
        return latestVersionCode;
    }

    //Descarga el apk en segundo plano y abre el instalador de paquetes.
    public void InstallNewVersion(final Runnable OnFinishRunnable) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The apk keeps the last segment of the address: an address ending in
                    // /prescolar.apk is saved as prescolar.apk in the app's external files folder.
                    final File apk = new File(context.getExternalFilesDir(null), downloadURL.substring(downloadURL.lastIndexOf('/') + 1));
                    try (OutputStream out = new FileOutputStream(apk)) {
                        copiar(downloadURL, out);
                    }
                    // The installer is started from the main thread, only after the file has been
                    // fully written and closed by the inner try.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                            // NEW_TASK lets the activity start from a context that may not be an
                            // Activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                            // OnFinishRunnable may be null here, unlike in DownloadData, where it
                            // is handed straight to post.
                            if (OnFinishRunnable != null) {
                                OnFinishRunnable.run();
                            }
                        }
                    });
                } catch (IOException e) {
                    // On a download failure nothing is posted, so OnFinishRunnable never runs.
                    Log.e("Autoupdater", "No se pudo descargar el apk", e);
                }
            }
        }).start();
    }

    /**
     * Copies the whole response of a URL into out in 4096-byte blocks; the input is closed here,
     * but out is left to the caller.
     */
    private static void copiar(String direccion, OutputStream out) throws IOException {
        try (InputStream in = new URL(direccion).openStream()) {
            byte[] buf = new byte[4096];
            int leidos;
            while ((leidos = in.read(buf)) > 0) {
                out.write(buf, 0, leidos);
            }
        }
    }
}
