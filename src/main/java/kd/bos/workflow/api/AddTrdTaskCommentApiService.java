/*
 * Records an approval comment from a third-party source on a workflow task. It follows the
 * ordinary comment API: required-parameter check, logging, approver resolution from userNumber or
 * userId, and multilingual parsing of auditMessage and the optional resultName. Unlike that API,
 * user and task existence are not checked outside the permission block, auditTime is kept as a raw
 * long, and every exception from the permission checks and service calls is caught. The
 * ThirdCommentInfo from IWorkflowService createNewTrdComment is filled in and saved with
 * addTrdComment.
 */
package kd.bos.workflow.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.task.ThirdCommentInfo;

/*
 * 为任务添加第三方审批信息
 */
public class AddTrdTaskCommentApiService extends AbstractWorkflowApiService {
    /**
     * These are parameter keys. ADDTASKCOMMENT is the api name written to the log, and TERMINALWAY
     * is the fixed terminal source stored on the comment.
     */
    public static final String USERNUMBER = "userNumber";
    public static final String AUDITMESSAGE = "auditMessage";
    public static final String USERID = "userId";
    public static final String TASKID = "taskId";
    public static final String RESULTNUMBER = "resultNumber";
    public static final String RESULTNAME = "resultName";
    public static final String SUBACTIVITYNAME = "subactivityName";
    public static final String AUDITTIME = "auditTime";
    public static final String ADDTASKCOMMENT = "addTaskComment";
    public static final String TERMINALWAY = "api";

    @SuppressWarnings("unchecked")
    @Override
    public ApiResult doCustomService(Map<String, Object> map) {
        // 不为空的参数校验
        if ((map.get(USERID) == null && map.get(USERNUMBER) == null)
                || (map.get(TASKID) == null)
                || (map.get(RESULTNUMBER) == null)
                || (map.get(AUDITMESSAGE) == null) || (map.get(SUBACTIVITYNAME) == null)) {
            return ApiResult
                    .fail(ResManager.loadKDString("参数错误，请检查。", "AddTaskCommentApiService_0", "bos-wf-engine", new Object[0]));
        }

        // 入参统一记录
        assertInServiceAndLog(ADDTASKCOMMENT, map);
        
        // 审批人ID或审批人 编码，二选一
        Long userId = null;
        // userNumber takes priority over userId. An unknown number leaves userId null, and that is
        // rejected only when permission checks are on.
        if (map.get(USERNUMBER) != null) {
            String userNum = String.valueOf(map.get(USERNUMBER));
            userId = getUserIdByNumber(userNum);
        } else {
            userId = Long.valueOf(String.valueOf(map.get(USERID)));
        }
        // 任务id
        final Long taskId = Long.valueOf(String.valueOf(map.get(TASKID)));

        // 审批结果编码
        String resultNumber = (String)map.get(RESULTNUMBER);
        // 审批内容
        String subactivityName = (String)map.get(SUBACTIVITYNAME);
        // 审批意见
        ILocaleString auditMessageVal = null;
        if (map.get(AUDITMESSAGE) instanceof Map) {
            LinkedHashMap<String,String> auditMessage = (LinkedHashMap<String,String>)map.get(AUDITMESSAGE);
            auditMessageVal = LocaleString.fromMap(auditMessage);
        }else if (map.get(AUDITMESSAGE) instanceof String) {
            String auditMessage = (String)map.get(AUDITMESSAGE);
            auditMessageVal = WfUtils.getMultiLangValue(auditMessage);
        }
        // 审批结果名称
        ILocaleString auditResultName = null;
        // resultName is optional; a map or a string becomes a localized name, and anything else
        // leaves it null so it is not set.
        if (map.get(RESULTNAME) instanceof Map) {
            LinkedHashMap<String,String> resultNameVal = (LinkedHashMap<String,String>)map.get(RESULTNAME);
            auditResultName = LocaleString.fromMap(resultNameVal);
        }else if (map.get(RESULTNAME) instanceof String) {
            String resultNameVal = (String)map.get(RESULTNAME);
            auditResultName = WfUtils.getMultiLangValue(resultNameVal);
        }
        try {
            // With checks enabled, each of these ends in a failure result: a missing user, a user
            // who is not a participant, or a caller acting for another user without task handling
            // permission.
            if (WfPermUtils.isNeedCheckApiPer("api_v1")) {
                // 编码找不到对应人员时 userId 为空
                if (userId == null) {
                    return ApiResult.fail(ResManager.loadKDString("人员不存在，请检查。", "AddTaskCommentApiService_4", "bos-wf-engine", new Object[0]));
                }
                // 判断是否 有任务的处理权限、且是一个任务干系人的情况下才能操作审批意见。
                List<Long> taskIds = new ArrayList<Long>(1);
                taskIds.add(taskId);
                // 是任务干系人
                boolean isRelation = WfPermUtils.isTaskRelationship(taskIds, userId);
                if (!isRelation) {
                    return ApiResult.fail(ResManager.loadKDString("userId不是任务干系人。无权新增第三方任务审批信息。", "AddTrdTaskCommentApiService_0", "bos-wf-engine", new Object[0]));
                }
                // 是否是自己
                if (userId.longValue() != RequestContext.get().getCurrUserId()) {
                    // 如果不是自己，看是否有任务的处理权限
                    if (!WfPermUtils.hasTaskHandlerPerm("api_v1")) {
                        return ApiResult.fail(ResManager.loadKDString("您没有“待办任务”的“处理”权限，且不是任务干系人或非本人操作，不能新增第三方任务审批信息。", "AddTrdTaskCommentApiService_1", "bos-wf-engine", new Object[0]));
                    }
                }
            }
            ThirdCommentInfo thirdCommentInfo = (ThirdCommentInfo)invokeBOSService("IWorkflowService", "createNewTrdComment");
            // A null reply from createNewTrdComment returns a failure without saving anything.
            if (thirdCommentInfo != null) {
                // 审批人ID
                if (userId != null) {
                    thirdCommentInfo.setUserId(userId);
                }
                // 任务ID
                thirdCommentInfo.setTaskId(taskId);
                // 审批结果编码
                thirdCommentInfo.setResultNumber(resultNumber);
                // 审批时间，日期型时间戳
                if (map.get(AUDITTIME) != null) {
                    // auditTime is passed on as a long without conversion to Date, and nothing is
                    // set when it is absent.
                    Long auditTime = Long.valueOf(String.valueOf(map.get(AUDITTIME)));
                    thirdCommentInfo.setAuditTime(auditTime);
                }
                // 审批意见
                if (auditMessageVal != null) {
                    thirdCommentInfo.setAuditMessageLocale(auditMessageVal);
                }
                // 审批结果名称
                if (auditResultName != null) {
                    thirdCommentInfo.setResultNameLocale(auditResultName);
                }
                // 终端来源
                thirdCommentInfo.setTerminal(TERMINALWAY);
                // 审批内容
                thirdCommentInfo.setSubactivityName(subactivityName);
                // The record is saved only after every field is set, and the fixed success text
                // does not include the service's reply.
                invokeBOSService("IWorkflowService", "addTrdComment", thirdCommentInfo);
                return ApiResult.success("addTrdTaskComment sucesss");
            }
            return ApiResult.fail("addTrdTaskComment comment is null");
        } catch (Exception e) {
            // Every exception from this block becomes an error result, not only KDException,
            // including a bad auditTime format.
            return ApiResult.ex(e);
        }

    }
}
