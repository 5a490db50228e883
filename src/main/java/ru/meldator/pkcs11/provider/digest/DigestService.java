/*
 * Binds a digest mechanism to the MessageDigest service type, names PKCS11DigestSpi as the
 * implementation class and builds one instance per request.
 */
package ru.meldator.pkcs11.provider.digest;

import java.util.List;
import java.util.Map;

import ru.meldator.pkcs11.MechanismService;
import ru.meldator.pkcs11.ViPNetPKCS11Provider;
import ru.meldator.pkcs11.api.Token;
import ru.meldator.pkcs11.api.objects.Mechanism;
import ru.meldator.pkcs11.exception.PKCS11Exception;

final class DigestService extends MechanismService {

	DigestService(
			ViPNetPKCS11Provider provider,
			String algorithm,
			List<String> aliases,
			Map<String, String> attributes) {
		super(provider, "MessageDigest", algorithm, "ru.meldator.pkcs11.provider.digest.PKCS11DigestSpi", aliases, attributes);
	}

	/**
	 * The param argument is ignored. Each instance gets only the token and the mechanism.
	 */
	@Override
	protected final Object newInstance(Token token, Mechanism mechanism, Object param) throws PKCS11Exception {
		return new PKCS11DigestSpi(token, mechanism);
	}

}
