/*
 * Registers one MyReceiver, configured from its class annotations, when the application starts,
 * and keeps it in a field for the life of the process.
 */
package jp.gartenia.android.volumecontrolpro.utils;

import android.app.Application;

import jp.gartenia.android.volumecontrolpro.n.ReceiverRegistrar;

public class AppController extends Application {

    MyReceiver receiver;

    @Override
    public void onCreate() {
        super.onCreate();

        receiver = new MyReceiver();

        ReceiverRegistrar
                .create(receiver)
                .register(this);
    }
}
