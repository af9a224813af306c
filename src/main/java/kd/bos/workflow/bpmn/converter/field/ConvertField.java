/*
 * Abstracts a named, writable property of a target object for model conversion. The factory picks
 * an accessor based on getters and setters for Entity instances, and a reflective field accessor
 * for any other object.
 */
package kd.bos.workflow.bpmn.converter.field;

import java.lang.reflect.Type;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface ConvertField {
	
	Class<?> getType();
	
	void setValue(Object value);

	String getName();

	Type getGenericType();

	boolean exist();
	
	boolean isIgnore();
	
	public static ConvertField getConvertField(Object obj,String name) {
    	if(obj instanceof Entity){
    		return new EntityConvertField(obj,name);
    	}else{
    		return new ClassConvertField(obj,name);
    	}
    }
}
