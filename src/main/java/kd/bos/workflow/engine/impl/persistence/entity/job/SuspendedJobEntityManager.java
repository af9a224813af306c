package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Persistence contract for suspended jobs; each finder returns the jobs that match one execution,
 * one process instance, or a set of command types plus a business key.
 */
public interface SuspendedJobEntityManager extends EntityManager<SuspendedJobEntity> {

    /**
     * 根据执行编号查找作业
     *
     * @param executionId 执行编号
     * @return 作业列表
     */
    List<SuspendedJobEntity> findJobsByExecutionId(final Long executionId);

    /**
     * 根据流程实例编号查找作业
     *
     * @param processInstanceId 流程实例编号
     * @return 作业列表
     */
    List<SuspendedJobEntity> findJobsByProcessInstanceId(final Long processInstanceId);

    /**
     * @param cmdTypes 命令类型
     * @param businessKey 业务键
     * @return 作业列表
     */
    List<SuspendedJobEntity> findJobByMsgTypeAndBusKey(String[] cmdTypes, String businessKey);

}
