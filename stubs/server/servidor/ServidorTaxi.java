// Stand-in for the TaxiLibre taxi server, which can't be had here: a small socket.io server
// (netty-socketio) on 127.0.0.1:3063 that keeps users, a small fleet of taxis and trips in memory
// and answers each event of the app from what the app sends. It is not the product's server.
// The driver's side of a trip (llegada, abordaje, finalizar, alerta, mensaje) is offered as
// methods and, when run alone, as commands typed on the console.
package servidor;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ServidorTaxi {

    public int vercionMinima = Integer.getInteger("taxi.vercionMinima", 7);
    public double tarifaBase = Double.parseDouble(System.getProperty("taxi.tarifaBase", "30"));
    public double tarifaKm = Double.parseDouble(System.getProperty("taxi.tarifaKm", "8.5"));
    public double radioKm = 5;

    public static class Usuario {
        public String Nombre, Correo, Celular, Pass;
        public boolean sesion;
        public double Latitud, Longitud;
    }

    public static class Taxi {
        public final int ID;
        public final String Clave, Nombre, Marca, Modelo, Placas;
        public double Latitud, Longitud, Grados;
        public boolean libre = true;

        Taxi(int id, String clave, String nombre, String marca, String modelo, String placas, double lat, double lon) {
            ID = id; Clave = clave; Nombre = nombre; Marca = marca; Modelo = modelo; Placas = placas;
            Latitud = lat; Longitud = lon; Grados = (id * 45) % 360;
        }
    }

    public static class Trayecto {
        public final int numero;
        public final Usuario usuario;
        public final Taxi taxi;
        public boolean abierto = true, alertaLeida;
        public Object Calificacion, Comentarios;

        Trayecto(int numero, Usuario usuario, Taxi taxi) {
            this.numero = numero; this.usuario = usuario; this.taxi = taxi;
        }
    }

    private final SocketIOServer server;
    public final List<Usuario> usuarios = new ArrayList<>();
    public final List<Taxi> taxis = new ArrayList<>();
    public final List<Trayecto> trayectos = new ArrayList<>();
    private final Map<UUID, Usuario> sesiones = new ConcurrentHashMap<>();
    /** The last payload of each event received from the app (an empty map for none). */
    public final Map<String, Object> recibidos = new ConcurrentHashMap<>();

    public ServidorTaxi(int puerto) {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(puerto);
        // polling alone: an upgrade to websocket can stall when the client starts a poll while the probe is answered
        config.setTransports(Transport.POLLING);
        server = new SocketIOServer(config);
        reiniciar();
        server.addConnectListener(client -> client.sendEvent("QuienEres"));
        server.addDisconnectListener(client -> sesiones.remove(client.getSessionId()));
        on("Soy", (client, d) -> {
            if (Integer.parseInt(String.valueOf(d.get("Vercion"))) < vercionMinima) client.sendEvent("Actualizar");
        });
        on("Registro", (client, d) -> {
            String motivo = null;
            for (Usuario u : usuarios) {
                if (u.Celular.equals(d.get("Celular"))) motivo = "El celular ya esta registrado";
                else if (u.Correo.equals(d.get("Correo"))) motivo = "El correo ya esta registrado";
            }
            if (motivo == null) {
                Usuario u = new Usuario();
                datos(u, d);
                usuarios.add(u);
                client.sendEvent("Registro", mapa("Status", 1));
                motivo = "Registro exitoso, " + u.Nombre + ", ya puedes iniciar sesion";
            }
            client.sendEvent("Mensaje", mapa("Mensaje", motivo));
        });
        on("Login", (client, d) -> {
            Usuario u = buscar(String.valueOf(d.get("Usuario")));
            if (u == null || !u.Pass.equals(d.get("Pass"))) {
                client.sendEvent("Mensaje", mapa("Mensaje", "Usuario o contraseña incorrectos"));
                client.sendEvent("Login");
                return;
            }
            sesiones.put(client.getSessionId(), u);
            if (u.sesion) {
                client.sendEvent("Reconexion", mapa("Pedir", abierto(u) != null));
            } else {
                u.sesion = true;
                client.sendEvent("Acceso");
            }
        });
        on("Ubicacion", (client, d) -> {
            Usuario u = sesiones.get(client.getSessionId());
            if (u == null) return;
            u.Latitud = Double.parseDouble(String.valueOf(d.get("Latitud")));
            u.Longitud = Double.parseDouble(String.valueOf(d.get("Longitud")));
            List<Map<String, Object>> cerca = new ArrayList<>();
            for (Taxi t : taxis) {
                if (distanciaKm(u.Latitud, u.Longitud, t.Latitud, t.Longitud) <= radioKm) {
                    cerca.add(mapa("ID", t.ID, "Clave", t.Clave, "Grados", t.Grados, "Latitud", t.Latitud, "Longitud", t.Longitud));
                }
            }
            client.sendEvent("Taxistas", cerca);
        });
        on("Cotizarv2", (client, d) -> {
            double latO = numero(d.get("LatO")), lonO = numero(d.get("LonO"));
            double latD = numero(d.get("LatD")), lonD = numero(d.get("LonD"));
            String origen = punto(latO, lonO), destino = punto(latD, lonD);
            if (latO == 0 || lonO == 0 || latD == 0 || lonD == 0) {
                client.sendEvent("Cotizarv2", mapa("Status", 0, "Origen", origen, "Destino", destino, "Monto", ""));
            } else {
                double monto = tarifaBase + tarifaKm * distanciaKm(latO, lonO, latD, lonD);
                client.sendEvent("Cotizarv2", mapa("Status", 1, "Origen", origen, "Destino", destino,
                        "Monto", String.format(Locale.US, "$%.2f", monto)));
            }
        });
        on("Pedirv2", this::pedir);
        on("Pedir", this::pedir);
        on("OptenerDatos", (client, d) -> {
            Usuario u = sesiones.get(client.getSessionId());
            if (u != null) client.sendEvent("OptenerDatos", mapa("Nombre", u.Nombre, "Correo", u.Correo, "Celular", u.Celular, "Pass", u.Pass));
        });
        on("EditarInfo", (client, d) -> {
            Usuario u = sesiones.get(client.getSessionId());
            if (u == null) return;
            datos(u, d);
            client.sendEvent("Mensaje", mapa("Mensaje", "Tus datos fueron actualizados"));
        });
        on("Calificar", (client, d) -> {
            for (Trayecto t : trayectos) {
                if (t.numero == (int) numero(d.get("Trayecto"))) {
                    t.Calificacion = d.get("Calificacion");
                    t.Comentarios = d.get("Comentarios");
                }
            }
        });
        on("AlertaLeida", (client, d) -> {
            Trayecto t = abierto(sesiones.get(client.getSessionId()));
            if (t != null) t.alertaLeida = true;
        });
        on("Salir", (client, d) -> {
            Usuario u = sesiones.remove(client.getSessionId());
            if (u != null) u.sesion = false;
            client.sendEvent("Logout");
        });
    }

    interface Evento {
        void recibir(SocketIOClient client, Map<String, Object> datos);
    }

    @SuppressWarnings("unchecked")
    private void on(String evento, Evento e) {
        server.addEventListener(evento, Map.class, (client, datos, ack) -> {
            Map<String, Object> d = datos == null ? new HashMap<String, Object>() : datos;
            recibidos.put(evento, d);
            synchronized (this) {
                e.recibir(client, d);
            }
        });
    }

    private void pedir(SocketIOClient client, Map<String, Object> d) {
        Usuario u = sesiones.get(client.getSessionId());
        if (u == null) return;
        Trayecto abierto = abierto(u);
        if (abierto != null) {
            abierto.abierto = false;
            abierto.taxi.libre = true;
        }
        if (!Boolean.TRUE.equals(d.get("Status"))) return;
        double lat = numero(d.get("LatO")), lon = numero(d.get("LonO"));
        if (lat == 0) {
            lat = u.Latitud;
            lon = u.Longitud;
        }
        Taxi cercano = null;
        for (Taxi t : taxis) {
            if (t.libre && (cercano == null || distanciaKm(lat, lon, t.Latitud, t.Longitud) < distanciaKm(lat, lon, cercano.Latitud, cercano.Longitud))) {
                cercano = t;
            }
        }
        if (cercano == null) {
            client.sendEvent("Mensaje", mapa("Mensaje", "No hay taxis disponibles"));
            return;
        }
        cercano.libre = false;
        Trayecto t = new Trayecto(trayectos.size() + 1, u, cercano);
        trayectos.add(t);
        client.sendEvent("ConfirmarTaxi", mapa("Taxi", cercano.ID, "Trayecto", t.numero, "Nombre", cercano.Nombre,
                "Marca", cercano.Marca, "Modelo", cercano.Modelo, "Placas", cercano.Placas, "Foto", ""));
    }

    /** Empties users, trips and sessions, and parks the fleet free around Queretaro's centre. */
    public synchronized void reiniciar() {
        usuarios.clear();
        trayectos.clear();
        sesiones.clear();
        recibidos.clear();
        taxis.clear();
        taxis.add(new Taxi(1, "T-01", "Juan Perez", "Nissan", "Tsuru", "SMA-101", 20.5880, -100.3880));
        taxis.add(new Taxi(2, "T-02", "Pedro Ramirez", "Chevrolet", "Aveo", "SMA-102", 20.5750, -100.3600));
        taxis.add(new Taxi(3, "T-03", "Luis Hernandez", "Volkswagen", "Vento", "SMA-103", 20.6000, -100.4000));
        taxis.add(new Taxi(4, "T-04", "Maria Lopez", "Nissan", "Versa", "SMA-104", 20.7500, -100.5000));
    }

    // The driver's side of the open trips
    public void llegada() {
        aViajes("Alerta", mapa("sms", "El Taxi ha llegado"));
    }

    public void abordaje() {
        aViajes("Abordaje", null);
    }

    public synchronized void finalizar() {
        aViajes("Finalizar", null);
        for (Trayecto t : trayectos) {
            if (t.abierto) {
                t.abierto = false;
                t.taxi.libre = true;
            }
        }
    }

    public void alerta(String texto) {
        aSesiones("Alerta", mapa("sms", texto));
    }

    public void mensaje(String texto) {
        aSesiones("Mensaje", mapa("Mensaje", texto));
    }

    private synchronized void aViajes(String evento, Object datos) {
        for (SocketIOClient c : server.getAllClients()) {
            Usuario u = sesiones.get(c.getSessionId());
            if (u != null && abierto(u) != null) enviar(c, evento, datos);
        }
    }

    private synchronized void aSesiones(String evento, Object datos) {
        for (SocketIOClient c : server.getAllClients()) {
            if (sesiones.containsKey(c.getSessionId())) enviar(c, evento, datos);
        }
    }

    private static void enviar(SocketIOClient c, String evento, Object datos) {
        if (datos == null) c.sendEvent(evento);
        else c.sendEvent(evento, datos);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop();
    }

    private Usuario buscar(String usuario) {
        for (Usuario u : usuarios) {
            if (u.Celular.equals(usuario) || u.Correo.equals(usuario)) return u;
        }
        return null;
    }

    private Trayecto abierto(Usuario u) {
        for (Trayecto t : trayectos) {
            if (t.abierto && t.usuario == u) return t;
        }
        return null;
    }

    private static void datos(Usuario u, Map<String, Object> d) {
        u.Nombre = String.valueOf(d.get("Nombre"));
        u.Correo = String.valueOf(d.get("Correo"));
        u.Celular = String.valueOf(d.get("Celular"));
        u.Pass = String.valueOf(d.get("Pass"));
    }

    private static double numero(Object valor) {
        return valor == null ? 0 : Double.parseDouble(valor.toString());
    }

    private static String punto(double lat, double lon) {
        return String.format(Locale.US, "%.5f, %.5f", lat, lon);
    }

    static Map<String, Object> mapa(Object... claveValor) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < claveValor.length; i += 2) m.put((String) claveValor[i], claveValor[i + 1]);
        return m;
    }

    public static double distanciaKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    public static void main(String[] args) throws Exception {
        ServidorTaxi servidor = new ServidorTaxi(3063);
        servidor.start();
        System.out.println("Servidor de prueba en 127.0.0.1:3063: llegada | abordaje | finalizar | alerta TEXTO | mensaje TEXTO | salir");
        BufferedReader consola = new BufferedReader(new InputStreamReader(System.in));
        for (String linea; (linea = consola.readLine()) != null && !linea.trim().equals("salir"); ) {
            String[] partes = linea.trim().split(" ", 2);
            String texto = partes.length > 1 ? partes[1] : "";
            switch (partes[0]) {
                case "llegada": servidor.llegada(); break;
                case "abordaje": servidor.abordaje(); break;
                case "finalizar": servidor.finalizar(); break;
                case "alerta": servidor.alerta(texto); break;
                case "mensaje": servidor.mensaje(texto); break;
                default: if (!partes[0].isEmpty()) System.out.println("Comando desconocido: " + partes[0]);
            }
        }
        servidor.stop();
    }
}
