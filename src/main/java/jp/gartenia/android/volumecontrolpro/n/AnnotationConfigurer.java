/*
 * Builds a ReceiverRegistrar for a BroadcastReceiver from the annotations on its class. Each apply
 * step reads one annotation type through reflection and, when that annotation is present, copies
 * its values into the registrar's IntentFilter or permission. Absent annotations are skipped. All
 * steps write into the same registrar, so actions from the plural and singular action annotations
 * add up in one filter.
 */
package jp.gartenia.android.volumecontrolpro.n;

import android.content.BroadcastReceiver;

import broadcast.receiver.annotation.Action;
import broadcast.receiver.annotation.Actions;
import broadcast.receiver.annotation.DataAuthority;
import broadcast.receiver.annotation.DataPath;
import broadcast.receiver.annotation.DataScheme;
import broadcast.receiver.annotation.DataType;
import broadcast.receiver.annotation.Permission;

class AnnotationConfigurer {

    ReceiverRegistrar create(BroadcastReceiver receiver) {
        // Any annotation on the class, even one unrelated to receivers, takes the reflective path.
        // With none, the registrar keeps an empty filter and no permission, which is the same
        // result the reflective path gives when no known annotation matches.
        if (receiver.getClass().getAnnotations().length > 0) {
            return buildFromAnnotations(receiver);
        }
        return new ReceiverRegistrar(receiver);
    }

    private ReceiverRegistrar buildFromAnnotations(BroadcastReceiver receiver) {
        ReceiverRegistrar registrar = new ReceiverRegistrar(receiver);

        Class<? extends BroadcastReceiver> klass = receiver.getClass();

        // For MyReceiver only the plural actions annotation is found, so the filter gets its two
        // power actions and every other step is skipped.
        applyActions(registrar, klass);
        applyPermission(registrar, klass);
        applyAction(registrar, klass);
        applyAuthority(registrar, klass);
        applyMimeType(registrar, klass);
        applyPath(registrar, klass);
        applyScheme(registrar, klass);

        return registrar;
    }

    private void applyActions(ReceiverRegistrar registrar, Class<? extends BroadcastReceiver> klass) {
        Actions annotation = klass.getAnnotation(Actions.class);
        if(annotation != null) {
            String[] actions = annotation.value();
            addActions(registrar, actions);
        }
    }

    private void addActions(ReceiverRegistrar registrar, String[] actions) {
        for(String action : actions) {
           registrar.addAction(action);
        }
    }

    private void applyAuthority(ReceiverRegistrar registrar, Class<? extends BroadcastReceiver> klass) {
        DataAuthority dataAuthority = klass.getAnnotation(DataAuthority.class);
        if (dataAuthority != null) registrar.addDataAuthority(dataAuthority.host(), dataAuthority.port());
    }

    private void applyMimeType(ReceiverRegistrar registrar, Class<? extends BroadcastReceiver> klass) {
        DataType dataMimeType = klass.getAnnotation(DataType.class);
        // A malformed MIME type surfaces here as a RuntimeException from addMimeType, which aborts
        // the whole build.
        if (dataMimeType != null) registrar.addMimeType(dataMimeType.value());
    }

    private void applyPath(ReceiverRegistrar registrar, Class<? extends BroadcastReceiver> klass) {
        DataPath dataPath = klass.getAnnotation(DataPath.class);
        // The type value is passed through unchanged as IntentFilter's pattern-matching type for
        // the path.
        if (dataPath != null) registrar.addDataPath(dataPath.path(), dataPath.type());
    }

    private void applyScheme(ReceiverRegistrar registrar, Class<? extends BroadcastReceiver> klass) {
        DataScheme dataScheme = klass.getAnnotation(DataScheme.class);
        if (dataScheme != null) registrar.addScheme(dataScheme.value());
    }

    private void applyAction(ReceiverRegistrar registrar, Class<? extends BroadcastReceiver> klass) {
        Action action = klass.getAnnotation(Action.class);
        if (action != null) registrar.addAction(action.value());
    }

    private void applyPermission(ReceiverRegistrar registrar, Class<? extends BroadcastReceiver> klass) {
        Permission permission = klass.getAnnotation(Permission.class);
        // Only one permission is kept, and register later passes it to registerReceiver as the
        // permission broadcasters must hold.
        if (permission != null) registrar.setPermission(permission.value());
    }
}
