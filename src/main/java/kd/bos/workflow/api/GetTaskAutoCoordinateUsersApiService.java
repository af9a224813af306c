/*
 * Returns the automatic co-handlers of one task through the remote IWorkflowService. The request
 * must carry taskId; it is logged, parsed as a long and checked for existence, and any failure
 * there gives a localized fail result. When api_v1 checks are on, the caller must be a task
 * participant of type "participant" or hold to-handle task query permission. Only a KDException
 * from the last block is converted by ApiResult.ex.
 */
package kd.bos.workflow.api;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;

/**
 * 通过任务id获取自动协办人集合<br>
 */
public class GetTaskAutoCoordinateUsersApiService extends AbstractWorkflowApiService {

    private static final String TASKID = "taskId";

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {

        if (WfUtils.isEmptyString(params.get(TASKID))) {
            return ApiResult
                    .fail(ResManager.loadKDString("参数错误，请检查。", "GetTaskAutoCoordinateUsersApiService_0", "bos-wf-engine", new Object[0]));
        }

        assertInServiceAndLog("getTaskAutoCoordinateUsers", params);

        long taskId;
        try {
            // A value like "abc" makes parseLong throw, which the catch turns into the
            // format-error result.
            taskId = Long.parseLong(params.get(TASKID).toString());
            if (!isTaskExist(taskId)) {
                return ApiResult.fail(
                        ResManager.loadKDString("任务不存在，请检查“taskId”是否正确。", "GetTaskAutoCoordinateUsersApiService_2", "bos-wf-engine", new Object[0]));
            }
        } catch (Exception e) {
            return ApiResult
                    .fail(ResManager.loadKDString("参数格式错误，请检查。", "GetTaskAutoCoordinateUsersApiService_1", "bos-wf-engine", new Object[0]));
        }

        try {
            if (WfPermUtils.isNeedCheckApiPer("api_v1")) {
                // The same two-step rule as in the reject-nodes handler: participation by type
                // first, then the query-permission fallback.
                if (!WfPermUtils.isTaskParticipantByType(taskId, RequestContext.get().getCurrUserId(), "participant")) {
                    if (!WfPermUtils.hasToHandlerTaskQueryPerm("api_v1")) {
                        return ApiResult.fail(
                                ResManager.loadKDString("您没有“待办任务”的“查询”权限，且不是任务参与人，不能获取自动协办人。", "GetTaskAutoCoordinateUsersApiService_3",
                                        "bos-wf-engine", new Object[0]));
                    }
                }
            }

            // The remote method name is passed as a literal, so it has to match the service's
            // method exactly as spelled here.
            Object autoCoorinateUsers = invokeBOSService("IWorkflowService", "getAutoCoorinateUsers", taskId);
            return ApiResult.success(autoCoorinateUsers);
        } catch (KDException e) {
            return ApiResult.ex(e);
        }
    }

}
