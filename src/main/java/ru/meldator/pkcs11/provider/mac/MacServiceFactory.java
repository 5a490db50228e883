/*
 * Service entry for one Mac algorithm. It registers under the "Mac" type with PKCS11MacSpi as the
 * implementation class and builds one engine per request, bound to the token and mechanism it is
 * given.
 */
package ru.meldator.pkcs11.provider.mac;

import java.util.List;
import java.util.Map;

import ru.meldator.pkcs11.MechanismService;
import ru.meldator.pkcs11.ViPNetPKCS11Provider;
import ru.meldator.pkcs11.api.Token;
import ru.meldator.pkcs11.api.objects.Mechanism;
import ru.meldator.pkcs11.exception.PKCS11Exception;

public final class MacServiceFactory
	extends MechanismService
{
	public MacServiceFactory(
		ViPNetPKCS11Provider	provider,
		String					algorithm,
		List<String>			aliases,
		Map<String, String>		properties
		)
	{
		super(
			provider,
			"Mac",
			algorithm,
			"ru.meldator.pkcs11.provider.mac.PKCS11MacSpi",
			aliases,
			properties
			);
	}


	@Override
	protected final Object newInstance(
		Token		token,
		Mechanism	mechanism,
		Object		parameter
		)
		throws PKCS11Exception
	{
		// The parameter argument is not used; each call gets a new engine with its own buffer.
		return new PKCS11MacSpi(token, mechanism);
	}
}


/* eof */
