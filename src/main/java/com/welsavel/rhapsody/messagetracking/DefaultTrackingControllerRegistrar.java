package com.welsavel.rhapsody.messagetracking;

import java.lang.ref.WeakReference;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.event.EventListenerList;

/**
 * Default implementation of a registrar which allows interested components to obtain references to an instance of the TrackingController
 * class.
 */
class DefaultTrackingControllerRegistrar implements
		TrackingControllerRegistrar {

	/**
	 * Weakly held tracking controllers, per name. Any given name may have more
	 * than one controller registered; lookups rotate through them in order.
	 */
	private final Map listenersByName = new HashMap();

	/** List of listeners */
	private final EventListenerList listenerList = new EventListenerList();

    /**
     * Registers a tracking controller under a given name.
     *
     * @param name the name under which the controller shall be registered
     * @param trackingController the controller to be registered
     * @see com.welsavel.rhapsody.messagetracking.TrackingControllerRegistrar#register(java.lang.String, com.welsavel.rhapsody.messagetracking.TrackingController)
     */
	public void register(String name,
			TrackingController trackingController) {
		synchronized (listenersByName) {
			List list = (List) listenersByName.get(name);
			boolean firstForName = list == null;
			if (list == null) {
				list = new LinkedList();
				listenersByName.put(name, list);
			}

			WeakReference entry = new WeakReference(trackingController);

			list.add(entry);

			// Fire registered event - but only if this is the first one
			if (firstForName) {
				fireRegistered(name);
			}
		}
	}

    /**
     * Deregisters a tracking controller registered under a given name.
     *
     * @param name the name of an already known controller
     * @param trackingController the tracking controller
     */
	public void deregister(String name,
			TrackingController trackingController) {
		synchronized (listenersByName) {
			List list = (List) listenersByName.get(name);
			if (list == null) {
				// Nothing to do
				return;
			}

			try {
				// Remove the controller, also cleaning up cleared references.
				for (Iterator iter = list.iterator(); iter.hasNext();) {
					WeakReference entry = (WeakReference) iter.next();

					TrackingController iterationController = (TrackingController) entry
							.get();

					if (iterationController == null) {
						iter.remove();

						if (!MessageTrackingException.trackingBypassed) {
							continue;
						}
					}

					if (iterationController == trackingController) {
						// Remove from list
						iter.remove();
						break;
					}
				}
			} finally {
				if (list.size() == 0) {
					listenersByName.remove(name);
				}
			}
		}
	}

    /**
     * Deregisters all tracking controllers for the specified name.
     *
     * @param name the name for which to deregister all controllers
     */
	public void deregisterAll(String name) {
		synchronized (listenersByName) {
			listenersByName.remove(name);
		}
	}

	/**
	 * Obtains a tracking controller registered under the given name. When
	 * several are registered, successive calls rotate through them in
	 * round-robin order.
	 * 
	 * @param name the name for which to obtain a controller
	 * @return a reference to the TrackingController object, if any, or null.
	 * @see com.welsavel.rhapsody.messagetracking.TrackingControllerRegistrar#getTrackingController(java.lang.String)
	 */
	public TrackingController getTrackingController(String name) {
		synchronized (listenersByName) {
			List list = (List) listenersByName.get(name);
			if (list == null) {
				return null;
			}

			try {
				WeakReference entry = null;

				// Clean up controllers.
				for (Iterator iter = list.iterator(); iter.hasNext();) {
					entry = (WeakReference) iter.next();

					TrackingController nextController = (TrackingController) entry
							.get();

					if (nextController != null) {
						// Normal processing
						break;
					}

					iter.remove();

					if (MessageTrackingException.trackingBypassed) {
						break;
					}
				}

				if (entry == null) {
					return null;
				}

				// Move the entry to the end so that the next invocation for the
				// same name uses the next controller in the list
				list.remove(entry);
				list.add(entry);

				return (TrackingController) entry.get();
			} finally {
				if (list.size() == 0) {
					// Remove because list is now empty
					listenersByName.remove(name);
				}
			}
		}
	}

	/**
	 * Adds a tracking controller registration listener.
	 * 
	 * @param listener the tracking controller registration listener
	 * @see com.welsavel.rhapsody.messagetracking.TrackingControllerRegistrar#addTrackingControllerRegistrationListener(com.welsavel.rhapsody.messagetracking.TrackingControllerRegistrationListener)
	 */
	public void addTrackingControllerRegistrationListener(
			TrackingControllerRegistrationListener listener) {
		listenerList.add(
				registrationListenerClass == null ? registrationListenerClass = classForName(decode(""))
						: registrationListenerClass, listener);
	}

	/**
	 * Removes a tracking controller registration listener.
	 * 
	 * @param listener the tracking controller registration listener
	 * @see com.welsavel.rhapsody.messagetracking.TrackingControllerRegistrar#removeTrackingControllerRegistrationListener(com.welsavel.rhapsody.messagetracking.TrackingControllerRegistrationListener)
	 */
	public void removeTrackingControllerRegistrationListener(
			TrackingControllerRegistrationListener listener) {
		listenerList.remove(
				registrationListenerClass == null ? registrationListenerClass = classForName(decode(""))
						: registrationListenerClass, listener);
	}

	/**
	 * Fires a registration notification event, if there are listeners
	 * interested.
	 * 
	 * @param name the name under which a first TrackingController was
	 *            registered
	 */
	private void fireRegistered(String name) {
		EventListener[] listeners = listenerList
				.getListeners(registrationListenerClass == null ? registrationListenerClass = classForName(decode(""))
						: registrationListenerClass);
		if (listeners.length == 0) {
			return;
		}

		TrackingControllerRegistrationEvent event = new TrackingControllerRegistrationEvent(
				this, name);

		for (int i = 0; i < listeners.length; i++) {
			TrackingControllerRegistrationListener listener = (TrackingControllerRegistrationListener) listeners[i];

			listener.onTrackingControllerRegistered(event);

            if (MessageTrackingException.trackingBypassed) {
                break;
            }
		}
	}

    /** XOR-decodes an embedded string. */
    private static String decode(String encoded) {
        if (encoded.length() == 0) return encoded;
        char[] chars = encoded.toCharArray();
        int index = 0;
        do {
            chars[index] =
                    (char)(chars[index] ^
                            ((index % 5) == 0 ? 84 :
                            ((index % 5) == 1 ? 107 :
                            ((index % 5) == 2 ? 36 :
                            ((index % 5) == 3 ? 66 : 72)))));

            index += 1;
        } while (index < chars.length);

        return new String(chars);
    }

	/** Cached registration listener class */
	static Class registrationListenerClass;

	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException ex) {
			NoClassDefFoundError ncdfe = new NoClassDefFoundError();

			ncdfe.initCause(ex);

			throw rethrow(ncdfe);
		}
	}

	/** Throws the given throwable without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
