/*
 * Holds the property keys the category entity and its manager read, write and query by, plus one
 * category id that gets special handling.
 */
package kd.bos.workflow.engine.impl.persistence.entity.proctpl;

public final class ProcTemplateCategoryEntityConstants {

    private ProcTemplateCategoryEntityConstants() {
    }

    public static final String NAME = "name";

    public static final String NUMBER = "number";

    public static final String PARENT = "parent";

    public static final String CREATORID = "creatorid";

    public static final String MODIFIERID = "modifierid";

    public static final String PROCESSTYPE = "processtype";
    
    public static final String APPLICATIONID = "applicationid";

    public static final String EXPORT_MODEL_PARENTID = "parent_id";

    /**
     * findAllProcTemplateCategories excludes this id both as a category id and as a parent id.
     */
    public static final Long CATEGORY_NOCODE = 1695844985116562432L;
}
