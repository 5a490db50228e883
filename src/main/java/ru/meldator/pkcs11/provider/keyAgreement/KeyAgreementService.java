/*
 * Binds a key agreement mechanism to the KeyAgreement service type and names PKCS11KeyAgreementSpi
 * as the implementation class.
 */
package ru.meldator.pkcs11.provider.keyAgreement;

import java.util.List;
import java.util.Map;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.MechanismService;
import ru.meldator.pkcs11.ViPNetPKCS11Provider;
import ru.meldator.pkcs11.api.Token;
import ru.meldator.pkcs11.api.objects.Mechanism;
import ru.meldator.pkcs11.exception.PKCS11Exception;

@ExcludeObfuscation
public class KeyAgreementService extends MechanismService {

	KeyAgreementService(
			ViPNetPKCS11Provider provider,
			String algorithm,
			List<String> aliases,
			Map<String, String> attributes) {
		super(provider, "KeyAgreement", algorithm, "ru.meldator.pkcs11.provider.keyAgreement.PKCS11KeyAgreementSpi", aliases, attributes);
	}

	/**
	 * Only the mechanism type is passed on, and the token and param arguments go unused.
	 * Derivation later runs through the private key given to engineInit.
	 */
	@Override
	protected Object newInstance(Token token, Mechanism mechanism, Object param) throws PKCS11Exception {
		return new PKCS11KeyAgreementSpi(mechanism.getType());
	}
}
