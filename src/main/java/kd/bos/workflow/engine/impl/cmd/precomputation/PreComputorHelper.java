/*
 * Computes precomputation records for a process instance with DefaultPrecomputatorCmd, then either
 * returns them directly or stores them through the command context's precomputation entity
 * manager. A record holds header fields and a list of per-node items, each with a node id, type,
 * status, assignees and next node ids. Before storing, the persisting paths mark the instance's
 * existing records invalid and stamp the record with its strategy, validity and version;
 * record2Entity then converts it and it is inserted. Readers query valid records and convert them
 * back with entity2Record. Several methods walk a record's item list in stored order, keeping a
 * growing list of reachable node ids seeded with a start node, so a node only counts as reached if
 * an earlier matched item named it as a next node.
 */
package kd.bos.workflow.engine.impl.cmd.precomputation;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.precomputation.impl.DefaultPrecomputatorCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputorInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputorInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputorInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;

/**
 * 预计算辅助类，负责执行预计算以及预计算记录的读取和转换
 *
 */
public final class PreComputorHelper {

    /**
     * Used only to log, at info level, exceptions swallowed by the two persisting entry points
     * that run from task behaviour.
     */
    protected static Log logger = LogFactory.getLog(PreComputorHelper.class.getName());

    /**
     * Default strategy: doPreComputor(Long) stores records under this value.
     */
    public static final String STRATEGY_THROUGH = "through";
    /**
     * Strategy stamped on records that getPreComputorRecordForFlowchar computes and stores.
     */
    public static final String STRATEGY_VIEWFLOWCHAR = "viewflowchar";
    /**
     * Strategy for after-audit computations; it is passed to DefaultPrecomputatorCmd and also
     * stored on records built from an audit task's decision options.
     */
    public static final String STRATEGY_AFTERAUDIT = "afteraudit";

    /**
     * Field name of the business bill's modification time. The entity type is checked for this
     * property before the field is loaded.
     */
    private static final String MODIFYTIME = "modifytime";

    /**
     * 获取预计算服务，立即计算，不持久化
     * 
     * @param procInstId
     * @return
     */
    public static IPreComputorRecord getPreComputorRecordByImmediateCalc(Long procInstId) {
        // Computes with the current command context and returns the result as is. No strategy,
        // validity or version is set, nothing is stored, and existing records keep their validity.
        return new DefaultPrecomputatorCmd(procInstId).execute(Context.getCommandContext());
    }

    /**
     * 获取预计算服务
     *
     * @param procInstId
     * @return
     */
    public static IPreComputorRecord getPreComputorRecord(Long procInstId) {
        CommandContext commandContext = Context.getCommandContext();

        // Only records still marked valid for this instance match; if several match, the first one
        // returned is used.
        QFilter procinstFilter = new QFilter("processinstanceid", "=", procInstId);
        QFilter validityFilter = new QFilter("validity", "=", Boolean.TRUE);
        QFilter[] qFilter = {procinstFilter,validityFilter};
        List<PreComputorInstanceEntity> dym = commandContext.getPreComputorEntityManager().findByQueryFilters(qFilter);
        // When nothing valid is stored, a fresh computation runs under the through strategy, which
        // also invalidates, stores and returns the new record.
        if (dym == null || (dym != null && dym.isEmpty()))
            return doPreComputor(procInstId);
        else
            return entity2Record(dym.get(0));
    }

    /**
     * 执行预计算
     *
     * @param procInstId
     * @return
     */
    public static IPreComputorRecord doPreComputor(Long procInstId) {
        return doPreComputor(procInstId, STRATEGY_THROUGH);
    }

    /**
     * 执行预计算
     *
     * @param procInstId
     * @param strategy
     * @return
     */
    public static IPreComputorRecord doPreComputor(Long procInstId, String strategy) {
        // Passes no user task and no task, so the stored record gets no entry node, default
        // decision or entry task id.
        return doPreComputor(procInstId, strategy, null, null);
    }

    /**
     * 执行预计算
     *
     * @param procInstId
     * @param strategy
     * @param userTask
     * @param task
     * @return
     */
    private static IPreComputorRecord doPreComputor(Long procInstId, String strategy, UserTask userTask, TaskEntity task) {
        CommandContext commandContext = Context.getCommandContext();
        // Invalidation comes before the new record is inserted, so after this call the new record
        // is the only valid one this helper created for the instance.
        invalidInstanceByProcinstId(procInstId); // 将现有的记录置为失效
        IPreComputorRecord pcRecord = new DefaultPrecomputatorCmd(procInstId).execute(commandContext);
        PreComputorInstanceEntityManager manager = commandContext.getPreComputorEntityManager();
        pcRecord.setStrategy(strategy);
        pcRecord.setValidity(Boolean.TRUE); // 设置状态为有效
        // The version is whatever getMaxVersion returns after the invalidation step; this method
        // does not adjust it.
        pcRecord.setVersion(manager.getMaxVersion(procInstId));
        // This fills in the entry node, default decision and task on the record, saves it and
        // returns it.
        return insertRecord(procInstId, pcRecord, userTask, task);
    }

    /**
     * 按审核后策略进行预计算，不持久化
     *
     * @param procInstId
     * @return
     */
    public static IPreComputorRecord doAfterAuditPreComputor(Long procInstId) {
        CommandContext commandContext = Context.getCommandContext();
        // Uses the after-audit constructor without a decision option. Nothing is stored, and no
        // entry node or task fields are filled.
        return new DefaultPrecomputatorCmd(procInstId, STRATEGY_AFTERAUDIT).execute(commandContext);
    }

    /**
     * 从当前节点往后查找仅由指定参与人手工处理的审核节点，找不到返回null
     *
     * @param record
     * @param currentNodeId
     * @param participant
     * @return
     */
    public static IPreComputorRecordItem getNextAfterAuditNode(IPreComputorRecord record, String currentNodeId, Long participant) {
        // Walks the items in list order from currentNodeId and returns the first reached audit
        // node handled by hand by participant alone. Example: A(next B), B(next C), C is an
        // AuditTask, byHand, with assignee [7]. Starting at A for participant 7, A is matched and
        // adds B; B is not an audit node and adds C; C meets every test and is returned. Items
        // that come before the start node in the list are never reached.
        List<IPreComputorRecordItem> data = record.getPcrData();
        List<String> currentNodeIds = new ArrayList<>();
        currentNodeIds.add(currentNodeId);
        for (IPreComputorRecordItem node : data) {
            String nodeId = node.getNodeId();
            Boolean normal = node.getIsNormal();
            // Items not marked normal are passed over, so their next node ids never join the
            // reachable set.
            if (normal && currentNodeIds.contains(nodeId)) {
                List<Long> assigneeList = node.getAssignee();
                String status = node.getStatus();
                String nodeType = node.getNodeType();
                // Exactly one assignee, equal to participant, is required. The start node itself
                // is excluded, so a search never returns the node it began from.
                if ("AuditTask".equals(nodeType) && "byHand".equals(status) && assigneeList.size() == 1 && assigneeList.contains(participant)
                        && !currentNodeId.equals(nodeId)) {
                    return node;
                }
                List<String> nextNodeId = node.getNextNodeId();
                // Ids may be added more than once; the list is only tested for membership, so
                // duplicates do no harm.
                currentNodeIds.addAll(nextNodeId);
            }
        }
        return null;
    }

    /**
     * 获取审核后策略的预计算记录；存在有效记录则直接取，否则重新计算
     *
     */
    public static IPreComputorRecord getPreComputorRecordFromApprovalPageForAfterAudit(Long procInstId, DecisionOption option, AuditTask auditTask, TaskEntity task) {
        // Looks up a stored valid record for this instance, activity and decision option number.
        // Only when none exists does it compute one for this option. That computed record is
        // filled with strategy, validity, version and entry fields but is not stored, and existing
        // records are not invalidated.
        CommandContext commandContext = Context.getCommandContext();
        String activityId = auditTask.getId();
        QFilter procinstFilter = new QFilter("processinstanceid", "=", procInstId);
        QFilter validityFilter = new QFilter("validity", "=", Boolean.TRUE);
        QFilter activityIdFilter = new QFilter("activityid", "=", activityId);
        QFilter auditFilter = new QFilter("entryauditnumber","=",option.getNumber());
        QFilter[] qFilter = {procinstFilter, validityFilter,activityIdFilter,auditFilter};
        List<PreComputorInstanceEntity> dym = commandContext.getPreComputorEntityManager().findByQueryFilters(qFilter);
        IPreComputorRecord pcRecord;
        // The result of findByQueryFilters is used without a null test here, unlike in
        // getPreComputorRecord.
        if (dym.isEmpty()) {
            pcRecord = new DefaultPrecomputatorCmd(procInstId, STRATEGY_AFTERAUDIT, option).execute(commandContext);
            pcRecord.setEntryAuditNumber(option.getNumber());
            // The option name is resolved for the process instance under the multi-language key
            // built from the activity id and the option id.
            String opKey = BpmnModelUtil.getDecisionNameMultiKey(activityId, option.getId());
            ILocaleString optionName = BpmnModelUtil.getMultiLangFieldValue(procInstId, opKey, option.getName());
            pcRecord.setEntryAuditName(optionName);
            PreComputorInstanceEntityManager manager = commandContext.getPreComputorEntityManager();
            // The version is read without invalidating anything first, so it reflects the
            // instance's currently stored records.
            int maxVersion = manager.getMaxVersion(procInstId);
            pcRecord.setStrategy(STRATEGY_AFTERAUDIT);
            pcRecord.setValidity(Boolean.TRUE); // 设置状态为有效
            pcRecord.setVersion(maxVersion);
            pcRecord.setEntryNodeId(activityId);//第一个节点id
            String nodeKey = BpmnModelUtil.getActivityNameMultiKey(activityId);
            ILocaleString nodeName = BpmnModelUtil.getMultiLangFieldValue(procInstId, nodeKey, auditTask.getName());
            pcRecord.setEntryNodeName(nodeName);//第一个节点名字
            // task is dereferenced on this path, so it must be non-null whenever no stored record
            // matches.
            pcRecord.setEntryTaskId(task.getId());
        } else {
            pcRecord = entity2Record(dym.get(0));
        }
        return pcRecord;
    }

    /**
     * 若同一处理人在后续还有单独处理的审核节点，则将当前节点置为跳过状态
     *
     * @param record
     * @return
     */
    public static IPreComputorRecord updateAfterAuditRecord(IPreComputorRecord record) {
        // Updates the given record's items in place and returns the same object. Each normal,
        // hand-handled audit node with a single assignee is set to skip when getNextAfterAuditNode
        // finds a later such node for the same person. Example: A, B and C are chained byHand
        // audit nodes all assigned to [7]. A finds B and becomes skip; B finds C and becomes skip.
        // C finds nothing after it and stays byHand.
        List<IPreComputorRecordItem> data = record.getPcrData();
        for (IPreComputorRecordItem node : data) {
            String nodeId = node.getNodeId();
            Boolean normal = node.getIsNormal();
            if (normal) {
                List<Long> assigneeList = node.getAssignee();
                String status = node.getStatus();
                String nodeType = node.getNodeType();
                if ("AuditTask".equals(nodeType) && "byHand".equals(status) && assigneeList.size() == 1) {
                    // The forward search tests for byHand status, so a later node already set to
                    // skip in this pass no longer counts as a match.
                    IPreComputorRecordItem item = getNextAfterAuditNode(record, nodeId, assigneeList.get(0));
                    if (item != null) {
                        node.setStatus("skip");
                    }
                }
            }
        }
        return record;
    }

    /**
     * 根据某个点获取其后续的人工处理节点列表，遇到结束节点时也加入结果
     * 
     * @param record
     * @param currentNodeId
     * @return
     */
    public static List<IPreComputorRecordItem> getNextNodeForAfterAudit(IPreComputorRecord record,String currentNodeId){
        // Collects the first hand-handled nodes reachable from currentNodeId, plus any reached end
        // events. The walk stops at a byHand node, whose next ids are not followed, and passes
        // through nodes of any other status. The start node is never added, even if it is byHand;
        // its next ids are followed instead. Example: S(next A), A byAuto(next B, C), B byHand, C
        // an EndNoneEvent gives [B, C].
        List<IPreComputorRecordItem> result =new ArrayList<>(0);
        List<IPreComputorRecordItem> data=record.getPcrData();
        List<String> currentNodeIds = new ArrayList<>();
        currentNodeIds.add(currentNodeId);
        for(IPreComputorRecordItem node:data){
            String nodeId = node.getNodeId();
            Boolean normal=node.getIsNormal();
            if(normal && currentNodeIds.contains(nodeId)){
                String nodeType=node.getNodeType();
                // End events are added whatever their status, and nothing after them is followed.
                if("EndNoneEvent".equals(nodeType)){
                    result.add(node);
                }else{
                    String status=node.getStatus();
                    if("byHand".equals(status)&&!currentNodeId.equals(nodeId)){
                        result.add(node);
                    } else {
                        List<String> nextNodeId = node.getNextNodeId();
                        currentNodeIds.addAll(nextNodeId);
                    }
                }
            }
        }
        return result;
    }

    /**
     * 填充预计算记录的入口节点、默认决策项和任务信息，并保存该记录
     *
     * @param procInstId
     * @param pcRecord
     * @param userTask
     * @param task
     * @return
     */
    private static IPreComputorRecord insertRecord(Long procInstId, IPreComputorRecord pcRecord, UserTask userTask, TaskEntity task) {
        // Entry node and decision fields are filled only when a user task is given. The through
        // and flowchart paths pass null, so their records carry only what the computation
        // produced.
        if (userTask != null) {
            pcRecord.setEntryNodeId(userTask.getId());
            String nodeKey = BpmnModelUtil.getActivityNameMultiKey(userTask.getId());
            ILocaleString nodeName = BpmnModelUtil.getMultiLangFieldValue(procInstId, nodeKey, userTask.getName());
            pcRecord.setEntryNodeName(nodeName);
            // When the task has no default decision option, the entry audit number and name are
            // left as the computation set them.
            DecisionOption defaultDecision = BpmnModelUtil.getDefaultOption(userTask);
            if (defaultDecision != null) {
                pcRecord.setEntryAuditNumber(defaultDecision.getNumber());
                String opKey = BpmnModelUtil.getDecisionNameMultiKey(userTask.getId(), defaultDecision.getId());
                ILocaleString optionName = BpmnModelUtil.getMultiLangFieldValue(procInstId, opKey, defaultDecision.getName());
                pcRecord.setEntryAuditName(optionName);
            }
        }
        if (task != null) {
            pcRecord.setEntryTaskId(task.getId());
        }
        // Each call inserts a new row. Invalidating the older rows is left to the caller, which
        // doPreComputor does before computing.
        Context.getCommandContext().getPreComputorEntityManager().insert(record2Entity(pcRecord));
        return pcRecord;
    }

    /**
     * 使流程实例id所对应的现有记录失效，入参是流程实例id
     *
     * @param procinstId
     */
    public static void invalidInstanceByProcinstId(Long procinstId) {
        // Delegates marking this instance's stored records invalid to the manager. The rows stay
        // stored.
        PreComputorInstanceEntityManager manager = Context.getCommandContext().getPreComputorEntityManager();
        manager.invalidInstanceByProcInstId(procinstId);
    }

    /**
     * 判断流程实例id所对应的有效记录是否存在，入参是流程实例id
     *
     * @param procInstId
     * @return
     */
    public static boolean existValidInstanceByProcInstId(Long procInstId) {
        PreComputorInstanceEntityManager manager = Context.getCommandContext().getPreComputorEntityManager();
        return manager.existValidInstanceByProcInstId(procInstId);
    }

    /**
     * Removes the instance's stored records through the manager, instead of only marking them
     * invalid.
     */
    public static void deleteInstanceByProcInstId(Long procinstId) {
        PreComputorInstanceEntityManager manager = Context.getCommandContext().getPreComputorEntityManager();
        manager.deleteInstanceByProcInstId(procinstId);
    }

    /**
     * 基于审核节点的各个同意决策项进行审核后预计算
     *
     * @param procInstId
     * @param strategy
     * @param auditTask
     * @param task
     */
    public static void doPreComputorFromAuditTaskForAfterAudit(Long procInstId, String strategy, AuditTask auditTask, TaskEntity task) {
        // Stores one after-audit record per approve-type decision option of the audit task. It
        // does nothing when after-audit storage is switched off in configuration or no audit task
        // is given. Any exception is logged and swallowed, so the calling task flow carries on.
        CommandContext commandContext = Context.getCommandContext();
        if (!WfConfigurationUtil.enableAfterAuditPreComputorStorage()) {
            return;
        }
        if (auditTask == null) {
            return;
        }
        try {
            // 基于审核同意点各自进行预计算
            List<IPreComputorRecord> recordList = new ArrayList<>(0);
            List<DecisionOption> dos = auditTask.getDecisionOptions();
            for (DecisionOption option : dos) {
                if ("approve".equals(option.getAuditType())) {
                    // Every option is computed before anything is invalidated, so an exception
                    // while computing leaves the instance's old records valid.
                    IPreComputorRecord pcRecord = new DefaultPrecomputatorCmd(procInstId, STRATEGY_AFTERAUDIT, option).execute(commandContext);
                    pcRecord.setEntryAuditNumber(option.getNumber());
                    String opKey = BpmnModelUtil.getDecisionNameMultiKey(auditTask.getId(), option.getId());
                    ILocaleString optionName = BpmnModelUtil.getMultiLangFieldValue(procInstId, opKey, option.getName());
                    pcRecord.setEntryAuditName(optionName);
                    recordList.add(pcRecord);
                }
            }
            if (!recordList.isEmpty()) {
                invalidInstanceByProcinstId(procInstId); // 将现有的记录置为失效
                PreComputorInstanceEntityManager manager = commandContext.getPreComputorEntityManager();
                // The version is read once, after invalidation, so every option record from this
                // call shares the same version. The records differ by entry audit number, which
                // getPreComputorRecordFromApprovalPageForAfterAudit filters on.
                int maxVersion = manager.getMaxVersion(procInstId);
                for (IPreComputorRecord pcRecord : recordList) {
                    pcRecord.setStrategy(strategy);
                    pcRecord.setValidity(Boolean.TRUE); // 设置状态为有效
                    pcRecord.setVersion(maxVersion);
                    //保存第一个节点id和name
                    pcRecord.setEntryNodeId(auditTask.getId());
                    String nodeKey = BpmnModelUtil.getActivityNameMultiKey(auditTask.getId());
                    ILocaleString nodeName = BpmnModelUtil.getMultiLangFieldValue(procInstId, nodeKey, auditTask.getName());
                    pcRecord.setEntryNodeName(nodeName);
                    //保存任务id
                    pcRecord.setEntryTaskId(task.getId());
                    manager.insert(record2Entity(pcRecord));
                }
            } else {
                // With no approve-type option, the audit task is handled as a plain user task. One
                // record is computed and stored with its default decision, if it has one.
                doPreComputor(procInstId, strategy, auditTask, task);
            }
        } catch (Exception e) {
            // Only the node id and the stack trace text are logged, and the exception is not
            // rethrown.
            logger.info(String.format("error occur when precompute on node[%s],msg is [%s]", auditTask.getId(), WfUtils.getExceptionStacktrace(e)));
        }
    }

    /**
     * 在ActivityBehavior中进行预计算；已有有效记录时，仅在单据、动态参与人或方案更新后才重新计算
     *
     * @param procInstId
     * @param strategy
     * @param userTask
     * @param task
     */
    public static void doPreComputorFromActivityBehavior(Long procInstId, String strategy, UserTask userTask, TaskEntity task) {
        // Stores a record when a task is reached. It does nothing when precomputation storage is
        // off or no user task is given. Without a valid record it always computes. With one, a
        // task whose type is exactly "UserTask" always recomputes. Other types recompute only if
        // the bill, a dynamic participant or the scheme changed after the stored record did; the
        // checks run in that order, and the first change found recomputes once and returns.
        CommandContext commandContext = Context.getCommandContext();
        if (!WfConfigurationUtil.enablePreComputorStorage()) {
            return;
        }
        if (userTask == null) {
            return;
        }
        try {
            if (existValidInstanceByProcInstId(procInstId)) {
                if ("UserTask".equals(userTask.getType())){
                    doPreComputor(procInstId, strategy, userTask, task);
                }else {
                    // 历史记录是否更新
                    QFilter procinstFilter = new QFilter("processinstanceid", "=", procInstId);
                    QFilter validityFilter = new QFilter("validity", "=", Boolean.TRUE);
                    QFilter[] qFilter = { procinstFilter, validityFilter };
                    List<PreComputorInstanceEntity> dym =
                            commandContext.getPreComputorEntityManager().findByQueryFilters(qFilter, "schemeid,modifydate", null);
                    PreComputorInstanceEntity entity = dym.get(0);
                    Date entityDate = entity.getModifyDate();
                    // A stored record with no modify date cannot be compared, so it is kept
                    // without any check.
                    if (entityDate == null){
                        return;
                    }
                    // Bill types without a modifytime property skip the bill check instead of
                    // loading a field they lack.
                    DynamicObjectType dot = MetadataServiceHelper.getDataEntityType(task.getEntityNumber());
                    if (dot.findProperty(MODIFYTIME) != null){
                        // Loads only the modifytime field of the bill identified by the task's
                        // business key.
                        DynamicObject dyno = BusinessDataServiceHelper.loadSingle(task.getBusinessKey(), task.getEntityNumber(), MODIFYTIME);//只查询出修改的时间
                        Date billdate = dyno.getDate(MODIFYTIME);
                        if (billdate != null){
                            // Strictly later times trigger recomputation; an equal time does not.
                            // Example: record modified at 10:00 and bill modified at 10:05 means
                            // the record is recomputed.
                            if (entityDate.before(billdate)){
                                doPreComputor(procInstId, strategy, userTask, task);
                                return;
                            }
                        }
                    }
                    List<DynamicResourceEntity> drEntity = commandContext.getDynamicResourceEntityManager()
                            .findByProcessInstanceId(procInstId);
                    // Every dynamic participant entry of the instance is compared, and entries
                    // without a modify date are ignored.
                    for (DynamicResourceEntity e : drEntity){
                        if (e.getModifyDate() != null){
                            if (entityDate.before(e.getModifyDate())){
                                doPreComputor(procInstId, strategy, userTask, task);
                                return;
                            }
                        }
                    }
                    Long schemeid = entity.getSchemeId();
                    // The scheme is found by the stored record's scheme id. A missing scheme or
                    // scheme date means no change is assumed.
                    DynamicConfigSchemeEntity dcsentity = commandContext.getDynamicConfigSchemeEntityManager()
                            .findById(schemeid,"modifyDate");
                    if (dcsentity != null){
                        Date schemeDate = dcsentity.getModifyDate();
                        if (schemeDate != null){
                            if (entityDate.before(schemeDate)){
                                doPreComputor(procInstId, strategy, userTask, task);
                                return;
                            }
                        }
                    }
                }


            } else {
                doPreComputor(procInstId, strategy, userTask, task);
            }
        } catch (Exception e) {
            // Exceptions are logged with the user task id and swallowed, as in the audit-task
            // variant.
            logger.info(String.format("error occur when precompute on node[%s],msg is [%s]", userTask.getId(), WfUtils.getExceptionStacktrace(e)));
        }
    }

    /**
     * 获取预计算服务,用于流程图
     *
     * @param procInstId
     * @return
     */
    public static IPreComputorRecord getPreComputorRecordForFlowchar(Long procInstId) {
        // Returns a record for the flowchart. It recomputes and stores under the flowchart
        // strategy when no valid record exists or the stored one is stale. Otherwise it trims the
        // stored items to those reachable from the instance's current activities.
        CommandContext commandContext = Context.getCommandContext();
        QFilter procinstFilter = new QFilter("processinstanceid", "=", procInstId);
        QFilter validityFilter = new QFilter("validity", "=", Boolean.TRUE);
        QFilter[] qFilter = {procinstFilter, validityFilter};
        List<PreComputorInstanceEntity> dym = commandContext.getPreComputorEntityManager().findByQueryFilters(qFilter);
        if (dym.isEmpty())
            return doPreComputor(procInstId, STRATEGY_VIEWFLOWCHAR);
        PreComputorInstanceEntity entity = dym.get(0);
        Date entityDate = entity.getModifyDate();
        //排查参与数据更新时间
        List<DynamicResourceEntity> drEntity = commandContext.getDynamicResourceEntityManager()
                .findByProcessInstanceId(procInstId);
        // Any dynamic participant changed after the stored record was last modified makes the
        // record stale, and it is recomputed with the flowchart strategy. A record or an entry
        // without a modify date cannot be compared, so it counts as no change.
        for (DynamicResourceEntity e : drEntity){
            if(entityDate != null && e.getModifyDate() != null && entityDate.before(e.getModifyDate()))
                return doPreComputor(procInstId, STRATEGY_VIEWFLOWCHAR);
        }
        //排查方案更新时间
        Long schemeid = entity.getSchemeId();
        DynamicConfigSchemeEntity dcsentity = commandContext.getDynamicConfigSchemeEntityManager()
                .findById(schemeid,"modifyDate");
        Date schemeDate = dcsentity == null ? null : dcsentity.getModifyDate();
        // A scheme modified after the record also forces recomputation. A missing scheme or scheme
        // date does not count as a change, so the stored record is kept.
        if(entityDate != null && schemeDate != null && entityDate.before(schemeDate))
            return doPreComputor(procInstId, STRATEGY_VIEWFLOWCHAR);
        //如果预计算已经保存过则直接取
        IPreComputorRecord pcRecord = entity2Record(dym.get(0));
        //根据当前活动节点筛选预计算结果
        List<ExecutionEntity> execution = commandContext.getExecutionEntityManager().findByQueryFilters(new QFilter[]{new QFilter("processInstanceId","=",procInstId),new QFilter("scope","=",Boolean.TRUE)});
        // The first scope execution of the instance is used. Its activity id may list several ids
        // separated by commas, and all of them seed the reachable set.
        String activityId = execution.get(0).getActivityId();
        String[] activityIds = activityId.split(",");
        Set<String> actIdSet = new HashSet<>(activityIds.length);
        for (String actId : activityIds)
            actIdSet.add(actId);
        List<IPreComputorRecordItem> items = pcRecord.getPcrData();
        List<IPreComputorRecordItem> returnItem = new ArrayList<>();
        int sequenceNum = 0;
        // Items not marked normal are always kept. Sequence flows are always kept and counted.
        // Items whose node id is reachable are kept and add their next ids to the set.
        for (int i=0;i<items.size();i++){
            IPreComputorRecordItem item = items.get(i);
            if(!item.getIsNormal())
                returnItem.add(item);
            else if(item.getNodeType().contains("SequenceFlow")){
                returnItem.add(item);
                sequenceNum++;
            } else if(actIdSet.contains(item.getNodeId())) {
                returnItem.add(item);
                actIdSet.addAll(item.getNextNodeId());
            } else {
                // For an item not reached, the loop index moves ahead by the number of its next
                // node ids, so that many items following it in the list are passed over without
                // being examined. Example: an unreached item with next ids [Y, Z] makes the loop
                // skip the two items after it.
                if(item.getNextNodeId() != null)
                    i += item.getNextNodeId().size();
            }
        }
        // Recomputes when nothing was kept, or when the reachable id count plus the sequence flow
        // count exceeds the kept count. Example: reachable set {A, B, C}, 2 sequence flows and 4
        // kept items gives 3 + 2 = 5 > 4, so the record is recomputed.
        if(returnItem.isEmpty() || actIdSet.size() + sequenceNum > returnItem.size())
            return doPreComputor(procInstId, STRATEGY_VIEWFLOWCHAR);
        // Only the returned record object is trimmed; the stored row keeps its full item list.
        pcRecord.setPcrData(returnItem);
        return pcRecord;
    }

    // ==================预计算实体与预计算服务相关转换==================

    /**
     * 数据库持久化实体转化为预计算输出结果
     *
     * @param entity
     * @return
     */
    public static IPreComputorRecord entity2Record(PreComputorInstanceEntity entity) {
        // Builds a new record object field by field, with items from entity2Items, so changing the
        // returned record persists nothing.
        PreComputorRecord record = new PreComputorRecord();
        record.setProcessInstanceId(entity.getProcessInstanceId());
        record.setProcessDefinitionId(entity.getProcessDefinitionId());
        record.setSchemeId(entity.getSchemeId());
        record.setStrategy(entity.getStrategy());
        record.setValidity(entity.getValidity());
        record.setVersion(entity.getVersion());
        record.setBusinessKey(entity.getBusinessKey());
        record.setBillNo(entity.getBillNo());
        record.setActivityId(entity.getActivityId());
        record.setActivityName(entity.getActivityName());
        record.setEntryNodeId(entity.getEntryNodeId());
        record.setEntryNodeName(entity.getEntryNodeName());
        record.setEntryAuditNumber(entity.getEntryAuditNumber());
        record.setEntryAuditName(entity.getEntryAuditName());
        record.setEntryTaskId(entity.getEntryTaskId());
        record.setExecutionId(entity.getExecutionId());
        record.setCreateDate(entity.getCreateDate());
        record.setModifyDate(entity.getModifyDate());
        record.setPcrData(entity2Items(entity));
        return record;
    }

    /**
     * 数据库持久化实体转化为预计算结果的Items实体
     *
     * @param entity
     * @return
     */
    public static List<IPreComputorRecordItem> entity2Items(PreComputorInstanceEntity entity) {
        // Items keep the collection's row order, which the walking methods above depend on. The
        // comma-joined assignee and next node strings are split back into lists. Example: assignee
        // "101,102" becomes [101, 102].
        List<IPreComputorRecordItem> pcrData = new ArrayList<>();
        DynamicObjectCollection collection = entity.getPreComputorResult();
        Iterator<DynamicObject> iters = collection.iterator();
        while (iters.hasNext()) {
            DynamicObject iter = iters.next();
            IPreComputorRecordItem item = new PreComputorRecordItem();
            item.setIsNormal(iter.getBoolean("isnormal"));
            item.setNodeId(iter.getString("nodeid"));
            item.setNodeName(iter.getLocaleString("nodename"));
            String assigneeStr = iter.getString("assignee");
            List<Long> assignee = new ArrayList<>();
            // When the assignee string is empty the list stays empty instead of parsing an empty
            // token. A part that is not a number makes Long.parseLong throw NumberFormatException.
            if (WfUtils.isNotEmpty(assigneeStr)) {
                String[] split = assigneeStr.split(",");
                for (String ass : split) {
                    assignee.add(Long.parseLong(ass));
                }
            }
            item.setAssignee(assignee);
            item.setAssigneeName(iter.getLocaleString("assigneename"));
            item.setNodeType(iter.getString("nodetype"));
            item.setStatus(iter.getString("status"));
            item.setAuditNumber(iter.getString("auditnumber"));
            item.setBizIdentifyKey(iter.getString("bizidentifykey"));
            List<String> nextNodeId = new ArrayList<>();
            String nextNodeStr = iter.getString("nextnodeid");
            // Next node ids are split the same way but kept as strings.
            if (WfUtils.isNotEmpty(nextNodeStr)) {
                String[] split = nextNodeStr.split(",");
                for (String nextNode : split) {
                    nextNodeId.add(nextNode);
                }
            }
            item.setNextNodeId(nextNodeId);
            item.setErrType(iter.getString("errtype"));
            item.setErrMsg(iter.getLocaleString("errmsg"));
            item.setExceptionMsg(iter.getString("exceptionmsg"));
            pcrData.add(item);
        }
        return pcrData;
    }

    /**
     * 将预计算服务返回的实体转化为数据库可持久化的实体
     *
     * @param record
     * @return
     */
    public static PreComputorInstanceEntity record2Entity(IPreComputorRecord record) {
        // Copies the header fields one to one. Items are written into the result collection of a
        // new wf_precomputorinstance object, so each row gets that collection's child entity type.
        PreComputorInstanceEntity entity = new PreComputorInstanceEntityImpl();
        entity.setProcessInstanceId(record.getProcessInstanceId());
        entity.setSchemeId(record.getSchemeId());
        entity.setProcessDefinitionId(record.getProcessDefinitionId());
        entity.setStrategy(record.getStrategy());
        entity.setValidity(record.getValidity());
        entity.setVersion(record.getVersion());
        entity.setBusinessKey(record.getBusinessKey());
        entity.setBillNo(record.getBillNo());
        entity.setActivityId(record.getActivityId());
        entity.setActivityName(record.getActivityName());
        entity.setEntryNodeId(record.getEntryNodeId());
        entity.setEntryNodeName(record.getEntryNodeName());
        entity.setEntryAuditNumber(record.getEntryAuditNumber());
        entity.setEntryAuditName(record.getEntryAuditName());
        entity.setEntryTaskId(record.getEntryTaskId());
        entity.setExecutionId(record.getExecutionId());
        entity.setCreateDate(record.getCreateDate());
        entity.setModifyDate(record.getModifyDate());

        DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("wf_precomputorinstance");
        // 这里item实体定义和子实体定义的名字不一样，所以不能直接调用setValue（）方法，应该先调用get()获取流水子实体，然后调用集合的getDynamicObjectType()方法
        Object object = newDynamicObject.get("precomputorresult");
        DynamicObjectCollection collection = (DynamicObjectCollection) object;
        DynamicObjectType type = collection.getDynamicObjectType();
        List<IPreComputorRecordItem> data = record.getPcrData();
        for (IPreComputorRecordItem item : data) {
            // Each item becomes a new row of the collection's own item type.
            DynamicObject instance = (DynamicObject) type.createInstance();
            instance.set("isnormal", item.getIsNormal());
            instance.set("nodeid", item.getNodeId());
            instance.set("nodename", item.getNodeName());
            List<Long> assignee = item.getAssignee();
            StringBuilder assigneeStr = new StringBuilder();
            for (Long ass : assignee) {
                // Ids that WfUtils.isNotEmpty rejects are left out of the joined string.
                if (WfUtils.isNotEmpty(ass)) {
                    assigneeStr.append(",").append(ass.toString());
                }
            }
            // Each id is written with a leading comma, and substring(1) drops the first one.
            // Example: [5, 6] gives ",5,6" and then "5,6". The joined text is then capped at 1980
            // characters by subStringForMax.
            instance.set("assignee",
                    WfUtils.isEmpty(assigneeStr.toString()) ? "" : WfUtils.subStringForMax(assigneeStr.substring(1), 1980));
            instance.set("assigneename", item.getAssigneeName());
            instance.set("nodetype", item.getNodeType());
            instance.set("status", item.getStatus());
            instance.set("auditnumber", item.getAuditNumber());
            instance.set("bizidentifykey", item.getBizIdentifyKey());
            List<String> nextNodeId = item.getNextNodeId();
            StringBuilder nextNodeStr = new StringBuilder();
            for (String nextNode : nextNodeId) {
                nextNodeStr.append(",").append(nextNode);
            }
            // Next node ids are joined the same way; unlike assignees, they have no length cap.
            instance.set("nextnodeid", WfUtils.isEmpty(nextNodeStr.toString()) ? "" : nextNodeStr.substring(1));
            instance.set("errtype", item.getErrType());
            instance.set("errmsg", item.getErrMsg());
            // The short column gets the message capped at 2000 characters, while exceptionmsg_tag
            // receives the full text.
            instance.set("exceptionmsg", WfUtils.subStringForMax(item.getExceptionMsg(), 2000));
            instance.set("exceptionmsg_tag", item.getExceptionMsg());
            collection.add(instance);
        }
        // The new wf_precomputorinstance object serves only as the source of this typed
        // collection; it is not set on the entity itself.
        entity.setPreComputorResult(collection);
        return entity;
    }

    /**
     * Computes from a definition id, the bill's data object and a mode string. Nothing is stored
     * or invalidated.
     */
    public static IPreComputorRecord getPreComputorRecord(Long procInstId, Long procdefId, DynamicObject dynamicObject, CommandContext commandContext, String precomputatorMode) {
        DefaultPrecomputatorCmd cmd = new DefaultPrecomputatorCmd(procdefId, procInstId, dynamicObject, precomputatorMode);
        return cmd.execute(commandContext);
    }

    /**
     * 返回提交时下一个节点列表，若为结束或子流程，返回null；否则返回待人工处理的节点
     *
     * @param procInstId
     * @param procdefId
     * @param dynamicObject
     * @param commandContext
     * @param currentNodeId
     * @return
     */
    public static Map<String, Object> getNextPreComputorRecordItem(Long procInstId, Long procdefId, DynamicObject dynamicObject, CommandContext commandContext,
                                                                   String currentNodeId) {
        // Computes in stopWhenFirstApprove mode and returns a map holding the scheme id under
        // "schemeid" and an item list under AFTERNODES. A reached item that is not byHand and is a
        // CallActivity or EndNoneEvent makes the method return null instead of a map. Other
        // reached non-byHand items extend the reachable set. Every byHand item with a non-null
        // type is added, whether or not it was reached.
        Map<String, Object> nextPreComputorMap=new HashMap<>();
        List<IPreComputorRecordItem> nextPreComputorRecordItem = new ArrayList<>();
        final IPreComputorRecord preComputorRecord =
                getPreComputorRecord(procInstId, procdefId, dynamicObject, commandContext, "stopWhenFirstApprove");
        Long schemeId = preComputorRecord.getSchemeId();
        nextPreComputorMap.put("schemeid", schemeId);
        if (null != preComputorRecord) {
            List<IPreComputorRecordItem> pcrData = preComputorRecord.getPcrData();
            if (pcrData!=null && pcrData.size()>0) {
                // 过程变量，暂存后续待判断的节点id
                List<String> currentNodeIds = new ArrayList<>();
                currentNodeIds.add(currentNodeId);
                for (IPreComputorRecordItem item : pcrData) {
                    // 预计算结果的节点id和对应的类型
                    String preNodeId = item.getNodeId();
                    String preNodeType = item.getNodeType();
                    String preStatus = item.getStatus();
                    // 预计算的结果达到了当前节点为待处理状态的情况，用currentNodeIds来暂存后续节点，还没有到达的节点列表
                    if (null != currentNodeIds && currentNodeIds.contains(preNodeId)) {
                        if (!"byHand".equals(preStatus)) {
                            // 当前节点后的节点，预计算结果断开了，即后续不可能判断为待人工执行的节点，返回null
                            if ("CallActivity".equals(preNodeType) || "EndNoneEvent".equals(preNodeType)) {
                                return null;
                            } else {
                                // 将后续节点列表加入到过程变量上，继续判断后续节点的状态
                                currentNodeIds.addAll(item.getNextNodeId());
                                if (null!=currentNodeIds && 0!=currentNodeIds.size()) {
                                    continue;
                                } else {
                                    nextPreComputorRecordItem = new ArrayList<>();
                                    break;
                                }
                            }
                        } else {
                            // 是人工执行节点，加入结果列表
                            if (preNodeId != null &&preNodeType != null && "byHand".equals(preStatus)) {
                                nextPreComputorRecordItem.add(item);
                            }
                        }
                    } else {
                        // Items not reached are still collected when byHand. Example: S(next A), A
                        // byAuto(next E), E an EndNoneEvent returns null; if E were byHand, the
                        // result would be [E].
                        if (preNodeType != null && "byHand".equals(preStatus)) {
                            nextPreComputorRecordItem.add(item);
                        }
                    }
                }
            }
        }
        nextPreComputorMap.put(VariableConstants.AFTERNODES, nextPreComputorRecordItem);
        return nextPreComputorMap;
    }

    /**
     * 返回提交、驳回、审核同意时的后续人工处理节点及方案id
     *
     * @param procInstId
     * @param procdefId
     * @param dynamicObject
     * @param commandContext
     * @param currentNodeId
     * @return
     */
    public static Map<String, Object> getAfterPreComputorRecordItem(Long procInstId, Long procdefId, DynamicObject dynamicObject,
                                                                    CommandContext commandContext, String currentNodeId,
                                                                    DecisionOption decisionOption) {
        // Computes in default mode: from the definition and bill data when no decision option is
        // given, otherwise from the instance for that option. Returns the scheme id and, under
        // AFTERNODES, the byHand items reachable after currentNodeId. When the computation yields
        // no items, the map holds only "schemeid", with no AFTERNODES key.
        Map<String, Object> afterPreComputorMap = new HashMap<>();
        DefaultPrecomputatorCmd cmd = null;
        if(null == decisionOption){//没有决策项时
            cmd = new DefaultPrecomputatorCmd(procdefId, procInstId, dynamicObject, "default");
        }else{//按决策项计算
            cmd = new DefaultPrecomputatorCmd(procInstId, "default", decisionOption);
        }
        IPreComputorRecord preComputorRecord = cmd.execute(commandContext);
        Long schemeId = preComputorRecord.getSchemeId();
        afterPreComputorMap.put("schemeid", schemeId);
        List<IPreComputorRecordItem> afterNodeList = new ArrayList<>();
        if (null != preComputorRecord) {
            //后续节点的afterNodeIds
            List<String> afterNodeIds = new ArrayList<>();
            List<IPreComputorRecordItem> pcrData = preComputorRecord.getPcrData();
            if (pcrData == null || pcrData.size() == 0) {
                return afterPreComputorMap;
            }
            for (final IPreComputorRecordItem iPreComputorRecordItem : pcrData) {
                final String nodeId = iPreComputorRecordItem.getNodeId();
                if (StringUtils.isNotBlank(nodeId)) {
                    List<String> nextNodeList = iPreComputorRecordItem.getNextNodeId();
                    // The current node's own next ids seed the reachable list; the current node
                    // itself is never collected. Items that come before it in the list cannot be
                    // reached.
                    if (currentNodeId.equals(nodeId)) {
                        //表示当前点的所有下一个节点
                        afterNodeIds.addAll(nextNodeList);
                    }
                    if (afterNodeIds.contains(nodeId)) {
                        String recordItemStatus = iPreComputorRecordItem.getStatus();
                        // Reached byAuto and byHand items both extend the reachable list, but only
                        // byHand ones are collected, and the contains test keeps each item once.
                        // Example: S(next A), A byAuto(next B), B byHand(next E) gives [B].
                        if ("byAuto".equals(recordItemStatus) || "byHand".equals(recordItemStatus) ) {
                            List<String> nextNodeIds = iPreComputorRecordItem.getNextNodeId();
                            afterNodeIds.addAll(nextNodeIds);
                            if (!afterNodeList.contains(iPreComputorRecordItem)) {
                                if("byHand".equals(recordItemStatus)){
                                    afterNodeList.add(iPreComputorRecordItem);
                                }
                            }
                        } else {
                            // Reached items of any other status still pass their next ids on, so
                            // the walk continues past them without collecting them.
                            afterNodeIds.addAll(iPreComputorRecordItem.getNextNodeId());
                        }
                    }
                }
            }
        }
        afterPreComputorMap.put(VariableConstants.AFTERNODES, afterNodeList);
        return afterPreComputorMap;
    }

    /**
     * Same lookup with no decision option, so it computes from the definition and bill data in
     * default mode.
     */
    public static Map<String, Object> getAfterPreComputorRecordItem(Long procInstId, Long procdefId, DynamicObject dynamicObject, CommandContext commandContext, String currentNodeId) {
        return getAfterPreComputorRecordItem(procInstId,procdefId,dynamicObject,commandContext,currentNodeId,null);
    }
}
