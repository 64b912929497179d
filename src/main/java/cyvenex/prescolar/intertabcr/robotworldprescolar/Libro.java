/*
 * Shows a picture book one page at a time, remembers the last page, and offers a page search and a
 * video button on certain pages. Each page is a drawable named by the fixed prefix plus the page
 * number, loaded into the custom view through AdaptarImagen. The page counter field is the shared
 * state that ties everything together. onCreate restores the saved page and then registers a text
 * watcher on that field. From then on, every change to the field saves the page under "pagina" and
 * slides the video panel in only for pages 26, 32, 36, 40, 42, 48, 52 and 56. Tapping the panel
 * calls Inicia_Video, which starts Reproductor with the matching "pagN" key. BuscaPaginas and
 * ocultar drive the search panel, and BuscaPaginas changes the page by writing the counter field.
 */
package cyvenex.prescolar.intertabcr.robotworldprescolar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

public class Libro extends Activity {

    Button btnAnimar;
    Button btnBuscarPag;
    Context context;
    LinearLayout buscar;
    LinearLayout cont_pagVideo;
    EditText edtxtBusqueda;
    TextView txtviewContador;

    /**
     * Upper page bound for BuscaPaginas: any entry at or above it is clamped to this page.
     */
    int max_libro = 127;//Maximo numero de paginas del libro.
    /**
     * Current page number; 0 means no page was saved yet, and it is then shown as page 1.
     */
    int contador = 0; //variable para controlar la correlacion de la imagen.
    String imagen = "";
    String str_pag = "";
    /**
     * The page number is appended without padding, so page 5 gives "libro005" and page 12 gives
     * "libro0012".
     */
    String nombrearchivo = "libro00"; //nombre del archivo con secuencia numerica, añadir +contador
    MediaPlayer mp_sonido;
    Bundle bundle;
    VideoView reproductor;

    RelativeLayout contenedor_reproductor;

    public VistaPropia vista = null;
    ImageView imgexpander;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // All setup is inside one try, so an exception logs and stops setup instead of crashing;
        // any view not yet found by then stays null.
        try {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_libro);
                imagen = nombrearchivo;

                /*** Asignación de valores para las diferentes vistas* */
                /**
                 * vista Layout
                 */
                vista = (VistaPropia) findViewById(R.id.customZoomView);
                // This context is only used by AdaptarImagen for the package name in the drawable
                // lookup.
                context = vista.getContext();
                imgexpander = (ImageView) findViewById(R.id.imgexpander);
                contenedor_reproductor = (RelativeLayout) findViewById(R.id.contenedor_reproductor);
                reproductor = (VideoView) findViewById(R.id.reproductor3);
                btnAnimar = (Button) findViewById(R.id.btnAnimar);
                buscar = (LinearLayout) findViewById(R.id.busqueda);
                cont_pagVideo = (LinearLayout) findViewById(R.id.cont_pagVideo);
                btnBuscarPag = (Button) findViewById(R.id.btnBuscarPag);
                edtxtBusqueda = (EditText) findViewById(R.id.edtxtBusqueda);
                txtviewContador = (EditText) findViewById(R.id.txtviewContador);
                // The video panel starts hidden; only the text watcher makes it visible again.
                Animar_Pag_Video(false, 150);
                cont_pagVideo.setVisibility(View.GONE);

                // The player container also starts hidden; in this class only the expander touch
                // below changes its size.
                Animar_reproductor(false, 100);
                contenedor_reproductor.setVisibility(View.GONE);

                /**
                 * textbox
                 */
                SharedPreferences prefe=getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
                /** Lee la ultima pagina guardada en el atributo "pagina"*/
                contador = prefe.getInt("pagina", contador);

                // The watcher is registered after this setText, so restoring a saved page neither
                // re-saves it nor shows the video panel, even on a video page.
                txtviewContador.setText(String.valueOf(contador));
                // One click sound is created here, replayed on every panel tap, and released in
                // onDestroy.
                mp_sonido = MediaPlayer.create(this, R.raw.button);

                //Entra por defecto en la pagina 1 o la  ultima pagina visitada.
                if (contador == 0) {
                    // No saved page: opens page 1, e.g. "libro001".
                    imagen = nombrearchivo + 1;
                } else {
                    // Reopens the saved page, e.g. 40 gives "libro0040".
                    imagen = nombrearchivo + contador;
                } // finalizando if

                // On ACTION_DOWN the player container is stretched to fill its parent; returning
                // true consumes every touch on the expander.
                imgexpander.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {


                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:

                                ViewGroup.LayoutParams params = contenedor_reproductor.getLayoutParams();
                                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                contenedor_reproductor.setLayoutParams(params);
                        }
                        return true;
                    } // Fin on touch
                }); // fin imgexpander.set

                // The panel reacts on finger release only, and plays the click before reading the
                // page.
                cont_pagVideo.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        switch (event.getAction()) {

                            case MotionEvent.ACTION_UP:

                                // Reuses the one MediaPlayer from onCreate.
                                mp_sonido.start();
                                /** Reproducción de la accion del botón , parametro para pagina numerica*/
                                contador = Integer.parseInt(txtviewContador.getText().toString());

                                // The page is re-read from the counter field, not taken from
                                // contador; only the eight video pages launch Reproductor, and any
                                // other number does nothing.
                                switch (contador) {
                                    case 26:
                                        Inicia_Video("pag" + contador);
                                        break;
                                    case 32:
                                        Inicia_Video("pag" + contador);
                                        break;
                                    case 36:
                                        Inicia_Video("pag" + contador);
                                        break;
                                    case 40:
                                        Inicia_Video("pag" + contador);
                                        break;
                                    case 42:
                                        Inicia_Video("pag" + contador);
                                        break;
                                    case 48:
                                        Inicia_Video("pag" + contador);
                                        break;
                                    case 52:
                                        Inicia_Video("pag" + contador);
                                        break;
                                    case 56:
                                        Inicia_Video("pag" + contador);
                                        break;
                                }

                                break;
                        }
                        return true;

                    }
                });

                /*** escuchador del evento de la caja de texto */

                txtviewContador.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                    }

                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    // Runs on every change to the counter field, including the setText calls in
                    // BuscaPaginas.
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        str_pag = txtviewContador.getText().toString();
                        int pag = Integer.parseInt(str_pag);

                        // Hiding the panel first makes it disappear when leaving a video page; the
                        // switch below shows it again if the new page is also a video page.
                        if (cont_pagVideo.getVisibility() == View.VISIBLE){
                            Animar_Pag_Video(false,150);
                            cont_pagVideo.setVisibility(View.GONE);
                        }
                        /*** Guarda la pagina actual en las preferencias compartidas*/
                        SharedPreferences prefe=getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor=prefe.edit();
                        // Saving on every change makes the app reopen on this page next time.
                        editor.putInt("pagina", pag); //Guardamos parámetro para indicar en la página que el usuario se quedo
                        editor.apply();

                        // This list of video pages must match the one in the panel touch handler
                        // and the keys in Inicia_Video, or a page would show the panel without
                        // playing, or play without showing it.
                        switch (pag){
                            case 26:
                                Animar_Pag_Video(true,150);
                                cont_pagVideo.setVisibility(View.VISIBLE);
                                break;

                            case 32:
                                Animar_Pag_Video(true,150);
                                cont_pagVideo.setVisibility(View.VISIBLE);
                                break;

                            case 36:
                                Animar_Pag_Video(true,150);
                                cont_pagVideo.setVisibility(View.VISIBLE);
                                break;

                            case 40:
                                Animar_Pag_Video(true,150);
                                cont_pagVideo.setVisibility(View.VISIBLE);
                                break;

                            case 42:
                                Animar_Pag_Video(true,150);
                                cont_pagVideo.setVisibility(View.VISIBLE);
                                break;

                            case 48:
                                Animar_Pag_Video(true,150);
                                cont_pagVideo.setVisibility(View.VISIBLE);
                                break;
                            case 52:
                                Animar_Pag_Video(true,150);
                                cont_pagVideo.setVisibility(View.VISIBLE);
                                break;
                            case 56:
                                Animar_Pag_Video(true,150);
                                cont_pagVideo.setVisibility(View.VISIBLE);
                                break;
                        }
                    }

                });

            // inicia o animació
            AdaptarImagen(imagen);
            // Slides the search panel out before hiding it; the search panel is only shown by
            // ocultar.
            animar(false, 100);
            buscar.setVisibility(View.GONE);

        }// fin del try
        catch (Exception error) {
            Log.e("Libro", "ERROR PEDRO: ", error);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //Libera el reproductor del sonido de los botones.
        if (mp_sonido != null) {
            mp_sonido.release();
        }
    }

    /**
     * Hides the panel, maps the key to a selector, then rebuilds a Bundle with "datos" set to that
     * key. Reproductor appends ".mp4" to it, so "pag40" becomes selector 3 and then plays
     * "pag40.mp4".
     */
    public void Inicia_Video(String valor_video){
        int selector = 0;
        if (cont_pagVideo.getVisibility() == View.VISIBLE){
            Animar_Pag_Video(false,150);
            cont_pagVideo.setVisibility(View.GONE);
        }
        switch (valor_video){
            case "pag26":
                selector = 0;
                break;
            case "pag32":
                selector = 1;
                break;
            case "pag36":
                selector = 2;
                break;
            case "pag40":
                selector = 3;
                break;
            case "pag42":
                selector = 4;
                break;
            case "pag48":
                selector = 5;
                break;
            case "pag52":
                selector = 6;
                break;
            case "pag56":
                selector = 7;
                break;
            default:
                // Selector -1 matches no case in the next switch, so the bundle field is left as
                // it was.
                selector = -1;
                break;
        }

        switch (selector){
            case 0:
                    bundle = new Bundle();
                    bundle.putString("datos", "pag26");
                    break;
            case 1:
                    bundle = new Bundle();
                    bundle.putString("datos", "pag32");
                    break;
            case 2:
                    bundle = new Bundle();
                    bundle.putString("datos", "pag36");
                    break;
            case 3:
                    bundle = new Bundle();
                    bundle.putString("datos", "pag40");
                    break;
            case 4:
                    bundle = new Bundle();
                    bundle.putString("datos", "pag42");
                    break;
            case 5:
                    bundle = new Bundle();
                    bundle.putString("datos", "pag48");
                    break;
            case 6:
                    bundle = new Bundle();
                    bundle.putString("datos", "pag52");
                    break;
            case 7:
                    bundle = new Bundle();
                    bundle.putString("datos", "pag56");
                    break;
        }

        // The bundle is passed as extras; Reproductor reads its "datos" string.
        Intent intent = new Intent(this, Reproductor.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }
    /**
     * Looks the drawable up by name in this package and shows it in the custom view; any exception
     * is logged and the shown page stays unchanged.
     */
    public void AdaptarImagen (String imagen) {

            try {

                int resID = getResources().getIdentifier(imagen, "drawable", context.getPackageName());
                vista.setImageResource(resID);

            } catch (Exception e) {
                Log.d("CargandoImagen", "ENTRANDO EN IMAGEN......................");
            }

    }

    //Funcion para buscar pag. en el libro.
    public void BuscaPaginas(View Button1) {
        // An empty entry skips the page change and the save, but the search panel is still cleared
        // and hidden below.
        if (!edtxtBusqueda.getText().toString().equals("")) {

            // The clamp is inclusive: entering 200 loads "libro00127" and sets the counter to 127.
            if (Integer.parseInt(edtxtBusqueda.getText().toString()) >= max_libro) {

                // Only the exact text "54321" (which is at or above the bound) shows the stored
                // ID_USUARIO in a toast; the page stays the same, and contador is saved again
                // below.
                if (edtxtBusqueda.getText().toString().equals("54321")){

                    SharedPreferences prefe = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);

                    int var_id_usuario = 0;
                    var_id_usuario = prefe.getInt("ID_USUARIO", var_id_usuario);

                    Toast.makeText(this, "ID del usuario: " + prefe.getInt("ID_USUARIO", var_id_usuario), Toast.LENGTH_LONG).show();
                }
                else {
                    AdaptarImagen("libro00" + max_libro);
                    txtviewContador.setText(String.valueOf(max_libro));
                    contador = max_libro;
                }
            } else if (Integer.parseInt(edtxtBusqueda.getText().toString()) == 0) {
                contador = 1;
                AdaptarImagen("libro00" + contador);
                txtviewContador.setText(String.valueOf(contador));
            } else {
                // Any other number is used directly, e.g. "7" loads "libro007".
                AdaptarImagen("libro00" + Integer.parseInt(edtxtBusqueda.getText().toString()));
                contador = Integer.parseInt(edtxtBusqueda.getText().toString());
                // Writing the counter field fires the text watcher, which saves the page and
                // toggles the video panel.
                txtviewContador.setText(edtxtBusqueda.getText().toString());
            }
            // Stores contador, which covers the clamp and the ID branch, where the counter text
            // may not have changed.
            SharedPreferences prefe=getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor=prefe.edit();
            editor.putInt("pagina", contador); //Guardamos parámetro para indicar en la página que el usuario se quedo
            editor.apply();
        }
        // Clears the entry, slides the search panel away, and brings back btnAnimar, which ocultar
        // hid.
        edtxtBusqueda.setText("");
        animar(false, 250);
        buscar.setVisibility(View.GONE);
        btnAnimar.setVisibility(View.VISIBLE);
    }

    //Método para animar y ocultar después de buscar pagina.
    public void ocultar(View Button1) {
        // Toggles the search panel: when visible it slides out and is hidden; when gone, btnAnimar
        // is hidden and the panel slides in.
        if (buscar.getVisibility() == View.VISIBLE) {
            animar(false, 500);
            buscar.setVisibility(View.GONE);
        } else {
            if (buscar.getVisibility() == View.GONE) {
                animar(false, 250);
                btnAnimar.setVisibility(View.GONE);
                animar(true, 500);
                buscar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Offsets are fractions of the panel's own size. Showing slides from one full width right and
     * one full height down into place; hiding does the reverse. Visibility is not changed here, so
     * callers set it afterwards.
     */
    private void animar(boolean mostrar, int time) {
        AnimationSet set = new AnimationSet(true);

        Animation animation = null;
        if (mostrar) {
            animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        } else {
            animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
        }
        animation.setDuration(time);
        set.addAnimation(animation);

        // The controller, with a 0.25 child delay, is stored on the panel for its layout
        // animation; startAnimation then moves the panel itself.
        LayoutAnimationController controller = new LayoutAnimationController(set, 0.25f);
        buscar.setLayoutAnimation(controller);
        buscar.startAnimation(animation);
    }
    /**
     * Uses absolute pixel offsets: showing is a zero-distance translation, and hiding slides the
     * panel 200 pixels left.
     */
    private void Animar_Pag_Video(boolean mostrar, int time) {
        AnimationSet set = new AnimationSet(true);
        Animation animation = null;
        if (mostrar) {
            animation = new TranslateAnimation(0.0f, 0.0f, 0.0f, 0.0f);
        } else {
            //mueve de derecha a izquierda.
            animation = new TranslateAnimation(0.0f, -200.0f, 0.0f, 0.0f);
        }
        animation.setDuration(time);
        set.addAnimation(animation);

        LayoutAnimationController controller = new LayoutAnimationController(set, 0.25f);
        cont_pagVideo.setLayoutAnimation(controller);
        cont_pagVideo.startAnimation(animation);
    }

    /**
     * Absolute pixel offsets: showing moves the container down by one pixel, and hiding does not
     * move it.
     */
    private void Animar_reproductor (boolean mostrar, int time) {
        AnimationSet set = new AnimationSet(true);

        Animation animation = null;


        if (mostrar) {
            animation = new TranslateAnimation(0.0f, 0.0f, 0.0f, 1.0f);
        } else {
            animation = new TranslateAnimation(0.0f, 0.0f, 0.0f, 0.0f);
        }
        animation.setDuration(time);
        set.addAnimation(animation);

        LayoutAnimationController controller = new LayoutAnimationController(set, 0.25f);
        contenedor_reproductor.setLayoutAnimation(controller);
        contenedor_reproductor.startAnimation(animation);
    }
}
