/*
 * Returns the task counts of the user in RequestContext via the remote getTaskCounts call; the
 * request map is ignored and no validation, logging or permission check is done.
 */
package kd.bos.workflow.api;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.api.ApiResult;

/**
 * 获取当前用户的任务数量
 */
public class GetTaskCountsApiService extends AbstractWorkflowApiService {

    @Override
    public ApiResult doCustomService(Map<String, Object> map) {
        final Object tasks = invokeBOSService("IWorkflowService", "getTaskCounts", RequestContext.get().getUserId());
        return ApiResult.success(tasks);
    }

}
