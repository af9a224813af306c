/*
 * Reads properties from a DynamicObject, which may be null, and never returns null. A missing
 * object, a missing property or a null value each give a placeholder. The typed getters turn a
 * value of the wrong type into "", 0L or a new LocaleString.
 */
package kd.bos.workflow.engine.impl.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;

public class DynamicObjectSafeGetter {

    private final DynamicObject dynamicObject;

    public DynamicObjectSafeGetter(DynamicObject dynamicObject) {
        this.dynamicObject = dynamicObject;
    }

    public Object get(String name) {
        if (dynamicObject == null)
            return new Object();
        if (dynamicObject.containsProperty(name)) {
            Object o = dynamicObject.get(name);
            if (o == null)
                return new Object();
            return o;
        }
        return new Object();
    }

    public String getString(String name) {
        Object o = get(name);
        if (o instanceof String)
            return (String) o;
        return "";
    }

    public Long getLong(String name) {
        Object o = get(name);
        // Only an actual Long passes. A stored Integer 5, for example, yields 0L.
        if (o instanceof Long)
            return (Long) o;
        return 0L;
    }

    public ILocaleString getLocalString(String name) {
        Object o = get(name);
        if (o instanceof ILocaleString)
            return (ILocaleString) o;
        return new LocaleString();
    }
}
