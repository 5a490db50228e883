/*
 * Maps hardware feature codes to enum constants that act as attribute objects, written and read as
 * CK_HW_FEATURE_TYPE values.
 */
package ru.meldator.pkcs11.api.objects;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.CkDataType;
import ru.meldator.pkcs11.api.NativeBuffer;
import ru.meldator.pkcs11.api.objects.attributes.AttributeCode;
import ru.meldator.pkcs11.api.objects.attributes.WritableAttribute;

/**
 * Типы аппартаных возможностей. Соответсвуют аналогичным константам pkcs#11.
 */
@AttributeCode(code = 0x300)
@ExcludeObfuscation
public enum HardwareFeatureType implements WritableAttribute {
  MONOTONIC_COUNTER(0x00000001),
  CLOCK(0x00000002),
  CKH_USER_INTERFACE(0x00000003),
  VENDOR_DEFINED(0x80000000);

  private final int ckhValue;

  HardwareFeatureType(int ckhValue) {
    this.ckhValue = ckhValue;
  }

  @Override
  public void write(NativeBuffer buffer) {
    // getSizeOfValue reports the size of the same data type, so the space reserved matches what is
    // written here.
    buffer.writeValue(CkDataType.CK_HW_FEATURE_TYPE, ckhValue);
  }

  @Override
  public int getSizeOfValue() {
    return CkDataType.CK_HW_FEATURE_TYPE.computeSize();
  }

  /**
   * Matches the low 32 bits of the read value against each constant in declaration order; an
   * unmatched code throws IllegalArgumentException.
   */
  static HardwareFeatureType read(NativeBuffer buffer, int maxLength) {
    int code = (int) buffer.readValue(CkDataType.CK_HW_FEATURE_TYPE);
    for (HardwareFeatureType value : HardwareFeatureType.values()) {
      if (value.ckhValue == code) {
        return value;
      }
    }
    throw new IllegalArgumentException("Wrong ckh value:" + code);
  }
}
