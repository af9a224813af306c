package kd.bos.workflow.api;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;

/**
 * 通过用户id获取任务的实体名称
 */
public class GetTaskEntityNameApiService extends AbstractWorkflowApiService {

    @Override
    public ApiResult doCustomService(Map<String, Object> map) {
        // Stays empty when type is absent or empty, and that empty value is what reaches the
        // remote call.
        String type = "";
        // Only the key's presence is tested; the value is later parsed as a long, both in the
        // permission check and for the remote call.
        if (!map.containsKey("userid")) {
            return ApiResult.fail(ResManager.loadKDString("请配置参数 userid", "GetTaskEntityNameApiService_1", "bos-wf-engine", new Object[0]));
        }
        final String userId = map.get("userid").toString();
        
        String temp = (String) map.get("type");
        // The raw value is cast to String, so a type must be supplied as text.
        if (WfUtils.isNotEmpty(temp)) {
            type = map.get("type").toString();
        }
        
        // 权限校验：当前调用人具备用户id的待办任务的查询权限 或 用户id为授权组织
        if (WfPermUtils.isNeedCheckApiPer("api_v1") && (Long.parseLong(userId) != RequestContext.get().getCurrUserId()) && !WfPermUtils.hasToHandlerTaskQueryPerm("api_v1", Long.valueOf(userId))) {
            // This refusal needs three things: the api_v1 check is on, the requested user is not
            // the caller, and the caller lacks to-handle query permission for that user.
            return ApiResult.fail(ResManager.loadKDString("您没有“待办任务”的“查询”权限，或传入的用户不属于授权组织，不能查询待办任务。",
                    "GetTaskEntityNameApiService_2", "bos-wf-engine", new Object[0]));
        }
        
        // The user id is sent as a Long, together with the possibly empty type.
        final Object tasks = invokeBOSService("IWorkflowService", "getTaskEntityName", Long.valueOf(userId), type);
        return ApiResult.success(tasks);
    }

}
