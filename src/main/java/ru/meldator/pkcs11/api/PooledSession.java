/*
 * Lends out one NativeSession from a SessionPool behind the Session interface. Every operation
 * goes straight to that session, with three exceptions. close hands it back to the pool instead of
 * closing it, clone is refused, and isReadWrite answers true without asking the session. The pool
 * reaches the wrapped session through getSession when it closes everything.
 */
package ru.meldator.pkcs11.api;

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
import ru.meldator.pkcs11.provider.keyStore.objects.KeyDerivator;

final class PooledSession implements Session {
    private final SessionPool pool;
    /**
     * Stays open for the pool's life and is shared by successive borrowers, so login state left on
     * it carries over to the next borrower.
     */
    private final NativeSession session;

    PooledSession(SessionPool pool, NativeSession session) {
        this.pool = pool;
        this.session = session;
    }

    @Override
    public final SessionState getState() throws PKCS11Exception {
        return this.session.getState();
    }

    @Override
    public final long getDeviceErrorCode() throws PKCS11Exception {
        return this.session.getDeviceErrorCode();
    }

    @Override
    public final boolean isReadWrite() {
        return true;
    }

    @Override
    public final void initPIN(char[] pin) throws PKCS11Exception {
        this.session.initPIN(pin);
    }

    @Override
    public final void setPIN(char[] oldPin, char[] newPin) throws PKCS11Exception {
        this.session.setPIN(oldPin, newPin);
    }

    @Override
    public final void loginAsAdministrator(char[] pin) throws PKCS11Exception {
        // Logins reach the shared session and outlast the borrow, since close does not log out.
        this.session.loginAsAdministrator(pin);
    }

    @Override
    public final void loginAsUser(char[] pin) throws PKCS11Exception {
        this.session.loginAsUser(pin);
    }

    @Override
    public final void logout() throws PKCS11Exception {
        this.session.logout();
    }

    @Override
    public final PKCS11ObjectManager getObjectManager() {
        return this.session.getObjectManager();
    }

    @Override
    public final TokenDigest getDigest(Mechanism mechanism) throws PKCS11Exception {
        return this.session.getDigest(mechanism);
    }

    @Override
    public final TokenCipher getCipher(Mechanism mechanism) throws PKCS11Exception {
        return this.session.getCipher(mechanism);
    }

    @Override
    public final TokenSignature getSignature(Mechanism mechanism, PrivateKey privateKey) throws PKCS11Exception {
        return this.session.getSignature(mechanism, privateKey);
    }

    @Override
    public final TokenKeyPairGenerator getKeyPairGenerator() throws PKCS11Exception {
        return this.session.getKeyPairGenerator();
    }

    @Override
    public final TokenKeyGenerator getKeyGenerator() throws PKCS11Exception {
        return this.session.getKeyGenerator();
    }

    @Override
    public final TokenSignature getSignature(Mechanism mechanism, PublicKey publicKey) throws PKCS11Exception {
        return this.session.getSignature(mechanism, publicKey);
    }

    @Override
    public final TokenSignature getSignature(Mechanism mechanism, SecretKey secretKey) throws PKCS11Exception {
        return this.session.getSignature(mechanism, secretKey);
    }

    @Override
    public final TokenSignature getSignVerify(Mechanism mechanism, SecretKey secretKey) throws PKCS11Exception {
        return this.session.getSignVerify(mechanism, secretKey);
    }

    @Override
    public final KeyDerivator getKeyDerivator(Key baseKey) throws PKCS11Exception {
        return this.session.getKeyDerivator(baseKey);
    }

    @Override
    public final void close() throws PKCS11Exception {
        // Returns the session to the pool's idle queue. checkIn takes it only when the calling
        // thread is the one that checked it out; otherwise the call does nothing and the native
        // session stays open.
        this.pool.checkIn(this);
    }

    @Override
    public final Session clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Used by SessionPool.closeAll to close the native session directly, without going through
     * checkIn.
     */
    final NativeSession getSession() {
        return this.session;
    }
}
