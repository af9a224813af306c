/*
 * Fetches the approval comments of one task. The task id is parsed, an archive route for
 * wf_hicomment keyed by that id is injected, and the task's existence is confirmed. If permission
 * checks apply, the caller must be related to the task or hold to-do query permission. The call
 * then goes to getCommentsByTaskId, with a KDException returned as an exception result.
 */
package kd.bos.workflow.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.ArchiveService;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.ArchiveRouteIndexCondition;

/**
 * 获取审批意见
 */
public class GetCommentsByTaskIdApiService extends AbstractWorkflowApiService {
    private static final String TASKID = "taskId";

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (WfUtils.isEmptyString(params.get(TASKID))) {
            return ApiResult.fail(ResManager.loadKDString("参数错误，请检查。", "GetCommentsByTaskIdApiService_0",
                    "bos-wf-engine"));
        }

        //接入服务调用检查
        assertInServiceAndLog("getCommentsByTaskId", params);

        long taskId;
        try {
            taskId = Long.parseLong(params.get(TASKID).toString());
            // The route is registered before isTaskExist and the service call, so both run after
            // the archive routing for this task id is in place.
            ArchiveRouteIndexCondition cond = new ArchiveRouteIndexCondition("taskid", taskId);
            ArchiveService.create().injectArchiveRouteInfo("wf_hicomment", cond);
            if (!isTaskExist(taskId)) {
                return ApiResult.fail(ResManager.loadKDString("任务不存在，请检查“taskId”是否正确。", "GetCommentsByTaskIdApiService_1",
                        "bos-wf-engine"));
            }
        } catch (Exception e) {
            return ApiResult.fail(ResManager.loadKDString("参数格式错误，请检查。", "GetCommentsByTaskIdApiService_2",
                    "bos-wf-engine"));
        }

        try {
            if (WfPermUtils.isNeedCheckApiPer("api_v1")) {
                // isTaskRelationship takes a list, so the single id is wrapped in a one-element
                // list.
                List<Long> taskIds = new ArrayList<Long>(1);
                taskIds.add(taskId);
                if (!WfPermUtils.isTaskRelationship(taskIds, RequestContext.get().getCurrUserId()) && !WfPermUtils.hasToHandlerTaskQueryPerm("api_v1"))
                    return ApiResult.fail(ResManager.loadKDString("您没有“待办任务”的“查询”权限，且不是任务干系人，不能获取任务详细处理结果。", "GetCommentsByTaskIdApiService_3", "bos-wf-engine"));
            }
            Object result = invokeBOSService("IWorkflowService", "getCommentsByTaskId", taskId);
            return ApiResult.success(result);
        } catch (KDException e) {
            return ApiResult.ex(e);
        }
    }

}
