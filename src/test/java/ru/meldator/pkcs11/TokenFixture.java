package ru.meldator.pkcs11;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;

import ru.meldator.crypto.ParametersProvider;
import ru.meldator.pkcs11.api.Session;
import ru.meldator.pkcs11.api.Token;
import ru.meldator.pkcs11.api.objects.PKCS11Object;
import ru.meldator.pkcs11.api.objects.PKCS11ObjectIterator;
import ru.meldator.pkcs11.provider.keyPairGenerator.PKCS11KeyPairGeneratorParameterSpec;

/**
 * Providers as a caller builds them, each on a module file of its own (a copy of the stand-in
 * module), so that every test starts from empty slots.
 */
public final class TokenFixture {

    /**
     * ADMIN is the password the token is created with. Both values are passed to init, which sets
     * up the user PIN.
     */
    public static final char[] ADMIN = "87654321".toCharArray();
    public static final char[] PIN = "12345678".toCharArray();

    static {
        // Registered once, when this class is first used and before any provider here is built.
        Security.addProvider(new ParametersProvider());
    }

    private TokenFixture() {
    }

    public static Path moduleFile(Path directory, String name) {
        try {
            Files.createDirectories(directory);
            // The path is relative to the working directory. Files.copy fails if the target
            // already exists, so every caller needs a name of its own.
            return Files.copy(Paths.get("stubs/softtoken.module"), directory.resolve(name));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static ViPNetPKCS11Provider provider() {
        try {
            // A fresh temporary directory and a nanoTime name give each provider its own module
            // file, so no two tests share slots.
            Path module = moduleFile(Files.createTempDirectory("softtoken"), "module-" + System.nanoTime() + ".module");
            return new ViPNetPKCS11Provider("PKCS11", module.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A provider whose active token, in slot 0, has the ADMIN password and the user PIN. */
    public static ViPNetPKCS11Provider providerWithToken() {
        ViPNetPKCS11Provider provider = provider();
        // The order matters: the token must exist and be active before init can set its passwords.
        provider.createToken(0, "Token", ADMIN);
        provider.setActiveTokenByName("Token");
        provider.init(ADMIN, PIN);
        return provider;
    }

    /** The sessions open on the active token now. */
    public static int sessions(ViPNetPKCS11Provider provider) {
        Token token = provider.getActiveToken();
        token.isLoginRequired(); // reloads the token info
        return token.getSessionCount();
    }

    /** How many objects on the active token match the prototype, private ones included. */
    public static int objects(ViPNetPKCS11Provider provider, PKCS11Object prototype) {
        Session session = provider.getActiveToken().openSession(false);
        try {
            // The user login is what lets the search see private objects.
            session.loginAsUser(PIN);
            PKCS11ObjectIterator<?> found = session.getObjectManager().find(prototype);
            int count = 0;
            // Only counts. The loop calls next() after each successful hasNext(), so every match
            // is stepped over once.
            for (; found.hasNext(); found.next()) {
                count++;
            }
            found.close();
            return count;
        } finally {
            session.close();
        }
    }

    /** A token key pair of the generator's algorithm, stored under the id, made with the user PIN. */
    public static KeyPair keyPair(ViPNetPKCS11Provider provider, String algorithm, PKCS11KeyPairGeneratorParameterSpec spec, String id)
            throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, provider);
        // The generator logs in with this PIN. The id is stored both as its ASCII bytes and as the
        // label.
        spec.setPassword(PIN);
        spec.setId(id.getBytes("ASCII"));
        spec.setLabel(id);
        generator.initialize(spec);
        return generator.generateKeyPair();
    }
}
