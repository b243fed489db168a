package com.taltezo.songs.famsdev;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder a local service returns from onBind: the bound activity reads the service from serviceRef.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        // Weak, so a client holding the binder does not keep a destroyed service alive.
        serviceRef = new WeakReference<T>(service);
    }
}
