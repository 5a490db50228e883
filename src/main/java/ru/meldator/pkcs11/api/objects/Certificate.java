package ru.meldator.pkcs11.api.objects;

import java.util.Date;

import javax.security.auth.x500.X500Principal;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.pkcs11.api.objects.attributes.AttrTypesAttribute;
import ru.meldator.pkcs11.api.objects.attributes.CheckValueAttribute;
import ru.meldator.pkcs11.api.objects.attributes.EndDateAttribute;
import ru.meldator.pkcs11.api.objects.attributes.IssuerAttribute;
import ru.meldator.pkcs11.api.objects.attributes.SerialNumberAttribute;
import ru.meldator.pkcs11.api.objects.attributes.StartDateAttribute;
import ru.meldator.pkcs11.api.objects.attributes.SubjectAttribute;
import ru.meldator.pkcs11.api.objects.attributes.TrustedAttribute;

/**
 * Класс, предоставляет доступ к общим свойствам сертификатов открытых ключей субъектов.
 */
@ExcludeObfuscation
public final class Certificate extends PKCS11Object {

  /**
   * Конструктор по умолчанию.
   */
  public Certificate() {
    super();
  }

  Certificate(AttributeHolder attributeHolder) {
    super(attributeHolder);
  }

  /**
   * Получить значение категории сертификата.
   *
   * @return Категория сертификата.
   */
  public CertificateCategory getCertificateCategory() {
    // Category and type are stored as the enum constants themselves, so the enum class is the
    // lookup key and no wrapper attribute is built.
    return getAttribute(CertificateCategory.class);
  }

  /**
   * Установить значение категории сертификата.
   *
   * @param certificateCategory Категория сертификата.
   */
  public void setCertificateCategory(CertificateCategory certificateCategory) {
    setAttribute(certificateCategory);
  }

  /**
   * Получить тип сертификата.
   *
   * @return Тип сертификата.
   */
  public CertificateType getCertificateType() {
    return getAttribute(CertificateType.class);
  }

  /**
   * Установить тип сертификата.
   *
   * @param certificateType Тип сертификата.
   */
  public void setCertificateType(CertificateType certificateType) {
    setAttribute(certificateType);
  }

  /**
   * Получить контрольное значение сертификата.
   *
   * @return Контрольное значение сертификата.
   */
  public byte[] getCheckSum() {
    // Unlike isTrusted, this getter assumes the attribute is present; if it was never set or read,
    // getAttribute yields null and this line throws NullPointerException.
    return getAttribute(CheckValueAttribute.class).getValue();
  }

  /**
   * Установить контрольное значение сертификата.
   *
   * @param checkSum Контрольное значение сертификата.
   */
  public void setCheckSum(byte[] checkSum) {
    setAttribute(new CheckValueAttribute(checkSum));
  }

  /**
   * Получить дату начала действия сертификата.
   *
   * @return Дата начала действия сертификата.
   */
  public Date getStartDate() {
    // The date getters dereference the attribute directly, so a certificate without a start date
    // fails here, while Key.getStartDate returns null instead.
    return getAttribute(StartDateAttribute.class).getValue();
  }

  /**
   * Установить дату начала действия сертификата.
   *
   * @param startDate Дата начала действия сертификата.
   */
  public void setStartDate(Date startDate) {
    setAttribute(new StartDateAttribute(startDate));
  }

  /**
   * Получить крайнюю дату действия сертификата.
   *
   * @return Крайняя дата действия сертификата.
   */
  public Date getEndDate() {
    return getAttribute(EndDateAttribute.class).getValue();
  }

  /**
   * Установить крайнюю дату действия сертификата.
   *
   * @param endDate Крайняя дата действия сертификата.
   */
  public void setEndDate(Date endDate) {
    setAttribute(new EndDateAttribute(endDate));
  }

  /**
   * Получить признак того что сертификат считается доверенным токеном.
   *
   * @return Признак того что сертификат считается доверенным токеном.
   */
  public boolean isTrusted() {
    TrustedAttribute attribute = getAttribute(TrustedAttribute.class);
    // A missing trusted flag is reported as false rather than failing, so "not set" and
    // "explicitly false" look the same to callers.
    if (attribute != null) {
      return attribute.getValue();
    }
    return false;
  }

  /**
   * Задать признак того что сертификат считается доверенным токеном.
   *
   * @param trusted Признак того что сертификат считается доверенным токеном.
   */
  public void setTrusted(boolean trusted) {
    setAttribute(new TrustedAttribute(trusted));
  }

  /**
   * Получить уникальное имя владельца ключа, соответствующего сертификату.
   *
   * @return Уникальное имя владельца ключа, соответствующего сертификату.
   */
  public X500Principal getSubject() {
    // The attribute holds DER-encoded name bytes; X500Principal rejects bytes that are not a valid
    // encoded name with IllegalArgumentException.
    return new X500Principal(getAttribute(SubjectAttribute.class).getValue());
  }

  /**
   * Установить уникальное имя владельца ключа, соответствующего сертификату.
   *
   * @param subject Уникальное имя владельца ключа, соответствующего сертификату.
   */
  public void setSubject(X500Principal subject) {
    // Stores the DER encoding, so getSubject rebuilds an equal principal from the same bytes; a
    // null subject throws here before anything is stored.
    setAttribute(new SubjectAttribute(subject.getEncoded()));
  }

  /**
   * Получить уникальное имя владельца ключа, подписавшего сертификат.
   *
   * @return Уникальное имя владельца ключа, подписавшего сертификат.
   */
  public X500Principal getIssuer() {
    return new X500Principal(getAttribute(IssuerAttribute.class).getValue());
  }

  /**
   * Задать уникальное имя владельца ключа, подписавшего сертификат.
   *
   * @param issuer Уникальное имя владельца ключа, подписавшего сертификат.
   */
  public void setIssuer(X500Principal issuer) {
    // Issuer uses the same DER round trip as the subject.
    setAttribute(new IssuerAttribute(issuer.getEncoded()));
  }

  /**
   * Получить значение серийного номера сертификата.
   *
   * @return Серийный номер сертификата.
   */
  public byte[] getSerialNumber() {
    return getAttribute(SerialNumberAttribute.class).getValue();
  }

  /**
   * Установить значение серийного номера сертификата.
   *
   * @param serialNumber Серийный номер сертификата.
   */
  public void setSerialNumber(byte[] serialNumber) {
    setAttribute(new SerialNumberAttribute(serialNumber));
  }

  /**
   * Получить значения OID-ов, которые могут быть аттрибутами сертификата.
   *
   * @return Значения OID-ов, которые могут быть аттрибутами сертификата.
   */
  public byte[] getAttributeOIDs() {
    // Returns the raw attribute bytes unparsed; callers must decode the OID list themselves.
    return getAttribute(AttrTypesAttribute.class).getValue();
  }

  /**
   * Задать значения OID-ов, которые могут быть аттрибутами сертификата.
   *
   * @param attributeOIDs Значения OID-ов, которые могут быть аттрибутами сертификата.
   */
  public void setAttributeOIDs(byte[] attributeOIDs) {
    setAttribute(new AttrTypesAttribute(attributeOIDs));
  }
}
