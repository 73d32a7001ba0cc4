/*
 * Runs the passenger side of a taxi-booking app in one activity: a Google map plus eight overlay
 * panels (login, registration, menu, profile editor, fare quote, ride request, driver card and
 * rating), which the Mostrar_ methods switch so that at most one is visible. Once location and
 * call-phone permissions are both granted, Inicializar starts or binds a background socket service
 * through ServiceManager. It also installs a Handler that turns each incoming message type into UI
 * work, such as showing the map, drawing taxi markers, showing the assigned driver or opening
 * alerts. User actions flow the other way: button handlers validate input, build a JSONObject and
 * send it to the service as a Message. Shared fields such as InLogin, Pedido, Taxi, Trayecto and
 * the origin and destination coordinates carry the ride state between these handlers, so the
 * service must exist before any handler that calls service.send runs.
 */
package mx.com.zalriro.taxilibre;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    /**
     * Wrapper around the background socket service; it stays null until Inicializar runs after
     * both permissions are granted, which is why some senders check it for null before sending.
     */
    public ServiceManager service;
    private Window                      wind;
    /**
     * Overlay panels shown over the map; each Mostrar_ method sets all of them, leaving one
     * visible, or none for the bare map.
     */
    public RelativeLayout               Layout_login,Layout_pedir,Layout_calificar,
                                        Layout_registro,Layout_taxista,Layout_cotizador,
                                        Layout_menu;
    public LinearLayout                 Layout_informacion;
    private EditText                    RegistroNombre,RegistroCelular,RegistroCorreo,
                                        RegistroPass,RegistroPass2,LoginUsuario,Login_Pass,
                                        Editar_Nombre,Editar_Celular,Editar_Correo,
                                        Editar_Pass,Editar_Pass2,PedirReferencia,
                                        PedirOrigenDireccion,Calificar_Comentarios;
    private TextView                    TaxistaNombre,TaxistaTaxi,PedirOrigen,PedirDestino
                                        ,CotizarOrigen,CotizarDestino;
    private RatingBar                   Calificar_Estrellas;
    private ImageView                   TaxistaFoto;
    /**
     * True after the service reports access (Acceso) and false after Logout; it decides whether
     * Back opens the menu or the exit dialog, whether the Menu key works, and whether Salir stops
     * the service.
     */
    boolean                             InLogin = false;
    /**
     * True while a ride request is outstanding; Pedir sets it and Finalizar clears it, and while
     * it is set the main button cancels instead of opening the request panel.
     */
    boolean                             Pedido = false;
    /**
     * Request codes given to startActivityForResult so that onActivityResult can tell an origin
     * pick (1) from a destination pick (2).
     */
    int                                 Place_Picker_Origen = 1;
    int                                 Place_Picker_Destino = 2;
    /**
     * Picked coordinates shared by the quote and request panels; a latitude of 0 means not yet
     * picked for Cotizar, and Mostrar_Cotizador resets all four to 0.
     */
    double                              LatO = 0;
    double                              LatD = 0;
    double                              LonO = 0;
    double                              LonD = 0;
    /**
     * ID of the taxi assigned to this passenger, taken from MSG_ConfirmarTaxi; AgregarTaxiMapa
     * compares each marker ID against it to pick the highlighted icon, and Finalizar sets it to
     * "0".
     */
    private String                      Taxi = "";
    /**
     * Trip identifier from MSG_ConfirmarTaxi, sent back with the rating in Calificar.
     */
    int                                 Trayecto = 0;
    private MediaPlayer                 mpSonido,mpAlerta;
    private ImageButton                 Pedir_btn;
    /**
     * Written only by ActivarLocalizacion; it keeps the last GPS provider state it read.
     */
    private boolean                     gps_enabled=false;
    public Context                      contexto;
    private GoogleMap                   mMap; // Might be null if Google Play services APK is not available.
    /**
     * Request codes that route onRequestPermissionsResult; location and call-phone are requested
     * one after the other, never together.
     */
    private static final int REQUEST_CALL       = 1;
    private static final int REQUEST_LOCATION   = 2;

    /**
     * Chains the two runtime permissions. When location is granted, it asks for CALL_PHONE if that
     * is still missing, and when CALL_PHONE is granted, it asks for location if that is still
     * missing, so Inicializar runs only once both are held. On a denial it shows a toast and asks
     * again only when the system says a rationale should be shown. After a permanent denial the
     * chain stops here and the service is not started.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_LOCATION) {
            // permissions and grantResults are parallel arrays, so the same index is read from
            // both.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];

                if (permission.equals(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if(grantResult == PackageManager.PERMISSION_GRANTED) {
                        if (ContextCompat.checkSelfPermission(MapsActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions((Activity) contexto,new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CALL);
                        }else {
                            Inicializar();
                        }
                    }else{
                        Toast.makeText(contexto,"El Permiso es Requerido" , Toast.LENGTH_LONG).show();
                        // Asking again only when a rationale is due keeps a blocked request from
                        // being repeated endlessly.
                        if(ActivityCompat.shouldShowRequestPermissionRationale((Activity) contexto, permission))
                            ActivityCompat.requestPermissions((Activity) contexto,new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
                    }
                }
            }
        }
        if (requestCode == REQUEST_CALL) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                if (permission.equals(Manifest.permission.CALL_PHONE)) {
                    if(grantResult == PackageManager.PERMISSION_GRANTED) {
                        if(ContextCompat.checkSelfPermission(MapsActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                            ActivityCompat.requestPermissions((Activity) contexto,new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
                        }else{
                            Inicializar();
                        }
                    }else{
                        Toast.makeText(contexto,"El Permiso es Requerido para llamadas" , Toast.LENGTH_LONG).show();
                        if(ActivityCompat.shouldShowRequestPermissionRationale((Activity) contexto, permission))
                            ActivityCompat.requestPermissions((Activity) contexto,new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CALL);
                    }
                }
            }
        }
    }

    /**
     * Binds every view, prepares the two sound players, requests the map asynchronously and shows
     * the login panel, then starts the permission chain. The map callback and the permission
     * results can arrive in either order, so onMapReady and Inicializar each check their own
     * preconditions.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so that anonymous listeners and the Handler can use the activity as a Context or
        // cast it to Activity.
        contexto = this;
        setContentView(R.layout.activity_maps);
        wind = this.getWindow();
        // Together these flags let the window appear over the lock screen and switch the screen
        // on, so alerts raised by service messages can be seen on a locked device.
        wind.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        wind.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        wind.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        Pedir_btn               = (ImageButton) findViewById(R.id.Pedir_btn);
        Layout_informacion      = (LinearLayout) findViewById(R.id.LayoutInformacion);
        Editar_Nombre           = (EditText) findViewById(R.id.Editar_Nombre);
        Editar_Celular          = (EditText) findViewById(R.id.Editar_Celular);
        Editar_Correo           = (EditText) findViewById(R.id.Editar_Correo);
        Editar_Pass             = (EditText) findViewById(R.id.Editar_Pass);
        Editar_Pass2            = (EditText) findViewById(R.id.Editar_Pass2);
        Layout_login            = (RelativeLayout) findViewById(R.id.LayoutLogin);
        LoginUsuario            = (EditText) findViewById(R.id.LoginUsuario);
        Login_Pass              = (EditText) findViewById(R.id.Login_Pass);
        Layout_cotizador        = (RelativeLayout) findViewById(R.id.LayoutCotizador);
        PedirOrigen             = (TextView) findViewById(R.id.PedirOrigen);
        PedirDestino            = (TextView) findViewById(R.id.PedirDestino);
        CotizarOrigen           = (TextView) findViewById(R.id.CotizarOrigen);
        CotizarDestino          = (TextView) findViewById(R.id.CotizarDestino);
        Layout_pedir            = (RelativeLayout) findViewById(R.id.LayoutPedir);
        PedirReferencia         = (EditText) findViewById(R.id.PedirReferencia);
        Layout_registro         = (RelativeLayout) findViewById(R.id.LayoutRegistro);
        RegistroNombre          = (EditText) findViewById(R.id.RegistroNombre);
        RegistroCelular         = (EditText) findViewById(R.id.RegistroCelular);
        RegistroCorreo          = (EditText) findViewById(R.id.RegistroCorreo);
        RegistroPass            = (EditText) findViewById(R.id.RegistroPass);
        RegistroPass2           = (EditText) findViewById(R.id.RegistroPass2);
        Layout_taxista          = (RelativeLayout) findViewById(R.id.LayoutTaxista);
        TaxistaFoto             = (ImageView) findViewById(R.id.TaxistaFoto);
        TaxistaNombre           = (TextView) findViewById(R.id.TaxistaNombre);
        TaxistaTaxi             = (TextView) findViewById(R.id.TaxistaTaxi);
        Layout_calificar        = (RelativeLayout) findViewById(R.id.LayoutCalificar);
        Calificar_Estrellas     = (RatingBar) findViewById(R.id.Calificar_Estrellas);
        Calificar_Comentarios   = (EditText) findViewById(R.id.Calificar_Comentarios);
        Layout_menu             = (RelativeLayout) findViewById(R.id.LayoutMenu);


        // Created up front; Alerta and AlertaLlegada release mpAlerta and create a new one for
        // each alert.
        mpSonido = MediaPlayer.create(this, R.raw.sonido);
        mpAlerta = MediaPlayer.create(this, R.raw.alerta);

        // Obtain the SupportMapFragment and get notified when the mMap is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady is called later with the map; until then mMap stays null, and AgregarTaxiMapa
        // returns early.
        mapFragment.getMapAsync(this);
        // Must come after the layout lookups above, since it writes the visibility of every panel.
        Mostrar_Login();
        ActivarLocalizacion();

        // Location counts as granted if either fine or coarse is held; fine location is requested
        // only when both are missing. Example: with coarse granted, fine denied and CALL_PHONE
        // granted, this goes straight to Inicializar.
        if(ActivityCompat.checkSelfPermission(MapsActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(MapsActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions((Activity) contexto,new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        }else{
            if(ContextCompat.checkSelfPermission(MapsActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions((Activity) contexto,new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CALL);
            }else{
                Inicializar();
            }
        }
    }
    /**
     * Checks whether the GPS provider is on and, if it is not, shows a dialog offering the
     * location settings screen. Choosing Cancelar shows a toast and calls this method again, which
     * reads the provider state again and shows the dialog again while GPS is still off. Opening
     * settings does not trigger a new check on return.
     */
    public void ActivarLocalizacion(){
        LocationManager locationManager=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
        try {
            // Any exception from the provider query leaves gps_enabled at its previous value,
            // false the first time, so the dialog is shown.
            gps_enabled=locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {}
        if(!gps_enabled){

            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage("Localizacion no esta activada");
            dialog.setPositiveButton("Abrir Configuration", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(myIntent);
                }
            });
            dialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Toast.makeText(contexto,"La Localizacion es Obligatoria",Toast.LENGTH_LONG).show();
                    ActivarLocalizacion();

                }
            });
            dialog.show();
        }
    }
    /**
     * Creates the ServiceManager for SocketService with a Handler that maps each service message
     * to UI work, then starts or binds the service. It then fills the login fields from the local
     * db and, when both a user and a password are stored, sends an automatic login one second
     * later. Handlers that call service.send without a null check depend on this having run.
     */
    private void Inicializar(){
            this.service = new ServiceManager( this, SocketService.class,new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    // Each case casts msg.obj to the JSON type the service places there for that
                    // message type.
                    switch( msg.what ) {
                        case SocketService.MSG_Login:
                            // MSG_Login arriving from the service is handled by Logout, which
                            // returns to the login panel.
                            Logout();
                            break;
                        case SocketService.MSG_Acceso:
                            Acceso();
                            break;
                        case SocketService.MSG_Taxistas:
                            // Full refresh: all markers are cleared, then every taxi in the array
                            // is added again. A missing field raises JSONException, which ends the
                            // loop and keeps the markers added before it; only JSONException is
                            // caught in this block.
                            JSONArray dataArray = (JSONArray)msg.obj;
                            LimpiarMapa();
                            try{
                                for(int x = 0; x< dataArray.length(); x++){
                                    // Each entry needs ID, Clave, Grados, Latitud and Longitud;
                                    // values are read through toString, so numbers may arrive as
                                    // JSON numbers or as strings.
                                    JSONObject Taxi = (JSONObject) dataArray.get(x);
                                    AgregarTaxiMapa(Taxi.get("ID").toString(),
                                            Taxi.get("Clave").toString(),
                                            Float.parseFloat(Taxi.get("Grados").toString()),
                                            Double.parseDouble(Taxi.get("Latitud").toString()),
                                            Double.parseDouble(Taxi.get("Longitud").toString()));
                                }
                            }catch (org.json.JSONException e) {
                                Log.v("Taxistas",e.toString());
                                e.printStackTrace();
                            }
                            break;

                        case SocketService.MSG_Finalizar:

                            Finalizar();
                            break;
                        case SocketService.MSG_Mensaje:
                            // Shows the service's Mensaje text; any error while reading it is
                            // ignored, so the handler keeps running.
                            JSONObject data = (JSONObject)msg.obj;
                            try{
                                Toast.makeText(contexto,data.getString("Mensaje") ,Toast.LENGTH_LONG).show();
                            }catch (org.json.JSONException e) {
                            } catch (Exception e) {
                            }
                            break;
                        // Records the assigned taxi and trip, then shows the driver card with the
                        // name line and a vehicle line built from make, model and plates.
                        case SocketService.MSG_ConfirmarTaxi:
                            JSONObject dataP = (JSONObject)msg.obj;
                            try{
                                Log.w("Confirmar","Inicio");
                                // Setting Taxi here makes that taxi's marker use the taxi2 icon on
                                // the next MSG_Taxistas refresh.
                                Taxi = dataP.getString("Taxi");
                                Trayecto = dataP.getInt("Trayecto");
                                NombreTaxi1("El Taxista "+dataP.getString("Nombre"),
                                        "Marca: "+dataP.getString("Marca")+", "+
                                                dataP.getString("Modelo")+", Placas:"+
                                                dataP.getString("Placas"));
                                // A Foto string longer than 10 characters is treated as a Base64
                                // image; one of 10 or fewer characters, including empty, falls
                                // back to the launcher icon. If the decoded bytes are not an
                                // image, decodeByteArray returns null and the view is cleared.
                                if(dataP.getString("Foto").length() > 10) {
                                    byte[] decodedString = Base64.decode(dataP.getString("Foto"), Base64.DEFAULT);
                                    Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                                    TaxistaFoto.setImageBitmap(decodedByte);
                                }else{
                                    Bitmap foto =  BitmapFactory.decodeResource(
                                            getApplicationContext().getResources(),
                                            R.mipmap.ic_launcher);
                                    TaxistaFoto.setImageBitmap(foto);
                                }
                            }catch (org.json.JSONException e) {
                                Log.e("Confirmar",e.toString());
                            }catch (Exception e) {
                                Log.e("Confirmar",e.toString());
                            }
                            break;
                        // Both quote message versions share this branch. Status 1 shows the amount
                        // with the success icon and sound, and any other status shows Monto: No
                        // Encontrado with the fail icon.
                        case SocketService.MSG_Cotizar:
                        case SocketService.MSG_Cotizarv2:
                            JSONObject dataC = (JSONObject)msg.obj;
                            try {
                                if(dataC.getInt("Status") == 1){
                                    Alerta("Cotizador",
                                            "Origen: "+dataC.getString("Origen")+"\n"+
                                            "Destino: "+dataC.getString("Destino")+"\n\n"+
                                                    "Monto: "+dataC.getString("Monto"),true);
                                }else{
                                    Alerta("Cotizador",
                                            "Origen: "+dataC.getString("Origen")+"\n"+
                                                    "Destino: "+dataC.getString("Destino")+"\n\n"+
                                                    "Monto: No Encontrado",false);
                                }
                            }catch (JSONException e){

                            }
                            break;
                        // Only the exact text "El Taxi ha llegado" opens the arrival dialog, which
                        // reports back to the service; any other sms text is shown as a generic
                        // notification.
                        case SocketService.MSG_Alerta:
                            JSONObject dataN = (JSONObject)msg.obj;
                            try {
                                if(dataN.getString("sms").equals("El Taxi ha llegado") ){
                                    AlertaLlegada();
                                }else{
                                    Alerta("Notificacion",dataN.getString("sms"),true);
                                }

                            }catch (JSONException e){

                            }
                            break;

                        // After a reconnect the user is treated as logged in. The service's Pedir
                        // flag then either restores the pending-request state or runs Cancelar,
                        // which opens the rating panel through Finalizar and sends Status false.
                        case SocketService.MSG_Reconexion:
                            JSONObject dataR = (JSONObject)msg.obj;
                            try {
                                Acceso();
                                if (dataR.getBoolean("Pedir")) {
                                    Pedir();
                                } else {
                                    Cancelar();
                                }
                            }catch (JSONException e){

                            }
                            break;
                        // Fills the profile editor with the stored values. The password goes into
                        // both fields, so GuardarEditar's match check passes unless the user edits
                        // only one of them.
                        case SocketService.MSG_OptenerDatos:
                            JSONObject dataD = (JSONObject)msg.obj;
                            try{
                                Editar_Nombre.setText(dataD.getString("Nombre"));
                                Editar_Correo.setText(dataD.getString("Correo"));
                                Editar_Celular.setText(dataD.getString("Celular"));
                                Editar_Pass.setText(dataD.getString("Pass"));
                                Editar_Pass2.setText(dataD.getString("Pass"));
                            } catch (JSONException ex) {
                                Log.e("OptenerDatos", "Error", ex);
                            }
                            break;
                        // Boarding only changes the main button image; Pedido stays true, so
                        // pressing the button still calls Cancelar.
                        case SocketService.MSG_Abordaje:
                            Pedir_btn.setBackgroundResource(R.drawable.terminar);
                            break;
                        default:
                            super.handleMessage(msg);
                    }
                }
            });

            // Starts the service when it is not running; otherwise it only binds to the instance
            // already running.
            if (!this.service.isRunning()) {
                Log.w("this.service.start()",""+this.service.isRunning());
                this.service.start();
            }else{
                Log.w("this.service.start()",""+this.service.isRunning());
                this.service.bind();
            }


        try{
            // Reads back the credentials Iniciar saved; an empty string means nothing is stored.
            db DB = new db(this);
            DB.abrir();
            String Usuario = DB.leerUsuario();
            String Pass = DB.leerPass();
            // With a stored user, focus moves straight to the password field.
            if(!Usuario.equals("")){
                LoginUsuario.setText(Usuario);
                Login_Pass.requestFocus();
            }
            if(!Pass.equals(""))
                Login_Pass.setText(Pass);


            // Auto-login fires only when both values exist. The one-shot Timer waits 1 second,
            // cancels itself and posts to the UI thread, where the EditText fields are read.
            // Whatever the fields hold at that moment is sent, so edits made during that second
            // are used.
            if(!Usuario.equals("") && !Pass.equals("")){
                Timer timer=new Timer();
                timer.schedule(new TimerTask() {
                    public void run() {
                        timer.cancel();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                JSONObject obj = new JSONObject();
                                try {
                                    obj.put("Usuario", LoginUsuario.getText());
                                    obj.put("Pass", Login_Pass.getText());
                                    service.send(Message.obtain(null, SocketService.MSG_Login, obj));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }, 1*1000);
            }

            DB.cerrar();
        }catch (Exception e){
            e.printStackTrace();
        }



    }
    private void CrearRuta(){

    }
    /**
     * Removes every marker from the map; if taxi data arrives before onMapReady, the null map
     * throws and the catch only logs it.
     */
    public void LimpiarMapa(){
        try {
            mMap.clear(); //clear old markers

        }catch(Exception e){
            e.printStackTrace();
            Log.e("LimpiarMapa",e.toString());
        }
    }
    /**
     * Marks a ride as requested, switches the main button to its cancel image and returns to the
     * bare map. No message is sent here; PedirTaxi sends the request before calling it.
     */
    public void Pedir(){
        Log.w("Funcion","Pedir");
        Pedido = true;
        Pedir_btn.setBackgroundResource(R.drawable.cancelar);
        Mostrar_Mapa();
    }
    /**
     * Ends the ride locally: it clears the driver card, opens the rating panel, clears Pedido and
     * Taxi, and restores the request button. The order matters: NombreTaxi0 shows the map first,
     * and Mostrar_Calificar then replaces it with the rating panel.
     */
    public void Finalizar(){
        Log.w("Funcion","Finalizar");
        NombreTaxi0();
        Mostrar_Calificar();
        Pedido = false;
        Taxi = "0";
        Pedir_btn.setBackgroundResource(R.drawable.pedir);
    }
    /**
     * Finishes locally first, then tells the service the request is withdrawn with MSG_Pedir and
     * Status false. A send failure is only printed, so the UI still shows the ride as ended.
     */
    public void Cancelar() {
        Log.w("Funcion","Cancelar");
        Finalizar();
        try {
            JSONObject obj = new JSONObject();
            obj.put("Status", false);
            service.send(Message.obtain(null, SocketService.MSG_Pedir, obj));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    /**
     * Resets the driver card to blank text and the launcher icon, then returns to the map.
     */
    public void NombreTaxi0(){
        Log.w("Funcion","NombreTaxi0");
        Mostrar_Mapa();
        TaxistaNombre.setText("");
        TaxistaTaxi.setText("");
        Bitmap foto =  BitmapFactory.decodeResource(
                getApplicationContext().getResources(),
                R.mipmap.ic_launcher);
        TaxistaFoto.setImageBitmap(foto);
    }
    /**
     * N is the driver line and T the vehicle line; the card is shown only after both are set.
     */
    public void NombreTaxi1(String N,String T){
        Log.w("Funcion","NombreTaxi1: "+N);
        TaxistaNombre.setText(N);
        TaxistaTaxi.setText(T);
        Mostrar_Taxista();
    }
    /**
     * Login button. It requires a non-empty password and a trimmed user of at least 3 characters,
     * saves both to the local db for the next auto-login, then sends MSG_Login. Example: user "ab"
     * with any password only shows the toast. If the service does not exist yet, the credentials
     * are still saved, but nothing is sent.
     */
    public void Iniciar(View v){
        String Usu = LoginUsuario.getText().toString().trim();
        String Pass = Login_Pass.getText().toString().trim();
        if(!Usu.equals("") && !Pass.equals("") && Usu.length()>2) {
            try{
                db DB = new db(this);
                DB.abrir();
                DB.guardar(Usu,Pass);
                DB.cerrar();
            }catch (Exception e){
                e.printStackTrace();
            }
            JSONObject obj = new JSONObject();
            try {
                obj.put("Usuario", Usu);
                obj.put("Pass", Pass);
                if(service != null) service.send(Message.obtain(null, SocketService.MSG_Login, obj));
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }else{
            Toast.makeText(getApplicationContext(),"Ingrese Usuario y Contraseña Correctamente",Toast.LENGTH_LONG).show();
        }
    }
    public void Registro(View v){
        Mostrar_Registro();
    }
    public void Olvide(View v){

    }
    /**
     * Returns to the map, thanks the user, and sends the current Trayecto with the star rating and
     * the comment text. The toast appears even if the send then fails.
     */
    public void Calificar(View v){
        Mostrar_Mapa();
        Toast.makeText(getApplicationContext(),"Gracias por tus comentarios ",Toast.LENGTH_LONG).show();
        JSONObject obj = new JSONObject();
        try {
            obj.put("Trayecto", Trayecto);
            obj.put("Calificacion", Calificar_Estrellas.getRating());
            obj.put("Comentarios", Calificar_Comentarios.getText());
            service.send(Message.obtain(null, SocketService.MSG_Calificar, obj));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    /**
     * Opens the request panel, which resets its labels to the placeholder, then copies the quote's
     * origin and destination labels into it. The coordinates picked on the quote screen stay in
     * LatO, LonO, LatD and LonD, and PedirTaxi sends them. With a ride already pending, only an
     * alert is shown.
     */
    public void PedirDesdeCotizador(View v){
        if(!Pedido) {
            Mostrar_Pedir();
            PedirOrigen.setText(CotizarOrigen.getText());
            PedirDestino.setText(CotizarDestino.getText());
        }else{
            Alerta("Pedir Taxi", "Ya has Pedido un Taxi", false);
        }
    }
    /**
     * Validates the profile form in a fixed order and stops at the first failure with a toast: a
     * name over 2 characters, an address matching Patterns.EMAIL_ADDRESS, a phone of exactly 10
     * characters, a password of at least 6, and two equal passwords. Example: name "Ana", a valid
     * address and phone "123456789" (9 characters) shows the 10-digit toast. On success
     * MSG_EditarInfo is sent and the map is shown.
     */
    public void GuardarEditar(View v) {
        String Nom = Editar_Nombre.getText().toString().trim();
        String Corr = Editar_Correo.getText().toString().trim();
        String Cel = Editar_Celular.getText().toString().trim();
        String Pass = Editar_Pass.getText().toString().trim();
        String Pass2 = Editar_Pass2.getText().toString().trim();
        if (Nom.length() > 2) {
            if(isEmailValid(Corr)){
                // Only the length is checked, so any 10 characters pass this step.
                if(Cel.length() == 10){
                    if(Pass.length() > 5){
                        if(Pass.equals(Pass2)) {
                            JSONObject obj = new JSONObject();
                            try {
                                obj.put("Nombre", Nom);
                                obj.put("Correo", Corr);
                                obj.put("Celular", Cel);
                                obj.put("Pass", Pass);
                                service.send(Message.obtain(null, SocketService.MSG_EditarInfo, obj));
                                Mostrar_Mapa();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }else{
                            Toast.makeText(getApplicationContext(),"Contraseña y Confirmar Contraseña no Coinciden",Toast.LENGTH_LONG).show();
                        }
                    }else{
                        Toast.makeText(getApplicationContext(),"La contraseña deve ser de almenos 6 Digitos",Toast.LENGTH_LONG).show();
                    }
                }else{
                    Toast.makeText(getApplicationContext(),"Ingrese Tu numero a 10 Digitos",Toast.LENGTH_LONG).show();
                }
            }else{
                Toast.makeText(getApplicationContext(),"Ingrese un correo valido",Toast.LENGTH_LONG).show();
            }
        }else{
            Toast.makeText(getApplicationContext(),"Ingrese tu Nombre",Toast.LENGTH_LONG).show();
        }
    }
    public void CancelarEditar(View v){
        Mostrar_Mapa();
    }
    public void cotizador(View v){
        Mostrar_Cotizador();
    }
    public void CancelarCotizador(View v){
        Mostrar_Mapa();
    }
    /**
     * Asks the service for the stored profile and shows the editor at once. The fields are filled
     * only when MSG_OptenerDatos arrives, so until then they keep their earlier values.
     */
    public void EditarDatos(View v){
        try {
            service.send(Message.obtain(null, SocketService.MSG_OptenerDatos));
        }catch (RemoteException e) {
            e.printStackTrace();
        }
        Mostrar_Info();
    }
    /**
     * The fixed 3-character number meets Llamar's minimum length.
     */
    public void LlamadaSOS(View v){
        Llamar("066");
    }
    public void Salir(View v){
        Salir();
    }
    public void CancelarMenu(View v){
        Mostrar_Mapa();
    }
    /**
     * The main button toggles: it cancels a pending ride or opens the request panel.
     */
    public void MostrarPedirTaxi(View v){
        if(Pedido){
            Cancelar();
        }else{
            Mostrar_Pedir();
        }
    }
    /**
     * Sends the request as MSG_Pedirv2 with both labels, the four coordinates and the reference
     * text, then marks the ride pending. Coordinates are sent as they are, so an unpicked point
     * goes out as 0. The confirmation toast sits outside the try, so it shows even when sending
     * failed.
     */
    public void PedirTaxi(View v){

        try {
            JSONObject obj = new JSONObject();
            obj.put("Status", true);
            obj.put("Origen", PedirOrigen.getText());
            obj.put("Destino", PedirDestino.getText());
            obj.put("LatO", LatO);
            obj.put("LatD", LatD);
            obj.put("LonO", LonO);
            obj.put("LonD", LonD);
            obj.put("Referencia", PedirReferencia.getText());
            service.send(Message.obtain(null, SocketService.MSG_Pedirv2, obj));
            Pedir();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        Toast.makeText(getApplicationContext(),"Solicitud Enviada... Espere Confirmacion", Toast.LENGTH_SHORT).show();
    }
    public void CancelarPedir(View v){
        Mostrar_Mapa();
    }
    /**
     * Opens the Play services place picker for the origin. Both origin labels show a loading text
     * until onActivityResult replaces them; if the picker cannot be built, the exception is logged
     * and the labels keep that text.
     */
    public void Origen(View v){
        PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
        try {
            PedirOrigen.setText("Cargando direcciones, Espere...");
            CotizarOrigen.setText("Cargando direcciones, Espere...");
            Intent intent = builder.build(this);
            startActivityForResult(intent, Place_Picker_Origen);
            Log.e("Origen","OK");
        } catch (GooglePlayServicesRepairableException e) {
            Log.e("Origen",e.toString());
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e("Origen", e.toString());
            e.printStackTrace();
        }
    }
    /**
     * Same as Origen, but for the destination, with request code Place_Picker_Destino.
     */
    public void Destino(View v){
        PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
        try {
            PedirDestino.setText("Cargando direcciones, Espere...");
            CotizarDestino.setText("Cargando direcciones, Espere...");
            Intent intent = builder.build(this);
            startActivityForResult(intent, Place_Picker_Destino);
            Log.e("Origen","OK");
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }

    }
    /**
     * Stores the address and coordinates of the place returned by whichever picker finished, asks
     * for a quote, then writes the address into both the request and the quote labels. A result
     * other than RESULT_OK changes nothing and leaves the loading text set by Origen or Destino.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String direccion = "";
        if (requestCode == Place_Picker_Origen && resultCode == Activity.RESULT_OK) {
            final Place place = PlacePicker.getPlace(data, this);
            direccion = place.getAddress().toString();
            LatO = place.getLatLng().latitude;
            LonO = place.getLatLng().longitude;
            // Cotizar runs before the labels change because it needs only the coordinates just
            // stored.
            Cotizar();
            PedirOrigen.setText(direccion);
            CotizarOrigen.setText(direccion);
            Log.w("Origen",direccion);
        }
        if (requestCode == Place_Picker_Destino && resultCode == Activity.RESULT_OK) {
            final Place place = PlacePicker.getPlace(data, this);
            direccion = place.getAddress().toString();
            LatD = place.getLatLng().latitude;
            LonD = place.getLatLng().longitude;
            Cotizar();
            PedirDestino.setText(direccion);
            CotizarDestino.setText(direccion);
            Log.w("Destino",direccion);
        }
    }
    /**
     * Sends MSG_Cotizarv2 only when both latitudes are non-zero, with 0 meaning not picked.
     * Example: picking only the origin sets LatO while LatD is still 0, so nothing is sent.
     * Picking the destination next sends all four values, and the answer comes back through the
     * MSG_Cotizar branch of the Handler.
     */
    public void Cotizar(){
        if(LatO != 0 && LatD != 0) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("LatO", LatO);
                obj.put("LatD", LatD);
                obj.put("LonO", LonO);
                obj.put("LonD", LonD);
                service.send(Message.obtain(null, SocketService.MSG_Cotizarv2, obj));
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (RemoteException e) {

                e.printStackTrace();
            }
        }
    }
    /**
     * Runs the same validation chain as GuardarEditar on the registration form and sends
     * MSG_Registro on success. The registration panel is not closed here.
     */
    public void EnviarRegistro(View v){
        String Nom = RegistroNombre.getText().toString().trim();
        String Corr = RegistroCorreo.getText().toString().trim();
        String Cel = RegistroCelular.getText().toString().trim();
        String Pass = RegistroPass.getText().toString().trim();
        String Pass2 = RegistroPass2.getText().toString().trim();
        if(Nom.length()>2){
            if(isEmailValid(Corr)){
                if(Cel.length() == 10){
                    if(Pass.length() > 5){
                        if(Pass.equals(Pass2)){
                            JSONObject obj = new JSONObject();
                            try {
                                obj.put("Nombre",Nom);
                                obj.put("Correo",Corr);
                                obj.put("Celular",Cel);
                                obj.put("Pass",Pass);
                                if(service != null) service.send(Message.obtain(null, SocketService.MSG_Registro, obj));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }else{
                            Toast.makeText(getApplicationContext(),"Contraseña y Confirmar Contraseña no Coinciden",Toast.LENGTH_LONG).show();
                        }
                    }else{
                        Toast.makeText(getApplicationContext(),"La contraseña deve ser de almenos 6 Digitos",Toast.LENGTH_LONG).show();
                    }
                }else{
                    Toast.makeText(getApplicationContext(),"Ingrese Tu numero a 10 Digitos",Toast.LENGTH_LONG).show();
                }
            }else{
                Toast.makeText(getApplicationContext(),"Ingrese un correo valido",Toast.LENGTH_LONG).show();
            }
        }else{
            Toast.makeText(getApplicationContext(),"Ingrese tu Nombre",Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Leaves registration and returns to the login panel.
     */
    public void CancelarRegistro(View v){
        Mostrar_Login();
    }

    public void Menu(View v){
        Mostrar_Menu();
    }
    public void Estatus(View v){

    }



    public void OcultarTaxista(View v){
        Mostrar_Mapa();
    }
    public void MostrarTaxista(View v){
        Mostrar_Taxista();
    }
    /**
     * Adds one taxi marker centred on its position, rotated by Grados and titled with Clave. The
     * marker whose ID equals Taxi gets the taxi2 icon, and every other marker gets taxi. Before
     * onMapReady it does nothing, and because markers accumulate, callers clear the map first.
     */
    public void AgregarTaxiMapa(String ID,String Clave,float Grados,double Lat,double Lon){
        Log.w("Maps","Agregar Taxi "+ID);
        if(mMap == null) return;

        BitmapDescriptor Icono;
        if(Taxi.equals(ID)){
            Icono = BitmapDescriptorFactory.fromResource(R.drawable.taxi2);
        }else{
            Icono = BitmapDescriptorFactory.fromResource(R.drawable.taxi);
        }
        mMap.addMarker(new MarkerOptions()
                .snippet(Clave)
                .position(new LatLng(Lat,Lon))
                .visible(true)
                .icon(Icono)
                .rotation(Grados)
                .anchor(0.5f, 0.5f)
                .title(Clave)
                .draggable(false));
    }
    /**
     * Places a direct call when the number has at least 3 characters and CALL_PHONE is granted.
     * Without the permission nothing happens and no message is shown; shorter numbers show a
     * toast.
     */
    private void Llamar(String Numero){
        if(Numero.length()>=3){
            try
            {
                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+Numero));
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
                    startActivity(callIntent);
            }
            catch (Exception activityException)
            {
                Log.e("Llamada", "Call failed", activityException);

            }
        }else{
            Toast.makeText(getApplicationContext(),"No hay numero Registrado", Toast.LENGTH_LONG).show();
        }

    }
    /**
     * Shows a one-button dialog whose icon is chosen by status, and plays alerta1 for success or
     * alerta2 otherwise. The previous player is released before a new one is created, so only one
     * alert player is held at a time.
     */
    public void Alerta(String Titulo,String sms,boolean status){
        new AlertDialog.Builder(this)
                .setIcon(status ? R.drawable.success_icon : R.drawable.fail_icon)
                .setTitle(Titulo)
                .setMessage(sms)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).show();
        if(mpAlerta != null) mpAlerta.release();
        mpAlerta = MediaPlayer.create(contexto, status ? R.raw.alerta1 : R.raw.alerta2);
        mpAlerta.start();
    }
    /**
     * Arrival dialog: pressing Enterado sends MSG_Leido with leido set to 1 before closing. It
     * plays alerta1 using the same release-and-recreate step as Alerta.
     */
    public void AlertaLlegada(){

        new AlertDialog.Builder(this)
                .setIcon(R.drawable.success_icon)
                .setTitle("Alerta")
                .setMessage("El Taxi a llegado")
                .setPositiveButton("Enterado", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("leido", 1);
                            service.send(Message.obtain(null, SocketService.MSG_Leido, obj));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        dialog.cancel();
                    }
                }).show();
        if(mpAlerta != null) mpAlerta.release();
        mpAlerta = MediaPlayer.create(contexto, R.raw.alerta1);
        mpAlerta.start();
    }
    public void PedirTaxi(){


    }
    public void CancelarTaxi(){


    }
    public void FinalizarServicio(){


    }
    /**
     * Reached on MSG_Acceso and on reconnect; it marks the session as logged in and shows the map.
     */
    public void Acceso(){
        InLogin = true;
        Mostrar_Mapa();
    }
    /**
     * Reached on MSG_Login from the service; it clears the session flag and shows the login panel.
     */
    public void Logout(){
        InLogin = false;
        Mostrar_Login();
    }
    private void MoverMapa(){

    }
    /**
     * Asks for confirmation, then stops the service only when the user is not logged in, sends
     * MSG_Salir whenever a service exists, and finishes the activity. A logged-in user therefore
     * leaves without the service being stopped here.
     */
    public void Salir(){
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Salir")
                .setMessage("Estás seguro?")
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new  DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton){
                        if(!InLogin && service != null){
                            service.stop();
                        }
                        try {
                            if(service != null) service.send(Message.obtain(null, SocketService.MSG_Salir));
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        finish();
                    }
                })
                .show();
    }
    /**
     * Back toggles between the menu and the map while logged in, and opens the exit dialog
     * otherwise; Menu opens the menu only when logged in. Both keys return true, so the system
     * takes no further action on them, while other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean                     bandera = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if(InLogin){
                    if(Layout_menu.getVisibility() == RelativeLayout.VISIBLE) {
                        Mostrar_Mapa();
                    }else {
                        Mostrar_Menu();
                    }
                }else{
                    Salir();
                }
                break;
            case KeyEvent.KEYCODE_MENU:
                if(InLogin) {
                    Mostrar_Menu();
                }
                break;
            default:
                bandera = super.onKeyDown(keyCode, event);
                break;
        }
        return bandera;
    }
    /**
     * Each Mostrar_ method writes the visibility of all eight panels, so the result does not
     * depend on what was shown before. VISIBLE and INVISIBLE are the View constants, reached here
     * through the Layout_menu reference.
     */
    private void Mostrar_Login()     {
        Layout_calificar.setVisibility(Layout_menu.INVISIBLE);
        Layout_cotizador.setVisibility(Layout_menu.INVISIBLE);
        Layout_informacion.setVisibility(Layout_menu.INVISIBLE);
        Layout_login.setVisibility(Layout_menu.VISIBLE);
        Layout_menu.setVisibility(Layout_menu.INVISIBLE);
        Layout_pedir.setVisibility(Layout_menu.INVISIBLE);
        Layout_registro.setVisibility(Layout_menu.INVISIBLE);
        Layout_taxista.setVisibility(Layout_menu.INVISIBLE);
    }
    private void Mostrar_Registro()   {
        Layout_calificar.setVisibility(Layout_menu.INVISIBLE);
        Layout_cotizador.setVisibility(Layout_menu.INVISIBLE);
        Layout_informacion.setVisibility(Layout_menu.INVISIBLE);
        Layout_login.setVisibility(Layout_menu.INVISIBLE);
        Layout_menu.setVisibility(Layout_menu.INVISIBLE);
        Layout_pedir.setVisibility(Layout_menu.INVISIBLE);
        Layout_registro.setVisibility(Layout_menu.VISIBLE);
        Layout_taxista.setVisibility(Layout_menu.INVISIBLE);
    }
    /**
     * Hides every panel, leaving only the map.
     */
    private void Mostrar_Mapa()       {
        Layout_calificar.setVisibility(Layout_menu.INVISIBLE);
        Layout_cotizador.setVisibility(Layout_menu.INVISIBLE);
        Layout_informacion.setVisibility(Layout_menu.INVISIBLE);
        Layout_login.setVisibility(Layout_menu.INVISIBLE);
        Layout_menu.setVisibility(Layout_menu.INVISIBLE);
        Layout_pedir.setVisibility(Layout_menu.INVISIBLE);
        Layout_registro.setVisibility(Layout_menu.INVISIBLE);
        Layout_taxista.setVisibility(Layout_menu.INVISIBLE);
    }
    /**
     * Besides showing the quote panel, it zeroes all four coordinates so that Cotizar waits for
     * two fresh picks, and it resets the request labels. The quote labels keep their last text.
     */
    private void Mostrar_Cotizador()  {
        Layout_calificar.setVisibility(Layout_menu.INVISIBLE);
        Layout_cotizador.setVisibility(Layout_menu.VISIBLE);
        Layout_informacion.setVisibility(Layout_menu.INVISIBLE);
        Layout_login.setVisibility(Layout_menu.INVISIBLE);
        Layout_menu.setVisibility(Layout_menu.INVISIBLE);
        Layout_pedir.setVisibility(Layout_menu.INVISIBLE);
        Layout_registro.setVisibility(Layout_menu.INVISIBLE);
        Layout_taxista.setVisibility(Layout_menu.INVISIBLE);
        LatD = 0;
        LatO = 0;
        LonD = 0;
        LonO = 0;
        PedirOrigen.setText("----Click para seleccionar------");
        PedirDestino.setText("----Click para seleccionar------");

    }
    /**
     * Resets only the labels; the coordinates keep whatever was picked last, which
     * PedirDesdeCotizador relies on.
     */
    private void Mostrar_Pedir()      {
        PedirOrigen.setText("----Click para seleccionar------");
        PedirDestino.setText("----Click para seleccionar------");
        Layout_calificar.setVisibility(Layout_menu.INVISIBLE);
        Layout_cotizador.setVisibility(Layout_menu.INVISIBLE);
        Layout_informacion.setVisibility(Layout_menu.INVISIBLE);
        Layout_login.setVisibility(Layout_menu.INVISIBLE);
        Layout_menu.setVisibility(Layout_menu.INVISIBLE);
        Layout_pedir.setVisibility(Layout_menu.VISIBLE);
        Layout_registro.setVisibility(Layout_menu.INVISIBLE);
        Layout_taxista.setVisibility(Layout_menu.INVISIBLE);
    }
    private void Mostrar_Info()       {
        Layout_calificar.setVisibility(Layout_menu.INVISIBLE);
        Layout_cotizador.setVisibility(Layout_menu.INVISIBLE);
        Layout_informacion.setVisibility(Layout_menu.VISIBLE);
        Layout_login.setVisibility(Layout_menu.INVISIBLE);
        Layout_menu.setVisibility(Layout_menu.INVISIBLE);
        Layout_pedir.setVisibility(Layout_menu.INVISIBLE);
        Layout_registro.setVisibility(Layout_menu.INVISIBLE);
        Layout_taxista.setVisibility(Layout_menu.INVISIBLE);
    }
    private void Mostrar_Taxista()    {
        Layout_calificar.setVisibility(Layout_menu.INVISIBLE);
        Layout_cotizador.setVisibility(Layout_menu.INVISIBLE);
        Layout_informacion.setVisibility(Layout_menu.INVISIBLE);
        Layout_login.setVisibility(Layout_menu.INVISIBLE);
        Layout_menu.setVisibility(Layout_menu.INVISIBLE);
        Layout_pedir.setVisibility(Layout_menu.INVISIBLE);
        Layout_registro.setVisibility(Layout_menu.INVISIBLE);
        Layout_taxista.setVisibility(Layout_menu.VISIBLE);
    }
    private void Mostrar_Menu()       {
        Layout_calificar.setVisibility(Layout_menu.INVISIBLE);
        Layout_cotizador.setVisibility(Layout_menu.INVISIBLE);
        Layout_informacion.setVisibility(Layout_menu.INVISIBLE);
        Layout_login.setVisibility(Layout_menu.INVISIBLE);
        Layout_menu.setVisibility(Layout_menu.VISIBLE);
        Layout_pedir.setVisibility(Layout_menu.INVISIBLE);
        Layout_registro.setVisibility(Layout_menu.INVISIBLE);
        Layout_taxista.setVisibility(Layout_menu.INVISIBLE);
    }
    /**
     * Shown by Finalizar at the end of every ride, including one ended with Cancelar.
     */
    private void Mostrar_Calificar()  {
        Layout_calificar.setVisibility(Layout_menu.VISIBLE);
        Layout_cotizador.setVisibility(Layout_menu.INVISIBLE);
        Layout_informacion.setVisibility(Layout_menu.INVISIBLE);
        Layout_login.setVisibility(Layout_menu.INVISIBLE);
        Layout_menu.setVisibility(Layout_menu.INVISIBLE);
        Layout_pedir.setVisibility(Layout_menu.INVISIBLE);
        Layout_registro.setVisibility(Layout_menu.INVISIBLE);
        Layout_taxista.setVisibility(Layout_menu.INVISIBLE);
    }

    /**
     * The whole string must match the platform pattern, so an empty string or one with surrounding
     * text fails.
     */
    public static boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
    /**
     * Hides the soft keyboard for the focused view; with no focused view there is no window token,
     * so it returns early.
     */
    public void OcultarTeclado(){
        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = getCurrentFocus();
        if (v == null)
            return;
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Stores the map and centres the camera on a fixed point at zoom 10. The my-location layer,
     * the marker listener and the UI settings are applied only if a location permission is already
     * held. If the map arrives before the user grants location, this code does not apply them
     * later.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        try{
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(20.580354, -100.371704), 10.0f));
            if(ActivityCompat.checkSelfPermission(MapsActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(MapsActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                // Enabling the my-location layer needs a location permission, which the check
                // above ensures.
                mMap.setMyLocationEnabled(true);
                mMap.setOnMarkerClickListener(this);
                mMap.getUiSettings().setZoomControlsEnabled(false);
                mMap.getUiSettings().setCompassEnabled(true);
                mMap.getUiSettings().setMyLocationButtonEnabled(true);
                mMap.getUiSettings().setMapToolbarEnabled(false);
                mMap.setTrafficEnabled(true);
                // The padding keeps the top 80 pixels and a 5-pixel right edge clear of the map
                // controls.
                mMap.setPadding(0,80,5,0);
            }

        }catch (Exception e) {
            Log.e("setUpMapIfNeeded","Have GoogleMap but then error",e);
        }
    }
    /**
     * Looks up an address string and returns the first match, or null when there is no match or
     * the lookup throws.
     */
    private Address Geocode(String Direccion) {

        Geocoder geocoder;
        List<Address> addresses = null;
        geocoder = new Geocoder(this, Locale.getDefault());
        Address addres = null;
        try{
            addresses = geocoder.getFromLocationName(Direccion,1);
            if(addresses.size() > 0) {
                addres = addresses.get(0);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return addres;
    }
    /**
     * Returning false keeps the map's default marker behaviour, which centres on the marker and
     * shows its info window with the Clave title.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }
    /**
     * Great-circle distance by the spherical law of cosines: the central angle in degrees is
     * converted to statute miles at 60 × 1.1515 per degree, then to kilometres. Example: from
     * (0,0) to (1,0) the angle is 1 degree, which gives 69.09 miles, about 111.19 km.
     */
    public double Distancia(double lat1, double lon1, double lat2, double lon2) {
        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        dist = Math.acos(dist);
        dist = rad2deg(dist);
        dist = dist * 60 * 1.1515;
        dist = dist * 1.609344;//to kilometer
        return dist;
    }
    private double rad2deg(double rad) {
        return (rad * 180 / Math.PI);
    }
    private double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    @Override
    protected void onStop() {
        Log.w("onStop"," onStop");
        super.onStop();
    }

    /**
     * Unbinds from the service if it was created, then asks for garbage collection before the
     * normal teardown. The service itself is not stopped here.
     */
    @Override
    public void onDestroy() {
        Log.w("onDestroy"," onDestroy");
        if(service != null) service.unbind();
        Runtime.getRuntime().gc();
        super.onDestroy();
    }
}
