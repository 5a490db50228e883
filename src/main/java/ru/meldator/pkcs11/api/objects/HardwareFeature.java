/*
 * Represents a hardware feature object; the public constructor sets its feature type as an
 * attribute.
 */
package ru.meldator.pkcs11.api.objects;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * Аппаратные возможности SLOT-ов.
 */
@ExcludeObfuscation
public final class HardwareFeature extends PKCS11Object {

  /**
   * Конструктор.
   */
  public HardwareFeature(HardwareFeatureType type) {
    super();
    // The type enum is itself the attribute object.
    setAttribute(type);
  }

  HardwareFeature(AttributeHolder attributeHolder) {
    super(attributeHolder);
  }
}
