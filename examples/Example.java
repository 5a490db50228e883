/*
 * Runs the provider end to end. It loads the module named on the command line, or a default path,
 * and registers the provider with the JCA. It creates a token in slot 0 when none exist, makes the
 * first token active and sets its PINs. It then prints a GOST R 34.11-2012 hash, generates a GOST
 * R 34.10-2012 key pair on the token, and signs and verifies one message. Every getInstance call
 * names the provider object, so these lookups never go to other installed providers.
 */
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Security;
import java.security.Signature;

import ru.meldator.common.util.Hex;
import ru.meldator.crypto.gost3410.GostR341012v256ParamSet;
import ru.meldator.pkcs11.ViPNetPKCS11Provider;
import ru.meldator.pkcs11.provider.keyPairGenerator.PKCS11KeyPairGeneratorParameterSpec;

/**
 * A caller of the provider: builds it on a module file (the stand-in module of stubs/ unless one
 * is named), installs it, makes sure a token is there, sets its PINs, then hashes, makes a
 * GOST R 34.10-2012 key pair and signs through the JCA.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        String module = args.length > 0 ? args[0] : "stubs/softtoken.module";
        char[] adminPassword = "87654321".toCharArray();
        char[] userPin = "12345678".toCharArray();

        ViPNetPKCS11Provider provider = new ViPNetPKCS11Provider("PKCS11", module);
        Security.addProvider(provider);
        System.out.println(provider.getInfo());

        if (provider.getTokenNames().length == 0) {
            provider.createToken(0, "Example token", adminPassword);
        }
        // The name list is read again after the optional creation, so the first listed token
        // becomes active; an empty list would throw ArrayIndexOutOfBoundsException here.
        provider.setActiveTokenByName(provider.getTokenNames()[0]);
        // Needs the active token chosen above; the same user PIN is handed to the key pair
        // generator below.
        provider.init(adminPassword, userPin);
        System.out.println("Token: " + provider.getActiveToken().getLabel() + ", serial " + provider.getActiveToken().getSerialNumber()
                + ", initialized: " + provider.isInitialized());

        byte[] message = "Message to sign".getBytes(StandardCharsets.UTF_8);
        MessageDigest digest = MessageDigest.getInstance("GOST3411-2012-256", provider);
        System.out.println("GOST R 34.11-2012-256: " + Hex.encode(digest.digest(message)));

        KeyPairGenerator generator = KeyPairGenerator.getInstance("GOST3410-2012-256", provider);
        // The spec carries the parameter set, the user PIN, and the id and label for the new keys.
        PKCS11KeyPairGeneratorParameterSpec spec = new PKCS11KeyPairGeneratorParameterSpec(GostR341012v256ParamSet.TC26_A);
        spec.setPassword(userPin);
        spec.setId("example".getBytes(StandardCharsets.US_ASCII));
        spec.setLabel("Example key");
        generator.initialize(spec);
        KeyPair keyPair = generator.generateKeyPair();
        System.out.println("Public key (X.509): " + Hex.encode(keyPair.getPublic().getEncoded()));

        Signature signature = Signature.getInstance("GOST3411-2012-256withGOST3410-2012-256", provider);
        signature.initSign(keyPair.getPrivate());
        signature.update(message);
        byte[] signed = signature.sign();
        System.out.println("Signature: " + Hex.encode(signed));

        // initVerify starts a fresh operation with the public key, so the message must be fed
        // again before verify.
        signature.initVerify(keyPair.getPublic());
        signature.update(message);
        System.out.println("Verified: " + signature.verify(signed));
    }
}
