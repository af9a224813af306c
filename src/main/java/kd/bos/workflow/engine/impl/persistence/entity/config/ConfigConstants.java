package kd.bos.workflow.engine.impl.persistence.entity.config;

/**
 * 工作流配置中心常量类
 *
 */
public final class ConfigConstants {
    /**
     * 编码
     */
    public static final String NUMBER = "number";

    /**
     * 参与者类型（内置参与者扩展参与者）
     */
    public static final String TYPE = "type";

    /**
     * 表单ID
     */
    public static final String FORMID = "formid";

    /**
     * 名称
     */
    public static final String NAME = "name";

    /**
     * 解析类
     */
    public static final String PARSER = "parser";

    /**
     * 应用ID
     */
    public static final String APPLICATIONID = "applicationid";
    /**
     * 应用名称
     */
    public static final String APPLICATIONNAME = "applicationname";
    /**
     * 头像
     */
    public static final String AVATAR = "avatar";

    /**
     * 类型（内置）
     */
    public static final String TYPE_DEFAULT = "default";

    /**
     * 类型（扩展）
     */
    public static final String TYPE_EXTEND = "extend";

    /**
     * 优先级
     */
    public static final int DEFAULT_PRIORITY = 50;
}
