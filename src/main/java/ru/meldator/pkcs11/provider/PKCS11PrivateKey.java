package ru.meldator.pkcs11.provider;

import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Objects;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.common.util.Disposable;
import ru.meldator.oid.ObjectIdentifier;
import ru.meldator.pkcs11.ServiceFactory;
import ru.meldator.pkcs11.api.Session;
import ru.meldator.pkcs11.api.Token;
import ru.meldator.pkcs11.api.algorithms.TokenDigest;
import ru.meldator.pkcs11.api.algorithms.TokenSignature;
import ru.meldator.pkcs11.api.objects.Certificate;
import ru.meldator.pkcs11.api.objects.CertificateType;
import ru.meldator.pkcs11.api.objects.KeyType;
import ru.meldator.pkcs11.api.objects.Mechanism;
import ru.meldator.pkcs11.api.objects.MechanismType;
import ru.meldator.pkcs11.api.objects.PKCS11ObjectIterator;
import ru.meldator.pkcs11.api.objects.PKCS11ObjectManager;
import ru.meldator.pkcs11.api.objects.PublicKey;
import ru.meldator.pkcs11.provider.keyStore.objects.KeyDerivator;

/**
 * Реализация закрытого ключа. Гарантируется, что этот класс не будет обфусковатся.
 */
@ExcludeObfuscation
public final class PKCS11PrivateKey implements PrivateKey, Disposable {

    private Token token;
    /**
     * Сесия управления закрытым ключем
     */
    private Session session;
    /**
     * Ссыслака на закрытый ключ
     */
    private ru.meldator.pkcs11.api.objects.PrivateKey key;

    /**
     * @param session - сессия к которой привязан ключ.
     * @param key     - используемый закрытый ключ.
     */
    public PKCS11PrivateKey(Token token, Session session, ru.meldator.pkcs11.api.objects.PrivateKey key) {
        if (session == null) {
            throw new IllegalArgumentException("{session} is null");
        }
        if (key == null) {
            throw new IllegalArgumentException("{key} is null");
        }
        this.token = token;
        this.session = session;
        this.key = key;
    }

    @Override
    public final String getAlgorithm() {
        return this.key.getKeyType().getAlgName();
    }

    @Override
    public final String getFormat() {
        // A key marked sensitive or not extractable has no exportable value, so the format is
        // null; getEncoded, equals and hashCode all depend on this rule.
        return this.key.isSensitive() || !this.key.isExtractable() ? null : "PKCS#8";
    }

    @Override
    public final byte[] getEncoded() {
        // Returns null exactly when getFormat() is null, so the token is asked for the value only
        // when the key can be exported.
        return this.getFormat() == null ? null : this.key.getValue();
    }

    /**
     * Получение подписи по механизму
     *
     * @param mechanism - алгоритм подписи
     * @return подпись
     */
    public final TokenSignature getSignature(Mechanism mechanism) {
        // A null session is the disposed state set by dispose(); operations that need the token
        // check it first.
        if (this.session == null) {
            throw new IllegalStateException("The key has been disposed or removed from the key store");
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
     * Получение дайвирации ключа
     *
     * @return дайвиратор
     */
    public final KeyDerivator getKeyDerivator() {
        if (this.session == null) {
            throw new IllegalStateException("The key has been disposed or removed from the key store");
        }
        return this.session.getKeyDerivator(this.key);
    }

    /**
     * Если ключ уже находится в токене, обновляет его идентификатор и метку.
     * Иначе создаст копию ключа(все остальное оставив без изменений)
     * с флагом {@code true} для {@link ru.meldator.pkcs11.api.objects.PrivateKey#setInsideToken(boolean)}
     * <b>и удалит текущий ключ</b>.
     *
     * @param id    - идентификатор для нового ключа
     * @param label - метка для нового ключ, если {@code null} метка останется прежней
     */
    public final void store(byte[] id, String label) {
        ru.meldator.pkcs11.api.objects.PrivateKey key;
        // A key already on the token is updated in place; otherwise a token copy is made and the
        // session object is destroyed.
        if (this.key.isInsideToken()) {
            this.key.setId(id);
            if (Objects.nonNull(label)) {
                this.key.setLabel(label);
            }
            return;
        } else {
            PKCS11ObjectManager objectManager = session.getObjectManager();
            key = new ru.meldator.pkcs11.api.objects.PrivateKey();
            key.setInsideToken(true);
            key.setId(id);
            if (Objects.nonNull(label)) {
                key.setLabel(label);
            }
            // The copy must succeed before the destroy call, so a failed copy leaves the original
            // key in place.
            key = objectManager.copy(this.key, key);
            objectManager.destroy(this.key);
        }
        // Only reached from the copy branch; from here on the wrapper refers to the new token
        // object's handle.
        this.key = key;
    }

    /**
     * Попытка получения публичного ключа из токена
     *
     * @return публичный ключ
     * @see ServiceFactory.ServiceBuilder#findPublicKey(KeyType, PublicKey, Session)
     */
    public final PKCS11PublicKey getPublicKey() {
        // The public key is looked up by the same id as this key, so it is found only if it was
        // stored under a matching id.
        byte[] id = this.key.getId();
        PublicKey publicKey = new PublicKey();
        publicKey.setId(id);
        return ServiceFactory.ServiceBuilder.findPublicKey(this.key.getKeyType(), publicKey, this.session);
    }

    /**
     * Метод ищет сертификат по идентификатору ключа и, если таковой существует, удаляет его.
     * После чего создаёт в токене новый сертификат X.509 с параметрами кандидата.
     * Идентификатор будет скопирован от ключа. Если сессия ключа только для чтения,
     * для записи открывается отдельная сессия.
     *
     * @param certificate - сертификат-кандидат
     * @throws KeyStoreException - исключение возникающее при инкапсулированной ошибке работы с токеном
     */
    public final void store(X509Certificate certificate) throws KeyStoreException {
        // Writing a certificate needs a read-write session; a read-only one is left open and a
        // temporary read-write session is opened and always closed here.
        if (this.session.isReadWrite()) {
            this.store(this.session, certificate);
        } else {
            Session session = token.openSession(true);
            try {
                this.store(session, certificate);
            } finally {
                session.close();
            }
        }
    }

    public final boolean isDisposed() {
        return this.session == null;
    }

    @Override
    public final void dispose() {
        // Repeated calls are ignored; after the first call the session is null and isDisposed()
        // returns true.
        if (this.session != null) {
            this.session.close();
            this.session = null;
        }
    }

    /**
     * Проверка совпадения дескриптора объекта с этим ключом
     *
     * @param key - проверяемый объект
     * @return {@code true} если объект совпал
     */
    public final boolean contains(ru.meldator.pkcs11.api.objects.PrivateKey key) {
        // Compares token object handles only, so two objects holding the same key material but
        // with different handles do not match.
        return this.key.getObjectHandle() == key.getObjectHandle();
    }

    /**
     * @return используемая сессия для этого ключа
     */
    public final Session getSession() {
        return this.session;
    }

    public final MessageDigest getMessageDigest(Provider provider) {
        KeyType keyType = this.key.getKeyType();
        // Picks the token hash that goes with the key type: GOSTR3410 uses the 94 hash, the
        // 256-bit types use the 2012-256 hash and the 512-bit types use 2012-512.
        if (keyType == KeyType.GOSTR3410) {
            return new PrivateKeyMessageDigest(provider, MechanismType.CKM_GOSTR3411, this.session);
        } else if (keyType == KeyType.TK26_GOSTR341094
                || keyType == KeyType.GOSTR3410_256) {
            return new PrivateKeyMessageDigest(provider, MechanismType.CKM_GOSTR3411_12_256, this.session);
        } else if (keyType == KeyType.TK26_GOSTR3410
                || keyType == KeyType.GOSTR3410_512) {
            return new PrivateKeyMessageDigest(provider, MechanismType.CKM_GOSTR3411_12_512, this.session);
        } else {
            throw new IllegalArgumentException("Unsupported key type:" + keyType);
        }
    }

    private void store(Session session, X509Certificate candidate) throws KeyStoreException {
        final byte[] id = this.key.getId();
        PKCS11ObjectManager objectManager = session.getObjectManager();
        {
            //delete from token
            Certificate certificate = new Certificate();
            certificate.setId(id);
            certificate.setInsideToken(true);
            PKCS11ObjectIterator iterator = objectManager.find(certificate);
            try {
                // Only the first certificate with this id is removed; any further matches stay on
                // the token.
                if (iterator.hasNext()) {
                    iterator.next();
                    iterator.remove();
                }
            } finally {
                iterator.close();
            }
        }
        Certificate certificate;
        {
            //init from candidate
            certificate = new Certificate();
            certificate.setCertificateType(CertificateType.X_509);
            certificate.setId(id);
            // The label is always the fixed text "Certificate", whatever label the candidate or
            // the key has.
            certificate.setLabel("Certificate");
            certificate.setInsideToken(true);
            certificate.setSubject(candidate.getSubjectX500Principal());
            certificate.setIssuer(candidate.getIssuerX500Principal());
            try {
                certificate.setValue(candidate.getEncoded());
            } catch (CertificateEncodingException e) {
                throw new KeyStoreException("Impossible to encode certificate", e);
            }
        }
        //store to token
        objectManager.create(certificate);
    }

    public final ObjectIdentifier getGostR3411Params() {
        return this.key.getGost3411ParamSet();
    }

    @Override
    public final int hashCode() {
        // A removed token gives hash 0 and inequality, so the token is never queried once it is
        // gone.
        if (!this.token.isPresent()) {
            return 0;
        }
        byte[] encoded = this.getEncoded();
        if (encoded == null) {
            return 0;
        }
        // Sums unsigned bytes times 37 starting from the length; for the bytes {1, 2} the result
        // is 2 + 37 + 74 = 113.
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
        } else if (!this.token.isPresent()) {
            return false;
        } else if (!(other instanceof PKCS11PrivateKey)) {
            return false;
        } else {
            String thisFormat = this.getFormat();
            // Keys that cannot be exported are never equal to anything but themselves, since they
            // have no value to compare.
            if (thisFormat == null) {
                return false;
            } else {
                PKCS11PrivateKey that = (PKCS11PrivateKey) other;
                // The constant-time comparison avoids leaking how many leading bytes of the key
                // value match.
                return thisFormat.equals(that.getFormat()) && MessageDigest.isEqual(this.getEncoded(), that.getEncoded());
            }
        }
    }
}
