/*
 * Runtime-visible annotation that tags an attribute type with its integer attribute code.
 */
package ru.meldator.pkcs11.api.objects.attributes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AttributeCode {
    int code();
}
