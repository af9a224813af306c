/*
 * Static helpers that build dynamically inserted workflow elements for a running process model:
 * user, audit, Yunzhijia, auto and call-activity tasks, terminate end events and sequence flows.
 * Each builder gets a default element from GraphCodecUtils with the config flag is_dynamic_node
 * set to true. Task builders first fill that config with the bill's entity id, name and number
 * through initBillInfo. Decision options are assembled from a consent option, an optional
 * reject-to-first-user-task option and an optional reject-to-given-node option. addFlowGraphicInfo
 * copies layout data for a dynamic process's elements from one model into another.
 */
package kd.bos.workflow.engine.impl.dynprocess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SelectNodesModel;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfConstanst;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;
import kd.bos.workflow.engine.impl.bpmn.parser.factory.ActivityBehaviorFactory;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

public class DynProcessProcessorUtil {
    /**
     * Builds the consent option and, when the main process has a first user task, a reject option
     * whose single reject target is that task. If getFirstUserTask returns null, the list holds
     * only the consent option and the partly built reject option is dropped.
     */
    private static List<DecisionOption> setDefaultDecisionOptions(BpmnModel bpmnModel) {
        List<DecisionOption> options = new ArrayList<>();
        options.add(getConsentOption());
        DecisionOption rejectOption = new DecisionOption();
        rejectOption.setId(BpmnDiffUtil.getListElementId("decisionOptions"));
        rejectOption.setNumber(WfConstanst.DECISION_NUMBER_REJECT);
        rejectOption.setAuditType("reject");
        SelectNodesModel snm = new SelectNodesModel();
        UserTask firstUserTask = BpmnModelUtil.getFirstUserTask(bpmnModel.getMainProcess());
        if (firstUserTask == null) {
            return options;
        } else {
            snm.setName(firstUserTask.getName());
            snm.setDocumentation("");
            snm.setItemId(firstUserTask.getId());
            List<SelectNodesModel> rejectOptions = new ArrayList<>();
            rejectOptions.add(snm);
            rejectOption.setRejectOptions(rejectOptions);
            options.add(rejectOption);
            return options;
        }
    }

    /**
     * Returns a new mutable list holding only a consent option, so callers may append to it or
     * renumber its first entry, as createBaseDynamicUserEvent does.
     */
    private static List<DecisionOption> setConsentDecisionOptions() {
        List<DecisionOption> options = new ArrayList<>();
        options.add(getConsentOption());
        return options;
    }

    /**
     * Consent option marked as the default decision with audit type approve; each call draws a new
     * id from BpmnDiffUtil for the decisionOptions list, so options never share an id.
     */
    private static DecisionOption getConsentOption() {
        DecisionOption decisionOption = new DecisionOption();
        decisionOption.setId(BpmnDiffUtil.getListElementId("decisionOptions"));
        decisionOption.setNumber(WfConstanst.DECISION_NUMBER_CONSENT);
        decisionOption.setDefaultDecision(true);
        decisionOption.setAuditType("approve");
        return decisionOption;
    }

    /**
     * Reject option numbered RejectToFlowNode, not the default, whose only reject target is the
     * given node (its name and id), letting the new task reject back to flowNode.
     */
    private static DecisionOption getRejectOption(BpmnModel bpmnModel, FlowNode flowNode) {
        DecisionOption decisionOption = new DecisionOption();
        decisionOption.setId(BpmnDiffUtil.getListElementId("decisionOptions"));
        decisionOption.setNumber("RejectToFlowNode");
        decisionOption.setDefaultDecision(false);
        decisionOption.setAuditType("reject");
        SelectNodesModel snm = new SelectNodesModel();
        List<SelectNodesModel> rejectOptions = new ArrayList<>();
        snm.setName(flowNode.getName());
        snm.setDocumentation("");
        snm.setItemId(flowNode.getId());
        rejectOptions.add(snm);
        decisionOption.setRejectOptions(rejectOptions);
        return decisionOption;
    }

    /**
     * Reads id and name from bos_formmeta for the execution's entity number and stores them, with
     * the number itself, in config. Every task builder below calls this before creating its
     * default element, so the config passed to GraphCodecUtils carries the bill's identity.
     */
    public static void initBillInfo(ExecutionEntity execution, Map<String, Object> config) {
        String entityNumber = execution.getEntityNumber();
        DynamicObject billInfo = BusinessDataServiceHelper.loadSingle("bos_formmeta", "id,name",
                new QFilter[]{new QFilter("number", "=", entityNumber)});
        config.put("entityId", billInfo.get("id"));
        config.put("entityName", billInfo.getLocaleString("name").getLocaleValue());
        config.put("entityNumber", entityNumber);
    }

    /**
     * Builds one person participant per user id, storing the id as its string value and drawing a
     * fresh element id for each entry. A null or empty list yields a model whose participant list
     * is left unset, and duplicate ids produce duplicate entries.
     */
    private static ParticipatantModel getParticipantModel(List<Long> userIds) {
        ParticipatantModel model = new ParticipatantModel();
        if (userIds != null && !userIds.isEmpty()) {
            List<ParticipantModelEntityImpl> list = new ArrayList<>(userIds.size());
            for (Long userId : userIds) {
                ParticipantModelEntityImpl participant = new ParticipantModelEntityImpl();
                participant.setType("person");
                participant.setValue(String.valueOf(userId));
                participant.setProperty("participant");
                participant.setId(Long.valueOf(BpmnDiffUtil.getListElementId("participant")));
                list.add(participant);
            }
            model.setParticipant(list);
        }
        return model;
    }

    /**
     * Creates a dynamic flow between two nodes of the main process, guarded by a rule that matches
     * only when the variable nextNodeId equals the target id. For example, to = "node_2" gives the
     * expression ${ nextNodeId == "node_2" }.
     */
    public static SequenceFlow createSequenceFlow(String from, String to, String name, BpmnModel bpmnModel,
        Process dynProcess) {
        Map<String, Object> config = new HashMap<>();
        config.put("is_dynamic_node", Boolean.TRUE);
        SequenceFlow flow = (SequenceFlow)GraphCodecUtils.getDefaultElement(SequenceFlow.class, bpmnModel, config);
        flow.setType("SequenceFlow");
        flow.setDynamic(true);
        flow.setName(name);
        flow.setSourceRef(from);
        Process mainProcess = bpmnModel.getMainProcess();
        // If either lookup returns null, the getOutgoingFlows or getIncomingFlows call below
        // throws NullPointerException, so both ids must name nodes already in the main process.
        FlowNode source = mainProcess.findFlowElementsOfTypeAndId(FlowNode.class, from, false);
        flow.setSourceFlowElement(source);
        flow.setTargetRef(to);
        FlowNode target = mainProcess.findFlowElementsOfTypeAndId(FlowNode.class, to, false);
        flow.setTargetFlowElement(target);
        // Links the flow into both endpoints so it is visible when traversing from either side.
        source.getOutgoingFlows().add(flow);
        target.getIncomingFlows().add(flow);
        // The textual expression and the structured entry (parameter nextNodeId, operation ==,
        // value to) are built from the same arguments, so the two forms stay in step.
        ConditionalRuleEntityImpl conditionalRule = new ConditionalRuleEntityImpl();
        conditionalRule.setElementid(flow.getId());
        conditionalRule.setType(ConditionalRuleType.sequenceFlow.toString());
        conditionalRule.setExpression(String.format("${ %s %s \"%s\" }", "nextNodeId", "==", to));
        List<ConditionalEntity> entryentity = new ArrayList<>();
        ConditionalEntity conditional = new ConditionalEntityImpl();
        conditional.setParamnumber("nextNodeId");
        conditional.setOperation("==");
        conditional.setValue(to);
        entryentity.add(conditional);
        conditionalRule.setEntryentity(entryentity);
        flow.setConditionalRule(conditionalRule);
        // Registers the flow in the main process and re-registers both endpoints in its element
        // map. It then also adds the flow to dynProcess, whose element list addFlowGraphicInfo
        // walks.
        mainProcess.addFlowElement(flow);
        mainProcess.addFlowElementToMap(source);
        mainProcess.addFlowElementToMap(target);
        dynProcess.addFlowElement(flow);
        return flow;
    }

    /**
     * Creates a terminate end event for the process's model type, marks it dynamic and gives it a
     * terminate-end behaviour. The event is not added to any process here.
     */
    public static EndEvent createEndEvent(BpmnModel bpmnModel) {
        Map<String, Object> config = new HashMap<>();
        config.put("is_dynamic_node", Boolean.TRUE);
        // The model type is derived from the main process's process type, so the default element
        // matches the kind of model being extended.
        String modelType = GraphCodecUtils.getModelTypeByProcessType(bpmnModel.getMainProcess().getProcessType());
        EndEvent endEvent =
                (EndEvent)GraphCodecUtils.getDefaultElement(modelType, "EndTerminateEvent", bpmnModel, config);
        endEvent.setDynamic(true);
        // The factory is reached through Context.getCommandContext(), so this must run inside an
        // active engine command.
        ActivityBehaviorFactory activityBehaviorFactory =
                Context.getCommandContext().getProcessEngineConfiguration().getActivityBehaviorFactory();
        endEvent.setBehavior(activityBehaviorFactory.createTerminateEndEventActivityBehavior(endEvent));
        return endEvent;
    }

    /**
     * Same wiring and registration as createSequenceFlow, but the flow is marked non-dynamic and
     * add-sign and carries no condition rule in place of the nextNodeId check.
     */
    public static SequenceFlow createStaticSequenceFlow(String from, String to, String name, BpmnModel bpmnModel,
        Process dynProcess) {
        Map<String, Object> config = new HashMap<>();
        config.put("is_dynamic_node", Boolean.TRUE);
        SequenceFlow flow = (SequenceFlow)GraphCodecUtils.getDefaultElement(SequenceFlow.class, bpmnModel, config);
        flow.setType("SequenceFlow");
        flow.setDynamic(false);
        flow.setAddSign(true);
        flow.setName(name);
        flow.setSourceRef(from);
        Process mainProcess = bpmnModel.getMainProcess();
        FlowNode source = mainProcess.findFlowElementsOfTypeAndId(FlowNode.class, from, false);
        flow.setSourceFlowElement(source);
        flow.setTargetRef(to);
        FlowNode target = mainProcess.findFlowElementsOfTypeAndId(FlowNode.class, to, false);
        flow.setTargetFlowElement(target);
        source.getOutgoingFlows().add(flow);
        target.getIncomingFlows().add(flow);
        flow.setConditionalRule(null);
        mainProcess.addFlowElement(flow);
        mainProcess.addFlowElementToMap(source);
        mainProcess.addFlowElementToMap(target);
        dynProcess.addFlowElement(flow);
        return flow;
    }

    /**
     * For each element of dynProcess, copies layout from newBpmnModel into dynBpmnModel. Sequence
     * flows take their entry from the flow location map, flow nodes from the location map, and
     * other element types are skipped. An id missing from the source map passes null on to the
     * target.
     */
    public static void addFlowGraphicInfo(BpmnModel newBpmnModel, BpmnModel dynBpmnModel, Process dynProcess) {
        for (FlowElement flowElement : dynProcess.getFlowElementList()) {
            if (flowElement instanceof SequenceFlow) {
                dynBpmnModel.addFlowGraphicInfoList(flowElement.getId(),
                        newBpmnModel.getFlowLocationMap().get(flowElement.getId()));
            } else if (flowElement instanceof FlowNode) {
                dynBpmnModel.addGraphicInfo(flowElement.getId(),
                        newBpmnModel.getLocationMap().get(flowElement.getId()));
            }
        }
    }

    /**
     * Creates a user task carrying the bill info and one person participant per user id. It has a
     * single decision option and no reject option.
     */
    public static UserTask createBaseDynamicUserEvent(ExecutionEntity execution, BpmnModel bpmnModel,
        List<Long> userIds) {
        Map<String, Object> config = new HashMap<>();
        config.put("is_dynamic_node", Boolean.TRUE);
        initBillInfo(execution, config);
        String modelType = GraphCodecUtils.getModelTypeByProcessType(bpmnModel.getMainProcess().getProcessType());
        UserTask userTask =
                (UserTask)GraphCodecUtils.getDefaultElement(modelType, "UserTask", bpmnModel, config);
        ParticipatantModel model = getParticipantModel(userIds);
        userTask.setParticipant(model);
        List<DecisionOption> decisionOptions = setConsentDecisionOptions();
        // The sole consent option is renumbered submit but stays the default decision with audit
        // type approve.
        decisionOptions.get(0).setNumber("submit");
        userTask.setDecisionOptions(decisionOptions);
        return userTask;
    }

    /**
     * Creates a non-dynamic audit task for users added at flowNode. Participant display settings
     * may come from addSignInfo's extProps, and its decision options depend on whether flowNode
     * has a boundary event.
     */
    public static AuditTask createBaseDynamicAuditEvent(ExecutionEntity execution, FlowNode flowNode,
        BpmnModel bpmnModel, List<Long> userIds, AddSignInfo addSignInfo) {
        Map<String, Object> config = new HashMap<>();
        config.put("is_dynamic_node", Boolean.TRUE);
        initBillInfo(execution, config);
        Process mainProcess = bpmnModel.getMainProcess();
        String modelType = GraphCodecUtils.getModelTypeByProcessType(mainProcess.getProcessType());
        AuditTask auditTask =
            (AuditTask)GraphCodecUtils.getDefaultElement(modelType, "AuditTask", bpmnModel, config);
        auditTask.setDynamic(false);
        ParticipatantModel model = getParticipantModel(userIds);
        // Display settings are applied only when both displaySetting and displayInfo are present,
        // and each only when it has the expected type (Boolean, String). The participant entry
        // must be a Map or the cast throws ClassCastException. After use it is removed from the
        // map returned by getExtProps.
        Map<String, Object> extProps = addSignInfo.getExtProps();
        if (extProps != null && extProps.get("participant") != null) {
            Map<String, Object> participant = (Map<String, Object>)extProps.get("participant");
            if (participant != null && participant.get("displaySetting") != null
                    && participant.get("displayInfo") != null) {
                Object displaySetting = participant.get("displaySetting");
                if (displaySetting instanceof Boolean) {
                    model.setDisplaySetting((Boolean)displaySetting);
                }
                Object displayInfo = participant.get("displayInfo");
                if (displayInfo instanceof String) {
                    model.setDisplayInfo(String.valueOf(displayInfo));
                }
                extProps.remove("participant");
            }
        }
        auditTask.setParticipant(model);
        // With a boundary event on flowNode, only consent is offered. Otherwise the task gets
        // consent plus reject-to-first-user-task, and for add-sign type addsignafter also a reject
        // back to flowNode.
        String boundaryEventId = mainProcess.getBoundaryEventId(flowNode.getId());
        if (WfUtils.isNotEmpty(boundaryEventId)) {
            auditTask.setDecisionOptions(setConsentDecisionOptions());
        } else {
            auditTask.setDecisionOptions(setDefaultDecisionOptions(bpmnModel));
            if ("addsignafter".equals(addSignInfo.getAddSignType())) {
                List<DecisionOption> options = auditTask.getDecisionOptions();
                options.add(getRejectOption(bpmnModel, flowNode));
            }
        }

        return auditTask;
    }

    /**
     * Builds a Yunzhijia task like createBaseDynamicAuditEvent, but stores businessModel and reads
     * no display settings from extProps.
     */
    public static YunzhijiaTask createBaseDynamicYunzhijiaEvent(ExecutionEntity execution, FlowNode flowNode,
        BpmnModel bpmnModel, List<Long> userIds, String businessModel, AddSignInfo addSignInfo) {
        Map<String, Object> config = new HashMap<>();
        config.put("is_dynamic_node", Boolean.TRUE);
        initBillInfo(execution, config);
        Process mainProcess = bpmnModel.getMainProcess();
        String modelType = GraphCodecUtils.getModelTypeByProcessType(mainProcess.getProcessType());
        YunzhijiaTask yunzhijiaTask =
            (YunzhijiaTask)GraphCodecUtils.getDefaultElement(modelType, "YunzhijiaTask", bpmnModel, config);
        yunzhijiaTask.setDynamic(false);
        yunzhijiaTask.setBusinessModel(businessModel);
        ParticipatantModel model = getParticipantModel(userIds);
        yunzhijiaTask.setParticipant(model);
        String boundaryEventId = mainProcess.getBoundaryEventId(flowNode.getId());
        if (WfUtils.isNotEmpty(boundaryEventId)) {
            yunzhijiaTask.setDecisionOptions(setConsentDecisionOptions());
        } else {
            yunzhijiaTask.setDecisionOptions(setDefaultDecisionOptions(bpmnModel));
            // The reject-to-flowNode option is added only for addsignafter when the Yunzhijia type
            // is not PASS_BY_ONE.
            if ("addsignafter".equals(addSignInfo.getAddSignType()) && !YunzhijiaTask.PASS_BY_ONE.equals(addSignInfo.getYzjType())) {
                List<DecisionOption> options = yunzhijiaTask.getDecisionOptions();
                options.add(getRejectOption(bpmnModel, flowNode));
            }
        }

        return yunzhijiaTask;
    }

    /**
     * Creates a non-dynamic flow with no condition rule and sets only its references to source and
     * target. Unlike createSequenceFlow, it adds nothing to the nodes' incoming or outgoing lists
     * and registers the flow in no process. Endpoint lookups that return null are stored as is.
     */
    public static SequenceFlow createBaseDynamicSequenceFlow(String from, String to, BpmnModel bpmnModel) {
        Map<String, Object> config = new HashMap<>();
        config.put("is_dynamic_node", Boolean.TRUE);
        SequenceFlow flow = (SequenceFlow)GraphCodecUtils.getDefaultElement(SequenceFlow.class, bpmnModel, config);
        flow.setType("SequenceFlow");
        flow.setDynamic(false);
        flow.setSourceRef(from);
        Process mainProcess = bpmnModel.getMainProcess();
        FlowNode source = mainProcess.findFlowElementsOfTypeAndId(FlowNode.class, from, false);
        flow.setSourceFlowElement(source);
        flow.setTargetRef(to);
        FlowNode target = mainProcess.findFlowElementsOfTypeAndId(FlowNode.class, to, false);
        flow.setTargetFlowElement(target);
        flow.setConditionalRule(null);
        return flow;
    }

    /**
     * Creates a non-dynamic auto task with bill info in its config; no participants or decision
     * options are set.
     */
    public static AutoTask createBaseDynamicAutoEvent(ExecutionEntity execution, BpmnModel bpmnModel) {
        Map<String, Object> config = new HashMap<>();
        config.put("is_dynamic_node", Boolean.TRUE);
        initBillInfo(execution, config);
        String modelType = GraphCodecUtils.getModelTypeByProcessType(bpmnModel.getMainProcess().getProcessType());
        AutoTask autoTask = (AutoTask)GraphCodecUtils.getDefaultElement(modelType, "AutoTask", bpmnModel, config);
        autoTask.setDynamic(false);
        return autoTask;
    }

    /**
     * Creates a non-dynamic call activity of the process's model type with bill info in its
     * default config; nothing beyond the dynamic flag is set afterwards.
     */
    public static CallActivity createBaseDynamicCallEvent(ExecutionEntity execution, FlowNode flowNode,
        BpmnModel bpmnModel, List<Long> userIds, AddSignInfo addSignInfo) {
        Map<String, Object> config = new HashMap<>();
        config.put("is_dynamic_node", Boolean.TRUE);
        initBillInfo(execution, config);
        Process mainProcess = bpmnModel.getMainProcess();
        String modelType = GraphCodecUtils.getModelTypeByProcessType(mainProcess.getProcessType());
        CallActivity callActivity =
            (CallActivity)GraphCodecUtils.getDefaultElement(modelType, "CallActivity", bpmnModel, config);
        callActivity.setDynamic(false);
        return callActivity;
    }
}
