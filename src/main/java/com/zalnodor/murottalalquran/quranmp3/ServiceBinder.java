/*
 * A generic Binder that holds one service object through a weak reference; get() returns null once
 * that object has been collected, so each client checks before use.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of the app's local services: clients reach the service object through
 * serviceReference.get(). The reference is weak so a bound client does not keep a destroyed
 * service alive.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service)
	{
		serviceReference = new WeakReference<T>(service);
	}
}
