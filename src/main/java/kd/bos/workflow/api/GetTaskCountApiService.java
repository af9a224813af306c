/*
 * Counts a user's to-handle tasks of one type. type is required and logged with the call; userId
 * is optional and falls back to the current user. When the target user differs from the caller,
 * the caller needs to-handle query permission for that user, a check made here without consulting
 * isNeedCheckApiPer. The count comes from the remote getTaskCountByType call.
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
 * 通过用户id获取待办任务的个数
 */
public class GetTaskCountApiService extends AbstractWorkflowApiService {

    @Override
    public ApiResult doCustomService(Map<String, Object> map) {
        if (WfUtils.isEmptyString(map.get("type"))) {
            return ApiResult.fail(ResManager.loadKDString("参数错误，请检查。", "GetTaskCountApiService_1", "bos-wf-engine", new Object[0]));
        }

        assertInServiceAndLog("getTaskCountByType", map);

        String userId;
        String type;

        try {
            // An empty or missing userId defaults to RequestContext's user id, so callers may omit
            // it to count their own tasks.
            userId = WfUtils.isEmptyString(map.get("userId")) ? RequestContext.get().getUserId() : map.get("userId").toString();
            type = map.get("type").toString();
        } catch (final Exception e) {
            return ApiResult.fail(ResManager.loadKDString("参数格式错误，请检查。", "GetTaskCountApiService_2", "bos-wf-engine", new Object[0]));
        }

        // 权限校验：当前调用人具备用户id的待办任务的查询权限 或 用户id为授权组织
        if ((RequestContext.get().getCurrUserId() != Long.parseLong(userId))
                && !WfPermUtils.hasToHandlerTaskQueryPerm("api_v1", Long.parseLong(userId))) {
            // Reached only when the parsed userId differs from getCurrUserId and the permission
            // lookup for that user is false.
            return ApiResult.fail(
                    ResManager.loadKDString("请检查当前调用人是否具备“待办任务”的“查询”权限，或是否属于用户授权的组织。", "GetTaskCountApiService_3", "bos-wf-engine", new Object[0]));
        }

        try {
            // userId and type go to the remote call as strings, in that order.
            final Object count = invokeBOSService("IWorkflowService", "getTaskCountByType", userId, type);
            return ApiResult.success(count);
        } catch (final KDException e) {
            return ApiResult.ex(e);
        }
    }

}
