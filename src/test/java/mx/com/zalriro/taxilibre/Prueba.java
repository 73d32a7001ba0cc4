package mx.com.zalriro.taxilibre;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.github.nkzawa.socketio.client.IO;
import com.google.android.gms.location.places.ui.PlacePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.Callable;

import servidor.ServidorTaxi;

/** What the host does for the app (permissions, starting and binding the service) and the shared stand-in server. */
@RunWith(RobolectricTestRunner.class)
public abstract class Prueba {

    /**
     * Static, so one server serves every test in the JVM. reiniciar() clears its state before each
     * test.
     */
    static ServidorTaxi servidor;
    Application app;
    ServiceController<SocketService> servicio;
    ActivityController<MapsActivity> controlador;
    MapsActivity actividad;
    Intent arranque;

    @Before
    public void preparar() throws Exception {
        if (servidor == null) {
            servidor = new ServidorTaxi(3063);
            // the port may stay taken for about a minute after an earlier run closed it
            for (int intento = 1; ; intento++) {
                try {
                    servidor.start();
                    break;
                } catch (Exception e) {
                    // Gives up after 60 tries 2 seconds apart, about two minutes.
                    if (intento == 60) throw e;
                    Thread.sleep(2000);
                }
            }
        }
        servidor.reiniciar();
        app = RuntimeEnvironment.getApplication();
        // Every MediaPlayer source reports 100 ms duration and no preparation delay, so the app's
        // sounds can play.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // GPS is switched back on each time because one test turns it off.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Grants the permissions and starts MapsActivity with its service, connected to the server. */
    void iniciar() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE);
        abrir();
        arrancarServicio();
    }

    /** Creates SocketService, whose binder bindService hands on, and starts MapsActivity. */
    void abrir() {
        servicio = Robolectric.buildService(SocketService.class);
        // Set before create(), so the service starts with this value.
        servicio.get().Espera = 100;
        servicio.create();
        // The service is created before the activity, so the bindService made during setup
        // receives this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SocketService.class), servicio.get().onBind(new Intent()));
        controlador = Robolectric.buildActivity(MapsActivity.class).setup();
        actividad = controlador.get();
    }

    /** Does what Android does with the startService the app asked for. */
    void arrancarServicio() {
        arranque = shadowOf(app).getNextStartedService();
        // startService was only recorded. This delivers it, then waits for the service's "Soy" to
        // reach the server.
        servicio.withIntent(arranque).startCommand(0, 1);
        esperar(() -> servidor.recibidos.containsKey("Soy"));
    }

    /** A user stored on the server. */
    static ServidorTaxi.Usuario usuario() {
        ServidorTaxi.Usuario u = new ServidorTaxi.Usuario();
        u.Nombre = "Ana Torres";
        u.Correo = "ana@correo.mx";
        u.Celular = "4421234567";
        u.Pass = "secreta1";
        servidor.usuarios.add(u);
        return u;
    }

    /** A user stored on the server, logged in through the login panel. */
    ServidorTaxi.Usuario entrar() {
        ServidorTaxi.Usuario u = usuario();
        escribir(R.id.LoginUsuario, u.Celular);
        escribir(R.id.Login_Pass, u.Pass);
        clic(R.id.btnIniciar);
        esperar(() -> !visible(R.id.LayoutLogin));
        return u;
    }

    /** Taps a place field and answers the place picker with the given place. */
    void elegir(int campo, String direccion, double lat, double lon) {
        clic(campo);
        Intent pedido = shadowOf(actividad).getNextStartedActivityForResult().intent;
        assertEquals(PlacePicker.ACTION_PICK_PLACE, pedido.getAction());
        Intent lugar = new Intent().putExtra(PlacePicker.EXTRA_ADDRESS, direccion).putExtra(PlacePicker.EXTRA_LATITUDE, lat);
        // A zero longitude leaves the extra out, which is how cotizar(0) makes an incomplete
        // place.
        if (lon != 0) lugar.putExtra(PlacePicker.EXTRA_LONGITUDE, lon);
        shadowOf(actividad).receiveResult(pedido, Activity.RESULT_OK, lugar);
    }

    /** Gives a position to Android's location service. */
    void ubicar(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // Time and elapsed realtime make the fix complete. LocationManager rejects incomplete
        // locations.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
    }

    void enviar(int mensaje, Object datos) throws Exception {
        // Goes through the activity's own service connection. The idle lets the reply be handled
        // before returning.
        actividad.service.send(Message.obtain(null, mensaje, datos));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static AlertDialog dialogo() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void pulsar(AlertDialog d, int boton) {
        // Idles so the click's work has run before the caller asserts.
        d.getButton(boton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String mensaje(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }

    @After
    public void terminar() {
        // Activity first, so it unbinds before the service is destroyed.
        if (controlador != null) controlador.pause().stop().destroy();
        if (servicio != null) servicio.destroy();
        // the next test is a new run of the app: it gets a socket of its own, as a new process would
        ReflectionHelpers.<Map<?, ?>>getStaticField(IO.class, "managers").clear();
    }

    /** Idles the main looper until the condition holds, for at most 10 seconds. */
    static void esperar(Callable<Boolean> condicion) {
        // Wall-clock limit. Each round idles the main looper and sleeps 20 ms, so socket threads
        // can deliver.
        long limite = System.currentTimeMillis() + 10000;
        try {
            while (!condicion.call()) {
                if (System.currentTimeMillis() > limite) throw new AssertionError("Tiempo agotado; el servidor recibio " + servidor.recibidos.keySet());
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (AssertionError | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // One last idle, so work posted just as the condition came true has run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void escribir(int id, String texto) {
        ((TextView) actividad.findViewById(id)).setText(texto);
    }

    void clic(int id) {
        actividad.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    boolean visible(int id) {
        return actividad.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
