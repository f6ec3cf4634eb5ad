/*
 * Shared test helpers that start MainActivity through its full lifecycle and act on its screens by
 * visible text. State shared between tests and the app lives in the "rubrica" preferences, which
 * conOficina fills before starting. Each action that can post work idles the main looper before
 * returning, so a test's next assertion sees its effects.
 */
package ar.cytera.rubrica;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

/** Starts MainActivity as Android does and works its screens as a person would. */
final class Pantalla {
    static final String OFICINA = "http://192.168.1.10:4747";

    private Pantalla() {}

    static SharedPreferences guardado() {
        // Mode 0 is MODE_PRIVATE, the app's own preferences file.
        return RuntimeEnvironment.getApplication().getSharedPreferences("rubrica", 0);
    }

    static MainActivity arrancar() {
        // setup runs create, start and resume, so the first screen is already built when this
        // returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Starts the app with the office computer already saved. */
    static MainActivity conOficina() {
        // commit writes synchronously, so the address is in place before the activity reads it.
        guardado().edit().putString("direccion", OFICINA).commit();
        return arrancar();
    }

    /** The WebView that fills the screen, or null on a native screen. */
    static WebView web(Activity a) {
        // The screen's single content view: a WebView for a page, any other view for a native
        // screen.
        View v = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        return v instanceof WebView ? (WebView) v : null;
    }

    /**
     * Depth-first search in tree order that returns the first view of the given type whose text
     * equals texto, or of that type alone when texto is null; a non-null texto needs a TextView
     * type, since the view is cast to read its text.
     */
    static <T extends View> T buscar(View v, Class<T> tipo, String texto) {
        if (tipo.isInstance(v) && (texto == null
                || texto.equals(((TextView) v).getText().toString()))) {
            return tipo.cast(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = buscar(g.getChildAt(i), tipo, texto);
                if (t != null) return t;
            }
        }
        return null;
    }

    static boolean muestra(Activity a, String texto) {
        // Buttons are TextViews, so button labels count as shown text.
        return buscar(a.getWindow().getDecorView(), TextView.class, texto) != null;
    }

    static void tocar(Activity a, String texto) {
        TextView b = buscar(a.getWindow().getDecorView(), TextView.class, texto);
        // Fails naming the missing text instead of throwing a NullPointerException.
        assertNotNull(texto, b);
        b.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a button of the dialog that shows. */
    static void responder(int boton) {
        // Always the latest AlertDialog shown, so a test must answer a dialog before another
        // opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(boton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void escribir(Activity a, String texto) {
        // Writes into the first text field on screen; there must be one.
        buscar(a.getWindow().getDecorView(), EditText.class, null).setText(texto);
    }

    /** What the WebView hands its client for a navigation or a failed load. */
    static WebResourceRequest pedido(String url, boolean principal) {
        // A plain GET with a user gesture and no redirect; only the URL and main-frame flag vary.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return principal; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Calls a method by name, as the page calls the bridge or as the rules are reached. */
    static Object llamar(Object quien, String metodo, Object... args) throws Exception {
        // A Class target means a static method, called with a null receiver.
        Class<?> c = quien instanceof Class ? (Class<?>) quien : quien.getClass();
        for (Method m : c.getDeclaredMethods()) {
            // Takes the first declared method of that class with this name and argument count;
            // inherited methods are not searched.
            if (m.getName().equals(metodo) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                Object r = m.invoke(quien instanceof Class ? null : quien, args);
                // Idling runs what the call posted, such as toasts or started activities, before
                // the result is checked.
                shadowOf(Looper.getMainLooper()).idle();
                return r;
            }
        }
        throw new NoSuchMethodException(metodo);
    }
}
