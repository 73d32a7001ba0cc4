/*
 * Client side of the AbstractService message protocol. start or bind connects to the given service
 * class. The connection callback wraps the binder in a Messenger and registers this object's reply
 * Messenger, so replies reach the Handler given to the constructor. send stamps that reply
 * Messenger on every outgoing message. unbind deregisters before unbinding, and stop unbinds
 * before asking the platform to stop the service.
 */
package mx.com.zalriro.taxilibre;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class ServiceManager {

    private final Context mContexto;
    private final Class<? extends AbstractService> mClaseServicio;
    private final Messenger mRespuestas;
    /**
     * Null until the connection callback runs, and null again after a disconnect or a failed
     * registration; while it is null, send drops messages silently.
     */
    private Messenger mServicio = null;
    /**
     * Holds bindService's result, so unbind only undoes a binding that was accepted.
     */
    private boolean mEnlazado = false;
    private final ServiceConnection mConexion = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mServicio = new Messenger(binder);
            try {
                // Registers at once, because the service only broadcasts to Messengers it has
                // received through MSG_REGISTRAR_CLIENTE.
                send(Message.obtain(null, AbstractService.MSG_REGISTRAR_CLIENTE));
            } catch (RemoteException e) {
                mServicio = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mServicio = null;
        }
    };

    public ServiceManager(Context contexto, Class<? extends AbstractService> claseServicio, Handler handler) {
        mContexto = contexto;
        mClaseServicio = claseServicio;
        mRespuestas = new Messenger(handler);
    }

    public void start() {
        // Starting before binding keeps the service running after the last unbind, which a bind
        // with BIND_AUTO_CREATE alone would not.
        mContexto.startService(new Intent(mContexto, mClaseServicio));
        bind();
    }

    public void bind() {
        mEnlazado = mContexto.bindService(new Intent(mContexto, mClaseServicio), mConexion, Context.BIND_AUTO_CREATE);
    }

    public void stop() {
        unbind();
        mContexto.stopService(new Intent(mContexto, mClaseServicio));
    }

    public void unbind() {
        if (mEnlazado) {
            try {
                // Deregisters while the binding still exists; once unbindService has run, the
                // service can no longer be reached.
                send(Message.obtain(null, AbstractService.MSG_QUITAR_CLIENTE));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            mContexto.unbindService(mConexion);
            mEnlazado = false;
        }
    }

    public boolean isRunning() {
        ActivityManager manager = (ActivityManager) mContexto.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, and a match compares full class names.
        for (ActivityManager.RunningServiceInfo servicio : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (mClaseServicio.getName().equals(servicio.service.getClassName())) return true;
        }
        return false;
    }

    public void send(Message msg) throws RemoteException {
        if (mServicio != null) {
            // Overwrites any replyTo the caller set, so replies always come back to this manager's
            // Handler.
            msg.replyTo = mRespuestas;
            mServicio.send(msg);
        }
    }
}
