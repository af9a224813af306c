package kd.bos.workflow.engine.extitf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the parameter of a workflow plug-in method that carries the business entity number, so the
 * plug-in executor can tell which application's service to call.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface EntityNumberParam {
}
