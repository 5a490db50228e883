/*
 * Creates a secret key on the token from a mechanism and a prototype key's attribute template, and
 * returns a SecretKey wrapping the new object handle. Native resources are taken in nested try
 * blocks and released in reverse order: handle buffer, then template, then mechanism buffer. Each
 * is freed even when the native call or the factory throws.
 */
package ru.meldator.pkcs11.api.algorithms;

import java.nio.ByteBuffer;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.CkDataType;
import ru.meldator.pkcs11.api.NativeBuffer;
import ru.meldator.pkcs11.api.objects.Mechanism;
import ru.meldator.pkcs11.api.objects.ObjectFactory;
import ru.meldator.pkcs11.api.objects.ObjectTemplate;
import ru.meldator.pkcs11.api.objects.SecretKey;
import ru.meldator.pkcs11.jni.KeyManagerAdapterWrapper;

@ExcludeObfuscation
public class TokenKeyGenerator {
    private final ByteBuffer cryptokiHandle;
    private final long sessionHandle;
    private final KeyManagerAdapterWrapper adapter;

    public TokenKeyGenerator(ByteBuffer cryptokiHandle, long sessionHandle) {
        this.cryptokiHandle = cryptokiHandle;
        this.sessionHandle = sessionHandle;
        adapter = new KeyManagerAdapterWrapper();
    }

    public SecretKey generateKey(Mechanism mechanism, SecretKey secretKey) {
        SecretKey key;
        NativeBuffer buffer = mechanism.getBuffer();
        try {
            ObjectTemplate template = secretKey.getTemplate();
            try {
                // A one-slot buffer that the adapter fills with the new key's object handle.
                NativeBuffer handleBuffer = NativeBuffer.create(CkDataType.CK_OBJECT_HANDLE);
                try {
                    adapter.generateKey(cryptokiHandle, sessionHandle, buffer.getBuffer(), template.getBuffer(), template.getCount(), handleBuffer.getBuffer());
                    long handle = handleBuffer.readUnsignedValue(CkDataType.CK_OBJECT_HANDLE);
                    // ObjectFactory builds the Java SecretKey around the handle in the same
                    // session.
                    key = new ObjectFactory().fromHandle(SecretKey.class, cryptokiHandle, sessionHandle, handle);
                } finally {
                    handleBuffer.free();
                }
            } finally {
                template.release();
            }
        } finally {
            buffer.free();
        }
        return key;
    }


}
