package kd.bos.workflow.engine;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.workflow.exception.WFEngineException;

/**
 * Makes entity objects of the engine and stamps who made or changed a row when.
 */
public class EntityUtil {

    private static final String CREATEDATE = "createDate";
    private static final String MODIFYDATE = "modifyDate";
    private static final String CREATORID = "creatorid";
    private static final String MODIFIERID = "modifierid";

    private EntityUtil() {
    }

    /** A new, empty entity of the class (its no-argument constructor). */
    @SuppressWarnings("unchecked")
    public static <T> T createEntity(Class<? extends T> clazz) {
        try {
            return (T) clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // Reflective failures, including a missing or inaccessible constructor, are raised as
            // WFEngineException carrying the class name.
            throw new WFEngineException("couldn't create entity " + clazz.getName(), e);
        }
    }

    /** An entity of the class over the row (its DynamicObject constructor). */
    @SuppressWarnings("unchecked")
    public static <T> T createEntity(Class<? extends T> clazz, DynamicObject dynamicObject) {
        try {
            return (T) clazz.getDeclaredConstructor(DynamicObject.class).newInstance(dynamicObject);
        } catch (ReflectiveOperationException e) {
            throw new WFEngineException("couldn't create entity " + clazz.getName(), e);
        }
    }

    /**
     * Sets the modify date and modifier (and, for a new row without them, the create date and
     * creator) where the row's type has those properties.
     */
    public static void addCreateAndModifyInfo(DynamicObject obj, boolean isNew) {
        if (obj == null) {
            return;
        }
        Date now = WfUtils.now();
        Long userId = currentUserId();
        DynamicObjectType type = obj.getDynamicObjectType();
        if (isNew) {
            // On a new row, values a caller already set are kept and only missing ones are filled.
            // A row type without the property is skipped, so entities lacking these columns pass
            // through.
            if (type.getProperty(CREATEDATE) != null && obj.get(CREATEDATE) == null) {
                obj.set(CREATEDATE, now);
            }
            if (userId != null && type.getProperty(CREATORID) != null && WfUtils.isEmptyString(obj.get(CREATORID))) {
                obj.set(CREATORID, userId);
            }
        }
        // The modify date and modifier are overwritten on every call, new row or not.
        if (type.getProperty(MODIFYDATE) != null) {
            obj.set(MODIFYDATE, now);
        }
        if (userId != null && type.getProperty(MODIFIERID) != null) {
            obj.set(MODIFIERID, userId);
        }
    }

    private static Long currentUserId() {
        RequestContext rc = RequestContext.get();
        String userId = rc == null ? null : rc.getUserId();
        // Only an all-digit user id counts. A missing context, an empty id or any non-digit
        // character gives null, and then no creator or modifier is written.
        return WfUtils.isEmpty(userId) || !userId.matches("\\d+") ? null : Long.valueOf(userId);
    }
}
