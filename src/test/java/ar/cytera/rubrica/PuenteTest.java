/*
 * Calls each method of the page's RubricaAndroid bridge by reflection and checks the files
 * written, the intents started and the toasts shown. A fixed text encoded in Base64 stands in for
 * the page's file, so every check compares bytes with ACTA. Printing is captured by a PrintManager
 * shadow that records the job name in a static field, which the test clears before calling
 * imprimir.
 */
package ar.cytera.rubrica;

import static ar.cytera.rubrica.Pantalla.conOficina;
import static ar.cytera.rubrica.Pantalla.llamar;
import static ar.cytera.rubrica.Pantalla.web;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Job 7: the page calls window.RubricaAndroid. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PuenteTest.Impresora.class)
public class PuenteTest {
    private static final byte[] ACTA = "Acta n.º 12".getBytes(StandardCharsets.UTF_8);
    private static final String BASE64 = Base64.encodeToString(ACTA, Base64.DEFAULT);

    /** Android's print spooler, which Robolectric lacks: it keeps the last job's name. */
    @Implements(PrintManager.class)
    public static class Impresora {
        /**
         * Static, so it outlives one activity; set to null before use, so an old value cannot pass
         * a check.
         */
        static String trabajo;

        @Implementation
        protected PrintJob print(String nombre, PrintDocumentAdapter hoja, PrintAttributes a) {
            trabajo = nombre;
            return null;
        }
    }

    private static Object puente(MainActivity a) {
        // The bridge object the activity registered on the WebView under the name the page uses.
        return shadowOf(web(a)).getJavascriptInterface("RubricaAndroid");
    }

    // FileProvider keeps the first test's cache folder: this is the one test here that uses it.
    @Test
    public void veGuardaCompartirEImprime() throws Exception {
        MainActivity a = conOficina();
        Object puente = puente(a);

        llamar(puente, "ver", "../acta:12.pdf", "application/pdf", BASE64);
        // The name is cleaned as limpio does, so "../acta:12.pdf" lands inside abiertos as
        // "_acta_12.pdf".
        File escrito = new File(a.getCacheDir(), "abiertos/_acta_12.pdf");
        assertArrayEquals(ACTA, Files.readAllBytes(escrito.toPath()));
        Intent ver = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ver.getAction());
        assertEquals("application/pdf", ver.getType());
        assertEquals("ar.cytera.rubrica.archivos", ver.getData().getAuthority());
        // The viewing app gets exactly one flag: read access to the provider URI.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, ver.getFlags());

        llamar(puente, "guardar", "acta.pdf", "application/pdf", BASE64);
        // After saving to Downloads, the activity also starts an activity on the saved file, whose
        // URI reads back the same bytes.
        assertEquals("Guardado en Descargas", ShadowToast.getTextOfLatestToast());
        Uri descargado = shadowOf(a).getNextStartedActivity().getData();
        try (InputStream in = a.getContentResolver().openInputStream(descargado)) {
            assertArrayEquals(ACTA, in.readAllBytes());
        }

        llamar(puente, "compartir", "acta.pdf", BASE64);
        Intent elegir = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, elegir.getAction());
        // Sharing goes through a titled chooser wrapping a send intent whose stream URI must be
        // readable by the content resolver.
        assertEquals("Enviar a la escribanía", elegir.getStringExtra(Intent.EXTRA_TITLE));
        Intent enviar = elegir.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, enviar.getAction());
        Uri enviado = enviar.getParcelableExtra(Intent.EXTRA_STREAM);
        assertArrayEquals(ACTA, a.getContentResolver().openInputStream(enviado).readAllBytes());

        Impresora.trabajo = null;
        llamar(puente, "imprimir");
        assertEquals("Rúbrica", Impresora.trabajo);

        // From here no activity resolves: viewing reports that no app can open the file, while
        // saving still succeeds with a different toast.
        shadowOf(a.getApplication()).checkActivities(true);
        llamar(puente, "ver", "acta.pdf", "application/pdf", BASE64);
        assertEquals("No hay una app para ver este archivo", ShadowToast.getTextOfLatestToast());
        llamar(puente, "guardar", "acta.pdf", "application/pdf", BASE64);
        assertEquals("Quedó en Descargas", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cadaFallaDiceLaSuya() throws Exception {
        Object puente = puente(conOficina());
        // Each method is given the same undecodable payload and must report its own failure
        // message.
        llamar(puente, "ver", "acta.pdf", "application/pdf", "x");
        assertEquals("No se pudo abrir el archivo", ShadowToast.getTextOfLatestToast());
        llamar(puente, "guardar", "acta.pdf", "application/pdf", "x");
        assertEquals("No se pudo guardar el archivo", ShadowToast.getTextOfLatestToast());
        llamar(puente, "compartir", "acta.pdf", "x");
        assertEquals("No se pudo preparar el archivo", ShadowToast.getTextOfLatestToast());
    }
}
