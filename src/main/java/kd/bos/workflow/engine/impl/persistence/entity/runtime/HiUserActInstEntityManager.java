/*
 * Declares the persistence operations for path-history records on top of
 * EntityManager<HiUserActInstEntity>. Lookups work by process instance combined with an activity
 * id, activity instance id, join flag or last-node ids, or by current execution alone. It also
 * offers a batch update, plus end-marking, recovery and deletes keyed by process instance and last
 * node.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 流程实例图历史记录持久化接口
 */
public interface HiUserActInstEntityManager extends EntityManager<HiUserActInstEntity> {
    
    /**
     * 根据节点实例id，流程实例id查找相关踪迹
     * @param actInstId 节点实例id
     * @param procInsId 流程实例id
     * @return HiUserActInstEntity 踪迹列表
     */
    List<HiUserActInstEntity> findByActivityAndProinstId(Long actInstId, Long procInsId);
    
    /**
     * The only finder here keyed by an execution id alone, with no process instance id.
     */
    List<HiUserActInstEntity> findByCurrentExecutionId(Long executionId);
    
    List<HiUserActInstEntity> findByActivityIdAndProinstId(String actId, Long procInsId);

    /** 根据流程实例id，并行网关标识 查询相关踪迹 */
    List<HiUserActInstEntity> findeByProInstIdAndJoinFlag(Long procInsId, String joinFlag);

    List<HiUserActInstEntity> findCurrentUserActInsts(Long procInsId);
    
    List<HiUserActInstEntity> findByProcInstId(Long procInsId);

    /**
     * Takes the records as one list, so a single call covers several updates.
     */
    void batchUpdate(List<HiUserActInstEntity> insts);
    /**
     * 结束最后节点
     * @param procInstId 流程实例id
     * @param lastInstId 最后节点实例id
     */
    void makeEnd(Long procInstId, Long lastInstId);

    /**
     * Keyed only by process instance id, unlike the delete below, which also needs the last node
     * and an end type.
     */
    void deleteByProinstId(Long procInstId);
    
    /** 删除最后节点及边框线数据 */
    void deleteByLastActInstIdAndProinstId(Long lastInstId, Long procInstId, String endType);
    
    /** 强收时直接把被收回的节点，变为当前节点 */
    void recoverLastNodeMapper(Long procInstId, Long lastInstId);
    
    /**
     * Takes many last-node instance ids for one process instance, so several records come back
     * from one call.
     */
    List<HiUserActInstEntity> findByProcAndLastNodeActInstIds(Long procInstId, List<Long> lastInstId);

	/**
	 * Takes a single argument, a process instance id; no business key is passed.
	 */
	List<HiUserActInstEntity> findeByProInstIdAndBusinessKey(Long expandProcInstId);

}
