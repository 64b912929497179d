/*
 * Plays one video from inside the app's main expansion archive. onCreate reads the "datos" extra
 * that Libro sends, and lectura opens the entry named by it plus ".mp4". lectura copies that entry
 * to a temporary file, points the VideoView at its path with a MediaController, and starts
 * playback. The temp path is kept in a field so that onDestroy can delete the copy.
 */
package cyvenex.prescolar.intertabcr.robotworldprescolar;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Actividad que reproduce un video leido del archivo de expansion (obb) de la aplicacion.
 */
public class Reproductor extends Activity {

   //variable del video view.
  VideoView reproductor;
  /**   * Objeto que instancia a {@link MediaPlayer}*/
  private MediaPlayer mediaPlayer;
  /**
   * Path of the temporary copy, or null if none was made; onDestroy deletes it.
   */
  Uri path;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_reproductor);
    path = null;
    reproductor = (VideoView) findViewById(R.id.reproductor);

    //Obtenemos valor de video a reproducir.
    try {
      //recibimos los datos que se encuentran en la variable datos.
      String datos="";
      Intent i = getIntent();
      Bundle b = i.getExtras();
      //Si existen datos en la aplicación los guardamos en la variable datos
      if(b!=null)
      {
        // Without extras, datos stays empty, so lectura looks for an entry named just ".mp4".
        datos = b.getString("datos");
      }
      lectura(datos+".mp4");
    } catch (IllegalArgumentException e) {
      Toast.makeText(this, "Error no se puede reproducir el video.", Toast.LENGTH_LONG).show();
    }


  }

  public void lectura(String video) {
    try {
      // Opens main expansion version 1 with no patch file; a missing archive ends in the
      // IOException handler below.
      ZipResourceFile expansionFile = APKExpansionSupport.getAPKExpansionZipFile(this, 1, 0);
      AssetFileDescriptor afd = expansionFile.getAssetFileDescriptor(video);


        // A null stream is treated as a missing entry and turned into an IOException below.
        InputStream stream = expansionFile.getInputStream(video);

      try {
        if (stream != null) {
          //Copia el video a un archivo temporal para poder reproducirlo.
          File temp = File.createTempFile("mediaplayertmp", "dat");
          // deleteOnExit is a backup; onDestroy deletes the copy directly.
          temp.deleteOnExit();
          String tempPath = temp.getAbsolutePath();
          FileOutputStream out = new FileOutputStream(temp);
          byte buf[] = new byte[4096];
          int numread = 0;
          try {
            // Copies in 4096-byte chunks until read returns zero or less.
            while ((numread = stream.read(buf)) > 0)
              out.write(buf, 0, numread);
          } finally {
            // Both streams are closed even if the copy fails, and errors while closing are
            // ignored.
            try {
              stream.close();
              out.close();
            } catch (IOException e) {
            }
          }
          // The URI is parsed from a plain file path, which VideoView can open.
          path = Uri.parse(tempPath);
          reproductor.setVideoURI(path);
          //Añadimos el Media controller que servira como interfaz para reproducir el video.
          MediaController mediaController = new MediaController(this);
          //se asigna al videoView el Media Controller
          mediaController.setAnchorView(reproductor);
          reproductor.setMediaController(mediaController);
          reproductor.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
              //Metodo que se llama cuando el objeto multimedia ha sido preparado.

            }
          });

          // Playback is requested right after setting the URI.
          reproductor.start();
        } else {
          // Thrown to the outer catch, which logs and shows a "No hay obb" toast with the message.
          throw new IOException(video + " no esta en el obb");
        }
      } catch (IllegalArgumentException e) {

      }
      // The descriptor from getAssetFileDescriptor is closed on its own; a failure there is logged
      // and shown in a toast but does not stop playback.
      try {
        afd.close();
      } catch (IOException e) {
        Log.d("ContentValues", "Failed to close asset file descriptor", e);
        Toast.makeText(this, "No se cierra Asset" + e.toString(), Toast.LENGTH_LONG).show();
      }

    } catch (
            IOException e

            )

    {
      Log.w("ContentValues", "Failed to find expansion file", e);
      Toast.makeText(this, "No hay obb" + e.toString(), Toast.LENGTH_LONG).show();
    }

  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    //Borra la copia temporal del video.
    if (path != null) {
      // Deletes the temp copy when the activity ends, so each video copy lasts only as long as its
      // screen.
      new File(path.getPath()).delete();
    }
  }

}
