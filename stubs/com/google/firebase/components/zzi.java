package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Stand-in for the firebase-components class of this name that zzh calls (the served
 * firebase-components has another layout): the task that hands one event to one handler.
 */
final class zzi implements Runnable {

    private final Map.Entry<EventHandler<Object>, Executor> entry;
    private final Event<?> event;

    private zzi(Map.Entry<EventHandler<Object>, Executor> entry, Event<?> event) {
        this.entry = entry;
        this.event = event;
    }

    static Runnable zza(Map.Entry<EventHandler<Object>, Executor> entry, Event<?> event) {
        return new zzi(entry, event);
    }

    @Override
    public void run() {
        entry.getKey().handle((Event<Object>) event);
    }
}
