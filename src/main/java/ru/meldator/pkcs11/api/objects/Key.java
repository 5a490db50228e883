package ru.meldator.pkcs11.api.objects;

import java.util.Date;

import javax.security.auth.x500.X500Principal;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.objects.attributes.DeriveAttribute;
import ru.meldator.pkcs11.api.objects.attributes.EndDateAttribute;
import ru.meldator.pkcs11.api.objects.attributes.ExtractableAttribute;
import ru.meldator.pkcs11.api.objects.attributes.KeyGenMechanismAttribute;
import ru.meldator.pkcs11.api.objects.attributes.PrivateAttribute;
import ru.meldator.pkcs11.api.objects.attributes.SensitiveAttribute;
import ru.meldator.pkcs11.api.objects.attributes.StartDateAttribute;
import ru.meldator.pkcs11.api.objects.attributes.SubjectAttribute;

/**
 * Предоставляет свойства РК или СК.
 */
@ExcludeObfuscation
public abstract class Key extends PKCS11Object implements Cloneable {

  /**
   * Конструктор по умолчанию.
   */
  protected Key() {
    super();
  }

  protected Key(AttributeHolder attributeHolder) {
    super(attributeHolder);
  }

  /**
   * Получить тип ключа.
   *
   * @return Тип ключа.
   */
  public KeyType getKeyType() {
    // Unlike the other getters in this class, this one returns null when the key type was never
    // set.
    return getAttribute(KeyType.class);
  }

  /**
   * Задать алгоритм и параметры его использования.
   *
   * @param keyType алгоритм и параметры его использования.
   */
  public void setKeyType(KeyType keyType) {
    setAttribute(keyType);
  }

  /**
   * Получить дату начала действия ключа.
   *
   * @return Дата начала действия ключа.
   */
  public Date getStartDate() {
    StartDateAttribute attribute = getAttribute(StartDateAttribute.class);
    // Key dates are optional: a missing attribute gives null here, unlike Certificate, which
    // throws.
    if (attribute != null) {
      return attribute.getValue();
    }
    return null;
  }

  /**
   * Установить дату начала действия ключа.
   *
   * @param startDate Дата начала действия ключа.
   */
  public void setStartDate(Date startDate) {
    setAttribute(new StartDateAttribute(startDate));
  }

  /**
   * Получить крайнюю дату действия ключа.
   *
   * @return Крайняя дата действия ключа.
   */
  public Date getEndDate() {
    EndDateAttribute attribute = getAttribute(EndDateAttribute.class);
    if (attribute != null) {
      return attribute.getValue();
    }
    return null;
  }

  /**
   * Задать крайнюю дату действия ключа.
   *
   * @param endDate Крайняя дата действия ключа.
   */
  public void setEndDate(Date endDate) {
    setAttribute(new EndDateAttribute(endDate));
  }

  /**
   * Получить признак возможности создания с помощью ключа производного ключа.
   *
   * @return Признак возможности создания с помощью ключа производного ключа.
   */
  public boolean isDerivationSupported() {
    DeriveAttribute derivationSupportedAttribute = getAttribute(DeriveAttribute.class);
    // Boolean flags default to false when absent, so an unset flag cannot be told apart from an
    // explicit false.
    if (derivationSupportedAttribute != null) {
      return derivationSupportedAttribute.getValue();
    }
    return false;
  }

  /**
   * Задать признак возможности создания с помощью ключа производного ключа.
   *
   * @param isDerivationSupported Признак возможности создания с помощью ключа производного ключа.
   */
  public void setDerivationSupported(boolean isDerivationSupported) {
    setAttribute(new DeriveAttribute(isDerivationSupported));
  }

  /**
   * Получить тип механизма, ключом которого является созданный и все параметры,
   * относящиеся к этому типу механизма.
   *
   * @return Тип механизма ключа, созданного с помощью механизма типа KeyGenMechanism.
   */
  public MechanismType getKeyGenMechanismType() {
    KeyGenMechanismAttribute keyGenMechanismTypeAttribute = getAttribute(KeyGenMechanismAttribute.class);
    // A missing mechanism attribute gives null, not an exception.
    if (keyGenMechanismTypeAttribute != null) {
      return keyGenMechanismTypeAttribute.getValue();
    }
    return null;
  }

  /**
   * Задать тип механизма, ключом которого является созданный и все параметры,
   * относящиеся к этому типу механизма.
   *
   * @param keyGenMechanismType Тип механизма ключа, созданного с помощью механизма типа KeyGenMechanism.
   */
  public void setKeyGenMechanismType(MechanismType keyGenMechanismType) {
    setAttribute(new KeyGenMechanismAttribute(keyGenMechanismType));
  }

  /**
   * Получить имя владельца ключа, хранимое в виде кодированной ASN.1 структуры RDNSequence.
   *
   * @return Имя владельца ключа или null, если атрибут не задан.
   */
  public X500Principal getSubject() {
    SubjectAttribute subjectAttribute = getAttribute(SubjectAttribute.class);
    // The stored bytes must be a DER-encoded name, or the X500Principal constructor throws.
    if (subjectAttribute != null) {
      return new X500Principal(subjectAttribute.getValue());
    }
    return null;
  }

  /**
   * Задать имя владельца ключа, хранимое в виде кодированной ASN.1 структуры RDNSequence.
   *
   * @param subject Имя владельца ключа.
   */
  public void setSubject(X500Principal subject) {
    // A null subject throws NullPointerException here, so there is no way to clear the attribute
    // through this setter.
    setAttribute(new SubjectAttribute(subject.getEncoded()));
  }

  /**
   * Получить признак разрешения аутентификации ресурса для доступа к токену.
   *
   * @return Признак разрешения аутентификации ресурса для доступа к токену.
   */
  public boolean isPrivate() {
    // Defaults to false when the token did not report the flag.
    PrivateAttribute privateAttribute = getAttribute(PrivateAttribute.class);
    if (privateAttribute != null) {
      return privateAttribute.getValue();
    }
    return false;
  }

  /**
   * Задать признак разрешения аутентификации ресурса для доступа к токену.
   *
   * @param isPrivate Признак разрешения аутентификации ресурса для доступа к токену.
   */
  public void setPrivate(boolean isPrivate) {
    setAttribute(new PrivateAttribute(isPrivate));
  }

  /**
   * Получить признак того, что объект является конфиденциальным.
   *
   * @return Признак того, что объект является конфиденциальным.
   */
  public boolean isSensitive() {
    // Defaults to false when absent; callers that need the token's real setting must make sure the
    // attribute was read.
    SensitiveAttribute sensitiveAttribute = getAttribute(SensitiveAttribute.class);
    if (sensitiveAttribute != null) {
      return sensitiveAttribute.getValue();
    }
    return false;
  }

  /**
   * Задать признак того, что объект является конфиденциальным.
   *
   * @param isSensitive Признак того, что объект является конфиденциальным.
   */
  public void setSensitive(boolean isSensitive) {
    setAttribute(new SensitiveAttribute(isSensitive));
  }

  /**
   * Получить  признак возможности извлечения значения секретного ключа из токена.
   *
   * @return Признак возможности извлечения значения секретного ключа из токена.
   */
  public boolean isExtractable() {
    // Defaults to false when the flag is absent.
    ExtractableAttribute extractAttribute = getAttribute(ExtractableAttribute.class);
    if (extractAttribute != null) {
      return extractAttribute.getValue();
    }
    return false;
  }

  /**
   * Задать признак возможности извлечения    значения секретного ключа из токена.
   *
   * @param value Признак возможности извлечения значения секретного ключа из токена.
   */
  public void setExtractable(boolean value) {
    setAttribute(new ExtractableAttribute(value));
  }

  /**
   * Narrows the return type so callers need no cast; whether attributes are deep-copied depends on
   * PKCS11Object.clone.
   */
  @Override
  public Key clone() throws CloneNotSupportedException {
    return (Key) super.clone();
  }
}
