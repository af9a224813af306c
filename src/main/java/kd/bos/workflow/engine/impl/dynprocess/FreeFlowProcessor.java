/*
 * Turns a free-flow JSON description into workflow elements inserted after an existing node, and
 * lays out merged dynamic process models on the canvas. createDynProcess parses the JSON, and
 * initProcess copies process-level settings into the dynamic process and into every per-language
 * model. parseFreeFlowElement then walks the nested nextNodes arrays depth first, building each
 * element, its default approval and reject wiring, and the sequence flows to its children or to
 * the insertion node's old successor. Every created element goes through handMulBpnmModel, which
 * adds it to the main model and the dynamic process, and adds a clone to each language model. The
 * mergeDynBpmnModel overloads fold a dynamic model back into a full one, rebuild node links, then
 * compute node and flow coordinates either level by level from the start event or by shifting
 * dynamic nodes below their sources.
 */
package kd.bos.workflow.engine.impl.dynprocess;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.workflow.bpmn.converter.BpmnJsonConverter;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.bpmn.model.Artifact;
import kd.bos.workflow.bpmn.model.BillExceptionOp;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.EventListener;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.GraphicInfo;
import kd.bos.workflow.bpmn.model.Lane;
import kd.bos.workflow.bpmn.model.Macro;
import kd.bos.workflow.bpmn.model.SelectNodesModel;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.ValuedDataObject;
import kd.bos.workflow.bpmn.model.Variable;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConstanst;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;

/**
 * Handles the free-flow kind of dynamic process. Both entry points change the BpmnModel objects
 * passed in, and the layout code stores its results in the model's graphic-info and flow-location
 * maps.
 */
public class FreeFlowProcessor extends DynProcessAbstractProcessor {

    protected static Log log = LogFactory.getLog(FreeFlowProcessor.class);

    /**
     * Key of the child array at the JSON root and inside each node. An absent or empty array marks
     * a leaf, which gets wired to the insertion node's old successor.
     */
    private static final String NEXTNODES = "nextNodes";

    /**
     * Key in an incoming-flow JSON entry that names the flow's source node id. It is rewritten for
     * first-level flows and checked before child-level flow properties are applied.
     */
    private static final String SOURCEREF = "sourceRef";

    @Override
    public SequenceFlow createDynProcess(ExecutionEntity execution, String flowNodeId, BpmnModel newBpmnModel, BpmnModel dynBpmnModel, kd.bos.workflow.bpmn.model.Process dynProcess, Map<String, BpmnModel> mulBpmnModel,
                                         Map<String, Object> params) {
        // The JSON text must be present in params. A missing value fails at getBytes inside the
        // try block and is reported as a parse failure below.
        String freeFlowModelJson = (String) params.get(VariableConstants.FREEFLOWMODELSTR);
        // Plugin-sourced models skip the process-level settings, the default approval node and the
        // default reject option, and their first-level nodes are always linked straight from the
        // insertion node.
        boolean isFromPlugin = VariableConstants.FREEFLOWSOURCE_PLUGIN.equals(params.get(VariableConstants.FREEFLOWSOURCE));
        BpmnJsonConverter converter = new BpmnJsonConverter();
        try {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(freeFlowModelJson.getBytes(StandardCharsets.UTF_8));
            ObjectNode modelNode = (ObjectNode) new ObjectMapper().readTree(inputStream);
            initProcess(modelNode, dynBpmnModel, dynProcess, mulBpmnModel, converter, isFromPlugin, newBpmnModel);
            // Root-level nodes are the direct successors of the node looked up by flowNodeId. The
            // true flag marks them as the first level, the only level that can get the default
            // approval node and the direct link from flowNode.
            ArrayNode nextNodes = (ArrayNode) modelNode.get(NEXTNODES);
            FlowNode flowNode = (FlowNode) newBpmnModel.getFlowElement(flowNodeId);
            parseFreeFlowElement(execution, newBpmnModel, dynProcess, converter, nextNodes, flowNode, true, mulBpmnModel, false, isFromPlugin);
        } catch (Exception e) {
            // Any failure is logged with its stack trace and rethrown as a WFException carrying
            // the parse error code. This includes failed casts on unexpected JSON shapes and the
            // WFException thrown for an unknown element type.
            log.error(String.format("convert freeFlowJsonError,exception is {%s}", WfUtils.getExceptionStacktrace(e)), e);
            throw new WFException(e, WFErrorCode.parseFreeFlowProcessError(), e.getMessage());
        }

        // Only plugin callers get the resulting flows back, and they get them through params,
        // since this method itself always returns null.
        if(isFromPlugin){
            getResultSequenceFlow(flowNodeId, dynProcess, params);
        }

        return null;
    }

    /**
     * 查找流程干预节点之后所有的流转线，结果缓存到Map中
     * @param flowNodeId
     * @param dynProcess
     * @param params
     */
    private void getResultSequenceFlow(String flowNodeId, kd.bos.workflow.bpmn.model.Process dynProcess, Map<String, Object> params){
        // Collects every sequence flow in the dynamic process whose sourceRef equals the insertion
        // node id and stores the list in params under sequenceFlows. With a null or empty element
        // list nothing is stored and the key stays absent. With elements but no matching flows, an
        // empty list is stored.
        List<FlowElement> flowElementList = dynProcess.getFlowElementList();
        if (CollectionUtil.isNotEmpty(flowElementList)) {
            List<SequenceFlow> sequenceFlows = new ArrayList<>();
            for (FlowElement flowElement : flowElementList) {
                // flowNodeId.equals is called on the id, so flows whose sourceRef is null simply
                // fail the test.
                if (flowElement instanceof SequenceFlow && flowNodeId.equals(((SequenceFlow) flowElement).getSourceRef())) {
                    sequenceFlows.add((SequenceFlow) flowElement);
                }
            }
            params.put("sequenceFlows", sequenceFlows);
        }
    }


    /**
     * 解析自由流程的节点，生成对应的流程元素及流转线
     * @param execution
     * @param newBpmnModel
     * @param dynProcess
     * @param converter
     * @param nextNodes
     * @param flowNode
     * @param isFirstNode
     * @param mulBpmnModel
     * @param addDefaultRejectNode 是否需要添加默认驳回（兼容没有审核节点的情况下默认会提交到第一个节点）
     * @param isFromPlugin
     */
    private void parseFreeFlowElement(ExecutionEntity execution, BpmnModel newBpmnModel, kd.bos.workflow.bpmn.model.Process dynProcess, BpmnJsonConverter converter,
                                      ArrayNode nextNodes, FlowNode flowNode, boolean isFirstNode, Map<String, BpmnModel> mulBpmnModel, boolean addDefaultRejectNode, boolean isFromPlugin) {
        // tmp is reassigned for every node and is only used to detach and reattach the incomings
        // field around the converter call.
        ObjectNode tmp = null;
        // Nodes are handled in array order. Each one is fully built, including its whole subtree,
        // before its next sibling, so a later sibling sees the elements created under earlier
        // ones.
        for (JsonNode shapeNode : nextNodes) {
            String elemType = shapeNode.get("type").asText();
            String id = shapeNode.get("id").asText();
            // An id already in the model is skipped, so a node listed under several parents is
            // built only once. Each parent still gets its own flow to it, created in
            // createNeedSequenceAndNode.
            if (newBpmnModel.getFlowElement(id) != null) {
                continue;
            }
            // createBaseDynamicElement returns a default element for the type. The null check
            // covers types the graph codec yields nothing for.
            FlowElement flowElement = createBaseDynamicElement(elemType, id, execution, newBpmnModel);
            if (flowElement == null) {
                log.error(String.format("convert freeFlowJsonError,exception is {%s}", elemType));
                throw new WFException(WFErrorCode.parseFreeFlowProcessError());
            }
            tmp = (ObjectNode) shapeNode;
            JsonNode incomings = shapeNode.get("incomings");
            // The incomings field is hidden from the converter while it maps the node's properties
            // onto the element. It is then restored, because createNeedSequenceAndNode reads it
            // afterwards to fill in the incoming flows.
            tmp.remove("incomings");
            converter.parseFreeFlowJsonNode(elemType, shapeNode, flowElement, dynProcess);
            tmp.put("incomings", incomings);
            // Only first-level, non-plugin nodes that are not approval nodes trigger this. Once
            // set, the reject flag is passed down the recursion, so every descendant UserTask also
            // gets a reject path to the first approval node.
            if (isFirstNode && !isFromPlugin && !"UserTask".equals(elemType)) {
                // 如果第一个节点不是是审批节点，则生成一个默认审核节点
                addDefaultRejectNode = true;
                // Several non-approval first-level nodes share one default approval node, because
                // createUserTaskAndSequences reuses any UserTask already in the main process.
                createUserTaskAndSequences(execution, newBpmnModel, dynProcess, flowNode, mulBpmnModel, flowElement);
            }
            if (addDefaultRejectNode) {
                //添加一个默认的驳回节点
                addDefaultRejectNode(newBpmnModel, flowElement);
            }
            // The element is added to the main model, the dynamic process and each language model
            // before its own flows are created. addDefaultRejectNode has already run, so the
            // language clones are taken after the reject option is in place.
            handMulBpnmModel(shapeNode, flowElement, newBpmnModel, dynProcess, mulBpmnModel);
            createNeedSequenceAndNode(shapeNode, flowElement, dynProcess, newBpmnModel, flowNode, isFirstNode, mulBpmnModel, isFromPlugin);
            ArrayNode nextNextNodes = (ArrayNode) shapeNode.get(NEXTNODES);
            // Recursion passes isFirstNode and isFromPlugin as false, so only the root level is
            // linked to the insertion node. Deeper nodes are linked by their parent's loop in
            // createNeedSequenceAndNode.
            if (nextNextNodes != null && nextNextNodes.size() > 0) {
                parseFreeFlowElement(execution, newBpmnModel, dynProcess, converter, nextNextNodes, flowNode, false, mulBpmnModel, addDefaultRejectNode, false);
            }
        }
    }

    /**
     * 添加一个默认驳回节点
     * @param newBpmnModel
     * @param flowElement
     */
    private void addDefaultRejectNode(BpmnModel newBpmnModel, FlowElement flowElement) {
        // Only UserTask elements get a reject path. Its target is the first UserTask in the main
        // process list; the index is size minus size, which is always 0. The list must therefore
        // hold at least one UserTask when this runs.
        if (flowElement instanceof UserTask) {
            List<UserTask> elements = newBpmnModel.getMainProcess().findFlowElementsOfType(UserTask.class);
            UserTask firstUserTask = elements.get(elements.size() - elements.size());
            List<DecisionOption> decisionOptions = ((UserTask) flowElement).getDecisionOptions();
            // This one generated id is used for whichever new reject option is created below.
            String listElementId = BpmnDiffUtil.getListElementId("decisionOptions");
            //没有同意和不同意，只有一个驳回
            if (decisionOptions == null || decisionOptions.isEmpty()) {
                List<DecisionOption> options = new ArrayList<>();
                DecisionOption rejectOption = new DecisionOption();
                rejectOption.setId(listElementId);
                rejectOption.setNumber(WfConstanst.DECISION_NUMBER_REJECT);
                rejectOption.setAuditType("reject");
                SelectNodesModel snm = new SelectNodesModel();
                snm.setName(firstUserTask.getName());
                snm.setDocumentation("");
                snm.setItemId(firstUserTask.getId());
                List<SelectNodesModel> rejectOptions = new ArrayList<>();
                rejectOptions.add(snm);
                rejectOption.setRejectOptions(rejectOptions);
                options.add(rejectOption);
                ((UserTask) flowElement).setDecisionOptions(options);
            } else {
                //有多个审批
                boolean isContainRejectNode = false;
                // Every existing reject option gets the first approval node appended to its reject
                // targets. Targets are not compared, so calling this again on the same task
                // appends the node again.
                for (DecisionOption decisionOption : decisionOptions) {
                    if (decisionOption.getAuditType() != null && decisionOption.getAuditType().equals("reject")) {
                        List<SelectNodesModel> rejectOptions = decisionOption.getRejectOptions();
                        SelectNodesModel selectNodesModel = new SelectNodesModel();
                        selectNodesModel.setItemId(firstUserTask.getId());
                        selectNodesModel.setName(firstUserTask.getName());
                        rejectOptions.add(selectNodesModel);
                        isContainRejectNode = true;
                    }
                }
                // If options exist but none is a reject option, a new one is appended alongside
                // them, built the same way as in the empty case.
                if (!isContainRejectNode) {
                    DecisionOption rejectOption = new DecisionOption();
                    rejectOption.setId(listElementId);
                    rejectOption.setNumber(WfConstanst.DECISION_NUMBER_REJECT);
                    rejectOption.setAuditType("reject");
                    SelectNodesModel snm = new SelectNodesModel();
                    snm.setName(firstUserTask.getName());
                    snm.setDocumentation("");
                    snm.setItemId(firstUserTask.getId());
                    List<SelectNodesModel> rejectOptions = new ArrayList<>();
                    rejectOptions.add(snm);
                    rejectOption.setRejectOptions(rejectOptions);
                    decisionOptions.add(rejectOption);
                }
            }
        }
    }

    /**
     * 创建审批节点
     * @param execution
     * @param newBpmnModel
     * @param dynProcess
     * @param flowNode
     * @param mulBpmnModel
     * @param flowElement
     */
    private void createUserTaskAndSequences(ExecutionEntity execution, BpmnModel newBpmnModel, kd.bos.workflow.bpmn.model.Process dynProcess, FlowNode flowNode, Map<String, BpmnModel> mulBpmnModel, FlowElement flowElement) {
        // getUserTask searches the whole main process. So when the original model already has an
        // approval node, the new element is linked from that existing task, and no default task
        // and no flow from flowNode are created.
        FlowElement userTask = getUserTask(newBpmnModel);
        if (userTask == null) {
            // With no UserTask anywhere, a default one is created and assigned to the current
            // request's user. For example, insertion node A and free node X give a new task T plus
            // the flows A to T and T to X.
            List<Long> userIds = new ArrayList<>();
            userIds.add(Long.valueOf(RequestContext.get().getUserId()));
            userTask = DynProcessProcessorUtil.createBaseDynamicUserEvent(execution, newBpmnModel, userIds);
            // The default task gets the built-in default approval name in each language model, not
            // a name from the JSON.
            handUserTaskMulBpnmModel(userTask, newBpmnModel, dynProcess, mulBpmnModel);
            SequenceFlow sequenceFlow1 = DynProcessProcessorUtil.createBaseDynamicSequenceFlow(flowNode.getId(), userTask.getId(), newBpmnModel);
            handMulBpnmModel(null, sequenceFlow1, newBpmnModel, dynProcess, mulBpmnModel);
        }
        // This flow is created even when an existing task was found, so that task gains an extra
        // outgoing flow to the new element.
        SequenceFlow sequenceFlow2 = DynProcessProcessorUtil.createBaseDynamicSequenceFlow(userTask.getId(), flowElement.getId(), newBpmnModel);
        handMulBpnmModel(null, sequenceFlow2, newBpmnModel, dynProcess, mulBpmnModel);
    }

    /**
     * 将节点加入各语言的模型并设置多语言名称
     * @param shapeNode 自由流程中的节点
     * @param flowElement 待转换的节点
     * @param newBpmnModel 当前的流程模型
     * @param dynProcess
     * @param mulBpmnModel 多语言模型
     */
    private void handMulBpnmModel(JsonNode shapeNode, FlowElement flowElement, BpmnModel newBpmnModel, kd.bos.workflow.bpmn.model.Process dynProcess, Map<String, BpmnModel> mulBpmnModel) {
        // Every supported language needs an entry in mulBpmnModel. The clone is taken at the start
        // of each pass, so a language with no JSON name inherits whatever name the master element
        // has at that moment. That may already be the localeLang name set in an earlier pass.
        for (Lang lang : WfUtils.getSupportLangs()) {
            String key = lang.name();
            FlowElement element = flowElement.clone();
            // A null shapeNode is used for flows and other elements with no localized text, so the
            // clone is added unchanged.
            if (shapeNode == null) {
                mulBpmnModel.get(key).getMainProcess().addFlowElement(element);
            } else {
                // 加入节点名称的国际化
                JsonNode nodeName = shapeNode.get("name");
                if (nodeName != null) {
                    JsonNode value = nodeName.get(key);
                    if (localeLang.equals(key) && value != null) {
                        flowElement.setName(value.asText());
                    }
                    if (value != null) {
                        element.setName(value.asText());
                    }
                }
                //设置按钮title的国际化
                if (flowElement instanceof UserTask) {
                    // Option names are matched by position. The element's decision options must
                    // therefore be in the same order as the JSON array, and there must be at least
                    // as many of them.
                    ArrayNode decisionOptions = (ArrayNode) shapeNode.get("decisionOptions");
                    if (decisionOptions != null && decisionOptions.size() > 0) {
                        for (int i = 0; i < decisionOptions.size(); i++) {
                            JsonNode decisionOptionName = decisionOptions.get(i).get("name");
                            if (decisionOptionName != null) {
                                JsonNode value = decisionOptionName.get(key);
                                if (localeLang.equals(key) && value != null) {
                                    ((UserTask) flowElement).getDecisionOptions().get(i).setName(value.asText());
                                }
                                if (value != null) {
                                    ((UserTask) element).getDecisionOptions().get(i).setName(value.asText());
                                }
                            }
                        }
                    }
                    //自动审批意见的国际化
                    JsonNode autoAudit = shapeNode.get("autoAudit");
                    if (autoAudit != null) {
                        JsonNode autoOpinionWhenMatch = autoAudit.get("autoOpinionWhenMatch");
                        if (autoOpinionWhenMatch != null) {
                            JsonNode value = autoOpinionWhenMatch.get(key);
                            if (localeLang.equals(key) && value != null) {
                                ((UserTask) flowElement).getAutoAudit().setAutoOpinionWhenMatch(value.asText());
                            }
                            if (value != null) {
                                ((UserTask) element).getAutoAudit().setAutoOpinionWhenMatch(value.asText());
                            }
                        }
                        JsonNode processHandler = autoAudit.get("processHandler");
                        if (processHandler != null) {
                            JsonNode value = processHandler.get(key);
                            if (localeLang.equals(key) && value != null) {
                                ((UserTask) flowElement).getAutoAudit().setProcessHandler(value.asText());
                            }
                            if (value != null) {
                                ((UserTask) element).getAutoAudit().setProcessHandler(value.asText());
                            }
                        }
                    }
                }
                mulBpmnModel.get(key).getMainProcess().addFlowElement(element);
            }
        }
        // The master element itself, not a clone, is what goes into the main model and the dynamic
        // process, and only after every language pass.
        newBpmnModel.getMainProcess().addFlowElement(flowElement);
        dynProcess.addFlowElement(flowElement);
    }

    /**
     * 将默认审批节点加入各语言的模型及流程中
     * @param userTask
     * @param newBpmnModel
     * @param dynProcess
     * @param mulBpmnModel
     */
    private void handUserTaskMulBpnmModel(FlowElement userTask, BpmnModel newBpmnModel, kd.bos.workflow.bpmn.model.Process dynProcess, Map<String, BpmnModel> mulBpmnModel) {
        // Same registration as handMulBpnmModel, but the names come from the built-in default
        // approval names. A language without an entry keeps the cloned name.
        for (Lang lang : WfUtils.getSupportLangs()) {
            String key = lang.name();
            FlowElement userTaskNew = userTask.clone();
            String name = WFMultiLangConstants.getUserTaskName().get(key);
            if (localeLang.equals(key) && name != null) {
                userTask.setName(name);
            }
            if (name != null) {
                userTaskNew.setName(name);
            }
            mulBpmnModel.get(key).getMainProcess().addFlowElement(userTaskNew);
        }
        newBpmnModel.getMainProcess().addFlowElement(userTask);
        dynProcess.addFlowElement(userTask);
    }


    /**
     * 创建节点的流转线
     * @param shapeNode nextNodes构造的flowElement节点
     * @param flowElement 待生成流转线的节点
     * @param dynProcess
     * @param newBpmnModel
     * @param flowNode 自由流程修改节点
     * @param isFirstNode
     * @param mulBpmnModel
     * @param isFromPlugin
     */
    private void createNeedSequenceAndNode(JsonNode shapeNode, FlowElement flowElement, kd.bos.workflow.bpmn.model.Process dynProcess, BpmnModel newBpmnModel,
                                           FlowNode flowNode, boolean isFirstNode, Map<String, BpmnModel> mulBpmnModel, boolean isFromPlugin) {
        // Operator precedence makes this (first level and UserTask) or plugin. Non-approval
        // first-level nodes are linked through the default approval node by
        // createUserTaskAndSequences instead.
        if (isFirstNode && "UserTask".equals(flowElement.getType()) || isFromPlugin) {
            // 如果第一个节点是审批节点或者自由流程插件，则直接生成第一个节点的流转线
            SequenceFlow sequenceFlow = DynProcessProcessorUtil.createBaseDynamicSequenceFlow(flowNode.getId(), flowElement.getId(), newBpmnModel);
            // The incomings object is keyed by the node's own id. Its entry supplies this flow's
            // properties, with sourceRef forced to the insertion node and elementid removed before
            // the converter maps it.
            JsonNode incomings = shapeNode.get("incomings");
            if (incomings != null && incomings.size() > 0) {
                JsonNode sequenceJsonNode = incomings.get(flowElement.getId());
                ObjectNode objectNode = (ObjectNode) sequenceJsonNode;
                objectNode.put(SOURCEREF, sequenceFlow.getSourceRef());
                objectNode.remove("elementid");
                BpmnJsonConverter converter = new BpmnJsonConverter();
                converter.parseFreeFlowJsonNode("SequenceFlow", objectNode, sequenceFlow, dynProcess);
            }
            handMulBpnmModel(null, sequenceFlow, newBpmnModel, dynProcess, mulBpmnModel);
        }
        // A node without children is a leaf and must reconnect to the node that followed the
        // insertion point. Otherwise it gets one flow per child.
        ArrayNode nextNodes = (ArrayNode) shapeNode.get(NEXTNODES);
        if (nextNodes == null || nextNodes.size() == 0) {
            // The end element is the target of the insertion node's first outgoing flow. When the
            // insertion node has no outgoing flow, this is null and the leaf is left without an
            // outgoing flow.
            FlowElement endElement = getEndElement(newBpmnModel, flowNode);
            if (endElement != null) {
                // Example: original flow A to E, with free nodes A to X and X to Y. Leaf Y finds
                // E's first incoming flow A to E, whose source is the insertion node, so that flow
                // is repointed to become Y to E. A second leaf Z then sees Y to E and gets a new
                // flow Z to E.
                SequenceFlow flow = ((FlowNode) endElement).getIncomingFlows().get(0);
                if (flowNode.getId().equals(flow.getSourceRef())) {
                    //更新线路关联的源节点
                    flow.setSourceRef(flowElement.getId());
                    flow.setSourceFlowElement(flowElement);
                    // The repointed existing flow is registered again, so the language models and
                    // the dynamic process receive it with its new source.
                    handMulBpnmModel(null, flow, newBpmnModel, dynProcess, mulBpmnModel);
                } else {
                    SequenceFlow newSequenceFlow = DynProcessProcessorUtil.createBaseDynamicSequenceFlow(flowElement.getId(), endElement.getId(), newBpmnModel);
                    handMulBpnmModel(null, newSequenceFlow, newBpmnModel, dynProcess, mulBpmnModel);
                }
            }
        } else {
            BpmnJsonConverter bpmnJsonConverter = new BpmnJsonConverter();
            // A flow is created for every child, even one already built through another parent, so
            // a joining node receives one incoming flow per parent.
            for (JsonNode nextShapeNode : nextNodes) {
                String nextNodeId = nextShapeNode.get("id").asText();
                SequenceFlow sequenceFlow = DynProcessProcessorUtil.createBaseDynamicSequenceFlow(flowElement.getId(), nextShapeNode.get("id").asText(), newBpmnModel);
                JsonNode incomings = nextShapeNode.get("incomings");
                if (incomings != null && incomings.size() > 0) {
                    JsonNode sequenceJsonNode = incomings.get(nextNodeId);
                    // Child flow properties are applied only when the entry's sourceRef names this
                    // parent. This way a joining node's entry fills in only the flow from the
                    // parent it was written for.
                    if (sequenceJsonNode != null && sequenceJsonNode.get(SOURCEREF) != null && sequenceJsonNode.get(SOURCEREF).asText().equals(flowElement.getId())) {
                        ObjectNode objectNode = (ObjectNode) sequenceJsonNode;
                        objectNode.remove("elementid");
                        bpmnJsonConverter.parseFreeFlowJsonNode("SequenceFlow", objectNode, sequenceFlow, dynProcess);
                    }
                }
                handMulBpnmModel(null, sequenceFlow, newBpmnModel, dynProcess, mulBpmnModel);
            }

        }
    }

    /**
     * Returns the element targeted by the node's first outgoing flow and ignores any others.
     * Returns null when there are no outgoing flows.
     */
    private FlowElement getEndElement(BpmnModel newBpmnModel, FlowNode flowNode) {
        List<SequenceFlow> outgoingFlows = flowNode.getOutgoingFlows();
        if (CollectionUtil.isNotEmpty(outgoingFlows)) {
            return newBpmnModel.getFlowElement(outgoingFlows.get(0).getTargetRef());
        }
        return null;
    }

    /**
     * Returns the first element of type UserTask in main-process list order, or null. The type
     * string must match exactly.
     */
    private FlowElement getUserTask(BpmnModel newBpmnModel) {
        List<FlowElement> flowElementList = newBpmnModel.getMainProcess().getFlowElementList();
        for (FlowElement flowElement : flowElementList) {
            if ("UserTask".equals(flowElement.getType())) {
                return flowElement;
            }
        }
        return null;
    }


    /**
     * Builds a default element through the graph codec, with a config that flags it as a dynamic
     * node and carries the JSON id as itemId, plus bill info from the execution. The model type
     * comes from the process type, except for the three SSC element types, which always use
     * SSCModel.
     */
    private FlowElement createBaseDynamicElement(String elemType, String itemId, ExecutionEntity execution, BpmnModel bpmnModel) {
        FlowElement flowElement = null;
        Map<String, Object> config = new HashMap<>();
        config.put("is_dynamic_node", Boolean.TRUE);
        config.put("itemId", itemId);
        String modelType = GraphCodecUtils.getModelTypeByProcessType(bpmnModel.getMainProcess().getProcessType());
        if ("SSCApprove".equals(elemType) || "SSCImageUpload".equals(elemType) || "SSCImageUploadNew".equals(elemType)) {
            modelType = "SSCModel";
        }
        DynProcessProcessorUtil.initBillInfo(execution, config);
        flowElement = (FlowElement) GraphCodecUtils.getDefaultElement(modelType, elemType, bpmnModel, config);
        // The element's own dynamic flag is set to false after creation, independently of the
        // is_dynamic_node config entry.
        flowElement.setDynamic(false);
        return flowElement;
    }

    /**
     * 初始化流程的信息
     * @param modelNode 自由流程模型的JSON
     * @param dynBpmnModel 动态流程模型
     * @param dynProcess
     * @param mulBpmnModel
     * @param converter
     * @param isFromPlugin
     * @param newBpmnModel
     */
    private void initProcess(ObjectNode modelNode, BpmnModel dynBpmnModel, kd.bos.workflow.bpmn.model.Process dynProcess, Map<String, BpmnModel> mulBpmnModel, BpmnJsonConverter converter, boolean isFromPlugin, BpmnModel newBpmnModel) {
        // Plugin models leave the dynamic process settings as they are and only get bill names.
        // Other models have their top-level JSON mapped onto the process by the converter.
        if (!isFromPlugin) {
            JsonNode extProps = modelNode.get("extProps");
            if (extProps != null) {
                // Only the first extProps entry is lifted to the top level. Any further entries
                // are not copied.
                Iterator<Map.Entry<String, JsonNode>> fields = extProps.fields();
                if (fields.hasNext()) {
                    Map.Entry<String, JsonNode> field = fields.next();
                    modelNode.put(field.getKey(), field.getValue());
                }
            }
            // The node is stored under properties pointing at itself, so looking up properties on
            // the node returns the node with all its top-level fields, including the lifted
            // extProps entry.
            modelNode.put("properties", modelNode);
            converter.initProcessInfo(dynBpmnModel, modelNode, dynProcess);
        }
        //单独设置各语言的单据名称
        JsonNode entraBillName = modelNode.get("entraBillName");
        // entraBillName is an object keyed by language. The dynamic process takes the localeLang
        // entry.
        if (entraBillName != null && entraBillName.get(localeLang) != null) {
            dynProcess.setEntraBillName(entraBillName.get(localeLang).asText());
        }
        // Each language model gets its own clone of the dynamic process, taken after the
        // process-level settings are applied, with that language's bill name when one is present.
        for (Map.Entry<String, BpmnModel> entry : mulBpmnModel.entrySet()) {
            String key = entry.getKey();
            kd.bos.workflow.bpmn.model.Process process = dynProcess.clone();
            if (entraBillName != null && entraBillName.get(key) != null) {
                process.setEntraBillName(entraBillName.get(key).asText());
            }
            entry.getValue().addProcess(process);
        }
    }


    /**
     * 流程排版
     * @param newBpmnModel
     * @param content
     */
    @Override
    public void mergeDynBpmnModel(BpmnModel newBpmnModel, String content) {
        // A null content leaves the model untouched, and so does content for which
        // ProcessDefinitionUtil yields a null model.
        if (content != null) {
            try (TraceSpan ts = Tracer.create("ProcessDefinitionUtil", "mergeBpmnModel")) {
                ts.addTag("content", content);
                BpmnModel dynBpmnModel = ProcessDefinitionUtil.getBpmnModel(content);
                if (dynBpmnModel != null) {
                    kd.bos.workflow.bpmn.model.Process newProcess = newBpmnModel.getMainProcess();
                    kd.bos.workflow.bpmn.model.Process dynProcess = dynBpmnModel.getMainProcess();
                    // isFromAddress marks a process built from the free-flow template, which gets
                    // a full relayout from the start event. Other processes keep their layout, and
                    // only the dynamic nodes are shifted.
                    boolean isFromAddress = VariableConstants.FREEFLOWTPLNUMBER.equals(newProcess.getNumber());
                    // The dynamic process takes the main process id before merging.
                    dynProcess.setId(newProcess.getId());
                    mergeProcessInfo(newProcess, dynProcess, isFromAddress);
                    mergeFlowElementInfo(newBpmnModel, dynBpmnModel, newProcess, dynProcess);
                    BpmnJsonConverter converter = new BpmnJsonConverter();
                    // The incoming and outgoing flow lists are rebuilt from the merged elements.
                    // The layout code below relies on them when it walks getOutgoingFlows and
                    // getIncomingFlows.
                    converter.rebuildFlowNodeSequenceRelation(newProcess, newProcess.getFlowElements());
                    if (isFromAddress) {
                        //创建的流程
                        initDynFlowElementsLevels(newBpmnModel, newProcess);
                        // Both arguments are the full model here, so every merge point's incoming
                        // flows are rerouted, not only those touched by the dynamic model.
                        initDynFlowSequencePosition(newBpmnModel, newBpmnModel);
                    } else {
                        //调整动态节点和流转线的位置
                        adjustFlowElementPosition(dynProcess, newBpmnModel);
                        initDynFlowSequencePosition(dynBpmnModel, newBpmnModel);
                    }
                }
            }
        }
    }

    /**
     * 流程排版
     * @param newBpmnModel
     * @param dynBpmnModel
     */
    public void mergeDynBpmnModel(BpmnModel newBpmnModel, BpmnModel dynBpmnModel) {
        // Same merge as the content overload without the template check, followed by a level-based
        // layout. Each node's level is its longest path from the start event, the widest level is
        // laid out in one row, and the other levels are centred above or below it.
        try (TraceSpan ts = Tracer.create("ProcessDefinitionUtil", "mergeBpmnModel")) {
            if (dynBpmnModel != null) {
                kd.bos.workflow.bpmn.model.Process newProcess = newBpmnModel.getMainProcess();
                kd.bos.workflow.bpmn.model.Process dynProcess = dynBpmnModel.getMainProcess();
                dynProcess.setId(newProcess.getId());
                mergeProcessInfo(newProcess, dynProcess, false);
                mergeFlowElementInfo(newBpmnModel, dynBpmnModel, newProcess, dynProcess);
                BpmnJsonConverter converter = new BpmnJsonConverter();
                converter.rebuildFlowNodeSequenceRelation(newProcess, newProcess.getFlowElements());
                // 按层级计算节点和流转线的位置
                Map<FlowNode, Integer> convertProcessHierarchyNodeMap = new HashMap<>();
                // convertProcessHierarchyNodeMap is filled as node to level, and the returned map
                // is its inverse, level to nodes.
                Map<Integer, Set<FlowNode>> processHierarchyNodeMap = getProcessHierarchyNodeMap(newProcess, convertProcessHierarchyNodeMap);
                initDynFlowElementsPositionNew(newBpmnModel, newProcess, processHierarchyNodeMap, convertProcessHierarchyNodeMap);
                initDynFlowSequencePositionNew(newBpmnModel, newBpmnModel, processHierarchyNodeMap, convertProcessHierarchyNodeMap);
            }
        }
    }

    /**
     * 获得模型中层次节点的hashMap
     * <key, value> = <层级, 此层级的节点集合>
     * @param newProcess
     * @param convertProcessHierarchyNodeMap
     * @return
     */
    private Map<Integer, Set<FlowNode>> getProcessHierarchyNodeMap(kd.bos.workflow.bpmn.model.Process newProcess, Map<FlowNode, Integer> convertProcessHierarchyNodeMap) {
        // Levels are numbered from 1 at the start event and have no gaps, because each node's
        // final level is one more than that of the predecessor on its longest path.
        FlowNode startNode = getStartNode(newProcess);
        convertProcessHierarchyNodeMap.putAll(getHierarchyNodesMap(startNode));
        Set<Map.Entry<FlowNode, Integer>> convertProcessHierarchyNodeEntrySet = convertProcessHierarchyNodeMap.entrySet();
        // 实际存储
        Map<Integer, Set<FlowNode>> processHierarchyNodeMap = new HashMap<>(convertProcessHierarchyNodeEntrySet.size());//<key, value> = <层级, 此层级的节点集合>
        for (Map.Entry<FlowNode, Integer> convertProcessHierarchyNode : convertProcessHierarchyNodeEntrySet){
            Integer key = convertProcessHierarchyNode.getValue();//层次
            FlowNode value = convertProcessHierarchyNode.getKey();//此层次的节点对象
            // Example: the entries S=1, A=2, B=2, E=3 invert to 1={S}, 2={A,B}, 3={E}.
            Set<FlowNode> flowNodeSet = processHierarchyNodeMap.get(key) == null ? new HashSet<>() : processHierarchyNodeMap.get(key);
            flowNodeSet.add(value);
            processHierarchyNodeMap.put(key, flowNodeSet);
        }
        return processHierarchyNodeMap;
    }

    /**
     * 排版节点的XY坐标
     * @param newBpmnModel
     * @param newProcess
     * @param processHierarchyNodeMap
     * @param convertProcessHierarchyNodeMap
     */
    private void initDynFlowElementsPositionNew(BpmnModel newBpmnModel, kd.bos.workflow.bpmn.model.Process newProcess, Map<Integer, Set<FlowNode>> processHierarchyNodeMap, Map<FlowNode, Integer> convertProcessHierarchyNodeMap) {
        // The strict greater-than keeps the first level seen among equally wide ones. In a process
        // where every level has one node, that is the first level iterated.
        int maxSize = 0, maxLevel = 0;
        for (Map.Entry<Integer, Set<FlowNode>> processHierarchyNode : processHierarchyNodeMap.entrySet()) {
            Set<FlowNode> hierarchyNodes = processHierarchyNode.getValue();
            if (hierarchyNodes != null && hierarchyNodes.size() > maxSize) {
                maxSize = hierarchyNodes.size();
                maxLevel = processHierarchyNode.getKey();
            }
        }
        //<key, value> = <节点编码, 出流向的节点>
        Map<String, List<FlowNode>> outGoingMap = new HashMap<>();
        // outGoingMap holds, per node number, the successors reached from the start that lie at or
        // above maxLevel. targetMap holds, per node number, the predecessors of the nodes from the
        // widest level downward.
        putOutGoingMapValue(convertProcessHierarchyNodeMap, outGoingMap, getStartNode(newProcess), maxLevel, 1);
        Set<FlowNode> maxNodeLayerSet = processHierarchyNodeMap.get(maxLevel);//节点最多层的节点集合
        Map<String, List<FlowNode>> targetMap = new HashMap<>();
        putTargetMapValue(maxNodeLayerSet, targetMap);
        caculateNodePosition(outGoingMap, targetMap, processHierarchyNodeMap, maxLevel, newBpmnModel, newProcess);
    }

    /**
     * 计算节点位置
     * @param outGoingMap
     * @param targetMap
     * @param processHierarchyNodeMap
     * @param maxLevel
     * @param newBpmnModel
     * @param newProcess
     */
    private void caculateNodePosition(Map<String, List<FlowNode>> outGoingMap, Map<String, List<FlowNode>> targetMap, Map<Integer, Set<FlowNode>> processHierarchyNodeMap, int maxLevel, BpmnModel newBpmnModel, kd.bos.workflow.bpmn.model.Process newProcess) {
        // Half of the model location's X and Y serve as the horizontal centre and as the widest
        // row's Y. Nodes are 150 by 50, and levels are 110 apart: a 60 gap plus the 50 height.
        GraphicInfo processLocation = newBpmnModel.getLocation();
        double medianValueX = processLocation.getX() / 2;
        double processValueY = processLocation.getY() / 2;
        Set<FlowNode> secondHierarchyNodeMap = processHierarchyNodeMap.get(maxLevel - 1);
        int spaceBetween = 60;//层级间的节点的流向间隔
        //每层只有一个节点（串行流程）的时候
        if (processHierarchyNodeMap.get(maxLevel).size() == 1 && "StartSignalEvent".equals(processHierarchyNodeMap.get(maxLevel).iterator().next().getType())) {
            int size = processHierarchyNodeMap.size();
            // Example with 5 levels and location (1000, 800): centre X is 500 and Y is 400, index
            // is 3, and start X is 442.5, a 115-wide start centred on 500. sourceY is 375 and
            // start Y is 375 - 110 * 2 = 155. The later levels follow 110 apart, and the end lands
            // at 155 + 240 + 150 + 45 = 590.
            int index = size % 2 == 0 ? size / 2 : (size + 1) / 2;
            double startX = medianValueX - 75 + 17.5;//此时开始节点的X坐标
            double sourceY = size % 2 == 0 ? (processValueY + 50 + 16) : (processValueY - 25);
            double startY = sourceY - (spaceBetween + 50) * (index - 1);//此时开始节点的Y坐标
            FlowNode startNode = getStartNode(newProcess);
            if (startNode == null) {
                return;
            }
            GraphicInfo startGraphicInfo = newBpmnModel.getGraphicInfo(startNode.getId());
            startGraphicInfo.setX(startX);
            startGraphicInfo.setY(startY);
            startGraphicInfo.setWidth(115.0);
            startGraphicInfo.setHeight(45.0);
            newBpmnModel.addGraphicInfo(startNode.getId(), startGraphicInfo);
            caculateSerialNodePosition(processHierarchyNodeMap, newBpmnModel, spaceBetween);
            fixNodePosition(processHierarchyNodeMap, newBpmnModel, newProcess);
            return;
        }
        //如果节点中有通过线合并的节点，应排除，本次实际参与横向计算的节点list
        List<FlowNode> processHierarchyNodeList = new ArrayList<>();
        // Widest-row nodes are taken from the successors of the level above, in that order, and
        // this order sets their left-to-right placement.
        for (FlowNode flowNode : secondHierarchyNodeMap) {
            processHierarchyNodeList.addAll(outGoingMap.get(flowNode.getNumber()));
        }
        int maxSize = processHierarchyNodeList.size();
        double leftmostNodeX = 0.0;
        //此拓扑图有偶数条分支
        if (maxSize % 2 == 0) {
            // Even count example: centre 500 and 2 nodes give 500 - 150 - 0 - 90 = 260. The nodes
            // sit at 260 and 590 and span 260 to 740 around 500. With 4 nodes the row starts at
            // -70.
            leftmostNodeX = medianValueX - maxSize * 150 / 2 - (maxSize / 2 - 1) * 150 * 1.2 - 90;
        } else {
            //此拓扑图有奇数条分支
            leftmostNodeX = medianValueX - (maxSize - 1) / 2 * 330;
        }
        for (int i = 0; i < maxSize; i++) {
            FlowNode flowNode = processHierarchyNodeList.get(i);
            GraphicInfo graphicInfo = new GraphicInfo();
            double flowNodeX = leftmostNodeX + i * 330;
            graphicInfo.setX(flowNodeX);
            graphicInfo.setY(processValueY);
            graphicInfo.setWidth(150.0);
            graphicInfo.setHeight(50.0);
            newBpmnModel.addGraphicInfo(flowNode.getId(), graphicInfo);
        }
        // Upper levels are placed from the widest row upward, so the successors each node is
        // centred over are already positioned, since they sit on deeper levels no lower than
        // maxLevel.
        for (int i = maxLevel - 1; i > 0; i--) {
            setNextNodePosition(newBpmnModel, processHierarchyNodeMap, i, outGoingMap, true);
        }
        // Lower levels are placed downward, each relative to its predecessors. The loop stops
        // before the last level, whose end node fixNodePosition places under the start event.
        for (int i = maxLevel + 1; i < processHierarchyNodeMap.size(); i++) {
            setNextNodePosition(newBpmnModel, processHierarchyNodeMap, i, targetMap, false);
        }
        fixNodePosition(processHierarchyNodeMap, newBpmnModel, newProcess);
    }

    /**
     * 纠正节点的位置
     * @param processHierarchyNodeMap
     * @param newBpmnModel
     * @param newProcess
     */
    private void fixNodePosition(Map<Integer, Set<FlowNode>> processHierarchyNodeMap, BpmnModel newBpmnModel, kd.bos.workflow.bpmn.model.Process newProcess) {
        //最后一个节点
        int spaceBetween = 60;
        // The last level is the one numbered by the count of levels, which relies on contiguous
        // numbering from 1. Only its first node is placed.
        Set<FlowNode> endNodes = processHierarchyNodeMap.get(processHierarchyNodeMap.size());
        FlowNode endNode = endNodes.iterator().next();
        GraphicInfo endGraphicInfo = newBpmnModel.getGraphicInfo(endNode.getId()) == null ? new GraphicInfo() : newBpmnModel.getGraphicInfo(endNode.getId());
        FlowNode startNode = getStartNode(newProcess);
        if (startNode == null) {
            return;
        }
        endGraphicInfo.setX(newBpmnModel.getGraphicInfo(startNode.getId()).getX());
        // Example: start Y 155 with 5 levels gives 155 + 4 * 60 + 3 * 50 + 45 = 590. The end
        // shares the start's X and is 115 by 45, like the start.
        double endY = newBpmnModel.getGraphicInfo(startNode.getId()).getY() + (processHierarchyNodeMap.size() - 1) * (spaceBetween) + (processHierarchyNodeMap.size() - 2) * 50 + 45;
        endGraphicInfo.setY(endY);
        endGraphicInfo.setWidth(115.0);
        endGraphicInfo.setHeight(45.0);
        newBpmnModel.addGraphicInfo(endNode.getId(), endGraphicInfo);
    }

    /**
     * 设置当前层次下的节点的下一个节点的位置
     * @param newBpmnModel
     * @param processHierarchyNodeMap
     * @param i
     * @param outGoingMap
     * @param isUpper:如果是true时说明是往上开展，false向下开展
     */
    private void setNextNodePosition(BpmnModel newBpmnModel, Map<Integer, Set<FlowNode>> processHierarchyNodeMap, int i, Map<String, List<FlowNode>> outGoingMap, boolean isUpper) {
        // Each node is placed relative to the nodes listed for it in the given map, which must
        // already have graphic info. Y is 110 above or below the first listed node.
        Set<FlowNode> levelNodes = processHierarchyNodeMap.get(i);
        int spaceBetween = 60;
        for (FlowNode flowNode : levelNodes) {
            List<FlowNode> outGoingNodes = outGoingMap.get(flowNode.getNumber());
            double upperY = isUpper ?
                    newBpmnModel.getGraphicInfo(outGoingNodes.get(0).getId()).getY() - spaceBetween - 50 :
                    newBpmnModel.getGraphicInfo(outGoingNodes.get(0).getId()).getY() + spaceBetween + 50;
            double upperX = 0.0;
            // An even count centres the node over the span from the first to the last listed node.
            // With listed nodes at 260 and 590, X = (590 + 150 - 260) / 2 + 260 - 75 = 425, whose
            // centre is 500. An odd count just aligns with the first listed node.
            if (outGoingNodes.size() % 2 == 0) {
                upperX = (newBpmnModel.getGraphicInfo(outGoingNodes.get(outGoingNodes.size() - 1).getId()).getX() + 150 - newBpmnModel.getGraphicInfo(outGoingNodes.get(0).getId()).getX()) / 2 + newBpmnModel.getGraphicInfo(outGoingNodes.get(0).getId()).getX() - 75;
            } else {
                upperX = newBpmnModel.getGraphicInfo(outGoingNodes.get(0).getId()).getX();
            }
            GraphicInfo upperGraphicInfo = new GraphicInfo();
            upperGraphicInfo.setY(upperY);
            // Start events are 115 by 45 and are shifted 17.5 to the right, so they share the
            // centre of a 150-wide node.
            if (flowNode instanceof StartEvent) {
                upperGraphicInfo.setX(upperX + 17.5);
                upperGraphicInfo.setWidth(115.0);
                upperGraphicInfo.setHeight(45.0);
            } else {
                upperGraphicInfo.setX(upperX);
                upperGraphicInfo.setWidth(150.0);
                upperGraphicInfo.setHeight(50.0);
            }
            newBpmnModel.addGraphicInfo(flowNode.getId(), upperGraphicInfo);
        }
    }

    /**
     * 用于给开始节点到节点合并之前的串行节点赋值
     * @param processHierarchyNodeMap
     * @param newBpmnModel
     * @param spaceBetween
     */
    private void caculateSerialNodePosition(Map<Integer, Set<FlowNode>> processHierarchyNodeMap, BpmnModel newBpmnModel, int spaceBetween) {
        // Runs from level 2 to the second-last level, placing each level's single node 110 below
        // the previous one. Level 2 moves 17.5 left to turn the start's X into a 150-wide node's
        // X, so 442.5 becomes 425. The last level is left to fixNodePosition.
        for (int i = 2; i < processHierarchyNodeMap.size(); i++) {
            Set<FlowNode> flowNodes = processHierarchyNodeMap.get(i);
            Set<FlowNode> upperFlowNodes = processHierarchyNodeMap.get(i - 1);
            GraphicInfo upperGraphicInfo = new GraphicInfo();
            double X = i == 2 ? newBpmnModel.getGraphicInfo(upperFlowNodes.iterator().next().getId()).getX() - 17.5 : newBpmnModel.getGraphicInfo(upperFlowNodes.iterator().next().getId()).getX();
            upperGraphicInfo.setX(X);
            upperGraphicInfo.setY(newBpmnModel.getGraphicInfo(upperFlowNodes.iterator().next().getId()).getY() + spaceBetween + 50);
            upperGraphicInfo.setWidth(150.0);
            upperGraphicInfo.setHeight(50.0);
            newBpmnModel.addGraphicInfo(flowNodes.iterator().next().getId(), upperGraphicInfo);
        }
    }

    /**
     * 从节点最多的层向后遍历，记录每个节点（按编码）的来源节点
     * @param maxNodeLayerSet
     * @param targetMap
     */
    private void putTargetMapValue(Set<FlowNode> maxNodeLayerSet, Map<String, List<FlowNode>> targetMap) {
        // Walks depth first from every widest-level node down to the end, recording each
        // successor's predecessors by node number without duplicates. A node reachable along
        // several paths is expanded once per path.
        if (maxNodeLayerSet == null || maxNodeLayerSet.isEmpty()) {
            return;
        }
        Stack<FlowNode> stack = new Stack<>();
        stack.addAll(maxNodeLayerSet);
        while (!stack.isEmpty()) {
            FlowNode flowNode = stack.pop();
            List<SequenceFlow> outgoingFlows = flowNode.getOutgoingFlows();
            Set<FlowNode> nextLevelNodes = new HashSet<FlowNode>(outgoingFlows.size());
            for (int i = 0; i < outgoingFlows.size(); i++) {
                SequenceFlow sequenceFlow = outgoingFlows.get(i);
                FlowNode nextFlowNode = (FlowNode) sequenceFlow.getTargetFlowElement();
                String number = nextFlowNode.getNumber();
                List<FlowNode> levelSet = (targetMap.get(number) == null ? new ArrayList() : targetMap.get(number));
                if (!levelSet.contains(flowNode)) {
                    levelSet.add(flowNode);
                }
                targetMap.put(number, levelSet);
                nextLevelNodes.add(nextFlowNode);
            }
            stack.addAll(nextLevelNodes);


        }
    }

    /**
     * 用栈遍历，记录maxLevel之前各节点（按编码）的出流向节点
     * @param convertProcessHierarchyNodeMap
     * @param outGoingMap
     * @param flowNode
     * @param maxLevel
     * @param currentLevel
     */
    private void putOutGoingMapValue(Map<FlowNode, Integer> convertProcessHierarchyNodeMap, Map<String, List<FlowNode>> outGoingMap, FlowNode flowNode, int maxLevel, int currentLevel) {
        // Walks depth first from the start through the nodes above maxLevel and lists, per node
        // number, the successors lying at most at maxLevel, in outgoing-flow order. A node reached
        // along several paths is expanded each time and appends its successors again.
        Stack<FlowNode> stack = new Stack<>();
        stack.push(flowNode);
        while (!stack.isEmpty()) {
            FlowNode currentFlowNode = stack.pop();
            // Every visited node must have a level, which holds for nodes reachable from the start
            // event.
            if (convertProcessHierarchyNodeMap != null && convertProcessHierarchyNodeMap.get(currentFlowNode) < maxLevel) {
                List<SequenceFlow> outgoingFlows = currentFlowNode.getOutgoingFlows();
                for (int i = 0; i < outgoingFlows.size(); i++) {
                    SequenceFlow sequenceFlow = outgoingFlows.get(i);
                    FlowNode nextFlowNode = (FlowNode) sequenceFlow.getTargetFlowElement();
                    if (convertProcessHierarchyNodeMap.get(nextFlowNode) <= maxLevel) {
                        String number = currentFlowNode.getNumber();
                        List<FlowNode> levelSet = (outGoingMap.get(number) == null ? new ArrayList() : outGoingMap.get(number));
                        levelSet.add(nextFlowNode);
                        outGoingMap.put(number, levelSet);
                        stack.push(nextFlowNode);
                    }
                }
            }
        }
    }

    /**
     * 从起始节点计算各节点的层级（取最长路径）
     * @param flowNode
     * @return <key, value> = <节点, 层级>
     */
    private Map<FlowNode, Integer> getHierarchyNodesMap(FlowNode flowNode) {
        // Puts the start node at level 1 and lets hierarchicalNode push every reachable node down
        // to its longest-path level.
        Map<FlowNode, Integer> convertProcessHierarchyNodeMap = new HashMap<>();//<key, value> = <节点, 层级>
        //初始化，设定起始节点的层级数
        Integer level = 1;
        convertProcessHierarchyNodeMap.put(flowNode, level);
        //从起始节点遍历此拓扑图
        hierarchicalNode(flowNode, convertProcessHierarchyNodeMap, level);
        return convertProcessHierarchyNodeMap;
    }

    /**
     * Depth-first relaxation: a successor is updated and revisited whenever a longer path reaches
     * it. Example with flows S to A, A to C and S to C: C gets level 2 from S, then level 3 from
     * A, and is pushed again so its own successors move down too. The level parameter is only used
     * as a scratch variable.
     */
    private void hierarchicalNode(FlowNode flowNode, Map<FlowNode, Integer> convertProcessHierarchyNodeMap, Integer level) {
        Stack<FlowNode> stack = new Stack<>();
        stack.push(flowNode);
        while (!stack.isEmpty()) {
            FlowNode currentFlowNode = stack.pop();
            List<SequenceFlow> outgoingFlows = currentFlowNode.getOutgoingFlows();
            for (int i = 0; i < outgoingFlows.size(); i++) {
                SequenceFlow sequenceFlow = outgoingFlows.get(i);
                FlowNode nextFlowNode = (FlowNode) sequenceFlow.getTargetFlowElement();
                level = convertProcessHierarchyNodeMap.get(currentFlowNode) + 1;
                //如果后继节点不合法
                if (nextFlowNode == null) {
                    continue;
                }
                //如果此后继节点更新过了层级后，不需要再存储了
                if (convertProcessHierarchyNodeMap.get(nextFlowNode) != null && convertProcessHierarchyNodeMap.get(nextFlowNode) >= level) {
                    continue;
                }
                convertProcessHierarchyNodeMap.put(nextFlowNode, level);
                stack.push(nextFlowNode);
            }
        }
    }

    /**
     * 合并process信息
     * @param newProcess
     * @param dynProcess
     * @param isFromAddress
     */
    private void mergeProcessInfo(kd.bos.workflow.bpmn.model.Process newProcess, kd.bos.workflow.bpmn.model.Process dynProcess, boolean isFromAddress) {
        // The template case delegates to cloneBasicProperties. Otherwise each dynamic-process list
        // is appended to the main process's list, which is created first when it is null.
        if (isFromAddress) {
            newProcess.cloneBasicProperties(newProcess, dynProcess);
        } else {
            if (CollectionUtil.isNotEmpty(dynProcess.getExecutionListeners())) {
                // Items are appended, not merged by id, so a repeated merge adds them again.
                // Listeners, lanes, variables, artifacts, data objects and exception ops are
                // cloned, while macros are added as the same objects.
                for (ActivitiListener listener : dynProcess.getExecutionListeners()) {
                    if (newProcess.getExecutionListeners() == null) {
                        newProcess.setExecutionListeners(new ArrayList());
                    }
                    newProcess.getExecutionListeners().add(listener.clone());
                }
            }
            if (CollectionUtil.isNotEmpty(dynProcess.getEventListeners())) {
                for (EventListener listener : dynProcess.getEventListeners()) {
                    if (newProcess.getEventListeners() == null) {
                        newProcess.setEventListeners(new ArrayList());
                    }
                    newProcess.getEventListeners().add(listener.clone());
                }
            }
            if (CollectionUtil.isNotEmpty(dynProcess.getLanes())) {
                for (Lane lane : dynProcess.getLanes()) {
                    if (newProcess.getLanes() == null) {
                        newProcess.setLanes(new ArrayList());
                    }
                    newProcess.getLanes().add(lane.clone());
                }
            }
            if (CollectionUtil.isNotEmpty(dynProcess.getVariables())) {
                for (Variable variable : dynProcess.getVariables()) {
                    if (newProcess.getVariables() == null) {
                        newProcess.setVariables(new ArrayList());
                    }
                    newProcess.getVariables().add(variable.clone());
                }
            }
            if (CollectionUtil.isNotEmpty(dynProcess.getMacros())) {
                for (Macro macro : dynProcess.getMacros()) {
                    if (newProcess.getMacros() == null) {
                        newProcess.setMacros(new ArrayList());
                    }
                    newProcess.getMacros().add(macro);
                }
            }
            if (CollectionUtil.isNotEmpty(dynProcess.getArtifactList())) {
                for (Artifact artifact : dynProcess.getArtifactList()) {
                    if (newProcess.getArtifactList() == null) {
                        newProcess.setArtifactList(new ArrayList());
                    }
                    newProcess.getArtifactList().add(artifact.clone());
                }
            }
            if (CollectionUtil.isNotEmpty(dynProcess.getDataObjects())) {
                for (ValuedDataObject dataObject : dynProcess.getDataObjects()) {
                    if (newProcess.getDataObjects() == null) {
                        newProcess.setDataObjects(new ArrayList());
                    }
                    newProcess.getDataObjects().add(dataObject.clone());
                }
            }
            if (CollectionUtil.isNotEmpty(dynProcess.getBillExceptionOp())) {
                for (BillExceptionOp op : dynProcess.getBillExceptionOp()) {
                    if (newProcess.getBillExceptionOp() == null) {
                        newProcess.setBillExceptionOp(new ArrayList());
                    }
                    newProcess.getBillExceptionOp().add(op.clone());
                }
            }
        }
    }

    /**
     * 排版节点的XY坐标
     * @param dynProcess
     * @param newBpmnModel
     */
    private void adjustFlowElementPosition(kd.bos.workflow.bpmn.model.Process dynProcess, BpmnModel newBpmnModel) {
        // Each dynamic node is moved below the source of its first incoming flow.
        // childFlowElementNum is shared across the loop, so sibling dynamic nodes from the same
        // source spread left and right.
        List<FlowElement> flowElementList = dynProcess.getFlowElementList();
        Map<String, Integer> childFlowElementNum = new HashMap<>();
        for (FlowElement flowElement : flowElementList) {
            if (flowElement instanceof FlowNode) {
                // Predecessor ids are marked as already adjusted, so the downstream push in
                // adjustAfterFlowElementPosition stops there instead of moving nodes above the
                // dynamic one.
                List<FlowElement> previousNodes = BpmnModelUtil.getPreviousNodes(newBpmnModel, flowElement.getId());
                Set<String> adjustedNodeIds = new HashSet<>(previousNodes.size());
                for (FlowElement previousNode : previousNodes) {
                    adjustedNodeIds.add(previousNode.getId());
                }
                adjustDynFlowPositions(flowElement, newBpmnModel, childFlowElementNum, adjustedNodeIds);
            }
        }
        // Clears the model's ordered-nodes info once the positions have changed.
        newBpmnModel.setOrderedNodesInfo(null);
    }

    /**
     * Requires at least one incoming flow and graphic info for that flow's source. A sole child
     * sits twice the source height lower. For a branching source, the first dynamic child sits
     * straight below and pushes its successors down. Later children are placed by the recorded
     * count: an odd count goes left by width times 1.5 (count 1) or times the count, and an even
     * count goes right by width times the count. Example with source X 400, width 150 and three
     * single-exit children: 400, then 175, then 700.
     */
    private void adjustDynFlowPositions(FlowElement dynFlowElement, BpmnModel newBpmnModel, Map<String, Integer> childFlowElement, Set<String> adjustedNodeIds) {
        //获取节点的顺序
        FlowNode dynFlowNode = (FlowNode) dynFlowElement;
        List<SequenceFlow> incomingFlows = dynFlowNode.getIncomingFlows();
        SequenceFlow sourceSequence = incomingFlows.get(0);
        FlowNode sourceFlowNode = (FlowNode) sourceSequence.getSourceFlowElement();
        List<SequenceFlow> outgoingFlows = sourceFlowNode.getOutgoingFlows();
        //判断是否是分支，如果是分支,获取同一层级当前节点的顺序
        if (outgoingFlows.size() == 1) {
            GraphicInfo graphicInfo = newBpmnModel.getGraphicInfo(sourceFlowNode.getId());
            GraphicInfo graphicInfoClone = graphicInfo.clone();
            // Example: source Y 100 with height 50 puts the node at Y 200. newX holds this Y
            // value.
            double newX = graphicInfoClone.getY() + graphicInfoClone.getHeight() * 2;
            graphicInfoClone.setY(newX);
            newBpmnModel.addGraphicInfo(dynFlowNode.getId(), graphicInfoClone);
            adjustAfterFlowElementPosition(dynFlowElement, newBpmnModel, adjustedNodeIds);
        } else {
            GraphicInfo graphicInfo = newBpmnModel.getGraphicInfo(sourceFlowNode.getId());
            GraphicInfo graphicInfoClone = graphicInfo.clone();
            Integer size = childFlowElement.get(sourceFlowNode.getId());
            // The count grows by the dynamic node's own outgoing flows. A leaf therefore adds
            // nothing, and the next sibling is placed from the same count again.
            int branchNum = ((FlowNode) dynFlowElement).getOutgoingFlows().size(); //动态节点下一级分支
            if (size == null) {
                double newY = graphicInfoClone.getY() + graphicInfoClone.getHeight() * 2;
                graphicInfoClone.setY(newY);
                newBpmnModel.addGraphicInfo(dynFlowNode.getId(), graphicInfoClone);
                childFlowElement.put(sourceFlowNode.getId(), branchNum);
                adjustAfterFlowElementPosition(dynFlowElement, newBpmnModel, adjustedNodeIds);
            } else if (size % 2 == 1) {
                double newY = graphicInfoClone.getY() + graphicInfoClone.getHeight() * 2;
                graphicInfoClone.setY(newY);
                double newX = graphicInfoClone.getX() - graphicInfoClone.getWidth() * (size == 1 ? 1.5 : size);
                graphicInfoClone.setX(newX);
                newBpmnModel.addGraphicInfo(dynFlowNode.getId(), graphicInfoClone);
                childFlowElement.put(sourceFlowNode.getId(), size + branchNum);
            } else if (size % 2 == 0) {
                double newY = graphicInfoClone.getY() + graphicInfoClone.getHeight() * 2;
                graphicInfoClone.setY(newY);
                double newX = graphicInfoClone.getX() + graphicInfoClone.getWidth() * size;
                graphicInfoClone.setX(newX);
                newBpmnModel.addGraphicInfo(dynFlowNode.getId(), graphicInfoClone);
                childFlowElement.put(sourceFlowNode.getId(), size + branchNum);
            }
        }
    }

    /**
     * Pushes successors down along eligible flows until it reaches a node already in
     * adjustedNodeIds. A node is marked on its first eligible flow, so its later outgoing flows
     * are skipped and only one path is followed. The next node's existing GraphicInfo is changed
     * in place; when it has none, a copy of the current node's is used.
     */
    private void adjustAfterFlowElementPosition(FlowElement dynFlowElement, BpmnModel newBpmnModel, Set<String> adjustedNodeIds) {
        FlowNode dynFlowNode = (FlowNode) dynFlowElement;
        //递归判断下一节点是否存在与动态节点的y轴
        List<SequenceFlow> outgoingFlows = dynFlowNode.getOutgoingFlows();
        for (SequenceFlow sequenceFlow : outgoingFlows) {
            if (!isAdjust(sequenceFlow)) {
                continue;
            }
            if (adjustedNodeIds.contains(dynFlowNode.getId())) {
                continue;
            }
            adjustedNodeIds.add(dynFlowNode.getId());
            FlowElement nextElement = newBpmnModel.getFlowElement(sequenceFlow.getTargetRef());
            GraphicInfo graphicInfo = newBpmnModel.getGraphicInfo(dynFlowElement.getId());
            GraphicInfo graphicInfoClone = null;
            if (nextElement != null && nextElement.getId() != null && newBpmnModel.getGraphicInfo(nextElement.getId()) != null) {
                graphicInfoClone = newBpmnModel.getGraphicInfo(nextElement.getId());
            } else {
                graphicInfoClone = graphicInfo.clone();
            }
            // The successor moves down by twice its height only when its Y is above the current
            // node's Y plus twice that node's height. Example: current Y 200 with height 50 gives
            // 300, so a successor at 250 goes to 350.
            if (graphicInfo != null && graphicInfoClone != null && graphicInfo.getY() + graphicInfo.getHeight() * 2 > graphicInfoClone.getY()) {
                graphicInfoClone.setY(graphicInfoClone.getY() + graphicInfoClone.getHeight() * 2);
            }
            if (nextElement != null) {
                newBpmnModel.addGraphicInfo(nextElement.getId(), graphicInfoClone);
            }
            adjustAfterFlowElementPosition(nextElement, newBpmnModel, adjustedNodeIds);
        }
    }

    /**
     * 使用流向是否包含代办数量来进行判断是否需要调整位置
     * @param sequenceFlow
     * @return
     */
    private boolean isAdjust(SequenceFlow sequenceFlow) {
        // Flows without a condition are followed. A condition mentioning auditNumber, or the
        // source id followed by AuditNumber, marks an approval-count branch whose targets keep
        // their place. The second check is needed because matching is case-sensitive and
        // AuditNumber does not contain auditNumber. The source id is compiled as a regular
        // expression.
        if (sequenceFlow.getConditionalRule() == null || sequenceFlow.getConditionalRule().getExpression() == null) {
            return true;
        }
        //使用正则表达式进行匹配“待办数量”
        Pattern pattern = Pattern.compile("auditNumber");
        Matcher matcher = pattern.matcher(sequenceFlow.getConditionalRule().getExpression());
        if (matcher.find()) {
            return false;
        } else {
            //如果流向的起始节点表达式中带有节点ID + "AuditNumber"，则认为是审批按钮条件，就不调整其坐标了
            pattern = Pattern.compile(sequenceFlow.getSourceFlowElement().getId() + "AuditNumber");
            matcher = pattern.matcher(sequenceFlow.getConditionalRule().getExpression());
            if (matcher.find()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reroutes the incoming flows of merge nodes. Each dynamic-model element is mapped to a
     * main-model node, with a flow mapped to its target. For every node with more than one
     * incoming flow, each flow is redrawn: parallel sources with modifyParallelPosition, and
     * exclusive sources with other outgoing flows with modifyExclusivePosition. A node can be
     * reached several times, once as itself and once per dynamic flow into it.
     */
    private void initDynFlowSequencePositionNew(BpmnModel dynBpmnModel, BpmnModel newBpmnModel, Map<Integer, Set<FlowNode>> processHierarchyNodeMap, Map<FlowNode, Integer> convertProcessHierarchyNodeMap) {
        Map<String, Double> exclusiveBranchXMap = new HashMap<>();
        for (FlowElement flowElement : dynBpmnModel.getMainProcess().getFlowElementList()) {
            if (flowElement instanceof SequenceFlow) {
                flowElement = newBpmnModel.getFlowElement(((SequenceFlow) flowElement).getTargetRef());
            }
            if (flowElement instanceof FlowNode) {
                List<SequenceFlow> incomingFlows = ((FlowNode) flowElement).getIncomingFlows();
                if (incomingFlows != null && incomingFlows.size() > 1) {
                    for (SequenceFlow incomingFlow : incomingFlows) {
                        // 先判断来源节点是否为并行分支
                        FlowNode srcElem = (FlowNode) newBpmnModel.getFlowElement(incomingFlow.getSourceRef());
                        boolean isParallel = isParallelNode(srcElem, newBpmnModel);
                        if (isParallel) {
                            modifyParallelPosition(newBpmnModel, incomingFlow);
                        } else {
                            // A source whose only outgoing flow is this one draws a straight line,
                            // and the route is kept.
                            boolean isDirectLine = currentFlowIsDirectLine(srcElem, incomingFlow.getId());
                            // 如果不是直线流转，则调整排他分支流转线的坐标
                            if (!isDirectLine) {
                                modifyExclusivePosition(processHierarchyNodeMap, exclusiveBranchXMap, convertProcessHierarchyNodeMap, newBpmnModel, incomingFlow, srcElem, (FlowNode) flowElement);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Routes an exclusive-branch flow around the widest level strictly between its source and
     * target levels, passing to the right of that level's rightmost node. With adjacent levels the
     * set is empty and maxX stays 0.
     */
    private void modifyExclusivePosition(Map<Integer, Set<FlowNode>> processHierarchyNodeMap, Map<String, Double> exclusiveBranchXMap, Map<FlowNode, Integer> convertProcessHierarchyNodeMap, BpmnModel newBpmnModel, SequenceFlow incomingFlow, FlowNode src, FlowNode target) {
        //异常场景处理
        if (src == null) {
            return;
        }
        if (target == null) {
            return;
        }
        Integer srcLevel = convertProcessHierarchyNodeMap.get(src);
        Integer targetLevel = convertProcessHierarchyNodeMap.get(target);
        //找到源节点和目标节点之间节点数最多的层级
        int maxSize = 0;
        Set<FlowNode> maxLevelSet = new HashSet<>();
        for (int i = srcLevel + 1; i < targetLevel; i++) {
            if (processHierarchyNodeMap.get(i).size() > maxSize) {
                maxSize = processHierarchyNodeMap.get(i).size();
                maxLevelSet = processHierarchyNodeMap.get(i);
            }
        }
        //该层级节点的最小和最大X坐标
        double minX = 0, maxX = 0;
        for (FlowNode flowNode : maxLevelSet) {
            if (minX == 0 || newBpmnModel.getGraphicInfo(flowNode.getId()).getX() < minX) {
                minX = newBpmnModel.getGraphicInfo(flowNode.getId()).getX();
            }
            if (newBpmnModel.getGraphicInfo(flowNode.getId()).getX() > maxX) {
                maxX = newBpmnModel.getGraphicInfo(flowNode.getId()).getX();
            }
        }
        // Both calls return the source's own graphic info whatever the direction, and calcDirector
        // always picks RIGHT with it.
        GraphicInfo maxLeftGraphicInfo = this.findMaxGraphicInfoBetweenSrcAndTarget(newBpmnModel, src, target, "LEFT");
        GraphicInfo maxRightGraphicInfo = this.findMaxGraphicInfoBetweenSrcAndTarget(newBpmnModel, src, target, "RIGHT");
        // 计算流转线的绕行方向及其起点图形
        Map<String, Object> directorMap = this.calcDirector(maxLeftGraphicInfo, maxRightGraphicInfo, src);
        String direct = (String) directorMap.get("direct");
        GraphicInfo retSouceGraphic = (GraphicInfo) directorMap.get("graphic");
        GraphicInfo targetGraphicInfo = newBpmnModel.getGraphicInfo(incomingFlow.getTargetRef());
        double directX = 0.0d;
        if ("LEFT".equals(direct)) {
            Double minDirectX = exclusiveBranchXMap.get(direct);
            // With no stored X for the direction, LEFT routes at maxX - 75 and RIGHT routes at
            // maxX + 150.
            directX = minDirectX != null && minDirectX != 0 ? minDirectX - 75 : maxX - 75;
            exclusiveBranchXMap.put(direct, minDirectX);
        } else {
            Double maxDirectX = exclusiveBranchXMap.get(direct);
            directX = maxDirectX != null && maxDirectX != 0 ? maxDirectX + 75 : maxX + 150;
            exclusiveBranchXMap.put(direct, maxDirectX);
        }
        // Example: source at (425, 265), target at (425, 595) and maxX 590 give directX 740. The
        // bends are at (805, 288) and (805, 618), the source point at (575, 290) and the target
        // point at (525, 620). The list holds the two bends first, then the source and target
        // points.
        if (retSouceGraphic != null && targetGraphicInfo != null) {
            List<GraphicInfo> graphicInfoList = new ArrayList<>(4);
            GraphicInfo graphicInfo1 = new GraphicInfo();
            graphicInfo1.setX(directX + (150) * 0.5 - 10);
            graphicInfo1.setY(retSouceGraphic.getY() + 25 - 2);
            graphicInfoList.add(graphicInfo1);
            GraphicInfo graphicInfo4 = new GraphicInfo();
            graphicInfo4.setX(directX + (150) * 0.5 - 10);
            graphicInfo4.setY(targetGraphicInfo.getY() + 25 - 2);
            graphicInfoList.add(graphicInfo4);

            GraphicInfo graphicInfo2 = new GraphicInfo();
            graphicInfo2.setTerminalPointType("sourcePoint");
            graphicInfo2.setX(retSouceGraphic.getX() + 150);
            graphicInfo2.setY(retSouceGraphic.getY() + 25);
            graphicInfoList.add(graphicInfo2);
            GraphicInfo graphicInfo3 = new GraphicInfo();
            graphicInfo3.setTerminalPointType("targetPoint");
            graphicInfo3.setX(targetGraphicInfo.getX() + 100);
            graphicInfo3.setY(targetGraphicInfo.getY() + 25);
            graphicInfoList.add(graphicInfo3);
            newBpmnModel.addFlowGraphicInfoList(incomingFlow.getId(), graphicInfoList);
            // The style is then set to leave and enter on the right edge, matching a route that
            // passes to the right.
            this.replaceSequenceAnchorPoint(incomingFlow, direct, retSouceGraphic);
        }
    }

    /**
     * Only RIGHT, in any letter case, rewrites the style. Existing exitX, exitY, entryX and entryY
     * entries are dropped and right-middle anchors are appended. Example:
     * rounded=1;exitX=0;entryY=1 becomes rounded=1;exitX=1;exitY=0.5;entryX=1;entryY=0.5. Other
     * directions leave the style unchanged.
     */
    private void replaceSequenceAnchorPoint(SequenceFlow incomingFlow, String direct, GraphicInfo retGraphic) {
        if ("RIGHT".equalsIgnoreCase(direct)) {
            String styles = incomingFlow.getStyle();
            List<String> ret = new ArrayList<>();
            if (WfUtils.isNotEmpty(styles)) {
                Arrays.stream(styles.split(";")).filter((style) -> {
                    return !style.startsWith("exitX") && !style.startsWith("exitY") && !style.startsWith("entryX") && !style.startsWith("entryY");
                }).forEach(ret::add);
            }
            ret.add("exitX=1");
            ret.add("exitY=0.5");
            ret.add("entryX=1");
            ret.add("entryY=0.5");
            String t = WfUtils.listToString(ret, ";");
            incomingFlow.setStyle(t);
        }
    }

    /**
     * Always returns the direction RIGHT with the right-hand graphic info; the left graphic and
     * the source node are not read.
     */
    private Map<String, Object> calcDirector(GraphicInfo maxLeftGraphicInfo, GraphicInfo maxRightGraphicInfo, FlowNode src) {
        Map<String, Object> ret = new HashMap<>();
        ret.put("direct", "RIGHT");
        ret.put("graphic", maxRightGraphicInfo);
        return ret;
    }

    /**
     * Returns the source node's graphic info regardless of target and direction.
     */
    private GraphicInfo findMaxGraphicInfoBetweenSrcAndTarget(BpmnModel newBpmnModel, FlowNode src, FlowNode target, String direct) {
        return newBpmnModel.getGraphicInfo(src.getId());
    }


    /**
     * Draws a parallel-branch flow as four points. The source point is at the source's X and Y.
     * Two equal bends sit under the source's horizontal centre, at the target's vertical middle.
     * The target point is at the target's X and Y. Example: source (425, 265, 150 by 50) and
     * target (590, 375) give bends at (500, 400).
     */
    private void modifyParallelPosition(BpmnModel newBpmnModel, SequenceFlow incomingFlow) {
        GraphicInfo sourceGraphicInfo = newBpmnModel.getGraphicInfo(incomingFlow.getSourceRef());
        GraphicInfo targetGraphicInfo = newBpmnModel.getGraphicInfo(incomingFlow.getTargetRef());
        if (sourceGraphicInfo != null && targetGraphicInfo != null) {
            List<GraphicInfo> graphicInfoList = new ArrayList<>(4);
            GraphicInfo graphicInfo1 = new GraphicInfo();
            graphicInfo1.setTerminalPointType("sourcePoint");
            graphicInfo1.setX(sourceGraphicInfo.getX());
            graphicInfo1.setY(sourceGraphicInfo.getY());
            GraphicInfo graphicInfo2 = new GraphicInfo();
            graphicInfo2.setX(sourceGraphicInfo.getX() + sourceGraphicInfo.getWidth() / 2.0D);
            graphicInfo2.setY(targetGraphicInfo.getY() + targetGraphicInfo.getHeight() / 2.0D);
            GraphicInfo graphicInfo3 = new GraphicInfo();
            graphicInfo3.setX(sourceGraphicInfo.getX() + sourceGraphicInfo.getWidth() / 2.0D);
            graphicInfo3.setY(targetGraphicInfo.getY() + targetGraphicInfo.getHeight() / 2.0D);
            GraphicInfo graphicInfo4 = new GraphicInfo();
            graphicInfo4.setTerminalPointType("targetPoint");
            graphicInfo4.setX(targetGraphicInfo.getX());
            graphicInfo4.setY(targetGraphicInfo.getY());
            graphicInfoList.add(graphicInfo1);
            graphicInfoList.add(graphicInfo2);
            graphicInfoList.add(graphicInfo3);
            graphicInfoList.add(graphicInfo4);
            String style = incomingFlow.getStyle();
            // A target to the right is entered at its left middle, and one to the left at its
            // right middle. Both cases leave the source at its bottom centre. At equal X the style
            // is left as it is. The text is appended, so repeated calls add the same entries
            // again.
            if (targetGraphicInfo.getX() > sourceGraphicInfo.getX()) {
                incomingFlow.setStyle(style + "exitX=0.5;exitY=1;exitPerimeter=0;entryX=0;entryY=0.5;entryPerimeter=0;");
            } else if (targetGraphicInfo.getX() < sourceGraphicInfo.getX()) {
                incomingFlow.setStyle(style + "exitX=0.5;exitY=1;exitPerimeter=0;entryX=1;entryY=0.5;entryPerimeter=0;");
            }
            newBpmnModel.addFlowGraphicInfoList(incomingFlow.getId(), graphicInfoList);
        }

    }

    /**
     * A source counts as parallel when its fork-join model names a latest fork node. The process
     * must hold a fork-join model for the source id.
     */
    private boolean isParallelNode(FlowNode srcElem, BpmnModel newBpmnModel) {
        kd.bos.workflow.bpmn.model.Process process = newBpmnModel.getMainProcess();
        Map<String, NodeForkJoinModel> models = process.getForkJoinModels();
        NodeForkJoinModel model = models.get(srcElem.getId());
        return WfUtils.isNotEmpty(model.getLatestForkNode());
    }

    /**
     * Returns true when the source is null, has no outgoing flows, or has only outgoing flows with
     * the given id, compared ignoring case. The loop returns false as soon as it meets any other
     * flow. Example: flows f1 and f2 with lineId f1 give false.
     */
    private boolean currentFlowIsDirectLine(FlowNode srcElem, String lineId) {
        boolean ret = true;
        if (srcElem != null && srcElem.getOutgoingFlows() != null && !srcElem.getOutgoingFlows().isEmpty()) {
            Iterator iterator = srcElem.getOutgoingFlows().iterator();

            SequenceFlow flow;
            do {
                if (!iterator.hasNext()) {
                    return ret;
                }

                flow = (SequenceFlow) iterator.next();
            } while (flow.getId().equalsIgnoreCase(lineId));

            ret = false;
        }

        return ret;
    }

    /**
     * Template-path counterpart of initDynFlowSequencePositionNew: every incoming flow of a merge
     * node is drawn with the parallel routing, whether its source forks or not.
     */
    private void initDynFlowSequencePosition(BpmnModel dynBpmnModel, BpmnModel newBpmnModel) {
        for (FlowElement flowElement : dynBpmnModel.getMainProcess().getFlowElementList()) {
            if (flowElement instanceof SequenceFlow) {
                flowElement = newBpmnModel.getFlowElement(((SequenceFlow) flowElement).getTargetRef());
            }
            if (flowElement instanceof FlowNode) {
                List<SequenceFlow> incomingFlows = ((FlowNode) flowElement).getIncomingFlows();
                if (incomingFlows != null && incomingFlows.size() > 1) {
                    for (SequenceFlow incomingFlow : incomingFlows) {
                        modifyParallelPosition(newBpmnModel, incomingFlow);
                    }
                }
            }
        }
    }

    /**
     * 合并流程图节点XY坐标信息
     * @param newBpmnModel
     * @param dynBpmnModel
     * @param newProcess
     * @param dynProcess
     */
    private void mergeFlowElementInfo(BpmnModel newBpmnModel, BpmnModel dynBpmnModel, kd.bos.workflow.bpmn.model.Process newProcess, kd.bos.workflow.bpmn.model.Process dynProcess) {
        // Dynamic elements are merged in list order. An existing flow keeps its object but takes
        // the dynamic sourceRef, existing nodes are left as they are, new flows are linked by
        // mergeSequence, and new nodes are added directly.
        for (FlowElement dynFlowElement : dynProcess.getFlowElementList()) {
            if (newProcess.getFlowElement(dynFlowElement.getId()) != null) {
                //当前流程中已存在的流转线，更新其sourceRef及关联节点
                if (dynFlowElement instanceof SequenceFlow) {
                    SequenceFlow dynSequenceFlow = (SequenceFlow) dynFlowElement;
                    SequenceFlow dyn = (SequenceFlow) newProcess.getFlowElement(dynSequenceFlow.getId());
                    dyn.setSourceRef(dynSequenceFlow.getSourceRef());
                    // The existing flow's source element is set to the dynamic model's element
                    // with the flow's source reference, matching the sourceRef from the dynamic
                    // flow.
                    dyn.setSourceFlowElement(dynBpmnModel.getFlowElement(dynSequenceFlow.getSourceRef()));
                }
            } else {
                //如果新元素为 SequenceFlow 类型，则需要设置它的源节点和目标节点
                if (dynFlowElement instanceof SequenceFlow) {
                    SequenceFlow dynSequenceFlow = (SequenceFlow) dynFlowElement;
                    mergeSequence(newBpmnModel, dynBpmnModel, newProcess, dynFlowElement, dynSequenceFlow);
                } else if (dynFlowElement instanceof FlowNode) {
                    newProcess.addFlowElement(dynFlowElement);
                }
            }
        }
    }

    /**
     * Missing end elements are resolved from the dynamic model first and then from the main model,
     * so a flow can be merged before or after its nodes.
     */
    private void mergeSequence(BpmnModel newBpmnModel, BpmnModel dynBpmnModel, kd.bos.workflow.bpmn.model.Process newProcess, FlowElement dynFlowElement, SequenceFlow dynSequenceFlow) {
        //设置该线段的目标节点
        if (dynSequenceFlow.getTargetFlowElement() == null) {
            //先从新节点中获取是否存在
            FlowElement flowElement = dynBpmnModel.getFlowElement(dynSequenceFlow.getTargetRef());
            //如果不在新节点中存在，则从原有流程图中获得
            if (flowElement == null) {
                flowElement = newBpmnModel.getFlowElement(dynSequenceFlow.getTargetRef());
            }
            dynSequenceFlow.setTargetFlowElement(flowElement);
        }
        //设置该线段的源节点
        if (dynSequenceFlow.getSourceFlowElement() == null) {
            //先从新节点中获取是否存在
            FlowElement flowElement = dynBpmnModel.getFlowElement(dynSequenceFlow.getSourceRef());
            //如果不在新节点中存在，则从原有流程图中获得
            if (flowElement == null) {
                flowElement = newBpmnModel.getFlowElement(dynSequenceFlow.getSourceRef());
            }
            dynSequenceFlow.setSourceFlowElement(flowElement);
        }
        // Copies the flow's waypoint list from the dynamic model, passing whatever that model
        // holds for the id, which is null when it has none.
        newBpmnModel.addFlowGraphicInfoList(dynFlowElement.getId(), dynBpmnModel.getFlowLocationMap().get(dynFlowElement.getId()));
        newProcess.addFlowElement(dynFlowElement);
    }

    /**
     * Keeps only the start event's position, clears every other position, and rebuilds them level
     * by level below it. After the clear, caculateNodeLevelPosition sees only positions placed in
     * this pass. Without a start event nothing changes.
     */
    private void initDynFlowElementsLevels(BpmnModel newBpmnModel, kd.bos.workflow.bpmn.model.Process newProcess) {
        FlowNode startNode = getStartNode(newProcess);
        if (startNode != null) {
            GraphicInfo graphicInfo = newBpmnModel.getGraphicInfo(startNode.getId());
            newBpmnModel.getLocationMap().clear();
            newBpmnModel.addGraphicInfo(startNode.getId(), graphicInfo);
            this.caculateNodeLevelPosition(startNode, newBpmnModel, newProcess, graphicInfo.getWidth());
        }
    }

    /**
     * Returns the first StartSignalEvent in element list order, or null.
     */
    private FlowNode getStartNode(kd.bos.workflow.bpmn.model.Process newProcess) {
        for (FlowElement flowElement : newProcess.getFlowElementList()) {
            if ("StartSignalEvent".equals(flowElement.getType())) {
                return (FlowNode) flowElement;
            }
        }
        return null;
    }

    /**
     * Depth-first placement: each successor goes twice the current node's height lower, and is
     * spread by calculateFlowElementXPosition when there are several. A node already placed above
     * the new Y keeps its place, and so does one placed below it. At the same Y, with several
     * incoming flows, the node's X becomes the average of the old and new X. Only new or same-row
     * nodes are written and recursed into.
     */
    private void caculateNodeLevelPosition(FlowNode flowNode, BpmnModel newBpmnModel, kd.bos.workflow.bpmn.model.Process newProcess, double startElementWidth) {
        List<SequenceFlow> outgoingFlows = flowNode.getOutgoingFlows();
        if (outgoingFlows == null || outgoingFlows.isEmpty()) {
            return;
        }
        for (int i = 0; i < outgoingFlows.size(); i++) {
            SequenceFlow sequenceFlow = outgoingFlows.get(i);
            FlowNode nextFlowNode = (FlowNode) sequenceFlow.getTargetFlowElement();
            if (nextFlowNode == null) {
                continue;
            }
            GraphicInfo graphicInfo = newBpmnModel.getGraphicInfo(flowNode.getId());
            GraphicInfo cloneGraphicInfo = graphicInfo.clone();
            // From the start event, the successor copies a 150-wide box centred on the start, so X
            // 457.5 with width 115 becomes X 440. With height 45 and Y 50, the next row is at Y
            // 140.
            if ("StartSignalEvent".equals(flowNode.getType())) {
                cloneGraphicInfo.setWidth(150.0);
                cloneGraphicInfo.setX(graphicInfo.getX() - (150 - graphicInfo.getWidth()) / 2);
            }
            double newY = cloneGraphicInfo.getY() + cloneGraphicInfo.getHeight() * 2;
            cloneGraphicInfo.setY(newY);
            if (outgoingFlows.size() > 1) {
                calculateFlowElementXPosition(outgoingFlows.size(), i, graphicInfo, cloneGraphicInfo, newBpmnModel);
            }
            GraphicInfo oldgraphicInfo = newBpmnModel.getGraphicInfo(nextFlowNode.getId());
            if (oldgraphicInfo != null && oldgraphicInfo.getY() < cloneGraphicInfo.getY()) {
                continue;
            }
            if (oldgraphicInfo != null && nextFlowNode.getIncomingFlows().size() > 1) {
                double newX = (oldgraphicInfo.getX() + cloneGraphicInfo.getX()) / 2;
                cloneGraphicInfo.setX(newX);
            }
            // End events take the start's width and are recentred: a width of 115 shifts X right
            // by 17.5.
            if ("EndNoneEvent".equals(nextFlowNode.getType())) {
                cloneGraphicInfo.setWidth(startElementWidth);
                cloneGraphicInfo.setX(cloneGraphicInfo.getX() + (150 - cloneGraphicInfo.getWidth()) / 2);
            }
            if (oldgraphicInfo != null && oldgraphicInfo.getY() > cloneGraphicInfo.getY()) {
                continue;
            }
            newBpmnModel.addGraphicInfo(nextFlowNode.getId(), cloneGraphicInfo);
            caculateNodeLevelPosition(nextFlowNode, newBpmnModel, newProcess, startElementWidth);
        }
    }

    /**
     * Offsets children from the parent's X in multiples of the parent's width. Two children go to
     * -1.5 and +1.5; three keep the middle child in place. Four go to -3, -1.5, +1.5 and +3; five
     * again keep the middle one. More than 5 children are not spread. Example: parent X 400, width
     * 150 and 3 children give 175, 400 and 625.
     */
    private void calculateFlowElementXPosition(int size, int i, GraphicInfo graphicInfo, GraphicInfo cloneGraphicInfo, BpmnModel newBpmnModel) {
        if (size == 2) {
            if (i == 0) {
                double newX = graphicInfo.getX() - graphicInfo.getWidth() * 1.5;
                cloneGraphicInfo.setX(newX);
            } else if (i == 1) {
                double newX = graphicInfo.getX() + graphicInfo.getWidth() * 1.5;
                cloneGraphicInfo.setX(newX);
            }
        } else if (size == 3) {
            if (i == 0) {
                double newX = graphicInfo.getX() - graphicInfo.getWidth() * 1.5;
                cloneGraphicInfo.setX(newX);
            } else if (i == 2) {
                double newX = graphicInfo.getX() + graphicInfo.getWidth() * 1.5;
                cloneGraphicInfo.setX(newX);
            }
        } else if (size == 4) {
            if (i == 0) {
                double newX = graphicInfo.getX() - graphicInfo.getWidth() * 3;
                cloneGraphicInfo.setX(newX);
            } else if (i == 1) {
                double newX = graphicInfo.getX() - graphicInfo.getWidth() * 1.5;
                cloneGraphicInfo.setX(newX);
            } else if (i == 2) {
                double newX = graphicInfo.getX() + graphicInfo.getWidth() * 1.5;
                cloneGraphicInfo.setX(newX);
            } else if (i == 3) {
                double newX = graphicInfo.getX() + graphicInfo.getWidth() * 3;
                cloneGraphicInfo.setX(newX);
            }
        } else if (size == 5) {
            if (i == 0) {
                double newX = graphicInfo.getX() - graphicInfo.getWidth() * 3;
                cloneGraphicInfo.setX(newX);
            } else if (i == 1) {
                double newX = graphicInfo.getX() - graphicInfo.getWidth() * 1.5;
                cloneGraphicInfo.setX(newX);
            } else if (i == 3) {
                double newX = graphicInfo.getX() + graphicInfo.getWidth() * 1.5;
                cloneGraphicInfo.setX(newX);
            } else if (i == 4) {
                double newX = graphicInfo.getX() + graphicInfo.getWidth() * 3;
                cloneGraphicInfo.setX(newX);
            }
        }
        // Then any placed node on the same Y and closer than one width pushes the new node right
        // by 1.5 widths, and the rest of the map is checked against the updated X. Example: a node
        // at 400 and a new one at 450 with width 150 moves the new one to 675.
        Map<String, GraphicInfo> locationMap = newBpmnModel.getLocationMap();
        for (Map.Entry<String, GraphicInfo> entry : locationMap.entrySet()) {
            GraphicInfo localGraphicInfo = entry.getValue();
            if (localGraphicInfo.getY() == cloneGraphicInfo.getY() && Math.abs(localGraphicInfo.getX() - cloneGraphicInfo.getX()) < cloneGraphicInfo.getWidth()) {
                double newX = cloneGraphicInfo.getX() + cloneGraphicInfo.getWidth() * 1.5;
                cloneGraphicInfo.setX(newX);
            }
        }
    }
}
