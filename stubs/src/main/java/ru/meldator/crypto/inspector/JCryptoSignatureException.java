/* Stand-in for the maker's integrity check: the library's code failed its signature check. */
package ru.meldator.crypto.inspector;

public class JCryptoSignatureException extends RuntimeException {

    public JCryptoSignatureException(String message) {
        super(message);
    }

    public JCryptoSignatureException(String message, Throwable cause) {
        super(message, cause);
    }
}
