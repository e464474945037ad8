/*
 * Marks a type or field with a required string; the mark is kept in class files but cannot be read
 * through reflection at runtime.
 */
package net.simonvt.schematic.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.FIELD})
@Retention(RetentionPolicy.CLASS)
public @interface Check {
    String value();
}
