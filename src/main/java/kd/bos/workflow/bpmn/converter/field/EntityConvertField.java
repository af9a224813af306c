/*
 * Binds a named property of an Entity to a getter and setter so a converter can read its type and
 * write values into it. The constructor resolves both once through commons-beanutils bean
 * properties. If either is still missing, it scans public getters whose SimplePropertyAttribute
 * name equals the property name, ignoring case. A TransIgnore annotation on a matching accessor
 * sets the ignore flag, and exist depends on the getter alone.
 */
package kd.bos.workflow.bpmn.converter.field;

import java.beans.PropertyDescriptor;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.util.ReflectUtil;

import org.apache.commons.beanutils.PropertyUtils;

public class EntityConvertField implements ConvertField {

    protected static Log logger = LogFactory.getLog(EntityConvertField.class);
    
    private Object obj;

    private String name;

    private Method getMethod;

    private Method setMethod;

    /**
     * Set by init when it meets an accessor carrying TransIgnore; setIgnore can override it
     * afterwards.
     */
    private boolean ignore = false;

    public EntityConvertField(Object obj, String name) {
        this.obj = obj;
        this.name = name;
        init();
    }

    @Override
    public Class<?> getType() {
        return this.getMethod != null ? this.getMethod.getReturnType() : null;
    }

    /**
     * Returns the resolved getter, a result the constructor discards. The early null returns on an
     * ignored bean accessor skip the fallback scan and keep any accessor already found.
     */
    private Method init() {
        if (this.getMethod == null || this.setMethod == null) {
            PropertyDescriptor prop = null;
            boolean readable = PropertyUtils.isReadable(this.obj, this.name);
            if (readable) {
                try {
                    prop = PropertyUtils.getPropertyDescriptor(this.obj, this.name);
                    this.getMethod = PropertyUtils.getReadMethod(prop);
                    if((this.getMethod!= null)&&(this.getMethod.getAnnotation(TransIgnore.class)!=null)) {
                    	this.ignore = true;
                    	return null;
                    }
                } catch (Exception e) {
                    // Logged and swallowed, so the write lookup and the fallback scan still run.
                    logger.error(e.getMessage(),e);
                }
            }
            boolean writable = PropertyUtils.isWriteable(this.obj, this.name);
            if (writable) {
                try {
                    // Reuses the read descriptor; it is fetched here only if the property was
                    // unreadable or that lookup threw before assigning it.
                    if(prop == null) {
                        prop = PropertyUtils.getPropertyDescriptor(this.obj, this.name);
                    }
                    this.setMethod = PropertyUtils.getWriteMethod(prop);
                    if((this.setMethod!= null)&&(this.setMethod.getAnnotation(TransIgnore.class)!=null)) {
                    	this.ignore = true;
                    	return null;
                    }
                } catch (Exception e) {
                    logger.error(e.getMessage(),e);
                }
            }
            // 字段名和Set/Get字段名不相同，如：getNumber和store{number}
            if (this.getMethod == null || this.setMethod == null) {
                Method[] methods = this.obj.getClass().getMethods();
                for (Method method : methods) {
                    if (ReflectUtil.isGetter(method)) {
                        Annotation annotation = method.getAnnotation(SimplePropertyAttribute.class);
                        if (annotation != null) {
                            if (this.name.equalsIgnoreCase(((SimplePropertyAttribute) annotation).name())) {// 简单类型
                                try {
                                	if(method.getAnnotation(TransIgnore.class) == null) {
	                                    this.getMethod = method;
	                                    // Derives the setter name by cutting a get prefix, or else
	                                    // two characters as for is: getNumber gives setNumber, and
	                                    // isActive gives setActive. The setter must take exactly
	                                    // the getter's return type. Otherwise the lookup throws,
	                                    // the error is logged, and the scan goes on with
	                                    // this.getMethod already set.
	                                    String setMethodName = "set" + method.getName().substring(method.getName().startsWith("get") ? 3 : 2);
	                                    this.setMethod = this.obj.getClass().getMethod(setMethodName, this.getMethod.getReturnType());
	                                    break;
                                	}else {
                                		// Does not end the scan. A later getter with the same
                                		// attribute name and no TransIgnore can still be bound,
                                		// while ignore stays true.
                                		this.ignore = true;
                                	}
                                } catch (Exception e) {
                                    logger.error(e.getMessage(),e);
                                }
                            }
                        }
                    }
                }
            }
        }
        return this.getMethod;
    }

    @Override
    public void setValue(Object value) {
        // Does nothing without a setter. An exception from invoking it, such as one for a wrong
        // argument type, is logged rather than thrown.
        if (this.setMethod != null) {
            try {
                this.setMethod.invoke(this.obj, value);
            } catch (Exception e) {
            	logger.error(e.getMessage(),e);
            }
        }
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public Type getGenericType() {
        if (this.getMethod != null) {
            return this.getMethod.getGenericReturnType();
        }
        return null;
    }

    @Override
    public boolean exist() {
        return (this.getMethod != null);
    }
    
    public void setIgnore(boolean ignore) {
        this.ignore = ignore;
    }
    
	@Override
	public boolean isIgnore() {
		return this.ignore;
	}


}
