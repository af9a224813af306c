/*
 * Records an approval comment on a workflow task. It validates the required parameters, logs the
 * call, resolves the approver from userNumber or userId, and checks that both the user and the
 * task exist. When API permission checks are on, the approver must be a task participant, and if
 * the approver is not the caller, the caller also needs task handling permission. A Comment is
 * then obtained from IWorkflowService createNewComment, filled in, and saved through addComment.
 */
package kd.bos.workflow.api;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/*
 * 为某个任务添加审批信息
 */
public class AddTaskCommentApiService extends AbstractWorkflowApiService {
    public static final String USERNUMBER = "userNumber";
    public static final String AUDITMESSAGE = "auditMessage";

    @SuppressWarnings("unchecked")
    @Override
    public ApiResult doCustomService(Map<String, Object> map) {
        // 不为空的参数校验
        if ((map.get("userId") == null && map.get(USERNUMBER) == null)
                || (map.get("taskId") == null)
                || (map.get("resultNumber") == null)
                || (map.get(AUDITMESSAGE) == null) || (map.get("subactivityName") == null)) {
            return ApiResult
                    .fail(ResManager.loadKDString("参数错误，请检查。", "AddTaskCommentApiService_0", "bos-wf-engine", new Object[0]));
        }

        // 入参统一记录
        assertInServiceAndLog("addTaskComment", map);

        // 审批人ID或审批人 编码，二选一
        Long userId = null;
        // userNumber takes priority when both are given. A userId that does not parse as a long
        // throws NumberFormatException, because no try surrounds this step.
        if (map.get(USERNUMBER) != null) {
            String userNum = String.valueOf(map.get(USERNUMBER));
            userId = getUserIdByNumber(userNum);
        } else {
            userId = Long.valueOf(String.valueOf(map.get("userId")));
        }
        // 编码找不到对应人员时 userId 为空
        Map<String, Object> userInfo = userId == null ? null : UserServiceHelper.getUserInfoByID(userId);
        if (userId == null || WfUtils.isEmptyForMap(userInfo)) {
            return ApiResult.fail(ResManager.loadKDString("人员不存在，请检查。", "AddTaskCommentApiService_4", "bos-wf-engine", new Object[0]));
        }
        // 任务id
        final Long taskId = Long.valueOf(String.valueOf(map.get("taskId")));
        // 判断任务是否存在
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        // Existence is tested through the local WorkflowService's task service.
        boolean existStatus = wfService.getTaskService().getTaskExistStatus(taskId);
        if (!existStatus) {
            String tips = ResManager.loadKDString("任务不存在，请检查“taskId”是否正确。", "AddTaskCommentApiService_3", "bos-wf-engine", new Object[0]);
            return ApiResult.fail(tips);
        }

        // 审批结果编码
        String resultNumber = (String)map.get("resultNumber");
        // 审批内容
        String subactivityName = (String)map.get("subactivityName");
        // 审批意见
        ILocaleString auditMessageVal = null;
        // A language map becomes a LocaleString directly, and a plain string goes through
        // WfUtils.getMultiLangValue. Any other type leaves the message null, and it is then not
        // set on the comment.
        if (map.get(AUDITMESSAGE) instanceof Map) {
            LinkedHashMap<String,String> auditMessage = (LinkedHashMap<String,String>)map.get(AUDITMESSAGE);
            auditMessageVal = LocaleString.fromMap(auditMessage);
        }else if (map.get(AUDITMESSAGE) instanceof String) {
            String auditMessage = (String)map.get(AUDITMESSAGE);
            auditMessageVal = WfUtils.getMultiLangValue(auditMessage);
        }

        try {
            // The participant and caller checks run only when API permission checking is enabled.
            if (WfPermUtils.isNeedCheckApiPer("api_v1")) {
                // 判断是否是自己 或者 有任务的处理权限、且是一个任务干系人的情况下才能操作审批意见。
                List<Long> taskIds = new ArrayList<Long>(1);
                taskIds.add(taskId);
                // 是任务干系人
                boolean isRelation = WfPermUtils.isTaskRelationship(taskIds, userId);
                if (!isRelation) {
                    return ApiResult.fail(ResManager.loadKDString("userID不是任务干系人，不能新增任务审批信息。", "AddTaskCommentApiService_1", "bos-wf-engine", new Object[0]));
                }
                // 是否是自己
                if (userId.longValue() != RequestContext.get().getCurrUserId()) {
                    // 如果不是自己，看是否有任务的处理权限
                    if (!WfPermUtils.hasTaskHandlerPerm("api_v1")) {
                        return ApiResult.fail(ResManager.loadKDString("您没有“待办任务”的“处理”权限，且不是任务干系人或非本人操作，不能新增任务审批信息。", "AddTaskCommentApiService_2", "bos-wf-engine", new Object[0]));
                    }
                }
            }

            // The comment object is requested from the service without arguments and then filled
            // field by field; a null reply returns a failure without saving anything.
            Comment comment = (Comment)invokeBOSService("IWorkflowService", "createNewComment");
            if (comment != null) {
                // 审批人ID
                if (userId != null) {
                    comment.setUserId(userId);
                }
                // 任务ID
                comment.setTaskId(taskId);
                // 审批结果编码
                comment.setResultNumber(resultNumber);
                // 审批时间
                Date dateTime = null;
                // 审批时间，日期型时间戳
                if (map.get("auditTime") != null) {
                    // auditTime is read as epoch milliseconds; for example, 1000 gives one second
                    // after the epoch. When it is absent, the current server time is used.
                    Long editDateTime = Long.valueOf(String.valueOf(map.get("auditTime")));
                    dateTime = new Date(editDateTime);
                } else {
                    dateTime = new Date();
                }
                comment.setTime(dateTime);
                // 审批意见
                if (auditMessageVal != null) {
                    comment.setMessage(auditMessageVal);
                }
                // 终端来源
                comment.setTerminalWay("api");
                // 审批内容
                comment.setSubactivityname(subactivityName);
                // The comment is saved only after every field is set, and the success text is
                // fixed, so it does not carry the service's reply.
                invokeBOSService("IWorkflowService", "addComment", comment);
                return ApiResult.success("addTaskComment sucesss");
            }
            return ApiResult.fail("addTaskComment comment is null");
        } catch (KDException e) {
            // Only a KDException from the permission checks or the service calls becomes an error
            // result; other exceptions propagate.
            return ApiResult.ex(e);
        }

    }
}
