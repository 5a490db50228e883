/*
 * Creates JCA engine objects on a PKCS#11 token. newInstance picks a token: the provider's active
 * token, or else the first token that supports this service's mechanism, which then becomes the
 * active token. It checks that the token supports the mechanism and, when the provider allows only
 * hardware algorithms, that the token implements it in hardware. It then passes the token and the
 * mechanism to the subclass's factory method. Each stage is retried once after the provider's
 * module is reinitialized: the whole lookup on a not-initialized error, and the subclass call on a
 * function failure.
 */
package ru.meldator.pkcs11;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.List;
import java.util.Map;

import ru.meldator.pkcs11.api.Token;
import ru.meldator.pkcs11.api.objects.Mechanism;
import ru.meldator.pkcs11.api.objects.MechanismInfo;
import ru.meldator.pkcs11.api.objects.MechanismType;
import ru.meldator.pkcs11.exception.CryptokiNotInitializedException;
import ru.meldator.pkcs11.exception.FunctionFailedException;
import ru.meldator.pkcs11.exception.MechanismInvalidException;
import ru.meldator.pkcs11.exception.PKCS11Exception;

/**
 * Base class for service which use {@link MechanismType} to create object
 */
public abstract class MechanismService extends Provider.Service {

  protected ViPNetPKCS11Provider provider;
  /**
   * Set by ServiceFactory.createService right after construction; when it is null,
   * newInstanceInternal skips every mechanism check.
   */
  private Mechanism mechanism;

  protected MechanismService(ViPNetPKCS11Provider provider, String type, String algorithm,
      String className, List<String> aliases, Map<String, String> attributes) {
    super(provider, type, algorithm, className, aliases, attributes);
    this.provider = provider;
  }

  void setMechanism(Mechanism mechanism) {
    this.mechanism = mechanism;
  }

  @Override
  public final Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
    try {
      return newInstanceInternal(constructorParameter);
    } catch (CryptokiNotInitializedException cnie) {
      // Only one retry is made: if the module is still not initialized, the second exception
      // reaches the caller.
      provider.getModule().reinitialize();
      return newInstanceInternal(constructorParameter);
    }
  }

  /**
   * Should be implemented in subclasses to return needed crypto object.
   */
  protected abstract Object newInstance(Token token, Mechanism mechanism,
      Object constructorParameter)
      throws PKCS11Exception;

  // private methods

  private Object newInstanceInternal(Object constructorParameter) throws NoSuchAlgorithmException {
    MechanismType type = mechanism != null ? mechanism.getType() : null;
    Token token = provider.getActiveToken();
    if (token == null) {
      // The found token becomes the provider's active token, so later calls from any service reuse
      // it and are rejected by the supports check if it lacks their mechanism.
      token = findTokenByMechanism(type);
      if (token != null) {
        provider.setActiveToken(token);
      }
    }
    if (token == null) {
      throw new NoSuchAlgorithmException(
          String.format("Cannot find appropriate token for mechanism type: %s", type));
    }
    if (type != null && !token.supports(type)) {
      throw new MechanismInvalidException(String.format(
          "Algorithm \"%s\" is not supported by token \"%s\"", getAlgorithm(), token.getLabel()));
    }
    // Hardware-only mode reads the token's mechanism info and rejects mechanisms that the token
    // reports as implemented in software.
    if (type != null && provider.isHardwareAlgorithmsOnly()) {
      final MechanismInfo mi = token.getMechanismInfo(type);
      if (!mi.isHardwareMechanism()) {
        throw new MechanismInvalidException(String.format(
            "Algorithm %s has software implementations, but non-hardware algorithms are disabled", getAlgorithm()));
      }
    }

    try {
      return newInstance(token, mechanism, constructorParameter);
    } catch (FunctionFailedException ffe) {
      provider.getModule().reinitialize();
      return newInstance(token, mechanism, constructorParameter);
    }
  }

  private Token findTokenByMechanism(MechanismType type) {
    final Token[] tokens = provider.getTokens();
    if (tokens.length == 0) {
      return null;
    }
    for (Token token : tokens) {
      // With no mechanism to match, the first token of the active slots is returned.
      if (type == null) {
        return token;
      }
      if (token.supports(type)) {
        return token;
      }
    }
    return null;
  }

}
