/*
 * Declares six Signature names with their mechanisms, plus OIDs for the three hashing names;
 * newService turns each one into a SignatureService.
 */
package ru.meldator.pkcs11.provider.signature;

import java.util.List;
import java.util.Map;

import ru.meldator.oid.GOSTObjectIdentifiers;
import ru.meldator.oid.TK26ObjectIdentifiers;
import ru.meldator.pkcs11.MechanismService;
import ru.meldator.pkcs11.ServiceFactory;
import ru.meldator.pkcs11.ViPNetPKCS11Provider;
import ru.meldator.pkcs11.api.objects.MechanismType;

/**
 * Registers the GOST R 34.10 signatures. The "with" names hash on the token; the NONEwith names
 * sign a hash the caller made.
 */
public final class SignatureRegistry extends ServiceFactory {

    public SignatureRegistry() {
        // Signs the key's own GOST R 34.11-94 hash of the data with the raw mechanism.
        defineService("GOST3411-94withGOST3410-2001")
                .withMechanism(MechanismType.CKM_GOSTR3410)
                .withOid(GOSTObjectIdentifiers.id_GostR3411_94_with_GostR3410_2001);
        // Both 2012 hashing names use mechanisms that hash and sign together, so
        // PKCS11SignatureSpi gives them the fallback operation.
        defineService("GOST3411-2012-256withGOST3410-2012-256")
                .withMechanism(MechanismType.CKM_GOSTR3410_WITH_GOSTR3411_12_256)
                .withOid(TK26ObjectIdentifiers.id_tc26_signwithdigest_gost3410_12_256);
        defineService("GOST3411-2012-512withGOST3410-2012-512")
                .withMechanism(MechanismType.CKM_GOSTR3410_WITH_GOSTR3411_12_512)
                .withOid(TK26ObjectIdentifiers.id_tc26_signwithdigest_gost3410_12_512);
        // The three NONEwith names carry no OID and expect a hash made by the caller. The 2001 one
        // shares CKM_GOSTR3410 with the first name and is told apart only by its NONEwith prefix.
        defineService("NONEwithGOST3410-2001")
                .withMechanism(MechanismType.CKM_GOSTR3410);
        defineService("NONEwithGOST3410-2012-256")
                .withMechanism(MechanismType.CKM_GOSTR3410_256);
        defineService("NONEwithGOST3410-2012-512")
                .withMechanism(MechanismType.CKM_GOSTR3410_512);
    }

    @Override
    protected final MechanismService newService(ViPNetPKCS11Provider provider, String algorithm, List<String> aliases,
            Map<String, String> attributes) {
        // Each declared name becomes its own service object, carrying the aliases and attributes
        // the base factory passes in.
        return new SignatureService(provider, algorithm, aliases, attributes);
    }
}
