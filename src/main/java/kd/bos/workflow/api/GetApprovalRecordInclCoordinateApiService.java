/*
 * Returns approval records that include coordinated handling for a business key. The flow is the
 * same as the plain record lookup: validate the key, call assertInServiceAndLog, check permission,
 * then invoke getAllApprovalRecordInclCoordinate and wrap the outcome. Here the permission check
 * shares the parameter try block.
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
 * 查看审批记录（含协办）
 */
public class GetApprovalRecordInclCoordinateApiService extends AbstractWorkflowApiService {

    /**
     * 调用模型层方法
     */
    @Override
    public ApiResult doCustomService(Map<String, Object> args) {
        if (WfUtils.isEmptyString(args.get("businessKey"))) {
            return ApiResult.fail(ResManager.loadKDString("参数错误，请检查。", "GetApprovalRecordInclCoordinateApiService_0", "bos-wf-engine"));
        }

        //接入服务调用检查
        assertInServiceAndLog("getAllApprovalRecordInclCoordinate", args);

        String businessKey;
        try {
            businessKey = args.get("businessKey").toString();
            // This check is inside the catch-all try, so an exception from the permission helpers
            // is reported as a parameter format error, not through ApiResult.ex.
            if (WfPermUtils.isNeedCheckApiPer("api_v1")) {
                if (!WfPermUtils.isRelatedPerson(businessKey, RequestContext.get().getCurrUserId()) && !WfPermUtils
                        .hasToHandlerTaskQueryPerm("api_v1")) {
                    return ApiResult.fail(ResManager.loadKDString("您没有待办任务查询权限并且不是干系人，无权查看审批记录。", "GetApprovalRecordInclCoordinateApiService_2", "bos-wf-engine"));
                }
            }
        } catch (Exception e) {
            return ApiResult.fail(ResManager.loadKDString("参数格式错误，请检查。", "GetApprovalRecordInclCoordinateApiService_1", "bos-wf-engine"));
        }

        // Only a KDException from the service call becomes an exception result; other runtime
        // exceptions propagate to the caller.
        try {
            Object result = invokeBOSService("IWorkflowService", "getAllApprovalRecordInclCoordinate",
                    businessKey);
            return ApiResult.success(result);
        } catch (KDException e) {
            return ApiResult.ex(e);
        }
    }
}
