/*
 * Handles an urge (reminder) request on a workflow process instance, either previewing who would
 * be reminded or actually sending the reminders. execute first calls findAssignInfosById, which
 * reads every participant row of the instance's tasks. It builds one map with a per-node entry
 * keyed by task definition id, plus summary keys for all handler names, the ids and names of
 * handlers other than the current user, the instance id and the shared-task flag. For "query" the
 * map is returned with a user-facing message. For "submit" an operation log is written, then one
 * message is sent per task and handler, a relation row is recorded for each, and a task-reminder
 * event may be raised. The taskRemindEventParams list is filled during the lookup and read later
 * by the send step.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityConstants;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.msg.WFMessageServiceHelper;
import kd.bos.workflow.engine.task.TaskEventTypeEnum;
import kd.bos.workflow.engine.task.TaskRemindEventParams;
import kd.bos.workflow.engine.task.TaskUtils;

/**
 * 任务催办
 */

public class TaskRemindersCmd implements Command<Map<String, Object>>, Serializable {
    /**
     * Resource project name passed to every ResManager.loadKDString call in this class.
     */
    private static final String BOS_WF_ENGINE = "bos-wf-engine";
    private static final long serialVersionUID = 1L;
    /**
     * Relation type stored by TaskUtils.insertRuleTaskRelationByTaskIdAndType for each reminded
     * task and user pair.
     */
    private static final String REMINDER = "reminder";
    // 流程实例id
    protected Long executionId = null;
    // 催办信息
    protected ILocaleString reminderMsg = null;
    /**
     * Only read by saveOperationLog, which attaches it to the log entry when it is not empty.
     */
    protected Long taskId = null;
    // 操作用户
    protected Long userId = null;
    /**
     * Selects the branch in execute: TYPEQUERY or TYPESUBMIT. Any other value makes execute run
     * the lookup and then return null.
     */
    protected String type = null;
    // type
    public static final String TYPEQUERY = "query";
    public static final String TYPESUBMIT = "submit";
    // assignInfo 默认key
    public static final String ALLUSERNAME = "allUserName";
    /**
     * ALLUSERNAME, these keys and DISPLAYTASK are summary entries stored in the same map as the
     * per-node entries. sendTextMessageOneByOne removes them before treating the remaining values
     * as node maps.
     */
    public static final String ALLUSERIDLIST = "allUserIdList";
    public static final String PROCINSTID = "procInstId";
    public static final String VALIDUSERNAME = "validUserName";
    /**
     * Maps to a Boolean that turns false once a task row was not marked displayable (a shared
     * task). It selects the shared-task messages.
     */
    private static final String DISPLAYTASK = "displayTask";

    /**
     * One entry per processed task row, filled by findAssignInfosById and serialized into the
     * reminder event by sendTextMessageOneByOne.
     */
    private List<TaskRemindEventParams> taskRemindEventParams = new ArrayList<>();

    private Log logger = LogFactory.getLog(this.getClass());

    /**
     * userId stays null here, so the message sender is the request user, and no task id is logged.
     */
    public TaskRemindersCmd(Long executionId, ILocaleString reminderMsg, String type) {
        this.executionId = executionId;
        this.reminderMsg = reminderMsg;
        this.type = type;
    }

    /**
     * Also records taskId on the operation log written on submit.
     */
    public TaskRemindersCmd(Long executionId, ILocaleString reminderMsg, String type, Long taskId) {
        this.executionId = executionId;
        this.reminderMsg = reminderMsg;
        this.type = type;
        this.taskId = taskId;
    }

    /**
     * The userId given here replaces the request user as message sender. Long.valueOf throws
     * NumberFormatException for a non-numeric string.
     */
    public TaskRemindersCmd(Long executionId, ILocaleString reminderMsg, String type, String userId) {
        this.executionId = executionId;
        this.reminderMsg = reminderMsg;
        this.type = type;
        this.userId = Long.valueOf(userId);
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        // 查询多任务待办处理人信息
        Map<String, Object> assignInfos = findAssignInfosById(commandContext);
        Map<String, Object> returnInfo = null;
        // On submit the log is written first, from the same assign info, before the send step
        // checks the reminder text and the handlers.
        if (TYPESUBMIT.equals(type)) {
            saveOperationLog(commandContext, assignInfos);
            returnInfo = sendTextMessageOneByOne(commandContext, assignInfos);
        } else if (TYPEQUERY.equals(type)) {
            // 查询当前节点处理人是否是自己
            returnInfo = assignInfos;
            // The query branch only adds a "message" entry to the lookup map. The message stays
            // null when at least one handler other than the current user exists, which tells the
            // caller the urge may go ahead.
            String allUserName = "";
            if (null != assignInfos.get(ALLUSERNAME)) {
                allUserName = assignInfos.get(ALLUSERNAME).toString();
            }
            List<Long> allUserIdList = (List<Long>) assignInfos.get(ALLUSERIDLIST);
            String message = null;
            if (WfUtils.isEmptyString(allUserName)) {
                // An empty name list with DISPLAYTASK false means a non-displayed task stopped the
                // scan before any handler name was collected. In that case the task is reported as
                // missing from the message-center to-do list; otherwise no handler or instance was
                // found.
                if (!(boolean) returnInfo.get(DISPLAYTASK)) {
                    message = String.format(ResManager.loadKDString("该任务不在消息中心的待办中，不能“%s”。请联系管理员处理。", "TaskRemindersCmd_6", BOS_WF_ENGINE,
                            new Object[0]), WfConfigurationUtil.getUrgeName());
                } else {
                    message = String.format(
                            ResManager.loadKDString("无处理人或者流程实例不存在，不能“%s”。", "TaskRemindersCmd_1", BOS_WF_ENGINE, new Object[0]),
                            WfConfigurationUtil.getUrgeName());
                }
            } else if (0 == allUserIdList.size()) {
                // Names were found but every handler is the current user, so nobody is left to
                // remind.
                message = String.format(ResManager.loadKDString("当前任务处理人是自己，不能“%s”。", "TaskRemindersCmd_2", BOS_WF_ENGINE, new Object[0]), WfConfigurationUtil.getUrgeName());
            }
            returnInfo.put("message", message);
        }
        return returnInfo;
    }

    /**
     * 查询多任务待办处理人信息
     */
    private Map<String, Object> findAssignInfosById(CommandContext commandContext) {
        String currentUserIdObj = RequestContext.get().getUserId();
        // Null when the request carries no user id. Then no handler counts as someone else, and
        // the id lists and validUserName stay empty.
        Long currentUserId = (WfUtils.isNotEmpty(currentUserIdObj)) ? Long.parseLong(currentUserIdObj) : null;
        Map<String, Object> assignInfo = new HashMap<>();
        Map<String, Object> assignInfoDetail = null;
        Map<String, Object> userInfo = null;
        Long procinstid = null;
        Long procdefid = null;
        String taskdefid = null;
        String entityname = null;
        String businesskey = null;
        Long starterid = null;
        List<Long> userIdList = null;
        List<Long> taskIdList = null;
        Long userId = null;
        Object userName = null;
        Object userNumber = null;
        String userIdShow = null;
        String entityNum = null;
        String billNo = null;
        StringBuilder userNameShow = new StringBuilder();
        StringBuilder allUserName = new StringBuilder();
        StringBuilder validUserName = new StringBuilder();
        List<Long> allUserIdList = new ArrayList<>();
        String entityNameSQL =
                WfMultiLangUtils.getGeneralLangSQL("wf_task", "a", "b", "fentityName", "fentityName", "entityname");
        // Reads one row per task and "participant"-type participant of the instance, with the
        // entity name in the request language taken from the localized task table. Rows are
        // ordered by instance id only, so rows of different nodes may interleave; the per-node map
        // below groups them.
        String sql = "SELECT c.fuserid,a.fprocinstid,a.ftaskdefid ,a.fprocdefid,a.fid ," + entityNameSQL
                + ",a.fbusinesskey ,a.fentitynumber,a.fbillno,a.fstarterid ,a.FISDISPLAY FROM t_wf_task a "
                + "INNER JOIN t_wf_task_l b on a.FID=b.FID "
                + "INNER JOIN t_wf_participant c ON a.fid = c.ftaskid "
                + "where a.fprocinstid=? and c.FTYPE = ? and b.FLOCALEID = ? ORDER BY a.FPROCINSTID";
        String algoKey = "ApprovalPageListPlugin.t_wf_task.findAssignIdsById";
        // Bound in order to the three placeholders: instance id, participant type and locale id.
        Object[] params = new Object[] {executionId, "participant", RequestContext.get().getLang().toString()};
        logger.debug("催办参数--sql：" + sql);
        logger.debug("催办参数--executionId：" + executionId);
        // Distinct handler ids, so each person appears once in allUserName and validUserName even
        // when holding several tasks.
        Set<Long> userIdSet = new HashSet<>();
        boolean isNotSamePerson = false;
        // 查询流程实例所有待办实例
        try (DataSet ds = DB.queryDataSet(algoKey, DBRoute.workflow, sql, params)) {
            //共享任务不允许进行催办
            boolean displayTask = true;
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                if (null == row) {
                    continue;
                }
                //共享任务不允许进行催办
                if(displayTask) {
                    // Once a row has FISDISPLAY other than "1", the flag stays false, and that row
                    // and every later row are skipped. Rows read before it remain in the result.
                    displayTask = "1".equals(row.get("FISDISPLAY"));
                }
                if(!displayTask){
                    //当前流程实例中存在共享任务,不做催办
                    continue;
                }
                // Created fresh for each row, then seeded from the node's stored builder, so the
                // node's display names accumulate across its rows, current user included. For
                // example, "Li," becomes "Li,Wang,".
                userNameShow = new StringBuilder();
                taskdefid = row.get("ftaskdefid").toString();
                // Per-node entry keyed by task definition id. The first row of a node creates new
                // lists; later rows reuse and extend the stored ones.
                assignInfoDetail = (Map<String, Object>)assignInfo.get(taskdefid);
                if (null != assignInfoDetail && !assignInfoDetail.isEmpty()) {
                    userIdList = (List<Long>)assignInfoDetail.get("userIdList");
                    taskIdList = (List<Long>)assignInfoDetail.get("taskIdList");
                    userNameShow.append(assignInfoDetail.get("returnDataUserName"));
                    userIdShow = (String)assignInfoDetail.get("returnDataUserId");
                } else {
                    assignInfoDetail = new HashMap<>();
                    userIdList = new ArrayList<>();
                    taskIdList = new ArrayList<>();
                    userIdShow = null;
                }

                if (null != row.get("fuserid")) {
                    // 待办处理人
                    userId = row.getLong("fuserid");
                    // returnDataUserId keeps only the first handler id seen for the node.
                    if (null == userIdShow && WfUtils.isNotEmpty(userId)) {
                        userIdShow = userId.toString();
                    }
                    userInfo = UserServiceHelper.getUserInfoByID(userId);
                    userName = userInfo.get("name");
                    userNumber = userInfo.get("number");
                    if (!WfUtils.isEmpty(userId)) {
                        userNameShow.append(userName).append(",");
                        // 相同人只显示一次
                        isNotSamePerson = userIdSet.add(userId);
                        if (isNotSamePerson) {
                            // A user without a name is shown as the job-number label followed by
                            // the user number.
                            if (WfUtils.isEmptyString(userName) && null != userNumber) {
                                allUserName.append(ResManager.loadKDString("工号_", "TaskRemindersCmd_3", BOS_WF_ENGINE, new Object[0]))
                                        .append(userNumber).append(",");
                            } else {
                                allUserName.append(userName).append(",");
                            }
                        }
                    }

                    // 待办处理人与查询人不是同一人,即催办 才需要发送消息
                    if (null != currentUserId && !currentUserId.equals(userId)) {
                        // 相同人只显示一次
                        if (isNotSamePerson) {
                            if (WfUtils.isEmptyString(userName)) {
                                validUserName
                                        .append(ResManager.loadKDString("工号_", "TaskRemindersCmd_3", BOS_WF_ENGINE, new Object[0]))
                                        .append(userNumber).append(",");
                            } else {
                                validUserName.append(userName).append(",");
                            }
                        }
                        if (null == userIdList) {
                            userIdList = new ArrayList<>();
                        }
                        if (null == taskIdList) {
                            taskIdList = new ArrayList<>();
                        }
                        // Reached only for handlers other than the current user. userIdList and
                        // taskIdList are appended together, so index i of one pairs with index i
                        // of the other in the send loop.
                        userIdList.add(userId);
                        if (null != row.get("fid")) {
                            taskIdList.add(Long.parseLong(row.get("fid").toString()));
                        }
                        // Unlike the name strings, this list receives the id once per task, so a
                        // handler with two tasks appears twice.
                        allUserIdList.add(userId);
                    }
                }
                // 获取其他值
                // 流程实例id
                if (null == procinstid || !procinstid.equals(row.get("fprocinstid"))) {
                    // Instance-level values are refreshed from each row in turn, so the stored
                    // values are those of the last processed row. fstarterid is cast to Long
                    // directly rather than parsed.
                    procinstid = Long.parseLong(row.get("fprocinstid").toString());
                }
                // 流程定义id
                if (null == procdefid || !procdefid.equals(row.get("fprocdefid"))) {
                    procdefid = Long.parseLong(row.get("fprocdefid").toString());
                }
                // 业务实体名称
                if (null == entityname || !entityname.equals(row.get("fentityname"))) {
                    entityname = row.get("fentityname").toString();
                }
                // 业务key
                if (null == businesskey || !businesskey.equals(row.get("fbusinesskey"))) {
                    businesskey = row.get("fbusinesskey").toString();
                }
                // 流程发起人
                if (null == starterid || !starterid.equals(row.get("fstarterid"))) {
                    starterid = (Long)row.get("fstarterid");
                }
                if (null == entityNum || !entityNum.equals(row.get("fentitynumber"))) {
                    entityNum = row.get("fentitynumber").toString();
                }
                if (null == billNo || !billNo.equals(row.get("fbillno"))) {
                    billNo = row.get("fbillno").toString();
                }
                if (null == assignInfoDetail) {
                    assignInfoDetail = new HashMap<>();
                }
                assignInfoDetail.put("taskdefinitionkey", taskdefid);
                assignInfoDetail.put("userIdList", userIdList);
                assignInfoDetail.put("taskIdList", taskIdList);
                // The builder object itself is stored, not a String. The next row of this node
                // appends its text into a new builder.
                assignInfoDetail.put("returnDataUserName", userNameShow);
                assignInfoDetail.put("returnDataUserId", userIdShow);
                assignInfoDetail.put("processInstanceId", procinstid);
                assignInfoDetail.put("processDefinitionId", procdefid);
                assignInfoDetail.put("entityname", entityname);
                assignInfoDetail.put("businesskey", businesskey);
                assignInfoDetail.put("starterid", starterid);
                // The node entry is re-put on every row. PROCINSTID is also set only here, so it
                // stays absent when every row was skipped.
                assignInfo.put(taskdefid, assignInfoDetail);
                assignInfo.put(PROCINSTID, procinstid);
                // One event entry per processed row, carrying the node's reminder user list as it
                // stands at that point.
                TaskRemindEventParams taskRemindEventParam = new TaskRemindEventParams();
                taskRemindEventParam.setTaskId(Long.parseLong(row.get("fid").toString()));
                taskRemindEventParam.setBillNo(billNo);
                taskRemindEventParam.setBusinessKey(businesskey);
                taskRemindEventParam.setEntityNumber(entityNum);
                taskRemindEventParam.setReminderUserIds(userIdList);
                taskRemindEventParams.add(taskRemindEventParam);
            }
            // 所有处理人name
            assignInfo.put(ALLUSERNAME, allUserName.toString());
            // 与当前用户不是同一人的处理人id
            assignInfo.put(ALLUSERIDLIST, allUserIdList);
            // 待办处理人与当前用户不是同一人的name
            assignInfo.put(VALIDUSERNAME, validUserName.toString());
            // The summary keys are written after the loop even when no row was read. ALLUSERNAME
            // is then empty, ALLUSERIDLIST is an empty list and DISPLAYTASK is true.
            assignInfo.put(DISPLAYTASK , displayTask);
        }
        logger.debug("催办查询结果--assignInfo：" + assignInfo);
        return assignInfo;
    }

    /**
     * 遍历待办逐个发送消息
     */
    private Map<String, Object> sendTextMessageOneByOne(CommandContext commandContext,
            Map<String, Object> assignInfos) {
        Map<String, Object> returnInfo = new HashMap<>();
        String showMsg = null;
        // An empty reminder text stops here with a prompt, before any message, relation row or
        // event.
        if (WfUtils.isEmpty(reminderMsg)) {
            showMsg = String.format(ResManager.loadKDString("请输入“%s”意见。", "TaskRemindersCmd_7", BOS_WF_ENGINE, new Object[0]),
                    WfConfigurationUtil.getUrgeName());
            returnInfo.put("showMsg", showMsg);
            return returnInfo;
        }
        // Four outcomes: names present with someone else to remind sends messages; names present
        // with only the current user reports the self case; no names with a shared task reports
        // the shared task; otherwise no handler or instance is reported.
        if (!WfUtils.isEmptyString(assignInfos.get(ALLUSERNAME))) {
            List<Long> allUserIdList = (List<Long>)assignInfos.get(ALLUSERIDLIST);
            if (0 != allUserIdList.size()) {
                String validUserName = assignInfos.get(VALIDUSERNAME).toString();
                // Drops the trailing comma from the joined names, so "Li,Wang," becomes "Li,Wang".
                showMsg = String.format(ResManager.loadKDString("已成功%1$s至%2$s。", "TaskRemindersCmd_4", BOS_WF_ENGINE, new Object[0]),
                        WfConfigurationUtil.getUrgeName(), validUserName.substring(0, validUserName.length() - 1));
                // 清除汇总信息，只保留各节点的处理人信息
                assignInfos.remove(ALLUSERNAME);
                assignInfos.remove(ALLUSERIDLIST);
                assignInfos.remove(VALIDUSERNAME);
                assignInfos.remove(PROCINSTID);
                assignInfos.remove(DISPLAYTASK);
                // Defaults to the request user and is replaced by the userId given to the
                // constructor when that is set.
                Long senderUserId = Long.parseLong(RequestContext.get().getUserId());
                if (!WfUtils.isEmpty(userId)) {
                    senderUserId = userId;
                }
                Map<String, Object> assignInfo = null;
                List<Long> userIdList;
                List<Long> taskIdList;
                if (WfUtils.isNotEmptyForMap(assignInfos)) {
                    Set<Map.Entry<String, Object>> entrySet = assignInfos.entrySet();
                    if (null != entrySet) {
                        for (Map.Entry<String, Object> entry : entrySet) {
                            assignInfo = (Map<String, Object>)entry.getValue();
                            userIdList = (List<Long>)assignInfo.get("userIdList");
                            taskIdList = (List<Long>)assignInfo.get("taskIdList");
                            logger.debug("催办userIds:" + userIdList.toString() + "; taskIdList: " + taskIdList);
                            if (0 != taskIdList.size()) {
                                int taskIdListSize = taskIdList.size();
                                Long taskId = null;
                                // Index i picks both the task and its handler from the two
                                // parallel lists, so each pair gets one message. For example,
                                // tasks [11, 12] with users [7, 8] send task 11 to user 7 and task
                                // 12 to user 8.
                                for (int i = 0; i < taskIdListSize; i++) {
                                    taskId = taskIdList.get(i);
                                    logger.debug(
                                        "kd.bos.workflow.engine.impl.cmd.task.TaskRemindersCmd.sendTextMessageOneByOne beginSendLinkMessage :"+i + " time;");
                                    // 催办发送消息
                                    WFMessageServiceHelper.sendLinkMessageForReminders(taskId, reminderMsg,
                                            Collections.singletonList(userIdList.get(i)), senderUserId);
                                    // After each message, a relation row of type "reminder" links
                                    // that task to that user.
                                    logger.debug(
                                        "kd.bos.workflow.engine.impl.cmd.task.TaskRemindersCmd.sendTextMessageOneByOne endSendLinkMessage and beginSaveRTRelation :"+i + " time;" +
                                            "taskId : " + taskId +"; userId : " + userIdList.get(i));
                                    // 插入关联关系数据
                                    TaskUtils.insertRuleTaskRelationByTaskIdAndType(commandContext, taskId,
                                            userIdList.get(i), REMINDER);
                                }
                            }
                        }
                    }
                    //催办完成，触发任务催办事件
                    if (commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
                        // The event fires only when the engine enables the event dispatcher. It
                        // carries every collected event entry, the reminder text and the sender,
                        // serialized as JSON, and runs in the same command context.
                        Map<String, Object> eventMap = new HashMap<>();
                        eventMap.put("taskRemindEventParams", taskRemindEventParams);
                        eventMap.put("reminderMsg", reminderMsg);
                        eventMap.put("senderUserId", senderUserId);
                        new EventTriggerCmd(TaskEventTypeEnum.TASK_REMINDER_EVENT.getCode(),
                            SerializationUtils.toJsonString(eventMap)).execute(commandContext);
                    }
                }
            } else {
                showMsg = String.format(ResManager.loadKDString("当前任务处理人是自己，不能“%s”。", "TaskRemindersCmd_2", BOS_WF_ENGINE,
                        new Object[0]), WfConfigurationUtil.getUrgeName());
            }
        } else if (!(boolean) assignInfos.get(DISPLAYTASK)) {
            // Reached when no names were collected and a non-displayed (shared) task stopped the
            // scan.
            showMsg = ResManager.loadKDString("共享任务不能进行催办。", "TaskRemindersCmd_8", BOS_WF_ENGINE, new Object[0]);
        } else {
            showMsg = String.format(
                ResManager.loadKDString("无处理人或者流程实例不存在，不能“%s”。", "TaskRemindersCmd_1", BOS_WF_ENGINE, new Object[0]),
                WfConfigurationUtil.getUrgeName());
        }
        returnInfo.put("showMsg", showMsg);
        return returnInfo;
    }

    /**
     * 保存催办日志
     */
    private void saveOperationLog(CommandContext commandContext, Map<String, Object> assignInfos) {
        // The lookup always puts this key, so it is a list here. A log is written only when
        // someone other than the current user is a handler and an instance id was found.
        List<Long> allUserIdList = (List<Long>)assignInfos.get(ALLUSERIDLIST);
        if (!allUserIdList.isEmpty()) {
            Object procInstIdStr = assignInfos.get(PROCINSTID);
            if (null != procInstIdStr) {
                Long procInstId = Long.parseLong(procInstIdStr.toString());
                // 添加催办日志
                OperationLogEntity operationLog = new OperationLogEntityImpl();
                // The timestamp comes from the engine clock rather than directly from the system
                // time.
                Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
                operationLog.setCreateDate(date);
                operationLog.setProcInstId(procInstId);
                if (WfUtils.isNotEmpty(taskId)) {
                    operationLog.setTaskId(taskId);
                }
                operationLog.setType(OperationLogEntityConstants.TYPE_REMINDERS);
                // The log owner is always the request user, even when the constructor supplied a
                // different sender.
                Long userId = Long.parseLong(RequestContext.get().getUserId());
                operationLog.setOwnerId(userId);
                operationLog.setOwner(WfUtils.findUserName(userId));
                // assigneeId
                StringBuilder sb = new StringBuilder();
                for (Long id : allUserIdList) {
                    sb.append(",").append(id);
                }
                // Ids are joined with a leading comma that substring(1) drops, so [101, 102] gives
                // "101,102". A handler with several tasks is repeated.
                operationLog.setAssigneeId(sb.substring(1));
                // assignee
                Object allUserName = assignInfos.get(ALLUSERNAME);
                if (WfUtils.isNotEmptyString(allUserName)) {
                    String userNames = allUserName.toString();
                    // 去掉最后的逗号
                    if (userNames.endsWith(",")) {
                        // allUserName lists every distinct handler, including the current user, so
                        // the logged names may include the requester while the logged ids do not.
                        userNames = userNames.substring(0, userNames.length() - 1);
                    }
                    operationLog.setAssignee(new LocaleString(userNames));
                }
                // 催办意见
                operationLog.setNOpinion(reminderMsg);
                // Stores the entry with the reminder text as its opinion.
                WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
            }
        }
    }

}
