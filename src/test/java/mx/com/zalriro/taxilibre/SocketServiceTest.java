/*
 * Robolectric tests of SocketService as the server and the platform see it. They cover the
 * foreground notification text, the identification message, logging in again after a reconnect,
 * position and origin reports, and opening the store page when the server needs a newer version.
 * They also cover waking and showing the activity on a message, and stopping the reports after
 * logout. They share Prueba's setup: server payloads are read from recibidos, and service fields
 * are reached directly or through reflection.
 */
package mx.com.zalriro.taxilibre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.provider.Settings;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

public class SocketServiceTest extends Prueba {

    private String notificacion() {
        // Id 1 is the id the service runs in the foreground with, as conectaYMuestraLaNotificacion
        // checks.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void conectaYMuestraLaNotificacion() {
        iniciar();
        assertEquals(1, shadowOf(servicio.get()).getLastForegroundNotificationId());
        assertEquals("Conectando al Servidor", notificacion());
        entrar();
        esperar(() -> "Conectado".equals(notificacion()));
    }

    @Test
    public void seIdentificaYTrasUnaCaidaVuelveAEntrar() throws Exception {
        iniciar();
        Map<?, ?> soy = (Map<?, ?>) servidor.recibidos.get("Soy");
        // The version goes out as the string "7", the same as the vercionMinima that
        // versionViejaAbreLaTienda restores.
        assertEquals("7", soy.get("Vercion"));
        assertEquals(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID), soy.get("ID_Android"));
        entrar();
        servidor.recibidos.remove("Login");
        // IO.socket reuses the cached manager, so this is the service's own connection, and
        // Prueba.terminar clears that cache between tests.
        Socket socket = IO.socket("http://taxi-server.example:3063");
        socket.disconnect();
        socket.connect();
        // The service logs in again by itself with the stored user, shown by a new Login carrying
        // the phone number.
        esperar(() -> servidor.recibidos.containsKey("Login"));
        assertEquals("4421234567", ((Map<?, ?>) servidor.recibidos.get("Login")).get("Usuario"));
    }

    @Test
    public void reportaLaPosicionYLaColoniaComoOrigen() throws Exception {
        Address direccion = new Address(Locale.getDefault());
        direccion.setSubLocality("Centro Historico");
        iniciar();
        // The service's geocoder field is reached by reflection, so it returns an address whose
        // sub-locality is set.
        Geocoder geocoder = ReflectionHelpers.getField(servicio.get(), "geoCoder");
        shadowOf(geocoder).setFromLocation(Collections.singletonList(direccion));
        entrar();
        ubicar(20.5880, -100.3880);
        esperar(() -> servidor.recibidos.containsKey("Ubicacion"));
        // The latitude goes out as text: 20.5880 becomes "20.588".
        assertEquals("20.588", ((Map<?, ?>) servidor.recibidos.get("Ubicacion")).get("Latitud"));
        // Pedir goes through the activity's ServiceManager, and the service fills Origen from the
        // geocoded sub-locality.
        enviar(SocketService.MSG_Pedir, new JSONObject().put("Status", true));
        esperar(() -> servidor.recibidos.containsKey("Pedir"));
        assertEquals("Centro Historico", ((Map<?, ?>) servidor.recibidos.get("Pedir")).get("Origen"));
        // once the service is gone, so is the thread that reports the position
        servicio.destroy();
        servicio = null;
        // Polls every thread's stack until no run frame of a nested SocketService class remains.
        esperar(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream).noneMatch(
                paso -> paso.getClassName().startsWith(SocketService.class.getName() + "$") && paso.getMethodName().equals("run")));
    }

    @Test
    public void versionViejaAbreLaTienda() {
        // A minimum of 8 is above the 7 the app reports; finally puts 7 back for later tests,
        // which share the static server.
        servidor.vercionMinima = 8;
        try {
            iniciar();
            esperar(() -> shadowOf(app).peekNextStartedActivity() != null);
            Intent tienda = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, tienda.getAction());
            assertEquals("https://play.google.com/store/apps/details?id=mx.com.zalriro.taxilibre", tienda.getDataString());
        } finally {
            servidor.vercionMinima = 7;
        }
    }

    @Test
    public void unMensajeDespiertaYTraeLaPantalla() {
        iniciar();
        entrar();
        servidor.mensaje("Hola");
        esperar(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent pantalla = shadowOf(app).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), pantalla.getComponent().getClassName());
        // The activity is launched with its Login extra set to true.
        assertTrue(pantalla.getBooleanExtra("Login", false));
        // A wake lock has been taken to wake the device.
        assertTrue(ShadowPowerManager.getLatestWakeLock() != null);
    }

    @Test
    public void logoutDetieneLosReportes() throws Exception {
        iniciar();
        entrar();
        ubicar(20.5880, -100.3880);
        esperar(() -> servidor.recibidos.containsKey("Ubicacion"));
        enviar(SocketService.MSG_Salir, null);
        esperar(() -> !servicio.get().InLogin);
        // The first sleep lets reports already in flight arrive before the key is cleared; the
        // second is the window in which no new Ubicacion may appear.
        Thread.sleep(300);
        servidor.recibidos.remove("Ubicacion");
        Thread.sleep(500);
        assertFalse(servidor.recibidos.containsKey("Ubicacion"));
    }
}
