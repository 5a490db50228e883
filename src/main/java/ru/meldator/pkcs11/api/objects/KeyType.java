/*
 * Maps key type codes to enum constants that act as attribute objects, and looks a type up by
 * algorithm name or by a GOST or TK26 key parameter OID. Several constants share a code and some
 * share a name, so each lookup returns the first match in declaration order. Decoding uses a
 * code-to-list map built on the first read; encoding writes the code as CK_KEY_TYPE.
 */
package ru.meldator.pkcs11.api.objects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.oid.GOSTObjectIdentifiers;
import ru.meldator.oid.TK26ObjectIdentifiers;
import ru.meldator.pkcs11.api.CkDataType;
import ru.meldator.pkcs11.api.NativeBuffer;
import ru.meldator.pkcs11.api.objects.attributes.AttributeCode;
import ru.meldator.pkcs11.api.objects.attributes.WritableAttribute;

/**
 * Класс, предоставляет свойства ключей, которые применяются при хранении РК и СК.
 */

@AttributeCode(code = 0x100)
@ExcludeObfuscation
public enum KeyType implements WritableAttribute {
  RSA(0x00000000, "RSA"),
  DSA(0x00000001, "DSA"),
  DH(0x00000002, "DH"),
  ECDSA(0x00000003, "ECDSA"),
  /**
   * Shares code 0x00000003 with ECDSA, so read returns ECDSA for that code and never EC.
   */
  EC(0x00000003, "EC"),
  X9_42_DH(0x00000004, "X942DH"),
  KEA(0x00000005, "KEA"),
  GENERIC_SECRET(0x00000010, "Generic"),
  RC2(0x00000011, "RC2"),
  RC4(0x00000012, "RC4"),
  DES(0x00000013, "DES"),
  DES2(0x00000014, "DES2"),
  DES3(0x00000015, "DES3"),
  CAST(0x00000016, "CAST"),
  CAST3(0x00000017, "CAST3"),
  CAST5(0x00000018, "CAST5"),
  CAST128(0x00000018, "CAST128"),
  RC5(0x00000019, "RC5"),
  IDEA(0x0000001A, "IDEA"),
  SKIPJACK(0x0000001B, "SKIPJACK"),
  BATON(0x0000001C, "BATON"),
  JUNIPER(0x0000001D, "JUNIPER"),
  CDMF(0x0000001E, "CDMF"),
  AES(0x0000001F, "AES"),
  BLOWFISH(0x00000020, "BLOWFISH"),
  TWOFISH(0x00000021, "TWOFISH"),
  SECURID(0x00000022, "SecureID"),
  HOTP(0x00000023, "HOTP"),
  ACTI(0x00000024, "ACTI"),
  CAMELLIA(0x00000025, "CAMELLIA"),
  ARIA(0x00000026, "ARIA"),

  GOSTR3410(0x30, "GOST3410-2001"),
  /**
   * Shares 0x30 with GOSTR3410, which read returns for 0x30; its name equals that of
   * TK26_GOSTR3410, and findByAlgName returns this constant for it.
   */
  GOSTR3410_256(0x30, "GOST3410-2012-256"),
  GOSTR3410_512(0xD4321003, "GOST3410-2012-512"),
  GOSTR3411(0x31, "HmacGOST3411-94"),
  GOST28147(0x32, "GOST28147-89"),
  TK26_GOSTR341094(0xC4321000, "GOST3410 (unsupported)"),
  TK26_GOSTR3410(0xD4321001, "GOST3410-2012-256"),
  TK26_GOSTR3411(0xD4321002, "HmacGOST3411-2012-256"),
  MAGMA(0xD4321005, "GOST3412-2015-MAGMA"),
  KUZNECHIK(0xD4321004, "GOST3412-2015-KUZNYECHIK"),


  VENDOR_DEFINED(0x80000000, "VENDOR DEFINED");

  private final int ckkValue;
  // Имя алгоритма, по которому ищется тип ключа.
  private String algName;

  KeyType(int ckkValue, String alg) {
    this.ckkValue = ckkValue;
    this.algName = alg;
  }

  public final String getAlgName() {
    return algName;
  }

  /**
   * Compares names with equals; a null argument matches nothing and yields null, as does an
   * unknown name.
   */
  public static KeyType findByAlgName(String algName) {
    for (KeyType keyType : KeyType.values()) {
      if (keyType.algName.equals(algName)) {
        return keyType;
      }
    }
    return null;
  }

  /**
   * An OID missing from algNameByOid gives a null name, so the result is null rather than an
   * exception.
   */
  public static KeyType findByAlgOId(String algOId) {
    return findByAlgName(algNameByOid.get(algOId));
  }

  /**
   * Keys are OID strings, values are algorithm names; filled once in the static block below and
   * only read afterwards.
   */
  private final static HashMap<String, String> algNameByOid =
      new HashMap<String, String>();

  private static volatile Map<Integer, List<KeyType>> ckkTypeMap = null; // Use Java memory model to make safe publication

  static {
    // Enum static fields initialise after the constants, so getAlgName works here; e.g. the
    // 512-bit paramSetB OID resolves to GOSTR3410_512.
    algNameByOid.put(GOSTObjectIdentifiers.id_GostR3410_2001.toString(), KeyType.GOSTR3410.getAlgName());
    algNameByOid.put(GOSTObjectIdentifiers.id_GostR3410_2001_CryptoPro_A_ParamSet.toString(), KeyType.GOSTR3410_256.getAlgName());
    algNameByOid.put(GOSTObjectIdentifiers.id_GostR3410_2001_CryptoPro_B_ParamSet.toString(), KeyType.GOSTR3410_256.getAlgName());
    algNameByOid.put(GOSTObjectIdentifiers.id_GostR3410_2001_CryptoPro_C_ParamSet.toString(), KeyType.GOSTR3410_256.getAlgName());
    algNameByOid.put(GOSTObjectIdentifiers.id_GostR3410_2001_CryptoPro_XchA_ParamSet.toString(), KeyType.GOSTR3410_256.getAlgName());
    algNameByOid.put(GOSTObjectIdentifiers.id_GostR3410_2001_CryptoPro_XchB_ParamSet.toString(), KeyType.GOSTR3410_256.getAlgName());
    algNameByOid.put(TK26ObjectIdentifiers.id_tc26_gost_3410_12_256_ParamSetA.toString(), KeyType.GOSTR3410_256.getAlgName());
    algNameByOid.put(TK26ObjectIdentifiers.id_tc26_gost_3410_12_512_paramSetA.toString(), KeyType.GOSTR3410_512.getAlgName());
    algNameByOid.put(TK26ObjectIdentifiers.id_tc26_gost_3410_12_512_paramSetB.toString(), KeyType.GOSTR3410_512.getAlgName());
    algNameByOid.put(TK26ObjectIdentifiers.id_tc26_gost_3410_12_512_paramSetC.toString(), KeyType.GOSTR3410_512.getAlgName());
  }

  static KeyType read(NativeBuffer buffer, int maxLength) {
    long code = buffer.readValue(CkDataType.CK_KEY_TYPE);
    // The map is filled in a local variable and only then assigned to the volatile field, so a
    // reader seeing it non-null sees it complete and later reads skip the lock.
    if (ckkTypeMap == null) {
      synchronized (KeyType.class) {
        if (ckkTypeMap == null) {
          Map<Integer, List<KeyType>> map = new HashMap<>();
          for (KeyType keyType : values()) {
            map
                .computeIfAbsent(keyType.ckkValue,k -> new ArrayList<KeyType>())
                .add(keyType);
          }
          ckkTypeMap = map;
        }
      }
    }
    // The code is narrowed to int to match the int keys; e.g. a read value of 0xD4321003 becomes
    // the same negative int stored for GOSTR3410_512.
    List<KeyType> keyTypes = ckkTypeMap.get((int) code);
    if (keyTypes == null) {
      throw new IllegalArgumentException("Wrong ckk value: " + code);
    }
    // Each list follows declaration order, since values() does and ArrayList keeps insertion
    // order, so the first declared constant for a shared code wins.
    return keyTypes.get(0);
  }

  @Override
  public void write(NativeBuffer buffer) {
    // ckkValue goes through NativeBuffer.toUnsigned before writing; this matters for constants
    // such as VENDOR_DEFINED whose literals are negative as Java ints.
    buffer.writeValue(CkDataType.CK_KEY_TYPE, NativeBuffer.toUnsigned(ckkValue));
  }

  @Override
  public int getSizeOfValue() {
    return CkDataType.CK_KEY_TYPE.computeSize();
  }
}
