/*
 * Covers two jobs. The static loadAliases opens a session, logs in if a password is given, and
 * groups every object the session finds into lists keyed by an alias built from each object's
 * label or id. An instance is bound to an open session and a base key. It derives new keys through
 * the native key manager and wraps each derived handle as an object of the template's class.
 */
package ru.meldator.pkcs11.provider.keyStore.objects;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.meldator.common.util.Hex;
import ru.meldator.pkcs11.api.CkDataType;
import ru.meldator.pkcs11.api.NativeBuffer;
import ru.meldator.pkcs11.api.Token;
import ru.meldator.pkcs11.api.objects.Key;
import ru.meldator.pkcs11.api.objects.Mechanism;
import ru.meldator.pkcs11.api.objects.ObjectFactory;
import ru.meldator.pkcs11.api.objects.ObjectTemplate;
import ru.meldator.pkcs11.api.objects.PKCS11Object;
import ru.meldator.pkcs11.api.objects.PKCS11ObjectIterator;
import ru.meldator.pkcs11.api.objects.PKCS11ObjectManager;
import ru.meldator.pkcs11.jni.KeyManagerAdapterWrapper;
import ru.meldator.pkcs11.provider.LoginTrackingSession;
import ru.meldator.pkcs11.provider.keyStore.KeyAlias;

public class KeyDerivator
{
	private ByteBuffer sessionBuffer;
	private long sessionHandle;
	private KeyManagerAdapterWrapper keyManager;
	private Key baseKey;


	/**
	 * Opens its own session, which stays open because the objects found are read through it later;
	 * it is closed only if login or the search throws. A null password skips login.
	 */
	public static Map<KeyAlias, List<PKCS11Object>> loadAliases(
		Token			token,
		final char[]	password
		)
	{
		Map<KeyAlias, List<PKCS11Object>> retAliases = new HashMap<>();

		LoginTrackingSession session = new LoginTrackingSession(token.openSession(false));

		try
		{
			if(null != password)
			{
				session.loginAsUser(password);
			}

			fillAliasMap(retAliases, session.getObjectManager());

			session.logout();
		}
		catch (RuntimeException e)
		{
			session.close();

			throw e;
		}

		return retAliases;
	}



	/**
	 * Adds each object found to the list for its alias, so objects that share a label end up in
	 * one list.
	 */
	private static void fillAliasMap(
		final Map<KeyAlias, List<PKCS11Object>>	retAliases,
		final PKCS11ObjectManager				objectManager
		)
	{
		PKCS11ObjectIterator iterator = objectManager.findAll();

		try
		{
			while (iterator.hasNext())
			{
				PKCS11Object iteratorObject = iterator.next();

				byte[] iteratorObjectId = iteratorObject.getId();

				String iteratorObjectLabel = iteratorObject.getLabel();

				if (iteratorObjectLabel == null && iteratorObjectId == null)
				{
					// Объект не имеет метки и идентификатора, пропускаем.
					continue;
				}

				// An exception while building the alias or filing one object skips only that
				// object, and the loop goes on with the rest.
				try
				{
					KeyAlias alias;

					// The label takes precedence over the id: an object labelled k1 is filed under
					// "label[k1]" whether or not it has an id, and the id is only recorded on the
					// alias.
					if (iteratorObjectLabel != null)
					{
						alias = new KeyAlias("label[" + iteratorObjectLabel + "]");

						if (iteratorObjectId != null)
						{
							alias.setId(iteratorObjectId);
						}
					}
					else
					{
						// With no label, the alias is the hex encoding of the id, wrapped in
						// "id[...]".
						alias = new KeyAlias("id[" + Hex.encode(iteratorObjectId) + "]");
					}

					// Creates the list the first time an alias appears and appends to it after
					// that, so objects with equal aliases never replace one another.
					List<PKCS11Object> objectsForAlias =
						retAliases.computeIfAbsent(
							alias,
							keyAlias -> new ArrayList<>()
							);

					objectsForAlias.add(iteratorObject);
				}
				catch (Exception ignore)
				{}
			}
		}
		finally
		{
			iterator.close();
		}
	}



	public KeyDerivator(
		ByteBuffer sessionBuffer,
		long sessionHandle,
		Key baseKey
		)
	{
		this.sessionBuffer = sessionBuffer;
		this.sessionHandle = sessionHandle;
		this.baseKey = baseKey;

		this.keyManager = new KeyManagerAdapterWrapper();
	}



	/**
	 * Returns a new object of the template's runtime class bound to the derived key; the template
	 * supplies only the attributes and the class.
	 */
	public <T extends Key> T deriveKey(
		Mechanism	mechanism,
		T			derivedKeyTemplate
		)
	{
		NativeBuffer mechanismBuffer = mechanism.getBuffer();

		try
		{
			ObjectTemplate template = derivedKeyTemplate.getTemplate();

			try
			{
				NativeBuffer derivedKeyHandleBuffer = NativeBuffer.create(CkDataType.CK_OBJECT_HANDLE);

				try
				{
					keyManager.deriveKey(
						sessionBuffer,
						sessionHandle,
						mechanismBuffer.getBuffer(),
						baseKey.getObjectHandle(),
						template.getBuffer(),
						template.getCount(),
						derivedKeyHandleBuffer.getBuffer()
						);

					// This line is reached only if the native deriveKey call returns normally; if
					// it throws, the finally blocks below still free every buffer.
					long derivedKeyHandle = derivedKeyHandleBuffer.readUnsignedValue(CkDataType.CK_OBJECT_HANDLE);

					ObjectFactory factory = new ObjectFactory();

					return (T) factory.fromHandle(
						derivedKeyTemplate.getClass(),
						sessionBuffer,
						sessionHandle,
						derivedKeyHandle
						);
				}
				finally
				{
					// Buffers are released in the reverse order of acquisition, each in its own
					// finally, so each one obtained is freed even when a later step throws.
					derivedKeyHandleBuffer.free();
				}
			}
			finally
			{
				template.release();
			}
		}
		finally
		{
			mechanismBuffer.free();
		}
	}
}


/* eof */
