/*
 * Wraps one symmetric algorithm as a provider service of type KeyGenerator whose implementation
 * class is PKCS11KeyGeneratorSpi, and builds that SPI bound to a token and a mechanism.
 */
package ru.meldator.pkcs11.provider.keyGenerator;

import java.util.List;
import java.util.Map;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.MechanismService;
import ru.meldator.pkcs11.ViPNetPKCS11Provider;
import ru.meldator.pkcs11.api.Token;
import ru.meldator.pkcs11.api.objects.Mechanism;
import ru.meldator.pkcs11.exception.PKCS11Exception;

@ExcludeObfuscation
public class KeyGeneratorService extends MechanismService {
	KeyGeneratorService(ViPNetPKCS11Provider provider, String algorithm, List<String> aliases,
			Map<String, String> attrs) {
		super(provider, "KeyGenerator", algorithm, "ru.meldator.pkcs11.provider.keyGenerator.PKCS11KeyGeneratorSpi",
			  aliases, attrs);
	}

	/**
	 * The param argument is not read; the SPI keeps the token and the mechanism type, which init
	 * later compares with the spec's.
	 */
	@Override
	protected Object newInstance(Token token, Mechanism mech, Object param) throws PKCS11Exception {
		return new PKCS11KeyGeneratorSpi(token, mech);
	}
}
