/*
 * Completes the task at a given node of the process tied to a business key, instead of by task id.
 * It requires a decision option, an audit message, a business key and a node id. It takes userId
 * from the request or the login context, reads an optional checkUser flag, and passes everything
 * to the IWorkflowService completeTask variant that takes a business key. When API permission
 * checking is on, acting for another user needs the task handler permission; no participant check
 * is made here.
 */
package kd.bos.workflow.api;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;

public class CompleteTaskByBusinessKeyApiService extends AbstractWorkflowApiService {

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (WfUtils.isEmptyString(params.get("decOptionNumber")) || WfUtils.isEmptyString(params.get("auditMessage")) ||
                WfUtils.isEmptyString(params.get("businessKey")) ||   WfUtils.isEmptyString(params.get("nodeId"))) {
            return ApiResult.fail(ResManager.loadKDString("参数错误，请检查。", "CompleteTaskByBusinessKeyApiService_1", "bos-wf-engine"));
        }
        assertInServiceAndLog("completeTaskForAuditNode", params);
        String decOptionNumber;
        String auditMessage;
        String nodeId;
        String businessKey;
        Long userId;
        boolean checkUser;
        try {
            // An empty userId falls back to the context user id; a non-numeric one makes parseLong
            // throw, which yields the format error below.
            String uidStr = WfUtils.isEmptyString(params.get("userId")) ? RequestContext.get().getUserId() : params.get("userId").toString();
            // checkUser is cast to String, so a non-String value such as a Boolean throws
            // ClassCastException and also ends in the format error. Boolean.parseBoolean gives
            // true only for "true" in any letter case, so "yes" means false.
            String checkUserStr = WfUtils.isEmptyString(params.get("checkUser")) ? "false" : (String)params.get("checkUser");
            decOptionNumber = params.get("decOptionNumber").toString();
            auditMessage = params.get("auditMessage").toString();
            nodeId = params.get("nodeId").toString();
            businessKey = params.get("businessKey").toString();
            userId = Long.parseLong(uidStr);
            checkUser = Boolean.parseBoolean(checkUserStr);
        } catch (Exception e) {
            return ApiResult.fail(ResManager.loadKDString("参数格式错误，请检查。", "CompleteTaskByBusinessKeyApiService_2", "bos-wf-engine"));
        }
        try {
            // Only the handler permission is checked, and only when userId differs from the
            // current operator.
            if (WfPermUtils.isNeedCheckApiPer("api_v1")) {
                // 检查当前操作员是否有待办任务“处理”权限、检查userId是否为操作员自身，如非自身，必须具有“处理”权限，至此两个条件需同时满足
                if (userId.longValue() != RequestContext.get().getCurrUserId()
                        && !WfPermUtils.hasTaskHandlerPerm("api_v1")
                )
                    return ApiResult.fail(ResManager.loadKDString("您没有“待办任务”的“处理”权限，且不是任务参与人或非本人操作，不能审批任务。", "CompleteTaskApiService_4", "bos-wf-engine"));
            }
            invokeBOSService("IWorkflowService", "completeTask", businessKey, nodeId, userId, decOptionNumber, auditMessage, checkUser);
            // invokeBOSService不抛出异常，则已经successed
            return ApiResult.success("completeTaskForAuditNode sucesss");

        } catch (KDException e) {
            return ApiResult.ex(e);
        }

    }

}
