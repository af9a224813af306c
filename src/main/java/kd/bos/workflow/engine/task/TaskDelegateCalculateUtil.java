/*
 * Works out which users a to-do task is delegated to, and then records that delegation on the
 * task. getTrusteeIds starts from the node participants and loads their enabled delegation
 * settings. It keeps only the settings that pass isComplianceDelegateSetting. Then it either stops
 * after one layer or follows chains of delegates layer by layer, as a configuration switch
 * decides. Its result is the set of final trustees, plus a map from each original participant to
 * the settings that reached them. taskDelegate takes that map, adds or updates runtime and
 * historic identity links, and writes operation logs. Both need an active CommandContext from
 * Context.
 */
package kd.bos.workflow.engine.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.engine.msg.quantitysum.LocalVariables;
import kd.bos.workflow.engine.task.delegatesetting.TaskDelegateCalculateResult;

/**
 * Stateless holder of static helpers. Callers pass the assignor-to-settings map from getTrusteeIds
 * into taskDelegate, so the calculation must run before the write-back.
 */
public class TaskDelegateCalculateUtil {

    protected static Log logger = LogFactory.getLog(TaskDelegateCalculateUtil.class);
    /**
     * Separator inside a display-format trust name. updateIdentityLink compares only the text
     * before the last occurrence of this character against the existing format.
     */
    private static final char TRUSTNAMEFORMATSTR = '|';

    /**
     * Seeds the first layer with one TrusteeInfo per participant, using the participant as both
     * the original and the current holder. The result is filled in place through the trustees set
     * and the map. On null or empty participants, both fields are set to empty collections. If the
     * calculation throws, the error is only logged and the result object is returned without
     * rethrowing.
     */
    public static TaskDelegateCalculateResult getTrusteeIds(TaskEntity task, List<Long> nodeParticipantIds, List<Long> autoCoordinatorIds) {
        Map<Long ,List<DelegateSettingEntity>> assignorIdAndDelegateSettingEntitys = new HashMap();
        Set<Long> trustees = new HashSet<>();
        TaskDelegateCalculateResult taskDelegateCalculateResult = new TaskDelegateCalculateResult();
        if(nodeParticipantIds==null||nodeParticipantIds.isEmpty()) {
            taskDelegateCalculateResult.setTrustees(trustees);
            taskDelegateCalculateResult.setAssignorIdAndDelegateSettingEntitys(new HashMap<Long,List<DelegateSettingEntity>>());
            return taskDelegateCalculateResult;
        }
        try {
            //初始化节点参与人信息
            List<TrusteeInfo> trusteeInfos = nodeParticipantIds.stream().map(participantId -> new TrusteeInfo(participantId, participantId, null)).collect(Collectors.toList());
            // Depth starts at 0. The trustees set and the assignor map are shared by every nested
            // call and accumulate across layers.
            findTargetParticipants(nodeParticipantIds, trusteeInfos, task, trustees, assignorIdAndDelegateSettingEntitys, autoCoordinatorIds, 0);
            taskDelegateCalculateResult.setTrustees(trustees);
            taskDelegateCalculateResult.setAssignorIdAndDelegateSettingEntitys(assignorIdAndDelegateSettingEntitys);
        } catch (Exception e) {
            logger.error(String.format("Error in calculating Trustee Id for to-do task with id [%s], cause: %s", task.getId(), WfUtils.getExceptionStacktrace(e)));
        }
        return taskDelegateCalculateResult;
    }

    /**
     * 查找每层的委托人
     *
     * @param nodeParticipantIds 节点参与人
     * @param task               待办信息
     * @param trustees           最终的执行人信息
     */
    // 判断每个人是否存在委托
    private static void findTargetParticipants(List<Long> nodeParticipantIds, List<TrusteeInfo> curLayerTrusteeInfos, TaskEntity task, Set<Long> trustees, Map<Long ,List<DelegateSettingEntity>> assignorIdAndDelegateSettingEntitys, List<Long> autoCoordinatorIds, int count) {
        //# 获取开关判断方式
        boolean isNonRecursionFindTargetParticipant = WfConfigurationUtil.isNonRecursionFindTargetParticipant();
        //如果是非递归查找执行人，则最大程度只执行第1次，否则超过50层，也无需继续查询
        if (isNonRecursionFindTargetParticipant && count > 0 || count > 50){
            // In non-recursive mode only the layer with count 0 is processed. In recursive mode
            // the guard stops at count 51 and above, which bounds chains of delegates that loop
            // back on themselves.
            return;
        }
        CommandContext commandContext = Context.getCommandContext();
        DelegateSettingEntityManager delegateEntityManager = commandContext.getDelegateSettingEntityManager();
        // 获取到某个人委托人
        List<Long> trusteeIds = curLayerTrusteeInfos.stream().map(trusteeInfo -> trusteeInfo.getTrusteeId()).collect(Collectors.toList());
        // A single query loads the enabled settings for every current holder in the layer. The
        // result is keyed by the assignor id, which is the holder's id.
        Map<Long, List<DelegateSettingEntity>> trusteeDelegates = delegateEntityManager.getEnableDelegateByAssignorIds(trusteeIds);
        if(isNonRecursionFindTargetParticipant){
            nonRecursionFindTargetParticipant(nodeParticipantIds, task, trustees, assignorIdAndDelegateSettingEntitys, autoCoordinatorIds, trusteeDelegates);
        }else{
            recursionFindTargetParticipant(nodeParticipantIds, curLayerTrusteeInfos, task, trustees, assignorIdAndDelegateSettingEntitys, autoCoordinatorIds, count, trusteeDelegates);
        }
    }

    // 非递归的方式查找目标执行人
    private static void nonRecursionFindTargetParticipant(List<Long> nodeParticipantIds, TaskEntity task, Set<Long> trustees, Map<Long, List<DelegateSettingEntity>> assignorIdAndDelegateSettingEntitys, List<Long> autoCoordinatorIds, Map<Long, List<DelegateSettingEntity>> trusteeDelegates) {
        // One-layer mode keeps each assignor's settings that pass the rules and adds their
        // trustees straight to the result. It does not check whether those trustees delegate
        // further.
        Set<Map.Entry<Long,List<DelegateSettingEntity>>> trusteeDelegateEntrySet = trusteeDelegates.entrySet();
        for (Map.Entry<Long, List<DelegateSettingEntity>> trusteeDelegate : trusteeDelegateEntrySet){
            List<DelegateSettingEntity> delegateSettingEntitys = trusteeDelegate.getValue();
            Iterator<DelegateSettingEntity> delegateSettingEntityIterator = delegateSettingEntitys.iterator();
            while (delegateSettingEntityIterator.hasNext()){
                DelegateSettingEntity delegateSettingEntity = delegateSettingEntityIterator.next();
                //判断是否符合委托规则，如果不符合在 trusteeDelegateEntrySet 中移除
                if (!isComplianceDelegateSetting(nodeParticipantIds,delegateSettingEntity,task,autoCoordinatorIds)){
                    // Removing through the iterator changes the list returned by the delegation
                    // query. The map entry put below therefore holds only the passing settings,
                    // and it may be an empty list when none pass.
                    delegateSettingEntityIterator.remove();
                    continue;
                }
                trustees.add(delegateSettingEntity.getTrusteeId());
            }
            assignorIdAndDelegateSettingEntitys.put(trusteeDelegate.getKey(), delegateSettingEntitys);
        }
    }

    // 递归的方式查找目标执行人
    private static void recursionFindTargetParticipant(List<Long> nodeParticipantIds, List<TrusteeInfo> curLayerTrusteeInfos, TaskEntity task, Set<Long> trustees, Map<Long, List<DelegateSettingEntity>> assignorIdAndDelegateSettingEntitys, List<Long> autoCoordinatorIds, int count, Map<Long, List<DelegateSettingEntity>> trusteeDelegates) {
        // For each holder in this layer, the code either finishes the chain at that holder or
        // builds the next layer from the holder's passing settings and recurses.
        Set<Map.Entry<Long,List<DelegateSettingEntity>>> trusteeDelegateEntrySet = trusteeDelegates.entrySet();
        // 循环每个人的委托人
        for (Map.Entry<Long, List<DelegateSettingEntity>> trusteeDelegate : trusteeDelegateEntrySet){
            List<DelegateSettingEntity> delegateSettingEntitys = trusteeDelegate.getValue();
            // 查找当前委托人在本层中的信息
            TrusteeInfo curTruestInfo = findPreTrusteeInfo(curLayerTrusteeInfos, trusteeDelegate.getKey());
            //如果没有委托且在本层中找到了当前的人，把当前的人添加到结果中
            if((delegateSettingEntitys == null || delegateSettingEntitys.isEmpty()) && curTruestInfo != null){
                // The holder has no settings, so the chain ends here. For a first-layer
                // participant this records the participant itself as a trustee, with the setting
                // carried by its TrusteeInfo. Downstream loops skip null entries for this reason.
                addResult(trustees,assignorIdAndDelegateSettingEntitys,curTruestInfo,trusteeDelegate.getKey());
                continue;
            }
            // A null list is replaced so that getAvailableTrusteeIds can iterate and filter it
            // without a null check.
            delegateSettingEntitys = delegateSettingEntitys == null ? new ArrayList<>(1):delegateSettingEntitys;
            List<TrusteeInfo> nextLayerTrusteeInfo = getAvailableTrusteeIds(nodeParticipantIds, curTruestInfo, autoCoordinatorIds, trusteeDelegate.getKey(), delegateSettingEntitys, trustees,assignorIdAndDelegateSettingEntitys,task);
            if (nextLayerTrusteeInfo != null && !nextLayerTrusteeInfo.isEmpty()) {
                // count is a local copy that is incremented before each recursive call. It
                // therefore grows with every holder in this layer that recurses, not only with
                // nesting depth.
                count++;
                findTargetParticipants(nodeParticipantIds, nextLayerTrusteeInfo, task, trustees, assignorIdAndDelegateSettingEntitys, autoCoordinatorIds, count);
            }
        }
    }
    
    /**
     * 把执行人及对应的委托设置添加到结果中
     * @param trustees
     * @param assignorIdAndDelegateSettingEntitys
     * @param trusteeInfo
     * @param trusteeId
     */
    private static void addResult(Set<Long> trustees, Map<Long, List<DelegateSettingEntity>> assignorIdAndDelegateSettingEntitys, TrusteeInfo trusteeInfo, Long trusteeId){
    	// The original participant always gets an entry, even when nothing is added below.
    	// taskDelegate then still sees that participant as having gone through delegation.
    	assignorIdAndDelegateSettingEntitys.putIfAbsent(trusteeInfo.getOrigianlTrusteeId(), new ArrayList<>());
    	// The setting is appended under the original participant, not under the current holder.
    	// The map therefore links each chain's start to the setting of its last hop.
    	if(WfUtils.isNotEmpty(trusteeId) && WfUtils.isNotEmpty(trusteeInfo.getTrusteeId())) {
    		 assignorIdAndDelegateSettingEntitys.get(trusteeInfo.getOrigianlTrusteeId()).add(trusteeInfo.getDelegateSetting());
    		 trustees.add(trusteeId);
    	}
    }

    /**
     * 查询某层可用的执行人
     */
    private static List<TrusteeInfo> getAvailableTrusteeIds(List<Long> nodeParticipantIds, TrusteeInfo preTruestInfo, List<Long> autoCoordinatorIds, Long curTrustorId,
                                                            List<DelegateSettingEntity> delegateSettingEntitys, Set<Long> trustees,Map<Long, List<DelegateSettingEntity>> assignorIdAndDelegateSettingEntitys,TaskEntity task) {
        // Filters the settings in place, then does one of two things. If any pass, it returns one
        // next-layer TrusteeInfo per passing setting, each keeping the original participant id. If
        // none pass, it returns an empty list and may close the chain at the current holder.
        List<TrusteeInfo> nextLayerTrusteeInfo = new ArrayList<>();
        Iterator<DelegateSettingEntity> delegateSettingEntityIterator = delegateSettingEntitys.iterator();
        while (delegateSettingEntityIterator.hasNext()) {
            if (!isComplianceDelegateSetting(nodeParticipantIds, delegateSettingEntityIterator.next(), task, autoCoordinatorIds)) {
                delegateSettingEntityIterator.remove();
            }
        }
        // A null preTruestInfo means the assignor was not found among this layer's holders. No
        // next layer is built, but the settings list has already been filtered above.
        if (preTruestInfo != null) {
			if (delegateSettingEntitys != null && !delegateSettingEntitys.isEmpty()) {
				for (DelegateSettingEntity delegateSettingEntity : delegateSettingEntitys) {
					nextLayerTrusteeInfo.add(new TrusteeInfo(preTruestInfo.getOrigianlTrusteeId(),delegateSettingEntity.getTrusteeId(),delegateSettingEntity));
				}
			} else {
				assignorIdAndDelegateSettingEntitys.putIfAbsent(preTruestInfo.getOrigianlTrusteeId(), new ArrayList<>());
				// Example: A delegates to B and B delegates to C, but C is disabled. At layer 1,
				// B's only setting is removed, and because A differs from B, B becomes A's trustee
				// with the A-to-B setting. At layer 0 the two ids are equal, so no trustee is
				// added.
				if (!preTruestInfo.getOrigianlTrusteeId().equals(curTrustorId)) {
					addResult(trustees, assignorIdAndDelegateSettingEntitys, preTruestInfo, curTrustorId);
				}
			}
		}
        return nextLayerTrusteeInfo;
    }

    /**
     * Linear scan that returns the first holder whose current trustee id equals the assignor. When
     * two chains reach the same person in one layer, only the first chain's info is used.
     */
    private static TrusteeInfo findPreTrusteeInfo(List<TrusteeInfo> preLayerTrusteeInfos, Long curTrustorId) {
        for (TrusteeInfo trusteeInfo : preLayerTrusteeInfos) {
            if (trusteeInfo.getTrusteeId().equals(curTrustorId)) {
                return trusteeInfo;
            }
        }
        return null;
    }

    /**
     * 判断委托规则符合条件
     *
     * @param nodeParticipantIds 节点参与人
     */
    private static boolean isComplianceDelegateSetting(List<Long> nodeParticipantIds, DelegateSettingEntity delegateSettingEntity, TaskEntity task, List<Long> autoCoordinatorIds) {
        // Each setting needs a passing condition and then one of three things: a process or node
        // match, a bill match, or neither a process nor a bill being set.
        Long trusteeId = delegateSettingEntity.getTrusteeId();
        //受托人未启用、已是节点参与人或自动协办人时，委托规则不产生委托
        if (!UserServiceHelper.isUserEnable(trusteeId) || (nodeParticipantIds != null && nodeParticipantIds.contains(trusteeId)) ||
                (autoCoordinatorIds != null && autoCoordinatorIds.contains(trusteeId))) {
            // A trustee who already takes part in the node, or who is already an auto-coordinator,
            // would gain nothing from the delegation, so the setting is dropped.
            return false;
        }
        if (!hasTrueDelegateCondition(delegateSettingEntity, task)) {
            return false;
        }
        if (hasTrueDelegateProcess(delegateSettingEntity, task)) {
            return true;
        }
        // A setting bound to a process that does not match can still apply through its bill. If
        // both are set and neither matches, the final expression below returns false.
        if (hasTrueDelegateBill(delegateSettingEntity, task)) {
            return true;
        }
        /**
         * <pre>
         * 流程或单据符合条件，则生效；
         * 两者都未选择，则全局生效。
         * </pre>
         */
        return (WfUtils.isEmpty(delegateSettingEntity.getProcessDefinitionId()) && WfUtils.isEmpty(delegateSettingEntity.getEntraBillId()));
    }

    private static boolean hasTrueDelegateBill(DelegateSettingEntity delegateSettingEntity, TaskEntity task) {
        // Resolves the task's entity number to its metadata id. A null lookup never matches.
        String entraBillId = MetadataDao.getIdByNumber(task.getEntityNumber(), MetaCategory.Entity);
        if (entraBillId != null && entraBillId.equals(delegateSettingEntity.getEntraBillId())) {
            return true;
        }
        return false;
    }

    /**
     * Returns false when the setting has no process definition.
     */
    private static boolean hasTrueDelegateProcess(DelegateSettingEntity delegateSettingEntity, TaskEntity task) {
        Long delegateProcDefId = delegateSettingEntity.getProcessDefinitionId();
        if (WfUtils.isEmpty(delegateProcDefId)) {
            return false;
        }
        // With the latest-version flag set, the setting matches any enabled definition of the same
        // model, so newly deployed versions stay covered.
        Boolean isLatestVersion = delegateSettingEntity.isLatestVersion();
        if (isLatestVersion) {
            // The stored definition's model id is needed to list the sibling versions. If the
            // definition no longer exists, the process does not match.
            DynamicObject queryOne = QueryServiceHelper.queryOne("wf_processdefinition", "modelid",
                    new QFilter[]{new QFilter("id", "=", delegateProcDefId)});
            if (queryOne == null) {
                return false;
            }
            // Every enabled definition that shares the model id of the stored definition is
            // collected. The task's definition id is then checked against this list.
            QFilter procDefsQFilter1 = new QFilter("enable", "=", "enable");
            QFilter procDefsQFilter2 = new QFilter("modelid", "=", queryOne.getLong("modelid"));
            QFilter[] procDefsQFilters = {procDefsQFilter1, procDefsQFilter2};
            DynamicObjectCollection procDefs = QueryServiceHelper.query("wf_processdefinition", "id", procDefsQFilters);
            List<Long> procDefIds = new ArrayList<>();
            for (DynamicObject procDefDynamicObject : procDefs) {
                procDefIds.add(procDefDynamicObject.getLong("id"));
            }
            // When a node is set, the task definition key must also equal it. Without a node, any
            // task of those definitions matches.
            if (WfUtils.isNotEmpty(delegateSettingEntity.getDelegateNodeId())) {
                if (procDefIds.contains(task.getProcessDefinitionId())
                        && task.getTaskDefinitionKey().equals(delegateSettingEntity.getDelegateNodeId())) {
                    return true;
                }
            } else {
                if (procDefIds.contains(task.getProcessDefinitionId())) {
                    return true;
                }
            }
        } else {
            // 判断本次流程实例的流程定义是否在委托设置的流程/节点上
            Long procDefId = task.getProcessDefinitionId();
            // Without the flag, only the exact stored definition matches. The match is either on
            // the node or, if the node is empty, on the whole process.
            if (procDefId.equals(delegateProcDefId) && task.getTaskDefinitionKey().equals(delegateSettingEntity.getDelegateNodeId())) {
                return true;
            }
            if (WfUtils.isEmpty(delegateSettingEntity.getDelegateNodeId()) && procDefId.equals(delegateSettingEntity.getProcessDefinitionId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty expression always passes. Otherwise the condition is evaluated against the task
     * under a key built from the task definition key and "delegateSetting".
     */
    private static boolean hasTrueDelegateCondition(DelegateSettingEntity delegateSetting, TaskEntity task) {
        if (WfUtils.isEmpty(delegateSetting.getDelegateExpression())) {
            return true;
        }
        boolean ret = false;
        try {
            String expression = delegateSetting.getDelegateExpression();
            String key = ConditionUtil.getConInstKey(task.getTaskDefinitionKey(), "delegateSetting");
            ret = ConditionUtil.hasTrueCondition(expression, task, key);
            logger.debug(String.format("delegateSetting[%s-%s] condition[%s],result[%s]", delegateSetting.getAssignorId(),
                    delegateSetting.getTrusteeId(), delegateSetting.getDelegateExpression(), ret));
        } catch (Exception e) {
            // An expression that fails to evaluate is treated as not matching, so ret stays false.
            logger.warn(String.format("Id为[%s]的待办任务在进行委托条件的解析时出现错误，原因：%s", task.getId(), WfUtils.getExceptionStacktrace(e)));
            logger.debug(String.format("delegateSetting[%s-%s] condition[%s],result is not match", delegateSetting.getAssignorId(),
                    delegateSetting.getTrusteeId(), delegateSetting.getDelegateExpression()));
        }
        return ret;
    }

    /**
     * Applies a map from getTrusteeIds in a fixed order: identity links first, then one operation
     * log per assignor with trustees, then the delegate marker for view operations.
     */
    public static void taskDelegate(TaskEntity task, List<Long> nodeParticipantIds, Map<Long, List<DelegateSettingEntity>> assignorIdAndDelegateSettingEntitys) {
        String delegateSetting = "delegate";
        CommandContext commandContext = Context.getCommandContext();
        getAlreadyYunzhijiaTrusteeIds(commandContext, task);
        addUserIdentityAndUpdate(commandContext, task, assignorIdAndDelegateSettingEntitys);

        // Null setting entries are skipped here, so an assignor whose chain ended at itself yields
        // an empty set. recordOpLogForTaskDelegate writes no log for such an assignor.
        Map<Long, Set<Long>> assignorIdAndTrusteeIds = new HashMap<>(assignorIdAndDelegateSettingEntitys.size());
        for (Map.Entry<Long, List<DelegateSettingEntity>> assignorIdAndDelegateSettingEntity : assignorIdAndDelegateSettingEntitys.entrySet()){
            Set<Long> trusteeIds = new HashSet<>();
            List<DelegateSettingEntity> delegateSettingEntitys = assignorIdAndDelegateSettingEntity.getValue();
            for(DelegateSettingEntity delegateSettingEntity:delegateSettingEntitys){
                if(null!=delegateSettingEntity){
                    trusteeIds.add(delegateSettingEntity.getTrusteeId());
                }
            }
            assignorIdAndTrusteeIds.put(assignorIdAndDelegateSettingEntity.getKey(), trusteeIds);
        }

        recordOpLogForTaskDelegate(task,  assignorIdAndTrusteeIds);
        LocalVariables localVariables = LocalVariables.get();
        if (localVariables != null) {
            // The marker is added only when this is a view operation and the map has at least one
            // assignor, even if every trustee set is empty.
            if (localVariables.isViewOperate() && !assignorIdAndTrusteeIds.isEmpty()) {
                LocalVariables.putLocalVariables(delegateSetting);
            }
        }
    }

    /**
     * Only for tasks whose category is "YunzhijiaTask" and that have a parent task. It collects
     * the users on the parent's historic identity links that carry a delegate id. Other tasks get
     * an empty set.
     */
    private static Set<Long> getAlreadyYunzhijiaTrusteeIds(CommandContext commandContext, TaskEntity task) {
        Set<Long> yunzhijiaTrusteeIds = new HashSet<>();
        if (!"YunzhijiaTask".equals(task.getCategory())) {
            return yunzhijiaTrusteeIds;
        }
        Long parentTaskId = task.getParentTaskId();
        if (WfUtils.isEmpty(parentTaskId)) {
            return yunzhijiaTrusteeIds;
        }
        List<HistoricIdentityLinkEntity> hiIdentityLinks = commandContext.getHistoricIdentityLinkEntityManager().findHistoricIdentityLinksByParentTaskId(parentTaskId);
        for (HistoricIdentityLinkEntity hiIdentityLink : hiIdentityLinks) {
            if(!WfUtils.isEmpty(hiIdentityLink.getDelegateId())){
            	yunzhijiaTrusteeIds.add(hiIdentityLink.getUserId());
            }
        }
        return yunzhijiaTrusteeIds;
    }

    /**
     * Does nothing for an empty map, so no links are added and no display names are looked up.
     */
    private static void addUserIdentityAndUpdate(CommandContext commandContext, TaskEntity task, Map<Long ,List<DelegateSettingEntity>> assignorIdAndDelegateSettingEntitys) {
        if(!assignorIdAndDelegateSettingEntitys.isEmpty()) {
            addUserIdentityLink(commandContext, task, assignorIdAndDelegateSettingEntitys);
            updateIdentityLink(commandContext, task, assignorIdAndDelegateSettingEntitys);
        }
    }

    /**
     * For every non-null setting, the trustee gets a "participant" link on the task. The link is
     * tagged with the setting id and with the original participant as owner. The same tags are
     * copied onto the historic link when one exists.
     */
    private static void addUserIdentityLink(CommandContext commandContext, TaskEntity task,Map<Long ,List<DelegateSettingEntity>> assignorIdAndTrusteeIds) {
        IdentityLinkEntityManager identityLinkManager = commandContext.getIdentityLinkEntityManager();
        HistoricIdentityLinkEntityManager hiIdentityLinkManager = commandContext.getHistoricIdentityLinkEntityManager();
        for(Map.Entry<Long ,List<DelegateSettingEntity>> trusteeAndDelegate : assignorIdAndTrusteeIds.entrySet()){
            Long ownerId = trusteeAndDelegate.getKey();
            List<DelegateSettingEntity> delegates = trusteeAndDelegate.getValue();
            IdentityLinkEntity identityLink = null;
            for(DelegateSettingEntity delegate : delegates){
                if(null == delegate){
                    continue;
                }
                Long trusteeId = delegate.getTrusteeId();
                if (!WfUtils.isEmpty(trusteeId)) {
                    // identityLink is declared outside this loop, so when trusteeId is empty it
                    // still holds the previous iteration's link.
                    identityLink = task.addUserIdentityLink(trusteeId, "participant");
                }
                if (null != identityLink && null != delegate) {
                    Long delegateId = delegate.getId();
                    identityLink.setDelegateId(delegateId);
                    identityLink.setOwnerId(ownerId);
                    identityLinkManager.update(identityLink);
                    HistoricIdentityLinkEntity hiIdentityLink = hiIdentityLinkManager.findById(identityLink.getId());
                    if(null!=hiIdentityLink ) {
                        hiIdentityLink.setDelegateId(delegateId);
                        hiIdentityLink.setOwnerId(ownerId);
                        hiIdentityLinkManager.update(hiIdentityLink);
                    }
                }
                logger.debug(String.format("addUserIdentityLink[%s]", trusteeId));
                // A delegate rule-task relation is inserted for every non-null setting, whether or
                // not a link was created above.
                TaskUtils.insertRuleTaskRelationByTaskIdAndType(commandContext, task.getId(), trusteeId, "delegate");
            }
        }
    }

    /**
     * Removes auto-coordinators who already hold a delegated link on the task, meaning any link
     * with a delegate id. The returned list is the same list that was modified in place. A null or
     * empty list is returned unchanged.
     */
    public static List<Long> calcAutoCoordinatorIdsWithDelegation(CommandContext commandContext, ExecutionEntity execution, TaskEntity taskEntity, UserTask userTask) {
        List<Long> autoCoordinatorIds = TaskBehaviorUtil.calcAutoCoordinatorIds(commandContext, execution, taskEntity, userTask);
        if(autoCoordinatorIds==null||autoCoordinatorIds.isEmpty()){
            return autoCoordinatorIds;
        }
        Iterator<Long> autoCoordinatorIdIterator = autoCoordinatorIds.iterator();
        Set<Long> trusteeIds = new HashSet<>();
        List<IdentityLinkEntity> identityLinks = taskEntity.getIdentityLinks();
        for (IdentityLinkEntity identityLink : identityLinks){
            if(WfUtils.isNotEmpty(identityLink.getDelegateId())){
                 trusteeIds.add(identityLink.getUserId());
            }
        }
        while (autoCoordinatorIdIterator.hasNext()){
            if(trusteeIds.contains(autoCoordinatorIdIterator.next())){
                autoCoordinatorIdIterator.remove();
            }
        }
        return autoCoordinatorIds;
    }

    private static void updateIdentityLink(CommandContext commandContext,TaskEntity task,Map<Long ,List<DelegateSettingEntity>> assignorIdAndTrusteeIds) {
        // Display formats for every trustee are fetched in one call before the per-assignor loop.
        List<Long> trusteeIds = new ArrayList<>(assignorIdAndTrusteeIds.size());
        for(Map.Entry<Long ,List<DelegateSettingEntity>> trusteeAndDelegate : assignorIdAndTrusteeIds.entrySet()){
            List<DelegateSettingEntity> delegateSettingEntitys = trusteeAndDelegate.getValue();
            for (DelegateSettingEntity delegateSettingEntity : delegateSettingEntitys){
                if(null != delegateSettingEntity) {
                    trusteeIds.add(delegateSettingEntity.getTrusteeId());
                }
            }
        }
        Map<Long, ILocaleString> trusteeFormat = ParticipantHelper.getParticipantDisplayInfo(task, trusteeIds);
        for(Map.Entry<Long ,List<DelegateSettingEntity>> trusteeAndDelegate : assignorIdAndTrusteeIds.entrySet()){
            List<DelegateSettingEntity> delegates = trusteeAndDelegate.getValue();
            Long participantId = trusteeAndDelegate.getKey();
            // The link to update belongs to the original participant, found by user id among the
            // task's links. An assignor without such a link is skipped.
            List<IdentityLinkEntity> identityLinks = task.getIdentityLinks();
            IdentityLinkEntity targetIdentityLink = null;
            for (IdentityLinkEntity identityLink : identityLinks) {
                if (null != participantId && participantId.equals(identityLink.getUserId())) {
                    targetIdentityLink = identityLink;
                    break;
                }
            }
            if(targetIdentityLink == null){
                continue;
            }
            for(DelegateSettingEntity delegate : delegates){
                if(null == delegate){
                    continue;
                }
                Long trusteeId = delegate.getTrusteeId();
                // The original values are re-read on each pass. With several settings, each
                // trustee's name is appended to what the previous pass wrote.
                ILocaleString origTrustName = targetIdentityLink.getTrustName();
                ILocaleString origTrustNameFormat = targetIdentityLink.getTrustNameFormat();
                ILocaleString trustName = WfUtils.findUserName(trusteeId);
                ILocaleString trustNameFormat = trusteeFormat.get(trusteeId);
                // An empty existing format is replaced by the trustee's format as it is. A
                // non-empty one is kept or extended, never overwritten.
                if(WfUtils.isNotEmpty(origTrustNameFormat)){
                    if (WfUtils.isNotEmpty(trustNameFormat)) {
                        String trustNameFormatStr = trustNameFormat.toString();
                        //如果含有最后一个|，就只取最后一个"|"之前的
                        if(trustNameFormatStr.indexOf(TRUSTNAMEFORMATSTR) != -1){
                            // Example: the format "X|Y" becomes "X" for the containment check. If
                            // the link already shows "X|Y", it is left as it is. Otherwise "X|Y"
                            // is joined onto it with a full-width comma.
                            int i = trustNameFormatStr.lastIndexOf(TRUSTNAMEFORMATSTR);
                            trustNameFormatStr = trustNameFormatStr.substring(0, i);
                        }
                        // Plain substring test. A new name already contained in a longer existing
                        // text counts as present, so it is not appended.
                        if (!origTrustNameFormat.toString().contains(trustNameFormatStr)) {
                            trustNameFormat = WfMultiLangUtils.jointILocaleString(origTrustNameFormat, trustNameFormat, "，");
                        } else {
                            trustNameFormat = origTrustNameFormat;
                        }
                    } else {
                        trustNameFormat = origTrustNameFormat;
                    }
                }
                targetIdentityLink.setTrustNameFormat(trustNameFormat);
                // Names follow the same rule as the formats: an empty original takes the new name,
                // a contained name keeps the original, and any other name is joined on with a
                // full-width comma.
                if(WfUtils.isNotEmpty(origTrustName)){
                    if(WfUtils.isNotEmpty(trustName)){
                        if (!origTrustName.toString().contains(trustName.toString())) {
                            trustName = WfMultiLangUtils.jointILocaleString(origTrustName, trustName, "，");
                        } else {
                            trustName = origTrustName;
                        }
                    }else{
                        trustName = origTrustName;
                    }
                }
                targetIdentityLink.setTrustName(trustName);


                Boolean isReceiveTodoTask = delegate.isReceiveTodoTask();
                // Only an explicit false hides the participant's link. For a view operation it
                // also drops "tohandle" from the compensation data types. A null flag leaves the
                // link visible.
                if (isReceiveTodoTask != null && !isReceiveTodoTask) {
                    targetIdentityLink.setDisplay(false);
                    LocalVariables localVariables = LocalVariables.get();
                    if (localVariables != null && localVariables.isViewOperate()) {
                        List<String> compensationDataTypes = localVariables.getCompensationDataTypes();
                        compensationDataTypes.remove("tohandle");
                    }
                }
                // The runtime link is saved first. The historic copy, when found, then receives
                // the same names, format and display flag.
                commandContext.getIdentityLinkEntityManager().update(targetIdentityLink);
                HistoricIdentityLinkEntity hiIdentityLink = commandContext.getHistoricIdentityLinkEntityManager().findById(targetIdentityLink.getId());
                if(null!=hiIdentityLink) {
                    hiIdentityLink.setTrustName(trustName);
                    hiIdentityLink.setTrustNameFormat(trustNameFormat);
                    hiIdentityLink.setDisplay(targetIdentityLink.isDisplay());
                    commandContext.getHistoricIdentityLinkEntityManager().update(hiIdentityLink);
                }
            }
        }
    }

    /**
     * Writes one "delegate" operation log per assignor that has at least one trustee. The task's
     * activity, bill, process and task ids are copied, and the assignor is recorded as owner.
     */
    private static void recordOpLogForTaskDelegate(TaskEntity task, Map<Long,Set<Long>> assignorIdAndTrusteeIds) {
        for(Map.Entry<Long ,Set<Long>> entry : assignorIdAndTrusteeIds.entrySet()){
            Long assignorId = entry.getKey();
            Set<Long> trusteeIds = entry.getValue();
            if(trusteeIds==null||trusteeIds.isEmpty()){
                continue;
            }
            OperationLogEntity operationLog = new OperationLogEntityImpl();
            operationLog.setActivityId(task.getTaskDefinitionKey());
            operationLog.setActivityName(task.getName());
            setAssignee(operationLog,trusteeIds);
            operationLog.setBillNo(task.getBillNo());
            operationLog.setBusinessKey(task.getBusinessKey());
            operationLog.setOwnerId(assignorId);
            operationLog.setOwner(WfUtils.findUserName(assignorId));
            operationLog.setProcDefId(task.getProcessDefinitionId());
            operationLog.setProcInstId(task.getProcessInstanceId());
            operationLog.setTaskId(task.getId());
            operationLog.setType("delegate");
            WfOperationLogUtil.recordOperationLog(Context.getCommandContext(), operationLog);
        }
    }

    /**
     * The callers pass non-empty sets, so the built string always ends with a comma. Example: {3,
     * 7} gives "3,7,", whose length minus one points at the trailing comma passed to
     * WfUtils.substring. The order follows HashSet iteration.
     */
    private static void setAssignee(OperationLogEntity operationLog, Set<Long> trusteeIds) {
        StringBuilder assigneeIdSb = new StringBuilder();
        for (Long trusteeId : trusteeIds) {
            assigneeIdSb.append(trusteeId).append(",");
        }
        String assigneeId = WfUtils.substring(assigneeIdSb.toString(), assigneeIdSb.length() - 1, null);
        operationLog.setAssigneeId(assigneeId);
        operationLog.setAssignee(TaskBehaviorUtil.getMultiNameById(assigneeId));
    }

}
