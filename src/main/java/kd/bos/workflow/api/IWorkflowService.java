package kd.bos.workflow.api;

import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.bos.workflow.engine.dynprocess.freeflow.WFDecisionOption;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.ThirdCommentInfo;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.basedata.role.WorkflowRole;
import kd.bos.workflow.basedata.role.WorkflowRoleResult;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.msg.ArchiveRouteIndexCondition;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.Comment;

/**
 * The workflow operations offered to business applications and the open API: tasks, process
 * instances, approval records and triggers.
 */
public interface IWorkflowService {

    /**
     * Unlike withdrawTask, this returns a map of results, whose keys this interface does not fix.
     */
    Map<String, Object> withdrawTransferTask(Long taskId, Long userId);

    void withdrawTask(Long taskId, Long userId);

    /** Withdraws the user's latest handled task of the bill. */
    void withdrawTaskByBusinessKeyAndUserId(String businessKey, Long userId);

    /** Takes back the user's reply to a coordination request. */
    void withdrawCoordinateTaskReply(Long taskId, Long userId);

    void taskCoordinateReply(Long taskId, ILocaleString replyContent, Map<String, Object> dataMap, Long userId);

    /**
     * Batch form of taskCirculate. It takes a list of task ids and one message, and gives back one
     * BatchOperateResult for the whole list.
     */
    BatchOperateResult taskCirculateForBatch(List<Long> taskIds, List<Long> assignees, Long transferFromId,
            ILocaleString message);

    List<IApprovalRecordGroup> getApprovalRecords(String entityNumber, String businessKey, boolean allRecord);

    /** Resumes a suspended process instance. */
    void revokeSuspendProcessInstancesByIds(Long processInstanceId);

    void suspendProcessInstanceByProcessInstanceId(Long processInstanceId);

    /**
     * The destination node id comes before the source node id. Swapping them compiles but jumps
     * the wrong way.
     */
    void jumpToNode(Long processInstanceId, String destId, String srcId);

    /**
     * Takes its arguments in the same order as jumpToNode, destination first. The reason is an
     * ILocaleString, so it can hold one text per language.
     */
    void jumpToNodeWithReason(Long processInstanceId, String destId, String srcId, ILocaleString reason);

    /** Ends the process instance for good (abandons it). */
    void abortProcessInstance(Long processInstanceId);

    IPreComputorRecord getPreComputorRecord(Long processInstanceId);

    /**
     * Takes businessKey before entityNumber, the reverse of getApprovalRecords and of the
     * single-bill tryTriggerProcess.
     */
    Long getProcessInstanceIdByBusinessKeyAndEntityNumber(String businessKey, String entityNumber);

    /** Starts the processes the operation on the bill triggers. */
    void tryTriggerProcess(String businessKey, String operation, String entityNumber, Map<String, Object> variables);

    /**
     * The overload for several bills takes no entityNumber, unlike the single-bill form.
     */
    void tryTriggerProcess(DynamicObject[] bills, String operation, Map<String, Object> variables);

    void addProcessRelationPerson(Long processInstanceId, List<Long> assigneeIds);

    /**
     * Names the instance by entity number and business key instead of by process instance id.
     */
    void addProcessRelationPerson(String entityNumber, String businessKey, List<Long> assigneeIds);

    /** A new, unsaved comment to fill in and pass to the comment methods. */
    Comment createNewComment();

    /** Writes the comment onto the third-party comment of the related process. */
    void updateTrdRelatedProcComment(String relatedProc, Comment comment);

    /** The user's running applications, filtered by "subject" and "entityName". */
    DynamicObjectCollection getApplyTasksByStartId(int start, int limit, String userId, Map<String, String> filters);

    /** The user's handled tasks, filtered by "subject", "billno", "entityName" and "terminalType". */
    DynamicObjectCollection getHandledTasksByUserId(int start, int limit, String userId, Map<String, String> filters,
            String orderBy);

    /**
     * start and limit are boxed Integers here, so null fits the signature.
     * getApplyedProcessAssistantDatas takes primitive ints instead.
     */
    DynamicObjectCollection getApplyedProcessAssistantCollection(Long userId, Integer start, Integer limit,
            String starterOrSubjectFilter, String timeFilter, Map<String, Object> paramFilter);

    String addSign(Long taskId, AddSignInfo addSignInfo);

    List<String> getArchiveRouteKeys(String archiveEntity, List<ArchiveRouteIndexCondition> conditions);

    WorkflowRoleResult updateWorkflowRole(List<WorkflowRole> roles);

    void rebuildBillSummaryConfigRuntimeMeta(DynamicObject billSummaryConfig);

    // ---- members reached by name through the open API services (invokeBOSService "IWorkflowService") ----

    void addComment(Comment comment);

    /**
     * Looks comments up by task id, not by process instance.
     */
    DynamicObjectCollection getCommentsByTaskId(Long taskId);

    /**
     * Get a new ThirdCommentInfo here, fill it in, then pass it to addTrdComment.
     */
    ThirdCommentInfo createNewTrdComment();

    void addTrdComment(ThirdCommentInfo trdComment);

    /** Completes the task for the user with the decision option of the given number and the opinion. */
    void completeTask(Long taskId, Long userId, String decOptionNumber, String auditMessage);

    /**
     * Completes the active task of node nodeId of the bill's process; with checkUser the user must
     * be a participant of that task.
     */
    void completeTask(String businessKey, String nodeId, Long userId, String decOptionNumber, String auditMessage,
            boolean checkUser);

    /** Agrees (first approve-type decision option) each task of the comma-separated ids; returns id -> result. */
    Map<String, String> batchAgreeTaskWithUserId(String taskIds, ILocaleString message, Long userId);

    TaskInfo findTaskById(Long taskId);

    /**
     * Takes a TaskInfo, such as one from findTaskById, together with the participant ids to store
     * for it.
     */
    void updateTaskInfoAndParticipant(TaskInfo taskInfo, List<Long> participants);

    List<WFDecisionOption> getApprovalDecisionOptions(Long taskId);

    /**
     * The decision option is given by number, as in completeTask.
     */
    List<WFRejectNodesModel> getRejectNodes(Long taskId, String decisionOptionNumber);

    Map<String, Object> getPageVariables(Long taskId);

    /**
     * User ids come back as Longs, but assignNextParticipant takes them as Strings. Convert them
     * when passing one result to the other.
     */
    Map<String, Map<String, List<Long>>> getNextUseableUserAndScope(Long taskId, String auditNumber);

    void assignNextParticipant(Long taskId, Map<String, List<String>> dynParticipants);

    List<Map<String, String>> getAuditAllowModifiedFields(Long taskId, String type);

    List<IApprovalRecordItem> getAutoCoorinateUsers(Long taskId);

    List<IApprovalRecordGroup> getAllApprovalRecord(String businessKey);

    List<IApprovalRecordGroup> getAllApprovalRecordInclCoordinate(String businessKey);

    /**
     * Works on a whole process instance rather than on a task id.
     */
    BatchOperateResult taskReminders(Long processInstanceId, ILocaleString reminderMsg);

    void taskTransferNew(Long taskId, Long transfererId, String transferOpinion, Boolean transferSubscribe,
            Long userId);

    String taskCoordinateNew(Long taskId, List<Long> userIds, ILocaleString coordinateMsg, Boolean isPublic,
            Long userId);

    /**
     * Withdraws requests sent to the coordinaterIds. A reply is taken back with
     * withdrawCoordinateTaskReply instead.
     */
    String taskCoordinateRequestWithdraw(Long taskId, List<Long> coordinaterIds, Long userId);

    Map<String, Object> taskCirculate(Long taskId, List<Long> userIds, ILocaleString circulationMsg);

    /**
     * The admin forms address the node by process instance id and activity id, not by task id as
     * addSign does.
     */
    String addSignByAdmin(Long procInstId, String activityId, AddSignInfo addSignInfo);

    String addSignClearByAdmin(Long procInstId, String activityId);

    Boolean existProcDefByEntityNumber(String entityNumber);

    List<EnabledProcessInfo> getEnabledProcesses(DynamicObject bill, String operation);

    /**
     * userId is a String here, as in getHandledTasksByUserId, while most other methods take a
     * Long.
     */
    DynamicObjectCollection getToHandleTasksByUserId(int start, int limit, String userId, Map<String, String> filters,
            String orderBy);

    /**
     * Same filters as getApplyedProcessAssistantCollection, but with primitive int paging, so null
     * cannot be passed for start or limit.
     */
    DynamicObjectCollection getApplyedProcessAssistantDatas(Long userId, int start, int limit,
            String starterOrSubjectFilter, String timeFilter, Map<String, Object> paramFilter);

    /** Counts of the user's tasks by kind: tohandle, handled, toapply, applyed. */
    Map<String, Integer> getTaskCounts(String userId);

    /** The count of one kind (tohandle, handled, toapply, applyed; case-insensitive). */
    int getTaskCountByType(String userId, String type);

    /** Entity number -> count of the user's tasks of the kind (empty type: tohandle). */
    Map<String, Integer> getTaskEntityName(Long userId, String type);

    List<Long> getWorkflowMultiLanguageIdsByAppId(String applicationId);

    Map<String, Object> getWorkflowMultiLanguageWords(Long resourceId);

    void applyWorkflowMultiLanguageWords(Map<String, Object> mutiLangDatas);

    Map<String, Object> makeWorkflowMultiLanguagePackage(Map<String, Object> mutiLangDatas);

    /** Calls the method of the workflow plug-in class on the arguments, in the app that owns the bill. */
    Object invokeBizPlugin(String plugin, String method, Object[] args);

    /** Calls the method of the bill relation class (a custom relation type's parse class) on the arguments, in the app that owns it. */
    Object invokeBillRelationMethod(String relationClass, String method, Object[] args);
}
