/*
 * Chooses which NoCodeRuntimeService method getNoCodeExpressionValue calls for an expression.
 */
package kd.bos.workflow.nocode;

public enum NoCodeExpressionType {
    CONTENTEXPRESSION,
    CONDITIONEXPRESSION,
    COMMONEXPRESSION
}
