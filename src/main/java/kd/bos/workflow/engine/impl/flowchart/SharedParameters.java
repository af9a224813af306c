/*
 * Carries the process instance, the activity and two lookup maps shared by the approval record
 * processors. Repeated user lookups are served from the map instead of the user store. The maps
 * are the caller's own instances and are filled in place, so entries added here are visible to the
 * caller.
 */
package kd.bos.workflow.engine.impl.flowchart;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.identity.User;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;

/**
  * 审批历史记录处理器共享参数
  * 减少审批历史记录处理时频繁查询用户信息
*/
public class SharedParameters {

    // 流程实例ID
    private Long procInstId;
    // 活动节点ID
    private String activityId;

    // 用户信息映射 uid，用户信息
    private Map<Long, ApproverInfo> userMap = new HashMap<>();

    // 转办记录信息
    private Map<String, TaskHandleLogEntity> transferLogMap = new HashMap<>();
    
    /**
     * Boxed flag with no default, so isCancel returns null until setIsCancel is called.
     */
    private Boolean isCancel;

    public SharedParameters(Long procInstId, String activityId,
        Map<Long, ApproverInfo> userMap, Map<String, TaskHandleLogEntity> transferLogMap) {
        this.procInstId = procInstId;
        this.activityId = activityId;
        this.userMap = userMap;
        this.transferLogMap = transferLogMap;
    }

    /**
     * On a miss the user is loaded and cached; an unknown uid is cached with an empty name and
     * open id, so it is not looked up again.
     */
    public ApproverInfo getUserInfo(Long uid){
        ApproverInfo user = null;
        if (userMap.containsKey(uid)){
            user = userMap.get(uid);
        }else {
            User u = WfUtils.findUserById(uid);
            if (u != null) {
                user = new ApproverInfo(uid, u.getImgUrl(), String.valueOf(u.getName()), u.getOpenId());
            }else {
                user = new ApproverInfo(uid,null,"","");
            }
            userMap.put(uid, user);
        }
        return user;
    }
    /**
     * Reads the map under the task id string; on a miss it asks the active command context for the
     * latest transfer log of the task and user and stores the result, which may be null, under a
     * "taskId-userId" key.
     */
    public TaskHandleLogEntity getTaskTranserLog(Long taskId, Long userId) {
        TaskHandleLogEntity transferLog = null;

        String taskIdStr = String.valueOf(taskId);
        if (transferLogMap.containsKey(taskIdStr)) {
            transferLog = transferLogMap.get(taskIdStr);
        } else {
            transferLog = Context.getCommandContext()
                    .getTaskHandleLogEntityManager()
                    .getTaskLatestTransferLog(taskId, userId);
            transferLogMap.put(getTransferKey(taskId, userId), transferLog);
        }
        return transferLog;
    }

    /**
     * Task 10 and user 7 give "10-7".
     */
    private String getTransferKey(Long taskId, Long userId) {
        return String.format("%s-%s", taskId, userId);
    }

    public Long getProcInstId() {
        return procInstId;
    }

    public String getActivityId() {
        return activityId;
    }
    
    public Boolean isCancel() {
        return isCancel;
    }
    
    public void setIsCancel(Boolean isCancel) {
        this.isCancel = isCancel;
    }
    
    
}
