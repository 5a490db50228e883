/*
 * Maps certificate type codes to enum constants used directly as attribute objects, encoded and
 * decoded as CK_CERTIFICATE_TYPE values in a native buffer.
 */
package ru.meldator.pkcs11.api.objects;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.CkDataType;
import ru.meldator.pkcs11.api.NativeBuffer;
import ru.meldator.pkcs11.api.objects.attributes.AttributeCode;
import ru.meldator.pkcs11.api.objects.attributes.WritableAttribute;

/**
 * Типы сертификатов
 */
@AttributeCode(code = 0x80)
@ExcludeObfuscation
public enum CertificateType implements WritableAttribute {
  /**
   * Сертификат, соответствующий X.509.
   */
  X_509(0x00000000),

  /**
   * Аттрибутивный сертификат X.509.
   */
  X_509_ATTR_CERT(0x00000001),

  /**
   * Сертификат, соответствующий WTLS.
   */
  WTLS(0x00000002),

  /**
   * Проприетарный сертификат.
   */
  VENDOR_DEFINED(0x80000000);

  private final int ckcValue;

  CertificateType(int ckcValue) {
    this.ckcValue = ckcValue;
  }

  /**
   * The long read from the buffer is cast to int, keeping its low 32 bits, so a stored code with
   * the top bit set still equals VENDOR_DEFINED, whose literal is a negative Java int; unknown
   * codes throw IllegalArgumentException.
   */
  static CertificateType read(NativeBuffer buffer, int maxLength) {
    int value = (int) buffer.readValue(CkDataType.CK_CERTIFICATE_TYPE);
    for (CertificateType type : values()) {
      if (type.ckcValue == value) {
        return type;
      }
    }
    throw new IllegalArgumentException("Wrong ckc value:" + value);
  }

  @Override
  public void write(NativeBuffer buffer) {
    buffer.writeValue(CkDataType.CK_CERTIFICATE_TYPE, ckcValue);
  }

  @Override
  public int getSizeOfValue() {
    return CkDataType.CK_CERTIFICATE_TYPE.computeSize();
  }
}
