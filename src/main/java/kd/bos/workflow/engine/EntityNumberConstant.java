/*
 * Maps each history entity's base number to the number to use now, by passing it through
 * EntityMappingConvertFactory on every call. Nothing is cached, so each call sees the mapping in
 * force at that moment. The constants are the base numbers before mapping.
 */
package kd.bos.workflow.engine;

import kd.bos.workflow.engine.impl.persistence.separatestorage.EntityMappingConvertFactory;

/**
 * Entity numbers of the history entities. The getters give the number after storage mapping; a
 * separate storage key selects the entity of that storage.
 */
public class EntityNumberConstant {

    /**
     * These are the base numbers handed to the convert factory; querying with them directly skips
     * the storage mapping.
     */
    public static final String HIPROCINST = "wf_hiprocinst";
    public static final String HITASKINST = "wf_hitaskinst";
    public static final String HIACTINST = "wf_hiactinst";
    public static final String HIIDENTITYLINK = "wf_hiparticipant";
    public static final String HIVARIABLEINST = "wf_hivarinst";
    public static final String HIUSERACTINST = "wf_hiuseractinst";
    public static final String HICOMMENT = "wf_hicomment";

    /**
     * Holds only static members, so no instance is made.
     */
    private EntityNumberConstant() {
    }

    public static String getHiProcInstEntityNumber() {
        return EntityMappingConvertFactory.get().convertEntityNumber(HIPROCINST);
    }

    /**
     * Same mapping, but for the storage named by separateStorageKey. Five of the seven entities
     * have this form.
     */
    public static String getHiProcInstEntityNumber(String separateStorageKey) {
        return EntityMappingConvertFactory.get().convertEntityNumber(HIPROCINST, separateStorageKey);
    }

    public static String getHiTaskInstEntityNumber() {
        return EntityMappingConvertFactory.get().convertEntityNumber(HITASKINST);
    }

    public static String getHiTaskInstEntityNumber(String separateStorageKey) {
        return EntityMappingConvertFactory.get().convertEntityNumber(HITASKINST, separateStorageKey);
    }

    public static String getHiActInstEntityNumber() {
        return EntityMappingConvertFactory.get().convertEntityNumber(HIACTINST);
    }

    public static String getHiActInstEntityNumber(String separateStorageKey) {
        return EntityMappingConvertFactory.get().convertEntityNumber(HIACTINST, separateStorageKey);
    }

    /**
     * Identity links, like user activity instances, have no overload with a separate storage key,
     * so they map by the base number alone.
     */
    public static String getHiIdentityLinkEntityNumber() {
        return EntityMappingConvertFactory.get().convertEntityNumber(HIIDENTITYLINK);
    }

    public static String getHiVariableInstEntityNumber() {
        return EntityMappingConvertFactory.get().convertEntityNumber(HIVARIABLEINST);
    }

    public static String getHiVariableInstEntityNumber(String separateStorageKey) {
        return EntityMappingConvertFactory.get().convertEntityNumber(HIVARIABLEINST, separateStorageKey);
    }

    public static String getHiUserActInstEntityNumber() {
        return EntityMappingConvertFactory.get().convertEntityNumber(HIUSERACTINST);
    }

    public static String getHiCommentEntityNumber() {
        return EntityMappingConvertFactory.get().convertEntityNumber(HICOMMENT);
    }

    public static String getHiCommentEntityNumber(String separateStorageKey) {
        return EntityMappingConvertFactory.get().convertEntityNumber(HICOMMENT, separateStorageKey);
    }
}
