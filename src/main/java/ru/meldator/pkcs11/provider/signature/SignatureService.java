/*
 * Registers one Signature name against PKCS11SignatureSpi and builds a new SPI on each request.
 */
package ru.meldator.pkcs11.provider.signature;

import java.util.List;
import java.util.Map;

import ru.meldator.pkcs11.MechanismService;
import ru.meldator.pkcs11.ViPNetPKCS11Provider;
import ru.meldator.pkcs11.api.Token;
import ru.meldator.pkcs11.api.objects.Mechanism;
import ru.meldator.pkcs11.exception.PKCS11Exception;

/**
 * Registers a Signature service; the key given at init supplies the token session.
 */
final class SignatureService extends MechanismService {

    SignatureService(ViPNetPKCS11Provider provider, String algorithm, List<String> aliases, Map<String, String> attributes) {
        super(provider, "Signature", algorithm, "ru.meldator.pkcs11.provider.signature.PKCS11SignatureSpi", aliases, attributes);
    }

    @Override
    protected final Object newInstance(Token token, Mechanism mechanism, Object parameter) throws PKCS11Exception {
        // Token and parameter are ignored. The registered algorithm name is passed on because the
        // SPI chooses its operation by the NONEwith prefix.
        return new PKCS11SignatureSpi(getAlgorithm(), mechanism);
    }
}
