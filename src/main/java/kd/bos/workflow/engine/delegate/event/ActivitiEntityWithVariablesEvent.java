package kd.bos.workflow.engine.delegate.event;

import java.util.Map;

/**
 * 扩展实体事件，用于带上变量信息
 * 
 * 
 */
public interface ActivitiEntityWithVariablesEvent extends ActivitiEntityEvent {

  /**
   * @return the variables of the entity
   */
  Map getVariables();

  /**
   * @return whether the execution has a variable container of its own or whether it is working on one shared with its parent.
   */
  boolean isLocalScope();

}
