package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in (solo JDK) del servidor de licencias (http://servidor.example/ws/...) y del servidor de archivos
 * (http://files.example/wp-content/uploads/datosrobotword/...), en 127.0.0.1. La aplicacion no cambia sus
 * direcciones: se le pone como proxy HTTP (http.proxyHost / http.proxyPort) y este responde las URL absolutas.
 * - /ws/...: como stand-in de un servidor de licencias siempre rechaza: {"estado":"2","datos":"0"}.
 * - lo demas: el archivo de stubs/archivos con esa ruta (la carpeta del proyecto es la de trabajo), con su Content-Length, o 404.
 */
public class ServidorSimulado {

    private static HttpServer servidor;

    /** Inicia el servidor (una sola vez) y apunta el proxy HTTP de Java a el. Devuelve su puerto. */
    public static synchronized int iniciar() throws IOException {
        File carpeta = new File("stubs/archivos");
        if (servidor == null) {
            servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            servidor.createContext("/ws/", intercambio -> responder(intercambio, 200,
                    "{\"estado\":\"2\",\"datos\":\"0\"}".getBytes(StandardCharsets.UTF_8)));
            servidor.createContext("/", intercambio -> {
                File archivo = new File(carpeta, intercambio.getRequestURI().getPath());
                if (archivo.isFile()) {
                    responder(intercambio, 200, Files.readAllBytes(archivo.toPath()));
                } else {
                    responder(intercambio, 404, new byte[0]);
                }
            });
            servidor.start();
        }
        int puerto = servidor.getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(puerto));
        return puerto;
    }

    private static void responder(HttpExchange intercambio, int codigo, byte[] cuerpo) throws IOException {
        intercambio.sendResponseHeaders(codigo, cuerpo.length == 0 ? -1 : cuerpo.length);
        try (OutputStream salida = intercambio.getResponseBody()) {
            salida.write(cuerpo);
        }
    }
}
