/*
 * Wraps another Session, forwards every call to it unchanged, and adds one piece of state: whether
 * a login made through this wrapper succeeded. The two login methods set that flag. logout() reads
 * and clears it, and only then reaches the wrapped session. clone() carries the flag over to the
 * copy. A caller can therefore log in and log out through this object without ending a login that
 * other code made on the same token.
 */
package ru.meldator.pkcs11.provider;

import ru.meldator.pkcs11.api.Session;
import ru.meldator.pkcs11.api.SessionState;
import ru.meldator.pkcs11.api.algorithms.TokenCipher;
import ru.meldator.pkcs11.api.algorithms.TokenDigest;
import ru.meldator.pkcs11.api.algorithms.TokenKeyGenerator;
import ru.meldator.pkcs11.api.algorithms.TokenKeyPairGenerator;
import ru.meldator.pkcs11.api.algorithms.TokenSignature;
import ru.meldator.pkcs11.api.objects.Key;
import ru.meldator.pkcs11.api.objects.Mechanism;
import ru.meldator.pkcs11.api.objects.PKCS11ObjectManager;
import ru.meldator.pkcs11.api.objects.PrivateKey;
import ru.meldator.pkcs11.api.objects.PublicKey;
import ru.meldator.pkcs11.api.objects.SecretKey;
import ru.meldator.pkcs11.exception.PKCS11Exception;
import ru.meldator.pkcs11.exception.UserAlreadyLoggedInException;
import ru.meldator.pkcs11.provider.keyStore.objects.KeyDerivator;

/**
 * Сессия токена, запоминающая, выполнялся ли вход через неё, чтобы выходить только в этом случае
 */
public final class LoginTrackingSession implements Session {
    /**
     * The wrapped session; every method delegates here, and the wrapper keeps no other token
     * state.
     */
    private final Session session;
    /**
     * Starts false and becomes true only when a login call on the wrapped session returns
     * normally; it stays false when the token answers that the user is already logged in.
     */
    private boolean loggedIn;

    public LoginTrackingSession(Session session) {
        this.session = session;
    }

    @Override
    public final SessionState getState() throws PKCS11Exception {
        return session.getState();
    }

    @Override
    public final long getDeviceErrorCode() throws PKCS11Exception {
        return session.getDeviceErrorCode();
    }

    @Override
    public final boolean isReadWrite() {
        return session.isReadWrite();
    }

    @Override
    public final void initPIN(char[] newPIN) throws PKCS11Exception {
        session.initPIN(newPIN);
    }

    @Override
    public final void setPIN(char[] oldPIN, char[] newPIN) throws PKCS11Exception {
        session.setPIN(oldPIN, newPIN);
    }

    @Override
    public final void loginAsAdministrator(char[] pin) throws PKCS11Exception {
        // An already-logged-in answer is swallowed without setting the flag, so logout() will not
        // end that earlier login; any other PKCS11Exception propagates and leaves the flag as it
        // was.
        try {
            session.loginAsAdministrator(pin);
            loggedIn = true;
        } catch (UserAlreadyLoggedInException ignored) {}
    }

    @Override
    public final void loginAsUser(char[] pin) throws PKCS11Exception {
        // A null PIN makes this a no-op: no login is attempted and the flag does not change.
        if (pin != null) {
            try {
                session.loginAsUser(pin);
                loggedIn = true;
            } catch (UserAlreadyLoggedInException ignored) {}
        }
    }

    @Override
    public final void logout() throws PKCS11Exception {
        // The flag is cleared, so a second logout() leaves the session alone.
        if (loggedIn) {
            // If the wrapped logout throws, the flag stays true and a later logout() tries again.
            session.logout();
            loggedIn = false;
        }
    }

    @Override
    public final PKCS11ObjectManager getObjectManager() {
        return session.getObjectManager();
    }

    @Override
    public final TokenDigest getDigest(Mechanism mechanism) throws PKCS11Exception {
        return session.getDigest(mechanism);
    }

    @Override
    public final TokenCipher getCipher(Mechanism mechanism) throws PKCS11Exception {
        return session.getCipher(mechanism);
    }

    @Override
    public final TokenSignature getSignature(Mechanism mechanism, PrivateKey key) throws PKCS11Exception {
        return session.getSignature(mechanism, key);
    }

    @Override
    public final TokenKeyPairGenerator getKeyPairGenerator() throws PKCS11Exception {
        return session.getKeyPairGenerator();
    }

    @Override
    public final TokenKeyGenerator getKeyGenerator() throws PKCS11Exception {
        return session.getKeyGenerator();
    }

    @Override
    public final TokenSignature getSignature(Mechanism mechanism, PublicKey key) throws PKCS11Exception {
        return session.getSignature(mechanism, key);
    }

    @Override
    public final TokenSignature getSignature(Mechanism mechanism, SecretKey key) throws PKCS11Exception {
        return session.getSignature(mechanism, key);
    }

    @Override
    public final TokenSignature getSignVerify(Mechanism mechanism, SecretKey key) throws PKCS11Exception {
        return session.getSignVerify(mechanism, key);
    }

    @Override
    public final KeyDerivator getKeyDerivator(Key baseKey) throws PKCS11Exception {
        return session.getKeyDerivator(baseKey);
    }

    /**
     * Closing only delegates; it neither logs out nor clears the flag.
     */
    @Override
    public final void close() throws PKCS11Exception {
        session.close();
    }

    @Override
    public final Session clone() throws CloneNotSupportedException {
        // The wrapped session is cloned first and the copy gets the current flag, so if this
        // wrapper had logged in, logout() on either object reaches its own session.
        Session session = this.session.clone();
        LoginTrackingSession copy = new LoginTrackingSession(session);
        copy.loggedIn = loggedIn;
        return copy;
    }
}
