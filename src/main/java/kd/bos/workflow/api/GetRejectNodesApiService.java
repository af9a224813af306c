/*
 * Returns the nodes a to-handle task can be rejected to under a given decision option. Both taskId
 * and decisionOptionNumber are required. The task id must parse as a long and name an existing
 * task. The permission rule then runs, and the remote getRejectNodes call receives the id and the
 * option number. Every exception in the final block, not only KDException, is wrapped by
 * ApiResult.ex.
 */
package kd.bos.workflow.api;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;

/**
 * 通过待办任务id获取驳回到的节点信息
 */
public class GetRejectNodesApiService extends AbstractWorkflowApiService {

    private static final String TASKID   = "taskId";
    /**
     * The decision option is kept as text and passed through without validation beyond being
     * non-empty.
     */
    private static final String DECISION_OPTION_NUMBER = "decisionOptionNumber";

    @Override
    public ApiResult doCustomService(final Map<String, Object> map) {
        if (WfUtils.isEmptyString(map.get(TASKID)) || WfUtils.isEmptyString(map.get(DECISION_OPTION_NUMBER))) {
            return ApiResult.fail(ResManager.loadKDString("参数错误，请检查。", "GetRejectNodesApiService_0", "bos-wf-engine", new Object[0]));
        }

        assertInServiceAndLog("GetRejectNodes", map);

        long taskId;
        String decOptNum;
        try {
            taskId = Long.parseLong(map.get(TASKID).toString());
            decOptNum = map.get(DECISION_OPTION_NUMBER).toString();
            // Returning from inside the try keeps "task not found" separate from parse errors,
            // which fall to the catch below.
            if (!isTaskExist(taskId)) {
                return ApiResult.fail(ResManager.loadKDString("任务不存在，请检查“taskId”是否正确。", "GetRejectNodesApiService_2", "bos-wf-engine", new Object[0]));
            }
        } catch (final Exception e) {
            return ApiResult.fail(ResManager.loadKDString("参数格式错误，请检查。", "GetRejectNodesApiService_1", "bos-wf-engine", new Object[0]));
        }

        try {
            if (WfPermUtils.isNeedCheckApiPer("api_v1")) {
                // Participation is tested for the "participant" type specifically, not with the
                // general participant check.
                if (!WfPermUtils.isTaskParticipantByType(taskId, RequestContext.get().getCurrUserId(), "participant")) {
                    if (!WfPermUtils.hasToHandlerTaskQueryPerm("api_v1")) {
                        return ApiResult
                                .fail(ResManager.loadKDString("您没有“待办任务”的“查询”权限，且不是任务参与人，不能获取可驳回节点。", "GetRejectNodesApiService_3", "bos-wf-engine", new Object[0]));
                    }
                }
            }

            final Object rejectNodesObj = invokeBOSService("IWorkflowService", "getRejectNodes", taskId, decOptNum);
            return ApiResult.success(rejectNodesObj);
        } catch (final Exception e) {
            return ApiResult.ex(e);
        }
    }

}
