/*
 * Fetches the page variables of one workflow task through the remote IWorkflowService. The handler
 * first requires taskId and logs the call. It then parses taskId as a long and confirms the task
 * exists. Next it applies the API permission rule, and only then delegates the query. Bad or
 * unknown input and permission refusals come back as localized ApiResult.fail values, and a
 * KDException from the later checks or the remote call is wrapped by ApiResult.ex.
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
 * 通过任务ID获取页面参数集合<br>
 */
public class GetPageVariablesApiService extends AbstractWorkflowApiService {

    private static final String TASKID = "taskId";

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {

        if (WfUtils.isEmptyString(params.get(TASKID))) {
            return ApiResult.fail(
                    ResManager.loadKDString("参数错误，请检查。", "GetPageVariablesApiService_0", "bos-wf-engine", new Object[0]));
        }

        assertInServiceAndLog("getPageVariables", params);

        long taskId;
        try {
            // Parsing and the existence check share one try, so a non-numeric id such as "12a", or
            // any exception raised by isTaskExist, ends in the format-error result and not the
            // task-not-found one.
            taskId = Long.parseLong(params.get(TASKID).toString());
            if (!isTaskExist(taskId)) {
                return ApiResult.fail(ResManager.loadKDString("任务不存在，请检查“taskId”是否正确。", "GetPageVariablesApiService_2", "bos-wf-engine",
                        new Object[0]));
            }
        }
        catch (Exception e) {
            return ApiResult
                    .fail(ResManager.loadKDString("参数格式错误，请检查。", "GetPageVariablesApiService_1", "bos-wf-engine", new Object[0]));
        }

        try {
            // Permission is enforced only when the api_v1 check is on: a task participant passes,
            // and a non-participant passes only with query permission on to-handle tasks.
            if (WfPermUtils.isNeedCheckApiPer("api_v1")) {
                if (!WfPermUtils.isTaskParticipant(taskId, RequestContext.get().getCurrUserId())) {
                    if (!WfPermUtils.hasToHandlerTaskQueryPerm("api_v1")) {
                        return ApiResult.fail(ResManager.loadKDString("您没有“待办任务”的“查询”权限，且不是任务参与人，不能获取页面参数。",
                                "GetPageVariablesApiService_3", "bos-wf-engine", new Object[0]));
                    }
                }
            }

            // The id goes to the remote call as a primitive long, and its result is returned
            // unchanged inside the success wrapper.
            Object pageVariables = invokeBOSService("IWorkflowService", "getPageVariables", taskId);
            return ApiResult.success(pageVariables);
        }
        catch (KDException e) {
            return ApiResult.ex(e);
        }
    }

}
