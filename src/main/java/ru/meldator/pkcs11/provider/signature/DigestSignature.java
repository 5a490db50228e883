/*
 * Signs or verifies a hash computed on the token rather than the raw data. initSign or initVerify
 * opens a BufferedDigest over the key's digest mechanism and keeps the key. update feeds the
 * digest, and sign or verify finishes the hash and passes it to a single-part signature built from
 * the signing mechanism's type.
 */
package ru.meldator.pkcs11.provider.signature;

import ru.meldator.pkcs11.api.objects.Mechanism;
import ru.meldator.pkcs11.provider.PKCS11PrivateKey;
import ru.meldator.pkcs11.provider.PKCS11PublicKey;
import ru.meldator.pkcs11.provider.digest.BufferedDigest;

/**
 * Класс, представляющий подпись с отдельным хешированием данных.
 *
 */
final class DigestSignature implements SignatureOperation {

    private Mechanism mechanism;
    private Mechanism digestMechanism;
    private BufferedDigest digest;
    private PKCS11PrivateKey privateKey;
    private PKCS11PublicKey publicKey;

    DigestSignature(final Mechanism mechanism,
                    final Mechanism digestMechanism) {
        this.mechanism = mechanism;
        this.digestMechanism = digestMechanism;
    }

    @Override
    public final void initSign(final PKCS11PrivateKey key) {
        // Each init replaces the digest, so a new sign or verify starts from an empty hash; update
        // before any init has no digest to feed.
        this.digest = new BufferedDigest(key.getDigest(digestMechanism));
        this.privateKey = key;
    }

    @Override
    public final void initVerify(final PKCS11PublicKey key) {
        this.digest = new BufferedDigest(key.getDigest(digestMechanism));
        this.publicKey = key;
    }

    @Override
    public final void update(final byte[] data, final int offset, final int len) {
        digest.update(data, offset, len);
    }

    @Override
    public final byte[] sign() {
        byte[] hash = digest.doFinal();
        return privateKey.getSignature(new Mechanism(mechanism.getType()))
                         .sign(hash, 0, hash.length);
    }

    @Override
    public final boolean verify(final byte[] signatureBytes) {
        // The hash, not the data, is checked against signatureBytes.
        byte[] hash = digest.doFinal();
        return publicKey.getSignature(new Mechanism(mechanism.getType()))
                        .verify(hash, 0, hash.length, signatureBytes, 0, signatureBytes.length);
    }

}
