/*
 * Connects Android managed app restrictions to native code identified by a pointer. createInstance
 * binds an instance to the current activity and adds it as a lifecycle observer. While the
 * activity is resumed, a broadcast receiver listens for restriction changes. On resume and on each
 * change, the native side is notified. reRead returns the current restrictions bundle.
 */
package me.telnoro.mdm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import java.lang.ref.WeakReference;

import me.telnoro.helper.TelnoroActivity;

public class ManagedConfig implements DefaultLifecycleObserver
{
    /**
     * Opaque handle that is passed back unchanged on every notifyNewConfig call.
     */
    private final long nativePtr;
    /**
     * Held weakly so the observer does not keep the activity alive; every method returns early
     * once it is cleared.
     */
    private final WeakReference<Context> weakContext;

    public ManagedConfig(Context context, long nativePtr)
    {
        this.nativePtr = nativePtr;
        this.weakContext = new WeakReference<>(context);
    }

    // Creates an instance and keeps track of it, without ever deleting it.
    public static ManagedConfig createInstance(long nativePtr)
    {
        var activity = TelnoroActivity.instance();
        var config = new ManagedConfig(activity, nativePtr);
        // addObserver has to run on the main thread, so it is posted there, and the instance may
        // be returned before it is registered.
        activity.runOnUiThread(() -> activity.getLifecycle().addObserver(config));
        return config;
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner)
    {
        DefaultLifecycleObserver.super.onResume(owner);

        var context = weakContext.get();
        if (context == null)
            return;

        var filter = new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
        // Changes made while the activity was paused were not received, so native code is notified
        // on every resume as well.
        context.registerReceiver(receiver, filter);
        notifyNewConfig(nativePtr);
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner)
    {
        DefaultLifecycleObserver.super.onPause(owner);

        var context = weakContext.get();
        if (context == null)
            return;

        // Pairs with the registration in onResume.
        context.unregisterReceiver(receiver);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyNewConfig(nativePtr);
        }
    };

    private native void notifyNewConfig(long nativePtr);

    public Bundle reRead()
    {
        var context = weakContext.get();
        // A null result means the context is gone, not that no restrictions are set.
        if (context == null)
            return null;

        var manager = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
        return manager.getApplicationRestrictions();
    }
}
