package kd.bos.workflow.engine.impl.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.apache.commons.lang3.reflect.MethodUtils;

import kd.bos.workflow.exception.WFEngineException;

/**
 * Loads classes by name, makes instances, reads and writes fields and calls methods by name, for
 * the plug-ins and handlers named in configuration.
 */
public class ReflectUtil {

    private ReflectUtil() {
    }

    /** The class of the name, from the thread's class loader or else this one's. */
    public static Class<?> loadClass(String className) {
        // The context loader comes first so that classes visible only to the running thread's
        // loader can be found.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            return Class.forName(className, true, loader != null ? loader : ReflectUtil.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            // This retry uses ReflectUtil's own loader, which differs from the first attempt only
            // when a context loader was set.
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException e2) {
                throw new WFEngineException("class not found: " + className, e2);
            }
        }
    }

    /** The class of an event plug-in. */
    public static Class<?> loadClassForEvent(String className) {
        return loadClass(className);
    }

    /** A new instance of the class, made with its no-argument constructor. */
    public static Object instantiate(String className) {
        try {
            return loadClass(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new WFEngineException("couldn't instantiate class " + className, e);
        }
    }

    /** Calls the public method of the name that fits the arguments and gives its result. */
    public static Object invoke(Object target, String methodName, Object[] args) {
        try {
            return MethodUtils.invokeMethod(target, methodName, args);
        } catch (ReflectiveOperationException e) {
            throw new WFEngineException("couldn't invoke " + methodName + " on " + target, e);
        }
    }

    /** The field of the name, declared by the class or a superclass; null when there is none. */
    public static Field getField(String fieldName, Class<?> clazz) {
        // The search walks up to Object, and the first hit wins, so a subclass field hides a
        // superclass field of the same name.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }

    /**
     * Private fields work because of setAccessible. A value or object of the wrong type throws
     * IllegalArgumentException, which is wrapped.
     */
    public static void setField(Field field, Object object, Object value) {
        try {
            field.setAccessible(true);
            field.set(object, value);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new WFEngineException("couldn't set field " + field + " on " + object, e);
        }
    }

    /** True for a public "getXxx()" or "isXxx()" method without parameters that returns a value. */
    public static boolean isGetter(Method method) {
        // The bare names "get" and "is" fail, while "getX" and "isX" pass. An "is" method need not
        // return boolean.
        String name = method.getName();
        return method.getParameterCount() == 0 && !void.class.equals(method.getReturnType())
                && ((name.startsWith("get") && name.length() > 3) || (name.startsWith("is") && name.length() > 2));
    }
}
