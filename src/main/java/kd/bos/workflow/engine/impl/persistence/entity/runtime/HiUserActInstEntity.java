/*
 * Declares a path-history record for one process instance. It exposes the current and last node's
 * activity id, activity instance id, name and execution, plus the business key, path JSON, join
 * flag, task id, end time and end type. HiUserActInstEntityImpl maps each of these onto a key from
 * HiUserActInstEntityConstant.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 流程实例历史信息，每个节点实例id对应一条记录流程实例，历史的目的是为了快速渲染流程路径图
 */
public interface HiUserActInstEntity extends Entity {

    String getCurrentActId();

    void setCurrentActId(String currentActId);

    String getLastUserNodeActId();

    void setLastUserNodeActId(String lastNodeActId);

    String getBusinesskey();

    void setBusinesskey(String businesskey);

    Long getProinstId();

    void setProinstId(Long proinstId);

    String getPathJson();

    void setPathJson(String pathJson);

    Long getLastNodeCid();

    void setLastNodeCid(Long cid);

    Long getCurrentActinstId();

    void setCurrentActinstId(Long currentActinstId);

    Long getLastNodeActinstId();

    void setLastNodeActinstId(Long LastUserNodeActinstId);

    Date getEndTime();

    void setEndTime(Date endTime);

    @Override
    Long getExecutionId();

    void setExecutionId(Long executionId);

    Long getTaskId();

    void setTaskId(Long taskId);
    
    /**
     * The node-name getters return ILocaleString, while their setters accept a plain String.
     */
    ILocaleString getLastNodeName();

    void setLastNodeName(String lastNodeName);

    ILocaleString getCurrentNodeName();

    void setCurrentNodeName(String currentNodeName);
    
    Long getCurrentExecutionId();

    void setCurrentExecutionId(Long executionId);
    
    String getJoinFlag();

    void setJoinFlag(String joinFlag);
    
    String getEndType();

    void setEndType(String endType);
}
