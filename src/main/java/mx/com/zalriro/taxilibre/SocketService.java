/*
 * Runs as a foreground service that holds one Socket.IO connection to the taxi server and bridges
 * it to Messages. onStartCommand builds the socket, registers one listener per server event and
 * connects, then connects the Play services location client. Each listener wraps the event payload
 * in a Message whose what is a MSG_ code and passes it to the inherited send, while
 * onReceiveMessage turns incoming Messages into emits. A background thread started in onCreate
 * reads the coordinates that onLocationChanged stores, reverse-geocodes them and emits "Ubicacion"
 * while logged in. The saved credentials and the InLogin, Reconexion and Pedir flags let a
 * reconnect log in again without the UI.
 */
package mx.com.zalriro.taxilibre;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.net.URISyntaxException;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketService extends AbstractService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    final private static String LOGSERVICE = "#######";
    /**
     * Message.what codes used in both directions: listeners send them out with server payloads,
     * and onReceiveMessage switches on them. Some codes, such as MSG_Pedir or MSG_Calificar, only
     * arrive as requests, and others, such as MSG_Abordaje or MSG_Cancelar, only go out.
     */
    public static final int MSG_Abordaje = 14;
    public static final int MSG_Acceso = 6;
    public static final int MSG_Alerta = 19;
    public static final int MSG_Calificar = 23;
    public static final int MSG_Cancelar = 15;
    public static final int MSG_ConfirmarTaxi = 16;
    public static final int MSG_Cotizador = 5;
    public static final int MSG_Cotizar = 12;
    public static final int MSG_Cotizar2 = 13;
    public static final int MSG_Cotizarv2 = 28;
    public static final int MSG_EditarInfo = 22;
    public static final int MSG_Ejecutivos = 10;
    public static final int MSG_Estatus = 11;
    public static final int MSG_Finalizar = 17;
    public static final int MSG_Leido = 24;
    public static final int MSG_Login = 4;
    public static final int MSG_Logout = 7;
    public static final int MSG_Mensaje = 3;
    public static final int MSG_OptenerDatos = 18;
    public static final int MSG_Panico = 21;
    public static final int MSG_Pedir = 20;
    public static final int MSG_Pedirv2 = 27;
    public static final int MSG_QuienEres = 1;
    public static final int MSG_Reconexion = 2;
    public static final int MSG_Registro = 8;
    public static final int MSG_Salir = 26;
    public static final int MSG_Taxistas = 9;
    //PASAR A LA PANTALLA PRINCIPAL
    PendingIntent pendingIntent;
    /**
     * PasarAPrimerPlano also starts this same Intent, after adding an extra and a flag to it.
     */
    Intent notificationInten;
    // INIC NOTIFI
    private static final int ID_NOTIFI_SERVICE = 1;
    private static final int REQUEST_LOCATION = 2;
    private Context context;
    //GPS
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    // GEOCODER
    private Geocoder geoCoder;
    private String ID_Android;
    //Socket
    private Socket mSocket; //iniciar socket
    public boolean Depuracion = false;//Depuracion
    boolean Ejecutivo = true;
    /**
     * Chosen once during field initialization from Ejecutivo and Depuracion, which are declared
     * above and so already hold their values; changing either flag afterwards does not change the
     * address the socket uses.
     */
    private String uri = ((Ejecutivo) ?
            ((Depuracion) ? "http://192.168.0.2:3063" : "http://taxi-server.example:3063") :
            ((Depuracion) ? "http://192.168.0.2:3431" : "http://taxi-server.example:3061"));
    /**
     * Sent together with ID_Android in the "Soy" reply to "QuienEres".
     */
    public String Vercion = "7";
    /**
     * Written by onLocationChanged and read by the position thread, hence volatile. A value of 0
     * means no fix yet; it stops both the geocoding counter and the position emits.
     */
    volatile double Latitud = 0.0;
    volatile double Longitud = 0.0;
    /**
     * Set by "Acceso" and "Reconexion", and cleared by "Logout" and onStopService; the position
     * loop only emits while it is true.
     */
    volatile boolean InLogin = false;
    /**
     * Loop condition of the position thread; onStopService clears it, so the thread ends after its
     * current sleep.
     */
    volatile boolean Activo = true;
    boolean Pedir = false;
    /**
     * True after a successful "Acceso". While it is true, a later "QuienEres", such as after the
     * socket reconnects, replays Login with the saved credentials. Incoming "Login" events,
     * "Logout" and outgoing MSG_Login requests clear it.
     */
    boolean Reconexion = false;
    /**
     * Saved from the last MSG_Login request. An empty LoginUsuario makes onQuienEres skip the
     * automatic re-login.
     */
    private String LoginPass = "";
    private String LoginUsuario = "";
    /**
     * Filled by the position thread's reverse geocoding and blanked when a lookup fails or finds
     * nothing; Colonia can become the "Origen" of a MSG_Pedir request.
     */
    private String Estado = "";
    private String Ciudad = "";
    private String Colonia = "";
    /**
     * Pause between position loop passes in milliseconds. With 10000 a position is emitted about
     * every 10 s and geocoding runs about every 100 s.
     */
    public int Espera = 10000;
    /**
     * The server asks the client to identify itself. The listener replies "Soy" with ID_Android
     * and Vercion. If a login succeeded before (Reconexion) and a user is saved, it then resends
     * "Login" with the stored user and password, so the session is restored without the UI.
     */
    private Emitter.Listener onQuienEres = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.w("Socket", "onQuienEres");
            try {
                JSONObject obj = new JSONObject();
                obj.put("ID_Android", ID_Android);
                obj.put("Vercion", Vercion);
                mSocket.emit("Soy", obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Identification is emitted first, so the server knows the device before the replayed
            // Login arrives.
            if (Reconexion) {
                if (!LoginUsuario.equals("")) {
                    JSONObject obj = new JSONObject();
                    try {
                        Log.w("AutoLogine", "OnAcceso");
                        obj.put("ID_Android", ID_Android);
                        obj.put("Usuario", LoginUsuario);
                        obj.put("Pass", LoginPass);
                        mSocket.emit("Login", obj);
                        LoginUsuario = obj.getString("Usuario");
                        LoginPass = obj.getString("Pass");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };
    /**
     * Marks the session as logged in, so position emits resume, and passes the server's JSON
     * object on as MSG_Reconexion.
     */
    private Emitter.Listener onReconexion = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            Log.w("Socket", "onReconexion");
            InLogin = true;
            JSONObject data = (JSONObject) args[0];
            try {
                send(Message.obtain(null, MSG_Reconexion, data));
            } catch (Throwable e) {
                Log.e("Reconexion", e.toString());
            }
        }
    };
    /**
     * The server asks for an update: the listener opens the app's store page with ACTION_VIEW.
     * FLAG_ACTIVITY_NEW_TASK is required because an activity started from a Service has no task to
     * join.
     */
    private Emitter.Listener onActualizar = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.w("Socket", "onActualizar");
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            i.setData(Uri.parse("https://play.google.com/store/apps/details?id=mx.com.zalriro.taxilibre"));
            startActivity(i);
        }
    };
    private Emitter.Listener onRegistro = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.w("On", "Registro");
            // args[0] must be a JSONObject; the cast sits before the try, so only failures inside
            // send are logged here.
            JSONObject data = (JSONObject) args[0];
            try {
                send(Message.obtain(null, MSG_Registro, data));
            } catch (Throwable e) {
                Log.e("Registro", e.toString());
            }
        }
    };
    /**
     * Clears Reconexion, so the next "QuienEres" does not replay credentials, then sends MSG_Login
     * without a payload.
     */
    private Emitter.Listener onLogin = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.w("Socket", "onLogin");
            Reconexion = false;
            try {
                send(Message.obtain(null, MSG_Login));
            } catch (Throwable e) {
                Log.e("Login", e.toString());
            }
        }
    };
    /**
     * Login accepted: the listener shows "Conectado" in the service notification, enables
     * automatic re-login and position emits, resets the ride-request flag and sends MSG_Acceso.
     */
    private Emitter.Listener onAcceso = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.w("Socket", "onAcceso");
            UpdateNotificacionServicio(ID_NOTIFI_SERVICE, "Conectado");
            Reconexion = true;
            InLogin = true;
            Pedir = false;
            try {
                send(Message.obtain(null, MSG_Acceso));
            } catch (Throwable e) {
                Log.e("Acceso", e.toString());
            }
        }
    };
    /**
     * This event's payload is a JSONArray, unlike the object payloads of the other data events.
     */
    private Emitter.Listener onTaxistas = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.w("On", "Taxistas");
            JSONArray data = (JSONArray) args[0];
            try {
                send(Message.obtain(null, MSG_Taxistas, data));
            } catch (Throwable e) {
                Log.e("Taxistas", e.toString());
            }
        }
    };
    /**
     * Wakes the screen and brings MapsActivity to the front before forwarding, so the user sees
     * the message while the app is in the background. Cancelar, Finalizar, ConfirmarTaxi and
     * Alerta follow the same pattern.
     */
    private Emitter.Listener onMensaje = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.w("Socket", "onMensaje");
            EncenderPantalla();
            PasarAPrimerPlano();
            JSONObject data = (JSONObject) args[0];
            try {
                send(Message.obtain(null, MSG_Mensaje, data));
            } catch (Throwable e) {
                Log.e("Registro", e.toString());
            }
        }
    };
    /**
     * Ends the session state: position emits stop, and a later "QuienEres" no longer replays the
     * login.
     */
    private Emitter.Listener onLogout = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.w("Socket", "onLogout");
            InLogin = false;
            Reconexion = false;
            try {
                send(Message.obtain(null, MSG_Logout));
            } catch (Throwable e) {
                Log.e("Logout", e.toString());
            }
        }
    };
    private Emitter.Listener onAbordaje = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            Log.w("Socket", "onAbordaje");
            try {
                send(Message.obtain(null, MSG_Abordaje));
            } catch (Throwable e) {
                Log.e("Abordaje", e.toString());
            }
        }
    };
    private Emitter.Listener onCancelar = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            EncenderPantalla();
            PasarAPrimerPlano();
            Log.w("On", "Cancelar");
            try {
                send(Message.obtain(null, MSG_Cancelar));
            } catch (Throwable e) {
                Log.e("Cancelar", e.toString());
            }
        }
    };
    private Emitter.Listener onFinalizar = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            EncenderPantalla();
            PasarAPrimerPlano();
            Log.w("On", "Finalizar");
            try {
                send(Message.obtain(null, MSG_Finalizar));
            } catch (Throwable e) {
                Log.e("Finalizar", e.toString());
            }
        }
    };
    private Emitter.Listener onConfirmarTaxi = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            EncenderPantalla();
            PasarAPrimerPlano();
            Log.w("On", "ConfirmarTaxi");
            JSONObject data = (JSONObject) args[0];
            try {
                send(Message.obtain(null, MSG_ConfirmarTaxi, data));
            } catch (Throwable e) {
                Log.e("ConfirmarTaxi", e.toString());
            }
        }
    };
    private Emitter.Listener onEstatus = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.w("Socket", "onEstatus");
            JSONObject data = (JSONObject) args[0];
            try {
                send(Message.obtain(null, MSG_Estatus, data));
            } catch (Throwable e) {
                Log.e("Estatus", e.toString());
            }
        }
    };
    private Emitter.Listener onCotizar = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.w("Socket", "onCotizar");
            JSONObject data = (JSONObject) args[0];
            try {
                send(Message.obtain(null, MSG_Cotizar, data));
            } catch (Throwable e) {
                Log.e("Cotizar", e.toString());
            }
        }
    };
    private Emitter.Listener onCotizarv2 = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            Log.w("Socket", "onCotizarv2");
            JSONObject data = (JSONObject) args[0];
            try {
                send(Message.obtain(null, MSG_Cotizarv2, data));
            } catch (Throwable e) {
                Log.e("Cotizarv2", e.toString());
            }
        }
    };
    private Emitter.Listener onOptenerDatos = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            Log.w("Socket", "onOptenerDatos");
            JSONObject data = (JSONObject) args[0];
            try {
                send(Message.obtain(null, MSG_OptenerDatos, data));
            } catch (Throwable e) {
                Log.e("OptenerDatos", e.toString());
            }
        }
    };
    private Emitter.Listener onAlerta = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            Log.w("Socket", "onAlerta");
            EncenderPantalla();
            PasarAPrimerPlano();
            JSONObject data = (JSONObject) args[0];
            try {
                send(Message.obtain(null, MSG_Alerta, data));
            } catch (Throwable e) {
                Log.e("Alerta", e.toString());
            }
        }
    };
    /**
     * Replaced by UpdateNotificacionServicio on every status change; reusing ID_NOTIFI_SERVICE
     * keeps a single visible notification.
     */
    Notification notification;

    @Override
    public void onStartService() {

    }

    /**
     * Clears all session flags and ends the position loop through Activo. It then disconnects the
     * socket and the location client before stopping the service.
     */
    @Override
    public void onStopService() {
        Log.e("OnStop", "Se supone a qui se detiene todo");
        InLogin = false;
        Pedir = false;
        Activo = false;
        mSocket.disconnect();
        mGoogleApiClient.disconnect();
        stopSelf();
    }

    /**
     * Turns requests into socket emits whose event names match the server's handlers. A what code
     * with no case here is ignored.
     */
    @Override
    public void onReceiveMessage(Message msg) {
        switch (msg.what) {
            // Adds the device ID and emits. It then saves the user and password for the automatic
            // re-login in onQuienEres. If "Usuario" or "Pass" is missing, getString throws after
            // the emit, and the credentials are not saved.
            case MSG_Login:
                Reconexion = false;
                JSONObject obj = (JSONObject) msg.obj;
                try {
                    obj.put("ID_Android", ID_Android);
                    mSocket.emit("Login", obj);
                    LoginUsuario = obj.getString("Usuario");
                    LoginPass = obj.getString("Pass");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case MSG_Registro:
                JSONObject obj2 = (JSONObject) msg.obj;
                mSocket.emit("Registro", obj2);
                Log.e("Registro", obj2.toString());
                break;
            // A Status of true starts a request. The geocoded Colonia overrides "Origen" only when
            // it is longer than 3 characters, so a null, empty or 3-character value leaves the
            // caller's Origen as it is. A missing Status throws before the emit, so nothing is
            // sent.
            case MSG_Pedir:
                JSONObject pedir = (JSONObject) msg.obj;
                try {
                    Pedir = pedir.getBoolean("Status");
                    if (Pedir) {
                        if (Colonia != null && Colonia.length() > 3) pedir.put("Origen", Colonia);
                    }
                    mSocket.emit("Pedir", pedir);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.e("Pedir", pedir.toString());
                break;
            case MSG_Cotizar:
                JSONObject cotizar = (JSONObject) msg.obj;
                mSocket.emit("Cotizar", cotizar);
                Log.e("Cotizar", cotizar.toString());
                break;
            case MSG_Cotizarv2:
                JSONObject cotizarv2 = (JSONObject) msg.obj;
                mSocket.emit("Cotizarv2", cotizarv2);
                Log.e("Cotizarv2", cotizarv2.toString());
                break;
            // Tracks Status in the same way as MSG_Pedir, but sends the caller's JSON without the
            // Origen override.
            case MSG_Pedirv2:
                JSONObject pedirv2 = (JSONObject) msg.obj;
                try {
                    Pedir = pedirv2.getBoolean("Status");
                    mSocket.emit("Pedirv2", pedirv2);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.e("Pedirv2", pedirv2.toString());
                break;
            case MSG_OptenerDatos:
                mSocket.emit("OptenerDatos");
                break;
            case MSG_EditarInfo:
                JSONObject EditarInfo = (JSONObject) msg.obj;
                mSocket.emit("EditarInfo", EditarInfo);
                break;
            // Tells the server the user is leaving, then stops the service.
            case MSG_Salir:
                mSocket.emit("Salir");
                stopSelf();
                break;
            case MSG_Leido:
                mSocket.emit("AlertaLeida", msg.obj);
                Log.e("Registro", msg.obj.toString());
                break;
            case MSG_Calificar:
                JSONObject Calificar = (JSONObject) msg.obj;
                mSocket.emit("Calificar", Calificar);
                break;

        }
    }

    /**
     * Marks the service as running in preferences before anything else, so isRunning reports true
     * while the socket is set up. It returns START_STICKY, so the system recreates the service if
     * it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        setRunning(true);
        try {
            IO.Options opts = new IO.Options();
            // reconnection lets the client reconnect by itself; each reconnect is followed by
            // "QuienEres", which drives the automatic re-login.
            opts.forceNew = false;
            opts.reconnection = true;
            mSocket = IO.socket(uri, opts);
            UpdateNotificacionServicio(ID_NOTIFI_SERVICE, "Conectando al Servidor");
        } catch (URISyntaxException e) {
            Log.e("Error", e.toString());
        }

        // All listeners are registered before connect, so the server's first "QuienEres" is not
        // missed.
        mSocket.on("QuienEres", onQuienEres);
        mSocket.on("Reconexion", onReconexion);

        mSocket.on("Mensaje", onMensaje);
        mSocket.on("Login", onLogin);
        mSocket.on("Acceso", onAcceso);
        mSocket.on("Logout", onLogout);
        mSocket.on("Registro", onRegistro);
        mSocket.on("Taxistas", onTaxistas);
        mSocket.on("Estatus", onEstatus);
        mSocket.on("Cotizar", onCotizar);
        mSocket.on("Cotizarv2", onCotizarv2);
        mSocket.on("Abordaje", onAbordaje);
        mSocket.on("Cancelar", onCancelar);
        mSocket.on("Finalizar", onFinalizar);
        mSocket.on("ConfirmarTaxi", onConfirmarTaxi);
        mSocket.on("OptenerDatos", onOptenerDatos);
        mSocket.on("Alerta", onAlerta);
        mSocket.on("Actualizar", onActualizar);
        mSocket.connect();

        // The check keeps a repeated start command from connecting the location client twice; a
        // successful connection leads to onConnected, which starts location updates.
        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }
        return START_STICKY;
    }

    /**
     * Returns without requesting updates when neither fine nor coarse location permission is
     * granted. The last known location is only logged; the stored coordinates come only from
     * onLocationChanged.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.i(LOGSERVICE, "onConnected" + bundle);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Location l = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (l != null) {
            Log.i(LOGSERVICE, "lat " + l.getLatitude());
            Log.i(LOGSERVICE, "lng " + l.getLongitude());
        }
        startLocationUpdate();
    }

    /**
     * Enters the foreground at once with a placeholder notification and reads the device ID. It
     * builds, but does not connect, the location client, then starts the position thread, which
     * runs until Activo becomes false.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        notificationInten = new Intent(this, MapsActivity.class);
        pendingIntent = PendingIntent.getActivity(this, 0, notificationInten, 0);
        notification = (new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icono)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText("Iniciando APP")
                .setContentIntent(pendingIntent).build());
        startForeground(ID_NOTIFI_SERVICE, notification);
        ID_Android = Settings.Secure.getString(this.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        buildGoogleApiClient();
        geoCoder = new Geocoder(this, Locale.getDefault());
        Thread Ubicacion = new Thread(new Runnable() {

            // Counts loop passes that have a fix, wrapping from 10 back to 0. Geocoding runs when
            // it reads 1, so from the first fix it runs on passes 1, 11, 21 and so on.
            public int Actualizar = 0;

            @Override
            public void run() {
                while (Activo) {
                    JSONObject obj = new JSONObject();
                    if (Latitud != 0) {
                        Actualizar++;
                    }

                    // geocode only once every 10 cycles
                    if (Actualizar == 10) Actualizar = 0;
                    if (Actualizar == 1) {
                        try {
                            // Geocoder blocks on the lookup, which is why it runs on this worker
                            // thread. An empty result or any exception blanks all three fields, so
                            // an old place name is not sent as Origen.
                            List<Address> addresses = geoCoder.getFromLocation(
                                    Latitud, Longitud, 1);
                            if (addresses.size() > 0) {
                                Estado = addresses.get(0).getAdminArea();
                                Ciudad = addresses.get(0).getLocality();
                                Colonia = addresses.get(0).getSubLocality();
                                Log.i("Colonia", "" + Estado + " . " + Ciudad + " . " + Colonia);
                            } else {
                                Estado = "";
                                Ciudad = "";
                                Colonia = "";
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("Actualizar Estado", e.toString());
                            Estado = "";
                            Ciudad = "";
                            Colonia = "";
                        }
                    }
                    // Coordinates are sent as strings, and only while logged in with a fix.
                    try {
                        if (InLogin) {
                            if (Latitud != 0) {
                                obj.put("Latitud", "" + Latitud);
                                obj.put("Longitud", "" + Longitud);
                                mSocket.emit("Ubicacion", obj);
                            }
                        }
                        // Sleeps even when nothing was emitted. The catch for Throwable keeps the
                        // loop running after any error, including an interrupted sleep.
                        Thread.sleep(Espera);
                    } catch (JSONException e) {
                        Log.e("Hilo", "Error Json: " + e.toString());
                    } catch (Throwable t) {
                        Log.e("Hilo", "Error: " + t.toString());
                    }
                }
            }
        });
        Ubicacion.start();
    }

    //Apagar el servicios
    @Override
    public void onDestroy() {
        Log.e("onDestroy", "onDestroy");
        stopForeground(true);
        stopSelf();
        setRunning(false);
        super.onDestroy();
    }

    /**
     * Acquires and immediately releases a wake lock whose ACQUIRE_CAUSES_WAKEUP flag turns the
     * screen on. Errors are only logged.
     */
    public void EncenderPantalla() {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock screenLock;
            screenLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
            screenLock.acquire();
            screenLock.release();
        } catch (Exception e) {
            Log.e("EncenderPantalla", e.toString());
        }
    }

    /**
     * Starts MapsActivity with the boolean extra "Login" set to true. FLAG_ACTIVITY_NEW_TASK is
     * needed to start an activity from a service context.
     */
    public void PasarAPrimerPlano() {
        try {
            notificationInten.putExtra("Login", true);
            notificationInten.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(notificationInten);
        } catch (Exception e) {
            Log.e("PasarAPrimerPlano", e.toString());
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(LOGSERVICE, "onConnectionFailed ");
    }


    /**
     * Asks for high-accuracy fixes about every 20 s and accepts them as often as every 6 s.
     */
    private void initLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(20000);
        mLocationRequest.setFastestInterval(6000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Rebuilds the request on each call. Without location permission it skips registration, so
     * Latitud stays 0 and both geocoding and position emits stay off.
     */
    private void startLocationUpdate() {
        initLocationRequest();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    private void stopLocationUpdate() {
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
    }

    /**
     * Registers this service as both the connection and the failure callback, with the location
     * API as the only API.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addOnConnectionFailedListener(this)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Runs on the callback's thread; the two fields are written one after the other, so the
     * position thread can briefly read a new latitude with the old longitude.
     */
    @Override
    public void onLocationChanged(Location location) {
        Latitud = location.getLatitude();
        Longitud = location.getLongitude();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.e("ConnectionSuspended", "" + cause);
    }

    public boolean AccesoInternet() {
        return true;
    }

    /**
     * Rebuilds the notification with the new text and reposts it under the given ID. With
     * ID_NOTIFI_SERVICE this replaces the notification shown by startForeground.
     */
    private void UpdateNotificacionServicio(int ID, String Texto) {
        notification = (new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icono)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(Texto)
                .setContentIntent(pendingIntent)).build();
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(ID, notification);
    }

    // PREFERENCES RUNNING EL SERVICIO
    private static final String PREF_IS_RUNNING = "RuningService";

    /**
     * Stores the flag in the default shared preferences with apply, which writes to disk
     * asynchronously.
     */
    private void setRunning(boolean R) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PREF_IS_RUNNING, R);
        editor.apply();
    }

    /**
     * Reads the flag without a service instance, returning false if it was never written.
     */
    public static boolean isRunning(Context ctx) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        return pref.getBoolean(PREF_IS_RUNNING, false);
    }
}
