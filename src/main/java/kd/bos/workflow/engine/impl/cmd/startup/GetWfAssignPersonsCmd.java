/*
 * Decides, for a bill and an operation, whether the workflow should ask the user to pick next-step
 * participants, and returns a map describing that decision. execute runs a basic check and can
 * reload the bill by primary key. firstProcStart then tells a new process from a running one by
 * querying tasks by business key: a new process gets a definition from AddressProcessCmd, while a
 * running one may be re-addressed when an active top-level task sits on its first node.
 * getAllowNextPersonSettingModel picks the node setting, and showFinalResult evaluates it, runs
 * submit checks that can throw KDBizException and fills the map. The fields procdefId, procInstId,
 * nodeIdType and nodeIdForCurrent are written by earlier steps and read by later ones, so the call
 * order in execute matters and one instance serves one execution.
 */
package kd.bos.workflow.engine.impl.cmd.startup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.bpmn.model.AllowNextPersonSetting;
import kd.bos.workflow.bpmn.model.AllowNextPersonSettingModel;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.ParticipantStrategy;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.Variable;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.precomputation.PreComputorHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.participant.ParticipantSceneContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.AddressProcessUtils;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.SensitiveFieldUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;
import kd.bos.workflow.exception.WFErrorCode;

public class GetWfAssignPersonsCmd implements Command<Map<String, Object>> {
    /**
     * Context attribute that is present only while AddressProcessCmd runs during a first start;
     * execute removes it in a finally block.
     */
    public static final String ADDRESSSCENSE = "ADDRESSSCENSE";
    private Log logger = LogFactory.getLog(getClass());
    private static final String MODELTYPE = "modeltype";
    private static final String MOBILEBASE = "mobilebase";
    private static final String MOBILEBILL = "mobilebill";
    private static final String MOBILEFORM = "mobileform";
    private static final String MOBILELIST = "mobilelist";
    private static final String ACTIVE = "active";
    private static final String USERTASK = "UserTask";
    private static final String CATEGORY = "category";
    /**
     * Presence of this key in param, with any non-null value, makes execute reload the bill from
     * storage before evaluating.
     */
    private static final String BYIDS = "byIds";
    /**
     * Task entity queried by business key in firstProcStart.
     */
    private static final String WF_TASK = "wf_task";
    private static final String REJECT ="reject";
    private String formId;
    private String opKey;
    private DynamicObject dataEntity;
    /**
     * Process definition in use: taken from an active user task, from AddressProcessCmd, or from a
     * restart of addressing; when empty, execute returns with the prompt flag false.
     */
    private Long procdefId;
    /**
     * Running instance id, set only when the bill has active user tasks; cleared after
     * re-addressing so later model lookups go by the new definition alone.
     */
    private Long procInstId;
    /**
     * Maps the task definition key of each active user task to whether its handle state is
     * "dismissed". It is a HashMap, so the node order seen by getAllowNextPersonSettingModel is
     * not defined.
     */
    private Map<String, Boolean> nodeIdType;
    /**
     * Node whose settings drive the decision: the first user task on a fresh start, otherwise the
     * matched active node, or the last key inspected when none matched.
     */
    private String nodeIdForCurrent = null;
    private CommandContext commandContext;
    /**
     * Optional caller options; only the "modeltype" and "byIds" keys are read.
     */
    private Map<String, Object> param;
    /**
     * Copied from the matched node's reAssignPerson flag; stays FALSE on a fresh start, which
     * turns off the dismissed and re-entry suppression in showFinalResult.
     */
    private Boolean isInsideTask = Boolean.FALSE;
    /**
     * Model types treated as mobile by whetherOpenWindow and isMob.
     */
    private static final String[] mobileType = {MOBILEBASE, MOBILEBILL, MOBILEFORM, MOBILELIST};

    /**
     * Leaves param null, so no reload happens and the client is always treated as non-mobile.
     */
    public GetWfAssignPersonsCmd(String formId, String opKey, DynamicObject dataEntity) {
        this.nodeIdType = new HashMap<>();
        this.formId = formId;
        this.opKey = opKey;
        this.dataEntity = dataEntity;
    }

    public GetWfAssignPersonsCmd(String formId, String opKey, DynamicObject dataEntity, Map<String, Object> param) {
        this.nodeIdType = new HashMap<>();
        this.formId = formId;
        this.opKey = opKey;
        this.dataEntity = dataEntity;
        this.param = param;
    }

    /**
     * The result map starts with the assign-persons flag false, so every early return reports that
     * no prompt is needed.
     */
    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        logger.debug("GetWfAssignPersonsCmd.execute formId: " + formId + ";opKey: " + opKey + ";param: " + param);
        this.commandContext = commandContext;
        Map<String, Object> taskInfo = new HashMap<>();
        taskInfo.put(VariableConstants.WFASSIGNPERSONS, Boolean.FALSE);
        boolean isThroughBasicCheck = AssignPersonUtil.basicCheck(formId, opKey);
        if (!isThroughBasicCheck) {
            return taskInfo;
        }
        //按主键重新加载业务单据数据
        if (null != param && null != param.get(BYIDS) && null != dataEntity && null != dataEntity.getPkValue()) {
            // The reload runs only with byIds set and a bill that has a primary key; a failed
            // lookup is logged, and a null result keeps the bill that was passed in.
            try {
                String entityId = dataEntity.getDataEntityType().getName();
                DynamicObject businessObject = WfUtils.findBusinessObject(dataEntity.getPkValue().toString(), entityId);
                if (null != businessObject) {
                    dataEntity = businessObject;
                }
            } catch (Exception ex) {
                logger.info("GetWfAssignPersonsCmd.execute get exception wfmsg:" + WfUtils.getExceptionStacktrace(ex));
            }
        }

        // The business key is the bill's primary key as text; it stays null when there is no bill
        // or no key, which firstProcStart treats as a first start.
        String businessKey = null;
        if (null != dataEntity && null != dataEntity.getPkValue()) {
            businessKey = String.valueOf(dataEntity.getPkValue());
        }

        // Stored before firstProcStart because its no-task branch reads formId back out of this
        // map.
        taskInfo.put("formId", formId);

        // Besides the boolean, this call fills procdefId, procInstId, nodeIdType and the "taskids"
        // entry for a running process.
        boolean isFirstProcStart = firstProcStart(businessKey, taskInfo);
        boolean isRestartAddress = false;

        if (isFirstProcStart) {
            try {
                // The attribute marks the addressing scene only for the duration of the call; the
                // finally block removes it even when addressing throws.
                commandContext.addAttribute(ADDRESSSCENSE, "TRUE");
                AddressProcessCmd addressProcessCmd = new AddressProcessCmd(opKey, dataEntity);
                procdefId = addressProcessCmd.execute(commandContext);
            } finally {
                commandContext.removeAttribute(ADDRESSSCENSE);
            }
        } else {
            // For a running process the current definition is reported as the new one unless
            // re-addressing succeeded, in which case that call has already stored its own id.
            isRestartAddress = isFirstNodeAndRestartAddress(taskInfo, businessKey);
            if (!isRestartAddress) {
                taskInfo.put(VariableConstants.ADDRESS_NEWPROCDEFID, procdefId);
            }
            taskInfo.put(VariableConstants.ADDRESS_BUSINESSKEY, businessKey);
        }

        if (WfUtils.isEmpty(procdefId)) {
            return taskInfo;
        }

        // Process-level settings apply when the definition is new or re-addressed; otherwise the
        // settings come from the active node that handles opKey.
        AllowNextPersonSettingModel allowNextPersonSettingModel = getAllowNextPersonSettingModel(isFirstProcStart || isRestartAddress);
        if (allowNextPersonSettingModel != null) {
            showFinalResult(allowNextPersonSettingModel, taskInfo);
        }

        logger.debug(String.format("GetWfAssignPersonsCmd.execute [taskInfo] [taskInfo wfAssignPersons] [formId] [opKey] is [%s][%s][%s][%s]",
                WfUtils.mapToString(taskInfo), taskInfo.get(VariableConstants.WFASSIGNPERSONS), formId, opKey));
        return taskInfo;
    }

    private boolean isFirstNodeAndRestartAddress(Map<String, Object> taskInfo, String businessKey) {
        // if an active top-level task is the first node, restart address
        Object taskIdStr = taskInfo.remove("taskids");
        // The ids are removed so that they never reach the caller; with no active user tasks there
        // is nothing to restart.
        if (taskIdStr == null || ((List)taskIdStr).size() == 0) {
            logger.debug("GetWfAssignPersonsCmd.isFirstNodeAndRestartAddress no task no need address.");
            return false;
        }

        List<TaskEntity> taskIds = commandContext.getTaskEntityManager().findByTaskIds((List<Long>)taskIdStr);
        // Keeps tasks whose execution has no super execution, which drops tasks that run inside a
        // called subprocess.
        List<TaskEntity> tasks = taskIds.stream().filter(
                taskEntity -> WfUtils.isEmpty(taskEntity.getExecution().getSuperExecutionId())
        ).collect(Collectors.toList());

        if (tasks == null || tasks.size() == 0) {
            logger.debug("GetWfAssignPersonsCmd.isFirstNodeAndRestartAddress have task - subprocesstask.");
            return false;
        }

        // The model is taken from the first top-level task, so all kept tasks are read against
        // that one definition and instance.
        BpmnModel model = ProcessDefinitionUtil.getBpmnModel(tasks.get(0).getProcessDefinitionId(), tasks.get(0).getProcessInstanceId());
        if (model == null) {
            return false;
        }

        TaskEntity task = null;
        FlowElement flowElement = null;
        // The first task sitting on the model's first node is chosen; the loop breaks there,
        // leaving flowElement on that node for the cast below.
        for (TaskEntity taskEntity : tasks) {
            flowElement = model.getFlowElement(taskEntity.getTaskDefinitionKey());
            if (BpmnModelUtil.isFirstNodeByModel((FlowNode) flowElement)) {
                task = taskEntity;
                break;
            }
        }
        if  (task == null) {
            logger.debug("GetWfAssignPersonsCmd.isFirstNodeAndRestartAddress find top parent task, but not the first usertask.");
            return false;
        }

        ProcessEngineConfigurationImpl procEngineCfg = commandContext.getProcessEngineConfiguration();
        TaskHelper taskHelper = procEngineCfg.getTaskHelper();

        // restart address.
        Map<String, Object> variables = new HashMap<>();
        // Seeds the variables with the instance's rejected-node, audit-name and sensitive-field
        // values before wrapBackToRejectVariables adds the back-to-reject data.
        variables.put("backrejectednode", task.getProcessInstance().getVariable("backrejectednode"));
        variables.put(VariableConstants.AUDITNAME, task.getProcessInstance().getVariable(VariableConstants.AUDITNAME));

        //敏感字段退回保护
        String buildSensitiveFieldKey = SensitiveFieldUtil.buildSensitiveFieldKey(task.getBusinessKey(), task.getTaskDefinitionKey());
        variables.put(buildSensitiveFieldKey, task.getProcessInstance().getVariable(buildSensitiveFieldKey));

        taskHelper.wrapBackToRejectVariables(commandContext, task, variables, model, (UserTask) flowElement);

        // When the rejection jumps back to a known node, records whether that node is of type
        // SSCApprove. This is set before the restart checks, so the flag survives their early
        // returns and later suppresses the prompt in the next-node-only scene.
        if (variables.get(VariableConstants.NEXTNODEID) != null && VariableConstants.DYNTYPE_BACKTOREJECTNODE.equals(variables.get(VariableConstants.DYNTYPE))) {
            FlowElement flowNode = model.getFlowElement((String) variables.get(VariableConstants.NEXTNODEID));
            // rejected-back target node is SSCApprove
            boolean isSSCApproval = flowNode != null && "SSCApprove".equalsIgnoreCase(flowNode.getType());
            logger.info("GetWfAssignPersonsCmd.isFirstNodeAndRestartAddress RejectBackToSSCApprove is " + isSSCApproval);
            taskInfo.put("RejectBackToSSCApprove", isSSCApproval);
        }

        // Re-addressing is skipped when configuration does not ask for a restart or the call runs
        // synchronously.
        if (!WfConfigurationUtil.isNeedRestart() || WfUtils.isSyncRun()) {
            logger.debug("GetWfAssignPersonsCmd.isFirstNodeAndRestartAddress WfConfigurationUtil.isNeedRestart() is false");
            return false;
        }

        List<Variable> processVariables = model.getMainProcess().getVariables();
        // A process variable NOTRESTARTADDRESS whose default parses as true vetoes the restart;
        // parseBoolean ignores case, and any other text counts as false.
        for (Variable variable:processVariables) {
            if(VariableConstants.NOTRESTARTADDRESS.equals(variable.getName())) {
                if(Boolean.parseBoolean((String) variable.getDefaultValue())) {
                    logger.debug("当前流程存在变量，且不需要重新寻址");
                    return false;
                }
            }
        }
        // restartAddress reports a new definition by putting its id into the variables map under
        // ADDRESS_NEWPROCDEFID; with no id there, the restart is treated as not needed.
        AddressProcessUtils.restartAddress(commandContext, businessKey, opKey, task.getEntityNumber(), variables, task.getProcessDefinitionId(),
                task.getProcessInstanceId(), dataEntity);
        Object procDefinitionId = variables.get(VariableConstants.ADDRESS_NEWPROCDEFID);

        // The old instance is dropped so model and setting lookups use the new definition, and the
        // SSC flag is removed because it described the old path.
        if (procDefinitionId != null) {
            procdefId = (Long) procDefinitionId;
            procInstId = null;
            taskInfo.put(VariableConstants.ADDRESS_NEWPROCDEFID, procDefinitionId);
            taskInfo.put(VariableConstants.ADDRESS_NEWSCHEMEID, variables.get(VariableConstants.ADDRESS_NEWSCHEMEID));
            taskInfo.remove("RejectBackToSSCApprove");
            logger.info("GetWfAssignPersonsCmd.isFirstNodeAndRestartAddress need address.");
            return true;
        }

        logger.debug("GetWfAssignPersonsCmd.isFirstNodeAndRestartAddress not the first usertask no need address.");
        return false;
    }

    /**
     * Returns false only for a mobile model type combined with the next-node-assign scene. For
     * example, "mobilebill" with that scene gives false, "mobilebill" with another scene gives
     * true, and a null param gives true.
     */
    private Boolean whetherOpenWindow(String personScene) {
        String modelType = param == null ? null : (String) param.get(MODELTYPE);
        List<String> mobileTypeList = Arrays.asList(mobileType);
        if (mobileTypeList.contains(modelType) && AllowNextPersonSetting.SCENENEXTNODEASSIGN.equals(personScene)) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * True when param carries one of the four mobile model types; showFinalResult uses it to
     * decide whether to show a next-node name when several next nodes exist.
     */
    private Boolean isMob() {
        String modelType = param == null ? null : (String) param.get(MODELTYPE);
        List<String> mobileTypeList = Arrays.asList(mobileType);
        if (mobileTypeList.contains(modelType)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * 是否弹窗分为两步：1.确定当前是否驳回类型或重新进入的任务2.是否匹配到下一步人。
     * 如果首个节点弹出了，那么驳回后或重新进去，参与人都不显示
     */
    private boolean showFinalResult(AllowNextPersonSettingModel allowNextPersonSettingModel, Map<String, Object> taskInfo) {
        // Values in nodeIdType are never null, but the current node may be absent as a key (for
        // example on a fresh start), in which case dismissed stays FALSE.
        Boolean dismissed = Boolean.FALSE;
        if (null != nodeIdType && null != nodeIdType.get(this.nodeIdForCurrent)) {
            logger.debug("GetWfAssignPersonsCmd.showFinalResult nodeIdType: " + this.nodeIdType);
            dismissed = this.nodeIdType.get(this.nodeIdForCurrent);
        }

        Boolean isWfAssignPersons = Boolean.FALSE;
        String allowNextPersonScene = null;
        String allowNextPersonWayAssign = null;
        String sceneNextNodeAssignValue = null;

        AllowNextPersonSetting allowNextPersonSetting = allowNextPersonSettingModel.getAllowNextPersonSetting();
        Boolean whetherOpenWindow = Boolean.FALSE;
        // The prompt logic runs only when the setting exists and is enabled for matching;
        // otherwise only the stop-on-empty-participant rule is applied.
        if (null != allowNextPersonSetting && allowNextPersonSettingModel.isAllowNextPersonWhenMatch()) {
            ParticipantSceneContext participantSceneContext = new ParticipantSceneContext(allowNextPersonSetting);
            allowNextPersonScene = participantSceneContext.getParticipantScene();
            whetherOpenWindow = whetherOpenWindow(allowNextPersonScene);
            logger.debug("GetWfAssignPersonsCmd.showFinalResult whetherOpenWindow: " + whetherOpenWindow
                    + "allowNextPersonScene：" + allowNextPersonScene);
            if (whetherOpenWindow) {
                sceneNextNodeAssignValue = participantSceneContext.getSceneNextNodeAssignValue();
                logger.debug("GetWfAssignPersonsCmd.showFinalResult sceneNextNodeAssignValue：" + sceneNextNodeAssignValue);
                boolean reEnter = isReEnter();
                // Inside a running instance with reassignment enabled, a node that was dismissed
                // or is being re-entered never prompts again; otherwise the scene context decides.
                if (null != this.procInstId && null != isInsideTask && isInsideTask && (dismissed || reEnter)) {
                    whetherOpenWindow = Boolean.FALSE;
                }else {
                    whetherOpenWindow = participantSceneContext.getIsAllowOpenWinow(this.procInstId, this.procdefId,
                            this.nodeIdForCurrent, this.dataEntity, this.commandContext, null);
                }
                if (whetherOpenWindow) {
                    allowNextPersonWayAssign = participantSceneContext.getParticipantWay();
                    logger.debug("GetWfAssignPersonsCmd.showFinalResult allowNextPersonWayAssign：" + allowNextPersonWayAssign);
                    // In the next-node-assign scene a blank node list throws, because there are no
                    // following nodes to assign to.
                    if (AllowNextPersonSetting.SCENENEXTNODEASSIGN.equals(allowNextPersonScene)) {
                        if (StringUtils.isBlank(sceneNextNodeAssignValue)) {
                            // 分配参与人指定时，后续审批节点未维护分配逻辑，抛异常
                            throw new KDBizException(WFErrorCode.stopProcessWhenAfterPersonStrategyNotNodes());
                        }
                        Map<String, String> selectNodeInfo = new LinkedHashMap<>();
                        if (StringUtils.isNotBlank(sceneNextNodeAssignValue)) {
                            // The JSON object of node id to node name is copied into an
                            // insertion-ordered map and stored as JSON again, e.g. {"n1":"Review"}
                            // is stored as the same JSON text.
                            Map<String, String> nextNodeObject = SerializationUtils.fromJsonString(
                                    sceneNextNodeAssignValue, Map.class);
                            for (Map.Entry<String, String> entry : nextNodeObject.entrySet()) {
                                String selectNodeId = entry.getKey();
                                String selectNodeName = entry.getValue();
                                selectNodeInfo.put(selectNodeId, selectNodeName);
                            }
                            String keyListValue = SerializationUtils.toJsonString(selectNodeInfo);
                            taskInfo.put(VariableConstants.NODEASSIGNVALUES, keyListValue);
                        }
                    } else if (AllowNextPersonSetting.SCENENEXTNODEONLY.equals(allowNextPersonScene)) {
                        // A rejection back to an SSCApprove node suppresses the prompt; the flag
                        // is consumed here so it does not reach the caller.
                        if (null != taskInfo.get("RejectBackToSSCApprove") && (Boolean) taskInfo.get("RejectBackToSSCApprove")) {
                            whetherOpenWindow = Boolean.FALSE;
                            taskInfo.remove("RejectBackToSSCApprove");
                            logger.info("GetWfAssignPersonsCmd.showFinalResult whetherOpenWindow false because RejectBackToSSCApprove.");
                        } else {
                            // The first precomputed node supplies NEXTNODEID and the whole list
                            // goes out as JSON. The name is added for one node, or for several on
                            // mobile: two nodes on a PC get no name, while two on mobile get the
                            // first node's name.
                            List<IPreComputorRecordItem> preComputorRecordItemList = participantSceneContext.getPreComputorRecordItemList();
                            if (preComputorRecordItemList.size() > 0) {
                                IPreComputorRecordItem iPreComputorRecordItem = preComputorRecordItemList.get(0);
                                taskInfo.put(VariableConstants.NEXTNODEID, iPreComputorRecordItem.getNodeId());
                                taskInfo.put("nextNodes", SerializationUtils
                                        .toJsonString(preComputorRecordItemList));
                                String nextNodeName = iPreComputorRecordItem.getNodeName().getLocaleValue();
                                if ((preComputorRecordItemList.size() > 1 && isMob()) || preComputorRecordItemList.size() == 1) {
                                    taskInfo.put("nextnodename", nextNodeName);
                                }
                            } else {
                                // With no precomputed next node there is nothing to assign, so no
                                // prompt.
                                whetherOpenWindow = Boolean.FALSE;
                                logger.info("GetWfAssignPersonsCmd.showFinalResult whetherOpenWindow false because of preComputorRecordItemList is empty.");
                            }
                        }
                    }
                } else {
                    // The context decided against a window; its precomputed list is filled only
                    // when still empty, and then the submit rules run and may throw.
                    if (participantSceneContext.getPreComputorRecordItemList().size() == 0) {
                        participantSceneContext.setPreComputorRecordItemList(this.procInstId, this.procdefId,
                                this.nodeIdForCurrent, this.dataEntity, this.commandContext, null);
                    }
                    checkSubmitRuls(participantSceneContext, allowNextPersonScene);
                }
            } else {
                //获取预计算结果
                Map<String, Object> afterPreComputorRecordItem = PreComputorHelper.getNextPreComputorRecordItem(this.procInstId, this.procdefId,
                        this.dataEntity, this.commandContext, this.nodeIdForCurrent);
                // 获取适配后的后续处理人
                List<IPreComputorRecordItem> filterPreComputorRecordItemList = (List<IPreComputorRecordItem>) afterPreComputorRecordItem.get(VariableConstants.AFTERNODES);
                // Mobile with next-node-assign: no prompt, but the submit rules are still checked
                // against freshly precomputed following nodes.
                checkSubmitRuls(participantSceneContext, allowNextPersonScene, filterPreComputorRecordItemList);
            }
            // Only the enabled-setting branch can set the flag to true; every other path leaves it
            // false.
            isWfAssignPersons = whetherOpenWindow;
        } else {
            //未配置下一步处理人策略时，若流程设置要求下一步处理人为空时终止提交，且下一节点没有处理人，抛异常
            boolean isStopSubmit = WfConfigurationUtil.isStopSubmitWhenNextPersonEmpty(formId);
            if (isStopSubmit) {
                try {
                    // Throws when an audit-type next node has no assignee; the exception is logged
                    // and passed on unchanged.
                    stopProcessWhenNextPersonEmpty();
                } catch (Exception exception) {
                    //记录异常后重新抛出
                    logger.warn("GetWfAssignPersonsCmd.showFinalResult Exception :" + exception.getMessage());
                    throw exception;
                }
            }
        }
        //基于单据数据计算出来的方案
        VariableScope variableScope = new BusinessModelVariableScope(dataEntity);
        Long schemeId = BpmnModelUtil.filterSchemeByProcdefId(this.commandContext, this.procdefId, variableScope);
        taskInfo.put("schemeid", schemeId);
        taskInfo.put(VariableConstants.WFASSIGNPERSONS, isWfAssignPersons);
        taskInfo.put("procdefid", this.procdefId);
        taskInfo.put("nodeId", this.nodeIdForCurrent);
        taskInfo.put("procinstid", this.procInstId);
        taskInfo.put(VariableConstants.PARTICIPANTSCENE, allowNextPersonScene);
        taskInfo.put(VariableConstants.PARTICIPANTWAY, allowNextPersonWayAssign);
        // execute ignores this return value; the decision reaches the caller through the map.
        return whetherOpenWindow;
    }

    /**
     * 判断当前任务是否重新进入或重新提交
     * 1.当前任务存在，2.此节点已经完成过
     */
    private boolean isReEnter() {
        // The check runs only for a running instance with a known node and reassignment enabled;
        // otherwise the method reports no re-entry.
        boolean isReEnter = false;
        //当前流程已经存在且运行中,判断当前节点是否时第二次进入
        if (WfUtils.isNotEmpty(procInstId) && WfUtils.isNotEmpty(nodeIdForCurrent) && null != isInsideTask && isInsideTask) {
            // A finished historic activity for this node in this instance means the node was
            // completed before and is now entered again.
            HistoricActivityInstanceEntityManager hiActInstEntityManager = commandContext.getHistoricActivityInstanceEntityManager();
            QFilter q1 = new QFilter("processInstanceId", "=", procInstId);
            QFilter q2 = new QFilter("activityId", "=", nodeIdForCurrent);
            QFilter q3 = new QFilter("endTime", "is not null", null);
            List<HistoricActivityInstanceEntity> hiActInstEntities = hiActInstEntityManager.findByQueryFilters(new QFilter[]{q1, q2, q3});
            if (hiActInstEntities != null && hiActInstEntities.size() > 0) {
                isReEnter = true;
            }
            //历史数据中没有此节点时，判断当前节点是否为首个节点
            if (!isReEnter) {
                // With no finished history, being the process's first user task also counts as
                // re-entry.
                kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcessByProcInstId(procInstId);
                UserTask firstUserTask = BpmnModelUtil.getFirstUserTask(process);
                if (firstUserTask != null && WfUtils.isNotEmpty(nodeIdForCurrent) && nodeIdForCurrent.equals(firstUserTask.getId())) {
                    isReEnter = true;
                }
            }
        }
        return isReEnter;
    }

    /**
     * 当开启 【下一步处理人未指定，终止流程运行】后，对于下一节点人未指定时，终止流程运行，并且抛出异常提示
     */
    private void stopProcessWhenNextPersonEmpty() {
        //获取预计算结果
        Map<String, Object> afterPreComputorRecordItem = PreComputorHelper.getNextPreComputorRecordItem(this.procInstId, this.procdefId,
                this.dataEntity, this.commandContext, this.nodeIdForCurrent);
        // 获取适配后的后续处理人
        List<IPreComputorRecordItem> preComputorRecordItemList = (List<IPreComputorRecordItem>) afterPreComputorRecordItem.get(VariableConstants.AFTERNODES);
        // Nodes with at least one assignee are skipped; the first audit-type node without one
        // throws. Empty non-audit nodes and a null or empty list pass silently.
        if (preComputorRecordItemList != null && preComputorRecordItemList.size() > 0) {
            for (IPreComputorRecordItem preComputorRecordItem : preComputorRecordItemList) {
                List<Long> assigneeList = preComputorRecordItem.getAssignee();
                if (assigneeList.size() > 0) {
                    continue;
                }
                String nodeType = preComputorRecordItem.getNodeType();
                String nodeName = preComputorRecordItem.getNodeName().getLocaleValue();
                if (WfUtils.isEmptyForCollection(assigneeList) && WfUtils.isAuditTypeNode(nodeType)) {
                    throwEmptyException(nodeName);
                }
            }
        }
    }

    /**
     * Always throws; the process number is added to the message when the model and main process
     * are found, otherwise null is passed.
     */
    private void throwEmptyException(String nodeName) {
        String procDefKey = null;
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(this.procdefId, this.procInstId);
        if (null != bpmnModel) {
            kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
            if (null != process) {
                procDefKey = process.getNumber();
            }
        }
        throw new KDBizException(WFErrorCode.stopProcessWhenNextPersonEmptyError(), procDefKey, nodeName);
    }

    /**
     * 校验提交规则：
     * 节点“仅能够选择一个用户或用户组作为参与人”启用时，多于一个参与人，禁止操作；
     * 节点参与人“未配置人员”的提交规则启用时，无参与人，禁止操作
     */
    public void checkSubmitRuls(ParticipantSceneContext participantSceneContext, String allowNextPersonScene) {
        // Passing null makes the overload fall back to the scene context's precomputed list.
        checkSubmitRuls(participantSceneContext, allowNextPersonScene, null);
    }

    /**
     * Only the first precomputed node is checked. An empty assignee list defers to the form
     * configuration, and the per-node participant strategy check runs in every case.
     */
    public void checkSubmitRuls(ParticipantSceneContext participantSceneContext, String allowNextPersonScene, List<IPreComputorRecordItem> preComputorRecordItemList) {
        if (preComputorRecordItemList == null) {
            preComputorRecordItemList = participantSceneContext.getPreComputorRecordItemList();
        }
        if (preComputorRecordItemList.size() > 0) {
            IPreComputorRecordItem iPreComputorRecordItem = preComputorRecordItemList.get(0);
            String nextNodeName = iPreComputorRecordItem.getNodeName().getLocaleValue();
            String nextNodeType = iPreComputorRecordItem.getNodeType();
            List<Long> nextAssignList = iPreComputorRecordItem.getAssignee();
            if (nextAssignList.size() == 0) {
                checkWFConfigRul(allowNextPersonScene, nextNodeType, nextNodeName);
            }
        }
        //选择的参与人，如果有一个人员策略，人员选择校验
        checkAssignPersonRul(preComputorRecordItemList);
    }

    /**
     * Throws only when the next node is audit-type and the form is set to stop submitting when the
     * next person is empty.
     */
    private void checkWFConfigRul(String allowNextPersonScene, String nextNodeType, String emptyParticipantNodeName) {
        boolean isStopSubmit = WfConfigurationUtil.isStopSubmitWhenNextPersonEmpty(formId);
        if (WfUtils.isAuditTypeNode(nextNodeType) && isStopSubmit) {
            throwEmptyException(emptyParticipantNodeName);
        }
    }

    /**
     * With no precomputed node the lookup uses an empty node id and an empty assignee list, and
     * only an AuditTask found that way is checked.
     */
    private void checkAssignPersonRul(List<IPreComputorRecordItem> preComputorRecordItemList) {
        String nextNodeId = "";
        List<Long> assignList = new ArrayList<Long>();
        if (preComputorRecordItemList != null && preComputorRecordItemList.size() > 0) {
            IPreComputorRecordItem iPreComputorRecordItem = preComputorRecordItemList.get(0);
            assignList = iPreComputorRecordItem.getAssignee();
            nextNodeId = iPreComputorRecordItem.getNodeId();
        }
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(this.procdefId, this.procInstId);
        FlowElement flowElement = bpmnModel.getFlowElement(nextNodeId);
        if (flowElement instanceof AuditTask) {
            AuditTask auditTask = (AuditTask) flowElement;
            ParticipantStrategy participantStrategy = auditTask.getParticipantStrategy();
            if (participantStrategy != null) {
                Boolean isSinglePersonAssign = participantStrategy.isSingleParticipant();
                Boolean isEmptyparticipant = participantStrategy.isEmptyParticipant();
                if ((isSinglePersonAssign != null && isSinglePersonAssign) || (isEmptyparticipant != null && isEmptyparticipant)) {
                    // The single-participant rule is tested first. For example, with it on and two
                    // assignees, the single-participant error is thrown; with both rules on and no
                    // assignees, the empty-participant error is thrown instead.
                    if (isSinglePersonAssign != null && isSinglePersonAssign && assignList != null && assignList.size() > 1) {
                        // 节点“仅能够选择一个用户或用户组作为参与人”为启用，选择多人，抛异常
                        throw new KDBizException(WFErrorCode.stopProcessWhenAfterPersonStrategyNotSingle());
                    } else if (isEmptyparticipant != null && isEmptyparticipant && assignList != null && assignList.size() == 0) {
                        // “节点参与人”为未配置人员，未选择参与人，抛异常
                        throw new KDBizException(WFErrorCode.stopProcessWhenAfterPersonStrategyIsEmpty());
                    }
                }
            }
        }
    }


    /**
     * 1.首次提交时，取本流程的下一处理人策略配置信息，当前节点为第一个审批节点；
     * 2.非首次提交时，取当前活动节点中操作匹配的节点配置信息。
     */
    private AllowNextPersonSettingModel getAllowNextPersonSettingModel(boolean isFirstProcStart) {
        // The flag is true for a new or re-addressed definition; a missing main process also falls
        // through to the per-node lookup.
        AllowNextPersonSettingModel allowNextPersonSettingModel = null;
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(this.procdefId, this.procInstId);
        if (null != bpmnModel) {
            kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
            if (!isFirstProcStart || null == process) {
                // 非首次提交流程
                if (WfUtils.isEmptyForMap(this.nodeIdType)) {
                    // With no active user tasks there is no node to match, so the caller skips
                    // showFinalResult.
                    return allowNextPersonSettingModel;
                }
                Set<String> set = this.nodeIdType.keySet();
                Iterator<String> iterator = set.iterator();
                EXIT_CHECK:
                while (iterator.hasNext()) {
                    // Assigned before the node is checked, so after a loop with no match the field
                    // keeps the last key inspected.
                    this.nodeIdForCurrent = iterator.next();
                    FlowElement element = bpmnModel.getFlowElement(this.nodeIdForCurrent);
                    if (element instanceof UserTask && null != element) {
                        UserTask userTask = (UserTask) element;
                        //获取单据的动作编号
                        String operation = userTask.getOperationStr();
                        List<String> operationList = new ArrayList<>(4);
                        if (operation.contains(",")) {
                            String[] operations = operation.split(",");
                            operationList = Arrays.asList(operations);
                        } else {
                            operationList.add(operation);
                        }
                        if (WfUtils.isNotEmpty(operation) && operationList.contains(this.opKey)) {
                            // A node with a matching operation but a setting not enabled for
                            // matching still leaves its model as the result unless a later node
                            // replaces it; showFinalResult then takes its branch for settings that
                            // are not enabled.
                            allowNextPersonSettingModel = userTask.getAllowNextPersonSettingModel();
                            if (null != allowNextPersonSettingModel && allowNextPersonSettingModel.isAllowNextPersonWhenMatch()) {
                                AllowNextPersonSetting allowNextPersonSetting = allowNextPersonSettingModel.getAllowNextPersonSetting();
                                if (allowNextPersonSetting != null) {
                                    Boolean reAssignPerson =  allowNextPersonSetting.getReAssignPerson();
                                    // A null reAssignPerson is read as FALSE.
                                    this.isInsideTask = reAssignPerson == null ? Boolean.FALSE : reAssignPerson;
                                }
                                break EXIT_CHECK;
                            }
                        }
                    }
                }
            } else {
                // On a fresh start the process-level setting applies and the current node is the
                // process's first user task, if it has one.
                allowNextPersonSettingModel = process.getAllowNextPersonSettingModel();
                UserTask userTask = BpmnModelUtil.getFirstUserTask(bpmnModel.getMainProcess());
                if (userTask != null) {
                    this.nodeIdForCurrent = userTask.getId();
                }
            }
        }
        return allowNextPersonSettingModel;
    }

    private boolean firstProcStart(String businessKey, Map<String, Object> taskInfo) {
        boolean isProcStart = true;
        // if the bill has no business key yet, return first proc start
        if (StringUtils.isBlank(businessKey) || "0".equalsIgnoreCase(businessKey)) {
            // A blank key or "0" means the bill has not been saved, so it is a first start.
            return isProcStart;
        }

        QFilter q1 = new QFilter("businesskey", "=", businessKey);
        QFilter[] filters = new QFilter[]{q1};
        // Loads every task row for the key, active or not; any row at all means the process is not
        // starting for the first time.
        DynamicObject[] tasks = BusinessDataServiceHelper.load(WF_TASK,
                "handlestate,taskdefinitionkey,processinstanceid,processdefinitionid,category,active", filters);
        if (null != tasks && 0 != tasks.length) {
            isProcStart = false;
            String taskKey = null;
            List<Long> taskIds = new ArrayList();
            for (DynamicObject task : tasks) {
                // Only active user tasks contribute. The first such row fixes procdefId and
                // procInstId, and every such row adds its id and its node's dismissed state.
                if (null != task && task.getBoolean(ACTIVE)) {
                    if (USERTASK.equals(task.get(CATEGORY))) {
                        if (WfUtils.isEmpty(this.procdefId)) {
                            this.procdefId = task.getLong("processdefinitionid");
                        }
                        if (WfUtils.isEmpty(this.procInstId)) {
                            this.procInstId = task.getLong("processinstanceid");
                            taskInfo.put("procinstid", this.procInstId);
                        }
                        taskKey = task.getString("taskdefinitionkey");
                        taskIds.add(task.getLong("id"));
                        this.nodeIdType.put(taskKey, "dismissed".equals(task.getString("handlestate")));
                    }

                }
            }
            taskInfo.put("taskids", taskIds);
            logger.debug("GetWfAssignPersonsCmd.firstProcStart isProcStart:" + isProcStart + "; nodeIdType:" + this.nodeIdType);
        } else {
            // With no task rows, a first start is still ruled out when an unfinished process
            // instance for this bill and form exists.
            String entityNumber = (String) taskInfo.get("formId");
            if(!checkIsFirstStartProc(businessKey,entityNumber)) {
                return false;
            }
        }
        return isProcStart;
    }

    private boolean checkIsFirstStartProc(String businessKey,String formId) {
        boolean flag = true;
        //查询未结束的流程实例
        QFilter qBusinessKey = new QFilter("businesskey", "=", businessKey);
        // Only the first unfinished instance row is checked, and a zero instance id on it is
        // treated as no instance.
        QFilter qEndTime = new QFilter("endtime", "is null", null);
        QFilter qEntityNumber = new QFilter("entitynumber","=",formId);
        QFilter[] qFilters = new QFilter[] {qBusinessKey, qEndTime,qEntityNumber};
        DynamicObject[] procInstInfo = BusinessDataServiceHelper.load("wf_hiprocinst", "processdefinitionid,processinstanceid,processtype",
                qFilters);
        if (procInstInfo != null && procInstInfo.length > 0 && procInstInfo[0].getLong("processinstanceid")!=0L) {
            // 存在未结束的流程实例，非首次启动
            logger.info("GetWfAssignPersonsCmd.checkIsFirstStartProc judge firstProcStart:{}", procInstInfo);
            flag = false;
        }
        return flag;
    }
}
