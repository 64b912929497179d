/*
 * Builds the path of the main expansion file from the package name and the main version, under
 * Android/obb of external storage, and opens it as a zip through ZipResourceFile.
 */
package cyvenex.prescolar.intertabcr.robotworldprescolar;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * Abre el archivo de expansion principal (main.VERSION.PAQUETE.obb) de la carpeta obb de la aplicacion.
 */
public class APKExpansionSupport {

    //Sin archivo de expansion lanza IOException.
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion) throws IOException {
        String paquete = ctx.getPackageName();
        File carpeta = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/obb/" + paquete);
        // patchVersion takes no part in the name: version 1 with package p gives main.1.p.obb in
        // folder Android/obb/p.
        return new ZipResourceFile(new File(carpeta, "main." + mainVersion + "." + paquete + ".obb"));
    }
}
