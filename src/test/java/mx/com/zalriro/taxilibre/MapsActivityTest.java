/*
 * Robolectric tests that drive MapsActivity through its panels against the shared server from
 * Prueba. Each test calls iniciar to grant permissions and start the activity with its
 * SocketService, and most then log in with entrar. The tests click views, answer place picker
 * requests, feed locations and call server events. They wait with esperar until the UI or the
 * server's recorded payloads show the expected effect. pedirTaxi needs an activity that is already
 * logged in, while cotizar logs in by itself.
 */
package mx.com.zalriro.taxilibre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Locale;

import servidor.ServidorTaxi;

public class MapsActivityTest extends Prueba {

    private String texto(int id) {
        // The id must name a TextView or one of its subclasses, or the cast throws.
        return ((TextView) actividad.findViewById(id)).getText().toString();
    }

    private int botonPedir() {
        // Tells the order button's state by the drawable resource its background came from,
        // compared against R.drawable.pedir, cancelar and terminar.
        return shadowOf(actividad.findViewById(R.id.Pedir_btn).getBackground()).getCreatedFromResId();
    }

    private ServidorTaxi.Trayecto pedirTaxi() {
        // Opens the order panel and sends it; the driver panel showing marks the server's
        // confirmation.
        clic(R.id.Pedir_btn);
        clic(R.id.btnPedirTaxi);
        esperar(() -> visible(R.id.LayoutTaxista));
        // Takes the first recorded trip, which is this order only while no earlier trip is
        // recorded.
        return servidor.trayectos.get(0);
    }

    /** Logged in, opens the quote panel from the menu, picks Centro and Juriquilla (at the given longitude) and waits for the answer. */
    private void cotizar(double lonDestino) {
        iniciar();
        entrar();
        clic(R.id.btnMenu);
        clic(R.id.btncotizador);
        assertTrue(visible(R.id.LayoutCotizador));
        elegir(R.id.CotizarOrigen, "Centro", 20.5930, -100.3920);
        // A zero longitude makes elegir leave out the longitude extra;
        // cotizacionSinPuntoCompletoNoTieneMonto uses this to send an incomplete destination.
        elegir(R.id.CotizarDestino, "Juriquilla", 20.7100, lonDestino);
        // The quote comes back as an alert dialog, so the dialog appearing marks the server's
        // answer.
        esperar(() -> dialogo() != null);
    }

    @Test
    public void inicioMuestraLoginYArrancaElServicio() {
        iniciar();
        assertTrue(visible(R.id.LayoutLogin));
        assertFalse(visible(R.id.LayoutMenu));
        // arranque is the startService intent taken by arrancarServicio, so this checks that the
        // activity asked for SocketService by class.
        assertEquals(SocketService.class.getName(), arranque.getComponent().getClassName());
        assertTrue(SocketService.isRunning(app));
    }

    @Test
    public void permisosRechazadosSePidenDeNuevoYAlConcederseInicia() {
        // With the rationale flag set, a denial is not final and the activity asks again; the next
        // test leaves the flag false.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        abrir();
        ShadowActivity.PermissionsRequest pedido = shadowOf(actividad).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, pedido.requestedPermissions[0]);
        String[] ubicacion = {Manifest.permission.ACCESS_FINE_LOCATION};
        // The test pairs request code 2 with location and code 1 with calling.
        actividad.onRequestPermissionsResult(2, ubicacion, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("El Permiso es Requerido", toast());
        // A new request object proves that location was asked for again after the denial.
        assertNotSame(pedido, shadowOf(actividad).getLastRequestedPermission());
        shadowOf(app).grantPermissions(ubicacion);
        actividad.onRequestPermissionsResult(2, ubicacion, new int[]{PackageManager.PERMISSION_GRANTED});
        // Granting location leads straight into the request for calling.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(actividad).getLastRequestedPermission().requestedPermissions[0]);
        String[] llamada = {Manifest.permission.CALL_PHONE};
        actividad.onRequestPermissionsResult(1, llamada, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("El Permiso es Requerido para llamadas", toast());
        // No service has been started while a permission is still denied.
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(app).grantPermissions(llamada);
        actividad.onRequestPermissionsResult(1, llamada, new int[]{PackageManager.PERMISSION_GRANTED});
        // The service starts only once both permissions are granted; arrancarServicio takes that
        // start and waits for Soy on the server.
        arrancarServicio();
    }

    @Test
    public void permisoNegadoParaSiempreNoSePideMasYSeSaleSinServicio() {
        // Built directly instead of through abrir, so no permission is granted and no service
        // binder is registered.
        controlador = Robolectric.buildActivity(MapsActivity.class).setup();
        actividad = controlador.get();
        ShadowActivity.PermissionsRequest pedido = shadowOf(actividad).getLastRequestedPermission();
        actividad.onRequestPermissionsResult(2, pedido.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("El Permiso es Requerido", toast());
        // The same request object shows that the permanently denied permission is not requested
        // again.
        assertSame(pedido, shadowOf(actividad).getLastRequestedPermission());
        escribir(R.id.LoginUsuario, "4421234567");
        escribir(R.id.Login_Pass, "secreta1");
        // This login click runs with no service behind the activity, and the test only needs it
        // not to throw.
        clic(R.id.btnIniciar);
        actividad.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back shows the exit dialog; confirming it must finish the activity even without a
        // service.
        pulsar(dialogo(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(actividad.isFinishing());
    }

    @Test
    public void localizacionApagadaLlevaAConfiguracionOInsiste() {
        // The GPS provider is off before start, so the activity opens with the location prompt.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        iniciar();
        AlertDialog d = dialogo();
        assertEquals("Localizacion no esta activada", mensaje(d));
        pulsar(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // The same dialog is pressed again: the negative button toasts and shows a new dialog, so
        // the prompt comes back.
        pulsar(d, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("La Localizacion es Obligatoria", toast());
        assertTrue(dialogo() != d && dialogo().isShowing());
    }

    @Test
    public void loginGuardaLasCredencialesYMuestraElMapa() {
        iniciar();
        ServidorTaxi.Usuario u = entrar();
        // recibidos is read as a map from event name to payload; the Login payload carries the
        // phone number as Usuario.
        assertEquals(u.Celular, ((java.util.Map<?, ?>) servidor.recibidos.get("Login")).get("Usuario"));
        assertTrue(u.sesion);
        // The credentials are saved to the local database on login, and
        // autoLoginConLasCredencialesGuardadas relies on this.
        db DB = new db(app);
        DB.abrir();
        assertEquals(u.Celular, DB.leerUsuario());
        assertEquals(u.Pass, DB.leerPass());
    }

    @Test
    public void loginVacioOCortoSeRechaza() {
        iniciar();
        clic(R.id.btnIniciar);
        assertEquals("Ingrese Usuario y Contraseña Correctamente", toast());
        escribir(R.id.LoginUsuario, "ab");
        escribir(R.id.Login_Pass, "secreta1");
        clic(R.id.btnIniciar);
        // A second toast means the two-letter user name was also rejected, and no Login reached
        // the server.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(servidor.recibidos.containsKey("Login"));
    }

    @Test
    public void contrasenaIncorrectaVuelveAlLogin() {
        iniciar();
        ServidorTaxi.Usuario u = usuario();
        // Uses the e-mail as the user name, which autoLoginConLasCredencialesGuardadas shows is
        // accepted.
        escribir(R.id.LoginUsuario, u.Correo);
        escribir(R.id.Login_Pass, "otra123");
        clic(R.id.btnIniciar);
        // The rejection comes from the server, so the test waits for the toast.
        esperar(() -> "Usuario o contraseña incorrectos".equals(toast()));
        assertTrue(visible(R.id.LayoutLogin));
        assertFalse(u.sesion);
    }

    @Test
    public void autoLoginConLasCredencialesGuardadas() throws Exception {
        // The credentials are stored before the activity starts, so iniciar finds them and logs in
        // without any click.
        ServidorTaxi.Usuario u = usuario();
        db DB = new db(app);
        DB.abrir();
        DB.guardar(u.Correo, u.Pass);
        DB.cerrar();
        iniciar();
        assertEquals(u.Correo, texto(R.id.LoginUsuario));
        assertEquals(u.Pass, texto(R.id.Login_Pass));
        esperar(() -> !visible(R.id.LayoutLogin));
        assertTrue(u.sesion);
    }

    @Test
    public void registroValidoSeEnviaAlServidor() {
        iniciar();
        clic(R.id.btnRegistro);
        assertTrue(visible(R.id.LayoutRegistro));
        escribir(R.id.RegistroNombre, "Luis Gomez");
        escribir(R.id.RegistroCorreo, "luis@correo.mx");
        escribir(R.id.RegistroCelular, "4427654321");
        escribir(R.id.RegistroPass, "clave12");
        escribir(R.id.RegistroPass2, "clave12");
        clic(R.id.btnEnviarRegistro);
        esperar(() -> servidor.usuarios.size() == 1);
        assertEquals("4427654321", servidor.usuarios.get(0).Celular);
        // String.valueOf keeps the check from throwing while no toast has been shown yet.
        esperar(() -> String.valueOf(toast()).startsWith("Registro exitoso"));
        clic(R.id.btnCancelarRegistro);
        assertTrue(visible(R.id.LayoutLogin));
    }

    /** Registration and edit share their rules: each broken rule shows its message and sends nothing. */
    @Test
    public void registroYEdicionRevisanCadaCampo() {
        iniciar();
        // Each row holds five fields and the submit button of one form, so the same cases run
        // first against registration and then against editing.
        int[][] formas = {
                {R.id.RegistroNombre, R.id.RegistroCorreo, R.id.RegistroCelular, R.id.RegistroPass, R.id.RegistroPass2, R.id.btnEnviarRegistro},
                {R.id.Editar_Nombre, R.id.Editar_Correo, R.id.Editar_Celular, R.id.Editar_Pass, R.id.Editar_Pass2, R.id.btnGuardarEditar}};
        // Each case breaks exactly one rule: a two-letter name, an e-mail without a domain dot,
        // nine digits, a five-character password, then a mismatched confirmation; the last column
        // is the toast expected.
        String[][] casos = {
                {"Lu", "luis@correo.mx", "4427654321", "clave12", "clave12", "Ingrese tu Nombre"},
                {"Luis", "luis@correo", "4427654321", "clave12", "clave12", "Ingrese un correo valido"},
                {"Luis", "luis@correo.mx", "442765432", "clave12", "clave12", "Ingrese Tu numero a 10 Digitos"},
                {"Luis", "luis@correo.mx", "4427654321", "clave", "clave", "La contraseña deve ser de almenos 6 Digitos"},
                {"Luis", "luis@correo.mx", "4427654321", "clave12", "clave13", "Contraseña y Confirmar Contraseña no Coinciden"}};
        for (int[] forma : formas) {
            for (String[] caso : casos) {
                for (int i = 0; i < 5; i++) escribir(forma[i], caso[i]);
                clic(forma[5]);
                assertEquals(caso[5], toast());
            }
        }
        assertFalse(servidor.recibidos.containsKey("Registro"));
        assertFalse(servidor.recibidos.containsKey("EditarInfo"));
    }

    @Test
    public void taxistasCercanosSonMarcadoresYElAsignadoEsTaxi2() {
        iniciar();
        entrar();
        // The one-element array lets the async callback hand the map out of the lambda.
        GoogleMap[] mapa = new GoogleMap[1];
        ((SupportMapFragment) actividad.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> mapa[0] = m);
        // Three driver markers are expected around this position.
        ubicar(20.5880, -100.3880);
        esperar(() -> mapa[0].getMarkers().size() == 3);
        ServidorTaxi.Trayecto t = pedirTaxi();
        // After the order, the test waits until there are three markers again and the first one
        // carries taxi2.
        esperar(() -> mapa[0].getMarkers().size() == 3 && mapa[0].getMarkers().get(0).getIcon().resourceId == R.drawable.taxi2);
        for (Marker m : mapa[0].getMarkers()) {
            // Markers are titled with the driver's Clave, and only the assigned driver gets taxi2.
            int icono = m.getTitle().equals(t.taxi.Clave) ? R.drawable.taxi2 : R.drawable.taxi;
            assertEquals(m.getTitle(), icono, m.getIcon().resourceId);
        }
        // Moves the main looper's clock 21 seconds on before the position jumps far away, where
        // only one marker is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        ubicar(20.7500, -100.5000);
        esperar(() -> mapa[0].getMarkers().size() == 1);
    }

    @Test
    public void cotizadorMuestraElMontoCalculadoPorElServidor() {
        cotizar(-100.4450);
        assertEquals("Centro", texto(R.id.CotizarOrigen));
        // The expected amount is the base fare plus the per-km fare times the distance the server
        // computes between the same two points.
        double monto = servidor.tarifaBase + servidor.tarifaKm * ServidorTaxi.distanciaKm(20.5930, -100.3920, 20.7100, -100.4450);
        assertEquals("Cotizador", String.valueOf(shadowOf(dialogo()).getTitle()));
        // Locale.US gives a decimal point; the full message is passed as the failure text.
        assertTrue(mensaje(dialogo()), mensaje(dialogo()).endsWith(String.format(Locale.US, "Monto: $%.2f", monto)));
        clic(R.id.btnCancelarCotizador);
        assertFalse(visible(R.id.LayoutCotizador));
    }

    @Test
    public void cotizacionSinPuntoCompletoNoTieneMonto() {
        cotizar(0);
        assertTrue(mensaje(dialogo()).endsWith("Monto: No Encontrado"));
    }

    @Test
    public void pedirDesdeElCotizadorEnviaLaSolicitud() {
        cotizar(-100.4450);
        clic(R.id.btnPedirDesdeCotizador);
        assertTrue(visible(R.id.LayoutPedir));
        assertEquals("Juriquilla", texto(R.id.PedirDestino));
        escribir(R.id.PedirReferencia, "Porton azul");
        clic(R.id.btnPedirTaxi);
        // The button turns to cancelar as soon as the order is sent, before the server's answer is
        // waited for.
        assertEquals(R.drawable.cancelar, botonPedir());
        esperar(() -> servidor.recibidos.containsKey("Pedirv2"));
        java.util.Map<?, ?> pedido = (java.util.Map<?, ?>) servidor.recibidos.get("Pedirv2");
        assertEquals("Centro", pedido.get("Origen"));
        assertEquals("Porton azul", pedido.get("Referencia"));
        // LatD carries the destination latitude that cotizar picked, 20.7100.
        assertEquals(20.71, ((Number) pedido.get("LatD")).doubleValue(), 1e-9);
        clic(R.id.btnPedirDesdeCotizador);
        // A second order while one is open is refused with a dialog.
        assertEquals("Ya has Pedido un Taxi", mensaje(dialogo()));
    }

    @Test
    public void taxiConfirmadoMuestraAlTaxista() {
        iniciar();
        entrar();
        ServidorTaxi.Trayecto t = pedirTaxi();
        assertEquals("El Taxista " + t.taxi.Nombre, texto(R.id.TaxistaNombre));
        assertEquals("Marca: " + t.taxi.Marca + ", " + t.taxi.Modelo + ", Placas:" + t.taxi.Placas, texto(R.id.TaxistaTaxi));
        clic(R.id.btnOcultarTaxista);
        assertFalse(visible(R.id.LayoutTaxista));
        clic(R.id.btnMostrarTaxista);
        assertTrue(visible(R.id.LayoutTaxista));
    }

    @Test
    public void cancelarLaSolicitudLiberaElTaxi() {
        iniciar();
        entrar();
        ServidorTaxi.Trayecto t = pedirTaxi();
        // On an open order the same button cancels: Pedir is sent with Status false and the trip
        // closes.
        clic(R.id.Pedir_btn);
        esperar(() -> !t.abierto);
        assertEquals(false, ((java.util.Map<?, ?>) servidor.recibidos.get("Pedir")).get("Status"));
        assertTrue(t.taxi.libre);
        assertEquals(R.drawable.pedir, botonPedir());
    }

    @Test
    public void eventosDelViaje() {
        iniciar();
        entrar();
        ServidorTaxi.Trayecto t = pedirTaxi();
        // Each server event is followed by a wait for its effect before the next event is pushed.
        servidor.abordaje();
        // Boarding turns the order button into terminar.
        esperar(() -> botonPedir() == R.drawable.terminar);
        servidor.llegada();
        esperar(() -> dialogo() != null);
        assertEquals("El Taxi a llegado", mensaje(dialogo()));
        pulsar(dialogo(), AlertDialog.BUTTON_POSITIVE);
        // Accepting the arrival dialog is reported back, which sets alertaLeida on the trip.
        esperar(() -> t.alertaLeida);
        servidor.alerta("Trafico en la ruta");
        esperar(() -> mensaje(dialogo()).equals("Trafico en la ruta"));
        assertEquals("Notificacion", String.valueOf(shadowOf(dialogo()).getTitle()));
        servidor.mensaje("Hola Ana");
        esperar(() -> "Hola Ana".equals(toast()));
    }

    @Test
    public void finalizarMuestraCalificarYLaCalificacionLlega() {
        iniciar();
        entrar();
        ServidorTaxi.Trayecto t = pedirTaxi();
        servidor.finalizar();
        esperar(() -> visible(R.id.LayoutCalificar));
        // Ending the trip resets the button to pedir before any rating is sent.
        assertEquals(R.drawable.pedir, botonPedir());
        ((RatingBar) actividad.findViewById(R.id.Calificar_Estrellas)).setRating(4);
        escribir(R.id.Calificar_Comentarios, "Muy amable");
        clic(R.id.btnCalificar);
        assertFalse(visible(R.id.LayoutCalificar));
        esperar(() -> t.Comentarios != null);
        assertEquals("Muy amable", t.Comentarios);
        // Calificacion is read as a Number, with no tolerance for the four stars set.
        assertEquals(4.0, ((Number) t.Calificacion).doubleValue(), 0);
    }

    @Test
    public void editarDatosTraeYGuardaLosDelServidor() {
        iniciar();
        ServidorTaxi.Usuario u = entrar();
        clic(R.id.btnMenu);
        clic(R.id.btnEditarDatos);
        assertTrue(visible(R.id.LayoutInformacion));
        // The edit form is filled from the server after it opens, with the password copied into
        // Editar_Pass2 as well.
        esperar(() -> texto(R.id.Editar_Nombre).equals(u.Nombre));
        assertEquals(u.Pass, texto(R.id.Editar_Pass2));
        escribir(R.id.Editar_Nombre, "Ana Maria Torres");
        clic(R.id.btnGuardarEditar);
        assertFalse(visible(R.id.LayoutInformacion));
        esperar(() -> "Tus datos fueron actualizados".equals(toast()));
        assertEquals("Ana Maria Torres", u.Nombre);
        clic(R.id.btnMenu);
        clic(R.id.btnEditarDatos);
        clic(R.id.btnCancelarEditar);
        assertFalse(visible(R.id.LayoutInformacion));
    }

    @Test
    public void reconexionRestauraLaSolicitudAbierta() {
        iniciar();
        ServidorTaxi.Usuario u = entrar();
        pedirTaxi();
        // Only the activity is destroyed; the service from abrir stays up, and the rebuilt
        // activity binds to it again.
        controlador.pause().stop().destroy();
        controlador = Robolectric.buildActivity(MapsActivity.class).setup();
        actividad = controlador.get();
        // A fresh activity starts with pedir, before any login.
        assertEquals(R.drawable.pedir, botonPedir());
        escribir(R.id.LoginUsuario, u.Correo);
        escribir(R.id.Login_Pass, u.Pass);
        clic(R.id.btnIniciar);
        esperar(() -> !visible(R.id.LayoutLogin));
        // After login the open order is restored, so the button shows cancelar.
        assertEquals(R.drawable.cancelar, botonPedir());
    }

    @Test
    public void sosLlamaAl066() {
        iniciar();
        entrar();
        clic(R.id.btnMenu);
        clic(R.id.btnLlamadaSOS);
        Intent llamada = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, llamada.getAction());
        assertEquals("tel:066", llamada.getDataString());
    }

    @Test
    public void menuYTeclas() {
        iniciar();
        // Back on the login panel asks for confirmation before leaving.
        actividad.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Estás seguro?", mensaje(dialogo()));
        entrar();
        clic(R.id.btnMenu);
        assertTrue(visible(R.id.LayoutMenu));
        clic(R.id.btnCancelarMenu);
        assertFalse(visible(R.id.LayoutMenu));
        // The menu key opens the menu and back closes it; a second back with the menu closed opens
        // it again.
        actividad.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertTrue(visible(R.id.LayoutMenu));
        actividad.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(visible(R.id.LayoutMenu));
        actividad.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(visible(R.id.LayoutMenu));
    }

    @Test
    public void salirCierraLaSesionYTermina() {
        iniciar();
        ServidorTaxi.Usuario u = entrar();
        clic(R.id.btnMenu);
        clic(R.id.btnSalir);
        pulsar(dialogo(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(actividad.isFinishing());
        // The session closes on the server after the activity has finished, so the test waits for
        // it.
        esperar(() -> !u.sesion);
    }

    @Test
    public void salirSinSesionDetieneElServicio() {
        iniciar();
        actividad.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        pulsar(dialogo(), AlertDialog.BUTTON_POSITIVE);
        // Leaving without a session also stops SocketService.
        assertEquals(SocketService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(actividad.isFinishing());
    }
}
