/*
 * Writes and reads the detailed workflow log (entity "wf_detaillog"), but records rows only for
 * processes whose type is NoCodeFlow. Rows are recorded from a handling comment, from a task
 * handle log, or from a log built by the caller; each path finds the process type and the entity
 * and activity details from the running task, then the historic task, then the historic process
 * instance. getDetailLogList builds raw SQL that joins the multi-language table for the request
 * language, then fills in process names by process definition id. updateErrorMessage writes to an
 * existing row for the instance and activity, or falls back to recordDetailLog to create one.
 */
package kd.bos.workflow.engine.impl.persistence.entity.detaillog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.identity.UserInfo;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.task.processassistant.ProcessAssistantUtil;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.DetailLogsByTaskIdMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * <p>流程详细日志服务实现类
 */
public class DetailLogEntityManagerImpl extends AbstractEntityManager<DetailLogEntity> implements DetailLogEntityManager {

    /**
     * Static logger that only updateErrorMessage uses; recordOperationType and recordDetailLog
     * write to logger instead.
     */
    private static Log log = LogFactory.getLog(DetailLogEntityManagerImpl.class);

    public DetailLogEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    /**
     * Passed to getList in findDetailLogsByTaskId together with a parameter map that holds the
     * same taskid and type values as the query filters.
     */
    protected CachedEntityMatcher<DetailLogEntity> detailLogsByTaskIdMatcher = new DetailLogsByTaskIdMatcher();

    @Override
    public String getEntityName() {
        // Entity number used by the generic query helpers; getDetailLogList and updateErrorMessage
        // also spell out "wf_detaillog" themselves, so a rename has to reach those places too.
        return "wf_detaillog";
    }

    @Override
    public Class<? extends DetailLogEntity> getManagedEntityClass() {
        return DetailLogEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
		 // Every name below needs its own "%s": String.format throws if there are fewer arguments
		 // than placeholders, and silently ignores any extra arguments, so a new field must be
		 // added in both places.
		 return String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s",
			 "taskid",
			 "businesskey",
			 "entitynumber",
			 "nodebusinesskey",
			 "nodeentitynumber",
			 "entityname",
			 "procdefid",
			 "procinstid",
			 "subprocessinstanceid",
			 "billno",
			 "activityid",
			 "activityname",
			 "subactivityname",
			 "rejectactivityid",
			 "rejectactivityname",
			 "category",
			 "currentsubject",
			 "startid",
			 "startname",
			 "startavatar",
			 "ownerid",
			 "owner",
			 "owneravatar",
			 "assigneeid",
			 "assignee",
			 "assigneeavatar",
			 "decisiontype",
			 "executiontype",
			 "resultnumber",
			 "resultname",
			 "handlestate",
			 "opinion",
			 "groupid",
			 "terminalway",
			 "type",
			 "createDate",
			 "modifyDate",
			 "errormessage");
    }

    @Override
    public List<DetailLogEntity> findDetailLogsByTaskId(Long taskId) {
        // Limits the rows to this task's entries of type "comment"; the map built below repeats
        // both values under the same keys for the cache matcher.
        QFilter q1 = new QFilter("taskid", "=", taskId);
        QFilter q2 = new QFilter("type", "=", "comment");
        EntityQueryBuilder<DetailLogEntity> eb = this.createQueryBuilder().addFilters(q1, q2);
        Map<String, Object> parameters = new HashMap<>(2);
        parameters.put("taskid", taskId);
        parameters.put("type", "comment");
        return getList(eb, detailLogsByTaskIdMatcher, parameters, true);
    }

    /**
     * Runs a raw SQL query over t_wf_detaillog and returns plain objects whose property names are
     * the column aliases, plus a processName looked up afterwards.
     */
    @Override
    public DynamicObjectCollection getDetailLogList(String filterSql, List<Object> paramsList, String orderBy) {
        // Locale of the current request; it is bound to the first "?" so that the left join picks
        // only the translation row for that language.
        String lang = RequestContext.get().getLang().toString();
        String masterTableAlias = "a";
        String multiLangTableAlias = "b";
        // Each getGeneralLangSQL call gives one select expression for a multi-language column,
        // built from the aliases "a" and "b", the physical column and the result alias.
        String entityNameSQL = WfMultiLangUtils
                .getGeneralLangSQL("wf_detaillog",
                        masterTableAlias, multiLangTableAlias, "fentityname", "entityName", "entityname");
        String activityNameSQL = WfMultiLangUtils
                .getGeneralLangSQL("wf_detaillog",
                        masterTableAlias, multiLangTableAlias, "factivityname", "activityName", "activityname");
        String subActivityNameSQL = WfMultiLangUtils
                .getGeneralLangSQL("wf_detaillog",
                        masterTableAlias, multiLangTableAlias, "fsubactivityname", "subActivityName", "subactivityname");
        String currentSubjectSQL = WfMultiLangUtils
                .getGeneralLangSQL("wf_detaillog",
                        masterTableAlias, multiLangTableAlias, "fcurrentsubject", "currentSubject", "currentsubject");
        String startNameSQL = WfMultiLangUtils
                .getGeneralLangSQL("wf_detaillog",
                        masterTableAlias, multiLangTableAlias, "fstartname", "startName", "startname");
        String ownerSQL = WfMultiLangUtils.getGeneralLangSQL("wf_detaillog",
                masterTableAlias, multiLangTableAlias, "fowner", "owner", "owner");
        String assigneeSQL = WfMultiLangUtils.getGeneralLangSQL("wf_detaillog",
                masterTableAlias, multiLangTableAlias, "fassignee", "assignee", "assignee");
        String resultNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_detaillog",
                masterTableAlias, multiLangTableAlias, "fresultname", "resultName", "resultname");
        String opinionSQL = WfMultiLangUtils.getGeneralLangSQL("wf_detaillog",
                masterTableAlias, multiLangTableAlias, "fopinion", "opinion", "opinion");
        StringBuilder sql = new StringBuilder();
        // The aliases set here become the property names callers read, for example fprocdefid
        // comes back as "procdefId", which is read back below when process names are filled in.
        sql.append("select " + masterTableAlias + ".fid id").append(", ");
        sql.append(masterTableAlias + ".ftaskid taskId").append(", ");
        sql.append(masterTableAlias + ".fbusinesskey businessKey").append(", ");
        sql.append(masterTableAlias + ".fentitynumber entityNumber").append(", ");
        sql.append(masterTableAlias + ".fnodebusinesskey nodeBusinessKey").append(", ");
        sql.append(masterTableAlias + ".fnodeentitynumber nodeEntityNumber").append(", ");
        sql.append(masterTableAlias + ".fprocdefid procdefId").append(", ");
        sql.append(masterTableAlias + ".fprocinstid procinstId").append(", ");
        sql.append(masterTableAlias + ".fbillno billNo").append(", ");
        sql.append(masterTableAlias + ".factivityid activityId").append(", ");
        sql.append(masterTableAlias + ".frejectactivityid rejectActivityId").append(", ");
		sql.append(masterTableAlias + ".frejectactivityname rejectActivityName").append(", ");
        sql.append(masterTableAlias + ".fcategory category").append(", ");
        sql.append(masterTableAlias + ".fstartid startId").append(", ");
        sql.append(masterTableAlias + ".fstartavatar startAvatar").append(", ");
        sql.append(masterTableAlias + ".fownerid ownerId").append(", ");
        sql.append(masterTableAlias + ".fowneravatar ownerAvatar").append(", ");
        sql.append(masterTableAlias + ".fassigneeid assigneeId").append(", ");
        sql.append(masterTableAlias + ".fassigneeavatar assigneeAvatar").append(", ");
        sql.append(masterTableAlias + ".fdecisiontype decisionType").append(", ");
        sql.append(masterTableAlias + ".fexecutiontype executionType").append(", ");
        sql.append(masterTableAlias + ".fresultnumber resultNumber").append(", ");
        sql.append(masterTableAlias + ".fhandlestate handleState").append(", ");
        sql.append(masterTableAlias + ".fgroupid groupId").append(", ");
        sql.append(masterTableAlias + ".fterminalway terminalWay").append(", ");
        sql.append(masterTableAlias + ".ftype type").append(", ");
        sql.append(masterTableAlias + ".fcreatedate createDate").append(", ");
        sql.append(masterTableAlias + ".fmodifydate modifyDate").append(", ");
        sql.append(masterTableAlias + ".ferrormessage errorMessage").append(", ");
        sql.append(masterTableAlias + ".fmessageid messageId").append(", ");
        sql.append(masterTableAlias + ".fchannel channel").append(", ");
        sql.append(entityNameSQL).append(", ");
        sql.append(activityNameSQL).append(", ");
        sql.append(subActivityNameSQL).append(", ");
        sql.append(currentSubjectSQL).append(", ");
        sql.append(startNameSQL).append(", ");
        sql.append(ownerSQL).append(", ");
        sql.append(assigneeSQL).append(", ");
        sql.append(resultNameSQL).append(", ");
        sql.append(opinionSQL).append(", ");
        // A literal single-space column named processName, so that every row has a processName
        // property that the loop further down can overwrite.
        sql.append("' ' " + "processName").append(" ");
        sql.append("from t_wf_detaillog a ");
        // The left join keeps a master row even when it has no translation row for the locale.
        sql.append("left join t_wf_detaillog_l b on a.fid = b.fid and b.flocaleid = ? ");
        // "where 1 = 1" lets filterSql be appended as it is, so it must begin with a connector
        // such as "and", and its "?" markers must follow the order of paramsList.
        sql.append("where 1 = 1 ");
        if (!WfUtils.isEmpty(filterSql)) {
            sql.append(filterSql).append(" ");
        }
        // orderBy is appended as raw SQL followed by a semicolon; when it is empty the query has
        // no ordering clause.
        if (WfUtils.isNotEmpty(orderBy)) {
            sql.append("order by ").append(orderBy).append(";");
        }
        // Binding order is the locale first, for the join, then the caller's values; for example
        // filterSql "and a.fprocinstid = ?" with paramsList [123] gives [lang, 123].
        List<Object> params = new ArrayList<>();
        params.add(lang);
        params.addAll(paramsList);
        // The DataSet is closed when the try block ends, so it is converted into a
        // DynamicObjectCollection inside the block, before that happens.
        try (DataSet ds = DB.queryDataSet("DetailLogEntityManagerImpl.getDetailLogList", WfUtils.WFS, sql.toString(), params.toArray());) {
            DynamicObjectCollection results = ORM.create().toPlainDynamicObjectCollection(ds);
            // When there is no result, an untyped result or no rows, the method returns an empty
            // collection with a blank type instead of null.
            if (null == results || results.getDynamicObjectType() == null || 0 == results.size()) {
                DynamicObjectType dt = new DynamicObjectType();
                return new DynamicObjectCollection(dt, new Object());
            }
            //按procdefId设置流程名称
            Set<Long> procdefIds = new HashSet<>(results.size());
            // Collects the distinct definition ids so that every row's process name comes from one
            // lookup.
            for (DynamicObject obj : results) {
                procdefIds.add(obj.getLong("procdefId"));
            }
            Map<Long, String> procdefMap = ProcessAssistantUtil.getProcdefNameByProcdefId(procdefIds);
            // If the lookup returns an empty map, every row keeps the single-space placeholder; if
            // the map is not empty, a row whose id is missing from it gets null.
            if (WfUtils.isNotEmptyForMap(procdefMap)) {
                for (DynamicObject obj : results) {
                    obj.set("processName", procdefMap.get(obj.getLong("procdefId")));
                }
            }
            return results;
        }
    }

    /**
     * 记录流程详细日志 - 处理意见
     */
    @Override
    public void recordDetailLogFromComment(CommandContext commandContext, CommentEntity comment) {
        // A comment is logged only when it is present, has a task id, its task is still found by
        // the runtime task manager and that task is a NoCodeFlow task; in any other case nothing
        // is written.
        if (null == comment) {
            return;
        }
        Long taskId = comment.getTaskId();
        if (WfUtils.isEmpty(taskId)) {
            return;
        }
        TaskEntity task = commandContext.getTaskEntityManager().findById(comment.getTaskId());
        if (task == null) {
            return;
        }
        String processType = task.getProcessType();
        if (!ModelType.NoCodeFlow.name().equalsIgnoreCase(processType)) {
            return;
        }
        DetailLogEntity detailLog = new DetailLogEntityImpl();
        detailLog.setTaskId(comment.getTaskId());
        detailLog.setBusinessKey(comment.getBusinessKey());
        detailLog.setEntityNumber(comment.getEntityNumber());
        detailLog.setEntityName(comment.getEntityName());

        // Has to run after the business key and entity number are set above, because for user-task
        // comments it may replace them with the process instance's values.
        recordNodeBusinessKey(commandContext, comment, detailLog);

        // Only the definition id comes from the task; all other fields in this block come from the
        // comment.
        detailLog.setProcDefId(task.getProcessDefinitionId());
        detailLog.setProcInstId(comment.getProcessInstanceId());
        detailLog.setBillNo(comment.getBillNo());
        detailLog.setActivityId(comment.getActivityId());
        detailLog.setActivityName(new LocaleString(comment.getActivityName()));
        detailLog.setSubActivityName(new LocaleString(comment.getSubactivityname()));
        detailLog.setCategory(comment.getCategory());
        detailLog.setCurrentSubject(comment.getCurrentSubject());
        // The set holds at most two ids and only one when starter and handler are the same user;
        // the user info map is keyed by the id as a string.
        Set<Long> userIds = new HashSet<>(2);
        userIds.add(comment.getStarterId());
        userIds.add(comment.getUserId());
        Map<String, UserInfo> userInfoMap = new HashMap<>(userIds.size());
        if (!userIds.isEmpty()) {
            userInfoMap = ProcessAssistantUtil.queryUserInfos(userIds);
        }
        detailLog.setStartId(comment.getStarterId());
        if (WfUtils.isNotEmpty(comment.getStarterId())) {
            UserInfo userInfo = userInfoMap.get(comment.getStarterId().toString());
            // When no user info is found, the name becomes an empty LocaleString and the avatar an
            // empty string, not null.
            detailLog.setStartName(userInfo != null ? userInfo.getName() : new LocaleString());
            detailLog.setStartAvatar(userInfo != null ? userInfo.getImgUrl() : "");
        }

        detailLog.setAssigneeId(comment.getUserId());
        if (WfUtils.isNotEmpty(comment.getUserId())) {
            UserInfo userInfo = userInfoMap.get(comment.getUserId().toString());
            detailLog.setAssignee(userInfo != null ? userInfo.getName() : new LocaleString());
            detailLog.setAssigneeAvatar(userInfo != null ? userInfo.getImgUrl() : "");
        }

        detailLog.setDecisionType(comment.getDecisionType());
        detailLog.setExecutionType(comment.getExecutionType());
        detailLog.setResultNumber(comment.getResultNumber());
        detailLog.setResultName(comment.getCommentResult());
        detailLog.setHandleState(comment.getHandleState());
        detailLog.setOpinion(comment.getCommentMessage());
        detailLog.setGroupId(comment.getGroupId());
        // When the comment has no terminal way, the client of the current request is recorded
        // instead.
        String terminalWay = comment.getTerminalWay();
        if (WfUtils.isEmpty(terminalWay)) {
            terminalWay = RequestContext.get().getClient();
        }
        detailLog.setTerminalWay(terminalWay);
        // Must come after the assignee fields are set, because coordinate replies overwrite
        // assigneeId and assignee with the comment owner and plain comments overwrite the assignee
        // name.
        buildCommentType(comment, detailLog);
        detailLog.setCreateDate(comment.getTime());

        // Reads the reject target only for "reject" decisions, then removes both transient
        // variables from the task in every case so that a later comment on the same task cannot
        // pick up old values.
        recordRejectActivityId(task, detailLog);
        task.removeTransientVariable("rejectActivityId");
        task.removeTransientVariable("rejectActivityName");
        
        // Depends on the process instance id being set first; without it no channel is looked up.
        recordOperationType(detailLog);
        
        commandContext.getDetailLogEntityManager().insert(detailLog);
    }

    /**
     * Applies only to UserTask comments: the node fields keep the comment's own business key and
     * entity number, while the main fields take the process instance's values when the instance is
     * found. For example, a comment on node bill B in a process started for bill A gives node
     * fields B and main fields A.
     */
    private void recordNodeBusinessKey(CommandContext commandContext, CommentEntity comment, DetailLogEntity detailLog) {
        if (!"UserTask".equalsIgnoreCase(comment.getCategory())) {
            return;
        }

        detailLog.setNodeBusinessKey(comment.getBusinessKey());
        detailLog.setNodeEntityNumber(comment.getEntityNumber());
        // Without an instance id, or if the historic instance is not found, the main fields keep
        // the comment's values.
        if (WfUtils.isEmpty(comment.getProcessInstanceId())) {
            return;
        }

        HistoricProcessInstanceEntity obj = commandContext.getHistoricProcessInstanceEntityManager()
                .findById(comment.getProcessInstanceId());
        if (obj == null) {
            return;
        }

        detailLog.setBusinessKey(obj.getBusinessKey());
        detailLog.setEntityNumber(obj.getEntitynumber());
    }

    /**
     * 设置操作类型
     */
    private void recordOperationType(DetailLogEntity detailLog) {

        // The channel is read from the historic variable "_operation_" of the process instance,
        // and its textValue is used.
        if (WfUtils.isEmpty(detailLog.getProcInstId())) {
            return;
        }

        QFilter q1 = new QFilter("processInstanceId", "=", detailLog.getProcInstId());
        QFilter q2 = new QFilter("name", "=", "_operation_");

        try {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(EntityNumberConstant.getHiVariableInstEntityNumber(), "textValue", new QFilter[]{q1, q2});
            // When no such variable row exists, the channel stays unset.
            if (WfUtils.isEmptyString(obj)) {
                return;
            }

            detailLog.setChannel(obj.getString("textValue"));
        } catch (Exception e) {

            // A failed lookup is only logged as a warning, so the detail log is still inserted,
            // without a channel.
            logger.warn("recordOperationType is error:" + WfUtils.getExceptionStacktrace(e));
            return;
        }

    }

    /**
     * 记录流程详细日志 - 任务处理日志
     */
    @Override
    public void recordDetailLogFromTaskHandleLog(CommandContext commandContext, TaskHandleLogEntity taskHandleLog) {
        // Needs at least a task id or a process instance id, because the process type is found
        // from one of them.
        if (null == taskHandleLog) {
            return;
        }
        Long taskId = taskHandleLog.getTaskId();
        Long procInstId = taskHandleLog.getProcessInstanceId();
        if (WfUtils.isEmpty(procInstId) && WfUtils.isEmpty(taskId)) {
            return;
        }
        DetailLogEntity detailLog = new DetailLogEntityImpl();
        detailLog.setTaskId(taskId);
        detailLog.setProcInstId(procInstId);
        // Fills entity, definition, category and activity fields from the task or instance before
        // the NoCodeFlow check; the lines that follow then overwrite business key, bill number,
        // activity id, activity name and subject with the handle log's own values.
        String processType = buildTaskInfoAndReturnProcessType(commandContext, detailLog);
        if (!ModelType.NoCodeFlow.name().equalsIgnoreCase(processType)) {
            return;
        }
        detailLog.setBusinessKey(taskHandleLog.getBusinessKey());
        detailLog.setBillNo(taskHandleLog.getBillNo());
        detailLog.setActivityId(taskHandleLog.getActivityId());
        detailLog.setActivityName(taskHandleLog.getActivityName());
        detailLog.setCurrentSubject(taskHandleLog.getCurrentSubject());

        // Same user lookup as for comments, here for the owner and the assignee.
        Set<Long> userIds = new HashSet<>(2);
        userIds.add(taskHandleLog.getOwnerId());
        userIds.add(taskHandleLog.getAssigneeid());
        Map<String, UserInfo> userInfoMap = new HashMap<>(userIds.size());
        if (!userIds.isEmpty()) {
            userInfoMap = ProcessAssistantUtil.queryUserInfos(userIds);
        }
        detailLog.setOwnerId(taskHandleLog.getOwnerId());
        if (WfUtils.isNotEmpty(taskHandleLog.getOwnerId())) {
            UserInfo userInfo = userInfoMap.get(taskHandleLog.getOwnerId().toString());
            detailLog.setOwner(userInfo != null ? userInfo.getName() : new LocaleString());
            detailLog.setOwnerAvatar(userInfo != null ? userInfo.getImgUrl() : "");
        }

        detailLog.setAssigneeId(taskHandleLog.getAssigneeid());
        if (WfUtils.isNotEmpty(taskHandleLog.getAssigneeid())) {
            UserInfo userInfo = userInfoMap.get(taskHandleLog.getAssigneeid().toString());
            detailLog.setAssignee(userInfo != null ? userInfo.getName() : new LocaleString());
            detailLog.setAssigneeAvatar(userInfo != null ? userInfo.getImgUrl() : "");
        }

        // The type is copied as it is, whereas comments go through the mapping in
        // buildCommentType.
        detailLog.setType(taskHandleLog.getType());
        detailLog.setOpinion(taskHandleLog.getOpinion());
        String terminalWay = taskHandleLog.getTerminalWay();
        if (WfUtils.isEmpty(terminalWay)) {
            terminalWay = RequestContext.get().getClient();
        }
        detailLog.setTerminalWay(terminalWay);
        // The creation date comes from the handle log, not from the current time.
        detailLog.setCreateDate(taskHandleLog.getCreateDate());
        commandContext.getDetailLogEntityManager().insert(detailLog);
    }

    /**
     * 记录流程详细日志，同一流程实例同一节点已有记录时更新发起人信息
     */
    @Override
    public void recordDetailLog(CommandContext commandContext, DetailLogEntity detailLog) {
        // At most one row is kept per process instance and activity: if a row already exists, only
        // its starter fields are updated and every other value in the incoming log is dropped.
        if (null == detailLog) {
            return;
        }
        String processType = buildTaskInfoAndReturnProcessType(commandContext, detailLog);
        if (!ModelType.NoCodeFlow.name().equalsIgnoreCase(processType)) {
            return;
        }
        if (WfUtils.isEmpty(detailLog.getTerminalWay())) {
            detailLog.setTerminalWay(RequestContext.get().getClient());
        }
        // The duplicate check runs only when both keys are known; otherwise the log is always
        // inserted.
        if (detailLog.getProcInstId() != null && detailLog.getActivityId() != null) {
            QFilter[] filters = {new QFilter("procinstid", "=", detailLog.getProcInstId()),
                    new QFilter("activityid", "=", detailLog.getActivityId())};
            // Only the id and the three starter fields are loaded, so the entity passed to
            // updateDetailLogEntity carries only those values.
            String fields = String.format("%s,%s,%s,%s", "id", "startid", "startname", "startavatar");
            List<DetailLogEntity> entities = findByQueryFilters(filters, fields, null);
            if (!entities.isEmpty()) {
                logger.debug(String.format("already exists. ProcInstId: %s, ActivityId: %s, BusinessKey: %s ", detailLog.getProcInstId(), detailLog.getActivityId(), detailLog.getBusinessKey()));
                updateDetailLogEntity(detailLog, entities.get(0));
                return;
            }
        }
        commandContext.getDetailLogEntityManager().insert(detailLog);
    }

    private void updateDetailLogEntity(DetailLogEntity detailLog, DetailLogEntity entity) {
        // Copies only non-empty values, so an incoming log without starter data leaves the stored
        // starter data as it is.
        if (WfUtils.isNotEmpty(detailLog.getStartName())) {
            entity.setStartName(detailLog.getStartName());
        }
        if (WfUtils.isNotEmpty(detailLog.geStartId())) {
            entity.setStartId(detailLog.geStartId());
        }
        if (WfUtils.isNotEmpty(detailLog.getStartAvatar())) {
            entity.setStartAvatar(detailLog.getStartAvatar());
        }
        update(entity);
    }

    @Override
    public void updateErrorMessage(CommandContext commandContext, Long processInstanceId, String activityId, String errorMessage) {
        // An empty message changes nothing; no row is read or written.
        if (WfUtils.isEmpty(errorMessage)) {
            return;
        }
        QFilter q1 = new QFilter("procinstid", "=", processInstanceId);
        QFilter q2 = new QFilter("activityid", "=", activityId);
        QFilter[] filters = {q1, q2};
        try {
            // When no row exists, a new log with the instance, activity and message goes through
            // recordDetailLog, which has no task id and so takes its process type from the
            // historic process instance; nothing is written unless that type is NoCodeFlow.
            DynamicObject[] objs = BusinessDataServiceHelper.load("wf_detaillog",
                    "id,errormessage",
                    filters);
            if (objs == null || objs.length == 0) {
                DetailLogEntity detailLog = new DetailLogEntityImpl();
                detailLog.setProcInstId(processInstanceId);
                detailLog.setActivityId(activityId);
                // The message is passed through subStringForMax with a limit of 490, on both the
                // insert path and the update path.
                detailLog.setErrorMessage(WfUtils.subStringForMax(errorMessage, 490));
                recordDetailLog(commandContext, detailLog);
            } else {
                // Only the first loaded row gets the message, even if the filters match several
                // rows.
                objs[0].set("errormessage", WfUtils.subStringForMax(errorMessage, 490));
                SaveServiceHelper.save(objs);
            }
        } catch (Exception e) {

            // Exceptions are logged and not rethrown, so a failed write does not abort the caller.
            log.error("updateErrorMessage is error : " + WfUtils.getExceptionStacktrace(e));
        }
    }

    /**
     * Maps comment types to log types: "comment" stays "comment" and takes the task assignee name;
     * "coordinate" becomes "coordinateReply" with the comment owner as assignee; TYPE_SUGGESTION
     * becomes "addComment"; "converted" stays the same. Any other type leaves the log's type
     * unset.
     */
    private static void buildCommentType(CommentEntity comment, DetailLogEntity detailLog) {
        String type = comment.getType();
        if ("comment".equals(type)) {
            detailLog.setType("comment");
            detailLog.setAssignee(comment.getTaskAssignee());
        } else if ("coordinate".equals(type)) {
            detailLog.setType("coordinateReply");
            detailLog.setAssigneeId(comment.getOwnerId());
            detailLog.setAssignee(WfUtils.findUserName(comment.getOwnerId()));
        } else if (CommentEntityImpl.TYPE_SUGGESTION.equals(type)) {
            detailLog.setType("addComment");
        } else if ("converted".equals(type)) {
            detailLog.setType("converted");
        }
    }

    /**
     * Returns the process type, or an empty string when nothing is found, which then fails the
     * NoCodeFlow check in the callers. A task id is looked up first among running tasks and then
     * among historic tasks; the process instance is used only when there is no task id. Fields are
     * overwritten only for NoCodeFlow.
     */
    private static String buildTaskInfoAndReturnProcessType(CommandContext commandContext, DetailLogEntity detailLog) {
        String processType = "";
        if (WfUtils.isNotEmpty(detailLog.getTaskId())) {
            Long taskId = detailLog.getTaskId();
            TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
            if (null != task) {
                processType = task.getProcessType();
                if (ModelType.NoCodeFlow.name().equalsIgnoreCase(processType)) {
                    detailLog.setEntityNumber(task.getEntityNumber());
                    detailLog.setEntityName(task.getEntityName());
                    detailLog.setProcDefId(task.getProcessDefinitionId());
                    detailLog.setProcInstId(task.getProcessInstanceId());
                    detailLog.setCategory(task.getCategory());
                    detailLog.setActivityId(task.getTaskDefinitionKey());
                    detailLog.setActivityName(task.getName());
                    detailLog.setBusinessKey(task.getBusinessKey());
                    detailLog.setBillNo(task.getBillNo());
                }
            } else {
                //查询历史任务
                HistoricTaskInstanceEntity hiTask = commandContext
                        .getHistoricTaskInstanceEntityManager().findById(taskId);
                // With a task id that matches neither a running nor a historic task, the method
                // returns an empty string and never falls back to the process instance id.
                if (null == hiTask) {
                    return processType;
                }
                processType = hiTask.getProcessType();
                if (ModelType.NoCodeFlow.name().equalsIgnoreCase(processType)) {
                    detailLog.setEntityNumber(hiTask.getEntityNumber());
                    detailLog.setEntityName(hiTask.getEntityName());
                    detailLog.setProcDefId(hiTask.getProcessDefinitionId());
                    detailLog.setProcInstId(hiTask.getProcessInstanceId());
                    detailLog.setCategory(hiTask.getCategory());
                    detailLog.setActivityId(hiTask.getTaskDefinitionKey());
                    detailLog.setActivityName(hiTask.getName());
                    detailLog.setBusinessKey(hiTask.getBusinessKey());
                    detailLog.setBillNo(hiTask.getBillNo());
                }
            }
        } else {
            //查询历史流程
            HistoricProcessInstanceEntity obj = commandContext.getHistoricProcessInstanceEntityManager()
                    .findById(detailLog.getProcInstId());
            if (null == obj) {
                return processType;
            }
            processType = obj.getProcessType();
            // This branch keeps the caller's instance id and activity id; the activity name and
            // category come from the BPMN model only when an activity id was given.
            if (ModelType.NoCodeFlow.name().equalsIgnoreCase(processType)) {
                detailLog.setEntityNumber(obj.getEntitynumber());
                detailLog.setEntityName(obj.getEntraBillName());
                detailLog.setProcDefId(obj.getProcessDefinitionId());
                detailLog.setBusinessKey(obj.getBusinessKey());
                detailLog.setBillNo(obj.getBillNo());
                if (WfUtils.isNotEmpty(detailLog.getActivityId())) {
                    // Looks up the element whose id is the log's activity id in the model of this
                    // instance's process definition.
                    FlowElement flowElement = ProcessDefinitionUtil.getBpmnModel(obj.getProcessDefinitionId(),
                            detailLog.getProcInstId())
                            .getFlowElement(detailLog.getActivityId());
                    detailLog.setActivityName(new LocaleString(flowElement.getName()));
                    detailLog.setCategory(flowElement.getType());
                }
            }
        }
        return processType;
    }

    private static void recordRejectActivityId(TaskEntity task, DetailLogEntity detailLog) {
        // Only reject decisions carry a target; for any other decision type the reject fields stay
        // unset.
        if (!"reject".equalsIgnoreCase(detailLog.getDecisionType())) {
            return;
        }

        // The task's transient variables carry the reject target; each of the two values is copied
        // only when it is present.
        Object rejectActivityId = task.getTransientVariable("rejectActivityId");
        if (rejectActivityId != null) {
            detailLog.setRejectActivityId(rejectActivityId.toString());
        }

        Object rejectActivityName = task.getTransientVariable("rejectActivityName");
        if (rejectActivityName != null) {
            detailLog.setRejectActivityName(rejectActivityName.toString());
        }
    }

}
