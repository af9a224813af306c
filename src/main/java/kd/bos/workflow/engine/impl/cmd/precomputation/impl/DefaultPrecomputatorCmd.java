/*
 * Simulates the rest of a workflow without running it, and returns a PreComputorRecord of node,
 * edge and error items for either a live process instance or a process definition plus bill data.
 * execute first fills a queue (agenda) of ContinueOperation entries, either from the instance's
 * live executions or from a synthetic execution placed at the start node. startPrecomputation then
 * drains that queue: a through operation records a node using the computator picked for its type,
 * and a leave operation evaluates outgoing flows and queues the next nodes. Computators for each
 * node type are cached subclass instances that share this object's agenda, results, join counters
 * and loop counters through initPercomputatorProps.
 */
package kd.bos.workflow.engine.impl.cmd.precomputation.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.converter.util.ModelConfigUtil;
import kd.bos.workflow.bpmn.model.AfterAuditModel;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.InclusiveGateway;
import kd.bos.workflow.bpmn.model.JudgeTask;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.WfAfterAuditUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.agenda.ForkJoinUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.cmd.precomputation.IPercomputator;
import kd.bos.workflow.engine.impl.cmd.precomputation.NodeTempVariable;
import kd.bos.workflow.engine.impl.cmd.precomputation.PercomputatorUtils;
import kd.bos.workflow.engine.impl.cmd.precomputation.PreComputorRecord;
import kd.bos.workflow.engine.impl.cmd.precomputation.PreComputorRecordItem;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputatorExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.ProcessInstanceHelper;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;

/**
 *
 * 流程预计算功能的默认实现类
 * （1）负责流转整体逻辑
 * （2）基类的逻辑要同时适应流转中的流程预计算和新启动数据的预计算
 */

public class DefaultPrecomputatorCmd implements Command<IPreComputorRecord>, IPercomputator {


    protected static final Log logger = LogFactory.getLog(DefaultPrecomputatorCmd.class);
    //实例ID
    protected Long procInstId;
    //流程定义ID
    protected Long procDefId;
    //方案id
    protected Long schemeId;
    //单据数据
    protected DynamicObject billDym;
    //计算模式
    protected String model;

    /**
     * Values for the model field. The default mode walks every reachable branch.
     * stopWhenFirstApprove lets stopCalculator halt branches. afteraudit also checks outgoing flow
     * conditions against afterAuditNodeSet in getNextNodes.
     */
    public static final String MODEL_DEFAULT = "default";
    public static final String MODEL_STOPWHENFIRSTAPPROVE = "stopWhenFirstApprove";
    public static final String MODEL_AFTERAUDIT = "afteraudit";

    //流程图
    protected kd.bos.workflow.bpmn.model.Process process;
    //计算上下文
    protected CommandContext commandContext;

    /**
     * One queued step of the simulation. type is OPERATION_TYPE_THROUGH, which records the node,
     * or OPERATION_TYPE_LEAVE, which evaluates its outgoing flows. execution is the simulated
     * execution that carries variables along that branch.
     */
    static class ContinueOperation{
        protected FlowNode flowNode;
        protected ExecutionEntity execution;
        protected String type;
        public ContinueOperation(FlowNode flowNode, ExecutionEntity execution, String type) {
            this.flowNode = flowNode;
            this.execution = execution;
            this.type = type;
        }
    }
    //排期
    protected LinkedList<ContinueOperation> agenda = new LinkedList<>();
    //不同节点类型的预计算器容器
    protected Map<String, DefaultPrecomputatorCmd> percomputators = new HashMap<>();
    //汇聚节点链接线计算情况的容器
    protected Map<String, Integer> flownodeIndexMap = new HashMap<>();
    //汇聚节点ID
    protected Set<String> joinNodeIds = new HashSet<>();
    //计算器处理某个节点的次数，防数据错传致流转链条形成闭环
    protected Map<String, Integer> nodeCounterTimeMap = new HashMap<>();
    //预计算的节点,在进行模拟计算时，发现审批节点和当前执行的execution相同的情况，则使用实际的execution参与计算
    protected Set<String> prepareNode = new HashSet<>();
    /**
     * Real task entities taken from live executions in initByProcInst. execute's finally block
     * sets their execution to null once the run ends, so the simulation's references do not stay
     * on them.
     */
    protected List<TaskEntity> currentRealTasks = new ArrayList<>();
    //计算记录对象
    protected PreComputorRecord pcRecord = new PreComputorRecord();

    //记录数据点的类型
    public static final String NODETYPE_NODE = "node";
    public static final String NODETYPE_EDGE = "edge";

    public static final String STATUS_CURRENT = "current";
    public static final String STATUS_THROUGH = "through";
    public static final String STATUS_SKIP = "skip";
    public static final String STATUS_AUTONODE = "autonode";


    //计算结果
    protected List<IPreComputorRecordItem> result = new ArrayList<>();
    //记录计算是否能继续
    protected boolean canLeave = true;
    //后审人
    protected Set<Long> keyAuditorSet = new HashSet<>();
    //后审连线表达式包含的元素
    protected Set<String> afterAuditNodeSet = new HashSet<>();
    //保存入口节点相关参数
    protected Map<String, Object> entryNodeMsg = new HashMap<>();

    /**
     * Lazily filled cache of multi-language node names, used by getNodeName. It stays null when
     * getResourceMultiLangData finds no source, and then a reload is tried on the next call.
     */
    protected JSONObject resourceMultiLangData = null;

    /**
     * Values for ContinueOperation.type. isContainsAgenda treats two operations as duplicates when
     * their node and type match, whatever their execution.
     */
    public static final String OPERATION_TYPE_THROUGH = "through";
    public static final String OPERATION_TYPE_LEAVE = "leave";


    /**
     * Constructor for an existing instance; execute takes the initByProcInst path because
     * procInstId is set.
     */
    public DefaultPrecomputatorCmd(Long procinstId) {
        this.procInstId = procinstId;
        this.model = MODEL_DEFAULT;
    }

    /**
     * Existing-instance constructor with an explicit calculation mode, such as
     * MODEL_STOPWHENFIRSTAPPROVE or MODEL_AFTERAUDIT.
     */
    public DefaultPrecomputatorCmd(Long procinstId, String model) {
        this.procInstId = procinstId;
        this.model = model;
    }


    /**
     * Constructor for a bill that is not started yet; execute uses initByProcDef, which picks the
     * scheme from the bill's variables.
     */
    public DefaultPrecomputatorCmd(Long procdefId, DynamicObject dym) {
        this.procDefId = procdefId;
        this.billDym = dym;
        this.model = MODEL_DEFAULT;
    }


    /**
     * Definition-plus-bill constructor with a fixed scheme, so initByProcDef skips scheme
     * filtering. model is left null here, so every mode check in the shown code compares unequal
     * and the run behaves like the default mode.
     */
    public DefaultPrecomputatorCmd(Long procDefId, Long schemeId, DynamicObject dym) {
        this.procDefId = procDefId;
        this.schemeId = schemeId;
        this.billDym = dym;
    }

    /**
     * Definition-plus-bill constructor with an explicit mode; procInstId stays null, so execute
     * still takes the initByProcDef path.
     */
    public DefaultPrecomputatorCmd(Long procdefId, DynamicObject dym, String model) {
        this.procDefId = procdefId;
        this.billDym = dym;
        this.model = model;
    }

    /**
     * Sets both ids. Because execute checks procInstId first, a non-empty instance id makes
     * initByProcDef unused and billDym only becomes the parsed business object.
     */
    public DefaultPrecomputatorCmd(Long procdefId, Long procinstId, DynamicObject dym, String model) {
        this.procInstId = procinstId;
        this.procDefId = procdefId;
        this.billDym = dym;
        this.model = model;
    }

    /**
     * Existing-instance constructor that also keeps a decision option in entryNodeMsg under the
     * key "decisionOption". entryNodeMsg is shared with every per-type computator.
     */
    public DefaultPrecomputatorCmd(Long procinstId, String model, DecisionOption decisonOption) {
        this.procInstId = procinstId;
        this.model = model;
        entryNodeMsg.put("decisionOption", decisonOption);
    }


    /**
     * Marks that the node just passed must not be left. Only initPercomputatorProps sets the flag
     * back to true, so on the command instance itself it stays false for the rest of the run.
     */
    protected void stopContinue(){
        canLeave = Boolean.FALSE;
    }

    /**
     * Read by isContinueCalculator right after through to decide whether a leave operation is
     * queued for the node.
     */
    @Override
    public Boolean isCanLeave(){
        return canLeave;
    }

    /**
     * 子计算器获取主计算器的属性信息
     * @param defaultPrecomputatorCmd
     */
    protected void initPercomputatorProps( DefaultPrecomputatorCmd defaultPrecomputatorCmd ){
       // Makes a per-type computator work on this run's shared state. The collections are assigned
       // by reference, so agenda, result, join and loop counters and stopKey are shared and
       // mutations are seen by every computator. It runs on every getPercomputator call because
       // the cached instance may hold references from an earlier run. canLeave is reset so that a
       // stop from an earlier node does not carry over.
       agenda=defaultPrecomputatorCmd.agenda;
       commandContext=defaultPrecomputatorCmd.commandContext;
       percomputators=defaultPrecomputatorCmd.percomputators;
       process=defaultPrecomputatorCmd.process;
       procInstId=defaultPrecomputatorCmd.procInstId;
       result=defaultPrecomputatorCmd.result;
       flownodeIndexMap=defaultPrecomputatorCmd.flownodeIndexMap;
       joinNodeIds=defaultPrecomputatorCmd.joinNodeIds;
       nodeCounterTimeMap=defaultPrecomputatorCmd.nodeCounterTimeMap;
       stopKey=defaultPrecomputatorCmd.stopKey;
       model=defaultPrecomputatorCmd.model;
       prepareNode=defaultPrecomputatorCmd.prepareNode;
       pcRecord=defaultPrecomputatorCmd.pcRecord;
       keyAuditorSet = defaultPrecomputatorCmd.keyAuditorSet;
       afterAuditNodeSet =  defaultPrecomputatorCmd.afterAuditNodeSet;
       entryNodeMsg = defaultPrecomputatorCmd.entryNodeMsg;
       canLeave=true;
    }

    @Override
    public IPreComputorRecord execute(CommandContext commandContext) {
        // "kong" is logged instead of a primary key when no bill object was supplied.
        logger.debug(String.format("开始流程预测procInstid=%s,procdefId=%s,单据%s", procInstId, procDefId, null == billDym ? "kong" : billDym.getPkValue()));
        this.commandContext = commandContext;
        //初始化计算数据
        try {
            // Makes the bill available to condition evaluation through the command context before
            // any execution is built.
            if (null != billDym) {
                commandContext.setParsedBusinessObject(billDym);
            }

            // An instance id takes priority over a definition id. With neither an instance id nor
            // a definition id plus bill, only a "data" error item is added and the agenda stays
            // empty.
            if (WfUtils.isNotEmpty(procInstId)) {
                initByProcInst();
            } else if (WfUtils.isNotEmpty(procDefId) && null != billDym) {
                initByProcDef();
            } else {
                ILocaleString lString = WfUtils.getPromptWordLocaleString("流程数据异常，需提供流程实例ID或流程定义ID、单据数据。", "DefaultPrecomputatorCmd_0", "bos-wf-engine");
                addErrNodeResult(null, "data", lString,"");
                logger.warn("数据异常，需提供流程实例id或流程定义id+单据数据。");
            }
        } catch (Exception e) {
            // An initialization failure is reported as an "initialize" error item instead of
            // thrown, so the caller still receives a record.
            ILocaleString lString = WfUtils.getPromptWordLocaleString("初始化失败，请检查数据。", "DefaultPrecomputatorCmd_1", "bos-wf-engine");
            addErrNodeResult(null, "initialize", lString, e.getMessage());
            logger.warn("初始化失败，请检查数据，异常信息：" + WfUtils.getExceptionStacktrace(e));
        }

        try {
            //预计算逻辑开始
            if (MODEL_AFTERAUDIT.equals(model)) {
                AfterAuditModel afterAuditModel = process.getAfterAudit();
                if (afterAuditModel == null || !afterAuditModel.getAfterAuditbtn()) {
                    model = MODEL_DEFAULT;
                } else if ("auditor".equals(afterAuditModel.getPersonRange())) {
                    List<Long> keyAuditor = afterAuditModel.getKeyAuditor();
                    if (keyAuditor == null || keyAuditor.isEmpty() || WfAfterAuditUtil.getPersonByKeyAuditor(keyAuditor).isEmpty()) {
                        model = MODEL_DEFAULT;
                    } else {
                        keyAuditorSet = WfAfterAuditUtil.getPersonByKeyAuditor(afterAuditModel.getKeyAuditor());
                    }
                } else {
                    keyAuditorSet.add(0L);
                }
            }
            // Drains the agenda seeded by the init step; any exception becomes a "computor" error
            // item.
            startPrecomputation(commandContext);
        } catch (Exception e) {
            ILocaleString lString = WfUtils.getPromptWordLocaleString("预计算运算异常。", "DefaultPrecomputatorCmd_2", "bos-wf-engine");
            addErrNodeResult(null, "computor", lString, e.getMessage());
            logger.warn("预计算运算异常，异常信息：" + WfUtils.getExceptionStacktrace(e));
        } finally {
            // 释放真实任务对execution的引用
            if (!currentRealTasks.isEmpty()) {
                for (TaskEntity task : currentRealTasks) {
                    task.setExecution(null);
                }
            }
        }

        // 第一人通过模式下不提示未计算到所有入口线的汇聚节点
        if (!MODEL_STOPWHENFIRSTAPPROVE.equals(model)) {
            for (Map.Entry<String, Integer> entry : flownodeIndexMap.entrySet()) {
                if (entry.getValue() > 0) {
                    String nodeId = entry.getKey();
                    // The cast assumes each counted id is a FlowNode. flowNode may be null, in
                    // which case formatTips returns null and only the null check below guards the
                    // log line.
                    FlowNode flowNode = (FlowNode) process.getFlowElementMap().get(nodeId);
                    ILocaleString lString = formatTips(flowNode, WfUtils.getPromptWordLocaleString("未能计算到所有入口线。", "DefaultPrecomputatorCmd_4", "bos-wf-engine"));
                    addErrNodeResult(flowNode, "missinedge", lString, "");
                    if (null != flowNode) {
                        logger.info("汇聚节点" + flowNode.getName() + "(" + flowNode.getNumber() + ")未能计算到所有入口线。");
                    }
                }
            }
        }

        //设置预计算结果
        pcRecord.setPcrData(result);
        // result is the list shared with every computator, so the record holds the items in the
        // order they were added.
        return pcRecord;
    }

    private void initByProcDef() {
        // The bill wrapped as a variable scope lets scheme filtering evaluate conditions against
        // bill fields.
        VariableScope variableScope = new BusinessModelVariableScope(billDym);
        if (schemeId == null) {
            schemeId = BpmnModelUtil.filterSchemeByProcdefId(commandContext, procDefId, variableScope);
        }
        // When no model is found for the scheme, the process is read from the definition instead.
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelBySchemeId(schemeId);
        //BpmnModel 没有获取到，则获取processDefintion 节点私有属性
        if (null != bpmnModel) {
            process = bpmnModel.getMainProcess();
        } else {
            process = ProcessDefinitionUtil.getProcessByProcDefId(procDefId);
        }
        DynamicObject dym = billDym;
        // Builds an in-memory execution at the initial flow element; nothing here reads an
        // execution from the database. procInstId is normally null on this path, so the instance,
        // parent and root ids are null.
        PreComputatorExecutionEntityImpl preExecution = new PreComputatorExecutionEntityImpl();
        preExecution.setProcessInstanceId(procInstId);
        preExecution.setParentId(procInstId);
        preExecution.setSchemeId(schemeId);
        preExecution.setProcessDefinitionId(procDefId);
        preExecution.setSuperExecutionId(0L);

        preExecution.setRootProcessInstanceId(procInstId);
        String activityId = process.getInitialFlowElement().getId();
        preExecution.setActivityId(activityId);
        String key = BpmnModelUtil.getActivityNameMultiKey(activityId);
        ILocaleString nodeName = BpmnModelUtil.getMultiLangFieldValue(procInstId,key,process.getInitialFlowElement().getName());
        preExecution.setActivityName(nodeName);
        preExecution.setActive(Boolean.TRUE);
        preExecution.setBillExecution(Boolean.FALSE);
        preExecution.setScope(Boolean.FALSE);
        preExecution.setEventScope(Boolean.FALSE);
        preExecution.setMultiInstanceRoot(Boolean.FALSE);
        // Only counters and flags needed by the simulated execution are set, and all counts start
        // at zero.
        preExecution.setSuspensionState("1");
        preExecution.setCreateDate(WfUtils.now());
        preExecution.setCreatorId(Long.valueOf(RequestContext.get().getUserId()));
        preExecution.setStartUserId(Long.valueOf(RequestContext.get().getUserId()));
        preExecution.setCountEnabled(Boolean.FALSE);
        preExecution.setEventSubscriptionCount(0);
        preExecution.setTaskCount(0);
        preExecution.setJobCount(0);
        preExecution.setTimerJobCount(0);
        preExecution.setSuspendedJobCount(0);
        preExecution.setDeadLetterJobCount(0);
        preExecution.setVariableCount(0);
        preExecution.setIdentityLinkCount(0);
        DynamicObjectType type = dym.getDynamicObjectType();
        String entityNumber = "";
        // A bill without a dynamic type keeps an empty entity number.
        if (type != null) entityNumber = dym.getDynamicObjectType().getName();
        preExecution.setEntityNumber(entityNumber);
        preExecution.setTransientBill(dym);
        // A bill that is not saved yet has no primary key, and then no business key is set.
        if (dym.getPkValue() != null) {
            preExecution.setBusinessKey(dym.getPkValue().toString());
        }
        preExecution.setMainOrgId(0L);
        preExecution.setTestingPlanId(0L);
        String billNo = TaskBehaviorUtil.getTaskBillNo(entityNumber, dym);
        preExecution.setBillNo(billNo);
        FlowNode flowNode = (FlowNode) process.getFlowElement(activityId);
        // Exposes the temp variable map as a transient variable. leave later writes predecessor
        // ids into the same map for the next nodes.
        preExecution.setTransientVariable(VariableConstants.PERCOMPUTATION_VARIABLE, preExecution.getTempVariableMap());
        preExecution.setVariable("isPreComputator",true);
        //往排期中放入每条流程线的计算事件
        ContinueOperation throughOperation = new ContinueOperation(flowNode, preExecution, OPERATION_TYPE_THROUGH);
        // The queue is empty at this point, so the start node is always added as the first through
        // operation.
        if (!isContainsAgenda(throughOperation)) {
            agenda.add(throughOperation);
        }
        ProcessInstanceHelper processInstanceHelper = commandContext.getProcessEngineConfiguration().getProcessInstanceHelper();
        // Process-level variables are computed against the synthetic execution before it becomes
        // its own process instance.
        preExecution.setVariablesLocal(processInstanceHelper.processVariables(process.getVariables(), preExecution));
        // 这里要设置预计算环境下的processinstance,而不是数据库里面走过来的prcoessinstance
        preExecution.setProcessInstance(preExecution);
        setExecutionRuntimeAttribute(preExecution);

    }

    private void initByProcInst() {
        // Loads the process model and all child executions of the instance; each usable execution
        // becomes one seeded branch.
        process = ProcessDefinitionUtil.getProcessByProcInstId(procInstId);
        List<ExecutionEntity> tmpExes = commandContext.getExecutionEntityManager().findChildExecutionsByProcessInstanceId(procInstId);

        // 只查询需要的字段
        List<HistoricActivityInstanceEntity> cancelActInsts =
                commandContext.getHistoricActivityInstanceEntityManager()
                        .findByQueryFilters(new QFilter[]{
                                new QFilter("processInstanceId", "=",procInstId)
                                .and("executionType", "=", "cancel")},"executionid,activitytype",null);

        // Ids of executions whose history shows a cancel. For a cancelled YunzhijiaTask the parent
        // execution is also excluded, looked up by id when it still exists.
        Set<Long> cancelExe = new HashSet<>(16);
        if (null != cancelActInsts) {
            for (HistoricActivityInstanceEntity i : cancelActInsts) {
                cancelExe.add(i.getExecutionId());
                if ("YunzhijiaTask".equals(i.getActivityType())) {
                    ExecutionEntity e = commandContext.getExecutionEntityManager().findById(i.getExecutionId());
                    if (null != e) {
                        cancelExe.add(e.getParentId());
                    }
                }
            }
        }

        // Fork/join metadata keyed by activity id. tempVariableMap is shared by every seeded
        // branch, and procinst holds the first branch's process instance, which the others reuse.
        Map<String, NodeForkJoinModel> models = process.getForkJoinModels();
        Map<String,NodeTempVariable> tempVariableMap = new HashMap<>();
        ExecutionEntity procinst = null;
        for (int i = 0; i < tmpExes.size(); i++) {
            ExecutionEntity e = tmpExes.get(i);
            // The execution whose id equals its instance id fills the record header before the
            // scope filter, so it counts even when it is skipped afterwards.
            if (WfUtils.isNotEmpty(e.getId()) && e.getId().equals(e.getProcessInstanceId())) {
                //首先赋予流程属性
                setExecutionRuntimeAttribute(e);
            }
            if (e.isScope() || cancelExe.contains(e.getId())) {
                continue;
            }
            String actId = e.getActivityId();
            FlowNode flowNode = (FlowNode) process.getFlowElement(actId);
            // Skips nodes the simulation cannot start from: unknown activities, boundary events,
            // auto tasks, inclusive gateways, and inactive audit tasks other than YunzhijiaTask.
            if (null == flowNode || flowNode instanceof BoundaryEvent
                    || flowNode instanceof AutoTask
                    || flowNode instanceof InclusiveGateway
                    || (!e.isActive() && !(flowNode instanceof YunzhijiaTask) && (flowNode instanceof AuditTask))) {
                continue;
            }
            // prepareNode keeps one branch per activity, so a multi-instance node with several
            // executions is only seeded once. It also marks nodes as currently running for
            // CallActivity skipping and stopCalculator.
            if(!prepareNode.add(actId)){
                continue;
            }
            if (e.getCurrentTask() != null) {
                currentRealTasks.add(e.getCurrentTask());
            }
            NodeForkJoinModel fjModel = models.get(actId);
            //执行节点变量M
            PreComputatorExecutionEntityImpl preExecution = new PreComputatorExecutionEntityImpl((ExecutionEntityImpl)e);
            // Each seeded branch is simulated as if its current step were approved.
            preExecution.setVariable(VariableConstants.AUDITNUMBER,"Consent");
            // Sets join counters from the instance's stored fork/join counts. The nearest
            // enclosing join is overwritten, while a fork's paired join is only set when absent. A
            // join node without a current task only registers its counter and is not queued,
            // because arriving branches will release it through planThroughOperation.
            if (fjModel != null) {
                //隐式汇聚节点
                String latestForkNodeId = fjModel.getLatestForkNode();
                if (WfUtils.isNotEmpty(latestForkNodeId)) {
                    flownodeIndexMap.put(fjModel.getLatestJoinNode(), getNoOfShouldSurvive(fjModel.getLatestJoinNode(),(FlowNode)process.getFlowElement(latestForkNodeId),preExecution,actId));
                    joinNodeIds.add(fjModel.getLatestJoinNode());
                }
                if(fjModel.isForkNode()){
                    flownodeIndexMap.putIfAbsent(fjModel.getPairJoinNodeId(),getNoOfShouldSurvive(fjModel.getPairJoinNodeId(),(FlowNode)process.getFlowElement(actId),preExecution,actId));
                    joinNodeIds.add(fjModel.getPairJoinNodeId());
                }
                if(fjModel.isJoinNode()&& (WfUtils.isEmpty(e.getCurrentTaskId()) || e.getCurrentTask()==null)){
                    //汇聚节点上没有当前任务时，只登记汇聚入口数
                    flownodeIndexMap.putIfAbsent(actId,getNoOfShouldSurvive(actId,(FlowNode)process.getFlowElement(fjModel.getPairForkNodeId()),preExecution,actId));
                    joinNodeIds.add(actId);
                    continue;
                }
            }
            //设置单据数据
            preExecution.setTransientBill(billDym);
            //初始化变量M
            preExecution.setTempVariableMap(tempVariableMap);
            preExecution.setTransientVariable(VariableConstants.PERCOMPUTATION_VARIABLE, preExecution.getTempVariableMap());
            if(procinst == null){
                procinst = preExecution.getProcessInstance();
            }else{
                preExecution.setProcessInstance(procinst);
            }
            // The live execution's variables are copied onto the simulation copy so conditions see
            // current values, and isPreComputator is set on the copy.
            preExecution.setVariables(e.getVariables());
            preExecution.setVariable("isPreComputator",true);
            //往排期中放入每条流程线的计算事件
            ContinueOperation throughOperation = new ContinueOperation(flowNode, preExecution, OPERATION_TYPE_THROUGH);
            if (!isContainsAgenda(throughOperation)) {
                agenda.add(throughOperation);
            }
        }
    }


    /**
     * Returns how many incoming branches a join still has to wait for. The stored count for key
     * forkId$cycle$joinId is capped by the fork's usable outgoing flows. Dynamic flows are removed
     * from that number, and when the current node is the fork, flows whose condition is false are
     * removed too. A fork that leaves on the first flow counts as 1. Arrived branches are then
     * subtracted unless that gives zero. Example: 3 flows with one dynamic gives 2, a stored value
     * of 3 becomes 2, and 1 arrived leaves 1; with 2 arrived the result stays 2.
     */
    private Integer getNoOfShouldSurvive(String joinNodeId,FlowNode forkNode,ExecutionEntity execution,String currActid){
       String forkNodeId = forkNode.getId();
       ExecutionEntity procinst = commandContext.getExecutionEntityManager().findById(execution.getProcessInstanceId());
       int cycle = ForkJoinUtils.getEnterForkCycle(forkNodeId, procinst);
       String joinFlag = forkNodeId + "$" + cycle + "$" + joinNodeId;
       Integer noOfShouldSurvive = (Integer) ForkJoinUtils.getNoOfShouldSurvive(joinFlag, procinst);
       Integer noOfArrived = null;
       //当拆分网关是当前节点且是外部网关驳回，则无需要考虑已到达的任务,此时直接取可通过的线数,否则取已到任务进行减法
       if(!forkNode.getId().equals(currActid) || "reject".equals(forkNode.getPassTypeAfterInnerReject())){
           noOfArrived = (Integer) ForkJoinUtils.getNoOfArrived(joinFlag, procinst);
       }
       Integer outGoSize = forkNode.getOutgoingFlows().size();
       for (SequenceFlow sequenceFlow : forkNode.getOutgoingFlows()) {
            if(sequenceFlow.isDynamic()){
                outGoSize--;
            }
           //若为当前拆分网关，且线的执行条件不满足，则需要剪枝
           if(currActid.equals(forkNodeId)){
               if(!ConditionUtil.hasTrueCondition(sequenceFlow, execution)){
                   outGoSize--;
               }
           }
       }
       if(FlowNode.OUTSET_LEAVEWHENFRISTONE.equals(forkNode.getOutSet())) {
           outGoSize = 1;
       }
       if (null==noOfShouldSurvive || outGoSize < noOfShouldSurvive) {
           noOfShouldSurvive = outGoSize;
       }
       if(null != noOfArrived){
           Integer tmp = noOfShouldSurvive - noOfArrived;
           noOfShouldSurvive = tmp == 0 ? noOfShouldSurvive : tmp;
       }
       return noOfShouldSurvive;
    }

    /**
     * Fills the record header from the instance-level execution. executionId is set to the process
     * instance id, not to the execution's own id.
     */
    private void setExecutionRuntimeAttribute(ExecutionEntity e){
        pcRecord.setProcessInstanceId(e.getProcessInstanceId());
        pcRecord.setProcessDefinitionId(e.getProcessDefinitionId());
        pcRecord.setSchemeId(e.getSchemeId());
        pcRecord.setBusinessKey(e.getBusinessKey());
        pcRecord.setBillNo(e.getBillNo());
        pcRecord.setExecutionId(e.getProcessInstanceId());
        pcRecord.setActivityId(e.getActivityId());
        pcRecord.setActivityName(e.getActivityName());
    }



    /**
     * 第一人审批模式下需停止后续计算的节点
     */
    protected Map<String,FlowNode> stopKey = new HashMap<>();

    /**
     * 开启排期
     * @param commandContext
     */
    public void startPrecomputation(CommandContext commandContext) {
        // Through operations go to the tail and leave operations go to the head, so a node's
        // successors are planned right after the node is recorded. Each branch therefore advances
        // by one node before the next queued branch is handled.
        while (!agenda.isEmpty()) {
            ContinueOperation operation = agenda.poll();
            FlowNode flowNode = operation.flowNode;
            logger.debug(String.format("开始执行节点%s的%s类型的流转!",flowNode.getId(),operation.type));
            //如果为汇聚节点且当前节点没有全部计算入口处则不进行计算
            if (ForkJoinUtils.isJoinNode(flowNode) && flownodeIndexMap.containsKey(flowNode.getId())) {
                if (0 < flownodeIndexMap.get(flowNode.getId())) {
                    logger.debug("不符合汇聚节点条件，抛弃！");
                    continue;
                }
            }
            // UserTask, AuditTask and YunzhijiaTask get their own cached computator, and every
            // other type is handled by this instance.
            IPercomputator computator = getPercomputator(flowNode);
            if (OPERATION_TYPE_LEAVE.equals(operation.type)) {
                computator.leave(commandContext, operation.execution, flowNode);
            } else {
                //记录计算节点的次数
                int time = getNodeCalcuTimes(flowNode);
                // The sixth through of the same node is taken as a loop. A tip with level 1 is
                // added and that branch stops. The count is per node id across all branches.
                if (time > 5) {
                    ILocaleString lString = formatTips(flowNode,WfUtils.getPromptWordLocaleString("存在循环执行，计算结束，该情况不影响流程审批。", "DefaultPrecomputatorCmd_6", "bos-wf-engine"));
                    addErrNodeResultForLoop(flowNode, "tip", lString,"");
                    stopContinue();
                    logger.warn("节点" + flowNode.getName() + "(" + flowNode.getNumber() + ")重复多次计算，预测处于循环中，计算结束。");
                    continue;
                } else {
                    computator.through(commandContext, operation.execution, flowNode);
                }
                // Queues the leave only when the computator did not stop and the node has no stop
                // mark.
                if(isContinueCalculator(flowNode,computator)){
                    planLeaveOperation(operation.execution, flowNode);
                }
            }
        }
    }

    /**
     * Counts every through of a node: the first call returns 1, the second 2, and so on, stored in
     * the shared nodeCounterTimeMap.
     */
    private int getNodeCalcuTimes(FlowNode flowNode){
        String nodeId = flowNode.getId();
        int time = 1;
        if (nodeCounterTimeMap.containsKey(nodeId)) {
            time = nodeCounterTimeMap.get(nodeId) + 1;
        }
        nodeCounterTimeMap.put(nodeId, time);
        return time;
    }

    /**
     * 第一人审批模式下，记录不再继续计算的节点
     *
     */
    public void stopCalculator(FlowNode flowNode) {
        // Only active in first-approver mode, and never for nodes that held a live execution when
        // the run started, so those running nodes are always left.
        if (MODEL_STOPWHENFIRSTAPPROVE.equals(model) && !prepareNode.contains(flowNode.getId())) {
            stopKey.put(flowNode.getId(),flowNode);
        }

    }

    public boolean isContinueCalculator(FlowNode flowNode, IPercomputator computator) {
        // remove both tests for and clears the stop mark, so a later pass of the same node through
        // another branch is not stopped by this mark.
        return computator.isCanLeave() && null == stopKey.remove(flowNode.getId());
    }


    /* ---------- 逻辑计算通用方法 ---------------*/

    /**
     * 计算下个节点后进行的通过操作
     *      (1) 放入排期的条件
     *           1) 非汇聚节点可以直接放入排期。
     *           2) 汇聚节点需要满足流程线条件。
     *      (2) 节点出队列过程中存在不符合汇聚条件的节点需要抛弃。
     * @param execution
     * @param flowNode
     */
    public void planThroughOperation(ExecutionEntity execution, FlowNode flowNode) {
        // The execution is moved to the node before queueing, so later condition checks run at
        // that node.
        execution.setCurrentFlowElement(flowNode);
        ContinueOperation throughOperation = new ContinueOperation(flowNode, execution, OPERATION_TYPE_THROUGH);
        // A join with a counter decrements it on each arriving branch and is queued only when the
        // counter is 1. Example: counter 3 becomes 2 after the first arrival, 1 after the second,
        // and the third arrival queues the join and removes the counter. A join with no counter is
        // not queued; only a tip is recorded.
        if (ForkJoinUtils.isJoinNode(flowNode)
                && process.getForkJoinModels().get(flowNode.getId()).isJoinNode()) {
            String joinNodeId = flowNode.getId();
            if (flownodeIndexMap.containsKey(joinNodeId)) {
                int index = flownodeIndexMap.get(joinNodeId);
                if (index == 1) {
                    if (isContainsAgenda(throughOperation)) {
                        logger.warn(String.format("汇聚节点%s已经被放入排期，这个是有问题的！", joinNodeId));
                    } else {
                        agenda.add(throughOperation);
                    }
                    flownodeIndexMap.remove(joinNodeId);
                } else {
                    flownodeIndexMap.put(joinNodeId, --index);
                }

            } else {
                ILocaleString lString = formatTips(flowNode,WfUtils.getPromptWordLocaleString("未计算到入口线，计算结果加入该汇聚节点。", "DefaultPrecomputatorCmd_7", "bos-wf-engine"));
                addErrNodeResult(flowNode, "tip", lString,"");
                logger.warn("汇聚节点" + flowNode.getName() + "(" + flowNode.getNumber() + ")未计算入口线，计算加入该汇聚节点。");
            }
        } else if(!isContainsAgenda(throughOperation)){
            agenda.add(throughOperation);
        }
    }

    /** 节点算完后，进行下一个节点操作
     * @param execution
     * @param flowNode
     */
    public void planLeaveOperation(ExecutionEntity execution, FlowNode flowNode) {
        // A leave already pending for the same node is not added again.
        ContinueOperation leaveOperation = new ContinueOperation(flowNode, execution, OPERATION_TYPE_LEAVE);
        if (!isContainsAgenda(leaveOperation)) {
            agenda.addFirst(leaveOperation);
        }
    }

    /**
     * Linear scan of the agenda that matches on node equality and operation type and ignores the
     * execution.
     */
    public boolean isContainsAgenda(ContinueOperation continueOperation){
        Boolean flag = Boolean.FALSE;
        for (int i=0;i < agenda.size();i++) {
            ContinueOperation operation = agenda.get(i);
            if(operation.flowNode.equals(continueOperation.flowNode) && operation.type.equals(continueOperation.type)){
                flag = Boolean.TRUE;
                break;
            }
        }
        return flag;
    }

    /**
     * 计算通过
     * @param commandContext
     * @param execution
     * @param flowNode
     */
    @Override
    public void through(CommandContext commandContext, ExecutionEntity execution, FlowNode flowNode) {
        // Default handling for node types without their own computator. Automatic nodes are
        // recorded with the "byAuto" description and STATUS_AUTONODE. An end event or a type that
        // is neither listed nor extended is recorded and stops its branch.
        String stencilType = flowNode.getType();

        switch (stencilType) {
            case "CallActivity":
                // A CallActivity is skipped when it was not running at start and its skip
                // condition exists and is true, or when the dynamic-flow check says it lies after
                // an inner reject. Otherwise it counts as automatic.
                if(!prepareNode.contains(flowNode.getId()) && ConditionUtil
                        .isConditionAvailable(((CallActivity)flowNode).getSkipCondition())
                        && ConditionUtil
                        .hasTrueCondition(((CallActivity) flowNode).getSkipCondition(), execution, "percomputator-isSkipCallActivity")){
                    setSkipResult(flowNode, Collections.emptyList(), execution);
                }else if(DynamicFlowUtil.skipRejectInnerAfterNode(execution,flowNode,false)){
                    setSkipResult(flowNode,Collections.emptyList(),execution);
                }else{
                    PercomputatorUtils.addNodeDesc(flowNode.getId(),null,null, Collections.emptyList(),"byAuto",(PreComputatorExecutionEntityImpl)execution);
                    addNodeResult(flowNode, Collections.emptyList(), "", STATUS_AUTONODE);
                }
                break;
            case "EndNoneEvent":
                addNodeResult(flowNode, Collections.emptyList(), "", STATUS_AUTONODE);
                stopContinue();
                break;
            case "StartSignalEvent":
            case "WaitTask":
            case "BroadcastTask":
            case "AutoTask":
            case "RPATask":
            case "AutoMicroServiceTask":
            case "JudgeTask":
            case "NotifyTask":
            case "InclusiveGateway":
                PercomputatorUtils.addNodeDesc(flowNode.getId(),null,null,Collections.emptyList(),"byAuto",(PreComputatorExecutionEntityImpl)execution);
                addNodeResult(flowNode, Collections.emptyList(), "", STATUS_AUTONODE);
                break;

            default:
                // 扩展类型协议
                if(isExtendedStencilType(stencilType)){
                    PercomputatorUtils.addNodeDesc(flowNode.getId(),null,null,Collections.emptyList(),"byAuto",(PreComputatorExecutionEntityImpl)execution);
                    addNodeResult(flowNode, Collections.emptyList(), "", STATUS_AUTONODE);
                }else{
                    addNodeResult(flowNode, Collections.emptyList(), "", STATUS_THROUGH);
                    stopContinue();
                }
                break;
        }
    }

    /**
     * 判断扩展类型协议
     * @param stencilType
     * @return
     */
    private boolean isExtendedStencilType(String stencilType) {
        try{
            Set<String> extendedTypes = ModelConfigUtil.getAllExtendedStencilTypes();
            if(extendedTypes.contains(stencilType)) return true;
        } catch (Exception e){
            logger.error(WfUtils.getExceptionStacktrace(e));
        }
        return false;
    }

    /**
     * 离开节点
     * @param commandContext
     * @param execution
     * @param flowNode
     */
    @Override
    public void leave(CommandContext commandContext, ExecutionEntity execution, FlowNode flowNode) {
        // Evaluates outgoing flows, moves the reject-inner marker and the predecessor ids forward,
        // queues a through for each next node, and then stores the next node ids on the node's own
        // result item.
        List<FlowNode> nextNodes = getNextNodes(commandContext, execution, flowNode);
        List<String> nextNodeId = new ArrayList<>(nextNodes.size());
        String preNodeId = flowNode.getId();
        int i = 1;
        // The marker is an instance variable keyed by node id. Its value is split on '-' and the
        // second part names the node where propagation ends. Reaching that node removes the
        // current key; any other next node gets a copy of the value under its own key.
        String varKey = String.format("%s_%s",flowNode.getId(),VariableConstants.NODE_REJECTTOFORKINNERANDSKIP);
        String rejectInnerInfo = (String)execution.getProcessInstance().getVariable(varKey);
        String stopSkipNode = "";
        if(WfUtils.isNotEmpty(rejectInnerInfo)){
            String[] nodes =rejectInnerInfo.split("\\-");
            stopSkipNode = nodes[1];
        }
        for(FlowNode nextNode : nextNodes) {
            if(WfUtils.isNotEmpty(stopSkipNode)){
                if(stopSkipNode.equals(nextNode.getId())){
                    execution.getProcessInstance().removeVariable(varKey);
                }else{
                    String newVarKey = String.format("%s_%s",nextNode.getId(),VariableConstants.NODE_REJECTTOFORKINNERANDSKIP);
                    execution.getProcessInstance().setVariable(newVarKey,rejectInnerInfo);
                }
            }

            // Records the current node as a predecessor of each next node in the shared temp
            // variable map, which is exposed through the transient PERCOMPUTATION_VARIABLE.
            Map<String,NodeTempVariable> tempVariableMap = ((PreComputatorExecutionEntityImpl)execution).getTempVariableMap();
            NodeTempVariable var = tempVariableMap.containsKey(nextNode.getId()) ?tempVariableMap.get(nextNode.getId()) :new NodeTempVariable();
            var.addPreNodeId(nextNode.getId(),preNodeId);
            tempVariableMap.put(nextNode.getId(),var);
            nextNodeId.add(nextNode.getId());
            // The first next node reuses the current execution. Each further node gets a copy
            // parented to it, so parallel branches do not share one current flow element.
            if (i > 1) {
                logger.debug("多出口线，负责execution");
                //按照出口线进行拆分execution逻辑
                ExecutionEntity exe = new PreComputatorExecutionEntityImpl((PreComputatorExecutionEntityImpl)execution);
                //新execution以当前execution为父
                exe.setParent(execution);
                planThroughOperation(exe, nextNode);
            } else {
                planThroughOperation(execution, nextNode);
            }
            ++i;
        }
        logger.debug(String.format("获取到%s的后续节点%s，并放入排期", preNodeId, WfUtils.listToString(nextNodeId, ",")));
        // getNextNodes appends one edge item per chosen flow, so the item before those edges is
        // found by counting back. Example: the node's item at index 4, two edges at 5 and 6, size
        // 7, and 7 - 2 - 1 = 4.
        result.get(result.size() - nextNodes.size() - 1).setNextNodeId(nextNodeId);
    }

    /**
     * Marks a node as skipped in both the temp description and the result list; the participants
     * only go to the result item.
     */
    public void setSkipResult(FlowElement flowNode,List<Long> participants, ExecutionEntity execution){
        PercomputatorUtils.addNodeDesc(flowNode.getId(),null,null,Collections.emptyList(),"skip",(PreComputatorExecutionEntityImpl)execution);
        addNodeResult(flowNode,participants,"",STATUS_SKIP);
    }


    public List<FlowNode> getNextNodes(CommandContext commandContext, ExecutionEntity execution, FlowNode flowNode) {
        // Conditions are evaluated on the current task when there is one, so task-level variables
        // apply, and on the execution otherwise.
        VariableScope variableScope= execution.getCurrentTask()==null?execution:execution.getCurrentTask();
        logger.debug(String.format("计算出口线Scope%s",variableScope));
        List<SequenceFlow> outgoingSequenceFlows = PercomputatorUtils.getNodeOutgoingSequences(flowNode, variableScope, process);
        List<FlowNode> nextNodes = new ArrayList<>(outgoingSequenceFlows.size());
        String preNodeId = flowNode.getId();
        int size = outgoingSequenceFlows.size();
        // No valid outgoing flow gives a "noneoutedge" error and an empty list, so leave queues
        // nothing and that branch ends.
        if(size <=0){
            ILocaleString lString = formatTips(flowNode,WfUtils.getPromptWordLocaleString("未计算到出口线。", "DefaultPrecomputatorCmd_8", "bos-wf-engine"));
            addErrNodeResult(flowNode, "noneoutedge", lString,"");
            logger.debug(lString == null? "" : lString.getLocaleValue());
            return nextNodes;
        }
        // Several valid flows are only accepted for a first-match exclusive node or a fork not set
        // to leave on only one. Otherwise the path is ambiguous, a "multioutedge" error is added
        // and nothing is followed.
        if (size > 1 && !FlowNode.OUTSET_LEAVEWHENFRISTONE.equals(flowNode.getOutSet())
                && (!ForkJoinUtils.isForkNode(flowNode) || FlowNode.OUTSET_LEAVEWHENONLYONE.equals(flowNode.getOutSet()))) {
            ILocaleString lString = formatTips(flowNode,WfUtils.getPromptWordLocaleString("计算到多条出口线。", "DefaultPrecomputatorCmd_9", "bos-wf-engine"));
            addErrNodeResult(flowNode, "multioutedge", lString,"");
            logger.debug(lString == null? "" : lString.getLocaleValue());
            return nextNodes;
        }
        logger.debug(String.format("%s的出口线数目%s", preNodeId, size));
        Map<String, NodeForkJoinModel> models = process.getForkJoinModels();
        // 判断当前节点是否拆分网关
        if (ForkJoinUtils.isForkNode(flowNode)
                && models.get(preNodeId).isForkNode()) {
            String joinNodeId = models.get(preNodeId).getPairJoinNodeId();
            //驳回重走且已登记汇聚计数、只有一条出口线时，不覆盖汇聚计数
            if("reject".equals(flowNode.getPassTypeAfterInnerReject())
                    && flownodeIndexMap.containsKey(joinNodeId) && size ==1 ){
                logger.debug("驳回重走不重新设置汇聚标志");
            }else{
                flownodeIndexMap.put(joinNodeId, size);
                joinNodeIds.add(joinNodeId);
            }
            logger.debug(String.format("节点%s汇聚入口数目%s", joinNodeId, flownodeIndexMap.get(joinNodeId)));
        }

        FlowNode firstNextNode = (FlowNode) outgoingSequenceFlows.get(0).getTargetFlowElement();
        // When the next node is a join not yet registered, its counter comes from the instance's
        // stored should-survive count, or from its incoming flow count when none is stored, minus
        // arrived branches. Example: 3 incoming flows with 1 arrived registers 2. A result of zero
        // or less registers nothing and is only logged.
        if (ForkJoinUtils.isJoinNode(firstNextNode)
                && !joinNodeIds.contains(firstNextNode.getId())) {
            // 下一节点为未登记的汇聚节点时，按已到达数补充入口数
            String joinId = firstNextNode.getId();
            String forkNode = models.get(joinId).getPairForkNodeId();
            if (WfUtils.isNotEmpty(forkNode)) {
                ExecutionEntity procinst = commandContext.getExecutionEntityManager().findById(execution.getProcessInstanceId());
                int cycle = ForkJoinUtils.getEnterForkCycle(forkNode, procinst);
                String joinFlag = forkNode + "$" + cycle + "$" + joinId;
                Integer noOfShouldSurvive = (Integer) ForkJoinUtils.getNoOfShouldSurvive(joinFlag, procinst);
                Integer noOfArrived = (Integer) ForkJoinUtils.getNoOfArrived(joinFlag, procinst);
                if (null == noOfShouldSurvive) {
                    noOfShouldSurvive = firstNextNode.getIncomingFlows().size();
                }
                if (null != noOfArrived) {
                    noOfShouldSurvive = noOfShouldSurvive - noOfArrived;
                }
                if(noOfShouldSurvive > 0){
                    flownodeIndexMap.put(joinId, noOfShouldSurvive);
                    joinNodeIds.add(joinId);
                }else{
                    logger.warn(String.format("计算拆分汇聚出错：%s， %s",joinFlag, noOfArrived));
                }
            }
        }
        //当前节点的出线参与竞赛，并按照 JudgeTask 执行顺序出 先满足先出
        boolean isExclusion = FlowNode.OUTSET_LEAVEWHENFRISTONE.equals(flowNode.getOutSet());
        if (isExclusion) {
            outgoingSequenceFlows = BpmnModelUtil.sortOutgoingFlowsByJudgeTaskSeq(outgoingSequenceFlows);
        }
        int matchedIdx = 0; //匹配成功的线数
        for (SequenceFlow f : outgoingSequenceFlows) {
            FlowElement target = f.getTargetFlowElement();
            // Flows into a JudgeTask whose condition fails are dropped before any edge record is
            // added.
            if (target instanceof JudgeTask) {
                JudgeTask judgeTask = (JudgeTask) target;
                if (!judgeTask.hasTrueCondition(execution)) {
                    continue;
                } else {
                    matchedIdx++;
                }
            } else {
                matchedIdx++;
            }
            // 对于后审节点的校验
            if (MODEL_AFTERAUDIT.equals(model)) {
                String expression = "";
                if (f.getConditionalRule() != null) {
                    expression = f.getConditionalRule().getExpression();
                }
                if (WfUtils.isNotEmpty(expression)) {
                    Iterator<String> iterator = afterAuditNodeSet.iterator();
                    while (iterator.hasNext()) {
                        String lineExpression = iterator.next();
                        if (expression.contains(lineExpression)) {
                            stopContinue();
                            ILocaleString lString = WfUtils.getPromptWordLocaleString(String.format("出口线：%1$s(%2$s)线上条件应用了后审节点的流程属性：“%3$s”。", f.getName(), f.getNumber(), lineExpression), "DefaultPrecomputatorCmd_10", "bos-wf-engine");
                            addErrNodeResult(flowNode, "afteraudit", lString,"");
                            logger.debug(lString.getLocaleValue());
                            return Collections.emptyList();
                        }
                    }
                }
            }
            nextNodes.add((FlowNode) f.getTargetFlowElement());
            logger.debug(String.format("得到目标节点%s", f.getTargetFlowElement().getId()));
            // Each followed flow gets a STATUS_THROUGH edge item; leave relies on these items
            // following the node's own item.
            addNodeResult(f, Collections.emptyList(), "", STATUS_THROUGH);
            if (isExclusion && matchedIdx > 0) {
                break;
            }
        }
        return nextNodes;
    }


    /**
     * 获取对应的处理工具，判断缓存中是否存在，不存在则新增
     * @param node
     * @return
     */
    public DefaultPrecomputatorCmd getPercomputator(FlowNode node) {
        // Instances are cached by type name in the shared map, so one instance per type serves the
        // whole run and is re-synced with this run's state on every call.
        String stencilType = node.getType();
        DefaultPrecomputatorCmd percomputator = percomputators.get(stencilType);
        if (null == percomputator) {
            switch (stencilType) {
                case "UserTask":
                    percomputator = new UserTaskPercomputator(procInstId);
                    break;
                case "AuditTask":
                    percomputator = new AuditTaskPercomputator(procInstId);
                    break;
                case "YunzhijiaTask":
                    percomputator = new YzjTaskPercomputator(procInstId);
                    break;
                default:
                    return this;
            }
            percomputators.put(stencilType, percomputator);
        }
        percomputator.initPercomputatorProps(this);
        return percomputator;
    }

    /**
     * Adds a normal result item. The assignee names are resolved from the given user ids, and
     * UserTask nodes also get their extended attribute group.
     */
    public void addNodeResult(FlowElement node, List<Long> assignee, String auditConsent,String status) {
        IPreComputorRecordItem item = new PreComputorRecordItem();
        item.setIsNormal(Boolean.TRUE);
        item.setNodeId(node.getId());
        item.setNodeName(getNodeName(node));
        item.setAssignee(assignee);
        item.setAssigneeName(WfUtils.getILocaleUsersName(assignee));
        item.setAuditNumber(auditConsent);
        item.setNodeType(node.getType());
        item.setStatus(status);
        item.setBizIdentifyKey(node.getBizIdentifyKey());
        item.setNextNodeId(Collections.emptyList());
        if (node instanceof UserTask) {
            item.setExtAttrGroup(BpmnModelUtil.extendAttributeGroupConverterToWF(node));
        }
        logger.debug(String.format("添加结果信息%s", item.toString()));
        result.add(item);
    }


    /**
     * Adds an error item. node may be null for errors that are not tied to a node, and then the
     * item has no node id or name.
     */
    public void addErrNodeResult(FlowElement node,String type,ILocaleString msg,String exceptionMsg) {
        IPreComputorRecordItem item = new PreComputorRecordItem();
        //设置流转状态
        item.setIsNormal(Boolean.FALSE);
        if(null != node ){
            item.setNodeId(node.getId());
            item.setNodeName(getNodeName(node));
        }
        item.setErrType(type);
        item.setErrMsg(msg);
        item.setExceptionMsg(exceptionMsg);
        item.setAssignee(Collections.emptyList());
        item.setNextNodeId(Collections.emptyList());
        logger.debug(String.format("添加结果信息%s", item.toString()));
        result.add(item);
    }


    /**
     * Same as addErrNodeResult but with level 1 set, used only for the loop tip in
     * startPrecomputation.
     */
    private void addErrNodeResultForLoop(FlowElement node,String type,ILocaleString msg,String exceptionMsg){
        IPreComputorRecordItem item = new PreComputorRecordItem();
        //设置流转状态
        item.setIsNormal(Boolean.FALSE);
        if(null != node){
            item.setNodeId(node.getId());
            item.setNodeName(getNodeName(node));
        }

        item.setErrType(type);
        item.setErrMsg(msg);
        item.setExceptionMsg(exceptionMsg);
        item.setAssignee(Collections.emptyList());
        item.setNextNodeId(Collections.emptyList());
        item.setLevel(1);
        logger.debug(String.format("添加结果信息%s", item.toString()));
        result.add(item);
    }

    /**
     * Prefers the localized name from the multi-language data and falls back to the node's own
     * name when that data cannot be loaded.
     */
    private ILocaleString getNodeName(FlowElement node){
        ILocaleString nodeName;
        if(resourceMultiLangData==null){
            resourceMultiLangData = getResourceMultiLangData();
        }
        if(resourceMultiLangData != null){
            String key = BpmnModelUtil.getActivityNameMultiKey(node.getId());
            nodeName = BpmnModelUtil.getMultiLangFieldValue(resourceMultiLangData,key,node.getName());
        }else {
            nodeName = WfUtils.getMultiLangValue(node.getName());
        }
        return nodeName;
    }

    private JSONObject getResourceMultiLangData(){
        JSONObject resourceMultiLangData = null;
        // Instance data is used when there is an instance id. Otherwise the data is read from the
        // resource of the process definition.
        if(WfUtils.isNotEmpty(procInstId)){
            resourceMultiLangData = BpmnModelUtil.getMultiLangDatas(procInstId);
        }else if(WfUtils.isNotEmpty(procDefId)){
            ProcessDefinitionEntity processDefinition = commandContext.getProcessDefinitionEntityManager().findById(procDefId,"resourceid");
            ResourceEntity resource = commandContext.getResourceEntityManager().findById(processDefinition.getResourceId());
            resourceMultiLangData = BpmnModelUtil.getMultiLangDatasFromResource(resource);
        }
        return resourceMultiLangData;
    }

    /**
     * 增加提示指示图
     * @param flowNode
     * @param info
     * @return
     */

    private ILocaleString formatTips(FlowNode flowNode,ILocaleString info){
        // Returns null for a missing node or id, so callers pass a null message to
        // addErrNodeResult in that case.
        if(null == flowNode  || WfUtils.isEmpty(flowNode.getId())){
            return null;
        }
        String key = BpmnModelUtil.getActivityNameMultiKey(flowNode.getId());
        ILocaleString tip = BpmnModelUtil.getMultiLangFieldValue(procInstId,key,flowNode.getName());
        String nodeNumber = flowNode.getNumber();
        // For each supported language the text becomes the localized node name, then the node
        // number in brackets, then the message text.
        for(Lang lang : WfUtils.getSupportLangs()){
            String langKey = lang.toString();
            tip.setItem(langKey,String.format("%s[%s]%s",tip.get(langKey),nodeNumber,info.get(langKey)));
        }
        return tip;
    }



}
