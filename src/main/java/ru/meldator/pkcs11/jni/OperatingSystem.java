/*
 * Detects the host OS: an Android class probe first, else a scan of the lowercased os.name against
 * each constant's aliases, else UNKNOWN.
 */
package ru.meldator.pkcs11.jni;

/**
 * OS type
 */
enum OperatingSystem {

    MAC_OS_X("mac os"),

    WINDOWS("windows"),

    LINUX("nix", "nux", "aix"),

    SOLARIS("sunos"),

    ANDROID("android"),

    UNKNOWN("");

    private final String[] aliases;

    OperatingSystem(String... aliases) {
        this.aliases = aliases;
    }

    public static OperatingSystem detect() {
        try {
            // Check android
            Class.forName("android.util.Log");
            return ANDROID;
        } catch (Throwable t) {
            String os = System.getProperty("os.name");
            if (os != null) {
                os = os.toLowerCase();
                // The first alias match in declaration order wins: "Linux" lowercases to "linux",
                // misses "mac os" and "windows", and matches LINUX through "nux".
                for (OperatingSystem candidate : values()) {
                    for (String alias : candidate.aliases) {
                        if (os.contains(alias)) {
                            return candidate;
                        }
                    }
                }
            }
            return UNKNOWN;
        }
    }
}
