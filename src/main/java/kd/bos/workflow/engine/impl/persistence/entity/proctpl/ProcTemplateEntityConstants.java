/*
 * Gathers the property keys the process-template entity and its manager read, write and select. It
 * also holds the values stored in the status and level properties, and _id variants of reference
 * keys with an EXPORT_MODEL prefix.
 */
package kd.bos.workflow.engine.impl.persistence.entity.proctpl;

public final class ProcTemplateEntityConstants {

    private ProcTemplateEntityConstants() {
    }

    public static final String NAME = "name";

    public static final String NUMBER = "number";

    public static final String IDENTIFICATION = "identification";

    public static final String ENTITY = "entity";

    public static final String DESCRIPTION = "description";

    public static final String LEVEL = "level";

    /**
     * The value is parent even though the constant is named PARENTID. getParentId reads the parent
     * template id from it.
     */
    public static final String PARENTID = "parent";

    public static final String PARENTVERSION = "parentversion";

    public static final String RESOURCEID = "resourceid";

    public static final String CATEGORY = "category";

    public static final String ORG = "org";

    public static final String STATUS = "status";

    public static final String COPYFROM = "copyfrom";

    public static final String PROCESSTYPE = "processtype";

    public static final String PRESET = "preset";

    public static final String CREATORID = "creatorid";

    public static final String MODIFIERID = "modifierid";

    /**
     * A field of the loaded entity object that getEntityId reads, not a property of the template
     * record itself.
     */
    public static final String ENTITY_ID = "dentityid";

    public static final String ONE_LEVEL = "1";

    /**
     * The two values setEnable writes into status. isEnable is true only for enable, so disable,
     * any other value and null all read as not enabled.
     */
    public static final String STATUS_ENABLE = "enable";

    public static final String STATUS_DISABLE = "disable";

    public static final String EXPORT_MODEL_ENTITYID = "entity_id";

    public static final String EXPORT_MODEL_ORGID = "org_id";

    public static final String EXPORT_MODEL_CATEGORYID = "category_id";

    public static final String EXPORT_MODEL_PARENTID = "parent_id";

    public static final String EXPORT_MODEL_CREATORID = "creatorid_id";

    public static final String EXPORT_MODEL_MODIFIERID = "modifierid_id";
}
