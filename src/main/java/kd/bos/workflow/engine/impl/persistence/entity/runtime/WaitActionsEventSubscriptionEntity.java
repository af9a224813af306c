package kd.bos.workflow.engine.impl.persistence.entity.runtime;

/**
 * 对应事件表具体类型的接口
 *
 */
public interface WaitActionsEventSubscriptionEntity extends EventSubscriptionEntity {

}
