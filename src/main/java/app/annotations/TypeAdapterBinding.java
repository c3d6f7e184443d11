/*
 * Runtime-visible annotation for a type or field that holds a class reference and a nullSafe flag,
 * which defaults to true.
 */
package app.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface TypeAdapterBinding {

    Class<?> value();

    boolean nullSafe() default true;
}
