/*
 * Collects the approval comments of one activity in a process instance and hands them to a
 * node-type-specific processor that shapes them into ApprovalHistoryRecord lists. The constructor
 * first picks the processor from the type of the first historic activity instance. Unless the node
 * is a CallActivity, it then loads comment entities (plus third-party comments when configured),
 * gathers the user ids and task ids they mention, and fills a user-info map and a
 * latest-transfer-log map. Those two maps are the same instances handed to the processor through
 * SharedParameters, so they are filled after the processor is built. getApprovalRecords then
 * selects one of four processor views by the requested status.
 */
package kd.bos.workflow.engine.impl.flowchart;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.model.ApprovalHistoryRecord;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.util.FlowRecordUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.engine.task.TaskDelegateUtil;

/**
 * 审批记录查询服务
 */
public class ApprovalRecordsProcessHelper {
    /**
     * Read first as each user's name in initUserMap, with the plain NAME alias as fallback when it
     * is empty.
     */
    private static final String FTRUENAME = "FTRUENAME";
    private static final String FUSERNAMEFORMATTER = "fusernameformatter";
    private static final String ASSIGNORNAME = "assignorname";
    public static final String HICOMMENT = "T_WF_HICOMMENT";
    public static final String HICOMMENTMULTI = "T_WF_HICOMMENT_L";
    public static final String TRDHICOMMENT = "T_WF_TRDHICOMMENT";
    public static final String TRDHICOMMENTMULTI = "T_WF_TRDHICOMMENT_L";

    /**
     * Written into each record's source, telling third-party comments apart from ordinary ones.
     */
    public static final String THIRDSOURCE = "thirdComment";
    public static final String COMMENT = "comment";

    /**
     * State keys recognised by getTaskHandleState; the first five are matched ignoring case, the
     * last three exactly.
     */
    public static final String APPROVE = "approve";
    public static final String REJECT = "reject";
    public static final String TERMINATE = "terminate";
    public static final String HANDLED = "handled";
    public static final String DISMISSED = "dismissed";
    public static final String FREEZE = "freeze";//冻结
    public static final String MANUALSUSPENDED = "manualSuspended";//挂起
    public static final String CONVERTED = "converted";//转换

    private Log log = LogFactory.getLog(this.getClass());

    /**
     * Chooses which processor view getApprovalRecords returns; a null status makes that switch
     * throw NullPointerException.
     */
    private ApprovalRecordsStatus status;
    /**
     * Together with activityId, restricts which comments getRecordsInfo loads; procInstId is also
     * passed to the attachment lookup and to the processor's shared parameters.
     */
    private Long procInstId;
    private String activityId;
    /**
     * Only the first entry decides the processor type; for YunzhijiaTask all entries are scanned
     * for a non-cancelled sibling. The list must not be empty, since get(0) would throw.
     */
    private List<HistoricActivityInstanceEntity> actInstEntities;

    /**
     * Built before any data is loaded, because getRecordsInfo already calls its filter while
     * reading comments.
     */
    private IApprovalRecordsProcessor nodeProcessor;

    //存放需要整理的审批记录
    private List<IApprovalRecordItem> approvalRecords = new ArrayList<>();
    //userId与userName、avatar的映射
    private Map<Long, ApproverInfo> userMap = new HashMap<>();
    //最新的转办记录
    private Map<String, TaskHandleLogEntity> latestTransferLogMap = new HashMap<>();

    public ApprovalRecordsProcessHelper(ApprovalRecordsStatus status, Long procInstId, String activityId, List<HistoricActivityInstanceEntity> actInstEntities) {
        this.status = status;
        this.procInstId = procInstId;
        this.activityId = activityId;
        this.actInstEntities = actInstEntities;
        // The processor must exist before initData runs, since record loading consults
        // nodeProcessor.filter; for CallActivity nodes nothing is loaded and approvalRecords stays
        // empty.
        boolean needInitData = initNodeProcessor();
        if (needInitData)
            initData();
    }

    /**
     * Delegates to the processor with every collected record; each processor method receives the
     * same list, so the status only chooses the view, not what was loaded.
     */
    public List<ApprovalHistoryRecord> getApprovalRecords() {
        List<ApprovalHistoryRecord> result = null;
        switch (status) {
            case CURRENT: {
                result = nodeProcessor.getCurrentLatestRecords(approvalRecords);
                break;
            }
            case LATEST: {
                result = nodeProcessor.getLatestRecords(approvalRecords);
                break;
            }
            case HISTORY: {
                result = nodeProcessor.getHistoryRecords(approvalRecords);
                break;
            }
            case CURRENTHISTORY: {
                result = nodeProcessor.getCurrentHistoryRecords(approvalRecords);
                break;
            }
            default:
                return result;
        }
        return result;
    }

    /**
     * 根据实例id与节点id获取所有审批记录的信息，并多语化
     */
    @Deprecated
    private StringBuilder getRecordsInfoSql(String entityNumber, String table, String tableMulti) {
        StringBuilder sql = new StringBuilder("SELECT ");
        String masterTableAlias = "COM";
        String multiLangTableAlias = "COML";
        String activityNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "FACTIVITYNAME", "FACTIVITYNAME", "activityname");
        String subActivityNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "fsubactivityname", "fsubactivityname", "subactivityname");
        String assigneeSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "FASSIGNEE", "FASSIGNEE", "assignee");
        String messageSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "FMESSAGE", "FMESSAGE", "message");
        String resultNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "FRESULTNAME", "FRESULTNAME", "resultname");
        String usernNameFormatterSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, FUSERNAMEFORMATTER, FUSERNAMEFORMATTER, "usernameformatter");
        String assignorNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "ftrustname", ASSIGNORNAME, ASSIGNORNAME);

        sql.append("COM.FRICHTEXTMESSAGE,COM.FID,COM.FTYPE,COM.FTASKID,COM.FOWNERID,COM.FUSERID,COM.FACTIVITYID,COM.FDECISIONTYPE,COM.FTIME,COM.FGROUPID,COM.FBACKTOBACK,COM.FBIZIDENTIFYKEY,COM.FBUSINESSKEY,COM.FENTITYNUMBER,");
        sql.append(activityNameSQL).append(',').append(subActivityNameSQL).append(',').append(assigneeSQL).append(',').append(messageSQL).append(',')
                .append(usernNameFormatterSQL).append(',').append(assignorNameSQL).append(",").append(resultNameSQL);
        sql.append(" FROM ");
        sql.append(table).append(" COM ");
        sql.append("LEFT JOIN ");
        sql.append(tableMulti).append(" COML ON COM.FID = COML.FID AND COML.FLOCALEID = ?");
        sql.append("WHERE COM.FPROCINSTID = ? AND COM.FACTIVITYID = ? ");
        sql.append("AND (COM.FTYPE = ? OR COM.FTYPE = ? OR COM.FTYPE = ' ') ");
        sql.append("ORDER BY COM.FTIME DESC,COM.FUSERID;");
        return sql;
    }


    /**
     * Loads comment entities of this instance and activity, turns each into an
     * ApprovalHistoryRecord and keeps those the processor does not filter out. As side effects it
     * adds each record's user ids to userIds and maps each non-empty task id to the commenting
     * user in idMap, which initData later uses for the user lookup and the transfer-log lookup.
     */
    private List<IApprovalRecordItem> getRecordsInfo(Set<Long> userIds, Map<Long, Long> idMap, String entityNumber, String table, String tableMulti, String source) {
        List<IApprovalRecordItem> resultInfo = new ArrayList<>();
        // Only comments whose type is comment, suggestion or a single space are taken; results are
        // requested newest first, then by user id.
        QFilter qfs = new QFilter("processInstanceId", "=", procInstId)
                .and(new QFilter("activityId", "=", activityId))
                .and(new QFilter("type", "=", "comment").or("type", "=", "suggestion").or("type", "=", " "));
        String orderBy = "time desc,userId";
        List<CommentEntity> result;
        // The entity number picks the manager: third-party comments come from the trd comment
        // manager, everything else from the ordinary one.
        if ("wf_trdhicomment".equals(entityNumber)) {
            result = Context.getCommandContext().getTrdCommentEntityManager().findApprovalRecordByAuth(qfs.toArray(), orderBy);
        } else {
            result = Context.getCommandContext().getCommentEntityManager().findApprovalRecordByAuth(qfs.toArray(), orderBy);
        }
        // A null result from the manager is treated as no comments.
        List<CommentEntity> commentEntities = Optional.ofNullable(result).orElseGet(ArrayList::new);
        ApprovalHistoryRecord record = null;
        for (CommentEntity comment : commentEntities) {
            Optional<CommentEntity> commentGetter = Optional.of(comment);
            Long taskId = commentGetter.map(Comment::getTaskId).orElseGet(() -> 0L);
            Long userId = commentGetter.map(Comment::getUserId).orElseGet(() -> 0L);
            String billId = commentGetter.map(CommentEntity::getBusinessKey).orElseGet(() -> "");
            Long businesskey = 0L;
            // Only an all-digit business key is kept: "12345" becomes 12345, while "B-1" or an
            // empty key stays 0. A digit string beyond the long range would make Long.valueOf
            // throw NumberFormatException.
            if (billId.matches("^\\d+$")) {
                businesskey = Long.valueOf(billId);
            }
            String entitynumber = comment.getEntityNumber();

            record = new ApprovalHistoryRecord();
            record.setCommentId(String.valueOf(commentGetter.map(Comment::getId).orElseGet(() -> 0L)));
            record.setTaskId(String.valueOf(commentGetter.map(Comment::getTaskId).orElseGet(() -> 0L)));
            record.setUserId(userId);
            if (comment instanceof CommentEntityImpl) {
                record.setAvatar(((CommentEntityImpl) comment).getAvatar());
            }
            record.setBusinessKey(String.valueOf(businesskey));
            record.setEntityNumber(entitynumber);
            if (WfUtils.isNotEmpty(userId)) {
                record.setUserStr(String.valueOf(userId));
            }
            record.setActivityId(comment.getActivityId());
            record.setActivityName(comment.getActivityName());
            record.setSubactivityname(comment.getSubactivityname());
            // 审批意见存在富文本的情况
            String richTextMessage = comment.getRichTextMessage();
            if (WfUtils.isNotEmpty(richTextMessage)) {
                record.setMessage(richTextMessage);
            } else {
                record.setMessage(comment.getMessage());
            }
            String signature = comment.getSignature();
            if (WfUtils.isNotEmpty(signature)) {
                record.setSignature(signature);
            }
            // Attachment ids go into the record's state field and the attachment list into
            // attachments; a null or empty lookup result leaves both unset.
            Map<String, Object> attachmentInfo = FlowRecordUtil.getProcessAttachmentInfo(procInstId, taskId, record.getCommentId());
            if (attachmentInfo != null && !attachmentInfo.isEmpty()) {
                record.setState((String) attachmentInfo.get("attachmentIds"));
                record.setAttachments((List) attachmentInfo.get("attachments"));
            }
            record.setDecisionType(comment.getDecisionType());
            record.setResult(comment.getResultName());
            record.setType(comment.getType());
            record.setSource(source);
            record.setScene("workflow");
            Date recordTime = comment.getTime();
            if (recordTime != null) {
                record.setTime(WfUtils.parseToUserZoneDateString(recordTime));
            }
            record.setGroupId(comment.getGroupId());
            // Comments without a group id are grouped by their own task id, so task 42 gives group
            // "42".
            if (WfUtils.isEmpty(record.getGroupId())) {
                record.setGroupId(String.valueOf(taskId));
            }

            record.setBackToBack(commentGetter.map(CommentEntity::getBackToBack).orElseGet(() -> Boolean.FALSE));
            // The comment's name formatter, or an empty LocaleString when absent, shapes the
            // assignee display name.
            String userNameFormatter = commentGetter.map(CommentEntity::getUserNameFormatter).orElseGet(LocaleString::new).toString();
            String assignee = ParticipantHelper.getUserName(comment.getAssignee(), userNameFormatter);
            //代理，审批人：被代理，被代理人：代理人
            Long ownerId = comment.getOwnerId();
            DynamicObject hiparticipant = null;
            // The owner's historic participant row for this task supplies the formatter for the
            // assignor name; only the first match is used, and no match leaves an empty formatter.
            List<HistoricIdentityLinkEntity> entitys = Context.getCommandContext().getHistoricIdentityLinkEntityManager()
                    .findParticipantsByTaskIdAndUserId(taskId, ownerId, null, "usernameformatter");
            if (WfUtils.isNotEmptyForCollection(entitys)) {
                hiparticipant = entitys.get(0).getDynamicObject();
            }
            ILocaleString assignorNameFormat = new LocaleString();
            if (hiparticipant != null) {
                assignorNameFormat = hiparticipant.getLocaleString("usernameformatter");
            }
            String assignorName = ParticipantHelper.getUserName(commentGetter.map(CommentEntity::getAssignorName).orElseGet(LocaleString::new).toString(), assignorNameFormat);
            // Only when an owner exists and both names resolved is the assignee rewritten into the
            // delegate form; otherwise the plain assignee name stays.
            if (!WfUtils.isEmpty(ownerId) && !WfUtils.isEmpty(assignorName) && !WfUtils.isEmpty(assignee)) {
                assignee = TaskDelegateUtil.getDelegateAssigneeName(assignorName, assignee, "replace");
            }
            record.setAssignee(assignee);
            record.setBizIdentifyKey(comment.getBizIdentifyKey());

            userIds.add(record.getUserId());
            userIds.add(record.getOwnerId());
            // A task id of 0 from a missing value is not mapped; a later comment on the same task
            // overwrites the user stored for it.
            if (WfUtils.isNotEmpty(taskId)) {
                idMap.put(taskId, record.getUserId());
            }
            log.debug("ApprovalRecordsProcessHelper.getRecordsInfo:" + record.toString());
            // The processor sees the records kept so far and returns true to drop the current one,
            // letting it skip records per node type.
            if (!nodeProcessor.filter(resultInfo, record)) {
                resultInfo.add(record);
            }
        }
        return resultInfo;
    }

    /**
     * Orders approvalRecords oldest first by parsing each time string with the pattern yyyy-MM-dd
     * HH:mm:ss; a record one second later sorts after the earlier one.
     */
    private void sortApprovalRecords() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        approvalRecords.sort(new Comparator<IApprovalRecordItem>() {
            @Override
            public int compare(IApprovalRecordItem iApprovalRecordItemBefore, IApprovalRecordItem iApprovalRecordItemAfter) {
                String beforeRecord = iApprovalRecordItemBefore.getTime();
                String afterRecord = iApprovalRecordItemAfter.getTime();
                try {
                    long beforeRecordTime = sdf.parse(beforeRecord).getTime();
                    long afterRecordTime = sdf.parse(afterRecord).getTime();
                    if (beforeRecordTime > afterRecordTime) {
                        return 1;
                    } else if (beforeRecordTime < afterRecordTime) {
                        return -1;
                    } else {
                        return 0;
                    }
                } catch (ParseException e) {
                    log.error(WfUtils.getExceptionStacktrace(e));
                    return 0;
                }
            }
        });
    }

    /**
     * 初始化审批记录
     */
    private void initData() {
        // Ordinary comments are loaded first; third-party comments are appended only when the
        // configuration enables them, and only a non-empty third-party list triggers a resort, so
        // without it the records keep the query's newest-first order.
        Set<Long> userIds = new HashSet<>();
        Map<Long, Long> idMap = new HashMap<>();
        List<IApprovalRecordItem> resultInfo = getRecordsInfo(userIds, idMap, "wf_hicomment", HICOMMENT, HICOMMENTMULTI, COMMENT);
        approvalRecords.addAll(resultInfo);
        Boolean showTrdApprovalRecord = WfConfigurationUtil.showTrdApprovalRecord();
        if (showTrdApprovalRecord) {
            List<IApprovalRecordItem> trdResultInfo = getRecordsInfo(userIds, idMap, "wf_trdhicomment", TRDHICOMMENT, TRDHICOMMENTMULTI, THIRDSOURCE);
            if (CollectionUtils.isNotEmpty(trdResultInfo)) {
                approvalRecords.addAll(trdResultInfo);
                sortApprovalRecords();
            }
        }
        // Both lookups run after all comments are read so that the collected ids cover ordinary
        // and third-party records; they fill the maps shared with the processor.
        initUserMap(userIds);
        initLatestTransferLog(Context.getCommandContext(), idMap, latestTransferLogMap);
    }

    /**
     * 根据UserId Names中的id获取用户的名称与头像地址，构造成userMap。
     */
    private void initUserMap(Set<Long> userIds) {
        // Builds an IN list of the non-empty ids and reads each user's name, number, open id and
        // avatar in the request language into userMap.
        if (userIds.isEmpty()) {
            return;
        }
        StringBuffer ids = new StringBuffer("(");
        for (Long id : userIds) {
            if (WfUtils.isEmpty(id)) {
                continue;
            }
            ids.append(id).append(',');
        }
        // Drops the trailing comma: ids 5 and 7 give "(5,7,", then "(5,7" and finally "(5,7)".
        int size = ids.length() - 1;
        if (ids.lastIndexOf(",") == size) {
            ids.deleteCharAt(size);
        }
        ids.append(')');
        // If every id was skipped the list is just "()", length 2, so no query is sent.
        if (ids.length() < 3) {
            return;
        }
        StringBuilder sql = new StringBuilder();
        String trueNameSQL = WfMultiLangUtils.getGeneralLangSQL("bos_user", "U", "UL", FTRUENAME, FTRUENAME, "name");
        sql.append("SELECT U.FID,U.FNUMBER,U.FOPENID,U.FAVATAR,U.FTRUENAME NAME,").append(trueNameSQL).append(" FROM T_SEC_USER U ");
        sql.append("LEFT JOIN T_SEC_USER_L UL ON U.FID = UL.FID AND UL.FLOCALEID = ? ");
        sql.append("WHERE U.FID IN ").append(ids);
        String lang = RequestContext.get().getLang().toString();
        try (DataSet ds = DB.queryDataSet("wf.engine.getUserInformation", DBRoute.main, sql.toString(), new Object[]{lang})) {
            for (Iterator<Row> rows = ds.iterator(); rows.hasNext(); ) {
                Row row = rows.next();
                Long userId = row.getLong("FID");
                String name = row.getString(FTRUENAME);
                // The name falls back from the FTRUENAME column to the NAME alias, then goes with
                // the id and number through WfUtils.getUserNameForFinal to get the name stored in
                // userMap.
                if (WfUtils.isEmpty(name)) {
                    name = row.getString("NAME");
                }
                String number = row.getString("FNUMBER");
                name = WfUtils.getUserNameForFinal(userId, name, number);
                userMap.put(row.getLong("FID"), new ApproverInfo(userId, row.getString("FAVATAR"), name, row.getString("FOPENID")));
            }
        }
    }

    /**
     * 根据节点类型初始化节点审批记录处理器，返回是否需要加载审批记录
     */
    private boolean initNodeProcessor() {
        // Chooses the processor by the activity type of the first historic activity instance and
        // returns false only for CallActivity.
        boolean needInitData = true;
        HistoricActivityInstanceEntity entity = actInstEntities.get(0);
        // The shared parameters receive userMap and latestTransferLogMap while still empty;
        // initData fills those same map instances later.
        SharedParameters parameters = new SharedParameters(procInstId, activityId, userMap, latestTransferLogMap);
        switch (entity.getActivityType()) {
            case "YunzhijiaTask": {
                Boolean isCancel = Boolean.TRUE;
                // isCancel stays true unless some entry, the first one included, has a non-empty
                // parent task id equal to the first entry's and an execution type other than
                // cancel; with parents 9 and 9 and types cancel and complete it becomes false.
                for (HistoricActivityInstanceEntity act : actInstEntities) {
                    if (WfUtils.isNotEmpty(act.getParentTaskId()) &&
                            act.getParentTaskId().equals(entity.getParentTaskId()) &&
                            !"cancel".equals(act.getExecutionType())) {
                        isCancel = Boolean.FALSE;
                    }
                }
                parameters.setIsCancel(isCancel);
                nodeProcessor = new YunzhijiaNodeProcessor(parameters);
                break;
            }
            case "SSCApprove":
                nodeProcessor = new SSCApproveNodeProcessor(parameters);
                break;
            case "CallActivity":
                //子流程节点不加载审批记录
                needInitData = false;
                nodeProcessor = new CallActivityNodeProcessor(parameters);
                break;
            case "RPATask":
                nodeProcessor = new RPANodeProcessor(parameters);
                break;
            default:
                nodeProcessor = new CommonNodeProcessor(parameters);
                break;
        }
        return needInitData;
    }

    /**
     * 获取流程最新的转办记录
     */
    private void initLatestTransferLog(CommandContext commandContext, Map<Long, Long> idMap, Map<String, TaskHandleLogEntity> latestTransferLogMap) {
        // With no task ids there is nothing to look up and the shared map stays empty.
        if (idMap == null || idMap.isEmpty()) {
            log.debug("TaskIds is empty!");
            return;
        }
        Map<String, TaskHandleLogEntity> ret = Context.getCommandContext().getTaskHandleLogEntityManager().getTasksLatestTransferLogs(idMap);
        // Merged into the map held by the processor's shared parameters rather than replacing it.
        latestTransferLogMap.putAll(ret);
    }

    /**
     * 获取任务处理状态
     */
    public static String getTaskHandleState(String state) {
        // Maps a handle state to its localized label; approve, reject, terminate, handled and
        // dismissed match in any case, so APPROVE works, while freeze, manualSuspended and
        // converted must match exactly. Unknown or null states return null.
        String handleState = null;
        if (APPROVE.equalsIgnoreCase(state)) {
            handleState = ResManager.loadKDString("已同意", "ApprovalRecordsProcessHelper_1", "bos-wf-engine");
        } else if (REJECT.equalsIgnoreCase(state)) {
            handleState = ResManager.loadKDString("已驳回", "ApprovalRecordsProcessHelper_2", "bos-wf-engine");
        } else if (TERMINATE.equalsIgnoreCase(state)) {
            handleState = ResManager.loadKDString("已终止", "ApprovalRecordsProcessHelper_3", "bos-wf-engine");
        } else if (HANDLED.equalsIgnoreCase(state)) {
            handleState = ResManager.loadKDString("已处理", "ApprovalRecordsProcessHelper_4", "bos-wf-engine");
        } else if (DISMISSED.equalsIgnoreCase(state)) {
            handleState = ResManager.loadKDString("被驳回", "ApprovalRecordsProcessHelper_5", "bos-wf-engine");
        } else if (FREEZE.equals(state)) {
            handleState = ResManager.loadKDString("已冻结", "ApprovalRecordsProcessHelper_6", "bos-wf-engine");
        } else if (MANUALSUSPENDED.equals(state)) {
            handleState = ResManager.loadKDString("已挂起", "ApprovalRecordsProcessHelper_7", "bos-wf-engine");
        } else if (CONVERTED.equals(state)) {
            handleState = ResManager.loadKDString("已转换", "ApprovalRecordsProcessHelper_8", "bos-wf-engine");
        }
        return handleState;
    }

}
