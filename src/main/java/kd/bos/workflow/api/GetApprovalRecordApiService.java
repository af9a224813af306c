/*
 * Serves the approval-record lookup for one business key. A missing key is rejected, and the call
 * is passed to assertInServiceAndLog. When API permission checking is on, the caller must be a
 * related person of the key or hold to-do task query permission. The key is then handed to the
 * workflow service's getAllApprovalRecord, and the result or a KDException is wrapped in an
 * ApiResult.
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
 *查看审批记录
 */
public class GetApprovalRecordApiService extends AbstractWorkflowApiService {

    /**
     *调用模型层方法
     */
    @Override
    public ApiResult doCustomService(Map<String, Object> args) {
        if (WfUtils.isEmptyString(args.get("businessKey"))) {
            return ApiResult.fail(ResManager.loadKDString("参数错误，请检查。", "GetApprovalRecordApiService_1", "bos-wf-engine"));
        }

        //接入服务调用检查
        assertInServiceAndLog("getAllApprovalRecord", args);

        String businessKey;
        // Conversion has its own try so that a toString failure returns the format error instead
        // of escaping the method.
        try {
            businessKey = args.get("businessKey").toString();
        } catch (Exception e) {
            return ApiResult.fail(ResManager.loadKDString("参数格式错误，请检查。", "GetApprovalRecordApiService_2", "bos-wf-engine"));
        }

        try {
            if (WfPermUtils.isNeedCheckApiPer("api_v1")) {
                if (!WfPermUtils.isRelatedPerson(businessKey, RequestContext.get().getCurrUserId()) && !WfPermUtils
                        .hasToHandlerTaskQueryPerm("api_v1")) {
                    return ApiResult.fail(ResManager.loadKDString("您没有待办任务查询权限并且不是干系人，无权查看审批记录。", "GetApprovalRecordApiService_3", "bos-wf-engine"));
                }
            }
            Object result = invokeBOSService("IWorkflowService", "getAllApprovalRecord", businessKey);
            return ApiResult.success(result);
        } catch (KDException e) {
            return ApiResult.ex(e);
        }
    }
}
