/*
 * Empty type that serves as the argument of the key-pair spec's RSA constructor.
 */
package ru.meldator.pkcs11.provider.keyPairGenerator;

public final class RsaParamSpec {
}
