/*
 * Keeps a list of client Messengers for a started, bound Android service. Clients join or leave by
 * sending the two reserved codes with their replyTo set. Every other message goes to the subclass
 * through onReceiveMessage, and send gives each registered client its own copy. The onStartService
 * and onStopService hooks run right after the platform's create and destroy callbacks.
 */
package mx.com.zalriro.taxilibre;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AbstractService extends Service {

    static final int MSG_REGISTRAR_CLIENTE = 1001;
    static final int MSG_QUITAR_CLIENTE = 1002;
    /**
     * Copy-on-write, so send can keep iterating while it removes a failed client in the same loop.
     */
    private final List<Messenger> mClientes = new CopyOnWriteArrayList<Messenger>();
    private final Messenger mMessenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGISTRAR_CLIENTE:
                    mClientes.add(msg.replyTo);
                    break;
                case MSG_QUITAR_CLIENTE:
                    mClientes.remove(msg.replyTo);
                    break;
                default:
                    onReceiveMessage(msg);
            }
        }
    });

    public abstract void onStartService();

    public abstract void onStopService();

    public abstract void onReceiveMessage(Message msg);

    @Override
    public void onCreate() {
        super.onCreate();
        onStartService();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        onStopService();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    // Entrega el mensaje a cada cliente enlazado
    protected void send(Message msg) {
        for (Messenger cliente : mClientes) {
            try {
                // Each client gets its own copy, since one Message object can only be queued once.
                cliente.send(Message.obtain(msg));
            } catch (RemoteException e) {
                // A client whose Messenger throws is dropped instead of retried.
                mClientes.remove(cliente);
            }
        }
    }
}
