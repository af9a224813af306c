/*
 * Works out which user ids take part in a workflow node, and decides when a multi-person Yunzhijia
 * node is finished and whether it passed. For a node, getUserIds(Long, ...) tries three sources in
 * turn: the handlers recorded when a reject sends work back to this node, then dynamic
 * participants stored in a process variable, then the node's configured participant models. The
 * configured models go through a merge of conditional, default and unconditional entries, and each
 * model is handed to a type-specific parser. The result then passes through an optional
 * calculation plugin and a check that enabled users remain. Parsers for extension types are kept
 * in a static map that every instance shares, and progress is written to RunTimeLog in nested
 * blocks.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.dynprocess.CustomizedAuditResult;
import kd.bos.workflow.engine.dynprocess.JointAuditInfo;
import kd.bos.workflow.engine.dynprocess.JointResultInfo;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExtItfConstants;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.log.ParticipantParseProcess;
import kd.bos.workflow.engine.impl.log.RunTimeLog;
import kd.bos.workflow.engine.impl.persistence.entity.config.ParticipantModelCfgEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.monitor.worktransfer.WorksTransferLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputatorExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.condition.ConditionType;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFJointAuditResultException;
import kd.bos.workflow.exception.WFNullParticipantException;

/**
 * 参与人计算，用户解析
 */
public class ParticipantCalculatorImpl implements ParticipantCalculator {

    /**
     * Instance logger used for debug traces of computed participants and warnings when a parser
     * class cannot be created.
     */
    private Log logger = LogFactory.getLog(this.getClass());
    /**
     * Algorithm key passed to QueryServiceHelper.query when reading user open ids.
     */
    private static final String ALGOKEY = "kd.bos.workflow.engine.impl.calculator.ParticipantCalculatorImpl";
    /**
     * Participant model type values compared against ParticipantModelEntity.getType() to choose a
     * parser; any other type goes to the extension parser lookup.
     */
    private static final String PERSON = "person";
    private static final String ROLE = "role";
    private static final String RELATION = "relation";
    private static final String PLUGIN = "plugin";
    /**
     * 岗位
     */
    private static final String POSITION = "position";

    /**
     * Multi-instance loop variable names; getLoopVariable reads them from an execution or its
     * ancestors, and a missing variable counts as 0.
     */
    protected static final String NUMBER_OF_INSTANCES = "nrOfInstances";
    protected static final String NUMBER_OF_ACTIVE_INSTANCES = "nrOfActiveInstances";
    protected static final String NUMBER_OF_COMPLETED_INSTANCES = "nrOfCompletedInstances";

    /**
     * Static cache of extension parsers keyed by participant type number, shared by every instance
     * and filled on demand by getUsersForOtherParser.
     */
    protected static Map<String, IWorkflowPlugin> parsers = new HashMap<>();

    /**
     * Shared singleton parsers for the built-in types; both getUserIds dispatchers and the
     * next-node dispatcher call them.
     */
    protected static RelationParticipantParser relationParser = RelationParticipantParser.getInstance();
    protected static RoleParticipantParser roleParser = RoleParticipantParser.getInstance();
    protected static PluginParticipantParser pluginParser = PluginParticipantParser.getInstance();
    protected static PersonParticipantParser personParser = PersonParticipantParser.getInstance();

    protected static PositionParticipantParser positionParser = PositionParticipantParser.getInstance();

    /**
     * Engine configuration given to the second constructor; the shared static state does not
     * depend on it.
     */
    protected ProcessEngineConfigurationImpl processEngineConfiguration;

    public ParticipantCalculatorImpl() {
    }

    /**
     * Stores the configuration and registers a new PersonParticipantParser under "person" in the
     * static cache, so each construction replaces that entry for all instances.
     */
    public ParticipantCalculatorImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.processEngineConfiguration = processEngineConfiguration;
        parsers.put(PERSON, new PersonParticipantParser());
    }

    /**
     * Resolves one participant model to user ids by its type; the entity number for the person,
     * position and extension parsers is derived from the variable scope.
     */
    private List<Long> getUserIds(ParticipantModelEntity participantModelEntity, String businessKey,
            VariableScope variableScope) {
        String type = participantModelEntity.getType();
        if (PLUGIN.equals(type))
            return pluginParser.getUsers(variableScope, participantModelEntity);
        else if (RELATION.equals(type))
            return relationParser.getUsers(variableScope, participantModelEntity, businessKey);
        else if (ROLE.equals(type))
            return roleParser.getUsers(participantModelEntity, variableScope, businessKey);
        else if (PERSON.equals(type)) {
            // Person and position parsers take the model's backing DynamicObject rather than the
            // model entity itself.
            return personParser.calcUserIds(variableScope, participantModelEntity.getDynamicObject(),
                    WfUtils.getEntityNumberFromVariableScope(variableScope), businessKey);
        } else if (POSITION.equals(type)) {
            return positionParser.calcUserIds(variableScope, participantModelEntity.getDynamicObject(),
                    WfUtils.getEntityNumberFromVariableScope(variableScope), businessKey);
        } else {
            // Any type outside the five built-in ones is resolved through the extension parser
            // cache or an external interface call.
            return getUsersForOtherParser(participantModelEntity, businessKey, variableScope,
                    WfUtils.getEntityNumberFromVariableScope(variableScope));
        }
    }

    private void putUserPositionToCache(DynamicObject pme) {
        CommandContext commandCtx = Context.getCommandContext();
        String userPosition = (String)pme.get("userPosition");
        if (userPosition != null) {
            Map userPositionMap = SerializationUtils.fromJsonString(userPosition, Map.class);

            Set<Map.Entry<String, Long>> userPositionEntry = userPositionMap.entrySet();
            for (Map.Entry<String,Long> userPositionOne : userPositionEntry) {
                Long userId =  Long.valueOf(userPositionOne.getKey());
                Long userPositionId = userPositionOne.getValue();
                QFilter[] qFilter ={new QFilter("id","=",userPositionId)};
                DynamicObject positionDynamicObject = BusinessDataServiceHelper.loadSingle("bos_userposition", "position", qFilter);
                ILocaleString positionName = new LocaleString();
                if(positionDynamicObject != null){
                    positionName = positionDynamicObject.getLocaleString("position");
                }
            }


        }


    }

    /**
     * Computes the node's participants without recording (record = false), then maps them to open
     * ids.
     */
    @Override
    public List<String> getOpenIds(Long procInstId, String taskActivityId, String businessKey,
            VariableScope variableScope) {
        List<Long> userIdList = getUserIds(procInstId, taskActivityId, businessKey, variableScope, false);
        return getOpenIds(userIdList);
    }

    /**
     * Returns open ids for enabled users only; disabled users, users not found and users with an
     * empty open id are dropped without error, and the order follows the query result.
     */
    @Override
    public List<String> getOpenIds(List<Long> userIdList) {
        List<String> openidList = new ArrayList<>();
        // An empty id list returns at once so no query with an empty "in" filter is made.
        if (userIdList.isEmpty()) {
            return openidList;
        }
        // The enable flag is stored as the character '1', so the filter compares with a Character
        // rather than a String.
        QFilter[] filters =
                {new QFilter("id", "in", userIdList), new QFilter("enable", "=", Character.valueOf('1'))};
        DynamicObjectCollection dc = QueryServiceHelper.query(ALGOKEY, "bos_user", "id, useropenid", filters, null);
        for (DynamicObject obj : dc) {
            String openid = obj.getString("useropenid");
            if (WfUtils.isNotEmpty(openid)) {
                openidList.add(openid);
            }
        }
        return openidList;
    }

    /**
     * Evaluates a participant condition rule against the variable scope; the condition instance
     * key joins the rule's element id with "participant".
     */
    private boolean match(ConditionalRuleEntity conditionalRule, VariableScope variableScope) {
        ConditionType.logOpDesc(conditionalRule);
        String key = ConditionUtil.getConInstKey(conditionalRule.getElementid(), "participant");
        return ConditionUtil.hasTrueCondition(conditionalRule, variableScope, key);
    }

    /**
     * Builds the conventional parser class name from the model type by upper-casing its first
     * letter, e.g. "budget" becomes
     * kd.bos.workflow.engine.impl.calculator.BudgetParticipantParser; an empty type would fail on
     * charAt(0).
     */
    private String getParserClass(ParticipantModelEntity pme) {
        String type = pme.getType();
        // 首字母大写 name  ->  Name
        type = String.valueOf(type.charAt(0)).toUpperCase() + type.substring(1);
        return "kd.bos.workflow.engine.impl.calculator." + type + "ParticipantParser";
    }

    /**
     * Main participant calculation for a node: picks the BPMN model by scope kind, takes users
     * from reject-back handlers, dynamic participants or node configuration in that priority, runs
     * the calculation plugin unless the current task is dismissed, and validates that enabled
     * users remain. The record flag is passed on to the configured-participant path.
     */
    @Override
    public List<Long> getUserIds(Long procInstId, String taskActivityId, String businessKey,
            VariableScope variableScope, boolean record) {
        List<Long> userIds = new ArrayList<>();
        FlowElement elem = null;
        TaskEntity task = null;
        BpmnModel bpmnModel = null;
        // A pre-computation scope with no process instance id resolves the model from its own
        // definition, scheme and instance ids; it also supplies the current task for the dismissed
        // check.
        if (WfUtils.isEmpty(procInstId) && variableScope instanceof PreComputatorExecutionEntityImpl) {

            bpmnModel = ProcessDefinitionUtil.getBpmnModel(((PreComputatorExecutionEntityImpl)variableScope).getProcessDefinitionId(),
                ((PreComputatorExecutionEntityImpl)variableScope).getSchemeId(), ((PreComputatorExecutionEntityImpl)variableScope).getProcessInstanceId());
            elem = bpmnModel.getFlowElement(taskActivityId);
            task = ((PreComputatorExecutionEntityImpl)variableScope).getCurrentTask();
        } else if (variableScope instanceof ExecutionEntityImpl) {
            // A live execution resolves the model the same way and gives the current task; any
            // other scope is treated as a DelegateExecution and has no current task, so the plugin
            // always runs for it.
            bpmnModel = ProcessDefinitionUtil.getBpmnModel(((ExecutionEntityImpl)variableScope).getProcessDefinitionId(),
                ((ExecutionEntityImpl)variableScope).getSchemeId(), ((ExecutionEntityImpl)variableScope).getProcessInstanceId());
            elem = bpmnModel.getFlowElement(taskActivityId);
            task = ((ExecutionEntityImpl)variableScope).getCurrentTask();
        } else {
            bpmnModel =
                ProcessDefinitionUtil.getBpmnModel(((DelegateExecution)variableScope).getProcessDefinitionId(), ((DelegateExecution)variableScope).getProcessInstanceId());
            elem = bpmnModel.getFlowElement(taskActivityId);
        }
        // 开始解析参与人
        RunTimeLog.get().createBlock(String.format(ParticipantParseProcess.STARTPARSE.getDesc(), elem.getName()));
        // 【需退回指定节点时计算分配人】主要拿到节点实例的执行人并返回为参与人
        List<Long> user = getRejectBackToNodeHandlerId(procInstId, taskActivityId, variableScope);
        // A null or empty handler list from the reject-back check means no reject-back applies, so
        // dynamic participants are tried next.
        if (CollectionUtils.isEmpty(user)) {
            // 处理动态参与人
            List<Long> dynParticipants = getDynParticipant(procInstId, taskActivityId, businessKey, elem, variableScope);
            if (dynParticipants == null) {
                // 说明没有发现 变量中设置的动态参与人，则直接根据节点配置获取参与人
                RunTimeLog.get().createBlock(ParticipantParseProcess.GETNODEPARTICIPANT.getDesc());
                List<Long> originalUsers = getOriginalUsers(procInstId, taskActivityId, businessKey, variableScope, record);
                userIds.addAll(originalUsers);
                RunTimeLog.get().endBlock(String.format(ParticipantParseProcess.GETNODEPARTICIPANTEND.getDesc(), originalUsers.size() == 0
                    ? ParticipantParseProcess.NULL.getDesc()
                    : RunTimeLog.get().collectAndSubstitution(originalUsers, "user")));
            } else {
                // Size before filtering tells "every dynamic user was disabled" apart from "no
                // dynamic users were given"; only the first falls back to node configuration.
                int size = dynParticipants.size();
                RunTimeLog.get().createBlock(
                    String.format(ParticipantParseProcess.DUNGETPARTICIPANTUNENABLE.getDesc(), RunTimeLog.get().collectAndSubstitution(dynParticipants, "user")));
                dynParticipants = WfUtils.filterEnableUsers(dynParticipants);
                // Example: dynamic ids [5, 9] with both disabled gives size 2 and an empty
                // filtered list, so the configured participants are used instead.
                if (dynParticipants.size() == 0 && size > 0) {
                    // 参与人过滤后已经不存在启用状态的用户，则根据节点配置获取参与人
                    RunTimeLog.get().createBlock(ParticipantParseProcess.GETNODEPARTICIPANTFILTER.getDesc());
                    List<Long> originalUsers = getOriginalUsers(procInstId, taskActivityId, businessKey, variableScope, record);
                    userIds.addAll(originalUsers);
                    RunTimeLog.get().endBlock(String.format(ParticipantParseProcess.GETNODEPARTICIPANTEND.getDesc(), originalUsers.size() == 0
                        ? ParticipantParseProcess.NULL.getDesc()
                        : RunTimeLog.get().collectAndSubstitution(originalUsers, "user")));
                } else {
                    // 过滤动态参与人后还有启用的参与人，则直接返回启用状态的参与人
                    userIds.addAll(dynParticipants);
                }
                // Closes the block opened for the dynamic-participant filter at the start of this
                // branch.
                RunTimeLog.get().endBlock(); // 参与人设置结束块
            }
        } else {
            userIds.addAll(user);
        }
        // A task in the "dismissed" state skips the calculation plugin; validation still runs on
        // every path, and throws if users existed but none are enabled.
        boolean isReject = false;
        if (task != null) {
            isReject = "dismissed".equals(task.getHandleState());
        }

        // The plugin runs only when the flow element was found; executeParticipantCalculatePlugin
        // itself returns the list unchanged for non-user-task types.
        if (elem != null && !isReject) {
            // 参与人计算插件
            userIds = executeParticipantCalculatePlugin(userIds, variableScope, elem, bpmnModel);
        }
        // 验证得到的参与人，参与人全部被禁用时抛出异常
        userIds = validateUserIds(variableScope, userIds);
        // Closes the outer block opened when parsing began, then writes the final result at the
        // top of the run-time log.
        RunTimeLog.get().endBlock(String.format(ParticipantParseProcess.PARTICIPANRCALCULTOREND.getDesc(), elem.getName(),
            userIds.size() == 0 ? ParticipantParseProcess.NULL.getDesc() : RunTimeLog.get().collectAndSubstitution(userIds, "user")));
        RunTimeLog.get().addlnFirstLog(" ");
        RunTimeLog.get().addlnFirstLog(String.format(ParticipantParseProcess.RESULT.getDesc(), elem.getName(),
            userIds.size() == 0 ? ParticipantParseProcess.NULL.getDesc() : RunTimeLog.get().collectAndSubstitution(userIds, "user")));
        return userIds;
    }

    private List<Long> getDynParticipant(Long procInstId, String taskActivityId, String businessKey,
            FlowElement elem, VariableScope variableScope) {
        // SSC approval nodes never take dynamic participants from the variable; the type name is
        // compared ignoring case.
        boolean isSSCApproval = elem != null && "SSCApprove".equalsIgnoreCase(elem.getType());
        if (!isSSCApproval) {
            // The variable name is matched ignoring case; without the variable the method returns
            // null so the caller uses node configuration.
            if (variableScope.hasVariableIgnoreCase(VariableConstants.DYNPARTICIPANT)) {
                List<Long> userIds = new ArrayList<>();
                Object dynParticipant = variableScope.getVariableIgnoreCase(VariableConstants.DYNPARTICIPANT);
                // A null variable value becomes an empty string before JSON parsing.
                String dynParticipantStr = dynParticipant == null ? "" : dynParticipant.toString();
                logger.debug(String.format("calcParticipantWithDynamic[%s-%s-%s-%s]", procInstId, taskActivityId, businessKey, dynParticipantStr));
                // The variable holds a JSON list of maps; only maps whose "nodeId" equals this
                // node are used, and a map without "nodeId" would fail on equals.
                List<Map<String, String>> list = SerializationUtils.fromJsonStringToList(dynParticipantStr, Map.class);
                List<Map<String, String>> matchedList =
                    list.stream().filter(map -> map.get("nodeId").equals(taskActivityId)).collect(Collectors.toList());
                if (CollectionUtil.isNotEmpty(matchedList)) {
                    for (Map<String, String> map : matchedList) {
                        String strUserIds = map.get("userIds");
                        if (strUserIds != null) {
                            // "userIds" is a comma-separated string; blank pieces are skipped,
                            // e.g. "11,,12" gives [11, 12], and several matching maps are
                            // concatenated without removing duplicates.
                            String[] sUserIds = strUserIds.split(",");
                            for (String userId : sUserIds) {
                                if (WfUtils.isNotEmpty(userId)) {
                                    userIds.add(Long.parseLong(userId));
                                }
                            }
                        }
                    }
                    RunTimeLog.get().createBlock();
                    RunTimeLog.get().endBlock(String.format(ParticipantParseProcess.DYNPARTICIPANT.getDesc(),
                        userIds.size() == 0 ? ParticipantParseProcess.NULL.getDesc() : RunTimeLog.get().collectAndSubstitution(userIds, "user")));
                    // Returns the collected ids, possibly empty, once at least one map matched the
                    // node.
                    return userIds;
                }
            }
        }
        return null;
    }

    /**
     * Returns the handlers of this node's last run when the dynamic-flow rules say a reject back
     * to it needs recalculation; otherwise an empty list. The scope must be an ExecutionEntity
     * because of the cast.
     */
    private List<Long> getRejectBackToNodeHandlerId(Long procInstId, String taskActivityId, VariableScope variableScope) {
        boolean isNeedAgainCalculator = DynamicFlowUtil.rejectBackNeedAgainCalculatorPartcipant((ExecutionEntity)variableScope, taskActivityId);
        List<Long> userIds = new ArrayList<>();
        if (isNeedAgainCalculator) {
            RunTimeLog.get().createBlock(ParticipantParseProcess.REJECTBACKCALCULAYOR_1.getDesc());
            // Reads the last historic activity of this node in the process instance; with none,
            // null is returned.
            HistoricActivityInstanceEntityManager hisActivityManager = Context.getCommandContext().getHistoricActivityInstanceEntityManager();
            HistoricActivityInstanceEntity historicAct = hisActivityManager.findNodeLastActiveByProcInstIdAndActivityId(procInstId, taskActivityId);
            if (historicAct == null) {
                return null;
            }
            // The handler source depends on the current flow element: Yunzhijia tasks read the
            // team members variable, audit tasks read the task assignee, and other element types
            // leave the list empty.
            if (((ExecutionEntity)variableScope).getCurrentFlowElement() instanceof YunzhijiaTask) {
                userIds = getYunzhijiaTaskHandlerId(historicAct);
            } else if (((ExecutionEntity)variableScope).getCurrentFlowElement() instanceof AuditTask) {
                userIds = getAuditTaskHandlerId(historicAct);
            }
            RunTimeLog.get().endBlock(String.format(ParticipantParseProcess.REJECTBACKCALCULAYOR_4.getDesc(),
                userIds == null || userIds.size() == 0 ? ParticipantParseProcess.NULL.getDesc() : RunTimeLog.get().collectAndSubstitution(userIds, "user")));
        }
        return userIds;
    }

    // 获取处理人
    private List<Long> getAuditTaskHandlerId(HistoricActivityInstanceEntity historicActs) {
        // Returns a one-element list holding the assignee of the historic task recorded on the
        // activity instance.
        List<Long> userIds = new ArrayList<>();
        HistoricTaskInstanceEntityManager historicTaskManager =
                Context.getProcessEngineConfiguration().getHistoricTaskInstanceEntityManager();
        HistoricTaskInstanceEntity hiTaskInstanceEntity = historicTaskManager.findById(historicActs.getTaskId());
        // The assignee id is added as stored, so a task with no assignee yields a list holding
        // whatever getAssigneeId returns.
        userIds.add(hiTaskInstanceEntity.getAssigneeId());
        RunTimeLog.get()
                .createBlock(String.format(ParticipantParseProcess.REJECTBACKCALCULAYOR_2.getDesc(), RunTimeLog.get().collectAndSubstitution(userIds, "user")));
        RunTimeLog.get().endBlock();
        return userIds;
    }

    /**
     * Rebuilds the team of a Yunzhijia node from the "teamMembers" variable stored on the parent
     * task of the historic activity; null when that variable does not exist.
     */
    private List<Long> getYunzhijiaTaskHandlerId(HistoricActivityInstanceEntity historicActs) {
        Long parentTaskId = historicActs.getParentTaskId();
        Map<String, HistoricVariableInstanceEntity> variableInstanceEntitys = Context.getCommandContext()
            .getHistoricVariableInstanceEntityManager().findHistoricVariableInstancesByTaskIdAndVarNames(parentTaskId, "teamMembers");
        if (variableInstanceEntitys == null || variableInstanceEntitys.size() == 0) {
            return null;
        }
        RunTimeLog.get().createBlock();
        HistoricVariableInstanceEntity variableInstanceEntity = variableInstanceEntitys.get("teamMembers");
        // The variable value is a comma-separated id string converted with
        // WfUtils.stringToCollection.
        List<Long> originalUsers = (List<Long>)WfUtils.stringToCollection((String)variableInstanceEntity.getValue(), ",");
        RunTimeLog.get().endBlock(
            String.format(ParticipantParseProcess.REJECTBACKCALCULAYOR_3.getDesc(), RunTimeLog.get().collectAndSubstitution(originalUsers, "user")));
        return originalUsers;
    }

    /**
     * Deprecated overload kept with the wider signature; it always returns a new empty list.
     */
    @Deprecated
    public List<Long> getRejectToBackUser(FlowElement flowNode, HistoricActivityInstanceEntity historicAct, Long procInstId, String taskActivityId,
            String businessKey, VariableScope variableScope) {
        return new ArrayList<Long>();
    }

    /** 节点审批人打回到 */
    public List<Long> getRejectToBackUser(FlowElement flowNode, HistoricActivityInstanceEntity historicAct) {
        // Yunzhijia handler lookup can return null, so it is checked before adding; audit task
        // lookup always returns a list.
        List<Long> user = new ArrayList<>();
        if (flowNode instanceof YunzhijiaTask) {
            List<Long> handlerIds = getYunzhijiaTaskHandlerId(historicAct);
            if (handlerIds != null) {
                user.addAll(handlerIds);
            }
        } else if (flowNode instanceof AuditTask) {
            user.addAll(getAuditTaskHandlerId(historicAct));
        }
        return user;
    }

    /**
     * Applies the participant calculation plugin to an already computed list; non-user-task types
     * and SSC approvals return the list unchanged.
     */
    public List<Long> executeParticipantCalculatePlugin(List<Long> userIds, VariableScope variableScope, FlowElement elem,
            BpmnModel bpmnModel) {

        String type = elem.getType();
        if (!BpmnModelUtil.instanceofUserTaskExcludeSSCApprove(type)) {
            return userIds;
        }

        // A node-level listener whose operation is "calculate_participant" wins, and only the
        // first such listener runs.
        List<ActivitiListener> nodeExecutionListeners = elem.getExecutionListeners();
        // 先找流程节点配置的参与人计算插件
        if (CollectionUtils.isNotEmpty(nodeExecutionListeners)) {
            for (ActivitiListener activitiListener : nodeExecutionListeners) {
                if ("calculate_participant".equals(activitiListener.getOperation())) { // 计算参与人插件
                    return executeListeners(activitiListener, userIds, variableScope);
                }
            }
        }
        // 如果节点没有则找流程中配置的参与人计算插件
        if (bpmnModel != null) {
            // Without a node plugin, the main process listeners are searched; there the match is
            // on the listener event, not the operation, and again only the first match runs.
            kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
            List<ActivitiListener> processExecutionListeners = process.getExecutionListeners();
            if (CollectionUtils.isNotEmpty(processExecutionListeners)) {
                for (ActivitiListener activitiListener : processExecutionListeners) {
                    if ("calculate_participant".equals(activitiListener.getEvent())) { // 计算参与人插件
                        return executeListeners(activitiListener, userIds, variableScope);
                    }
                }
            }
        }

        // No plugin found means the input list is returned as is.
        return userIds;
    }

    /**
     * Turns a plugin result into ids: a List is returned without conversion, an Object[] keeps
     * Number and String elements, and anything else, including null, gives an empty list.
     */
    private List<Long> getIdsFromResult(Object result) {
        List<Long> ids = new ArrayList<>();
        if (result instanceof List) return (List<Long>)result; // 新版返回Long的List
        else if (result instanceof Object[]) {
            // 旧版返回Long的数组
            Object[] idArr = (Object[])result;
            // Example: an array {1001, "1002", null} gives [1001, 1002]; a non-numeric String
            // throws NumberFormatException.
            for (Object obj : idArr) {
                if (obj instanceof Number) {
                    ids.add(((Number)obj).longValue());
                } else if (obj instanceof String) {
                    ids.add(Long.valueOf(obj.toString()));
                }
            }
        }
        return ids;
    }

    /**
     * Runs one plugin listener through the external interface and returns its ids; an empty
     * implementation leaves the ids untouched.
     */
    private List<Long> executeListeners(ActivitiListener executionListener, List<Long> userIds, VariableScope ds) {
        String implementation = executionListener.getImplementation();
        // 没有插件不再往下走
        if (WfUtils.isEmpty(implementation)) {
            return userIds;
        }

        try {
            // The stored implementation is JSON with "type", "value" and optional "params"; it is
            // rebuilt in a LinkedHashMap so the key order of the new JSON is fixed.
            Map<String, Object> implementationMap = (Map<String, Object>)SerializationUtils.fromJsonString(implementation, HashMap.class);
            Map<String, Object> newImplementationMap = new LinkedHashMap<>();
            RunTimeLog.get().createBlock(String.format(ParticipantParseProcess.PLUGINCALCULATOR_6.getDesc(), implementationMap.get("type")));
            newImplementationMap.put("type", implementationMap.get("type"));
            // The rebuilt call description always marks the plugin as a microservice call,
            // whatever the stored configuration says.
            newImplementationMap.put(ExtItfConstants.MICROSERVICE, true);
            newImplementationMap.put("value", implementationMap.get("value"));
            // "params" is copied only when present and non-null, so an absent key and a null value
            // produce the same JSON.
            if (implementationMap.containsKey("params") && implementationMap.get("params") != null) {
                newImplementationMap.put("params", implementationMap.get("params"));
            }

            implementation = SerializationUtils.toJsonString(newImplementationMap);

            RunTimeLog.get()
                    .addlnLog(String.format(ParticipantParseProcess.PLUGINCALCULATOR_2.getDesc(), newImplementationMap.get("type"), newImplementationMap.get("value")));
            RunTimeLog.get().addlnLog(String.format(ParticipantParseProcess.PLUGINCALCULATOR_3.getDesc(), newImplementationMap.get("params")));
            // The plugin receives the variable scope and the current ids and returns either a List
            // of ids or an Object[].
            Object result = kd.bos.workflow.engine.extitf.ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.CALCULATEPARTICIPANT, implementation, ds, userIds);

            userIds = getIdsFromResult(result);
            RunTimeLog.get().endBlock(String.format(ParticipantParseProcess.PLUGINCALCULATOR_5.getDesc(), RunTimeLog.get().collectAndSubstitution(userIds, "user")));
            return userIds;

        } catch (Exception e) {
            // Any failure while parsing, calling or converting is rethrown as a KDException
            // carrying the participant parse error code and the original message.
            throw new KDException(WFErrorCode.participantParseError(), new Object[] {e.getMessage()});
        }

    }

    /**
     * <p>
     * 验证参与人的有效性：
     * <ul>
     * <li>有一个及以上有效参与人，返回有效的参与人列表</li>
     * <li>存在参与人但是失效了，抛出异常</li>
     * <li>参与人列表为空，返回空列表</li>
     */
    @Override
    public List<Long> validateUserIds(VariableScope variableScope, List<Long> userIds) {
        // Size and copy are taken before judgeTransferUser, which may change userIds in place; the
        // error message therefore lists the users as computed, not their replacements.
        int size = userIds.size();
        List<Long> dest = new ArrayList<>(userIds);
        // 判断是否有被替换人
        this.judgeTransferUser(variableScope, userIds);

        // filterEnableUsers returns a new list of enabled users; an empty input passes through as
        // an empty result without error.
        userIds = WfUtils.filterEnableUsers(userIds);
        // 判断过滤前是否存在参与人
        if (userIds.size() == 0 && size > 0) {
            // Builds "name(number)," for each known user and then drops the last comma, e.g.
            // "Ann(001),Bob(002)".
            StringBuilder msg = new StringBuilder();
            List<Map<String, Object>> ubs = UserServiceHelper.getUserInfoByID(dest);
            if (ubs != null && !ubs.isEmpty()) {
                for (Map<String, Object> user : ubs) {
                    msg.append(user.get("name")).append('(').append(user.get("number")).append(')').append(',');
                }
            }
            if (msg.length() > 0) {
                // The exception is routed through ExceptionUtil with the scope so it carries the
                // execution context.
                WFNullParticipantException exp =
                        // 参与人失效请重新指派
                    new WFNullParticipantException(null, WFErrorCode.participantEnabled(), msg.substring(0, msg.length() - 1));
                throw ExceptionUtil.createWFNullParticipantException(exp, variableScope);
            } else {
                // When no user info is found, the message falls back to the raw ids joined by
                // commas.
                WFNullParticipantException exp =
                        // 参与人失效请重新指派
                    new WFNullParticipantException(null, WFErrorCode.participantEnabled(), WfUtils.listToString(dest, ","));
                throw ExceptionUtil.createWFNullParticipantException(exp, variableScope);
            }
        }
        return userIds;
    }

    /**
     * Loads the node's configured participant models and merges them through the condition-aware
     * getUserIds; an unknown node, a node without participant settings or a null model list gives
     * an empty list.
     */
    private List<Long> getOriginalUsers(Long procInstId, String taskActivityId, String businessKey,
            VariableScope variableScope, boolean record) {
        HistoricProcessInstanceEntityManager hisProcessInstanceMgr =
            Context.getProcessEngineConfiguration().getHistoricProcessInstanceEntityManager();
        // A missing historic process instance together with a pre-computation scope means the
        // instance has not started, so the model comes from definition and scheme with no instance
        // id.
        HistoricProcessInstanceEntity proinstance = hisProcessInstanceMgr.findById(procInstId);
        UserTask element;
        // 节点预计算
        if (proinstance == null && variableScope instanceof PreComputatorExecutionEntityImpl) {
            Long procDstId = ((ExecutionEntity)variableScope).getProcessDefinitionId();
            // The element is cast to UserTask, so the node id must refer to a user-task type
            // element.
            element = (UserTask)ProcessDefinitionUtil
                .getBpmnModel(procDstId, ((ExecutionEntity)variableScope).getSchemeId(), null)
                .getFlowElement(taskActivityId);
        } else {
            // Otherwise the model is resolved from the process instance id alone.
            element = (UserTask)ProcessDefinitionUtil.getBpmnModel(null, procInstId).getFlowElement(taskActivityId);
        }

        if (null != element) {
            ParticipatantModel participant = element.getParticipant();
            if (null != participant) {
                List<ParticipantModelEntityImpl> pmes = participant.getParticipant();
                if (null != pmes) {
                    return getUserIds(businessKey, variableScope, record, pmes);
                }
            }
        } else {
            RunTimeLog.get().addlnLog(ParticipantParseProcess.GETNODEPARTICIPANTISNULL.getDesc());
        }
        return new ArrayList<>();
    }

    /**
     * Merges participant models by their conditions. Unconditional entries always contribute;
     * conditional entries contribute only when their rule matches; the default entry contributes
     * only when conditional entries exist and none matched. Matched and default users come first,
     * unconditional users after, and the LinkedHashSet removes duplicates while keeping first
     * order.
     */
    private List<Long> getUserIds(String businessKey, VariableScope variableScope, boolean record,
        List<? extends ParticipantModelEntity> pmes) {
        // Example: A has no condition and gives [5]; B's condition is true and gives [7, 5];
        // result [7, 5]. If B is false and the default D gives [3], result [3, 5].
        Set<Long> userSet = new LinkedHashSet<>(16);
        ParticipantModelEntity defaultParticipantModelEntity = null;
        // 无条件处理人
        Set<Long> userSetWithNoCondition = new LinkedHashSet<>(16);
        // -1:初始值, 0:存在条件但未匹配, 1:有条件匹配
        int conType = -1;
        // A null list behaves like an empty one: no log block opens and an empty list is returned.
        int pmesSize = null == pmes ? 0 : pmes.size();
        if (null != pmes && pmesSize > 0) {
            RunTimeLog.get().createBlock(ParticipantParseProcess.PARTICIPANTCONDITION.getDesc());
            for (ParticipantModelEntity pme : pmes) {
                // Null entries are skipped.
                if (pme == null) {
                    continue;
                }
                // 跳过默认条件
                if (pme.getDefaultCondition() != null && pme.getDefaultCondition() && pmesSize > 1) {
                    // An entry flagged default is held back only when the list has more than one
                    // entry; a single default entry is evaluated like any other.
                    defaultParticipantModelEntity = pme;
                    continue;
                }

                // The description is only for the run-time log; person and position values are
                // comma-separated ids that the log replaces with readable names.
                String participantDesc = pme.getValue();
                if (pme.getType().equals(PERSON)) {
                    String[] participant = pme.getValue().split(",");
                    participantDesc = RunTimeLog.get().collectAndSubstitution(Arrays.asList(participant), "user");
                } else if (pme.getType().equals(POSITION)) {
                    String[] participant = pme.getValue().split(",");
                    participantDesc = RunTimeLog.get().collectAndSubstitution(Arrays.asList(participant), "position");
                }

                // A model without a condition rule is resolved inside its own log block and kept
                // apart from conditional results.
                ConditionalRuleEntity conditionRule = pme.getCondrule();
                if (conditionRule == null) {
                    RunTimeLog.get()
                        .createBlock(String.format(ParticipantParseProcess.PARTICIPANTCONDIYIONISNULL.getDesc(), participantDesc));
                    List<Long> rt = this.getUserIds(pme, businessKey, variableScope);
                    RunTimeLog.get().endBlock();
                    if (rt != null) {
                        userSetWithNoCondition.addAll(rt);
                    }
                    continue;
                }

                // The first conditional entry moves the state from -1 to 0; any match sets it to 1
                // and it never goes back.
                if (conType == -1) {
                    conType = 0;
                }

                // The log block opened here is closed on both the matched and unmatched paths.
                RunTimeLog.get().createBlock(ParticipantParseProcess.PARTICIPANTCONDIYIONISTRUE_1.getDesc());
                if (this.match(conditionRule, variableScope)) {
                    RunTimeLog.get().appendLog(String.format(ParticipantParseProcess.PARTICIPANTCONDIYIONISTRUE.getDesc(), participantDesc));
                    // Several matching conditions all contribute; matching does not stop at the
                    // first true condition.
                    List<Long> rt = this.getUserIds(pme, businessKey, variableScope);
                    RunTimeLog.get().endBlock();
                    if (rt != null) {
                        userSet.addAll(rt);
                    }
                    conType = 1;
                } else {
                    // An unmatched condition adds no users, only a log line.
                    RunTimeLog.get().appendLog(String.format(ParticipantParseProcess.PARTICIPANTCONDIYIONISFALSE.getDesc(), participantDesc));
                    RunTimeLog.get().endBlock(); // 处理人条件是false 结束块(条件不满足，没有生成任何参与人)
                }

            }
            // 如果到最后条件都不满足且存在默认处理人，就将默认处理人做为处理人
            if (conType == 0 && defaultParticipantModelEntity != null) {
                // For the log, a person-type default is passed as a single value rather than split
                // by commas.
                String defaultparticipantDesc = defaultParticipantModelEntity.getType().equals(PERSON)
                    ? RunTimeLog.get().collectAndSubstitution(Collections.singletonList(defaultParticipantModelEntity.getValue()), "user")
                    : defaultParticipantModelEntity.getValue();
                // Runs only when conditions exist and none matched; with no conditional entries at
                // all the default is ignored.
                RunTimeLog.get().createBlock(String.format(ParticipantParseProcess.PARTICIPANTCONDIYIONISDEFAULT.getDesc(), defaultparticipantDesc));
                List<Long> t = this.getUserIds(defaultParticipantModelEntity, businessKey, variableScope);
                RunTimeLog.get().endBlock();
                if (t != null) {
                    userSet.addAll(t);
                }
            }
            // Closes the block opened before the loop.
            RunTimeLog.get().endBlock(ParticipantParseProcess.CONDITIONCIRCULATOREND.getDesc());
        }
        // Unconditional users are appended last, so a user already added by a condition keeps its
        // earlier position.
        userSet.addAll(userSetWithNoCondition);
        logger.debug("ParticipantCalculatorImpl.getUserIds：" + userSet);

        return new ArrayList<>(userSet);
    }

    /**
     * Public form of the merge with recording switched on.
     */
    @Override
    public List<Long> getUserIds(String businessKey, VariableScope variableScope, List<? extends ParticipantModelEntity> pmes) {
        return getUserIds(businessKey, variableScope, true, pmes);
    }

    /**
     * Merges the given models and applies the node or process calculation plugin; no enabled-user
     * validation runs here.
     */
    @Override
    public List<Long> getUserIdsWithPlugin(String businessKey, VariableScope variableScope, UserTask userTask, BpmnModel bpmnModel,
            List<? extends ParticipantModelEntity> pmes) {
        List<Long> userIds = getUserIds(businessKey, variableScope, pmes);
        return executeParticipantCalculatePlugin(userIds, variableScope, userTask, bpmnModel);
    }

    /**
     * Counts the participants that getParticpants computes for the current node.
     */
    public int getParticpantCount(VariableScope variableScope) {
        List<Long> participants = this.getParticpants(variableScope);
        return participants.size();
    }

    /**
     * Computes the participants of the scope's current node; the scope must be a DelegateExecution
     * whose current element is a UserTask, otherwise a KDException naming the element id is
     * thrown.
     */
    public List<Long> getParticpants(VariableScope variableScope) {
        List<Long> participants = new ArrayList<>();
        DelegateExecution execution = (DelegateExecution)variableScope;
        if (!(execution.getCurrentFlowElement() instanceof UserTask)) {
            String currentFlowElementId = execution.getCurrentFlowElement().getId();
            throw new KDException(WFErrorCode.illegAlargumentException(),
                // 当前节点：%s，非人工节点类型，无法获取参与人。
                new Object[] {ResManager.loadKDString("当前节点：%s，非人工节点类型，无法获取参与人。", "ParticipantCalculatorImpl_1", "bos-wf-engine", new Object[0]),
                    currentFlowElementId});
        } else {
            Long procInstId = execution.getProcessInstanceId();
            String taskActivityId = ((UserTask)execution.getCurrentFlowElement()).getId();
            // The business key is read through an ExecutionEntity cast, so the execution must also
            // be one.
            String businessKey = ((ExecutionEntity)execution).getBusinessKey();
            // Runs the full calculation without recording, including plugin and enabled-user
            // validation.
            participants.addAll(getUserIds(procInstId, taskActivityId, businessKey, execution, false));
        }
        return participants;
    }

    /**
     * 多实例任务通过判断节点其他参与人任务是否已结束来判断是否节点已结束
     * 
     * @param execution
     * @return true 其他人的任务是结束状态 false 其他人的任务不是结束状态
     */
    public boolean hasCompleted(DelegateExecution execution) {
        // Only child executions of a YunzhijiaTask are decided here; any other execution returns
        // false. Whenever true is returned, the parent receives a transient
        // YUNZHIJIA_PARENTAPPROVL flag holding the node's approve or reject outcome.
        DelegateExecution parent = execution.getParent();
        if (parent != null && parent.getCurrentFlowElement() instanceof YunzhijiaTask) {
            YunzhijiaTask task = (YunzhijiaTask)parent.getCurrentFlowElement();
            // The audit type comes from the local variables of the current task, so the execution
            // must be an ExecutionEntity with a current task.
            Map<String, Object> variables = ((ExecutionEntity)execution).getCurrentTask().getVariablesLocal();
            // A "forceReject" audit ends the node as rejected whatever the business model.
            String auditType = (String)variables.get(VariableConstants.AUDITTYPE);
            // 强制终结任务时直接否决，不需要判断业务类型
            if ("forceReject".equals(auditType)) {
                parent.setTransientVariable(VariableConstants.YUNZHIJIA_PARENTAPPROVL, false);
                return true;
            }
            // The business model selects the rule; an unknown model gives false, so the node
            // waits.
            String businessModel = task.getBusinessModel();
            int nrOfInstances = 0;
            int nrOfActiveInstances = 0;
            int nrOfCompletedInstances = 0;
            int approveResult = 0;
            Map<String, Boolean> result = null;
            boolean over = false;
            switch (businessModel) {
                // One vote veto: a reject or terminate ends the node as rejected at once;
                // otherwise it ends as approved only when no active instances remain.
                case YunzhijiaTask.ONE_VOTE_VETO: // 一票否决制(一人拒绝即为拒绝)
                    nrOfActiveInstances = getLoopVariable(parent, NUMBER_OF_ACTIVE_INSTANCES);
                    if ("reject".equals(auditType) || "terminate".equals(auditType)) {
                        // 当前共做有一人反对，多人共做就结束
                        parent.setTransientVariable(VariableConstants.YUNZHIJIA_PARENTAPPROVL, false);
                        return true;
                    } else {
                        if (nrOfActiveInstances <= 0) {
                            parent.setTransientVariable(VariableConstants.YUNZHIJIA_PARENTAPPROVL, true);
                            return true; // 结束
                        } else {
                            return false;
                        }
                    }

                // Pass by one: any approval ends the node as approved; if every instance finishes
                // without one, the node ends as rejected.
                case YunzhijiaTask.PASS_BY_ONE: // 一票通过制（一人通过即可），不需要判断是否所有人处理完
                    nrOfActiveInstances = getLoopVariable(parent, NUMBER_OF_ACTIVE_INSTANCES);
                    // 同意时，当前就完成
                    if ("approve".equals(auditType)) {
                        parent.setTransientVariable(VariableConstants.YUNZHIJIA_PARENTAPPROVL, true);
                        return true;
                    } else if (nrOfActiveInstances <= 0) {
                        // 全部做完仍未通过
                        parent.setTransientVariable(VariableConstants.YUNZHIJIA_PARENTAPPROVL, false);
                        return true;
                    }
                    return false;
                // Vote on proportion: ends once the share of completed votes reaches the
                // configured vote percentage, then decides pass or fail from the approval count.
                case YunzhijiaTask.VOTE_ON_PROPORTION: // 投票比例制(投票比例达到配置值即可结束)
                    nrOfInstances = getLoopVariable(parent, NUMBER_OF_INSTANCES);
                    nrOfCompletedInstances = getLoopVariable(parent, NUMBER_OF_COMPLETED_INSTANCES);
                    // Both counts must be positive, so no instances and no completed votes keep
                    // the node open and avoid dividing by zero.
                    if (nrOfInstances > 0 && nrOfCompletedInstances > 0) {
                        // The completed count is multiplied by 100 as an int before the double
                        // division; e.g. 2 completed of 3 gives 200 / 3.0 = 66.67, which ends the
                        // node when the vote percentage is 60.
                        double vp = (nrOfCompletedInstances * 100) / Double.parseDouble(String.valueOf(nrOfInstances));
                        // 判断投票比例是否达到要求
                        if (vp >= task.getVotePercentage()) {
                            // Counts approve comments on the child tasks of the parent's current
                            // task, then WfUtils decides by pass type, percentage or fraction
                            // against the completed count.
                            approveResult = getApproveCount(parent);
                            boolean pass = WfUtils.isPassForVote(task.getPasstype(), task.getPassPercentage(), task.getPassfraction(), approveResult,
                                nrOfCompletedInstances);
                            parent.setTransientVariable(VariableConstants.YUNZHIJIA_PARENTAPPROVL, pass);
                            return true;
                        } else {
                            return false;
                        }

                    }
                    return false;
                // Vote by pass proportion: WfUtils returns "ispass" and "isover"; the outcome is
                // stored on the parent only when the vote is over.
                case YunzhijiaTask.VOTE_BY_PASS_PROPORTION: // 投票通过率制(投票通过率满足配置值即可结束)
                    nrOfInstances = getLoopVariable(parent, NUMBER_OF_INSTANCES);
                    nrOfCompletedInstances = getLoopVariable(parent, NUMBER_OF_COMPLETED_INSTANCES);
                    if (nrOfInstances > 0 && nrOfCompletedInstances > 0) {
                        approveResult = getApproveCount(parent);
                        result =
                                WfUtils.isPassByPassProportion(task.getPasstype(), task.getPassPercentage(), task.getPassfraction(), approveResult,
                                    nrOfCompletedInstances, nrOfInstances);
                        // Both keys must be present in the returned map; a missing key would fail
                        // when unboxed.
                        boolean pass = result.get("ispass");
                        over = result.get("isover");
                        if (over) {
                            parent.setTransientVariable(VariableConstants.YUNZHIJIA_PARENTAPPROVL, pass);
                        }
                        return over;

                    } else {
                        return false;
                    }
                // All vote: waits until no active instances remain, then decides pass from the
                // approval count over the completed count.
                case YunzhijiaTask.ALL_VOTE: // 会签通过制（所有人通过即通过）
                    nrOfActiveInstances = getLoopVariable(parent, NUMBER_OF_ACTIVE_INSTANCES);
                    if (nrOfActiveInstances <= 0) {
                        nrOfCompletedInstances = getLoopVariable(parent, NUMBER_OF_COMPLETED_INSTANCES);
                        approveResult = getApproveCount(parent);
                        boolean pass = WfUtils.isPassForVote(task.getPasstype(), task.getPassPercentage(), task.getPassfraction(), approveResult,
                            nrOfCompletedInstances);
                        parent.setTransientVariable(VariableConstants.YUNZHIJIA_PARENTAPPROVL, pass);
                        return true;
                    }
                    return false;
                // Custom: a plugin class named on the task receives the instance counts and all
                // audit comments and returns the pass flag, the over flag and a result number.
                case YunzhijiaTask.CUSTOM: // 自定义
                    over = false;
                    boolean pass = false;
                    nrOfInstances = getLoopVariable(parent, NUMBER_OF_INSTANCES);
                    nrOfCompletedInstances = getLoopVariable(parent, NUMBER_OF_COMPLETED_INSTANCES);
                    nrOfActiveInstances = getLoopVariable(parent, NUMBER_OF_ACTIVE_INSTANCES);
                    List<JointAuditInfo> auditInfo = getAuditInfo(parent, execution, variables);
                    JointResultInfo jointResultInfo = new JointResultInfo(nrOfInstances, nrOfCompletedInstances, nrOfActiveInstances, auditInfo);
                    // The call goes through the external interface as CUSTOMBUSINESS with the
                    // execution and the joint result information.
                    CustomizedAuditResult customizedAuditResult = (CustomizedAuditResult)ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.CUSTOMBUSINESS,
                        task.getCustomClassName(), execution, jointResultInfo);
                    pass = customizedAuditResult.isPass();
                    // The node stays open only when the plugin says not over and active instances
                    // remain; with no active instances left it ends with the plugin's pass flag
                    // even if the plugin said not over.
                    if (!customizedAuditResult.isOver() && nrOfActiveInstances > 0) {
                        if (nrOfActiveInstances <= 0 && !customizedAuditResult.isOver()) {
                            throw new WFJointAuditResultException(
                                // 自定义会审业务模式插件处理有误，请检查插件逻辑
                                ResManager.loadKDString("自定义会审业务模式插件处理有误，请检查插件逻辑", "ParticipantCalculatorImpl_34", "bos-wf-engine", new Object[0]));
                        }
                        return false;
                    }
                    // The plugin's result number is also kept on the parent as a transient
                    // variable.
                    over = true;
                    parent.setTransientVariable(VariableConstants.YUNZHIJIA_PARENTAPPROVL, pass);
                    parent.setTransientVariable(VariableConstants.YUNZHIJIARESULTNUMBER, customizedAuditResult.getResultNumber());
                    return over;
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * Collects every audit comment of the child tasks under the parent's current task as
     * JointAuditInfo, one per comment row, with user, result number, decision type and message.
     */
    private List<JointAuditInfo> getAuditInfo(DelegateExecution parent, DelegateExecution execution, Map<String, Object> variables) {
        List<JointAuditInfo> jointAuditInfos = new ArrayList<>();
        ORM orm = ORM.create();
        Long parentTask = ((ExecutionEntity)parent).getCurrentTask().getId();
        // Child tasks are found in historic task instances by parent task id.
        DynamicObjectCollection childTasks = orm.query("wf_hitaskinst", "id", new QFilter[] {new QFilter("parenttaskid", "=", parentTask)});
        List<Long> taskIds = new ArrayList<>();
        for (DynamicObject task : childTasks) {
            taskIds.add(task.getLong("id"));
        }
        QFilter qf1 = new QFilter("taskid", "in", taskIds);

        DynamicObjectCollection doc =
            QueryServiceHelper.query("wf_hicomment", "message,resultnumber,decisiontype,userid", new QFilter[] {qf1});
        // A null or empty comment query yields an empty list.
        if (null != doc && doc.size() > 0) {
            for (DynamicObject dynamicObject : doc) {
                JointAuditInfo jointAuditInfo =
                    new JointAuditInfo(Long.valueOf(dynamicObject.getLong("userid")), dynamicObject.getString("resultnumber"),
                        dynamicObject.getString("decisiontype"), dynamicObject.getString("message"));
                jointAuditInfos.add(jointAuditInfo);
            }
        }
        return jointAuditInfos;
    }

    /**
     * Reads a loop variable locally on the execution, then on each ancestor until one has it; a
     * variable found nowhere gives 0.
     */
    private Integer getLoopVariable(DelegateExecution execution, String variableName) {
        Object value = execution.getVariableLocal(variableName);
        DelegateExecution parent = execution.getParent();
        while (value == null && parent != null) {
            value = parent.getVariableLocal(variableName);
            parent = parent.getParent();
        }
        // The stored value must be an Integer, otherwise the cast fails.
        return (Integer)(value != null ? value : 0);
    }

    /**
     * <pre>
     * 获取同意人员数量
     * </pre>
     */
    private Integer getApproveCount(DelegateExecution execution) {
        // Counts approve comments on the child tasks of the execution's current task; a child task
        // with several approve comments is counted once per comment.
        ORM orm = ORM.create();
        Long parentTask = ((ExecutionEntity)execution).getCurrentTask().getId();
        DynamicObjectCollection childTasks = orm.query("wf_hitaskinst", "id", new QFilter[] {new QFilter("parenttaskid", "=", parentTask)});
        List<Long> taskIds = new ArrayList<>();
        for (DynamicObject task : childTasks) {
            taskIds.add(task.getLong("id"));
        }
        QFilter qf1 = new QFilter("taskid", "in", taskIds);
        QFilter qf2 = new QFilter("decisiontype", "=", "approve");
        DynamicObjectCollection doc = orm.query("wf_hicomment", "id", new QFilter[] {qf1, qf2});
        // A null query result counts as zero approvals.
        return doc == null ? 0 : doc.size();
    }

    /**
     * Predicts the users of a following node during next-node calculation. Dynamic participants
     * from the variable come first, then the node configuration with condition macros resolved
     * from the given per-node maps and lastAssign. The plugin runs afterwards, and users who are
     * not enabled are dropped without an error.
     */
    @Override
    public List<Long> getNextTaskUsers(Long processDefId, Long procInstId, String taskActivityId, String businessKey,
        VariableScope variableScope, Map<String, String> nodeIdMapItAuditNumber, Map<String, String> nodeIdMapAgreePersonId, String lastAssign,
        Map<String, String> nodeIdMapExecutionType) {
        // The node id is cast to UserTask, so it must name a user-task type element.
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(processDefId, procInstId);
        UserTask elem = (UserTask)bpmnModel.getFlowElement(taskActivityId);
        List<Long> enableUserList = new ArrayList<>();
        Set<Long> userSet = new LinkedHashSet<>();
        try {
            // SSC approval nodes are detected here with BpmnModelUtil and never use dynamic
            // participants.
            boolean isSSCApproval = elem != null && BpmnModelUtil.instanceofSSCApprover(elem.getType());
            if (!isSSCApproval && variableScope.hasVariableIgnoreCase(VariableConstants.DYNPARTICIPANT)) {
                Object dynParticipant = variableScope.getVariableIgnoreCase(VariableConstants.DYNPARTICIPANT);
                String dynParticipantStr = dynParticipant == null ? "" : dynParticipant.toString();
                logger.debug(String.format("calcPreParticipantWithDynamic[%s-%s-%s-%s]", procInstId, taskActivityId, businessKey, dynParticipantStr));
                // Same JSON format as in getDynParticipant: a list of maps with "nodeId" and
                // comma-separated "userIds".
                List<Map<String, String>> list = SerializationUtils.fromJsonStringToList(dynParticipantStr, Map.class);
                List<Map<String, String>> matchedList =
                        list.stream().filter(map -> map.get("nodeId").equals(taskActivityId)).collect(Collectors.toList());
                // No entry for this node falls back to the node configuration.
                if (matchedList.isEmpty()) {
                    logger.debug(String.format("变量中未找到节点[%s]设置的动态参与人，从节点配置中获取参与人.", taskActivityId));
                    userSet =
                            getNormalNextUser(businessKey, variableScope, nodeIdMapItAuditNumber, nodeIdMapAgreePersonId, lastAssign, nodeIdMapExecutionType,
                                elem);
                } else {
                    // A LinkedHashSet removes repeated ids across matching entries while keeping
                    // their order.
                    for (Map<String, String> map : matchedList) {
                        String strUserIds = map.get("userIds");
                        if (strUserIds != null) {
                            String[] sUserIds = strUserIds.split(",");
                            for (String userId : sUserIds) {
                                if (WfUtils.isNotEmpty(userId)) {
                                    userSet.add(Long.valueOf(userId));
                                }
                            }
                        }
                    }
                    logger.debug(String.format("获取到动态参与人[%s]，", WfUtils.listToString(userSet, ",")));
                    // As in the runtime path, configuration is used only when dynamic ids were
                    // given but every one is disabled; an entry with no ids keeps the empty
                    // result.
                    int size = userSet.size();
                    List<Long> t = WfUtils.filterEnableUsers(new ArrayList<>(userSet));
                    userSet = new LinkedHashSet<>(t);
                    logger.debug(String.format("过滤无效参与人后剩余[%s]，", WfUtils.listToString(userSet, ",")));
                    if (userSet.isEmpty() && size > 0) {
                        logger.debug("动态参与人为空，重新从节点配置中获取参与人.");
                        userSet = getNormalNextUser(businessKey, variableScope, nodeIdMapItAuditNumber, nodeIdMapAgreePersonId, lastAssign,
                            nodeIdMapExecutionType, elem);
                    }
                }
            } else {
                logger.debug(String.format("节点[%1$s-%2$s]无动态参与人设置，从节点配置中获取参与人.", taskActivityId, elem.getName()));
                userSet = getNormalNextUser(businessKey, variableScope, nodeIdMapItAuditNumber, nodeIdMapAgreePersonId, lastAssign,
                    nodeIdMapExecutionType, elem);
                logger.debug(String.format("calcParticipant[%s-%s-%s-%s]", procInstId, taskActivityId, businessKey, WfUtils.listToString(userSet, ",")));
            }

            // The set becomes a list so the plugin can reorder or replace ids.
            List<Long> userList = new ArrayList<>(userSet);

            // 参与人计算插件
            if (elem != null) {
                userList = executeParticipantCalculatePlugin(userList, variableScope, elem, bpmnModel);
            }

            // A user is kept only when the map says true; users missing from the map count as
            // disabled.
            Map<Long, Boolean> enableUsers = UserServiceHelper.isUserEnable(userList);
            for (Long uid : userList) {
                if (enableUsers.get(uid) != null && enableUsers.get(uid)) {
                    enableUserList.add(uid);
                }
            }
            return enableUserList;
        } catch (Exception e) {

            // Exceptions are rethrown unchanged.
            throw e;
        }
    }

    /**
     * Mirrors the configured-user merge, but it rewrites each condition expression before
     * matching. The rewritten expression is set on the shared rule only for the match, and the
     * original expression is restored afterwards.
     */
    private Set<Long> getNormalNextUser(String businessKey, VariableScope variableScope, Map<String, String> nodeIdMapItAuditNumber,
        Map<String, String> nodeIdMapAgreePersonId, String lastAssign, Map<String, String> nodeIdMapExecutionType, UserTask elem) {
        // The node's participant settings must exist; a null model list gives an empty set.
        List<ParticipantModelEntityImpl> pmes = elem.getParticipant().getParticipant();
        Set<Long> userSet = new LinkedHashSet<>();
        if (pmes == null) {
            return userSet;
        }
        // -1:初始值, 0:存在条件但未匹配, 1:有条件匹配
        int conType = -1;
        ParticipantModelEntity defaultParticipantModelEntity = null;
        // 无条件处理人
        Set<Long> userSetWithNoCondition = new LinkedHashSet<>();
        // The merge order, the default-entry rule and the conType states are the same as in the
        // runtime merge, without run-time log blocks.
        int pmesSize = null == pmes ? 0 : pmes.size();
        for (ParticipantModelEntity pme : pmes) {
            if (pme == null) {
                continue;
            }
            // 跳过默认条件
            if (pme.getDefaultCondition() != null && pme.getDefaultCondition() && pmesSize > 1) {
                defaultParticipantModelEntity = pme;
                continue;
            }

            // The condition source given to macro handling is the model's condition expression,
            // not the rule's stored expression.
            String condition = pme.getConditionExpression();
            ConditionalRuleEntity conditionRule = pme.getCondrule();
            String originalExpression = null;
            // An entry without a rule is resolved by the next-node dispatcher and kept for
            // appending at the end.
            if (conditionRule == null) {
                List<Long> rt = getUserIdsForCalculatorNextNode(pme, businessKey, variableScope, nodeIdMapAgreePersonId, lastAssign);
                if (rt != null) {
                    userSetWithNoCondition.addAll(rt);
                }
                continue;
            } else {
                // Saves the rule's expression before it is overwritten with the macro-resolved
                // text built from the audit, agree-person and execution-type maps.
                originalExpression = conditionRule.getExpression();
                pme.getCondrule().setExpression(ConditionUtil.handleMacroForCalculateNextNode(condition, nodeIdMapItAuditNumber,
                    nodeIdMapAgreePersonId, lastAssign, nodeIdMapExecutionType, variableScope));
            }

            if (conType == -1) {
                conType = 0;
            }
            boolean matched;
            // The finally block restores the saved expression even when matching throws, so the
            // shared model entity keeps its configured expression for later use.
            try {
                matched = this.match(pme.getCondrule(), variableScope);
            } finally {
                conditionRule.setExpression(originalExpression);
            }
            // Every matching entry contributes; matching does not stop at the first true
            // condition.
            if (matched) {
                List<Long> rt = getUserIdsForCalculatorNextNode(pme, businessKey, variableScope, nodeIdMapAgreePersonId, lastAssign);
                if (rt != null) {
                    userSet.addAll(rt);
                }
                conType = 1;
            }

        }
        // 如果到最后条件都不满足且存在默认处理人，就将默认处理人做为处理人
        if (conType == 0 && defaultParticipantModelEntity != null) {
            // The default entry runs only when conditions existed and none matched.
            List<Long> rt = this.getUserIdsForCalculatorNextNode(defaultParticipantModelEntity, businessKey, variableScope, nodeIdMapAgreePersonId, lastAssign);
            if (rt != null) {
                userSet.addAll(rt);
            }
        }
        // Unconditional users are appended last; already present ids keep their earlier place.
        userSet.addAll(userSetWithNoCondition);
        return userSet;
    }

    /**
     * Next-node dispatcher by participant type, matching getUserIds(ParticipantModelEntity, ...)
     * except that relation types use the forecasting variant with the agree-person map and
     * lastAssign.
     */
    private List<Long> getUserIdsForCalculatorNextNode(ParticipantModelEntity participantModelEntity, String businessKey, VariableScope variableScope,
        Map<String, String> nodeIdMapAgreePersonId, String lastAssign) {
        String type = participantModelEntity.getType();
        if (PLUGIN.equals(type)) {
            return pluginParser.getUsers(variableScope, participantModelEntity);
        } else if (RELATION.equals(type)) {
            return relationParser.getUsersForCaculatorNextNode(variableScope, participantModelEntity, businessKey, nodeIdMapAgreePersonId, lastAssign);
        } else if (ROLE.equals(type)) {
            return roleParser.getUsers(participantModelEntity, variableScope, businessKey);
        } else if (PERSON.equals(type)) {
            return personParser.calcUserIds(variableScope, participantModelEntity.getDynamicObject(),
                    WfUtils.getEntityNumberFromVariableScope(variableScope), businessKey);
        } else if (POSITION.equals(type)) {
            return positionParser.calcUserIds(variableScope, participantModelEntity.getDynamicObject(),
                    WfUtils.getEntityNumberFromVariableScope(variableScope), businessKey);
        } else {
            // Extension types take the entity number from the scope cast to ExecutionEntity, so
            // the scope must be one.
            return getUsersForOtherParser(participantModelEntity, businessKey, variableScope, ((ExecutionEntity)variableScope).getEntityNumber());
        }
    }

    /**
     * Tells whether a Yunzhijia multi-person node counts as approved at this point; it reports the
     * pass result, not whether the node is finished. Executions whose parent is not on a
     * YunzhijiaTask give false.
     */
    @Override
    public boolean isYunzhjiaTaskAgree(DelegateExecution execution) {
        DelegateExecution parent = execution.getParent();
        if (parent != null && parent.getCurrentFlowElement() instanceof YunzhijiaTask) {
            // 第一个评审人
            if (null == parent.getCurrentTask()) {
                // When the parent has no current task, as for the first reviewer, the execution
                // itself serves as the source of loop variables and approval counts.
                parent = execution;
            }
            YunzhijiaTask yunzhijiaTask = (YunzhijiaTask)parent.getCurrentFlowElement();
            // The audit type is read from the current task of this execution, so it must have one.
            TaskEntity currentTask = ((ExecutionEntity)execution).getCurrentTask();
            Map<String, Object> variables = currentTask.getVariablesLocal();
            String auditType = (String)variables.get(VariableConstants.AUDITTYPE);

            int nrOfInstances = 0;
            int nrOfCompletedInstances = 0;
            int approveResult = 0;
            String passType = yunzhijiaTask.getPasstype();
            double passPercentage = yunzhijiaTask.getPassPercentage();
            String passfraction = yunzhijiaTask.getPassfraction();
            String businessModel = yunzhijiaTask.getBusinessModel();
            Map<String, Boolean> result = null;
            boolean pass = false;
            switch (businessModel) {
                // 判断当前是否同意完成
                case YunzhijiaTask.ONE_VOTE_VETO: // 一票否决制(一人拒绝即为拒绝)
                    // One vote veto and pass by one both report approval exactly when this audit
                    // is "approve".
                    if ("approve".equals(auditType)) {
                        return true; // 结束
                    }
                    return false;
                case YunzhijiaTask.PASS_BY_ONE:
                    if ("approve".equals(auditType)) {
                        return true; // 结束
                    }
                    return false;
                case YunzhijiaTask.VOTE_ON_PROPORTION: // 投票比例制(投票比例达到配置值即可结束)
                    nrOfInstances = getLoopVariable(parent, NUMBER_OF_INSTANCES);
                    nrOfCompletedInstances = getLoopVariable(parent, NUMBER_OF_COMPLETED_INSTANCES);
                    if (nrOfInstances > 0 && nrOfCompletedInstances > 0) {
                        // 是否完成的验证这里是判断投票比例是否达到要求,只需要判断投票比例是否达到既可
                        double vp = (nrOfCompletedInstances * 100) / Double.parseDouble(String.valueOf(nrOfInstances));
                        if (vp >= yunzhijiaTask.getVotePercentage()) {
                            approveResult = getApproveCount(parent);
                            return WfUtils.isPassForVote(passType, passPercentage, passfraction, approveResult, nrOfCompletedInstances);
                        }
                        return false;
                    }
                    return false;
                case YunzhijiaTask.VOTE_BY_PASS_PROPORTION: // 投票通过率制(投票通过率满足配置值即可结束)
                    int nrOfInsts = getLoopVariable(parent, NUMBER_OF_INSTANCES);
                    int nrOfCompletedInsts = getLoopVariable(parent, NUMBER_OF_COMPLETED_INSTANCES);
                    if (nrOfInsts > 0 && nrOfCompletedInsts > 0) {
                        approveResult = getApproveCount(parent);
                        // Only the "ispass" key is used here; whether the vote is over does not
                        // matter.
                        result = WfUtils.isPassByPassProportion(passType, passPercentage, passfraction, approveResult, nrOfCompletedInsts, nrOfInsts);
                        pass = result.get("ispass");
                        return pass;
                    }
                    return false;
                // All vote reports a result only after no active instances remain; before that it
                // answers false.
                case YunzhijiaTask.ALL_VOTE: // 会签通过制（所有人通过即通过）
                    int nrOfActiveInsts = getLoopVariable(parent, NUMBER_OF_ACTIVE_INSTANCES);
                    if (nrOfActiveInsts <= 0) {
                        int nrOfCompleteInsts = getLoopVariable(parent, NUMBER_OF_COMPLETED_INSTANCES);
                        int apprResult = getApproveCount(parent);
                        return WfUtils.isPassForVote(passType, passPercentage, passfraction, apprResult, nrOfCompleteInsts);
                    }
                    return false;
                // The custom model and unknown models report false here.
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * Resolves an extension participant type. A missing model, a blank type or a missing
     * DynamicObject logs a reason and returns an empty list. The parser comes from the static
     * cache, or else from the extension configurations, or else from the conventional class name;
     * with no parser instance, the call goes through the external interface instead.
     */
    private List<Long> getUsersForOtherParser(ParticipantModelEntity participantModelEntity, String businessKey, VariableScope variableScope,
            String entityNumber) {
        RunTimeLog.get().createBlock(ParticipantParseProcess.EXTENDMODLEPARTICIPANT_1.getDesc());
        if (null == participantModelEntity) {
            RunTimeLog.get().endBlock(ParticipantParseProcess.PARTICIPANTMODELISNULL.getDesc());
            return Collections.EMPTY_LIST;
        }
        String type = participantModelEntity.getType();
        if (null == type || WfUtils.isEmpty(type)) {
            RunTimeLog.get().endBlock(ParticipantParseProcess.PARTICIPANTTYPEISNULL.getDesc());
            return Collections.EMPTY_LIST;
        }
        DynamicObject pme = participantModelEntity.getDynamicObject();
        if (null == pme) {
            RunTimeLog.get().endBlock(ParticipantParseProcess.PARTICIPANTMODELDATAISNULL.getDesc());
            return Collections.EMPTY_LIST;
        }
        // A cache hit skips the configuration lookup and any instantiation.
        IWorkflowPlugin parser = parsers.get(type);
        String parserClassMatch = null;
        // 缓存中没找到相匹配的参与人插件
        if (parser == null) {
            // 获取所有支持扩展的插件
            List<ParticipantModelCfgEntity> cfgs = Context.getCommandContext().getParticipantModelCfgEntityManager().getExtendParticipantModelCfgs();
            if (null != cfgs && !cfgs.isEmpty()) {
                String parserClassTemp = null;
                // On a miss every configured extension parser is instantiated and cached under its
                // own number, not only the one for this type.
                for (ParticipantModelCfgEntity cfg : cfgs) {
                    if (null == cfg) {
                        continue;
                    }
                    parserClassTemp = cfg.getParser();
                    if (null == parserClassTemp || WfUtils.isEmpty(parserClassTemp)) {
                        continue;
                    }
                    // The configured class name for this type is remembered even if creating it
                    // fails, so the external-interface path can use it later.
                    if (type.equals(cfg.getNumber())) {
                        parserClassMatch = cfg.getParser();
                    }
                    try {

                        // A class that is not an IWorkflowPlugin and any creation error are both
                        // only logged as warnings; the loop continues with the next configuration.
                        Object obj = TypesContainer.createInstance(parserClassTemp);
                        if (obj instanceof IWorkflowPlugin) {
                            parsers.put(cfg.getNumber(), (IWorkflowPlugin)obj);
                            continue;
                        }
                        // 找不到该参与方负责类信息
                        throw new KDException(WFErrorCode.participantParserNotFoundError(), new Object[0]);
                    } catch (Exception e) {
                        logger.warn("kd.bos.workflow.engine.impl.calculator.ParticipantCalculatorImpl.getUserIds(ParticipantModelEntity, String, VariableScope) createInstance error: "
                                + parserClassTemp);
                    }
                }
            }
            // The conventional class name is tried only when no configuration named this type at
            // all.
            parser = parsers.get(type);
            if (null == parser && null == parserClassMatch) {
                parserClassMatch = getParserClass(participantModelEntity);
                try {
                    Object obj = TypesContainer.createInstance(parserClassMatch);
                    if (obj instanceof IWorkflowPlugin) {
                        parser = (IWorkflowPlugin)obj;
                        parsers.put(type, parser);
                    } else {
                        // 找不到该参与方负责类信息
                        throw new KDException(WFErrorCode.participantParserNotFoundError(), new Object[0]);
                    }
                } catch (Exception e) {
                    // A failure here is only logged, leaving parser null so the external-interface
                    // path runs.
                    logger.warn("kd.bos.workflow.engine.impl.calculator.ParticipantCalculatorImpl.getUserIds(ParticipantModelEntity, String, VariableScope) createInstance error: "
                            + parserClassMatch);
                }
            }
        }
        // The business object comes from the scope when it carries one: the model of a
        // BusinessModelVariableScope or the transient bill of a pre-computation scope.
        DynamicObject model = null;
        if (variableScope instanceof BusinessModelVariableScope) {
            model = ((BusinessModelVariableScope)variableScope).getModel();
        } else if (variableScope instanceof PreComputatorExecutionEntityImpl) {
            model = ((PreComputatorExecutionEntityImpl)variableScope).getTransientBill();
        }

        // With no parser instance the class is called through the external interface; a null scope
        // ends here with an empty list.
        if (null == parser) {
            if (null == variableScope) {
                RunTimeLog.get().endBlock(ParticipantParseProcess.CLASSISNULL.getDesc());
                return Collections.EMPTY_LIST;
            }
            AgentExecution agentExecution = (AgentExecution)variableScope;
            if (null == model) {
                // The business object is loaded by business key and entity number; if it is still
                // missing, an empty object of the entity type is built so the plugin never gets
                // null.
                model = WfUtils.findBusinessObject(agentExecution.getBusinessKey(), agentExecution.getEntityNumber());
                // 防止model在没有查询到的时候为null值
                if (null == model) {
                    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                    model = new DynamicObject(mainEntityType);
                }

            }
            RunTimeLog.get()
                    .addlnLog(String.format(ParticipantParseProcess.EXTENDMODLEPARTICIPANT_2.getDesc(), parserClassMatch, participantModelEntity.getValue()));
            // Describes the call as type "class" with the resolved class name, flagged as a
            // microservice call; the arguments are the execution, the participant data and the
            // business object.
            HashMap<String, Object> map = new HashMap<>(3);
            map.put("type", "class");
            map.put("value", parserClassMatch);
            map.put(ExtItfConstants.MICROSERVICE, Boolean.TRUE);
            String str = ExternalInterfaceUtil.castObjectToJSON(map);
            Object[] args = {(AgentExecution)variableScope, pme, model};
            // The external interface result is cast to a list of ids without conversion.
            List<Long> re = (List<Long>)ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.PARTICIPANT, str, args);
            RunTimeLog.get().endBlock(String.format(ParticipantParseProcess.EXTENDMODLEPARTICIPANT_3.getDesc(), RunTimeLog.get().collectAndSubstitution(re, "user")));
            return re;
        } else {
            RunTimeLog.get()
                    .addlnLog(String.format(ParticipantParseProcess.EXTENDMODLEPARTICIPANT_4.getDesc(), parser.getClass().getName(), participantModelEntity.getValue()));
            // The parser is asked first with the execution, the participant data and the business
            // object; a non-empty answer is returned at once.
            List<Long> ret = parser.calcUserIds((AgentExecution)variableScope, pme, model);
            if (null != ret && !ret.isEmpty()) {
                RunTimeLog.get().endBlock(String.format(ParticipantParseProcess.EXTENDMODLEPARTICIPANT_3.getDesc(), RunTimeLog.get().collectAndSubstitution(ret, "user")));
                logger.debug(String.format("[%s-%s]计算的参与人是[%s]", type, businessKey, WfUtils.listToString(ret, ",")));
                return ret;
            }
            // On a null or empty answer the parser is asked again by entity number, using the
            // business object if one is known and the business key otherwise.
            if (null != model) {
                ret = parser.calcUserIds(pme, entityNumber, model);
            } else {
                ret = parser.calcUserIds(pme, entityNumber, businessKey);
            }
            RunTimeLog.get().endBlock(String.format(ParticipantParseProcess.EXTENDMODLEPARTICIPANT_3.getDesc(), RunTimeLog.get().collectAndSubstitution(ret, "user")));
            logger.debug(String.format("[%s-%s]计算的参与人是[%s]", type, businessKey, WfUtils.listToString(ret, ",")));
            return ret;
        }
    }

    /**
     * Replaces work-transferred users in place, only for the first user-task node of an
     * ExecutionEntityImpl inside a command context, and only when none of the given users is
     * enabled. Transfer logs are read for the root process instance. Any exception is logged and
     * not rethrown, so callers go on with the list as it stands.
     */
    public void judgeTransferUser(VariableScope variableScope, List<Long> userIds) {
        try {

            CommandContext commandContext = Context.getCommandContext();
            logger.debug("judgeTransferUser no transfer");
            if (commandContext == null) {
                return;
            }
            if (!(variableScope instanceof ExecutionEntityImpl)) {
                return;
            }
            ExecutionEntityImpl execution = (ExecutionEntityImpl)variableScope;
            FlowElement flowElement = execution.getCurrentFlowElement();
            if (flowElement == null) {
                return;
            }
            // 如果不是第一个节点，则直接返回。
            if (!BpmnModelUtil.isFirstNodeByModel((FlowNode)flowElement) || !"UserTask".equalsIgnoreCase(flowElement.getType())) {
                return;
            }
            // 通过根流程实例来获取
            List<WorksTransferLogEntity> entities = commandContext.getWorksTransferLogEntityManager().getWorksTransferLog(execution.getRootProcessInstanceId());
            // With no transfer logs the list stays unchanged.
            if (!WfUtils.isEmptyForCollection(entities)) {
                Map<Long, Boolean> ret = UserServiceHelper.isUserEnable(userIds);
                // If at least one user is enabled, no replacement is made.
                if (!WfUtils.isEmptyForMap(ret) && ret.containsValue(Boolean.TRUE)) {
                    return;
                }
                // Iterates over a copy because the loop removes from and appends to the original
                // list.
                List<Long> userIdsClone = new ArrayList<>(userIds.size());
                userIdsClone.addAll(userIds);
                // For each user the first log entry whose original auditor matches wins; the old
                // id is removed and the new one appended, e.g. [11, 12] with a log 11 to 21
                // becomes [12, 21].
                for (Long userId : userIdsClone) {
                    for (WorksTransferLogEntity entity : entities) {
                        if (userId.equals(entity.getOrigAuditorId())) {
                            userIds.remove(userId);
                            userIds.add(Long.parseLong(entity.getNewAuditorId()));
                            break;
                        }
                    }
                }
                return;
            }
            logger.debug("judgeTransferUser no transfer");
        } catch (Exception e) {
            logger.error("jump judgeTransferUser is error,errorInfo is :" + WfUtils.getExceptionStacktrace(e));
        }
    }
}
