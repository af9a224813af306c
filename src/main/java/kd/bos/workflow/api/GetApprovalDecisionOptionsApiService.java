/*
 * Returns the approval decision options available on a task, given by taskId, by calling
 * IWorkflowService getApprovalDecisionOptions. When API permission checking is on, the current
 * operator must either be a participant in the task or hold the query permission for to-do tasks.
 */
package kd.bos.workflow.api;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;

public class GetApprovalDecisionOptionsApiService extends AbstractWorkflowApiService {

    private static final String TASKID = "taskId";

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (WfUtils.isEmptyString(params.get(TASKID))) {
            return ApiResult.fail(ResManager.loadKDString("缺少taskId参数。", "GetApprovalDecisionOptionsApiService_0", "bos-wf-engine"));
        }
        assertInServiceAndLog("GetApprovalDecisionOptions", params);
        try {
            // The broad catch below turns a non-numeric taskId, and any failure of the service
            // call, into ApiResult.ex rather than a parameter error message.
            long taskId = Long.parseLong(params.get(TASKID).toString());
            if (WfPermUtils.isNeedCheckApiPer("api_v1")) {
                // The participant check uses the current operator, not a user id taken from the
                // request, and the query permission is an alternative to being a participant.
                if (!WfPermUtils.isTaskParticipant(Long.valueOf(taskId), Long.valueOf(RequestContext.get().getCurrUserId()))
                    && !WfPermUtils.hasToHandlerTaskQueryPerm("api_v1"))
                    return ApiResult.fail(ResManager.loadKDString("您没有“待办任务”的“查询”权限，并且不是任务参与人，不能获取审批决策项。", "GetApprovalDecisionOptionsApiService_3", "bos-wf-engine"));
            }
            Object decisionOptions = invokeBOSService("IWorkflowService", "getApprovalDecisionOptions", taskId);
            // invokeBOSService不抛出异常，则已经successed
            return ApiResult.success(decisionOptions);
        } catch (Exception e) {
            return ApiResult.ex(e);
        }
    }
}
