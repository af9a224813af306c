/*
 * Builds the approval history for one workflow process instance, or for a business key, as a list
 * of groups that each hold record items for display. execute finds the latest audit-flow instance
 * and loads its main BPMN process. getAllApprovalItems then merges finished records from the
 * standard and third-party comment tables with the pending tasks read by SQL, and formatData folds
 * them into groups in time order. Instance fields carry state between these steps: transfer logs,
 * delegate participants, user ids to look up, group task ids and current-node items. The two
 * prepare methods must run before any item is built because later steps read what they fill. These
 * fields are filled during a run and never reset.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.workflow.bpmn.converter.util.ModelConfigUtil;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.Task;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.TableNameConstant;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfAdminUtil;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfConstanst;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.SuspendType;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.ThirdCommentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordGroup;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.impl.util.FlowRecordUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.engine.task.TaskDelegateUtil;

/**
 * 
 * 审批记录command
 *
 */
public class ApprovalRecordOptimizationCmd implements Command<List<IApprovalRecordGroup>> {

    private Log logger = LogFactory.getLog(this.getClass());
    /**
     * Type value that marks coordinate rows in handle logs, comments and participants. Comment and
     * task rows of this type never become record items, and admin-owned participant rows of this
     * type drive the auto-coordinate flag on groups.
     */
    public static final String COORDINATE = "coordinate";
    /**
     * Matched against the lower-cased activity id of a pending task. On a match the shown result
     * is replaced by the pending-assignment text.
     */
    private static final String SSCAPPROVE = "sscapprove";
    /**
     * Scene value for which getChildren keeps the activity name on every child of a group instead
     * of clearing it.
     */
    public static final String SCENE_API = "scene_api";
    /**
     * Used as handle state, group decision type and getState key for tasks whose suspension state
     * equals the manual-suspend code.
     */
    private static final String MANUALSUSPENDED = "manualSuspended";
    protected Long procDefId;
    /**
     * Replaced in execute by the id of the resolved instance, so every later query uses that
     * instance even when only a business key was given.
     */
    protected Long processInstanceId;
    protected String businesskey;
    /**
     * Copied unchanged onto every record item built from a comment.
     */
    protected String endType;
    /**
     * Group task ids waiting for their closing comment. createApprovalRecordItems adds the parent
     * id of a YunzhijiaTask comment whose own task id differs, and removes an id once a comment
     * with that task id arrives. getCurrentApprovalItems adds each top-level pending task.
     */
    private Set<String> groups = new HashSet<>();
    /**
     * When non-empty, getAllApprovalItems takes the items with this task id, compared ignoring
     * case, as the current-node items.
     */
    private String curTaskId = null;
    /**
     * Only when true does a manually suspended group take its representative item's activity name
     * in formatData.
     */
    private Boolean isNewApprovalRecord = Boolean.FALSE;
    /**
     * Items lent to each child while its format plugin runs in getChildren. Filled once in
     * getAllApprovalItems.
     */
    private List<IApprovalRecordItem> curNodeApprovalItems = new ArrayList<>();
    // 调用场景
    private String scene;
    /**
     * Read from the request context when the command is built. It is compared as a string with
     * participant user ids, and parsed to Long for the admin check and the coordinate check.
     */
    private String currentUserId = RequestContext.get().getUserId();
    /**
     * Null until isDisplaySetting first reads the configuration. After that the cached value is
     * reused for the rest of the run.
     */
    private Boolean isDisplaySetting = null;

    /**
     * Short display pattern for comment times in the user's zone, e.g. a comment at 14:07 on the
     * fifth day of month three becomes "03/05 14:07".
     */
    private static final String MMDDHHMM = "MM/dd HH:mm";

    /**
     * Column names and aliases used by the SQL builders and by the row readers of
     * getCurrentApprovalItems.
     */
    private static final String FTRUENAME = "ftruename";
    private static final String FMESSAGE = "fmessage";
    private static final String FRESULTNAME = "fresultname";
    private static final String FASSIGNEE = "fassignee";
    private static final String FACTIVITYNAME = "factivityname";
    private static final String SUBACTIVITYNAME = "subactivityname";
    private static final String FUSERNAMEFORMATTER = "fusernameformatter";
    private static final String FACTIVITYID = "factivityid";
    private static final String FTASKID = "ftaskid";
    private static final String USERNAME = "username";
    private static final String ACTID = "actid";
    private static final String STATE = "state";
    private static final String TASKID = "taskid";
    private static final String ASSIGNORNAME = "assignorname";
    private static final String FTRUSTNAME = "ftrustname";
    private static final String TRUSTNAME = "trustname";
    private static final String FTRUSTNAMEFORMAT = "ftrustnameformat";
    private static final String TRUSTNAMEFORMAT = "trustnameformat";
    

    /**
     * 查询当前节点审批流用到的变量
     */
    private static String[] varnames = {VariableConstants.BUSINESSMODEL, VariableConstants.PASSPERCENTAGE, VariableConstants.PASSFRACTION, VariableConstants.SHOWTHROUGHRULES, VariableConstants.THROUGHRULESTYPE, VariableConstants.RULESCONTENT,
        VariableConstants.PASSTYPE};

    /**
     * Delegated participants from history, keyed by DELEGATEKEY over task id and user id.
     * prepareDelegateTask fills it, and the item builders and setTransferMsg look it up.
     */
    private Map<String, HistoricIdentityLinkEntity> delegateParticipantMap = new HashMap<>(0);



    /**
     * Both the fill and the lookups use this same pattern, so keys match whether the task id is
     * passed as a Long or a String. Task 101 with owner 7 gives "taskId=101ownerId=7". An absent
     * owner passed as 0 gives "ownerId=0", which finds no entry unless one was stored under user
     * 0.
     */
    private static final String DELEGATEKEY = "taskId=%1s" + "ownerId=%2s";

    /**
     * Ids of users whose profile rows setGeneralMsg loads in one query: comment users, comment
     * owners and owners of delegated transfers.
     */
    private Set<Long> userIdSet = new HashSet<>();

    /**
     * Task ids that have coordinate handle logs. For a user who is not a workflow admin, the set
     * is narrowed to tasks where that user is a participant or the user or owner of a coordinate
     * comment.
     */
    private Set<Long> coordianteTaskSet = new HashSet<>();

    /**
     * Transfer handle logs per task id, in query order. setTransferMsg appends one note per log,
     * and getCurrentApprovalItems adds delegated owners to its user lookup.
     */
    private Map<Long, List<TaskHandleLogEntity>> transferTaskMap = new HashMap<>();

    /**
     * Value of the task column read under the alias backtoback. A pending row with this value and
     * a parent task keeps only the current user's participant and drops the finished records of
     * that parent group.
     */
    public static final String BACKTOBAKCK = "1";



    /**
     * 根据流程实例Id和业务key获取审批流
     *
     * @param processInstanceId
     * @param businesskey
     */
    public ApprovalRecordOptimizationCmd(Long processInstanceId, String businesskey) {
        this.processInstanceId = processInstanceId;
        this.businesskey = businesskey;
    }

    /**
     * Unlike the other constructors, this one sets the process definition id, which execute keeps
     * when non-empty, and the end type stamped on finished items.
     */
    public ApprovalRecordOptimizationCmd(Long processInstanceId, String businesskey, Long procDefId, String endType) {
        this.processInstanceId = processInstanceId;
        this.businesskey = businesskey;
        this.procDefId = procDefId;
        this.endType = endType;
    }

    /**
     * @param processInstanceId 流程实例id
     * @param businesskey 业务key
     * @param curTaskId 当前任务id
     * @param scene 场景APICALL
     */
    public ApprovalRecordOptimizationCmd(Long processInstanceId, String businesskey, String curTaskId, String scene) {
        this.processInstanceId = processInstanceId;
        this.businesskey = businesskey;
        this.scene = scene;
        // An empty task id is stored as "", so getAllApprovalItems falls back to all current items
        // instead of matching a task.
        this.curTaskId = WfUtils.isEmpty(curTaskId) ? "" : curTaskId;
    }

    public ApprovalRecordOptimizationCmd(Long processInstanceId, String businesskey, String curTaskId) {
        this.processInstanceId = processInstanceId;
        this.businesskey = businesskey;
        this.curTaskId = curTaskId;
    }

    public ApprovalRecordOptimizationCmd(Long processInstanceId, String businesskey, String curTaskId, Boolean isNewApprovalRecord) {
        this.processInstanceId = processInstanceId;
        this.businesskey = businesskey;
        this.curTaskId = curTaskId;
        this.isNewApprovalRecord = isNewApprovalRecord;
    }

    /**
     * A business key of "0" returns an empty list at once. The instance is looked up by id first
     * and by business key second; with neither found, only third-party comments are returned. Any
     * KDException in the main path is logged as a warning, and an empty list is returned.
     */
    @Override
    public List<IApprovalRecordGroup> execute(CommandContext commandContext) {
        long startTime = System.currentTimeMillis();
        logger.debug("start execute ApprovalRecordCmd at " + startTime);

        logger.info("审批记录，businessKey：" + businesskey);

        if ("0".equals(businesskey)) {
            return Collections.emptyList();
        }

        try {
            HistoricProcessInstanceEntity entity = null;
            // An id that finds no instance falls through to the business-key lookup below, so
            // either input alone is enough.
            if (WfUtils.isNotEmpty(processInstanceId)) {
                entity = commandContext.getHistoricProcessInstanceEntityManager()
                    .findLatestAuditflowInstanceByProcessInstanceId(processInstanceId);
            }
            if (entity == null && WfUtils.isNotEmpty(businesskey)) {
                entity = commandContext.getHistoricProcessInstanceEntityManager()
                    .findLatestAuditflowInstanceByBusinessKey(businesskey);
            }

            if (entity == null) {
                return getTrdCommentByBusinessKey();
            }

            processInstanceId = entity.getProcessInstanceId();
            // A definition id given to the constructor wins. Otherwise the one recorded on the
            // instance is used for every item.
            if (WfUtils.isEmpty(procDefId)) {
                procDefId = entity.getProcessDefinitionId();
            }
            BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(processInstanceId);

            Process process = bpmnModel.getMainProcess();
            List<ApprovalRecordItem> itemList = getAllApprovalItems(process);

            // 把列表数据处理成能被前端渲染的数据
            List<IApprovalRecordGroup> list = this.formatData(itemList, process);
            logger.debug("list size before format is:" + list.size());
            // format插件
            try {
                // For each group, the first child's activity id picks the element type, and that
                // type picks a formatter plugin from the configuration cache. A plugin's returned
                // list replaces the group's children.
                Map<String, Map<String, UserTask>> configCache = commandContext.getProcessEngineConfiguration().getDynModelConfigCache();
                for (IApprovalRecordGroup group : list) {
                    if (WfUtils.isNotEmpty(group.getChildren().get(0).getActivityId())) {
                        String type = process.getFlowElement(group.getChildren().get(0).getActivityId()).getType();
                        String formatter = ModelConfigUtil.getFormatRecordsPlugin(type, configCache);
                        if (WfUtils.isNotEmpty(formatter)) {
                            List<IApprovalRecordItem> ret = (List<IApprovalRecordItem>)ExternalInterfaceUtil
                                .executeExtItf(ExtItfCallerType.FORMATFLOWRECORDS, formatter, group.getChildren());
                            group.setChildren(ret);
                        }
                    }
                }
            } catch (KDException e2) {
                logger.info(e2.getStackTraceMessage());
            }
            logger.debug("list size after format is:" + list.size());
            long endTime = System.currentTimeMillis();
            logger.debug("end execute ApprovalRecordCmd at " + endTime);
            logger.debug(String.format("cost %s", (endTime - startTime)));
            return list;
        } catch (KDException e) {
            logger.warn(e.getStackTraceMessage());
            return Collections.emptyList();
        }

    }

    /**
     *
     * 合并评论列表和任务列表，返回所有的列表项
     *
     * @return
     */
    private List<ApprovalRecordItem> getAllApprovalItems(Process process) {
        // Fills transferTaskMap and userIdSet before any item is built, because setTransferMsg and
        // the current-item query read both.
        prepareCoordinateTransferTask();
        List<ApprovalRecordItem> itemList = new ArrayList<>();
        // 已审批的记录
        List<ApprovalRecordItem> allApprovalItems = getApprovaledItems(process);
        itemList.addAll(allApprovalItems);
        // itemList is passed in so that back-to-back pending rows can remove finished records of
        // their parent group from it before the pending items are appended.
        List<ApprovalRecordItem> curTempItems = getAllCurrentApprovalItems(itemList, process);
        itemList.addAll(curTempItems);
        // 指定了当前任务时，收集该任务的审批项；否则取所有当前审批项
        if (!itemList.isEmpty() && WfUtils.isNotEmpty(curTaskId)) {
            for (ApprovalRecordItem item : itemList) {
                if (curTaskId.equalsIgnoreCase(item.getTaskId())) {
                    curNodeApprovalItems.add(item);
                }
            }
        } else {
            curNodeApprovalItems.addAll(curTempItems);
        }
        return itemList;
    }

    /**
     * Reads transfer and coordinate handle logs of the instance, excluding those with owner 1.
     * Transfer logs are grouped by task into transferTaskMap, and the owner of a delegated
     * transfer is queued for the user lookup. Coordinate logs add their task ids to
     * coordianteTaskSet. Nothing happens without an instance id.
     */
    private void prepareCoordinateTransferTask() {
        if (WfUtils.isNotEmpty(processInstanceId)) {
            CommandContext commandContext = Context.getCommandContext();

            List<String> type = new ArrayList<>(2);
            type.add("transfer");
            type.add(COORDINATE);

            QFilter qProcessInstanceId = new QFilter("processInstanceId", "=", processInstanceId);
            QFilter qType = new QFilter("type", "in", type);
            QFilter qOwner = new QFilter("ownerId", "!=", 1);
            List<TaskHandleLogEntity> handleLogs =
                commandContext.getTaskHandleLogEntityManager().findByQueryFilters(new QFilter[] {qProcessInstanceId, qType, qOwner},
                    "type,taskId,ownerId,owner,ownerformat,assignee,assigneeformat,delegateid,scenes", null);
            for (TaskHandleLogEntity hl : handleLogs) {
                if ("transfer".equals(hl.getType())) {
                    List<TaskHandleLogEntity> hlList = transferTaskMap.get(hl.getTaskId());
                    if (null == hlList || hlList.isEmpty()) {
                        hlList = new ArrayList<>();
                        transferTaskMap.put(hl.getTaskId(), hlList);
                    }
                    hlList.add(hl);
                    // Only a delegated transfer needs the owner's profile, so its owner name can
                    // be shown in the transfer note.
                    if (hl.getDelegateId() > 0) {
                        userIdSet.add(hl.getOwnerId());
                    }
                } else {
                    coordianteTaskSet.add(hl.getTaskId());
                }
            }
            // A workflow admin keeps every coordinate task. Anyone else keeps only tasks where
            // they are a participant or the user or owner of a coordinate comment, so the set is
            // cleared and rebuilt from those two queries.
            if (!coordianteTaskSet.isEmpty()) {
                // 如果是管理员，不过滤协签
                if (!WfAdminUtil.isWfAdmin(Long.valueOf(currentUserId))) {
                    QFilter qFilter = new QFilter(TASKID, "in", coordianteTaskSet);
                    QFilter qCoordinate = new QFilter("type", "=", COORDINATE);

                    List<IdentityLinkEntity> hilList = commandContext.getIdentityLinkEntityManager().findByQueryFilters(new QFilter[] {qFilter},
                        "taskid, userid", null);
                    List<CommentEntity> commentList =
                        commandContext.getCommentEntityManager().findByQueryFilters(new QFilter[] {qFilter, qCoordinate},
                            "taskid, userid, ownerid", null);
                    coordianteTaskSet.clear();
                    for (IdentityLinkEntity entity : hilList) {
                        if (Long.valueOf(currentUserId).equals(entity.getUserId()))
                            coordianteTaskSet.add(entity.getTaskId());
                    }
                    for (CommentEntity comment : commentList) {
                        if (Long.valueOf(currentUserId).equals(comment.getUserId())
                            || Long.valueOf(currentUserId).equals(comment.getOwnerId())) {
                            coordianteTaskSet.add(comment.getTaskId());
                        }
                    }
                }
            }
        }
    }

    /**
     *
     * 获取已审批的项
     *
     * @param process
     * @return
     */
    private List<ApprovalRecordItem> getApprovaledItems(Process process) {
        return getApprovaledItems(process, Boolean.TRUE);
    }

    /**
     * 根据流程实例Id和业务key获取审批流
     * 
     * @param process
     * @param containStandardComment 是否查询标准审批流
     * @return
     */
    private List<ApprovalRecordItem> getApprovaledItems(Process process, Boolean containStandardComment) {
        prepareDelegateTask();
        List<ApprovalRecordItem> approvalRecordItems = new ArrayList<>();
        Map<Long, ApprovalRecordItem> recordMap = new HashMap<>();
        List<Long> taskIds = new ArrayList<>();
        int standardCommentSize;
        Boolean showTrdApprovalRecord;

        // 根据流程实例id查询标准的审批记录
        if (containStandardComment) {
            queryApprovalItems(approvalRecordItems, recordMap, "T_WF_HICOMMENT", "T_WF_HICOMMENT_L",
                "comment", taskIds, process);
        }
        // Remembered so the time sort runs only when the third-party query added at least one row
        // after the standard ones. Standard rows alone keep the query order of step and time.
        standardCommentSize = approvalRecordItems.size();
        // 查询扩展审批流配置项下的值
        showTrdApprovalRecord = WfConfigurationUtil.showTrdApprovalRecord();
        if (showTrdApprovalRecord) {
            queryApprovalItems(approvalRecordItems, recordMap, "T_WF_TRDHICOMMENT", "T_WF_TRDHICOMMENT_L",
                "thirdComment", taskIds, process);
        }
        setGeneralMsg(approvalRecordItems, recordMap, taskIds, process);

        // 如果存在扩展审批流,则按照时间排序
        if (showTrdApprovalRecord && approvalRecordItems.size() > standardCommentSize) {
            sortApprovalRecords(approvalRecordItems);
        }

        return approvalRecordItems;
    }

    /**
     * @Description: 准备原委托的数据
     */
    private void prepareDelegateTask() {
        CommandContext commandContext = Context.getCommandContext();
        if (WfUtils.isNotEmpty(processInstanceId)) {
            List<HistoricIdentityLinkEntity> hiParticipant = commandContext.getHistoricIdentityLinkEntityManager()
                .findByProcInstIdAndTypeAndTrustNameNotNull(processInstanceId, "participant", "taskId,userId,usernameformatter");
            for (HistoricIdentityLinkEntity entity : hiParticipant) {
                Long taskId = entity.getTaskId();
                Long userId = entity.getUserId();
                delegateParticipantMap.put(String.format(DELEGATEKEY, taskId, userId), entity);
            }
        }
    }

    /**
     * Reads comments of one table, ordered by step then time, and turns each into record items.
     * The third-party table is filtered by business key when no instance id is known; the standard
     * table always uses the instance id. Every comment's task id is kept for the handle-state
     * lookup, even when the comment makes no item.
     */
    private void queryApprovalItems(List<ApprovalRecordItem> approvalRecordItems, Map<Long, ApprovalRecordItem> recordMap, String tableName,
        String tableMultiName, String source, List<Long> taskIds, Process process) {
        List<String> types = UnusualApprovalRecord.getTypes();
        List<CommentEntity> result;
        CommandContext commandContext = Context.getCommandContext();
        if ("T_WF_TRDHICOMMENT".equals(tableName)) {
            QFilter qFilter;
            if (WfUtils.isEmpty(processInstanceId)) {
                qFilter = new QFilter("businessKey", "=", businesskey);
            } else {
                qFilter = new QFilter("processInstanceId", "=", processInstanceId);
            }
            ThirdCommentEntityManager trdCommentEntityManager = commandContext.getTrdCommentEntityManager();
            result = trdCommentEntityManager.findApprovalRecordByAuth(qFilter.toArray(), "step,time");

        } else {
            QFilter qFilter = new QFilter("processInstanceId", "=", processInstanceId);
            CommentEntityManager commentEntityManager = commandContext.getCommentEntityManager();
            result = commentEntityManager.findApprovalRecordByAuth(qFilter.toArray(), "step,time");
        }
        Map<Long, Map<String, String>> userInfos = new HashMap<>();
        // Counts only items from normal activities, and restarts at 0 for each table. So the first
        // normal item of the standard query, and also of the third-party query, gets the submit
        // group decision.
        int index = 0;
        List<CommentEntity> commentEntities = Optional.ofNullable(result).orElseGet(ArrayList::new);
        for (CommentEntity comment : commentEntities) {
            taskIds.add(comment.getTaskId());
            Long userId = comment.getUserId();
            String activityId = comment.getActivityId();
            String groupId = comment.getGroupId();

            boolean isExist = false;
            // A comment with user -1 and a group id is dropped when an earlier item already has
            // user -1 with the same activity and group. So repeated system rows of one group show
            // once, e.g. two such rows for group 88 on the same activity give one item.
            if (null != userId && -1 == userId && groupId != null) {
                for (int i = 0; i < approvalRecordItems.size(); i++) {
                    ApprovalRecordItem approvalRecordItem = approvalRecordItems.get(i);
                    if (userId.equals(approvalRecordItem.getUserId()) && activityId.equals(approvalRecordItem.getActivityId())
                        && groupId.equals(approvalRecordItem.getGroup())) {
                        isExist = true;
                        break;
                    }
                }
            }
            if (!isExist) {
                // 过滤掉异常节点
                if (isUnusualActivity(activityId, types)) {
                    createUnusualApprovalRecord(approvalRecordItems, activityId, comment);
                } else {
                    createApprovalRecordItems(approvalRecordItems, comment, recordMap, source, userInfos, process, index);
                    index++;
                }

            }
        }
    }

    /**
     * Builds one record item from a comment and appends it to the list and to recordMap under the
     * comment id. Coordinate comments make nothing. A comment whose task id is a pending group id
     * first stamps its decision type as the group decision on every earlier item of that group
     * that has a decision type. If its activity is a YunzhijiaTask, no item of its own is made.
     */
    private void createApprovalRecordItems(List<ApprovalRecordItem> approvalRecordItems, CommentEntity comment, Map<Long, ApprovalRecordItem> recordMap,
        String source, Map<Long, Map<String, String>> userInfos, Process process, int index) {

        Optional<CommentEntity> commentGetter = Optional.of(comment);
        Long userId = null;
        String userName = null;
        String type = comment.getType();
        // A missing task id becomes "0", so the string comparisons and Long.parseLong below never
        // see null.
        String taskId = commentGetter.map(Comment::getTaskId).orElseGet(() -> 0L).toString();
        ApprovalRecordItem approvalRecordItem;
        // 协签记录不生成审批项
        if (COORDINATE.equals(type)) {
            return;
        }
        approvalRecordItem = new ApprovalRecordItem();
        String activityid = comment.getActivityId();
        // 云之家任务只需取整体一条审批记录
        if (WfUtils.isNotEmpty(taskId) && groups.contains(taskId)) {
            for (ApprovalRecordItem entity : approvalRecordItems) {
                if (taskId.equalsIgnoreCase(entity.getGroup()) && WfUtils.isNotEmpty(entity.getDecisionType())) {
                    entity.setGroupDecisionType(comment.getDecisionType());
                }
            }
            // The id is removed once its closing comment is seen, so a later comment with the same
            // task id no longer rewrites the group decision.
            groups.remove(taskId);
            if (activityid.contains("YunzhijiaTask")) {
                return;
            }
        }

        approvalRecordItem.setSource(source);
        approvalRecordItem.setCommentId(String.valueOf(commentGetter.map(Comment::getId).orElseGet(() -> 0L)));
        approvalRecordItem.setBizIdentifyKey(comment.getBizIdentifyKey());
        // 任务Id
        approvalRecordItem.setTaskId(commentGetter.map(Comment::getTaskId).orElseGet(() -> 0L).toString());
        // 流程实例Id
        approvalRecordItem.setProcInstId(WfUtils.isNotEmpty(processInstanceId) ? processInstanceId.toString() : "");
        // 流程定义Id
        approvalRecordItem.setProcDefId(WfUtils.isNotEmpty(procDefId) ? procDefId.toString() : "");
        approvalRecordItem.setEndType(endType);

        if (process != null) {
            approvalRecordItem.setProcessCode(process.getNumber());
            approvalRecordItem.setProcessName(process.getName());
            approvalRecordItem.setProcessVersion(process.getVersion());
        }

        approvalRecordItem.setHandleState(comment.getHandleState());

        if (comment instanceof CommentEntityImpl) {
            CommentEntityImpl commentEntity = (CommentEntityImpl)comment;
            approvalRecordItem.setAvatar(commentEntity.getAvatar());
        }

        // 审批流扩展信息,富文本message
        String richTextMessage = comment.getRichTextMessage();
        // 意见、审批信息
        if (WfUtils.isNotEmpty(richTextMessage)) {
            approvalRecordItem.setMessage(richTextMessage);
        } else {
            approvalRecordItem.setMessage(comment.getMessage());
        }
        String signature = comment.getSignature();
        if (WfUtils.isNotEmpty(signature)) {
            approvalRecordItem.setSignature(signature);
        }
        approvalRecordItem.setBusinessKey(comment.getBusinessKey());
        approvalRecordItem.setEntityNumber(comment.getEntityNumber());
        // 审批结果名称
        approvalRecordItem.setResult(" " + comment.getResultName());
        approvalRecordItem.setDecisionType(comment.getDecisionType());
        // 审批时间
        Date time = comment.getTime();
        // Without a time, the item keeps no display time, no epoch value and no short time. With
        // one, the display string, the epoch millis of the user-zone date and the MMDDHHMM form
        // are all set.
        if (time != null) {
            approvalRecordItem.setTime(WfUtils.parseToUserZoneDateString(time));
            Date userZoneDate = WfUtils.getUserZoneDate(time);
            approvalRecordItem.setFormatTime(userZoneDate.getTime());
            approvalRecordItem.setFormatStrTime(new SimpleDateFormat(MMDDHHMM).format(userZoneDate));
        }
        // 活动节点id
        approvalRecordItem.setActivityId(comment.getActivityId());
        approvalRecordItem.setActivityName(comment.getActivityName() + " ");
        // 子节点名称
        approvalRecordItem.setSubactivityname(comment.getSubactivityname() + " ");
        // 委托
        Long ownerId = commentGetter.map(CommentEntity::getOwnerId).orElseGet(() -> 0L);
        // Only a positive owner id counts as an owner. It is also queued for the user lookup so
        // setTransferMsg can name that owner.
        if (WfUtils.isNotEmpty(ownerId) && ownerId > 0) {
            approvalRecordItem.setOwnerId(ownerId);
            userIdSet.add(ownerId);
        }
        // 用户id
        userId = commentGetter.map(Comment::getUserId).orElseGet(() -> 0L);
        ILocaleString userNameFormatter = commentGetter.map(CommentEntity::getUserNameFormatter).orElseGet(LocaleString::new);
        approvalRecordItem.setUserNameFormat(userNameFormatter.toString());
        // 用户名
        userName = ParticipantHelper.getUserName(comment.getAssignee(), userNameFormatter.toString());
        // 委托
        HistoricIdentityLinkEntity delegater = delegateParticipantMap.get(String.format(DELEGATEKEY, taskId, ownerId));
        if (delegater != null) {
            ILocaleString assignorNameFormat = delegater.getUserNameFormatter();
            String assignorName = ParticipantHelper.getUserName(commentGetter.map(CommentEntity::getAssignorName).orElseGet(LocaleString::new).toString(),
                assignorNameFormat.toString());
            if (!WfUtils.isEmpty(ownerId) && !WfUtils.isEmpty(assignorName)) {
                approvalRecordItem.setDelegate(true);
                userName = TaskDelegateUtil.getDelegateAssigneeName(assignorName, userName, "replace");
            }
        }
        String uName = "";
        // Ids of 0 or below, which include a missing id read as 0, get no user string, no
        // coordinate flag and no profile lookup. The raw id is still stored on the item.
        if (WfUtils.isNotEmpty(userId) && userId > 0) {
            approvalRecordItem.setUserStr(userId + "");
            // 是否显示协签
            approvalRecordItem.setCoordinate(CoordinateRecordUtil.isShowCoordinate(Long.parseLong(taskId), Long.valueOf(RequestContext.get().getUserId())));
            // 用于查询用户信息
            userIdSet.add(userId);
        }
        approvalRecordItem.setUserId(userId);
        approvalRecordItem.setAssignee(userName);

        // 本阶段内的第一条记录，或提交、暂存记录，分组决策类型为提交
        if (0 == index || "submit".equals(comment.getResultNumber()) || "save".equals(comment.getResultNumber())) {
            approvalRecordItem.setGroupDecisionType("submit");
        }
        // 云之家会有分组id ,如果找不到，那么task自身的id即为groupid
        String parentTaskId = comment.getGroupId();
        // A YunzhijiaTask comment with a group id joins the group of its parent and waits until
        // the group closes. Its parent is recorded in groups unless the comment belongs to the
        // parent task itself. Any other comment forms a group from its own task id.
        if (WfUtils.isNotEmpty(parentTaskId) && activityid.contains("YunzhijiaTask")) {
            approvalRecordItem.setGroup(parentTaskId);
            // 云之家审批完成后其他的直接状态显示
            approvalRecordItem.setGroupDecisionType("wait");
            if (!taskId.equals(parentTaskId)) {
                groups.add(parentTaskId);
            }
        } else {
            approvalRecordItem.setGroup(taskId);
        }
        // 审批人审批方式
        approvalRecordItem.setTerminalWay(comment.getTerminalWay());
        approvalRecordItems.add(approvalRecordItem);
        recordMap.put(comment.getId(), approvalRecordItem);
        // 扩展审批流数据源
        if ("thirdComment".equals(source)) {
            if (WfUtils.isEmpty(approvalRecordItem.getHandleState())) {
                approvalRecordItem.setHandleState("approve");
            }
            if (WfUtils.isEmpty(approvalRecordItem.getDecisionType())) {
                approvalRecordItem.setDecisionType("approve");
            }
            approvalRecordItem.setNodeType(comment.getActivityId());
        }
        // 标准审批流数据源
        else {
            approvalRecordItem.setNodeType(comment.getCategory());
        }
        setAddSignMsg(approvalRecordItem, process);
    }

    /**
     * 加签选项值展示
     * 
     * @param item
     */
    private void setAddSignMsg(ApprovalRecordItem item, Process process) {
        if (process == null) {
            return;
        }
        FlowElement flowElement = process.getFlowElement(item.getActivityId());
        if (flowElement instanceof AuditTask) {
            AuditTask auditTask = (AuditTask)flowElement;
            Map<String, String> addSignMsg = auditTask.getAddSignMsg();
            if (addSignMsg != null) {
                LocaleString itemAddSignMsg = new LocaleString();
                itemAddSignMsg.setLocaleValue_zh_CN(addSignMsg.get(Lang.zh_CN.name()));
                itemAddSignMsg.setLocaleValue_zh_TW(addSignMsg.get(Lang.zh_TW.name()));
                itemAddSignMsg.setLocaleValue_en(addSignMsg.get(Lang.en_US.name()));
                item.setAddSignMsg(itemAddSignMsg.toString());
            }
        }
    }

    /**
     * Substring match: an activity id counts as unusual when it contains any listed type. A null
     * or empty id is never unusual.
     */
    private boolean isUnusualActivity(String activityId, List<String> types) {
        if (WfUtils.isNotEmpty(activityId)) {
            for (String type : types) {
                if (activityId.contains(type)) {
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }

    /**
     * The first enum constant whose type occurs in the activity id builds the item, with the
     * delegate map passed along. A null result adds nothing, and later constants are not tried.
     */
    private void createUnusualApprovalRecord(List<ApprovalRecordItem> approvalRecordItems, String activityId, CommentEntity comment) {
        UnusualApprovalRecord[] values = UnusualApprovalRecord.values();
        if (WfUtils.isNotEmpty(activityId)) {
            for (UnusualApprovalRecord value : values) {
                if (activityId.contains(value.getType())) {
                    ApprovalRecordItem item = value.createHistoryApprovalRecord(comment, delegateParticipantMap);
                    if (item != null) {
                        approvalRecordItems.add(item);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Runs after both comment tables so one query each covers attachments, historical task states
     * and user profiles. Attachments come by comment id, handle state is overwritten from the
     * historical task when the task id matches, and then user data and transfer notes are set per
     * item. An empty list returns before any query.
     */
    private void setGeneralMsg(List<ApprovalRecordItem> approvalRecordItems, Map<Long, ApprovalRecordItem> recordMap, List<Long> taskIds,
        Process process) {
        if (approvalRecordItems.isEmpty()) {
            // 如果本阶段不存在记录，直接返回
            return;
        }
        // 附件
        Map<String, RecordItemAttachmentInfo> recordAttachmentMap = getAttachmentMap(recordMap);
        Map<Long, DynamicObject> taskMapping = new HashMap<>();
        if (!taskIds.isEmpty()) {
            DynamicObject[] taskObjects =
                BusinessDataServiceHelper.load(EntityNumberConstant.getHiTaskInstEntityNumber(), "id,handlestate",
                    new QFilter[] {new QFilter("id", "in", taskIds)});
            if (taskObjects != null && taskObjects.length > 0) {
                for (DynamicObject task : taskObjects) {
                    taskMapping.put(task.getLong("id"), task);
                }
            }
        }
        QFilter filter = new QFilter("id", "in", userIdSet);
        QFilter[] qFilters = new QFilter[] {filter};
        String fields = "useropenid,name,picturefield,id";
        DynamicObject[] dynObjs = BusinessDataServiceHelper.load("bos_user", fields, qFilters);
        Map<Long, DynamicObject> userMsgMap = new HashMap<>(dynObjs.length);
        for (DynamicObject dynObj : dynObjs) {
            userMsgMap.put(dynObj.getLong("id"), dynObj);
        }
        String entrust = WfConfigurationUtil.getTransferName();
        // For English the transfer word is padded with spaces, so it reads as a separate word
        // between the two names in the note.
        if ("en_US".equals(Lang.get().toString())) {
            entrust = " " + entrust + " ";
        }
        for (ApprovalRecordItem approvalRecordItem : approvalRecordItems) {
            RecordItemAttachmentInfo recordAttachmentInfo = recordAttachmentMap.get(approvalRecordItem.getCommentId());
            // State is set to the attachment ids only when the comment has at least one
            // attachment. Otherwise the state already on the item stays.
            if (null != recordAttachmentInfo && !recordAttachmentInfo.getAttachmentIds().isEmpty()) {
                approvalRecordItem.setState(recordAttachmentInfo.getStringIds());
                approvalRecordItem.setAttachments(recordAttachmentInfo.getAttachments());
            }
            Long taskId = WfUtils.isNotEmpty(approvalRecordItem.getTaskId()) ? Long.valueOf(approvalRecordItem.getTaskId()) : null;
            if (!taskMapping.isEmpty() && taskMapping.containsKey(taskId)) {
                approvalRecordItem.setHandleState(taskMapping.get(taskId).getString("handlestate"));
            }
            setUserMsg(process, userMsgMap, approvalRecordItem);
            setTransferMsg(userMsgMap, approvalRecordItem, entrust);
        }
    }

    /**
     * Acts only on items whose user id is positive and whose profile was loaded. The user-name
     * format is shown when the model's user task asks for it or the global display setting is on.
     * The profile picture fills an empty avatar, and a non-null open id is copied.
     */
    private void setUserMsg(Process process, Map<Long, DynamicObject> userMsgMap, ApprovalRecordItem approvalRecordItem) {
        Long userId = approvalRecordItem.getUserId();
        if (WfUtils.isNotEmpty(userId) && userId > 0) {
            DynamicObject userMsg = userMsgMap.get(userId);
            if (userMsg != null) {
                if (WfUtils.isNotEmpty(approvalRecordItem.getActivityId()) && process != null) {
                    // Only a user task of the model carries a participant display setting.
                    FlowElement userTaskElement = process.getFlowElement(approvalRecordItem.getActivityId());
                    boolean participantdisplaysetting = false;
                    if (userTaskElement instanceof UserTask && ((UserTask)userTaskElement).getParticipant() != null) {
                        participantdisplaysetting = ((UserTask)userTaskElement).getParticipant().isDisplaySetting();
                    }
                    if (participantdisplaysetting || isDisplaySetting()) {
                        approvalRecordItem.setShowUserNameFormat(true);
                    }
                }
                if (StringUtils.isBlank(approvalRecordItem.getAvatar())) {
                    approvalRecordItem.setAvatar(WfUtils.getAbsAvatarPath(userMsg.get("picturefield")));
                }
                Object userOpenId = userMsg.get("useropenid");
                if (userOpenId != null) {
                    approvalRecordItem.setOpenId(userOpenId.toString());
                }
            }
        }
    }

    /**
     * For each transfer log of the item's task that is not from the coordinate-task scene, appends
     * a note to a non-empty message when the owner's profile is loaded. Message "OK", owner
     * "Owner", transfer text T and user "User" give "OK (OwnerTUser)". A task with two such logs
     * gets two notes.
     */
    private void setTransferMsg(Map<Long, DynamicObject> userMsgMap, ApprovalRecordItem approvalRecordItem, String entrust) {
        Long userId = approvalRecordItem.getUserId();
        Long taskId = WfUtils.isNotEmpty(approvalRecordItem.getTaskId()) ? Long.valueOf(approvalRecordItem.getTaskId()) : null;
        Long ownerId = approvalRecordItem.getOwnerId();
        List<TaskHandleLogEntity> transferTasks = transferTaskMap.get(taskId);
        if (transferTasks != null && !transferTasks.isEmpty()) {
            for (TaskHandleLogEntity transferTask : transferTasks) {
                if (transferTask != null && !TaskHandleLogEntityImpl.SCENES_COORDINATE_TASK.equals(transferTask.getScenes())) {
                    // A delegated transfer on an item without an owner takes the log's owner, but
                    // only when the item's user is a trusted participant of the task. The chosen
                    // owner then holds for the remaining logs of this task.
                    if (WfUtils.isNotEmpty(transferTask.getDelegateId()) && WfUtils.isEmpty(ownerId)
                        && delegateParticipantMap.get(String.format(DELEGATEKEY, taskId, userId)) != null) {
                        ownerId = transferTask.getOwnerId();
                    }
                    if (WfUtils.isNotEmpty(ownerId)) {
                        DynamicObject owner = userMsgMap.get(ownerId);
                        if (owner != null) {
                            approvalRecordItem.setShowTransferRecord(true);
                            if (WfUtils.isNotEmpty(approvalRecordItem.getMessage())) {
                                String truename = approvalRecordItem.getOwnerName();
                                if (WfUtils.isEmpty(truename)) {
                                    truename = owner.getString("name");
                                }
                                approvalRecordItem.getOwnerName();
                                ILocaleString userName = WfUtils.findUserName(userId);
                                // When the note concerns this log's own owner, the names recorded
                                // on the log win over the item owner name, the profile name and
                                // the looked-up user name.
                                if (ownerId.equals(transferTask.getOwnerId())) {
                                    truename = transferTask.getOwnerFormat().getLocaleValue();
                                    userName = transferTask.getAssigneeFormat();
                                }
                                approvalRecordItem.setMessage(
                                    approvalRecordItem.getMessage() + " (" + truename + entrust + (WfUtils.isNotEmpty(userName) ? userName : "") + ')');
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * @Description:查询所有的当前型审批节点,注意，这个结果不包含后续未办节点
     */
    private List<ApprovalRecordItem> getAllCurrentApprovalItems(List<ApprovalRecordItem> itemList, Process process) {
        CommandContext commandContext = Context.getCommandContext();
        List<ApprovalRecordItem> curTempItems = getCurrentApprovalItems(itemList, process);

        // 获取异常节点的当前待审批人信息
        List<String> types = UnusualApprovalRecord.getTypes();
        List<FlowElement> flowElementList = process.getFlowElementList();
        if (!types.isEmpty() && flowElementList != null && !flowElementList.isEmpty()) {
            for (FlowElement flowElement : flowElementList) {
                if (types.contains(flowElement.getType())) {
                    QFilter qActivityType = new QFilter("activityType", "in", types);
                    QFilter qProcessInstanceId = new QFilter("processInstanceId", "=", processInstanceId);
                    QFilter qEndTime = new QFilter("endTime", "is null", Boolean.TRUE);
                    List<HistoricActivityInstanceEntity> historicActivityInstanceEntities =
                        commandContext.getHistoricActivityInstanceEntityManager().findByQueryFilters(new QFilter[] {qProcessInstanceId, qEndTime, qActivityType});
                    for (HistoricActivityInstanceEntity entity : historicActivityInstanceEntities) {
                        ApprovalRecordItem curTempItem = UnusualApprovalRecord.valueOf(entity.getActivityType()).createCurrentApprovalRecord(entity);
                        if (curTempItem != null) {
                            curTempItems.add(curTempItem);
                        }
                    }
                    break;
                }
            }
        }
        return curTempItems;
    }

    /**
     *
     * 获取当前型审批项
     *
     * @param approvalRecordList 审批记录集合
     * @param process
     * @return
     */
    private List<ApprovalRecordItem> getCurrentApprovalItems(List<ApprovalRecordItem> approvalRecordList, Process process) {
        String lang = RequestContext.get().getLang().toString();
        List<ApprovalRecordItem> currentRecordItems = new ArrayList<>();
        String masterTableAlias = "a";
        String multiLangTableAlias = "b";
        String entityNumber = "wf_task";
        // 审批环节
        String activityNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "fname", "activityName", "name");
        // 子节点的名称
        String subActivityNameSQL =
            WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "fsubactivityname", SUBACTIVITYNAME, SUBACTIVITYNAME);
        // 显示名称 的 sql 语句
        String usernameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant", "c", "d", "fusername", USERNAME, USERNAME);
        String userNameFormatterSQL =
            WfMultiLangUtils.getGeneralLangSQL("wf_participant", "c", "d", FUSERNAMEFORMATTER, FUSERNAMEFORMATTER, "usernameformatter");
        String trusteeNameSQL =
            WfMultiLangUtils.getGeneralLangSQL("wf_participant", "c", "d", FTRUSTNAME, TRUSTNAME, TRUSTNAME);
        String trusteeNameFormatSQL =
            WfMultiLangUtils.getGeneralLangSQL("wf_participant", "c", "d", FTRUSTNAMEFORMAT, TRUSTNAMEFORMAT, TRUSTNAMEFORMAT);
        StringBuilder sql = new StringBuilder();
        sql.append(
            "select c.fownerid owerId,c.fid participantId, c.fdelegateid delegateid, a.ftaskdefid actid,a.fprocdefid procdefid, a.fid taskid,a.fparenttaskid parentTaskId,a.fbusinesskey businesskey,a.fentitynumber entitynumber,");
        sql.append(userNameFormatterSQL).append(",a.fcategory category,").append(subActivityNameSQL).append(",a.fhandlestate state,").append(activityNameSQL);
        sql.append(
            ",c.ftype type,c.fownerid ownerid,c.fuserid userid,c.fispublic ispublic,a.fcreatedate createdate,a.fyzjgroupid backtoback,a.fstarterid starterid,a.fsuspensionstate suspensionstate,");
        sql.append(usernameSQL).append(',').append(trusteeNameSQL).append(',').append(trusteeNameFormatSQL);
        // The three placeholders take the language twice, for the task and participant name
        // tables, and the instance id last, matching the params array below.
        sql.append(" from t_wf_task a left join t_wf_task_l b on a.fid = b.fid and b.flocaleid = ? ");
        sql.append("left join t_wf_participant c on a.fid = c.ftaskid left join t_wf_participant_l d on c.fid = d.fid and d.flocaleid = ? ");
        sql.append("where a.fprocinstid = ? ORDER BY createdate asc,participantId asc");
        Set<Long> currentUserIdSet = new HashSet<>();
        Object[] params = {lang, lang, processInstanceId};
        Map<Long, List<Long>> clientAndTrusteeMap = new HashMap<>();
        try (DataSet ds = DB.queryDataSet("ApprovalRecord.t_wf_execution.queryExecutionInfo", DBRoute.workflow, sql.toString(), params)) {
            Iterator<Row> iter = ds.iterator();
            Long userId = null;
            String userName = null;
            while (iter.hasNext()) {
                Row r = iter.next();
                // A delegated participant row only records its user as a trustee of the row's
                // owner, so the owner's pending item can later list trustee open ids. E.g. rows
                // owned by 7 for users 8 and 9 give 7 to [8, 9].
                if (WfUtils.isNotEmpty(r.getLong("delegateid"))) {
                    List<Long> trusteeList = clientAndTrusteeMap.get(r.getLong("owerId"));
                    if (null == trusteeList || trusteeList.isEmpty()) {
                        trusteeList = new ArrayList<>();
                        trusteeList.add(r.getLong("userId"));
                        clientAndTrusteeMap.put(r.getLong("owerId"), trusteeList);
                    } else {
                        trusteeList.add(r.getLong("userId"));
                    }
                    continue;
                }
                String taskId = r.get(TASKID).toString();
                if (COORDINATE.equals(r.getString("type"))) {
                    continue;
                }
                String userNameFormatter = r.getString(FUSERNAMEFORMATTER);
                userName = ParticipantHelper.getUserName(r.getString(USERNAME), userNameFormatter);
                String parentTaskId = r.get("parentTaskId").toString();
                String actid = r.getString(ACTID);
                userId = r.getLong("userId");
                // A parent id of "0" marks a top-level task, whose id is recorded as a group. A
                // top-level YunzhijiaTask is only the group holder and makes no item itself.
                if ("0".equals(parentTaskId)) {
                    groups.add(taskId);
                    // 云之家分组任务本身不生成审批项
                    if (actid.contains("YunzhijiaTask")) {
                        continue;
                    }
                }
                // 创建<TOBACKTOBACK>节点时会产生两个parentTaskId（ACTIVITYID） 为 BACKTOBACK的参与者，需要过滤掉其中一条，根据currentUserId
                // currentUserId is executor
                if (BACKTOBAKCK.equals(r.getString("backtoback")) && WfUtils.isNotEmpty(parentTaskId)) {
                    if (WfUtils.isNotEmpty(userId) && !currentUserId.equals(userId.toString())) {
                        continue;
                    }
                    removeApprovaledByGroupId(approvalRecordList, parentTaskId);
                }
                ApprovalRecordItem approvalRecordItem = new ApprovalRecordItem();

                String trusteeName = ParticipantHelper.getUserName(r.getString(TRUSTNAME), r.getString(TRUSTNAMEFORMAT));
                // When a trustee name resolves, the item is marked delegated and the shown name
                // combines user and trustee in "entrust" mode.
                if (!WfUtils.isEmpty(trusteeName)) {
                    approvalRecordItem.setDelegate(true);
                    userName = TaskDelegateUtil.getDelegateAssigneeName(userName, trusteeName, "entrust");
                }
                // Pending YunzhijiaTask members join their parent's group, like their finished
                // comments do, so formatData keeps a group's finished and pending items together.
                if (actid.contains("YunzhijiaTask") && !"0".equals(parentTaskId)) {
                    approvalRecordItem.setGroup(parentTaskId);
                } else {
                    approvalRecordItem.setGroup(taskId);
                }

                // 节点类型
                String category = r.getString("category");
                approvalRecordItem.setNodeType(category);
                approvalRecordItem.setSource("comment");
                // 审批记录场景标识
                approvalRecordItem.setScene("approvalRecord");
                approvalRecordItem.setArtificialNode(BpmnModelUtil.instanceofUserTaskOnly(category));
                // 任务id
                approvalRecordItem.setTaskId(taskId);
                // 流程实例id
                approvalRecordItem.setProcInstId(WfUtils.isNotEmpty(processInstanceId) ? processInstanceId.toString() : "");
                // 流程定义Id
                approvalRecordItem.setProcDefId(WfUtils.isNotEmpty(procDefId) ? procDefId.toString() : "");
                // 审批节点
                approvalRecordItem.setActivityName(r.getString("activityName"));
                approvalRecordItem.setGroupDecisionType("wait");
                // 业务键
                approvalRecordItem.setBusinessKey(r.getString("businessKey"));
                approvalRecordItem.setEntityNumber(r.getString("entityNumber"));
                approvalRecordItem.setProcDefId(r.getString("procdefid"));
                // Manual suspension wins over the task's handle state for state, result text,
                // handle state and group decision.
                int suspensionstate = r.getInteger("suspensionstate");
                int manualSuspend = Integer.parseInt(SuspendType.MANUALSUSPEND.getCode());
                if (suspensionstate == manualSuspend) {
                    String state = getState(MANUALSUSPENDED);
                    approvalRecordItem.setState(state);
                    approvalRecordItem.setResult(" " + state);
                    approvalRecordItem.setHandleState(MANUALSUSPENDED);
                    approvalRecordItem.setGroupDecisionType(MANUALSUSPENDED);
                } else {
                    approvalRecordItem.setState(getState(r.getString(STATE)));
                    approvalRecordItem.setResult(" " + getState(r.getString(STATE)));
                    approvalRecordItem.setHandleState(r.getString(STATE));
                    // The pending-assignment text replaces the result only for tasks not manually
                    // suspended.
                    if (WfUtils.isNotEmpty(actid) && actid.toLowerCase().contains(SSCAPPROVE)) {
                        approvalRecordItem.setResult(ResManager.loadKDString(" 待分配", "ApprovalRecordCmd_5", "bos-wf-engine"));
                    }
                }

                // 任务创建时间
                approvalRecordItem.setTime(WfUtils.parseToUserZoneDateString(r.getDate("createDate")));
                // 活动节点id
                approvalRecordItem.setActivityId(r.getString(ACTID));
                approvalRecordItem.setSubactivityname(" " + r.getString(SUBACTIVITYNAME));
                if (WfUtils.isNotEmpty(userId)) {
                    // 用户id
                    approvalRecordItem.setUserId(userId);
                    approvalRecordItem.setUserStr(userId + "");
                }
                if (WfUtils.isNotEmpty(userId) && userId > 0) {
                    approvalRecordItem.setUserStr(userId + "");
                    // 用于查询用户信息
                    currentUserIdSet.add(userId);
                    // 是否显示协签
                    approvalRecordItem.setCoordinate(CoordinateRecordUtil.isShowCoordinate(Long.parseLong(taskId), Long.valueOf(RequestContext.get().getUserId())));
                }
                // With an owner, the owner is queued for the profile lookup. Without one, the
                // owners of delegated transfers of this task are queued instead, so setTransferMsg
                // can name them.
                Long ownerId = r.getLong("ownerId");
                approvalRecordItem.setUserNameFormat(userNameFormatter);
                approvalRecordItem.setAssignee(userName);
                if (WfUtils.isNotEmpty(ownerId)) {
                    approvalRecordItem.setOwnerId(ownerId);
                    currentUserIdSet.add(ownerId);
                } else {
                    List<TaskHandleLogEntity> taskHandLogs = transferTaskMap.get(Long.valueOf(taskId));
                    if (taskHandLogs != null && !taskHandLogs.isEmpty()) {
                        for (TaskHandleLogEntity taskHandLog : taskHandLogs) {
                            if (taskHandLog != null && WfUtils.isNotEmpty(taskHandLog.getDelegateId())) {
                                currentUserIdSet.add(taskHandLog.getOwnerId());
                            }
                        }
                    }
                }
                if (process != null && WfUtils.isNotEmpty(approvalRecordItem.getActivityId())) {
                    FlowElement elem = process.getFlowElement(approvalRecordItem.getActivityId());
                    if (elem instanceof UserTask) {
                        approvalRecordItem.setBizIdentifyKey(((UserTask)elem).getBizIdentifyKey());
                    }
                }
                setAddSignMsg(approvalRecordItem, process);
                currentRecordItems.add(approvalRecordItem);
            }
        }

        // Profiles are loaded only when there are pending items and users to look up. setUserMsg
        // and setTransferMsg then work as for finished items.
        if (!currentUserIdSet.isEmpty() && !currentRecordItems.isEmpty()) {
            QFilter filter = new QFilter("id", "in", currentUserIdSet);
            QFilter[] qFilters = new QFilter[] {filter};
            String fields = "useropenid,name,picturefield,id";
            DynamicObject[] dynObjs = BusinessDataServiceHelper.load("bos_user", fields, qFilters);
            Map<Long, DynamicObject> userMsgMap = new HashMap<>(dynObjs.length);
            for (DynamicObject dynObj : dynObjs) {
                userMsgMap.put(dynObj.getLong("id"), dynObj);
            }
            String entrust = WfConfigurationUtil.getTransferName();
            if ("en_US".equals(Lang.get().toString())) {
                entrust = " " + entrust + " ";
            }
            for (ApprovalRecordItem approvalRecordItem : currentRecordItems) {
                setUserMsg(process, userMsgMap, approvalRecordItem);
                setTransferMsg(userMsgMap, approvalRecordItem, entrust);
            }
        }

        // Trustees are gathered only for pending users that own delegated rows, and their open ids
        // are loaded in one query.
        List<Long> allTrusteeList = new ArrayList<>();
        for (ApprovalRecordItem currentRecordItem : currentRecordItems) {
            if (clientAndTrusteeMap.get(currentRecordItem.getUserId()) != null && !clientAndTrusteeMap.get(currentRecordItem.getUserId()).isEmpty()) {
                allTrusteeList.addAll(clientAndTrusteeMap.get(currentRecordItem.getUserId()));
            }
        }
        QFilter filter = new QFilter("id", "in", allTrusteeList);
        QFilter[] qFilters = new QFilter[] {filter};
        String fields = "useropenid,id";
        DynamicObject[] dynObjs = BusinessDataServiceHelper.load("bos_user", fields, qFilters);
        Map<Long, String> userIdAndUserOpenIdMap = new HashMap<>(dynObjs.length);
        for (DynamicObject dynObj : dynObjs) {
            userIdAndUserOpenIdMap.put(dynObj.getLong("id"), dynObj.getString("useropenid"));
        }
        // Only delegated items get a trustee list. It holds the non-empty open ids of the trustees
        // of the item's user and is empty when none are found.
        for (ApprovalRecordItem currentRecordItem : currentRecordItems) {
            if (!currentRecordItem.isDelegate()) {
                continue;
            }
            List<String> trusteeOpenIds = new ArrayList<>(10);
            List<Long> trusteeList = clientAndTrusteeMap.get(currentRecordItem.getUserId());
            if (trusteeList != null && !trusteeList.isEmpty()) {
                for (Long trusteeId : trusteeList) {
                    if (WfUtils.isNotEmpty(userIdAndUserOpenIdMap.get(trusteeId))) {
                        trusteeOpenIds.add(userIdAndUserOpenIdMap.get(trusteeId));
                    }
                }
            }
            currentRecordItem.setTrusteeOpenIds(trusteeOpenIds);
        }

        return currentRecordItems;
    }

    /**
     * format到前端需要的结构并返回
     *
     * @param items 已经合并后的评论任务列表
     */
    public List<IApprovalRecordGroup> formatData(List<ApprovalRecordItem> items, Process process) {
        List<IApprovalRecordGroup> approvalRecordItems = new ArrayList<>();
        // 1. 根据分组信息返回数据,按照时间逆序的规则分组，这里不需要对分组内的组员进行排序
        if (WfUtils.isNotEmptyForCollection(items)) {
            Set<String> groupIds = new HashSet<>(items.size());
            int size = items.size();
            for (int i = size - 1; i >= 0; i--) {
                ApprovalRecordItem item = items.get(i);
                // Third-party records of a task that also has a standard record are skipped, so
                // they neither create a group nor represent one.
                boolean canContinue = getCanContinue(item, items);
                if (canContinue) {
                    continue;
                }
                String groupId = item.getGroup();
                if (!groupIds.add(groupId)) {
                    // 如果分组信息已经存在直接过
                    continue;
                }
                ApprovalRecordGroup approvalRecordGroup = new ApprovalRecordGroup();
                approvalRecordGroup.setGroup(item.getGroup());
                // A stored group decision, such as submit, wait or manual suspension, wins over
                // the item's own decision type.
                String groupDecisionType = item.getGroupDecisionType();
                if (WfUtils.isEmpty(groupDecisionType)) {
                    approvalRecordGroup.setGroupDecisionType(item.getDecisionType());
                } else {
                    approvalRecordGroup.setGroupDecisionType(groupDecisionType);
                    if (MANUALSUSPENDED.equals(groupDecisionType) && isNewApprovalRecord) {
                        approvalRecordGroup.setActivityName(item.getActivityName());
                    }

                }
                List<IApprovalRecordItem> children = new ArrayList<>();
                // A call-activity item stands alone as the only child of its group and is marked
                // as a call activity. It is formatted here because getChildren is not used for it.
                if (item.getActivityId() != null && item.getActivityId().contains("CallActivity")) {
                    children.add(item);
                    approvalRecordGroup.setCallActivity(Boolean.TRUE);
                    // 格式化审批流记录
                    if (process != null) {
                        FlowRecordUtil.executeFormatPlugin(process, item);
                    }
                } else {
                    children = this.getChildren(groupId, items, process);
                }
                // getChildren 处理过信息后再设置分组信息
                if (CollectionUtil.isNotEmpty(children) && process != null) {
                    // 云之家一组可以会签/或签两种，前端需要统一为组设置一个名称，用于判断不同组的审批结果区分是，后端必须找到一个集合id赋值给组
                    String actId = children.get(0).getActivityId();
                    // The first child's activity decides the group type. YunzhijiaTask groups get
                    // the "huiqian" type, the node name and its pass rule. Shared-approval groups
                    // get the node name. Audit tasks give their add-sign text for the request
                    // language.
                    Task element = process.findFlowElementsOfTypeAndId(Task.class, actId, false);
                    if (element != null && "YunzhijiaTask".equals(element.getType())) {
                        approvalRecordGroup.setGroupType("huiqian");
                        approvalRecordGroup.setActivityName(element.getName() + " ");
                        approvalRecordGroup.setThroughRule(getYunzhijiaVoteRule(item, (YunzhijiaTask)element));
                    }
                    // 共享审批节点显示节点名称
                    else if (element != null && "SSCApprove".equals(element.getType())) {
                        approvalRecordGroup.setActivityName(element.getName() + " ");
                    }
                    if (element instanceof AuditTask) {
                        Map<String, String> addSignMsg = ((AuditTask)element).getAddSignMsg();
                        if (addSignMsg != null) {
                            approvalRecordGroup.setAddSignMsg(addSignMsg.get(RequestContext.get().getLang().toString()));
                        }
                    }
                }

                // A group with more than one child is named after its node. A YunzhijiaTask gets
                // its pass rule, and any other audit type except SSCApprove gets the
                // approve-by-anyone rule text.
                if (children.size() > 1) {
                    String actId = children.get(0).getActivityId();
                    if (WfUtils.isNotEmpty(actId) && process != null) {
                        // 判断是否是云之家节点
                        Task element = process.findFlowElementsOfTypeAndId(Task.class, actId, false);
                        if (element != null) {
                            String elementType = element.getType();
                            approvalRecordGroup.setActivityName(element.getName() + " ");
                            if ("YunzhijiaTask".equals(elementType)) {
                                approvalRecordGroup.setThroughRule(getYunzhijiaVoteRule(item, (YunzhijiaTask)element));
                                approvalRecordGroup.setGroupType("huiqian");
                            } else if (BpmnModelUtil.instanceofAuditTask(elementType) && !"SSCApprove".equals(elementType)) {
                                approvalRecordGroup.setThroughRule(WFMultiLangConstants.getApprovalByAnyoneName());
                            }
                        }
                    }
                }

                // 假设所有记录的协签状态一致。故利用一条即可
                // 只有待审批才显示协签
                if ("wait".equals(approvalRecordGroup.getGroupDecisionType())) {
                    boolean showCoordinate = isShowCoordinate(children);
                    approvalRecordGroup.setShowCoordnate(showCoordinate);
                    excludeStandardComment(children);
                }
                approvalRecordGroup.setChildren(children);
                approvalRecordItems.add(approvalRecordGroup);
            }
            // 设置补充协签的值
            setAutoCoordinateValue(approvalRecordItems, groupIds);
            // 2. 分组信息是按照时间的逆序排列的,故返回的时候需要反转一下
            Collections.reverse(approvalRecordItems);

        }
        return approvalRecordItems;
    }

    /**
     * Builds the pass-rule text of a YunzhijiaTask group from variables stored on the parent of
     * the item's historical task. A pass fraction wins, then a pass type means any-one, else the
     * pass percentage is used if present. Show-rules, rule type and rule content come from
     * variables when stored and from the node otherwise. Without any variables, the node's own
     * settings give the text.
     */
    private String getYunzhijiaVoteRule(IApprovalRecordItem item, YunzhijiaTask currentNode) {
        String message = null;
        CommandContext commandContext = Context.getCommandContext();
        Long taskId = Long.valueOf(item.getTaskId());
        HistoricTaskInstanceEntity hitask = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
        Map<String, HistoricVariableInstanceEntity> varMap =
            commandContext.getHistoricVariableInstanceEntityManager().findHistoricVariableInstancesByTaskIdAndVarNames(hitask.getParentTaskId(), varnames);
        if (!varMap.isEmpty()) {
            YunzhijiaTask yzjTask = new YunzhijiaTask();
            yzjTask.setBusinessModel(varMap.get(VariableConstants.BUSINESSMODEL).getTextValue());
            HistoricVariableInstanceEntity value = varMap.get(VariableConstants.PASSFRACTION);
            HistoricVariableInstanceEntity valuePassType = varMap.get(VariableConstants.PASSTYPE);
            if (value != null) {
                yzjTask.setPasstype(YunzhijiaTask.PASSTYPE_FRACTION);
                yzjTask.setPassfraction(value.getTextValue());
            } else if (valuePassType != null) {
                yzjTask.setPasstype(YunzhijiaTask.PASSBYANYONE);
            } else {
                yzjTask.setPasstype(YunzhijiaTask.PASSTYPE_PERCENT);
                value = varMap.get(VariableConstants.PASSPERCENTAGE);
                if (value != null) {
                    yzjTask.setPassPercentage(value.getDoubleValue());
                } else {
                    logger.debug("The variable passPercentage value is null!");
                }
            }

            HistoricVariableInstanceEntity showThroughRulesEntity = varMap.get(VariableConstants.SHOWTHROUGHRULES);
            HistoricVariableInstanceEntity throughRulesTypeEntity = varMap.get(VariableConstants.THROUGHRULESTYPE);
            HistoricVariableInstanceEntity rulesContentEntity = varMap.get(VariableConstants.RULESCONTENT);
            boolean isShowThroughRules;
            String throughRulesType;
            String rulesContent;
            // 变量中没有时取节点上的配置
            isShowThroughRules = showThroughRulesEntity == null ? currentNode.isShowThroughRules() : Boolean.parseBoolean(showThroughRulesEntity.getTextValue());
            throughRulesType = throughRulesTypeEntity == null ? currentNode.getThroughRulesType() : throughRulesTypeEntity.getTextValue();
            rulesContent = rulesContentEntity == null ? currentNode.getRulesContent() : rulesContentEntity.getTextValue();

            yzjTask.setShowThroughRules(isShowThroughRules);
            yzjTask.setThroughRulesType(throughRulesType);
            yzjTask.setRulesContent(rulesContent);
            message = BpmnModelUtil.getYunzhijiaThroughRules(yzjTask, hitask.getProcessInstanceId());
        } else {
            message = BpmnModelUtil.getYunzhijiaThroughRules(currentNode, hitask.getProcessInstanceId());
        }
        return message;
    }

    /**
     * @Description: 存在扩展审批流记录时，只保留扩展审批流记录
     */
    private void excludeStandardComment(List<IApprovalRecordItem> children) {
        if (CollectionUtil.isNotEmpty(children)) {
            List<IApprovalRecordItem> temp = new ArrayList<>();
            for (IApprovalRecordItem child : children) {
                if ("thirdComment".equals(child.getSource())) {
                    temp.add(child);
                }
            }
            if (!temp.isEmpty()) {
                children.clear();
                children.addAll(temp);
            }
        }

    }

    /**
     * @Description: 设置各分组是否存在管理员发起的补充协签
     */
    private void setAutoCoordinateValue(List<IApprovalRecordGroup> approvalRecordItems, Set<String> groupIds) {
        List<Long> groupIdList = new ArrayList<>();
        if (groupIds != null && !groupIds.isEmpty()) {
            for (String id : groupIds) {
                if (WfUtils.isNotEmpty(id)) {
                    groupIdList.add(Long.parseLong(id));
                }
            }
        }
        Set<String> hasAutoCoordinateGroupIds = new HashSet<>(approvalRecordItems.size());
        QFilter q1 = new QFilter("type", "=", COORDINATE);
        QFilter q2 = new QFilter("ownerid", "=", WfConstanst.ADMIN);
        QFilter q3 = new QFilter(TASKID, "in", groupIdList);
        DynamicObject[] dynamicObjects1 =
            BusinessDataServiceHelper.load("wf_participant", "id,taskid", new QFilter[] {q3, q2, q1});
        if (dynamicObjects1 != null && dynamicObjects1.length > 0) {
            getAutoCoordinateTaskIds(hasAutoCoordinateGroupIds, dynamicObjects1, TASKID);
        }
        QFilter q4 = new QFilter("parenttaskid", "in", groupIdList);
        DynamicObject[] dynamicObjects2 =
            BusinessDataServiceHelper.load("wf_participant", "id,taskid,parenttaskid", new QFilter[] {q4, q2, q1});
        if (dynamicObjects2 != null && dynamicObjects2.length > 0) {
            getAutoCoordinateTaskIds(hasAutoCoordinateGroupIds, dynamicObjects2, "parenttaskid");
        }
        QFilter q5 = new QFilter("groupid", "in", groupIds);
        DynamicObject[] dynamicObjects3 =
            BusinessDataServiceHelper.load(EntityNumberConstant.getHiCommentEntityNumber(), "id,groupid", new QFilter[] {q2, q1, q5});
        if (dynamicObjects3 != null && dynamicObjects3.length > 0) {
            getAutoCoordinateTaskIds(hasAutoCoordinateGroupIds, dynamicObjects3, "groupid");
        }
        for (IApprovalRecordGroup approvalRecordGroup : approvalRecordItems) {
            if (hasAutoCoordinateGroupIds.contains(approvalRecordGroup.getGroup())) {
                ((ApprovalRecordGroup)approvalRecordGroup).setShowAutoCoordinate(Boolean.TRUE);
            } else {
                ((ApprovalRecordGroup)approvalRecordGroup).setShowAutoCoordinate(Boolean.FALSE);
            }
        }

    }

    /**
     * Adds the chosen column of each row, read as a string, so the values match group ids held as
     * strings.
     */
    private void getAutoCoordinateTaskIds(Set<String> hasAutoCoordinateGroupIds, DynamicObject[] dynamicObjects, String key) {
        for (DynamicObject dynamicObject : dynamicObjects) {
            String groupId = dynamicObject.getString(key);
            hasAutoCoordinateGroupIds.add(groupId);
        }
    }

    /**
     * @Description: 根据当前记录是否展示协签
     */
    private boolean isShowCoordinate(List<IApprovalRecordItem> children) {
        if (CollectionUtil.isEmpty(children)) {
            return false;
        }
        for (IApprovalRecordItem child : children) {
            ApprovalRecordItem item = (ApprovalRecordItem)child;
            boolean coordinate = item.isCoordinate();
            if (coordinate && "willApproval".equals(item.getHandleState())) {
                if (coordinate) {
                    return coordinate;
                }
            }
        }
        return false;
    }

    /**
     *
     * 获取子项，组内的记录
     *
     * @param group 分组id，包括任务id，云之家当前节点只有1条记录，对应到该hi里就是一条task，会签和或签节点，则存到task的parentId上
     * @param items 所有记录
     * @return
     */
    public List<IApprovalRecordItem> getChildren(String group, List<ApprovalRecordItem> items, Process process) {
        List<IApprovalRecordItem> children = new ArrayList<>();
        int i = 0;
        for (ApprovalRecordItem item : items) {
            if (group.equals(item.getGroup())) {
                String uName = "";
                Long userid = item.getUserId();
                String taskId = item.getTaskId();
                item.setUserStr(userid + "");
                item.setScene("approvalRecord");
                // 同组的节点只显示第一个节点的环节名称
                if (i > 0 && !SCENE_API.equals(scene)) {
                    if (1 == i) {
                        children.get(0).setActivityName("");
                    }
                    item.setActivityName("");
                }
                item.setCurrentUserId(currentUserId);
                
                try {
                    // 设置当前其他的待审批节点
                    if (curNodeApprovalItems != null && !curNodeApprovalItems.isEmpty()) {
                        item.setCurrentApprovalRecordItem(curNodeApprovalItems);
                    }
                    if (process != null) {
                        FlowRecordUtil.executeFormatPlugin(process, item);
                    }
                } catch (Exception e) {
                    logger.error(WfUtils.getExceptionStacktrace(e));
                } finally {
                    // 用完必须置空，否则会被保存
                    item.setCurrentApprovalRecordItem(null);
                }
                children.add(item);
                i++;
            }
        }
        return children;
    }

    /**
     * 待办情况下的第一条记录，由于是分组顺序，只要有1个记录，不管是正式审批流，还是非正式审批流，其他的就忽略
     *
     * @param item
     * @param items
     * @return
     */
    private boolean getCanContinue(ApprovalRecordItem item, List<ApprovalRecordItem> items) {
        boolean canContinue = false;
        // 1. 如果是返回的流程记录
        if ("thirdComment".equals(item.getSource()) && item.getTaskId() != null) {
            // 01读评论表的情况下。 这个说明是处理过的。后面的节点有处理过的就不显示接入信任通的记录
            for (ApprovalRecordItem tempItem : items) {
                if (!"thirdComment".equals(tempItem.getSource()) && item.getTaskId().equals(tempItem.getTaskId())) {
                    canContinue = true;
                }
            }
        }
        return canContinue;
    }

    protected boolean isDisplaySetting() {
        if (isDisplaySetting == null) {
            isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
        }
        return isDisplaySetting;
    }

    /**
     * Builds a comment query over the real table for the given name and its multilingual table,
     * named with the "_l" suffix. The third-party table reads its activity id as facttype, the
     * standard table its category. The where clause filters by business key only for the
     * third-party table without an instance id. Its placeholders take that key or id first and the
     * locale id second. Force-reject rows are excluded, and rows are ordered by step then time.
     */
    private StringBuilder getApprovalItemsSql(String tableName, String tableMultiName) {
        String hiCommentEntityNumber = EntityNumberConstant.getHiCommentEntityNumber();
        // 真实表名
        String convertedTableName = TableNameConstant.getRealTableName(tableName.toLowerCase());
        // 真实多语言表名
        String convertedTableMultiName = String.format("%s_l", convertedTableName);

        StringBuilder sql = new StringBuilder();
        String masterTableAlias = "a";
        String multiLangTableAlias = "b";
        // 审批意见
        String messageSQL = WfMultiLangUtils.getGeneralLangSQL(hiCommentEntityNumber, masterTableAlias, multiLangTableAlias, FMESSAGE, FMESSAGE, "message");
        // 结果名称 的 sql 语句
        String resultNameSQL = WfMultiLangUtils.getGeneralLangSQL(hiCommentEntityNumber, masterTableAlias, multiLangTableAlias, FRESULTNAME, FRESULTNAME, "resultname");
        // 显示名称 的 sql 语句
        String assigneeSQL = WfMultiLangUtils.getGeneralLangSQL(hiCommentEntityNumber, masterTableAlias, multiLangTableAlias, FASSIGNEE, FASSIGNEE, "assignee");
        // 审批环节
        String activityNameSQL = WfMultiLangUtils.getGeneralLangSQL(hiCommentEntityNumber, masterTableAlias, multiLangTableAlias, FACTIVITYNAME, FACTIVITYNAME,
            "activityname");
        // 子节点的名称
        String subActivityNameSQL =
            WfMultiLangUtils.getGeneralLangSQL(hiCommentEntityNumber, masterTableAlias, multiLangTableAlias, "fsubactivityname", SUBACTIVITYNAME, SUBACTIVITYNAME);
        // 用户姓名格式
        String userNameFormatterSQL =
            WfMultiLangUtils.getGeneralLangSQL(hiCommentEntityNumber, masterTableAlias, multiLangTableAlias, FUSERNAMEFORMATTER, FUSERNAMEFORMATTER, "usernameformatter");
        String assignorNameSQL =
            WfMultiLangUtils.getGeneralLangSQL(hiCommentEntityNumber, masterTableAlias, multiLangTableAlias, FTRUSTNAME, ASSIGNORNAME, ASSIGNORNAME);
        sql.append("select ").append(messageSQL).append(", a.frichtextmessage richTextMessage,").append(
            "a.fprocinstid fprocinstid,");
        sql.append(userNameFormatterSQL).append(" ,a.fid,a.ftaskid,a.ftype,a.fuserid,").append(resultNameSQL);
        sql.append(",a.fdecisiontype,a.fownerid,a.ftime,a.fgroupid,a.fbusinesskey,a.fentitynumber,").append(assigneeSQL).append(",a.factivityid,");
        sql.append(activityNameSQL).append(',').append(subActivityNameSQL).append(", a.FRESULTNUMBER resultNumber,").append(assignorNameSQL).append(',');
        sql.append(" '' handlestate, a.fispublic,a.fbizidentifykey,a.fstep fstep,a.fterminalway fterminalway,a.fsubprocessinstanceid fsubprocessinstanceid, ");
        if ("T_WF_TRDHICOMMENT".equals(tableName)) {
            sql.append(" a.factivityid facttype ");
        } else {
            sql.append(" a.fcategory facttype ");
        }
        sql.append("from ");
        sql.append(convertedTableName);
        sql.append(" a left join ");
        sql.append(convertedTableMultiName);
        sql.append(" b on a.fid=b.fid ");
        if ("T_WF_TRDHICOMMENT".equals(tableName) && WfUtils.isEmpty(processInstanceId)) {
            sql.append("where a.fbusinesskey=?");
        } else {
            sql.append("where a.fprocinstid=?");
        }
        sql.append(" and b.FLOCALEID = ? and a.ftype!='forceReject'");
        sql.append(" ORDER BY a.fstep ,a.ftime ASC ");
        return sql;
    }

    /**
     * 对审批记录的提交时间升序排列（新旧套接口混合时）
     * 
     * @param approvalRecordItems
     */
    private void sortApprovalRecords(List<ApprovalRecordItem> approvalRecordItems) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        approvalRecordItems.sort(new Comparator<IApprovalRecordItem>() {
            @Override
            public int compare(IApprovalRecordItem iApprovalRecordItemBefore, IApprovalRecordItem iApprovalRecordItemAfter) {
                String beforeRecord = iApprovalRecordItemBefore.getTime();
                String afterRecord = iApprovalRecordItemAfter.getTime();
                if (beforeRecord == null || afterRecord == null) {
                    return 0;
                }
                try {
                    long beforeRecordTime = sdf.parse(beforeRecord).getTime();
                    long afterRecordTime = sdf.parse(afterRecord).getTime();
                    if (beforeRecordTime > afterRecordTime) {
                        return 1;
                    } else if (beforeRecordTime < afterRecordTime) {
                        return -1;
                    }
                    return 0;
                } catch (ParseException e) {
                    logger.error(WfUtils.getExceptionStacktrace(e));
                }
                return 0;
            }
        });
    }

    /**
     * Maps comment ids to their attachment ids and details. Attachments of user 1 are excluded,
     * the instance filter is added only when an instance id exists, and the params array matches
     * the placeholders in each case. Rows come newest first, so each comment's ids are kept in
     * that order. Details are then fetched once for all ids and attached through the attachment-id
     * index.
     */
    private Map<String, RecordItemAttachmentInfo> getAttachmentMap(Map<Long, ApprovalRecordItem> recordMap) {
        String inCondition = getInCondition(recordMap.keySet());

        StringBuilder sql = new StringBuilder();
        sql.append("select a.furlid attachmentId, a.fcontentid commentId from ").append("t_wf_hiattachment");
        sql.append(" a left join ").append("t_wf_hiattachment_l").append(" b ");
        sql.append("on b.fid = a.fid and b.flocaleid = ? ");
        sql.append("where a.fuserid != 1 and a.fcontentid in ").append(inCondition).append(' ');
        if (WfUtils.isNotEmpty(processInstanceId)) {
            sql.append("and  a.fprocinstid = ? ");
        }
        sql.append("order by a.fcreatedate desc");
        String lang = RequestContext.get().getLang().toString();
        Object[] params = new Object[] {lang, processInstanceId};
        if (WfUtils.isEmpty(processInstanceId)) {
            params = new Object[] {lang};
        }
        Map<String, RecordItemAttachmentInfo> recordAttachmentMap = new HashMap<>();
        Map<String, RecordItemAttachmentInfo> attIdRefCommentId = new HashMap<>();
        List<Long> allAttachmentIds = new ArrayList<>();
        RecordItemAttachmentInfo recordAttachmentInfo = null;
        try (DataSet ds = DB.queryDataSet("getProcessAttachments", DBRoute.workflow, sql.toString(), params)) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row r = iter.next();
                String commentId = String.valueOf(r.get("commentId"));
                Long attachmentId = r.getLong("attachmentId");
                recordAttachmentInfo = recordAttachmentMap.get(commentId);
                if (recordAttachmentInfo == null) {
                    recordAttachmentInfo = new RecordItemAttachmentInfo();
                    recordAttachmentMap.put(commentId, recordAttachmentInfo);
                }
                allAttachmentIds.add(attachmentId);
                attIdRefCommentId.put(String.valueOf(attachmentId), recordAttachmentInfo);
                recordAttachmentInfo.getAttachmentIds().add(attachmentId);
            }
        }
        if (CollectionUtil.isNotEmpty(allAttachmentIds)) {
            List<ApprovalAttachmentInfo> approvalAttachments = CoordinateRecordUtil.getApprovalAttachments(allAttachmentIds);
            for (ApprovalAttachmentInfo attachment : approvalAttachments) {
                recordAttachmentInfo = attIdRefCommentId.get(attachment.getId());
                if (recordAttachmentInfo != null) {
                    recordAttachmentInfo.getAttachments().add(attachment);
                }
            }
        }
        return recordAttachmentMap;
    }

    /**
     * Renders ids as a parenthesized list in the set's iteration order, e.g. {3, 5, 9} gives
     * "(3,5,9)". Commas go between entries only.
     */
    private String getInCondition(Set<Long> keys) {
        int index = 0;
        int size = keys.size();
        StringBuilder sb = new StringBuilder("(");
        for (Long key : keys) {
            sb.append(key);
            if (index < size - 1) {
                sb.append(',');
            }
            index++;
        }
        sb.append(')');
        return sb.toString();
    }

    /**
     * 移除前认为的审批记录，目前只针对打回类型，加签类型
     * 
     * @param approvalRecordList
     * @param parentTaskId
     */
    private void removeApprovaledByGroupId(List<ApprovalRecordItem> approvalRecordList, String parentTaskId) {
        for (int i = approvalRecordList.size() - 1; i >= 0; i--) {
            if (parentTaskId.equals(approvalRecordList.get(i).getGroup())) {
                approvalRecordList.remove(i);
            }
        }
    }

    /**
     * Maps known handle states to localized labels and returns any other value unchanged. Most
     * keys match ignoring case, while suspended and manualSuspended must match exactly.
     */
    private String getState(String state) {
        if ("dismissed".equalsIgnoreCase(state)) {
            return ResManager.loadKDString("被驳回", "ApprovalRecordCmd_6", "bos-wf-engine");
        } else if ("willApproval".equalsIgnoreCase(state)) {
            return ResManager.loadKDString("待审核", "ApprovalRecordCmd_7", "bos-wf-engine");
        } else if ("willHandled".equalsIgnoreCase(state)) {
            return ResManager.loadKDString("待处理", "ApprovalRecordCmd_8", "bos-wf-engine");
        } else if ("freeze".equalsIgnoreCase(state)) {
            return ResManager.loadKDString("已冻结", "ApprovalRecordCmd_9", "bos-wf-engine");
        } else if ("approved".equalsIgnoreCase(state)) {
            return ResManager.loadKDString("已审核", "ApprovalRecordCmd_10", "bos-wf-engine");
        } else if ("suspended".equals(state)) {
            return ResManager.loadKDString("已挂起", "ApprovalRecordCmd_11", "bos-wf-engine");
        } else if (MANUALSUSPENDED.equals(state)) {
            return ResManager.loadKDString("已手动挂起", "ApprovalRecordCmd_12", "bos-wf-engine");
        }
        return state;
    }

    /**
     * 
     * 根据业务键获取接入信任通的审批记录
     * 
     * @return
     */
    private List<IApprovalRecordGroup> getTrdCommentByBusinessKey() {
        // 要走到这个方法的前置条件是没有businsesskey的审批流数据，集合为空
        List<ApprovalRecordItem> items = this.getApprovaledItems(null, Boolean.FALSE);
        if (WfUtils.isNotEmptyForCollection(items)) {
            for (int i = 0; i < items.size(); i++) {
                ApprovalRecordItem approvalRecordItem = items.get(i);
                // 无业务keyid的接入信任通数据不分组
                approvalRecordItem.setGroup(String.valueOf(DBServiceHelper.genGlobalLongId()));
            }
            return this.formatData(items, null);
        } else {
            return Collections.emptyList();
        }
    }
}
