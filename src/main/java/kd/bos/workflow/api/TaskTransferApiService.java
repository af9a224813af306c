/*
 * Validates a request to transfer a workflow task to another user and forwards it to the workflow
 * service's taskTransferNew operation. Parsing failures, the participant check and the permission
 * check all return fail results before anything is invoked. After the call, a handled-request
 * cache keyed by the task id decides whether success or a duplicate-request failure is returned.
 */
package kd.bos.workflow.api;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;

public class TaskTransferApiService extends AbstractWorkflowApiService {
    public TaskTransferApiService() {
    }

    public ApiResult doCustomService(Map<String, Object> paramHashMap) {
        // transferOpinion and transferSubscribe need only be present (non-null), so an empty
        // opinion string is accepted.
        if (!WfUtils.isEmptyString(paramHashMap.get("taskId")) && !WfUtils.isEmptyString(paramHashMap.get("transfererId")) && paramHashMap.get("transferOpinion") != null && paramHashMap.get("transferSubscribe") != null) {
            this.assertInServiceAndLog("taskTransfer", paramHashMap);
            Long userId = 0L;

            Long taskId;
            Long transfererId;
            String transferOpinion;
            Boolean transferSubscribe;
            try {
                taskId = Long.parseLong(paramHashMap.get("taskId").toString());
                transfererId = Long.parseLong(paramHashMap.get("transfererId").toString());
                if (paramHashMap.get("userId") != null) {
                    userId = Long.parseLong(paramHashMap.get("userId").toString());
                }

                if (WfUtils.isEmpty(userId)) {
                    userId = RequestContext.get().getCurrUserId();
                }

                transferOpinion = paramHashMap.get("transferOpinion").toString();
                // Any value other than "true" (ignoring case) becomes false rather than a format
                // error.
                transferSubscribe = Boolean.parseBoolean(paramHashMap.get("transferSubscribe").toString());
            } catch (Exception e) {
                return ApiResult.fail(ResManager.loadKDString("参数格式错误，请检查。", "TaskTransferApiService_2", "bos-wf-engine"));
            }

            try {
                boolean isRelation = WfPermUtils.isTaskParticipant(taskId, userId);
                if (!isRelation) {
                    return ApiResult.fail(String.format(ResManager.loadKDString("userId不是任务的参与人，不能转交任务。", "TaskTransferApiService_5", "bos-wf-engine")));
                }

                // Acting for another user needs the task-handler API permission when permission
                // checking is enabled.
                if (WfPermUtils.isNeedCheckApiPer("api_v1") && userId != RequestContext.get().getCurrUserId() && !WfPermUtils.hasTaskHandlerPerm("api_v1")) {
                    return ApiResult.fail(ResManager.loadKDString("您没有“待办任务”的“处理”权限，且不是任务参与人，不能转交任务。", "TaskTransferApiService_4", "bos-wf-engine"));
                }

                this.invokeBOSService("IWorkflowService", "taskTransferNew", new Object[]{taskId, transfererId, transferOpinion, transferSubscribe, userId});
                // The transfer has already been invoked at this point. If WfCacheHelper reports
                // the TaskTransferCmd request for this task as handled, the caller gets a
                // "processing, do not repeat" failure instead of success. taskId was parsed above
                // and cannot be null, so only the cache decides.
                if (null != taskId && !WfCacheHelper.isHandledRequest("TaskTransferCmd", taskId.toString())) {
                    return ApiResult.success("taskTransfer sucesss");
                } else {
                    return ApiResult.fail(ResManager.loadKDString("任务正在处理中，请勿重复请求。", "TaskTransferApiService_3", "bos-wf-engine"));
                }
            } catch (KDException e) {
                return ApiResult.ex(e);
            }
        } else {
            return ApiResult.fail(ResManager.loadKDString("参数错误，请检查。", "TaskTransferApiService_1", "bos-wf-engine"));
        }
    }
}
