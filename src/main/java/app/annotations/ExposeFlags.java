package app.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation that indicates whether an individual field should be serialized
 * and/or deserialized.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ExposeFlags {

    /**
     * @return true if this field should be serialized. Defaults to true.
     */
    boolean serialize() default true;

    /**
     * @return true if this field should be deserialized. Defaults to true.
     */
    boolean deserialize() default true;
}
