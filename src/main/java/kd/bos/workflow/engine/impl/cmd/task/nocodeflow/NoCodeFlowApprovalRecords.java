/*
 * Builds the approval history for a no-code flow record. execute first reads the detail log rows,
 * filtered by business key and entity number and newest first. queryCurrentInfo then reads the
 * unfinished activity instances from no-code history storage. It fills their blank placeholder
 * columns from runtime tasks, process variables, process definition names and identity links.
 * Those rows are appended to the same collection, so the caller gets logged rows followed by
 * current ones.
 */
package kd.bos.workflow.engine.impl.cmd.task.nocodeflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.processassistant.ProcessAssistantUtil;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.separatestorage.SeparateStorageType;
import kd.bos.workflow.engine.impl.util.CollectionUtil;

/**
 * @Description 获取无代码流程审批记录
 */
public class NoCodeFlowApprovalRecords implements Command<DynamicObjectCollection> {

    /**
     * The record key is an optional filter for the detail logs and a fixed filter for the open
     * activities.
     */
    private String businessKey;

    private String entityNumber;

    public NoCodeFlowApprovalRecords(String businessKey, String entityNumber) {
        this.businessKey = businessKey;
        this.entityNumber = entityNumber;
    }

    @Override
    public DynamicObjectCollection execute(CommandContext commandContext) {
        // Each non-empty criterion adds one AND clause and its value in the same order, so
        // placeholders and parameters stay aligned. With both criteria empty, the filter string is
        // blank and the list is empty.
        StringBuilder filterSql = new StringBuilder();
        List<Object> paramsList = new ArrayList<>();
        if (WfUtils.isNotEmpty(businessKey)) {
            filterSql.append(" and a.fbusinesskey = ? ");
            paramsList.add(businessKey);
        }
        if (WfUtils.isNotEmpty(entityNumber)) {
            filterSql.append(" and a.fentitynumber = ? ");
            paramsList.add(entityNumber);
        }
        DynamicObjectCollection results = commandContext.getDetailLogEntityManager().getDetailLogList(filterSql.toString(), paramsList, "a.fcreatedate desc ");
        // This runs after the log query, so current activities are appended after the logged rows.
        queryCurrentInfo(commandContext, results);
        return results;
    }

    /**
     * 查询当前信息
     *
     * @param results        查询结果
     */
    private void queryCurrentInfo(CommandContext commandContext, DynamicObjectCollection results) {
        // Unlike in execute, key and entity number are applied here without emptiness checks. A
        // null endTime and a non-zero taskId restrict rows to unfinished activities that have a
        // task.
        QFilter f1 = new QFilter("businessKey", "=", businessKey);
        QFilter f2 = new QFilter("entitynumber", "=", entityNumber);
        QFilter f3 = new QFilter("endTime", "is null", null);
        QFilter f4 = new QFilter("taskId", "!=", 0L);
        // The literal '' columns reserve empty fields such as processName, assignee and
        // handleState, which the loop below fills per row.
        DynamicObjectCollection cl = QueryServiceHelper.query(EntityNumberConstant.getHiActInstEntityNumber(SeparateStorageType.NOCODE.getKey()), "id,taskid taskId,"
                + "processinstanceid procinstId,"
                + "processdefinitionid procdefId,"
                + "activityid activityId,"
                + "activityname activityName,"
                + "entitynumber entityNumber,"
                + "businesskey businessKey,"
                + "createdate createDate,'' processName,'' assigneeId,'' assigneeAvatar,'' assignee,'' handleState,'' category,'' opinion,'' errorMessage,'' channel,'' messageId,'' nodeBusinessKey,'' nodeEntityNumber ", new QFilter[]{f1, f2, f3, f4}, "createdate desc");
        if (WfUtils.isNotEmptyForCollection(cl)) {
            // Sets collapse repeats, so each task, definition and instance is looked up once in a
            // batch.
            Set<Long> taskIds = new HashSet<>(cl.size());
            Set<Long> procdefIds = new HashSet<>(cl.size());
            Set<Long> procInstIds = new HashSet<>(cl.size());
            for (DynamicObject obj : cl) {
                taskIds.add(obj.getLong("taskId"));
                procdefIds.add(obj.getLong("procdefId"));
                procInstIds.add(obj.getLong("procinstId"));
            }
            Map<Long, String> opMap = packageOperationType(procInstIds);
            Map<Long, String> procdefMap = ProcessAssistantUtil.getProcdefNameByProcdefId(procdefIds);
            Map<Long, TaskEntity> taskMap = new HashMap<>(taskIds.size());
            if (CollectionUtil.isNotEmpty(taskIds)) {
                List<Long> ids = new ArrayList<>(taskIds);
                ids.addAll(taskIds);
                // Loaded tasks are keyed by id. A taskId with no runtime task gets no entry, and
                // its row keeps empty handleState and category.
                List<TaskEntity> taskEntities = commandContext.getTaskEntityManager().findByTaskIds(ids);
                for (TaskEntity entity : taskEntities) {
                    taskMap.put(entity.getId(), entity);
                }
            }
            for (DynamicObject obj : cl) {
                Long taskId = obj.getLong("taskId");
                if (WfUtils.isNotEmptyForMap(taskMap)) {
                    TaskEntity entity = taskMap.get(taskId);
                    if (entity != null) {
                        obj.set("handleState", entity.getHandleState());
                        obj.set("category", entity.getCategory());
                        //用户任务取任务上的节点业务数据
                        if ("UserTask".equalsIgnoreCase(entity.getCategory())) {
                            obj.set("nodeBusinessKey", entity.getBusinessKey());
                            obj.set("nodeEntityNumber", entity.getEntityNumber());
                        }
                    }
                }
                // The lookups give null when the instance has no operation variable or the
                // definition has no name.
                obj.set("channel", opMap.get(obj.getLong("procinstId")));
                obj.set("processName", procdefMap.get(obj.getLong("procdefId")));
                // Runs identity-link and user-info queries for every row, so the cost grows with
                // the number of open activities.
                packageCurrentParticipantInfo(commandContext, obj);
            }
            results.addAll(cl);
        }
    }

    /**
     * 查询流程实例的操作类型
     */
    private static Map<Long, String> packageOperationType(Set<Long> procInstIds) {
        // Collects the text value of each instance's _operation_ variable from no-code history
        // variable storage, keyed by process instance id. If an instance has several, the last one
        // read wins.
        Map<Long, String> opMap = new HashMap<>(procInstIds.size());
        QFilter q1 = new QFilter("processInstanceId", "in", procInstIds);
        QFilter q2 = new QFilter("name", "=", "_operation_");
        DynamicObjectCollection cl = QueryServiceHelper.query(EntityNumberConstant.getHiVariableInstEntityNumber(SeparateStorageType.NOCODE.getKey()), "processInstanceId,textValue", new QFilter[]{q1, q2});
        // If no variables match, the map stays empty and every channel lookup returns null.
        if (WfUtils.isEmptyForCollection(cl)) {
            return opMap;
        }
        for (DynamicObject obj : cl) {
            opMap.put(obj.getLong("processInstanceId"), obj.getString("textValue"));
        }
        return opMap;
    }

    /**
     * 封装当前流程参与者信息
     * @param obj 查询出的结果对象
     */
    private static void packageCurrentParticipantInfo(CommandContext commandContext, DynamicObject obj) {
        // Joins the task's identity links into comma-separated id, name and avatar strings, in
        // link order.
        List<IdentityLinkEntity> identityLinks = commandContext.getIdentityLinkEntityManager().findIdentityLinksByTaskId(obj.getLong("taskId"));
        StringBuilder assigneeIdSb = new StringBuilder();
        StringBuilder assigneeSb = new StringBuilder();
        StringBuilder assigneeAvatarSb = new StringBuilder();
        for (IdentityLinkEntity identityLink : identityLinks) {
            assigneeIdSb.append(identityLink.getUserId()).append(",");
            assigneeSb.append(identityLink.getUserName()).append(",");
            Map<String, Object> map = ProcessAssistantUtil.queryUserInfo(identityLink.getUserId());
            // A user with no info map is skipped in the avatar list only. That list can then hold
            // fewer entries than the id and name lists.
            if (WfUtils.isNotEmptyForMap(map)) {
                assigneeAvatarSb.append(map.get("imgUrl")).append(",");
            }
        }
        obj.set("assigneeId", removeCommas(assigneeIdSb));
        obj.set("assignee", removeCommas(assigneeSb));
        obj.set("assigneeAvatar", removeCommas(assigneeAvatarSb));
    }

    /**
     * 去掉末尾的逗号
     */
    private static String removeCommas(StringBuilder sb) {
        // Drops the last character, which is always the comma added after each entry. For example,
        // 'a,b,' becomes 'a,b', and an empty builder gives an empty string.
        String result = "";
        if (WfUtils.isNotEmptyString(sb)) {
            result = sb.toString();
            result = result.length() == 0 ? "" : result.substring(0, result.length() - 1);
        }
        return result;
    }
}
