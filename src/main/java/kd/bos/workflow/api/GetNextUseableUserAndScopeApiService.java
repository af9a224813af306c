/*
 * Returns the range of users who can take part in the next step of a task for a given audit
 * number. Both parameters are required, and the audit number must match a short alphanumeric
 * pattern. The task must exist. When checks are on, the caller must be a participant of type
 * participant or hold to-do query permission before getNextUseableUserAndScope is invoked.
 */
package kd.bos.workflow.api;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;

/**
 * 根据taskId和auditNumber获取下一步可用参与人范围
 */

public class GetNextUseableUserAndScopeApiService extends AbstractWorkflowApiService {
    private static final String TASKID = "taskId";
    private static final String AUDIT_NUMBER = "auditNumber";

    /**
     * 调用模型层方法
     */
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (WfUtils.isEmptyString(params.get(TASKID)) || WfUtils.isEmptyString(params.get(AUDIT_NUMBER))) {
            return ApiResult.fail(ResManager.loadKDString("参数错误，请检查。", "GetNextUseableUserAndScopeApiService_0", "bos-wf-engine"));
        }

        //接入服务调用检查
        assertInServiceAndLog("getNextUseableUserAndScope", params);

        long taskId;
        String auditNumber;
        try {
            taskId = Long.parseLong(params.get(TASKID).toString());
            auditNumber = params.get(AUDIT_NUMBER).toString();
            // The format check runs before the existence lookup, so a malformed audit number never
            // reaches isTaskExist.
            if (!isAuditNumberLegal(auditNumber)) {
                return ApiResult.fail(ResManager.loadKDString("参数格式错误，请检查。", "GetNextUseableUserAndScopeApiService_1", "bos-wf-engine"));
            }
            if (!isTaskExist(taskId)) {
                return ApiResult.fail(ResManager.loadKDString("任务不存在，请检查“taskId”是否正确。", "GetNextUseableUserAndScopeApiService_2", "bos-wf-engine"));
            }
        } catch (Exception e) {
            return ApiResult.fail(ResManager.loadKDString("参数格式错误，请检查。", "GetNextUseableUserAndScopeApiService_1", "bos-wf-engine"));
        }

        try {
            if (WfPermUtils.isNeedCheckApiPer("api_v1")) {
                // Participation is tested only for the participant type, not for every kind of
                // task involvement.
                if (!WfPermUtils.isTaskParticipantByType(taskId, RequestContext.get().getCurrUserId(), "participant") &&
                        !WfPermUtils.hasToHandlerTaskQueryPerm("api_v1"))
                    return ApiResult.fail(ResManager.loadKDString("您没有“待办任务”的“查询”权限，且不是任务参与人，不能获取指定下一步参与人范围。", "GetNextUseableUserAndScopeApiService_3", "bos-wf-engine"));
            }
            Object result = invokeBOSService("IWorkflowService", "getNextUseableUserAndScope", taskId,
                    auditNumber);
            return ApiResult.success(result);
        } catch (KDException e) {
            return ApiResult.ex(e);
        }
    }

    private boolean isAuditNumberLegal(String auditNumber) {
        // The pattern allows 0 to 20 letters, digits or hyphens. For example, "A-01" passes, while
        // "A_01" or a 21-character value fails. It is compiled on every call.
        Pattern p = Pattern.compile("^[A-Za-z0-9-]{0,20}$");
        Matcher m = p.matcher(auditNumber);
        return m.matches();
    }
}
