/*
 * Makes a media browser service observable as a lifecycle owner. Each framework callback is first
 * reported to a ServiceLifecycleDispatcher and only then passed to the superclass. getLifecycle
 * exposes the dispatcher's lifecycle, so observers can follow the service from creation to
 * destruction.
 */
package de.velvetec.music.playback.common;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.ServiceLifecycleDispatcher;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.media.MediaBrowserServiceCompat;

public abstract class LifecycleService extends MediaBrowserServiceCompat implements LifecycleOwner {

    /**
     * Created with the service itself as owner, so one dispatcher lives exactly as long as the
     * service.
     */
    private final ServiceLifecycleDispatcher lifecycleDispatcher = new ServiceLifecycleDispatcher(this);

    @Override
    public Lifecycle getLifecycle() {
        return this.lifecycleDispatcher.getLifecycle();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is reported to the dispatcher; the superclass gives media browser clients its
        // binder.
        this.lifecycleDispatcher.onServicePreSuperOnBind();
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        this.lifecycleDispatcher.onServicePreSuperOnCreate();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        this.lifecycleDispatcher.onServicePreSuperOnDestroy();
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        this.lifecycleDispatcher.onServicePreSuperOnStart();
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Start events reach the dispatcher through onStart, which the platform's default
        // onStartCommand calls, so no dispatcher call is needed here.
        return super.onStartCommand(intent, flags, startId);
    }
}
