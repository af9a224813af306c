/* Stand-in for the host platform: marks a bean getter as a serialized simple property. */
package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface SimplePropertyAttribute {

	/** The element name; empty means the bean property name. */
	String name() default "";
}
