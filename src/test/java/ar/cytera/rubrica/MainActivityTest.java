/*
 * Runs MainActivity under Robolectric through its screens: startup, connecting by typed address or
 * QR code, link routing, load failures, offline work, the back button, and the static normalizar
 * and limpio rules. Each test starts a fresh activity through Pantalla, either with nothing saved
 * (arrancar) or with the office address saved (conOficina). A test observes the activity through
 * the WebView's shadow, the saved "direccion" preference, the started intents and the visible
 * texts.
 */
package ar.cytera.rubrica;

import static ar.cytera.rubrica.Pantalla.OFICINA;
import static ar.cytera.rubrica.Pantalla.arrancar;
import static ar.cytera.rubrica.Pantalla.conOficina;
import static ar.cytera.rubrica.Pantalla.escribir;
import static ar.cytera.rubrica.Pantalla.guardado;
import static ar.cytera.rubrica.Pantalla.llamar;
import static ar.cytera.rubrica.Pantalla.muestra;
import static ar.cytera.rubrica.Pantalla.pedido;
import static ar.cytera.rubrica.Pantalla.responder;
import static ar.cytera.rubrica.Pantalla.tocar;
import static ar.cytera.rubrica.Pantalla.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.zxing.client.android.Intents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static String cargada(Activity a) {
        // The last URL loaded into the WebView now on screen; this fails if a native screen shows
        // instead, since web returns null there.
        return shadowOf(web(a)).getLastLoadedUrl();
    }

    /** The computer's page itself fails to load. */
    private static void fallar(Activity a) {
        // A main-frame error for the saved address, with no error details, which counts as the
        // computer's page failing.
        shadowOf(web(a)).getWebViewClient().onReceivedError(web(a), pedido(OFICINA, true), null);
    }

    @Test
    public void arrancaVaciandoAbiertosYVaALaDireccionGuardada() throws Exception {
        // A stale file in the cache's abiertos folder must be gone once the activity has started.
        File viejo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "abiertos/viejo.pdf");
        viejo.getParentFile().mkdirs();
        assertTrue(viejo.createNewFile());

        MainActivity a = arrancar();
        assertFalse(viejo.exists());
        // With nothing saved, the native connect screen shows and no WebView exists.
        assertNull(web(a));
        assertTrue(muestra(a, "Conectar"));

        assertEquals(OFICINA, cargada(conOficina()));
    }

    @Test
    public void conectaLaDireccionEscrita() {
        MainActivity a = arrancar();
        escribir(a, " 192.168.1.10 ");
        tocar(a, "Conectar");
        assertEquals(OFICINA, guardado().getString("direccion", null));
        assertEquals(OFICINA, cargada(a));
    }

    @Test
    public void unaDireccionAjenaAvisaYNoTocaLaGuardada() {
        MainActivity a = conOficina();
        fallar(a);
        // After a main-frame failure, "Conectar de nuevo" leads back to the native screen where an
        // address can be typed.
        tocar(a, "Conectar de nuevo");
        escribir(a, "example.com");
        tocar(a, "Conectar");
        // A public host is refused with a message, no page loads and the saved address is left as
        // it was.
        assertTrue(muestra(a, "Esa dirección no es de una computadora de la oficina."));
        assertNull(web(a));
        assertEquals(OFICINA, guardado().getString("direccion", null));
    }

    @Test
    public void conectaElCodigoQr() {
        MainActivity a = arrancar();
        tocar(a, "Escanear código QR");
        Intent escaner = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("QR_CODE", escaner.getStringExtra(Intents.Scan.FORMATS));
        assertEquals("Apuntá al código que muestra la computadora",
            escaner.getStringExtra(Intents.Scan.PROMPT_MESSAGE));
        // The scanner is asked for QR codes only, with the beep off and orientation unlocked; both
        // extras default to true here, so false proves they were set.
        assertFalse(escaner.getBooleanExtra(Intents.Scan.BEEP_ENABLED, true));
        assertFalse(escaner.getBooleanExtra(Intents.Scan.ORIENTATION_LOCKED, true));

        shadowOf(a).receiveResult(escaner, Activity.RESULT_OK,
            new Intent().putExtra(Intents.Scan.RESULT, "escritorio.local"));
        assertEquals("http://escritorio.local:4747", cargada(a));
        assertEquals("http://escritorio.local:4747", guardado().getString("direccion", null));
    }

    @Test
    public void losEnlacesAjenosSeAbrenAfuera() {
        MainActivity a = conOficina();
        WebView w = web(a);
        WebViewClient cliente = shadowOf(w).getWebViewClient();
        // Only the saved origin stays in the WebView (false); the same host on port 80 or over
        // https counts as foreign.
        assertFalse(cliente.shouldOverrideUrlLoading(w, pedido(OFICINA + "/actas?n=3", true)));
        assertTrue(cliente.shouldOverrideUrlLoading(w, pedido("http://192.168.1.10:80/", true)));
        assertTrue(cliente.shouldOverrideUrlLoading(w, pedido("https://192.168.1.10:4747/", true)));
        assertTrue(cliente.shouldOverrideUrlLoading(w, pedido("https://example.org/ley", true)));
        // The foreign link to example.org is handed to another app as a plain view intent.
        Intent afuera = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, afuera.getAction());
        assertEquals("https://example.org/ley", afuera.getDataString());

        // With no activity able to resolve, opening a foreign link shows a toast instead.
        shadowOf(a.getApplication()).checkActivities(true);
        assertTrue(cliente.shouldOverrideUrlLoading(w, pedido("https://example.org/", true)));
        assertEquals("No hay una app para abrir eso", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void laPaginaQueFallaOfreceReintentar() {
        MainActivity a = conOficina();
        WebView w = web(a);
        // A failed subresource, such as an image, leaves the same WebView on screen.
        shadowOf(w).getWebViewClient().onReceivedError(w, pedido(OFICINA + "/logo.png", false), null);
        assertSame(w, web(a));

        fallar(a);
        assertTrue(muestra(a, "No encuentro la computadora"));
        // Retrying reloads the saved address in a new page.
        tocar(a, "Reintentar");
        assertEquals(OFICINA, cargada(a));

        fallar(a);
        tocar(a, "Conectar de nuevo");
        assertTrue(muestra(a, "Escanear código QR"));

        // The page left for another computer fails late: the new page stays, with its history.
        MainActivity b = conOficina();
        WebView vieja = web(b);
        b.onBackPressed();
        responder(AlertDialog.BUTTON_NEUTRAL);
        escribir(b, "10.0.0.5");
        tocar(b, "Conectar");
        shadowOf(vieja).getWebViewClient().onReceivedError(vieja, pedido(OFICINA, true), null);
        // The late error from the old page must not replace the new page.
        assertEquals("http://10.0.0.5:4747", cargada(b));
        shadowOf(web(b)).setCanGoBack(true);
        b.onBackPressed();
        // Back still walks the new page's history, so its WebView was kept.
        assertEquals(1, shadowOf(web(b)).getGoBackInvocations());
    }

    @Test
    public void trabajaSinLaComputadora() {
        // Offline work must open the same way from the native screen and from a failed office
        // page.
        for (MainActivity a : new MainActivity[] {arrancar(), conOficina()}) {
            if (web(a) != null) {
                fallar(a);
            }
            tocar(a, "Trabajar sin la computadora");
            ShadowWebView hoja = shadowOf(web(a));
            assertEquals("https://maletin.rubrica.invalid/", hoja.getLastLoadDataWithBaseURL().baseUrl);
            assertTrue(hoja.getLastLoadDataWithBaseURL().data.contains("<title>Rúbrica sin la computadora"));
            assertNotNull(hoja.getJavascriptInterface("RubricaAndroid"));
            assertNotNull(hoja.getWebChromeClient());
            // Even a link under the offline base URL is kept out of the WebView.
            assertTrue(hoja.getWebViewClient().shouldOverrideUrlLoading(web(a),
                pedido("https://maletin.rubrica.invalid/otra", true)));
        }
    }

    @Test
    public void atrasVuelveEnLaPaginaOPregunta() {
        MainActivity a = conOficina();
        ShadowWebView hoja = shadowOf(web(a));
        hoja.setCanGoBack(true);
        // Back first walks the page's own history.
        a.onBackPressed();
        assertEquals(1, hoja.getGoBackInvocations());

        hoja.setCanGoBack(false);
        a.onBackPressed();
        // With no history left, the neutral button returns to the connect screen, keeping the
        // saved address; back from there closes the app.
        responder(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(muestra(a, "Escanear código QR"));
        assertEquals(OFICINA, guardado().getString("direccion", null));
        a.onBackPressed();
        assertTrue(a.isFinishing());

        MainActivity b = conOficina();
        b.onBackPressed();
        // The positive button closes the app directly.
        responder(AlertDialog.BUTTON_POSITIVE);
        assertTrue(b.isFinishing());
    }

    private static String normalizar(String texto) throws Exception {
        // normalizar is reached by name through reflection, with no instance.
        return (String) llamar(MainActivity.class, "normalizar", texto);
    }

    @Test
    public void normalizarTomaSoloLaRedDeLaOficina() throws Exception {
        // Accepted: 10.x, 192.168.x, 172.16 to 172.31, 100.64 to 100.127 and .local names; a given
        // http port is kept, a path dropped, otherwise port 4747 is added.
        assertEquals("http://10.0.0.5:4747", normalizar("10.0.0.5"));
        assertEquals("http://192.168.0.2:8080", normalizar("http://192.168.0.2:8080"));
        assertEquals("http://172.16.0.1:4747", normalizar("172.16.0.1"));
        assertEquals("http://172.31.9.9:4747", normalizar("172.31.9.9/pagina"));
        assertEquals("http://100.64.0.1:4747", normalizar("100.64.0.1"));
        assertEquals("http://100.127.3.4:4747", normalizar("100.127.3.4"));
        assertEquals("http://escritorio.local:4747", normalizar("escritorio.local"));

        // Refused with null: empty input, public hosts, just outside each range, https or other
        // schemes, user info, and a private address used as a prefix of a public name.
        for (String ajena : new String[] {null, "", "example.com", "172.15.0.1", "172.32.0.1",
                "100.63.0.1", "100.128.0.1", "11.0.0.1", "https://192.168.0.2",
                "ftp://192.168.0.2", "yo@192.168.0.2", "192.168.0.2.example.com"}) {
            assertNull(ajena, normalizar(ajena));
        }
    }

    @Test
    public void limpioDejaUnNombreDeArchivo() throws Exception {
        // Path, backslash, colon, asterisk and newline characters become underscores, and "../" at
        // the start turns into a single underscore; spaces stay.
        assertEquals("_informe_v2.pdf", llamar(MainActivity.class, "limpio", "../informe:v2.pdf"));
        assertEquals("a_b_c_d_.txt", llamar(MainActivity.class, "limpio", "a/b\\c*d\n.txt"));
        assertEquals("acta 3.pdf", llamar(MainActivity.class, "limpio", "acta 3.pdf"));
        // A name of only dots, or null, becomes "archivo".
        assertEquals("archivo", llamar(MainActivity.class, "limpio", "..."));
        assertEquals("archivo", llamar(MainActivity.class, "limpio", (Object) null));
    }
}
