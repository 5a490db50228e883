/*
 * Generates a public/private key pair on the token in one native call, using a mechanism and the
 * attribute templates of a public and a private prototype key. Four native resources, the
 * mechanism buffer, two templates and a two-slot handle buffer, are nested in try/finally blocks.
 * They are freed in reverse order of acquisition whether or not generation succeeds. The two
 * returned handles are wrapped by ObjectFactory, and the result array holds the public key at
 * index 0 and the private key at index 1.
 */
package ru.meldator.pkcs11.api.algorithms;

import java.nio.ByteBuffer;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.CkDataType;
import ru.meldator.pkcs11.api.NativeBuffer;
import ru.meldator.pkcs11.api.objects.Key;
import ru.meldator.pkcs11.api.objects.Mechanism;
import ru.meldator.pkcs11.api.objects.ObjectFactory;
import ru.meldator.pkcs11.api.objects.ObjectTemplate;
import ru.meldator.pkcs11.api.objects.PrivateKey;
import ru.meldator.pkcs11.api.objects.PublicKey;
import ru.meldator.pkcs11.jni.KeyManagerAdapterWrapper;

@ExcludeObfuscation
public class TokenKeyPairGenerator {
    private final ByteBuffer cryptokiHandle;
    private final long sessionHandle;
    private KeyManagerAdapterWrapper adapter;

    public TokenKeyPairGenerator(ByteBuffer cryptokiHandle, long sessionHandle) {
        this.cryptokiHandle = cryptokiHandle;
        this.sessionHandle = sessionHandle;
        adapter = new KeyManagerAdapterWrapper();
    }

    public Key[] generateKeyPair(Mechanism mechanism,
                                 PublicKey publicKeyPrototype,
                                 PrivateKey privateKeyPrototype) {
        Key[] keys;
        NativeBuffer buffer = mechanism.getBuffer();
        try {
            ObjectTemplate publicKeyTemplate = publicKeyPrototype.getTemplate();
            try {
                ObjectTemplate privateKeyTemplate = privateKeyPrototype.getTemplate();
                try {
                    // Two CK_OBJECT_HANDLE slots, one for each generated key.
                    NativeBuffer handleBuffer = NativeBuffer.create(CkDataType.CK_OBJECT_HANDLE, 2);
                    try {
                        adapter.generateKeyPair(cryptokiHandle, sessionHandle,
                                buffer.getBuffer(),
                                publicKeyTemplate.getBuffer(), publicKeyTemplate.getCount(),
                                privateKeyTemplate.getBuffer(), privateKeyTemplate.getCount(),
                                handleBuffer.getBuffer());

                        // One factory instance wraps both handles.
                        ObjectFactory factory = new ObjectFactory();

                        // The first value read becomes the public key and the next one, read
                        // below, the private key, so these two reads must stay in this order.
                        long pub = handleBuffer.readUnsignedValue(CkDataType.CK_OBJECT_HANDLE);
                        PublicKey publicKey = factory.fromHandle(PublicKey.class,
                                cryptokiHandle, sessionHandle, pub);

                        long priv = handleBuffer.readUnsignedValue(CkDataType.CK_OBJECT_HANDLE);
                        PrivateKey privateKey = factory.fromHandle(PrivateKey.class,
                                cryptokiHandle, sessionHandle, priv);

                        keys = new Key[]{publicKey, privateKey};
                    } finally {
                        handleBuffer.free();
                    }
                } finally {
                    privateKeyTemplate.release();
                }
            } finally {
                publicKeyTemplate.release();
            }
        } finally {
            buffer.free();
        }

        return keys;
    }


}
