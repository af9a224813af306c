/*
 * Validates a request to ask other users to coordinate (assist) on a workflow task and forwards it
 * to the workflow service's taskCoordinateNew operation. Four parameters are required up front.
 * Parsing and the task existence check share one catch that reports a format error. The
 * participant and permission checks return fail results before the remote call, and the acting
 * user comes from userId or falls back to the current request user.
 */
package kd.bos.workflow.api;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;

public class TaskCoorinateApiService extends AbstractWorkflowApiService {
    /**
     * Keys read from the request parameter map; of these, userId is the only one that may be
     * absent.
     */
    private static final String TASKID = "taskId";
    private static final String USERIDS = "userIds";
    private static final String COORDINATEMSG = "coordinateMsg";
    private static final String ISPUBLIC = "isPublic";
    private static final String USERID = "userId";

    public TaskCoorinateApiService() {
    }

    public ApiResult doCustomService(Map<String, Object> params) {
        // All four keys must be non-empty, otherwise the generic parameter error is returned
        // without logging.
        if (!WfUtils.isEmptyString(params.get(TASKID)) && !WfUtils.isEmptyString(params.get(USERIDS)) && !WfUtils.isEmptyString(params.get(COORDINATEMSG)) && !WfUtils.isEmptyString(params.get(ISPUBLIC))) {
            this.assertInServiceAndLog("taskCoorinate", params);
            Long userid = 0L;

            long taskId;
            List<Long> userIds;
            ILocaleString coordinateMsg;
            boolean isPublic;
            try {
                taskId = Long.parseLong(params.get(TASKID).toString());
                // userIds is a comma-separated list with spaces removed, so "1, 2" becomes [1, 2].
                // Any non-numeric entry throws and is reported as a format error.
                String[] userIdsArr = params.get(USERIDS).toString().replace(" ","").split(",");
                userIds = Stream.of(userIdsArr).map(userId -> {
                    return Long.parseLong(userId);
                }).collect(Collectors.toList());
                coordinateMsg = new LocaleString(params.get(COORDINATEMSG).toString());
                // Boolean.parseBoolean yields true only for "true", ignoring case. Any other
                // value, such as "1" or "yes", becomes false rather than an error.
                isPublic = Boolean.parseBoolean(params.get(ISPUBLIC).toString());
                if (params.get(USERID) != null) {
                    userid = Long.parseLong(params.get(USERID).toString());
                }

                if (WfUtils.isEmpty(userid)) {
                    userid = RequestContext.get().getCurrUserId();
                }

                // isTaskExist sits inside the parsing try, so an exception from it is also
                // reported as a format error.
                if (!this.isTaskExist(taskId)) {
                    return ApiResult.fail(ResManager.loadKDString("任务不存在，请检查“taskId”是否正确。", "TaskCoorinateApiService_2", "bos-wf-engine"));
                }
            } catch (Exception e) {
                return ApiResult.fail(ResManager.loadKDString("参数格式错误，请检查。", "TaskCoorinateApiService_1", "bos-wf-engine"));
            }

            try {
                boolean isRelation = WfPermUtils.isTaskParticipant(taskId, userid);
                if (!isRelation) {
                    return ApiResult.fail(String.format(ResManager.loadKDString("userId不是任务的参与人，不能请求协办。", "TaskCoorinateApiService_5", "bos-wf-engine")));
                }

                // Acting for another user needs the task-handler API permission when permission
                // checking is enabled; the current user acting as itself is not checked.
                if (WfPermUtils.isNeedCheckApiPer("api_v1") && userid != RequestContext.get().getCurrUserId() && !WfPermUtils.hasTaskHandlerPerm("api_v1")) {
                    return ApiResult.fail(ResManager.loadKDString("您没有“待办任务”的“处理”权限，且不是任务参与人，不能请求协办。", "TaskCoorinateApiService_4", "bos-wf-engine"));
                }

                // Arguments are passed in the order task, invitees, message, visibility flag,
                // acting user.
                Object taskResult = this.invokeBOSService("IWorkflowService", "taskCoordinateNew", new Object[]{taskId, userIds, coordinateMsg, isPublic, userid});
                return ApiResult.success(taskResult);
            } catch (KDException e) {
                return ApiResult.ex(e);
            }
        } else {
            return ApiResult.fail(ResManager.loadKDString("参数错误，请检查。", "TaskCoorinateApiService_0", "bos-wf-engine"));
        }
    }
}
