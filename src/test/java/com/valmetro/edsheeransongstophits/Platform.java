/*
 * Fakes Android's service management for Robolectric tests. Each service class gets one
 * ServiceController, created on first start or bind and kept by class name. run() then passes
 * started intents to onStartCommand and destroys stopped services, idling the main looper between
 * rounds until ten rounds in a row bring nothing. A service that stopped itself is destroyed and
 * built again on its next intent, and the nested shadow sends managed-dialog calls to Activity's
 * own code.
 */
package com.valmetro.edsheeransongstophits;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the platform's part that Robolectric leaves out: it creates each service that the app
 * starts or binds and hands it the intents, as Android would. Media files play as 2 s tracks.
 */
final class Platform {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadow = shadowOf(app);
    /**
     * Keyed by the class name of the intent's component, so start, bind and stop intents for one
     * class reach the same instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Goes up by one for each delivered start, so onStartCommand sees ids from 1 upwards.
     */
    private int startId;

    Platform() {
        // Every media source reports a 2000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    /** Creates the service now, so that the app's bindService calls reach it. */
    <S extends Service> S bind(Class<S> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        Service service = controller(intent).get();
        // Registers this instance's binder for its component, so the app's later bindService calls
        // connect to it; bind must therefore run before the app binds.
        shadow.setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(intent));
        return type.cast(service);
    }

    /** Delivers every started or stopped service intent, and the main looper's work, until all is quiet for a second. */
    void run() {
        // Counts rounds in a row with no intent; each one sleeps 100 ms, so ten make the quiet
        // second, and any intent resets the count to 0.
        for (int quiet = 0; quiet < 10; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadow.getNextStartedService();
            Intent stopped = shadow.getNextStoppedService();
            if (started != null) {
                controller(started).withIntent(started).startCommand(0, ++startId);
            }
            // A stop for a service that was never created is ignored; otherwise removing the
            // controller makes the next start build a new instance.
            if (stopped != null && services.containsKey(stopped.getComponent().getClassName())) {
                services.remove(stopped.getComponent().getClassName()).destroy();
            }
            if (started != null || stopped != null) {
                quiet = 0;
            } else {
                quiet++;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt ends the loop early and leaves any undelivered intents queued.
                    return;
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        // A service that called stopSelf is destroyed here, so the intent goes to a fresh
        // instance, as it would on Android.
        if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
            controller.destroy();
            controller = null;
        }
        if (controller == null) {
            try {
                // The class is loaded by the name in the intent, so the component must name a
                // Service subclass the tests can load.
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, controller);
        }
        return controller;
    }

    /**
     * Android's own managed dialogs (with @Config(shadows = Platform.ManagedDialogs.class)):
     * removeDialog dismisses, and the dialogs showing at a recreation are built and shown again.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // The @Direct calls run Activity's own code instead of ShadowActivity's, so managed
            // dialogs are built, shown and removed as they would be on a device.
            return Reflector.reflector(Dialogs.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void showDialog(int id) {
            Reflector.reflector(Dialogs.class, realActivity).showDialog(id, null);
        }

        @Implementation
        protected void dismissDialog(int id) {
            Reflector.reflector(Dialogs.class, realActivity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            Reflector.reflector(Dialogs.class, realActivity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface Dialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
