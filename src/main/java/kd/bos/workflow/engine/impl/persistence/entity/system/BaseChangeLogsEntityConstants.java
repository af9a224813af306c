/*
 * Field keys of the change log record, used by the BaseChangeLogsEntityImpl accessors; MODIFYDATE
 * has no accessor in the entity interface.
 */
package kd.bos.workflow.engine.impl.persistence.entity.system;

public class BaseChangeLogsEntityConstants {
    public static final String BASEFORMID = "baseformid";

    public static final String TYPE = "type";

    public static final String OP = "op";

    public static final String TITLE = "title";

    public static final String DETAIL = "detail";

    public static final String SHOWDETAIL = "showdetail";

    public static final String MODIFIER = "modifier";

    public static final String MODIFYDATE = "modifydate";
}
