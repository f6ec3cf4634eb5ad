/*
 * Runs a tablet app that shows, in a WebView, a web application served by a computer on the local
 * network. The address is typed or scanned from a QR code, checked by normalizar, saved in
 * preferences and reopened on later launches. If the page fails to load, a native retry screen
 * replaces it, and a bundled HTML page allows work without the computer. The page reaches native
 * code through Puente, exposed as RubricaAndroid, which writes base64 data to the private cache or
 * Downloads and hands it to other apps. File inputs go through selector(), whose callback waits in
 * esperaArchivo until onActivityResult answers it.
 */
package ar.cytera.rubrica;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;

public class MainActivity extends Activity {

    /** Direcciones de red privada, de CGNAT o un nombre .local. */
    private static final Pattern LOCAL = Pattern.compile(
        "^(10\\.\\d+\\.\\d+\\.\\d+"
        + "|192\\.168\\.\\d+\\.\\d+"
        + "|172\\.(1[6-9]|2\\d|3[01])\\.\\d+\\.\\d+"
        + "|100\\.(6[4-9]|[7-9]\\d|1[01]\\d|12[0-7])\\.\\d+\\.\\d+"
        + "|[a-zA-Z0-9-]+\\.local)$");

    /** Puente de archivos con la aplicación web (window.RubricaAndroid). */
    private class Puente {
        /** Guarda un archivo en la caché privada y lo abre con otra app. */
        @JavascriptInterface
        public void ver(String nombre, String mime, String base64) {
            try {
                // The file goes into the cache folder that onCreate empties. A file with the same
                // cleaned name is overwritten.
                File destino = new File(carpeta(), limpio(nombre));
                try (OutputStream salida = new FileOutputStream(destino)) {
                    salida.write(Base64.decode(base64, Base64.DEFAULT));
                }
                // getUriForFile throws if the provider's configured paths do not cover this
                // folder; the catch below turns that into a toast.
                Uri uri = FileProvider.getUriForFile(
                    MainActivity.this, "ar.cytera.rubrica.archivos", destino);
                mostrar(uri, mime, "No hay una app para ver este archivo");
            } catch (Exception e) {
                avisar("No se pudo abrir el archivo");
            }
        }

        /** Guarda en Descargas y ofrece abrirlo. */
        @JavascriptInterface
        public void guardar(String nombre, String mime, String base64) {
            try {
                ContentValues datos = new ContentValues();
                datos.put(MediaStore.Downloads.DISPLAY_NAME, limpio(nombre));
                datos.put(MediaStore.Downloads.MIME_TYPE, mime);
                // The content URI returned here is both written below and then offered for
                // viewing.
                Uri uri = getContentResolver().insert(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI, datos);
                try (OutputStream salida =
                        getContentResolver().openOutputStream(uri)) {
                    salida.write(Base64.decode(base64, Base64.DEFAULT));
                }
                avisar("Guardado en Descargas");
                // If no app can view the file, the message says it stayed in Downloads, because
                // the save itself already succeeded.
                mostrar(uri, mime, "Quedó en Descargas");
            } catch (Exception e) {
                avisar("No se pudo guardar el archivo");
            }
        }

        /** Entrega el archivo a otra app. */
        @JavascriptInterface
        public void compartir(String nombre, String base64) {
            try {
                File destino = new File(carpeta(), limpio(nombre));
                try (OutputStream salida = new FileOutputStream(destino)) {
                    salida.write(Base64.decode(base64, Base64.DEFAULT));
                }
                Uri uri = FileProvider.getUriForFile(
                    MainActivity.this, "ar.cytera.rubrica.archivos", destino);
                // The type is always octet-stream whatever the content, and the subject carries
                // the raw name, not the cleaned one.
                Intent enviar = new Intent(Intent.ACTION_SEND)
                    .setType("application/octet-stream")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .putExtra(Intent.EXTRA_SUBJECT, nombre)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The chooser must start on the UI thread because this method runs on the bridge
                // thread.
                runOnUiThread(() -> startActivity(
                    Intent.createChooser(enviar, "Enviar a la escribanía")));
            } catch (Exception e) {
                avisar("No se pudo preparar el archivo");
            }
        }

        /** Imprime la página que muestra el WebView. */
        @JavascriptInterface
        public void imprimir() {
            runOnUiThread(() -> {
                // web can be null if a native screen replaced the page between the JavaScript call
                // and this posted runnable.
                if (web == null) return;
                PrintManager pm = (PrintManager) getSystemService(PRINT_SERVICE);
                pm.print("Rúbrica",
                    web.createPrintDocumentAdapter("Rúbrica"),
                    new PrintAttributes.Builder().build());
            });
        }
    }

    /**
     * This request code separates the file picker's result from the QR scanner's result in
     * onActivityResult.
     */
    private static final int ELEGIR_ARCHIVO = 1;

    private SharedPreferences guardado;

    private WebView web;
    /**
     * Holds the last chooser request's accept types, lowercased and comma-joined. elegirArchivo
     * reads it, possibly after the permission answer.
     */
    private String pedidoDeArchivo = "";
    /**
     * The page's pending file callback; it must be answered exactly once, and it is null when
     * nothing is pending.
     */
    private ValueCallback<Uri[]> esperaArchivo;
    /** A dónde va la foto de cámara; queda acá hasta que el usuario elige. */
    private Uri foto;
    /**
     * Set when the main page fails to load; every new WebView resets it.
     */
    private boolean fallo;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Se puede depurar la app desde la computadora cuando es de pruebas.
        if ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // The key "direccion" stores only addresses already normalized by normalizar.
        guardado = getSharedPreferences("rubrica", MODE_PRIVATE);
        // Deletes files left by earlier runs in the folder used by ver, compartir and camera
        // photos. If the folder does not exist, listFiles returns null and nothing happens.
        vaciar(new File(getCacheDir(), "abiertos"));

        // With no saved address the connect screen shows; otherwise the app goes straight to the
        // saved computer.
        String donde = guardado.getString("direccion", null);
        if (donde == null) {
            pantallaConectar(null);
        } else {
            abrir(donde);
        }
    }

    // ---- Conexión --------------------------------------------------------

    /** Acepta solo lo que parece la computadora de la oficina. */
    private static String normalizar(String texto) {
        if (texto == null) return null;
        String t = texto.trim();
        if (!t.contains("://")) t = "http://" + t;
        Uri u = Uri.parse(t);
        if (!"http".equals(u.getScheme()) || u.getHost() == null
                || u.getUserInfo() != null
                || !LOCAL.matcher(u.getHost()).matches()) {
            return null;
        }
        int puerto = u.getPort() == -1 ? 4747 : u.getPort();
        return "http://" + u.getHost() + ":" + puerto;
    }

    private void conectar(String texto) {
        // The input comes from the text field or the QR contents. It is saved only after it passes
        // validation, so bad input never replaces the stored address.
        String direccion = normalizar(texto);
        if (direccion == null) {
            pantallaConectar("Esa dirección no es de una computadora de la oficina.");
            return;
        }
        guardado.edit().putString("direccion", direccion).apply();
        abrir(direccion);
    }

    // ---- Pantallas --------------------------------------------------------

    private int px(int dp) {
        // Converts dp to pixels; for example, 88 dp at density 2.0 gives 176 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Replaces the whole content view with a scrolling column and returns that column, so callers
     * can add widgets below the title and detail.
     */
    private LinearLayout hoja(String titulo, String detalle) {
        ScrollView fondo = new ScrollView(this);
        fondo.setFillViewport(true);
        fondo.setBackgroundColor(Color.rgb(20, 33, 61));

        LinearLayout caja = new LinearLayout(this);
        caja.setOrientation(LinearLayout.VERTICAL);
        caja.setGravity(Gravity.CENTER);
        // En pantallas anchas se centra una columna angosta en vez de
        // estirar los botones de punta a punta.
        int ancho = getResources().getDisplayMetrics().widthPixels;
        // Example at density 2: on a 1200 px wide screen, (1200 − 920) / 2 = 140, which beats the
        // 56 px minimum. On a 720 px screen the result is −100, so the margin falls back to 56.
        int margen = Math.max(px(28), (ancho - px(460)) / 2);
        caja.setPadding(margen, px(32), margen, px(32));

        ImageView marca = new ImageView(this);
        marca.setImageResource(R.drawable.logo);
        caja.addView(marca, new LinearLayout.LayoutParams(px(88), px(88)));

        caja.addView(texto(titulo, 26, Color.WHITE));
        caja.addView(texto(detalle, 16, Color.rgb(198, 205, 224)));
        fondo.addView(caja);
        setContentView(fondo);
        return caja;
    }

    private TextView texto(String s, int sp, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, px(10), 0, px(6));
        return t;
    }

    /**
     * principal selects the accent colour. Each button fills the width at 54 dp high, with 12 dp
     * above it.
     */
    private Button boton(LinearLayout caja, String texto, boolean principal, View.OnClickListener que) {
        Button b = new Button(this);
        b.setText(texto);
        b.setAllCaps(false);
        b.setTextSize(17);
        b.setTextColor(Color.WHITE);
        b.setBackgroundColor(principal
            ? Color.rgb(168, 52, 58)
            : Color.rgb(48, 66, 108));
        b.setOnClickListener(que);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, px(54));
        lp.topMargin = px(12);
        caja.addView(b, lp);
        return b;
    }

    private void pantallaConectar(String aviso) {
        // A null web tells onBackPressed and imprimir that no page is showing; the page that was
        // showing is destroyed.
        if (web != null) web.destroy();
        web = null;
        LinearLayout caja = hoja("Rúbrica",
            "En la computadora de la escribanía tocá “Tablet” y escaneá el código.");
        if (aviso != null) {
            caja.addView(texto(aviso, 16, Color.rgb(255, 190, 120)));
        }
        // The scan result comes back through onActivityResult under IntentIntegrator's request
        // code and is then passed to conectar.
        boton(caja, "Escanear código QR", true, v -> {
            IntentIntegrator qr = new IntentIntegrator(this);
            qr.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
            qr.setPrompt("Apuntá al código que muestra la computadora");
            qr.setBeepEnabled(false);
            qr.setOrientationLocked(false);
            qr.initiateScan();
        });

        caja.addView(texto("o escribí la dirección que aparece debajo del código",
            14, Color.rgb(154, 165, 194)));
        EditText direccion = new EditText(this);
        direccion.setHint("192.168.1.10:4747");
        direccion.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        direccion.setTextColor(Color.WHITE);
        direccion.setHintTextColor(Color.rgb(154, 165, 194));
        direccion.setGravity(Gravity.CENTER);
        caja.addView(direccion, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The text is read when the button is tapped, not when the screen is built.
        boton(caja, "Conectar", false, v -> conectar(direccion.getText().toString()));
        boton(caja, "Trabajar sin la computadora", false, v -> maletin());
    }

    /** Abre la hoja local para trabajar sin la computadora. */
    private void maletin() {
        // Reads the bundled page completely as a UTF-8 string before creating the WebView; on
        // failure the current screen stays.
        String hoja;
        try (InputStream in = getAssets().open("maletin.html")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // The loop stops when read returns -1 at the end of the stream.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            hoja = out.toString("UTF-8");
        } catch (IOException e) {
            avisar("No se pudo abrir");
            return;
        }
        fallo = false;
        web = new WebView(this);
        WebSettings cfg = web.getSettings();
        cfg.setJavaScriptEnabled(true);
        cfg.setDomStorageEnabled(true);
        cfg.setAllowFileAccess(false);
        cfg.setAllowContentAccess(false);
        web.addJavascriptInterface(new Puente(), "RubricaAndroid");
        // No se navega fuera de esta hoja.
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                return true;
            }
        });
        web.setWebChromeClient(selector());
        setContentView(web);
        // Origen ficticio: el espacio de guardado de esta hoja queda aparte.
        web.loadDataWithBaseURL("https://maletin.rubrica.invalid/", hoja,
            "text/html", "utf-8", null);
    }

    private void pantallaSinConexion() {
        if (web != null) web.destroy();
        web = null;
        LinearLayout caja = hoja("No encuentro la computadora",
            "Fijate que esté encendida, con Rúbrica abierta, y que este equipo esté en el mismo wifi.");
        // Retries the saved address without passing it through normalizar again.
        boton(caja, "Reintentar", true, v -> abrir(guardado.getString("direccion", "")));
        boton(caja, "Conectar de nuevo", false, v -> pantallaConectar(null));
        boton(caja, "Trabajar sin la computadora", false, v -> maletin());
    }

    // ---- Hoja de trabajo --------------------------------------------------

    private void abrir(String direccion) {
        // Each call builds a fresh WebView and drops the previous one along with its history.
        fallo = false;
        final Uri base = Uri.parse(direccion);
        web = new WebView(this);
        WebSettings cfg = web.getSettings();
        cfg.setJavaScriptEnabled(true);
        cfg.setDomStorageEnabled(true);
        cfg.setSupportZoom(false);
        cfg.setBuiltInZoomControls(false);
        cfg.setTextZoom(100);                    // no seguir el tamaño de letra del sistema
        cfg.setUseWideViewPort(true);
        cfg.setAllowFileAccess(false);
        cfg.setAllowContentAccess(false);
        // Puente con la aplicación web para abrir archivos afuera.
        web.addJavascriptInterface(new Puente(), "RubricaAndroid");

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                Uri u = req.getUrl();
                // Todo lo que no sea la computadora de la oficina abre afuera.
                if ("http".equals(u.getScheme())
                        && base.getHost().equals(u.getHost())
                        && base.getPort() == u.getPort()) {
                    return false;
                }
                try {
                    // Any other URL, for example an https link, is handed to whichever app handles
                    // ACTION_VIEW for it.
                    startActivity(new Intent(Intent.ACTION_VIEW, u));
                } catch (ActivityNotFoundException e) {
                    avisar("No hay una app para abrir eso");
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
                // Errors in images or scripts are ignored, and so are those of a page that another
                // screen has replaced; only failure of the current page itself switches to the
                // retry screen.
                if (!req.isForMainFrame() || v != web) return;
                fallo = true;
                pantallaSinConexion();
            }
        });
        web.setWebChromeClient(selector());

        setContentView(web);
        web.loadUrl(direccion);
    }

    /**
     * Selector de archivos para la página: si se piden imágenes, también
     * ofrece la cámara.
     */
    private WebChromeClient selector() {
        return new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb,
                    FileChooserParams params) {
                // Answers an earlier unanswered request with null before replacing it, so that
                // request is closed.
                if (esperaArchivo != null) esperaArchivo.onReceiveValue(null);
                esperaArchivo = cb;
                pedidoDeArchivo = String.join(",", params.getAcceptTypes()).toLowerCase();
                // Si se va a ofrecer la cámara, primero se pide el permiso.
                if ((pedidoDeArchivo.contains("image") || pedidoDeArchivo.contains(".jpg"))
                        && checkSelfPermission(Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                    // Request code 2 is matched in onRequestPermissionsResult, which then opens
                    // the picker.
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 2);
                } else {
                    elegirArchivo();
                }
                // Returning true tells the WebView that this app will answer the callback.
                return true;
            }
        };
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        super.onRequestPermissionsResult(req, perms, res);
        // Dijo que sí o que no: en cualquier caso se sigue con el selector.
        if (req == 2 && esperaArchivo != null) elegirArchivo();
    }

    private void elegirArchivo() {
        String tipos = pedidoDeArchivo;
        boolean soloFoto = tipos.equals("image/*");
        Intent archivos = new Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(soloFoto ? "image/*" : "*/*");
        Intent selector = Intent.createChooser(archivos, "Elegir archivo");

        // Cleared first, so a camera URI from an earlier pick is never returned for this one.
        foto = null;
        // La cámara solo se ofrece cuando se piden imágenes.
        if ((tipos.contains("image") || tipos.contains(".jpg"))
                && checkSelfPermission(Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
            // The timestamp keeps successive photos in the shared folder from overwriting each
            // other.
            File donde = new File(carpeta(), "foto-" + System.currentTimeMillis() + ".jpg");
            foto = FileProvider.getUriForFile(
                this, "ar.cytera.rubrica.archivos", donde);
            Intent camara = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, foto)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // EXTRA_INITIAL_INTENTS puts the camera next to the file apps in the same chooser.
            selector.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camara});
        }
        try {
            startActivityForResult(selector, ELEGIR_ARCHIVO);
        } catch (ActivityNotFoundException e) {
            // If no app can pick files, the page's request still ends, with no file.
            entregar(null);
        }
    }

    private void entregar(Uri[] r) {
        // Clearing after delivery means a late result or a new request can never reach an old
        // callback.
        if (esperaArchivo != null) esperaArchivo.onReceiveValue(r);
        esperaArchivo = null;
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        if (req == ELEGIR_ARCHIVO) {
            Uri[] r = null;
            if (res == RESULT_OK) {
                // File apps return the chosen URI in data. A camera given EXTRA_OUTPUT usually
                // returns none, so the prepared photo URI is used instead. A cancel leaves r null.
                if (data != null && data.getData() != null) {
                    r = new Uri[]{data.getData()};
                } else if (foto != null) {
                    r = new Uri[]{foto};   // devolvió la cámara
                }
            }
            entregar(r);
            return;
        }
        // Any other request code is handed to IntentIntegrator; scanned text goes through
        // conectar, which validates it.
        IntentResult qr = IntentIntegrator.parseActivityResult(req, res, data);
        if (qr != null && qr.getContents() != null) {
            conectar(qr.getContents());
        } else {
            super.onActivityResult(req, res, data);
        }
    }

    /** Abre un archivo del equipo (guardado o ya escrito) con la app que tenga. */
    private void mostrar(Uri uri, String tipo, String sinApp) {
        // Posted to the UI thread because Puente calls this from the bridge thread.
        runOnUiThread(() -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, tipo)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            } catch (ActivityNotFoundException e) {
                avisar(sinApp);
            }
        });
    }

    /**
     * mkdirs runs on every call, so the folder exists on first use. Its return value is ignored
     * because the folder may already exist.
     */
    private File carpeta() {
        File d = new File(getCacheDir(), "abiertos");
        d.mkdirs();
        return d;
    }

    /** Quita del nombre lo que no sirve en un nombre de archivo. */
    private static String limpio(String nombre) {
        // Example: "../informe:v2.pdf" becomes ".._informe_v2.pdf", then loses its leading dots to
        // give "_informe_v2.pdf". Null, or a name made only of dots, gives "archivo".
        String n = nombre == null ? "" : nombre.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_")
            .replaceAll("^\\.+", "");
        return n.isEmpty() ? "archivo" : n;
    }

    /** Borra los archivos que quedaron en la carpeta. */
    private static void vaciar(File carpeta) {
        File[] hijos = carpeta.listFiles();
        // Delete results are ignored, and only direct children are touched.
        if (hijos != null) for (File f : hijos) f.delete();
    }

    private void avisar(String s) {
        // Can be called from any thread, because the toast is posted to the UI thread.
        runOnUiThread(() -> Toast.makeText(this, s, Toast.LENGTH_LONG).show());
    }

    @Override
    public void onBackPressed() {
        // "Atrás" navega dentro de la página; sin historial se ofrece salir
        // o conectar a otra computadora.
        if (web != null && !fallo && web.canGoBack()) {
            web.goBack();
            return;
        }
        // On native screens the default Back behaviour applies, which closes the activity.
        if (web == null) { super.onBackPressed(); return; }
        // "Conectar a otra computadora" shows the connect screen but keeps the saved address, so
        // the next launch still opens it until another address is saved.
        new AlertDialog.Builder(this)
            .setTitle("Rúbrica")
            .setPositiveButton("Salir", (d, w) -> finish())
            .setNeutralButton("Conectar a otra computadora",
                (d, w) -> pantallaConectar(null))
            .setNegativeButton("Cancelar", null)
            .show();
    }
}
