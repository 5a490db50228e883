package ru.meldator.pkcs11.api;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * CK_VERSION: a major and a minor number, shown as "major.minor".
 */
@ExcludeObfuscation
public final class Version {

    private final int major;
    private final int minor;

    /**
     * Stored as given; major 2, minor 40 prints as "2.40".
     */
    public Version(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    @Override
    public final String toString() {
        return major + "." + minor;
    }
}
