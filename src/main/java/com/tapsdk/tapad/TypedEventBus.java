/*
 * Keeps one list of subscriber handles per exact event class in a shared singleton. Subscribing
 * adds a handle, disposing removes it, and posting walks the list for the event's runtime class.
 */
package com.tapsdk.tapad;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** In-process events by class: install-state changes (StringHolder) and refreshed ads (DataEvent). */
public final class TypedEventBus {
    public interface Subscriber {
        void onEvent(Object event);
    }

    public static final class Handle {
        final Class<?> type;
        final Subscriber subscriber;
        volatile boolean disposed;

        Handle(Class<?> type, Subscriber subscriber) {
            this.type = type;
            this.subscriber = subscriber;
        }

        public boolean isDisposed() {
            return disposed;
        }

        public void dispose() {
            // The flag is set before removal, so a post already iterating a snapshot that still
            // holds this handle skips it.
            disposed = true;
            List<Handle> list = instance.handles.get(type);
            if (list != null) list.remove(this);
        }
    }

    public static final TypedEventBus instance = new TypedEventBus();
    final Map<Class<?>, List<Handle>> handles = new ConcurrentHashMap<>();

    public static final class Registry {
        public static Handle subscribe(Class<?> type, Subscriber subscriber) {
            Handle handle = new Handle(type, subscriber);
            // CopyOnWriteArrayList lets post iterate while handles are added or removed, even by a
            // subscriber during delivery, without a ConcurrentModificationException.
            instance.handles.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).add(handle);
            return handle;
        }
    }

    /** Hands the event to every live subscriber of its class. */
    public void post(Object event) {
        // The lookup uses the exact runtime class, so subscribers of a superclass or interface
        // receive nothing, and a null event is dropped.
        List<Handle> list = event == null ? null : handles.get(event.getClass());
        if (list == null) return;
        for (Handle h : list) {
            if (!h.disposed) h.subscriber.onEvent(event);
        }
    }
}
