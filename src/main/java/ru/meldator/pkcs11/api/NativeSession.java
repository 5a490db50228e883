/*
 * Wraps one native PKCS#11 session opened on a slot through SessionAdapterWrapper; every native
 * call takes the shared sessionBuffer and the session handle. User logins are counted by
 * loginDepth, so nested loginAsUser and logout pairs reach the token only at the outermost level.
 * A user who was already logged in when counting started is never logged out by them. After a
 * successful login the PIN is kept as per-character offsets against sessionBuffer's contents, so
 * clone can open a second session on the same slot and log it in again. Session state is read
 * fresh from the token on each query, and each getX method builds a new helper bound to the same
 * buffer and handle.
 */
package ru.meldator.pkcs11.api;

import java.nio.ByteBuffer;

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
import ru.meldator.pkcs11.jni.SessionAdapterWrapper;
import ru.meldator.pkcs11.provider.keyStore.objects.KeyDerivator;

public final class NativeSession implements Session {
    private final boolean readWrite;
    private final long slotId;
    private final long sessionHandle;
    private final SessionAdapterWrapper adapter;
    /**
     * Passed to every native call, and also read from its start by scramblePin and clone, which
     * rewind it.
     */
    private final ByteBuffer sessionBuffer;
    private SessionState state;
    private long deviceErrorCode;
    /**
     * Number of unmatched loginAsUser calls; the native logout runs only when a logout brings it
     * back to zero.
     */
    private int loginDepth;
    /**
     * True when a user login was already in effect at depth zero, or when passed in as true;
     * logoutSession then leaves the token logged in when the depth returns to zero.
     */
    private boolean userLoggedIn;
    /**
     * Each PIN character plus the char read from sessionBuffer at the same index; null until a
     * login succeeds, and again after an administrator logout.
     */
    private int[] pinOffsets;
    private UserType loginType;
    private boolean closed;

    NativeSession(int loginDepth, boolean userLoggedIn, ByteBuffer buffer, long slotId, boolean readWrite)
            throws PKCS11Exception {
        this.loginDepth = loginDepth;
        this.userLoggedIn = userLoggedIn;
        this.adapter = new SessionAdapterWrapper();
        this.sessionBuffer = buffer;
        this.slotId = slotId;
        // 6 = CKF_SERIAL_SESSION | CKF_RW_SESSION, 4 = CKF_SERIAL_SESSION
        sessionHandle = this.adapter.openSession(buffer, slotId, readWrite ? 6 : 4);
        this.readWrite = readWrite;
    }

    @Override
    public final SessionState getState() throws PKCS11Exception {
        // Reloads session info from the token, so the answer is never a cached one.
        refreshState();
        return state;
    }

    @Override
    public final long getDeviceErrorCode() throws PKCS11Exception {
        refreshState();
        return deviceErrorCode;
    }

    @Override
    public final boolean isReadWrite() {
        return readWrite;
    }

    @Override
    public final void initPIN(char[] pin) throws PKCS11Exception {
        // Sized for pin.length elements of CK_UTF8CHAR; the count passed to the token is the char
        // count.
        NativeBuffer pinBuffer = NativeBuffer.create(CkDataType.CK_UTF8CHAR, pin.length);
        try {
            pinBuffer.writeChars(CkDataType.CK_UTF8CHAR, pin);
            adapter.initWithPIN(sessionBuffer, sessionHandle, pinBuffer.getBuffer(), pin.length);
        } finally {
            pinBuffer.free();
        }
    }

    @Override
    public final void setPIN(char[] oldPin, char[] newPin) throws PKCS11Exception {
        // The nested try blocks free each PIN buffer even when allocating the other one or the
        // native call fails.
        NativeBuffer oldPinBuffer = NativeBuffer.create(CkDataType.CK_UTF8CHAR, oldPin.length);
        try {
            oldPinBuffer.writeChars(CkDataType.CK_UTF8CHAR, oldPin);
            NativeBuffer newPinBuffer = NativeBuffer.create(CkDataType.CK_UTF8CHAR, newPin.length);
            try {
                newPinBuffer.writeChars(CkDataType.CK_UTF8CHAR, newPin);
                adapter.setPIN(sessionBuffer, sessionHandle, oldPinBuffer.getBuffer(), oldPin.length, newPinBuffer.getBuffer(), newPin.length);
            } finally {
                newPinBuffer.free();
            }
        } finally {
            oldPinBuffer.free();
        }
    }

    @Override
    public final void loginAsAdministrator(char[] pin) throws PKCS11Exception {
        loginAs(pin, UserType.SO);
    }

    @Override
    public final void loginAsUser(char[] pin) throws PKCS11Exception {
        loginAs(pin, UserType.USER);
    }

    @Override
    public final void logout() throws PKCS11Exception {
        logoutSession();
    }

    @Override
    public final PKCS11ObjectManager getObjectManager() {
        // A new manager on each call, bound to this session's buffer and handle; the getters below
        // do the same for their helpers.
        return new PKCS11ObjectManager(sessionBuffer, sessionHandle);
    }

    @Override
    public final TokenDigest getDigest(Mechanism mechanism) throws PKCS11Exception {
        return new TokenDigest(sessionBuffer, sessionHandle, mechanism);
    }

    @Override
    public final TokenCipher getCipher(Mechanism mechanism) throws PKCS11Exception {
        return new TokenCipher(sessionBuffer, sessionHandle, mechanism);
    }

    @Override
    public final TokenSignature getSignature(Mechanism mechanism, PrivateKey privateKey) throws PKCS11Exception {
        return new TokenSignature(sessionBuffer, sessionHandle, mechanism, privateKey);
    }

    @Override
    public final TokenKeyPairGenerator getKeyPairGenerator() throws PKCS11Exception {
        return new TokenKeyPairGenerator(sessionBuffer, sessionHandle);
    }

    @Override
    public final TokenKeyGenerator getKeyGenerator() throws PKCS11Exception {
        return new TokenKeyGenerator(sessionBuffer, sessionHandle);
    }

    @Override
    public final TokenSignature getSignature(Mechanism mechanism, PublicKey publicKey) throws PKCS11Exception {
        return new TokenSignature(sessionBuffer, sessionHandle, mechanism, publicKey);
    }

    @Override
    public final TokenSignature getSignature(Mechanism mechanism, SecretKey secretKey) throws PKCS11Exception {
        return new TokenSignature(true, sessionBuffer, sessionHandle, mechanism, secretKey);
    }

    @Override
    public final TokenSignature getSignVerify(Mechanism mechanism, SecretKey secretKey) throws PKCS11Exception {
        return new TokenSignature(false, sessionBuffer, sessionHandle, mechanism, secretKey);
    }

    @Override
    public final KeyDerivator getKeyDerivator(Key baseKey) throws PKCS11Exception {
        return new KeyDerivator(sessionBuffer, sessionHandle, baseKey);
    }

    @Override
    public final synchronized void close() throws PKCS11Exception {
        // The closed flag, checked under the lock, keeps the native close to one call however
        // often close runs.
        if (!closed) {
            adapter.closeSession(sessionBuffer, sessionHandle);
            closed = true;
        }
    }

    @Override
    public final Session clone() throws CloneNotSupportedException {
        // The clone opens its own native session on the same slot, with the same mode and login
        // counters.
        final Session clone = new NativeSession(loginDepth, userLoggedIn, sessionBuffer, slotId, readWrite);
        if (pinOffsets != null) {
            final char[] pinBuffer = new char[pinOffsets.length];
            // Decoding starts from the buffer's first char, as scramblePin did, so each offset is
            // paired with the same char: offset 102 with buffer char 5 gives back PIN char 97.
            sessionBuffer.rewind();
            for (int i = 0; i < pinOffsets.length; i++) {
                final int pinOffset = pinOffsets[i];
                pinBuffer[i] = (char) (pinOffset - sessionBuffer.getChar());
            }
            // Logs the clone in as the same user type this PIN was last used for.
            if (loginType == UserType.SO) {
                clone.loginAsAdministrator(pinBuffer);
            } else {
                clone.loginAsUser(pinBuffer);
            }
        }
        return clone;
    }

    private void refreshState() throws PKCS11Exception {
        // The CK_SESSION_INFO fields are read in their order of slot id, state, flags and device
        // error; the slot id and flags are read only to move past them.
        NativeBuffer buffer = NativeBuffer.create(CkDataType.CK_SESSION_INFO);
        try {
            adapter.loadSessionInfo(sessionBuffer, sessionHandle, buffer.getBuffer());

            buffer.readValue(CkDataType.CK_SLOT_ID);
            state = SessionState.getState((int) buffer.readValue(CkDataType.CK_STATE));
            buffer.readValue(CkDataType.CK_FLAGS);
            deviceErrorCode = buffer.readValue(CkDataType.CK_ULONG);
        } finally {
            buffer.free();
        }
    }

    private synchronized void loginAs(char[] pin, UserType type) throws PKCS11Exception {
        // Administrator logins go straight to the token and leave loginDepth untouched.
        if (type == UserType.SO) {
            login(pin, UserType.SO);
        } else {
            // The depth increases only once the user is logged in, so a failed login leaves it.
            final int currentDepth = loginDepth;
            // A user already logged in on the token is not logged in again; if that is seen at
            // depth 0, userLoggedIn records that the login came first, so the outermost logout
            // keeps it.
            SessionState state = getState();
            if (state == SessionState.RO_USER_FUNCTIONS || state == SessionState.RW_USER_FUNCTIONS) {
                if (currentDepth == 0) {
                    userLoggedIn = true;
                }
            } else {
                login(pin, UserType.USER);
            }
            loginDepth++;
        }
    }

    private synchronized void logoutSession() throws PKCS11Exception {
        // The SO branch logs out at once, ignoring loginDepth.
        if (loginType == UserType.SO) {
            adapter.logout(sessionBuffer, sessionHandle);
            // The session is no longer logged in, so later logins and clones start afresh.
            loginType = null;
            pinOffsets = null;
        } else {
            // Only a session in a user state has a login to count down.
            SessionState state = getState();
            if (state == SessionState.RO_USER_FUNCTIONS || state == SessionState.RW_USER_FUNCTIONS) {
                loginDepth--;
                if (loginDepth == 0) {
                    // The user was logged in before counting began, so the token login is kept.
                    if (userLoggedIn) {
                        return;
                    }
                    adapter.logout(sessionBuffer, sessionHandle);
                }
            } else {
                // Reports a logout without a matching login by printing a stack trace; nothing is
                // thrown and the depth is unchanged.
                new RuntimeException("Logout has already been called").printStackTrace();
            }
        }
    }

    private void login(char[] pin, UserType userType) throws PKCS11Exception {
        NativeBuffer buffer = NativeBuffer.create(CkDataType.CK_UTF8CHAR, pin.length);
        try {
            buffer.writeChars(CkDataType.CK_UTF8CHAR, pin);

            adapter.login(sessionBuffer, sessionHandle, userType.code, buffer.getBuffer(), pin.length);
            // The PIN offsets and type are stored only after the token accepted the PIN, so a
            // failed login keeps the previous values.
            this.pinOffsets = scramblePin(pin);
            this.loginType = userType;
        } finally {
            buffer.free();
        }
    }

    /**
     * Adds to each PIN char the char read from sessionBuffer at the same index from its start: PIN
     * char 97 with buffer char 5 is kept as 102. It reads two bytes per PIN char, so the buffer
     * must hold at least twice the PIN length in bytes.
     */
    private int[] scramblePin(char[] pin) {
        final int[] pinOffsets = new int[pin.length];
        sessionBuffer.rewind();
        for (int i = 0; i < pin.length; i++) {
            pinOffsets[i] = pin[i] + sessionBuffer.getChar();
        }
        return pinOffsets;
    }

    enum UserType {
        SO(0),
        USER(1);

        /**
         * The number passed as the user type to the native login.
         */
        final int code;

        UserType(int value) {
            this.code = value;
        }
    }
}
