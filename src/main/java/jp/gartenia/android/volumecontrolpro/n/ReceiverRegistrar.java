/*
 * Collects an IntentFilter, an optional sender permission and an enabled flag for one receiver
 * through chainable setters, then registers the receiver with a Context. Registration first writes
 * the enabled state of the receiver class's component to the PackageManager and then registers the
 * instance dynamically. Every setter must therefore be called before register to take effect. The
 * static create entry point fills these settings from the receiver's class annotations.
 */
package jp.gartenia.android.volumecontrolpro.n;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;

public class ReceiverRegistrar {

    private final IntentFilter filter;
    private final BroadcastReceiver receiver;
    /**
     * Null means broadcasters need no permission.
     */
    private String permission;
    /**
     * Stays null in this class, so onReceive runs on the main thread.
     */
    private Handler handler;
    /**
     * Defaults to true. It sets the component state written at registration, not whether
     * registerReceiver is called.
     */
    private boolean enabled;

    ReceiverRegistrar(BroadcastReceiver receiver) {
        this.receiver = receiver;
        this.filter = new IntentFilter();
        this.permission = null;
        this.handler = null;
        this.enabled = true;
    }

    public BroadcastReceiver register(Context context) {
        doRegister(context);
        return receiver;
    }

    /**
     * The component state is written before registration, and register discards the returned
     * Intent (a matching sticky broadcast, or null).
     */
    private Intent doRegister(Context context) {
        enableComponent(context);
        return context.registerReceiver(receiver, filter, permission, handler);
    }

    private void enableComponent(Context context) {
        PackageManager pm = context.getPackageManager();
        ComponentName componentName = getComponentName(context);
        // DONT_KILL_APP keeps the running process alive when the setting changes.
        pm.setComponentEnabledSetting(componentName, enabledState(), PackageManager.DONT_KILL_APP);
    }

    private ComponentName getComponentName(Context context) {
        // The name comes from the receiver's runtime class, so a subclass instance targets the
        // subclass component.
        return new ComponentName(context, receiver.getClass());
    }

    private int enabledState() {
        return this.enabled? PackageManager.COMPONENT_ENABLED_STATE_ENABLED: PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }

    public ReceiverRegistrar addAction(String action) {
        filter.addAction(action);
        return this;
    }

    public ReceiverRegistrar addDataPath(String path, int type) {
        filter.addDataPath(path, type);
        return this;
    }

    public ReceiverRegistrar addDataAuthority(String host, String port) {
        filter.addDataAuthority(host, port);
        return this;
    }

    public ReceiverRegistrar addScheme(String scheme) {
        filter.addDataScheme(scheme);
        return this;
    }

    public ReceiverRegistrar addMimeType(String mimeType) {
        try {
            filter.addDataType(mimeType);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // The checked exception is rethrown unchecked so the method can stay chainable.
            throw new RuntimeException(e);
        }
        return this;
    }

    public ReceiverRegistrar setPermission(String permission) {
        this.permission = permission;
        return this;
    }

    public ReceiverRegistrar setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public static ReceiverRegistrar create(BroadcastReceiver receiver) {
        return new AnnotationConfigurer().create(receiver);
    }
}
