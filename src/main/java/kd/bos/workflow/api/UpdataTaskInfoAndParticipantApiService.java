/*
 * Replaces the participants of a workflow task, resolving them from user numbers or user ids.
 * After the parameter and permission checks, the task is fetched through findTaskById and the
 * participant ids are built. Both are then passed to updateTaskInfoAndParticipant. userNumbers
 * takes precedence, and userIds is read only when userNumbers is absent or empty.
 */
package kd.bos.workflow.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.task.TaskInfo;

public class UpdataTaskInfoAndParticipantApiService extends AbstractWorkflowApiService {
    public static final Log logger = LogFactory.getLog(UpdataTaskInfoAndParticipantApiService.class);

    public UpdataTaskInfoAndParticipantApiService() {
    }

    public ApiResult doCustomService(Map<String, Object> paramHashMap) {
        // taskId must be present together with at least one of userIds and userNumbers.
        if (paramHashMap.get("taskId") != null && (paramHashMap.get("userIds") != null || paramHashMap.get("userNumbers") != null)) {
            this.assertInServiceAndLog("updataTaskInfoAndParticipant", paramHashMap);
            // getLong turns an unparsable taskId into 0 instead of failing.
            Long taskId = this.getLong(paramHashMap.get("taskId"));
            // Unlike the other task services, this checks the current request user as a
            // participant of type "participant"; no userId parameter is read.
            if (WfPermUtils.isNeedCheckApiPer("api_v1") && !WfPermUtils.isTaskParticipantByType(taskId, RequestContext.get().getCurrUserId(), "participant") && !WfPermUtils.hasTaskHandlerPerm("api_v1")) {
                return ApiResult.fail(ResManager.loadKDString("您没有“待办任务”的“处理”权限，且不是任务参与人，不能更改任务参与人。", "UpdataTaskInfoAndParticipantApiService_1", "bos-wf-engine"));
            } else {
                TaskInfo taskInfo = (TaskInfo)this.invokeBOSService("IWorkflowService", "findTaskById", new Object[]{taskId});
                if (taskInfo != null) {
                    // userNumbers is cast to a List, so a value of another type throws
                    // ClassCastException here.
                    List<Object> userNumbers = (List)paramHashMap.get("userNumbers");
                    List<Long> userIds = Collections.emptyList();
                    if (userNumbers != null && userNumbers.size() > 0) {
                        List<String> formatUserNumbers = new ArrayList(userNumbers.size());
                        Iterator userNumberIterator = userNumbers.iterator();


                        // collect distinct user numbers, accepting numeric or string values
                        while(userNumberIterator.hasNext()) {
                            Object userNumber = userNumberIterator.next();
                            // Integer and Long become their decimal strings, so 1001 and "1001"
                            // count as the same number. Other types, such as Double, are skipped
                            // without error.
                            if (userNumber instanceof Integer || userNumber instanceof Long) {
                                String formatUserNumber = String.valueOf(userNumber);
                                if (!formatUserNumbers.contains(formatUserNumber)) {
                                    formatUserNumbers.add(formatUserNumber);
                                }
                            } else if (userNumber instanceof String && !formatUserNumbers.contains(userNumber)) {
                                formatUserNumbers.add(userNumber.toString());
                            }
                        }

                        // If no usable number remains, userIds stays the empty list and an empty
                        // participant list is sent.
                        if (formatUserNumbers.size() > 0) {
                            userIds = this.getUserIdsByNumbers(formatUserNumbers);
                        }
                    } else {
                        // When user numbers are absent or empty, the supplied userIds list is used
                        // as given; its elements may be numbers or strings.
                        userIds = (List)paramHashMap.get("userIds");
                    }

                    List<Long> participantList = new ArrayList(((List)userIds).size());
                    Iterator userIdIterator = ((List)userIds).iterator();

                    while(userIdIterator.hasNext()) {
                        Object userId = userIdIterator.next();
                        // Each element is converted through its string form, so 5, 5L and "5" all
                        // become 5L. A non-numeric string throws NumberFormatException.
                        participantList.add(Long.valueOf(String.valueOf(userId)));
                    }

                    this.invokeBOSService("IWorkflowService", "updateTaskInfoAndParticipant", new Object[]{taskInfo, participantList});
                    return ApiResult.success("updataTaskInfoAndParticipant sucesss");
                } else {
                    // A task that findTaskById cannot find gets a fixed, non-localized failure
                    // message.
                    return ApiResult.fail("updataTaskInfoAndParticipant taskInfo is null");
                }
            }
        } else {
            return ApiResult.fail(ResManager.loadKDString("参数错误，请检查。", "UpdataTaskInfoAndParticipantApiService_0", "bos-wf-engine"));
        }
    }

    /**
     * Numbers are truncated by longValue, so 12.9 becomes 12. A string must parse as a long;
     * otherwise it yields 0, the same as null or any other type.
     */
    private Long getLong(Object obj) {
        if (obj == null) {
            return 0L;
        } else {
            logger.debug(obj.getClass().getName());
            if (obj instanceof Number) {
                return ((Number)obj).longValue();
            } else {
                if (obj instanceof String) {
                    try {
                        return Long.valueOf((String)obj);
                    } catch (Exception e) {
                        return 0L;
                    }
                }

                return 0L;
            }
        }
    }
}
