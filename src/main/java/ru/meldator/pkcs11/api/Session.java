/*
 * Declares the operations on an open PKCS#11 session: reading its state and device error code, PIN
 * management and login or logout as user or administrator, and access to objects. It also hands
 * out factories for digest, cipher, signature, key generation and key derivation bound to a
 * mechanism or key. close ends the session. Extending Cloneable and declaring clone as a public
 * method returning Session makes every implementation expose a public clone.
 */
package ru.meldator.pkcs11.api;

import ru.meldator.annotations.ExcludeObfuscation;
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

@ExcludeObfuscation
public interface Session extends Cloneable
{

    /**
     * Returns one of the PKCS#11 session states listed in SessionState.
     */
    public abstract SessionState getState() throws PKCS11Exception;

    public abstract long getDeviceErrorCode() throws PKCS11Exception;

    public abstract boolean isReadWrite();

    public abstract void initPIN(char[] pin) throws PKCS11Exception;

    public abstract void setPIN(char[] oldPin, char[] newPin) throws PKCS11Exception;

    public abstract void loginAsAdministrator(char[] pin) throws PKCS11Exception;

    public abstract void loginAsUser(char[] pin) throws PKCS11Exception;

    public abstract void logout() throws PKCS11Exception;

    public abstract PKCS11ObjectManager getObjectManager();

    public abstract TokenDigest getDigest(Mechanism mechanism) throws PKCS11Exception;

    public abstract TokenCipher getCipher(Mechanism mechanism) throws PKCS11Exception;

    public abstract TokenSignature getSignature(Mechanism mechanism, PrivateKey privateKey) throws PKCS11Exception;

    public abstract TokenKeyPairGenerator getKeyPairGenerator() throws PKCS11Exception;

    public abstract TokenKeyGenerator getKeyGenerator() throws PKCS11Exception;

    public abstract TokenSignature getSignature(Mechanism mechanism,PublicKey publicKey) throws PKCS11Exception;
    
    public abstract TokenSignature getSignature(Mechanism mechanism,SecretKey secretKey) throws PKCS11Exception;

    public abstract TokenSignature getSignVerify(Mechanism mechanism,SecretKey secretKey) throws PKCS11Exception;

    public abstract KeyDerivator getKeyDerivator(Key key) throws PKCS11Exception;
    
    public abstract void close() throws PKCS11Exception;

    Session clone() throws CloneNotSupportedException;
}
