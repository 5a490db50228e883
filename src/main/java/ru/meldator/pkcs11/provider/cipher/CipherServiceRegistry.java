/*
 * Declares the cipher algorithms the provider offers. Each defineService call names an algorithm,
 * binds it to a token mechanism and, for most, an object identifier. newService then turns each
 * definition into a CipherService. The names given here reach PKCS11CipherSpi unchanged: there
 * their prefix chooses the parameter spec class, and exact matches decide which modes are
 * accepted.
 */
package ru.meldator.pkcs11.provider.cipher;

import java.util.List;
import java.util.Map;

import ru.meldator.oid.GOSTObjectIdentifiers;
import ru.meldator.oid.TK26ObjectIdentifiers;
import ru.meldator.pkcs11.MechanismService;
import ru.meldator.pkcs11.ServiceFactory;
import ru.meldator.pkcs11.ViPNetPKCS11Provider;
import ru.meldator.pkcs11.api.objects.MechanismType;

public final class CipherServiceRegistry extends ServiceFactory {

    public CipherServiceRegistry() {
        // The bound mechanism is the same one engineSetMode picks for "CFB", so without a mode
        // call this cipher runs that mechanism.
        this.defineService("GOST28147-89")
                .withMechanism(MechanismType.CKM_GOST28147).withOid(GOSTObjectIdentifiers.id_Gost28147_89);
        this.defineService("GOST3412-2015-MAGMA")
                .withMechanism(MechanismType.CKM_MAGMA_ECB).withOid(TK26ObjectIdentifiers.id_tc26_gostr3412_2015_magma);
        // The plain CTR and CTR-ACPKM names share both the CTR mechanism and one identifier, while
        // the OMAC variant uses the same mechanism with its own identifier; engineSetMode accepts
        // only the three base names, so for these composite names the mode comes from the
        // mechanism bound here.
        this.defineService("GOST3412-2015-MAGMA/CTR")
                .withMechanism(MechanismType.CKM_MAGMA_CTR).withOid(TK26ObjectIdentifiers.id_tc26_gostr3412_2015_magma_ctracpkm);
        this.defineService("GOST3412-2015-MAGMA/CTR-ACPKM")
                .withMechanism(MechanismType.CKM_MAGMA_CTR).withOid(TK26ObjectIdentifiers.id_tc26_gostr3412_2015_magma_ctracpkm);
        this.defineService("GOST3412-2015-MAGMA/CTR-ACPKM-OMAC")
                .withMechanism(MechanismType.CKM_MAGMA_CTR).withOid(TK26ObjectIdentifiers.id_tc26_gostr3412_2015_magma_ctracpkm_omac);
        // MGM services get a mechanism but no object identifier.
        this.defineService("GOST3412-2015-MAGMA/MGM")
                .withMechanism(MechanismType.CKM_MAGMA_MGM);
        this.defineService("GOST3412-2015-KUZNYECHIK")
                .withMechanism(MechanismType.CKM_KUZNECHIK_ECB).withOid(TK26ObjectIdentifiers.id_tc26_gostr3412_2015_kuznyechik);
        this.defineService("GOST3412-2015-KUZNYECHIK/CTR")
                .withMechanism(MechanismType.CKM_KUZNECHIK_CTR).withOid(TK26ObjectIdentifiers.id_tc26_gostr3412_2015_kuznyechik_ctracpkm);
        this.defineService("GOST3412-2015-KUZNYECHIK/CTR-ACPKM")
                .withMechanism(MechanismType.CKM_KUZNECHIK_CTR).withOid(TK26ObjectIdentifiers.id_tc26_gostr3412_2015_kuznyechik_ctracpkm);
        this.defineService("GOST3412-2015-KUZNYECHIK/CTR-ACPKM-OMAC")
                .withMechanism(MechanismType.CKM_KUZNECHIK_CTR).withOid(TK26ObjectIdentifiers.id_tc26_gostr3412_2015_kuznyechik_ctracpkm_omac);
        this.defineService("GOST3412-2015-KUZNYECHIK/MGM")
                .withMechanism(MechanismType.CKM_KUZNECHIK_MGM);
    }

    @Override
    protected final MechanismService newService(ViPNetPKCS11Provider provider, String algorithmName, List<String> aliases, Map<String, String> attributes) {
        return new CipherService(provider, algorithmName, aliases, attributes);
    }
}
