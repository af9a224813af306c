/*
 * Returns the fields that may be edited at a task's current approval node for a given client type.
 * Both taskId and type are required, type must be pc or mobile, and the task must exist. Any
 * failure while parsing or checking gives the format error. A participant of the task, or a caller
 * with to-do query permission when checks are on, then receives the result of
 * getAuditAllowModifiedFields.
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
 * 根据任务id，获取当前审批节点可编辑字段
 */
public class GetAuditAllowModifiedFieldsApiService extends AbstractWorkflowApiService {
    /**
     * 属性
     */
    private static final String TASKID = "taskId";
    /**
     * Parameter key for the client type; its value must equal PC or MOBILE exactly.
     */
    private static final String TYPE = "type";
    private static final String PC = "pc";
    private static final String MOBILE = "mobile";

    /**
     * 调用模型层方法
     */
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (WfUtils.isEmptyString(params.get(TASKID)) || WfUtils.isEmptyString(params.get(TYPE))) {
            return ApiResult.fail(ResManager.loadKDString("参数错误，请检查。", "GetAuditAllowModifiedFieldsApiService_0", "bos-wf-engine"));
        }

        //接入服务调用检查
        assertInServiceAndLog("getAuditAllowModifiedFields", params);

        long taskId;
        String type;
        try {
            // A non-numeric id such as "12a" makes Long.parseLong throw, which the catch below
            // turns into the format error.
            taskId = Long.parseLong(params.get(TASKID).toString());
            type = params.get(TYPE).toString();
            if (!isTypeLegal(type)) {
                return ApiResult.fail(ResManager.loadKDString("参数错误，请检查。", "GetAuditAllowModifiedFieldsApiService_0", "bos-wf-engine"));
            }
            // The type is validated before this existence lookup, so an illegal type never reaches
            // isTaskExist.
            if (!isTaskExist(taskId)) {
                return ApiResult.fail(ResManager.loadKDString("任务不存在，请检查“taskId”是否正确。", "GetAuditAllowModifiedFieldsApiService_2", "bos-wf-engine"));
            }
        } catch (Exception e) {
            return ApiResult.fail(ResManager.loadKDString("参数格式错误，请检查。", "GetAuditAllowModifiedFieldsApiService_1", "bos-wf-engine"));
        }

        try {
            if (WfPermUtils.isNeedCheckApiPer("api_v1")) {
                // The caller is rejected only when both tests fail: it is not a task participant
                // and it lacks to-do query permission.
                if (!WfPermUtils.isTaskParticipant(taskId, RequestContext.get().getCurrUserId()) && !WfPermUtils.hasToHandlerTaskQueryPerm("api_v1"))
                    return ApiResult.fail(ResManager.loadKDString("您没有“待办任务”的“查询”权限，且不是任务参与人，不能获取审批节点可编辑信息。", "GetAuditAllowModifiedFieldsApiService_3", "bos-wf-engine"));
            }
            Object result = invokeBOSService("IWorkflowService", "getAuditAllowModifiedFields", taskId, type);
            return ApiResult.success(result);
        } catch (KDException e) {
            return ApiResult.ex(e);
        }
    }

    /**
     * The match is exact and case-sensitive, so "PC" or a null value returns false.
     */
    private boolean isTypeLegal(String type) {
        return PC.equals(type) || MOBILE.equals(type);
    }
}
