/*
 * Drives the page's file inputs through the WebView's chrome client and checks what MainActivity
 * starts and what answers reach the page. Each pedir call adds one list to respuestas, so
 * respuestas.get(i) holds every answer to the i-th request. Tests then follow the activity's own
 * order: request, permission reply (permiso), chooser (selector), result.
 */
package ar.cytera.rubrica;

import static ar.cytera.rubrica.Pantalla.conOficina;
import static ar.cytera.rubrica.Pantalla.web;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.FileChooserParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Job 8: the page's file inputs. */
@RunWith(RobolectricTestRunner.class)
public class ArchivosTest {
    private static final String[] CAMARA = {Manifest.permission.CAMERA};

    private MainActivity a;
    /** Every answer that reached the page, by request. */
    private final List<List<Uri[]>> respuestas = new ArrayList<>();

    /** The page asks for a file that accepts these types; the answers land in respuestas. */
    private void pedir(String... tipos) {
        // The activity starts, with the office address saved, on the first request only; later
        // requests in the same test reuse it.
        if (a == null) a = conOficina();
        List<Uri[]> respuesta = new ArrayList<>();
        respuestas.add(respuesta);
        // Appending every delivered array lets a test tell a single answer from a doubled one; an
        // answer of null shows as one null entry.
        ValueCallback<Uri[]> cb = respuesta::add;
        WebChromeClient selector = shadowOf(web(a)).getWebChromeClient();
        // Only the mode and accept types carry data, and createIntent returns null, so any intent
        // that appears is built by the activity.
        selector.onShowFileChooser(web(a), cb, new FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return tipos; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        });
    }

    private void permiso(boolean si) {
        // The grant is recorded in the application before the reply with request code 2, so the
        // permission state agrees with the result passed in.
        if (si) shadowOf(a.getApplication()).grantPermissions(CAMARA);
        a.onRequestPermissionsResult(2, CAMARA, new int[] {
            si ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    private Intent selector() {
        // Takes the oldest activity started for a result and fails unless it is a system chooser.
        Intent elegir = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, elegir.getAction());
        return elegir;
    }

    /**
     * One answer of null, meaning the page was told nothing was picked.
     */
    private static final List<Uri[]> NADA = Collections.singletonList(null);

    // FileProvider keeps the first test's cache folder: this is the one test here that uses it.
    @Test
    public void fotoDeLaCamara() {
        pedir("image/*");
        assertArrayEquals(CAMARA, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // A second request while the first still waits on the permission: the first is answered
        // with null exactly once.
        pedir("image/*");
        assertEquals(NADA, respuestas.get(0));

        permiso(true);
        Intent elegir = selector();
        assertEquals("image/*", ((Intent) elegir.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // The camera capture is offered as the chooser's first extra entry and writes to a URI
        // from the app's file provider.
        Intent camara = (Intent) elegir.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.getAction());
        Uri foto = camara.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("ar.cytera.rubrica.archivos", foto.getAuthority());

        // An OK result with no data intent hands the second request exactly the provider URI given
        // to the camera.
        shadowOf(a).receiveResult(elegir, Activity.RESULT_OK, null);
        assertEquals(1, respuestas.get(1).size());
        assertArrayEquals(new Uri[] {foto}, respuestas.get(1).get(0));
    }

    @Test
    public void elArchivoElegidoOLaNadaLleganUnaVez() {
        pedir(".pdf", "application/msword");
        assertNull(shadowOf(a).getLastRequestedPermission());
        Intent elegir = selector();
        // An extension mixed with a MIME type falls back to any type, with no camera entry and no
        // permission asked.
        assertEquals("*/*", ((Intent) elegir.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        assertNull(elegir.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
        Uri acta = Uri.parse("content://documentos/acta.pdf");
        shadowOf(a).receiveResult(elegir, Activity.RESULT_OK, new Intent().setData(acta));
        // The same result delivered twice still reaches the page only once.
        shadowOf(a).receiveResult(elegir, Activity.RESULT_OK, new Intent().setData(acta));
        assertEquals(1, respuestas.get(0).size());
        assertArrayEquals(new Uri[] {acta}, respuestas.get(0).get(0));

        pedir(".jpg");
        // With the camera denied a chooser still opens, just without the camera entry; cancelling
        // it answers null.
        permiso(false);
        elegir = selector();
        assertNull(elegir.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
        shadowOf(a).receiveResult(elegir, Activity.RESULT_CANCELED, null);
        assertEquals(NADA, respuestas.get(1));

        // From here no activity resolves, so the chooser cannot start and the request must be
        // answered with null right away.
        shadowOf(a.getApplication()).checkActivities(true);
        pedir("");
        assertEquals(NADA, respuestas.get(2));
    }
}
