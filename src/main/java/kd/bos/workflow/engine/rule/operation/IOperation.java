/*
 * Declares one no-argument action with no result, usable as a lambda.
 */
package kd.bos.workflow.engine.rule.operation;

@FunctionalInterface
public interface IOperation {
    void execute();
}
