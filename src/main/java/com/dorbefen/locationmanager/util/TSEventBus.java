/*
 * Maps each event name to its receivers for the whole process. emit calls every receiver on the
 * caller's thread, in the order they registered, and an exception thrown by one receiver stops the
 * rest.
 */
package com.dorbefen.locationmanager.util;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The one event bus of the library: emit hands a payload to each receiver registered for the event name.
 */
public class TSEventBus {

    public static final TSEventBus instance = new TSEventBus();

    public final ConcurrentHashMap<String, List<Consumer<Object>>> receivers = new ConcurrentHashMap<>();

    public static TSEventBus get() {
        return instance;
    }

    public void register(String event, Consumer<Object> receiver) {
        // computeIfAbsent makes one list per name even when registers race, and the copy-on-write
        // list lets emit iterate while another thread adds.
        receivers.computeIfAbsent(event, k -> new CopyOnWriteArrayList<>()).add(receiver);
    }

    public void emit(String event, Object payload) {
        // An event with no receivers finds an empty list, so emitting it does nothing.
        for (Consumer<Object> receiver : receivers.getOrDefault(event, List.of())) {
            receiver.accept(payload);
        }
    }
}
