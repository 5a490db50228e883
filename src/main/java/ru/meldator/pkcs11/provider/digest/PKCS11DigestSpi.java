/*
 * Implements MessageDigest over a token digest mechanism. Each message lives in a DigestSession,
 * which is created lazily on the first update or digest call. engineDigest or engineReset finishes
 * that DigestSession and drops it, so the next message always starts on a new one. A DigestSession
 * either opens and later closes its own session on the token, or works inside a session supplied
 * by the caller, which it never closes.
 */
package ru.meldator.pkcs11.provider.digest;

import java.security.MessageDigestSpi;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.Session;
import ru.meldator.pkcs11.api.SessionState;
import ru.meldator.pkcs11.api.Token;
import ru.meldator.pkcs11.api.algorithms.TokenDigest;
import ru.meldator.pkcs11.api.objects.Mechanism;
import ru.meldator.pkcs11.exception.FunctionFailedException;

@ExcludeObfuscation
public final class PKCS11DigestSpi extends MessageDigestSpi {

	/**
	 * Non-null only with the second constructor. In that case token is null and no session is
	 * opened here.
	 */
	private final Session externalSession;
	private final Token token;
	private final Mechanism mechanism;
	private DigestSession digest;

	public PKCS11DigestSpi(Token token, Mechanism mechanism) {
		this.token = token;
		this.mechanism = mechanism;
		this.externalSession = null;
	}

	public PKCS11DigestSpi(Mechanism mechanism, Session externalSession) {
		this.token = null;
		this.mechanism = mechanism;
		this.externalSession = externalSession;
	}

	@Override
	public final void engineReset() {
		// Finishing discards the partial result, and for an owned session it also closes that
		// session.
		if (this.digest != null) {
			this.digest.finish();
			this.digest = null;
		}
	}

	@Override
	public final void engineUpdate(byte input) {
		if (this.digest == null) {
			this.digest = getSingleSessionDigest();
		}
		this.digest.update(input);
	}

	@Override
	public final void engineUpdate(byte[] input, int offset, int length) {
		if (this.digest == null) {
			this.digest = getSingleSessionDigest();
		}
		this.digest.update(input, offset, length);
	}

	@Override
	public final byte[] engineDigest() {
		// With no prior update, this returns the digest of empty input, computed on a fresh
		// session.
		if (this.digest == null) {
			this.digest = getSingleSessionDigest();
		}
		try {
			return digest.finish();
		} finally {
			this.digest = null;
		}
	}

	private DigestSession getSingleSessionDigest() {
		return this.externalSession == null ? new DigestSession(this.token, this.mechanism) : new DigestSession(this.mechanism, this.externalSession);
	}

	static final class DigestSession {

		private final boolean external;
		private Session session;
		private BufferedDigest buffer;

		/**
		 * Opens a session, and closes it again if obtaining the digest fails, so a constructor
		 * that throws leaves no session open.
		 */
		DigestSession(final Token token, final Mechanism mechanism) {
			this.session = token.openSession(false);
			this.external = false;
			try {
				final TokenDigest digest = this.session.getDigest(mechanism);
				this.buffer = new BufferedDigest(digest);
			} catch (FunctionFailedException original) {
				// The error code and state are read, and the opened session closed, before
				// rethrowing.
				final long errorCode = session.getDeviceErrorCode();
				final SessionState state = session.getState();
				System.err.print("FunctionFailedException. Error code:" + errorCode + ", state:" + state);
				session.close();
				throw original;
			} catch (RuntimeException e) {
				session.close();
				throw e;
			}
		}

		DigestSession(final Mechanism mechanism, final Session existingSession) {
			this.session = existingSession;
			this.external = true;
			final TokenDigest digest = this.session.getDigest(mechanism);
			this.buffer = new BufferedDigest(digest);
		}

		final void update(final byte input) {
			this.buffer.update(input);
		}

		final void update(final byte[] input, final int inputOffset, final int inputLen) {
			this.buffer.update(input, inputOffset, inputLen);
		}

		/**
		 * Closes only owned sessions, whether doFinal succeeds or throws.
		 */
		final byte[] finish() {
			try {
				return this.buffer.doFinal();
			} finally {
				if (!this.external) session.close();
			}
		}

	}

}
