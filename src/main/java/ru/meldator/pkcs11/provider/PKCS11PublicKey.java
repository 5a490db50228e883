/*
 * Wraps a token public-key object as a java.security.PublicKey and builds its X.509
 * SubjectPublicKeyInfo encoding for the three GOST R 34.10 key types, computing it on the first
 * getEncoded call and caching it. Signature and digest objects come from the bound session, which
 * is usable only until dispose. dispose closes that session and, for a key built with temporary
 * set to true, first destroys the token object. equals and hashCode work only on the encoded
 * bytes, so two wrappers holding the same key value are equal even if they use different sessions.
 */
package ru.meldator.pkcs11.provider;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.PublicKey;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.asn1.Asn1;
import ru.meldator.asn1.gost.GostR341001PublicKey;
import ru.meldator.asn1.gost.GostR341001PublicKeyParameters;
import ru.meldator.asn1.gost.GostR341012v256PublicKey;
import ru.meldator.asn1.gost.GostR341012v256PublicKeyParameters;
import ru.meldator.asn1.gost.GostR341012v512PublicKey;
import ru.meldator.asn1.gost.GostR341012v512PublicKeyParameters;
import ru.meldator.asn1.x509.AlgorithmIdentifier;
import ru.meldator.asn1.x509.SubjectPublicKeyInfo;
import ru.meldator.common.util.Disposable;
import ru.meldator.oid.GOSTObjectIdentifiers;
import ru.meldator.oid.ObjectIdentifier;
import ru.meldator.oid.TK26ObjectIdentifiers;
import ru.meldator.pkcs11.api.Session;
import ru.meldator.pkcs11.api.algorithms.TokenDigest;
import ru.meldator.pkcs11.api.algorithms.TokenSignature;
import ru.meldator.pkcs11.api.objects.KeyType;
import ru.meldator.pkcs11.api.objects.Mechanism;
import ru.meldator.pkcs11.api.objects.PKCS11ObjectManager;

/**
 * Публичный ключ. Этот класс отвечает за кодировку согласно стандарту. Временные ключи будут удалены при вызове
 * {@link #dispose()}.
 */
@ExcludeObfuscation
public final class PKCS11PublicKey implements PublicKey, Disposable {

    /**
     * Сесия управления публичным ключем
     */
    private Session session;
    /**
     * Ссылка на используемый ключ
     */
    private final ru.meldator.pkcs11.api.objects.PublicKey key;
    /**
     * ASN1 кодировка для ключа
     */
    private byte[] encoded;
    /**
     * Временный ключ или ключ в хранилище. Используется для того, что бы решить удалять ключ из токена или нет
     */
    private final boolean temporary;

    /**
     * @param session - сессия к которой привязан ключ
     * @param key     - используемый ключ;
     */
    public PKCS11PublicKey(Session session, ru.meldator.pkcs11.api.objects.PublicKey key) {
        // The key is marked as not temporary, so dispose will only close the session and leave the
        // object on the token.
        if (session == null) {
            throw new IllegalArgumentException("{session} is null");
        }
        if (key == null) {
            throw new IllegalArgumentException("{key} is null");
        }
        this.session = session;
        this.key = key;
        this.temporary = false;
    }

    /**
     * Флаг {@link #temporary} позволит решить почистить хранилище токена или нет.
     *
     * @param session   - сессия к которой привязан ключ
     * @param key       - используемый ключ;
     * @param temporary - флаг говорящий чистить хранилище токена или нет
     */
    public PKCS11PublicKey(Session session, ru.meldator.pkcs11.api.objects.PublicKey key, boolean temporary) {
        this.session = session;
        this.key = key;
        this.temporary = temporary;
    }

    @Override
    public final String getAlgorithm() {
        return key.getKeyType().getAlgName();
    }

    @Override
    public final String getFormat() {
        return "X.509";
    }

    @Override
    public final byte[] getEncoded() {
        // The encoding is built once from the key value and its type; later calls return the same
        // cached array without asking the token again.
        if (encoded == null) {
            byte[] value = this.key.getValue();
            KeyType keyType = this.key.getKeyType();
            // Only GOST R 34.10-2001 and the 2012 256- and 512-bit key types are encoded. Any
            // other type throws, and because nothing is cached, every later call throws again.
            if (keyType == KeyType.GOSTR3410 || keyType == KeyType.GOSTR3410_256 || keyType == KeyType.GOSTR3410_512) {
                this.encoded = getGost3410Encoded(keyType, value);
            } else {
                throw new IllegalStateException("Unsupported key type: " + keyType);
            }
        }
        return encoded;
    }

    /**
     * @return идентификатор ключа
     */
    public final byte[] getId() {
        return this.key.getId();
    }

    /**
     * @return метка ключа
     */
    public final String getLabel() {
        return this.key.getLabel();
    }


    /**
     * Если передан флаг {@link #temporary}, ключ будет уничтожен. Сесия закрывается в любом случае.
     */
    @Override
    public final void dispose() {
        // The key is destroyed before the session is closed because destroy goes through this
        // session's object manager. Setting the field to null afterwards is the disposed state
        // that getSignature and getDigest check.
        if (this.temporary) {
            PKCS11ObjectManager objectManager = this.session.getObjectManager();
            objectManager.destroy(this.key);
        }
        this.session.close();
        this.session = null;
    }

    /**
     * @param mechanism - алгоритм подписи
     * @return подпись
     */
    public final TokenSignature getSignature(Mechanism mechanism) {
        // A null session means dispose has already run.
        if (this.session == null) {
            throw new IllegalStateException("The key has been disposed or removed from token");
        }
        return this.session.getSignature(mechanism, this.key);
    }

    /**
     * @param mechanism - алгоритм хэширования
     * @return дайджест
     */
    public final TokenDigest getDigest(Mechanism mechanism) {
        if (this.session == null) {
            throw new IllegalStateException("The key has been disposed or removed from the key store");
        }
        return this.session.getDigest(mechanism);
    }

    /**
     * Кодировка ГОСТ ключа в SubjectPublicKeyInfo X.509
     *
     * @param keyType - тип, на текущий момент доступно три варианта:
     *                {@link KeyType#GOSTR3410}, {@link KeyType#GOSTR3410_256}, {@link KeyType#GOSTR3410_512}
     * @param raw     - сырые данные
     * @return кодировку
     */
    private byte[] getGost3410Encoded(KeyType keyType, byte[] raw) {
        try {
            // The parameter set OID is read from the key. It is paired with a fixed digest OID
            // that matches the key type: the CryptoPro GOST R 34.11-94 set for 2001 keys, and the
            // TC26 GOST R 34.11-2012 256 or 512 OID for the 2012 keys.
            ObjectIdentifier oid = this.key.getGost3410ParamSet();
            if (keyType == KeyType.GOSTR3410) {
                GostR341001PublicKey pubKey = new GostR341001PublicKey(raw);
                GostR341001PublicKeyParameters parameters = new GostR341001PublicKeyParameters(oid, GOSTObjectIdentifiers.id_GostR3411_94_CryptoProParamSet);
                // The AlgorithmIdentifier carries the DER encoding of the parameters. The key
                // field carries the encoded key structure built from the raw value, and the whole
                // SubjectPublicKeyInfo is then encoded again.
                SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo(
                        new AlgorithmIdentifier(GOSTObjectIdentifiers.id_GostR3410_2001, Asn1.encode(parameters)),
                        Asn1.encode(pubKey)
                );
                return Asn1.encode(spki);
            } else if (keyType == KeyType.GOSTR3410_256) {
                GostR341012v256PublicKey pubKey = new GostR341012v256PublicKey(raw);
                GostR341012v256PublicKeyParameters parameters = new GostR341012v256PublicKeyParameters(oid, TK26ObjectIdentifiers.id_tc26_gost3411_12_256);
                SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo(
                        new AlgorithmIdentifier(TK26ObjectIdentifiers.id_tc26_gost3410_12_256, Asn1.encode(parameters)),
                        Asn1.encode(pubKey)
                );
                return Asn1.encode(spki);
            } else if (keyType == KeyType.GOSTR3410_512) {
                GostR341012v512PublicKey pubKey = new GostR341012v512PublicKey(raw);
                GostR341012v512PublicKeyParameters parameters = new GostR341012v512PublicKeyParameters(oid, TK26ObjectIdentifiers.id_tc26_gost3411_12_512);
                SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo(
                        new AlgorithmIdentifier(TK26ObjectIdentifiers.id_tc26_gost3410_12_512, Asn1.encode(parameters)),
                        Asn1.encode(pubKey)
                );
                return Asn1.encode(spki);
            } else {
                // This branch is reached only for a key type outside the three handled; getEncoded
                // already rejects those before calling here.
                throw new IllegalArgumentException("Unable to find appropriate OID: " + oid);
            }
        } catch (IOException e) {
            // An IOException from Asn1.encode is rethrown as an unchecked AssertionError, so
            // getEncoded declares no checked exception.
            throw new AssertionError(e);
        }
    }

    @Override
    public final int hashCode() {
        byte[] encoded = this.getEncoded();
        if (encoded == null) {
            return 0;
        }
        // The hash is the array length plus 37 times each unsigned byte. For example, the bytes
        // {1, 255} give 2 + 37 + 9435 = 9474. Byte order does not change the result.
        int hc = encoded.length;
        for (byte b : encoded) {
            hc += (b & 255) * 37;
        }

        return hc;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof PKCS11PublicKey)) {
            return false;
        } else {
            String thisFormat = this.getFormat();
            PKCS11PublicKey that = (PKCS11PublicKey) other;
            // getFormat always returns "X.509", so equality depends only on the encoded bytes,
            // compared with MessageDigest.isEqual. Both sides call getEncoded, which throws for an
            // unsupported key type.
            return thisFormat.equals(that.getFormat()) && MessageDigest.isEqual(this.getEncoded(), that.getEncoded());
        }
    }
}
