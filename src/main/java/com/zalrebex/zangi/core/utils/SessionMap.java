package com.zalrebex.zangi.core.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sessions by id in the order they were added. When made synchronized, every call holds the map's
 * lock and values() gives a copy, so callers may iterate while others add or remove.
 */
public class SessionMap<K, V> {

    private final Map<K, V> map;
    private final boolean synchronize;

    public SessionMap(boolean synchronize) {
        this.synchronize = synchronize;
        Map<K, V> m = new LinkedHashMap<K, V>();
        this.map = synchronize ? Collections.synchronizedMap(m) : m;
    }

    public V put(K key, V value) {
        return map.put(key, value);
    }

    public V get(K key) {
        return map.get(key);
    }

    public boolean containsKey(K key) {
        return map.containsKey(key);
    }

    public V remove(K key) {
        return map.remove(key);
    }

    public int size() {
        return map.size();
    }

    public Collection<V> values() {
        if (!synchronize) {
            return map.values();
        }
        synchronized (map) {
            return new ArrayList<V>(map.values());
        }
    }
}
