/*
 * Compares each digest the provider offers, looked up by name, alias, dotted OID and
 * "OID."-prefixed OID, with BouncyCastle over one 40000-byte input. It then checks one fixed
 * expected value.
 */
package ru.meldator.pkcs11.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

import ru.meldator.pkcs11.TokenFixture;
import ru.meldator.pkcs11.ViPNetPKCS11Provider;

class DigestTest {

    @Test
    void everyDigestByNameAliasAndOidEqualsBouncyCastle() throws Exception {
        ViPNetPKCS11Provider provider = TokenFixture.providerWithToken();
        BouncyCastleProvider bc = new BouncyCastleProvider();
        byte[] data = new byte[40000];
        // i * 7 is cast to byte, so it wraps mod 256 into a changing pattern; for example i = 37
        // gives 259, stored as 3.
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        // The first entry of each row names the digest for BouncyCastle; every other entry is a
        // name the provider must resolve to the same algorithm.
        String[][] names = {
                {"GOST3411", "GOST3411-94", "GOST3411-94-CryptoPro", "1.2.643.2.2.30.1", "1.2.643.2.2.9", "OID.1.2.643.2.2.9"},
                {"GOST3411-2012-256", "GOST3411-2012-256", "1.2.643.7.1.1.2.2"},
                {"GOST3411-2012-512", "GOST3411-2012-512", "OID.1.2.643.7.1.1.2.3"},
                {"MD2", "MD2", "MD-2", "1.3.14.7.2.2.1"},
                {"MD5", "MD5", "MD-5", "1.2.840.113549.2.5"},
                {"SHA-1", "SHA1", "SHA-1", "1.3.14.3.2.26"},
                {"SHA-256", "SHA-256", "SHA256", "2.16.840.1.101.3.4.2.1"},
                {"SHA-384", "SHA-384", "SHA384", "2.16.840.1.101.3.4.2.2"},
                {"SHA-512", "SHA-512", "SHA512", "2.16.840.1.101.3.4.2.3"}};
        for (String[] digest : names) {
            byte[] expected = MessageDigest.getInstance(digest[0], bc).digest(data);
            for (int i = 1; i < digest.length; i++) {
                MessageDigest md = MessageDigest.getInstance(digest[i], provider);
                // One single-byte update and then an array update from offset 1 exercise both
                // update paths and put every later block boundary off by one.
                md.update(data[0]);
                md.update(data, 1, data.length - 1);
                // The lookup name is the failure message, so a failing assertion shows which alias
                // or OID broke.
                assertArrayEquals(expected, md.digest(), digest[i]);
            }
        }
        // a known answer: GOST R 34.11-2012 (256) of the empty message
        assertArrayEquals(org.bouncycastle.util.encoders.Hex.decode("3f539a213e97c802cc229d474c6aa32a825a360b2a933a949fd925208d9ce1bb"),
                MessageDigest.getInstance("GOST3411-2012-256", provider).digest("".getBytes(StandardCharsets.US_ASCII)));
    }
}
