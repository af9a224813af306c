/*
 * Records a comment that comes from an outside system against a workflow process, either as a new
 * row or by overwriting an existing one, and then rebuilds its attachment rows. execute first
 * fills task context from a running task, then from a historic task, and when neither is found it
 * copies the caller's own business fields through setInfosByNoTask. After that it fills user,
 * result, time, message, terminal and source fields, then saves the row, writes an operation log
 * and inserts one attachment row per map entry. getUserIdByNumber and getUserIdsByNumbers turn
 * user numbers into ids through a cached user query. execute always returns null.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.ThirdCommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.ThirdCommentEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.ThirdCommentEntityManager;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.task.Attachment;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.ThirdCommentInfo;

/**
 * 增加第三方系统评论
 */
public class AddTrdCommentEntityCmd implements Command<Attachment> {

    private static final String IDVARIABLE = "id";
    private static final String NUMBER = "number";
    private static final String BOSUSER = "bos_user";
    private ThirdCommentInfo thirdCommentInfo;
    /**
     * Picks update over insert in execute; when true it also deletes the comment's old attachments
     * before new ones are added.
     */
    private boolean update = Boolean.FALSE;


    public AddTrdCommentEntityCmd(ThirdCommentInfo thirdCommentInfo) {
        this.thirdCommentInfo = thirdCommentInfo;
    }

    public AddTrdCommentEntityCmd(ThirdCommentInfo thirdCommentInfo, boolean update) {
        this.thirdCommentInfo = thirdCommentInfo;
        this.update = update;
    }


    @Override
    public Attachment execute(CommandContext commandContext) {

        ThirdCommentEntityManager thirdCommentEntityManager = commandContext.getTrdCommentEntityManager();
        ThirdCommentEntity trdComment = new ThirdCommentEntityImpl();

        // 指定ID
        trdComment.setId(thirdCommentInfo.getId());

        // 指定流程实例id
        trdComment.setProcessInstanceId(thirdCommentInfo.getProcessInstanceId());
        // With no caller id a global id is generated, so the attachment rows below always have a
        // content id to point at in insert mode.
        if (WfUtils.isEmpty(trdComment.getId())){
            trdComment.setId(DBServiceHelper.genGlobalLongId());
        }
        // 修改操作
        if (update==true){
            trdComment = thirdCommentEntityManager.findById(thirdCommentInfo.getId());
        }

        // 设置任务相关信息
        Long taskId = thirdCommentInfo.getTaskId();
        trdComment.setTaskId(taskId);

        if (taskId != null) {

            // The running task is tried first and the historic task second; both return TaskInfo,
            // so the same fields are copied either way.
            TaskInfo task = commandContext.getTaskEntityManager().findById(taskId);
            if (task == null) {
                task = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
            }

            if (task != null) {
                trdComment.setProcessInstanceId(task.getProcessInstanceId());
                trdComment.setActivityId(task.getTaskDefinitionKey());
                // A group id already present is kept. Otherwise a subtask is grouped under its
                // parent: task 200 with parent 100 gets group "100", and task 100 with no parent
                // also gets "100".
                if(WfUtils.isEmpty(trdComment.getGroupId())){
                    if (WfUtils.isNotEmpty(task.getParentTaskId())) {
                        trdComment.setGroupId(String.valueOf(task.getParentTaskId()));
                    } else {
                        trdComment.setGroupId(taskId.toString());
                    }
                }
                trdComment.setBusinessKey(task.getBusinessKey());
                trdComment.setEntityNumber(task.getEntityNumber());
                // The step number is computed from the process instance of the task, not taken
                // from the caller.
                trdComment.setStep(thirdCommentEntityManager.calculateStep(task.getProcessInstanceId()));
                trdComment.setActivityName(task.getName());
            } else {
                setInfosByNoTask(trdComment);
            }
        } else {
            setInfosByNoTask(trdComment);
        }

        // 设置评论者信息
        Long userId = thirdCommentInfo.getUserId();
        String userNumber = thirdCommentInfo.getUserNum();
        // An explicit user id wins; a user number is used only when no id is given, and its lookup
        // may yield null, which leaves the user unset.
        if (StringUtils.isNotBlank(userId)) {
            trdComment.setUserId(userId);
        } else {
            if (StringUtils.isNotBlank(userNumber)) {
                userId = this.getUserIdByNumber(userNumber);
                trdComment.setUserId(userId);
            }
        }
        // Both checks matter: in update mode the loaded row may already hold a user while no new
        // id was given, and then the stored assignee name is left as it is.
        if (trdComment.getUserId() != null && WfUtils.isNotEmpty(userId)) {
            ILocaleString userserName = WfUtils.findUserName(userId);
            trdComment.setAssignee(userserName);
        }

        // 设置意见/评论结果/结果名称
        String resultNumber = thirdCommentInfo.getResultNumber();
        // Null result fields are skipped rather than cleared, so in update mode the stored values
        // stay.
        if (resultNumber != null) {
            trdComment.setResultNumber(resultNumber);
        }

        // 评论类型
        String decisiontype = thirdCommentInfo.getDecisiontype();
        if (decisiontype != null) {
            trdComment.setDecisionType(decisiontype);
        }

        String resultName = thirdCommentInfo.getResultName();
        ILocaleString resultNameLocal = thirdCommentInfo.getResultNameLocale();
        // The localized result name wins; a plain string is used only when no localized form is
        // given, and it is turned into a multi-language value first.
        if (resultNameLocal != null) {
            trdComment.setResultName(resultNameLocal);
        } else {
            if (StringUtils.isNotBlank(resultName)) {
                ILocaleString resultNameVal = WfUtils.getMultiLangValue(resultName);
                trdComment.setResultName(resultNameVal);
            }
        }

        // 评论时间
        Long auditTime = thirdCommentInfo.getAuditTime();
        // The audit time is taken as epoch milliseconds; without it the current time is used, and
        // this also happens in update mode.
        Date dateTime = new Date();
        if (auditTime != null) {
            dateTime = new Date(auditTime);
        }
        trdComment.setTime(dateTime);


        // 处理意见
        String auditMessage = thirdCommentInfo.getAuditMesssage();
        ILocaleString auditMessageLocale = thirdCommentInfo.getAuditMessageLocale();
        if (auditMessageLocale != null) {
            trdComment.setMessage(auditMessageLocale);
        } else {
            if (StringUtils.isNotBlank(auditMessage)) {
                ILocaleString auditMessageVal = WfUtils.getMultiLangValue(auditMessage);
                trdComment.setMessage(auditMessageVal);
            }
        }

        // 设置终端
        String terminal = thirdCommentInfo.getTerminal();
        if (StringUtils.isNotBlank(terminal)) {
            trdComment.setTerminalWay(terminal);
        } else {
            // With no terminal given, the API terminal constant is stored, so every saved comment
            // has a terminal value.
            trdComment.setTerminalWay(VariableConstants.TERMIAL_API);
        }

        // 小活动名称
        String subactivityName = thirdCommentInfo.getSubactivityName();
        if (StringUtils.isNotBlank(subactivityName)) {
            trdComment.setSubactivityname(subactivityName);
        }

        // 设置app,system
        String sourceApp = thirdCommentInfo.getSourceApp();
        if (StringUtils.isNotBlank(sourceApp)) {
            trdComment.setSourceApp(sourceApp);
        }
        String sourceSystem = thirdCommentInfo.getSourceSystem();
        if (StringUtils.isNotBlank(sourceSystem)) {
            trdComment.setSourceSystem(sourceSystem);
        }

        //设置type===suggestion
        trdComment.setType(CommentEntityImpl.TYPE_SUGGESTION);

        // 插入评论信息
        if (update == true){
            thirdCommentEntityManager.update(trdComment);
        } else {
            thirdCommentEntityManager.insert(trdComment);
        }


        // The log is written after the row is saved, so it reflects the final field values.
        WfOperationLogUtil.recordOperationLogFromComment(commandContext, trdComment, null, null);

        //处理附件
        if (update==true){
            // Every attachment whose content id is this comment's id is deleted. An update that
            // passes no attachment map therefore leaves the comment with none.
            QFilter taskIdQFilter = new QFilter("contentid","=",trdComment.getId());
            commandContext.getHistoricAttachmentEntityManager().deleteByFilters(new QFilter[]{taskIdQFilter});
        }

        // Each entry's key is stored as the attachment's url id and its value as the display name.
        // The process instance is read from the caller's info, not from the task found above.
        Map<Long, ILocaleString> attchments = thirdCommentInfo.getAttchments();
        if (attchments != null && !attchments.isEmpty()) {
            HistoricAttachmentEntityManager entityManager = commandContext.getHistoricAttachmentEntityManager();
            for (Map.Entry<Long, ILocaleString> attchment : attchments.entrySet()) {
                HistoricAttachmentEntity entity = entityManager.create();
                entity.setName(attchment.getValue());
                entity.setUrlId(attchment.getKey());
                entity.setContentId(trdComment.getId());
                entity.setType("comment");
                entity.setUserId(userId);
                entity.setTaskId(taskId);
                entity.setProcessInstanceId(thirdCommentInfo.getProcessInstanceId());
                entityManager.insert(entity);
            }
        }

        // No Attachment is built here; callers always receive null.
        return null;
    }

    /**
     * Fills context fields from the caller when no task is available. Each value is copied only
     * when it is non-blank, and the activity name prefers the localized form over wrapping the
     * plain string in a LocaleString.
     */
    private void setInfosByNoTask(ThirdCommentEntity trdComment) {
        //bizidentifykey
        String bizidentifykey = thirdCommentInfo.getBizidentifykey();
        if (StringUtils.isNotBlank(bizidentifykey)) {
            trdComment.setBizIdentifyKey(bizidentifykey);
        }

        //businesskey
        String businesskey = thirdCommentInfo.getBusinesskey();
        if (StringUtils.isNotBlank(businesskey)) {
            trdComment.setBusinessKey(businesskey);
        }

        //group
        String group = thirdCommentInfo.getGroup();
        if (StringUtils.isNotBlank(group)) {
            trdComment.setGroupId(group);
        }

        //activityName
        ILocaleString activityNameLocale = thirdCommentInfo.getActivityNameLocale();
        if (null != activityNameLocale) {
            trdComment.setActivityName(activityNameLocale);
        } else {
            String activityName = thirdCommentInfo.getActivityName();
            if (StringUtils.isNotBlank(activityName)) {
                activityNameLocale = new LocaleString(activityName);
                trdComment.setActivityName(activityNameLocale);
            }
        }
    }


    /**
     * 根据number查询用户id
     *
     * @param userNumber
     * @return 可能返回null，请判断
     */
    public Long getUserIdByNumber(String userNumber) {
        // A blank number returns null without querying. Otherwise only the first id found is
        // returned, and null is returned when no user matches.
        if (StringUtils.isNotBlank(userNumber)) {
            List<String> userNumbers = new ArrayList<>(1);
            userNumbers.add(userNumber);
            List<Long> userIds = getUserIdsByNumbers(userNumbers);
            if (userIds.isEmpty()) {
                return null;
            } else {
                return userIds.get(0);
            }
        }
        return null;
    }

    /**
     * 根据多个number查询多个用户id
     *
     * @param userNumbers
     * @return 可能返回空list，但不会返回null，请判断
     */

    public List<Long> getUserIdsByNumbers(List<String> userNumbers) {
        // A null list throws NullPointerException here, because size() is called before anything
        // else.
        List<Long> userIds = new ArrayList<>(userNumbers.size());
        QFilter numberFilter = new QFilter(NUMBER, "in", userNumbers);
        QFilter[] numberFilters = new QFilter[]{numberFilter};
        // Users are loaded from the cache with an "in" filter on number, selecting only the id
        // field. Null entries and blank ids are skipped, so the result can be shorter than the
        // input but is never null.
        Map<Object, DynamicObject> userMap = BusinessDataServiceHelper.loadFromCache(BOSUSER, IDVARIABLE, numberFilters);
        for (Map.Entry<Object, DynamicObject> userEntry : userMap.entrySet()) {
            DynamicObject userObject = userEntry.getValue();
            if (userObject != null) {
                Long userId = userObject.getLong(IDVARIABLE);
                if (StringUtils.isNotBlank(userId)) {
                    userIds.add(userId);
                }
            }
        }

        return userIds;
    }


}
