/* Stand-in for the maker's integrity check: the outcome of verifying the library's own code. */
package ru.meldator.crypto.verification;

public enum VerificationState {
    OK,
    FAILED
}
