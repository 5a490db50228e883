/*
 * Integration tests of tokens, sessions and objects, each run on a provider from TokenFixture with
 * its own module file. They cover a token kept across two module loads that share a storage path,
 * and waiting for and cancelling slot events. They also cover provider clearing, nested logins,
 * the session pool sized by the jcrypto.pkcs11.poolSize system property, iterator removal and
 * login counting across sessions. Every test that sets the pool property clears it in a finally
 * block, so other tests in the same JVM keep the default pool.
 */
package ru.meldator.pkcs11.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import ru.meldator.pkcs11.TokenFixture;
import ru.meldator.pkcs11.ViPNetPKCS11Provider;
import ru.meldator.pkcs11.api.objects.Data;
import ru.meldator.pkcs11.api.objects.PKCS11ObjectIterator;
import ru.meldator.pkcs11.api.objects.SecretKey;
import ru.meldator.pkcs11.exception.PKCS11Exception;
import ru.meldator.pkcs11.exception.PinIncorrectException;

class ModuleTest {

    @Test
    void tokensAndTokenObjectsOutliveTheModuleUnderTheSamePath() throws Exception {
        Path root = Files.createTempDirectory("persist");
        // setPath is static, and both providers below depend on it naming the same directory. That
        // shared path is what lets the second provider see the first one's token and key.
        ViPNetPKCS11Provider.setPath(root.resolve("tokens").toString());
        ViPNetPKCS11Provider first = new ViPNetPKCS11Provider("PKCS11",
                TokenFixture.moduleFile(root.resolve("run1"), "persist.module").toString());
        first.createToken(0, "Kept", TokenFixture.ADMIN);
        first.setActiveTokenByName("Kept");
        first.init(TokenFixture.ADMIN, TokenFixture.PIN);
        Session session = first.getActiveToken().openSession(true);
        session.loginAsUser(TokenFixture.PIN);
        SecretKey key = new SecretKey();
        // setInsideToken(true) makes the key a token object, the kind the second load is expected
        // to find again.
        key.setInsideToken(true);
        key.setLabel("kept key");
        key.setValue(new byte[32]);
        session.getObjectManager().create(key);
        session.logout();
        session.close();

        // the same module file loaded again, as the next process would
        ViPNetPKCS11Provider second = new ViPNetPKCS11Provider("PKCS11",
                TokenFixture.moduleFile(root.resolve("run2"), "persist.module").toString());
        // An equal serial number in slot 0 shows the second load reached the same token, not just
        // a token with the same name.
        assertEquals(first.getSerialNumbers()[0], second.getSerialNumbers()[0]);
        second.setActiveTokenByName("Kept");
        Session again = second.getActiveToken().openSession(false);
        again.loginAsUser(TokenFixture.PIN);
        SecretKey sought = new SecretKey();
        sought.setLabel("kept key");
        PKCS11ObjectIterator<SecretKey> found = again.getObjectManager().find(sought);
        assertTrue(found.hasNext());
        found.close();
        again.logout();
        again.close();
    }

    @Test
    void slotEventsAreWaitedForAndCancelled() throws Exception {
        ViPNetPKCS11Provider provider = TokenFixture.provider();
        PKCS11Module module = provider.getModule();
        // A cancel with no waiter must not spoil the next wait, since the future below still has
        // to return slot 2.
        module.cancelSlotEventWaiting();

        // waitForSlotEvent blocks, so it runs on the common pool while this thread creates a token
        // in slot 2 to wake it.
        CompletableFuture<Slot> created = CompletableFuture.supplyAsync(module::waitForSlotEvent);
        provider.createToken(2, "Event", TokenFixture.ADMIN);
        assertEquals(2, created.get(10, TimeUnit.SECONDS).getId());

        // The one-element array lets the async lambda publish its worker thread to the test
        // thread.
        Thread[] waiter = new Thread[1];
        CompletableFuture<Slot> cancelled = CompletableFuture.supplyAsync(() -> {
            waiter[0] = Thread.currentThread();
            return module.waitForSlotEvent();
        });
        // The test spins until the worker is parked in WAITING, so the cancel below hits a wait
        // already in progress rather than coming before it.
        while (waiter[0] == null || waiter[0].getState() != Thread.State.WAITING) {
            Thread.sleep(5);
        }
        module.cancelSlotEventWaiting();
        // A cancelled wait returns null instead of a slot.
        assertNull(cancelled.get(10, TimeUnit.SECONDS));
    }

    @Test
    void clearRemovesTheServicesAndClosesTheModule() {
        ViPNetPKCS11Provider provider = TokenFixture.providerWithToken();
        // clear removes every service and closes the module, so a later call that needs the module
        // throws PKCS11Exception.
        provider.clear();
        assertTrue(provider.getServices().isEmpty());
        assertThrows(PKCS11Exception.class, provider::getTokens);
    }

    @Test
    void userLoginsNestAndPooledSessionsAreReused() {
        ViPNetPKCS11Provider provider = TokenFixture.providerWithToken();
        Token token = provider.getActiveToken();
        Session session = token.openSession(true);
        session.loginAsUser(TokenFixture.PIN);
        // Logins on one session nest: after two logins the first logout still leaves the user
        // state, and only the second reaches public.
        session.loginAsUser(TokenFixture.PIN);
        session.logout();
        assertEquals(SessionState.RW_USER_FUNCTIONS, session.getState());
        session.logout();
        assertEquals(SessionState.RW_PUBLIC_SESSION, session.getState());
        session.close();

        // Pool size 2 applies only to the sessions opened inside this try block.
        System.setProperty("jcrypto.pkcs11.poolSize", "2");
        try {
            Session first = token.openSession(false);
            // openSession(false) still yields a read-write session here.
            assertTrue(first.isReadWrite());
            first.close();
            Session second = token.openSession(false);
            Session third = token.openSession(false);
            // The closed session comes back from the pool: the third open returns the very object
            // that first was, while second holds another one.
            assertSame(first, third);
            second.close();
        } finally {
            System.clearProperty("jcrypto.pkcs11.poolSize");
        }
    }

    @Test
    void aPoolGivesBackThePlaceOfASessionThatCannotOpenAndClosesIdleSessions() {
        ViPNetPKCS11Provider provider = TokenFixture.providerWithToken();
        Token token = provider.getActiveToken();
        System.setProperty("jcrypto.pkcs11.poolSize", "1");
        try {
            // With one pool place, opening and closing leaves an idle pooled session still counted
            // by the token.
            token.openSession(false).close();
            int open = TokenFixture.sessions(provider);
            // closeAllSessions closes that idle session, so the token's count drops by exactly
            // one.
            token.closeAllSessions();
            assertEquals(open - 1, TokenFixture.sessions(provider));
            provider.removeToken(0);
            // With no token in slot 0 the open fails, and the pool has to release the place the
            // attempt took.
            assertThrows(PKCS11Exception.class, () -> token.openSession(false));
            provider.createToken(0, "Token", TokenFixture.ADMIN);
            // The only pool place must be free again, or this open would not finish within 10
            // seconds.
            assertTimeoutPreemptively(Duration.ofSeconds(10), () -> token.openSession(false).close());
        } finally {
            System.clearProperty("jcrypto.pkcs11.poolSize");
        }
    }

    @Test
    void removeDestroysTheObjectLastReturnedAndAFoundObjectServesAsPrototype() {
        Session session = TokenFixture.providerWithToken().getActiveToken().openSession(true);
        for (String label : new String[] {"first", "second"}) {
            Data data = new Data();
            data.setLabel(label);
            session.getObjectManager().create(data);
        }
        // An empty Data prototype matches both objects, in an order the test does not assume, so
        // labels are compared rather than expected.
        PKCS11ObjectIterator<Data> found = session.getObjectManager().find(new Data());
        String removed = found.next().getLabel();
        // remove destroys the object last returned by next.
        found.remove();
        found.close();
        found = session.getObjectManager().find(new Data());
        Data kept = found.next();
        assertNotEquals(removed, kept.getLabel());
        assertFalse(found.hasNext());
        found.close();
        // A found object itself serves as a prototype and matches its own stored object.
        found = session.getObjectManager().find(kept);
        assertTrue(found.hasNext());
        found.close();
    }

    @Test
    void aFailedUserLoginIsNotCounted() {
        Session session = TokenFixture.providerWithToken().getActiveToken().openSession(true);
        // A wrong PIN throws PinIncorrectException. Because one logout afterwards returns the
        // session to public state, the failed attempt did not add to the nesting count.
        assertThrows(PinIncorrectException.class, () -> session.loginAsUser("00000000".toCharArray()));
        session.loginAsUser(TokenFixture.PIN);
        session.logout();
        assertEquals(SessionState.RW_PUBLIC_SESSION, session.getState());
    }

    @Test
    void aUserLoginAfterAnAdministratorsLogoutKeepsAnotherSessionsLogin() {
        Token token = TokenFixture.providerWithToken().getActiveToken();
        Session administrator = token.openSession(true);
        administrator.loginAsAdministrator(TokenFixture.ADMIN);
        administrator.logout();
        Session caller = token.openSession(true);
        caller.loginAsUser(TokenFixture.PIN);
        // This user login is nested on the caller's login to the same token, so its logout must
        // not drop the caller out of the user state.
        administrator.loginAsUser(TokenFixture.PIN);
        administrator.logout();
        assertEquals(SessionState.RW_USER_FUNCTIONS, caller.getState());
    }
}
