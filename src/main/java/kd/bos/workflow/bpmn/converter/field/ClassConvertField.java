/*
 * Adapts a field of an ordinary object, found by name through ReflectUtil, to ConvertField so a
 * converter can learn its type and assign it. The lookup runs in the constructor. When it finds
 * nothing, setValue does nothing and exist reports false, and isIgnore is always false here.
 */
package kd.bos.workflow.bpmn.converter.field;

import java.lang.reflect.Field;
import java.lang.reflect.Type;

import kd.bos.workflow.engine.impl.util.ReflectUtil;

public class ClassConvertField implements ConvertField {
	
	private Object obj;

	private String name;
	
	private Field field;
	
	public ClassConvertField(Object obj, String name){
		this.obj = obj;
		this.name = name;
		field = ReflectUtil.getField(name, obj.getClass());
	}
	
	@Override
	public boolean isIgnore() {
		return false;
	}
	
	@Override
	public Class<?> getType() {
		Field field = getField();
		return field!=null?field.getType():null;
	}
	
	/**
	 * Retries the lookup when the constructor found nothing; getType is the only method that uses
	 * this retry.
	 */
	private Field getField(){
		if (field==null){
			field = ReflectUtil.getField(name, obj.getClass());
		}
		return field;
	}

	@Override
	public void setValue(Object value) {
		if (field!=null){
			ReflectUtil.setField(field, obj, value);
		}
	}

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Type getGenericType() {
        return this.field.getGenericType();
    }

    @Override
    public boolean exist() {
        return this.field != null;
    }

}
