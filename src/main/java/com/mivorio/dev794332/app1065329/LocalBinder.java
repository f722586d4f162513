/*
 * Wraps the service in a WeakReference, so holding the binder does not by itself keep the service
 * reachable; get() can return null.
 */
package com.mivorio.dev794332.app1065329;

import android.os.Binder;
import java.lang.ref.WeakReference;

/**
 * Hands a bound service in this process to its client.
 */
public class LocalBinder<T> extends Binder {

	public final WeakReference<T> serviceReference;

	public LocalBinder(T service) {
		serviceReference = new WeakReference<>(service);
	}
}
