package com.braneto.android.networkservice;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import bolts.Task;
import bolts.TaskCompletionSource;

/**
 * A convenience class to wrap the asynchronous nature of creating a service connection.
 */
public class ServiceBinder<T> implements ServiceConnection {
    Context context;
    TaskCompletionSource tcs;
    Service service;

    public ServiceBinder(Context context) {
        this.context = context;
    }

    /**
     * Binds at most once. Later calls return the same task, even for a different class, including
     * after close.
     */
    public synchronized Task<T> getService(Class<T> c) {
        if (tcs != null) {
            return tcs.getTask();
        }

        tcs = new TaskCompletionSource();
        context.bindService(new Intent(context, c), this, Context.BIND_AUTO_CREATE);
        return tcs.getTask();
    }

    /**
     * tcs is not reset, so this instance cannot rebind. IllegalArgumentException, thrown when not
     * bound, is ignored.
     */
    public synchronized void close() {
        try {
            context.unbindService(this);
        } catch (java.lang.IllegalArgumentException ex) {
            // We don't really care, this is a best effort to clean up.
            // If it fails it really isn't a problem anyway.
        }
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
        // Assumes the bound service is an AbsTaskService exposing its TaskBinder.
        service = ((AbsTaskService.TaskBinder) binder).getService();
        tcs.setResult(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // The task already returned still holds the old service instance.
        service = null;
    }
}
