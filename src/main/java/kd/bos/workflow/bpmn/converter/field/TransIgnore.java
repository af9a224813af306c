/*
 * Marks a method or field whose property a converter skips. Runtime retention lets reflection read
 * the mark, as EntityConvertField does on getters and setters.
 */
package kd.bos.workflow.bpmn.converter.field;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import kd.bos.workflow.bpmn.model.BaseElement;

/**
 * <p>
 * 转化忽略，标注此注解的属性不需要进行转化
 * </p>
 */
@Target({ ElementType.METHOD, ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface TransIgnore {
	
	Class<? extends BaseElement>[] adapterClass() default {};
	   
}
