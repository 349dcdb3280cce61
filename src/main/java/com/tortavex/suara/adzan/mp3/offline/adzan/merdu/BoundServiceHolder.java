package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. A bound client reaches the service through
 * serviceRef, which does not keep the service alive.
 */
public class BoundServiceHolder<T extends Service> extends Binder {
    public final WeakReference<T> serviceRef;

    public BoundServiceHolder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
