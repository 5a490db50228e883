/*
 * Stand-in for the maker's integrity check of its own code (not a licence check). When the jar
 * that holds these classes (the provider ships in the same jar) is signed, every entry is read so that the JDK verifies its
 * signature, and an entry that fails, or that is unsigned beside signed ones, gives FAILED.
 * Classes from a directory or from an unsigned jar pass.
 */
package ru.meldator.crypto.verification;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.security.CodeSource;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public final class VerificationProvider {

    private VerificationProvider() {
    }

    /** @param component name of the component that asks, as the maker's libraries name it */
    public static VerificationState verify(String component) throws VerificationException {
        CodeSource source = VerificationProvider.class.getProtectionDomain().getCodeSource();
        if (source == null || source.getLocation() == null) {
            return VerificationState.OK;
        }
        try {
            File file = new File(source.getLocation().toURI());
            if (!file.isFile()) {
                return VerificationState.OK;
            }
            try (JarFile jar = new JarFile(file, true)) {
                return verify(jar);
            }
        } catch (IOException | URISyntaxException e) {
            throw new VerificationException("Cannot verify " + component, e);
        }
    }

    private static VerificationState verify(JarFile jar) throws IOException {
        boolean signed = false;
        boolean unsigned = false;
        byte[] buffer = new byte[8192];
        Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                continue;
            }
            try (InputStream in = jar.getInputStream(entry)) {
                while (in.read(buffer) >= 0) {
                    // reading to the end makes the JDK check the entry's digest and signature
                }
            } catch (SecurityException e) {
                return VerificationState.FAILED;
            }
            if (entry.getCodeSigners() != null) {
                signed = true;
            } else {
                unsigned = true;
            }
        }
        return signed && unsigned ? VerificationState.FAILED : VerificationState.OK;
    }
}
