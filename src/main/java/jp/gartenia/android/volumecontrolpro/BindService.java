/*
 * Passes a command string to DetectService. onStartCommand reads the "str" extra and binds with
 * BIND_AUTO_CREATE. The connection callback calls showOverlay with that command, unbinds, and
 * stops this service. The bound flag makes unbind() call unbindService only after a bind.
 */
package jp.gartenia.android.volumecontrolpro;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class BindService extends Service {
    private boolean bound = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private DetectService detectService;

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                detectService = ((DetectService.LocalBinder)iBinder).getService();
                // showOverlay runs before unbind(), so the call happens while this binding still
                // holds DetectService.
                detectService.showOverlay(command);
                unbind();
                stopSelf();
            } catch (Exception e){
                e.getStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            detectService = null;
        }
    };

    String command = "";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        getSharedPreferences("app", Context.MODE_MULTI_PROCESS);

        try {
            // If the extra read throws, the exception is swallowed and command keeps its previous
            // value, an empty string at first.
            command = intent.getStringExtra("str");
        } catch (Exception e){
            e.getStackTrace();
        }

        try {
            bind();
        } catch (Exception e){
            e.getStackTrace();
        }

        // Not restarted after being killed, so a pending command is dropped rather than
        // redelivered.
        return START_NOT_STICKY;
    }

    void bind() {
        bindService(new Intent(this, DetectService.class), connection, Context.BIND_AUTO_CREATE);
        bound = true;
    }

    void unbind() {
        if (bound) {
            unbindService(connection);
            bound = false;
        }
    }
}
