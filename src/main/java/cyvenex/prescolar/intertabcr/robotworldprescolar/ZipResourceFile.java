/*
 * Gives access by name to the entries of a zip archive. getInputStream reads any entry through
 * ZipFile. getAssetFileDescriptor finds where an uncompressed entry's bytes lie inside the archive
 * and returns a descriptor over that range of the same file, so a player can read the entry
 * without extracting it.
 */
package cyvenex.prescolar.intertabcr.robotworldprescolar;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Lee las entradas del archivo de expansion (un zip) de la aplicacion.
 */
public class ZipResourceFile {

    /**
     * Kept because the descriptor method reopens the archive to walk its local headers.
     */
    private File archivo;
    private ZipFile zip;

    public ZipResourceFile(File archivo) throws IOException {
        this.archivo = archivo;
        this.zip = new ZipFile(archivo);
    }

    public InputStream getInputStream(String assetPath) throws IOException {
        ZipEntry entrada = zip.getEntry(assetPath);
        // A missing entry gives null, not an exception.
        return entrada == null ? null : zip.getInputStream(entrada);
    }

    //Descriptor sobre los bytes de la entrada dentro del archivo; solo para entradas sin comprimir.
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
        ZipEntry entrada = zip.getEntry(assetPath);
        // Only STORED entries have their bytes in the archive exactly as they are; any other
        // method, or a missing entry, gives null.
        if (entrada == null || entrada.getMethod() != ZipEntry.STORED) {
            return null;
        }
        try (RandomAccessFile raf = new RandomAccessFile(archivo, "r")) {
            //Recorre las cabeceras locales hasta la de la entrada.
            long pos = 0;
            // Walks the headers in order from the start of the file and stops at the first four
            // bytes that do not match the constant; running past the end throws and ends in null.
            while (raf.readInt() == 0x504b0304) {
                raf.seek(pos + 26);
                // In the ZIP local header the name length sits at offset 26 and the extra length
                // at 28, both little-endian, so the bytes are swapped after reading.
                int largoNombre = Short.toUnsignedInt(Short.reverseBytes(raf.readShort()));
                int largoExtra = Short.toUnsignedInt(Short.reverseBytes(raf.readShort()));
                byte[] nombre = new byte[largoNombre];
                raf.readFully(nombre);
                String nombreEntrada = new String(nombre, StandardCharsets.UTF_8);
                // The data follows the 30-byte fixed header, the name and the extra field: a
                // header at 0 with a 9-byte name and no extra gives 39.
                long inicio = pos + 30 + largoNombre + largoExtra;
                if (nombreEntrada.equals(assetPath)) {
                    // The descriptor covers the compressed size, which equals the data size for a
                    // STORED entry.
                    return new AssetFileDescriptor(ParcelFileDescriptor.open(archivo, ParcelFileDescriptor.MODE_READ_ONLY),
                            inicio, entrada.getCompressedSize());
                }
                // The next header follows the data; its size comes from ZipFile's entry of the
                // same name, not from the local header.
                pos = inicio + zip.getEntry(nombreEntrada).getCompressedSize();
                raf.seek(pos);
            }
        } catch (IOException e) {
            // Read errors are reported as null, just like a missing entry.
            return null;
        }
        return null;
    }
}
