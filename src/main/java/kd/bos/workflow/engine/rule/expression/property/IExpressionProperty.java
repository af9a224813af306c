package kd.bos.workflow.engine.rule.expression.property;

/**
 * Describes an expression property as exposed to rule expressions: name, number, value type,
 * prefix and the expression text.
 */
public interface IExpressionProperty {
    /**
     * 属性名称
     * @return
     */
    String getName();
    /**
     * 属性编码
     * @return
     */
    String getNumber();

    /**
     * 获取属性值类型
     * @return
     */
    String getParseType();

    /**
     * 获取表达式前缀
     * @return
     */
    String getPrefix();

    /**
     * 获取表达式描述
     * @return
     */
    String getDescription();

    /**
     * 获取表达式路径
     * @return
     */
    String getPath();

    /**
     * 获取表达式
     * @return
     */
    String getExpression();

    /**
     * 获取表达式配置参数，如条件值或引用的脚本编码、方法名等信息。
     * @return
     */
    String getParam();
}
