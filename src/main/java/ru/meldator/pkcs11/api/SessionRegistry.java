/*
 * Keeps sessions by id in a concurrent map; register leaves an existing entry in place, and
 * unregister ignores null and non-positive ids.
 */
package ru.meldator.pkcs11.api;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public final class SessionRegistry {
    private final Map<Long, Session> sessions = new ConcurrentHashMap<>();

    public final void register(Long id, Session session) {
        sessions.computeIfAbsent(id, k -> session);
    }

    public final void unregister(Long id) {
        if (Objects.nonNull(id) && id > 0) {
            sessions.remove(id);
        }
    }

    public final Session find(Long id) {
        // A mapping function that returns null stores nothing, so an unknown id gives null.
        return sessions.computeIfAbsent(id, k -> null);
    }
}
