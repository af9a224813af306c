/*
 * Returns one page of task-center rows for a user: pending tasks, handled tasks, running process
 * instances the user started, or finished ones. The choice is made by the exact type string. All
 * filter, paging and ordering values come from the constructor or setters and are forwarded
 * unchanged to the matching entity manager.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 查询首页数据
 */
public class GetTaskCenterDataCmd implements Command<DynamicObjectCollection>, Serializable {

    private static final long serialVersionUID = 1L;
    // 获取数据的起始位置
    private int start;
    // 要获取数据的条数
    private int limit;
    // 用户ID
    private String uid;
    // 业务单ID
    private String businesskey;
    private String billType;
    // 流程实体【流程编码】
    private String entityNumber;
    // 任务类型
    private String type;

    // 过滤条件
    private String fiterSql;

    /**
     * Transient, so the parameter list is not serialized and is null in a deserialized copy.
     */
    private transient List<Object> params;

    private String orderBy;

    public String getUid() {
        return uid;
    }

    /**
     * The setters change values that execute reads, so they take effect only if called before
     * execute.
     */
    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getBusinesskey() {
        return businesskey;
    }

    public void setBusinesskey(String businesskey) {
        this.businesskey = businesskey;
    }

    public GetTaskCenterDataCmd(int start, int limit, String uid, String businesskey, String billType, String entityNumber, String type,
        String fiterSql, List<Object> params, String orderBy) {
        this.start = start;
        this.limit = limit;
        this.uid = uid;
        this.businesskey = businesskey;
        this.billType = billType;
        this.entityNumber = entityNumber;
        this.type = type;
        this.fiterSql = fiterSql;
        this.params = params;
        this.orderBy = orderBy;
    }

    @Override
    public DynamicObjectCollection execute(CommandContext commandContext) {
        // Matching is case-sensitive. Type must be non-null, because a switch on a null String
        // throws NullPointerException.
        switch (type) {
            case "toHandle":
                // The literal "pc" is passed as an extra argument only in the pending-task branch.
                return commandContext.getTaskEntityManager().getToHandleTasksByParticipantIdForMC(uid, billType, entityNumber, start, limit,
                    fiterSql, "pc", params, orderBy);
            case "handled":
                return commandContext.getHistoricTaskInstanceEntityManager().getHandledTasksByAssigneeid(uid, billType, entityNumber, start, limit,
                    fiterSql, params, orderBy);
            case "toApply":
                return commandContext.getExecutionEntityManager().getRootProinstancesByStartuserid(uid, billType, entityNumber, start, limit,
                    fiterSql, params, orderBy);
            case "applyed":
                return commandContext.getHistoricProcessInstanceEntityManager().getHiProinstanceByStartuserid(uid, billType, entityNumber, start,
                    limit, fiterSql, params, orderBy);
            // Unknown types give null rather than an empty collection.
            default:
                return null;
        }

    }

}
