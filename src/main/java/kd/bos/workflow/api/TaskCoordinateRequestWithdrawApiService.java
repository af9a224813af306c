/*
 * Validates a request to withdraw coordinate (assist) requests on a workflow task, then forwards
 * it to the workflow service's taskCoordinateRequestWithdraw operation. Parsing, the task lookup,
 * the participant check and the permission check each return ApiResult.fail with a localized
 * message instead of throwing. Only a KDException from the final invocation is turned into
 * ApiResult.ex. Each listed coordinator is checked against the task's participant info before
 * anything is invoked.
 */
package kd.bos.workflow.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class TaskCoordinateRequestWithdrawApiService extends AbstractWorkflowApiService {

    public ApiResult doCustomService(Map<String, Object> params) {
        // taskId is the only mandatory parameter here; coordinaterId and userId are optional.
        if (WfUtils.isEmptyString(params.get("taskId"))) {
            return ApiResult.fail(ResManager.loadKDString("参数错误，请检查。", "TaskCoordinateRequestWithdrawAPIService_1", "bos-wf-engine"));
        }

        this.assertInServiceAndLog("taskCoordinateRequestWithdraw", params);
        Long taskId = 0L;
        List<Long> coordinaterIds = new ArrayList();
        Long userid = 0L;
        try {
            if (!WfUtils.isEmptyString(params.get("coordinaterId"))) {
                // Spaces are stripped before splitting, so " 1, 2" yields [1, 2]. A non-numeric
                // entry makes parseLong throw, which the outer catch reports as a parameter format
                // error.
                String[] arrs = params.get("coordinaterId").toString().replace(" ", "").split(",");
                coordinaterIds = Stream.of(arrs).map(userId -> {
                    return Long.parseLong(userId);
                }).collect(Collectors.toList());
            }

            taskId = Long.parseLong(params.get("taskId").toString());
            if (params.get("userId") != null) {
                userid = Long.parseLong(params.get("userId").toString());
            }

            // Falls back to the current request user when WfUtils.isEmpty judges the parsed or
            // default id empty.
            if (WfUtils.isEmpty(userid)) {
                userid = RequestContext.get().getCurrUserId();
            }

            // Any exception inside this block, from the lookup or from the participant checks, is
            // reported as a taskId resolution error rather than the outer format error.
            try {
                // The task is loaded from wf_hitaskinst, and its endtime field is reused below to
                // decide whether coordinator entries are still open.
                DynamicObject taskInfo = BusinessDataServiceHelper.loadSingle(taskId, "wf_hitaskinst");
                if (taskInfo == null) {
                    return ApiResult.fail(ResManager.loadKDString("任务不存在，请检查“taskId”是否正确。", "TaskCoordinateRequestWithdrawApiService_3", "bos-wf-engine"));
                }

                boolean isRelation = WfPermUtils.isTaskParticipant(taskId, userid);
                if (!isRelation) {
                    return ApiResult.fail(String.format(ResManager.loadKDString("userId不是任务的参与人，不能撤销协办任务。", "TaskCoordinateRequestWithdrawApiService_8", "bos-wf-engine")));
                }

                // When API permission checking is on, acting for a user other than the current one
                // also needs the task-handler permission. Acting as oneself skips this check.
                if (WfPermUtils.isNeedCheckApiPer("api_v1") && userid != RequestContext.get().getCurrUserId() && !WfPermUtils.hasTaskHandlerPerm("api_v1")) {
                    return ApiResult.fail(ResManager.loadKDString("您没有“待办任务”的“处理”权限，且不是任务参与人，不能撤销协办任务。", "TaskCoordinateRequestWithdrawApiService_7", "bos-wf-engine"));
                }

                TaskService taskService = ServiceFactory.getService(WorkflowService.class).getTaskService();
                if (CollectionUtils.isNotEmpty(coordinaterIds)) {
                    Iterator coordinaterIterator = coordinaterIds.iterator();


                    while(coordinaterIterator.hasNext()) {
                        // Each listed id must map to a non-empty participant record of type
                        // coordinate, and the task must have no endtime. The first id that fails
                        // ends the request with a fail result, so nothing is withdrawn for the
                        // earlier ids either.
                        Long userId = (Long)coordinaterIterator.next();
                        Map<String, Object> participantInfo = taskService.getParticipantInfoByTaskIdAndUserId(taskId, userId);
                        // every given user must be an open coordinate participant of the task
                        if (!MapUtils.isEmpty(participantInfo) && "coordinate".equals(participantInfo.get("mapKeyForIdentityLinkType")) && taskInfo.get("endtime") == null) {
                            continue;
                        }

                        return ApiResult.fail(ResManager.loadKDString("请检查参数coordinaterId是否正确，传入的coordinaterId中可能包含非协办人员或已处理的协办任务。", "TaskCoordinateRequestWithdrawApiService_4", "bos-wf-engine"));
                    }
                }
            } catch (Exception e) {
                return ApiResult.fail(ResManager.loadKDString("taskId解析节点信息出错，请检查taskId是否正确。", "TaskCoordinateRequestWithdrawApiService_5", "bos-wf-engine"));
            }
        } catch (Exception e) {
            return ApiResult.fail(ResManager.loadKDString("参数格式错误，请检查。", "TaskCoordinateRequestWithdrawApiService_6", "bos-wf-engine"));
        }

        try {
            // Reached only after all checks pass. The remote call receives its arguments in the
            // order taskId, coordinator ids, acting user; an empty coordinator list is passed as
            // is.
            Object ret = this.invokeBOSService("IWorkflowService", "taskCoordinateRequestWithdraw", new Object[]{taskId, coordinaterIds, userid});
            return ApiResult.success(ret);
        } catch (KDException e) {
            return ApiResult.ex(e);
        }
    }
}
