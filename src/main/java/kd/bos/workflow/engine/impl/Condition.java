package kd.bos.workflow.engine.impl;

import java.io.Serializable;

import kd.bos.workflow.engine.delegate.VariableScope;

/**
 * Represents an evaluation of a condition.
 */
@FunctionalInterface
public interface Condition extends Serializable {

  /**
   * Evaluates the condition.
   * @param variableScope scope
   * @return boolean
   */
  boolean evaluate(VariableScope variableScope);
  
}
