/*
 * Property names used by the relation entity's accessors and persistent-state map and by the
 * manager's filters and select list; TYPE_RPA is a value for the type column, and the private
 * constructor blocks instantiation.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

public class TrdProcRelationEntityConstants {

    public static final String PROCINSTID = "procinstid";
    public static final String RELATIONVALUE = "relationvalue";
    public static final String TYPE = "type";
    public static final String ENTITYNUMBER = "entitynumber";
    public static final String BUSINESSKEY = "businesskey";
    public static final String COMMENTID = "commentid";
    public static final String ACTINSTID = "actinstid";
    public static final String ACTIVITYID = "activityid";

    // 关联类型
    public static final String TYPE_RPA = "rpa";

    private TrdProcRelationEntityConstants() {}
}
