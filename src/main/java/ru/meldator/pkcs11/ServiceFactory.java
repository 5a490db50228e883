/*
 * Holds the service definitions that a concrete factory declares through the fluent ServiceBuilder
 * returned by defineService, keyed by service name. The provider walks getServiceNames and calls
 * createService for each name. createService asks the subclass's newService for a MechanismService
 * registered under the definition's name, with its collected aliases and no attributes, and then
 * attaches the definition's mechanism. The nested builder also hosts static helpers used by
 * services: SHA-1 hashing, mapping a GOST algorithm or parameter-set OID to a key type, and
 * looking up a public key on the token.
 */
package ru.meldator.pkcs11;

import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.meldator.oid.GOSTObjectIdentifiers;
import ru.meldator.oid.ObjectIdentifier;
import ru.meldator.oid.TK26ObjectIdentifiers;
import ru.meldator.pkcs11.api.Session;
import ru.meldator.pkcs11.api.objects.KeyType;
import ru.meldator.pkcs11.api.objects.Mechanism;
import ru.meldator.pkcs11.api.objects.MechanismType;
import ru.meldator.pkcs11.api.objects.PKCS11ObjectIterator;
import ru.meldator.pkcs11.api.objects.PKCS11ObjectManager;
import ru.meldator.pkcs11.api.objects.PublicKey;
import ru.meldator.pkcs11.exception.KeyTypeInconsistentException;
import ru.meldator.pkcs11.provider.PKCS11PublicKey;

/**
 * Base class for factories of security provider services
 * 
 */
public abstract class ServiceFactory {

  /**
   * LinkedHashMap keeps declaration order, which becomes the order in which the provider puts
   * services; defining the same name twice replaces the earlier definition but keeps its original
   * position.
   */
  protected final Map<String, ServiceDefinition> services =
      new LinkedHashMap<String, ServiceDefinition>();

  protected ServiceFactory() {}

  public final Set<String> getServiceNames() {
    return this.services.keySet();
  }

  protected ServiceBuilder defineService(final String serviceName) {
    ServiceDefinition definition = new ServiceDefinition(serviceName);
    this.services.put(serviceName, definition);

    return new ServiceBuilder(definition);
  }

  /**
   * Creates {@link MechanismService}
   */
  protected MechanismService createService(ViPNetPKCS11Provider provider, String serviceName) {
    // serviceName must come from getServiceNames; an unknown name gives null here and a
    // NullPointerException on the next line.
    ServiceDefinition serviceDefinition = this.services.get(serviceName);

    // The aliases list is null if withAlgorithms or withOid was never called for this definition.
    MechanismService service = newService(provider, serviceDefinition.getName(),
        serviceDefinition.getAlgorithms(), null);
    // A definition without withMechanism passes null, which turns off the mechanism checks in
    // MechanismService.
    service.setMechanism(serviceDefinition.getMechanism());

    return service;
  }

  protected abstract MechanismService newService(ViPNetPKCS11Provider provider, String name,
      List<String> aliases, Map<String, String> attributes);

  /**
   * Service descriptor
   */
  public static class ServiceDefinition {

    /**
     * Name of service like "SHA1", "DESede" etc
     */
    private String name;

    /**
     * Algorithms
     */
    private List<String> algorithms;

    /**
     * Mechanism to be used to create service
     */
    private Mechanism mechanism;

    protected ServiceDefinition(String serviceName) {
      this.name = serviceName;
    }

    public final String getName() {
      return name;
    }

    public final List<String> getAlgorithms() {
      return algorithms;
    }

    protected final void setAlgorithms(List<String> value) {
      algorithms = value;
    }

    public final Mechanism getMechanism() {
      return mechanism;
    }

    protected final void setMechanism(Mechanism mechanism) {
      this.mechanism = mechanism;
    }

  }

  /**
   * Service builder for service definitions
   */
  public static class ServiceBuilder {

    private ServiceDefinition definition;

    protected ServiceBuilder(ServiceDefinition definition) {
      this.definition = definition;
    }

    public ServiceBuilder withMechanism(MechanismType mechanismType) {
      this.definition.setMechanism(new Mechanism(mechanismType));

      return this;
    }

    public ServiceBuilder withAlgorithms(final String... aliases) {
      // The list is created on first use and kept in the definition, so repeated calls append to
      // it; duplicates are not filtered.
      List<String> list = this.definition.getAlgorithms();

      if (list == null) {
        list = new ArrayList<String>();
        this.definition.setAlgorithms(list);
      }

      list.addAll(Arrays.asList(aliases));

      return this;
    }

    public ServiceBuilder withOid(String value) {
      // Registers both forms under which JCA looks up an OID alias, e.g. "1.2.3" and "OID.1.2.3".
      return this.withAlgorithms(value, "OID." + value);
    }

    public ServiceBuilder withOid(ObjectIdentifier value) {
      return this.withAlgorithms(value.toString(), "OID." + value.toString());
    }

    public static byte[] sha1(byte[] data) throws KeyStoreException {
      try {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(data);
        return md.digest();
      } catch (NoSuchAlgorithmException e) {
        // Rewraps the failure as the checked exception that keystore code already declares,
        // keeping the cause.
        throw new KeyStoreException(e.getMessage(), e);
      }
    }

    /**
     * Method tries to determine {@link KeyType} by its OID
     * 
     * @param keyType
     *            input value (might be null)
     * @param value
     *            OID value to be used
     * @return actual key type
     */
    public static KeyType resolveKeyType(KeyType keyType, ObjectIdentifier value) {
      if (value == null) {
        return null;
      }

      KeyType actualKeyType = null;

      // A digest or public-key algorithm OID fixes the key type by itself, whatever keyType was
      // passed in.
      if (value.equals(GOSTObjectIdentifiers.id_GostR3411_94)
          || value.equals(GOSTObjectIdentifiers.id_GostR3410_2001)) {
        actualKeyType = KeyType.GOSTR3410;
      } else if (value.equals(TK26ObjectIdentifiers.id_tc26_gost3411_12_256)
          || value.equals(TK26ObjectIdentifiers.id_tc26_gost3410_12_256)) {
        actualKeyType = KeyType.GOSTR3410_256;
      } else if (value.equals(TK26ObjectIdentifiers.id_tc26_gost3411_12_512)
          || value.equals(TK26ObjectIdentifiers.id_tc26_gost3410_12_512)) {
        actualKeyType = KeyType.GOSTR3410_512;
      }

      if (actualKeyType != null) {
        return actualKeyType;
      }

      // Otherwise value is treated as a parameter-set OID and is accepted only within the family
      // of the given keyType; e.g. keyType GOSTR3410_512 with the CryptoPro A parameter set
      // matches no branch and null is returned, as it is for a null keyType.
      if (keyType == KeyType.GOSTR3410) {
        if (GOSTObjectIdentifiers.id_GostR3410_2001_CryptoPro_A_ParamSet.equals(value)
            || GOSTObjectIdentifiers.id_GostR3410_2001_CryptoPro_XchA_ParamSet.equals(value)
            || GOSTObjectIdentifiers.id_GostR3410_2001_CryptoPro_B_ParamSet.equals(value)
            || GOSTObjectIdentifiers.id_GostR3410_2001_CryptoPro_XchB_ParamSet.equals(value)
            || GOSTObjectIdentifiers.id_GostR3410_2001_CryptoPro_C_ParamSet.equals(value)
            || GOSTObjectIdentifiers.id_GostR3411_94_CryptoProParamSet.equals(value)) {
          actualKeyType = KeyType.GOSTR3410;
        }
      } else if (keyType == KeyType.GOSTR3410_256) {
        // The 256-bit family also accepts the CryptoPro 2001 parameter sets, besides its own set
        // A.
        if (TK26ObjectIdentifiers.id_tc26_gost_3410_12_256_ParamSetA.equals(value)
            || GOSTObjectIdentifiers.id_GostR3410_2001_CryptoPro_A_ParamSet.equals(value)
            || GOSTObjectIdentifiers.id_GostR3410_2001_CryptoPro_XchA_ParamSet.equals(value)
            || GOSTObjectIdentifiers.id_GostR3410_2001_CryptoPro_B_ParamSet.equals(value)
            || GOSTObjectIdentifiers.id_GostR3410_2001_CryptoPro_XchB_ParamSet.equals(value)
            || GOSTObjectIdentifiers.id_GostR3410_2001_CryptoPro_C_ParamSet.equals(value)) {
          actualKeyType = KeyType.GOSTR3410_256;
        }
      } else if (keyType == KeyType.GOSTR3410_512) {
        if (TK26ObjectIdentifiers.id_tc26_gost_3410_12_512_paramSetA.equals(value)
            || TK26ObjectIdentifiers.id_tc26_gost_3410_12_512_paramSetB.equals(value)
            || TK26ObjectIdentifiers.id_tc26_gost_3410_12_512_paramSetC.equals(value)) {
          actualKeyType = KeyType.GOSTR3410_512;
        }
      }

      return actualKeyType;
    }

    public static PKCS11PublicKey findPublicKey(KeyType keyType, PublicKey searchKey, Session session) {
      final PKCS11ObjectManager objectManager = session.getObjectManager();

      // Changes the caller's template so that the search matches only objects stored on the token.
      searchKey.setInsideToken(true);

      PublicKey publicKey = null;

      PKCS11ObjectIterator<PublicKey> iterator = objectManager.find(searchKey);
      // Only the first match is used, and the iterator is closed even when next throws, ending the
      // find operation.
      try {
        publicKey = iterator.next();
      } finally {
        iterator.close();
      }

      // A null keyType skips the consistency check, so any found key type is accepted.
      if (keyType != null && keyType != publicKey.getKeyType()) {
        throw new KeyTypeInconsistentException(String.format(
            "Actual (%s) and expected (%s) key type values are different", keyType,
            publicKey.getKeyType()));
      }

      return new PKCS11PublicKey(session, publicKey, false);
    }

  }

}
