package ru.meldator.pkcs11.provider;

import java.security.MessageDigest;
import java.util.Objects;

import javax.crypto.SecretKey;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.common.util.Disposable;
import ru.meldator.crypto.ViPNetParamSet;
import ru.meldator.pkcs11.api.Session;
import ru.meldator.pkcs11.api.algorithms.TokenCipher;
import ru.meldator.pkcs11.api.algorithms.TokenSignature;
import ru.meldator.pkcs11.api.objects.KeyType;
import ru.meldator.pkcs11.api.objects.Mechanism;
import ru.meldator.pkcs11.api.objects.PKCS11ObjectManager;
import ru.meldator.pkcs11.exception.PKCS11Exception;

/**
 * Адаптер для ключа
 */
@ExcludeObfuscation
public final class PKCS11SecretKey implements Cloneable, SecretKey, Disposable {

    /**
     * Используемая сессия управления
     */
    private Session session;
    /**
     * Ссылка к ключе
     */
    private ru.meldator.pkcs11.api.objects.SecretKey key;
    /**
     * Set on a key made by {@link #derive}: it uses its source's session, so dispose destroys only
     * its own object.
     */
    private boolean derived;

    /**
     * @param privateKey - закрытый ключ закрепленный за сессией, к которой будет закреплен новый симметричный ключ
     * @param key        - ссылка на симметричный ключ
     */
    public PKCS11SecretKey(PKCS11PrivateKey privateKey, ru.meldator.pkcs11.api.objects.SecretKey key) {
        this(privateKey.getSession(), key);
    }

    /**
     * @param session - сессия управления ссылкой на ключ. Сессия будет закрыта при вызове {@link #dispose()}
     * @param key     - ссылка на симметричный ключ
     */
    public PKCS11SecretKey(Session session, ru.meldator.pkcs11.api.objects.SecretKey key) {
        if (session == null) {
            throw new IllegalArgumentException("{session} is null;");
        }
        if (key == null) {
            throw new IllegalArgumentException("{key} is null;");
        }
        this.session = session;
        this.key = key;
    }

    /**
     * Если ключ ещё не находится в токене, этот метод создаст копию ключа(все остальное оставив без изменений)
     * с флагом {@code true} для {@link ru.meldator.pkcs11.api.objects.SecretKey#setInsideToken(boolean)}.
     * Ключ, уже находящийся в токене, не изменяется.
     *
     * @param id    - идентификатор для нового ключа
     * @param label - метка для нового ключа, если {@code null} метка останется прежней
     */
    public final void store(byte[] id, String label) {
        ru.meldator.pkcs11.api.objects.SecretKey key;
        // Unlike the private key, a key already on the token keeps its old id and label.
        if (this.key.isInsideToken()) {
            return;
        } else {
            PKCS11ObjectManager objectManager = session.getObjectManager();
            key = new ru.meldator.pkcs11.api.objects.SecretKey();
            key.setInsideToken(true);
            key.setId(id);
            if (Objects.nonNull(label)) {
                key.setLabel(label);
            } else if (Objects.nonNull(this.key.getLabel())) {
                key.setLabel(this.key.getLabel());
            }
            // The object class attribute is dropped from the template before copying, so the copy
            // template sets no class of its own.
            key.removeObjectClassAttribute();
            key = objectManager.copy(this.key, key);
        }
        this.key = key;
    }

    /**
     * Создаёт извлекаемую копию ключа в той же сессии. Для ключей ГОСТ 28147 задаётся указанный набор параметров.
     * Если копирование не поддерживается, ключ создаётся заново по его значению.
     *
     * @param paramSet - используемый набор криптографических параметров
     * @return новый ключ {@link PKCS11SecretKey}
     */
    public final PKCS11SecretKey derive(ViPNetParamSet paramSet) {
        PKCS11ObjectManager objectManager = this.session.getObjectManager();
        ru.meldator.pkcs11.api.objects.SecretKey data = new ru.meldator.pkcs11.api.objects.SecretKey();
        KeyType keyType = this.key.getKeyType();
        if (keyType == KeyType.GOST28147) {
            // The parameter set only applies to GOST 28147 keys; for other types paramSet is not
            // used.
            data.setGost28147ParamSet(paramSet.getIdentifier());
        }
        data.setKeyType(keyType);
        data.setEncryptFlag(this.key.isEncryptFlag());
        data.setDecryptFlag(this.key.isDecryptFlag());
        // The derived key is made non-sensitive and extractable, so its getFormat() is "RAW" and
        // its value can be read.
        data.setSensitive(false);
        data.setExtractable(true);
        data.setSignMessages(this.key.isSignMessages());
        data.setVerifySignature(this.key.isVerifySignature());
        // A session object, so no copy stays on the token.
        data.setInsideToken(false);
        ru.meldator.pkcs11.api.objects.SecretKey copy;
        try {
            copy = objectManager.copy(this.key, data);
        } catch (PKCS11Exception e) {
            // copying failed, create the key from its value
            data.setValue(this.key.getValue());
            copy = objectManager.create(data);
        }
        // The new key shares this session; disposing it destroys only the copy.
        PKCS11SecretKey derived = new PKCS11SecretKey(this.session, copy);
        derived.derived = true;
        return derived;
    }

    /**
     * @param mechanism - используемый механизм шифрования
     * @return шифр, инициализированный для зашифрования этим ключом
     */
    public final TokenCipher getCipherToEncrypt(Mechanism mechanism) {
        TokenCipher cipher = this.session.getCipher(mechanism);
        cipher.initEncrypt(this.key);
        return cipher;
    }

    /**
     * @param mechanism - используемый механизм шифрования
     * @return шифр, инициализированный для расшифрования этим ключом
     */
    public final TokenCipher getCipherToDecrypt(Mechanism mechanism) {
        TokenCipher cipher = session.getCipher(mechanism);
        cipher.initDecrypt(this.key);
        return cipher;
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

    @Override
    public final String getAlgorithm() {
        return this.key.getKeyType().getAlgName();
    }

    @Override
    public final String getFormat() {
        return !this.key.isSensitive() && this.key.isExtractable() ? "RAW" : null;
    }

    @Override
    public final byte[] getEncoded() {
        // Unlike getFormat(), this does not check sensitivity and always asks the token for the
        // value.
        return this.key.getValue();
    }

    @Override
    public final void dispose() {
        // Repeated calls are ignored; a null session is the disposed state the signature methods
        // check.
        if (this.session != null) {
            if (this.derived) {
                this.session.getObjectManager().destroy(this.key);
            } else {
                this.session.close();
            }
            this.session = null;
        }
    }

    public final TokenSignature getSignature(Mechanism mechanism) {
        if (session == null) {
            throw new IllegalStateException("The key has been disposed or removed from the key store");
        }
        return session.getSignature(mechanism, key);
    }

    public final TokenSignature getSignVerify(Mechanism mechanism) {
        if (session == null) {
            throw new IllegalStateException("The key has been disposed or removed from the key store");
        }
        return session.getSignVerify(mechanism, key);
    }

    @Override
    public final PKCS11SecretKey clone() throws CloneNotSupportedException {
        // A key whose value cannot be read cannot be cloned; the failure is reported as
        // CloneNotSupportedException.
        if (this.key.getValue() == null) {
            throw new CloneNotSupportedException("Secret key is not removable");
        } else {
            // The clone gets its own session and a copy of the key object; if copying fails, that
            // session is closed before the exception is thrown.
            Session session = this.session.clone();
            try {
                ru.meldator.pkcs11.api.objects.SecretKey data = new ru.meldator.pkcs11.api.objects.SecretKey();
                data.removeObjectClassAttribute();
                ru.meldator.pkcs11.api.objects.SecretKey key = session.getObjectManager().copy(this.key, data);
                return new PKCS11SecretKey(session, key);
            } catch (Exception e) {
                session.close();
                CloneNotSupportedException cnse = new CloneNotSupportedException("Unable to create a copy of the key");
                cnse.initCause(e);
                throw cnse;
            }
        }
    }

    @Override
    public final int hashCode() {
        byte[] encoded = this.getEncoded();
        if (encoded == null) {
            return 0;
        }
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
        } else if (!(other instanceof PKCS11SecretKey)) {
            return false;
        } else {
            // Keys without a RAW format are equal only to themselves, matching getFormat().
            String thisFormat = this.getFormat();
            if (thisFormat == null) {
                return false;
            } else {
                PKCS11SecretKey that = (PKCS11SecretKey) other;
                return thisFormat.equals(that.getFormat()) && MessageDigest.isEqual(this.getEncoded(), that.getEncoded());
            }
        }
    }
}
