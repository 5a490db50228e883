/*
 * Maps certificate category codes to enum constants that serve directly as attribute objects:
 * Certificate stores and fetches the constant itself by class, write puts its code into a native
 * buffer, and read turns a buffer code back into a constant.
 */
package ru.meldator.pkcs11.api.objects;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.CkDataType;
import ru.meldator.pkcs11.api.NativeBuffer;
import ru.meldator.pkcs11.api.objects.attributes.AttributeCode;
import ru.meldator.pkcs11.api.objects.attributes.WritableAttribute;

/**
 * Категории сертификатов
 */
@AttributeCode(code = 0x87)
@ExcludeObfuscation
public enum CertificateCategory implements WritableAttribute {
  /**
   * Неопределённый тип сертификата.
   */
  UNSPECIFIED(0x00000000),

  /**
   * Сертификат владельца токена.
   */
  TOKEN_USER(0x00000001),

  /**
   * Сертификат сертифицирующего УЦ.
   */
  AUTHORITY(0x00000002),

  /**
   * Сертификат другой сущности.
   */
  OTHER_ENTITY(0x00000003);

  private final int ckcValue;

  CertificateCategory(int ckcValue) {
    this.ckcValue = ckcValue;
  }

  /**
   * Reads one CK_ULONG, keeps its low 32 bits and scans the constants in declaration order; a code
   * matching none, such as 4, ends in IllegalArgumentException.
   */
  static CertificateCategory read(NativeBuffer buffer, int maxLength) {
    int value = (int) buffer.readValue(CkDataType.CK_ULONG);
    for (CertificateCategory category : values()) {
      if (category.ckcValue == value) {
        return category;
      }
    }
    throw new IllegalArgumentException("Wrong ckc value:" + value);
  }

  @Override
  public void write(NativeBuffer buffer) {
    buffer.writeValue(CkDataType.CK_ULONG, ckcValue);
  }

  @Override
  public int getSizeOfValue() {
    return CkDataType.CK_ULONG.computeSize();
  }
}
