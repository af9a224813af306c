/*
 * Resolves ${node.path} and ${process.path} expressions against cell and process properties of the
 * subclass's type T. getExpressionValue first turns the legacy ${nodeId} into ${node.itemId}. It
 * then extracts the dotted path with a regex and hands it to getCellProperty or
 * getProcessProperty. Any other text, and any lookup that throws, comes back as the expression
 * string itself.
 */
package kd.bos.workflow.bpmn.graph.model;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;

public abstract class AbstractValueContext<T> implements IValueContext {
    protected Log log = LogFactory.getLog(getClass());
    /**
     * The whole string must match; group 1 captures the dotted path, so "${node.a.b}" gives "a.b",
     * while "x${node.a}" does not match.
     */
    private String EXPRESSION_REGEX_NODE = "^\\$\\{node\\.(\\w+(\\.\\w+)*)\\}$";
    private String EXPRESSION_NODEID = "${nodeId}";
    private String EXPRESSION_NODEID_STANDARD = "${node.itemId}";
    private String EXPRESSION_REGEX_PROCESS = "^\\$\\{process\\.(\\w+(\\.\\w+)*)\\}$";

    protected T processProperties;
    protected T cellProperties;

    public AbstractValueContext(T processProperties, T cellProperties) {
        this.processProperties = processProperties;
        this.cellProperties = cellProperties;
    }

    @Override
    public Object getExpressionValue(String expression) {
        if (expression == null) {
            // A null expression returns null.
            return expression;
        }

        // 兼容旧节点表达式写法 ${nodeId} -> ${node.itemId}
        if (EXPRESSION_NODEID.equals(expression)) {
            expression = EXPRESSION_NODEID_STANDARD;
        }

        // 获取节点元素需要的属性
        String property = null;

        try {
            if (expression.matches(EXPRESSION_REGEX_NODE)) {
                property = expression.replaceFirst(EXPRESSION_REGEX_NODE, "$1");
                return getCellProperty(property);
            } else if (expression.matches(EXPRESSION_REGEX_PROCESS)) {
                property = expression.replaceFirst(EXPRESSION_REGEX_PROCESS, "$1");
                return getProcessProperty(property);
            }
        } catch (Exception e) {
            log.warn(String.format("%s parsing failed! %s", expression, WfUtils.getExceptionStacktrace(e)));
        }
        // Non-matching input such as "abc" or "${foo}" is returned as a literal value.
        return expression;
    }

    protected abstract Object getProcessProperty(String property);

    protected abstract Object getCellProperty(String property);
}
