/*
 * Picks the native adapter library for the given operating system, loads it into the JVM and
 * caches the chosen constant for the whole process. getInstance runs createInstance once, and it
 * tries the constants for that OS in declaration order. Desktop entries copy a bundled resource
 * into a temporary directory through extract and load it by absolute path. The Android entry uses
 * System.loadLibrary, and if that fails it copies the library out of an APK named in system
 * properties into a configured directory and loads it from there.
 */
package ru.meldator.pkcs11.jni;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.exception.InvalidModuleException;

/**
 * Выбор и подключение целевого нативного модуля
 */
@ExcludeObfuscation
public enum NativeAdapter {
    /**
     * Windows, 64 бит
     */
    WIN_64(OperatingSystem.WINDOWS, "jcrypto-pkcs11-adapter-win64", "jcrypto-pkcs11-adapter-win64.dll", true),
    /**
     * Windows, 32 бит
     */
    WIN_32(OperatingSystem.WINDOWS, "jcrypto-pkcs11-adapter-win32", "jcrypto-pkcs11-adapter-win32.dll", true),
    /**
     * Linux, 64 бита
     */
    LINUX_64(OperatingSystem.LINUX, "jcrypto-pkcs11-adapter-linux64", "libjcrypto-pkcs11-adapter-linux64.so", true),
    /**
     * Linux, 32 бита
     */
    LINUX_32(OperatingSystem.LINUX, "jcrypto-pkcs11-adapter-linux32", "libjcrypto-pkcs11-adapter-linux32.so", true),
    /**
     * Mac OS X, 64 бита
     */
    MACOSX_64(OperatingSystem.MAC_OS_X, "jcrypto-pkcs11-adapter-mac64", "libjcrypto-pkcs11-adapter-mac64.dylib", true),
    /**
     * Android. Библиотека не из jar-а, нативные бибилотеки берутся из apk-пакета или
     * из определенного в свойствах пакета каталога
     */
    ANDROID(OperatingSystem.ANDROID, "jcrypto-pkcs11-adapter-android", "libjcrypto-pkcs11-adapter-android.so", false);

    /**
     * Operating system this constant serves; createInstance only tries constants whose os equals
     * the requested one.
     */
    final OperatingSystem os;
    /**
     * Passed to System.loadLibrary, and mapped through System.mapLibraryName to the file name
     * searched for inside an APK.
     */
    final String libraryName;
    final String fileName;
    /**
     * True when the library is a classpath resource that must be copied to disk before
     * System.load; false means it is loaded by name from the platform library path.
     */
    final boolean needExtraction;

    NativeAdapter(OperatingSystem os, String libName, String fileName, boolean needExtraction) {
        this.os = os;
        this.libraryName = libName;
        this.fileName = fileName;
        this.needExtraction = needExtraction;
    }

    /**
     * Volatile so the unsynchronized first null check in getInstance sees a fully published value.
     */
    private static volatile NativeAdapter adapter;

    /**
     * Only the first successful call loads a library, so later calls return the cached constant
     * whatever os they pass. If createInstance throws, adapter stays null and the next call tries
     * again.
     */
    static NativeAdapter getInstance(OperatingSystem os) {
        JNILog.log("NativeAdapter.getInstance(" + os + ")");
        if (adapter == null) {
            synchronized (NativeAdapter.class) {
                if (adapter == null) {
                    adapter = createInstance(os);
                }
            }
        }
        return adapter;
    }

    private static NativeAdapter createInstance(OperatingSystem os) {
        JNILog.log("NativeAdapter.createInstance(" + os + ")");
        // values() follows declaration order, so for WINDOWS the 64-bit entry is tried first; an
        // UnsatisfiedLinkError on a non-Android system falls through to WIN_32.
        for (final NativeAdapter adapter : NativeAdapter.values()) {
            if (os.equals(adapter.os)) {
                JNILog.log("Trying adapter:" + adapter);
                try {
                    if (adapter.needExtraction) {
                        JNILog.log("Extracting...");
                        String fileName = extract(adapter.fileName);
                        JNILog.log("System.load(" + fileName + ")");
                        System.load(fileName);
                    }
                    else {
                        JNILog.log("System.loadLibrary(" + adapter.libraryName + ")");
                        System.loadLibrary(adapter.libraryName);
                    }

                    return adapter;
                }
                catch (final UnsatisfiedLinkError ex) {
                    if (JNILog.isEnabled()) {
                        ex.printStackTrace();
                    }
                    // if this is android, then we can read the libs from apk
                    if (OperatingSystem.ANDROID.equals(os)) {
                        // Exceptions thrown by this fallback propagate out of createInstance,
                        // because the catch clauses below do not cover code inside this one.
                        installAndLoadFromAPK(adapter.libraryName);
                        return adapter;
                    }
                }
                catch (final Exception ex) {
                    if (JNILog.isEnabled()) {
                        ex.printStackTrace();
                    }
                    // Any other exception, such as an IOException from extract, ends the search
                    // instead of trying the next entry for this OS.
                    throw new InvalidModuleException(ex);
                }
            }
        }
        // Reached when no constant matches the OS or every matching entry failed with
        // UnsatisfiedLinkError.
        throw new InvalidModuleException("Cannot find appropriate module");
    }

    private static void installAndLoadFromAPK(String libraryName) {
        // Null when the workaround directory property is unset or empty.
        File destLibFile = getWorkaroundLibFile(libraryName);
        if (destLibFile == null) {
            throw new InvalidModuleException("Cannot find appropriate module");
        }
        if (destLibFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            destLibFile.delete();
        }

        installLibrary(libraryName, destLibFile);

        System.load(destLibFile.getAbsolutePath());
    }

    /**
     * Copies the library entry from an APK into destLibFile, making up to MAX_TRIES attempts, and
     * closes the APK opened by findAPKWithLibrary on every exit.
     */
    private static void installLibrary(String libraryName, File destLibFile) {
        ApkEntry entry = null;
        try {
            entry = findAPKWithLibrary(libraryName);
            if (entry == null) {
                // couldn't find lib in APK - report the ABIs that are present and fail
                String[] supportedABIs;
                try {
                    // Gathers details only for the error text; if that fails, the exception text
                    // is reported in place of the ABI list.
                    supportedABIs = getSupportedABIs(libraryName);
                }
                catch (Exception e) {
                    supportedABIs = new String[]{e.toString()};
                }
                throw new RuntimeException(
                        "Could not find '" + libraryName +
                                "'. Looked for: " + Arrays.toString(ABIS) + ", but only found: "
                                + Arrays.toString(supportedABIs) + ".");
            }

            int extractCounter = 0;
            // The post-increment compares before counting, so with MAX_TRIES 5 the body runs at
            // most five times.
            while (extractCounter++ < MAX_TRIES) {

                JNILog.log(String.format("Found %s! Extracting into %s ...", libraryName, destLibFile.getAbsolutePath()));

                // Extract the library from the APK
                try {
                    if (destLibFile.exists() || destLibFile.createNewFile()) {
                        try (InputStream in = entry.zipFile.getInputStream(entry.entry);
                             FileOutputStream out = new FileOutputStream(destLibFile)) {

                            long written = copy(in, out);
                            // Forces the bytes to the device before the file length is compared
                            // with the copied count; a mismatch retries the whole copy, and the
                            // new FileOutputStream truncates the file.
                            out.getFD().sync();
                            if (written != destLibFile.length()) {
                                continue; // Retry
                            }
                        }
                        //noinspection ResultOfMethodCallIgnored
                        destLibFile.setReadable(true, false);
                        //noinspection ResultOfMethodCallIgnored
                        destLibFile.setExecutable(true, false);
                        //noinspection ResultOfMethodCallIgnored
                        destLibFile.setWritable(true);
                        // Before returning, the file has been made readable and executable by all
                        // users and writable by its owner.
                        return;
                    }
                }
                catch (IOException e) {
                    // try again
                }
            }
            // Reached after every attempt failed through a length mismatch, a false createNewFile
            // or an IOException.
            JNILog.log("FATAL! Couldn't extract the library from the APK!");
            throw new RuntimeException("Couldn't extract '" + libraryName + "' from the APK");
        }
        finally {
            // The ZipFile in entry is still open from findAPKWithLibrary and is owned here.
            try {
                if (entry != null && entry.zipFile != null) {
                    entry.zipFile.close();
                }
            }
            catch (IOException ignored) {
            }
        }
    }

    private static final int COPY_BUFFER_SIZE = 4096;

    /**
     * Returns the byte count without closing either stream; for example, a 10000-byte entry is
     * read as 4096, 4096 and 1808 bytes.
     */
    private static long copy(InputStream from, OutputStream to) throws IOException {
        long total = 0;
        byte[] buf = new byte[COPY_BUFFER_SIZE];
        int r;
        while ((r = from.read(buf)) != -1) {
            to.write(buf, 0, r);
            total += r;
        }
        to.flush();
        return total;
    }

    private static File getWorkaroundLibFile(String libraryName) {
        String workaroundLibDirStr = System.getProperty("ru.meldator.apk.workaroundlib");
        if (workaroundLibDirStr == null || workaroundLibDirStr.isEmpty()) {
            return null;
        }

        String mappedLibName = System.mapLibraryName(libraryName);
        if (mappedLibName == null || mappedLibName.isEmpty()) {
            return null;
        }

        return new File(workaroundLibDirStr, mappedLibName);
    }

    private static final int MAX_TRIES = 5;

    /**
     * Lists the ABI directories under which any listed APK holds this library, for the error
     * message only.
     */
    private static String[] getSupportedABIs(String libraryName) {
        // With '/' as the separator, a name like lib/x86/<mapped name> matches and x86 is
        // captured; the group cannot span a nested directory.
        Pattern pattern =
                Pattern.compile("lib" + File.separatorChar + "([^\\" + File.separatorChar + "]*)"
                        + File.separatorChar + System.mapLibraryName(libraryName));
        Set<String> names = new HashSet<>();
        // Throws NullPointerException when ru.meldator.apk.srcdirs is unset or empty.
        for (String apk : Objects.requireNonNull(getSourcesDir())) {
            ZipFile zip;
            try {
                zip = new ZipFile(new File(apk), ZipFile.OPEN_READ);
            }
            catch(IOException e) {
                continue;
            }

            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                Matcher m = pattern.matcher(entry.getName());
                if (m.matches()) {
                    names.add(m.group(1));
                }
            }
            try {
                zip.close();
            }
            catch (IOException ignored) {
            }
        }
        // The set keeps an ABI found in several APKs once, in no defined order.
        return names.toArray(new String[names.size()]);
    }


    /**
     * Quoted in the "Looked for" error text; the lookup itself uses only the
     * ru.meldator.apk.cpu.abi property.
     */
    private static final String[] ABIS = new String[] { "arm64-v8a", "armeabi-v7a",
            "armeabi", "x86", "x86_64" };

    /**
     * Splits on commas without trimming, so "a.apk,b.apk" gives two paths.
     */
    private static String[] getSourcesDir() {
        String apkDirsStr = System.getProperty("ru.meldator.apk.srcdirs");
        if (apkDirsStr == null || apkDirsStr.isEmpty()) {
            return null;
        }
        return apkDirsStr.split(",");
    }

    /**
     * Returns the first APK, in property order, that contains lib/<abi>/<mapped name>, with its
     * ZipFile left open for the caller to read and close.
     */
    private static ApkEntry findAPKWithLibrary(String libraryName) {
        String abi = System.getProperty("ru.meldator.apk.cpu.abi");
        if (JNILog.isEnabled()) {
            JNILog.log("cpu.abi: " + abi);
        }
        if (abi == null || abi.isEmpty()) {
            return null;
        }

        for (String apk : Objects.requireNonNull(getSourcesDir())) {
            ZipFile zipFile;
            int openTries = 0;
            zipFile = null;
            // If all MAX_TRIES opening attempts fail, the APK is skipped.
            while (openTries++ < MAX_TRIES) {
                try {
                    zipFile = new ZipFile(new File(apk), ZipFile.OPEN_READ);
                    break;
                }
                catch (IOException e) {
                    // Try again
                }
            }

            if (zipFile != null) {

                int findTries = 0;
                while (findTries++ < MAX_TRIES) {
                    String apkPath = "lib" + File.separatorChar + abi + File.separatorChar + System.mapLibraryName(libraryName);
                    JNILog.log(String.format("Looking for %s in APK %s...", apkPath, apk));
                    ZipEntry libEntry = zipFile.getEntry(apkPath);
                    if (libEntry != null) {
                        return new ApkEntry(zipFile, libEntry);
                    }
                }

                // APKs without the entry are closed here; only the returned ZipFile stays open.
                try {
                    zipFile.close();
                }
                catch (IOException ignored) {
                }

            }
        }

        return null;
    }

    static final class ApkEntry {
        ZipFile zipFile;
        ZipEntry entry;

        ApkEntry(ZipFile zipFile, ZipEntry entry) {
            this.zipFile = zipFile;
            this.entry = entry;
        }
    }

    private static String extract(String name) throws Exception {
        File temp = Files.createTempDirectory("jcrypto-pkcs11").toFile();
        // File.deleteOnExit deletes in reverse order of registration, so at JVM exit the library
        // file registered later is removed before this directory.
        temp.deleteOnExit();
        if (!temp.exists() || !temp.isDirectory()) {
            throw new IOException("Cannot create temp directory " + temp.getAbsolutePath());
        }
        // A missing resource is reported as UnsatisfiedLinkError, which createInstance treats as a
        // reason to try the next adapter for this OS.
        InputStream is = ModuleAdapter.class.getResourceAsStream("/" + name);
        if (is == null) {
            throw new UnsatisfiedLinkError("Cannot find native adapter:" + name);
        }
        try {
            File lib = File.createTempFile(name + ".", null, temp);
            lib.deleteOnExit();
            // Removing write access for everyone and then granting it to the owner leaves the file
            // writable only by its owner.
            lib.setWritable(false, false);
            lib.setWritable(true, true);
            lib.setReadable(true, false);
            lib.setExecutable(true, false);
            try (OutputStream os = new FileOutputStream(lib)) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = is.read(buf)) >= 0) {
                    os.write(buf, 0, len);
                }
            }
            return lib.getAbsolutePath();
        }
        finally {
            is.close();
        }
    }
}
