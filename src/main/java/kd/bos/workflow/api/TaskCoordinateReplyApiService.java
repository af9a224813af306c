/*
 * Records a coordinator's reply on a task. taskId and the opinion are required. The replying user
 * is parsed when given and falls back to the current user when WfUtils.isEmpty reports it empty.
 * After confirming the task exists, the code requires that user to be a coordinator of the task.
 * When api_v1 checks are on, replying for another user also needs the handler permission. Then
 * IWorkflowService.taskCoordinateReply is invoked.
 */
package kd.bos.workflow.api;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;

/**
 * 对应IWorkflowService服务的taskCoordinateReply方法，提供任务协办回复操作。
 *
 */
public class TaskCoordinateReplyApiService extends AbstractWorkflowApiService {
    private static final String TASKID = "taskId";
    private static final String USERID = "userId";
    private static final String TASK_COORDINATE_OPINION = "taskCoordinateOpinion";

    //    params:taskId-任务ID userId-回复人ID taskCoordinateOpinion-协办回复意见
    public ApiResult doCustomService(Map<String, Object> params) {
        // Unlike taskId and the opinion, userId is optional.
        if (WfUtils.isEmptyString(params.get(TASKID)) || WfUtils.isEmptyString(params.get(TASK_COORDINATE_OPINION))) {
            return ApiResult.fail(ResManager.loadKDString("参数错误，请检查。", "TaskCoordinateReplyApiService_0","bos-wf-engine",new Object[0]));
        }

        assertInServiceAndLog("taskCoordinateReply", params);

        // userId starts at 0, so the fallback below sees 0 when the key is absent.
        long taskId, userId = 0;
        ILocaleString taskCoordinateOpinion;
        try {
            taskId = Long.parseLong(params.get(TASKID).toString());
            if (params.get(USERID) != null) {
                userId = Long.parseLong(params.get(USERID).toString());
            }
            if (WfUtils.isEmpty(userId)) {
                userId  = RequestContext.get().getCurrUserId();
            }
            // The opinion is taken as plain text; no JSON parsing is attempted, unlike in the
            // circulation services.
            taskCoordinateOpinion = new LocaleString(params.get(TASK_COORDINATE_OPINION).toString());
            //判断任务是否存在
            if (!this.isTaskExist(taskId)) {
                return ApiResult.fail(ResManager.loadKDString("任务不存在，请检查“taskId”是否正确。",
                        "TaskCoordinateReplyApiService_2","bos-wf-engine",new Object[0]));
            }
        } catch (Exception e) {
            return ApiResult.fail(ResManager.loadKDString("参数格式错误，请检查。", "TaskCoordinateReplyApiService_1","bos-wf-engine",new Object[0]));
        }

        try {
            //判断userId是否是任务协办人
            boolean isRelation = WfPermUtils.isTaskCoordinate(taskId, userId);
            if (!isRelation) {
                return ApiResult.fail(String.format(
                        ResManager.loadKDString("userId不是任务的协办人，不能处理协办任务。", "TaskCoordinateReplyApiService_4", "bos-wf-engine", new Object[0])));
            }
            //判断接口处理权限
            if (WfPermUtils.isNeedCheckApiPer("api_v1") && userId != RequestContext.get().getCurrUserId()
                    && !WfPermUtils.hasTaskHandlerPerm("api_v1")) {
                return ApiResult.fail(ResManager.loadKDString("您没有“待办任务”的“处理”权限，且不是任务协办人，不能处理协办任务。", "TaskCoordinateReplyApiService_3","bos-wf-engine",new Object[0]));
            }
            
            // null is passed as the third argument, between the opinion and the user id.
            Object taskResult = invokeBOSService("IWorkflowService", "taskCoordinateReply", taskId, taskCoordinateOpinion, null, userId);
            return ApiResult.success(taskResult);
        } catch (KDException kde) {
            return ApiResult.ex(kde);
        }
    }

}
