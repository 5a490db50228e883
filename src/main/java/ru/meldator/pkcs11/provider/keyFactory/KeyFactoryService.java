/*
 * Service entry of type KeyFactory whose instances are PKCS11KeyFactorySpi objects, each bound to
 * a token and to the key type resolved from the service's algorithm name.
 */
package ru.meldator.pkcs11.provider.keyFactory;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.MechanismService;
import ru.meldator.pkcs11.ViPNetPKCS11Provider;
import ru.meldator.pkcs11.api.Token;
import ru.meldator.pkcs11.api.objects.KeyType;
import ru.meldator.pkcs11.api.objects.Mechanism;
import ru.meldator.pkcs11.exception.PKCS11Exception;

@ExcludeObfuscation
public class KeyFactoryService extends MechanismService {

	/*package*/ KeyFactoryService(ViPNetPKCS11Provider provider, String algorithm, List<String> aliases, Map<String, String> attributes) {
		// Passes the service type KeyFactory and the SPI class name to the base service.
		super(provider, "KeyFactory", algorithm, "ru.meldator.pkcs11.provider.keyFactory.PKCS11KeyFactorySpi", aliases, attributes);
	}

	@Override
	protected Object newInstance(Token token, Mechanism mechanism, Object param) throws PKCS11Exception {
		String algorithm = getAlgorithm();
		KeyType keyType = KeyType.findByAlgName(algorithm);
		
		// The algorithm is tried as a key-type name first, then as an OID string. When both
		// lookups yield null, the SPI gets a null key type and performs no key-type check.
		if (Objects.isNull(keyType)) {
			keyType = KeyType.findByAlgOId(algorithm);
		}
		
		return new PKCS11KeyFactorySpi(token, keyType);
	}
}
