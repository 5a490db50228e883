/*
 * Checks ServiceBuilder.resolveKeyType, which takes a requested key type (which may be null) and
 * an OID, and returns the key type the OID settles or null. An algorithm OID overrides the
 * requested type. A parameter-set OID only confirms a type that was given, and yields null when it
 * belongs to another type.
 */
package ru.meldator.pkcs11;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import ru.meldator.oid.GOSTObjectIdentifiers;
import ru.meldator.oid.TK26ObjectIdentifiers;
import ru.meldator.pkcs11.ServiceFactory.ServiceBuilder;
import ru.meldator.pkcs11.api.objects.KeyType;

class ServiceBuilderTest {

    @Test
    void algorithmOidsDecideTheKeyType() {
        // The requested 512-bit type is replaced by the type that id_GostR3411_94 implies, so the
        // algorithm OID wins over the argument.
        assertEquals(KeyType.GOSTR3410, ServiceBuilder.resolveKeyType(KeyType.GOSTR3410_512, GOSTObjectIdentifiers.id_GostR3411_94));
        assertEquals(KeyType.GOSTR3410_256, ServiceBuilder.resolveKeyType(KeyType.GOSTR3410, TK26ObjectIdentifiers.id_tc26_gost3411_12_256));
        assertEquals(KeyType.GOSTR3410_512, ServiceBuilder.resolveKeyType(null, TK26ObjectIdentifiers.id_tc26_gost3410_12_512));
        // A null OID gives null even though a key type is supplied.
        assertNull(ServiceBuilder.resolveKeyType(KeyType.GOSTR3410, null));
    }

    @Test
    void parameterSetOidsMustBelongToTheGivenKeyType() {
        assertEquals(KeyType.GOSTR3410_256,
                ServiceBuilder.resolveKeyType(KeyType.GOSTR3410_256, GOSTObjectIdentifiers.id_GostR3410_2001_CryptoPro_A_ParamSet));
        assertEquals(KeyType.GOSTR3410,
                ServiceBuilder.resolveKeyType(KeyType.GOSTR3410, GOSTObjectIdentifiers.id_GostR3411_94_CryptoProParamSet));
        assertEquals(KeyType.GOSTR3410_512,
                ServiceBuilder.resolveKeyType(KeyType.GOSTR3410_512, TK26ObjectIdentifiers.id_tc26_gost_3410_12_512_paramSetC));
        // A CryptoPro 2001 set paired with the 512-bit type does not switch the result to the
        // 256-bit type; it resolves to null.
        assertNull(ServiceBuilder.resolveKeyType(KeyType.GOSTR3410_512, GOSTObjectIdentifiers.id_GostR3410_2001_CryptoPro_A_ParamSet));
        // A parameter set cannot pick a type alone: with no type given, even a 256-bit set
        // resolves to null.
        assertNull(ServiceBuilder.resolveKeyType(null, TK26ObjectIdentifiers.id_tc26_gost_3410_12_256_ParamSetA));
    }
}
