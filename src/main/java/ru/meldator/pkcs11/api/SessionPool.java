/*
 * Lends a bounded number of sessions on one token. The first capacity checkouts each open a new
 * native session; later ones wait on the idle queue until some session is checked in. Each
 * checked-out session is recorded under the borrowing thread in a weak map, and checkIn moves it
 * back to the idle queue only from that thread. closeAll closes both the recorded and the idle
 * sessions.
 */
package ru.meldator.pkcs11.api;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import ru.meldator.pkcs11.exception.GeneralErrorException;
import ru.meldator.pkcs11.exception.PKCS11Exception;

final class SessionPool {
    private final Token token;
    private final int capacity;
    /**
     * Counts checkout calls that may open a session; checkIn never lowers it, so once it reaches
     * capacity every later checkout draws from idle.
     */
    private final AtomicInteger openCount;
    /**
     * Holds at most capacity sessions, as many as checkOut can open.
     */
    private final ArrayBlockingQueue<PooledSession> idle;
    private final ReentrantLock lock;
    /**
     * Weak keys let a finished thread's entry drop out once the thread object is collected.
     */
    private final WeakHashMap<Thread, Set<PooledSession>> sessionsByThread;

    public SessionPool(Token token, int capacity) {
        this.token = token;
        this.capacity = capacity;
        this.idle = new ArrayBlockingQueue<>(capacity);
        this.lock = new ReentrantLock();
        this.sessionsByThread = new WeakHashMap<>();
        this.openCount = new AtomicInteger(0);
    }

    final PooledSession checkOut() throws PKCS11Exception {
        try {
            // Reading and incrementing in one atomic step means no two callers get the same place:
            // with capacity 2, the calls that see 0 and 1 open sessions and the third, seeing 2,
            // waits for an idle one.
            if (openCount.getAndIncrement() < capacity) {
                final NativeSession session;
                try {
                    session = token.openTokenSession(true);
                } catch (RuntimeException e) {
                    // The place is given back when no session could be opened for it.
                    openCount.decrementAndGet();
                    throw e;
                }

                final Set<PooledSession> sessions = sessionsFor(Thread.currentThread());
                final PooledSession pooledSession = new PooledSession(this, session);
                sessions.add(pooledSession);
                return pooledSession;
            } else {
                // Blocks until another session is checked in; an interrupt becomes a
                // GeneralErrorException.
                final PooledSession pooledSession = idle.take();
                final Set<PooledSession> sessions = sessionsFor(Thread.currentThread());
                sessions.add(pooledSession);
                return pooledSession;
            }
        } catch (InterruptedException e) {
            throw new GeneralErrorException("Unable to check out session from session pool", e);
        }
    }

    final void checkIn(PooledSession session) throws PKCS11Exception {
        try {
            final Set<PooledSession> sessions = sessionsFor(Thread.currentThread());
            // A session not recorded for this thread, such as one checked out by another thread or
            // already checked in, is ignored, so closing twice cannot queue it twice.
            if (sessions.contains(session)) {
                sessions.remove(session);
                idle.put(session);
            }
        } catch (InterruptedException e) {
            throw new GeneralErrorException("Unable to check in session to session pool", e);
        }
    }

    /**
     * Closes the sessions recorded as checked out and the idle ones. Entries for collected threads
     * have dropped out of the weak map.
     */
    final void closeAll() throws PKCS11Exception {
        lock.lock();
        try {
            final Iterator<Map.Entry<Thread, Set<PooledSession>>> iterator = sessionsByThread.entrySet().iterator();
            while (iterator.hasNext()) {
                for (final PooledSession session : iterator.next().getValue()) {
                    session.getSession().close();
                }
            }
            // Neither the map nor the queue is cleared, so the sessions stay listed; closing the
            // same NativeSession again makes no native call because of its closed flag.
            for (final PooledSession session : idle) {
                session.getSession().close();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * The lock guards the WeakHashMap, which is not thread-safe; the returned set is a concurrent
     * one, as closeAll walks it while its thread changes it.
     */
    private Set<PooledSession> sessionsFor(Thread thread) {
        lock.lock();
        try {
            return sessionsByThread.computeIfAbsent(thread, key -> ConcurrentHashMap.newKeySet());
        } finally {
            lock.unlock();
        }
    }
}
