/*
 * Field keys for the administrator record; ORG_ID and ORG_INCLUDESUBORG are dotted paths such as
 * "orgentry.orgid" that point into the rows of the orgentry entry.
 */
package kd.bos.workflow.engine.impl.persistence.entity.system;

/**
 * 管理员注册表单的字段常量
 *
 */
public final class AdministratorConstants {

    public final static String USERID = "userid"; // 用户
    public final static String STATUS = "status"; // 状态
    public final static String TYPE = "type"; // 管理员类型
    public final static String BUSAPPID = "busappid"; // 应用类型
    public final static String BUSPROCESSID = "busprocessid"; // 业务流程
    public final static String ORGENTRY = "orgentry"; // 管理组织
    public final static String ORG_ID = ORGENTRY + "." + "orgid"; // 管理组织
    public final static String ORG_INCLUDESUBORG = ORGENTRY + "." + "includesuborg"; // 是否包含下级组织
}
