/*
 * Ties each registered SecretKeyFactory name to a factory SPI, built for the token and mechanism
 * that the base service supplies.
 */
package ru.meldator.pkcs11.provider.secretKeyFactory;

import java.util.List;
import java.util.Map;

import ru.meldator.pkcs11.MechanismService;
import ru.meldator.pkcs11.ViPNetPKCS11Provider;
import ru.meldator.pkcs11.api.Token;
import ru.meldator.pkcs11.api.objects.Mechanism;
import ru.meldator.pkcs11.exception.PKCS11Exception;

/**
 * Registers a SecretKeyFactory service bound to the token and the key generation mechanism.
 */
final class SecretKeyFactoryService extends MechanismService {

	SecretKeyFactoryService(ViPNetPKCS11Provider provider, String algorithm, List<String> aliases,
			Map<String, String> attrs) {
		super(provider, "SecretKeyFactory", algorithm,
			  "ru.meldator.pkcs11.provider.secretKeyFactory.PKCS11SecretKeyFactorySpi", aliases, attrs);
	}

	@Override
	protected final Object newInstance(Token token, Mechanism mechanism, Object param) throws PKCS11Exception {
		// The parameter is ignored; only the mechanism's type reaches the SPI, where it selects
		// the key type of the keys it creates.
		return new PKCS11SecretKeyFactorySpi(token, mechanism.getType());
	}
}
