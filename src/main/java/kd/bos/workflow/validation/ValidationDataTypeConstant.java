/*
 * String values for ValidationData's type field, one per kind of reference collected from a
 * process definition. The values differ in case, some all lowercase and others such as extItf and
 * billCallActivity mixed case, so callers should use these constants instead of retyping the
 * strings.
 */
package kd.bos.workflow.validation;

public class ValidationDataTypeConstant {

    /**
     * 表单
     */
    public static final String BILL = "bill";

    /**
     * 表单操作
     */
    public static final String BILLOPERATION = "billoperation";

    /**
     * 流程视图操作实现
     */
    public static final String EXTITF = "extItf";

    /**
     * 标题
     */
    public static final String BIllSUMMARY = "billsummary";

    /**
     * 角色
     */
    public static final String ROLE = "role";

    /**
     * 人员
     */
    public static final String USER = "user";

    /**
     * 快速脚本
     */
    public static final String KS = "ks";

    /**
     * 所属组织
     */
    public static final String ORG = "org";

    /**
     * 条件规则
     */
    public static final String CONDRULE = "condrule";

    /**
     * 子流程表单
     */
    public static final String BILLCALLACTIVITY = "billCallActivity";

    /**
     * 子流程表单同步字段
     */

    public static final String BILLFIELD = "billField";

    /**
     * 默认
     */

    public static final String DEFAULT = "default";

    /**
     * 职位
     */
    public static final String POSITION = "position";

}
