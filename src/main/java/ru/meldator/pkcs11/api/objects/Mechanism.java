package ru.meldator.pkcs11.api.objects;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.CkDataType;
import ru.meldator.pkcs11.api.NativeBuffer;
import ru.meldator.pkcs11.api.objects.attributes.ValueAttribute;

/**
 * Параметры механизма, предназначенного для генерации или операции над ключами.
 */
@ExcludeObfuscation
public final class Mechanism extends PKCS11Object {

  private NativeBuffer parameterBuffer;

  /**
   * Конструктор.
   *
   * @param type Метод.
   */
  public Mechanism(MechanismType type) {
    // The cast picks the byte[] overload; with null, no ValueAttribute and no parameter buffer are
    // created.
    this(type, (byte[]) null);
  }

  /**
   * Конструктор.
   *
   * @param type      Метод.
   * @param parameter Параметры.
   */
  public Mechanism(MechanismType type, byte[] parameter) {
    super();
    setAttribute(type);
    if (parameter != null) {
      setAttribute(new ValueAttribute(parameter));
      // A native copy is made beside the ValueAttribute, and getBuffer passes this copy to native
      // code.
      this.parameterBuffer = NativeBuffer.create(CkDataType.CK_BYTE, parameter.length);
      parameterBuffer.writeBytes(CkDataType.CK_BYTE, parameter);
    }
  }

  /**
   * Конструктор.
   *
   * @param type   Метод.
   * @param buffer буфер содержащий параметры.
   */
  public Mechanism(MechanismType type, NativeBuffer buffer) {
    super();
    setAttribute(type);
    this.parameterBuffer = buffer;
    if (parameterBuffer != null) {
      // The buffer is kept as given, not copied; its bytes are snapshotted into the
      // ValueAttribute, so later writes to the buffer change what getBuffer sends but not
      // getValue.
      setAttribute(new ValueAttribute(buffer.toByteArray()));
    }
  }

  /**
   * Objects built from a holder have no parameterBuffer, so getBuffer reports zero parameters for
   * them.
   */
  Mechanism(AttributeHolder attributeHolder) {
    super(attributeHolder);
  }

  /**
   * Получить тип механизма.
   *
   * @return Тип механизма.
   */
  public MechanismType getType() {
    return getAttribute(MechanismType.class);
  }

  /**
   * Получить обёртку для использования этого объекта в native коде.
   *
   * @return Обёртка для использования этого объекта в native коде.
   */
  public NativeBuffer getBuffer() {
    // Field order follows CK_MECHANISM: mechanism type, parameter pointer, parameter length.
    NativeBuffer buffer = NativeBuffer.create(CkDataType.CK_MECHANISM);
    buffer.writeValue(CkDataType.CK_MECHANISM_TYPE, getType().getCkmValue());
    buffer.writeBuffer(parameterBuffer);
    // The length is the buffer's current position, so it counts only bytes actually written into
    // the buffer, not its capacity; no buffer gives 0.
    buffer.writeValue(CkDataType.CK_ULONG, (parameterBuffer != null ? parameterBuffer.position() : 0L));
    return buffer;
  }
}
