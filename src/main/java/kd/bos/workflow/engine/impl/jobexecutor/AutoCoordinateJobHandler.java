/*
 * Sends an automatic coordination request for a user task from a background job. execute loads the
 * job's user task from the BPMN model, finds the task entity by the payload's taskId, and takes
 * coordinator user ids from the payload list or, if that list is empty, computes them with
 * TaskBehaviorUtil. It builds a multilingual suggestion by parsing the configured suggestion
 * expression against the business object, then issues TaskCoordinateRequestCmd. parseCustomParams
 * can replace the default admin owner, public flag and task id with values from the task's custom
 * parameters, which also makes the request non-automatic. Steps that find nothing to do either
 * record a message on the job or just return.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.AutoCoordinate;
import kd.bos.workflow.bpmn.model.AutoCoordinateModel;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CustomParam;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfConstanst;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.cmd.task.TaskCoordinateRequestCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

public class AutoCoordinateJobHandler extends AbstractJobHandler {
    public static final String TYPE = "async-autoCoordinate";
    public static final String AUTOCOORDINATORIDS = "autoCoordinatorIds";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
        if (job == null) {
            log.warn(String.format("发送自动%s消息前参数Job为null", WfConfigurationUtil.getCoordinateName()));
            return;
        }
        if (!executionExist(execution, job)) {
            return;
        }

        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(job.getProcessDefinitionId(), job.getProcessInstanceId());
        // The element is cast to UserTask, so a job pointing at any other element type fails with
        // ClassCastException.
        UserTask userTask = (UserTask) bpmnModel.getFlowElement(job.getElementId());

        Map<String, Object> payload = restoreContext(configuration);
        Long taskId = (Long) payload.get("taskId");

        TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);
        // A missing task means it was already handled; the job records why no request was sent.
        if (taskEntity == null) {
            String msg = String.format(ResManager.loadKDString("任务“%1$s”已处理，无法对当前任务进行自动%2$s。",
                    "AutoCoordinateJobHandler_1", "bos-wf-engine", new Object[0]), taskId, WfConfigurationUtil.getCoordinateName());
            log.debug(msg);
            job.setExceptionMessage(msg);
            return;
        }

        List<Object> autoCoordinatorIds = (List<Object>) payload.get(AUTOCOORDINATORIDS);
        List<Long> userIds = new ArrayList<>();
        // A null or empty payload list falls back to computing coordinators from the execution,
        // task and user task.
        if (autoCoordinatorIds == null || autoCoordinatorIds.isEmpty()) {
            userIds = TaskBehaviorUtil.calcAutoCoordinatorIds(commandContext, execution, taskEntity, userTask);
        } else {
            // Each id goes through toString and Long.valueOf, so Integer, Long or numeric String
            // entries all become Long, e.g. Integer 1001 becomes 1001L.
            for (Object autoCoordinatorId : autoCoordinatorIds) {
                userIds.add(Long.valueOf(autoCoordinatorId.toString()));
            }
        }
        if (userIds == null || userIds.isEmpty()) {
            String msg = String.format(ResManager.loadKDString("任务“%1$s”可以发起自动%2$s的参与人为空，无法发起自动%3$s。",
                    "AutoCoordinateJobHandler_2", "bos-wf-engine", new Object[0]), taskId,
                    WfConfigurationUtil.getCoordinateName(), WfConfigurationUtil.getCoordinateName());
            log.debug(msg);
            job.setExceptionMessage(msg);
            return;
        }

        AutoCoordinateModel autoCoordinateModel = userTask.getAutoCoordinateModel();
        // Without a configured participant the method returns with no message, even after
        // coordinators were found.
        if (autoCoordinateModel == null || autoCoordinateModel.getAutoCoordinate() == null || autoCoordinateModel.getAutoCoordinate().getParticipant() == null) {
            return;
        }

        AutoCoordinate autoCoordinate = autoCoordinateModel.getAutoCoordinate();
        // 处理意见
        String businessKey = execution.getBusinessKey();
        ILocaleString suggestion = new LocaleString();
        // The lookup key is the activity id followed by
        // ".autoCoordinateModel.autoCoordinate.suggestion"; when no multilingual value is found,
        // the raw suggestion is wrapped as a LocaleString.
        String suggestionMultiKey = String.format("%s.autoCoordinateModel.autoCoordinate.suggestion",
                execution.getActivityId());
        ILocaleString suggestionExpression = BpmnModelUtil
                .getMultiLangFieldValue(execution.getProcessInstanceId(), suggestionMultiKey, autoCoordinate.getSuggestion());
        if (WfUtils.isEmpty(suggestionExpression)) {
            suggestionExpression = new LocaleString(autoCoordinate.getSuggestion());
        }
        DynamicObject dynamicObject = WfUtils.findBusinessObject(businessKey,
                execution.getEntityNumber());
        // Each language entry is parsed as an expression against the business object and
        // execution, and the result is stored under the same language key.
        for (String key : suggestionExpression.keySet()) {
            String suggestionParser = ExpressionCalculatorUtil
                    .contentParser(suggestionExpression.get(key), dynamicObject, execution, true);
            suggestion.setItem(key, suggestionParser);
        }

        // Defaults: admin owner, not public, automatic request.
        Long ownerId = WfConstanst.ADMIN;
        Boolean isPublic = Boolean.FALSE;
        Boolean isAuto = Boolean.TRUE;
        Map<String, Object> map = this.parseCustomParams(userTask, taskEntity, commandContext);
        // Resolved custom params make the request non-automatic; isPublic becomes null when only
        // the owner param was configured, because the map then has no isPublic entry.
        if (map != null) {
            isAuto = Boolean.FALSE;
            ownerId = (Long) map.get("ownerId");
            isPublic = (Boolean) map.get("isPublic");
            // The task id changes only for Yunzhijia tasks, where parseCustomParams found the
            // owner's child task.
            if (map.get("taskId") != null) {
                taskId = (Long) map.get("taskId");
            }
        }

        new TaskCoordinateRequestCmd(taskId, Boolean.FALSE, userIds, suggestion, ownerId, isPublic, isAuto).
                execute(commandContext);
    }

    @SuppressWarnings({"nls"})
    private Map<String, Object> parseCustomParams(UserTask userTask, TaskEntity taskEntity, CommandContext commandContext) {
        // Returns null, which keeps the defaults, when there are no custom params, no owner param,
        // an owner who is not a task participant, or a Yunzhijia task with no identity link for
        // that owner.
        List<CustomParam> customParams = userTask.getCustomParams();
        if (customParams == null || customParams.isEmpty()) {
            return null;
        }
        // 提前获取协办所有者及是否传阅
        CustomParam ownerIdParam = null;
        CustomParam isPublicParam = null;
        StringBuilder sb = new StringBuilder();
        // Scans for the owner and public-flag params and stops as soon as both have been found.
        for (CustomParam customParam : customParams) {
            if (VariableConstants.AUTOCOORDINATEOWNERID.equals(customParam.getNumber())) {
                ownerIdParam = customParam;
                sb.append("ownerId=").append(customParam.getValue()).append(";");
            } else if (VariableConstants.AUTOCOORDINATEISPUBLIC.equals(customParam.getNumber())) {
                isPublicParam = customParam;
                sb.append("isPublic=").append(customParam.getValue()).append(";");
            }
            if (ownerIdParam != null && isPublicParam != null) {
                break;
            }
        }
        // The builder is used only for this debug line.
        log.debug("customParams:" + sb);
        if (ownerIdParam == null) {
            return null;
        }

        // The owner value must be numeric; anything else throws NumberFormatException.
        Long value = Long.valueOf(ownerIdParam.getValue());
        // Example: owner 1001 not in the task's participants returns null, so the request goes out
        // with admin as owner.
        if (!taskEntity.getParticipants().contains(value)) {
            return null;
        }
        Map<String, Object> map = new HashMap<>(4);

        // For the "YunzhijiaTask" category, the request must target the owner's child task, found
        // among the identity links whose parent task is this task.
        if ("YunzhijiaTask".equals(taskEntity.getCategory())) {
            List<IdentityLinkEntity> identityLinks = commandContext.getIdentityLinkEntityManager().
                    findIdentityLinksByParentTaskId(taskEntity.getId());
            for (IdentityLinkEntity identityLinkEntity : identityLinks) {
                if (identityLinkEntity.getUserId().equals(value)) {
                    map.put("taskId", identityLinkEntity.getTaskId());
                    break;
                }
            }
            if (map.get("taskId") == null) {
                return null;
            }
        }
        map.put("ownerId", value);
        if (isPublicParam != null) {
            // parseBoolean gives true only for "true" in any case; any other value, including
            // null, gives false.
            map.put("isPublic", Boolean.parseBoolean(isPublicParam.getValue()));
        }
        return map;
    }

    /**
     * Localized display name of this handler.
     */
    public String getName() {
        return ResManager.loadKDString("自动协办", "AutoCoordinateJobHandler_3", "bos-wf-engine", new Object[0]);
    }
}
