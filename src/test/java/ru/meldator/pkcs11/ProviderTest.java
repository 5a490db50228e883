/*
 * Exercises the provider against the module the fixture supplies: its description and service
 * list, where its native adapter is loaded from, refusal of bad modules, token creation and
 * removal, active token selection, PIN setup, and hardware-only mode. Each test builds its own
 * provider through TokenFixture. The one test that adds a provider to the global Security list
 * removes it again in finally.
 */
package ru.meldator.pkcs11;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.security.Security;
import java.util.Arrays;
import java.util.Set;

import org.junit.jupiter.api.Test;

import ru.meldator.pkcs11.api.Session;
import ru.meldator.pkcs11.api.Token;
import ru.meldator.pkcs11.exception.InvalidModuleException;
import ru.meldator.pkcs11.exception.MechanismInvalidException;
import ru.meldator.pkcs11.exception.PinIncorrectException;

class ProviderTest {

    @Test
    void providerDescribesTheModuleAndRegistersEveryService() {
        ViPNetPKCS11Provider provider = TokenFixture.provider();
        assertTrue(provider.getInfo().startsWith("Cryptoki version: 2.40,\nManufacturer ID: Software token stand-in"), provider.getInfo());
        assertTrue(provider.getInfo().contains("Library version: 1.0,"));

        ServiceFactory[] factories = {ViPNetPKCS11Provider.keyFactory, ViPNetPKCS11Provider.secretKeyFactory,
                ViPNetPKCS11Provider.digestFactory, ViPNetPKCS11Provider.cipherFactory, ViPNetPKCS11Provider.signatureFactory,
                ViPNetPKCS11Provider.keyGeneratorFactory, ViPNetPKCS11Provider.keyPairGeneratorFactory,
                ViPNetPKCS11Provider.keyStoreFactory, ViPNetPKCS11Provider.keyAgreementFactory, ViPNetPKCS11Provider.macFactory};
        int count = 0;
        for (ServiceFactory factory : factories) {
            for (String name : factory.getServiceNames()) {
                // Names are matched by algorithm only. The total below must equal the number of
                // names summed over all ten factories, so no service outside them is registered.
                assertTrue(provider.getServices().stream().anyMatch(s -> s.getAlgorithm().equals(name)), name);
                count++;
            }
        }
        assertEquals(count, provider.getServices().size());
        assertNotNull(provider.getService("Signature", "NONEwithGOST3410-2012-512"));
        // Spot checks one NONEwith signature and one secret key factory, looked up by both type
        // and name.
        assertNotNull(provider.getService("SecretKeyFactory", "GOST3412-2015-KUZNYECHIK"));
    }

    @Test
    void theAdapterIsLoadedFromAFolderOthersCannotWrite() throws Exception {
        TokenFixture.provider();
        // Reads the process memory map, which ties this test to Linux. get() fails when the
        // adapter library is not mapped, so the test also checks that loading happened. The path
        // is taken from the first slash of the mapping line.
        String mapping = Files.readAllLines(Paths.get("/proc/self/maps")).stream()
                .filter(line -> line.contains("libjcrypto-pkcs11-adapter-linux64.so")).findFirst().get();
        Path folder = Paths.get(mapping.substring(mapping.indexOf('/'))).getParent();
        Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(folder);
        assertFalse(permissions.contains(PosixFilePermission.OTHERS_WRITE) || permissions.contains(PosixFilePermission.GROUP_WRITE), folder.toString());
    }

    @Test
    void aMissingModuleOrNoModuleIsRefused() {
        assertThrows(InvalidModuleException.class, () -> new ViPNetPKCS11Provider("PKCS11", "no/such/module.so"));
        // Leaving out the module path is refused with IllegalArgumentException; no default module
        // is used.
        assertThrows(IllegalArgumentException.class, () -> new ViPNetPKCS11Provider("PKCS11"));
    }

    @Test
    void tokenListsFollowTokensComingAndGoing() {
        ViPNetPKCS11Provider provider = TokenFixture.provider();
        // The fixture's provider starts with no tokens. Slots 1 and 2 are filled here, and their
        // names come back in that order.
        assertEquals(0, provider.getTokens().length);
        provider.createToken(1, "Second", TokenFixture.ADMIN);
        provider.createToken(2, "Third", null);
        assertArrayEquals(new String[] {"Second", "Third"}, provider.getTokenNames());
        String[] serials = provider.getSerialNumbers();
        assertNotEquals(serials[0], serials[1]);
        // each new token got its SO and user PINs from the admin password (a default when none)
        assertTrue(provider.getTokens()[0].isUserPinInitialized());
        assertTrue(provider.getTokens()[1].isUserPinInitialized());

        Security.addProvider(provider);
        try {
            // A provider that has tokens and is added to Security is listed as active. After its
            // last token is removed it no longer is, even though it is still added.
            assertTrue(Arrays.asList(ViPNetPKCS11Provider.getActiveProviders()).contains(provider));
            provider.removeToken(1);
            provider.removeToken(2);
            assertEquals(0, provider.getTokenNames().length);
            assertFalse(Arrays.asList(ViPNetPKCS11Provider.getActiveProviders()).contains(provider));
        } finally {
            // Security is JVM-wide, so the provider is removed even when an assertion fails, which
            // keeps later tests unaffected.
            Security.removeProvider(provider.getName());
        }
    }

    @Test
    void activeTokenIsChosenByNameSerialOrFirstFittingLookup() throws Exception {
        ViPNetPKCS11Provider provider = TokenFixture.provider();
        provider.createToken(0, "First", TokenFixture.ADMIN);
        provider.createToken(3, "Last", TokenFixture.ADMIN);
        // No token is active until a service is requested. The first getInstance then picks First,
        // the token in slot 0 and first in the list.
        assertNull(provider.getActiveToken());
        MessageDigest.getInstance("SHA-256", provider);
        assertEquals("First", provider.getActiveToken().getLabel());

        // Name lookup trims surrounding spaces, so "  Last " finds Last. Serial lookup does not
        // trim, so a leading space makes it fail below.
        provider.setActiveTokenByName("  Last ");
        assertEquals("Last", provider.getActiveToken().getLabel());
        provider.setActiveTokenBySerialNumber(provider.getSerialNumbers()[0]);
        assertEquals("First", provider.getActiveToken().getLabel());
        Token last = provider.getTokens()[1];
        provider.setActiveToken(last);
        assertSame(last, provider.getActiveToken());

        assertThrows(IllegalArgumentException.class, () -> provider.setActiveTokenByName("Nobody"));
        assertThrows(IllegalArgumentException.class, () -> provider.setActiveTokenBySerialNumber(" " + provider.getSerialNumbers()[0]));
    }

    @Test
    void initSetsTheUserPinAndLabelOnlyWithTheAdminPassword() {
        ViPNetPKCS11Provider provider = TokenFixture.provider();
        // With no active token, isInitialized throws instead of answering false.
        assertThrows(IllegalStateException.class, provider::isInitialized);
        provider.createToken(0, "Token", TokenFixture.ADMIN);
        provider.setActiveTokenByName("Token");

        // The three-argument init renames the token and sets the user PIN, and the login below
        // proves the new PIN works.
        provider.init(TokenFixture.ADMIN, "Renamed", TokenFixture.PIN);
        assertTrue(provider.isInitialized());
        assertEquals("Renamed", provider.getActiveToken().getLabel());
        assertArrayEquals(new String[] {"Renamed"}, provider.getTokenNames());
        Session session = provider.getActiveToken().openSession(false);
        session.loginAsUser(TokenFixture.PIN);
        session.logout();
        session.close();

        // The two-argument form leaves the label as it was. A wrong admin password is rejected
        // with PinIncorrectException.
        provider.init(TokenFixture.ADMIN, "12121212".toCharArray());
        assertEquals("Renamed", provider.getActiveToken().getLabel());
        assertThrows(PinIncorrectException.class, () -> provider.init("00000000".toCharArray(), TokenFixture.PIN));
    }

    @Test
    void hardwareOnlyModeRefusesSoftwareMechanisms() throws Exception {
        ViPNetPKCS11Provider provider = TokenFixture.providerWithToken();
        // The first lookup succeeds in normal mode. After switching to hardware only, the same
        // lookup fails with MechanismInvalidException thrown straight out of getInstance, not
        // wrapped as NoSuchAlgorithmException.
        MessageDigest.getInstance("SHA-256", provider);
        provider.setHardwareAlgorithmsOnly(true);
        assertThrows(MechanismInvalidException.class, () -> MessageDigest.getInstance("SHA-256", provider));
    }
}
