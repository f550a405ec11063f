package cn.britelor.core.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

/**
 * Static, thread-safe cache in namespaces. Each namespace has its own concurrent map, so a loader
 * may itself use the cache on another namespace.
 */
public final class LocalCache {

    /**
     * One inner map per namespace, made on first use. remove only drops a key, never a namespace.
     */
    private static final Map<String, Map<String, Object>> CACHE = new ConcurrentHashMap<>(16);

    private static Map<String, Object> namespace(String namespace) {
        return CACHE.computeIfAbsent(namespace, n -> new ConcurrentHashMap<>(16));
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String namespace, String key) {
        // Unchecked cast: a wrong T fails with ClassCastException where the caller assigns the
        // result.
        return (T) namespace(namespace).get(key);
    }

    public static void putIfAbsent(String namespace, String key, Object value) {
        namespace(namespace).putIfAbsent(key, value);
    }

    /**
     * The loader is given the namespace and the key, and runs only when the key has no value.
     */
    @SuppressWarnings("unchecked")
    public static <T> T computeIfAbsent(String namespace, String key, BiFunction<String, String, T> loader) {
        // The loader must not write to this same namespace, because ConcurrentHashMap may throw on
        // a recursive update. A null result stores nothing, so the loader runs again on the next
        // call.
        return (T) namespace(namespace).computeIfAbsent(key, k -> loader.apply(namespace, k));
    }

    public static void remove(String namespace, String key) {
        namespace(namespace).remove(key);
    }

    private LocalCache() {
    }
}
