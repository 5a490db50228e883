/*
 * JCA provider backed by a PKCS#11 module loaded from the given native libraries. Construction
 * reads the module's info for the provider description and runs a verification that must report
 * OK. It then registers every service declared by the ten static factories inside a privileged
 * block. Tokens are read from the module's active slots on every call. One token is held as the
 * active token, chosen by label, serial number or setActiveToken, or picked by MechanismService on
 * first use; isInitialized and the init methods act on it.
 */
package ru.meldator.pkcs11;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.crypto.inspector.JCryptoSignatureException;
import ru.meldator.crypto.verification.VerificationException;
import ru.meldator.crypto.verification.VerificationProvider;
import ru.meldator.crypto.verification.VerificationState;
import ru.meldator.pkcs11.api.PKCS11Module;
import ru.meldator.pkcs11.api.Slot;
import ru.meldator.pkcs11.api.Token;
import ru.meldator.pkcs11.exception.PKCS11Exception;
import ru.meldator.pkcs11.jni.ModuleAdapterWrapper;
import ru.meldator.pkcs11.provider.digest.DigestProvider;
import ru.meldator.pkcs11.provider.cipher.CipherServiceRegistry;
import ru.meldator.pkcs11.provider.keyAgreement.KeyAgreementProvider;
import ru.meldator.pkcs11.provider.keyFactory.KeyFactoryProvider;
import ru.meldator.pkcs11.provider.keyGenerator.KeyGeneratorRegistry;
import ru.meldator.pkcs11.provider.keyPairGenerator.KeyPairGeneratorRegistry;
import ru.meldator.pkcs11.provider.keyStore.KeyStoreServiceFactory;
import ru.meldator.pkcs11.provider.mac.MacService;
import ru.meldator.pkcs11.provider.secretKeyFactory.SecretKeyFactoryRegistry;
import ru.meldator.pkcs11.provider.signature.SignatureRegistry;

/**
 * Provider class for ViPNet cryptographic library. PKCS#11 Cryptoki module native library with JNI
 * interface is required.
 * 
 * @see #ViPNetPKCS11Provider
 * @see #setHardwareAlgorithmsOnly
 */
@ExcludeObfuscation
public final class ViPNetPKCS11Provider extends Provider {

  /**
   * The factories are shared by all provider instances; createService builds new service objects
   * bound to whichever instance calls it.
   */
  static final ServiceFactory keyFactory = new KeyFactoryProvider();
  static final ServiceFactory secretKeyFactory = new SecretKeyFactoryRegistry();
  static final ServiceFactory digestFactory = new DigestProvider();
  static final ServiceFactory cipherFactory = new CipherServiceRegistry();
  static final ServiceFactory signatureFactory = new SignatureRegistry();
  static final ServiceFactory keyGeneratorFactory = new KeyGeneratorRegistry();
  static final ServiceFactory keyPairGeneratorFactory = new KeyPairGeneratorRegistry();
  static final ServiceFactory keyStoreFactory = new KeyStoreServiceFactory();
  static final ServiceFactory keyAgreementFactory = new KeyAgreementProvider();
  static final ServiceFactory macFactory = new MacService();

  private PKCS11Module module;
  /**
   * Null until a setter or MechanismService's token search assigns it; getTokens does not update
   * it when the slots change.
   */
  private Token activeToken;
  /**
   * Defaults to false; when true, MechanismService rejects mechanisms that the token does not
   * report as hardware.
   */
  private boolean hardwareAlgorithmsOnly;

  @SuppressWarnings("WeakerAccess")
  public ViPNetPKCS11Provider(String name, String... libraryFiles) throws PKCS11Exception {
    // loadLibraries runs before the superclass constructor and throws IllegalArgumentException
    // when no library file is given.
    this(name, loadLibraries(libraryFiles));
  }

  public static ViPNetPKCS11Provider[] getActiveProviders() {
    final List<ViPNetPKCS11Provider> providers = new ArrayList<ViPNetPKCS11Provider>();
    // Returns only installed providers of this class that currently see at least one token, in
    // Security's preference order.
    for (Provider provider : Security.getProviders()) {
      if (provider instanceof ViPNetPKCS11Provider) {
        ViPNetPKCS11Provider p = (ViPNetPKCS11Provider) provider;
        String[] tokenNames = p.getTokenNames();
        if (tokenNames.length > 0) {
          providers.add(p);
        }
      }
    }

    return providers.toArray(new ViPNetPKCS11Provider[0]);
  }

  private ViPNetPKCS11Provider(final String name, PKCS11Module module)
      throws PKCS11Exception {
    // The description queries the module, so the libraries must already be loaded when the
    // Provider superclass is built.
    super(name, 2.8, getDescription(module));
    this.module = module;
    try {
      // Services are registered only after verification returns OK; any other state, or a
      // VerificationException, aborts construction with JCryptoSignatureException.
      if (VerificationProvider.verify("jcrypto-pkcs11") != VerificationState.OK) {
        throw new JCryptoSignatureException("Verification failed");
      }
    } catch (VerificationException e) {
      throw new JCryptoSignatureException(e.getMessage(), e);
    }
    // Under a security manager, putService checks the caller's permissions, so the call runs
    // privileged with this code's own permissions.
    AccessController.doPrivileged(new PrivilegedAction() {
      @Override
      public Object run() {
        // Registration order follows these calls, and keyAgreement comes before keyStore here,
        // unlike the field order above.
        registerServices(keyFactory);
        registerServices(secretKeyFactory);
        registerServices(digestFactory);
        registerServices(cipherFactory);
        registerServices(signatureFactory);
        registerServices(keyGeneratorFactory);
        registerServices(keyPairGeneratorFactory);
        registerServices(keyAgreementFactory);
        registerServices(keyStoreFactory);
        registerServices(macFactory);

        return null;
      }
    });
  }

  @SuppressWarnings("WeakerAccess")
  public final boolean isHardwareAlgorithmsOnly() {
    return hardwareAlgorithmsOnly;
  }

  @SuppressWarnings("WeakerAccess")
  public final void setHardwareAlgorithmsOnly(boolean hardwareAlgorithmsOnly) {
    this.hardwareAlgorithmsOnly = hardwareAlgorithmsOnly;
  }

  public final PKCS11Module getModule() {
    return module;
  }

  public final String[] getTokenNames() {
    final Token[] tokens = getTokens();
    String[] tokenNames = new String[tokens.length];
    for (int i = 0; i < tokens.length; i++) {
      Token token = tokens[i];
      tokenNames[i] = token.getLabel();
    }

    return tokenNames;
  }

  public final String[] getSerialNumbers() {
    final Token[] tokens = getTokens();
    String[] serialNumbers = new String[tokens.length];
    for (int i = 0; i < tokens.length; i++) {
      Token token = tokens[i];
      serialNumbers[i] = token.getSerialNumber();
    }

    return serialNumbers;
  }

  public final boolean isInitialized() {
    final Token token = getActiveToken();
    if (token == null) {
      throw new IllegalStateException(String.format(
          "No active token found. Call %s.setActiveToken(String) first",
          ViPNetPKCS11Provider.class.getSimpleName()));
    }
    // The result reports whether the active token's user PIN is initialized; without an active
    // token this throws instead of returning false.
    return token.isUserPinInitialized();
  }

  public final void setActiveTokenByName(String name) {
    if (name == null) {
      throw new IllegalArgumentException("{name} is null");
    }
    // Only the argument is trimmed; each label is compared exactly and case-sensitively, and the
    // first match wins.
    String trimmedName = name.trim();
    final Token[] tokens = getTokens();
    for (Token token : tokens) {
      if (token.getLabel().equals(trimmedName)) {
        this.setActiveToken(token);
        return;
      }
    }
    throw new IllegalArgumentException(
        String.format("Cannot find token with specified name \"%s\"", name));
  }

  public final void setActiveTokenBySerialNumber(String serialNumber) {
    if (serialNumber == null) {
      throw new IllegalArgumentException("{serialNumber} is null");
    }
    for (Token token : getTokens()) {
      // The serial number is compared exactly, without trimming, and the first matching token
      // wins.
      if (token.getSerialNumber().equals(serialNumber)) {
        this.setActiveToken(token);
        return;
      }
    }
    throw new IllegalArgumentException(String.format(
        "Cannot find token with specified serial number \"%s\"", serialNumber));
  }

  @SuppressWarnings("WeakerAccess")
  public final void init(char[] adminPassword, char[] userPin) {
    final Token token = getActiveToken();
    if (token == null) {
      throw new IllegalStateException(String.format(
          "No active token found. Call %s.setActiveToken(String) first",
          ViPNetPKCS11Provider.class.getSimpleName()));
    }

    // Reinitializes the active token with the given admin password and user PIN while keeping its
    // current label.
    token.init(adminPassword, token.getLabel(), userPin);
  }

  @SuppressWarnings("WeakerAccess")
  public final void init(char[] adminPassword, String tokenLabel, char[] userPin) {
    final Token token = getActiveToken();
    if (token == null) {
      throw new IllegalStateException(String.format(
          "No active token found. Call %s.setActiveToken(String) first",
          ViPNetPKCS11Provider.class.getSimpleName()));
    }
    token.init(adminPassword, tokenLabel, userPin);
    // After the token is reinitialized under the new label, the same label is also set through the
    // Token object.
    token.setLabel(tokenLabel);
  }

  @Override
  public final void clear() {
    super.clear();
    // Removes every registered service and then closes the module, after which this provider can
    // no longer reach any token.
    module.close();
  }

  @Override
  protected final void finalize() throws Throwable {
  }

  public final Token getActiveToken() {
    return activeToken;
  }


  public final void setActiveToken(Token activeToken) {
    this.activeToken = activeToken;
  }

  @SuppressWarnings("WeakerAccess")
  public final Token[] getTokens() throws PKCS11Exception {
    // Each call queries the module again, so the array reflects the slots active now and is empty
    // when there are none.
    final Slot[] slots = this.module.getActiveSlots();
    final Token[] tokens = new Token[slots.length];
    for (int i = 0; i < slots.length; i++) {
      Slot slot = slots[i];
      tokens[i] = slot.getToken();
    }

    return tokens;
  }

  @SuppressWarnings("WeakerAccess")
  public final void createToken(long slotId, String tokenLabel, char[] adminPassword) {
    module.createToken(slotId, tokenLabel, adminPassword);
  }

  @SuppressWarnings("WeakerAccess")
  public final void removeToken(long slotId) {
    module.removeToken(slotId);
  }

  @SuppressWarnings("WeakerAccess")
  public static void setPath(String path) {

    // The trailing slash makes sure the native side gets a directory path; a null path throws
    // NullPointerException here.
    if (!path.endsWith("/")) {
      path += "/";
    }
    File file = new File(path);
    // The directory is created, with any missing parents, before the path is passed to the native
    // adapter.
    if (!file.exists()) {
      file.mkdirs();
    }

    new ModuleAdapterWrapper().setPath(path);
  }

  final void registerServices(ServiceFactory serviceFactory) {
    for (String serviceName : serviceFactory.getServiceNames()) {
      // Each service is created for this provider instance, so its newInstance uses this
      // instance's module and active token.
      putService(serviceFactory.createService(this, serviceName));
    }
  }

  private static PKCS11Module loadLibraries(final String... libraries) throws PKCS11Exception {
    if (libraries.length == 0) {
      throw new IllegalArgumentException("Wrong configuration. No library files defined");
    }
    return new PKCS11Module(libraries);
  }

  private static String getDescription(PKCS11Module module) {
    // Built from four module queries, one per line, each ending in a newline.
    return "Cryptoki version: " + module.getCryptokiVersion() + ",\n"
        + "Manufacturer ID: " + module.getManufacturerID() + ",\n"
        + "Library version: " + module.getLibraryVersion() + ",\n"
        + "Library description: " + module.getLibraryDescription() + "\n";
  }

}
