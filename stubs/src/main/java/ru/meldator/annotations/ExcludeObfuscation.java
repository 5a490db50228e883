/* Stand-in for the maker's annotations library: marks a type the obfuscator must leave alone. */
package ru.meldator.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface ExcludeObfuscation {
}
