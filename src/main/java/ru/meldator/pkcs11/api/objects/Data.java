package ru.meldator.pkcs11.api.objects;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.objects.attributes.ApplicationAttribute;
import ru.meldator.pkcs11.api.objects.attributes.ValueAttribute;

/**
 * Данные.
 */
@ExcludeObfuscation
public final class Data extends PKCS11Object {

  /**
   * Конструктор по умолчанию.
   */
  public Data() {
    super();
  }

  /**
   * Package-private so only this package can wrap attributes already read from a token.
   */
  Data(AttributeHolder attributeHolder) {
    super(attributeHolder);
  }

  /**
   * Получить текстовое значение идентификатора приложения, управляющего объектом.
   *
   * @return Текстовое значение идентификатора приложения, управляющего объектом.
   */
  public String getApplication() {
    // Throws NullPointerException when the application attribute is absent.
    return getAttribute(ApplicationAttribute.class).getValue();
  }

  /**
   * Установить текстовое значение идентификатора приложения, управляющего объектом.
   *
   * @param application Текстовое значение идентификатора приложения, управляющего объектом.
   */
  public void setApplication(String application) {
    setAttribute(new ApplicationAttribute(application));
  }

  /**
   * Двоичное значение данных.
   *
   * @return Данные.
   */
  @Override
  public byte[] getValue() {
    // The object's value is stored as a ValueAttribute; there is no null check, so an object
    // without a value fails here.
    return getAttribute(ValueAttribute.class).getValue();
  }

  /**
   * Двоичное значение данных.
   *
   * @param value Данные.
   */
  @Override
  public void setValue(byte[] value) {
    setAttribute(new ValueAttribute(value));
  }
}
