/*
 * Dispatches events to handlers registered for each event type, and runs each handler on the
 * executor given when it subscribed. Until zza() is called, publish only buffers events in the
 * pending queue. zza() takes the queue out under the lock and republishes each buffered event, and
 * publish dispatches directly from then on. The subscriber map and the queue are guarded by this
 * object's monitor, but handler dispatch runs outside it.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

class zzh implements Publisher, Subscriber {

  /**
   * Keyed by exact event class. The inner map goes from handler to executor, so subscribing the
   * same handler twice for one type keeps only the latest executor.
   */
  private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> zza =
      new HashMap<>();
  /**
   * Executor used by the two-argument subscribe.
   */
  private final Executor zzc;
  // Events published before the queue is drained are held here; null once drained.
  private Queue<Event<?>> zzb = new ArrayDeque<>();

  zzh(Executor executor) {
    this.zzc = executor;
  }

  @SuppressWarnings("FutureReturnValueIgnored")
  @Override
  public void publish(Event<?> event) {
    Preconditions.checkNotNull(event);
    // The check and the enqueue share one lock with the swap in zza(), so an event is either
    // queued before the drain or dispatched after it.
    synchronized (this) {
      if (zzb != null) {
        zzb.add(event);
        return;
      }
    }
    // Iterates a weakly consistent ConcurrentHashMap view outside the lock, so concurrent
    // subscribe or unsubscribe calls do not throw here.
    for (Map.Entry<EventHandler<Object>, Executor> entry : zza(event)) {
      entry.getValue().execute(zzi.zza(entry, event));
    }
  }

  /**
   * Looks up event.getType() exactly, with no superclass matching. A type with no subscribers
   * yields an empty set.
   */
  private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> zza(Event<?> event) {
    ConcurrentHashMap<EventHandler<Object>, Executor> subscribers = zza.get(event.getType());
    if (subscribers == null) {
      return Collections.emptySet();
    } else {
      return subscribers.entrySet();
    }
  }

  @Override
  public synchronized <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    Preconditions.checkNotNull(executor);
    if (!zza.containsKey(type)) {
      zza.put(type, new ConcurrentHashMap<>());
    }
    zza.get(type).put((EventHandler<Object>) handler, executor);
  }

  @Override
  public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
    subscribe(type, zzc, handler);
  }

  @Override
  public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    if (zza.containsKey(type)) {
      ConcurrentHashMap<EventHandler<Object>, Executor> handlers = zza.get(type);
      handlers.remove(handler);
      // Drops the type once its last handler leaves, so empty inner maps do not build up.
      if (handlers.isEmpty()) {
        zza.remove(type);
      }
    }
  }

  /**
   * Works only once: a second call finds the queue already null and does nothing. The events are
   * republished after the field is nulled, so publish dispatches them instead of queueing them
   * again.
   */
  void zza() {
    Queue<Event<?>> localPendingEvents = null;
    synchronized (this) {
      if (zzb != null) {
        localPendingEvents = zzb;
        zzb = null;
      }
    }
    if (localPendingEvents != null) {
      for (Event<?> event : localPendingEvents) {
        publish(event);
      }
    }
  }
}
