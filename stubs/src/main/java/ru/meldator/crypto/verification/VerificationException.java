/* Stand-in for the maker's integrity check: the check itself could not be carried out. */
package ru.meldator.crypto.verification;

public class VerificationException extends Exception {

    public VerificationException(String message, Throwable cause) {
        super(message, cause);
    }
}
