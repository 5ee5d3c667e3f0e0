package org.ixvoro.instatextview.resource;

import java.util.HashMap;
import java.util.Map;

/** One process-wide map of int keys to int values, saved and restored with the texts. */
public class KeyValueStore {

    private static final KeyValueStore INSTANCE = new KeyValueStore();

    private final Map<Integer, Integer> values = new HashMap<Integer, Integer>();

    public static KeyValueStore getInstance() {
        return INSTANCE;
    }

    public synchronized Map<Integer, Integer> getAll() {
        return new HashMap<Integer, Integer>(values);
    }

    public synchronized void put(int key, int value) {
        values.put(key, value);
    }
}
