package kd.bos.workflow.bpmn.graph.model;

/**
 * One method, so a lambda can supply expression values.
 */
@FunctionalInterface
public interface IValueContext {
    /**
     * 根据表达式获取到相应的属性值
     * @param expression 表达式|值
     * @return 返回实际的属性值
     */
    Object getExpressionValue(String expression);
}
