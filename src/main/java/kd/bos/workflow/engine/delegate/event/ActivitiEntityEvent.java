package kd.bos.workflow.engine.delegate.event;

/**
 * 表示实体事件
 * 
 * 
 */
public interface ActivitiEntityEvent extends ActivitiEvent {

  /**
   * @return The entity for which the event was fired.
   */
  Object getEntity() ;

}
