/*
 * Wraps one asymmetric algorithm as a provider service of type KeyPairGenerator, naming
 * PKCS11KeyPairGeneratorSpi as the implementation class, and creates that SPI for a given token
 * and mechanism.
 */
package ru.meldator.pkcs11.provider.keyPairGenerator;

import java.util.List;
import java.util.Map;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.MechanismService;
import ru.meldator.pkcs11.ViPNetPKCS11Provider;
import ru.meldator.pkcs11.api.Token;
import ru.meldator.pkcs11.api.objects.Mechanism;
import ru.meldator.pkcs11.exception.PKCS11Exception;

@ExcludeObfuscation
public class KeyPairGeneratorService extends MechanismService {
	KeyPairGeneratorService(ViPNetPKCS11Provider provider, String algorithm, List<String> aliases,
			Map<String, String> attributes) {
		super(provider, "KeyPairGenerator", algorithm,
			  "ru.meldator.pkcs11.provider.keyPairGenerator.PKCS11KeyPairGeneratorSpi", aliases, attributes);
	}

	/**
	 * The param argument is not read; the SPI checks the mechanism against its spec during
	 * initialize.
	 */
	@Override
	protected Object newInstance(Token token, Mechanism mech, Object param) throws PKCS11Exception {
		return new PKCS11KeyPairGeneratorSpi(token, mech);
	}
}
