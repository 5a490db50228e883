package ru.meldator.pkcs11.api.objects;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * Параметры схемы подписи или выработки общего секрета.
 */
@ExcludeObfuscation
public final class DomainParameters extends PKCS11Object {

  /**
   * Конструктор по умолчанию.
   */
  public DomainParameters() {
    super();
  }

  /**
   * Carries only the attributes common to all objects; no typed accessors.
   */
  DomainParameters(AttributeHolder attributeHolder) {
    super(attributeHolder);
  }
}
