package cloud.lornevia.quranghassanshorbajy;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients of a service; clients take the service from serviceReference.
 * The reference is weak so that a binder held by the system does not keep the service alive.
 */
public class ServiceBinder<S> extends Binder {
	public final WeakReference<S> serviceReference;

	public ServiceBinder(S service) {
		serviceReference = new WeakReference<>(service);
	}
}
