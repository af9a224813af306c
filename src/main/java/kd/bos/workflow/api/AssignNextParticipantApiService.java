/*
 * Handles an API request that sets the participants of a task's next step. It takes a numeric task
 * id and a participant mapping, which may be given as a map or as JSON text. It then confirms that
 * the task exists and checks the caller's rights before delegating to the IWorkflowService
 * "assignNextParticipant" operation.
 */
package kd.bos.workflow.api;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;

public class AssignNextParticipantApiService extends AbstractWorkflowApiService {

    private static final String TASKID = "taskId";
    private static final String DYNPARTICIPANTS = "dynParticipants";

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {

        // Both keys must hold non-empty values. Otherwise the generic parameter error is returned
        // without the request being logged.
        if (!WfUtils.isEmptyString(params.get(TASKID))
                && !WfUtils.isEmptyString(params.get(DYNPARTICIPANTS))) {
            this.assertInServiceAndLog("assignNextParticipant", params);
            long taskId;
            Map<String, List<String>> dynParticipants;
            try {
                // A non-numeric taskId throws here and is reported by the catch below as a format
                // error.
                taskId = Long.parseLong(params.get(TASKID).toString());
                Object participants = params.get(DYNPARTICIPANTS);
                // A map is used as it arrives. Any other value is turned into text and parsed as a
                // JSON object, so both {"key":["id"]} objects and their string form are accepted.
                if (participants instanceof Map) {
                    dynParticipants = (Map<String, List<String>>) participants;
                } else {
                    String dynPartJson = String.valueOf(participants);
                    dynParticipants = (Map<String, List<String>>) JSON.parseObject(dynPartJson, Map.class);
                }
                // This check sits inside the same try block, so an exception thrown during the
                // existence lookup is also reported as a parameter-format error.
                if (!isTaskExist(taskId)) {
                    return ApiResult.fail(ResManager.loadKDString("任务不存在，请检查“taskId”是否正确。",
                            "AssignNextParticipantApiService_2", "bos-wf-engine", new Object[0]));
                }
            } catch (Exception e) {
                return ApiResult.fail(ResManager.loadKDString("参数格式错误，请检查。",
                        "AssignNextParticipantApiService_1", "bos-wf-engine", new Object[0]));
            }

            try {
                // The call is refused only when API permission checking is on, and the current
                // user is not a participant of the task, and the user also lacks the task-handler
                // permission. Any one of these conditions failing lets the call through.
                if (WfPermUtils.isNeedCheckApiPer("api_v1")
                        && !WfPermUtils.isTaskParticipant(taskId, RequestContext.get().getCurrUserId())
                        && !WfPermUtils.hasTaskHandlerPerm("api_v1")) {
                    return ApiResult.fail(ResManager.loadKDString("您没有“待办任务”的“处理”权限，且不是任务参与人，不能指定下一步参与人。",
                            "AssignNextParticipantApiService_3", "bos-wf-engine", new Object[0]));
                } else {
                    Object taskResult = this.invokeBOSService("IWorkflowService", "assignNextParticipant", taskId,
                            dynParticipants);
                    return ApiResult.success(taskResult);
                }
            } catch (KDException e) {
                // Service failures of type KDException are returned as an exception result rather
                // than a plain failure message.
                return ApiResult.ex(e);
            }
        } else {
            return ApiResult.fail(ResManager.loadKDString("参数错误，请检查。", "AssignNextParticipantApiService_0",
                    "bos-wf-engine", new Object[0]));
        }
    }

}
