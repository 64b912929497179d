/*
 * Shows a book page that turns with a horizontal swipe and zooms with a pinch. A
 * ScaleGestureDetector and a GestureDetector share one matrix and the current scale, with scale 1
 * meaning the page fitted to the view. While zoomed, drags move the page; at scale 1 a fling turns
 * it. Page changes are written into the Libro that hosts the view, so the view works only inside
 * that activity.
 */
package cyvenex.prescolar.intertabcr.robotworldprescolar;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Vista de la pagina del libro: se pasa la pagina deslizando y se amplia con dos dedos.
 */
public class VistaPropia extends ImageView {

    /**
     * Kept between gestures and applied with MATRIX scale type; scaling and moving add onto it.
     */
    private Matrix matriz = new Matrix();
    /**
     * Zoom relative to the fitted page: 1 is fitted, 2 is twice as large.
     */
    private float escala = 1f;
    private ScaleGestureDetector detectorEscala;
    private GestureDetector detectorGestos;

    public VistaPropia(Context context, AttributeSet attrs) {
        super(context, attrs);
        detectorEscala = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // On the first pinch the fitted matrix is copied, so the zoom starts from what is
                // on screen instead of jumping.
                if (getScaleType() != ScaleType.MATRIX) {
                    //Parte de la pagina ajustada a la pantalla.
                    matriz.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                //Nunca mas pequeña que ajustada a la pantalla.
                float factor = Math.max(detector.getScaleFactor(), 1f / escala);
                escala *= factor;
                matriz.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matriz);
                // Close to 1 the view goes back to FIT_CENTER and escala becomes exactly 1, which
                // the equality check in onFling relies on.
                if (escala < 1.01f) {
                    escala = 1f;
                    setScaleType(ScaleType.FIT_CENTER);
                }
                return true;
            }
        });
        detectorGestos = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down lets the detector receive the moves and fling that
                // follow.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Dragging moves the page only while zoomed; the distances are negated because
                // they measure the finger's previous position minus its current one.
                if (escala > 1f) {
                    matriz.postTranslate(-distanceX, -distanceY);
                    setImageMatrix(matriz);
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling turns the page only at fitted size and only when it is more horizontal
                // than vertical.
                if (escala == 1f && Math.abs(velocityX) > Math.abs(velocityY)) {
                    //Hacia la izquierda la pagina siguiente, hacia la derecha la anterior.
                    pasarPagina(velocityX < 0 ? 1 : -1);
                }
                return true;
            }
        });
    }

    private void pasarPagina(int paso) {
        Libro libro = (Libro) getContext();
        // A counter of 0 counts as page 1, so a swipe to the left from 0 goes to page 2.
        int pagina = Math.max(libro.contador, 1) + paso;
        // Outside 1 to max_libro nothing changes: at page 1 a swipe to the right is ignored.
        if (pagina >= 1 && pagina <= libro.max_libro) {
            libro.contador = pagina;
            // The page number is appended to the resource name: page 40 gives "libro0040".
            libro.AdaptarImagen("libro00" + pagina);
            libro.txtviewContador.setText(String.valueOf(pagina));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        detectorEscala.onTouchEvent(event);
        // While a pinch is in progress the gesture detector gets no events, so a pinch neither
        // drags nor turns the page.
        if (!detectorEscala.isInProgress()) {
            detectorGestos.onTouchEvent(event);
        }
        return true;
    }
}
